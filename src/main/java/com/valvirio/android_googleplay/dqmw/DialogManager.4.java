package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;
import app.game.HttpRequestTask;
import app.MathUtil;
import app.billing.CheckCallback;
import app.billing.PurchaseFlow;

/**
 * Each network handler runs in two steps. Step 0 builds the query and sends it, and step 1 does
 * nothing until handleResponse() returns 2, then reads the response. Response fields are read from
 * byte 3 onward.
 */
final class DialogManager {
    public static int currentScene;
    private static boolean isBusy;
    private static int lastState;
    private static long lastTime;
    private static boolean busy;
    private static int lastError;
    private static boolean isPaused;
    private static int extraStep;
    public static int savedVisitFlag;
    public static int flag2;
    public static boolean debugMode;
    public static boolean enableRetry;
    public static int changeCount;
    private static HttpRequestTask response;
    private static int requestCode;
    private static int step;
    public static short[] shortBuffer = new short[2];
    public static String[] messages = null;
    private static MenuButton[] buttons = null;

    /**
     * Step 0 starts the purchase flow with billingRequest mode 1. Step 1 calls update() while the
     * flow is busy, then picks state 503 for a valid purchase, 504 when purchases exist but none
     * is valid, and 505 when there are none.
     */
    private static void checkPurchase() {
        boolean enable = true;
        if (step != 0) {
            if (step != 1) {
                return;
            }
            if (ActorRegistry.purchaseFlow.isBusy()) {
                ActorRegistry.purchaseFlow.update();
            } else {
                if (ActorRegistry.purchaseFlow.connection.getPurchaseCount() > 0) {
                    if (ActorRegistry.purchaseFlow.hasValidPurchase()) {
                        if (ActorRegistry.purchaseFlow.getPurchasedProductId().equals(ActorRegistry.currentItem.productId)) {
                            // enableRetry is set true only when the valid purchase is for a
                            // product other than currentItem, and changeCount counts those cases.
                            enable = false;
                        }
                        enableRetry = enable;
                        runState(503);
                    } else {
                        runState(504);
                    }
                } else {
                    enableRetry = false;
                    runState(505);
                }
                if (enableRetry) {
                    changeCount++;
                }
            }
        } else if (ActorRegistry.isTrialVersion()) {
            setMessage(1, "体験版ではご利用になれません。", null);
        } else {
            ActorRegistry.billingRequest.mode = 1;
            ActorRegistry.purchaseFlow.start();
            step++;
        }
    }

    private static void buyItem() {
        if (step == 0) {
            if (ActorRegistry.isTrialVersion()) {
                setMessage(1, "体験版ではご利用になれません。", null);
                return;
            }
            SaveRecord saveRecord = ActorRegistry.currentItem;
            String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                    + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams()
                    + "&id1=" + saveRecord.id1 + "&id2=1" + "&id3=" + saveRecord.id3 + "&point=0"
                    + "&uniquekey=" + saveRecord.uniqueKey + "&block=";
            // The save block list is appended after "&block=" before the whole query is encoded.
            sendRequest("buyitem", ServerUtil.encode(query + getSaveBlockList()));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            response.getResponse();
            ActorRegistry.refreshSaveData();
            runState(504);
            SaveRecord saveRecord2 = ActorRegistry.currentItem;
            int flags = saveRecord2.price;
            String name = saveRecord2.itemName;
            // Reports the item price and name as a JPY amount, after the save data is refreshed.
            it.dorlatro.sdk.a.h event = new it.dorlatro.sdk.a.h(name, flags, "JPY");
            new it.dorlatro.sdk.a.i(event).start();
        }
    }

    /**
     * Reaches the same 503, 504 and 505 decision as checkPurchase, but starts with a purchase
     * query through CheckCallback. In debugMode it shows messages[35] instead of deciding.
     */
    private static void syncBilling() {
        boolean enable = true;
        if (step == 0) {
            if (ActorRegistry.isTrialVersion()) {
                setMessage(1, "体験版ではご利用になれません。", null);
            } else {
                PurchaseFlow purchase = ActorRegistry.purchaseFlow;
                purchase.state = 1;
                purchase.connection.query(new CheckCallback(purchase));
                step++;
            }
        } else if (step == 1) {
            if (ActorRegistry.purchaseFlow.isBusy()) {
                ActorRegistry.purchaseFlow.update();
            } else if (debugMode) {
                setMessage(1, messages[35], null);
            } else {
                if (ActorRegistry.purchaseFlow.connection.getPurchaseCount() > 0) {
                    if (ActorRegistry.purchaseFlow.hasValidPurchase()) {
                        if (ActorRegistry.purchaseFlow.getPurchasedProductId().equals(ActorRegistry.currentItem.productId)) {
                            enable = false;
                        }
                        enableRetry = enable;
                        runState(503);
                    } else {
                        runState(504);
                    }
                } else {
                    enableRetry = false;
                    runState(505);
                }
                if (enableRetry) {
                    changeCount++;
                }
            }
        }
    }

    private static void makeCharacter() {
        if (step == 0) {
            // In the trial version no request is sent, yet step still advances. Step 1 then
            // continues without calling handleResponse.
            if (!ActorRegistry.isTrialVersion()) {
                String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                        + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams()
                        + "&username=" + CharacterTraits.userName + "&farmname=" + CharacterTraits.farmName
                        + "&sex=" + CharacterTraits.sex + "&hairtype=" + CharacterTraits.hairType
                        + "&hairpalette=" + CharacterTraits.hairPalette + "&clothestype=" + CharacterTraits.clothesType
                        + "&clothespalette=";
                sendRequest("makecharacter", ServerUtil.encode(query + CharacterTraits.clothesPalette));
            }
            step++;
        } else if (step == 1 && (ActorRegistry.isTrialVersion() || handleResponse() == 2)) {
            // After a response, scene 115 continues to state 161 and every other scene returns to
            // state 0.
            if (currentScene == 115) {
                runState(161);
            } else {
                runState(0);
            }
        }
    }

    private static void getMyVisitInfo() {
        if (step == 0) {
            if (!ActorRegistry.isTrialVersion()) {
                String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                        + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
                sendRequest("getmyvisitinfo", ServerUtil.encode(query));
            }
            step++;
        } else if (step != 1) {
        } else {
            // The trial version has no server data, so the counters are zeroed and lastIndex is
            // set to -1, just as the response path does.
            if (ActorRegistry.isTrialVersion()) {
                CharacterTraits.lastIndex = -1;
                CharacterTraits.selectedKind = 0;
                CharacterTraits.traitCount = 0;
                CharacterTraits.pendingSlot = 0;
                CharacterTraits.queuedCount = 0;
                CharacterTraits.visitTotal = 0;
                CharacterTraits.stepLimit = 0;
                CharacterTraits.accumulator = 0;
                CharacterTraits.upperBound = 0;
                if (currentScene == 237) {
                    runState(8);
                } else if (FieldMap.isReady()) {
                    runState(6);
                } else {
                    runState(0);
                }
            } else if (handleResponse() == 2) {
                byte[] data = response.getResponse();
                CharacterTraits.lastIndex = -1;
                CharacterTraits.selectedKind = ByteUtils.readInt(data, 3);
                CharacterTraits.traitCount = ByteUtils.readInt(data, 7);
                CharacterTraits.pendingSlot = ByteUtils.readInt(data, 11);
                CharacterTraits.queuedCount = ByteUtils.readInt(data, 15);
                CharacterTraits.visitTotal = ByteUtils.readInt(data, 19);
                short recordCount = ByteUtils.readUnsignedByte(data, 23);
                // The count comes straight from the response and is rejected before any record is
                // copied if typeBytes cannot hold it.
                if (recordCount > CharacterTraits.typeBytes.length) {
                    CharacterTraits.stepLimit = 0;
                    ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                    runState(0);
                    return;
                }
                CharacterTraits.stepLimit = recordCount;
                // Each record is copied whole, header included, into its own array.
                int offset = 24;
                // each record is a 16-byte header followed by the body size stored at +12
                for (int i = 0; i < CharacterTraits.stepLimit; i++) {
                    int size = recordSize(data, offset, 16, 12);
                    if (size < 0) {
                        // Only the records fully copied so far stay counted. The failing record
                        // and any after it are dropped.
                        CharacterTraits.stepLimit = i;
                        ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                        runState(0);
                        return;
                    }
                    CharacterTraits.typeBytes[i] = new byte[size];
                    ByteUtils.copy(CharacterTraits.typeBytes[i], 0, data, offset, size);
                    offset += size;
                }
                // At least one byte must follow the records, because it holds the count of the
                // next group.
                if (offset >= data.length) {
                    ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                    runState(0);
                    return;
                }
                CharacterTraits.upperBound = CharacterTraits.accumulator = ByteUtils.readUnsignedByte(data, offset);
                int recordOffset = offset + 1;
                // All five slots are visited, so slots at or past the count are left null rather
                // than keeping older data.
                for (int i2 = 0; i2 < 5; i2++) {
                    CharacterTraits.colorBytes[i2] = null;
                    if (i2 < CharacterTraits.upperBound) {
                        int size = recordSize(data, recordOffset, 16, 12);
                        if (size < 0) {
                            ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                            runState(0);
                            return;
                        }
                        CharacterTraits.colorBytes[i2] = new byte[size];
                        ByteUtils.copy(CharacterTraits.colorBytes[i2], 0, data, recordOffset, size);
                        // Byte 21 of the record holds the name length. The name always starts at
                        // byte 22, whatever that length is.
                        int fieldOffset = recordOffset + 16 + 5;
                        recordOffset += size;
                        short nameLength = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        CharacterTraits.labels[i2] = ServerUtil.readString(data, fieldOffset, nameLength);
                        // Skips the 10-byte name slot, then the farm-name length byte and its
                        // 10-byte slot, landing on byte 43. Bytes 43 to 47 are where addFavorite
                        // writes sex, hair type, hair palette, clothes type and clothes palette.
                        fieldOffset += 10 + 11;
                        CharacterTraits.slotX2[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        CharacterTraits.slotY2[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        CharacterTraits.slotZ2[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        CharacterTraits.slotAA[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        CharacterTraits.slotAB[i2] = ByteUtils.readUnsignedByte(data, fieldOffset + 1);
                    }
                }
                if (currentScene == 237) {
                    runState(8);
                } else if (currentScene == 115) {
                    // Downloaded files are applied only when the map is ready, while prepareScene
                    // runs either way.
                    if (FieldMap.isReady()) {
                        applyDownloadedFiles();
                    }
                    ActorRegistry.prepareScene();
                    runState(90);
                } else if (FieldMap.isReady()) {
                    runState(6);
                } else {
                    runState(0);
                }
            }
        }
    }

    private static void getAnotherSaveBlock() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                    + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
            sendRequest("getanothersaveblock", ServerUtil.encode(query + "&nuid=" + VisitController.targetNuid + "&block=0,2,35,5,16,6,13,65,66,67,68,69,210,211,212,213,214,215,216,217,218,219,220,221,222,223,224,225,226,227,228,229,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,7,17,150,151,8,18,9"));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            // The five shorts at offsets 3, 5, 7, 9 and 11 go into indexes 4 down to 0, in reverse
            // order.
            VisitController.levels[VisitController.currentSlot][4] = ByteUtils.readShort(data, 3);
            VisitController.levels[VisitController.currentSlot][3] = ByteUtils.readShort(data, 5);
            VisitController.levels[VisitController.currentSlot][2] = ByteUtils.readShort(data, 7);
            VisitController.levels[VisitController.currentSlot][1] = ByteUtils.readShort(data, 9);
            VisitController.levels[VisitController.currentSlot][0] = ByteUtils.readShort(data, 11);
            // Each of the five values is capped at 99.
            if (VisitController.levels[VisitController.currentSlot][0] > 99) {
                VisitController.levels[VisitController.currentSlot][0] = 99;
            }
            if (VisitController.levels[VisitController.currentSlot][1] > 99) {
                VisitController.levels[VisitController.currentSlot][1] = 99;
            }
            if (VisitController.levels[VisitController.currentSlot][2] > 99) {
                VisitController.levels[VisitController.currentSlot][2] = 99;
            }
            if (VisitController.levels[VisitController.currentSlot][3] > 99) {
                VisitController.levels[VisitController.currentSlot][3] = 99;
            }
            if (VisitController.levels[VisitController.currentSlot][4] > 99) {
                VisitController.levels[VisitController.currentSlot][4] = 99;
            }
            VisitController.records[VisitController.currentSlot] = null;
            VisitController.records[VisitController.currentSlot] = new StateDecoder();
            // The remaining data starts at byte 13, directly after the five two-byte values.
            VisitController.records[VisitController.currentSlot].parseAt(data, 13);
            runState(0);
            BattleCommands.clearMessages();
            BattleCommands.showMessages(1907, 1908, 1909);
        }
    }

    private static void getNuidVisitInfo() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                    + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
            sendRequest("getnuidvisitinfo", ServerUtil.encode((query + "&nuid=") + VisitController.targetNuid));
            step++;
        } else if (step != 1 || handleResponse() != 2) {
        } else {
            byte[] data = response.getResponse();
            VisitController.headers[VisitController.currentSlot] = null;
            VisitController.headers[VisitController.currentSlot] = new byte[17];
            if (VisitController.headers[VisitController.currentSlot] == null) {
                ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                runState(0);
            } else {
                ByteUtils.copy(VisitController.headers[VisitController.currentSlot], 0, data, 3, 17);
                // Byte 19 is both the last byte of the 17-byte header copied from bytes 3 to 19
                // and the count of entries that follow from byte 20.
                short count = ByteUtils.readUnsignedByte(data, 19);
                int i = 20;
                for (int i2 = 0; i2 < 5; i2++) {
                    VisitController.entries[VisitController.currentSlot][i2] = null;
                    if (i2 < count) {
                        // These entries use a 12-byte header with the body length at +8.
                        int i3 = recordSize(data, i, 12, 8);
                        if (i3 < 0) {
                            ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                            runState(0);
                            return;
                        }
                        VisitController.entries[VisitController.currentSlot][i2] = new byte[i3];
                        if (VisitController.entries[VisitController.currentSlot][i2] == null) {
                            ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                            runState(0);
                            return;
                        }
                        ByteUtils.copy(VisitController.entries[VisitController.currentSlot][i2], 0, data, i, i3);
                        i += i3;
                    } else {
                        // Unused slots get a one-byte array here, not null.
                        VisitController.entries[VisitController.currentSlot][i2] = new byte[1];
                    }
                }
                BattleCommands.clearMessages();
                // The message shown depends on whether requestCode is 163.
                if (requestCode == 163) {
                    BattleCommands.showMessages(1910, 0, 0);
                } else {
                    BattleCommands.showMessages(1912, 0, 0);
                }
                runState(0);
            }
        }
    }

    /**
     * Returns header plus body length, or -1 when fewer than header bytes remain at offset, or
     * when the stored body length is negative or runs past the end of data. The length int at
     * offset + sizeAt lies inside the header for both callers (12 + 4 = 16, 8 + 4 = 12). Example:
     * header 16 and body 40 give 56, so the next record starts 56 bytes later.
     */
    private static int recordSize(byte[] data, int offset, int header, int sizeAt) {
        if (offset < 0 || data.length - offset < header) {
            return -1;
        }
        int body = ByteUtils.readInt(data, offset + sizeAt);
        if (body < 0 || body > data.length - offset - header) {
            return -1;
        }
        return body + header;
    }

    private static void deleteFavorite() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                    + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
            // The nuid is the first int of the stored record, which is where addFavorite writes
            // it.
            int nuid = ByteUtils.readInt(CharacterTraits.typeBytes[MenuState.pendingIndex], 0);
            sendRequest("deletefavorite", ServerUtil.encode((query + "&nuid=") + nuid));
            step++;
        } else if (step != 1 || handleResponse() != 2) {
        } else {
            CharacterTraits.typeBytes[MenuState.pendingIndex] = null;
            CharacterTraits.stepLimit--;
            // Closes the gap by shifting later entries down one. For pendingIndex 1, entries 2, 3
            // and 4 move to 1, 2 and 3, and index 4 ends null.
            for (int i = MenuState.pendingIndex; i < 4; i++) {
                CharacterTraits.typeBytes[i] = CharacterTraits.typeBytes[i + 1];
                CharacterTraits.typeBytes[i + 1] = null;
            }
            runState(0);
            BattleCommands.closeList();
            BattleCommands.resetWindows();
            BattleCommands.openWindow(442, false);
            BattleCommands.setCursor(442, 7, 0);
            BattleCommands.playSoundEffect(BattleCommands.getSoundEffect(34));
        }
    }

    private static void userVisit() {
        if (step == 0) {
            GameHelper.updateConnection();
            // When not connected nothing is sent and step stays 0, so the next call tries again.
            if (GameHelper.isConnected()) {
                if (ActorRegistry.isTrialVersion()) {
                    setMessage(1, "体験版ではご利用になれません。", null);
                } else {
                    // The visit flag and the save are backed up before sending. flag2 is sent with
                    // the request and cleared only after a response arrives.
                    savedVisitFlag = CharacterTraits.pendingVisitFlag;
                    GameHelper.backupSave();
                    // The target is marked visited before the request goes out, so the mark is in
                    // place even if no response ever arrives.
                    VisitController.markVisited(VisitController.targetNuid);
                    String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                            + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
                    String str = query + "&nuid=" + VisitController.targetNuid + "&visitct=" + CharacterTraits.queuedCount
                            + "&anblock=0,2,35,5,16,6,13,65,66,67,68,69,210,211,212,213,214,215,216,217,218,219,220,221,222,223,224,225,226,227,228,229,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,7,17,150,151,8,18,9,34,39"
                            + "&block=" + getSaveBlockList() + "&flag2=";
                    sendRequest("uservisit", ServerUtil.encode(str + flag2));
                    step++;
                }
            }
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            flag2 = 0;
            ActorRegistry.refreshSaveData();
            parseConfigBlock(data);
            runState(0);
        }
    }

    /**
     * Same request and response handling as userVisit, except that the target is not marked
     * visited.
     */
    private static void userVisitAlt() {
        if (step == 0) {
            GameHelper.updateConnection();
            if (GameHelper.isConnected()) {
                if (ActorRegistry.isTrialVersion()) {
                    setMessage(1, "体験版ではご利用になれません。", null);
                } else {
                    savedVisitFlag = CharacterTraits.pendingVisitFlag;
                    GameHelper.backupSave();
                    String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                            + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
                    String str = query + "&nuid=" + VisitController.targetNuid + "&visitct=" + CharacterTraits.queuedCount
                            + "&anblock=0,2,35,5,16,6,13,65,66,67,68,69,210,211,212,213,214,215,216,217,218,219,220,221,222,223,224,225,226,227,228,229,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,7,17,150,151,8,18,9,34,39"
                            + "&block=" + getSaveBlockList() + "&flag2=";
                    sendRequest("uservisit", ServerUtil.encode(str + flag2));
                    step++;
                }
            }
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            flag2 = 0;
            ActorRegistry.refreshSaveData();
            parseConfigBlock(data);
            runState(0);
        }
    }

    private static void addFavorite() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                    + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
            sendRequest("addfavorite", ServerUtil.encode(query + "&nuid=" + VisitController.favoriteNuid + "&nuid2=" + VisitController.favoriteNuid2));
            step++;
        } else if (step != 1 || handleResponse() != 2) {
        } else {
            StateDecoder stateDecoder = VisitController.favoriteRecord;
            byte[] record = new byte[51];
            StateDecoder favorite = VisitController.favoriteRecord;
            // favorite entry layout: nuid, two empty ids, header fields, name, farm name and looks
            GameHelper.writeInt(record, 0, VisitController.favoriteNuid);
            GameHelper.writeInt(record, 4, -1);
            GameHelper.writeInt(record, 8, -1);
            // Offset 12 is where recordSize reads the body length. 35 body bytes plus the 16-byte
            // header gives exactly the 51 bytes of this record, so it has the same shape as the
            // records read in getMyVisitInfo.
            GameHelper.writeInt(record, 12, 35);
            GameHelper.writeByte(record, 16, 28);
            GameHelper.writeInt(record, 17, 29);
            byte[] nameBytes = ServerUtil.toBytes(favorite.name);
            int length = ServerUtil.toBytes(favorite.name).length;
            GameHelper.writeByte(record, 21, length);
            // The name goes at byte 22 and the farm name at byte 33, each directly after its
            // length byte.
            ByteUtils.copy(record, 22, nameBytes, 0, length);
            byte[] farmNameBytes = ServerUtil.toBytes(favorite.farmName);
            int length2 = ServerUtil.toBytes(favorite.farmName).length;
            GameHelper.writeByte(record, 32, length2);
            ByteUtils.copy(record, 33, farmNameBytes, 0, length2);
            GameHelper.writeByte(record, 43, favorite.sex);
            GameHelper.writeByte(record, 44, favorite.hairType);
            GameHelper.writeByte(record, 45, favorite.hairPalette);
            GameHelper.writeByte(record, 46, favorite.clothesType);
            GameHelper.writeByte(record, 47, favorite.clothesPalette);
            GameHelper.writeByte(record, 48, favorite.faceType);
            GameHelper.writeByte(record, 49, favorite.facePalette);
            record[50] = 0;
            if (currentScene == 235) {
                // In scene 235 the record is appended at stepLimit and the count grows. Otherwise
                // it overwrites the entry at replaceIndex and the count stays the same.
                CharacterTraits.typeBytes[CharacterTraits.stepLimit] = record;
                CharacterTraits.stepLimit++;
                BattleCommands.showMessagesWithArgs(1958, 0, 0);
                BattleCommands.messageArgs[0] = "";
                BattleCommands.messageArgs[0] = VisitController.favoriteRecord.name;
                runState(0);
                GameHelper.setNextMenu(35, 0);
            } else {
                CharacterTraits.typeBytes[VisitController.replaceIndex] = null;
                CharacterTraits.typeBytes[VisitController.replaceIndex] = record;
                BattleCommands.showMessagesWithArgs(1958, 1922, 0);
                BattleCommands.messageArgs[0] = "";
                BattleCommands.messageArgs[0] = VisitController.favoriteRecord.name;
                runState(0);
                GameHelper.setNextMenu(0, 0);
            }
            BattleCommands.playSoundEffect(BattleCommands.getSoundEffect(9));
        }
    }

    private static void getSprinkLept() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                    + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
            sendRequest("getsprinklept", ServerUtil.encode(query));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            byte[] stamp = new byte[4];
            // This key is later sent as deluniquekey by deleteSprinkLept.
            VisitController.sprinkleKey = ByteUtils.readInt(data, 3);
            CharacterTraits.readSprinkle(VisitController.sprinkleSlot, data);
            GameHelper.readSaveBlock(stamp, 12 + 6, 4);
            CharacterTraits.adjustment = GameHelper.convertTime(ByteUtils.readInt(stamp, 0));
            runState(171);
        }
    }

    private static void deleteSprinkLept() {
        if (step == 0) {
            if (ActorRegistry.isTrialVersion()) {
                setMessage(1, "体験版ではご利用になれません。", null);
            } else {
                ActorRegistry.showMessage(39);
                String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                        + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
                sendRequest("deletesprinklept", ServerUtil.encode(query + "&deluniquekey=" + VisitController.sprinkleKey + "&block=" + getSaveBlockList()));
                step++;
            }
        } else if (step == 1 && handleResponse() == 2) {
            ActorRegistry.refreshSaveData();
            VisitController.sprinkleUpdated = true;
            runState(0);
        }
    }

    private static void setSprinkLept() {
        if (step == 0) {
            byte[] stamp = new byte[4];
            byte heartType = CharacterTraits.chosenTypes[VisitController.sprinkleSlot];
            // Reads 4 bytes of the save block at offset 18 (12 + 6) as an int and passes it
            // through convertTime, the same way getSprinkLept does.
            GameHelper.readSaveBlock(stamp, 12 + 6, 4);
            VisitController.sprinkleStamp = GameHelper.convertTime(ByteUtils.readInt(stamp, 0));
            byte[] heartTable = ActorRegistry.loadFile("HeartType2.bin");
            // Without the table the exchange ends before any request is sent.
            if (heartTable == null) {
                ActorRegistry.showMessage(ActorRegistry.messageIds[0]);
                runState(0);
                return;
            }
            String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                    + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
            // HeartType2.bin holds two bytes per heart type, read as signed Java bytes. For
            // example, heart type 3 uses bytes 6 and 7.
            String request = query + "&nuid=" + CharacterTraits.selectedKind
                    + "&param1=" + ((int) heartTable[heartType * 2]) + "&value1=4"
                    + "&param2=" + ((int) heartTable[(heartType * 2) + 1]) + "&value2=4";
            // the heart type raises two parameters; keep their combined bonus
            int firstParam = heartTable[heartType * 2] - 1;
            int secondParam = heartTable[(heartType * 2) + 1] - 1;
            // The table bytes are sent unchanged but used minus one as indexes into the param
            // table. paramBonus ends as the sum of both table values.
            short firstBonus = (short) (CharacterTraits.paramBonus = GameHelper.getParamTable()[firstParam]);
            CharacterTraits.paramBonus = GameHelper.getParamTable()[secondParam] + firstBonus;
            sendRequest("setsprinklept", ServerUtil.encode(request));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            VisitController.sprinkleUpdated = true;
            // The success counter stops at 999999.
            VisitController.counters[1] = MathUtil.min(VisitController.counters[1] + 1, 999999);
            runState(0);
        }
    }

    private static void getVisitInfo() {
        if (step == 0) {
            GameHelper.updateConnection();
            if (GameHelper.isConnected()) {
                String query = "uid=" + ServerUtil.getUid() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getModelId() + "&binid=" + ServerUtil.getBinaryId()
                        + "&appver=" + ServerUtil.getAppVersion() + "&gp=1" + ServerUtil.getExtraParams();
                String str = (query + "&nuid=") + VisitController.targetNuid;
                String str2 = str + "&nuid2=";
                // Builds nuid2 as three comma-separated ids. The first two get a trailing comma
                // and the third is appended without one, so the ids 7, 8 and 9 give "7,8,9".
                for (int i = 0; i < 2; i++) {
                    str2 = str2 + VisitController.visitNuids[i] + ",";
                }
                sendRequest("getvisitinfo", ServerUtil.encode(str2 + VisitController.visitNuids[2]));
                step++;
            }
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            VisitController.visitedNuid = ByteUtils.readInt(data, 3);
            // Response layout: visited nuid at byte 3, name length at byte 7, name bytes from byte
            // 8.
            short nameLength = ByteUtils.readUnsignedByte(data, 7);
            VisitController.visitedName = "";
            VisitController.visitedName = ServerUtil.decodeString(data, 8, nameLength);
            // In scene 242 the visited user becomes the next target.
            if (currentScene == 242) {
                VisitController.targetNuid = VisitController.visitedNuid;
                runState(174);
            } else {
                runState(0);
            }
        }
    }
}
