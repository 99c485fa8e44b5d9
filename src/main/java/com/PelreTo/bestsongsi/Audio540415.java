/*
 * The launcher activity lists the playlist's tracks and shows one track's info in a dialog. In
 * onCreate it registers for the playlist manager's broadcasts, starts and binds the cache service,
 * and asks for the saved playlist to be loaded. A NOT_LOADED answer makes it expand the built-in
 * arrays; any other answer lists the tracks. A click shows progress dialog 3 and takes one of
 * three info paths. Each path that succeeds fills the trackInfo fields and shows dialog 2. If no
 * path answers first, the ticking progressUpdate ends in TrackInfoTimeout.
 */
package com.PelreTo.bestsongsi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the tracks of the playlist that AudioService holds, and shows a track's
 * info when it is chosen. On its first start it builds the playlist from the built-in arrays.
 */
public class Audio540415 extends ListActivity
{
	static final String PLAYLIST_FILENAME = "playlist.dat";
	static final String CACHE_FILENAME = "audio_cache.dat";
	static final String PLAYLIST_ID = "bestsongsi";
	/**
	 * The progress dialog counts this many ticks before it gives up on the track's info.
	 */
	static final int PROGRESS_TICKS = 20;
	/**
	 * With 20 ticks of 500 ms each, a request gives up after about 10 seconds.
	 */
	static final int PROGRESS_TICK_MILLIS = 500;
	/**
	 * The three actions that onCreate listens for are built from this prefix.
	 */
	private static final String PLAYLIST_BROADCAST = Audio540415_PlaylistManager.getActionPrefix() + "broadcast.";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load request at the end of onCreate, so the answer
		// cannot come before anything is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		Intent cacheIntent = new Intent("com.PelreTo.bestsongsi.AudioCache.action.START", null, this, AudioCacheService.class);
		// Starting the service as well as binding it keeps it running after unbindService in
		// onDestroy.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		startService(Audio540415_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// Clears any pending tick, so progressUpdate cannot run after the activity is gone.
		stopProgressUpdates(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * No saved playlist: the current playlist becomes a new, empty one, expanded from the
	 * built-in arrays and saved.
	 */
	private void expandBuiltInPlaylist()
	{
		// The playlist is set to an empty one before the expand request is sent, which fills it
		// from the array resources.
		Audio540415_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, PLAYLIST_ID).build());
		Intent expand = new Intent(Audio540415_PlaylistManager.ACTION_EXPAND, null, this, Audio540415_PlaylistManager.class);
		expand.putExtra(Audio540415_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		expand.putExtra(Audio540415_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		expand.putExtra(Audio540415_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		expand.putExtra(Audio540415_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		expand.putExtra(Audio540415_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The expanded playlist is saved to PLAYLIST_FILENAME, the same file that onCreate asks to
		// load.
		expand.putExtra(Audio540415_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	private void listTracks()
	{
		List<String> titles = new ArrayList<>();
		for(AudioItem item : AudioService.getPlaylist().tracks)
			titles.add(item.title);
		// Titles are added in track order, so a list position is also the track's index, which
		// onListItemClick relies on.
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		requestTrackInfo(AudioService.getPlaylist().tracks.get(position));
	}

	/**
	 * Shows the progress dialog until the track's info comes: a stream's SHOUTCAST status, a
	 * cached song's tags, or at once the title and description of a song that is not cached.
	 */
	void requestTrackInfo(AudioItem item)
	{
		// Dialog 3 is the progress dialog. The tick count is reset before the first tick is
		// posted.
		showDialog(3);
		progressTicks = 0;
		handler.postDelayed(progressUpdate, PROGRESS_TICK_MILLIS);
		// A stream gets its status. A song gets its tags only when the cache is bound and holds
		// the file. Every other song gets its basic info at once, through the handler.
		if(item.isStream())
			new StreamInfoTask(new StreamInfoListener(this, item)).execute(item.file);
		else if(cache != null && cache.isCached(item.file))
			new TrackTagsTask(new TagsListener(this, item)).execute(cache.getItemPath(item.file));
		else
			handler.post(new BasicTrackInfo(this, item));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case 2:
			prepareTrackInfoDialog(this);
			return trackInfoDialog;
		case 3:
			// A new dialog is made each time, because removeDialog(3) throws the old one away.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(PROGRESS_TICKS);
			// Since it cannot be cancelled, dialog 3 closes only through removeDialog(3), either
			// on an answer or on timeout.
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * A stream's info: the title and description of the item, with its SHOUTCAST status.
	 */
	static void showTrackInfo(Audio540415 a, AudioItem item, ShoutcastMetadata metadata)
	{
		// run() shows dialog 2 with an empty SHOUTCAST line. The next two lines then fill in that
		// line.
		new BasicTrackInfo(a, item).run();
		a.trackInfoShoutcast = a.getString(R.string.shoutcast_status, metadata.songTitle, metadata.bitrate, metadata.currentListeners);
		refreshTrackInfo(a);
	}

	static void stopProgressUpdates(Audio540415 a)
	{
		a.handler.removeCallbacks(a.progressUpdate);
	}

	/**
	 * Puts the track info fields into dialog 2, if it exists.
	 */
	static void refreshTrackInfo(Audio540415 a)
	{
		// The dialog is null until prepareTrackInfoDialog first runs. Until then the fields are
		// only stored.
		if(a.trackInfoDialog != null)
		{
			a.trackInfoDialog.setTitle(a.trackInfoTitle);
			a.trackInfoDialog.setMessage(a.getString(R.string.track_info, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoYear, a.trackInfoShoutcast, a.trackInfoDescription));
		}
	}

	/**
	 * Makes dialog 2 if it does not exist yet and fills it, ready for showDialog(2).
	 */
	static void prepareTrackInfoDialog(Audio540415 a)
	{
		if(a.trackInfoDialog == null)
		{
			// The title and message start empty and are filled by refreshTrackInfo below.
			a.trackInfoDialog = new AlertDialog.Builder(a).setTitle("").setMessage("").setPositiveButton(android.R.string.ok, null).create();
			// Whenever dialog 2 is dismissed, showingTrackInfo becomes false again.
			a.trackInfoDialog.setOnDismissListener(dialog -> a.showingTrackInfo = false);
		}
		refreshTrackInfo(a);
	}

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED lead to listing the tracks.
			if((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandBuiltInPlaylist();
			else
				listTracks();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service's binder must be a ServiceBinder, or this cast throws.
			AudioCacheService service = ((ServiceBinder<AudioCacheService>)binder).getService();
			service.switchMap(CACHE_FILENAME, false);
			// The cache is published only after switchMap, so requestTrackInfo never sees it
			// before that call.
			cache = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// While the cache is unbound, every song takes the basic-info path.
			cache = null;
		}
	};

	/**
	 * Moves the progress dialog on while it shows; when no answer has come in time it ends in
	 * TrackInfoTimeout.
	 */
	private final Runnable progressUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			// Ticks 1 to 19 set the bar and post the next tick. The 20th call runs the timeout and
			// posts nothing more.
			if(++progressTicks < PROGRESS_TICKS)
			{
				progressDialog.setProgress(progressTicks);
				handler.postDelayed(this, PROGRESS_TICK_MILLIS);
			}
			else
				new TrackInfoTimeout(Audio540415.this).run();
		}
	};

	private static final class StreamInfoListener
		implements StreamInfoTask.Listener
	{
		final Audio540415 activity;
	
		final AudioItem item;

		StreamInfoListener(Audio540415 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void onMetadata(ShoutcastMetadata metadata)
		{
			Audio540415.showTrackInfo(activity, item, metadata);
		}
	
		@Override
		public final void onError(String s, int code)
		{
			// Only a status page whose HTML is bad is recorded in lastBadHtml; other errors are ignored.
			switch(code)
			{
			// On these two codes the page is kept in lastBadHtml. No error closes the progress
			// dialog, so it runs until the timeout.
			case StreamInfoTask.ERROR_BAD_FIELDS:
			case StreamInfoTask.ERROR_NO_BODY:
				activity.lastBadHtml = s;
				return;
			}
		}
	}

	private static final class TagsListener
		implements TrackTagsListener
	{
		final Audio540415 activity;
	
		final AudioItem item;

		TagsListener(Audio540415 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void onTagsRead(TrackTags tags)
		{
			// The progress dialog is closed and its ticking stopped before dialog 2 is shown, so
			// the timeout cannot fire on top of it.
			activity.removeDialog(3);
			Audio540415.stopProgressUpdates(activity);
			activity.trackInfoTitle = item.title;
			// Null tags leave the artist, album and year blank, the same as the basic path.
			if(tags != null)
			{
				activity.trackInfoArtist = tags.artist;
				activity.trackInfoAlbum = tags.album;
				activity.trackInfoYear = tags.year;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio540415.refreshTrackInfo(activity);
			activity.showingTrackInfo = true;
			// If dialog 2 is made here for the first time, it is filled from the fields just set.
			Audio540415.prepareTrackInfoDialog(activity);
			activity.showDialog(2);
		}
	}

	private static final class BasicTrackInfo
		implements Runnable
	{
		final Audio540415 activity;
	
		final AudioItem item;

		BasicTrackInfo(Audio540415 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Audio540415.stopProgressUpdates(activity);
			// The dialog is made before the fields are set, and then filled by refreshTrackInfo.
			Audio540415.prepareTrackInfoDialog(activity);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio540415.refreshTrackInfo(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	private static final class TrackInfoTimeout
		implements Runnable
	{
		final Audio540415 activity;

		TrackInfoTimeout(Audio540415 activity)
		{
			this.activity = activity;
		}
	
		@Override
		public final void run()
		{
			// removeCallbacks is not needed, because the last tick posted no further tick.
			activity.removeDialog(3);
			// Closes the progress dialog, then tells that no info came.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The main looper runs the ticks and the basic-info path on the UI thread, where the dialogs
	 * must be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioCacheApi cache;
	private ProgressDialog progressDialog;
	private AlertDialog trackInfoDialog;
	private int progressTicks;

	/**
	 * Holds the body of the last SHOUTCAST status page that StreamInfoListener.onError received.
	 */
	String lastBadHtml;
	/**
	 * refreshTrackInfo reads these fields into dialog 2, and each info path sets all of them
	 * before it calls it.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set to true when dialog 2 is shown with track info, and back to false when it is dismissed.
	 */
	boolean showingTrackInfo;
}
