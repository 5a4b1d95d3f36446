package com.valvirio.android_googleplay.field;

/**
 * The wanted-quest entry that packSaveData writes into the pending record after the team is
 * fetched: request and target ids, the amount and kind. reset clears it once the record is built.
 */
final class PendingPrompt
{
    public static int requestId;
    public static int targetId;
    public static int amount;
    public static short kind;

    public static void reset()
    {
        requestId = 0;
        targetId = 0;
        amount = 0;
        kind = 0;
    }
}
