/*
 * Holds the check box, label and icon views of one app-list row, fixed when the entry is built and
 * only read afterwards.
 */
package com.ixlenia.fishvpn.data;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of the app list (InstallAppAdapter).
 */
public class AppEntry {
    private final CheckBox box;
    private final TextView text;
    private final ImageView icon;

    /**
     * Null views are stored as given; nothing here checks them.
     */
    public AppEntry(CheckBox box, TextView text, ImageView icon) {
        this.box = box;
        this.text = text;
        this.icon = icon;
    }

    public CheckBox getBox() {
        return box;
    }

    public TextView getText() {
        return text;
    }

    public ImageView getIcon() {
        return icon;
    }
}
