/*
 * Runs the VPN connection: the service binds VpnStateService on creation, takes the profile bundle
 * from each start intent, and connects on a worker thread once both are present. connect tears
 * down any earlier engine, starts a new Charon, builds the tunnel interface around its virtual
 * address and hands it over, reporting CONNECTING, then CONNECTED or DISABLED. mCharon is the one
 * live engine, shared by connect, stopCharon and onDestroy under the service's lock.
 */
package com.ixlenia.fishvpn.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.ixlenia.fishvpn.data.ProxiedApp;
import com.ixlenia.fishvpn.ui.AppManagerActivity;
import com.ixlenia.fishvpn.utils.Utils;

import java.net.InetAddress;

import charon.Charon;

/**
 * The VPN: connects to the profile that MainActivity puts into the intent's extras through the
 * engine, builds the tunnel and reports each state to VpnStateService. Stopping it (disconnect,
 * or the system revoking the VPN, which stops it) ends the connection.
 */
public class CharonVpnService extends VpnService {
    private VpnStateService mService;
    private Bundle mNextProfile;
    private Charon mCharon;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            // The binding may arrive after the start command, so a profile held back then is
            // started here.
            startNextProfile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // A newer start replaces a profile that is still waiting for the binding.
            mNextProfile = intent.getExtras();
            startNextProfile();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Connects once both the profile and the state service are there, off the main thread as the
     * engine takes its time.
     */
    private void startNextProfile() {
        if (mService == null || mNextProfile == null) {
            return;
        }
        final Bundle profile = mNextProfile;
        // Clearing it first means each profile is connected once, even when both callers reach
        // this point.
        mNextProfile = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(profile);
            }
        }).start();
    }

    /**
     * synchronized so that two connect threads, or a connect and stopCharon, cannot interleave
     * their changes to mCharon.
     */
    private synchronized void connect(Bundle profile) {
        // A second start replaces the running connection instead of adding another one.
        stopCharon();
        mService.setState(VpnStateService.State.CONNECTING);
        Charon charon = new Charon();
        if (!charon.initiate(profile.getString("gateway"), profile.getString("username"),
                profile.getString("password"),
                TrustedCertificateManager.getInstance().getAllCACertificates().values())) {
            mService.setState(VpnStateService.State.DISABLED);
            return;
        }
        try {
            Builder builder = new Builder()
                    .setSession(profile.getString("com.ixlenia.fishvpn.MainActivity.PROFILE_NAME"))
                    .addAddress(charon.getVirtualAddress(), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0);
            allowProxiedApps(builder);
            charon.attachTunnel(builder.establish());
        } catch (Exception e) {
            charon.deinitialize();
            mService.setState(VpnStateService.State.DISABLED);
            return;
        }
        mCharon = charon;
        mService.setState(VpnStateService.State.CONNECTED);
    }

    /**
     * While smart proxy is on, only the apps that the filter shows ticked use the tunnel.
     */
    private void allowProxiedApps(Builder builder) {
        if (!AppManagerActivity.isSmartProxyChecked(this)) {
            return;
        }
        for (ProxiedApp app : Utils.getAppList(this)) {
            if (!app.isProxied()) {
                continue;
            }
            try {
                // addAllowedApplication turns the VPN into an allow list, so apps left out bypass
                // the tunnel.
                builder.addAllowedApplication(app.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since
            }
        }
    }

    private synchronized void stopCharon() {
        if (mCharon != null) {
            mCharon.deinitialize();
            mCharon = null;
        }
    }

    @Override
    public void onDestroy() {
        stopCharon();
        // Null when the binding never came up or was lost; then no state is reported.
        if (mService != null) {
            mService.setState(VpnStateService.State.DISABLED);
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }
}
