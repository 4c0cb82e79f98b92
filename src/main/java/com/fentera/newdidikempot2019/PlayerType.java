/*
 * Names the single playback mode that the screens pass by its ordinal.
 */
package com.fentera.newdidikempot2019;

/**
 * How the player handles tracks. The screens send its ordinal as the int extra PLAYER_TYPE
 * (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
