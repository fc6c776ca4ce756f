/*
 * Forwards fetched track info to the owner's showTrackInfo for its item, and keeps raw response
 * text on the owner for codes -3 and -1.
 */
package com.belrobex.TFLOW;

final class TrackInfoFetchCallback implements TrackInfoFetcher.FetchCallback {
	final Audio534058 owner;
	final AudioItem item;

	TrackInfoFetchCallback(Audio534058 audioActivity, AudioItem item) {
		this.owner = audioActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFetched(FetchedTrackInfo track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onResponse(String response, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastHtml = response;
			break;

		// Every other response code leaves lastHtml unchanged.
		default:
			break;
		}
	}
}
