/*
 * Holds battle state in statics: subPhase, phase, two MonsterGroup slots loaded by init from
 * ByteStream, and a pending phase set through requestPhase. Each is* predicate compares phase with
 * fixed codes; isBusy covers 2, 6 and 7, and isWait covers 8 and 9. init must run before getSlot,
 * because slots stays null until then.
 */
package com.valvirio.android_googleplay.field;

final class BattleState
{
    // attributes
    public static int subPhase = 0;
    public static int phase = 0;
    private static MonsterGroup slots[] = null;
    public static int pendingPhase;
    private static int pendingFlag = 0;

    // operations
    protected static final int getPhase()
    {
        return phase;
    }

    protected static final int getSubPhase()
    {
        return subPhase;
    }

    protected static final MonsterGroup getSlot( int index )
    {
        // Any index outside 0..1 falls back to slot 0, so getSlot(5) returns slots[0].
        if ( index < 0 || 2 <= index ) {
            index = 0;
        }
        return slots[index];
    }

    /**
     * Reads the current ByteStream buffer in fixed order: subPhase int, phase byte, then two
     * groups. The slot array is reused and its entries are replaced.
     */
    protected static final void init( int flags )
    {
        if ( slots == null ) {
            slots = new MonsterGroup[2];
        }
        subPhase = ByteStream.readInt();
        phase = ByteStream.readByte();
        for ( int index = 0; index < 2; index ++ ) {
            // Each MonsterGroup constructor consumes its own record from ByteStream, so the two
            // groups are read back to back after the phase byte.
            slots[index] = new MonsterGroup( flags );
        }
    }

    protected static final void requestPhase( int phase )
    {
        pendingPhase = phase;
        // Only the pending value is stored and ActorRegistry.setState(1) is called; phase itself
        // is unchanged.
        ActorRegistry.setState( 1 );
    }

    protected static final int getPendingPhase()
    {
        return pendingPhase;
    }

    protected static final void setPendingFlag( int flag )
    {
        pendingFlag = flag;
    }

    protected static final int getPendingFlag()
    {
        return pendingFlag;
    }

    protected static final boolean isIdle()
    {
        return ( phase == 0 );
    }

    protected static final boolean isActive()
    {
        return ( phase == 1 );
    }

    protected static final boolean isBusy()
    {
        return ( phase == 2 || phase == 6 || phase == 7 );
    }

    protected static final boolean isResult()
    {
        return ( phase == 3 );
    }

    protected static final boolean isEnd()
    {
        return ( phase == 4 );
    }

    protected static final boolean isFinished()
    {
        return ( phase == 5 );
    }

    protected static final boolean isWait()
    {
        return ( phase == 8 || phase == 9 );
    }
}
