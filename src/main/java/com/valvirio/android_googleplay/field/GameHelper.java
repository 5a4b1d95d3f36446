package com.valvirio.android_googleplay.field;

/**
 * Static game helpers that dqmw.Util does not already hold. (The byte writers, number formats,
 * random numbers, day numbers, name check and image loaders the game calls are Util's.)
 */
public final class GameHelper {

    /**
     * Whether a swipe angle (degrees as atan2 gives them, -180..180, y pointing down) lies in the
     * sector that starts at from and turns clockwise to to; e.g. -135..45 or 45..225. The sector
     * may cross 180, so the angle is taken modulo 360 from its start.
     */
    public static boolean isAngleBetween(int angle, int from, int to) {
        return ((angle - from) % 360 + 360) % 360 < to - from;
    }
}
