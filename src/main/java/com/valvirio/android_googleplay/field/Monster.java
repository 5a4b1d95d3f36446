/*
 * The constructor reads one monster record from ByteStream, with the flags bits choosing field
 * widths. Bit 1 makes attack and magic ints instead of shorts, and bit 2 does the same for defense
 * and agility. Bits 4 and 8 say whether magic and agility are stored; if not, they copy attack or
 * defense. getElement and getRank split packedInfo into its high and low bytes.
 */
package com.valvirio.android_googleplay.field;

final class Monster
{
    // creator
    protected Monster( int flags )
    {
        // Reads one record from ByteStream, so the field order must match the stream.
        if ( seedBytes == null ) {
            seedBytes = new byte[4];
        }
        if ( stats == null ) {
            stats = new int[5];
        }
        name = ByteStream.readPrefixedString();
        packedInfo = ByteStream.readShort();
        hp = ByteStream.readByte();
        attack = ( ( flags & 1 ) != 0 ) ? ByteStream.readInt() : (int)ByteStream.readShort();
        defense = ( ( flags & 2 ) != 0 ) ? ByteStream.readInt() : (int)ByteStream.readShort();
        if ( ( flags & 4 ) != 0 ) {
            magic = ( ( flags & 1 ) != 0 ) ? ByteStream.readInt() : (int)ByteStream.readShort();
        } else {
            magic = attack;
        }
        if ( ( flags & 8 ) != 0 ) {
            agility = ( ( flags & 2 ) != 0 ) ? ByteStream.readInt() : (int)ByteStream.readShort();
        }
        else {
            agility = defense;
        }
        speed = ByteStream.readShort();
        luck = ByteStream.readShort();
        exp = ByteStream.readShort();
        gold = ByteStream.readShort();
        seedBytes = ByteStream.readBytes( 4 );
        // The length of nameBytes comes from Character.packedSize, so the record layout depends on
        // that constant.
        nameBytes = ByteStream.readBytes( Character.packedSize );
        count = ByteStream.readByte();
        mpCost = ByteStream.readByte();
        for ( int i = 0; i < 5; i ++ ) {
            // Each stat is a signed big-endian 16-bit value built from two bytes. For example,
            // 0x01 and 0x2C give 300, and 0xFF and 0xFF give -1.
            stats[i] = ( ByteStream.readByte() << 8 ) | ( ByteStream.readByte() & 0xFF );
        }
    }

    // attributes
    String name = null;
    private int packedInfo = 0;
    int hp = 0;
    int attack = 0;
    int defense = 0;
    int magic = 0;
    int agility = 0;
    int speed = 0;
    int luck = 0;
    int exp = 0;
    int gold = 0;
    byte seedBytes[] = null;
    byte nameBytes[] = null;
    int mpCost = 0;
    int count = 0;
    int stats[] = null;

    // operations
    protected final int getElement()
    {
        return Character.highByte( packedInfo );
    }

    protected final int getRank()
    {
        return Character.lowByte( packedInfo );
    }

};
