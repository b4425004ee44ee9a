/*
 * Per-child download states whose codes act as bit flags, grouped by phase; codes repeat across
 * groups, so a flag is only meaningful within its group.
 */
package com.lorronex.download2;

public enum ChildState {
    CHILD_EMPTY(0),

	CHILD_INIT_DELETE_FILE(1),
	CHILD_INIT_REDOWNLOAD(2),

	CHILD_FAILED_NET_ERR(1),//服务器异常
	CHILD_FAILED_NO_SPACE(2),// 内存不足
	CHILD_FAILED_WRITE_FILE(4),//文件写入失败

	CHILD_PAUSE_WAIT_WIFI(1);
    
    public final int code;
    private ChildState(int code){
        this.code = code;
    }
    
    public static int maskToShort(int code) {
    	return 0xFFFF & code;
    }
    
    /**
     * True when any bit of the code is set in value: with value 6, CHILD_FAILED_WRITE_FILE (4)
     * matches and CHILD_FAILED_NET_ERR (1) does not.
     */
    public static boolean hasFlag(int value, ChildState code){
    	return (value & code.code) > 0;
    }
}
