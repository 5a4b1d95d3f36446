/*
 * Reads a slot id and then up to four header and body pairs from a buffer into preallocated
 * SaveData and SparseTable objects. The bodies have change notification turned off.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SlotRecordReader
{
    private boolean initialized;
    int slotId;
    int count;
    SaveData[] headers;
    SparseTable[] bodies;
    
    public SlotRecordReader()
    {
        initialized = false;
        
        setSlotId( -1 );
        
        count = 0;
        headers = new SaveData[4];
        bodies = new SparseTable[4];
        
        for( int i = 0; i < 4; i++ )
        {
            headers[i] = new SaveData();
            bodies[i] = new SparseTable();
            bodies[i].notifyOnChange = false;
        }
        
        initialized = true;
    }
    
    public final int parse( byte[] buf, int off )
    {
        setSlotId( ByteUtils.readInt( buf, 3 ) );
        off += 4;
        
        // A negative slot id skips the count and entries, leaving the earlier headers and bodies
        // as they were.
        if( slotId >= 0 )
        {
            count = ByteUtils.readUnsignedByte( buf, 7 );
            off += 1;
            
            if( count > 0 )
            {
                // count comes from an unsigned byte, but it must be at most 4, the size of headers
                // and bodies.
                for( int i = 0; i < count; i++ )
                {
                    off += headers[i].read( buf, off, true );
                    
                    short size = ByteUtils.readShort( buf, off );
                    off += 2;
                    
                    // A body length of zero or less clears that slot's table instead of reading
                    // one.
                    if( size > 0 )
                        off += bodies[i].readFrom( buf, off );
                    else
                        bodies[i].clear();
                }
            }
        }
        
        return off - 3;
    }
    
    public final void setSlotId( int value )
    {
        if( slotId != value )
        {
            slotId = value;
        }
    }
}
