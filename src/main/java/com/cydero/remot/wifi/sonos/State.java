/*
 * Process-wide static holder for the active zone group, a SharedPreferences store of per-UDN last
 * index-change times, and a cache. setPreferences must run before either index-change method,
 * because both read the preferences field.
 */
package com.cydero.remot.wifi.sonos;

import android.content.SharedPreferences;

import com.cydero.remot.wifi.cache.Cache;
import com.cydero.remot.wifi.util.Debug;

public class State {
	
	private static ZoneGroup zoneGroup;
    private static SharedPreferences sharedPreferences;
	private static Cache cache;
	
	/**
	 * A null group is ignored. Replacing a different group stops checking on the old one, and the
	 * new group gets startChecking even when it is already the current one.
	 */
	public static void setZoneGroup(ZoneGroup group) {
		Debug.d("%%% setting zone group: " + (zoneGroup == group));
		if (group != null) {
			if (zoneGroup != null && zoneGroup != group) {
				zoneGroup.stopChecking();
			}
			zoneGroup = group;
			group.startChecking();
		}
	}
	
	/**
	 * Returns null when no group is set, its coordinator cannot be resolved, or lookup throws
	 * IllegalArgumentException; otherwise it attaches the listener to the coordinator before
	 * returning the group.
	 */
	public static ZoneGroup getZoneGroup(ZonePlayer.ChangeListener listener) {
		try {
			if (zoneGroup != null) {
				if (zoneGroup.getCoordinator() == null) {
					return null;
				}
				zoneGroup.getCoordinator().setListener(listener);
				return zoneGroup;
			}
		} catch(IllegalArgumentException e) {
			return null;
		}
		return null;
	}
	
	public static ZoneGroup getZoneGroup() {
		return zoneGroup;
	}

    public static void setPreferences(SharedPreferences sharedPreferences) {
        State.sharedPreferences = sharedPreferences;
    }

    /**
     * The UDN string itself is the preference key, and 0 comes back when nothing is stored.
     */
    public static long getLastIndexChange(String udn) {
    	return sharedPreferences.getLong(udn, 0);
    }
    
    /**
     * commit writes synchronously on the calling thread.
     */
    public static void setLastIndexChange(String udn, long lastChange) {
    	State.sharedPreferences.edit().putLong(udn, lastChange).commit();
    }
    
    public static void setCache(Cache cache) {
    	State.cache = cache;
    }
    
    public static Cache getCache() {
    	return cache;
    }
}
