/*
 * Builds the rows of an app list, each showing an app's name, its icon and a checkbox that
 * reflects whether the app is proxied. The adapter keeps its own copy of the caller's list, and
 * notifyData swaps in new contents. The two listeners passed in are attached once, when a row is
 * inflated. Each bind tags the checkbox with its app and tags the name text with the checkbox, so
 * the handlers can reach the row's data from the view they receive. Icons come from ACache by
 * package name, with PackageManager as the fallback.
 */
package com.ixlenia.fishvpn.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.data.AppEntry;
import com.ixlenia.fishvpn.data.ProxiedApp;
import com.ixlenia.fishvpn.utils.ACache;

import java.util.ArrayList;
import java.util.List;

public class InstallAppAdapter extends BaseAdapter {
	private final Context context;
	private final PackageManager manager;
	/**
	 * The adapter's own copy of the entries. Adding to or removing from the caller's list later is
	 * not seen until notifyData is called.
	 */
	private List<ProxiedApp> list = new ArrayList<ProxiedApp>();
	private List<ProxiedApp> outerList;
	private final ACache aCache;
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	private View.OnClickListener onClickListener;

	public InstallAppAdapter(Context context, List<ProxiedApp> appList,CompoundButton.OnCheckedChangeListener onCheckedChangeListener,View.OnClickListener onClickListener) {
		super();
		this.context = context;
		this.outerList = appList;
		list.addAll(this.outerList);
		this.onCheckedChangeListener = onCheckedChangeListener;
		this.onClickListener = onClickListener;
		this.manager = context.getPackageManager();
		aCache = ACache.get(this.context);
	}

	/**
	 * Clears and refills the adapter's copy, then redraws the attached list view.
	 */
	public void notifyData(List<ProxiedApp> appList) {
		if (list != null) {
			list.clear();
		} else {
			list = new ArrayList<ProxiedApp>();
		}
		this.outerList = appList;
		list.addAll(this.outerList);
		notifyDataSetChanged();
	}

	public int getCount() {
		return 	(list == null || list.isEmpty()) ? 0 : list.size();
	}

	/**
	 * An out-of-range position returns the first item, or null if the list is empty. For example,
	 * position 5 in a 3-item list returns item 0.
	 */
	public ProxiedApp getItem(int position) {
		ProxiedApp item = null;
		try {
			item = list.get(position);
		} catch (IndexOutOfBoundsException ex) {
			item = list.size() > 0 ? list.get(0) : null;
		}
		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppEntry view = null;
		// Reads the list directly, so it does not use getItem's fallback for a bad position.
		ProxiedApp app = list.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.apps_item, null);
			TextView appName = convertView.findViewById(R.id.app_item_text);
			CheckBox box = convertView.findViewById(R.id.app_item_check);
			ImageView imageView = convertView.findViewById(R.id.app_item_icon);
			view = new AppEntry(box,appName,imageView);
			// These listeners are set only on new rows, and recycled rows keep them. The handlers
			// must therefore find their app through the tags set below, not through a captured
			// position.
			view.getText().setOnClickListener(onClickListener);
			view.getBox().setOnCheckedChangeListener(onCheckedChangeListener);

			convertView.setTag(view);
		} else {
			view = (AppEntry) convertView.getTag();
		}

		view.getText().setText(app.getName());
		String pkgName = app.getPackageName();
		Drawable icon;
		try {
			// On a cache miss the icon is loaded and stored under the package name for later
			// binds. Any exception, such as an uninstalled package, falls back to the logo.
			icon = aCache.getAsDrawable(pkgName);
			if (icon==null){
				icon = manager.getApplicationIcon(pkgName);
				aCache.put(pkgName,icon);
			}
		} catch (Exception e) {
			icon = context.getResources().getDrawable(R.drawable.logo_fish);
		}
		view.getIcon().setImageDrawable(icon);


		final CheckBox box = view.getBox();
		// The tag is set before setChecked. If setChecked changes a recycled box's state and fires
		// the listener, the listener then sees this row's app and not the previous one.
		box.setTag(app);
		box.setChecked(app.isProxied());
		view.getText().setTag(box);

		return convertView;
	}
}
