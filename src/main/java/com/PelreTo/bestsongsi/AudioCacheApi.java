package com.PelreTo.bestsongsi;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may ask of the audio cache. Keys are track URLs.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean downloadDefault(String key);
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCacheItem(String key);
    void setItemFlag(String key, boolean active);
    void setStatus(String key, CacheItem.CacheState status);
    void setProgress2(String key, int progress);
    CacheItem getCacheItem(String key);
    boolean isItemLoaded(String key);
    boolean isCached(String key);
    String getItemPath(String key);
}
