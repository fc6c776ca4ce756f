/*
 * Takes the tags read from a file track, writes them into the activity's track-info fields and
 * swaps dialog 3 for dialog 2 to show them.
 */
package com.belrobex.TFLOW;

final class FileTrackInfoCallback implements TrackInfoTask.Listener
{
	final Audio534055 activity;
	final AudioItem item;
	
	FileTrackInfoCallback(Audio534055 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(String title, String album, String artist, String year)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// The title comes from the item, so the tag's title argument is not used.
		activity.trackInfoTitle = item.title;
		// Absent tags are shown blank instead of keeping the previous track's values.
		activity.trackInfoArtist = artist != null ? artist : "";
		activity.trackInfoAlbum = album != null ? album : "";
		activity.trackInfoYear = year != null ? year : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Cleared together with trackInfoTask, so no fetch counts as pending.
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
