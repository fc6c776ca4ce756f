package com.belrobex.TFLOW;

import android.content.Context;

/** Podcast playback preferences. No preference chooses another player, so it is always STREAM. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
