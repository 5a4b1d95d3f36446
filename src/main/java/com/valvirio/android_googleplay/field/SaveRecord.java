package com.valvirio.android_googleplay.field;

import app.ByteUtil;

/**
 * Every field change posts event 201, but only after construction has finished.
 */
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
    
    public SaveRecord()
    {
        // Cleared first so the setter calls below post no events.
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
        
        initialized = true;
    }
    
    /**
     * The 29 bytes are 28 bytes of fixed fields (offsets 5..32) plus the name's length byte.
     * Caption adds one length byte; detail and note add two each. With all strings empty the
     * result is 34, which matches what writeTo returns.
     */
    public final int getByteLength()
    {
        int[] a = {
            DeviceInfo.encodeSjis( name ).length + 29,
            DeviceInfo.encodeSjis( caption ).length + 1,
            DeviceInfo.encodeSjis( detail ).length + 2,
            DeviceInfo.encodeSjis( note ).length + 2
        };
        
        return a[0] + a[1] + a[2] + a[3];
    }
    
    /**
     * buf needs room for 5 + getByteLength() bytes. Returns the bytes written after offset 5.
     */
    public final int writeTo( byte[] buf )
    {
        // Fixed fields start at offset 5, followed by four length-prefixed strings.
        GameHelper.writeByte( buf, 5, kind );
        GameHelper.writeInt( buf, 6, rank );
        GameHelper.writeInt( buf, 10, score );
        GameHelper.writeInt( buf, 14, count );
        // High 32 bits first, then low.
        GameHelper.writeInt( buf, 18, (int) (timestamp >> 32) );
        GameHelper.writeInt( buf, 22, (int) timestamp );
        GameHelper.writeByte( buf, 26, mode );
        GameHelper.writeShort( buf, 27, status );
        GameHelper.writeInt( buf, 29, flags );
        
        byte[] str = DeviceInfo.encodeSjis( name );
        int strLen = DeviceInfo.encodeSjis( name ).length;
        
        // Name and caption lengths are stored in a single byte; detail and note use two bytes.
        GameHelper.writeByte( buf, 33, strLen );
        ByteUtil.copyArray( buf, 34, str, 0, strLen );
        int off = strLen + 34;
        
        str = DeviceInfo.encodeSjis( caption );
        strLen = DeviceInfo.encodeSjis( caption ).length;
        
        GameHelper.writeByte( buf, off, strLen );
        off++;
        ByteUtil.copyArray( buf, off, str, 0, strLen );
        off += strLen;
        
        str = DeviceInfo.encodeSjis( detail );
        strLen = DeviceInfo.encodeSjis( detail ).length;
        
        GameHelper.writeShort( buf, off, strLen );
        off += 2;
        ByteUtil.copyArray( buf, off, str, 0, strLen );
        off += strLen;
        
        str = DeviceInfo.encodeSjis( note );
        strLen = DeviceInfo.encodeSjis( note ).length;
        
        GameHelper.writeShort( buf, off, strLen );
        off += 2;
        ByteUtil.copyArray( buf, off, str, 0, strLen );
        off += strLen;
        
        off -= 5;
        
        return off;
    }
    
    /**
     * Each setter posts an event only when the value actually changes.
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
    
    /**
     * value must not be null: String.compareTo throws on null.
     */
    public final void setCaption( String value )
    {
        if( caption.compareTo( value ) != 0 )
        {
            caption = value;
            notifyChanged();
        }
    }
    
    final void notifyChanged()
    {
        if( initialized )
            ActorRegistry.postEvent( 201 );
    }
}
