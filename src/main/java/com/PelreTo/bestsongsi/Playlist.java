package com.PelreTo.bestsongsi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id and name, four maps of named values and its tracks.
 */
final class Playlist
{
	/**
	 * Makes the playlist that serializer has loaded. The context and flags are not needed to
	 * take over what was read.
	 */
	Playlist(Serializer serializer, Context context, byte flags)
	{
		this(serializer.id, serializer.name, serializer.properties, serializer.options, serializer.settings, serializer.extras, serializer.tracks);
	}

	private Playlist(String id, String name, Map<String, String> properties, Map<String, String> options, Map<String, String> settings, Map<String, String> extras, List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		this.properties = properties;
		this.options = options;
		this.settings = settings;
		this.extras = extras;
		this.tracks = Collections.unmodifiableList(tracks);
	}

	final String id;
	final String name;
	final Map<String, String> properties;
	final Map<String, String> options;
	final Map<String, String> settings;
	final Map<String, String> extras;
	final List<AudioItem> tracks;

	/**
	 * Writes a playlist to a stream, or loads one from an internal file. state may be set to
	 * CANCELLED from another thread; a load then stops at the next track.
	 */
	static final class Serializer
	{
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		Serializer()
		{
			this(null);
		}

		Serializer(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Writes the whole playlist, stamped with the current time.
		 */
		void write(DataOutputStream out) throws IOException
		{
			timestamp = System.currentTimeMillis();
			out.writeInt(MAGIC);
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeMap(out, playlist.properties);
			writeMap(out, playlist.options);
			writeMap(out, playlist.settings);
			writeMap(out, playlist.extras);
			out.writeInt(playlist.tracks.size());
			for(AudioItem item : playlist.tracks)
			{
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		/**
		 * Reads the playlist from the app's internal file filename. A missing file throws
		 * FileNotFoundException, bad data an IOException; both leave the state FAILED.
		 */
		void load(Context context, String filename) throws IOException
		{
			state = State.RUNNING;
			try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				if(in.readInt() != MAGIC)
					throw new IOException("Not a playlist file: " + filename);
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				properties = readMap(in);
				options = readMap(in);
				settings = readMap(in);
				extras = readMap(in);
				int count = in.readInt();
				if(count < 0)
					throw new IOException("Bad track count " + count);
				tracks = new ArrayList<>();
				for(int i = 0; i < count; i++)
				{
					if(isCancelled())
						return;
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if(state == State.RUNNING)
					state = State.FINISHED;
			}
			catch(IOException e)
			{
				if(!isCancelled())
					state = State.FAILED;
				throw e;
			}
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException
		{
			out.writeUTF(s == null ? "" : s);
		}

		private static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException
		{
			out.writeInt(map == null ? 0 : map.size());
			if(map != null)
				for(Map.Entry<String, String> entry : map.entrySet())
				{
					writeString(out, entry.getKey());
					writeString(out, entry.getValue());
				}
		}

		private static Map<String, String> readMap(DataInputStream in) throws IOException
		{
			int count = in.readInt();
			if(count < 0)
				throw new IOException("Bad map size " + count);
			Map<String, String> map = new HashMap<>();
			for(int i = 0; i < count; i++)
				map.put(in.readUTF(), in.readUTF());
			return map;
		}

		private static final int MAGIC = 0x42535031; // "BSP1"

		private final Playlist playlist;
		volatile State state = State.PENDING;
		long timestamp;
		private String id, name;
		private Map<String, String> properties, options, settings, extras;
		private List<AudioItem> tracks;
	}

	/**
	 * Builds a playlist from parallel arrays of track data. cancel() may be called from another
	 * thread; addTracks then stops adding.
	 */
	static final class PlaylistBuilder
	{
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if(state == State.PENDING)
				state = State.RUNNING;
			for(int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		Playlist build()
		{
			if(!isCancelled())
				state = State.FINISHED;
			return new Playlist(id, name, properties, options, settings, extras, new ArrayList<>(tracks));
		}

		void cancel()
		{
			state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		private final String id, name;
		private final List<AudioItem> tracks = new ArrayList<>();
		volatile State state = State.PENDING;
		Map<String, String> properties = new HashMap<>();
		Map<String, String> options = new HashMap<>();
		Map<String, String> settings = new HashMap<>();
		Map<String, String> extras = new HashMap<>();
	}
}
