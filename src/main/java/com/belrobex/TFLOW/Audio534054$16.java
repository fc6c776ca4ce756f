/*
 * Callback bound to one owner and item. It passes fetched track info to owner.convertToTrackInfo
 * and keeps the raw HTML on the owner only when the error code is -3 or -1.
 */
package com.belrobex.TFLOW;

/**
 * Receives the results of fetching metadata for an item.
 */
 final class Audio534054$16 implements MetadataFetchTask.FetchCallback {

	final Audio534054 owner;
	
	final AudioItem item;
	
	Audio534054$16(Audio534054 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFetched(TrackInfo2 trackInfo) {
		owner.convertToTrackInfo(item, trackInfo);
	}

	@Override
	public final void onHtmlFetched(String html, int error) {
		if (error == -3 || error == -1) {
			owner.lastHtml = html;
		}
	}
}
