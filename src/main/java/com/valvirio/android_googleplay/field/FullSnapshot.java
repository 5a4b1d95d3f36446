/*
 * Holds one parsed save record, and apply writes it into PartyData, ShopState and ActorRegistry. A
 * subclass fills the fields. apply narrows several fields to byte or short on the way out. state
 * decides which parts apply copies: when it is 1, the shop ids, turnDone, face and hair ranks and
 * the ActorRegistry fields from slot to version keep their current values. Window, music, party
 * and reserved data are copied in every case. flagMode also decides whether waitTime and lastSlot
 * are restored.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.ShopState;
import app.game.ByteUtils;

abstract class FullSnapshot extends DataBlock {
    int slot;
    int count;
    int level;
    int flag;
    int score;
    int time;
    int money;
    byte[] mapData;
    byte[] eventData;
    int version;
    int state;
    int gameMode;
    int mapId;
    int direction;
    int windowColor;
    int battleBg;
    int battleMusic;
    int encounterRate;
    int music;
    int weather;
    int partyA;
    int partyB;
    int flagMode;
    int flagData;
    int timeOfDay;
    int playTime;
    byte[] scriptData;
    byte[] battleData;
    int[] lookA;
    int[] lookB;
    int[] statsA;
    int[] statsB;
    int[] statsC;
    int[] itemsA;
    int[] itemsB;
    byte[] reserved;

    FullSnapshot()
    {
        lookA = new int[3];
        lookB = new int[4];
        statsA = new int[6];
        statsB = new int[6];
        // statsC has seven slots, but the reader and apply use only the first six.
        statsC = new int[7];
        itemsA = new int[3];
        itemsB = new int[3];
        reserved = new byte[203];
    }

    @Override
    public final void apply() {
        PartyData.maxSlots = gameMode;
        PartyData.selectIndex = mapId;
        if (state != 1) {
            for (int k = 0; k < 3; k++) {
                ShopState.registeredIds[k] = lookA[k];
            }
        }

        for (int k = 0; k < 4; k++) {
            // The byte cast keeps the low eight bits, so a stored 200 becomes -56.
            PartyData.chosenTypes[k] = (byte)lookB[k];
        }

        PartyData.adjustment = direction;

        for (int k = 0; k < 6; k++) {
            PartyData.pointTotals[k] = (short)statsA[k];
        }

        for (int k = 0; k < 6; k++) {
            PartyData.pointBonuses[k] = (short)statsB[k];
        }

        for (int k = 0; k < 6; k++) {
            PartyData.itemFlags[k] = (byte)statsC[k];
            // Both the item flags and their copy get the same byte.
            PartyData.itemFlagsCopy[k] = PartyData.itemFlags[k];
        }

        ActorRegistry.windowColor = windowColor;
        ActorRegistry.battleBg = battleBg;
        ActorRegistry.battleMusic = battleMusic;
        ActorRegistry.encounterRate = encounterRate;
        ActorRegistry.music = music;
        ActorRegistry.weather = weather;
        ActorRegistry.partyA = (byte)partyA;
        ActorRegistry.partyB = (byte)partyB;
        // mainSlot and wantedType get partyA as an int, not the byte-narrowed value, so 200 stays
        // 200 here while partyA above holds -56.
        ActorRegistry.mainSlot = ActorRegistry.wantedType = partyA;
        ActorRegistry.subSlot = ActorRegistry.wantedNo = partyB;
        if (state != 1) {
            PartyData.turnDone = flagMode;
        }

        // waitTime is restored when flagMode is 0 or state is not 1; with state 1 and flagMode 2
        // the current waitTime is kept.
        if (flagMode == 0 || state != 1) {
            PartyData.waitTime = flagData;
        }

        PartyData.phaseCount = timeOfDay;
        if (flagMode == 0) {
            PartyData.lastSlot = playTime;
        }

        // The size is always updated, but the array is replaced only when it is non-empty, so an
        // empty block leaves the previous script array in place while the size reads 0.
        ActorRegistry.scriptSize = scriptData.length;
        if (ActorRegistry.scriptSize > 0) {
            ActorRegistry.scriptData = scriptData;
        }

        ActorRegistry.battleDataSize = battleData.length;
        if (ActorRegistry.battleDataSize > 0) {
            ActorRegistry.battleData = battleData;
        }

        if (state != 1) {
            for (int k = 0; k < 3; k++) {
                PartyData.faceRank[k] = itemsA[k];
                PartyData.hairRank[k] = itemsB[k];
            }

            ActorRegistry.slot = (byte)slot;
            ActorRegistry.count = count;
            ActorRegistry.level = level;
            ActorRegistry.flag = (byte)flag;
            ActorRegistry.score = score;
            ActorRegistry.time = time;
            ActorRegistry.money = money;
            ActorRegistry.mapDataSize = mapData.length;
            ActorRegistry.mapData = mapData;
            ActorRegistry.eventDataSize = eventData.length;
            // An empty event block is stored as null with size 0, unlike map data, which is stored
            // even when empty.
            ActorRegistry.eventData = eventData.length != 0 ? eventData : null;
            ActorRegistry.version = version;
        }

        // The reserved bytes are copied whatever the state.
        ByteUtils.copyArray(ActorRegistry.reserved, 0, reserved, 0, 203);
    }
}
