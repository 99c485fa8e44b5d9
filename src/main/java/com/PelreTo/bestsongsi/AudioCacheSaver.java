/*
 * Runs on the IntentService worker thread. It enters the foreground first, then looks up the map
 * that AudioCacheService has registered for the file name and writes it out. It broadcasts the
 * result, then leaves the foreground. AudioCacheUpdater uses the same startForeground helper.
 */
package com.PelreTo.bestsongsi;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that internal file, and
 * answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A worker started with startForegroundService goes into the foreground while it works.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // Uses a fixed notification id, so every worker that calls this helper shows or replaces
        // the same notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override protected void onHandleIntent(Intent request) {
        startForeground(this);
        String filename = request.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // The result stays ERROR both when no map is registered under the name and when writing
        // the map fails.
        String result = "ERROR";
        if(map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // putExtras copies every extra of the request, so a receiver can match the answer to its
        // FILENAME.
        Intent done = new Intent("com.PelreTo.bestsongsi.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        // Runs after the broadcast on every path, removing the notification as well.
        stopForeground(true);
    }
}
