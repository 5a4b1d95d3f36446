package com.valvirio.android_googleplay.field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import app.game.ByteUtils;
import app.game.InputState;
import app.MathUtil;
import app.game.Painter;
import app.game.Sprite;
import app.cache.AnimatedSprite;
import com.a.game.Renderer;

final class FieldMap {
	private static int activeEvent;
	private static int nextTimeDiff;
	private static int eventCount;
	private static int passedCount;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapWidth2;
	private static int lastMode;
	private static byte[] tileData;
	private static short[][] tileData2;
	private static int objectCount;
	private static byte[][] objectData;
	private static int active;
	private static int offsetX;
	private static int minDistance;
	private static int menuDelay;
	private static int delay;
	private static boolean finished;
	private static String currentText;
	private static int frameCounter;
	private static int choiceCount;
	private static int activeNpc;
	private static int animMode;
	private static int animCounter;
	private static AnimatedSprite cursorSprite;
	private static int screenId;
	private static int actionArg;
	private static int animTick;
	public static int flagBits;
	public static int activeEntity;
	public static int activeSubIndex;
	public static byte[] savedData;
	public static int lastIndex;
	private static int chapter;
	private static int stateFlags;
	private static int scrollPos;
	public static int currentMapId;
	public static int mainLoopCount;
	private static int[] animFrames2;
	private static final String[] yesNoLabels = { "はい　", "いいえ" };
	private static final String[] rankLabels = { "ハンターランク", "バトルランク　", "錬金ランク　　" };
	public static int[] flagsBuffer;
	private static byte[] tileAttributes;
	private static int[][] actorStates;
	private static int[][] actorFlags;
	private static int[] actorIds;
	private static AnimatedSprite[] slotSprites;
	private static AnimatedSprite[] layerImagesB;
	private static int[][] cameraPos;
	private static int[][] animFrames;
	private static int[][] animTracks;
	private static String[][] messageLines;
	private static int[][] extraSlots;
	private static int[] battleState;
	private static Sprite[] tileImages;
	private static String[] mapMessages;
	private static String[] dialogTable;
	private static Rect srcRect;
	private static Rect dstRect;
	private static SceneHolder[] activeObjects;
	public static String[] labels;

	public static String[][] chipNameGroups;

	static {
		FieldMap.animFrames2 = new int[] { 0, 2, 3 };
		FieldMap.flagsBuffer = new int[4];
		// 2888 entries cover two sheets of 1444 cells.
		FieldMap.tileAttributes = new byte[2888];
	}

	public static void checkSchedule(int date) {
		byte[] record = Util.loadRecord(18, 8);
		if (record != null) {
			int savedDate = ByteUtils.readInt(record, 0);
			int savedTime = ByteUtils.readInt(record, 4);
			// Only a nonzero date that differs from the stored one gets here. Option 0/23 is
			// queried with 3 before it is passed 1.
			if (date != 0 && date != savedDate && !checkOption(0, 23, 3)) {
				checkOption(0, 23, 1);
			}
			Util.setClock(savedDate, savedTime);
			// Example: 13:45 on day 2 gives now = 13*60 + 45 + 2*1440 = 3705 minutes.
			final int day = Util.toDayNumber(savedDate / 10000, savedDate / 100 % 100, savedDate % 100);
			// current time in minutes
			final int now = (savedTime / 100 * 60 + savedTime % 100) + day * 1440;
			byte[] slotFlags = new byte[29];
			byte[] extra = new byte[58];
			ByteUtils.copyArray(slotFlags, 0, GameData.eventData, 0, 29);
			ByteUtils.copyArray(extra, 0, GameData.eventData, 29, 58);
			// This caps the wait at 5940 minutes. Any due entry forces it to 0, and later future
			// entries cannot raise it again.
			FieldMap.nextTimeDiff = 4140 + 1800;
			FieldMap.eventCount = 0;
			FieldMap.passedCount = 0;
			// eventData holds 29 flag bytes, then 58 bytes, then 29 entries of 411 bytes starting
			// at offset 87 (29 + 58). Each entry has a day at 0 and minutes at 4.
			for (int slot = 0; slot < 29; ++slot) {
				if (slotFlags[slot] != 0) {
					byte[] entry = new byte[411];
					ByteUtils.copyArray(entry, 0, GameData.eventData, slot * 411 + 87, 411);
					int entryDay = ByteUtils.readInt(entry, 0);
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
			if (GameData.pendingCount > 0) {
				byte[] pending = new byte[8];
				ByteUtils.copyArray(pending, 0, GameData.pendingData, 0, 8);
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
			// A pending entry with PartyData.turnDone 0 adds one passed event even when
			// pendingCount is 0.
			if (PartyData.turnDone == 0 && GameData.pendingEntry != null) {
				++FieldMap.passedCount;
			}
		}
	}

	private static void drawMenu(Painter painter) {
		int index = 0;
		if (screenId == 32 || screenId == 33) {
			if (screenId == 32) {
				int left;
				if (Util.getSoundVolume() == 1) {
					left = CommandQueue.mirrorX(12, 88);
				} else {
					left = 12;
				}
				CommandQueue.drawWindow(painter, left, 280, 88, 88, Renderer.rgb(240, 240, 232));
				CommandQueue.drawWindow(painter, left, 380, 88, 88, Renderer.rgb(240, 240, 232));
				painter.setColor(Renderer.rgb(240, 240, 232));
				// Buttons are built on first draw and cached. The array is sized once, so it must
				// be reset to null before choiceCount grows.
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
					// The offsets 24 and 36 centre labels of unequal width in each 88 px box.
					painter.drawText(FieldMap.yesNoLabels[index], left + 44 - ((index == 0) ? 24 : 36),
							top + 44 - 12);
					index++;
					top += 100;
				}
			} else {
				int width = 0;
				for (int j = 0; j < FieldMap.choiceCount; ++j) {
					width = MathUtil.max(width, GameData.font.stringWidth(FieldMap.mapMessages[FieldMap.animFrames[j][0]]));
				}
				// Widest label 120 gives a 168 px box, and 3 choices give 3*60 + 12 = 192 px.
				width += 24;
				final int boxWidth = width + 24;
				final int boxHeight = FieldMap.choiceCount * 60 + 12;
				int left;
				if (Util.getSoundVolume() == 1) {
					left = CommandQueue.mirrorX(12, boxWidth);
				} else {
					left = 12;
				}
				CommandQueue.drawWindow(painter, left, 12, boxWidth, boxHeight, Renderer.rgb(240, 240, 232));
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
		if (FieldMap.tileData2 == null) {
			return;
		}
		final int[] array = FieldMap.cameraPos[layer];
		// Camera positions carry 8 fraction bits, and only the integer pixel part offsets the map.
		final int left = x - (array[0] >> 8);
		final int top = y - (array[1] >> 8);
		final Canvas canvas = painter.renderState.canvas;
		final int firstCol = left >> 5;
		// Columns run from left >> 5 up to, but not including, (left + 832) >> 5. Rows do the same
		// over 512 pixels.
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
					// Negative columns wrap from the far edge. With mapWidth 10, col -1 gives 10 +
					// 0 - 1 = 9, and col -11 also gives 9, so the wrap repeats like a true modulo.
					mapCol = (col >= 0) ? col % FieldMap.mapWidth
							: (FieldMap.mapWidth + (col + 1) % FieldMap.mapWidth - 1);
					mapRow = (row >= 0) ? row % FieldMap.mapHeight
							: (FieldMap.mapHeight + (row + 1) % FieldMap.mapHeight - 1);
				}
				int tile = FieldMap.tileData2[layer][mapRow * FieldMap.mapWidth + mapCol];
				if (tile == 0) {
					continue;
				}
				// Only the first two sheets can animate, which matches the 2888-entry
				// tileAttributes table. Each sheet holds 38 x 38 = 1444 cells.
				if (tile / 1444 < 2) {
					// If the previous or second previous index carries an attribute, this tile is
					// a later frame of an animated tile. It is stepped back to that base before
					// the frame offset is added.
					if (tile > 0 && FieldMap.tileAttributes[tile - 1] != 0) {
						--tile;
					} else if (tile >= 2 && FieldMap.tileAttributes[tile - 2] != 0) {
						tile -= 2;
					}
					if (FieldMap.tileAttributes[tile] == 1) {
						tile += FieldMap.animTick / 3 % 3;
					} else if (FieldMap.tileAttributes[tile] == 2) {
						// Phases 0..4 map to 0, 1, 2, 1, 0, so attribute 2 ping-pongs across three
						// frames. Attribute 1 loops 0, 1, 2, and each frame lasts 3 ticks.
						int phase = FieldMap.animTick / 3 % 5;
						tile += ((phase > 2) ? (phase - (phase - 2) * 2) : phase);
					}
				}
				// Sheets start at slot 32 of tileImages. Example: tile 1500 is sheet 33, cell 56,
				// which is column 18, row 1, so the source rect starts at (576, 32).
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
		// Bit 0x100 is inverted: when set, auto play is off.
		if (enable) {
			stateFlags &= ~0x100;
		} else {
			stateFlags |= 0x100;
		}
	}

	private static boolean isObjectVisible(byte[] obj) {
		// Byte 6 set to zero shows the object without checking its condition.
		return obj[6] == 0 || checkEventCondition(obj[7], obj, 8, obj[0]);
	}

	public static void startScene() {
		setScene(18);
	}

	private static void setScene(int stat) {
		chapter = stat;
		frameCounter = 0;
		scrollPos = 0;
		// Unless the pose is 8, it is forced into the 4..7 group for the current direction.
		if (actorStates[0][6] != 8) {
			actorStates[0][6] = actorStates[0][5] + 4;
			placeSlot(0);
		}
		if (stat == 0) {
			actorStates[0][9] = 1;
		}
	}

	private static void clearSelection(int ent, int sub) {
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
		// Track fields: [0] is -1 to skip the track, or stage 0, 1 or 2. [1] and [2] are progress
		// and duration. [4] is the effect: 0 colour fade, 1 scroll, 2 staggered per-line fade. [5]
		// is 0 for centred text. [6..9] is the clip box. [10..12] is the target colour and
		// [13..15] the start colour. [16] is the line count.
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
							// Duration [2] must be nonzero whenever stage 0 or 2 divides by it.
							r = (r - r0) * array[1] / array[2] + r0;
							g = (g - g0) * array[1] / array[2] + g0;
							b = (b - b0) * array[1] / array[2] + b0;
							break;
						}
						case 1: {
							int height = MathUtil.max(array[9], array[16] * 25);
							// Text rises by the block height, max(clip height, lines*25). With a
							// 100 px clip and 6 lines, y moves from top + 100 at the start to top
							// - 50 at the end.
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
							// The leaving stage keeps rising by a second block height.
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
					// Line j starts its fade at duration*j/lines, and t is its own elapsed time.
					// min() caps each channel at its target value.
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
				// Lines wholly above the clip are skipped, and the first line at or below its
				// bottom ends the track.
				if (y + 24 >= array[7]) {
					if (y >= array[7] + array[9]) {
						break;
					}
					drawText(painter, messageLines[i][j], array[6] + ((array[5] == 0) ? (array[8] / 2) : 0), y,
							Renderer.rgb(r, g, b), 25, (array[5] == 0) ? 17 : 20);
				}
				y += 25;
			}
			painter.present();
		}
	}

	public static void pause() {
		stateFlags |= 0x10;
	}

	private static void collectItem(int index) {
		activateObject(index);
		final short flag = ByteUtils.readShort(objectData[index], 21);
		// The pickup is skipped when the query with 3 on the flag at bytes 21..22 is true. The
		// same flag is then passed 1.
		if (!checkOption(2, flag, 3)) {
			final int amount = ByteUtils.readShort(objectData[index], 24) & 0xFFFF;
			switch (objectData[index][23]) {
				case 1: {
					// Slot 1000 is a scratch line just past the 1000 loaded messages. Byte 23
					// value 1 reads an unsigned amount from bytes 24..25, so 250 shows
					// formatNumber(250) followed by the suffix. Other types leave the slot as it
					// was.
					mapMessages[1000] = Util.formatNumber(amount);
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
			// A value of 255 in byte 26 or 28 means none. Modes 0..4 go to changeMode and are kept
			// in lastMode for endScene; 5 and above go to changeSubMode minus 5.
			if (ByteUtils.readUnsignedByte(objectData[index], 26) != 255) {
				GameData.playSound(ByteUtils.readUnsignedByte(objectData[index], 26));
			}
			if (ByteUtils.readUnsignedByte(objectData[index], 28) != 255) {
				int mode = ByteUtils.readUnsignedByte(objectData[index], 28);
				if (mode < 5) {
					lastMode = mode;
					GameData.changeMode(mode);
				} else {
					mode -= 5;
					GameData.changeSubMode(mode);
				}
			}
			final int actor = findActorIndex(objectData[index][0]);
			if (actor != -1) {
				actorStates[actor][6] = 1;
				placeSlot(actor);
			}
			startMessage(1000);
			FieldMap.menuDelay = 15;
			FieldMap.finished = false;
		}
	}

	private static void setActorState(int index, int state) {
		int previous = actorStates[index][6];
		actorStates[index][5] = state;
		// [6] holds poses in two groups, 0..3 and 4..7. A new direction keeps the group, so pose 6
		// with state 1 becomes 5. Poses such as 8 are unchanged, and placeSlot runs only on a
		// change.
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
		if (FieldMap.activeNpc != -1) {
			CommandQueue.drawWindow(painter, 268, 12, 264, 120, Renderer.rgb(240, 240, 232));
			int top = 28;
			// There are two animMode steps per rank. With activeNpc 0, mode 3 makes rank 2 blink,
			// and mode 4 fades it in, with alpha reaching 255 at animCounter 10.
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
						alpha = FieldMap.animCounter * 255 / 10;
					} else if ((FieldMap.animCounter & 0xF) >= 7) {
						str = str + "？？？？？？？";
					}
				} else {
					str += FieldMap.rankLabels[i];
					// For other activeNpc values, the newest rank is drawn without the icon in odd
					// modes and at full alpha in even modes.
					alpha = ((i + 1 < revealed || FieldMap.animMode % 2 == 0) ? 255 : 0);
				}
				if (alpha > 0) {
					str += "：";
					str += "１";
					painter.setColor(Renderer.rgb(255, 255, 0));
					painter.drawImageRegionAlpha(GameData.images[8], 284, top, 48, 0, 24, 24, 20, 0, alpha);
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

	/**
	 * Rows use the mapWidth2 stride, and x and y must lie within tileData.
	 */
	private static int getTile(int x, int y) {
		return FieldMap.tileData[FieldMap.mapWidth2 * y + x];
	}

	public static void requestEnd() {
		FieldMap.menuDelay = 10;
		FieldMap.finished = true;
	}

	private static void releaseObject(int index) {
		int group = actorStates[index][1];
		if (group != -1) {
			actorStates[index][1] = -1;
			slotSprites[index].reset();
			slotSprites[index + 32].reset();
			// [2] counts the actors sharing a group. The last release frees every actorIds slot of
			// that group and drops its image. Sprites at index and index + 32 belong to one actor.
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
		boolean pressed = false;
		// Bit 0x8 of stateFlags counts as a held key.
		if (InputState.isHeld(8327166) || (FieldMap.stateFlags & 0x8) != 0x0) {
			pressed = true;
		}
		// In state 1, minDistance counts frames; in state 3, the message waits. A press during
		// state 1 sets minDistance to Integer.MAX_VALUE, which jumps to 3. The return placed
		// before the increment keeps that value from overflowing.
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
			// Once finished is set, menuDelay reaching 0 counts as a press.
			if (FieldMap.active == 3 && FieldMap.menuDelay > 0 && --FieldMap.menuDelay == 0 && FieldMap.finished) {
				pressed = true;
			}
			if (FieldMap.active == 3 && pressed && FieldMap.menuDelay == 0) {
				GameData.playSound(0);
				FieldMap.active = 1;
				FieldMap.minDistance = 0;
				++FieldMap.offsetX;
				FieldMap.currentText = getTextLine(FieldMap.delay, FieldMap.offsetX);
				if (FieldMap.currentText == null || FieldMap.finished) {
					// screenId 0 is the value startMessage sets, and any other screen chosen
					// meanwhile is kept.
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
				// Boxes are stored in half units. The hit test is left <= px, px + 1 < right, top
				// <= py - 1, py < bottom. The first visible match wins, and nothing runs while
				// activeEntity is set.
				boolean inside = (array[1] * 2) <= px;
				if (inside) {
					final int left = array[1] * 2;
					final int right = array[3] * 2 + left;
					final int top = array[2] * 2;
					final int bottom = array[4] * 2 + top;
					inside = (px + 1 < right && py - 1 >= top && py < bottom);
				}
				if (inside && isObjectVisible(array)) {
					// Type 1 starts a script when byte 21 equals action. Type 3 reacts only to
					// action 1.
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
		return !checkOption(0, 22, 3);
	}

	private static void startMessage(int messageId) {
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
		FieldMap.battleState[2] = i;
		FieldMap.battleState[3] = 0;
		FieldMap.cursorSprite.setSequence(1);
	}

	private static boolean loadMessages() {
		boolean loaded = false;
		try {
			final byte[] data = GameData.loadResource("Field/data/map_message.bin");
			final int count = ByteUtils.readShort(data, 0) & 0xFFFF;
			int offset = 2;
			// Data is a u16 count followed by u16-length Shift_JIS strings. Entries past index 999
			// are stepped over. Any exception, such as truncated data, returns false and leaves
			// the entries read so far set.
			for (int index = 0; index < count; ++index) {
				final int length = ByteUtils.readShort(data, offset) & 0xFFFF;
				offset += 2;
				if (index < 1000) {
					FieldMap.mapMessages[index] = DeviceInfo.decodeSjis(data, offset, length);
				}
				offset += length;
			}
			final byte[] data2 = GameData.loadResource("Field/data/guest_message.bin");
			int offset2 = 0;
			int line = 0;
			// The guest file has no count; it is exactly 2 x 18 = 36 entries.
			for (int group = 0; group < 2; ++group) {
				for (int entry = 0; entry < 18; ++entry) {
					final int length = ByteUtils.readShort(data2, offset2) & 0xFFFF;
					offset2 += 2;
					if (line < 36) {
						FieldMap.dialogTable[line] = DeviceInfo.decodeSjis(data2, offset2, length);
					}
					offset2 += length;
					++line;
				}
			}
			loaded = true;
		} catch (Exception e) {
			GameData.showError("メッセージの読み込みに失敗しました。");
		}
		return loaded;
	}

	/**
	 * Any value below 10 gives 1, including negatives. 1234 gives 4.
	 */
	private static int countDigits(int value) {
		int digits = 1;
		while (value >= 10) {
			value /= 10;
			++digits;
		}
		return digits;
	}

	private static void endScene() {
		if (activeEntity != -1) {
			activeSubIndex = 0;
			// This runs script steps until screenId leaves -1 or activeEntity is cleared, then
			// clears activeEntity in any case.
			do {
				if (activeEntity == -1) {
					break;
				}
				runScript();
			} while (FieldMap.screenId == -1);
			activeEntity = -1;
		}
		if (lastMode != GameData.currentMode) {
			GameData.changeMode(lastMode);
		}
		setScene(0);
		stateFlags = ((stateFlags | 0x40) & 0xFFFFFFFE);
	}

}
