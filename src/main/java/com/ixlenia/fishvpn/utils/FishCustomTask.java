package com.ixlenia.fishvpn.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * A background task that keeps the Context it was made with.
 */
public abstract class FishCustomTask extends AsyncTask<Void, Void, Long> {
    private final Context context;

    public FishCustomTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
