/*
 * Builds the VpnProfile used to connect, from the user's stored ID and selected server. Before
 * registration, or when no usable server can be found, it returns a fixed default profile;
 * otherwise it resolves the stored server ID through ServerList, falling back to the list's first
 * entry and saving that choice. Every profile gets the same certificate alias, flags and app
 * handling from followUpVpnProfile.
 */
package com.ixlenia.fishvpn.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlenia.fishvpn.utils.Utils;

import java.util.UUID;

final public class SelectAlgorithm {
    final public static String mIdentifier = "ikev2-eap";

    // Being connected by the default profile
    private static VpnProfile getDefaultProfile() {
        VpnProfile mProfile = new VpnProfile();
        mProfile.setGateway("203.0.113.20");
        mProfile.setUsername("vpnuser@mail.example");
        mProfile.setPassword("PLACEHOLDER_PASSWORD");
        mProfile.setName("USA");
        followUpVpnProfile(mProfile);
        return mProfile;
    }

    private static void followUpVpnProfile(VpnProfile mProfile) {
        mProfile.setCertificateAlias("local:f3115b7d5c1f525c9e6fde4933a0fb192c1161d2");
        mProfile.setFlags(0);
        mProfile.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE);
        // Each call gives a new random UUID, while the id is always 1.
        mProfile.setUUID(UUID.randomUUID());
        mProfile.setId(1L);
    }

    // Builds the profile for the selected server, falling back to the default profile
    public static VpnProfile getUserProfile(Context context, SharedPreferences prefs) {
        VpnProfile userProfile = new VpnProfile();
        String username = prefs.getString("FishUUID", null);
        if (username == null) {
            return getDefaultProfile();
        }
        Server selectedServer = ServerList.getServerBySid(context,prefs.getString("SelectedServerSid", ServerList.AUTO_SELECT_SID));
        // A server is replaced when its sid is not in the list or its count exceeds
        // Utils.getMaxConnectNumber(prefs); with a limit of 10, a server reporting 15 falls back
        // to entry 0. Index 0 is the auto-select entry added by ServerList, whose count is 0.
        if (selectedServer == null || selectedServer.getCount() > Utils.getMaxConnectNumber(prefs)) {
            try {
                // auto select server is at 0
                selectedServer = ServerList.getServerList(context).get(0);
                if (selectedServer == null) {
                    return getDefaultProfile();
                }
                setSelectedOpts(prefs, selectedServer);
            } catch (Exception e) {
                // An empty list makes get(0) throw, which lands here and returns the default
                // profile.
                return getDefaultProfile();
            }
        }

        String selectedIp = selectedServer.getIp();
        String selectedName = selectedServer.getCountryName();
        // Same derivation as in UserAPI, so it yields the password that was sent at registration
        // for this username.
        String selectedPassword = Utils.MD5(username+"1898");
        selectedPassword = (new StringBuilder(selectedPassword.substring(6, 15))).reverse().toString();

        userProfile.setGateway(selectedIp);
        userProfile.setUsername(username);
        userProfile.setPassword(selectedPassword);
        userProfile.setName(selectedName);
        followUpVpnProfile(userProfile);
        return userProfile;
    }

    public static void setSelectedOpts(SharedPreferences prefs, Server server) {
        String city = server.getCityName();
        String country = server.getCountryName();
        // E.g. "Germany - Frankfurt", or only the country when the city is empty; the auto-select
        // entry gives "Auto Select - faster server".
        String full_name = !city.isEmpty() ? country + " - " + city : country;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SelectedServerName", full_name);
        editor.putString("SelectedServerSid", server.getSid());
        editor.putString("SelectedServerCountryCode", server.getCountryCode());
        editor.apply();
    }
}
