package com.valvirio.android_googleplay.field;

import com.a.game.Renderer;
import app.game.ByteUtils;
import app.game.HttpRequestTask;
import app.game.Sprite;
import app.billing.Widget;
import java.io.ByteArrayOutputStream;
import java.io.File;

final class SceneLoader {
    private static int lineCount;
    private static int alignMode;
    private static int stepCounter;
    private static boolean checksumValid;
    private static String errorText;
    private static String body;
    static int loadStep;
    private static String cachedHeader;
    private static int focusRow;
    private static int selectedIndex;
    private static int nextState;
    private static int savedSlotA;
    public static int currentScene;
    private static int savedSlotB;
    private static boolean isBusy;
    private static long lastTime;
    private static boolean isWaiting;
    private static int retryCount;
    private static boolean isPaused;
    private static int extraStep;
    public static int cursorIndex;
    public static int cursorY;
    public static SlotBuffer battleState;
    public static boolean bonusFlag;
    public static int entryId;
    public static int blockFlag;
    public static int subIndex;
    public static int lastError;
    public static boolean debugMode;
    public static boolean pendingFlag;
    public static int lastMode;
    private static HttpRequestTask response;
    private static int byteOffset;
    private static int stateTimer;
    private static int dialogType;
    private static int step;
    private static int scrollOffset;
    private static int animTick;
    private static String[] labels = new String[12];
    public static short[] shortBuffer = new short[2];
    public static String[] messages = null;
    private static SceneSession[] buttons = null;
    public static int activeIndex = -1;

    /**
     * Does work only when step is 0. It fetches a size reply for MenuState.queryString and unpacks
     * an offset-indexed list of image segments from it.
     */
    private static void unpackResources() {
            if (step == 0) {
                byte[] response = ServerUtil.buildSizeRequest(MenuState.queryString);

                // The reply's byte 2 must be 0 and byte 3 is a signed count, so 0 to 127 segments
                // are accepted. Byte 4 starts a table of count+1 four-byte offsets. For example, a
                // count of 2 needs 3 offsets, which is 12 bytes, so the reply must be at least 16
                // bytes long.
                if (response[2] == 0 && response.length > 3 && response[3] >= 0
                        && response.length - 4 >= (response[3] + 1) * 4) {
                    byte count = response[3];
                    int[] offsets = new int[count + 1];
                    int pos = 4;

                    // Big-endian offset table following the count byte
                    for (int i = 0; i < count + 1; i++) {
                        offsets[i] = ((response[pos++] & 255) << 24)
                                | ((response[pos++] & 255) << 16) | ((response[pos++] & 255) << 8)
                                | (response[pos++] & 255);
                    }

                    for (int i = 0; i < count; i++) {
                        // Offsets are absolute positions in the whole reply, header included.
                        // Segment i runs from offsets[i] up to offsets[i+1]. A segment that is
                        // negative, reversed or runs past the end is skipped on its own, and the
                        // rest are still read.
                        if (offsets[i] < 0 || offsets[i + 1] < offsets[i]
                                || offsets[i + 1] > response.length) {
                            continue;
                        }

                        // Each valid segment overwrites cachedData and the sprite, so only the
                        // last valid segment is kept once the loop ends.
                        MonsterShop.previewImage = null;
                        MenuState.cachedData = new byte[offsets[i + 1] - offsets[i]];
                        ByteUtils.copyArray(MenuState.cachedData, 0, response,
                                offsets[i], offsets[i + 1] - offsets[i]);

                        try {
                            // The old sprite is disposed and cleared before decoding. If decode
                            // throws, the exception is swallowed and loadedSprite is left null,
                            // not set to the previous image.
                            if (BattleCommands.loadedSprite != null) {
                                BattleCommands.loadedSprite.dispose();
                                BattleCommands.loadedSprite = null;
                            }

                            BattleCommands.loadedSprite = Sprite
                                    .decode(MenuState.cachedData);
                        } catch (Exception localException) {
                        }
                    }
                }

                // The state moves to 0 whether or not anything was unpacked.
                runState(0);
            }
    }

    private static SceneSession createButton(int stageId, int x, int y, int width) {
        LaunchParams launchParams = new LaunchParams();
        launchParams.stageId = stageId;
        launchParams.slot = 20;
        
        SceneSession widget = new SceneSession();
        Widget bar = widget.panel;
        
        // Bounds and hit area match: a 4 px inset on each side and a fixed height of 52. For
        // example, x=0 and width=200 give a panel 192 wide at x=4.
        bar.setBounds(x + 4, y + 4, width - 8, 52);
        bar.setHitRect(x + 4, y + 4, width - 8, 52);
        bar.setLayer(Renderer.argb(255, 255, 255, 96));
        bar.setPressedLayer(Renderer.argb(255, 255, 255, 48));
        bar.setDisabledColor(Renderer.rgb(152, 152, 144));
        bar.setLabel(null);
        bar.setColor(Renderer.rgb(240, 240, 232));
        bar.setFlag(1, true);
        bar.setFlag(4, true);
        bar.setFlag(32, false);
        bar.setListener(new SceneListener());
        // The stage id and fixed slot 20 travel with the panel as its owner object.
        bar.setOwner(launchParams);
        
        return widget;
    }

    // URL-safe Base64 ("-" and "_"), padded with '.' instead of '='
    public static String encodeUrlSafe(byte[] lineBuffer) {
        // Output is always 4 characters per started group of 3 bytes. For example, "Man" gives
        // "TWFu", "Ma" gives "TWE." and "M" gives "TQ..". Empty input writes no bytes.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

        try {
            int i = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int len = lineBuffer.length;
            
            while (true) {
                int c1 = -1;
                int c2;
                int c3;

                if (i < len) {
                    // A value of -1 marks a missing byte, and the loop ends only when a group
                    // starts with no byte left.
                    c1 = (lineBuffer[i++]) & 255;
                    
                    if (i < len) {
                        c2 = (lineBuffer[i++]) & 255;
                        
                        if (i < len) {
                            c3 = (lineBuffer[i++]) & 255;
                        } else {
                            c3 = -1;
                        }
                    } else {
                        c2 = -1;
                        c3 = -1;
                    }
                } else {
                    c2 = -1;
                    c3 = -1;
                }

                if (c1 == -1) {
                    byte[] resultBytes = output.toByteArray();
                    return ServerUtil.decodeUtf8(resultBytes, 0, resultBytes.length);
                }
                
                output.write(alphabet.charAt((c1 >> 2) & 0x3F));
                
                if (c2 >= 0) {
                    output.write(alphabet.charAt(((c1 << 4) | (c2 >> 4)) & 0x3F));
                    
                    if (c3 >= 0) {
                        output.write(alphabet.charAt(((c2 << 2) | (c3 >> 6)) & 0x3F));
                        output.write(alphabet.charAt(c3 & 0x3F));
                    } else {
                        // The mask 0x3C keeps the low 4 bits of c2 in the top of the last sextet,
                        // with zeros below.
                        output.write(alphabet.charAt((c2 << 2) & 0x3C));
                        output.write('.');
                    }
                } else {
                    // The mask 0x30 keeps the low 2 bits of c1, followed by four zero bits.
                    output.write(alphabet.charAt((c1 << 4) & 0x30));
                    output.write('.');
                    output.write('.');
                }
            }
        } catch (Exception e) {
            // Any exception shows messages[0] as a type-2 dialog and returns an empty string.
            setMessage(2, messages[0], null);
            return "";
        }
        }

        public static void releaseButtons() {
            if (buttons != null) {
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] != null) {
                        buttons[i].release();
                        buttons[i] = null;
                    }
                }
                buttons = null;
            }

            // The active index is reset even when there were no buttons, so the call can be
            // repeated.
            activeIndex = -1;
        }

    /**
     * Resets dialog, timer and selection state, then maps the scene to a runState code. Scenes 3
     * and 4 go to 8, and 61, 62 and 130 go to 90. Scenes 235 and 236 go to 169. A scene with no
     * branch keeps the reset but calls no runState.
     */
    public static void setScene(int scene) {
        currentScene = scene;
        dialogType = 0;
        stateTimer = 0;
        animTick = 0;
        isWaiting = false;
        retryCount = 0;
        focusRow = -1;
        selectedIndex = -1;
        nextState = -1;
        errorText = "";
        // Slot selections are captured before refreshSlot and setCursor run.
        savedSlotA = GameHelper.selectedSlotA;
        savedSlotB = GameHelper.selectedSlotB;
        GameHelper.refreshSlot(0);
        GameHelper.setCursor(0, 0);

        if (scene == 0) {
            focusRow = 0;
            nextState = 0;
            focusRow = -1;
            nextState = -1;
            runState(510);
        } else if (scene == 15) {
            runState(0);
        } else if (scene == 1) {
            runState(14);
        } else if (scene == 2 || scene == 19) {
            runState(8);
        } else if (scene != 3 && scene != 4) {
            int i;

            if (scene == 6) {
                i = QuestOrderScreen.selectedChar;
                isBusy = true;

                // Names and stats are parsed only when their counts are positive. All parsing
                // happens between pairTable.begin and end.
                if (ActorRegistry.entries[i].loaded) {
                    ActorRegistry.pairTable.begin();
                    parseEntries(ActorRegistry.entries[i].entryData);

                    if (ActorRegistry.nameCount > 0) {
                        parseSlotNames(ActorRegistry.entries[i].nameData);
                    }

                    if (ActorRegistry.statCount > 0) {
                        parseSlotStats(ActorRegistry.entries[i].statData);
                    }

                    QuestOrderScreen.setMode(1);
                    ActorRegistry.pairTable.end();
                    runState(36);
                } else {
                    GameHelper.setCursor(0, 0);
                    runState(9);
                }
            } else if (scene == 7) {
                if (FieldMap.isRunning()) {
                    // Character 23 reads the sixth buffer, and every other character reads the
                    // seventh.
                    byte[] localData = QuestOrderScreen.selectedChar == 23 ? ResourceLoader.getSixthBuffer() : ResourceLoader.getSeventhBuffer();
                    buildMultiEntryPacket(localData,
                            localData.length, QuestOrderScreen.selectedChar, 0);
                    runState(0);
                } else {
                    runState(12);
                }
            } else if (scene == 8) {
                runState(7);
            } else if (scene == 9) {
                runState(20);
            } else if (scene == 10) {
                runState(90);
            } else if (scene == 11) {
                runState(21);
            } else if (scene == 12) {
                runState(15);
                cachedHeader = PartyRoster.playerName;
            } else if (scene == 13) {
                runState(7);
            } else if (scene == 20) {
                runState(50);
            } else if (scene == 30) {
                runState(15);
                cachedHeader = Strings.caption;
            } else if (scene == 14) {
                runState(36);
            } else if (scene == 31) {
                runState(70);
            } else if (scene == 32) {
                runState(90);
            } else if (scene == 40) {
                runState(80);
            } else if (scene == 41) {
                runState(81);
            } else if (scene == 42) {
                runState(90);
            } else if (scene == 48) {
                runState(82);
            } else if (scene == 43) {
                if (ActorRegistry.hasData()) {
                    runState(0);
                } else {
                    runState(7);
                }
            } else if (scene == 44) {
                runState(83);
            } else if (scene == 49) {
                stepCounter = 0;
                runState(16);
            } else if (scene == 45) {
                runState(84);
            } else if (scene == 46) {
                runState(85);
            } else if (scene == 47) {
                runState(86);
            } else if (scene == 50) {
                PairTable pairs = ActorRegistry.pairTable;
                byte[] imageData = ServerUtil.loadMonsterImage(1, MenuState.selectedMonster, MenuState.selectedStep);

                // A successfully built image shows message 491 and returns at once. If loading or
                // creation fails, the monster and step are recorded in the pair table and state 30
                // runs instead.
                if (imageData != null) {
                    // The previous task is disposed before it is replaced.
                    if (MenuState.activeTask != null) {
                        MenuState.activeTask.dispose();
                        MenuState.activeTask = null;
                    }

                    MenuState.activeTask = GameHelper.createImage(imageData);

                    if (MenuState.activeTask != null) {
                        runState(0);
                        BattleCommands.showMessage(491, false);
                        return;
                    }
                }

                ActorRegistry.pairTable.add(MenuState.selectedMonster, MenuState.selectedStep);
                runState(30);
            } else if (scene == 51) {
                runState(31);
            } else if (scene == 52) {
                runState(32);
            } else if (scene == 55) {
                runState(15);
                cachedHeader = MenuState.inputName;
            } else if (scene == 54) {
                runState(35);
            } else if (scene == 70) {
                runState(100);
            } else if (scene == 71) {
                runState(101);
            } else if (scene == 72) {
                runState(102);
            } else if (scene == 73) {
                runState(103);
            } else if (scene == 74) {
                runState(90);
            } else if (scene == 75) {
                runState(105);
            } else if (scene == 80 || scene == 81) {
                runState(110);
            } else if (scene == 82) {
                runState(15);
                cachedHeader = MonsterShop.name;
            } else if (scene == 83) {
                runState(90);
            } else if (scene == 84) {
                runState(7);
            } else if (scene == 100) {
                runState(130);
            } else if (scene == 101) {
                runState(131);
            } else if (scene == 110) {
                runState(140);
            } else if (scene == 114) {
                runState(142);
            } else if (scene == 111) {
                runState(15);
                cachedHeader = Labels.primary;
            } else if (scene == 112) {
                runState(15);
                cachedHeader = Labels.secondary;
            } else if (scene == 113) {
                runState(141);
            } else if (scene == 115) {
                runState(141);
            } else if (scene == 121) {
                runState(15);
                cachedHeader = WorldMapScene.names[WorldMapScene.subIndex];
            } else if (scene == 121) {
                runState(151);
            } else if (scene == 60) {
                runState(90);
            } else if (scene != 61 && scene != 62 && scene != 130) {
                if (scene == 63) {
                    runState(92);
                } else if (scene == 64) {
                    runState(93);
                } else if (scene == 65) {
                    for (i = 0; i < 14; i++) {
                        ActorRegistry.resetEntry(i);
                    }

                    ActorRegistry.resetEntry(15);
                    ActorRegistry.resetEntry(16);
                    ActorRegistry.resetEntry(17);
                    ActorRegistry.resetEntry(18);
                    ActorRegistry.resetEntry(19);

                    for (i = 0; i < 13; i++) {
                        ActorRegistry.resetEntry(20 + i);
                    }

                    ActorRegistry.resetEntry(34);
                    ActorRegistry.resetEntry(35);
                    ActorRegistry.resetEntry(36);
                    ActorRegistry.resetEntry(37);
                    ActorRegistry.resetEntry(39);

                    // Besides the fixed ids, every non-negative id listed in entryIds is reset as
                    // well.
                    for (i = 0; i < ActorRegistry.entryCount; i++) {
                        if (ActorRegistry.entryIds[i] >= 0) {
                            ActorRegistry.resetEntry(ActorRegistry.entryIds[i]);
                        }
                    }

                    for (i = 65; i <= 69; i++) {
                        ActorRegistry.resetEntry(i);
                    }

                    for (i = 70; i <= 86; i++) {
                        ActorRegistry.resetEntry(i);
                    }

                    ActorRegistry.resetEntry(141);
                    ActorRegistry.resetEntry(142);
                    ActorRegistry.resetEntry(144);
                    ActorRegistry.resetEntry(147);
                    ActorRegistry.resetEntry(150);

                    for (i = 151; i < 153; i++) {
                        ActorRegistry.resetEntry(i);
                    }

                    ActorRegistry.resetEntry(200);
                    ActorRegistry.resetEntry(201);

                    for (i = 210; i <= 223; i++) {
                        ActorRegistry.resetEntry(i);
                    }

                    ActorRegistry.enabledFlags[2] = false;
                    ActorRegistry.enabledFlags[7] = false;
                    ActorRegistry.enabledFlags[8] = false;
                    ActorRegistry.enabledFlags[10] = false;
                    ActorRegistry.enabledFlags[20] = false;
                    ActorRegistry.enabledFlags[34] = false;
                    ActorRegistry.enabledFlags[17] = false;
                    ActorRegistry.enabledFlags[200] = false;
                    // Commit runs only after all resets and flag changes, just before state 94.
                    ActorRegistry.commit();
                    runState(94);
                } else if (scene == 66) {
                    runState(95);
                } else if (scene == 67) {
                    runState(96);
                } else if (scene == 68) {
                    String displayText = battleState.primaryText;

                    if (displayText != null && displayText.length() > 0) {
                        setMessage(3, displayText, null);
                    }

                    runState(511);
                } else if (scene == 69) {
                    runState(520);
                } else if (scene == 76) {
                    runState(521);
                } else if (scene == 210) {
                    runState(7);
                } else if (scene == 17) {
                    runState(7);
                } else if (scene == 140) {
                    if (ActorRegistry.receiveMode > 0 && CharacterTraits.turnDone == 0 && ActorRegistry.pendingData != null) {
                        byte[] currencyData = new byte[8];
                        GameHelper.readSaveData(currencyData, 18, 8);

                        // Reads two ints from 8 bytes at save offset 18 and packs them. If that
                        // value is not above the registry's packed value, the pending header is
                        // applied and the scene ends at once. Otherwise the selection and entry 39
                        // are reset before state 40.
                        if (GameHelper.packValue(ByteUtils.readInt(currencyData, 0), ByteUtils.readInt(currencyData, 4))
                                <= GameHelper.packValue(ActorRegistry.storedHigh, ActorRegistry.storedLow)) {
                            parseHeader(ActorRegistry.pendingData, 0);
                            runState(0);
                            return;
                        }

                        QuestScene.resetSelection();
                        ActorRegistry.resetEntry(39);
                    }

                    runState(40);
                } else if (scene == 141) {
                    if (CharacterTraits.turnDone == 2 && ActorRegistry.receiveMode == 0 && ActorRegistry.pendingData != null) {
                        loadHeader(ActorRegistry.pendingData, true);
                        runState(0);
                    } else {
                        runState(41);
                    }
                } else if (scene == 142) {
                    runState(42);
                } else if (scene == 143) {
                    lastTime = GameHelper.currentTimeSeconds();
                    runState(43);
                } else if (scene == 144) {
                    runState(44);
                } else if (scene == 230) {
                    // If the item is already cached, the dialog opens directly and the scene ends
                    // at state 0 instead of fetching.
                    if (VisitController.slotItems[VisitController.selectedIndex] != null) {
                        runState(0);
                        BattleCommands.closeDialog();
                        BattleCommands.openDialog(1907, 1908, 1909);
                    } else {
                        runState(162);
                    }
                } else if (scene == 231) {
                    if (VisitController.cachedBlobs[VisitController.selectedIndex] != null && VisitController.cachedPages[VisitController.selectedIndex][0] != null) {
                        runState(0);
                        BattleCommands.closeDialog();
                        BattleCommands.openDialog(1910, 0, 0);
                    } else {
                        runState(163);
                    }
                } else if (scene == 232) {
                    runState(165);
                } else if (scene == 233) {
                    GameHelper.changeMode(1);
                    BattleCommands.closeDialog();
                    runState(174);
                } else if (scene == 234) {
                    runState(167);
                } else if (scene != 235 && scene != 236) {
                    if (scene == 237) {
                        ActorRegistry.resetEntry(35);

                        for (i = 151; i < 153; i++) {
                            ActorRegistry.resetEntry(i);
                        }

                        VisitController.itemList.clear();
                        MapData.updateLayer(0, ActorRegistry.mapInfo);
                        MapData.updateLayerStats(0);
                        MapData.rebuildTileIndex();
                        runState(90);
                    } else if (scene == 18) {
                        runState(7);
                    } else if (scene == 238) {
                        runState(7);
                    } else if (scene == 239) {
                        runState(172);
                    } else if (scene == 240) {
                        GameHelper.changeMode(1);
                        BattleCommands.closeDialog();
                        runState(174);
                    } else if (scene == 241) {
                        runState(173);
                    } else if (scene == 242) {
                        VisitController.currentId = -1;
                        GameHelper.changeMode(1);
                        BattleCommands.closeDialog();
                        runState(173);
                    } else if (scene == 243) {
                        runState(161);
                    } else if (scene == 250) {
                        isPaused = false;
                        runState(212);
                    } else if (scene == 251) {
                        // The result of delete is ignored, so a missing common.bin does not stop
                        // the resets that follow.
                        new File(ActorRegistry.getDataDir(), "common.bin").delete();
                        ActorRegistry.resetCommon();
                        ActorRegistry.resetFlags();
                        ActorRegistry.resetSettings();
                        GameHelper.setSaveValue(9, 0);
                        extraStep = 0;
                        lastMode = 0;
                        runState(211);
                    } else if (scene == 260) {
                        stepCounter = 0;
                        runState(220);
                    } else if (scene == 261) {
                        runState(221);
                    } else if (scene == 262) {
                        runState(222);
                    } else if (scene == 263) {
                        runState(223);
                    } else if (scene == 310) {
                        runState(310);
                    } else if (scene == 320) {
                        runState(320);
                    } else if (scene == 321) {
                        runState(321);
                    } else if (scene == 322) {
                        runState(322);
                    } else if (scene == 330) {
                        runState(330);
                    } else if (scene == 323) {
                        runState(323);
                    } else if (scene == 331) {
                        runState(331);
                    } else if (scene == 332) {
                        runState(332);
                    } else if (scene == 350) {
                        runState(350);
                    } else if (scene == 351) {
                        runState(351);
                    } else if (scene == 352) {
                        runState(352);
                    } else if (scene == 370) {
                        runState(370);
                    } else if (scene == 371) {
                        runState(371);
                    } else if (scene == 372) {
                        runState(372);
                    } else if (scene == 373) {
                        runState(373);
                    } else if (scene == 374) {
                        runState(374);
                    } else if (scene == 375) {
                        runState(375);
                    } else if (scene == 376) {
                        runState(376);
                    } else if (scene == 377) {
                        runState(377);
                    }
                } else {
                    runState(169);
                }
            } else {
                runState(90);
            }
        } else {
            runState(8);
        }
    }

    /**
     * Secondary text, when it is non-empty, replaces the primary text entirely. With type 0 only
     * the type is stored and the labels are cleared. No layout runs, and the line count stays 0.
     */
    private static void setMessage(int localLine, String primaryText, String secondaryText) {
        dialogType = localLine;
        alignMode = 17;

        for (int i = 0; i < 12; i++) {
            labels[i] = "";
        }

        lineCount = 0;
        String mainLine = "";

        if (secondaryText != null && secondaryText.length() > 0) {
            mainLine = mainLine + secondaryText;
        } else if (primaryText != null) {
            mainLine = mainLine + primaryText;
        }

        // Newlines and fullwidth bars both act as explicit line breaks
        if (mainLine.length() > 0) {
            mainLine = mainLine.replace('\n', '\t').replace('\uff5c', '\t');
        }

        if (localLine != 0) {
            if (mainLine != null) {
                int lineIndex = 0;
                int len = mainLine.length();
                int home = 0;

                // Split into at most 12 lines at tabs or at the font's wrap point
                while (home < len && lineIndex < 12) {
                    int tabPos = mainLine.indexOf('\t', home);
                    // 792 is the pixel width passed to the font for each line.
                    int wrapPos = ActorRegistry.font.findBreak(mainLine, home, len - home, 792);
                    // A line ends at the font's wrap point if that comes first or there is no tab.
                    // Otherwise it ends at the tab, and the tab itself is skipped. For example,
                    // "AB\tCD" on a wide line gives the labels "AB" and "CD".
                    int endPos = ((tabPos == -1) || (wrapPos < tabPos)) ? wrapPos : tabPos;
                    labels[lineIndex] = mainLine.substring(home, endPos);

                    if ((tabPos != -1) && (wrapPos >= tabPos)) {
                        home = tabPos + 1;
                    } else {
                        home = wrapPos;
                    }

                    lineIndex++;
                }

                lineCount = lineIndex;
            }

            scrollOffset = 0;

            // Three or more lines switch alignMode from 17 to 20.
            if (lineCount >= 3) {
                alignMode = 20;
            }

            resetButtons();
        }
    }

    private static void sendRequest(String endpoint, byte[] payload) {
        String base = getBasePath();
        String path;

        // An endpoint without ".cgi" is wrapped in the app path. For example, endpoint "x" becomes
        // base + "/sp/K/x/sqmk/K/N", where K is the app key and N is the app name. A ".cgi"
        // endpoint is appended to the base unchanged.
        if (endpoint.indexOf(".cgi") == -1) {
            path = (endpoint + "/sqmk/" + ServerUtil.getAppKey() + "/" + ServerUtil.getAppName());
            path = base + "/sp/" + ServerUtil.getAppKey() + "/" + path;
        } else {
            path = base + endpoint;
        }

        // The previous task is dropped and garbage collection is requested before the new task is
        // built.
        response = null;
        ByteUtils.collectGarbage();
        response = new HttpRequestTask();
        response.setHeader("Content-Type", "application/x-www-form-urlencoded");
        response.setParams(ServerUtil.getSessionParams());

        // A null payload sends a GET. Any payload, even an empty one, sends a POST.
        if (payload == null) {
            response.startGet(path);
        } else {
            response.startPost(path, payload);
        }

        // Holds the request start time in whole seconds.
        byteOffset = (int) (ByteUtils.currentTimeMillis() / 1000L);
    }

    /**
     * Does work only when step is 0.
     */
    private static void fetchSaveData(boolean use_new_file) {
        if (step == 0) {
            int slot = CharacterTraits.getFlag(1);

            // The flag is clamped only from above, to chipCounts[1] - 1, and is then offset by
            // 410. For example, a flag of 5 with chipCounts[1] = 3 gives fid 412.
            if (slot >= FieldMap.chipCounts[1]) {
                slot = FieldMap.chipCounts[1] - 1;
            }

            slot = 410 + slot;
            String q = (("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1") + ServerUtil.buildStatsQuery()) + "&fid=" + slot;
            byte[] response = ServerUtil.buildFidRequest(q, false);

            if (response != null && response[2] == 0) {
                byte[] d = GameHelper.extractPayload(response);
                int flash_size = GameHelper.extractSize(response);

                if (d != null) {
                    // In new-file mode the payload is discarded, and only flag + 1 is written to
                    // save value 31. Otherwise the payload and its reported size are stored on
                    // FieldMap.
                    if (use_new_file) {
                        GameHelper.setSaveValue(31, CharacterTraits.getFlag(1) + 1);
                    } else {
                        FieldMap.savedData = d;
                        FieldMap.lastIndex = flash_size;
                    }
                }
            }

            // Reached on success and on failure alike. An empty or failed reply leaves the saved
            // data untouched.
            runState(0);
        }
    }

}
