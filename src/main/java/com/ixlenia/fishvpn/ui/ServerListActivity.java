/*
 * Shows the server list and returns the user's pick to the caller. onCreate loads servers from
 * ServerList and binds them to the list view. A tap either rejects a server whose count has
 * reached the maximum connection number, or stores it through SelectAlgorithm and finishes with
 * RESULT_OK and the country code. The refresh menu item logs in again with the stored UUID, passes
 * the response to Utils.setupSystemControl, then reloads the list on the UI thread. The drawer is
 * built without items; its state is saved and restored with the activity.
 */
package com.ixlenia.fishvpn.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.SelectAlgorithm;
import com.ixlenia.fishvpn.data.Server;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.ui.adapter.ServerListAdapter;
import com.ixlenia.fishvpn.utils.FishCustomTask;
import com.ixlenia.fishvpn.utils.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServerListActivity extends FishAppCompatActivity {

    private ListView listView;
    private ServerListAdapter serverListAdapter;

    /**
     * Replaced by each setupServerList call; the adapter receives the new list through notifyData.
     */
    private List<Server> list = new ArrayList<>();

    private KProgressHUD hud;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        setTitle(R.string.select_location);

        drawer = new DrawerBuilder()
                .withActivity(this)
                .withSavedInstance(savedInstanceState)
                .withDisplayBelowStatusBar(false)
                .withTranslucentStatusBar(false)
                .withDrawerLayout(R.layout.material_drawer_fits_not)
                .addDrawerItems()
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        return false;
                    }
                })
                .build();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        setActionBarColor(Color.parseColor("#FF3498DB"));

        // Must run before the adapter is created so the adapter gets the loaded list instead of
        // the empty initial one.
        setupServerList();

        listView = findViewById(R.id.serverList);
        serverListAdapter = new ServerListAdapter(this, list);
        listView.setAdapter(serverListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                Server server = (Server) parent.getItemAtPosition(position);
                SharedPreferences preferences = getSharedPreferences("FistVPNPrefs", MODE_PRIVATE);
                // A server counts as full once its count reaches the limit read from preferences;
                // with a limit of 50, a count of 50 is rejected and 49 is accepted.
                if (server.getCount() >= Utils.getMaxConnectNumber(preferences)) {
                    Toast.makeText(ServerListActivity.this, "Server is full, please refresh!", Toast.LENGTH_LONG).show();
                } else {
                    Intent returnIntent = new Intent();
                    // The caller receives the country code under "flag", while SelectAlgorithm
                    // stores the full selection in preferences.
                    returnIntent.putExtra("flag", server.getCountryCode());
                    SelectAlgorithm.setSelectedOpts(preferences, server);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Save the contributing state of the drawer :D !
     *
     * @param outState the output state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        super.onSaveInstanceState(drawer.saveInstanceState(outState));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_server_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            refresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupServerList() {
        list = ServerList.getServerList(this);
    }

    private void refresh() {
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Refreshing...")
                .show();
        final SharedPreferences prefs = getSharedPreferences("FistVPNPrefs", MODE_PRIVATE);
        // This is null when no UUID has been stored, and it is passed to userLogin as it is.
        final String uuid = prefs.getString("FishUUID", null);
        new FishCustomTask(ServerListActivity.this) {
            @Override
            protected Long doInBackground(Void... params) {
                JSONObject jsonObject = new UserAPI().userLogin(prefs, getContext(), uuid);
                // Called before the null check, so it also receives the response when login fails.
                Utils.setupSystemControl(prefs, jsonObject);
                // The spinner is dismissed before either outcome is reported, so it ends on both
                // success and failure.
                hudDismiss();
                if (jsonObject == null) {
                    errorTips();
                } else {
                    reloadData();
                }
                return null;
            }
        }.execute();
    }

    private void hudDismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hud != null && hud.isShowing()) {
                    try {
                        // An IllegalArgumentException from dismiss is ignored.
                        hud.dismiss();
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        });
    }

    private void errorTips() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ServerListActivity.this, "Refresh server failed...", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posted to the UI thread because it touches the list view and its adapter.
     */
    private void reloadData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads servers from ServerList rather than reading them from the login
                // response.
                setupServerList();
                serverListAdapter.notifyData(list);
                // Redraws the visible rows after the adapter has been given the new data.
                listView.invalidateViews();
                listView.refreshDrawableState();
            }
        });
    }
}
