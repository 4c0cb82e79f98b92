package com.fentera.newdidikempot2019;

/**
 * Told each time an AudioCacheMap changes the state of a url, on the thread that changed it.
 */
public interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
}
