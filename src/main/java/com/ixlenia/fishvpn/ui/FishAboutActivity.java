package com.ixlenia.fishvpn.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.ixlenia.fishvpn.R;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * About screen with an empty drawer whose item clicks do nothing.
 */
public class FishAboutActivity extends FishAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fish_activity_about);

        setTitle(R.string.about);

        // Drawer state is restored here and saved in onSaveInstanceState. drawer must be built
        // before that method runs.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withSavedInstance(savedInstanceState)
                .withDisplayBelowStatusBar(false)
                .withTranslucentStatusBar(false)
                .withDrawerLayout(R.layout.material_drawer_fits_not)
                .addDrawerItems()
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Returning false leaves the click unconsumed here.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        return false;
                    }
                })
                .build();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        setActionBarColor(Color.parseColor("#FF3498DB"));
    }

    /**
     * Save the contributing state of the drawer :D !
     * @param outState the output state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        super.onSaveInstanceState(drawer.saveInstanceState(outState));
    }


}
