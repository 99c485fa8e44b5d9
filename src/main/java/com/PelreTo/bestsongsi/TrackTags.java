package com.PelreTo.bestsongsi;

/**
 * The ID3 tags of a song that the track info shows.
 */
final class TrackTags
{
	TrackTags(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	final String artist;
	final String album;
	final String year;
}
