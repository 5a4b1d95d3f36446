package com.valvirio.android_googleplay.field;

import com.a.game.Renderer;
import app.game.ByteUtils;
import app.game.Painter;
import app.game.Sprite;

/**
 * Static state for the field screen: formatted text drawing, the party status panel, the loaded
 * string tables and the bit flags read and written by checkOption.
 */
final class FieldMap {
    private static int active;
    private static int minDistance;
    private static int delay;
    private static int textLimit;
    private static int stateFlags;
    private static int highlight;
    private static int level;
    private static boolean optionEnabled;
    private static int extraBits[] = new int[1];
    public static int switchBits[] = new int[1];
    private static int boolBits[] = new int[1];
    public static int flagBits;
    /**
     * Each array holds 32 bits per int and must cover sizes[type] bits: 4 words give the 128 flags
     * of type 0, and one word covers the 32 of types 1 and 2.
     */
    public static int flagsBuffer[] = new int[4];
    private static int table[][];
    private static int matrix[][];
    public static int cursor;
    public static int chipCounts[];
    public static String chipNameGroups[][];

    // Inline tags: <Cx> sets the colour, <Ix n> draws an icon, <Nx n> inserts generated text.
    public static void drawFormattedText(Painter painter, String text, int x, int y, int color, boolean flag, int lineSpacing, int alignFlags) {
        int lines = 1;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                lines++;
        int lineWidths[] = new int[lines];
        // Without bit 1 the widths stay 0, so every line starts at x (left-aligned); with it each
        // line is centred on x.
        if ((alignFlags & 1) != 0)
            measureText(text, lineWidths, lines);
        // Bit 2 centres the block vertically: 3 lines at spacing 20 move y up by 30.
        if ((alignFlags & 2) != 0)
            y -= (lines * lineSpacing) / 2;
        int curX = x - lineWidths[0] / 2;
        int curY = y;
        int curColor = color;
        int segStart = 0;
        boolean inTag = false;
        int lineIndex = 0;
        int i = 0;
        for (; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '<' && !inTag) {
                if (i > segStart) {
                    String seg = text.substring(segStart, i);
                    painter.setColor(curColor);
                    painter.drawText(seg, curX, curY);
                    curX += GameData.font.stringWidth(seg);
                }
                inTag = true;
                segStart = i;
            } else if (ch == '>' && inTag) {
                // A tag needs at least a type and a code character, as in "<CR>"; shorter tags
                // such as "<>" or "<C>" are dropped without effect.
                if (i > segStart + 2) {
                    char type = text.charAt(segStart + 1);
                    char code = text.charAt(segStart + 2);
                    if (type == 'C') {
                        // Codes are compared as character values: 66 is 'B' (blue), 71 'G', 82
                        // 'R', 87 'W', 67 'C', 75 'K', 77 'M'; 78 'N' restores the base colour and
                        // an unknown code keeps the current one.
                        curColor = switch (code) {
                            case 66 -> Renderer.rgb(0, 0, 255);
                            case 71 -> Renderer.rgb(0, 255, 0);
                            case 82 -> Renderer.rgb(255, 0, 0);
                            case 87 -> Renderer.rgb(255, 255, 255);
                            case 89 -> {
                                // yellow depends on the base colour of the text
                                if (color == Renderer.rgb(240, 240, 232))
                                    yield Renderer.rgb(255, 255, 0);
                                if (color == Renderer.rgb(96, 96, 92))
                                    yield Renderer.rgb(102, 102, 0);
                                if (color == Renderer.rgb(0, 0, 0))
                                    yield Renderer.rgb(255, 255, 0);
                                // Any other base colour leaves the current colour unchanged.
                                yield curColor;
                            }
                            case 78 -> color;
                            case 67 -> Renderer.rgb(0, 255, 255);
                            case 75 -> Renderer.rgb(0, 0, 0);
                            case 77 -> Renderer.rgb(255, 0, 255);
                            case 84 -> Renderer.rgb(240, 240, 232);
                            default -> curColor;
                        };
                    } else if (type == 'I') {
                        int param = 0;
                        int startArg = segStart + 3;
                        // A missing or non-numeric argument leaves param at 0, so "<IM>" draws the
                        // first cell.
                        try {
                            param = Integer.parseInt(text.substring(startArg, i));
                        } catch (Exception _ex) {
                        }
                        int idx = -1;
                        int srcX = 0;
                        int srcY = 0;
                        int srcW = 0;
                        switch (code) {
                            case 77:
                                idx = 4;
                                srcX = param * 24;
                                srcY = 0;
                                srcW = 24;
                                break;

                            case 69:
                                idx = 8;
                                srcX = param * 24;
                                srcY = 0;
                                srcW = 24;
                                break;

                            case 73:
                                idx = 6;
                                // The sheet is 17 cells of 24px per row: param 20 gives srcX 72,
                                // srcY 24.
                                srcX = (param % 17) * 24;
                                srcY = (param / 17) * 24;
                                srcW = 24;
                                break;

                            case 83:
                                idx = 8;
                                // A strip 12px per unit wide; param 0 gives zero width and no
                                // advance.
                                srcW = 12 * param;
                                srcX = 48;
                                break;

                            default:
                                break;
                        }
                        // flag selects the image one slot after idx; a missing image skips both
                        // drawing and the advance.
                        if (idx != -1 && GameData.images[idx + (flag ? 1 : 0)] != null) {
                            painter.drawImageRegion(GameData.images[idx + (flag ? 1 : 0)], curX, curY, srcX, srcY, srcW, 24);
                            curX += srcW;
                        }
                    } else if (type == 'N') {
                        int numArg = 0;
                        // Unlike the icon tag, a non-numeric argument here throws
                        // NumberFormatException out of this method.
                        if (code == 77 || code == 71 || code == 86)
                            numArg = Integer.parseInt(text.substring(segStart + 3, i));
                        String info = buildInfoText(code, numArg);
                        if (info.compareTo("") != 0) {
                            painter.setColor(curColor);
                            painter.drawText(info, curX, curY);
                            curX += GameData.font.stringWidth(info);
                        }
                    }
                }
                // If the text ends inside an unclosed tag, segStart still points at '<' and the
                // final draw prints the tag as plain text.
                inTag = false;
                segStart = i + 1;
            } else if (ch == '\n' && !inTag) {
                int end = i;
                // Drops the '\r' of a CRLF pair so it is not drawn.
                if (i > segStart && text.charAt(i - 1) == '\r')
                    end--;
                if (end > segStart) {
                    String seg = text.substring(segStart, end);
                    painter.setColor(curColor);
                    painter.drawText(seg, curX, curY);
                }
                lineIndex++;
                // Colour resets at each new line, and each line is centred on its own width.
                curX = x - lineWidths[lineIndex] / 2;
                curColor = color;
                curY += lineSpacing;
                segStart = i + 1;
            }
        }

        if (i > segStart) {
            String seg = text.substring(segStart, i);
            painter.setColor(curColor);
            painter.drawText(seg, curX, curY);
        }
    }

    public static void drawPartyStatus(Painter painter, boolean flag) {
        // A highlight of -1 hides the whole panel.
        if (highlight == -1)
            return;
        // curX is the right edge; every piece below is drawn leftwards and moves curX left by its
        // own width.
        int curX = 768;
        int curY = 6;
        Sprite sprite = GameData.images[10];
        if (Util.getMode() == 1) {
            // Mode 1 puts the right edge at the panel's total width, so it starts at the left: a
            // 3-digit stat and 2-digit primary give 48+16+16+32+16 = 128. These sums must match
            // the drawing order below.
            curX = countDigits(PartyData.getStat(1)) * 16 + 16 + 16 + countDigits(PartyData.primaryValue) * 16 + 16;
            int secondary = PartyData.secondaryValue;
            if (secondary != 0) {
                curX += 16;
                curX += countDigits(secondary) * 16 + 32 + 16 + 16;
            }
            int value0 = GameData.counters.getValue(0);
            if (value0 != 0) {
                curX += countDigits(value0) * 16 + 32 + 16;
            }
            int value1 = GameData.counters.getValue(1);
            if (value1 != 0)
                curX += countDigits(value1) * 16 + 32 + 16;
        }
        if (flag) {
            curY = 224;
            // Runs after the mode-1 layout and replaces it: half-width sums offset from 400, at y
            // 224.
            curX = countDigits(PartyData.getStat(1)) * 16 / 2 + 400 + 8 + countDigits(PartyData.primaryValue) * 16 / 2;
            int secondary = PartyData.secondaryValue;
            if (secondary != 0) {
                curX += 8;
                curX += countDigits(secondary) * 16 / 2 + 16 + 8 + 8;
            }
            int value0 = GameData.counters.getValue(0);
            if (value0 != 0) {
                curX += countDigits(value0) * 16 / 2 + 16 + 8;
            }
            int value1 = GameData.counters.getValue(1);
            if (value1 != 0)
                curX += countDigits(value1) * 16 / 2 + 16 + 8;
        }
        // the highlighted value blinks
        int value1 = GameData.counters.getValue(1);
        if (value1 != 0) {
            // Blinking: the highlighted value is hidden while (level & 0xf) is below 7, so it
            // shows for 9 of every 16 level values. Slots are 1 primary, 2 secondary, 3 value0, 4
            // value1.
            if (highlight != 4 || (level & 0xf) >= 7) {
                drawNumber(painter, curX, curY, value1);
            }
            curX -= countDigits(value1) * 16;
            painter.drawImageRegion(sprite, curX, curY, 224, 0, 16, 32);
            curX -= 32;
            painter.drawImageRegion(sprite, curX, curY, 320, 0, 32, 32);
            curX -= 16;
        }
        int value0 = GameData.counters.getValue(0);
        if (value0 != 0) {
            if (highlight != 3 || (level & 0xf) >= 7) {
                drawNumber(painter, curX, curY, value0);
            }
            curX -= countDigits(value0) * 16;
            painter.drawImageRegion(sprite, curX, curY, 224, 0, 16, 32);
            curX -= 32;
            painter.drawImageRegion(sprite, curX, curY, 288, 0, 32, 32);
            curX -= 16;
        }
        int secondary = PartyData.secondaryValue;
        if (secondary != 0) {
            painter.drawImageRegion(sprite, curX, curY, 256, 0, 16, 32);
            curX -= 16;
            if (highlight != 2 || (level & 0xf) >= 7) {
                drawNumber(painter, curX, curY, secondary);
            }
            curX -= countDigits(secondary) * 16;
            painter.drawImageRegion(sprite, curX, curY, 224, 0, 16, 32);
            curX -= 32;
            painter.drawImageRegion(sprite, curX, curY, 32, 0, 32, 32);
            curX -= 16;
            painter.drawImageRegion(sprite, curX, curY, 240, 0, 16, 32);
            curX -= 16;
        }
        // The stat and primary groups are always drawn; the others are omitted when zero.
        int hmp = PartyData.getStat(1);
        drawNumber(painter, curX, curY, hmp);
        curX -= countDigits(hmp) * 16;
        painter.drawImageRegion(sprite, curX, curY, 272, 0, 16, 32);
        curX -= 16;
        int primary = PartyData.primaryValue;
        if (highlight != 1 || (level & 0xf) >= 7) {
            drawNumber(painter, curX, curY, primary);
        }
        curX -= countDigits(primary) * 16;
        painter.drawImageRegion(sprite, curX, curY, 224, 0, 16, 32);
        painter.drawImageRegion(sprite, curX - 16, curY, 0, 0, 32, 32);
    }

    public static void setText(String message) {
        active = 1;
        delay = 0;
        minDistance = 0;
        menuDelay = 0;
        finished = false;
        fullText = message;
        textLimit = 1000;
        // -9 is ~8, so this clears only bit 3.
        stateFlags &= -9;
        currentText = getTextLine(textLimit, 0);
    }

    private static int eventId;
    private static int menuDelay;
    private static String currentText;
    private static String fullText;
    private static boolean finished;
    public static void reset(boolean keepVuejams) {
        eventId = 0;
        stateFlags = 0;
        if(keepVuejams)
            stateFlags |= 512;
        else
            activeEntity = -1;
        screenId = -1;
        active = 0;
        chapter = 0;
        counter2 = 0;
        // boolBits has one word, so this clears all of it.
        for (int i = 0; i <= 0; i++)
            boolBits[i] = 0;
    }
    private static int chapter;
    private static int counter2;
    public static int activeEntity;

    public static int labelCount;
    public static String labels[];
    private static int screenId;

    public static void loadStrings(byte archive[]) {
        int offset = 0;
        labels = null;
        labels = null;
        labelCount = 0;
        for (int i = 0; i < 5; i++) {
            // chipNameGroups and chipCounts must already hold at least 5 slots; they are not
            // allocated here.
            chipNameGroups[i] = null;
            chipNameGroups[i] = null;
            chipCounts[i] = 0;
        }
        byte data[] = Util.getEntry(archive, offset, 0);
        // Entry layout: an int count, then count+1 int offsets. String j runs from offset j to
        // offset j+1, so offsets 12 and 20 give an 8-byte string.
        int count = ByteUtils.readInt(data, 0);
        labels = new String[count];
        labelCount= count;
        for (int j = 0; j < count; j++) {
            int begin = ByteUtils.readInt(data, offset + 4 + j * 4);
            int len = ByteUtils.readInt(data, offset + 4 + (j + 1) * 4) - begin;
            labels[j] = DeviceInfo.decodeSjis(data, begin, len);
        }

        // Stops at the first empty entry; later groups stay null with a count of 0.
        for (int id = 0; id < 5 && Util.getEntrySize(archive, id, 1) > 0; id++) {
            data = Util.getEntry(archive, id, 1);
            int count2 = ByteUtils.readInt(data, offset);
            chipNameGroups[id] = new String[count2];
            chipCounts[id]= count2;
            for (int j = 0; j < count2; j++) {
                int begin = ByteUtils.readInt(data, offset + 4 + j * 4);
                int len = ByteUtils.readInt(data, offset + 4 + (j + 1) * 4) - begin;
                chipNameGroups[id][j] = DeviceInfo.decodeSjis(data, begin, len);
            }

        }

    }

    // cond: 0 = clear, 1 = set, 2 = toggle, 3 = test
    public static boolean checkOption(int type, int argIdx, int cond) {
        int bitArray[] = null;
        switch (type) {
            case 1:
                bitArray = boolBits;
                break;

            case 0:
                bitArray = flagsBuffer;
                // Writes to types 0 and 2 mark change 11 unless bit 0 of flagBits is set, even
                // when argIdx is later out of range; types 1 and 5 never mark it.
                if (cond != 3 && (flagBits & 1) == 0)
                    GameData.markChanged(11);
                break;

            case 2:
                bitArray = switchBits;
                if (cond != 3 && (flagBits & 1) == 0)
                    GameData.markChanged(11);
                break;

            case 5:
                switch (argIdx) {
                    case 1:
                        bitArray = extraBits;
                        break;

                    case 2:
                        // Read-only: returned for every cond.
                        return ShopState.enabled;

                    case 0:
                        if (cond == 3)
                            return !GameData.guestMode;
                        return false;
                }
                // Here bitArray is null for argIdx other than 1, but sizes[5] is 3, so only 1
                // reaches the bit code; 0 and 2 have already returned.
                break;

            case 7:
                if (cond == 3 && argIdx == 0) {
                    return GameData.isConditionMet();
                }
                return false;

            case 6:
                if (cond != 3)
                    return false;
                switch (argIdx) {
                    case 1:
                        return ShopState.pendingRefresh;

                    case 3:
                        return optionEnabled;

                    case 0:
                        // Type 6 is read-only: every cond but 3 returns false above.
                        byte data[] = Util.loadData(18, 8);
                        if (data == null)
                            return false;
                        int today = Util.decodeValue(ByteUtils.readInt(data, 0));
                        // A limit of 0 or less never matches.
                        int taskLimit = (!GameData.guestMode ? ShopState.tempCount : PartyData.adjustment);
                        if (taskLimit <= 0)
                            return false;
                        return taskLimit == today;

                    case 2:
                        for (int j = 0; j < 8; j++) {
                            if (PartyData.itemCounts[j] + PartyData.itemCountsAux[j] > 0)
                                return true;
                        }
                        return false;
                }
                return false;

            case 4:
                if (cond == 3)
                    switch (argIdx) {
                        case 2:
                            return GameData.pendingCount > 0;

                        case 1:
                            return (GameData.modeFlags & 0x7f) == 1;

                        case 0:
                            return (GameData.modeFlags & 0x7f) == 2;

                        case 3:
                            return Util.isSupported();
                    }
                return false;

            case 3:
                switch (cond) {
                    case 1:
                        // argIdx indexes toggles directly; sizes is not consulted on this path.
                        GameData.toggles[argIdx] = 1;
                        GameData.markChanged(3);
                        break;

                    case 0:
                        GameData.toggles[argIdx] = 0;
                        GameData.markChanged(3);
                        break;

                    case 2:
                        GameData.toggles[argIdx] ^= 1;
                        GameData.markChanged(3);
                        break;

                    case 3:
                        return (GameData.toggles[argIdx] & 1) != 0;

                    default:
                        // A cond outside 0..3 still marks change 3 without writing.
                        GameData.markChanged(3);
                        break;
                }
                return false;

            default:
                return false;
        }
        // An out-of-range index does nothing and returns false.
        if (argIdx >= 0 && argIdx < sizes[type]) {
            // % binds tighter than <<, so argIdx 70 gives word 2, bit 6.
            int flag = 1 << argIdx % 32;
            int dword = argIdx / 32;
            // Writes return false; only cond 3 reports the bit, and other cond values do nothing.
            switch (cond) {
                case 1:
                    bitArray[dword] |= flag;
                    break;

                case 0:
                    bitArray[dword] &= ~flag;
                    break;

                case 2:
                    bitArray[dword] ^= flag;
                    break;

                case 3:
                    return (bitArray[dword] & flag) != 0;
            }
        }
        return false;
    }

    /**
     * Bit counts indexed by type, used only on the bit path (types 0, 1, 2, 5).
     */
    public static int sizes[] = {
            128, 32, 32, 25, 4, 3, 4
    };

}
