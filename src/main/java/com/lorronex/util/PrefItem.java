/*
 * Pairs a preference key with its default value, which readers cast to the type they expect.
 */
package com.lorronex.util;

public final class PrefItem {
    public PrefItem(final  String key,final Object defValue){
        this.key = key;
        this.defaultValue = defValue;
    }

    public final String key;
    public  final  Object defaultValue;
}
