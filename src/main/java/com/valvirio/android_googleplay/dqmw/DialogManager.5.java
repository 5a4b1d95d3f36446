package com.valvirio.android_googleplay.dqmw;

import com.a.game.Renderer;
import app.game.ByteUtils;
import app.game.HttpRequestTask;
import app.game.Painter;
import app.game.Sprite;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.ApiStatusRequest;
import net.ixvatro.sqmk.android.lib.core.DownloadTask;
import net.ixvatro.sqmk.android.lib.core.RequestHolder;

/**
 * Static state machine for network requests and the dialogs they raise. Most request handlers send
 * on step 0, increment step, and on later calls act only when handleResponse() returns 2, then
 * pick the next state with runState.
 */
final class DialogManager {

    private static final int DLGTYPE_UPDATE_NOTICE  = 1;
    private static final int DLGTYPE_RECONNECTION   = 2;

    public static int cursorIndex;

    private static int lineCount;
    private static int alignMode;
    private static boolean checksumValid;

    private static int gState;

    private static int dialogType;
    private static int requestCode;
    private static int nextState;

    private static int animTick;
    private static int step;
    private static int retryCount;

    static String connectUrl;
    static int connectMode;

    static int  dialogFlagN;
    static int  dialogFlagM;

    public static int currentScene;
    public static int loadStep;

    public static int blockFlag;

    private static HttpRequestTask response;

    public static int lastMode;

    private static SceneSession[] buttons = null;

    private static String[] labels = new String[12];

    static String errorMessage = null;

    private static String[] extraParams = {"", "", ""};

    public static short[] shortBuffer = new short[2];

    public static String[] messages = null;

    private static boolean initialized = false;


    private static void loadAnotherSave() {
        int j = 0;
        if (step == 0) {
            GameHelper.updateFade();
            // The request is built and sent only once the fade is idle. Until then each call just
            // advances the fade and step stays 0.
            if (GameHelper.isFadeIdle()) {
                String params = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                String r = params + "&nuid=";
                r = r + VisitController.currentId;
                r = r + "&block=" + 5 + "," + 16 + "," + 144;
                DialogManager.sendRequest("getanothersaveblock", ServerUtil.encodeUtf8(r));
                step++;
            }
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            byte[] data = DialogManager.response.getResponse();
            VisitController.clearItems();
            VisitController.itemList.load(data);
            int num = VisitController.itemList.count;
            if (num <= 0) {
                DialogManager.runState(166);
            } else {
                extraParams[0] = "";
                extraParams[1] = "";
                extraParams[2] = "";
                extraParams[0] = extraParams[0] + "&size=" + 2;
                extraParams[1] = extraParams[1] + "&id1=";
                extraParams[2] = extraParams[2] + "&id2=";
                // Every entry but the last is followed by a comma, and the last is appended after
                // the loop, so the lists carry no trailing comma: three entries give "&id1=a,b,c".
                // j ends at the last index. There is at least one entry here, because a count of 0
                // or less went to state 166.
                num--;
                for (; j < num; j++) {
                    extraParams[1] = extraParams[1] + VisitController.itemList.entries[j].info.nameText;
                    extraParams[1] = extraParams[1] + ",";
                    extraParams[2] = extraParams[2] + VisitController.itemList.entries[j].info.idText;
                    extraParams[2] = extraParams[2] + ",";
                }
                extraParams[1] = extraParams[1] + VisitController.itemList.entries[j].info.nameText;
                extraParams[2] = extraParams[2] + VisitController.itemList.entries[j].info.idText;
                DialogManager.runState(168);
            }
        }
    }


    private static void sendBattleRank() {
        if (step == 0) {
            String params = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            params = params + "&battlerank=";
            params = params + CharacterTraits.slotM;
            DialogManager.sendRequest("setbattlerank", ServerUtil.encodeUtf8(params));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            // refreshData runs before the state change, and the state goes to nextState rather
            // than 0.
            ActorRegistry.refreshData();
            DialogManager.runState(nextState);
        }
    }


    private static void loadMedals() {
        if (step == 0) {
            if (!ActorRegistry.isBusy() && ActorRegistry.hasMedal) {
                DialogManager.sendRequest("getmedal", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            }
            // step advances even when no request was sent. Step 1 then re-checks the same
            // condition and, if it fails, zeroes the medal values instead of waiting.
            step++;
        } else if (step == 1) {
            if (!ActorRegistry.isBusy() && ActorRegistry.hasMedal) {
                int pollResult = DialogManager.pollRequestState();
                if (pollResult == 3) {
                    // Resetting step makes the next call send getmedal again if the condition
                    // still holds.
                    step = 0;
                    setMessage(DLGTYPE_RECONNECTION, messages[0], null);
                } else if (pollResult == 4) {
                    // Unlike result 3, step stays 1 here, so the next call polls again.
                    setMessage(DLGTYPE_UPDATE_NOTICE, messages[7], null);
                } else if (DialogManager.handleResponse() == 2) {
                    byte[] data = DialogManager.response.getResponse();

                    // The reply holds five shorts at offsets 3, 5, 7, 9 and 11, stored into stats
                    // 13 down to 9. Offset 3 lands in index 13 and offset 11 in index 9.
                    BattleController.playerStats[0][13] = ByteUtils.readShort(data, 3);
                    BattleController.playerStats[0][12] = ByteUtils.readShort(data, 5);
                    BattleController.playerStats[0][11] = ByteUtils.readShort(data, 7);
                    BattleController.playerStats[0][10] = ByteUtils.readShort(data, 9);
                    BattleController.playerStats[0][9] = ByteUtils.readShort(data, 11);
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
                    // slotFlags[0..4] mirror stats 9..13 in ascending order, so slotFlags[0] comes
                    // from offset 11.
                    CharacterTraits.slotFlags[0] = BattleController.playerStats[0][9];
                    CharacterTraits.slotFlags[1] = BattleController.playerStats[0][10];
                    CharacterTraits.slotFlags[2] = BattleController.playerStats[0][11];
                    CharacterTraits.slotFlags[3] = BattleController.playerStats[0][12];
                    CharacterTraits.slotFlags[4] = BattleController.playerStats[0][13];

                    if (currentScene == 261) {
                        DialogManager.runState(83);
                    } else {
                        DialogManager.runState(0);
                    }
                }
            } else {
                // With no request in flight, all five stats and flags are cleared, and the next
                // state is chosen the same way as on success.
                int[] flags = CharacterTraits.slotFlags;
                BattleController.playerStats[0][9] = 0;
                flags[0] = 0;
                flags = CharacterTraits.slotFlags;
                BattleController.playerStats[0][10] = 0;
                flags[1] = 0;
                flags = CharacterTraits.slotFlags;
                BattleController.playerStats[0][11] = 0;
                flags[2] = 0;
                flags = CharacterTraits.slotFlags;
                BattleController.playerStats[0][12] = 0;
                flags[3] = 0;
                flags = CharacterTraits.slotFlags;
                BattleController.playerStats[0][13] = 0;
                flags[4] = 0;

                if (currentScene == 261) {
                    DialogManager.runState(83);
                } else {
                    DialogManager.runState(0);
                }
            }
        }
    }

    /**
     * ランクアップアリーナルール情報をロード
     */
    private static void loadRankUpRule() {
        if (step == 0) {
            DialogManager.sendRequest("getrankuparenarule", ServerUtil.encodeUtf8(ArenaBattle.requestUrl));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            ArenaBattle.readHeader(DialogManager.response.getResponse(), 2);
            DialogManager.runState(0);
        }
    }


    private static void loadHighArenaMatch() {
        if (step == 0) {
            SparseTable table = ActorRegistry.highArenaTable;
            // The table is serialised into exactly table.size() bytes and sent URL-safe encoded as
            // the orb parameter, after the binary request body.
            byte[] bArr = new byte[table.size()];
            table.writeTo(bArr, 0);

            String d = "" + ArenaBattle.requestUrl;
            d = d + "&binary=";
            d = d + DialogManager.encodeUrlSafe(ArenaBattle.requestBody);
            d = d + "&orb=";

            DialogManager.sendRequest("gethigharenamatchlist", ServerUtil.encodeUtf8(d + DialogManager.encodeUrlSafe(bArr)));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            // With retryCount at 4 the reply is not parsed and the state returns to 0.
            if (DialogManager.retryCount == 4) {
                DialogManager.runState(0);
            } else {
                int bodyLen = DialogManager.response.getResponseLength();
                byte[] data = DialogManager.response.getResponse();
                // The header starts at offset 3. The value parse returns, plus 3, is taken as the
                // start of the row data.
                int pos = ActorRegistry.arenaHeaders[ArenaBattle.arenaType].parse(DialogManager.response.getResponse(), 3, true) + 3;
                ActorRegistry.resetArena(ArenaBattle.arenaType);
                // Each arena type owns four consecutive rows, arenaRows[type*4] to [type*4+3], so
                // type 1 uses rows 4-7. Each row is a 2-byte length followed by that many bytes. A
                // row with fewer than 2 bytes left stays cleared, and a length of 0 still advances
                // past the length field.
                for (int i = 0; i < 4; i++) {
                    SparseTable arena = ActorRegistry.arenaRows[ArenaBattle.arenaType * 4 + i];
                    arena.clear();
                    if (bodyLen - pos >= 2) {
                        short size = ByteUtils.readShort(data, pos);
                        pos += 2;
                        if (size > 0) {
                            arena.readFrom(data, pos);
                        }
                        pos += size;
                    }
                }
                DialogManager.runState(0);
            }
        }
    }


    private static void loadPresentInfo() {
        if (step == 0) {
            DialogManager.sendRequest("getpresentinfo", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            EventTable presentTable = ActorRegistry.presentTable;
            byte[] response = DialogManager.response.getResponse();
            DialogManager.response.getResponseLength();
            presentTable.readHeader(response);
            checksumValid = false;
            DialogManager.runState(0);
        }
    }


    private static void loadPresent() {
        if (step == 0) {
            DialogManager.sendRequest("getpresent", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            EventTable presentTable = ActorRegistry.presentTable;
            byte[] response = DialogManager.response.getResponse();
            DialogManager.response.getResponseLength();
            presentTable.readEntries(response, 3);
            checksumValid = false;
            DialogManager.runState(0);
        }
    }


    private static void sendPresent() {
        if (step == 0) {
            String params = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String params2 = params + "&presenttype=";
            params2 = params2 + PresentSelection.presentType;
            params2 = params2 + "&presentid=";
            params2 = params2 + PresentSelection.presentId;
            params2 = params2 + "&bonusno=";
            params2 = params2 + PresentSelection.bonusNo;
            // The block parameter is added only when online and sendBlock is set. Otherwise the
            // request omits it.
            if (ActorRegistry.isOnline() && ActorRegistry.sendBlock) {
                String withBlock = params2 + "&block=";
                params2 = withBlock + buildBinaryQuery();
            }
            DialogManager.sendRequest("setpresent", ServerUtil.encodeUtf8(params2));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            DialogManager.response.getResponse();
            ActorRegistry.clearPresent();
            DialogManager.runState(0);
        }
    }


    private static void loadEventMission() {
        if (step == 0) {
            DialogManager.sendRequest("geteventmission", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            StageData.loadItems(DialogManager.response.getResponse());
            DialogManager.runState(0);
        }
    }


    /**
     * 画像データ等の取得.
     */
    private static void loadDataBlocks() {
        // Everything runs in one call while step is 0: the size request, the decoding and the
        // state change. Calls with any other step do nothing.
        if (step == 0) {
            byte[] bArr = ServerUtil.buildSizeRequest(MonsterShop.query);
            // Byte 2 of the reply must be 0 for the blocks to be read. On any other value nothing
            // is decoded, but the state still moves on below.
            if (bArr[2] == 0) {
                byte count = bArr[3];
                // offset table: count + 1 big-endian ints starting at byte 4
                int[] offsets = new int[count + 1];
                for (int i = 0; i < count + 1; i++) {
                    offsets[i] = ((bArr[i * 4 + 4] & 255) << 24) | ((bArr[i * 4 + 5] & 255) << 16) | ((bArr[i * 4 + 6] & 255) << 8) | (bArr[i * 4 + 7] & 255);
                }
                // Block i spans offsets[i] up to offsets[i+1], which is why one more offset than
                // blocks is read. With count 2 and offsets 16, 40, 64, the blocks are bytes 16-39
                // and 40-63.
                for (int i = 0; i < count; i++) {
                    MonsterShop.data = null;
                    MonsterShop.data = new byte[offsets[i + 1] - offsets[i]];
                    ByteUtils.copyArray(MonsterShop.data, 0, bArr, offsets[i], offsets[i + 1] - offsets[i]);

                    try {
                        // Each decoded sprite replaces the previous one, which is recycled first,
                        // so after the loop only the last block's sprite remains in
                        // BattleCommands.current. A decode failure is swallowed and leaves current
                        // null.
                        if (BattleCommands.current != null) {
                            BattleCommands.current.recycle();
                            BattleCommands.current = null;
                        }
                        BattleCommands.current = Sprite.decode(MonsterShop.data);
                    } catch (Exception e) {}
                }
            }
            if (currentScene == 323) {
                DialogManager.runState(322);
            } else {
                DialogManager.runState(0);
            }
        }
    }


    /**
     * Returns 1 when the header byte is 0, 0 when it is positive, 2 when verifyChecksum rejects
     * the packet, and 3 once applyXor has run and the trailing sum byte has been written. Only
     * result 3 modifies data.
     */
    public static int checkPacket(byte[] data, int pos) {
        int result = 1;
        int sum = 0;
        short header = ByteUtils.readUnsignedByte(data, pos);
        if (header != 0) {
            if (header <= 0) {
                int length = ByteUtils.readInt(data, pos + 1);
                if (!verifyChecksum(data, pos)) {
                    result = 2;
                } else {
                    // applyXor runs before the sum, so the sum byte is computed over the data as
                    // applyXor leaves it.
                    GameHelper.applyXor(data, pos, 1);
                    length += 5;

                    // The sum covers length + 5 bytes from pos: the header byte, the 4-byte length
                    // field and the body. With a length of 10 it adds bytes pos..pos+14 and stores
                    // the low 8 bits of the total at pos+15, so the array needs one spare byte
                    // after the body. Bytes are summed as signed values, and the low 8 bits match
                    // an unsigned sum.
                    for (int i = 0; i < length; i++) {
                        sum += data[pos + i];
                    }
                    data[pos + length] = (byte) sum;
                    result = 3;
                }
            } else {
                result = 0;
            }
        }
        return result;
    }


    public static String getBasePath() {
        String text = ServerUtil.getServerBase();
        int endIndex = text.length();
        while (true) {
            int lastIndexOf = text.lastIndexOf('/', endIndex - 1);
            if (lastIndexOf <= 0 || text.charAt(lastIndexOf - 1) == '/') {
                break;
            }
            endIndex = lastIndexOf;
        }
        if (endIndex != text.length()) {
            endIndex++;
            text = text.substring(0, endIndex);
        }
        return text;
    }


    public static void drawDialog(Painter g) {
        int i = requestCode;
        int dialogType = DialogManager.dialogType;
        if (i == 0 && dialogType == 0) {
            return;
        }
        boolean isDialogNotice = false;
        boolean isDialogNt = false;
        boolean isDialogUa = false;
        boolean isDialogYesNo = false;
        boolean isDialogOpt = false;

        boolean yesNo = false;
        boolean isDialogRls = false;

        // Any dialog blanks the whole 800x480 screen before the box is drawn.
        if (dialogType != 0) {
            g.setColor(Renderer.rgb(0, 0, 0));
            g.fillRectDirect(0, 0, 800, 480);
            // Types 1 and 7 get a single 終了 button. Types 2, 5 and 9 get a prompt line and two
            // buttons. Type 8 and any unlisted type get a single 続行 button.
            switch (dialogType) {
                case 1:
                case 7:
                    isDialogNotice = true;
                    break;

                case 2:
                    isDialogNt = true;
                    isDialogOpt = true;
                    yesNo = true;
                    break;

                case 5:
                    isDialogUa = true;
                    isDialogOpt = true;
                    yesNo = true;
                    break;

                case 8:
                    isDialogYesNo = true;
                    break;

                case 9:
                    isDialogRls = true;
                    isDialogOpt = true;
                    yesNo = true;
                    break;

                default:
                    isDialogYesNo = true;
                    break;
            }
        }
        if (dialogType == 0) {
            if (!ActorRegistry.isFlagSet(1)) {
                // In scenes 233, 240 and 242 nothing else is drawn until the fade is idle. After
                // that, autoplay is stopped and the screen is blanked.
                if (currentScene == 233 || currentScene == 240 || currentScene == 242) {
                    GameHelper.drawFade(g);
                    if (!GameHelper.isFadeIdle()) {
                        return;
                    }
                    FieldMap.setAutoPlay(false);
                    g.setColor(Renderer.rgb(0, 0, 0));
                    g.fillRectDirect(0, 0, 800, 480);
                }
                // The indicator is hidden while ActorRegistry is busy during request 90 or in
                // scenes 60 and 113.
                if ((requestCode != 90 || !ActorRegistry.isBusy()) && ((currentScene != 60 && currentScene != 113) || !ActorRegistry.isBusy())) {
                    if (initialized || response != null || gState == 1 || dialogFlagM == 1 || dialogFlagN == 1) {
                        BattleCommands.drawPanel(g, 648, 12, 140, 56, Renderer.rgb(240, 240, 232));
                        // The dots cycle through 0-3 and change every 2 ticks: animTick 5 gives
                        // (5/2) % 4 = 2 dots.
                        int dots = (animTick / 2) % 4;
                        String dispString = "";
                        dispString = dispString + "通信中";
                        for (int d = 0; d < dots; d++) {

                            dispString = dispString + "･";
                        }

                        g.drawText(dispString, 664, 28);
                        // initialized is cleared after one draw, so on its own it shows the
                        // indicator for a single frame. The other conditions keep it on.
                        initialized = false;
                    }
                }
            }
        } else {
            // Height is 30 per message line plus 24 padding, plus 30 for a prompt line and 30 for
            // the button row. Three lines with the retry prompt give 90 + 24 + 30 + 30 = 174,
            // centred at y = (480 - 174) / 2 = 153.
            int boxHeight = (lineCount * 30) + 24;

            if (isDialogNt || isDialogUa || isDialogRls) {
                boxHeight += 30;
            }

            if (isDialogOpt) {
                boxHeight += 30;
            }
            int titleHeight = 0;

            if ("".length() > 0) {
                titleHeight = 56;
            }

            int boxY = (480 - boxHeight - titleHeight) / 2;
            if (titleHeight != 0) {
                BattleCommands.drawPanel(g, 0, boxY, 800, 56, Renderer.rgb(240, 240, 232));

                g.drawTextAligned("", 400, boxY + 16, 17);
            }


            BattleCommands.drawPanel(g, 0, boxY + titleHeight, 800, boxHeight, Renderer.rgb(240, 240, 232));

            g.setColor(Renderer.rgb(240, 240, 232));
            int line = 0;
            while (line < lineCount) {

                // Align mode 17 centres each label on x = 400. Any other mode draws it from x =
                // 16.
                if (alignMode == 17) {
                    g.drawTextAligned(labels[line], 400, boxY + titleHeight + 16 + (line * 30), 17);
                } else {
                    g.drawTextAligned(labels[line], 16, boxY + titleHeight + 16 + (line * 30), 20);
                }
                line++;
            }
            if (isDialogNt) {
                // line is advanced first, leaving one blank row between the message and the
                // prompt.
                line++;
                g.drawTextAligned("通信をリトライしますか？", 400, boxY + titleHeight + 16 + (line * 30), 17);
                line++;
            } else if (isDialogUa) {
                line++;
                g.drawTextAligned("サイトに接続しますか？", 400, boxY + titleHeight + 16 + (line * 30), 17);
                line++;
            } else if (isDialogRls) {
                line++;
                g.drawTextAligned("利用権を購入しますか？", 400, boxY + titleHeight + 16 + (line * 30), 17);
                line++;
            }
            if (isDialogOpt) {
                if (buttons == null) {
                    buttons = new SceneSession[2];
                }
                // Buttons are created only when their slot is empty, so the position passed here
                // is used only on the draw that creates them.
                if (buttons[0] == null) {
                    buttons[0] = createButton(0, 0, boxY + titleHeight + 16 + (line * 30) + 8, 400);
                }
                BattleCommands.drawPanel(g, 0, boxY + titleHeight + 16 + (line * 30) + 8, 400, 60, Renderer.rgb(240, 240, 232));

                buttons[0].onTouch(g);
                g.setColor(Renderer.rgb(240, 240, 232));
                g.drawTextAligned("はい", 200, boxY + titleHeight + 16 + (line * 30) + 22 + 4, 17);
                if (yesNo) {
                    if (buttons[1] == null) {
                        buttons[1] = createButton(1, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400);
                    }

                    BattleCommands.drawPanel(g, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400, 60, Renderer.rgb(240, 240, 232));
                    buttons[1].onTouch(g);
                    g.setColor(Renderer.rgb(240, 240, 232));
                    g.drawTextAligned("いいえ（終了）", 600, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
                } else {
                    if (buttons[1] == null) {
                        buttons[1] = createButton(1, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400);
                    }

                    BattleCommands.drawPanel(g, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400, 60, Renderer.rgb(240, 240, 232));
                    buttons[1].onTouch(g);
                    g.setColor(Renderer.rgb(240, 240, 232));
                    g.drawTextAligned("いいえ", 600, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
                }
            } else if (isDialogNotice) {
                if (buttons == null) {
                    buttons = new SceneSession[1];
                }
                if (buttons[0] == null) {
                    buttons[0] = createButton(0, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800);
                }
                BattleCommands.drawPanel(g, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800, 60, Renderer.rgb(240, 240, 232));

                buttons[0].onTouch(g);
                g.setColor(Renderer.rgb(240, 240, 232));
                g.drawTextAligned("終了", 400, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
            } else if (isDialogYesNo) {
                if (buttons == null) {
                    buttons = new SceneSession[1];
                }
                if (buttons[0] == null) {
                    buttons[0] = createButton(0, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800);
                }
                BattleCommands.drawPanel(g, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800, 60, Renderer.rgb(240, 240, 232));

                buttons[0].onTouch(g);
                g.setColor(Renderer.rgb(240, 240, 232));
                g.drawTextAligned("続行", 400, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
            }
        }
    }


    private static void startConnection(String url) {
        connectMode = 1;
        connectUrl = url;
        // errorMessage is cleared before the request so an earlier error is not left behind.
        errorMessage = null;

        DownloadTask dl = ServerUtil.getResourceStore();

        String productName = ServerUtil.getProductName();
        // The listener is set before execute, so it is in place both when the request runs and
        // when an ApiException from setup is passed to notifyListener with no holder.
        dl.listener = new DownloadCallback();
        try {
            RequestHolder accessor = new RequestHolder(dl, new ApiStatusRequest(productName, dl), ApiStatusRequest.class);
            accessor.execute();

        } catch (ApiException e) {
            dl.notifyListener((RequestHolder) null, e);
        }

    }


    /**
     * Layout: a short at 0, an int at 2, then six strings from offset 6. Each string is a 1-byte
     * length followed by that many bytes for decodeSjis. A first string of length 5 occupies bytes
     * 7-11, and the next length byte is at 12.
     */
    private static void parseHeader(byte[] data, boolean flag) {
        QuestScene.repeatCount = ByteUtils.readShort(data, 0);
        QuestScene.displayValue = ByteUtils.readInt(data, 2);
        int pos = 6;

        for (int i = 0; i < 6; i++) {
            short next = ByteUtils.readUnsignedByte(data, pos);
            pos++;
            QuestScene.messages[i] = "";
            QuestScene.messages[i] = ServerUtil.decodeSjis(data, pos, next);
            pos += next;
        }
        // With flag false, the header also sets turnDone to 2 and opens scene 39.
        if (!flag) {
            CharacterTraits.turnDone = 2;
            ActorRegistry.openScene(39);
        }
    }
}
