package com.valvirio.android_googleplay.field;
import com.valvirio.android_googleplay.dqmw.ShopState;
import app.game.ByteUtils;
import net.ixvatro.sqmk.android.lib.api.ApiRequest;
import app.game.HttpRequestTask;
import app.game.Sprite;
import app.game.Painter;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.DetailListRequest;
import net.ixvatro.sqmk.android.lib.api.ItemListRequest;
import net.ixvatro.sqmk.android.lib.core.RequestDispatcher;
import net.ixvatro.sqmk.android.lib.core.RequestHolder;
import com.a.game.GameActivity;
import app.billing.CheckCallback;
import app.billing.PurchaseFlow;
import com.a.game.Renderer;
import net.ixvatro.sqmk.android.lib.api.ApiStatusRequest;
import net.ixvatro.sqmk.android.lib.core.DownloadTask;
import app.game.InputState;
import it.dorlatro.sdk.events.EventDispatcher;
import java.util.List;
import app.billing.Widget;
import java.io.ByteArrayOutputStream;
import java.io.File;
import app.game.MathUtil;
import com.valvirio.android_googleplay.dqmw.ResourceLoader;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * Server and dialog flows kept as static state. Each handler is called repeatedly. At step 0 it
 * builds and sends its request. At step 1 it waits until handleResponse() returns 2 and then reads
 * the reply, where byte 2 is the result code.
 */
public final class DialogManager {
	private static int nextState;
	private static String errorText;
	static int serverState;
	static int serverSubState;
	private static String cachedHeader;
	private static int pendingCount;
	private static int lastBlock;
	private static int lastOffset;
	private static int lastLength;
	/** Format version of the save data; some sections are read only below certain versions. */
	private static int formatVersion;
	private static byte[] cachedBody;
	private static String binaryQuery;
	public static int currentScene;
	/**
     * Together with formatVersion, this decides which optional sections loadRecords expects in the
     * data.
     */
	private static boolean busy;
	public static int selection;
	public static int attempts;
	public static int cursorY;
	public static int cursor;
	private static HttpRequestTask response;
	private static int requestCode;
	static String pendingText = null;
	private static String[] textSlots = {"", "", ""};
	public static short[] shortPair = new short[2];
	public static String[] messages = null;


	private static int arenaState;
	// The visit flows' ends (241, 233, 237, 240, 242) read a field of their own, which nothing sets:
	// not arenaState, the high arena's result and the purchase sync's phase (-1 when none runs).
	private static int visitState = 0;

    private static boolean checksumValid;
    private static int gState;
    /**
     * This is shared by every request; it is only ever incremented here, never reset.
     */
    private static int retryCount;
    private static int dialogType;
    private static boolean initialized = false;

    public static int blockFlag;

    static int dialogFlagM;
    static int dialogFlagN;

    static String errorMessage = null;

    public static short[] shortBuffer = new short[2];

    public static int lastMode;
    public static int cursorIndex;
    public static boolean debugMode;
    public static boolean deviceChanged;
    public static int changeCount;
    public static boolean bonusFlag;
    public static int indexB;
    public static int resultCode;
    public static int lastState;
    private static int savedSlotA;
    private static int savedSlotB;
    private static long lastTime;
    private static boolean isBusy;
    public static int lastError;
    private static boolean isPaused;
    private static int extraStep;
    public static int savedVisitFlag;
    public static int flag2;
    public static boolean enableRetry;

    private static final int DLGTYPE_UPDATE_NOTICE  = 1;
    private static final int DLGTYPE_RECONNECTION   = 2;

    private static int lineCount;
    private static int alignMode;

    private static int animTick;

    static String connectUrl;
    static int connectMode;
    public static int loadStep;

    private static SceneSession[] buttons = null;

    private static String[] labels = new String[12];

    /**
     * Appended as they are to the syncPartyData query; each is empty by default.
     */
    private static String[] extraParams = {"", "", ""};
    private static int lastCode;
    private static String body;
    static List pendingList;
    static int requestIndex;
    static int requestTotal;
    static int requestOffset;
    private static int waitPhase;
    private static int bodyOffset;
    public static int entryId;
    public static boolean needsConfirm;
    public static int cursorX;
    private static int lastFlag;
    private static int frameCounter;
    /**
     * The id of the dialog button last pressed (SceneListener); -1 means no selection is pending.
     */
    public static int stageId = -1;
    /** The quest id BattleSetup keeps when a finished quest leaves nothing pending. */
    public static int pendingQuest;
    /** The group MonsterShop drew its monster from. */
    public static int lastGroupIndex;
    /** Raised (1) by the field script when a reload is due before the day count changes. */
    public static int refreshFlag;
	private static int pendingResult = 0;
	private static int pendingIndex = 0;
	public static int[] intBuffer = new int[2];
  private static final int STEP_IDLE = 0;

  /**
   * STEP_REQUEST shares the value of STEP_IDLE, so an idle manager sends its request on the next
   * call, and step += 1 then moves it to STEP_WAIT.
   */
  private static final int STEP_REQUEST = 0;

  private static final int STEP_WAIT = 1;

  /**
     * 0 means a request is to be sent, and 1 means its reply is awaited. handleResponse puts it
     * back to 0 when a resend is needed.
     */
  /**
     * Sub-step of the current state: 0 sends, 1 waits for the reply.
     */
  private static int step = STEP_IDLE;
    private static int errorCode;
    private static int subStep;
    private static boolean configModeFlag;
    private static String serverMessage;
    private static int waitFrames;
    private static String lastUrl;
    public static int selectedIndex;
    static List entryList;
    static String playerName;
    static int entryCount;
    public static int pageCount;
    static int pageNo;
    private static int requestId;
    private static int responseStatus;
    private static int timeoutFrames;
    private static int connectState;
    private static int intentFlag;
    private static byte[] receivedData;
    private static String commandName;
    private static int dialogResult;
    public static int mode;
    private static long uniqueKey;
    private static boolean cancelled;
    private static int menuCursor;
    private static int dialogState;
    public static int selectedEntry;
    public static int version;
    public static boolean All_synch_flag;
    public static int currentEntryId;
    public static int entryIndex;
    public static int itemCount;
    public static int lastEntryId;
    public static boolean connected;
    public static boolean loggedIn;
    public static int result;
    public static int questNo;
    private static int prevState;
    private static int currentState;
    private static int messageType;
    private static int requestStep;
    private static int listTop;
    private static int listSize;
    private static String[] r_flags = new String[12];
    static String httpResponseBuffer = null;
    private static String[] blockTexts = {"", "", ""};
    public static short[] timeParts = new short[2];
    public static int[] entryIds = new int[2];
    public static String[] urls = null;
    private static PendingRequest[] entries = null;
    public static int selectedSlot = -1;
    private static boolean errorFlag = false;
    private static String lastText;
    private static int lastValue;
    private static String lastLabel;
    static List itemList;
    static String itemLabel;
    static int itemValue;
    private static int saveVersion;
    /**
     * Reply of the last getsaveblock that passed verification, reused instead of asking again.
     */
    private static byte[] cachedSaveBlock;
    private static boolean legacySave;
    private static int scene_save_flag;
    public static short[] shortValues = new short[2];
    private static int stepCounter;
    private static int focusRow;
    private static boolean isWaiting;
    public static SlotBuffer battleState;
    public static int subIndex;
    public static boolean pendingFlag;
    // start time of the pending request, in seconds
    private static int byteOffset;
    private static int stateTimer;
    private static int scrollOffset;
    public static int resultCount;
    public static int selectedCount;
    public static int pageIndex;
    public static boolean requestActive;
    public static int requestType;
    private static int savedStep;

	/**
	 * Requests the save blocks chosen by busy and formatVersion, then loads them with loadRecords
	 * mode 0.
	 */
	private static void runSaveSync() {
			if(step == 0) {
				byte[] buf = new byte[512];
				Util.readRecord(buf, 0, 512);
				
				String req = "uid=" + ServerUtil.getDeviceKey();
				req += ("&osver=" + ServerUtil.getOsVersion());
				req += ("&modelid=" + ServerUtil.getDeviceModel());
				req += ("&binid=" + ServerUtil.getSecondaryKey());
				req += ("&appver=" + ServerUtil.getSessionId());
				req += "&gp=1";
				req += ServerUtil.buildStatsQuery();
				
				req += ("&block=");
				for(int i=0; i<14; i++) {
					// Blocks 2, 7, 8 and 10 are requested only when busy and formatVersion is
					// below 3. Block 0 is never skipped, so the i != 0 test is what leaves the
					// list without a leading comma.
					if(!(busy && formatVersion < 3) && (i == 2 || i == 7 || i == 8 || i == 10)) {
						// skip
					} else {
						if(i != 0) {
							req += ",";
						}
						req += String.valueOf(i);
					}
				}
				req += ",";
				req += String.valueOf(15);
				req += ",";
				req += String.valueOf(16);
				// Blocks 17 and 200 are requested only when busy and formatVersion is below 13.
				// Blocks 20 and 34 use the stricter limit of below 3.
				if(busy && formatVersion < 13) {
					req += ",";
					req += String.valueOf(17);
				}
				req += ",";
				req += String.valueOf(18);
				req += ",";
				req += String.valueOf(19);
				if(busy && formatVersion < 3) {
					req += ",";
					req += String.valueOf(20);
				}
				req += ",";
				req += String.valueOf(37);
				for (int k = 0; k < 12; k++) {
					req += ",";
					req += String.valueOf(21 + k);
				}
				if(busy && formatVersion < 3) {
					req += ",";
					req += String.valueOf(34);
				}
				req += ",";
				req += String.valueOf(35);
				req += ",";
				req += String.valueOf(36);
				req += ",";
				req += String.valueOf(39);
				// Negative entries in extraBlocks are left out of the block list.
				for (int k = 0; k < ActorRegistry.extraBlockCount; k++) {
					if(ActorRegistry.extraBlocks[k] >= 0) {
						req += ",";
						req += String.valueOf((int) ActorRegistry.extraBlocks[k]);
					}
				}
				for (int k = 65; k <= 69; k++) {
					req += ",";
					req += String.valueOf(k);
				}
				for (int k = 70; k <= 86; k++) {
					req += ",";
					req += String.valueOf(k);
				}
				req += ",";
				req += String.valueOf(141);
				req += ",";
				req += String.valueOf(142);
				req += ",";
				req += String.valueOf(144);
				req += ",";
				req += String.valueOf(147);
				req += ",";
				req += String.valueOf(150);
				for (int k = 151; k < 153; k++) {
					req += ",";
					req += String.valueOf(k);
				}
				if(busy && formatVersion < 13) {
					req += ",";
					req += String.valueOf(200);
				}
				req += ",";
				req += String.valueOf(201);
				
				for(int k = 210; k <= 223; k++) {
					req += ",";
					req += String.valueOf(k);
				}
				
				if(busy) {
					req += "&vuflag=1";
					if(formatVersion < 3) {
						ActorRegistry.syncSaveState();
					}
				} else {
					req += "&vuflag=0";
				}
				
				byte[] send = ServerUtil.encodeUtf8(req);
				sendRequest("getsaveblock", send);
				step++;
				
			}
			else if(step == 1) {
				if(handleResponse() == 2) {
					byte[] res = response.getResponse();
					byte resCode = ByteUtils.readByte(res, 2);
					if(resCode != 0) {
						// Result 3 is not shown as an error. It clears saveLoaded and moves to
						// state 6.
						if(resCode == 3) {
							ActorRegistry.saveLoaded = false;
							runState(6);
						}
						else {
							setMessage(2, messages[11], null);
						}
					}
					else {
						// When attempts is 2, the reply is not parsed and message 1 is shown, even
						// though the result code was 0.
						if(attempts == 2) {
							errorText = "";
							errorText += ServerUtil.getEmptyPrefix();
							setMessage(1, messages[1], null);
						}
						else {
							// The int at offset 4 is the length of a leading section that starts
							// at offset 8, so records begin at 8 + that length. For example, a
							// length of 20 puts the records at offset 28.
							int startPos = 8, readed = ByteUtils.readInt(res, 4);
							
							if(loadRecords(res, startPos + readed, 0)) {
								byte[] buf = new byte[512];
								Util.readRecord(buf, 0, 512);
								
								ActorRegistry.saveLoaded = true;
								
								// Routing after a load checks in this order: a running field map,
								// then an overlap slot, then scene 63.
								if(FieldMap.isRunning()) {
									runState(161);
								}
								else if(ActorRegistry.overlapEntry.slot >= 0) {
									cursor = 0;
									runState(502);
								}
								else {
									if(currentScene == 63) {
										byte[] scTrg = new byte[4];
										Util.readRecord(scTrg, 18, 4);
										int trg = ByteUtils.readInt(scTrg, 0);
										PartyData.advanceSlot(trg);
										runState(161);
									}
									else{
										runState(0);
									}
								}
							}
							else {
								setMessage(2, messages[12], null);
							}
						}
					}
				}
			}
	}
	/**
	 * Sends the revival message along with a fixed block list and loads the reply with loadRecords
	 * mode 1.
	 */
	private static void sendRevivalMessage() {
			if(step == 0) {
				byte[] buf = new byte[512];
				Util.readRecord(buf, 0, 512);
				
				String req = "uid=" + ServerUtil.getDeviceKey();
				req += ("&osver=" + ServerUtil.getOsVersion());
				req += ("&modelid=" + ServerUtil.getDeviceModel());
				req += ("&binid=" + ServerUtil.getSecondaryKey());
				req += ("&appver=" + ServerUtil.getSessionId());
				req += "&gp=1";
				req += ServerUtil.buildStatsQuery();
				
				req += ("&block=");
				for(int i=0; i<14; i++) {
					if(i != 10) {
						if(i != 0) {
							req += ",";
						}
						req += String.valueOf(i);
					}
				}
				for(int i=0; i<13; i++) {
					req += ",";
					req += String.valueOf(i+20);
				}
				req += ",";
				req += String.valueOf(34);
				for(int j = 0; j < 20; j++) {
					req += ",";
					req += String.valueOf(40 + j);
				}
				if(busy) {
					req += "&vuflag=1";
				} else {
					req += "&vuflag=0";
				}
				
				// Called on every revival request, before msg is appended. runSaveSync calls it
				// only when busy and formatVersion is below 3.
				ActorRegistry.syncSaveState();
				req += "&msg=";
				req += ActorRegistry.revivalMessage;
				
				byte[] send = ServerUtil.encodeUtf8(req);
				sendRequest("sendrevivalmsg", send);
				step++;
				
			}
			else if(step == 1) {
				if(handleResponse() == 2) {
					byte[] res = response.getResponse();
					byte resCode = ByteUtils.readByte(res, 2);
					if(resCode != 0) {

						// Result 2 sets revivalResult to 101, results 4 and 5 set it to 100, and a
						// successful load sets it to 1.
						if(resCode == 2) {
							ActorRegistry.revivalResult = 101;
							runState(0);
						}
						else if(resCode == 4 || resCode == 5){
							ActorRegistry.revivalResult = 100;
							runState(0);
						}
						else {
							setMessage(2, messages[11], null);
						}
					}
					else {
						if(attempts == 2) {
							errorText = "";
							errorText += ServerUtil.getEmptyPrefix();
							setMessage(1, messages[1], null);
						}
						else {
							int startPos = 8, readed = ByteUtils.readInt(res, 4);
							
							if(loadRecords(res, startPos + readed, 1)) {
								byte[] buf = new byte[512];
								Util.readRecord(buf, 0, 512);
								
								ActorRegistry.saveLoaded = true;
								
								ActorRegistry.revivalResult = 1;
								runState(0);
							}
							else {
								setMessage(2, messages[12], null);
							}
						}
					}
				}
			}
	}
	/**
	 * Sends binaryQuery as the block list and commits the verified save without checking the
	 * reply's result code.
	 */
	private static void verifySaveBlock() {
		if(step == 0) {
			String req = "uid=" + ServerUtil.getDeviceKey();
			req += ("&osver=" + ServerUtil.getOsVersion());
			req += ("&modelid=" + ServerUtil.getDeviceModel());
			req += ("&binid=" + ServerUtil.getSecondaryKey());
			req += ("&appver=" + ServerUtil.getSessionId());
			req += "&gp=1";
			req += ServerUtil.buildStatsQuery();
			
			req += ("&block=");
			// binaryQuery must be set before this state is entered. Java string concatenation
			// would send "null" in its place.
			req += binaryQuery;
			byte[] send = ServerUtil.encodeUtf8(req);
			sendRequest("verifysaveblock", send);
			step++;
			
		}
		else if(step == 1) {
			if(handleResponse() == 2) {
				ActorRegistry.commitVerifiedSave();
				// binaryQuery is consumed by one verification.
				binaryQuery = null;
				if(cursorY >= 0) {
					runState(340);
				} else {
					runState(0);
				}
			}
		}
	}
	/**
	 * Fetches block 0 once and keeps the reply in cachedBody for later calls.
	 */
	private static void fetchSaveBlock() {
		if(step == 0) {
			// Once a body is cached, no request is sent, and step 1 reuses the cache.
			if(cachedBody == null) {
				String req = "uid=" + ServerUtil.getDeviceKey();
				req += ("&osver=" + ServerUtil.getOsVersion());
				req += ("&modelid=" + ServerUtil.getDeviceModel());
				req += ("&binid=" + ServerUtil.getSecondaryKey());
				req += ("&appver=" + ServerUtil.getSessionId());
				req += "&gp=1";
				req += ServerUtil.buildStatsQuery();
				
				req += ("&block=0&vuflag=0");
				
				byte[] send = ServerUtil.encodeUtf8(req);
				sendRequest("getsaveblock", send);
			}
			step++;
			
		}
		else if(step == 1) {
			// a cached body skips waiting for the server
			if(cachedBody != null || handleResponse() == 2) {
				byte[] res;
				if(cachedBody == null) {
					res = response.getResponse();
				} else {
					res = cachedBody;
				}
				byte resCode = ByteUtils.readByte(res, 2);
				// Only a reply with result 0 is cached. A failure leaves cachedBody null, so the
				// next call asks the server again.
				if(resCode != 0) {
					ActorRegistry.saveFetchFailed = true;
					runState(0);
				}
				else {
					cachedBody = res;
					ActorRegistry.saveFetchFailed = false;
					runState(0);
				}
			}
		}
	}
	private static void routeAfterLoad() {
		if(step == 0) {
			if(ActorRegistry.downloadPending) {
				// requestCode is kept in nextState across the download (state 16) or server-scene
				// (state 220) detour. A pending download is checked first.
				nextState = requestCode;
				runState(16);
			}
			else if(ActorRegistry.serverScenePending) {
				nextState = requestCode;
				runState(220);
			}
			else {
				runState(0);
			}
			
		}
	}
	private static void fetchBossTeam() {
		if(step == 0) {
			// Only mode 2 uses the network. Modes 0, 1, 3 and 6 build their data locally at step
			// 1.
			if(PartyRoster.getBattleMode() == 0 || PartyRoster.getBattleMode() == 6 || PartyRoster.getBattleMode() == 1) {
				// these modes need no request
			}
			else if(PartyRoster.getBattleMode() == 2) {
				byte[] send = ServerUtil.encodeUtf8(PartyRoster.battleQuery);
				sendRequest("getbossteam", send);
			}
			else {
				// The result of this call is discarded. Any other mode sends nothing and, at step
				// 1, reaches runState(0) without loading data.
				PartyRoster.getBattleMode();
			}
			step++;
		} else if(step == 1) {
			// Modes other than 2 go on at once without waiting for a response.
			if(PartyRoster.getBattleMode() != 2 || handleResponse() == 2) {
				if(PartyRoster.getBattleMode() == 0 || PartyRoster.getBattleMode() == 6) {
					byte[] responseBody = ServerUtil.buildFidRequest(PartyRoster.battleQuery, false);
					// Byte 3 holds the file count, and count + 1 big-endian offsets follow from
					// byte 4. Only the first file, sizes[0] to sizes[1], is used, so at least one
					// file is expected. For offsets 12, 40 and 90, it is 28 bytes starting at 12.
					short fileCount = ByteUtils.readUnsignedByte(responseBody, 3);
					int[] sizes = new int[fileCount+1];
					for(int i=0; i<fileCount+1; i++) {
						sizes[i] = ByteUtils.readInt(responseBody, i*4+4);
					}
					byte[] bytes = new byte[sizes[1]-sizes[0]];
					ByteUtils.copyArray(bytes, 0, responseBody, sizes[0], sizes[1]-sizes[0]);
					if(PartyRoster.getBattleMode() == 0) {
						PartyRoster.loadBattleInfo(bytes);
					} else if(PartyRoster.getBattleMode() == 6) {
						PartyRoster.battleData = null;
						PartyRoster.battleData = new byte[bytes.length];
						ByteUtils.copyArray(PartyRoster.battleData, 0, bytes, 0, bytes.length);
					}
				}
				else if(PartyRoster.getBattleMode() == 1) {
					PartyRoster.loadSizedData(ServerUtil.buildSizeRequest(PartyRoster.battleQuery));
				}
				else if(PartyRoster.getBattleMode() == 2) {
					PartyRoster.loadBossTeam(response.getResponse());
				}
				else if(PartyRoster.getBattleMode() == 3) {
					byte[] bytes = ServerUtil.buildBattleRequest(PartyRoster.battleQuery, null, 0, 0);
					BattleController.parseBattleData(bytes, 0);
				}
				runState(0);
			}
		}
	}
	private static void fetchCharaPack() {
        if(step == 0) {
            byte[] send = ServerUtil.encodeUtf8(ServerUtil.filterQueryParams(ArenaBattle.query));
            sendRequest("getcharapack", send);
            step++;
        }
        else if(step == 1) {
            if(handleResponse() == 2) {
                byte[] responseBody = response.getResponse();
                byte[] battleBytes = ServerUtil.buildBattleRequest(ArenaBattle.query, responseBody, 3, 5);
                BattleController.parseBattleData(battleBytes, 0);
                runState(0);
            }

        }
    }
	/**
	 * Sends the high-arena result. Trial versions show a message instead, and step stays 0.
	 */
	private static void sendHighArenaResult() {
		if(step == 0) {
			if(ActorRegistry.isTrialVersion()) {
				setMessage(1, "体験版ではご利用になれません。", null);
				
			} else {
				byte[] send = ServerUtil.encodeUtf8(BattleController.requestUrl);
				sendRequest("sethigharenaresult", send);
				step++;
			}
			
		}
		else if(step == 1) {
			if(handleResponse() == 2) {
				byte[] res = response.getResponse();
				arenaState = res[2];
				// Results 0, 2 and 3 all count as success. Any other result shows message 11.
				if(arenaState != 0 && arenaState != 2 && arenaState != 3) {
					setMessage(2, messages[11], null);
				}
				else {
					ActorRegistry.onHighArenaResultSent();
					runState(0);
				}
			}
		}
		
	}
	private static void loadItemShopBin() {
		byte[] ld = ActorRegistry.loadBinary("ItemShop.bin");
		if(ld == null) {
			ActorRegistry.showError(ActorRegistry.errorMessages[0]);
		} else {
			ByteStream.setBuffer(ld);
			
			// ItemShop.bin holds a short count, then count pairs of unsigned bytes, then a
			// prefixed string.
			ShopController.itemCount = ByteStream.readShort();
			ShopController.itemTable = new int[ShopController.itemCount][2];
			for(int i=0; i<ShopController.itemCount; i++){
				int id1 = ByteStream.readByte() & 255;
				int id2 = ByteStream.readByte() & 255;
				ShopController.itemTable[i][0] = id1;
				ShopController.itemTable[i][1] = id2;
			}
			ShopController.pendingMessage = ByteStream.readPrefixedString();
			ByteStream.release();
			
			runState(0);
		}
	}
	private static void loadBinaryTables() {
		if(step == 0) {
			byte[] res2 = ServerUtil.buildSizeRequest(MonsterShop.query);
			// A nonzero result code skips all loading, but the state still returns to 0.
			if(res2[2] == 0)
			{
				byte d = res2[3];
				int[] bufSize = new int[d + 1];
				for(int i = 0; i < d + 1; i++)
				{
					// Builds a big-endian int. Bytes 00 00 01 2C give 300.
					bufSize[i] = ((res2[(i * 4) + 4] & 255) << 24  | (res2[(i * 4) + 5] & 255) << 16 | (res2[(i * 4) + 6] & 255) << 8 | (res2[(i * 4) + 7] & 255) );
				}
				for(int i = 0; i < d; i++)
				{
					MonsterShop.data = null;
					MonsterShop.data = new byte[bufSize[i + 1] - bufSize[i]];
					ByteUtils.copyArray(MonsterShop.data, 0, res2, bufSize[i], bufSize[i + 1] - bufSize[i]);
					// The previous sprite is released before each decode, so a failed decode
					// leaves sprite null. Only the last chunk decoded remains, in both sprite and
					// data.
					try	{
						if(BattleCommands.portrait != null)
						{
							BattleCommands.portrait.recycle();							
							BattleCommands.portrait = null;
						}
						BattleCommands.portrait = Sprite.decode(MonsterShop.data);
					} catch( Exception ex){	
						// an image that fails to decode is skipped
					}
				}
			} 
			runState(0);

		}
		
	}
	
	private static void fetchShopList() {
		if(step == 0) {
			
			String req = "";
			req += "uid=" + ServerUtil.getDeviceKey();
			req += ("&osver=" + ServerUtil.getOsVersion());
			req += ("&modelid=" + ServerUtil.getDeviceModel());
			req += ("&binid=" + ServerUtil.getSecondaryKey());
			req += ("&appver=" + ServerUtil.getSessionId());
			req += "&gp=1";
			req += ServerUtil.buildStatsQuery();
			
			req += "&shopid=";
			req += String.valueOf(MonsterShop.mode);
			
			byte[] send = ServerUtil.encodeUtf8(req);
			sendRequest("getshoplist", send);
			step++;
		}
		else if(step == 1) {
			if(handleResponse() == 2) {
				byte[] res = response.getResponse();
				
				DataLoader sd = ActorRegistry.shopLoaders[MonsterShop.mode];
				
				int resLen = response.getResponseLength();

				// Reads two ints from offset 18. lastKind is stored 100 higher than the value
				// read.
				int ind = 18, len = 8,
					readed = len;
				byte[] buf = Util.readNativeBytes(ind, readed);
				ByteStream.setBuffer(buf);
				sd.lastIndex = ByteStream.readInt();
				sd.lastKind = ByteStream.readInt();
				sd.lastKind += 100;
				ByteStream.release();

				sd.rawData = null;
				// The whole response, header included, is copied for loadTables.
				sd.rawData = new byte[resLen];
				ByteUtils.copyArray(sd.rawData, 0, res, 0, resLen);
				
				ActorRegistry.shopLoaders[MonsterShop.mode].loadTables();
				
				runState(0);
				
			}
		}
	}
	private static void fetchItemShopList() {
		if(step == 0) {
			
			String req = "";
			req += "uid=" + ServerUtil.getDeviceKey();
			req += ("&osver=" + ServerUtil.getOsVersion());
			req += ("&modelid=" + ServerUtil.getDeviceModel());
			req += ("&binid=" + ServerUtil.getSecondaryKey());
			req += ("&appver=" + ServerUtil.getSessionId());
			req += "&gp=1";
			req += ServerUtil.buildStatsQuery();
			
			byte[] send = ServerUtil.encodeUtf8(req);
			sendRequest("getitemshoplist", send);
			step++;
		}
		else if(step == 1) {
			if(handleResponse() == 2) {
				byte[] res = response.getResponse();
				// The header is the result byte at 2, the shop version int at 3, and the list-0
				// entry count byte at 7.
				if(res[2] == 0) {
					int startPos = 3;
					MenuState.shopVersion = ByteUtils.readInt(res, startPos);
					startPos += 4;
					short number = ByteUtils.readUnsignedByte(res, startPos);
					startPos++;
					// An empty list returns without calling runState, leaving every table
					// unchanged.
					if(number == 0) {
						return;
					}
					
					MenuState.itemCounts[0] = number;
					MenuState.itemNames[0] = null;
					MenuState.itemNames[0] = new String[MenuState.itemCounts[0]];
					MenuState.itemLabels[0] = null;
					MenuState.itemDescriptions[0] = null;
					MenuState.bonusNames[0] = null;
					
					MenuState.itemLabels[0] = new String[MenuState.itemCounts[0]];
					MenuState.itemDescriptions[0] = new String[MenuState.itemCounts[0]];
					MenuState.bonusNames[0] = new String[MenuState.itemCounts[0]];
					MenuState.itemParams[0] = null;
					MenuState.itemParams[0] = new int[MenuState.itemCounts[0]][11];
					
					if(MenuState.itemNames[0] == null || MenuState.itemLabels[0] == null || MenuState.itemDescriptions[0] == null || MenuState.bonusNames[0] == null || MenuState.itemParams[0] == null) {
						MenuState.itemNames[0] = null;
						MenuState.itemLabels[0] = null;
						MenuState.itemDescriptions[0] = null;
						MenuState.bonusNames[0] = null;
						MenuState.itemParams[0] = null;
						runState(0);
						ActorRegistry.showError(ActorRegistry.errorMessages[0]);
						return;
					}
					
					// Each list-0 entry is: int id, name, unsigned byte, 16-bit value, label,
					// quantity byte, short and signed byte. Each string is preceded by an unsigned
					// length byte. Slot 6 is set to -1 to mark the entry as having no bonus.
					for(int i=0; i<MenuState.itemCounts[0]; i++){
						
						MenuState.itemParams[0][i][0] = ByteUtils.readInt(res, startPos);
						startPos += 4;
						MenuState.itemParams[0][i][6] = -1;
						
						short len = ByteUtils.readUnsignedByte(res, startPos);
						startPos++;
						MenuState.itemNames[0][i] = ServerUtil.decodeUtf8(res, startPos, len);
						startPos += len;
						
						MenuState.itemParams[0][i][1] = ByteUtils.readUnsignedByte(res, startPos);
						startPos++;
						
						// This 16-bit value is big-endian and unsigned, ranging from 0 to 65535.
						int val = ByteUtils.readUnsignedByte(res, startPos) << 8;
						startPos++;
						val = (val | ByteUtils.readUnsignedByte(res, startPos));
						startPos++;
						MenuState.itemParams[0][i][2] = val;
						
						len = ByteUtils.readUnsignedByte(res, startPos);
						startPos++;
						MenuState.itemLabels[0][i] = ServerUtil.decodeUtf8(res, startPos, len);
						startPos += len;
						
						MenuState.itemParams[0][i][3] = ByteUtils.readUnsignedByte(res, startPos);
						startPos++;
						
						// A quantity above 1 is appended to the label as "×" followed by the
						// number.
						if(MenuState.itemParams[0][i][3] > 1) {
							MenuState.itemLabels[0][i] += "×";
							String ts = Util.formatWide(MenuState.itemParams[0][i][3]);
							MenuState.itemLabels[0][i] += ts;
						}
						
						MenuState.itemParams[0][i][5] = ByteUtils.readShort(res, startPos);
						startPos += 2;
						MenuState.itemParams[0][i][4] = ByteUtils.readByte(res, startPos);
						startPos++;
						
					}
					
					// List 1 always has exactly 6 entries. List 2 takes whatever remains of the
					// response.
					MenuState.itemCounts[1] = 6;
					MenuState.itemNames[1] = null;
					MenuState.itemNames[1] = new String[MenuState.itemCounts[1]];
					MenuState.itemLabels[1] = null;
					MenuState.itemDescriptions[1] = null;
					MenuState.bonusNames[1] = null;
					MenuState.itemLabels[1] = new String[MenuState.itemCounts[1]];
					MenuState.itemDescriptions[1] = new String[MenuState.itemCounts[1]];
					MenuState.bonusNames[1] = new String[MenuState.itemCounts[1]];
					MenuState.itemParams[1] = null;
					MenuState.itemParams[1] = new int[MenuState.itemCounts[1]][11];
					
					for(int base = 0; base < MenuState.itemCounts[1]; base++){
						
						// If the leading int is -1, the entry has no bonus block. Otherwise a
						// bonus name, a short, two ints and a byte come before the entry name.
						MenuState.itemParams[1][base][6] = ByteUtils.readInt(res, startPos);
						startPos += 4;
						if(MenuState.itemParams[1][base][6] != -1) {
							short len = ByteUtils.readUnsignedByte(res, startPos);
							startPos++;
							MenuState.bonusNames[1][base] = ServerUtil.decodeUtf8(res, startPos, len);
							startPos += len;
							MenuState.itemParams[1][base][7] = ByteUtils.readShort(res, startPos);
							startPos += 2;
							MenuState.itemParams[1][base][8] = ByteUtils.readInt(res, startPos);
							startPos += 4;
							MenuState.itemParams[1][base][9] = ByteUtils.readInt(res, startPos);
							startPos += 4;
							MenuState.itemParams[1][base][10] = ByteUtils.readByte(res, startPos);
							startPos++;
							
						}
						short len = ByteUtils.readUnsignedByte(res, startPos);
						startPos++;
						MenuState.itemNames[1][base] = ServerUtil.decodeUtf8(res, startPos, len);
						startPos += len;
						
					}
					
					MenuState.itemCounts[2] = 6;
					
					int resLen = response.getResponseLength();
					MenuState.itemCounts[2] = 0;
					// count the remaining entries without moving startPos
					int scanPos = startPos;
					int idx, extra, cost;
					// Counts list-2 entries by walking to the end of the response. An entry with a
					// bonus block, a 5-byte bonus name and a 6-byte name takes 4 + 1 + 5 + 11 + 1
					// + 6 = 28 bytes.
					while(scanPos < resLen) {
						idx = ByteUtils.readInt(res, scanPos);
						scanPos += 4;
						if(idx != -1) {
							extra = ByteUtils.readUnsignedByte(res, scanPos);
							scanPos++;
							// Skips the bonus name plus 2 + 4 + 4 + 1 bytes for the short, two
							// ints and byte that the list-2 parse loop reads. This scan and that
							// loop must change together, or the count and the parse disagree.
							scanPos += (extra + 2 + 4 + 4 + 1);
						}
						cost = ByteUtils.readUnsignedByte(res, scanPos);
						scanPos++;
						scanPos += cost;
						MenuState.itemCounts[2]++;
					}
					
					MenuState.itemNames[2] = null;
					MenuState.itemNames[2] = new String[MenuState.itemCounts[2]];
					MenuState.itemLabels[2] = null;
					MenuState.itemDescriptions[2] = null;
					MenuState.bonusNames[2] = null;
					MenuState.itemLabels[2] = new String[MenuState.itemCounts[2]];
					MenuState.itemDescriptions[2] = new String[MenuState.itemCounts[2]];
					MenuState.bonusNames[2] = new String[MenuState.itemCounts[2]];
					MenuState.itemParams[2] = null;
					MenuState.itemParams[2] = new int[MenuState.itemCounts[2]][11];
					
					for(int base = 0; base < MenuState.itemCounts[2]; base++){
						MenuState.itemParams[2][base][6] = ByteUtils.readInt(res, startPos);
						startPos += 4;
						if(MenuState.itemParams[2][base][6] != -1) {
							short len = ByteUtils.readUnsignedByte(res, startPos);
							startPos++;
							MenuState.bonusNames[2][base] = ServerUtil.decodeUtf8(res, startPos, len);
							startPos += len;
							MenuState.itemParams[2][base][7] = ByteUtils.readShort(res, startPos);
							startPos += 2;
							MenuState.itemParams[2][base][8] = ByteUtils.readInt(res, startPos);
							startPos += 4;
							MenuState.itemParams[2][base][9] = ByteUtils.readInt(res, startPos);
							startPos += 4;
							MenuState.itemParams[2][base][10] = ByteUtils.readByte(res, startPos);
							startPos++;
							
						}
						short len = ByteUtils.readUnsignedByte(res, startPos);
						startPos++;
						MenuState.itemNames[2][base] = ServerUtil.decodeUtf8(res, startPos, len);
						startPos += len;
						
					}
					
					// If this load fails, list 1 is cleared except for itemNames, and
					// ChimeraWing.bin is never read.
					byte[] bytevar = ActorRegistry.loadBinary("MonsterDrink.bin");
					if(bytevar == null) {
						MenuState.itemLabels[1] = null;
						MenuState.itemDescriptions[1] = null;
						MenuState.bonusNames[1] = null;
						MenuState.itemParams[1] = null;
						runState(0);
						ActorRegistry.showError(ActorRegistry.errorMessages[0]);
						return;
					}
					
					// The file's count is capped at the list size so entries past the server's
					// list are ignored.
					int itemCount = ByteUtils.readShort(bytevar, 0);
					if(itemCount > MenuState.itemCounts[1]) {
						itemCount = MenuState.itemCounts[1];
					}
					
					int mPos = 2;
					
					// Each file entry is a short length with Shift_JIS text, a byte, a set size
					// short and a short. A set size of 10 gives the label "10個セット".
					for(int i = 0; i < itemCount; i++) {
						MenuState.itemParams[1][i][1] = 2;
						MenuState.itemParams[1][i][2] = 0;
						short len = ByteUtils.readShort(bytevar, mPos);
						mPos += 2;
						MenuState.itemDescriptions[1][i] = ServerUtil.decodeSjis(bytevar, mPos, len);
						mPos += len;
						MenuState.itemParams[1][i][0] = ByteUtils.readByte(bytevar, mPos);
						mPos++;
						MenuState.itemParams[1][i][3] = ByteUtils.readShort(bytevar, mPos);
						mPos += 2;
						MenuState.itemParams[1][i][5] = ByteUtils.readShort(bytevar, mPos);
						mPos += 2;
						
						MenuState.itemParams[1][i][4] = -1;
						
						MenuState.itemLabels[1][i] = Util.formatWide(MenuState.itemParams[1][i][3]);
						MenuState.itemLabels[1][i] += "個セット";
						
					}
					
					bytevar = ActorRegistry.loadBinary("ChimeraWing.bin");
					if(bytevar == null) {
						MenuState.itemLabels[2] = null;
						MenuState.itemDescriptions[2] = null;
						MenuState.bonusNames[2] = null;
						MenuState.itemParams[2] = null;
						runState(0);
						ActorRegistry.showError(ActorRegistry.errorMessages[0]);
						return;
					}
					
					itemCount = ByteUtils.readShort(bytevar, 0);
					if(itemCount > MenuState.itemCounts[2]) {
						itemCount = MenuState.itemCounts[2];
					}
					
					mPos = 2;
					
					for(int i = 0; i < itemCount; i++) {
						MenuState.itemParams[2][i][1] = 3;
						MenuState.itemParams[2][i][2] = 0;
						short len = ByteUtils.readShort(bytevar, mPos);
						mPos += 2;
						MenuState.itemDescriptions[2][i] = ServerUtil.decodeSjis(bytevar, mPos, len);
						mPos += len;
						
						MenuState.itemParams[2][i][0] = ByteUtils.readByte(bytevar, mPos);
						mPos++;
						
						MenuState.itemParams[2][i][3] = ByteUtils.readShort(bytevar, mPos);
						mPos += 2;
						MenuState.itemParams[2][i][5] = ByteUtils.readShort(bytevar, mPos);
						mPos += 2;
						
						MenuState.itemParams[2][i][4] = -1;
						
						MenuState.itemLabels[2][i] = Util.formatWide(MenuState.itemParams[2][i][3]);
						MenuState.itemLabels[2][i] += "個セット";
						
					}
					
				}
				runState(0);
			}
		}
	}

    // This section of the DialogManager class builds the stored entry packets, checks packet
    // checksums, loads the single-entry deck and runs the server request steps. Members it uses
    // that are not declared here are declared in the other sections of the class.
    // Rebuilds a received single entry with the adjusted time and the current character data
    // and queues it as the pending packet.
    private static void buildSingleEntryPacket(byte[] srcBuffer, int totalLen, int spell) {
        byte[] battleTime = new byte[8];
        byte[] uniqueSlots = new byte[411];
        MonsterData md = ActorRegistry.quests[0];
        int marker = ByteUtils.readInt(srcBuffer, 3);
        int startTime = ByteUtils.readInt(srcBuffer, 7);
        int sec = startTime / 100;
        int min = startTime % 100;
        if (PartyData.stamina == PartyData.getSlotValue(1)) {
            PartyData.recoverStart = Util.toMinutes(marker, startTime);
        }
        ByteUtils.copyArray(battleTime, 0, srcBuffer, 3, 8);
        Util.storeServerDate(battleTime);
        checksumValid = shouldUpdate(battleTime);
        int bufIndex = Util.toDayNumber(marker / 10000, marker / 100 % 100, marker % 100);
        int day = sec * 60 + min;
        ActorRegistry.currentDay = bufIndex;
        PartyData.lastSlot = bufIndex;
        int expMult;
        if (md.exp != 0) {
            expMult = md.exp;
        } else {
            expMult = ActorRegistry.baseExp[spell];
        }
        if (QuestOrderScreen.pageIndex == 1) {
            expMult /= 2;
            GameHelper.addDrinks(-1);
        } else if (QuestOrderScreen.pageIndex == 2) {
            expMult = 0;
            GameHelper.addDrinks(-2);
        }
        day += expMult;
        bufIndex = bufIndex + (day / 1440);
        day = day % 1440;
        Util.writeShort(srcBuffer, 3, bufIndex);
        Util.writeShort(srcBuffer, 7, day);
        byte[] uniqueCode = new byte[4];
        ByteUtils.copyArray(uniqueSlots, 0, srcBuffer, 3, 19);
        short nameLen = ByteUtils.readUnsignedByte(srcBuffer, 22);
        String characterName = ServerUtil.decodeUtf8(srcBuffer, 23, nameLen);
        int firstRemain = totalLen - 3 - 19 - 1 - nameLen;
        byte[] sjisName = ServerUtil.encodeSjis(characterName);
        int sjisOffset = ServerUtil.encodeSjis(characterName).length;
        Util.writeByte(uniqueCode, 0, sjisOffset);
        ByteUtils.copyArray(uniqueSlots, 19, uniqueCode, 0, 1);
        ByteUtils.copyArray(uniqueSlots, 20, sjisName, 0, sjisOffset);
        int parsePos = sjisOffset + 20;
        ByteUtils.copyArray(uniqueSlots, parsePos, srcBuffer, nameLen + 23, firstRemain);
        int endPos = firstRemain + parsePos + 3 - 3;
        Util.writeByte(uniqueSlots, endPos, spell);
        endPos++;
        byte[] comments = ServerUtil.encodeSjis(md.text);
        int commentsLen = ServerUtil.encodeSjis(md.text).length;
        Util.writeByte(uniqueSlots, endPos, commentsLen);
        endPos++;
        for (int i = 0; i < 18; i++) {
            if (i < commentsLen) {
                Util.writeByte(uniqueSlots, endPos, comments[i]);
            } else {
                Util.writeByte(uniqueSlots, endPos, 0);
            }
            endPos++;
        }
        for (int i = 0; i < 3; i++) {
            Util.writeByte(uniqueSlots, endPos, md.resistances[i]);
            endPos++;
            Util.writeByte(uniqueSlots, endPos, md.weaknesses[i]);
            endPos++;
        }
        Util.writeShort(uniqueSlots, endPos, md.baseAttack);
        endPos += 4;
        for (int i = 0; i < 3; i++) {
            if (i >= QuestOrderScreen.memberCount) {
                Util.writeByte(uniqueSlots, endPos, 255);
            } else {
                int comp = PartyData.typeTable[0][i];
                ActorRegistry.party[comp].state = 1;
                ActorRegistry.party[comp].questSlot = QuestOrderScreen.pendingChanges;
                Util.writeByte(uniqueSlots, endPos, comp);
                ServerUtil.setFlagFromIndexA(comp);
            }
            endPos++;
        }
        QuestOrderScreen.pendingChanges++;
        if (PartyData.stamina >= QuestOrderScreen.totalCost) {
            Util.addStamina(-QuestOrderScreen.totalCost);
        } else {
            int osl = QuestOrderScreen.totalCost - PartyData.stamina;
            Util.addStamina(PartyData.stamina * -1);
            Util.addTokens(osl * -1);
        }
        ActorRegistry.pendingPacket = null;
        ActorRegistry.pendingPacket = uniqueSlots;
        ActorRegistry.pendingLength = endPos;
        ActorRegistry.statusFlags |= 0x80;
        ActorRegistry.markDirty(39);
        ActorRegistry.markDirty(35);
    }

    // Rebuilds a received entry with three names and stores it in the first free one of the
    // 29 slots of the saved buffer, followed by the 32 trailing bytes of the source.
    private static void buildMultiEntryPacket(byte[] srcBuffer, int dataLen, int selectedIndex, int dialogMode) {
        byte[] uniqueSlots = new byte[411];
        byte[] uniqueCode = new byte[29];
        byte[] compressSlots = new byte[58];
        byte[] tail = new byte[32];
        int tailStart = dataLen - 32;
        for (int i = 0; i < 32; i++) {
            tail[i] = srcBuffer[tailStart + i];
        }
        MonsterData md = ActorRegistry.quests[dialogMode];
        ByteUtils.copyArray(uniqueCode, 0, ActorRegistry.facilityData, 0, 29);
        ByteUtils.copyArray(compressSlots, 0, ActorRegistry.facilityData, 29, 58);
        for (int n = 0; n < 29; ++n) {
            if (uniqueCode[n] != 0) continue;
            uniqueCode[n] = 1;
            int marker = ByteUtils.readInt(srcBuffer, 3);
            int startTime = ByteUtils.readInt(srcBuffer, 7);
            int sec = startTime / 100;
            int min = startTime % 100;
            if (PartyData.stamina == PartyData.getSlotValue(1)) {
                PartyData.recoverStart = Util.toMinutes(marker, startTime);
            }
            int bufIndex = Util.toDayNumber(marker / 10000, marker / 100 % 100, marker % 100);
            int day = sec * 60 + min;
            int dayV = (md.exp != 0) ? md.exp : ActorRegistry.baseExp[selectedIndex];
            if (QuestOrderScreen.pageIndex == 1) {
                dayV /= 2;
                GameHelper.addDrinks(-1);
            } else if (QuestOrderScreen.pageIndex == 2) {
                dayV = 0;
                GameHelper.addDrinks(-2);
            }
            day += dayV;
            bufIndex += day / 1440;
            day %= 1440;
            Util.writeShort(srcBuffer, 3, bufIndex);
            Util.writeShort(srcBuffer, 7, day);
            byte[] uniqueCode2 = new byte[4];
            ByteUtils.copyArray(uniqueSlots, 0, srcBuffer, 3, 23);
            short nameLen = ByteUtils.readUnsignedByte(srcBuffer, 26);
            int firstRemain = tailStart - 3 - 23 - 1;
            String characterName;
            if (FieldMap.isRunning()) {
                characterName = ServerUtil.decodeSjis(srcBuffer, 27, nameLen);
            } else {
                characterName = ServerUtil.decodeUtf8(srcBuffer, 27, nameLen);
            }
            int parsePos = 27 + nameLen;
            int remainLen = firstRemain - nameLen;
            byte[] sjisName = ServerUtil.encodeSjis(characterName);
            int sjisOffset = ServerUtil.encodeSjis(characterName).length;
            Util.writeByte(uniqueCode2, 0, sjisOffset);
            ByteUtils.copyArray(uniqueSlots, 23, uniqueCode2, 0, 1);
            ByteUtils.copyArray(uniqueSlots, 24, sjisName, 0, sjisOffset);
            int outPos = sjisOffset + 24;
            ByteUtils.copyArray(uniqueSlots, outPos, srcBuffer, parsePos, 1);
            outPos++;
            parsePos++;
            int outLen = sjisOffset + 24 + 1;
            remainLen = remainLen - 1;
            short shortId = ByteUtils.readUnsignedByte(srcBuffer, parsePos);
            parsePos++;
            remainLen = remainLen - 1;
            String shortIdStr;
            if (FieldMap.isRunning()) {
                shortIdStr = ServerUtil.decodeSjis(srcBuffer, parsePos, shortId);
            } else {
                shortIdStr = ServerUtil.decodeUtf8(srcBuffer, parsePos, shortId);
            }
            parsePos += shortId;
            remainLen -= shortId;
            byte[] nameBuf = ServerUtil.encodeSjis(shortIdStr);
            int nameLen2 = ServerUtil.encodeSjis(shortIdStr).length;
            Util.writeByte(uniqueCode2, 0, nameLen2);
            ByteUtils.copyArray(uniqueSlots, outPos, uniqueCode2, 0, 1);
            outPos++;
            outLen++;
            ByteUtils.copyArray(uniqueSlots, outPos, nameBuf, 0, nameLen2);
            outPos += nameLen2;
            ByteUtils.copyArray(uniqueSlots, outPos, srcBuffer, parsePos, 23);
            outPos += 23;
            parsePos += 23;
            remainLen = remainLen - 23;
            outLen = outLen + nameLen2 + 23;
            short nameLen3 = ByteUtils.readUnsignedByte(srcBuffer, parsePos);
            parsePos++;
            remainLen = remainLen - 1;
            String characterName2;
            if (FieldMap.isRunning()) {
                characterName2 = ServerUtil.decodeSjis(srcBuffer, parsePos, nameLen3);
            } else {
                characterName2 = ServerUtil.decodeUtf8(srcBuffer, parsePos, nameLen3);
            }
            parsePos += nameLen3;
            remainLen -= nameLen3;
            byte[] sjisName2 = ServerUtil.encodeSjis(characterName2);
            int sjisOffset2 = ServerUtil.encodeSjis(characterName2).length;
            Util.writeByte(uniqueCode2, 0, sjisOffset2);
            ByteUtils.copyArray(uniqueSlots, outPos, uniqueCode2, 0, 1);
            outPos++;
            ByteUtils.copyArray(uniqueSlots, outPos, sjisName2, 0, sjisOffset2);
            outPos += sjisOffset2;
            ByteUtils.copyArray(uniqueSlots, outPos, srcBuffer, parsePos, remainLen);
            outPos += remainLen;
            outPos += 3;
            int outPos2 = outPos - 3;
            Util.writeByte(uniqueSlots, outPos2, selectedIndex);
            outPos = outPos2 + 1;
            Util.writeByte(uniqueSlots, outPos, md.level);
            outPos++;
            byte[] combos = ServerUtil.encodeSjis(md.description);
            int combosLen = ServerUtil.encodeSjis(md.description).length;
            Util.writeByte(uniqueSlots, outPos, ServerUtil.encodeSjis(md.description).length);
            outPos++;
            for (int i = 0; i < 18; i++) {
                if (i < combosLen) {
                    Util.writeByte(uniqueSlots, outPos, combos[i]);
                } else {
                    Util.writeByte(uniqueSlots, outPos, 0);
                }
                outPos++;
            }
            byte[] comments = ServerUtil.encodeSjis(md.text);
            int commentsLen = ServerUtil.encodeSjis(md.text).length;
            Util.writeByte(uniqueSlots, outPos, commentsLen);
            outPos++;
            for (int i = 0; i < 18; i++) {
                if (i < commentsLen) {
                    Util.writeByte(uniqueSlots, outPos, comments[i]);
                } else {
                    Util.writeByte(uniqueSlots, outPos, 0);
                }
                outPos++;
            }
            for (int i = 0; i < 3; i++) {
                Util.writeByte(uniqueSlots, outPos, md.resistances[i]);
                outPos++;
                Util.writeByte(uniqueSlots, outPos, md.weaknesses[i]);
                outPos++;
            }
            Util.writeShort(uniqueSlots, outPos, md.baseAttack);
            outPos += 4;
            for (int i = 0; i < 3; i++) {
                if (i >= QuestOrderScreen.memberCount) {
                    Util.writeByte(uniqueSlots, outPos, 255);
                } else {
                    int comp = PartyData.typeTable[0][i];
                    ActorRegistry.itemStates[comp].status = 1;
                    ActorRegistry.itemStates[comp].sequence = QuestOrderScreen.pendingChanges;
                    Util.writeByte(uniqueSlots, outPos, comp);
                    ServerUtil.setFlagFromIndexA(comp);
                }
                outPos++;
            }
            for (int i = 0; i < 32; i++) {
                Util.writeByte(uniqueSlots, outPos, tail[i]);
                outPos++;
            }
            Util.writeShort(compressSlots, n * 2, outPos2);
            QuestOrderScreen.pendingChanges++;
            if (PartyData.stamina >= QuestOrderScreen.totalCost) {
                Util.addStamina(-QuestOrderScreen.totalCost);
            } else {
                int osl = QuestOrderScreen.totalCost - PartyData.stamina;
                Util.addStamina(PartyData.stamina * -1);
                Util.addTokens(osl * -1);
            }
            ByteUtils.copyArray(ActorRegistry.facilityData, n * 411 + 87, uniqueSlots, 0, 411);
            ByteUtils.copyArray(ActorRegistry.facilityData, 29, compressSlots, 0, 58);
            ByteUtils.copyArray(ActorRegistry.facilityData, 0, uniqueCode, 0, 29);
            ActorRegistry.questFlags[selectedIndex][md.level] |= 0x80;
            if (ActorRegistry.actionIndices[selectedIndex] >= 0) {
                ActorRegistry.markDirty(ActorRegistry.actionIndices[selectedIndex]);
            }
            ActorRegistry.markDirty(37);
            ServerUtil.setFlagFromIndexC(n);
            ActorRegistry.markDirty(35);
            break;
        }
    }

    // Draws the start window when a request is waiting and the current scene allows it.
    public static boolean showStartDialogIfReady(Painter g) {
        int code = DialogManager.requestCode;
        int type = DialogManager.dialogType;
        if ((code == 0 && type == 0) || type != 0 || ActorRegistry.slotUsed[1]
                || (((currentScene == 233) || (currentScene == 240) || (currentScene == 242)) && !Util.isFadeDone())
                || (code == 90 && ActorRegistry.isTrial())
                || (((currentScene == 60) || (currentScene == 113)) && ActorRegistry.isTrial())
                || (response == null && (gState != 1) && (dialogFlagM != 1) && (dialogFlagN != 1))) {
            return false;
        }
        BattleCommands.drawWindow(g, 652, 16, 132, 48, false);
        initialized = true;
        return true;
    }

    // The byte sum of the header and payload (length read at offset + 1, plus 5) must equal
    // the byte that follows them.
    public static boolean verifyChecksum(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || bytes.length - offset <= 5) {
            setMessage(2, messages[12], null);
            return false;
        }
        int len = ByteUtils.readInt(bytes, offset + 1);
        if (len < 0 || len >= bytes.length - offset - 5) {
            setMessage(2, messages[12], null);
            return false;
        }
        int total = len + 5;
        byte checksum = 0;
        for (int i = 0; i < total; i++) {
            checksum += bytes[offset + i];
        }
        if (checksum == bytes[offset + total]) {
            return true;
        }
        setMessage(2, messages[12], null);
        return false;
    }

    // Replaces the character list with the single entry parsed from the packet.
    private static boolean loadDeckData(byte[] bytes, boolean suppressEvent) {
        for (int idx = 0; idx < ActorRegistry.questCount; ++idx) {
            ActorRegistry.quests[idx] = null;
        }

        ActorRegistry.startDay = Util.toDays(ByteUtils.readInt(bytes, 3));
        ActorRegistry.startTime = ByteUtils.readInt(bytes, 11);
        ActorRegistry.loadedFlag = 0;
        ActorRegistry.stepCount = 0;
        ActorRegistry.maxSlots = 1;
        ActorRegistry.lastCount = 0;
        ActorRegistry.questCount = 1;
        ActorRegistry.quests = null;
        MonsterData[] cd = new MonsterData[1];
        ActorRegistry.quests = cd;
        cd[0] = new MonsterData();
        boolean res = true;
        if (cd[0] == null) {
            res = false;
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            return res;
        }
        cd[0].id = ActorRegistry.startTime;
        cd[0].level = 0;
        cd[0].baseAttack = ByteUtils.readInt(bytes, 15);
        short len = ByteUtils.readUnsignedByte(bytes, 19);
        cd[0].text = ServerUtil.decodeSjis(bytes, 20, len);
        int pos = 20 + len;
        cd[0].maxHp = ActorRegistry.defaultMaxHp;
        cd[0].maxMp = -1;
        cd[0].flags = 0;
        cd[0].speed = 0;
        cd[0].defense = 0;
        cd[0].grade = (byte) ServerUtil.lookupTable(PartyData.battleRank, 2);
        cd[0].rarity = 0;
        cd[0].price = 0;
        ActorRegistry.statA = ByteUtils.readByte(bytes, pos);
        ActorRegistry.statB = ByteUtils.readByte(bytes, pos + 1);
        QuestOrderScreen.rewardKind[0] = 0;
        pos += 2;
        for (int i = 0; i < 4; ++i) {
            short sz = ByteUtils.readUnsignedByte(bytes, pos);
            ++pos;
            QuestOrderScreen.questTexts[0][i] = "";
            QuestOrderScreen.questTexts[0][i] = ServerUtil.decodeSjis(bytes, pos, sz);
            pos += sz;
        }
        short dlen2 = ByteUtils.readUnsignedByte(bytes, pos);
        ++pos;
        if (dlen2 > 0) {
            String src = ServerUtil.decodeSjis(bytes, pos, dlen2);
            pos += dlen2;
            // Up to three lines are split off the text; -1 as next offset ends the text.
            int line = 0;
            int[] next;
            for (int offset = 0; line < 3 && offset != -1; offset = next[0], line++) {
                QuestOrderScreen.questTexts[0][line + 4] = "";
                String[] rv = new String[1];
                next = new int[1];
                Util.nextLine(src, offset, rv, next);
                QuestOrderScreen.questTexts[0][line + 4] = rv[0];
            }
            for (; line < 3; line++) {
                QuestOrderScreen.questTexts[0][line + 4] = "";
            }
        } else {
            for (int line = 0; line < 3; line++) {
                QuestOrderScreen.questTexts[0][line + 4] = "";
            }
        }

        cd[0].magicPower = ByteUtils.readUnsignedByte(bytes, pos);
        ++pos;
        cd[0].stats[0] = ByteUtils.readShort(bytes, pos);
        pos += 2;
        cd[0].stats[1] = ByteUtils.readShort(bytes, pos);
        pos += 2;
        cd[0].stats[2] = ByteUtils.readShort(bytes, pos);
        pos += 2;
        int statPos = pos;
        for (int i = 0; i < 3; ++i) {
            cd[0].resistances[i] = ByteUtils.readShort(bytes, statPos);
            statPos += 2;
            cd[0].weaknesses[i] = ByteUtils.readShort(bytes, statPos);
            statPos += 2;
            if (cd[0].resistances[i] != -1) {
                ++cd[0].price;
                ActorRegistry.rankTable.add(cd[0].resistances[i], cd[0].weaknesses[i]);
            }
        }
        cd[0].exp = 0;
        cd[0].gold = 0;
        cd[0].element = 0;
        cd[0].race = 0;
        cd[0].sex = 0;
        if (!suppressEvent) {
            ActorRegistry.markDirty(39);
        }
        return res;
    }

    // Sends the reward request, then saves once the response has arrived.
    private static void stepSetReward() {
        if (step == 0) {
            if (ActorRegistry.isTrial()) {
                setMessage(1, "体験版ではご利用になれません。", null);
                return;
            }
            String req = "uid=" + ServerUtil.getDeviceKey() +
                "&osver=" + ServerUtil.getOsVersion() +
                "&modelid=" + ServerUtil.getDeviceModel() +
                "&binid=" + ServerUtil.getSecondaryKey() +
                "&appver=" + ServerUtil.getSessionId() +
                "&gp=1" + ServerUtil.buildStatsQuery();
            req += "&block=";
            req += buildBinaryQuery();
            sendRequest("setreward", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            response.getResponse();
            ActorRegistry.finishLoad();
            runState(0);
        }
    }

    // Sends the egg exchange request for the selected egg, then clears the selection and saves.
    private static void stepExchangeEgg() {
        if (step == 0) {
            if (ActorRegistry.isTrial()) {
                setMessage(1, "体験版ではご利用になれません。", null);
                return;
            }
            String req = "uid=" + ServerUtil.getDeviceKey() +
                "&osver=" + ServerUtil.getOsVersion() +
                "&modelid=" + ServerUtil.getDeviceModel() +
                "&binid=" + ServerUtil.getSecondaryKey() +
                "&appver=" + ServerUtil.getSessionId() +
                "&gp=1" + ServerUtil.buildStatsQuery();
            req += "&egg=";
            req += cursorY;
            req += "&block=";
            req += buildBinaryQuery();
            sendRequest("exchangeegg", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            response.getResponse();
            cursorY = -1;
            ActorRegistry.finishLoad();
            runState(0);
        }
    }

    // Starts the item list request; its listener reports the outcome through dialogFlagM.
    private static void stepItemListRequest() {
        if (step == 0) {
            dialogFlagM = 1;
            errorMessage = null;
            RequestDispatcher dispatcher = new RequestDispatcher();
            dispatcher.listener = new ItemListCallback();
            try {
                new RequestHolder(dispatcher, new ItemListRequest(dispatcher), ItemListRequest.class).execute();
            } catch (ApiException e) {
                dispatcher.notifyListener(null, e);
            }
            step = 1;
            return;
        }
        if (step == 1) {
            if (dialogFlagM == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagM == 4) {
                setMessage(1, messages[7], null);
            } else if (dialogFlagM == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (dialogFlagM == -2) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagM == -3) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagM == -4) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagM == 2) {
                runState(0);
            }
        }
    }

    // Starts the detail list request; its listener reports the outcome through dialogFlagN.
    private static void stepDetailListRequest() {
        if (step == 0) {
            String name = ItemCommandProcessor.itemName;
            String inputCode = ItemCommandProcessor.inputCode;
            dialogFlagN = 1;
            errorMessage = null;
            RequestDispatcher dispatcher = new RequestDispatcher();
            dispatcher.listener = new EventListCallback();
            try {
                new RequestHolder(dispatcher, new DetailListRequest(name, inputCode, dispatcher), DetailListRequest.class).execute();
            } catch (ApiException e) {
                dispatcher.notifyListener(null, e);
            }

            step = 1;
            return;
        }
        if (step == 1) {
            if (dialogFlagN == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagN == 4) {
                setMessage(1, messages[7], null);
            } else if (dialogFlagN == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (dialogFlagN == -2) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagN == -3) {
                setMessage(1, messages[1], null);
            } else if (dialogFlagN == -4) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (dialogFlagN == 2) {
                runState(0);
            }
        }
    }

    // Requests the duel info and keeps the host id and state from the response.
    private static void stepGetDuelInfo() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() +
                "&osver=" + ServerUtil.getOsVersion() +
                "&modelid=" + ServerUtil.getDeviceModel() +
                "&binid=" + ServerUtil.getSecondaryKey() +
                "&appver=" + ServerUtil.getSessionId() +
                "&gp=1" + ServerUtil.buildStatsQuery();
            sendRequest("getduelinfo", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            byte[] dg = response.getResponse();
            DuelFlowController.hostId = ByteUtils.readInt(dg, 3);
            DuelFlowController.duelInfo = ByteUtils.readInt(dg, 7);
            runState(0);
        }
    }

    // Requests the duel data of the host and loads it unless the response flag is 4.
    private static void stepGetDuelData() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            req += "&hostid=";
            req += DuelFlowController.hostId;
            sendRequest("getdueldata", ServerUtil.encodeUtf8(req));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {
            int flag = ByteUtils.readByte(response.getResponse(), 2);
            if (flag != 4) {
                SaveData2 saveData = ActorRegistry.saveData;
                byte[] responseBytes = response.getResponse();
                response.getResponseLength();
                int startIndex = 3;
                saveData.readFrom(responseBytes, startIndex);
                ActorRegistry.saveDuelRecord();
            }
            runState(0);
        }
    }

    // Sends the duel team with its orb table, then saves once the response has arrived.
    private static void stepSetDuelTeam() {
        if (step == 0) {
            SparseTable table = ActorRegistry.orbTable;
            byte[] table2 = new byte[table.size()];
            table.writeTo(table2, 0);

            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            byte[] enc = buildTeamPayload2();
            String binPart = "&binary=" + encodeUrlSafe(enc);
            String blkPart = "&block=";
            String bqPart = buildBinaryQuery();
            String orbPart = "&orb=";
            sendRequest("setduelteam", ServerUtil.encodeUtf8(req + binPart + blkPart + bqPart + orbPart + encodeUrlSafe(table2)));
            step = 1;
            return;
        }
        if (step == 1 && handleResponse() == 2) {

            ActorRegistry.finishLoad();
            runState(0);
        }
    }

    // Builds the server requests for duels, login, the license bonus and purchases, and handles the replies.
    // Names of the three party members, then 45 shorts per member; empty slots are zero / 0xFFFF.
    private static byte[] buildTeamPayload2() {
        // 417 bytes in all. The 3 × 45 shorts take 270 bytes, leaving 147 for the three name
        // length bytes and the name bytes, so the three UTF-8 names together fit in 144 bytes.
        byte[] data = new byte[417];
        int offset = 0;
        PartyRecord party = ActorRegistry.partyRecord;

        // Members are packed in party order, so an empty id of 255 between two members leaves no
        // gap. All zero-length entries come after the present members.
        int memberCount = 0;
        for (int i = 0; i < 3; i++) {
            if (party.partyIds[i] != 255) {
                if (i < 3) {
                    PendingRequest member = ActorRegistry.monsterAt(party.partyIds[i]);
                    int nameLen = ServerUtil.encodeUtf8(member.text).length;
                    byte[] nameBytes = ServerUtil.encodeUtf8(member.text);
                    // Each name is written as a one-byte length followed by its UTF-8 bytes.
                    Util.writeByte(data, offset++, nameLen);
                    for (int j = 0; j < nameLen; j++) {
                        Util.writeByte(data, offset++, nameBytes[j]);
                    }
                } else {
                    Util.writeByte(data, offset++, 0);
                }
                memberCount++;
            }
        }
        // Missing members get a zero length byte, so there are always exactly three name entries.
        while (memberCount < 3) {
            Util.writeByte(data, offset++, 0);
            memberCount++;
        }

        // Each member gets 45 shorts: nine values, four skill slots, twenty stats, valueY, the
        // level, and five skill ids as low/high pairs (9 + 4 + 20 + 1 + 1 + 10).
        int slotCount = 0;
        for (int i = 0; i < 3; i++) {
            if (party.partyIds[i] != 255) {
                if (i < 3) {
                    PendingRequest member = ActorRegistry.monsterAt(party.partyIds[i]);
                    Util.writeShort(data, offset, member.source.kind);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.index);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.grade);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.maxHp);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.maxMp);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.attack);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.guard);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.agility);
                    offset += 2;
                    Util.writeShort(data, offset, member.source.intelligence);
                    offset += 2;
                    for (int j = 0; j < 4; j++) {
                        Util.writeShort(data, offset, member.source.equipped[j].getIndex());
                        offset += 2;
                    }
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_1));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_2));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_3));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_4));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_5));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_6));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_7));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_8));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_9));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_10));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_11));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_12));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_13));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_14));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_15));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_16));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_17));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_18));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_19));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.getFlag(ItemData.VALUE_20));
                    offset += 2;
                    Util.writeShort(data, offset, member.source.seed);
                    offset += 2;
                    // The level is taken from partyLevels by the slot index i, not by the packed
                    // position.
                    Util.writeShort(data, offset, party.partyLevels[i]);
                    offset += 2;
                    for (int j = 0; j < 5; j++) {
                        int skillKey = member.source.recentIds[j];
                        int hi;
                        int lo;
                        // A skill id of -1 is written as -1 for both halves, i.e. 0xFFFF twice.
                        if (skillKey != -1) {
                            lo = BitUtil.getLow(skillKey);
                            hi = BitUtil.categoryOf(skillKey);
                        } else {
                            hi = -1;
                            lo = -1;
                        }
                        Util.writeShort(data, offset, lo);
                        offset += 2;
                        Util.writeShort(data, offset, hi);
                        offset += 2;
                    }
                } else {
                    for (int j = 0; j < 45; j++) {
                        Util.writeShort(data, offset, 65535);
                        offset += 2;
                    }
                }
                slotCount++;
            }
        }
        // Missing members are padded with 45 × 0xFFFF, so the stat block is always 270 bytes.
        while (slotCount < 3) {
            for (int j = 0; j < 45; j++) {
                Util.writeShort(data, offset, 65535);
                offset += 2;
            }
            slotCount++;
        }

        return data;
    }

    /**
     * This is a two-step request. Step 0 sends; step 1 is called repeatedly until handleResponse
     * returns 2, and then the flow returns to state 0. A reply type of 4 skips saving. Otherwise
     * the texts from byte 3 are stored with the duel points as map id, and the record is saved.
     */
    private static void requestDuelReward() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion()
                    + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1
                    + ServerUtil.buildStatsQuery() + "&hostid=";
            req = req + DuelFlowController.groupId;
            req = req + "&duelpoint=";
            req = req + ActorRegistry.partyRecord.battles;
            sendRequest("getduelreward", ServerUtil.encodeUtf8(req));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type != 4) {
                    ActorRegistry.saveData.setMapId(ActorRegistry.partyRecord.battles);
                    var saveData = ActorRegistry.saveData;
                    byte[] body = response.getResponse();
                    response.getResponseLength();
                    saveData.readTexts(body, 3);
                    ActorRegistry.saveDuelRecord();
                }
                runState(0);
            }
        }
    }

    /**
     * The packet buffer is sent as binary and the serialized table as orb, both URL-safe encoded.
     * A reply type of 4 is ignored. Otherwise the slot data from byte 3 is parsed, tagged with the
     * group id and saved.
     */
    private static void requestDuelUserData() {
        if (step == 0) {
            var slot = ActorRegistry.orbTable;
            var buffer = new byte[slot.size()];
            slot.writeTo(buffer, 0);
            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion()
                    + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1
                    + ServerUtil.buildStatsQuery() + "&hostid=";
            req = req + DuelFlowController.groupId;
            req = req + "&binary=";
            req = req + encodeUrlSafe(DuelFlowController.packetBuffer);
            req = req + "&orb=";
            req = req + encodeUrlSafe(buffer);
            sendRequest("getdueluserdatahost", ServerUtil.encodeUtf8(req));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type != 4) {
                    var slotReader = ActorRegistry.slotReader;
                    byte[] body = response.getResponse();
                    response.getResponseLength();
                    slotReader.parse(body, 3);
                    ActorRegistry.slotReader.setSlotId(DuelFlowController.groupId);
                    ActorRegistry.saveItems();
                }
                runState(0);
            }
        }
    }

    /**
     * This looks up playerId and puts the result at the front of the party. Reply byte 2 decides
     * the outcome: 2 means nothing is stored, 4 reads only one string for a message, and any other
     * value fills member 0.
     */
    private static void requestUserDataByNuid() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion()
                    + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1
                    + ServerUtil.buildStatsQuery() + "&nuid=";
            sendRequest("getdueluserdatanuid", ServerUtil.encodeUtf8(req + DuelFlowController.playerId));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type == 2) {
                    DuelFlowController.currentIndex = -1;
                } else if (type == 4) {
                    // This skips the length-prefixed field at byte 3 and two 4-byte fields, then
                    // one more length-prefixed string. The string stored in
                    // BattleCommands.messageArgs[0] therefore sits where the success branch reads the
                    // title. For example, if byte 3 is 5, the skipped string's length byte is at
                    // 17.
                    int offset = 3 + ByteUtils.readUnsignedByte(data, 3) + 1 + 4 + 4;
                    offset = offset + ByteUtils.readUnsignedByte(data, offset) + 1;
                    short nameLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    BattleCommands.messageArgs[0] = ServerUtil.decodeUtf8(data, offset, nameLen);
                    DuelFlowController.currentIndex = -1;
                } else {
                    // With no current index, the party slots are cleared and a new slot is pushed.
                    // Otherwise the existing member is moved to the front. Either way the data
                    // lands at index 0.
                    if (DuelFlowController.currentIndex < 0) {
                        ActorRegistry.partyRecord.shiftMembersDown();
                        ActorRegistry.slots4.pushSlot();
                        DuelFlowController.currentIndex = 0;
                    } else {
                        ActorRegistry.partyRecord.insertMemberAtFront(DuelFlowController.currentIndex);
                        ActorRegistry.slots4.moveToFront(DuelFlowController.currentIndex);
                        DuelFlowController.currentIndex = 0;
                    }

                    PartyRecord party = ActorRegistry.partyRecord;
                    int idx = DuelFlowController.currentIndex;
                    response.getResponseLength();
                    // This is the same layout as above. The name length is at 4 + byte 3 + 8,
                    // followed by the name, the title and five single-byte values (0–255).
                    int offset = 4 + ByteUtils.readUnsignedByte(data, 3);
                    offset += 4 + 4;
                    short nameLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    party.memberNames[idx] = ServerUtil.decodeUtf8(data, offset, nameLen);
                    offset += nameLen;

                    short titleLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    party.memberTitles[idx] = ServerUtil.decodeUtf8(data, offset, titleLen);
                    offset += titleLen;

                    party.setMemberLevel(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberHp(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberMp(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberExp(idx, ByteUtils.readUnsignedByte(data, offset));
                    offset++;
                    party.setMemberJob(idx, ByteUtils.readUnsignedByte(data, offset));

                    var slots = ActorRegistry.slots4;
                    int slotIndex = DuelFlowController.currentIndex;
                    response.getResponseLength();
                    slots.parseSlot(slotIndex, data);
                    // The party entry and the slots4 entry at the same index both get playerId, so
                    // the two stay paired.
                    ActorRegistry.partyRecord.setMemberId(DuelFlowController.currentIndex, DuelFlowController.playerId);
                    ActorRegistry.slots4.setSlotId(DuelFlowController.currentIndex, DuelFlowController.playerId);
                    ActorRegistry.checkMembers();
                }
                runState(0);
            }
        }
    }

    /**
     * This is the same request as requestUserDataByNuid, but the result goes into slots5 and the
     * party is left unchanged. A negative index appends at ActorRegistry.slotCount.
     */
    private static void requestUserDataNuidSimple() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion()
                    + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1
                    + ServerUtil.buildStatsQuery() + "&nuid=";
            sendRequest("getdueluserdatanuid", ServerUtil.encodeUtf8(req + DuelFlowController.playerId));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte type = (byte) ByteUtils.readByte(data, 2);
                if (type == 2) {
                    DuelFlowController.currentIndex = -1;
                } else if (type == 4) {
                    int offset = 3 + ByteUtils.readUnsignedByte(data, 3) + 1 + 4 + 4;
                    offset = offset + ByteUtils.readUnsignedByte(data, offset) + 1;
                    short nameLen = (short) ByteUtils.readUnsignedByte(data, offset);
                    offset++;
                    BattleCommands.messageArgs[0] = ServerUtil.decodeUtf8(data, offset, nameLen);
                    DuelFlowController.currentIndex = -1;
                } else {
                    if (DuelFlowController.currentIndex < 0) {
                        DuelFlowController.currentIndex = ActorRegistry.slotCount;
                    }
                    var slots = ActorRegistry.slots5;
                    int slotIndex = DuelFlowController.currentIndex;
                    response.getResponseLength();
                    slots.parseSlot(slotIndex, data);
                    ActorRegistry.slots5.setSlotId(DuelFlowController.currentIndex, DuelFlowController.playerId);
                    ActorRegistry.saveTexts();
                }
                runState(0);
            }
        }
    }

    private static void requestDuelResult() {
        String msg;
        if (step == 0) {
            // This is not available in the trial version; the message is shown and nothing is
            // sent.
            if (ActorRegistry.isTrial()) {
                msg = "体験版ではご利用になれません。";
                setMessage(1, msg, null);
                return;
            }
            sendRequest("setduelresult", ServerUtil.encodeUtf8(BattleController.requestUrl));
            step++;
            return;
        }
        if (step == 1) {
            if (handleResponse() == 2) {
                byte[] data = response.getResponse();
                resultCode = data[2];
                // Only result codes 0, 2 and 3 are processed; any other code shows messages[11].
                if (resultCode != 0 && resultCode != 2 && resultCode != 3) {
                    setMessage(2, messages[11], null);
                    return;
                }
                BattleController.messages = null;
                // Byte 3 is the message count. From byte 4, each message is a 2-byte length
                // followed by that many UTF-8 bytes. For example, with lengths 3 and 5, the
                // strings start at 6 and 11. A count of 0 leaves messages null.
                BattleController.messageCount = ByteUtils.readUnsignedByte(data, 3);
                if (BattleController.messageCount > 0) {
                    BattleController.messages = new String[BattleController.messageCount];
                    int offset = 4;
                    for (int i = 0; i < BattleController.messageCount; i++) {
                        short length = ByteUtils.readShort(data, offset);
                        offset += 2;
                        BattleController.messages[i] = ServerUtil.decodeUtf8(data, offset, length);
                        offset += length;
                    }
                }
                ActorRegistry.saveStats();
                runState(0);
            }
        }
    }

    private static void requestLogin() {
        if (step == 0) {
            // A Google account id is required; without one, the message is shown and nothing is
            // sent.
            if (ServerUtil.getAccountId() == null) {
                String msg = "Googleアカウントを確認できなかったため\n認証に失敗しました。\nGoogleアカウントの設定を確認してください。\n\nもし、アカウントを持っていない場合は\n新しいGoogleアカウントを取得し、\n設定してください。";
                setMessage(1, msg, null);
                return;
            }
            // This request carries no uid, because the reply supplies the device key.
            String req = "osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel()
                    + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId()
                    + "&gp=" + 1 + "&g_account=";
            sendRequest("login", ServerUtil.encodeUtf8(req + ServerUtil.getAccountId()));
            step++;
            return;
        }

        if (step == 1) {
            if (handleResponse() == 2) {
                ByteStream.setBuffer(response.getResponse());
                // Byte 3 is the key length and the key follows from byte 4. The stream is released
                // before moving to state 190.
                ByteStream.position = 3;
                byte keyLen = ByteStream.readByte();
                ServerUtil.setDeviceKey(ByteStream.readStringUtf(ByteStream.position, keyLen));
                ByteStream.release();

                runState(190);
            }
        }
    }

    private static void requestLicenseBonus() {
        if (step == 0) {
            String req = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion()
                    + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1
                    + ServerUtil.buildStatsQuery() + "&flag=";
            req = req + (bonusFlag ? 1 : 0);
            req = req + "&id=";
            // There must be at least one purchase, because the first one's product id is read.
            req = req + ActorRegistry.purchaseFlow.getPurchasedProductId();
            sendRequest("applylicensebonus", ServerUtil.encodeUtf8(req));
            step++;
            return;
        }

        if (step == 1) {
            if (handleResponse() == 2) {
                var data = response.getResponse();
                byte state = (byte) ByteUtils.readByte(data, 2);

                // Byte 2 decides the path. A value of 2 saves and returns to state 0, and other
                // nonzero values show messages[11]. A 0 with lastState 2 shows messages[1];
                // otherwise the packet from byte 8 is checked.
                if (state != 0) {
                    if (state == 2) {
                        ActorRegistry.saveStats();
                        runState(0);
                    } else {
                        setMessage(2, messages[11], null);
                    }
                } else if (lastState == 2) {
                    errorText = "";
                    errorText += ServerUtil.getEmptyPrefix();
                    setMessage(1, messages[1], null);
                } else {
                    // checkPacket results 0 and 3 need a valid checksum before the fields are
                    // read, and 2 is an error. Any other value saves and returns to state 0
                    // without reading the fields.
                    switch (checkPacket(data, 8)) {
                        case 0:
                        case 3:
                            if (!verifyChecksum(data, 8)) {
                                setMessage(2, messages[12], null);
                                return;
                            }

                            // The offsets are fixed. Shorts are at 13, 20, 34 and 41; ints at 15,
                            // 22, 26, 30, 36 and 43; single bytes at 19 and 40; then five flag
                            // bytes and a final int.
                            PartyData.points = ByteUtils.readShort(data, 13);
                            PartyData.rankPoints = ByteUtils.readInt(data, 15);
                            PartyData.stamina = ByteUtils.readUnsignedByte(data, 19);
                            PartyData.extraTickets = ByteUtils.readShort(data, 20);
                            PartyData.recoverStart = ByteUtils.readInt(data, 22);
                            PartyData.lastRecover = ByteUtils.readInt(data, 26);
                            PartyData.gold = ByteUtils.readInt(data, 30);
                            PartyData.battleRank = ByteUtils.readShort(data, 34);
                            PartyData.slotZ = PartyData.battleRank;
                            PartyData.battlePoint = ByteUtils.readInt(data, 36);
                            PartyData.slotN = ByteUtils.readUnsignedByte(data, 40);
                            // Byte 40 is read unsigned and turned negative only for 129–255, so
                            // 200 becomes -56. Values up to 128 are kept as read.
                            if (PartyData.slotN > 128) {
                                PartyData.slotN -= 256;
                            }
                            PartyData.slotP = ByteUtils.readShort(data, 41);
                            PartyData.slotQ = ByteUtils.readInt(data, 43);
                            // The five status flags occupy bytes 47–51, so slotY is read at 52.
                            int offset = 47;
                            for (int i = 0; i < 5; i++) {
                                PartyData.statusFlags[i] = ByteUtils.readUnsignedByte(data, offset);
                                offset++;
                            }
                            PartyData.slotY = ByteUtils.readInt(data, offset);
                            break;
                        case 2:
                            setMessage(2, messages[12], null);
                            return;
                        default:
                            break;
                    }
                    ActorRegistry.saveStats();
                    runState(0);
                }
            }
        }
    }

    // Result codes that the current request expects are passed on; any other code shows the error dialog.
    private static int handleResponse() {
        // Callers act only on a return of 2. A return of 1 means the reply was already dealt with
        // here (dialog, resend or scene change), and 3 or 4 mean the transport failed. On 3, step
        // goes back to 0 so the caller sends again on its next call. After two resends, the next
        // failure shows messages[0].
        int code = pollRequestState();

        if (code == 3) {
            step = 0;
            if (retryCount >= 2) {
                setMessage(2, messages[0], null);
            } else {
                // Requests 166 and 167 also record indexB in PartyData.retryIndex before the
                // resend.
                if (requestCode == 166 || requestCode == 167) {
                    PartyData.retryIndex = indexB;
                }
                // resultCode is cleared so the resend does not carry the previous reply's code.
                resultCode = 0;
                retryCount++;
            }
        } else if (code == 4) {
            setMessage(1, messages[7], null);
        } else if (code == 2) {
            if (response.getResponse() != null && response.getResponseLength() > 0) {
                byte[] data = response.getResponse();
                // Byte 0 is a status, and only 0 reaches the per-request result check. Status 9 is
                // handled like a transport failure: step goes back to 0 for a resend under the
                // same two-resend limit, but resultCode is left as it was.
                if (data[0] == 6) {
                    setMessage(1, messages[35], null);
                    code = 1;
                } else if (data[0] == 7) {
                    setMessage(7, messages[4], ServerUtil.readPayload(data));
                    code = 1;
                } else if (data[0] == 8) {
                    setMessage(1, messages[6], null);
                    code = 1;
                } else if (data[0] == 9) {
                    step = 0;
                    if (retryCount >= 2) {
                        setMessage(2, messages[11], null);
                        code = 1;
                    } else {
                        retryCount++;
                        response.getResponseLength();
                        code = 1;
                    }
                } else if (data[0] != 0) {
                    setMessage(1, messages[6], ServerUtil.parseRmesMessage(data));
                    code = 1;
                } else if (response.getResponseLength() >= 3 && data[2] != 0) {
                    // unsigned: the time check's codes 210 and 238 are above 127
                    resultCode = data[2] & 0xff;
                    switch (requestCode) {
                        case 12:
                            if (resultCode == 51) {
                                step = 0;
                                setMessage(1, messages[14], null);
                                return 1;
                            }
                            break;
                        // the time check (gettime) acts on its result codes itself
                        case 7:
                        case 15:
                        case 91:
                        case 92:
                        case 93:
                        case 95:
                            return code;
                        case 16:
                            if (resultCode == 1) {
                                return code;
                            }
                            break;
                        case 20:
                            if (PartyRoster.getBattleMode() == 2 && resultCode == 2) {
                                step = 0;
                                setMessage(8, messages[15], null);
                                return 1;
                            }
                            break;
                        case 42:
                            if (resultCode == 10 || resultCode == 11) {
                                return code;
                            }
                            break;
                        case 43:
                            if (resultCode == 6) {
                                return code;
                            }
                            break;
                        case 44:
                            if (resultCode == 10) {
                                return code;
                            }
                            break;
                        case 86:
                            if (resultCode == 2 || resultCode == 3) {
                                return code;
                            }
                            break;
                        case 94:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 102:
                        case 141:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 165:
                            if (resultCode == 2) {
                                return code;
                            }
                            break;
                        case 169:
                            if (resultCode == 2 || resultCode == 5) {
                                return code;
                            }
                            // Result 4 for request 169 is not passed on. The command set is
                            // rebuilt, the selected slots are kept in savedSlotA and savedSlotB,
                            // and the flow returns to state 0 from here.
                            if (resultCode == 4) {
                                BattleCommands.clear();
                                BattleCommands.setCommands(1902, 1954, 1953);
                                Util.setLabels(35, 0);
                                savedSlotA = Util.leftLabel;
                                savedSlotB = Util.rightLabel;
                                BattleCommands.setCommand(BattleCommands.getCommand(6));
                                runState(0);
                                return 1;
                            }
                            break;
                        case 172:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 173:
                            // Request 173 with result 2 gets the same scene change as request 169
                            // with result 4.
                            if (resultCode == 2) {
                                BattleCommands.clear();
                                BattleCommands.setCommands(1902, 1954, 1953);
                                Util.setLabels(35, 0);
                                savedSlotA = Util.leftLabel;
                                savedSlotB = Util.rightLabel;
                                BattleCommands.setCommand(BattleCommands.getCommand(6));
                                runState(0);
                                return 1;
                            }
                            break;
                        case 310:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 351:
                            if (resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 4) {
                                return code;
                            }
                            break;
                        case 371:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 373:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 374:
                            if (resultCode == 4) {
                                return code;
                            }
                            break;
                        case 375:
                            if (resultCode == 2 || resultCode == 4) {
                                return code;
                            }
                            break;
                        case 376:
                            if (resultCode == 2 || resultCode == 4) {
                                return code;
                            }
                            break;
                        case 377:
                            if (resultCode == 2 || resultCode == 3) {
                                return code;
                            }
                            break;
                        case 500:
                            if (resultCode == 1) {
                                return code;
                            }
                            break;
                        case 503:
                            if (resultCode == 3) {
                                return code;
                            }
                            if (resultCode == 2 || resultCode == 4) {
                                // Results 2 and 4 for request 503 are passed on and also set
                                // debugMode.
                                debugMode = true;
                                return code;
                            }
                            // Result 9 for request 503 resets step and shows messages[16] instead
                            // of the generic error.
                            if (resultCode == 9) {
                                step = 0;
                                setMessage(2, messages[16], null);
                                return 1;
                            }
                            break;
                        case 511:
                            if (resultCode == 2) {
                                return code;
                            }
                            break;
                        default:
                            break;
                    }
                    step = 0;
                    setMessage(2, messages[11], null);
                    code = 1;
                }
            } else {
                // A successful poll without a body is reported like a connection failure and
                // returned as 4.
                response.getResponse();
                setMessage(1, messages[7], null);
                code = 4;
            }
        }

        return code;
    }

    /**
     * This replaces the request task. The old one is cleaned up, then a 10 ms pause and a garbage
     * collection run before a new task is created. An interrupted sleep is ignored.
     */
    static void resetConnection() {
        if (response != null) {
            response.cleanup();
        }

        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }

        response = null;
        ByteUtils.collectGarbage();
        response = new HttpRequestTask();
    }

    /**
     * In the trial version this only shows a message. Otherwise it starts a purchase with the
     * profile copied into a SaveRecord2 whose name is the device key.
     */
    private static void checkLicense() {
        String msg;
        if (step == 0) {
            if (ActorRegistry.isTrial()) {
                msg = "体験版ではご利用になれません。";
                setMessage(1, msg, null);
                return;
            }

            SaveRecord2 beatHost = new SaveRecord2();
            beatHost.name = ServerUtil.getDeviceKey();
            beatHost.timestamp = ActorRegistry.profile.timestamp;
            beatHost.version = ActorRegistry.profile.version;
            beatHost.score = ActorRegistry.profile.score;
            beatHost.rank = ActorRegistry.profile.rank;
            beatHost.flags = ActorRegistry.profile.flags;
            beatHost.slot = ActorRegistry.profile.slot;
            beatHost.path = ActorRegistry.profile.path;
            ActorRegistry.billingMode = 1;
            if (attempts != 0) {
                ActorRegistry.purchaseFlow.launchPurchase(GameActivity.getInstance(), "9E10066677", ActorRegistry.profile.purchaseKey, beatHost.toBytes());
            } else {
                ActorRegistry.purchaseFlow.launchPurchase(GameActivity.getInstance(), "9E10066677", ActorRegistry.profile.purchaseKey, beatHost.toBytes());
            }
            step++;
        } else {
            // This is polled while step is 1. Billing response 6 (error) is a failure: step returns
            // to 0, an errorCode of 0 shows messages[0], and any other code shows the billing error
            // text. attempts counts each failure. Response 7 (already owned) goes to 505.
            if (step == 1) {
                if (ActorRegistry.purchaseFlow.isBusy()) {
                    ActorRegistry.purchaseFlow.advance();
                } else if (ActorRegistry.purchaseFlow.resultCode == 6) {
                    step = 0;
                    if (ActorRegistry.purchaseFlow.errorCode == 0) {
                        setMessage(2, messages[0], null);
                    } else {
                        setMessage(ActorRegistry.purchaseFlow.errorCode, ActorRegistry.purchaseFlow.errorMessage, null);
                    }
                    attempts++;
                } else if (ActorRegistry.purchaseFlow.resultCode == 7) {
                    deviceChanged = false;
                    runState(505);
                } else {
                    // With purchases, a verified one goes to state 503, and deviceChanged is set
                    // when its id differs from profile.purchaseKey. With none verified, the flow
                    // goes to 504. With no purchases, as with response 7, it goes to 505 with
                    // deviceChanged false.
                    if (ActorRegistry.purchaseFlow.connection.getPurchaseCount() > 0) {
                        if (ActorRegistry.purchaseFlow.isPurchaseConsumed()) {
                            deviceChanged = !ActorRegistry.purchaseFlow.getPurchasedProductId().equals(ActorRegistry.profile.purchaseKey);
                            runState(503);
                        } else {
                            runState(504);
                        }
                    } else {
                        deviceChanged = false;
                        runState(505);
                    }
                    // changeCount counts each check that found a pending purchase with a different
                    // id.
                    if (deviceChanged) {
                        changeCount++;
                    }
                }
            }
        }
    }

    /*
     * Each network handler runs in two steps. Step 0 builds the query and sends it, and step 1 does
     * nothing until handleResponse() returns 2, then reads the response. Response fields are read from
     * byte 3 onward.
     */
    /**
     * Step 0 starts the purchase flow with billingRequest mode 1. Step 1 calls update() while the
     * flow is busy, then picks state 503 for a valid purchase, 504 when purchases exist but none
     * is valid, and 505 when there are none.
     */
    private static void checkPurchase() {
        boolean enable = true;
        if (step != 0) {
            if (step != 1) {
                return;
            }
            if (ActorRegistry.purchaseFlow.isBusy()) {
                ActorRegistry.purchaseFlow.advance();
            } else {
                if (ActorRegistry.purchaseFlow.connection.getPurchaseCount() > 0) {
                    if (ActorRegistry.purchaseFlow.isPurchaseConsumed()) {
                        if (ActorRegistry.purchaseFlow.getPurchasedProductId().equals(ActorRegistry.currentItem.productId)) {
                            // enableRetry is set true only when the valid purchase is for a
                            // product other than currentItem, and changeCount counts those cases.
                            enable = false;
                        }
                        enableRetry = enable;
                        runState(503);
                    } else {
                        runState(504);
                    }
                } else {
                    enableRetry = false;
                    runState(505);
                }
                if (enableRetry) {
                    changeCount++;
                }
            }
        } else if (ActorRegistry.isTrialVersion()) {
            setMessage(1, "体験版ではご利用になれません。", null);
        } else {
            ActorRegistry.billingMode = 1;
            ActorRegistry.purchaseFlow.loadInventory();
            step++;
        }
    }

    private static void buyItem() {
        if (step == 0) {
            if (ActorRegistry.isTrialVersion()) {
                setMessage(1, "体験版ではご利用になれません。", null);
                return;
            }
            SaveRecord saveRecord = ActorRegistry.currentItem;
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()
                    + "&id1=" + saveRecord.id1 + "&id2=1" + "&id3=" + saveRecord.id3 + "&point=0"
                    + "&uniquekey=" + saveRecord.uniqueKey + "&block=";
            // The save block list is appended after "&block=" before the whole query is encoded.
            sendRequest("buyitem", ServerUtil.encodeUtf8(query + buildBinaryQuery()));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            response.getResponse();
            ActorRegistry.refreshSaveData();
            runState(504);
            SaveRecord saveRecord2 = ActorRegistry.currentItem;
            int flags = saveRecord2.price;
            String name = saveRecord2.itemName;
            // Reports the item price and name as a JPY amount, after the save data is refreshed.
            it.dorlatro.sdk.events.Event event = new it.dorlatro.sdk.events.Event(name, flags, "JPY");
            new it.dorlatro.sdk.events.EventSender(event).start();
        }
    }

    /**
     * Reaches the same 503, 504 and 505 decision as checkPurchase, but starts with a purchase
     * query through CheckCallback. In debugMode it shows messages[35] instead of deciding.
     */
    private static void syncBilling() {
        boolean enable = true;
        if (step == 0) {
            if (ActorRegistry.isTrialVersion()) {
                setMessage(1, "体験版ではご利用になれません。", null);
            } else {
                PurchaseFlow purchase = ActorRegistry.purchaseFlow;
                purchase.state = 1;
                purchase.connection.query(new CheckCallback(purchase, (byte) 0));
                step++;
            }
        } else if (step == 1) {
            if (ActorRegistry.purchaseFlow.isBusy()) {
                ActorRegistry.purchaseFlow.advance();
            } else if (debugMode) {
                setMessage(1, messages[35], null);
            } else {
                if (ActorRegistry.purchaseFlow.connection.getPurchaseCount() > 0) {
                    if (ActorRegistry.purchaseFlow.isPurchaseConsumed()) {
                        if (ActorRegistry.purchaseFlow.getPurchasedProductId().equals(ActorRegistry.currentItem.productId)) {
                            enable = false;
                        }
                        enableRetry = enable;
                        runState(503);
                    } else {
                        runState(504);
                    }
                } else {
                    enableRetry = false;
                    runState(505);
                }
                if (enableRetry) {
                    changeCount++;
                }
            }
        }
    }

    private static void makeCharacter() {
        if (step == 0) {
            // In the trial version no request is sent, yet step still advances. Step 1 then
            // continues without calling handleResponse.
            if (!ActorRegistry.isTrialVersion()) {
                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                        + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()
                        + "&username=" + PartyData.nameKey + "&farmname=" + PartyData.labelText
                        + "&sex=" + PartyData.sex + "&hairtype=" + PartyData.faceIndex
                        + "&hairpalette=" + PartyData.hairIndex + "&clothestype=" + PartyData.bodyIndex
                        + "&clothespalette=";
                sendRequest("makecharacter", ServerUtil.encodeUtf8(query + PartyData.bodyColorIndex));
            }
            step++;
        } else if (step == 1 && (ActorRegistry.isTrialVersion() || handleResponse() == 2)) {
            // After a response, scene 115 continues to state 161 and every other scene returns to
            // state 0.
            if (currentScene == 115) {
                runState(161);
            } else {
                runState(0);
            }
        }
    }

    private static void getMyVisitInfo() {
        if (step == 0) {
            if (!ActorRegistry.isTrialVersion()) {
                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                        + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                sendRequest("getmyvisitinfo", ServerUtil.encodeUtf8(query));
            }
            step++;
        } else if (step != 1) {
        } else {
            // The trial version has no server data, so the counters are zeroed and lastIndex is
            // set to -1, just as the response path does.
            if (ActorRegistry.isTrialVersion()) {
                PartyData.lastIndex = -1;
                PartyData.selectedKind = 0;
                PartyData.traitCount = 0;
                PartyData.pendingSlot = 0;
                PartyData.queuedCount = 0;
                PartyData.visitTotal = 0;
                PartyData.stepLimit = 0;
                PartyData.accumulator = 0;
                PartyData.upperBound = 0;
                if (currentScene == 237) {
                    runState(8);
                } else if (FieldMap.isReady()) {
                    runState(6);
                } else {
                    runState(0);
                }
            } else if (handleResponse() == 2) {
                byte[] data = response.getResponse();
                PartyData.lastIndex = -1;
                PartyData.selectedKind = ByteUtils.readInt(data, 3);
                PartyData.traitCount = ByteUtils.readInt(data, 7);
                PartyData.pendingSlot = ByteUtils.readInt(data, 11);
                PartyData.queuedCount = ByteUtils.readInt(data, 15);
                PartyData.visitTotal = ByteUtils.readInt(data, 19);
                short recordCount = ByteUtils.readUnsignedByte(data, 23);
                // The count comes straight from the response and is rejected before any record is
                // copied if typeBytes cannot hold it.
                if (recordCount > PartyData.typeBytes.length) {
                    PartyData.stepLimit = 0;
                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                    runState(0);
                    return;
                }
                PartyData.stepLimit = recordCount;
                // Each record is copied whole, header included, into its own array.
                int offset = 24;
                // each record is a 16-byte header followed by the body size stored at +12
                for (int i = 0; i < PartyData.stepLimit; i++) {
                    int size = recordSize(data, offset, 16, 12);
                    if (size < 0) {
                        // Only the records fully copied so far stay counted. The failing record
                        // and any after it are dropped.
                        PartyData.stepLimit = i;
                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                        runState(0);
                        return;
                    }
                    PartyData.typeBytes[i] = new byte[size];
                    ByteUtils.copyArray(PartyData.typeBytes[i], 0, data, offset, size);
                    offset += size;
                }
                // At least one byte must follow the records, because it holds the count of the
                // next group.
                if (offset >= data.length) {
                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                    runState(0);
                    return;
                }
                PartyData.upperBound = PartyData.accumulator = ByteUtils.readUnsignedByte(data, offset);
                int recordOffset = offset + 1;
                // All five slots are visited, so slots at or past the count are left null rather
                // than keeping older data.
                for (int i2 = 0; i2 < 5; i2++) {
                    PartyData.colorBytes[i2] = null;
                    if (i2 < PartyData.upperBound) {
                        int size = recordSize(data, recordOffset, 16, 12);
                        if (size < 0) {
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            runState(0);
                            return;
                        }
                        PartyData.colorBytes[i2] = new byte[size];
                        ByteUtils.copyArray(PartyData.colorBytes[i2], 0, data, recordOffset, size);
                        // Byte 21 of the record holds the name length. The name always starts at
                        // byte 22, whatever that length is.
                        int fieldOffset = recordOffset + 16 + 5;
                        recordOffset += size;
                        short nameLength = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        PartyData.labels[i2] = ServerUtil.decodeSjis(data, fieldOffset, nameLength);
                        // Skips the 10-byte name slot, then the farm-name length byte and its
                        // 10-byte slot, landing on byte 43. Bytes 43 to 47 are where addFavorite
                        // writes sex, hair type, hair palette, clothes type and clothes palette.
                        fieldOffset += 10 + 11;
                        PartyData.slotX2[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        PartyData.slotY2[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        PartyData.slotZ2[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        fieldOffset++;
                        PartyData.slotAA[i2] = ByteUtils.readUnsignedByte(data, fieldOffset);
                        PartyData.slotAB[i2] = ByteUtils.readUnsignedByte(data, fieldOffset + 1);
                    }
                }
                if (currentScene == 237) {
                    runState(8);
                } else if (currentScene == 115) {
                    // Downloaded files are applied only when the map is ready, while prepareScene
                    // runs either way.
                    if (FieldMap.isReady()) {
                        applyDownloadedFiles();
                    }
                    ActorRegistry.prepareScene();
                    runState(90);
                } else if (FieldMap.isReady()) {
                    runState(6);
                } else {
                    runState(0);
                }
            }
        }
    }

    private static void getAnotherSaveBlock() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            sendRequest("getanothersaveblock", ServerUtil.encodeUtf8(query + "&nuid=" + ShopState.entityId + "&block=0,2,35,5,16,6,13,65,66,67,68,69,210,211,212,213,214,215,216,217,218,219,220,221,222,223,224,225,226,227,228,229,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,7,17,150,151,8,18,9"));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            // The five shorts at offsets 3, 5, 7, 9 and 11 go into indexes 4 down to 0, in reverse
            // order.
            ShopState.trophyItemNumList[ShopState.menuIndex][4] = ByteUtils.readShort(data, 3);
            ShopState.trophyItemNumList[ShopState.menuIndex][3] = ByteUtils.readShort(data, 5);
            ShopState.trophyItemNumList[ShopState.menuIndex][2] = ByteUtils.readShort(data, 7);
            ShopState.trophyItemNumList[ShopState.menuIndex][1] = ByteUtils.readShort(data, 9);
            ShopState.trophyItemNumList[ShopState.menuIndex][0] = ByteUtils.readShort(data, 11);
            // Each of the five values is capped at 99.
            if (ShopState.trophyItemNumList[ShopState.menuIndex][0] > 99) {
                ShopState.trophyItemNumList[ShopState.menuIndex][0] = 99;
            }
            if (ShopState.trophyItemNumList[ShopState.menuIndex][1] > 99) {
                ShopState.trophyItemNumList[ShopState.menuIndex][1] = 99;
            }
            if (ShopState.trophyItemNumList[ShopState.menuIndex][2] > 99) {
                ShopState.trophyItemNumList[ShopState.menuIndex][2] = 99;
            }
            if (ShopState.trophyItemNumList[ShopState.menuIndex][3] > 99) {
                ShopState.trophyItemNumList[ShopState.menuIndex][3] = 99;
            }
            if (ShopState.trophyItemNumList[ShopState.menuIndex][4] > 99) {
                ShopState.trophyItemNumList[ShopState.menuIndex][4] = 99;
            }
            ShopState.entityEventDecoders[ShopState.menuIndex] = null;
            ShopState.entityEventDecoders[ShopState.menuIndex] = new StateDecoder();
            // The remaining data starts at byte 13, directly after the five two-byte values.
            ShopState.entityEventDecoders[ShopState.menuIndex].parseAt(data, 13);
            runState(0);
            BattleCommands.clearMessages();
            BattleCommands.showMessages(1907, 1908, 1909);
        }
    }

    private static void getNuidVisitInfo() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            sendRequest("getnuidvisitinfo", ServerUtil.encodeUtf8((query + "&nuid=") + ShopState.entityId));
            step++;
        } else if (step != 1 || handleResponse() != 2) {
        } else {
            byte[] data = response.getResponse();
            ShopState.trophyDataList[ShopState.menuIndex] = null;
            ShopState.trophyDataList[ShopState.menuIndex] = new byte[17];
            if (ShopState.trophyDataList[ShopState.menuIndex] == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                runState(0);
            } else {
                ByteUtils.copyArray(ShopState.trophyDataList[ShopState.menuIndex], 0, data, 3, 17);
                // Byte 19 is both the last byte of the 17-byte header copied from bytes 3 to 19
                // and the count of entries that follow from byte 20.
                short count = ByteUtils.readUnsignedByte(data, 19);
                int i = 20;
                for (int i2 = 0; i2 < 5; i2++) {
                    ShopState.trophyItemLists[ShopState.menuIndex][i2] = null;
                    if (i2 < count) {
                        // These entries use a 12-byte header with the body length at +8.
                        int i3 = recordSize(data, i, 12, 8);
                        if (i3 < 0) {
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            runState(0);
                            return;
                        }
                        ShopState.trophyItemLists[ShopState.menuIndex][i2] = new byte[i3];
                        if (ShopState.trophyItemLists[ShopState.menuIndex][i2] == null) {
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            runState(0);
                            return;
                        }
                        ByteUtils.copyArray(ShopState.trophyItemLists[ShopState.menuIndex][i2], 0, data, i, i3);
                        i += i3;
                    } else {
                        // Unused slots get a one-byte array here, not null.
                        ShopState.trophyItemLists[ShopState.menuIndex][i2] = new byte[1];
                    }
                }
                BattleCommands.clearMessages();
                // The message shown depends on whether requestCode is 163.
                if (requestCode == 163) {
                    BattleCommands.showMessages(1910, 0, 0);
                } else {
                    BattleCommands.showMessages(1912, 0, 0);
                }
                runState(0);
            }
        }
    }

    /**
     * Returns header plus body length, or -1 when fewer than header bytes remain at offset, or
     * when the stored body length is negative or runs past the end of data. The length int at
     * offset + sizeAt lies inside the header for both callers (12 + 4 = 16, 8 + 4 = 12). Example:
     * header 16 and body 40 give 56, so the next record starts 56 bytes later.
     */
    private static int recordSize(byte[] data, int offset, int header, int sizeAt) {
        if (offset < 0 || data.length - offset < header) {
            return -1;
        }
        int body = ByteUtils.readInt(data, offset + sizeAt);
        if (body < 0 || body > data.length - offset - header) {
            return -1;
        }
        return body + header;
    }

    private static void deleteFavorite() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            // The nuid is the first int of the stored record, which is where addFavorite writes
            // it.
            int nuid = ByteUtils.readInt(PartyData.typeBytes[MenuState.pendingIndex], 0);
            sendRequest("deletefavorite", ServerUtil.encodeUtf8((query + "&nuid=") + nuid));
            step++;
        } else if (step != 1 || handleResponse() != 2) {
        } else {
            PartyData.typeBytes[MenuState.pendingIndex] = null;
            PartyData.stepLimit--;
            // Closes the gap by shifting later entries down one. For pendingIndex 1, entries 2, 3
            // and 4 move to 1, 2 and 3, and index 4 ends null.
            for (int i = MenuState.pendingIndex; i < 4; i++) {
                PartyData.typeBytes[i] = PartyData.typeBytes[i + 1];
                PartyData.typeBytes[i + 1] = null;
            }
            runState(0);
            BattleCommands.closeList();
            BattleCommands.resetWindows();
            BattleCommands.openWindow(442, false);
            BattleCommands.setValue(442, 7, 0);
            ActorRegistry.playSound(34);
        }
    }

    private static void userVisit() {
        if (step == 0) {
            GameHelper.updateConnection();
            // When not connected nothing is sent and step stays 0, so the next call tries again.
            if (GameHelper.isConnected()) {
                if (ActorRegistry.isTrialVersion()) {
                    setMessage(1, "体験版ではご利用になれません。", null);
                } else {
                    // The visit flag and the save are backed up before sending. flag2 is sent with
                    // the request and cleared only after a response arrives.
                    savedVisitFlag = PartyData.pendingVisitFlag;
                    GameHelper.backupSave();
                    // The target is marked visited before the request goes out, so the mark is in
                    // place even if no response ever arrives.
                    ShopState.addRegisteredId(ShopState.entityId);
                    String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                            + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                    String str = query + "&nuid=" + ShopState.entityId + "&visitct=" + PartyData.queuedCount
                            + "&anblock=0,2,35,5,16,6,13,65,66,67,68,69,210,211,212,213,214,215,216,217,218,219,220,221,222,223,224,225,226,227,228,229,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,7,17,150,151,8,18,9,34,39"
                            + "&block=" + buildBinaryQuery() + "&flag2=";
                    sendRequest("uservisit", ServerUtil.encodeUtf8(str + flag2));
                    step++;
                }
            }
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            flag2 = 0;
            ActorRegistry.refreshSaveData();
            parseConfigBlock(data);
            runState(0);
        }
    }

    /**
     * Same request and response handling as userVisit, except that the target is not marked
     * visited.
     */
    private static void userVisitAlt() {
        if (step == 0) {
            GameHelper.updateConnection();
            if (GameHelper.isConnected()) {
                if (ActorRegistry.isTrialVersion()) {
                    setMessage(1, "体験版ではご利用になれません。", null);
                } else {
                    savedVisitFlag = PartyData.pendingVisitFlag;
                    GameHelper.backupSave();
                    String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                            + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                    String str = query + "&nuid=" + ShopState.entityId + "&visitct=" + PartyData.queuedCount
                            + "&anblock=0,2,35,5,16,6,13,65,66,67,68,69,210,211,212,213,214,215,216,217,218,219,220,221,222,223,224,225,226,227,228,229,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,7,17,150,151,8,18,9,34,39"
                            + "&block=" + buildBinaryQuery() + "&flag2=";
                    sendRequest("uservisit", ServerUtil.encodeUtf8(str + flag2));
                    step++;
                }
            }
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            flag2 = 0;
            ActorRegistry.refreshSaveData();
            parseConfigBlock(data);
            runState(0);
        }
    }

    private static void addFavorite() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            sendRequest("addfavorite", ServerUtil.encodeUtf8(query + "&nuid=" + ShopState.itemId + "&nuid2=" + ShopState.registerIndex));
            step++;
        } else if (step != 1 || handleResponse() != 2) {
        } else {
            StateDecoder stateDecoder = ShopState.listItemDecoder;
            byte[] record = new byte[51];
            StateDecoder favorite = ShopState.listItemDecoder;
            // favorite entry layout: nuid, two empty ids, header fields, name, farm name and looks
            Util.writeInt(record, 0, ShopState.itemId);
            Util.writeInt(record, 4, -1);
            Util.writeInt(record, 8, -1);
            // Offset 12 is where recordSize reads the body length. 35 body bytes plus the 16-byte
            // header gives exactly the 51 bytes of this record, so it has the same shape as the
            // records read in getMyVisitInfo.
            Util.writeInt(record, 12, 35);
            Util.writeByte(record, 16, 28);
            Util.writeInt(record, 17, 29);
            byte[] nameBytes = ServerUtil.encodeSjis(favorite.name);
            int length = ServerUtil.encodeSjis(favorite.name).length;
            Util.writeByte(record, 21, length);
            // The name goes at byte 22 and the farm name at byte 33, each directly after its
            // length byte.
            ByteUtils.copyArray(record, 22, nameBytes, 0, length);
            byte[] farmNameBytes = ServerUtil.encodeSjis(favorite.title);
            int length2 = ServerUtil.encodeSjis(favorite.title).length;
            Util.writeByte(record, 32, length2);
            ByteUtils.copyArray(record, 33, farmNameBytes, 0, length2);
            Util.writeByte(record, 43, favorite.sex);
            Util.writeByte(record, 44, favorite.hairType);
            Util.writeByte(record, 45, favorite.hairPalette);
            Util.writeByte(record, 46, favorite.clothesType);
            Util.writeByte(record, 47, favorite.clothesPalette);
            Util.writeByte(record, 48, favorite.faceType);
            Util.writeByte(record, 49, favorite.facePalette);
            record[50] = 0;
            if (currentScene == 235) {
                // In scene 235 the record is appended at stepLimit and the count grows. Otherwise
                // it overwrites the entry at replaceIndex and the count stays the same.
                PartyData.typeBytes[PartyData.stepLimit] = record;
                PartyData.stepLimit++;
                BattleCommands.showMessagesWithArgs(1958, 0, 0);
                BattleCommands.messageArgs[0] = "";
                BattleCommands.messageArgs[0] = ShopState.listItemDecoder.name;
                runState(0);
                Util.setLabels(35, 0);
            } else {
                PartyData.typeBytes[ShopState.pageIndex] = null;
                PartyData.typeBytes[ShopState.pageIndex] = record;
                BattleCommands.showMessagesWithArgs(1958, 1922, 0);
                BattleCommands.messageArgs[0] = "";
                BattleCommands.messageArgs[0] = ShopState.listItemDecoder.name;
                runState(0);
                Util.setLabels(0, 0);
            }
            ActorRegistry.playSound(9);
        }
    }

    private static void getSprinkLept() {
        if (step == 0) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            sendRequest("getsprinklept", ServerUtil.encodeUtf8(query));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            byte[] stamp = new byte[4];
            // This key is later sent as deluniquekey by deleteSprinkLept.
            ShopState.sprinkleKey = ByteUtils.readInt(data, 3);
            PartyData.updatePoints(ShopState.selectedSlot, data);
            Util.readRecord(stamp, 12 + 6, 4);
            PartyData.adjustment = Util.toDays(ByteUtils.readInt(stamp, 0));
            runState(171);
        }
    }

    private static void deleteSprinkLept() {
        if (step == 0) {
            if (ActorRegistry.isTrialVersion()) {
                setMessage(1, "体験版ではご利用になれません。", null);
            } else {
                ActorRegistry.showMessage(39);
                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                        + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                sendRequest("deletesprinklept", ServerUtil.encodeUtf8(query + "&deluniquekey=" + ShopState.sprinkleKey + "&block=" + buildBinaryQuery()));
                step++;
            }
        } else if (step == 1 && handleResponse() == 2) {
            ActorRegistry.refreshSaveData();
            ShopState.pendingRefresh = true;
            runState(0);
        }
    }

    private static void setSprinkLept() {
        if (step == 0) {
            byte[] stamp = new byte[4];
            byte heartType = PartyData.chosenTypes[ShopState.selectedSlot];
            // Reads 4 bytes of the save block at offset 18 (12 + 6) as an int and passes it
            // through convertTime, the same way getSprinkLept does.
            Util.readRecord(stamp, 12 + 6, 4);
            ShopState.sprinkleStamp = Util.toDays(ByteUtils.readInt(stamp, 0));
            byte[] heartTable = ActorRegistry.loadFile("HeartType2.bin");
            // Without the table the exchange ends before any request is sent.
            if (heartTable == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                runState(0);
                return;
            }
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            // HeartType2.bin holds two bytes per heart type, read as signed Java bytes. For
            // example, heart type 3 uses bytes 6 and 7.
            String request = query + "&nuid=" + PartyData.selectedKind
                    + "&param1=" + ((int) heartTable[heartType * 2]) + "&value1=4"
                    + "&param2=" + ((int) heartTable[(heartType * 2) + 1]) + "&value2=4";
            // the heart type raises two parameters; keep their combined bonus
            int firstParam = heartTable[heartType * 2] - 1;
            int secondParam = heartTable[(heartType * 2) + 1] - 1;
            // The table bytes are sent unchanged but used minus one as indexes into the param
            // table. paramBonus ends as the sum of both table values.
            short firstBonus = (short) (PartyData.paramBonus = PartyData.pointTotals[firstParam]);
            PartyData.paramBonus = PartyData.pointTotals[secondParam] + firstBonus;
            sendRequest("setsprinklept", ServerUtil.encodeUtf8(request));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            ShopState.pendingRefresh = true;
            // The success counter stops at 999999.
            ShopState.counters[1] = MathUtil.min(ShopState.counters[1] + 1, 999999);
            runState(0);
        }
    }

    private static void getVisitInfo() {
        if (step == 0) {
            GameHelper.updateConnection();
            if (GameHelper.isConnected()) {
                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey()
                        + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                String str = (query + "&nuid=") + ShopState.entityId;
                String str2 = str + "&nuid2=";
                // Builds nuid2 as three comma-separated ids. The first two get a trailing comma
                // and the third is appended without one, so the ids 7, 8 and 9 give "7,8,9".
                for (int i = 0; i < 2; i++) {
                    str2 = str2 + ShopState.registeredIds[i] + ",";
                }
                sendRequest("getvisitinfo", ServerUtil.encodeUtf8(str2 + ShopState.registeredIds[2]));
                step++;
            }
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            ShopState.visitedNuid = ByteUtils.readInt(data, 3);
            // Response layout: visited nuid at byte 3, name length at byte 7, name bytes from byte
            // 8.
            short nameLength = ByteUtils.readUnsignedByte(data, 7);
            ShopState.visitedName = "";
            ShopState.visitedName = ServerUtil.decodeSjis(data, 8, nameLength);
            // In scene 242 the visited user becomes the next target.
            if (currentScene == 242) {
                ShopState.entityId = ShopState.visitedNuid;
                runState(174);
            } else {
                runState(0);
            }
        }
    }

    /*
     * Static state machine for network requests and the dialogs they raise. Most request handlers send
     * on step 0, increment step, and on later calls act only when handleResponse() returns 2, then
     * pick the next state with runState.
     */
    private static void loadAnotherSave() {
        int j = 0;
        if (step == 0) {
            Util.updateFade();
            // The request is built and sent only once the fade is idle. Until then each call just
            // advances the fade and step stays 0.
            if (Util.isFadeDone()) {
                String params = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                String r = params + "&nuid=";
                r = r + ShopState.entityId;
                r = r + "&block=" + 5 + "," + 16 + "," + 144;
                DialogManager.sendRequest("getanothersaveblock", ServerUtil.encodeUtf8(r));
                step++;
            }
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            byte[] data = DialogManager.response.getResponse();
            ShopState.clearItems();
            ShopState.listItemDecoder.parse(data);
            int num = ShopState.listItemDecoder.entryCount;
            if (num <= 0) {
                DialogManager.runState(166);
            } else {
                extraParams[0] = "";
                extraParams[1] = "";
                extraParams[2] = "";
                extraParams[0] = extraParams[0] + "&size=" + 2;
                extraParams[1] = extraParams[1] + "&id1=";
                extraParams[2] = extraParams[2] + "&id2=";
                // Every entry but the last is followed by a comma, and the last is appended after
                // the loop, so the lists carry no trailing comma: three entries give "&id1=a,b,c".
                // j ends at the last index. There is at least one entry here, because a count of 0
                // or less went to state 166.
                num--;
                for (; j < num; j++) {
                    extraParams[1] = extraParams[1] + ShopState.listItemDecoder.entries[j].source.kind;
                    extraParams[1] = extraParams[1] + ",";
                    extraParams[2] = extraParams[2] + ShopState.listItemDecoder.entries[j].source.index;
                    extraParams[2] = extraParams[2] + ",";
                }
                extraParams[1] = extraParams[1] + ShopState.listItemDecoder.entries[j].source.kind;
                extraParams[2] = extraParams[2] + ShopState.listItemDecoder.entries[j].source.index;
                DialogManager.runState(168);
            }
        }
    }


    private static void sendBattleRank() {
        if (step == 0) {
            String params = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            params = params + "&battlerank=";
            params = params + PartyData.battleRank;
            DialogManager.sendRequest("setbattlerank", ServerUtil.encodeUtf8(params));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            // refreshData runs before the state change, and the state goes to nextState rather
            // than 0.
            ActorRegistry.refreshData();
            DialogManager.runState(nextState);
        }
    }


    private static void loadMedals() {
        if (step == 0) {
            if (!ActorRegistry.isBusy() && ActorRegistry.hasMedal) {
                DialogManager.sendRequest("getmedal", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            }
            // step advances even when no request was sent. Step 1 then re-checks the same
            // condition and, if it fails, zeroes the medal values instead of waiting.
            step++;
        } else if (step == 1) {
            if (!ActorRegistry.isBusy() && ActorRegistry.hasMedal) {
                int pollResult = DialogManager.pollRequestState();
                if (pollResult == 3) {
                    // Resetting step makes the next call send getmedal again if the condition
                    // still holds.
                    step = 0;
                    setMessage(DLGTYPE_RECONNECTION, messages[0], null);
                } else if (pollResult == 4) {
                    // Unlike result 3, step stays 1 here, so the next call polls again.
                    setMessage(DLGTYPE_UPDATE_NOTICE, messages[7], null);
                } else if (DialogManager.handleResponse() == 2) {
                    byte[] data = DialogManager.response.getResponse();

                    // The reply holds five shorts at offsets 3, 5, 7, 9 and 11, stored into stats
                    // 13 down to 9. Offset 3 lands in index 13 and offset 11 in index 9.
                    BattleController.playerStats[0][13] = ByteUtils.readShort(data, 3);
                    BattleController.playerStats[0][12] = ByteUtils.readShort(data, 5);
                    BattleController.playerStats[0][11] = ByteUtils.readShort(data, 7);
                    BattleController.playerStats[0][10] = ByteUtils.readShort(data, 9);
                    BattleController.playerStats[0][9] = ByteUtils.readShort(data, 11);
                    if (BattleController.playerStats[0][9] > 99) {
                        BattleController.playerStats[0][9] = 99;
                    }
                    if (BattleController.playerStats[0][10] > 99) {
                        BattleController.playerStats[0][10] = 99;
                    }
                    if (BattleController.playerStats[0][11] > 99) {
                        BattleController.playerStats[0][11] = 99;
                    }
                    if (BattleController.playerStats[0][12] > 99) {
                        BattleController.playerStats[0][12] = 99;
                    }
                    if (BattleController.playerStats[0][13] > 99) {
                        BattleController.playerStats[0][13] = 99;
                    }
                    // slotFlags[0..4] mirror stats 9..13 in ascending order, so slotFlags[0] comes
                    // from offset 11.
                    PartyData.slotFlags[0] = BattleController.playerStats[0][9];
                    PartyData.slotFlags[1] = BattleController.playerStats[0][10];
                    PartyData.slotFlags[2] = BattleController.playerStats[0][11];
                    PartyData.slotFlags[3] = BattleController.playerStats[0][12];
                    PartyData.slotFlags[4] = BattleController.playerStats[0][13];

                    if (currentScene == 261) {
                        DialogManager.runState(83);
                    } else {
                        DialogManager.runState(0);
                    }
                }
            } else {
                // With no request in flight, all five stats and flags are cleared, and the next
                // state is chosen the same way as on success.
                int[] flags = PartyData.slotFlags;
                BattleController.playerStats[0][9] = 0;
                flags[0] = 0;
                flags = PartyData.slotFlags;
                BattleController.playerStats[0][10] = 0;
                flags[1] = 0;
                flags = PartyData.slotFlags;
                BattleController.playerStats[0][11] = 0;
                flags[2] = 0;
                flags = PartyData.slotFlags;
                BattleController.playerStats[0][12] = 0;
                flags[3] = 0;
                flags = PartyData.slotFlags;
                BattleController.playerStats[0][13] = 0;
                flags[4] = 0;

                if (currentScene == 261) {
                    DialogManager.runState(83);
                } else {
                    DialogManager.runState(0);
                }
            }
        }
    }

    /**
     * ランクアップアリーナルール情報をロード
     */
    private static void loadRankUpRule() {
        if (step == 0) {
            DialogManager.sendRequest("getrankuparenarule", ServerUtil.encodeUtf8(ArenaBattle.query));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            ArenaBattle.parseArenaInfo(DialogManager.response.getResponse(), 2);
            DialogManager.runState(0);
        }
    }


    private static void loadHighArenaMatch() {
        if (step == 0) {
            SparseTable table = ActorRegistry.highArenaTable;
            // The table is serialised into exactly table.size() bytes and sent URL-safe encoded as
            // the orb parameter, after the binary request body.
            byte[] bArr = new byte[table.size()];
            table.writeTo(bArr, 0);

            String d = "" + ArenaBattle.query;
            d = d + "&binary=";
            d = d + DialogManager.encodeUrlSafe(ArenaBattle.uploadData);
            d = d + "&orb=";

            DialogManager.sendRequest("gethigharenamatchlist", ServerUtil.encodeUtf8(d + DialogManager.encodeUrlSafe(bArr)));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            // With retryCount at 4 the reply is not parsed and the state returns to 0.
            if (DialogManager.retryCount == 4) {
                DialogManager.runState(0);
            } else {
                int bodyLen = DialogManager.response.getResponseLength();
                byte[] data = DialogManager.response.getResponse();
                // The header starts at offset 3. The value parse returns, plus 3, is taken as the
                // start of the row data.
                int pos = ActorRegistry.recordTable2[ArenaBattle.arenaType].parseRecords(DialogManager.response.getResponse(), 3, true) + 3;
                ActorRegistry.resetArena(ArenaBattle.arenaType);
                // Each arena type owns four consecutive rows, arenaRows[type*4] to [type*4+3], so
                // type 1 uses rows 4-7. Each row is a 2-byte length followed by that many bytes. A
                // row with fewer than 2 bytes left stays cleared, and a length of 0 still advances
                // past the length field.
                for (int i = 0; i < 4; i++) {
                    SparseTable arena = ActorRegistry.arenaRows[ArenaBattle.arenaType * 4 + i];
                    arena.clear();
                    if (bodyLen - pos >= 2) {
                        short size = ByteUtils.readShort(data, pos);
                        pos += 2;
                        if (size > 0) {
                            arena.readFrom(data, pos);
                        }
                        pos += size;
                    }
                }
                DialogManager.runState(0);
            }
        }
    }


    private static void loadPresentInfo() {
        if (step == 0) {
            DialogManager.sendRequest("getpresentinfo", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            EventTable presentTable = ActorRegistry.presentTable;
            byte[] response = DialogManager.response.getResponse();
            DialogManager.response.getResponseLength();
            presentTable.readHeader(response);
            checksumValid = false;
            DialogManager.runState(0);
        }
    }


    private static void loadPresent() {
        if (step == 0) {
            DialogManager.sendRequest("getpresent", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            EventTable presentTable = ActorRegistry.presentTable;
            byte[] response = DialogManager.response.getResponse();
            DialogManager.response.getResponseLength();
            presentTable.readEntries(response, 3);
            checksumValid = false;
            DialogManager.runState(0);
        }
    }


    private static void sendPresent() {
        if (step == 0) {
            String params = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String params2 = params + "&presenttype=";
            params2 = params2 + PresentSelection.presentType;
            params2 = params2 + "&presentid=";
            params2 = params2 + PresentSelection.presentId;
            params2 = params2 + "&bonusno=";
            params2 = params2 + PresentSelection.bonusNo;
            // The block parameter is added only when online and sendBlock is set. Otherwise the
            // request omits it.
            if (!ActorRegistry.isSyncing() && ActorRegistry.sendBlock) {
                String withBlock = params2 + "&block=";
                params2 = withBlock + buildBinaryQuery();
            }
            DialogManager.sendRequest("setpresent", ServerUtil.encodeUtf8(params2));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            DialogManager.response.getResponse();
            ActorRegistry.clearPresent();
            DialogManager.runState(0);
        }
    }


    private static void loadEventMission() {
        if (step == 0) {
            DialogManager.sendRequest("geteventmission", ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
            step++;
        } else if (step == 1 && DialogManager.handleResponse() == 2) {
            StageData.loadItems(DialogManager.response.getResponse());
            DialogManager.runState(0);
        }
    }


    /**
     * 画像データ等の取得.
     */
    private static void loadDataBlocks() {
        // Everything runs in one call while step is 0: the size request, the decoding and the
        // state change. Calls with any other step do nothing.
        if (step == 0) {
            byte[] bArr = ServerUtil.buildSizeRequest(MonsterShop.query);
            // Byte 2 of the reply must be 0 for the blocks to be read. On any other value nothing
            // is decoded, but the state still moves on below.
            if (bArr[2] == 0) {
                byte count = bArr[3];
                // offset table: count + 1 big-endian ints starting at byte 4
                int[] offsets = new int[count + 1];
                for (int i = 0; i < count + 1; i++) {
                    offsets[i] = ((bArr[i * 4 + 4] & 255) << 24) | ((bArr[i * 4 + 5] & 255) << 16) | ((bArr[i * 4 + 6] & 255) << 8) | (bArr[i * 4 + 7] & 255);
                }
                // Block i spans offsets[i] up to offsets[i+1], which is why one more offset than
                // blocks is read. With count 2 and offsets 16, 40, 64, the blocks are bytes 16-39
                // and 40-63.
                for (int i = 0; i < count; i++) {
                    MonsterShop.data = null;
                    MonsterShop.data = new byte[offsets[i + 1] - offsets[i]];
                    ByteUtils.copyArray(MonsterShop.data, 0, bArr, offsets[i], offsets[i + 1] - offsets[i]);

                    try {
                        // Each decoded sprite replaces the previous one, which is recycled first,
                        // so after the loop only the last block's sprite remains in
                        // BattleCommands.portrait. A decode failure is swallowed and leaves current
                        // null.
                        if (BattleCommands.portrait != null) {
                            BattleCommands.portrait.recycle();
                            BattleCommands.portrait = null;
                        }
                        BattleCommands.portrait = Sprite.decode(MonsterShop.data);
                    } catch (Exception e) {}
                }
            }
            if (currentScene == 323) {
                DialogManager.runState(322);
            } else {
                DialogManager.runState(0);
            }
        }
    }


    /**
     * Returns 1 when the header byte is 0, 0 when it is positive, 2 when verifyChecksum rejects
     * the packet, and 3 once applyXor has run and the trailing sum byte has been written. Only
     * result 3 modifies data.
     */
    public static int checkPacket(byte[] data, int pos) {
        int result = 1;
        int sum = 0;
        short header = ByteUtils.readUnsignedByte(data, pos);
        if (header != 0) {
            if (header <= 0) {
                int length = ByteUtils.readInt(data, pos + 1);
                if (!verifyChecksum(data, pos)) {
                    result = 2;
                } else {
                    // applyXor runs before the sum, so the sum byte is computed over the data as
                    // applyXor leaves it.
                    GameHelper.applyXor(data, pos, 1);
                    length += 5;

                    // The sum covers length + 5 bytes from pos: the header byte, the 4-byte length
                    // field and the body. With a length of 10 it adds bytes pos..pos+14 and stores
                    // the low 8 bits of the total at pos+15, so the array needs one spare byte
                    // after the body. Bytes are summed as signed values, and the low 8 bits match
                    // an unsigned sum.
                    for (int i = 0; i < length; i++) {
                        sum += data[pos + i];
                    }
                    data[pos + length] = (byte) sum;
                    result = 3;
                }
            } else {
                result = 0;
            }
        }
        return result;
    }


    public static String getBasePath() {
        String text = DeviceInfo.getServerBase();
        int endIndex = text.length();
        while (true) {
            int lastIndexOf = text.lastIndexOf('/', endIndex - 1);
            if (lastIndexOf <= 0 || text.charAt(lastIndexOf - 1) == '/') {
                break;
            }
            endIndex = lastIndexOf;
        }
        if (endIndex != text.length()) {
            endIndex++;
            text = text.substring(0, endIndex);
        }
        return text;
    }


    public static void drawDialog(Painter g) {
        int i = requestCode;
        int dialogType = DialogManager.dialogType;
        if (i == 0 && dialogType == 0) {
            return;
        }
        boolean isDialogNotice = false;
        boolean isDialogNt = false;
        boolean isDialogUa = false;
        boolean isDialogYesNo = false;
        boolean isDialogOpt = false;

        boolean yesNo = false;
        boolean isDialogRls = false;

        // Any dialog blanks the whole 800x480 screen before the box is drawn.
        if (dialogType != 0) {
            g.setColor(Renderer.rgb(0, 0, 0));
            g.fillRectDirect(0, 0, 800, 480);
            // Types 1 and 7 get a single 終了 button. Types 2, 5 and 9 get a prompt line and two
            // buttons. Type 8 and any unlisted type get a single 続行 button.
            switch (dialogType) {
                case 1:
                case 7:
                    isDialogNotice = true;
                    break;

                case 2:
                    isDialogNt = true;
                    isDialogOpt = true;
                    yesNo = true;
                    break;

                case 5:
                    isDialogUa = true;
                    isDialogOpt = true;
                    yesNo = true;
                    break;

                case 8:
                    isDialogYesNo = true;
                    break;

                case 9:
                    isDialogRls = true;
                    isDialogOpt = true;
                    yesNo = true;
                    break;

                default:
                    isDialogYesNo = true;
                    break;
            }
        }
        if (dialogType == 0) {
            if (!ActorRegistry.slotUsed[1]) {
                // In scenes 233, 240 and 242 nothing else is drawn until the fade is idle. After
                // that, autoplay is stopped and the screen is blanked.
                if (currentScene == 233 || currentScene == 240 || currentScene == 242) {
                    Util.drawFade(g);
                    if (!Util.isFadeDone()) {
                        return;
                    }
                    FieldMap.setAutoPlay(false);
                    g.setColor(Renderer.rgb(0, 0, 0));
                    g.fillRectDirect(0, 0, 800, 480);
                }
                // The indicator is hidden while ActorRegistry is busy during request 90 or in
                // scenes 60 and 113.
                if ((requestCode != 90 || !ActorRegistry.isBusy()) && ((currentScene != 60 && currentScene != 113) || !ActorRegistry.isBusy())) {
                    if (initialized || response != null || gState == 1 || dialogFlagM == 1 || dialogFlagN == 1) {
                        BattleCommands.drawPanel(g, 648, 12, 140, 56, Renderer.rgb(240, 240, 232));
                        // The dots cycle through 0-3 and change every 2 ticks: animTick 5 gives
                        // (5/2) % 4 = 2 dots.
                        int dots = (animTick / 2) % 4;
                        String dispString = "";
                        dispString = dispString + "通信中";
                        for (int d = 0; d < dots; d++) {

                            dispString = dispString + "･";
                        }

                        g.drawText(dispString, 664, 28);
                        // initialized is cleared after one draw, so on its own it shows the
                        // indicator for a single frame. The other conditions keep it on.
                        initialized = false;
                    }
                }
            }
        } else {
            // Height is 30 per message line plus 24 padding, plus 30 for a prompt line and 30 for
            // the button row. Three lines with the retry prompt give 90 + 24 + 30 + 30 = 174,
            // centred at y = (480 - 174) / 2 = 153.
            int boxHeight = (lineCount * 30) + 24;

            if (isDialogNt || isDialogUa || isDialogRls) {
                boxHeight += 30;
            }

            if (isDialogOpt) {
                boxHeight += 30;
            }
            int titleHeight = 0;

            if ("".length() > 0) {
                titleHeight = 56;
            }

            int boxY = (480 - boxHeight - titleHeight) / 2;
            if (titleHeight != 0) {
                BattleCommands.drawPanel(g, 0, boxY, 800, 56, Renderer.rgb(240, 240, 232));

                g.drawTextAligned("", 400, boxY + 16, 17);
            }


            BattleCommands.drawPanel(g, 0, boxY + titleHeight, 800, boxHeight, Renderer.rgb(240, 240, 232));

            g.setColor(Renderer.rgb(240, 240, 232));
            int line = 0;
            while (line < lineCount) {

                // Align mode 17 centres each label on x = 400. Any other mode draws it from x =
                // 16.
                if (alignMode == 17) {
                    g.drawTextAligned(labels[line], 400, boxY + titleHeight + 16 + (line * 30), 17);
                } else {
                    g.drawTextAligned(labels[line], 16, boxY + titleHeight + 16 + (line * 30), 20);
                }
                line++;
            }
            if (isDialogNt) {
                // line is advanced first, leaving one blank row between the message and the
                // prompt.
                line++;
                g.drawTextAligned("通信をリトライしますか？", 400, boxY + titleHeight + 16 + (line * 30), 17);
                line++;
            } else if (isDialogUa) {
                line++;
                g.drawTextAligned("サイトに接続しますか？", 400, boxY + titleHeight + 16 + (line * 30), 17);
                line++;
            } else if (isDialogRls) {
                line++;
                g.drawTextAligned("利用権を購入しますか？", 400, boxY + titleHeight + 16 + (line * 30), 17);
                line++;
            }
            if (isDialogOpt) {
                if (buttons == null) {
                    buttons = new SceneSession[2];
                }
                // Buttons are created only when their slot is empty, so the position passed here
                // is used only on the draw that creates them.
                if (buttons[0] == null) {
                    buttons[0] = createButton(0, 0, boxY + titleHeight + 16 + (line * 30) + 8, 400);
                }
                BattleCommands.drawPanel(g, 0, boxY + titleHeight + 16 + (line * 30) + 8, 400, 60, Renderer.rgb(240, 240, 232));

                buttons[0].onTouch(g);
                g.setColor(Renderer.rgb(240, 240, 232));
                g.drawTextAligned("はい", 200, boxY + titleHeight + 16 + (line * 30) + 22 + 4, 17);
                if (yesNo) {
                    if (buttons[1] == null) {
                        buttons[1] = createButton(1, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400);
                    }

                    BattleCommands.drawPanel(g, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400, 60, Renderer.rgb(240, 240, 232));
                    buttons[1].onTouch(g);
                    g.setColor(Renderer.rgb(240, 240, 232));
                    g.drawTextAligned("いいえ（終了）", 600, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
                } else {
                    if (buttons[1] == null) {
                        buttons[1] = createButton(1, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400);
                    }

                    BattleCommands.drawPanel(g, 400, boxY + titleHeight + 16 + (line * 30) + 8, 400, 60, Renderer.rgb(240, 240, 232));
                    buttons[1].onTouch(g);
                    g.setColor(Renderer.rgb(240, 240, 232));
                    g.drawTextAligned("いいえ", 600, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
                }
            } else if (isDialogNotice) {
                if (buttons == null) {
                    buttons = new SceneSession[1];
                }
                if (buttons[0] == null) {
                    buttons[0] = createButton(0, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800);
                }
                BattleCommands.drawPanel(g, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800, 60, Renderer.rgb(240, 240, 232));

                buttons[0].onTouch(g);
                g.setColor(Renderer.rgb(240, 240, 232));
                g.drawTextAligned("終了", 400, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
            } else if (isDialogYesNo) {
                if (buttons == null) {
                    buttons = new SceneSession[1];
                }
                if (buttons[0] == null) {
                    buttons[0] = createButton(0, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800);
                }
                BattleCommands.drawPanel(g, 0, boxY + titleHeight + 16 + (line * 30) + 8, 800, 60, Renderer.rgb(240, 240, 232));

                buttons[0].onTouch(g);
                g.setColor(Renderer.rgb(240, 240, 232));
                g.drawTextAligned("続行", 400, line * 30 + (boxY + titleHeight + 16) + 22 + 4, 17);
            }
        }
    }


    private static void startConnection(String url) {
        connectMode = 1;
        connectUrl = url;
        // errorMessage is cleared before the request so an earlier error is not left behind.
        errorMessage = null;

        DownloadTask dl = ServerUtil.getResourceStore();

        String productName = ServerUtil.getAppName();
        // The listener is set before execute, so it is in place both when the request runs and
        // when an ApiException from setup is passed to notifyListener with no holder.
        dl.listener = new DownloadCallback();
        try {
            RequestHolder accessor = new RequestHolder(dl, new ApiStatusRequest(productName, dl), ApiStatusRequest.class);
            accessor.execute();

        } catch (ApiException e) {
            dl.notifyListener((RequestHolder) null, e);
        }

    }


    /**
     * Layout: a short at 0, an int at 2, then six strings from offset 6. Each string is a 1-byte
     * length followed by that many bytes for decodeSjis. A first string of length 5 occupies bytes
     * 7-11, and the next length byte is at 12.
     */
    private static void parseHeader(byte[] data, boolean flag) {
        BattleSetup.repeatCount = ByteUtils.readShort(data, 0);
        BattleSetup.displayValue = ByteUtils.readInt(data, 2);
        int pos = 6;

        for (int i = 0; i < 6; i++) {
            short next = ByteUtils.readUnsignedByte(data, pos);
            pos++;
            BattleSetup.messages[i] = "";
            BattleSetup.messages[i] = ServerUtil.decodeSjis(data, pos, next);
            pos += next;
        }
        // With flag false, the header also sets turnDone to 2 and opens scene 39.
        if (!flag) {
            PartyData.turnDone = 2;
            ActorRegistry.openScene(39);
        }
    }

    /**
     * Reads the save-data sections in order. Returns true if every section was read
     * and the data reached expectedLen.
     */
    private static boolean loadRecords(byte[] data, int expectedLen, int mode) {
        ActorRegistry.modified = false;
        SaveFields saveFields = new SaveFields();
        // The checksum is checked from offset 8. The header fields below sit at fixed offsets,
        // whatever the name lengths.
        int pos = 8;

        if (!verifyChecksum(data, pos)) {
            pos = -1;
        } else {
            ByteUtils.readUnsignedByte(data, 8);
            ByteUtils.readInt(data, 9);

            // Each name has a length byte just before its text: offset 13 for the text at 14, and
            // offset 24 for the text at 25.
            saveFields.primaryName = ServerUtil.decodeSjis(data, 14, ByteUtils.readUnsignedByte(data, 13));
            saveFields.secondaryName = ServerUtil.decodeSjis(data, 25, ByteUtils.readUnsignedByte(data, 24));

            saveFields.value35 = ByteUtils.readByte(data, 35);
            saveFields.value36 = ByteUtils.readByte(data, 36);
            saveFields.value37 = ByteUtils.readByte(data, 37);
            saveFields.value38 = ByteUtils.readByte(data, 38);
            saveFields.value39 = ByteUtils.readByte(data, 39);
            saveFields.value40 = ByteUtils.readByte(data, 40);
            saveFields.value41 = ByteUtils.readByte(data, 41);
            // Offset 42 is not read, and the sections start at 43.
            pos = 43;
        }

        if (pos < 0) {
            return false;
        }
        // The player's own save (mode 0) keeps every block's bytes, the header (block 0) too.
        BlockParser.keepBlocks = mode == 0;
        if (mode == 0) {
            ActorRegistry.putSlotData(0, data, 8, 43);
        }

        // These are assigned before any section below is read, so they keep the new values even
        // when a later section returns false.
        // The header holds the town name, the player's name and the looks bytes (sex, hair type
        // and palette, clothes type and palette, then two more).
        PartyData.labelText = saveFields.primaryName;
        PartyData.nameKey = saveFields.secondaryName;
        PartyData.sex = saveFields.value35;
        PartyData.faceIndex = saveFields.value36;
        PartyData.hairIndex = saveFields.value37;
        PartyData.bodyIndex = saveFields.value38;
        PartyData.bodyColorIndex = saveFields.value39;
        PartyData.value40 = saveFields.value40;
        PartyData.value41 = saveFields.value41;

        HeaderBlock systemReader = new HeaderBlock();
        // Every reader takes the offset where the previous section ended and returns the next one,
        // or a negative value on failure. The calls must stay in this order because nothing in the
        // data marks where a section starts.
        int nextPos = systemReader.parse("[1]:システム", data, pos, mode);
        if (nextPos < 0) {
            return false;
        }

        // The five sections gated by this same test (2, 7, 8, 20 and 34) are either all present or
        // all absent for a given busy, formatVersion and mode. Any non-zero mode reads them
        // whatever the version.
        if ((busy && formatVersion < 3) || mode != 0) {
            SettingsReader settingsReader = new SettingsReader();
            nextPos = settingsReader.read("[2]:プレイヤーステータス", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        TableReader table4Reader = new TableReader();
        nextPos = table4Reader.read("[3]:エリア達成度", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        MatrixReader matrixReader = new MatrixReader();
        nextPos = matrixReader.read("[4]:闘技場派遣モンスターデータ", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        ItemListReader itemListReader = new ItemListReader();
        nextPos = itemListReader.read("[5]:牧場モンスターデータ", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        ItemBlockReader itemBlockReader = new ItemBlockReader();
        nextPos = itemBlockReader.read("[6]:魔物預かり所モンスターデータ", data, nextPos, 0);
        if (nextPos < 0) {
            return false;
        }

        if ((busy && formatVersion < 3) || mode != 0) {
            FlagCountReader flagCountReader = new FlagCountReader();
            nextPos = flagCountReader.read("[7]:所持アイテムデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            BitFlagReader bitFlagReader = new BitFlagReader();
            nextPos = bitFlagReader.read("[8]:錬金アイテム作成フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        GridReader gridReader = new GridReader();
        nextPos = gridReader.read("[9]:モンスター図鑑", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        // Section 10 uses the same gate as the others, but mode 1 always skips it. So mode 1 data
        // carries no section 10 bytes between sections 9 and 11.
        if (((busy && formatVersion < 3) || mode != 0) && mode != 1) {
            BattleBlock interruptReader = new BattleBlock();
            nextPos = interruptReader.parse("[10]:バトル中断データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        BattleStateBlock fieldFlagReader = new BattleStateBlock();
        nextPos = fieldFlagReader.parse("[11]:フィールドフラグ（イベント進行）", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        AlchemyBlock seedMedalReader = new AlchemyBlock();
        nextPos = seedMedalReader.parse("[12]:獲得した幻の錬金レシピID", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        ItemBlockReader itemBlockReader2 = new ItemBlockReader();
        nextPos = itemBlockReader2.read("[13]:魔物預かり所モンスターデータ", data, nextPos, 15);
        if (nextPos < 0) {
            return false;
        }

        if (mode == 0) {
            BufferStateReader bufferReader = new BufferStateReader();
            nextPos = bufferReader.read("[15]:ランクアップバトル再戦相手", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            ObjectListReader objectListReader = new ObjectListReader();
            nextPos = objectListReader.read("[16]:牧場モンスターデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            if (busy && formatVersion < 13) {
                StepTableReader stepTableReader = new StepTableReader();
                nextPos = stepTableReader.read("[17]:バージョン１０３用所持アイテムデータ", data, nextPos);
                if (nextPos < 0) {
                    return false;
                }
            }

            BitmapFlagReader bitmapFlagReader = new BitmapFlagReader();
            nextPos = bitmapFlagReader.read("[18]:バージョン１０３用錬金アイテム作成フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            GlobalStateReader globalStateReader = new GlobalStateReader();
            nextPos = globalStateReader.read("[19]:バージョン１０４汎用", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        if ((busy && formatVersion < 3) || mode != 0) {
            ByteBlockReader byteBlockReader = new ByteBlockReader();
            nextPos = byteBlockReader.read("[20]:クエスト結果使用フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        if (mode == 0) {
            HeaderCopier headerCopier = new HeaderCopier();
            nextPos = headerCopier.read("[37]:バージョン１０３用クエスト結果使用フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        int i = 0;
        while (i < 12) {
            SectionReader sectionReader = new SectionReader();
            // Labels run from [21] to [32], while the index passed runs from 0 to 11. The later
            // quest-result loop continues this index at 12.
            nextPos = sectionReader.read("[" + (i + 21) + "]:クエスト結果データ", data, nextPos, i);
            if (nextPos < 0) {
                return false;
            }
            i++;
        }

        if ((busy && formatVersion < 3) || mode != 0) {
            EffectDataReader effectReader = new EffectDataReader();
            nextPos = effectReader.read("[34]:VU関連", data, nextPos, mode);
            if (nextPos < 0) {
                return false;
            }
        }

        if (mode == 0) {
            HeaderReader headerReader2 = new HeaderReader();
            nextPos = headerReader2.read("[35]:バージョン１０３用プレイヤーステータス", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            SaveDataReaderA saveA2 = new SaveDataReaderA();
            nextPos = saveA2.read("[36]:バージョン１０３用バトル中断データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            FullSaveReader fullSaveReader = new FullSaveReader();
            nextPos = fullSaveReader.read("[39]:バージョン１０３用VU関連", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        int i2 = 0;
        // With a non-zero mode, at most 20 areas are read. An area whose section id is negative
        // has no data, so it is passed over without moving nextPos.
        while (i2 < ActorRegistry.areaCount && (mode == 0 || i2 < 20)) {
            if (ActorRegistry.areaSectionIds[i2] >= 0) {
                TableReader2 table2Reader = new TableReader2();
                nextPos = table2Reader.read("[" + ((int) ActorRegistry.areaSectionIds[i2]) + "]:エリア" + (i2 + 1) + "クエストデータ", data, nextPos, i2);
                if (nextPos < 0) {
                    return false;
                }
            }
            i2++;
        }

        if (mode == 0) {
            int i3 = 65;
            while (i3 <= 69) {
                ItemBlockReader itemBlockReader3 = new ItemBlockReader();
                // Slot offsets go up in steps of 15. Sections 6 and 13 used 0 and 15, so [65] gets
                // 30 and [69] gets 90.
                nextPos = itemBlockReader3.read("[" + i3 + "]:魔物預かり所モンスターデータ", data, nextPos, ((i3 - 65) + 2) * 15);
                if (nextPos < 0) {
                    return false;
                }
                i3++;
            }

            int i4 = 70;
            while (i4 <= 86) {
                SectionReader sectionReader2 = new SectionReader();
                // Labels [70] to [86] map to indices 12 to 28, continuing after the 0 to 11 used
                // by sections [21] to [32].
                nextPos = sectionReader2.read("[" + i4 + "]:クエスト結果データ", data, nextPos, (i4 - 70) + 12);
                if (nextPos < 0) {
                    return false;
                }
                i4++;
            }
        }

        if (mode == 0) {
            IdTextBlock extendedItemDataReader = new IdTextBlock();
            nextPos = extendedItemDataReader.parse("[141]:拡張アイテムデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            FlagBlock missionDataReader = new FlagBlock();
            nextPos = missionDataReader.parse("[142]:ミッションデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            MapBlock treasureDataReader = new MapBlock();
            nextPos = treasureDataReader.parse("[144]:宝珠データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            ActorStateReader actorStateReader = new ActorStateReader();
            nextPos = actorStateReader.read("[147]:決闘情報", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            ScriptTableReader scriptTableReader = new ScriptTableReader();
            nextPos = scriptTableReader.read("[150]:所持アイテムヘッダデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            int i5 = 0;
            while (i5 < 2) {
                SpriteIndexReader spriteIndexReader = new SpriteIndexReader();
                nextPos = spriteIndexReader.read("[" + (i5 + 151) + "]:所持アイテム数データ", data, nextPos, i5);
                if (nextPos < 0) {
                    return false;
                }
                i5++;
            }

            BitUtil.refresh();
        }

        if (mode == 0) {
            if (busy && formatVersion < 13) {
                NamedEntryReader namedEntryReader = new NamedEntryReader();
                nextPos = namedEntryReader.read("[200]:GooglePlay用データ", data, nextPos);
                if (nextPos < 0) {
                    return false;
                }
            }

            NamedEntryWithIdReader namedEntryWithIdReader = new NamedEntryWithIdReader();
            nextPos = namedEntryWithIdReader.read("[201]:課金処理データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        if (mode == 0) {
            for (int i6 = 210; i6 <= 223; i6++) {
                ItemBlockReader itemBlockReader4 = new ItemBlockReader();
                // This continues the same 15-step sequence after [69] at 90. [210] gets (0+7)*15 =
                // 105 and [223] gets (13+7)*15 = 300.
                nextPos = itemBlockReader4.read("[" + i6 + "]:魔物預かり所モンスターデータ", data, nextPos, ((i6 - 210) + 7) * 15);
                if (nextPos < 0) {
                    return false;
                }
            }
        }

        ActorRegistry.sectionName = "";
        // Even if every section parsed, the result is false when fewer than expectedLen bytes were
        // consumed. handleModified and finish run only on success.
        if (nextPos >= expectedLen) {
            if (ActorRegistry.modified) {
                ActorRegistry.handleModified();
            }
            ActorRegistry.finishParse();
            return true;
        }
        return false;
    }

    /**
     * Skips the name whose length byte is at offset 12 and three records of a length byte,
     * text and 90 further bytes; returns the offset after them.
     */
    private static int getDataEnd(byte[] data) {
        // Example: byte 12 = 5 gives startPos 18. Byte 18 = 4 then gives 23. A first record with
        // length byte 2 ends at 23 + 1 + 2 + 90 = 116.
        int startPos = ByteUtils.readUnsignedByte(data, 12) + 13;

        int nameLen = ByteUtils.readUnsignedByte(data, startPos) + (startPos + 1);

        for (int i = 0; i < 3; i++) {
            short fieldLen = ByteUtils.readUnsignedByte(data, nameLen);
            nameLen++;
            nameLen = fieldLen + nameLen + 90;
        }

        return nameLen;
    }

    /**
     * Walks the records after the 4-byte head (count at byte 3) as rebuildRecords lays them out:
     * 35 fixed bytes, eight texts behind a length byte each, then a 4-byte length and that many
     * bytes. Returns the offset after the record that holds from.
     */
    private static int findDataEnd(byte[] data, int from) {
        int end = 4;
        short count = ByteUtils.readUnsignedByte(data, 3);
        for (int i = 0; i < count; i++) {
            end += 35;
            for (int j = 0; j < 8; j++) {
                end += ByteUtils.readUnsignedByte(data, end) + 1;
            }
            end += ByteUtils.readInt(data, end) + 4;
            if (end > from) {
                break;
            }
        }
        return end;
    }

    /**
     * True only while requestCode is 0.
     */
    public static boolean isUnlocked() {
        return requestCode == 0;
    }

    /** Re-encodes the six length-prefixed strings from offset 19 and keeps the rest of the data. */
    private static byte[] rewriteStrings(byte[] data, int dataLen) {
        // Works in two passes. The first decodes each UTF-8 string and adds up its Shift_JIS
        // length to size the output. The second writes the re-encoded strings.
        byte[] sjisLenBuf = new byte[4];

        short strLen = ByteUtils.readUnsignedByte(data, 19);
        String str = ServerUtil.decodeUtf8(data, 20, strLen);
        ServerUtil.encodeSjis(str);
        int convertedEnd = ServerUtil.encodeSjis(str).length + 20;
        // This skips the first string and the two bytes after it, so currentPos lands on the
        // length byte of the second string.
        int currentPos = strLen + 20 + 2;
        int totalLen = convertedEnd + 2;
        for (int i = 0; i < 5; i++) {
            short len = ByteUtils.readUnsignedByte(data, currentPos);
            currentPos++;
            totalLen++;
            String entry = ServerUtil.decodeUtf8(data, currentPos, len);
            currentPos += len;
            ServerUtil.encodeSjis(entry);
            totalLen += ServerUtil.encodeSjis(entry).length;
        }

        byte[] output = new byte[totalLen + 19];

        // The first 19 bytes are copied unchanged, and the first length byte goes at offset 19.
        ByteUtils.copyArray(output, 0, data, 0, 19);

        short strLen2 = ByteUtils.readUnsignedByte(data, 19);
        str = ServerUtil.decodeUtf8(data, 20, strLen2);
        // srcPos follows the input, and dstPos follows the output. The two differ once a
        // re-encoded string changes length.
        int srcPos = strLen2 + 20;

        byte[] sjisBytes = ServerUtil.encodeSjis(str);

        // Encode string length as single byte prefix
        int prefixLen = ServerUtil.encodeSjis(str).length;
        Util.writeInt(sjisLenBuf, 0, prefixLen);
        ByteUtils.copyArray(output, 19, sjisBytes.length >= 0 ? sjisLenBuf : sjisLenBuf, 3, 1);

        // Copy string data
        ByteUtils.copyArray(output, 20, sjisBytes, 0, prefixLen);
        int dstPos = prefixLen + 20;

        // Copy the two bytes that follow the string
        ByteUtils.copyArray(output, dstPos, data, srcPos, 2);

        // This counts the input bytes after the two bytes that follow the first string. Example:
        // dataLen 100 and strLen2 10 give 100 - 19 - 1 - 10 - 2 = 68. Each of the five entries
        // then subtracts its length byte and its text.
        int remaining = dataLen - 19 - 1 - strLen2 - 2;
        srcPos += 2;
        dstPos += 2;

        // Convert the five following strings
        for (int i = 0; i < 5; i++) {
            short entryLen = ByteUtils.readUnsignedByte(data, srcPos);
            srcPos++;
            remaining--;

            str = ServerUtil.decodeUtf8(data, srcPos, entryLen);
            srcPos += entryLen;
            remaining -= entryLen;

            sjisBytes = ServerUtil.encodeSjis(str);
            prefixLen = ServerUtil.encodeSjis(str).length;
            Util.writeInt(sjisLenBuf, 0, prefixLen);
            // Each entry keeps its one-byte length prefix, now holding the Shift_JIS length
            // instead of the UTF-8 one.
            ByteUtils.copyArray(output, dstPos, sjisLenBuf, 3, 1);
            dstPos++;
            ByteUtils.copyArray(output, dstPos, sjisBytes, 0, prefixLen);
            dstPos += prefixLen;
        }

        // Copy remaining raw bytes
        ByteUtils.copyArray(output, dstPos, data, srcPos, remaining);

        return output;
    }

    /**
     * Skips the name whose length byte is at offset 11 and three records of a length byte,
     * text and 90 further bytes; returns the offset after them.
     */
    private static int getDataEndAlt(byte[] data) {
        // Same walk as getDataEnd, one byte earlier. Example: byte 11 = 5 gives startPos 17, and
        // byte 17 = 4 gives 22 before the three records.
        int startPos = ByteUtils.readUnsignedByte(data, 11) + 12;
        int nameLen = ByteUtils.readUnsignedByte(data, startPos) + (startPos + 1);
        for (int i = 0; i < 3; i++) {
            short fieldLen = ByteUtils.readUnsignedByte(data, nameLen);
            nameLen++;
            nameLen = fieldLen + nameLen + 90;
        }
        return nameLen;
    }

    /**
     * Runs one tick of the dialog or request state machine. It returns true when a dialog or
     * request was handled this call. It returns false when both dialogType and requestCode are 0,
     * or when a failed arena party load leaves through the outer label.
     */
    public static boolean processState() {
        int result = 0;
        int request = DialogManager.requestCode;
        int dialog = DialogManager.dialogType;
        int selected = DialogManager.stageId;
        // The selection is consumed here, so a pick counts for one call only; -1 means nothing was
        // picked.
        DialogManager.stageId = -1;
        if (request != 0 || dialog != 0) {
            outer: switch (dialog) {
                case 1:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            // Confirm is held but nothing is picked, so the dialog stays open and
                            // no state changes.
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        MtxLauncher.exitApp();
                        if (buttons != null) {
                            // result is reused as the loop index. It is still 0 here, so every
                            // button is released, and it is set back to 1 after the block.
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 2:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // Choice 1 quits the app; any other choice restarts the current request
                        // from step 0.
                        if (lastFlag == 1) {
                            MtxLauncher.exitApp();
                        } else {
                            step = 0;
                            frameCounter = 0;
                            lastState = 0;
                            retryCount = 0;
                            // Phases that already finished (-1) stay finished; only running ones
                            // restart from 0.
                            if (waitPhase != -1) {
                                waitPhase = 0;
                            }
                            if (bodyOffset != -1) {
                                bodyOffset = 0;
                            }
                            if (arenaState != -1) {
                                arenaState = 0;
                            }
                            // Requests 166 and 167 restore maxSlots from indexB before the retry.
                            if (request == 166 || request == 167) {
                                PartyData.maxSlots = indexB;
                            }
                            setMessage(0, null, null);
                        }
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    } else if (InputState.isHeld(0x50050)) {
                        // Assumes lastFlag is 0 or 1, so the sideways input flips between the two
                        // choices.
                        lastFlag = 1 - lastFlag;
                        InputState.reset();
                    }
                    result = 1;
                    break;
                case 3:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        setMessage(0, null, null);
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 5:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // Choice 0 sends the collected errorText before quitting; both choices
                        // quit.
                        if (lastFlag == 0) {
                            MtxLauncher.sendEvent(errorText);
                        }
                        MtxLauncher.exitApp();
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    } else if (InputState.isHeld(0x50050)) {
                        lastFlag = 1 - lastFlag;
                        InputState.reset();
                    }
                    result = 1;
                    break;
                case 6:
                case 7:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // A failure here is ignored, so the dialog still closes or quits.
                        // The closing event goes to the analytics queue (event id 2, no parameters).
                        try {
                            EventDispatcher.sendEvent(2, null);
                        } catch (Exception exception) {}
                        // Dialog 7 quits after the send; dialog 6 returns to the game.
                        if (dialog == 7) {
                            MtxLauncher.exitApp();
                        } else {
                            setMessage(0, null, null);
                        }
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 8:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        // Dialog 8 clears the current scene and sets 102 as the next one.
                        QuestState.sceneId = -1;
                        QuestState.nextScene = 102;
                        setMessage(0, null, null);
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    }
                    result = 1;
                    break;
                case 9:
                    if (InputState.isHeld(0x100020)) {
                        if (selected < 0) {
                            result = 1;
                            break;
                        }
                        if (lastFlag != selected) {
                            lastFlag = selected;
                        }
                        if (lastFlag == 1) {
                            MtxLauncher.exitApp();
                        } else {
                            step = 0;
                            frameCounter = 0;
                            lastState = 0;
                            retryCount = 0;
                            // Unlike dialog 2, bodyOffset is set to 0 whether or not it was -1,
                            // and the wait and arena phases are left alone.
                            bodyOffset = 0;
                            setMessage(0, null, null);
                        }
                        if (buttons != null) {
                            for (; result < buttons.length; result++) {
                                if (buttons[result] != null) {
                                    buttons[result].release();
                                    buttons[result] = null;
                                }
                            }
                            buttons = null;
                        }
                    } else if (InputState.isHeld(0x50050)) {
                        lastFlag = 1 - lastFlag;
                        InputState.reset();
                    }
                    result = 1;
                    break;
                default:
                    // Wraps to 0 instead of overflowing into negative values.
                    if (animTick < Integer.MAX_VALUE) {
                        animTick++;
                    } else {
                        animTick = 0;
                    }
                    // Fires once per frameCounter value. Raising lastState to frameCounter stops
                    // it until frameCounter moves on.
                    if (frameCounter != 0 && step == 0 && lastState == frameCounter - 1) {
                        resetConnection();
                        lastState++;
                    }
                    // waitPhase -1 means done. Until then no request advances, and each call
                    // returns true.
                    if (waitPhase != -1) {
                        if (waitPhase == 0) {
                            // Flag 26 equal to 1 skips the sync wait entirely.
                            if (Util.readRecordByte(26) == 1) {
                                waitPhase = -1;
                            } else {
                                waitPhase++;
                            }
                        } else if (waitPhase == 1) {
                            if (ActorRegistry.purchaseFlow.isBusy()) {
                                ActorRegistry.purchaseFlow.advance();
                            } else {
                                frameCounter = 0;
                                waitPhase = -1;
                                // On failure loadStep becomes 2 and dialog 1 shows messages[33];
                                // errorText is rebuilt first so dialog 5 can send it.
                                if (ActorRegistry.purchaseFlow.setupSucceeded) {
                                    loadStep = 1;
                                } else {
                                    loadStep = 2;
                                    errorText = "";
                                    errorText = errorText + ServerUtil.getEmptyPrefix();
                                    setMessage(1, messages[33], null);
                                }
                            }
                        }
                        result = 1;
                        break;
                    }
                    // Any value other than -1 holds request processing back for this call.
                    if (bodyOffset != -1) {
                        result = 1;
                        break;
                    }
                    if (arenaState != -1) {
                        // The labeled block lets a failed check skip the completion of request 160
                        // and leave the error dialog up.
                        arenaCheck: {
                            if (arenaState == 0) {
                                if (Util.readRecordByte(26) == 1) {
                                    arenaState = -1;
                                } else {
                                    // Mode 2 is set before start so the task runs in that mode.
                                    ActorRegistry.billingMode = 2;
                                    ActorRegistry.purchaseFlow.loadInventory();
                                    arenaState++;
                                }
                            } else if (arenaState == 1) {
                                if (ActorRegistry.purchaseFlow.isBusy()) {
                                    ActorRegistry.purchaseFlow.advance();
                                } else {
                                    frameCounter = 0;
                                    arenaState = -1;
                                    // An empty result list is handled the same as an invalid first
                                    // entry.
                                    if (ActorRegistry.purchaseFlow.connection.getPurchaseCount() > 0) {
                                        if (ActorRegistry.purchaseFlow.isPurchaseConsumed()) {
                                            cursorIndex = 1;
                                            // bonusFlag is only set on this path, never cleared;
                                            // it keeps its prior value when battleState.index is
                                            // 0.
                                            if (battleState.index != 0) {
                                                bonusFlag = true;
                                            }
                                        } else {
                                            // With battleState.index 0, an invalid result sets
                                            // cursorIndex 2 and opens dialog 9, whose choices are
                                            // quit or restart from step 0.
                                            if (battleState.index == 0) {
                                                cursorIndex = 2;
                                                errorText = "";
                                                errorText = errorText + ServerUtil.getEmptyPrefix();
                                                setMessage(9, messages[34], null);
                                                break arenaCheck;
                                            }
                                            // With a nonzero index the check passes anyway, but
                                            // without the bonus.
                                            cursorIndex = 1;
                                            bonusFlag = false;
                                        }
                                    } else {
                                        if (battleState.index == 0) {
                                            cursorIndex = 2;
                                            errorText = "";
                                            errorText = errorText + ServerUtil.getEmptyPrefix();
                                            setMessage(9, messages[34], null);
                                            break arenaCheck;
                                        }
                                        cursorIndex = 1;
                                        bonusFlag = false;
                                    }
                                    // Only request 160 is completed here; other requests continue
                                    // on later calls.
                                    if (requestCode == 160) {
                                        runState(0);
                                    }
                                }
                            }
                        }
                        result = 1;
                        break;
                    }
                    // Each request code is advanced one step per call; step tracks its progress.
                    switch (request) {
                        case 2:
                            runState(3);
                            break;
                        case 3:
                            runState(4);
                            break;
                        case 4:
                            runState(7);
                            break;
                        case 5:
                            {
                                // The flag is written before refresh, so refresh runs with it
                                // already set.
                                Util.writeRecordByte(36, 1);
                                ActorRegistry.refresh();
                                runState(0);
                                break;
                            }
                        case 6:
                            // Follows a load or the visit info once the field is ready, or a missing save; the
                            // scene-115 branch of getMyVisitInfo applies the downloaded files directly instead.
                            runArenaSync();
                            break;
                        case 7:
                            if (step == 0) {
                                sendRequest("gettime",
                                        ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
                                step++;
                                break;
                            }
                            if (step == 1) {
                                int error = pollRequestState();
                                // Error 3 re-arms the send (step 0) behind dialog 2, which offers
                                // retry or quit. Error 4 shows dialog 1 and leaves step at 1.
                                if (error == 3) {
                                    step = 0;
                                    setMessage(2, messages[0], null);
                                    break;
                                }
                                if (error == 4) {
                                    setMessage(1, messages[7], null);
                                    break;
                                }
                                if (handleResponse() == 2) {
                                    byte[] data = response.getResponse();
                                    // The 8-byte payload starts at byte 3 of the reply and is read
                                    // as two ints, at 0 and 4.
                                    byte[] payload = new byte[8];
                                    ByteUtils.copyArray(payload, 0, data, 3, 8);
                                    // The timestamp is saved and the checksum checked before
                                    // resultCode is looked at, so every result code records them.
                                    Util.storeServerDate(payload);
                                    checksumValid = shouldUpdate(payload);
                                    // Result 8 leads to request 13 and 238 to request 170. Codes
                                    // without a branch of their own fall through to runState(0).
                                    // The code is the flow that asked for the time (8, 17, 84, 210, 238 send request 7).
                                    resultCode = currentScene;
                                    if (resultCode == 8) {
                                        runState(13);
                                        break;
                                    }
                                    if (resultCode != 0) {
                                        if (resultCode == 238) {
                                            runState(170);
                                            break;
                                        }
                                        if (resultCode == 210) {
                                            ActorRegistry.setServerValue(ByteUtils.readInt(payload, 0));
                                            GameHelper.storeServerValues(ByteUtils.readInt(payload, 0), ByteUtils.readInt(payload, 4));
                                            // Only the low seven bits of statusFlags are compared.
                                            // A value of 2 skips the save branch and ends with
                                            // runState(0).
                                            if ((ActorRegistry.statusFlags & 0x7f) != 2) {
                                                // A pending save is applied between begin and end,
                                                // then request 36 runs; without one, request 37
                                                // runs.
                                                if (ActorRegistry.pendingSave != null) {
                                                    ActorRegistry.saveTransaction.begin();
                                                    loadDeckData(ActorRegistry.pendingSave, true);
                                                    ActorRegistry.saveTransaction.end();
                                                    runState(36);
                                                    break;
                                                }
                                                runState(37);
                                                break;
                                            }
                                        } else if (resultCode == 17) {
                                            // A matching hash jumps to request 38; a mismatch
                                            // marks needsSync and ends normally.
                                            if (GameHelper.hash(ByteUtils.readInt(payload, 0)) == ActorRegistry.expectedHash) {
                                                runState(38);
                                                break;
                                            }
                                            ActorRegistry.needsSync = true;
                                        } else if (resultCode == 84) {
                                            int slot = SlotState.selected;
                                            int requiredCount = ByteUtils.readInt(payload, 0);
                                            int requiredSize = ByteUtils.readInt(payload, 4);
                                            LimitEntry entry = ActorRegistry.limits[slot];
                                            // The slot must have room for both values, else show the shortage state.
                                            if (!(entry.maxCount >= 0 && entry.maxSize >= 0
                                                    && entry.maxCount >= requiredCount && entry.maxSize >= requiredSize)) {
                                                // Example: maxCount 5 and maxSize 100 against
                                                // requiredCount 3 and requiredSize 120 fail on size
                                                // and land here. A negative maximum always lands
                                                // here.
                                                runState(112);
                                                break;
                                            }
                                            // The limit is consumed only after both checks pass.
                                            ActorRegistry.limits[SlotState.selected].consume();
                                        }
                                    }
                                    // Result 0 and codes without their own branch end the request
                                    // here.
                                    runState(0);
                                }
                            }
                            break;
                        case 8:
                        case 30:
                        case 36:
                        case 168:
                            syncPartyData();
                            break;
                        case 9:
                            runQuestSync();
                            break;
                        case 10:
                            requestAreaQuestInfo();
                            break;
                        case 11:
                            requestBossQuestInfo();
                            break;
                        case 12:
                            requestQuestResult();
                            break;
                        case 13:
                            // Follows gettime (result 8); the dispatch record starts from the date gettime stored at
                            // record offset 18.
                            saveTitleResponse();
                            break;
                        case 14:
                        case 17:
                            requestQuestStatus();
                            break;
                        case 15:
                            if (step == 0) {
                                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                                String queryWithText = query + "&str=";
                                sendRequest("isngstring", ServerUtil.encodeUtf8(queryWithText + cachedHeader));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                // retryCount takes byte 2 of the reply as a signed byte, so values
                                // above 127 read as negative.
                                retryCount = response.getResponse()[2];
                                runState(0);
                            }
                            break;
                        case 16:
                            if (step == 0) {
                                // Trial builds send nothing but still advance to step 1, which
                                // then writes a zero rank without waiting for a reply.
                                if (!ActorRegistry.isTrial()) {
                                    sendRequest("getbattlerank",
                                            ServerUtil.encodeUtf8("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                            + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery()));
                                }
                                step++;
                                break;
                            }
                            if (step == 1) {
                                if (ActorRegistry.isTrial()) {
                                    PartyData.values[0][0] = 0;
                                    PartyData.displayedRank = 0;
                                    runState(0);
                                    break;
                                }
                                int error = pollRequestState();
                                if (error == 3) {
                                    step = 0;
                                    setMessage(2, messages[0], null);
                                    break;
                                }
                                if (error == 4) {
                                    setMessage(1, messages[7], null);
                                    break;
                                }
                                if (handleResponse() == 2) {
                                    byte[] data = response.getResponse();
                                    // The rank is the reply value plus 10, capped at 999: 500
                                    // gives 510 and 995 gives 999. setBattleRank gets the raw
                                    // value, without the 10.
                                    PartyData.values[0][0] = ByteUtils.readUnsignedShort(data, 3) + 10;
                                    if (PartyData.values[0][0] > 999) {
                                        PartyData.values[0][0] = 999;
                                    }
                                    GameHelper.setBattleRank(ByteUtils.readUnsignedShort(data, 3));
                                    PartyData.displayedRank = PartyData.battleRank;
                                    // Result 49 fetches game parameters (request 83) instead of
                                    // going to nextState.
                                    if (resultCode == 49) {
                                        runState(83);
                                        break;
                                    }
                                    ActorRegistry.refreshRank();
                                    runState(nextState);
                                }
                            }
                            break;
                        case 20:
                            // Flow 9; request 21 (setbossquestresult) follows, and handleResponse checks the quest
                            // rank for this code.
                            fetchBossTeam();
                            break;
                        case 21:
                            if (step == 0) {
                                if (ActorRegistry.isTrial()) {
                                    // Trial builds stop here with dialog 1, and step stays 0.
                                    setMessage(1, "\u4f53\u9a13\u7248\u3067\u306f\u3054\u5229\u7528\u306b\u306a\u308c\u307e\u305b\u3093\u3002",
                                            null);
                                    break;
                                }
                                sendRequest("setbossquestresult", ServerUtil.encodeUtf8(QuestState.resultQuery));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                byte[] data = response.getResponse();
                                // The reply holds two length-prefixed strings: a short at 3 with
                                // text from 5, then the second short right after the first text.
                                // Example: firstLength 4 puts the text at 5..8, the second length
                                // at 9 and its text from 11.
                                short firstLength = ByteUtils.readShort(data, 3);
                                int offset = 5;
                                QuestState.firstLength = firstLength;
                                // With a length of 0 or less, the text field keeps its previous
                                // value and the second length is read at 5.
                                if (firstLength > 0) {
                                    QuestState.firstText = ServerUtil.decodeSjis(data, 5, firstLength);
                                    offset = firstLength + 5;
                                }
                                short secondLength = ByteUtils.readShort(data, offset);
                                offset += 2;
                                QuestState.secondLength = secondLength;
                                if (secondLength > 0) {
                                    QuestState.secondText = ServerUtil.decodeSjis(data, offset, secondLength);
                                }
                                ActorRegistry.applyBossResult();
                                runState(0);
                            }
                            break;
                        case 31:
                        case 32:
                            // Flows 51 and 52, which nothing in the tree opens. No request, reply or flow ties either
                            // code to a handler (unpackResources and sendRevivalEnd are left over, both unreached), so
                            // they end on the failure path the loaders use.
                            runState(0);
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            break;
                        case 35:
                            // cursor is reset before request 501 starts.
                            cursor = 0;
                            runState(501);
                            break;
                        case 37:
                            requestDarkQuestInfo();
                            break;
                        case 38:
                            // Follows requestDarkQuestInfo (37): gettime result 210 leads to 37, result 17 to 38.
                            requestDarkQuestResult();
                            break;
                        case 40:
                            requestWantedInfo();
                            break;
                        case 41:
                            requestWantedMyInfo();
                            break;
                        case 42:
                            requestWantedQuestResult();
                            break;
                        case 43:
                            entryWantedTeam();
                            break;
                        case 44:
                            requestWantedTeam();
                            break;
                        case 50:
                            if (step == 0) {
                                // A pack id of "-1" skips the request: step jumps straight to 2,
                                // which builds the pack from no data.
                                if (PartyData.packId.equals("-1")) {
                                    step++;
                                } else {
                                    sendRequest("getcharapack", ServerUtil.encodeUtf8(ServerUtil.filterQueryParams(PartyData.partyId)));
                                }
                                step++;
                                break;
                            }
                            if (step == 1) {
                                if (handleResponse() == 2) {
                                    PartyData.load(ServerUtil.buildPack(PartyData.partyId, response.getResponse(), 3, 5), 0);
                                    runState(0);
                                }
                                break;
                            }
                            if (step == 2) {
                                PartyData.load(ServerUtil.buildPack(PartyData.partyId, null, 0, 0), 0);
                                runState(0);
                            }
                            break;
                        case 70:
                            if (step == 0) {
                                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                                String sizeQuery = query + "&size=";
                                String sizedQuery = sizeQuery + "2";
                                String firstIdKey = "" + "&id1=";
                                String secondIdKey = "" + "&id2=";
                                String firstIdPart = firstIdKey + Util.queryId1;
                                String secondIdPart = secondIdKey + Util.queryId2;
                                String fullQuery = sizedQuery + firstIdPart;
                                // Synchronous call: the reply is used in this same call, and step
                                // never reaches 1.
                                byte[] data = ServerUtil.buildSizeRequest(fullQuery + secondIdPart);
                                // The reply starts with a table of big-endian offsets, one per entry plus the end.
                                int[] offsets = new int[data[3] + 1];
                                for (int entry = 0; entry < data[3] + 1; entry++) {
                                    // Example: data[3] = 2 reads three offsets from bytes 4..15.
                                    offsets[entry] = (data[entry * 4 + 4] & 0xff) << 24 | (data[entry * 4 + 5] & 0xff) << 16
                                            | (data[entry * 4 + 6] & 0xff) << 8 | data[entry * 4 + 7] & 0xff;
                                }
                                // Only the first entry, from offsets[0] to offsets[1], is used; it
                                // becomes the image of the last slot.
                                byte[] imageBytes = new byte[offsets[1] - offsets[0]];
                                ByteUtils.copyArray(imageBytes, 0, data, offsets[0], offsets[1] - offsets[0]);
                                // A decode failure is ignored, and the slot image stays as it was.
                                try {
                                    ActorRegistry.party[ActorRegistry.partyCount - 1].image = Util.loadSprite(imageBytes);
                                } catch (Exception exception) {}
                                runState(0);
                            }
                            break;
                        case 80:
                            if (step == 0) {
                                SparseTable orbs = ActorRegistry.orbTable;
                                byte[] orbBytes = new byte[orbs.size()];
                                orbs.writeTo(orbBytes, 0);
                                String query = "" + BattleFlow.queryString;
                                // Trial builds send flag=1, others flag=0. The order is party id,
                                // flag, binary, then orb.
                                String binaryKey = (ActorRegistry.isTrial() ? query + "&flag=1" : query + "&flag=0") + "&binary=";
                                String withBinary = binaryKey + encodeUrlSafe(BattleFlow.payload);
                                String orbKey = withBinary + "&orb=";
                                sendRequest("getlowarenaparty", ServerUtil.encodeUtf8(orbKey + encodeUrlSafe(orbBytes)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                // A failed load resets the request and shows notices[0]. It then
                                // breaks out of the outer switch, which skips the result
                                // assignment, so this call returns false.
                                if (!BattleFlow.parseSetup(response.getResponse(), 0)) {
                                    runState(0);
                                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    break outer;
                                }
                                runState(0);
                            }
                            break;
                        case 81:
                            if (step == 0) {
                                sendRequest("getcharapack", ServerUtil.encodeUtf8(ServerUtil.filterQueryParams(BattleFlow.queryString)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                PartyData.load(ServerUtil.buildPack(BattleFlow.queryString, response.getResponse(), 3, 5), 0);
                                runState(0);
                            }
                            break;
                        case 82:
                            if (step == 0) {
                                byte[] pack = ServerUtil.loadPack(PartyData.partyId, false);
                                // Level and experience are read only when the pack exists and its
                                // byte 2 is 0.
                                if (pack != null && pack[2] == 0) {
                                    PartyData.level = GameHelper.readLevel(pack);
                                    PartyData.experience = GameHelper.readExperience(pack);
                                }
                                runState(0);
                            }
                            break;
                        case 83:
                            if (step == 0) {
                                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid="
                                        + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                                String blockKey = query + "&block=";
                                String firstBlock = blockKey + "0";
                                String separated = firstBlock + ",";
                                sendRequest("getgameparam", ServerUtil.encodeUtf8(separated + "1"));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                byte[] data = response.getResponse();
                                // A byte 2 of 0 loads and applies the parameters. Any other value
                                // re-arms step 0 behind dialog 2 with messages[11].
                                if (data[2] == 0) {
                                    ActorRegistry.gameParams.load(data, 3);
                                    ActorRegistry.gameParams.apply();
                                    runState(0);
                                    break;
                                }
                                step = 0;
                                setMessage(2, messages[11], null);
                                // result is set here because break outer skips the assignment
                                // after the inner switch.
                                result = 1;
                                break outer;
                            }
                            break;
                        case 84:
                        case 85:
                            // Maps 84 to load index 1 and 85 to load index 2.
                            request -= 84;
                            if (step == 0) {
                                byte[] pack = ServerUtil.loadPack(PartyData.partyId, true);
                                request++;
                                PartyData.load(pack, request);
                                runState(0);
                            }
                            break;
                        case 86:
                            sendHighArenaResult();
                            break;
                        case 90:
                            uploadSaveBlock();
                            break;
                        case 91:
                            runSaveSync();
                            break;
                        case 92:
                            loadSaveBlock();
                            break;
                        case 93:
                            sendRevivalMessage();
                            break;
                        case 94:
                            // Flow 65 (every block reset); between 93 and 95 in the save-request group, and
                            // handleResponse passes its result 4 on.
                            verifySaveBlock();
                            break;
                        case 95:
                            fetchSaveBlock();
                            break;
                        case 96:
                            // Flow 67; after 95 in the save-request group, with the same download (16) and
                            // server-scene (220) detour as uploadSaveBlock.
                            routeAfterLoad();
                            break;
                        case 100:
                            // Requests 100/101, 130/131 and 140/142 share a handler and differ
                            // only in the argument.
                            requestRuleAction(0);
                            break;
                        case 101:
                            requestRuleAction(1);
                            break;
                        case 102:
                            if (step == 0) {
                                String query = "" + ArenaBattle.query;
                                String binaryKey = query + "&binary=";
                                sendRequest("gethigharenaparty", ServerUtil.encodeUtf8(binaryKey + encodeUrlSafe(ArenaBattle.uploadData)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                // Unlike requests 80 and 223, this path uses a plain break, so the
                                // call still returns true.
                                if (!ArenaBattle.parseOpponent(response.getResponse())) {
                                    runState(0);
                                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    break;
                                }
                                runState(0);
                            }
                            break;
                        case 103:
                            // Flow 73 of the arena group 70..73 (102 gethigharenaparty): the arena
                            // opponent pack for ArenaBattle.requestUrl.
                            fetchCharaPack();
                            break;
                        case 105:
                            loadItemShopBin();
                            break;
                        case 110:
                            // Flows 80/81: MonsterShop.sendRequest builds MonsterShop.query (size, id1, id2),
                            // which this size request sends.
                            loadBinaryTables();
                            break;
                        case 112:
                            // Follows gettime result 84 (monster shop flow 84) when the slot limits are short: the
                            // shop list is fetched again and stamped with the stored date.
                            fetchShopList();
                            break;
                        case 130:
                            fetchSaveData(true);
                            break;
                        case 131:
                            fetchSaveData(false);
                            break;
                        case 140:
                            fetchUserData(0);
                            break;
                        case 141:
                            makeCharacter();
                            break;
                        case 142:
                            fetchUserData(1);
                            break;
                        case 151:
                            // Request 151 shares the handler of request 90.
                            uploadSaveBlock();
                            break;
                        case 161:
                            getMyVisitInfo();
                            break;
                        case 162:
                            getAnotherSaveBlock();
                            break;
                        case 163:
                        case 164:
                            getNuidVisitInfo();
                            break;
                        case 165:
                            deleteFavorite();
                            break;
                        case 166:
                            userVisit();
                            break;
                        case 167:
                            userVisitAlt();
                            break;
                        case 169:
                            addFavorite();
                            break;
                        case 170:
                            getSprinkLept();
                            break;
                        case 171:
                            deleteSprinkLept();
                            break;
                        case 172:
                            setSprinkLept();
                            break;
                        case 173:
                            getVisitInfo();
                            break;
                        case 174:
                            loadAnotherSave();
                            break;
                        case 190:
                            if (step == 0) {
                                // cursorIndex 2 comes from a failed arena check, and the request
                                // then goes straight to 2.
                                if (cursorIndex == 2) {
                                    runState(2);
                                    break;
                                }
                                // lastCode is written 1 then 2 here. Step 1 maps it: 3 retries, 4
                                // and -1 to -3 open error dialogs, and 2 succeeds.
                                lastCode = 1;
                                body = null;
                                errorMessage = null;
                                lastCode = 2;
                                step++;
                                break;
                            }
                            if (step == 1) {
                                int code = lastCode;
                                if (code == 3) {
                                    step = 0;
                                    setMessage(2, messages[0], null);
                                    break;
                                }
                                if (code == 4) {
                                    setMessage(1, messages[7], null);
                                    break;
                                }
                                if (code == -1) {
                                    // -1 passes errorMessage as the dialog detail; -2 and -3 share
                                    // messages[1].
                                    setMessage(1, messages[6], errorMessage);
                                    break;
                                }
                                if (code == -2) {
                                    setMessage(1, messages[1], null);
                                    break;
                                }
                                if (code == -3) {
                                    setMessage(1, messages[1], null);
                                    break;
                                }
                                if (code == 2) {
                                    runState(2);
                                    // A non-empty body is shown as dialog 3 after switching to
                                    // request 2.
                                    if (body != null && body.length() > 0) {
                                        setMessage(3, body, null);
                                    }
                                }
                            }
                            break;
                        case 210:
                            requestLogin();
                            break;
                        case 211:
                            runCommonDownload();
                            break;
                        case 212:
                            runVersionCheck();
                            break;
                        case 220:
                            sendBattleRank();
                            break;
                        case 221:
                            loadMedals();
                            break;
                        case 222:
                            loadRankUpRule();
                            break;
                        case 223:
                            if (step == 0) {
                                // A party cached from an earlier fetch is loaded without a network
                                // request.
                                if (BattleFlow.savedData != null) {
                                    if (!BattleFlow.parseSetup(BattleFlow.savedData, 1)) {
                                        runState(0);
                                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                        break outer;
                                    }
                                    runState(0);
                                    break;
                                }
                                SparseTable orbs = ActorRegistry.orbTable;
                                byte[] orbBytes = new byte[orbs.size()];
                                orbs.writeTo(orbBytes, 0);
                                String query = "" + BattleFlow.queryString;
                                String binaryKey = query + "&binary=";
                                String withBinary = binaryKey + encodeUrlSafe(BattleFlow.payload);
                                String orbKey = withBinary + "&orb=";
                                sendRequest("getrankuparenaparty", ServerUtil.encodeUtf8(orbKey + encodeUrlSafe(orbBytes)));
                                step++;
                                break;
                            }
                            if (step == 1 && handleResponse() == 2) {
                                byte[] data = response.getResponse();
                                if (BattleFlow.savedData != null) {
                                    data = BattleFlow.savedData;
                                } else {
                                    // Rank, score and level are recorded together with the first
                                    // reply, and a copy of the reply becomes the cache for later
                                    // calls.
                                    BattleFlow.savedRank = PartyData.battleRank;
                                    BattleFlow.savedCount = ArenaBattle.monsterCount;
                                    BattleFlow.savedKey = ArenaBattle.ruleFlags;
                                    ByteUtils.copyArray(BattleFlow.savedData = new byte[data.length], 0, data, 0, data.length);
                                }
                                // This is the same failure path as request 80: break outer leaves
                                // result at 0, so the call returns false.
                                if (!BattleFlow.parseSetup(data, 1)) {
                                    runState(0);
                                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                                    break outer;
                                }
                                runState(0);
                            }
                            break;
                        case 310:
                            loadHighArenaMatch();
                            break;
                        case 320:
                            loadPresentInfo();
                            break;
                        case 321:
                            loadPresent();
                            break;
                        case 322:
                            sendPresent();
                            break;
                        case 323:
                        case 331:
                        case 352:
                            loadDataBlocks();
                            break;
                        case 330:
                            loadEventMission();
                            break;
                        case 332:
                            stepSetReward();
                            break;
                        case 340:
                            stepExchangeEgg();
                            break;
                        case 350:
                            stepItemListRequest();
                            break;
                        case 351:
                            stepDetailListRequest();
                            break;
                        case 370:
                            stepGetDuelInfo();
                            break;
                        case 371:
                            stepGetDuelData();
                            break;
                        case 372:
                            stepSetDuelTeam();
                            break;
                        case 373:
                            requestDuelReward();
                            break;
                        case 374:
                            requestDuelUserData();
                            break;
                        case 375:
                            requestUserDataByNuid();
                            break;
                        case 376:
                            requestUserDataNuidSimple();
                            break;
                        case 377:
                            requestDuelResult();
                            break;
                        case 500:
                            runTimeSync();
                            break;
                        case 501:
                            // Flow 54 through request 35, and uploads of kind 1. The billing handlers stand in the
                            // order 501, 502, 503 (buyItem), 521, and each ends at 503, 504 or 505.
                            checkLicense();
                            break;
                        case 502:
                            // Follows a save load that left an overlap slot: the owned purchases are checked.
                            checkPurchase();
                            break;
                        case 503:
                            // Without needsConfirm, the confirmation step is skipped and request
                            // 504 runs directly.
                            if (needsConfirm) {
                                buyItem();
                                break;
                            }
                            runState(504);
                            break;
                        case 504:
                            // Follows buyItem (503) and the purchase checks: the item shop lists are read again.
                            fetchItemShopList();
                            break;
                        case 505:
                            // Result 63 restores a value from 4 save bytes at offset 18, then
                            // moves on to request 161.
                            if (resultCode == 63) {
                                byte[] saved = new byte[4];
                                Util.readRecord(saved, 18, 4);
                                PartyData.setSaveValue(ByteUtils.readInt(saved, 0));
                                runState(161);
                                break;
                            }
                            runState(0);
                            break;
                        case 510:
                            // Both sync phases restart, so the default branch waits for them
                            // before request 500 advances.
                            waitPhase = 0;
                            arenaState = 0;
                            runState(500);
                            break;
                        case 511:
                            requestLicenseBonus();
                            break;
                        case 520:
                            // runState(0) comes before the settings are read again from
                            // settings.properties.
                            runState(0);
                            DeviceInfo.prepareSettings();
                            break;
                        case 521:
                            // Flow 76, after a shop purchase or an item use.
                            syncBilling();
                            break;
                        default:
                            break;
                    }
                    result = 1;
                    break;
            }
        }
        // result is 1 on every handled path except the break outer exits from requests 80 and 223.
        return result != 0;
    }

	/**
	 * Rebuilds a buffer of records, re-encoding every text with
	 * {@link DeviceInfo#encodeSjis}.
	 * <p>
	 * The first 4 bytes are copied as they are; byte 3 holds the record count.
	 * Each record is structured as:
	 * <pre>
	 * 35 bytes   Fixed record data
	 * 1 byte     Length of Text A
	 * ...        Bytes of Text A
	 * 1 byte     Length of Text B
	 * ...        Bytes of Text B
	 * ...        Six more texts (each: 1 length byte + text bytes)
	 * 4 bytes    Length of the following binary data
	 * ...        Binary data blob
	 * </pre>
	 * The sizes are measured from the start of the buffer, the records are
	 * copied starting at the given offset.
	 */
	private static byte[] rebuildRecords(byte[] data, int offset) {
		byte[] buffer = new byte[4];
		int entrySize = 35;
		short recordCount = ByteUtils.readUnsignedByte(data, 3);
		int newLength = 4;
		int pointer = 4;
		for (int i = 0; i < recordCount; i++) {
			String converted;
			short textLength;
			int binaryLength;
			newLength += entrySize;
			pointer += entrySize;
			textLength = ByteUtils.readUnsignedByte(data, pointer);
			pointer += 1;
			converted = ServerUtil.decodeUtf8(data, pointer, textLength);
			pointer += textLength;
			ServerUtil.encodeSjis(converted);
			newLength += 1 + ServerUtil.encodeSjis(converted).length;
			textLength = ByteUtils.readUnsignedByte(data, pointer);
			pointer += 1;
			converted = ServerUtil.decodeUtf8(data, pointer, textLength);
			ServerUtil.encodeSjis(converted);
			newLength += 1 + ServerUtil.encodeSjis(converted).length;
			pointer += textLength;
			for (int j = 0; j < 6; j++) {
				textLength = ByteUtils.readUnsignedByte(data, pointer);
				pointer += 1;
				newLength++;
				converted = ServerUtil.decodeUtf8(data, pointer, textLength);
				pointer += textLength;
				ServerUtil.encodeSjis(converted);
				newLength += ServerUtil.encodeSjis(converted).length;
			}
			binaryLength = ByteUtils.readInt(data, pointer);
			pointer += 4;
			newLength += 4;
			newLength += binaryLength;
			pointer += binaryLength;
		}
		byte[] newData = new byte[newLength];
		ByteUtils.copyArray(newData, 0, data, 0, 4);
		int targetPtr = 4;
		int sourcePtr = offset + 4;
		for (int j = 0; j < recordCount; j++) {
			ByteUtils.copyArray(newData, targetPtr, data, sourcePtr, entrySize);
			targetPtr += entrySize;
			sourcePtr += entrySize;
			short textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
			sourcePtr++;
			String rawStr = ServerUtil.decodeUtf8(data, sourcePtr, textLength);
			sourcePtr += textLength;
			byte[] encodedBytes = ServerUtil.encodeSjis(rawStr);
			int encodedLength = ServerUtil.encodeSjis(rawStr).length;
			Util.writeInt(buffer, 0, encodedLength);
			ByteUtils.copyArray(newData, targetPtr, buffer, 3, 1);
			targetPtr++;
			ByteUtils.copyArray(newData, targetPtr, encodedBytes, 0, encodedLength);
			targetPtr += encodedLength;
			textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
			sourcePtr++;
			rawStr = ServerUtil.decodeUtf8(data, sourcePtr, textLength);
			encodedBytes = ServerUtil.encodeSjis(rawStr);
			encodedLength = ServerUtil.encodeSjis(rawStr).length;
			Util.writeInt(buffer, 0, encodedLength);
			ByteUtils.copyArray(newData, targetPtr, buffer, 3, 1);
			targetPtr++;
			ByteUtils.copyArray(newData, targetPtr, encodedBytes, 0, encodedLength);
			sourcePtr += textLength;
			targetPtr += encodedLength;
			for (int j2 = 0; j2 < 6; j2++) {
				textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
				sourcePtr++;
				rawStr = ServerUtil.decodeUtf8(data, sourcePtr, textLength);
				sourcePtr += textLength;
				encodedBytes = ServerUtil.encodeSjis(rawStr);
				encodedLength = ServerUtil.encodeSjis(rawStr).length;
				Util.writeInt(buffer, 0, encodedLength);
				ByteUtils.copyArray(newData, targetPtr, buffer, 3, 1);
				targetPtr++;
				ByteUtils.copyArray(newData, targetPtr, encodedBytes, 0, encodedLength);
				targetPtr += encodedLength;
			}
			int binaryLength = ByteUtils.readInt(data, sourcePtr);
			ByteUtils.copyArray(newData, targetPtr, data, sourcePtr, 4);
			targetPtr += 4;
			sourcePtr += 4;
			ByteUtils.copyArray(newData, targetPtr, data, sourcePtr, binaryLength);
			targetPtr += binaryLength;
			sourcePtr += binaryLength;
		}
		return newData;
	}

	/**
	 * Parses header information from the byte buffer, including counters, flags, and names.
	 *
	 */
	private static int parseHeader(byte[] data, int offset) {
		int pointer;
		short textLength;
		BattleSetup.repeatCount = ByteUtils.readShort(data, offset);
		offset += 2;
		BattleSetup.amount = ByteUtils.readShort(data, offset);
		offset += 2;
		BattleSetup.level = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		BattleSetup.extra = ByteUtils.readInt(data, offset);
		offset += 4;
		BattleSetup.displayValue = ByteUtils.readInt(data, offset);
		offset += 4;
		BattleSetup.flag = ByteUtils.readShort(data, offset);
		offset += 2;
		textLength = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		BattleSetup.targetName = "";
		BattleSetup.targetName = ServerUtil.decodeSjis(data, offset, textLength);
		offset += textLength;
		textLength = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		BattleSetup.wantedName = "";
		BattleSetup.wantedName = ServerUtil.decodeSjis(data, offset, textLength);
		offset += textLength;
		pointer = offset;
		for (int i = 0; i < 6; i++) {
			textLength = ByteUtils.readUnsignedByte(data, pointer++);
			BattleSetup.messages[i] = "";
			BattleSetup.messages[i] = ServerUtil.decodeSjis(data, pointer, textLength);
			pointer += textLength;
		}
		int binaryLength = ByteUtils.readInt(data, pointer);
		pointer += 4;
		if (binaryLength > 0) {
			BattleSetup.questData = new byte[35];
			int copyLength = Math.min(binaryLength, BattleSetup.questData.length);
			copyLength = Math.min(copyLength, Math.max(0, data.length - pointer));
			ByteUtils.copyArray(BattleSetup.questData, 0, data, pointer, copyLength);
			pointer += binaryLength;
		}
		return pointer;
	}

	/**
	 * Reads the description lines of each slot, decoding the texts with
	 * decodeUtf8 or decodeSjis depending on FieldMap.isRunning().
	 */
	private static void parseSlotNames(byte[] data) {

		// Process Metadata
		int offset = 4;
		byte count = ByteUtils.readByte(data, 3);
		offset += count + 1 << 2;

		// Process Entries
		for (int i = 0; i < count; i++) {
			offset += 4;
			QuestOrderScreen.rewardKind[i] = ByteUtils.readByte(data, offset);
			offset++;
			for (int j = 0; j < 4; j++) {
				short size = ByteUtils.readUnsignedByte(data, offset);
				offset++;
				QuestOrderScreen.questTexts[i][j] = "";
				if (!FieldMap.isRunning())
					QuestOrderScreen.questTexts[i][j] = ServerUtil.decodeUtf8(
							data, offset, size);
				else
					QuestOrderScreen.questTexts[i][j] = ServerUtil
							.decodeSjis(data, offset, size);
				offset += size;
			}

			short size2 = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			if (size2 > 0) {
				String rawText = null;
				if (!FieldMap.isRunning())
					rawText = ServerUtil.decodeUtf8(data, offset, size2);
				else
					rawText = ServerUtil.decodeSjis(data, offset, size2);
				offset += size2;
				int idx = 0;
				int line = 0;

				// Special Handling Action Type
				if (QuestOrderScreen.rewardKind[i] == 1) {
					QuestOrderScreen.questTexts[i][4] = "";
					QuestOrderScreen.questTexts[i][4] += "この　";
					QuestOrderScreen.questTexts[i][4] += ActorRegistry.actors[i].name;
					QuestOrderScreen.questTexts[i][4] += "には";
					idx = 0;
					line = 1;
				}

				// Process Splitting
				int k2;
				for (k2 = line; k2 < 3 && idx != -1; k2++) {
					QuestOrderScreen.questTexts[i][k2 + 4] = "";
					String linePart[] = new String[1];
					int nextIdx[] = new int[1];
					Util.nextLine(rawText, idx, linePart, nextIdx);
					QuestOrderScreen.questTexts[i][k2 + 4] = linePart[0];
					idx = nextIdx[0];
				}
				// Clear the lines left over
				for (; k2 < 3; k2++) {
					QuestOrderScreen.questTexts[i][k2 + 4] = "";
				}
			} else {
				for (int k = 0; k < 3; k++) {
					QuestOrderScreen.questTexts[i][k + 4] = "";
				}
			}
		}
	}

	public static boolean isReady(){
		return isPaused;
	}

	public static int getLastMode(){
		return lastMode;
	}

	private static void runState(int mode) {

		while (true) {
			requestCode = mode;
			step = 0;
			lastFlag = 0;
			frameCounter = 0;
			lastState = 0;
			attempts = 0;

			if (mode == 0) {
				if (checksumValid) {
					requestCode = 320;
					break;
				} else {

					FieldMap.setAutoPlay(true);

					if (currentScene == 1
							|| currentScene == 43
							|| currentScene == 210) {
						byte[] tmp = new byte[4];
						Util.readRecord(tmp,
								18, 4);
						int tutoAddNum_val = ByteUtils.readInt(tmp, 0);
						PartyData.advanceSlot(tutoAddNum_val);
					}

					// Only the scenes not listed below reset the busy flag and check the pending state
					if (currentScene == 12 || currentScene == 30 || currentScene == 82 || currentScene == 111 || currentScene == 112 ||
						currentScene == 121 || currentScene == 50 || currentScene == 55 || currentScene == 201) {
					} else if ( currentScene == 80 || currentScene == 43 || currentScene == 40 ||
								currentScene == 70 || currentScene == 71 || currentScene == 72 || currentScene == 75 || currentScene == 84 ||
								currentScene == 13 || currentScene == 238) {
					} else if ( currentScene == 64 || currentScene == 65 || currentScene == 66 || currentScene == 68 ||
								currentScene == 262 || currentScene == 263 || currentScene == 320 || currentScene == 321 ||
								currentScene == 370 || currentScene == 331 || currentScene == 351) {
					} else if ( currentScene == 233 || currentScene == 240 ||
								currentScene == 242 || FieldMap.isRunning() && !(currentScene == 61 || currentScene == 62 || currentScene == 63) ||
								currentScene == 6 && isBusy) {
					} else {
						if (busy) {
							ActorRegistry.reset(0);
							busy = false;
						}
						if (ActorRegistry.isPending() && ActorRegistry.debugFlag) {
							requestCode = 90;
							break;
						}
					}
				}

				response = null;
				requestCode = 0;
				dialogType = 0;
				for (int i = 0; i < 12; i++)
					labels[i] = "";
				lineCount = 0;

				ByteUtils.collectGarbage();
				// the HUD labels setScene kept
				Util.setLabels(savedSlotA, savedSlotB);
				Util.showHud(1);

				switch (currentScene) {
				case 6:
				case 7:
				case 8:
				case 17:

					if (ActorRegistry.renameMode == 0 && currentScene == 6) {
						BattleCommands.messageArgs[0] = "";
						BattleCommands.messageArgs[0] += ActorRegistry.names[QuestOrderScreen.selectedArea];
						BattleCommands.show(BattleCommands.getMessage(15));
					} else {
						BattleCommands.clear();
						if (QuestOrderScreen.battleType == 0
								&& currentScene != 6) {
							BattleCommands.show(BattleCommands.getMessage(11));
						}
						if (currentScene == 17 && ActorRegistry.noticePending != 0) {
							ActorRegistry.noticePending = 0;
							FieldMap.checkOption(0, 52, 1);
						}
					}
					ActorRegistry.redraw = true;
					break;

				case 3:
					BattleCommands.clear();
					BattleCommands.showMessage(565, 0, 0);
					break;

				case 4:
					BattleCommands.clear();
					BattleCommands.showMessage(566, 0, 0);
					break;

				case 241:
					if (visitState == 0) {
						BattleCommands.setOptions(1902, 1954, 1953);
						BattleCommands.showMessage(1925, 1963, 0);
					} else if (visitState == 2) {
						BattleCommands.reset();
						BattleCommands.show(BattleCommands.getMessage(6));
					}
					break;

				case 233:
				case 237:
				case 240:
				case 242:
					if (visitState == 0) {
						boolean tempDebug = ActorRegistry.debugFlag;
						if (currentScene == 237) {
							ActorRegistry.debugFlag = true;
							ShopState.clearItems();
							ShopState.clearSlots();
							ByteUtils.copyArray(PartyData.itemFlagsCopy, 0, PartyData.itemFlags, 0, 7);
						} else {
							ActorRegistry.debugFlag = false;
							FieldMap.resetState(tempDebug);
							Util.setLabels(0, 0);
						}
						ActorRegistry.redraw = true;
					}
					break;

				}

				return;
			}

			if (mode == 4) {
				requestCode = 7;
				return;
			}

			if (mode == 8) {
				if (ActorRegistry.partyCount == 0) {
					mode = 0;
					continue;
				} else {
					extraParams[0] = "";
					extraParams[1] = "";
					extraParams[2] = "";
					extraParams[0] += "&size=2";
					extraParams[1] += "&id1=";
					extraParams[2] += "&id2=";
					int last = ActorRegistry.partyCount - 1;
					for (int i = 0; i < last; i++) {
						extraParams[1] += ActorRegistry.party[i].character.kind;
						extraParams[1] += ",";
						extraParams[2] += ActorRegistry.party[i].character.index;
						extraParams[2] += ",";
					}
					extraParams[1] += ActorRegistry.party[last].character.kind;
					extraParams[2] += ActorRegistry.party[last].character.index;
				}
			} else if (mode == 30) {
				ActorRegistry.pairTable.compact();
				if (ActorRegistry.pairTable.size <= 0) {
					mode = 0;
					continue;
				} else {
					extraParams[0] = "";
					extraParams[1] = "";
					extraParams[2] = "";
					extraParams[0] += "&size=1";
					extraParams[1] += "&id1=";
					extraParams[2] += "&id2=";
					int last = ActorRegistry.pairTable.size - 1;
					for (int i = 0; i < last; i++) {
						extraParams[1] += ActorRegistry.pairTable.entries[i][0];
						extraParams[1] += ",";
						extraParams[2] += ActorRegistry.pairTable.entries[i][1];
						extraParams[2] += ",";
					}
					extraParams[1] += ActorRegistry.pairTable.entries[last][0];
					extraParams[2] += ActorRegistry.pairTable.entries[last][1];
				}
			} else if (mode == 36) {
				QuestOrderScreen.selectNextCharacter();
				if (ActorRegistry.pairTable.size <= 0) {
					QuestOrderScreen.reloadPortraits();
					if (ActorRegistry.savedStat2 != QuestOrderScreen.areaStatus[QuestOrderScreen.selectedArea][2]
							|| ActorRegistry.savedStat3 != QuestOrderScreen.areaStatus[QuestOrderScreen.selectedArea][3]) {
						if (currentScene == 210) {
							mode = 0;
						} else {
							mode = 17;
						}
					} else {
						mode = 0;
					}
					continue;
				} else {
					extraParams[0] = "";
					extraParams[1] = "";
					extraParams[2] = "";
					extraParams[0] += "&size=1";
					extraParams[1] += "&id1=";
					extraParams[2] += "&id2=";
					int last = ActorRegistry.pairTable.size - 1;
					for (int i = 0; i < last; i++) {
						extraParams[1] += ActorRegistry.pairTable.entries[i][0];
						extraParams[1] += ",";
						extraParams[2] += ActorRegistry.pairTable.entries[i][1];
						extraParams[2] += ",";
					}
					extraParams[1] += ActorRegistry.pairTable.entries[last][0];
					extraParams[2] += ActorRegistry.pairTable.entries[last][1];
					isBusy = false;
					Util.setLabels(
							0, 0);
				}
			} else if (mode == 160) {
				pendingResult = 0;
				pendingIndex = 0;
			} else if (mode == 503 && enableRetry) {
				SaveRecord bH = ActorRegistry.saveRecord;
				SaveRecord2 record = new SaveRecord2();
				try {
					record.fromString(ActorRegistry.purchaseFlow.getToken());
					bH.setKind(record.rank);
					bH.setFlags(record.flags);
					bH.setCount(record.score);
					bH.setName(record.name);
					bH.setCaption(record.path);
					bH.setTimestamp(record.timestamp);
					bH.setStatus(record.slot);
				} catch (Exception e) {
				}

				String text = ActorRegistry.purchaseFlow.getToken();
				if (bH.detail.compareTo(text) != 0) {
					bH.detail = text;
					bH.notifyChanged();
				}

				bH.setStatus(0);

				int kind = bH.kind;
				int code = bH.flags;
				int amount = bH.count;
				String title = bH.name;
				EventQueue.reset();
				if (kind == 0) {
					if (currentScene == 54) {
						MenuState.stock[MenuState.areaIndex][MenuState.pageIndex][4]--;
					}
					int tile = MapData.findTileIndex(
							BitUtil.categoryOf(code),
							BitUtil.getLow(code));

					if (tile != 65535) {
						EventQueue.enqueue(
								BitUtil.categoryOf(tile), BitUtil.getLow(tile),
								amount);
						EventQueue.process(ActorRegistry.tableA);
					} else {
						BitUtil.store(code, amount);
					}
				} else if (kind == 2) {
					Util.addRewards(amount);
				} else if (kind == 3) {
					Util.addTokens(amount);
				} else {
					if (currentScene == 54) {
						MenuState.stock[MenuState.areaIndex][MenuState.pageIndex][4]--;
					}
					int high = CharacterCode.highByte(code);
					int low = CharacterCode.lowByte(code);
					if (ActorRegistry.partyCount < PartyData
							.getSlotValue(0)) {
						ActorRegistry.party[ActorRegistry.partyCount] = ActorRegistry
								.createEntry(title, high,
										low);
						try {
							ActorRegistry.party[ActorRegistry.partyCount].image = Util
									.loadSprite(
											ServerUtil.loadMonsterImage(
													2, high,
													low));
						} catch (Exception e2) {
						}

						ServerUtil.setFlagFromIndexA(((ActorRegistry.partyCount += 1)) - 1);
						MenuState.cursor = -1;
					} else if (ActorRegistry.storageCount < PartyData
							.getSlotValue(2)) {
						ActorRegistry.storage[ActorRegistry.storageCount] = ActorRegistry
								.createEntry(title, high,
										low);
						ServerUtil.setFlagFromIndexB(((ActorRegistry.storageCount += 1)) - 1);
						MenuState.cursor = -2;
					}
				}
			}
			break;
		}

	}

	// Parse slot stats + descriptions
	private static void parseSlotStats(byte[] data) {

		int slot = ActorRegistry.slotOffset;
		int offset = 4;
		byte count = ByteUtils.readByte(data, 3);
		offset += count + 1 << 2;
		for (int i = 0; i < count; i++) {
			String converted;
			int textLength;
			int tmpHp, tmpMaxHp;
			textLength = ByteUtils.readShort(data, offset) & 0xffff;
			offset += 1;
			offset += 1;
			converted = ServerUtil.decodeUtf8(data, offset, textLength);
			offset += textLength;
			QuestOrderScreen.defeatCount[slot] = ByteUtils.readShort(data, offset) & 0xffff;
			offset += 2;
			QuestOrderScreen.foodCost[slot] = ByteUtils.readShort(data, offset) & 0xffff;
			offset += 2;
			QuestOrderScreen.gaugeMax[slot] = 0;
			QuestOrderScreen.gaugeValue[slot] = 0;
			for (int j = 0; j < 3; j++) {
				tmpMaxHp = ByteUtils.readInt(data, offset);
				offset += 4;
				tmpHp = ByteUtils.readInt(data, offset);
				offset += 4;
				if (tmpMaxHp > 0) {
					QuestOrderScreen.gaugeMax[slot] += tmpMaxHp;
				}
				if (tmpHp > 0) {
					QuestOrderScreen.gaugeValue[slot] += tmpHp;
				}
			}
			int k = 0;
			for (int idx = 0; k < 8 && idx != -1; k++) {
				QuestOrderScreen.questTexts[slot][k] = "";
				String tmp[] = new String[1];
				int tmpIdx[] = new int[1];
				Util.nextLine(converted, idx, tmp, tmpIdx);
				QuestOrderScreen.questTexts[slot][k] = tmp[0];
				idx = tmpIdx[0];
			}
			// Clear the lines left over
			for (; k < 8; k++) {
				QuestOrderScreen.questTexts[slot][k] = "";
			}
			QuestOrderScreen.rewardKind[slot] = 2;
			slot++;
		}
	}

	/**
	 * Rebuilds a buffer of static configuration strings, re-encoding every
	 * text with {@link DeviceInfo#encodeSjis}.
	 * Format:
	 * [0-12]   Fixed data (13 bytes)
	 * [13...]  6 Strings (each: 1 size byte + text bytes)
	 */
	private static byte[] rebuildHeader(byte[] data, int offset) {
		int newLength = 13;
		byte[] buffer = new byte[4];
		int sourcePtr = 13;
		for (int i = 0; i < 6; i++) {
			short textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
			newLength++;
			sourcePtr++;
			String rawStr = ServerUtil.decodeUtf8(data, sourcePtr, textLength);
			sourcePtr += textLength;
			ServerUtil.encodeSjis(rawStr);
			newLength += ServerUtil.encodeSjis(rawStr).length;
		}
		byte[] newData = new byte[newLength];
		ByteUtils.copyArray(newData, 0, data, 0, 13);
		sourcePtr = offset + 13;
		int targetPtr = 13;
		for (int j = 0; j < 6; j++) {
			short textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
			sourcePtr++;
			String rawStr = ServerUtil.decodeUtf8(data, sourcePtr, textLength);
			sourcePtr += textLength;
			byte[] encodedBytes = ServerUtil.encodeSjis(rawStr);
			int encodedLength = ServerUtil.encodeSjis(rawStr).length;
			Util.writeInt(buffer, 0, encodedLength);
			ByteUtils.copyArray(newData, targetPtr, buffer, 3, 1);
			targetPtr++;
			ByteUtils.copyArray(newData, targetPtr, encodedBytes, 0, encodedLength);
			targetPtr += encodedLength;
		}
		return newData;
	}


	/**
	 * Constructs a query parameter string from the used slots: a comma-separated
	 * index list, followed by each slot's data block encoded with encodeUrlSafe
	 * and appended with the key binary1, binary2, etc.
	 *
	 */
	public static String buildBinaryQuery() {
		byte[][] blocks = new byte[250][];
		int[] indices = new int[250];
		String query = "";
		int count = 0;
		for (int i = 0; i < 250; i++) {
			if (ActorRegistry.slotUsed[i])
				indices[count++] = i;
		}
		int j;
		for (j = 0; j < count - 1; j++) {
			query += indices[j];
			query += ",";
			blocks[j] = ActorRegistry.getSlotData(indices[j]);
		}

		query += indices[j];
		blocks[j] = ActorRegistry.getSlotData(indices[j]);

		for (int k = 0; k < count; k++) {
			query += "&binary" + (k + 1);
			query += "=";
			query += DialogManager.encodeUrlSafe(blocks[k]);
		}
		for (int k = 0; k < 250; k++) {
			blocks[k] = null;
		}
		return query;
	}

	private static void requestRuleAction(int mode) {
		if (step == 0) {
			if (mode == 0) {
				sendRequest("gethigharenarule",
						ServerUtil.encodeUtf8(ArenaBattle.query));
			} else if (mode == 1) {
				sendRequest("getnexthigharenarule",
						ServerUtil.encodeUtf8(ArenaBattle.query));
			}
			step++;
		} else if (step == 1) {
			if (handleResponse() == 2) {
				ArenaBattle.parseArenaInfo(response.getResponse(), mode);
				runState(0);
			}
		}
	}

  // Request and response steps for the dark quest and wanted-monster screens.
  // Each step sends its request first, then handles the reply once it has arrived.
  private static void requestDarkQuestInfo()
  {
    if (step == STEP_REQUEST)
    {
      ActorRegistry.progressTracker.begin();

      int[] list = new int[ActorRegistry.questCount];
      int k = 0;
      for (int i = 0; i < ActorRegistry.questCount; i++)
      {
        if (ActorRegistry.darkQuestFlags[i] != 0)
          list[(k++)] = i;
      }
      // pick one of the available quests at random (16.16 fixed point)
      k = Util.random(k << 16) / 65536;

      ActorRegistry.selectedQuestId = list[k];

      String ps = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1 + ServerUtil.buildStatsQuery() + "&seed=-1" + "&hr=" + PartyData.points;
      // The rank pair is saved at send time so that requestDarkQuestResult reports the same values
      // that went with this request, even if PartyData changes in between.
      ActorRegistry.savedRank = PartyData.points;
      ps = ps + "&battlerank=" + PartyData.battleRank;
      ActorRegistry.savedBattleRank = PartyData.battleRank;
      sendRequest("getdarkquestinfo", ServerUtil.encodeUtf8(ps));

      isBusy = false;
      step += 1;
    }
    else if ((step == STEP_WAIT) && (handleResponse() == 2)) {
      // len comes from the rewritten array, not from response.getResponseLength().
      byte[] decompressed = rewriteStrings(response.getResponse(), response.getResponseLength());
      int len = decompressed.length;
      // When loadDeckData rejects the reply, the stored dark quest data is left as it was and the
      // progress tracker is not ended.
      if (!loadDeckData(decompressed, false)) {
        runState(0);
      }
      else {
        ActorRegistry.darkQuestData = null;
        ActorRegistry.darkQuestData = decompressed;
        ActorRegistry.darkQuestDataLength = len;
        ActorRegistry.progressTracker.end();
        runState(36);
      }
    }
  }

  private static void requestDarkQuestResult()
  {
    if (step == STEP_REQUEST) {
      MonsterData monster = ActorRegistry.quests[0];

      String ps = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1 + ServerUtil.buildStatsQuery() + "&aid=" + ActorRegistry.selectedQuestId + "&judgetype=" + (int) monster.magicPower + "&no1=" + (int) ActorRegistry.quests[0].stats[0] + "&no2=" + (int) ActorRegistry.quests[0].stats[1] + "&no3=" + (int) ActorRegistry.quests[0].stats[2] + "&cid=" + (int) ActorRegistry.questCharacterIds[ActorRegistry.selectedQuestId] + "&hr=" + ActorRegistry.savedRank + "&battlerank=" + ActorRegistry.savedBattleRank;

      byte[] orbData = new byte[ActorRegistry.orbTable.size()];
      ActorRegistry.orbTable.writeTo(orbData, 0);

      // 221 bytes is 5 header bytes (a 4-byte id and a 1-byte pick count) plus 3 members of 72
      // bytes each: 26 stat and resistance shorts (52), the level (2), 4 single bytes, 4 skill
      // bytes and 5 trait pairs (10).
      byte[] partyBuffer = new byte[221];
      Util.writeInt(partyBuffer, 0, monster.id);

      Util.writeByte(partyBuffer, 4, QuestOrderScreen.memberCount);
      int k = 5;
      for (int m = 0; m < 3; ++m)
      {
        int[] slots = PartyData.typeTable[0];

        // Slots at or past memberCount are skipped without advancing k, so the unused tail of the
        // buffer stays zero.
        if (m >= QuestOrderScreen.memberCount)
          continue;
        PendingRequest member = ActorRegistry.monsterAt(slots[m]);

        Util.writeShort(partyBuffer, k, member.source.key()); k += 2;
        Util.writeShort(partyBuffer, k, member.source.maxHp); k += 2;
        Util.writeShort(partyBuffer, k, member.source.maxMp); k += 2;
        Util.writeShort(partyBuffer, k, member.source.attack); k += 2;
        Util.writeShort(partyBuffer, k, member.source.guard); k += 2;
        Util.writeShort(partyBuffer, k, member.source.agility); k += 2;

        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_1)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_2)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_3)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_4)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_5)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_6)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_7)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_8)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_9)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_10)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_11)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_12)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_13)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_14)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_15)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_16)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_17)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_18)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_19)); k += 2;
        Util.writeShort(partyBuffer, k, member.source.getFlag(ItemData.VALUE_20)); k += 2;

        Util.writeShort(partyBuffer, k, member.source.level); k += 2;
        Util.writeByte(partyBuffer, k, member.source.rank); k++;
        Util.writeByte(partyBuffer, k, member.source.seed); k++;
        Util.writeByte(partyBuffer, k, member.source.generation); k++;
        Util.writeByte(partyBuffer, k, member.source.grade); k++;
        for (int n = 0; n < 4; ++n) {
          Util.writeByte(partyBuffer, k, member.source.equipped[n].getIndex()); k++;
        }
        for (int n = 0; n < 5; ++n) {
          int category = -1;
          int index = -1;
          int encoded = member.source.recentIds[n];

          // An empty trait slot (-1) is sent as category -1 and index -1.
          if (encoded != -1) {
            category = BitUtil.categoryOf(encoded);
            index = BitUtil.indexOf(encoded);
          }

          Util.writeByte(partyBuffer, k, category); k++;
          Util.writeByte(partyBuffer, k, index); k++;
        }

        ps = ps + "&binary=";
        ps = ps + encodeUrlSafe(partyBuffer);
      }

      ps = ps + "&orb=";

      sendRequest("getdarkquestresult", ServerUtil.encodeUtf8(ps + encodeUrlSafe(orbData)));

      step += 1;
    }
    else if ((step == STEP_WAIT) && (handleResponse() == 2))
    {
      buildSingleEntryPacket(response.getResponse(), response.getResponseLength(), ActorRegistry.selectedQuestId);

      runState(0);
    }
  }

  private static void requestWantedInfo()
  {
    if (step == STEP_REQUEST)
    {
      String ps = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1 + ServerUtil.buildStatsQuery();

      sendRequest("getwantedinfo", ServerUtil.encodeUtf8(ps));

      isBusy = false;
      step += 1;
      return;
    }
    if ((step == STEP_WAIT) && (handleResponse() == 2)) {
      byte[] decompressed = response.getResponse();
      response.getResponseLength();

      // The wanted cursor is reset before the count is read, whether or not any entries arrive.
      PartyData.wantedIndex = 0;

      ActorRegistry.wantedData = null;
      // The record count is a short at byte 3 of the raw reply. When it is 0 or less, wantedData
      // stays null and the mode is not changed.
      ActorRegistry.wantedCount = ByteUtils.readShort(decompressed, 3);

      if (ActorRegistry.wantedCount > 0) {
        decompressed = rebuildRecords(decompressed, 0);
        // These offsets apply to the buffer returned by rebuildRecords, not to the raw reply:
        // begin time at 12, end time at 16, serial at 20, and record data from 24.
        ActorRegistry.wantedBeginTime = ByteUtils.readInt(decompressed, 12);
        ActorRegistry.wantedEndTime = ByteUtils.readInt(decompressed, 16);
        ActorRegistry.wantedSerial = ByteUtils.readInt(decompressed, 20);
        // findDataEnd returns an end offset, so 24 is subtracted to get a length. For example, an
        // end of 124 copies 100 bytes.
        ActorRegistry.wantedDataLength = (findDataEnd(decompressed, 24) - 24);
        ActorRegistry.wantedData = new byte[ActorRegistry.wantedDataLength];
        ByteUtils.copyArray(ActorRegistry.wantedData, 0, decompressed, 24, ActorRegistry.wantedDataLength);
        ActorRegistry.markDirty(39);
      }
      runState(0);
    }
  }

  private static void requestWantedMyInfo()
  {
    if (step == STEP_REQUEST) {
      String ps = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1 + ServerUtil.buildStatsQuery() + "&hr=" + PartyData.points + "&type=" + (int) ActorRegistry.wantedType + "&no=" + (int) ActorRegistry.wantedNo;

      sendRequest("getwantedmyinfo", ServerUtil.encodeUtf8(ps));

      isBusy = false;
      step += 1;
    }
    else if ((step == STEP_WAIT) && (handleResponse() == 2)) {
      byte[] decompressed = response.getResponse();
      response.getResponseLength();

      // After rebuildHeader, the serial is a 4-byte int at offset 3 and the payload starts at 7.
      // For example, a 50-byte buffer leaves 43 bytes of wanted data.
      decompressed = rebuildHeader(decompressed, 0);

      int len = decompressed.length;
      // wantedCount is cleared here even though wantedData is filled below.
      ActorRegistry.wantedCount = 0;
      ActorRegistry.wantedSerial = ByteUtils.readInt(decompressed, 3);

      ActorRegistry.wantedData = new byte[len - 7];
      ByteUtils.copyArray(ActorRegistry.wantedData, 0, decompressed, 7, len - 7);
      ActorRegistry.wantedDataLength = (len - 7);

      parseHeader(ActorRegistry.wantedData, false);

      runState(0);
    }
  }

    public DialogManager() {
        currentState = 0;
        subStep = 0;
        configModeFlag = false;
        selectedEntry = -1;
        version = -1;
        battleState = new SlotBuffer();
        intentFlag = 0;
        All_synch_flag = false;
        receivedData = null;
        itemCount = 0;
        lastEntryId = -1;
        currentEntryId = -1;
        // No sync phase runs until a flow arms one (request 510 sets waitPhase and arenaState to
        // 0); while one is not -1, processState advances no request.
        waitPhase = -1;
        bodyOffset = -1;
        arenaState = -1;
        // No flow runs and no dialog is open.
        requestCode = 0;
        dialogType = 0;
        // The dialogs' texts, by the index the handlers show; the dialog type decides the buttons
        // (1 quit, 2 retry or quit, 7 quit after the notice, 8 back, 9 buy or quit).
        messages = new String[36];
        java.util.Arrays.fill(messages, "");
        messages[0] = "通信に失敗しました。\n再接続しますか？";
        messages[1] = "不正なデータを受信しました。\nアプリを終了します。";
        messages[4] = "サーバーからのお知らせがあります。";
        messages[6] = "サーバーでエラーが発生しました。\nアプリを終了します。";
        messages[7] = "通信が許可されていません。\nアプリを終了します。";
        messages[11] = "通信エラーが発生しました。\n再接続しますか？";
        messages[12] = "データの読み込みに失敗しました。\n再接続しますか？";
        messages[14] = "このクエストの受付は終了しました。";
        messages[15] = "対戦相手が見つかりませんでした。";
        messages[16] = "購入を確認できませんでした。\n再接続しますか？";
        messages[33] = "課金サービスに接続できませんでした。\nアプリを終了します。";
        messages[34] = "製品版の購入を確認できませんでした。\n購入しますか？";
        messages[35] = "ただいまメンテナンス中です。\nしばらくしてからもう一度お試しください。";
    }

    private static void requestWantedQuestResult() {
        if (step == 0) {
            if (ActorRegistry.isTrialVersion()) {
                setMessage(1, "体験版ではご利用になれません。", null);
                return;
            }
            String query =
                    "uid=" + ServerUtil.getDeviceKey()
                            + "&osver=" + ServerUtil.getOsVersion()
                            + "&modelid=" + ServerUtil.getDeviceModel()
                            + "&binid=" + ServerUtil.getSecondaryKey()
                            + "&appver=" + ServerUtil.getSessionId()
                            + "&gp=1"
                            + ServerUtil.buildStatsQuery();
            if (PartyData.turnDone != 3 && currentEntryId != -1) {
                query += "&no=" + 4;
                long entryId = (long)currentEntryId;
                if (entryId < 0L) {
                    entryId += 4294967296L;
                }
                query += "&entryid=" + entryId;
            } else {
                query += "&no=" + (ActorRegistry.currentP + 1);
                long entryId = ActorRegistry.currentEntityId;
                if (entryId < 0L) {
                    entryId += 4294967296L;
                }
                query += "&entryid=" + entryId;
            }
            query += "&block=" + buildBinaryQuery();
            sendRequest("getwantedquestresult", ServerUtil.encodeUtf8(query));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                byte[] resp = response.getResponse();
                response.getResponseLength();
                ActorRegistry.closeConnection();
                if (resp[2] == 10) {
                    ActorRegistry.currentFB = currentEntryId;
                    currentEntryId = -1;
                    ActorRegistry.setEventFlag(39);
                    ActorRegistry.setEventFlag(5);
                    ActorRegistry.setEventFlag(16);
                } else if (resp[2] != 11) {
                    if (resp[3] == 2) {
                        BattleSetup.beginQuest(false, true, true);
                    } else if (resp[3] == 4) {
                        ActorRegistry.currentFB = ActorRegistry.currentEntityId;
                    } else {
                        // 受信データの名前をShift_JISに変換しながら詰め直す
                        int dataEnd = getDataEnd(resp);
                        byte[] saveData = new byte[411];
                        int pos = packWantedData(resp, dataEnd, saveData);
                        if (pos >= 0) {
                            ActorRegistry.currentP++;
                            // the result record BattleSetup's state 0 checks (byte 0 the result code)
                            ActorRegistry.pendingBuffer = saveData;
                            ActorRegistry.pendingLength = dataEnd - 3;
                            SparseTable savedSparse = ActorRegistry.savedOrbTable;
                            savedSparse.clear();
                            if (pos + 3 - dataEnd >= 2 && fits(resp, dataEnd, 2)) {
                                short sparseSize = ByteUtils.readShort(resp, dataEnd);
                                dataEnd += 2;
                                if (sparseSize > 0) {
                                    savedSparse.readFrom(resp, dataEnd);
                                }
                            }
                            ActorRegistry.setEventFlag(39);
                        }
                    }
                }
                runState(0);
            }
        }
    }

    private static boolean fits(byte[] buf, int pos, int len) {
        return pos >= 0 && len >= 0 && pos <= buf.length - len;
    }

    private static int packWantedData(byte[] resp, int dataEnd, byte[] saveData) {
        if (resp.length < 13 || dataEnd > resp.length) {
            return -1;
        }
        byte[] sizeBuf = new byte[4];
        ByteUtils.copyArray(saveData, 0, resp, 3, 9);
        short nameLength = ByteUtils.readUnsignedByte(resp, 12);
        int offset = 13;
        if (!fits(resp, offset, nameLength)) {
            return -1;
        }
        String nameStr = ServerUtil.decodeUtf8(resp, offset, nameLength);
        offset += nameLength;
        byte[] nameBytes = ServerUtil.encodeSjis(nameStr);
        int nameSjisLen = ServerUtil.encodeSjis(nameStr).length;
        if (!fits(saveData, 9, 1 + nameSjisLen)) {
            return -1;
        }
        Util.writeByte(sizeBuf, 0, nameSjisLen);
        ByteUtils.copyArray(saveData, 9, sizeBuf, 0, 1);
        int pos = 10;
        ByteUtils.copyArray(saveData, pos, nameBytes, 0, nameSjisLen);
        pos += nameSjisLen;
        for (int n = 0; n < 2; n++) {
            if (!fits(resp, offset, 1)) {
                return -1;
            }
            nameLength = ByteUtils.readUnsignedByte(resp, offset);
            offset += 1;
            if (!fits(resp, offset, nameLength)) {
                return -1;
            }
            nameStr = ServerUtil.decodeUtf8(resp, offset, nameLength);
            offset += nameLength;
            nameBytes = ServerUtil.encodeSjis(nameStr);
            nameSjisLen = ServerUtil.encodeSjis(nameStr).length;
            if (!fits(saveData, pos, 1 + nameSjisLen)) {
                return -1;
            }
            Util.writeByte(sizeBuf, 0, nameSjisLen);
            ByteUtils.copyArray(saveData, pos, sizeBuf, 0, 1);
            pos += 1;
            ByteUtils.copyArray(saveData, pos, nameBytes, 0, nameSjisLen);
            pos += nameSjisLen;
        }
        for (int n = 0; n < 2; n++) {
            if (!fits(saveData, pos, 90) || !fits(resp, offset, 90)) {
                return -1;
            }
            ByteUtils.copyArray(saveData, pos, resp, offset, 90);
            pos += 90;
            offset += 90;
            if (!fits(resp, offset, 1)) {
                return -1;
            }
            nameLength = ByteUtils.readUnsignedByte(resp, offset);
            offset += 1;
            if (!fits(resp, offset, nameLength)) {
                return -1;
            }
            nameStr = ServerUtil.decodeUtf8(resp, offset, nameLength);
            offset += nameLength;
            nameBytes = ServerUtil.encodeSjis(nameStr);
            nameSjisLen = ServerUtil.encodeSjis(nameStr).length;
            if (!fits(saveData, pos, 1 + nameSjisLen)) {
                return -1;
            }
            Util.writeByte(sizeBuf, 0, nameSjisLen);
            ByteUtils.copyArray(saveData, pos, sizeBuf, 0, 1);
            pos += 1;
            ByteUtils.copyArray(saveData, pos, nameBytes, 0, nameSjisLen);
            pos += nameSjisLen;
        }
        int remaining = dataEnd - offset;
        if (!fits(resp, offset, remaining) || !fits(saveData, pos, remaining)) {
            return -1;
        }
        ByteUtils.copyArray(saveData, pos, resp, offset, remaining);
        pos += remaining;
        return pos;
    }

    private static void entryWantedTeam() {
        if (step == 0) {
            SparseTable actorSparse = ActorRegistry.orbTable;
            byte[] sparseData = new byte[actorSparse.size()];
            actorSparse.writeTo(sparseData, 0);
            String teamData = "uid=" + ServerUtil.getDeviceKey()
                            + "&osver=" + ServerUtil.getOsVersion()
                            + "&modelid=" + ServerUtil.getDeviceModel()
                            + "&binid=" + ServerUtil.getSecondaryKey()
                            + "&appver=" + ServerUtil.getSessionId()
                            + "&gp=1"
                            + ServerUtil.buildStatsQuery();
            teamData += "&hr=";
            teamData += PartyData.points;
            teamData += "&type=";
            teamData += (int)ActorRegistry.wantedType;
            teamData += "&no=";
            teamData += (int)ActorRegistry.wantedNo;
            teamData += "&uniquekey=";
            teamData += uniqueKey;
            byte[] binaryTeam = buildTeamPayload();
            teamData += "&binary=";
            teamData += encodeUrlSafe(binaryTeam);
            for (int i = 0; i < BattleSetup.selectedCount; i++) {
                int memberIndex = PartyData.faceRank[i];
                ActorRegistry.party[memberIndex].state = 2;
                ServerUtil.setFlagFromIndexA(memberIndex);
            }
            ActorRegistry.entryRank = PartyData.points;
            ActorRegistry.entryPoints = PartyData.rankPoints;
            PartyData.turnDone = 3;
            ActorRegistry.setEventFlag(39);
            teamData += "&block=";
            teamData += buildBinaryQuery();
            teamData += "&orb=";
            teamData += encodeUrlSafe(sparseData);
            sendRequest("wantedteamentry", ServerUtil.encodeUtf8(teamData));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                ActorRegistry.closeConnection();
                runState(0);
            }
        }
    }

    private static void requestWantedTeam() {
        if (step == 0) {
            SparseTable actorSparse = ActorRegistry.orbTable;
            byte[] sparseData = new byte[actorSparse.size()];
            actorSparse.writeTo(sparseData, 0);
            String entryData = "uid=" + ServerUtil.getDeviceKey()
                            + "&osver=" + ServerUtil.getOsVersion()
                            + "&modelid=" + ServerUtil.getDeviceModel()
                            + "&binid=" + ServerUtil.getSecondaryKey()
                            + "&appver=" + ServerUtil.getSessionId()
                            + "&gp=1"
                            + ServerUtil.buildStatsQuery();
            long entryId = ActorRegistry.currentEntityId;
            if (entryId < 0L) {
                entryId += 4294967296L;
            }
            entryData += "&entryid=";
            entryData += entryId;
            entryData += "&hr=";
            entryData += PartyData.points;
            BattleSetup.pageIndex = Util.randomRange(0, 2147483646);
            entryData += "&seed=";
            entryData += BattleSetup.pageIndex;
            byte[] binaryTeam = buildTeamPayload();
            entryData += "&binary=";
            entryData += encodeUrlSafe(binaryTeam);
            entryData += "&orb=";
            entryData += encodeUrlSafe(sparseData);
            sendRequest("getwantedteam", ServerUtil.encodeUtf8(entryData));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                byte[] tempBuf = new byte[8];
                byte[] resp = response.getResponse();
                int respLength = response.getResponseLength();
                int entryTimeH = ByteUtils.readInt(resp, 3);
                int entryTimeL = ByteUtils.readInt(resp, 7);
                if (PartyData.stamina == PartyData.getSlotValue(1)) {
                    PartyData.recoverStart = Util.toMinutes(entryTimeH, entryTimeL);
                }
                ByteUtils.copyArray(tempBuf, 0, resp, 3, 8);
                GameHelper.decodeBlock(tempBuf);
                configModeFlag = shouldUpdate(tempBuf);

                if (Util.toMinutes(entryTimeH, entryTimeL)
                        <= Util.toMinutes(ActorRegistry.limitHigh, ActorRegistry.limitLow)
                        && resp[2] != 10) {
                    int dataEnd = getDataEndAlt(resp);
                    packSaveData(resp, dataEnd);
                    SparseTable actorSavedSparse = ActorRegistry.savedOrbTable;
                    actorSavedSparse.clear();
                    if (respLength - dataEnd >= 2) {
                        short sparseSize = ByteUtils.readShort(resp, dataEnd);
                        dataEnd += 2;
                        if (sparseSize > 0) {
                            actorSavedSparse.readFrom(resp, dataEnd);
                        }
                    }
                } else {
                    BattleSetup.resetSelection();
                    ActorRegistry.setEventFlag(39);
                    FieldMap.flagBits |= 0x01;
                    FieldMap.checkOption(0, 52, 1);
                    FieldMap.flagBits &= 0x00;
                }
                runState(0);
            }
        }
    }

    // 参加チームの名前と能力値をバイナリに詰める
    private static byte[] buildTeamPayload() {
        byte[] buf = new byte[417];
        // the wanted team BattleSetup chose: its slots and their values
        int[] dVals = PartyData.faceRank;
        int[] eVals = PartyData.hairRank;
        int len = 0;
        for (int i = 0; i < 3; i++) {
            if (i < BattleSetup.selectedCount) {
                PendingRequest pm = ActorRegistry.monsterAt(dVals[i]);
                int nameLen = ServerUtil.encodeUtf8(pm.text).length;
                byte[] nameBytes = ServerUtil.encodeUtf8(pm.text);
                Util.writeByte(buf, len, nameLen); // データを突っ込む
                len += 1;
                for (int a = 0; a < nameLen; a++) {
                    Util.writeByte(buf, len, nameBytes[a]);
                    len += 1;
                }
                continue;
            }
            Util.writeByte(buf, len, 0);
            len += 1;
        }
        for (int j = 0; j < 3; j++) {
            if (j < BattleSetup.selectedCount) {
                PendingRequest pm = ActorRegistry.monsterAt(dVals[j]);
                Util.writeShort(buf, len, pm.source.kind);
                len += 2;
                Util.writeShort(buf, len, pm.source.index);
                len += 2;
                Util.writeShort(buf, len, pm.source.level);
                len += 2;
                Util.writeShort(buf, len, pm.source.expGained);
                len += 2;
                Util.writeShort(buf, len, pm.source.maxHp);
                len += 2;
                Util.writeShort(buf, len, pm.source.attack);

                len += 2;
                Util.writeShort(buf, len, pm.source.guard);
                len += 2;
                Util.writeShort(buf, len, pm.source.agility);
                len += 2;
                Util.writeShort(buf, len, pm.source.intelligence);
                len += 2;
                for (int a = 0; a < 4; a++) {
                    Util.writeShort(buf, len, pm.source.equipped[a].getIndex());
                    len += 2;
                }
                Util.writeShort(buf, len, pm.source.getFlag(Resist.FIRE));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.ICE));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.WIND));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.EXPLOSION));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.LIGHTNING));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.DARKNESS));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.DEATH));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.POISON));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.PARALYSIS));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.SLEEP));
                len += 2;

                Util.writeShort(buf, len, pm.source.getFlag(Resist.CONFUSION));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.CURSE));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.SEAL));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.DRAIN));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.BLIND));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.STUN));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.FREEZE));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.BURN));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.FALL));
                len += 2;
                Util.writeShort(buf, len, pm.source.getFlag(Resist.DAZE));
                len += 2;

                Util.writeShort(buf, len, pm.source.grade);
                len += 2;
                Util.writeShort(buf, len, eVals[j]);
                len += 2;
                for (int a = 0; a < 5; a++) {
                    int equip = pm.source.recentIds[a];
                    int itemId;
                    int itemStatus;
                    if (equip != -1) {
                        itemId = BitUtil.categoryOf(equip);
                        itemStatus = BitUtil.getLow(equip);
                    } else {
                        itemStatus = -1;
                        itemId = -1;
                    }
                    Util.writeShort(buf, len, itemId);
                    len += 2;
                    Util.writeShort(buf, len, itemStatus);
                    len += 2;
                }
            } else {
                for (int k = 0; k < 45; k++) {
                    Util.writeShort(buf, len, 65535);
                    len += 2;
                }
            }
        }
        return buf;
    }

    private static void requestQuestResult() {
        if (step == 0) {
            MonsterData md = ActorRegistry.monsterData[QuestOrderScreen.questIndex];
            String query = "uid=" + ServerUtil.getDeviceKey()
                    + "&osver=" + ServerUtil.getOsVersion()
                    + "&modelid=" + ServerUtil.getDeviceModel()
                    + "&binid=" + ServerUtil.getSecondaryKey()
                    + "&appver=" + ServerUtil.getSessionId()
                    + "&gp=1"
                    + ServerUtil.buildStatsQuery();
            query += "&aid=";
            query += QuestOrderScreen.selectedArea;
            query += "&pid=";
            query += (int)md.pid;
            query += "&judgeid=";
            query += (int)md.judgeId;
            query += "&cid=";
            query += (int)ActorRegistry.characterIds[QuestOrderScreen.selectedArea];

            byte[] binary = new byte[221];
            SparseTable actorSparse = ActorRegistry.orbTable;
            byte[] sparseData = new byte[actorSparse.size()];
            actorSparse.writeTo(sparseData, 0);
            Util.writeInt(binary, 0, md.uniqueId);
            Util.writeByte(binary, 4, QuestOrderScreen.memberCount);
            int[] memberIndices = PartyData.typeTable[0];
            int offset = 5;
            for (int i = 0; i < 3; i++) {
                if (i < QuestOrderScreen.memberCount) {
                    PendingRequest pm = ActorRegistry.monsterAt(memberIndices[i]);
                    Util.writeShort(binary, offset, pm.source.maxHp);
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.maxMp);
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.attack);
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.guard);
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.agility);
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.intelligence);
                    offset += 2;

                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.FIRE));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.ICE));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.WIND));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.EXPLOSION));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.LIGHTNING));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.DARKNESS));
                    offset += 2;

                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.DEATH));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.POISON));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.PARALYSIS));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.SLEEP));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.CONFUSION));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.CURSE));
                    offset += 2;

                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.SEAL));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.DRAIN));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.BLIND));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.STUN));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.FREEZE));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.BURN));
                    offset += 2;

                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.FALL));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.getFlag(Resist.DAZE));
                    offset += 2;
                    Util.writeShort(binary, offset, pm.source.grade);
                    offset += 2;
                    Util.writeByte(binary, offset, pm.source.rank);
                    offset += 1;
                    Util.writeByte(binary, offset, pm.source.seed);
                    offset += 1;
                    Util.writeByte(binary, offset, pm.source.kind);
                    offset += 1;
                    Util.writeByte(binary, offset, pm.source.index);
                    offset += 1;

                    for (int a = 0; a < 4; a++) {
                        Util.writeByte(binary, offset, pm.source.equipped[a].getIndex());
                        offset += 1;
                    }
                    for (int a = 0; a < 5; a++) {
                        int itemId = -1;
                        int sta = -1;
                        if (pm.source.recentIds[a] != -1) {
                            itemId = BitUtil.categoryOf(pm.source.recentIds[a]);
                            sta = BitUtil.getLow(pm.source.recentIds[a]);
                        }
                        Util.writeByte(binary, offset, itemId);
                        offset += 1;
                        Util.writeByte(binary, offset, sta);
                        offset += 1;
                    }

                    query += "&binary=";
                    query += encodeUrlSafe(binary);
                }
            }
            query += "&orb=";
            query += encodeUrlSafe(sparseData);
            sendRequest("getquestresult", ServerUtil.encodeUtf8(query));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                buildMultiEntryPacket(response.getResponse(), response.getResponseLength(), QuestOrderScreen.selectedArea, QuestOrderScreen.questIndex);
                runState(0);
            }
        }
    }

    /*
     * Static state machine. Each request method sends in step 0, then in step 1 polls handleResponse
     * until it returns 2 and moves on with runState.
     */
    // writes the departure record of the current entry into the first free record slot
    private static void saveTitleResponse() {
        if (/*current*/ step == 0) {
            // record slots, per-slot record sizes and the record being written
            byte[] header = new byte[29];
            byte[] sizeList = new byte[58];
            byte[] dataBlock = new byte[411];

            int[] indices = PartyData.typeTable[0];
            // read the stored date and time into the head of the record
            Util.readRecord(dataBlock, 0x12, 8);

            // copy the current record table out of the save data
            ByteUtils.copyArray(header, 0, ActorRegistry.facilityData, 0, 29);
            ByteUtils.copyArray(sizeList, 0, ActorRegistry.facilityData, 29, 58);

            int i = 0;
            while (i < 29) {
                MonsterData character = ActorRegistry.quests[QuestOrderScreen.questIndex];
                if (header[i] == 0) {
                    if (character.registeredSlot != -1) {
                        // first party slot accepted by the entry, 0 if none
                        int selectedIndex = 0;
                        int j = 0;
                        while (j < QuestOrderScreen.memberCount) {
                            // selectedIndex stays 0 both when member 0 matches and when none does.
                            if (QuestOrderScreen.canEquip(ActorRegistry.party[indices[j]].character)) {
                                selectedIndex = j;
                                break;
                            }
                            j++;
                        }
                        // update persistent per-character slot record
                        Util.writeShort(ActorRegistry.slotBuffer, i * 7 + 0, character.agility);
                        Util.writeShort(ActorRegistry.slotBuffer, i * 7 + 2, character.intellect);
                        Util.writeShort(ActorRegistry.slotBuffer, i * 7 + 4, character.luck);
                        // party slot index
                        Util.writeByte(ActorRegistry.slotBuffer, i * 7 + 6, selectedIndex);

                        ActorRegistry.markDirty(39);
                        header[i] = 5;
                    } else {
                        // sync the stored slot record with the entry where it changed
                        short itemType = ByteUtils.readShort(ActorRegistry.slotBuffer, i * 7 + 0);
                        short gold = ByteUtils.readShort(ActorRegistry.slotBuffer, i * 7 + 2);
                        short partySlot = ByteUtils.readShort(ActorRegistry.slotBuffer, i * 7 + 4);

                        boolean changed = false;
                        if (itemType != character.agility) {
                            Util.writeShort(ActorRegistry.slotBuffer, i * 7 + 0, character.agility);
                            changed = true;
                        }
                        if (gold != character.intellect) {
                            Util.writeShort(ActorRegistry.slotBuffer, i * 7 + 2, character.intellect);
                            changed = true;
                        }

                        // luck is replaced by this area's kill count before the stored value is
                        // compared.
                        character.luck = (short) QuestOrderScreen.defeatCount[QuestOrderScreen.questIndex];
                        if (partySlot != character.luck) {
                            Util.writeShort(ActorRegistry.slotBuffer, i * 7 + 4, character.luck);
                            changed = true;
                        }

                        if (changed) {
                            ActorRegistry.markDirty(39);
                        }
                        header[i] = 2;
                    }

                    // read the stored date and time
                    int eventTime = ByteUtils.readInt(dataBlock, 0);
                    int slotExtra = ByteUtils.readInt(dataBlock, 4);

                    // The stored time is in hhmm form, so 1345 gives 13 hours and 45 minutes.
                    int hours = slotExtra / 100;
                    int minutes = slotExtra % 100;

                    if (PartyData.stamina == PartyData.getSlotValue(1)) {
                        PartyData.recoverStart = Util.toMinutes(eventTime, slotExtra);
                    }

                    // advance in-game date/time then write scene block
                    int totalDays = Util.toDayNumber(eventTime / 10000, eventTime / 100 % 100, eventTime % 100);
                    int totalMinutes = hours * 60 + minutes;

                    int durationMinutes;
                    if (character.duration != 0) {
                        durationMinutes = character.duration;
                    } else {
                        durationMinutes = ActorRegistry.areaTravelTimes[QuestOrderScreen.selectedArea];
                    }
                    // Page 1 halves the travel time and page 2 makes it zero. Both happen before
                    // the current time is added.
                    if (QuestOrderScreen.pageIndex == 1) {
                        durationMinutes /= 2;
                        GameHelper.addDrinks(-1);
                    } else if (QuestOrderScreen.pageIndex == 2) {
                        GameHelper.addDrinks(-2);
                        durationMinutes = 0;
                    }
                    durationMinutes += totalMinutes;
                    // Whole days carry into the day count and the rest stays as minutes of the
                    // day. For 13:45 (825 minutes) plus a 700-minute trip, 1525 gives one more day
                    // and 85 minutes.
                    totalDays += durationMinutes / 1440;
                    durationMinutes = durationMinutes % 1440;

                    // The record holds a day count and minutes of the day, not the date and hhmm
                    // form read into the head of the block.
                    Util.writeInt(dataBlock, 0, totalDays);
                    Util.writeInt(dataBlock, 4, durationMinutes);
                    Util.writeInt(dataBlock, 8, character.id);
                    Util.writeInt(dataBlock, 12, character.teamId);
                    Util.writeInt(dataBlock, 16, character.param);
                    Util.writeByte(dataBlock, 20, character.attr);
                    Util.writeShort(dataBlock, 21, character.button_id);
                    Util.writeShort(dataBlock, 23, character.max_distance);
                    Util.writeByte(dataBlock, 25, QuestOrderScreen.memberCount);

                    // write the selected party entries and release them from the party table
                    int writePos = 26;
                    for (int t = 0; t < QuestOrderScreen.memberCount; t++) {
                        int partyIndex = PartyData.typeTable[0][t];
                        ActorRegistry.party[partyIndex].state = 1;
                        ActorRegistry.party[partyIndex].questSlot = QuestOrderScreen.pendingChanges;
                        Util.writeByte(dataBlock, writePos++, partyIndex);
                        Util.writeByte(dataBlock, writePos++, PartyData.colorTable[0][t]);
                        // mark entry as consumed
                        PartyData.typeTable[0][t] = 255;
                        PartyData.colorTable[0][t] = 255;
                        ServerUtil.setFlagFromIndexA(partyIndex);
                    }

                    // write area id, entry level and the length-prefixed name padded to 18 bytes
                    Util.writeByte(dataBlock, writePos++, QuestOrderScreen.selectedArea);
                    Util.writeShort(dataBlock, writePos, character.level);
                    writePos += 2;

                    // Names longer than 18 bytes are cut to 18 and shorter ones are padded with
                    // zeros.
                    byte[] nameBytes = ServerUtil.encodeSjis(character.description);
                    int nameLen = ServerUtil.encodeSjis(character.description).length;
                    Util.writeByte(dataBlock, writePos++, ServerUtil.encodeSjis(character.description).length);
                    for (int k = 0; k < 18; k++) {
                        if (k < nameLen) {
                            Util.writeByte(dataBlock, writePos++, nameBytes[k]);
                        } else {
                            Util.writeByte(dataBlock, writePos++, 0);
                        }
                    }
                    Util.writeShort(dataBlock, writePos, character.weight);
                    // store the record length for this slot
                    Util.writeShort(sizeList, i * 2, writePos + 2);

                    QuestOrderScreen.pendingChanges++;
                    // When stamina covers the cost, all of it is taken through Util.addStamina. Otherwise
                    // stamina is taken in full and the rest through Util.addTokens, so 30 against 50
                    // gives -30 and -20.
                    if (PartyData.stamina >= QuestOrderScreen.totalCost) {
                        Util.addStamina(-QuestOrderScreen.totalCost);
                    } else {
                        int diff = QuestOrderScreen.totalCost - PartyData.stamina;
                        Util.addStamina(-1 * PartyData.stamina);
                        Util.addTokens(-1 * diff);
                    }

                    // commit buffers back into the save data and mark dependent flags
                    ByteUtils.copyArray(ActorRegistry.facilityData, 87 + i * 411, dataBlock, 0, 411);
                    ByteUtils.copyArray(ActorRegistry.facilityData, 29, sizeList, 0, 58);
                    ByteUtils.copyArray(ActorRegistry.facilityData, 0, header, 0, 29);

                    // The high bit marks the level here. requestAreaQuestInfo masks it off with
                    // 0x7f.
                    ActorRegistry.questFlags[QuestOrderScreen.selectedArea][character.level] |= 0x80;

                    if (ActorRegistry.pendingActions[QuestOrderScreen.selectedArea] >= 0) {
                        ActorRegistry.markDirty(ActorRegistry.pendingActions[QuestOrderScreen.selectedArea]);
                    }
                    ActorRegistry.markDirty(37);
                    ServerUtil.setFlagFromIndexC(i);
                    ActorRegistry.markDirty(35);
                    // Only the first free slot is written. When all 29 are in use nothing is
                    // stored and the state still moves on.
                    break;
                } else {
                    i++;
                }
            }
            runState(/*next*/ 0);
        }
    }

    private static void requestAreaQuestInfo() {
        int i = QuestOrderScreen.selectedArea;
        int statusA;
        if (/*current*/ step == 0) {
            int partySlotsUsed = ActorRegistry.firstIndex - 1;
            String url_scene_save_cm = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String draft = url_scene_save_cm + "&aid=";
            String x = draft + i;

            String str_spell_url = "" + "&pid=";
            String str_item_url = "" + "&seed=";
            String str1 = "" + "&judgeid=";
            String tgtScene = "" + "&retry=";
            int sceneHeadToSave = 0;
            while (sceneHeadToSave < partySlotsUsed) {
                MonsterData character = ActorRegistry.quests[sceneHeadToSave];
                // Only the low seven bits count, so the 0x80 mark set in saveTitleResponse is
                // ignored.
                int typeElem = (ActorRegistry.questFlags[i][character.level] & 0x7f) == 1 ? 1 : 0;

                String strTmp = str_spell_url;
                str_spell_url = strTmp + (int) character.level;
                str_spell_url = str_spell_url + ",";
                String strTmp2 = str_item_url;
                str_item_url = strTmp2 + character.id;

                str_item_url = str_item_url + ",";
                String strTmp3 = str1;
                str1 = strTmp3 + (int) character.magicPower;
                str1 = str1 + ",";
                String strTmp4 = tgtScene;
                tgtScene = strTmp4 + typeElem;
                tgtScene = tgtScene + ",";
                sceneHeadToSave++;
            }
            // the last entry is appended without a trailing comma
            MonsterData lastChar = ActorRegistry.quests[sceneHeadToSave];
            int statusB = (ActorRegistry.questFlags[i][lastChar.level] & 0x7f) == 1 ? 1 : 0;
            statusA = statusB;
            String strTmp = str_spell_url;
            str_spell_url = strTmp + (int) lastChar.level;
            String strTmp2 = str_item_url;
            str_item_url = strTmp2 + lastChar.id;
            String strTmp3 = str1;
            str1 = strTmp3 + (int) lastChar.magicPower;
            String strTmp4 = tgtScene;
            tgtScene = strTmp4 + statusA;
            x = x + str_spell_url;
            x = x + str_item_url;
            x = x + str1;
            x = x + tgtScene;
            sendRequest("getareaquestinfo", ServerUtil.encodeUtf8(x));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                byte[] resp = response.getResponse();
                ActorRegistry.questData[QuestOrderScreen.selectedArea].areaInfo = resp;
                parseSlotNames(resp);
                // When bosses are present, state 11 fetches their info, and the area is marked
                // loaded only once that reply arrives.
                if (ActorRegistry.bossCount > 0) {
                    runState(11);
                } else {
                    ActorRegistry.questData[i].loaded = true;
                    ActorRegistry.pairTable.compact();
                    runState(/*next*/ 36);
                }
            }
        }
    }

    private static void requestBossQuestInfo() {
        int i = 0;
        if (step == 0) {
            String url_scene_save_cm = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String url_scene_save = url_scene_save_cm + "&aid=";
            String url_scene_save2 = url_scene_save + QuestOrderScreen.selectedArea;
            String str_spell_url = url_scene_save2 + "&pid=";
            for (int i2 = 0; i2 < ActorRegistry.bossCount; i2++) {
                // Boss entries follow the party entries, starting at firstIndex. Commas go only
                // between items, so a bossCount of 0 sends empty lists.
                str_spell_url = str_spell_url + (int) ActorRegistry.quests[ActorRegistry.firstIndex + i2].level;
                if (i2 + 1 != ActorRegistry.bossCount) {
                    str_spell_url = str_spell_url + ",";
                }
            }
            String str_spell_url2 = str_spell_url + "&bossteamid=";
            while (i < ActorRegistry.bossCount) {
                str_spell_url2 = str_spell_url2 + ActorRegistry.quests[ActorRegistry.firstIndex + i].teamId;
                if (i + 1 != ActorRegistry.bossCount) {
                    str_spell_url2 = str_spell_url2 + ",";
                }
                i++;
            }
            sendRequest("getbossquestinfo", ServerUtil.encodeUtf8(str_spell_url2));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            int i3 = QuestOrderScreen.selectedArea;
            byte[] resp = response.getResponse();
            parseSlotStats(resp);
            ActorRegistry.questData[i3].bossInfo = resp;
            ActorRegistry.questData[i3].loaded = true;
            ActorRegistry.pairTable.compact();
            runState(/*next*/ 36);
        }
    }

    private static void requestQuestStatus() {
        int i = 0;
        if (/*current*/ step == 0) {
            String url_scene_save_cm = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String url_scene_save_aid_qstate = "" + "&aid=";
            String url_scene_save_qt = "" + "&areaattainment=";
            int target = 0;
            for (int i2 = 0; i2 < ActorRegistry.areaCount; i2++) {
                if (ActorRegistry.areaFlags[i2] != 0) {
                    target++;
                }
                if ((ActorRegistry.areaBits & (1 << i2)) != 0) {
                    target++;
                }
            }
            int current = 0;
            while (i < ActorRegistry.areaCount) {
                if (ActorRegistry.areaFlags[i] != 0 || (ActorRegistry.areaBits & (1 << i)) != 0) {
                    current++;
                    url_scene_save_aid_qstate += i;
                    url_scene_save_qt += PartyData.slotCounts[i];
                    if (current == target) {
                        break;
                    }
                    url_scene_save_aid_qstate += ",";
                    url_scene_save_qt += ",";
                }
                i++;
            }
            // Areas 20, 21 and 22 are each added with a leading comma while no event is running.
            if (!FieldMap.isRunning()) {
                url_scene_save_aid_qstate += ",";
                url_scene_save_qt += ",";
                url_scene_save_aid_qstate += "20";
                url_scene_save_qt += PartyData.slotCounts[20];
            }
            if (!FieldMap.isRunning()) {
                url_scene_save_aid_qstate += ",";
                url_scene_save_qt += ",";
                url_scene_save_aid_qstate += "21";
                url_scene_save_qt += PartyData.slotCounts[21];
            }
            if (!FieldMap.isRunning()) {
                url_scene_save_aid_qstate += ",";
                url_scene_save_qt += ",";
                url_scene_save_aid_qstate += "22";
                url_scene_save_qt += PartyData.slotCounts[22];
            }
            String url_scene_save_cm2 = url_scene_save_cm + url_scene_save_aid_qstate;
            sendRequest("getquestnum", ServerUtil.encodeUtf8((url_scene_save_cm2 + url_scene_save_qt + "&hr=") + PartyData.points));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                byte[] resp = response.getResponse();
                byte[] data = new byte[8];
                int[][] spare_fields = new int[ActorRegistry.areaCount][4];
                // Bytes 3 to 10 carry the server date and time ints that are used after the area
                // data.
                ByteUtils.copyArray(data, 0, resp, 3, 8);
                // each area holds four counts followed by that many two-byte entries
                int scene_slot_bits = 12;
                for (int i2 = 0; i2 < ActorRegistry.areaCount; i2++) {
                    if (ActorRegistry.areaFlags[i2] != 0 || (ActorRegistry.areaBits & (1 << i2)) != 0) {
                        spare_fields[i2][0] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        spare_fields[i2][1] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        spare_fields[i2][2] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        spare_fields[i2][3] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        // After the four counts come one more byte and then two bytes per counted
                        // entry. Counts 1, 0, 2, 0 at bytes 13 to 16 move the next read to byte
                        // 24.
                        scene_slot_bits = scene_slot_bits + 1 + (spare_fields[i2][0] * 2) + (spare_fields[i2][1] * 2) + (spare_fields[i2][2] * 2) + (spare_fields[i2][3] * 2);
                        // Request code 17 refreshes the counts without marking areas changed.
                        // Otherwise a change in the third or fourth count marks the area.
                        if (requestCode != 17 && (spare_fields[i2][2] != QuestOrderScreen.areaStatus[i2][2] || spare_fields[i2][3] != QuestOrderScreen.areaStatus[i2][3])) {
                            ActorRegistry.markDirty(i2);
                        }
                        QuestOrderScreen.areaStatus[i2][0] = spare_fields[i2][0];
                        QuestOrderScreen.areaStatus[i2][1] = spare_fields[i2][1];
                        QuestOrderScreen.areaStatus[i2][2] = spare_fields[i2][2];
                        QuestOrderScreen.areaStatus[i2][3] = spare_fields[i2][3];
                    }
                }
                // Areas 20, 21 and 22 must be read in the same order and under the same event
                // check as they were added to the request.
                if (!FieldMap.isRunning()) {
                    byte b1 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b2 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b3 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b4 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    scene_slot_bits = scene_slot_bits + 1 + (b1 * 2) + (b2 * 2) + (b3 * 2) + (b4 * 2);
                    if (requestCode != 17 && (b3 != QuestOrderScreen.areaStatus[20][2] || b4 != QuestOrderScreen.areaStatus[20][3])) {
                        ActorRegistry.markDirty(20);
                    }
                    QuestOrderScreen.areaStatus[20][0] = b1;
                    QuestOrderScreen.areaStatus[20][1] = b2;
                    QuestOrderScreen.areaStatus[20][2] = b3;
                    QuestOrderScreen.areaStatus[20][3] = b4;
                }
                if (!FieldMap.isRunning()) {
                    byte b1 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b2 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b3 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b4 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    scene_slot_bits = scene_slot_bits + 1 + (b1 * 2) + (b2 * 2) + (b3 * 2) + (b4 * 2);
                    if (requestCode != 17 && (b3 != QuestOrderScreen.areaStatus[21][2] || b4 != QuestOrderScreen.areaStatus[21][3])) {
                        ActorRegistry.markDirty(21);
                    }
                    QuestOrderScreen.areaStatus[21][0] = b1;
                    QuestOrderScreen.areaStatus[21][1] = b2;
                    QuestOrderScreen.areaStatus[21][2] = b3;
                    QuestOrderScreen.areaStatus[21][3] = b4;
                }
                // Area 22 is the last block, so the offset is not moved past its entries.
                if (!FieldMap.isRunning()) {
                    byte b1 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b2 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b3 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b4 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    if (requestCode != 17 && (b3 != QuestOrderScreen.areaStatus[22][2] || b4 != QuestOrderScreen.areaStatus[22][3])) {
                        ActorRegistry.markDirty(22);
                    }
                    QuestOrderScreen.areaStatus[22][0] = b1;
                    QuestOrderScreen.areaStatus[22][1] = b2;
                    QuestOrderScreen.areaStatus[22][2] = b3;
                    QuestOrderScreen.areaStatus[22][3] = b4;
                }

                Util.storeServerDate(data);
                checksumValid = shouldUpdate(data);
                ActorRegistry.setCurrentDate(ByteUtils.readInt(data, 0));
                // When currentScene is 2, while syncing, or before nextCheck, the state returns to
                // 0 instead of going to 160.
                if (currentScene == 2 || ActorRegistry.isSyncing() || Util.toMinutes(ByteUtils.readInt(data, 0), ByteUtils.readInt(data, 4)) - ActorRegistry.nextCheck < 0) {
                    runState(/*next*/ 0);
                    return;
                }
                // The next check is built from the following date value with 500 as the time part.
                ActorRegistry.nextCheck = Util.toMinutes(ByteUtils.readInt(data, 0) + 1, 500);
                runState(160);
            }
        }
    }

    private static void syncPartyData() {
        if (/*current*/ step == 0) {
            GameHelper.prepareSync();
            if (GameHelper.isSyncReady()) {
                // Code 168 releases all 29 party callbacks before the sync. Step 0 repeats until
                // isSyncReady.
                if (requestCode == 168) {
                    for (int i = 0; i < 29; i++) {
                        if (ActorRegistry.partyMembers[i] != null && ActorRegistry.partyMembers[i].callback != null) {
                            ActorRegistry.partyMembers[i].callback.recycle();
                            ActorRegistry.partyMembers[i].callback = null;
                        }
                    }
                }
                step++;
            }
        } else if (step == 1) {
            String url_scene_save_cm = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String url_scene_save = url_scene_save_cm + extraParams[0];
            String url_scene_save2 = url_scene_save + extraParams[1];
            byte[] resp = ServerUtil.buildSizeRequest(url_scene_save2 + extraParams[2]);
            // The entry count is the unsigned byte at offset 3, and spriteArr needs at least that
            // many members.
            short charId = ByteUtils.readUnsignedByte(resp, 3);
            if (requestCode == 8 || requestCode == 168) {
                PendingRequest[] spriteArr = requestCode == 168 ? ShopState.listItemDecoder.entries : ActorRegistry.partyMembers;
                for (int i2 = 0; i2 < charId; i2++) {
                    byte[] r = extractEntry(resp, i2);
                    if (r == null) {
                        runState(/*next*/ 0);
                        return;
                    }
                    // The old callback is released before it is replaced. A failed extract or
                    // parse goes to state 0 and leaves the later entries as they were.
                    if (spriteArr[i2].callback != null) {
                        spriteArr[i2].callback.recycle();
                        spriteArr[i2].callback = null;
                    }
                    spriteArr[i2].callback = Util.loadSprite(r);
                    if (spriteArr[i2].callback == null) {
                        runState(/*next*/ 0);
                        return;
                    }
                }
                if (requestCode == 168) {
                    runState(166);
                    return;
                } else if (currentScene == 2) {
                    runState(17);
                    return;

                } else {
                    runState(/*next*/ 0);
                    return;
                }
            } else if (requestCode != 36 && requestCode != 30) {
                return;
            } else {
                PairTable table = ActorRegistry.pairTable;
                for (int i3 = 0; i3 < charId; i3++) {
                    if (extractEntry(resp, i3) == null) {
                        runState(/*next*/ 0);
                        return;
                    } else {
                        ByteUtils.readInt(resp, (i3 * 4) + 4 + 4);
                        ByteUtils.readInt(resp, (i3 * 4) + 4);
                    }
                }
                ActorRegistry.pairTable.clear();
                if (requestCode == 30) {
                    if (MenuState.activeTask != null) {
                        MenuState.activeTask.recycle();
                        MenuState.activeTask = null;
                    }
                    PairTable table2 = ActorRegistry.pairTable;
                    byte[] r3 = ServerUtil.loadMonsterImage(1, MenuState.selectedMonster, MenuState.selectedStep);
                    if (r3 == null) {
                        runState(/*next*/ 0);
                        return;
                    }
                    MenuState.activeTask = Util.loadSprite(r3);
                    BattleCommands.refresh(491, false);
                } else {
                    QuestOrderScreen.reloadPortraits();
                    // Code 36 goes to 17 when the selected area's third or fourth count differs
                    // from statusA or statusB, except when currentScene is 210.
                    if (currentScene != 210 && (ActorRegistry.statusA != QuestOrderScreen.areaStatus[QuestOrderScreen.selectedArea][2] || ActorRegistry.statusB != QuestOrderScreen.areaStatus[QuestOrderScreen.selectedArea][3])) {
                        runState(17);
                        return;
                    }
                }
                runState(/*next*/ 0);
                return;
            }
        }
    }

    private static void uploadSaveBlock() {
        if (/*current*/ step == 0) {
            // A held quest or visit runs state 16 or 220 first, and nextState keeps the request
            // code to return to.
            if (ActorRegistry.holdQuest) {
                nextState = requestCode;
                runState(16);
            } else if (ActorRegistry.holdVisit) {
                nextState = requestCode;
                runState(220);
            } else {
                // While syncing nothing is sent: resetSync is called, and step 1 then accepts
                // isSyncing in place of a reply.
                if (ActorRegistry.isSyncing()) {
                    ActorRegistry.resetSync();
                } else {
                    String url_scene_save_cm = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                    String url_scene_save2 = url_scene_save_cm + "&block=";
                    String url_scene_save22 = url_scene_save2 + buildBinaryQuery();
                    String url_scene_save = url_scene_save22 + "&flag=";
                    String url_scene_save3 = url_scene_save + scene_save_flag;
                    String tgtScene = url_scene_save3 + "&flag2=";
                    sendRequest("setsaveblock", ServerUtil.encodeUtf8(tgtScene + blockFlag));
                }
                step++;
            }
        } else if (step == 1 && (ActorRegistry.isSyncing() || handleResponse() == 2)) {
            // blockFlag is sent as flag2 and cleared only after the upload is answered.
            blockFlag = 0;
            ActorRegistry.sceneReady = true;
            ActorRegistry.finishLoad();
            byte[] scene_save_flags = new byte[4];
            // Writes 28 at block offset 4. loadSaveBlock treats save versions below 28 as legacy.
            Util.writeInt(scene_save_flags, 0, 28);
            Util.writeRecord(scene_save_flags, 4, 4);
            if (currentScene == 61) {
                MenuState.dialogOpen = false;
                BattleCommands.closeAll();
                BattleCommands.openWindow(449, 451, 0);
            } else if (currentScene == 130) {
                BattleCommands.closeAll();
                BattleCommands.openWindow(454, 453, 0);
                GameData.setPhase(-1);
                MtxLauncher.sendEvent(ServerUtil.getContentsUrl());
            } else if (currentScene == 115) {
                Util.writeRecordByte(37, 0);
                ActorRegistry.skipIntro = true;
            }
            if (currentScene == 60) {
                runState(161);
            } else if (currentScene == 237) {
                runState(161);
            } else if (currentScene == 54) {
                switch (ActorRegistry.sceneRef.kind) {
                    case 0:
                        runState(/*next*/ 0);
                        break;
                    case 1:
                        runState(501);
                        break;
                    case 2:
                        runState(504);
                        break;
                }
            } else if (currentScene == 63) {
                switch (ActorRegistry.sceneRef.kind) {
                    case 0:
                        byte[] time_bytes = new byte[4];
                        // Offset 18 is the same stored date that saveTitleResponse reads at 0x12.
                        Util.readRecord(time_bytes, 18, 4);

                        PartyData.advanceSlot(ByteUtils.readInt(time_bytes, 0));
                        runState(/*next*/ 161);
                        break;
                    case 1:
                        runState(/*next*/ 501);
                        break;
                    case 2:
                        runState(/*next*/ 504);
                        break;
                }
            } else {
                runState(/*next*/ 0);
            }
        }
    }

    private static void sendRevivalEnd() {
        if (/*current*/ step == 0) {
            if (ActorRegistry.isSyncing()) {
                ActorRegistry.resetSync();
            } else {
                String url_scene_save_cm = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                String url_scene_save = url_scene_save_cm + "&block=";
                String url_scene_save22 = url_scene_save + buildBinaryQuery();
                String url_scene_save3 = url_scene_save22 + "&msg=";
                sendRequest("endrevivalmsg", ServerUtil.encodeUtf8(url_scene_save3 + ActorRegistry.message));
            }
            step++;
        } else if (step == 1) {
            if (ActorRegistry.isSyncing() || handleResponse() == 2) {
                ActorRegistry.sceneReady = true;
                ActorRegistry.finishLoad();
                byte[] scene_save_flags = new byte[4];
                Util.writeInt(scene_save_flags, 0, 28);
                Util.writeRecord(scene_save_flags, 4, 4);
                runState(/*next*/ 0);
            }
        }
    }

    // fetches save block 0 (or reuses the cached copy) and checks its format version
    private static void loadSaveBlock() {
        if (/*current*/ step == 0) {
            // A cached block skips the request, and step 1 then uses it without waiting for a
            // reply.
            if (cachedSaveBlock == null) {
                String url_scene_save_cm = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                sendRequest("getsaveblock", ServerUtil.encodeUtf8(url_scene_save_cm + "&block=0&vuflag=0"));
            }
            step++;
        } else if (step == 1 && (cachedSaveBlock != null || handleResponse() == 2)) {
            byte[] resp;
            if (cachedSaveBlock == null) {
                resp = response.getResponse();
            } else {
                resp = cachedSaveBlock;
            }
            // Byte 2 is the result: 0 continues, 3 goes to state 6 with skipIntro cleared, and
            // anything else shows messages[11], so messages must be set before this.
            byte result = ByteUtils.readByte(resp, 2);
            if (result != 0) {
                if (result == 3) {
                    ActorRegistry.skipIntro = false;
                    runState(6);
                } else {
                    setMessage(2, messages[11], null);
                }
            } else {
                if (!verifyChecksum(resp, 8)) {
                    setMessage(2, messages[11], null);
                    return;
                }
                // Only a block that passed verifySaveBlock is cached, so a rejected one is fetched
                // again next time.
                cachedSaveBlock = resp;
                // saves older than version 28 get the affected blocks flagged
                if ((formatVersion = ByteUtils.readUnsignedByte(resp, 8)) < 28) {
                    busy = true;
                    ActorRegistry.markDirty(0);
                    // The checks are cumulative. A version 10 save also gets the flags for below
                    // 13, 23 and 26, while versions 26 and 27 get only flag 0.
                    if (formatVersion < 3) {
                        ActorRegistry.markDirty(16);
                        ActorRegistry.markDirty(17);
                        ActorRegistry.markDirty(18);
                        ActorRegistry.markDirty(35);
                        ActorRegistry.markDirty(36);
                        ActorRegistry.markDirty(37);
                        ActorRegistry.markDirty(39);
                        ActorRegistry.markDirty(65);
                        ActorRegistry.markDirty(66);
                        ActorRegistry.markDirty(67);
                        ActorRegistry.markDirty(68);
                        ActorRegistry.markDirty(69);
                        // scene_save_flag is sent as the flag parameter of setsaveblock.
                        scene_save_flag = 1;
                        ActorRegistry.reset();
                    }
                    if (formatVersion < 13) {
                        ActorRegistry.markDirty(150);
                        ActorRegistry.markDirty(151);
                        ActorRegistry.markDirty(152);
                        ActorRegistry.markDirty(201);
                        scene_save_flag = 1;
                    }
                    if (formatVersion < 23) {
                        ActorRegistry.markDirty(210);
                        ActorRegistry.markDirty(211);
                        ActorRegistry.markDirty(212);
                        ActorRegistry.markDirty(213);
                        ActorRegistry.markDirty(214);
                        ActorRegistry.markDirty(215);
                        ActorRegistry.markDirty(216);
                        ActorRegistry.markDirty(217);
                        ActorRegistry.markDirty(218);
                        ActorRegistry.markDirty(219);
                        ActorRegistry.markDirty(220);
                        ActorRegistry.markDirty(221);
                        ActorRegistry.markDirty(222);
                        ActorRegistry.markDirty(223);
                        scene_save_flag = 1;
                    }
                    if (formatVersion < 26) {
                        ActorRegistry.markDirty(62);
                    }
                } else {
                    busy = false;
                }
                runState(91);
            }
        }
    }

    /**
     * Does work only when step is 0. It fetches a size reply for MonsterShop.query and unpacks
     * an offset-indexed list of image segments from it.
     */
    private static void unpackResources() {
            if (step == 0) {
                byte[] response = ServerUtil.buildSizeRequest(MonsterShop.query);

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
                        MonsterShop.data = new byte[offsets[i + 1] - offsets[i]];
                        ByteUtils.copyArray(MonsterShop.data, 0, response,
                                offsets[i], offsets[i + 1] - offsets[i]);

                        try {
                            // The old sprite is disposed and cleared before decoding. If decode
                            // throws, the exception is swallowed and loadedSprite is left null,
                            // not set to the previous image.
                            if (BattleCommands.portrait != null) {
                                BattleCommands.portrait.recycle();
                                BattleCommands.portrait = null;
                            }

                            BattleCommands.portrait = Sprite
                                    .decode(MonsterShop.data);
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
        Widget bar = widget.session;
        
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

            // The pressed button's id is cleared even when there were no buttons, so the call can
            // be repeated.
            stageId = -1;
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
        savedSlotA = Util.leftLabel;
        savedSlotB = Util.rightLabel;
        Util.setLeftLabel(0);
        Util.setLabels(0, 0);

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
                i = QuestOrderScreen.selectedArea;
                isBusy = true;

                // Names and stats are parsed only when their counts are positive. All parsing
                // happens between pairTable.begin and end.
                if (ActorRegistry.questData[i].loaded) {
                    ActorRegistry.pairTable.clear();
                    parseEntries(ActorRegistry.questData[i].areaInfo);

                    if (ActorRegistry.nameCount > 0) {
                        parseSlotNames(ActorRegistry.questData[i].nameData);
                    }

                    if (ActorRegistry.statCount > 0) {
                        parseSlotStats(ActorRegistry.questData[i].statData);
                    }

                    QuestOrderScreen.setMode(1);
                    ActorRegistry.pairTable.compact();
                    runState(36);
                } else {
                    Util.setLabels(0, 0);
                    runState(9);
                }
            } else if (scene == 7) {
                if (FieldMap.isRunning()) {
                    // Character 23 reads the sixth buffer, and every other character reads the
                    // seventh.
                    byte[] localData = QuestOrderScreen.selectedArea == 23 ? ResourceLoader.getSixthBuffer() : ResourceLoader.getSeventhBuffer();
                    buildMultiEntryPacket(localData,
                            localData.length, QuestOrderScreen.selectedArea, 0);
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
                cachedHeader = CombineController.monsterName;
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
                        MenuState.activeTask.recycle();
                        MenuState.activeTask = null;
                    }

                    MenuState.activeTask = Util.loadSprite(imageData);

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
                cachedHeader = CharacterMakeScene.characterName;
            } else if (scene == 112) {
                runState(15);
                cachedHeader = CharacterMakeScene.townName;
            } else if (scene == 113) {
                runState(141);
            } else if (scene == 115) {
                runState(141);
            } else if (scene == 121) {
                runState(15);
                cachedHeader = MonsterSelectScene.names[MonsterSelectScene.subIndex];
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

                    ActorRegistry.slotUsed[2] = false;
                    ActorRegistry.slotUsed[7] = false;
                    ActorRegistry.slotUsed[8] = false;
                    ActorRegistry.slotUsed[10] = false;
                    ActorRegistry.slotUsed[20] = false;
                    ActorRegistry.slotUsed[34] = false;
                    ActorRegistry.slotUsed[17] = false;
                    ActorRegistry.slotUsed[200] = false;
                    // The reset blocks are put in binaryQuery only after all resets and flag changes,
                    // just before state 94 sends them.
                    buildBinaryQuery2();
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
                    if (ActorRegistry.receiveMode > 0 && PartyData.turnDone == 0 && ActorRegistry.pendingData != null) {
                        byte[] currencyData = new byte[8];
                        Util.readRecord(currencyData, 18, 8);

                        // Reads two ints from 8 bytes at save offset 18 and packs them. If that
                        // value is not above the registry's packed value, the pending header is
                        // applied and the scene ends at once. Otherwise the selection and entry 39
                        // are reset before state 40.
                        if (Util.toMinutes(ByteUtils.readInt(currencyData, 0), ByteUtils.readInt(currencyData, 4))
                                <= Util.toMinutes(ActorRegistry.storedHigh, ActorRegistry.storedLow)) {
                            parseHeader(ActorRegistry.pendingData, 0);
                            runState(0);
                            return;
                        }

                        BattleSetup.resetSelection();
                        ActorRegistry.resetEntry(39);
                    }

                    runState(40);
                } else if (scene == 141) {
                    if (PartyData.turnDone == 2 && ActorRegistry.receiveMode == 0 && ActorRegistry.pendingData != null) {
                        parseHeader(ActorRegistry.pendingData, true);
                        runState(0);
                    } else {
                        runState(41);
                    }
                } else if (scene == 142) {
                    runState(42);
                } else if (scene == 143) {
                    lastTime = ByteUtils.currentTimeMillis() / 1000L;
                    runState(43);
                } else if (scene == 144) {
                    runState(44);
                } else if (scene == 230) {
                    // If the item is already cached, the dialog opens directly and the scene ends
                    // at state 0 instead of fetching.
                    if (ShopState.entityEventDecoders[ShopState.menuIndex] != null) {
                        runState(0);
                        BattleCommands.closeDialog();
                        BattleCommands.openDialog(1907, 1908, 1909);
                    } else {
                        runState(162);
                    }
                } else if (scene == 231) {
                    if (ShopState.trophyDataList[ShopState.menuIndex] != null && ShopState.trophyItemLists[ShopState.menuIndex][0] != null) {
                        runState(0);
                        BattleCommands.closeDialog();
                        BattleCommands.openDialog(1910, 0, 0);
                    } else {
                        runState(163);
                    }
                } else if (scene == 232) {
                    runState(165);
                } else if (scene == 233) {
                    ActorRegistry.changeMode(1);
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

                        ShopState.listItemDecoder.releaseEntries();
                        MapData.updateLayer(0, ActorRegistry.tableA);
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
                        ActorRegistry.changeMode(1);
                        BattleCommands.closeDialog();
                        runState(174);
                    } else if (scene == 241) {
                        runState(173);
                    } else if (scene == 242) {
                        ShopState.entityId = -1;
                        ActorRegistry.changeMode(1);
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
                        Util.writeRecordByte(9, 0);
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
                    int wrapPos = ActorRegistry.font.breakTextIndex(mainLine, home, len - home, 792);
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

            releaseButtons();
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
        response.setParams(ApiRequest.createBaseParams());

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
            int slot = PartyData.getFlag(1);

            // The flag is clamped only from above, to chipCounts[1] - 1, and is then offset by
            // 410. For example, a flag of 5 with chipCounts[1] = 3 gives fid 412.
            if (slot >= FieldMap.chipCounts[1]) {
                slot = FieldMap.chipCounts[1] - 1;
            }

            slot = 410 + slot;
            String q = (("uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1") + ServerUtil.buildStatsQuery()) + "&fid=" + slot;
            byte[] response = ServerUtil.buildFidRequest(q, false);

            if (response != null && response[2] == 0) {
                byte[] d = Util.extractBlob(response);
                int flash_size = Util.getBlobLength(response);

                if (d != null) {
                    // In new-file mode the payload is discarded, and only flag + 1 is written to
                    // save value 31. Otherwise the payload and its reported size are stored on
                    // FieldMap.
                    if (use_new_file) {
                        Util.writeRecordByte(31, PartyData.getFlag(1) + 1);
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

    // Parses the two kinds of monster entry records from the buffer and fills the monster tables.
    // When the buffer holds no entries, the selected character's area stats are reset.
    private static boolean parseEntries(byte[] buf) {
        for (int i = 0; i < ActorRegistry.monsterMax; i++) {
            ActorRegistry.mobs[i] = null;
        }
        // The header holds a packed yyyymmdd int at bytes 3 to 6. For example, 12340506 splits
        // into year 1234, month 5 and day 6 before it is turned into a day number.
        int packedDate = ByteUtils.readInt(buf, 3);
        int julianDay = Util.toDayNumber(packedDate / 10000, (packedDate / 100) % 100, packedDate % 100);
        ActorRegistry.determineNum1 = 0;
        ActorRegistry.determineNum2 = 0;
        // Counts are signed bytes, so a count byte of 128 or more reads as negative and is
        // rejected below. Each count is at most 127.
        byte scoutCount = ByteUtils.readByte(buf, 8);
        ActorRegistry.usedScoutCounter = scoutCount;
        byte mobCount = ByteUtils.readByte(buf, 9);
        if (scoutCount < 0 || mobCount < 0) {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            return false;
        }
        ActorRegistry.usedMobNum = mobCount;
        // Entry records start right after the 10-byte header.
        int offset = 10;
        ActorRegistry.monsterMax = scoutCount + mobCount;
        ActorRegistry.mobs = null;
        // An empty list leaves mobs null and returns false without setting an error, so false can
        // mean either empty or failed.
        if (ActorRegistry.monsterMax == 0) {
            int charIndex = QuestOrderScreen.selectedArea;
            QuestOrderScreen.areaStatus[charIndex][0] = 0;
            QuestOrderScreen.areaStatus[charIndex][1] = 0;
            QuestOrderScreen.areaStatus[charIndex][2] = 0;
            QuestOrderScreen.areaStatus[charIndex][3] = 0;
            return false;
        }
        MonsterData[] mobArr = new MonsterData[scoutCount + mobCount];
        ActorRegistry.mobs = mobArr;
        boolean changed = false;
        // Scout records take 45 fixed bytes plus the name and message lengths, or 44 when code is
        // one byte.
        for (int i = 0; i < scoutCount; i++) {
            mobArr[i] = new MonsterData();
            if (mobArr[i] == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return false;
            }
            mobArr[i].id = ByteUtils.readInt(buf, offset);
            int offset2 = offset + 4;
            mobArr[i].index = ByteUtils.readShort(buf, offset2);
            int offset3 = offset2 + 2;
            int[][] allMTable = ActorRegistry.allM;
            int charIndex = QuestOrderScreen.selectedArea;
            // The index is checked against all three per-character tables before any write. On
            // failure, writes from earlier entries stay in place.
            if (mobArr[i].index < 0
                    || mobArr[i].index >= allMTable[charIndex].length
                    || mobArr[i].index >= ActorRegistry.allMs_ofTime[charIndex].length
                    || mobArr[i].index >= ActorRegistry.monDateMStatus[charIndex].length) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return false;
            }
            if (allMTable[charIndex][mobArr[i].index] != mobArr[i].id) {
                changed = true;
            }
            allMTable[charIndex][mobArr[i].index] = mobArr[i].id;
            ActorRegistry.allMs_ofTime[charIndex][mobArr[i].index] = julianDay;
            short length = ByteUtils.readUnsignedByte(buf, offset3);
            int offset4 = offset3 + 1;
            // The field-map state picks the encoding and, below, the width of code. It must not
            // change while the buffer is parsed, or every later offset shifts.
            mobArr[i].name = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset4, length)
                    : ServerUtil.decodeSjis(buf, offset4, length);
            int offset5 = offset4 + length;
            if (!FieldMap.isRunning()) {
                mobArr[i].code = ByteUtils.readShort(buf, offset5);
                offset5 += 2;
            } else {
                mobArr[i].code = ByteUtils.readUnsignedByte(buf, offset5);
                offset5++;
            }
            mobArr[i].date = ByteUtils.readInt(buf, offset5);
            offset5 += 4;
            // A date of -1 is kept as is and is not counted. Any other date becomes a day number
            // like the header date.
            if (mobArr[i].date != -1) {
                ActorRegistry.determineNum1++;
                mobArr[i].date = Util.toDayNumber(mobArr[i].date / 10000, (mobArr[i].date / 100) % 100, mobArr[i].date % 100);
            }
            ActorRegistry.monDateMStatus[QuestOrderScreen.selectedArea][mobArr[i].index] = mobArr[i].date;
            mobArr[i].amount = ByteUtils.readInt(buf, offset5);
            int offset6 = offset5 + 4;
            mobArr[i].status = ByteUtils.readByte(buf, offset6);
            int offset7 = offset6 + 1;
            mobArr[i].primaryParam = ByteUtils.readShort(buf, offset7);
            int offset8 = offset7 + 2;
            mobArr[i].secondaryParam = ByteUtils.readShort(buf, offset8);
            int offset9 = offset8 + 2;
            // Comes from a table lookup and reads no bytes from the buffer.
            mobArr[i].slotType = (byte) ServerUtil.lookupTable(PartyData.battleRank, 2);
            mobArr[i].tertiaryParam = ByteUtils.readShort(buf, offset9);
            int offset10 = offset9 + 2;
            // Any nonzero byte gives category 1. Mob records always get category 2.
            if (ByteUtils.readByte(buf, offset10) == 0) {
                mobArr[i].category = 0;
            } else {
                mobArr[i].category = 1;
            }
            offset = offset10 + 1;
            short length2 = ByteUtils.readUnsignedByte(buf, offset);
            int offset11 = offset + 1;
            mobArr[i].message = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset11, length2)
                    : ServerUtil.decodeSjis(buf, offset11, length2);
            offset = offset11 + length2;
            mobArr[i].tuneCount = 0;
            // All three id/value pairs always take 12 bytes. Only ids other than -1 are counted
            // and added to tuneDatas.
            for (int plus = 0; plus < 3; plus++) {
                mobArr[i].tuneIds[plus] = ByteUtils.readShort(buf, offset);
                int offset12 = offset + 2;
                mobArr[i].tuneValues[plus] = ByteUtils.readShort(buf, offset12);
                offset = offset12 + 2;
                if (mobArr[i].tuneIds[plus] != -1) {
                    MonsterData monsterData = mobArr[i];
                    monsterData.tuneCount++;
                    ActorRegistry.tuneDatas.add(monsterData.tuneIds[plus], mobArr[i].tuneValues[plus]);
                }
            }
            mobArr[i].points = ByteUtils.readShort(buf, offset);
            // Negative point values are stored as 0.
            if (mobArr[i].points < 0) {
                mobArr[i].points = 0;
            }
            int offset13 = offset + 2;
            mobArr[i].bonusPoints = ByteUtils.readShort(buf, offset13);
            if (mobArr[i].bonusPoints < 0) {
                mobArr[i].bonusPoints = 0;
            }
            int offset14 = offset13 + 2;
            mobArr[i].state = ByteUtils.readByte(buf, offset14);
            int offset15 = offset14 + 1;
            mobArr[i].mode = ByteUtils.readByte(buf, offset15);
            int offset16 = offset15 + 1;
            mobArr[i].option = ByteUtils.readByte(buf, offset16);
            offset = offset16 + 1;
        }
        // Mob records follow the scouts in the same array, starting at index scoutCount.
        for (int j = 0; j < mobCount; j++) {
            int entry = scoutCount + j;
            mobArr[entry] = new MonsterData();
            if (mobArr[entry] == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return false;
            }
            mobArr[entry].id = ByteUtils.readInt(buf, offset);
            int offset17 = offset + 4;
            mobArr[entry].index = ByteUtils.readShort(buf, offset17);
            int offset18 = offset17 + 2;
            int[][] allMTable2 = ActorRegistry.allM;
            int charIndex2 = QuestOrderScreen.selectedArea;
            // Mob entries do not write monDateMStatus, so that table is not part of this check.
            if (mobArr[entry].index < 0
                    || mobArr[entry].index >= allMTable2[charIndex2].length
                    || mobArr[entry].index >= ActorRegistry.allMs_ofTime[charIndex2].length) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return false;
            }
            allMTable2[charIndex2][mobArr[entry].index] = mobArr[entry].id;
            // A time of -1 marks the slot as filled by a mob record rather than a scout record.
            ActorRegistry.allMs_ofTime[charIndex2][mobArr[entry].index] = -1;
            if (ActorRegistry.allM[charIndex2][mobArr[j].index] != mobArr[j].id) {
                changed = true;
            }
            mobArr[entry].category = 2;
            short length3 = ByteUtils.readUnsignedByte(buf, offset18);
            int offset19 = offset18 + 1;
            mobArr[entry].name = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset19, length3)
                    : ServerUtil.decodeSjis(buf, offset19, length3);
            int offset20 = offset19 + length3;
            if (!FieldMap.isRunning()) {
                mobArr[entry].code = ByteUtils.readShort(buf, offset20);
                offset20 += 2;
            } else {
                mobArr[entry].code = ByteUtils.readUnsignedByte(buf, offset20);
                offset20++;
            }
            mobArr[entry].date = ByteUtils.readInt(buf, offset20);
            offset20 += 4;
            if (mobArr[entry].date != -1) {
                ActorRegistry.determineNum2++;
                mobArr[entry].date = Util.toDayNumber(mobArr[entry].date / 10000, (mobArr[entry].date / 100) % 100, mobArr[entry].date % 100);
            }
            mobArr[entry].amount = ByteUtils.readInt(buf, offset20);
            int offset23 = offset20 + 4;
            mobArr[entry].status = ByteUtils.readByte(buf, offset23);
            int offset24 = offset23 + 1;
            mobArr[entry].primaryParam = ByteUtils.readShort(buf, offset24);
            int offset25 = offset24 + 2;
            mobArr[entry].secondaryParam = ByteUtils.readShort(buf, offset25);
            int offset26 = offset25 + 2;
            mobArr[entry].slotType = (byte) ServerUtil.lookupTable(PartyData.battleRank, 2);
            // These 4 bytes take the place of the scout record's tertiaryParam and category byte.
            mobArr[entry].targetValue = ByteUtils.readInt(buf, offset26);
            int offset29 = offset26 + 4;
            short length4 = ByteUtils.readUnsignedByte(buf, offset29);
            int offset30 = offset29 + 1;
            mobArr[entry].message = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset30, length4)
                    : ServerUtil.decodeSjis(buf, offset30, length4);
            int offset31 = offset30 + length4;
            mobArr[entry].tuneCount = 0;
            for (int plus2 = 0; plus2 < 3; plus2++) {
                mobArr[entry].tuneIds[plus2] = ByteUtils.readShort(buf, offset31);
                int offset32 = offset31 + 2;
                mobArr[entry].tuneValues[plus2] = ByteUtils.readShort(buf, offset32);
                offset31 = offset32 + 2;
                if (mobArr[entry].tuneIds[plus2] != -1) {
                    MonsterData monsterData2 = mobArr[entry];
                    monsterData2.tuneCount++;
                    ActorRegistry.tuneDatas.add(monsterData2.tuneIds[plus2], mobArr[entry].tuneValues[plus2]);
                }
            }
            mobArr[entry].requirement = ByteUtils.readShort(buf, offset31);
            int offset33 = offset31 + 2;
            mobArr[entry].requirementType = ByteUtils.readByte(buf, offset33);
            int offset34 = offset33 + 1;
            mobArr[entry].difficulty = ByteUtils.readByte(buf, offset34);
            int offset35 = offset34 + 1;
            mobArr[entry].rangeStart = ByteUtils.readShort(buf, offset35);
            int offset36 = offset35 + 2;
            mobArr[entry].rangeEnd = ByteUtils.readShort(buf, offset36);
            int offset37 = offset36 + 2;
            mobArr[entry].rangeStep = ByteUtils.readShort(buf, offset37);
            int offset38 = offset37 + 2;
            mobArr[entry].listType = ByteUtils.readByte(buf, offset38);
            int offset39 = offset38 + 1;
            mobArr[entry].listCount = ByteUtils.readByte(buf, offset39);
            offset = offset39 + 1;
            // The list layout depends on the list type; entries past the array size are skipped.
            if (mobArr[entry].listType == 0) {
                // listCount is a signed byte, so a negative count reads nothing. At most 128 ids
                // are stored, but the offset advances 2 bytes for every listed id so the stream
                // stays aligned.
                for (int plus3 = 0; plus3 < mobArr[entry].listCount; plus3++) {
                    if (plus3 < 128) {
                        mobArr[entry].idList[plus3] = ByteUtils.readShort(buf, offset);
                    }
                    offset += 2;
                }
            } else if (mobArr[entry].listType == 1) {
                // Each pair takes 4 bytes, and only the first 10 pairs are kept.
                for (int plus4 = 0; plus4 < mobArr[entry].listCount; plus4++) {
                    if (plus4 < 10) {
                        mobArr[entry].pairKeys[plus4] = ByteUtils.readShort(buf, offset);
                        mobArr[entry].pairValues[plus4] = ByteUtils.readShort(buf, offset + 2);
                    }
                    offset += 4;
                }
            } else if (mobArr[entry].listType == 2) {
                for (int plus5 = 0; plus5 < mobArr[entry].listCount; plus5++) {
                    if (plus5 < 10) {
                        mobArr[entry].byteList[plus5] = ByteUtils.readByte(buf, offset);
                    }
                    offset++;
                }
            }
            // A list type other than 0, 1 or 2 consumes no list bytes before the description
            // length.
            short length5 = ByteUtils.readUnsignedByte(buf, offset);
            int offset40 = offset + 1;
            mobArr[entry].description = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset40, length5)
                    : ServerUtil.decodeSjis(buf, offset40, length5);
            offset = offset40 + length5;
        }
        // Reported through setError only when some table id changed and the character's viewM
        // value is not negative.
        if (changed && ActorRegistry.viewM[QuestOrderScreen.selectedArea] >= 0) {
            ActorRegistry.markDirty(ActorRegistry.viewM[QuestOrderScreen.selectedArea]);
        }
        // True only when at least one entry was parsed.
        return true;
    }

    private static void parseConfigBlock(byte[] data) {
        if (PartyData.lastIndex == -1) {
            PartyData.lastIndex = PartyData.selectedKind;
        }
        PartyData.selectedKind = ByteUtils.readInt(data, 3);
        ShopState.trophyItemCnt[4] = ByteUtils.readShort(data, 7);
        ShopState.trophyItemCnt[3] = ByteUtils.readShort(data, 9);
        ShopState.trophyItemCnt[2] = ByteUtils.readShort(data, 11);
        ShopState.trophyItemCnt[1] = ByteUtils.readShort(data, 13);
        ShopState.trophyItemCnt[0] = ByteUtils.readShort(data, 15);
        if (ShopState.trophyItemCnt[0] > 99) {
            ShopState.trophyItemCnt[0] = 99;
        }
        if (ShopState.trophyItemCnt[1] > 99) {
            ShopState.trophyItemCnt[1] = 99;
        }
        if (ShopState.trophyItemCnt[2] > 99) {
            ShopState.trophyItemCnt[2] = 99;
        }
        if (ShopState.trophyItemCnt[3] > 99) {
            ShopState.trophyItemCnt[3] = 99;
        }
        if (ShopState.trophyItemCnt[4] > 99) {
            ShopState.trophyItemCnt[4] = 99;
        }
        ShopState.tempCount = Util.toDays(ByteUtils.readInt(data, 17));
        int offset = 21;
        for (int i = 0; i < 4; i++) {
            ShopState.optionValues[i] = ByteUtils.readInt(data, offset);
            offset += 4;
        }
        PartyData.upperBound = ByteUtils.readUnsignedByte(data, 37);
        offset++;
        int validCount = 0;
        for (int i = 0; i < 5; i++) {
            PartyData.colorBytes[i] = null;
            if (i < PartyData.upperBound) {
                if (offset < 0 || data.length - offset < 16) {
                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                    return;
                }
                int e1 = ByteUtils.readInt(data, offset);
                int bodyLength = ByteUtils.readInt(data, offset + 12);
                if (bodyLength < 0 || bodyLength > data.length - offset - 16) {
                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                    return;
                }
                int length = bodyLength + 16;
                PartyData.colorBytes[i] = new byte[length];
                Util.writeInt(PartyData.colorBytes[i], 0, ByteUtils.readInt(data, offset));
                ByteUtils.copyArray(PartyData.colorBytes[i], 4, data, offset + 4, length - 4);
                int labelPos = offset + 16 + 5;
                offset += length;
                if (e1 != PartyData.lastIndex) {
                    short labelLen = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    PartyData.labels[validCount] = ServerUtil.decodeSjis(data, labelPos, labelLen);
                    labelPos += 10;
                    labelPos += 11;
                    PartyData.slotX2[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    PartyData.slotY2[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    PartyData.slotZ2[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    labelPos++;
                    PartyData.slotAA[validCount] = ByteUtils.readUnsignedByte(data, labelPos);
                    PartyData.slotAB[validCount] = ByteUtils.readUnsignedByte(data, labelPos + 1);
                    validCount++;
                }
            }
        }
        PartyData.accumulator = validCount;
        ShopState.listItemDecoder.parseAt(data, offset);
        ShopState.clearSlots();
        ShopState.initTrophyNums();
        PartyData.queuedCount = MathUtil.min(PartyData.queuedCount + 1, 999999);
    }

    private static void packSaveData(byte[] data, int size) {
        int i = 0;
        byte[] out = new byte[411];
        byte[] lenBuf = new byte[4];
        short nameLen = ByteUtils.readUnsignedByte(data, 11);
        int pos = 12;
        String name = ServerUtil.decodeUtf8(data, pos, nameLen);
        pos += nameLen;
        byte[] nameBytes = ServerUtil.encodeSjis(name);
        int nameBytesLen = ServerUtil.encodeSjis(name).length;
        Util.writeByte(lenBuf, 0, nameBytesLen);
        ByteUtils.copyArray(out, 0, lenBuf, 0, 1);
        int outPos = 1;
        ByteUtils.copyArray(out, outPos, nameBytes, 0, nameBytesLen);
        outPos += nameBytesLen;

        short nameLen2 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name2 = ServerUtil.decodeUtf8(data, pos, nameLen2);
        pos += nameLen2;
        byte[] name2Bytes = ServerUtil.encodeSjis(name2);
        int name2Len = ServerUtil.encodeSjis(name2).length;
        Util.writeByte(lenBuf, 0, name2Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name2Bytes, 0, name2Len);
        outPos += name2Len;

        short nameLen3 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name3 = ServerUtil.decodeUtf8(data, pos, nameLen3);
        pos += nameLen3;
        byte[] name3Bytes = ServerUtil.encodeSjis(name3);
        int name3Len = ServerUtil.encodeSjis(name3).length;
        Util.writeByte(lenBuf, 0, name3Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name3Bytes, 0, name3Len);
        outPos += name3Len;
        ByteUtils.copyArray(out, outPos, data, pos, 90);
        outPos += 90;
        pos += 90;

        short nameLen4 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name4 = ServerUtil.decodeUtf8(data, pos, nameLen4);
        pos += nameLen4;
        byte[] name4Bytes = ServerUtil.encodeSjis(name4);
        int name4Len = ServerUtil.encodeSjis(name4).length;
        Util.writeByte(lenBuf, 0, name4Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name4Bytes, 0, name4Len);
        outPos += name4Len;
        ByteUtils.copyArray(out, outPos, data, pos, 90);
        outPos += 90;
        pos += 90;

        short nameLen5 = ByteUtils.readUnsignedByte(data, pos);
        pos++;
        String name5 = ServerUtil.decodeUtf8(data, pos, nameLen5);
        int restLen = size - 11 - 1 - nameLen - 1 - nameLen2 - 1 - nameLen3 - 90 - 1 - nameLen4 - 90 - 1 - nameLen5;
        byte[] name5Bytes = ServerUtil.encodeSjis(name5);
        int name5Len = ServerUtil.encodeSjis(name5).length;
        Util.writeByte(lenBuf, 0, name5Len);
        ByteUtils.copyArray(out, outPos, lenBuf, 0, 1);
        outPos++;
        ByteUtils.copyArray(out, outPos, name5Bytes, 0, name5Len);
        outPos += name5Len;
        ByteUtils.copyArray(out, outPos, data, pos + nameLen5, restLen);
        outPos += restLen;
        outPos += 11;
        outPos -= 11;

        Util.writeInt(out, outPos, PendingPrompt.requestId);
        outPos += 4;
        Util.writeInt(out, outPos, PendingPrompt.targetId);
        outPos += 4;
        Util.writeInt(out, outPos, PendingPrompt.amount);
        outPos += 4;
        Util.writeShort(out, outPos, PendingPrompt.kind);
        outPos += 2;
        Util.writeByte(out, outPos, BattleSetup.selectedCount);
        outPos++;
        for (; i < BattleSetup.selectedCount; i++) {
            int unit = PartyData.faceRank[i];
            ActorRegistry.actorList[unit].status = 1;
            ActorRegistry.actorList[unit].orderNumber = QuestOrderScreen.pendingChanges;
            Util.writeByte(out, outPos, unit);
            outPos++;
            Util.writeByte(out, outPos, PartyData.hairRank[i]);
            outPos++;
            PartyData.faceRank[i] = 255;
            PartyData.hairRank[i] = 255;
            ServerUtil.setFlagFromIndexA(unit);
        }
        ActorRegistry.pendingBlob = null;
        ActorRegistry.pendingBlob = out;
        ActorRegistry.pendingLength = outPos;
        PendingPrompt.reset();
        QuestOrderScreen.pendingChanges++;
        if (PartyData.stamina >= BattleSetup.selectedCount) {
            Util.addStamina(-BattleSetup.selectedCount);
        } else {
            int remaining = BattleSetup.selectedCount - PartyData.stamina;
            Util.addStamina(PartyData.stamina * -1);
            Util.addTokens(remaining * -1);
        }
        ActorRegistry.queueError(39);
        ActorRegistry.queueError(35);
    }

    public static void buildBinaryQuery2() {
        byte[][] cellCache = new byte[250][];
        int[] cellOrder = new int[250];
        String query = "";
        int idCount = 0;
        for (int i = 0; i < 250; i++) {
            if (ActorRegistry.slotUsed[i]) {
                cellOrder[idCount] = i;
                idCount++;
            }
        }
        int i;
        for (i = 0; i < idCount - 1; i++) {
            String part = query + cellOrder[i];
            query = part + ",";
            cellCache[i] = ActorRegistry.loadCellBytes(cellOrder[i]);
        }
        String last = query + cellOrder[i];
        cellCache[i] = ActorRegistry.loadCellBytes(cellOrder[i]);
        for (int j = 0; j < idCount; j++) {
            String p3 = last + "&binary" + (j + 1);
            String p4 = p3 + "=";
            last = p4 + encodeUrlSafe(cellCache[j]);
        }
        for (int j = 0; j < 250; j++) {
            cellCache[j] = null;
        }
        binaryQuery = last;
    }

    private static void fetchUserData(int mode) {
        if (step == 0) {
            String tempQuery = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery() + "&fid=40";
            byte[] resp = ServerUtil.buildFidRequest(mode == 0 ? tempQuery + "1" : tempQuery + "0", false);
            if (resp != null) {
                if (mode == 0) {
                    CharacterMakeScene.pendingData = Util.extractBlob(resp);
                } else {
                    ActorRegistry.responseBlob = Util.extractBlob(resp);
                }
            }
            runState(0);
        }
    }

    private static boolean shouldUpdate(byte[] data) {
        boolean result = true;
        if (!ActorRegistry.isOffline() && (ActorRegistry.flagA || ActorRegistry.flagB)) {
            int e1 = ByteUtils.readInt(data, 0);
            int e2 = ByteUtils.readInt(data, 4);
            EventTable events = ActorRegistry.eventTable;
            // only an older local table (by version, then size) needs an update
            if (events.version < 0 || events.totalSize < 0 || events.version > e1
                    || (events.version == e1 && events.totalSize >= e2)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private static byte[] extractEntry(byte[] data, int index) {
        byte[] entry = null;
        if (ByteUtils.readByte(data, 2) == 0 && index < ByteUtils.readUnsignedByte(data, 3)) {
            int pos = index * 4 + 4;
            if (index < 0 || data.length - pos < 8) {
                return null;
            }
            int start = ByteUtils.readInt(data, pos);
            int end = ByteUtils.readInt(data, pos + 4);
            if (start < 0 || end < start || end > data.length) {
                return null;
            }
            int len = end - start;
            entry = new byte[len];
            ByteUtils.copyArray(entry, 0, data, start, len);
        }
        return entry;
    }

    public static int getStatusCode() {
        return retryCount;
    }

    /**
     * The last request's result: byte 2 of its reply, or the detail category of the platform's
     * detail list (request 351).
     */
    public static int getResult() {
        return resultCode;
    }

    public static int getErrorCode() {
        return cursor;
    }

    public static void openStoreLink() {
        MtxLauncher.sendEvent(ServerUtil.getRankingUrl(ArenaBattle.arenaType));
    }

    public static void openHelpPage() {
        MtxLauncher.sendEvent(ServerUtil.getContentsUrl());
    }

    private static int pollRequestState() {
        int state = 0;
        if (response != null) {
            state = response.getState();
            if (state == 1) {
                int now = (int)(ByteUtils.currentTimeMillis() / 1000L);
                if (now - byteOffset >= 60 || now - byteOffset < 0) {
                    setMessage(2, messages[0], null);
                }
            }
        }
        return state;
    }

    private static void runVersionCheck() {
        if (step == 0) {
            startConnection((String)null);
            step++;
        } else if (step == 1) {
            int mode = connectMode;
            if (mode == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (mode == 4) {
                setMessage(1, messages[7], null);
            } else if (mode == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (mode == -2) {
                setMessage(1, messages[1], null);
            } else if (mode == -3) {
                setMessage(1, messages[1], null);
            } else if (mode == -4) {
                if (!ActorRegistry.isDataValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1997;
                    runState(0);
                } else if (!ActorRegistry.isConfigValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1998;
                    runState(0);
                } else {
                    step = 0;
                    setMessage(2, messages[0], null);
                }
            } else if (mode == 2) {
                if (Util.readRecordByte(9) != 255) {
                    isPaused = true;
                } else {
                    if (ActorRegistry.hasVersionFile()) {
                        byte[] verText = ActorRegistry.readFile("ver.txt");
                        byte[] verBin = ActorRegistry.readFile("ver.bin");
                        if (verText == null) {
                            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                            return;
                        }
                        int verValue = verBin != null ? ByteUtils.readInt(verBin, 0) : verText[0] - 48;
                        if (shortBuffer[0] > verValue) {
                            isPaused = true;
                            runState(0);
                            return;
                        }
                    }
                    isPaused = false;
                }
                runState(0);
            }
        }
    }

    private static void runCommonDownload() {
        int localExtraStep = extraStep;
        if (step == 0) {
            new File(ActorRegistry.getStorageDir(), "common.bin").delete();
            ActorRegistry.clearCaches();
            ActorRegistry.resetDownloads();
            startConnection("common.bin");
            step++;
        } else if (step == 1) {
            int mode = connectMode;
            if (mode == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (mode == 4) {
                setMessage(1, messages[7], null);
            } else if (mode == -1) {
                setMessage(1, messages[6], errorMessage);
            } else if (mode == -2) {
                setMessage(1, messages[1], null);
            } else if (mode == -3) {
                setMessage(1, messages[1], null);
            } else if (mode == -4) {
                if (!ActorRegistry.isDataValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1997;
                    runState(0);
                } else if (!ActorRegistry.isConfigValid()) {
                    ActorRegistry.errorFlag = true;
                    ActorRegistry.errorCode = 1998;
                    runState(0);
                } else {
                    step = 0;
                    setMessage(2, messages[0], null);
                }
            } else if (mode == 2) {
                localExtraStep++;
                isPaused = false;
                extraStep = localExtraStep;
                lastMode = 100;
                Util.writeRecordByte(9, 255);
                byte[] data = ActorRegistry.getSlotData(0);
                if (data == null) {
                    runState(0);
                } else if (!GameHelper.verifyBlock(data, data.length)) {
                    runState(0);
                } else {
                    byte[] header = new byte[4];
                    Util.writeInt(header, 0, ActorRegistry.getSeedValue());
                    Util.writeRecord(header, 39, 4);
                    ActorRegistry.saveVersion();
                    runState(0);
                }
            }
        }
    }

    private static void runTimeSync() {
        if (step == 0) {
            sendRequest("gettime", ServerUtil.encodeUtf8("osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1"));
            step++;
        } else if (step == 1) {
            int polled = pollRequestState();
            if (polled == 3) {
                step = 0;
                setMessage(2, messages[0], null);
            } else if (polled == 4) {
                setMessage(1, messages[7], null);
            } else if (handleResponse() == 2) {
                runState(210);
            }
        }
    }

    private static void runArenaSync() {
        if (step == 0) {
            if (Util.readRecordByte(35) == 0) {
                retryCount = 0;
                step++;
            } else {
                applyDownloadedFiles();
                runState(0);
            }
        } else if (step == 1) {
            if (retryCount != 0) {
                setMessage(2, messages[11], null);
            } else {
                String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
                byte[] bs1 = ServerUtil.buildFidRequest(query + "&fid=30,31,32,250", false);
                if (bs1 == null || bs1.length < 4 || (bs1[3] & 0xff) < 4 || bs1.length < (bs1[3] & 0xff) * 4 + 8) {
                    ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                    return;
                }
                int count = bs1[3] & 0xff;
                int[] offsets = new int[count + 1];
                for (int i = 0; i < count + 1; i++) {
                    offsets[i] = (bs1[i * 4 + 4] & 0xff) << 24 | (bs1[i * 4 + 5] & 0xff) << 16 | (bs1[i * 4 + 6] & 0xff) << 8 | bs1[i * 4 + 7] & 0xff;
                }
                for (int i = 0; i < 4; i++) {
                    if (offsets[i] < 0 || offsets[i + 1] < offsets[i] || offsets[i + 1] > bs1.length) {
                        ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                        return;
                    }
                }
                ResourceLoader.setFifthBuffer(bs1, offsets[0], offsets[1] - offsets[0]);
                ResourceLoader.setSixthBuffer(bs1, offsets[1], offsets[2] - offsets[1]);
                ResourceLoader.setSeventhBuffer(bs1, offsets[2], offsets[3] - offsets[2]);
                ResourceLoader.setEighthBuffer(bs1, offsets[3], offsets[4] - offsets[3]);
                applyDownloadedFiles();
                step++;
            }
        } else if (step == 2) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&size=";
            String q3 = q2 + "2";
            String q4 = q3 + "&id1=0,4";
            String q5 = q4 + "&id2=6,35";
            step++;
            byte[] bs1 = ServerUtil.buildSizeRequest(q5);
            ResourceLoader.setFourthBuffer(bs1, bs1.length);
            step++;
        } else if (step == 4) {
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&size=";
            String q3 = q2 + "2";
            String q4 = "&id1=";
            String q5 = "&id2=";
            for (int i = 0; i < 6; i++) {
                q4 = q4 + MonsterSelectScene.selectTable[i][0];
                q5 = q5 + MonsterSelectScene.selectTable[i][1];
                if (i != 5) {
                    q4 = q4 + ",";
                    q5 = q5 + ",";
                }
            }
            String q6 = q3 + q4;
            String q7 = q6 + q5;
            step++;
            byte[] bs1 = ServerUtil.buildSizeRequest(q7);
            ResourceLoader.setThirdBuffer(bs1, bs1.length);
            step++;
        } else if (step == 6) {
            SparseTable sparse = ActorRegistry.sparseTable;
            byte[] bs1 = new byte[sparse.size()];
            sparse.writeTo(bs1, 0);
            byte[] bs2 = new byte[273];
            for (int i = 0; i < 273; i++) {
                bs2[i] = 0;
            }
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&battlerank=0";
            String q3 = q2 + "&tryrank=0";
            String q4 = q3 + "&battlepoint=0";
            String q5 = q4 + "&needbattlepoint=0";
            String q6 = ActorRegistry.isOffline() ? q5 + "&flag=1" : q5 + "&flag=0";
            String q7 = q6 + "&flag=0";
            String q8 = q7 + "&binary=";
            String q9 = q8 + encodeUrlSafe(bs2);
            String q10 = q9 + "&orb=";
            sendRequest("getlowarenaparty", ServerUtil.encodeUtf8(q10 + encodeUrlSafe(bs1)));
            step++;
        } else if (step == 7) {
            if (handleResponse() == 2) {
                if (retryCount != 0) {
                    setMessage(2, messages[11], null);
                } else {
                    byte[] bs1 = response.getResponse();
                    ResourceLoader.setFirstBuffer(bs1, bs1.length);
                    step++;
                }
            }
        } else if (step == 8) {
            int[] ids = new int[3];
            int[] ids1 = new int[3];
            ByteStream.setBuffer(ResourceLoader.getFirstBuffer());
            ByteStream.skip(4);
            byte nameLen = ByteStream.readByte();
            String name = ByteStream.readStringUtf(ByteStream.position, nameLen);
            ByteStream.skip(nameLen);
            ByteStream.skip(ByteStream.readByte());
            ByteStream.skip(ByteStream.readByte());
            for (int i = 0; i < 3; i++) {
                ByteStream.skip(ByteStream.readByte());
                ids[i] = ByteStream.readShort();
                ids1[i] = ByteStream.readShort();
                ByteStream.skip(86);
            }
            ByteStream.release();
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q3 = query + "&bgid=25";
            String q4 = q3 + "&id1=";
            for (int i = 0; i < 3; i++) {
                q4 = q4 + ids[i];
                if (i != 2) {
                    q4 = q4 + ",";
                }
            }
            String q5 = q4 + "&id2=";
            for (int i = 0; i < 3; i++) {
                q5 = q5 + ids1[i];
                if (i != 2) {
                    q5 = q5 + ",";
                }
            }
            String q6 = q5 + "&id3=";
            for (int i = 0; i < 3; i++) {
                q6 = q6 + ids[i];
                if (i != 2) {
                    q6 = q6 + ",";
                }
            }
            String q7 = q6 + "&id4=";
            for (int i = 0; i < 3; i++) {
                q7 = q7 + ids1[i];
                if (i != 2) {
                    q7 = q7 + ",";
                }
            }
            String q8 = q7 + "&fid=-1";
            String q9 = q8 + "&otheruid=";
            String q10 = q9 + name;
            sendRequest("getcharapack", ServerUtil.encodeUtf8(ServerUtil.filterQueryParams(q10)));
            BattleFlow.queryString = q10;
            step++;
        } else if (step == 9) {
            if (handleResponse() == 2) {
                if (retryCount != 0) {
                    setMessage(2, messages[11], null);
                } else {
                    byte[] bs1 = ServerUtil.buildBattleRequest(BattleFlow.queryString, response.getResponse(), 3, 5);
                    ResourceLoader.setSecondBuffer(bs1, bs1.length);
                    runState(0);
                }
            }
        }
    }

    private static void applyDownloadedFiles() {
        byte[] data = ResourceLoader.getFifthBuffer();
        for (int i = 0; i < 2; i++) {
            byte[] blob = Util.extractEntry(data, i, 0);
            if (blob == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return;
            }
            ActorRegistry.slotEntries[i + 23].data = blob;
            ActorRegistry.slotEntries[i + 23].dataLength = Util.entryLength(data, i, 0);
            QuestOrderScreen.areaStatus[i + 23][0] = 1;
            QuestOrderScreen.areaStatus[i + 23][1] = 0;
            QuestOrderScreen.areaStatus[i + 23][2] = 0;
            QuestOrderScreen.areaStatus[i + 23][3] = 0;
        }
        for (int i = 0; i < 2; i++) {
            byte[] blob = Util.extractEntry(data, i, 1);
            if (blob == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return;
            }
            ActorRegistry.slotEntries[i + 23].subData = blob;
            ActorRegistry.slotEntries[i + 23].loaded = true;
        }
    }

    private static void runQuestSync() {
        if (step == 0) {
            byte[] data = new byte[100];
            int area = QuestOrderScreen.selectedArea;
            ActorRegistry.pairTable.clear();
            String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
            String q2 = query + "&aid=";
            String q3 = q2 + area;
            String q4 = q3 + "&hr=";
            String q5 = q4 + PartyData.points;
            String q6 = q5 + "&areaattainment=";
            String q7 = q6 + PartyData.slotCounts[area];
            int offset = 0;
            for (int i = 0; i < 25; i++) {
                Util.writeInt(data, offset, ActorRegistry.cellValues[area][i]);
                offset += 4;
            }
            String q8 = q7 + "&binary1=";
            sendRequest("getquestdata", ServerUtil.encodeUtf8(q8 + encodeUrlSafe(data)));
            isBusy = false;
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            byte[] data = response.getResponse();
            int length = response.getResponseLength();
            if (!parseEntries(data)) {
                runState(0);
            } else {
                int idx = QuestOrderScreen.selectedArea;
                ActorRegistry.slotEntries[idx].data = data;
                ActorRegistry.slotEntries[idx].dataLength = length;
                QuestOrderScreen.setMode(1);
                if (ActorRegistry.remainingCount > 0) {
                    runState(10);
                } else {
                    runState(11);
                }
            }
        }
    }
}
