/*
 * Exercises MainActivity's connect, disconnect, repair and location flows under Robolectric, with
 * an AndroidHost that stands in for the device around it. Each test gets a fresh host, preferences
 * and a two-server list written before the activity is built, then clicks views and waits on
 * VpnStateService's state through host.waitFor. Results are read from the status text, the
 * notification with id 1, toasts, view visibility and the host's counters such as connects and
 * allowedApps.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.logic.CharonVpnService;
import com.ixlenia.fishvpn.logic.VpnStateService;
import com.ixlenia.fishvpn.ui.AppManagerActivity;
import com.ixlenia.fishvpn.ui.MainActivity;
import com.ixlenia.fishvpn.utils.Utils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;

import charon.Charon;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private AndroidHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // The preferences are committed synchronously before the activity is built, so
        // MainActivity sees them during setup.
        SharedPreferences prefs = host.app.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("FishUUID", AndroidHost.ANDROID_ID).commit();
        // Server sid 2 has a loopback address, and sid 9 has an empty one, which the Charon stub
        // refuses as a missing gateway; the refused-connect test relies on that.
        ServerList.setServerList(host.app, new JSONArray("["
                + "{\"ip\":\"127.0.0.21\",\"co\":\"de\",\"ci\":\"Frankfurt\",\"st\":4,\"sid\":\"2\",\"c\":3,\"con\":\"Germany\"},"
                + "{\"ip\":\"\",\"co\":\"us\",\"ci\":\"Nowhere\",\"st\":4,\"sid\":\"9\",\"c\":5,\"con\":\"USA\"}]"));
        prefs.edit().putString("SelectedServerSid", "2").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.step();
    }

    private VpnStateService.State state() {
        return host.vpnState.getState();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.connect_status_text)).getText().toString();
    }

    /**
     * Reads notification 1. When it has no custom RemoteViews, the text comes from EXTRA_TEXT;
     * otherwise the views are inflated into a throwaway FrameLayout and notification_content is
     * read.
     */
    private String notificationText() {
        Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        if (n.contentView == null) {
            return n.extras.getString(Notification.EXTRA_TEXT);
        }
        View view = n.contentView.apply(host.app, new FrameLayout(host.app));
        return ((TextView) view.findViewById(R.id.notification_content)).getText().toString();
    }

    /**
     * Grants the VPN consent the click asks for; the assertion fails if waitFor returns false
     * before the state reaches CONNECTED.
     */
    private void connect() throws Exception {
        activity.findViewById(R.id.connect_btn).performClick();
        host.consent(activity);
        assertTrue(host.waitFor(() -> state() == VpnStateService.State.CONNECTED));
    }

    @Test
    public void powerButtonConnects() throws Exception {
        connect();
        assertEquals("connected", status());
        assertEquals("VPN connected, have fun", notificationText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_test).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_repair).getVisibility());
        assertTrue(host.allowedApps.isEmpty());
        // The engine got the shipped CA, imported at the start.
        Field charon = CharonVpnService.class.getDeclaredField("mCharon");
        charon.setAccessible(true);
        assertEquals(CertificateTest.CA_ALIAS.substring(6), Utils.bytesToHex(MessageDigest.getInstance("SHA1")
                .digest(((Charon) charon.get(host.vpn.get())).getCaCertificates().iterator().next().getEncoded())));
    }

    @Test
    public void smartProxyConnectLetsInTickedApps() throws Exception {
        // The two apps are registered under separate uids, 10051 and 10052.
        host.install("com.whatsapp", "WhatsApp", 10051);
        host.install("org.example.notes", "Notes", 10052);
        // WhatsApp, a smart app, is ticked by default; nothing is in "Proxyed" yet.
        AppManagerActivity filter = host.openFilter().get();
        ((CheckBox) filter.findViewById(R.id.smartProxyCheck)).setChecked(true);
        // Backing out leaves the filter with smart proxy ticked before connecting.
        filter.onBackPressed();
        connect();
        // Only WhatsApp may pass; Notes, which was installed but not ticked, is left out.
        assertEquals(Collections.singletonList("com.whatsapp"), host.allowedApps);
    }

    @Test
    public void refusedConnectRetriesOnceThenShowsError() throws Exception {
        // Selecting sid 9 makes every attempt go to the server with the empty address.
        host.app.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE).edit()
                .putString("SelectedServerSid", "9").commit();
        activity.findViewById(R.id.connect_btn).performClick();
        host.consent(activity);
        String error = host.app.getString(R.string.error_tips);
        assertTrue(host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        // Two connects means the first attempt plus exactly one retry.
        assertEquals(2, host.connects);
        assertEquals(VpnStateService.State.DISABLED, state());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_repair).getVisibility());
    }

    @Test
    public void powerButtonDisconnects() throws Exception {
        connect();
        activity.findViewById(R.id.connect_btn).performClick();
        assertTrue(host.waitFor(() -> state() == VpnStateService.State.DISABLED));
        assertEquals("tap to connect", status());
        assertEquals("VPN disconnect", notificationText());
    }

    @Test
    public void reconnectStartsTheLifetimeAgain() throws Exception {
        connect();
        // This is the due time of the first connect's auto-disconnect: with a lifetime of L
        // minutes, it is now plus L times 60000 ms.
        long firstDue = SystemClock.uptimeMillis() + MainActivity.DEFAULT_AUTO_DISCONNECT_TIME * 60000;
        activity.findViewById(R.id.connect_btn).performClick();
        assertTrue(host.waitFor(() -> state() == VpnStateService.State.DISABLED));
        // Advancing an hour runs anything still due from the first connect and makes the reconnect
        // start strictly later, so its own deadline, now plus the same lifetime, exceeds firstDue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        connect();
        // Lets the tasks posted by the reconnect run, so the next scheduled task reflects the new
        // lifetime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The first connect's auto-disconnect is gone; the next one is due a lifetime after the reconnect.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > firstDue);
    }

    @Test
    public void repairReconnects() throws Exception {
        connect();
        activity.findViewById(R.id.do_connect_repair).performClick();
        // Repair counts as a second connect and must end CONNECTED again.
        assertTrue(host.waitFor(() -> host.connects == 2 && state() == VpnStateService.State.CONNECTED));
    }

    @Test
    public void pickingLocationDisconnects() throws Exception {
        connect();
        activity.findViewById(R.id.fish_location).performClick();
        // The location picker is started for a result; the test answers it directly, as if the
        // user chose "us".
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("flag", "us"));
        assertTrue(host.waitFor(() -> state() == VpnStateService.State.DISABLED));
    }
}
