package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;
import app.game.HttpRequestTask;
import app.game.Painter;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.DetailListRequest;
import net.ixvatro.sqmk.android.lib.api.ItemListRequest;
import net.ixvatro.sqmk.android.lib.core.RequestDispatcher;
import net.ixvatro.sqmk.android.lib.core.RequestHolder;

// This section of the DialogManager class builds the stored entry packets, checks packet
// checksums, loads the single-entry deck and runs the server request steps. Members it uses
// that are not declared here are declared in the other sections of the class.
final class DialogManager {

    private static boolean checksumValid;
    private static int gState;
    private static int requestCode;
    private static HttpRequestTask response;
    private static int retryCount;
    private static int dialogType;
    private static boolean initialized = false;

    public static int blockFlag;

    public static int cursorY;

    static int dialogFlagM;
    static int dialogFlagN;

    static String errorMessage = null;

    public static short[] shortBuffer = new short[2];

    public static int currentScene;
    private static int step;

    public static int lastMode;

    public static String[] messages = null;

    // Rebuilds a received single entry with the adjusted time and the current character data
    // and queues it as the pending packet.
    private static void buildSingleEntryPacket(byte[] srcBuffer, int totalLen, int spell) {
        byte[] battleTime = new byte[8];
        byte[] uniqueSlots = new byte[411];
        MonsterData md = GameData.characters[0];
        int marker = ByteUtils.readInt(srcBuffer, 3);
        int startTime = ByteUtils.readInt(srcBuffer, 7);
        int sec = startTime / 100;
        int min = startTime % 100;
        if (CharacterTraits.slotE == CharacterTraits.slotValue(1)) {
            CharacterTraits.slotG = GameHelper.minuteStamp(marker, startTime);
        }
        ByteUtils.copyArray(battleTime, 0, srcBuffer, 3, 8);
        GameHelper.scramble(battleTime);
        checksumValid = shouldUpdate(battleTime);
        int bufIndex = GameHelper.julianDay(marker / 10000, marker / 100 % 100, marker % 100);
        int day = sec * 60 + min;
        GameData.currentDay = bufIndex;
        CharacterTraits.lastSlot = bufIndex;
        int expMult;
        if (md.exp != 0) {
            expMult = md.exp;
        } else {
            expMult = GameData.baseExp[spell];
        }
        if (AreaData.pageIndex == 1) {
            expMult /= 2;
            GameHelper.setMode(-1);
        } else if (AreaData.pageIndex == 2) {
            expMult = 0;
            GameHelper.setMode(-2);
        }
        day += expMult;
        bufIndex = bufIndex + (day / 1440);
        day = day % 1440;
        GameHelper.writeShort(srcBuffer, 3, bufIndex);
        GameHelper.writeShort(srcBuffer, 7, day);
        byte[] uniqueCode = new byte[4];
        ByteUtils.copyArray(uniqueSlots, 0, srcBuffer, 3, 19);
        short nameLen = ByteUtils.readUnsignedByte(srcBuffer, 22);
        String characterName = ServerUtil.decodeUtf8(srcBuffer, 23, nameLen);
        int firstRemain = totalLen - 3 - 19 - 1 - nameLen;
        byte[] sjisName = ServerUtil.encodeSjis(characterName);
        int sjisOffset = ServerUtil.encodeSjis(characterName).length;
        GameHelper.writeByte(uniqueCode, 0, sjisOffset);
        ByteUtils.copyArray(uniqueSlots, 19, uniqueCode, 0, 1);
        ByteUtils.copyArray(uniqueSlots, 20, sjisName, 0, sjisOffset);
        int parsePos = sjisOffset + 20;
        ByteUtils.copyArray(uniqueSlots, parsePos, srcBuffer, nameLen + 23, firstRemain);
        int endPos = firstRemain + parsePos + 3 - 3;
        GameHelper.writeByte(uniqueSlots, endPos, spell);
        endPos++;
        byte[] comments = ServerUtil.encodeSjis(md.text);
        int commentsLen = ServerUtil.encodeSjis(md.text).length;
        GameHelper.writeByte(uniqueSlots, endPos, commentsLen);
        endPos++;
        for (int i = 0; i < 18; i++) {
            if (i < commentsLen) {
                GameHelper.writeByte(uniqueSlots, endPos, comments[i]);
            } else {
                GameHelper.writeByte(uniqueSlots, endPos, 0);
            }
            endPos++;
        }
        for (int i = 0; i < 3; i++) {
            GameHelper.writeByte(uniqueSlots, endPos, md.resistances[i]);
            endPos++;
            GameHelper.writeByte(uniqueSlots, endPos, md.weaknesses[i]);
            endPos++;
        }
        GameHelper.writeShort(uniqueSlots, endPos, md.baseAttack);
        endPos += 4;
        for (int i = 0; i < 3; i++) {
            if (i >= AreaData.pickCount) {
                GameHelper.writeByte(uniqueSlots, endPos, 255);
            } else {
                int comp = CharacterTraits.typeTable[0][i];
                GameData.itemStates[comp].status = 1;
                GameData.itemStates[comp].sequence = AreaData.pendingCount;
                GameHelper.writeByte(uniqueSlots, endPos, comp);
                ServerUtil.setFlagFromIndexA(comp);
            }
            endPos++;
        }
        AreaData.pendingCount++;
        if (CharacterTraits.slotE >= AreaData.requiredPower) {
            GameHelper.adjustX(-AreaData.requiredPower);
        } else {
            int osl = AreaData.requiredPower - CharacterTraits.slotE;
            GameHelper.adjustX(CharacterTraits.slotE * -1);
            GameHelper.adjustY(osl * -1);
        }
        GameData.pendingPacket = null;
        GameData.pendingPacket = uniqueSlots;
        GameData.pendingLength = endPos;
        GameData.statusFlags |= 0x80;
        GameData.sendEvent(39);
        GameData.sendEvent(35);
    }

    // Rebuilds a received entry with three names and stores it in the first free one of the
    // 29 slots of the saved buffer, followed by the 32 trailing bytes of the source.
    private static void buildMultiEntryPacket(byte[] srcBuffer, int dataLen, int selectedIndex, int dialogMode) {
        byte[] uniqueSlots = new byte[411];
        byte[] uniqueCode = new byte[29];
        byte[] compressSlots = new byte[58];
        byte[] tail = new byte[32];
        int tailStart = dataLen - 32;
        for (int i = 0; i < 32; i++) {
            tail[i] = srcBuffer[tailStart + i];
        }
        MonsterData md = GameData.characters[dialogMode];
        ByteUtils.copyArray(uniqueCode, 0, GameData.savedBuffer, 0, 29);
        ByteUtils.copyArray(compressSlots, 0, GameData.savedBuffer, 29, 58);
        for (int n = 0; n < 29; ++n) {
            if (uniqueCode[n] != 0) continue;
            uniqueCode[n] = 1;
            int marker = ByteUtils.readInt(srcBuffer, 3);
            int startTime = ByteUtils.readInt(srcBuffer, 7);
            int sec = startTime / 100;
            int min = startTime % 100;
            if (CharacterTraits.slotE == CharacterTraits.slotValue(1)) {
                CharacterTraits.slotG = GameHelper.minuteStamp(marker, startTime);
            }
            int bufIndex = GameHelper.julianDay(marker / 10000, marker / 100 % 100, marker % 100);
            int day = sec * 60 + min;
            int dayV = (md.exp != 0) ? md.exp : GameData.baseExp[selectedIndex];
            if (AreaData.pageIndex == 1) {
                dayV /= 2;
                GameHelper.setMode(-1);
            } else if (AreaData.pageIndex == 2) {
                dayV = 0;
                GameHelper.setMode(-2);
            }
            day += dayV;
            bufIndex += day / 1440;
            day %= 1440;
            GameHelper.writeShort(srcBuffer, 3, bufIndex);
            GameHelper.writeShort(srcBuffer, 7, day);
            byte[] uniqueCode2 = new byte[4];
            ByteUtils.copyArray(uniqueSlots, 0, srcBuffer, 3, 23);
            short nameLen = ByteUtils.readUnsignedByte(srcBuffer, 26);
            int firstRemain = tailStart - 3 - 23 - 1;
            String characterName;
            if (FieldMap.isRunning()) {
                characterName = ServerUtil.decodeSjis(srcBuffer, 27, nameLen);
            } else {
                characterName = ServerUtil.decodeUtf8(srcBuffer, 27, nameLen);
            }
            int parsePos = 27 + nameLen;
            int remainLen = firstRemain - nameLen;
            byte[] sjisName = ServerUtil.encodeSjis(characterName);
            int sjisOffset = ServerUtil.encodeSjis(characterName).length;
            GameHelper.writeByte(uniqueCode2, 0, sjisOffset);
            ByteUtils.copyArray(uniqueSlots, 23, uniqueCode2, 0, 1);
            ByteUtils.copyArray(uniqueSlots, 24, sjisName, 0, sjisOffset);
            int outPos = sjisOffset + 24;
            ByteUtils.copyArray(uniqueSlots, outPos, srcBuffer, parsePos, 1);
            outPos++;
            parsePos++;
            int outLen = sjisOffset + 24 + 1;
            remainLen = remainLen - 1;
            short shortId = ByteUtils.readUnsignedByte(srcBuffer, parsePos);
            parsePos++;
            remainLen = remainLen - 1;
            String shortIdStr;
            if (FieldMap.isRunning()) {
                shortIdStr = ServerUtil.decodeSjis(srcBuffer, parsePos, shortId);
            } else {
                shortIdStr = ServerUtil.decodeUtf8(srcBuffer, parsePos, shortId);
            }
            parsePos += shortId;
            remainLen -= shortId;
            byte[] nameBuf = ServerUtil.encodeSjis(shortIdStr);
            int nameLen2 = ServerUtil.encodeSjis(shortIdStr).length;
            GameHelper.writeByte(uniqueCode2, 0, nameLen2);
            ByteUtils.copyArray(uniqueSlots, outPos, uniqueCode2, 0, 1);
            outPos++;
            outLen++;
            ByteUtils.copyArray(uniqueSlots, outPos, nameBuf, 0, nameLen2);
            outPos += nameLen2;
            ByteUtils.copyArray(uniqueSlots, outPos, srcBuffer, parsePos, 23);
            outPos += 23;
            parsePos += 23;
            remainLen = remainLen - 23;
            outLen = outLen + nameLen2 + 23;
            short nameLen3 = ByteUtils.readUnsignedByte(srcBuffer, parsePos);
            parsePos++;
            remainLen = remainLen - 1;
            String characterName2;
            if (FieldMap.isRunning()) {
                characterName2 = ServerUtil.decodeSjis(srcBuffer, parsePos, nameLen3);
            } else {
                characterName2 = ServerUtil.decodeUtf8(srcBuffer, parsePos, nameLen3);
            }
            parsePos += nameLen3;
            remainLen -= nameLen3;
            byte[] sjisName2 = ServerUtil.encodeSjis(characterName2);
            int sjisOffset2 = ServerUtil.encodeSjis(characterName2).length;
            GameHelper.writeByte(uniqueCode2, 0, sjisOffset2);
            ByteUtils.copyArray(uniqueSlots, outPos, uniqueCode2, 0, 1);
            outPos++;
            ByteUtils.copyArray(uniqueSlots, outPos, sjisName2, 0, sjisOffset2);
            outPos += sjisOffset2;
            ByteUtils.copyArray(uniqueSlots, outPos, srcBuffer, parsePos, remainLen);
            outPos += remainLen;
            outPos += 3;
            int outPos2 = outPos - 3;
            GameHelper.writeByte(uniqueSlots, outPos2, selectedIndex);
            outPos = outPos2 + 1;
            GameHelper.writeByte(uniqueSlots, outPos, md.level);
            outPos++;
            byte[] combos = ServerUtil.encodeSjis(md.description);
            int combosLen = ServerUtil.encodeSjis(md.description).length;
            GameHelper.writeByte(uniqueSlots, outPos, ServerUtil.encodeSjis(md.description).length);
            outPos++;
            for (int i = 0; i < 18; i++) {
                if (i < combosLen) {
                    GameHelper.writeByte(uniqueSlots, outPos, combos[i]);
                } else {
                    GameHelper.writeByte(uniqueSlots, outPos, 0);
                }
                outPos++;
            }
            byte[] comments = ServerUtil.encodeSjis(md.text);
            int commentsLen = ServerUtil.encodeSjis(md.text).length;
            GameHelper.writeByte(uniqueSlots, outPos, commentsLen);
            outPos++;
            for (int i = 0; i < 18; i++) {
                if (i < commentsLen) {
                    GameHelper.writeByte(uniqueSlots, outPos, comments[i]);
                } else {
                    GameHelper.writeByte(uniqueSlots, outPos, 0);
                }
                outPos++;
            }
            for (int i = 0; i < 3; i++) {
                GameHelper.writeByte(uniqueSlots, outPos, md.resistances[i]);
                outPos++;
                GameHelper.writeByte(uniqueSlots, outPos, md.weaknesses[i]);
                outPos++;
            }
            GameHelper.writeShort(uniqueSlots, outPos, md.baseAttack);
            outPos += 4;
            for (int i = 0; i < 3; i++) {
                if (i >= AreaData.pickCount) {
                    GameHelper.writeByte(uniqueSlots, outPos, 255);
                } else {
                    int comp = CharacterTraits.typeTable[0][i];
                    GameData.itemStates[comp].status = 1;
                    GameData.itemStates[comp].sequence = AreaData.pendingCount;
                    GameHelper.writeByte(uniqueSlots, outPos, comp);
                    ServerUtil.setFlagFromIndexA(comp);
                }
                outPos++;
            }
            for (int i = 0; i < 32; i++) {
                GameHelper.writeByte(uniqueSlots, outPos, tail[i]);
                outPos++;
            }
            GameHelper.writeInt24(compressSlots, n * 2, outPos2);
            AreaData.pendingCount++;
            if (CharacterTraits.slotE >= AreaData.requiredPower) {
                GameHelper.adjustX(-AreaData.requiredPower);
            } else {
                int osl = AreaData.requiredPower - CharacterTraits.slotE;
                GameHelper.adjustX(CharacterTraits.slotE * -1);
                GameHelper.adjustY(osl * -1);
            }
            ByteUtils.copyArray(GameData.savedBuffer, n * 411 + 87, uniqueSlots, 0, 411);
            ByteUtils.copyArray(GameData.savedBuffer, 29, compressSlots, 0, 58);
            ByteUtils.copyArray(GameData.savedBuffer, 0, uniqueCode, 0, 29);
            GameData.slotMasks[selectedIndex][md.level] |= 0x80;
            if (GameData.actionIndices[selectedIndex] >= 0) {
                GameData.sendEvent(GameData.actionIndices[selectedIndex]);
            }
            GameData.sendEvent(37);
            ServerUtil.setFlagFromIndexC(n);
            GameData.sendEvent(35);
            break;
        }
    }

    // Draws the start window when a request is waiting and the current scene allows it.
    public static boolean showStartDialogIfReady(Painter g) {
        int code = DialogManager.requestCode;
        int type = DialogManager.dialogType;
        if ((code == 0 && type == 0) || type != 0 || GameData.hasFlag(1)
                || (((currentScene == 233) || (currentScene == 240) || (currentScene == 242)) && !GameHelper.isSoundOn())
                || (code == 90 && GameData.isTrial())
                || (((currentScene == 60) || (currentScene == 113)) && GameData.isTrial())
                || (response == null && (gState != 1) && (dialogFlagM != 1) && (dialogFlagN != 1))) {
            return false;
        }
        BattleCommands.drawWindow(g, 652, 16, 132, 48, false);
        initialized = true;
        return true;
    }

    // The byte sum of the header and payload (length read at offset + 1, plus 5) must equal
    // the byte that follows them.
    public static boolean verifyChecksum(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || bytes.length - offset <= 5) {
            setMessage(2, messages[12], null);
            return false;
        }
        int len = ByteUtils.readInt(bytes, offset + 1);
        if (len < 0 || len >= bytes.length - offset - 5) {
            setMessage(2, messages[12], null);
            return false;
        }
        int total = len + 5;
        byte checksum = 0;
        for (int i = 0; i < total; i++) {
            checksum += bytes[offset + i];
        }
        if (checksum == bytes[offset + total]) {
            return true;
        }
        setMessage(2, messages[12], null);
        return false;
    }

    // Replaces the character list with the single entry parsed from the packet.
    private static boolean loadDeckData(byte[] bytes, boolean suppressEvent) {
        for (int idx = 0; idx < GameData.characterCount; ++idx) {
            GameData.characters[idx] = null;
        }

        GameData.startDay = GameHelper.dayNumber(ByteUtils.readInt(bytes, 3));
        GameData.startTime = ByteUtils.readInt(bytes, 11);
        GameData.loadedFlag = 0;
        GameData.stepCount = 0;
        GameData.maxSlots = 1;
        GameData.lastCount = 0;
        GameData.characterCount = 1;
        GameData.characters = null;
        MonsterData[] cd = new MonsterData[1];
        GameData.characters = cd;
        cd[0] = new MonsterData();
        boolean res = true;
        if (cd[0] == null) {
            res = false;
            GameData.sendEvent(GameData.errorIds[0]);
            return res;
        }
        cd[0].id = GameData.startTime;
        cd[0].level = 0;
        cd[0].baseAttack = ByteUtils.readInt(bytes, 15);
        short len = ByteUtils.readUnsignedByte(bytes, 19);
        cd[0].text = ServerUtil.decodeSjis(bytes, 20, len);
        int pos = 20 + len;
        cd[0].maxHp = GameData.defaultMaxHp;
        cd[0].maxMp = -1;
        cd[0].flags = 0;
        cd[0].speed = 0;
        cd[0].defense = 0;
        cd[0].grade = (byte) ServerUtil.lookupTable(CharacterTraits.slotM, 2);
        cd[0].rarity = 0;
        cd[0].price = 0;
        GameData.statA = ByteUtils.readByte(bytes, pos);
        GameData.statB = ByteUtils.readByte(bytes, pos + 1);
        AreaData.actionFlags[0] = 0;
        pos += 2;
        for (int i = 0; i < 4; ++i) {
            short sz = ByteUtils.readUnsignedByte(bytes, pos);
            ++pos;
            AreaData.descriptions[0][i] = "";
            AreaData.descriptions[0][i] = ServerUtil.decodeSjis(bytes, pos, sz);
            pos += sz;
        }
        short dlen2 = ByteUtils.readUnsignedByte(bytes, pos);
        ++pos;
        if (dlen2 > 0) {
            String src = ServerUtil.decodeSjis(bytes, pos, dlen2);
            pos += dlen2;
            // Up to three lines are split off the text; -1 as next offset ends the text.
            int line = 0;
            int[] next;
            for (int offset = 0; line < 3 && offset != -1; offset = next[0], line++) {
                AreaData.descriptions[0][line + 4] = "";
                String[] rv = new String[1];
                next = new int[1];
                GameHelper.splitLine(src, offset, rv, next);
                AreaData.descriptions[0][line + 4] = rv[0];
            }
            for (; line < 3; line++) {
                AreaData.descriptions[0][line + 4] = "";
            }
        } else {
            for (int line = 0; line < 3; line++) {
                AreaData.descriptions[0][line + 4] = "";
            }
        }

        cd[0].magicPower = ByteUtils.readUnsignedByte(bytes, pos);
        ++pos;
        cd[0].stats[0] = ByteUtils.readShort(bytes, pos);
        pos += 2;
        cd[0].stats[1] = ByteUtils.readShort(bytes, pos);
        pos += 2;
        cd[0].stats[2] = ByteUtils.readShort(bytes, pos);
        pos += 2;
        int statPos = pos;
        for (int i = 0; i < 3; ++i) {
            cd[0].resistances[i] = ByteUtils.readShort(bytes, statPos);
            statPos += 2;
            cd[0].weaknesses[i] = ByteUtils.readShort(bytes, statPos);
            statPos += 2;
            if (cd[0].resistances[i] != -1) {
                ++cd[0].price;
                GameData.rankTable.register(cd[0].resistances[i], cd[0].weaknesses[i]);
            }
        }
        cd[0].exp = 0;
        cd[0].gold = 0;
        cd[0].element = 0;
        cd[0].race = 0;
        cd[0].sex = 0;
        if (!suppressEvent) {
            GameData.sendEvent(39);
        }
        return res;
    }

    // Sends the reward request, then saves once the response has arrived.
    private static void stepSetReward() {
        if (step == 0) {
            if (GameData.isTrial()) {
                setMessage(1, "体験版ではご利用になれません。", null);
                return;
            }
            String req = "uid=" + ServerUtil.getDeviceKey() +
                "&osver=" + ServerUtil.getOsVersion() +
                "&modelid=" + ServerUtil.getDeviceModel() +
                "&binid=" + ServerUtil.getSecondaryKey() +
                "&appver=" + ServerUtil.getSessionId() +
                "&gp=1" + ServerUtil.buildStatsQuery();
            req += "&block=";
            req += buildBinaryQuery();
            sendRequest("setreward", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            response.getResponse();
            GameData.saveCurrent();
            runState(0);
        }
    }

    // Sends the egg exchange request for the selected egg, then clears the selection and saves.
    private static void stepExchangeEgg() {
        if (step == 0) {
            if (GameData.isTrial()) {
                setMessage(1, "体験版ではご利用になれません。", null);
                return;
            }
            String req = "uid=" + ServerUtil.getDeviceKey() +
                "&osver=" + ServerUtil.getOsVersion() +
                "&modelid=" + ServerUtil.getDeviceModel() +
                "&binid=" + ServerUtil.getSecondaryKey() +
                "&appver=" + ServerUtil.getSessionId() +
                "&gp=1" + ServerUtil.buildStatsQuery();
            req += "&egg=";
            req += cursorY;
            req += "&block=";
            req += buildBinaryQuery();
            sendRequest("exchangeegg", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            response.getResponse();
            cursorY = -1;
            GameData.saveCurrent();
            runState(0);
        }
    }

    // Starts the item list request; its listener reports the outcome through dialogFlagM.
    private static void stepItemListRequest() {
        if (step == 0) {
            dialogFlagM = 1;
            errorMessage = null;
            RequestDispatcher dispatcher = ServerUtil.getRequestDispatcher();
            dispatcher.listener = new RequestListenerA();
            try {
                new RequestHolder(dispatcher, new ItemListRequest(dispatcher), ItemListRequest.class).execute();
            } catch (ApiException e) {
                dispatcher.notifyListener(null, e);
            }
            step = 1;
            return;
        }
        if (step == 1) {
            if (dialogFlagM == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagM == 4) {
                setMessage(1, messages[7], null);
            } else if (dialogFlagM == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (dialogFlagM == -2) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagM == -3) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagM == -4) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagM == 2) {
                runState(0);
            }
        }
    }

    // Starts the detail list request; its listener reports the outcome through dialogFlagN.
    private static void stepDetailListRequest() {
        if (step == 0) {
            String name = ItemCommandProcessor.itemName;
            String inputCode = ItemCommandProcessor.inputCode;
            dialogFlagN = 1;
            errorMessage = null;
            RequestDispatcher dispatcher = ServerUtil.getRequestDispatcher();
            dispatcher.listener = new RequestListenerB();
            try {
                new RequestHolder(dispatcher, new DetailListRequest(name, inputCode, dispatcher), DetailListRequest.class).execute();
            } catch (ApiException e) {
                dispatcher.notifyListener(null, e);
            }

            step = 1;
            return;
        }
        if (step == 1) {
            if (dialogFlagN == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagN == 4) {
                setMessage(1, messages[7], null);
            } else if (dialogFlagN == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (dialogFlagN == -2) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagN == -3) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagN == -4) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagN == 2) {
                runState(0);
            }
        }
    }

    // Requests the duel info and keeps the host id and state from the response.
    private static void stepGetDuelInfo() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() +
                "&osver=" + ServerUtil.getOsVersion() +
                "&modelid=" + ServerUtil.getDeviceModel() +
                "&binid=" + ServerUtil.getSecondaryKey() +
                "&appver=" + ServerUtil.getSessionId() +
                "&gp=1" + ServerUtil.buildStatsQuery();
            sendRequest("getduelinfo", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            byte[] dg = response.getResponse();
            DuelFlowController.hostId = ByteUtils.readInt(dg, 3);
            DuelFlowController.duelInfo = ByteUtils.readInt(dg, 7);
            runState(0);
        }
    }

    // Requests the duel data of the host and loads it unless the response flag is 4.
    private static void stepGetDuelData() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            req += "&hostid=";
            req += DuelFlowController.hostId;
            sendRequest("getdueldata", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            int flag = ByteUtils.readByte(response.getResponse(), 2);
            if (flag != 4) {
                SaveData2 saveData = GameData.saveData;
                byte[] responseBytes = response.getResponse();
                response.getResponseLength();
                int startIndex = 3;
                saveData.readFrom(responseBytes, startIndex);
                GameData.onDuelDataLoaded();
            }
            runState(0);
        }
    }

    // Sends the duel team with its orb table, then saves once the response has arrived.
    private static void stepSetDuelTeam() {
        if (step == 0) {
            SparseTable table = GameData.sparseData;
            byte[] table2 = new byte[table.byteSize()];
            table.writeTo(table2, 0);

            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            byte[] enc = buildTeamPayload2();
            String binPart = "&binary=" + encodeUrlSafe(enc);
            String blkPart = "&block=";
            String bqPart = buildBinaryQuery();
            String orbPart = "&orb=";
            sendRequest("setduelteam", ServerUtil.encodeUtf8(req + binPart + blkPart + bqPart + orbPart + encodeUrlSafe(table2)));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {

            GameData.saveCurrent();
            runState(0);
        }
    }

}
