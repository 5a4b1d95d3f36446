/*
 * Runs the arena screen's menus, its server exchanges and its rules panels as static state shared
 * across callbacks. loadMessage installs the message data, the four input callbacks and the
 * list-row providers, then sets phase 1. update is polled each frame: phases 1 to 10 wait for
 * DialogManager.processState to finish and then read results or move on, while phase 0 ticks
 * BattleCommands. The callbacks onSelect, onCancel, onMessageClosed and onSubAction react to list
 * and message ids by queueing further ids, editing the party row PartyData.typeTable[arenaType +
 * 1], or building query and setting a scene and phase. Rule fields filled by parseArenaInfo drive
 * checkMonster, checkParty, the rule panels and sendEntry.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.Painter;
import app.game.Sprite;
import com.a.game.Renderer;

final class ArenaBattle {

    /**
     * The update state machine's step. At 0, BattleCommands.tick runs the menus. At -1, update
     * reports handled and does nothing else. At 1 to 10, update waits on
     * DialogManager.processState. draw shows the dialog for 1 to 8 and 10, and the menu for any
     * other value.
     */
    public static int phase;
    /**
     * Holds the member lifted out of selectedSlot when the player chose to replace it. It is 255
     * when none is held. onCancel for 1104 writes it back, and onSelect for 1108 clears it once
     * the replacement is committed.
     */
    public static int savedMember;
    /**
     * Row picked in the monster list 1104. It indexes ActorRegistry.sortedIds, not the party
     * directly.
     */
    public static int pickedIndex;
    /**
     * Row picked on the slot screen: 0 to 2 are party slots and 3 is the entry row, which
     * checkParty validates before anything is sent.
     */
    public static int selectedSlot;
    /**
     * The rule bytes read by parseArenaInfo, lowest first. Each 16-bit half is decoded by
     * applyRuleFlags into the rule fields below.
     */
    public static int ruleFlags;
    /**
     * Team size for this period. parseArenaInfo resets it to 3 before reading. It bounds the slots
     * checkParty tests, the names sendEntry writes and the ids copied into the battle.
     */
    public static int monsterCount;
    /**
     * Family a monster must belong to. -1 means no family rule, and checkMonster compares it with
     * Character.kind.
     */
    public static int typeRestrict;
    /**
     * Size rule, coded as checkMonster describes. -1 means no size rule.
     */
    public static int sizeRestrict;
    public static int equipBanned;
    public static int skillBanned;
    public static int survivalBattle;
    /**
     * Which panel draw paints: 1 for this period's results, 2 for next period's rules, 0 for
     * neither.
     */
    public static int displayMode;
    /**
     * Set to 1 to draw the darker variants: the dark panel color, iconImages[dimmed + 8] and
     * bgImages[dimmed]. It is set while a list or message overlays the results.
     */
    public static int dimmed;
    /**
     * Read as one byte by parseArenaInfo and used as a percentage of the 394-pixel results bar.
     */
    public static int progress;
    /**
     * parseArenaInfo stores the period int divided by 100 here. Phase 1 of update stores the int
     * unchanged. Comparisons with PartyData.lastPeriod read it both ways.
     */
    public static int periodId;
    /**
     * The last two decimal digits of the period int. A value of 1 makes lastPeriod % 100 the
     * retryFlag.
     */
    public static int periodType;
    /**
     * Parameter string rebuilt before each scene change that needs one: device and session values,
     * then fields for that request such as arenatype, hostid, bgid and the id lists.
     */
    public static String query;
    /**
     * Party packet built by sendEntry. Phases 5 and 10 set it back to null once their request
     * completes.
     */
    public static byte[] uploadData;
    public static int currentPower;
    /**
     * Row in ActorRegistry.recordTable2[arenaType].records picked on the opponent list 1117. It
     * also picks the saved map table at arenaType * 4 + opponentIndex.
     */
    public static int opponentIndex;
    /**
     * Arena kind, with values 0 to 2 handled in update's phase 5. Every party lookup in this file
     * uses row arenaType + 1 of PartyData.typeTable and colorTable.
     */
    public static int arenaType;
    /**
     * Three names read by parseArenaInfo, each with a one-byte length prefix.
     */
    public static String[] rankNames = new String[3];
    /**
     * Normal and dimmed copies of the decoration sheet. They are null before loadMessage and after
     * close, and drawResults indexes them, so they must be loaded before results are drawn.
     */
    public static Sprite[] bgImages = null;

    // 0 = allowed, 1 = wrong family, 2 = breaks the size rule.
    public static int checkMonster(Character monster) {
        // A typeRestrict of -1 allows any family. For sizeRestrict, the tens digit is the rule
        // kind (0 exact, 1 at most, 2 at least) and the units digit is the size (the template's
        // baseLevel, as BattleFlow reads the same rule), so 12 rejects a monster of size 3. In Java, -1/10 is 0 and -1%10 is -1, so with no size rule only the
        // guarded first clause could match.
        return typeRestrict == -1 || typeRestrict == monster.kind
                ? sizeRestrict != -1 && sizeRestrict / 10 == 0 && sizeRestrict % 10 != monster.baseLevel || sizeRestrict / 10 == 1 && sizeRestrict % 10 < monster.baseLevel
                || sizeRestrict / 10 == 2 && sizeRestrict % 10 > monster.baseLevel ? 2 : 0 : 1;
    }

    /**
     * Handles back or cancel on list or message id. Most cases either act as a fixed choice
     * through onSelect or drop back to an earlier screen.
     */
    public static void onCancel(int id) {
        switch (id) {
            // Cancel on the menu selects its last row, Leave. Arena 0 has three rows, so index 2
            // is passed, and onSelect bumps choices above 0 by one. Both paths therefore reach
            // choice 3, and so close().
            case 1100:
                if (arenaType == 0) {
                    onSelect(id, 2);
                    break;
                }
                onSelect(id, 3);
                break;
            // For these ids choice 1 is the "no" or back branch in onSelect, so cancel behaves
            // exactly like picking it.
            case 1101:
            case 1112:
            case 1113:
            case 1115:
            case 1116:
                onSelect(id, 1);
                break;
            // Leaving the slot screen returns to the undimmed results message 1121 with the labels
            // the results screen uses.
            case 1103:
                BattleCommands.clearQueue();
                dimmed = 0;
                BattleCommands.enqueue(1121, 0, 0);
                Util.setLabels(3, 2);
                break;
            case 1104:
                BattleCommands.enqueueReplace(1104, 0, 0);
                // A member lifted out for replacement is put back, so a cancelled replacement
                // leaves the slot as it was. The slot screen is then rescheduled with argument 7
                // set to the same slot.
                if (savedMember != 255) {
                    PartyData.typeTable[arenaType + 1][selectedSlot] = savedMember;
                    savedMember = 255;
                }
                BattleCommands.restoreFocus();
                BattleCommands.setArg(1103, 7, selectedSlot);
                BattleCommands.schedule(1103, false);
                break;
            case 1107:
            case 1109:
                BattleCommands.enqueueReplace(id, 0, 0);
                BattleCommands.restoreFocus();
                Util.setLabels(3, 0);
                break;
            case 1108:
                BattleCommands.closeMessage();
                BattleCommands.restoreFocus();
                Util.setLabels(0, 0);
                break;
            // Back from the opponent list reopens the slot screen for this arena's party row.
            case 1117:
                BattleCommands.clearQueue();
                BattleCommands.enqueue(1103, 1127, 0);
                BattleCommands.enqueueSlot(1103, arenaType + 1);
                break;
            // Both ids return to the menu with panels hidden. 1122 also passes 1 as argument 7 of
            // 1100 and switches to label set 35.
            case 1121:
            case 1122:
                BattleCommands.clearQueue();
                displayMode = 0;
                dimmed = 0;
                BattleCommands.enqueue(1100, 1120, 0);
                if (id == 1122) {
                    BattleCommands.setArg(1100, 7, 1);
                    BattleCommands.schedule(1100, false);
                    Util.setLabels(35, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a confirmed row or yes/no answer, choice, for list or message id. Each case either
     * queues the next id, edits the party row, or sets query, a DialogManager scene and a phase
     * that update then waits on.
     */
    public static void onSelect(int id, int choice) {
        switch (id) {
            case 1100:
                query = "";
                // Arena 0's menu has no next-period row, so its rows are renumbered to match the
                // others. For example, Help at row 1 becomes 2 and Leave at row 2 becomes 3.
                if (arenaType == 0 && choice > 0) {
                    choice++;
                }
                // This period's results: scene 70 with phase 3. When the request completes, update
                // shows displayMode 1 and queues 1121.
                if (choice == 0) {
                    BattleCommands.clearQueue();
                    Util.setLabels(3, 2);
                    query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver="
                            + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                    query = query + "&arenatype=";
                    query = query + arenaType;
                    DialogManager.setScene(70);
                    phase = 3;
                    break;
                }
                // Next period's rules: scene 71 with phase 4. On completion, update switches to
                // displayMode 2 and queues 1122.
                if (choice == 1) {
                    BattleCommands.clearQueue();
                    Util.setLabels(3, 0);
                    query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver="
                            + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                    query = query + "&arenatype=";
                    query = query + arenaType;
                    DialogManager.setScene(71);
                    phase = 4;
                    break;
                }
                if (choice == 2) {
                    BattleCommands.enqueue(1145, 0, 0);
                    break;
                }
                if (choice == 3) {
                    close();
                }
                break;
            // Entering is checked in a fixed order: enough owned monsters for monsterCount, then
            // stamina above 0, then the party rules. Only when all three pass does the slot screen
            // open. For example, ownedCount 2 with monsterCount 3 stops at 1124.
            case 1101:
                if (choice == 0) {
                    BattleCommands.clearQueue();
                    ActorRegistry.sortEntries();
                    if (ActorRegistry.ownedCount < monsterCount) {
                        BattleCommands.enqueue(1124, 0, 0);
                        break;
                    }
                    if (PartyData.stamina <= 0) {
                        BattleCommands.enqueue(1125, 0, 0);
                        break;
                    }
                    // Bit 4 covers a member that breaks a rule or more filled slots than
                    // monsterCount. Message 1142 lets onMessageClosed trim the party first.
                    if ((checkParty() & 4) != 0) {
                        BattleCommands.enqueue(1142, 0, 0);
                        break;
                    }
                    BattleCommands.enqueue(1103, 1127, 0);
                    BattleCommands.enqueueSlot(1103, arenaType + 1);
                    break;
                }
                // Any other answer closes 1101 and returns to the results view, undimmed.
                BattleCommands.enqueueReplace(1101, 1123, 0);
                BattleCommands.restoreFocus();
                dimmed = 0;
                Util.setLabels(3, 2);
                break;
            case 1103:
                // Stored even for row 3. onMessageClosed later steps it down to a filled slot when
                // an entry check fails.
                selectedSlot = choice;
                if (choice == 3) {
                    // The checkParty bits are reported by priority: an empty slot, then an
                    // unavailable or rule-breaking member (mask 6), then a repeated species
                    // (0x12). For example, check 0x14 matches mask 6 first and shows 1136. Only a
                    // result of 0 goes on.
                    int check = checkParty();
                    if ((check & 1) != 0) {
                        BattleCommands.enqueue(1135, 0, 0);
                        break;
                    }
                    if ((check & 6) != 0) {
                        BattleCommands.enqueue(1136, 0, 0);
                        break;
                    }
                    if ((check & 0x12) != 0) {
                        BattleCommands.enqueue(1137, 0, 0);
                        break;
                    }
                    if (check == 0) {
                        BattleCommands.clearQueue();
                        Util.setLabels(0, 0);
                        // Our team's power is stored in slot 15 of our stats. equipBanned 1 is
                        // passed through as true.
                        BattleController.playerStats[0][15] = ServerUtil.calcPower(arenaType + 1, -1, equipBanned == 1);
                        // When opponent records for this arena exist and their version equals
                        // hostPlayerId, the opponent list opens straight away. Otherwise sendEntry
                        // uploads the party, and phase 10 opens the list after the upload.
                        if (ActorRegistry.hasRecords(arenaType) && ActorRegistry.recordTable2[arenaType].version == BattleController.hostPlayerId) {
                            BattleCommands.enqueue(1117, 0, 0);
                            break;
                        }
                        sendEntry();
                    }
                    break;
                }
                // An empty slot opens the monster list directly. A filled one opens the options
                // box 1107 instead.
                if (PartyData.typeTable[arenaType + 1][choice] == 255) {
                    currentPower = ServerUtil.calcPower(arenaType + 1, -1, equipBanned == 1);
                    ActorRegistry.sortEntries();
                    // Put the cursor on the first free monster that is not already in the party.
                    int index;
                    for (index = 0; index < ActorRegistry.ownedCount && (ActorRegistry.party[ActorRegistry.sortedIds[index]].state != 0
                            || PartyData.typeTable[arenaType + 1][0] == ActorRegistry.sortedIds[index]
                            || PartyData.typeTable[arenaType + 1][1] == ActorRegistry.sortedIds[index]
                            || PartyData.typeTable[arenaType + 1][2] == ActorRegistry.sortedIds[index]); index++) {}
                    // When no free monster is left outside the party, the cursor falls back to the
                    // first row.
                    if (index >= ActorRegistry.ownedCount) {
                        index = 0;
                    }
                    BattleCommands.setMonster(null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.sortedIds[index]].character, index);
                    BattleCommands.enqueue(1104, 0, 0);
                    BattleCommands.setArg(1104, 7, -1);
                    BattleCommands.setArg(1104, 26, 0);
                    BattleCommands.schedule(1104, false);
                    BattleCommands.schedule(439, false);
                    break;
                }
                BattleCommands.enqueue(1107, 0, 0);
                Util.setLabels(3, 0);
                break;
            // Refusals are checked in order: state 1 gives 1129, state 2 gives 1154, already in
            // this team gives 1130. A monster in state 0 then goes through checkMonster: 0
            // confirms with 1108, 1 gives 1131 and 2 gives 1132. Other states queue nothing.
            case 1104:
                pickedIndex = choice;
                if (ActorRegistry.party[ActorRegistry.sortedIds[pickedIndex]].state == 1) {
                    BattleCommands.enqueue(1129, 0, 0);
                    break;
                }
                if (ActorRegistry.party[ActorRegistry.sortedIds[pickedIndex]].state == 2) {
                    BattleCommands.enqueue(1154, 0, 0);
                    break;
                }
                if (Util.isInTeam(ActorRegistry.sortedIds[pickedIndex], arenaType + 1)) {
                    BattleCommands.enqueue(1130, 0, 0);
                    break;
                }
                if (ActorRegistry.party[ActorRegistry.sortedIds[pickedIndex]].state == 0) {
                    int result = checkMonster(ActorRegistry.party[ActorRegistry.sortedIds[pickedIndex]].character);
                    if (result == 0) {
                        BattleCommands.enqueue(1108, 0, 0);
                        break;
                    }
                    if (result == 1) {
                        BattleCommands.enqueue(1131, 0, 0);
                        break;
                    }
                    if (result == 2) {
                        BattleCommands.enqueue(1132, 0, 0);
                    }
                }
                break;
            // The options box for a filled slot. Choice 0 replaces, 1 recolors, 2 equips and 3
            // removes. The remove test runs after the if-chain, so it is not tied to the equip
            // conditions.
            case 1107:
                if (choice == 0) {
                    BattleCommands.enqueueReplace(1107, 0, 0);
                    currentPower = ServerUtil.calcPower(arenaType + 1, -1, equipBanned == 1);
                    // The current member is saved and the slot emptied before the cursor search,
                    // so the search treats it as free again. onCancel for 1104 restores it from
                    // savedMember.
                    savedMember = PartyData.typeTable[arenaType + 1][selectedSlot];
                    PartyData.typeTable[arenaType + 1][selectedSlot] = 255;
                    ActorRegistry.sortEntries();
                    int index;
                    for (index = 0; index < ActorRegistry.ownedCount && (ActorRegistry.party[ActorRegistry.sortedIds[index]].state != 0
                            || PartyData.typeTable[arenaType + 1][0] == ActorRegistry.sortedIds[index]
                            || PartyData.typeTable[arenaType + 1][1] == ActorRegistry.sortedIds[index]
                            || PartyData.typeTable[arenaType + 1][2] == ActorRegistry.sortedIds[index]); index++) {}
                    if (index >= ActorRegistry.ownedCount) {
                        index = 0;
                    }
                    BattleCommands.setMonster(null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.sortedIds[index]].character, index);
                    BattleCommands.enqueue(1104, 0, 0);
                    BattleCommands.setArg(1104, 7, -1);
                    BattleCommands.setArg(1104, 26, 0);
                } else if (choice == 1) {
                    BattleCommands.enqueueReplace(1107, 0, 0);
                    BattleCommands.enqueue(1109, 0, 0);
                    BattleCommands.setValue(1109, 7, PartyData.colorTable[arenaType + 1][selectedSlot]);
                    BattleCommands.schedule(1109, false);
                } else if (choice == 2 && PartyData.equipUnlocked != 0 && equipBanned == 0) {
                    int status = ActorRegistry.party[PartyData.typeTable[arenaType + 1][selectedSlot]].state;
                    if (status != 1 && status != 2) {
                        BattleCommands.clearQueue();
                        BattleCommands.resetScreen();
                        // If the message file cannot be loaded, an error is shown and the equip
                        // menu is not opened.
                        byte[] messages = ActorRegistry.loadFile("Message/EquipMessage.txt");
                        if (messages == null) {
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            break;
                        }
                        BattleCommands.setMessage(messages);
                        BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);
                        ActorRegistry.restoreOrder();
                        EquipMenu.setPartyIndex(PartyData.typeTable[arenaType + 1][selectedSlot]);
                        EquipMenu.menuType = 5;
                        EquipMenu.cursor = 0;
                        BattleCommands.setActor(ActorRegistry.party[EquipMenu.getCharacterId()].character);
                        BattleCommands.enqueue(104, 0, 0);
                        BattleCommands.schedule(104, false);
                        BattleCommands.schedule(106, false);
                    } else if (status == 1) {
                        BattleCommands.enqueue(1149, 0, 0);
                    } else {
                        BattleCommands.enqueue(1156, 0, 0);
                    }
                }
                // Removal applies to a real, filled slot. Closing message 1128 in onMessageClosed
                // then moves the cursor to a filled slot.
                if (choice == 3 && selectedSlot != 3 && PartyData.typeTable[arenaType + 1][selectedSlot] != 255) {
                    BattleCommands.enqueue(1128, 0, 0);
                    PartyData.typeTable[arenaType + 1][selectedSlot] = 255;
                    ActorRegistry.post(4);
                }
                break;
            // Commits the picked monster with the chosen color. choice is the color index here.
            case 1108:
                PartyData.typeTable[arenaType + 1][selectedSlot] = ActorRegistry.sortedIds[pickedIndex];
                PartyData.colorTable[arenaType + 1][selectedSlot] = choice;
                ActorRegistry.post(4);
                BattleCommands.enqueueReplace(1108, 0, 0);
                BattleCommands.enqueueReplace(1104, 0, 0);
                BattleCommands.restoreFocus();
                // A fresh fill (no saved member) rebuilds the slot screen. A replacement also
                // drops the options box and clears savedMember, so a later cancel cannot restore
                // the old member.
                if (savedMember == 255) {
                    BattleCommands.enqueueSlot(1103, arenaType + 1);
                } else {
                    BattleCommands.enqueueReplace(1107, 0, 0);
                    BattleCommands.restoreFocus();
                    savedMember = 255;
                }
                BattleCommands.schedule(1103, false);
                break;
            // Recoloring keeps the member and reopens the slot screen on the same slot.
            case 1109:
                PartyData.colorTable[arenaType + 1][selectedSlot] = choice;
                ActorRegistry.post(4);
                BattleCommands.enqueueReplace(1109, 0, 0);
                BattleCommands.enqueue(1103, 1127, 0);
                BattleCommands.setArg(1103, 7, selectedSlot);
                BattleCommands.schedule(1103, false);
                break;
            case 1112:
                if (choice == 0) {
                    BattleCommands.clearQueue();
                    Util.setLabels(0, 0);
                    // The server time is fetched first (phase 2) only when the full allowance of
                    // plays remains, since that is when recoverStart is set. Otherwise the
                    // opponent loads at once.
                    if (PartyData.stamina == PartyData.getSlotValue(1)) {
                        DialogManager.setScene(43);
                        phase = 2;
                        break;
                    }
                    // If loading the opponent throws, an error is shown and phase stays where it
                    // was.
                    if (!loadOpponent(opponentIndex)) {
                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                        break;
                    }
                    phase = 5;
                    break;
                }
                // Declining returns to the opponent list.
                BattleCommands.clearQueue();
                BattleCommands.enqueue(1117, 0, 0);
                break;
            // Reached from 1125 only when extra tickets remain. It skips 1101's owned-count and
            // stamina checks but still runs the rule check before opening the slot screen.
            case 1113:
                BattleCommands.clearQueue();
                if (choice == 0) {
                    if ((checkParty() & 4) != 0) {
                        BattleCommands.enqueue(1142, 0, 0);
                        break;
                    }
                    BattleCommands.enqueue(1103, 1127, 0);
                    BattleCommands.enqueueSlot(1103, arenaType + 1);
                    break;
                }
                // Declining goes back to the menu with panels hidden.
                BattleCommands.clearQueue();
                displayMode = 0;
                dimmed = 0;
                BattleCommands.enqueue(1100, 1120, 0);
                break;
            // Choice 0 starts scene 74 with phase 9, which opens the help page once the scene
            // finishes. Any other answer returns focus under label set 35.
            case 1115:
                BattleCommands.enqueueReplace(1115, 1146, 0);
                if (choice == 0) {
                    Util.setLabels(0, 0);
                    DialogManager.setScene(74);
                    phase = 9;
                    break;
                }
                BattleCommands.restoreFocus();
                Util.setLabels(35, 0);
                break;
            // After the help page opens, 1116 is queued again, so the prompt returns when help
            // closes. Declining sets help state 0.
            case 1116:
                BattleCommands.enqueueReplace(1116, 1147, 0);
                if (choice == 0) {
                    ActorRegistry.setHelpState(-1);
                    DialogManager.openHelpPage();
                    BattleCommands.enqueue(1116, 1147, 0);
                    break;
                }
                ActorRegistry.setHelpState(0);
                BattleCommands.restoreFocus();
                Util.setLabels(35, 0);
                break;
            // The chosen opponent is confirmed through 1112 before anything is loaded.
            case 1117:
                opponentIndex = choice;
                BattleCommands.clearQueue();
                BattleCommands.enqueue(1112, 1110, 1138);
                break;
            // Confirming the results message dims the panels behind the entry prompt 1101.
            case 1121:
                dimmed = 1;
                BattleCommands.enqueue(1101, 1123, 0);
                break;
            case 1122:
                BattleCommands.clearQueue();
                displayMode = 0;
                dimmed = 0;
                BattleCommands.enqueue(1100, 1120, 0);
                if (id == 1122) {
                    BattleCommands.setArg(1100, 7, 1);
                    BattleCommands.schedule(1100, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes one line per active rule, 30 pixels apart, starting at ver, and skips rules that are
     * off. For example, no family rule and sizeRestrict 12 put the size line at ver and an
     * equipment ban at ver + 30.
     */
    private static void drawRules(Painter paint, int hor, int ver) {
        int line;
        if (typeRestrict != -1) {
            String str = "■" + MapData.familyName(typeRestrict);
            paint.drawText(str + "系統のみ", hor, ver + 0);
            line = 1;
        } else {
            line = 0;
        }

        if (sizeRestrict != -1) {
            // The size shown is the units digit plus one. The kind in the tens digit picks the
            // suffix, and a kind above 2 shows the size with no suffix.
            String str = "■　×" + Util.formatWide(sizeRestrict % 10 + 1);
            paint.drawText(sizeRestrict / 10 == 0 ? str + "の魔物のみ"
                    : sizeRestrict / 10 == 1 ? str + "以下の魔物"
                    : sizeRestrict / 10 == 2 ? str + "以上の魔物" : str, hor, line * 30 + ver);
            // A size icon is drawn 24 pixels in, over the full-width space after the bullet.
            paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], hor + 24, ver + line * 30, 48, 0, 24, 24);
            line++;
        }

        if (equipBanned != 0) {
            paint.drawText("■装備禁止", hor, line * 30 + ver);
            line++;
        }

        if (skillBanned != 0) {
            paint.drawText("■特技使用禁止", hor, line * 30 + ver);
            line++;
        }

        // The last rule never advances line, since nothing is written after it.
        if (survivalBattle != 0) {
            paint.drawText("■勝ち抜きバトル", hor, line * 30 + ver);
        }
    }

    /**
     * Paints three panels: the rules on the left, this period's results at top right, and the
     * running totals below it. dimmed picks the colors and sprites throughout.
     */
    private static void drawResults(Painter paint) {
        int panelColor;
        if (dimmed == 0) {
            panelColor = Renderer.rgb(240, 240, 232);
        } else {
            panelColor = Renderer.rgb(96, 96, 92);
        }

        paint.setColor(panelColor);

        // drawHeader is called once before each panel.
        BattleCommands.drawHeader(paint);
        {
            BattleCommands.drawPanel(paint, 12, 12, 272, 160, panelColor);

            // Title
            paint.drawTextAligned("今回のルール", 148, 28, 17);

            // Corner
            paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 28, 28, 48, 0, 24, 24);
            paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 244, 28, 48, 0, 24, 24);

            // Under-Line
            paint.fillRectDirect(15, 58, 266, 4);

            // Message
            String str = "■魔物数　" + Util.formatWidePadded(monsterCount, 1);
            paint.drawText(str + "体", 28, 74);

            drawRules(paint, 28, 104);

            BattleCommands.drawHeader(paint);
            {
                BattleCommands.drawPanel(paint, 284, 12, 456, 192, panelColor);

                // Title
                paint.drawTextAligned("今回の成績", 512, 28, 17);

                // Corner
                paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 392, 28, 48, 0, 24, 24);
                paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 608, 28, 48, 0, 24, 24);

                // Under-Line
                paint.fillRectDirect(287, 58, 450, 4);
                // A 394-pixel bar from x 312 at y 98, with tick marks at offsets 0, 98, 196, 294,
                // 372 and 394. The progress marker below moves along it.
                paint.fillRectDirect(312, 98, 394, 2);
                paint.fillRectDirect(312, 86, 2, 24);
                paint.fillRectDirect(312 + 98, 86, 2, 24);
                paint.fillRectDirect(312 + 196, 86, 2, 24);
                paint.fillRectDirect(312 + 294, 86, 2, 24);
                paint.fillRectDirect(312 + 372, 86, 2, 24);
                paint.fillRectDirect(312 + 394, 86, 2, 24);

                {
                    // Five cells of the decoration sheet, source x 48 to 240 in steps of 48, sit
                    // under the bar.
                    paint.drawImageRegion(bgImages[dimmed], 338, 98, 48, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 338 + 98, 98, 96, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 338 + 196, 98, 144, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 622, 98, 192, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 672, 98, 240, 0, 48, 64);
                }

                // Progress marker along the bar; it only bobs while not dimmed.
                if (dimmed == 0) {
                    // The marker's center sits at progress percent of the bar. For example,
                    // progress 50 gives 50 * 394 / 100 = 197, so x = 197 + 312 - 12 = 497. Its y
                    // cycles 62, 63, 64, changing every 4 ticks of ActorTick.
                    paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 0], progress * 394 / 100 + 312 - 12, ActorRegistry.ActorTick / 4 % 3 + 62, 24, 0, 24, 24);
                } else {
                    paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 0], progress * 394 / 100 + 312 - 12, 62, 24, 0, 24, 24);
                }

                // Message
                str = "勝利ポイント　　" + Util.formatWidePadded(BattleController.playerStats[0][1], 6);
                paint.drawText(str + "Ｐ", 312 - 12, 164);
            }

            BattleCommands.drawHeader(paint);
            {
                BattleCommands.drawPanel(paint, 284, 204, 456, 152, panelColor);

                // Title
                paint.drawTextAligned("これまでの成績", 512, 220, 17);

                // Corner
                paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 392 - 24, 220, 48, 0, 24, 24);
                paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 632, 220, 48, 0, 24, 24);

                // Under-Line
                paint.fillRectDirect(287, 250, 450, 4);

                {
                    // The same five cells are placed right to left here. slotFlags[0] is centered
                    // under x 669, whose cell starts at source x 48, and each later value sits 91
                    // pixels further left.
                    paint.drawImageRegion(bgImages[dimmed], 669, 256, 48, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 578, 256, 96, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 487, 256, 144, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 396, 256, 192, 0, 48, 64);
                    paint.drawImageRegion(bgImages[dimmed], 305, 256, 240, 0, 48, 64);
                }

                // slotFlags holds copies of our stats 9 to 13, already capped at 99 in
                // parseArenaInfo.
                paint.drawTextAligned(Util.formatWide(PartyData.slotFlags[0]), 669 + 24, 326, 17);
                paint.drawTextAligned(Util.formatWide(PartyData.slotFlags[1]), 669 + 24 - 91, 326, 17);
                paint.drawTextAligned(Util.formatWide(PartyData.slotFlags[2]), 669 + 24 - 182, 326, 17);
                paint.drawTextAligned(Util.formatWide(PartyData.slotFlags[3]), 669 + 24 - 273, 326, 17);
                paint.drawTextAligned(Util.formatWide(PartyData.slotFlags[4]), 669 + 24 - 364, 326, 17);
            }
        }
    }

    /**
     * Shows next period's rules in one centered panel. The panel color is always the light one,
     * while the corner and size icons still follow dimmed.
     */
    private static void drawNextRules(Painter paint) {
        BattleCommands.drawHeader(paint);
        {
            BattleCommands.drawPanel(paint, 264, 160, 272, 160, Renderer.rgb(240, 240, 232));

            // Title
            paint.drawTextAligned("次回のルール", 400, 176, 17);

            // Corner
            paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 280, 176, 48, 0, 24, 24);
            paint.drawImageRegion(ActorRegistry.iconImages[dimmed + 8], 496, 176, 48, 0, 24, 24);

            // Under-Line
            paint.fillRectDirect(267, 206, 266, 4);

            // Message
            String str = "■魔物数　" + Util.formatWidePadded(monsterCount, 1);
            paint.drawText(str + "体", 280, 222);

            drawRules(paint, 280, 252);
        }
    }

    /**
     * Paints the panel for displayMode, then either the dialog or the BattleCommands menu
     * depending on phase. The dialog is drawn again on top while BattleCommands still has work
     * pending.
     */
    public static void draw(Painter paint) {
        if (displayMode == 1) {
            drawResults(paint);
        } else if (displayMode == 2) {
            drawNextRules(paint);
        }

        {
            int id = phase;
            if (id == 1 || id == 2 || id == 3 || id == 4 || id == 5 || id == 6 || id == 7 || id == 8 || id == 10) {
                DialogManager.drawDialog(paint);
            } else {
                BattleCommands.drawMenu(paint);
            }
        }

        if (!BattleCommands.isIdle()) {
            DialogManager.drawDialog(paint);
        }
    }

    /**
     * Sets up the arena screen and must succeed before update or draw are used. A false result
     * means a file failed to load and an error was shown.
     */
    public static boolean loadMessage() {
        byte[] data = ActorRegistry.loadFile("Message/HighArenaMessage.txt");
        if (data == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            return false;
        }

        BattleCommands.setMessage(data);
        // Every list and message id handled in this file reaches these four callbacks. The list
        // providers below supply the rows for ids 1103, 1104, 1100 and 1117.
        BattleCommands.setListeners(ArenaBattle::onSelect, ArenaBattle::onCancel, ArenaBattle::onMessageClosed, ArenaBattle::onSubAction, null);
        BattleCommands.setList(1103, ArenaBattle::slotRows, null);
        BattleCommands.setList(1104, ArenaBattle::candidateRows, null);
        BattleCommands.setList(1100, ArenaBattle::menuRows, null);
        BattleCommands.setList(1117, ArenaBattle::opponentRows, null);
        EquipMenu.setLists();
        displayMode = 0;
        dimmed = 0;
        // Starts with no lifted member, so the first cancel on the monster list restores nothing.
        savedMember = 255;

        // An exception while decoding is caught, and loading still returns true.
        try {
            data = ActorRegistry.loadFile("Battle/decoration_00.png");
            if (data == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return false;
            }

            // Index 0 is decoded directly. Index 1 comes from Util.loadSprite on the same bytes
            // and is drawn when dimmed is 1.
            bgImages = new Sprite[2];
            bgImages[0] = Sprite.decode(data);
            bgImages[1] = Util.loadSprite(data);
        } catch (Exception e) {}

        // Scene 43 with phase 1 makes update read the period and server time before the first
        // menu.
        DialogManager.setScene(43);
        phase = 1;

        return true;
    }

    /** The slot screen's rows (1103): the three members of this arena's party, then the entry. */
    private static String[] slotRows() {
        String[] rows = new String[4];
        for (int i = 0; i < 3; i++) {
            int member = PartyData.typeTable[arenaType + 1][i];
            // 255 marks an empty slot and shows as "-".
            rows[i] = member == 255 ? "-" : ActorRegistry.party[member].text;
        }
        rows[3] = "Enter";
        return rows;
    }

    /** The menu's rows (1100): arenaType 0 has no next period's rules (onSelect shifts its choices). */
    private static String[] menuRows() {
        return arenaType == 0 ? new String[] { "This period's results", "Help", "Leave" }
                : new String[] { "This period's results", "Next period's rules", "Help", "Leave" };
    }

    /** The opponent list's rows (1117): the players the server listed for this arena, by name. */
    private static String[] opponentRows() {
        // An arena without records yields an empty list.
        SquadMemberData[] records = ActorRegistry.hasRecords(arenaType) ? ActorRegistry.recordTable2[arenaType].records : new SquadMemberData[0];
        String[] rows = new String[records.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = records[i].name;
        }
        return rows;
    }

    /** The monster list's rows (1104), in sortedIds' order. */
    private static String[] candidateRows() {
        String[] rows = new String[ActorRegistry.ownedCount];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ActorRegistry.party[ActorRegistry.sortedIds[i]].text;
        }
        return rows;
    }

    /**
     * Reads one opponent's profile and team from a server reply into the second player's stats. It
     * returns false if reading throws. enemyData is zeroed first in every case.
     */
    public static boolean parseOpponent(byte[] data) {
        for (int r = 0; r < 3; r++) {
            for (int i = 0; i < 30; i++) {
                BattleController.enemyData[r][i] = 0;
            }
        }

        // With status code 4 nothing is read, and success is returned with enemyData all zero.
        if (DialogManager.getStatusCode() == 4) {
            return true;
        }

        byte len;

        ByteStream.setBuffer(data);
        try {
            // The first three bytes and the following int are skipped.
            ByteStream.position = 3;
            ByteStream.readInt();
            // Strings are prefixed by one length byte and decoded as UTF-8. The stream is then
            // advanced past them by hand.
            len = ByteStream.readByte();
            BattleController.opponentUid = ByteStream.readStringUtf(ByteStream.position, len);
            ByteStream.skip(len);
            // Stats 1, 8, 2, 14 and 15 are set to 0, and six are read as shorts in wire order: 6,
            // 7, 0, then 13 down to 9. Stats 9 to 13 are capped at 99 and stat 0 at 999.
            BattleController.playerStats[1][1] = 0;
            BattleController.playerStats[1][8] = 0;
            BattleController.playerStats[1][ 6] = ByteStream.readShort();
            BattleController.playerStats[1][ 7] = ByteStream.readShort();
            BattleController.playerStats[1][ 0] = ByteStream.readShort();
            BattleController.playerStats[1][13] = ByteStream.readShort();
            BattleController.playerStats[1][12] = ByteStream.readShort();
            BattleController.playerStats[1][11] = ByteStream.readShort();
            BattleController.playerStats[1][10] = ByteStream.readShort();
            BattleController.playerStats[1][ 9] = ByteStream.readShort();
            if (BattleController.playerStats[1][ 9] > 99) {
                BattleController.playerStats[1][ 9] = 99;
            }
            if (BattleController.playerStats[1][10] > 99) {
                BattleController.playerStats[1][10] = 99;
            }
            if (BattleController.playerStats[1][11] > 99) {
                BattleController.playerStats[1][11] = 99;
            }
            if (BattleController.playerStats[1][12] > 99) {
                BattleController.playerStats[1][12] = 99;
            }
            if (BattleController.playerStats[1][13] > 99) {
                BattleController.playerStats[1][13] = 99;
            }
            BattleController.playerStats[1][2] = 0;
            BattleController.playerStats[1][14] = 0;
            BattleController.playerStats[1][15] = 0;
            if (BattleController.playerStats[1][0] > 999) {
                BattleController.playerStats[1][0] = 999;
            }
            len = ByteStream.readByte();
            BattleController.playerName = ByteStream.readStringUtf(ByteStream.position, len);
            ByteStream.skip(len);
            len = ByteStream.readByte();
            BattleController.playerTitle = ByteStream.readStringUtf(ByteStream.position, len);
            ByteStream.skip(len);

            for (int r = 0; r < 3; r++) {
                len = ByteStream.readByte();
                BattleController.enemyNames[r] = ByteStream.readStringUtf(ByteStream.position, len);
                ByteStream.skip(len);

                int index0;
                // Each enemy's row of 30 ints is laid out as 13 plain shorts at 0 to 12, then five
                // packed ints at 13 to 17, then plain shorts at 18 to 29. After this loop index0
                // is 13.
                for (index0 = 0; index0 < 13; index0++) {
                    BattleController.enemyData[r][index0] = ByteStream.readShort();
                }

                // 20 two-bit values packed four to an entry.
                for (int index1 = 0; index1 < 20; index1++) {
                    // Each value's low two bits go to entry 13 + index1 / 4, shifted by 2 *
                    // (index1 % 4). For example, the seventh value (index1 6) lands in entry 14 at
                    // bits 4 and 5.
                    BattleController.enemyData[r][index1 / 4 + index0] |= (ByteStream.readShort() & 3) << index1 % 4 * 2;
                }

                // Starts at 13 + 5 = 18, just after the packed entries.
                for (int index1 = index0 + 5; index1 < 30; index1++) {
                    BattleController.enemyData[r][index1] = ByteStream.readShort();
                }
            }

            SparseTable mapTable = ActorRegistry.mapTable;
            mapTable.clear();

            // The map block is optional: it is read only when at least two bytes remain. A size of
            // 0 leaves mapTable cleared.
            if (ByteStream.buffer.length - ByteStream.position >= 2) {
                short size = ByteStream.readShort();
                if (size > 0) {
                    mapTable.readFrom(data, ByteStream.position);
                    MapData.updateLayer(1, mapTable);
                    MapData.updateLayerStats(1);
                }

                // The stream is moved past the block by hand, since readFrom is given data and an
                // offset rather than the stream.
                ByteStream.skip(size);
            }
        } catch (Exception e) {
            // The stream is released on the failure path as well as on success.
            ByteStream.release();
            return false;
        }

        ByteStream.release();

        return true;
    }

    /**
     * Reads the arena's rules and, in mode 0, our own standing. The rule fields are reset to "no
     * rule" first, so a missing rule in the data leaves it off. Mode 2 data lacks the host id, the
     * period and the upper two rule bytes.
     */
    public static boolean parseArenaInfo(byte[] data, int mode) {
        monsterCount = 3;
        typeRestrict = -1;
        sizeRestrict = -1;
        equipBanned = 0;
        skillBanned = 0;
        survivalBattle = 0;

        ByteStream.setBuffer(data);
        try {
            ByteStream.position = 3;

            if (mode != 2) {
                BattleController.hostPlayerId = ByteStream.readInt();
                // The period int splits into two parts. For example, 12345 gives periodType 45 and
                // periodId 123.
                periodType = (periodId = ByteStream.readInt()) % 100;
                periodId /= 100;
            }

            monsterCount = ByteStream.readByte();
            ruleFlags = ByteStream.readByte();
            // Rule bytes are combined lowest first, so the second byte becomes bits 8 to 15.
            // applyRuleFlags reads that as the first rule's value.
            ruleFlags |= ByteStream.readByte() << 8;
            if (mode != 2) {
                ruleFlags |= ByteStream.readByte() << 16;
                ruleFlags |= ByteStream.readByte() << 24;
            }

            applyRuleFlags(ruleFlags);

            // Three rank names follow, each with a one-byte length. readStringUtf does not move
            // the stream, so it is skipped by hand.
            for (int i = 0; i < 3; i++) {
                byte length = ByteStream.readByte();
                rankNames[i] = ByteStream.readStringUtf(ByteStream.position, length);
                ByteStream.skip(length);
            }

            // Only mode 0 carries our own points, stats, progress and stat 14.
            if (mode == 0) {
                BattleController.playerStats[0][1] = ByteStream.readInt();
                BattleController.playerStats[0][8] = ByteStream.readShort();

                BattleController.playerStats[0][6] = ByteStream.readShort();
                BattleController.playerStats[0][7] = ByteStream.readShort();
                BattleController.playerStats[0][13] = ByteStream.readShort();
                BattleController.playerStats[0][12] = ByteStream.readShort();
                BattleController.playerStats[0][11] = ByteStream.readShort();
                BattleController.playerStats[0][10] = ByteStream.readShort();
                BattleController.playerStats[0][9] = ByteStream.readShort();
                if (BattleController.playerStats[0][9] > 99) {
                    BattleController.playerStats[0][9] = 99;
                }
                if (BattleController.playerStats[0][10] > 99) {
                    BattleController.playerStats[0][10] = 99;
                }
                if (BattleController.playerStats[0][11] > 99) {
                    BattleController.playerStats[0][11] = 99;
                }
                if (BattleController.playerStats[0][12] > 99) {
                    BattleController.playerStats[0][12] = 99;
                }
                if (BattleController.playerStats[0][13] > 99) {
                    BattleController.playerStats[0][13] = 99;
                }

                if (BattleController.playerStats[0][0] > 999) {
                    BattleController.playerStats[0][0] = 999;
                }

                // The equip unlock flag is copied into savedEquipFlag when our stats are read.
                PartyData.savedEquipFlag = PartyData.equipUnlocked;

                // These copies of the capped stats are what drawResults prints in the totals
                // panel.
                PartyData.slotFlags[0] = BattleController.playerStats[0][9];
                PartyData.slotFlags[1] = BattleController.playerStats[0][10];
                PartyData.slotFlags[2] = BattleController.playerStats[0][11];
                PartyData.slotFlags[3] = BattleController.playerStats[0][12];
                PartyData.slotFlags[4] = BattleController.playerStats[0][13];
                progress = ByteStream.readByte();
                BattleController.playerStats[0][2] = 0;
                BattleController.playerStats[0][14] = ByteStream.readInt();
            }
        } catch (Exception e) {
            ByteStream.release();
            return false;
        }

        ByteStream.release();
        return true;
    }

    /**
     * Runs when message id is dismissed. It either returns to a screen or chains the next message.
     */
    public static void onMessageClosed(int id) {
        switch (id) {
            // Too few monsters (1124) and a failed server reply (1139) both go back to the menu
            // with panels hidden.
            case 1124:
            case 1139:
                BattleCommands.clearQueue();
                displayMode = 0;
                dimmed = 0;
                BattleCommands.enqueue(1100, 1120, 0);
                break;
            case 1125:
                BattleCommands.clearQueue();
                // With no stamina, extra tickets offer the 1113 prompt. Otherwise the menu
                // returns.
                if (PartyData.extraTickets > 0) {
                    BattleCommands.enqueue(1113, 1140, 0);
                    break;
                }
                displayMode = 0;
                dimmed = 0;
                BattleCommands.enqueue(1100, 1120, 0);
                break;
            case 1128:
            case 1135:
            case 1136:
            case 1137:
                {
                    BattleCommands.closeMessage();
                    BattleCommands.enqueueReplace(1107, 0, 0);
                    BattleCommands.restoreFocus();
                    // getTeamSlotMask gives one bit per filled slot, with 7 meaning all three.
                    // Otherwise the cursor steps down to the nearest filled slot at or below the
                    // current one.
                    int availableTeams = Util.getTeamSlotMask(arenaType + 1);
                    if (availableTeams != 7) {
                        // Example: mask 3 (slots 0 and 1 filled) with selectedSlot 3 steps to 2,
                        // then to 1, where bit 2 is set.
                        while ((1 << selectedSlot & availableTeams) == 0) {
                            selectedSlot--;
                        }
                    }
                    BattleCommands.setArg(1103, 7, selectedSlot);
                    BattleCommands.schedule(1103, false);
                    break;
                }
            case 1129:
            case 1130:
            case 1131:
            case 1132:
            case 1148:
            case 1154:
            case 1155:
                // Refusal messages just close and give focus back to the list beneath.
                BattleCommands.closeMessage();
                BattleCommands.restoreFocus();
                Util.setLabels(0, 0);
                break;
            case 1141:
                BattleCommands.clearQueue();
                BattleCommands.closeTop();
                // After the notice, the new-period check is the same one update's phase 1 makes:
                // the 1150 chain if the period changed, otherwise the menu.
                if (periodId / 100 != PartyData.lastPeriod) {
                    BattleCommands.enqueue(1150, 0, 0);
                    break;
                }
                BattleCommands.enqueue(1100, 1120, 0);
                break;
            case 1142:
                BattleCommands.closeMessage();
                // Drop members that break the rules, shifting the rest forward.
                for (int slot = 2; slot >= 0; slot--) {
                    if (PartyData.typeTable[arenaType + 1][slot] != 255) {
                        int entry = PartyData.typeTable[arenaType + 1][slot];
                        if (checkMonster(ActorRegistry.party[entry].character) != 0) {
                            // After shifting, slot is set to 3, so the outer loop's decrement
                            // restarts at 2 and rescans the whole party. For example, [A, B, C]
                            // with B breaking a rule becomes [A, C, 255].
                            for (; slot < 2; slot++) {
                                PartyData.typeTable[arenaType + 1][slot] = PartyData.typeTable[arenaType + 1][slot + 1];
                                PartyData.colorTable[arenaType + 1][slot] = PartyData.colorTable[arenaType + 1][slot + 1];
                            }
                            PartyData.typeTable[arenaType + 1][2] = 255;
                            PartyData.colorTable[arenaType + 1][2] = 255;
                            slot = 3;
                        }
                    }
                }
                // Then drop members until the party fits the monster count.
                while (true) {
                    int count = 0;
                    for (int slot = 0; slot < 3; slot++) {
                        if (PartyData.typeTable[arenaType + 1][slot] != 255) {
                            count++;
                        }
                    }
                    if (count <= monsterCount) {
                        break;
                    }
                    // Removes the highest filled slot each round until no more than monsterCount
                    // remain. For example, monsterCount 2 with [A, B, C] leaves [A, B, 255].
                    for (int slot = 2; slot >= 0; slot--) {
                        if (PartyData.typeTable[arenaType + 1][slot] != 255) {
                            for (; slot < 2; slot++) {
                                PartyData.typeTable[arenaType + 1][slot] = PartyData.typeTable[arenaType + 1][slot + 1];
                                PartyData.colorTable[arenaType + 1][slot] = PartyData.colorTable[arenaType + 1][slot + 1];
                            }
                            PartyData.typeTable[arenaType + 1][2] = 255;
                            PartyData.colorTable[arenaType + 1][2] = 255;
                            break;
                        }
                    }
                }
                // After trimming, message 1144 is shown, and closing it reopens the slot screen.
                ActorRegistry.post(4);
                BattleCommands.enqueue(1144, 0, 0);
                break;
            case 1144:
                BattleCommands.closeMessage();
                BattleCommands.restoreFocus();
                BattleCommands.enqueue(1103, 1127, 0);
                BattleCommands.enqueueSlot(1103, arenaType + 1);
                break;
            // After the intro message, a player who has seen help gets 1115 and others get 1116.
            // Help state is then set to 1 either way.
            case 1145:
                BattleCommands.closeMessage();
                if (ActorRegistry.isHelpSeen()) {
                    BattleCommands.enqueue(1115, 1146, 0);
                } else {
                    BattleCommands.enqueue(1116, 1147, 0);
                }
                ActorRegistry.setHelpState(1);
                break;
            case 1149:
            case 1156:
                BattleCommands.closeMessage();
                BattleCommands.restoreFocus();
                Util.setLabels(3, 0);
                break;
            // The new-period messages run as two chains: 1150, 1151, 1157 from the menu path, and
            // 1152, 1153, 1158 from the results path.
            case 1150:
                BattleCommands.closeMessage();
                BattleCommands.enqueue(1151, 0, 0);
                break;
            case 1151:
                BattleCommands.closeMessage();
                BattleCommands.enqueue(1157, 0, 0);
                break;
            case 1152:
                BattleCommands.closeMessage();
                BattleCommands.enqueue(1153, 0, 0);
                break;
            case 1153:
                BattleCommands.closeMessage();
                BattleCommands.enqueue(1158, 0, 0);
                break;
            case 1157:
            case 1158:
                BattleCommands.closeMessage();
                ActorRegistry.post(35);
                // 1157 stores periodId / 100 and returns to the menu. 1158 stores periodId
                // unchanged and returns to the results view undimmed.
                if (id == 1157) {
                    PartyData.lastPeriod = periodId / 100;
                    BattleCommands.enqueue(1100, 1120, 0);
                } else if (id == 1158) {
                    PartyData.lastPeriod = periodId;
                    dimmed = 0;
                    BattleCommands.restoreFocus();
                    Util.setLabels(3, 2);
                }
                // For period type 1, retryFlag takes the last two digits of lastPeriod, and
                // post(19) follows, as in update's phase 1.
                if (periodType == 1) {
                    BattleController.retryFlag = PartyData.lastPeriod % 100;
                    ActorRegistry.post(19);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Secondary action on row index of list id. On the slot screen it removes a member. On the
     * monster list it opens equipment.
     */
    public static void onSubAction(int id, int index) {
        switch (id) {
            case 1103:
                // Same removal as options-box choice 3, without going through the box. Row 3 and
                // empty slots are ignored.
                if (index != 3 && PartyData.typeTable[arenaType + 1][index] != 255) {
                    selectedSlot = index;
                    BattleCommands.enqueue(1128, 0, 0);
                    PartyData.typeTable[arenaType + 1][index] = 255;
                    ActorRegistry.post(4);
                }
                break;
            case 1104:
                // Equipping from the monster list uses menuType 4 and the sorted row's party id.
                // It is blocked by the same unlock, ban and state rules as choice 2 of 1107.
                if (PartyData.equipUnlocked != 0 && equipBanned == 0) {
                    int status = ActorRegistry.party[ActorRegistry.sortedIds[index]].state;
                    if (status != 1 && status != 2) {
                        BattleCommands.clearQueue();
                        BattleCommands.resetScreen();
                        byte[] messages = ActorRegistry.loadFile("Message/EquipMessage.txt");
                        if (messages == null) {
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            break;
                        }
                        BattleCommands.setMessage(messages);
                        BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);
                        EquipMenu.setPartyIndex(ActorRegistry.sortedIds[index]);
                        EquipMenu.menuType = 4;
                        EquipMenu.cursor = 0;
                        BattleCommands.enqueue(104, 0, 0);
                        BattleCommands.schedule(104, false);
                        break;
                    }
                    if (status == 1) {
                        BattleCommands.enqueue(1148, 0, 0);
                        break;
                    }
                    BattleCommands.enqueue(1155, 0, 0);
                }
                break;
            // The secondary action on the results message behaves like confirming it.
            case 1121:
                onSelect(id, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Advances one frame. While a server scene runs, it waits until DialogManager.processState
     * returns false, then takes the result and sets the next phase. It returns true for every
     * listed phase. For phase 0 and other unlisted values it ticks BattleCommands and, for 0 only,
     * returns whether BattleCommands is idle.
     */
    public static boolean update() {
        boolean handled = false;
        switch (phase) {
            case -1:
                handled = true;
                break;
            case 1:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Two ints are read from native record 18: the period, then the server time
                    // passed to recoverStamina.
                    ByteStream.setBuffer(Util.readNativeBytes(18, 8));
                    periodType = (periodId = ByteStream.readInt()) % 100;
                    int serverTime = ByteStream.readInt();
                    ByteStream.release();
                    Util.recoverStamina(periodId, serverTime);
                    // retryFlag is kept only during type-1 periods, so any other type clears it.
                    if (BattleController.retryFlag != 0 && periodType != 1) {
                        BattleController.retryFlag = 0;
                        ActorRegistry.post(19);
                    }
                    // A lastPeriod of 0 is taken as never set. It is set to this period without
                    // showing the new-period messages.
                    if (PartyData.lastPeriod == 0) {
                        PartyData.lastPeriod = periodId / 100;
                        ActorRegistry.post(35);
                        if (periodType == 1) {
                            BattleController.retryFlag = PartyData.lastPeriod % 100;
                            ActorRegistry.post(19);
                        }
                    }
                    // A pending notice comes first, then the new-period chain, then the menu.
                    if (ActorRegistry.noticePending != 0) {
                        BattleCommands.enqueue(1141, 0, 0);
                    } else if (periodId / 100 != PartyData.lastPeriod) {
                        BattleCommands.enqueue(1150, 0, 0);
                    } else {
                        BattleCommands.enqueue(1100, 1120, 0);
                    }
                    phase = 0;
                }
                handled = true;
                break;
            case 2:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    ByteStream.setBuffer(Util.readNativeBytes(18, 8));
                    // The two ints are read here and passed to Util.toMinutes.
                    int first = ByteStream.readInt();
                    int second = ByteStream.readInt();
                    // recoverStart is set from the two ints only when the full allowance of plays
                    // remains.
                    if (PartyData.stamina == PartyData.getSlotValue(1)) {
                        PartyData.recoverStart = Util.toMinutes(first, second);
                    }
                    ByteStream.release();
                    if (!loadOpponent(opponentIndex)) {
                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                        handled = true;
                        break;
                    }
                    phase = 5;
                }
                handled = true;
                break;
            case 3:
            case 4:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Phase 3 shows results. If periodId differs from lastPeriod, the results are
                    // dimmed under the 1152 chain.
                    if (phase == 3) {
                        displayMode = 1;
                        BattleCommands.enqueue(1121, 0, 0);
                        Util.setLabels(3, 2);
                        if (phase == 3 && periodId != PartyData.lastPeriod) {
                            dimmed = 1;
                            BattleCommands.enqueue(1152, 0, 0);
                        }
                    } else if (phase == 4) {
                        displayMode = 2;
                        BattleCommands.enqueue(1122, 0, 0);
                    }
                    phase = 0;
                }
                handled = true;
                break;
            case 5:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    uploadData = null;
                    // Status code 4 abandons the battle through message 1139 back to the menu.
                    if (DialogManager.getStatusCode() == 4) {
                        BattleCommands.enqueue(1139, 0, 0);
                        phase = 0;
                        handled = true;
                        break;
                    }
                    // Our first monsterCount slots, with their colors, become the battle's chosen
                    // cards, and the opponent is given the same count.
                    BattleController.selectedCount = monsterCount;
                    for (int i = 0; i < BattleController.selectedCount; i++) {
                        BattleController.selectedCardIds[i] = PartyData.typeTable[arenaType + 1][i];
                        BattleController.selectedCardSlots[i] = PartyData.colorTable[arenaType + 1][i];
                    }
                    BattleController.otherCount = monsterCount;
                    BattleController.randomSeed = Util.randomRange(0, 2147483646);
                    // Each arena builds battle data of its own kind: 2, 6 or 7.
                    if (arenaType == 0) {
                        BattleController battle = ActorRegistry.battle;
                        BattleController.startBattle(BattleController.buildBattleData(2, 0), 0);
                    } else if (arenaType == 1) {
                        BattleController battle = ActorRegistry.battle;
                        BattleController.startBattle(BattleController.buildBattleData(6, 0), 0);
                    } else if (arenaType == 2) {
                        BattleController battle = ActorRegistry.battle;
                        BattleController.startBattle(BattleController.buildBattleData(7, 0), 0);
                    }
                    int background = Util.readRecordByte(34);
                    BattleController.copyIdTable(monsterCount);
                    query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver="
                            + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                    query = query + "&bgid=";
                    // A record byte 34 of 2 sends bgid -1. Any other value sends 26.
                    if (background != 0 && background == 2) {
                        query = query + "-1";
                    } else {
                        query = query + "26";
                    }
                    // Each of the four idTable rows becomes one parameter, comma-joined over
                    // monsterCount. For example, with 3 monsters the row 5, 9, 2 becomes
                    // "&id1=5,9,2".
                    for (int i = 0; i < 4; i++) {
                        String key = "&id" + (i + 1);
                        String part = key + "=";
                        for (int j = 0; j < monsterCount; j++) {
                            part = part + BattleController.idTable[i][j];
                            if (j != monsterCount - 1) {
                                part = part + ",";
                            }
                        }
                        query = query + part;
                    }
                    query = query + "&fid=-1";
                    query = query + "&otheruid=";
                    query = query + BattleController.opponentUid;
                    DialogManager.setScene(62);
                    String request = query;
                    RecordTable2 record = ActorRegistry.recordTable2[arenaType];
                    int index = opponentIndex;
                    SquadMemberData opponent = record.records[index];
                    // Five appearance bytes of the chosen opponent are packed in order and sent
                    // with the request. The reply is parsed into the battle.
                    byte[] codes = new byte[5];
                    Util.writeByte(codes, 0, opponent.level);
                    Util.writeByte(codes, 1, opponent.gender);
                    Util.writeByte(codes, 2, opponent.hairStyle);
                    Util.writeByte(codes, 3, opponent.faceType);
                    Util.writeByte(codes, 4, opponent.colorType);
                    BattleController.parseBattleData(ServerUtil.buildBattleRequest(request, codes, 0, 5), 0);
                    phase = 6;
                }
                handled = true;
                break;
            case 6:
            case 7:
            case 8:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // A fidMask of 0 ends the arena and changes mode. The low 12 bits send the
                    // fid request for side 0 and move to phase 7, bits 12 to 23 for side 1 and
                    // phase 8.
                    if (BattleController.fidMask == 0) {
                        // A result of -1 is recorded, the screen closes and mode 5 begins.
                        ActorRegistry.setResult(-1);
                        close();
                        ActorRegistry.changeMode(5);
                        break;
                    }
                    if ((BattleController.fidMask & 0xfff) != 0) {
                        BattleController.sendFidRequest(0);
                        phase = 7;
                    } else if ((BattleController.fidMask & 0xfff000) != 0) {
                        BattleController.sendFidRequest(1);
                        phase = 8;
                    }
                }
                handled = true;
                break;
            case 9:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Once scene 74 finishes, the help page opens and 1116 is queued to show when
                    // it closes.
                    ActorRegistry.setHelpState(-1);
                    DialogManager.openHelpPage();
                    BattleCommands.enqueue(1116, 1147, 0);
                    phase = 0;
                }
                handled = true;
                break;
            case 10:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    uploadData = null;
                    // After the entry upload, status code 4 goes back to the menu. Otherwise the
                    // opponent list opens.
                    if (DialogManager.getStatusCode() == 4) {
                        BattleCommands.enqueue(1139, 0, 0);
                        phase = 0;
                        handled = true;
                        break;
                    }
                    BattleCommands.enqueue(1117, 0, 0);
                    phase = 0;
                }
                handled = true;
                break;
            default:
                {
                    // Phase 0 hands the frame to BattleCommands, and update reports handled only
                    // once it is idle.
                    BattleCommands.tick();
                    handled = phase == 0 ? BattleCommands.isIdle() : true;
                    break;
                }
        }
        return handled;
    }

    /**
     * Leaves the arena screen: empties the command queue, resets the screen and frees both
     * decoration sprites. bgImages ends null, so drawResults cannot run again until loadMessage
     * reloads it.
     */
    private static void close() {
        BattleCommands.clearQueue();
        BattleCommands.resetScreen();
        if (bgImages[1] != null) {
            bgImages[1].recycle();
            bgImages[1] = null;
        }
        if (bgImages[0] != null) {
            bgImages[0].recycle();
            bgImages[0] = null;
        }
        bgImages = null;
        displayMode = 0;
        Util.setLabels(0, 0);
    }

    // Each 16-bit half holds a rule kind in its low byte and the rule's value in its high byte.
    public static void applyRuleFlags(int flags) {
        // Only sets fields and never clears them, so callers reset the rules first, as
        // parseArenaInfo does. Example: 0x00030302. The low half's kind 2 sets sizeRestrict 3, and
        // the high half's kind 3 bans equipment. Kinds outside 1 to 5 are ignored.
        for (int half = 0; half < 2; half++) {
            switch (flags >> half * 16 & 0xff) {
                case 1:
                    typeRestrict = flags >> 8 >> half * 16 & 0xff;
                    break;
                case 2:
                    sizeRestrict = flags >> 8 >> half * 16 & 0xff;
                    break;
                case 3:
                    equipBanned = 1;
                    break;
                case 4:
                    skillBanned = 1;
                    break;
                case 5:
                    survivalBattle = 1;
                    break;
                default:
                    break;
            }
        }
    }

    // Bits: 1 empty slot, 2 unavailable monster, 4 rule broken or too many members, 0x10 same species twice.
    private static int checkParty() {
        int un = 0;

        // Three passes over the first monsterCount slots: pass 0 finds empty slots, pass 1 members
        // whose state is not 0, and pass 2 members failing checkMonster.
        for (int mask = 0; mask < 3; mask++) {
            for (int tp = 0; tp < monsterCount; tp++) {
                int unidx = PartyData.typeTable[arenaType + 1][tp];
                if (mask == 0 && unidx == 255) {
                    un |= 1;
                } else if (mask == 1 && unidx != 255 && ActorRegistry.party[unidx].state != 0) {
                    un |= 2;
                } else if (mask == 2 && unidx != 255 && checkMonster(ActorRegistry.party[unidx].character) != 0) {
                    un |= 4;
                }
            }
        }

        // All three slots are counted here, so a filled slot beyond monsterCount also sets bit 4.
        // For example, monsterCount 2 with three members sets it.
        int maxAllowed = 0;
        for (int iterator = 0; iterator < 3; iterator++)
            if (PartyData.typeTable[arenaType + 1][iterator] != 255)
                maxAllowed++;

        if (maxAllowed > monsterCount)
            un |= 4;

        // Two filled slots whose characters share a key() set 0x10. Each pair is seen twice, which
        // sets the same bit.
        for (int outter = 0; outter < monsterCount; outter++)
            for (int inner = 0; inner < monsterCount; inner++)
                if (outter != inner) {
                    int outterTeam = PartyData.typeTable[arenaType + 1][outter];
                    int innerTeam = PartyData.typeTable[arenaType + 1][inner];
                    if (outterTeam != 255 && innerTeam != 255 && ActorRegistry.party[outterTeam].character.key() == ActorRegistry.party[innerTeam].character.key())
                        un |= 0x10;
                }

        return un;
    }

    /**
     * True only for a monster in state 0 that passes checkMonster, the same tests checkParty
     * applies to a single member.
     */
    public static boolean isEligible(int id) {
        return ActorRegistry.party[id].state == 0 && checkMonster(ActorRegistry.party[id].character) == 0;
    }

    // Builds the entry packet: the monster names first, then 45 16-bit values per slot.
    private static void sendEntry() {
        query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId()
                + "&gp=1" + ServerUtil.buildStatsQuery();
        query = query + "&arenatype=";
        query = query + arenaType;
        query = query + "&hostid=";
        query = query + BattleController.hostPlayerId;

        // 273 covers the three name-length bytes plus three slot records of 45 shorts (3 + 3 * 90
        // = 273). Each name's encoded length is then added. For example, names of 6, 9 and 3 bytes
        // give 291.
        int size = 273;
        for (int slot = 0; slot < monsterCount; slot++) {
            size += ServerUtil.encodeUtf8(ActorRegistry.party[PartyData.typeTable[arenaType + 1][slot]].text).length;
        }

        uploadData = new byte[size];
        int pos = 0;

        // Slots past monsterCount get a zero length and no name bytes.
        for (int slot = 0; slot < 3; slot++) {
            if (slot < monsterCount) {
                byte[] nameBytes = ServerUtil.encodeUtf8(ActorRegistry.party[PartyData.typeTable[arenaType + 1][slot]].text);
                // This length is a byte count from ServerUtil.encodeUtf8, not a character count, and
                // must fit in one byte.
                Util.writeByte(uploadData, pos, nameBytes.length);
                pos++;
                ByteUtils.copyArray(uploadData, pos, nameBytes, 0, nameBytes.length);
                pos += nameBytes.length;
            } else {
                Util.writeByte(uploadData, pos, 0);
                pos++;
            }
        }

        // Each record holds kind, rank and level, six stats, four equipped indices, 20 flags, a
        // seed, the color and five ids split into two shorts each: 3 + 6 + 4 + 20 + 1 + 1 + 10 =
        // 45 shorts.
        for (int slot = 0; slot < 3; slot++) {
            if (slot < monsterCount) {
                Character monster = ActorRegistry.party[PartyData.typeTable[arenaType + 1][slot]].character;
                Util.writeShort(uploadData, pos, monster.kind);
                pos += 2;
                Util.writeShort(uploadData, pos, monster.rank);
                pos += 2;
                Util.writeShort(uploadData, pos, monster.level);
                pos += 2;
                // With equipment banned, the base stats are sent in place of the current ones.
                if (equipBanned == 0) {
                    Util.writeShort(uploadData, pos, monster.maxHp);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.maxMp);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.attack);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.guard);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.agility);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.intelligence);
                    pos += 2;
                } else if (equipBanned == 1) {
                    Util.writeShort(uploadData, pos, monster.baseHp);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.baseMagic);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.baseAttack);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.baseDefense);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.baseSpeed);
                    pos += 2;
                    Util.writeShort(uploadData, pos, monster.baseMind);
                    pos += 2;
                }
                // Equipped indices are written in both cases.
                for (int r = 0; r < 4; r++) {
                    Util.writeShort(uploadData, pos, monster.equipped[r].getIndex());
                    pos += 2;
                }

                // With equipment banned, saved flags and the template's seed are sent in place of
                // the monster's own.
                if (equipBanned == 0) {
                    for (int numAbilityFlags = 0; numAbilityFlags < 20; numAbilityFlags++) {
                        Util.writeShort(uploadData, pos, monster.getFlag(numAbilityFlags));
                        pos += 2;
                    }
                    Util.writeShort(uploadData, pos, monster.seed);
                    pos += 2;
                } else if (equipBanned == 1) {
                    for (int numAbilityFlags = 0; numAbilityFlags < 20; numAbilityFlags++) {
                        Util.writeShort(uploadData, pos, monster.getSavedFlag(numAbilityFlags));
                        pos += 2;
                    }
                    Util.writeShort(uploadData, pos, monster.getTemplate().seed);
                    pos += 2;
                }
                Util.writeShort(uploadData, pos, PartyData.colorTable[arenaType + 1][slot]);
                pos += 2;
                // Each recent id is sent as its high byte, then its low byte. With equipment
                // banned, each is sent as -1 and -1.
                if (equipBanned == 0) {
                    for (int numAbilityFlags = 0; numAbilityFlags < 5; numAbilityFlags++) {
                        Util.writeShort(uploadData, pos, monster.recentIds[numAbilityFlags] >> 8 & 0xff);
                        pos += 2;
                        Util.writeShort(uploadData, pos, monster.recentIds[numAbilityFlags] & 0xff);
                        pos += 2;
                    }
                } else if (equipBanned == 1) {
                    for (int numAbilityFlags = 0; numAbilityFlags < 5; numAbilityFlags++) {
                        Util.writeShort(uploadData, pos, -1);
                        pos += 2;
                        Util.writeShort(uploadData, pos, -1);
                        pos += 2;
                    }
                }
            } else {
                // Unused slots keep the 45-short layout: -1 twice, 11 zeros, 20 zero flags, two
                // zeros, then ten -1 values.
                Util.writeShort(uploadData, pos, -1);
                pos += 2;
                Util.writeShort(uploadData, pos, -1);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                for (int r = 0; r < 4; r++) {
                    Util.writeShort(uploadData, pos, 0);
                    pos += 2;
                }

                for (int numAbilityFlags = 0; numAbilityFlags < 20; numAbilityFlags++) {
                    Util.writeShort(uploadData, pos, 0);
                    pos += 2;
                }

                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                Util.writeShort(uploadData, pos, 0);
                pos += 2;
                for (int numAbilityFlags = 0; numAbilityFlags < 5; numAbilityFlags++) {
                    Util.writeShort(uploadData, pos, -1);
                    pos += 2;
                    Util.writeShort(uploadData, pos, -1);
                    pos += 2;
                }
            }
        }

        // Scene 310 with phase 10 uploads the packet. update's phase 10 then opens the opponent
        // list.
        DialogManager.setScene(310);
        phase = 10;
    }

    /**
     * Fills the opponent's side from the cached record at index, following the layout of
     * parseOpponent. It returns false if any step throws, for example on an index beyond the
     * records.
     */
    private static boolean loadOpponent(int index) {
        boolean success = true;

        SquadMemberData opponent = ActorRegistry.recordTable2[arenaType].records[index];

        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 30; i++) {
                BattleController.enemyData[j][i] = 0;
            }
        }

        // With status code 4 it returns success with enemyData zeroed and nothing else set.
        if (DialogManager.getStatusCode() == 4) {
            return true;
        }

        try {
            BattleController.opponentUid = opponent.name;
            BattleController.playerStats[1][1] = 0;
            BattleController.playerStats[1][8] = 0;
            BattleController.playerStats[1][ 6] = opponent.iconId;
            BattleController.playerStats[1][ 7] = opponent.titleId;
            BattleController.playerStats[1][ 0] = opponent.winCount;
            BattleController.playerStats[1][13] = opponent.loseCount;
            BattleController.playerStats[1][12] = opponent.battleCount;
            BattleController.playerStats[1][11] = opponent.rating;
            BattleController.playerStats[1][10] = opponent.bestRating;
            BattleController.playerStats[1][ 9] = opponent.areaId;
            if (BattleController.playerStats[1][ 9] > 99) {
                BattleController.playerStats[1][ 9] = 99;
            }
            if (BattleController.playerStats[1][10] > 99) {
                BattleController.playerStats[1][10] = 99;
            }
            if (BattleController.playerStats[1][11] > 99) {
                BattleController.playerStats[1][11] = 99;
            }
            if (BattleController.playerStats[1][12] > 99) {
                BattleController.playerStats[1][12] = 99;
            }
            if (BattleController.playerStats[1][13] > 99) {
                BattleController.playerStats[1][13] = 99;
            }
            BattleController.playerStats[1][2] = 0;
            // Unlike parseOpponent, stats 14 and 15 are taken from the record instead of set to 0.
            BattleController.playerStats[1][14] = opponent.score;
            BattleController.playerStats[1][15] = opponent.averageLevel;
            if (BattleController.playerStats[1][0] > 999) {
                BattleController.playerStats[1][0] = 999;
            }

            BattleController.playerName = opponent.message;
            BattleController.playerTitle = opponent.teamName;

            for (int r = 0; r < 3; r++) {
                SkillData currentWeapon = opponent.team[r];
                BattleController.enemyNames[r] = currentWeapon.name;

                // index1 walks values through 45 entries: 13 plain values, 20 packed two-bit
                // values, then 12 plain values.
                int index0 = 0;
                // index1 reads the record's values in order, while index0 and the packing below
                // fill the 30-entry row as in parseOpponent.
                int index1 = 0;
                for (; index0 < 13; index0++) {
                    BattleController.enemyData[r][index0] = currentWeapon.values[index1];
                    index1++;
                }

                for (int bit = 0; bit < 20; bit++) {
                    BattleController.enemyData[r][bit / 4 + index0] |= (currentWeapon.values[index1] & 3) << bit % 4 * 2;
                    index1++;
                }

                for (int rest = index0 + 5; rest < 30; rest++) {
                    BattleController.enemyData[r][rest] = currentWeapon.values[index1];
                    index1++;
                }
            }

            // Each arena keeps four saved map tables. For example, arena 2 with opponent 1 uses
            // table 9.
            ActorRegistry.mapTable.copyFrom(ActorRegistry.savedTables[arenaType * 4 + index]);
            MapData.updateLayer(1, ActorRegistry.mapTable);
            MapData.updateLayerStats(1);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }
}
