/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. The server returns a
 * fixed 40000-byte song for .mp3 paths, an HTML page for .html paths and a 404 for every other
 * path. Requests reach the service either as intents built from the action and extra prefixes or
 * as direct calls. Results are read from the broadcasts it sends, the files it writes, its cache
 * maps and the download notification. setUp selects cache.dat as the current map and clears what
 * was heard, so each test sees only its own broadcasts.
 */
package com.PelreTo.bestsongsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.PelreTo.bestsongsi.extra.";
    private static final String ACTION = "com.PelreTo.bestsongsi.AudioCache.action.";
    private static final String BROADCAST = "com.PelreTo.bestsongsi.AudioCache.broadcast.";
    /**
     * The fixed seed 7 makes the song bytes the same on every run, so a byte-for-byte comparison
     * catches a truncated or shifted file.
     */
    private static final byte[] SONG = new byte[40000];
    static {
        new Random(7).nextBytes(SONG);
    }

    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;
    private List<Intent> heard;

    @Before public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean song = path.endsWith(".mp3"), page = path.endsWith(".html");
            byte[] body = song ? SONG : "<html><body>Not a song</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(song || page ? 200 : 404, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Records every broadcast with one of these nine names. Host.events later turns each one
        // back into the bare name, so order can be checked.
        heard = host.listen(Arrays.stream(new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED"}).map(event -> BROADCAST + event).toArray(String[]::new));
        cache.switchMap("cache.dat", false);
        host.run();
        // Drops the broadcasts caused by selecting cache.dat, so each test starts from an empty
        // list.
        heard.clear();
    }

    @After public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    /**
     * An item's key is its full URL. AUTOPLAY is true only when a PendingIntent is given, and that
     * intent travels in AUTOPLAY_INTENT.
     */
    private String download(String path, PendingIntent autoplay) {
        String key = base + path;
        host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();
        return key;
    }

    private PendingIntent autoplay() {
        // A broadcast with the action "play", so autoplaySent can find it among the app's sent
        // broadcasts once the service fires it.
        return PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(sent -> "play".equals(sent.getAction()));
    }

    private List<Intent> errors() {
        return heard.stream().filter(intent -> intent.getAction().endsWith("ERROR")).collect(Collectors.toList());
    }

    @Test public void downloadsASongIntoTheCache() throws Exception {
        List<Notification> progress = new ArrayList<>();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        IntentFilter filter = new IntentFilter("com.PelreTo.bestsongsi.FileDownloader.broadcast.PROGRESS");
        // An intent matches a filter only if the filter holds each of the intent's categories.
        // Adding this one lets PROGRESS intents that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Takes a snapshot of the download notification at each progress broadcast. The
                // last snapshot shows the finished state.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);

        String key = download("/song.mp3", autoplay());

        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), Host.events(heard));
        Notification last = progress.get(progress.size() - 1);
        // The last progress reaches 40000 of 40000, the full SONG length, and its text is the
        // cached file's name.
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getItemPath(key)).toPath()));
        assertEquals(new File(cache.getItemPath(key)).getName(), last.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(cache.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(key).status);
        assertTrue(autoplaySent());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test public void downloadsThatStartNothingLeaveTheForeground() {
        String key = download("/song.mp3", null);
        heard.clear();
        // The same key is already cached, so downloadDefault returns true and only STATUS_CHANGE
        // and ALREADY_IN_CACHE follow, with no new download.
        assertTrue(cache.downloadDefault(key));
        host.run();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), Host.events(heard));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, downloadDefault returns false without starting any service, and
        // the service stays out of the foreground.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadDefault(base + "/other.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test public void failedDownloadsLeaveNothingCached() {
        List<String> keys = new ArrayList<>();
        // /page.html answers 200 but with text/html, and /missing answers 404. Both must end in
        // ERROR with no file left behind.
        for(String path : new String[] {"/page.html", "/missing"}) {
            String key = download(path, null);
            keys.add(key);
            assertFalse(cache.isCached(key));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(key).status);
            assertFalse(new File(cache.getItemPath(key)).exists());
        }
        List<Intent> errors = errors();
        assertEquals(2, errors.size());
        // Each error message names its cause: the content type for the first and the status code
        // for the second. Each error also carries its key in FILE, in request order.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(keys, errors.stream().map(error -> error.getStringExtra(EXTRA + "FILE")).collect(Collectors.toList()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test public void deletesACachedTrack() throws Exception {
        String key = download("/song.mp3", null);
        String path = cache.getItemPath(key);
        heard.clear();
        host.app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", key));
        host.run();
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), Host.events(heard));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(key));

        String stuckKey = download("/stuck.mp3", null);
        File stuck = new File(cache.getItemPath(stuckKey));
        // Replaces the downloaded file with a directory that holds a file, so deleting that path
        // fails.
        assertTrue(stuck.delete() && stuck.mkdir() && new File(stuck, "inside").createNewFile());
        heard.clear();
        // deleteCacheItem returns true for the request itself. The failure arrives later as an
        // ERROR broadcast with unable_to_delete_file and the path, and the item stays cached.
        assertTrue(cache.deleteCacheItem(stuckKey));
        host.run();
        assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck.getPath()), errors().get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(stuckKey));
    }

    @Test public void savesTheMapAndANewServiceLoadsIt() throws Exception {
        String key = download("/song.mp3", null);
        heard.clear();
        host.app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        // The download already saved the map, so ONLY_IF_CHANGED finds nothing new and no
        // broadcast is sent.
        assertEquals(Collections.emptyList(), heard);

        Thread.sleep(2);
        // Changing the status lets the next ONLY_IF_CHANGED save go ahead, giving STATUS_CHANGE
        // for the change and SAVED for the write.
        cache.setStatus(key, CacheItem.CacheState.READY);
        host.app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED"), Host.events(heard));

        heard.clear();
        String path = cache.getItemPath(key);
        // A new service instance must rebuild the map from cache.dat. Only LOADED is heard, and
        // the key is cached at the same path as before.
        AudioCacheService fresh = host.restart(AudioCacheService.class);
        AudioCacheService.registerMap("cache.dat", null);
        fresh.switchMap("cache.dat", false);
        host.run();
        assertEquals(Arrays.asList("LOADED"), Host.events(heard));
        assertTrue(fresh.isCached(key));
        assertEquals(path, fresh.getItemPath(key));

        // a load asked for while a save runs waits for it
        heard.clear();
        // Calling onStartCommand directly puts both requests in before host.run(). At that point
        // only AudioCacheSaver has been started, not the loader.
        fresh.onStartCommand(intent("SAVE_CACHE"), 0, 1);
        fresh.onStartCommand(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 2);
        assertEquals(Arrays.asList(new Intent(host.app, AudioCacheSaver.class).getComponent()),
                shadowOf(host.app).getAllStartedServices().stream().map(Intent::getComponent).collect(Collectors.toList()));
        host.run();
        // After running, the save finishes before the load, giving SAVED then LOADED.
        assertEquals(Arrays.asList("SAVED", "LOADED"), Host.events(heard));
    }

    @Test public void loaderWithMergeAndDeleteMergesThatFileIntoTheCurrentMap() throws Exception {
        String a = base + "/a.mp3", b = base + "/b.mp3";
        // Sets up three things. The current map holds a with file new_a. The saved older map
        // old.dat holds a with old_a and b with b. An empty old_a file is created in the cache
        // directory.
        cache.setItemFlag(a, true);
        cache.cacheMap.setFilename(a, "new_a");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(a, true);
        old.setFilename(a, "old_a");
        old.setCached(b, true);
        old.setFilename(b, "b");
        old.save(host.app, "old.dat");
        File oldA = new File(cache.cacheMap.getDirectory(), "old_a");
        assertTrue(oldA.getParentFile().mkdirs() && oldA.createNewFile());

        // Where both maps hold an entry, merging keeps the current map's one, so a stays new_a. b
        // is added from old.dat, the old_a file is removed and old.dat itself is deleted, giving
        // DELETED then LOADED.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertEquals(Arrays.asList("DELETED", "LOADED"), Host.events(heard));
        assertTrue(cache.isCached(a) && cache.isCached(b));
        assertEquals("new_a", new File(cache.getItemPath(a)).getName());
        assertFalse(oldA.exists());
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
        // The deleted old.dat is then reported as not found, and the map registered under
        // cache.dat is still the same object.
        assertTrue(AudioCacheService.wasNotFound(host.app, "old.dat"));
        assertSame(cache.cacheMap, AudioCacheService.getMap("cache.dat"));
    }

    @Test public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        String key = base + "/late.mp3";
        // Starts the download while cache.dat is current, and switches to other.dat before it
        // runs.
        cache.download(key, false, true, autoplay());
        cache.switchMap("other.dat", false);
        host.run();

        assertTrue(Host.events(heard).contains("DOWNLOADED"));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The finished download is missing from the current other.dat map. It is recorded in
        // cache.dat on storage instead, with DOWNLOADED status and the full song at its path.
        assertFalse(cache.isCached(key));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "cache.dat");
        assertTrue(saved.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(key).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(saved.getPath(key)).toPath()));
    }

    @SuppressWarnings("unchecked")
    @Test public void boundApiWorksOnTheSelectedCacheFile() {
        // onBind hands back a ServiceBinder, whose service is then used through AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) cache.onBind(null)).getService();
        String key = base + "/x.mp3";
        assertFalse(api.isItemLoaded(key));
        // An unknown key is not loaded and gets the shared CacheItem.empty() instance, which is
        // checked by identity.
        assertSame(CacheItem.empty(), api.getCacheItem(key));
        api.setItemFlag(key, true);
        api.setProgress2(key, 42);
        api.setStatus(key, CacheItem.CacheState.DOWNLOADING);
        // Setting the flag, progress and status creates the item, which is now loaded, cached and
        // at progress 42.
        assertTrue(api.isItemLoaded(key) && api.isCached(key));
        assertEquals(42, api.getCacheItem(key).progress);
        host.run();
        // Once host.run() has run, the status change is broadcast with STATUS set to DOWNLOADING
        // and FILE set to the key.
        assertEquals("DOWNLOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, heard.get(0).getStringExtra(EXTRA + "FILE"));

        cache.switchMap("other.dat", false);
        host.run();
        // The api reads whichever map is selected. other.dat lacks the key, and switching back to
        // cache.dat shows it again without running host first.
        assertFalse(api.isCached(key));
        cache.switchMap("cache.dat", false);
        assertTrue(api.isCached(key));
    }
}
