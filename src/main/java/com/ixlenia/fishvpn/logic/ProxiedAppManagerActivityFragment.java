package com.ixlenia.fishvpn.logic;

import com.ixlenia.fishvpn.data.ProxiedApp;

import java.util.List;

/**
 * The "Most Used" tab: the apps of the smart list.
 */
public class ProxiedAppManagerActivityFragment extends AppListFragment {

    public ProxiedAppManagerActivityFragment(List<ProxiedApp> apps) {
        super(apps);
    }

    public ProxiedAppManagerActivityFragment() {
    }

    @Override
    protected boolean shows(ProxiedApp app) {
        return app.isSmartApp();
    }
}
