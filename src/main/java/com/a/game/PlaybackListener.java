package com.a.game;

/**
 * Called by PlaybackController when its audio source reports an end.
 */
public interface PlaybackListener {

    /**
     * 再生終了時に呼び出される。
     *
     * @param src 再生終了したPlaybackSource
     */
    void onPlaybackEnd(PlaybackSource src);

}
