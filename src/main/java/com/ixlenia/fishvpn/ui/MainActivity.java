/*
 * Main screen of the VPN client: a power button connects or disconnects, with a navigation drawer,
 * server and app-filter pickers, a connection test and a repair action around it. Connecting runs
 * startVPN, then startDefaultVpnProfile, then startVpnProfile, which packs the chosen profile into
 * a Bundle; prepareVpnService asks the system for VPN consent, and onActivityResult starts
 * CharonVpnService with that Bundle. The activity binds VpnStateService in onCreate, and the
 * service's stateChanged callbacks drive updateView. updateView redraws the button, status text
 * and notification, and keeps lastStatus and retryTimes so a failed connect gets one automatic
 * retry. Interstitial ads are shown after delays on connect and disconnect, and each new CONNECTED
 * state schedules a timed auto-disconnect on a static main-thread Handler.
 */
package com.ixlenia.fishvpn.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.SelectAlgorithm;
import com.ixlenia.fishvpn.data.Server;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.data.VpnProfile;
import com.ixlenia.fishvpn.logic.CharonVpnService;
import com.ixlenia.fishvpn.logic.VpnStateService;
import com.ixlenia.fishvpn.utils.LoginAsyncTask;
import com.ixlenia.fishvpn.utils.PingAsyncTask;
import com.ixlenia.fishvpn.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements VpnStateListener so the bound VpnStateService can call stateChanged; the view code
 * assumes mService is set by the time that happens.
 */
public class MainActivity extends AbstractConnectActivity implements
        VpnStateService.VpnStateListener {

    public static final String TAG = "MainActivity";
    /**
     * Request code for the system VPN consent dialog; prepareVpnService also passes it straight to
     * onActivityResult when consent is already held.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    private static final int SERVER_SELECT_RESULT_CODE = 1600;
    /**
     * onActivityResult treats result code SMART_PROXY_RESULT_CODE_BACK, not RESULT_OK, as the
     * filter screen's signal to refresh the smart proxy label.
     */
    private static final int SMART_PROXY_RESULT_CODE = 1605;
    public static final int SMART_PROXY_RESULT_CODE_BACK = 1606;
    /**
     * Minutes used by autoDisconnect when the lifetime preference is unset; 120 gives 120 * 1000 *
     * 60 = 7,200,000 ms, two hours.
     */
    public static final long DEFAULT_AUTO_DISCONNECT_TIME = 120;
    /**
     * Static and bound to the main looper, so posted runnables, including the auto-disconnect, run
     * on the UI thread and are not tied to one activity instance.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The auto-disconnect posted to handler that has not run yet, if any.
     */
    private static Runnable autoDisconnectTask;
    /**
     * Rotation started on connectAnimate while connecting and cleared when connected or disabled.
     */
    private Animation loadAnimation;
    private ImageView connectBtn, connectAnimate;
    private TextView connectStatusText, smartProxyText, connectTest, repair, adsTextCaption;
    /**
     * Built in onCreate; onKeyDown and onBackPressed check it for null, onSaveInstanceState does
     * not.
     */
    private Drawer drawer = null;
    private RoundedImageView flagImage;
    private LinearLayout adsTextMask, regionLocation, proxyFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For Crashlytics
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        // Import Ca Certs
        AssetManager assetManager = getAssets();
        // Loads CA certificates from the app assets into prefs before any connect path can run.
        Utils.importCaByName(prefs, assetManager);
        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Drawer item names; the loop below reads icons by the same index and addDrawerItems takes
        // indices 0 to 5, so the array must have exactly six entries or an
        // ArrayIndexOutOfBoundsException is thrown.
        String[] drawerNames = getResources().getStringArray(R.array.planets_array);

        final PrimaryDrawerItem[] drawerItem = new PrimaryDrawerItem[drawerNames.length];
        Integer[] icons = new Integer[]{
                R.drawable.rocket,
                R.drawable.ic_contact_mail_deep_purple_600_24dp,
                R.drawable.ic_favorite_border_red_600_48dp,
                R.drawable.ic_share_green_500_24dp,
                R.drawable.ic_help_blue_600_48dp,
                R.drawable.ic_info_outline_orange_600_48dp,
        };

        // Each item's identifier is its index, which the click listener switches on; items are not
        // selectable, so a click opens a screen without leaving a highlight.
        for (int i = 0; i < drawerNames.length; i++) {
            drawerItem[i] = new PrimaryDrawerItem().withName(drawerNames[i])
                    .withIcon(icons[i]).withIdentifier(i).withSelectable(false);
        }

        drawer = new DrawerBuilder().withActivity(this)
                .withToolbar(toolbar)
                .withHeader(R.layout.header)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        drawerItem[0],
                        drawerItem[1],
                        drawerItem[2],
                        drawerItem[3],
                        drawerItem[4],
                        drawerItem[5],
                        new SectionDrawerItem().withName(R.string.app_version)
                ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Dispatches on the identifier set above: 0 opens the app filter for a result,
                    // 1 a mail chooser, 2 the store listing, 3 a share chooser, 4 and 5 internal
                    // screens; any other identifier leaves intent null and does nothing.
                    @Override
                    public boolean onItemClick(View view, int i,
                                               IDrawerItem iDrawerItem) {
                        if (iDrawerItem != null) {
                            Intent intent = null;
                            // Stays true for branches that already launched their own screen, so
                            // the shared startActivity below does not launch it a second time.
                            boolean isInternalIntent = true;
                            // Custom Proxy Filter
                            if (iDrawerItem.getIdentifier() == 0) {
                                intent = new Intent(MainActivity.this, AppManagerActivity.class);
                                startActivityForResult(intent, SMART_PROXY_RESULT_CODE);
                            } else if (iDrawerItem.getIdentifier() == 1) {
                                intent = new Intent(
                                        Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto", "support@mail.example", null));
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Which can I help you");
                                // Support mail body holds the stored FishUUID (the text null if
                                // none is stored), fixed version text, device model and SDK level,
                                // placed after blank lines left for the user's message.
                                String id = "ID: " + prefs.getString("FishUUID", null) + "\n"
                                        + " Version: 1.0.0" + "\n"
                                        + "Model: " + Utils.getDeviceName() + "\n"
                                        + "Android SDK: " + Build.VERSION.SDK_INT + " ("
                                        + Build.VERSION.RELEASE + ")";
                                intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n " + id);
                                startActivity(Intent.createChooser(intent, "Send email..."));
                            } else if (iDrawerItem.getIdentifier() == 2) {
                                intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getApplicationContext()
                                                .getPackageName()));
                                // Goes through the guarded startActivity below, so on a device
                                // with no app for market links the tap is ignored.
                                isInternalIntent = false;
                            } else if (iDrawerItem.getIdentifier() == 3) {
                                ShareCompat.IntentBuilder.from(MainActivity.this)
                                        .setType("text/plain")
                                        .setChooserTitle("Tell your friends")
                                        .setText("Rabbit TurboVPN, come with me! http://play" +
                                                ".google.com/store/apps/details?id=" +
                                                getApplicationContext().getPackageName())
                                        .startChooser();
                            } else {
                                if (iDrawerItem.getIdentifier() == 4) {
                                    intent = new Intent(MainActivity.this, WebViewActivity.class);
                                } else if (iDrawerItem.getIdentifier() == 5) {
                                    intent = new Intent(MainActivity.this, FishAboutActivity.class);
                                }
                                isInternalIntent = false;
                            }

                            // Only the intents from identifiers 2, 4 and 5 reach here;
                            // ActivityNotFoundException is swallowed, so a missing handler leaves
                            // the user on this screen.
                            if (intent != null && !isInternalIntent) {
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // ignore
                                }
                            }
                        }
                        // Returning false lets the drawer go on with its default click handling.
                        return false;
                    }
                }).withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(false)
                .build();

        // Clears the selection without firing the click listener; a restored drawer keeps its
        // saved state instead.
        if (savedInstanceState == null) {
            // clear the selection
            drawer.setSelection(-1, false);
        }

        // Setup User
        UserAPI.setupUser(getApplicationContext());

        // BIND vpn service
        Intent serviceIntent = new Intent(this, VpnStateService.class);
        // BIND_AUTO_CREATE creates VpnStateService if needed; mService stays null until
        // mServiceConnection.onServiceConnected runs, so code reached before then must check it.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Null until startAds first stores firstUse. It is read only here, so the listeners keep
        // this value for the life of this activity instance, even after the preference is written.
        String isFirst = prefs.getString("firstUse", null);

        setupView();

        // Must follow setupView, which finds the views these listeners attach to.
        attachListeners(isFirst);

        setupInterstitialAds();

        setupRate(this);

        // Setup Notification
        notificationHelper = new NotificationHelper(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh ad request each time the activity becomes visible, so a later startAds or
        // loopShowAds can find isLoaded true.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Redraws from the service's current state after returning to the screen; false keeps this
        // redraw from rescheduling the auto-disconnect. A NullPointerException during the redraw
        // is swallowed.
        if (mService != null) {
            try {
                updateView(false);
            } catch (NullPointerException e) {
                // ignore.
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            // Unbinds only once the connection has been delivered; onServiceDisconnected also sets
            // mService back to null.
            unbindService(mServiceConnection);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void setupView() {
        connectBtn = findViewById(R.id.connect_btn);
        connectStatusText = findViewById(R.id.connect_status_text);
        // Default text until updateView applies the service state.
        connectStatusText.setText(R.string.tap_to_connect);
        smartProxyText = findViewById(R.id.smart_on_off);
        regionLocation = findViewById(R.id.fish_location);
        proxyFilter = findViewById(R.id.proxy_filter);
        flagImage = findViewById(R.id.flag_image);
        // Placeholder flag; setupFlag below replaces it from the stored country code.
        flagImage.setImageResource(R.drawable.us);
        connectAnimate = findViewById(R.id.connect_animate);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        connectTest = findViewById(R.id.do_connect_test);
        repair = findViewById(R.id.do_connect_repair);
        adsTextCaption = findViewById(R.id.ads_text_caption);
        adsTextMask = findViewById(R.id.ads_text_mask);

        // Drop-down arrows
        setDrawableLeft(findViewById(R.id.switch_region_text_icon),
                R.drawable.drop_down_arrow, 12, 12, "RIGHT");
        setDrawableLeft(findViewById(R.id.smart_proxy_text_icon),
                R.drawable.drop_down_arrow, 12, 12, "RIGHT");
        // Ads tips
        setDrawableLeft(findViewById(R.id.ads_tips_icon),
                R.drawable.handshake, 24, 24, "LEFT");
        setDrawableLeft(adsTextCaption,
                R.drawable.expand_arrow, 12, 12, "RIGHT");
        // get server flag
        setupFlag();
        setDrawableLeft(findViewById(R.id.connect_test_icon),
                R.drawable.ic_google_plus, 32, 32, "LEFT");
        setDrawableLeft(findViewById(R.id.connect_repair_icon),
                R.drawable.ic_rocket, 32, 32, "LEFT");
    }

    /**
     * isFirst is the firstUse preference as read in onCreate and decides whether a connect must
     * wait for an ad. refreshSmartTips runs first so the smart proxy label is right before any
     * click.
     */
    private void attachListeners(final String isFirst) {
        refreshSmartTips();
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check Vpn Status
                Boolean vpnStatusNotDown = mService != null &&
                        (mService.getState() == VpnStateService.State.CONNECTED ||
                                mService.getState() == VpnStateService.State.CONNECTING);

                // Down covers DISABLED, DISCONNECTING and an unbound service. On first use
                // (isFirst null) or with an ad ready, the VPN starts at once; otherwise the
                // connecting look is shown and waitAdsStartVPN starts it when an ad loads or after
                // about ten seconds.
                if (!vpnStatusNotDown) {

                    if (isFirst == null) {
                        startVPN(isFirst);
                    } else if (mInterstitialAd.isLoaded()) {
                        startVPN(isFirst);
                    } else {
                        connecting();
                        waitAdsStartVPN(isFirst);
                    }
                } else {
                    // Set before disconnecting so the DISABLED state that follows is not read as a
                    // failed connect; disabled only retries when lastStatus is 0.
                    lastStatus = -1;
                    setupDisableStatus();
                    disconnect();
                    // A non-null isFirst ("no") keeps the 500 ms delay and leaves firstUse alone;
                    // if no ad is loaded then, loopShowAds checks again at 6,500 ms.
                    startAds(500, "no");
                }
            }
        });

        regionLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ServerListActivity.class);
                // The chosen server comes back in onActivityResult under SERVER_SELECT_RESULT_CODE
                // with a flag extra.
                startActivityForResult(intent, SERVER_SELECT_RESULT_CODE);
            }
        });

        proxyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AppManagerActivity.class);
                startActivityForResult(intent, SMART_PROXY_RESULT_CODE);
            }
        });

        // The caption and the expanded text both toggle the same panel.
        adsTextCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdsReason();
            }
        });

        adsTextMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdsReason();
            }
        });
        connectTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // onPostExecute receives the time taken as a String; null is treated as a failed
                // connection.
                new PingAsyncTask(MainActivity.this) {
                    @Override
                    protected void onPostExecute(String timeTaken) {
                        super.onPostExecute(timeTaken);
                        // For a result of 85 the dialog reads "Connected to google.com successful
                        // with 85 ms".
                        String message = "Connected to google.com successful with " + timeTaken + " ms";
                        if (timeTaken == null) {
                            message = "Connected to google.com has error! ";
                        }
                        AlertDialog.Builder alertDialog =
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Connection Test")
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int whichButton) {
                                                        // The ad is shown 100 ms after the dialog is
                                                        // confirmed; the dialog is not cancelable, so this
                                                        // button is its only way out.
                                                        try {
                                                            // Ads
                                                            startAds(100, "no");
                                                        } catch (Exception e) {
                                                            // ignore
                                                        }
                                                    }
                                                }).setCancelable(false);

                        // Any exception from showing the dialog, such as when the activity is no
                        // longer running, is swallowed.
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }.execute();
            }
        });
        repair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Repair drops the current connection, scrolls to the top so the status is
                // visible, logs in again with LoginAsyncTask and reconnects only if the login
                // succeeds.
                disconnect();
                // Scroll view to Top
                View mainScrollView = findViewById(R.id.mainScrollView);
                mainScrollView.scrollTo(0, 0);
                new LoginAsyncTask(MainActivity.this, prefs) {
                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        super.onPostExecute(isSuccess);
                        if (isSuccess) {
                            // A non-null isFirst, so startAds uses its 1,000 ms delay and does not
                            // touch firstUse.
                            startVPN("NO");
                        } else {
                            // On failure only a toast is shown and the VPN stays down.
                            Utils.showToast(getApplicationContext(), R.string.vpn_need_restart);
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Toggles the explanation panel; a panel left INVISIBLE matches neither branch and stays as it
     * is.
     */
    private void showAdsReason() {
        if (adsTextMask.getVisibility() == View.VISIBLE) {
            adsTextMask.setVisibility(View.GONE);
        } else if (adsTextMask.getVisibility() == View.GONE) {
            adsTextMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored country code names a drawable, and getIdentifier returns 0 when no drawable has
     * that name. Without a stored code, default_flag is used.
     */
    private void setupFlag() {

        // get flag image name
        String countryCode = prefs.getString("SelectedServerCountryCode", null);
        if (countryCode != null) {
            flagImage.setImageResource(getResources()
                    .getIdentifier(countryCode, "drawable", getApplicationContext()
                            .getPackageName()));
        } else {
            flagImage.setImageResource(getResources()
                    .getIdentifier("default_flag", "drawable", getApplicationContext()
                            .getPackageName()));
        }
    }

    /**
     * Label and colour follow AppManagerActivity.isSmartProxyChecked; called at setup and when the
     * filter screen returns SMART_PROXY_RESULT_CODE_BACK.
     */
    private void refreshSmartTips() {
        if (AppManagerActivity.isSmartProxyChecked(getApplicationContext())) {
            smartProxyText.setText(R.string.smart_proxy_on);
            smartProxyText.setTextColor(getResources().getColor(R.color.mainColor));
        } else {
            smartProxyText.setText(R.string.smart_proxy_off);
            smartProxyText.setTextColor(getResources().getColor(R.color.md_grey_700));
        }
    }

    /**
     * When just install app, Waiting for loading ads, after start connect.
     *
     * @param isFirst String
     */
    private void waitAdsStartVPN(final String isFirst) {
        // Checks every 2 seconds, starting after 2 seconds. It starts the VPN once an ad has
        // loaded, or after 5 ticks (about 10 seconds), whichever comes first. The task counts on
        // the Timer's thread and starts the VPN on the main thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // waitLoadAdsCount and isAdsLoaded are read and written on the Timer's thread, not
                // the main thread.
                waitLoadAdsCount = waitLoadAdsCount + 1;
                boolean isLoad = (waitLoadAdsCount >= 5 || isAdsLoaded);
                if (!isLoad) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        startVPN(isFirst);
                    }
                });
                // Cancelled right after the hand-off so the VPN is started only once; cancel from
                // inside the task lets this run finish.
                timer.cancel();
                timer.purge();
            }
        }, 2000, 2000);
    }


    /**
     * Start VPN with custom profile
     */
    private void startVPN(final String isFirst) {
        // Starts only when the state is neither CONNECTED nor CONNECTING, so a repeated tap or a
        // late timer does not start a second connection.
        Boolean vpnStatusNotDown = mService != null &&
                (mService.getState() == VpnStateService.State.CONNECTED ||
                        mService.getState() == VpnStateService.State.CONNECTING);
        if (vpnStatusNotDown) return;
        // Start Select item
        startDefaultVpnProfile();
        // Show Ads
        startAds(1000, isFirst);
    }

    /**
     * Same as startVPN but schedules no ad; used by the automatic retry in disabled.
     */
    private void startVpnWithBackground() {
        Boolean vpnStatusNotDown = mService != null &&
                (mService.getState() == VpnStateService.State.CONNECTED ||
                        mService.getState() == VpnStateService.State.CONNECTING);
        if (vpnStatusNotDown) return;
        // Start Select item
        startDefaultVpnProfile();
    }

    /**
     * With isFirst null, the firstUse preference is written and the delay becomes 5,000 ms
     * whatever was passed. Otherwise delayMillis is used as given, for example 1,000 ms from
     * startVPN.
     */
    private void startAds(long delayMillis, String isFirst) {
        long ads_delay_time = delayMillis;
        if (isFirst == null) {
            // Remember the first use and show ads later
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firstUse", "firstUse");
            editor.apply();
            ads_delay_time = 5000;
        }
        loopShowAds(ads_delay_time);
    }

    /**
     * Wait show ads
     *
     * @param delayMillis long
     */
    private void loopShowAds(long delayMillis) {
        // Second chance, posted 6,000 ms after the first check and only when that check found no
        // ad; if the ad is still not loaded, nothing is shown.
        final Runnable second = new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d(TAG, "\n---second-----\n");
                }
            }
        };
        // Timeline for startVPN: the first check runs at 1,000 ms and, if no ad is loaded then,
        // the second at 7,000 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    //when ads loaded show ads
                    mInterstitialAd.show();
                } else {
                    handler.postDelayed(second, 1000 * 6);
                    Log.d(TAG, "\n---first-----\n");
                }
            }
        }, delayMillis);
    }

    private void setupUserWhenConnected() {
        // Registers the user only when no FishUUID is stored; runs on every CONNECTED update.
        final String uid = prefs.getString("FishUUID", null);
        if (uid == null) {
            // new user!
            UserAPI.register(getApplicationContext(), prefs);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button: go to the home screen. With the drawer open, back is left to
        // onBackPressed, which closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && (drawer == null || !drawer.isDrawerOpen())) {
            // Back on the main screen sends the app to the home screen instead of finishing the
            // activity, so the binding and any pending handler tasks stay in place.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException | SecurityException e) {
                // Ignore
            }
            // Returning true without calling super consumes the key press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the drawer's state to the bundle; onCreate hands it back through withSavedInstance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        super.onSaveInstanceState(drawer.saveInstanceState(outState));
    }

    @Override
    public void onBackPressed() {
        //close the drawer first, otherwise go to the home screen
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {

            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        }
    }

    private void startDefaultVpnProfile() {
        // Every connect path, including the automatic retry, builds its profile here from
        // SelectAlgorithm.getUserProfile.
        startVpnProfile(SelectAlgorithm.getUserProfile(getApplicationContext(), prefs));
    }

    /**
     * Setup VpnProfile
     *
     * @param profile VpnProfile
     */
    private void startVpnProfile(VpnProfile profile) {
        // Extras that onActivityResult later passes unchanged to CharonVpnService.
        Bundle bundle = new Bundle();
        // The required fields
        bundle.putLong("_id", profile.getId());
        bundle.putString("username", profile.getUsername());
        bundle.putString("password", profile.getPassword());
        bundle.putString("gateway", profile.getGateway());
        bundle.putBoolean("com.ixlenia.fishvpn.MainActivity.REQUIRES_PASSWORD", false);
        bundle.putString("com.ixlenia.fishvpn.MainActivity.PROFILE_NAME", profile.getName());

        Boolean vpnStatusNotDown = mService != null &&
                (mService.getState() == VpnStateService.State.CONNECTED ||
                        mService.getState() == VpnStateService.State.CONNECTING);

        // Same guard as startVPN, repeated so that any caller returns before the consent step when
        // a connection is already up or starting.
        if (vpnStatusNotDown) return;

        prepareVpnService(bundle);
    }

    /**
     * Does nothing unless the state is CONNECTED or CONNECTING; the resulting state changes arrive
     * through stateChanged.
     */
    private void disconnect() {
        // current state is connected
        if (mService != null &&
                (mService.getState() == VpnStateService.State.CONNECTED ||
                        mService.getState() == VpnStateService.State.CONNECTING)) {
            mService.disconnect();
        }

    }

    /**
     * VpnService.prepare returns an intent only when the user has not yet granted consent; null
     * means consent is already held.
     */
    private void prepareVpnService(Bundle mProfileInfo) {
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            // this happens if always-on VPN is set but not initialized
            Utils.showToast(getApplicationContext(), R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException ex) {
            Utils.showToast(getApplicationContext(), R.string.vpn_not_supported);
            return;
        }
        // Stored before either branch so onActivityResult finds the profile, whether the system
        // calls it after the dialog or it is called directly below.
        this.mProfileInfo = mProfileInfo;
        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                // some devices don't have the VPN components built into the system image
                Utils.showToast(getApplicationContext(), R.string.vpn_not_supported);
            }
        } else {
            try {
                // Consent is already held, so the same handler runs directly with RESULT_OK.
                onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
            } catch (IllegalStateException ex) {
                Utils.showToast(getApplicationContext(), R.string.vpn_not_supported);

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                // Starts the service only when consent was given and a profile is stored; a
                // refused dialog leaves the VPN down with no message.
                if (resultCode == RESULT_OK && mProfileInfo != null) {
                    Intent intent = new Intent(this, CharonVpnService.class);
                    intent.putExtras(mProfileInfo);
                    startService(intent);
                }
                break;
            case SERVER_SELECT_RESULT_CODE:
                // data must be non-null with RESULT_OK, since the flag extra is read without a
                // check. The current connection is dropped after a new server is chosen, and
                // reconnecting is left to the user.
                if (resultCode == RESULT_OK) {
                    String flag = data.getStringExtra("flag");

                    flagImage.setImageResource(getResources().
                            getIdentifier(flag, "drawable", getApplicationContext().
                                    getPackageName()));
                    // disconnect current connection
                    disconnect();
                }
                break;
            case SMART_PROXY_RESULT_CODE:
                // Only this custom result code refreshes the label; a plain back, which returns
                // RESULT_CANCELED, changes nothing.
                if (resultCode == SMART_PROXY_RESULT_CODE_BACK) {
                    Utils.showToast(getApplicationContext(), R.string.smart_back_to_connect_tips);
                    refreshSmartTips();
                }
                break;
            default:
                // Other request codes go to the parent activity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void stateChanged() {
        // Called by VpnStateService after registerListener; true lets a CONNECTED state reschedule
        // the auto-disconnect.
        updateView(true);
    }

    private void updateView(Boolean isFromStateChange) {
        // Reads mService without a check; onStart and the auto-disconnect task check it first, and
        // stateChanged comes from the service itself.
        VpnStateService.State state = mService.getState();
        switch (state) {
            case CONNECTED:
                // Show tips when smart proxy is on
                if (AppManagerActivity.isSmartProxyChecked(getApplicationContext()) &&
                        (lastStatus == 0)) {
                    // Reached only on the step from CONNECTING (lastStatus 0) to CONNECTED with
                    // smart proxy on. The tip shows only while Utils.getSmartProxyStatus returns
                    // true, and changedSmartProxy is then passed false.
                    Context context = getApplicationContext();
                    if (Utils.getSmartProxyStatus(context)) {
                        // Show tips for smart proxy
                        Utils.showToastLong(context, R.string.smart_popups_tips);
                        // Set smart proxy status
                        Utils.changedSmartProxy(context, false);
                    }
                }

                connected();
                // Only a real state change restarts the timer; the redraws from onStart and from
                // the auto-disconnect task pass false.
                if (isFromStateChange) {
                    autoDisconnect();
                }
                // SetupUser
                setupUserWhenConnected();
                // Marks the connection as up and clears the retry count, so a later failed connect
                // again gets its one retry.
                lastStatus = 1;
                retryTimes = 0;
                break;
            case DISCONNECTING:
                disconnecting();
                break;
            case DISABLED:
                disabled();
                lastStatus = -1;
                break;
            case CONNECTING:
                connecting();
                // lastStatus 0 marks a connect in progress; disabled reads it to tell a failed
                // connect from a user disconnect.
                lastStatus = 0;
                break;
            default:
                break;
        }
    }

    private void disconnecting() {
    }

    /**
     * A drop straight after CONNECTING counts as a failure. retryTimes goes from 0 to 1 on the
     * first failure, which retries; on the second failure it reaches 2, is reset to 0, and the
     * error toast and repair tools appear. Any other earlier state just hides the tools.
     */
    private void disabled() {
        // The connection has ended, so its auto-disconnect is dropped.
        handler.removeCallbacks(autoDisconnectTask);
        setupDisableStatus();
        //retry Vpn Connect.
        if (lastStatus == 0) {
            retryTimes++;
            if (retryTimes < 2) {
                // auto retry
                connecting();
                // The retry runs one second later on the main thread. It uses
                // startVpnWithBackground, so no ad is scheduled.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                startVpnWithBackground();
                            }
                        });
                    }
                }, 1000);
            } else {
                retryTimes = 0;
                Utils.showToastLong(getApplicationContext(), R.string.error_tips);
                showTools(true);
            }
        } else {
            // Ordinary disconnect: the test and repair rows are hidden.
            showTools(false);
        }
    }

    /**
     * Idle look for the button, text and animation, plus a notification. The last two notification
     * arguments differ per state: false, -1 here, true, 1 in connected and false, 0 in connecting.
     */
    private void setupDisableStatus() {
        connectBtn.setImageResource(R.drawable.power_off);
        connectStatusText.setText(R.string.tap_to_connect);
        connectStatusText.setTextColor(getResources().getColor(R.color.connect_off));
        connectAnimate.clearAnimation();
        connectAnimate.setVisibility(View.GONE);
        // Notification
        notificationHelper.sendNotification(getNotifyTitle(), getResources().
                getString(R.string.notification_content_text) + " " +
                getResources().getString(R.string.disconnect), false, -1);
    }

    private void connected() {
        connectBtn.setImageResource(R.drawable.power_on);
        connectStatusText.setText(R.string.state_connected);
        connectStatusText.setTextColor(getResources().getColor(R.color.connect_on));
        connectAnimate.clearAnimation();
        // Coming from CONNECTING, the view is already visible from connecting(); otherwise, for
        // example when the screen opens on a live connection, it is shown here.
        if (lastStatus != 0) {
            connectAnimate.setVisibility(View.VISIBLE);
        }
        connectAnimate.setBackgroundResource(R.drawable.connect_success);

        // Notification
        notificationHelper.sendNotification(getNotifyTitle(), getResources().
                getString(R.string.notification_content_text) + " " +
                getResources().getString(R.string.state_connected)
                + ", have fun", true, 1);

        // A live connection shows the test and repair rows.
        showTools(true);
    }

    private void connecting() {
        connectBtn.setImageResource(R.drawable.power_connect);
        connectStatusText.setText(R.string.state_connecting);
        connectStatusText.setTextColor(getResources().getColor(R.color.connect_ing));
        connectAnimate.setVisibility(View.VISIBLE);
        connectAnimate.setBackgroundResource(R.drawable.connect_loading);
        // The rotation runs until clearAnimation in connected or setupDisableStatus.
        connectAnimate.startAnimation(loadAnimation);
        // Notification
        notificationHelper.sendNotification(getNotifyTitle(), getResources().
                getString(R.string.notification_content_text) + " " +
                getResources().getString(R.string.state_connecting), false, 0);
    }

    /**
     * Called on every state change to CONNECTED. Each call replaces the runnable still pending, so
     * the delay counts from the last connect. When the delay runs out, the runnable disconnects,
     * waits two seconds, refreshes the view and then ends the whole process.
     */
    private void autoDisconnect() {
        // The lifetime is stored in minutes as a String; Long.valueOf below throws
        // NumberFormatException if the stored value is not a whole number.
        String lifeTime = prefs.getString("lifetime", String.valueOf(DEFAULT_AUTO_DISCONNECT_TIME));
        Runnable disconnectTask = new Runnable() {
            public void run()
            {
                // Runs on the main looper, so the sleep below holds the UI thread for two seconds
                // before the view is redrawn.
                disconnect();
                try {
                    Thread.sleep(1000 * 2);
                } catch (InterruptedException e) {
                    // ignore
                }
                if (mService != null) {
                    try {
                        // false, so this redraw cannot schedule another auto-disconnect.
                        updateView(false);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // Notification disconnect
                notificationHelper.sendNotification(getNotifyTitle(), getResources().
                        getString(R.string.notification_content_text) + " Disconnect", true, -1);
                // Ends the process after the notification is sent; nothing later in the activity
                // runs.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        };
        // Converts minutes to milliseconds: the default 120 gives 7,200,000 ms, and a stored 30
        // gives 1,800,000 ms.
        long lifeTimeMills = Long.valueOf(lifeTime) * 1000 * 60;

        // The previous pending task is removed first; keeping it in a static field lets disabled
        // and a recreated activity remove it as well.
        handler.removeCallbacks(autoDisconnectTask);
        autoDisconnectTask = disconnectTask;
        handler.postDelayed(disconnectTask, lifeTimeMills);
    }

    private String getNotifyTitle() {
        // With a matching server and smart proxy on, the title becomes the base title + " - " +
        // country name + "(Smart Proxy)", with no space before the bracket.
        String title = getResources().getString(R.string.notification_content_title);
        // The auto-select server is used when no server has been chosen. If the server is not
        // found, the title has no country.
        String id = prefs.getString("SelectedServerSid", ServerList.AUTO_SELECT_SID);
        Server server = ServerList.getServerBySid(getApplicationContext(), id);
        if (server != null) {
            title = title + " - " + server.getCountryName();
            if (AppManagerActivity.isSmartProxyChecked(getApplicationContext())) {
                title = title + "(Smart Proxy)";
            }
        }
        return title;
    }

    /**
     * Shows or hides the connect test and repair rows; the flag only picks the visibility.
     */
    private void showTools(Boolean isConnected) {

        int visible;
        if (isConnected) {
            visible = View.VISIBLE;
        } else {
            visible = View.GONE;
        }
        findViewById(R.id.connect_repair).setVisibility(visible);
        findViewById(R.id.connect_test).setVisibility(visible);
    }

    /**
     * mService is set here and cleared only in onServiceDisconnected; onDestroy uses it to decide
     * whether to unbind.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast to LocalBinder only works for a service in this process; registering the
            // listener is what makes stateChanged, and so updateView, run.
            mService = ((VpnStateService.LocalBinder) service).getService();
            // update the views
            mService.registerListener(MainActivity.this);
        }
    };
}
