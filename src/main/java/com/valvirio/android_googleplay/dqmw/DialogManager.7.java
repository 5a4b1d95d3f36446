package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;
import app.Decoder;
import app.game.HttpRequestTask;
import app.game.InputState;
import app.Settings;
import com.app.core.Service;
import java.util.List;

final class DialogManager {

    private static int lineCount;
    private static int formatVersion;
    private static int nextState;
    private static boolean checksumValid;
    private static String errorText;
    private static int alignMode;
    private static int lastCode;
    private static String body;
    static int connectMode;
    static List pendingList;
    static String connectUrl;
    static int requestIndex;
    static int requestTotal;
    static int requestOffset;
    private static String cachedHeader;
    private static int waitPhase;
    private static int bodyOffset;
    private static int extraStep;
    private static int arenaState;
    private static int lastHttpCode;
    private static byte[] cachedBody;
    private static String binaryQuery;
    private static int entryId;
    public static int resultCode;
    private static boolean busy;
    private static int lastState;
    private static long lastTime;
    private static boolean isBusy;
    private static int changeCount;
    private static boolean isPaused;
    private static int lastError;
    public static int loadStep;
    public static int cursorIndex;
    public static MessageBox battleState;
    public static boolean bonusFlag;
    public static int currentScene;
    public static int indexB;
    public static int blockFlag;
    public static int cursorY;
    public static boolean enableRetry;
    public static boolean needsConfirm;
    public static int cursor;
    public static int cursorX;
    private static HttpRequestTask response;
    private static int animTick;
    private static int requestCode;
    private static int dialogType;
    private static int step;
    private static int lastFlag;
    private static int retryCount;
    private static int frameCounter;
    private static String[] labels = new String[12];
    static String errorMessage = null;
    private static String[] extraParams = {"", "", ""};
    public static short[] shortBuffer = new short[2];
    public static String[] messages = null;
    private static MenuButton[] buttons = null;
    /**
     * -1 means no selection is pending.
     */
    public static int activeIndex = -1;

    /**
     * Runs one tick of the dialog or request state machine. It returns true when a dialog or
     * request was handled this call. It returns false when both dialogType and requestCode are 0,
     * or when a failed arena party load leaves through the outer label.
     */
    public static boolean processState() {
        int result = 0;
        int request = DialogManager.requestCode;
        int dialog = DialogManager.dialogType;
        int selected = DialogManager.activeIndex;
        // The selection is consumed here, so a pick counts for one call only; -1 means nothing was
        // picked.
        DialogManager.activeIndex = -1;
        if (request != 0 || dialog != 0) {
            outer: switch (dialog) {
                case 1:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            // Confirm is held but nothing is picked, so the dialog stays open and
                            // no state changes.
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        MtxLauncher.exitApp();
                        if (buttons != null) {
                            // result is reused as the loop index. It is still 0 here, so every
                            // button is released, and it is set back to 1 after the block.
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 2:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // Choice 1 quits the app; any other choice restarts the current request
                        // from step 0.
                        if (lastFlag == 1) {
                            MtxLauncher.exitApp();
                        } else {
                            step = 0;
                            frameCounter = 0;
                            lastState = 0;
                            retryCount = 0;
                            // Phases that already finished (-1) stay finished; only running ones
                            // restart from 0.
                            if (waitPhase != -1) {
                                waitPhase = 0;
                            }
                            if (bodyOffset != -1) {
                                bodyOffset = 0;
                            }
                            if (arenaState != -1) {
                                arenaState = 0;
                            }
                            // Requests 166 and 167 restore maxSlots from indexB before the retry.
                            if (request == 166 || request == 167) {
                                CharacterTraits.maxSlots = indexB;
                            }
                            setMessage(0, null, null);
                        }
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    } else if (InputState.isHeld(0x50050)) {
                        // Assumes lastFlag is 0 or 1, so the sideways input flips between the two
                        // choices.
                        lastFlag = 1 - lastFlag;
                        InputState.reset();
                    }
                    result = 1;
                    break;
                case 3:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        setMessage(0, null, null);
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 5:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // Choice 0 sends the collected errorText before quitting; both choices
                        // quit.
                        if (lastFlag == 0) {
                            MtxLauncher.sendCommand(errorText);
                        }
                        MtxLauncher.exitApp();
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    } else if (InputState.isHeld(0x50050)) {
                        lastFlag = 1 - lastFlag;
                        InputState.reset();
                    }
                    result = 1;
                    break;
                case 6:
                case 7:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // A failure here is ignored, so the dialog still closes or quits.
                        try {
                            Service.reset();
                            Service.send(2, null);
                        } catch (Exception exception) {}
                        // Dialog 7 quits after the send; dialog 6 returns to the game.
                        if (dialog == 7) {
                            MtxLauncher.exitApp();
                        } else {
                            setMessage(0, null, null);
                        }
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 8:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // Dialog 8 clears the current scene and sets 102 as the next one.
                        QuestState.sceneId = -1;
                        QuestState.nextScene = 102;
                        setMessage(0, null, null);
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 9:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        if (lastFlag == 1) {
                            MtxLauncher.exitApp();
                        } else {
                            step = 0;
                            frameCounter = 0;
                            lastState = 0;
                            retryCount = 0;
                            // Unlike dialog 2, bodyOffset is set to 0 whether or not it was -1,
                            // and the wait and arena phases are left alone.
                            bodyOffset = 0;
                            setMessage(0, null, null);
                        }
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    } else if (InputState.isHeld(0x50050)) {
                        lastFlag = 1 - lastFlag;
                        InputState.reset();
                    }
                    result = 1;
                    break;
                default:
                    // Wraps to 0 instead of overflowing into negative values.
                    if (animTick < Integer.MAX_VALUE) {
                        animTick++;
                    } else {
                        animTick = 0;
                    }
                    // Fires once per frameCounter value. Raising lastState to frameCounter stops
                    // it until frameCounter moves on.
                    if (frameCounter != 0 && step == 0 && lastState == frameCounter - 1) {
                        resetConnection();
                        lastState++;
                    }
                    // waitPhase -1 means done. Until then no request advances, and each call
                    // returns true.
                    if (waitPhase != -1) {
                        if (waitPhase == 0) {
                            // Flag 26 equal to 1 skips the sync wait entirely.
                            if (GameHelper.readFlag(26) == 1) {
                                waitPhase = -1;
                            } else {
                                waitPhase++;
                            }
                        } else if (waitPhase == 1) {
                            if (ActorRegistry.syncTask.isRunning()) {
                                ActorRegistry.syncTask.update();
                            } else {
                                frameCounter = 0;
                                waitPhase = -1;
                                // On failure loadStep becomes 2 and dialog 1 shows messages[33];
                                // errorText is rebuilt first so dialog 5 can send it.
                                if (ActorRegistry.syncTask.succeeded) {
                                    loadStep = 1;
                                } else {
                                    loadStep = 2;
                                    errorText = "";
                                    errorText = errorText + ServerUtil.getEmptyPrefix();
                                    setMessage(1, messages[33], null);
                                }
                            }
                        }
                        result = 1;
                        break;
                    }
                    // Any value other than -1 holds request processing back for this call.
                    if (bodyOffset != -1) {
                        result = 1;
                        break;
                    }
                    if (arenaState != -1) {
                        // The labeled block lets a failed check skip the completion of request 160
                        // and leave the error dialog up.
                        arenaCheck: {
                            if (arenaState == 0) {
                                if (GameHelper.readFlag(26) == 1) {
                                    arenaState = -1;
                                } else {
                                    // Mode 2 is set before start so the task runs in that mode.
                                    ActorRegistry.syncConfig.mode = 2;
                                    ActorRegistry.syncTask.start();
                                    arenaState++;
                                }
                            } else if (arenaState == 1) {
                                if (ActorRegistry.syncTask.isRunning()) {
                                    ActorRegistry.syncTask.update();
                                } else {
                                    frameCounter = 0;
                                    arenaState = -1;
                                    // An empty result list is handled the same as an invalid first
                                    // entry.
                                    if (ActorRegistry.syncTask.results.size() > 0) {
                                        if (ActorRegistry.syncTask.results.entries.entryAt(0).valid) {
                                            cursorIndex = 1;
                                            // bonusFlag is only set on this path, never cleared;
                                            // it keeps its prior value when battleState.index is
                                            // 0.
                                            if (battleState.index != 0) {
                                                bonusFlag = true;
                                            }
                                        } else {
                                            // With battleState.index 0, an invalid result sets
                                            // cursorIndex 2 and opens dialog 9, whose choices are
                                            // quit or restart from step 0.
                                            if (battleState.index == 0) {
                                                cursorIndex = 2;
                                                errorText = "";
                                                errorText = errorText + ServerUtil.getEmptyPrefix();
                                                setMessage(9, messages[34], null);
                                                break arenaCheck;
                                            }
                                            // With a nonzero index the check passes anyway, but
                                            // without the bonus.
                                            cursorIndex = 1;
                                            bonusFlag = false;
                                        }
                                    } else {
                                        if (battleState.index == 0) {
                                            cursorIndex = 2;
                                            errorText = "";
                                            errorText = errorText + ServerUtil.getEmptyPrefix();
                                            setMessage(9, messages[34], null);
                                            break arenaCheck;
                                        }
                                        cursorIndex = 1;
                                        bonusFlag = false;
                                    }
                                    // Only request 160 is completed here; other requests continue
                                    // on later calls.
                                    if (requestCode == 160) {
                                        runState(0);
                                    }
                                }
                            }
                        }
                        result = 1;
                        break;
                    }
                    // Each request code is advanced one step per call; step tracks its progress.
                    switch (request) {
                        case 2:
                            runState(3);
                            break;
                        case 3:
                            runState(4);
                            break;
                        case 4:
                            runState(7);
                            break;
                        case 5:
                            {
                                // The flag is written before refresh, so refresh runs with it
                                // already set.
                                GameHelper.writeFlag(36, 1);
                                ActorRegistry.refresh();
                                runState(0);
                                break;
                            }
                        case 6:
                            processRequest6();
                            break;
                        case 7:
                            if (step == 0) {
                                sendRequest("gettime",
                                        ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
                                step++;
                                break;
                            }
                            if (step == 1) {
                                int error = getConnectionError();
                                // Error 3 re-arms the send (step 0) behind dialog 2, which offers
                                // retry or quit. Error 4 shows dialog 1 and leaves step at 1.
                                if (error == 3) {
                                    step = 0;
                                    setMessage(2, messages[0], null);
                                    break;
                                }
                                if (error == 4) {
                                    setMessage(1, messages[7], null);
                                    break;
                                }
                                if (handleResponse() == 2) {
                                    byte[] data = response.getResponse();
                                    // The 8-byte payload starts at byte 3 of the reply and is read
                                    // as two ints, at 0 and 4.
                                    byte[] payload = new byte[8];
                                    ByteUtils.copyArray(payload, 0, data, 3, 8);
                                    // The timestamp is saved and the checksum checked before
                                    // resultCode is looked at, so every result code records them.
                                    GameHelper.saveTimestamp(payload);
                                    checksumValid = verifyChecksum(payload);
                                    // Result 8 leads to request 13 and 238 to request 170. Codes
                                    // without a branch of their own fall through to runState(0).
                                    if (resultCode == 8) {
                                        runState(13);
                                        break;
                                    }
                                    if (resultCode != 0) {
                                        if (resultCode == 238) {
                                            runState(170);
                                            break;
                                        }
                                        if (resultCode == 210) {
                                            ActorRegistry.setServerValue(ByteUtils.readInt(payload, 0));
                                            GameHelper.storeServerValues(ByteUtils.readInt(payload, 0), ByteUtils.readInt(payload, 4));
                                            // Only the low seven bits of statusFlags are compared.
                                            // A value of 2 skips the save branch and ends with
                                            // runState(0).
                                            if ((ActorRegistry.statusFlags & 0x7f) != 2) {
                                                // A pending save is applied between begin and end,
                                                // then request 36 runs; without one, request 37
                                                // runs.
                                                if (ActorRegistry.pendingSave != null) {
                                                    ActorRegistry.saveTransaction.begin();
                                                    applySaveData(ActorRegistry.pendingSave, true);
                                                    ActorRegistry.saveTransaction.end();
                                                    runState(36);
                                                    break;
                                                }
                                                runState(37);
                                                break;
                                            }
                                        } else if (resultCode == 17) {
                                            // A matching hash jumps to request 38; a mismatch
                                            // marks needsSync and ends normally.
                                            if (GameHelper.hash(ByteUtils.readInt(payload, 0)) == ActorRegistry.expectedHash) {
                                                runState(38);
                                                break;
                                            }
                                            ActorRegistry.needsSync = true;
                                        } else if (resultCode == 84) {
                                            int slot = SlotState.selected;
                                            int requiredCount = ByteUtils.readInt(payload, 0);
                                            int requiredSize = ByteUtils.readInt(payload, 4);
                                            LimitEntry entry = ActorRegistry.limits[slot];
                                            // The slot must have room for both values, else show the shortage state.
                                            if (!(entry.maxCount >= 0 && entry.maxSize >= 0
                                                    && entry.maxCount >= requiredCount && entry.maxSize >= requiredSize)) {
                                                // Example: maxCount 5 and maxSize 100 against
                                                // requiredCount 3 and requiredSize 120 fail on size
                                                // and land here. A negative maximum always lands
                                                // here.
                                                runState(112);
                                                break;
                                            }
                                            // The limit is consumed only after both checks pass.
                                            ActorRegistry.limits[SlotState.selected].consume();
                                        }
                                    }
                                    // Result 0 and codes without their own branch end the request
                                    // here.
                                    runState(0);
                                }
                            }
                            break;
                        case 8:
                        case 30:
                        case 36:
                        case 168:
                            processRequest8();
                            break;
                        case 9:
                            processRequest9();
                            break;
                        case 10:
                            processRequest10();
                            break;
                        case 11:
                            processRequest11();
                            break;
                        case 12:
                            processRequest12();
                            break;
                        case 13:
                            processRequest13();
                            break;
                        case 14:
                        case 17:
                            processRequest14();
                            break;
                        case 15:
                            if (step == 0) {
                                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                                String queryWithText = query + "&str=";
                                sendRequest("isngstring", ServerUtil.encodeUtf8(queryWithText + cachedHeader));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                // retryCount takes byte 2 of the reply as a signed byte, so values
                                // above 127 read as negative.
                                retryCount = response.getResponse()[2];
                                runState(0);
                            }
                            break;
                        case 16:
                            if (step == 0) {
                                // Trial builds send nothing but still advance to step 1, which
                                // then writes a zero rank without waiting for a reply.
                                if (!ActorRegistry.isTrial()) {
                                    sendRequest("getbattlerank",
                                            ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                            + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
                                }
                                step++;
                                break;
                            }
                            if (step == 1) {
                                if (ActorRegistry.isTrial()) {
                                    PartyData.values[0][0] = 0;
                                    CharacterTraits.displayedRank = 0;
                                    runState(0);
                                    break;
                                }
                                int error = getConnectionError();
                                if (error == 3) {
                                    step = 0;
                                    setMessage(2, messages[0], null);
                                    break;
                                }
                                if (error == 4) {
                                    setMessage(1, messages[7], null);
                                    break;
                                }
                                if (handleResponse() == 2) {
                                    byte[] data = response.getResponse();
                                    // The rank is the reply value plus 10, capped at 999: 500
                                    // gives 510 and 995 gives 999. setBattleRank gets the raw
                                    // value, without the 10.
                                    PartyData.values[0][0] = ByteUtils.readUnsignedShort(data, 3) + 10;
                                    if (PartyData.values[0][0] > 999) {
                                        PartyData.values[0][0] = 999;
                                    }
                                    GameHelper.setBattleRank(ByteUtils.readUnsignedShort(data, 3));
                                    CharacterTraits.displayedRank = CharacterTraits.currentRank;
                                    // Result 49 fetches game parameters (request 83) instead of
                                    // going to nextState.
                                    if (resultCode == 49) {
                                        runState(83);
                                        break;
                                    }
                                    ActorRegistry.refreshRank();
                                    runState(nextState);
                                }
                            }
                            break;
                        case 20:
                            processRequest20();
                            break;
                        case 21:
                            if (step == 0) {
                                if (ActorRegistry.isTrial()) {
                                    // Trial builds stop here with dialog 1, and step stays 0.
                                    setMessage(1, "\u4f53\u9a13\u7248\u3067\u306f\u3054\u5229\u7528\u306b\u306a\u308c\u307e\u305b\u3093\u3002",
                                            null);
                                    break;
                                }
                                sendRequest("setbossquestresult", ServerUtil.encodeUtf8(QuestState.resultQuery));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                byte[] data = response.getResponse();
                                // The reply holds two length-prefixed strings: a short at 3 with
                                // text from 5, then the second short right after the first text.
                                // Example: firstLength 4 puts the text at 5..8, the second length
                                // at 9 and its text from 11.
                                short firstLength = ByteUtils.readShort(data, 3);
                                int offset = 5;
                                QuestState.firstLength = firstLength;
                                // With a length of 0 or less, the text field keeps its previous
                                // value and the second length is read at 5.
                                if (firstLength > 0) {
                                    QuestState.firstText = ServerUtil.decodeString(data, 5, firstLength);
                                    offset = firstLength + 5;
                                }
                                short secondLength = ByteUtils.readShort(data, offset);
                                offset += 2;
                                QuestState.secondLength = secondLength;
                                if (secondLength > 0) {
                                    QuestState.secondText = ServerUtil.decodeString(data, offset, secondLength);
                                }
                                ActorRegistry.applyBossResult();
                                runState(0);
                            }
                            break;
                        case 31:
                            processRequest31();
                            break;
                        case 32:
                            processRequest32();
                            break;
                        case 35:
                            // cursor is reset before request 501 starts.
                            cursor = 0;
                            runState(501);
                            break;
                        case 37:
                            processRequest37();
                            break;
                        case 38:
                            processRequest38();
                            break;
                        case 40:
                            processRequest40();
                            break;
                        case 41:
                            processRequest41();
                            break;
                        case 42:
                            processRequest42();
                            break;
                        case 43:
                            processRequest43();
                            break;
                        case 44:
                            processRequest44();
                            break;
                        case 50:
                            if (step == 0) {
                                // A pack id of "-1" skips the request: step jumps straight to 2,
                                // which builds the pack from no data.
                                if (PartyData.packId.equals("-1")) {
                                    step++;
                                } else {
                                    sendRequest("getcharapack", ServerUtil.encodeUtf8(ServerUtil.buildPackQuery(PartyData.partyId)));
                                }
                                step++;
                                break;
                            }
                            if (step == 1) {
                                if (handleResponse() == 2) {
                                    PartyData.load(ServerUtil.buildPack(PartyData.partyId, response.getResponse(), 3, 5), 0);
                                    runState(0);
                                }
                                break;
                            }
                            if (step == 2) {
                                PartyData.load(ServerUtil.buildPack(PartyData.partyId, null, 0, 0), 0);
                                runState(0);
                            }
                            break;
                        case 70:
                            if (step == 0) {
                                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                                String sizeQuery = query + "&size=";
                                String sizedQuery = sizeQuery + "2";
                                String firstIdKey = "" + "&id1=";
                                String secondIdKey = "" + "&id2=";
                                String firstIdPart = firstIdKey + IdSource.firstId();
                                String secondIdPart = secondIdKey + IdSource.secondId();
                                String fullQuery = sizedQuery + firstIdPart;
                                // Synchronous call: the reply is used in this same call, and step
                                // never reaches 1.
                                byte[] data = ServerUtil.requestSync(fullQuery + secondIdPart);
                                // The reply starts with a table of big-endian offsets, one per entry plus the end.
                                int[] offsets = new int[data[3] + 1];
                                for (int entry = 0; entry < data[3] + 1; entry++) {
                                    // Example: data[3] = 2 reads three offsets from bytes 4..15.
                                    offsets[entry] = (data[entry * 4 + 4] & 0xff) << 24 | (data[entry * 4 + 5] & 0xff) << 16
                                            | (data[entry * 4 + 6] & 0xff) << 8 | data[entry * 4 + 7] & 0xff;
                                }
                                // Only the first entry, from offsets[0] to offsets[1], is used; it
                                // becomes the image of the last slot.
                                byte[] imageBytes = new byte[offsets[1] - offsets[0]];
                                ByteUtils.copyArray(imageBytes, 0, data, offsets[0], offsets[1] - offsets[0]);
                                // A decode failure is ignored, and the slot image stays as it was.
                                try {
                                    ActorRegistry.slots[ActorRegistry.slotCount - 1].image = Decoder.decode(imageBytes);
                                } catch (Exception exception) {}
                                runState(0);
                            }
                            break;
                        case 80:
                            if (step == 0) {
                                OrbSet orbs = ActorRegistry.orbs;
                                byte[] orbBytes = new byte[orbs.size()];
                                orbs.writeTo(orbBytes, 0);
                                String query = "" + ArenaParty.partyId;
                                // Trial builds send flag=1, others flag=0. The order is party id,
                                // flag, binary, then orb.
                                String binaryKey = (ActorRegistry.isTrial() ? query + "&flag=1" : query + "&flag=0") + "&binary=";
                                String withBinary = binaryKey + encodeBinary(ArenaParty.partyBinary);
                                String orbKey = withBinary + "&orb=";
                                sendRequest("getlowarenaparty", ServerUtil.encodeUtf8(orbKey + encodeBinary(orbBytes)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                // A failed load resets the request and shows notices[0]. It then
                                // breaks out of the outer switch, which skips the result
                                // assignment, so this call returns false.
                                if (!ArenaParty.load(response.getResponse(), 0)) {
                                    runState(0);
                                    ActorRegistry.showNotice(ActorRegistry.notices[0]);
                                    break outer;
                                }
                                runState(0);
                            }
                            break;
                        case 81:
                            if (step == 0) {
                                sendRequest("getcharapack", ServerUtil.encodeUtf8(ServerUtil.buildPackQuery(ArenaParty.partyId)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                PartyData.load(ServerUtil.buildPack(ArenaParty.partyId, response.getResponse(), 3, 5), 0);
                                runState(0);
                            }
                            break;
                        case 82:
                            if (step == 0) {
                                byte[] pack = ServerUtil.loadPack(PartyData.partyId, false);
                                // Level and experience are read only when the pack exists and its
                                // byte 2 is 0.
                                if (pack != null && pack[2] == 0) {
                                    ProfileInfo.level = GameHelper.readLevel(pack);
                                    ProfileInfo.experience = GameHelper.readExperience(pack);
                                }
                                runState(0);
                            }
                            break;
                        case 83:
                            if (step == 0) {
                                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                                String blockKey = query + "&block=";
                                String firstBlock = blockKey + "0";
                                String separated = firstBlock + ",";
                                sendRequest("getgameparam", ServerUtil.encodeUtf8(separated + "1"));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                byte[] data = response.getResponse();
                                // A byte 2 of 0 loads and applies the parameters. Any other value
                                // re-arms step 0 behind dialog 2 with messages[11].
                                if (data[2] == 0) {
                                    ActorRegistry.gameParams.load(data, 3);
                                    ActorRegistry.gameParams.apply();
                                    runState(0);
                                    break;
                                }
                                step = 0;
                                setMessage(2, messages[11], null);
                                // result is set here because break outer skips the assignment
                                // after the inner switch.
                                result = 1;
                                break outer;
                            }
                            break;
                        case 84:
                        case 85:
                            // Maps 84 to load index 1 and 85 to load index 2.
                            request -= 84;
                            if (step == 0) {
                                byte[] pack = ServerUtil.loadPack(PartyData.partyId, true);
                                request++;
                                PartyData.load(pack, request);
                                runState(0);
                            }
                            break;
                        case 86:
                            processRequest86();
                            break;
                        case 90:
                            processRequest90();
                            break;
                        case 91:
                            processRequest91();
                            break;
                        case 92:
                            processRequest92();
                            break;
                        case 93:
                            processRequest93();
                            break;
                        case 94:
                            processRequest94();
                            break;
                        case 95:
                            processRequest95();
                            break;
                        case 96:
                            processRequest96();
                            break;
                        case 100:
                            // Requests 100/101, 130/131 and 140/142 share a handler and differ
                            // only in the argument.
                            processRequest100(0);
                            break;
                        case 101:
                            processRequest100(1);
                            break;
                        case 102:
                            if (step == 0) {
                                String query = "" + HighArena.partyId;
                                String binaryKey = query + "&binary=";
                                sendRequest("gethigharenaparty", ServerUtil.encodeUtf8(binaryKey + encodeBinary(HighArena.partyBinary)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                // Unlike requests 80 and 223, this path uses a plain break, so the
                                // call still returns true.
                                if (!HighArena.load(response.getResponse())) {
                                    runState(0);
                                    ActorRegistry.showNotice(ActorRegistry.notices[0]);
                                    break;
                                }
                                runState(0);
                            }
                            break;
                        case 103:
                            processRequest103();
                            break;
                        case 105:
                            processRequest105();
                            break;
                        case 110:
                            processRequest110();
                            break;
                        case 112:
                            processRequest112();
                            break;
                        case 130:
                            processRequest130(true);
                            break;
                        case 131:
                            processRequest130(false);
                            break;
                        case 140:
                            processRequest140(0);
                            break;
                        case 141:
                            processRequest141();
                            break;
                        case 142:
                            processRequest140(1);
                            break;
                        case 151:
                            // Request 151 shares the handler of request 90.
                            processRequest90();
                            break;
                        case 161:
                            processRequest161();
                            break;
                        case 162:
                            processRequest162();
                            break;
                        case 163:
                        case 164:
                            processRequest163();
                            break;
                        case 165:
                            processRequest165();
                            break;
                        case 166:
                            processRequest166();
                            break;
                        case 167:
                            processRequest167();
                            break;
                        case 169:
                            processRequest169();
                            break;
                        case 170:
                            processRequest170();
                            break;
                        case 171:
                            processRequest171();
                            break;
                        case 172:
                            processRequest172();
                            break;
                        case 173:
                            processRequest173();
                            break;
                        case 174:
                            processRequest174();
                            break;
                        case 190:
                            if (step == 0) {
                                // cursorIndex 2 comes from a failed arena check, and the request
                                // then goes straight to 2.
                                if (cursorIndex == 2) {
                                    runState(2);
                                    break;
                                }
                                // lastCode is written 1 then 2 here. Step 1 maps it: 3 retries, 4
                                // and -1 to -3 open error dialogs, and 2 succeeds.
                                lastCode = 1;
                                body = null;
                                errorMessage = null;
                                lastCode = 2;
                                step++;
                                break;
                            }
                            if (step == 1) {
                                int code = lastCode;
                                if (code == 3) {
                                    step = 0;
                                    setMessage(2, messages[0], null);
                                    break;
                                }
                                if (code == 4) {
                                    setMessage(1, messages[7], null);
                                    break;
                                }
                                if (code == -1) {
                                    // -1 passes errorMessage as the dialog detail; -2 and -3 share
                                    // messages[1].
                                    setMessage(1, messages[6], errorMessage);
                                    break;
                                }
                                if (code == -2) {
                                    setMessage(1, messages[1], null);
                                    break;
                                }
                                if (code == -3) {
                                    setMessage(1, messages[1], null);
                                    break;
                                }
                                if (code == 2) {
                                    runState(2);
                                    // A non-empty body is shown as dialog 3 after switching to
                                    // request 2.
                                    if (body != null && body.length() > 0) {
                                        setMessage(3, body, null);
                                    }
                                }
                            }
                            break;
                        case 210:
                            processRequest210();
                            break;
                        case 211:
                            processRequest211();
                            break;
                        case 212:
                            processRequest212();
                            break;
                        case 220:
                            processRequest220();
                            break;
                        case 221:
                            processRequest221();
                            break;
                        case 222:
                            processRequest222();
                            break;
                        case 223:
                            if (step == 0) {
                                // A party cached from an earlier fetch is loaded without a network
                                // request.
                                if (ArenaParty.cachedParty != null) {
                                    if (!ArenaParty.load(ArenaParty.cachedParty, 1)) {
                                        runState(0);
                                        ActorRegistry.showNotice(ActorRegistry.notices[0]);
                                        break outer;
                                    }
                                    runState(0);
                                    break;
                                }
                                OrbSet orbs = ActorRegistry.orbs;
                                byte[] orbBytes = new byte[orbs.size()];
                                orbs.writeTo(orbBytes, 0);
                                String query = "" + ArenaParty.partyId;
                                String binaryKey = query + "&binary=";
                                String withBinary = binaryKey + encodeBinary(ArenaParty.partyBinary);
                                String orbKey = withBinary + "&orb=";
                                sendRequest("getrankuparenaparty", ServerUtil.encodeUtf8(orbKey + encodeBinary(orbBytes)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                byte[] data = response.getResponse();
                                if (ArenaParty.cachedParty != null) {
                                    data = ArenaParty.cachedParty;
                                } else {
                                    // Rank, score and level are recorded together with the first
                                    // reply, and a copy of the reply becomes the cache for later
                                    // calls.
                                    ArenaParty.savedRank = CharacterTraits.currentRank;
                                    ArenaParty.savedScore = HighArena.score;
                                    ArenaParty.savedLevel = HighArena.level;
                                    ByteUtils.copyArray(ArenaParty.cachedParty = new byte[data.length], 0, data, 0, data.length);
                                }
                                // This is the same failure path as request 80: break outer leaves
                                // result at 0, so the call returns false.
                                if (!ArenaParty.load(data, 1)) {
                                    runState(0);
                                    ActorRegistry.showNotice(ActorRegistry.notices[0]);
                                    break outer;
                                }
                                runState(0);
                            }
                            break;
                        case 310:
                            processRequest310();
                            break;
                        case 320:
                            processRequest320();
                            break;
                        case 321:
                            processRequest321();
                            break;
                        case 322:
                            processRequest322();
                            break;
                        case 323:
                        case 331:
                        case 352:
                            processRequest323();
                            break;
                        case 330:
                            processRequest330();
                            break;
                        case 332:
                            processRequest332();
                            break;
                        case 340:
                            processRequest340();
                            break;
                        case 350:
                            processRequest350();
                            break;
                        case 351:
                            processRequest351();
                            break;
                        case 370:
                            processRequest370();
                            break;
                        case 371:
                            processRequest371();
                            break;
                        case 372:
                            processRequest372();
                            break;
                        case 373:
                            processRequest373();
                            break;
                        case 374:
                            processRequest374();
                            break;
                        case 375:
                            processRequest375();
                            break;
                        case 376:
                            processRequest376();
                            break;
                        case 377:
                            processRequest377();
                            break;
                        case 500:
                            processRequest500();
                            break;
                        case 501:
                            processRequest501();
                            break;
                        case 502:
                            processRequest502();
                            break;
                        case 503:
                            // Without needsConfirm, the confirmation step is skipped and request
                            // 504 runs directly.
                            if (needsConfirm) {
                                processRequest503();
                                break;
                            }
                            runState(504);
                            break;
                        case 504:
                            processRequest504();
                            break;
                        case 505:
                            // Result 63 restores a value from 4 save bytes at offset 18, then
                            // moves on to request 161.
                            if (resultCode == 63) {
                                byte[] saved = new byte[4];
                                GameHelper.readSaveBytes(saved, 18, 4);
                                CharacterTraits.setSaveValue(ByteUtils.readInt(saved, 0));
                                runState(161);
                                break;
                            }
                            runState(0);
                            break;
                        case 510:
                            // Both sync phases restart, so the default branch waits for them
                            // before request 500 advances.
                            waitPhase = 0;
                            arenaState = 0;
                            runState(500);
                            break;
                        case 511:
                            processRequest511();
                            break;
                        case 520:
                            // runState(0) comes before the setting load.
                            runState(0);
                            Settings.current = ServerUtil.loadSetting();
                            break;
                        case 521:
                            processRequest521();
                            break;
                        default:
                            break;
                    }
                    result = 1;
                    break;
            }
        }
        // result is 1 on every handled path except the break outer exits from requests 80 and 223.
        return result != 0;
    }
}
