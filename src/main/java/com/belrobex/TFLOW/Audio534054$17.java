/*
 * Callback that, when track info arrives, removes dialog 3, fills the owner's trackInfo fields
 * from the item and the result, and shows dialog 2. The shoutcast field is always emptied.
 */
package com.belrobex.TFLOW;

 final class Audio534054$17 implements TrackInfoCallback {

	final Audio534054 owner;
	
	final AudioItem item;
	
	Audio534054$17(Audio534054 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Stores the fetched track info in fields and shows it in the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		
		Audio534054.access$5300(owner);
		
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		}
		else {
			// A null result still shows the dialog, with only the title and description filled and
			// the other fields empty.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio534054.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio534054.access$5500(owner);
		owner.showDialog(2);
	}

}
