package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.game.HttpRequestTask;
import game.MathUtil;
import java.io.File;

final class SceneLoader {
    static int connectMode;
    static int cursor;

    private static String binaryQuery;
    private static boolean isBusy;
    private static boolean isPaused;
    private static int extraStep;
    public static int resultCode;
    public static int resultCount;
    public static int selectedIndex;
    public static int selectedCount;
    public static int pageIndex;
    public static int pageCount;
    public static boolean requestActive;
    public static int requestType;
    public static int lastMode;
    private static HttpRequestTask response;
    // start time of the pending request, in seconds
    private static int byteOffset;
    private static int step;
    private static int retryCount;
    private static int savedStep;

    static String errorMessage = null;
    public static short[] shortBuffer = new short[2];
    public static String[] messages = null;

    private static void parseConfigBlock(byte[] data) {
        if (CharacterTraits.lastIndex == -1) {
            CharacterTraits.lastIndex = CharacterTraits.selectedKind;
        }
        CharacterTraits.selectedKind = ByteUtils.readInt(data, 3);
        VisitController.counts[4] = ByteUtils.readShort(data, 7);
        VisitController.counts[3] = ByteUtils.readShort(data, 9);
        VisitController.counts[2] = ByteUtils.readShort(data, 11);
        VisitController.counts[1] = ByteUtils.readShort(data, 13);
        VisitController.counts[0] = ByteUtils.readShort(data, 15);
        if (VisitController.counts[0] > 99) {
            VisitController.counts[0] = 99;
        }
        if (VisitController.counts[1] > 99) {
            VisitController.counts[1] = 99;
        }
        if (VisitController.counts[2] > 99) {
            VisitController.counts[2] = 99;
        }
        if (VisitController.counts[3] > 99) {
            VisitController.counts[3] = 99;
        }
        if (VisitController.counts[4] > 99) {
            VisitController.counts[4] = 99;
        }
        VisitController.tempCount = GameHelper.dayNumber(ByteUtils.readInt(data, 17));
        int offset = 21;
        for (int i = 0; i < 4; i++) {
            VisitController.choiceIds[i] = ByteUtils.readInt(data, offset);
            offset += 4;
        }
        CharacterTraits.upperBound = ByteUtils.readUnsignedByte(data, 37);
        offset++;
        int validCount = 0;
        for (int i = 0; i < 5; i++) {
            CharacterTraits.colorBytes[i] = null;
            if (i < CharacterTraits.upperBound) {
                if (offset < 0 || data.length - offset < 16) {
                    ActorRegistry.queueError(ActorRegistry.errorCodes[0]);
                    return;
                }
                int e1 = ByteUtils.readInt(data, offset);
                int bodyLength = ByteUtils.readInt(data, offset + 12);
                if (bodyLength < 0 || bodyLength > data.length - offset - 16) {
                    ActorRegistry.queueError(ActorRegistry.errorCodes[0]);
                    return;
                }
                int length = bodyLength + 16;
                CharacterTraits.colorBytes[i] = new byte[length];
                GameHelper.writeInt(CharacterTraits.colorBytes[i], 0, ByteUtils.readInt(data, offset));
                ByteUtils.copyArray(CharacterTraits.colorBytes[i], 4, data, offset + 4, length - 4);
                int labelPos = offset + 16 + 5;
                offset += length;
                if (e1 != CharacterTraits.lastIndex) {
                    short labelLen = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    CharacterTraits.labels[validCount] = ServerUtil.decodeSjis(data, labelPos, labelLen);
                    labelPos += 10;
                    labelPos += 11;
                    CharacterTraits.slotX2[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    CharacterTraits.slotY2[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    CharacterTraits.slotZ2[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    CharacterTraits.slotAA[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    CharacterTraits.slotAB[validCount] = ByteUtils.readUnsignedByte(data, labelPos + 1);
                    validCount++;
                }
            }
        }
        CharacterTraits.accumulator = validCount;
        VisitController.itemList.readFrom(data, offset);
        VisitController.clearSlots();
        VisitController.loadSlotValues();
        CharacterTraits.queuedCount = MathUtil.min(CharacterTraits.queuedCount + 1, 999999);
    }

    private static void packSaveData(byte[] data, int size) {
        int i = 0;
        byte[] out = new byte[411];
        byte[] lenBuf = new byte[4];
        short nameLen = ByteUtils.readUnsignedByte(data, 11);
        int pos = 12;
        String name = ServerUtil.decodeUtf8(data, pos, nameLen);
        pos += nameLen;
        byte[] nameBytes = ServerUtil.encodeSjis(name);
        int nameBytesLen = ServerUtil.encodeSjis(name).length;
        GameHelper.writeByte(lenBuf, 0, nameBytesLen);
        ByteUtils.copyArray(out, 0, lenBuf, 0, 1);
        int outPos = 1;
        ByteUtils.copyArray(out, outPos, nameBytes, 0, nameBytesLen);
        outPos += nameBytesLen;

        short nameLen2 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name2 = ServerUtil.decodeUtf8(data, pos, nameLen2);
        pos += nameLen2;
        byte[] name2Bytes = ServerUtil.encodeSjis(name2);
        int name2Len = ServerUtil.encodeSjis(name2).length;
        GameHelper.writeByte(lenBuf, 0, name2Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name2Bytes, 0, name2Len);
        outPos += name2Len;

        short nameLen3 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name3 = ServerUtil.decodeUtf8(data, pos, nameLen3);
        pos += nameLen3;
        byte[] name3Bytes = ServerUtil.encodeSjis(name3);
        int name3Len = ServerUtil.encodeSjis(name3).length;
        GameHelper.writeByte(lenBuf, 0, name3Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name3Bytes, 0, name3Len);
        outPos += name3Len;
        ByteUtils.copyArray(out, outPos, data, pos, 90);
        outPos += 90;
        pos += 90;

        short nameLen4 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name4 = ServerUtil.decodeUtf8(data, pos, nameLen4);
        pos += nameLen4;
        byte[] name4Bytes = ServerUtil.encodeSjis(name4);
        int name4Len = ServerUtil.encodeSjis(name4).length;
        GameHelper.writeByte(lenBuf, 0, name4Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name4Bytes, 0, name4Len);
        outPos += name4Len;
        ByteUtils.copyArray(out, outPos, data, pos, 90);
        outPos += 90;
        pos += 90;

        short nameLen5 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name5 = ServerUtil.decodeUtf8(data, pos, nameLen5);
        int restLen = size - 11 - 1 - nameLen - 1 - nameLen2 - 1 - nameLen3 - 90 - 1 - nameLen4 - 90 - 1 - nameLen5;
        byte[] name5Bytes = ServerUtil.encodeSjis(name5);
        int name5Len = ServerUtil.encodeSjis(name5).length;
        GameHelper.writeByte(lenBuf, 0, name5Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name5Bytes, 0, name5Len);
        outPos += name5Len;
        ByteUtils.copyArray(out, outPos, data, pos + nameLen5, restLen);
        outPos += restLen;
        outPos += 11;
        outPos -= 11;

        GameHelper.writeInt(out, outPos, PendingPrompt.requestId);
        outPos += 4;
        GameHelper.writeInt(out, outPos, PendingPrompt.targetId);
        outPos += 4;
        GameHelper.writeInt(out, outPos, PendingPrompt.amount);
        outPos += 4;
        GameHelper.writeShort(out, outPos, PendingPrompt.kind);
        outPos += 2;
        GameHelper.writeByte(out, outPos, PendingPrompt.unitCount);
        outPos++;
        for (; i < PendingPrompt.unitCount; i++) {
            int unit = CharacterTraits.faceRank[i];
            ActorRegistry.actorList[unit].status = 1;
            ActorRegistry.actorList[unit].orderNumber = QuestOrderScreen.pendingCount;
            GameHelper.writeByte(out, outPos, unit);
            outPos++;
            GameHelper.writeByte(out, outPos, CharacterTraits.hairRank[i]);
            outPos++;
            CharacterTraits.faceRank[i] = 255;
            CharacterTraits.hairRank[i] = 255;
            ServerUtil.setFlagFromIndexA(unit);
        }
        ActorRegistry.pendingBlob = null;
        ActorRegistry.pendingBlob = out;
        ActorRegistry.pendingLength = outPos;
        PendingPrompt.reset();
        QuestOrderScreen.pendingCount++;
        if (CharacterTraits.availableCount >= PendingPrompt.unitCount) {
            GameHelper.adjustSlots(-PendingPrompt.unitCount);
        } else {
            int remaining = PendingPrompt.unitCount - CharacterTraits.availableCount;
            GameHelper.adjustSlots(CharacterTraits.availableCount * -1);
            GameHelper.adjustShorts(remaining * -1);
        }
        ActorRegistry.queueError(39);
        ActorRegistry.queueError(35);
    }

    public static void buildBinaryQuery2() {
        byte[][] cellCache = new byte[250][];
        int[] cellOrder = new int[250];
        String query = "";
        int idCount = 0;
        for (int i = 0; i < 250; i++) {
            if (ActorRegistry.slotEnabled[i]) {
                cellOrder[idCount] = i;
                idCount++;
            }
        }
        int i;
        for (i = 0; i < idCount - 1; i++) {
            String part = query + cellOrder[i];
            query = part + ",";
            cellCache[i] = ActorRegistry.loadCellBytes(cellOrder[i]);
        }
        String last = query + cellOrder[i];
        cellCache[i] = ActorRegistry.loadCellBytes(cellOrder[i]);
        for (int j = 0; j < idCount; j++) {
            String p3 = last + "&binary" + (j + 1);
            String p4 = p3 + "=";
            last = p4 + encodeUrlSafe(cellCache[j]);
        }
        for (int j = 0; j < 250; j++) {
            cellCache[j] = null;
        }
        binaryQuery = last;
    }

    private static void fetchUserData(int mode) {
        if (step == 0) {
            String tempQuery = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery() + "&fid=40";
            byte[] resp = ServerUtil.buildFidRequest(mode == 0 ? tempQuery + "1" : tempQuery + "0", false);
            if (resp != null) {
                if (mode == 0) {
                    CharacterMakeScene.pendingData = GameHelper.toText(resp);
                } else {
                    ActorRegistry.responseBlob = GameHelper.toText(resp);
                }
            }
            runState(0);
        }
    }

    private static boolean shouldUpdate(byte[] data) {
        boolean result = true;
        if (!ActorRegistry.isOffline() && (ActorRegistry.flagA || ActorRegistry.flagB)) {
            int e1 = ByteUtils.readInt(data, 0);
            int e2 = ByteUtils.readInt(data, 4);
            EventTable events = ActorRegistry.eventTable;
            // only an older local table (by version, then size) needs an update
            if (events.version < 0 || events.totalSize < 0 || events.version > e1
                    || (events.version == e1 && events.totalSize >= e2)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private static byte[] extractEntry(byte[] data, int index) {
        byte[] entry = null;
        if (ByteUtils.readByte(data, 2) == 0 && index < ByteUtils.readUnsignedByte(data, 3)) {
            int pos = index * 4 + 4;
            if (index < 0 || data.length - pos < 8) {
                return null;
            }
            int start = ByteUtils.readInt(data, pos);
            int end = ByteUtils.readInt(data, pos + 4);
            if (start < 0 || end < start || end > data.length) {
                return null;
            }
            int len = end - start;
            entry = new byte[len];
            ByteUtils.copyArray(entry, 0, data, start, len);
        }
        return entry;
    }

    public static int getStatusCode() {
        return retryCount;
    }

    public static int getErrorCode() {
        return cursor;
    }

    public static void openStoreLink() {
        MtxLauncher.sendCommand(ServerUtil.getRankingUrl(ArenaBattle.arenaType));
    }

    public static void openHelpPage() {
        MtxLauncher.sendCommand(ServerUtil.getContentsUrl());
    }

    private static int pollRequestState() {
        int state = 0;
        if (response != null) {
            state = response.getState();
            if (state == 1) {
                int now = (int)(ByteUtils.currentTimeMillis() / 1000L);
                if (now - byteOffset >= 60 || now - byteOffset < 0) {
                    setMessage(2, messages[0], null);
                }
            }
        }
        return state;
    }

    private static void runVersionCheck() {
        if (step == 0) {
            startConnection((String)null);
            step++;
        } else if (step == 1) {
            int mode = connectMode;
            if (mode == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (mode == 4) {
                setMessage(1, messages[7], null);
            } else if (mode == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (mode == -2) {
                setMessage(1, messages[1], null);
            } else if (mode == -3) {
                setMessage(1, messages[1], null);
            } else if (mode == -4) {
                if (!ActorRegistry.isDataValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1997;
                    runState(0);
                } else if (!ActorRegistry.isConfigValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1998;
                    runState(0);
                } else {
                    step = 0;
                    setMessage(2, messages[0], null);
                }
            } else if (mode == 2) {
                if (GameHelper.getFlag(9) != 255) {
                    isPaused = true;
                } else {
                    if (ActorRegistry.hasVersionFile()) {
                        byte[] verText = ActorRegistry.readFile("ver.txt");
                        byte[] verBin = ActorRegistry.readFile("ver.bin");
                        if (verText == null) {
                            ActorRegistry.queueError(ActorRegistry.errorCodes[0]);
                            return;
                        }
                        int verValue = verBin != null ? ByteUtils.readInt(verBin, 0) : verText[0] - 48;
                        if (shortBuffer[0] > verValue) {
                            isPaused = true;
                            runState(0);
                            return;
                        }
                    }
                    isPaused = false;
                }
                runState(0);
            }
        }
    }

    private static void runCommonDownload() {
        int localExtraStep = extraStep;
        if (step == 0) {
            new File(ActorRegistry.getStorageDir(), "common.bin").delete();
            ActorRegistry.clearCaches();
            ActorRegistry.resetDownloads();
            startConnection("common.bin");
            step++;
        } else if (step == 1) {
            int mode = connectMode;
            if (mode == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (mode == 4) {
                setMessage(1, messages[7], null);
            } else if (mode == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (mode == -2) {
                setMessage(1, messages[1], null);
            } else if (mode == -3) {
                setMessage(1, messages[1], null);
            } else if (mode == -4) {
                if (!ActorRegistry.isDataValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1997;
                    runState(0);
                } else if (!ActorRegistry.isConfigValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1998;
                    runState(0);
                } else {
                    step = 0;
                    setMessage(2, messages[0], null);
                }
            } else if (mode == 2) {
                localExtraStep++;
                isPaused = false;
                extraStep = localExtraStep;
                lastMode = 100;
                GameHelper.setFlag(9, 255);
                byte[] data = ServerUtil.buildCompressedNames();
                if (data == null) {
                    runState(0);
                } else if (!GameHelper.verifyBlock(data, data.length)) {
                    runState(0);
                } else {
                    byte[] header = new byte[4];
                    GameHelper.writeInt(header, 0, ActorRegistry.getSeedValue());
                    GameHelper.writeSize(header, 39, 4);
                    ActorRegistry.saveVersion();
                    runState(0);
                }
            }
        }
    }

    private static void runTimeSync() {
        if (step == 0) {
            sendRequest("gettime", ServerUtil.encodeUtf8("osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1"));
            step++;
        } else if (step == 1) {
            int polled = pollRequestState();
            if (polled == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (polled == 4) {
                setMessage(1, messages[7], null);
            } else if (handleResponse() == 2) {
                runState(210);
            }
        }
    }

    private static void runArenaSync() {
        if (step == 0) {
            if (GameHelper.getFlag(35) == 0) {
                retryCount = 0;
                step++;
            } else {
                applyDownloadedFiles();
                runState(0);
            }
        } else if (step == 1) {
            if (retryCount != 0) {
                setMessage(2, messages[11], null);
            } else {
                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                byte[] bs1 = ServerUtil.buildFidRequest(query + "&fid=30,31,32,250", false);
                if (bs1 == null || bs1.length < 4 || (bs1[3] & 0xff) < 4 || bs1.length < (bs1[3] & 0xff) * 4 + 8) {
                    ActorRegistry.queueError(ActorRegistry.errorCodes[0]);
                    return;
                }
                int count = bs1[3] & 0xff;
                int[] offsets = new int[count + 1];
                for (int i = 0; i < count + 1; i++) {
                    offsets[i] = (bs1[i * 4 + 4] & 0xff) << 24 | (bs1[i * 4 + 5] & 0xff) << 16 | (bs1[i * 4 + 6] & 0xff) << 8 | bs1[i * 4 + 7] & 0xff;
                }
                for (int i = 0; i < 4; i++) {
                    if (offsets[i] < 0 || offsets[i + 1] < offsets[i] || offsets[i + 1] > bs1.length) {
                        ActorRegistry.queueError(ActorRegistry.errorCodes[0]);
                        return;
                    }
                }
                MessageBuffers.setFifthBuffer(bs1, offsets[0], offsets[1] - offsets[0]);
                MessageBuffers.setSixthBuffer(bs1, offsets[1], offsets[2] - offsets[1]);
                MessageBuffers.setSeventhBuffer(bs1, offsets[2], offsets[3] - offsets[2]);
                MessageBuffers.setEighthBuffer(bs1, offsets[3], offsets[4] - offsets[3]);
                applyDownloadedFiles();
                step++;
            }
        } else if (step == 2) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&size=";
            String q3 = q2 + "2";
            String q4 = q3 + "&id1=0,4";
            String q5 = q4 + "&id2=6,35";
            step++;
            byte[] bs1 = ServerUtil.buildSizeRequest(q5);
            MessageBuffers.setFourthBuffer(bs1, bs1.length);
            step++;
        } else if (step == 4) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&size=";
            String q3 = q2 + "2";
            String q4 = "&id1=";
            String q5 = "&id2=";
            for (int i = 0; i < 6; i++) {
                q4 = q4 + MonsterSelectScene.selectTable[i][0];
                q5 = q5 + MonsterSelectScene.selectTable[i][1];
                if (i != 5) {
                    q4 = q4 + ",";
                    q5 = q5 + ",";
                }
            }
            String q6 = q3 + q4;
            String q7 = q6 + q5;
            step++;
            byte[] bs1 = ServerUtil.buildSizeRequest(q7);
            MessageBuffers.setThirdBuffer(bs1, bs1.length);
            step++;
        } else if (step == 6) {
            SparseTable sparse = ActorRegistry.sparseTable;
            byte[] bs1 = new byte[sparse.size()];
            sparse.writeTo(bs1, 0);
            byte[] bs2 = new byte[273];
            for (int i = 0; i < 273; i++) {
                bs2[i] = 0;
            }
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&battlerank=0";
            String q3 = q2 + "&tryrank=0";
            String q4 = q3 + "&battlepoint=0";
            String q5 = q4 + "&needbattlepoint=0";
            String q6 = ActorRegistry.isOffline() ? q5 + "&flag=1" : q5 + "&flag=0";
            String q7 = q6 + "&flag=0";
            String q8 = q7 + "&binary=";
            String q9 = q8 + encodeUrlSafe(bs2);
            String q10 = q9 + "&orb=";
            sendRequest("getlowarenaparty", ServerUtil.encodeUtf8(q10 + encodeUrlSafe(bs1)));
            step++;
        } else if (step == 7) {
            if (handleResponse() == 2) {
                if (retryCount != 0) {
                    setMessage(2, messages[11], null);
                } else {
                    byte[] bs1 = response.getResponse();
                    MessageBuffers.setFirstBuffer(bs1, bs1.length);
                    step++;
                }
            }
        } else if (step == 8) {
            int[] ids = new int[3];
            int[] ids1 = new int[3];
            ByteStream.setBuffer(MessageBuffers.getFirstBuffer());
            ByteStream.skip(4);
            byte nameLen = ByteStream.readByte();
            String name = ByteStream.readStringUtf(ByteStream.position, nameLen);
            ByteStream.skip(nameLen);
            ByteStream.skip(ByteStream.readByte());
            ByteStream.skip(ByteStream.readByte());
            for (int i = 0; i < 3; i++) {
                ByteStream.skip(ByteStream.readByte());
                ids[i] = ByteStream.readShort();
                ids1[i] = ByteStream.readShort();
                ByteStream.skip(86);
            }
            ByteStream.release();
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q3 = query + "&bgid=25";
            String q4 = q3 + "&id1=";
            for (int i = 0; i < 3; i++) {
                q4 = q4 + ids[i];
                if (i != 2) {
                    q4 = q4 + ",";
                }
            }
            String q5 = q4 + "&id2=";
            for (int i = 0; i < 3; i++) {
                q5 = q5 + ids1[i];
                if (i != 2) {
                    q5 = q5 + ",";
                }
            }
            String q6 = q5 + "&id3=";
            for (int i = 0; i < 3; i++) {
                q6 = q6 + ids[i];
                if (i != 2) {
                    q6 = q6 + ",";
                }
            }
            String q7 = q6 + "&id4=";
            for (int i = 0; i < 3; i++) {
                q7 = q7 + ids1[i];
                if (i != 2) {
                    q7 = q7 + ",";
                }
            }
            String q8 = q7 + "&fid=-1";
            String q9 = q8 + "&otheruid=";
            String q10 = q9 + name;
            sendRequest("getcharapack", ServerUtil.encodeUtf8(ServerUtil.filterQueryParams(q10)));
            BattleFlow.queryString = q10;
            step++;
        } else if (step == 9) {
            if (handleResponse() == 2) {
                if (retryCount != 0) {
                    setMessage(2, messages[11], null);
                } else {
                    byte[] bs1 = ServerUtil.buildBattleRequest(BattleFlow.queryString, response.getResponse(), 3, 5);
                    MessageBuffers.setSecondBuffer(bs1, bs1.length);
                    runState(0);
                }
            }
        }
    }

    private static void applyDownloadedFiles() {
        byte[] data = MessageBuffers.getFifthBuffer();
        for (int i = 0; i < 2; i++) {
            byte[] blob = GameHelper.extractBlob(data, i, 0);
            if (blob == null) {
                ActorRegistry.queueError(ActorRegistry.errorCodes[0]);
                return;
            }
            ActorRegistry.slotEntries[i + 23].data = blob;
            ActorRegistry.slotEntries[i + 23].dataLength = GameHelper.blobLength(data, i, 0);
            QuestOrderScreen.stats[i + 23][0] = 1;
            QuestOrderScreen.stats[i + 23][1] = 0;
            QuestOrderScreen.stats[i + 23][2] = 0;
            QuestOrderScreen.stats[i + 23][3] = 0;
        }
        for (int i = 0; i < 2; i++) {
            byte[] blob = GameHelper.extractBlob(data, i, 1);
            if (blob == null) {
                ActorRegistry.queueError(ActorRegistry.errorCodes[0]);
                return;
            }
            ActorRegistry.slotEntries[i + 23].subData = blob;
            ActorRegistry.slotEntries[i + 23].loaded = true;
        }
    }

    private static void runQuestSync() {
        if (step == 0) {
            byte[] data = new byte[100];
            int area = QuestOrderScreen.selectedChar;
            ActorRegistry.dataCache.reset();
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&aid=";
            String q3 = q2 + area;
            String q4 = q3 + "&hr=";
            String q5 = q4 + CharacterTraits.slotK;
            String q6 = q5 + "&areaattainment=";
            String q7 = q6 + CharacterTraits.slotCounts[area];
            int offset = 0;
            for (int i = 0; i < 25; i++) {
                GameHelper.writeInt(data, offset, ActorRegistry.cellValues[area][i]);
                offset += 4;
            }
            String q8 = q7 + "&binary1=";
            sendRequest("getquestdata", ServerUtil.encodeUtf8(q8 + encodeUrlSafe(data)));
            isBusy = false;
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            int length = response.getResponseLength();
            if (!parseEntries(data)) {
                runState(0);
            } else {
                int idx = QuestOrderScreen.selectedChar;
                ActorRegistry.slotEntries[idx].data = data;
                ActorRegistry.slotEntries[idx].dataLength = length;
                QuestOrderScreen.setMode(1);
                if (ActorRegistry.remainingCount > 0) {
                    runState(10);
                } else {
                    runState(11);
                }
            }
        }
    }

}
