/*
 * Runnable that removes dialog 3 and shows dialog 2 for the item, filling only the title and
 * description. Unlike the callback in Audio534054$17, it calls access$5500 before setting the
 * fields.
 */
package com.belrobex.TFLOW;

 final class Audio534054$18 implements Runnable {

	final Audio534054 owner;

	final AudioItem item;
	
	Audio534054$18(Audio534054 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		Audio534054.access$5300(owner);

		Audio534054.access$5500(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio534054.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
