package com.belrobex.TFLOW;

/**  One entry of a cache index, keyed by the audio URI. */
public class CacheItem {

    /**  Download or playback activity of an item. Written to the index files by name. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    /**  The item URI. */
    public String key;
    /**  True when a downloaded file is present. */
    public volatile boolean cached;
    /**  Absolute path of the cached file, "" when there is none. */
    public volatile String fileName = "";
    public volatile CacheState state = CacheState.NONE;
    /**  Saved playback position in ms. */
    public volatile int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    public CacheItem(CacheItem other) {
        key = other.key;
        cached = other.cached;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    /**  Shared placeholder for a missing item; never stored in a map. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
