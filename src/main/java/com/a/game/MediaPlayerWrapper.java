/*
 * Adapts MediaPlayer to Player so it can play a byte range of a file. prepare must run first:
 * every other method does nothing while player is null. stop2 and release2 both release the player
 * and null it, so playing again needs another prepare. Except for prepare, the methods touch
 * player only while holding the instance lock. The constructor always chooses state 0 with a null
 * context, so the source is opened as a plain file path.
 */
package com.a.game;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public final class MediaPlayerWrapper implements Player {

    private MediaPlayer player;

    /** 0: ファイルから読み込む、1: リソースから生成する */
    private int state;

    /**
     * When this is non-null in state 0, filename is opened through Context.openFileInput in
     * app-private storage; when it is null, filename is a filesystem path.
     */
    private Context resContext;

    private int resName;

    private String filename;

    /**
     * offset and size are the byte range passed to setDataSource, so the audio can sit inside a
     * larger file.
     */
    private int offset;

    private int size;

    public MediaPlayerWrapper(String filename, int offset, int size) {
        this.state = 0;
        this.resContext = null;
        this.resName = -1;

        this.filename = filename;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public final void start() {
        synchronized (this) {
            if (this.player != null) {
                this.player.start();
            }
        }
    }

    @Override
    public final void setVolume2(float left, float right) {
        synchronized (this) {
            if (this.player != null) {
                this.player.setVolume(left, right);
            }
        }
    }

    @Override
    public final void seekTo(int position) {
        synchronized (this) {
            if (this.player != null) {
                this.player.seekTo(position);
            }
        }
    }

    @Override
    public final void setListener(PlaybackController controller) {
        synchronized (this) {
            if (this.player != null) {
                // The controller receives the completion callback and forwards it to its
                // PlaybackListener.
                this.player.setOnCompletionListener(controller);
            }
        }
    }

    @Override
    public final void setLooping(boolean looping) {
        synchronized (this) {
            if (this.player != null) {
                this.player.setLooping(looping);
            }
        }
    }

    @Override
    public final void stop2() {
        synchronized (this) {
            if (this.player == null) {
                return;
            }

            this.player.stop();
        }
        // release2 runs after the lock is left; it takes the lock again, releases the player and
        // sets it to null.
        this.release2();
    }

    @Override
    public final int getPosition() {
        int position = 0;
        synchronized (this) {
            if (this.player != null) {
                try {
                    // getCurrentPosition throws IllegalStateException in some player states; in
                    // that case 0 is returned.
                    position = this.player.getCurrentPosition();
                } catch (IllegalStateException ise) {
                }
            }

            return position;
        }
    }

    @Override
    public final void release2() {
        synchronized (this) {
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
        }
    }

    @Override
    public final void prepare() {
        switch (this.state) {
            default:
                break;
            case 1:
                // MediaPlayer.create returns a player that is already prepared, or null on
                // failure; with null the other methods do nothing.
                this.player = MediaPlayer.create(this.resContext, this.resName);
                break;
            case 0:
                FileInputStream fileStream = null;
                try {
                    System.gc();

                    if (this.resContext != null) {
                        fileStream = this.resContext.openFileInput(this.filename);
                    } else {
                        fileStream = new FileInputStream(this.filename);
                    }
                    FileDescriptor fd = fileStream.getFD();

                    // If opening the file throws, player keeps its earlier value. If setDataSource
                    // or prepare throws, player already holds the new MediaPlayer. In both cases
                    // the exception is dropped.
                    this.player = new MediaPlayer();
                    this.player.setDataSource(fd, this.offset, this.size);
                    this.player.prepare();
                } catch (IllegalArgumentException e) {
                } catch (IllegalStateException e) {
                } catch (IOException e) {
                } finally {
                    // The stream is closed on every path, after setDataSource and prepare have
                    // returned or failed.
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                break;
        }
    }

}
