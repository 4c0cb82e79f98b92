/*
 * Gives screens the player type through one static call that ignores its context.
 */
package com.fentera.newdidikempot2019;

import android.content.Context;

/**
 * Player settings. PlayerType has STREAM only and nothing in the app stores another choice, so
 * every screen gets STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
