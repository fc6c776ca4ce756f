/*
 * When run, clears the activity's pending track-info request and fills its track-info fields from
 * the item alone, then removes dialog 3 and shows dialog 2.
 */
package com.belrobex.TFLOW;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio534055 activity;
	final AudioItem item;
	
	TrackInfoFailedRunnable(Audio534055 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// Only title and description come from the item; blanking the other fields keeps values
		// from an earlier lookup from showing.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
