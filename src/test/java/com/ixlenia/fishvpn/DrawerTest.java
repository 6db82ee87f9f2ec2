/*
 * Drives MainActivity's navigation drawer and a few of its controls under AndroidHost. click finds
 * the drawer's RecyclerView in the window, clicks a row and returns the intent that was started;
 * chosen unwraps the chooser used for mail and share. The other tests cover the rate dialog across
 * repeated starts, the connection-test dialog and the ads caption mask.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlenia.fishvpn.data.ping.Ping;
import com.ixlenia.fishvpn.ui.AppManagerActivity;
import com.ixlenia.fishvpn.ui.FishAboutActivity;
import com.ixlenia.fishvpn.ui.MainActivity;
import com.ixlenia.fishvpn.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private AndroidHost host;
    private MainActivity activity;

    @Before
    public void setUp() {
        host = new AndroidHost();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks drawer item i (the header comes first) and returns the intent that it started. */
    private Intent click(int item) {
        RecyclerView drawer = AndroidHost.find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Adapter position 0 is the drawer header, so item n sits at position n + 1.
        drawer.findViewHolderForAdapterPosition(item + 1).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A chooser wraps the real intent in EXTRA_INTENT; checking the action first makes a plain
     * intent fail here instead of returning null.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void eachDrawerItemOpensItsTarget() {
        assertEquals(AppManagerActivity.class.getName(), click(0).getComponent().getClassName());
        Intent mail = chosen(click(1));
        // The scheme-specific part of the mail URI is the bare address.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android SDK: "));
        assertEquals("market://details?id=com.ixlenia.fishvpn", click(2).getDataString());
        assertTrue(chosen(click(3)).getStringExtra(Intent.EXTRA_TEXT).contains("com.ixlenia.fishvpn"));
        Intent help = click(4);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        Intent about = click(5);
        assertEquals(FishAboutActivity.class.getName(), about.getComponent().getClassName());

        // The intents captured from the drawer are reused to launch the target screens, so the
        // test checks what each screen actually loads.
        WebViewActivity helpScreen = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        WebView webView = AndroidHost.find(helpScreen.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        FishAboutActivity aboutScreen = Robolectric.buildActivity(FishAboutActivity.class, about).setup().get();
        assertEquals("About", aboutScreen.getTitle().toString());
    }

    @Test
    public void rateAsksOnceAtTheThirdStart() {
        // setUp already started MainActivity once, so this is the second start and no dialog
        // appears; the next start is the third.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() == null);
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // step idles the looper so that the activity start posted by the positive button has taken
        // place.
        host.step();
        assertEquals("market://details?id=com.ixlenia.fishvpn",
                shadowOf(third).getNextStartedActivity().getDataString());
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fourth start shows no new dialog, so the latest dialog is still the one already
        // answered.
        assertTrue(ShadowDialog.getLatestDialog() == rate);
    }

    @Test
    public void connectionTestShowsFailureForUnknownHost() throws Exception {
        activity.findViewById(R.id.do_connect_test).performClick();
        // The check runs in the background; waitFor turns the looper until the result dialog
        // appears.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Connected to google.com has error! ",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The ping helper is also called directly on the loopback address with a 2000 ms timeout,
        // and only a non-negative time is required.
        assertTrue(Ping.onAddress("127.0.0.1").setTimeOutMillis(2000).doPing().getTimeTaken() >= 0);
    }

    @Test
    public void adsCaptionTogglesMask() {
        // Clicking the caption shows the mask, and clicking the mask hides it again.
        View mask = activity.findViewById(R.id.ads_text_mask);
        activity.findViewById(R.id.ads_text_caption).performClick();
        assertEquals(View.VISIBLE, mask.getVisibility());
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());
    }
}
