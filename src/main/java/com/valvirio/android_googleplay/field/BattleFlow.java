/*
 * Runs the low-arena battle menus as a static state machine. loadLowArena reads the
 * rank-experience table and the arena message file, registers this class's four handlers and three
 * row builders with BattleCommands, then opens dialog scene 43 or goes straight to the stage list.
 * The handlers react to numbered windows, mostly in the 600s. They edit the arena party held in
 * PartyData.typeTable[0] and colorTable[0], where 255 marks an empty slot, test it against the
 * ArenaBattle rules and queue the next window. updateState runs once per frame: while state is 0
 * it drives the command queue, and in states 1 to 7 it waits for DialogManager before building the
 * server query and member payload and starting the battle. Choices pass between calls only through
 * the shared static fields, so slot, stage, mode, minRank and pendingEquip must be set before the
 * handlers that read them run.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.ResourceLoader;

final class BattleFlow {
    /**
     * Selects updateState's branch. 0 runs the command queue, 1 to 7 each wait for a DialogManager
     * scene to end, and -1 does nothing but return true. dispatchPacket also reads it to choose
     * what to draw.
     */
    public static int state;
    // Party member taken out while a replacement is chosen; 255 when none.
    public static int pendingEquip;
    /**
     * Position in ActorRegistry.candidateIndices picked in window 603, kept so that the 607 branch
     * of handleRequest can store that candidate into the slot.
     */
    public static int selectedIndex;
    /**
     * Stage row last chosen in window 600, always below battleRank when set there.
     * buildBattleRequest sends stage + 1 as tryrank, and reopening 600 passes stage % 1024 and
     * stage / 1024 + 1 as arguments 7 and 10.
     */
    public static int stage;
    /**
     * Row of window 602 the player is working on: 0 to 2 are party slots and 3 is the entry row.
     * Many branches index typeTable[0][slot], so it must be below 3 whenever those branches run.
     */
    public static int slot;
    /**
     * Set from window 611's choice. 0 is the ranked stage flow that enterBattle starts. Any other
     * value drops tryrank and the point fields from the query and makes buildBattleRequest open
     * scene 263 in place of 40.
     */
    public static int mode;
    /**
     * Amount that stamina, or stamina plus extraTickets, is compared against before a battle. It
     * is reset to 1 on load and entry, set to modifier + 1 by window 615, and set to 5 or to
     * maxRank by windows 617, 618 and 658.
     */
    public static int minRank;
    /**
     * Only ever set to 0 in this class; windows 617, 618 and 658 copy it into minRank.
     */
    public static int maxRank;
    /**
     * Form-encoded request text rebuilt from scratch by buildBattleRequest and again by state 3 of
     * updateState, each time starting with the device and session fields from ServerUtil.
     */
    public static String queryString;
    /**
     * Member bytes built by buildBattleRequest, 273 bytes plus the UTF-8 names; state 3 sets it
     * back to null once the battle starts.
     */
    public static byte[] payload;
    // Cached download state: rank, party size and arena key it was made for.
    public static int savedRank = 0;
    public static int savedCount = 0;
    public static int savedKey = -1;
    public static byte[] savedData = null;

    /**
     * Read once from BattleRankExp.bin, a short count followed by that many ints, and indexed by
     * battleRank to give needbattlepoint. resetBattle sets it to null so the next loadLowArena
     * reads it again; buildBattleRequest needs it loaded when mode is 0.
     */
    public static int[] battleRankExp = null;
    public static final String[] fullWidthDigits = new String[] { "１", "２", "３", "６", "７", };

    // 0 when allowed, 1 when the kind does not match, 2 when the level rule fails.
    private static int checkRestriction(Character character) {
        // sizeRestrict packs a comparison in the tens digit and a level in the ones digit. 0 means
        // baseLevel must equal the level, 1 means it must not exceed it, and 2 means it must not
        // fall below it. For example, rule 13 rejects baseLevel 4. In Java -1 / 10 is 0, so the -1
        // test is needed only on the first branch.
        return ArenaBattle.typeRestrict == -1 || ArenaBattle.typeRestrict == character.kind
                ? ArenaBattle.sizeRestrict != -1 && ArenaBattle.sizeRestrict / 10 == 0 && ArenaBattle.sizeRestrict % 10 != character.baseLevel
                        || ArenaBattle.sizeRestrict / 10 == 1 && ArenaBattle.sizeRestrict % 10 < character.baseLevel
                        || ArenaBattle.sizeRestrict / 10 == 2 && ArenaBattle.sizeRestrict % 10 > character.baseLevel ? 2 : 0
                : 1;
    }

    public static final int[][] rankTable = new int[][] { { 0, 0, 1 }, { 1, 1, 1 }, { 2, 1, 1 }, { 3, 1, 1 }, { 3, 1, 2 }, { 3, 2, 2 }, { 4, 2, 2 }, { 5, 2, 2 }, { 5, 2, 3 }, { 5, 3, 3 }, { 5, 3, 3 } };
    public static int[][] slotTable = new int[10][3];
    public static int[][] delayTable = new int[][] { { 0, 0 }, { 5, 1 }, { 15, 2 }, { 30, 3 }, { 60, 4 }, { 120, 5 } };

    /**
     * Handles one window given its command id alone. It is passed to BattleCommands.setListeners
     * as the second listener. Most cases either forward to handleRequest with a fixed modifier or
     * close windows and set the label pair through Util.setLabels.
     */
    public static void dispatchRequest(int command) {
        // Only the rank-0 call of case 600 uses this value.
        int choice = 1;
        switch (command) {
            case 600:
                // Above rank 0 the fixed modifier 9 matches stageRows' last row, so this acts as
                // choosing Leave or Back. At rank 0 the value 1 reaches the branch of
                // handleRequest that queues 639.
                handleRequest(command, PartyData.battleRank != 0 ? 9 : choice);
                break;
            case 602:
                BattleCommands.replaceCommand(602, 625, 0);
                BattleCommands.commit();
                // The label pair depends on the mode and the rank: any mode other than 0 gives (3,
                // 2), rank 10 and up gives (3, 0), and ranks 0 to 9 give (35, 0).
                if (mode != 0) {
                    Util.setLabels(3, 2);
                } else if (PartyData.battleRank > 9) {
                    Util.setLabels(3, 0);
                } else {
                    Util.setLabels(35, 0);
                }
                break;
            case 603:
                BattleCommands.replaceCommand(603, 604, 605);
                // Window 606 option 0 saved the slot's member here and emptied the slot. Backing
                // out of the candidate list puts that member back, so the slot is not left empty.
                if (pendingEquip != 255) {
                    PartyData.typeTable[0][slot] = pendingEquip;
                    pendingEquip = 255;
                }
                BattleCommands.commit();
                // The slot screen reopens with slot as its argument 7, the same value
                // handleRequest 602 stored.
                BattleCommands.setArg(602, 7, slot);
                BattleCommands.push(602, false);
                break;
            case 606:
            case 608:
                BattleCommands.replaceCommand(command, 0, 0);
                BattleCommands.commit();
                Util.setLabels(3, 0);
                break;
            case 607:
                BattleCommands.replaceCommand(607, 0, 0);
                BattleCommands.commit();
                Util.setLabels(0, 0);
                break;
            // These cases take handleRequest's modifier-1 branch for their window. For example,
            // 610 with 1 calls resetBattle, 617 with 1 copies maxRank into minRank, and 633 with 1
            // reopens the previous list and the slot screen.
            case 610:
            case 616:
            case 617:
                handleRequest(command, 1);
                break;
            case 611:
                // Modifier 2 sends window 611 to its resetBattle branch and not to a mode choice.
                handleRequest(command, 2);
                break;
            case 612:
                handleRequest(command, 1);
                break;
            case 613:
                handleRequest(command, 1);
                break;
            case 614:
                handleRequest(command, 1);
                break;
            case 615:
                // The stamina-cost window is dropped together with the rest of the queue and
                // nothing new is queued.
                BattleCommands.discardAll();
                BattleCommands.commit();
                break;
            case 618:
                handleRequest(command, 1);
                break;
            case 619:
                handleRequest(command, 1);
                break;
            case 633:
                handleRequest(command, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Handles a choice in window command, with modifier carrying the chosen row or option. Most
     * branches queue the next window through enqueue, often followed by setArg and push, or end
     * the flow through resetBattle. Some also change the arena party, the cached download or the
     * shared fields.
     */
    public static void handleRequest(final int command, final int modifier) {
        switch (command) {
            case 600:
                // At rank 0 the stage list is the message text's two commands: modifier 0 opens
                // the slot screen and modifier 1 queues 639.
                if (PartyData.battleRank == 0) {
                    if (modifier == 0) {
                        BattleCommands.enqueue(602, 625, 0);
                        BattleCommands.scheduleAt(602, 0);
                    } else if (modifier == 1) {
                        if (PartyData.battleRank == 0) {
                            BattleCommands.enqueue(639, 0, 0);
                        } else {
                            resetBattle();
                        }
                    }
                } else if (modifier == 9) {
                    if (PartyData.battleRank > 9) {
                        BattleCommands.discardAll();
                        BattleCommands.commit();
                        BattleCommands.enqueue(611, 0, 0);
                        BattleCommands.setArg(611, 7, mode);
                        BattleCommands.push(611, false);
                        BattleCommands.push(645, false);
                        Util.setLabels(35, 4);
                    } else {
                        resetBattle();
                    }
                } else if (modifier < PartyData.battleRank) {
                    stage = modifier;
                    if (modifier + 1 < PartyData.battleRank && PartyData.battleRank != 999) {
                        BattleCommands.enqueue(623, 622, 0);
                    } else {
                        BattleCommands.enqueue(602, 625, 0);
                        BattleCommands.scheduleAt(602, 0);
                    }
                }
                break;
            case 602:
                // Row 3 is the entry row; rows 0 to 2 pick a party slot.
                slot = modifier;
                if (modifier == 3) {
                    // Problems are reported one at a time by priority. Bit 1 gives 629, bits 2 or
                    // 4 give 630, and bit 0x10 gives 631. Only a zero result clears the queue and
                    // moves on to confirmation. For example, flags 0x14 match mask 6 first and
                    // queue 630.
                    int flags = computePartyFlags();
                    if ((flags & 1) != 0) {
                        BattleCommands.enqueue(629, 0, 0);
                    } else if ((flags & 6) != 0) {
                        BattleCommands.enqueue(630, 0, 0);
                    } else if ((flags & 0x12) != 0) {
                        BattleCommands.enqueue(631, 0, 0);
                    } else if (flags == 0) {
                        BattleCommands.clearQueue();
                        BattleCommands.enqueue(633, 609, 632);
                    }
                } else if (PartyData.typeTable[0][modifier] == 255) {
                    ActorRegistry.refreshCandidates();
                    int index;
                    // First free candidate that is not already in the party.
                    for (index = 0; index < ActorRegistry.candidateCount; index++) {
                        if (ActorRegistry.party[ActorRegistry.candidateIndices[index]].state != 0 || PartyData.typeTable[0][0] == ActorRegistry.candidateIndices[index] || PartyData.typeTable[0][1] == ActorRegistry.candidateIndices[index] || PartyData.typeTable[0][2] == ActorRegistry.candidateIndices[index]) {
                            continue;
                        }
                        break;
                    }
                    if (index >= ActorRegistry.candidateCount) {
                        index = 0;
                    }
                    // The actor is reset to null before the chosen candidate's character is set
                    // with its list position.
                    BattleCommands.setActor(null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.candidateIndices[index]].character, index);
                    BattleCommands.enqueue(603, 0, 0);
                    BattleCommands.setArg(603, 7, -1);
                    BattleCommands.setArg(603, 26, 0);
                } else {
                    BattleCommands.enqueue(606, 0, 0);
                    Util.setLabels(3, 0);
                }
                break;
            case 603:
                // The checks run in order, and the first match decides. State 1 gives 627, state 2
                // gives 642, membership of team 0 gives 628, and for state 0 checkRestriction's 0,
                // 1 or 2 gives 607, 652 or 653. A candidate with any other state queues nothing.
                selectedIndex = modifier;
                if (ActorRegistry.party[ActorRegistry.candidateIndices[selectedIndex]].state == 1) {
                    BattleCommands.enqueue(627, 0, 0);
                } else if (ActorRegistry.party[ActorRegistry.candidateIndices[selectedIndex]].state == 2) {
                    BattleCommands.enqueue(642, 0, 0);
                } else if (Util.isInTeam(ActorRegistry.candidateIndices[selectedIndex], 0)) {
                    BattleCommands.enqueue(628, 0, 0);
                } else if (ActorRegistry.party[ActorRegistry.candidateIndices[selectedIndex]].state == 0) {
                    int restriction = checkRestriction(ActorRegistry.party[ActorRegistry.candidateIndices[selectedIndex]].character);
                    if (restriction == 0) {
                        BattleCommands.enqueue(607, 0, 0);
                    } else if (restriction == 1) {
                        BattleCommands.enqueue(652, 0, 0);
                    } else if (restriction == 2) {
                        BattleCommands.enqueue(653, 0, 0);
                    }
                }
                break;
            case 606:
                // Option 0 replaces the member. The slot's current member is held in pendingEquip
                // and the slot is emptied, so the preselect search no longer treats that member as
                // taken. dispatchRequest 603 restores the member on backing out, and case 607
                // clears pendingEquip once a new member is chosen.
                if (modifier == 0) {
                    BattleCommands.replaceCommand(606, 0, 0);
                    pendingEquip = PartyData.typeTable[0][slot];
                    PartyData.typeTable[0][slot] = 255;
                    ActorRegistry.refreshCandidates();
                    int index;
                    for (index = 0; index < ActorRegistry.candidateCount; index++) {
                        if (ActorRegistry.party[ActorRegistry.candidateIndices[index]].state != 0 || PartyData.typeTable[0][0] == ActorRegistry.candidateIndices[index] || PartyData.typeTable[0][1] == ActorRegistry.candidateIndices[index] || PartyData.typeTable[0][2] == ActorRegistry.candidateIndices[index]) {
                            continue;
                        }
                        break;
                    }
                    if (index >= ActorRegistry.candidateCount) {
                        index = 0;
                    }
                    BattleCommands.setActor(null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.candidateIndices[index]].character, index);
                    BattleCommands.enqueue(603, 0, 0);
                    BattleCommands.setArg(603, 7, -1);
                    BattleCommands.setArg(603, 26, 0);
                } else if (modifier == 1) {
                    BattleCommands.replaceCommand(606, 0, 0);
                    BattleCommands.enqueue(608, 0, 0);
                    BattleCommands.setValue(608, 7, PartyData.colorTable[0][slot]);
                    BattleCommands.push(608, false);
                } else if (modifier == 2) {
                    // Option 2 works only above rank 0 and when equipBanned is 0. A free member
                    // opens the equipment menu through EquipMenu with menuType 2; members with
                    // state 1 or 2 get messages 641 or 644.
                    if (PartyData.battleRank != 0 && ArenaBattle.equipBanned == 0) {
                        int status = ActorRegistry.party[PartyData.typeTable[0][slot]].state;
                        if (status != 1 && status != 2) {
                            BattleCommands.clearQueue();
                            BattleCommands.clearMessages();
                            // The arena's message set is cleared before this read, so a missing
                            // file leaves no menu text. The flow therefore ends through
                            // resetBattle and shows the error.
                            byte[] message = ActorRegistry.readAsset("Message/EquipMessage.txt");
                            if (message == null) {
                                resetBattle();
                                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            } else {
                                BattleCommands.loadMessageFile(message);
                                BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);
                                ActorRegistry.refreshEquipData();
                                EquipMenu.setPartyIndex(PartyData.typeTable[0][slot]);
                                EquipMenu.menuType = 2;
                                EquipMenu.selectedSlot = 0;
                                BattleCommands.setActor(ActorRegistry.party[EquipMenu.getCharacterId()].character);
                                BattleCommands.enqueue(104, 0, 0);
                                BattleCommands.push(104, false);
                                BattleCommands.push(106, false);
                            }
                        } else if (status == 1) {
                            BattleCommands.enqueue(641, 0, 0);
                        } else {
                            BattleCommands.enqueue(644, 0, 0);
                        }
                    }
                } else if (modifier == 3 && slot != 3 && PartyData.typeTable[0][slot] != 255) {
                    BattleCommands.enqueue(626, 0, 0);
                    PartyData.typeTable[0][slot] = 255;
                    ActorRegistry.requestScene(4);
                }
                break;
            case 607:
                // Stores the candidate picked in 603 and the color chosen in 607 into the slot,
                // then closes both windows.
                PartyData.typeTable[0][slot] = ActorRegistry.candidateIndices[selectedIndex];
                PartyData.colorTable[0][slot] = modifier;
                ActorRegistry.requestScene(4);
                BattleCommands.replaceCommand(607, 0, 0);
                BattleCommands.replaceCommand(603, 604, 605);
                BattleCommands.commit();
                // pendingEquip of 255 means an empty slot was filled, so 602 is scheduled at 0.
                // Otherwise this was a replacement started from 606, so that window is closed too
                // and the held member is dropped.
                if (pendingEquip == 255) {
                    BattleCommands.scheduleAt(602, 0);
                } else {
                    BattleCommands.replaceCommand(606, 0, 0);
                    BattleCommands.commit();
                    pendingEquip = 255;
                }
                BattleCommands.push(602, false);
                break;
            case 608:
                // Only the color changes; the slot screen reopens with the same slot as argument
                // 7.
                PartyData.colorTable[0][slot] = modifier;
                ActorRegistry.requestScene(4);
                BattleCommands.replaceCommand(608, 0, 0);
                BattleCommands.enqueue(602, 625, 0);
                BattleCommands.setArg(602, 7, slot);
                BattleCommands.push(602, false);
                break;
            case 610:
                // Modifier 0 resumes the flow. Past rank 9 it returns to the mode list. Otherwise
                // it resets the arena rules and reopens the stage list like enterBattle's last
                // branch, but without enterBattle's candidate and stamina checks.
                if (modifier == 0) {
                    if (PartyData.battleRank > 9) {
                        BattleCommands.discardAll();
                        BattleCommands.commit();
                        BattleCommands.enqueue(611, 0, 0);
                        BattleCommands.setArg(611, 7, mode);
                        BattleCommands.push(611, false);
                        BattleCommands.push(645, false);
                        Util.setLabels(35, 4);
                    } else {
                        BattleCommands.clearQueue();
                        ActorRegistry.refreshCandidates();
                        BattleCommands.setActor(null);
                        BattleCommands.setActor(ActorRegistry.party[ActorRegistry.candidateIndices[0]].character, 0);
                        // These are the default rules: three members, no kind or level rule
                        // (checkRestriction treats -1 as none), and the three flags cleared.
                        ArenaBattle.monsterCount = 3;
                        ArenaBattle.typeRestrict = -1;
                        ArenaBattle.sizeRestrict = -1;
                        ArenaBattle.equipBanned = 0;
                        ArenaBattle.skillBanned = 0;
                        ArenaBattle.survivalBattle = 0;
                        BattleCommands.enqueue(600, 624, 0);
                        BattleCommands.setArg(600, 7, stage % 1024);
                        BattleCommands.setArg(600, 10, stage / 1024 + 1);
                        BattleCommands.push(600, false);
                        if (PartyData.battleRank > 9) {
                            Util.setLabels(3, 0);
                        } else {
                            Util.setLabels(35, 0);
                        }
                    }
                } else {
                    resetBattle();
                }
                break;
            // Mode choice: 2 ends the flow, 0 starts the ranked stage flow, and 1 builds
            // ArenaBattle.query for scene 262. State 7 then queues window 612 when that scene
            // ends.
            case 611:
                BattleCommands.discardAll();
                BattleCommands.commit();
                if (modifier == 2) {
                    resetBattle();
                    break;
                }
                mode = modifier;
                switch (modifier) {
                    case 0:
                        enterBattle();
                        return;
                    case 1:
                        Util.setLabels(0, 0);
                        // The same device and session prefix as buildBattleRequest, with only
                        // battlerank added.
                        ArenaBattle.query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                        ArenaBattle.query = ArenaBattle.query + "&battlerank=";
                        ArenaBattle.query = ArenaBattle.query + PartyData.battleRank;
                        DialogManager.setScene(262);
                        state = 7;
                        return;
                    default:
                        return;
                }
            case 612:
                // Modifier 1 goes back to the mode list. Otherwise a cached download is checked. A
                // different rank gives 647. The same member count and ruleFlags give 613, which
                // offers to reuse it. Any other difference gives 648. Both 647 and 648 drop the
                // cache in handleAction. With no cache, the party is checked directly.
                if (modifier == 1) {
                    BattleCommands.discardAll();
                    BattleCommands.commit();
                    BattleCommands.enqueue(611, 0, 0);
                    BattleCommands.setArg(611, 7, mode);
                    BattleCommands.push(611, false);
                    BattleCommands.push(645, false);
                    Util.setLabels(35, 4);
                } else if (savedData != null) {
                    if (savedRank != PartyData.battleRank) {
                        BattleCommands.enqueue(647, 0, 0);
                    } else if (savedCount == ArenaBattle.monsterCount && savedKey == ArenaBattle.ruleFlags) {
                        BattleCommands.enqueue(613, 649, 0);
                    } else {
                        BattleCommands.enqueue(648, 0, 0);
                    }
                } else {
                    checkParty();
                }
                break;
            case 613:
                // 613 keeps the cache and goes on to the party check with 0, or asks through 614
                // with 1.
                if (modifier == 0) {
                    BattleCommands.discardAll();
                    BattleCommands.commit();
                    checkParty();
                } else if (modifier == 1) {
                    BattleCommands.discardAll();
                    BattleCommands.commit();
                    BattleCommands.enqueue(614, 650, 0);
                }
                break;
            case 614:
                // Clearing the cache also requests scene 15 before the party check. Choosing 1
                // closes everything and sets labels (3, 2).
                if (modifier == 0) {
                    BattleCommands.discardAll();
                    BattleCommands.commit();
                    if (savedData != null) {
                        savedRank = 0;
                        savedCount = 0;
                        savedKey = -1;
                        savedData = null;
                        ActorRegistry.requestScene(15);
                    }
                    checkParty();
                } else if (modifier == 1) {
                    BattleCommands.discardAll();
                    BattleCommands.commit();
                    Util.setLabels(3, 2);
                }
                break;
            case 615:
                // The choice sets the cost to row + 1; for example, row 2 needs 3 stamina. A
                // shortfall queues 657, which checks stamina plus extraTickets.
                minRank = modifier + 1;
                if (PartyData.stamina < minRank) {
                    BattleCommands.enqueue(657, 0, 0);
                } else {
                    BattleCommands.clearQueue();
                    BattleCommands.enqueue(633, 609, 632);
                }
                break;
            case 616:
                if (modifier == 0) {
                    BattleCommands.clearQueue();
                    BattleCommands.enqueue(633, 609, 632);
                } else {
                    BattleCommands.discardAll();
                    BattleCommands.commit();
                    Util.setLabels(3, 0);
                }
                break;
            case 617:
                // Both answers only close the window and set the cost: 5 for modifier 0, maxRank
                // otherwise.
                if (modifier == 0) {
                    BattleCommands.clearQueue();
                    minRank = 5;
                } else {
                    BattleCommands.clearQueue();
                    minRank = maxRank;
                }
                break;
            case 618:
                // Modifier 0 rechecks stamina against the current cost first. A shortfall replaces
                // everything with window 658, which tries extraTickets.
                if (modifier == 0) {
                    if (PartyData.stamina < minRank) {
                        BattleCommands.discardAll();
                        BattleCommands.commit();
                        BattleCommands.enqueue(658, 0, 0);
                    } else {
                        BattleCommands.clearQueue();
                        minRank = 5;
                    }
                } else if (modifier == 1) {
                    BattleCommands.clearQueue();
                    minRank = maxRank;
                }
                break;
            case 619:
                // Modifier 0 requests scene 15 and keeps the cache; modifier 1 drops the cache and
                // requests scene 15 only if there was one.
                if (modifier == 0) {
                    BattleCommands.clearQueue();
                    Util.setLabels(0, 0);
                    ActorRegistry.requestScene(15);
                } else if (modifier == 1) {
                    BattleCommands.clearQueue();
                    if (savedData != null) {
                        savedRank = 0;
                        savedCount = 0;
                        savedKey = -1;
                        savedData = null;
                        ActorRegistry.requestScene(15);
                    }
                }
                break;
            case 623:
                // Window 622 is swapped out whichever answer comes. Modifier 0 goes on to the slot
                // screen, and modifier 1 goes back to the stage list labels.
                BattleCommands.replaceCommand(622, 623, 0);
                if (modifier == 0) {
                    BattleCommands.enqueue(602, 625, 0);
                    BattleCommands.scheduleAt(602, 0);
                } else if (modifier == 1) {
                    BattleCommands.commit();
                    if (PartyData.battleRank > 9) {
                        Util.setLabels(3, 0);
                    } else {
                        Util.setLabels(35, 0);
                    }
                }
                break;
            case 633:
                // Modifier 0 confirms the battle. Rank 0 starts the 636, 637, 638 chain that
                // handleAction walks, and ends in a battle from local data. When stamina equals
                // slot value 1, dialog scene 43 runs first and state 2 stamps recoverStart.
                // Otherwise the request is built now.
                if (modifier == 0) {
                    BattleCommands.clearQueue();
                    Util.setLabels(0, 0);
                    if (PartyData.battleRank == 0) {
                        BattleCommands.enqueue(636, 0, 0);
                    } else if (PartyData.stamina == PartyData.getSlotValue(1)) {
                        DialogManager.setScene(43);
                        state = 2;
                    } else {
                        buildBattleRequest();
                    }
                } else if (modifier == 1) {
                    // Modifier 1 backs out: the mode-0 stage list or window 612 is rebuilt, then
                    // the slot screen is pushed on top at the same slot.
                    BattleCommands.clearQueue();
                    if (mode == 0) {
                        BattleCommands.enqueue(600, 624, 0);
                        BattleCommands.setArg(600, 7, stage % 1024);
                        BattleCommands.setArg(600, 10, stage / 1024 + 1);
                        BattleCommands.push(600, false);
                    } else {
                        BattleCommands.enqueue(612, 646, 0);
                    }
                    BattleCommands.enqueue(602, 625, 0);
                    BattleCommands.setArg(602, 7, slot);
                    BattleCommands.push(602, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * States 1 to 6 draw the dialog in place of the command queue; any other state draws the
     * queue. The dialog is drawn again on top whenever the queue is not idle.
     */
    public static void dispatchPacket(Painter painter) {
        if (state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6) {
            DialogManager.drawDialog(painter);
        } else {
            BattleCommands.drawQueue(painter);
        }
        if (!BattleCommands.isIdle()) {
            DialogManager.drawDialog(painter);
        }
    }

    /**
     * Returns true only once the message file is loaded and the handlers are registered. A missing
     * rank file ends the flow with resetBattle. A missing message file shows the error but keeps
     * the loaded table.
     */
    public static boolean loadLowArena() {
        boolean result;
        result = false;
        byte[] value0;
        if (battleRankExp == null) {
            value0 = ActorRegistry.readAsset("BattleRankExp.bin");
            if (value0 == null) {
                resetBattle();
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return result;
            }
            ByteStream.setBuffer(value0);
            // The first short gives the count of ints that follow; for example, a count of 3 reads
            // three ints after it.
            battleRankExp = new int[ByteStream.readShort()];
            for (int i = 0; i < battleRankExp.length; ++i) {
                battleRankExp[i] = ByteStream.readInt();
            }
            ByteStream.release();
        }
        value0 = ActorRegistry.readAsset("Message/LowArenaMessage.txt");
        if (value0 == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
        } else {
            BattleCommands.loadMessageFile(value0);
            // After this call the four handlers below receive the loaded window commands. Lists
            // 602 and 603 get their rows from slotRows and candidateRows.
            BattleCommands.setListeners(BattleFlow::handleRequest, BattleFlow::dispatchRequest, BattleFlow::handleAction, BattleFlow::handleSelection, null);
            BattleCommands.setList(602, BattleFlow::slotRows, null);
            BattleCommands.setList(603, BattleFlow::candidateRows, null);
            EquipMenu.setLists();
            // Starts with no held member, a cost of 1 and maxRank 0.
            pendingEquip = 255;
            minRank = 1;
            maxRank = 0;
            if (PartyData.battleRank > 0) {
                // above rank 0 window 600 lists the stages; at rank 0 it is its text's two commands
                BattleCommands.setList(600, BattleFlow::stageRows, null);
                // Scene 43 runs first. When it ends, state 1 in updateState recovers stamina and
                // chooses the first window.
                DialogManager.setScene(43);
                state = 1;
            } else {
                // Rank 0 skips the dialog and opens the first window now, with state 0 so
                // updateState runs the queue.
                enterBattle();
                state = 0;
            }
            result = true;
        }
        return result;
    }

    /** The slot screen's rows (602): the three members of the arena party, then the entry. */
    private static String[] slotRows() {
        String[] rows = new String[4];
        for (int i = 0; i < 3; ++i) {
            int member = PartyData.typeTable[0][i];
            rows[i] = member == 255 ? "-" : ActorRegistry.party[member].text;
        }
        rows[3] = "Enter";
        return rows;
    }

    /**
     * The stage list's rows (600): the rank to try (stage + 1) per rank below battleRank, "-" where
     * it is not reached, then row 9, which leaves or, past rank 9, goes back to the modes (611).
     */
    private static String[] stageRows() {
        String[] rows = new String[10];
        for (int i = 0; i < 9; ++i) {
            // For example, battleRank 3 gives "Rank 1", "Rank 2" and "Rank 3", then six "-" rows.
            rows[i] = i < PartyData.battleRank ? "Rank " + (i + 1) : "-";
        }
        rows[9] = PartyData.battleRank > 9 ? "Back" : "Leave";
        return rows;
    }

    /** The candidate list's rows (603), in candidateIndices' order. */
    private static String[] candidateRows() {
        // Sized by candidateCount, so it matches whatever the last refreshCandidates call left in
        // candidateIndices.
        String[] rows = new String[ActorRegistry.candidateCount];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = ActorRegistry.party[ActorRegistry.candidateIndices[i]].text;
        }
        return rows;
    }

    /**
     * Reads an opponent record into BattleController. The record has a three-byte header, one more
     * byte when variant is 0, three length-prefixed UTF-8 strings, three units and an optional
     * trailing table. It returns false if any read throws, and fields set before that point keep
     * their new values.
     */
    public static boolean parseSetup(byte[] data, int variant) {
        boolean result = true;
        // The packed entries are filled with |=, so all 30 entries per unit are zeroed first or
        // bits from an earlier opponent would remain.
        for (int unit = 0; unit < 3; ++unit) {
            for (int index = 0; index < 30; ++index) {
                BattleController.enemyData[unit][index] = 0;
            }
        }
        ByteStream.setBuffer(data);
        try {
            ByteStream.position = 3;
            if (variant == 0) {
                ByteStream.readByte();
            }
            // Each string is a one-byte length followed by that many bytes. The read does not move
            // the stream, so skip advances past the string.
            byte value0 = ByteStream.readByte();
            BattleController.opponentUid = ByteStream.readStringUtf(ByteStream.position, value0);
            ByteStream.skip(value0);
            byte value1 = ByteStream.readByte();
            BattleController.playerTitle = ByteStream.readStringUtf(ByteStream.position, value1);
            ByteStream.skip(value1);
            byte value2 = ByteStream.readByte();
            BattleController.playerName = ByteStream.readStringUtf(ByteStream.position, value2);
            ByteStream.skip(value2);
            for (int unit = 0; unit < 3; ++unit) {
                byte value4 = ByteStream.readByte();
                BattleController.enemyNames[unit] = ByteStream.readStringUtf(ByteStream.position, value4);
                ByteStream.skip(value4);
                int i0;
                // i0 ends at 13 and serves as the base of the packed entries that follow.
                for (i0 = 0; i0 < 13; ++i0) {
                    BattleController.enemyData[unit][i0] = ByteStream.readShort();
                }
                // Twenty 2-bit values packed four to an entry.
                for (int i1 = 0; i1 < 20; ++i1) {
                    // For example, i1 = 6 lands in entry 13 + 1 = 14 at bit 4. Only the low two
                    // bits of each short are kept, so entries 13 to 17 hold all twenty values.
                    BattleController.enemyData[unit][i1 / 4 + i0] |= (ByteStream.readShort() & 3) << i1 % 4 * 2;
                }
                // Entries 18 to 29 take the last twelve shorts of the unit.
                for (int i2 = i0 + 5; i2 < 30; ++i2) {
                    BattleController.enemyData[unit][i2] = ByteStream.readShort();
                }
            }
            SparseTable table = ActorRegistry.sparseTable;
            table.clear();
            // The trailing block is read only if at least two bytes remain. The table was cleared
            // above, so a record without the block leaves it empty.
            if (ByteStream.buffer.length - ByteStream.position >= 2) {
                short value5 = ByteStream.readShort();
                if (value5 > 0) {
                    // The table is parsed straight from the original array at the current offset
                    // and applied to map layer 1; skip then moves the stream past its value5
                    // bytes.
                    table.readFrom(data, ByteStream.position);
                    MapData.updateLayer(1, table);
                    MapData.updateLayerStats(1);
                }
                ByteStream.skip(value5);
            }
        } catch (Exception e) {
            ByteStream.release();
            return false;
        }
        ByteStream.release();
        return result;
    }

    /**
     * Handles a window given its command id alone. It is passed to setListeners as the third
     * listener. Every command, including unknown ones, first has the queue discarded and
     * committed, so anything queued here replaces what was showing.
     */
    public static void handleAction(int command) {
        BattleCommands.discardAll();
        BattleCommands.commit();
        switch (command) {
            case 620:
                // Window 620 comes from enterBattle when fewer than three candidates exist. Past
                // rank 9 it returns to the mode list; otherwise it ends the flow.
                if (PartyData.battleRank > 9) {
                    BattleCommands.enqueue(611, 0, 0);
                    BattleCommands.setArg(611, 7, mode);
                    BattleCommands.push(611, false);
                    BattleCommands.push(645, false);
                    Util.setLabels(35, 4);
                } else {
                    resetBattle();
                }
                break;
            case 621:
                // Window 621 reports too little stamina. If extraTickets alone cover the cost,
                // window 610 offers to go on; otherwise the flow ends.
                if (PartyData.extraTickets >= minRank) {
                    BattleCommands.enqueue(610, 634, 0);
                } else {
                    resetBattle();
                }
                break;
            case 626: {
                int mask = Util.getTeamSlotMask(0);
                // A mask of 7 leaves slot as it is. Otherwise slot steps down until its bit is
                // set; for example, mask 3 with slot 2 ends at slot 1.
                if (mask != 7) {
                    // Move the cursor down to an occupied slot.
                    while ((1 << slot & mask) == 0) {
                        slot--;
                    }
                }
                BattleCommands.replaceCommand(606, 0, 0);
                BattleCommands.commit();
                Util.setLabels(3, 0);
                BattleCommands.setArg(602, 7, slot);
                BattleCommands.push(602, false);
                break;
            }
            // Message windows that end with the label pair (0, 0).
            case 627:
            case 628:
            case 640:
            case 642:
            case 643:
                Util.setLabels(0, 0);
                break;
            case 629:
            // Message windows that end with the label pair (3, 0) and leave the slot screen in
            // place.
            case 630:
            case 631:
            case 641:
            case 644:
                Util.setLabels(3, 0);
                break;
            case 635:
                // Window 635 follows a pendingMode found in state 1; scroll mode is reset before
                // the mode list or the stage flow opens.
                FieldMap.setScrollMode(0);
                if (PartyData.battleRank > 9) {
                    BattleCommands.enqueue(611, 0, 0);
                    BattleCommands.setArg(611, 7, mode);
                    BattleCommands.push(611, false);
                    BattleCommands.push(645, false);
                    Util.setLabels(35, 4);
                } else {
                    enterBattle();
                }
                break;
            case 636:
            // 636 queues 637, and 637 queues 638, which starts the battle.
            case 637:
                BattleCommands.enqueue(command + 1, 0, 0);
                break;
            case 638: {
                // The rank-0 battle reads its opponent from ResourceLoader's first buffer in place
                // of a server reply. Variant 0 skips one extra header byte, and parseSetup's
                // result is not checked.
                parseSetup(ResourceLoader.getFirstBuffer(), 0);
                // The battle uses a fixed size of 3 and seed 0, unlike the state 3 path, which
                // uses monsterCount and a random seed.
                BattleController.selectedCount = 3;
                for (int i = 0; i < BattleController.selectedCount; ++i) {
                    BattleController.selectedCardIds[i] = PartyData.typeTable[0][i];
                    BattleController.selectedCardSlots[i] = PartyData.colorTable[0][i];
                }
                BattleController.otherCount = 3;
                BattleController.randomSeed = 0;
                BattleController.startBattle(BattleController.buildBattleData(1, 0), 0);
                // Record 34 is what state 3 later reads for bgid, and 0 there sends "25".
                Util.writeRecordByte(34, 0);
                // The four id tables get fixed values here; state 3 fills them from copyIdTable in
                // their place.
                BattleController.idTable[0][0] = BattleController.idTable[2][0] = 0;
                BattleController.idTable[1][0] = BattleController.idTable[3][0] = 10;
                BattleController.idTable[0][1] = BattleController.idTable[2][1] = 2;
                BattleController.idTable[1][1] = BattleController.idTable[3][1] = 1;
                BattleController.idTable[0][2] = BattleController.idTable[2][2] = 5;
                BattleController.idTable[1][2] = BattleController.idTable[3][2] = 0;
                BattleController.parseBattleData(ResourceLoader.getSecondBuffer(), 0);
                // The same ending as states 4 to 6 with no fid request: clear the pending scene,
                // reset, then change to scene 5.
                ActorRegistry.setPendingScene(-1);
                resetBattle();
                ActorRegistry.changeScene(5);
                break;
            }
            case 639:
                Util.setLabels(35, 0);
                break;
            case 647:
            case 648:
                // Both mismatch messages drop the cached download, with scene 15 requested, and
                // then run the party check.
                if (savedData != null) {
                    savedRank = 0;
                    savedCount = 0;
                    savedKey = -1;
                    savedData = null;
                    ActorRegistry.requestScene(15);
                }
                checkParty();
                break;
            case 651:
                Util.setLabels(3, 2);
                break;
            case 654:
                // Drop members that break the arena restriction, shifting the rest forward.
                for (int value0 = 2; value0 >= 0; --value0) {
                    // After a shift, value0 is set to 3 so the loop's decrement restarts the scan
                    // at slot 2 over the shifted party. For example, [A, B, C] with B failing
                    // becomes [A, C, 255], and C and A are then checked again.
                    if (PartyData.typeTable[0][value0] != 255) {
                        int entry = PartyData.typeTable[0][value0];
                        if (checkRestriction(ActorRegistry.party[entry].character) != 0) {
                            for (; value0 < 2; ++value0) {
                                PartyData.typeTable[0][value0] = PartyData.typeTable[0][value0 + 1];
                                PartyData.colorTable[0][value0] = PartyData.colorTable[0][value0 + 1];
                            }
                            PartyData.typeTable[0][2] = 255;
                            PartyData.colorTable[0][2] = 255;
                            value0 = 3;
                        }
                    }
                }
                // Remove members until the party fits the arena size.
                while (true) {
                    // The count covers all three slots, not just the first monsterCount, so members
                    // beyond the arena size also count.
                    int count = 0;
                    for (int value1 = 0; value1 < 3; ++value1) {
                        if (PartyData.typeTable[0][value1] != 255) {
                            count++;
                        }
                    }
                    if (count <= ArenaBattle.monsterCount) {
                        break;
                    }
                    // The loop finds the highest occupied slot. Shifting from there copies only
                    // 255 down, so the net effect is to empty that slot. For example, [A, B, C]
                    // with monsterCount 2 loses C.
                    for (int value1 = 2; value1 >= 0; --value1) {
                        if (PartyData.typeTable[0][value1] != 255) {
                            for (; value1 < 2; ++value1) {
                                PartyData.typeTable[0][value1] = PartyData.typeTable[0][value1 + 1];
                                PartyData.colorTable[0][value1] = PartyData.colorTable[0][value1 + 1];
                            }
                            PartyData.typeTable[0][2] = 255;
                            PartyData.colorTable[0][2] = 255;
                            break;
                        }
                    }
                }
                // The party has changed, so scene 4 is requested; window 655 then opens the slot
                // screen at row 0.
                ActorRegistry.requestScene(4);
                BattleCommands.enqueue(655, 0, 0);
                break;
            case 655:
                BattleCommands.enqueue(602, 625, 0);
                BattleCommands.scheduleAt(602, 0);
                break;
            case 657:
                // Window 657 follows a stamina shortfall in 615. If stamina plus extraTickets
                // cover the cost, 616 asks to go on; otherwise the labels return to (3, 0).
                if (PartyData.stamina + PartyData.extraTickets >= minRank) {
                    BattleCommands.enqueue(616, 634, 0);
                } else {
                    Util.setLabels(3, 0);
                }
                break;
            case 658:
                // Window 658 follows 618's recheck. If the sum still falls short, the cost drops
                // to maxRank and the queue is cleared.
                if (PartyData.stamina + PartyData.extraTickets >= minRank) {
                    BattleCommands.enqueue(617, 659, 0);
                } else {
                    BattleCommands.clearQueue();
                    minRank = maxRank;
                }
                break;
            case 660:
                BattleCommands.enqueue(618, 661, 0);
                break;
            case 663:
                // Window 663 drops any cached download and, if there was one, requests scene 15.
                if (savedData != null) {
                    savedRank = 0;
                    savedCount = 0;
                    savedKey = -1;
                    savedData = null;
                    ActorRegistry.requestScene(15);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a second kind of input on a list row and is passed to setListeners as the fourth
     * listener. On 602 it removes an occupied member, as option 3 of 606 does. On 603 above rank 0
     * it opens the equipment menu for a candidate. Windows 611 and 612 are forwarded to
     * handleRequest.
     */
    public static void handleSelection(int command, int choice) {
        switch (command) {
            case 602:
                // The entry row and empty slots are ignored; slot is set first so that 626 moves
                // the selection from the removed slot.
                if (choice != 3 && PartyData.typeTable[0][choice] != 255) {
                    slot = choice;
                    BattleCommands.enqueue(626, 0, 0);
                    PartyData.typeTable[0][choice] = 255;
                    ActorRegistry.requestScene(4);
                }
                break;
            case 603: {
                int status = ActorRegistry.party[ActorRegistry.candidateIndices[choice]].state;
                // At rank 0 nothing happens. Otherwise a free candidate opens EquipMenu with
                // menuType 1, and state 1 or 2 gives message 640 or 643.
                if (PartyData.battleRank != 0) {
                    if (status != 1 && status != 2) {
                        BattleCommands.clearQueue();
                        BattleCommands.clearMessages();
                        byte[] value0 = ActorRegistry.readAsset("Message/EquipMessage.txt");
                        if (value0 == null) {
                            resetBattle();
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                        } else {
                            BattleCommands.loadMessageFile(value0);
                            BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);
                            EquipMenu.setPartyIndex(ActorRegistry.candidateIndices[choice]);
                            EquipMenu.menuType = 1;
                            EquipMenu.selectedSlot = 0;
                            BattleCommands.enqueue(104, 0, 0);
                            BattleCommands.push(104, false);
                        }
                    } else if (status == 1) {
                        BattleCommands.enqueue(640, 0, 0);
                    } else {
                        BattleCommands.enqueue(643, 0, 0);
                    }
                }
                break;
            }
            case 611:
                handleRequest(command, choice);
                break;
            case 612:
                // Window 612 is always forwarded with modifier 0, whatever row was chosen.
                handleRequest(command, 0);
                break;
            default:
                break;
        }
    }

    /**
     * This advances the state machine by one frame. Dialog states move on only once DialogManager is
     * no longer busy.
     */
    public static boolean updateState() {
        boolean result;
        switch (state) {
            // State -1 waits without touching the queue or the dialog.
            case -1:
                result = true;
                break;
            case 1:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // The resource supplies two ints that are passed to Util.recoverStamina.
                    ByteStream.setBuffer(Util.readNativeBytes(18, 8));
                    Util.recoverStamina(ByteStream.readInt(), ByteStream.readInt());
                    ByteStream.release();
                    // A nonzero pendingMode goes to 635 first. Past rank 9 the cost (1 after
                    // loading) is checked against stamina before the mode list. Lower ranks enter
                    // the stage flow directly.
                    if (ActorRegistry.pendingMode != 0) {
                        BattleCommands.enqueue(635, 0, 0);
                    } else if (PartyData.battleRank > 9) {
                        if (PartyData.stamina < minRank) {
                            BattleCommands.enqueue(621, 0, 0);
                        } else {
                            BattleCommands.enqueue(611, 0, 0);
                            BattleCommands.setArg(611, 7, mode);
                            BattleCommands.push(611, false);
                            BattleCommands.push(645, false);
                            Util.setLabels(35, 4);
                        }
                    } else {
                        enterBattle();
                    }
                    state = 0;
                }
                result = true;
                break;
            case 2:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    ByteStream.setBuffer(Util.readNativeBytes(18, 8));
                    int value0 = ByteStream.readInt();
                    int value1 = ByteStream.readInt();
                    // recoverStart is stamped only if the count still equals slot value 1 once the
                    // dialog ends. The request is built either way.
                    if (PartyData.stamina == PartyData.getSlotValue(1)) {
                        PartyData.recoverStart = Util.toMinutes(value0, value1);
                    }
                    ByteStream.release();
                    buildBattleRequest();
                }
                result = true;
                break;
            case 3:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // State 3 follows scene 40 or 263 from buildBattleRequest. It starts the
                    // battle locally with a random seed and then builds the result query for scene
                    // 41.
                    payload = null;
                    // Only the first monsterCount party slots are copied into the battle selection.
                    BattleController.selectedCount = ArenaBattle.monsterCount;
                    for (int i = 0; i < BattleController.selectedCount; ++i) {
                        BattleController.selectedCardIds[i] = PartyData.typeTable[0][i];
                        BattleController.selectedCardSlots[i] = PartyData.colorTable[0][i];
                    }
                    BattleController.otherCount = ArenaBattle.monsterCount;
                    // The seed is drawn from 0 to 2147483646.
                    BattleController.randomSeed = Util.randomRange(0, 2147483646);
                    BattleController.startBattle(BattleController.buildBattleData(1, 0), 0);
                    int background = Util.readRecordByte(34);
                    BattleController.copyIdTable(ArenaBattle.monsterCount);
                    queryString = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                    queryString += "&bgid=";
                    // A stored value of 1 sends bgid -1; any other value sends 25.
                    if (background != 0 && background == 1) {
                        queryString += "-1";
                    } else {
                        queryString += "25";
                    }
                    // This adds &id1 to &id4, each a comma list of monsterCount values. For example,
                    // monsterCount 3 gives "&id1=a,b,c".
                    for (int table = 0; table < 4; ++table) {
                        String key = "&id" + (table + 1);
                        String value2 = key + "=";
                        for (int unit = 0; unit < ArenaBattle.monsterCount; ++unit) {
                            value2 += BattleController.idTable[table][unit];
                            if (unit != ArenaBattle.monsterCount - 1) {
                                value2 += ",";
                            }
                        }
                        queryString += value2;
                    }
                    queryString += "&fid=-1";
                    queryString += "&otheruid=";
                    queryString += BattleController.opponentUid;
                    DialogManager.setScene(41);
                    state = 4;
                }
                result = true;
                break;
            case 4:
            case 5:
            case 6:
                // States 4 to 6 wait for scene 41 or the previous fid request. Bits in the low 12
                // of fidMask send request 0, and failing that bits 12 to 23 send request 1. Once
                // fidMask is 0 the flow leaves for scene 5.
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    if (BattleController.fidMask != 0) {
                        if ((BattleController.fidMask & 0xfff) != 0) {
                            BattleController.sendFidRequest(0);
                            state = 5;
                        } else if ((BattleController.fidMask & 0xfff000) != 0) {
                            BattleController.sendFidRequest(1);
                            state = 6;
                        }
                    } else {
                        ActorRegistry.setPendingScene(-1);
                        resetBattle();
                        ActorRegistry.changeScene(5);
                    }
                }
                result = true;
                break;
            case 7:
                // State 7 follows scene 262 from mode 1. It queues window 612, which checks the
                // cached download, and returns to queue mode.
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    BattleCommands.enqueue(612, 646, 0);
                    Util.setLabels(3, 2);
                    state = 0;
                }
                result = true;
                break;
            default:
                // State 0 reports true only when the queue is idle; any state not listed above
                // updates the queue and always reports true.
                BattleCommands.update();
                result = state == 0 ? BattleCommands.isIdle() : true;
                break;
        }
        return result;
    }

    /**
     * Ends the arena flow by clearing the queue and the message set. It also drops battleRankExp,
     * so the next loadLowArena rereads BattleRankExp.bin.
     */
    private static void resetBattle() {
        BattleCommands.clearQueue();
        battleRankExp = null;
        BattleCommands.clearMessages();
    }

    /**
     * A member is selectable only if its state is 0 and checkRestriction returns 0 for its
     * character.
     */
    public static boolean isSelectable(int index) {
        return ActorRegistry.party[index].state == 0 && checkRestriction(ActorRegistry.party[index].character) == 0;
    }

    /**
     * Starts the ranked stage flow with mode 0 and a cost of 1. Fewer than three candidates give
     * 620. Ranks 1 to 9 with less than 1 stamina give 621. Otherwise the arena rules are reset and
     * the stage list opens.
     */
    private static void enterBattle() {
        mode = 0;
        minRank = 1;
        maxRank = 0;
        ActorRegistry.refreshCandidates();
        if (ActorRegistry.candidateCount < 3) {
            BattleCommands.enqueue(620, 0, 0);
        } else if (PartyData.stamina < minRank && PartyData.battleRank > 0 && PartyData.battleRank <= 9) {
            BattleCommands.enqueue(621, 0, 0);
        } else {
            ActorRegistry.refreshCandidates();
            BattleCommands.setActor(null);
            BattleCommands.setActor(ActorRegistry.party[ActorRegistry.candidateIndices[0]].character, 0);
            ArenaBattle.monsterCount = 3;
            ArenaBattle.typeRestrict = -1;
            ArenaBattle.sizeRestrict = -1;
            ArenaBattle.equipBanned = 0;
            ArenaBattle.skillBanned = 0;
            ArenaBattle.survivalBattle = 0;
            BattleCommands.enqueue(600, 624, 0);
            // stage keeps its last value, so the list reopens with the previous choice as its
            // arguments.
            BattleCommands.setArg(600, 7, stage % 1024);
            BattleCommands.setArg(600, 10, stage / 1024 + 1);
            BattleCommands.push(600, false);
            if (PartyData.battleRank > 9) {
                Util.setLabels(3, 0);
            } else {
                Util.setLabels(35, 0);
            }
        }
    }

    /**
     * Compares monsterCount with the count from the last refreshCandidates call, made before this
     * method refreshes it. Too few gives 651. A broken rule or size gives 654, which trims the
     * party. Otherwise the slot screen opens at row 0.
     */
    private static void checkParty() {
        if (ActorRegistry.candidateCount < ArenaBattle.monsterCount) {
            BattleCommands.enqueue(651, 0, 0);
        } else {
            ActorRegistry.refreshCandidates();
            BattleCommands.setActor(null);
            BattleCommands.setActor(ActorRegistry.party[ActorRegistry.candidateIndices[0]].character, 0);
            if ((computePartyFlags() & 4) != 0) {
                BattleCommands.enqueue(654, 0, 0);
            } else {
                BattleCommands.enqueue(602, 625, 0);
                BattleCommands.scheduleAt(602, 0);
            }
        }
    }

    // Bit 1: empty slot, 2: unavailable member, 4: restriction or size broken, 0x10: duplicate.
    private static int computePartyFlags() {
        // value1 picks the test for each pass. Pass 0 sets bit 1, pass 1 sets bit 2 and pass 2
        // sets bit 4, each for the first monsterCount slots. For example, monsterCount 2 with
        // slots [A, 255, C] sets bit 1.
        int value0 = 0;
        // The first three checks look only at the first monsterCount slots. The size check below
        // counts all three.
        for (int value1 = 0; value1 < 3; ++value1) {
            for (int value2 = 0; value2 < ArenaBattle.monsterCount; ++value2) {
                int value3 = PartyData.typeTable[0][value2];
                if (value1 == 0 && value3 == 255) {
                    value0 |= 1;
                } else if (value1 == 1 && value3 != 255 && ActorRegistry.party[value3].state != 0) {
                    value0 |= 2;
                } else if (value1 == 2 && value3 != 255 && checkRestriction(ActorRegistry.party[value3].character) != 0) {
                    value0 |= 4;
                }
            }
        }
        int value1 = 0;
        for (int value2 = 0; value2 < 3; ++value2) {
            if (PartyData.typeTable[0][value2] != 255) {
                value1++;
            }
        }
        // For example, monsterCount 2 with all three slots filled sets bit 4 even if every member
        // passes checkRestriction.
        if (value1 > ArenaBattle.monsterCount) {
            value0 |= 4;
        }
        // Members count as duplicates when their characters share a key. Each pair is visited in
        // both orders, which leaves the result the same.
        for (int value2 = 0; value2 < ArenaBattle.monsterCount; ++value2) {
            for (int value3 = 0; value3 < ArenaBattle.monsterCount; ++value3) {
                if (value2 != value3) {
                    int value4 = PartyData.typeTable[0][value2];
                    int value5 = PartyData.typeTable[0][value3];
                    if (value4 != 255 && value5 != 255 && ActorRegistry.party[value4].character.key() == ActorRegistry.party[value5].character.key()) {
                        value0 |= 0x10;
                    }
                }
            }
        }
        return value0;
    }

    /**
     * This builds the query and the member payload. Every one of the first monsterCount slots must
     * hold a real entry, because each is indexed without a 255 check.
     */
    private static void buildBattleRequest() {
        queryString = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId()
                + "&gp=1" + ServerUtil.buildStatsQuery();
        // Mode 0 also sends tryrank as stage + 1, battlepoint and the experience needed at the
        // current rank. A battleRank past the table's end sends 0.
        if (mode != 0) {
            queryString += "&battlerank=";
            queryString += PartyData.battleRank;
        } else {
            queryString += "&battlerank=";
            queryString += PartyData.battleRank;
            queryString += "&tryrank=";
            queryString += stage + 1;
            queryString += "&battlepoint=";
            queryString += PartyData.battlePoint;
            queryString += "&needbattlepoint=";
            if (PartyData.battleRank < battleRankExp.length) {
                queryString += battleRankExp[PartyData.battleRank];
            } else {
                queryString += "0";
            }
        }
        // Three name-length bytes plus 45 shorts for each of the three members.
        int value0 = 273;
        // Only the first monsterCount names add bytes. For example, names of 4 and 6 UTF-8 bytes
        // with monsterCount 2 give 273 + 10 = 283.
        for (int i0 = 0; i0 < ArenaBattle.monsterCount; ++i0) {
            value0 += ServerUtil.encodeUtf8(ActorRegistry.party[PartyData.typeTable[0][i0]].text).length;
        }
        payload = new byte[value0];
        int value1 = 0;
        // A slot beyond monsterCount still writes a name length of 0, so the names block always has
        // three entries.
        for (int i1 = 0; i1 < 3; ++i1) {
            if (i1 < ArenaBattle.monsterCount) {
                Util.writeByte(payload, value1, ServerUtil.encodeUtf8(ActorRegistry.party[PartyData.typeTable[0][i1]].text).length);
                value1++;
                ByteUtils.copyArray(payload, value1, ServerUtil.encodeUtf8(ActorRegistry.party[PartyData.typeTable[0][i1]].text), 0, ServerUtil.encodeUtf8(ActorRegistry.party[PartyData.typeTable[0][i1]].text).length);
                value1 += ServerUtil.encodeUtf8(ActorRegistry.party[PartyData.typeTable[0][i1]].text).length;
            } else {
                Util.writeByte(payload, value1, 0);
                value1++;
            }
        }
        // Each block is 45 shorts. Three come from the kind, rank and index. Six stats and twenty
        // flag values depend on equipBanned. Four equipped indices are followed by the level and
        // the color. Ten values come from recentIds.
        for (int i1 = 0; i1 < 3; ++i1) {
            if (i1 < ArenaBattle.monsterCount) {
                Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.kind);
                value1 += 2;
                Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.rank);
                value1 += 2;
                Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.index);
                value1 += 2;
                // equipBanned 0 sends the currentHp to fame group, and 1 sends the strength to
                // spirit group.
                if (ArenaBattle.equipBanned == 0) {
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.currentHp);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.maxHp);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.attack);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.guard);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.speed);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.fame);
                    value1 += 2;
                } else if (ArenaBattle.equipBanned == 1) {
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.strength);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.stamina);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.agility);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.intelligence);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.vitality);
                    value1 += 2;
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.spirit);
                    value1 += 2;
                }
                // The four equipped items' indices are sent whatever the rule.
                for (int i2 = 0; i2 < 4; ++i2) {
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.equipped[i2].getIndex());
                    value1 += 2;
                }
                // equipBanned 0 sends getFlag and level; equipBanned 1 sends getSavedFlag and
                // lastSeenLevel.
                if (ArenaBattle.equipBanned == 0) {
                    for (int i2 = 0; i2 < 20; ++i2) {
                        Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.getFlag(i2));
                        value1 += 2;
                    }
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.level);
                    value1 += 2;
                } else if (ArenaBattle.equipBanned == 1) {
                    for (int i2 = 0; i2 < 20; ++i2) {
                        Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.getSavedFlag(i2));
                        value1 += 2;
                    }
                    Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.lastSeenLevel);
                    value1 += 2;
                }
                Util.writeShort(payload, value1, PartyData.colorTable[0][i1]);
                value1 += 2;
                if (ArenaBattle.equipBanned == 0) {
                    for (int i2 = 0; i2 < 5; ++i2) {
                        // Each recentIds value is split into its high and low byte; for example,
                        // 0x1234 gives 0x12, then 0x34.
                        Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.recentIds[i2] >> 8 & 0xff);
                        value1 += 2;
                        Util.writeShort(payload, value1, ActorRegistry.party[PartyData.typeTable[0][i1]].character.recentIds[i2] & 0xff);
                        value1 += 2;
                    }
                } else if (ArenaBattle.equipBanned == 1) {
                    for (int i2 = 0; i2 < 5; ++i2) {
                        Util.writeShort(payload, value1, -1);
                        value1 += 2;
                        Util.writeShort(payload, value1, -1);
                        value1 += 2;
                    }
                }
            } else {
                // An unused slot sends -1 for kind and rank, zeros for the middle fields, and ten
                // trailing -1 values, keeping its block at 45 shorts.
                Util.writeShort(payload, value1, -1);
                value1 += 2;
                Util.writeShort(payload, value1, -1);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;

                for (int i2 = 0; i2 < 4; ++i2) {
                    Util.writeShort(payload, value1, 0);
                    value1 += 2;
                }
                for (int i2 = 0; i2 < 20; ++i2) {
                    Util.writeShort(payload, value1, 0);
                    value1 += 2;
                }
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                Util.writeShort(payload, value1, 0);
                value1 += 2;
                for (int i2 = 0; i2 < 5; ++i2) {
                    Util.writeShort(payload, value1, -1);
                    value1 += 2;
                    Util.writeShort(payload, value1, -1);
                    value1 += 2;
                }
            }
        }
        // State 3 waits for scene 40, or 263 outside mode 0, and then starts the battle with this
        // query and payload.
        ActorRegistry.requestScene(11);
        if (mode != 0) {
            DialogManager.setScene(263);
        } else {
            DialogManager.setScene(40);
        }
        state = 3;
    }
}
