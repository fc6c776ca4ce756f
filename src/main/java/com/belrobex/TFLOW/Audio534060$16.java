/*
 * Passes a fetched TrackInfo2 and this AudioItem to the owner's onMetadataFetched. On failure,
 * only error codes -3 and -1 store the id in the owner's lastFailedUrl.
 */
package com.belrobex.TFLOW;

final class Audio534060$16 implements MetadataFetchTask.FetchCallback {
	final Audio534060 owner;
	final AudioItem item;

	Audio534060$16(Audio534060 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.onMetadataFetched(item, result);
	}

	@Override
	public final void onFailure(String stringId, int error) {
		if (error != -3 &&
				error != -1) {
			return;
		}
		owner.lastFailedUrl = stringId;
	}
}
