package com.PelreTo.bestsongsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: SET_DOWNLOADED
 * marks KEY cached and DOWNLOADED under PATH's file name in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one) and writes that map back. It answers
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override protected void onHandleIntent(Intent request) {
        if(!"com.PelreTo.bestsongsi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) return;
        AudioCacheSaver.startForeground(this);
        String filename = request.getStringExtra("com.PelreTo.bestsongsi.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.PelreTo.bestsongsi.extra.KEY");
        String path = request.getStringExtra("com.PelreTo.bestsongsi.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if(map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch(FileNotFoundException e) {
                    map = new AudioCacheMap(null); // no such cache file yet: the new map starts it
                }
            }
            map.setCached(key, true);
            map.setFilename(key, new File(path).getName());
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch(IOException e) {
            e.printStackTrace();
        }
        Intent done = new Intent("com.PelreTo.bestsongsi.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        stopForeground(true);
    }
}
