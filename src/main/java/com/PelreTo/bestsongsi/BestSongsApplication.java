package com.PelreTo.bestsongsi;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context and the cache folder to the helpers that have no Context of
 * their own, before any activity or service runs.
 */
public class BestSongsApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
    }
}
