package com.mivorio.dev842139.app1074577;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** Key of the player type, stored by its enum name. */
    public static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM when none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
