package com.valvirio.android_googleplay.field;
import android.graphics.Rect;
import app.game.ByteUtils;
import app.game.Sprite;
import app.cache.AnimatedSprite;
import app.cache.Cursor;
import app.cache.ResultTable;

/**
 * Field-map state lives entirely in static fields, so every instance and every call shares one
 * map, one message buffer and one set of actor slots.
 */
final class FieldMap {
  private static int activeEvent;
  private static int focusIndex;
  private static int fadeCounter;
  private static int fadeTimer;
  private static boolean loaded;
  private static boolean blocked;
  private static int fadeState;
  private static int seedValue;
  private static int nextTimeDiff;
  private static int eventCount;
  private static int passedCount;
  private static int eventId;
  private static int mapWidth;
  private static int mapHeight;
  private static int mapWidth2;
  private static int unusedCounter;
  private static int lastMode;
  private static byte[] tileData;
  private static short[][] tileData2;
  private static int objectCount;
  private static byte[][] objectData;
  private static int[] npcFrames;
  private static byte[][][] npcScripts;
  private static int moveTimer;
  private static int amplitudeX;
  private static int moveTargetX;
  private static int moveCounter;
  private static int amplitudeY;
  private static int moveDelay;
  private static int active;
  private static int offsetX;
  private static int minDistance;
  private static int menuDelay;
  private static int delay;
  private static boolean finished;
  private static boolean hasMessage;
  private static String currentText;
  private static String fullText;
  private static int frameCounter;
  private static int choiceCount;
  private static int activeNpc;
  private static int animMode;
  private static int animCounter;
  private static AnimatedSprite cursorSprite;
  private static int screenId;
  private static int actionArg;
  private static int groupCount;
  private static int[][] mapRegions;
  private static short[][][] objectTiles;
  private static byte[][] objectPixels;
  private static byte[] cachedBuffer;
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
  private static int npcCount;
  private static int[] activeIndices;
  private static int[] objectDepthRow;
  private static int[] npcDepthRow;
  private static int[] eventDepthRow;
  private static int highlight;
  private static int level;
  private static boolean needsReload;
  private static int savedChecksum;
  private static int itemIndex;
  private static int[] itemTable;
  private static AnimatedSprite[] layerSprites;
  private static ResultTable[] layerSourceBlocks;
  private static ResultTable[] chipSets;
  private static int animTick;
  private static int shopCount;
  public static int activeEntity;
  public static int activeSubIndex;
  public static byte[] savedData;
  public static int lastIndex;
  private static int fieldState;
  private static int stateFlags;
  private static int fieldSubState;
  private static int[] animFrames2 = { 0, 2, 3 };
  /**
   * dirDx and dirDy are read together by direction index: 0 is +y, 1 is -y, 2 is +x, 3 is -x.
   */
  private static int[] dirDx = { 0, 0, 1, -1 };
  private static int[] dirDy = { 1, -1, 0, 0 };
  /**
   * Indexed by an object's byte 26, so that byte must stay within 0..4.
   */
  private static int[] stepTable = { 7, 5, 3, 2, 1 };
  /**
   * Indexed by an object's byte 29, which is kept in state[15] and must stay within 0..4.
   */
  private static int[] frameDelays = { 96, 64, 36, 12, 0 };
  public static int[] sizeTable = { 128, 32, 32, 25, 4, 3, 4 };
  private static final String[] yesNoLabels = { "はい　", "いいえ" };
  private static final String[] rankLabels = { "ハンターランク", "バトルランク　", "錬金ランク　　" };
  private static final String[] trialMessages = {
      "体験版では", "時間で魔物のｴｻが増加しません。", "ここから先をお楽しみ頂くには", "ｻﾝﾌﾟﾙｽﾄｱの有料会員登録を行い",
      "利用登録をする必要があります。", "", "利用登録を行いますか？", "", "はい　", "いいえ", "※「いいえ」を選択した場合は", "ｹﾞｰﾑに戻ります。"
  };
  private static final int[] priceTable = { 50, 0, 50, 1, 50, 2, 50, 3, 50, 4, 50, 5, 50, 10, 50, 13 };
  private static int[] boolBits = new int[1];
  public static int[] flagsBuffer = new int[4];
  public static int[] switchBits = new int[1];
  public static int[] partyCounts = new int[5];
  private static int[] extraBits = new int[1];
  private static byte[] tileAttributes = new byte[2888];
  /**
   * One row of 26 ints per actor slot; checkEventFlag never fills past slot 31.
   */
  private static int[][] actorStates = new int[32][26];
  private static int[][] actorFlags = new int[32][3];
  private static int[] actorIds = new int[32];
  /**
   * Two sprites per actor slot: entries i and i + 32.
   */
  private static AnimatedSprite[] slotSprites = new AnimatedSprite[64];
  private static AnimatedSprite[] layerImagesB = new AnimatedSprite[32];
  private static int[][] cameraPos = new int[2][6];
  private static int[][] animFrames = new int[4][2];
  private static int[][] animTracks = new int[10][17];
  private static String[][] messageLines = new String[10][];
  private static Sprite[] tileSprites = new Sprite[1];
  private static int[][] extraSlots = new int[3][4];
  private static int[] battleState = new int[5];
  private static int[] stepOffX = new int[7];
  private static int[] stepOffY = new int[7];
  private static int[] gaugeValues = new int[7];
  private static int[] queuedKinds = new int[7];
  private static int[] priceRates = new int[2];
  private static int[] priceBase = new int[999];
  private static Cursor[][] blockChips = new Cursor[16][2];
  private static int[][] channelSlots = new int[16][6];
  /**
   * Entries 56..64 hold the nine heart images, and effect sprites read from offset 40 upward.
   */
  private static Sprite[] tileImages = new Sprite[65];
  private static byte[][] chipBytes = new byte[65][];
  private static byte[][] chipPalettes = new byte[65][];
  private static String[] mapMessages = new String[1010];
  private static String[] dialogTable = new String[36];
  private static int idleFrame = 0;
  private static Rect srcRect = new Rect();
  private static Rect dstRect = new Rect();
  private static SceneHolder[] activeObjects = null;
  public static int currentMapId = -1;
  private static boolean musicOn = false;
  public static int mainLoopCount = 0;
  public static int[] chipCounts = new int[5];
  public static String[] labels = null;
  public static String[][] chipNameGroups = new String[5][];

  public FieldMap() {
    this.lastMode = -1;
    this.flagBits = 0;
  }

  /**
   * Returns a counter chosen by kind and key, or 0 for any kind or key not listed. Kind 1 indexes
   * partyCounts, so its key must be 0..4.
   */
  private static int countMatching(byte kind, int key) {
    int count = 0;
    switch (kind) {
      case 0:
        switch (key) {
          case 0:
            count = CharacterTraits.slotI;
            break;
          case 1:
            count = CharacterTraits.slotK;
            break;
          case 2:
            for (int idx = 0; idx < Util.getSlotCount(); idx++) {
              if (Util.getSlots()[idx].status == 0)
                count++;
            }
            break;
          case 3:
            count = passedCount;
            break;
          case 4:
            count = AreaData.pendingCount;
            break;
          case 5:
            count = CharacterTraits.slotE;
            break;
          case 6:
            count = GameData.clearCount;
            break;
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
            // Keys 7..11 map to flags 0..4.
            count = CharacterTraits.getFlag(key - 7 + 0);
            break;
          case 12:
            count = CharacterTraits.slotM;
            break;
          case 13:
            count = CharacterTraits.slotP;
            break;
          // The loop below reuses count as its index into the stored slots, and then count is
          // replaced by the tally in idx.
          case 14: {
            int idx = 0;
            for (int other = 0; other < Util.getSlotCount(); other++) {
              if (((Util.getSlots()[other]).data).level >= 10)
                idx++;
            }
            for (; count < GameData.storedCount; count++) {
              if (GameData.storedSlots[count] != null &&
                  (GameData.storedSlots[count]).data.level >= 10)
                idx++;
            }
            count = idx;
            break;
          }
          case 15:
            count = GameData.dayCount;
            break;
          case 16:
            for (int idx = 0; idx < GameData.areaCount; idx++)
              count += (AreaData.stats[idx][1] + AreaData.stats[idx][3]);
            break;
          case 17:
            count = eventCount;
            break;
          case 18:
            for (int idx = 0; idx < Util.getSlotCount(); idx++) {
              if ((Util.getSlots()[idx].data).isMarked())
                count++;
            }
            break;
          case 19:
            count = CharacterTraits.slotF;
            break;
          case 20:
            count = CharacterTraits.slotZ;
            break;
          case 21:
            count = CharacterTraits.phaseCount;
            break;
          case 22:
            count = CharacterTraits.turnDone;
            break;
          case 23:
            for (int idx = 0; idx < 3; idx++) {
              // An entry of 255 marks an empty party position and is skipped.
              if ((Util.getIntArray())[idx] != 255 &&
                  (Util.getSlots())[(Util.getIntArray())[idx]] != null && ((Util.getSlots())[Util.getIntArray()[idx]]).status == 2)
                count++;
            }
            break;
          case 24:
            count = GameData.scoreTotal;
            break;
          case 25:
            count = CharacterTraits.accumulator;
            break;
          case 26:
            count = CharacterTraits.waitTime;
            break;
          case 27:
            count = BattleSetup.subState;
            break;
          case 28:
            count = CharacterTraits.totalWeight;
            break;
        }
        break;
      case 1:
        count = partyCounts[key];
        break;
      case 2:
        for (int idx = 0; idx < Util.getSlotCount(); idx++) {
          // Key 29 counts every slot that has any group; other keys count slots in exactly that
          // group.
          if (key == 29) {
            if ((Util.getSlots())[idx].group != -1)
              count++;
            continue;
          }
          if ((Util.getSlots())[idx].group == key)
            count++;
        }
        break;
    }
    return count;
  }

  /**
   * Sets up one map object by its kind in byte 5 and returns the next free slot. With reset false
   * the slot is built from scratch; with reset true its existing state is kept and only some
   * fields are refreshed.
   */
  private static int checkEventFlag(int eventIndex, int slot, boolean reset) {
    byte[] data = objectData[eventIndex];
    switch (data[5]) {
      case 0:
        if (slot < 32) {
          int[] state = actorStates[slot];
          // Read before the clear below, because a reset keeps state[21] and uses this bit to
          // decide whether to move the actor.
          int flagged = ((state[21] & 0x80) != 0) ? 1 : 0;
          if (!reset)
            for (int k = 0; k < 26; k++)
              state[k] = 0;
          // state[1] is set to -1 before applyMapEvent, so the later state[1] != -1 test reads
          // whatever that call left there.
          state[1] = -1;
          state[0] = data[0];
          applyMapEvent(slot, ByteUtils.readShort(data, 18) - 1, data[20]);
          if (!reset || ((stateFlags & 0x10) != 0 && flagged != 0)) {
            // Tile coordinates are doubled and the sub-offset is added; for example, tile 5 with
            // offset 1 gives 11, and y gets one more.
            state[2] = data[1] * 2 + data[27];
            state[3] = data[2] * 2 + data[28] + 1;
            state[5] = data[24];
            state[17] = 0;
            state[18] = 0;
          }
          if (!reset) {
            state[9] = stepTable[data[26]];
            state[14] = data[23];
            if (state[14] == 0) {
              state[6] = state[5] + 0;
            } else {
              state[6] = state[5] + 4;
            }
            state[15] = data[29];
            state[16] = Util.toFrameDelay(frameDelays[state[15]]);
            state[21] = data[25];
            if (state[1] != -1)
              state[21] = state[21] | 0x3;
            state[22] = eventIndex;
          }
          // Bit 0x1000000 marks the object as visible; both actor kinds set it the same way.
          if (isObjectVisible(data))
            state[21] = state[21] | 0x1000000;
          placeSlot(slot);
          slot++;
        }
        break;
      case 1:
        // Kind 1 reserves a slot without filling it.
        slot++;
        break;
      case 6:
        // On a reset this kind is rebuilt only while stateFlags bit 0x10 is set.
        if (reset && (stateFlags & 0x10) == 0)
          break;
        extraSlots[slot][0] = eventIndex;
        extraSlots[slot][1] = 0;
        extraSlots[slot][2] = -1;
        if (!isObjectVisible(data))
          extraSlots[slot][0] = -1;
        slot++;
        break;
      // Kind 4 is taken only on a full load and kind 5 only on a reset; both leave screenId at -1.
      case 4:
        if (!reset && isObjectVisible(data)) {
          activeEntity = eventIndex;
          activeSubIndex = 0;
          screenId = -1;
          slot++;
        }
        break;
      case 5:
        if (reset && isObjectVisible(data)) {
          activeEntity = eventIndex;
          activeSubIndex = 0;
          screenId = -1;
          slot++;
        }
        break;
      case 2:
        if (slot < 32) {
          int[] state = actorStates[slot];
          if (!reset)
            for (int k = 0; k < 26; k++)
              state[k] = 0;
          state[1] = -1;
          state[0] = data[0];
          applyMapEvent(slot, ByteUtils.readShort(data, 18) - 1, data[20]);
          if (!reset) {
            state[2] = data[1] * 2;
            state[3] = data[2] * 2 + 1;
            state[17] = 1;
            if (state[1] != -1)
              state[21] = state[21] | 0x1;
            state[22] = eventIndex;
          }
          if (data[5] == 2) {
            if (checkOption(2, ByteUtils.readShort(data, 21), 3))
              state[6] = 1;
            state[21] = state[21] | 0x10000C;
          } else {
            state[21] = state[21] | 0xC;
          }
          if (isObjectVisible(data))
            state[21] = state[21] | 0x1000000;
          placeSlot(slot);
          slot++;
        }
        // This kind always uses one more slot than kind 0. Even when slot is already 32 or more,
        // it still advances by one.
        slot++;
        break;
      case 7:
        // This kind fills battle state and queued kinds but takes no slot.
        if (isObjectVisible(data)) {
          battleState[0] = data[1];
          battleState[1] = data[2];
          battleState[4] = 0;
          for (int k = 0; k < 7; k++) {
            queuedKinds[k] = CharacterTraits.itemFlagsCopy[k];
            gaugeValues[k] = 0;
          }
        }
        break;
      case 8:
        if (isObjectVisible(data) && slot < 32) {
          int[] pos = npcPos[slot];
          pos[0] = data[1] * 2;
          pos[1] = data[2] * 2;
          pos[2] = data[22];
          activeIndices[slot] = eventIndex;
          slot++;
          // npcCount follows the highest slot filled by this kind.
          npcCount = slot;
        }
        break;
    }
    return slot;
  }

  // Fills counts with the width of each line, skipping <..> tags but adding icon and name widths.
  private static int measureText(String text, int[] counts, int maxCount) {
    for (int k = 0; k < maxCount; k++)
      counts[k] = 0;
    int count = 0;
    int start = 0;
    int pos = 0;
    int inTag = 0;
    for (; pos < text.length() && count < maxCount; pos++) {
      char ch = text.charAt(pos);
      if (ch == '<' && inTag == 0) {
        int value = counts[count];
        counts[count] = value + GameData.font.stringWidth(text.substring(start, pos));
        inTag = 1;
        // start points at '<', so the tag letters are at start + 1 and start + 2, and a tag needs
        // at least two letters to be read.
        start = pos;
        continue;
      }
      if (ch == '>' && inTag != 0) {
        if (pos > start + 2) {
          char c1 = text.charAt(start + 1);
          char c2 = text.charAt(start + 2);
          if (c1 == 'I') {
            start += 3;
            int value = 0;
            try {
              value = Integer.parseInt(text.substring(start, pos));
            } catch (Exception exception) {}
            int type;
            int amount;
            switch (c2) {
              case 'I':
                type = 6;
                amount = 24;
                break;
              case 'M':
                type = 4;
                amount = 24;
                break;
              case 'E':
                type = 8;
                amount = 24;
                break;
              case 'S':
                type = 8;
                // Only the S icon scales with its number; for example, a value of 3 adds 36
                // pixels. An icon adds width only when its image is loaded.
                amount = value * 12;
                break;
              default:
                type = -1;
                amount = 0;
                break;
            }
            if (type != -1 && GameData.icons[type] != null) {
              counts[count] = counts[count] + amount;
            }
          } else if (c1 == 'N') {
            int id;
            if (c2 == 'V' || c2 == 'M' || c2 == 'G') {
              start += 3;
              id = Integer.parseInt(text.substring(start, pos));
            } else {
              id = 0;
            }
            String expanded = buildInfoText(c2, id);
            if (expanded.compareTo("") != 0) {
              int prev = counts[count];
              counts[count] = prev + GameData.font.stringWidth(expanded);
            }
          }
        }
        start = pos + 1;
        inTag = 0;
        continue;
      }
      if (ch == '\n' && inTag == 0) {
        int end = (pos > start &&
            text.charAt(pos - 1) == '\r') ? (pos - 1) : pos;
        int next = count + 1;
        int prev = counts[count];
        counts[count] = prev + GameData.font.stringWidth(text.substring(start, end));
        start = pos + 1;
        count = next;
      }
    }
    // The text after the last newline becomes the final line. Text left in an unclosed tag is
    // measured as plain characters.
    if (count < maxCount) {
      int value = counts[count];
      counts[count] = value + GameData.font.stringWidth(text.substring(start, pos));
      count++;
    }
    return count;
  }

  // Returns the lineIndex-th block of up to three lines of the given text.
  private static String getTextLine(int textId, int lineIndex) {
    String text;
    if (textId == 1000) {
      text = fullText;
    } else {
      text = mapMessages[textId];
    }
    int pos = -1;
    int line = 0;
    while (pos < text.length()) {
      int lineStart = pos + 1;
      for (int k = 0; k < 3; k++) {
        pos++;
        pos = text.indexOf('\n', pos);
        if (pos == -1) {
          pos = text.length();
          break;
        }
      }
      if (line == lineIndex) {
        // Trailing newline and '\r' characters are trimmed from the block.
        for (; pos > lineStart && (
            text.charAt(pos - 1) == '\n' || text.charAt(pos - 1) == '\r'); pos--);
        return text.substring(lineStart, pos);
      }
      line++;
    }
    return null;
  }

  /**
   * Resources load in a fixed order. Any missing file returns at once and leaves every later table
   * unloaded.
   */
  public static void loadFieldData() {
    int i;
    int savedSubIndex = 0;
    npcPos = new int[32][7];
    effectSlots = new int[32][7];
    activeIndices = new int[32];
    objectDepthRow = new int[32];
    npcDepthRow = new int[32];
    eventDepthRow = new int[32];
    if (npcPos == null ||
        effectSlots == null ||
        activeIndices == null ||
        objectDepthRow == null ||
        npcDepthRow == null ||
        eventDepthRow == null) {
      GameData.showError("メモリ不足で初期化に失敗しました。");
      return;
    }
    shopTimer = -1;
    shopCount = -1;
    for (i = 0; i < 32; i++) {
      slotSprites[i] = new AnimatedSprite();
      slotSprites[i + 32] = new AnimatedSprite();
    }
    byte[] buf2;
    if ((buf2 = GameData.loadResource("Field/data/rank.png")) == null)
      return;
    tileSprites[0] = Util.createImage(buf2);
    if (tileSprites[0] == null)
      return;
    cursorSprite = new AnimatedSprite();
    if ((buf2 = GameData.loadResource("Field/data/rank.anb")) == null)
      return;
    cursorSprite.load(buf2, 0);
    cursorSprite.setImage(0, 0);
    cursorSprite.images = tileSprites;
    clearMessage();
    // The effect tables load only on the first call and are kept for later calls.
    if (chipSets == null) {
      chipSets = new ResultTable[16];
      for (i = 0; i < 16; i++) {
        chipSets[i] = new ResultTable();
        channelSlots[i][1] = 0;
        channelSlots[i][0] = 0;
        channelSlots[i][3] = -1;
        channelSlots[i][2] = -1;
        channelSlots[i][4] = 0;
        channelSlots[i][5] = 0;
        blockChips[i][0] = new Cursor();
        blockChips[i][1] = new Cursor();
      }
      try {
        byte[] buf1;
        buf1 = GameData.loadResource("Field/efe/efe.dat");
        short u2 = ByteUtils.readShort(buf1, 4);
        layerSprites = new AnimatedSprite[u2];
        for (i = 0; i < u2; i++) {
          layerSprites[i] = new AnimatedSprite();
          layerSprites[i].load(Util.extractEntry(buf1, i, 1), 0);
          layerSprites[i].images = tileImages;
          for (int j = 0; j < layerSprites[i].imageCount; j++)
            layerSprites[i].setImage(j,
                (layerSprites[i]).imageOrder[j] + 40);
        }
        u2 = ByteUtils.readShort(buf1, 6);
        layerSourceBlocks = new ResultTable[u2];
        for (i = 0; i < u2; i++) {
          layerSourceBlocks[i] = new ResultTable();
          layerSourceBlocks[i].load(Util.extractEntry(buf1, i, 2));
          layerSourceBlocks[i].prepare();
        }
      } catch (Exception exception) {
        GameData.showError("エフェクト読み込みエラー");
      }
    }
    if ((buf2 = GameData.loadResource("Field/heart.dat")) == null)
      return;
    int hearts;
    for (hearts = 0; hearts < 9; hearts++) {
      if (tileImages[hearts + 56] != null) {
        // Old heart images are released before replacement, so repeated loads do not keep the
        // previous images.
        tileImages[hearts + 56].release();
        tileImages[hearts + 56] = null;
      }
      tileImages[hearts + 56] = Util.createImage(Util.extractEntry(buf2, hearts, 0));
    }
    if ((buf2 = GameData.loadResource("Field/data/tree_pos.bin")) == null)
      return;
    // The file holds 7 signed x bytes and then 7 y bytes. They are doubled to the same scale as
    // object positions.
    for (i = 0; i < 7; i++) {
      stepOffX[i] = ByteUtils.readByte(buf2, i);
      stepOffY[i] = ByteUtils.readByte(buf2, i + 7);
      stepOffX[i] = stepOffX[i] * 2;
      stepOffY[i] = stepOffY[i] * 2;
    }
    if ((buf2 = GameData.loadResource("Field/data/treasure_gold.bin")) == null)
      return;
    priceRates[0] = ByteUtils.readShort(buf2, 0);
    priceRates[1] = ByteUtils.readShort(buf2, 2);
    // After two shorts, 999 ints start at offset 4, so the file must be at least 4000 bytes long.
    for (i = 0; i < 999; i++)
      priceBase[i] = ByteUtils.readInt(buf2, i * 4 + 4);
    if ((buf2 = GameData.loadResource("Field/data/treasure_item.bin")) == null)
      return;
    itemIndex = ByteUtils.readShort(buf2, 0);
    itemTable = new int[itemIndex];
    // Each item is a pair of unsigned bytes: a base selector and an offset added to it.
    for (i = 0; i < itemIndex; i++)
      itemTable[i] = BitUtil.toBaseIndex(ByteUtils.readUnsignedByte(buf2, i * 2 + 2)) + ByteUtils.readUnsignedByte(buf2, i * 2 + 3);
    // Bit 0x80 reloads the current map but keeps the active entity. The bit is cleared whether or
    // not the load succeeds.
    if ((stateFlags & 0x80) != 0) {
      int tmpEntity = activeEntity;
      int tmpSub = activeSubIndex;
      if (!loadMap(-1, 0, 0, true)) {
        stateFlags &= 0xFFFFFF7F;
        return;
      }
      stateFlags &= 0xFFFFFF7F;
      endScene();
      activeEntity = tmpEntity;
      activeSubIndex = tmpSub;
    } else {
      if (!loadMessages())
        return;
      // Bit 0x200 keeps the saved data and the active entity across the load, and it is cleared
      // once they are restored.
      if ((stateFlags & 0x200) == 0) {
        savedData = null;
        lastIndex = 0;
      }
      extraBits[0] = 0;
      stateFlags |= 0x40;
      int savedEntity;
      // Bit 0x10 reloads at the position stored in actor slot 0. Bit 0x20 inverts the flag passed
      // on.
      if ((stateFlags & 0x10) != 0) {
        if (!loadMap(actorStates[0][2], actorStates[0][3], actorStates[0][5], ((stateFlags & 0x20) == 0)))
          return;
        savedEntity = 0;
      } else {
        if ((stateFlags & 0x200) != 0) {
          savedEntity = activeEntity;
          savedSubIndex = activeSubIndex;
        } else {
          savedSubIndex = 0;
          savedEntity = 0;
        }
        if (!loadMap(-1, 0, 0, false))
          return;
      }
      fadeType = -1;
      endScene();
      if ((stateFlags & 0x200) != 0) {
        // Restored after endScene, so the values saved before loading take effect.
        activeEntity = savedEntity;
        activeSubIndex = savedSubIndex;
        stateFlags &= 0xFFFFFDFF;
      }
      refreshStatus();
    }
  }
}
