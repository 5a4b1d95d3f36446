/*
 * Handles drag gestures on ability slots and feeds them to BattleCommands.applyDrag. Per-slot
 * state lives in BattleCommands.slotDone and slotDragged, both indexed by the first entry of the
 * slot's slotIndexMap row. onDragStart applies the first drag and marks the slot done, onDragMove
 * applies later drags, and onDragEnd clears both flags. onDragKey saves or restores the area's
 * flags and resets lastX and lastY.
 */
package com.valvirio.android_googleplay.field;

import app.billing.TouchArea;
import app.billing.TouchAreaListener;

final class AbilityCallback implements TouchAreaListener
{
    @Override
    public final boolean onDragEnd( TouchArea w0 )
    {
        AbilityParams ui = (AbilityParams)w0.getTracker();
        int slotIndex = ui.slotIndex;
        // slotIndexMap maps a slot index to a row, and only element 0 of that row is used as the
        // index into the per-slot flag arrays.
        int rowIdx[] = BattleCommands.slotIndexMap[slotIndex];
        int rawA = rowIdx[0];
        // Clearing slotDragged here re-arms the horizontal-move filter in onDragMove for the next
        // gesture.
        BattleCommands.slotDone[rawA] = false;
        BattleCommands.slotDragged[rawA] = false;
        return false;
    }

    @Override
    public final boolean onDragKey( TouchArea w0, int key )
    {
        switch ( key ) {
            case 0:
                // Key 0 saves the flags and then forces 64 on, which makes onDragStart and
                // onDragMove do nothing. Key 1 restores the saved flags, and any other key only
                // resets lastX and lastY.
                w0.saveFlags();
                w0.setFlag( 8, false ); // off
                w0.setFlag( 16, false ); // off
                w0.setFlag( 64, true ); // on
                break;
            case 1:
                w0.restoreFlags();
                break;
        }
        BattleCommands.lastY = -1;
        BattleCommands.lastX = -1;
        return false;
    }

    @Override
    public final boolean onDragStart( TouchArea w0 )
    {
        // Flag 64, set by onDragKey key 0, disables drag handling here.
        if ( w0.hasFlag( 64 ) == false ) {
            AbilityParams ui = (AbilityParams)w0.getTracker();
            int idx = ui.slotIndex;
            int rowIdx[] = BattleCommands.slotIndexMap[idx];
            int rawX = w0.getDeltaX();
            int rawY = w0.getDeltaY();
            int rawA = rowIdx[0];
            BattleCommands.applyDrag( idx, rawX, rawY );
            BattleCommands.slotDone[rawA] = true;
        }
        return false;
    }

    @Override
    public final boolean onDragMove( TouchArea w0 )
    {
        boolean handled = false;
        if ( w0.hasFlag( 64 ) == false ) {
            AbilityParams ui = (AbilityParams)w0.getTracker();
            int idx = ui.slotIndex;
            int rowIdx[] = BattleCommands.slotIndexMap[idx];
            int rawX = w0.getDeltaX();
            int rawY = w0.getDeltaY();
            // atan2 gives the move direction in degrees, from -180 to 180, truncated to an int.
            int rawD = (int)Math.toDegrees( Math.atan2( rawY, rawX ) );
            int rawA = rowIdx[0];
            // until the first drag is applied, mostly horizontal moves are ignored
            if ( BattleCommands.slotDragged[rawA] == false ) {
                // A vertical delta within ±4 is swallowed at any angle, and the four bands catch
                // moves within 25° of either horizontal direction. For example, dx 20 and dy 5
                // give 14° and are swallowed, while dx 10 and dy 5 give 26° and are applied.
                if ( rawY >= -4 && rawY <= 4 ) {
                    handled = true;
                } else if ( rawD >= 0 && rawD <= 25 ) {
                    handled = true;
                } else if ( rawD >= 155 && rawD <= 180 ) {
                    handled = true;
                } else if ( rawD >= -180 && rawD <= -155 ) {
                    handled = true;
                } else if ( rawD >= -25 && rawD <= 0 ) {
                    handled = true;
                }
            }
            // Once a move is applied, slotDragged stays true, so later moves skip the filter until
            // onDragEnd clears it.
            if ( handled == false ) {
                BattleCommands.applyDrag( idx, rawX, rawY );
                BattleCommands.slotDragged[rawA] = true;
            }
        }
        return handled;
    }

}
