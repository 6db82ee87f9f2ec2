/*
 * Looks up the device's public IP address once over HTTP and keeps it in SharedPreferences for
 * later reads. initVisitorIp runs the lookup on an AsyncTask worker thread, while getUserIp only
 * reads the stored value and returns a fixed fallback until a lookup has succeeded.
 */
package com.ixlenia.fishvpn.api;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/*
   Get user's current public IP address.
 */

final public class IpAPI {
    private static final String USER_IP_ADDRESS = "user_default_ip_address";

    public static String getUserIp(SharedPreferences prefs) {
        return prefs.getString(USER_IP_ADDRESS, "10.9.9.9");
    }

    @SuppressLint("StaticFieldLeak")
    public static void initVisitorIp(final SharedPreferences prefs) {
        new AsyncTask<Void, Integer, Void>(){
            protected Void doInBackground(Void... params) {
                initVisitorIpWithHttp(prefs);
                return null;
            }
        }.execute();
    }

    private static void initVisitorIpWithHttp(SharedPreferences prefs) {
        // A stored address ends the lookup, so only the first successful request is kept; a failed
        // request stores nothing and a later call tries again.
        if (prefs.getString(USER_IP_ADDRESS, null) != null) {
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        // The "ipApiUrl" preference can replace the default endpoint; the reply must be JSON
        // carrying the address in its "query" field.
        Request request = new Request.Builder().url(prefs.getString("ipApiUrl", "http://ip-api.com/json")).build();
        Call call = okHttpClient.newCall(request);
        try {
            String responseText = call.execute().body().string();
            final String ipAddress = new JSONObject(responseText).getString("query");

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(USER_IP_ADDRESS, ipAddress);
            prefsEditor.apply();
        } catch (IOException | JSONException e) {
        }
    }
}
