package com.belrobex.TFLOW;

/**
 * The kind of a track. The lower-case code is what a screen's {@code _track_types} array holds.
 */
public enum TrackType {
    ASSET("asset"),
    FILE("file"),
    STREAM("stream"),
    PODCAST("podcast");

    private final String code;

    TrackType(String code) {
        this.code = code;
    }

    /** A live stream has no end and no length, so it is neither cached nor sought. */
    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** A podcast feed is replaced by its episodes when the playlist is expanded. */
    public boolean isExpandable() {
        return this == PODCAST;
    }

    /**
     * Matches the code or the constant name, ignoring case. A blank or unknown code is inferred
     * from the file: no URI scheme is an asset, a feed URL a podcast, any other URL a file.
     * Never returns null.
     */
    public static TrackType fromCode(String code, String file) {
        if (code != null) {
            for (TrackType type : values()) {
                if (type.code.equalsIgnoreCase(code.trim()) || type.name().equalsIgnoreCase(code.trim())) {
                    return type;
                }
            }
        }
        String f = file == null ? "" : file.trim().toLowerCase(java.util.Locale.US);
        if (!f.contains("://")) {
            return ASSET;
        }
        if (f.endsWith(".rss") || f.endsWith(".xml")) {
            return PODCAST;
        }
        return FILE;
    }
}
