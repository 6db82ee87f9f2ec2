/*
 * Keeps the VPN server list, stored as a JSON array in ACache and parsed into Server objects with
 * an "Auto Select" entry at index 0. setServerList writes a new array to the cache and to
 * recentList and sets isNeedRefresh; getServerList then serves recentList or lastList, and reads
 * and parses the cache only when neither applies. A read-write lock orders cache reads against
 * writes, and getServerBySid resolves a stored ID against the current list.
 */
package com.ixlenia.fishvpn.data;

import android.content.Context;

import com.ixlenia.fishvpn.utils.ACache;
import com.ixlenia.fishvpn.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerList {
	
	static final private String VPN_LIST_KEY = "vpnListKey";
	static final public String defaultIp = "203.0.113.20";
	static final public String AUTO_SELECT_SID = "0001";
	final public static String TAG = "ServerList";

	/**
	 * True once setServerList has stored a list; from then on getServerList serves recentList
	 * while it is non-empty.
	 */
	private static boolean isNeedRefresh = false;
	
	private static volatile List<Server> 
	    lastList = new ArrayList<Server>() ,
	    recentList = new ArrayList<Server>();
    
	/************************** Concurrency ****************************/
	private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private static final Lock readLock    = rwl.readLock();
	private static final Lock writeLock   = rwl.writeLock();
    
	/***********************************************************/	
	public static List<Server> getServerList(Context context) {
		if( recentList != null && recentList.size() > 0 && isNeedRefresh ){
			return recentList;
		}
		if( lastList != null && lastList.size() > 0 && !isNeedRefresh ){
			return lastList;
		}
		// Reached on first use, or when the list the flag points to is empty; the cache read
		// resets the flag so that lastList is served next.
		List<Server> list = new ArrayList<Server>();
		
		// read from cache
		readLock.lock();
		try { 
			JSONArray vpnList = ACache.get(context).getAsJSONArray(VPN_LIST_KEY);
			parseJsonArray(list, vpnList);
			lastList = list;
			isNeedRefresh = false;
			return list;
		} finally { 
			readLock.unlock();
		} 
	}

	/***********************************************************/
	public static void setServerList(Context context, JSONArray vpnList) {
		List<Server> list = new ArrayList<Server>();
		writeLock.lock(); 
		try {
			ACache.get(context).put(VPN_LIST_KEY, vpnList);
			parseJsonArray(list, vpnList);
			recentList = list;
			isNeedRefresh = true;
		} finally { 
			writeLock.unlock(); 
		} 
	}

	/***********************************************************/
	public static Server getServerBySid(Context context, String sid) {
		List<Server> list = getServerList(context);
		// Empty only when no array was cached, since parsing a cached array always adds the
		// auto-select entry.
		if (list.size() == 0) {
			return null;
		}
		if (sid.equals(AUTO_SELECT_SID)) {
			// Builds a new auto-select server on each call, so its IP can differ between calls.
			return getAutoSelectServer(list);
		}
		for (Server srv: list) {
			if (sid.equals(srv.getSid())) {
				return srv;
			}
		}
		return null;
	}

	/***********************************************************/
	private static void parseJsonArray(List<Server> list, JSONArray vpnListJson) {
		if (vpnListJson == null) {
			return;
		}
		for (int i = 0; i < vpnListJson.length(); i++) {
			try {
				// An entry missing any of these fields throws JSONException and is skipped, while
				// the other entries are kept.
				JSONObject obj = vpnListJson.getJSONObject(i);

				Server srv = new Server();
				String gateway = obj.getString("ip");
				srv.setIp(gateway);
				srv.setCityName(obj.getString("ci"));
				srv.setCountryCode(obj.getString("co"));
				srv.setCountryName(obj.getString("con"));
				srv.setSid(obj.getString("sid"));
				srv.setCount(obj.getInt("c"));
				// Only an "st" of 1 marks a server as VIP; the built-in list uses 4.
				boolean isVip = obj.getInt("st") == 1;
				srv.setVip(isVip);

				list.add(srv);
			} catch (JSONException e) {
			}
		}

		try {
			// Sorts by Server's own ordering; the auto-select entry is added afterwards so that it
			// stays first.
			Collections.sort(list);
		} catch (Exception e) {
		}

		// The auto-select IP is picked from the first three sorted servers; with a single server
		// it gets that server's IP.
		list.add(0, getAutoSelectServer(list));
	}

	/*************** auto select info *******************/

	private static Server getAutoSelectServer(List<Server> list) {
		return defaultServer(getDefaultServerIp(list));
	}

	private static Server defaultServer(String ip) {
		if (ip == null) {
			ip = defaultIp;
		}
		Server s = new Server();
		s.setIp(ip);
		s.setCityName("faster server");
		s.setCountryCode("default_flag");
		s.setCountryName("Auto Select");
		s.setSid(AUTO_SELECT_SID);
		s.setCount(0);
		s.setVip(false);
		return s;
	}

	// Picks the IP of a random server among the first three of the list.
	private static String getDefaultServerIp(List<Server> list) {
		if (list == null || list.size() == 0) {
			return defaultIp;
		} else {
			// With 5 servers max is 2, and with 2 servers it is 1. When the list already holds the
			// auto-select entry, index 0 picks that entry's own IP, and a random index outside the
			// list falls back to defaultIp through the catch.
			int max = (list.size() > 3 ? 3 : list.size()) - 1;
			int i = Utils.randInt(0, max);
			try {
				return list.get(i).getIp();
			} catch (IndexOutOfBoundsException e) {
				return defaultIp;
			}
		}
	}
}
