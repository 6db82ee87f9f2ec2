/*
 * Static helpers that read and write the app's settings in SharedPreferences and cover a few small
 * device tasks. setupSystemControl copies values from a server JSON reply into preferences, and
 * getMaxConnectNumber reads one of them back. importCaByName loads a bundled PEM certificate into
 * a local keystore once and then sets a flag so later calls return at once. The other helpers
 * format hashes and device names, show toasts with a fallback, and store the smart-proxy flag and
 * the app list as JSON in the default preferences.
 */
package com.ixlenia.fishvpn.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixlenia.fishvpn.api.IpAPI;
import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.ProxiedApp;
import com.ixlenia.fishvpn.logic.TrustedCertificateManager;
import com.ixlenia.fishvpn.ui.MainActivity;
import com.ixlenia.fishvpn.ui.widget.ToastCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * MAX_NUM, LIFE_TIME and BASE_URL are used both as field names in the server JSON and as
     * preference keys in setupSystemControl.
     */
    public final static String MAX_NUM = "max";
    public final static String LIFE_TIME = "lifetime";
    public static final String TAG = "Utils";
    public static final String BASE_URL = "baseUrl";
    public static final String FISH_UUID = "FishUUID";

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xFF turns
     * negative bytes into 0..255. For example 0xAF gives v=175, v>>4=10 ('a') and v&0x0F=15 ('f'),
     * so "af", and -1 gives "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEXDIGITS[v >> 4];
            hexChars[j * 2 + 1] = HEXDIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    final static char[] HEXDIGITS = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Defaults are set first, and the JSON values then replace them one at a time. A JSONException
     * keeps every value read before the failure. If "baseUrl" and "lifetime" are present but "max"
     * is missing, the first two come from the JSON and max stays 100. A null result writes
     * nothing.
     */
    public static void setupSystemControl(SharedPreferences prefs, JSONObject result) {
        if (result == null) {
            return;
        }
        // randInt(0, 1) returns 0 or 1, so the default is one of the first two entries of
        // UserAPI.androidBaseURL.
        String baseUrl = UserAPI.androidBaseURL[randInt(0, 1)];
        String lifetime = String.valueOf(MainActivity.DEFAULT_AUTO_DISCONNECT_TIME);
        Integer max = MAX_CONNECT_NUMBER;
        try {
            baseUrl = result.getString(BASE_URL);
            lifetime = result.getString(LIFE_TIME);
            max = result.getInt(MAX_NUM);
        } catch (JSONException e) {
            Log.d(TAG, "-----------------json error");
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LIFE_TIME, lifetime);
        editor.putInt(MAX_NUM, max);
        // The base URL goes under BASE_URL with the suffix "1.3.2" appended, not under BASE_URL
        // alone.
        editor.putString(BASE_URL + "1.3.2", baseUrl);
        editor.apply();
    }

    public static int getMaxConnectNumber(SharedPreferences prefs) {
        return prefs.getInt(MAX_NUM, MAX_CONNECT_NUMBER);
    }

    /**
     * Fallback used both when the JSON has no "max" and when the preference has never been
     * written.
     */
    public static final int MAX_CONNECT_NUMBER = 100;

    /**
     * Both bounds are inclusive because of the +1. If max is less than min, the bound passed to
     * nextInt is zero or negative and Random throws IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    public static final String CA_NAME = "fishVPN";
    public static final String IS_CA_IMPORTED = "isCaImported";


    /**
     * Reads one X.509 certificate from a content URI. It returns null if the data is not a valid
     * certificate or the URI cannot be opened.
     */
    private X509Certificate parseCertificate(ContentResolver cr, Uri uri) {

        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(cr.openInputStream(uri));
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any non-null value under IS_CA_IMPORTED ends the method before the IpAPI call and before the
     * import, so both run at most once until that preference is cleared.
     */
    public static void importCaByName(final SharedPreferences prefs, AssetManager assets) {
        if (prefs.getString(IS_CA_IMPORTED, null) != null) {
            return;
        }
        IpAPI.initVisitorIp(prefs);

        InputStream pemCa = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            pemCa = assets.open("ca.cert.pem");
            X509Certificate ca = (X509Certificate)certificateFactory.generateCertificate(pemCa);
            storeCertificate(ca);
        } catch (Exception e) {
            // a failed import still marks the CA as imported below
        } finally {
            if(pemCa!=null)
                try { pemCa.close(); } catch (IOException | NullPointerException ignored) { }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IS_CA_IMPORTED, "yes");
        editor.apply();

    }

    /**
     * Loading with null arguments initializes the keystore of type "LocalCertificateStore" without
     * a stream. The certificate is then stored under CA_NAME, and the TrustedCertificateManager
     * singleton is reset. Any exception along the way makes the method return false.
     */
    private static boolean storeCertificate(X509Certificate cert) {

        KeyStore localTrustStore;
        try {
            localTrustStore = KeyStore.getInstance("LocalCertificateStore");
            localTrustStore.load(null, null);
            localTrustStore.setCertificateEntry(CA_NAME, cert);
            TrustedCertificateManager.getInstance().reset();
            localTrustStore.getCertificateAlias(cert);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Each byte is ORed with 0x100 so that toHexString always yields three digits, and
     * substring(1, 3) keeps the last two. For example 0x0A becomes 0x10A, "10a", then "0a". The
     * string is encoded with the platform default charset, and the method returns null if MD5 is
     * unavailable.
     */
    public static String MD5(String s) {
        MessageDigest mdInst = null;
        try {
            mdInst = MessageDigest.getInstance("MD5");

            byte[] md = mdInst.digest(s.getBytes());
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < md.length; i++) {
                int tmp = md[i] & 0xFF;
                strBuf.append(Integer.toHexString(tmp | 0x100).substring(1, 3));
            }
            return strBuf.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The prefix check is case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1",
        // while model "acme phone" gives "Acme Phone".
        if (model.startsWith(manufacturer))
            return capitalize(model);
        else
            return capitalize(manufacturer) + " " + model;
    }

    /**
     * Uppercases the first letter at the start and after each whitespace character. A non-letter
     * does not use up the pending capital, so " 3g x" becomes " 3G X". Null or empty input is
     * returned as it is.
     */
    private static String capitalize(final String line) {
        if (TextUtils.isEmpty(line))
            return line;

        char[] arr = line.toCharArray();
        String result = "";
        boolean capitalizeNext = true;
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                result += Character.toUpperCase(c);
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c))
                    capitalizeNext = true;
                result += c;
            }
        }

        return result;
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId, false);
    }

    public static void showToastLong(Context context, int resId) {
        showToast(context, resId, true);
    }

    /**
     * If Toast.makeText or show throws, the same message is tried through ToastCompat. A second
     * failure is swallowed, so callers never see an exception.
     */
    private static void showToast(Context context, int resId, boolean longLength) {
        try{
            Toast.makeText(context, resId, longLength?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            try {
                ToastCompat.makeText(context, resId, longLength?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
            }catch (Exception ee){
                // no toast can be shown; ignore
            }
        }
    }

    public static final String SELECTED_SERVER_NAME = "SelectedServerName";
    public static final String SELECTED_SERVER_SID = "SelectedServerSid";
    public static final String SELECTED_SERVER_COUNTRY_CODE = "SelectedServerCountryCode";

    public static final String IS_SMART_PROXY_CHECKED = "is_smart_proxy_checked";
    public static final String IS_SMART_PROXY_CHANGED = "smart proxy changed";
    /**
     * A null isChanged throws on unboxing.
     */
    public static void changedSmartProxy(Context context, Boolean isChanged){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_SMART_PROXY_CHANGED, isChanged);
        editor.apply();
    }

    /**
     * Returns false until changedSmartProxy has written the flag to the default preferences.
     */
    public static boolean getSmartProxyStatus(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(IS_SMART_PROXY_CHANGED, false);
    }

    public static final String FIRST_IN_SMART_APP = "firstInSmartApp1";

    public static final String FIRST_USE = "firstUse";

    public static final String PROXIED = "Proxyed";

    private static final String ALL_APP_LIST = "allAppListForFish";

    /**
     * Returns a new empty list when nothing is stored. The anonymous TypeToken subclass keeps the
     * generic element type, so Gson builds ProxiedApp objects rather than plain maps.
     */
    public static List<ProxiedApp> getAppList(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(ALL_APP_LIST, null);
        List<ProxiedApp> apps = new ArrayList<>();
        if(json!=null){
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<List<ProxiedApp>>(){}.getType();
            apps = gson.fromJson(json, type);
        }
        return apps;
    }

    /**
     * The whole list is serialized and replaces any earlier value under ALL_APP_LIST. apply()
     * writes it asynchronously.
     */
    public static void setAppList(Context context, List<ProxiedApp> proxiedApps){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(proxiedApps);
        editor.putString(ALL_APP_LIST, json);
        editor.apply();
    }

}
