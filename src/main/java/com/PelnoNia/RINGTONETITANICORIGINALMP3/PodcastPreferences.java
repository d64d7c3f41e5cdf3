package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences of the app.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type preference, STREAM unless set. */
    public static PlayerType getPlayerType(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not exactly the name of
        // a PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
