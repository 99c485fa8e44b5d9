package com.PelreTo.bestsongsi;

/**
 * Keeps the playlist that the app plays, as Audio540415_PlaylistManager hands it over.
 */
final class AudioService
{
	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	private static volatile Playlist playlist;
}
