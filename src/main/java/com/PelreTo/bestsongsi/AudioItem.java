package com.PelreTo.bestsongsi;

/**
 * One track of a playlist: the URL of a stream or of a song, its title and description, and its
 * track type, a value of the track-types array.
 */
final class AudioItem
{
	/**
	 * The track type that marks a SHOUTCAST stream; any other type is a song.
	 */
	static final String TYPE_STREAM = "stream";

	AudioItem(String file, String title, String description, String trackType)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	boolean isStream()
	{
		return TYPE_STREAM.equals(trackType);
	}

	final String file;
	final String title;
	final String description;
	final String trackType;
}
