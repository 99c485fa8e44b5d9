package com.PelreTo.bestsongsi;

/**
 * One track of the audio cache, whose key is the track's URL: the name of its file in the cache
 * folder, whether that file holds the whole track, its status and its download progress.
 */
public final class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Stands for no item; never stored in a map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    volatile String filename = "";
    volatile boolean cached;
    volatile CacheState status = CacheState.READY;
    volatile int progress;
}
