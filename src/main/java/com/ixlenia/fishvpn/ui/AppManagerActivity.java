/*
 * Shows installed apps split into two tabs, plus a checkbox that stores the smart-proxy setting.
 * onCreate loads the cached app list. When the cache has more than one entry it builds the tabs at
 * once; otherwise it shows a spinner. It then runs a task that rescans installed packages, marks
 * each app proxied from the stored uid list, flags apps from a fixed package list and sorts
 * proxied apps first. The task caches the result, then either fills the empty pager or refreshes
 * the existing fragments on the UI thread. appList is shared by onCreate, the task and the
 * fragments.
 */
package com.ixlenia.fishvpn.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.data.ProxiedApp;
import com.ixlenia.fishvpn.logic.ProxiedAppManagerActivityFragment;
import com.ixlenia.fishvpn.logic.UnProxiedAppManagerActivityFragment;
import com.ixlenia.fishvpn.utils.FishCustomTask;
import com.ixlenia.fishvpn.utils.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists installed apps in two tabs and holds the smart-proxy toggle. Back always returns result
 * code MainActivity.SMART_PROXY_RESULT_CODE_BACK with extra "flag" set to "yes".
 */
public class AppManagerActivity extends FishAppCompatActivity {
    private static final String TAG = AppManagerActivity.class.getSimpleName();

    /**
     * Starts as the cached list from Utils and is replaced by the scan result in the task when the
     * two differ; both fragments are built from it.
     */
    private List<ProxiedApp> appList;

    /**
     * Package names separated by "|"; getInstalledApps splits and sorts this so each installed
     * package can be matched by binary search and flagged as a smart app.
     */
    private static final String smartProxyList = "com.google.android.youtube|" +
            "com.google.android.apps.docs.editors.sheets|" +
            "com.google.android.apps.docs.editors.docs|" +
            "com.google.android.play.games|" +
            "com.google.android.googlequicksearchbox|" +
            "com.google.android.apps.books|" +
            "com.google.android.videos|" +
            "com.android.vending|" +
            "com.google.android.gms|" +
            "com.google.android.gsf|" +
            "com.google.android.instant|" +
            "com.android.webview|" +
            "com.google.android.webview|" +
            "com.google.android.apps.docs.editors.slides|" +
            "com.google.android.apps.mapslite|" +
            "com.google.android.calendar|" +
            "com.google.android.apps.walletnfcrel|" +
            "com.google.android.keep|" +
            "com.android.chrome|" +
            "com.google.android.apps.plus|" +
            "com.google.android.apps.docs|" +
            "com.google.android.gm|" +
            "com.google.android.apps.inbox|" +
            "com.google.android.apps.giant|" +
            "com.google.android.apps.adwords|" +
            "com.google.android.apps.ads.publisher|" +
            "com.facebook.katana|" +
            "com.facebook.orca|" +
            "com.instagram.android|" +
            "com.twitter.android|" +
            "com.opera.browser|" +
            "org.mozilla.firefox|" +
            "com.UCMobile.intl|" +
            "com.UCMobile|" +
            "com.ksmobile.cb|" +
            "mobi.mgeek.TunnyBrowser|" +
            "com.amazon.dee.app|" +
            "com.amazon.mp3|" +
            "com.pandora.android|" +
            "com.spotify.music|" +
            "com.netflix.mediaclient|" +
            "com.whatsapp|" +
            "com.whatsapp.w4b|" +
            "kik.android|" +
            "org.telegram.messenger|" +
            "com.tinder|" +
            "com.tumblr|" +
            "com.rabbitvpn.turbovpn";


    private KProgressHUD hud;
    private TextView smartPopup;
    /**
     * Created by initFragment at the end of setupViewPager, so it is already set when onCreate
     * checks it.
     */
    private FishCustomTask task;

    private ViewPager viewPager;
    private ProxiedAppManagerActivityFragment proxiedAppManagerActivityFragment;
    private UnProxiedAppManagerActivityFragment unProxiedAppManagerActivityFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        setActionBarColor(Color.parseColor("#FF3498DB"));

        //Sets up the viewpager and tablayout
        this.viewPager = findViewById(R.id.viewpager);
        // The cached list is read before setupViewPager, which decides from its size whether the
        // tabs can be shown at once.
        appList = Utils.getAppList(getApplicationContext());
        setupViewPager();

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(this.viewPager);
        CheckBox smartProxyCheck = findViewById(R.id.smartProxyCheck);
        smartPopup = findViewById(R.id.smart_popup);
        // The hint view is shown only while smart proxy is off; the stored flag defaults to false,
        // so a first launch shows it.
        if (!isSmartProxyChecked(getApplicationContext())) {
            smartPopup.setVisibility(View.VISIBLE);
            smartProxyCheck.setChecked(false);
        } else {
            smartProxyCheck.setChecked(true);
        }
        smartProxyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    smartPopup.setVisibility(View.GONE);
                    setSmartProxyChecked(true);
                } else {
                    smartPopup.setVisibility(View.VISIBLE);
                    setSmartProxyChecked(false);
                }
                // Called on every toggle, in either direction, after the new value has been
                // stored.
                Utils.changedSmartProxy(getApplicationContext(), true);
            }
        });

        // The scan runs only after the tabs and checkbox are wired, so the refresh path can update
        // fragments that already exist.
        if (task != null) {
            task.execute();
        }

    }

    private void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        final Context context = getApplicationContext();
        boolean isRefresh;
        // More than one cached entry counts as a usable cache; with zero or one entry, as on a
        // first launch, the pager gets no adapter yet and a spinner waits for the scan.
        if (appList.size() > 1) {
            isRefresh = true;
            proxiedAppManagerActivityFragment = new ProxiedAppManagerActivityFragment(appList);
            unProxiedAppManagerActivityFragment = new UnProxiedAppManagerActivityFragment(appList);
            adapter.addFragment(proxiedAppManagerActivityFragment, "Most Used");
            adapter.addFragment(unProxiedAppManagerActivityFragment, "All App");
            viewPager.setAdapter(adapter);
        } else {
            isRefresh = false;
            hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Loading...")
                    .show();
        }
        // Builds the scan task for either path; onCreate is what runs it.
        initFragment(adapter, context, isRefresh);
    }

    @SuppressLint("StaticFieldLeak")
    private void initFragment(final ViewPagerAdapter adapter, final Context context, final boolean isRefresh) {
        // The package scan happens inside doInBackground, and all view changes are handed to
        // taskAfter, which posts them with runOnUiThread.
        task = new FishCustomTask(context) {
            @Override
            protected Long doInBackground(Void... params) {
                List<ProxiedApp> list = getInstalledApps();
                // Compares as sets, using ProxiedApp equality. Tabs already built are refreshed
                // only when the scan differs from the cached list; a waiting spinner always ends.
                if (!isRefresh || !(list.containsAll(appList) && appList.containsAll(list))) {
                    appList = list;
                    // Stores the new scan so the next launch starts from it, and so the refresh
                    // path in taskAfter can read it back.
                    Utils.setAppList(context, appList);
                    // On the spinner path the fragments are created and added here, before
                    // taskAfter sets the adapter on the UI thread.
                    if (!isRefresh) {
                        proxiedAppManagerActivityFragment = new ProxiedAppManagerActivityFragment(appList);
                        unProxiedAppManagerActivityFragment = new UnProxiedAppManagerActivityFragment(appList);
                        adapter.addFragment(proxiedAppManagerActivityFragment, "Most Used");
                        adapter.addFragment(unProxiedAppManagerActivityFragment, "All App");
                    }
                    taskAfter(adapter, isRefresh);
                }
                return null;
            }
        };
    }

    private void taskAfter(final ViewPagerAdapter adapter, final boolean isRefresh) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The refresh path reloads the list from the cache just written rather than
                // passing appList.
                if (isRefresh) {
                    List<ProxiedApp> list = Utils.getAppList(getApplicationContext());
                    proxiedAppManagerActivityFragment.refresh(list);
                    unProxiedAppManagerActivityFragment.refresh(list);
                } else {
                    viewPager.setAdapter(adapter);
                }
                // hud is set only on the spinner path; an IllegalArgumentException from dismiss is
                // swallowed so the runnable does not crash.
                if (hud != null && hud.isShowing()) {
                    try {
                        hud.dismiss();
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("flag", "yes");
        // The result is set before finish so the calling activity receives it.
        setResult(MainActivity.SMART_PROXY_RESULT_CODE_BACK, returnIntent);
        finish();
    }

    /**
     * Static so other components can read the flag; a missing key reads as false.
     */
    public static boolean isSmartProxyChecked(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("is_smart_proxy_checked", false);
    }

    private void setSmartProxyChecked(boolean checked) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("is_smart_proxy_checked", checked);
        // apply writes to disk asynchronously, but the preferences object reflects the new value
        // at once, so isSmartProxyChecked sees it immediately.
        edit.apply();
    }

    private List<ProxiedApp> getInstalledApps() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Holds uids joined by "|"; an empty value splits into one empty element, which matches no
        // uid.
        String apps = preferences.getString("Proxyed", "");
        String[] proxyedApps = apps.split("\\|");
        // Both arrays are sorted because Arrays.binarySearch needs sorted input; any index of 0 or
        // more means a match.
        Arrays.sort(proxyedApps);
        String[] smartApps = smartProxyList.split("\\|");
        Arrays.sort(smartApps);
        List<ProxiedApp> installedApps = new ArrayList<>();
        PackageManager pm = getApplicationContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        String firstInSmartApp = preferences.getString("firstInSmartApp1", "");
        for (PackageInfo pi : packages) {
            ApplicationInfo appInfo = pi.applicationInfo;
            // Uids from 10000 up belong to applications on Android, so system processes with lower
            // uids are left out.
            if ((appInfo.uid >= 10000) && pm.getApplicationLabel(appInfo) != null && pm.getApplicationIcon(appInfo) != null) {
                int proxiedIndex = Arrays.binarySearch(proxyedApps, String.valueOf(appInfo.uid));
                int smartIndex = Arrays.binarySearch(smartApps, pi.packageName);
                ProxiedApp app = new ProxiedApp();
                app.setUid(appInfo.uid);
                app.setName(appInfo.loadLabel(pm).toString());
                app.setPackageName(pi.packageName);
                app.setProxied(proxiedIndex >= 0);
                app.setSmartApp(smartIndex >= 0);
                // While the "firstInSmartApp1" preference is empty, every installed smart app
                // starts as proxied even when its uid is not in the stored list.
                if (firstInSmartApp.isEmpty() && smartIndex >= 0) {
                    app.setProxied(true);
                }
                installedApps.add(app);
            }
        }
        // Within each group, names are ordered by collation keys for the Chinese locale.
        final Collator c = Collator.getInstance(Locale.CHINESE);
        // Lists of two or fewer apps stay in the order the package manager returned them.
        if (installedApps.size() > 2) {
            Collections.sort(installedApps, new Comparator<ProxiedApp>() {
                @Override
                public int compare(ProxiedApp o1, ProxiedApp o2) {
                    CollationKey key1 = c.getCollationKey(o1.getName());
                    CollationKey key2 = c.getCollationKey(o2.getName());
                    // Proxied apps come before unproxied ones, and names are compared only within
                    // a group. For example, proxied "Zeta" sorts before unproxied "Alpha", while
                    // unproxied "B" and "A" end up as A, B.
                    if (o1.isProxied()) {
                        if (o2.isProxied()) {
                            return key1.compareTo(key2);
                        } else {
                            return -1;
                        }
                    }
                    if (o1.isProxied() == o2.isProxied()) {
                        return key1.compareTo(key2);
                    } else {
                        return 1;
                    }
                }
            });
        }
        return installedApps;
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by tab position, and addFragment
     * appends to both so they stay aligned. Fragments must be added before the adapter is set on
     * the pager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
