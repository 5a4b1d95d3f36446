package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.game.Painter;
import app.game.Sprite;
import app.cache.AnimatedSprite;
import com.a.game.Renderer;

// Field map state: character graphics slots, movement and collision checks,
// expansion map loading and message text.
final class FieldMap {
    public static int fadeState;
    private static int nextTimeDiff;
    private static boolean blocked;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapWidth2;
    private static int mapHeight2;
    private static byte[] tileData;
    private static short[][] tileData2;
    private static int objectCount;
    private static byte[][] objectData;
    private static int active;
    private static int offsetX;
    private static int minDistance;
    private static int menuDelay;
    private static int delay;
    private static boolean hasMessage;
    private static String currentText;
    private static int screenId;
    private static byte[] cachedBuffer;
    private static int[][] npcPos;
    private static int fadeType;
    private static int fadeColor;
    private static int cursorX;
    private static int cursorY;
    private static int flagBits;
    private static int npcCount;
    private static int[] activeIndices;
    private static int savedChecksum;
    public static int activeEntity;
    public static int activeSubIndex;
    public static int lastIndex;
    private static int chapter;
    private static int stateFlags;
    public static int[] flagsBuffer = new int[4];
    public static int[] partyCounts = new int[5];
    private static int[][] actorStates;
    private static int[][] actorFlags;
    private static int[] actorIds;
    private static AnimatedSprite[] slotSprites;
    private static AnimatedSprite[] layerImagesB;
    private static Sprite[] tileImages;
    private static byte[][] chipBytes;
    private static byte[][] chipPalettes;
    public static int[] chipCounts;
    public static String[] labels;
    public static String[][] chipNameGroups;

    /**
     * Points the object's graphics at the character image for (tileX, tileY), reusing a loaded
     * slot or loading one from pk.dat. tileX == -1 only releases the current image. Any exception
     * is swallowed, leaving whatever state was reached.
     */
    private static void applyMapEvent(int objIndex, int tileX, int tileY) {
        try {
            int slot = actorStates[objIndex][1];
            // Reloads only when the object has no slot or its slot holds a different (tileX,
            // tileY) pair.
            if (slot == -1 || actorFlags[slot][0] != tileX || actorFlags[slot][1] != tileY) {
                // 必要なら前のアクターを解放
                releaseObject(objIndex);
                
                // 新しい画像が必要か確認
                if (tileX != -1) {
                    // 既存のアクター画像を検索
                    boolean imageFound = false;
                    for (int k = 0; k < 32; k++) {
                        // A slot already loaded with the same pair is shared, and actorFlags[k][2]
                        // counts the objects using it.
                        if (actorFlags[k][0] == tileX && actorFlags[k][1] == tileY) {
                            actorStates[objIndex][1] = k;
                            // Each object has two sprite copies, at objIndex and objIndex + 32,
                            // and both are set together.
                            slotSprites[objIndex].copyFrom(layerImagesB[k]);
                            slotSprites[objIndex + 32].copyFrom(layerImagesB[k]);
                            actorFlags[k][2]++;
                            imageFound = true;
                            break;
                        }
                    }
                    
                    if (!imageFound) {
                        // スロットを検索
                        int attachment = 0;
                        // actorFlags[i][0] == -1 marks a free slot. Reaching 32 means all slots
                        // are taken, and nothing is loaded.
                        while (attachment < 32 && actorFlags[attachment][0] != -1) {
                            attachment++;
                        }
                        
                        if (attachment != 32) {
                            // 添付データを読み込み
                            if (cachedBuffer == null) {
                                // pk.dat is read once and kept for later calls.
                                cachedBuffer = ActorRegistry.loadResource("Field/char/pk.dat");
                            }
                            
                            byte[] data1 = null;
                            // Entries of 2 bytes or less are treated as empty.
                            if (GameHelper.entrySize(cachedBuffer, tileX, 0) > 2) {
                                data1 = GameHelper.extractEntry(cachedBuffer, tileX, 0);
                            }
                            
                            if (data1 != null) {
                                // 画像データをロード
                                layerImagesB[attachment] = new AnimatedSprite();
                                layerImagesB[attachment].load(data1, ByteUtils.readShort(data1, 0));
                                int frameCount = layerImagesB[attachment].imageCount;
                                
                                // 各フレームを処理
                                for (int frame = 0; frame < frameCount; frame++) {
                                    int imageSlot = 0;
                                    while (imageSlot < 32 && actorIds[imageSlot] != -1) {
                                        imageSlot++;
                                    }
                                    
                                    // With no free image slot the method returns before actorFlags
                                    // or actorStates are set. The attachment slot stays free and
                                    // the object gets no new image.
                                    if (imageSlot == 32) {
                                        return;
                                    }
                                    
                                    // Palette entries follow the frame entries in the offset
                                    // table. Entry i is the short at i * 2 and ends at entry i +
                                    // 1. Example: frameCount 3, tileY 2, frame 0 uses entry 7,
                                    // bounded by entry 8. tileY 0 uses the default palette.
                                    int textureIndex;
                                    if (tileY == 0) {
                                        textureIndex = 0;
                                    } else {
                                        textureIndex = tileY * frameCount + 1 + frame;
                                    }
                                    
                                    int bIdx = imageSlot + 0;
                                    
                                    // テクスチャバイトを解析
                                    short start = ByteUtils.readShort(data1, (frame + 1 + 0) * 2);
                                    short end = ByteUtils.readShort(data1, (frame + 1 + 0 + 1) * 2);
                                    chipBytes[bIdx] = new byte[end - start];
                                    ByteUtils.copyArray(chipBytes[bIdx], 0, data1, start, end - start);
                                    
                                    // 要求があればパレットを解析
                                    if (textureIndex != 0) {
                                        start = ByteUtils.readShort(data1, (textureIndex + 0) * 2);
                                        end = ByteUtils.readShort(data1, (textureIndex + 0 + 1) * 2);
                                        chipPalettes[bIdx] = new byte[end - start];
                                        
                                        for (int p = 0; p < chipPalettes[bIdx].length; p += 3) {
                                            chipPalettes[bIdx][p + 0] = data1[start + p + 0];
                                            chipPalettes[bIdx][p + 1] = data1[start + p + 1];
                                            chipPalettes[bIdx][p + 2] = data1[start + p + 2];
                                        }
                                    } else {
                                        chipPalettes[bIdx] = GameHelper.defaultPalette(chipBytes[bIdx]);
                                    }
                                    
                                    // 画像を生成
                                    if (tileImages[bIdx] != null) {
                                        tileImages[bIdx].recycle();
                                        tileImages[bIdx] = null;
                                    }
                                    tileImages[bIdx] = GameHelper.createImage(chipBytes[bIdx], chipPalettes[bIdx]);
                                    
                                    // アクター情報を保存
                                    actorIds[imageSlot] = attachment;
                                    layerImagesB[attachment].setImage(frame, imageSlot + 0);
                                }
                                
                                // Every slot shares the same tileImages array, and frames are
                                // addressed through the indices given to setImage.
                                layerImagesB[attachment].images = tileImages;
                                // The slot is claimed with one user only after every frame has
                                // loaded.
                                actorFlags[attachment][0] = tileX;
                                actorFlags[attachment][1] = tileY;
                                actorFlags[attachment][2] = 1;
                                actorStates[objIndex][1] = attachment;
                                
                                // 参照を取得
                                slotSprites[objIndex].copyFrom(layerImagesB[attachment]);
                                slotSprites[objIndex + 32].copyFrom(layerImagesB[attachment]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    public static void drawNameplate(Painter painter) {
        // Nothing is drawn while inactive or with no text.
        if (active == 0) return;
        if (currentText == null) return;
        
        // テキストのバック枠を描画
        BattleCommands.drawWindow(painter, 8 * 14, 23 * 16, 36 * 16, 7 * 16, Renderer.rgb(240, 240, 232));
        minDistance = Integer.MAX_VALUE;
        drawText(painter, currentText, 8 * 16, 24 * 16, Renderer.rgb(240, 240, 232), 30, 20);
        
        // 選択肢の「次へ」表示
        if (active == 3 && menuDelay == 0) {
            String s = getTextLine(delay, offsetX + 1);
            if ((s != null || hasMessage) && (flagBits & 0xf) >= 7) {
                if (ActorRegistry.systemImages[0] != null) {
                    painter.drawRegionAnchored(ActorRegistry.systemImages[0], 388, 28 * 16 + 8, 24, 0, 24, 24, 20, 0);
                }
            }
        }
    }
    
    /**
     * Draws value right-aligned, with the last digit at x and each earlier digit 16 px further
     * left. The glyph for digit d starts at 64 + d * 16 in system image 10. Zero is drawn
     * separately because the loop would draw nothing, and negative values draw nothing. Example:
     * 305 draws 5 at x, 0 at x - 16 and 3 at x - 32.
     */
    private static void drawNumber(Painter painter, int x, int y, int value) {
        Sprite img = ActorRegistry.systemImages[10];
        
        if (value == 0) {
            painter.drawRegion(img, x, y, 4 * 16, 0, 16, 32);
        } else {
            while (value > 0) {
                int i = value % 10;
                painter.drawRegion(img, x, y, i * 16 + 4 * 16, 0, 16, 32);
                x -= 16;
                value /= 10;
            }
        }
    }
    
    public static void resetState(boolean reset) {
        // savedChecksum is reloaded from variable 31 only on an explicit reset or in chapter 26.
        if (reset || chapter == 26) {
            savedChecksum = GameHelper.getVariable(31) - 1;
        }

        setScene(25);
        fadeType = 1;
        fadeColor = 0;
        cursorX = 6;
        cursorY = 6;
        screenId = 21;
    }

    /**
     * Checks whether object objIndex can step by (dx, dy) in collision cells. The object covers
     * columns ox and ox + 1. With bool false it only tests. With true it also fires step triggers
     * and starts the move. Sets blocked as a side effect.
     */
    private static boolean tryMoveObject(int objIndex, int dx, int dy, boolean bool) {
        int[] st = actorStates[objIndex];
        boolean result = false;
        if (tileData == null) {
            result = false;
        } else {
            int ox = st[2] + dx;
            int oy = st[3] + dy;
            if (ox >= 0 && ox + 1 < mapWidth2 && oy >= 0 && oy < mapHeight2) {
                result = true;
                blocked = true;
                // Without bit 8 in st[21] no collision test is made, and any in-bounds step
                // succeeds.
                if ((st[21] & 0x8) == 8) {
                    int tile = getTile(ox + 1, oy);
                    if (tile == 1 || tile == 6 || tile == 2 || tile == 5 || tile == 7) {
                        // Tile 7 still blocks but clears blocked, so callers can tell it apart
                        // from the other blocking tiles.
                        if (tile == 7) {
                            blocked = false;
                        }
                        result = false;
                    }
                    tile = getTile(ox, oy);
                    if (tile == 1 || tile == 6 || tile == 2 || tile == 5 || tile == 7) {
                        if (tile == 7) {
                            blocked = false;
                        }
                        result = false;
                    }

                    if (result) {
                        for (int k = 0; k < 32; k++) {
                            int[] other = actorStates[k];
                            if (k != objIndex && other[0] != -1 && (other[21] & 0x8) != 0) {
                                // The player (index 0) always collides. Other actors collide only
                                // while their object is visible.
                                if (k == 0 || isObjectVisible(objectData[other[22]])) {
                                    boolean flag = false;
                                    // An actor with no image slot blocks its whole object
                                    // rectangle, stored in map cells and doubled here. Example: x
                                    // 3, width 2 covers columns 6 to 9.
                                    if (other[1] == -1) {
                                        byte[] bytes = objectData[other[22]];
                                        int some1 = (bytes[1] * 2);
                                        int some2 = (bytes[3] * 2) + some1;
                                        int some3 = (bytes[2] * 2);
                                        int some4 = (bytes[4] * 2) + some3;
                                        if (ox >= some1 && ox < some2 && oy >= some3 && oy < some4) {
                                            flag = true;
                                        }
                                    } else {
                                        // An actor with an image blocks the 3 by 3 cells around
                                        // its position. While moving (state 3) it also blocks
                                        // around its destination st[7], st[8].
                                        if (other[2] >= ox - 1 && other[2] <= ox + 1 && other[3] >= oy - 1 && other[3] <= oy + 1) {
                                            flag = true;
                                        }
                                        if (other[17] == 3 && other[7] >= ox - 1 && other[7] <= ox + 1 && other[8] >= oy - 1 && other[8] <= oy + 1) {
                                            flag = true;
                                        }
                                    }

                                    if (flag) {
                                        result = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (result) {
                        for (int k = 0; k < npcCount; k++) {
                            int[] pos = npcPos[k];
                            byte[] bytes = objectData[activeIndices[k]];
                            if (isUsable(bytes[21])) {
                                int some1 = pos[0];
                                int some2 = pos[0] + (bytes[3] * 2);
                                int some3 = pos[1] + bytes[4];
                                int some4 = some3 + 2;
                                // ox + 1 takes in the mover's right column. The NPC footprint is
                                // two rows high, starting bytes[4] below its position.
                                if (ox + 1 >= some1 && ox < some2 && oy >= some3 && oy < some4) {
                                    if (isObjectVisible(bytes)) {
                                        result = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (result && bool) {
                        int j = 0;
                        while (true) {
                            if (j < objectCount) {
                                byte[] bytes = objectData[j];
                                if (bytes[5] == 3) {
                                    int some1 = (bytes[1] * 2);
                                    int some2 = (bytes[3] * 2) + some1;
                                    int some3 = (bytes[2] * 2);
                                    int some4 = (bytes[4] * 2) + some3;
                                    // A step trigger needs both columns and the row above to lie
                                    // inside its rectangle. j ends as the trigger's index, or -1
                                    // if none is found.
                                    if (ox >= some1 && ox + 1 < some2 && oy - 1 >= some3 && oy < some4) {
                                        if (isObjectVisible(bytes)) {
                                            break;
                                        }
                                    }
                                }
                                j++;
                                continue;
                            }
                            j = -1;
                            break;
                        }

                        if (j != -1) {
                            // Only the player fires triggers. For any other object a trigger cell
                            // blocks the step.
                            if (objIndex == 0) {
                                byte[] bytes = objectData[j];
                                // Sound id 255 means no sound, and a target of -1 means no tile
                                // change.
                                if (ByteUtils.readUnsignedByte(bytes, 31) != 255) {
                                    ActorRegistry.playSound(ByteUtils.readUnsignedByte(bytes, 31));
                                }

                                short target = ByteUtils.readShort(bytes, 29);
                                if (target != -1) {
                                    // Shifts every cell of the rectangle on layer bytes[28] by the
                                    // same amount, so the top-left cell becomes target and the
                                    // others keep their offsets from it. Example: top-left 100,
                                    // target 120, so every cell gains 20.
                                    int diff = target - tileData2[bytes[28]][bytes[2] * mapWidth + bytes[1]];
                                    for (int y = bytes[2]; y < bytes[2] + bytes[4]; y++) {
                                        for (int x = bytes[1]; x < bytes[1] + bytes[3]; x++) {
                                            tileData2[bytes[28]][x + y * mapWidth] += diff;
                                        }
                                    }
                                    // Bit 64 of stateFlags is set whenever tile data is rewritten,
                                    // here or in loadExpandMap.
                                    stateFlags |= 64;
                                }
                            } else {
                                result = false;
                            }
                        }
                    }
                }

                if (result && bool) {
                    int oldTile = st[6];
                    st[7] = st[2] + dx;
                    st[8] = st[3] + dy;
                    // The destination is written first so findTrigger can see it. If that starts
                    // an event, the move is abandoned and false is returned.
                    if (objIndex == 0 && activeEntity == -1) {
                        findTrigger(2);
                        if (activeEntity != -1) {
                            return false;
                        }
                    }

                    // placeSlot runs only when st[6] actually changes.
                    st[6] = st[5] + 4;
                    if (st[6] != oldTile) {
                        placeSlot(objIndex);
                    }

                    // State 3 marks the object as moving, and the collision loop uses that state
                    // to check st[7], st[8]. st[18] restarts from 0.
                    st[17] = 3;
                    st[18] = 0;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    private static boolean isPassable(int x, int y, boolean enableDoor) {
        boolean result = true;
        // Cells outside the map count as passable.
        if (x >= 0 && x < mapWidth2 && y >= 0 && y < mapHeight2) {
            int tile = getTile(x, y);
            // Only tiles 1, 2 and 7 pass. Tile 5 also passes when enableDoor is set.
            result = tile == 1 || tile == 2 || tile == 7;
            if (enableDoor && tile == 5) {
                result = true;
            }
        }

        return result;
    }

    private static boolean loadExpandMap(byte[] data) {
        byte[] bytes = null;
        boolean result = false;
        try {
            if (data == null) {
                // Without data, the file is picked from variable 31, counted from one and clamped
                // to the last name.
                int i = GameHelper.getVariable(31) - 1;
                if (i >= chipCounts[1]) {
                    i = chipCounts[1] - 1;
                }
                data = ActorRegistry.loadResource("data/expand/" + chipNameGroups[1][i]);
            }

            if (data != null) {
                // The header shorts at 2 and 4 are the start and end offsets of the image. Bytes 6
                // to 9 give x, y, width and height in map cells.
                int some1 = ByteUtils.readShort(data, 2) & 0xffff;
                int tile = ByteUtils.readShort(data, 4) & 0xffff;
                int size = tile - some1;
                if (size > 0) {
                    bytes = new byte[size];
                }
                // An empty or reversed image range shows an error and returns false.
                if (bytes == null) {
                    ActorRegistry.showError("画像の読み込みに失敗しました。");
                } else {
                    ByteUtils.copyArray(bytes, 0, data, some1, size);
                    if (tileImages[37] != null) {
                        tileImages[37].recycle();
                        tileImages[37] = null;
                    }
                    tileImages[37] = GameHelper.decodeImage(bytes);
                    short x = ByteUtils.readUnsignedByte(data, 6);
                    short y = ByteUtils.readUnsignedByte(data, 7);
                    short width = ByteUtils.readUnsignedByte(data, 8);
                    short height = ByteUtils.readUnsignedByte(data, 9);
                    int idx = 10;

                    // tileImages[37] has already been replaced at this point. A rectangle that
                    // does not fit leaves the tile data untouched and returns false.
                    if (mapWidth >= (x + width) && mapHeight >= (y + height)) {
                        for (int i = y; i < y + height; i++) {
                            for (int j = x; j < x + width; j++) {
                                int value = ByteUtils.readInt(data, idx);
                                idx += 4;

                                // Each map cell is one int: the low 13 bits go to layer 0 and the
                                // next 13 bits to layer 1. Example: 16389 is (2 << 13) | 5, giving
                                // layer 0 = 5 and layer 1 = 2.
                                tileData2[0][j + i * mapWidth] = (short)(value & 0x1FFF);
                                tileData2[1][j + i * mapWidth] = (short)((value >> 13) & 0x1FFF);
                            }
                        }

                        x *= 2;
                        y *= 2;
                        width *= 2;
                        height *= 2;

                        // Collision cells are at twice the map resolution, packed two per byte
                        // with the high nibble as the left cell. Reading continues right after the
                        // int block.
                        for (int i = y; i < y + height; i++) {
                            for (int j = x; j < x + width; j += 2) {
                                tileData[j + 0 + i * mapWidth2] = (byte)((data[idx] & 0xF0) >> 4);
                                tileData[j + 1 + i * mapWidth2] = (byte)(data[idx] & 0xF);
                                idx++;
                            }
                        }

                        stateFlags |= 64;
                        result = true;
                    }
                }
            }
        } catch(Exception e) {
            ActorRegistry.showError("拡張マップの読み込みに失敗しました。");
        }

        return result;
    }

    private static String buildInfoText(int tag, int value) {
        String result = "";

        // Unknown tags give an empty string.
        switch(tag) {
        case 0x4d: // 'M'
            if (value < GameHelper.listCount()) {
                result = GameHelper.listEntries()[value].name;
            }
            break;

        case 0x47: // 'G'
            if (value >= 0 && value < CharacterTraits.accumulator) {
                result = CharacterTraits.labels[value];
            }
            break;

        case 0x50: // 'P'
            result = CharacterTraits.nameKey;
            break;

        case 0x4c: // 'L'
            byte[] entityData = GameHelper.loadRecord(18, 8);

            if (entityData != null) {
                // The stored date is YYYYMMDD. The same day gives 今, the following day gives 明,
                // and any other day gives the current date as a number.
                int orderDay = ByteUtils.readInt(entityData, 0);
                int year = orderDay / 10000;
                int month = (orderDay / 100) % 100;
                int day = (orderDay % 100);
                int orderDayOffset = GameHelper.julianDay(year, month, day);
                int todayOffset = GameHelper.julianDay(ActorRegistry.currentDate / 10000, (ActorRegistry.currentDate / 100) % 100, ActorRegistry.currentDate % 100);

                if (todayOffset == orderDayOffset) {
                    result = result + "今";
                } else if (todayOffset == ++orderDayOffset) {
                    result = result + "明";
                } else {
                    result = result + GameHelper.numberText(ActorRegistry.currentDate);
                }

                // currentTime is HHMM. Example: 1430 gives 14時30分頃. Minutes are left out when
                // zero.
                int hour = ActorRegistry.currentTime / 100;
                int min = ActorRegistry.currentTime % 100;
                result = result + "日の" + GameHelper.numberText(hour);
                result = result + "時";
                if (min != 0) {
                    result = result + GameHelper.numberText(min);
                    result = result + "分";
                }
                result = result + "頃";
            }
            break;

        case 0x54: // 'T'
            // nextTimeDiff is in minutes. Example: 135 gives 2時間15分, 120 gives 2時間 and 45 gives
            // 45分.
            if (nextTimeDiff >= 60) {
                result = result + GameHelper.numberText(nextTimeDiff / 60);
                result = result + "時間";
                if (nextTimeDiff % 60 != 0) {
                    result = result + GameHelper.numberText(nextTimeDiff % 60);
                    result = result + "分";
                }
            } else {
                result = result + GameHelper.numberText(nextTimeDiff);
                result = result + "分";
            }
            break;

        case 0x56: // 'V'
            // Only indexes 0 to 4 of partyCounts are read, and other values give an empty string.
            if (value >= 0 && value < 5) {
                result = result + GameHelper.numberText(partyCounts[value]);
            }
            break;
        }

        return result;
    }

    /**
     * addedCount is used as the number that did not fit. Equal to totalCount means none were kept.
     * Otherwise totalCount minus addedCount were kept. Example: total 5, added 2 reads 3個まで. A
     * count is shown only when above 1.
     */
    private static String buildItemMessage(int itemId, int totalCount, int addedCount) {
        String result = "";
        result = result + "<CY>" + ActorRegistry.items[itemId].name;
        result = result + "<CN>を　";
        if (totalCount > 1) {
            result = result + GameHelper.numberText(totalCount);
            result = result + "個　";
        }
        result = result + "手に入れた！";
        if (addedCount > 0) {
            result = result + "\n";
            if (addedCount == totalCount) {
                result = result + "しかし　これ以上　持てなかった！";
            } else {
                result = result + "しかし　";
                result = result + GameHelper.numberText(totalCount - addedCount);
                result = result + "個までしか　持てなかった！";
            }
        }
        return result;
    }
}
