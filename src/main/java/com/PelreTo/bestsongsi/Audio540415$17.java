package com.PelreTo.bestsongsi;

final class Audio540415$17
	implements TrackTagsListener
{
	final Audio540415 this$0;
	
	final AudioItem item;

	Audio540415$17(Audio540415 audio540415, AudioItem audioitem)
	{
		this$0 = audio540415;
		item = audioitem;
	}
	
	@Override
	public final void onTagsRead(TrackTags tags)
	{
		// The progress dialog is closed and updates stopped first. Null tags clear artist, album
		// and year so no values from an earlier track remain. All fields are set before
		// refreshTrackInfo and showDialog(2).
		this$0.removeDialog(3);
		Audio540415.stopProgressUpdates(this$0);
		this$0.trackInfoTitle = item.title;
		if(tags != null)
		{
			this$0.trackInfoArtist = tags.artist;
			this$0.trackInfoAlbum = tags.album;
			this$0.trackInfoYear = tags.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio540415.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Audio540415.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
