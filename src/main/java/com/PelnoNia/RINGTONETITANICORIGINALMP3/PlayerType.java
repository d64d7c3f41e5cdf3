package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    /**
     * The only constant.
     */
    STREAM
}
