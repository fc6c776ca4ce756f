/*
 * Passes a metadata fetch result for one AudioItem to the outer Audio534056. Fetched info goes to
 * showTrackInfo, status codes -3 or -1 store the string as lastTrackUrl, and other codes are
 * ignored.
 */
package com.belrobex.TFLOW;

final class Audio534056$16 implements MetadataFetchTask.FetchCallback {
    final Audio534056 outer;
    final AudioItem item;

    Audio534056$16(Audio534056 audiovar, AudioItem audioitem) {
        outer = audiovar;
        item = audioitem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackinfo2) {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastTrackUrl = s;
        }
    }
}
