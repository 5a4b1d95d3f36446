package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.MathUtil;
import app.game.Sprite;
import app.billing.Widget;
import app.cache.AnimatedSprite;
import app.cache.Cursor;
import app.cache.ResultTable;
import com.a.game.Renderer;

/**
 * Holds all field-map state in static fields. loadMap fills it from the Field/map resources and
 * resetScreen drops it again.
 */
final class FieldMap {
	private static int lastMode;
	
	private static boolean loaded;
	public static int currentMapId;
	private static int mapWidth, mapHeight;
	private static int mapWidth2, mapHeight2;
	private static byte[] tileData;
	private static short[][] tileData2;
	/**
	 * Fixed at 2888 four-bit values. loadMap always reads 1444 bytes into it, whatever the map
	 * size.
	 */
	private static byte[] tileAttributes = new byte[2888];
	private static byte[][][] npcScripts;
	private static int[] npcFrames;
	private static byte[][] objectData;
	private static int objectCount;
	
	public static int mainLoopCount;
	public static String[] labels;
	public static int[] chipCounts;
	public static String[][] chipNameGroups;
	private static byte[][] chipBytes;
	private static byte[][] chipPalettes;
	private static Sprite[] tileImages;
	private static AnimatedSprite cursorSprite;
	private static int[] boolBits = new int[1];
	
	private static int[] itemTable;

	public static int activeEntity;
	private static int focusIndex;
	private static int highlight;
	private static int fadeCounter;
	private static int fadeTimer;
	private static int fadeState;
	private static int level;
	private static int fadeType;
	private static int counter2;
	public static int flagBits;
	public static byte[] savedData;
	public static int lastIndex;
	private static int eventId;
	private static int activeNpc;

	private static SceneHolder[] activeObjects;
	private static int[][] npcPos;
	private static int[][] effectSlots;
	/**
	 * Flag ids read by loadMap for the optional chips in slots 34 and up. dx in loadMap must not
	 * exceed the three entries here.
	 */
	private static int[] animFrames2 = { 0, 2, 3 };
	private static ResultTable[] layerSourceBlocks;
	private static AnimatedSprite[] layerSprites;
	private static Cursor[][] blockChips;
	private static AnimatedSprite[] slotSprites;
	private static AnimatedSprite[] layerImagesB;
	private static Sprite[] tileSprites;
	private static ResultTable[] chipSets;
	private static int[][] cameraPos;
	private static int[][] animTracks;
	/**
	 * dirDx and dirDy form one step per direction 0 to 3 and are used as a pair at the same index.
	 */
	private static int[] dirDx = { 0, 0, 1, -1 };
	private static int[] dirDy = { 1, -1, 0, 0 };
	private static int stateFlags;
	
	private static int[][] actorStates;
	private static int[][] actorFlags;
	private static int[] actorIds;
	private static int[][] extraSlots;
	private static int npcCount;
	private static int groupCount;
	private static int[] battleState;
	private static int[][] mapRegions;
	private static short[][][] objectTiles;
	private static byte[][] objectPixels;
	private static byte[] cachedBuffer;

	private static boolean loadMap(int x, int y, int direction, boolean dontClearNpcs) {
		int i, j, k;
		byte[] btmp2;
		int[] countFlags = new int[10];
		// An out-of-range id is rejected before any state is cleared, so the current map stays
		// intact.
		if (eventId < 0 || eventId > 9999) {
			return false;
		}

		if(eventId == 10 || eventId == 30){
			Game.setLoadMode(1);
		}else{
			Game.setLoadMode(0);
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

			byte[] idx = Game.loadResource("Field/map/idx.dat");// 맵들의 idx가 들어있음 mapping idx
			int mapCount = ByteUtils.readShort(idx, 0) & 0xFFFF;

			boolean mapMissing = true;
			// When found, j is left at the entry's position and is reused as the index into
			// pk.dat. The first short is the count and entries start at byte 2, so entry 3 sits at
			// byte 8.
			for (j = 0; j < mapCount; j++) {
				if (eventId == (ByteUtils.readShort(idx, (j << 1) + 2) & 0xFFFF)) {
					mapMissing = false;
					break;
				}
			}
			if (mapMissing) {
				Game.showError("マップの読み込みに失敗しました。");
				return false;
			}

			byte[] mapData = ImageLoader.unpack(Game.loadResource("Field/map/pk.dat"), j, 0);
			mapWidth = ByteUtils.readUnsignedByte(mapData, 5);
			mapHeight = ByteUtils.readUnsignedByte(mapData, 6);
			mapWidth2 = mapWidth * 2;
			mapHeight2 = mapHeight * 2;
			lastMode = ByteUtils.readByte(mapData, 9);
			objectCount = ByteUtils.readUnsignedByte(mapData, 17);

			short tileIds[] = new short[2];
			for (i = 0; i < 2; i++) {
				tileIds[i] = ByteUtils.readUnsignedByte(mapData, i + 0);
				// 255 means the layer has no chip, and slot 32 or 33 keeps whatever it held
				// before.
				if (tileIds[i] == 255) {
					continue;
				} else {
					// An id outside the label table falls back to chip 0.
					if (tileIds[i] >= mainLoopCount) {
						tileIds[i] = 0;
					}
					btmp2 = Game.loadResource("Field/chip/" + labels[tileIds[i]]);
					if (btmp2 != null) {
						chipBytes[i + 32] = btmp2;
						if (tileImages[i + 32] != null) {
							tileImages[i + 32].release();
							tileImages[i + 32] = null;
						}
						ByteUtils.collectGarbage();
						tileImages[i + 32] = ImageLoader.createImage(chipBytes[i + 32]);
						chipPalettes[i + 32] = null;
						chipPalettes[i + 32] = ImageLoader.createPalette(chipBytes[i + 32]);
					}
				}
			}
			// Byte 4 minus one gives how many flag-selected chips follow, and it must stay at or
			// below 3.
			int dx = ByteUtils.readUnsignedByte(mapData, 4)
					- 1;
			if (dx > 0) {
				for (i = 0; i < dx; i++) {
					if (PlayerData.getFlag(animFrames2[i]) != 0) {
						// The flag is one-based, with 0 meaning unset. The value is clamped to the
						// last name in the group, so flag 9 in a group of 4 loads the fourth name.
						int flagValue = PlayerData.getFlag(animFrames2[i]) - 1;
						if (flagValue >= chipCounts[animFrames2[i]]) {
							flagValue = chipCounts[animFrames2[i]] - 1;
						}
						btmp2 = Game.loadResource("Field/chip/"
								+ chipNameGroups[animFrames2[i]][flagValue]);
						if (btmp2 != null) {
							chipBytes[i + 34] = btmp2;
							if (tileImages[i + 34] != null) {
								tileImages[i + 34].release();
								tileImages[i + 34] = null;
							}
							tileImages[i + 34] = ImageLoader.createImage(chipBytes[i + 34]);
							chipPalettes[i + 34] = null;
							chipPalettes[i + 34] = ImageLoader.createPalette(chipBytes[i + 34]);
						}
					}
				}
			}

			tileData = new byte[mapWidth2 * mapHeight2];

			tileData2 = new short[2][mapWidth * mapHeight];
			// The map header takes 18 bytes, and cell data starts right after it.
			int offset = 18;

			// each entry packs two 13-bit tile ids
			for (i = 0; i < mapWidth * mapHeight; i++) {
				// For example, value 0x4005 gives layer 0 tile 5 and layer 1 tile 2.
				int value = ByteUtils.readInt(mapData, offset);
				tileData2[0][i] = (short) (value & 0x1FFF);
				tileData2[1][i] = (short) ((value >> 13) & 0x1FFF);
				offset += 4;
			}
			// each byte packs two 4-bit values
			for (i = 0; i < mapWidth2 * mapHeight2; i += 2, offset++) {
				tileData[i + 0] = (byte) ((mapData[offset] & 0xF0) >> 4);
				tileData[i + 1] = (byte) (mapData[offset] & 0x0F);
			}

			for (i = 0; i < 2888; i += 2, offset++) {
				tileAttributes[i + 0] = (byte) ((mapData[offset] & 0xF0) >> 4);
				tileAttributes[i + 1] = (byte) (mapData[offset] & 0x0F);
			}

			// On a reload that keeps NPCs, actor states, player position and chip sets are all
			// left as they were.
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
				// x == -1 selects the start position stored in header bytes 10, 12 and 14. Y is
				// stored plus one in both cases.
				if (x != -1) {
					actorStates[0][2] = x;
					actorStates[0][3] = y + 1;
					actorStates[0][5] = direction;
				} else {
					actorStates[0][2] = ByteUtils.readShort(mapData, 10);
					actorStates[0][3] = ByteUtils
							.readShort(mapData, 12) + 1;
					actorStates[0][5] = ByteUtils.readUnsignedByte(
							mapData, 14);
				}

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

				for (i = 0; i < 16; i++) {
					ResultTable std = chipSets[i];
					if (std.dirty) {
						std.clear();
					}
				}
			}

			if (lastMode != Game.currentMapMode) {
				Game.changeMapMode(lastMode);
			}

			// This is set after the optional reset, so the player gets bit 24 on every load.
			actorStates[0][21] |= 0x1000000;

			// 플레이어를 설정한다.
			slotdraw(0, 222,
					PlayerData.slotR, PlayerData.faceIndex, PlayerData.hairIndex,
					PlayerData.bodyIndex, PlayerData.bodyColorIndex);
			placeSlot(0);
			npcCount = 0;
			battleState[4] = -1;
			// The per-category counters start at 1 for category 0 and 0 for the others. Category 2
			// shares category 0's counter, and categories must stay below 10.
			countFlags[0] = 1;
			if (objectCount > 0) {
				// Each object record is 33 bytes in the file. Byte 33 is filled with its
				// category's counter before checkEventFlag advances it.
				objectData = new byte[objectCount][34];
				npcFrames = new int[objectCount];
				npcScripts = new byte[objectCount][][];
				for (i = 0; i < objectCount; i++) {
					ByteUtils.copyArray(objectData[i], 0, mapData,
							offset, 33);

					int npcCategory = objectData[i][5];
					if (npcCategory == 2) {
						npcCategory = 0;
					}
					objectData[i][33] = (byte) countFlags[npcCategory];
					countFlags[npcCategory] = checkEventFlag(i,
							countFlags[npcCategory], dontClearNpcs);

					offset += 33;
					npcFrames[i] = ByteUtils.readShort(mapData, offset);
					offset += 2;
					npcScripts[i] = new byte[npcFrames[i]][];
					// Each script entry is an opcode byte, a length byte n, then n bytes, stored
					// as n+1 bytes with the opcode first. Bytes 05 02 AA BB give {05, AA, BB} and
					// advance offset by 4.
					for (j = 0; j < npcFrames[i]; j++) {
						npcScripts[i][j] = new byte[mapData[offset + 1] + 1];
						npcScripts[i][j][0] = mapData[offset];
						ByteUtils.copyArray(npcScripts[i][j], 1, mapData,
								offset + 2, mapData[offset + 1]);
						offset += mapData[offset + 1] + 2;
					}
				}
			}
			// Each group is x, y, width and height bytes, then width*height packed ints, then
			// width*height*2 nibble bytes.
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
			for (i = 0; i < 32; i++) {
				int[] npcState = actorStates[i];
				if (npcState[0] != -1) {
					// Converts the tile position to pixels, so tile 3 becomes 3*16+16 = 64.
					npcState[24] = npcState[2] * 16 + 16;
					npcState[25] = npcState[3] * 16 + 16;
					// Actors with slot 1 at -1 get no sprite placed.
					if (npcState[1] == -1) {
						npcState[6] = -1;
					} else {
						placeSlot(i);
					}
				}
			}

			cachedBuffer = null;
			// Clears bits 4 and 5.
			stateFlags &= 0xffffffcf;
			fadeCounter = 0;
			fadeTimer = 0;
			loaded = true;
			fadeState = 7;
			return true;
		} catch (Exception e) {
			Game.showError("マップの読み込みに失敗しました。");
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
		int lfs = 0;
		int rfs = 0;
		int op = 0;
		boolean result = false;

		switch (type) {
		// The left operand comes from getTextLine on the byte at 0 and the short at 1, and the
		// operator sits at byte 3. If byte 4 is 1, the int at 6 is looked up through getTextLine
		// instead of being used as a constant.
		case 0:
			lfs = getTextLine(ByteUtils.readByte(data, offset + 0),
					ByteUtils.readShort(data, offset + 1));// left operand
			rfs = ByteUtils.readInt(data, offset + 6);// constant
			if (ByteUtils.readByte(data, offset + 4) == 1)
				rfs = getTextLine(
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
			// An unknown operator counts as satisfied.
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
				// This is true only when base plus bonus is strictly greater than arg2.
				int maxHp = Game.partyMembers[arg1].baseValue;
				result = (Game.partyMembers[arg1].bonusValue + maxHp > arg2);
				break;
			case 3:
				// Both actors must be present, otherwise the condition fails.
				int npcIndex1 = findActorIndex(arg1);
				int npcIndex2 = findActorIndex(type3);
				if ((npcIndex2 != -1) && (npcIndex1 != -1)) {
					switch (arg2) {
					case 0:
					case 1:
					case 2:
					case 3:
						// This holds only when actor arg1 is exactly two cells from actor type3 in
						// direction arg2.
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
						// This holds when the actors are more than two cells apart on either axis,
						// or exactly two apart on both.
						if ((diffDx > 2) || (diffDy > 2)) {
							result = true;
						} else {
							result = (diffDx == 2) && (diffDy == 2);
						}
						break;
					case 5:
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
				// Only arg2 values 1 and 6 give true.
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
			// Any unknown type counts as satisfied.
			default:
				result = true;
				break;
			}
			break;
		}
		return result;
	}

	private static SceneHolder createButton(int state, int x, int y, int width, int height) {
		PointData point = new PointData();
		point.state = state;
		point.value = 20;
		SceneHolder holder = new SceneHolder();
		Widget widget = holder.scene;
		// Left and top are inset by 4 and width shrinks by 8, so x=0 and width=100 gives 4 and 92.
		// Height is not reduced.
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

	/**
	 * cursorSprite must be non-null when this runs. Afterwards npcPos and effectSlots are null,
	 * and loadMap writes into both.
	 */
	public static void resetScreen() {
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
			tileSprites[0].release();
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

	/**
	 * Changing the mode always restarts level from 0.
	 */
	public static void setScrollMode(int mode) {
		highlight = mode;
		level = 0;
	}

	/**
	 * Rebuilds chip set cnt from template index and loads any effect images it needs that are
	 * missing.
	 */
	private static void clearTrigger(int index, int cnt) {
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

		// coords holds two values per row and coords2 holds three, so 5 rows give 10 and 15.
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
		// Effect images sit in tileImages from index 40 upward, so effect 7 goes to slot 47.
		int allocStart = 40;
		for (int allocEnd = 0; allocEnd < chipSets[cnt].rowCount; allocEnd++) {
			chipSets[cnt].sprites[allocEnd] = new Cursor();
			if (chipSets[cnt].typeA[allocEnd] == 0) {// sprite
				// A value of -1 leaves the row without an image.
				if (chipSets[cnt].valueA[allocEnd] != -1) {
					int tabid = chipSets[cnt].valueA[allocEnd];
					tabid += allocStart;
					chipSets[cnt].sprites[allocEnd].sprite.images = tileImages;
					chipSets[cnt].sprites[allocEnd].sprite.setImage(0,
							tabid);
					if (tileImages[tabid] == null) {
						// efe.dat is loaded at most once per call, and only when some image is
						// missing.
						if (btmp2 == null) {
							byte[] ba = Game
									.loadResource("Field/efe/efe.dat");
							btmp2 = ba;// efe
						}
						chipBytes[tabid] = ImageLoader.unpack(btmp2,
								chipSets[cnt].valueA[allocEnd], 0);
						chipPalettes[tabid] = ImageLoader
								.createPalette(chipBytes[tabid]);
						tileImages[tabid] = ImageLoader
								.createImage(chipBytes[tabid],
										chipPalettes[tabid]);

					}
				}
			}
			if (chipSets[cnt].typeA[allocEnd] == 1) {// anigroup
				int f = chipSets[cnt].valueA[allocEnd];
				AnimatedSprite cc = layerSprites[f];
				// The animation group's image indices are rebased to slot 40 and up on every call,
				// and images already loaded are reused.
				for (int d = 0; d < cc.imageCount; d++) {
					int qw = cc.imageOrder[d];
					qw += allocStart;

					cc.setImage(d, qw);

					if (tileImages[qw] == null) {
						if (btmp2 == null) {
							byte[] ba = Game
									.loadResource("Field/efe/efe.dat");
							btmp2 = ba;// efe
						}
						chipBytes[qw] = ImageLoader
								.unpack(btmp2, cc.imageOrder[d], 0);
						chipPalettes[qw] = ImageLoader
								.createPalette(chipBytes[qw]);

						tileImages[qw] = ImageLoader.createImage(chipBytes[qw],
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

}
