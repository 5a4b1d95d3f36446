/*
 * Runs the mission board: the player picks the event-mission list or a chapter, then a mission,
 * and confirming it plays scenes, checks the mission and records it as cleared in
 * ActorRegistry.flagRecord. onEvent reacts to window picks by pushing and removing BattleCommands
 * windows. update is called each frame and moves the state field through scene waits, a
 * three-frame check and the naming of a monster. listIndex and itemSlot, set by onEvent, tell
 * update which list and mission to work on; state 0 hands control to BattleCommands.
 */
package com.valvirio.android_googleplay.field;

import app.game.GameView;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.InputState;
import app.game.Sprite;

final class ItemUseFlow {
    /**
     * Step of update's state machine; 0 and any value without its own case let BattleCommands run.
     */
    public static int state;
    /**
     * -1 for the event-mission list, otherwise the section number picked on the board.
     */
    public static int listIndex;
    /**
     * Index of the picked mission in its list, not its position in the sorted order.
     */
    public static int itemSlot;
    /**
     * Counts frames in state 5; the check runs on frames 0, 1 and 2 and the mission is recorded at
     * 3.
     */
    public static int waitFrames;

    /**
     * Called with a window's event id and the row picked in it; ids without a case do nothing.
     */
    public static void onEvent(int eventId, int sel) {
        switch (eventId) {
            case 1350:
                if (StageData.getItemCount() > 0) {
                    // When event missions are listed they take row 0, so later rows shift down by
                    // one.
                    sel--;
                }
                // Later rows count back from the current section: with current section 3 and event
                // missions shown, row 1 gives section 3, row 4 gives section 0 and row 0 gives -1.
                listIndex = sel >= 0 ? StageData.getCurrentSection() - sel : -1;
                if (listIndex < 0) {
                    // Each branch refreshes and sorts only the list that window 1351 will show.
                    StageData.updateItemStatus(ActorRegistry.flagRecord);
                    StageData.sortItems();
                } else {
                    StageData.evaluateSection(ActorRegistry.flagRecord, listIndex);
                    StageData.sortSections(listIndex);
                }
                BattleCommands.push(1351, 1371, 0);
                return;
            case 1351:
                int status;
                if (listIndex < 0) {
                    // The row is mapped through the sorted order to the mission's own index.
                    itemSlot = StageData.getSortedItemIndex(sel);
                    status = StageData.getItemState(itemSlot);
                } else {
                    itemSlot = StageData.getSortedEntryIndex(listIndex, sel);
                    status = StageData.getEntryState(listIndex, itemSlot);
                }
                // Status 2 opens confirmation 1356; any other status shows the 1353 window
                // instead.
                if (status == 2) {
                    BattleCommands.push(1356, 1355, 1372);
                    return;
                } else {
                    BattleCommands.push(1353, 0, 0);
                    return;
                }
            case 1353:
                // Windows 1353 and 1354 replace each other, so a pick in one shows the other.
                BattleCommands.remove(1353, 0, 0);
                BattleCommands.push(1354, 0, 0);
                return;
            case 1354:
                BattleCommands.remove(1354, 0, 0);
                BattleCommands.push(1353, 0, 0);
                return;
            case 1356:
                BattleCommands.remove(1356, 1355, 1372);
                BattleCommands.clear();
                // Row 0 confirms and any other row just closes the windows. Event missions first
                // play scene 18 and are rechecked in state 2, while chapter missions go straight
                // to the check in state 3.
                if (sel == 0) {
                    if (listIndex < 0) {
                        BattleCommands.setActive(true);
                        DialogManager.setScene(18);
                        state = 2;
                        return;
                    }
                    BattleCommands.setActive(true);
                    state = 3;
                    return;
                }
                return;
            case 1357:
                BattleCommands.remove(1357, 1377, 0);
                // Row 0 accepts the name held in MonsterShop.name; any other row reopens window
                // 1373.
                if (sel == 0) {
                    BattleCommands.remove(1006, 0, 0);
                    // The name goes to the last party slot if its text is empty, else to the last
                    // storage slot if that is empty; when neither is empty no slot changes, but
                    // the option check and data clearing below still run.
                    if (ActorRegistry.party[ActorRegistry.partyCount - 1].text.equals("")) {
                        ActorRegistry.party[ActorRegistry.partyCount - 1].text = MonsterShop.name;
                        try {
                            // A sprite that fails to decode leaves the image as it was and the
                            // flow goes on.
                            ActorRegistry.party[ActorRegistry.partyCount - 1].image = Sprite.decode(MonsterShop.data);
                        } catch (Exception e) {
                        }
                        ServerUtil.setFlagFromIndexA(ActorRegistry.partyCount - 1);
                        MonsterShop.targetIndex = -1;
                        BattleCommands.push(1378, 0, 0);
                    } else if (ActorRegistry.storage[ActorRegistry.storageCount - 1].text.equals("")) {
                        ActorRegistry.storage[ActorRegistry.storageCount - 1].text = MonsterShop.name;
                        ServerUtil.setFlagFromIndexB(ActorRegistry.storageCount - 1);
                        BattleCommands.push(1379, 0, 0);
                    }
                    FieldMap.checkOption(0, 5, 0);
                    MonsterShop.data = null;
                    return;
                }
                BattleCommands.push(1373, 0, 0);
                return;
            default:
                return;
        }
    }

    /** The board's rows (window 1350): the event missions when any is shown, then the sections from the current one back. */
    static String[] boards() {
        // With event missions shown and current section 2 the rows are Event missions, Chapter 3,
        // Chapter 2 and Chapter 1; each chapter number is the section onEvent derives from that
        // row plus one.
        int first = StageData.getItemCount() > 0 ? 1 : 0;
        String[] rows = new String[first + StageData.getCurrentSection() + 1];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i < first ? "Event missions" : "Chapter " + (StageData.getCurrentSection() - i + first + 1);
        }
        return rows;
    }

    /** The missions of the list picked on the board (window 1351), in their sorted order. */
    static String[] missions() {
        // listIndex, set in onEvent, picks which sorted list is shown.
        String[] rows = new String[listIndex < 0 ? StageData.getSortedItemCount() : StageData.getSortedCount(listIndex)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = listIndex < 0 ? StageData.getItemName(StageData.getSortedItemIndex(i))
                    : StageData.getEntryName(listIndex, StageData.getSortedEntryIndex(listIndex, i));
        }
        return rows;
    }

    /**
     * Advances one step per call. In the default branch it returns BattleCommands.isIdle() if
     * state is still 0 after the tick, otherwise true; it also returns false when a state-5 check
     * fails.
     */
    public static boolean update() {
        int effectResult;
        boolean more = true;
        switch (state) {
            case 1:
                // The scene-waiting states do nothing until DialogManager stops showing, then close
                // the scene before acting.
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Both mission lists are refreshed from the flags before the board is opened
                    // again.
                    StageData.updateSectionStatus(ActorRegistry.flagRecord);
                    StageData.updateItemStatus(ActorRegistry.flagRecord);
                    BattleCommands.reset();
                    BattleCommands.push(1350, 1370, 0);
                    state = 0;
                }
                break;
            case 2:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // If the event mission is still available the flow goes on to the check;
                    // otherwise window 1386 is shown and the flow returns to state 0.
                    if (StageData.isItemVisible(itemSlot)) {
                        BattleCommands.setActive(true);
                        state = 3;
                    } else {
                        BattleCommands.setActive(false);
                        BattleCommands.push(1386, 0, 0);
                        state = 0;
                    }
                }
                break;
            case 3:
                if (listIndex < 0) {
                    effectResult = StageData.computeItemValue(itemSlot);
                } else {
                    effectResult = StageData.computeEntryValue(listIndex, itemSlot);
                }
                // Results 256 to 261 each open their own message window; any other nonzero result
                // returns to state 0 with no window.
                switch (effectResult) {
                    case 256:
                        BattleCommands.push(1380, 0, 0);
                        break;
                    case 257:
                        BattleCommands.push(1381, 0, 0);
                        break;
                    case 258:
                        BattleCommands.push(1382, 0, 0);
                        break;
                    case 259:
                        BattleCommands.push(1384, 0, 0);
                        break;
                    case 260:
                        BattleCommands.push(1385, 0, 0);
                        break;
                    case 261:
                        BattleCommands.push(1383, 0, 0);
                        break;
                }
                // A result of 0 lets the mission start: four flags are set, the connection is
                // reset and scene 76 plays before the three-frame check.
                if (effectResult == 0) {
                    ActorRegistry.setFlag(35);
                    ActorRegistry.setFlag(141);
                    ActorRegistry.setFlag(151);
                    ActorRegistry.setFlag(152);
                    DialogManager.resetConnection();
                    BattleCommands.setActive(true);
                    Util.setLabels(0, 0);
                    DialogManager.setScene(76);
                    state = 4;
                } else {
                    BattleCommands.setActive(false);
                    state = 0;
                }
                break;
            case 4:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    BattleCommands.setActive(true);
                    // Resetting the counter here makes state 5 start its check at frame 0.
                    waitFrames = 0;
                    state = 5;
                }
                break;
            case 5:
                // The check below runs on frames 0 to 2, and the counter reaches 3 and records the
                // mission only if all three checks return 0.
                if (waitFrames >= 3) {
                    EventQueue.process(ActorRegistry.tableA);
                    if (listIndex < 0) {
                        FlagRecord flags = ActorRegistry.flagRecord;
                        int itemId = StageData.getItemId(itemSlot);
                        // The single-flag array grows to itemId + 1 when too short, keeping the
                        // old values; with 10 flags and itemId 12 it becomes 13 long, and flags 10
                        // to 12 start false.
                        if (itemId >= flags.singleCount) {
                            int oldCount = flags.singleCount;
                            boolean[] oldFlags = flags.singleFlags;
                            flags.singleCount = itemId + 1;
                            if (flags.singleCount > 0) {
                                flags.singleFlags = new boolean[flags.singleCount];
                                for (int i = 0; i < oldCount; i++) {
                                    flags.singleFlags[i] = oldFlags[i];
                                }
                            }
                            flags.notifyChanged();
                        }
                        // notifyChanged runs only when the flag actually changes.
                        if (!flags.singleFlags[itemId]) {
                            flags.singleFlags[itemId] = true;
                            flags.notifyChanged();
                        }
                    } else {
                        FlagRecord flags2 = ActorRegistry.flagRecord;
                        int group = listIndex;
                        int entry = StageData.getEntryId(listIndex, itemSlot);
                        // Missing groups are added with size 0, so their rows are empty arrays and
                        // only the old groups' flags are copied.
                        if (group >= flags2.groupCount) {
                            int oldGroups = flags2.groupCount;
                            int[] oldSizes = flags2.groupSizes;
                            boolean[][] oldGrid = flags2.flags;
                            flags2.groupCount = group + 1;
                            if (flags2.groupCount > 0) {
                                flags2.groupSizes = new int[flags2.groupCount];
                                flags2.flags = new boolean[flags2.groupCount][];
                                for (int i = 0; i < oldGroups; i++) {
                                    flags2.groupSizes[i] = oldSizes[i];
                                }
                                for (int i = 0; i < flags2.groupCount; i++) {
                                    flags2.flags[i] = new boolean[flags2.groupSizes[i]];
                                    for (int j = 0; j < flags2.groupSizes[i]; j++) {
                                        flags2.flags[i][j] = oldGrid[i][j];
                                    }
                                }
                            }
                            // The old rows have been copied, so the old grid's entries are
                            // dropped.
                            for (int i = 0; i < oldGroups; i++) {
                                oldGrid[i] = null;
                            }
                            flags2.notifyChanged();
                        }
                        // The picked group's row then grows to entry + 1 in the same way as the
                        // single flags.
                        if (entry >= flags2.groupSizes[group]) {
                            int oldCount2 = flags2.groupSizes[group];
                            boolean[] oldRow = flags2.flags[group];
                            flags2.groupSizes[group] = entry + 1;
                            if (flags2.groupSizes[group] > 0) {
                                flags2.flags[group] = new boolean[flags2.groupSizes[group]];
                                for (int i = 0; i < oldCount2; i++) {
                                    flags2.flags[group][i] = oldRow[i];
                                }
                            }
                            flags2.notifyChanged();
                        }
                        if (!flags2.flags[group][entry]) {
                            flags2.flags[group][entry] = true;
                            flags2.notifyChanged();
                        }
                    }
                    BattleCommands.setActive(true);
                    DialogManager.setScene(332);
                    state = 6;
                } else {
                    // The event queue is cleared only on the first check frame.
                    if (waitFrames <= 0) {
                        EventQueue.reset();
                    }
                    if (listIndex < 0) {
                        // The frame number is passed to each check call.
                        effectResult = StageData.evaluateItemEffect(itemSlot, waitFrames);
                    } else {
                        effectResult = StageData.evaluateEntryEffect(listIndex, itemSlot, waitFrames);
                    }
                    switch (effectResult) {
                        case 0:
                            break;
                        // Result 1 plays scene 331 and moves to state 7, which opens windows 1006
                        // and 1373.
                        case 1:
                            BattleCommands.setActive(true);
                            Util.setLabels(0, 0);
                            DialogManager.setScene(331);
                            state = 7;
                            break;
                        default:
                            // Any result other than 0 or 1 shows the first error message and ends
                            // the flow by returning false.
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            return false;
                    }
                    waitFrames++;
                }
                break;
            case 6:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    BattleCommands.setActive(false);
                    StageData.updateSectionStatus(ActorRegistry.flagRecord);
                    StageData.updateItemStatus(ActorRegistry.flagRecord);
                    BattleCommands.push(1350, false);
                    BattleCommands.push(1351, false);
                    BattleCommands.remove(1356, 1355, 1372);
                    BattleCommands.clear();
                    // Queued events first load a message, and state 10 waits on MessageLoader2;
                    // with no queued events, control returns to BattleCommands.
                    if (EventQueue.queueSize > 0) {
                        MessageLoader2.pendingRequest = 5;
                        MessageLoader2.loadOrbMessage();
                        state = 10;
                    } else {
                        state = 0;
                    }
                }
                break;
            case 7:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    BattleCommands.setActive(false);
                    // The two query ids become MonsterShop.targetIndex, packed by
                    // Character.packBytes.
                    MonsterShop.targetIndex = Character.packBytes(Util.queryId1, Util.queryId2);
                    BattleCommands.push(1006, 0, 0);
                    BattleCommands.push(1373, 0, 0);
                    state = 0;
                }
                break;
            case 8:
                // A missing or empty entry gets a random name from Util.pickRandomName for
                // queryId1 and goes straight to confirmation 1357.
                if (GameView.dialogMessage == null || GameView.dialogMessage.equals("")) {
                    MonsterShop.name = Util.pickRandomName(Util.queryId1);
                    InputState.reset();
                    BattleCommands.push(1357, 1377, 0);
                    state = 0;
                } else {
                    MonsterShop.name = GameView.dialogMessage;
                    if (Util.containsInvalidChars(MonsterShop.name)) {
                        BattleCommands.push(1374, 0, 0);
                        state = 0;
                    } else {
                        Util.isDebugMode();
                        // A name that encodes to more than 10 bytes opens window 1376; an accepted
                        // one plays scene 82 and is checked in state 9.
                        if (ServerUtil.encodeSjis(MonsterShop.name).length > 10) {
                            BattleCommands.push(1376, 0, 0);
                            state = 0;
                        } else {
                            BattleCommands.push(1373, 0, 0);
                            DialogManager.setScene(82);
                            state = 9;
                        }
                    }
                }
                break;
            case 9:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Status code 1 rejects the name with window 1374; any other code goes on to
                    // confirmation 1357.
                    if (DialogManager.getStatusCode() == 1) {
                        BattleCommands.push(1374, 0, 0);
                        state = 0;
                    } else {
                        InputState.reset();
                        BattleCommands.remove(1373, 0, 0);
                        BattleCommands.push(1357, 1377, 0);
                        state = 0;
                    }
                }
                break;
            case 10:
                // The flow returns to state 0 as soon as isReady reports false.
                if (!MessageLoader2.isReady()) {
                    state = 0;
                }
                break;
            default:
                BattleCommands.tick();
                // The idle result is used only while state is still 0 after the tick.
                if (state == 0) {
                    more = BattleCommands.isIdle();
                }
                break;
        }
        return more;
    }
}
