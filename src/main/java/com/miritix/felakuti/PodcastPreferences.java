/*
 * Reads the player type chosen in the default shared preferences, always returning a usable value
 * so callers need no null or error handling of their own.
 */
package com.miritix.felakuti;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    /** Key in the default shared preferences; the value is a PlayerType name. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when nothing or an unknown name is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name no longer in PlayerType, and
        // NullPointerException for a null name; both fall back to STREAM.
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        } catch (NullPointerException e) {
            return PlayerType.STREAM;
        }
    }
}
