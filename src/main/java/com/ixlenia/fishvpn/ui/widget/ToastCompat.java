package com.ixlenia.fishvpn.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that can be shown from any thread: show() hands it to the main thread, where a plain
 * Toast may be made.
 */
public class ToastCompat {
    private final Context context;
    private final int resId;
    private final int duration;

    private ToastCompat(Context context, int resId, int duration) {
        this.context = context.getApplicationContext();
        this.resId = resId;
        this.duration = duration;
    }

    public static ToastCompat makeText(Context context, int resId, int duration) {
        return new ToastCompat(context, resId, duration);
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, duration).show();
            }
        });
    }
}
