/*
 * Holds one party record: five counters (gold, play time, steps, battles, save count), four member
 * slots kept as eight parallel arrays indexed 0 to 3, and three party slots with an id and a level
 * each. The setters store a value only when it differs and then report change 147 to
 * ActorRegistry, while the reorder methods write the arrays directly. countSlots gives the byte
 * size that writeTo produces when it lays the record into a buffer, and applyToGameState copies
 * three counters and an average level into BattleController.playerStats.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * Party record with four member slots (id -1 = empty) and three party slots (255 = empty). Setters
 * notify ActorRegistry after construction.
 */
public final class PartyRecord {
    int playTime;
    int gold;
    int[] memberIds;
    /**
     * Gate for markDirty: the constructor leaves it false while it sets defaults and turns it true
     * as its last step.
     */
    boolean dirty = false;
    int battles;
    int saveCount;
    /**
     * Indices into ActorRegistry.party, as countMembers reads them; 255 marks an empty slot, which
     * findEmptyPartySlot looks for.
     */
    public int[] partyIds;
    int[] memberHp;
    public int[] partyLevels;
    int[] memberMp;
    int steps;
    int[] memberLevels;
    String[] memberTitles;
    String[] memberNames;
    int[] memberExp;
    int[] memberJobs;

    /**
     * dirty is false until the last line. Because of that, the setters called here do not notify.
     */
    public PartyRecord() {
        // gold starts at 0 as an int field, so this call does store -1, while the zero counters
        // below compare equal and write nothing.
        setGold(-1);
        setPlayTime(0);
        setSteps(0);
        setBattles(0);
        setSaveCount(0);
        this.memberIds = new int[4];
        this.memberNames = new String[4];
        this.memberTitles = new String[4];
        this.memberLevels = new int[4];
        this.memberHp = new int[4];
        this.memberMp = new int[4];
        this.memberExp = new int[4];
        this.memberJobs = new int[4];
        for (int i = 0; i < 4; i++) {
            this.memberIds[i] = -1;
            this.memberNames[i] = "";
            this.memberTitles[i] = "";
        }
        // The party arrays start as zeros, so each setter call below stores 255 for both id and
        // level.
        this.partyIds = new int[3];
        this.partyLevels = new int[3];
        for (int i2 = 0; i2 < 3; i2++) {
            setPartyId(i2, 255);
            setPartyLevel(i2, 255);
        }
        // From here on, any setter that changes a value reports change 147.
        this.dirty = true;
    }

    /**
     * Does nothing until the constructor has finished.
     */
    private void markDirty() {
        if (!this.dirty) {
            return;
        }
        // Every setter funnels through here, so all of them report the same change number.
        ActorRegistry.notifyChange(147);
    }

    /**
     * Byte size of writeTo's output: 20 header bytes; per member 11 + name + title SJIS bytes; 2
     * per party slot. Four 2-byte names with empty titles give 20 + 52 + 6 = 78.
     */
    public final int countSlots() {
        int total = 20;
        for (int i = 0; i < 4; i++) {
            // Each member adds a 4-byte id, a length byte and the name bytes, a length byte and
            // the title bytes, then five single bytes for level, HP, MP, experience and job.
            total = 4 + total;
            total = 1 + total + ServerUtil.encodeSjis(this.memberNames[i]).length + 1 + ServerUtil.encodeSjis(this.memberTitles[i]).length + 1 + 1 + 1 + 1 + 1;
        }
        // Each party slot adds its id byte and its level byte.
        for (int i2 = 0; i2 < 3; i2++) {
            total++;
            total++;
        }
        return total;
    }

    /**
     * Header ints go to 5..21, and members start at offset + 20. With offset 5 these meet, and the
     * result equals countSlots().
     */
    public final int writeTo(byte[] buffer, int offset) {
        int pos = offset;
        // The five header ints sit at fixed positions 5 to 24, whatever offset is passed.
        Util.writeInt(buffer, 5, this.gold);
        Util.writeInt(buffer, 9, this.playTime);
        Util.writeInt(buffer, 13, this.steps);
        Util.writeInt(buffer, 17, this.battles);
        Util.writeInt(buffer, 21, this.saveCount);
        // Members begin after the 20 header bytes counted from offset.
        int pos2 = pos + 4 + 4 + 4 + 4 + 4;
        for (int i = 0; i < 4; i++) {
            Util.writeInt(buffer, pos2, this.memberIds[i]);
            pos2 += 4;
            // Each string is written as a one-byte length followed by its SJIS bytes.
            byte[] nameBytes = ServerUtil.encodeSjis(this.memberNames[i]);
            int nameLen = ServerUtil.encodeSjis(this.memberNames[i]).length;
            Util.writeByte(buffer, pos2, nameLen);
            pos2++;
            ByteUtils.copyArray(buffer, pos2, nameBytes, 0, nameLen);
            pos2 += nameLen;
            byte[] titleBytes = ServerUtil.encodeSjis(this.memberTitles[i]);
            int titleLen = ServerUtil.encodeSjis(this.memberTitles[i]).length;
            Util.writeByte(buffer, pos2, titleLen);
            pos2++;
            ByteUtils.copyArray(buffer, pos2, titleBytes, 0, titleLen);
            pos2 += titleLen;
            // Level, HP, MP, experience and job each take one byte through Util.writeByte, in this
            // order, matching the five trailing bytes countSlots counts per member.
            Util.writeByte(buffer, pos2, this.memberLevels[i]);
            pos2++;
            Util.writeByte(buffer, pos2, this.memberHp[i]);
            pos2++;
            Util.writeByte(buffer, pos2, this.memberMp[i]);
            pos2++;
            Util.writeByte(buffer, pos2, this.memberExp[i]);
            pos2++;
            Util.writeByte(buffer, pos2, this.memberJobs[i]);
            pos2++;
        }
        // The three party slots follow the members as id byte then level byte, slot 0 first.
        for (int i2 = 0; i2 < 3; i2++) {
            Util.writeByte(buffer, pos2, this.partyIds[i2]);
            pos2++;
            Util.writeByte(buffer, pos2, this.partyLevels[i2]);
            pos2++;
        }
        // The count is taken from position 5, where the header starts.
        return pos2 - 5;
    }

    public final void setGold(int value) {
        // Equal values are skipped, so setting the same gold again sends no change notice; every
        // setter below works the same way.
        if (this.gold != value) {
            this.gold = value;
            markDirty();
        }
    }

    public final void setMemberId(int index, int value) {
        if (this.memberIds[index] != value) {
            this.memberIds[index] = value;
            markDirty();
        }
    }

    /**
     * Only the value 255 counts as empty here.
     */
    public final int findEmptyPartySlot() {
        for (int i = 0; i < 3; i++) {
            if (this.partyIds[i] == 255) {
                return i;
            }
        }
        return -1;
    }

    public final void setPlayTime(int value) {
        if (this.playTime != value) {
            this.playTime = value;
            markDirty();
        }
    }

    public final void setMemberLevel(int index, int value) {
        if (this.memberLevels[index] != value) {
            this.memberLevels[index] = value;
            markDirty();
        }
    }

    /**
     * Returns 2 as soon as any filled slot's actor has a non-zero state, 1 if all three slots are
     * empty, and 0 otherwise.
     */
    public final int countMembers() {
        int emptySlots = 0;
        for (int i = 0; i < 3; i++) {
            // Each filled id indexes ActorRegistry.party directly, so it must be a valid index
            // there. E.g. slots {3, 255, 255} with party[3].state 0 give 0; with state 1 they give
            // 2.
            int index = this.partyIds[i];
            if (index == 255) {
                emptySlots++;
            } else if (ActorRegistry.party[index].state != 0) {
                return 2;
            }
        }
        return emptySlots >= 3 ? 1 : 0;
    }

    public final void setSteps(int value) {
        if (this.steps != value) {
            this.steps = value;
            markDirty();
        }
    }

    public final void setMemberHp(int index, int value) {
        if (this.memberHp[index] != value) {
            this.memberHp[index] = value;
            markDirty();
        }
    }

    /**
     * Returns 4 when every slot is filled, unlike findEmptyPartySlot, which returns -1.
     */
    public final int findFreeMemberSlot() {
        for (int i = 0; i < 4; i++) {
            // Any negative id counts as free, not only the -1 the constructor stores. E.g. ids {5,
            // -1, 6, -1} give 1.
            if (this.memberIds[i] >= 0) {
                continue;
            } else {
                return i;
            }
        }
        return 4;
    }

    public final void setBattles(int value) {
        if (this.battles != value) {
            this.battles = value;
            markDirty();
        }
    }

    public final void setMemberMp(int index, int value) {
        if (this.memberMp[index] != value) {
            this.memberMp[index] = value;
            markDirty();
        }
    }

    /**
     * Moves slots 0..2 to 1..3, dropping slot 3, and clears slot 0. It copies from the top down so
     * no entry is overwritten before it moves. The direct writes send no notification.
     */
    public final void shiftMembersDown() {
        // E.g. ids {7, 8, 9, 10} become {-1, 7, 8, 9}, with every other member array moving the
        // same way.
        for (int i = 3; i > 0; i--) {
            this.memberIds[i + 0] = this.memberIds[i - 1];
            this.memberNames[i + 0] = this.memberNames[i - 1];
            this.memberTitles[i + 0] = this.memberTitles[i - 1];
            this.memberLevels[i + 0] = this.memberLevels[i - 1];
            this.memberHp[i + 0] = this.memberHp[i - 1];
            this.memberMp[i + 0] = this.memberMp[i - 1];
            this.memberExp[i + 0] = this.memberExp[i - 1];
            this.memberJobs[i + 0] = this.memberJobs[i - 1];
        }
        // Slot 0 gets the constructor's empty values: id -1, empty strings, zero numbers.
        this.memberIds[0] = -1;
        this.memberNames[0] = "";
        this.memberTitles[0] = "";
        this.memberLevels[0] = 0;
        this.memberHp[0] = 0;
        this.memberMp[0] = 0;
        this.memberExp[0] = 0;
        this.memberJobs[0] = 0;
    }

    public final void setSaveCount(int value) {
        if (this.saveCount != value) {
            this.saveCount = value;
            markDirty();
        }
    }

    public final void setMemberExp(int index, int value) {
        if (this.memberExp[index] != value) {
            this.memberExp[index] = value;
            markDirty();
        }
    }

    public final void applyToGameState() {
        // Only battles, play time and steps go across, to stat indices 16, 6 and 7; gold and the
        // save count are not copied.
        BattleController.playerStats[0][16] = this.battles;
        BattleController.playerStats[0][6] = this.playTime;
        BattleController.playerStats[0][7] = this.steps;
        BattleController.playerStats[0][15] = ServerUtil.getAverageLevel(-1);
    }

    public final void setMemberJob(int index, int value) {
        if (this.memberJobs[index] != value) {
            this.memberJobs[index] = value;
            markDirty();
        }
    }

    public final boolean hasMember(int id) {
        // Any id at or past actorCount reports false without scanning.
        if (id >= ActorRegistry.partyCount) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (this.partyIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the entry at index to slot 0 and shifts slots 0..index-1 up by one. Slots after index
     * are untouched, and index 0 leaves the order unchanged. The direct writes send no
     * notification.
     */
    public final void insertMemberAtFront(int index) {
        // The entry is held in locals because the loop below overwrites slot index with slot
        // index-1 whenever index is above 0.
        int id = this.memberIds[index];
        String name = this.memberNames[index];
        String title = this.memberTitles[index];
        int level = this.memberLevels[index];
        int hp = this.memberHp[index];
        int mp = this.memberMp[index];
        int exp = this.memberExp[index];
        int job = this.memberJobs[index];
        // E.g. ids {7, 8, 9, 10} with index 2 become {9, 7, 8, 10}.
        for (int i = index; i > 0; i--) {
            this.memberIds[i + 0] = this.memberIds[i - 1];
            this.memberNames[i + 0] = this.memberNames[i - 1];
            this.memberTitles[i + 0] = this.memberTitles[i - 1];
            this.memberLevels[i + 0] = this.memberLevels[i - 1];
            this.memberHp[i + 0] = this.memberHp[i - 1];
            this.memberMp[i + 0] = this.memberMp[i - 1];
            this.memberExp[i + 0] = this.memberExp[i - 1];
            this.memberJobs[i + 0] = this.memberJobs[i - 1];
        }
        this.memberIds[0] = id;
        this.memberNames[0] = name;
        this.memberTitles[0] = title;
        this.memberLevels[0] = level;
        this.memberHp[0] = hp;
        this.memberMp[0] = mp;
        this.memberExp[0] = exp;
        this.memberJobs[0] = job;
    }

    /**
     * The index is not range-checked: a value outside 0 to 2 throws ArrayIndexOutOfBoundsException
     * at the array access.
     */
    public final void setPartyId(int index, int value) {
        if (this.partyIds[index] != value) {
            this.partyIds[index] = value;
            markDirty();
        }
    }

    public final void setPartyLevel(int index, int value) {
        if (this.partyLevels[index] != value) {
            this.partyLevels[index] = value;
            markDirty();
        }
    }
}
