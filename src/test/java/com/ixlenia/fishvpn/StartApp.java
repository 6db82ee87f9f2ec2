package com.ixlenia.fishvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.ixlenia.fishvpn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import accountserver.AccountServer;

/**
 * Starts the app as a phone would (README): the account server stand-in on 127.0.0.1, a device
 * with an ANDROID_ID whose setting "baseUrl1.3.2" points at that server, then MainActivity. Saves
 * a screenshot of the main screen to -Dscreenshot (target/main-screen.png), and one with the
 * drawer open beside it (-drawer.png). Not part of the test run: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer(Integer.getInteger("port", 0),
                new File("stubs/accountserver/servers.json"));
        AndroidHost host = new AndroidHost();
        host.useAccountServer(server.getUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SharedPreferences prefs = activity.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);
        boolean loggedIn = host.waitFor(() -> prefs.contains("FishUUID") && prefs.contains("lifetime"));
        System.out.println("Account server " + server.getUrl() + ": registered and logged in: " + loggedIn);

        String path = System.getProperty("screenshot", "target/main-screen.png");
        save(activity.getWindow().getDecorView(), new File(path));
        AndroidHost.find(activity.getWindow().getDecorView(), DrawerLayout.class).openDrawer(Gravity.START, false);
        host.step();
        save(activity.getWindow().getDecorView(), new File(path.replaceFirst("\\.png$", "") + "-drawer.png"));
        server.stop();
    }

    private static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
