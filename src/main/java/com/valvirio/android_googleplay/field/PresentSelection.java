package com.valvirio.android_googleplay.field;

/**
 * The present chosen in the present box, sent with setpresent: its type, id and bonus number.
 */
final class PresentSelection
{
    public static int presentType;
    public static int presentId;
    public static int bonusNo;
}
