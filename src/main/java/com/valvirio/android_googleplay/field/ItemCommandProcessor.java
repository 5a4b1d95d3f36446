/*
 * Redeems entries of ActorRegistry.entryList and names monsters received from them.
 * processCommand(1480, index) copies the chosen entry into static fields and prechecks its payload
 * against the gold, item, monster, point and counter limits. If a check fails it opens a refusal
 * window; otherwise it opens a text-input dialog and sets state 2. updateState is polled
 * repeatedly and steps the state machine: the typed code is written into
 * ActorRegistry.saveSnapshot, a dialog scene runs, its result picks a message or applies the entry
 * through ScriptRunner, and state 5 opens that message. States 6 to 10 and command 1481 handle
 * choosing, validating and applying a name for the first unnamed unit.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.GameView;
import app.game.InputState;
import app.game.Sprite;

final class ItemCommandProcessor {
    /**
     * Window id that state 5 opens once its dialog finishes.
     */
    private static int nextMessage = 0;
    public static int itemType = 0;
    public static int itemIndex = 0;
    public static byte[] itemData = null;
    public static String itemName = null;
    public static String itemDetail = null;
    public static String itemGroup = null;
    public static String itemExtra = null;
    public static String inputCode = null;
    /**
     * 0 is idle, in which updateState only advances the window queue; the other values select the
     * steps described in updateState.
     */
    public static int state = 0;

    public static void processCommand(int command, int arg) {
        label0:
        switch (command) {
            case 1480:
                // arg is the index into ActorRegistry.entryList.
                ItemCommandProcessor.itemIndex = arg;
                ItemCommandProcessor.itemName = ActorRegistry.entryList.entries[ItemCommandProcessor.itemIndex].name;
                ItemCommandProcessor.itemDetail = ActorRegistry.entryList.getLabel(ItemCommandProcessor.itemIndex);
                ItemCommandProcessor.itemGroup = ActorRegistry.entryList.entries[ItemCommandProcessor.itemIndex].title;
                ItemCommandProcessor.itemType = ActorRegistry.entryList.entries[ItemCommandProcessor.itemIndex].kind;
                ItemCommandProcessor.itemData = ActorRegistry.entryList.entries[ItemCommandProcessor.itemIndex].data;
                ItemCommandProcessor.itemExtra = ActorRegistry.entryList.entries[ItemCommandProcessor.itemIndex].text;
                switch (ItemCommandProcessor.itemType) {
                    case 0:
                        // Gold is an int at offset 0, capped at 9,999,999. For example, 9,999,000
                        // held plus 1,000 is refused with 1564.
                        if (ByteUtils.readInt(itemData, 0) + PartyData.gold > 9999999) {
                            BattleCommands.openWindow(1564, 0, 0);
                            break label0;
                        }
                        break;

                    case 10: {
                        byte data[] = itemData;
                        // Payload layout: kind byte, sub-kind byte, short amount.
                        short kind = ByteUtils.readUnsignedByte(data, 0);
                        short subKind = ByteUtils.readUnsignedByte(data, 1);
                        int rawAmount = ByteUtils.readShort(data, 2);
                        int amount = rawAmount * 1;
                        int packId = BitUtil.makeId(kind, subKind);
                        int tileIndex = MapData.findTileIndex(kind, subKind);
                        int result = 0;
                        // 0xffff means no tile matched. Otherwise the amount is reduced by
                        // edgeValue minus mapValue, and if nothing remains the limit checks are
                        // skipped and input opens.
                        if (tileIndex != 0xffff) {
                            int tileKind = BitUtil.categoryOf(tileIndex);
                            int tileSubKind = BitUtil.getLow(tileIndex);
                            int itemCount = MapData.getItemCount(tileKind, tileSubKind);
                            int edgeValue = MapData.getEdgeValue(tileKind, tileSubKind, itemCount);
                            int mapValue = MapData.findTileIndex(tileKind, tileSubKind);
                            amount -= edgeValue - mapValue;
                            if (amount <= 0)
                                break;
                        }
                        // Kind 30 uses result 2 (window 1566) both for a new kind with no free
                        // kind slot (kindCount reaching getSlotValue(3)) and for a total over 999.
                        // Other kinds over 999 give result 1 (window 1565). Example: 990 held plus
                        // 5 stored plus 10 is 1005, which is refused.
                        if (kind == 30) {
                            if (BitUtil.getCount(packId) == 0) {
                                if (BitUtil.kindCount() >= PartyData.getSlotValue(3))
                                    result = 2;
                            } else if (amount + (BitUtil.getCount(packId) + BitUtil.getStoredCount(packId)) > 999)
                                result = 2;
                        } else if (amount + (BitUtil.getCount(packId) + BitUtil.getStoredCount(packId)) > 999)
                            result = 1;
                        if (result != 0) {
                            if (result == 1) {
                                BattleCommands.openWindow(1565, 0, 0);
                                break label0;
                            }
                            BattleCommands.openWindow(1566, 0, 0);
                            break label0;
                        }
                        break;
                    }

                    case 20: {
                        boolean full = false;
                        // Refused only when the party and storage are both at capacity; a free
                        // place in either one passes.
                        if (ActorRegistry.partyCount >= PartyData.getSlotValue(0) && ActorRegistry.storageCount >= PartyData.getSlotValue(2)) {
                            full = true;
                        }
                        if (full) {
                            BattleCommands.openWindow(1567, 0, 0);
                            break label0;
                        }
                        break;
                    }

                    case 21: {
                        byte data[] = itemData;
                        int kinds[] = new int[10];
                        int subKinds[] = new int[10];
                        int amounts[] = new int[10];
                        int offset = 1;
                        // Layout: a length byte, that many skipped bytes, then 10 records of kind
                        // byte, sub-kind byte and short amount, 4 bytes each.
                        int headerLength = ByteUtils.readUnsignedByte(data, 0);
                        offset += headerLength;
                        for (int k = 0; k < 10; k++) {
                            int kindValue = ByteUtils.readUnsignedByte(data, offset);
                            kinds[k] = kindValue;
                            offset++;
                            int subKindValue = ByteUtils.readUnsignedByte(data, offset);
                            subKinds[k] = subKindValue;
                            offset++;
                            int amountValue = ByteUtils.readShort(data, offset);
                            amounts[k] = amountValue;
                            offset += 2;
                        }
                        Util.randomRange(1, 10000);
                        boolean full = false;
                        if (ActorRegistry.partyCount >= PartyData.getSlotValue(0) && ActorRegistry.storageCount >= PartyData.getSlotValue(2)) {
                            full = true;
                        }
                        if (full) {
                            BattleCommands.openWindow(1567, 0, 0);
                            break label0;
                        }
                        break;
                    }

                    case 22: {
                        boolean full = false;
                        if (ActorRegistry.partyCount >= PartyData.getSlotValue(0) && ActorRegistry.storageCount >= PartyData.getSlotValue(2)) {
                            full = true;
                        }
                        if (full) {
                            BattleCommands.openWindow(1567, 0, 0);
                            break label0;
                        }
                        break;
                    }

                    case 30: {
                        byte data[] = itemData;
                        // The short at offset 0 is added to PartyData.points, capped at 9999.
                        int amount = ByteUtils.readShort(data, 0);
                        if (amount * 1 + PartyData.points > 9999) {
                            BattleCommands.openWindow(1568, 0, 0);
                            break label0;
                        }
                        break;
                    }

                    case 31: {
                        byte data[] = itemData;
                        // The short at offset 0 is added to counter 0, capped at 9999.
                        short amount = ByteUtils.readShort(data, 0);
                        if (amount * 1 + ActorRegistry.counters.getValue(0) > 9999) {
                            BattleCommands.openWindow(1569, 0, 0);
                            break label0;
                        }
                        break;
                    }

                    case 100: {
                        byte data[] = itemData;
                        int packIds[] = new int[256];
                        int amounts[] = new int[256];
                        // Skips a length-prefixed header; the byte right after it is the packet
                        // count.
                        int offset = ByteUtils.readUnsignedByte(data, 0) + 0 + 1;
                        short packetCount = ByteUtils.readUnsignedByte(data, offset);
                        int goldSum = 0;
                        int newItemCount = 0;
                        int itemCount = 0;
                        int pointSum = 0;
                        int walletSum = 0;
                        int monsterCount = 0;
                        offset++;
                        int result;
                        scan:
                        {
                            // each packet: type byte, body size int, body
                            for (int index = 0; index < packetCount; index++) {
                                // Every known type moves offset by the declared body size, so body
                                // sizes are not assumed. An unknown type stops the scan with -1.
                                short packetType = ByteUtils.readUnsignedByte(data, offset);
                                offset++;
                                int packetSize = ByteUtils.readInt(data, offset);
                                int body = offset + 4;
                                switch (packetType) {
                                    case 0:
                                        goldSum += ByteUtils.readInt(data, body);
                                        break;
                                    case 10: {
                                        short kind = ByteUtils.readUnsignedByte(data, body);
                                        short subKind = ByteUtils.readUnsignedByte(data, body + 1);
                                        short amount = ByteUtils.readShort(data, body + 2);
                                        int packId = BitUtil.makeId(kind, subKind);
                                        int slot;
                                        // Packets with the same packId are merged: amounts 5 and 7
                                        // become one entry of 12. newItemCount counts each new
                                        // kind-30 id only once.
                                        for (slot = 0; slot < itemCount && packIds[slot] != packId; slot++) {}
                                        if (slot == itemCount) {
                                            if (kind == 30 && BitUtil.getCount(packId) == 0)
                                                newItemCount++;
                                            packIds[slot] = packId;
                                            amounts[slot] = amount;
                                            itemCount++;
                                        } else {
                                            amounts[slot] += amount;
                                        }
                                        break;
                                    }
                                    case 20:
                                        monsterCount++;
                                        break;
                                    case 21:
                                        monsterCount++;
                                        break;
                                    case 22:
                                        monsterCount++;
                                        break;
                                    case 30:
                                        pointSum += ByteUtils.readShort(data, body);
                                        break;
                                    case 31:
                                        walletSum += ByteUtils.readShort(data, body);
                                        break;
                                    default:
                                        result = -1;
                                        break scan;
                                }
                                offset = body + packetSize;
                            }
                            // Checks run in a fixed order: gold (1), new kinds (3), per-item
                            // totals (2), points (5), counter 0 (6), monsters (4). The first
                            // failure decides the window.
                            if (goldSum != 0 && goldSum + PartyData.gold > 9999999) {
                                result = 1;
                            } else if (newItemCount != 0 && newItemCount + BitUtil.kindCount() > PartyData.getSlotValue(3)) {
                                result = 3;
                            } else {
                                for (int k = 0; k < itemCount; k++) {
                                    if (amounts[k] != 0 && BitUtil.getCount(packIds[k]) + BitUtil.getStoredCount(packIds[k]) + amounts[k] > 999) {
                                        result = 2;
                                        break scan;
                                    }
                                }
                                result = pointSum != 0 && PartyData.points + pointSum > 9999 ? 5
                                        : walletSum != 0 && ActorRegistry.counters.getValue(0) + walletSum > 9999 ? 6
                                        : monsterCount != 0 && ActorRegistry.partyCount + ActorRegistry.storageCount + monsterCount > PartyData.getSlotValue(0) + PartyData.getSlotValue(2) ? 4 : 0;
                            }
                        }
                        // Codes map to the same windows the single-payload kinds use. Result -1
                        // falls to default and leaves with no window and no input.
                        switch (result) {
                            case 0:
                                break;
                            case 1:
                                BattleCommands.openWindow(1564, 0, 0);
                                break label0;
                            case 2:
                                BattleCommands.openWindow(1565, 0, 0);
                                break label0;
                            case 3:
                                BattleCommands.openWindow(1566, 0, 0);
                                break label0;
                            case 4:
                                BattleCommands.openWindow(1567, 0, 0);
                                break label0;
                            case 5:
                                BattleCommands.openWindow(1568, 0, 0);
                                break label0;
                            case 6:
                                BattleCommands.openWindow(1569, 0, 0);
                                break label0;
                            default:
                                break label0;
                        }
                        break;
                    }

                    default:
                        break label0;
                }
                // Reached only when every precheck passed: the dialog message is cleared so state
                // 2 can tell whether text was typed.
                GameView.dialogMessage = "";
                inputCode = "";
                ActorRegistry.inputActive = true;
                GameView.pendingDialog4 = true;
                GameView.soundMuted = true;
                GameView.dialogTitle = "アイテムコード入力";
                state = 2;
                break;

            case 1481:
                // arg 0 applies MonsterShop.name to the first unnamed unit. Any other arg reopens
                // naming window 1556.
                BattleCommands.replaceCommand(1481, 1560, 0);
                if (arg != 0) {
                    BattleCommands.openWindow(1556, 0, 0);
                } else {
                    BattleCommands.replaceCommand(1006, 0, 0);
                    int k = Util.findUnnamedUnit();
                    // Indices run across party then storage. For example, with partyCount 3 and
                    // storageCount 10, k = 5 names storage[2].
                    if (k >= 0 && k < ActorRegistry.partyCount) {
                        ActorRegistry.party[k].text = MonsterShop.name;
                        try {
                            ActorRegistry.party[k].image = Sprite.decode(MonsterShop.data);
                        } catch (Exception e) {
                            // a failed decode keeps the previous image
                        }
                        ServerUtil.setFlagFromIndexA(k);
                        MonsterShop.targetIndex = -1;
                        BattleCommands.openWindow(1561, 0, 0);
                    } else if (k >= ActorRegistry.partyCount && k < ActorRegistry.partyCount + ActorRegistry.storageCount) {
                        ActorRegistry.storage[k - ActorRegistry.partyCount].text = MonsterShop.name;
                        ServerUtil.setFlagFromIndexB(k - ActorRegistry.partyCount);
                        BattleCommands.openWindow(1562, 0, 0);
                    }
                    // The option call runs only once no unnamed unit remains.
                    if (Util.findUnnamedUnit() < 0)
                        FieldMap.checkOption(0, 5, 0);
                    MonsterShop.data = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns true, except in state 0, where it reports whether the window queue is still active.
     */
    public static boolean updateState() {
        boolean flag = true;
        switch (state) {
            default:
                BattleCommands.update();
                // If the update moved state away from 0, for example into input through
                // processCommand, flag stays true.
                if (state == 0)
                    flag = BattleCommands.isActive();
                break;
            case 1:
                // When the dialog scene ends, reopens the 1480 list and its HUD labels.
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    BattleCommands.closeAll();
                    BattleCommands.openWindow(1480, 0, 0);
                    Util.setLabels(3, 0);
                    state = 0;
                }
                break;

            case 2:
                // Null or empty text means the input was dismissed: input is reset and the machine
                // goes idle.
                if (GameView.dialogMessage != null && !GameView.dialogMessage.equals("")) {
                    inputCode = GameView.dialogMessage;
                    ActorRegistry.saveSnapshot.setSlot(1);
                    SaveSnapshot savesnapshot = ActorRegistry.saveSnapshot;
                    String name = ItemCommandProcessor.itemName;
                    // Each field is assigned only when its text differs from the current one.
                    if (savesnapshot.subText.compareTo(name) != 0)
                        savesnapshot.subText = name;
                    SaveSnapshot savesnapshot1 = ActorRegistry.saveSnapshot;
                    String input = ItemCommandProcessor.inputCode;
                    if (savesnapshot1.detailText.compareTo(input) != 0)
                        savesnapshot1.detailText = input;
                    SaveSnapshot savesnapshot11 = ActorRegistry.saveSnapshot;
                    String group = ItemCommandProcessor.itemGroup;
                    if (savesnapshot11.footerText.compareTo(group) != 0)
                        savesnapshot11.footerText = group;
                    ActorRegistry.saveSnapshot.setStep(0);
                    SaveSnapshot savesnapshot2 = ActorRegistry.saveSnapshot;
                    ActorRegistry.listMonsters();
                    String text = SaveSnapshot.encodeSnapshot(0);
                    if (savesnapshot2.nameText.compareTo(text) != 0)
                        savesnapshot2.nameText = text;
                    state = 3;
                } else {
                    InputState.reset();

                    state = 0;
                }
                break;

            case 3:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // State 3: after the dialog, the data is reset, snapshot slot 0 is chosen and
                    // scene 351 starts.
                    ActorRegistry.resetData();

                    ActorRegistry.saveSnapshot.setSlot(0);
                    Util.setLabels(0, 0);
                    DialogManager.setScene(351);
                    state = 4;
                }
                break;

            case 4:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Results 1 to 6 pick messages 1552 to 1555 without applying anything. Any
                    // other result applies the entry locally by itemType.
                    if (DialogManager.getResult() == 1) {
                        nextMessage = 1552;
                        state = 5;
                    } else if (DialogManager.getResult() == 2) {
                        nextMessage = 1553;
                        state = 5;
                    } else if (DialogManager.getResult() == 3) {
                        nextMessage = 1554;
                        state = 5;
                    } else if (DialogManager.getResult() == 4 || DialogManager.getResult() == 5 || DialogManager.getResult() == 6) {
                        nextMessage = 1555;
                        state = 5;
                    } else {
                        InputState.reset();
                        EventQueue.reset();
                        switch (itemType) {
                            case 0:
                                // Each kind returns 0 on success, which gives message 1550 and
                                // scene 332. A nonzero return picks the same refusal window as the
                                // precheck.
                                if (ScriptRunner.hasRoom(itemData, 0) == 0) {
                                    nextMessage = 1550;
                                    DialogManager.setScene(332);
                                    state = 5;
                                } else {
                                    nextMessage = 1564;
                                    state = 5;
                                }
                                break;

                            case 10:
                                int result = ScriptRunner.checkItems(itemData, 0);
                                if (result == 0) {
                                    nextMessage = 1550;
                                    // Kinds 10 and 100 also run the table A event queue after
                                    // granting.
                                    EventQueue.process(ActorRegistry.tableA);
                                    DialogManager.setScene(332);
                                    state = 5;
                                } else {
                                    if (result == 1)
                                        nextMessage = 1565;
                                    else
                                        nextMessage = 1566;
                                    state = 5;
                                }
                                break;

                            case 20:
                                if (ScriptRunner.checkSlots(itemData, 0) == 0) {
                                    nextMessage = 1550;
                                    DialogManager.setScene(332);
                                    state = 5;
                                } else {
                                    nextMessage = 1567;
                                    state = 5;
                                }
                                break;

                            case 21:
                                if (ScriptRunner.checkRandomDrop(itemData, 0) == 0) {
                                    nextMessage = 1550;
                                    DialogManager.setScene(332);
                                    state = 5;
                                } else {
                                    nextMessage = 1567;
                                    state = 5;
                                }
                                break;

                            case 22:
                                if (ScriptRunner.applyEntry(itemData, 0) == 0) {
                                    nextMessage = 1550;
                                    DialogManager.setScene(332);
                                    state = 5;
                                } else {
                                    nextMessage = 1567;
                                    state = 5;
                                }
                                break;

                            case 30:
                                if (ScriptRunner.checkGold(itemData, 0) == 0) {
                                    nextMessage = 1550;
                                    DialogManager.setScene(332);
                                    state = 5;
                                } else {
                                    nextMessage = 1568;
                                    state = 5;
                                }
                                break;

                            case 31:
                                if (ScriptRunner.checkPoints(itemData, 0) == 0) {
                                    nextMessage = 1550;
                                    DialogManager.setScene(332);
                                    state = 5;
                                } else {
                                    nextMessage = 1569;
                                    state = 5;
                                }
                                break;

                            case 100:
                                // Codes 1 to 6 match the precheck codes and windows; other nonzero
                                // codes give 1555.
                                int conditionResult = ScriptRunner.checkConditions(itemData);
                                // a refusal part way: the items of the records granted before it
                                if (conditionResult != 0) {
                                    EventQueue.process(ActorRegistry.tableA);
                                }
                                switch (conditionResult) {
                                    case 0:
                                        nextMessage = 1550;
                                        EventQueue.process(ActorRegistry.tableA);
                                        DialogManager.setScene(332);
                                        state = 5;
                                        break;

                                    case 1:
                                        nextMessage = 1564;
                                        state = 5;
                                        break;

                                    case 2:
                                        nextMessage = 1565;
                                        state = 5;
                                        break;

                                    case 3:
                                        nextMessage = 1566;
                                        state = 5;
                                        break;

                                    case 4:
                                        nextMessage = 1567;
                                        state = 5;
                                        break;

                                    case 5:
                                        nextMessage = 1568;
                                        state = 5;
                                        break;

                                    case 6:
                                        nextMessage = 1569;
                                        state = 5;
                                        break;

                                    default:
                                        nextMessage = 1555;
                                        state = 5;
                                        break;
                                }
                                break;

                            default:
                                nextMessage = 1555;
                                state = 5;
                                break;
                        }
                    }
                }
                break;

            case 5:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    ActorRegistry.resetData();
                    // Opens the message chosen in state 4 and returns to idle.
                    BattleCommands.openWindow(nextMessage, 0, 0);
                    state = 0;
                }
                break;

            case 6:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // No unnamed unit left closes the top window. Otherwise a query is built for
                    // that unit and scene 352 runs while the queue is on hold.
                    int selected = Util.findUnnamedUnit();
                    if (selected < 0) {
                        BattleCommands.closeTop();
                        Util.setLabels(3, 0);
                        state = 0;
                    } else {
                        Util.buildUnitQuery(selected);
                        BattleCommands.setHold(true);
                        Util.setLabels(0, 0);
                        DialogManager.setScene(352);
                        state = 7;
                    }
                }
                break;

            case 7:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    BattleCommands.setHold(false);
                    // Packs the two query ids into the target index before opening the naming
                    // windows; kind 21 gets 1563 instead of 1556.
                    MonsterShop.targetIndex = Character.packBytes(Util.queryId1, Util.queryId2);
                    BattleCommands.openWindow(1006, 0, 0);
                    if (itemType == 21) {
                        BattleCommands.openWindow(1563, 0, 0);
                    } else {
                        BattleCommands.openWindow(1556, 0, 0);
                    }
                    state = 0;
                }
                break;

            case 8:
                // State 8 checks a typed name: invalid characters give 1557, and more than 10
                // bytes from ServerUtil.encodeSjis gives 1559 (10 bytes pass, 11 fail). Otherwise
                // scene 82 runs.
                if (GameView.dialogMessage != null && !GameView.dialogMessage.equals("")) {
                    MonsterShop.name = GameView.dialogMessage;
                    if (Util.containsInvalidChars(MonsterShop.name)) {
                        BattleCommands.openWindow(1557, 0, 0);
                        state = 0;
                    } else {
                        Util.isDebugMode();
                        if (ServerUtil.encodeSjis(MonsterShop.name).length > 10) {
                            BattleCommands.openWindow(1559, 0, 0);
                            state = 0;
                        } else {
                            BattleCommands.openWindow(1556, 0, 0);
                            DialogManager.setScene(82);
                            state = 9;
                        }
                    }
                } else {
                    // Empty input falls back to a random name chosen by queryId1, applied through
                    // 1481.
                    MonsterShop.name = Util.pickRandomName(Util.queryId1);
                    InputState.reset();
                    BattleCommands.openWindow(1481, 1560, 0);
                    state = 0;
                }
                break;

            case 9:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Status code 1 refuses the name with 1557; any other code goes on to apply it
                    // through 1481.
                    if (DialogManager.getStatusCode() == 1) {
                        BattleCommands.openWindow(1557, 0, 0);
                        state = 0;
                    } else {
                        InputState.reset();
                        BattleCommands.replaceCommand(1556, 0, 0);
                        BattleCommands.openWindow(1481, 1560, 0);
                        state = 0;
                    }
                }
                break;

            case 10:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    // Same steps as state 6.
                    int selected = Util.findUnnamedUnit();
                    if (selected < 0) {
                        BattleCommands.closeTop();
                        Util.setLabels(3, 0);
                        state = 0;
                    } else {
                        Util.buildUnitQuery(selected);
                        BattleCommands.setHold(true);
                        Util.setLabels(0, 0);
                        DialogManager.setScene(352);
                        state = 7;
                    }
                }
                break;
        }
        return flag;
    }

}
