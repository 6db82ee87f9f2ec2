/*
 * Resolves the host on each doPing and stores how long the reachability check took; the
 * builder-style setters return the same object.
 */
package com.ixlenia.fishvpn.data.ping;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Pings one host: Ping.onAddress(host).setTimeOutMillis(ms).doPing().getTimeTaken(). An unknown
 * host, or one that does not answer in time, throws.
 */
public class Ping {
    private final String address;
    /**
     * The wait used when setTimeOutMillis is not called.
     */
    private int timeOutMillis = 1000;
    /**
     * Stays 0 until a doPing succeeds; a failed doPing leaves the previous value.
     */
    private float timeTaken;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping doPing() throws IOException {
        // Name lookup runs before the clock starts, so its time is not counted.
        InetAddress host = InetAddress.getByName(address);
        long start = System.nanoTime();
        if (!host.isReachable(timeOutMillis)) {
            throw new IOException(address + " did not answer in " + timeOutMillis + " ms");
        }
        // Nanoseconds over 1,000,000 give milliseconds: 2,500,000 ns gives 2.5.
        timeTaken = (System.nanoTime() - start) / 1000000f;
        return this;
    }

    /**
     * In milliseconds.
     */
    public float getTimeTaken() {
        return timeTaken;
    }
}
