package com.belrobex.TFLOW;

/**
 * Item lookup callback. A result shows track info.
 */
final class StreamTrackInfoCallback implements BaseHttpTask.Listener
{
	final Audio534055 activity;
	final AudioItem item;
	
	StreamTrackInfoCallback(Audio534055 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onComplete(TrackInfo2 result)
	{
		// A status page that could not be read is remembered, so the same stream is not asked again.
		if(result == TrackInfo2.empty())
			activity.lastBad7Html = item.uri;
		activity.showTrackInfo(item, result);
	}
}
