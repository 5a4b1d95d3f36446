/*
 * Runs the building-upgrade menu. loadBuilding reads the message file, registers handleCommand and
 * onCommand as the window listeners and buildingRows as the rows of list 1301, and then opens the
 * windows. Picking a row stores buildingIndex, asks checkBuildingStatus, and opens either confirm
 * window 1303 or a refusal message. Confirming spends the next level's materials and gold, raises
 * PartyData.statusFlags for that building's slot, and sets phase to 1. toggleFlag, switched by
 * 1304, makes gold cost zero and swaps material (90,0) for (90,11) in both the check and the
 * spend, so the two always agree.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;

final class BuildingController {
    /**
     * Indexed by slot (buildingSlots column 0, so 0, 2 or 3). In fastMode a building counts as
     * maxed at its cap minus one; for example, slot 2 has cap 5, so level 4 reports status 1.
     */
    private static final int[] localBuildingFloorCaps = new int[]{7, 3, 5, 5, 7};
    private static final int LOCAL_CMD_CLOSE = 1301;
    private static final int LOCAL_CMD_INIT = 1;
    private static final int LOCAL_CMD_ENTER = 1303;
    private static final int LOCAL_CMD_TOGGLE = 1304;
    private static final int LOCAL_CMD_OPEN = 1300;
    private static final int LOCAL_SYS_SUSPEND = 2;
    public static final String[] buildingNames = new String[]{"牧舎", "魔物預かり所", "素材倉庫"};
    /**
     * Set in loadBuilding: true when FieldMap.checkOption(0, 60, 3) is false.
     */
    private static boolean fastMode = false;
    /**
     * Becomes 1 after any upgrade, so closeBuilding knows to restart the field scene.
     */
    public static int phase = 0;
    public static int buildingIndex = 0;
    /**
     * Only column 0 (the slot in PartyData.statusFlags and the ActorRegistry tables) is read here;
     * row order matches buildingNames.
     */
    public static int[][] buildingSlots = new int[][]{{0, 1}, {2, 2}, {3, 4}};
    /**
     * Only ever 0 or 1, because handleCommand wraps it back to 0 past 1.
     */
    public static int toggleFlag = 0;

    /**
     * 1300 and 1303 are forwarded with arg 1, which means leave for 1300 and cancel the
     * confirmation for 1303. 1301 leaves directly.
     */
    public static void onCommand(int command) {
        switch (command) {
            case LOCAL_CMD_OPEN: /* 1300 */
                handleCommand(command, LOCAL_CMD_INIT);
                break;
            case LOCAL_CMD_CLOSE: /* 1301 */
                closeBuilding();
                break;
            case LOCAL_CMD_ENTER: /* 1303 */
                handleCommand(command, LOCAL_CMD_INIT);
                break;
        }
    }

    public static void handleCommand(int command, int arg) {
        switch (command) {
            case LOCAL_CMD_OPEN: /* 1300 */
                if (arg == 0) {
                    buildingIndex = 0;
                    toggleFlag = 0;
                    // arg 0 is the opening choice: it resets the row and the toggle before opening
                    // the list.
                    BattleCommands.replaceCommand(LOCAL_CMD_OPEN, 1320, 0);
                    BattleCommands.openWindow(LOCAL_CMD_CLOSE, 1321, 1302);
                    return;
                } else if (arg == 1) {
                    closeBuilding();
                    return;
                } else {
                    return;
                }
            case LOCAL_CMD_CLOSE: /* 1301 */
                // Kept so that a later 1303 confirmation upgrades this same row.
                buildingIndex = arg;
                // Status 0 opens the confirmation and codes 1 to 3 open messages 1322 to 1324.
                int status = checkBuildingStatus(arg);
                if (status == 0) {
                    BattleCommands.openWindow(LOCAL_CMD_ENTER, 1326, 0);
                    return;
                }
                if (status == LOCAL_CMD_INIT) {
                    BattleCommands.openWindow(1322, 0, 0);
                    return;
                }
                if (status == LOCAL_SYS_SUSPEND) {
                    BattleCommands.openWindow(1323, 0, 0);
                    return;
                } else if (status == 3) {
                    BattleCommands.openWindow(1324, 0, 0);
                    return;
                } else {
                    if (status == 4) {
                        BattleCommands.openWindow(1325, 0, 0);
                        return;
                    }
                    return;
                }
            case LOCAL_CMD_ENTER: /* 1303 */
                if (arg != 0) {
                    BattleCommands.replaceCommand(LOCAL_CMD_ENTER, 1326, 0);
                    BattleCommands.closeTop();
                    return;
                }
                // Upgrade path: the level read here is the current one, and all tables below are
                // read at level + 1.
                int slot = buildingSlots[buildingIndex][0];
                int level = PartyData.statusFlags[slot];
                // consume the materials required for the next level
                for (int k = 0; k < 3; k++) {
                    // Entries with id 0 or count -1 are skipped, the same rule checkBuildingStatus
                    // applies, so only materials that were checked get spent. Each one spends a
                    // single unit.
                    if (ActorRegistry.itemIds[slot][level + 1][k] != 0 && ActorRegistry.itemCounts[slot][level + 1][k] != -1) {
                        int packId = BitUtil.makeId(ActorRegistry.itemIds[slot][level + 1][k], ActorRegistry.itemCounts[slot][level + 1][k]);
                        if (toggleFlag > 0 && packId == BitUtil.makeId(90, 0)) {
                            packId = BitUtil.makeId(90, 11);
                        }
                        BitUtil.addCount(packId, -1);
                    }
                }
                // For example, a building at level 2 pays stepCosts[slot][3].
                int cost = ActorRegistry.stepCosts[slot][level + 1];
                if (toggleFlag > 0) {
                    cost = 0;
                }
                Util.addGold(cost * -1);
                int[] levels = PartyData.statusFlags;
                levels[slot] = levels[slot] + 1;
                // Must be set before the refreshes so that closing the builder afterwards restarts
                // the field scene.
                phase = LOCAL_CMD_INIT;
                BattleCommands.replaceCommand(LOCAL_CMD_ENTER, 1326, 0);
                // Refreshes the list and the other windows so they show the new level and cost.
                BattleCommands.refresh(LOCAL_CMD_CLOSE, false);
                BattleCommands.refresh(LOCAL_SYS_SUSPEND, false);
                BattleCommands.refresh(1321, false);
                BattleCommands.refresh(1302, false);
                BattleCommands.openWindow(1327, 0, 0);
                return;
            case LOCAL_CMD_TOGGLE: /* 1304 */
                // Cycles 0 → 1 → 0.
                toggleFlag++;
                if (toggleFlag > LOCAL_CMD_INIT) {
                    toggleFlag = 0;
                }
                BattleCommands.refresh(LOCAL_CMD_CLOSE, false);
                BattleCommands.refresh(1304, false);
                BattleCommands.refresh(1302, false);
                return;
            default:
                return;
        }
    }

    public static void dispatchPacket(Painter painter) {
        BattleCommands.draw(painter);
    }

    public static boolean loadBuilding() {
        byte[] data = ActorRegistry.loadFile("Message/BuildingMessage.txt");
        if (data == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            return false;
        }
        BattleCommands.loadMessages(data);
        // Without these registrations the windows opened below would have no command or row
        // handlers.
        BattleCommands.setListeners(BuildingController::handleCommand, BuildingController::onCommand, null, null, null);
        BattleCommands.setList(LOCAL_CMD_CLOSE, BuildingController::buildingRows, null);
        phase = 0;
        buildingIndex = 0;
        // The option result only chooses whether the floor caps in localBuildingFloorCaps apply.
        if (FieldMap.checkOption(0, 60, 3)) {
            fastMode = false;
        } else {
            fastMode = true;
        }
        toggleFlag = 0;
        BattleCommands.openWindow(LOCAL_SYS_SUSPEND, 0, 0);
        BattleCommands.openWindow(LOCAL_CMD_CLOSE, 1321, 1302);
        // the list's Back (the first HUD button) leaves the builder
        Util.setLabels(3, 0);
        return true;
    }

    /**
     * The list's rows (1301): each building's name, its level and the gold of its next level,
     * which a building at its table's last level has none of.
     */
    private static String[] buildingRows() {
        // Example: level 2 in a table of length 5 gives "name  Lv 2  <cost> G", while level 4
        // gives no gold part.
        String[] rows = new String[buildingSlots.length];
        for (int i = 0; i < rows.length; i++) {
            int slot = buildingSlots[i][0];
            int level = PartyData.statusFlags[slot];
            rows[i] = buildingNames[i] + "  Lv " + level + (level + 1 < PartyData.slotLengths[slot] ? "  " + ActorRegistry.stepCosts[slot][level + 1] + " G" : "");
        }
        return rows;
    }

    // 0: can upgrade, 1: max level, 2: missing material, 3: not enough gold
    public static int checkBuildingStatus(int index) {
        // Checks run in a fixed order: fast-mode cap, table end, materials, then gold; the first
        // failure wins. With slotLengths 5, level 4 already returns 1.
        int slot = buildingSlots[index][0];
        int level = PartyData.statusFlags[slot];
        if (fastMode && level >= localBuildingFloorCaps[slot] - LOCAL_CMD_INIT) {
            return LOCAL_CMD_INIT;
        }
        if (level >= PartyData.slotLengths[slot] - LOCAL_CMD_INIT) {
            return LOCAL_CMD_INIT;
        }
        for (int k = 0; k < 3; k++) {
            if (ActorRegistry.itemIds[slot][level + LOCAL_CMD_INIT][k] != 0 && ActorRegistry.itemCounts[slot][level + LOCAL_CMD_INIT][k] != -1) {
                int packId = BitUtil.makeId(ActorRegistry.itemIds[slot][level + LOCAL_CMD_INIT][k], ActorRegistry.itemCounts[slot][level + LOCAL_CMD_INIT][k]);
                if (toggleFlag > 0 && packId == BitUtil.makeId(90, 0)) {
                    packId = BitUtil.makeId(90, 11);
                }
                // Only a count of zero fails, because each material costs one unit when spent.
                if (BitUtil.getCount(packId) == 0) {
                    return LOCAL_SYS_SUSPEND;
                }
            }
        }
        int cost = ActorRegistry.stepCosts[slot][level + LOCAL_CMD_INIT];
        if (toggleFlag > 0) {
            cost = 0;
        }
        // Gold exactly equal to the cost is enough.
        if (PartyData.gold < cost) {
            return 3;
        }
        return 0;
    }

    /**
     * Advances the queue one step per call and reports true while a window is still open.
     */
    public static boolean isFinished() {
        BattleCommands.update();
        return BattleCommands.isActive();
    }

    public static void restart() {
        // Empties the window queue, then also closes the top window.
        BattleCommands.closeAll();
        BattleCommands.closeTop();
    }

    private static void closeBuilding() {
        BattleCommands.closeAll();
        BattleCommands.restoreFocus();
        // The field scene and the HUD labels are restarted only after an upgrade was made.
        if (phase == LOCAL_CMD_INIT) {
            FieldMap.startScene();
            Util.setLabels(0, 0);
        }
    }
}
