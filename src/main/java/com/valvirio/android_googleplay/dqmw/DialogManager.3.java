package com.valvirio.android_googleplay.dqmw;

import com.a.game.GameActivity;
import app.game.ByteUtils;
import app.game.HttpRequestTask;

// Builds the server requests for duels, login, the license bonus and purchases, and handles the replies.
final class DialogManager {
    public static int cursorIndex;
    public static String[] messages = null;

    public static short[] shortBuffer = new short[2];
    public static boolean debugMode;
    public static boolean deviceChanged;
    public static int changeCount;
    public static boolean bonusFlag;

    private static HttpRequestTask response;
    /**
     * 0 means a request is to be sent, and 1 means its reply is awaited. handleResponse puts it
     * back to 0 when a resend is needed.
     */
    private static int step;
    public static int indexB;
    private static int requestCode;
    private static int resultCode;
    /**
     * This is shared by every request; it is only ever incremented here, never reset.
     */
    private static int retryCount;
    public static int lastState;
    private static int savedSlotA;
    private static int savedSlotB;
    private static int lastHttpCode;
    private static long lastTime;
    private static boolean isBusy;
    private static int attempts;
    private static String errorText;

    // Names of the three party members, then 45 shorts per member; empty slots are zero / 0xFFFF.
    private static byte[] buildTeamPayload2() {
        // 417 bytes in all. The 3 × 45 shorts take 270 bytes, leaving 147 for the three name
        // length bytes and the name bytes, so the three UTF-8 names together fit in 144 bytes.
        byte[] data = new byte[417];
        int offset = 0;
        PartyData party = ActorRegistry.party;

        // Members are packed in party order, so an empty id of 255 between two members leaves no
        // gap. All zero-length entries come after the present members.
        int memberCount = 0;
        for (int i = 0; i < 3; i++) {
            if (party.partyIds[i] != 255) {
                if (i < 3) {
                    PendingRequest member = ActorRegistry.members[party.partyIds[i]];
                    int nameLen = DeviceInfo.encodeUtf8(member.text).length;
                    byte[] nameBytes = DeviceInfo.encodeUtf8(member.text);
                    // Each name is written as a one-byte length followed by its UTF-8 bytes.
                    Util.writeByte(data, offset++, nameLen);
                    for (int j = 0; j < nameLen; j++) {
                        Util.writeByte(data, offset++, nameBytes[j]);
                    }
                } else {
                    Util.writeByte(data, offset++, 0);
                }
                memberCount++;
            }
        }
        // Missing members get a zero length byte, so there are always exactly three name entries.
        while (memberCount < 3) {
            Util.writeByte(data, offset++, 0);
            memberCount++;
        }

        // Each member gets 45 shorts: nine values, four skill slots, twenty stats, valueY, the
        // level, and five skill ids as low/high pairs (9 + 4 + 20 + 1 + 1 + 10).
        int slotCount = 0;
        for (int i = 0; i < 3; i++) {
            if (party.partyIds[i] != 255) {
                if (i < 3) {
                    PendingRequest member = ActorRegistry.members[party.partyIds[i]];
                    Util.writeShort(data, offset, member.source.valueG);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueH);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueI);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueJ);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueL);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueN);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueO);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueP);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueQ);
                    offset += 2;
                    for (int j = 0; j < 4; j++) {
                        Util.writeShort(data, offset, member.source.skillSlots[j].getId());
                        offset += 2;
                    }
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_1));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_2));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_3));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_4));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_5));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_6));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_7));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_8));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_9));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_10));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_11));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_12));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_13));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_14));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_15));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_16));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_17));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_18));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_19));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getStat(ItemData.VALUE_20));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.valueY);
                    offset += 2;
                    // The level is taken from partyLevels by the slot index i, not by the packed
                    // position.
                    Util.writeShort(data, offset, party.partyLevels[i]);
                    offset += 2;
                    for (int j = 0; j < 5; j++) {
                        int skillKey = member.source.skillIds[j];
                        int hi;
                        int lo;
                        // A skill id of -1 is written as -1 for both halves, i.e. 0xFFFF twice.
                        if (skillKey != -1) {
                            lo = BitUtil.getLow(skillKey);
                            hi = BitUtil.getHigh(skillKey);
                        } else {
                            hi = -1;
                            lo = -1;
                        }
                        Util.writeShort(data, offset, lo);
                        offset += 2;
                        Util.writeShort(data, offset, hi);
                        offset += 2;
                    }
                } else {
                    for (int j = 0; j < 45; j++) {
                        Util.writeShort(data, offset, 65535);
                        offset += 2;
                    }
                }
                slotCount++;
            }
        }
        // Missing members are padded with 45 × 0xFFFF, so the stat block is always 270 bytes.
        while (slotCount < 3) {
            for (int j = 0; j < 45; j++) {
                Util.writeShort(data, offset, 65535);
                offset += 2;
            }
            slotCount++;
        }

        return data;
    }

    /**
     * This is a two-step request. Step 0 sends; step 1 is called repeatedly until handleResponse
     * returns 2, and then the flow returns to state 0. A reply type of 4 skips saving. Otherwise
     * the texts from byte 3 are stored with the duel points as map id, and the record is saved.
     */
    private static void requestDuelReward() {
        if (step == 0) {
            String req = "uid=" + DeviceInfo.getDeviceKey() + "&osver=" + DeviceInfo.getOsVersion()
                    + "&modelid=" + DeviceInfo.getDeviceModel() + "&binid=" + DeviceInfo.getSecondaryKey()
                    + "&appver=" + DeviceInfo.getSessionId() + "&gp=" + 1
                    + DeviceInfo.buildStatsQuery() + "&hostid=";
            req = req + DuelFlowController.groupId;
            req = req + "&duelpoint=";
            req = req + ActorRegistry.party.battles;
            sendRequest("getduelreward", DeviceInfo.encodeUtf8(req));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type != 4) {
                    ActorRegistry.saveData.setMapId(ActorRegistry.party.battles);
                    var saveData = ActorRegistry.saveData;
                    byte[] body = response.getResponse();
                    response.getResponseLength();
                    saveData.readTexts(body, 3);
                    ActorRegistry.saveDuelRecord();
                }
                runState(0);
            }
        }
    }

    /**
     * The packet buffer is sent as binary and the serialized table as orb, both URL-safe encoded.
     * A reply type of 4 is ignored. Otherwise the slot data from byte 3 is parsed, tagged with the
     * group id and saved.
     */
    private static void requestDuelUserData() {
        if (step == 0) {
            var slot = ActorRegistry.table;
            var buffer = new byte[slot.size()];
            slot.writeTo(buffer, 0);
            String req = "uid=" + DeviceInfo.getDeviceKey() + "&osver=" + DeviceInfo.getOsVersion()
                    + "&modelid=" + DeviceInfo.getDeviceModel() + "&binid=" + DeviceInfo.getSecondaryKey()
                    + "&appver=" + DeviceInfo.getSessionId() + "&gp=" + 1
                    + DeviceInfo.buildStatsQuery() + "&hostid=";
            req = req + DuelFlowController.groupId;
            req = req + "&binary=";
            req = req + encodeUrlSafe(DuelFlowController.packetBuffer);
            req = req + "&orb=";
            req = req + encodeUrlSafe(buffer);
            sendRequest("getdueluserdatahost", DeviceInfo.encodeUtf8(req));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type != 4) {
                    var slotReader = ActorRegistry.slotReader;
                    byte[] body = response.getResponse();
                    response.getResponseLength();
                    slotReader.parse(body, 3);
                    ActorRegistry.slotReader.setSlotId(DuelFlowController.groupId);
                    ActorRegistry.saveItems();
                }
                runState(0);
            }
        }
    }

    /**
     * This looks up playerId and puts the result at the front of the party. Reply byte 2 decides
     * the outcome: 2 means nothing is stored, 4 reads only one string for a message, and any other
     * value fills member 0.
     */
    private static void requestUserDataByNuid() {
        if (step == 0) {
            String req = "uid=" + DeviceInfo.getDeviceKey() + "&osver=" + DeviceInfo.getOsVersion()
                    + "&modelid=" + DeviceInfo.getDeviceModel() + "&binid=" + DeviceInfo.getSecondaryKey()
                    + "&appver=" + DeviceInfo.getSessionId() + "&gp=" + 1
                    + DeviceInfo.buildStatsQuery() + "&nuid=";
            sendRequest("getdueluserdatanuid", DeviceInfo.encodeUtf8(req + DuelFlowController.playerId));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type == 2) {
                    DuelFlowController.currentIndex = -1;
                } else if (type == 4) {
                    // This skips the length-prefixed field at byte 3 and two 4-byte fields, then
                    // one more length-prefixed string. The string stored in
                    // BattleCommands.values[0] therefore sits where the success branch reads the
                    // title. For example, if byte 3 is 5, the skipped string's length byte is at
                    // 17.
                    int offset = 3 + ByteUtils.readUnsignedByte(data, 3) + 1 + 4 + 4;
                    offset = offset + ByteUtils.readUnsignedByte(data, offset) + 1;
                    short nameLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    BattleCommands.values[0] = DeviceInfo.decodeUtf8(data, offset, nameLen);
                    DuelFlowController.currentIndex = -1;
                } else {
                    // With no current index, the party slots are cleared and a new slot is pushed.
                    // Otherwise the existing member is moved to the front. Either way the data
                    // lands at index 0.
                    if (DuelFlowController.currentIndex < 0) {
                        ActorRegistry.party.clearSlots();
                        ActorRegistry.slots4.pushSlot();
                        DuelFlowController.currentIndex = 0;
                    } else {
                        ActorRegistry.party.insertMemberAtFront(DuelFlowController.currentIndex);
                        ActorRegistry.slots4.moveToFront(DuelFlowController.currentIndex);
                        DuelFlowController.currentIndex = 0;
                    }

                    PartyData party = ActorRegistry.party;
                    int idx = DuelFlowController.currentIndex;
                    response.getResponseLength();
                    // This is the same layout as above. The name length is at 4 + byte 3 + 8,
                    // followed by the name, the title and five single-byte values (0–255).
                    int offset = 4 + ByteUtils.readUnsignedByte(data, 3);
                    offset += 4 + 4;
                    short nameLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    party.memberNames[idx] = DeviceInfo.decodeUtf8(data, offset, nameLen);
                    offset += nameLen;

                    short titleLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    party.memberTitles[idx] = DeviceInfo.decodeUtf8(data, offset, titleLen);
                    offset += titleLen;

                    party.setMemberLevel(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberHp(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberMp(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberExp(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberJob(idx, ByteUtils.readUnsignedByte(data, offset));

                    var slots = ActorRegistry.slots4;
                    int slotIndex = DuelFlowController.currentIndex;
                    response.getResponseLength();
                    slots.parseSlot(slotIndex, data);
                    // The party entry and the slots4 entry at the same index both get playerId, so
                    // the two stay paired.
                    ActorRegistry.party.setMemberId(DuelFlowController.currentIndex, DuelFlowController.playerId);
                    ActorRegistry.slots4.setSlotId(DuelFlowController.currentIndex, DuelFlowController.playerId);
                    ActorRegistry.checkMembers();
                }
                runState(0);
            }
        }
    }

    /**
     * This is the same request as requestUserDataByNuid, but the result goes into slots5 and the
     * party is left unchanged. A negative index appends at SaveSlot.count.
     */
    private static void requestUserDataNuidSimple() {
        if (step == 0) {
            String req = "uid=" + DeviceInfo.getDeviceKey() + "&osver=" + DeviceInfo.getOsVersion()
                    + "&modelid=" + DeviceInfo.getDeviceModel() + "&binid=" + DeviceInfo.getSecondaryKey()
                    + "&appver=" + DeviceInfo.getSessionId() + "&gp=" + 1
                    + DeviceInfo.buildStatsQuery() + "&nuid=";
            sendRequest("getdueluserdatanuid", DeviceInfo.encodeUtf8(req + DuelFlowController.playerId));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type == 2) {
                    DuelFlowController.currentIndex = -1;
                } else if (type == 4) {
                    int offset = 3 + ByteUtils.readUnsignedByte(data, 3) + 1 + 4 + 4;
                    offset = offset + ByteUtils.readUnsignedByte(data, offset) + 1;
                    short nameLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    BattleCommands.values[0] = DeviceInfo.decodeUtf8(data, offset, nameLen);
                    DuelFlowController.currentIndex = -1;
                } else {
                    if (DuelFlowController.currentIndex < 0) {
                        DuelFlowController.currentIndex = SaveSlot.count;
                    }
                    var slots = ActorRegistry.slots5;
                    int slotIndex = DuelFlowController.currentIndex;
                    response.getResponseLength();
                    slots.parseSlot(slotIndex, data);
                    ActorRegistry.slots5.setSlotId(DuelFlowController.currentIndex, DuelFlowController.playerId);
                    ActorRegistry.saveTexts();
                }
                runState(0);
            }
        }
    }

    private static void requestDuelResult() {
        String msg;
        if (step == 0) {
            // This is not available in the trial version; the message is shown and nothing is
            // sent.
            if (ActorRegistry.isTrial()) {
                msg = "体験版ではご利用になれません。";
                setMessage(1, msg, null);
                return;
            }
            sendRequest("setduelresult", DeviceInfo.encodeUtf8(BattleController.requestUrl));
            step++;
            return;
        }
        if (step == 1) {
            if (handleResponse() == 2) {
                byte[] data = response.getResponse();
                resultCode = data[2];
                // Only result codes 0, 2 and 3 are processed; any other code shows messages[11].
                if (resultCode != 0 && resultCode != 2 && resultCode != 3) {
                    setMessage(2, messages[11], null);
                    return;
                }
                BattleController.messages = null;
                // Byte 3 is the message count. From byte 4, each message is a 2-byte length
                // followed by that many UTF-8 bytes. For example, with lengths 3 and 5, the
                // strings start at 6 and 11. A count of 0 leaves messages null.
                BattleController.messageCount = ByteUtils.readUnsignedByte(data, 3);
                if (BattleController.messageCount > 0) {
                    BattleController.messages = new String[BattleController.messageCount];
                    int offset = 4;
                    for (int i = 0; i < BattleController.messageCount; i++) {
                        short length = ByteUtils.readShort(data, offset);
                        offset += 2;
                        BattleController.messages[i] = DeviceInfo.decodeUtf8(data, offset, length);
                        offset += length;
                    }
                }
                ActorRegistry.saveStats();
                runState(0);
            }
        }
    }

    private static void requestLogin() {
        if (step == 0) {
            // A Google account id is required; without one, the message is shown and nothing is
            // sent.
            if (DeviceInfo.getAccountId() == null) {
                String msg = "Googleアカウントを確認できなかったため\n認証に失敗しました。\nGoogleアカウントの設定を確認してください。\n\nもし、アカウントを持っていない場合は\n新しいGoogleアカウントを取得し、\n設定してください。";
                setMessage(1, msg, null);
                return;
            }
            // This request carries no uid, because the reply supplies the device key.
            String req = "osver=" + DeviceInfo.getOsVersion() + "&modelid=" + DeviceInfo.getDeviceModel()
                    + "&binid=" + DeviceInfo.getSecondaryKey() + "&appver=" + DeviceInfo.getSessionId()
                    + "&gp=" + 1 + "&g_account=";
            sendRequest("login", DeviceInfo.encodeUtf8(req + DeviceInfo.getAccountId()));
            step++;
            return;
        }

        if (step == 1) {
            if (handleResponse() == 2) {
                ByteStream.fromBytes(response.getResponse());
                // Byte 3 is the key length and the key follows from byte 4. The stream is released
                // before moving to state 190.
                ByteStream.position = 3;
                byte keyLen = ByteStream.readByte();
                DeviceInfo.setDeviceKey(ByteStream.readStringUtf(ByteStream.position, keyLen));
                ByteStream.release();

                runState(190);
            }
        }
    }

    private static void requestLicenseBonus() {
        if (step == 0) {
            String req = "uid=" + DeviceInfo.getDeviceKey() + "&osver=" + DeviceInfo.getOsVersion()
                    + "&modelid=" + DeviceInfo.getDeviceModel() + "&binid=" + DeviceInfo.getSecondaryKey()
                    + "&appver=" + DeviceInfo.getSessionId() + "&gp=" + 1
                    + DeviceInfo.buildStatsQuery() + "&flag=";
            req = req + (bonusFlag ? 1 : 0);
            req = req + "&id=";
            // There must be at least one product in the list, because get(0) throws on an empty
            // list.
            req = req + ActorRegistry.billing.products.list.get(0).id;
            sendRequest("applylicensebonus", DeviceInfo.encodeUtf8(req));
            step++;
            return;
        }

        if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte state = (byte) ByteUtils.readByte(data, 2);

                // Byte 2 decides the path. A value of 2 saves and returns to state 0, and other
                // nonzero values show messages[11]. A 0 with lastState 2 shows messages[1];
                // otherwise the packet from byte 8 is checked.
                if (state != 0) {
                    if (state == 2) {
                        ActorRegistry.saveStats();
                        runState(0);
                    } else {
                        setMessage(2, messages[11], null);
                    }
                } else if (lastState == 2) {
                    errorText = "";
                    errorText += DeviceInfo.getEmptyPrefix();
                    setMessage(1, messages[1], null);
                } else {
                    // checkPacket results 0 and 3 need a valid checksum before the fields are
                    // read, and 2 is an error. Any other value saves and returns to state 0
                    // without reading the fields.
                    switch (checkPacket(data, 8)) {
                        case 0:
                        case 3:
                            if (!verifyChecksum(data, 8)) {
                                setMessage(2, messages[12], null);
                                return;
                            }

                            // The offsets are fixed. Shorts are at 13, 20, 34 and 41; ints at 15,
                            // 22, 26, 30, 36 and 43; single bytes at 19 and 40; then five flag
                            // bytes and a final int.
                            DialogState.slotK = ByteUtils.readShort(data, 13);
                            DialogState.slotL = ByteUtils.readInt(data, 15);
                            DialogState.slotE = ByteUtils.readUnsignedByte(data, 19);
                            DialogState.slotF = ByteUtils.readShort(data, 20);
                            DialogState.slotG = ByteUtils.readInt(data, 22);
                            DialogState.slotH = ByteUtils.readInt(data, 26);
                            DialogState.slotI = ByteUtils.readInt(data, 30);
                            DialogState.slotM = ByteUtils.readShort(data, 34);
                            DialogState.slotZ = DialogState.slotM;
                            DialogState.slotO = ByteUtils.readInt(data, 36);
                            DialogState.slotN = ByteUtils.readUnsignedByte(data, 40);
                            // Byte 40 is read unsigned and turned negative only for 129–255, so
                            // 200 becomes -56. Values up to 128 are kept as read.
                            if (DialogState.slotN > 128) {
                                DialogState.slotN -= 256;
                            }
                            DialogState.slotP = ByteUtils.readShort(data, 41);
                            DialogState.slotQ = ByteUtils.readInt(data, 43);
                            // The five status flags occupy bytes 47–51, so slotY is read at 52.
                            int offset = 47;
                            for (int i = 0; i < 5; i++) {
                                DialogState.statusFlags[i] = ByteUtils.readUnsignedByte(data, offset);
                                offset++;
                            }
                            DialogState.slotY = ByteUtils.readInt(data, offset);
                            break;
                        case 2:
                            setMessage(2, messages[12], null);
                            return;
                        default:
                            break;
                    }
                    ActorRegistry.saveStats();
                    runState(0);
                }
            }
        }
    }

    // Result codes that the current request expects are passed on; any other code shows the error dialog.
    private static int handleResponse() {
        // Callers act only on a return of 2. A return of 1 means the reply was already dealt with
        // here (dialog, resend or scene change), and 3 or 4 mean the transport failed. On 3, step
        // goes back to 0 so the caller sends again on its next call. After two resends, the next
        // failure shows messages[0].
        int code = pollRequestState();

        if (code == 3) {
            step = 0;
            if (retryCount >= 2) {
                setMessage(2, messages[0], null);
            } else {
                // Requests 166 and 167 also record indexB in DialogState.retryIndex before the
                // resend.
                if (requestCode == 166 || requestCode == 167) {
                    DialogState.retryIndex = indexB;
                }
                // resultCode is cleared so the resend does not carry the previous reply's code.
                resultCode = 0;
                retryCount++;
            }
        } else if (code == 4) {
            setMessage(1, messages[7], null);
        } else if (code == 2) {
            if (response.getResponse() != null && response.getResponseLength() > 0) {
                byte[] data = response.getResponse();
                // Byte 0 is a status, and only 0 reaches the per-request result check. Status 9 is
                // handled like a transport failure: step goes back to 0 for a resend under the
                // same two-resend limit, but resultCode is left as it was.
                if (data[0] == 6) {
                    setMessage(1, messages[35], null);
                    code = 1;
                } else if (data[0] == 7) {
                    setMessage(7, messages[4], DeviceInfo.readPayload(data));
                    code = 1;
                } else if (data[0] == 8) {
                    setMessage(1, messages[6], null);
                    code = 1;
                } else if (data[0] == 9) {
                    step = 0;
                    if (retryCount >= 2) {
                        setMessage(2, messages[11], null);
                        code = 1;
                    } else {
                        retryCount++;
                        response.getResponseLength();
                        code = 1;
                    }
                } else if (data[0] != 0) {
                    setMessage(1, messages[6], DeviceInfo.parseRmesMessage(data));
                    code = 1;
                } else if (response.getResponseLength() >= 3 && data[2] != 0) {
                    resultCode = data[2];
                    switch (requestCode) {
                        case 12:
                            if (resultCode == 51) {
                                step = 0;
                                setMessage(1, messages[14], null);
                                return 1;
                            }
                            break;
                        case 15:
                        case 91:
                        case 92:
                        case 93:
                        case 95:
                            return code;
                        case 16:
                            if (resultCode == 1) {
                                return code;
                            }
                            break;
                        case 20:
                            if (QuestState.getRank() == 2 && resultCode == 2) {
                                step = 0;
                                setMessage(8, messages[15], null);
                                return 1;
                            }
                            break;
                        case 42:
                            if (resultCode == 10 || resultCode == 11) {
                                return code;
                            }
                            break;
                        case 43:
                            if (resultCode == 6) {
                                return code;
                            }
                            break;
                        case 44:
                            if (resultCode == 10) {
                                return code;
                            }
                            break;
                        case 86:
                            if (resultCode == 2 || resultCode == 3) {
                                return code;
                            }
                            break;
                        case 94:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 102:
                        case 141:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 165:
                            if (resultCode == 2) {
                                return code;
                            }
                            break;
                        case 169:
                            if (resultCode == 2 || resultCode == 5) {
                                return code;
                            }
                            // Result 4 for request 169 is not passed on. The command set is
                            // rebuilt, the selected slots are kept in savedSlotA and savedSlotB,
                            // and the flow returns to state 0 from here.
                            if (resultCode == 4) {
                                BattleCommands.clear();
                                BattleCommands.setCommands(1902, 1954, 1953);
                                Util.setSceneData(35, 0);
                                savedSlotA = Util.selectedSlotA;
                                savedSlotB = Util.selectedSlotB;
                                BattleCommands.setCommand(BattleCommands.getCommand(6));
                                runState(0);
                                return 1;
                            }
                            break;
                        case 172:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 173:
                            // Request 173 with result 2 gets the same scene change as request 169
                            // with result 4.
                            if (resultCode == 2) {
                                BattleCommands.clear();
                                BattleCommands.setCommands(1902, 1954, 1953);
                                Util.setSceneData(35, 0);
                                savedSlotA = Util.selectedSlotA;
                                savedSlotB = Util.selectedSlotB;
                                BattleCommands.setCommand(BattleCommands.getCommand(6));
                                runState(0);
                                return 1;
                            }
                            break;
                        case 310:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 351:
                            if (resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 4) {
                                return code;
                            }
                            break;
                        case 371:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 373:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 374:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 375:
                            if (resultCode == 2 || resultCode == 4) {
                                return code;
                            }
                            break;
                        case 376:
                            if (resultCode == 2 || resultCode == 4) {
                                return code;
                            }
                            break;
                        case 377:
                            if (resultCode == 2 || resultCode == 3) {
                                return code;
                            }
                            break;
                        case 500:
                            if (resultCode == 1) {
                                return code;
                            }
                            break;
                        case 503:
                            if (resultCode == 3) {
                                return code;
                            }
                            if (resultCode == 2 || resultCode == 4) {
                                // Results 2 and 4 for request 503 are passed on and also set
                                // debugMode.
                                debugMode = true;
                                return code;
                            }
                            // Result 9 for request 503 resets step and shows messages[16] instead
                            // of the generic error.
                            if (resultCode == 9) {
                                step = 0;
                                setMessage(2, messages[16], null);
                                return 1;
                            }
                            break;
                        case 511:
                            if (resultCode == 2) {
                                return code;
                            }
                            break;
                        default:
                            break;
                    }
                    step = 0;
                    setMessage(2, messages[11], null);
                    code = 1;
                }
            } else {
                // A successful poll without a body is reported like a connection failure and
                // returned as 4.
                response.getResponse();
                setMessage(1, messages[7], null);
                code = 4;
            }
        }

        return code;
    }

    /**
     * This replaces the request task. The old one is cleaned up, then a 10 ms pause and a garbage
     * collection run before a new task is created. An interrupted sleep is ignored.
     */
    private static void resetConnection() {
        if (response != null) {
            response.cleanup();
        }

        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }

        response = null;
        ByteUtils.collectGarbage();
        response = new HttpRequestTask();
    }

    /**
     * In the trial version this only shows a message. Otherwise it starts a purchase with the
     * profile copied into a SaveRecord2 whose name is the device key.
     */
    private static void checkLicense() {
        String msg;
        if (step == 0) {
            if (ActorRegistry.isTrial()) {
                msg = "体験版ではご利用になれません。";
                setMessage(1, msg, null);
                return;
            }

            SaveRecord2 beatHost = new SaveRecord2();
            beatHost.name = DeviceInfo.getDeviceKey();
            beatHost.timestamp = ActorRegistry.profile.timestamp;
            beatHost.version = ActorRegistry.profile.version;
            beatHost.score = ActorRegistry.profile.score;
            beatHost.rank = ActorRegistry.profile.rank;
            beatHost.flags = ActorRegistry.profile.flags;
            beatHost.slot = ActorRegistry.profile.slot;
            beatHost.path = ActorRegistry.profile.path;
            ActorRegistry.billingConfig.mode = 1;
            if (attempts != 0) {
                ActorRegistry.billing.requestPurchase(GameActivity.getInstance(), "9E10066677", ActorRegistry.profile.purchaseKey, beatHost.toBytes());
            } else {
                ActorRegistry.billing.requestPurchase(GameActivity.getInstance(), "9E10066677", ActorRegistry.profile.purchaseKey, beatHost.toBytes());
            }
            step++;
        } else {
            // This is polled while step is 1. Billing state 6 is a failure: step returns to 0, an
            // errorCode of 0 shows messages[0], and any other code shows the billing error text.
            // attempts counts each failure.
            if (step == 1) {
                if (ActorRegistry.billing.isConnecting()) {
                    ActorRegistry.billing.disconnect();
                } else if (ActorRegistry.billing.state == 6) {
                    step = 0;
                    if (ActorRegistry.billing.errorCode == 0) {
                        setMessage(2, messages[0], null);
                    } else {
                        setMessage(ActorRegistry.billing.errorCode, ActorRegistry.billing.errorText, null);
                    }
                    attempts++;
                } else if (ActorRegistry.billing.state == 7) {
                    deviceChanged = false;
                    runState(505);
                } else {
                    // With products, a pending purchase goes to state 503, and deviceChanged is
                    // set when its id differs from profile.purchaseId. With none pending, the flow
                    // goes to 504. With no products, as with state 7, it goes to 505 with
                    // deviceChanged false.
                    if (ActorRegistry.billing.products.size() > 0) {
                        if (ActorRegistry.billing.hasPending()) {
                            deviceChanged = !ActorRegistry.billing.getPendingId().equals(ActorRegistry.profile.purchaseId);
                            runState(503);
                        } else {
                            runState(504);
                        }
                    } else {
                        deviceChanged = false;
                        runState(505);
                    }
                    // changeCount counts each check that found a pending purchase with a different
                    // id.
                    if (deviceChanged) {
                        changeCount++;
                    }
                }
            }
        }
    }

}
