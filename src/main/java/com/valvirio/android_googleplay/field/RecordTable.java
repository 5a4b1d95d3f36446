/*
 * Static tables loaded from three binary blobs through ByteStream: main records, table records and
 * entry records, plus filters over them. loadRecords turns each record's five byte pairs into
 * sorted packed keys with a count of real keys. filterByValue or filterSorted then fill
 * filterIndex with the matching records. collectActiveRecords and collectSelectedRecords keep the
 * table and entry rows whose column 0 names a filtered record, along with that record's key count.
 * Records must therefore be loaded and filtered before collecting. The accumulate methods sum kept
 * rows, and the resolvers read single entry rows by their column 1 type.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class RecordTable
{
    public static int tableCount;
    public static int[][] tableRecords;
    public static int activeCount;
    /**
     * activeIndex and activeValues are parallel. Slot n holds a tableRecords index and the key
     * count of the record it matched, and only the first activeCount slots are meaningful.
     */
    public static int[] activeIndex;
    public static int[] activeValues;
    public static int entryCount;
    public static int[][] entryRecords;
    public static int selectedCount;
    /**
     * Parallel like the active arrays, but indexing entryRecords up to selectedCount.
     */
    public static int[] selectedIndex;
    public static int[] selectedValues;
    public static int recordCount;
    public static int[][] records;
    public static int filterCount;
    /**
     * Holds indexes into records in its first filterCount slots; loadRecords sizes it to
     * recordCount.
     */
    public static int[] filterIndex;
    public static int validCount;
    /**
     * Scratch space where filterSorted keeps its ascending copy of the five input values.
     */
    public static int[] sortBuffer = new int[5];
    
    public static int collectActiveRecords()
    {
        // Clears every slot first, so stale entries past the new activeCount read as 0.
        for( int i = 0; i < tableCount; i++ )
        {
            activeIndex[i] = 0;
            activeValues[i] = 0;
        }
        
        activeCount = 0;
        
        for( int i = 0; i < tableCount; i++ )
        {
            int[] record = tableRecords[i];
            
            int j;
            // Linear search: j stops at the first filter slot whose record index equals column 0,
            // or at filterCount when there is none. For example, with filterIndex {4, 7} and
            // column 0 equal to 7, j stops at 1 and records[7][15] is stored.
            for( j = 0; j < filterCount && record[0] != filterIndex[j]; j++ )
            {
                ;
            }
            
            if( j != filterCount )
            {
                activeIndex[activeCount] = i;
                activeValues[activeCount] = records[filterIndex[j]][15];
                activeCount++;
            }
        }
        
        return activeCount;
    }
    
    public static int collectSelectedRecords()
    {
        // Same scan as collectActiveRecords, but over entryRecords and into the selected arrays.
        for( int i = 0; i < entryCount; i++ )
        {
            selectedIndex[i] = 0;
            selectedValues[i] = 0;
        }
        
        selectedCount = 0;
        
        for( int i = 0; i < entryCount; i++ )
        {
            int[] record = entryRecords[i];
            
            int j;
            for( j = 0; j < filterCount && record[0] != filterIndex[j]; j++ )
            {
                ;
            }
            
            if( j != filterCount )
            {
                selectedIndex[selectedCount] = i;
                selectedValues[selectedCount] = records[filterIndex[j]][15];
                selectedCount++;
            }
        }
        
        return selectedCount;
    }
    
    public static void loadRecords( byte[] buf )
    {
        ByteStream.setBuffer( buf );
        
        // The first short is the record count. Both records and filterIndex are sized from it, so
        // any earlier filter result is dropped.
        int count = ByteStream.readShort();
        
        records = null;
        filterIndex = null;
        
        records = new int [count][];
        filterIndex = new int [count];
        
        recordCount = count;
        filterCount = 0;
        
        for( int i = 0; i < count; i++ )
        {
            // Each record reads 10 bytes into columns 0 to 9; columns 10 to 15 are derived after
            // the stream is released.
            records[i] = new int [16];
            
            records[i][0] = ByteStream.readByte();
            records[i][1] = ByteStream.readByte();
            records[i][2] = ByteStream.readByte();
            records[i][3] = ByteStream.readByte();
            records[i][4] = ByteStream.readByte();
            records[i][5] = ByteStream.readByte();
            records[i][6] = ByteStream.readByte();
            records[i][7] = ByteStream.readByte();
            records[i][8] = ByteStream.readByte();
            records[i][9] = ByteStream.readByte();
        }
        
        ByteStream.release();
        
        // Columns 10..14 hold the packed pairs in ascending order; column 15 counts those not equal to 65535.
        for( int i = 0; i < count; i++ )
        {
            records[i][10] = BitUtil.makeId( records[i][0], records[i][1] );
            records[i][11] = BitUtil.makeId( records[i][2], records[i][3] );
            records[i][12] = BitUtil.makeId( records[i][4], records[i][5] );
            records[i][13] = BitUtil.makeId( records[i][6], records[i][7] );
            records[i][14] = BitUtil.makeId( records[i][8], records[i][9] );
            
            records[i][15] = 0;
            
            // Exchange sort over five slots: each pass k swaps any later, smaller key into slot k.
            // For example, keys 30, 65535, 10, 65535, 20 become 10, 20, 30, 65535, 65535, and
            // column 15 becomes 3.
            for( int k = 10; k <= 13; k++ )
            {
                for( int m = k + 1; m <= 14; m++ )
                {
                    if( records[i][k] > records[i][m] )
                    {
                        int temp = records[i][k];
                        records[i][k] = records[i][m];
                        records[i][m] = temp;
                    }
                }
            }
            
            for( int k = 10; k <= 14; k++ )
            {
                if( records[i][k] != 65535 )
                {
                    records[i][15]++;
                }
            }
        }
    }
    
    public static int filterByValue( int value )
    {
        // Clears all recordCount slots, so nothing from an earlier filter survives past the new
        // filterCount.
        for( int i = 0; i < recordCount; i++ )
        {
            filterIndex[i] = 0;
        }
        
        filterCount = 0;
        
        for( int i = 0; i < recordCount; i++ )
        {
            int[] record = records[i];
            
            int j = record[15];
            int k;
            
            // Scans only the first column-15 sorted keys, so it relies on every key other than
            // 65535 sorting ahead of it. A record with a count of 0 never matches.
            for( k = 0; k < j && record[k + 10] != value; k++ )
            {
                ;
            }
            
            // k below j means the value was found. For example, value 20 against keys 10, 20, 30
            // stops k at 1, which is less than 3, so the record is kept.
            if( k != j )
            {
                filterIndex[filterCount] = i;
                filterCount++;
            }
        }
        
        return filterCount;
    }
    
    public static int filterSorted( int[] values, int required )
    {
        // Copies exactly five values, so values needs at least five entries; the caller's array is
        // left unordered.
        for( int i = 0; i < 5; i++ )
        {
            sortBuffer[i] = values[i];
        }
        
        validCount = 0;
        
        // Same exchange sort as loadRecords, leaving sortBuffer ascending.
        for( int i = 0; i < 4; i++ )
        {
            for( int k = i + 1; k < 5; k++ )
            {
                if( sortBuffer[i] > sortBuffer[k] )
                {
                    int temp = sortBuffer[i];
                    sortBuffer[i] = sortBuffer[k];
                    sortBuffer[k] = temp;
                }
            }
        }
        
        // validCount counts the values other than 65535; the merge below walks only that many
        // sorted slots.
        for( int i = 0; i < 5; i++ )
        {
            if( sortBuffer[i] != 65535 )
            {
                validCount++;
            }
        }
        
        for( int i = 0; i < recordCount; i++ )
        {
            filterIndex[i] = 0;
        }
        
        filterCount = 0;
        
        // A record matches when each of its keys occurs in the sorted values and,
        // unless required is negative, one of its keys equals required.
        for( int i = 0; i < recordCount; i++ )
        {
            int[] record = records[i];
            
            int j = record[15];
            
            boolean flag = false;
            
            int k = 0;
            int m = 0;
            
            if( required < 0 )
            {
                flag = true;
            }
            
            // Two-pointer merge: k advances past sorted values until one equals key m, and then m
            // advances while k stays, so one value can match repeated keys. For example, sorted
            // 10, 20, 30 with keys 10, 30 ends at m = 2 = j and matches. Keys 10, 25 run k out at
            // m = 1 and fail. A record with no keys skips the loop, so it matches only when
            // required is negative.
            while( m < j && k < validCount )
            {
                if( record[m + 10] == required )
                {
                    flag = true;
                }
                
                if( record[m + 10] != sortBuffer[k] )
                {
                    k++;
                    continue;
                }
                
                m++;
            }
            
            if( m == j && flag )
            {
                filterIndex[filterCount] = i;
                filterCount++;
            }
        }
        
        return filterCount;
    }
    
    public static void loadTableRecords( byte[] buf )
    {
        ByteStream.setBuffer( buf );
        
        // Replaces the table arrays and resets activeCount, so collectActiveRecords must run again
        // before the active lists mean anything.
        int count = ByteStream.readShort();
        
        tableRecords = null;
        activeIndex = null;
        activeValues = null;
        
        tableRecords = new int [count][];
        activeIndex = new int [count];
        activeValues = new int [count];
        
        tableCount = count;
        activeCount = 0;
        
        for( int i = 0; i < count; i++ )
        {
            // 28 columns per row: column 0 is a byte, columns 1 to 6 are shorts, and columns 7 to
            // 27 are bytes.
            tableRecords[i] = new int [28];
            
            tableRecords[i][0] = ByteStream.readByte();
            tableRecords[i][1] = ByteStream.readShort();
            tableRecords[i][2] = ByteStream.readShort();
            tableRecords[i][3] = ByteStream.readShort();
            tableRecords[i][4] = ByteStream.readShort();
            tableRecords[i][5] = ByteStream.readShort();
            tableRecords[i][6] = ByteStream.readShort();
            tableRecords[i][7] = ByteStream.readByte();
            tableRecords[i][8] = ByteStream.readByte();
            tableRecords[i][9] = ByteStream.readByte();
            tableRecords[i][10] = ByteStream.readByte();
            tableRecords[i][11] = ByteStream.readByte();
            tableRecords[i][12] = ByteStream.readByte();
            tableRecords[i][13] = ByteStream.readByte();
            tableRecords[i][14] = ByteStream.readByte();
            tableRecords[i][15] = ByteStream.readByte();
            tableRecords[i][16] = ByteStream.readByte();
            tableRecords[i][17] = ByteStream.readByte();
            tableRecords[i][18] = ByteStream.readByte();
            tableRecords[i][19] = ByteStream.readByte();
            tableRecords[i][20] = ByteStream.readByte();
            tableRecords[i][21] = ByteStream.readByte();
            tableRecords[i][22] = ByteStream.readByte();
            tableRecords[i][23] = ByteStream.readByte();
            tableRecords[i][24] = ByteStream.readByte();
            tableRecords[i][25] = ByteStream.readByte();
            tableRecords[i][26] = ByteStream.readByte();
            tableRecords[i][27] = ByteStream.readByte();
        }
        
        ByteStream.release();
    }
    
    public static void loadEntryRecords( byte[] buf )
    {
        ByteStream.setBuffer( buf );
        
        // Replaces the entry arrays and resets selectedCount, so collectSelectedRecords must run
        // again afterwards.
        int count = ByteStream.readShort();
        
        entryRecords = null;
        selectedIndex = null;
        selectedValues = null;
        
        entryRecords = new int [count][];
        selectedIndex = new int [count];
        selectedValues = new int [count];
        
        entryCount = count;
        selectedCount = 0;
        
        for( int i = 0; i < count; i++ )
        {
            // Five bytes and then two shorts. Column 0 is matched against filtered record indexes,
            // column 1 picks the resolver type, column 3 goes to GameHelper.checkFlag, and columns
            // 5 and 6 are the pair the resolvers return.
            entryRecords[i] = new int [7];
            
            entryRecords[i][0] = ByteStream.readByte();
            entryRecords[i][1] = ByteStream.readByte();
            entryRecords[i][2] = ByteStream.readByte();
            entryRecords[i][3] = ByteStream.readByte();
            entryRecords[i][4] = ByteStream.readByte();
            entryRecords[i][5] = ByteStream.readShort();
            entryRecords[i][6] = ByteStream.readShort();
        }
        
        ByteStream.release();
    }
    
    public static int packSelectedKey( int idx )
    {
        // idx is a position in the selected list, not in entryRecords. For example, column 1 = 3
        // and column 4 = 2 give 0x10203.
        int[] record = entryRecords[selectedIndex[idx]];
        int k = 0;
        
        // Column 1 in the low byte, column 4 from bit 8, with bit 16 set.
        k |= record[1] << 0;
        k |= record[4] << 8;
        
        return k | 0x10000;
    }
    
    public static BattleBehavior buildEffect( int[] entry, BattleActor actor )
    {
        // Only type 2 rows build a behavior, from column 4; every other type returns null.
        BattleBehavior behavior = null;
        
        if( entry[1] == 2 )
            behavior = BattleBehavior.create( entry[4], actor );
        
        return behavior;
    }
    
    public static int[] resolveCondition( int[] entry, BattleActor actor, boolean matched, boolean fallback )
    {
        // The default {-1, 0} means no match. Columns 5 and 6 replace it only for a type 2 row
        // whose column-3 flag is set and whose column-2 condition holds. matched and fallback are
        // parameters, so the caller's variables never change.
        int[] result = { -1, 0 };
        
        if( entry[1] == 2 && GameHelper.checkFlag( entry[3] ) )
        {
            // Case 0 keeps the caller's matched value, and case 1 takes fallback. Cases 2 and 3
            // need a living actor with some front-row or back-row unit meeting its condition. Case
            // 4 needs a living actor at or below percentOf(maxHp, 10), and case 5 a living,
            // defending actor. Any other code never matches.
            switch( entry[2] )
            {
                case 0:
                    break;
                
                case 1:
                    matched = fallback;
                    break;
                
                case 2:
                    {
                        UnitGroup group = actor.frontRow;
                        matched = false;
                        
                        if( !actor.isDead() )
                        {
                            for( int i = 0; i < group.count; i++ )
                            {
                                if( group.getUnit( i ).meetsFrontCondition() )
                                {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        
                        break;
                    }
                
                case 3:
                    {
                        UnitGroup group = actor.backRow;
                        matched = false;
                        
                        if( !actor.isDead() )
                        {
                            for( int i = 0; i < group.count; i++ )
                            {
                                if( group.getUnit( i ).meetsBackCondition() )
                                {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        
                        break;
                    }
                
                case 4:
                    matched = !actor.isDead() && actor.currentHp <= Util.percentOf( actor.maxHp, 10 );
                    break;
                
                case 5:
                    matched = actor.isDefending;
                    matched = matched && !actor.isDead();
                    break;
                
                default:
                    matched = false;
                    break;
            }
            
            if( matched )
            {
                result[0] = entry[5];
                result[1] = entry[6];
            }
        }
        
        return result;
    }
    
    public static int[] resolveEntry( int[] entry, BattleBehavior behavior )
    {
        // Returns the default {100, 0} unless the row is type 1, its column-3 flag is set and the
        // behavior's index equals column 4. behavior is dereferenced only after the type and flag
        // checks pass, so it may be null for other rows.
        int[] result = { 100, 0 };
        
        if( entry[1] == 1 && GameHelper.checkFlag( entry[3] ) )
        {
            if( behavior.getIndex() == entry[4] )
            {
                result[0] = entry[5];
                result[1] = entry[6];
            }
        }
        
        return result;
    }
    
    public static int[] valuesForKind( int[] entry, int kind )
    {
        // For a type 0 row with its flag set, columns 5 and 6 are returned when column 4 equals
        // kind, for codes 0 to 10. A code outside that range or a different kind keeps {100, 0};
        // for example, column 4 = 3 returns the pair only for kind 3.
        int[] result = { 100, 0 };
        
        if( entry[1] == 0 && GameHelper.checkFlag( entry[3] ) )
        {
            switch( entry[4] )
            {
                case 0:
                    if( kind == 0 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 1:
                    if( kind == 1 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 2:
                    if( kind == 2 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 3:
                    if( kind == 3 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 4:
                    if( kind == 4 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 5:
                    if( kind == 5 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 6:
                    if( kind == 6 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 7:
                    if( kind == 7 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 8:
                    if( kind == 8 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 9:
                    if( kind == 9 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                case 10:
                    if( kind == 10 )
                    {
                        result[0] = entry[5];
                        result[1] = entry[6];
                    }
                    break;
                
                default:
                    break;
            }
        }
        
        return result;
    }
    
    public static boolean accumulateActive( int[] totals )
    {
        // totals needs at least 28 slots. It is zeroed, and then every column of each active table
        // row is added in.
        for( int i = 0; i < 28; i++ )
        {
            totals[i] = 0;
        }
        
        for( int i = 0; i < activeCount; i++ )
        {
            int[] record = tableRecords[activeIndex[i]];
            
            for( int j = 0; j < 28; j++ )
            {
                totals[j] += record[j];
            }
        }
        
        return true;
    }
    
    public static boolean accumulateEntry( int idx, int[] totals )
    {
        // Zeroes totals and then adds one row, so totals ends as a copy of selected entry idx; it
        // needs seven slots.
        for( int i = 0; i < 7; i++ )
        {
            totals[i] = 0;
        }
        
        int[] record = entryRecords[selectedIndex[idx]];
        
        for( int i = 0; i < 7; i++ )
        {
            totals[i] += record[i];
        }
        
        return true;
    }
}
