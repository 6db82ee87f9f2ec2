/*
 * Starts MainActivity with AndroidHost's defaults, then checks the main screen's texts and flag
 * before any connection, and the six drawer labels in order.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlenia.fishvpn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsMainScreen() {
        new AndroidHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so that work posted during setup has run before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tap to connect", ((TextView) activity.findViewById(R.id.connect_status_text)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.flag_image)).getDrawable());
        assertEquals("smart proxy off", ((TextView) activity.findViewById(R.id.smart_on_off)).getText().toString());
        RecyclerView drawer = AndroidHost.find(activity.getWindow().getDecorView(), RecyclerView.class);
        String[] items = {"Proxy filter", "Contact us", "Rate us", "Share", "Help", "About"};
        for (int i = 0; i < items.length; i++) {
            // i + 1 skips the drawer header at adapter position 0; each row's label is read from
            // the drawer library's name view.
            assertEquals(items[i], ((TextView) drawer.findViewHolderForAdapterPosition(i + 1).itemView
                    .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name)).getText().toString());
        }
    }
}
