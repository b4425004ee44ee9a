/*
 * Resolves the app's channel string, trying these in order: the in-memory
 * ApkChannelReader.channelCache, a copy saved in default SharedPreferences for the current version
 * code, and the "olechannel" entry read from the APK's META-INF. If none has a value it falls back
 * to "c999". It also reads the app's version name and code.
 */
package com.lorronex.spiritgames.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorronex.util.Logger;

public final class ChannelUtils {

    public static String getChannel(Context context) {
        String versionCache = null;
        if (!TextUtils.isEmpty(ApkChannelReader.channelCache)) {
            return ApkChannelReader.channelCache;
        }
        if (TextUtils.isEmpty(ApkChannelReader.channelCache)) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            int versionCode = getVersionCode(context);
            if (versionCode != -1) {
                int cacheVersionCode = preferences.getInt(
                        "olechannel_version", -1);
                // The saved channel is used only when the saved and current version codes match.
                // E.g. saved 12 with 13 installed ignores it and re-reads the APK.
                if (cacheVersionCode != -1 && versionCode == cacheVersionCode) {
                    versionCache = preferences.getString("olechannel", "");
                }
            }
            // A null or empty value here lets the META-INF read below run.
            ApkChannelReader.channelCache = versionCache;
        }
        if (!TextUtils.isEmpty(ApkChannelReader.channelCache)) {
            return ApkChannelReader.channelCache;
        }
        if (TextUtils.isEmpty(ApkChannelReader.channelCache)) {
            ApkChannelReader.channelCache = ApkChannelReader.readMetaInfValue(context,
                    "olechannel");
        }
        if (!TextUtils.isEmpty(ApkChannelReader.channelCache)) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.putString("olechannel", ApkChannelReader.channelCache);
            // The version code is stored with the channel so a later version rejects it. commit
            // writes synchronously.
            editor.putInt("olechannel_version", getVersionCode(context));
            editor.commit();
            return ApkChannelReader.channelCache;
        }
        return "c999";

    }

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.printError(e);
		}
		// Returns "" when the package lookup fails.
		return "";
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Logger.printError(e);
		}
		// Returns 0 when the package lookup fails.
		return 0;
	}
}
