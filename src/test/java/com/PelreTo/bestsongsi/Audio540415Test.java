/*
 * Drives the Audio540415 activity under Robolectric. It covers the built-in playlist on a first
 * and a second start, and the track info shown for a stream (from a SHOUTCAST status page) and for
 * a song (from the ID3 tags of its cached file). Stream requests go to local HTTP servers. The
 * failure tests check the toast that appears after the wait runs out, and the HTML kept from a
 * status page that cannot be parsed. Each step that posts work to the main thread is followed by
 * idling the main looper before any state is read.
 */
package com.PelreTo.bestsongsi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShoutcastStub;

@RunWith(RobolectricTestRunner.class)
public class Audio540415Test {
    private Host host;

    @Before public void setUp() {
        host = new Host();
    }

    private ActivityController<Audio540415> start() {
        ActivityController<Audio540415> controller = Robolectric.buildActivity(Audio540415.class).setup();
        host.run();
        return controller;
    }

    /**
     * Reads the titles back through the list adapter, so the checks compare what the list actually
     * shows.
     */
    private static List<String> listed(Audio540415 activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<String> titles = new ArrayList<>();
        for(int i = 0; i < adapter.getCount(); i++) titles.add((String) adapter.getItem(i));
        return titles;
    }

    /**
     * Idling the main looper after the click lets the track info it asks for be handled before the
     * test reads the activity's fields.
     */
    private static void choose(Audio540415 activity, int position) {
        activity.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Binds port 0 to get an unused port and closes it again. The caller can then start its own
     * server on that port, or leave it closed so that requests to it get no answer.
     */
    private static int freePort() throws Exception {
        try(ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * StreamInfoTask resolves /7.html against this /stream URL, so only the host and port matter.
     */
    private void askForStreamInfo(Audio540415 activity, int port) {
        activity.requestTrackInfo(new AudioItem("http://localhost:" + port + "/stream", "Radio", "Live", AudioItem.TYPE_STREAM));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A few silent MPEG-1 layer III frames, behind an ID3v2 tag if one is given. */
    private static byte[] mp3(ID3v24Tag tag) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if(tag != null) out.write(tag.toBytes());
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        for(int i = 0; i < 20; i++) out.write(frame);
        return out.toByteArray();
    }

    @Test public void firstStartListsTheBuiltInPlaylistAndTheNextLoadsIt() {
        List<String> builtIn = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));
        ActivityController<Audio540415> first = start();
        assertEquals(builtIn, listed(first.get()));
        assertTrue(host.app.getFileStreamPath(Audio540415.PLAYLIST_FILENAME).exists());
        first.destroy();

        AudioService.onPlaylistLoaded(null);
        Audio540415 second = start().get();
        assertEquals(builtIn, listed(second));
        // readStatus reads the status kept in the manager's preferences, which must be FRESH after
        // the second start.
        assertEquals(PlaylistStatus.FRESH, Audio540415_PlaylistManager.readStatus(host.app));
    }

    @Test public void streamTrackShowsItsShoutcastStatus() throws Exception {
        int port = freePort();
        HttpServer stub = ShoutcastStub.start(port, 128);
        try {
            // Sets the stub's current song. The comma is sent as %2C and has to survive the status
            // page, where the seventh field keeps everything after the sixth comma.
            new URL("http://localhost:" + port + "/admin.cgi?mode=updinfo&song=Best%20Song%2C%20Live").openStream().close();
            // Holding this stream open and reading one byte makes it count as a listener, which is
            // where the "1 listeners" below comes from.
            try(InputStream listener = new URL("http://localhost:" + port + "/stream").openStream()) {
                assertTrue(listener.read() >= 0);
                Audio540415 activity = start().get();
                askForStreamInfo(activity, port);
                // The string is built from the status fields: the song title, the bitrate of 128
                // passed to the stub, and one current listener.
                assertEquals("Best Song, Live (128 kbps, 1 listeners)", activity.trackInfoShoutcast);
                assertTrue(activity.showingTrackInfo);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertTrue(shadowOf(dialog).getMessage().toString().contains("SHOUTCAST: Best Song, Live"));
            }
        } finally {
            stub.stop(0);
        }
    }

    @Test public void songShowsItsTagsWhenCachedElseTitleAndDescription() throws Exception {
        Audio540415 activity = start().get();
        // Position 1 in the list is track 1 of the service's playlist.
        AudioItem song = AudioService.getPlaylist().tracks.get(1);
        choose(activity, 1);
        // The song is not cached yet, so no tags are read. Artist, album, year and the SHOUTCAST
        // line are empty, while the title and description come from the playlist item.
        assertEquals(Arrays.asList(song.title, "", "", "", "", song.description), Arrays.asList(activity.trackInfoTitle,
                activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription));
        assertTrue(activity.showingTrackInfo);

        // Marks the song as cached and names its file, so that getItemPath points at a file the
        // test can write.
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemFlag(song.file, true);
        cache.cacheMap.setFilename(song.file, "song.mp3");
        File file = new File(cache.getItemPath(song.file));
        assertTrue(file.getParentFile().mkdirs());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("The Band");
        tag.setAlbum("Greatest");
        tag.setYear("1999");
        // A tagged file makes TrackTagsTask return the ID3v2 artist, album and year on the next
        // click.
        Files.write(file.toPath(), mp3(tag));
        choose(activity, 1);
        assertEquals(Arrays.asList(song.title, "The Band", "Greatest", "1999", song.description), Arrays.asList(activity.trackInfoTitle,
                activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoDescription));
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Artist: The Band"));

        // With no tag the task hands back null, and the three fields return to empty instead of
        // keeping the earlier tags.
        Files.write(file.toPath(), mp3(null));
        choose(activity, 1);
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear));
    }

    @Test public void noAnswerInTimeShowsTheToast() throws Exception {
        Audio540415 activity = start().get();
        // Nothing listens on the free port, so the request fails. No toast appears until
        // PROGRESS_TICKS ticks of PROGRESS_TICK_MILLIS each have passed.
        askForStreamInfo(activity, freePort());
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio540415.PROGRESS_TICKS * Audio540415.PROGRESS_TICK_MILLIS));
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
        // A connection failure passes on an error message, not a page, so no HTML is kept.
        assertNull(activity.lastBadHtml);
    }

    @Test public void statusPageWithBadHtmlIsKept() throws Exception {
        // A one-element array lets the handler lambda see each new page that the loop sets.
        String[] page = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Audio540415 activity = start().get();
            // Covers three ways a page can fail. The first has only three fields
            // (ERROR_BAD_FIELDS). The second has no body element (ERROR_NO_BODY). The third has a
            // non-number x in the third field, which Integer.parseInt rejects (ERROR_BAD_FIELDS).
            // Each one keeps the full page as lastBadHtml and shows no dialog.
            for(String html : new String[] {"<html><body>1,1,1</body></html>", "<html>no body</html>", "<html><body>1,1,x,32,1,128,Song</body></html>"}) {
                page[0] = html;
                askForStreamInfo(activity, server.getAddress().getPort());
                assertEquals(html, activity.lastBadHtml);
                assertFalse(activity.showingTrackInfo);
            }
        } finally {
            server.stop(0);
        }
    }
}
