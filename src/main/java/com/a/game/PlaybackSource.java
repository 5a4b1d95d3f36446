package com.a.game;

/**
 * What a PlaybackListener is told has ended; the listener compares it with its own controllers.
 */
public interface PlaybackSource {
}
