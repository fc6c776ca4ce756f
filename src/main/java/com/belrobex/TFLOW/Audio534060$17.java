/*
 * On track info for one AudioItem, it removes dialog 3 and cancels the owner's metadata fetch. It
 * then fills title, artist and album from ti, or with empty strings when ti is null, takes the url
 * and description from the item, shortens the fields and shows dialog 2.
 */
package com.belrobex.TFLOW;

final class Audio534060$17 implements TrackInfoCallback {
	final Audio534060 owner;
	final AudioItem item;

	Audio534060$17(Audio534060 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.cancelFetchMetadataTask();
		owner.trackInfoUrl = item.url;
		if (ti != null) {
			owner.trackInfoTitle = ti.title;
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
		} else {
			owner.trackInfoTitle = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.ellipsizeTrackInfo(); 
		owner.showingTrackInfo = true;
		owner.getCurrentMetadata();
		owner.showDialog(2);
	}
}
