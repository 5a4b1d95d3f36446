/*
 * Holds a 10-by-3 table of byte values and three ints read from a buffer. applyToGame copies them
 * into RankTable.slotTable and row 1 of ActorRegistry.parameterTable. rollEncounter compares a
 * draw from Util.random(1000) against chance and returns a fixed id on a hit.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

final class RandomEncounter
{
    private int[] slotTable;
    private int[] extras;
    private int chance;
    private int defaultValue;
    
    public RandomEncounter()
    {
        slotTable = new int [30];
        extras = new int [3];
        // chance is compared against Util.random(1000), so 50 hits when the draw is below 50.
        chance = 50;
        defaultValue = BitUtil.makeId( 90, 5 );
    }
    
    /**
     * Returns defaultValue when Util.random(1000) is below chance, otherwise -1.
     */
    public final int rollEncounter()
    {
        int result = (-1);
        
        if( Util.random( 1000 ) < chance )
            result = defaultValue;
        
        return result;
    }
    
    public final int readFrom( byte[] buf, int off )
    {
        // Reads 10 rows of 3 unsigned bytes into slotTable in row-major order (row i starts at
        // i*3), then three 4-byte ints, 42 bytes in all.
        for( int i = 0; i < 10; i++ )
        {
            slotTable[i * 3 + 0] = ByteUtils.readUnsignedByte( buf, off );
            off += 1;
            slotTable[i * 3 + 1] = ByteUtils.readUnsignedByte( buf, off );
            off += 1;
            slotTable[i * 3 + 2] = ByteUtils.readUnsignedByte( buf, off );
            off += 1;
        }
        
        for( int i = 0; i < 3; i++ )
        {
            extras[i] = ByteUtils.readInt( buf, off );
            off += 4;
        }
        
        return off - 3;
    }
    
    public final boolean applyToGame()
    {
        // k walks slotTable in the same row-major order readFrom filled, so row i, column m comes
        // from index i*3+m.
        for( int i = 0, k = 0; i < 10; i++ )
        {
            for( int m = 0; m < 3; m++ )
            {
                RankTable.slotTable[i][m] = slotTable[k];
                k++;
            }
        }
        
        for( int i = 0, k = 0; i < 3; i++ )
        {
            ActorRegistry.parameterTable[1][i] = extras[k];
            k++;
        }
        
        return true;
    }
}
