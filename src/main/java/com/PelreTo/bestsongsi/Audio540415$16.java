package com.PelreTo.bestsongsi;

final class Audio540415$16
	implements StreamInfoTask.Listener
{
	final Audio540415 this$0;
	
	final AudioItem item;

	Audio540415$16(Audio540415 audio540415, AudioItem audioitem)
	{
		this$0 = audio540415;
		item = audioitem;
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
	{
		Audio540415.showTrackInfo(this$0, item, shoutcastmetadata);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message in lastBadHtml; other error codes are ignored.
		switch(i)
		{
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			return;
		}
	}
}
