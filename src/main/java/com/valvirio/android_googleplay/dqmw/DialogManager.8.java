package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;
import app.game.HttpRequestTask;

final class DialogManager {

	public static boolean enableRetry = false;

	private static int requestCode = 0;
	private static HttpRequestTask response = null;
	private static int dialogType = 0;
	private static int step = 0;
	private static int lastFlag = 0;
	private static int frameCounter = 0;
	private static int lastState = 0;
	private static int attempts = 0;
	public static int loadStep;
	private static int flagByte;
	private static int lastHttpCode;
	private static boolean isPaused = false;
	private static boolean busy = false;
	private static boolean isBusy = false;
	public static boolean debugMode = false;
	private static boolean checksumValid = false;
	private static int pendingResult = 0;
	private static int pendingIndex = 0;
	private static int arenaState = 0;
	public static int cursorIndex = 0;

	public static int entryId = 0;

	public static int blockFlag = 0;

	private static String[] labels = new String[12];
	private static int lineCount = 0;

	private static String body = null;
	static String errorMessage = null;
	private static String[] extraParams = {"", "", ""};
	public static short[] shortBuffer = new short[2];
	public static int[] intBuffer = new int[2];
	public static int lastMode = 0;
	public static int changeCount = 0;
	public static int currentScene = 0;
	public static String[] messages = null;
	private static MenuButton[] buttons = null;
	private static boolean initialized = false;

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
			converted = DeviceInfo.decodeUtf8(data, pointer, textLength);
			pointer += textLength;
			DeviceInfo.encodeSjis(converted);
			newLength += 1 + DeviceInfo.encodeSjis(converted).length;
			textLength = ByteUtils.readUnsignedByte(data, pointer);
			pointer += 1;
			converted = DeviceInfo.decodeUtf8(data, pointer, textLength);
			DeviceInfo.encodeSjis(converted);
			newLength += 1 + DeviceInfo.encodeSjis(converted).length;
			pointer += textLength;
			for (int j = 0; j < 6; j++) {
				textLength = ByteUtils.readUnsignedByte(data, pointer);
				pointer += 1;
				newLength++;
				converted = DeviceInfo.decodeUtf8(data, pointer, textLength);
				pointer += textLength;
				DeviceInfo.encodeSjis(converted);
				newLength += DeviceInfo.encodeSjis(converted).length;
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
			String rawStr = DeviceInfo.decodeUtf8(data, sourcePtr, textLength);
			sourcePtr += textLength;
			byte[] encodedBytes = DeviceInfo.encodeSjis(rawStr);
			int encodedLength = DeviceInfo.encodeSjis(rawStr).length;
			GameSystem.writeInt(buffer, 0, encodedLength);
			ByteUtils.copyArray(newData, targetPtr, buffer, 0, 1);
			targetPtr++;
			ByteUtils.copyArray(newData, targetPtr, encodedBytes, 0, encodedLength);
			targetPtr += encodedLength;
			textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
			sourcePtr++;
			rawStr = DeviceInfo.decodeUtf8(data, sourcePtr, textLength);
			encodedBytes = DeviceInfo.encodeSjis(rawStr);
			encodedLength = DeviceInfo.encodeSjis(rawStr).length;
			GameSystem.writeInt(buffer, 0, encodedLength);
			ByteUtils.copyArray(newData, targetPtr, buffer, 0, 1);
			targetPtr++;
			ByteUtils.copyArray(newData, targetPtr, encodedBytes, 0, encodedLength);
			sourcePtr += textLength;
			targetPtr += encodedLength;
			for (int j2 = 0; j2 < 6; j2++) {
				textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
				sourcePtr++;
				rawStr = DeviceInfo.decodeUtf8(data, sourcePtr, textLength);
				sourcePtr += textLength;
				encodedBytes = DeviceInfo.encodeSjis(rawStr);
				encodedLength = DeviceInfo.encodeSjis(rawStr).length;
				GameSystem.writeInt(buffer, 0, encodedLength);
				ByteUtils.copyArray(newData, targetPtr, buffer, 0, 1);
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
		QuestScene.repeatCount = ByteUtils.readShort(data, offset);
		offset += 2;
		QuestScene.amount = ByteUtils.readShort(data, offset);
		offset += 2;
		QuestScene.level = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		QuestScene.extra = ByteUtils.readInt(data, offset);
		offset += 4;
		QuestScene.displayValue = ByteUtils.readInt(data, offset);
		offset += 4;
		QuestScene.flag = ByteUtils.readShort(data, offset);
		offset += 2;
		textLength = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		QuestScene.targetName = "";
		QuestScene.targetName = DeviceInfo.decodeSjis(data, offset, textLength);
		offset += textLength;
		textLength = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		QuestScene.wantedName = "";
		QuestScene.wantedName = DeviceInfo.decodeSjis(data, offset, textLength);
		offset += textLength;
		pointer = offset;
		for (int i = 0; i < 6; i++) {
			textLength = ByteUtils.readUnsignedByte(data, pointer++);
			QuestScene.messages[i] = "";
			QuestScene.messages[i] = DeviceInfo.decodeSjis(data, pointer, textLength);
			pointer += textLength;
		}
		int binaryLength = ByteUtils.readInt(data, pointer);
		pointer += 4;
		if (binaryLength > 0) {
			QuestScene.questData = new byte[35];
			int copyLength = Math.min(binaryLength, QuestScene.questData.length);
			copyLength = Math.min(copyLength, Math.max(0, data.length - pointer));
			ByteUtils.copyArray(QuestScene.questData, 0, data, pointer, copyLength);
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
			QuestOrderScreen.actionFlags[i] = ByteUtils.readByte(data, offset);
			offset++;
			for (int j = 0; j < 4; j++) {
				short size = ByteUtils.readUnsignedByte(data, offset);
				offset++;
				QuestOrderScreen.descriptions[i][j] = "";
				if (!FieldMap.isRunning())
					QuestOrderScreen.descriptions[i][j] = DeviceInfo.decodeUtf8(
							data, offset, size);
				else
					QuestOrderScreen.descriptions[i][j] = DeviceInfo
							.decodeSjis(data, offset, size);
				offset += size;
			}

			short size2 = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			if (size2 > 0) {
				String rawText = null;
				if (!FieldMap.isRunning())
					rawText = DeviceInfo.decodeUtf8(data, offset, size2);
				else
					rawText = DeviceInfo.decodeSjis(data, offset, size2);
				offset += size2;
				int idx = 0;
				int line = 0;

				// Special Handling Action Type
				if (QuestOrderScreen.actionFlags[i] == 1) {
					QuestOrderScreen.descriptions[i][4] = "";
					QuestOrderScreen.descriptions[i][4] += "この　";
					QuestOrderScreen.descriptions[i][4] += GameData.actors[i].name;
					QuestOrderScreen.descriptions[i][4] += "には";
					idx = 0;
					line = 1;
				}

				// Process Splitting
				int k2;
				for (k2 = line; k2 < 3 && idx != -1; k2++) {
					QuestOrderScreen.descriptions[i][k2 + 4] = "";
					String linePart[] = new String[1];
					int nextIdx[] = new int[1];
					GameSystem.splitLine(rawText, idx, linePart, nextIdx);
					QuestOrderScreen.descriptions[i][k2 + 4] = linePart[0];
					idx = nextIdx[0];
				}
				// Clear the lines left over
				for (; k2 < 3; k2++) {
					QuestOrderScreen.descriptions[i][k2 + 4] = "";
				}
			} else {
				for (int k = 0; k < 3; k++) {
					QuestOrderScreen.descriptions[i][k + 4] = "";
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
						GameSystem.readData(tmp,
								18, 4);
						int tutoAddNum_val = ByteUtils.readInt(tmp, 0);
						CharacterTraits.advanceSlot(tutoAddNum_val);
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
							GameData.reset(0);
							busy = false;
						}
						if (GameData.isPending() && GameData.debugFlag) {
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
				GameSystem.setScreen(lastHttpCode, flagByte);
				GameSystem.setView(1);

				switch (currentScene) {
				case 6:
				case 7:
				case 8:
				case 17:

					if (GameData.renameMode == 0 && currentScene == 6) {
						BattleCommands.args[0] = "";
						BattleCommands.args[0] += GameData.names[QuestOrderScreen.selectedChar];
						BattleCommands.show(BattleCommands.getMessage(15));
					} else {
						BattleCommands.clear();
						if (QuestOrderScreen.battleType == 0
								&& currentScene != 6) {
							BattleCommands.show(BattleCommands.getMessage(11));
						}
						if (currentScene == 17 && GameData.noticePending) {
							GameData.noticePending = false;
							FieldMap.checkOption(0, 52, 1);
						}
					}
					GameData.redraw = true;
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
					if (arenaState == 0) {
						BattleCommands.setOptions(1902, 1954, 1953);
						BattleCommands.showMessage(1925, 1963, 0);
					} else if (arenaState == 2) {
						BattleCommands.reset();
						BattleCommands.show(BattleCommands.getMessage(6));
					}
					break;

				case 233:
				case 237:
				case 240:
				case 242:
					if (arenaState == 0) {
						boolean tempDebug = GameData.debugFlag;
						if (currentScene == 237) {
							GameData.debugFlag = true;
							VisitController.clearItems();
							VisitController.clearSlots();
							ByteUtils.copyArray(CharacterTraits.itemFlagsCopy, 0, CharacterTraits.itemFlags, 0, 7);
						} else {
							GameData.debugFlag = false;
							FieldMap.resetState(tempDebug);
							GameSystem.setScreen(0, 0);
						}
						GameData.redraw = true;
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
				if (GameData.partyCount == 0) {
					mode = 0;
					continue;
				} else {
					extraParams[0] = "";
					extraParams[1] = "";
					extraParams[2] = "";
					extraParams[0] += "&size=2";
					extraParams[1] += "&id1=";
					extraParams[2] += "&id2=";
					int last = GameData.partyCount - 1;
					for (int i = 0; i < last; i++) {
						extraParams[1] += GameData.party[i].record.id1;
						extraParams[1] += ",";
						extraParams[2] += GameData.party[i].record.id2;
						extraParams[2] += ",";
					}
					extraParams[1] += GameData.party[last].record.id1;
					extraParams[2] += GameData.party[last].record.id2;
				}
			} else if (mode == 30) {
				GameData.idList.refresh();
				if (GameData.idList.count <= 0) {
					mode = 0;
					continue;
				} else {
					extraParams[0] = "";
					extraParams[1] = "";
					extraParams[2] = "";
					extraParams[0] += "&size=1";
					extraParams[1] += "&id1=";
					extraParams[2] += "&id2=";
					int last = GameData.idList.count - 1;
					for (int i = 0; i < last; i++) {
						extraParams[1] += GameData.idList.entries[i][0];
						extraParams[1] += ",";
						extraParams[2] += GameData.idList.entries[i][1];
						extraParams[2] += ",";
					}
					extraParams[1] += GameData.idList.entries[last][0];
					extraParams[2] += GameData.idList.entries[last][1];
				}
			} else if (mode == 36) {
				QuestOrderScreen.selectNextCharacter();
				if (GameData.idList.count <= 0) {
					QuestOrderScreen.reloadPortraits();
					if (GameData.savedStat2 != QuestOrderScreen.stats[QuestOrderScreen.selectedChar][2]
							|| GameData.savedStat3 != QuestOrderScreen.stats[QuestOrderScreen.selectedChar][3]) {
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
					int last = GameData.idList.count - 1;
					for (int i = 0; i < last; i++) {
						extraParams[1] += GameData.idList.entries[i][0];
						extraParams[1] += ",";
						extraParams[2] += GameData.idList.entries[i][1];
						extraParams[2] += ",";
					}
					extraParams[1] += GameData.idList.entries[last][0];
					extraParams[2] += GameData.idList.entries[last][1];
					isBusy = false;
					GameSystem.setScreen(
							0, 0);
				}
			} else if (mode == 160) {
				pendingResult = 0;
				pendingIndex = 0;
			} else if (mode == 503 && enableRetry) {
				SaveRecord bH = GameData.saveRecord;
				SaveRecord2 record = new SaveRecord2();
				try {
					record.parse(GameData.server.getBody());
					bH.setValue(record.kind);
					bH.setCode(record.code);
					bH.setCount(record.count);
					bH.setName(record.name);
					bH.setMessage(record.message);
					bH.setDate(record.date);
					bH.setValue(record.extra);
				} catch (Exception e) {
				}

				String text = GameData.server.getBody();
				if (bH.lastText.compareTo(text) != 0) {
					bH.lastText = text;
					bH.save();
				}

				bH.setValue(0);

				int kind = bH.kind;
				int code = bH.code;
				int amount = bH.amount;
				String title = bH.title;
				EventQueue.reset();
				if (kind == 0) {
					if (currentScene == 54) {
						MenuState.stock[MenuState.areaIndex][MenuState.pageIndex][4]--;
					}
					int tile = MapData.findTileIndex(
							BitUtil.high(code),
							BitUtil.low(code));

					if (tile != 65535) {
						EventQueue.enqueue(
								BitUtil.high(tile), BitUtil.low(tile),
								amount);
						EventQueue.process(GameData.eventContext);
					} else {
						BitUtil.store(code, amount);
					}
				} else if (kind == 2) {
					GameSystem.addReward(amount);
				} else if (kind == 3) {
					GameSystem.addBonus(amount);
				} else {
					if (currentScene == 54) {
						MenuState.stock[MenuState.areaIndex][MenuState.pageIndex][4]--;
					}
					int high = CharacterCode.highByte(code);
					int low = CharacterCode.lowByte(code);
					if (GameData.partyCount < CharacterTraits
							.getSlotValue(0)) {
						GameData.party[GameData.partyCount] = GameData
								.createMonster(title, high,
										low);
						try {
							GameData.party[GameData.partyCount].image = GameSystem
									.createImage(
											DeviceInfo.loadMonsterImage(
													2, high,
													low));
						} catch (Exception e2) {
						}

						DeviceInfo.setFlagFromIndexA(((GameData.partyCount += 1)) - 1);
						MenuState.cursor = -1;
					} else if (GameData.storageCount < CharacterTraits
							.getSlotValue(2)) {
						GameData.storage[GameData.storageCount] = GameData
								.createMonster(title, high,
										low);
						DeviceInfo.setFlagFromIndexB(((GameData.storageCount += 1)) - 1);
						MenuState.cursor = -2;
					}
				}
			}
			break;
		}

	}

	// Parse slot stats + descriptions
	private static void parseSlotStats(byte[] data) {

		int slot = GameData.slotOffset;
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
			converted = DeviceInfo.decodeUtf8(data, offset, textLength);
			offset += textLength;
			QuestOrderScreen.killCounts[slot] = ByteUtils.readShort(data, offset) & 0xffff;
			offset += 2;
			QuestOrderScreen.levelPower[slot] = ByteUtils.readShort(data, offset) & 0xffff;
			offset += 2;
			QuestOrderScreen.maxHp[slot] = 0;
			QuestOrderScreen.currentHp[slot] = 0;
			for (int j = 0; j < 3; j++) {
				tmpMaxHp = ByteUtils.readInt(data, offset);
				offset += 4;
				tmpHp = ByteUtils.readInt(data, offset);
				offset += 4;
				if (tmpMaxHp > 0) {
					QuestOrderScreen.maxHp[slot] += tmpMaxHp;
				}
				if (tmpHp > 0) {
					QuestOrderScreen.currentHp[slot] += tmpHp;
				}
			}
			int k = 0;
			for (int idx = 0; k < 8 && idx != -1; k++) {
				QuestOrderScreen.descriptions[slot][k] = "";
				String tmp[] = new String[1];
				int tmpIdx[] = new int[1];
				GameSystem.splitLine(converted, idx, tmp, tmpIdx);
				QuestOrderScreen.descriptions[slot][k] = tmp[0];
				idx = tmpIdx[0];
			}
			// Clear the lines left over
			for (; k < 8; k++) {
				QuestOrderScreen.descriptions[slot][k] = "";
			}
			QuestOrderScreen.actionFlags[slot] = 2;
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
			String rawStr = DeviceInfo.decodeUtf8(data, sourcePtr, textLength);
			sourcePtr += textLength;
			DeviceInfo.encodeSjis(rawStr);
			newLength += DeviceInfo.encodeSjis(rawStr).length;
		}
		byte[] newData = new byte[newLength];
		ByteUtils.copyArray(newData, 0, data, 0, 13);
		sourcePtr = offset + 13;
		int targetPtr = 13;
		for (int j = 0; j < 6; j++) {
			short textLength = ByteUtils.readUnsignedByte(data, sourcePtr);
			sourcePtr++;
			String rawStr = DeviceInfo.decodeUtf8(data, sourcePtr, textLength);
			sourcePtr += textLength;
			byte[] encodedBytes = DeviceInfo.encodeSjis(rawStr);
			int encodedLength = DeviceInfo.encodeSjis(rawStr).length;
			GameSystem.writeInt(buffer, 0, encodedLength);
			ByteUtils.copyArray(newData, targetPtr, buffer, 0, 1);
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
			if (GameData.slotUsed[i])
				indices[count++] = i;
		}
		int j;
		for (j = 0; j < count - 1; j++) {
			query += indices[j];
			query += ",";
			blocks[j] = GameData.getSlotData(indices[j]);
		}

		query += indices[j];
		blocks[j] = GameData.getSlotData(indices[j]);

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
						DeviceInfo.encodeUtf8(ArenaBattle.requestUrl));
			} else if (mode == 1) {
				sendRequest("getnexthigharenarule",
						DeviceInfo.encodeUtf8(ArenaBattle.requestUrl));
			}
			step++;
		} else if (step == 1) {
			if (handleResponse() == 2) {
				ArenaBattle.readHeader(response.getResponse(), mode);
				runState(0);
			}
		}
	}
}
