/*
 * Runs the app's account flow against a local AccountServer that is loaded from a JSON file of
 * servers, and checks what ends up in the "FistVPNPrefs" settings. Each test gets a fresh server
 * and a fresh AndroidHost in setUp, and the two are linked through useAccountServer. The server is
 * stopped in tearDown. Registration, login and refresh run off the main thread, so the tests poll
 * with host.waitFor, which turns the main looper until a condition such as a stored "lifetime"
 * holds. The later tests drive ServerListActivity's rows and its refresh menu item, then the
 * ordering and auto-select of ServerList.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.ixlenia.fishvpn.api.IpAPI;
import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.Server;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.ui.MainActivity;
import com.ixlenia.fishvpn.ui.ServerListActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AccountServer server;
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, and getUrl reports it, so the host can only
        // be pointed at the server after it is built.
        server = new AccountServer(0, new File("stubs/accountserver/servers.json"));
        host = new AndroidHost();
        host.useAccountServer(server.getUrl());
        // This is the same file and mode that AndroidHost.useAccountServer writes, so reads here
        // see both the URLs and the login results.
        prefs = host.app.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts registration without any activity; a stored "lifetime" is taken as the sign that
     * login has finished.
     */
    private void registerAndLogIn() throws Exception {
        UserAPI.setupUser(host.app);
        assertTrue(host.waitFor(() -> prefs.contains("lifetime")));
    }

    @Test
    public void firstStartRegistersAndLogsIn() throws Exception {
        // setup runs create, start and resume, which is enough to start registration on the first
        // launch.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.waitFor(() -> prefs.contains("lifetime")));
        // The start looked up the address that the device is seen from.
        assertEquals("127.0.0.1", IpAPI.getUserIp(prefs));
        // The UUID stored is the ANDROID_ID that AndroidHost put into the secure settings.
        assertEquals(AndroidHost.ANDROID_ID, prefs.getString("FishUUID", null));
        assertEquals("120", prefs.getString("lifetime", null));
        assertEquals(100, prefs.getInt("max", 0));
        // Login leaves the base URL at the value the host wrote.
        assertEquals(server.getUrl(), prefs.getString("baseUrl1.3.2", null));
        // Auto Select first, then the stand-in's seven servers, least loaded first.
        List<Server> list = ServerList.getServerList(host.app);
        assertEquals(8, list.size());
        assertEquals("127.0.0.12", list.get(1).getIp());
    }

    @Test
    public void refusedLoginReturnsNullAndKeepsSettings() throws Exception {
        registerAndLogIn();
        UserAPI api = new UserAPI();
        // An ID the server has not registered gives null, not an exception.
        assertNull(api.userLogin(prefs, host.app, "someone-unregistered"));
        // Port 1 on the loopback address is closed, so the request cannot connect; that path also
        // returns null.
        host.useAccountServer("http://127.0.0.1:1");
        assertNull(api.userLogin(prefs, host.app, AndroidHost.ANDROID_ID));
        // Neither failed login cleared the value stored by the successful one.
        assertEquals("120", prefs.getString("lifetime", null));
    }

    @Test
    public void serverListPicksFreeServerAndRefusesFullOne() throws Exception {
        registerAndLogIn();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.serverList);
        assertEquals(8, list.getAdapter().getCount());

        // Index 7 is the last of the 8 rows; rows are ordered by load, so a full server sorts to
        // the end.
        int full = 7; // Japan, 100 of 100, comes last
        assertEquals("Japan", ((Server) list.getAdapter().getItem(full)).getCountryName());
        shadowOf(list).performItemClick(full);
        assertEquals("Server is full, please refresh!", ShadowToast.getTextOfLatestToast());
        // A full server only raises a toast, and the activity stays open so another row can be
        // picked.
        assertFalse(activity.isFinishing());

        // Row 1 is the first real server after Auto Select; picking it finishes with RESULT_OK,
        // the flag code in the intent, and the sid and name saved in prefs.
        shadowOf(list).performItemClick(1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("de", result.getStringExtra("flag"));
        assertEquals("14021", prefs.getString("SelectedServerSid", null));
        assertEquals("Germany - Frankfurt", prefs.getString("SelectedServerName", null));
    }

    @Test
    public void refreshReloadsChangedDataAndTellsFailure() throws Exception {
        // The server reads a copy in the cache dir, so the test can rewrite the data while it runs
        // without touching the shared stub file.
        File data = new File(host.app.getCacheDir(), "servers.json");
        Files.copy(new File("stubs/accountserver/servers.json").toPath(), data.toPath());
        // The server from setUp is replaced because it was built on the shared file.
        server.stop();
        server = new AccountServer(0, data);
        host.useAccountServer(server.getUrl());
        registerAndLogIn();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.serverList);
        assertEquals(8, list.getAdapter().getCount());

        // The new data has one server and a lifetime of 60, so after refresh there are 2 rows
        // (Auto Select and France) and "lifetime" changes from 120 to 60.
        Files.write(data.toPath(), ("{\"sc\":{\"lifetime\":60,\"max\":50},\"vpn\":[{\"ip\":\"127.0.0.31\","
                + "\"co\":\"fr\",\"ci\":\"Paris\",\"st\":4,\"sid\":\"31\",\"c\":1,\"con\":\"France\"}]}").getBytes());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals("France", ((Server) list.getAdapter().getItem(1)).getCountryName());
        assertEquals("60", prefs.getString("lifetime", null));

        // With the server stopped, the second refresh cannot connect and reports this in a toast.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(host.waitFor(() -> "Refresh server failed...".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void serverOrderAndAutoSelect() throws Exception {
        // Four servers with loads c of 30, 3, 20 and 10 are set directly, with no network
        // involved.
        ServerList.setServerList(host.app, new JSONArray("["
                + "{\"ip\":\"127.0.0.21\",\"co\":\"us\",\"ci\":\"A\",\"st\":4,\"sid\":\"1\",\"c\":30,\"con\":\"USA\"},"
                + "{\"ip\":\"127.0.0.22\",\"co\":\"de\",\"ci\":\"B\",\"st\":4,\"sid\":\"2\",\"c\":3,\"con\":\"Germany\"},"
                + "{\"ip\":\"127.0.0.23\",\"co\":\"ca\",\"ci\":\"C\",\"st\":4,\"sid\":\"3\",\"c\":20,\"con\":\"Canada\"},"
                + "{\"ip\":\"127.0.0.24\",\"co\":\"sg\",\"ci\":\"D\",\"st\":4,\"sid\":\"4\",\"c\":10,\"con\":\"Singapore\"}]"));
        List<Server> list = ServerList.getServerList(host.app);
        // Example: Auto Select ("0001") comes first, then the servers by ascending c: 3 (sid 2),
        // 10 (sid 4), 20 (sid 3), 30 (sid 1).
        assertEquals("0001", list.get(0).getSid());
        assertEquals("2", list.get(1).getSid());
        assertEquals("4", list.get(2).getSid());
        assertEquals("3", list.get(3).getSid());
        assertEquals("1", list.get(4).getSid());
        for (int i = 0; i < 20; i++) {
            String ip = ServerList.getServerBySid(host.app, ServerList.AUTO_SELECT_SID).getIp();
            assertTrue(ip, !ip.equals("127.0.0.21"));
        }
        // A list handed out earlier stays whole while the next login stores its own.
        ServerList.setServerList(host.app, new JSONArray("[]"));
        assertEquals(5, list.size());
    }
}
