/*
 * Keeps four slots, each an id with a SaveData header and a SparseTable body, with index 0 as the
 * front. parseSlot fills one slot from a buffer. pushSlot shifts every slot back one and opens an
 * empty slot at the front. moveToFront rotates a chosen slot to index 0.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

public final class SlotStore4
{
    private boolean initialized;
    public int[] slotIds;
    public SaveData[] slotHeaders;
    public SparseTable[] slotBodies;
    
    public SlotStore4()
    {
        initialized = false;
        slotIds = new int [4];
        slotHeaders = new SaveData[4];
        slotBodies = new SparseTable[4];
        
        for( int i = 0; i < 4; i++ )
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
        // Slot data starts at byte 3, and the return value is the number of bytes consumed from
        // there.
        int off = 3;
        
        off += slotHeaders[idx].read( buf, off, true );
        
        short size = ByteUtils.readShort( buf, off );
        off += 2;
        
        // A body length of zero or less clears the body instead of reading one.
        if( size > 0 )
            off += slotBodies[idx].readFrom( buf, off );
        else
            slotBodies[idx].clear();
        
        return off - 3;
    }
    
    public final void pushSlot()
    {
        // The last slot is discarded; its header and body are nulled before the shift overwrites
        // them.
        slotHeaders[3] = null;
        slotBodies[3] = null;
        
        // Copies from the back, so no slot is overwritten before it moves: slots 0, 1 and 2 land
        // in 1, 2 and 3.
        for( int i = 3; i > 0; i-- )
        {
            slotIds[i + 0] = slotIds[i - 1];
            slotHeaders[i + 0] = slotHeaders[i - 1];
            slotBodies[i + 0] = slotBodies[i - 1];
        }
        
        slotIds[0] = (-1);
        slotHeaders[0] = new SaveData();
        slotBodies[0] = new SparseTable();
        slotBodies[0].notifyOnChange = false;
    }
    
    public final void moveToFront( int idx )
    {
        int id = slotIds[idx];
        SaveData header = slotHeaders[idx];
        SparseTable body = slotBodies[idx];
        
        // Shifts the slots ahead of idx back one and then puts the saved slot at 0. For example,
        // ids A, B, C, D with idx 2 become C, A, B, D; idx 0 changes nothing.
        while( idx > 0 )
        {
            slotIds[idx + 0] = slotIds[idx - 1];
            slotHeaders[idx + 0] = slotHeaders[idx - 1];
            slotBodies[idx + 0] = slotBodies[idx - 1];
            idx--;
        }
        
        slotIds[0] = id;
        slotHeaders[0] = header;
        slotBodies[0] = body;
    }
    
    public final void setSlotId( int idx, int value )
    {
        if( slotIds[idx] != value )
        {
            slotIds[idx] = value;
        }
    }
}
