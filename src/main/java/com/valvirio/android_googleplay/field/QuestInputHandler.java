/*
 * Handles the event chain of a three-window flow over BitUtil entries. 1200 row 0 opens the entry
 * list 1202, and row 1 closes everything. 1202 records the row and, when BitUtil.canPlace accepts
 * that entry, asks for confirmation in 1203; otherwise it shows 1224. 1203 row 0 removes the entry
 * and clamps the cursor to the shorter list, and any other row backs out.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class QuestInputHandler
{
    public static void handleQuestEvent(final int event, final int value)
    {
        switch (event)
        {
            case 1200:
            {
                if (value == 0)
                {
                    BattleCommands.enqueue(1202, 1221, 0);
                    break;
                }
                if (value == 1)
                {
                    BattleCommands.clear();
                    BattleCommands.reset();
                    break;
                }
                break;
            }
            case 1202:
            {
                // Nothing happens while BitUtil.enabled is 0.
                if (BitUtil.enabled != 0)
                {
                    BitUtil.selection = value;
                    if (BitUtil.canPlace(BitUtil.idOf(BitUtil.getCursor())))
                    {
                        BattleCommands.enqueue(1203, 1222, 0);
                        // The cursor starts on row 1, so the removal row 0 is not preselected.
                        BattleCommands.setValue(1203, 7, 1);
                        BattleCommands.enqueue(1203, false);
                    }
                    else
                    {
                        BattleCommands.enqueue(1224, 0, 0);
                    }
                    break;
                }
                break;
            }
            case 1203:
            {
                if (value == 0)
                {
                    BattleCommands.removeEvent(1203, 1222, 0);
                    BattleCommands.enqueue(1223, 0, 0);
                    final int cursor = BitUtil.getCursor();
                    BitUtil.removeId(BitUtil.idOf(BitUtil.getCursor()));
                    BitUtil.setMode(6);
                    BitUtil.selection = cursor;
                    // If the cursor now points past the end, it moves to the last entry: with 1025
                    // entries left, the row becomes 0 on page 2, and selection becomes 0 + 1 *
                    // 1024 = 1024.
                    if (BitUtil.getCount() <= BitUtil.getCursor())
                    {
                        BattleCommands.setValue(1202, 7, (BitUtil.getCount() - 1) % 1024);
                        BattleCommands.setValue(1202, 10, (BitUtil.getCount() - 1) / 1024 + 1);
                        BitUtil.selection = BattleCommands.queryValue(1202, 7) + (BattleCommands.queryValue(1202, 10) - 1) * 1024;
                    }
                    BattleCommands.enqueue(1201, false);
                    BattleCommands.enqueue(1202, false);
                    break;
                }
                // Any other row closes the confirmation, restores the previous window and sets HUD
                // labels 35.
                BattleCommands.removeEvent(1203, 1222, 0);
                BattleCommands.restore();
                Util.setLabels(35, 0);
                break;
            }
        }
    }
}
