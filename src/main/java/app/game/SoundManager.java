/*
 * Drives four sound channels kept in parallel arrays indexed by channel, each with a
 * PlaybackController that plays a MediaClip's Player. play only queues a clip by marking the
 * channel paused at position 0; startChannel then prepares, seeks, starts and sets looping, and
 * onPlaybackEnd resets a finished channel. An instance must be built before init, which hands it
 * to every controller as listener; calls before init return early, and play is ignored while
 * musicActive is set.
 */
package app.game;

import com.a.game.DeviceServices;
import com.a.game.PlaybackController;
import com.a.game.PlaybackListener;
import com.a.game.PlaybackSource;

public final class SoundManager implements PlaybackListener {
    public static boolean initialized = false;
    private static PlaybackController[] players;
    public static int[] states;
    private static int[] volumes;
    /**
     * channelIds holds the controller's getPosition value, -1 when idle; states is 1 once started
     * and 0 after stop or a non-looping end.
     */
    public static int[] channelIds;
    public static int[] positions;
    public static boolean[] loop;
    public static boolean[] pending;
    public static boolean[] paused;
    public static boolean[] playing;
    public static MediaClip[] clips;
    public static boolean musicActive;
    private static int nextId;
    private static PlaybackListener listener;

    public SoundManager() {
        // Constructing an instance clears initialized, so the next init rebuilds the channels with
        // this instance as listener.
        initialized = false;
        listener = this;
    }

    public static void init() {
        if (!initialized) {
            initialized = true;
            players = new PlaybackController[4];
            states = new int[4];
            volumes = new int[4];
            channelIds = new int[4];
            positions = new int[4];
            loop = new boolean[4];
            pending = new boolean[4];
            paused = new boolean[4];
            playing = new boolean[4];
            clips = new MediaClip[4];

            for (int i = 0; i < 4; i++) {
                SoundManager.players[i] = PlaybackController.start();
                SoundManager.players[i].listener = listener;
                SoundManager.states[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                SoundManager.playing[i] = false;
                SoundManager.loop[i] = false;
                SoundManager.pending[i] = false;
                SoundManager.paused[i] = false;
                SoundManager.volumes[i] = 100;
                SoundManager.channelIds[i] = 0xFFFFFFFF; // -1
                SoundManager.positions[i] = 0xFFFFFFFF; // -1
                setVolume(i, SoundManager.volumes[i]);
            }
            nextId = 0;
            if (DeviceServices.audioManager.isMusicActive()) {
                SoundManager.musicActive = true;
            } else {
                SoundManager.musicActive = false;
            }
        }
    }

    public static void setVolume(int channel, int value) {
        if (initialized) {
            // Clamped to 0..100 and passed as a 0.0..1.0 gain, so 150 becomes 1.0f; the value is
            // kept even without a player so startChannel can reapply it.
            value = value < 0 ? 0 : value;
            value = value > 100 ? 100 : value;
            PlaybackController controller = SoundManager.players[channel];
            if (controller.player != null) {
                controller.player.setVolume2(value * 0.01f, value * 0.01f);
            }
            SoundManager.volumes[channel] = value;
        }
    }

    public static void play(int n, MediaClip item) {
        if (!initialized || musicActive)
            return;
        // Stopping first drops any current player; a null clip leaves the channel just stopped.
        stop(n);
        if (item != null) {
            clips[n] = item;
            pending[n] = false;
            // paused marks the clip as waiting for startChannel, to start at position 0 and not
            // loop since pending is false.
            paused[n] = true;
            positions[n] = 0;
        }
    }

    public static int stop(int chId) {
        // Returns the channel's previous id, or -1 if not initialized or an exception hits before
        // it is read; exceptions are swallowed.
        int tmp = -1;
        if (!initialized) {
            return -1;
        }
        try {
            PlaybackController controller = SoundManager.players[chId];
            if (controller.player != null) {
                controller.player.setListener(null);
                controller.player.stop2();
                controller.player = null;
            }
            tmp = SoundManager.channelIds[chId];
            SoundManager.playing[chId] = false;
            SoundManager.paused[chId] = false;
            SoundManager.loop[chId] = false;
            SoundManager.channelIds[chId] = 0xFFFFFFFF;
            states[chId] = 0;
        } catch (Throwable t) {
        }
        return tmp;
    }

    public static boolean startChannel(int idx) {
        if (!initialized) {
            return true;
        }
        // A channel already playing only refreshes its id; one neither playing nor queued is left
        // alone and reports true.
        if (!paused[idx] && playing[idx]) {
            if (SoundManager.players[idx].player != null) {
                channelIds[idx] = SoundManager.players[idx].getPosition();
            }
        } else if (paused[idx]) {
            try {
                PlaybackController controller = SoundManager.players[idx];
                // The queued clip's Player becomes the controller's player; a null clip throws
                // here and takes the catch path.
                controller.player = SoundManager.clips[idx].player;

                controller.player.prepare();

                setVolume(idx, SoundManager.volumes[idx]);

                // A stored start position seeks and starts; with -1 the controller is stopped
                // instead.
                if (SoundManager.positions[idx] != 0xFFFFFFFF) {
                    PlaybackController controller2 = SoundManager.players[idx];
                    int pos = SoundManager.positions[idx];
                    if (controller2.player != null) {
                        controller2.player.seekTo(pos);
                        controller2.player.start();
                        controller2.player.setListener(controller2);
                    }
                } else {
                    SoundManager.players[idx].stop2();
                }

                loop[idx] = pending[idx];
                PlaybackController controller3 = SoundManager.players[idx];
                boolean isLoop = loop[idx];
                if (controller3.player != null) {
                    controller3.player.setLooping(isLoop);
                }

                playing[idx] = true;
                pending[idx] = false;
                paused[idx] = false;
                states[idx] = 1;
                positions[idx] = 0xFFFFFFFF;
                SoundManager.channelIds[idx] = SoundManager.players[idx].getPosition();
            } catch (Throwable error) {
                // On failure the controller is replaced by a fresh one with the same listener, and
                // paused stays set if the throw came before it was cleared, so a later call
                // retries the clip.
                try {
                    SoundManager.players[idx] = PlaybackController.start();
                    SoundManager.players[idx].listener = listener;
                    SoundManager.channelIds[idx] = 0xFFFFFFFF;
                } catch (Throwable t2) {
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public final synchronized void onPlaybackEnd(PlaybackSource source) {
        if (!initialized) {
            return;
        }
        // A looping channel only gets stop2 on its controller, while any other is marked idle with
        // id -1.
        for (int channel = 0; channel < 4; channel++) {
            if (source == SoundManager.players[channel]) {
                if (SoundManager.loop[channel]) {
                    SoundManager.players[channel].stop2();
                } else {
                    SoundManager.states[channel] = 0;
                    SoundManager.channelIds[channel] = 0xFFFFFFFF;
                    playing[channel] = false;
                }
            }
        }
    }
}
