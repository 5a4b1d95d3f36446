package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.Image;
import app.MathUtil;
import app.game.Painter;
import app.cache.AnimatedSprite;
import app.cache.Effect;
import com.a.game.Renderer;

// Field map state, and the drawing of the map screen with its actors, NPCs, events and overlays.
final class FieldMap {
	private static int focusIndex;
	private static int eventId;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapWidth2;
	private static int mapHeight2;
	private static byte[] tileData;
	private static short[][] tileData2;
	private static int objectCount;
	private static byte[][] objectData;
	private static int shakeOffsetX;
	private static int shakeOffsetY;
	private static AnimatedSprite cursorSprite;
	private static int screenId;
	private static int[][] npcPos;
	private static int[][] effectSlots;
	private static int fadeType;
	private static int fadeColor;
	private static int cursorX;
	private static int cursorY;
	private static int effectId;
	private static int counter2;
	private static int scrollFlags;
	public static int status;
	private static int labelDataCount;
	private static int[] initNamesIndices;
	private static int[] objectDepthRow;
	private static int[] npcDepthRow;
	private static int[] eventDepthRow;
	private static Effect[] effects;
	private static int frameCounter;
	public static int pendingEvent;
	private static int chapter;
	private static int flags;
	private static int[] dirDx = {0, 0, 1, -1};
	private static int[] dirDy = {1, -1, 0, 0};
	private static final String[] yesNoLabels = {"\u306f\u3044\u3000", "\u3044\u3044\u3048"};
	public static int[] flagsBuffer = new int[4];
	private static int[][] actorStates;
	private static int[][] actorFlags;
	private static int[] actorIds;
	private static AnimatedSprite[] slotSprites;
	private static AnimatedSprite[] layerImagesB;
	private static int[][] layoutTable;
	private static int[] battleState;
	private static int[] stepOffX;
	private static int[] stepOffY;
	private static int[] gaugeValues;
	private static int[] queuedKinds;
	private static int[][] effectParams;
	private static Image[] tileImages;
	private static byte[][] chipBytes;
	private static byte[][] chipPalettes;
	private static int idleFrame;
	private static SceneHolder[] activeObjects;
	public static int selection;
	private static boolean musicOn;
	public static String[] labels;
	public static String[][] chipNameGroups;

	public static void setEventState(int v) {
		eventId = v;
	}

	// Rebuilds the image of a slot from its RGB palette, recoloured according to the mode.
	private static void drawMenuBox(int slot, int mode, int r, int g, int b) {
		if (chipPalettes[slot] == null || tileImages[slot] == null) {
			return;
		}
		int length = chipPalettes[slot].length;
		byte[] result = new byte[length];
		for (int cursor = 0; cursor < length; cursor += 3) {
			short red = ByteUtils.readUnsignedByte(chipPalettes[slot], cursor + 0);
			short green = ByteUtils.readUnsignedByte(chipPalettes[slot], cursor + 1);
			short blue = ByteUtils.readUnsignedByte(chipPalettes[slot], cursor + 2);
			// Weights 77, 151 and 28 sum to 256, so the shift keeps grey in 0..255; white stays
			// 255, and (200,100,50) gives (15400+15100+1400)>>8 = 124.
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
				// The byte cast keeps the low 8 bits of the complement, which equals 255 minus the
				// channel; red 200 becomes 55.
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
			// The old image is released before its replacement is created.
			tileImages[slot].recycle();
			tileImages[slot] = null;
		}
		tileImages[slot] = GameHelper.createImage(chipBytes[slot], result);
	}

	private static void drawMenuFrame(int slot, int kind, int category, int index, int paletteIndex, int r, int g) {
		try {
			int paletteMask = 0;
			int pos = 0;
			int labelIdx = actorStates[slot][1];
			if (labelIdx == -1 || actorFlags[labelIdx][0] != kind || actorFlags[labelIdx][1] != 0) {
				int imageIndex;
				releaseObject(slot);
				// An image entry already holding this kind is reused; otherwise the first unused
				// (-1) entry is taken, and 32 means none is left.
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
					AnimatedSprite sprite = layerImagesB[imageIndex] = GameHelper.createSprite();
					for (int layer = 0; layer < 2; ++layer) {
						int freeIndex;
						for (freeIndex = 0; freeIndex < 32; ++freeIndex) {
							if (actorIds[freeIndex] == -1) {
								break;
							}
						}
						// actorFlags and actorStates are only written after both layers load, so
						// an early return leaves the entry unclaimed.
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
						// Two entries per index, six per category, plus the layer; index 1,
						// category 2, layer 0 gives 1*2 + 2*6 + 0 = 14.
						pos = pos * 2 + category * 6 + layer;
						byte[] animData = GameHelper.loadData(GameData.spriteArchive, pos, 0);
						if (animData == null) {
							return;
						}
						chipPalettes[freeIndex + 0] = GameHelper.loadSpriteLayer(sprite, tileImages, freeIndex + 0, animData, layer, paletteMask);
						actorIds[freeIndex + 0] = imageIndex;
					}
					// The entry is marked as this kind only after both layers are loaded.
					actorFlags[imageIndex][0] = kind;
					actorFlags[imageIndex][1] = 0;
					actorFlags[imageIndex][2] = 1;
					actorStates[slot][1] = imageIndex;
					slotSprites[slot].copyFrom(layerImagesB[imageIndex]);
					// Both half-sprites of the actor start from the same composed sprite.
					slotSprites[slot + 32].copyFrom(layerImagesB[imageIndex]);
				}
			}
		} catch (Exception e) {
		}
	}

	public static void drawScreen(Painter painter) {
		// With bit 0x100 set, only the scene overlay is drawn, and only for the listed chapters.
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
				SceneLoader.draw(painter);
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
					// Entries 8 and 9 are buttons, created once, and get an extra 30 pixels of
					// spacing.
					if (i == 8 || i == 9) {
						if (activeObjects[i - 8] == null) {
							activeObjects[i - 8] = createButton(i - 8, 204, y - 22, 392, 60);
						}
						activeObjects[i - 8].handleEvent(painter);
					}
					painter.setColor(Renderer.rgb(240, 240, 232));
					painter.drawTextAligned(statusLabels[i], 400, y, 17);
					if (i == 8 || i == 9) {
						y += 30;
					}
					y += 30;
				}
			} else if ((flags & 8) == 0 && tileData2 != null) {
				int[] actor = actorStates[focusIndex];
				// The camera centres the focused actor and is clamped to the map, at 32 pixels per
				// map unit on an 800x480 screen; with mapWidth 40 it stays in 0..480. The min runs
				// last, so a map narrower than the screen gives a negative camera.
				int camX = MathUtil.min(MathUtil.max(actor[24] - 400, 0), mapWidth * 32 - 800);
				int camY = MathUtil.min(MathUtil.max(actor[25] - 240 - 32, 0), mapHeight * 32 - 480);
				int drawCamX;
				int drawCamY;
				int objCamX;
				int objCamY;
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
				// This shifts camX and camY only after drawCamX and objCamX were taken, so bit 4
				// moves just the effects; bit 1 moves tiles, NPCs and events, and bit 2 moves the
				// actors.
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
					if (object[0] != -1 && object[1] != -1 && (object[21] & 0x1000001) == 0x1000001) {
						int x = object[24] + object[12] - objCamX;
						int y = object[25] + object[13] - objCamY;
						if ((object[21] & 4) == 0) {
							object[6] = object[5] + 0;
							placeSlot(i);
						}
						slotSprites[i].setPosition(x, y - object[4]);
						slotSprites[i + 32].setPosition(x, y - object[4]);
						// Depth uses the foot position without the vertical offset, rounded to the
						// next 16-pixel row.
						objectDepthRow[i] = (y - object[13] + 16) / 16;
					}
				}
				for (int i = 0; i < labelDataCount; ++i) {
					npcDepthRow[i] = -1;
					byte[] info = objectData[initNamesIndices[i]];
					if (isUsable(info[21]) && isObjectVisible(info)) {
						int[] pos = npcPos[i];
						// The NPC row is taken 5 grid units below its position.
						npcDepthRow[i] = ((pos[1] + 5) * 16 - objCamY) / 16;
					}
				}
				for (int i = 0; i < 32; ++i) {
					eventDepthRow[i] = -1;
					if (i < GameHelper.getSlotCount()) {
						int[] obj = effectSlots[i];
						if ((obj[6] & 1) != 0) {
							// Bit 1 of an event marks it visible; bit 2 means it is between tiles,
							// offset by the step fraction obj[5] / obj[4].
							eventDepthRow[i] = ((obj[1] + 5) * 16 - objCamY) / 16;
						}
					}
				}
				drawEffects(painter, 0, camX, camY);
				// Draw row by row so that lower rows cover upper ones; side 1 is the upper layer.
				for (int side = 0; side < 2; ++side) {
					// Rows are 16 pixels; anything whose row falls outside 0..34 is never drawn in
					// this pass.
					for (int z = 0; z <= 34; ++z) {
						if (side == 0) {
							for (int i = 0; i < labelDataCount; ++i) {
								if (npcDepthRow[i] == z) {
									byte[] info = objectData[initNamesIndices[i]];
									int[] pos = npcPos[i];
									int x = pos[0] * 16 - drawCamX;
									int y = pos[1] * 16 - drawCamY - 3;
									int x2 = x + info[3] * 16;
									int y2 = y + info[4] * 16;
									drawTile(painter, info[21], x2 - 32, y2 - 32, pos[2]);
								}
							}
							for (int i = 0; i < 29; ++i) {
								if (eventDepthRow[i] == z) {
									int[] obj = effectSlots[i];
									int x = obj[0] * 16 - drawCamX;
									int y = obj[1] * 16 - drawCamY - 3;
									if ((obj[6] & 2) != 0) {
										x += dirDx[obj[2]] * 16 * obj[5] / obj[4];
										y += dirDy[obj[2]] * 16 * obj[5] / obj[4];
									}
									drawTile(painter, i, x, y, obj[2]);
								}
							}
						}
						// Going from 31 down to 0 draws lower slots last within a row, so the
						// player in slot 0 ends up over other actors.
						for (int i = 31; i >= 0; --i) {
							if (objectDepthRow[i] == z) {
								int spriteX = slotSprites[i].x;
								int spriteY = slotSprites[i].y;
								if (spriteX >= -72 && spriteX <= 872 && spriteY >= -120 && spriteY <= 600) {
									int[] obj = actorStates[i];
									if ((obj[21] & 1) != 0 && obj[6] != -1) {
										int x = obj[2];
										int y = obj[3];
										// Once the actor is past half of its movement, the
										// destination tile decides the layer instead of the
										// current one.
										if (obj[17] == 3 && obj[18] * 2 > obj[9]) {
											x = obj[7];
											y = obj[8];
										}
										// Each actor is two tiles wide and has one sprite per
										// half, slot i and i + 32; tile 3 hides a half, and tile 4
										// moves it to the upper side.
										for (int j = 0; j < 2; ++j) {
											int surface = 0;
											int tile = getTile(x + j, y);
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
								if (info[5] == 9) {
									byte eventX = info[1];
									byte eventY = info[2];
									byte eventW = info[3];
									byte eventH = info[4];
									if ((eventX + eventW) * 32 >= drawCamX && eventX * 32 < drawCamX + 800
											&& ((eventY + eventH) * 32 - drawCamY) / 16 == z && isObjectVisible(info)) {
										// Type 9 objects are drawn on the lower side only, in the
										// row of their bottom edge, and are skipped when off
										// screen horizontally.
										int chipIndex = info[21] + 32;
										int frame = info[22] & 0xff;
										if (tileImages[chipIndex] != null) {
											painter.drawImageRegion(tileImages[chipIndex], eventX * 32 - drawCamX, eventY * 32 - drawCamY,
													frame % 38 * 32, frame / 32 * 32, eventW * 32, eventH * 32);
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
						if (battleState[4] != -1) {
							for (int i = 0; i < 7; ++i) {
								if (queuedKinds[i] != 0) {
									// Kinds start at 1, and 0 is an empty step; kind 1 uses image
									// 56.
									painter.drawImage(tileImages[queuedKinds[i] + 56 - 1], stepOffX[i] + orgX, stepOffY[i] + orgY + gaugeValues[i]);
								}
							}
						}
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
						if ((obj[21] & 0x20) != 0) {
							int spriteX = slotSprites[i].x;
							int spriteY = slotSprites[i].y - 92;
							painter.setColor(Renderer.rgb(0, 0, 0));
							// The name is drawn twice, black 1 pixel lower right, then white, as a
							// shadow.
							painter.drawTextAligned(CharacterTraits.labels[obj[23]], spriteX + 1, spriteY + 1, 17);
							painter.setColor(Renderer.rgb(255, 255, 255));
							painter.drawTextAligned(CharacterTraits.labels[obj[23]], spriteX, spriteY, 17);
						} else if (obj[23] != 0) {
							int spriteX = slotSprites[i].x + 3;
							int spriteY = slotSprites[i].y - 92;
							// Icon n on sheet 38 is the 34x36 cell at column n - 1.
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
						// The player covers two columns, so up and down probe both; right probes x
						// + 2, left x - 1, and targetX[1] = -1 turns off the second probe.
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
											// Actors are two tiles wide, so a hit on either of
											// their columns counts.
											if (obj[2] >= gotoX - 1 && obj[2] <= gotoX && obj[3] >= gotoY - 1 && obj[3] <= gotoY + 1) {
												flag = true;
											}
										} else {
											byte[] info = objectData[obj[22]];
											// Object data is in 32-pixel units and the grid here
											// is 16 pixels, hence the doubling.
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
										// An actor in state 3 ends the search on this probe
										// without trying NPCs; only the other probe may still find
										// something.
										if (actorStates[actorIndex][17] != 3) {
											objectIndex = actorIndex;
											break search;
										}
									} else {
										for (int i = 0; i < labelDataCount; ++i) {
											int[] pos = npcPos[i];
											byte[] info = objectData[initNamesIndices[i]];
											if (isUsable(info[21])) {
												int minX = pos[0];
												int maxX = info[3] * 2 + minX;
												int minY = pos[1] + info[4];
												if (gotoX >= minX && gotoX < maxX && gotoY >= minY && gotoY < minY + 2 && isObjectVisible(info)) {
													// Adding 32 marks an NPC index so it shares
													// objectIndex with actor slots.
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
						if (!isNPC && dataId > 0) {
							// Frames 1..4 cycle, each shown for four draws, over a period of 16.
							frameRow = idleFrame / 4 % 4 + 1;
							idleFrame = ++idleFrame % 16;
							iconX = labelX;
						} else {
							frameRow = 0;
							// Without an animated target, frame 0 is drawn above the player, not
							// the target.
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
				if (chapter == 0 && !GameData.townLabelHidden) {
					String number = "" + VisitController.itemList.number;
					String text = number + "\u30bf\u30a6\u30f3";
					BattleCommands.drawWindow(painter, 12, 12, GameData.font.stringWidth(text) + 32, 56, Renderer.rgb(240, 240, 232));
					painter.drawTextAligned(text, 28, 28, 20);
				}
				int fadeAlpha = 255;
				if (fadeType != -1) {
					painter.setColor(Renderer.argb(fadeColor >> 16 & 0xff, fadeColor >> 8 & 0xff, fadeColor & 0xff,
							(fadeType == 1 || cursorX != cursorY) && cursorY != 0 ? cursorX * 255 / cursorY : fadeAlpha));
					painter.fillRectDirect(0, 0, 800, 480);
				}
				// An odd counter flashes the screen with the effectId colour on every other frame.
				if (counter2 > 0 && (counter2 & 1) == 1) {
					painter.setColor(effectId);
					painter.fillRectDirect(0, 0, 800, 480);
				}
				drawNameplate(painter);
				drawMenu(painter);
				drawMessageLines(painter);
				drawChoices(painter);
				switch (chapter) {
				case 2:
				case 3:
				case 19:
				case 21:
				case 25:
				case 26:
				case 27:
				case 28:
					SceneLoader.draw(painter);
					break;
				case 4:
					MenuState.queueMessage(painter);
					break;
				case 5:
					AlchemyController.postEvent(painter);
					break;
				case 6:
					CombineController.showPrompt(painter);
					break;
				case 7:
					BattleFlow.dispatchPacket(painter);
					break;
				case 8:
					ArenaBattle.draw(painter);
					break;
				case 9:
					MonsterShop.handleResult(painter);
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
					MonsterShop.handleResult(painter);
					break;
				case 20:
					QuestOrderScreen.draw(painter);
					break;
				case 22:
					QuestScene.render(painter);
					break;
				case 23:
				case 24:
					BattleCommands.drawDialog(painter);
					SceneLoader.draw(painter);
					break;
				case 29:
					BattleCommands.drawDialog(painter);
					if (!BattleCommands.isActive()) {
						SceneLoader.draw(painter);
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

	/**
	 * Layer 0 goes under everything, 1 after the lower tiles, and 2 and 3 after each side.
	 */
	private static void drawEffects(Painter painter, int layer, int camX, int camY) {
		for (int i = 0; i < 16; ++i) {
			if (effects[i].active && effectParams[i][5] == layer) {
				// Effects of type 2 keep screen coordinates and ignore the camera.
				if (effectParams[i][0] != 2) {
					effects[i].moveBy(-camX, -camY);
				}
				effects[i].draw(painter);
			}
		}
	}

	private static void drawTile(Painter painter, int idx, int x, int y, int dir) {
		int frameX = 128;
		// Indexes from 29 on go through the lookup table; 255 there means nothing to draw.
		if (idx >= 29) {
			if (GameHelper.getSpriteIndexTable()[idx - 29] == 255) {
				return;
			}
			idx = GameHelper.getSpriteIndexTable()[idx - 29];
		}
		// Anything entirely outside the 800x480 screen is skipped, taking sprites as 64x64.
		if (GameHelper.getSpriteEntries()[idx].image != null && x + 64 >= 0 && x < 800 && y + 64 >= 0 && y < 480) {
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
			// Direction picks the frame column: 0 at 0, 1 at 256, 2 and 3 at 128 with 3 mirrored;
			// frameCounter switches between two frames every 4 ticks.
			painter.drawImageRegionAligned(GameHelper.getSpriteEntries()[idx].image, x, y, frameX + frameCounter / 4 % 2 * 64, 0, 64, 64, 20, flip);
		}
	}

	public static void drawText(Painter painter, String text, int x, int y, int align, int info, int style) {
		drawFormattedText(painter, text, x, y, align, false, info, style);
	}
}
