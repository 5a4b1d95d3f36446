/*
 * Holds one record of numeric fields and four strings and serializes it in a fixed byte layout.
 * After construction, any setter that changes a value posts event 201 through ActorRegistry.
 * getByteLength sizes the layout from the ServerUtil.encodeSjis bytes of the strings, and writeTo
 * fills it.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

final class SaveRecord
{
    boolean initialized;
    int kind;
    int rank;
    int score;
    int count;
    long timestamp;
    int mode;
    int status;
    int flags;
    String name;
    String caption;
    String detail;
    String note;
    /**
     * The item-shop product this record stands for while it is bought (ActorRegistry.currentItem):
     * the store's product id, the ids and unique key buyitem sends, and the price and name the
     * purchase event reports. They are not part of the saved block.
     */
    String productId = "";
    int id1;
    int id3;
    String uniqueKey = "";
    int price;
    String itemName = "";
    
    public SaveRecord()
    {
        initialized = false;
        
        setKind( 0 );
        setRank( 0 );
        setScore( 0 );
        setCount( 0 );
        setTimestamp( 0L );
        setMode( 0 );
        setStatus( 0 );
        setFlags( 0 );
        
        name = "";
        caption = "";
        detail = "";
        note = "";
        
        // The setters above ran while initialized was false, so construction posts no event 201.
        initialized = true;
    }
    
    public final int getByteLength()
    {
        // Each entry is a string's encoded length plus its fixed overhead: 29 for the fixed fields
        // and name's one-byte length, 1 for caption's length byte, and 2 each for the short
        // lengths of detail and note. With all four strings empty, the total is 29 + 1 + 2 + 2 =
        // 34.
        int[] a = {
            ServerUtil.encodeSjis( name ).length + 29,
            ServerUtil.encodeSjis( caption ).length + 1,
            ServerUtil.encodeSjis( detail ).length + 2,
            ServerUtil.encodeSjis( note ).length + 2
        };
        
        return a[0] + a[1] + a[2] + a[3];
    }
    
    public final int writeTo( byte[] buf )
    {
        // Fixed fields start at offset 5, followed by four length-prefixed strings.
        Util.writeByte( buf, 5, kind );
        Util.writeInt( buf, 6, rank );
        Util.writeInt( buf, 10, score );
        Util.writeInt( buf, 14, count );
        // The 64-bit timestamp is split into its high and then low 32 bits at offsets 18 and 22.
        Util.writeInt( buf, 18, (int) (timestamp >> 32) );
        Util.writeInt( buf, 22, (int) timestamp );
        Util.writeByte( buf, 26, mode );
        Util.writeShort( buf, 27, status );
        Util.writeInt( buf, 29, flags );
        
        // Name and caption take a one-byte length prefix and detail and note a two-byte one,
        // matching the overheads in getByteLength.
        byte[] str = ServerUtil.encodeSjis( name );
        int strLen = ServerUtil.encodeSjis( name ).length;
        
        Util.writeByte( buf, 33, strLen );
        ByteUtils.copyArray( buf, 34, str, 0, strLen );
        int off = strLen + 34;
        
        str = ServerUtil.encodeSjis( caption );
        strLen = ServerUtil.encodeSjis( caption ).length;
        
        Util.writeByte( buf, off, strLen );
        off++;
        ByteUtils.copyArray( buf, off, str, 0, strLen );
        off += strLen;
        
        str = ServerUtil.encodeSjis( detail );
        strLen = ServerUtil.encodeSjis( detail ).length;
        
        Util.writeShort( buf, off, strLen );
        off += 2;
        ByteUtils.copyArray( buf, off, str, 0, strLen );
        off += strLen;
        
        str = ServerUtil.encodeSjis( note );
        strLen = ServerUtil.encodeSjis( note ).length;
        
        Util.writeShort( buf, off, strLen );
        off += 2;
        ByteUtils.copyArray( buf, off, str, 0, strLen );
        off += strLen;
        
        // Returns the end offset minus the starting 5, so buf needs room for 5 + getByteLength()
        // bytes. With all strings empty, the end offset is 39 and the result is 34, the same as
        // getByteLength.
        off -= 5;
        
        return off;
    }
    
    /**
     * Like every setter here, it posts an event only when the value actually changes.
     */
    public final void setKind( int value )
    {
        if( kind != value )
        {
            kind = value;
            notifyChanged();
        }
    }
    
    public final void setRank( int value )
    {
        if( rank != value )
        {
            rank = value;
            notifyChanged();
        }
    }
    
    public final void setScore( int value )
    {
        if( score != value )
        {
            score = value;
            notifyChanged();
        }
    }
    
    public final void setTimestamp( long value )
    {
        if( timestamp != value )
        {
            timestamp = value;
            notifyChanged();
        }
    }
    
    public final void setCount( int value )
    {
        if( count != value )
        {
            count = value;
            notifyChanged();
        }
    }
    
    public final void setMode( int value )
    {
        if( mode != value )
        {
            mode = value;
            notifyChanged();
        }
    }
    
    public final void setStatus( int value )
    {
        if( status != value )
        {
            status = value;
            notifyChanged();
        }
    }
    
    public final void setFlags( int value )
    {
        if( flags != value )
        {
            flags = value;
            notifyChanged();
        }
    }
    
    public final void setCaption( String value )
    {
        // String.compareTo throws on a null argument, so this setter and setName need non-null
        // strings.
        if( caption.compareTo( value ) != 0 )
        {
            caption = value;
            notifyChanged();
        }
    }
    
    public final void setName( String value )
    {
        if( name.compareTo( value ) != 0 )
        {
            name = value;
            notifyChanged();
        }
    }
    
    /**
     * Gated by initialized, which is false only while the constructor runs.
     */
    final void notifyChanged()
    {
        if( initialized )
            ActorRegistry.postEvent( 201 );
    }
}
