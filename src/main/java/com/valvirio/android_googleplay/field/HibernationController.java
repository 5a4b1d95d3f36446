/*
 * Handles the command ids of a hibernation menu. Picks from the party list (502) and the storage
 * list (503) toggle monsters in ActorRegistry's selection. Command 514 builds the title text from
 * that selection, collects warning bits with computeFlags into pendingFlags, and has
 * openNextPrompt show one prompt at a time; each Yes on a warning (584) calls it again. The final
 * confirmation (515) removes every selected monster and reopens window 500. pendingFlags is the
 * state carried between prompts, and loadHibernationMessage loads the message file the windows
 * read and clears toggleBit.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class HibernationController {

    /**
     * Flipped on every pick from a list (502, 503, 508 to 510) and reset to 0 when the messages
     * load.
     */
    public static int toggleBit;
    public static boolean messageLoaded;
    /**
     * Warning bits still to be shown; openNextPrompt clears each bit as it opens that prompt.
     */
    public static int pendingFlags;
    public static String subtitleText;
    public static String titleText;
    public static int noticeIndex;
    public static int noticeCount;
    public static int loadedCount;

    /**
     * cmd is the window id that sent the event; slot is the picked row, or the answer in a Yes/No
     * window, where 0 is Yes.
     */
    public static void handleCommand(int cmd, int slot) {
        switch (cmd) {
            case 514:
                ActorRegistry.applySelection();
                // With nothing selected after applySelection, no prompt opens.
                if (ActorRegistry.getSelectedCount() > 0) {
                    if (ActorRegistry.getSelectedCount() == 1) {
                        int monster = ActorRegistry.getSelected(0);
                        PendingRequest idx = ActorRegistry.monsterAt(monster);
                        HibernationController.titleText = idx.text;
                        HibernationController.subtitleText = idx.text;
                    } else {
                        // Several monsters: the title is the count from Util.formatWide followed
                        // by a fixed suffix, and the subtitle is a fixed text.
                        HibernationController.titleText = Util.formatWide(ActorRegistry.getSelectedCount());
                        HibernationController.titleText += "体の魔物";
                        HibernationController.subtitleText = "魔物たち";
                    }
                    // The flags are stored before the first prompt opens so that a Yes in 584 can
                    // continue from the bits left over.
                    int flags = computeFlags();
                    pendingFlags = flags;
                    openNextPrompt();
                }
                break;
            case 584:
                // A warning's Yes goes on to the next warning still pending, then to the plain
                // confirmation; No goes back to the list.
                BattleCommands.closeTop();
                if (slot == 0) {
                    openNextPrompt();
                }
                break;
            case 515:
                // Yes: the chosen monsters go into hibernation and leave the party and storage
                // (the last first, as the combine menu's release takes them), and are saved.
                BattleCommands.closeTop();
                if (slot == 0) {
                    // A position below partyCount is a party index; the rest are storage indices
                    // offset by partyCount, e.g. with 4 in the party, position 6 is storage entry
                    // 2.
                    for (int i = ActorRegistry.getSelectedCount() - 1; i >= 0; i--) {
                        int position = ActorRegistry.getSelected(i);
                        ActorRegistry.toggleStatus(position);
                        if (position < ActorRegistry.partyCount) {
                            ActorRegistry.removePartyMember(position);
                        } else {
                            ActorRegistry.removeStorageMember(position - ActorRegistry.partyCount);
                        }
                    }
                    // The selection is applied again after the removals, then all windows close
                    // and window 500 opens.
                    ActorRegistry.applySelection();
                    BattleCommands.closeAll();
                    BattleCommands.openWindow(500, 550, 0);
                }
                break;
            case 502:
                toggleBit ^= 1;
                // the pick chooses the monster (a second pick unchooses it) for Hibernate (514);
                // the house's own menu stays under the list
                ActorRegistry.toggleStatus(ActorRegistry.partyOrder[slot]);
                // Closing and reopening 502 with the new actor redraws it, and subjectSlot keeps
                // the row that was picked.
                BattleCommands.closeWindow(502, 0, 0);
                BattleCommands.setActor(ActorRegistry.partyMonsters[ActorRegistry.partyOrder[slot]].source);
                BattleCommands.openWindow(502, 0, 0);
                BattleCommands.subjectSlot = slot;
                break;
            case 503:
                toggleBit ^= 1;
                // as 502: the pick chooses the stored monster (after the party in the selection)
                ActorRegistry.toggleStatus(ActorRegistry.partyCount + ActorRegistry.storedOrder[slot]);
                BattleCommands.closeWindow(503, 0, 0);
                BattleCommands.setActor(ActorRegistry.storedMonsters[ActorRegistry.storedOrder[slot]].source);
                BattleCommands.openWindow(503, 0, 0);
                BattleCommands.subjectSlot = slot;
                break;
            case 508:
                toggleBit ^= 1;
                BattleCommands.closeAll();
                BattleCommands.setActor(ActorRegistry.partyMonsters[ActorRegistry.partyOrder[slot]].source);
                BattleCommands.openWindow(508, 0, 0);
                BattleCommands.subjectSlot = slot;
                break;
            case 509:
                toggleBit ^= 1;
                // Unlike 508 and 510, this one closes only command 509 instead of calling
                // reset.
                BattleCommands.closeWindow(509, 0, 0);
                BattleCommands.setActor(ActorRegistry.storedMonsters[ActorRegistry.storedOrder[slot]].source);
                BattleCommands.openWindow(509, 0, 0);
                BattleCommands.subjectSlot = slot;
                break;
            case 510:
                toggleBit ^= 1;
                BattleCommands.closeAll();
                BattleCommands.setActor(ActorRegistry.storedMonsters[ActorRegistry.storedOrder[slot]].source);
                BattleCommands.openWindow(510, 0, 0);
                BattleCommands.subjectSlot = slot;
                break;
            default:
                break;
        }

    }

    // Bit 1: high rank, bit 2: plus level set, bit 4: average of the six stats at least 500.
    private static int computeFlags() {
        // The flags are ORed over every selected monster, so one monster that qualifies is enough
        // to raise a warning. Example: stats 600, 400, 500, 500, 500, 500 sum to 3000, and 3000 /
        // 6 = 500 sets bit 4; a sum of 2999 gives 499 by integer division and does not.
        int flags = 0;

        for (int i = 0; i < ActorRegistry.getSelectedCount(); ++i) {
            int monster = ActorRegistry.getSelected(i);
            PendingRequest idx = ActorRegistry.monsterAt(monster);
            if (idx.source.rank >= 7) {
                flags |= 1;
            }

            if (idx.source.generation > 0) {
                flags |= 2;
            }

            int expRank = idx.source.maxHp + idx.source.maxMp + idx.source.attack + idx.source.guard + idx.source.speed + idx.source.fame;
            expRank /= 6;
            if (expRank >= 500) {
                flags |= 4;
            }
        }

        return flags;
    }

    public static boolean loadHibernationMessage() {
        boolean result = false;
        toggleBit = 0;
        // If the file is missing, errorMessages[0] is shown, messageLoaded is left unchanged and
        // the method returns false.
        byte[] data = ActorRegistry.loadFile("Message/HibernationMessage.txt");
        if (data == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
        } else {
            BattleCommands.loadMessages(data);
            messageLoaded = true;
            result = true;
        }
        return result;
    }

    // Only one prompt opens per call, checked in the order 1, 2, 4. The plain confirmation opens
    // only when no flag is pending.
    private static void openNextPrompt() {
        // Example: pendingFlags 5 opens prompt 579 and leaves 4; a Yes opens 581 and leaves 0; the
        // next Yes opens confirmation 515 with message 560.
        if ((pendingFlags & 1) != 0) {
            pendingFlags &= ~1;
            BattleCommands.openWindow(584, 579, 0);
            BattleCommands.setValue(584, 7, 1);
        } else if ((pendingFlags & 2) != 0) {
            pendingFlags &= ~2;
            BattleCommands.openWindow(584, 580, 0);
            BattleCommands.setValue(584, 7, 1);
        } else if ((pendingFlags & 4) != 0) {
            pendingFlags &= ~4;
            BattleCommands.openWindow(584, 581, 0);
            BattleCommands.setValue(584, 7, 1);
        } else {
            BattleCommands.openWindow(515, 560, 0);
            BattleCommands.setValue(515, 7, 1);
        }
    }
}
