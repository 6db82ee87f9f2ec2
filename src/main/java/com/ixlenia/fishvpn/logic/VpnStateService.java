/*
 * Keeps the connection state that CharonVpnService and disconnect set, and notifies listeners when
 * it changes; every binder returns this same instance, so clients call it directly.
 */
package com.ixlenia.fishvpn.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of the VPN connection, which CharonVpnService reports. Each change is made on
 * the main thread, where every registered listener hears it.
 */
public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    /**
     * DISABLED until the first report.
     */
    private State mState = State.DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public State getState() {
        return mState;
    }

    /**
     * Ends the current connection: DISCONNECTING now, DISABLED once CharonVpnService is down.
     */
    public void disconnect() {
        setState(State.DISCONNECTING);
        // Stopping CharonVpnService runs its onDestroy, which posts DISABLED.
        stopService(new Intent(this, CharonVpnService.class));
    }

    void setState(final State state) {
        // Posting to the main looper orders changes from any thread and makes mState change only
        // there, even when setState is already called on that thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A repeated state, such as DISABLED after DISABLED, reaches no listener.
                if (mState == state) {
                    return;
                }
                mState = state;
                // Iterates a copy, so a listener that registers another during the callback cannot
                // break the loop.
                for (VpnStateListener listener : new ArrayList<>(mListeners)) {
                    listener.stateChanged();
                }
            }
        });
    }
}
