/*
 * Passes fetch results for one item back to the owner: fetched info goes to onTrackInfoFetched
 * together with the item, and on error the html text may be kept in lastBadHtml.
 */
package com.belrobex.TFLOW;

final class TrackInfoFetchCallback implements TrackInfoFetcher.FetchCallback {

    final Audio534059 owner;

    final AudioItem item;

    TrackInfoFetchCallback(Audio534059 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo2) {
        owner.onTrackInfoFetched(item, trackInfo2);
    }

    @Override
    public final void onError(String html, int error) {
        // only these two error codes keep the returned text
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }

}
