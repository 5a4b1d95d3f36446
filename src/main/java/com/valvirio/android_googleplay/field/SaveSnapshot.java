/*
 * Holds a slot, a step and four texts that start empty. encodeSnapshot writes gold, item counts,
 * party and storage monster data and play records into a buffer in one fixed order. It returns
 * ServerUtil.md5Hex of the bytes written, so any change to the fields or their order gives a
 * different hash.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class SaveSnapshot {

    private boolean initialized = false;
    int slot;
    int step;
    String nameText;
    String subText;
    String detailText;
    String footerText;

    public SaveSnapshot() {
        this.setSlot(0);
        this.setStep(0);
        this.nameText = "";
        this.subText = "";
        this.detailText = "";
        this.footerText = "";
        this.initialized = true;
    }

    /**
     * Only kind 0 writes anything; any other kind hashes zero bytes. The fixed header is gold as
     * an int at 0, stage as a byte at 4, medals as a short at 5 and counter 0 as a short at 7.
     */
    public static String encodeSnapshot(int kind) {
        int length = 0;
        byte[] buf = new byte[8192];
        switch (kind) {
            case 0:
                Util.writeInt(buf, 0, PartyData.gold);
                Util.writeByte(buf, 4, PartyData.stage);
                Util.writeShort(buf, 5, PartyData.medals);
                Util.writeShort(buf, 7, ActorRegistry.counters.getValue(0));
                int pos = 9;

                int i;
                // After this loop, pos is 9 plus 2 per item. Example: N items, 2 in the party and
                // 3 stored end at 9 + 2N + 2 + 10 + 5 + 5 + 21 = 52 + 2N bytes.
                for (i = 0; i < BitUtil.count(); ++i) {
                    Util.writeShort(buf, pos, ActorRegistry.items[i].count);
                    pos += 2;
                }

                Util.writeByte(buf, pos, ActorRegistry.partyCount);
                pos++;
                Util.writeByte(buf, pos, ActorRegistry.storedCount);
                pos++;

                // Each group lists the party entries first, then the stored ones: keys as shorts,
                // then index bytes, then generation bytes.
                for (i = 0; i < ActorRegistry.partyCount; ++i) {
                    Util.writeShort(buf, pos, ActorRegistry.partyMonsters[i].source.key());
                    pos += 2;
                }

                for (i = 0; i < ActorRegistry.storedCount; ++i) {
                    Util.writeShort(buf, pos, ActorRegistry.storedMonsters[i].source.key());
                    pos += 2;
                }

                for (i = 0; i < ActorRegistry.partyCount; ++i) {
                    Util.writeByte(buf, pos, ActorRegistry.partyMonsters[i].index);
                    pos++;
                }

                for (i = 0; i < ActorRegistry.storedCount; ++i) {
                    Util.writeByte(buf, pos, ActorRegistry.storedMonsters[i].index);
                    pos++;
                }

                for (i = 0; i < ActorRegistry.partyCount; ++i) {
                    Util.writeByte(buf, pos, ActorRegistry.partyMonsters[i].source.generation);
                    pos++;
                }

                for (i = 0; i < ActorRegistry.storedCount; ++i) {
                    Util.writeByte(buf, pos, ActorRegistry.storedMonsters[i].source.generation);
                    pos++;
                }

                Util.writeInt(buf, pos, PartyData.playTime);
                pos += 4;
                Util.writeInt(buf, pos, PartyData.totalExp);
                pos += 4;
                Util.writeByte(buf, pos, BattleSettings.getLevel());
                pos++;
                Util.writeInt(buf, pos, PartyData.battleWins);
                pos += 4;
                Util.writeInt(buf, pos, PartyData.scoutCount);
                pos += 4;
                Util.writeInt(buf, pos, PartyData.fusionCount);
                pos += 4;
                length = pos;
                break;
            default:
                break;
        }

        return ServerUtil.md5Hex(buf, length);
    }

    public final void setSlot(int slot) {
        if (this.slot != slot) {
            this.slot = slot;
        }

    }

    public final void setStep(int step) {
        if (this.step != step) {
            this.step = step;
        }

    }
}
