/*
 * Passes a successful TrackInfo2 with its AudioItem to owner.showTrackInfo. On an error, only
 * codes -3 and -1 store the message in owner.lastBadHtml; other codes are ignored.
 */
package com.belrobex.TFLOW;

final class TrackInfoFetchCallback implements TrackInfoFetcher.FetchCallback {

    final Audio534063 owner;
    final AudioItem item;

    TrackInfoFetchCallback(Audio534063 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
