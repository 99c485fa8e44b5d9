package com.PelreTo.bestsongsi;

interface TrackTagsListener
{
	/**
	 * Called on the main thread; tags is null when the file has none.
	 */
	void onTagsRead(TrackTags tags);
}
