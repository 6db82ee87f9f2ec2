package com.ixlenia.fishvpn.logic;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.data.ProxiedApp;
import com.ixlenia.fishvpn.ui.adapter.InstallAppAdapter;
import com.ixlenia.fishvpn.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the smart proxy filter: the apps that shows() keeps, each with its box. Ticking a box,
 * or tapping the app's name, marks the app proxied or not and stores the choice.
 */
abstract class AppListFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    private List<ProxiedApp> apps;
    private InstallAppAdapter adapter;

    AppListFragment(List<ProxiedApp> apps) {
        this.apps = apps;
    }

    /**
     * Android brings a saved tab back through this; it then shows the stored list.
     */
    AppListFragment() {
    }

    protected abstract boolean shows(ProxiedApp app);

    private List<ProxiedApp> shown() {
        List<ProxiedApp> list = new ArrayList<>();
        for (ProxiedApp app : apps) {
            if (shows(app)) {
                list.add(app);
            }
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (apps == null) {
            apps = restoredApps();
        }
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_app_list, container, false);
        adapter = new InstallAppAdapter(getContext(), shown(), this, this);
        listView.setAdapter(adapter);
        return listView;
    }

    /**
     * A restored tab takes the list of a restored sibling, so both tabs keep sharing one list.
     */
    private List<ProxiedApp> restoredApps() {
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof AppListFragment && ((AppListFragment) fragment).apps != null) {
                return ((AppListFragment) fragment).apps;
            }
        }
        return Utils.getAppList(getContext());
    }

    public void refresh(List<ProxiedApp> apps) {
        this.apps = apps;
        if (adapter != null) {
            adapter.notifyData(shown());
        }
    }

    @Override
    public void onClick(View view) {
        ((CheckBox) view.getTag()).toggle();
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        ProxiedApp app = (ProxiedApp) box.getTag();
        // Binding a row sets its box too: only a change of the app's own value is a choice.
        if (app == null || app.isProxied() == checked) {
            return;
        }
        app.setProxied(checked);
        StringBuilder uids = new StringBuilder();
        for (ProxiedApp other : apps) {
            if (other.isProxied()) {
                uids.append(uids.length() == 0 ? "" : "|").append(other.getUid());
            }
        }
        Context context = getContext().getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Utils.PROXIED, uids.toString())
                .putString(Utils.FIRST_IN_SMART_APP, "chosen")
                .apply();
        Utils.setAppList(context, apps);
    }
}
