package com.PelreTo.bestsongsi;

final class Audio540415$18
	implements Runnable
{
	final Audio540415 this$0;
	
	final AudioItem item;

	Audio540415$18(Audio540415 audio540415, AudioItem audioitem)
	{
		this$0 = audio540415;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// Fallback when no tags are available: only the title and description come from the item,
		// and the other fields are cleared.
		this$0.removeDialog(3);
		Audio540415.stopProgressUpdates(this$0);
		Audio540415.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio540415.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
