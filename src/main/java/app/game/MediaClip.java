/*
 * Wraps one Player for SoundManager: the public constructor builds a MediaPlayerWrapper, while
 * create, which also takes a volume, builds a SoundEffect instead.
 */
package app.game;

import com.a.game.MediaPlayerWrapper;
import com.a.game.Player;
import com.a.game.SoundEffect;

public final class MediaClip {
    public Player player;

    public MediaClip(String fileName, int extHint, int loopCount) {
        player = new MediaPlayerWrapper(fileName, extHint, loopCount);
    }

    public static MediaClip create(String fileName, int extHint, int loopCount, int volume) {
        return new MediaClip(fileName, extHint, loopCount, volume);
    }

    private MediaClip(String fileName, int extHint, int loopCount, int volume) {
        player = new SoundEffect(fileName, extHint, loopCount, volume);
    }
}
