/*
 * Shows track info for the item without fetched data: it clears dialog 3 and the fetch task,
 * blanks title, artist, album and shoutcast, and takes the url and description from the item
 * before showing dialog 2.
 */
package com.belrobex.TFLOW;

final class Audio534060$18 implements Runnable {
	final Audio534060 owner;
	final AudioItem item;

	Audio534060$18(Audio534060 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelFetchMetadataTask();
		owner.getCurrentMetadata();
		owner.trackInfoUrl = item.url;
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.ellipsizeTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
