/*
 * Loads item info records and a string table from a byte buffer, then builds display text for an
 * item into one of four slots. load fills infoEntries and files each under BitUtil.indexOf(itemId)
 * in entriesById. buildInfo looks the item up there and writes lines into texts[index] and
 * counts[index], which getText and getCount read back. load must run before buildInfo, since
 * entriesById and strings start null, and index must be 0..3.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class TextInfo
{

    private static int entryCount;
    private static int stringCount;
    private static ItemData2 infoEntries[];
    /**
     * Sized by BitUtil.count() and indexed by BitUtil.indexOf(itemId). Ids without a record stay
     * null, and buildInfo shows those as unknown.
     */
    private static ItemData2 entriesById[];
    private static String strings[];
    /**
     * counts[i] is the number of lines stored in texts[i], for each of the four slots.
     */
    private static int counts[] = new int[4];
    private static String texts[][] = new String[4][];

    /**
     * Indexed by the fourth value of a type 0 entry, so that value must be 0..2.
     */
    private static final String rarityLabels[] = {
        "\u78ba\u5b9a",
        "\u7a00",
        "\u6975\u7a00"
    };

    public static int getCount( int index )
    {
        return counts[index];
    }

    public static String getText( int index, int line )
    {
        return texts[index][line];
    }

    public static void load( byte[] data )
    {
        ByteStream.setBuffer( data );
        // The header is two shorts, the record count and then the string count; the records
        // follow, then the strings.
        entryCount = ByteStream.readShort();
        stringCount = ByteStream.readShort();
        infoEntries = new ItemData2[entryCount];
        entriesById = new ItemData2[BitUtil.count()];
        strings = new String[stringCount];
        for ( int i = 0; i < entryCount; i ++ ) {
            infoEntries[i] = new ItemData2( (byte)0 );
            infoEntries[i].itemId = ByteStream.readShort();
            infoEntries[i].entryCount = ByteStream.readByte();
            infoEntries[i].entryTypes = new int[infoEntries[i].entryCount];
            infoEntries[i].entryValues = new int[infoEntries[i].entryCount][];
            // Type 0 reads a byte, two shorts and a byte. Types 1 and 2 read nothing and keep a
            // single zero, and type 3 reads one short. Any other type reads nothing and leaves its
            // value array null.
            for ( int j = 0; j < infoEntries[i].entryCount; j ++ ) {
                infoEntries[i].entryTypes[j] = ByteStream.readByte();
                switch ( infoEntries[i].entryTypes[j] ) {
                    case 0:
                        infoEntries[i].entryValues[j] = new int[4];
                        infoEntries[i].entryValues[j][0] = ByteStream.readByte(); // category
                        infoEntries[i].entryValues[j][1] = ByteStream.readShort(); // name index
                        infoEntries[i].entryValues[j][2] = ByteStream.readShort();
                        infoEntries[i].entryValues[j][3] = ByteStream.readByte();
                        break;
                    case 1:
                        infoEntries[i].entryValues[j] = new int[1];
                        break;
                    case 2:
                        infoEntries[i].entryValues[j] = new int[1];
                        break;
                    case 3:
                        infoEntries[i].entryValues[j] = new int[1];
                        infoEntries[i].entryValues[j][0] = ByteStream.readShort(); // name index
                        break;
                }
            }
        }
        for ( int i = 0; i < entryCount; i ++ ) {
            // When two records share an index, the later one replaces the earlier.
            int idx = BitUtil.indexOf( infoEntries[i].itemId );
            entriesById[idx] = infoEntries[i];
        }
        for ( int i = 0; i < stringCount; i ++ ) {
            strings[i] = ByteStream.readPrefixedString(); // name strings
        }
        ByteStream.release();
        return;
    }

    public static void buildInfo( int index, int itemId )
    {
        // Per-group counters and the type 0 entries kept for each group, up to 256 per group.
        int groupCount[] = new int[ActorRegistry.groupCount];
        int vals[][][] = new int[ActorRegistry.groupCount][256][];
        String formatted;

        counts[index] = 0;
        texts[index] = null;

        String item;
        int [] shop = null;
        int [] misc = null;
        int miscCount = 0;
        int [][] items = new int[256][];

        // idx must fall inside entriesById, whose length is BitUtil.count().
        int idx = BitUtil.indexOf( itemId );
        ItemData2 data = entriesById[idx];

        if ( data == null ) {
            setUnknownInfo( index, itemId );
        } else {
            item = "<CY>\u25a0" + BitUtil.itemName( data.itemId );
            formatted = item + "<CN>\n";

            for ( int i = 0; i < ActorRegistry.groupCount; i ++ ) {
                groupCount[i] = 0;
            }

            // Type 0 goes to its group's list, types 1 and 2 set shop and misc (the last one of
            // each wins), and type 3 is appended to items.
            for ( int i = 0; i < data.entryCount; i ++ ) {
                int entry[] = data.entryValues[i];
                switch ( data.entryTypes[i] ) {
                    case 0:
                        int groupId = entry[0];
                        // Entries for inactive groups are dropped, as are those whose value
                        // exceeds PartyData.maxLevel.
                        if ( ActorRegistry.groupActive[groupId] == 0 ) {
                            break;
                        } else if ( entry[2] <= PartyData.maxLevel ) {
                            vals[groupId][groupCount[groupId]] = entry;
                            groupCount[groupId] ++;
                        }
                        break;
                    case 2:
                        misc = entry;
                        break;
                    case 1:
                        shop = entry;
                        break;
                    case 3:
                        items[miscCount] = entry;
                        miscCount ++;
                        break;
                }
            }

            boolean hasContent = false;
            // Groups are emitted in order; each gets a heading line and then one indented line per
            // kept entry, holding the formatted value, the name string and the bracketed rarity
            // label.
            for ( int i = 0; i < ActorRegistry.groupCount; i ++ ) {
                if ( groupCount[i] > 0 ) {
                    item = "\u30fb";
                    item += ActorRegistry.groupNames[i];
                    formatted += item + "\n";
                    for ( int j = 0; j < groupCount[i]; j ++ ) {
                        int nameIdx = vals[i][j][1];
                        int value = vals[i][j][2];
                        int rarity = vals[i][j][3];
                        item = Util.formatWide( value );
                        formatted += "\u3000\u3000<IE2>" + item + strings[nameIdx] + "\uff08" + rarityLabels[rarity] + "\uff09\n";
                    }
                    hasContent = true;
                }
            }

            // shop and misc each add one fixed line; only whether they are present matters, not
            // their values.
            if ( shop != null ) {
                formatted += "\u30fb\u6b66\u5668\u9632\u5177\u5c4b\n";
                hasContent = true;
            }

            if ( misc != null ) {
                formatted += "\u30fb\u932c\u91d1\u3067\u4f5c\u6210\n";
                hasContent = true;
            }

            // Each type 3 entry adds an indented line naming strings at its stored index.
            if ( miscCount > 0 ) {
                formatted += "\u30fb\u9b54\u7269\n";
                for ( int i = 0; i < miscCount; i ++ ) {
                    int nameIdx = items[i][0];
                    formatted += "\u3000\u3000" + strings[nameIdx] + "\n";
                    hasContent = true;
                }
            }

            // If no section was added, the three-line unknown block replaces the whole text,
            // header included.
            if ( hasContent == false ) {
                setUnknownInfo( index, itemId );
            } else {
                counts[index] = 0;

                // The first pass only counts segments until Util.nextLine returns a negative
                // position. The second pass allocates texts[index] to that count and stores each
                // segment in turn.
                int ptr = 0;
                while ( ptr >= 0 ) {
                    String segment[] = new String[1];
                    int retPos[] = new int[1];
                    Util.nextLine( formatted, ptr, segment, retPos );
                    ptr = retPos[0];
                    counts[index] ++;
                }

                texts[index] = new String[counts[index]];
                counts[index] = 0;

                ptr = 0;
                while ( ptr >= 0 ) {
                    String segment[] = new String[1];
                    int retPos[] = new int[1];
                    Util.nextLine( formatted, ptr, segment, retPos );
                    String trimmed = segment[0];
                    ptr = retPos[0];
                    texts[index][counts[index]] = trimmed;
                    counts[index] ++;
                }
            }
        }
    }

    /**
     * Writes a fixed three-line block: the marked-up item name, a fixed label and an empty line,
     * with counts set to 3.
     */
    private static void setUnknownInfo( int index, int itemId )
    {
        counts[index] = 0;
        texts[index] = null;
        texts[index] = new String[3];
        String header = "<CY>\u25a0" + BitUtil.itemName( itemId ) + "<CN>";
        String unknown = "\u30fb\u4e0d\u660e";
        texts[index][0] = header;
        texts[index][1] = unknown;
        texts[index][2] = "";
        counts[index] = 3;
    }


}
