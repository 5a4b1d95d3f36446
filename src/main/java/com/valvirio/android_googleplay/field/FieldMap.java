/*
 * Runs the field map screen. It loads a map's tile layers, collision grid and scripted objects,
 * and each frame it moves actors, fires triggers, interprets event commands and draws tiles,
 * sprites, message windows and overlays. loadFieldData prepares shared images and tables and loads
 * the first map through loadMap. After that, refreshStatus is the per-frame update and drawScreen
 * the per-frame draw, and both read the same static arrays. A script runs in runScript until a
 * command sets screenId to a wait reason; the update code clears that reason later, and the script
 * resumes on a following frame.
 */
package com.valvirio.android_googleplay.field;
import com.valvirio.android_googleplay.dqmw.ShopState;
import android.graphics.Rect;
import app.game.ByteUtils;
import app.game.Sprite;
import app.cache.AnimatedSprite;
import app.cache.Cursor;
import app.cache.ResultTable;
import app.game.Painter;
import app.cache.Effect;
import com.a.game.Renderer;
import app.billing.Widget;
import app.game.Hud;
import app.game.InputState;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import app.game.MathUtil;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * The arrays below are shared by the loader, the per-frame update and the drawing code. Indexes
 * into them must stay inside the sizes they are built with: 32 actors, 16 effect channels, 10
 * message boxes and 65 image slots.
 */
public final class FieldMap {
  /**
   * Object index of the warp that the chapter 1 transition in refreshStatus reads; findTrigger
   * sets it when the player arrives on a kind 3 object.
   */
  private static int activeEvent;
  /**
   * Actor slot the camera follows in drawScreen; loadMap resets it to the player in slot 0 and
   * script command 8 moves it.
   */
  private static int focusIndex;
  private static int fadeCounter;
  private static int fadeTimer;
  private static boolean loaded;
  /**
   * Written by tryMoveObject: set true while a step is tested, and cleared when either target
   * column has collision code 7.
   */
  private static boolean blocked;
  /**
   * Blink counter advanced by tick. The continue arrow and the menus blink on (fadeState & 15) >=
   * 7, which is 9 of every 16 ticks.
   */
  public static int fadeState;
  /**
   * Stored date read at the start of chapter 3, passed to checkSchedule once that chapter's dialog
   * ends.
   */
  private static int seedValue;
  /**
   * Minutes until the earliest scheduled entry, computed by checkSchedule (0 when one is already
   * due). eventCount and passedCount are the number of active entries and the number already due;
   * countMatching exposes them as keys 17 and 3.
   */
  private static int nextTimeDiff;
  private static int eventCount;
  private static int passedCount;
  /**
   * Map id that loadMap looks up in Field/map/idx.dat; values outside 0..9999 make loading fail.
   */
  private static int eventId;
  /**
   * Map size in 32-pixel tiles. mapWidth2 and mapHeight2 are the size of the collision grid, which
   * has two 16-pixel cells per tile in each direction.
   */
  private static int mapWidth;
  private static int mapHeight;
  private static int mapWidth2;
  private static int unusedCounter;
  private static int lastMode;
  /**
   * Collision grid with one 4-bit code per 16-pixel cell, row-major with mapWidth2 cells per row;
   * getTile reads it.
   */
  private static byte[] tileData;
  /**
   * Two tile layers of mapWidth * mapHeight ids, 13 bits each. id / 1444 selects the sheet
   * tileImages[32 + id / 1444], and id % 1444 selects the 32-pixel cell in that sheet's 38 x 38
   * grid.
   */
  private static short[][] tileData2;
  private static int objectCount;
  /**
   * One 34-byte record per map object. Byte 0 is the id, bytes 1-4 the rectangle in tiles, byte 5
   * the kind, bytes 6-17 the visibility condition and byte 33 the slot number assigned at load.
   * The other bytes depend on the kind.
   */
  private static byte[][] objectData;
  /**
   * Command count of each object's script. npcScripts[object][command] holds the opcode at index
   * 0, followed by that command's payload.
   */
  private static int[] npcFrames;
  private static byte[][][] npcScripts;
  /**
   * Shake state. moveTimer and moveCounter hold the current horizontal and vertical displacement,
   * amplitudeX and amplitudeY the peaks, and moveTargetX and moveDelay the wave periods in frames.
   */
  private static int moveTimer;
  private static int amplitudeX;
  private static int moveTargetX;
  private static int moveCounter;
  private static int amplitudeY;
  private static int moveDelay;
  /**
   * Message window state: 0 closed, 1 just opened or advanced, 3 waiting for the player.
   * updateState moves between them.
   */
  private static int active;
  /**
   * Index of the three-line page being shown for message delay.
   */
  private static int offsetX;
  /**
   * Frame count while in state 1. drawNameplate sets it to Integer.MAX_VALUE, so the first
   * updateState after the page is drawn moves the window to state 3.
   */
  private static int minDistance;
  /**
   * Frames left before a key can advance the message. When it reaches 0 with finished set, the
   * message advances by itself.
   */
  private static int menuDelay;
  /**
   * Text id of the open message; 1000 means fullText.
   */
  private static int delay;
  private static boolean finished;
  /**
   * Set from byte 3 of command 0; makes the continue arrow show even on the last page.
   */
  private static boolean hasMessage;
  private static String currentText;
  private static String fullText;
  /**
   * Per-scene counter reset by setScene. It also holds the highlighted option of a menu and drives
   * the two-frame walk cycle in drawTile.
   */
  private static int frameCounter;
  /**
   * Number of options in the open menu; animFrames[option] holds each option's text id and jump
   * target.
   */
  private static int choiceCount;
  /**
   * Rank panel state for drawChoices: -1 hidden, 0 revealing, 1 finished.
   */
  private static int activeNpc;
  /**
   * Reveal step: (animMode + 1) / 2 ranks are shown. Odd steps blink the newest one for 37 frames;
   * even steps fade it in while cursorSprite plays.
   */
  private static int animMode;
  private static int animCounter;
  private static AnimatedSprite cursorSprite;
  /**
   * Reason the running script waits, or -1 when it may run. The values come from the command or
   * scene that set them: 0 message, 1 message boxes, 9 and 10 actor moves, 19 party walk, 21 fade,
   * 22 flash, 23 shake, 26 frame count, 27 key, 32 and 33 menus, 55 effect, 65 spot animation, 68
   * trial prompt.
   */
  private static int screenId;
  /**
   * Argument of the current wait: frames left for wait 26, or the actor, party unit or effect
   * channel whose end releases waits 9, 10, 19 and 55.
   */
  private static int actionArg;
  private static int groupCount;
  /**
   * Saved map blocks restored by command 45. mapRegions holds x, y, width and height in tiles,
   * objectTiles both tile layers, and objectPixels the collision codes at two cells per tile.
   */
  private static int[][] mapRegions;
  private static short[][][] objectTiles;
  private static byte[][] objectPixels;
  private static byte[] cachedBuffer;
  /**
   * Cell position and facing of each kind 8 object in load order; activeIndices maps each entry
   * back to its object index and npcCount counts the entries.
   */
  private static int[][] npcPos;
  /**
   * One record per party unit: cell x, cell y, facing, steps left, frames per step, frame within
   * the step, and flags (bit value 1 shown, 2 walking).
   */
  private static int[][] effectSlots;
  /**
   * Screen fade: -1 none, 0 covering toward fadeColor and holding it, 1 uncovering. cursorX counts
   * frames and cursorY is the fade length.
   */
  private static int fadeType;
  private static int fadeColor;
  private static int cursorX;
  private static int cursorY;
  private static int effectId;
  /**
   * Flash countdown, set to twice the flash count. The colour effectId covers the screen only on
   * odd values.
   */
  private static int counter2;
  /**
   * Shake envelope: -1 off, 0 ramp up over scrollMode frames, 1 steady, 2 ramp down over
   * scrollMode frames. mapVariant picks the waveform.
   */
  private static int activeSlot;
  private static int mapVariant;
  private static int phase;
  /**
   * scrollX counts every shake frame and sets the wave phase. scrollY counts frames of the current
   * envelope stage.
   */
  private static int scrollX;
  private static int scrollY;
  private static int scrollMode;
  /**
   * Bit value 1 stops checkOption from marking changed flags dirty, and 2 stops command 3 from
   * refreshing after a party count change. Command 53 sets and clears these bits.
   */
  public static int flagBits;
  /**
   * Pair passed to Util.setLabels when either value changes during an update. shopCount 10 also
   * turns on the field pad layout.
   */
  private static int shopTimer;
  private static int npcCount;
  private static int[] activeIndices;
  /**
   * Draw row of each actor, kind 8 object and party unit in the current frame, or -1 when it is
   * not drawn. drawScreen fills these, then draws row by row.
   */
  private static int[] objectDepthRow;
  private static int[] npcDepthRow;
  private static int[] eventDepthRow;
  /**
   * Which status value blinks (1 to 4) while level's low four bits are below 7, or -1 to hide the
   * panel; set through setScrollMode.
   */
  private static int highlight;
  private static int level;
  /**
   * Set when scene 24 ends with ShopState.statusFlag. While it is set, command 3 raises
   * DialogManager.refreshFlag when key 19 changes.
   */
  private static boolean needsReload;
  /**
   * PartyData.getSlotValue(1) at the last expand-map load. Chapter 25 shows dialog 100 and reloads
   * the block only when the current value differs.
   */
  private static int savedChecksum;
  /**
   * Number of entries in itemTable, the item ids that command 67 picks from at random.
   */
  private static int itemIndex;
  private static int[] itemTable;
  /**
   * Animation groups from efe.dat. layerSourceBlocks are effect templates that clearTrigger copies
   * into one of the 16 chipSets channels.
   */
  private static AnimatedSprite[] layerSprites;
  private static ResultTable[] layerSourceBlocks;
  private static ResultTable[] chipSets;
  /**
   * Counts idle update passes and wraps at 24 bits; drawTiles uses it to step animated tiles every
   * 3 ticks.
   */
  private static int animTick;
  private static int shopCount;
  /**
   * Object index whose script runs, or -1 for none. activeSubIndex is the next command to run.
   */
  public static int activeEntity;
  public static int activeSubIndex;
  /**
   * Expand map data for loadExpandMap. loadFieldData keeps it only when stateFlags bit 0x200 is
   * set.
   */
  public static byte[] savedData;
  public static int lastIndex;
  /**
   * stateFlags bits: 1 talk search this frame, 2 side scripts running, 4 skipping allowed, 8
   * skipping, 0x10 resume at the stored cell, 0x20 rebuild actors on resume, 0x40 set after tiles
   * or the scene change, 0x80 reload pending, 0x100 autoplay off, 0x200 keep the running script
   * across reload.
   */
  private static int fieldState;
  private static int stateFlags;
  private static int fieldSubState;
  /**
   * Party flag numbers whose values choose the extra chip sheets loaded into tileImages[34 + i].
   */
  private static int[] animFrames2 = { 0, 2, 3 };
  /**
   * Step per direction: 0 is +y, 1 is -y, 2 is +x, 3 is -x, so d ^ 1 is the opposite direction.
   */
  private static int[] dirDx = { 0, 0, 1, -1 };
  private static int[] dirDy = { 1, -1, 0, 0 };
  /**
   * Frames per half-tile step for speed settings 0 to 4.
   */
  private static int[] stepTable = { 7, 5, 3, 2, 1 };
  /**
   * Frames a wandering actor waits between moves for each delay setting. The counter is seeded
   * from Util.toFrameDelay of the same entry.
   */
  private static int[] frameDelays = { 96, 64, 36, 12, 0 };
  public static int[] sizeTable = { 128, 32, 32, 25, 4, 3, 4 };
  /**
   * Labels drawn on the two buttons of menu 32.
   */
  private static final String[] yesNoLabels = { "はい　", "いいえ" };
  private static final String[] rankLabels = { "ハンターランク", "バトルランク　", "錬金ランク　　" };
  /**
   * Twelve lines of the trial prompt (screen 68); entries 8 and 9 also get buttons behind them.
   */
  private static final String[] trialMessages = {
      "体験版では", "時間で魔物のｴｻが増加しません。", "ここから先をお楽しみ頂くには", "ｻﾝﾌﾟﾙｽﾄｱの有料会員登録を行い",
      "利用登録をする必要があります。", "", "利用登録を行いますか？", "", "はい　", "いいえ", "※「いいえ」を選択した場合は", "ｹﾞｰﾑに戻ります。"
  };
  /**
   * Eight (category, number) pairs, one per result slot; command 64 packs each with BitUtil.makeId
   * to get the item it reports.
   */
  private static final int[] priceTable = { 50, 0, 50, 1, 50, 2, 50, 3, 50, 4, 50, 5, 50, 10, 50, 13 };
  /**
   * Bit arrays for checkOption: boolBits is type 1 (cleared on each fresh map), flagsBuffer type
   * 0, switchBits type 2, extraBits type 5 flag 1. partyCounts holds the values countMatching
   * reads for kind 1.
   */
  private static int[] boolBits = new int[1];
  public static int[] flagsBuffer = new int[4];
  public static int[] switchBits = new int[1];
  public static int[] partyCounts = new int[5];
  private static int[] extraBits = new int[1];
  /**
   * Animation kind for each tile id of the first two sheets (1 cycles three frames, 2 goes back
   * and forth over three), reloaded with each map.
   */
  private static byte[] tileAttributes = new byte[2888];
  /**
   * 32 actor records of 26 ints; slot 0 is the player. [0] id (-1 empty), [1] image group, [2][3]
   * cell x and y (y stored one higher), [4] jump height, [5] facing, [6] sequence, [7][8] step
   * target, [9] frames per step, [10][11] forced move and count, [12][13] pixel offset, [14]
   * movement type, [15][16] wander delay and counter, [17] motion state, [18] progress, [19][20]
   * jump length and height, [21] flags, [22] object, [23] label, [24][25] pixel position.
   */
  private static int[][] actorStates = new int[32][26];
  /**
   * One row per image group: graphic id (-1 free), palette variant, and the number of actors
   * sharing the group.
   */
  private static int[][] actorFlags = new int[32][3];
  /**
   * Image group that owns each of the 32 actor images in tileImages, or -1.
   */
  private static int[] actorIds = new int[32];
  /**
   * Two sprites per actor, i and i + 32, drawn for its left and right cell columns; the second
   * plays sequence + 9.
   */
  private static AnimatedSprite[] slotSprites = new AnimatedSprite[64];
  /**
   * Animation template of each image group, which actor sprites copy.
   */
  private static AnimatedSprite[] layerImagesB = new AnimatedSprite[32];
  /**
   * One row per tile layer: scroll offset x and y in 1/256 pixel, and per-frame speed x and y set
   * by command 24.
   */
  private static int[][] cameraPos = new int[2][6];
  /**
   * One row per menu option: [0] message id of its label, [1] command index to jump to.
   */
  private static int[][] animFrames = new int[4][2];
  /**
   * Ten message boxes: [0] phase (-1 free, 0 in, 1 hold, 2 out), [1] counter, [2] transition
   * frames, [3] hold frames (255 waits for a key), [4] effect (0 colour, 1 scroll, 2 line by
   * line), [5] 0 to centre, [6..9] clip rectangle, [10..12] full colour, [13..15] starting colour,
   * [16] line count.
   */
  private static int[][] animTracks = new int[10][17];
  public static String[][] messageLines = new String[10][];
  private static Sprite[] tileSprites = new Sprite[1];
  /**
   * Up to three side scripts that run alongside the field: object index (-1 none), command index,
   * wait reason, wait argument.
   */
  private static int[][] extraSlots = new int[3][4];
  /**
   * Animation over seven spots around a map point: [0][1] the point in tiles, [2] current spot,
   * [3] frame counter, [4] stage (-1 off, 0 idle, 1 armed, 2 and 4 cursor playing, 3 lowering a
   * spot).
   */
  private static int[] battleState = new int[5];
  /**
   * Pixel offsets of the seven spots from that point, doubled at load. queuedKinds holds each
   * spot's image kind (0 none, otherwise tileImages[55 + kind]); gaugeValues holds the extra y
   * offset, which grows by 16 up to 64.
   */
  private static int[] stepOffX = new int[7];
  private static int[] stepOffY = new int[7];
  private static int[] gaugeValues = new int[7];
  private static int[] queuedKinds = new int[7];
  /**
   * Two percentage rates, and 999 base amounts indexed by PartyData.points - 1; command 66 reads
   * both.
   */
  private static int[] priceRates = new int[2];
  private static int[] priceBase = new int[999];
  /**
   * Two anchor cursors per effect channel. Each channelSlots row holds the anchor type of each end
   * (0 actor, 1 tile, 2 screen pixel), the actor of each end, a loop flag and the draw layer.
   */
  private static Cursor[][] blockChips = new Cursor[16][2];
  private static int[][] channelSlots = new int[16][6];
  /**
   * Image slots: 0-31 actor frames, 32-33 map chip sheets, 34-36 flag-chosen sheets, 37 expand-map
   * sheet, 38 emotion icons, 40 and up effect images, 56-64 heart images.
   */
  private static Sprite[] tileImages = new Sprite[65];
  /**
   * Raw image bytes and RGB palette kept per slot, so drawMenuBox can rebuild an image with new
   * colours.
   */
  private static byte[][] chipBytes = new byte[65][];
  private static byte[][] chipPalettes = new byte[65][];
  /**
   * Map texts by id from map_message.bin (ids below 1000); entry 1000 is a scratch text that
   * collectItem fills.
   */
  private static String[] mapMessages = new String[1010];
  /**
   * 36 lines from guest_message.bin in two groups of 18; command 63 chooses among them.
   */
  private static String[] dialogTable = new String[36];
  /**
   * Balloon animation counter from 0 to 15; each of the frames 1..4 shows for four draws.
   */
  private static int idleFrame = 0;
  /**
   * Rectangles reused by drawTiles for every cell, so no rectangle objects are allocated per
   * frame.
   */
  private static Rect srcRect = new Rect();
  private static Rect dstRect = new Rect();
  /**
   * Buttons of the open menu or prompt. They are built lazily while drawing and disposed when an
   * option is picked.
   */
  private static SceneHolder[] activeObjects = null;
  /**
   * Index of a picked button, or -1. refreshStatus reads it and resets it to -1; any value of 0 or
   * more counts as a pick.
   */
  public static int currentMapId = -1;
  /**
   * True between MessageLoader.loadMessages and the matching unloadMessages.
   */
  private static boolean musicOn = false;
  public static int mainLoopCount = 0;
  public static int[] chipCounts = new int[5];
  /**
   * Chip sheet file names, indexed by map header bytes 0 and 1. chipNameGroups[g] holds
   * alternative names chosen by party flags, and chipCounts their sizes.
   */
  public static String[] labels = null;
  public static String[][] chipNameGroups = new String[5][];
	private static int mapHeight2;
	private static int shakeOffsetX;
	private static int shakeOffsetY;
	/**
	 * Bit value 1 lets the shake offset move the tiles, 2 the sprites and 4 the effect camera.
	 */
	private static int scrollFlags;
	public static int status;
	private static int labelDataCount;
	private static int[] initNamesIndices;
	private static Effect[] effects;
	public static int pendingEvent;
	/**
	 * Current sub-scene: 0 is the field itself, and other values hand update and drawing to
	 * another screen. Only setScene changes it.
	 */
	private static int chapter;
	/**
	 * drawScreen bits: 0x100 draws only some chapters' dialog, 8 skips the map.
	 */
	private static int flags;
	private static int[][] layoutTable;
	private static int[][] effectParams;
	public static int selection;
    private static int textLimit;
    private static boolean optionEnabled;
    private static int table[][];
    private static int matrix[][];
    public static int cursor;

    public static int labelCount;

    /**
     * Number of valid flag numbers per checkOption type: 128 for type 0 (four ints), 32 each for
     * types 1 and 2, and 3 for type 5. Flags outside a type's range are ignored.
     */
    public static int sizes[] = {
            128, 32, 32, 25, 4, 3, 4
    };
	/**
	 * Direction of the player's last attempted step. bumpArmed lets the bump sound play once per
	 * blocked direction; bumpSoundOn gates it.
	 */
	private static int lastMoveDx;
	private static int lastMoveDy;
	private static boolean bumpArmed;
	private static boolean bumpSoundOn;
	/**
	 * Step counter of the current chapter's sequence, reset by setScene.
	 */
	private static int scrollPos;
	private static int[][] actorParams;
    private static int[] scriptLengths;
    private static byte[][][] scriptCommands;
    private static int iconState;
    private static int iconId;
    private static int iconTimer;
    private static int activeCount;
    private static int[][] choiceOptions;
    private static int[][] messageBoxes;
    private static String[][] messageBoxLines;
	public static int			messageIndex;
	public static String[][]	messagePages;

  public FieldMap() {
    // The statics are written through this; constructing resets lastMode and flagBits.
    this.lastMode = -1;
    this.flagBits = 0;
  }

  private static int countMatching(byte kind, int key) {
    // Reads one game value for scripts. Kind 0 selects a named counter by key, kind 1 reads
    // partyCounts[key], and kind 2 counts units whose group equals key (key 29 counts units in any
    // group). Unknown kinds or keys give 0.
    int count = 0;
    switch (kind) {
      case 0:
        switch (key) {
          case 0:
            count = PartyData.gold;
            break;
          case 1:
            count = PartyData.points;
            break;
          case 2:
            // Key 2 counts units whose status is 0.
            for (int idx = 0; idx < Util.getUnitCount(); idx++) {
              if (Util.getUnits()[idx].status == 0)
                count++;
            }
            break;
          case 3:
            count = passedCount;
            break;
          case 4:
            count = QuestOrderScreen.pendingChanges;
            break;
          case 5:
            count = PartyData.stamina;
            break;
          case 6:
            count = ActorRegistry.clearCount;
            break;
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
            count = PartyData.getFlag(key - 7 + 0);
            break;
          case 12:
            count = PartyData.battleRank;
            break;
          case 13:
            count = PartyData.slotP;
            break;
          case 14: {
            // Key 14 counts party and storage characters at level 10 or more. count serves as the
            // storage loop index and is then replaced by the total in idx.
            int idx = 0;
            for (int other = 0; other < ActorRegistry.partyCount; other++) {
              if (((ActorRegistry.party[other]).character).level >= 10)
                idx++;
            }
            for (; count < ActorRegistry.storageCount; count++) {
              if (ActorRegistry.storage[count] != null &&
                  (ActorRegistry.storage[count]).character.level >= 10)
                idx++;
            }
            count = idx;
            break;
          }
          case 15:
            count = ActorRegistry.dayCount;
            break;
          case 16:
            for (int idx = 0; idx < ActorRegistry.areaCount; idx++)
              count += (QuestOrderScreen.areaStatus[idx][1] + QuestOrderScreen.areaStatus[idx][3]);
            break;
          case 17:
            count = eventCount;
            break;
          case 18:
            for (int idx = 0; idx < Util.getUnitCount(); idx++) {
              if (Util.getUnits()[idx].data.isActive)
                count++;
            }
            break;
          case 19:
            count = PartyData.extraTickets;
            break;
          case 20:
            count = PartyData.slotZ;
            break;
          case 21:
            count = PartyData.phaseCount;
            break;
          case 22:
            count = PartyData.turnDone;
            break;
          case 23:
            // Key 23 checks the three reserve entries of Util.getIntArray, where 255 means empty,
            // and counts units there with status 2.
            for (int idx = 0; idx < 3; idx++) {
              if ((Util.getIntArray())[idx] != 255 &&
                  (Util.getUnits())[(Util.getIntArray())[idx]] != null && ((Util.getUnits())[Util.getIntArray()[idx]]).status == 2)
                count++;
            }
            break;
          case 24:
            count = ActorRegistry.scoreTotal;
            break;
          case 25:
            count = PartyData.accumulator;
            break;
          case 26:
            count = PartyData.waitTime;
            break;
          case 27:
            count = BattleSetup.subState;
            break;
          case 28:
            count = PartyData.totalWeight;
            break;
        }
        break;
      case 1:
        count = partyCounts[key];
        break;
      case 2:
        for (int idx = 0; idx < Util.getUnitCount(); idx++) {
          if (key == 29) {
            if ((Util.getUnits())[idx].group != -1)
              count++;
            continue;
          }
          if ((Util.getUnits())[idx].group == key)
            count++;
        }
        break;
    }
    return count;
  }

  private static int checkEventFlag(int eventIndex, int slot, boolean reset) {
    // Builds runtime state for one object record during loadMap and returns the next slot number
    // for its category. Kinds 0 and 2 fill actorStates, 6 a side-script slot, 4 and 5 make the
    // object the active script on a fresh load or a reload, 7 arms battleState, and 8 adds an
    // npcPos entry. With reset true, meaning actors are kept, most actor fields survive.
    byte[] data = objectData[eventIndex];
    switch (data[5]) {
      case 0:
        // Slot 0 is the player, so loadMap starts the actor count at 1; objects past slot 31 get
        // no actor.
        if (slot < 32) {
          int[] state = actorStates[slot];
          // Record whether flag 0x80 was set before the flags are rebuilt below.
          int flagged = ((state[21] & 0x80) != 0) ? 1 : 0;
          if (!reset)
            for (int k = 0; k < 26; k++)
              state[k] = 0;
          state[1] = -1;
          state[0] = data[0];
          // The graphic id is the short at 18 stored one higher, so 0 gives -1 and no graphic;
          // byte 20 is the palette variant.
          applyMapEvent(slot, ByteUtils.readShort(data, 18) - 1, data[20]);
          // Position is set on a fresh load, or on a resume for actors that had 0x80. Bytes 27 and
          // 28 add a cell offset, and y is stored one higher.
          if (!reset || ((stateFlags & 0x10) != 0 && flagged != 0)) {
            state[2] = data[1] * 2 + data[27];
            state[3] = data[2] * 2 + data[28] + 1;
            state[5] = data[24];
            state[17] = 0;
            state[18] = 0;
          }
          if (!reset) {
            // Byte 26 picks the speed from stepTable and byte 23 the movement type. Moving types
            // start with the walking sequence (facing + 4) and static ones with standing.
            state[9] = stepTable[data[26]];
            state[14] = data[23];
            if (state[14] == 0) {
              state[6] = state[5] + 0;
            } else {
              state[6] = state[5] + 4;
            }
            state[15] = data[29];
            // Byte 29 picks the wander delay, and the counter starts at Util.toFrameDelay of that
            // delay.
            state[16] = Util.toFrameDelay(frameDelays[state[15]]);
            state[21] = data[25];
            // state[1] was filled by applyMapEvent; an actor that got a graphic gains flags 1 and
            // 2.
            if (state[1] != -1)
              state[21] = state[21] | 0x3;
            state[22] = eventIndex;
          }
          // 0x1000000 marks the actor as passing its visibility condition; drawing, talking and
          // collision all test it.
          if (isObjectVisible(data))
            state[21] = state[21] | 0x1000000;
          placeSlot(slot);
          slot++;
        }
        break;
      case 1:
        // Kind 1, a touch trigger, only takes a number; findTrigger handles it.
        slot++;
        break;
      case 6:
        // On a reload, side scripts are rebuilt only when resuming after a pause.
        if (reset && (stateFlags & 0x10) == 0)
          break;
        // Side script entry: this object, command 0, no wait. A hidden object leaves the slot
        // empty.
        extraSlots[slot][0] = eventIndex;
        extraSlots[slot][1] = 0;
        extraSlots[slot][2] = -1;
        if (!isObjectVisible(data))
          extraSlots[slot][0] = -1;
        slot++;
        break;
      case 4:
        // Kind 4 starts on a fresh load and kind 5 on a reload, by becoming the active script that
        // endScene runs.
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
        // Kind 2 actors sit at their rectangle's top-left cell in motion state 1 and are always
        // solid (0xC). A set switch named by the short at 21 gives sequence 1, and 0x100000 makes
        // the talk check collect them through collectItem.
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
        // This kind uses two slot numbers.
        slot++;
        break;
      case 7:
        if (isObjectVisible(data)) {
          // Kind 7 records the point the seven spots are drawn around and copies their starting
          // kinds from PartyData.itemFlagsCopy; stage 0 means idle.
          battleState[0] = data[1];
          battleState[1] = data[2];
          battleState[4] = 0;
          for (int k = 0; k < 7; k++) {
            queuedKinds[k] = PartyData.itemFlagsCopy[k];
            gaugeValues[k] = 0;
          }
        }
        break;
      case 8:
        // Kind 8 places a party unit picture at the object's cell. Byte 22 is its facing, and
        // drawScreen reads the unit index from byte 21.
        if (isObjectVisible(data) && slot < 32) {
          int[] pos = npcPos[slot];
          pos[0] = data[1] * 2;
          pos[1] = data[2] * 2;
          pos[2] = data[22];
          activeIndices[slot] = eventIndex;
          slot++;
          npcCount = slot;
        }
        break;
    }
    return slot;
  }

  // Fills counts with the width of each line, skipping <..> tags but adding icon and name widths.
  private static int measureText(String text, int[] counts, int maxCount) {
    // Returns the number of lines measured, at most maxCount. The widths must match what
    // drawFormattedText draws, because it centres each line by them. Example: "ab<IM3>\ncd" gives
    // the width of "ab" plus 24, then the width of "cd".
    for (int k = 0; k < maxCount; k++)
      counts[k] = 0;
    int count = 0;
    int start = 0;
    int pos = 0;
    int inTag = 0;
    for (; pos < text.length() && count < maxCount; pos++) {
      char ch = text.charAt(pos);
      // On '<' the text since the last tag is added to the current line.
      if (ch == '<' && inTag == 0) {
        int value = counts[count];
        counts[count] = value + ActorRegistry.font.measureText(text.substring(start, pos));
        inTag = 1;
        start = pos;
        continue;
      }
      if (ch == '>' && inTag != 0) {
        // Tags shorter than three characters add nothing. start + 1 holds the tag letter and start
        // + 2 its code.
        if (pos > start + 2) {
          char c1 = text.charAt(start + 1);
          char c2 = text.charAt(start + 2);
          if (c1 == 'I') {
            // Skip "<I?" so the digits up to '>' form the parameter; a bad number leaves 0.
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
                // 'S' spans value * 12 pixels and the other icons 24. A missing icon sheet adds no
                // width.
                amount = value * 12;
                break;
              default:
                type = -1;
                amount = 0;
                break;
            }
            if (type != -1 && ActorRegistry.icons[type] != null) {
              counts[count] = counts[count] + amount;
            }
          } else if (c1 == 'N') {
            int id;
            // Only 'V', 'M' and 'G' carry a number; other codes expand with id 0.
            if (c2 == 'V' || c2 == 'M' || c2 == 'G') {
              start += 3;
              id = Integer.parseInt(text.substring(start, pos));
            } else {
              id = 0;
            }
            String expanded = buildInfoText(c2, id);
            if (expanded.compareTo("") != 0) {
              int prev = counts[count];
              counts[count] = prev + ActorRegistry.font.measureText(expanded);
            }
          }
        }
        start = pos + 1;
        inTag = 0;
        continue;
      }
      if (ch == '\n' && inTag == 0) {
        // A "\r\n" line end is measured without the '\r'.
        int end = (pos > start &&
            text.charAt(pos - 1) == '\r') ? (pos - 1) : pos;
        int next = count + 1;
        int prev = counts[count];
        counts[count] = prev + ActorRegistry.font.measureText(text.substring(start, end));
        start = pos + 1;
        count = next;
      }
    }
    // The text after the last newline is the final line.
    if (count < maxCount) {
      int value = counts[count];
      counts[count] = value + ActorRegistry.font.measureText(text.substring(start, pos));
      count++;
    }
    return count;
  }

  // Returns the lineIndex-th block of up to three lines of the given text.
  private static String getTextLine(int textId, int lineIndex) {
    String text;
    // Text 1000 is fullText, any other id a map message. Each outer pass finds up to three
    // newlines and so one page. Example: "a\nb\nc\nd" gives "a\nb\nc" for page 0, "d" for page 1
    // and null for page 2.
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
        // pos++ steps past the previous newline so that indexOf finds the next one.
        pos = text.indexOf('\n', pos);
        if (pos == -1) {
          pos = text.length();
          break;
        }
      }
      if (line == lineIndex) {
        // Trailing newlines and carriage returns are trimmed from the page.
        for (; pos > lineStart && (
            text.charAt(pos - 1) == '\n' || text.charAt(pos - 1) == '\r'); pos--);
        return text.substring(lineStart, pos);
      }
      line++;
    }
    return null;
  }

  /**
   * Prepares the field: allocates per-slot arrays, loads shared images and data tables, then
   * either reloads the current map in place (bit 0x80) or loads the messages and the map. It then
   * runs any auto-start script through endScene and refreshes the schedule. A missing file makes
   * it return early, and the tables after that file stay unloaded.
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
      ActorRegistry.showError("メモリ不足で初期化に失敗しました。");
      return;
    }
    // -1 matches no value refreshStatus assigns, so the first update always pushes labels and
    // button layout.
    shopTimer = -1;
    shopCount = -1;
    for (i = 0; i < 32; i++) {
      // Each actor slot gets two sprites, i and i + 32.
      slotSprites[i] = new AnimatedSprite();
      slotSprites[i + 32] = new AnimatedSprite();
    }
    byte[] buf2;
    if ((buf2 = ActorRegistry.loadFile("Field/data/rank.png")) == null)
      return;
    tileSprites[0] = Util.loadSprite(buf2);
    if (tileSprites[0] == null)
      return;
    cursorSprite = new AnimatedSprite();
    if ((buf2 = ActorRegistry.loadFile("Field/data/rank.anb")) == null)
      return;
    cursorSprite.load(buf2, 0);
    cursorSprite.setImage(0, 0);
    // The rank cursor draws from tileSprites, whose only entry is the rank image just loaded.
    cursorSprite.images = tileSprites;
    clearMessage();
    // Effect templates load only once. resetScreen clears chipSets, so the next call loads them
    // again.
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
        buf1 = ActorRegistry.loadFile("Field/efe/efe.dat");
        // efe.dat: the short at 4 counts animation groups (entries of kind 1) and the short at 6
        // effect templates (kind 2). Group frames point at image slots 40 and up.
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
        ActorRegistry.showError("エフェクト読み込みエラー");
      }
    }
    if ((buf2 = ActorRegistry.loadFile("Field/heart.dat")) == null)
      return;
    int hearts;
    // Nine heart images go into slots 56..64, recycling any earlier images there.
    for (hearts = 0; hearts < 9; hearts++) {
      if (tileImages[hearts + 56] != null) {
        tileImages[hearts + 56].recycle();
        tileImages[hearts + 56] = null;
      }
      tileImages[hearts + 56] = Util.loadSprite(Util.extractEntry(buf2, hearts, 0));
    }
    if ((buf2 = ActorRegistry.loadFile("Field/data/tree_pos.bin")) == null)
      return;
    // Seven signed x offsets, then seven y offsets, each doubled.
    for (i = 0; i < 7; i++) {
      stepOffX[i] = ByteUtils.readByte(buf2, i);
      stepOffY[i] = ByteUtils.readByte(buf2, i + 7);
      stepOffX[i] = stepOffX[i] * 2;
      stepOffY[i] = stepOffY[i] * 2;
    }
    if ((buf2 = ActorRegistry.loadFile("Field/data/treasure_gold.bin")) == null)
      return;
    // Two shorts of rates, then 999 ints of base amounts from byte 4.
    priceRates[0] = ByteUtils.readShort(buf2, 0);
    priceRates[1] = ByteUtils.readShort(buf2, 2);
    for (i = 0; i < 999; i++)
      priceBase[i] = ByteUtils.readInt(buf2, i * 4 + 4);
    if ((buf2 = ActorRegistry.loadFile("Field/data/treasure_item.bin")) == null)
      return;
    itemIndex = ByteUtils.readShort(buf2, 0);
    itemTable = new int[itemIndex];
    // Each item entry is two bytes: a category converted by BitUtil.toBaseIndex, plus the number
    // within it.
    for (i = 0; i < itemIndex; i++)
      itemTable[i] = BitUtil.toBaseIndex(ByteUtils.readUnsignedByte(buf2, i * 2 + 2)) + ByteUtils.readUnsignedByte(buf2, i * 2 + 3);
    // The chip names the maps' chip ids select.
    loadStrings(ActorRegistry.loadFile("Field/chip/name.dat"));
    // Reload in place: actors are kept, and the running script is restored after endScene clears
    // it.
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
      if ((stateFlags & 0x200) == 0) {
        savedData = null;
        lastIndex = 0;
      }
      extraBits[0] = 0;
      // 0x40 is raised, as after any change of map.
      stateFlags |= 0x40;
      int savedEntity;
      // Resuming after pause puts the player back at its stored cell and facing. Bit 0x20 decides
      // whether actors are rebuilt.
      if ((stateFlags & 0x10) != 0) {
        if (!loadMap(actorStates[0][2], actorStates[0][3], actorStates[0][5], ((stateFlags & 0x20) == 0)))
          return;
        savedEntity = 0;
      } else {
        // With 0x200 the script that was running before reset continues after the load.
        if ((stateFlags & 0x200) != 0) {
          savedEntity = activeEntity;
          savedSubIndex = activeSubIndex;
        } else {
          savedSubIndex = 0;
          savedEntity = 0;
        }
        // x = -1 makes loadMap use the start point from the map header.
        if (!loadMap(-1, 0, 0, false))
          return;
      }
      // Any fade is cancelled before endScene runs auto-start scripts.
      fadeType = -1;
      endScene();
      if ((stateFlags & 0x200) != 0) {
        activeEntity = savedEntity;
        activeSubIndex = savedSubIndex;
        stateFlags &= 0xFFFFFDFF;
      }
      refreshStatus();
    }
  }

	// Field map state, and the drawing of the map screen with its actors, NPCs, events and overlays.
	public static void setEventState(int v) {
		// Sets the map id for the next loadMap; values outside 0..9999 make it fail.
		eventId = v;
	}

	// Rebuilds the image of a slot from its RGB palette, recoloured according to the mode.
	private static void drawMenuBox(int slot, int mode, int r, int g, int b) {
		// The palette is read as RGB byte triples, and value is the luminance (77 R + 151 G + 28
		// B) / 256. Modes: 1 grey, 2 colour plus luminance scaled by r, g, b / 255 and capped at
		// 255, 3 grey tinted by r, g, b, 4 warm grey (1.5, 1 and 0.5 times), 5 inverted, 6 flat r,
		// g, b, others unchanged. Example: red (255, 0, 0) has luminance 76, so mode 1 gives (76,
		// 76, 76).
		if (chipPalettes[slot] == null || tileImages[slot] == null) {
			return;
		}
		int length = chipPalettes[slot].length;
		byte[] result = new byte[length];
		for (int cursor = 0; cursor < length; cursor += 3) {
			short red = ByteUtils.readUnsignedByte(chipPalettes[slot], cursor + 0);
			short green = ByteUtils.readUnsignedByte(chipPalettes[slot], cursor + 1);
			short blue = ByteUtils.readUnsignedByte(chipPalettes[slot], cursor + 2);
			int value = (red * 77 + green * 151 + blue * 28) >> 8;
			int outRed;
			int outGreen;
			int outBlue;
			switch (mode) {
			case 1:
				outRed = value;
				outGreen = value;
				outBlue = value;
				break;
			case 2:
				outRed = MathUtil.min((red + value) * r / 255, 255);
				outGreen = MathUtil.min((green + value) * g / 255, 255);
				outBlue = MathUtil.min((value + blue) * b / 255, 255);
				break;
			case 3:
				outRed = value * r / 255;
				outGreen = value * g / 255;
				outBlue = value * b / 255;
				break;
			case 4:
				outRed = MathUtil.min(value * 3 / 2, 255);
				outGreen = value;
				outBlue = value / 2;
				break;
			case 5:
				// The byte cast keeps 255 - x of ~x, so 255 becomes 0.
				outRed = ~red;
				outGreen = ~green;
				outBlue = ~blue;
				break;
			case 6:
				outRed = r;
				outGreen = g;
				outBlue = b;
				break;
			default:
				outRed = red;
				outGreen = green;
				outBlue = blue;
				break;
			}
			result[cursor + 0] = (byte) outRed;
			result[cursor + 1] = (byte) outGreen;
			result[cursor + 2] = (byte) outBlue;
		}
		if (tileImages[slot] != null) {
			tileImages[slot].recycle();
			tileImages[slot] = null;
		}
		// The image is rebuilt from the original bytes with the new palette, and the stored
		// palette is left untouched. Each call therefore starts from the original colours, not
		// from the previous result.
		tileImages[slot] = Util.loadSpriteWithPalette(chipBytes[slot], result);
	}

	/**
	 * Builds a two-layer character graphic for actor slot from spriteArchive. Layer 0 uses entry
	 * index with palette paletteIndex and layer 1 uses r with palette g; each entry is number * 2
	 * + category * 6 + layer. The group is tagged with kind so a later call for the same kind
	 * takes the same group. A missing entry or no free image slot returns early, and exceptions
	 * are swallowed.
	 */
	private static void drawMenuFrame(int slot, int kind, int category, int index, int paletteIndex, int r, int g) {
		try {
			int paletteMask = 0;
			int pos = 0;
			int labelIdx = actorStates[slot][1];
			// A rebuild happens only when the actor has no group, a group of another kind, or a
			// variant other than 0.
			if (labelIdx == -1 || actorFlags[labelIdx][0] != kind || actorFlags[labelIdx][1] != 0) {
				int imageIndex;
				releaseObject(slot);
				// Prefer the group already tagged with this kind, else the first free one. With
				// neither, nothing is loaded.
				for (imageIndex = 0; imageIndex < 32; ++imageIndex) {
					if (actorFlags[imageIndex][0] == kind) {
						break;
					}
				}
				if (imageIndex == 32) {
					for (imageIndex = 0; imageIndex < 32; ++imageIndex) {
						if (actorFlags[imageIndex][0] == -1) {
							break;
						}
					}
				}
				if (imageIndex != 32) {
					AnimatedSprite sprite = layerImagesB[imageIndex] = Util.loadPlayerAnimation();
					for (int layer = 0; layer < 2; ++layer) {
						int freeIndex;
						for (freeIndex = 0; freeIndex < 32; ++freeIndex) {
							if (actorIds[freeIndex] == -1) {
								break;
							}
						}
						if (freeIndex == 32) {
							return;
						}
						if (layer == 0) {
							paletteMask = paletteIndex;
							pos = index;
						} else if (layer == 1) {
							paletteMask = g;
							pos = r;
						}
						// Example: category 1, index 2, layer 0 selects entry 2 * 2 + 6 + 0 = 10.
						pos = pos * 2 + category * 6 + layer;
						byte[] animData = Util.extractEntry(ActorRegistry.spriteArchive, pos, 0);
						if (animData == null) {
							return;
						}
						chipPalettes[freeIndex + 0] = Util.loadSpriteSet(sprite, tileImages, freeIndex + 0, animData, layer, paletteMask);
						actorIds[freeIndex + 0] = imageIndex;
					}
					actorFlags[imageIndex][0] = kind;
					actorFlags[imageIndex][1] = 0;
					// The share count is set to 1 here rather than incremented as applyMapEvent
					// does.
					actorFlags[imageIndex][2] = 1;
					actorStates[slot][1] = imageIndex;
					slotSprites[slot].copyFrom(layerImagesB[imageIndex]);
					slotSprites[slot + 32].copyFrom(layerImagesB[imageIndex]);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws one 800 x 480 frame. With flags bit 0x100 only some chapters' dialog is drawn.
	 * Otherwise it clears to black and draws either the trial prompt (screen 68) or the map: tile
	 * layer 0, depth-sorted sprites, tile layer 1, spots, labels, talk balloon, status, fade,
	 * flash, message, menu, message boxes, rank panel, and the current chapter's own screen.
	 */
	public static void drawScreen(Painter painter) {
		if ((flags & 0x100) != 0) {
			switch (chapter) {
			case 2:
			case 3:
			case 19:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				DialogManager.drawDialog(painter);
				break;
			default:
				break;
			}
		} else {
			painter.setColor(Renderer.rgb(0, 0, 0));
			painter.fillRectDirect(0, 0, 800, 480);
			if (screenId == 68) {
				BattleCommands.drawWindow(painter, 204, 11, 392, 458, Renderer.rgb(240, 240, 232));
				painter.setColor(Renderer.rgb(240, 240, 232));
				int y = 27;
				if (activeObjects == null) {
					activeObjects = new SceneHolder[2];
				}
				for (int i = 0; i < 12; ++i) {
					if (i == 8 || i == 9) {
						if (activeObjects[i - 8] == null) {
							activeObjects[i - 8] = createButton(i - 8, 204, y - 22, 392, 60);
						}
						activeObjects[i - 8].handleEvent(painter);
					}
					painter.setColor(Renderer.rgb(240, 240, 232));
					painter.drawTextAligned(trialMessages[i], 400, y, 17);
					if (i == 8 || i == 9) {
						y += 30;
					}
					y += 30;
				}
			} else if ((flags & 8) == 0 && tileData2 != null) {
				int[] actor = actorStates[focusIndex];
				// The camera centres on the focused actor, 32 pixels above it, and stays inside
				// the map. Example: actor x 1000 on a 40-tile map gives min(600, 1280 - 800) =
				// 480. A map narrower than the screen gives a negative bound.
				int camX = MathUtil.min(MathUtil.max(actor[24] - 400, 0), mapWidth * 32 - 800);
				int camY = MathUtil.min(MathUtil.max(actor[25] - 240 - 32, 0), mapHeight * 32 - 480);
				int drawCamX;
				int drawCamY;
				int objCamX;
				int objCamY;
				// drawCamX/Y move the tiles, objCamX/Y the sprites, and camX/Y the effects;
				// scrollFlags decides which of them take the shake offset.
				if ((scrollFlags & 1) != 0) {
					drawCamX = camX - shakeOffsetX;
					drawCamY = camY - shakeOffsetY;
				} else {
					drawCamX = camX;
					drawCamY = camY;
				}
				if ((scrollFlags & 2) != 0) {
					objCamX = camX - shakeOffsetX;
					objCamY = camY - shakeOffsetY;
				} else {
					objCamX = camX;
					objCamY = camY;
				}
				if ((scrollFlags & 4) != 0) {
					camX -= shakeOffsetX;
					camY -= shakeOffsetY;
				}
				drawTiles(painter, 0, drawCamX, drawCamY);
				flags &= ~0x40;
				// Place the actor sprites and note the row each one is drawn in.
				for (int i = 0; i < 32; ++i) {
					int[] object = actorStates[i];
					objectDepthRow[i] = -1;
					// Only actors with a graphic, flag 1 and visibility bit 0x1000000 are placed.
					if (object[0] != -1 && object[1] != -1 && (object[21] & 0x1000001) == 0x1000001) {
						int x = object[24] + object[12] - objCamX;
						int y = object[25] + object[13] - objCamY;
						// Actors without flag 4 are set back to the standing sequence every frame.
						if ((object[21] & 4) == 0) {
							object[6] = object[5] + 0;
							placeSlot(i);
						}
						slotSprites[i].setPosition(x, y - object[4]);
						slotSprites[i + 32].setPosition(x, y - object[4]);
						// The row leaves out the y offset [13], so a shifted actor keeps its place
						// in the depth order.
						objectDepthRow[i] = (y - object[13] + 16) / 16;
					}
				}
				for (int i = 0; i < npcCount; ++i) {
					npcDepthRow[i] = -1;
					byte[] info = objectData[activeIndices[i]];
					if (isUsable(info[21]) && isObjectVisible(info)) {
						int[] pos = npcPos[i];
						// Kind 8 rows use cell y + 5, converted to 16-pixel screen rows.
						npcDepthRow[i] = ((pos[1] + 5) * 16 - objCamY) / 16;
					}
				}
				for (int i = 0; i < 32; ++i) {
					eventDepthRow[i] = -1;
					if (i < Util.getUnitCount()) {
						int[] obj = effectSlots[i];
						if ((obj[6] & 1) != 0) {
							eventDepthRow[i] = ((obj[1] + 5) * 16 - objCamY) / 16;
						}
					}
				}
				drawEffects(painter, 0, camX, camY);
				// Draw row by row so that lower rows cover upper ones; side 1 is the upper layer.
				for (int side = 0; side < 2; ++side) {
					// Rows past 34 are never drawn.
					for (int z = 0; z <= 34; ++z) {
						if (side == 0) {
							for (int i = 0; i < npcCount; ++i) {
								if (npcDepthRow[i] == z) {
									byte[] info = objectData[activeIndices[i]];
									int[] pos = npcPos[i];
									int x = pos[0] * 16 - drawCamX;
									int y = pos[1] * 16 - drawCamY - 3;
									int x2 = x + info[3] * 16;
									int y2 = y + info[4] * 16;
									// The unit picture is placed by the object's width and height
									// (bytes 3 and 4) and drawn 32 pixels up and left of that
									// corner.
									drawTile(painter, info[21], x2 - 32, y2 - 32, pos[2]);
								}
							}
							for (int i = 0; i < 29; ++i) {
								if (eventDepthRow[i] == z) {
									int[] obj = effectSlots[i];
									int x = obj[0] * 16 - drawCamX;
									int y = obj[1] * 16 - drawCamY - 3;
									if ((obj[6] & 2) != 0) {
										// A walking unit is shifted by the part of the step
										// already done, [5] out of [4] frames.
										x += dirDx[obj[2]] * 16 * obj[5] / obj[4];
										y += dirDy[obj[2]] * 16 * obj[5] / obj[4];
									}
									drawTile(painter, i, x, y, obj[2]);
								}
							}
						}
						// Slots go from 31 down to 0, so within a row the player in slot 0 is
						// drawn last and covers the rest.
						for (int i = 31; i >= 0; --i) {
							if (objectDepthRow[i] == z) {
								int spriteX = slotSprites[i].x;
								int spriteY = slotSprites[i].y;
								// Sprites more than 72 pixels beyond either side or 120 above or
								// below the screen are skipped.
								if (spriteX >= -72 && spriteX <= 872 && spriteY >= -120 && spriteY <= 600) {
									int[] obj = actorStates[i];
									if ((obj[21] & 1) != 0 && obj[6] != -1) {
										int x = obj[2];
										int y = obj[3];
										// Past the middle of a step (progress * 2 > frames per
										// step), the tiles under the destination decide the layer.
										if (obj[17] == 3 && obj[18] * 2 > obj[9]) {
											x = obj[7];
											y = obj[8];
										}
										for (int j = 0; j < 2; ++j) {
											int surface = 0;
											int tile = getTile(x + j, y);
											// For each of the actor's two columns, code 3 hides
											// that half, code 4 draws it in the second pass over
											// tile layer 1, and other codes draw it in the first
											// pass.
											if (tile != 3) {
												if (tile == 4) {
													surface = 1;
												}
												if (surface == side) {
													slotSprites[j * 32 + i].draw(painter);
												}
											}
										}
									}
								}
							}
						}
						if (side == 0) {
							for (int i = 0; i < objectCount; ++i) {
								byte[] info = objectData[i];
								// Kind 9 objects draw a rectangle from chip sheet 32 + byte 21,
								// starting at cell byte 22 of its 38-column grid, in the row of
								// their bottom edge.
								if (info[5] == 9) {
									byte eventX = info[1];
									byte eventY = info[2];
									byte eventW = info[3];
									byte eventH = info[4];
									if ((eventX + eventW) * 32 >= drawCamX && eventX * 32 < drawCamX + 800
											&& ((eventY + eventH) * 32 - drawCamY) / 16 == z && isObjectVisible(info)) {
										int chipIndex = info[21] + 32;
										int frame = info[22] & 0xff;
										if (tileImages[chipIndex] != null) {
											painter.drawImageRegion(tileImages[chipIndex], eventX * 32 - drawCamX, eventY * 32 - drawCamY,
													frame % 38 * 32, frame / 38 * 32, eventW * 32, eventH * 32);
										}
									}
								}
							}
						}
					}
					if (side == 0) {
						drawTiles(painter, 1, drawCamX, drawCamY);
						drawEffects(painter, 1, camX, camY);
						int orgX = battleState[0] * 32 - drawCamX;
						int orgY = battleState[1] * 32 - drawCamY;
						// A spot with kind 0 draws nothing. Kind k draws heart image 56 + k - 1,
						// lowered by the spot's gauge value.
						if (battleState[4] != -1) {
							for (int i = 0; i < 7; ++i) {
								if (queuedKinds[i] != 0) {
									painter.drawImage(tileImages[queuedKinds[i] + 56 - 1], stepOffX[i] + orgX, stepOffY[i] + orgY + gaugeValues[i]);
								}
							}
						}
						// The cursor shows during stages 2 and 4.
						if (battleState[4] == 2 || battleState[4] == 4) {
							cursorSprite.setPosition(orgX + stepOffX[battleState[2]], orgY + stepOffY[battleState[2]]);
							cursorSprite.draw(painter);
						}
					}
					drawEffects(painter, side + 2, camX, camY);
				}
				// Names and status icons above the actors.
				for (int i = 0; i < 32; ++i) {
					int[] obj = actorStates[i];
					if (obj[0] != -1 && (obj[21] & 0x1000001) == 0x1000001) {
						// Flag 0x20 draws label text [23] with a one-pixel black shadow. Otherwise
						// a nonzero [23] draws frame [23] - 1 of the 34 x 36 emotion icons.
						if ((obj[21] & 0x20) != 0) {
							int spriteX = slotSprites[i].x;
							int spriteY = slotSprites[i].y - 92;
							painter.setColor(Renderer.rgb(0, 0, 0));
							painter.drawTextAligned(PartyData.labels[obj[23]], spriteX + 1, spriteY + 1, 17);
							painter.setColor(Renderer.rgb(255, 255, 255));
							painter.drawTextAligned(PartyData.labels[obj[23]], spriteX, spriteY, 17);
						} else if (obj[23] != 0) {
							int spriteX = slotSprites[i].x + 3;
							int spriteY = slotSprites[i].y - 92;
							painter.drawImageRegion(tileImages[38], spriteX, spriteY, (obj[23] - 1) * 34, 0, 34, 36);
						}
					}
				}
				// Find what the player faces and mark it with a balloon.
				if (chapter == 0 && pendingEvent == -1) {
					int[] targetX = new int[2];
					int[] targetY = new int[2];
					int objectIndex = -1;
					if (tileData != null) {
						int[] player = actorStates[0];
						int npcFacingX = dirDx[player[5]];
						int npcFacingY = dirDy[player[5]];
						// Cells the player faces: the two cells below or above its two columns,
						// one cell right of its right column, or one cell left of its left column.
						switch (player[5]) {
						case 0:
						case 1:
							targetX[0] = player[2] + 0;
							targetY[0] = player[3] + npcFacingY;
							targetX[1] = player[2] + 1;
							targetY[1] = player[3] + npcFacingY;
							break;
						case 2:
							targetX[0] = player[2] + 2;
							targetY[0] = player[3];
							targetX[1] = -1;
							break;
						case 3:
							targetX[0] = player[2] - 1;
							targetY[0] = player[3];
							targetX[1] = -1;
							break;
						default:
							break;
						}
						search: for (int k = 0; k < 2; ++k) {
							if (targetX[k] >= 0 && targetX[k] < mapWidth2 && targetY[k] >= 0 && targetY[k] < mapHeight2) {
								int obsValue;
								// Look across counters and similar tiles.
								for (obsValue = getTile(targetX[k], targetY[k]); obsValue == 2 || obsValue == 7; obsValue = getTile(targetX[k], targetY[k])) {
									// Each code 2 or 7 cell extends the reach one cell further;
									// leaving the map drops this cell.
									targetX[k] += npcFacingX;
									targetY[k] += npcFacingY;
									if (targetX[k] < 0 || targetX[k] >= mapWidth2 || targetY[k] < 0 || targetY[k] >= mapHeight2) {
										obsValue = -1;
										break;
									}
								}
								if (obsValue != -1) {
									int gotoX = targetX[k];
									int gotoY = targetY[k];
									int actorIndex;
									for (actorIndex = 0; actorIndex < 32; ++actorIndex) {
										int[] obj = actorStates[actorIndex];
										if (actorIndex == 0 || obj[0] == -1 || (obj[21] & 8) == 0 || !isObjectVisible(objectData[obj[22]])) {
											continue;
										}
										boolean flag = false;
										if (obj[1] != -1) {
											// Actors with a graphic match when the cell is within
											// two columns and three rows around them. Actors
											// without one match on their object rectangle.
											if (obj[2] >= gotoX - 1 && obj[2] <= gotoX && obj[3] >= gotoY - 1 && obj[3] <= gotoY + 1) {
												flag = true;
											}
										} else {
											byte[] info = objectData[obj[22]];
											int objX = info[1] * 2;
											int objX2 = info[3] * 2 + objX;
											int objY = info[2] * 2;
											int objY2 = info[4] * 2 + objY;
											if (gotoX >= objX && gotoX < objX2 && gotoY >= objY && gotoY < objY2) {
												flag = true;
											}
										}
										if (flag) {
											break;
										}
									}
									if (actorIndex < 32) {
										// An actor in the middle of a step is not offered.
										if (actorStates[actorIndex][17] != 3) {
											objectIndex = actorIndex;
											break search;
										}
									} else {
										// Kind 8 objects match on a strip two rows tall starting
										// byte 4 rows below them, byte 3 tiles wide.
										for (int i = 0; i < npcCount; ++i) {
											int[] pos = npcPos[i];
											byte[] info = objectData[activeIndices[i]];
											if (isUsable(info[21])) {
												int minX = pos[0];
												int maxX = info[3] * 2 + minX;
												int minY = pos[1] + info[4];
												if (gotoX >= minX && gotoX < maxX && gotoY >= minY && gotoY < minY + 2 && isObjectVisible(info)) {
													objectIndex = i + 32;
													break search;
												}
											}
										}
									}
								}
							}
						}
					} else {
						objectIndex = -1;
					}
					if (objectIndex >= 0) {
						boolean isNPC;
						int dataId;
						int labelX;
						int baseY;
						if (objectIndex >= 32) {
							objectIndex -= 32;
							isNPC = true;
							dataId = 0;
							int[] pos = npcPos[objectIndex];
							labelX = pos[0] * 16 - drawCamX + 32;
							baseY = pos[1] * 16 - drawCamY - 3;
						} else {
							isNPC = false;
							dataId = actorStates[objectIndex][1];
							if (dataId >= 0) {
								dataId = actorFlags[dataId][0];
							}
							labelX = actorStates[objectIndex][24] + actorStates[objectIndex][12] - objCamX;
							baseY = actorStates[objectIndex][25] + actorStates[objectIndex][13] - objCamY - actorStates[objectIndex][4];
						}
						labelX += 3;
						int labelY = baseY - 92;
						int playerX = actorStates[0][24] + actorStates[0][12] - objCamX;
						int playerY = actorStates[0][25] + actorStates[0][13] - objCamY - actorStates[0][4];
						int iconX = playerX + 3;
						int iconY = playerY - 92;
						int frameRow;
						// An actor whose graphic id is above 0 gets the animated balloon over
						// itself. Anything else shows frame 0 over the player.
						if (!isNPC && dataId > 0) {
							frameRow = idleFrame / 4 % 4 + 1;
							idleFrame = ++idleFrame % 16;
							iconX = labelX;
						} else {
							frameRow = 0;
							labelY = iconY;
						}
						painter.drawImageRegion(tileImages[38], iconX, labelY, frameRow * 34, 0, 34, 36);
					} else {
						idleFrame = 0;
					}
				}
				if (chapter == 0) {
					drawPartyStatus(painter, false);
					if (musicOn) {
						BattleCommands.drawDialog(painter);
					}
				}
				if (chapter == 0 && !ActorRegistry.townLabelHidden) {
					// The visited town's name while another's save is shown, else the player's own.
					String number = "" + (ShopState.listItemDecoder.title != null ? ShopState.listItemDecoder.title : PartyData.labelText);
					String text = number + "\u30bf\u30a6\u30f3";
					BattleCommands.drawWindow(painter, 12, 12, ActorRegistry.font.measureText(text) + 32, 56, Renderer.rgb(240, 240, 232));
					painter.drawTextAligned(text, 28, 28, 20);
				}
				int fadeAlpha = 255;
				if (fadeType != -1) {
					// While fading, alpha is cursorX * 255 / cursorY, and a finished type 0 fade
					// stays opaque. Example: type 1 with cursorY 6 and cursorX 3 gives 127.
					painter.setColor(Renderer.argb(fadeColor >> 16 & 0xff, fadeColor >> 8 & 0xff, fadeColor & 0xff,
							(fadeType == 1 || cursorX != cursorY) && cursorY != 0 ? cursorX * 255 / cursorY : fadeAlpha));
					painter.fillRectDirect(0, 0, 800, 480);
				}
				// The flash covers only odd counts, so it blinks counter2 / 2 times.
				if (counter2 > 0 && (counter2 & 1) == 1) {
					painter.setColor(effectId);
					painter.fillRectDirect(0, 0, 800, 480);
				}
				drawNameplate(painter);
				drawMenu(painter);
				drawMessageLines(painter);
				drawChoices(painter);
				// Sub-screen chapters draw their own screen over the map.
				switch (chapter) {
				case 2:
				case 3:
				case 19:
				case 21:
				case 25:
				case 26:
				case 27:
				case 28:
					DialogManager.drawDialog(painter);
					break;
				case 4:
					MenuState.queueMessage(painter);
					break;
				case 5:
					AlchemyController.postEvent(painter);
					break;
				case 6:
					CombineController.draw(painter);
					break;
				case 7:
					BattleFlow.dispatchPacket(painter);
					break;
				case 8:
					ArenaBattle.draw(painter);
					break;
				case 9:
					MonsterShop.draw(painter);
					break;
				case 10:
					ShopController.dispatchEvent(painter);
					break;
				case 11:
					BattleCommands.drawDialog(painter);
					break;
				case 12:
					BattleCommands.drawDialog(painter);
					break;
				case 13:
					BattleCommands.drawDialog(painter);
					break;
				case 14:
					BuildingController.dispatchPacket(painter);
					break;
				case 16:
					MonsterSelectScene.draw(painter);
					break;
				case 17:
					MonsterShop.draw(painter);
					break;
				case 20:
					QuestOrderScreen.draw(painter);
					break;
				case 22:
					BattleSetup.render(painter);
					break;
				case 23:
				case 24:
					BattleCommands.drawDialog(painter);
					DialogManager.drawDialog(painter);
					break;
				case 29:
					BattleCommands.drawDialog(painter);
					if (!BattleCommands.isActive()) {
						DialogManager.drawDialog(painter);
					}
					break;
				case 30:
					BattleCommands.drawDialog(painter);
					break;
				case 31:
					ArenaBattle.draw(painter);
					break;
				case 32:
					ArenaBattle.draw(painter);
					break;
				case 33:
					DuelFlowController.showError(painter);
					break;
				default:
					break;
				}
			}
		}
	}

	private static void drawEffects(Painter painter, int layer, int camX, int camY) {
		// Draws the active channels of one layer: 0 after tile layer 0, 1 after tile layer 1, 2
		// and 3 after each depth pass.
		for (int i = 0; i < 16; ++i) {
			if (chipSets[i].active && channelSlots[i][5] == layer) {
				// A channel whose first end uses screen pixels (anchor 2) is not moved by the
				// camera.
				if (channelSlots[i][0] != 2) {
					chipSets[i].moveBy(-camX, -camY);
				}
				chipSets[i].draw(painter);
			}
		}
	}

	private static void drawTile(Painter painter, int idx, int x, int y, int dir) {
		// Draws a party unit's 64 x 64 frame from its portrait when any part is on screen. Facing
		// 0 reads from x 0, facing 1 from 256, facing 2 from 128, and facing 3 reads facing 2's
		// frames mirrored; frameCounter / 4 % 2 alternates two frames 64 pixels apart.
		int frameX = 128;
		// Indexes from 29 on go through the lookup table; 255 there means nothing to draw.
		if (idx >= 29) {
			if (Util.getIntArray()[idx - 29] == 255) {
				return;
			}
			idx = Util.getIntArray()[idx - 29];
		}
		if (Util.getUnits()[idx].portrait != null && x + 64 >= 0 && x < 800 && y + 64 >= 0 && y < 480) {
			int flip;
			switch (dir) {
			case 0:
				flip = 0;
				frameX = 0;
				break;
			case 1:
				frameX = 256;
				flip = 0;
				break;
			case 2:
				flip = 0;
				break;
			case 3:
				flip = 1;
				break;
			default:
				flip = 0;
				frameX = 0;
				break;
			}
			painter.drawImageRegionAligned(Util.getUnits()[idx].portrait, x, y, frameX + frameCounter / 4 % 2 * 64, 0, 64, 64, 20, flip);
		}
	}

	public static void drawText(Painter painter, String text, int x, int y, int align, int info, int style) {
		// Forwards with flag false: align becomes the base colour, info the line spacing and style
		// the alignment bits.
		drawFormattedText(painter, text, x, y, align, false, info, style);
	}

    /*
     * Static state for the field screen: formatted text drawing, the party status panel, the loaded
     * string tables and the bit flags read and written by checkOption.
     */
    // Inline tags: <Cx> sets the colour, <Ix n> draws an icon, <Nx n> inserts generated text.
    public static void drawFormattedText(Painter painter, String text, int x, int y, int color, boolean flag, int lineSpacing, int alignFlags) {
        // alignFlags value 1 measures each line and starts it at x minus half its width; without
        // it lines start at x, because the widths stay 0. Value 2 lifts the block by half its
        // height. flag selects the next icon sheet (index + 1), and each newline restores the base
        // colour.
        int lines = 1;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                lines++;
        int lineWidths[] = new int[lines];
        if ((alignFlags & 1) != 0)
            measureText(text, lineWidths, lines);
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
                    curX += ActorRegistry.font.measureText(seg);
                }
                inTag = true;
                segStart = i;
            } else if (ch == '>' && inTag) {
                if (i > segStart + 2) {
                    char type = text.charAt(segStart + 1);
                    char code = text.charAt(segStart + 2);
                    if (type == 'C') {
                        // Colour codes are letters: B blue, G green, R red, W white, N back to the
                        // base colour, C cyan, K black, M magenta, T the window text colour.
                        // Unknown letters keep the current colour.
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
                                srcX = (param % 17) * 24;
                                srcY = (param / 17) * 24;
                                srcW = 24;
                                break;

                            case 83:
                                idx = 8;
                                srcW = 12 * param;
                                srcX = 48;
                                break;

                            default:
                                break;
                        }
                        if (idx != -1 && ActorRegistry.images[idx + (flag ? 1 : 0)] != null) {
                            painter.drawImageRegion(ActorRegistry.images[idx + (flag ? 1 : 0)], curX, curY, srcX, srcY, srcW, 24);
                            curX += srcW;
                        }
                    } else if (type == 'N') {
                        int numArg = 0;
                        // Only M, G and V tags carry a number to parse.
                        if (code == 77 || code == 71 || code == 86)
                            numArg = Integer.parseInt(text.substring(segStart + 3, i));
                        String info = buildInfoText(code, numArg);
                        if (info.compareTo("") != 0) {
                            painter.setColor(curColor);
                            painter.drawText(info, curX, curY);
                            curX += ActorRegistry.font.measureText(info);
                        }
                    }
                }
                inTag = false;
                segStart = i + 1;
            } else if (ch == '\n' && !inTag) {
                int end = i;
                if (i > segStart && text.charAt(i - 1) == '\r')
                    end--;
                if (end > segStart) {
                    String seg = text.substring(segStart, end);
                    painter.setColor(curColor);
                    painter.drawText(seg, curX, curY);
                }
                lineIndex++;
                // The next line starts at its own centred offset, in the base colour.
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
        // Draws the status readout right to left from curX: counter 1 and counter 0 when nonzero,
        // extra tickets when nonzero, the slot 1 value, then stamina, each with glyphs from image
        // 10. When buttons sit on the left (getButtonSideX 1), the start comes from the summed
        // widths so the block fits at the left edge. flag true centres the block at y 224.
        if (highlight == -1)
            return;
        int curX = 768;
        int curY = 6;
        Sprite sprite = ActorRegistry.images[10];
        if (Util.getButtonSideX() == 1) {
            curX = countDigits(PartyData.getSlotValue(1)) * 16 + 16 + 16 + countDigits(PartyData.stamina) * 16 + 16;
            int secondary = PartyData.extraTickets;
            if (secondary != 0) {
                curX += 16;
                curX += countDigits(secondary) * 16 + 32 + 16 + 16;
            }
            int value0 = ActorRegistry.counters.getValue(0);
            if (value0 != 0) {
                curX += countDigits(value0) * 16 + 32 + 16;
            }
            int value1 = ActorRegistry.counters.getValue(1);
            if (value1 != 0)
                curX += countDigits(value1) * 16 + 32 + 16;
        }
        if (flag) {
            curY = 224;
            curX = countDigits(PartyData.getSlotValue(1)) * 16 / 2 + 400 + 8 + countDigits(PartyData.stamina) * 16 / 2;
            int secondary = PartyData.extraTickets;
            if (secondary != 0) {
                curX += 8;
                curX += countDigits(secondary) * 16 / 2 + 16 + 8 + 8;
            }
            int value0 = ActorRegistry.counters.getValue(0);
            if (value0 != 0) {
                curX += countDigits(value0) * 16 / 2 + 16 + 8;
            }
            int value1 = ActorRegistry.counters.getValue(1);
            if (value1 != 0)
                curX += countDigits(value1) * 16 / 2 + 16 + 8;
        }
        // the highlighted value blinks
        int value1 = ActorRegistry.counters.getValue(1);
        if (value1 != 0) {
            // highlight 4, 3, 2 and 1 blink counter 1, counter 0, tickets and stamina; the number
            // is hidden while (level & 15) < 7.
            if (highlight != 4 || (level & 0xf) >= 7) {
                drawNumber(painter, curX, curY, value1);
            }
            curX -= countDigits(value1) * 16;
            painter.drawImageRegion(sprite, curX, curY, 224, 0, 16, 32);
            curX -= 32;
            painter.drawImageRegion(sprite, curX, curY, 320, 0, 32, 32);
            curX -= 16;
        }
        int value0 = ActorRegistry.counters.getValue(0);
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
        int secondary = PartyData.extraTickets;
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
        // The slot 1 value never blinks.
        int hmp = PartyData.getSlotValue(1);
        drawNumber(painter, curX, curY, hmp);
        curX -= countDigits(hmp) * 16;
        painter.drawImageRegion(sprite, curX, curY, 272, 0, 16, 32);
        curX -= 16;
        int primary = PartyData.stamina;
        if (highlight != 1 || (level & 0xf) >= 7) {
            drawNumber(painter, curX, curY, primary);
        }
        curX -= countDigits(primary) * 16;
        painter.drawImageRegion(sprite, curX, curY, 224, 0, 16, 32);
        painter.drawImageRegion(sprite, curX - 16, curY, 0, 0, 32, 32);
    }

    public static void setText(String message) {
        // Opens the window on generated text: delay 1000 makes getTextLine read fullText, and bit
        // 8 (skipping) is cleared. screenId is left alone, so callers set it to 0 themselves to
        // wait.
        active = 1;
        delay = 1000;
        minDistance = 0;
        menuDelay = 0;
        finished = false;
        fullText = message;
        textLimit = 1000;
        stateFlags &= -9;
        currentText = getTextLine(textLimit, 0);
    }
    public static void reset(boolean keepVuejams) {
        // Clears state before loadFieldData. keepVuejams sets 0x200 so the running script is
        // restored after the load; otherwise no script is pending.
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
        for (int i = 0; i <= 0; i++)
            boolBits[i] = 0;
    }

    public static void loadStrings(byte archive[]) {
        // Entry 0 of kind 0 holds the chip sheet names: an int count, then count + 1 int offsets
        // from byte 4, each string running to the next offset. Kind 1 entries 0..4, while present,
        // hold the name groups in the same layout. Example: offsets 12, 20, 26 give strings of 8
        // and 6 bytes.
        int offset = 0;
        labels = null;
        labels = null;
        labelCount = 0;
        for (int i = 0; i < 5; i++) {
            chipNameGroups[i] = null;
            chipNameGroups[i] = null;
            chipCounts[i] = 0;
        }
        byte data[] = Util.extractEntry(archive, offset, 0);
        int count = ByteUtils.readInt(data, 0);
        labels = new String[count];
        labelCount= count;
        for (int j = 0; j < count; j++) {
            int begin = ByteUtils.readInt(data, offset + 4 + j * 4);
            int len = ByteUtils.readInt(data, offset + 4 + (j + 1) * 4) - begin;
            labels[j] = ServerUtil.decodeSjis(data, begin, len);
        }

        for (int id = 0; id < 5 && Util.entryLength(archive, id, 1) > 0; id++) {
            data = Util.extractEntry(archive, id, 1);
            int count2 = ByteUtils.readInt(data, offset);
            chipNameGroups[id] = new String[count2];
            chipCounts[id]= count2;
            for (int j = 0; j < count2; j++) {
                int begin = ByteUtils.readInt(data, offset + 4 + j * 4);
                int len = ByteUtils.readInt(data, offset + 4 + (j + 1) * 4) - begin;
                chipNameGroups[id][j] = ServerUtil.decodeSjis(data, begin, len);
            }

        }

    }

    // cond: 0 = clear, 1 = set, 2 = toggle, 3 = test
    public static boolean checkOption(int type, int argIdx, int cond) {
        // Types 0, 1, 2 and 5 (flag 1) are bit arrays: flag n is bit n % 32 of int n / 32.
        // Example: type 0 flag 40 is bit 8 of flagsBuffer[1]. The other types read or write game
        // state directly, and mostly answer only a test; type 5 flag 2 returns
        // ShopState.statusFlag for any cond.
        int bitArray[] = null;
        switch (type) {
            case 1:
                bitArray = boolBits;
                break;

            case 0:
                bitArray = flagsBuffer;
                // A change to a saved flag marks record 11 dirty unless flagBits bit 1 suppresses
                // it.
                if (cond != 3 && (flagBits & 1) == 0)
                    ActorRegistry.markDirty(11);
                break;

            case 2:
                bitArray = switchBits;
                if (cond != 3 && (flagBits & 1) == 0)
                    ActorRegistry.markDirty(11);
                break;

            case 5:
                switch (argIdx) {
                    case 1:
                        bitArray = extraBits;
                        break;

                    case 2:
                        return ShopState.statusFlag;

                    case 0:
                        if (cond == 3)
                            return !ActorRegistry.guestMode;
                        return false;
                }
                break;

            case 7:
                if (cond == 3 && argIdx == 0) {
                    return ActorRegistry.isTrial();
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
                        // Flag 0 is true when the day number of the stored date equals a positive
                        // limit: ShopState.tempCount, or PartyData.adjustment in guest mode.
                        byte data[] = Util.readNativeBytes(18, 8);
                        if (data == null)
                            return false;
                        int today = Util.toDays(ByteUtils.readInt(data, 0));
                        int taskLimit = (!ActorRegistry.guestMode ? ShopState.tempCount : PartyData.adjustment);
                        if (taskLimit <= 0)
                            return false;
                        return taskLimit == today;

                    case 2:
                        // Flag 2 is true when any of the eight result slots has a positive total.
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
                            return ActorRegistry.pendingCount > 0;

                        case 1:
                            return (ActorRegistry.modeFlags & 0x7f) == 1;

                        case 0:
                            return (ActorRegistry.modeFlags & 0x7f) == 2;

                        case 3:
                            return Util.isVibrationEnabled();
                    }
                return false;

            case 3:
                // Type 3 toggles live in ActorRegistry.toggles; every change marks record 3 dirty.
                switch (cond) {
                    case 1:
                        ActorRegistry.toggles[argIdx] = 1;
                        ActorRegistry.markDirty(3);
                        break;

                    case 0:
                        ActorRegistry.toggles[argIdx] = 0;
                        ActorRegistry.markDirty(3);
                        break;

                    case 2:
                        ActorRegistry.toggles[argIdx] ^= 1;
                        ActorRegistry.markDirty(3);
                        break;

                    case 3:
                        return (ActorRegistry.toggles[argIdx] & 1) != 0;

                    default:
                        ActorRegistry.markDirty(3);
                        break;
                }
                return false;

            default:
                return false;
        }
        if (argIdx >= 0 && argIdx < sizes[type]) {
            int flag = 1 << argIdx % 32;
            int dword = argIdx / 32;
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
	 * Loads map eventId from Field/map/pk.dat and rebuilds all map state. x, y and direction place
	 * the player (x -1 uses the header's start), and dontClearNpcs keeps actor state for a reload.
	 * It returns false, showing an error, when the id is out of range, missing from idx.dat or
	 * fails to parse. On success it clears bits 0x10 and 0x20 and sets loaded.
	 */
	private static boolean loadMap(int x, int y, int direction, boolean dontClearNpcs) {
		int i, j, k;
		byte[] btmp2;
		int[] countFlags = new int[10];
		if (eventId < 0 || eventId > 9999) {
			return false;
		}

		// Maps 10 and 30 use load mode 1; all others use 0.
		if(eventId == 10 || eventId == 30){
			ActorRegistry.setLoadMode(1);
		}else{
			ActorRegistry.setLoadMode(0);
		}
		
		try {
			clearMessage();
			tileData = null;
			tileData2 = null;
			objectData = null;
			npcFrames = null;
			npcScripts = null;
			activeEntity = -1;
			counter2 = 0;
			fadeType = -1;
			// Before the new map is read, message boxes are freed, shake and camera scroll
			// stopped, party and unit pictures hidden, and slots 32-37 released.
			for (i = 0; i < 10; i++) {
				animTracks[i][0] = -1;
			}
			activeNpc = -1;
			highlight = 0;
			resetCursor();
			for (i = 0; i < 2; i++) {
				for (j = 0; j < 6; j++) {
					cameraPos[i][j] = 0;
				}
			}
			for (i = 0; i < 32; i++) {
				npcPos[i][6] = 0;
			}
			for (i = 0; i < 32; i++) {
				effectSlots[i][6] = 0;
			}
			for (i = 0; i < 2; i++) {
				releaseSlot(i + 32);
			}
			for (i = 0; i < 4; i++) {
				releaseSlot(i + 34);
			}
			ByteUtils.collectGarbage();

			byte[] idx = ActorRegistry.loadFile("Field/map/idx.dat");// 맵들의 idx가 들어있음 mapping idx
			int mapCount = ByteUtils.readShort(idx, 0) & 0xFFFF;

			boolean mapMissing = true;
			// j ends as the position of eventId in idx.dat; pk.dat uses the same entry order.
			for (j = 0; j < mapCount; j++) {
				if (eventId == (ByteUtils.readShort(idx, (j << 1) + 2) & 0xFFFF)) {
					mapMissing = false;
					break;
				}
			}
			if (mapMissing) {
				ActorRegistry.showError("マップの読み込みに失敗しました。");
				return false;
			}

			byte[] mapData = Util.extractEntry(ActorRegistry.loadFile("Field/map/pk.dat"), j, 0);
			// Header: bytes 0 and 1 chip sheet ids (255 none), 4 extra sheet count + 1, 5 and 6
			// size in tiles, 9 mode, 10-13 start cell, 14 start facing, 17 object count. Tile data
			// starts at 18.
			mapWidth = ByteUtils.readUnsignedByte(mapData, 5);
			mapHeight = ByteUtils.readUnsignedByte(mapData, 6);
			mapWidth2 = mapWidth * 2;
			mapHeight2 = mapHeight * 2;
			lastMode = ByteUtils.readByte(mapData, 9);
			objectCount = ByteUtils.readUnsignedByte(mapData, 17);

			short tileIds[] = new short[2];
			for (i = 0; i < 2; i++) {
				tileIds[i] = ByteUtils.readUnsignedByte(mapData, i + 0);
				if (tileIds[i] == 255) {
					continue;
				} else {
					// An id past the label table falls back to sheet 0.
					if (tileIds[i] >= labelCount) {
						tileIds[i] = 0;
					}
					btmp2 = ActorRegistry.loadFile("Field/chip/" + labels[tileIds[i]]);
					if (btmp2 != null) {
						chipBytes[i + 32] = btmp2;
						if (tileImages[i + 32] != null) {
							tileImages[i + 32].recycle();
							tileImages[i + 32] = null;
						}
						ByteUtils.collectGarbage();
						tileImages[i + 32] = Util.loadSprite(chipBytes[i + 32]);
						chipPalettes[i + 32] = null;
						chipPalettes[i + 32] = Util.extractPalette(chipBytes[i + 32]);
					}
				}
			}
			int dx = ByteUtils.readUnsignedByte(mapData, 4)
					- 1;
			// Each extra sheet is chosen by a party flag. A flag value n > 0 loads name n - 1 of
			// its group, clamped to the last name; a flag of 0 leaves the released slot empty.
			if (dx > 0) {
				for (i = 0; i < dx; i++) {
					if (PartyData.getFlag(animFrames2[i]) != 0) {
						int flagValue = PartyData.getFlag(animFrames2[i]) - 1;
						if (flagValue >= chipCounts[animFrames2[i]]) {
							flagValue = chipCounts[animFrames2[i]] - 1;
						}
						btmp2 = ActorRegistry.loadFile("Field/chip/"
								+ chipNameGroups[animFrames2[i]][flagValue]);
						if (btmp2 != null) {
							chipBytes[i + 34] = btmp2;
							if (tileImages[i + 34] != null) {
								tileImages[i + 34].recycle();
								tileImages[i + 34] = null;
							}
							tileImages[i + 34] = Util.loadSprite(chipBytes[i + 34]);
							chipPalettes[i + 34] = null;
							chipPalettes[i + 34] = Util.extractPalette(chipBytes[i + 34]);
						}
					}
				}
			}

			tileData = new byte[mapWidth2 * mapHeight2];

			tileData2 = new short[2][mapWidth * mapHeight];
			int offset = 18;

			// each entry packs two 13-bit tile ids
			for (i = 0; i < mapWidth * mapHeight; i++) {
				// Example: the int 0x4002 gives layer 0 id 2 and layer 1 id 2, since 0x4002 >> 13
				// is 2.
				int value = ByteUtils.readInt(mapData, offset);
				tileData2[0][i] = (short) (value & 0x1FFF);
				tileData2[1][i] = (short) ((value >> 13) & 0x1FFF);
				offset += 4;
			}
			// each byte packs two 4-bit values
			for (i = 0; i < mapWidth2 * mapHeight2; i += 2, offset++) {
				// The high nibble comes first: byte 0x3A gives codes 3 and then 10.
				tileData[i + 0] = (byte) ((mapData[offset] & 0xF0) >> 4);
				tileData[i + 1] = (byte) (mapData[offset] & 0x0F);
			}

			// 1444 bytes give the animation kinds of all 2888 tile ids of the first two sheets.
			for (i = 0; i < 2888; i += 2, offset++) {
				tileAttributes[i + 0] = (byte) ((mapData[offset] & 0xF0) >> 4);
				tileAttributes[i + 1] = (byte) (mapData[offset] & 0x0F);
			}

			// A fresh load clears type 1 flags and every actor, then places the player.
			if (dontClearNpcs == false) {

				for (i = 0; i <= 0; i++) {
					boolBits[i] = 0;
				}

				for (i = 0; i < 32; i++) {
					int[] npcState = actorStates[i];
					npcState[0] = -1;
					npcState[11] = 0;
					npcState[12] = 0;
					npcState[13] = 0;
					npcState[23] = 0;
				}
				if (x != -1) {
					actorStates[0][2] = x;
					// y is stored one higher than the map value; the reload paths pass [3] - 1 to
					// undo this.
					actorStates[0][3] = y + 1;
					actorStates[0][5] = direction;
				} else {
					actorStates[0][2] = ByteUtils.readShort(mapData, 10);
					actorStates[0][3] = ByteUtils
							.readShort(mapData, 12) + 1;
					actorStates[0][5] = ByteUtils.readUnsignedByte(
							mapData, 14);
				}

				// Player: id 125, one frame per step, movement type 4 (driven by input), flags 15.
				actorStates[0][0] = 125;
				actorStates[0][9] = 1;
				actorStates[0][14] = 4;
				actorStates[0][17] = 0;
				actorStates[0][18] = 0;
				actorStates[0][21] = 15;

				focusIndex = 0;
				for (i = 0; i < 3; i++) {
					extraSlots[i][0] = -1;
				}

				// Effect channels used by the previous map are cleared.
				for (i = 0; i < 16; i++) {
					ResultTable std = chipSets[i];
					if (std.dirty) {
						std.clear();
					}
				}
			}

			if (lastMode != ActorRegistry.currentMode) {
				ActorRegistry.changeMode(lastMode);
			}

			actorStates[0][21] |= 0x1000000;

			// 플레이어를 설정한다.
			drawMenuFrame(0, 222,
					PartyData.sex, PartyData.faceIndex, PartyData.hairIndex,
					PartyData.bodyIndex, PartyData.bodyColorIndex);
			placeSlot(0);
			npcCount = 0;
			battleState[4] = -1;
			// countFlags holds the next slot number for each kind; actors start at 1 because slot
			// 0 is the player.
			countFlags[0] = 1;
			if (objectCount > 0) {
				objectData = new byte[objectCount][34];
				npcFrames = new int[objectCount];
				npcScripts = new byte[objectCount][][];
				for (i = 0; i < objectCount; i++) {
					ByteUtils.copyArray(objectData[i], 0, mapData,
							offset, 33);

					// Kind 2 takes its numbers from the kind 0 counter.
					int npcCategory = objectData[i][5];
					if (npcCategory == 2) {
						npcCategory = 0;
					}
					// Byte 33 records the number before checkEventFlag advances it.
					objectData[i][33] = (byte) countFlags[npcCategory];
					countFlags[npcCategory] = checkEventFlag(i,
							countFlags[npcCategory], dontClearNpcs);

					offset += 33;
					// A script is a short command count, then each command as an opcode byte, a
					// length byte and the payload. It is stored as opcode plus payload; for
					// example bytes 05 02 aa bb become [05, aa, bb].
					npcFrames[i] = ByteUtils.readShort(mapData, offset);
					offset += 2;
					npcScripts[i] = new byte[npcFrames[i]][];
					for (j = 0; j < npcFrames[i]; j++) {
						npcScripts[i][j] = new byte[mapData[offset + 1] + 1];
						npcScripts[i][j][0] = mapData[offset];
						ByteUtils.copyArray(npcScripts[i][j], 1, mapData,
								offset + 2, mapData[offset + 1]);
						offset += mapData[offset + 1] + 2;
					}
				}
			}
			// Saved blocks: a count, then per block x, y, width and height bytes, the tile ints
			// and the collision nibbles.
			groupCount = ByteUtils.readUnsignedByte(mapData, offset++);
			mapRegions = new int[groupCount][4];
			objectTiles = new short[groupCount][2][];
			objectPixels = new byte[groupCount][];
			for (i = 0; i < groupCount; i++) {
				mapRegions[i][0] = ByteUtils
						.readUnsignedByte(mapData, offset++);
				mapRegions[i][1] = ByteUtils
						.readUnsignedByte(mapData, offset++);
				short spriteWidth = ByteUtils
						.readUnsignedByte(mapData, offset++);
				short spriteHeight = ByteUtils.readUnsignedByte(
						mapData, offset++);
				mapRegions[i][2] = spriteWidth;
				mapRegions[i][3] = spriteHeight;
				for (j = 0; j < 2; j++) {
					objectTiles[i][j] = new short[spriteWidth
							* spriteHeight];
				}
				objectPixels[i] = new byte[(spriteWidth * 2) * (spriteHeight * 2)];
				for (j = 0; j < spriteHeight; j++) {
					for (k = 0; k < spriteWidth; k++) {
						int value = ByteUtils.readInt(mapData, offset);
						objectTiles[i][0][j * spriteWidth + k] = (short) (value & 0x1FFF);
						objectTiles[i][1][j * spriteWidth + k] = (short) ((value >> 13) & 0x1FFF);
						offset += 4;
					}
				}
				int width1 = spriteWidth * 2;
				int height1 = spriteHeight * 2;
				for (j = 0; j < height1; j++) {
					for (k = 0; k < width1; k += 2, offset++) {
						objectPixels[i][j * width1 + k + 0] = (byte) ((mapData[offset] & 0xF0) >> 4);
						objectPixels[i][j * width1 + k + 1] = (byte) (mapData[offset] & 0x0F);
					}
				}
			}
			// Pixel positions are cell * 16 + 16. Actors without a graphic get sequence -1.
			for (i = 0; i < 32; i++) {
				int[] npcState = actorStates[i];
				if (npcState[0] != -1) {
					npcState[24] = npcState[2] * 16 + 16;
					npcState[25] = npcState[3] * 16 + 16;
					if (npcState[1] == -1) {
						npcState[6] = -1;
					} else {
						placeSlot(i);
					}
				}
			}

			cachedBuffer = null;
			stateFlags &= 0xffffffcf;
			fadeCounter = 0;
			fadeTimer = 0;
			loaded = true;
			fadeState = 7;
			return true;
		} catch (Exception e) {
			ActorRegistry.showError("マップの読み込みに失敗しました。");
			return false;
		}
	}

	/**
	 * ゲームの状態条件(フラグ、スイッチ)を判定します。
	 * 
	 * @param type
	 *            condition type
	 * @param data
	 *            source of event data
	 * @param offset
	 *            offset to read the condition from
	 * @param type3
	 *            actor id the condition is evaluated for
	 * @return whether the condition holds
	 */
	private static boolean checkEventCondition(int type, byte[] data,
			int offset, int type3) {
		// Type 1 tests a flag, type 2 a party member's hit points, type 3 where two actors stand,
		// and type 4 answers by a byte value alone. Unknown types pass.
		int lfs = 0;
		int rfs = 0;
		int op = 0;
		boolean result = false;

		switch (type) {
		// The left operand comes from countMatching on the byte at 0 and the short at 1, and the
		// operator sits at byte 3. If byte 4 is 1, the int at 6 is looked up through countMatching
		// instead of being used as a constant.
		case 0:
			lfs = countMatching(ByteUtils.readByte(data, offset + 0),
					ByteUtils.readShort(data, offset + 1));// left operand
			rfs = ByteUtils.readInt(data, offset + 6);// constant
			if (ByteUtils.readByte(data, offset + 4) == 1)
				rfs = countMatching(
						ByteUtils.readByte(data, offset + 5),
						ByteUtils.readInt(data, offset + 6));
			op = ByteUtils.readByte(data, offset + 3);
			switch (op) {
			case 0: // (equal: ==)
				result = lfs == rfs;
				break;
			case 1: // (not equal: !=)
				result = lfs != rfs;
				break;
			case 2: // (greater than: >)
				result = lfs > rfs;
				break;
			case 3: // (less than: <)
				result = lfs < rfs;
				break;
			case 4: // (greater or equal: >=)
				result = lfs >= rfs;
				break;
			case 5: // (less or equal: <=)
				result = lfs <= rfs;
				break;
			default:
				result = true;
				break;
			}
			break;

		default:
			short arg1 = ByteUtils.readShort(data, offset + 0);
			int arg2= ByteUtils.readUnsignedByte(data, offset + 2);
			switch (type) {
			case 1:
				// low 7 bits select the option, the top bit the expected state
				result = (checkOption(arg2 & ~(1 << 7), arg1, 3) == ((arg2 & (1 << 7)) != 0));
				break;
			case 2:
				// True when party member arg1's base plus bonus hit points exceed arg2.
				int maxHp = ActorRegistry.party[arg1].character.baseHp;
				result = (ActorRegistry.party[arg1].character.hpBonus + maxHp > arg2);
				break;
			case 3:
				// Both actors are found by id: arg1, and type3, the owner of the condition.
				int npcIndex1 = findActorIndex(arg1);
				int npcIndex2 = findActorIndex(type3);
				if ((npcIndex2 != -1) && (npcIndex1 != -1)) {
					switch (arg2) {
					case 0:
					case 1:
					case 2:
					case 3:
						// Directions 0-3: true when actor arg1 stands exactly two cells from the
						// owner in direction arg2. Example: owner at (10, 8) with arg2 2 matches
						// only (12, 8).
						if ((actorStates[npcIndex2][2] + 2
								* dirDx[arg2] == actorStates[npcIndex1][2])
								&& (actorStates[npcIndex2][3] + 2
										* dirDy[arg2] == actorStates[npcIndex1][3])) {
							result = true;
						} else {
							result = false;
						}
						break;
					case 4:
						int diffDx = MathUtil.abs(
								actorStates[npcIndex2][2]
										- actorStates[npcIndex1][2]);
						int diffDy = MathUtil.abs(
								actorStates[npcIndex2][3]
										- actorStates[npcIndex1][3]);
						// Value 4 is true when the actors are more than two cells apart on either
						// axis, or exactly two apart on both.
						if ((diffDx > 2) || (diffDy > 2)) {
							result = true;
						} else {
							result = (diffDx == 2) && (diffDy == 2);
						}
						break;
					case 5:
						// Values 5 to 8 are true when actor arg1 is below, above, right of or left
						// of the owner.
						result = actorStates[npcIndex2][3] < actorStates[npcIndex1][3];
						break;
					case 6:
						result = actorStates[npcIndex2][3] > actorStates[npcIndex1][3];
						break;
					case 7:
						result = actorStates[npcIndex2][2] < actorStates[npcIndex1][2];
						break;
					case 8:
						result = actorStates[npcIndex2][2] > actorStates[npcIndex1][2];
						break;
					default:
						result = false;
						break;
					}
				} else {
					result = false;
				}
				break;
			case 4:
				// Values 1 and 6 give true; 0, 2 to 5 and any other value give false.
				switch (arg2) {
				case 5:
				case 6:
					result = arg2 != 5;
					break;
				case 0:
				case 1:
					result = arg2 != 0;
					break;
				case 2:
				case 3:
				case 4:
					result = false;
					break;
				default:
					result = false;
					break;
				}
				break;
			default:
				result = true;
				break;
			}
			break;
		}
		return result;
	}

	private static SceneHolder createButton(int state, int x, int y, int width, int height) {
		// Wraps a Widget in a SceneHolder for a menu option. The hit area is inset 4 pixels from
		// the left and top and is 8 pixels narrower, normal and pressed layers are
		// semi-transparent white, and a PointData owner carries the option index in state.
		PointData point = new PointData();
		point.state = state;
		point.value = 20;
		SceneHolder holder = new SceneHolder();
		Widget widget = holder.scene;
		widget.setBounds(x + 4, y + 4, width - 8, height);
		widget.setHitRect(x + 4, y + 4, width - 8, height);
		widget.setLayer(Renderer.argb(255, 255, 255, 96));
		widget.setPressedLayer(Renderer.argb(255, 255, 255, 48));
		widget.setDisabledColor(Renderer.rgb(152, 152, 144));
		widget.setLabel((String) null);
		widget.setColor(Renderer.rgb(240, 240, 232));
		widget.setFlag(1, true);
		widget.setFlag(4, true);
		widget.setFlag(32, false);
		widget.setListener(new InputHandler());
		widget.setOwner(point);
		return holder;
	}

	public static void resetScreen() {
		// Frees the map, effect and sprite data when leaving the field. The arrays here become
		// null, so loadFieldData must run again before drawScreen or refreshStatus.
		int i;
		tileData = null;
		tileData2 = null;
		npcFrames = null;
		npcScripts = null;
		layerSprites = null;
		chipSets = null;
		layerSourceBlocks = null;
		for (i = 0; i < 16; i++) {
			blockChips[i][0] = null;
			blockChips[i][1] = null;
		}
		for (i = 0; i < 32; i++) {
			npcPos[i] = null;
		}
		npcPos = null;
		for (i = 0; i < 32; i++) {
			effectSlots[i] = null;
		}
		effectSlots = null;
		for (i = 0; i < 32; i++) {
			layerImagesB[i] = null;
		}
		for (i = 0; i < 32; i++) {
			slotSprites[i] = null;
			slotSprites[i + 32] = null;
		}

		cursorSprite.reset();
		cursorSprite = null;
		if (tileSprites[0] != null) {
			tileSprites[0].recycle();
			tileSprites[0] = null;
		}
		for (i = 0; i < 65; i++) {
			releaseSlot(i);
		}
		savedData = null;
		lastIndex = 0;
		itemTable = null;
		if (activeObjects != null) {
			for (i = 0; i < activeObjects.length; i++) {
				if (activeObjects[i] != null) {
					activeObjects[i].dispose();
					activeObjects[i] = null;
				}
			}
			activeObjects = null;
		}
		currentMapId = -1;
	}

	public static void setScrollMode(int mode) {
		// Picks the blinking status value and restarts the blink count.
		highlight = mode;
		level = 0;
	}

	private static void clearTrigger(int index, int cnt) {
		// Starts effect channel cnt from template index. It copies the template's fields,
		// allocates per-row timers, coordinates and sprites, binds the channel's two anchor
		// cursors, and loads each image the rows need from efe.dat into slot 40 + id. The file is
		// read at most once per call. Row type 0 is one image, 1 an animation group, 2 blank.
		chipSets[cnt].dirty = true;
		chipSets[cnt].kindA = layerSourceBlocks[index].kindA;
		chipSets[cnt].kindB = layerSourceBlocks[index].kindB;
		chipSets[cnt].countA = layerSourceBlocks[index].countA;
		chipSets[cnt].countB = layerSourceBlocks[index].countB;
		chipSets[cnt].flagA = layerSourceBlocks[index].flagA;
		chipSets[cnt].rowCount = layerSourceBlocks[index].rowCount;
		chipSets[cnt].lengthA = layerSourceBlocks[index].lengthA;
		chipSets[cnt].lengthB = layerSourceBlocks[index].lengthB;
		chipSets[cnt].typeA = layerSourceBlocks[index].typeA;
		chipSets[cnt].valueA = layerSourceBlocks[index].valueA;
		chipSets[cnt].timers = new int[chipSets[cnt].rowCount];
		chipSets[cnt].subTimers = new int[chipSets[cnt].rowCount];
		chipSets[cnt].active = false;
		chipSets[cnt].stepIndex = 0;
		chipSets[cnt].pointCounter = 0;
		chipSets[cnt].phase = 0;

		chipSets[cnt].coords = new int[chipSets[cnt].rowCount << 1];
		chipSets[cnt].coords2 = new int[chipSets[cnt].rowCount * 3];

		chipSets[cnt].sprites = new Cursor[chipSets[cnt].rowCount];
		chipSets[cnt].imageA = null;
		chipSets[cnt].imageB = null;

		for (int d = 0; d < chipSets[cnt].rowCount; d++) {
			chipSets[cnt].timers[d] = 0;
			chipSets[cnt].subTimers[d] = 0;
		}

		chipSets[cnt].imageA = blockChips[cnt][0];
		chipSets[cnt].imageB = blockChips[cnt][1];
		byte[] btmp2 = null;
		int allocStart = 40;
		for (int allocEnd = 0; allocEnd < chipSets[cnt].rowCount; allocEnd++) {
			chipSets[cnt].sprites[allocEnd] = new Cursor();
			if (chipSets[cnt].typeA[allocEnd] == 0) {// sprite
				if (chipSets[cnt].valueA[allocEnd] != -1) {
					int tabid = chipSets[cnt].valueA[allocEnd];
					tabid += allocStart;
					chipSets[cnt].sprites[allocEnd].sprite.images = tileImages;
					chipSets[cnt].sprites[allocEnd].sprite.setImage(0,
							tabid);
					if (tileImages[tabid] == null) {
						if (btmp2 == null) {
							byte[] ba = ActorRegistry
									.loadFile("Field/efe/efe.dat");
							btmp2 = ba;// efe
						}
						chipBytes[tabid] = Util.extractEntry(btmp2,
								chipSets[cnt].valueA[allocEnd], 0);
						chipPalettes[tabid] = Util
								.extractPalette(chipBytes[tabid]);
						tileImages[tabid] = Util
								.loadSpriteWithPalette(chipBytes[tabid],
										chipPalettes[tabid]);

					}
				}
			}
			if (chipSets[cnt].typeA[allocEnd] == 1) {// anigroup
				int f = chipSets[cnt].valueA[allocEnd];
				AnimatedSprite cc = layerSprites[f];
				for (int d = 0; d < cc.imageCount; d++) {
					int qw = cc.imageOrder[d];
					qw += allocStart;

					cc.setImage(d, qw);

					if (tileImages[qw] == null) {
						if (btmp2 == null) {
							byte[] ba = ActorRegistry
									.loadFile("Field/efe/efe.dat");
							btmp2 = ba;// efe
						}
						chipBytes[qw] = Util
								.extractEntry(btmp2, cc.imageOrder[d], 0);
						chipPalettes[qw] = Util
								.extractPalette(chipBytes[qw]);

						tileImages[qw] = Util.loadSpriteWithPalette(chipBytes[qw],
								chipPalettes[qw]);

					}
				}
			}
			if (chipSets[cnt].typeA[allocEnd] == 2) {// blank
				chipSets[cnt].sprites[allocEnd].sprite.type = 2;
			}
		}
		chipSets[cnt].bind(layerSprites);
		chipSets[cnt].refresh();
	}

    // Field map state: character graphics slots, movement and collision checks,
    // expansion map loading and message text.
    private static void applyMapEvent(int objIndex, int tileX, int tileY) {
        // Gives actor objIndex graphic tileX with palette variant tileY; -1 only removes the
        // current one. Actors with the same pair share one image group, counted in
        // actorFlags[group][2]. A new group reads entry tileX of Field/char/pk.dat, whose short
        // table gives the animation offset, each frame's image, then the palette sets. Without a
        // free group or image slot the actor keeps no graphic, and errors are swallowed.
        try {
            int slot = actorStates[objIndex][1];
            if (slot == -1 || actorFlags[slot][0] != tileX || actorFlags[slot][1] != tileY) {
                // 必要なら前のアクターを解放
                releaseObject(objIndex);
                
                // 新しい画像が必要か確認
                if (tileX != -1) {
                    // 既存のアクター画像を検索
                    boolean imageFound = false;
                    for (int k = 0; k < 32; k++) {
                        if (actorFlags[k][0] == tileX && actorFlags[k][1] == tileY) {
                            actorStates[objIndex][1] = k;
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
                        while (attachment < 32 && actorFlags[attachment][0] != -1) {
                            attachment++;
                        }
                        
                        if (attachment != 32) {
                            // 添付データを読み込み
                            if (cachedBuffer == null) {
                                cachedBuffer = ActorRegistry.loadResource("Field/char/pk.dat");
                            }
                            
                            byte[] data1 = null;
                            // Entries of two bytes or fewer hold no graphic.
                            if (Util.entryLength(cachedBuffer, tileX, 0) > 2) {
                                data1 = Util.extractEntry(cachedBuffer, tileX, 0);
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
                                    
                                    if (imageSlot == 32) {
                                        return;
                                    }
                                    
                                    int textureIndex;
                                    // Variant 0 keeps each frame's own palette. Variant v uses
                                    // table entry v * frameCount + 1 + frame; with 3 frames and
                                    // variant 1, frame 0 uses entry 4, so entries 1-3 are images
                                    // and 4-6 the first palette set.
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
                                        chipPalettes[bIdx] = Util.extractPalette(chipBytes[bIdx]);
                                    }
                                    
                                    // 画像を生成
                                    if (tileImages[bIdx] != null) {
                                        tileImages[bIdx].recycle();
                                        tileImages[bIdx] = null;
                                    }
                                    tileImages[bIdx] = Util.loadSpriteWithPalette(chipBytes[bIdx], chipPalettes[bIdx]);
                                    
                                    // アクター情報を保存
                                    actorIds[imageSlot] = attachment;
                                    layerImagesB[attachment].setImage(frame, imageSlot + 0);
                                }
                                
                                layerImagesB[attachment].images = tileImages;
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
        // Draws the message window at (112, 368), 576 x 112, with the current page. The continue
        // arrow shows in state 3 once menuDelay has run out, if another page exists or hasMessage
        // is set, and blinks with fadeState.
        if (active == 0) return;
        if (currentText == null) return;
        
        // テキストのバック枠を描画
        BattleCommands.drawWindow(painter, 8 * 14, 23 * 16, 36 * 16, 7 * 16, Renderer.rgb(240, 240, 232));
        // This marks the page as shown, so the next updateState moves the window from state 1 to
        // state 3.
        minDistance = Integer.MAX_VALUE;
        drawText(painter, currentText, 8 * 16, 24 * 16, Renderer.rgb(240, 240, 232), 30, 20);
        
        // 選択肢の「次へ」表示
        if (active == 3 && menuDelay == 0) {
            String s = getTextLine(delay, offsetX + 1);
            if ((s != null || hasMessage) && (fadeState & 0xf) >= 7) {
                if (ActorRegistry.systemImages[0] != null) {
                    painter.drawImageRegionAligned(ActorRegistry.systemImages[0], 388, 28 * 16 + 8, 24, 0, 24, 24, 20, 0);
                }
            }
        }
    }
    
    /**
     * Draws value right to left from x, one 16-pixel digit per step, digit d taken from source x
     * 64 + 16 * d. Example: 305 draws 5 at x, 0 at x - 16 and 3 at x - 32. Zero draws one 0 and
     * negative values draw nothing.
     */
    private static void drawNumber(Painter painter, int x, int y, int value) {
        Sprite img = ActorRegistry.systemImages[10];
        
        if (value == 0) {
            painter.drawImageRegion(img, x, y, 4 * 16, 0, 16, 32);
        } else {
            while (value > 0) {
                int i = value % 10;
                painter.drawImageRegion(img, x, y, i * 16 + 4 * 16, 0, 16, 32);
                x -= 16;
                value /= 10;
            }
        }
    }
    
    public static void resetState(boolean reset) {
        // With reset, or from chapter 26, savedChecksum is taken from record byte 31 minus 1,
        // which decides whether chapter 25 shows dialog 100.
        if (reset || chapter == 26) {
            savedChecksum = Util.readRecordByte(31) - 1;
        }

        // Chapter 25 starts behind a full black cover: both fade counts are 6.
        setScene(25);
        fadeType = 1;
        fadeColor = 0;
        cursorX = 6;
        cursorY = 6;
        screenId = 21;
    }

    /**
     * Tests a half-tile step of actor objIndex by (dx, dy) and starts it when bool is true and the
     * step is allowed. Only solid actors (flag 8) check collision: codes 1, 2, 5, 6 and 7 in both
     * target columns, other solid visible actors, kind 8 objects, and, when starting, warps (kind
     * 3), which only the player may enter. Returns false outside the map or when a step trigger
     * fires.
     */
    private static boolean tryMoveObject(int objIndex, int dx, int dy, boolean bool) {
        int[] st = actorStates[objIndex];
        boolean result = false;
        if (tileData == null) {
            result = false;
        } else {
            int ox = st[2] + dx;
            int oy = st[3] + dy;
            // The actor is two columns wide, so x + 1 must be inside the map too.
            if (ox >= 0 && ox + 1 < mapWidth2 && oy >= 0 && oy < mapHeight2) {
                result = true;
                blocked = true;
                if ((st[21] & 0x8) == 8) {
                    int tile = getTile(ox + 1, oy);
                    if (tile == 1 || tile == 6 || tile == 2 || tile == 5 || tile == 7) {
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
                                if (k == 0 || isObjectVisible(objectData[other[22]])) {
                                    boolean flag = false;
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
                                        // Another actor with a graphic blocks the 3 x 3 cells
                                        // around it, and also around its step target while it
                                        // moves.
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
                                // Kind 8 objects block a strip two rows tall, starting byte 4 rows
                                // below their position.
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
                                    // A warp is entered when both columns and the row above the
                                    // stored y lie in its rectangle.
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
                            if (objIndex == 0) {
                                byte[] bytes = objectData[j];
                                if (ByteUtils.readUnsignedByte(bytes, 31) != 255) {
                                    ActorRegistry.playSound(ByteUtils.readUnsignedByte(bytes, 31));
                                }

                                // A short at 29 other than -1 shifts every warp tile on layer byte
                                // 28 by one amount, so that the top-left tile becomes that id.
                                // Example: top-left 100 with target 104 adds 4 to each tile.
                                short target = ByteUtils.readShort(bytes, 29);
                                if (target != -1) {
                                    int diff = target - tileData2[bytes[28]][bytes[2] * mapWidth + bytes[1]];
                                    for (int y = bytes[2]; y < bytes[2] + bytes[4]; y++) {
                                        for (int x = bytes[1]; x < bytes[1] + bytes[3]; x++) {
                                            tileData2[bytes[28]][x + y * mapWidth] += diff;
                                        }
                                    }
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
                    // The player's step trigger (action 2) is checked at the destination; a
                    // trigger that starts a script cancels the step.
                    if (objIndex == 0 && activeEntity == -1) {
                        findTrigger(2);
                        if (activeEntity != -1) {
                            return false;
                        }
                    }

                    // Walking sequence, then motion state 3 with progress 0.
                    st[6] = st[5] + 4;
                    if (st[6] != oldTile) {
                        placeSlot(objIndex);
                    }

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
        // True for codes 1, 2 and 7, for 5 when enableDoor is set, and for any cell outside the
        // map. The corner slide calls it with enableDoor false to ask whether a cell stops a step,
        // and with true, negated, to ask whether a cell is fully open.
        boolean result = true;
        if (x >= 0 && x < mapWidth2 && y >= 0 && y < mapHeight2) {
            int tile = getTile(x, y);
            result = tile == 1 || tile == 2 || tile == 7;
            if (enableDoor && tile == 5) {
                result = true;
            }
        }

        return result;
    }

    private static boolean loadExpandMap(byte[] data) {
        // Overlays an expansion block on the loaded map. With null data it loads the file named by
        // record byte 31 minus 1 in chip name group 1, clamped to the group. The shorts at 2 and 4
        // bound the image copied into tileImages[37], bytes 6-9 give the block in tiles, and the
        // tile ints and collision nibbles follow as in loadMap. A block that doesn't fit only
        // replaces the image; returns true when tiles were written.
        byte[] bytes = null;
        boolean result = false;
        try {
            if (data == null) {
                int i = Util.readRecordByte(31) - 1;
                if (i >= chipCounts[1]) {
                    i = chipCounts[1] - 1;
                }
                data = ActorRegistry.loadResource("data/expand/" + chipNameGroups[1][i]);
            }

            if (data != null) {
                int some1 = ByteUtils.readShort(data, 2) & 0xffff;
                int tile = ByteUtils.readShort(data, 4) & 0xffff;
                int size = tile - some1;
                if (size > 0) {
                    bytes = new byte[size];
                }
                if (bytes == null) {
                    ActorRegistry.showError("画像の読み込みに失敗しました。");
                } else {
                    ByteUtils.copyArray(bytes, 0, data, some1, size);
                    if (tileImages[37] != null) {
                        tileImages[37].recycle();
                        tileImages[37] = null;
                    }
                    tileImages[37] = Util.loadSprite(bytes);
                    short x = ByteUtils.readUnsignedByte(data, 6);
                    short y = ByteUtils.readUnsignedByte(data, 7);
                    short width = ByteUtils.readUnsignedByte(data, 8);
                    short height = ByteUtils.readUnsignedByte(data, 9);
                    int idx = 10;

                    if (mapWidth >= (x + width) && mapHeight >= (y + height)) {
                        for (int i = y; i < y + height; i++) {
                            for (int j = x; j < x + width; j++) {
                                int value = ByteUtils.readInt(data, idx);
                                idx += 4;

                                tileData2[0][j + i * mapWidth] = (short)(value & 0x1FFF);
                                tileData2[1][j + i * mapWidth] = (short)((value >> 13) & 0x1FFF);
                            }
                        }

                        // Collision cells are half a tile, so the bounds double.
                        x *= 2;
                        y *= 2;
                        width *= 2;
                        height *= 2;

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
        // Text for an <N?> tag; unknown tags and out-of-range values give an empty string, which
        // callers skip. M is a unit name, G a label, P the player name, L a scheduled day and
        // time, T the time until the next entry, V a partyCounts value.
        String result = "";

        switch(tag) {
        case 0x4d: // 'M'
            if (value < Util.getUnitCount()) {
                result = Util.getUnits()[value].name;
            }
            break;

        case 0x47: // 'G'
            if (value >= 0 && value < PartyData.accumulator) {
                result = PartyData.labels[value];
            }
            break;

        case 0x50: // 'P'
            result = PartyData.nameKey;
            break;

        case 0x4c: // 'L'
            byte[] entityData = Util.readNativeBytes(18, 8);

            if (entityData != null) {
                int orderDay = ByteUtils.readInt(entityData, 0);
                // The stored day is year * 10000 + month * 100 + day.
                int year = orderDay / 10000;
                int month = (orderDay / 100) % 100;
                int day = (orderDay % 100);
                int orderDayOffset = Util.toDayNumber(year, month, day);
                int todayOffset = Util.toDayNumber(ActorRegistry.currentDate / 10000, (ActorRegistry.currentDate / 100) % 100, ActorRegistry.currentDate % 100);

                // The same day and the next day get their own one-character prefix; any other day
                // uses the formatted current date. Hour and minute come from currentTime as HHMM,
                // and minutes are added only when nonzero.
                if (todayOffset == orderDayOffset) {
                    result = result + "今";
                } else if (todayOffset == ++orderDayOffset) {
                    result = result + "明";
                } else {
                    result = result + Util.formatWide(ActorRegistry.currentDate);
                }

                int hour = ActorRegistry.currentTime / 100;
                int min = ActorRegistry.currentTime % 100;
                result = result + "日の" + Util.formatWide(hour);
                result = result + "時";
                if (min != 0) {
                    result = result + Util.formatWide(min);
                    result = result + "分";
                }
                result = result + "頃";
            }
            break;

        case 0x54: // 'T'
            // Example: 125 minutes gives 2 with the hour suffix and 5 with the minute suffix; 45
            // gives only minutes.
            if (nextTimeDiff >= 60) {
                result = result + Util.formatWide(nextTimeDiff / 60);
                result = result + "時間";
                if (nextTimeDiff % 60 != 0) {
                    result = result + Util.formatWide(nextTimeDiff % 60);
                    result = result + "分";
                }
            } else {
                result = result + Util.formatWide(nextTimeDiff);
                result = result + "分";
            }
            break;

        case 0x56: // 'V'
            if (value >= 0 && value < 5) {
                result = result + Util.formatWide(partyCounts[value]);
            }
            break;
        }

        return result;
    }

    private static String buildItemMessage(int itemId, int totalCount, int addedCount) {
        // Builds the found-item text with the name in yellow. The count appears only when above 1.
        // addedCount is the part that could not be kept: equal to totalCount gives the none-kept
        // line, otherwise the kept amount totalCount - addedCount is shown. Example: 10 found with
        // 6 over says 4.
        String result = "";
        result = result + "<CY>" + ActorRegistry.items[itemId].name;
        result = result + "<CN>を　";
        if (totalCount > 1) {
            result = result + Util.formatWide(totalCount);
            result = result + "個　";
        }
        result = result + "手に入れた！";
        if (addedCount > 0) {
            result = result + "\n";
            if (addedCount == totalCount) {
                result = result + "しかし　これ以上　持てなかった！";
            } else {
                result = result + "しかし　";
                result = result + Util.formatWide(totalCount - addedCount);
                result = result + "個までしか　持てなかった！";
            }
        }
        return result;
    }

	// Field scene controller: per-frame update of map actors, events and sub-scenes.
	public static void refreshStatus() {
		// Each pass updates fades, flash, shake and walking units, then the message window, menus,
		// message boxes, the rank panel and the spot animation, then the field or the current
		// chapter, and last pixel positions, camera scroll and effects. Passes repeat, up to 30,
		// while skipping (bit 8) is on; tick runs once at the end.
		for (int pass = 0; pass < 30; pass++) {
			int prevShopCount = shopCount;
			int prevShopTimer = shopTimer;

			// The pad layout is on while the pad is shown (shopCount 10) or the field is free.
			// MessageLoader data follows it outside chapter 30.
			if (shopCount == 10 || (chapter == 0 && activeEntity == -1)) {
				Util.layoutButtons(ActorRegistry.padX, ActorRegistry.padY, true);
				if (chapter != 30 && !musicOn && shopCount == 10) {
					MessageLoader.loadMessages();
					musicOn = true;
				}
			} else {
				Util.layoutButtons(ActorRegistry.padX, ActorRegistry.padY, false);
				if (chapter != 30 && musicOn) {
					MessageLoader.unloadMessages();
					musicOn = false;
				}
			}

			shopTimer = 0;
			shopCount = 0;

			// Time-based effects advance only in chapters for which isIdleState is true.
			if (isIdleState()) {
				animTick = animTick + 1 & 0xffffff;
			}
			// level drives the status blink and wraps at Integer.MAX_VALUE.
			if (highlight == 1 || highlight == 2) {
				if (level == Integer.MAX_VALUE) {
					level = 0;
				} else {
					++level;
				}
			}
			if (isIdleState()) {
				// Type 0 climbs to cursorY and keeps covering the screen; type 1 falls below 0 and
				// ends the fade. Either one releases wait 21 when done.
				if (fadeType == 0) {
					if (++cursorX > cursorY) {
						cursorX = cursorY;
						if (screenId == 21) {
							screenId = -1;
						}
					}
				} else if (fadeType == 1 && --cursorX < 0) {
					fadeType = -1;
					if (screenId == 21) {
						screenId = -1;
					}
				}
				// The flash ends, releasing wait 22, when counter2 reaches 0.
				if (counter2 > 0 && --counter2 == 0 && screenId == 22) {
					screenId = -1;
				}

				// screen shake
				shake: {
					if (activeSlot != -1) {
						scrollX = (scrollX + 1) % Integer.MAX_VALUE;
						int mx = 0;
						int my = 0;
						switch (activeSlot) {
							case 0:
								if (scrollMode == 0) {
									resetCursor();
									break shake;
								}
								// Stage 0 scales the amplitude by scrollY / scrollMode and stage 2
								// by the part left. A zero duration stops the shake.
								mx = amplitudeX * scrollY / scrollMode;
								my = amplitudeY * scrollY / scrollMode;
								break;
							case 1:
								mx = amplitudeX;
								my = amplitudeY;
								break;
							case 2:
								if (scrollMode == 0) {
									resetCursor();
									break shake;
								}
								mx = amplitudeX * (scrollMode - scrollY) / scrollMode;
								my = amplitudeY * (scrollMode - scrollY) / scrollMode;
								break;
							default:
								break;
						}

						int i1 = scrollX % moveTargetX;
						int i2 = scrollX % moveDelay;
						switch (mapVariant) {
							case 0: {
								// triangle wave
								int p4 = MathUtil.max(1, moveTargetX / 4);
								// Triangle wave from -mx to mx. Example: period 8, mx 4, phase 0
								// gives p4 2 and |6 % 8 - 4| * 8 / 4 - 4 = 0.
								moveTimer = MathUtil.abs((i1 + p4 * 3) % (p4 * 4) - p4 * 2) * (mx * 2) / (p4 * 2) - mx;
								int p5 = MathUtil.max(1, moveDelay / 4);
								moveCounter = MathUtil.abs((p5 * 3 + i2) % (p5 * 4) - p5 * 2) * (my * 2) / (p5 * 2) - my;
								break;
							}
							case 1:
								// sine wave
								moveTimer = mx * MathUtil.sin(i1 * 512 / moveTargetX) >> 8;
								moveCounter = my * MathUtil.sin(i2 * 512 / moveDelay) >> 8;
								break;
							case 2: {
								int p4 = MathUtil.max(1, moveTargetX / 2);
								// Piecewise parabola that is zero at the start, the middle and the
								// end of the period.
								moveTimer = mx * -4 * (p4 - MathUtil.abs(i1 - p4)) * (i1 - p4) / (p4 * p4);
								int p5 = MathUtil.max(1, moveDelay / 2);
								moveCounter = my * -4 * (p5 - MathUtil.abs(i2 - p5)) * (i2 - p5) / (p5 * p5);
								break;
							}
							case 3:
								// random jitter
								moveTimer = Util.random(mx * 2 + 1) - mx;
								moveCounter = Util.random(my * 2 + 1) - my;
								break;
							default:
								break;
						}

						moveTimer /= 2;
						moveCounter /= 2;

						// At the end of stage 0 the shake goes on steadily with no end; at the end
						// of stage 2 it stops. Either ends wait 23.
						if (scrollMode != 0 && scrollY >= scrollMode) {
							if (activeSlot == 0) {
								activeSlot = 1;
								scrollMode = 0;
							} else {
								resetCursor();
							}
							if (screenId == 23) {
								screenId = -1;
							}
						} else {
							scrollY++;
						}
					}
				}

				// Walking party units move one cell every [4] frames until [3] steps are done,
				// then stop and release wait 19 for the awaited unit.
				for (int i = 0; i < 32; ++i) {
					int[] t = effectSlots[i];
					if ((t[6] & 2) != 0) {
						++t[5];
						if (t[5] >= t[4]) {
							t[0] += dirDx[t[2]];
							t[1] += dirDy[t[2]];
							t[5] = 0;
							--t[3];
							if (t[3] <= 0) {
								t[6] &= ~2;
								if (screenId == 19 && actionArg == i) {
									screenId = -1;
								}
							}
						}
					}
				}
			}

			// Advances the message window.
			updateState();

			// Open menu: any key press restarts the blink, and menuDelay stays at 10 so the
			// message under the menu never advances. A picked button jumps the script to that
			// option's target.
			if (screenId == 32 || screenId == 33) {
				if (InputState.isPressed(8323072)) {
					fadeState = 7;
				}
				menuDelay = 10;
				if (InputState.isHeld(1048608)) {
					int k = currentMapId;
					currentMapId = -1;
					if (k >= 0) {
						if (frameCounter != k) {
							frameCounter = k;
						}
						ActorRegistry.playSound(0);
						InputState.reset();
						active = 0;
						// The target is used as is, because runScript adds no step after a wait.
						activeSubIndex = animFrames[frameCounter][1];
						screenId = -1;
						if (activeObjects != null) {
							for (int z22 = 0; z22 < activeObjects.length; ++z22) {
								if (activeObjects[z22] != null) {
									activeObjects[z22].dispose();
									activeObjects[z22] = null;
								}
							}
							activeObjects = null;
						}
					}
				} else if (InputState.isTriggered(655620)) {
					int currentId = frameCounter;
					// Example: 3 options, moving up from 0 gives (-1 + 0 + 3) % 3 = 2.
					frameCounter = ((InputState.isTriggered(131076) ? -1 : 1) + currentId + choiceCount) % choiceCount;
				}
			}

			int oneMoreTime = 1;
			// Message box phases advance here. oneMoreTime stays 1 only when every box is free,
			// which releases wait 1.
			for (int i = 0; i < 10; ++i) {
				int[] t = animTracks[i];
				switch (t[0]) {
					case -1:
						continue;
					case 0:
						++t[1];
						if (t[1] >= t[2]) {
							t[1] = 0;
							if (t[3] == 0) {
								t[0] = 2;
								break;
							}
							t[0] = 1;
						}
						break;
					case 1:
						if (t[3] != 255) {
							++t[1];
							if (t[1] >= t[3]) {
								t[1] = 0;
								t[0] = 2;
							}
							break;
						}
						// 255 waits for a key or a skip request
						if (!InputState.isHeld(8327166) && (stateFlags & 8) == 0) {
							break;
						}
						t[0] = -1;
						break;
					case 2:
						++t[1];
						if (t[1] >= t[2]) {
							t[0] = -1;
							break;
						}
						// A scrolling box ends early once it has scrolled its full height.
						if (t[4] == 1 && MathUtil.max(t[9], t[16] * 25) * t[1] / t[2] >= t[9]) {
							t[0] = -1;
						}
						break;
					default:
						break;
				}
				oneMoreTime = 0;
			}
			if (screenId == 1 && oneMoreTime != 0) {
				screenId = -1;
			}

			// Rank reveal: odd steps end after 37 frames, even steps when the cursor animation
			// ends.
			if (activeNpc != -1 && activeNpc == 0) {
				switch (animMode) {
					case 1:
					case 3:
					case 5:
						if (++animCounter >= 37) {
							activeNpc = 1;
						}
						break;
					case 2:
					case 4:
					case 6:
						++animCounter;
						cursorSprite.advance();
						if (!cursorSprite.isDirty()) {
							activeNpc = 1;
						}
						break;
					default:
						break;
				}
			}

			// Trial prompt: option 0 sends an event and exits the application, and the two
			// direction keys switch between the options.
			if (screenId == 68) {
				if (InputState.isHeld(1048608)) {
					int k = currentMapId;
					currentMapId = -1;
					if (k >= 0) {
						if (frameCounter != k) {
							frameCounter = k;
						}
						ActorRegistry.playSound(0);
						InputState.reset();
						screenId = -1;
						if (frameCounter == 0) {
							MtxLauncher.sendEvent(ServerUtil.getEmptyPrefix());
							MtxLauncher.exitApp();
						}
						if (activeObjects != null) {
							for (int z2 = 0; z2 < activeObjects.length; ++z2) {
								if (activeObjects[z2] != null) {
									activeObjects[z2].dispose();
									activeObjects[z2] = null;
								}
							}
							activeObjects = null;
						}
					}
				} else if (InputState.isTriggered(131076)) {
					frameCounter = (frameCounter - 1 + 2) % 2;
					fadeState = 7;
				} else if (InputState.isTriggered(524544)) {
					frameCounter = (frameCounter + 1) % 2;
					fadeState = 7;
				}
			}

			battle:
			switch (battleState[4]) {
				// Stage 2: at frame 5 the spot gets its new kind (1 if it was empty and its flag
				// isn't 1, else the flag). When the cursor ends and no spot needs it, stage 3
				// lowers kind-1 spots, stage 4 handles spot 6, or stage 0 ends the animation and
				// releases wait 65.
				case 2:
					++battleState[3];
					if (battleState[3] == 5) {
						int k = battleState[2];
						if (queuedKinds[k] == 0 && PartyData.itemFlagsCopy[k] != 1) {
							queuedKinds[k] = 1;
						} else {
							queuedKinds[k] = PartyData.itemFlagsCopy[k];
						}
					}
					cursorSprite.advance();
					if (!cursorSprite.isDirty() && !tryStartQueued()) {
						for (int i = 0; i < 8; ++i) {
							if (PartyData.itemCounts[i] + PartyData.itemCountsAux[i] > 0) {
								for (int j = 0; j < 6; ++j) {
									if (queuedKinds[j] == 1) {
										battleState[2] = j;
										battleState[4] = 3;
										break battle;
									}
								}
								if (PartyData.itemFlagsCopy[6] != 0) {
									setCursorPos(6);
									battleState[4] = 4;
									break battle;
								}
							}
						}
						battleState[4] = 0;
						if (screenId == 65) {
							screenId = -1;
						}
					}
					break;
				case 3:
					// Each frame lowers the spot by 16 pixels. At 64 it moves on to the next
					// kind-1 spot, then to spot 6 if that spot is flagged.
					gaugeValues[battleState[2]] += 16;
					if (gaugeValues[battleState[2]] >= 64) {
						int j = battleState[2] + 1;
						while (true) {
							if (j >= 6) {
								if (PartyData.itemFlagsCopy[6] != 0) {
									setCursorPos(6);
									battleState[4] = 4;
									break;
								}
								battleState[4] = 0;
								if (screenId == 65) {
									screenId = -1;
								}
								break;
							}
							if (queuedKinds[j] == 1) {
								battleState[2] = j;
								break;
							}
							j++;
						}
					}
					break;
				case 4:
					++battleState[3];
					if (battleState[3] == 5) {
						queuedKinds[battleState[2]] = PartyData.itemFlagsCopy[battleState[2]];
					}
					cursorSprite.advance();
					if (!cursorSprite.isDirty()) {
						battleState[4] = 0;
						if (screenId == 65) {
							screenId = -1;
						}
					}
					break;
				default:
					break;
			}

			if ((stateFlags & 0xc) == 4) {
				shopTimer = 12;
				// When skipping is allowed but off, holding this key turns it on.
				if (InputState.isHeld(4194304)) {
					stateFlags |= 8;
				}
			}

			field:
			switch (chapter) {
				case 0: {
					// Field: the main script runs, then up to three side scripts, with the main
					// script's state swapped out and restored; bit 2 marks the side runs.
					runScript();
					if (activeEntity == -1) {
						int saveLabel = activeEntity;
						int saveSubIndex = activeSubIndex;
						int saveScreenId = screenId;
						int saveActionArg = actionArg;
						stateFlags |= 2;
						for (int i = 0; i < 3; ++i) {
							int[] t1 = extraSlots[i];
							if (t1[0] != -1) {
								activeEntity = t1[0];
								activeSubIndex = t1[1];
								screenId = t1[2];
								actionArg = t1[3];
								runScript();
								t1[0] = activeEntity;
								t1[1] = activeSubIndex;
								t1[2] = screenId;
								t1[3] = actionArg;
							}
						}
						activeEntity = saveLabel;
						activeSubIndex = saveSubIndex;
						screenId = saveScreenId;
						actionArg = saveActionArg;
						stateFlags &= ~2;
					}

					// Standing triggers (action 0) fire while the player stands in them.
					findTrigger(0);

					int[] ii = new int[2];
					for (int i = 0; i < 32; ++i) {
						int[] t = actorStates[i];
						if (t[0] == -1) {
							continue;
						}
						// Sprite animation runs unless frozen by 0x2000000.
						if (t[1] != -1 && (t[21] & 0x2000000) == 0) {
							slotSprites[i].advance();
							slotSprites[i + 32].advance();
						}
						ii[1] = 0;
						ii[0] = 0;
						// Forced movement from command 9. Motion [10] below 4 also turns the
						// actor. A blocked actor spends a step in place so the count still runs
						// down; with flag 0x80 it drops to idle instead and tries again.
						if (t[11] > 0 && t[17] != 3) {
							// forced movement
							ii[0] = dirDx[t[10] & 3];
							ii[1] = dirDy[t[10] & 3];
							if (ii[0] != 0 || ii[1] != 0) {
								boolean moved = tryMoveObject(i, ii[0], ii[1], true);
								if (moved && t[10] < 4) {
									setActorState(i, t[10]);
								}
								if (!moved) {
									t[7] = t[2];
									t[8] = t[3];
									t[6] = t[5] + 4;
									placeSlot(i);
									t[17] = 3;
									t[18] = 0;
									if ((t[21] & 0x80) != 0) {
										t[17] = 0;
									}
								}
							}
						} else {
							// While a script runs, only idle static actors continue below, where
							// they are set to standing.
							if (activeEntity != -1) {
								if (t[17] != 0 || t[14] != 0) {
									continue;
								}
							} else {
								// The player's type switches the pad layout on once the field is
								// free.
								if (t[14] == 4 && chapter == 0 && screenId == -1 && fadeType == -1) {
									shopTimer = 0;
									if (ActorRegistry.padEnabled) {
										shopCount = 10;
									} else {
										shopCount = 0;
									}
								}
								if (t[17] == 0) {
									switch (t[14]) {
										case 1:
										case 2: {
											// wandering actor; type 1 stays inside its area
											boolean bounded = t[14] == 1;
											ii = new int[2];
											// Every frameDelays[t[15]] frames a random direction
											// is picked among those tryMoveObject allows; type 1
											// also keeps both columns inside its object rectangle.
											t[16]++;
											if (t[16] > frameDelays[t[15]]) {
												int[] options = new int[4];
												int count = 0;
												t[16] = 0;
												for (int dir = 0; dir < 4; dir++) {
													if (!tryMoveObject(i, dirDx[dir], dirDy[dir], false)) {
														continue;
													}
													if (bounded) {
														byte[] area = objectData[t[22]];
														int x = t[2] + dirDx[dir];
														int y = t[3] + dirDy[dir];
														int left = area[1] * 2;
														int right = area[3] * 2 + left;
														int top = area[2] * 2;
														int bottom = area[4] * 2 + top;
														if (x >= left && x + 1 < right && y >= top && y < bottom) {
															options[count++] = dir;
														}
													} else {
														options[count++] = dir;
													}
												}
												if (count > 0) {
													t[5] = options[Util.random(count)];
													ii[0] = dirDx[t[5]];
													ii[1] = dirDy[t[5]];
												}
											}
											break;
										}
										case 3:
											// Type 3 plays its walking sequence in motion state 1.
											t[6] = t[5] + 4;
											placeSlot(i);
											t[17] = 1;
											break;
										case 4:
											// player controlled actor
											if (chapter == 0 && screenId == -1 && fadeType == -1) {
												stateFlags &= ~0xc;
												int dir;
												if (InputState.isPressed(131076)) {
													dir = 1;
												} else if (InputState.isPressed(524544)) {
													dir = 0;
												} else if (InputState.isPressed(65552)) {
													dir = 3;
												} else if (InputState.isPressed(262208)) {
													dir = 2;
												} else {
													dir = -1;
												}
												if (dir != -1) {
													ii[0] = dirDx[dir];
													ii[1] = dirDy[dir];
													int x = ii[0] + t[2];
													int y = ii[1] + t[3];
													// slide around corners
													int slideDir;
													if (ii[0] == 0) {
														// Vertical move: if only the right column ahead
														// stops the step and the cell left of the player is
														// open, slide left (3); in the mirrored case slide
														// right (2).
														if (isPassable(x + 1, y, false) && !isPassable(x, y, true)
																&& !isPassable(x - 1, t[3], true)) {
															slideDir = 3;
														} else if (isPassable(x, y, false) && !isPassable(x + 1, y, true)
																&& !isPassable(x + 2, t[3], true)) {
															slideDir = 2;
														} else {
															slideDir = dir;
														}
													} else {
														slideDir = dir;
													}
													// Sideways move: x becomes the leading column. If
													// that cell stops the step but the cell above it and
													// the cell above the player's left column are open,
													// slide up (1); likewise down (0).
													if (ii[1] == 0) {
														if (ii[0] > 0) {
															x++;
														}
														if (isPassable(x, y, false) && !isPassable(x, y - 1, true)
																&& !isPassable(t[2], y - 1, true)) {
															slideDir = 1;
														} else if (isPassable(x, y, false) && !isPassable(x, y + 1, true)
																&& !isPassable(t[2], y + 1, true)) {
															slideDir = 0;
														}
													}
													if (slideDir != dir) {
														ii[0] = dirDx[slideDir];
														ii[1] = dirDy[slideDir];
														dir = slideDir;
													}
													setActorState(i, dir);
												}
												break;
											}
											continue;
										default:
											break;
									}
								}
								// Standing still re-arms the bump sound.
								if (ii[0] == 0 && ii[1] == 0) {
									if (i == 0) {
										bumpArmed = true;
									}
								} else {
									boolean moved = tryMoveObject(i, ii[0], ii[1], true);
									if (i == 0) {
										if (lastMoveDx != ii[0] || lastMoveDy != ii[1]) {
											lastMoveDx = ii[0];
											lastMoveDy = ii[1];
											bumpArmed = true;
										}
										if (!moved && bumpArmed) {
											if (bumpSoundOn) {
												ActorRegistry.playSound(3);
											}
											lastMoveDx = ii[0];
											lastMoveDy = ii[1];
											bumpArmed = false;
										}
									}
								}
								Hud.refreshButton(0, true);
								Hud.refreshButton(1, true);
								stateFlags &= ~1;
								// Idle actors of type 0 or 3 that are not already standing switch
								// to standing.
								if (t[17] != 0 || t[6] == t[5] || t[14] != 0 && t[14] != 3) {
									continue;
								}
							}
							t[6] = t[5];
							placeSlot(i);
						}
					}

					for (int i = 0; i < 32; ++i) {
						int[] t = actorStates[i];
						if (t[0] == -1) {
							continue;
						}
						// Motion state 2 waits for the sprite animation to end and returns to
						// standing, 3 steps over [9] frames, and 4 jumps over [19] frames.
						switch (t[17]) {
							case 2:
								if (!slotSprites[i].isDirty()) {
									t[6] = t[5];
									placeSlot(i);
									t[17] = 0;
									t[18] = 0;
								}
								break;
							case 3:
								t[18]++;
								if (t[18] >= t[9]) {
									t[2] = t[7];
									t[3] = t[8];
									t[18] = 0;
									t[11] = MathUtil.max(t[11] - 1, 0);
									// After the last forced step, wait 9 is released for this
									// actor and the player checks arrival triggers (action 1).
									// With steps left, the next step starts at once.
									if (t[11] == 0) {
										t[17] = 0;
										clearSelection(9, i);
										if (i == 0) {
											findTrigger(1);
										}
										break;
									}
									if ((t[21] & 0x80) != 0) {
										t[17] = 0;
									}
									tryMoveObject(i, dirDx[t[10] & 3], dirDy[t[10] & 3], true);
								}
								break;
							case 4:
								t[18]++;
								if (t[18] >= t[19]) {
									t[2] = t[7];
									t[3] = t[8];
									t[17] = 0;
									clearSelection(10, i);
								}
								break;
							default:
								break;
						}
					}

					// A second check catches triggers reached by the moves just made.
					findTrigger(0);

					if (activeEntity == -1 && screenId == -1) {
						if (musicOn) {
							MessageLoader.updateMessages();
							if (MessageLoader.isLoaded()) {
								setScene(30);
								Util.layoutButtons(ActorRegistry.padX, ActorRegistry.padY, false);
							}
						}
						if (InputState.isHeld(1048608)) {
							// look for something to talk to in front of the player
							stateFlags |= 1;
							// Same cell search as the balloon in drawScreen, so the balloon marks
							// what a key press here picks.
							int[] checkX = new int[2];
							int[] checkY = new int[2];
							if (tileData != null) {
								int[] player = actorStates[0];
								int dx = dirDx[player[5]];
								int dy = dirDy[player[5]];
								switch (player[5]) {
									case 0:
									case 1:
										checkX[0] = player[2];
										checkY[0] = player[3] + dy;
										checkX[1] = player[2] + 1;
										checkY[1] = player[3] + dy;
										break;
									case 2:
										checkX[0] = player[2] + 2;
										checkY[0] = player[3];
										checkX[1] = -1;
										break;
									case 3:
										checkX[0] = player[2] - 1;
										checkY[0] = player[3];
										checkX[1] = -1;
										break;
									default:
										break;
								}
								for (int k = 0; k < 2; k++) {
									if (checkX[k] < 0 || checkX[k] >= mapWidth2 || checkY[k] < 0 || checkY[k] >= mapHeight2) {
										continue;
									}
									int tile;
									// reach across counters
									for (tile = getTile(checkX[k], checkY[k]); tile == 2 || tile == 7; tile = getTile(checkX[k], checkY[k])) {
										checkX[k] += dx;
										checkY[k] += dy;
										if (checkX[k] < 0 || checkX[k] >= mapWidth2 || checkY[k] < 0 || checkY[k] >= mapHeight2) {
											tile = -1;
											break;
										}
									}
									if (tile == -1) {
										continue;
									}
									int target;
									for (target = 0; target < 32; target++) {
										int[] other = actorStates[target];
										if (target == 0 || other[0] == -1 || (other[21] & 8) == 0
												|| !isObjectVisible(objectData[other[22]])) {
											continue;
										}
										boolean hit = false;
										if (other[1] != -1) {
											if (other[2] >= checkX[k] - 1 && other[2] <= checkX[k]
													&& other[3] >= checkY[k] - 1 && other[3] <= checkY[k] + 1) {
												hit = true;
											}
										} else {
											byte[] area = objectData[other[22]];
											int left = area[1] * 2;
											int right = area[3] * 2 + left;
											int top = area[2] * 2;
											int bottom = area[4] * 2 + top;
											if (checkX[k] >= left && checkX[k] < right && checkY[k] >= top
													&& checkY[k] < bottom) {
												hit = true;
											}
										}
										if (!hit) {
											continue;
										}
										// A target in mid-step is ignored. An item actor
										// (0x100000) is collected; any other starts its script
										// and, with flag 0x10, turns to face the player (facing ^
										// 1).
										if (other[17] != 3) {
											if ((other[21] & 0x100000) != 0) {
												collectItem(other[22]);
											} else {
												activeEntity = actorStates[target][22];
												activeSubIndex = 0;
												screenId = -1;
												if ((actorStates[target][21] & 0x10) != 0) {
													setActorState(target, actorStates[0][5] ^ 1);
												}
											}
											InputState.reset();
										}
										break;
									}
									if (target == 32) {
										for (int n = 0; n < npcCount; n++) {
											int[] pos = npcPos[n];
											byte[] data = objectData[activeIndices[n]];
											if (isUsable(data[21])) {
												int left = pos[0];
												int right = data[3] * 2 + left;
												int top = pos[1] + data[4];
												if (checkX[k] >= left && checkX[k] < right && checkY[k] >= top
														&& checkY[k] < top + 2 && isObjectVisible(data)) {
													activeEntity = activeIndices[n];
													activeSubIndex = 0;
													screenId = -1;
													InputState.reset();
													break;
												}
											}
										}
									}
									if (activeEntity != -1) {
										break field;
									}
								}
							}
							break;
						}
						if (InputState.isHeld(4194304)) {
							// Holding this key resets the player to one frame per step.
							actorStates[0][9] = 1;
							break;
						}
						// The menu key unloads the message data and opens the menu scene (4).
						if (InputState.isHeld(2097152) && ActorRegistry.padEnabled) {
							if (musicOn) {
								MessageLoader.unloadMessages();
								musicOn = false;
							}
							MenuState.open();
							setScene(4);
							InputState.reset();
						}
					}
					break;
				}
				default:
					break;
			}

			frame: {
				switch (chapter) {
					case 1:
						// Warp: pass 1 starts a 6-frame fade to black. After it, pass 2 moves the
						// player either to another cell of this map (short at 21 is -1) with a
						// fade back, or to another map. Byte 27 below 4 sets the facing. The
						// following pass returns to the field.
						if (screenId == -1) {
							if (++scrollPos == 1) {
								fadeType = 0;
								fadeColor = 0;
								cursorX = 1;
								cursorY = 6;
								screenId = 21;
								break;
							}
							if (scrollPos == 2) {
								byte[] bb = objectData[activeEvent];
								short key = ByteUtils.readShort(bb, 21);
								int k;
								if (bb[27] < 4) {
									k = bb[27];
								} else {
									k = actorStates[0][5];
								}
								if (key == -1) {
									// move within the current map
									actorStates[0][2] = ByteUtils.readShort(bb, 23);
									actorStates[0][3] = ByteUtils.readShort(bb, 25);
									setActorState(0, k);
									fadeType = 1;
									screenId = 21;
									break;
								}
								eventId = key;
								loadMap(ByteUtils.readShort(bb, 23), ByteUtils.readShort(bb, 25), k, false);
								endScene();
								break;
							}
							setScene(0);
						}
						break;
					case 2:
						// Chapters 2, 19, 21 and 28 wait one pass, open a dialog scene and return
						// to the field when it ends.
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							DialogManager.setScene(62);
							++scrollPos;
							break;
						}
						if (scrollPos == 2 && !DialogManager.processState()) {
							DialogManager.releaseButtons();
							setScene(0);
						}
						break;
					case 3:
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							// Chapter 3 needs the stored date and time; without them it keeps
							// waiting.
							byte[] bb = Util.readNativeBytes(18, 8);
							if (bb != null) {
								seedValue = ByteUtils.readInt(bb, 0);
								DialogManager.setScene(1);
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 2) {
							if (!DialogManager.processState()) {
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 3) {
							checkSchedule(seedValue);
							DialogManager.releaseButtons();
							setScene(0);
						}
						break;
					case 4:
						// Sub-screen chapters return to the field when their update returns false,
						// and copy Util's labels each pass.
						if (!MenuState.updateState()) {
							setScene(0);
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 5:
						if (!AlchemyController.isReady()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 6:
						if (!CombineController.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 7:
						if (!BattleFlow.updateState()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 8:
						if (!ArenaBattle.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 9:
						if (!MonsterShop.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 10:
						if (!ShopController.updateState()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 11:
						// The conversation keeps actor sprites animating through refreshSlots.
						shopCount = 3;
						shopTimer = 30;
						refreshSlots();
						BattleCommands.update();
						if (!BattleCommands.isActive()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
							shopCount = ActorRegistry.padEnabled ? 10 : 0;
							shopTimer = 0;
						}
						break;
					case 12:
						shopCount = 35;
						shopTimer = 0;
						BattleCommands.update();
						if (!BattleCommands.isActive()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						break;
					case 13:
						BattleCommands.update();
						if (!BattleCommands.isActive()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 14:
						if (!BuildingController.isFinished() && chapter != 18) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 16:
						if (!MonsterSelectScene.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 17:
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						if (!MonsterShop.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						break;
					case 18:
						// Chapter 18 fades to black, then reloads the map at the player's cell (y
						// - 1 undoes the stored offset) and restores the saved script.
						if (scrollPos == 0) {
							fadeType = 0;
							fadeColor = 0;
							cursorX = 1;
							cursorY = 6;
							screenId = 21;
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							if (screenId == -1) {
								++scrollPos;
							}
							break;
						}
						if (scrollPos == 2) {
							int saveLabel = activeEntity;
							int saveSubIndex = activeSubIndex;
							if (!loadMap(actorStates[0][2], actorStates[0][3] - 1, actorStates[0][5], false)) {
								stateFlags &= ~0x80;
								ActorRegistry.showError("マップの読み込みに失敗しました。");
								break frame;
							}
							stateFlags &= ~0x80;
							endScene();
							setScene(0);
							activeEntity = saveLabel;
							activeSubIndex = saveSubIndex;
						}
						break;
					case 19:
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							DialogManager.setScene(210);
							++scrollPos;
							break;
						}
						if (scrollPos == 2) {
							if (!DialogManager.processState()) {
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 3) {
							byte[] objRec = new byte[4];
							Util.readRecord(objRec, 18, 4);
							ActorRegistry.applyRecordValue(ByteUtils.readInt(objRec, 0));
							DialogManager.releaseButtons();
							setScene(0);
						}
						break;
					case 20:
						if (!QuestOrderScreen.update()) {
							QuestOrderScreen.releaseAll();
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						break;
					case 21:
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							DialogManager.setScene(140);
							++scrollPos;
							break;
						}
						if (scrollPos == 2) {
							if (!DialogManager.processState()) {
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 3) {
							DialogManager.releaseButtons();
							setScene(0);
						}
						break;
					case 22:
						if (!BattleSetup.update()) {
							BattleSetup.release();
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						break;
					case 23:
						if (!DialogManager.processState()) {
							if (!ShopState.updateState()) {
								ShopState.enterVisit();
								setScene(0);
								ActorRegistry.needsRedraw = true;
							}
							shopCount = Util.leftLabel;
							shopTimer = Util.rightLabel;
						}
						break;
					case 24:
						if (!DialogManager.processState()) {
							if (!ShopState.updateState()) {
								ShopState.enterVisit();
								setScene(0);
								if (ShopState.statusFlag) {
									needsReload = true;
									battleState[4] = 1;
								}
								ActorRegistry.needsRedraw = true;
							}
							shopCount = Util.leftLabel;
							shopTimer = Util.rightLabel;
						}
						break;
					case 25:
						// Chapter 25: dialog 100 and the expand map load run only when the slot 1
						// value has changed since the last load. Then the map reloads and the
						// screen uncovers.
						switch (scrollPos) {
							case 0:
								needsReload = false;
								fadeType = 0;
								fadeColor = 0;
								cursorX = 6;
								cursorY = 6;
								if (PartyData.getSlotValue(1) != savedChecksum) {
									DialogManager.setScene(100);
									++scrollPos;
									break;
								}
								scrollPos += 2;
								break;
							case 1:
								if (!DialogManager.processState()) {
									loadExpandMap(savedData);
									savedChecksum = PartyData.getSlotValue(1);
									++scrollPos;
								}
								break;
							case 2:
								if (!loadMap(actorStates[0][2], actorStates[0][3] - 1, actorStates[0][5], false)) {
									stateFlags &= ~0x80;
									ActorRegistry.showError("マップの読み込みに失敗しました。");
									break frame;
								}
								stateFlags &= ~0x80;
								endScene();
								fadeType = 1;
								screenId = 21;
								++scrollPos;
								break;
							case 3:
								if (screenId == -1) {
									setScene(0);
								}
								break;
							default:
								break;
						}
						break;
					case 26:
						if (!DialogManager.processState()) {
							resetState(false);
						}
						break;
					case 27:
						if (!DialogManager.processState()) {
							resetState(false);
						}
						break;
					case 28:
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							DialogManager.setScene(18);
							++scrollPos;
							break;
						}
						if (scrollPos == 2) {
							if (!DialogManager.processState()) {
								DialogManager.releaseButtons();
								setScene(0);
								break;
							}
							break frame;
						}
						break;
					case 29:
						if (!ItemUseFlow.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 30:
						MessageLoader.updateMessages();
						if (!MessageLoader.isLoaded()) {
							setScene(0);
						}
						break;
					case 31:
						if (!ArenaBattle.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 32:
						if (!ArenaBattle.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					case 33:
						if (!DuelFlowController.updateState()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = Util.leftLabel;
						shopTimer = Util.rightLabel;
						break;
					default:
						break;
				}

				// pixel positions of the actors
				for (int u = 0; u < 32; ++u) {
					int[] t = actorStates[u];
					if (t[0] == -1) {
						continue;
					}
					t[4] = 0;
					// Example: cell x 10 stepping to 11 at progress 2 of 4 gives 10 * 16 + 16 + 16
					// * 2 / 4 = 184.
					t[24] = t[2] * 16 + 16;
					t[25] = t[3] * 16 + 16;
					if (t[17] == 3) {
						t[24] += (t[7] - t[2]) * 16 * t[18] / t[9];
						t[25] += (t[8] - t[3]) * 16 * t[18] / t[9];
					}
					if (t[17] == 4) {
						// jump arc
						t[24] += (t[7] - t[2]) * 16 * t[18] / t[19];
						t[25] += (t[8] - t[3]) * 16 * t[18] / t[19];
						// The jump height peaks at [20] halfway. Example: height 16 and length 20
						// at progress 10 give 16 * 4 * 10 * 10 / 400 = 16.
						t[4] = t[20] * 4 * t[18] * (t[19] - t[18]) / (t[19] * t[19]);
					}
				}

				for (int i = 0; i < 2; ++i) {
					// Scroll speeds accumulate into the offsets that drawTiles reads after >> 8.
					cameraPos[i][0] += cameraPos[i][2];
					cameraPos[i][1] += cameraPos[i][3];
				}

				updateChannels();

				// The character archive cached by applyMapEvent is dropped after each pass.
				cachedBuffer = null;

				// Labels and pad layout are pushed only when shopCount or shopTimer changed during
				// the pass.
				if (shopCount != prevShopCount || shopTimer != prevShopTimer) {
					Util.setLabels(shopCount, shopTimer);
					if (shopCount == 10 || (chapter == 0 && activeEntity == -1)) {
						Util.layoutButtons(ActorRegistry.padX, ActorRegistry.padY, true);
						if (chapter != 30 && !musicOn && shopCount == 10) {
							MessageLoader.loadMessages();
							musicOn = true;
						}
					} else {
						Util.layoutButtons(ActorRegistry.padX, ActorRegistry.padY, false);
						if (chapter != 30 && musicOn) {
							MessageLoader.unloadMessages();
							musicOn = false;
						}
					}
				}
			}

			// bit 8 requests fast-forward
			if ((stateFlags & 8) == 0) {
				break;
			}
		}
		tick();
	}

	/**
	 * Advances the blink counter the message arrow reads. refreshStatus runs it once per call, not
	 * per pass; scenes that borrow the message window without the field run it themselves.
	 */
	public static void tick() {
		// Wraps to 0 at Integer.MAX_VALUE. Setting it to 7 shows the arrow at once.
		if (fadeState == Integer.MAX_VALUE) {
			fadeState = 0;
		} else {
			++fadeState;
		}
	}

	static {
		// Runs after the field initialisers above and replaces these three arrays with new ones of
		// the same size and content.
		FieldMap.animFrames2 = new int[] { 0, 2, 3 };
		FieldMap.flagsBuffer = new int[4];
		FieldMap.tileAttributes = new byte[2888];
	}

	public static void checkSchedule(int date) {
		// Counts scheduled entries against the stored clock. Record 18 holds the date and the HHMM
		// time. Each active slot of facilityData (29 flag bytes, 58 more, then 411-byte entries
		// from byte 87) counts in eventCount. Due entries count in passedCount and set
		// nextTimeDiff to 0, and future ones lower it to the nearest. If date differs from the
		// stored date, flag 23 is set.
		byte[] record = Util.readNativeBytes(18, 8);
		if (record != null) {
			int savedDate = ByteUtils.readInt(record, 0);
			int savedTime = ByteUtils.readInt(record, 4);
			if (date != 0 && date != savedDate && !checkOption(0, 23, 3)) {
				checkOption(0, 23, 1);
			}
			Util.setClock(savedDate, savedTime);
			final int day = Util.toDayNumber(savedDate / 10000, savedDate / 100 % 100, savedDate % 100);
			// current time in minutes
			final int now = (savedTime / 100 * 60 + savedTime % 100) + day * 1440;
			byte[] slotFlags = new byte[29];
			byte[] extra = new byte[58];
			ByteUtils.copyArray(slotFlags, 0, ActorRegistry.facilityData, 0, 29);
			ByteUtils.copyArray(extra, 0, ActorRegistry.facilityData, 29, 58);
			// The start value is 5940 minutes, that is 99 hours.
			FieldMap.nextTimeDiff = 4140 + 1800;
			FieldMap.eventCount = 0;
			FieldMap.passedCount = 0;
			for (int slot = 0; slot < 29; ++slot) {
				if (slotFlags[slot] != 0) {
					byte[] entry = new byte[411];
					ByteUtils.copyArray(entry, 0, ActorRegistry.facilityData, slot * 411 + 87, 411);
					int entryDay = ByteUtils.readInt(entry, 0);
					// Entries use the same scale as now: day * 1440 + minutes.
					int entryTime = ByteUtils.readInt(entry, 4) + entryDay * 1440;
					++FieldMap.eventCount;
					if (entryTime > now) {
						if (entryTime - now < FieldMap.nextTimeDiff) {
							FieldMap.nextTimeDiff = entryTime - now;
						}
					} else {
						FieldMap.nextTimeDiff = 0;
						++FieldMap.passedCount;
					}
				}
			}
			if (ActorRegistry.pendingCount > 0) {
				byte[] pending = new byte[8];
				ByteUtils.copyArray(pending, 0, ActorRegistry.pendingData, 0, 8);
				int pendingDay = ByteUtils.readInt(pending, 0);
				int pendingTime = ByteUtils.readInt(pending, 4) + pendingDay * 1440;
				if (pendingTime > now) {
					if (pendingTime - now < FieldMap.nextTimeDiff) {
						FieldMap.nextTimeDiff = pendingTime - now;
					}
					++FieldMap.eventCount;
				} else {
					++FieldMap.passedCount;
				}
			}
			// An unfinished turn with a pending entry counts as one more due event.
			if (PartyData.turnDone == 0 && ActorRegistry.pendingEntry != null) {
				++FieldMap.passedCount;
			}
		}
	}

	/**
	 * Screen 32 draws two 88 x 88 buttons with the yes/no labels, at the left or mirrored to the
	 * right. Screen 33 draws a list 48 pixels wider than its longest option, 60 pixels per row,
	 * with lines between rows.
	 */
	private static void drawMenu(Painter painter) {
		int index = 0;
		if (screenId == 32 || screenId == 33) {
			if (screenId == 32) {
				int left;
				if (Util.getButtonSideX() == 1) {
					left = BattleCommands.mirrorX(12, 88);
				} else {
					left = 12;
				}
				BattleCommands.drawWindow(painter, left, 280, 88, 88, Renderer.rgb(240, 240, 232));
				BattleCommands.drawWindow(painter, left, 380, 88, 88, Renderer.rgb(240, 240, 232));
				painter.setColor(Renderer.rgb(240, 240, 232));
				if (FieldMap.activeObjects == null) {
					FieldMap.activeObjects = new SceneHolder[2];
				}
				int top = 280;
				while (index < 2) {
					if (FieldMap.activeObjects[index] == null) {
						FieldMap.activeObjects[index] = createButton(index, left, top, 88, 80);
					}
					FieldMap.activeObjects[index].handleEvent(painter);
					painter.setColor(Renderer.rgb(240, 240, 232));
					painter.drawText(FieldMap.yesNoLabels[index], left + 44 - ((index == 0) ? 24 : 36),
							top + 44 - 12);
					index++;
					top += 100;
				}
			} else {
				int width = 0;
				for (int j = 0; j < FieldMap.choiceCount; ++j) {
					width = MathUtil.max(width, ActorRegistry.font.measureText(FieldMap.mapMessages[FieldMap.animFrames[j][0]]));
				}
				width += 24;
				final int boxWidth = width + 24;
				final int boxHeight = FieldMap.choiceCount * 60 + 12;
				int left;
				if (Util.getButtonSideX() == 1) {
					left = BattleCommands.mirrorX(12, boxWidth);
				} else {
					left = 12;
				}
				BattleCommands.drawWindow(painter, left, 12, boxWidth, boxHeight, Renderer.rgb(240, 240, 232));
				painter.setColor(Renderer.rgb(240, 240, 232));
				final int textX = left + 32;
				int textY = 12 + 22;
				if (FieldMap.activeObjects == null) {
					FieldMap.activeObjects = new SceneHolder[FieldMap.choiceCount];
				}
				for (int k = 0; k < FieldMap.choiceCount; ++k) {
					if (FieldMap.activeObjects[k] == null) {
						FieldMap.activeObjects[k] = createButton(k, textX - 32, textY - 22, boxWidth, 60);
					}
					if (k != 0) {
						painter.setColor(Renderer.rgb(128, 128, 112));
						painter.fillRectDirect(textX - 32 + 6, textY - 22 + 3, boxWidth - 12, 2);
					}
					FieldMap.activeObjects[k].handleEvent(painter);
					painter.setColor(Renderer.rgb(240, 240, 232));
					painter.drawText(FieldMap.mapMessages[FieldMap.animFrames[k][0]], textX, textY);
					textY += 60;
				}
			}
		}
	}

	private static void drawTiles(Painter painter, int layer, int x, int y) {
		// Draws one tile layer for camera (x, y) minus the layer's scroll offset, over enough
		// 32-pixel cells to cover 832 x 512 pixels, straight onto the canvas.
		if (FieldMap.tileData2 == null) {
			return;
		}
		final int[] array = FieldMap.cameraPos[layer];
		final int left = x - (array[0] >> 8);
		final int top = y - (array[1] >> 8);
		final Canvas canvas = painter.renderState.canvas;
		final int firstCol = left >> 5;
		final int endCol = left + 832 >> 5;
		final int endRow = top + 512 >> 5;
		for (int row = top >> 5; row < endRow; ++row) {
			for (int col = firstCol; col < endCol; ++col) {
				int mapCol;
				int mapRow;
				if (col >= 0 && col < FieldMap.mapWidth && row >= 0 && row < FieldMap.mapHeight) {
					mapRow = row;
					mapCol = col;
				} else {
					// outside the map only scrolled layers wrap around
					if (array[0] == 0 && array[1] == 0) {
						continue;
					}
					// Negative positions wrap too: column -1 maps to mapWidth - 1.
					mapCol = (col >= 0) ? col % FieldMap.mapWidth
							: (FieldMap.mapWidth + (col + 1) % FieldMap.mapWidth - 1);
					mapRow = (row >= 0) ? row % FieldMap.mapHeight
							: (FieldMap.mapHeight + (row + 1) % FieldMap.mapHeight - 1);
				}
				int tile = FieldMap.tileData2[layer][mapRow * FieldMap.mapWidth + mapCol];
				if (tile == 0) {
					continue;
				}
				// Only the first two sheets animate. If one of the two ids before the tile is
				// marked, the id steps back to it, then adds the frame for animTick: kind 1 cycles
				// 0, 1, 2 and kind 2 runs 0, 1, 2, 1, 0.
				if (tile / 1444 < 2) {
					if (tile > 0 && FieldMap.tileAttributes[tile - 1] != 0) {
						--tile;
					} else if (tile >= 2 && FieldMap.tileAttributes[tile - 2] != 0) {
						tile -= 2;
					}
					if (FieldMap.tileAttributes[tile] == 1) {
						tile += FieldMap.animTick / 3 % 3;
					} else if (FieldMap.tileAttributes[tile] == 2) {
						int phase = FieldMap.animTick / 3 % 5;
						tile += ((phase > 2) ? (phase - (phase - 2) * 2) : phase);
					}
				}
				int sheet = tile / 1444 + 32;
				if (FieldMap.tileImages[sheet] != null) {
					final int cell = tile % 1444;
					final Bitmap bitmap = FieldMap.tileImages[sheet].texture.bitmap;
					FieldMap.srcRect.left = cell % 38 << 5; // << 5 is * 32, the tile size
					FieldMap.srcRect.top = cell / 38 << 5;
					FieldMap.srcRect.right = FieldMap.srcRect.left + 32;
					FieldMap.srcRect.bottom = FieldMap.srcRect.top + 32;
					FieldMap.dstRect.left = col * 32 - left;
					FieldMap.dstRect.top = row * 32 - top;
					FieldMap.dstRect.right = FieldMap.dstRect.left + 32;
					FieldMap.dstRect.bottom = FieldMap.dstRect.top + 32;
					canvas.drawBitmap(bitmap, FieldMap.srcRect, FieldMap.dstRect, null);
				}
			}
		}
	}

	public static void setAutoPlay(boolean enable) {
		// Bit 0x100 means autoplay is off.
		if (enable) {
			stateFlags &= ~0x100;
		} else {
			stateFlags |= 0x100;
		}
	}

	private static boolean isObjectVisible(byte[] obj) {
		// Objects with byte 6 equal to zero are always present. Otherwise the condition of type
		// byte 7 at offset 8 decides, evaluated for the object's own id.
		return obj[6] == 0 || checkEventCondition(obj[7], obj, 8, obj[0]);
	}

	public static void startScene() {
		// Starts chapter 18, the in-place map reload.
		setScene(18);
	}

	private static void setScene(int stat) {
		// Switches chapter and restarts its sequence. The player goes to walking unless it holds
		// sequence 8, and a return to the field restores one frame per step.
		chapter = stat;
		frameCounter = 0;
		scrollPos = 0;
		if (actorStates[0][6] != 8) {
			actorStates[0][6] = actorStates[0][5] + 4;
			placeSlot(0);
		}
		if (stat == 0) {
			actorStates[0][9] = 1;
		}
	}

	private static void clearSelection(int ent, int sub) {
		// Releases wait ent on actor or unit sub in the main script and in any side script waiting
		// on it.
		if (FieldMap.screenId == ent && FieldMap.actionArg == sub) {
			FieldMap.screenId = -1;
		}
		for (int i = 0; i < 3; ++i) {
			final int[] array = extraSlots[i];
			if (array[0] != -1 && array[2] == ent && array[3] == sub) {
				array[2] = -1;
			}
		}
	}

	private static void drawMessageLines(Painter painter) {
		for (int i = 0; i < 10; ++i) {
			final int[] array = animTracks[i];
			int y = array[7];
			int r = array[10];
			int g = array[11];
			int b = array[12];
			int r0 = array[13];
			int g0 = array[14];
			int b0 = array[15];
			switch (array[0]) {
				case -1: {
					continue;
				}
				case 0: {
					switch (array[4]) {
						case 0: {
							// Effect 0 blends the colour from start to full during phase 0 and
							// back during phase 2. Example: start 0, full 240, counter 3 of 6
							// gives 120.
							r = (r - r0) * array[1] / array[2] + r0;
							g = (g - g0) * array[1] / array[2] + g0;
							b = (b - b0) * array[1] / array[2] + b0;
							break;
						}
						case 1: {
							// Effect 1 scrolls upward by the text height, at least the box height:
							// in during phase 0, held in phase 1, out in phase 2. Example: box 100
							// with 6 lines (150), halfway through phase 0 gives y = top + 100 -
							// 75.
							int height = MathUtil.max(array[9], array[16] * 25);
							y += array[9] - height * array[1] / array[2];
							break;
						}
						default:
							break;
					}
					break;
				}
				case 1: {
					if (array[4] == 1) {
						int height = MathUtil.max(array[9], array[16] * 25);
						y += array[9] - height;
					}
					break;
				}
				case 2: {
					switch (array[4]) {
						case 0: {
							r -= (r - r0) * array[1] / array[2];
							g -= (g - g0) * array[1] / array[2];
							b -= (b - b0) * array[1] / array[2];
							break;
						}
						case 1: {
							int height = MathUtil.max(array[9], array[16] * 25);
							y += array[9] - height * (array[1] + array[2]) / array[2];
							break;
						}
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
			painter.clipRect(array[6], array[7], array[8], array[9]);
			for (int j = 0; j < array[16]; ++j) {
				int t;
				if (array[4] == 2) {
					// Effect 2 fades lines one after another; line j starts frames * j / lines
					// later.
					t = array[1] - array[2] * j / array[16];
					if (array[0] == 0) {
						if (t < 0) {
							y += 25;
							continue;
						} else {
							final int toR = array[10];
							int toG = array[11];
							int toB = array[12];
							int fromR = array[13];
							int fromG = array[14];
							int fromB = array[15];
							r = MathUtil.min(fromR + (toR - fromR) * t * array[16] / array[2], toR);
							g = MathUtil.min(fromG + (toG - fromG) * t * array[16] / array[2], toG);
							b = MathUtil.min(fromB + (toB - fromB) * t * array[16] / array[2], toB);
						}
					} else if (array[0] != 1) {
						if (t < 0) {
							r = array[10];
							g = array[11];
							b = array[12];
						} else {
							if (array[16] * t >= array[2]) {
								y += 25;
								continue;
							} else {
								int toR = array[10];
								int toG = array[11];
								int toB = array[12];
								int fromR = array[13];
								int fromG = array[14];
								int fromB = array[15];
								r = MathUtil.min(toR - (toR - fromR) * t * array[16] / array[2], toR);
								g = MathUtil.min(toG - (toG - fromG) * t * array[16] / array[2], toG);
								b = MathUtil.min(toB - (toB - fromB) * t * array[16] / array[2], toB);
							}
						}
					}
				}
				// Lines above the box are skipped, and drawing stops at the first line below it.
				if (y + 24 >= array[7]) {
					if (y >= array[7] + array[9]) {
						break;
					}
					// Centred boxes pass the box's middle as x with alignment 17; others pass the
					// left edge with 20.
					drawText(painter, messageLines[i][j], array[6] + ((array[5] == 0) ? (array[8] / 2) : 0), y,
							Renderer.rgb(r, g, b), 25, (array[5] == 0) ? 17 : 20);
				}
				y += 25;
			}
			painter.present();
		}
	}

	public static void pause() {
		// Makes the next loadFieldData resume at the player's stored cell instead of the map's
		// start point.
		stateFlags |= 0x10;
	}

	private static void collectItem(int index) {
		// Runs the item actor's script. If its switch (short at 21) is not yet set, it sets it,
		// plays sound byte 26, applies mode byte 28, gives the actor sequence 1 and shows text
		// 1000. Byte 23 picks that text: 1 the amount from the short at 24 with the gold suffix, 2
		// the empty line; other values leave text 1000 as it was.
		activateObject(index);
		final short flag = ByteUtils.readShort(objectData[index], 21);
		if (!checkOption(2, flag, 3)) {
			final int amount = ByteUtils.readShort(objectData[index], 24) & 0xFFFF;
			switch (objectData[index][23]) {
				case 1: {
					mapMessages[1000] = Util.formatWide(amount);
					final String[] messages = mapMessages;
					final int line = 1000;
					messages[line] += "Ｇ手に入れた！";
					break;
				}
				case 2: {
					mapMessages[1000] = "何も入っていない";
					break;
				}
			}
			checkOption(2, flag, 1);
			if (ByteUtils.readUnsignedByte(objectData[index], 26) != 255) {
				ActorRegistry.playSound(ByteUtils.readUnsignedByte(objectData[index], 26));
			}
			if (ByteUtils.readUnsignedByte(objectData[index], 28) != 255) {
				int mode = ByteUtils.readUnsignedByte(objectData[index], 28);
				// Modes below 5 change the main mode and are remembered; higher values select
				// sub-mode value - 5.
				if (mode < 5) {
					lastMode = mode;
					ActorRegistry.changeMode(mode);
				} else {
					mode -= 5;
					ActorRegistry.changeSubMode(mode);
				}
			}
			final int actor = findActorIndex(objectData[index][0]);
			if (actor != -1) {
				actorStates[actor][6] = 1;
				placeSlot(actor);
			}
			// text 1000 is read from fullText (as setText leaves it)
			fullText = mapMessages[1000];
			startMessage(1000);
			FieldMap.menuDelay = 15;
			FieldMap.finished = false;
		}
	}

	private static void setActorState(int index, int state) {
		// Turns the actor to direction state while keeping its standing (0-3) or walking (4-7)
		// class; other sequences such as 8 keep playing. The sprite restarts only when the
		// sequence changes.
		int previous = actorStates[index][6];
		actorStates[index][5] = state;
		switch (actorStates[index][6]) {
			case 0:
			case 1:
			case 2:
			case 3: {
				final int[] array = actorStates[index];
				array[6] = state + 0;
				break;
			}
			case 4:
			case 5:
			case 6:
			case 7: {
				final int[] array2 = actorStates[index];
				array2[6] = state + 4;
				break;
			}
		}
		if (actorStates[index][6] != previous) {
			placeSlot(index);
		}
	}

	private static void drawChoices(Painter painter) {
		// Draws the rank panel: three rows, each either hidden as question marks or the rank name
		// with its icon. The row being revealed blinks on odd steps, or fades in with the cursor
		// on even steps.
		if (FieldMap.activeNpc != -1) {
			BattleCommands.drawWindow(painter, 268, 12, 264, 120, Renderer.rgb(240, 240, 232));
			int top = 28;
			final int revealed = (FieldMap.animMode + 1) / 2;
			for (int i = 0; i < 3; ++i) {
				String str = "";
				int alpha = 0;
				if (FieldMap.animMode == 0 || i >= revealed) {
					str = str + "？？？？？？？";
				} else if (FieldMap.activeNpc == 0 && i + 1 == revealed) {
					// the rank being revealed fades in, or blinks before it
					if (FieldMap.animMode % 2 == 0) {
						str += FieldMap.rankLabels[i];
						// alpha reaches 255 at counter 10.
						alpha = FieldMap.animCounter * 255 / 10;
					} else if ((FieldMap.animCounter & 0xF) >= 7) {
						str = str + "？？？？？？？";
					}
				} else {
					str += FieldMap.rankLabels[i];
					alpha = ((i + 1 < revealed || FieldMap.animMode % 2 == 0) ? 255 : 0);
				}
				if (alpha > 0) {
					str += "：";
					str += "１";
					painter.setColor(Renderer.rgb(255, 255, 0));
					painter.drawImageRegionAlpha(ActorRegistry.images[8], 284, top, 48, 0, 24, 24, 20, 0, alpha);
				} else {
					painter.setColor(Renderer.rgb(240, 240, 232));
				}
				painter.drawText(str, 284 + 24, top);
				if (FieldMap.activeNpc == 0 && i + 1 == revealed && FieldMap.animMode % 2 == 0) {
					FieldMap.cursorSprite.setPosition(284, top);
					FieldMap.cursorSprite.draw(painter);
				}
				top += 30;
			}
		}
	}

	private static int getTile(int x, int y) {
		// Collision code at cell (x, y); callers check the bounds first.
		return FieldMap.tileData[FieldMap.mapWidth2 * y + x];
	}

	public static void requestEnd() {
		// Closes the message after 10 frames without waiting for a key.
		FieldMap.menuDelay = 10;
		FieldMap.finished = true;
	}

	private static void releaseObject(int index) {
		// Detaches the actor from its image group. When the share count drops to 0 the group's
		// images in slots 0-31 are freed and the group becomes free.
		int group = actorStates[index][1];
		if (group != -1) {
			actorStates[index][1] = -1;
			slotSprites[index].reset();
			slotSprites[index + 32].reset();
			--actorFlags[group][2];
			if (actorFlags[group][2] == 0) {
				for (int j = 0; j < 32; ++j) {
					if (actorIds[j] == group) {
						releaseSlot(j + 0);
						actorIds[j] = -1;
					}
				}
				actorFlags[group][0] = -1;
				layerImagesB[group] = null;
			}
		}
	}

	public static void updateState() {
		// Advances the message window. State 1 becomes 3 once the page has been drawn or a key
		// skips ahead. In state 3, after menuDelay, a key, skipping, or the end of the delay with
		// finished set shows the next page or closes the window, which releases wait 0.
		boolean pressed = false;
		if (InputState.isHeld(8327166) || (FieldMap.stateFlags & 0x8) != 0x0) {
			pressed = true;
		}
		if (FieldMap.active != 0) {
			if (FieldMap.active == 1) {
				if (pressed) {
					FieldMap.minDistance = Integer.MAX_VALUE;
				}
				if (FieldMap.minDistance == Integer.MAX_VALUE) {
					FieldMap.active = 3;
					return;
				}
				++FieldMap.minDistance;
			}
			// With finished set, menuDelay running out counts as a key press.
			if (FieldMap.active == 3 && FieldMap.menuDelay > 0 && --FieldMap.menuDelay == 0 && FieldMap.finished) {
				pressed = true;
			}
			if (FieldMap.active == 3 && pressed && FieldMap.menuDelay == 0) {
				ActorRegistry.playSound(0);
				FieldMap.active = 1;
				FieldMap.minDistance = 0;
				++FieldMap.offsetX;
				FieldMap.currentText = getTextLine(FieldMap.delay, FieldMap.offsetX);
				// On close, input is reset so the closing press doesn't reach the field.
				if (FieldMap.currentText == null || FieldMap.finished) {
					if (FieldMap.screenId == 0) {
						FieldMap.screenId = -1;
					}
					FieldMap.active = 0;
					FieldMap.finished = false;
					FieldMap.stateFlags &= 0xFFFFFFFE;
					InputState.reset();
				}
			}
		}
	}

	private static void findTrigger(int action) {
		// Fires the first visible object the player stands in. Kind 1 whose byte 21 equals action
		// starts its script; kind 3 on arrival (action 1) runs its script at once and starts the
		// warp scene. Action 2 checks the step destination, and 0 and 1 the current cell. Nothing
		// fires while a script runs.
		if (activeEntity == -1) {
			int px;
			int py;
			if (action == 2) {
				px = actorStates[0][7];
				py = actorStates[0][8];
			} else {
				px = actorStates[0][2];
				py = actorStates[0][3];
			}
			for (int index = 0; index < objectCount; ++index) {
				final byte[] array = objectData[index];
				// Inside means both player columns and the row above the stored y lie in the
				// rectangle.
				boolean inside = (array[1] * 2) <= px;
				if (inside) {
					final int left = array[1] * 2;
					final int right = array[3] * 2 + left;
					final int top = array[2] * 2;
					final int bottom = array[4] * 2 + top;
					inside = (px + 1 < right && py - 1 >= top && py < bottom);
				}
				if (inside && isObjectVisible(array)) {
					if (array[5] == 1 && array[21] == action) {
						activeEntity = index;
						activeSubIndex = 0;
						screenId = -1;
						break;
					}
					if (array[5] == 3 && action == 1) {
						activateObject(index);
						activeEvent = index;
						setScene(1);
						break;
					}
				}
			}
		}
	}

	public static boolean isRunning() {
		// True while type 0 flag 22 is clear.
		return !checkOption(0, 22, 3);
	}

	/**
	 * True once loadMap has finished loading a map. The network flows ask this to decide whether
	 * the field has to be brought up to date after a request.
	 */
	public static boolean isReady() {
		return loaded;
	}

	private static void startMessage(int messageId) {
		// Opens map message messageId at page 0 and makes the script wait (screen 0) until the
		// window closes.
		FieldMap.active = 1;
		FieldMap.menuDelay = 0;
		FieldMap.minDistance = 0;
		FieldMap.offsetX = 0;
		FieldMap.finished = false;
		FieldMap.delay = messageId;
		FieldMap.currentText = getTextLine(messageId, 0);
		FieldMap.screenId = 0;
	}

	private static void setCursorPos(int i) {
		// Moves the spot animation to spot i and plays the cursor's sequence 1 from frame 0.
		FieldMap.battleState[2] = i;
		FieldMap.battleState[3] = 0;
		FieldMap.cursorSprite.setSequence(1);
	}

	private static boolean loadMessages() {
		// Reads the map messages (a short count, then length-prefixed strings, keeping the first
		// 1000) and the 36 guest lines (two groups of 18, length-prefixed). Shows an error and
		// returns false if reading fails.
		boolean loaded = false;
		try {
			final byte[] data = ActorRegistry.loadFile("Field/data/map_message.bin");
			final int count = ByteUtils.readShort(data, 0) & 0xFFFF;
			int offset = 2;
			for (int index = 0; index < count; ++index) {
				final int length = ByteUtils.readShort(data, offset) & 0xFFFF;
				offset += 2;
				if (index < 1000) {
					FieldMap.mapMessages[index] = ServerUtil.decodeSjis(data, offset, length);
				}
				offset += length;
			}
			final byte[] data2 = ActorRegistry.loadFile("Field/data/guest_message.bin");
			int offset2 = 0;
			int line = 0;
			for (int group = 0; group < 2; ++group) {
				for (int entry = 0; entry < 18; ++entry) {
					final int length = ByteUtils.readShort(data2, offset2) & 0xFFFF;
					offset2 += 2;
					if (line < 36) {
						FieldMap.dialogTable[line] = ServerUtil.decodeSjis(data2, offset2, length);
					}
					offset2 += length;
					++line;
				}
			}
			loaded = true;
		} catch (Exception e) {
			ActorRegistry.showError("メッセージの読み込みに失敗しました。");
		}
		return loaded;
	}

	private static int countDigits(int value) {
		// Decimal digits of value, at least 1; 0 gives 1 and 305 gives 3.
		int digits = 1;
		while (value >= 10) {
			value /= 10;
			++digits;
		}
		return digits;
	}

	private static void endScene() {
		// Runs the pending script at once until a command waits, then clears it whether or not it
		// finished. After that it applies the map's mode, returns to the field scene, sets 0x40
		// and clears bit 1.
		if (activeEntity != -1) {
			activeSubIndex = 0;
			do {
				if (activeEntity == -1) {
					break;
				}
				runScript();
			} while (FieldMap.screenId == -1);
			activeEntity = -1;
		}
		if (lastMode != ActorRegistry.currentMode) {
			ActorRegistry.changeMode(lastMode);
		}
		setScene(0);
		stateFlags = ((stateFlags | 0x40) & 0xFFFFFFFE);
	}

    /*
     * Holds field state and the event script interpreter. Every member is static, so there is a single
     * field map at a time.
     */
    // =========================================================================
    // Script interpreter: runs the current object's commands until one waits
    // =========================================================================

    private static void runScript() {
        // Only waits 26 (frame count) and 27 (key) end here; other waits end in the update code.
        // Commands run in order; one that waits sets screenId, moves to the next command and
        // returns. Jumps store target - 1 because the index is incremented after each command, and
        // running off the end stops the script.
        if (activeEntity != -1) {
            if (screenId != -1) {
                if (screenId == 26) { actionArg--; if (actionArg <= 0) screenId = -1; }
                if (screenId == 27) { if (InputState.isHeld(8327166) || (stateFlags & 8) != 0) screenId = -1; }
            } else {
                int commandCount = npcFrames[activeEntity];

                while (activeSubIndex < commandCount) {
                    byte[] command = npcScripts[activeEntity][activeSubIndex];

                    switch (ByteUtils.readUnsignedByte(command, 0)) {
                        case 0: // show message
                            startMessage(ByteUtils.readShort(command, 1));
                            hasMessage = ByteUtils.readByte(command, 3) != 0;
                            ++activeSubIndex;
                            return;
                        case 1: { // message box
                            String text = mapMessages[ByteUtils.readShort(command, 1)];

                            // Takes the first free box of ten; with none free the text is not
                            // shown. The box starts in phase 0, or straight in hold when the
                            // transition length is 0.
                            for (int slot = 0; slot < 10; ++slot) {
                                int[] box = animTracks[slot];
                                if (box[0] == -1) {
                                    box[2] = ByteUtils.readUnsignedByte(command, 3);
                                    box[3] = ByteUtils.readUnsignedByte(command, 4);
                                    box[4] = ByteUtils.readByte(command, 5);
                                    box[5] = ByteUtils.readByte(command, 6);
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

                                    messageLines[slot] = new String[box[16]];
                                    for (int line = 0; line < box[16]; ++line) {
                                        // Each line is cut at the next newline, without a trailing
                                        // '\r'.
                                        int newline = text.indexOf(10);
                                        if (newline == -1) {
                                            messageLines[slot][line] = text;
                                            break;
                                        }

                                        messageLines[slot][line] = text.substring(0,
                                                newline > 0 && text.charAt(newline - 1) == '\r' ? newline - 1 : newline);
                                        text = text.substring(newline + 1, text.length());
                                    }

                                    box[1] = 0;
                                    box[0] = box[2] > 0 ? 0 : 1;
                                    break;
                                }
                            }

                            // Byte 15 makes the script wait until every box is free.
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
                            // Operand: the int at 7, or countMatching(byte 6, int at 7) when byte
                            // 5 is 1. Byte 4: 0 set, 1 add, 2 current minus operand, 3 multiply, 4
                            // current divided by operand, 5 random below operand + 1. Example:
                            // gold 100 with add 50 gives 150, applied as addGold(50).
                            int value = ByteUtils.readInt(command, 7);
                            if (ByteUtils.readByte(command, 5) == 1) {
                                value = countMatching(ByteUtils.readByte(command, 6), ByteUtils.readInt(command, 7));
                            }

                            short index = ByteUtils.readShort(command, 2);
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
                                    value = countMatching(ByteUtils.readByte(command, 1), index) / value;
                                    break;
                                case 5:
                                    value++;
                                    value = Util.random(value);
                                    break;
                                default:
                                    break;
                            }

                            byte type = ByteUtils.readByte(command, 1);
                            int current = countMatching(type, index);
                            // Counters that have helpers change by the difference, others are
                            // assigned; towerState is clamped to 0..3 and reputation to 0..100.
                            switch (type) {
                                case 0:
                                    switch (index) {
                                        case 0:
                                            Util.addGold(value - current);
                                            break;
                                        case 1:
                                            Util.addPoints(value - current);
                                            break;
                                        case 5:
                                            Util.addMedals(value - current);
                                            break;
                                        case 6:
                                            ActorRegistry.progress = value;
                                            break;
                                        case 12:
                                            Util.addStamina(value - current);
                                            break;
                                        case 13:
                                            Util.addTokens(value - current);
                                            break;
                                        case 15:
                                            ActorRegistry.chapter = value;
                                            break;
                                        case 19:
                                            if (needsReload) {
                                                DialogManager.refreshFlag = 1;
                                            }

                                            GameHelper.addDays(value - current);
                                            break;
                                        case 20:
                                            PartyData.townLevel = value;
                                            break;
                                        case 21:
                                            PartyData.eventStage = value;
                                            break;
                                        case 22:
                                            PartyData.towerState = MathUtil.max(MathUtil.min(value, 3), 0);
                                            break;
                                        case 26:
                                            PartyData.reputation = MathUtil.max(MathUtil.min(value, 100), 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    partyCounts[index] = value;
                                    if ((flagBits & 2) == 0) {
                                        ActorRegistry.refresh(11);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Visibility depends on variables and flags, so it is recomputed after
                            // every change.
                            updateSlotFlags();
                            break;
                        }
                        case 4:
                            checkOption(ByteUtils.readByte(command, 1), ByteUtils.readShort(command, 2), ByteUtils.readByte(command, 4));
                            updateSlotFlags();
                            break;
                        case 5: { // adjust item count, or jump when out of range
                            int count = ActorRegistry.items[ByteUtils.readShort(command, 1)].count;
                            // The item count must stay in 0..998; otherwise the script jumps to
                            // the short at 4.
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
                                // Byte 2 zero dresses the actor as caravan member byte 4 with a
                                // name label. Otherwise it gets graphic byte 3 with variant byte
                                // 4. An actor left without a graphic gets no sequence.
                                if (ByteUtils.readByte(command, 2) == 0) {
                                    byte member = ByteUtils.readByte(command, 4);
                                    if (member < PartyData.caravanCount) {
                                        drawMenuFrame(actor, member + 222, PartyData.kinds[member], PartyData.grades[member],
                                                PartyData.colors[member], PartyData.faces[member], PartyData.outfits[member]);
                                        actorStates[actor][21] |= 32;
                                        actorStates[actor][23] = member;
                                    }
                                } else {
                                    applyMapEvent(actor, ByteUtils.readUnsignedByte(command, 3), ByteUtils.readByte(command, 4));
                                }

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
                                // 0 standing, 1 walking, 2 sequence 8.
                                switch (ByteUtils.readByte(command, 2)) {
                                    case 0:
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
                            // Each 3-byte entry from byte 3 gives actor id, motion and step count.
                            for (int entry = 0; entry < ByteUtils.readByte(command, 1); ++entry) {
                                int actor = findActorIndex(ByteUtils.readByte(command, entry * 3 + 3));
                                if (actor != -1) {
                                    byte motion = ByteUtils.readByte(command, entry * 3 + 4);
                                    if (motion < 4) {
                                        setActorState(actor, motion);
                                    }

                                    actorStates[actor][10] = motion;
                                    actorStates[actor][11] = ByteUtils.readUnsignedByte(command, entry * 3 + 5);
                                    // nothing to wait for when the actor does not move
                                    if (ByteUtils.readByte(command, entry * 3 + 5) == 0) {
                                        // Zeroing command[2] changes the stored script, so later
                                        // runs of this command do not wait either.
                                        command[2] = 0;
                                    }

                                    if (ByteUtils.readByte(command, 2) == 1) {
                                        actionArg = actor;
                                    }

                                    // In side scripts moving actors get 0x80, which returns them
                                    // to idle after each step so forced movement drives the next
                                    // one.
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
                            for (int entry = 0; entry < ByteUtils.readByte(command, 1); ++entry) {
                                // Jump by (byte 4, byte 5) cells, height from the short at 6,
                                // length from the short at 8 in frames; entries are 7 bytes.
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
                                actorStates[actor][9] = stepTable[ByteUtils.readByte(command, 2)];
                            }
                            break;
                        }
                        case 12: { // set actor position
                            byte objectId = ByteUtils.readByte(command, 1);
                            int slot = 0;
                            while (true) {
                                // Kind 8 objects are searched first, by id; only if none matches
                                // is an actor moved.
                                if (slot >= npcCount) {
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
                                actorStates[actor][3] = ByteUtils.readShort(command, 4) + 1;
                                setActorState(actor, ByteUtils.readUnsignedByte(command, 6));
                            }
                            break;
                        }
                        case 13: {
                            int actor = findActorIndex(ByteUtils.readByte(command, 1));
                            if (actor != -1) {
                                if (ByteUtils.readByte(command, 2) != 0) {
                                    // Command 13 sets or clears flag 1 (drawn), command 14 flag 8
                                    // (solid).
                                    actorStates[actor][21] |= 1;
                                    break;
                                }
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
                            // Lines up the party groups below QuestOrderScreen.pendingChanges from
                            // (posX, posY). Each next unit stands 4 cells further in direction,
                            // and all face the opposite way.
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

                            for (int group = 0; group < QuestOrderScreen.pendingChanges; ++group) {
                                for (int member = 0; member < Util.getUnitCount(); ++member) {
                                    if (Util.getUnits()[member].group == group) {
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
                                effectSlots[member][6] &= -2;
                            }
                            break;
                        case 19: {
                            int group = -1;
                            // Mode 0 walks every grouped unit, 1 every unit of a group, 2 only the
                            // first unit of that group (group becomes -2 after the match).
                            // Distance is byte 8, or 4 cells per unit in the group.
                            byte mode = ByteUtils.readByte(command, 1);
                            if (mode != 0) {
                                if (ByteUtils.readByte(command, 2) == 1) {
                                    group = countMatching(ByteUtils.readByte(command, 3), ByteUtils.readByte(command, 4));
                                } else {
                                    group = ByteUtils.readByte(command, 4);
                                }
                            }

                            short facing = ByteUtils.readUnsignedByte(command, 5);
                            int distance = ByteUtils.readByte(command, 6) == 0 ? ByteUtils.readByte(command, 8)
                                    : countMatching((byte) 2, countMatching(ByteUtils.readByte(command, 7), ByteUtils.readByte(command, 8))) * 4;
                            short speed = ByteUtils.readUnsignedByte(command, 9);

                            for (int member = 0; member < Util.getUnitCount(); ++member) {
                                switch (mode) {
                                    case 0:
                                        if (Util.getUnits()[member].group == -1) {
                                            continue;
                                        }
                                        break;
                                    case 1:
                                        if (Util.getUnits()[member].group != group) {
                                            continue;
                                        }
                                        break;
                                    case 2:
                                        if (Util.getUnits()[member].group == group) {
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
                            // Target 0 recolours all actor images (param bit value 2) and/or the
                            // two map sheets (value 1), 1 one actor's images, 2 an effect
                            // channel's images. Byte 1 is the drawMenuBox mode and bytes 2-4 the
                            // colour.
                            boolean[] selected = new boolean[65];
                            short target = ByteUtils.readUnsignedByte(command, 7);
                            short param = ByteUtils.readUnsignedByte(command, 8);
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
                                for (int part = 0; part < chipSets[param].rowCount; ++part) {
                                    AnimatedSprite sprite = chipSets[param].sprites[part].sprite;

                                    for (int frame = 0; frame < sprite.imageCount; ++frame) {
                                        selected[sprite.imageIds[frame]] = true;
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
                            // Fade of byte 6 frames toward the colour in bytes 3-5; type 1 starts
                            // fully covered. Zero frames applies the setting without waiting.
                            fadeType = ByteUtils.readUnsignedByte(command, 1);
                            fadeColor = ByteUtils.readUnsignedByte(command, 3) << 16 | ByteUtils.readUnsignedByte(command, 4) << 8 | ByteUtils.readUnsignedByte(command, 5);
                            cursorY = ByteUtils.readUnsignedByte(command, 6);
                            if (cursorY > 0) {
                                cursorX = fadeType == 1 ? cursorY - 1 : 1;
                                ++activeSubIndex;
                                screenId = 21;
                                return;
                            }
                            break;
                        case 22: // flash
                            effectId = Renderer.rgb(ByteUtils.readUnsignedByte(command, 1), ByteUtils.readUnsignedByte(command, 2), ByteUtils.readUnsignedByte(command, 3));
                            // Flashes byte 4 times.
                            counter2 = ByteUtils.readByte(command, 4) * 2;
                            ++activeSubIndex;
                            screenId = 22;
                            return;
                        case 23:
                            // Configures the shake; -1 in byte 1 turns it off. Byte 8 waits only
                            // when the duration (byte 3) is 0.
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
                            if (ByteUtils.readByte(command, 8) != 0 && scrollMode == 0) {
                                ++activeSubIndex;
                                screenId = 23;
                                return;
                            }
                            break;
                        case 24: {
                            byte camera = ByteUtils.readByte(command, 1);
                            // Scroll speed in 1/256 pixel per frame; 256 moves one pixel per
                            // frame.
                            cameraPos[camera][2] = ByteUtils.readShort(command, 2);
                            cameraPos[camera][3] = ByteUtils.readShort(command, 4);
                            break;
                        }
                        case 25: // rewrite a block of map tiles
                            // Fills a block at x byte 2, y byte 3, width byte 4, height byte 5.
                            // Layer byte 1 below 2 fills that tile layer with the short at 6;
                            // otherwise the collision grid gets byte 7.
                            for (int row = 0; row < ByteUtils.readUnsignedByte(command, 5); ++row) {
                                int rowStart = (ByteUtils.readUnsignedByte(command, 3) + row) * mapWidth;
                                int pos = ByteUtils.readUnsignedByte(command, 2) + rowStart;
                                int column = 0;

                                while (column < ByteUtils.readUnsignedByte(command, 4)) {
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
                            // Windows below 5 are stored in lastMode, which endScene and loadMap
                            // compare with ActorRegistry.currentMode.
                            int window = ByteUtils.readUnsignedByte(command, 1);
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
                            // -13 clears bits 4 and 8, so a choice can't be skipped through.
                            stateFlags &= -13;
                            InputState.reset();
                            choiceCount = 2;
                            // Byte 7 preselects the second option.
                            if (ByteUtils.readByte(command, 7) != 0) {
                                frameCounter = 1;
                            } else {
                                frameCounter = 0;
                            }

                            animFrames[0][1] = ByteUtils.readShort(command, 1);
                            animFrames[1][1] = ByteUtils.readShort(command, 3);
                            startMessage(ByteUtils.readShort(command, 5) & '\uffff');
                            menuDelay = 10;
                            screenId = 32;
                            fadeState = 7;
                            return;
                        case 33: // choice menu (multiple options)
                            stateFlags &= -13;
                            InputState.reset();
                            // The option count is byte 1 + 2. Each option is a message id and a
                            // target, 4 bytes each from byte 2, and the prompt's message id
                            // follows them.
                            choiceCount = ByteUtils.readByte(command, 1) + 2;
                            frameCounter = 0;

                            for (int option = 0; option < choiceCount; ++option) {
                                animFrames[option][0] = ByteUtils.readShort(command, option * 4 + 2);
                                animFrames[option][1] = ByteUtils.readShort(command, option * 4 + 4);
                            }

                            startMessage(ByteUtils.readShort(command, choiceCount * 4 + 2) & '\uffff');
                            menuDelay = 10;
                            screenId = 33;
                            fadeState = 7;
                            return;
                        case 34: { // conditional jump
                            int entity = activeEntity;
                            // Condition data starts at byte 4 and the target is the short at 2; it
                            // is evaluated for this object's id.
                            if (checkEventCondition(ByteUtils.readByte(command, 1), command, 4, objectData[entity][0])) {
                                activeSubIndex = ByteUtils.readShort(command, 2) - 1;
                            }
                            break;
                        }
                        case 35: // jump
                            activeSubIndex = ByteUtils.readShort(command, 1) - 1;
                            break;
                        case 36: // jump to a randomly chosen target
                            // Example: byte 1 = 3 picks one of the shorts at 2, 4 and 6.
                            activeSubIndex = ByteUtils.readShort(command, Util.random(ByteUtils.readUnsignedByte(command, 1)) * 2 + 2) - 1;
                            break;
                        case 37: // change map
                            eventId = ByteUtils.readShort(command, 1);
                            // Loads the new map and runs its auto-start script; endScene clears
                            // activeEntity, so the current script ends here.
                            loadMap(ByteUtils.readShort(command, 3), ByteUtils.readShort(command, 5), ByteUtils.readUnsignedByte(command, 7), false);
                            endScene();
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
                            return;
                        case 43:
                            // Byte 1 = 0 allows skipping; anything else forbids it and turns it
                            // off.
                            if (ByteUtils.readUnsignedByte(command, 1) == 0) {
                                stateFlags |= 4;
                                break;
                            }
                            stateFlags &= -13;
                            break;
                        case 44:
                            // The field widget's messages are unloaded before any of the scenes below is entered.
                            if (musicOn) {
                                MessageLoader.unloadMessages();
                                musicOn = false;
                            }

                            // the scenes below read the HUD layout back each pass: not the field's pad (10)
                            Util.setLabels(0, 0);
                            stateFlags &= -13;
                            // Opens the sub-screen chosen by byte 1 and switches chapter; the
                            // update delegates to it until it returns false.
                            switch (ByteUtils.readUnsignedByte(command, 1)) {
                                case 0:
                                    AlchemyController.initialize();
                                    setScene(5);
                                    break;
                                case 1:
                                    CombineController.initialize();
                                    setScene(6);
                                    break;
                                case 2:
                                    ShopController.start();
                                    setScene(10);
                                    break;
                                case 3:
                                    BuildingController.loadBuilding();
                                    setScene(14);
                                    break;
                                case 4:
                                    stateFlags |= 128;
                                    BattleFlow.loadLowArena();
                                    setScene(7);
                                    break;
                                case 5:
                                    stateFlags |= 128;
                                    ArenaBattle.arenaType = 0;
                                    ArenaBattle.loadMessage();
                                    setScene(8);
                                    break;
                                case 6:
                                case 7:
                                    MonsterShop.openShop(ByteUtils.readUnsignedByte(command, 1) - 6);
                                    setScene(9);
                                    break;
                                case 8: {
                                    HibernationController.toggleBit = 0;
                                    byte[] data = ActorRegistry.loadFile("Message/HibernationMessage.txt");
                                    if (data == null) {
                                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    } else {
                                        BattleCommands.loadMessages(data);
                                        BattleCommands.setListeners(HibernationController::handleCommand, null, null, null, null);
                                        // Party>502 and Storage>503 list the party and storage in their order, nothing chosen yet
                                        BattleCommands.setList(502, EquipMenu::partyRows, null);
                                        BattleCommands.setList(503, EquipMenu::storageRows, null);
                                        ActorRegistry.resetParty();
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
                                        BattleCommands.setListeners(QuestInputHandler::handleQuestEvent, null, null, null, null);
                                        // the list window shows the stored items
                                        BattleCommands.setList(1202, BitUtil::listRows, null);
                                        BattleCommands.setRange(1202, 1221, 1201);
                                        Util.setLabels(35, 0);
                                    }

                                    setScene(13);
                                    break;
                                }
                                case 10:
                                    frameCounter = 0;
                                    // Starts the conversation of the unit named by the object's
                                    // byte 21.
                                    BattleCommands.loadMessages(Util.getUnits()[objectData[activeEntity][21]].messageData);
                                    BattleCommands.params[0] = Util.getUnits()[objectData[activeEntity][21]].nameIndex;
                                    BattleCommands.setListeners(null, null, null, null, null);
                                    BattleCommands.setRange(950, 0, 0);
                                    setScene(11);
                                    break;
                                case 12:
                                    MonsterSelectScene.loadMonsters();
                                    setScene(16);
                                    break;
                                case 13:
                                    MonsterShop.openShop(2);
                                    setScene(17);
                                    break;
                                case 14:
                                    ShopState.openMainMenu();
                                    setScene(23);
                                    break;
                                case 15:
                                    DialogManager.setScene(237);
                                    setScene(26);
                                    break;
                                case 16:
                                    ShopState.openCommandMenu();
                                    setScene(23);
                                    break;
                                case 17:
                                    ShopState.openPageMenu();
                                    setScene(24);
                                    break;
                                case 18:
                                    DialogManager.setScene(233);
                                    setScene(27);
                                    break;
                                case 19: {
                                    byte[] data = ActorRegistry.loadFile("Message/RequestBoardMessage.txt");
                                    if (data == null) {
                                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    } else {
                                        BattleCommands.loadMessages(data);
                                        // the board's picks go to ItemUseFlow; its two lists show the missions
                                        BattleCommands.setListeners(ItemUseFlow::onEvent, null, null, null, null);
                                        BattleCommands.setList(1350, ItemUseFlow::boards, null);
                                        BattleCommands.setList(1351, ItemUseFlow::missions, null);
                                        Util.setLabels(0, 0);
                                        DialogManager.setScene(330);
                                        ItemUseFlow.state = 1;
                                    }

                                    setScene(29);
                                    break;
                                }
                                case 20:
                                    stateFlags |= 128;
                                    ArenaBattle.arenaType = 1;
                                    ArenaBattle.loadMessage();
                                    setScene(8);
                                    break;
                                case 21:
                                    stateFlags |= 128;
                                    ArenaBattle.arenaType = 2;
                                    ArenaBattle.loadMessage();
                                    setScene(8);
                                    break;
                                case 22:
                                    DuelFlowController.init();
                                    setScene(33);
                                    break;
                                default:
                                    break;
                            }

                            ++activeSubIndex;
                            return;
                        case 45: { // restore a stored map region
                            byte region = ByteUtils.readByte(command, 1);
                            // Copies saved block byte 1 back into both tile layers and the
                            // collision grid.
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
                            if (!loadExpandMap((byte[]) null)) {
                                break;
                            }
                            break;
                        case 47:
                            if (ByteUtils.readByte(command, 1) != 0) {
                                // A nonzero byte 1 sets icon id byte 2 and icon state 0 or 1 and
                                // restarts cursorSprite's sequence 0; zero sets state -1.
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
                            // Byte 1 - 1 picks the blinking value; 0 gives -1, which hides the
                            // panel.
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
                                // Stores flag 1 + 1 in record byte 31 and applies the saved expand
                                // map.
                                Util.writeRecordByte(31, PartyData.getFlag(1) + 1);
                                loadExpandMap(savedData);
                                lastIndex = 0;
                            }
                            break;
                        case 52:
                            // Sets label [23] of each listed actor, 3 bytes per entry.
                            for (int entry = 0; entry < ByteUtils.readByte(command, 1); ++entry) {
                                int actor = findActorIndex(ByteUtils.readByte(command, entry * 3 + 3));
                                if (actor != -1) {
                                    actorStates[actor][23] = ByteUtils.readByte(command, entry * 3 + 4);
                                }
                            }
                            break;
                        case 53:
                            // A nonzero byte 1 lets flag changes mark records dirty; a nonzero
                            // byte 2 lets command 3 refresh.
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
                            AlchemyController.addToHistory(ByteUtils.readShort(command, 1));
                            break;
                        case 55:
                            actionArg = ByteUtils.readUnsignedByte(command, 1);
                            if (!chipSets[actionArg].active) {
                                // Starts channel byte 1 only when it is idle. Each end (3 bytes
                                // from byte 4) is anchored to an actor, a tile (times 32) or a
                                // screen pixel. Byte 2 is the template, byte 3 the layer, byte 11
                                // the loop flag, and byte 10 makes the script wait for the end.
                                for (int end = 0; end < 2; ++end) {
                                    int posX = 0;
                                    int posY = 0;
                                    byte anchor = ByteUtils.readByte(command, end * 3 + 4);
                                    channelSlots[actionArg][end + 0] = anchor;
                                    channelSlots[actionArg][end + 2] = -1;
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
                                MessageLoader.unloadMessages();
                                musicOn = false;
                            }

                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            QuestOrderScreen.load(1);
                            setScene(20);
                            ++activeSubIndex;
                            return;
                        case 59:
                            if (musicOn) {
                                MessageLoader.unloadMessages();
                                musicOn = false;
                            }

                            stateFlags |= 128;
                            BattleSetup.enterMode(0);
                            setScene(22);
                            ++activeSubIndex;
                            ActorRegistry.redrawRequested = true;
                            return;
                        case 60:
                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags &= -13;
                            if (PartyData.towerState == 0 && ActorRegistry.pendingDialog == null) {
                                setScene(21);
                            }

                            ++activeSubIndex;
                            return;
                        case 61:
                            if (musicOn) {
                                MessageLoader.unloadMessages();
                                musicOn = false;
                            }

                            shopTimer = 0;
                            shopCount = 0;
                            stateFlags |= 128;
                            BattleSetup.enterMode(1);
                            setScene(22);
                            ++activeSubIndex;
                            return;
                        case 62:
                            ShopState.statusFlag = false;
                            stateFlags |= 128;
                            ShopState.openVisitMenu(ByteUtils.readByte(command, 1));
                            setScene(23);
                            ++activeSubIndex;
                            ActorRegistry.redrawRequested = true;
                            return;
                        case 63: {
                            byte member = ByteUtils.readByte(command, 1);
                            if (member < 0 || member >= PartyData.caravanCount) {
                                break;
                            }

                            // Example: kind 1, grade 2, trophy 1 gives line (3 + 2) * 3 + 1 = 16;
                            // 18 more picks the other half.
                            int base = (PartyData.kinds[member] * 3 + PartyData.grades[member]) * 3;
                            int line = ShopState.trophyNumList[member] + base;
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
                                // Reads 8 pairs from priceTable, each packed into an item id (category,
                                // number) by BitUtil.makeId. Only slots with
                                // a positive total gain get a line, with a newline between lines.
                                if (PartyData.itemCounts[slot] + PartyData.itemCountsAux[slot] > 0) {
                                    if (written != 0) {
                                        text = text + "\n";
                                    }

                                    text = text + buildItemMessage(BitUtil.makeId(priceTable[slot * 2], priceTable[slot * 2 + 1]),
                                            PartyData.itemCounts[slot] + PartyData.itemCountsAux[slot], PartyData.itemCountsAux[slot]);
                                    written = 1;
                                }
                            }

                            if (text.compareTo("") != 0) {
                                // With text built, the results are committed and the seven spots
                                // take their new kinds with gauges at 0.
                                PartyData.commitResults();
                                for (int kind = 0; kind < 7; ++kind) {
                                    queuedKinds[kind] = PartyData.itemFlagsCopy[kind];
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
                            // Runs only when armed (stage 1), taking kinds from itemFlagsAux; with
                            // nothing to show it goes back to stage 0.
                            if (battleState[4] == 1) {
                                battleState[2] = -1;

                                for (int kind = 0; kind < 7; ++kind) {
                                    queuedKinds[kind] = PartyData.itemFlagsAux[kind];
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
                                // Reward = priceBase[points - 1] * rate / 100, and byte 1 picks
                                // the second rate. Example: base 1000 at 150 gives 1500.
                                reward = priceBase[PartyData.points - 1] * priceRates[1] / 100;
                            } else {
                                reward = priceBase[PartyData.points - 1] * priceRates[0] / 100;
                            }

                            Util.addGold(reward);
                            text = text + "<CY>";
                            text = text + Util.formatWide(reward);
                            text = text + "Ｇ<CN>　もらった！";
                            setText(text);
                            screenId = 0;
                            ++activeSubIndex;
                            return;
                        }
                        case 67: {
                            short amount = ByteUtils.readUnsignedByte(command, 1);
                            int item = itemTable[Util.random(itemIndex)];
                            screenId = 0;
                            ++activeSubIndex;
                            if (ActorRegistry.items[item].kind == 30 && ActorRegistry.items[item].count == 0
                                    && BitUtil.storedCount() >= PartyData.slotValues[3][PartyData.statusFlags[3]]) {
                                String text = "";
                                text = text + "倉庫が満杯なので\n";
                                text = text + "<CY>";
                                text = text + ActorRegistry.items[item].name;
                                text = text + "<CN>を　";
                                text = text + "持てません。";
                                setText(text);
                                return;
                            }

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

                    ++activeSubIndex;
                }

                stopMode();
            }
        }
    }

	private static void activateObject(int entity)
	{
		activeEntity = entity;
		activeSubIndex = 0;
		while (activeEntity != -1) {
			runScript();
			if (screenId != -1) {
				activeEntity = -1;
				break;
			}
		}
	}

	private static void stopMode()
	{
		active = 0;
		activeEntity = -1;
	}

	// Indices from 29 up refer to reserve slots, which must hold a member in state 2;
	// lower indices must be empty or in state 0.
	private static boolean isUsable(int index)
	{
		boolean usable = true;
		if (index >= 29) {
			int member = Util.getIntArray()[index - 29];
			if (member == 255 || Util.getUnits()[member] == null || Util.getUnits()[member].state != 2) {
				usable = false;
			}
		} else if (index >= 0 && index < Util.getUnitCount()) {
			if (Util.getUnits()[index] != null && Util.getUnits()[index].state != 0) {
				usable = false;
			}
		} else {
			usable = false;
		}

		return usable;
	}

	private static void refreshSlots()
	{
		for (int slot = 0; slot < 32; ++slot) {
			if ((actorStates[slot][0] != -1) && (actorStates[slot][1] != -1) && ((actorStates[slot][21] & 0x2000000) == 0)) {
				slotSprites[slot].advance();
				slotSprites[slot + 32].advance();
			}
		}

	}

	private static void placeSlot(int slot)
	{
		if (actorStates[slot][1] != -1) {
			slotSprites[slot].setSequence(actorStates[slot][6]);
			slotSprites[slot + 32].setSequence(actorStates[slot][6] + 9);
			actorStates[slot][21] &= 0xfdffffff;
		}

	}

	private static int findActorIndex(int actorId)
	{
		int slot = 0;

		while (true) {
			if (slot >= 32) {
				slot = -1;
				break;
			}

			if (actorStates[slot][0] == actorId) {
				break;
			}

			++slot;
		}

		return slot;
	}

	private static void clearMessage()
	{
		int released = 0;

		int slot;
		for (slot = 0; slot < 32; ++slot) {
			actorFlags[slot][0] = -1;
			layerImagesB[slot] = null;
		}

		for (slot = 0; slot < 32; ++slot) {
			actorStates[slot][1] = -1;
			slotSprites[slot].reset();
			slotSprites[slot + 32].reset();
		}

		for (; released < 32; ++released) {
			releaseSlot(released + 0);
			actorIds[released] = -1;
		}

		if (tileImages[38] != null) {
			tileImages[38].recycle();
			tileImages[38] = null;
		}

		byte[] iconData = ActorRegistry.readAsset("Field/data/emo_icon_00.png");
		if (iconData != null) {
			tileImages[38] = Util.loadSprite(iconData);
		}

	}

	private static void resetCursor()
	{
		activeSlot = -1;
		phase = 0;
		moveTimer = 0;
		moveCounter = 0;
	}

	private static void releaseSlot(int slot)
	{
		if (tileImages[slot] != null) {
			tileImages[slot].recycle();
			tileImages[slot] = null;
		}

		chipBytes[slot] = null;
		chipPalettes[slot] = null;
	}

	private static void updateChannels()
	{
		for (int channel = 0; channel < 16; ++channel) {
			if (chipSets[channel].enabled) {
				for (int chip = 0; chip < 2; ++chip) {
					int actor = channelSlots[channel][chip + 2];
					if (actor != -1) {
						blockChips[channel][chip].setPosition(actorStates[actor][24] + actorStates[actor][12],
								actorStates[actor][25] + actorStates[actor][13]);
					}
				}

				boolean wasFinished = chipSets[channel].finished;
				chipSets[channel].update();
				if (wasFinished != chipSets[channel].finished) {
					if (channelSlots[channel][4] != 0) {
						chipSets[channel].restart();
					}

					if (screenId == 55 && channel == actionArg) {
						screenId = -1;
					}
				}
			}
		}

	}

	private static boolean tryStartQueued()
	{
		boolean started = true;

		int kind;
		for (kind = 0; kind < 6; ++kind) {
			if (queuedKinds[kind] == 0 && PartyData.itemFlagsCopy[kind] > 0) {
				setCursorPos(kind);
				return started;
			}
		}

		for (kind = 0; kind < 6; ++kind) {
			if (queuedKinds[kind] == 1 && PartyData.itemFlagsCopy[kind] > 1) {
				setCursorPos(kind);
				return started;
			}
		}

		return false;
	}

	private static void updateSlotFlags()
	{
		for (int index = 0; index < objectCount; ++index) {
			byte[] object = objectData[index];
			if (object[5] == 0) {
				int[] state = actorStates[findActorIndex(object[0])];
				if (isObjectVisible(object)) {
					state[21] |= 0x1000000;
				} else {
					state[21] &= 0xfeffffff;
				}
			}
		}

	}

	private static boolean isIdleState()
	{
		boolean idle = false;
		switch (chapter) {
		case 0:
		case 1:
		case 11:
		case 18:
		case 25:
			idle = true;
		default:
			return idle;
		}
	}
}
