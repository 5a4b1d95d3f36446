/*
 * Static helpers shared by the game screens, all working on global state held in PartyData,
 * ActorRegistry and this class's own static fields. Clamped adders change party counters and mark
 * a save section dirty, and date helpers turn yyyymmdd and hhmm values into day and minute
 * numbers, which stamina recovery, the daily reset and the facility, expedition and trade timers
 * compare. Fade and vibration work as small state machines: a start call sets the statics, and
 * updateFade, drawFade and updateVibration move them on or draw them each time they are called.
 * Removing a unit shifts the unit array and decrements every stored unit index at or above it, so
 * teams, party, formation and saved records keep pointing at the same monsters. Several readers
 * share ByteStream's single cursor, so each one sets its buffer, walks it and releases it before
 * another reader starts.
 */
package com.valvirio.android_googleplay.dqmw;

import java.io.File;
import com.valvirio.android_googleplay.field.ServerUtil;
import com.valvirio.android_googleplay.field.PartyData;
import com.valvirio.android_googleplay.field.Character;
import com.valvirio.android_googleplay.field.EquipMenu;
import com.valvirio.android_googleplay.field.ActorRegistry;
import com.valvirio.android_googleplay.field.FieldMap;
import com.valvirio.android_googleplay.field.ItemData;
import java.io.FileOutputStream;
import java.lang.reflect.Array;

import app.game.ByteUtils;
import app.game.Hud;
import app.game.MathUtil;
import app.game.NativeStream;
import app.game.Painter;
import app.game.SoundSwitch;
import app.game.Sprite;
import app.cache.AnimatedSprite;
import com.a.game.Renderer;
import com.valvirio.android_googleplay.field.BitUtil;
import com.valvirio.android_googleplay.field.MonsterShop;
import com.valvirio.android_googleplay.field.StateDecoder;
import com.valvirio.android_googleplay.field.ByteStream;
import jni.Natives;

public final class Util {
    /**
     * Indices into ActorRegistry.labelTexts for HUD buttons 0 and 1. setLabels compares against
     * them, so it only touches the HUD when a label actually changes.
     */
    public static int leftLabel;
    public static int rightLabel;
    /**
     * Family and species of the unit most recently passed to buildUnitQuery; they become the id1
     * and id2 query parameters.
     */
    public static int queryId1;
    public static int queryId2;
    /**
     * Countdown in calls to updateVibration. Zero means the stop signal is still to be sent, -1
     * means it is idle, and a positive value means vibration is running.
     */
    private static int vibrationTimer;
    /**
     * Fullwidth digits indexed by digit value, used by the formatWide* methods.
     */
    private static final String[] WIDE_DIGITS = {"\uff10", "\uff11", "\uff12", "\uff13", "\uff14", "\uff15", "\uff16",
            "\uff17", "\uff18", "\uff19"};
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * fadeMode 0 is idle, 1 moves fadeLevel down from 255 toward 0, and 2 moves it up from 0
     * toward 255. updateFade advances it, and isFadeDone reports when it is back at 0.
     */
    public static int fadeMode = 0;
    public static int fadeLevel = 0;
    private static int fadeColor = 0;
    /**
     * A one-shot overlay: drawFade draws flashColor for a single call and clears this flag, and
     * the flash takes priority over any fade in progress.
     */
    private static boolean flashPending = false;
    private static int flashColor = 0;
    /**
     * Created by loadTitleImages, drawn by drawTitle and drawLoadingBar, and recycled by either
     * loader or releaseTitleImages. Both draw methods skip a null image.
     */
    private static Sprite titleImage = null;
    private static Sprite loadingImage = null;
    /**
     * When set, layoutButtons places button 1 above button 0 instead of beside it. The change only
     * shows at the next layout.
     */
    private static boolean buttonsStacked = false;

    /**
     * Clamps the new total to 0..99999999, so a large negative n stops at zero. For example, gold
     * 50 plus n -80 gives 0.
     */
    public static final void addGold(int n) {
        PartyData.gold = MathUtil.min(MathUtil.max(PartyData.gold + n, 0), 99999999);
        ActorRegistry.markDirty(35);
    }

    /**
     * Same clamp pattern as addGold, with a ceiling of 999 and the same dirty section 35.
     */
    public static final void addMedals(int n) {
        PartyData.medals = MathUtil.min(MathUtil.max(PartyData.medals + n, 0), 999);
        ActorRegistry.markDirty(35);
    }

    /**
     * index counts main units first and then reserves, so index unitCount is reserve 0. The queried
     * monster id (MonsterShop.targetIndex) is reset to -1 before the query is rebuilt.
     */
    public static final void buildUnitQuery(int index) {
        Unit unit;
        if (index < ActorRegistry.unitCount) {
            unit = ActorRegistry.units[index];
        } else {
            unit = ActorRegistry.reserves[index - ActorRegistry.unitCount];
        }
        int familyId = unit.data.kind;
        int speciesId = unit.data.index;
        MonsterShop.targetIndex = -1;
        queryId1 = familyId;
        queryId2 = speciesId;
        MonsterShop.query = "";
        // The base of the query carries device, OS, model, secondary key and session values from
        // ServerUtil plus the stats query. For family 3 and species 12 the string then ends with
        // "&size=2&id1=3&id2=12".
        MonsterShop.query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid="
                + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver="
                + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
        MonsterShop.query = MonsterShop.query + "&size=";
        MonsterShop.query = MonsterShop.query + "2";
        MonsterShop.query = MonsterShop.query + "&id1=";
        MonsterShop.query = MonsterShop.query + queryId1;
        MonsterShop.query = MonsterShop.query + "&id2=";
        MonsterShop.query = MonsterShop.query + queryId2;
    }

    /**
     * unit is compared as a unit index against the three party slots, which hold 255 when empty.
     */
    public static boolean isInParty(int unit) {
        boolean found = false;
        for (int slot = 0; slot < 3; slot++) {
            if (unit == PartyData.party[slot]) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Bit per occupied team slot, plus the first empty one.
    public static int getTeamSlotMask(int team) {
        // For example, slots {4,255,255} give bits 0 and 1, so 3; {255,7,255} give bit 0 (the
        // first empty slot) and bit 1, also 3; a full team {1,2,3} gives 7.
        int mask = 0;
        int emptyTaken = 0;
        for (int slot = 0; slot < 3; slot++) {
            int member = PartyData.typeTable[team][slot];
            if (member != 255) {
                mask |= 1 << slot;
            } else if (emptyTaken == 0 && member == 255) {
                mask |= 1 << slot;
                emptyTaken = 1;
            }
        }
        return mask;
    }

    /**
     * Does nothing when vibration is disabled or duration is zero or negative. Otherwise it turns
     * sound state 1 on, and updateVibration turns it off once the timer runs out.
     */
    public static void vibrate(int duration) {
        if (ActorRegistry.vibrationEnabled && duration > 0) {
            Util.vibrationTimer = duration;
            SoundSwitch.setSoundState(1);
        }
    }

    /**
     * Re-lays out the buttons hidden (shown false) and saves both sides packed into record 38,
     * with X in the low nibble and Y in the high nibble. For example, X 1 and Y 0 store 1, and X 0
     * and Y 1 store 16.
     */
    public static void setButtonSideX(int side) {
        ActorRegistry.buttonSideX = side;
        // the field lays its buttons out again from padX and padY
        ActorRegistry.padX = side;
        layoutButtons(side, ActorRegistry.buttonSideY, false);
        writeRecordByte(38, ActorRegistry.buttonSideX << 0 | ActorRegistry.buttonSideY << 4);
    }

    /**
     * Mirror of setButtonSideX for the vertical side, saving the same packed byte to record 38.
     */
    public static void setButtonSideY(int side) {
        ActorRegistry.buttonSideY = side;
        ActorRegistry.padY = side;
        layoutButtons(ActorRegistry.buttonSideX, ActorRegistry.buttonSideY, false);
        writeRecordByte(38, ActorRegistry.buttonSideX << 0 | ActorRegistry.buttonSideY << 4);
    }

    /** Puts the HUD buttons aside (mode 0) and brings them back in mode n (1: as they were). */
    public static void showHud(int n) {
        Hud.setMode(0);
        Hud.setMode(n);
    }

    public static void updateDate(int date) {
        // A lastDate of 0 or below means none has been stored yet, so the first call only records
        // the day. After that, any change of day resets dailyCount to 3 and notifies
        // ShopState (the visit screen).
        if (PartyData.lastDate <= 0) {
            PartyData.lastDate = toDays(date);
            ActorRegistry.markDirty(39);
        } else {
            int previous = PartyData.lastDate;
            // Days are compared as day numbers, so any change of calendar day triggers the reset,
            // whether the date moved forward or back.
            int days = toDays(date);
            if (previous != days) {
                PartyData.dailyCount = 3;
                PartyData.lastDate = days;
                ShopState.clearRegisteredIds();
                ActorRegistry.markDirty(39);
            }
        }
    }

    /** Takes date (yyyymmdd) and time (hhmm), as record 18 holds them, as the game's current clock. */
    public static void setClock(int date, int time) {
        ActorRegistry.setCurrentDate(date);
        ActorRegistry.currentTime = time;
    }

    /**
     * Splits yyyymmdd arithmetically: date / 10000 is the year, date / 100 % 100 the month and
     * date % 100 the day.
     */
    public static int toDays(int date) {
        return toDayNumber(date / 10000, date / 100 % 100, date % 100);
    }

    /**
     * Minutes since the day-number epoch: day number times 1440 plus minutes into the day. A time
     * of 1230 adds 12 * 60 + 30 = 750.
     */
    public static int toMinutes(int date, int time) {
        return toDayNumber(date / 10000, date / 100 % 100, date % 100) * 1440 + (time / 100 * 60 + time % 100);
    }

    // Modified Julian Day of the given date.
    public static int toDayNumber(int year, int month, int day) {
        // January and February are counted as months 13 and 14 of the previous year, so a leap day
        // falls at the end of the counted year and the fixed (month - 2) * 30 plus (month - 2) *
        // 59 / 100 terms give the days before each month.
        if (month < 3) {
            year--;
            month += 12;
        }
        return year / 4 - year / 100 + year / 400 + year * 365 + (month - 2) * 30 + (month - 2) * 59 / 100 + day
                - 678912;
    }

    /**
     * Returns null both for missing data and for a decode exception, reporting errorMessages[0] in
     * each case, so callers must handle null.
     */
    public static Sprite loadSprite(byte[] data) {
        Sprite sprite = null;
        try {
            if (data == null) {
                ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
            } else {
                sprite = Sprite.decode(data);
            }
        } catch (Exception e) {
            ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
        }
        return sprite;
    }

    /**
     * Needs both arrays. Either one null, or a decode exception, reports errorMessages[0] and
     * returns null.
     */
    public static Sprite loadSpriteWithPalette(byte[] data, byte[] palette) {
        Sprite sprite = null;
        try {
            if (data != null && palette != null) {
                sprite = Sprite.decodeWithPalette(data, palette);
            } else {
                ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
            }
        } catch (Exception e) {
            ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
        }
        return sprite;
    }

    /**
     * Puts item in the first learned slot that is null or has index 0, else in fallbackSlot. A
     * negative fallback, with every slot full, places nothing and returns null. Then learns every
     * next learnable item that canEquip allows, and returns the last one sharing item's root, or
     * null.
     */
    public static final ItemData learnItem(Character character, ItemData item, int fallbackSlot) {
        ItemData learned = null;
        int slot = 0;
        while (true) {
            if (slot >= character.learned.length) {
                slot = fallbackSlot;
                break;
            }
            if (character.learned[slot] == null || character.learned[slot].getIndex() == 0) {
                break;
            }
            slot++;
        }
        // slot is negative only when no learned slot was free and the caller passed a negative
        // fallbackSlot; in that case nothing is stored and the method ends at the last return with
        // null.
        if (slot >= 0) {
            character.setLearned(slot, item);
            learned = null;
            // Keeps equipping whatever findLearnable offers until it returns null or canEquip
            // refuses. Only a learnable item whose root index matches item's root is remembered,
            // and the last such match is returned.
            while (true) {
                ItemData next = character.findLearnable();
                if (next == null || !character.canEquip(next)) {
                    return learned;
                }
                character.equipOne(next);
                if (next.getRoot().getIndex() == item.getRoot().getIndex()) {
                    learned = next;
                }
            }
        }
        return learned;
    }

    /**
     * Recycles any images already held before loading again, so repeated calls do not keep two
     * copies. A failed load leaves the field null, which the draw methods skip.
     */
    public static void loadTitleImages() {
        if (titleImage != null) {
            titleImage.recycle();
            titleImage = null;
        }
        if (loadingImage != null) {
            loadingImage.recycle();
            loadingImage = null;
        }
        titleImage = loadSprite(ActorRegistry.loadResource("title.png"));
        loadingImage = loadSprite(ActorRegistry.loadResource("sm_0010.png"));
    }

    /**
     * Horizontal side 0 puts button 0 at x 12 with an offset of +100, side 1 at x 700 with -100,
     * and any other side at 0,0 with no offset. shown picks y 12 (true) or 380 (false). Vertical
     * side 0 keeps the panel at (12,204), side 1 moves it to x 524, and any other side puts it at
     * 0,0.
     */
    public static void layoutButtons(int horizontal, int vertical, boolean shown) {
        int panelY = 204;
        int panelX = 12;
        int offset;
        int buttonY;
        int buttonX;
        switch (horizontal) {
            case 0:
                if (shown) {
                    offset = 100;
                    buttonY = 12;
                    buttonX = 12;
                    break;
                }
                buttonY = 380;
                offset = 100;
                buttonX = 12;
                break;
            case 1:
                if (shown) {
                    offset = -100;
                    buttonX = 700;
                    buttonY = 12;
                    break;
                }
                buttonX = 700;
                buttonY = 380;
                offset = -100;
                break;
            default:
                offset = 0;
                buttonY = 0;
                buttonX = 0;
                break;
        }
        switch (vertical) {
            case 0:
                break;
            case 1:
                panelX = 524;
                break;
            default:
                panelY = 0;
                panelX = 0;
                break;
        }
        Hud.tick();
        Hud.setPosition(panelX, panelY);
        Hud.placeButton(0, buttonX, buttonY);
        int secondY;
        // Side by side, button 1 moves by offset on x; stacked, it keeps x and goes |offset|
        // higher. For side 1 hidden, button 0 is at (700,380), and button 1 is at (600,380) side
        // by side or at (700,280) stacked.
        if (!buttonsStacked) {
            buttonX += offset;
            secondY = buttonY + 0;
        } else {
            secondY = buttonY - MathUtil.abs(offset);
        }
        Hud.placeButton(1, buttonX, secondY);
        Hud.setVisible(shown);
        Hud.clearCounters();
    }

    public static void drawTitle(Painter g) {
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 0);
        }
    }

    /**
     * The bar is 200 px for 100 percent, so 50 gives 100 px, drawn as eight 3 px rows whose colour
     * shifts per row. frame cycles 0..5, changing every 8 frames.
     */
    public static void drawLoadingBar(Painter g, int percent) {
        int frame = ActorRegistry.frameCount / 8 % 6;
        for (int row = 0; row < 8; row++) {
            g.setColor(Renderer.rgb(255 - row * 16, 64, row * 8));
            g.fillRectDirect(300, row * 3 + 390, percent * 200 / 100, 3);
        }
        g.setColor(Renderer.rgb(255, 255, 255));
        g.drawRect(300, 390, 200, 24);
        g.drawRect(301, 391, 198, 22);
        if (loadingImage != null) {
            // Frames 1 to 3 draw that many 64 px icons left to right from x 592, and frames 4 and
            // 5 drop icons from the left (frame 4 draws icons 1 and 2, frame 5 only icon 2). The
            // source x switches between 0 and 64 every 4 frames to animate them.
            if (frame > 3) {
                for (int icon = frame - 3; icon < 3; icon++) {
                    g.drawImageRegion(loadingImage, icon * 64 + 592, 356, ActorRegistry.frameCount / 4 % 2 * 64, 0, 64, 64);
                }
            } else {
                for (int icon = 0; icon < frame; icon++) {
                    g.drawImageRegion(loadingImage, icon * 64 + 592, 356, ActorRegistry.frameCount / 4 % 2 * 64, 0, 64, 64);
                }
            }
        }
    }

    /**
     * Draws up to four fullwidth digits. dark picks the colour row and colorIndex the column, and
     * the packed colour is split into its red, green and blue bytes. scale is a percent applied to
     * both digit widths.
     */
    public static void drawNumber(Painter g, int value, int x, int y, int colorIndex, boolean alignRight,
            boolean dark, int scale) {
        String[] digits = {"\uff10", "\uff11", "\uff12", "\uff13", "\uff14", "\uff15", "\uff16", "\uff17", "\uff18",
                "\uff19"};
        int[] widths = {24, 18};
        int[][] colors = {{15790312, 27903, 16719360, 13783809}, {6316124, 17310, 10359552, 13783809}};
        int widthIndex = 0;
        // The sign is dropped and values are capped at 9999, which keeps the loop's four
        // iterations enough. Four-digit values switch to the narrower 18 px width.
        if (value < 0) {
            value *= -1;
        }
        if (value > 9999) {
            value = 9999;
        }
        if (value >= 1000) {
            widthIndex = 1;
        }
        // Scaling multiplies before dividing so integer division loses less: scale 50 turns the
        // widths 24 and 18 into 12 and 9.
        if (scale != 100) {
            widths[0] *= scale;
            widths[1] *= scale;
            widths[0] /= 100;
            widths[1] /= 100;
        }
        g.setColor(Renderer.rgb(colors[!dark ? 0 : 1][colorIndex] >> 16 & 0xff,
                colors[!dark ? 0 : 1][colorIndex] >> 8 & 0xff, colors[!dark ? 0 : 1][colorIndex] & 0xff));
        // Digits are produced least significant first. Right-aligned, x is the right edge and
        // moves left before each digit, with the first step always using widths[0]. Left-aligned,
        // the position comes from the digits still left: 123 draws '3' at x+48, '2' at x+24 and
        // '1' at x.
        for (int digit = 0; digit < 4; digit++) {
            if (alignRight) {
                x -= widths[digit == 0 ? 0 : widthIndex];
                g.drawText(digits[value % 10], x - 1, y);
            } else {
                g.drawText(digits[value % 10], x + (digitCount(value) - 1) * widths[widthIndex] - 1, y);
            }
            value /= 10;
            if (value == 0) {
                break;
            }
        }
    }

    public static final void drawCentered(Painter g, String text, int x, int y) {
        // Shifts left by half the measured width, so text 100 px wide at x 400 starts at 350.
        g.drawText(text, x - (ActorRegistry.font.measureText(text) >> 1) * 1, y);
    }

    public static void drawLines(Painter g, String text, int lineCount, int x, int y) {
        int start = 0;
        for (int line = 0; line < lineCount; line++) {
            String[] lineOut = new String[1];
            int[] nextOut = new int[1];
            nextLine(text, start, lineOut, nextOut);
            String current = lineOut[0];
            start = nextOut[0];
            FieldMap.drawText(g, current, x, y + line * 30, Renderer.rgb(240, 240, 232), 0, 20);
            if (start == -1) {
                break;
            }
        }
    }

    /**
     * Every equipped and learned entry whose root index equals s's root is replaced by item 0.
     * Then both lists are compacted so real entries come first and item 0 fills the rest.
     */
    public static final void addItemToParty(Character c, ItemData s) {
        int i = 0;
        ItemData item = ItemData.get(0);
        ItemData[] compacted = new ItemData[4];
        for (int i2 = 0; i2 < c.equipped.length; i2++) {
            if (c.equipped[i2] != null && c.equipped[i2].getRoot().getIndex() == s.getRoot().getIndex()) {
                c.setEquipped(i2, item);
            }
        }
        for (int i3 = 0; i3 < c.learned.length; i3++) {
            if (c.learned[i3] != null && c.learned[i3].getRoot().getIndex() == s.getRoot().getIndex()) {
                c.setLearned(i3, item);
            }
        }
        for (int i4 = 0; i4 < 4; i4++) {
            compacted[i4] = item;
        }
        // Compaction example: equipped [A, S, B, 0] becomes [A, 0, B, 0] after the clear and then
        // [A, B, 0, 0]. Null entries and entries equal to item 0 are both treated as empty.
        int n = 0;
        for (int i5 = 0; i5 < c.equipped.length; i5++) {
            if (!(c.equipped[i5] == null || c.equipped[i5].getIndex() == item.getIndex())) {
                compacted[n] = c.equipped[i5];
                n++;
            }
        }
        for (int i6 = 0; i6 < 4; i6++) {
            c.equipped[i6] = compacted[i6];
        }
        for (int i7 = 0; i7 < 4; i7++) {
            compacted[i7] = item;
        }
        int n2 = 0;
        for (int i8 = 0; i8 < c.learned.length; i8++) {
            if (!(c.learned[i8] == null || c.learned[i8].getIndex() == item.getIndex())) {
                compacted[n2] = c.learned[i8];
                n2++;
            }
        }
        for (; i < 4; i++) {
            c.learned[i] = compacted[i];
        }
    }

    /**
     * Character 10 is the newline. For "ab\ncd", start 0 yields "ab" and next 3, and start 3
     * yields "cd" and next -1, which is the end marker callers stop on.
     */
    public static void nextLine(String text, int start, String[] lineOut, int[] nextOut) {
        int length = text.length();
        lineOut[0] = "";
        int indexOf = text.indexOf(10, start);
        lineOut[0] = text.substring(start, indexOf != -1 ? indexOf : length);
        nextOut[0] = indexOf == -1 ? -1 : indexOf + 1;
    }

    /**
     * Splits at the byte level on newline 10 after Shift_JIS encoding. Shift_JIS trail bytes lie
     * in 0x40..0xFC, so byte 10 inside the encoded text is only ever a newline. Entries past the
     * last line are left as "".
     */
    public static void splitLines(String text, String[] lines) {
        ServerUtil.encodeSjis(text);
        byte[] bytes = ServerUtil.encodeSjis(text);
        for (int line = 0; line < lines.length; line++) {
            lines[line] = "";
        }
        int line = 0;
        int length = 0;
        int start = 0;
        for (int pos = 0; pos < bytes.length; pos++) {
            if (bytes[pos] == 10) {
                lines[line] = ServerUtil.decodeSjis(bytes, start, length);
                start += length + 1;
                line++;
                length = 0;
            } else {
                length++;
            }
        }
        lines[line] = ServerUtil.decodeSjis(bytes, start, length);
    }

    /**
     * Disabling sets the timer to 0 so the next updateVibration sends the stop signal once and
     * parks the timer at -1.
     */
    public static void setVibrationEnabled(boolean enabled) {
        ActorRegistry.vibrationEnabled = enabled;
        if (!enabled) {
            vibrationTimer = 0;
        }
        ActorRegistry.markDirty(1);
    }

    // Checks the Shift_JIS bytes of the text against the code ranges listed in InvalidChars.dat.
    public static final boolean containsInvalidChars(String text) {
        boolean invalid = false;
        // The table is an int count, then per range an ignored int, the first code and the last
        // code. Every code in each range is searched for in the text, and the result becomes true
        // at the first match.
        byte[] table = ActorRegistry.loadResource("InvalidChars.dat");
        if (table == null) {
            ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
        } else {
            ByteStream.setBuffer(table);
            int count = ByteStream.readInt();
            byte[] bytes = ServerUtil.encodeSjis(text);
            invalid = false;
            for (int range = 0; range < count; range++) {
                ByteStream.readInt();
                int code = ByteStream.readInt();
                int last = ByteStream.readInt();
                while (code <= last) {
                    // A code with high byte 0 stands for a single-byte character and is matched
                    // only against single bytes. Any other code is matched against two-byte pairs.
                    int high = code >>> 8 & 0xff;
                    int low = code >>> 0 & 0xff;
                    boolean singleByte = high == 0;
                    boolean found = false;
                    int pos = 0;
                    while (pos < bytes.length) {
                        int first = bytes[pos] & 0xff;
                        // Lead bytes 129..159 and 224..255 start a two-byte character, so the scan
                        // moves two bytes at a time over them and never matches a single-byte code
                        // against their halves.
                        if (129 <= first && first <= 159 || 224 <= first && first <= 255) {
                            if (singleByte) {
                                pos += 2;
                                continue;
                            }
                            int second = bytes[pos + 1] & 0xff;
                            // A pair counts as a match when it equals the code, and also, whatever
                            // the code, when its trail byte is outside 64..252 or its combined
                            // value is not below 60069.
                            if (second >= 64 && 252 >= second && 60069 > (first << 8 | second)
                                    && (high != first || low != second)) {
                                pos += 2;
                                continue;
                            }
                            found = true;
                        } else {
                            if (!singleByte || low != first) {
                                pos++;
                                continue;
                            }
                            found = true;
                        }
                        break;
                    }
                    if (found) {
                        invalid = true;
                        break;
                    }
                    code++;
                }
            }
            // Releases the shared cursor after the scan; the result of the scan is already stored
            // in invalid.
            ByteStream.release();
        }
        return invalid;
    }

    /**
     * Appends length bytes to common.bin under the storage path, creating parent folders first. It
     * returns true only when the write, flush and close all succeed. Storage not ready or any
     * throwable sets ioError and errorCode 1997 and returns false.
     */
    public static boolean appendCommonData(byte[] data, int length) {
        boolean written = false;
        FileOutputStream stream = null;
        if (!ActorRegistry.isStorageReady()) {
            ActorRegistry.ioError = true;
            ActorRegistry.errorCode = 1997;
        } else {
            try {
                String path = ActorRegistry.getStoragePath() + "common.bin";
                File file = new File(path);
                file.getParentFile().mkdirs();
                stream = new FileOutputStream(file, true);
                stream.write(data, 0, length);
            } catch (Throwable e) {
                ActorRegistry.ioError = true;
                ActorRegistry.errorCode = 1997;
                // Even after a failed write, the stream is flushed and closed if it was opened. A
                // failure there records the same error code.
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (Throwable e1) {
                        ActorRegistry.ioError = true;
                        ActorRegistry.errorCode = 1997;
                    }
                }
                return written;
            }
            try {
                stream.flush();
                stream.close();
                written = true;
            } catch (Throwable e) {
                ActorRegistry.ioError = true;
                ActorRegistry.errorCode = 1997;
            }
        }
        return written;
    }

    /**
     * Reads size bytes of native record id into the caller's buffer. On an exception it reports
     * the exception text and returns false, and the buffer may then be partly filled.
     */
    public static boolean readRecord(byte[] buffer, int id, int size) {
        boolean ok;
        try {
            NativeStream reader = new NativeStream(id, size);
            reader.read(buffer);
            reader.stream.close();
            ok = true;
        } catch (Exception e) {
            ActorRegistry.reportError(e.toString());
            ok = false;
        }
        return ok;
    }

    /**
     * data starts with a table of 16-bit offsets, and image entry spans offset[entry] up to
     * offset[entry + 1]. Offsets 10 and 250 give a 240-byte image copied from byte 10. Only modes
     * 0 and 1 load anything. The method returns the palette it used, or null.
     */
    public static byte[] loadSpriteSet(AnimatedSprite anim, Sprite[] sprites, int index, byte[] data, int mode,
            int entry) {
        byte[] palette = null;
        if (anim != null && data != null && (mode == 0 || mode == 1)) {
            int start = ByteUtils.readShort(data, (entry + 0) * 2 + 0) & 0xffff;
            int length = (ByteUtils.readShort(data, (entry + 1) * 2 + 0) & 0xffff) - start;
            byte[] image = new byte[length];
            ByteUtils.copyArray(image, 0, data, start, length);
            byte[] imagePalette = extractPalette(image);
            if (imagePalette != null) {
                // The previous sprite in that slot is recycled before being replaced, and the
                // animation is pointed at the shared sprites array.
                if (sprites[index] != null) {
                    sprites[index].recycle();
                }
                sprites[index] = loadSpriteWithPalette(image, imagePalette);
                anim.setImage(mode, index);
                anim.images = sprites;
                palette = imagePalette;
            }
        }
        return palette;
    }

    /**
     * Returns the byte as 0..255, or 0 when the read fails, so a failed read looks the same as a
     * stored 0.
     */
    public static int readRecordByte(int id) {
        byte[] bytes = readNativeBytes(id, 1);
        return bytes != null ? bytes[0] & 0xff : 0;
    }

    /**
     * Scales base by both percents first: base 200 with 50..150 picks uniformly from 100..300
     * inclusive.
     */
    public static final int randomPercent(int base, int minPercent, int maxPercent) {
        return randomRange(base * minPercent / 100, base * maxPercent / 100);
    }

    /**
     * The top byte needs no mask because shifting it by 24 pushes any sign bits out of the int.
     * Bytes 01 02 03 04 give 0x01020304.
     */
    public static int readBigEndianInt(byte[] data, int offset) {
        return data[offset + 0] << 24 | data[offset + 1] << 16 & 0xff0000 | data[offset + 2] << 8 & 0xff00
                | data[offset + 3] & 0xff;
    }

    public static void releaseTitleImages() {
        if (titleImage != null) {
            titleImage.recycle();
            titleImage = null;
        }
        if (loadingImage != null) {
            loadingImage.recycle();
            loadingImage = null;
        }
    }

    /**
     * Keeps only the low 8 bits of value, which is enough for the packed button sides in record
     * 38.
     */
    public static void writeRecordByte(int id, int value) {
        writeRecord(new byte[]{(byte) (value & 0xff)}, id, 1);
    }

    /**
     * Covers the whole 800x480 screen. Fade levels of 239 and above are treated as 255, and the
     * alpha argument is 255 - level, so fadeLevel 128 passes 127. Nothing is drawn while fadeLevel
     * is 0 and no flash is pending.
     */
    public static final void drawFade(Painter g) {
        int level = 255;
        if (flashPending || fadeLevel > 0) {
            int color;
            if (flashPending) {
                color = Util.flashColor;
                flashPending = false;
            } else {
                color = Util.fadeColor;
                if (fadeLevel < 239) {
                    level = fadeLevel;
                }
            }
            g.setColor(Renderer.argb(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, 255 - level));
            g.fillRectDirect(0, 0, 800, 480);
        }
    }

    public static void setButtonsStacked(boolean stacked) {
        Util.buttonsStacked = stacked;
    }

    public static boolean isButtonsStacked() {
        return Util.buttonsStacked;
    }

    /**
     * Writes length bytes through the native handle at the stream's current position and then
     * advances that position. On an exception it reports the text and returns false.
     */
    public static boolean writeRecord(byte[] data, int id, int length) {
        boolean ok;
        try {
            NativeStream stream = new NativeStream(id);
            Natives.b(stream.handle, data, stream.position, length);
            stream.position += length;
            ok = true;
        } catch (Exception e) {
            ActorRegistry.reportError(e.toString());
            ok = false;
        }
        return ok;
    }

    // Walks the PNG chunks and returns the PLTE entries; returns the data unchanged when IEND comes first.
    public static byte[] extractPalette(byte[] png) {
        int out = 0;
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, so after reading the length the cursor moves past the type (4), the
        // data and the CRC (4).
        int pos = 8;
        while (true) {
            int chunkLength = (png[pos + 0] & 0xff) << 24 | (png[pos + 1] & 0xff) << 16 | (png[pos + 2] & 0xff) << 8
                    | (png[pos + 3] & 0xff) << 0;
            pos += 4;
            if (png[pos + 0] == 80 && png[pos + 1] == 76 && png[pos + 2] == 84 && png[pos + 3] == 69) {
                // Three bytes per colour, so a PLTE chunk of length 48 yields 16 colours copied
                // into a new array.
                int colorCount = chunkLength / 3;
                int src = pos + 4;
                byte[] palette = new byte[colorCount * 3];
                for (int color = 0; color < colorCount; color++) {
                    palette[out + 0] = png[src + 0];
                    palette[out + 1] = png[src + 1];
                    palette[out + 2] = png[src + 2];
                    src += 3;
                    out += 3;
                }
                png = palette;
                return png;
            }
            if (png[pos + 0] == 73 && png[pos + 1] == 69 && png[pos + 2] == 78 && png[pos + 3] == 68) {
                break;
            }
            pos += 4;
            pos = pos + chunkLength + 4;
        }
        return png;
    }

    /**
     * Dims every palette byte to 40 percent (200 becomes 80) and decodes the PNG with it. A decode
     * exception is swallowed, and the method returns null then.
     */
    public static Sprite loadDimmedSprite(byte[] png) {
        byte[] palette = extractPalette(png);
        for (int i = 0; i < palette.length; i++) {
            palette[i] = (byte) ((palette[i] & 0xff) * 40 / 100);
        }
        Sprite sprite = null;
        try {
            sprite = Sprite.decodeWithPalette(png, palette);
        } catch (Exception e) {}
        return sprite;
    }

    /**
     * Drops the sign, writes fullwidth digits, and pads on the right with ideographic spaces up to
     * three characters, so 7 becomes a fullwidth 7 followed by two spaces. Longer numbers are not
     * cut.
     */
    public static String formatWideNumber3(int value) {
        String text = "";
        int rest = MathUtil.abs(value);
        int digits;
        // The digits == 0 test makes the loop run at least once, so 0 still produces one digit.
        // The same loop appears in each formatter below.
        for (digits = 0; digits == 0 || rest != 0; digits++, rest /= 10) {
            text = WIDE_DIGITS[rest % 10] + text;
        }
        for (; digits < 3; digits++) {
            text = text + "\u3000";
        }
        return text;
    }

    /**
     * Unlike setLabels, this always updates the HUD and leaves the indicator untouched.
     */
    public static void resetRightLabel() {
        rightLabel = 0;
        Hud.setLabel(1, ActorRegistry.labelTexts[0]);
        if (ServerUtil.isSpecialCategory(0)) {
            Hud.setHighlight(1, true);
        } else {
            Hud.setHighlight(1, false);
        }
    }

    /**
     * Big-endian order, the reverse of readBigEndianInt: 0x01020304 is stored as 01 02 03 04.
     */
    public static void writeInt(byte[] data, int offset, int value) {
        data[offset + 0] = (byte) (value >> 24 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Returns a new array filled from native record id, or null after reporting the exception
     * text, so callers check for null.
     */
    public static byte[] readNativeBytes(int id, int size) {
        byte[] bytes;
        try {
            bytes = new byte[size];
            NativeStream reader = new NativeStream(id, size);
            reader.read(bytes);
            reader.stream.close();
        } catch (Exception e) {
            ActorRegistry.reportError(e.toString());
            bytes = null;
        }
        return bytes;
    }

    /**
     * Record 18 holds the date int followed by the time int. The result sums the day number, the
     * minute of the day and the low 32 bits of the current time in milliseconds.
     */
    public static long getCurrentStamp() {
        ByteStream.setBuffer(readNativeBytes(18, 8));
        int date = ByteStream.readInt();
        int time = ByteStream.readInt();
        ByteStream.release();
        int days = toDayNumber(date / 10000, date / 100 % 100, date % 100);
        int hours = time / 100 * 60;
        // The (int) cast keeps only the low 32 bits of currentTimeMillis(); the mask leaves them
        // unchanged.
        return days + (time % 100 + hours) + (int) (ByteUtils.currentTimeMillis() & ~0L);
    }

    /**
     * Left-pads with fullwidth zeros to two digits, so 5 becomes fullwidth "05". Longer values are
     * kept whole.
     */
    public static String formatWideNumber2(int value) {
        String text = "";
        int rest = MathUtil.abs(value);
        int digits;
        for (digits = 0; digits == 0 || rest != 0; digits++, rest /= 10) {
            text = WIDE_DIGITS[rest % 10] + text;
        }
        for (; digits < 2; digits++) {
            text = "\uff10" + text;
        }
        return text;
    }

    /**
     * Right-aligns the fullwidth digits by padding on the left with ideographic spaces up to width
     * characters.
     */
    public static String formatWidePadded(int value, int width) {
        String text = "";
        int rest = MathUtil.abs(value);
        int digits;
        for (digits = 0; digits == 0 || rest != 0; digits++, rest /= 10) {
            text = WIDE_DIGITS[rest % 10] + text;
        }
        for (; digits < width; digits++) {
            text = "\u3000" + text;
        }
        return text;
    }

    /**
     * Big-endian 16-bit store: 0x1234 is stored as 12 34.
     */
    public static void writeShort(byte[] data, int offset, int value) {
        data[offset + 0] = (byte) (value >> 8 & 0xff);
        data[offset + 1] = (byte) (value & 0xff);
    }

    /**
     * Accepted only when byte 2 is 0 and byte 3 is positive. The ints at offsets 4 and 8 are the
     * blob's start and end, and end minus start bytes are copied. Otherwise it returns null.
     */
    public static byte[] extractBlob(byte[] data) {
        byte[] blob = null;
        if (data != null && ByteUtils.readByte(data, 2) == 0 && ByteUtils.readByte(data, 3) > 0) {
            int start = ByteUtils.readInt(data, 4);
            int length = ByteUtils.readInt(data, 8) - start;
            blob = new byte[length];
            ByteUtils.copyArray(blob, 0, data, start, length);
        }
        return blob;
    }

    /**
     * Same header check and arithmetic as extractBlob, but it returns only the length, or 0 when
     * the header does not match.
     */
    public static int getBlobLength(byte[] data) {
        int length = 0;
        if (data != null && ByteUtils.readByte(data, 2) == 0 && ByteUtils.readByte(data, 3) > 0) {
            int start = ByteUtils.readInt(data, 4);
            length = ByteUtils.readInt(data, 8) - start;
        }
        return length;
    }

    public static String formatWide(int value) {
        String text = "";
        int rest = MathUtil.abs(value);
        for (int digits = 0; digits == 0 || rest != 0; digits++, rest /= 10) {
            text = WIDE_DIGITS[rest % 10] + text;
        }
        return text;
    }

    /**
     * ASCII zero padding: 42 with width 5 gives "00042". Wider values are not cut, so 123456 with
     * width 3 gives "123456".
     */
    public static String formatZeroPadded(int value, int width) {
        String text = "";
        int rest = MathUtil.abs(value);
        int digits;
        for (digits = 0; digits == 0 || rest != 0; digits++, rest /= 10) {
            text = DIGITS[rest % 10] + text;
        }
        for (; digits < width; digits++) {
            text = "0" + text;
        }
        return text;
    }

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 0xff);
    }

    /**
     * True for one of the two values random(2) can return, so half the time.
     */
    protected static boolean coinFlip() {
        return random(2) == 0;
    }

    public static String formatAscii(int value) {
        String text = "";
        int rest = MathUtil.abs(value);
        for (int digits = 0; digits == 0 || rest != 0; digits++, rest /= 10) {
            text = DIGITS[rest % 10] + text;
        }
        return text;
    }

    /**
     * Steps 16 per call. Mode 1 from 255 reaches 0 on the 16th call (15 is the last value above
     * zero), and mode 2 from 0 reaches 255 on the 16th. The mode then drops to 0 so isFadeDone
     * turns true.
     */
    public static final void updateFade() {
        switch (fadeMode) {
            case 1:
                if ((fadeLevel -= 16) <= 0) {
                    fadeLevel = 0;
                    fadeMode = 0;
                }
                break;
            case 2:
                if ((fadeLevel += 16) >= 255) {
                    fadeLevel = 255;
                    fadeMode = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing unless either index differs from the stored one. Each button is highlighted
     * when its label is a special category, and the indicator is set from the left label alone.
     */
    public static void setLabels(int left, int right) {
        if (Util.leftLabel != left || Util.rightLabel != right) {
            Util.leftLabel = left;
            Util.rightLabel = right;
            Hud.setLabel(0, ActorRegistry.labelTexts[left]);
            Hud.setLabel(1, ActorRegistry.labelTexts[right]);
            if (ServerUtil.isSpecialCategory(left)) {
                Hud.setHighlight(0, true);
            } else {
                Hud.setHighlight(0, false);
            }
            if (ServerUtil.isSpecialCategory(right)) {
                Hud.setHighlight(1, true);
            } else {
                Hud.setHighlight(1, false);
            }
            // The indicator is lit only for a category-ten left label while the field is not
            // running. It shows 2 when play options exist and are enabled, 1 when they exist but
            // are disabled, and 0 otherwise.
            if (ServerUtil.isCategoryTen(left) && !FieldMap.isRunning()) {
                if (ActorRegistry.playOptions.count > 0) {
                    if (ActorRegistry.playOptions.enabled) {
                        Hud.setIndicator(2);
                    } else {
                        Hud.setIndicator(1);
                    }
                } else {
                    Hud.setIndicator(0);
                }
            } else {
                Hud.setIndicator(0);
            }
        }
    }

    /**
     * Record 10 holds two 8-byte values. The newer half moves into the first eight bytes and
     * data's first eight bytes become the new second half, so the record keeps the previous and
     * the latest server values. The date int also drives updateDate outside mode 1.
     */
    public static void storeServerDate(byte[] data) {
        byte[] record = new byte[16];
        readRecord(record, 10, 16);
        ByteUtils.copyArray(record, 0, record, 8, 8);
        ByteUtils.copyArray(record, 8, data, 0, 8);
        if (ActorRegistry.getMode() != 1) {
            updateDate(ByteUtils.readInt(data, 0));
        }
        writeRecord(record, 10, 16);
    }

    /**
     * Table layout: a short group count G, then G shorts giving each group's entry count, then int
     * offsets starting at byte 2 + 2G. The index is flattened across groups: with counts 3 and 4,
     * group 1 index 2 is flat 5, whose offset is read at 2 + 4 + 20 = 26.
     */
    public static byte[] extractEntry(byte[] table, int index, int group) {
        byte[] entry = null;
        if (group >= 0 && group < ByteUtils.readShort(table, 0) && index >= 0
                && index < ByteUtils.readShort(table, group * 2 + 2)) {
            for (int g = 0; g < group; g++) {
                index += ByteUtils.readShort(table, g * 2 + 2);
            }
            int pos = ByteUtils.readShort(table, 0) * 2 + 2 + index * 4;
            int start = ByteUtils.readInt(table, pos);
            int length = ByteUtils.readInt(table, pos + 4) - start;
            // A zero-length entry returns null without an error report. Only an out-of-range group
            // or index reports errorMessages[0].
            if (length > 0) {
                entry = new byte[length];
                ByteUtils.copyArray(entry, 0, table, start, length);
            }
        } else {
            ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
        }
        return entry;
    }

    /**
     * The starting count of a field object's step timer, which steps once the count passes
     * delay: a random point of the period, so objects of one speed do not step together.
     */
    public static int toFrameDelay(int delay) {
        return randomRange(0, delay);
    }

    /**
     * Inclusive at both ends: (3,5) adds random(3) to 3 for 3, 4 or 5. When min is above max the
     * result is min.
     */
    public static int randomRange(int min, int max) {
        return min <= max ? min + random(max - min + 1) : min;
    }

    /**
     * Same lookup as extractEntry, returning end minus start without copying, or 0 for an
     * out-of-range group or index without reporting it.
     */
    public static int entryLength(byte[] table, int index, int group) {
        int length = 0;
        if (group >= 0 && group < ByteUtils.readShort(table, 0) && index >= 0
                && index < ByteUtils.readShort(table, group * 2 + 2)) {
            for (int g = 0; g < group; g++) {
                index += ByteUtils.readShort(table, g * 2 + 2);
            }
            int pos = ByteUtils.readShort(table, 0) * 2 + 2 + index * 4;
            int start = ByteUtils.readInt(table, pos);
            length = ByteUtils.readInt(table, pos + 4) - start;
        }
        return length;
    }

    /**
     * Right-aligns ASCII digits to four characters with spaces, so 7 becomes "   7".
     */
    public static String formatAsciiSpacePadded(int value) {
        String text = "";
        int rest = MathUtil.abs(value);
        int digits;
        for (digits = 0; digits == 0 || rest != 0; digits++, rest /= 10) {
            text = DIGITS[rest % 10] + text;
        }
        for (; digits < 4; digits++) {
            text = " " + text;
        }
        return text;
    }

    public static final boolean isFadeDone() {
        return fadeMode == 0;
    }

    /**
     * Counts at least one digit, so 0 gives 1, and uses the absolute value, so -45 gives 2.
     */
    public static int digitCount(int value) {
        int rest = MathUtil.abs(value);
        int digits = 0;
        do {
            digits++;
            rest /= 10;
        } while (rest != 0);
        return digits;
    }

    /**
     * Multiplies before dividing, and integer division truncates: 7 at 50 percent gives 3.
     */
    public static final int percentOf(int value, int percent) {
        return value * percent / 100;
    }

    public static final boolean isDebugMode() {
        return false;
    }

    /**
     * The new unit has an empty name and is flagged new when flagGrid has 0 for its family and
     * species. It goes to the main list while there is room under slot value 0, otherwise to
     * reserves under slot value 2. With both full it is still returned but stored in neither list.
     */
    public static final Unit addNewUnit(int family, int species) {
        Unit unit = ActorRegistry.createUnit("", family, species);
        MonsterShop.isNew = false;
        if (ActorRegistry.flagGrid[family][species] == 0) {
            MonsterShop.isNew = true;
        }
        // The units and reserves list the party and storage, which keep the monster and save it.
        ActorRegistry.rebuildSlots();
        if (ActorRegistry.unitCount < PartyData.getSlotValue(0)) {
            ActorRegistry.units[ActorRegistry.unitCount] = unit;
            ActorRegistry.party[ActorRegistry.partyCount++] = ActorRegistry.entryOf(unit);
            ServerUtil.setFlagFromIndexA(++ActorRegistry.unitCount - 1);
            // The query index counts main units first, so a unit appended as reserve r is passed
            // as unitCount + r.
            buildUnitQuery(ActorRegistry.unitCount - 1);
        } else if (ActorRegistry.reserveCount < PartyData.getSlotValue(2)) {
            ActorRegistry.reserves[ActorRegistry.reserveCount] = unit;
            ActorRegistry.storage[ActorRegistry.storageCount++] = ActorRegistry.entryOf(unit);
            ServerUtil.setFlagFromIndexB(++ActorRegistry.reserveCount - 1);
            buildUnitQuery(ActorRegistry.unitCount + ActorRegistry.reserveCount - 1);
        }
        FieldMap.checkOption(0, 5, 1);
        return unit;
    }

    /**
     * Loads the 16 by 41 name table only when it is null. Each entry in Name.bin is a length byte
     * followed by that many bytes read as the string.
     */
    public static final void loadNames() {
        if (ActorRegistry.names == null) {
            int[] dimensions = {16, 41};
            ActorRegistry.names = (String[][]) Array.newInstance(String.class, dimensions);
            byte[] data = ActorRegistry.loadResource("Name.bin");
            if (data == null) {
                ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
            } else {
                ByteStream.setBuffer(data);
                for (int row = 0; row < 16; row++) {
                    for (int column = 0; column < 41; column++) {
                        byte length = ByteStream.readByte();
                        ActorRegistry.names[row][column] = ByteStream.readString(ByteStream.position, length);
                        ByteStream.skip(length);
                    }
                }
                ByteStream.release();
            }
        }
    }

    /**
     * Unconditional left-button version of setLabels, with the same highlight and indicator rules.
     */
    public static void setLeftLabel(int left) {
        Util.leftLabel = left;
        Hud.setLabel(0, ActorRegistry.labelTexts[left]);
        if (ServerUtil.isSpecialCategory(left)) {
            Hud.setHighlight(0, true);
        } else {
            Hud.setHighlight(0, false);
        }
        if (ServerUtil.isCategoryTen(left) && !FieldMap.isRunning()) {
            if (ActorRegistry.playOptions.count > 0) {
                if (ActorRegistry.playOptions.enabled) {
                    Hud.setIndicator(2);
                } else {
                    Hud.setIndicator(1);
                }
            } else {
                Hud.setIndicator(0);
            }
        } else {
            Hud.setIndicator(0);
        }
    }

    /**
     * Returns 0..bound-1, or 0 for a bound of 0 or below. The shift and abs keep a negative random
     * int from giving a negative remainder.
     */
    public static int random(int bound) {
        return bound <= 0 ? 0 : MathUtil.abs((ByteUtils.nextRandomInt() >> 1) % bound);
    }

    /**
     * Lowers counter 1 by one, clamped to 0..9999, so 0 stays 0. No save section is marked dirty
     * here.
     */
    public static final void decrementCounter() {
        ActorRegistry.counters.setValue(1, MathUtil.min(MathUtil.max(ActorRegistry.counters.getValue(1) - 1, 0), 9999));
    }

    /**
     * Reserve indices (unitCount and above) never match, since teams are checked only for main
     * units.
     */
    public static boolean isInTeam(int unit, int team) {
        boolean found = false;
        if (unit < ActorRegistry.unitCount) {
            for (int slot = 0; slot < 3; slot++) {
                if (unit == PartyData.typeTable[team][slot]) {
                    return true;
                }
            }
            return found;
        }
        return found;
    }

    protected static void setRandomSeed(int seed) {
        ByteUtils.setRandomSeed(seed);
    }

    /**
     * Runs only outside the field, while not suspended and with stamina below its cap. interval is
     * the number of minutes per point. counted is the points already granted between recoverStart
     * and lastRecover, and gained is the total points since recoverStart minus those.
     */
    public static void recoverStamina(int date, int time) {
        if (!FieldMap.isRunning() && !ActorRegistry.isSuspended()
                && PartyData.stamina < PartyData.getSlotValue(1)) {
            int now = toMinutes(date, time);
            int interval = ActorRegistry.recoveryTable[1][PartyData.getFlag(1)];
            int counted = PartyData.lastRecover != 0 && PartyData.lastRecover > PartyData.recoverStart
                    ? (PartyData.lastRecover - PartyData.recoverStart) / interval : 0;
            // Example with interval 5 and recoverStart 1000: lastRecover 1012 gives counted 2, and
            // now 1023 gives 23 / 5 = 4, so 2 more points. The gain is cut to what fits under the
            // cap, and both timestamps reset to 0 once the cap is reached.
            int gained = (now - PartyData.recoverStart) / interval - counted;
            if (gained != 0) {
                if (PartyData.getSlotValue(1) < PartyData.stamina + gained) {
                    gained = PartyData.getSlotValue(1) - PartyData.stamina;
                }
                addStamina(gained);
                PartyData.lastRecover = now;
                if (PartyData.stamina >= PartyData.getSlotValue(1)) {
                    PartyData.recoverStart = 0;
                    PartyData.lastRecover = 0;
                }
                ActorRegistry.markDirty(35);
                ActorRegistry.recoveredCount = gained + ActorRegistry.recoveredCount;
            }
        }
    }

    /**
     * Takes one from the count for id (90,9) when it is positive, otherwise from (90,10). It
     * returns false and changes nothing when the two counts sum to zero or below.
     */
    public static final boolean consumeItem() {
        boolean consumed = true;
        if (BitUtil.getCount(BitUtil.makeId(90, 9)) + 0 + BitUtil.getCount(BitUtil.makeId(90, 10)) <= 0) {
            consumed = false;
        } else if (BitUtil.getCount(BitUtil.makeId(90, 9)) > 0) {
            BitUtil.addCount(BitUtil.makeId(90, 9), -1);
        } else {
            // Here the (90,9) count is zero or negative, so rest is 1 - count: at 0 the method
            // resets (90,9) and takes 1 from (90,10).
            int rest = 1 - BitUtil.getCount(BitUtil.makeId(90, 9));
            BitUtil.resetCount(BitUtil.makeId(90, 9));
            BitUtil.addCount(BitUtil.makeId(90, 10), -rest);
        }
        return consumed;
    }

    /**
     * Returns the first unit with an empty name as a combined index (reserves counted after main
     * units), or -1 when every unit has a name.
     */
    public static final int findUnnamedUnit() {
        // the units and reserves list the party and storage as they stand
        ActorRegistry.rebuildSlots();
        int unitCount = ActorRegistry.unitCount;
        for (int i = 0; i < unitCount; i++) {
            if (ActorRegistry.units[i].name.equals("")) {
                return i;
            }
        }
        int reserveCount = ActorRegistry.reserveCount;
        for (int i = 0; i < reserveCount; i++) {
            if (ActorRegistry.reserves[i].name.equals("")) {
                return i + ActorRegistry.unitCount;
            }
        }
        return -1;
    }

    /**
     * 100 and above always succeed and 0 and below always fail. Otherwise the roll succeeds when
     * random(100) is below percent, so 30 succeeds for 30 of the 100 outcomes.
     */
    public static boolean rollPercent(int percent) {
        boolean success = true;
        if (percent < 100) {
            if (percent <= 0) {
                success = false;
            } else if (random(100) >= percent) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Returns null when the animation file is missing or loading throws, after reporting the
     * error.
     */
    public static AnimatedSprite loadPlayerAnimation() {
        AnimatedSprite anim = null;
        try {
            anim = new AnimatedSprite();
            byte[] data = ActorRegistry.loadResource("Field/data/p_chr.anb");
            if (data == null) {
                ActorRegistry.reportError(ActorRegistry.errorMessages[0]);
                anim = null;
            } else {
                anim.load(data, 0);
            }
        } catch (Exception e) {
            ActorRegistry.reportError(e.toString());
            anim = null;
        }
        return anim;
    }

    /**
     * Mode 1 starts fadeLevel at 255 and mode 2 at 0. Any other mode leaves the level as it was,
     * and any mode other than 0 makes isFadeDone false until startFade is called with 0, since
     * updateFade only returns modes 1 and 2 to 0.
     */
    public static final void startFade(int mode) {
        Util.fadeMode = mode;
        switch (mode) {
            case 1:
                fadeLevel = 255;
                break;
            case 2:
                fadeLevel = 0;
                break;
            default:
                break;
        }
    }

    // Shuffles the name table and returns the first name no unit uses yet.
    public static final String pickRandomName(int group) {
        // 246 candidates: the first 205 cover rows 0..4 with all 41 columns, and the last 41 take
        // row group + 5, so group picks the extra row and group + 5 must stay below the table's 16
        // rows.
        int[] rows = new int[246];
        int[] columns = new int[246];
        int n;
        for (n = 0; n < 205; n++) {
            rows[n] = n / 41;
            columns[n] = n % 41;
        }
        for (; n < 246; n++) {
            rows[n] = group + 5;
            columns[n] = n % 41;
        }
        // 1000 random swaps shuffle the row and column pairs together, and the scan then starts at
        // a random point and wraps around.
        for (int round = 0; round < 1000; round++) {
            int first = random(246);
            int second = random(246);
            int row = rows[first];
            rows[first] = rows[second];
            rows[second] = row;
            int column = columns[first];
            columns[first] = columns[second];
            columns[second] = column;
        }
        int start = random(246);
        String name;
        // the names in use are the party's and storage's as they stand
        ActorRegistry.rebuildSlots();
        for (int step = 0; step < 246; step++) {
            int entry = (start + step) % 246;
            name = ActorRegistry.names[rows[entry]][columns[entry]];
            int used = 0;
            for (int u = 0; u < ActorRegistry.unitCount; u++) {
                if (ActorRegistry.units[u].name.equals(name)) {
                    used = 1;
                }
            }
            for (int u = 0; u < ActorRegistry.reserveCount; u++) {
                if (ActorRegistry.reserves[u].name.equals(name)) {
                    used = 1;
                }
            }
            if (used == 0) {
                return name;
            }
        }
        // When every candidate is already in use, a random candidate is returned even though
        // another unit has that name.
        int pick = random(246);
        name = ActorRegistry.names[rows[pick]][columns[pick]];
        return name;
    }

    /**
     * Call once per tick. vibrate(3) counts 3→2→1→0 over three calls, and the fourth call sends
     * sound state 0 and parks the timer at -1, so the stop signal goes out once.
     */
    public static void updateVibration() {
        if (vibrationTimer == 0) {
            SoundSwitch.setSoundState(0);
            vibrationTimer = -1;
        }
        if (vibrationTimer > 0) {
            vibrationTimer--;
        }
    }

    /**
     * Equipment is returned and team slots cleared first. Then every stored unit index at or above
     * index, in facility records, the expedition, the trade, the party, the teams and the
     * formation, is decremented to match the array shift at the end, and 255 is kept as the empty
     * marker.
     */
    public static final void removeUnit(int index) {
        unequipUnit(index);
        removeFromTeams(index);
        // The first 29 bytes of facilityData are slot types, and each slot's 411-byte record
        // starts at 87 + slot * 411. The copy is only walked to find the member bytes' position;
        // the decrements go to facilityData itself at the same offset.
        for (int slot = 0; slot < 29; slot++) {
            byte[] record = new byte[411];
            ByteUtils.copyArray(record, 0, ActorRegistry.facilityData, slot * 411 + 87, 411);
            ByteStream.setBuffer(record);
            if (ActorRegistry.facilityData[slot] == 0) {
                ByteStream.release();
            } else {
                ByteStream.skip(8);
                // Type 1 records hold three member bytes after fixed fields and three
                // length-prefixed fields. Types 2 and 5 hold a count and then two-byte entries
                // whose first byte is a unit index.
                if (ActorRegistry.facilityData[slot] == 1) {
                    ByteStream.skip(15);
                    ByteStream.skip(ByteStream.readByte());
                    ByteStream.skip(1);
                    ByteStream.skip(ByteStream.readByte());
                    ByteStream.skip(23);
                    ByteStream.skip(ByteStream.readByte());
                    ByteStream.skip(73);
                    for (int m = 0; m < 3; m++) {
                        if ((ActorRegistry.facilityData[slot * 411 + 87 + ByteStream.position + m] & 0xff) != 255
                                && ActorRegistry.facilityData[slot * 411 + 87 + ByteStream.position + m] >= index) {
                            ActorRegistry.facilityData[slot * 411 + 87 + ByteStream.position + m]--;
                        }
                    }
                } else if (ActorRegistry.facilityData[slot] == 2 || ActorRegistry.facilityData[slot] == 5) {
                    ByteStream.skip(17);
                    byte count = ByteStream.readByte();
                    for (int m = 0; m < count; m++) {
                        if (ActorRegistry.facilityData[slot * 411 + 87 + ByteStream.position + m * 2] != -1
                                && ActorRegistry.facilityData[slot * 411 + 87 + ByteStream.position + m * 2] >= index) {
                            ActorRegistry.facilityData[slot * 411 + 87 + ByteStream.position + m * 2]--;
                        }
                    }
                }
                ByteStream.release();
                ServerUtil.setFlagFromIndexC(slot);
            }
        }
        // The expedition block is walked the same way to its three member bytes, which are
        // decremented in expeditionData directly.
        if (ActorRegistry.expeditionData != null && ActorRegistry.expeditionLength > 0) {
            byte[] record = new byte[411];
            ByteUtils.copyArray(record, 0, ActorRegistry.expeditionData, 0, ActorRegistry.expeditionLength);
            ByteStream.setBuffer(record);
            ByteStream.skip(19);
            ByteStream.skip(ByteStream.readByte());
            ByteStream.skip(7);
            ByteStream.readByte();
            ByteStream.skip(18);
            for (int m = 0; m < 3; m++) {
                ByteStream.skip(2);
            }
            ByteStream.skip(4);
            for (int m = 0; m < 3; m++) {
                if ((ActorRegistry.expeditionData[ByteStream.position + m] & 0xff) != 255
                        && ActorRegistry.expeditionData[ByteStream.position + m] >= index) {
                    ActorRegistry.expeditionData[ByteStream.position + m]--;
                }
            }
            ByteStream.release();
            ActorRegistry.markDirty(39);
        }
        // Trade data is only adjusted while tradeStatus is 0. Its list of two-byte entries is
        // found after two length-prefixed fields and three blocks of a length-prefixed field plus
        // 90 bytes.
        if (PartyData.tradeStatus == 0 && ActorRegistry.tradeData != null && ActorRegistry.tradeLength > 0) {
            byte[] record = new byte[411];
            ByteUtils.copyArray(record, 0, ActorRegistry.tradeData, 0, ActorRegistry.tradeLength);
            ByteStream.setBuffer(record);
            ByteStream.skip(ByteStream.readByte());
            ByteStream.skip(ByteStream.readByte());
            for (int m = 0; m < 3; m++) {
                ByteStream.skip(ByteStream.readByte());
                ByteStream.skip(90);
            }
            ByteStream.skip(14);
            byte count = ByteStream.readByte();
            for (int m = 0; m < count; m++) {
                if ((ActorRegistry.tradeData[ByteStream.position + m * 2] & 0xff) != 255
                        && ActorRegistry.tradeData[ByteStream.position + m * 2] >= index) {
                    ActorRegistry.tradeData[ByteStream.position + m * 2]--;
                }
            }
            ByteStream.release();
            ActorRegistry.markDirty(39);
        }
        int changed = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (PartyData.party[slot] != 255 && PartyData.party[slot] >= index) {
                PartyData.party[slot]--;
                changed = 1;
            }
        }
        if (changed != 0) {
            ActorRegistry.markDirty(39);
        }
        for (int team = 0; team < 4; team++) {
            for (int slot = 0; slot < 3; slot++) {
                if (PartyData.typeTable[team][slot] != 255 && PartyData.typeTable[team][slot] >= index) {
                    PartyData.typeTable[team][slot]--;
                }
            }
        }
        Formation formation = ActorRegistry.formation;
        for (int slot = 0; slot < 3; slot++) {
            int member = formation.members[slot];
            if (member != 255 && member >= index) {
                member--;
                formation.setMember(slot, member);
            }
        }
        // The removed unit's portrait is recycled before its slot is dropped. The later units then
        // shift down one place, and each moved index has its flag refreshed.
        if (ActorRegistry.units[index].portrait != null) {
            ActorRegistry.units[index].portrait.recycle();
            ActorRegistry.units[index].portrait = null;
        }
        ActorRegistry.units[index] = null;
        for (; index < ActorRegistry.unitCount - 1; index++) {
            ActorRegistry.units[index] = ActorRegistry.units[index + 1];
            ServerUtil.setFlagFromIndexA(index);
        }
        ActorRegistry.unitCount--;
        ActorRegistry.units[ActorRegistry.unitCount] = null;
        ServerUtil.setFlagFromIndexA(ActorRegistry.unitCount);
        ActorRegistry.markDirty(4);
    }

    public static boolean isVibrationEnabled() {
        return ActorRegistry.vibrationEnabled;
    }

    public static int getButtonSideX() {
        return ActorRegistry.buttonSideX;
    }

    /**
     * Shifts later reserves down and clears the last slot, refreshing each moved index's flag.
     * Unlike removeUnit, it adjusts no stored indices elsewhere.
     */
    public static final void removeReserve(int index) {
        ActorRegistry.reserves[index] = null;
        for (; index < ActorRegistry.reserveCount - 1; index++) {
            ActorRegistry.reserves[index] = ActorRegistry.reserves[index + 1];
            ServerUtil.setFlagFromIndexB(index);
        }
        ActorRegistry.reserveCount--;
        ActorRegistry.reserves[ActorRegistry.reserveCount] = null;
        ServerUtil.setFlagFromIndexB(ActorRegistry.reserveCount);
    }

    public static int getButtonSideY() {
        return ActorRegistry.buttonSideY;
    }

    /**
     * Each of the five recentIds that is not -1 is taken off as equipped, added back to the item
     * count, and the slot is cleared. Stats are then recalculated from the emptied equipment.
     */
    public static final void unequipUnit(int index) {
        for (int slot = 0; slot < 5; slot++) {
            if (ActorRegistry.units[index].data.recentIds[slot] != -1) {
                BitUtil.addEquipped(ActorRegistry.units[index].data.recentIds[slot], -1);
                BitUtil.addCount(ActorRegistry.units[index].data.recentIds[slot], 1);
                ActorRegistry.units[index].data.recentIds[slot] = -1;
            }
        }
        EquipMenu.recalcStats(ActorRegistry.units[index].data);
        ServerUtil.setFlagFromIndexA(index);
    }

    /**
     * Stops at 0 and marks section 39 dirty only when the count actually changes.
     */
    public static void decrementDailyCount() {
        if (PartyData.dailyCount > 0) {
            PartyData.dailyCount--;
            ActorRegistry.markDirty(39);
        }
    }

    public static final void removeFromTeams(int index) {
        // A matching member is removed by shifting the later members and their colours forward and
        // filling slot 2 with 255, so team {2,5,7} with index 5 becomes {2,7,255}.
        for (int team = 0; team < 4; team++) {
            for (int slot = 0; slot < 3; slot++) {
                if (PartyData.typeTable[team][slot] != 255 && PartyData.typeTable[team][slot] == index) {
                    for (; slot < 2; slot++) {
                        PartyData.typeTable[team][slot] = PartyData.typeTable[team][slot + 1];
                        PartyData.colorTable[team][slot] = PartyData.colorTable[team][slot + 1];
                    }
                    PartyData.typeTable[team][2] = 255;
                    PartyData.colorTable[team][2] = 255;
                    // restart the scan of this team after shifting
                    slot = -1;
                }
            }
        }
        Formation formation = ActorRegistry.formation;
        // The formation is compacted the same way, with options moved alongside members and the
        // last slot set to 255. slot-- re-checks the slot that just received the next member.
        for (int slot = 0; slot < 3; slot++) {
            int member = formation.members[slot];
            if (member != 255 && member == index) {
                int next;
                for (next = slot + 1; next < 3; next++) {
                    formation.setMember(next - 1, formation.members[next]);
                    formation.setOption(next - 1, formation.options[next]);
                }
                formation.setMember(next - 1, 255);
                next--;
                formation.setOption(next, 255);
                slot--;
            }
        }
        ActorRegistry.markDirty(4);
    }

    public static void updateUnitTimers() {
        int i = 0;
        // State 2 units get -3, and units in any state other than 1 get -1. State 1 units keep
        // their counter until the records below set it.
        for (int u = 0; u < ActorRegistry.unitCount; u++) {
            if (ActorRegistry.units[u].state == 2) {
                ActorRegistry.units[u].data.tempCounter = -3;
            } else if (ActorRegistry.units[u].state != 1) {
                ActorRegistry.units[u].data.tempCounter = -1;
            }
        }
        // Each busy facility, the expedition and the trade set their members' counters: -2 once
        // elapsed minutes reach the duration, otherwise the duration itself. Nothing beyond the
        // state reset happens when record 18 cannot be read.
        byte[] now = readNativeBytes(18, 8);
        if (now != null) {
            int date = ByteUtils.readInt(now, 0);
            int time = ByteUtils.readInt(now, 4);
            int days = toDayNumber(date / 10000, date / 100 % 100, date % 100);
            int minutes = time / 100 * 60 + time % 100;
            byte[] types = new byte[29];
            ByteUtils.copyArray(types, 0, ActorRegistry.facilityData, 0, 29);
            for (int slot = 0; slot < 29; slot++) {
                if ((types[slot] & 0xff) != 0) {
                    byte[] record = new byte[411];
                    ByteUtils.copyArray(record, 0, ActorRegistry.facilityData, slot * 411 + 87, 411);
                    int startDate = ByteUtils.readInt(record, 0);
                    int duration = ByteUtils.readInt(record, 4);
                    // Elapsed minutes come from the day difference times 1440 plus the current
                    // minute of the day, matching the check in isExpeditionDone.
                    int elapsed = minutes + (days - startDate) * 1440;
                    if ((types[slot] & 0xff) == 1) {
                        // Type 1 records are walked by three length bytes (at 23, first + 25 and
                        // second + 49) to reach the three member bytes at third + 123.
                        int first = ByteUtils.readByte(record, 23) + 0;
                        int second = first + ByteUtils.readByte(record, first + 25);
                        int third = ByteUtils.readByte(record, second + 49) + second;
                        for (int m = 0; m < 3; m++) {
                            int unit = ByteUtils.readByte(record, third + 123 + m) & 0xff;
                            if (unit != 255) {
                                if (elapsed - duration >= 0) {
                                    ActorRegistry.units[unit].data.tempCounter = -2;
                                } else {
                                    ActorRegistry.units[unit].data.tempCounter = duration;
                                }
                            }
                        }
                    } else if ((types[slot] & 0xff) == 2 || (types[slot] & 0xff) == 5) {
                        short count = ByteUtils.readByte(record, 25);
                        for (int m = 0; m < count; m++) {
                            int unit = ByteUtils.readByte(record, m * 2 + 26) & 0xff;
                            if (elapsed - duration >= 0) {
                                ActorRegistry.units[unit].data.tempCounter = -2;
                            } else {
                                ActorRegistry.units[unit].data.tempCounter = duration;
                            }
                        }
                    }
                }
            }
            if (ActorRegistry.expeditionLength > 0) {
                byte[] expedition = ActorRegistry.expeditionData;
                int startDate = ByteUtils.readInt(expedition, 0);
                int duration = ByteUtils.readInt(expedition, 4);
                int elapsed = minutes + (days - startDate) * 1440;
                int pos = ByteUtils.readByte(expedition, 19) + 1 + 19 + 6 + 1;
                ByteUtils.readByte(expedition, pos);
                int membersPos = pos + 19 + 6 + 4;
                for (int m = 0; m < 3; m++) {
                    int unit = ByteUtils.readByte(expedition, membersPos + m) & 0xff;
                    if (unit != 255) {
                        if (elapsed - duration >= 0) {
                            ActorRegistry.units[unit].data.tempCounter = -2;
                        } else {
                            ActorRegistry.units[unit].data.tempCounter = duration;
                        }
                    }
                }
            }
            // Trade members are marked finished (-2) without any time check, walking the same
            // layout removeUnit uses to reach the list.
            if (PartyData.tradeStatus == 0 && ActorRegistry.tradeData != null) {
                byte[] trade = ActorRegistry.tradeData;
                int pos = ByteUtils.readByte(trade, 0) + 1 + 0;
                int cursor = pos + (ByteUtils.readByte(trade, pos) + 1);
                for (int m = 0; m < 3; m++) {
                    cursor = cursor + (ByteUtils.readByte(trade, cursor) + 1) + 90;
                }
                cursor += 14;
                short count = ByteUtils.readByte(trade, cursor);
                int listPos = cursor + 1;
                for (; i < count; i++) {
                    int unit = ByteUtils.readByte(trade, i * 2 + listPos) & 0xff;
                    ActorRegistry.units[unit].data.tempCounter = -2;
                }
            }
        }
    }

    /**
     * Clamped to 0..9999999 like the other adders below, each with its own ceiling and dirty
     * section.
     */
    public static final void addRewards(int n) {
        PartyData.rewards = MathUtil.min(MathUtil.max(PartyData.rewards + n, 0), 9999999);
        ActorRegistry.markDirty(35);
    }

    /**
     * This method and the getters below all pick the same source by battleMode: the local roster
     * and PartyData in battle mode, otherwise ShopState.listItemDecoder. A caller mixing them
     * across a mode change would combine two rosters.
     */
    public static int getUnitCount() {
        return ActorRegistry.battleMode ? ActorRegistry.unitCount : ShopState.listItemDecoder.entryCount;
    }

    public static final void addTurns(int n) {
        PartyData.turns = MathUtil.min(MathUtil.max(PartyData.turns + n, 0), 400000);
        ActorRegistry.markDirty(39);
    }

    /**
     * The ceiling is the current slot value 1, the same cap recoverStamina fills toward.
     */
    public static final void addStamina(int n) {
        PartyData.stamina = MathUtil.min(MathUtil.max(PartyData.stamina + n, 0),
                PartyData.getSlotValue(1));
        ActorRegistry.markDirty(35);
    }

    public static Unit[] getUnits() {
        return ActorRegistry.battleMode ? ActorRegistry.units : ShopState.listItemDecoder.units;
    }

    public static final void addTokens(int n) {
        PartyData.extraTickets = MathUtil.min(MathUtil.max(PartyData.extraTickets + n, 0), 9999);
        ActorRegistry.markDirty(35);
    }

    public static short[] getShorts() {
        return ActorRegistry.battleMode ? PartyData.unitSlots : ShopState.listItemDecoder.unitSlots;
    }

    public static final void addCounter(int n) {
        ActorRegistry.counters.setValue(0, MathUtil.min(MathUtil.max(ActorRegistry.counters.getValue(0) + n, 0), 9999));
    }

    public static int[] getIntArray() {
        return ActorRegistry.battleMode ? PartyData.party : ShopState.listItemDecoder.party;
    }

    public static StateDecoder getRoster() {
        return ActorRegistry.battleMode ? ActorRegistry.localRoster : ShopState.listItemDecoder;
    }

    public static final void addLevel(int n) {
        PartyData.level = MathUtil.min(MathUtil.max(PartyData.level + n, 0), 999);
        ActorRegistry.markDirty(35);
    }

    public static final void addSteps(int n) {
        PartyData.steps = MathUtil.min(MathUtil.max(PartyData.steps + n, 0), 99999999);
        ActorRegistry.markDirty(35);
    }

    /**
     * Done when the expedition's start day times 1440 plus its duration is no later than the
     * current minute count from record 18. It returns false with no expedition or when the clock
     * cannot be read. The clock buffer is reused to hold the expedition's first eight bytes.
     */
    public static boolean isExpeditionDone() {
        boolean done = false;
        if (ActorRegistry.expeditionLength > 0) {
            byte[] bytes = readNativeBytes(18, 8);
            if (bytes == null) {
                return done;
            }
            int date = ByteUtils.readInt(bytes, 0);
            int time = ByteUtils.readInt(bytes, 4);
            int days = toDayNumber(date / 10000, date / 100 % 100, date % 100);
            int hours = time / 100 * 60;
            int now = days * 1440 + (time % 100 + hours);
            ByteUtils.copyArray(bytes, 0, ActorRegistry.expeditionData, 0, 8);
            int startDate = ByteUtils.readInt(bytes, 0);
            if (ByteUtils.readInt(bytes, 4) + startDate * 1440 <= now) {
                done = true;
            }
        }
        return done;
    }

    /**
     * onMemberChanged fires only when the clamped value differs from the current points, and
     * shownPoints is kept equal to points.
     */
    public static final void addPoints(int n) {
        if (PartyData.points != MathUtil.min(MathUtil.max(PartyData.points + n, 0), 999)) {
            ActorRegistry.onMemberChanged();
        }
        PartyData.shownPoints = PartyData.points = MathUtil.min(
                MathUtil.max(PartyData.points + n, 0), 999);
        ActorRegistry.markDirty(35);
    }
}
