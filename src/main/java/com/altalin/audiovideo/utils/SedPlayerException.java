package com.altalin.audiovideo.utils;

/** An error of the audio/video player itself, such as a call on a player that is not ready. */
public class SedPlayerException extends Exception {
    public SedPlayerException(String message) {
        super(message);
    }
}
