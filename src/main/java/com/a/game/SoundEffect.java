/*
 * Plays short sounds through one of two static SoundPool slots shared by all instances. The
 * constructor creates the pool for its index if it is missing, loads a byte range of the file into
 * it, and counts the instance in poolRef. start plays using the stored volume and loop, and keeps
 * the stream id so that setVolume2, setLooping and stop2 can act on that stream. release2 stops
 * and unloads the sound, drops the count once, and releases the pool when the count reaches zero.
 * seekTo and setListener do nothing, and getPosition always returns 0.
 */
package com.a.game;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SoundPoolを使って効果音を再生する。
 */
public final class SoundEffect implements Player {

    /** SoundPool */
    private static SoundPool[] pool;

    /** SoundPoolの参照数 */
    private static int[] poolRef;

    /** 再生に必要な id */
    private int id;

    /** streamId */
    private int streamId;

    /** 再生に使うプールインデックス */
    private int poolIndex;

    /** 左側の再生音量 */
    private float leftVolume;

    /** 右側の再生音量 */
    private float rightVolume;

    /** 再生をループするか */
    private int loop;

    /** このインスタンスが参照数に数えられているか */
    private boolean counted;

    static {
        // There are two slots, so poolIndex must be 0 or 1; any other value throws
        // ArrayIndexOutOfBoundsException.
        pool = new SoundPool[2];
        poolRef = new int[2];
    }

    /**
     * コンストラクタ
     *
     * @param filename  ファイルパス
     * @param offset    オフセット（単位：バイト）
     * @param size      サイズ
     * @param poolIndex 再生に使うプールインデックス
     */
    public SoundEffect(String filename, int offset, int size, int poolIndex) {
        if (SoundEffect.pool[poolIndex] == null) {
            // At most 32 streams can play from one pool at a time.
            SoundEffect.pool[poolIndex] = new SoundPool(32, 3, 0);
            SoundEffect.poolRef[poolIndex] = 0;
        }

        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(filename);
            FileDescriptor fd = fileStream.getFD();

            // load returns the sound id that play and unload use later. If opening the file
            // throws, id stays 0, start plays nothing, and the volume, loop and poolIndex fields
            // keep their default of 0.
            this.id = SoundEffect.pool[poolIndex].load(fd, offset, size, 1);
            // The count rises only after load returns, so a failed load leaves poolRef alone and
            // counted false.
            SoundEffect.poolRef[poolIndex]++;
            this.counted = true;

            this.leftVolume = 1.0f;
            this.rightVolume = 1.0f;

            this.poolIndex = poolIndex;
            this.loop = 0;
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public final void start() {
        synchronized (this) {
            if (SoundEffect.pool[this.poolIndex] != null &&
                    this.id != 0) {
                // Every start begins a new stream and overwrites streamId, so later calls control
                // only the most recent stream. Loop 0 plays once and -1 repeats until stopped.
                this.streamId = SoundEffect.pool[this.poolIndex].play(this.id,
                        this.leftVolume, this.rightVolume, 1, this.loop, 1.0f);
            }
        }
    }

    @Override
    public final void setVolume2(float left, float right) {
        synchronized (this) {
            if (SoundEffect.pool[this.poolIndex] != null) {
                // The volume is stored even when nothing is playing and is used by the next start.
                this.leftVolume = left;
                this.rightVolume = right;

                if (this.streamId != 0) {
                    SoundEffect.pool[this.poolIndex].setVolume(
                            this.streamId, this.leftVolume, this.rightVolume);
                }
            }
        }
    }

    @Override
    public final void seekTo(int msec) {
        // 何もしない
    }

    @Override
    public final void setListener(PlaybackController controller) {
        // 何もしない
    }

    @Override
    public final void setLooping(boolean looping) {
        synchronized (this) {
            if (SoundEffect.pool[this.poolIndex] != null) {
                // -1 loops until stopped and 0 plays once; the value also applies to the stream
                // already playing.
                this.loop = (looping) ? -1 : 0;

                if (this.streamId != 0) {
                    SoundEffect.pool[this.poolIndex].setLoop(
                            this.streamId, this.loop);
                }
            }
        }
    }

    @Override
    public final void stop2() {
        synchronized (this) {
            if (SoundEffect.pool[this.poolIndex] == null) {
                return;
            }
            if (this.streamId != 0) {
                // stop2 keeps the loaded sound and streamId, so start can play again without
                // reloading.
                SoundEffect.pool[this.poolIndex].stop(this.streamId);
            }
        }
    }

    @Override
    public final int getPosition() {
        return 0;
    }

    @Override
    public final void release2() {
        synchronized (this) {
            if (SoundEffect.pool[this.poolIndex] != null) {
                if (this.streamId != 0) {
                    SoundEffect.pool[this.poolIndex].stop(this.streamId);
                    this.streamId = 0;
                }

                if (this.id != 0) {
                    SoundEffect.pool[this.poolIndex].unload(this.id);
                    this.id = 0;
                }

                // Counted instances decrement once; at zero or below the pool is released, and the
                // next constructor on this index creates a new one.
                if (this.counted) {
                    this.counted = false;
                    SoundEffect.poolRef[this.poolIndex]--;
                }

                if (SoundEffect.poolRef[this.poolIndex] <= 0) {
                    SoundEffect.pool[this.poolIndex].release();
                    SoundEffect.pool[this.poolIndex] = null;
                    SoundEffect.poolRef[this.poolIndex] = 0;
                }
            }
        }
    }

    @Override
    public final void prepare() {
        // Only forgets the current stream id without stopping it, so later setVolume2, setLooping
        // and stop2 calls no longer reach that stream.
        this.streamId = 0;
    }

}
