/*
 * Decodes the request list into ActorRegistry.requests and party, and provides readItem, which
 * ItemBlockReader uses too. readItem parses one fixed-layout entry: kind and subKind pick a
 * Character template, then come a name, grade, six stats, flags, recent ids, experience, four
 * equipped and four learned items, a generation and two parents. Names use 10-byte fields. read
 * first recycles and drops all 29 existing requests, then reads a count byte and that many
 * entries.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class ItemListReader extends DataReader {
    /**
     * Each entry takes 85 bytes: 4 single bytes around a 10-byte name, grade, 12 bytes of stats, 5
     * flags, 10 bytes of ids, 8 of experience, 8 item bytes, then generation and two parents of 13
     * bytes each.
     */
    public static int readItem(byte[] data, int offset, PendingRequest item) {
        short kind = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        short subKind = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        // item.source and the local character are the same new object, built from the template
        // that kind and subKind select.
        Character character = item.source = new Character(Character.getByKindAndIndex(kind, subKind));
        item.index = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        short textLen = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        // Only textLen bytes are decoded, but the offset always moves 10, so a 4-byte name leaves
        // 6 bytes of padding skipped.
        item.text = ServerUtil.decodeSjis(data, offset, textLen);
        offset += 10;
        item.source.grade = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        item.source.strength = ByteUtils.readShort(data, offset);
        offset += 2;
        item.source.stamina = ByteUtils.readShort(data, offset);
        offset += 2;
        item.source.agility = ByteUtils.readShort(data, offset);
        offset += 2;
        item.source.intelligence = ByteUtils.readShort(data, offset);
        offset += 2;
        item.source.vitality = ByteUtils.readShort(data, offset);
        offset += 2;
        item.source.spirit = ByteUtils.readShort(data, offset);
        offset += 2;

        for (int k = 0; k < 5; k++) {
            item.source.savedFlags[k] = (byte)ByteUtils.readUnsignedByte(data, offset);
            offset += 1;
        }

        // lastSeenLevel takes the level of the new Character, a field this method does not read
        // from the input.
        item.source.lastSeenLevel = character.level;

        for (int k = 0; k < 5; k++) {
            item.source.recentIds[k] = ByteUtils.readShort(data, offset);
            offset += 2;
        }

        item.source.expGained = ByteUtils.readInt(data, offset);
        offset += 4;
        item.source.expTarget = ByteUtils.readInt(data, offset);
        offset += 4;

        for (int k = 0; k < 4; k++) {
            // Equipped items go through equipOne one at a time in input order, while learned items
            // below are stored directly by slot.
            item.source.equipOne(ItemData.get(ByteUtils.readUnsignedByte(data, offset)));
            offset += 1;
        }

        for (int k = 0; k < 4; k++) {
            item.source.learned[k] = ItemData.get(ByteUtils.readUnsignedByte(data, offset));
            offset += 1;
        }

        item.source.generation = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        textLen = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        item.source.parent1Name = ServerUtil.decodeSjis(data, offset, textLen);
        offset += 10;
        // Parent ids are two bytes, high byte first: 0x01 then 0x2C give 300.
        item.source.parent1Id = ByteUtils.readUnsignedByte(data, offset) << 8;
        offset += 1;
        item.source.parent1Id |= ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        textLen = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        item.source.parent2Name = ServerUtil.decodeSjis(data, offset, textLen);
        offset += 10;
        item.source.parent2Id = ByteUtils.readUnsignedByte(data, offset) << 8;
        offset += 1;
        item.source.parent2Id |= ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        // Stats are recalculated only after all fields, including the equipped items, are in
        // place.
        EquipMenu.recalcStats(item.source);
        return offset;
    }

    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        // A request's callback is recycled and cleared before the request itself is dropped.
        for (int k = 0; k < 29; k++) {
            if (ActorRegistry.requests[k] != null) {
                if (ActorRegistry.requests[k].callback != null) {
                    ActorRegistry.requests[k].callback.recycle();
                    ActorRegistry.requests[k].callback = null;
                }

                ActorRegistry.requests[k] = null;
            }
        }

        ActorRegistry.requestCount = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        // A count above the array length returns -1 before any entry is read.
        if (ActorRegistry.requestCount > ActorRegistry.requests.length) {
            return -1;
        }
        // The game's party list holds the same monsters (block 16 adds those from 15 on).
        ActorRegistry.partyCount = ActorRegistry.requestCount;

        for (int k = 0; k < ActorRegistry.requestCount; k++) {
            PendingRequest item = new PendingRequest();
            ActorRegistry.requests[k] = item;
            offset = readItem(data, offset, item);
            // Each party slot gets the entry derived from the request at the same position.
            ActorRegistry.party[k] = ActorRegistry.entryOf(item);
            if (offset < 0) {
                offset = -1;
                break;
            }
        }

        return offset;
    }
}
