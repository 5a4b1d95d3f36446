/*
 * Playback operations shared by MediaPlayerWrapper and SoundEffect, so callers can drive either
 * one.
 */
package com.a.game;

public interface Player {

    void start();

    void setVolume2(float left, float right);

    void seekTo(int msec);

    void setListener(PlaybackController playbackcontroller);

    void setLooping(boolean looping);

    void stop2();

    int getPosition();

    void release2();

    void prepare();

}
