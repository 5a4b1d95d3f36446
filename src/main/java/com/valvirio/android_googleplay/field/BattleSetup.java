/*
 * Runs the screen where up to three party units are placed into slots before a quest starts. It
 * has two modes: mode 0 takes its labels and count from PartyData, and any other mode takes them
 * from the public targetName, wantedName, amount and questData fields. enterMode must run first:
 * it picks the starting state, loads the image and window packs and the message text, then
 * registers this class's callbacks and row builders with BattleCommands, which calls back as the
 * player picks or backs out of its windows. update runs once per frame and steps the state field,
 * returning false when it handles state 3. render draws state 1 plus the command queue. Slot
 * choices live in PartyData.faceRank (a unit index, or 255 when empty) and PartyData.hairRank,
 * savedSlots holds a copy for undoing a cancelled unit pick, and release frees the sprites
 * afterwards.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.Sprite;
import app.game.ByteUtils;
import app.game.InputState;
import app.cache.AnimatedSprite;
import com.a.game.Renderer;

final class BattleSetup
{
    /**
     * Zero means the party's own quest, read from PartyData. Any other value uses targetName,
     * wantedName, amount and questData, and enterMode ends the screen at once unless questData and
     * ActorRegistry.questBuffer are both set.
     */
    public static int mode;
    /**
     * Outcome code written by beginQuest (1, 2, 11, 12, 101, 102, 111 or 201) and set back to 0
     * when a new battle starts.
     */
    public static int subState;
    public static int pageIndex;
    /**
     * render shows a banner with this count only while it is positive, and caps the shown number
     * at 9999.
     */
    public static short repeatCount;
    /**
     * The large number drawn by render outside mode 0; mode 0 draws PartyData.points instead.
     */
    public static short amount;
    public static short level;
    public static int extra;
    /**
     * Second number drawn by render, on the row below the large count.
     */
    public static int displayValue;
    public static short flag;
    public static String targetName;
    public static String wantedName;
    /**
     * Quest header for modes other than 0; initSprites reads bytes 27 to 31 from it to choose the
     * two animations.
     */
    public static byte[] questData;
    /**
     * Index of the BattleCommands text shown in the bottom panel while active is true; the value
     * 11 also hides the blinking prompt icon.
     */
    public static int messageId;
    /**
     * Number of filled slots, recorded once the selection passes the checks on the confirm entry.
     */
    public static int selectedCount;
    /**
     * Slot 0 to 2 being edited; it is also used to put the slot window's cursor back after a
     * cancel.
     */
    public static int slotIndex;
    public static int spare;

    /**
     * Gates the message panel in render. It is set when the screen is shown and cleared when the
     * screen finishes through 1830 or 1831.
     */
    private static boolean active;
    /**
     * 0 loads or ends, 1 shows the screen, 2 means slots are being chosen, 3 ends the screen, and
     * 4 rechecks the mode 0 conditions.
     */
    private static int state;
    /**
     * State to switch to at the start of the next update, or -1 for none. This lets the current
     * state finish its frame before the switch.
     */
    private static int nextState;
    /**
     * Frame count while in state 1. Its low four bits blink the prompt icon, which is visible for
     * values 7 to 15, so 9 frames out of every 16.
     */
    private static int frameCounter;
    /**
     * Unit index most recently picked from the unit list or from a filled slot; later steps store
     * it into the slot or open it in the equipment screen.
     */
    private static int selectedId;
    /**
     * Has room for 26 sprites; enterMode fills entries 0 to 13 from the gif pack.
     */
    private static Sprite[] images;
    private static Sprite[] windowImages;
    /**
     * Two animations drawn in the screen's centre column. initSprites builds them only while entry
     * 0 is null, and release drops them again.
     */
    private static AnimatedSprite[] mapLayers;
    private static Sprite[] tileSets;
    /**
     * Up to six text lines drawn by render. An empty entry stops the drawing, so the lines must be
     * filled from index 0 onward.
     */
    public static String[] messages;
    /**
     * Copy of the three faceRank entries taken before the unit list opens. handleResult puts it
     * back when that list is cancelled.
     */
    private static int[] savedSlots;

    /**
     * Recycles and nulls each loaded sprite and closes the command windows. It then empties the
     * three slots in every case except mode 0 before turnDone reaches 3, so that a mode 0
     * selection outlives the screen until the turn is done.
     */
    public static void release()
    {
        for (int i = 0; i < BattleSetup.images.length; ++i)
        {
            if (BattleSetup.images[i] != null)
            {
                BattleSetup.images[i].recycle();
                BattleSetup.images[i] = null;
            }
        }
        for (int i = 0; i < BattleSetup.windowImages.length; ++i)
        {
            if (BattleSetup.windowImages[i] != null)
            {
                BattleSetup.windowImages[i].recycle();
                BattleSetup.windowImages[i] = null;
            }
        }
        BattleCommands.clear();
        // The test reduces to mode != 0 || turnDone == 3.
        if (BattleSetup.mode != 0 || (BattleSetup.mode == 0 && PartyData.turnDone == 3))
        {
            for (int i = 0; i < 3; ++i)
            {
                PartyData.faceRank[i] = 255;
                PartyData.hairRank[i] = 255;
            }
        }
        // The layers are only dropped here; the tile sets they draw from are recycled just below.
        BattleSetup.mapLayers[0] = null;
        BattleSetup.mapLayers[1] = null;
        if (BattleSetup.tileSets[0] != null)
        {
            BattleSetup.tileSets[0].recycle();
            BattleSetup.tileSets[0] = null;
        }
        if (BattleSetup.tileSets[1] != null)
        {
            BattleSetup.tileSets[1].recycle();
            BattleSetup.tileSets[1] = null;
        }
        // reset runs after clear, once every sprite above has been released.
        BattleCommands.reset();
    }

    /**
     * Clears the per-screen counters and then picks the first state. For mode 0: turnDone 3 starts
     * a new battle in state 0; a missing main or sub slot ends the screen at once; no quest id
     * opens scene 141 with text 0 when turnDone is 1 and text 1 otherwise; an existing quest
     * starts a battle and waits in state 4. Other modes need questData and questBuffer, and then
     * show the screen directly in state 1.
     */
    public static void enterMode(final int mode)
    {
        QuestOrderScreen.selectedArea = 0;
        BattleSetup.mode = mode;
        // Starting at 7 makes the prompt icon visible on the first frames that are drawn.
        BattleSetup.frameCounter = 7;
        BattleSetup.nextState = -1;
        BattleSetup.selectedCount = 0;
        BattleSetup.slotIndex = 0;
        if (mode == 0)
        {
            if (PartyData.turnDone == 3)
            {
                BattleSetup.subState = 0;
                ActorRegistry.startNewBattle();
                BattleSetup.state = 0;
            }
            else if (ActorRegistry.mainSlot < 0 || ActorRegistry.subSlot < 0)
            {
                BattleSetup.state = 3;
            }
            else if (ActorRegistry.questId == -1)
            {
                DialogManager.setScene(141);
                if (PartyData.turnDone == 1)
                {
                    BattleSetup.messageId = 0;
                }
                else
                {
                    BattleSetup.messageId = 1;
                }
                BattleSetup.state = 0;
            }
            else
            {
                BattleSetup.subState = 0;
                ActorRegistry.startNewBattle();
                BattleSetup.state = 4;
            }
        }
        else if (ActorRegistry.questBuffer == null || BattleSetup.questData == null)
        {
            BattleSetup.state = 3;
        }
        else
        {
            initSprites(BattleSetup.questData);
            BattleSetup.messageId = 10;
            BattleSetup.active = true;
            BattleSetup.state = 1;
        }
        // Each of the 29 unit entries loses its lock, so an earlier selection cannot hold a unit.
        for (int j = 0; j < 29; ++j)
        {
            if (ActorRegistry.units[j] != null)
            {
                ActorRegistry.units[j].lockIndex = -1;
            }
        }
        Util.setLabels(0, 0);
        // Images 0 to 11 come from entries 0 to 11, image 12 from variant 1 of entry 0, and image
        // 13 from entry 13. If the pack is missing, the method returns with the images still
        // empty.
        final byte[] data = ActorRegistry.loadFile("QuestOrder/gifpack.bin");
        if (data != null)
        {
            for (int k = 0; k < 11; ++k)
            {
                final byte[] file = Util.extractEntry(data, k, 0);
                BattleSetup.images[k] = Util.loadSprite(file);
            }
            final byte[] file = Util.extractEntry(data, 11, 0);
            BattleSetup.images[11] = Util.loadSprite(file);
            final byte[] variantFile = Util.extractEntry(data, 0, 1);
            BattleSetup.images[12] = Util.loadSprite(variantFile);
            final byte[] backgroundFile = Util.extractEntry(data, 13, 0);
            BattleSetup.images[13] = Util.loadSprite(backgroundFile);
            // The listeners and lists are registered only when the window pack, its first entry,
            // its sprite and the message text all load. Any failure leaves BattleCommands without
            // callbacks for this screen.
            final byte[] windowPack = ActorRegistry.loadFile("QuestOrder/winpack.bin");
            if (windowPack != null)
            {
                final byte[] windowFile = Util.extractEntry(windowPack, 0, 0);
                if (windowFile != null)
                {
                    BattleSetup.windowImages[0] = Util.loadSprite(windowFile);
                    if (BattleSetup.windowImages[0] != null)
                    {
                        final byte[] messageData = ActorRegistry.loadFile("Message/WantedQuestMessage.txt");
                        if (messageData != null)
                        {
                            BattleCommands.loadText(messageData);
                            // handleResult reruns handleEvent with confirmed set to false for
                            // 1800, 1801, 1809 and 1810, so both the accept and the back-out paths
                            // of those windows end up in handleEvent.
                            BattleCommands.setListeners(BattleSetup::handleEvent, BattleSetup::handleResult, BattleSetup::handleFinish, BattleSetup::handleAction, null);
                            // the slot window (1802): the three slots, then the confirm entry
                            BattleCommands.setList(1802, BattleSetup::slotRows, null);
                            // The unit list's rows come from unitRows, which follows slotOrder;
                            // this is why every list position below goes through slotOrder.
                            BattleCommands.setList(1803, BattleSetup::unitRows, null);
                            EquipMenu.setLists();
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches by window id; value is the chosen row.
     */
    public static void handleEvent(final int event, final int value)
    {
        // 1800 asks whether to leave. A yes ends the screen. A no during slot selection (state 2)
        // drops the prompt and shows the slot window again, and in any other state it just closes
        // the windows.
        if (event == 1800)
        {
            if (BattleCommands.confirmed)
            {
                BattleCommands.clear();
                BattleSetup.state = 3;
            }
            else if (BattleSetup.state == 2)
            {
                BattleCommands.discard();
                BattleCommands.restore();
                BattleCommands.enqueue(1802, false);
            }
            else
            {
                BattleCommands.clear();
                Util.setLabels(0, 0);
            }
        }
        else if (event == 1801)
        {
            // 1801 is the prompt queued from state 1 in modes other than 0; a no ends the screen.
            if (BattleCommands.confirmed)
            {
                Util.setLabels(0, 0);
                // When both stamina and extraTickets are 0 or less, the screen finishes through
                // 1831. When no unit is available, it finishes through 1830.
                if (PartyData.stamina <= 0 && PartyData.extraTickets <= 0)
                {
                    BattleSetup.active = false;
                    BattleCommands.clear();
                    BattleCommands.enqueue(1831, 0, 0);
                }
                else if (ActorRegistry.countAvailable() > 0)
                {
                    resetToSelect();
                    BattleCommands.enqueue(1802, 1826, 0);
                }
                else
                {
                    BattleSetup.active = false;
                    BattleCommands.clear();
                    BattleCommands.enqueue(1830, 0, 0);
                }
            }
            else
            {
                BattleCommands.clear();
                BattleSetup.state = 3;
            }
        }
        else if (event == 1802)
        {
            // Row 3 is the confirm entry, since slotRows places it after the three slots.
            if (value >= 3)
            {
                int selectedCount = 0;
                for (int i = 0; i < 3; ++i)
                {
                    if (PartyData.faceRank[i] != 255)
                    {
                        ++selectedCount;
                    }
                }
                if (selectedCount <= 0)
                {
                    if (BattleSetup.mode == 0)
                    {
                        BattleCommands.showText(BattleCommands.getText(5));
                    }
                    else
                    {
                        BattleCommands.showText(BattleCommands.getText(18));
                    }
                }
                else
                {
                    // Mode 0 skips the stamina and ticket checks and always goes straight on.
                    if (BattleSetup.mode != 0)
                    {
                        // With stamina 1 and extraTickets 1, one filled slot goes straight on, two
                        // ask for confirmation through 1810, and three are refused with text 14.
                        if (selectedCount > PartyData.stamina + PartyData.extraTickets || selectedCount <= PartyData.stamina)
                        {
                            if (selectedCount > PartyData.stamina)
                            {
                                BattleCommands.showText(BattleCommands.getText(14));
                                return;
                            }
                        }
                        else
                        {
                            BattleCommands.enqueue(1810, 1829, 0);
                            return;
                        }
                    }
                    // Sorting here means the filled slots sit at indices 0 to selectedCount-1 from
                    // now on.
                    BattleSetup.selectedCount = selectedCount;
                    sortSlots(PartyData.faceRank, PartyData.hairRank);
                    BattleCommands.clear();
                    // Both modes show a summary window (1806 or 1807) and then the final
                    // confirmation 1809, which differ only in the text id used.
                    if (BattleSetup.mode == 0)
                    {
                        BattleCommands.enqueue(1806, 0, 0);
                        BattleCommands.enqueue(1809, 1822, 0);
                    }
                    else
                    {
                        BattleCommands.enqueue(1807, 0, 0);
                        BattleCommands.enqueue(1809, 1828, 0);
                    }
                }
            }
            else
            {
                // Picking a filled slot opens its submenu 1805. Picking an empty slot snapshots
                // the slots into savedSlots first, so that cancelling the unit list restores them,
                // and then opens the unit list with windows 406 and 414.
                BattleSetup.slotIndex = value;
                if (PartyData.faceRank[BattleSetup.slotIndex] != 255)
                {
                    BattleSetup.selectedId = PartyData.faceRank[BattleSetup.slotIndex];
                    BattleCommands.enqueue(1805, 0, 0);
                    Util.setLabels(3, 0);
                }
                else
                {
                    BattleSetup.savedSlots[0] = PartyData.faceRank[0];
                    BattleSetup.savedSlots[1] = PartyData.faceRank[1];
                    BattleSetup.savedSlots[2] = PartyData.faceRank[2];
                    BattleCommands.clear();
                    BattleCommands.enqueue(1803, 0, 0);
                    refreshSlots();
                    BattleCommands.enqueue(1803, false);
                    BattleCommands.enqueue(406, false);
                    BattleCommands.enqueue(414, false);
                }
            }
        }
        else if (event == 1803)
        {
            // value is a list position, and slotOrder turns it into a unit index. Only units with
            // status 0 can be chosen: another status gives text 3, and a unit already in a
            // different slot gives text 4. The unit's own current slot is allowed, so it can be
            // picked again.
            if (ActorRegistry.units[ActorRegistry.slotOrder[value]].status == 0)
            {
                for (int j = 0; j < 3; ++j)
                {
                    if (BattleSetup.slotIndex != j && PartyData.faceRank[j] == ActorRegistry.slotOrder[value])
                    {
                        BattleCommands.showText(BattleCommands.getText(4));
                        return;
                    }
                }
                BattleSetup.selectedId = ActorRegistry.slotOrder[value];
                BattleCommands.enqueue(1804, 0, 0);
            }
            else
            {
                BattleCommands.showText(BattleCommands.getText(3));
            }
        }
        else if (event == 1804)
        {
            // Stores the chosen unit and the 1804 row into the slot being edited, then reopens the
            // slot window. For example, slots [5, 255, 255] put the cursor on slot 1, and with all
            // three filled the cursor goes to 3, the confirm entry.
            PartyData.faceRank[BattleSetup.slotIndex] = BattleSetup.selectedId;
            PartyData.hairRank[BattleSetup.slotIndex] = value;
            BattleCommands.clear();
            refreshSlots();
            if (BattleSetup.mode == 0)
            {
                BattleCommands.enqueue(1802, 1821, 0);
            }
            else
            {
                BattleCommands.enqueue(1802, 1826, 0);
            }
            int l;
            for (l = 0; l < 3; ++l)
            {
                if (PartyData.faceRank[l] == 255)
                {
                    BattleCommands.setValue(1802, 7, l);
                    break;
                }
            }
            if (l == 3)
            {
                BattleCommands.setValue(1802, 7, 3);
            }
            BattleCommands.enqueue(1802, false);
        }
        else if (event == 1805)
        {
            // Slot submenu rows: 0 replaces the unit, 1 picks the 1804 value again with the
            // current one preselected, 2 opens the unit's equipment (only when battleRank is not
            // 0), and 3 empties the slot and moves the filled slots up.
            if (value == 0)
            {
                // The snapshot is taken before the slot is emptied, so a cancel in the unit list
                // brings back the unit that was there.
                BattleSetup.savedSlots[0] = PartyData.faceRank[0];
                BattleSetup.savedSlots[1] = PartyData.faceRank[1];
                BattleSetup.savedSlots[2] = PartyData.faceRank[2];
                if (PartyData.faceRank[BattleSetup.slotIndex] != 255)
                {
                    PartyData.faceRank[BattleSetup.slotIndex] = 255;
                }
                BattleCommands.clear();
                BattleCommands.enqueue(1803, 0, 0);
                refreshSlots();
                BattleCommands.enqueue(1803, false);
                BattleCommands.enqueue(406, false);
                BattleCommands.enqueue(414, false);
            }
            else if (value == 1)
            {
                BattleCommands.removeEvent(event, 0, 0);
                BattleCommands.enqueue(1804, 0, 0);
                BattleCommands.setValue(1804, 7, PartyData.hairRank[BattleSetup.slotIndex]);
                BattleCommands.enqueue(1804, false);
            }
            else if (value == 2)
            {
                if (PartyData.battleRank != 0)
                {
                    openEquipMessage(BattleSetup.selectedId, 8);
                }
            }
            else if (value == 3)
            {
                PartyData.faceRank[BattleSetup.slotIndex] = 255;
                PartyData.hairRank[BattleSetup.slotIndex] = 4;
                sortSlots(PartyData.faceRank, PartyData.hairRank);
                BattleCommands.discard();
                BattleCommands.restore();
                refreshSlots();
                BattleCommands.enqueue(1802, false);
            }
        }
        else if (event == 1807)
        {
            // 1807 (the other-mode summary) closes its follow-up and asks for the final
            // confirmation again.
            BattleCommands.removeEvent(1827, 0, 0);
            BattleCommands.enqueue(1809, 1828, 0);
        }
        else if (event == 1809)
        {
            // Final confirmation. A yes opens scene 143 in mode 0 or 144 otherwise. A no returns
            // to the slot window with the list cursor back on the first unit.
            BattleCommands.clear();
            if (BattleCommands.confirmed)
            {
                Util.setLabels(0, 0);
                if (BattleSetup.mode == 0)
                {
                    DialogManager.setScene(143);
                }
                else
                {
                    DialogManager.setScene(144);
                }
            }
            else
            {
                BattleCommands.setTarget((Character)null);
                BattleCommands.selectItem(ActorRegistry.units[ActorRegistry.slotOrder[0]].id, 0);
                if (BattleSetup.mode == 0)
                {
                    BattleCommands.enqueue(1802, 1821, 0);
                }
                else
                {
                    BattleCommands.enqueue(1802, 1826, 0);
                }
            }
        }
        else if (event == 1810)
        {
            // Reached when the filled slots exceed stamina but not stamina plus extraTickets. A
            // yes records the count and continues like the direct path, and a no puts the cursor
            // back on the slot being edited.
            BattleCommands.clear();
            if (BattleCommands.confirmed)
            {
                int count = 0;
                for (int k = 0; k < 3; ++k)
                {
                    if (PartyData.faceRank[k] != 255)
                    {
                        ++count;
                    }
                }
                BattleSetup.selectedCount = count;
                sortSlots(PartyData.faceRank, PartyData.hairRank);
                BattleCommands.enqueue(1807, 0, 0);
                BattleCommands.enqueue(1809, 1828, 0);
            }
            else
            {
                BattleCommands.enqueue(1802, 1826, 0);
                BattleCommands.setValue(1802, 7, BattleSetup.slotIndex);
                BattleCommands.enqueue(1802, false);
            }
        }
        else if (event == 1812)
        {
            // The row is turned into a floor number: row 0 gives floor 5, row 6 gives 0 and row 10
            // gives 4. The unit list is rebuilt and refreshed only when the floor actually
            // changes.
            final int selectedFloor = (value + 5) % 11;
            if (ActorRegistry.selectedFloor != selectedFloor)
            {
                ActorRegistry.selectedFloor = selectedFloor;
                ActorRegistry.rebuildSlots();
                refreshSlots();
                BattleCommands.resetList(1803, 0);
                BattleCommands.setValue(1803, 28, 0);
                BattleCommands.enqueue(1803, false);
                BattleCommands.enqueue(406, false);
                BattleCommands.enqueue(414, false);
            }
            BattleCommands.discard();
            BattleCommands.restore();
        }
    }

    /**
     * Only state 1 draws the quest screen. The command queue and any dialog are drawn afterwards
     * in every state, so they always sit on top.
     */
    public static void render(final Painter painter)
    {
        if (BattleSetup.state == 1)
        {
            painter.setColor(Renderer.rgb(0, 0, 0));
            painter.fillRectDirect(0, 0, 800, 480);
            final int baseX;
            final int textX;
            // Button side 1 puts the art block at x 450 with the text column at the left edge.
            // Otherwise the art starts at x 0 and the text column at x 342.
            if (Util.getButtonSideX() == 1)
            {
                baseX = 450;
                textX = 0;
            }
            else
            {
                baseX = 0;
                textX = 342;
            }
            painter.drawImage(BattleSetup.images[13], 0, 0);
            painter.drawImage(BattleSetup.images[4], baseX, 0);
            painter.drawImageRegion(BattleSetup.images[0], baseX + 167 - 120, 8, 0, 80, 240, 48);
            // The town name is PartyData.labelText in mode 0 and targetName otherwise, followed by
            // a fixed suffix.
            final String townLabel = ((BattleSetup.mode == 0) ? ("" + PartyData.labelText) : ("" + BattleSetup.targetName)) + "\u30bf\u30a6\u30f3";
            painter.drawImageRegion(BattleSetup.windowImages[0], 16 + textX, 4, 0, 0, 116, 48);
            painter.drawImageRegionAligned(BattleSetup.windowImages[0], 16 + textX + 116, 4, 0, 0, 116, 48, 20, 1);
            painter.setFont(ActorRegistry.font.selectFont(12));
            painter.setColor(Renderer.rgb(240, 240, 232));
            painter.drawTextAligned(townLabel, 16 + textX + 116, 16, 17);
            String wantedLabel = "" + "\u6307\u540d\u624b\u914d\uff1a";
            wantedLabel = ((BattleSetup.mode == 0) ? (wantedLabel + PartyData.nameKey) : (wantedLabel + BattleSetup.wantedName));
            painter.setColor(Renderer.rgb(240, 240, 232));
            painter.drawText(wantedLabel, textX + 16, 72);
            int count;
            if (BattleSetup.mode == 0)
            {
                count = PartyData.points;
            }
            else
            {
                count = BattleSetup.amount;
            }
            painter.drawImageRegion(BattleSetup.images[1], baseX + 35, 308, 0, 36, 264, 8);
            // The right edge is nudged so the number stays near the centre. Count 7 gives
            // baseX+227, with its digit at baseX+187. Count 42 gives baseX+247, with digits at
            // baseX+207 and baseX+167, then the two extra glyphs from x 240 and x 200 at baseX+127
            // and baseX+87.
            int countX = baseX + 167 + 80;
            if (count < 10)
            {
                countX -= 20;
            }
            if (count >= 100)
            {
                countX += 20;
            }
            int j = 0;
            // Digits are drawn right to left from a 5x2 grid of 40px glyphs
            do
            {
                // For example, digit 7 is taken from x 80, y 40. The do-while still draws a single
                // 0 when the count is 0.
                final int digit = count % 10;
                int srcX;
                int srcY;
                if (digit < 5)
                {
                    srcX = digit * 40;
                    srcY = 0;
                }
                else
                {
                    srcX = (digit - 5) * 40;
                    srcY = 40;
                }
                painter.drawImageRegion(BattleSetup.images[0], countX - j * 40 - 40, 266, srcX, srcY, 40, 40);
                ++j;
                count /= 10;
            }
            while (count != 0);
            painter.drawImageRegion(BattleSetup.images[0], countX - j * 40 - 40, 266, 240, 0, 40, 40);
            painter.drawImageRegion(BattleSetup.images[0], countX - (j + 1) * 40 - 40, 266, 200, 0, 40, 40);
            int displayValue = BattleSetup.displayValue;
            painter.drawImageRegion(BattleSetup.images[1], baseX + 35, 360, 0, 36, 264, 8);
            // With n digits, the trailing glyph sits at baseX+147+16n, the lowest digit at
            // baseX+107+16n, and each higher digit 32px further left, so the group stays roughly
            // centred on baseX+163.
            final int valueX = baseX + 167 + Util.digitCount(displayValue) * 16 + 20;
            painter.drawImageRegion(BattleSetup.images[0], valueX - 40, 318, 200, 40, 40, 40);
            final int digitsRight = valueX - 40;
            int k = 0;
            do
            {
                final int valueDigit = displayValue % 10;
                int valueSrcX;
                int valueSrcY;
                if (valueDigit < 5)
                {
                    valueSrcX = valueDigit * 40;
                    valueSrcY = 0;
                }
                else
                {
                    valueSrcX = (valueDigit - 5) * 40;
                    valueSrcY = 40;
                }
                painter.drawImageRegion(BattleSetup.images[0], digitsRight - k * 32 - 40, 318, valueSrcX, valueSrcY, 40, 40);
                ++k;
                displayValue /= 10;
            }
            while (displayValue != 0);
            // Both layers must exist here. State 1 is only ever entered after initSprites has run
            // (from enterMode or from update's state 0).
            BattleSetup.mapLayers[0].setPosition(baseX + 167, 192);
            BattleSetup.mapLayers[1].setPosition(baseX + 167, 192);
            BattleSetup.mapLayers[0].draw(painter);
            BattleSetup.mapLayers[1].draw(painter);
            // Lines are 30px apart starting at y 118, so six lines end above y 300.
            for (int l = 0; l < 6; ++l)
            {
                if (BattleSetup.messages[l].length() <= 0)
                {
                    break;
                }
                FieldMap.drawText(painter, BattleSetup.messages[l], 16 + textX, 118 + l * 30, Renderer.rgb(240, 240, 232), 0, 20);
            }
            if (BattleSetup.repeatCount > 0)
            {
                String repeatLabel = "";
                String repeatNumber;
                // The number is capped at 9999 so the banner, built from three window pieces,
                // stays the same width.
                if (BattleSetup.repeatCount < 9999)
                {
                    repeatNumber = repeatLabel + Util.formatWide(BattleSetup.repeatCount);
                }
                else
                {
                    repeatNumber = repeatLabel + Util.formatWide(9999);
                }
                repeatLabel = repeatNumber + "\u56de\u76ee\u306e\u6307\u540d\u624b\u914d\uff01";
                painter.drawImageRegion(BattleSetup.windowImages[0], baseX + 16, 216, 0, 0, 116, 48);
                painter.drawImageRegion(BattleSetup.windowImages[0], baseX + 16 + 116, 216, 44, 0, 72, 48);
                painter.drawImageRegionAligned(BattleSetup.windowImages[0], baseX + 16 + 116 + 72, 216, 0, 0, 116, 48, 20, 1);
                painter.setFont(ActorRegistry.font.selectFont(12));
                painter.setColor(Renderer.rgb(240, 240, 232));
                painter.drawTextAligned(repeatLabel, baseX + 16 + 152, 228, 17);
            }
            if (BattleSetup.active)
            {
                BattleCommands.drawPanel(painter, 112, 368, 576, 112, Renderer.rgb(255, 255, 255));
                Util.drawLines(painter, "" + BattleCommands.getText(BattleSetup.messageId), 3, 128, 384);
                // The icon blinks by frameCounter and is never shown while message 11 is up.
                if (BattleSetup.messageId != 11 && (BattleSetup.frameCounter & 0xF) >= 7)
                {
                    painter.drawImageRegion(ActorRegistry.icons[0], 388, 456, 24, 0, 24, 24);
                }
            }
        }
        BattleCommands.drawQueue(painter);
        DialogManager.drawDialog(painter);
    }

    /**
     * Maps the outcome to subState. A completed quest kept as is gives 12 if pending and 11 if
     * not; otherwise phaseCount > 0 gives 201, questMode 3 gives 111, and then 102 or 101. An
     * unfinished quest gives 2 or 1. Unless keepState is set, it then clears quest data: fully
     * when there is no pending quest, and only the pending buffer otherwise. Both cases mark
     * record 39 dirty.
     */
    public static void beginQuest(final boolean completed, final boolean pendingQuest, final boolean keepState)
    {
        if (completed)
        {
            if (keepState)
            {
                if (pendingQuest)
                {
                    BattleSetup.subState = 12;
                }
                else
                {
                    BattleSetup.subState = 11;
                }
            }
            else if (PartyData.phaseCount > 0)
            {
                BattleSetup.subState = 201;
            }
            else if (ActorRegistry.questMode == 3)
            {
                BattleSetup.subState = 111;
            }
            else if (pendingQuest)
            {
                BattleSetup.subState = 102;
            }
            else
            {
                BattleSetup.subState = 101;
            }
        }
        else if (pendingQuest)
        {
            BattleSetup.subState = 2;
        }
        else
        {
            BattleSetup.subState = 1;
        }
        if (!keepState)
        {
            if (!pendingQuest)
            {
                DialogManager.pendingQuest = ActorRegistry.lastQuestId;
                // the units list the party as it stands, and a freed unit's monster is freed
                ActorRegistry.rebuildSlots();
                for (int i = 0; i < 29; ++i)
                {
                    // Each unit with status 2 is set back to status 0, together with its party
                    // entry and a flag by its index.
                    if (ActorRegistry.units[i] != null && ActorRegistry.units[i].status == 2)
                    {
                        ActorRegistry.units[i].status = 0;
                        ActorRegistry.party[i].state = 0;
                        ServerUtil.setFlagFromIndexA(i);
                    }
                }
                // The slots are emptied with 255 in both arrays, so release and enterMode see no
                // selection left.
                for (int j = 0; j < 3; ++j)
                {
                    PartyData.faceRank[j] = 255;
                    PartyData.hairRank[j] = 255;
                }
                ActorRegistry.mainSlot = -1;
                ActorRegistry.subSlot = -1;
                ActorRegistry.questMode = 0;
                ActorRegistry.turnBase = 1;
                ActorRegistry.turnStep = 1;
                ActorRegistry.lastQuestId = -1;
                ActorRegistry.questBuffer = null;
                ActorRegistry.questLength = 0;
                ActorRegistry.pendingBuffer = null;
                ActorRegistry.pendingLength = 0;
                ActorRegistry.questId = -1;
                PartyData.clearWait();
                PartyData.turnDone = 0;
                ActorRegistry.markDirty(39);
            }
            else
            {
                ActorRegistry.pendingBuffer = null;
                ActorRegistry.pendingLength = 0;
                ActorRegistry.markDirty(39);
            }
        }
    }

    /**
     * Does nothing once layer 0 exists, so repeated calls reuse the built animations until release
     * nulls them. Bytes 27 to 31 are read unsigned as a group, then an index and a parameter for
     * each layer. Entry numbers are group*6 + index*2, plus 1 for the second layer: group 2 with
     * both indices 1 gives entries 14 and 15.
     */
    private static void initSprites(final byte[] header)
    {
        final byte[][] files = new byte[2][];
        if (BattleSetup.mapLayers[0] == null)
        {
            final short group = ByteUtils.readUnsignedByte(header, 27);
            final short firstIndex = ByteUtils.readUnsignedByte(header, 28);
            final short firstParam = ByteUtils.readUnsignedByte(header, 29);
            final short secondIndex = ByteUtils.readUnsignedByte(header, 30);
            final short secondParam = ByteUtils.readUnsignedByte(header, 31);
            BattleSetup.mapLayers[0] = Util.loadPlayerAnimation();
            BattleSetup.mapLayers[1] = new AnimatedSprite();
            files[0] = Util.extractEntry(ActorRegistry.spriteData, group * 6 + firstIndex * 2 + 0, 0);
            files[1] = Util.extractEntry(ActorRegistry.spriteData, group * 6 + secondIndex * 2 + 1, 0);
            Util.loadSpriteSet(BattleSetup.mapLayers[0], BattleSetup.tileSets, 0, files[0], 0, firstParam);
            Util.loadSpriteSet(BattleSetup.mapLayers[1], BattleSetup.tileSets, 1, files[1], 1, secondParam);
            BattleSetup.mapLayers[1].copyFrom(BattleSetup.mapLayers[0]);
            BattleSetup.mapLayers[0].setImage(0, 0);
            BattleSetup.mapLayers[1].setImage(1, 1);
            // Layer 0 draws from the shared tileSets array, which is also what release recycles.
            BattleSetup.mapLayers[0].images = BattleSetup.tileSets;
            BattleSetup.mapLayers[0].setSequence(4);
            BattleSetup.mapLayers[1].setSequence(13);
        }
    }

    // Moves empty slots (255) behind filled ones, keeping both arrays in step
    private static void sortSlots(final int[] ids, final int[] values)
    {
        for (int i = 0; i < 2; ++i)
        {
            if (ids[i] == 255 && ids[i + 1] != 255)
            {
                int swap = ids[i];
                ids[i] = ids[i + 1];
                ids[i + 1] = swap;
                swap = values[i];
                values[i] = values[i + 1];
                values[i + 1] = swap;
                // After a swap, i goes to -1 and the loop's increment restarts the scan at 0. This
                // repeats until no empty slot comes before a filled one; for example, [255, 255,
                // 9] becomes [255, 9, 255] and then [9, 255, 255].
                ++i;
                i = -1;
            }
        }
    }

    /**
     * On the unit list (1803), this opens the floor selector 1812, whose handler rebuilds the list
     * for the chosen floor.
     */
    public static void dispatchAction(final int event)
    {
        if (event == 1803)
        {
            BattleCommands.enqueue(1812, 0, 0);
        }
    }

    /**
     * On the slot window, rows 0 to 2 empty that slot and move the filled slots up, while row 3
     * only refreshes the list. On the unit list, a unit with status 0 opens its equipment with
     * menuType 7, and any other status shows text 3.
     */
    public static void handleAction(final int event, final int value)
    {
        if (event == 1802)
        {
            if (value < 3)
            {
                PartyData.faceRank[value] = 255;
                PartyData.hairRank[value] = 4;
                sortSlots(PartyData.faceRank, PartyData.hairRank);
            }
            refreshSlots();
            BattleCommands.enqueue(1802, false);
        }
        else if (event == 1803)
        {
            if (ActorRegistry.units[ActorRegistry.slotOrder[value]].status != 0)
            {
                BattleCommands.showText(BattleCommands.getText(3));
            }
            else
            {
                // slotOrder maps the list position to the party index. From the slot submenu,
                // selectedId is passed with menuType 8 instead.
                openEquipMessage(ActorRegistry.slotOrder[value], 7);
            }
        }
    }

    /**
     * Returns true to keep the screen running and false once state 3 is handled. A frame used by
     * DialogManager does nothing else. A pending nextState is applied first. While events are
     * queued, they are advanced and the frame ends there, unless the queue is idle and the state
     * is 3, so the screen can end even with windows left queued.
     */
    public static boolean update()
    {
        boolean keepRunning = true;
        if (!DialogManager.processState())
        {
            if (BattleSetup.nextState != -1)
            {
                BattleSetup.state = BattleSetup.nextState;
                BattleSetup.nextState = -1;
                Util.setLabels(0, 0);
            }
            if (BattleCommands.hasEvents())
            {
                BattleCommands.advance();
                if (BattleCommands.isBusy() || (!BattleCommands.isBusy() && BattleSetup.state != 3))
                {
                    return keepRunning;
                }
            }
            switch (BattleSetup.state)
            {
                case 0:
                {
                    // With the turn done, a quest id still set means the quest was left
                    // unfinished. Otherwise the first byte of pendingBuffer decides: 1 is
                    // completed and pending, 3 is completed and not pending, and a missing buffer
                    // counts as 0, which changes nothing. Either way the screen ends on the next
                    // frame.
                    if (PartyData.turnDone == 3)
                    {
                        if (ActorRegistry.questId != -1)
                        {
                            beginQuest(false, false, false);
                            DialogManager.setScene(142);
                        }
                        else
                        {
                            byte result;
                            if (ActorRegistry.pendingBuffer != null)
                            {
                                ByteStream.setBuffer(ActorRegistry.pendingBuffer);
                                result = ByteStream.readByte();
                                ByteStream.release();
                            }
                            else
                            {
                                result = 0;
                            }
                            if (result == 1)
                            {
                                beginQuest(true, true, true);
                            }
                            else if (result == 3)
                            {
                                beginQuest(true, false, true);
                            }
                        }
                        BattleSetup.nextState = 3;
                        break;
                    }
                    // Otherwise the animations are built from quest 0's header and the screen is
                    // shown from the next frame.
                    initSprites(ActorRegistry.getQuestData(0));
                    BattleSetup.active = true;
                    BattleSetup.nextState = 1;
                    break;
                }
                case 1:
                {
                    // Wrapping to 0 keeps the counter from turning negative, which would break the
                    // blink test in render.
                    if (BattleSetup.frameCounter == Integer.MAX_VALUE)
                    {
                        BattleSetup.frameCounter = 0;
                    }
                    else
                    {
                        ++BattleSetup.frameCounter;
                    }
                    // Mode 0 goes straight to slot selection. Other modes first ask 1801, and
                    // messageId 11 hides the prompt icon meanwhile.
                    if (InputState.isHeld(8327166))
                    {
                        if (BattleSetup.mode == 0)
                        {
                            resetToSelect();
                            BattleCommands.enqueue(1802, 1821, 0);
                            break;
                        }
                        BattleCommands.enqueue(1801, 0, 0);
                        BattleSetup.messageId = 11;
                        break;
                    }
                    break;
                }
                case 2:
                {
                    // State 2 only gets here when no events are queued, so an empty window queue
                    // during selection ends the screen.
                    BattleSetup.nextState = 3;
                    break;
                }
                case 3:
                {
                    Util.setLabels(0, 0);
                    keepRunning = false;
                    break;
                }
                case 4:
                {
                    // Repeats enterMode's mode 0 checks on each frame. A quest still set after
                    // those checks ends the screen.
                    if (PartyData.turnDone == 3)
                    {
                        BattleSetup.subState = 0;
                        ActorRegistry.startNewBattle();
                        BattleSetup.state = 0;
                        break;
                    }
                    if (ActorRegistry.mainSlot < 0 || ActorRegistry.subSlot < 0)
                    {
                        BattleSetup.state = 3;
                        break;
                    }
                    if (ActorRegistry.questId == -1)
                    {
                        DialogManager.setScene(141);
                        if (PartyData.turnDone == 1)
                        {
                            BattleSetup.messageId = 0;
                        }
                        else
                        {
                            BattleSetup.messageId = 1;
                        }
                        BattleSetup.state = 0;
                        break;
                    }
                    BattleSetup.state = 3;
                    break;
                }
            }
        }
        return keepRunning;
    }

    /**
     * Reads three enemy team records from ByteStream, whose buffer the caller must already have
     * set. Each record is a length-prefixed name, 13 shorts into slots 0 to 12, twenty 2-bit
     * values packed into slots 13 to 17, two shorts into slots 18 and 19, and five pairs into
     * slots 20 to 29. otherCount counts the records whose first two values are not -1.
     */
    public static void loadTeams()
    {
        BattleController.otherCount = 0;
        for (int i = 0; i < 3; ++i)
        {
            final byte nameLength = ByteStream.readByte();
            BattleController.enemyNames[i] = ByteStream.readString(ByteStream.position, nameLength);
            ByteStream.skip(nameLength);
            for (int j = 0; j <= 12; ++j)
            {
                BattleController.enemyData[i][j] = ByteStream.readShort();
            }
            for (int k = 0; k < 5; ++k)
            {
                // The packed slots are zeroed first because the loop below only ORs bits into
                // them.
                BattleController.enemyData[i][k + 13] = 0;
            }
            // Twenty 2-bit values packed four to a short
            for (int l = 0; l < 20; ++l)
            {
                final short[] row = BattleController.enemyData[i];
                final int index = l / 4 + 13;
                // For example, value 5 lands in slot 14 at shift 2, that is bits 2 and 3; only the
                // low two bits of each short read are kept.
                row[index] |= (ByteStream.readShort() & 0x3) << l % 4 * 2;
            }
            BattleController.enemyData[i][18] = ByteStream.readShort();
            BattleController.enemyData[i][19] = ByteStream.readShort();
            for (int pair = 0; pair < 5; ++pair)
            {
                BattleController.enemyData[i][pair * 2 + 20] = ByteStream.readShort();
                BattleController.enemyData[i][pair * 2 + 21] = ByteStream.readShort();
            }
            if (BattleController.enemyData[i][0] != -1 && BattleController.enemyData[i][1] != -1)
            {
                ++BattleController.otherCount;
            }
        }
        // Map layer 1 is refreshed after all three teams have been read.
        MapData.updateLayer(1, ActorRegistry.mapTable);
        MapData.updateLayerStats(1);
    }

    /**
     * Handles the back-out from each window. For the four yes/no prompts it reruns handleEvent
     * with confirmed false, so that one handler covers both answers.
     */
    public static void handleResult(final int event)
    {
        if (event == 1800 || event == 1809 || event == 1801 || event == 1810)
        {
            BattleCommands.confirmed = false;
            handleEvent(event, 0);
        }
        else if (event == 1802)
        {
            // Backing out of the slot window asks 1800 whether to leave, with text 1820 in mode 0
            // and 1825 otherwise.
            if (BattleSetup.mode == 0)
            {
                BattleCommands.enqueue(1800, 1820, 0);
            }
            else
            {
                BattleCommands.enqueue(1800, 1825, 0);
            }
        }
        else if (event == 1803)
        {
            // Only faceRank is restored from the snapshot. The slot window then reopens on the
            // slot that was being edited.
            PartyData.faceRank[0] = BattleSetup.savedSlots[0];
            PartyData.faceRank[1] = BattleSetup.savedSlots[1];
            PartyData.faceRank[2] = BattleSetup.savedSlots[2];
            BattleCommands.clear();
            if (BattleSetup.mode == 0)
            {
                BattleCommands.enqueue(1802, 1821, 0);
            }
            else
            {
                BattleCommands.enqueue(1802, 1826, 0);
            }
            BattleCommands.setValue(1802, 7, BattleSetup.slotIndex);
            refreshSlots();
            BattleCommands.enqueue(1802, false);
        }
        else if (event == 1804)
        {
            // Backing out of the 1804 choice returns to the unit list with the slot window behind
            // it.
            BattleCommands.removeEvent(1804, 0, 0);
            BattleCommands.restore();
            BattleCommands.enqueue(1803, false);
            BattleCommands.enqueue(1802, false);
        }
        else if (event == 1805)
        {
            BattleCommands.discard();
            BattleCommands.restore();
            BattleCommands.enqueue(1802, false);
        }
        else if (event == 1812)
        {
            BattleCommands.discard();
            BattleCommands.restore();
        }
    }

    /**
     * Replaces the command text with the equipment messages and hands the listeners to EquipMenu;
     * a missing file shows the first error message instead. menuType 8 comes from the slot
     * submenu: it rebuilds the units, preselects selectedId and also opens window 106. menuType 7
     * opens only window 104 for the given index.
     */
    private static void openEquipMessage(final int index, final int menuType)
    {
        BattleCommands.reset();
        final byte[] data = ActorRegistry.loadFile("Message/EquipMessage.txt");
        if (data == null)
        {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
        }
        else
        {
            BattleCommands.loadText(data);
            BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);
            EquipMenu.menuType = menuType;
            EquipMenu.setPartyIndex(index);
            EquipMenu.selectedSlot = 0;
            BattleCommands.clear();
            BattleCommands.enqueue(104, 0, 0);
            if (menuType == 8)
            {
                ActorRegistry.rebuildUnits();
                BattleCommands.selectUnit(ActorRegistry.units[BattleSetup.selectedId].id);
                BattleCommands.enqueue(104, false);
                BattleCommands.enqueue(106, false);
            }
        }
    }

    /**
     * Clears the three totals and the last quest reference. The slots and the pending buffer are
     * left as they are.
     */
    public static void resetSelection()
    {
        ActorRegistry.totalA = 0;
        ActorRegistry.totalB = 0;
        ActorRegistry.totalC = 0;
        ActorRegistry.lastQuestId = -1;
        ActorRegistry.questBuffer = null;
        ActorRegistry.questLength = 0;
    }

    /**
     * Both ending events, 1830 (no unit available) and 1831 (no stamina or tickets), close the
     * windows and end the screen.
     */
    public static void handleFinish(final int event)
    {
        switch (event)
        {
            case 1830:
            {
                BattleCommands.clear();
                BattleSetup.state = 3;
                break;
            }
            case 1831:
            {
                BattleCommands.clear();
                BattleSetup.state = 3;
                break;
            }
        }
    }

    /** The slot window's rows: each slot's unit by name ("-" when empty), then the confirm entry. */
    private static String[] slotRows()
    {
        final String[] rows = new String[4];
        for (int i = 0; i < 3; ++i)
        {
            rows[i] = PartyData.faceRank[i] == 255 ? "-" : "" + ActorRegistry.units[PartyData.faceRank[i]].name;
        }
        // Index 3 is the row that makes handleEvent take its confirm branch.
        rows[3] = "OK";
        return rows;
    }

    /** The monster list's rows (1803): the units' names in slotOrder. */
    private static String[] unitRows()
    {
        // One row per listed unit, so a list position can index slotOrder directly.
        final String[] rows = new String[ActorRegistry.unitCount];
        for (int i = 0; i < rows.length; ++i)
        {
            rows[i] = ActorRegistry.units[ActorRegistry.slotOrder[i]].name;
        }
        return rows;
    }

    /**
     * Returns image 3 of the gif pack, which is null until enterMode has loaded it.
     */
    public static Sprite getImage()
    {
        return BattleSetup.images[3];
    }

    /**
     * Enters state 2 with all slots empty (hairRank 4) and an empty snapshot, then rebuilds the
     * unit order and puts the list cursor on its first unit.
     */
    private static void resetToSelect()
    {
        BattleSetup.state = 2;
        BattleSetup.savedSlots[0] = 255;
        BattleSetup.savedSlots[1] = 255;
        BattleSetup.savedSlots[2] = 255;
        for (int i = 0; i < 3; ++i)
        {
            PartyData.faceRank[i] = 255;
            PartyData.hairRank[i] = 4;
        }
        BattleCommands.clear();
        ActorRegistry.rebuildSlots();
        BattleCommands.setTarget((Character)null);
        BattleCommands.selectItem(ActorRegistry.units[ActorRegistry.slotOrder[0]].id, 0);
        // the slot window's Back (HUD button 0), by which its cancel (1800) is reached
        Util.setLabels(3, 0);
    }

    // Selects the first free unit on the current page that is not already in a slot
    private static void refreshSlots()
    {
        BattleCommands.setValue(1803, 7, -1);
        BattleCommands.setValue(1803, 26, 0);
        BattleCommands.setTarget((Character)null);
        BattleCommands.selectItem(ActorRegistry.units[ActorRegistry.slotOrder[0]].id, 0);
        // The page value is 1-based, with 1024 rows per page, so page 2 starts the search at index
        // 1024 and its rows are selected by index % 1024. If no free unit is found, the cursor
        // stays on the first unit set just above.
        final int page = BattleCommands.queryValue(1803, 10);
        int start = 0;
        if (page > 0)
        {
            start = (page - 1) * 1024;
        }
        int unit = 0;
        int index;
        for (index = start; index < ActorRegistry.unitCount; ++index)
        {
            unit = ActorRegistry.slotOrder[index];
            // A unit qualifies only with status 0 and when it is in none of the three slots.
            if (ActorRegistry.units[unit].status == 0)
            {
                if (PartyData.faceRank[0] != unit)
                {
                    if (PartyData.faceRank[1] != unit)
                    {
                        if (PartyData.faceRank[2] != unit)
                        {
                            break;
                        }
                    }
                }
            }
        }
        if (index < ActorRegistry.unitCount)
        {
            BattleCommands.setValue(1803, 7, -1);
            BattleCommands.setValue(1803, 26, 0);
            BattleCommands.setTarget((Character)null);
            BattleCommands.selectItem(ActorRegistry.units[unit].id, index % 1024);
        }
    }

    /**
     * Fixed array sizes: three slots, two animation layers and six message lines.
     */
    static
    {
        BattleSetup.images = new Sprite[26];
        BattleSetup.windowImages = new Sprite[3];
        BattleSetup.mapLayers = new AnimatedSprite[2];
        BattleSetup.tileSets = new Sprite[2];
        BattleSetup.messages = new String[6];
        BattleSetup.savedSlots = new int[3];
    }
}
