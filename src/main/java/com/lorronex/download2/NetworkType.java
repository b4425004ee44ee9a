/*
 * Network mode of a download with a numeric code; fromCode gives wifi for 2 and normal for any
 * other code.
 */
package com.lorronex.download2;

/**
 * 下载的网络状态
 */
public enum NetworkType {
    
    normal(1),
    wifi(2);
    
    public final int value;
    private NetworkType (int value) {
        this.value = value;
    }
    
    public final static NetworkType fromCode(int value) {
        switch (value) {
        case 2:
            return wifi;
        }
        return normal;
    }
}
