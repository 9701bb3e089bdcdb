/*
 * Lists how the player gets audio; streaming is the only choice.
 */
package com.miritix.felakuti;

/**
 * How the player gets its audio. The ordinal is what travels in the PLAYER_TYPE int extra
 * (STREAM = 0).
 */
public enum PlayerType {
    STREAM
}
