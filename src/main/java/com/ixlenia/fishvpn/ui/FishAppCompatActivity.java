package com.ixlenia.fishvpn.ui;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.mikepenz.materialdrawer.Drawer;

/**
 * Base of the screens below the main one: their action bar's Up arrow goes back as Back does.
 */
public class FishAppCompatActivity extends AppCompatActivity {
    protected Drawer drawer = null;

    protected void setActionBarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
