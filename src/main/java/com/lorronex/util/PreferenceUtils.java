/*
 * Opens a named SharedPreferences file for a Context and reads ints from it; a null context gives
 * null preferences, or the caller's default from getInt.
 */
package com.lorronex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
public final class PreferenceUtils {

    @SuppressLint("InlinedApi")
    public static int getInt(final Context context, final String file, final String key, int defValue) {
        final SharedPreferences preferences = getPreferences(context, file);
        if(preferences != null)
            defValue = preferences.getInt(key,defValue);

        return defValue;
    }

    // From HONEYCOMB on it opens the file with MODE_MULTI_PROCESS, so the file is reloaded when it
    // has changed and values written by another process can be seen; NetworkChangeReceiver reads
    // its record through this method.
    public static SharedPreferences getPreferences(final Context context, final String file) {
        SharedPreferences preferences = null;
        if(context != null){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                preferences = context.getSharedPreferences(file, Context.MODE_MULTI_PROCESS);
            else
                preferences = context.getSharedPreferences(file, Context.MODE_WORLD_READABLE);
        }
        return preferences;
    }

}
