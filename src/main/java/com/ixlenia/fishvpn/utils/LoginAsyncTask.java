/*
 * Runs a login call off the main thread while a progress dialog is shown. It reads the stored
 * "FishUUID" from the given preferences and, if one exists, passes it to UserAPI.userLogin along
 * with the preferences and the application context. Both branches pause two seconds before
 * returning, and the dialog is dismissed afterward.
 */
package com.ixlenia.fishvpn.utils;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.ixlenia.fishvpn.api.UserAPI;

public class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private AppCompatActivity activity;
    private ProgressDialog dialog;
    private SharedPreferences prefs;


    public LoginAsyncTask(AppCompatActivity context, SharedPreferences prefs) {
        activity = context;
        dialog = new ProgressDialog(context);
        this.prefs = prefs;
    }

    protected void onPreExecute() {
        dialog.setMessage("Getting the faster server...");
        dialog.show();
    }

    protected Boolean doInBackground(final Void... args) {
        UserAPI ua = new UserAPI();
        String uuid = prefs.getString("FishUUID", null);
        // With no stored UUID, the login is skipped and false is returned. No caller-visible step
        // reads this result, since onPostExecute only closes the dialog.
        if (null == uuid) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return false;
        }
        ua.userLogin(prefs, activity.getApplicationContext(), uuid);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        return true;
    }

    protected void onPostExecute(final Boolean success) {
        // The isShowing check stops dismiss from running on a dialog that is already closed.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
