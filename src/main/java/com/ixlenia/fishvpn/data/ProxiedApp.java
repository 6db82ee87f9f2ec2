/*
 * Describes one installed app for the smart proxy filter: AppListFragment flips proxied when the
 * app's box changes, each tab picks apps by smartApp, and CharonVpnService lets the package of
 * every proxied app into the tunnel.
 */
package com.ixlenia.fishvpn.data;

/**
 * An installed app of the smart proxy filter. Stored as JSON by Gson (Utils.setAppList).
 */
public class ProxiedApp {
    /**
     * AppListFragment joins the uids of proxied apps with "|" when it stores the choice.
     */
    private int uid;
    private String name;
    private String packageName;
    private boolean proxied;
    private boolean smartApp;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isProxied() {
        return proxied;
    }

    public void setProxied(boolean proxied) {
        this.proxied = proxied;
    }

    public boolean isSmartApp() {
        return smartApp;
    }

    public void setSmartApp(boolean smartApp) {
        this.smartApp = smartApp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProxiedApp)) {
            return false;
        }
        ProxiedApp other = (ProxiedApp) o;
        // All five fields must match, so the same app with proxied flipped is a different value;
        // hashCode uses the same fields and changes whenever a setter runs.
        return uid == other.uid && proxied == other.proxied && smartApp == other.smartApp
                && java.util.Objects.equals(name, other.name)
                && java.util.Objects.equals(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(uid, name, packageName, proxied, smartApp);
    }
}
