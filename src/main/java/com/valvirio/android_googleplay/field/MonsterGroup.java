/*
 * Reads a title, a subtitle, a member count byte and that many Monster records from ByteStream, in
 * that order. members holds 3, so a count above 3 throws ArrayIndexOutOfBoundsException.
 */
package com.valvirio.android_googleplay.field;

final class MonsterGroup
{

    // creator
    protected MonsterGroup( int flags )
    {
        if ( members == null ) {
            members = new Monster[3];
        }
        title = ByteStream.readPrefixedString();
        subtitle = ByteStream.readPrefixedString();
        memberCount = ByteStream.readByte();
        for ( int i = 0; i < memberCount; i ++ ) {
            members[i] = new Monster( flags );
        }
    }

    // attributes
    int mode = 0;
    String title = null;
    String subtitle = null;
    Monster members[] = null;
    int memberCount;

};
