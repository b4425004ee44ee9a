/*
 * Posts a request to the server after adding the client version, OS level, channel, installation
 * id and device identifiers to the given parameters. The response goes straight to the caller's
 * AsyncHttpResponseHandler. An empty url fails at once through the same handler, with no network
 * call.
 */
package com.lorronex.spiritgames.storage;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorronex.util.DeviceUtils;
import com.lorronex.util.Logger;
import com.lorronex.spiritgames.activity.LorronexApplication;

public abstract class HttpHelper {

    public static void request(final Context contex, final String url,
            final RequestParams params, final AsyncHttpResponseHandler handler) {
        if (TextUtils.isEmpty(url)) {
            // Status 0 with null headers and body signals that no request was made. handler must
            // be non-null even on this path.
            handler.onFailure(0, null, null, new StorageException(
                    "Url is null!"));
        } else {
            Context context;
            if (contex != null) {
                // The application context is used so that the request doesn't hold on to a
                // caller's activity.
                context = contex.getApplicationContext();
            } else {
                context = LorronexApplication.getInstance();
            }
            // params is changed in place, so the caller's object carries these keys afterwards,
            // and it must not be null.
            params.put("clientVers", ChannelUtils.getVersionName(context));
            params.put("clientVersCode", ChannelUtils.getVersionCode(context));
            params.put("osVers", Build.VERSION.SDK_INT);
            params.put("channelId", ChannelUtils.getChannel(context));
            params.put("uuid", DeviceInstallId.getInstallationId(context));

            String imei = null;
            if (context != null) {
                String did = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                // An empty identifier is sent as null, the same as when no context is available.
                imei = !TextUtils.isEmpty(did) ? did : null;
            }
            params.put("imei", imei);

            String imsi = null;
            if (context != null) {
                String sid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                imsi = !TextUtils.isEmpty(sid) ? sid : null;
            }
            params.put("imsi", imsi);
            params.put("mac", DeviceUtils.getWlanMacAddress());

            String andrId = null;
            if (context != null) {
                String aid = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(aid))
                    andrId = aid;
            }
            params.put("andrId", andrId);
            LocaleConfig localeConfig = InstanceHolder.instance;
            // Language and country are fixed values, whatever the device locale.
            params.put("lang", "zh_CN");
            params.put("country", "CN");

            // The log line shows the url with all parameters, identifiers included.
            Logger.info("Url = " + url + "?" + params.toString());

            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setTimeout(30);
            httpClient.post(context, url, params, handler);
        }
    }

}
