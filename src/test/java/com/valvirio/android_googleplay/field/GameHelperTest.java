package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The swipe sectors the quest screen pages with (y grows downward). */
public class GameHelperTest {

    @Test
    public void sectorsSplitTheCircleInHalves() {
        // Layout 0: next is -135..45, previous 45..225.
        assertTrue(GameHelper.isAngleBetween(0, -135, 45));
        assertTrue(GameHelper.isAngleBetween(-90, -135, 45));
        assertFalse(GameHelper.isAngleBetween(90, -135, 45));
        assertTrue(GameHelper.isAngleBetween(90, 45, 225));
        assertTrue(GameHelper.isAngleBetween(180, 45, 225));
    }

    @Test
    public void sectorsWrapPastHalfATurn() {
        // atan2 gives -170 for a swipe just above due left; it lies in 45..225 as 190.
        assertTrue(GameHelper.isAngleBetween(-170, 45, 225));
        assertFalse(GameHelper.isAngleBetween(-170, -135, 45));
        // Layout 1: next is 135..315, so -60 (300) is next and 0 is not.
        assertTrue(GameHelper.isAngleBetween(-60, 135, 315));
        assertFalse(GameHelper.isAngleBetween(0, 135, 315));
    }
}
