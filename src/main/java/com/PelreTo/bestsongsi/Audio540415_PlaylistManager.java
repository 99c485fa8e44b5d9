/*
 * Loads, expands and saves a single playlist on the worker thread of an IntentService, handling
 * one request Intent at a time. Progress is kept both in the status field and in
 * SharedPreferences, so the static helpers can read it from anywhere in the process. Results go
 * out as local broadcasts whose actions are ACTION_PREFIX plus "broadcast." and a name. The static
 * currentPlaylist links the steps: a load or expand sets it, and a later expand or save reads it.
 * Cancel requests are handled on the main thread in onStartCommand, which sets volatile flags that
 * the worker checks after each long step.
 */
package com.PelreTo.bestsongsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540415_PlaylistManager extends IntentService
{
	public Audio540415_PlaylistManager()
	{
		super("Audio540415_PlaylistManager");
	}

	/**
	 * Reads the persisted value, not the instance field, so it works whether or not a service
	 * instance exists. It returns UNKNOWN when the key is absent; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus rl = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.PelreTo.bestsongsi.Audio540415.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
		{
			String ss = preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
			rl = PlaylistStatus.valueOf(ss);
		}
		return rl;
	}
	
	/**
	 * EXPANDING counts here and also in isSavingOrExpanding, because an expand may end with a
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an Intent to be passed to startService() in order to load
	 * a playlist from internal storage.
	 * @param context the context used to create the Intent
	 * @param filename the filename of the playlist
	 * @return the Intent
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent rl = new Intent(ACTION_LOAD, null, context, Audio540415_PlaylistManager.class);
		rl.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis >
		// 0; an Intent without this extra gets one day instead.
		rl.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rl;		
	}
	
	private void setStatus(PlaylistStatus status)
	{
	    // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	    // it. commit() writes synchronously, so readStatus sees the new value once this returns.
	    this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.PelreTo.bestsongsi.Audio540415.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * The status extra comes from the field, so callers set the error status before calling this.
	 * Null filename or id are left out of the Intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if(filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if(playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Reports the failure without opening any file; a null filename still appears in the
		// broadcast only as an absent extra.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Serializer(playlist);
		if(loader == null)
			return;
		try
		{
			// The state lets onDestroy and onStartCommand see whether this serializer is still
			// active.
			loader.state = Playlist.Serializer.State.RUNNING;
			DataOutputStream out = null;
			try
			{
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				loader.write(out);
				loader.state = Playlist.Serializer.State.FINISHED;
			}
			catch(IOException e1)
			{
				loader.state = Playlist.Serializer.State.FAILED;
				// Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error.
				throw e1;
			}
			finally
			{
				// close() runs even if flush() throws; an IOException from either reaches the
				// outer catch.
				if(out != null)
					try { out.flush(); } finally { out.close(); }
			}
			// Reached only when the write, flush and close all succeeded.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(intent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null on failure, cancellation or staleness; the status set here, or left at LOADING
	 * on cancellation, tells the caller which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist rl = null;
		loader = new Playlist.Serializer();
		if(loader == null)
			return rl;
		try
		{
			// Taken before reading, so the age does not include the time spent loading.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A FAILED state set inside the serializer is turned into ERROR_LOADING; a cancelled
			// load returns without changing status.
			if(loader.state == Playlist.Serializer.State.FAILED)
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.state == Playlist.Serializer.State.FAILED)
				return rl;
			/*
			 * Currently not doing a byte comparison with what is already on flash (and
			 * we have already read it in.)
			 */			
			long age = now - loader.timestamp;
			// Example: with maxAgeMillis 86400000 and a timestamp two days old, age is 172800000,
			// so the result is STALE; a timestamp later than now gives a negative age and is also
			// STALE.
			if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return rl;
			}
			rl = new Playlist(loader, this, (byte) 0);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the playlist before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(rl);
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return rl;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every broadcast on the worker thread uses it and onCreate runs before
		// any Intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field also holds the serializer used for writing, so a save in progress is
		// not marked CANCELLED.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING))
			loader.state = Playlist.Serializer.State.CANCELLED;
		if(expander != null && (expander.state == Playlist.PlaylistBuilder.State.PENDING || expander.state == Playlist.PlaylistBuilder.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		    	Playlist pl = loadPlaylist(filename, maxAgeMillis);
		    	// Checked after the load because a cancel arrives through onStartCommand on the
		    	// main thread while this thread is working.
		    	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		    	{
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
		    	}
		    	// The status extra carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
		    	if(pl == null)
				{
					Intent bad = new Intent();
					bad.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED");
				    bad.addCategory(Intent.CATEGORY_DEFAULT);
				    bad.putExtra(EXTRA_STATUS, status.name());
				    bad.putExtra(EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(bad);
					return;
				}
				if(pl != null)
				{
					Intent good = new Intent();
					good.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED");
				    good.addCategory(Intent.CATEGORY_DEFAULT);
				    // Set before the broadcast so receivers that call getCurrentPlaylist see the
				    // new playlist.
				    currentPlaylist = pl;
				    good.putExtra(EXTRA_FILENAME, filename);
				    good.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				    broadcastManager.sendBroadcast(good);
				}
				return;
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist cpl = currentPlaylist;
				final String sourceId;
				Playlist ex = null;
				int resourceFilesResId = 0, resourceTitlesResId = 0, resourceDescriptionsResId = 0, resourceTrackTypesResId = 0;
				String expandedFilename;
				boolean saveExpanded;
				if(cpl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so error broadcasts name the source playlist even after currentPlaylist
				// changes.
				sourceId = cpl.id;
				resourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				resourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				resourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				resourceTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the flag true and a filename that is not empty; a null filename passes
				// this test and savePlaylist then reports ERROR_SAVING.
				saveExpanded = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cpl.id);
				}
				else if(cpl != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						expander = new Playlist.PlaylistBuilder(cpl.id, cpl.name);
						if(expander != null)
						{
							String[] files = resources.getStringArray(resourceFilesResId);
							String[] titles = resources.getStringArray(resourceTitlesResId);
							String[] descriptions = resources.getStringArray(resourceDescriptionsResId);
							String[] trackTypes = resources.getStringArray(resourceTrackTypesResId);
							// These assign the same object references, so the expanded playlist
							// shares them with the source playlist.
							expander.properties = cpl.properties;
							expander.options = cpl.options;
							expander.settings = cpl.settings;
							expander.extras = cpl.extras;
							// The four string arrays are read from resources given by id extras
							// and passed together to addTracks.
							ex = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				if(ex != null)
				{
		    		setStatus(PlaylistStatus.EXPANDED);
		    		// AudioService is told before the broadcast, and currentPlaylist becomes the
		    		// expanded playlist, so a later SAVE writes it.
		    		AudioService.onPlaylistExpanded(ex);
					if(ex != null)
					{
						Intent good = new Intent();
						good.setAction(ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED");
						good.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = ex;
						good.putExtra(EXTRA_PLAYLIST_ID, ex.id);
						broadcastManager.sendBroadcast(good);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				// Saving comes after the PLAYLIST_EXPANDED broadcast, so status moves on from
				// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if(saveExpanded)
					savePlaylist(ex, expandedFilename);
				return;
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if(ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread when the Intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind queued work. The cancel Intent is still passed on
	 * and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.Serializer.State.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast actions are built from this prefix, for example ACTION_PREFIX + "broadcast.ERROR",
	 * while extras use the different EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.PelreTo.bestsongsi.Audio540415.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.PelreTo.bestsongsi.PlaylistManager.";
	
	   // action strings
    static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // extras
    static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    private volatile Playlist.Serializer loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it stays for the life of the process and every service instance shares it.
     */
    private static Playlist currentPlaylist;
}
