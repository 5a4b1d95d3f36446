package com.valvirio.android_googleplay.field;

/**
 * Holds saved field state until apply copies it into CharacterTraits.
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
        CharacterTraits.slotK = state;
        CharacterTraits.slotL = gameMode;
        CharacterTraits.slotE = mapId;
        CharacterTraits.slotF = posX;
        CharacterTraits.slotG = posY;
        CharacterTraits.slotH = direction;
        CharacterTraits.slotI = encounterRate;
        // The music value is written to both slots.
        CharacterTraits.slotZ = CharacterTraits.slotM = music;
        CharacterTraits.slotO = weather;
        CharacterTraits.slotN = windowColor;
        // Stored as an unsigned byte; values above 128 are mapped back to negatives, so 200
        // becomes -56.
        if (CharacterTraits.slotN > 128) {
            CharacterTraits.slotN -= 256;
        }

        CharacterTraits.slotP = battleBg;
        CharacterTraits.slotQ = battleMusic;

        for (int k = 0; k < 5; k++) {
            CharacterTraits.statusFlags[k] = partyIds[k];
        }

        CharacterTraits.slotY = flags;
    }
}
