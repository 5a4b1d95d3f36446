package com.valvirio.android_googleplay.field;

import app.billing.PurchaseFlow;
import app.game.ByteUtils;
import app.game.FontSet;
import app.game.MediaClip;
import app.game.SoundManager;
import app.game.Sprite;
import com.valvirio.android_googleplay.dqmw.Formation;
import com.valvirio.android_googleplay.dqmw.ResourceLoader;
import com.valvirio.android_googleplay.dqmw.ShopState;
import com.valvirio.android_googleplay.dqmw.Util;
import com.valvirio.android_googleplay.dqmw.Unit;
import io.source.SourceStreams;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's global state, kept as static state: the party, storage and reserve monsters, items,
 * areas and quests, flags and counters, names, the save-block registry, fonts and images, error
 * posting, sound, and the loaders for the data files.
 */
public final class ActorRegistry
{
	/** Save blocks are numbered 0 to 249, as the save parser's sections are. */
	public static final int BLOCK_COUNT = 250;
	/** Monster indices are bytes, 255 meaning none, so a list holds at most 255. */
	private static final int LIST_SIZE = 255;

	// Party and storage monsters. A monster is listed by its place in partyOrder/storageOrder.
	public static MonsterEntry[] party = new MonsterEntry[LIST_SIZE];
	public static int partyCount;
	public static int[] partyOrder = new int[LIST_SIZE];
	public static MonsterEntry[] storage = new MonsterEntry[LIST_SIZE];
	public static int storageCount;
	public static int[] storageOrder = new int[LIST_SIZE];
	/** The arena and quest lists: party indices, in list order. */
	public static int[] candidateIndices = new int[LIST_SIZE];
	public static int candidateCount;
	public static int[] sortedIds = new int[LIST_SIZE];
	public static int ownedCount;
	public static int[] monsterOrder = new int[LIST_SIZE];
	public static int monsterCount;
	public static int monsterMax;
	/** Selection over the party then the storage list, as the combine and hibernation menus pick. */
	private static int[] selectStatus = new int[LIST_SIZE * 2];
	private static int[] selected = new int[LIST_SIZE * 2];
	private static int selectedCount;
	// The save data's monster records (pasture, keeper and party blocks).
	public static PendingRequest[] requests = new PendingRequest[LIST_SIZE];
	public static int requestCount;
	/** The keeper's monsters: blocks 6, 13, 65-69 and 210-223 fill 300 slots, 15 a block. */
	public static PendingRequest[] extraRequests = new PendingRequest[300];
	public static int extraRequestCount;
	public static PendingRequest[] partyMembers = new PendingRequest[LIST_SIZE];
	public static int partyMemberCount;
	public static PendingRequest[] partyMonsters = new PendingRequest[LIST_SIZE];
	public static PendingRequest[] storedMonsters = new PendingRequest[LIST_SIZE];
	public static int storedCount;
	/** The hibernation house's name for storageOrder (one array: its lists index storage by it). */
	public static int[] storedOrder = storageOrder;
	/** The units and reserves lists of the visit and quest screens. */
	public static Unit[] units = new Unit[LIST_SIZE];
	public static int unitCount;
	public static Unit[] reserves = new Unit[LIST_SIZE];
	public static int reserveCount;
	public static StateDecoder localRoster;
	public static int[] slotOrder = new int[LIST_SIZE];
	/**
	 * The wanted assignment (type, number) the wanted scene opens on and its requests send as
	 * wantedType, wantedNo; -1 none. The save keeps it in block 39 (FullSnapshot's partyA, partyB).
	 */
	public static int mainSlot;
	public static int subSlot;
	public static NamedSlot[] saveSlots;
	public static int slotCount;
	/** The starter pick's pair: the party's first two slots. */
	public static MonsterEntry[] portraits = party;
	/** The duel party record (block 147): member ids and levels, battles fought. */
	public static PartyRecord partyRecord = new PartyRecord();
	public static Formation formation = new Formation();
	/** Monster templates, by kind and index (Character.getByKindAndIndex). */
	public static Character[] characters;
	public static MonsterData[] quests;
	public static int questCount;
	public static MonsterData[] mobs;
	public static MonsterData[] monsterData;
	public static Actor[] actors;
	public static int actorTotal;
	public static Actor[] actorList;
	public static RecordTable2[] recordTable2;
	/** What a shop's kept list still covers (SlotState.selected): none, so gettime's flow 84 fetches the list. */
	public static LimitEntry[] limits = { new LimitEntry() };
	public static int[] entryIds;
	public static int entryCount;
	/** Each area's quest table (TableReader2): 25 entries of two ids, a byte and a value. */
	public static int[][] entryIdsA = new int[LIST_SIZE][25];
	public static int[][] entryIdsB = new int[LIST_SIZE][25];
	public static int[][] entryValues = new int[LIST_SIZE][25];
	public static byte[][] entryBytes = new byte[LIST_SIZE][25];
	public static int entryRank;
	public static int entryPoints;
	public static EntryList entryList = new EntryList();
	public static int groupCount;
	public static int[] groupActive;
	public static String[] groupNames;
	public static int[] characterIds;
	public static int[] viewM;
	public static int[][] allM;
	public static int[][] allMs_ofTime;
	public static int[][] monDateMStatus;
	public static String[] discoveryNames;
	public static short[][] discoveryReqIds;
	public static short[][] discoveryReqCounts;
	public static int[][] expTable;
	public static int[] baseExp;
	public static int defaultMaxHp;
	public static int[][] recoveryTable;
	public static int recoveredCount;
	public static int[][] parameterTable;
	public static int[][] idTable;
	public static int statCount;
	public static int nameCount;
	public static byte usedMobNum;
	public static byte usedScoutCounter;
	public static byte partyA;
	public static byte partyB;
	public static byte statA;
	public static byte statB;
	public static int level;
	public static int firstIndex;
	public static int maxSlots;
	public static int lastCount;
	public static int loadedFlag;
	public static int stepCount;
	public static int[] actionIndices;
	public static int[] pendingActions;
	/** The monster book (block 9): a cell per template, rows by kind, and the count of each row. */
	public static int[][] flagGrid = new int[11][LIST_SIZE];
	public static int[] rowCounts = new int[11];
	public static int totalFlags;
	/** The book flattened in template order (kind by kind), and each row's count as a byte. */
	public static int[] discovered = new int[11 * LIST_SIZE];
	public static byte[] bookCounts = new byte[11];

	// Items and money.
	public static BitUtil[] items;
	public static ItemState[] itemStates;
	public static int[][][] itemIds;
	public static int[][][] itemCounts;
	public static int[][] stepCosts;
	/** Counter list of block 141: entries 0 and 1 are the two currencies, kept within 0 to 9999. */
	public static IntList counters = new IntList();
	public static int money;
	public static Record[] records;

	// Areas, quests and progress.
	public static int areaCount;
	public static String[] areaNames;
	public static int[] areaOpen;
	public static int[] areaFlags;
	public static int areaBits;
	public static int[] areaSectionIds;
	public static int[] areaTravelTimes;
	public static short[][] areaPositions;
	public static int currentArea;
	public static int newAreaFlags;
	public static QuestData[] questData;
	public static int bossCount;
	public static int[][] questFlags;
	public static int questId = -1;
	public static int lastQuestId = -1;
	public static int questLength;
	public static Object questBuffer;
	public static int currentQuestFlags;
	public static int selectedFloor;
	/** The quest screen's battle mode (3: the boss quest). */
	public static int questMode;
	public static int[] toggles;
	public static int modeFlags;
	/** The present box's table: getpresentinfo/getpresent fill it, the box (ScriptRunner) hands it out. */
	public static EventTable presentTable = new EventTable();
	public static EventTable eventTable = presentTable;
	public static byte[] eventData;
	public static int eventDataSize;
	/** 29 slot-type bytes, 58 size bytes, then 29 records of 411 bytes from offset 87. */
	public static byte[] facilityData = new byte[87 + 29 * 411];
	public static byte[] expeditionData;
	public static int expeditionLength;
	public static byte[] tradeData;
	public static int tradeLength;
	public static int encounterRate;
	public static int[][] cellValues;
	public static byte[] mapData;
	public static int mapDataSize;
	public static SparseTable mapTable = new SparseTable();
	public static byte[] scriptData;
	public static int scriptSize;
	public static int chapter;
	public static int weather;
	public static int progress;
	public static int score;
	public static int scoreTotal;
	public static int clearCount;
	public static int dayCount;
	public static int currentDay;
	public static int startDay;
	public static int startTime;
	public static int statusA;
	public static int statusB;
	public static int savedStat2;
	public static int savedStat3;
	public static int totalA;
	public static int totalB;
	public static int totalC;
	public static int determineNum1;
	public static int determineNum2;
	public static boolean townLabelHidden;
	public static boolean guestMode;

	// Wanted and dark quests.
	public static byte[] wantedData;
	public static int wantedDataLength;
	public static int wantedCount;
	public static int wantedSerial;
	public static int wantedBeginTime;
	public static int wantedEndTime;
	public static int wantedType;
	public static int wantedNo;
	public static int selectedQuestId;
	public static int savedRank;
	public static int savedBattleRank;
	public static byte[] darkQuestData;
	public static int darkQuestDataLength;
	public static int[] questCharacterIds;
	/** Non-zero for each dark quest that can be drawn. */
	public static int[] darkQuestFlags;
	public static Bracket progressTracker = new Bracket();

	// Flags, times and counters.
	public static FlagRecord flagRecord = new FlagRecord();
	public static boolean[] enabledFlags = new boolean[BLOCK_COUNT];
	public static int statusFlags;
	public static byte flag;
	public static boolean flagA;
	public static boolean flagB;
	public static boolean useLocalFlags;
	public static boolean hasMedal;
	public static boolean debugFlag;
	public static int frameCount;
	public static int frameTick;
	public static int animTick;
	public static int ActorTick;
	public static int currentDate;
	public static int currentTime;
	public static int baseTime;
	public static int time;
	public static int nextCheck;
	public static int startPeriod;
	public static int turnBase;
	public static int turnStep;
	public static int limitHigh;
	public static int limitLow;
	public static int storedHigh;
	public static int storedLow;
	public static long currentEntityId;
	public static long currentFB;
	public static int currentP;
	public static int currentAction;
	public static int count;
	public static int version;
	public static int remainingCount;
	public static int noticePending;
	public static int pendingCount;
	public static int pendingMode;
	public static int pendingA;
	public static int pendingB;
	public static int renameMode;
	/** The server value of the last login reply, and the hash the verified save must match. */
	public static int serverValue;
	public static int expectedHash;

	// Tables read from the save blocks.
	public static SparseTable tableA = new SparseTable();
	public static SparseTable tableB = new SparseTable();
	public static SparseTable tableC = new SparseTable();
	public static SparseTable[] tableD = {new SparseTable(), new SparseTable(), new SparseTable(), new SparseTable()};
	public static SparseTable sharedTable = new SparseTable();
	public static SparseTable sparseTable = new SparseTable();
	public static SparseTable orbTable = new SparseTable();
	public static SparseTable savedOrbTable = new SparseTable();
	public static SparseTable highArenaTable = new SparseTable();
	public static SparseTable[] savedTables;
	public static SparseTable[] arenaRows;
	/** Items a released monster may leave behind. */
	public static RewardTable rewardTable = new RewardTable();
	/** The save header and system block as getgameparam returns them. */
	public static GameParams gameParams = new GameParams();
	/** (monster, step) pairs of the quest dispatch, collected while a reply is parsed. */
	public static PairTable pairTable = new PairTable();
	public static PairTable tuneDatas = new PairTable();
	public static PairTable rankTable = new PairTable();

	// Names.
	public static String[][] names;
	// The soft keys' labels by label id (Util.setLabels; its callers use ids up to 35). No file
	// gives their texts yet, so they are empty, which keeps both keys disabled.
	public static String[] labelTexts = java.util.Collections.nCopies(64, "").toArray(new String[0]);
	public static String message = "";

	// Save blocks: a block marked modified is sent by the next save upload.
	public static boolean[] slotUsed = new boolean[BLOCK_COUNT];
	/** Each block's bytes as the save parser read them; a block is sent back as it was read. */
	public static byte[][] slotData = new byte[BLOCK_COUNT][];
	public static SlotStore4 slots4 = new SlotStore4();
	public static SlotStore5 slots5 = new SlotStore5();
	public static SlotRecordReader slotReader = new SlotRecordReader();
	public static SaveData2 saveData = new SaveData2();
	public static SaveRecord saveRecord = new SaveRecord();
	public static SaveRecord currentItem;
	public static SaveSnapshot saveSnapshot = new SaveSnapshot();
	public static SlotEntry[] slotEntries;
	public static byte[] slotBytes = new byte[LIST_SIZE];
	public static boolean[] slotEnabled;
	public static byte[] slotBuffer;
	public static int slotOffset;
	public static byte slot;
	public static byte[] reserved = new byte[203];
	public static int[] extraBlocks;
	public static int extraBlockCount;
	public static byte[] sharedBuffer;
	public static byte[] pendingBuffer;
	public static int pendingLength;
	public static byte[] pendingBlob;
	public static byte[] responseBlob;
	public static byte[] pendingPacket;
	public static byte[] pendingSave;
	public static byte[] pendingData;
	public static Object pendingEntry;
	public static Object pendingDialog;
	public static int receiveMode;
	public static boolean saveLoaded;
	public static boolean saveFetchFailed;
	public static boolean needsSync;
	public static boolean sendBlock;
	public static boolean sceneReady;
	public static boolean skipIntro;
	public static boolean holdQuest;
	public static boolean holdVisit;
	/** While set, the save is kept on the device and uploads are skipped. */
	public static boolean syncing;
	/** While a pending save is applied, the changes it makes mark no block. */
	public static Bracket saveTransaction = new Bracket();
	/** Set when a block is marked while the save parser reads; the parser clears it first. */
	public static boolean modified;
	/** The save section being read, for error reports. */
	public static String sectionName = "";

	// Battle and arena.
	public static BattleController battle;
	public static boolean battleMode;
	public static boolean inBattle;
	public static byte[] battleData;
	public static int battleDataSize;
	public static int battleBg;
	public static int battleMusic;
	public static int music;
	public static int revivalResult;
	public static String revivalMessage = "";
	public static int battleState;
	public static int battleTarget;
	public static int battleValue;
	public static int battleOpcode;
	public static int battleResult;
	public static int helpState;

	// Billing.
	public static PurchaseFlow purchaseFlow;
	/** 1 while a purchase runs, 2 while purchases are synced. */
	public static int billingMode;
	/** The player's id on the game server. */
	public static int playerId;
	public static SceneRef sceneRef = new SceneRef();
	/** A purchase left over from another device, by save slot; -1 none. */
	public static SceneRef overlapEntry = new SceneRef();
	public static SaveRecord2 profile;
	/** Trial until the licence or a purchase says otherwise; nothing here lifts it. */
	public static boolean trial = true;

	// Screen, images and fonts.
	public static FontSet font = new FontSet();
	// The common images (0-11: cursor, icon and digit sheets), one table the screens' versions
	// name differently. GameData's init fills it with one placeholder sheet.
	public static Sprite[] images = new Sprite[12];
	public static Sprite[] iconImages = images;
	public static Sprite[] commonImages = images;
	public static Sprite[] icons = images;
	public static Sprite[] systemImages = images;
	public static Sprite[] cursorSprites = images;
	public static Sprite[] frameImages = images;
	public static Sprite[] messageIcons = images;
	public static byte[] spriteData;
	public static byte[] spriteArchive;
	public static byte[] dataCount;
	public static ResourceLoader resourceLoader;
	/** The monster shops' lists (MonsterShop.mode 0-2), fetched by getshoplist. */
	public static DataLoader[] shopLoaders = { new DataLoader(), new DataLoader(), new DataLoader() };
	public static DataLoader[] dataLoaders = shopLoaders;
	public static boolean needsRedraw;
	public static boolean redrawRequested;
	public static boolean redraw;
	public static int buttonSideX;
	public static int buttonSideY;
	public static int padX;
	public static int padY;
	// The field's pad and its menu button (label 10, HUD button 0 opens the menu); nothing in the
	// tree turns them off.
	public static boolean padEnabled = true;
	public static boolean vibrationEnabled;
	public static boolean textInputActive;
	public static boolean inputActive;
	public static boolean primaryText;
	public static int windowColor;
	public static int sortMode;
	public static boolean enabled;
	public static boolean exitRequested;
	public static boolean downloadPending;
	public static boolean serverScenePending;
	public static PlayOptions playOptions = new PlayOptions();
	public static int background = -1;
	public static int partyWindow = -1;

	// Modes.
	/** The top-level mode the game's mode machine is asked to switch to, -1 none. */
	public static int requestedMode = -1;
	public static int pendingScene = -1;
	public static int sceneState;
	public static int mode;
	public static int loadMode;
	/** The field's map mode (0 to 4, -1 none) and sub mode, from the map header or a map object. */
	public static int currentMode = -1;
	public static int subMode = -1;

	// Errors: the posted error the game shows, and the error text the code posts.
	public static String[] errorMessages = {"データの読み込みに失敗しました。"};
	public static String errorText;
	public static int errorCode;
	public static boolean errorFlag;
	public static boolean ioError;

	// Sound: the clips by sound id. Sound effects play on channel 0, the map mode's music on 1.
	public static MediaClip[] sounds = new MediaClip[256];
	public static MediaClip[] musics = new MediaClip[16];

	private ActorRegistry()
	{
	}

	/** A named slot: an id and the name and picture the player gave it. */
	public static final class NamedSlot
	{
		public int id;
		public String nickname = "";
		public Sprite sprite;
	}

	public static final class Actor
	{
		public String name = "";
		public int status;
		public int orderNumber;
	}

	/** A quest item's use: 1 once it is spent, and the change sequence it was spent in. */
	public static final class ItemState
	{
		public int status;
		public int sequence;
	}

	public static final class Record
	{
		public int groupId;
	}

	/** An area's quest data as downloaded: the area and boss replies and the slot names and stats. */
	public static final class QuestData
	{
		public boolean loaded;
		public byte[] areaInfo;
		public byte[] bossInfo;
		public byte[] nameData;
		public byte[] statData;
	}

	/** A downloaded data entry: its main and secondary data. */
	public static final class SlotEntry
	{
		public byte[] data;
		public int dataLength;
		public byte[] subData;
		public boolean loaded;
	}

	/** A kind or slot the network flows route by; slot -1 is none. */
	public static final class SceneRef
	{
		public int kind;
		public int slot = -1;
	}

	public static final class PlayOptions
	{
		public int count;
		public boolean enabled;
	}

	/** Nested begin/end brackets; active while any is open. */
	public static final class Bracket
	{
		public int depth;

		public void begin()
		{
			depth++;
		}

		public void end()
		{
			if (depth > 0) {
				depth--;
			}
		}

		public boolean isActive()
		{
			return depth > 0;
		}
	}

	/**
	 * Items a released monster may leave behind, each with its chance in percent; the chances add
	 * up to at most 100, and the rest is no item.
	 */
	public static final class RewardTable
	{
		public int[] items = new int[0];
		public int[] chances = new int[0];

		/** One draw: an item id, or -1 for none. */
		public int pickItem()
		{
			int roll = Util.randomRange(0, 99);
			for (int i = 0; i < items.length; i++) {
				if (roll < chances[i]) {
					return items[i];
				}
				roll -= chances[i];
			}
			return -1;
		}
	}

	/**
	 * The getgameparam reply: blocks 0 (the save header) and 1 (the system block), framed as
	 * getSlotData writes them. load keeps their values, apply makes them the game's.
	 */
	public static final class GameParams
	{
		public String primaryName = "";
		public String secondaryName = "";
		/** Sex, hair type and palette, clothes type and palette, then two more. */
		public byte[] looks = new byte[7];
		public boolean vibration;
		public int pendingPhase;

		public void load(byte[] data, int offset)
		{
			// The header body: a length byte and a 10-byte name, twice, then the 7 looks bytes.
			int body = offset + 5;
			primaryName = ServerUtil.decodeSjis(data, body + 1, ByteUtils.readUnsignedByte(data, body));
			secondaryName = ServerUtil.decodeSjis(data, body + 12, ByteUtils.readUnsignedByte(data, body + 11));
			System.arraycopy(data, body + 22, looks, 0, 7);
			// Block 1 follows the header's sum byte; its body skips one byte, as HeaderBlock does.
			int system = body + ByteUtils.readInt(data, offset + 1) + 1;
			if (data[system] != 0) {
				vibration = ByteUtils.readUnsignedByte(data, system + 6) != 0;
				pendingPhase = ByteUtils.readUnsignedByte(data, system + 7);
			} else {
				// A block never written leaves the state as it is.
				vibration = vibrationEnabled;
				pendingPhase = BattleState.pendingPhase;
			}
		}

		public void apply()
		{
			PartyData.labelText = primaryName;
			PartyData.nameKey = secondaryName;
			PartyData.sex = looks[0];
			PartyData.faceIndex = looks[1];
			PartyData.hairIndex = looks[2];
			PartyData.bodyIndex = looks[3];
			PartyData.bodyColorIndex = looks[4];
			PartyData.value40 = looks[5];
			PartyData.value41 = looks[6];
			vibrationEnabled = vibration;
			BattleState.pendingPhase = pendingPhase;
		}
	}

	// Loaders.

	/** The storage dir, where common.bin and ver.txt are downloaded and written. */
	public static String getStoragePath()
	{
		return DeviceInfo.dataDir;
	}

	public static boolean isStorageReady()
	{
		return DeviceInfo.dataDir != null && new File(DeviceInfo.dataDir).isDirectory();
	}

	public static boolean hasVersionFile()
	{
		return new File(getStoragePath(), "ver.txt").exists();
	}

	/**
	 * The named file's bytes: from the storage dir where the code downloaded or wrote it, else
	 * from the APK assets; null when neither has it.
	 */
	public static byte[] loadFile(String name)
	{
		try {
			File file = new File(getStoragePath(), name);
			InputStream in = file.isFile() ? new FileInputStream(file)
					: SourceStreams.openStream("resource:///" + name);
			if (in == null) {
				return null;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) > 0) {
					out.write(chunk, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			ioError = true;
			return null;
		}
	}

	/**
	 * A wanted poster's record, laid out as the server sends another player's (BattleSetup.questData,
	 * 35 bytes); kind 0 is the player's own. Only its looks are kept: bytes 27-31 hold the sex, face,
	 * hair, body and body colour that pick the character sprite, as the field picks the player's.
	 */
	public static byte[] getQuestData(int kind)
	{
		byte[] record = new byte[35];
		record[27] = (byte) PartyData.sex;
		record[28] = (byte) PartyData.faceIndex;
		record[29] = (byte) PartyData.hairIndex;
		record[30] = (byte) PartyData.bodyIndex;
		record[31] = (byte) PartyData.bodyColorIndex;
		return record;
	}

	// Save blocks.

	/** Marks save block n modified, so the next upload sends it. */
	public static void markDirty(int n)
	{
		if (n >= 0 && n < BLOCK_COUNT && !saveTransaction.isActive()) {
			slotUsed[n] = true;
			modified = true;
		}
	}

	/** Block n was just read back, so it holds nothing to send. */
	public static void clearEntries(int n)
	{
		slotUsed[n] = false;
	}

	public static boolean isPending()
	{
		for (int i = 0; i < BLOCK_COUNT; i++) {
			if (slotUsed[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks every block of the current save format, so the next upload sends the whole save: the
	 * first save of a new game, and a save read in the old layout (legacy load, revival) that is
	 * to be stored again in the current one.
	 */
	public static void markSaveBlocks()
	{
		for (int i = 0; i <= 39; i++) {
			if (i != 14 && i != 33 && i != 38 && !isLegacyBlock(i)) {
				markDirty(i);
			}
		}
		for (int i = 0; i < areaCount; i++) {
			if (areaSectionIds[i] >= 0) {
				markDirty(areaSectionIds[i]);
			}
		}
		for (int i = 65; i <= 86; i++) {
			markDirty(i);
		}
		markDirty(141);
		markDirty(142);
		markDirty(144);
		markDirty(147);
		for (int i = 150; i <= 152; i++) {
			markDirty(i);
		}
		markDirty(201);
		for (int i = 210; i <= 223; i++) {
			markDirty(i);
		}
	}

	/** Blocks only saves older than format 3 (or 13 for 17 and 200) hold; nothing writes them now. */
	private static boolean isLegacyBlock(int n)
	{
		return n == 2 || n == 7 || n == 8 || n == 10 || n == 17 || n == 20 || n == 34 || n == 200;
	}

	/**
	 * A save is about to be read: the party list of block 16, which its reader adds to from slot
	 * 15, starts empty.
	 */
	public static void reset()
	{
		for (int i = 15; i < partyMembers.length; i++) {
			partyMembers[i] = null;
		}
		partyMemberCount = 0;
	}

	/** The version of the version-up data (block 34, read only from old saves) is set to n. */
	public static void reset(int n)
	{
		version = n;
	}

	/** Keeps block n's bytes as the save parser read them. */
	public static void putSlotData(int n, byte[] data, int offset, int end)
	{
		byte[] block = new byte[end - offset];
		System.arraycopy(data, offset, block, 0, block.length);
		slotData[n] = block;
	}

	/**
	 * Block n's bytes for the upload, framed as the save parser reads them back: a type byte, the
	 * 4-byte body size, the body, and the byte sum of all before it. Blocks whose state has a writer
	 * are built from the current state; the others go back as they were read, or as an empty block
	 * (type 0, one byte) when nothing was read. The header (block 0) carries the save format, 28,
	 * in its type byte.
	 */
	public static byte[] getSlotData(int n)
	{
		int size;
		switch (n) {
			case 0:
				size = 29;
				break;
			case 1:
				size = 3;
				break;
			case 11:
				size = 40;
				break;
			case 12:
				size = 1 + AlchemyController.historyCount * 2;
				break;
			case 35:
				size = 43;
				break;
			case 39:
				size = 1994;
				break;
			case 141:
				size = counters.getByteLength();
				break;
			case 142:
				size = flagRecord.getSize();
				break;
			case 144:
				size = tableA.size() + tableB.size() + tableC.size();
				for (int i = 0; i < 4; i++) {
					size += tableD[i].size();
				}
				break;
			case 147:
				size = partyRecord.countSlots();
				break;
			case 150:
				size = 1 + 200;
				break;
			case 151:
			case 152:
				size = 2 * (heldEnd(n) - heldEnd(n - 1));
				break;
			case 201:
				size = saveRecord.getByteLength();
				break;
			default:
				if (monsterStart(n) < 0) {
					return slotData[n] == null ? new byte[1] : slotData[n];
				}
				size = 1 + monsterCount(n) * 85;
				break;
		}
		// The writers put the body at offset 5, after the type byte and the size.
		byte[] block = new byte[5 + size + 1];
		block[0] = (byte) (n == 0 ? 28 : 1);
		switch (n) {
			case 0:
				// The town name, the player's name, then the looks, as loadRecords reads them.
				putName(block, 5, PartyData.labelText);
				putName(block, 16, PartyData.nameKey);
				block[27] = (byte) PartyData.sex;
				block[28] = (byte) PartyData.faceIndex;
				block[29] = (byte) PartyData.hairIndex;
				block[30] = (byte) PartyData.bodyIndex;
				block[31] = (byte) PartyData.bodyColorIndex;
				block[32] = PartyData.value40;
				block[33] = PartyData.value41;
				break;
			case 1:
				// HeaderBlock skips the first byte.
				block[6] = (byte) (vibrationEnabled ? 1 : 0);
				block[7] = (byte) BattleState.pendingPhase;
				break;
			case 11:
				for (int i = 0; i < 4; i++) {
					SaveCodec.writeInt(block, 5 + i * 4, FieldMap.flagsBuffer[i]);
				}
				SaveCodec.writeInt(block, 21, FieldMap.switchBits[0]);
				for (int i = 0; i < 5; i++) {
					SaveCodec.writeInt(block, 25 + i * 4, FieldMap.partyCounts[i]);
				}
				break;
			case 12:
				block[5] = (byte) AlchemyController.historyCount;
				for (int i = 0; i < AlchemyController.historyCount; i++) {
					SaveCodec.writeShort(block, 6 + i * 2, AlchemyController.history[i]);
				}
				break;
			case 35:
				// The player status, as HeaderReader reads it back into PartyData.
				SaveCodec.writeShort(block, 5, PartyData.points);
				SaveCodec.writeInt(block, 7, PartyData.rankPoints);
				block[11] = (byte) PartyData.stamina;
				SaveCodec.writeShort(block, 12, PartyData.extraTickets);
				SaveCodec.writeInt(block, 14, PartyData.recoverStart);
				SaveCodec.writeInt(block, 18, PartyData.lastRecover);
				SaveCodec.writeInt(block, 22, PartyData.gold);
				SaveCodec.writeShort(block, 26, PartyData.battleRank);
				SaveCodec.writeInt(block, 28, PartyData.battlePoint);
				block[32] = (byte) PartyData.slotN;
				SaveCodec.writeShort(block, 33, PartyData.slotP);
				SaveCodec.writeInt(block, 35, PartyData.slotQ);
				for (int i = 0; i < 5; i++) {
					block[39 + i] = (byte) PartyData.statusFlags[i];
				}
				SaveCodec.writeInt(block, 44, PartyData.slotY);
				break;
			case 39:
				// The version-up record, as FullSaveReader reads it back: fixed fields, four sized
				// byte blocks among them, the reserved bytes, then padding to its fixed 1994 bytes.
				block[5] = (byte) PartyData.maxSlots;
				SaveCodec.writeInt(block, 6, PartyData.selectIndex);
				for (int i = 0; i < 3; i++) {
					SaveCodec.writeInt(block, 10 + i * 4, ShopState.registeredIds[i]);
				}
				System.arraycopy(PartyData.chosenTypes, 0, block, 22, 4);
				SaveCodec.writeInt(block, 26, PartyData.adjustment);
				for (int i = 0; i < 6; i++) {
					SaveCodec.writeShort(block, 30 + i * 2, PartyData.pointTotals[i]);
					SaveCodec.writeShort(block, 42 + i * 2, PartyData.pointBonuses[i]);
					block[54 + i] = PartyData.itemFlags[i];
				}
				SaveCodec.writeShort(block, 60, windowColor);
				SaveCodec.writeShort(block, 62, battleBg);
				block[64] = (byte) battleMusic;
				SaveCodec.writeInt(block, 65, encounterRate);
				SaveCodec.writeInt(block, 69, music);
				block[73] = (byte) weather;
				block[74] = (byte) mainSlot;
				block[75] = (byte) subSlot;
				block[76] = (byte) PartyData.turnDone;
				SaveCodec.writeInt(block, 77, PartyData.waitTime);
				SaveCodec.writeInt(block, 81, PartyData.phaseCount);
				SaveCodec.writeInt(block, 85, PartyData.lastSlot);
				int at = putBytes(block, 89, scriptData, scriptSize);
				at = putBytes(block, at, battleData, battleDataSize);
				for (int i = 0; i < 3; i++) {
					block[at++] = (byte) PartyData.faceRank[i];
					block[at++] = (byte) PartyData.hairRank[i];
				}
				block[at] = slot;
				SaveCodec.writeShort(block, at + 1, count);
				SaveCodec.writeShort(block, at + 3, level);
				block[at + 5] = flag;
				SaveCodec.writeInt(block, at + 6, score);
				SaveCodec.writeInt(block, at + 10, time);
				SaveCodec.writeInt(block, at + 14, money);
				at = putBytes(block, at + 18, mapData, mapDataSize);
				at = putBytes(block, at, eventData, eventDataSize);
				SaveCodec.writeInt(block, at, version);
				System.arraycopy(reserved, 0, block, at + 4, 203);
				break;
			case 141:
				counters.writeTo(block, 5);
				break;
			case 142:
				flagRecord.write(block, 5);
				break;
			case 144:
				int pos = 5;
				pos += tableA.writeTo(block, pos);
				pos += tableB.writeTo(block, pos);
				pos += tableC.writeTo(block, pos);
				for (int i = 0; i < 4; i++) {
					pos += tableD[i].writeTo(block, pos);
				}
				break;
			case 147:
				partyRecord.writeTo(block, 5);
				break;
			case 150:
				// The bag's header: the 200 category sizes ScriptTableReader checks.
				block[5] = (byte) 200;
				for (int c = 0; c < 200; c++) {
					block[6 + c] = (byte) BitUtil.groupWidth(c);
				}
				break;
			case 151:
			case 152:
				// The held counts in flat item order, read on across both blocks.
				for (int k = heldEnd(n - 1), c = 0; k < heldEnd(n); k++) {
					while (k >= BitUtil.toBaseIndex(c + 1)) {
						c++;
					}
					SaveCodec.writeShort(block, 5 + 2 * (k - heldEnd(n - 1)), BitUtil.getCount(BitUtil.makeId(c, k - BitUtil.toBaseIndex(c))));
				}
				break;
			case 201:
				saveRecord.writeTo(block);
				break;
			default:
				// Party (5, 16) or storage monsters, 15 a block, as the readers put them back.
				block[5] = (byte) monsterCount(n);
				for (int i = 0; i < monsterCount(n); i++) {
					putMonster(block, 6 + i * 85, n == 5 || n == 16 ? party[monsterStart(n) + i] : storage[monsterStart(n) + i]);
				}
				break;
		}
		SaveCodec.writeInt(block, 1, size);
		byte sum = 0;
		for (int i = 0; i < 5 + size; i++) {
			sum += block[i];
		}
		block[5 + size] = sum;
		return block;
	}

	/** Where block n's held counts end in flat item order: block 151 holds the first half, 152 the rest. */
	private static int heldEnd(int n)
	{
		return n == 150 ? 0 : n == 151 ? (BitUtil.count() + 1) / 2 : BitUtil.count();
	}

	/**
	 * The first party (blocks 5, 16) or storage (6, 13, 65-69, 210-223) monster that block n holds,
	 * as ServerUtil.setFlagFromIndexA/B mark them; -1 for the other blocks.
	 */
	private static int monsterStart(int n)
	{
		if (n == 5 || n == 6) {
			return 0;
		}
		if (n == 13 || n == 16) {
			return 15;
		}
		if (n >= 65 && n <= 69) {
			return (n - 63) * 15;
		}
		return n >= 210 && n <= 223 ? (n - 203) * 15 : -1;
	}

	private static int monsterCount(int n)
	{
		int count = (n == 5 || n == 16 ? partyCount : storageCount) - monsterStart(n);
		return Math.max(0, Math.min(count, 15));
	}

	/** One monster's 85-byte record, as ItemListReader.readItem reads it back. */
	private static void putMonster(byte[] block, int pos, MonsterEntry entry)
	{
		Character c = entry.character;
		block[pos] = (byte) c.kind;
		block[pos + 1] = (byte) c.index;
		block[pos + 2] = (byte) entry.state;
		putName(block, pos + 3, entry.text);
		block[pos + 14] = (byte) c.grade;
		int[] stats = {c.strength, c.stamina, c.agility, c.intelligence, c.vitality, c.spirit};
		for (int i = 0; i < 6; i++) {
			SaveCodec.writeShort(block, pos + 15 + i * 2, stats[i]);
		}
		System.arraycopy(c.savedFlags, 0, block, pos + 27, 5);
		for (int i = 0; i < 5; i++) {
			SaveCodec.writeShort(block, pos + 32 + i * 2, c.recentIds[i]);
		}
		SaveCodec.writeInt(block, pos + 42, c.expGained);
		SaveCodec.writeInt(block, pos + 46, c.expTarget);
		for (int i = 0; i < 4; i++) {
			block[pos + 50 + i] = (byte) c.equipped[i].getIndex();
			block[pos + 54 + i] = (byte) c.learned[i].getIndex();
		}
		block[pos + 58] = (byte) c.generation;
		putName(block, pos + 59, c.parent1Name);
		SaveCodec.writeShort(block, pos + 70, c.parent1Id);
		putName(block, pos + 72, c.parent2Name);
		SaveCodec.writeShort(block, pos + 83, c.parent2Id);
	}

	/** A sized byte block of the version-up record: its 4-byte length, then the bytes. */
	private static int putBytes(byte[] block, int pos, byte[] data, int length)
	{
		SaveCodec.writeInt(block, pos, length);
		if (length > 0) {
			System.arraycopy(data, 0, block, pos + 4, length);
		}
		return pos + 4 + length;
	}

	/** A name field of the header: its Shift_JIS length, then the text in 10 bytes. */
	private static void putName(byte[] block, int pos, String name)
	{
		byte[] text = ServerUtil.encodeSjis(name);
		int length = Math.min(text.length, 10);
		block[pos] = (byte) length;
		System.arraycopy(text, 0, block, pos + 1, length);
	}

	/** Save format version 28 goes to the native record at offset 4; loads below 28 are legacy. */
	public static void saveVersion()
	{
		byte[] version = new byte[4];
		Util.writeInt(version, 0, 28);
		Util.writeRecord(version, 4, 4);
	}

	/** The bytes of each area cell block the quest upload lists. */
	public static byte[] loadCellBytes(int n)
	{
		return getSlotData(n);
	}

	/** No block is pending any more. */
	private static void clearMarks()
	{
		for (int i = 0; i < BLOCK_COUNT; i++) {
			slotUsed[i] = false;
		}
		modified = false;
	}

	/** A reply to a request that carried the marked blocks: they are on the server now. */
	public static void finishLoad()
	{
		clearMarks();
		saveLoaded = true;
	}

	/** A parse marked blocks while it read: they go out with the next upload. */
	public static void handleModified()
	{
		needsSync = true;
	}

	/** The parse finished and the data read is the game's save now. */
	public static void finishParse()
	{
		saveLoaded = true;
		saveFetchFailed = false;
		// the lists that copy the party's order list the party read
		refreshOrder();
	}

	public static boolean isSyncing()
	{
		return syncing;
	}

	/** With the save kept on the device, the marked blocks count as sent. */
	public static void resetSync()
	{
		clearMarks();
	}

	/** The duel info block (147) holds what the duel replies change. */
	public static void saveDuelRecord()
	{
		markDirty(147);
	}

	/** Drops the downloaded entries kept in memory. */
	public static void clearCaches()
	{
		if (slotEntries != null) {
			for (SlotEntry entry : slotEntries) {
				if (entry != null) {
					entry.data = null;
					entry.subData = null;
					entry.dataLength = 0;
					entry.loaded = false;
				}
			}
		}
	}

	/** The version file goes with common.bin, so the next version check downloads again. */
	public static void resetDownloads()
	{
		new File(getStoragePath(), "ver.txt").delete();
		downloadPending = true;
	}

	/** The server date, as the replies and the native record (offset 18) hold it. */
	public static void setCurrentDate(int date)
	{
		currentDate = date;
	}

	/** The player status block (35) holds the points and ranks. */
	public static void refreshData()
	{
		markDirty(35);
	}

	/** The downloaded common.bin is there to be read. */
	public static boolean isDataValid()
	{
		return new File(getStoragePath(), "common.bin").length() > 0;
	}

	// The monster book.

	/** Puts template (kind, index) in the book. */
	/** The worn items of party monster index go back into the bag (combining takes it away). */
	public static void clearEquipment(int index)
	{
		int[] worn = party[index].character.recentIds;
		for (int slot = 0; slot < worn.length; slot++) {
			if (worn[slot] != -1) {
				BitUtil.addEquipped(worn[slot], -1);
				BitUtil.addCount(worn[slot], 1);
				worn[slot] = -1;
			}
		}
		EquipMenu.recalcStats(party[index].character);
		ServerUtil.setFlagFromIndexA(index);
	}

	/** Party monster index leaves the party; the later ones move up a place and are saved again. */
	public static void removePartyMember(int index)
	{
		for (; index < partyCount - 1; index++) {
			party[index] = party[index + 1];
			ServerUtil.setFlagFromIndexA(index);
		}
		party[--partyCount] = null;
		ServerUtil.setFlagFromIndexA(partyCount);
	}

	/** The same for storage monster index. */
	public static void removeStorageMember(int index)
	{
		for (; index < storageCount - 1; index++) {
			storage[index] = storage[index + 1];
			ServerUtil.setFlagFromIndexB(index);
		}
		storage[--storageCount] = null;
		ServerUtil.setFlagFromIndexB(storageCount);
	}

	public static void addCharacter(int kind, int index)
	{
		if (flagGrid[kind][index] == 0) {
			flagGrid[kind][index] = 1;
			rowCounts[kind]++;
			totalFlags++;
			rebuildIndex();
			markDirty(9);
		}
	}

	/** Rebuilds the flat book and the row counts from the grid. */
	public static void rebuildIndex()
	{
		int pos = 0;
		for (int row = 0; row < 11; row++) {
			bookCounts[row] = (byte) rowCounts[row];
			for (int col = 0; col < Character.kindCounts[row]; col++) {
				discovered[pos++] = flagGrid[row][col];
			}
		}
	}

	// Selection.

	public static int getStatus(int position)
	{
		return selectStatus[position];
	}

	public static void toggleStatus(int position)
	{
		selectStatus[position] ^= 1;
	}

	/** Lists the picked positions in order; getSelected(i) gives the i-th. */
	public static void applySelection()
	{
		selectedCount = 0;
		for (int i = 0; i < partyCount + storageCount; i++) {
			if (selectStatus[i] != 0) {
				selected[selectedCount++] = i;
			}
		}
	}

	public static int getSelectedCount()
	{
		return selectedCount;
	}

	public static int getSelected(int i)
	{
		return selected[i];
	}

	/**
	 * Whether the monster at position (the party, then storage) is kept out of combining and
	 * release: a party monster that is away (state 1) or entered in a wanted team (state 2).
	 */
	public static boolean isLocked(int position)
	{
		MonsterEntry entry = position < partyCount ? party[position] : storage[position - partyCount];
		return entry.state != 0;
	}

	/** Drops every pick and lists the party in its stored order. */
	public static void resetParty()
	{
		for (int i = 0; i < selectStatus.length; i++) {
			selectStatus[i] = 0;
		}
		selectedCount = 0;
		refreshOrder();
	}

	public static void refreshOrder()
	{
		for (int i = 0; i < partyCount; i++) {
			partyOrder[i] = i;
		}
		for (int i = 0; i < storageCount; i++) {
			storageOrder[i] = i;
		}
		// the hibernation lists read the monsters in this order as records (partyMonsters)
		listMonsters();
	}

	/** Lists the party members holding item first, the others after, each group in party order. */
	public static void listHolders(int item)
	{
		int n = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < partyCount; i++) {
				boolean holds = party[i].state == 0 && party[i].character.hasRecent(item);
				if (holds == (pass == 0)) {
					partyOrder[n++] = i;
				}
			}
		}
	}

	/**
	 * The unit lists, in stored order: units the party's monsters, by the index the wanted entry
	 * marks in party (its state is the units' status and state), and reserves the storage's.
	 */
	public static void rebuildSlots()
	{
		for (int i = 0; i < LIST_SIZE; i++) {
			units[i] = i < partyCount ? unitOf(party[i]) : null;
			reserves[i] = i < storageCount ? unitOf(storage[i]) : null;
		}
		unitCount = partyCount;
		reserveCount = storageCount;
		for (int i = 0; i < unitCount; i++) {
			slotOrder[i] = i;
		}
	}

	private static Unit unitOf(MonsterEntry entry)
	{
		Unit unit = new Unit();
		unit.name = entry.text;
		unit.data = entry.character;
		unit.id = unit.data.serial;
		unit.state = unit.status = entry.state;
		return unit;
	}

	/** Units free to be sent (state 0). */
	public static int countAvailable()
	{
		int n = 0;
		for (int i = 0; i < unitCount; i++) {
			if (units[i].state == 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * A new quest battle: the entered team's (turnDone 3) is on the wanted assignment's quest, whose
	 * result BattleSetup's state 0 asks for; no quest buffer, the first turn. A result already read
	 * (pendingBuffer) stays for state 0's check.
	 */
	public static void startNewBattle()
	{
		questId = mainSlot;
		questBuffer = null;
		questLength = 0;
		turnBase = 1;
		turnStep = 1;
	}

	/** The low arena's list: every party monster, in party order. */
	public static void refreshCandidates()
	{
		// the order as it stands, monsters gained since it was listed included
		refreshOrder();
		for (int i = 0; i < partyCount; i++) {
			candidateIndices[i] = partyOrder[i];
		}
		candidateCount = partyCount;
	}

	/** The high arena's list: every party monster, in party order. */
	public static void sortEntries()
	{
		// the order as it stands, monsters gained since it was listed included
		refreshOrder();
		for (int i = 0; i < partyCount; i++) {
			sortedIds[i] = partyOrder[i];
		}
		ownedCount = partyCount;
	}

	/** The quest screen's list: every party monster, in party order. */
	public static void refreshMonsterList()
	{
		// the order as it stands, monsters gained since it was listed included
		refreshOrder();
		for (int i = 0; i < partyCount; i++) {
			monsterOrder[i] = partyOrder[i];
		}
		monsterCount = partyCount;
	}

	/** Party monsters free to be sent (state 0). */
	public static int getAvailableCount()
	{
		int n = 0;
		for (int i = 0; i < partyCount; i++) {
			if (party[i].state == 0) {
				n++;
			}
		}
		return n;
	}

	/** A new monster of template (kind, index) that the player named name. */
	public static MonsterEntry createEntry(String name, int kind, int index)
	{
		MonsterEntry entry = new MonsterEntry();
		entry.character = new Character(Character.getByKindAndIndex(kind, index));
		entry.character.refreshGrowth();
		// A new monster's first stats: the roll the shop gives its monsters (the template has none).
		MonsterShop.recalcStats(entry.character);
		entry.text = name;
		entry.state = 0;
		return entry;
	}

	/** The party or storage entry of a monster a save block's reader read (ItemListReader.readItem). */
	public static MonsterEntry entryOf(PendingRequest item)
	{
		MonsterEntry entry = new MonsterEntry();
		entry.character = item.source;
		entry.text = item.text;
		entry.state = item.index;
		return entry;
	}

	/** The party or storage entry of a unit Util.addNewUnit gains: the same monster, by its name. */
	public static MonsterEntry entryOf(Unit unit)
	{
		MonsterEntry entry = new MonsterEntry();
		entry.character = unit.data;
		entry.text = unit.name;
		return entry;
	}

	/**
	 * The party and storage (party, storage: what the menus change and the save writes) in the
	 * record form the code snapshot reads (partyMonsters, storedMonsters, storedCount).
	 */
	public static void listMonsters()
	{
		for (int i = 0; i < partyCount; i++) {
			partyMonsters[i] = requestOf(party[i]);
		}
		for (int i = 0; i < storageCount; i++) {
			storedMonsters[i] = requestOf(storage[i]);
		}
		storedCount = storageCount;
	}

	/** The monster at position (the party, then storage) as the record the hibernation house reads. */
	public static PendingRequest monsterAt(int position)
	{
		return requestOf(position < partyCount ? party[position] : storage[position - partyCount]);
	}

	static PendingRequest requestOf(MonsterEntry entry)
	{
		PendingRequest item = new PendingRequest();
		item.source = entry.character;
		item.text = entry.text;
		item.index = entry.state;
		return item;
	}

	/** A new unit of template (kind, index) that the player named name. */
	public static Unit createUnit(String name, int kind, int index)
	{
		Unit unit = new Unit();
		unit.data = new Character(Character.getByKindAndIndex(kind, index));
		unit.data.refreshGrowth();
		MonsterShop.recalcStats(unit.data);
		unit.name = name;
		unit.id = unit.data.serial;
		unit.state = 0;
		return unit;
	}

	public static boolean hasRecords(int arenaType)
	{
		return recordTable2 != null && recordTable2[arenaType] != null && recordTable2[arenaType].records != null;
	}

	/** Clears the four rows the arena type owns before they are read again. */
	public static void resetArena(int arenaType)
	{
		for (int i = 0; i < 4; i++) {
			arenaRows[arenaType * 4 + i].clear();
		}
	}

	/** A battle was broken off and is kept in the save (its phase active or busy). */
	public static boolean isSuspended()
	{
		return BattleState.isActive() || BattleState.isBusy();
	}

	/** A fresh value for the native record after each common.bin download. */
	public static int getSeedValue()
	{
		return Util.randomRange(0, 2147483646);
	}

	/** The high arena result is on the server, so its request is not sent again. */
	public static void onHighArenaResultSent()
	{
		BattleController.requestUrl = null;
	}

	/** The boss quest result changed the area's quests: the next visit downloads them again. */
	public static void applyBossResult()
	{
		questData[QuestOrderScreen.selectedArea].loaded = false;
	}

	/** A finished flow's result code is cleared, so the next dialog's result starts fresh. */
	public static void resetData()
	{
		DialogManager.resultCode = 0;
	}

	/** The character screen's right button decides: the touched choice waiting for it is dropped. */
	public static void flushPending()
	{
		CharacterMakeScene.pendingSelection = -1;
	}

	/** The character screen's right button decides: a cancel the touch asked for is dropped. */
	public static void clearPending()
	{
		CharacterMakeScene.cancelRequested = false;
	}

	// Errors.

	/** Posts an error text for the game to show. */
	public static void showError(String text)
	{
		errorText = text;
		errorFlag = true;
	}

	// Modes.

	/** Asks the game's mode machine for top-level mode n. */
	public static void changeScene(int n)
	{
		requestedMode = n;
	}

	public static void setPendingScene(int n)
	{
		pendingScene = n;
	}

	/** 1 while a screen that brackets itself (the quest order screen) is loaded, else 0. */
	public static void setSceneState(int n)
	{
		sceneState = n;
	}

	public static void setMode(int n)
	{
		mode = n;
	}

	public static int getMode()
	{
		return mode;
	}

	public static void setLoadMode(int n)
	{
		loadMode = n;
	}

	public static boolean isTrial()
	{
		return trial;
	}

	public static void setHelpState(int n)
	{
		helpState = n;
	}

	/** The arena help page was opened (state -1) at least once. */
	public static boolean isHelpSeen()
	{
		return helpState < 0;
	}

	public static void setPartyWindow(int n)
	{
		partyWindow = n;
	}

	public static void setBackground(int n)
	{
		background = n;
	}

	public static void setResult(int n)
	{
		battleResult = n;
	}

	public static void setServerValue(int n)
	{
		serverValue = n;
	}

	// Battle presentation: the state and the message opcodes the battle code reads.

	public static void setState(int n)
	{
		battleState = n;
	}

	public static void setTarget(int n)
	{
		battleTarget = n;
	}

	public static void setValue(int n)
	{
		battleValue = n;
	}

	public static void applyOpcode(int op)
	{
		battleOpcode = op;
	}

	/** Whether the last message opcode is op. */
	public static boolean isSet(int op)
	{
		return battleOpcode == op;
	}

	// Sound.

	/** Plays sound id on channel 0; ids without a clip play nothing. */
	public static void playSound(int id)
	{
		if (id >= 0 && id < sounds.length && sounds[id] != null) {
			SoundManager.play(0, sounds[id]);
			SoundManager.startChannel(0);
		}
	}

	public static void startChannel()
	{
		SoundManager.startChannel(0);
	}

	public static void stopChannels()
	{
		SoundManager.stop(0);
	}

	/** The position the sound effect channel has reached. */
	public static int getChannelLevel(int id)
	{
		return SoundManager.initialized ? SoundManager.channelIds[0] : 0;
	}

	/** Map mode n plays its music on channel 1; -1 stops it. */
	public static void changeMode(int n)
	{
		// 5 is no map's: the high arena asks for the battle with it (the others with changeScene)
		if (n == 5) {
			changeScene(n);
		}
		currentMode = n;
		if (n >= 0 && n < musics.length && musics[n] != null) {
			SoundManager.play(1, musics[n]);
			SoundManager.startChannel(1);
		} else {
			SoundManager.stop(1);
		}
	}

	public static void changeSubMode(int n)
	{
		subMode = n;
	}

	// The same jobs under the names the callers' versions use.
	public static void applyRecordValue(int a) { setCurrentDate(a); }
	public static void checkMembers() { saveDuelRecord(); }
	public static void clearPresent() { finishLoad(); }
	public static void closeConnection() { finishLoad(); }
	public static void commitVerifiedSave() { finishLoad(); }
	public static MonsterEntry createMonster(String a, int b, int c) { return createEntry(a, b, c); }
	public static void fatalError(String a) { showError(a); }
	public static void finishGame() { markSaveBlocks(); }
	public static String getBasePath() { return getStoragePath(); }
	public static String getDataDir() { return getStoragePath(); }
	public static int getFieldMapSelectedValue(int a) { return getSelected(a); }
	public static String getStorageDir() { return getStoragePath(); }
	public static boolean hasData() { return isSyncing(); }
	public static boolean isBusy() { return isTrial(); }
	public static boolean isConfigValid() { return hasVersionFile(); }
	public static boolean isDispatchLocked() { return isTrial(); }
	public static boolean isOffline() { return isSyncing(); }
	public static boolean isTrialVersion() { return isTrial(); }
	public static byte[] loadBinary(String a) { return loadFile(a); }
	public static byte[] loadBytes(String a) { return loadFile(a); }
	public static byte[] loadResource(String a) { return loadFile(a); }
	public static void notifyChange(int a) { markDirty(a); }
	public static void onMemberChanged() { refreshData(); }
	public static void openScene(int a) { markDirty(a); }
	public static void openSubWindow(int a) { changeSubMode(a); }
	public static void openWindow(int a) { changeMode(a); }
	public static void post(int a) { markDirty(a); }
	public static void postEvent(int a) { markDirty(a); }
	public static void prepareEquip() { refreshOrder(); }
	public static void prepareMenu() { refreshOrder(); }
	public static void prepareScene() { markSaveBlocks(); }
	public static void queueError(int a) { markDirty(a); }
	public static void queueEvent(int a) { markDirty(a); }
	public static byte[] readAsset(String a) { return loadFile(a); }
	public static byte[] readFile(String a) { return loadFile(a); }
	public static void rebuildUnits() { rebuildSlots(); }
	public static void refresh() { refreshData(); }
	public static void refresh(int a) { markDirty(a); }
	public static void refreshEquipData() { refreshOrder(); }
	public static void refreshParty() { refreshOrder(); }
	public static void refreshRank() { refreshData(); }
	public static void refreshSaveData() { finishLoad(); }
	public static void reportChange(int a) { markDirty(a); }
	public static void reportError(String a) { showError(a); }
	public static void reportError(int a) { markDirty(a); }
	public static void requestScene(String a) { showError(a); }
	public static void requestScene(int a) { markDirty(a); }
	public static void resetCommon() { clearCaches(); }
	public static void resetEntry(int a) { markDirty(a); }
	public static void resetFlags() { resetDownloads(); }
	public static void resetSettings() { resetDownloads(); }
	public static void restoreOrder() { refreshOrder(); }
	public static void saveData(int a) { markDirty(a); }
	public static void saveItems() { saveDuelRecord(); }
	public static void saveStats() { saveDuelRecord(); }
	public static void saveTexts() { saveDuelRecord(); }
	public static void selectChannel(int a) { playSound(a); }
	public static void setErrorMessage(String a) { showError(a); }
	public static void setEventFlag(int a) { markDirty(a); }
	public static void setFlag(int a) { markDirty(a); }
	public static void showMessage(int a) { markDirty(a); }
	public static void syncSaveState() { markSaveBlocks(); }
	public static void updateAll() { saveDuelRecord(); }
}
