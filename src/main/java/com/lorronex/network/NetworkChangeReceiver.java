/*
 * Reacts to connectivity broadcasts in three steps: it may rewrite a stored
 * "date,connected,showNotify" record in the "Preferences" file, caches the active network's type,
 * name and extra info in static fields, and passes the new type to every registered
 * NetworkListener. When a usable network is present it also starts LorronexService and passes it
 * the previous network type. Whether the record is rewritten depends on whether its saved date is
 * today and on the hour of day. The three private date helpers share one pattern. addListener and
 * removeListener manage the static list that onReceive walks.
 */
package com.lorronex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.lorronex.spiritgames.service.LorronexService;
import com.lorronex.util.NetworkUtils;
import com.lorronex.util.PreferenceUtils;
import com.lorronex.util.PrefKeys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * On CONNECTIVITY_ACTION, records the connectivity state, caches the active network, starts
 * LorronexService and notifies listeners.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Raw list shared by every receiver instance; addListener keeps out null and duplicate
     * entries.
     */
    private static ArrayList listeners = new ArrayList();

    /**
     * Integer.MAX_VALUE until a broadcast has been handled, then the active type or -1;
     * addListener checks for this sentinel to skip its immediate callback.
     */
    private static volatile int networkType = Integer.MAX_VALUE;
    private static volatile String networkTypeName;

    /**
     * Replaced by the type name when the network reports no extra info or is named "wifi" in any
     * letter case.
     */
    private static volatile String networkExtraInfo;

    public static int getNetworkType() {
        return networkType;
    }


    public boolean registered = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or any other action returns here, leaving the stored record, the cached
        // fields and the listeners untouched.
        if (intent == null || !TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
            return;
        final String key = PrefKeys.lastNetworkStateAndNotify.key;
        String storedState = (String) PrefKeys.lastNetworkStateAndNotify.defaultValue;
        final SharedPreferences sharedPreferences = PreferenceUtils.getPreferences(context,
                "Preferences");
        if (sharedPreferences != null)
            storedState = sharedPreferences.getString(key, storedState);
        if (!TextUtils.isEmpty(storedState)) {
            // A record without exactly three comma-separated fields, or an empty one, is replaced
            // by a fresh record with showNotify false.
            String[] stateAlertDate = storedState.split(",");
            if (stateAlertDate.length == 3) {
                final String lastAlertDate = stateAlertDate[0];
                final  Calendar calendar = Calendar.getInstance();
                // Daytime means hours 8 through 21: 21:59 is inside the window, while 22:00 and
                // 07:59 are not.
                final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                final String currentDate = formatDate(calendar,"yyyy-MM-dd HH:mm");
                // Same calendar day in daytime: the record is kept only when it says connected
                // true and showNotify false, and every other case rewrites it while carrying
                // showNotify over. A stored date that won't parse makes daysBetween throw, and the
                // exception leaves onReceive before the network fields and listeners are updated.
                if (daysBetween(currentDate,lastAlertDate,"yyyy-MM-dd HH:mm")  ==0 && (hour >=8 && hour< 22)) {
                    String lastStatement = stateAlertDate[1];
                    if (TextUtils.equals(Boolean.TRUE.toString(), lastStatement)) {
                        final String isShowNoti = stateAlertDate[2];
                        if (TextUtils.equals(Boolean.FALSE.toString(), isShowNoti)) {
                            // connectivity is checked, but the stored state is left unchanged
                            NetworkUtils.isNetworkAvailable(context);
                        } else {
                            if (TextUtils.equals(Boolean.TRUE.toString(), stateAlertDate[2])) {
                                saveNetworkState(true, context);
                            } else {
                                saveNetworkState(false, context);
                            }
                        }
                    } else {
                        if (TextUtils.equals(Boolean.TRUE.toString(), stateAlertDate[2])) {
                            saveNetworkState(true, context);
                        } else {
                            saveNetworkState(false, context);
                        }
                    }
                } else if(daysBetween(currentDate,lastAlertDate,"yyyy-MM-dd HH:mm") !=0 && (hour >=8 && hour< 22)) {
                    // connectivity is checked, but the stored state is left unchanged
                    NetworkUtils.isNetworkAvailable(context);
                } else {
                    // Outside the daytime window the record is rewritten with its old showNotify
                    // flag whatever its date; on a different day during daytime it is left as it
                    // was.
                    if (TextUtils.equals(Boolean.TRUE.toString(), stateAlertDate[2])) {
                        saveNetworkState(true, context);
                    } else {
                        saveNetworkState(false, context);
                    }
                }
            } else {
                saveNetworkState(false, context);
            }
        } else {
            saveNetworkState(false, context);
        }
        final NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo(context);
        // Only a network that reports isAvailable updates the cached fields and starts the
        // service; otherwise the type becomes -1 and the name and extra info are cleared.
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            networkType = activeNetwork.getType();
            networkTypeName = activeNetwork.getTypeName();
            networkExtraInfo = activeNetwork.getExtraInfo();
            if (TextUtils.isEmpty(networkExtraInfo) || "wifi".equalsIgnoreCase(networkTypeName))
                networkExtraInfo = networkTypeName;
            final Intent serviceIntent = new Intent(context, LorronexService.class);
            serviceIntent.putExtra("extra_start_service", 1);
            // Sends the type recorded when this receiver instance last started the service, or
            // Integer.MIN_VALUE if it never has; the field is updated only after startService
            // returns.
            serviceIntent.putExtra("extra_old_net_type", lastNetworkType);
            context.startService(serviceIntent);
            lastNetworkType = networkType;
        } else {
            networkType = -1;
            networkTypeName = null;
            networkExtraInfo = null;
        }
        if (listeners.size() > 0) {
            // Works from a copy so that a listener which adds or removes listeners inside its
            // callback doesn't disturb this loop.
            NetworkListener[] array = new NetworkListener[listeners.size()];
            listeners.toArray(array);
            for (NetworkListener listener : array) {
                if (listener != null)
                    listener.onNetworkChanged(networkType);
            }
        }
    }
    /**
     * Returns the absolute count of calendar days between two strings in the pattern, ignoring the
     * time of day: 23:59 and the next day's 00:01 give 1, while two times on the same day give 0.
     * A null argument gives 0, and an unparseable one throws.
     */
    private static int daysBetween(String start, String end, String pattern) {
        if (start == null || end == null)
            return 0;

    	Calendar c1 = parseDate(start,pattern);
    	Calendar c2 = parseDate(end,pattern);
    	Calendar date1 = Calendar.getInstance();
    	date1.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DATE), 0, 0, 0);
    	date1.set(Calendar.MILLISECOND, 0);
    	Calendar date2 = Calendar.getInstance();
    	date2.set(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DATE), 0, 0, 0);
    	date2.set(Calendar.MILLISECOND, 0);
    	// Both calendars are set to midnight of their day, so the difference is a whole number of
    	// 86400000 ms days.
    	return (int) (Math.abs(date1.getTimeInMillis()-date2.getTimeInMillis()) / (1000L * 60 * 60 * 24));
	}
    private static String formatDate(Calendar cl,String pattern) {
        // Written with Latin digits, as parseDate reads it back, whatever the device's locale.
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        return format.format(cl.getTime());
    }
    /**
     * Strict mode in both the format and the Calendar rejects inputs such as minute 61 instead of
     * rolling them over, and any failure is rethrown as IllegalArgumentException.
     */
    private static Calendar parseDate(String date, String pattern) {
        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
            dateFormat.setLenient(false);
            final Date dd = dateFormat.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false);
            calendar.setTimeInMillis(dd.getTime());
            return calendar;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Passes the current type to the listener at once, before adding it, unless no broadcast has
     * been handled yet; a listener that is already registered by equals is ignored.
     */
    public static void addListener(NetworkListener listener) {
        if (listener == null || listeners.contains(listener))
            return;

        if (networkType != Integer.MAX_VALUE)
            listener.onNetworkChanged(networkType);
        listeners.add(listener);
    }
    /**
     * Stores the current time, whether NetworkUtils reports a network right now, and the given
     * flag, for example the time followed by ",true,false". commit writes on the calling thread,
     * and with a null context nothing is stored.
     */
    private static void saveNetworkState(boolean isShowNotify,Context context){
    	final Calendar cl = Calendar.getInstance();
    	final String currentDate = formatDate(cl,"yyyy-MM-dd HH:mm");
    	final StringBuilder sb = new StringBuilder(currentDate + ",");
        if(NetworkUtils.isNetworkAvailable(context)){
        	sb.append(Boolean.TRUE).append(",");
        }else
        	sb.append(Boolean.FALSE).append(",");
        sb.append(isShowNotify);
        SharedPreferences preferences = null;
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                preferences = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS);
            else
                preferences = context.getSharedPreferences("Preferences", Context.MODE_WORLD_WRITEABLE);
        }
        if (preferences != null)
            preferences.edit().putString(PrefKeys.lastNetworkStateAndNotify.key, sb.toString()).commit();
    }
    /**
     * Null is ignored, and removing a listener that isn't registered changes nothing.
     */
    public static void removeListener(NetworkListener listener) {
        if (listener == null)
            return;
        listeners.remove(listener);
    }

    /**
     * An instance field, unlike the static fields above, so its value lasts only as long as this
     * receiver object.
     */
    private int lastNetworkType = Integer.MIN_VALUE;

}
