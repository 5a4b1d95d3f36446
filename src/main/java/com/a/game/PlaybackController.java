/*
 * Passes playback-end callbacks from MediaPlayer and AudioTrack to a PlaybackListener, naming
 * itself as the source. player and listener are public fields the caller sets. listener must be
 * non-null before any callback arrives, or that callback throws NullPointerException. stop2
 * rewinds and restarts player, then registers itself for completion.
 */
package com.a.game;

import android.media.AudioTrack;
import android.media.MediaPlayer;

/**
 * 音声再生の終了を検出させる。
 */
public final class PlaybackController implements
        AudioTrack.OnPlaybackPositionUpdateListener, MediaPlayer.OnCompletionListener,
        PlaybackSource {

    /** 再生終了イベントリスナー */
    public PlaybackListener listener;

    /** 再生に使うプレイヤー */
    public Player player;

    /**
     * 新しい再生インスタンスとして生成する。
     *
     * @return 新しいインスタンス
     */
    public static PlaybackController start() {
        return new PlaybackController();
    }

    /** 先頭に戻して再生を開始する。 */
    public final void stop2() {
        if (this.player != null) {
            this.player.seekTo(0);
            this.player.start();
            // Registration happens after start. With MediaPlayerWrapper it only works while that
            // wrapper holds a player; with SoundEffect it does nothing.
            this.player.setListener(this);
        }
    }

    /**
     * 再生位置を返す。
     *
     * @return 再生位置
     */
    public final int getPosition() {
        return (this.player == null) ? 0 : this.player.getPosition();
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // 再生終了イベント送信
        this.listener.onPlaybackEnd(this);
    }

    @Override
    public final void onMarkerReached(AudioTrack track) {
        // 再生終了イベント送信
        this.listener.onPlaybackEnd(this);
    }

    /**
     * A periodic notification is reported as a playback end, exactly like the marker.
     */
    @Override
    public final void onPeriodicNotification(AudioTrack track) {
        // 再生終了イベント送信
        this.listener.onPlaybackEnd(this);
    }

}
