/*
 * Builds the rows of a server picker, each showing a country flag, the country name, the city, a
 * "full" marker and a highlight on the stored selection. It copies the caller's list the same way
 * the app list adapter does, and notifyData replaces the copy and redraws. Rows are recycled
 * through a ViewHolder kept in each row's tag. Every bind reads the shared preferences for the
 * selected server id and for the connection limit, so the highlight and the full marker follow
 * whatever those preferences hold at bind time.
 */
package com.ixlenia.fishvpn.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.data.Country;
import com.ixlenia.fishvpn.data.Server;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.utils.Utils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends BaseAdapter {

    private final Activity context;
    /**
     * The adapter's own copy of the servers. The caller's list is only read when the constructor
     * or notifyData copies it.
     */
    private List<Server> list = new ArrayList<Server>();
    private List<Server> outerList;

    public ServerListAdapter(Activity context, List<Server> serverList) {
        super();
        this.context = context;
        this.outerList = serverList;
        list.addAll(this.outerList);
    }

    /**
     * Clears and refills the copy, then triggers a redraw of every visible row.
     */
    public void notifyData(List<Server> serverList) {
        if (list != null) {
            list.clear();
        } else {
            list = new ArrayList<Server>();
        }
        this.outerList = serverList;
        list.addAll(this.outerList);
        notifyDataSetChanged();
    }

    public int getCount() {
        return (list == null || list.isEmpty()) ? 0 : list.size();
    }

    /**
     * A position past the end yields the first server, and an empty list yields null. getView goes
     * through this method, so it inherits the same fallback.
     */
    public Server getItem(int position) {
        Server item = null;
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

    /**
     * The row is inflated with a null parent, so the root layout parameters from the XML are not
     * applied.
     */
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        final Server item = getItem(position);
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.server_list_item, null);
            holder = new ViewHolder();
            holder.serverImage = convertView.findViewById(R.id.item_img);
            holder.serverName = convertView.findViewById(R.id.item_name);
            holder.cityName = convertView.findViewById(R.id.item_city);
            holder.isFull = convertView.findViewById(R.id.is_full);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // item is null only when the list is empty. In that case the row is returned without any
        // text, flag or colour bound.
        if (item==null){
            return convertView;
        }

        // Without a city line, the name gets a 10px top margin; with one, a recycled row loses it.
        if (item.getCityName().isEmpty()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 10 , 0 ,0 );
            holder.serverName.setLayoutParams(lp);
        } else {
            holder.serverName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        SharedPreferences sp = context.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);
        // Read on every bind, so the highlight follows the current selection. Falls back to the
        // auto-select server when nothing is stored.
        String selectedServerSid = sp.getString("SelectedServerSid", ServerList.AUTO_SELECT_SID);
        // Both branches set a colour, because a recycled row would otherwise keep the previous
        // row's highlight.
        if (selectedServerSid.equals(item.getSid())){
            convertView.setBackgroundColor(Color.parseColor("#eeeeee"));
        }else{
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        holder.serverName.setText(item.getCountryName());
        holder.cityName.setText(item.getCityName());

        Country country = Country.getCountryByISO(item.getCountryCode());
        // Country codes that getCountryByISO does not recognise get the default flag.
        int flagResId = country != null ? country.getFlag() : R.drawable.default_flag;
        holder.serverImage.setImageResource(flagResId);
        // A server counts as full when its count reaches the limit. With a limit of 50, a count of
        // 49 hides the marker and a count of 50 shows it. INVISIBLE keeps the marker's space, so
        // the row layout does not shift.
        if (item.getCount()<Utils.getMaxConnectNumber(sp)){
            holder.isFull.setVisibility(View.INVISIBLE);
        }else{
            holder.isFull.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the four row views looked up once at inflation, so recycled rows skip findViewById.
     */
    class ViewHolder{
        TextView serverName;
        TextView cityName;
        TextView isFull;
        RoundedImageView serverImage;
    }
}
