/*
 * Tests the smart proxy filter: the app scan, the two tabs of AppManagerActivity, and the result
 * it hands back to MainActivity. setUp installs three apps with uids 10051 to 10053 and stores
 * "10052" under Utils.PROXIED in the default preferences, so Notes starts out chosen. Ticking or
 * unticking rows in either tab changes that pipe-separated list of uids, and the tests read it
 * back. host.openFilter is used before any list is read, because it waits until the scan has built
 * both tabs.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlenia.fishvpn.data.ProxiedApp;
import com.ixlenia.fishvpn.logic.ProxiedAppManagerActivityFragment;
import com.ixlenia.fishvpn.logic.UnProxiedAppManagerActivityFragment;
import com.ixlenia.fishvpn.ui.AppManagerActivity;
import com.ixlenia.fishvpn.ui.MainActivity;
import com.ixlenia.fishvpn.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartProxyTest {
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new AndroidHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.install("com.whatsapp", "WhatsApp", 10051);
        host.install("org.example.notes", "Notes", 10052);
        host.install("org.example.atlas", "Atlas", 10053);
        // The setting holds uids, not package names, and commit writes it before any activity
        // reads it.
        prefs.edit().putString(Utils.PROXIED, "10052").commit();
    }

    /**
     * Linear search by package name; returns null when no app matches.
     */
    private ProxiedApp find(List<ProxiedApp> apps, String packageName) {
        for (ProxiedApp app : apps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    @Test
    public void scanMarksProxiedAndSmartAppsProxiedFirst() throws Exception {
        host.openFilter();
        // The list is read after openFilter, so the scan has already finished.
        List<ProxiedApp> apps = Utils.getAppList(host.app);
        // Notes is in "Proxyed"; WhatsApp is a smart app, proxied while the user has not chosen.
        assertEquals("org.example.notes", apps.get(0).getPackageName());
        assertEquals("com.whatsapp", apps.get(1).getPackageName());
        assertTrue(find(apps, "com.whatsapp").isSmartApp());
        assertTrue(find(apps, "com.whatsapp").isProxied());
        assertFalse(find(apps, "org.example.atlas").isProxied());
        assertFalse(find(apps, "org.example.atlas").isSmartApp());
        // The app that is neither chosen nor a smart app sorts after both proxied ones.
        assertTrue(apps.indexOf(find(apps, "org.example.atlas")) > 1);
    }

    /**
     * Each tab is a fragment whose root view is the ListView, and the fragment class selects the
     * tab.
     */
    private ListView tab(AppManagerActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (ListView) fragment.getView();
            }
        }
        return null;
    }

    private CheckBox tick(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds a fresh row; clicking its label toggles that row's checkbox, which is
            // returned so the caller can check it.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.app_item_text)).getText().toString().equals(label)) {
                row.findViewById(R.id.app_item_text).performClick();
                return row.findViewById(R.id.app_item_check);
            }
        }
        return null;
    }

    @Test
    public void tickingAnAppStoresItsUid() throws Exception {
        AppManagerActivity activity = host.openFilter().get();
        assertTrue(tick(tab(activity, UnProxiedAppManagerActivityFragment.class), "Atlas").isChecked());
        // Example: starting from "10052", one tick also writes the smart app's 10051, which was
        // proxied only by default, and then appends Atlas's 10053.
        assertEquals("10052|10051|10053", prefs.getString(Utils.PROXIED, null));
        // After the first tick, FIRST_IN_SMART_APP must hold a non-empty value.
        assertFalse(prefs.getString(Utils.FIRST_IN_SMART_APP, "").isEmpty());
        assertTrue(find(Utils.getAppList(host.app), "org.example.atlas").isProxied());
    }

    @Test
    public void turnedFilterKeepsBothTabsOnOneList() throws Exception {
        // recreate rebuilds the activity, so this checks that the fragments restored from saved
        // state still write to one shared list.
        AppManagerActivity activity = host.openFilter().recreate().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // WhatsApp is unticked in one tab and Atlas ticked in the other: both choices stay.
        assertFalse(tick(tab(activity, ProxiedAppManagerActivityFragment.class), "WhatsApp").isChecked());
        assertTrue(tick(tab(activity, UnProxiedAppManagerActivityFragment.class), "Atlas").isChecked());
        // Example: from "10052", unticking 10051 and ticking 10053 leaves "10052|10053".
        assertEquals("10052|10053", prefs.getString(Utils.PROXIED, null));
    }

    @Test
    public void backFromFilterFlipsMainLabel() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The proxy filter button starts AppManagerActivity for a result, and the same request
        // intent is used both to build the filter and to return its result.
        main.findViewById(R.id.proxy_filter).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AppManagerActivity filter = Robolectric.buildActivity(AppManagerActivity.class, request).setup().get();
        assertEquals(host.app.getString(R.string.smart_popup_note),
                ((TextView) filter.findViewById(R.id.smart_popup)).getText().toString());
        ((CheckBox) filter.findViewById(R.id.smartProxyCheck)).setChecked(true);
        // Checking the smart proxy box hides the popup note.
        assertEquals(View.GONE, filter.findViewById(R.id.smart_popup).getVisibility());
        filter.onBackPressed();
        // The filter's result code and intent are delivered to MainActivity by hand, as the
        // request that started it.
        shadowOf(main).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        assertEquals("smart proxy on", ((TextView) main.findViewById(R.id.smart_on_off)).getText().toString());
        assertEquals(host.app.getString(R.string.smart_back_to_connect_tips), ShadowToast.getTextOfLatestToast());
    }
}
