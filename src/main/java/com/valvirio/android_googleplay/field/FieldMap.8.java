package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.game.InputState;
import app.MathUtil;
import app.game.Sprite;
import app.cache.AnimatedSprite;
import app.cache.Cursor;
import app.cache.ResultTable;
import com.a.game.Renderer;

/**
 * Holds field state and the event script interpreter. Every member is static, so there is a single
 * field map at a time.
 */
final class FieldMap {

    // =========================================================================
    // Fields
    // =========================================================================

    private static int focusIndex;
    private static int fadeState;
    private static int eventId;
    private static int mapWidth;
    private static int mapWidth2;
    private static int lastMode;
    private static byte[] tileData;
    private static short[][] tileData2;
    private static byte[][] objectData;
    private static int[] scriptLengths;
    private static byte[][][] scriptCommands;
    private static int moveTimer;
    private static int amplitudeX;
    private static int moveTargetX;
    private static int moveCounter;
    private static int amplitudeY;
    private static int moveDelay;
    private static int active;
    private static int menuDelay;
    private static boolean hasMessage;
    private static int frameCounter;
    private static int choiceCount;
    private static int iconState;
    private static int iconId;
    private static int iconTimer;
    private static AnimatedSprite cursorSprite;
    private static int screenId;
    private static int actionArg;
    private static int groupCount;
    private static int[][] mapRegions;
    private static short[][][] objectTiles;
    private static byte[][] objectPixels;
    private static int[][] npcPos;
    private static int[][] effectSlots;
    private static int fadeType;
    private static int fadeColor;
    private static int cursorX;
    private static int cursorY;
    private static int effectId;
    private static int counter2;
    private static int activeSlot;
    private static int mapVariant;
    private static int phase;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMode;
    public static int flagBits;
    private static int shopTimer;
    private static int activeCount;
    private static int[] activeIndices;
    private static boolean needsReload;
    private static int itemIndex;
    private static int[] itemTable;
    private static ResultTable[] chipSets;
    private static int shopCount;
    public static int activeEntity;
    public static int activeSubIndex;
    public static byte[] savedData;
    public static int lastIndex;
    private static int stateFlags;
    /**
     * dirDx and dirDy are indexed by direction 0..3: 0 is (0,+1), 1 is (0,-1), 2 is (+1,0), 3 is
     * (-1,0).
     */
    private static int[] dirDx = new int[] {0, 0, 1, -1};
    private static int[] dirDy = new int[] {1, -1, 0, 0};
    /**
     * Step values for speed levels 0..4, used by opcode 11.
     */
    private static int[] stepTable = new int[] {7, 5, 3, 2, 1};
    /**
     * Eight pairs (id base, offset) read by opcode 64.
     */
    private static final int[] priceTable = new int[] {50, 0, 50, 1, 50, 2, 50, 3, 50, 4, 50, 5, 50, 10, 50, 13};
    public static int[] flagsBuffer = new int[4];
    public static int[] partyCounts = new int[5];
    private static int[][] actorStates;
    private static int[][] actorParams;
    private static int[] actorIds;
    private static AnimatedSprite[] slotSprites;
    private static int[][] cameraPos;
    private static int[][] choiceOptions;
    private static int[][] messageBoxes;
    private static String[][] messageBoxLines;
    private static int[] battleState;
    private static int[] gaugeValues;
    private static int[] queuedKinds;
    private static int[] priceRates;
    private static int[] priceBase;
    private static Cursor[][] blockChips;
    private static int[][] channelSlots;
    private static Sprite[] tileImages;
    private static String[] mapMessages;
    private static String[] dialogTable;
    public static int currentMapId;
    private static boolean musicOn;
    public static int mainLoopCount;
    public static String[] labels;
    public static String[][] chipNameGroups;

    // =========================================================================
    // Script interpreter: runs the current object's commands until one waits
    // =========================================================================

    private static void runScript() {
        // Runs the current object's commands from activeSubIndex until one suspends or the list
        // ends. It does nothing when no object is active.
        if (activeEntity != -1) {
            // screenId is the wait state: -1 means the script may run, any other value means it is
            // suspended on the command that set it. Only waits 26 and 27 are cleared here; the
            // others must be set back to -1 elsewhere.
            if (screenId != -1) {
                // Counts down once per call. The call that clears the wait returns without running
                // a command, so the script goes on one call later. A wait of 0 behaves like a wait
                // of 1.
                if (screenId == 26) { actionArg--; if (actionArg <= 0) screenId = -1; }
                if (screenId == 27) { if (InputState.isHeld(8327166) || (stateFlags & 8) != 0) screenId = -1; }
            } else {
                int commandCount = scriptLengths[activeEntity];

                while (activeSubIndex < commandCount) {
                    byte[] command = scriptCommands[activeEntity][activeSubIndex];

                    switch (ByteUtils.readUnsignedByte(command, 0)) {
                        case 0: // show message
                            startMessage(ByteUtils.readShort(command, 1));
                            hasMessage = ByteUtils.readByte(command, 3) != 0;
                            // Every command that suspends advances first, so the script resumes at
                            // the next command and not at this one.
                            ++activeSubIndex;
                            return;
                        case 1: { // message box
                            String text = mapMessages[ByteUtils.readShort(command, 1)];

                            // Uses the first free box among the 10 slots; box[0] == -1 marks a
                            // free slot. If all slots are in use the text is dropped, but the wait
                            // flag at offset 15 is still honoured.
                            for (int slot = 0; slot < 10; ++slot) {
                                int[] box = messageBoxes[slot];
                                if (box[0] == -1) {
                                    box[2] = ByteUtils.readUnsignedByte(command, 3);
                                    box[3] = ByteUtils.readUnsignedByte(command, 4);
                                    box[4] = ByteUtils.readByte(command, 5);
                                    box[5] = ByteUtils.readByte(command, 6);
                                    // The & 0xFFFF keeps the 16-bit field unsigned: a stored -1
                                    // becomes 65535 instead of -1.
                                    box[6] = ByteUtils.readShort(command, 7) & '\uffff';
                                    box[7] = ByteUtils.readShort(command, 9) & '\uffff';
                                    box[8] = ByteUtils.readShort(command, 11) & '\uffff';
                                    box[9] = ByteUtils.readShort(command, 13) & '\uffff';
                                    box[10] = ByteUtils.readUnsignedByte(command, 16);
                                    box[11] = ByteUtils.readUnsignedByte(command, 17);
                                    box[12] = ByteUtils.readUnsignedByte(command, 18);
                                    box[13] = ByteUtils.readUnsignedByte(command, 19);
                                    box[14] = ByteUtils.readUnsignedByte(command, 20);
                                    box[15] = ByteUtils.readUnsignedByte(command, 21);
                                    int pos = -1;
                                    box[16] = 1;

                                    // count the lines of the text
                                    while (true) {
                                        ++pos;
                                        pos = text.indexOf(10, pos);
                                        if (pos == -1) {
                                            break;
                                        }
                                        box[16]++;
                                    }

                                    messageBoxLines[slot] = new String[box[16]];
                                    for (int line = 0; line < box[16]; ++line) {
                                        int newline = text.indexOf(10);
                                        // The last line has no newline after it and takes the rest
                                        // of the text whole.
                                        if (newline == -1) {
                                            messageBoxLines[slot][line] = text;
                                            break;
                                        }

                                        // A '\r' right before the '\n' is dropped, so CRLF and LF
                                        // text split into the same lines.
                                        messageBoxLines[slot][line] = text.substring(0,
                                                newline > 0 && text.charAt(newline - 1) == '\r' ? newline - 1 : newline);
                                        text = text.substring(newline + 1, text.length());
                                    }

                                    box[1] = 0;
                                    // Offset 15 is skipped here because it is the wait flag read
                                    // after the loop.
                                    box[0] = box[2] > 0 ? 0 : 1;
                                    break;
                                }
                            }

                            if (ByteUtils.readByte(command, 15) != 0) {
                                ++activeSubIndex;
                                screenId = 1;
                                return;
                            }
                            break;
                        }
                        case 2:
                            active = 0;
                            break;
                        case 3: { // change variable
                            // The operand is an immediate int at offset 7. When byte 5 is 1 it is
                            // instead looked up through countMatching, with byte 6 as the type and
                            // the int as the index.
                            int value = ByteUtils.readInt(command, 7);
                            if (ByteUtils.readByte(command, 5) == 1) {
                                value = countMatching(ByteUtils.readByte(command, 6), ByteUtils.readInt(command, 7));
                            }

                            short index = ByteUtils.readShort(command, 2);
                            // Byte 4 selects the operation: 0 or unknown assigns, 1 adds, 2
                            // computes current minus operand, 3 multiplies, 4 divides current by
                            // the operand, 5 draws a random value. Cases 2 and 4 put the current
                            // value on the left.
                            switch (ByteUtils.readByte(command, 4)) {
                                case 1:
                                    value += countMatching(ByteUtils.readByte(command, 1), index);
                                    break;
                                case 2:
                                    value = countMatching(ByteUtils.readByte(command, 1), index) - value;
                                    break;
                                case 3:
                                    value *= countMatching(ByteUtils.readByte(command, 1), index);
                                    break;
                                case 4:
                                    // Integer division, so it truncates toward zero, and an
                                    // operand of 0 throws ArithmeticException.
                                    value = countMatching(ByteUtils.readByte(command, 1), index) / value;
                                    break;
                                case 5:
                                    // The bound given to randomInt is one more than the operand.
                                    value++;
                                    value = GameHelper.randomInt(value);
                                    break;
                                default:
                                    break;
                            }

                            byte type = ByteUtils.readByte(command, 1);
                            int current = countMatching(type, index);
                            switch (type) {
                                case 0:
                                    switch (index) {
                                        case 0:
                                            // These counters only take increments, so the new
                                            // value is applied as a difference: current 100,
                                            // target 250 gives addGold(150).
                                            GameHelper.addGold(value - current);
                                            break;
                                        case 1:
                                            GameHelper.addPoints(value - current);
                                            break;
                                        case 5:
                                            GameHelper.addMedals(value - current);
                                            break;
                                        case 6:
                                            ActorRegistry.progress = value;
                                            break;
                                        case 12:
                                            GameHelper.addTickets(value - current);
                                            break;
                                        case 13:
                                            GameHelper.addTokens(value - current);
                                            break;
                                        case 15:
                                            ActorRegistry.chapter = value;
                                            break;
                                        case 19:
                                            // The reload flag is raised before the day count
                                            // changes.
                                            if (needsReload) {
                                                SceneLoader.refreshFlag = 1;
                                            }

                                            GameHelper.addDays(value - current);
                                            break;
                                        case 20:
                                            CharacterTraits.townLevel = value;
                                            break;
                                        case 21:
                                            CharacterTraits.eventStage = value;
                                            break;
                                        case 22:
                                            // Clamped to 0..3. Reputation below is clamped to
                                            // 0..100.
                                            CharacterTraits.towerState = MathUtil.max(MathUtil.min(value, 3), 0);
                                            break;
                                        case 26:
                                            CharacterTraits.reputation = MathUtil.max(MathUtil.min(value, 100), 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    partyCounts[index] = value;
                                    if ((flagBits & 2) == 0) {
                                        // Bit 2 of flagBits holds back the refresh (see opcode
                                        // 53).
                                        ActorRegistry.refresh(11);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            refreshState();
                            break;
                        }
                        case 4:
                            checkOption(ByteUtils.readByte(command, 1), ByteUtils.readShort(command, 2), ByteUtils.readByte(command, 4));
                            refreshState();
                            break;
                        case 5: { // adjust item count, or jump when out of range
                            int count = ActorRegistry.items[ByteUtils.readShort(command, 1)].count;
                            // The new count must stay within 0..998. Otherwise nothing is added
                            // and the script jumps to the short at offset 4: count 995 with delta
                            // 5 gives 1000 and jumps.
                            if (ByteUtils.readByte(command, 3) + count >= 0 && count + ByteUtils.readByte(command, 3) < 999) {
                                ActorRegistry.items[ByteUtils.readShort(command, 1)].addCount(ByteUtils.readByte(command, 3));
                                break;
                            }
                            activeSubIndex = ByteUtils.readShort(command, 4) - 1;
                            break;
                        }
                        case 6: {
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                if (ByteUtils.readByte(command, 2) == 0) {
                                    byte member = ByteUtils.readByte(command, 4);
                                    if (member < CharacterTraits.caravanCount) {
                                        // Only the upper bound is checked before member indexes
                                        // the caravan arrays.
                                        drawMenuFrame(actor, member + 222, CharacterTraits.kinds[member], CharacterTraits.grades[member],
                                                CharacterTraits.colors[member], CharacterTraits.faces[member], CharacterTraits.outfits[member]);
                                        actorStates[actor][21] |= 32;
                                        actorStates[actor][23] = member;
                                    }
                                } else {
                                    applyMapEvent(actor, ByteUtils.readUnsignedByte(command, 3), ByteUtils.readByte(command, 4));
                                }

                                // An actor left without an id (state[1] == -1) is hidden: its
                                // animation index is cleared and its sprite reset instead of
                                // placed.
                                if (actorStates[actor][1] == -1) {
                                    actorStates[actor][6] = -1;
                                    slotSprites[actor].reset();
                                    break;
                                }
                                placeSlot(actor);
                            }
                            break;
                        }
                        case 7: {
                            int actor = findActorIndex(ByteUtils.readUnsignedByte(command, 1));
                            if (actor != -1) {
                                switch (ByteUtils.readByte(command, 2)) {
                                    case 0:
                                        // State[6] is state[5] plus 0 or 4, or the fixed value 8.
                                        actorStates[actor][6] = actorStates[actor][5] + 0;
                                        break;
                                    case 1:
                                        actorStates[actor][6] = actorStates[actor][5] + 4;
                                        break;
                                    case 2:
                                        actorStates[actor][6] = 8;
                                        break;
                                    default:
                                        break;
                                }

                                placeSlot(actor);
                            }
                            break;
                        }
                        case 8: { // focus actor
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                focusIndex = actor;
                            }
                            break;
                        }
                        case 9: // move actor
                            // Entries are 3 bytes starting at offset 3: actor id, motion,
                            // distance. Byte 1 is the entry count and byte 2 the wait flag.
                            for (int entry = 0; entry < ByteUtils.readByte(command, 1); ++entry) {
                                int actor = findActorIndex(ByteUtils.readByte(command, entry * 3 + 3));
                                if (actor != -1) {
                                    byte motion = ByteUtils.readByte(command, entry * 3 + 4);
                                    // Motions 0..3 also set the actor's state through
                                    // setActorState. Larger values are only stored.
                                    if (motion < 4) {
                                        setActorState(actor, motion);
                                    }

                                    actorStates[actor][10] = motion;
                                    actorStates[actor][11] = ByteUtils.readUnsignedByte(command, entry * 3 + 5);
                                    // nothing to wait for when the actor does not move
                                    if (ByteUtils.readByte(command, entry * 3 + 5) == 0) {
                                        // This writes into the loaded command bytes, not a copy,
                                        // so a zero distance on any entry turns off the wait flag
                                        // for this command from now on, including later runs of
                                        // the same script.
                                        command[2] = 0;
                                    }

                                    if (ByteUtils.readByte(command, 2) == 1) {
                                        // With several entries, the wait is tied to the last
                                        // matching actor.
                                        actionArg = actor;
                                    }

                                    if ((stateFlags & 2) != 0 && actorStates[actor][11] != 0) {
                                        actorStates[actor][21] |= 128;
                                    }
                                }
                            }

                            if (ByteUtils.readByte(command, 2) != 0) {
                                ++activeSubIndex;
                                screenId = 9;
                                return;
                            }
                            break;
                        case 10: // move actor relative to its position
                            // Entries are 7 bytes starting at offset 3: actor, signed dx, signed
                            // dy, a short at +3 stored in state[20] and a short at +5 stored in
                            // state[19]. The target is the current position plus the offsets.
                            for (int entry = 0; entry < ByteUtils.readByte(command, 1); ++entry) {
                                int actor = findActorIndex(ByteUtils.readByte(command, entry * 7 + 3));
                                if (actor != -1) {
                                    actorStates[actor][7] = actorStates[actor][2] + ByteUtils.readByte(command, entry * 7 + 4);
                                    actorStates[actor][8] = actorStates[actor][3] + ByteUtils.readByte(command, entry * 7 + 5);
                                    actorStates[actor][17] = 4;
                                    actorStates[actor][18] = 0;
                                    actorStates[actor][19] = ByteUtils.readShort(command, entry * 7 + 8);
                                    actorStates[actor][20] = ByteUtils.readShort(command, entry * 7 + 6);
                                    if (ByteUtils.readByte(command, 2) != 0) {
                                        actionArg = actor;
                                    }
                                }
                            }

                            if (ByteUtils.readByte(command, 2) != 0) {
                                ++activeSubIndex;
                                screenId = 10;
                                return;
                            }
                            break;
                        case 11: { // actor speed
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                // Byte 2 must be 0..4: level 0 maps to 7 and level 4 to 1.
                                actorStates[actor][9] = stepTable[ByteUtils.readByte(command, 2)];
                            }
                            break;
                        }
                        case 12: { // set actor position
                            byte objectId = ByteUtils.readByte(command, 1);
                            int slot = 0;
                            // Active map objects are searched first. The actor list is consulted
                            // only when no object carries this id.
                            while (true) {
                                if (slot >= activeCount) {
                                    slot = -1;
                                    break;
                                }
                                if (objectData[activeIndices[slot]][0] == objectId) {
                                    break;
                                }
                                slot++;
                            }

                            if (slot != -1) {
                                npcPos[slot][0] = ByteUtils.readShort(command, 2);
                                npcPos[slot][1] = ByteUtils.readShort(command, 4);
                                npcPos[slot][2] = ByteUtils.readUnsignedByte(command, 6);
                                break;
                            }

                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                actorStates[actor][2] = ByteUtils.readShort(command, 2);
                                // Actor y is stored one higher than the command value; object
                                // positions above are stored as given.
                                actorStates[actor][3] = ByteUtils.readShort(command, 4) + 1;
                                setActorState(actor, ByteUtils.readUnsignedByte(command, 6));
                            }
                            break;
                        }
                        case 13: {
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                if (ByteUtils.readByte(command, 2) != 0) {
                                    actorStates[actor][21] |= 1;
                                    break;
                                }
                                // -2 clears only bit 1, keeping the other flags. In the next
                                // opcode, -9 clears only bit 8.
                                actorStates[actor][21] &= -2;
                            }
                            break;
                        }
                        case 14: {
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                if (ByteUtils.readByte(command, 2) != 0) {
                                    actorStates[actor][21] |= 8;
                                    break;
                                }
                                actorStates[actor][21] &= -9;
                            }
                            break;
                        }
                        case 15: { // actor x offset
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                actorStates[actor][12] = ByteUtils.readByte(command, 2);
                            }
                            break;
                        }
                        case 16: { // actor y offset
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                actorStates[actor][13] = ByteUtils.readByte(command, 2);
                            }
                            break;
                        }
                        case 17: { // place party
                            int facing = 0;
                            int posX = ByteUtils.readShort(command, 1);
                            int posY = ByteUtils.readShort(command, 3);
                            short direction = ByteUtils.readUnsignedByte(command, 5);
                            // Facing swaps each pair of directions, so 0 gives 1, 1 gives 0, 2
                            // gives 3 and 3 gives 2.
                            switch (direction) {
                                case 0:
                                    facing = 1;
                                    break;
                                case 1:
                                    facing = 0;
                                    break;
                                case 2:
                                    facing = 3;
                                    break;
                                case 3:
                                    facing = 2;
                                    break;
                                default:
                                    break;
                            }

                            // Members are lined up in group order, each 4 units further along the
                            // direction: direction 2 from x puts them at x, x+4, x+8. The
                            // direction must be 0..3 because it indexes dirDx and dirDy.
                            for (int group = 0; group < GroupData.groupCount; ++group) {
                                for (int member = 0; member < GameHelper.memberCount(); ++member) {
                                    if (GameHelper.members()[member].group == group) {
                                        int[] slot = effectSlots[member];
                                        slot[0] = posX;
                                        slot[1] = posY;
                                        slot[2] = facing;
                                        slot[6] |= 1;
                                        posX += dirDx[direction] * 4;
                                        posY += dirDy[direction] * 4;
                                    }
                                }
                            }
                            break;
                        }
                        case 18:
                            for (int member = 0; member < 29; ++member) {
                                // Clears the bit-1 placement flag that opcode 17 set, for all 29
                                // slots.
                                effectSlots[member][6] &= -2;
                            }
                            break;
                        case 19: {
                            int group = -1;
                            byte mode = ByteUtils.readByte(command, 1);
                            if (mode != 0) {
                                if (ByteUtils.readByte(command, 2) == 1) {
                                    group = countMatching(ByteUtils.readByte(command, 3), ByteUtils.readByte(command, 4));
                                } else {
                                    group = ByteUtils.readByte(command, 4);
                                }
                            }

                            short facing = ByteUtils.readUnsignedByte(command, 5);
                            // The distance is byte 8 as is, or, when byte 6 is set, a looked-up
                            // value times 4.
                            int distance = ByteUtils.readByte(command, 6) == 0 ? ByteUtils.readByte(command, 8)
                                    : countMatching((byte) 2, countMatching(ByteUtils.readByte(command, 7), ByteUtils.readByte(command, 8))) * 4;
                            short speed = ByteUtils.readUnsignedByte(command, 9);

                            for (int member = 0; member < GameHelper.memberCount(); ++member) {
                                // Mode 0 picks every member with a group, mode 1 picks every
                                // member of the given group, and mode 2 picks only the first
                                // member of that group.
                                switch (mode) {
                                    case 0:
                                        if (GameHelper.members()[member].group == -1) {
                                            continue;
                                        }
                                        break;
                                    case 1:
                                        if (GameHelper.members()[member].group != group) {
                                            continue;
                                        }
                                        break;
                                    case 2:
                                        if (GameHelper.members()[member].group == group) {
                                            // Setting group to -2 keeps later members from
                                            // matching, so mode 2 moves at most one member.
                                            group = -2;
                                            break;
                                        }
                                        continue;
                                    default:
                                        break;
                                }

                                int[] slot = effectSlots[member];
                                slot[2] = facing;
                                slot[3] = distance;
                                slot[4] = speed;
                                slot[5] = 0;
                                slot[6] |= 2;
                                if (ByteUtils.readByte(command, 10) != 0) {
                                    actionArg = member;
                                }
                            }

                            if (ByteUtils.readByte(command, 10) != 0) {
                                ++activeSubIndex;
                                screenId = 19;
                                return;
                            }
                            break;
                        }
                        case 20: {
                            boolean[] selected = new boolean[65];
                            short target = ByteUtils.readUnsignedByte(command, 7);
                            short param = ByteUtils.readUnsignedByte(command, 8);
                            // Picks which of the 65 images to recolour. Target 0: param bit 2
                            // picks images 0..31 and bit 1 picks 32..33. Target 1: images whose
                            // actor id matches. Target 2: every image used by the parts of a
                            // running chip set.
                            if (target == 0) {
                                for (int image = 0; image < 32; ++image) {
                                    selected[image] = (param & 2) != 0;
                                }
                                for (int image = 32; image < 34; ++image) {
                                    selected[image] = (param & 1) != 0;
                                }
                            }
                            if (target == 1) {
                                int actor = findActorIndex(param);
                                if (actor == -1 || actorStates[actor][1] == -1) {
                                    break;
                                }
                                for (int image = 0; image < 32; ++image) {
                                    if (actorIds[image] == actorStates[actor][1]) {
                                        selected[image + 0] = true;
                                    }
                                }
                            }
                            if (target == 2) {
                                if (!chipSets[param].active) {
                                    break;
                                }
                                for (int part = 0; part < chipSets[param].partCount; ++part) {
                                    AnimatedSprite sprite = chipSets[param].parts[part].sprite;

                                    for (int frame = 0; frame < sprite.imageCount; ++frame) {
                                        selected[sprite.imageIndices[frame]] = true;
                                    }
                                }
                            }

                            for (int image = 0; image < 65; ++image) {
                                if (tileImages[image] != null && selected[image]) {
                                    drawMenuBox(image, ByteUtils.readUnsignedByte(command, 1), ByteUtils.readUnsignedByte(command, 2),
                                            ByteUtils.readUnsignedByte(command, 3), ByteUtils.readUnsignedByte(command, 4));
                                }
                            }
                            break;
                        }
                        case 21: // fade
                            fadeType = ByteUtils.readUnsignedByte(command, 1);
                            // Packs bytes 3..5 as 0xRRGGBB: 255, 128, 0 gives 0xFF8000.
                            fadeColor = ByteUtils.readUnsignedByte(command, 3) << 16 | ByteUtils.readUnsignedByte(command, 4) << 8 | ByteUtils.readUnsignedByte(command, 5);
                            cursorY = ByteUtils.readUnsignedByte(command, 6);
                            // A zero duration applies the fade values without suspending the
                            // script.
                            if (cursorY > 0) {
                                cursorX = fadeType == 1 ? cursorY - 1 : 1;
                                ++activeSubIndex;
                                screenId = 21;
                                return;
                            }
                            break;
                        case 22: // flash
                            effectId = Renderer.rgb(ByteUtils.readUnsignedByte(command, 1), ByteUtils.readUnsignedByte(command, 2), ByteUtils.readUnsignedByte(command, 3));
                            // The duration byte is doubled; the flash always suspends.
                            counter2 = ByteUtils.readByte(command, 4) * 2;
                            ++activeSubIndex;
                            screenId = 22;
                            return;
                        case 23:
                            activeSlot = ByteUtils.readByte(command, 1);
                            mapVariant = ByteUtils.readByte(command, 2);
                            scrollMode = ByteUtils.readUnsignedByte(command, 3);
                            amplitudeX = ByteUtils.readByte(command, 4);
                            moveTargetX = ByteUtils.readUnsignedByte(command, 5);
                            amplitudeY = ByteUtils.readByte(command, 6);
                            moveDelay = ByteUtils.readUnsignedByte(command, 7);
                            phase = ByteUtils.readUnsignedByte(command, 9);
                            moveCounter = 0;
                            moveTimer = 0;
                            scrollY = 0;
                            if (activeSlot == -1) {
                                scrollX = 0;
                            }
                            // Waits only when byte 8 is set and scrollMode is 0. scrollX is reset
                            // only when no slot is chosen (-1).
                            if (ByteUtils.readByte(command, 8) != 0 && scrollMode == 0) {
                                ++activeSubIndex;
                                screenId = 23;
                                return;
                            }
                            break;
                        case 24: {
                            byte camera = ByteUtils.readByte(command, 1);
                            cameraPos[camera][2] = ByteUtils.readShort(command, 2);
                            cameraPos[camera][3] = ByteUtils.readShort(command, 4);
                            break;
                        }
                        case 25: // rewrite a block of map tiles
                            // Fills a rectangle. Byte 2 is x, byte 3 y, byte 4 width, byte 5
                            // height; cell (x, y) is at y * mapWidth + x.
                            for (int row = 0; row < ByteUtils.readUnsignedByte(command, 5); ++row) {
                                int rowStart = (ByteUtils.readUnsignedByte(command, 3) + row) * mapWidth;
                                int pos = ByteUtils.readUnsignedByte(command, 2) + rowStart;
                                int column = 0;

                                while (column < ByteUtils.readUnsignedByte(command, 4)) {
                                    // Layers 0 and 1 take the short at offset 6. A layer of 2 or
                                    // more writes the byte at offset 7 into tileData instead.
                                    if (ByteUtils.readByte(command, 1) < 2) {
                                        tileData2[ByteUtils.readByte(command, 1)][pos] = ByteUtils.readShort(command, 6);
                                    } else {
                                        tileData[pos] = ByteUtils.readByte(command, 7);
                                    }

                                    ++column;
                                    ++pos;
                                }
                            }
                            stateFlags |= 64;
                            break;
                        case 26: // wait a number of frames
                            actionArg = ByteUtils.readUnsignedByte(command, 1);
                            ++activeSubIndex;
                            screenId = 26;
                            return;
                        case 27: // wait for input
                            ++activeSubIndex;
                            screenId = 27;
                            return;
                        case 28: {
                            int window = ByteUtils.readUnsignedByte(command, 1);
                            // Values 0..4 open a main window and are remembered in lastMode. 5 and
                            // up open sub-window value-5 and leave lastMode as it is.
                            if (window < 5) {
                                lastMode = window;
                                ActorRegistry.openWindow(window);
                                break;
                            }
                            window -= 5;
                            ActorRegistry.openSubWindow(window);
                            break;
                        }
                        case 29:
                            if ((stateFlags & 8) == 0) {
                                ActorRegistry.setPartyWindow(ByteUtils.readUnsignedByte(command, 1));
                            }
                            break;
                        case 30:
                            lastMode = -1;
                            ActorRegistry.openWindow(-1);
                            break;
                        case 31:
                            ActorRegistry.setPartyWindow(-1);
                            break;
                        case 32: // 2 options (yes/no)
                            ActorRegistry.setPartyWindow(1);
                            // -13 is ~12, so this clears stateFlags bits 4 and 8 and keeps the
                            // rest. Opcode 43 sets bit 4.
                            stateFlags &= -13;
                            InputState.reset();
                            choiceCount = 2;
                            if (ByteUtils.readByte(command, 7) != 0) {
                                frameCounter = 1;
                            } else {
                                frameCounter = 0;
                            }

                            // The two-option menu fills only column 1 of the first two option
                            // rows.
                            choiceOptions[0][1] = ByteUtils.readShort(command, 1);
                            choiceOptions[1][1] = ByteUtils.readShort(command, 3);
                            startMessage(ByteUtils.readShort(command, 5) & '\uffff');
                            menuDelay = 10;
                            screenId = 32;
                            fadeState = 7;
                            return;
                        case 33: // choice menu (multiple options)
                            stateFlags &= -13;
                            InputState.reset();
                            // The count byte is stored as count minus two, so there are always at
                            // least 2 options.
                            choiceCount = ByteUtils.readByte(command, 1) + 2;
                            frameCounter = 0;

                            for (int option = 0; option < choiceCount; ++option) {
                                // Option i has its two shorts at offsets 2+4i and 4+4i. The prompt
                                // message follows straight after: with 3 options it is at 14.
                                choiceOptions[option][0] = ByteUtils.readShort(command, option * 4 + 2);
                                choiceOptions[option][1] = ByteUtils.readShort(command, option * 4 + 4);
                            }

                            startMessage(ByteUtils.readShort(command, choiceCount * 4 + 2) & '\uffff');
                            menuDelay = 10;
                            screenId = 33;
                            fadeState = 7;
                            return;
                        case 34: { // conditional jump
                            int entity = activeEntity;
                            if (checkEventCondition(ByteUtils.readByte(command, 1), command, 4, objectData[entity][0])) {
                                // Jump targets are stored one past where the index is set: the
                                // shared ++activeSubIndex at the bottom of the loop adds one back,
                                // so a target of 5 becomes 4 here and 5 before the next command is
                                // read.
                                activeSubIndex = ByteUtils.readShort(command, 2) - 1;
                            }
                            break;
                        }
                        case 35: // jump
                            activeSubIndex = ByteUtils.readShort(command, 1) - 1;
                            break;
                        case 36: // jump to a randomly chosen target
                            // Byte 1 is the number of targets n. Target shorts follow from offset
                            // 2, and randomInt(n) * 2 + 2 is the offset of the chosen one.
                            activeSubIndex = ByteUtils.readShort(command, GameHelper.randomInt(ByteUtils.readUnsignedByte(command, 1)) * 2 + 2) - 1;
                            break;
                        case 37: // change map
                            eventId = ByteUtils.readShort(command, 1);
                            loadMap(ByteUtils.readShort(command, 3), ByteUtils.readShort(command, 5), ByteUtils.readUnsignedByte(command, 7), false);
                            endScene();
                            // After a map change the index goes back to 0 instead of advancing,
                            // and nothing more runs in this call.
                            activeSubIndex = 0;
                            return;
                        case 38:
                            stateFlags |= 128;
                            ActorRegistry.changeMode(3);
                            ++activeSubIndex;
                            ActorRegistry.redrawRequested = true;
                            return;
                        case 39:
                            stateFlags |= 128;
                            ActorRegistry.changeMode(4);
                            ++activeSubIndex;
                            ActorRegistry.redrawRequested = true;
                            return;
                        case 40:
                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            setScene(3);
                            ++activeSubIndex;
                            return;
                        case 42: // end script
                            stopMode();
                            // Returns without advancing activeSubIndex.
                            return;
                        case 43:
                            if (ByteUtils.readUnsignedByte(command, 1) == 0) {
                                stateFlags |= 4;
                                break;
                            }
                            stateFlags &= -13;
                            break;
                        case 44:
                            // Music is stopped before any of the scenes below is entered.
                            if (musicOn) {
                                MessageLoader.stop();
                                musicOn = false;
                            }

                            stateFlags &= -13;
                            switch (ByteUtils.readUnsignedByte(command, 1)) {
                                case 0:
                                    AlchemyController.init();
                                    setScene(5);
                                    break;
                                case 1:
                                    CombineController.init();
                                    setScene(6);
                                    break;
                                case 2:
                                    ShopController.init();
                                    setScene(10);
                                    break;
                                case 3:
                                    BuildingController.init();
                                    setScene(14);
                                    break;
                                case 4:
                                    stateFlags |= 128;
                                    BattleFlow.init();
                                    setScene(7);
                                    break;
                                case 5:
                                    stateFlags |= 128;
                                    ArenaBattle.arenaType = 0;
                                    ArenaBattle.init();
                                    setScene(8);
                                    break;
                                case 6:
                                case 7:
                                    MonsterShop.init(ByteUtils.readUnsignedByte(command, 1) - 6);
                                    setScene(9);
                                    break;
                                case 8: {
                                    HibernationController.toggleBit = 0;
                                    byte[] data = ActorRegistry.loadFile("Message/HibernationMessage.txt");
                                    // A missing message file only shows an error. The scene switch
                                    // below still happens.
                                    if (data == null) {
                                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    } else {
                                        BattleCommands.loadMessages(data);
                                        BattleCommands.setRange(500, 550, 501);
                                        HibernationController.messageLoaded = false;
                                    }

                                    setScene(12);
                                    break;
                                }
                                case 9: {
                                    BitUtil.setMode(6);
                                    byte[] data = ActorRegistry.loadFile("Message/WareHouseMessage.txt");
                                    if (data == null) {
                                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    } else {
                                        BattleCommands.loadMessages(data);
                                        BattleCommands.setRange(1202, 1221, 1201);
                                        GameHelper.setTalkState(35, 0);
                                    }

                                    setScene(13);
                                    break;
                                }
                                case 10:
                                    frameCounter = 0;
                                    // Field 21 of the running object's data is used as the party
                                    // member index.
                                    BattleCommands.loadMessages(GameHelper.members()[objectData[activeEntity][21]].messageData);
                                    BattleCommands.params[0] = GameHelper.members()[objectData[activeEntity][21]].nameIndex;
                                    BattleCommands.setRange(950, 0, 0);
                                    setScene(11);
                                    break;
                                case 12:
                                    MonsterSelectScene.init();
                                    setScene(16);
                                    break;
                                case 13:
                                    MonsterShop.init(2);
                                    setScene(17);
                                    break;
                                case 14:
                                    VisitController.initVisit();
                                    setScene(23);
                                    break;
                                case 15:
                                    SceneLoader.load(237);
                                    setScene(26);
                                    break;
                                case 16:
                                    VisitController.initRevisit();
                                    setScene(23);
                                    break;
                                case 17:
                                    VisitController.initLeave();
                                    setScene(24);
                                    break;
                                case 18:
                                    SceneLoader.load(233);
                                    setScene(27);
                                    break;
                                case 19: {
                                    byte[] data = ActorRegistry.loadFile("Message/RequestBoardMessage.txt");
                                    if (data == null) {
                                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    } else {
                                        BattleCommands.loadMessages(data);
                                        GameHelper.setTalkState(0, 0);
                                        SceneLoader.load(330);
                                        RequestBoard.mode = 1;
                                    }

                                    setScene(29);
                                    break;
                                }
                                case 20:
                                    stateFlags |= 128;
                                    ArenaBattle.arenaType = 1;
                                    ArenaBattle.init();
                                    setScene(8);
                                    break;
                                case 21:
                                    stateFlags |= 128;
                                    ArenaBattle.arenaType = 2;
                                    ArenaBattle.init();
                                    setScene(8);
                                    break;
                                case 22:
                                    DuelFlowController.init();
                                    setScene(33);
                                    break;
                                default:
                                    break;
                            }

                            // Every sub-mode, including unknown ones, advances and suspends for
                            // this call.
                            ++activeSubIndex;
                            return;
                        case 45: { // restore a stored map region
                            byte region = ByteUtils.readByte(command, 1);
                            // Region numbers outside 0..groupCount-1 are ignored.
                            if (region >= 0 && region < groupCount) {
                                int width = mapRegions[region][2];
                                int height = mapRegions[region][3];

                                for (int layer = 0; layer < 2; ++layer) {
                                    for (int row = 0; row < height; ++row) {
                                        int rowStart = (mapRegions[region][1] + row) * mapWidth;
                                        int pos = mapRegions[region][0] + rowStart;
                                        int column = 0;

                                        while (column < width) {
                                            tileData2[layer][pos] = objectTiles[region][layer][row * width + column];
                                            ++column;
                                            ++pos;
                                        }
                                    }
                                }

                                // tileData is at twice the tile resolution with row width
                                // mapWidth2, so a 3x2-tile region restores 6x4 entries starting at
                                // (2x, 2y).
                                int pixelWidth = width * 2;
                                int pixelHeight = height * 2;

                                for (int row = 0; row < pixelHeight; ++row) {
                                    int rowStart = (mapRegions[region][1] * 2 + row) * mapWidth2;
                                    int pos = mapRegions[region][0] * 2 + rowStart;
                                    int column = 0;

                                    while (column < pixelWidth) {
                                        tileData[pos] = objectPixels[region][row * pixelWidth + column];
                                        ++column;
                                        ++pos;
                                    }
                                }

                                stateFlags |= 64;
                            }
                            break;
                        }
                        case 46:
                            // Both outcomes continue with the next command.
                            if (!loadExpandMap((byte[]) null)) {
                                break;
                            }
                            break;
                        case 47:
                            if (ByteUtils.readByte(command, 1) != 0) {
                                iconId = ByteUtils.readByte(command, 2);
                                iconTimer = 0;
                                if (ByteUtils.readByte(command, 3) != 0) {
                                    iconState = 0;
                                } else {
                                    iconState = 1;
                                }

                                cursorSprite.setSequence(0);
                                break;
                            }
                            iconState = -1;
                            break;
                        case 48:
                            // The byte is stored one higher than the mode, so 0 sets mode -1.
                            setScrollMode(ByteUtils.readByte(command, 1) - 1);
                            break;
                        case 49:
                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            setScene(2);
                            ++activeSubIndex;
                            return;
                        case 50:
                            if (savedData != null) {
                                // Runs only when saved data is present, and resets lastIndex
                                // afterwards.
                                GameHelper.setValue(31, CharacterTraits.getLevel(1) + 1);
                                loadExpandMap(savedData);
                                lastIndex = 0;
                            }
                            break;
                        case 52:
                            for (int entry = 0; entry < ByteUtils.readByte(command, 1); ++entry) {
                                int actor = findActorIndex(ByteUtils.readByte(command, entry * 3 + 3));
                                if (actor != -1) {
                                    actorStates[actor][23] = ByteUtils.readByte(command, entry * 3 + 4);
                                }
                            }
                            break;
                        case 53:
                            // The flags are inverted: a nonzero byte clears the bit and zero sets
                            // it. Byte 1 controls bit 1 and byte 2 controls bit 2.
                            if (ByteUtils.readByte(command, 1) != 0) {
                                flagBits &= -2;
                            } else {
                                flagBits |= 1;
                            }

                            if (ByteUtils.readByte(command, 2) != 0) {
                                flagBits &= -3;
                                break;
                            }
                            flagBits |= 2;
                            break;
                        case 54:
                            AlchemyController.open(ByteUtils.readShort(command, 1));
                            break;
                        case 55:
                            actionArg = ByteUtils.readUnsignedByte(command, 1);
                            // A chip set that is already running is left alone and the command
                            // does not wait.
                            if (!chipSets[actionArg].active) {
                                for (int end = 0; end < 2; ++end) {
                                    int posX = 0;
                                    int posY = 0;
                                    byte anchor = ByteUtils.readByte(command, end * 3 + 4);
                                    channelSlots[actionArg][end + 0] = anchor;
                                    channelSlots[actionArg][end + 2] = -1;
                                    // Anchor 0 follows an actor's position plus its offsets, 1 is
                                    // tile coordinates times 32 (tile 3,5 gives 96,160), 2 is a
                                    // raw position. Any other anchor, or an actor that is not
                                    // found, gives 0,0.
                                    if (anchor == 0) {
                                        int actor = findActorIndex(ByteUtils.readByte(command, end * 3 + 5));
                                        channelSlots[actionArg][end + 2] = actor;
                                        if (actor != -1) {
                                            int baseX = actorStates[actor][24];
                                            posX = actorStates[actor][12] + baseX;
                                            posY = actorStates[actor][25] + actorStates[actor][13];
                                        }
                                    }

                                    if (anchor == 1) {
                                        posX = ByteUtils.readUnsignedByte(command, end * 3 + 5) * 32;
                                        posY = ByteUtils.readUnsignedByte(command, end * 3 + 6) * 32;
                                    }

                                    if (anchor == 2) {
                                        posX = ByteUtils.readUnsignedByte(command, end * 3 + 5);
                                        posY = ByteUtils.readUnsignedByte(command, end * 3 + 6);
                                    }

                                    blockChips[actionArg][end].setPosition(posX, posY);
                                }

                                clearTrigger(ByteUtils.readByte(command, 2), actionArg);
                                channelSlots[actionArg][5] = ByteUtils.readByte(command, 3);
                                channelSlots[actionArg][4] = ByteUtils.readByte(command, 11);
                                if (ByteUtils.readByte(command, 10) != 0 && actionArg != -1) {
                                    ++activeSubIndex;
                                    screenId = 55;
                                    return;
                                }
                            }
                            break;
                        case 56: {
                            byte table = ByteUtils.readByte(command, 1);
                            if (chipSets[table].active) {
                                chipSets[table].stop();
                            }
                            break;
                        }
                        case 57:
                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            setScene(19);
                            ++activeSubIndex;
                            return;
                        case 58:
                            if (musicOn) {
                                MessageLoader.stop();
                                musicOn = false;
                            }

                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            GroupData.setup(1);
                            setScene(20);
                            ++activeSubIndex;
                            return;
                        case 59:
                            if (musicOn) {
                                MessageLoader.stop();
                                musicOn = false;
                            }

                            stateFlags |= 128;
                            BattleSetup.init(0);
                            setScene(22);
                            ++activeSubIndex;
                            ActorRegistry.redrawRequested = true;
                            return;
                        case 60:
                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            // The scene starts only when towerState is 0 and no dialog is pending.
                            // The script advances and suspends either way.
                            if (CharacterTraits.towerState == 0 && ActorRegistry.pendingDialog == null) {
                                setScene(21);
                            }

                            ++activeSubIndex;
                            return;
                        case 61:
                            if (musicOn) {
                                MessageLoader.stop();
                                musicOn = false;
                            }

                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags |= 128;
                            BattleSetup.init(1);
                            setScene(22);
                            ++activeSubIndex;
                            return;
                        case 62:
                            VisitController.finished = false;
                            stateFlags |= 128;
                            VisitController.init(ByteUtils.readByte(command, 1));
                            setScene(23);
                            ++activeSubIndex;
                            ActorRegistry.redrawRequested = true;
                            return;
                        case 63: {
                            byte member = ByteUtils.readByte(command, 1);
                            if (member < 0 || member >= CharacterTraits.caravanCount) {
                                break;
                            }

                            // Each kind has 3 grades and each grade 3 lines: kind 1, grade 2 gives
                            // (3+2)*3 = 15. Adding 18 picks the other text set when primaryText is
                            // false.
                            int base = (CharacterTraits.kinds[member] * 3 + CharacterTraits.grades[member]) * 3;
                            int line = VisitController.offsets[member] + base;
                            int textIndex = !ActorRegistry.primaryText ? line + 18 : line;
                            setText(dialogTable[textIndex]);
                            screenId = 0;
                            ++activeSubIndex;
                            return;
                        }
                        case 64: {
                            int written = 0;
                            String text = "";

                            for (int slot = 0; slot < 8; ++slot) {
                                // Reads 8 pairs from priceTable: the first value goes through
                                // itemIdFor and the second is added to the result. Only slots with
                                // a positive total gain get a line, with a newline between lines.
                                if (CharacterTraits.baseGains[slot] + CharacterTraits.bonusGains[slot] > 0) {
                                    if (written != 0) {
                                        text = text + "\n";
                                    }

                                    text = text + buildItemMessage(BitUtil.itemIdFor(priceTable[slot * 2]) + priceTable[slot * 2 + 1],
                                            CharacterTraits.baseGains[slot] + CharacterTraits.bonusGains[slot], CharacterTraits.bonusGains[slot]);
                                    written = 1;
                                }
                            }

                            // With no gains, nothing is shown and the script goes on without
                            // waiting.
                            if (text.compareTo("") != 0) {
                                CharacterTraits.commitResults();
                                for (int kind = 0; kind < 7; ++kind) {
                                    queuedKinds[kind] = CharacterTraits.resultKinds[kind];
                                    gaugeValues[kind] = 0;
                                }
                                setText(text);
                                screenId = 0;
                                ++activeSubIndex;
                                return;
                            }
                            break;
                        }
                        case 65:
                            // Acts only in battle state 1. It becomes 2 and suspends if a queued
                            // entry starts, and 0 if none does.
                            if (battleState[4] == 1) {
                                battleState[2] = -1;

                                for (int kind = 0; kind < 7; ++kind) {
                                    queuedKinds[kind] = CharacterTraits.pendingKinds[kind];
                                }

                                if (tryStartQueued()) {
                                    battleState[4] = 2;
                                    screenId = 65;
                                    ++activeSubIndex;
                                    return;
                                }

                                battleState[4] = 0;
                            }
                            break;
                        case 66: {
                            String text = "";
                            text = text + "水遣りの　お礼として\n";
                            int reward;
                            if (ByteUtils.readByte(command, 1) != 0) {
                                text = text + "なんと　";
                                // The reward is a percentage of the rank's base: base 500 at rate
                                // 150 gives 750. Rank must be at least 1, since it is used minus
                                // one as an index. Byte 1 picks rate index 1 over 0.
                                reward = priceBase[CharacterTraits.rank - 1] * priceRates[1] / 100;
                            } else {
                                reward = priceBase[CharacterTraits.rank - 1] * priceRates[0] / 100;
                            }

                            GameHelper.addGold(reward);
                            text = text + "<CY>";
                            text = text + GameHelper.formatNumber(reward);
                            text = text + "Ｇ<CN>　もらった！";
                            setText(text);
                            screenId = 0;
                            ++activeSubIndex;
                            return;
                        }
                        case 67: {
                            short amount = ByteUtils.readUnsignedByte(command, 1);
                            // Draws from the first itemIndex entries of itemTable.
                            int item = itemTable[GameHelper.randomInt(itemIndex)];
                            screenId = 0;
                            ++activeSubIndex;
                            // A kind-30 item the player does not yet hold is refused when storage
                            // is at capacity. The script still advances and shows the refusal
                            // text.
                            if (ActorRegistry.items[item].kind == 30 && ActorRegistry.items[item].count == 0
                                    && BitUtil.storedCount() >= CharacterTraits.capacities[3][CharacterTraits.capacityLevels[3]]) {
                                String text = "";
                                text = text + "倉庫が満杯なので\n";
                                text = text + "<CY>";
                                text = text + ActorRegistry.items[item].name;
                                text = text + "<CN>を　";
                                text = text + "持てません。";
                                setText(text);
                                return;
                            }

                            // Computed before the count changes, so it is the amount past 999:
                            // count 995 plus 10 gives 6.
                            int overflow = ActorRegistry.items[item].count + amount - 999;
                            ActorRegistry.items[item].addCount(amount);
                            setText(buildItemMessage(item, amount, overflow));
                            return;
                        }
                        case 68:
                            ActorRegistry.setPartyWindow(1);
                            stateFlags &= -13;
                            InputState.reset();
                            frameCounter = 0;
                            screenId = 68;
                            fadeState = 7;
                            ++activeSubIndex;
                            return;
                        case 69:
                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            setScene(28);
                            ++activeSubIndex;
                            return;
                        default:
                            break;
                    }

                    // Commands that neither wait nor jump fall through to here. Unknown opcodes
                    // (41 and 51, for example) are skipped the same way.
                    ++activeSubIndex;
                }

                // Running past the last command ends the script just as opcode 42 does.
                stopMode();
            }
        }
    }

}
