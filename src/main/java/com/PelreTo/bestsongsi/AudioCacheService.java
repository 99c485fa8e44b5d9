/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, and starts downloads into the
 * map's directory. It also hands the map to separate services that save it to a file, load it
 * back, or update a map that is not current. Commands arrive as intents through onStartCommand or
 * as direct calls through the bound AudioCacheApi methods. Results come back as local broadcasts
 * to four inner receivers, which update the map, the pending-download set and the active-download
 * counter, then rebroadcast AudioCache events. While a save is running, a load request is queued
 * and started when the saver reports back. The service stays in the foreground while downloads are
 * active and saves the map when the last one ends.
 */
package com.PelreTo.bestsongsi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service driven by action intents and as the implementation behind
 * AudioCacheApi for bound clients; both paths operate on the same cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // these static methods let other components share the same map objects
    private static Map<String, AudioCacheMap> cacheMaps; // associates filenames to maps
    /**
     * An empty or null filename is ignored; a non-null map replaces any map stored under that
     * name, and a null map removes the entry, so registerMap("a", null) unregisters "a".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            if (AudioCacheService.cacheMaps != null) {
                if (map != null) {
                    AudioCacheService.cacheMaps.put(filename, map);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map was ever registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if(filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }
    /**
     * Reads a flag kept in the private "AudioCacheService" preferences under "notfound_" followed
     * by the filename, defaulting to false; the filename must be non-null because its length is
     * read before any null check.
     */
    static boolean wasNotFound(Context context, String filename) {
        if(filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(preferences != null) return preferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }
    /**
     * The flag is only ever set to true in this class; apply() queues the write without waiting
     * for it, so the call returns at once.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the file the active cacheMap belongs to; it stays empty until switchMap sets it,
     * serves as the default for SAVE_CACHE and LOAD_CACHE, and is sent with each download so later
     * events can be matched to their map.
     */
    String currentFilename = "";
    /**
     * Millisecond timestamps compared by hasChanges: lastSaveTime is the start time of the last
     * confirmed save, saveStartTime is the start of the save in progress, and lastChangeTime is
     * the latest map change.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose download results this service still expects; the receivers set it back to null
     * when the last key leaves, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by download(); completion events decrement it, it is clamped at
     * zero, and reaching zero triggers a save and ends the foreground state.
     */
    private int activeDownloads;
    /**
     * Filename of the save in progress, or empty when none is running; a non-empty value makes
     * LOAD_CACHE queue its request and stops a second save to the same name.
     */
    private String savedFilename;
    /**
     * Filename the loader is currently working on, or empty; loadFile will not restart a load for
     * the same name, and receivers accept cancel and error replies only when they match it.
     */
    private String loaderFilename;
    private String queuedLoadFilename = ""; // if a request to load comes while saving, it's queued/postponed
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Called by the map after it tries to delete an item's file: success sends a DELETED
     * broadcast, failure sends an ERROR broadcast with a message formatted from the path.
     */
    private AudioCacheMap.DeleteListener mapListener = (String key, String path, boolean fileDeleted) -> {
        if(fileDeleted) broadcastDeleted(key, path);
        else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * Built in the field initializer so the service holds a map before onCreate runs; onCreate
     * replaces it only if it is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Each status change stamps lastChangeTime, so a later saveIfChanged will write the map; it
     * then broadcasts STATUS_CHANGE with the state's name and key and forwards the change to the
     * API listener when one is set.
     */
    private AudioCacheApi.StatusListener mapStatusListener = (String key, CacheItem.CacheState status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelreTo.bestsongsi.extra.STATUS", status.name());
        intent.putExtra("com.PelreTo.bestsongsi.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
        if(this.statusListener != null) this.statusListener.onStatusChanged(key, status);
    };

    /**
     * Saves under currentFilename; when that is empty, startSaver ignores the request, so nothing
     * is written.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            saveCache(currentFilename);
        }
    }
    /**
     * Strictly newer changes only: with lastSaveTime 1000 and lastChangeTime 1000 this is false,
     * and a change stamped 1001 makes it true.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Obtained first because the receivers registered below and both map listeners send
        // through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this low-importance channel hides the
        // notification on the lock screen and turns off badge, lights and vibration, and its id
        // "audio_cache" is the one getNotificationBuilder uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Re-checks the map in case it is missing or is the shared EMPTY instance, which must not
        // receive this service's listeners.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) this.cacheMap = new AudioCacheMap(this.mapListener);
        // Attaching the listener here makes every status change in the map broadcast and count as
        // unsaved.
        this.cacheMap.statusListener = this.mapStatusListener;
        // Each receiver is registered once per service instance, guarded by its null field, and
        // receives only the actions listed in its filter.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelreTo.bestsongsi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.PelreTo.bestsongsi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.PelreTo.bestsongsi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.PelreTo.bestsongsi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.PelreTo.bestsongsi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelreTo.bestsongsi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.PelreTo.bestsongsi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.PelreTo.bestsongsi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // An empty savedFilename means no save is in progress; onStartCommand reads its
                // length, so it must be non-null from here on.
                this.savedFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // An empty loaderFilename lets the first loadFile call start a loader for any
                // name.
                this.loaderFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelreTo.bestsongsi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.PelreTo.bestsongsi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.PelreTo.bestsongsi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }
    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond getting the service
     * started, and START_NOT_STICKY means the system will not restart it with a null intent after
     * killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.PelreTo.bestsongsi.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.PelreTo.bestsongsi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // saveCache and loadFile ignore the request.
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // When ONLY_IF_CHANGED is true the save runs only if hasChanges is true; when it is
            // false or absent the save always goes to startSaver, which may still skip it.
            if(!intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.ONLY_IF_CHANGED", false) || hasChanges()) saveCache(filename);
        } else if(action.equals("com.PelreTo.bestsongsi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // While a save runs, only the most recent load request is kept, and the saver receiver
            // starts it after SAVED, CANCELLED or ERROR.
            if(this.savedFilename.length() > 0) this.queuedLoadFilename = filename;
            else this.loadFile(filename);
        } else if(action.equals("com.PelreTo.bestsongsi.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.PelreTo.bestsongsi.AudioCache.action.DOWNLOAD")) {
            // The source URI doubles as the cache key; AUTOPLAY_INTENT is optional and is passed
            // through to the downloader untouched.
            String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY_INTENT");
            this.download(key,overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.PelreTo.bestsongsi.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FROM_URI");
            // The result is discarded; failures show up only as broadcasts from the delete
            // callback or as an unchanged map.
            this.deleteCacheItem(key);
        }
        return START_NOT_STICKY;
    }
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * The receivers are unregistered first, so no loader or downloader event can reach the map
     * after it is cleared below.
     */
    @Override public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Resetting savedFilename lets the final saveIfChanged pass startSaver's same-filename
            // check, although its result broadcast will no longer be received here.
            this.savedFilename = "";
        }
        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loaderFilename = "";
        }
        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because saveCache passes the current map to the
        // saver.
        this.saveIfChanged(); // save cachemap if needed
        if(this.cacheMap != null) {
            // A map that is still held in the static registry stops calling back into this
            // destroyed service once its listeners are cleared.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made on every bind.
        return new ServiceBinder<>(this);
    }
    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Always saves the map that is current at the moment of the call.
     */
    final void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Skipped for an empty filename, a null map, or a filename that already has a save running.
     * The intent carries only the filename, so the map is first registered under that name in the
     * static registry.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(this.savedFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class); // package name defaults to current package
                AudioCacheService.registerMap(filename, map);
                intent.putExtra("com.PelreTo.bestsongsi.extra.FILENAME", filename);
                // Setting a different name while another save runs replaces savedFilename, so the
                // receiver then ignores the older save's reply.
                this.savedFilename = filename;
                // Taken before the saver starts; on SAVED it becomes lastSaveTime, so changes made
                // during the save still count as unsaved.
                this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelreTo.bestsongsi.extra.FROM_URI", key);
        intent.putExtra("com.PelreTo.bestsongsi.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelreTo.bestsongsi.extra.FROM_URI", key);
        intent.putExtra("com.PelreTo.bestsongsi.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an empty FILE and no message, unlike broadcastErrorMessage, so listeners can tell a
     * generic failure from a per-item one.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelreTo.bestsongsi.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelreTo.bestsongsi.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelreTo.bestsongsi.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.PelreTo.bestsongsi.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelreTo.bestsongsi.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or for a name whose load is already running; otherwise it
     * starts AudioCacheLoader for the name and clears the queued request when it names the same
     * file.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0) {
            // don't call AudioCacheLoader if it is already processing the same file
            if (!filename.equals(this.loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.PelreTo.bestsongsi.extra.FILENAME", filename);
                this.loaderFilename = filename;
                startService(intent);
                if (filename.equals(this.queuedLoadFilename)) this.queuedLoadFilename = "";
            }
        }
    }
    /**
     * If no map is registered under filename, a new empty map becomes current, gets this service's
     * listeners, is registered, and a load is requested. Otherwise the registered map takes the
     * listeners and becomes current. In both branches currentFilename follows.
     */
    final void switchMap(String filename, boolean delete) {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if(map == null) { // no map found matching filename
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            AudioCacheService.registerMap(filename, this.cacheMap);
            this.loadFile(filename);
        } else { // existing map found matching filename
            map.deleteListener = this.mapListener;
            map.statusListener = this.mapStatusListener;
            // merge previous map into loaded one if needed
            if(delete && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFilename = filename;
    }

    /**
     * Null-safe for both the set and the key, so it is false before any download has been tracked.
     */
    final boolean isPending(String key) {
        return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
    }
    /**
     * Built once and reused for the foreground start and for every progress update, each of which
     * changes its text and progress before build(); setOnlyAlertOnce stops repeated updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // a notification is shown in the status bar
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Created lazily; adding a key that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(key);
    }

    // Implementation of AudioCacheApi follows:
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override public boolean downloadDefault(String key) {
        return download(key, false, false,null);
    }
    /**
     * Returns true when the key is already pending, when a cached file still exists on disk, or
     * when a download was started, and false for a null map, an empty key, or no network.
     */
    @Override public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending is not downloaded again, so activeDownloads counts each
        // tracked key only once.
        if(isPending(key)) return true;
        if(this.cacheMap != null && key != null && key.length() > 0) {
            // A key marked cached whose file has been removed falls through to a new download
            // instead of reporting ALREADY_IN_CACHE.
            if(!overwrite && this.cacheMap.isCached(key)) {
                String path = this.cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    // The existing file is reported with status READY and an ALREADY_IN_CACHE
                    // broadcast carrying the key and its path, and no download starts.
                    this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.PelreTo.bestsongsi.extra.FROM_URI", key);
                    intent.putExtra("com.PelreTo.bestsongsi.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if(NetworkUtils.isAvailable()) {
                this.cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // The directory is created if missing, and the generated name is stored before
                // getPath is read, so the downloader writes to the path the map will later report.
                String path = this.cacheMap.getDirectory();
                // create local cache directory
                File dir = new File(path);
                dir.mkdirs();
                String name = this.cacheMap.makeFilename(key);
                this.cacheMap.setFilename(key, name);
                Intent intent = new Intent(this, FileDownloader.class); // package name defaults to current package
                intent.putExtra("com.PelreTo.bestsongsi.extra.FROM_URI", key);
                intent.putExtra("com.PelreTo.bestsongsi.extra.TO_PATH", this.cacheMap.getPath(key));
                intent.putExtra("com.PelreTo.bestsongsi.extra.ACCEPT_HEADER", "audio/*"); // accept any audio file
                intent.putExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.PelreTo.bestsongsi.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.PelreTo.bestsongsi.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) intent.putExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides whether the cache check above is skipped;
                // the downloader is always given OVERWRITE false.
                intent.putExtra("com.PelreTo.bestsongsi.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.PelreTo.bestsongsi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(intent);
                // The content text starts empty and is filled with the file name by the first
                // PROGRESS event.
                Notification notification = getNotificationBuilder().setContentText("").build();
                this.activeDownloads++;
                // Every call reuses the same notification id, so one notification stands for all
                // active downloads.
                startForeground(R.id.audio_download_notification, notification);
                addPending(key);
                return true;
            }
        }
        return false;
    }
    /**
     * Requires the network to be available and the item to be cached; otherwise it returns false.
     * A key with an empty path returns true with no change.
     */
    @Override public boolean deleteCacheItem(String key) {
        if(this.cacheMap != null && key != null && key.length() > 0) {
            if(NetworkUtils.isAvailable() && this.cacheMap.isCached(key)) {
                String path = this.cacheMap.getPath(key);
                if(path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs asynchronously, so true only means the task started; the
                        // callback later marks the item uncached with status READY and broadcasts
                        // DELETED, or broadcasts an error naming the path.
                        FileDeleteTask task = new FileDeleteTask( (boolean result) -> {
                            if(result) {
                                this.cacheMap.setCached(key, false);
                                this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // A file already missing from disk is treated as deleted, and the map is
                        // updated at once without a broadcast.
                        this.cacheMap.setCached(key, false);
                        this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                    // do not return false if cache file does not exist
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Each of these delegates to the current map and falls back to a neutral value (nothing, empty
     * item, false or "") while no map is set.
     */
    @Override public void setItemFlag(String key, boolean active) {
        if(this.cacheMap != null) this.cacheMap.setCached(key, active);
    }
    @Override public void setStatus(String key, CacheItem.CacheState status) {
        if(this.cacheMap != null) this.cacheMap.setStatus(key, status);
    }
    @Override public void setProgress2(String key, int progress) {
        if(this.cacheMap != null) this.cacheMap.setProgress(key, progress);
    }
    @Override public CacheItem getCacheItem(String key) {
        if(this.cacheMap != null) return this.cacheMap.getItem(key);
        return CacheItem.empty();
    }
    @Override public boolean isItemLoaded(String key) {
        if(this.cacheMap != null) return this.cacheMap.hasItem(key);
        return false;
    }
    @Override public boolean isCached(String key) {
        if(this.cacheMap != null) return this.cacheMap.isCached(key);
        return false;
    }
    @Override public String getItemPath(String key) {
        if(this.cacheMap != null) return this.cacheMap.getPath(key);
        return "";
    }

    // Inner classes
    // Three broadcast receivers for getting AudioCacheUpdater, AudioCacheLoader and AudioCacheSaver events
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        /**
         * Replies count only when FILENAME equals savedFilename, so replies for a save that has
         * been superseded are ignored. Each of the three outcomes clears savedFilename and then
         * starts any queued load, but only SAVED moves lastSaveTime forward.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.PelreTo.bestsongsi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savedFilename)) {
                    // lastSaveTime is the moment this save was started, so a change made while it
                    // was running still counts for hasChanges.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    // The saver's result is rebroadcast as the service's own SAVED event with the
                    // same filename.
                    Intent intent2 = new Intent();
                    intent2.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.PelreTo.bestsongsi.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
                    AudioCacheService.this.savedFilename = "";
                    // if a request to load came while saving, it's queued and now processed
                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if("com.PelreTo.bestsongsi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savedFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savedFilename = "";
                    // if a request to load came while saving, it's queued and now processed
                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if("com.PelreTo.bestsongsi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savedFilename)) {
                    // A save error is reported as the generic error without the filename.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savedFilename = "";
                    // if a request to load came while saving, it's queued and now processed
                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        /**
         * LOADED has two modes. With MERGE_AND_DELETE the loaded file belongs to another cache,
         * which is merged into the current one and then removed. Without it, only a load of
         * currentFilename is applied.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.MERGE_AND_DELETE", false)) {
                        // merge only
                        boolean merged = false;
                        // The merge happens only for a name other than currentFilename that has a
                        // registered map. For current "a" and loaded "b", map b receives a's
                        // items, becomes current and is registered as "a", so the merged data is
                        // saved under "a".
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.mapListener;
                                map.statusListener = AudioCacheService.this.mapStatusListener;
                                if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    map.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                // set cacheMap to merged map and update into cacheMaps
                                AudioCacheService.this.cacheMap = map;
                                AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file is deleted in the
                                // background and the result ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // delete the merged file
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask((boolean result) -> {
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name lets wasNotFound return true later, and
                                // removing it from the registry leaves only the current name
                                // pointing at the merged map.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map is marked changed so that the next saveIfChanged
                            // writes it; when no merge happened, no LOADED broadcast is sent.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // For any other non-merge filename nothing is done and loaderFilename is
                        // left as it is; here the loaded map becomes current, with the interim map
                        // merged into it.
                        AudioCacheService.this.switchMap(filename, true);
                        // is it the queued filename?
                        if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                            AudioCacheService.this.queuedLoadFilename = "";
                        }
                        // broadcast the loaded intent as if sent by AudioCacheService itself
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loaderFilename = "";
                    }
                }
            } else if("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loaderFilename = "";
                }
            } else if("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
                // In merge mode a missing file is only recorded and nothing is broadcast, because
                // the current map is not affected.
                if(intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.MERGE_AND_DELETE", false)) {
                    // remember that the file to merge does not exist
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loaderFilename = "";
                    }
                }
            } else if("com.PelreTo.bestsongsi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FILENAME");
                // Load errors in merge mode are ignored; in normal mode they count only for the
                // file being loaded.
                if(!intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loaderFilename = "";
                    }
                }
            }
        }
    }
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which the downloader receiver starts for
         * downloads that belong to a cache file other than the current one.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.PelreTo.bestsongsi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.KEY");
                if(key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.PelreTo.bestsongsi.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY", false);
                if(autoplay) {
                    // Autoplay is fired only when requested and an intent is present; a cancelled
                    // PendingIntent is silently skipped.
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch(PendingIntent.CanceledException ex) { }
                    }
                }
                // DOWNLOADED is broadcast either way, but only a pending key changes the counter
                // and the pending set.
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        // The set goes back to null when empty, matching the null checks in
                        // isPending and addPending.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    // Clamping keeps the counter at zero if more end events arrive than starts, so
                    // 0 becomes -1 and is reset to 0.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // do not wait on service shutdown by Android to save any changes
                        saveIfChanged();
                        // Passing true also removes the download notification.
                        AudioCacheService.this.stopForeground(true);
                    }
                } else broadcastDownloaded(key, path);
            } else if("com.PelreTo.bestsongsi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR do the same pending-set and counter bookkeeping as SAVED,
                // but without any broadcast.
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.KEY");
                if(key == null || key.length() <= 0) return;
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // do not wait on service shutdown by Android to save any changes
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.PelreTo.bestsongsi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.KEY");
                if(key == null || key.length() <= 0) return;
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // do not wait on service shutdown by Android to save any changes
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
    // Broadcast receiver for getting all events from FileDownloader, e.g. for progress notification
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        /**
         * currentCache is true when the download was started for the map that is current now, as
         * recorded in AUDIO_CACHE_FILENAME. An event changes cacheMap only if currentCache is true
         * or the key exists in the current map.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.PelreTo.bestsongsi.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
            if("com.PelreTo.bestsongsi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // must be current audio or still in cache maps
                    if (currentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.PelreTo.bestsongsi.extra.TO_PATH");
                        // The key is recorded as pending so later end events release it; the
                        // counter is not incremented here.
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);
                        Intent intent2 = new Intent();
                        intent2.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.PelreTo.bestsongsi.extra.FROM_URI", key);
                        intent2.putExtra("com.PelreTo.bestsongsi.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            if("com.PelreTo.bestsongsi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // must be current audio or still in cache maps
                    if (currentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.PelreTo.bestsongsi.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED before any autoplay intent is
                        // sent.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // autoplay after all the edits to cache are committed
                        boolean autoplay = intent.getBooleanExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.PelreTo.bestsongsi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the key leaves the pending set, because removing it
                        // first would make isPending false.
                        boolean allowsUpdate = (currentCache || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Only downloads for the current cache or tracked as pending decrement the
                        // counter; others only get the DOWNLOADED broadcast.
                        if (allowsUpdate) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // do not wait on service shutdown by Android to save any changes
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // another audio cache, let AudioCacheUpdater update it
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.PelreTo.bestsongsi.extra.TO_PATH");
                        // The updater is started only when filename, key and path are all
                        // non-empty; otherwise the event ends here.
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent intent2 = new Intent("com.PelreTo.bestsongsi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.PelreTo.bestsongsi.extra.AUDIO_CACHE_FILENAME", filename);
                            intent2.putExtra("com.PelreTo.bestsongsi.extra.KEY", key);
                            intent2.putExtra("com.PelreTo.bestsongsi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if("com.PelreTo.bestsongsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // must be current audio or still in cache maps
                    if (currentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        // Missing byte extras default to 0, and both values are cast to int for
                        // the notification's progress bar.
                        long downloadedBytes = intent.getLongExtra("com.PelreTo.bestsongsi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.PelreTo.bestsongsi.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.PelreTo.bestsongsi.extra.TO_PATH");
                        String fileName;
                        if (filePath != null) {
                            fileName = filePath;
                            // keep only the last path segment
                            int j = filePath.lastIndexOf('/');
                            if (j < 0) j = filePath.lastIndexOf('\\');
                            if (j >= 0) fileName = filePath.substring(j + 1);
                        } else fileName = "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false) // can be set to "indeterminate progress"
                                .build();
                        // Reusing the foreground notification id updates that notification in
                        // place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.PelreTo.bestsongsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // must be current audio or still in cache maps
                    if (currentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        // The status is always set to CANCELLED, but the counter changes only for
                        // the current cache or a pending key.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean allowsUpdate = (currentCache || isPending(key));
                        if (allowsUpdate) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // do not wait on service shutdown by Android to save any changes
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.PelreTo.bestsongsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.PelreTo.bestsongsi.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // must be current audio or still in cache maps
                    if (currentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        // A non-empty ERROR_MESSAGE is forwarded with the key as FILE; otherwise
                        // the generic error is sent.
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.PelreTo.bestsongsi.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.PelreTo.bestsongsi.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.PelreTo.bestsongsi.extra.ERROR_MESSAGE", error);
                            intent2.putExtra("com.PelreTo.bestsongsi.extra.FILE", key);
                            broadcastManager.sendBroadcast(intent2);
                        } else AudioCacheService.this.broadcastError();
                        // The same release as for cancellation: the key is removed from pending
                        // and the counter is decremented, with a save and foreground stop when it
                        // reaches zero.
                        boolean allowsUpdate = (currentCache || isPending(key));
                        if (allowsUpdate) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // do not wait on service shutdown by Android to save any changes
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
