/*
 * Runnable that fills the owner's track-info fields from the item's own title and description,
 * blanking artist, album, year and shoutcast.
 */
package com.belrobex.TFLOW;

final class TrackInfoFallbackTask implements Runnable {
	private final Audio534058 owner;
	private final AudioItem item;

	TrackInfoFallbackTask(Audio534058 audioActivity, AudioItem item) {
		this.owner = audioActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.startRefreshSpinner();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set before refreshAdapter and showDialog(2) so both see the new values.
		owner.refreshAdapter();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
