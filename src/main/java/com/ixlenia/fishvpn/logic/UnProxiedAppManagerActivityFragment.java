/*
 * Backs the tab that lists all apps of the shared list, with no filtering.
 */
package com.ixlenia.fishvpn.logic;

import com.ixlenia.fishvpn.data.ProxiedApp;

import java.util.List;

/**
 * The "All App" tab: every listed app.
 */
public class UnProxiedAppManagerActivityFragment extends AppListFragment {

    public UnProxiedAppManagerActivityFragment(List<ProxiedApp> apps) {
        super(apps);
    }

    /**
     * Used on restore; AppListFragment then takes the list from a sibling tab or from storage.
     */
    public UnProxiedAppManagerActivityFragment() {
    }

    @Override
    protected boolean shows(ProxiedApp app) {
        return true;
    }
}
