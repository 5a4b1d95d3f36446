/*
 * Tracker data attached to a TouchArea, from which AbilityCallback reads slotIndex.
 */
package com.valvirio.android_googleplay.field;

import app.billing.GestureTracker;

final class AbilityParams implements GestureTracker
{
    // attributes
    public int abilityId;
    public int slotIndex;
};
