package com.ixlenia.fishvpn.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.logic.VpnStateService;

/**
 * Base of the main screen: its settings, the VPN state service it binds, the interstitial ad and
 * the rate prompt.
 */
public abstract class AbstractConnectActivity extends AppCompatActivity {
    /**
     * The rate prompt shows at this start, and at no other.
     */
    private static final int RATE_AFTER_STARTS = 3;
    private static final String RATE_START_COUNT = "rateStartCount";

    protected SharedPreferences prefs;
    protected VpnStateService mService;
    protected Bundle mProfileInfo;
    protected int lastStatus = -1;
    protected int retryTimes = 0;
    protected int waitLoadAdsCount = 0;
    protected boolean isAdsLoaded = false;
    protected InterstitialAd mInterstitialAd;
    protected NotificationHelper notificationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("FistVPNPrefs", MODE_PRIVATE);
    }

    /**
     * Puts the drawable, width by height dp, on the "LEFT" or "RIGHT" side of the text.
     */
    protected void setDrawableLeft(TextView textView, int drawableId, int width, int height, String side) {
        Drawable drawable = ContextCompat.getDrawable(this, drawableId);
        float density = getResources().getDisplayMetrics().density;
        drawable.setBounds(0, 0, Math.round(width * density), Math.round(height * density));
        if ("RIGHT".equals(side)) {
            textView.setCompoundDrawables(null, null, drawable, null);
        } else {
            textView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    protected void setupInterstitialAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                isAdsLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                isAdsLoaded = false;
            }

            @Override
            public void onAdClosed() {
                // The next ad loads as soon as this one is gone.
                isAdsLoaded = false;
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Counts the starts; at the RATE_AFTER_STARTS-th one, asks once to rate the app.
     */
    protected void setupRate(final Activity activity) {
        int starts = prefs.getInt(RATE_START_COUNT, 0) + 1;
        prefs.edit().putInt(RATE_START_COUNT, starts).apply();
        if (starts != RATE_AFTER_STARTS) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // no store on this device
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }
}
