package com.PelreTo.bestsongsi;

/**
 * The seven fields of a SHOUTCAST v1 status page (/7.html), in the page's order.
 */
final class ShoutcastMetadata
{
	ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	final String songTitle;
}
