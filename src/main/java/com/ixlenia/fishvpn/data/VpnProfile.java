/*
 * Bundles the gateway, credentials and name of one connection with the certificate alias, flags,
 * UUID and app handling mode; it only stores values and checks none of them.
 */
package com.ixlenia.fishvpn.data;

import java.util.UUID;

/**
 * What CharonVpnService needs to connect to one server, as SelectAlgorithm builds it.
 */
public class VpnProfile {
    /**
     * Has a single value, so a handling mode is either this one or left null.
     */
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE
    }

    /**
     * Numeric fields start at 0 and the others at null until their setters run; nothing here fills
     * in defaults.
     */
    private long id;
    private String username;
    private String password;
    private String name;
    private String gateway;
    private String certificateAlias;
    private int flags;
    /**
     * Set from outside through setUUID; no UUID is made here.
     */
    private UUID uuid;
    private SelectedAppsHandling selectedAppsHandling;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling selectedAppsHandling) {
        this.selectedAppsHandling = selectedAppsHandling;
    }
}
