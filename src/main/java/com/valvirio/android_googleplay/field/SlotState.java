package com.valvirio.android_googleplay.field;

/**
 * The limit slot (ActorRegistry.limits) a purchase draws on; result 84 checks and consumes it.
 */
final class SlotState
{
    public static int selected;
}
