/*
 * Holds a growable list of ints that reads 0 past its end and grows when written past it. Once
 * construction ends it posts event 141 through ActorRegistry whenever it grows or a stored value
 * changes. getByteLength and writeTo describe a serialized form of one count byte followed by two
 * bytes per value.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

public final class IntList
{
    boolean trackChanges;
    int size;
    int[] values;
    
    public IntList()
    {
        trackChanges = false;
        size = 0;
        values = null;
        // Turned on only after the fields are set, so from here on setValue posts event 141.
        trackChanges = true;
    }
    
    private void notifyChanged()
    {
        if( trackChanges )
            ActorRegistry.postEvent( 141 );
    }
    
    public final int getByteLength()
    {
        // One count byte plus two bytes per value; for example, 3 values give 1 + 6 = 7.
        int len = 1;
        
        if( size > 0 )
            for( int i = 0; i < size; i++ )
                len += 2;
        
        return len;
    }
    
    public final int getValue( int idx )
    {
        // An index at or past size reads as 0 instead of throwing; a negative index still throws.
        return idx >= size ? 0 : values[idx];
    }
    
    public final int writeTo( byte[] buf, int off )
    {
        Util.writeByte( buf, 5, size );
        off++;
        
        if( size > 0 )
        {
            for( int i = 0; i < size; i++ )
            {
                Util.writeShort( buf, off, getValue( i ) );
                off += 2;
            }
        }
        
        off -= 5;
        
        return off;
    }
    
    public final void setValue( int idx, int value )
    {
        int s;
        
        // Writing past the end grows the list to idx + 1 and copies the old values, so new slots
        // start at 0. For example, size 2 with setValue(4, 9) gives size 5, with slots 2 and 3
        // left at 0.
        if( idx >= size )
        {
            s = size;
            
            int[] old = values;
            
            size = idx + 1;
            
            if( size > 0 )
            {
                values = new int [size];
                
                for( int i = 0; i < s; i++ )
                    values[i] = old[i];
            }
            
            // The growth posts one event, and a nonzero value posts a second one at the next step.
            notifyChanged();
        }
        
        // Setting a slot to the value it already holds posts nothing.
        if( values[idx] != value )
        {
            values[idx] = value;
            notifyChanged();
        }
    }
}
