package com.valvirio.android_googleplay.field;

import java.util.List;
import app.game.ByteUtils;
import app.game.HttpRequestTask;

final class SceneLoader {
    private static int resultCode;
    private static int errorCode;
    private static int subStep;
    private static boolean configModeFlag;
    private static String serverMessage;
    private static int retryCount;
    private static int waitFrames;
    private static String lastUrl;
    static int selectedIndex;
    static List entryList;
    static String playerName;
    static int entryCount;
    static int pageCount;
    static int pageNo;
    private static String errorMessage;
    private static int requestId;
    private static int responseStatus;
    private static int timeoutFrames;
    private static int connectState;
    private static int intentFlag;
    private static byte[] receivedData;
    private static String commandName;
    private static int dialogResult;
    public static int mode;
    private static int lastMode;
    private static boolean busy;
    private static int frameCounter;
    private static long uniqueKey;
    private static boolean cancelled;
    private static int menuCursor;
    private static boolean initialized;
    private static int dialogState;
    public static int selectedEntry;
    public static int version;
    public static MessageBox messageBox1;
    public static boolean All_synch_flag;
    public static int currentEntryId;
    public static int entryIndex;
    public static int itemCount;
    public static int lastEntryId;
    public static boolean connected;
    public static boolean loggedIn;
    public static int result;
    public static int questNo;
    private static HttpRequestTask httpRequest;
    private static int prevState;
    private static int nextState;
    private static int currentState;
    private static int messageType;
    private static int taskIndex;
    private static int requestStep;
    private static int listTop;
    private static int listSize;
    private static String[] r_flags = new String[12];
    static String httpResponseBuffer = null;
    private static String[] blockTexts = {"", "", ""};
    public static short[] timeParts = new short[2];
    public static int[] entryIds = new int[2];
    public static String[] urls = null;
    private static EntryRecord[] entries = null;
    public static int selectedSlot = -1;
    private static boolean errorFlag = false;

    public SceneLoader() {
        currentState = 0;
        subStep = 0;
        configModeFlag = false;
        selectedEntry = -1;
        version = -1;
        messageBox1 = new MessageBox();
        intentFlag = 0;
        All_synch_flag = false;
        receivedData = null;
        itemCount = 0;
        lastEntryId = -1;
        currentEntryId = -1;
    }

    private static void requestWantedQuestResult() {
        if (taskIndex == 0) {
            if (ActorRegistry.isTrialVersion()) {
                messageBox(1, "体験版ではご利用になれません。", null);
                return;
            }
            String query =
                    "uid=" + DeviceInfo.getDeviceKey()
                            + "&osver=" + DeviceInfo.getOsVersion()
                            + "&modelid=" + DeviceInfo.getDeviceModel()
                            + "&binid=" + DeviceInfo.getSecondaryKey()
                            + "&appver=" + DeviceInfo.getSessionId()
                            + "&gp=1"
                            + DeviceInfo.buildStatsQuery();
            if (Party.entryState != 3 && currentEntryId != -1) {
                query += "&no=" + 4;
                long entryId = (long)currentEntryId;
                if (entryId < 0L) {
                    entryId += 4294967296L;
                }
                query += "&entryid=" + entryId;
            } else {
                query += "&no=" + (ActorRegistry.currentP + 1);
                long entryId = ActorRegistry.currentEntityId;
                if (entryId < 0L) {
                    entryId += 4294967296L;
                }
                query += "&entryid=" + entryId;
            }
            query += "&block=" + buildBinaryQuery();
            sendRequest("getwantedquestresult", DeviceInfo.encodeUtf8(query));
            taskIndex++;
        } else if (taskIndex == 1) {
            if (handleResponse() == 2) {
                byte[] resp = httpRequest.getResponse();
                httpRequest.getResponseLength();
                ActorRegistry.closeConnection();
                if (resp[2] == 10) {
                    ActorRegistry.currentFB = currentEntryId;
                    currentEntryId = -1;
                    ActorRegistry.setEventFlag(39);
                    ActorRegistry.setEventFlag(5);
                    ActorRegistry.setEventFlag(16);
                } else if (resp[2] != 11) {
                    if (resp[3] == 2) {
                        QuestScene.beginQuest(false, true, true);
                    } else if (resp[3] == 4) {
                        ActorRegistry.currentFB = ActorRegistry.currentEntityId;
                    } else {
                        // 受信データの名前をShift_JISに変換しながら詰め直す
                        int dataEnd = getDataEnd(resp);
                        byte[] saveData = new byte[411];
                        int pos = packWantedData(resp, dataEnd, saveData);
                        if (pos >= 0) {
                            ActorRegistry.currentP++;
                            ActorRegistry.wantedData = saveData;
                            ActorRegistry.wantedDataLength = dataEnd - 3;
                            SparseTable savedSparse = ActorRegistry.savedOrbTable;
                            savedSparse.clear();
                            if (pos + 3 - dataEnd >= 2 && fits(resp, dataEnd, 2)) {
                                short sparseSize = ByteUtils.readShort(resp, dataEnd);
                                dataEnd += 2;
                                if (sparseSize > 0) {
                                    savedSparse.readFrom(resp, dataEnd);
                                }
                            }
                            ActorRegistry.setEventFlag(39);
                        }
                    }
                }
                runState(0);
            }
        }
    }

    private static boolean fits(byte[] buf, int pos, int len) {
        return pos >= 0 && len >= 0 && pos <= buf.length - len;
    }

    private static int packWantedData(byte[] resp, int dataEnd, byte[] saveData) {
        if (resp.length < 13 || dataEnd > resp.length) {
            return -1;
        }
        byte[] sizeBuf = new byte[4];
        ByteUtils.copyArray(saveData, 0, resp, 3, 9);
        short nameLength = ByteUtils.readUnsignedByte(resp, 12);
        int offset = 13;
        if (!fits(resp, offset, nameLength)) {
            return -1;
        }
        String nameStr = DeviceInfo.decodeUtf8(resp, offset, nameLength);
        offset += nameLength;
        byte[] nameBytes = DeviceInfo.encodeSjis(nameStr);
        int nameSjisLen = DeviceInfo.encodeSjis(nameStr).length;
        if (!fits(saveData, 9, 1 + nameSjisLen)) {
            return -1;
        }
        GameHelper.writeByte(sizeBuf, 0, nameSjisLen);
        ByteUtils.copyArray(saveData, 9, sizeBuf, 0, 1);
        int pos = 10;
        ByteUtils.copyArray(saveData, pos, nameBytes, 0, nameSjisLen);
        pos += nameSjisLen;
        for (int n = 0; n < 2; n++) {
            if (!fits(resp, offset, 1)) {
                return -1;
            }
            nameLength = ByteUtils.readUnsignedByte(resp, offset);
            offset += 1;
            if (!fits(resp, offset, nameLength)) {
                return -1;
            }
            nameStr = DeviceInfo.decodeUtf8(resp, offset, nameLength);
            offset += nameLength;
            nameBytes = DeviceInfo.encodeSjis(nameStr);
            nameSjisLen = DeviceInfo.encodeSjis(nameStr).length;
            if (!fits(saveData, pos, 1 + nameSjisLen)) {
                return -1;
            }
            GameHelper.writeByte(sizeBuf, 0, nameSjisLen);
            ByteUtils.copyArray(saveData, pos, sizeBuf, 0, 1);
            pos += 1;
            ByteUtils.copyArray(saveData, pos, nameBytes, 0, nameSjisLen);
            pos += nameSjisLen;
        }
        for (int n = 0; n < 2; n++) {
            if (!fits(saveData, pos, 90) || !fits(resp, offset, 90)) {
                return -1;
            }
            ByteUtils.copyArray(saveData, pos, resp, offset, 90);
            pos += 90;
            offset += 90;
            if (!fits(resp, offset, 1)) {
                return -1;
            }
            nameLength = ByteUtils.readUnsignedByte(resp, offset);
            offset += 1;
            if (!fits(resp, offset, nameLength)) {
                return -1;
            }
            nameStr = DeviceInfo.decodeUtf8(resp, offset, nameLength);
            offset += nameLength;
            nameBytes = DeviceInfo.encodeSjis(nameStr);
            nameSjisLen = DeviceInfo.encodeSjis(nameStr).length;
            if (!fits(saveData, pos, 1 + nameSjisLen)) {
                return -1;
            }
            GameHelper.writeByte(sizeBuf, 0, nameSjisLen);
            ByteUtils.copyArray(saveData, pos, sizeBuf, 0, 1);
            pos += 1;
            ByteUtils.copyArray(saveData, pos, nameBytes, 0, nameSjisLen);
            pos += nameSjisLen;
        }
        int remaining = dataEnd - offset;
        if (!fits(resp, offset, remaining) || !fits(saveData, pos, remaining)) {
            return -1;
        }
        ByteUtils.copyArray(saveData, pos, resp, offset, remaining);
        pos += remaining;
        return pos;
    }

    private static void entryWantedTeam() {
        if (taskIndex == 0) {
            SparseTable actorSparse = ActorRegistry.orbTable;
            byte[] sparseData = new byte[actorSparse.size()];
            actorSparse.writeTo(sparseData, 0);
            String teamData = "uid=" + DeviceInfo.getDeviceKey()
                            + "&osver=" + DeviceInfo.getOsVersion()
                            + "&modelid=" + DeviceInfo.getDeviceModel()
                            + "&binid=" + DeviceInfo.getSecondaryKey()
                            + "&appver=" + DeviceInfo.getSessionId()
                            + "&gp=1"
                            + DeviceInfo.buildStatsQuery();
            teamData += "&hr=";
            teamData += Party.hunterRank;
            teamData += "&type=";
            teamData += (int)ActorRegistry.wantedType;
            teamData += "&no=";
            teamData += (int)ActorRegistry.wantedNo;
            teamData += "&uniquekey=";
            teamData += uniqueKey;
            byte[] binaryTeam = buildTeamPayload();
            teamData += "&binary=";
            teamData += encodeUrlSafe(binaryTeam);
            for (int i = 0; i < QuestScene.memberCount; i++) {
                int memberIndex = Party.memberIndices[i];
                ActorRegistry.members[memberIndex].state = 2;
                DeviceInfo.setFlagFromIndexA(memberIndex);
            }
            ActorRegistry.entryRank = Party.hunterRank;
            ActorRegistry.entryPoints = Party.rankPoints;
            Party.entryState = 3;
            ActorRegistry.setEventFlag(39);
            teamData += "&block=";
            teamData += buildBinaryQuery();
            teamData += "&orb=";
            teamData += encodeUrlSafe(sparseData);
            sendRequest("wantedteamentry", DeviceInfo.encodeUtf8(teamData));
            taskIndex++;
        } else if (taskIndex == 1) {
            if (handleResponse() == 2) {
                ActorRegistry.closeConnection();
                runState(0);
            }
        }
    }

    private static void requestWantedTeam() {
        if (taskIndex == 0) {
            SparseTable actorSparse = ActorRegistry.orbTable;
            byte[] sparseData = new byte[actorSparse.size()];
            actorSparse.writeTo(sparseData, 0);
            String entryData = "uid=" + DeviceInfo.getDeviceKey()
                            + "&osver=" + DeviceInfo.getOsVersion()
                            + "&modelid=" + DeviceInfo.getDeviceModel()
                            + "&binid=" + DeviceInfo.getSecondaryKey()
                            + "&appver=" + DeviceInfo.getSessionId()
                            + "&gp=1"
                            + DeviceInfo.buildStatsQuery();
            long entryId = ActorRegistry.currentEntityId;
            if (entryId < 0L) {
                entryId += 4294967296L;
            }
            entryData += "&entryid=";
            entryData += entryId;
            entryData += "&hr=";
            entryData += Party.hunterRank;
            QuestScene.pageIndex = GameHelper.randomInt(0, 2147483646);
            entryData += "&seed=";
            entryData += QuestScene.pageIndex;
            byte[] binaryTeam = buildTeamPayload();
            entryData += "&binary=";
            entryData += encodeUrlSafe(binaryTeam);
            entryData += "&orb=";
            entryData += encodeUrlSafe(sparseData);
            sendRequest("getwantedteam", DeviceInfo.encodeUtf8(entryData));
            taskIndex++;
        } else if (taskIndex == 1) {
            if (handleResponse() == 2) {
                byte[] tempBuf = new byte[8];
                byte[] resp = httpRequest.getResponse();
                int respLength = httpRequest.getResponseLength();
                int entryTimeH = ByteUtils.readInt(resp, 3);
                int entryTimeL = ByteUtils.readInt(resp, 7);
                if (Party.slotE == Party.getSlotValue(1)) {
                    Party.slotG = GameHelper.minuteStamp(entryTimeH, entryTimeL);
                }
                ByteUtils.copyArray(tempBuf, 0, resp, 3, 8);
                GameHelper.decodeBlock(tempBuf);
                configModeFlag = shouldUpdate(tempBuf);

                if (GameHelper.minuteStamp(entryTimeH, entryTimeL)
                        <= GameHelper.minuteStamp(ActorRegistry.limitHigh, ActorRegistry.limitLow)
                        && resp[2] != 10) {
                    int dataEnd = getDataEndAlt(resp);
                    packSaveData(resp, dataEnd);
                    SparseTable actorSavedSparse = ActorRegistry.savedOrbTable;
                    actorSavedSparse.clear();
                    if (respLength - dataEnd >= 2) {
                        short sparseSize = ByteUtils.readShort(resp, dataEnd);
                        dataEnd += 2;
                        if (sparseSize > 0) {
                            actorSavedSparse.readFrom(resp, dataEnd);
                        }
                    }
                } else {
                    QuestScene.resetSelection();
                    ActorRegistry.setEventFlag(39);
                    FieldMap.spoolFlags |= 0x01;
                    FieldMap.checkOption(0, 52, 1);
                    FieldMap.spoolFlags &= 0x00;
                }
                runState(0);
            }
        }
    }

    // 参加チームの名前と能力値をバイナリに詰める
    private static byte[] buildTeamPayload() {
        byte[] buf = new byte[417];
        int[] dVals = Party.memberIndices;
        int[] eVals = Party.memberSlots;
        int len = 0;
        for (int i = 0; i < 3; i++) {
            if (i < QuestScene.memberCount) {
                PartyMember pm = ActorRegistry.members[dVals[i]];
                int nameLen = DeviceInfo.encodeUtf8(pm.name).length;
                byte[] nameBytes = DeviceInfo.encodeUtf8(pm.name);
                GameHelper.writeByte(buf, len, nameLen); // データを突っ込む
                len += 1;
                for (int a = 0; a < nameLen; a++) {
                    GameHelper.writeByte(buf, len, nameBytes[a]);
                    len += 1;
                }
                continue;
            }
            GameHelper.writeByte(buf, len, 0);
            len += 1;
        }
        for (int j = 0; j < 3; j++) {
            if (j < QuestScene.memberCount) {
                PartyMember pm = ActorRegistry.members[dVals[j]];
                GameHelper.writeShort(buf, len, pm.status.kind);
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.subKind);
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.level);
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.experience);
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.maxHp);
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.attack);

                len += 2;
                GameHelper.writeShort(buf, len, pm.status.defense);
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.agility);
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.wisdom);
                len += 2;
                for (int a = 0; a < 4; a++) {
                    GameHelper.writeShort(buf, len, pm.status.skills[a].getId());
                    len += 2;
                }
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.FIRE));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.ICE));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.WIND));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.EXPLOSION));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.LIGHTNING));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.DARKNESS));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.DEATH));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.POISON));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.PARALYSIS));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.SLEEP));
                len += 2;

                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.CONFUSION));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.CURSE));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.SEAL));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.DRAIN));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.BLIND));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.STUN));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.FREEZE));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.BURN));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.FALL));
                len += 2;
                GameHelper.writeShort(buf, len, pm.status.getResistance(Resist.DAZE));
                len += 2;

                GameHelper.writeShort(buf, len, pm.status.growth);
                len += 2;
                GameHelper.writeShort(buf, len, eVals[j]);
                len += 2;
                for (int a = 0; a < 5; a++) {
                    int equip = pm.status.equipment[a];
                    int itemId;
                    int itemStatus;
                    if (equip != -1) {
                        itemId = BitUtil.upper(equip);
                        itemStatus = BitUtil.lower(equip);
                    } else {
                        itemStatus = -1;
                        itemId = -1;
                    }
                    GameHelper.writeShort(buf, len, itemId);
                    len += 2;
                    GameHelper.writeShort(buf, len, itemStatus);
                    len += 2;
                }
            } else {
                for (int k = 0; k < 45; k++) {
                    GameHelper.writeShort(buf, len, 65535);
                    len += 2;
                }
            }
        }
        return buf;
    }

    private static void requestQuestResult() {
        if (taskIndex == 0) {
            MonsterData md = ActorRegistry.monsterData[QuestOrderScreen.currentIndex];
            String query = "uid=" + DeviceInfo.getDeviceKey()
                    + "&osver=" + DeviceInfo.getOsVersion()
                    + "&modelid=" + DeviceInfo.getDeviceModel()
                    + "&binid=" + DeviceInfo.getSecondaryKey()
                    + "&appver=" + DeviceInfo.getSessionId()
                    + "&gp=1"
                    + DeviceInfo.buildStatsQuery();
            query += "&aid=";
            query += QuestOrderScreen.selectedChar;
            query += "&pid=";
            query += (int)md.pid;
            query += "&judgeid=";
            query += (int)md.judgeId;
            query += "&cid=";
            query += (int)ActorRegistry.characterIds[QuestOrderScreen.selectedChar];

            byte[] binary = new byte[221];
            SparseTable actorSparse = ActorRegistry.orbTable;
            byte[] sparseData = new byte[actorSparse.size()];
            actorSparse.writeTo(sparseData, 0);
            GameHelper.writeInt(binary, 0, md.uniqueId);
            GameHelper.writeByte(binary, 4, QuestOrderScreen.pickCount);
            int[] memberIndices = Party.parties[0];
            int offset = 5;
            for (int i = 0; i < 3; i++) {
                if (i < QuestOrderScreen.pickCount) {
                    PartyMember pm = ActorRegistry.members[memberIndices[i]];
                    GameHelper.writeShort(binary, offset, pm.status.hp);
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.mp);
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.attack);
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.defense);
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.agility);
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.wisdom);
                    offset += 2;

                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.FIRE));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.ICE));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.WIND));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.EXPLOSION));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.LIGHTNING));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.DARKNESS));
                    offset += 2;

                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.DEATH));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.POISON));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.PARALYSIS));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.SLEEP));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.CONFUSION));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.CURSE));
                    offset += 2;

                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.SEAL));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.DRAIN));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.BLIND));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.STUN));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.FREEZE));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.BURN));
                    offset += 2;

                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.FALL));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.getResistance(Resist.DAZE));
                    offset += 2;
                    GameHelper.writeShort(binary, offset, pm.status.growth);
                    offset += 2;
                    GameHelper.writeByte(binary, offset, pm.status.rankValue);
                    offset += 1;
                    GameHelper.writeByte(binary, offset, pm.status.personality);
                    offset += 1;
                    GameHelper.writeByte(binary, offset, pm.status.kind);
                    offset += 1;
                    GameHelper.writeByte(binary, offset, pm.status.subKind);
                    offset += 1;

                    for (int a = 0; a < 4; a++) {
                        GameHelper.writeByte(binary, offset, pm.status.skills[a].getId());
                        offset += 1;
                    }
                    for (int a = 0; a < 5; a++) {
                        int itemId = -1;
                        int sta = -1;
                        if (pm.status.equipment[a] != -1) {
                            itemId = BitUtil.upper(pm.status.equipment[a]);
                            sta = BitUtil.lower(pm.status.equipment[a]);
                        }
                        GameHelper.writeByte(binary, offset, itemId);
                        offset += 1;
                        GameHelper.writeByte(binary, offset, sta);
                        offset += 1;
                    }

                    query += "&binary=";
                    query += encodeUrlSafe(binary);
                }
            }
            query += "&orb=";
            query += encodeUrlSafe(sparseData);
            sendRequest("getquestresult", DeviceInfo.encodeUtf8(query));
            taskIndex++;
        } else if (taskIndex == 1) {
            if (handleResponse() == 2) {
                buildMultiEntryPacket(httpRequest.getResponse(), httpRequest.getResponseLength(), QuestOrderScreen.selectedChar, QuestOrderScreen.currentIndex);
                runState(0);
            }
        }
    }
}
