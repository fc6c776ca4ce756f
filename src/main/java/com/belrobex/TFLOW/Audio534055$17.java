package com.belrobex.TFLOW;

/**
 * Fills the track info fields and then shows dialog 2 in place of dialog 3.
 */
final class Audio534055$17 implements InfoCallback
{
	final Audio534055 activity;
	final AudioItem item;
	
	Audio534055$17(Audio534055 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		activity.removeDialog(3);
		Audio534055.stopBlinking(activity);
		activity.trackInfoTitle = item.title;
		// Without info, artist, album and year are shown blank instead of keeping the previous
		// track's values.
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio534055.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio534055.resetTrackInfoState(activity);
		// Shown last, after all fields and views are updated.
		activity.showDialog(2);
	}
}
