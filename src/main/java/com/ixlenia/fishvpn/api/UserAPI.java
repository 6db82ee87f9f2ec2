/*
 * Registers and logs in this device with a remote server and stores the server list it returns.
 * setupUser is the entry point: on first run it seeds a built-in server list and calls register,
 * which posts the device's ANDROID_ID and, once accepted, saves it under "FishUUID" and logs in;
 * later runs log in directly. Every request body is a JSON string encrypted by AESUtil before
 * posting, and every reply is decrypted before parsing. Login hands the reply's "vpn" array to
 * ServerList and its "sc" object to Utils.setupSystemControl.
 */
package com.ixlenia.fishvpn.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.utils.AESUtil;
import com.ixlenia.fishvpn.utils.FishCustomTask;
import com.ixlenia.fishvpn.utils.Utils;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI {
    private OkHttpClient client = new OkHttpClient();
    public static final String TAG = "UserAPI";

    public static final MediaType stream = MediaType.parse("application/octet-stream");

    /**
     * Fallback base URLs, used only when no "baseUrl1.3.2" preference is stored.
     */
    public static final String[] androidBaseURL = new String[]{"http://203.0.113.10",
            "http://203.0.113.10:5189"};

    //version name
    public static final String VERSION = "1.0.0";

    public static String getBaseURL(SharedPreferences prefs) {
        // Without a stored value, Utils.randInt(0, 1) picks one of the androidBaseURL entries on
        // each call, so successive requests may go to different hosts.
        return prefs.getString("baseUrl1.3.2", androidBaseURL[Utils.randInt(0, 1)]);
    }

    /**
     * Blocking call that runs on the calling thread, so it is only invoked here from background
     * tasks; it returns the raw reply text, still encrypted, for the caller to pass to
     * AESUtil.decrypt.
     */
    public String post(String url, String json) throws IOException {
        json = AESUtil.encrypt(json);
        RequestBody body = RequestBody.create(stream, json);

        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/octet-stream")
                .addHeader("Content-Length", String.valueOf(json.length()))
                .url(url)
                .post(body)
                .build();
        okhttp3.Response response = client.newCall(request).execute();
        return response.body().string();
    }

    public boolean userRegister(Context context, SharedPreferences prefs, String username) {
        String url = getBaseURL(prefs) + "/xy/android/v3/register";

        String lang = Locale.getDefault().getDisplayLanguage();
        // The password comes from the username alone: the 9 characters at indices 6 to 14 of
        // Utils.MD5(username + "1898"), reversed; a digest beginning "0123456789abcdef" gives
        // "edcba9876". userLogin and SelectAlgorithm repeat this derivation, so all three must
        // change together.
        String password = Utils.MD5(username+"1898");
        password = (new StringBuilder(password.substring(6, 15))).reverse().toString();
        String device = Utils.getDeviceName();
        String sn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String osv = Build.VERSION.RELEASE;
        String userIp = IpAPI.getUserIp(prefs);

        // Field keys: name is the username, pwd the derived password, app the VERSION constant, de
        // the device name, l the display language, sn the ANDROID_ID, ip the stored public address
        // and av the OS release.
        String json = "{\"name\": \"" + username + "\", "
                + "\"pwd\": \"" + password + "\", "
                + "\"app\": \"" + VERSION + "\", "
                + "\"de\": \"" + device + "\", "
                + "\"l\": \"" + lang + "\", "
                + "\"sn\": \"" + sn + "\", "
                + "\"ip\": \"" + userIp + "\", "
                + "\"av\": \"" + osv + "\", "
                + "\"group\": \"android\"}";

        try {
            String aesJson = post(url, json);
            String data = AESUtil.decrypt(aesJson);
            // A reply that fails to decrypt counts as a failed registration; only a decrypted
            // "code" of 200 counts as success, and network or JSON errors also end in false.
            if (data == null) {
                return false;
            }

            JSONObject obj = new JSONObject(data);
            int code = obj.getInt("code");
            return code == 200;

        } catch (IOException | JSONException e) {

        }
        return false;
    }

    public JSONObject userLogin(SharedPreferences prefs, Context context, String username) {
        String url = getBaseURL(prefs) + "/xy/android/v3/login";

        String lang = Locale.getDefault().getDisplayLanguage();
        String password = Utils.MD5(username+"1898");
        password = (new StringBuilder(password.substring(6, 15))).reverse().toString();
        String device = Utils.getDeviceName();

        // Login sends the same name, password, version, device and language fields as
        // registration, without ANDROID_ID, IP or OS version.
        String json = "{\"name\": \"" + username + "\", "
                + "\"pwd\": \"" + password + "\", "
                + "\"app\": \"" + VERSION + "\", "
                + "\"de\": \"" + device + "\", "
                + "\"l\": \"" + lang + "\"}";

        try {
            String aesJson = post(url, json);
            String data = AESUtil.decrypt(aesJson);
            if (data == null) {
                return null;
            }
            JSONObject obj = new JSONObject(data);
            int code = obj.getInt("code");
            // On code 200 the "vpn" array replaces the cached server list before "sc" is returned;
            // any other code, an undecryptable reply or a missing field gives null.
            if (code == 200) {
                JSONObject jsonMsg = obj.getJSONObject("msg");
                JSONObject sc = jsonMsg.getJSONObject("sc");
                JSONArray vpn_list = jsonMsg.getJSONArray("vpn");

                ServerList.setServerList(context, vpn_list);
                return sc;
            }
        } catch (IOException | JSONException | NullPointerException e) { }
        return null;
    }

    private static void setupDefaultServers(Context context) {
        // Built-in server list in the same shape as the login reply's "vpn" array, so ServerList
        // parses it the same way and has servers to offer before the first login.
        String jsondata = "{\"vpn\":[{\"ip\":\"203.0.113.31\",\"co\":\"us\",\"ci\":\"San Francisco\",\"st\":4,\"sid\":\"12011\",\"c\":15,\"con\":\"USA\"},{\"ip\":\"203.0.113.32\",\"co\":\"de\",\"ci\":\"Frankfurt\",\"st\":4,\"sid\":\"14021\",\"c\":4,\"con\":\"Germany\"},{\"ip\":\"203.0.113.33\",\"co\":\"ca\",\"ci\":\"Toronto\",\"st\":4,\"sid\":\"16021\",\"c\":9,\"con\":\"Canada\"},{\"ip\":\"203.0.113.34\",\"co\":\"sg\",\"ci\":\"Lion City\",\"st\":4,\"sid\":\"17011\",\"c\":10,\"con\":\"Singapore\"},{\"ip\":\"203.0.113.35\",\"co\":\"gb\",\"ci\":\"London\",\"st\":4,\"sid\":\"18011\",\"c\":5,\"con\":\"UK\"},{\"ip\":\"203.0.113.36\",\"co\":\"nl\",\"ci\":\"Amsterdam\",\"st\":4,\"sid\":\"20011\",\"c\":6,\"con\":\"Netherlands\"},{\"ip\":\"203.0.113.37\",\"co\":\"in\",\"ci\":\"Bangalore\",\"st\":4,\"sid\":\"25021\",\"c\":0,\"con\":\"India\"}]}";
        try {
            JSONObject obj = new JSONObject(jsondata);
            JSONArray vpn_list = obj.getJSONArray("vpn");
            ServerList.setServerList(context, vpn_list);
        } catch (JSONException e) { }
    }

    public static void setupUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);
        String username = prefs.getString("FishUUID", null);
        // A missing "FishUUID" means registration has not yet succeeded on this device.
        if (username == null) {
            setupDefaultServers(context);
            register(context, prefs);
        } else {
            login(context, prefs, username);
        }
    }

    private static void login(final Context context, final SharedPreferences prefs, final String username) {
        (new FishCustomTask(context) {
            protected Long doInBackground(Void... args) {
                UserAPI api = new UserAPI();
                JSONObject control = api.userLogin(prefs, getContext(), username);
                // control is null when login failed, and it is still passed on to
                // Utils.setupSystemControl.
                Utils.setupSystemControl(prefs, control);
                return null;
            }
        }).execute();
    }

    @SuppressLint("StaticFieldLeak")
    public static void register(final Context context, final SharedPreferences prefs) {
        // Once an ID is stored, any further call, including a pending retry, returns here without
        // registering again.
        if (prefs.getString("FishUUID", null) != null) {
            return;
        }
        // The device's ANDROID_ID serves as the username for registration, login and the VPN
        // profile.
        final String uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        (new AsyncTask<Void, Integer, Void>() {
            protected Void doInBackground(Void... params) {
                UserAPI api = new UserAPI();
                if (!api.userRegister(context, prefs, uniqueID)) {
                    // On failure a one-shot Timer retries the whole register call after 306000 ms
                    // (306 seconds); the task cancels its own timer first, so each Timer thread
                    // ends after that single run.
                    final Timer timer = new Timer();
                    final TimerTask task = new TimerTask(){
                        @Override
                        public void run() {
                            timer.cancel();
                            register(context, prefs);
                        }
                    };

                    timer.schedule(task, 306000);
                } else {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // The ID is stored only after the server accepts it; login then fetches the
                    // server list with it.
                    prefsEditor.putString("FishUUID", uniqueID);
                    prefsEditor.apply();

                    login(context, prefs, uniqueID);
                }
                return null;
            }
        }).execute();
    }
}
