package com.ixlenia.fishvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixlenia.fishvpn.logic.CharonVpnService;
import com.ixlenia.fishvpn.logic.VpnStateService;
import com.ixlenia.fishvpn.ui.AppManagerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does under Robolectric what Android does for the app: binds VpnStateService for whoever asks,
 * answers VpnService.Builder's question whether an app is installed, runs CharonVpnService when
 * it is started and ends it when it is stopped, answers the VPN consent screen as the user would,
 * and runs the main looper while the app's background threads work. The device has an
 * ANDROID_ID, as a phone has, and the apps that a test installs.
 */
public class AndroidHost {
    public static final String ANDROID_ID = "9774d56d682e549c";
    public final Application app = RuntimeEnvironment.getApplication();
    public final VpnStateService vpnState = Robolectric.setupService(VpnStateService.class);
    public ServiceController<CharonVpnService> vpn;
    /**
     * How many times CharonVpnService was started.
     */
    public int connects;
    /**
     * The apps that CharonVpnService let into the tunnel.
     */
    public final List<String> allowedApps = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);

    public AndroidHost() {
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), vpnState.onBind(null));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // VpnService.Builder asks the system's package service whether an allowed app exists.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, (IPackageManager) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class},
                (proxy, method, args) -> method.getName().equals("getApplicationInfo") && allowedApps.add((String) args[0])
                        ? app.getPackageManager().getApplicationInfo((String) args[0], 0) : null));
        // No account server until a test starts one: a closed port on this machine.
        useAccountServer("http://127.0.0.1:1");
    }

    /**
     * Points the app at the account server, as the setting "baseUrl1.3.2" does on a phone, and
     * its IP lookup ("ipApiUrl") at the same server.
     */
    public void useAccountServer(String url) {
        app.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE).edit()
                .putString("baseUrl1.3.2", url).putString("ipApiUrl", url + "/json").commit();
    }

    public void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Opens the smart proxy filter and waits until its scan has built both tabs.
     */
    public ActivityController<AppManagerActivity> openFilter() throws Exception {
        ActivityController<AppManagerActivity> filter = Robolectric.buildActivity(AppManagerActivity.class).setup();
        ViewPager pager = filter.get().findViewById(R.id.viewpager);
        assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2));
        return filter;
    }

    /**
     * The user agrees to the VPN, if the activity's last request was the consent screen; Android
     * then remembers the consent.
     */
    public void consent(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next != null && next.intent.filterEquals(VpnService.prepare(activity))) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
        }
    }

    /**
     * One turn of the system: the main looper, then the services started or stopped.
     */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            // Binding VpnStateService is recorded as a start too: it is already running.
            if (!started.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                continue;
            }
            if (vpn == null) {
                vpn = Robolectric.buildService(CharonVpnService.class, started).create();
            }
            vpn.withIntent(started).startCommand(0, ++connects);
        }
        if (vpn != null && shadowApp.getNextStoppedService() != null) {
            vpn.destroy();
            vpn = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first view of the type in the tree, or null.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Turns until the condition holds, for ten seconds at most.
     */
    public boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
