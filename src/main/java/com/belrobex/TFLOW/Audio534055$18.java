package com.belrobex.TFLOW;

/**
 * Shows track info with only title and description. Artist, album and year are blank.
 */
final class Audio534055$18 implements Runnable
{
	final Audio534055 activity;
	final AudioItem item;
	
	Audio534055$18(Audio534055 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio534055.stopBlinking(activity);
		// Reset runs before the fields are filled here.
		Audio534055.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio534055.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
