/*
 * Callback for a metadata fetch of one audio item: a successful fetch hands the result to the
 * owner's track-info display for that item, and some errors keep the returned content on the
 * owner.
 */
package com.belrobex.TFLOW;

final class Audio534062_16 implements MetadataFetchTask.FetchCallback {
    final Audio534062 owner;
    final AudioItem item;

    Audio534062_16(Audio534062 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        Audio534062.showTrackInfoOf(owner, item, trackInfo);
    }

    @Override
    public final void onError(String innerContent, int errCode) {
        // Only error codes -1 and -3 keep the returned content.
        switch(errCode) {
            case -1:
            case -3:
                // Case -1 falls through to -3, so both store the content, replacing any earlier
                // value.
                owner.lastBadHtml = innerContent;
        }

    }
}
