package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;
import app.game.HttpRequestTask;
import app.game.Sprite;

/**
 * Server and dialog flows kept as static state. Each handler is called repeatedly. At step 0 it
 * builds and sends its request. At step 1 it waits until handleResponse() returns 2 and then reads
 * the reply, where byte 2 is the result code.
 */
final class DialogManager {
	private static int nextState;
	private static String errorText;
	static int serverState;
	static int serverSubState;
	private static String cachedHeader;
	private static int pendingCount;
	private static int lastBlock;
	private static int lastOffset;
	private static int lastLength;
	private static int formatVersion;
	private static byte[] cachedBody;
	private static String binaryQuery;
	public static int currentScene;
	private static boolean busy;
	public static int selection;
	public static int attempts;
	public static int cursorY;
	public static int cursor;
	private static HttpRequestTask response;
	private static int requestCode;
	private static int step;
	static String pendingText = null;
	private static String[] textSlots = {"", "", ""};
	public static short[] shortPair = new short[2];
	public static String[] messages = null;

	/**
	 * Requests the save blocks chosen by busy and formatVersion, then loads them with loadRecords
	 * mode 0.
	 */
	private static void runSaveSync() {
			if(step == 0) {
				byte[] buf = new byte[512];
				Util.copy(buf, 0, 512);
				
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
								Util.copy(buf, 0, 512);
								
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
										Util.copy(scTrg, 18, 4);
										int trg = ByteUtils.readInt(scTrg, 0);
										CharacterTraits.advanceSlot(trg);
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
				Util.copy(buf, 0, 512);
				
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
								Util.copy(buf, 0, 512);
								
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
            byte[] send = ServerUtil.encodeUtf8(ServerUtil.filterQueryParams(ArenaBattle.requestUrl));
            sendRequest("getcharapack", send);
            step++;
        }
        else if(step == 1) {
            if(handleResponse() == 2) {
                byte[] responseBody = response.getResponse();
                byte[] battleBytes = ServerUtil.buildBattleRequest(ArenaBattle.requestUrl, responseBody, 3, 5);
                BattleController.parseBattleData(battleBytes, 0);
                runState(0);
            }

        }
    }


	private static int arenaState;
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
			ActorRegistry.reportFailure(ActorRegistry.failureMessages[0]);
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
						if(BattleCommands.sprite != null)
						{
							BattleCommands.sprite.release();							
							BattleCommands.sprite = null;
						}
						BattleCommands.sprite = Sprite.decode(MonsterShop.data);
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
				byte[] buf = Util.getBytes(ind, readed);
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
						ActorRegistry.reportFailure(ActorRegistry.failureMessages[0]);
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
							String ts = Util.formatNumber(MenuState.itemParams[0][i][3]);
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
						ActorRegistry.reportFailure(ActorRegistry.failureMessages[0]);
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
						
						MenuState.itemLabels[1][i] = Util.formatNumber(MenuState.itemParams[1][i][3]);
						MenuState.itemLabels[1][i] += "個セット";
						
					}
					
					bytevar = ActorRegistry.loadBinary("ChimeraWing.bin");
					if(bytevar == null) {
						MenuState.itemLabels[2] = null;
						MenuState.itemDescriptions[2] = null;
						MenuState.bonusNames[2] = null;
						MenuState.itemParams[2] = null;
						runState(0);
						ActorRegistry.reportFailure(ActorRegistry.failureMessages[0]);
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
						
						MenuState.itemLabels[2][i] = Util.formatNumber(MenuState.itemParams[2][i][3]);
						MenuState.itemLabels[2][i] += "個セット";
						
					}
					
				}
				runState(0);
			}
		}
	}
}
