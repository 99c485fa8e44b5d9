package com.PelreTo.bestsongsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the internal file FILENAME into a new map and registers it under that name with
 * AudioCacheService, and answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
