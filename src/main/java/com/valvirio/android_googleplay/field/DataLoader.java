/*
 * Parses rawData into MonsterShop's tables, with two passes over the same records starting at
 * offset 3. The first pass counts records by reading past them. The second sizes table and labels
 * to that count, fills them, and tallies rows by column 4. A trailing section then fills subTable
 * and texts, keyed by an id byte. rawData must be set before loadTables is called.
 */
package com.valvirio.android_googleplay.field;

final class DataLoader
{
    // creator
    public DataLoader()
    {
    }

    // attributes
    int lastIndex = -1;
    int lastKind = -1;
    byte rawData[] = null;

    // operations
    public final boolean loadTables()
    {
        ByteStream.setBuffer( rawData );
        // Bytes before offset 3 are not read; the byte at 3 is the record count.
        ByteStream.position = 3;
        byte rawA = ByteStream.readByte();
        int rowB = 0;
        // rowB ends equal to rawA when rawA is positive; a count byte above 127 reads as negative
        // and yields zero rows.
        for ( int i = 0; i < rawA; i ++ ) {
            ByteStream.readInt();
            ByteStream.readInt();
            ByteStream.readShort();
            ByteStream.readShort();
            ByteStream.readShort();
            ByteStream.readByte();
            ByteStream.readShort();
            ByteStream.readByte();
            short mlen = ByteStream.readShort();
            ByteStream.skip( mlen );
            rowB ++;
        }
        ByteStream.setBuffer( rawData );
        ByteStream.position = 3;
        ByteStream.readByte();
        // Column layout: 5 and 6 hold the two ints, 0, 1 and 7 the next three shorts, 2 a byte, 3
        // a short, and 4 the byte that picks the tally.
        MonsterShop.table = new int[rowB][8];
        MonsterShop.labels = new String[rowB];
        MonsterShop.pendingCount = 0;
        MonsterShop.pendingSlot = 0;
        int rowC = 0;
        for ( int i = 0; i < rawA; i ++ ) {
            MonsterShop.table[rowC][5] = ByteStream.readInt();
            MonsterShop.table[rowC][6] = ByteStream.readInt();
            MonsterShop.table[rowC][0] = ByteStream.readShort();
            MonsterShop.table[rowC][1] = ByteStream.readShort();
            MonsterShop.table[rowC][7] = ByteStream.readShort();
            MonsterShop.table[rowC][2] = ByteStream.readByte();
            MonsterShop.table[rowC][3] = ByteStream.readShort();
            MonsterShop.table[rowC][4] = ByteStream.readByte();
            short mlen = ByteStream.readShort();
            MonsterShop.labels[rowC] = ByteStream.readStringUtf( ByteStream.position, mlen );
            ByteStream.skip( mlen );
            // Rows whose column 4 is zero add to pendingCount and all other rows add to
            // pendingSlot, so the two sum to the row count.
            if ( MonsterShop.table[rowC][4] == 0 ) {
                MonsterShop.pendingCount ++;
            } else {
                MonsterShop.pendingSlot ++;
            }
            rowC ++;
            if ( rowC < rowB ) {
                continue;
            }
            for ( int j = i + 1; j < rawA; j ++ ) {
                ByteStream.readInt();
                ByteStream.readInt();
                ByteStream.readShort();
                ByteStream.readShort();
                ByteStream.readByte();
                ByteStream.readShort();
                ByteStream.readByte();
                mlen = ByteStream.readShort();
                ByteStream.skip( mlen );
            }
            break;
        }
        byte rawB = ByteStream.readByte();
        // Sized 256 so that any unsigned id byte indexes them; ids absent from the stream stay
        // zeros and null.
        MonsterShop.subTable = new int[256][10][3];
        MonsterShop.texts = new String[256];
        for ( int i = 0; i < rawB; i ++ ) {
            // Masking with 0xFF maps the id to 0..255, so a stored byte of -1 indexes entry 255.
            int rawT1 = ByteStream.readByte() & 0xFF;
            byte rawT2 = ByteStream.readByte();
            MonsterShop.texts[rawT1] = ByteStream.readStringUtf( ByteStream.position, rawT2 );
            ByteStream.skip( rawT2 );
            for ( int j = 0; j < 10; j ++ ) {
                MonsterShop.subTable[rawT1][j][0] = ByteStream.readShort();
                MonsterShop.subTable[rawT1][j][1] = ByteStream.readShort();
                MonsterShop.subTable[rawT1][j][2] = ByteStream.readShort();
                // The third value of each of the 10 triples is stored times 100, so a stored 12
                // becomes 1200.
                MonsterShop.subTable[rawT1][j][2] *= 100;
            }
        }
        MonsterShop.payload = "";
        ByteStream.release();
        return true;
    }

};
