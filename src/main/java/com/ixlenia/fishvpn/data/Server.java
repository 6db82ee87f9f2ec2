/*
 * Carries one VPN server's address, place, id and load; the ordering looks at count and at nothing
 * else.
 */
package com.ixlenia.fishvpn.data;

/**
 * One VPN server of the account server's list. Servers sort by their connection count, so the
 * least loaded come first.
 */
public class Server implements Comparable<Server> {
    private String ip;
    private String cityName;
    private String countryCode;
    private String countryName;
    private String sid;
    private int count;
    private boolean vip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    @Override
    public int compareTo(Server other) {
        // Integer.compare avoids the overflow that subtracting counts could give; counts 3 and 7
        // give a negative result, so the server with 3 comes first. Servers with equal counts
        // compare as 0 whatever their other fields, and a stable sort such as Collections.sort
        // keeps them in their list order.
        return Integer.compare(count, other.count);
    }
}
