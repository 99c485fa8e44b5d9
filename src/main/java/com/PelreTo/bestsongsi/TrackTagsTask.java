package com.PelreTo.bestsongsi;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * Reads the ID3 tags (ID3v2, else ID3v1) of an audio file off the main thread and hands them to
 * its listener, or null when the file has none or cannot be read.
 */
final class TrackTagsTask extends AsyncTask<String, Void, TrackTags>
{
	TrackTagsTask(TrackTagsListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(String... paths)
	{
		try
		{
			Mp3File mp3 = new Mp3File(paths[0]);
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
			if(tag == null)
				return null;
			return new TrackTags(orEmpty(tag.getArtist()), orEmpty(tag.getAlbum()), orEmpty(tag.getYear()));
		}
		catch(IOException | InvalidDataException | UnsupportedTagException e)
		{
			return null;
		}
	}

	private static String orEmpty(String s)
	{
		return s == null ? "" : s;
	}

	@Override
	protected void onPostExecute(TrackTags tags)
	{
		listener.onTagsRead(tags);
	}

	private final TrackTagsListener listener;
}
