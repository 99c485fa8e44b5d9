/*
 * Tests the playlist manager service end to end under Robolectric, through a Host that resets the
 * app's statics, runs started services and their worker loopers until idle, and records local
 * broadcasts. Each test starts expand, load, save or cancel intents, calls host.run(), then checks
 * the event names heard, their status extras, the playlist AudioService holds and the status read
 * back. setUp registers the listener before any test starts a service, so every broadcast is
 * captured in order.
 */
package com.PelreTo.bestsongsi;

import static com.PelreTo.bestsongsi.Audio540415_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Host.events keeps only the text after the last dot, so an action such as BROADCAST +
     * "PLAYLIST_SAVED" is compared as "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = getActionPrefix() + "broadcast.";
    private Host host;
    private List<Intent> heard;

    @Before public void setUp() {
        host = new Host();
        heard = host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets Host.run look up the manager's controller by class name.
        return new Intent(action, null, host.app, Audio540415_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * The current playlist carries one property and one extra, so a later load can show that both
     * survive the save and load round trip.
     */
    private void expandBuiltIn(String filename) {
        Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder("mine", "My songs");
        source.properties.put("genre", "pop");
        source.extras.put("shuffle", "on");
        setCurrentPlaylist(source.build());
        host.app.startService(intent(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        // startService only queues the intent, so nothing is expanded or broadcast until this
        // call.
        host.run();
    }

    private List<String> titles(Playlist playlist) {
        return Arrays.asList(playlist.tracks.stream().map(item -> item.title).toArray(String[]::new));
    }

    @Test public void expandsFromTheArraysSavesAndLoadsBack() {
        expandBuiltIn("list.dat");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.events(heard));
        Playlist expanded = AudioService.getPlaylist();
        assertSame(getCurrentPlaylist(), expanded);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
        assertTrue(expanded.tracks.get(0).isStream());
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

        // Clearing what was heard and the playlist AudioService holds means the load's own
        // broadcast and playlist are checked, not those left from the expand.
        heard.clear();
        AudioService.onPlaylistLoaded(null);
        host.app.startService(loadIntent(host.app, "list.dat"));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), Host.events(heard));
        assertEquals("mine", heard.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = AudioService.getPlaylist();
        assertEquals(titles(expanded), titles(loaded));
        assertEquals("The best song, kept in the cache", loaded.tracks.get(1).description);
        assertEquals("pop", loaded.properties.get("genre"));
        assertEquals("on", loaded.extras.get("shuffle"));
        // A successful load leaves the status FRESH where the save had left SAVED.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
    }

    @Test public void loadThatFindsNoFreshPlaylistSaysWhy() throws Exception {
        host.app.startService(loadIntent(host.app, "missing.dat"));
        host.run();
        expandBuiltIn("old.dat");
        // The pause makes the file older than the 1 ms maximum age given below, so that load
        // reports STALE.
        Thread.sleep(5);
        host.app.startService(intent(ACTION_LOAD, "old.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        host.run();
        // A file that exists but holds no playlist gives the ERROR_LOADING case.
        try(FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Both loads are queued before one run; they are handled in start order, giving events 4
        // and 5 below.
        host.app.startService(loadIntent(host.app, "bad.dat"));
        host.app.startService(loadIntent(host.app, ""));
        host.run();
        // Index 0 is the missing file, 1 and 2 come from expandBuiltIn, 3 is the stale load, 4 the
        // bad file and 5 the empty filename.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), Host.events(heard));
        assertEquals("NOT_FOUND", heard.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("STALE", heard.get(3).getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", heard.get(4).getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", heard.get(5).getStringExtra(EXTRA_STATUS));
    }

    @Test public void expandOrSaveWithoutCurrentPlaylistFails() {
        // The Host constructor cleared the current playlist, so there is nothing to expand or
        // save.
        host.app.startService(intent(ACTION_EXPAND, "x.dat"));
        host.run();
        assertEquals("ERROR_EXPANDING", heard.get(0).getStringExtra(EXTRA_STATUS));
        host.app.startService(intent(ACTION_SAVE, "x.dat"));
        host.run();
        assertEquals(Arrays.asList("ERROR", "ERROR"), Host.events(heard));
        assertEquals("ERROR_SAVING", heard.get(1).getStringExtra(EXTRA_STATUS));
        // The failed save must leave no file behind.
        assertFalse(host.app.getFileStreamPath("x.dat").exists());
    }

    @Test public void savesTheCurrentPlaylist() {
        setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "P").addTracks(new String[] {"http://localhost/a.mp3"},
                new String[] {"A"}, new String[] {"a song"}, new String[] {"song"}).build());
        host.app.startService(intent(ACTION_SAVE, "saved.dat"));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), Host.events(heard));
        assertEquals("saved.dat", heard.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath("saved.dat").length() > 0);
    }

    @Test public void cancelStopsAQueuedLoad() {
        expandBuiltIn("list.dat");
        heard.clear();
        Audio540415_PlaylistManager manager = host.service(Audio540415_PlaylistManager.class);
        // With the worker looper paused, the load and the cancel are both handed over before the
        // load runs, so the cancel reaches a load that is still waiting.
        shadowOf(Host.worker(manager)).pause();
        manager.onStartCommand(loadIntent(host.app, "list.dat"), 0, 100);
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 101);
        shadowOf(Host.worker(manager)).idle();
        // Runs the main looper so the broadcast from the worker reaches the listener.
        host.run();
        assertEquals(Arrays.asList("ERROR"), Host.events(heard));
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));
    }

    @Test public void statusQueriesAnswerFromTheLastStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        // Writing STATUS straight into the manager's preferences tests the query helpers without
        // running the service.
        SharedPreferences preferences = host.app.getSharedPreferences("com.PelreTo.bestsongsi.Audio540415.PlaylistManager", 0);
        preferences.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as loading and as saving; SAVING and LOADING each answer only their own
        // query, as the next asserts show.
        assertTrue(isExpanding(host.app) && isLoadingOrExpanding(host.app) && isSavingOrExpanding(host.app));
        preferences.edit().putString("STATUS", "SAVING").commit();
        assertTrue(isSavingOrExpanding(host.app));
        assertFalse(isExpanding(host.app) || isLoadingOrExpanding(host.app));
        preferences.edit().putString("STATUS", "LOADING").commit();
        assertTrue(isLoadingOrExpanding(host.app));
        assertFalse(isExpanding(host.app) || isSavingOrExpanding(host.app));
    }
}
