/*
 * A subclass fills the fields, and apply writes each one into a PartyData field with a different
 * name: for example, state goes to points, posX to extraTickets and encounterRate to gold. music
 * is written to two targets, windowColor has a sign adjustment, and the five partyIds go to
 * statusFlags in order.
 */
package com.valvirio.android_googleplay.field;

/**
 * Holds saved field state until apply copies it into PartyData.
 */
abstract class StateSnapshot extends DataBlock {
    public int state;
    public int gameMode;
    public int mapId;
    public int posX;
    public int posY;
    public int direction;
    public int encounterRate;
    public int music;
    public int weather;
    public int windowColor;
    public int battleBg;
    public int battleMusic;
    public int flags;
    public int[] partyIds;

    StateSnapshot()
    {
        partyIds = new int[5];
    }

    @Override
    public final void apply() {
        PartyData.points = state;
        PartyData.rankPoints = gameMode;
        PartyData.stamina = mapId;
        PartyData.extraTickets = posX;
        PartyData.recoverStart = posY;
        PartyData.lastRecover = direction;
        PartyData.gold = encounterRate;
        // Both slotZ and battleRank receive the music value.
        PartyData.slotZ = PartyData.battleRank = music;
        PartyData.battlePoint = weather;
        PartyData.slotN = windowColor;
        // Values above 128 are shifted down by 256, so 200 becomes -56 while 128 stays 128.
        if (PartyData.slotN > 128) {
            PartyData.slotN -= 256;
        }

        PartyData.slotP = battleBg;
        PartyData.slotQ = battleMusic;

        for (int k = 0; k < 5; k++) {
            PartyData.statusFlags[k] = partyIds[k];
        }

        PartyData.slotY = flags;
    }
}
