package com.valvirio.android_googleplay.field;

import app.game.GameView;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.InputState;
import app.game.Painter;
import java.lang.reflect.Array;

final class CombineController {
    private static int resultKey;
    private static int step;
    private static int skillCount;
    private static int skillMask;
    private static int selectedSkillCount;
    private static int[][] combineTable;
    private static int inputState;
    public static int cursor;
    public static String monsterName;
    public static int destination;
    public static int viewFlags;
    public static int suggestionCount;
    public static int filterIndex;
    public static int suggestionIndex;
    public static int searchPhase;
    public static int searchFirst;
    public static int searchSecond;
    public static int searchProgress;
    public static int warningFlags;
    public static int rewardItem;
    public static int rewardCount;
    public static String releaseLabel;
    public static String releaseTarget;
    public static int[] pair = new int[2];
    private static int[] skills = new int[8];
    public static int[] selectedSkills = new int[2];
    private static int[] tableOffsets = new int[5];
    public static short[][] suggestions = null;
    public static int displayMode = 0;
    public static boolean suggestionMode = false;
    private static MonsterEntry[] searchMembers = null;
    public static char[] resultCounts = null;
    public static int[] searchOrder = null;
    public static int searchOrderCount = 0;
    public static boolean pairFromSuggestion = false;
    public static int partnerIndex = -1;

    // Looks up the combination table tier by tier, from the most specific match to the most general.
    public static Character findResult(MonsterEntry first, MonsterEntry second) {
        int firstKind = first.character.kind;
        int firstIndex = first.character.index;
        int secondKind = second.character.kind;
        int secondIndex = second.character.index;
        for (int tier = 0; tier < 4; tier++) {
            for (int offset = 0; offset < tableOffsets[tier + 1] - tableOffsets[tier]; offset++) {
                int row = tableOffsets[tier] + offset;
                switch (tier) {
                    case 0:
                        if (combineTable[row][0] == firstKind && combineTable[row][1] == firstIndex
                                && combineTable[row][2] == secondKind && combineTable[row][3] == secondIndex) {
                            break;
                        }
                        continue;
                    case 1:
                        if (combineTable[row][0] == firstKind && combineTable[row][1] == firstIndex
                                && combineTable[row][2] == secondKind) {
                            break;
                        }
                        continue;
                    case 2:
                        if (combineTable[row][0] == firstKind && combineTable[row][2] == secondKind
                                && combineTable[row][3] == secondIndex) {
                            break;
                        }
                        continue;
                    case 3:
                        if (firstKind != secondKind && firstKind != 10) {
                            if (combineTable[row][0] == firstKind && combineTable[row][2] == secondKind) {
                                break;
                            }
                            continue;
                        }
                        resultKey = Character.packBytes(firstKind, firstIndex);
                        return Character.getByKindAndIndex(firstKind, firstIndex);
                    default:
                        break;
                }
                resultKey = Character.packBytes(combineTable[row][4], combineTable[row][5]);
                return Character.getByKindAndIndex(combineTable[row][4], combineTable[row][5]);
            }
        }
        return null;
    }

    public static void onCancel(int id) {
        switch (id) {
            case 300:
                onSelect(id, 7);
                break;
            case 302:
                if (step == 0) {
                    BattleCommands.clear();
                    if (!suggestionMode) {
                        BattleCommands.setCommand(300, 321, 0);
                        break;
                    }
                    BattleCommands.setCommand(356, 0, 0);
                    BattleCommands.moveCursor(356, suggestionIndex, suggestionIndex * -48);
                    break;
                }
                if (step == 1) {
                    step--;
                    BattleCommands.moveCursor(302, pair[step], pair[step] * -48);
                    BattleCommands.queueCommand(303, false);
                }
                break;
            case 303:
                if (suggestionMode) {
                    BattleCommands.clear();
                    BattleCommands.setCommand(356, 0, 0);
                }
                break;
            case 304:
            case 305:
                BattleCommands.clear();
                BattleCommands.setCommand(302, 0, 0);
                BattleCommands.moveCursor(302, cursor, BattleCommands.getParam(302));
                BattleCommands.queueCommand(303, false);
                break;
            case 306:
                BattleCommands.reset();
                BattleCommands.commit();
                break;
            case 308:
                if (selectedSkillCount != 0) {
                    undoSkill();
                    break;
                }
                BattleCommands.clear();
                ActorRegistry.resetParty();
                step--;
                BattleCommands.setCommand(302, 0, 0);
                BattleCommands.moveCursor(302, pair[1], pair[1] * -48);
                break;
            case 311:
            case 312:
            case 313:
            case 318:
            case 319:
            case 364:
                onSelect(id, 1);
                break;
            case 314:
            case 315:
            case 316:
            case 317:
                BattleCommands.clear();
                BattleCommands.setCommand(300, 321, 0);
                if (id != 314 && id != 315) {
                    if (id == 316 || id == 317) {
                        BattleCommands.setParam(300, 7, 2);
                    }
                } else {
                    BattleCommands.setParam(300, 7, 1);
                }
                BattleCommands.queueCommand(300, false);
                break;
            case 355:
                onSelect(id, 21);
                break;
            // the hibernation lists the altar opened (Hibernate, Wake, Exchange): back to its menu
            case 502:
            case 503:
            case 508:
            case 356:
                step = 0;
                BattleCommands.clear();
                BattleCommands.setCommand(300, 321, 0);
                break;
            default:
                break;
        }
    }

    public static void onSelect(int id, int choice) {
        int found = 1;
        switch (id) {
            case 300:
                if (choice == 0) {
                    if (HibernationController.messageLoaded) {
                        HibernationController.messageLoaded = false;
                        reloadMessages();
                    }
                    if (ActorRegistry.partyCount + ActorRegistry.storageCount <= 1) {
                        BattleCommands.setCommand(354, 0, 0);
                        break;
                    }
                    BattleCommands.clear();
                    ActorRegistry.resetParty();
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character);
                    step = 1;
                    searchProgress = 0;
                    searchPhase = 1;
                    BattleCommands.setCommand(356, 0, 0);
                    filterIndex = choice;
                    suggestionMode = true;
                    partnerIndex = -1;
                    break;
                }
                if (choice == 1) {
                    if (HibernationController.messageLoaded) {
                        HibernationController.messageLoaded = false;
                        reloadMessages();
                    }
                    partnerIndex = -1;
                    if (ActorRegistry.partyCount + ActorRegistry.storageCount <= 1) {
                        BattleCommands.setCommand(354, 0, 0);
                        break;
                    }
                    BattleCommands.clear();
                    ActorRegistry.resetParty();
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character);
                    step = 0;
                    BattleCommands.setCommand(302, 0, 0);
                    // the list's Back (HUD button 0), by which its cancel goes back to the menu
                    Util.setLabels(3, 0);
                    suggestionMode = false;
                    break;
                }
                if (choice == 3) {
                    if (HibernationController.messageLoaded) {
                        HibernationController.messageLoaded = false;
                        reloadMessages();
                    }
                    BattleCommands.clear();
                    ActorRegistry.resetParty();
                    BattleCommands.setActor((Character) null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character, 0);
                    BattleCommands.setCommand(314, 0, 0);
                    BattleCommands.setParam(314, 7, -1);
                    BattleCommands.setParam(314, 26, 0);
                    break;
                }
                if (choice == 5) {
                    if (HibernationController.messageLoaded) {
                        HibernationController.messageLoaded = false;
                        reloadMessages();
                    }
                    BattleCommands.clear();
                    ActorRegistry.resetParty();
                    ActorRegistry.refreshOrder();
                    BattleCommands.setActor((Character) null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character, 0);
                    step = 0;
                    BattleCommands.setCommand(316, 0, 0);
                    BattleCommands.setParam(316, 7, -1);
                    BattleCommands.setParam(316, 26, 0);
                    break;
                }
                if (choice == 2) {
                    HibernationController.loadHibernationMessage();
                    BattleCommands.clear();
                    if (ActorRegistry.partyCount <= 1) {
                        BattleCommands.setCommand(300, 551, 501);
                        BattleCommands.setCommand(570, 0, 0);
                        break;
                    }
                    if (ActorRegistry.storageCount >= PartyData.getSlotValue(2)) {
                        BattleCommands.setCommand(300, 551, 501);
                        BattleCommands.setCommand(571, 0, 0);
                        break;
                    }
                    ActorRegistry.resetParty();
                    BattleCommands.setActor((Character) null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character, 0);
                    BattleCommands.setCommand(502, 0, 0);
                    BattleCommands.setParam(502, 7, -1);
                    BattleCommands.setParam(502, 26, 0);
                    break;
                }
                if (choice == 4) {
                    HibernationController.loadHibernationMessage();
                    BattleCommands.clear();
                    if (ActorRegistry.storageCount == 0) {
                        BattleCommands.setCommand(300, 551, 501);
                        BattleCommands.setParam(300, 7, 1);
                        BattleCommands.setCommand(572, 0, 0);
                        break;
                    }
                    if (ActorRegistry.partyCount >= PartyData.getSlotValue(0)) {
                        BattleCommands.setCommand(300, 551, 501);
                        BattleCommands.setParam(300, 7, 1);
                        BattleCommands.setCommand(573, 0, 0);
                        break;
                    }
                    ActorRegistry.resetParty();
                    BattleCommands.setActor((Character) null);
                    BattleCommands.setActor(ActorRegistry.storage[ActorRegistry.storageOrder[0]].character, 0);
                    BattleCommands.setCommand(503, 0, 0);
                    BattleCommands.setParam(503, 7, -1);
                    BattleCommands.setParam(503, 26, 0);
                    break;
                }
                if (choice == 6) {
                    HibernationController.loadHibernationMessage();
                    BattleCommands.clear();
                    if (ActorRegistry.storageCount == 0) {
                        BattleCommands.setCommand(300, 551, 501);
                        BattleCommands.setParam(300, 7, 2);
                        BattleCommands.setCommand(572, 0, 0);
                        break;
                    }
                    ActorRegistry.resetParty();
                    BattleCommands.setActor((Character) null);
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character, 0);
                    BattleCommands.setCommand(508, 0, 0);
                    BattleCommands.setParam(508, 7, -1);
                    BattleCommands.setParam(508, 26, 0);
                    break;
                }
                if (choice == 7) {
                    unload();
                }
                break;
            case 302: {
                // the row picked is this step's parent
                setParent(choice);
                // 0: no problem, otherwise the reason why the chosen pair cannot be combined
                int error;
                check: {
                    if (step != 0) {
                        if (pair[0] == pair[1]) {
                            error = 1;
                        } else {
                            for (int pass = 0; pass < 3; pass++) {
                                for (int slot = 0; slot < 2; slot++) {
                                    switch (pass) {
                                        case 0:
                                            if (isInParty(slot) && ActorRegistry.party[getParentIndex(slot)].state != 0) {
                                                BattleCommands.messageArgs[0] = ActorRegistry.party[getParentIndex(slot)].text;
                                                if (ActorRegistry.party[getParentIndex(slot)].state != 2) {
                                                    error = 2;
                                                    break check;
                                                }
                                                error = 5;
                                                break check;
                                            }
                                            break;
                                        case 1:
                                            if (isInParty(slot) && ActorRegistry.party[getParentIndex(slot)].character.level < 10
                                                    || !isInParty(slot) && ActorRegistry.storage[getParentIndex(slot)].character.level < 10) {
                                                error = 3;
                                                break check;
                                            }
                                            break;
                                        case 2:
                                            if (isInParty(slot) && (Util.isInTeam(getParentIndex(slot), 0)
                                                    || Util.isInTeam(getParentIndex(slot), 1)
                                                    || Util.isInTeam(getParentIndex(slot), 2)
                                                    || Util.isInTeam(getParentIndex(slot), 3))) {
                                                error = 4;
                                                break check;
                                            }
                                            if (isInParty(slot) && ActorRegistry.isLocked(getParentIndex(slot))) {
                                                error = 6;
                                                break check;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            error = 0;
                        }
                    } else {
                        error = 0;
                    }
                }
                if (error == 1) {
                    BattleCommands.setCommand(331, 0, 0);
                    break;
                }
                if (error == 2) {
                    BattleCommands.setCommand(330, 0, 0);
                    break;
                }
                if (error == 3) {
                    BattleCommands.setCommand(332, 0, 0);
                    break;
                }
                if (error == 4) {
                    BattleCommands.setCommand(333, 0, 0);
                    break;
                }
                if (error == 5) {
                    BattleCommands.setCommand(352, 0, 0);
                    break;
                }
                if (error == 6) {
                    BattleCommands.setCommand(357, 0, 0);
                    break;
                }
                advanceStep();
                break;
            }
            case 303:
                if (suggestionMode) {
                    if ((suggestions[suggestionIndex][3] & 0xc0) != 0) {
                        BattleCommands.setCommand(332, 0, 0);
                        break;
                    }
                    if ((suggestions[suggestionIndex][3] & 0x300) != 0) {
                        BattleCommands.setCommand(330, 0, 0);
                        break;
                    }
                    if ((suggestions[suggestionIndex][3] & 0xc00) != 0) {
                        BattleCommands.setCommand(352, 0, 0);
                        break;
                    }
                    BattleCommands.clear();
                    step = 1;
                    advanceStep();
                }
                break;
            case 304:
                onAction(304, cursor);
                break;
            case 305: {
                int equipped = cursor < ActorRegistry.partyCount
                        ? ActorRegistry.party[ActorRegistry.partyOrder[cursor]].character.countEquipped()
                        : ActorRegistry.storage[ActorRegistry.storageOrder[cursor - ActorRegistry.partyCount]].character.countEquipped();
                if ((viewFlags & 0xf) == 1 && equipped != 0) {
                    BattleCommands.setCommand(306, 0, 0);
                    break;
                }
                onCancel(305);
                break;
            }
            case 306:
                onCancel(304);
                break;
            case 308: {
                int learned = 0;
                for (int index = 0; index < skillCount; index++) {
                    if (skills[index] == Character.byId(resultKey).learned[0].getIndex()
                            || skills[index] == Character.byId(resultKey).learned[1].getIndex()) {
                        learned++;
                    }
                }
                selectedSkills[selectedSkillCount] = -1;
                int rejected = 0;
                for (int index = 0; index < selectedSkillCount; index++) {
                    if (selectedSkills[index] == choice) {
                        rejected = 1;
                    }
                }
                if (rejected == 0) {
                    for (int index = 0; index < 2; index++) {
                        if (skills[choice] == Character.byId(resultKey).learned[index].getIndex()) {
                            rejected = 1;
                        }
                    }
                    if (rejected == 0) {
                        selectedSkills[selectedSkillCount] = choice;
                        skillMask |= 1 << selectedSkills[selectedSkillCount];
                        selectedSkillCount++;
                        BattleCommands.queueCommand(308, false);
                        BattleCommands.queueCommand(310, false);
                    } else {
                        BattleCommands.commandTable[BattleCommands.indexOf(310)][23] &= ~0x100;
                        BattleCommands.setCommand(349, 0, 0);
                    }
                } else {
                    BattleCommands.setCommand(351, 0, 0);
                }
                if (skillCount - learned == 1 && selectedSkillCount == 1 || selectedSkillCount >= 2) {
                    BattleCommands.setCommand(311, 324, 0);
                    BattleCommands.setParam(311, 7, 1);
                    BattleCommands.setParam(310, 2, 248);
                }
                break;
            }
            case 311:
                if (choice == 0) {
                    BattleCommands.clear();
                    Character result = createResult(getParent(0), getParent(1));
                    int index = 0;
                    while (true) {
                        if (index >= selectedSkillCount) {
                            found = 0;
                            break;
                        }
                        if (skills[selectedSkills[index]] == result.learned[0].getIndex()) {
                            BattleCommands.messageArgs[0] = Character.nameAt(result.kind, result.index);
                            BattleCommands.messageArgs[1] = result.learned[0].name;
                            break;
                        }
                        index++;
                    }
                    if (found != 0) {
                        BattleCommands.setCommand(342, 0, 0);
                    } else {
                        BattleCommands.setCommand(325, 0, 0);
                    }
                    inputState = 0;
                    break;
                }
                BattleCommands.setParam(310, 2, 472);
                BattleCommands.reset();
                BattleCommands.commit();
                undoSkill();
                break;
            case 312:
                BattleCommands.removeCommand(312, 326, 0);
                if (choice == 0) {
                    BattleCommands.messageArgs[0] = monsterName;
                    if (isInParty(0) && isInParty(1) && ActorRegistry.storageCount == PartyData.getSlotValue(2)) {
                        Util.setLabels(0, 0);
                        BattleCommands.setCommand(346, 0, 0);
                        destination = 0;
                        break;
                    }
                    if (!isInParty(0) && !isInParty(1) && ActorRegistry.partyCount == PartyData.getSlotValue(0)) {
                        Util.setLabels(0, 0);
                        BattleCommands.setCommand(348, 0, 0);
                        destination = 1;
                        break;
                    }
                    BattleCommands.setCommand(313, 343, 0);
                    break;
                }
                BattleCommands.setCommand(325, 0, 0);
                break;
            case 313:
                BattleCommands.removeCommand(313, 343, 0);
                if (choice == 0) {
                    destination = 0;
                    combine();
                    break;
                }
                if (choice == 1) {
                    if (isInParty(0) && isInParty(1) && ActorRegistry.partyCount == 2
                            || (isInParty(0) || isInParty(1)) && ActorRegistry.partyCount == 1) {
                        Util.setLabels(0, 0);
                        BattleCommands.setCommand(347, 0, 0);
                        destination = 0;
                        break;
                    }
                    destination = 1;
                    combine();
                }
                break;
            case 314:
            case 315:
                onAction(id, choice);
                break;
            case 316:
            case 317:
                if (choice < ActorRegistry.partyCount) {
                    cursor = choice;
                    if (ActorRegistry.party[ActorRegistry.partyOrder[choice]].state == 1) {
                        BattleCommands.setCommand(340, 0, 0);
                        break;
                    }
                    if (ActorRegistry.party[ActorRegistry.partyOrder[choice]].state == 2) {
                        BattleCommands.setCommand(353, 0, 0);
                        break;
                    }
                    if (ActorRegistry.getStatus(choice) == 0) {
                        int remaining = 0;
                        for (int index = 0; index < ActorRegistry.partyCount; index++) {
                            if (ActorRegistry.getStatus(index) == 0) {
                                remaining++;
                            }
                        }
                        if (remaining <= 1) {
                            BattleCommands.setCommand(341, 0, 0);
                            break;
                        }
                    }
                }
                ActorRegistry.toggleStatus(choice);
                BattleCommands.queueCommand(id, false);
                break;
            case 318:
                if (choice == 0) {
                    BattleCommands.removeCommand(318, 337, 0);
                    BattleCommands.setCommand(319, 338, 0);
                    BattleCommands.setParam(319, 7, 1);
                    break;
                }
                BattleCommands.removeCommand(318, 337, 0);
                BattleCommands.commit();
                break;
            case 319:
                if (choice == 0) {
                    BattleCommands.removeCommand(319, 338, 0);
                    BattleCommands.setCommand(339, 0, 0);
                    rewardItem = -1;
                    rewardCount = 0;
                    for (int index = ActorRegistry.getSelectedCount() - 1; index >= 0; index--) {
                        int selected = ActorRegistry.getFieldMapSelectedValue(index);
                        int item;
                        if (selected < ActorRegistry.partyCount) {
                            item = ActorRegistry.rewardTable.pickItem();
                            ActorRegistry.removePartyMember(selected);
                        } else {
                            item = ActorRegistry.rewardTable.pickItem();
                            ActorRegistry.removeStorageMember(selected - ActorRegistry.partyCount);
                        }
                        if (item >= 0) {
                            rewardItem = item;
                            rewardCount++;
                        }
                    }
                    break;
                }
                BattleCommands.removeCommand(319, 338, 0);
                BattleCommands.commit();
                break;
            case 330:
            case 331:
            case 332:
            case 352:
                BattleCommands.removeCommand(id, 0, 0);
                BattleCommands.commit();
                break;
            case 355:
                if (choice < 21) {
                    BattleCommands.clear();
                    searchPhase = 1;
                    BattleCommands.setCommand(356, 0, 0);
                    filterIndex = choice;
                    break;
                }
                BattleCommands.clear();
                BattleCommands.setCommand(300, 321, 0);
                filterIndex = 0;
                break;
            case 356:
                if (searchPhase == 0) {
                    suggestionIndex = choice;
                    BattleCommands.clear();
                    step = 1;
                    if (suggestions[choice][1] < ActorRegistry.partyCount) {
                        for (int index = 0; index < ActorRegistry.partyCount; index++) {
                            if (suggestions[choice][1] == ActorRegistry.partyOrder[index]) {
                                pair[0] = index;
                                break;
                            }
                        }
                    } else {
                        for (int index = 0; index < ActorRegistry.storageCount; index++) {
                            if (suggestions[choice][1] - ActorRegistry.partyCount == ActorRegistry.storageOrder[index]) {
                                pair[0] = index + ActorRegistry.partyCount;
                                break;
                            }
                        }
                    }
                    if (suggestions[choice][2] < ActorRegistry.partyCount) {
                        for (int index = 0; index < ActorRegistry.partyCount; index++) {
                            if (suggestions[choice][2] == ActorRegistry.partyOrder[index]) {
                                pair[1] = index;
                                break;
                            }
                        }
                    } else {
                        for (int index = 0; index < ActorRegistry.storageCount; index++) {
                            if (suggestions[choice][2] - ActorRegistry.partyCount == ActorRegistry.storageOrder[index]) {
                                pair[1] = index + ActorRegistry.partyCount;
                                break;
                            }
                        }
                    }
                    ActorRegistry.resetParty();
                    pairFromSuggestion = true;
                    if (pair[0] < ActorRegistry.partyCount) {
                        BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[pair[0]]].character);
                    } else {
                        BattleCommands.setActor(ActorRegistry.storage[ActorRegistry.storageOrder[pair[0] - ActorRegistry.partyCount]].character);
                    }
                    BattleCommands.setCommand(302, 0, 0);
                    BattleCommands.moveCursor(302, pair[1], pair[1] * -48);
                }
                break;
            case 364:
                BattleCommands.reset();
                BattleCommands.commit();
                if (choice == 0) {
                    if ((warningFlags & 1) != 0) {
                        warningFlags &= ~1;
                        BattleCommands.setCommand(364, 359, 0);
                        BattleCommands.setParam(364, 7, 1);
                        break;
                    }
                    if ((warningFlags & 2) != 0) {
                        warningFlags &= ~2;
                        BattleCommands.setCommand(364, 360, 0);
                        BattleCommands.setParam(364, 7, 1);
                        break;
                    }
                    if ((warningFlags & 4) != 0) {
                        warningFlags &= ~4;
                        BattleCommands.setCommand(364, 361, 0);
                        BattleCommands.setParam(364, 7, 1);
                        break;
                    }
                    BattleCommands.setCommand(318, 337, 0);
                    BattleCommands.setParam(318, 7, 1);
                }
                break;
            // a pick in those lists chooses the monster, as in the hibernation house
            case 502:
            case 503:
            case 508:
                HibernationController.handleCommand(id, choice);
                break;
            default:
                break;
        }
    }

    public static void draw(Painter painter) {
        BattleCommands.draw(painter);
        if (!BattleCommands.isDone()) {
            DialogManager.drawDialog(painter);
        }
    }

    public static boolean initialize() {
        pair[1] = 0;
        pair[0] = 0;
        step = 0;
        byte[] readFile = ActorRegistry.readFile("Combine.bin");
        if (readFile == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
        } else {
            ByteStream.setBuffer(readFile);
            // the last 8 bytes hold the row counts of the four table tiers
            ByteStream.position = ByteStream.buffer.length - 8;
            tableOffsets[0] = 0;
            int rows = 0;
            for (int tier = 1; tier < 5; tier++) {
                tableOffsets[tier] = ByteStream.readShort();
                rows = tableOffsets[tier] + rows;
                tableOffsets[tier] += tableOffsets[tier - 1];
            }
            combineTable = (int[][]) Array.newInstance(int.class, new int[]{rows, 6});
            ByteStream.position = 0;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < 6; column++) {
                    combineTable[row][column] = ByteStream.readByte();
                }
            }
            ByteStream.release();
        }
        cursor = 0;
        skillCount = 0;
        for (int index = 0; index < 8; index++) {
            skills[index] = 0;
        }
        for (int index = 0; index < 2; index++) {
            selectedSkills[index] = 0;
        }
        skillMask = 0;
        selectedSkillCount = 0;
        byte[] readFile2 = ActorRegistry.readFile("Message/CombineMessage.txt");
        boolean loaded;
        if (readFile2 == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            loaded = false;
        } else {
            BattleCommands.loadMessageData(readFile2);
            BattleCommands.setListeners(CombineController::onSelect, CombineController::onCancel, CombineController::onMessageClosed, CombineController::onAction, null);
            setLists();
            BattleCommands.setCommand(300, 320, 0);
            // the menu's Back (HUD button 0): its cancel is Leave, the eighth command, below the seven rows a list shows
            Util.setLabels(3, 0);
            inputState = 0;
            suggestions = (short[][]) Array.newInstance(short.class, new int[]{870, 4});
            displayMode = 0;
            suggestionMode = false;
            searchPhase = 0;
            searchOrder = new int[30];
            loaded = true;
        }
        return loaded;
    }

    private static Character createResult(MonsterEntry first, MonsterEntry second) {
        Character match = findResult(first, second);
        Character result = null;
        if (match != null) {
            result = new Character(match);
            result.fuse(first, second);
            resultKey = result.key();
        }
        return result;
    }

    public static void onMessageClosed(int id) {
        BattleCommands.reset();
        BattleCommands.commit();
        switch (id) {
            case 325:
                BattleCommands.removeCommand(id, 0, 0);
                BattleCommands.commit();
                GameView.dialogMessage = "";
                monsterName = "";
                GameView.pendingDialog1 = true;
                GameView.touchCount = 2;
                GameView.pauseCount = 0;
                GameView.soundMuted = true;
                GameView.dialogTitle = "\u9b54\u7269\u540d\u5165\u529b";
                inputState = 1;
                break;
            case 327:
            case 328:
            case 329:
            case 342:
                BattleCommands.setCommand(325, 0, 0);
                break;
            case 333:
                if (step != 0) {
                    BattleCommands.removeCommand(333, 0, 0);
                    advanceStep();
                    BattleCommands.queueCommand(302, false);
                    break;
                }
                warningFlags = checkWarnings();
                if ((warningFlags & 1) != 0) {
                    warningFlags &= ~1;
                    BattleCommands.setCommand(364, 359, 0);
                    BattleCommands.setParam(364, 7, 1);
                    break;
                }
                if ((warningFlags & 2) != 0) {
                    warningFlags &= ~2;
                    BattleCommands.setCommand(364, 360, 0);
                    BattleCommands.setParam(364, 7, 1);
                    break;
                }
                if ((warningFlags & 4) != 0) {
                    warningFlags &= ~4;
                    BattleCommands.setCommand(364, 361, 0);
                    BattleCommands.setParam(364, 7, 1);
                    break;
                }
                BattleCommands.setCommand(318, 337, 0);
                BattleCommands.setParam(318, 7, 1);
                break;
            case 339:
                if (rewardCount > 0) {
                    int owned = BitUtil.getCount(rewardItem);
                    BattleCommands.messageArgs[0] = BitUtil.itemName(rewardItem);
                    if (owned >= 999) {
                        BattleCommands.messageArgs[1] = Util.formatWide(rewardCount);
                        BattleCommands.setCommand(363, 0, 0);
                    } else {
                        if (rewardCount + owned > 999) {
                            rewardCount = 999 - owned;
                        }
                        BattleCommands.messageArgs[1] = Util.formatWide(rewardCount);
                        BattleCommands.setCommand(362, 0, 0);
                    }
                    BitUtil.addCount(rewardItem, rewardCount);
                    break;
                }
                BattleCommands.clear();
                BattleCommands.setCommand(300, 321, 0);
                BattleCommands.setParam(300, 7, 2);
                BattleCommands.queueCommand(300, false);
                break;
            case 344:
            case 345:
                if (!FieldMap.checkOption(0, 29, 3)) {
                    FieldMap.checkOption(0, 29, 1);
                    unload();
                    break;
                }
                BattleCommands.clear();
                BattleCommands.setCommand(300, 321, 0);
                break;
            case 346:
            case 347:
            case 348:
                combine();
                break;
            case 349:
                BattleCommands.commandTable[BattleCommands.indexOf(310)][23] |= 0x100;
                break;
            case 350:
                BattleCommands.setCommand(311, 324, 0);
                BattleCommands.setParam(311, 7, 1);
                break;
            case 354:
                Util.setLabels(35, 0);
                break;
            case 357:
                if (step != 0) {
                    BattleCommands.removeCommand(357, 0, 0);
                    advanceStep();
                    BattleCommands.queueCommand(302, false);
                    break;
                }
                warningFlags = checkWarnings();
                if ((warningFlags & 1) != 0) {
                    warningFlags &= ~1;
                    BattleCommands.setCommand(364, 359, 0);
                    BattleCommands.setParam(364, 7, 1);
                    break;
                }
                if ((warningFlags & 2) != 0) {
                    warningFlags &= ~2;
                    BattleCommands.setCommand(364, 360, 0);
                    BattleCommands.setParam(364, 7, 1);
                    break;
                }
                if ((warningFlags & 4) != 0) {
                    warningFlags &= ~4;
                    BattleCommands.setCommand(364, 361, 0);
                    BattleCommands.setParam(364, 7, 1);
                    break;
                }
                BattleCommands.setCommand(318, 337, 0);
                BattleCommands.setParam(318, 7, 1);
                break;
            case 362:
            case 363:
                BattleCommands.clear();
                BattleCommands.setCommand(300, 321, 0);
                BattleCommands.setParam(300, 7, 2);
                BattleCommands.queueCommand(300, false);
                break;
            default:
                break;
        }
    }

    public static void swapList(int id, int index) {
        switch (id) {
            case 316:
                cursor = index;
                BattleCommands.clear();
                BattleCommands.setCommand(317, 0, 0);
                BattleCommands.moveCursor(317, cursor, BattleCommands.getParam(316));
                break;
            case 317:
                cursor = index;
                BattleCommands.clear();
                BattleCommands.setCommand(316, 0, 0);
                BattleCommands.moveCursor(316, cursor, BattleCommands.getParam(317));
                break;
            default:
                break;
        }
    }

    public static boolean reloadMessages() {
        boolean loaded = false;
        byte[] readFile = ActorRegistry.readFile("Message/CombineMessage.txt");
        if (readFile == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
        } else {
            BattleCommands.loadMessageData(readFile);
            BattleCommands.setListeners(CombineController::onSelect, CombineController::onCancel, CombineController::onMessageClosed, CombineController::onAction, null);
            setLists();
            loaded = true;
        }
        return loaded;
    }

    public static MonsterEntry getParent(int slot) {
        return pair[slot] < ActorRegistry.partyCount ? ActorRegistry.party[getParentIndex(slot)] : ActorRegistry.storage[getParentIndex(slot)];
    }

    public static void onAction(int id, int index) {
        switch (id) {
            case 302:
                cursor = index;
                BattleCommands.removeCommand(303, 0, 0);
                if (cursor < ActorRegistry.partyCount) {
                    BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[index]].character);
                } else {
                    BattleCommands.setActor(ActorRegistry.storage[ActorRegistry.storageOrder[index - ActorRegistry.partyCount]].character);
                }
                BattleCommands.setCommand(304, 411, 408);
                viewFlags = 0;
                Util.setLabels(3, 30);
                break;
            case 304:
                BattleCommands.removeCommand(304, 411, 408);
                BattleCommands.setCommand(305, 103, 0);
                viewFlags ^= 1;
                break;
            case 305:
                BattleCommands.removeCommand(305, 103, 0);
                BattleCommands.setCommand(304, 411, 408);
                viewFlags ^= 1;
                break;
            case 314:
                cursor = index;
                BattleCommands.clear();
                BattleCommands.setCommand(315, 0, 0);
                BattleCommands.moveCursor(315, cursor, BattleCommands.getParam(314));
                break;
            case 315:
                cursor = index;
                BattleCommands.clear();
                BattleCommands.setCommand(314, 0, 0);
                BattleCommands.moveCursor(314, cursor, BattleCommands.getParam(315));
                break;
            case 316:
            case 317:
                ActorRegistry.applySelection();
                if (ActorRegistry.getSelectedCount() > 0) {
                    if (ActorRegistry.getSelectedCount() == 1) {
                        int selected = ActorRegistry.getFieldMapSelectedValue(0);
                        MonsterEntry entry;
                        if (selected < ActorRegistry.partyCount) {
                            entry = ActorRegistry.party[selected];
                        } else {
                            entry = ActorRegistry.storage[selected - ActorRegistry.partyCount];
                        }
                        releaseLabel = entry.text;
                        releaseTarget = entry.text;
                    } else {
                        releaseLabel = Util.formatWide(ActorRegistry.getSelectedCount());
                        releaseLabel = releaseLabel + "\u4f53\u306e\u9b54\u7269";
                        releaseTarget = "\u9b54\u7269\u305f\u3061";
                    }
                    int position = 0;
                    while (true) {
                        if (position >= ActorRegistry.getSelectedCount()) {
                            warningFlags = checkWarnings();
                            if ((warningFlags & 1) != 0) {
                                warningFlags &= ~1;
                                BattleCommands.setCommand(364, 359, 0);
                                BattleCommands.setParam(364, 7, 1);
                                break;
                            }
                            if ((warningFlags & 2) != 0) {
                                warningFlags &= ~2;
                                BattleCommands.setCommand(364, 360, 0);
                                BattleCommands.setParam(364, 7, 1);
                                break;
                            }
                            if ((warningFlags & 4) != 0) {
                                warningFlags &= ~4;
                                BattleCommands.setCommand(364, 361, 0);
                                BattleCommands.setParam(364, 7, 1);
                                break;
                            }
                            BattleCommands.setCommand(318, 337, 0);
                            BattleCommands.setParam(318, 7, 1);
                            break;
                        }
                        int selected = ActorRegistry.getFieldMapSelectedValue(position);
                        if (Util.isInTeam(selected, 0) || Util.isInTeam(selected, 1)
                                || Util.isInTeam(selected, 2) || Util.isInTeam(selected, 3)) {
                            BattleCommands.setCommand(333, 0, 0);
                            break;
                        }
                        if (ActorRegistry.isLocked(selected)) {
                            BattleCommands.setCommand(357, 0, 0);
                            break;
                        }
                        position++;
                    }
                }
                break;
            case 356:
                displayMode ^= 1;
                BattleCommands.queueCommand(356, false);
                break;
            default:
                break;
        }
    }

    public static boolean update() {
        boolean done = true;
        switch (inputState) {
            case 1:
                if (GameView.dialogMessage != null && !GameView.dialogMessage.equals("")) {
                    monsterName = GameView.dialogMessage;
                    if (Util.containsInvalidChars(monsterName)) {
                        BattleCommands.setCommand(327, 0, 0);
                        inputState = 0;
                        break;
                    }
                    Util.isDebugMode();
                    if (ServerUtil.encodeSjis(monsterName).length > 10) {
                        BattleCommands.setCommand(329, 0, 0);
                        inputState = 0;
                        break;
                    }
                    DialogManager.setScene(30);
                    inputState = 2;
                    break;
                }
                monsterName = Util.pickRandomName(Character.highByte(resultKey));
                InputState.reset();
                BattleCommands.setCommand(312, 326, 0);
                inputState = 0;
                break;
            case 2:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    if (DialogManager.getStatusCode() == 1) {
                        BattleCommands.setCommand(327, 0, 0);
                        inputState = 0;
                        break;
                    }
                    InputState.reset();
                    BattleCommands.setCommand(312, 326, 0);
                    inputState = 0;
                }
                break;
            case 3:
            case 4:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    if (destination == 0) {
                        BattleCommands.setCommand(344, 0, 0);
                    } else if (destination == 1) {
                        BattleCommands.setCommand(345, 0, 0);
                    }
                    inputState = 0;
                }
                break;
            default: {
                int previousPhase = searchPhase;
                int[] firstParents = new int[8];
                int[] secondParents = new int[8];
                if (suggestions != null) {
                    int memberCount = ActorRegistry.storageCount + ActorRegistry.partyCount;
                    if (searchPhase == 1) {
                        // phase 1: pick up to 30 members in a weighted random order
                        suggestionCount = 0;
                        resultCounts = new char[65536];
                        for (int index = 0; index < 65536; index++) {
                            resultCounts[index] = '\0';
                        }
                        for (int row = 0; row < 870; row++) {
                            suggestions[row][0] = -1;
                            suggestions[row][1] = -1;
                            suggestions[row][2] = -1;
                            suggestions[row][3] = 0;
                        }
                        ActorRegistry.resetParty();
                        searchMembers = new MonsterEntry[memberCount];
                        int member;
                        for (member = 0; member < ActorRegistry.partyCount; member++) {
                            searchMembers[member] = ActorRegistry.party[member];
                        }
                        for (int index = 0; index < ActorRegistry.storageCount; index++) {
                            searchMembers[member] = ActorRegistry.storage[index];
                            member++;
                        }
                        int count = ActorRegistry.partyCount + ActorRegistry.storageCount;
                        for (int index = 0; index < 30; index++) {
                            searchOrder[index] = -1;
                        }
                        MonsterEntry[] entries = new MonsterEntry[count];
                        int entry;
                        for (entry = 0; entry < ActorRegistry.partyCount; entry++) {
                            entries[entry] = ActorRegistry.party[entry];
                        }
                        for (int index = 0; index < ActorRegistry.storageCount; index++) {
                            entries[entry] = ActorRegistry.storage[index];
                            entry++;
                        }
                        int[][] weights = (int[][]) Array.newInstance(int.class, new int[]{count, 2});
                        for (int index = 0; index < count; index++) {
                            int key = Character.packBytes(entries[index].character.kind, entries[index].character.index);
                            int level = entries[index].character.level;
                            int rank = Character.levelById(key);
                            weights[index][0] = key;
                            weights[index][1] = level / 10 + 1 + (rank + 1);
                            if (entries[index].character.kind == 10) {
                                weights[index][1] += 4;
                            } else {
                                weights[index][1] += 2;
                            }
                        }
                        int weightSum = 0;
                        for (int index = 0; index < count; index++) {
                            weightSum = weights[index][1] + weightSum;
                        }
                        searchOrderCount = 0;
                        for (int pick = 0; pick < count; pick++) {
                            int roll = Util.random(weightSum);
                            int total = 0;
                            int candidate = 0;
                            while (candidate < count) {
                                total += weights[candidate][1];
                                if (roll >= total) {
                                    candidate++;
                                    continue;
                                }
                                weightSum -= weights[candidate][1];
                                weights[candidate][1] = 0;
                                searchOrder[searchOrderCount] = candidate;
                                searchOrderCount++;
                                break;
                            }
                            if (searchOrderCount >= count || searchOrderCount >= 30) {
                                break;
                            }
                        }
                        searchPhase = 2;
                        searchProgress = 0;
                        searchFirst = 0;
                        searchSecond = 1;
                    } else if (searchPhase == 2) {
                        // phase 2: try every pair in both orders, 200 pairs per frame.
                        // Bits 4-11 of column 3 mark parents under level 10 or otherwise busy.
                        for (int iteration = 0; iteration < 200; iteration++) {
                            Character forward = findResult(searchMembers[searchOrder[searchFirst]], searchMembers[searchOrder[searchSecond]]);
                            int valid = forward == null ? 0 : 1;
                            if (forward != null && forward.key() == searchMembers[searchOrder[searchFirst]].character.key()) {
                                valid = 0;
                            }
                            if (resultCounts[resultKey] <= '\u0003') {
                                int matches = 0;
                                for (int row = 0; row < suggestionCount; row++) {
                                    if (suggestions[row][0] == (short) resultKey) {
                                        firstParents[matches] = suggestions[row][1];
                                        secondParents[matches] = suggestions[row][2];
                                        matches++;
                                    }
                                }
                                int usable;
                                if (searchMembers[searchOrder[searchFirst]].character.level >= 10
                                        && searchMembers[searchOrder[searchFirst]].state != 1
                                        && searchMembers[searchOrder[searchFirst]].state != 2) {
                                    usable = 1;
                                } else {
                                    usable = 0;
                                }
                                if (searchMembers[searchOrder[searchSecond]].character.level >= 10
                                        && searchMembers[searchOrder[searchSecond]].state != 1
                                        && searchMembers[searchOrder[searchSecond]].state != 2) {
                                    usable++;
                                }
                                int match = 0;
                                while (match < matches) {
                                    int otherUsable;
                                    if (searchMembers[firstParents[match]].character.level >= 10
                                            && searchMembers[firstParents[match]].state != 1
                                            && searchMembers[firstParents[match]].state != 2) {
                                        otherUsable = 1;
                                    } else {
                                        otherUsable = 0;
                                    }
                                    if (searchMembers[secondParents[match]].character.level >= 10
                                            && searchMembers[secondParents[match]].state != 1
                                            && searchMembers[secondParents[match]].state != 2) {
                                        otherUsable++;
                                    }
                                    match++;
                                    valid = usable == otherUsable ? 0 : valid;
                                }
                            } else {
                                valid = 0;
                            }
                            if (valid != 0) {
                                resultCounts[resultKey]++;
                                suggestions[suggestionCount][0] = (short) resultKey;
                                suggestions[suggestionCount][1] = (short) searchOrder[searchFirst];
                                suggestions[suggestionCount][2] = (short) searchOrder[searchSecond];
                                suggestions[suggestionCount][3] = (short) (10 - Character.levelById(resultKey));
                                if (searchMembers[searchOrder[searchFirst]].character.level < 10) {
                                    suggestions[suggestionCount][3] |= 0xa0;
                                }
                                if (searchMembers[searchOrder[searchFirst]].state == 1) {
                                    suggestions[suggestionCount][3] |= 0x220;
                                }
                                if (searchMembers[searchOrder[searchFirst]].state == 2) {
                                    suggestions[suggestionCount][3] |= 0x820;
                                }
                                if (searchMembers[searchOrder[searchSecond]].character.level < 10) {
                                    suggestions[suggestionCount][3] |= 0x50;
                                }
                                if (searchMembers[searchOrder[searchSecond]].state == 1) {
                                    suggestions[suggestionCount][3] |= 0x110;
                                }
                                if (searchMembers[searchOrder[searchSecond]].state == 2) {
                                    suggestions[suggestionCount][3] |= 0x410;
                                }
                                if (++suggestionCount >= 870) {
                                    searchPhase = 3;
                                    break;
                                }
                            }
                            Character backward = findResult(searchMembers[searchOrder[searchSecond]], searchMembers[searchOrder[searchFirst]]);
                            int reverseValid = backward == null ? 0 : 1;
                            if (backward != null && backward.key() == searchMembers[searchOrder[searchSecond]].character.key()) {
                                reverseValid = 0;
                            }
                            if (resultCounts[resultKey] <= '\u0003') {
                                int matches = 0;
                                for (int row = 0; row < suggestionCount; row++) {
                                    if (suggestions[row][0] == (short) resultKey) {
                                        firstParents[matches] = suggestions[row][1];
                                        secondParents[matches] = suggestions[row][2];
                                        matches++;
                                    }
                                }
                                int usable;
                                if (searchMembers[searchOrder[searchFirst]].character.level >= 10
                                        && searchMembers[searchOrder[searchFirst]].state != 1
                                        && searchMembers[searchOrder[searchFirst]].state != 2) {
                                    usable = 1;
                                } else {
                                    usable = 0;
                                }
                                if (searchMembers[searchOrder[searchSecond]].character.level >= 10
                                        && searchMembers[searchOrder[searchSecond]].state != 1
                                        && searchMembers[searchOrder[searchSecond]].state != 2) {
                                    usable++;
                                }
                                int match = 0;
                                while (match < matches) {
                                    int otherUsable;
                                    if (searchMembers[firstParents[match]].character.level >= 10
                                            && searchMembers[firstParents[match]].state != 1
                                            && searchMembers[firstParents[match]].state != 2) {
                                        otherUsable = 1;
                                    } else {
                                        otherUsable = 0;
                                    }
                                    if (searchMembers[secondParents[match]].character.level >= 10
                                            && searchMembers[secondParents[match]].state != 1
                                            && searchMembers[secondParents[match]].state != 2) {
                                        otherUsable++;
                                    }
                                    match++;
                                    reverseValid = usable == otherUsable ? 0 : reverseValid;
                                }
                            } else {
                                reverseValid = 0;
                            }
                            if (reverseValid != 0) {
                                resultCounts[resultKey]++;
                                suggestions[suggestionCount][0] = (short) resultKey;
                                suggestions[suggestionCount][1] = (short) searchOrder[searchSecond];
                                suggestions[suggestionCount][2] = (short) searchOrder[searchFirst];
                                suggestions[suggestionCount][3] = (short) (10 - Character.levelById(resultKey));
                                if (searchMembers[searchOrder[searchSecond]].character.level < 10) {
                                    suggestions[suggestionCount][3] |= 0xa0;
                                }
                                if (searchMembers[searchOrder[searchSecond]].state == 1) {
                                    suggestions[suggestionCount][3] |= 0x220;
                                }
                                if (searchMembers[searchOrder[searchSecond]].state == 2) {
                                    suggestions[suggestionCount][3] |= 0x820;
                                }
                                if (searchMembers[searchOrder[searchFirst]].character.level < 10) {
                                    suggestions[suggestionCount][3] |= 0x50;
                                }
                                if (searchMembers[searchOrder[searchFirst]].state == 1) {
                                    suggestions[suggestionCount][3] |= 0x110;
                                }
                                if (searchMembers[searchOrder[searchFirst]].state == 2) {
                                    suggestions[suggestionCount][3] |= 0x410;
                                }
                                if (++suggestionCount >= 870) {
                                    searchPhase = 3;
                                    break;
                                }
                            }
                            if (++searchSecond >= searchOrderCount) {
                                searchSecond = ++searchFirst + 1;
                                if (searchFirst >= searchOrderCount - 1) {
                                    if (suggestionCount == 0) {
                                        searchPhase = 0;
                                        searchMembers = null;
                                        resultCounts = null;
                                        break;
                                    }
                                    searchFirst = 0;
                                    searchSecond = suggestionCount - 1;
                                    searchPhase++;
                                    break;
                                }
                            }
                        }
                        if (searchFirst != 0) {
                            searchProgress = searchFirst * 100 / (searchOrderCount - 1);
                        }
                    } else if (searchPhase == 3) {
                        // phase 3: bubble sort by rank and result, up to 60000 steps per frame
                        if (searchFirst >= suggestionCount - 1) {
                            if (suggestionCount >= 400) {
                                suggestionCount = 400;
                            }
                            searchPhase = 0;
                            searchMembers = null;
                            resultCounts = null;
                        } else {
                            for (int iteration = 0; iteration < 60000; iteration++) {
                                if ((suggestions[searchSecond - 1][3] & 0x3f) * 65536 + suggestions[searchSecond - 1][0]
                                        > (suggestions[searchSecond][3] & 0x3f) * 65536 + suggestions[searchSecond][0]) {
                                    int lower = searchSecond;
                                    int upper = searchSecond - 1;
                                    short key = suggestions[lower][0];
                                    short first = suggestions[lower][1];
                                    short second = suggestions[lower][2];
                                    short flags = suggestions[lower][3];
                                    suggestions[lower][0] = suggestions[upper][0];
                                    suggestions[lower][1] = suggestions[upper][1];
                                    suggestions[lower][2] = suggestions[upper][2];
                                    suggestions[lower][3] = suggestions[upper][3];
                                    suggestions[upper][0] = key;
                                    suggestions[upper][1] = first;
                                    suggestions[upper][2] = second;
                                    suggestions[upper][3] = flags;
                                }
                                if (--searchSecond <= searchFirst) {
                                    searchSecond = suggestionCount - 1;
                                    if (++searchFirst >= suggestionCount - 1) {
                                        if (suggestionCount >= 400) {
                                            suggestionCount = 400;
                                        }
                                        searchPhase = 0;
                                        searchMembers = null;
                                        resultCounts = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (previousPhase != 0 && searchPhase == 0 || searchPhase > 0) {
                    BattleCommands.queueCommand(356, false);
                }
                BattleCommands.update();
                if (inputState == 0) {
                    done = BattleCommands.isDone();
                }
                break;
            }
        }
        return done;
    }

    public static int getStep() {
        return step;
    }

    public static int getParentIndex(int slot) {
        return pair[slot] < ActorRegistry.partyCount ? ActorRegistry.partyOrder[pair[slot]] : ActorRegistry.storageOrder[pair[slot] - ActorRegistry.partyCount];
    }

    public static int getSuggestion(int row, int column) {
        return suggestions[row][column];
    }

    public static int getResultKey() {
        return resultKey;
    }

    public static boolean isInParty(int slot) {
        return pair[slot] < ActorRegistry.partyCount;
    }

    public static int getSkillCount() {
        return skillCount;
    }

    public static int getSkill(int index) {
        return skills[index];
    }

    public static int getSelectedSkillCount() {
        return selectedSkillCount;
    }

    public static int getSelectedSkill(int index) {
        return skills[selectedSkills[index]];
    }

    public static int getSkillMask() {
        return skillMask;
    }

    /** Gives the altar's lists their rows after its setListeners, which empties every list. */
    private static void setLists() {
        BattleCommands.setList(302, CombineController::parentRows, null);
        BattleCommands.setList(356, CombineController::suggestionRows, null);
        // Look (314, 315) lists the parent list's monsters; Release (316, 317) marks its picks
        BattleCommands.setList(314, CombineController::parentRows, null);
        BattleCommands.setList(315, CombineController::parentRows, null);
        BattleCommands.setList(316, CombineController::releaseRows, null);
        BattleCommands.setList(317, CombineController::releaseRows, null);
        BattleCommands.setList(308, CombineController::skillRows, null);
        // the hibernation lists the menu opens: Hibernate and Exchange the party (508 reads
        // partyOrder), Wake the storage, as the hibernation house lists them
        BattleCommands.setList(502, EquipMenu::partyRows, null);
        BattleCommands.setList(503, EquipMenu::storageRows, null);
        BattleCommands.setList(508, EquipMenu::partyRows, null);
    }

    /** The parents' skills (308), as advanceStep gathers them; a pick reads its row's skill. */
    private static String[] skillRows() {
        String[] rows = new String[skillCount];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ItemData.get(skills[i]).name;
        }
        return rows;
    }

    /**
     * Suggest's rows (356): each suggestion's result, then its two parents, whose numbers count
     * the party, then storage, in their stored order (as the pick reads them).
     */
    private static String[] suggestionRows() {
        String[] rows = new String[suggestionCount];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Character.nameById(suggestions[i][0]) + "  " + memberName(suggestions[i][1]) + " + "
                    + memberName(suggestions[i][2]);
        }
        return rows;
    }

    private static String memberName(int member) {
        return (member < ActorRegistry.partyCount ? ActorRegistry.party[member]
                : ActorRegistry.storage[member - ActorRegistry.partyCount]).text;
    }

    /** Release's rows (316, 317): Look's, each picked one marked. */
    private static String[] releaseRows() {
        String[] rows = parentRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] += ActorRegistry.getStatus(i) != 0 ? "  (release)" : "";
        }
        return rows;
    }

    /** The parent list (window 302) a pick reads its row from: the party in its order, then the storage. */
    static String[] parentRows() {
        String[] rows = new String[ActorRegistry.partyCount + ActorRegistry.storageCount];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (i < ActorRegistry.partyCount ? ActorRegistry.party[ActorRegistry.partyOrder[i]]
                    : ActorRegistry.storage[ActorRegistry.storageOrder[i - ActorRegistry.partyCount]]).text;
        }
        return rows;
    }

    public static void setParent(int index) {
        pair[step] = index;
    }

    public static String getMonsterName() {
        return monsterName;
    }

    public static int getResultKind() {
        return Character.byId(resultKey).kind;
    }

    public static int getResultIndex() {
        return Character.byId(resultKey).index;
    }

    public static boolean hasLearnableSkills() {
        boolean learnable = false;
        if (skillCount != 0) {
            learnable = false;
            for (int index = 0; index < skillCount; index++) {
                if (skills[index] != Character.byId(resultKey).learned[0].getIndex()
                        && skills[index] != Character.byId(resultKey).learned[1].getIndex()) {
                    learnable = true;
                }
            }
        }
        return learnable;
    }

    public static int getSuggestionCount() {
        return suggestionCount;
    }

    public static int getDisplayMode() {
        return displayMode;
    }

    public static boolean isSuggestionMode() {
        return suggestionMode;
    }

    public static boolean isSearching() {
        return searchPhase != 0;
    }

    private static void unload() {
        BattleCommands.clear();
        combineTable = null;
        BattleCommands.release();
        suggestions = null;
        searchOrder = null;
    }

    private static void advanceStep() {
        if (++step == 1) {
            BattleCommands.queueCommand(302, false);
            BattleCommands.queueCommand(303, false);
        } else if (step == 2) {
            BattleCommands.clear();
        }
        if (step == 2) {
            partnerIndex = pair[1];
            skillCount = 0;
            for (int slot = 0; slot < 2; slot++) {
                if (isInParty(slot)) {
                    for (int index = 0; index < ActorRegistry.party[getParentIndex(slot)].character.countEquipped(); index++) {
                        skills[skillCount++] = ItemData.get(ActorRegistry.party[getParentIndex(slot)].character.learned[index].getIndex()).getRoot().getIndex();
                    }
                } else {
                    for (int index = 0; index < ActorRegistry.storage[getParentIndex(slot)].character.countEquipped(); index++) {
                        skills[skillCount++] = ItemData.get(ActorRegistry.storage[getParentIndex(slot)].character.learned[index].getIndex()).getRoot().getIndex();
                    }
                }
            }
            // drop duplicate skills
            for (int index = 0; index < skillCount; index++) {
                for (int other = skillCount - 1; other >= 0; other--) {
                    if (other != index && skills[other] == skills[index]) {
                        for (; other < skillCount - 1; other++) {
                            skills[other] = skills[other + 1];
                        }
                        skills[other] = 0;
                        skillCount--;
                    }
                }
            }
            selectedSkills[0] = 0;
            selectedSkills[1] = 0;
            skillMask = 0;
            selectedSkillCount = 0;
            BattleCommands.setCommand(308, 323, 0);
            if (!hasLearnableSkills()) {
                BattleCommands.setParam(310, 2, 248);
                BattleCommands.setCommand(350, 0, 0);
            }
        }
    }

    private static void undoSkill() {
        if (selectedSkillCount != 0) {
            selectedSkillCount--;
            skillMask &= ~(1 << selectedSkills[selectedSkillCount]);
        }
        if (selectedSkillCount == 0 && hasLearnableSkills()) {
            BattleCommands.queueCommand(308, false);
            BattleCommands.queueCommand(310, false);
        } else {
            onCancel(308);
        }
    }

    private static void combine() {
        Character result = createResult(getParent(0), getParent(1));
        for (int slot = 0; slot < 2; slot++) {
            if (isInParty(slot)) {
                ActorRegistry.clearEquipment(getParentIndex(slot));
            }
        }
        for (int slot = 0; slot < 2; slot++) {
            if (isInParty(slot)) {
                Util.removeFromTeams(getParentIndex(slot));
            }
        }
        // 0: both parents in the party, 1: both in storage, 2: mixed
        int origin;
        if (isInParty(0) && isInParty(1)) {
            origin = 0;
        } else if (!isInParty(0) && !isInParty(1)) {
            origin = 1;
        } else {
            origin = 2;
        }
        int firstIndex = getParentIndex(0);
        int secondIndex = getParentIndex(1);
        // the higher index is removed first so the lower one stays valid
        for (int slot = 0; slot < 2; slot++) {
            int removed;
            if (slot == 0) {
                if (firstIndex < secondIndex) {
                    removed = secondIndex;
                } else {
                    removed = firstIndex;
                }
            } else if (firstIndex < secondIndex) {
                removed = firstIndex;
            } else {
                removed = secondIndex;
            }
            if (origin == 0) {
                ActorRegistry.removePartyMember(removed);
            } else {
                if (origin != 1) {
                    if (origin != 2) {
                        continue;
                    }
                    if (isInParty(slot)) {
                        ActorRegistry.removePartyMember(slot == 0 ? firstIndex : secondIndex);
                        continue;
                    }
                    if (slot == 0) {
                        removed = firstIndex;
                    } else {
                        removed = secondIndex;
                    }
                }
                ActorRegistry.removeStorageMember(removed);
            }
        }
        ActorRegistry.addCharacter(result.kind, result.index);
        if (destination == 0) {
            ActorRegistry.party[ActorRegistry.partyCount] = new MonsterEntry();
            ActorRegistry.party[ActorRegistry.partyCount].character = result;
            ActorRegistry.party[ActorRegistry.partyCount].state = 0;
            ActorRegistry.party[ActorRegistry.partyCount].text = monsterName;
            ActorRegistry.party[ActorRegistry.partyCount].character.refreshGrowth();
            ServerUtil.setFlagFromIndexA(++ActorRegistry.partyCount - 1);
            // flow 31 asks for the new monster's image by its kind and number
            Util.queryId1 = result.kind;
            Util.queryId2 = result.index;
            Util.setLabels(0, 0);
            DialogManager.setScene(31);
            inputState = 3;
        } else {
            ActorRegistry.storage[ActorRegistry.storageCount] = new MonsterEntry();
            ActorRegistry.storage[ActorRegistry.storageCount].character = result;
            ActorRegistry.storage[ActorRegistry.storageCount].state = 0;
            ActorRegistry.storage[ActorRegistry.storageCount].text = monsterName;
            ActorRegistry.storage[ActorRegistry.storageCount].character.refreshGrowth();
            ServerUtil.setFlagFromIndexB(++ActorRegistry.storageCount - 1);
            Util.setLabels(0, 0);
            DialogManager.setScene(32);
            inputState = 4;
        }
    }

    // Flags for the selected members: 1 high base level, 2 later generation, 4 high average stats.
    private static int checkWarnings() {
        int flags = 0;
        for (int index = 0; index < ActorRegistry.getSelectedCount(); index++) {
            int selected = ActorRegistry.getFieldMapSelectedValue(index);
            MonsterEntry entry;
            if (selected < ActorRegistry.partyCount) {
                entry = ActorRegistry.party[selected];
            } else {
                entry = ActorRegistry.storage[selected - ActorRegistry.partyCount];
            }
            if (entry.character.baseLevel >= 7) {
                flags |= 1;
            }
            if (entry.character.generation > 0) {
                flags |= 2;
            }
            int sum = entry.character.strength + entry.character.stamina + entry.character.agility
                    + entry.character.intelligence + entry.character.vitality;
            if ((entry.character.spirit + sum) / 6 >= 500) {
                flags |= 4;
            }
        }
        return flags;
    }
}
