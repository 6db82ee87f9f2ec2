package com.ixlenia.fishvpn.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.ixlenia.fishvpn.data.ping.Ping;

/**
 * Pings google.com in the background with a 2000 ms timeout while a progress dialog is shown. It
 * returns the time taken as a string, or null if any exception occurs. onPostExecute only closes
 * the dialog and ignores that value.
 */
public class PingAsyncTask extends AsyncTask<Void, Void, String> {
    private ProgressDialog dialog;

    public PingAsyncTask(AppCompatActivity context) {
        dialog = new ProgressDialog(context);
    }

    protected void onPreExecute() {
        dialog.setMessage("Ping google.com...");
        dialog.show();
    }

    protected String doInBackground(final Void... args) {

        try {
            return String.valueOf(Ping.onAddress("google.com").setTimeOutMillis(2000).doPing().getTimeTaken());
        } catch(Exception e) {
        }
        return null;
    }
    protected void onPostExecute(final String timeTaken) {
        if (dialog.isShowing()) {
            // Any exception thrown by dismiss is swallowed, so closing the dialog can never crash
            // the task.
            try {
                dialog.dismiss();
            } catch(Exception e) {
            }
        }
    }

}
