/*
 * Reads a saved block made of typed sections. parse rebuilds another save's monsters into entries,
 * units and party, and loads the shared ActorRegistry table. parseAt only pulls summary values
 * from a block starting at a given offset: header names and looks, level, gold, and counts of
 * monsters, flags and bits. Both walk a type table, then sections framed as a version byte, a
 * 4-byte size, the body and one trailing byte; a version of 0 stands alone. parse also updates
 * MapData, parseAt writes PartyData.itemFlagsCopy, and releaseEntries frees the entries'
 * callbacks.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Unit;

public final class StateDecoder
{
    String title;
    String name;
    int level;
    int gold;
    int experience;
    int hp;
    int mp;
    int attack;
    int sex;
    int hairType;
    int hairPalette;
    int clothesType;
    int clothesPalette;
    int faceType;
    int facePalette;
    /**
     * Five stat bytes, filled by section 2 or 35.
     */
    int[] stats = new int[5];
    /**
     * At most 29 monsters are kept; parse stops reading records at this length, and units is sized
     * to match.
     */
    PendingRequest[] entries = new PendingRequest[29];
    /**
     * In parse, the number of entries filled. In parseAt, the sum of the count bytes of sections 5
     * and 16, with no cap at 29.
     */
    public int entryCount;
    /**
     * Sum of the count bytes of the section types in parseAt's long case list.
     */
    int extraCount;
    short[] shortValues = new short[6];
    private short[] shortValuesAlt = new short[6];
    private byte[] byteValues = new byte[7];
    /**
     * First byte of each of the three byte pairs near the end of section 34 or 39.
     */
    int[] sectionSizes = new int[3];
    /**
     * Set by whichever of sections 7, 17 and 151 comes last: the number of non-zero entries in
     * group 30.
     */
    int flagCount;
    /**
     * Holds the number of non-zero bytes that section 9 finds.
     */
    int zeroCount;
    /**
     * Set bits found by section 8 or 18.
     */
    int bitCount;
    /**
     * The other save's monsters as the field shows them (Util.getUnits outside battle mode), one
     * unit per entry, and its party: three indexes into units, 255 for an empty place.
     */
    public Unit[] units = new Unit[29];
    public int[] party = {255, 255, 255};
    /** Util.getShorts' counterpart of PartyData.unitSlots. */
    public short[] unitSlots = new short[6];

    public StateDecoder() {
    }

    // The block starts with a table of section types at offset 14; each section body is
    // prefixed by a version byte and a size, and followed by one trailing byte.
    public final int parse(final byte[] array) {
        // The section count is the byte at 13. Example: a count of 3 puts the types at 14 to 16
        // and the first version byte at 3 + 14 + 4 = 21, four bytes past the type table.
        final short sectionCount = ByteUtils.readUnsignedByte(array, 13);
        int typeOffset = 14;
        int dataOffset = sectionCount + 14 + 4;
        // Drops the previous load's entries, recycling each callback first, so nothing from an
        // earlier parse survives into this one.
        this.entryCount = 0;
        for (int i = 0; i < 29; ++i) {
            if (this.entries[i] != null) {
                if (this.entries[i].callback != null) {
                    this.entries[i].callback.recycle();
                    this.entries[i].callback = null;
                }
                this.entries[i] = null;
            }
        }
        // The shared table is emptied with notifyOnChange off, and the flag is set back to true
        // afterwards; section 144 refills it the same way.
        ActorRegistry.sharedTable.notifyOnChange = false;
        ActorRegistry.sharedTable.clear();
        ActorRegistry.sharedTable.notifyOnChange = true;
        for (int j = 0; j < sectionCount; ++j) {
            final short sectionType = ByteUtils.readUnsignedByte(array, typeOffset);
            ++typeOffset;
            final short sectionVersion = ByteUtils.readUnsignedByte(array, dataOffset);
            ++dataOffset;
            // A version of 0 marks an absent section: only its version byte is consumed, and no
            // size or body follows.
            if (sectionVersion != 0) {
                final int bodySize = ByteUtils.readInt(array, dataOffset);
                final int bodyOffset = dataOffset + 4;
                switch (sectionType) {
                    case 5:
                    case 16: {
                        // Sections 5 and 16 both append to the same entries, so their combined
                        // total is capped at 29. Records past the cap are left unread, and the
                        // size-based jump below steps over them.
                        final short count = ByteUtils.readUnsignedByte(array, bodyOffset);
                        int n = bodyOffset + 1;
                        for (int k = 0; k < count && this.entryCount < this.entries.length; ++k) {
                            // Each record is 85 bytes: kind and index, a request index, an 11-byte
                            // name, grade, six shorts, five flag bytes, five shorts, two ints,
                            // four equipment and four learned item bytes, generation, and two
                            // parents each with an 11-byte name and a 2-byte id.
                            final short kind = ByteUtils.readUnsignedByte(array, n);
                            final short index = ByteUtils.readUnsignedByte(array, n + 1);
                            n += 2;
                            final PendingRequest pendingRequest = new PendingRequest();
                            final Character character = new Character(Character.getByKindAndIndex(kind, index));
                            pendingRequest.source = character;
                            this.entries[this.entryCount++] = pendingRequest;
                            pendingRequest.index = ByteUtils.readUnsignedByte(array, n++);
                            // Names are a length byte followed by a fixed 10-byte area. The step
                            // of 11 is taken whatever the length, so a short name still leaves the
                            // next field at the same place.
                            pendingRequest.text = ServerUtil.decodeSjis(array, n + 1, ByteUtils.readUnsignedByte(array, n));
                            n += 11;
                            character.grade = ByteUtils.readUnsignedByte(array, n++);
                            character.strength = ByteUtils.readShort(array, n);
                            character.stamina = ByteUtils.readShort(array, n + 2);
                            character.agility = ByteUtils.readShort(array, n + 4);
                            character.intelligence = ByteUtils.readShort(array, n + 6);
                            character.vitality = ByteUtils.readShort(array, n + 8);
                            character.spirit = ByteUtils.readShort(array, n + 10);
                            n += 12;
                            for (int l = 0; l < 5; ++l) {
                                character.savedFlags[l] = (byte) ByteUtils.readUnsignedByte(array, n++);
                            }
                            // lastSeenLevel takes the character's level as it stands after
                            // construction; no level is read from the record.
                            character.lastSeenLevel = character.level;
                            for (int l = 0; l < 5; ++l) {
                                character.recentIds[l] = ByteUtils.readShort(array, n);
                                n += 2;
                            }
                            character.expGained = ByteUtils.readInt(array, n);
                            character.expTarget = ByteUtils.readInt(array, n + 4);
                            n += 8;
                            for (int l = 0; l < 4; ++l) {
                                // Equipment goes through equipOne one item at a time, while the
                                // learned slots below are set directly.
                                character.equipOne(ItemData.get(ByteUtils.readUnsignedByte(array, n++)));
                            }
                            for (int l = 0; l < 4; ++l) {
                                character.learned[l] = ItemData.get(ByteUtils.readUnsignedByte(array, n++));
                            }
                            character.generation = ByteUtils.readUnsignedByte(array, n++);
                            character.parent1Name = ServerUtil.decodeSjis(array, n + 1, ByteUtils.readUnsignedByte(array, n));
                            n += 11;
                            // Parent ids are two bytes, high byte first: 0x01 then 0x2C gives 256
                            // + 44 = 300.
                            character.parent1Id = ByteUtils.readUnsignedByte(array, n++) << 8;
                            character.parent1Id |= ByteUtils.readUnsignedByte(array, n++);
                            character.parent2Name = ServerUtil.decodeSjis(array, n + 1, ByteUtils.readUnsignedByte(array, n));
                            n += 11;
                            character.parent2Id = ByteUtils.readUnsignedByte(array, n++) << 8;
                            character.parent2Id |= ByteUtils.readUnsignedByte(array, n++);
                        }
                        break;
                    }
                    case 144: {
                        final SparseTable table = ActorRegistry.sharedTable;
                        int m = bodyOffset;
                        // From version 2 on, 33 bytes come before the table data, and the start
                        // offset m skips them.
                        if (sectionVersion >= 2) {
                            m = bodyOffset + 33;
                        }
                        table.notifyOnChange = false;
                        table.readFrom(array, m);
                        table.notifyOnChange = true;
                        break;
                    }
                    default:
                        break;
                }
                // The body size, not how far the switch read, sets where the section ends, so
                // unhandled types and partly read bodies are stepped over. The next version byte
                // sits one past end.
                final int end = bodyOffset + bodySize;
                ByteUtils.readByte(array, end);
                dataOffset = end + 1;
            }
        }
        // Runs after every section, so layer 0 sees the table as section 144 left it, or empty if
        // no such section came.
        MapData.updateLayer(0, ActorRegistry.sharedTable);
        MapData.updateLayerStats(0);
        // Stats are recalculated only once all sections are read; the loop stops at the first
        // empty entry.
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.entries[i] == null) {
                break;
            }
            EquipMenu.recalcStats(this.entries[i].source);
        }
        // units is rebuilt from scratch: one Unit per entry, taking the entry's text as name, its
        // character as data and the character's serial as id. The remaining places are left null.
        for (int i = 0; i < this.units.length; ++i) {
            this.units[i] = null;
            if (i < this.entryCount) {
                this.units[i] = new Unit();
                this.units[i].name = this.entries[i].text;
                this.units[i].data = this.entries[i].source;
                this.units[i].id = this.entries[i].source.serial;
            }
        }
        // The first monsters of the list walk as the party, as block 5 of the own save keeps them.
        for (int i = 0; i < 3; ++i) {
            this.party[i] = i < this.entryCount ? i : 255;
        }
        // Bytes taken from the count byte at 13 to just past the last section.
        return dataOffset - 13;
    }

    /**
     * Reads only summary values and counts; it neither fills entries nor touches the shared table.
     */
    public final int parseAt(final byte[] array, final int n) {
        short length = 0;
        // length and sizes outlive a single section, so section 151 uses the group sizes read by
        // the last of 17, 18 or 150 before it. With none of these, length stays 0 and 151 reads
        // nothing.
        int[] sizes = null;
        // Here the count sits at n and the type table right after it. For n = 100 and 3 sections,
        // the types are at 101 to 103 and the first version byte at 108.
        final short sectionCount = ByteUtils.readUnsignedByte(array, n);
        int typeOffset = n + 1;
        this.entryCount = 0;
        this.extraCount = 0;
        int dataOffset = typeOffset + sectionCount + 4;
        for (int i = 0; i < sectionCount; ++i) {
            final short sectionType = ByteUtils.readUnsignedByte(array, typeOffset);
            ++typeOffset;
            final short sectionVersion = ByteUtils.readUnsignedByte(array, dataOffset);
            ++dataOffset;
            if (sectionVersion != 0) {
                final int bodySize = ByteUtils.readInt(array, dataOffset);
                final int bodyOffset = dataOffset + 4;
                switch (sectionType) {
                    // The town name (title), the player's name and the seven looks bytes, as in
                    // the save's header. Title and name each use a length byte plus a fixed
                    // 10-byte area, so each takes 11 bytes.
                    case 0: {
                        final short titleLength = ByteUtils.readUnsignedByte(array, bodyOffset);
                        int p = bodyOffset + 1;
                        this.title = ServerUtil.decodeSjis(array, p, titleLength);
                        p += 10;
                        final short nameLength = ByteUtils.readUnsignedByte(array, p);
                        ++p;
                        this.name = ServerUtil.decodeSjis(array, p, nameLength);
                        p += 10;
                        this.sex = ByteUtils.readUnsignedByte(array, p++);
                        this.hairType = ByteUtils.readUnsignedByte(array, p++);
                        this.hairPalette = ByteUtils.readUnsignedByte(array, p++);
                        this.clothesType = ByteUtils.readUnsignedByte(array, p++);
                        this.clothesPalette = ByteUtils.readUnsignedByte(array, p++);
                        this.faceType = ByteUtils.readUnsignedByte(array, p);
                        this.facePalette = ByteUtils.readUnsignedByte(array, p + 1);
                        break;
                    }
                    case 2: {
                        // Layout: level byte, gold int, 15 skipped bytes, experience byte, hp int,
                        // one skipped byte, mp byte, attack int, then five stat bytes. Section 35
                        // matches, except that level, experience and mp are shorts.
                        this.level = ByteUtils.readUnsignedByte(array, bodyOffset);
                        int p = bodyOffset + 1;
                        this.gold = ByteUtils.readInt(array, p);
                        p = p + 4 + 1 + 2 + 4 + 4 + 4;
                        this.experience = ByteUtils.readUnsignedByte(array, p++);
                        this.hp = ByteUtils.readInt(array, p);
                        p = p + 4 + 1;
                        this.mp = ByteUtils.readUnsignedByte(array, p++);
                        this.attack = ByteUtils.readInt(array, p);
                        p += 4;
                        for (int j = 0; j < 5; ++j) {
                            this.stats[j] = ByteUtils.readUnsignedByte(array, p++);
                        }
                        break;
                    }
                    case 5:
                    case 16: {
                        // Only the count byte is read; no entries are built here.
                        this.entryCount += ByteUtils.readUnsignedByte(array, bodyOffset);
                        break;
                    }
                    case 6:
                    case 13:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 210:
                    case 211:
                    case 212:
                    case 213:
                    case 214:
                    case 215:
                    case 216:
                    case 217:
                    case 218:
                    case 219:
                    case 220:
                    case 221:
                    case 222:
                    case 223:
                    case 224:
                    case 225:
                    case 226:
                    case 227:
                    case 228:
                    case 229:
                    case 230:
                    case 231:
                    case 232:
                    case 233:
                    case 234:
                    case 235:
                    case 236:
                    case 237:
                    case 238:
                    case 239:
                    case 240:
                    case 241:
                    case 242:
                    case 243:
                    case 244:
                    case 245:
                    case 246:
                    case 247:
                    case 248:
                    case 249: {
                        this.extraCount += ByteUtils.readUnsignedByte(array, bodyOffset);
                        break;
                    }
                    case 7: {
                        // Only group 30 is counted; the others are skipped.
                        this.flagCount = 0;
                        int p = bodyOffset;
                        // Groups hold one byte per entry, with fixed sizes from
                        // BitUtil.groupSizes. Group 30 therefore starts at the sum of the sizes of
                        // groups 0 to 29.
                        for (int k = 0; k < 100; ++k) {
                            if (k == 30) {
                                for (int l = 0; l < BitUtil.groupSizes[k]; ++l) {
                                    if (ByteUtils.readUnsignedByte(array, p) > 0) {
                                        ++this.flagCount;
                                    }
                                    ++p;
                                }
                            }
                            else {
                                p += BitUtil.groupSizes[k];
                            }
                        }
                        break;
                    }
                    case 8: {
                        // Counts set bits, packed eight to a byte.
                        this.bitCount = 0;
                        // Entries are read low bit first, and the bit position carries across
                        // group boundaries. With groups of 3 and 7, the second group spans bits 3
                        // to 7 of the first byte and bits 0 to 1 of the next.
                        int bit = 0;
                        int p = bodyOffset;
                        for (int k = 0; k < 100; ++k) {
                            for (int l = 0; l < BitUtil.groupSizes[k]; ++l) {
                                if ((ByteUtils.readUnsignedByte(array, p) & 1 << bit) != 0) {
                                    ++this.bitCount;
                                }
                                if (++bit >= 8) {
                                    bit = 0;
                                    ++p;
                                }
                            }
                        }
                        break;
                    }
                    case 9: {
                        this.zeroCount = 0;
                        int p = bodyOffset;
                        // The body is split into 11 equal groups of bodySize / 11 bytes. With a
                        // size of 25, each group has 2 bytes, so only 22 bytes are looked at.
                        for (int k = 0; k < 11; ++k) {
                            for (int l = 0; l < bodySize / 11; ++l) {
                                if (ByteUtils.readUnsignedByte(array, p) != 0) {
                                    ++this.zeroCount;
                                }
                                ++p;
                            }
                        }
                        break;
                    }
                    case 17: {
                        this.flagCount = 0;
                        // Unlike section 7, the group count and each group's size come first in
                        // the body, one byte each, and the flags follow. With fewer than 31
                        // groups, nothing is counted.
                        length = ByteUtils.readUnsignedByte(array, bodyOffset);
                        int p = bodyOffset + 1;
                        sizes = new int[length];
                        for (int k = 0; k < length; ++k) {
                            sizes[k] = ByteUtils.readUnsignedByte(array, p);
                            ++p;
                        }
                        for (int k = 0; k < length; ++k) {
                            if (k == 30) {
                                for (int l = 0; l < sizes[k]; ++l) {
                                    if (ByteUtils.readUnsignedByte(array, p) > 0) {
                                        ++this.flagCount;
                                    }
                                    ++p;
                                }
                            }
                            else {
                                p += sizes[k];
                            }
                        }
                        break;
                    }
                    case 18: {
                        this.bitCount = 0;
                        int bit = 0;
                        // Same bit walk as section 8, over group sizes read from the body.
                        length = ByteUtils.readUnsignedByte(array, bodyOffset);
                        int p = bodyOffset + 1;
                        sizes = new int[length];
                        for (int k = 0; k < length; ++k) {
                            sizes[k] = ByteUtils.readUnsignedByte(array, p);
                            ++p;
                        }
                        for (int k = 0; k < length; ++k) {
                            for (int l = 0; l < sizes[k]; ++l) {
                                if ((ByteUtils.readUnsignedByte(array, p) & 1 << bit) != 0) {
                                    ++this.bitCount;
                                }
                                if (++bit >= 8) {
                                    bit = 0;
                                    ++p;
                                }
                            }
                        }
                        break;
                    }
                    case 34: {
                        // Skips 25 bytes (1 + 4 + 12 + 4 + 4) to reach the two runs of six shorts.
                        int p = bodyOffset + 1 + 4 + 12 + 4 + 4;
                        for (int k = 0; k < 6; ++k) {
                            this.shortValues[k] = ByteUtils.readShort(array, p);
                            p += 2;
                        }
                        for (int k = 0; k < 6; ++k) {
                            this.shortValuesAlt[k] = ByteUtils.readShort(array, p);
                            p += 2;
                        }
                        // Six of byteValues' seven places are filled.
                        for (int k = 0; k < 6; ++k) {
                            this.byteValues[k] = ByteUtils.readByte(array, p);
                            ++p;
                            // Each value is also copied into the shared PartyData table as
                            // it is read.
                            PartyData.itemFlagsCopy[k] = this.byteValues[k];
                        }
                        // One byte and then 26 more are skipped to reach two blobs, each an int
                        // length followed by that many bytes. A length of 0 or less moves nothing
                        // past the int.
                        ++p;
                        p = p + 1 + 1 + 4 + 4 + 1 + 1 + 1 + 1 + 4 + 4 + 4;
                        final int firstLength = ByteUtils.readInt(array, p);
                        p += 4;
                        if (firstLength > 0) {
                            p += firstLength;
                        }
                        final int secondLength = ByteUtils.readInt(array, p);
                        p += 4;
                        if (secondLength > 0) {
                            p += secondLength;
                        }
                        // Three byte pairs close the part read here; only the first byte of each
                        // pair is kept.
                        for (int k = 0; k < 3; ++k) {
                            this.sectionSizes[k] = ByteUtils.readUnsignedByte(array, p);
                            ++p;
                            ++p;
                        }
                        break;
                    }
                    case 35: {
                        this.level = ByteUtils.readShort(array, bodyOffset);
                        int p = bodyOffset + 2;
                        this.gold = ByteUtils.readInt(array, p);
                        p = p + 4 + 1 + 2 + 4 + 4 + 4;
                        this.experience = ByteUtils.readShort(array, p);
                        p += 2;
                        this.hp = ByteUtils.readInt(array, p);
                        p = p + 4 + 1;
                        this.mp = ByteUtils.readShort(array, p);
                        p += 2;
                        this.attack = ByteUtils.readInt(array, p);
                        p += 4;
                        for (int k = 0; k < 5; ++k) {
                            this.stats[k] = ByteUtils.readUnsignedByte(array, p++);
                        }
                        break;
                    }
                    case 39: {
                        int p = bodyOffset + 1 + 4 + 12 + 4 + 4;
                        for (int k = 0; k < 6; ++k) {
                            this.shortValues[k] = ByteUtils.readShort(array, p);
                            p += 2;
                        }
                        for (int k = 0; k < 6; ++k) {
                            this.shortValuesAlt[k] = ByteUtils.readShort(array, p);
                            p += 2;
                        }
                        for (int k = 0; k < 6; ++k) {
                            this.byteValues[k] = ByteUtils.readByte(array, p);
                            ++p;
                            PartyData.itemFlagsCopy[k] = this.byteValues[k];
                        }
                        // Section 39 has one byte more here than 34, and one more in the skip that
                        // follows, so its blobs start two bytes later.
                        p += 2;
                        p = p + 2 + 1 + 4 + 4 + 1 + 1 + 1 + 1 + 4 + 4 + 4;
                        final int firstLength = ByteUtils.readInt(array, p);
                        p += 4;
                        if (firstLength > 0) {
                            p += firstLength;
                        }
                        final int secondLength = ByteUtils.readInt(array, p);
                        p += 4;
                        if (secondLength > 0) {
                            p += secondLength;
                        }
                        for (int k = 0; k < 3; ++k) {
                            this.sectionSizes[k] = ByteUtils.readUnsignedByte(array, p);
                            ++p;
                            ++p;
                        }
                        break;
                    }
                    case 150: {
                        // Stores the group sizes for a later section 151 and counts nothing
                        // itself.
                        length = ByteUtils.readUnsignedByte(array, bodyOffset);
                        int p = bodyOffset + 1;
                        sizes = new int[length];
                        for (int k = 0; k < length; ++k) {
                            sizes[k] = ByteUtils.readUnsignedByte(array, p);
                            ++p;
                        }
                        break;
                    }
                    case 151: {
                        // Uses the group sizes read by section 150; entries are two bytes wide.
                        this.flagCount = 0;
                        // Each entry is a two-byte short, counted when positive, so a group of 5
                        // takes 10 bytes.
                        int p = bodyOffset;
                        for (int k = 0; k < length; ++k) {
                            if (k == 30) {
                                for (int l = 0; l < sizes[k]; ++l) {
                                    if (ByteUtils.readShort(array, p) > 0) {
                                        ++this.flagCount;
                                    }
                                    p += 2;
                                }
                            }
                            else {
                                p += sizes[k] * 2;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                final int end = bodyOffset + bodySize;
                ByteUtils.readByte(array, end);
                dataOffset = end + 1;
            }
        }
        // Bytes taken from the count byte at n to just past the last section.
        return dataOffset - n;
    }

    /**
     * Recycles the callbacks but, unlike parse, leaves the entries themselves in place.
     */
    public final void releaseEntries() {
        for (int i = 0; i < 29; ++i) {
            if (this.entries[i] != null && this.entries[i].callback != null) {
                this.entries[i].callback.recycle();
                this.entries[i].callback = null;
            }
        }
    }
}
