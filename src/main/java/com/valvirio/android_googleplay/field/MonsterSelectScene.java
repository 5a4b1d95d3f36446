/*
 * Runs the scene where the player picks one of three monster pairs and names both monsters of the
 * pair. loadMonsters must run first: it loads messages, registers the window listeners, decodes
 * the pair images, opens window 1500 and builds three touch panels. update is called each frame
 * and drives stateCount: 0 handles windows and panel touches, 1 reads typed text, and 2 waits on
 * DialogManager. draw paints the panels, the windows and a confirmation preview. handleEvent moves
 * through windows 1500, 1501, then 1512 and 1502 once per monster, then 1503; confirming 1503
 * creates the two party monsters and frees the scene's images and panels.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Widget;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.ByteUtils;
import app.game.GameView;
import app.game.InputState;
import app.game.Painter;
import app.game.Sprite;
import com.valvirio.android_googleplay.dqmw.ResourceLoader;
import com.a.game.Renderer;

final class MonsterSelectScene {
    /**
     * selectedIndex is the panel 0–2. subIndex is −1 before naming, 0 or 1 for the monster being
     * named, and −2 while the confirmation window is open.
     */
    public static int selectedIndex;
    public static int subIndex;
    /**
     * Slots 0–5 hold the normal images (pair p uses 2p and 2p+1), and slots 6–11 hold dimmed
     * copies at the same index plus 6.
     */
    public static Sprite[] monsterImages;
    public static String[] names = new String[2];
    public static int pendingResult = -1;
    /**
     * Rows are indexed by selectedIndex*2 + slot, so the second monster of pair 1 uses row 3, {7,
     * 4}. Column 0 goes to pickRandomName and as the first id to createMonster, and column 1 is
     * createMonster's second id.
     */
    public static int[][] selectTable = {
        {0, 1}, {1, 12}, {8, 5}, {7, 4}, {6, 10}, {3, 12}
    };
    public static int[] animCounters = new int[3];
    public static int stateCount;

    /**
     * Null until loadMonsters builds it, and null again after the party is confirmed.
     */
    private static SceneInput[] panels = null;

    /**
     * While window 1500 is closed the pending value is left in place. Otherwise it is returned
     * once and reset to −1, so each touch is consumed only once.
     */
    public static int pollResult() {
        if (BattleCommands.findWindow(1500) == -1) {
            return -1;
        }
        int r = pendingResult;
        pendingResult = -1;
        return r;
    }

    /**
     * 1512 starts text entry: it clears the previous text and the current name, sets the GameView
     * input fields, and moves update to state 1. 1513–1515 are the message windows that update
     * opens for rejected input; closing one reopens the name window.
     */
    public static void onInput(int event) {
        switch (event) {
        case 1512: {
            GameView.dialogMessage = "";
            names[subIndex] = "";
            GameView.pendingDialog1 = true;
            GameView.touchCount = 2;
            GameView.pauseCount = 0;
            GameView.soundMuted = true;
            GameView.dialogTitle = "魔物名入力";
            stateCount = 1;
            break;
        }
        case 1513:
        case 1514:
        case 1515:
            BattleCommands.closeMessage();
            BattleCommands.refreshWindows();
            BattleCommands.openWindow(1512, 1504, 0);
            break;
        }
    }

    /**
     * 1500 maps to the confirm branch (dir 0) of handleEvent, and 1501–1503 map to the back branch
     * (dir 1).
     */
    public static void dispatchEvent(int event) {
        switch (event) {
        case 1500:
            handleEvent(event, 0);
            break;
        case 1501:
        case 1502:
        case 1503:
            handleEvent(event, 1);
            break;
        }
    }

    /**
     * The panels draw only while window 1500 is open. The x origin follows the button side, 524 or
     * 104. Each panel is 88 tall starting at y 48, so panel 2 starts at y 224.
     */
    public static void draw(Painter p) {
        if (BattleCommands.findWindow(1500) != -1) {
            for (int i = 0; i < 3; i++) {
                int ox;
                if (Util.getButtonSideX() == 1) {
                    ox = 524;
                } else {
                    ox = 104;
                }

                // The selected panel always shows its normal images, and only its animation
                // counter advances. Its icon stays steady once flag 2 is set; otherwise it blinks,
                // showing on 9 of every 16 blinkCounter values.
                if (i == selectedIndex) {
                    int panelH = 88;
                    BattleCommands.drawWindow(p, ox, i * panelH + 48, 172, panelH,
                            Renderer.rgb(240, 240, 232));
                    panels[i].processInput(p, true);

                    for (int col = 0; col < 2; col++) {
                        p.drawImageRegion(monsterImages[i * 2 + col],
                                col * 64 + (ox + 32),
                                i * panelH + 60,
                                (animCounters[i] / 8 % 2) * 64, 0, 64, 64);
                    }

                    animCounters[i]++;

                    if (panels[i] != null) {
                        if (panels[i].scene.hasFlag(2)) {
                            p.drawImageRegion(ActorRegistry.icons[0],
                                    ox + 32 - 24, i * panelH + 80, 0, 0, 24, 24);
                        } else if ((BattleCommands.blinkCounter & 0xF) >= 7) {
                            p.drawImageRegion(ActorRegistry.icons[0],
                                    ox + 32 - 24, i * panelH + 80, 0, 0, 24, 24);
                        }
                    }
                } else {
                    int borderColor = Renderer.rgb(240, 240, 232);
                    int imgOffset = 0;

                    // With flag 2 set, unselected panels get a grey border and the dimmed images
                    // at index i*2+6+col.
                    if (panels[i] != null && panels[i].scene.hasFlag(2)) {
                        borderColor = Renderer.rgb(96, 96, 92);
                        imgOffset = 6;
                    }

                    int panelH = 88;
                    BattleCommands.drawWindow(p, ox, i * panelH + 48, 172, panelH,
                            borderColor);
                    panels[i].processInput(p, false);

                    for (int col = 0; col < 2; col++) {
                        p.drawImageRegion(
                                monsterImages[i * 2 + imgOffset + col],
                                col * 64 + (ox + 32),
                                i * panelH + 60,
                                (animCounters[i] / 8 % 2) * 64, 0, 64, 64);
                    }
                }
            }
        }

        BattleCommands.drawWindows(p);

        // A −2 subIndex shows both monsters of the chosen pair with their names, 160 px apart,
        // centred at x 320 and 480.
        if (subIndex == -2) {
            BattleCommands.drawWindow(p, 240, 166, 320, 148, Renderer.rgb(240, 240, 232));
            for (int col = 0; col < 2; col++) {
                p.drawImageRegion(monsterImages[selectedIndex * 2 + col],
                        col * 160 + (320 - 32),
                        182,
                        (ActorRegistry.frameTick / 8 % 2) * 64, 0, 64, 64);
                p.drawTextAligned(names[col], col * 160 + 320, 272, 1);
            }
        }

        // DialogManager draws only once no window is open.
        if (!BattleCommands.hasWindows()) {
            DialogManager.drawDialog(p);
        }
    }

    /**
     * dir 0 is confirm and dir 1 is back, as dispatchEvent and the row from the listener supply
     * it.
     */
    public static void handleEvent(int event, int dir) {
        int i;
        switch (event) {
        case 1500:
            // Setting flag 2 on every panel makes draw dim the unselected ones and stop the icon
            // blinking on the selected one. The back branch of 1501 clears it again.
            BattleCommands.openWindow(1501, 1511, 0);
            BattleCommands.setWindowEnabled(1500, false);
            Util.setLabels(0, 0);
            for (i = 0; i < 3; i++) {
                if (panels[i] != null) {
                    panels[i].scene.setFlag(2, true);
                }
            }
            break;

        case 1501:
            if (dir == 0) {
                BattleCommands.closeTop();
                subIndex = 0;
                // The first monster's image is shown beside the name window.
                BattleCommands.portrait = monsterImages[selectedIndex * 2 + subIndex];
                BattleCommands.openWindow(1512, 1504, 0);
            } else {
                BattleCommands.closeWindow(1501, 1511, 0);
                BattleCommands.refreshWindows();
                BattleCommands.setWindowEnabled(1500, false);
                Util.setLabels(4, 0);
                for (i = 0; i < 3; i++) {
                    if (panels[i] != null) {
                        panels[i].scene.setFlag(2, false);
                    }
                }
            }
            break;

        case 1502:
            if (dir == 0) {
                subIndex++;
                // After the first name, naming repeats for the second monster. After the second,
                // the confirmation window opens and subIndex −2 switches draw to the preview.
                if (subIndex == 1) {
                    BattleCommands.closeTop();
                    BattleCommands.portrait = monsterImages[selectedIndex * 2 + subIndex];
                    BattleCommands.openWindow(1512, 1504, 0);
                } else if (subIndex == 2) {
                    BattleCommands.closeTop();
                    BattleCommands.openWindow(1503, 1517, 0);
                    subIndex = -2;
                }
            } else {
                // Back reopens name entry for the same monster.
                BattleCommands.closeTop();
                BattleCommands.openWindow(1512, 1504, 0);
            }
            break;

        case 1503:
            if (dir == 0) {
                try {
                    byte[] buf = ResourceLoader.getThirdBuffer();
                    // Header format: byte 3 holds the entry count, then count+1 big-endian 32-bit
                    // offsets follow from byte 4, and entry m spans offsets[m] to offsets[m+1]. A
                    // count of 6 puts 7 offsets in bytes 4–31.
                    byte count = buf[3];
                    int addr = 4;
                    int[] offsets = new int[count + 1];
                    for (int o = 0; o < count + 1; o++) {
                        offsets[o] = (buf[addr + o * 4]     & 0xFF) << 24
                                   | (buf[addr + o * 4 + 1] & 0xFF) << 16
                                   | (buf[addr + o * 4 + 2] & 0xFF) << 8
                                   |  buf[addr + o * 4 + 3] & 0xFF;
                    }

                    for (int s = 0; s < 2; s++) {
                        int monIdx = selectedIndex * 2 + s;
                        ActorRegistry.portraits[s] = ActorRegistry.createMonster(
                                names[s], selectTable[monIdx][0], selectTable[monIdx][1]);

                        // The image is decoded again from the buffer because the monsterImages
                        // sprites are recycled below.
                        int imgLen = offsets[monIdx + 1] - offsets[monIdx];
                        byte[] imgData = new byte[imgLen];
                        ByteUtils.copyArray(imgData, 0, buf, offsets[monIdx],
                                offsets[monIdx + 1] - offsets[monIdx]);
                        ActorRegistry.portraits[s].image = Sprite.decode(imgData);
                        ServerUtil.setFlagFromIndexA(s);
                    }

                    ActorRegistry.partyCount = 2;
                    // the party's order, which the boards' lists copy, and its records as a save's
                    // reader leaves them (partyMembers)
                    ActorRegistry.refreshOrder();
                    for (int s = 0; s < 2; s++) {
                        ActorRegistry.partyMembers[s] = ActorRegistry.requestOf(ActorRegistry.party[s]);
                    }
                } catch (Exception ex) {
                    // Ignore
                }

                BattleCommands.closeTop();
                BattleCommands.closeAll();

                // Recycles the normal images in slots 0–5 before the array is dropped.
                for (i = 0; i < 6; i++) {
                    if (monsterImages[i] != null) {
                        monsterImages[i].recycle();
                        monsterImages[i] = null;
                    }
                }

                monsterImages = null;
                BattleCommands.portrait = null;

                if (panels != null) {
                    for (i = 0; i < panels.length; i++) {
                        if (panels[i] != null) {
                            // Each panel widget is removed before its reference is cleared.
                            panels[i].scene.remove();
                            panels[i].scene = null;
                            panels[i] = null;
                        }
                    }
                    panels = null;
                }

                // Clears any touch that arrived during confirmation, so it is not applied later.
                pendingResult = -1;
            } else {
                // Going back discards both names and reopens the pair list with the previous
                // selection restored.
                names[0] = "";
                names[1] = "";
                BattleCommands.closeTop();
                BattleCommands.openWindow(1500, 1510, 0);
                BattleCommands.setValue(1500, 7, selectedIndex);
                BattleCommands.setWindowEnabled(1500, false);
                Util.setLabels(4, 0);
                subIndex = -1;
                for (i = 0; i < 3; i++) {
                    if (panels[i] != null) {
                        panels[i].scene.setFlag(2, false);
                    }
                }
            }
            break;
        }
    }

    /**
     * Returns false only when the message file is missing. Image decoding errors are swallowed and
     * leave null slots.
     */
    public static boolean loadMonsters() {
        int ox;
        if (Util.getButtonSideX() == 1) {
            ox = 524;
        } else {
            ox = 104;
        }

        byte[] tmBuf = ActorRegistry.loadFile("Message/MonsterSelectMessage.txt");
        if (tmBuf == null) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            return false;
        }

        BattleCommands.loadMessages(tmBuf);
        // The name command opens the text input; closing an error message returns to it.
        BattleCommands.setListeners((id, row) -> {
            if (id == 1512) {
                onInput(id);
            } else {
                handleEvent(id, row);
            }
        }, MonsterSelectScene::dispatchEvent, MonsterSelectScene::onInput, null, null);
        selectedIndex = 0;
        subIndex = -1;
        monsterImages = new Sprite[12];

        try {
            byte[] zipBuf = ResourceLoader.getThirdBuffer();
            byte count = zipBuf[3];
            int addr = 4;
            int[] offsets = new int[count + 1];
            for (int o = 0; o < count + 1; o++) {
                offsets[o] = (zipBuf[addr + o * 4]     & 0xFF) << 24
                           | (zipBuf[addr + o * 4 + 1] & 0xFF) << 16
                           | (zipBuf[addr + o * 4 + 2] & 0xFF) << 8
                           |  zipBuf[addr + o * 4 + 3] & 0xFF;
            }

            // Each entry is decoded twice: once as the normal sprite at m and once as the dimmed
            // copy at m+6.
            for (int m = 0; m < count; m++) {
                byte[] imgData = new byte[offsets[m + 1] - offsets[m]];
                ByteUtils.copyArray(imgData, 0, zipBuf, offsets[m],
                        offsets[m + 1] - offsets[m]);
                monsterImages[m] = Sprite.decode(imgData);
                monsterImages[m + 6] = Util.loadDimmedSprite(imgData);
            }
        } catch (Exception e) {
            // Ignore
        }

        for (int a = 0; a < 3; a++) {
            animCounters[a] = 0;
        }

        BattleCommands.openWindow(1500, 1510, 0);
        Util.setLabels(4, 0);

        // An existing panel array is reused, and only null slots get a new widget.
        if (panels == null) {
            panels = new SceneInput[3];
        }

        for (int p = 0; p < 3; p++) {
            if (panels[p] == null) {
                int w = 164;
                int h = 80;
                int layerColor = Renderer.argb(255, 255, 255, 96);
                int layerPressed = Renderer.argb(255, 255, 255, 48);
                int disabledColor = Renderer.rgb(152, 152, 144);
                int labelColor = Renderer.rgb(240, 240, 232);

                // Matches the window geometry in draw: each widget is inset 4 px, so 164×80 fits
                // inside the 172×88 window.
                int panelY = p * 88 + 48;
                SceneParam param = new SceneParam();
                param.stateId = p;
                param.option = 20;

                SceneInput sceneInput = new SceneInput();
                Widget w2 = sceneInput.scene;
                w2.setBounds(ox + 4, panelY + 4, w, h);
                w2.setHitRect(ox + 4, panelY + 4, w, h);
                w2.setLayer(layerColor);
                w2.setPressedLayer(layerPressed);
                w2.setDisabledColor(disabledColor);
                w2.setLabel((String) null);
                w2.setColor(labelColor);
                w2.setFlag(1, true);
                w2.setFlag(4, true);
                w2.setFlag(32, false);
                w2.setListener(new MenuSceneListener());
                w2.setOwner(param);
                panels[p] = sceneInput;
            }
        }

        // State 0 starts with window handling and panel touches.
        stateCount = 0;
        return true;
    }

    /**
     * Returns true while text input is being processed or any window is open.
     */
    public static boolean update() {
        boolean busy;
        switch (stateCount) {
        case 1:
            if (GameView.dialogMessage != null && !GameView.dialogMessage.equals("")) {
                names[subIndex] = GameView.dialogMessage;

                // Names with characters that containsInvalidChars rejects get message 1513. Names
                // whose encodeSjis form is over 10 bytes get 1515; 11 bytes is rejected and 10
                // passes.
                if (Util.containsInvalidChars(names[subIndex])) {
                    BattleCommands.openWindow(1513, 0, 0);
                    stateCount = 0;
                } else if (ServerUtil.encodeSjis(names[subIndex]).length > 10) {
                    BattleCommands.openWindow(1515, 0, 0);
                    stateCount = 0;
                } else {
                    // Accepted names go through DialogManager scene 121 in state 2 before they are
                    // used.
                    BattleCommands.openWindow(1512, 1504, 0);
                    DialogManager.setScene(121);
                    stateCount = 2;
                }
            } else {
                // Empty input: fall back to a default name that differs from the other one
                do {
                    // For the first monster, names[1] is still empty or null, so one pick normally
                    // ends the loop.
                    names[subIndex] = Util.pickRandomName(
                            selectTable[selectedIndex * 2 + subIndex][0]);
                } while (names[0].equals(names[1]));
                InputState.reset();
                BattleCommands.openWindow(1502, 1516, 0);
                stateCount = 0;
            }
            busy = true;
            break;

        case 2:
            // processState returns true while it is still running. When it finishes, status code 1
            // rejects the name with 1513; any other code closes the name window and opens the 1502
            // prompt.
            if (DialogManager.processState()) {
                busy = true;
            } else {
                DialogManager.releaseButtons();
                if (DialogManager.getStatusCode() == 1) {
                    BattleCommands.openWindow(1513, 0, 0);
                    stateCount = 0;
                } else {
                    InputState.reset();
                    BattleCommands.closeWindow(1512, 0, 0);
                    BattleCommands.openWindow(1502, 1516, 0);
                    stateCount = 0;
                }
                busy = true;
            }
            break;

        default: {
            // A touched panel picks its pair; the ok key its touch pressed confirms it in this
            // update.
            int touched = pollResult();
            // A negative result means no panel was touched this frame.
            if (touched >= 0) {
                selectedIndex = touched;
            }
            BattleCommands.update();
            busy = BattleCommands.hasWindows();
            break;
        }
        }

        return busy;
    }
}
