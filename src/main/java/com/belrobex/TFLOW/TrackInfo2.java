package com.belrobex.TFLOW;

/**
 * Status of a live stream's server, read from its SHOUTcast-style /7.html page. The shared
 * empty() instance stands for "no data"; the screens test for it by identity.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** STREAMSTATUS: 0 is offline, anything else online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /** Arguments in the order of the 7.html body. */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
