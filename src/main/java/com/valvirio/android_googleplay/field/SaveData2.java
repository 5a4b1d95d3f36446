/*
 * Holds one record read from a byte buffer. readFrom parses fixed stats, a multi-line name, and
 * the item, equipment and bonus tables at fixed positions; readTexts turns a list of tagged
 * entries into up to 25 display strings with icon tags. computeValue combines the parsed tables
 * with a party and a save snapshot into one bonus-adjusted value. The setters store a value only
 * when it differs, and rebuildTexts must run after the name changes, as readFrom does.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

final class SaveData2 {
    String name;
    int version;
    int textCount;
    int encounterMin;
    int speed;
    String[] texts;
    int hp;
    int attack;
    int defense;
    int magic;
    int gold;
    int luck;
    int stepCount;
    int[] itemIds;
    int mapId;
    int[] equipIds;
    private boolean initialized = false;
    /**
     * Bonus by party size, indexed by the number of members minus one.
     */
    int[] spellCounts1;
    int[] textSlots;
    /**
     * Bonus indexed by saveData.averageStat minus ServerUtil.getAverageLevel(-1).
     */
    int[] spellCounts2;
    int encounterBonus;
    String[] splitTexts;
    int mp;
    int[] stats;

    /**
     * Starts version and mapId at -1: a negative version makes readFrom skip the body, and mapId
     * is the value readTexts compares tags against.
     */
    public SaveData2() {
        setVersion(-1);
        this.name = "";
        this.stats = new int[11];
        this.itemIds = new int[10];
        this.spellCounts1 = new int[3];
        this.equipIds = new int[10];
        this.spellCounts2 = new int[7];
        setMapId(-1);
        this.textSlots = new int[25];
        this.texts = new String[25];
        for (int i = 0; i < 25; i++) {
            this.texts[i] = "";
        }
        this.textCount = 0;
        this.splitTexts = null;
        this.initialized = true;
    }

    /**
     * Returns the first positive equipIds value at or after index i, or -1 when none is left;
     * starting at 2 over {0, 0, 0, 4, ...} gives 4.
     */
    private int findFirstPositive(int i) {
        int result = -1;
        int index = i;
        while (index < 10) {
            if (this.equipIds[index] <= 0) {
                index++;
            } else {
                result = this.equipIds[index];
                break;
            }
        }
        return result;
    }

    /**
     * Without useParty it returns speed. Otherwise it starts from magic and adds each bonus only
     * when that bonus is positive: one for party size, one from equipIds at or after the best
     * member rank, one for the average-stat offset, and encounterBonus once enough play time has
     * passed since partyData.steps.
     */
    public final int computeValue(PartyRecord partyData, SaveData saveData, boolean useParty) {
        int maxAttack = 0;
        if (useParty) {
            int baseValue = this.magic;
            int partyCount = 0;
            for (int i = 0; i < 3; i++) {
                if (partyData.partyIds[i] != 255) {
                    partyCount++;
                }
            }
            // Needs at least one filled slot, because partyCount - 1 indexes spellCounts1; two
            // members read index 1.
            if (this.spellCounts1[partyCount - 1] > 0) {
                baseValue += this.spellCounts1[partyCount - 1];
            }
            for (int i = 0; i < 3; i++) {
                int memberId = partyData.partyIds[i];
                if (memberId != 255) {
                    int attackValue = ActorRegistry.party[memberId].character.rank;
                    if (maxAttack < attackValue) {
                        maxAttack = attackValue;
                    }
                }
            }
            // Example: members with ranks 2 and 5 start the search at index 5.
            if (findFirstPositive(maxAttack) > 0) {
                baseValue += findFirstPositive(maxAttack);
            }
            // Example: an averageStat of 12 against an average level of 10 reads spellCounts2[2];
            // offsets outside 0 to 6 add nothing.
            int levelIndex = saveData.averageStat - ServerUtil.getAverageLevel(-1);
            if (levelIndex >= 0 && levelIndex < this.spellCounts2.length && this.spellCounts2[levelIndex] > 0) {
                baseValue += this.spellCounts2[levelIndex];
            }
            int stepDelta = saveData.playTime - partyData.steps;
            // A negative encounterMin turns this bonus off.
            if (this.encounterMin >= 0 && stepDelta >= this.encounterMin && this.encounterBonus > 0) {
                baseValue += this.encounterBonus;
            }
            return baseValue;
        }
        return this.speed;
    }

    /**
     * Reads from fixed absolute positions, so offset matters only when version is negative, in
     * which case it returns offset + 1. For a name of n bytes the body ends 110 + n bytes in, so
     * the return value, cursor minus 3, is 107 + n.
     */
    public final int readFrom(byte[] data, int offset) {
        setVersion(ByteUtils.readInt(data, 3));
        int cursor = offset + 4;
        if (this.version >= 0) {
            setHp(ByteUtils.readInt(data, 7));
            setMp(ByteUtils.readInt(data, 11));
            setAttack(ByteUtils.readInt(data, 15));
            setDefense(ByteUtils.readInt(data, 19));
            setMagic(ByteUtils.readShort(data, 23));
            setSpeed(ByteUtils.readShort(data, 25));
            // The name is a length-prefixed UTF-8 string, and every later field shifts by its
            // length.
            short nameLength = ByteUtils.readShort(data, 27);
            this.name = ServerUtil.decodeUtf8(data, 29, nameLength);
            cursor = nameLength + 29;
            for (int i = 0; i < 11; i++) {
                setStat(i, ByteUtils.readShort(data, cursor));
                cursor += 2;
            }
            setLuck(ByteUtils.readShort(data, cursor));
            cursor += 2;
            setGold(ByteUtils.readUnsignedByte(data, cursor));
            cursor++;
            for (int i = 0; i < 10; i++) {
                setItemId(i, ByteUtils.readUnsignedByte(data, cursor));
                cursor++;
            }
            for (int i = 0; i < 3; i++) {
                // The three shorts fill spellCounts1 in reverse, index 2 first.
                setRawEntry(3 - i - 1, ByteUtils.readShort(data, cursor));
                cursor += 2;
            }
            for (int i = 0; i < 10; i++) {
                setEquipId(i, ByteUtils.readShort(data, cursor));
                cursor += 2;
            }
            for (int i = 0; i < 7; i++) {
                setSpellCount2(i, ByteUtils.readShort(data, cursor));
                cursor += 2;
            }
            setEncounterMin(ByteUtils.readShort(data, cursor));
            cursor += 2;
            setEncounterBonus(ByteUtils.readShort(data, cursor));
            int bonus = cursor + 2;
            setStepCount(ByteUtils.readShort(data, bonus));
            cursor = bonus + 2;
            rebuildTexts();
        }
        return cursor - 3;
    }

    /**
     * Each entry is an int tag, a type byte, an int payload length and the payload. A first pass
     * finds where to start showing entries; a second pass turns up to 25 entries from there into
     * texts, stores their tags in textSlots, and skips the rest by their lengths. The first pass
     * starts at offset + 1 and the second at 4, so both walk the same entries only when offset is
     * 3.
     */
    public final int readTexts(byte[] data, int offset) {
        int cursor;
        int mapId = this.mapId;
        short count = ByteUtils.readUnsignedByte(data, 3);
        cursor = offset + 1;
        // first entry to show: two before the first one whose tag exceeds mapId
        int limit = count - 2;
        int i = 0;
        while (i < count) {
            int tag = ByteUtils.readInt(data, cursor);
            cursor += 4;
            // Example: with 10 entries, if entry 5 is the first whose tag exceeds mapId, display
            // starts at entry 3; if no tag exceeds it, the last two entries are shown, and a
            // negative start clamps to 0.
            if (tag > mapId) {
                limit = i - 2;
                break;
            }
            ByteUtils.readUnsignedByte(data, cursor);
            cursor++;
            int payloadLen = ByteUtils.readInt(data, cursor);
            cursor = cursor + 4 + payloadLen;
            i++;
        }
        if (limit < 0) {
            limit = 0;
        }
        short count2 = ByteUtils.readUnsignedByte(data, 3);
        int slot = 0;
        cursor = 4;
        for (int entry = 0; entry < count2; entry++) {
            if (entry >= limit && slot < 25) {
                setTextSlot(slot, ByteUtils.readInt(data, cursor));
                cursor += 4;
                short type = ByteUtils.readUnsignedByte(data, cursor);
                cursor++;
                int payloadLen = ByteUtils.readInt(data, cursor);
                cursor += 4;
                String text;
                short amount;
                int code;
                // Each type sets a label, an icon code and an amount; an amount above 1 adds a
                // count, and a code above 1 adds an icon tag.
                switch (type) {
                    case 0:
                        text = Util.formatWide(ByteUtils.readInt(data, cursor + 0)) + "\uff27";
                        amount = 1;
                        code = 1;
                        break;
                    case 10:
                        short category = ByteUtils.readUnsignedByte(data, cursor + 0);
                        amount = ByteUtils.readUnsignedByte(data, cursor + 1);
                        short qty = ByteUtils.readShort(data, cursor + 2);
                        int item = BitUtil.makeId(category, amount);
                        text = BitUtil.itemName(item);
                        // Category 90 items with ids 2 to 10, other than 6, get fixed codes; other
                        // items try ItemStock.itemIcon, then BitUtil.iconIndex flagged with 65536,
                        // then the category icon.
                        if (item == BitUtil.makeId(90, 2)) {
                            code = 131078;
                            amount = qty;
                        } else if (item == BitUtil.makeId(90, 3)) {
                            code = 131079;
                            amount = qty;
                        } else if (item == BitUtil.makeId(90, 4)) {
                            code = 131080;
                            amount = qty;
                        } else if (item == BitUtil.makeId(90, 5)) {
                            code = 131081;
                            amount = qty;
                        } else if (item == BitUtil.makeId(90, 7)) {
                            code = 131088;
                            amount = qty;
                        } else if (item == BitUtil.makeId(90, 8)) {
                            code = 43;
                            amount = qty;
                        } else if (item == BitUtil.makeId(90, 9)) {
                            code = 41;
                            amount = qty;
                        } else if (item == BitUtil.makeId(90, 10)) {
                            code = 42;
                            amount = qty;
                        } else {
                            code = ItemStock.itemIcon(item);
                            if (code < 0) {
                                int equipId = BitUtil.iconIndex(item);
                                if (equipId >= 0) {
                                    code = equipId | 65536;
                                    amount = qty;
                                } else {
                                    code = ItemStock.categoryIcon(category);
                                    amount = qty;
                                }
                            } else {
                                amount = qty;
                            }
                        }
                        break;
                    case 20:
                        short charId = ByteUtils.readUnsignedByte(data, cursor + 0);
                        short pose = ByteUtils.readUnsignedByte(data, cursor + 1);
                        text = Character.nameAt(charId, pose);
                        code = charId | 65536;
                        amount = 1;
                        break;
                    case 21:
                        short len = ByteUtils.readUnsignedByte(data, cursor + 0);
                        text = ServerUtil.decodeUtf8(data, cursor + 1, len);
                        code = 65547;
                        amount = 1;
                        break;
                    case 30:
                        amount = ByteUtils.readShort(data, cursor + 0);
                        text = "\u9b54\u7269\u306e\u30a8\u30b5\u30c9\u30ea\u30f3\u30af";
                        code = 5;
                        break;
                    case 31:
                        amount = ByteUtils.readShort(data, cursor + 0);
                        text = "\u30ad\u30e1\u30e9\u306e\u3064\u3070\u3055";
                        code = 7;
                        break;
                    default:
                        amount = 0;
                        text = "\uff1f";
                        code = 6;
                        break;
                }
                // Bit 131072 selects the IE tag and bit 65536 the IM tag, and the low 16 bits give
                // the number: 131078 yields IE with formatAscii(6), and 65547 yields IM with 11.
                if (code > 1) {
                    String prefix;
                    if ((131072 & code) != 0) {
                        prefix = "<IE";
                    } else if ((65536 & code) != 0) {
                        prefix = "<IM";
                    } else {
                        prefix = "<II";
                    }
                    text = (prefix + Util.formatAscii(65535 & code)) + ">" + text;
                }
                if (amount > 1) {
                    text = text + "\u00d7";
                    text = text + Util.formatWide(amount);
                }
                this.texts[slot] = text;
                slot++;
                cursor += payloadLen;
            } else {
                ByteUtils.readInt(data, cursor);
                cursor += 4;
                ByteUtils.readUnsignedByte(data, cursor);
                cursor++;
                int payloadLen = ByteUtils.readInt(data, cursor);
                cursor = cursor + 4 + payloadLen;
            }
        }
        // Unused slots get tag 0 in textSlots, but their texts entries keep whatever they held
        // before.
        while (slot < 25) {
            setTextSlot(slot, 0);
            slot++;
        }
        return cursor - 3;
    }

    /**
     * Splits name with Util.nextLine twice, once to count the pieces and once to fill splitTexts,
     * stopping each time the next position it reports is negative; the loop always stores at least
     * one piece.
     */
    final void rebuildTexts() {
        this.textCount = 0;
        int start = 0;
        while (start >= 0) {
            String[] remaining = new String[1];
            int[] range = new int[1];
            Util.nextLine(this.name, start, remaining, range);
            start = range[0];
            this.textCount++;
        }
        this.splitTexts = null;
        this.splitTexts = new String[this.textCount];
        this.textCount = 0;
        int sep = 0;
        while (sep >= 0) {
            String[] remaining = new String[1];
            int[] range = new int[1];
            Util.nextLine(this.name, sep, remaining, range);
            String part = remaining[0];
            sep = range[0];
            this.splitTexts[this.textCount] = part;
            this.textCount++;
        }
    }

    /**
     * Like every setter here, it stores the value only when it differs, so a repeated value
     * changes nothing.
     */
    public final void setVersion(int value) {
        if (this.version != value) {
            this.version = value;
        }
    }

    public final void setStat(int idx, int value) {
        if (this.stats[idx] != value) {
            this.stats[idx] = value;
        }
    }

    public final void setHp(int value) {
        if (this.hp != value) {
            this.hp = value;
        }
    }

    public final void setItemId(int idx, int value) {
        if (this.itemIds[idx] != value) {
            this.itemIds[idx] = value;
        }
    }

    public final void setMp(int value) {
        if (this.mp != value) {
            this.mp = value;
        }
    }

    /**
     * Fills spellCounts1; readFrom passes indexes 2, 1 and 0 in that order.
     */
    public final void setRawEntry(int idx, int value) {
        if (this.spellCounts1[idx] != value) {
            this.spellCounts1[idx] = value;
        }
    }

    public final void setAttack(int value) {
        if (this.attack != value) {
            this.attack = value;
        }
    }

    public final void setEquipId(int idx, int value) {
        if (this.equipIds[idx] != value) {
            this.equipIds[idx] = value;
        }
    }

    public final void setDefense(int value) {
        if (this.defense != value) {
            this.defense = value;
        }
    }

    public final void setSpellCount2(int idx, int value) {
        if (this.spellCounts2[idx] != value) {
            this.spellCounts2[idx] = value;
        }
    }

    public final void setMagic(int value) {
        if (this.magic != value) {
            this.magic = value;
        }
    }

    public final void setTextSlot(int idx, int value) {
        if (this.textSlots[idx] != value) {
            this.textSlots[idx] = value;
        }
    }

    public final void setSpeed(int value) {
        if (this.speed != value) {
            this.speed = value;
        }
    }

    public final void setLuck(int value) {
        if (this.luck != value) {
            this.luck = value;
        }
    }

    public final void setGold(int value) {
        if (this.gold != value) {
            this.gold = value;
        }
    }

    public final void setEncounterMin(int value) {
        if (this.encounterMin != value) {
            this.encounterMin = value;
        }
    }

    public final void setEncounterBonus(int value) {
        if (this.encounterBonus != value) {
            this.encounterBonus = value;
        }
    }

    public final void setStepCount(int value) {
        if (this.stepCount != value) {
            this.stepCount = value;
        }
    }

    public final void setMapId(int value) {
        if (this.mapId != value) {
            this.mapId = value;
        }
    }
}
