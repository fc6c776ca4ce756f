/*
 * Callback that copies loaded track info into the owner's track-info fields, taking title and
 * description from the item, then refreshes the adapter and shows dialog 2.
 */
package com.belrobex.TFLOW;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Audio534058 owner;
	private final AudioItem item;

	TrackInfoLoadedCallback(Audio534058 audioActivity, AudioItem item) {
		this.owner = audioActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.startRefreshSpinner();
		owner.showDialog(2);
	}
}
