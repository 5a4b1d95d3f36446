/*
 * Five-slot form of the same id, header and body arrays, with parsing of one slot from a buffer
 * and id updates but no reordering.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SlotStore5
{
    private boolean initialized;
    int[] slotIds;
    SaveData[] slotHeaders;
    SparseTable[] slotBodies;
    
    public SlotStore5()
    {
        initialized = false;
        slotIds = new int [5];
        slotHeaders = new SaveData[5];
        slotBodies = new SparseTable[5];
        
        for( int i = 0; i < 5; i++ )
        {
            slotIds[i] = (-1);
            slotHeaders[i] = new SaveData();
            slotBodies[i] = new SparseTable();
            slotBodies[i].notifyOnChange = false;
        }
        
        initialized = true;
    }
    
    public final int parseSlot( int idx, byte[] buf )
    {
        // Reads from byte 3: the header, then a short body length, then the body, which is cleared
        // when the length is zero or less. Returns the bytes consumed past offset 3.
        int off = 3;
        
        off += slotHeaders[idx].read( buf, off, true );
        
        short size = ByteUtils.readShort( buf, off );
        off += 2;
        
        if( size > 0 )
            off += slotBodies[idx].readFrom( buf, off );
        else
            slotBodies[idx].clear();
        
        return off - 3;
    }
    
    public final void setSlotId( int idx, int value )
    {
        if( slotIds[idx] != value )
        {
            slotIds[idx] = value;
        }
    }
}
