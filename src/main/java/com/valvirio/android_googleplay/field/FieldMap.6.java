package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.game.Hud;
import app.game.InputState;
import app.MathUtil;
import app.cache.AnimatedSprite;

// Field scene controller: per-frame update of map actors, events and sub-scenes.
final class FieldMap {

	private static int activeEvent;
	private static int lastMoveDx;
	private static int lastMoveDy;
	private static boolean bumpArmed;
	private static boolean bumpSoundOn;
	private static int fadeState;
	private static int seedValue;
	private static int eventId;
	private static int mapWidth;
	private static int mapHeight;
	private static byte[] tileData;
	private static byte[][] objectData;
	private static int moveTimer;
	private static int amplitudeX;
	private static int moveTargetX;
	private static int moveCounter;
	private static int amplitudeY;
	private static int moveDelay;
	private static int active;
	private static int menuDelay;
	private static int frameCounter;
	private static int choiceCount;
	private static int activeNpc;
	private static int animMode;
	private static int animCounter;
	private static AnimatedSprite cursorSprite;
	private static int screenId;
	private static int actionArg;
	private static byte[] cachedBuffer;
	private static int[][] npcPos;
	private static int[][] effectSlots;
	private static int fadeType;
	private static int fadeColor;
	private static int cursorX;
	private static int cursorY;
	private static int counter2;
	private static int activeSlot;
	private static int mapVariant;
	private static int scrollX;
	private static int scrollY;
	private static int scrollMode;
	public static int flagBits;
	private static int shopTimer;
	private static int npcCount;
	private static int[] activeIndices;
	private static int highlight;
	private static int level;
	private static boolean needsReload;
	private static int savedChecksum;
	private static int animTick;
	private static int shopCount;
	public static int activeEntity;
	public static int activeSubIndex;
	public static byte[] savedData;
	public static int mainLoopCount;
	private static int chapter;
	private static int stateFlags;
	private static int scrollPos;
	private static int[] animFrames2 = {0, 2, 3};
	private static int[] dirDx = {0, 0, 1, -1};
	private static int[] dirDy = {1, -1, 0, 0};
	private static int[] frameDelays = {96, 64, 36, 12, 0};
	public static int[] flagsBuffer = new int[4];
	private static int[][] actorStates;
	private static int[][] actorParams;
	private static AnimatedSprite[] slotSprites;
	private static int[][] cameraPos;
	private static int[][] animFrames;
	private static int[][] animTracks;
	private static int[][] actorFlags;
	private static int[] battleState;
	private static int[] gaugeValues;
	private static int[] queuedKinds;
	private static SceneHolder[] activeObjects;
	public static int currentMapId;
	private static boolean musicOn;
	public static int lastIndex;
	public static String[] labels;

	public static void refreshStatus() {
		// Runs at most 30 passes per call. A pass ends the loop unless stateFlags bit 8 is set, so
		// fast-forward repeats the whole update up to 30 times in one call.
		for (int pass = 0; pass < 30; pass++) {
			// Captured before the reset below so the layout is only resent when the values changed
			// during this pass.
			int prevShopCount = shopCount;
			int prevShopTimer = shopTimer;

			// The pad shows for layout 10, or in chapter 0 with no script running. Messages load
			// only for layout 10. Chapter 30 is left alone because that scene drives MessageLoader
			// itself.
			if (shopCount == 10 || (chapter == 0 && activeEntity == -1)) {
				GameHelper.setPad(ActorRegistry.padX, ActorRegistry.padY, true);
				if (chapter != 30 && !musicOn && shopCount == 10) {
					MessageLoader.loadMessages();
					musicOn = true;
				}
			} else {
				GameHelper.setPad(ActorRegistry.padX, ActorRegistry.padY, false);
				if (chapter != 30 && musicOn) {
					MessageLoader.unloadMessages();
					musicOn = false;
				}
			}

			// Both are zeroed every pass and the scene handlers below put the current values back.
			// If none does, the layout falls back to 0,0.
			shopTimer = 0;
			shopCount = 0;

			if (isIdleState()) {
				// The mask keeps the tick in 24 bits, so after 0xffffff it wraps to 0.
				animTick = animTick + 1 & 0xffffff;
			}
			if (highlight == 1 || highlight == 2) {
				// Wraps to 0 rather than overflowing into negative values.
				if (level == Integer.MAX_VALUE) {
					level = 0;
				} else {
					++level;
				}
			}
			if (isIdleState()) {
				if (fadeType == 0) {
					// fadeType 0 counts cursorX up to cursorY and clamps; fadeType 1 counts down
					// and ends at -1. With cursorX 1 and cursorY 6, the clamp happens on the sixth
					// idle pass. Screen 21 waits for either fade.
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
				// Zero means no timer, so it is only counted down from a positive value. Screen 22
				// waits for it.
				if (counter2 > 0 && --counter2 == 0 && screenId == 22) {
					screenId = -1;
				}

				// screen shake
				shake: {
					if (activeSlot != -1) {
						// Wraps to 0 instead of overflowing past Integer.MAX_VALUE, which keeps
						// the modulos below non-negative.
						scrollX = (scrollX + 1) % Integer.MAX_VALUE;
						int mx = 0;
						int my = 0;
						switch (activeSlot) {
							case 0:
								if (scrollMode == 0) {
									resetCursor();
									break shake;
								}
								// Ramp-in over scrollMode passes: amplitude 8, scrollMode 10,
								// scrollY 5 gives mx 4. A zero duration would divide by zero, so
								// it stops the shake instead.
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
								// Ramp-out mirrors ramp-in, falling from full amplitude to 0.
								mx = amplitudeX * (scrollMode - scrollY) / scrollMode;
								my = amplitudeY * (scrollMode - scrollY) / scrollMode;
								break;
							default:
								break;
						}

						// moveTargetX and moveDelay are the wave periods for x and y. They must be
						// nonzero while a shake runs.
						int i1 = scrollX % moveTargetX;
						int i2 = scrollX % moveDelay;
						switch (mapVariant) {
							case 0: {
								// triangle wave
								int p4 = MathUtil.max(1, moveTargetX / 4);
								// Triangle wave with quarter period p4, floored at 1. With period
								// 8, offsets 0, 2, 4 and 6 give 0, mx, 0 and -mx.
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
								// Two parabolic arcs per period. With period 8, offset 2 gives mx,
								// offset 6 gives -mx, and offsets 0 and 4 give 0. Multiplying
								// before dividing keeps integer precision.
								moveTimer = mx * -4 * (p4 - MathUtil.abs(i1 - p4)) * (i1 - p4) / (p4 * p4);
								int p5 = MathUtil.max(1, moveDelay / 2);
								moveCounter = my * -4 * (p5 - MathUtil.abs(i2 - p5)) * (i2 - p5) / (p5 * p5);
								break;
							}
							case 3:
								// random jitter
								moveTimer = GameHelper.random(mx * 2 + 1) - mx;
								moveCounter = GameHelper.random(my * 2 + 1) - my;
								break;
							default:
								break;
						}

						moveTimer /= 2;
						moveCounter /= 2;

						// A finished ramp-in switches to the constant phase with duration 0. This
						// check never ends a zero duration, so a constant shake runs until it is
						// reset elsewhere. Screen 23 waits for the shake to end.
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

				// Effect slot layout: [0],[1] position, [2] direction index, [3] steps left, [4]
				// frames per step, [5] frame count, [6] bit 2 moving. Screen 19 waits for the slot
				// in actionArg to stop.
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

			updateState();

			if (screenId == 32 || screenId == 33) {
				if (InputState.isPressed(8323072)) {
					fadeState = 7;
				}
				menuDelay = 10;
				if (InputState.isHeld(1048608)) {
					// currentMapId carries the confirmed choice and is consumed here. A negative
					// value means nothing has been chosen yet.
					int k = currentMapId;
					currentMapId = -1;
					if (k >= 0) {
						if (frameCounter != k) {
							frameCounter = k;
						}
						ActorRegistry.playSound(0);
						InputState.reset();
						active = 0;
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
					// Adding choiceCount before the modulo keeps the index non-negative: with
					// choiceCount 3 and index 0, moving back gives 2. choiceCount must be nonzero.
					frameCounter = ((InputState.isTriggered(131076) ? -1 : 1) + currentId + choiceCount) % choiceCount;
				}
			}

			// Stays 1 only if all 10 tracks are idle (-1), since any other track reaches the
			// assignment below. Screen 1 is released only then.
			int oneMoreTime = 1;
			for (int i = 0; i < 10; ++i) {
				int[] t = animTracks[i];
				// Track phases: 0 counts t[2] frames in, 1 holds t[3] frames, 2 counts t[2] frames
				// out, and -1 is idle. A hold of 0 skips phase 1.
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
						// A fade-out with t[4]==1 may end early, once max(t[9], t[16]*25) scaled
						// by t[1]/t[2] reaches t[9].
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

			if (activeNpc != -1 && activeNpc == 0) {
				// Odd modes run a fixed 37 passes; even modes run until the cursor sprite stops.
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
						// Option 0 leaves the app.
						if (frameCounter == 0) {
							MtxLauncher.sendCommand(DeviceInfo.getEmptyPrefix());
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
					// Two options only; adding 2 wraps 0 back to 1.
					frameCounter = (frameCounter - 1 + 2) % 2;
					fadeState = 7;
				} else if (InputState.isTriggered(524544)) {
					frameCounter = (frameCounter + 1) % 2;
					fadeState = 7;
				}
			}

			battle:
			switch (battleState[4]) {
				case 2:
					++battleState[3];
					if (battleState[3] == 5) {
						int k = battleState[2];
						if (queuedKinds[k] == 0 && CharacterTraits.itemFlagsCopy[k] != 1) {
							queuedKinds[k] = 1;
						} else {
							queuedKinds[k] = CharacterTraits.itemFlagsCopy[k];
						}
					}
					cursorSprite.advance();
					if (!cursorSprite.isDirty() && !tryStartQueued()) {
						for (int i = 0; i < 8; ++i) {
							if (CharacterTraits.itemCounts[i] + CharacterTraits.itemCountsAux[i] > 0) {
								for (int j = 0; j < 6; ++j) {
									if (queuedKinds[j] == 1) {
										battleState[2] = j;
										battleState[4] = 3;
										break battle;
									}
								}
								if (CharacterTraits.itemFlagsCopy[6] != 0) {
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
					// Gauges fill by 16 per pass and are full at 64, so each entry takes four
					// passes. Then the next entry of kind 1 below index 6 is taken; otherwise it
					// moves to slot 6 or ends.
					gaugeValues[battleState[2]] += 16;
					if (gaugeValues[battleState[2]] >= 64) {
						int j = battleState[2] + 1;
						while (true) {
							if (j >= 6) {
								if (CharacterTraits.itemFlagsCopy[6] != 0) {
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
						queuedKinds[battleState[2]] = CharacterTraits.itemFlagsCopy[battleState[2]];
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

			// Bit 4 set with bit 8 clear. Holding the key turns on bit 8, which repeats passes and
			// also ends holds of 255.
			if ((stateFlags & 0xc) == 4) {
				shopTimer = 12;
				if (InputState.isHeld(4194304)) {
					stateFlags |= 8;
				}
			}

			field:
			switch (chapter) {
				case 0: {
					runScript();
					if (activeEntity == -1) {
						int saveLabel = activeEntity;
						int saveSubIndex = activeSubIndex;
						int saveScreenId = screenId;
						int saveActionArg = actionArg;
						stateFlags |= 2;
						// Up to 3 background scripts run only when no main script is active. Each
						// one's context is swapped into the globals, run and written back, and the
						// main context is restored afterwards. Bit 2 marks the background run.
						for (int i = 0; i < 3; ++i) {
							int[] t1 = actorFlags[i];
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

					// Triggers are checked both before and after movement in the same pass.
					findTrigger(0);

					int[] ii = new int[2];
					for (int i = 0; i < 32; ++i) {
						int[] t = actorStates[i];
						if (t[0] == -1) {
							continue;
						}
						if (t[1] != -1 && (t[21] & 0x2000000) == 0) {
							// Each actor has two sprites, at i and i+32, so slotSprites holds 64
							// entries.
							slotSprites[i].advance();
							slotSprites[i + 32].advance();
						}
						ii[1] = 0;
						ii[0] = 0;
						if (t[11] > 0 && t[17] != 3) {
							// forced movement
							ii[0] = dirDx[t[10] & 3];
							ii[1] = dirDy[t[10] & 3];
							if (ii[0] != 0 || ii[1] != 0) {
								boolean moved = tryMoveActor(i, ii[0], ii[1], true);
								if (moved && t[10] < 4) {
									setActorDirection(i, t[10]);
								}
								if (!moved) {
									// When blocked, the target is the current tile, so the step
									// plays in place. Flag 0x80 returns the actor to idle at once.
									t[7] = t[2];
									t[8] = t[3];
									t[6] = t[5] + 4;
									updateActorAnimation(i);
									t[17] = 3;
									t[18] = 0;
									if ((t[21] & 0x80) != 0) {
										t[17] = 0;
									}
								}
							}
						} else {
							if (activeEntity != -1) {
								if (t[17] != 0 || t[14] != 0) {
									continue;
								}
							} else {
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
											t[16]++;
											// t[15] selects the wait from frameDelays and must be
											// 0..4. Speed 0 waits 97 passes before picking a
											// direction.
											if (t[16] > frameDelays[t[15]]) {
												int[] options = new int[4];
												int count = 0;
												t[16] = 0;
												for (int dir = 0; dir < 4; dir++) {
													if (!tryMoveActor(i, dirDx[dir], dirDy[dir], false)) {
														continue;
													}
													if (bounded) {
														byte[] area = objectData[t[22]];
														int x = t[2] + dirDx[dir];
														int y = t[3] + dirDy[dir];
														// Area bytes are in two-tile units: origin [1],[2],
														// size [3],[4]. Actors are two tiles wide, hence x+1
														// < right. For example, area[1]=3 and area[3]=4 give
														// left 6 and right 14, so x runs from 6 to 12.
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
													t[5] = options[GameHelper.random(count)];
													ii[0] = dirDx[t[5]];
													ii[1] = dirDy[t[5]];
												}
											}
											break;
										}
										case 3:
											t[6] = t[5] + 4;
											updateActorAnimation(i);
											t[17] = 1;
											break;
										case 4:
											// player controlled actor
											if (chapter == 0 && screenId == -1 && fadeType == -1) {
												stateFlags &= ~0xc;
												// The input masks map to direction 1 (y-1), 0 (y+1),
												// 3 (x-1) and 2 (x+1).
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
														if (checkTile(x + 1, y, false) && !checkTile(x, y, true)
																&& !checkTile(x - 1, t[3], true)) {
															slideDir = 3;
														} else if (checkTile(x, y, false) && !checkTile(x + 1, y, true)
																&& !checkTile(x + 2, t[3], true)) {
															slideDir = 2;
														} else {
															slideDir = dir;
														}
													} else {
														slideDir = dir;
													}
													// For horizontal moves to the right, x is shifted
													// once more so the test uses the column beyond the
													// two-tile width.
													if (ii[1] == 0) {
														if (ii[0] > 0) {
															x++;
														}
														if (checkTile(x, y, false) && !checkTile(x, y - 1, true)
																&& !checkTile(t[2], y - 1, true)) {
															slideDir = 1;
														} else if (checkTile(x, y, false) && !checkTile(x, y + 1, true)
																&& !checkTile(t[2], y + 1, true)) {
															slideDir = 0;
														}
													}
													if (slideDir != dir) {
														ii[0] = dirDx[slideDir];
														ii[1] = dirDy[slideDir];
														dir = slideDir;
													}
													setActorDirection(i, dir);
												}
												break;
											}
											// When the player can't act, this actor skips
											// movement, the HUD update and the facing refresh.
											continue;
										default:
											break;
									}
								}
								// The bump sound plays once per blocked direction; stopping or
								// changing direction re-arms it.
								if (ii[0] == 0 && ii[1] == 0) {
									if (i == 0) {
										bumpArmed = true;
									}
								} else {
									boolean moved = tryMoveActor(i, ii[0], ii[1], true);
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
								Hud.setVisible(0, true);
								Hud.setVisible(1, true);
								stateFlags &= ~1;
								if (t[17] != 0 || t[6] == t[5] || t[14] != 0 && t[14] != 3) {
									continue;
								}
							}
							t[6] = t[5];
							updateActorAnimation(i);
						}
					}

					for (int i = 0; i < 32; ++i) {
						int[] t = actorStates[i];
						if (t[0] == -1) {
							continue;
						}
						// Motion states: 2 waits for the sprite, 3 steps for t[9] frames and then
						// commits the target tile, 4 jumps for t[19] frames. After the last forced
						// step, event 9 fires, and for the player the triggers are checked.
						switch (t[17]) {
							case 2:
								if (!slotSprites[i].isDirty()) {
									t[6] = t[5];
									updateActorAnimation(i);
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
									if (t[11] == 0) {
										t[17] = 0;
										notifyActorEvent(9, i);
										if (i == 0) {
											findTrigger(1);
										}
										break;
									}
									if ((t[21] & 0x80) != 0) {
										t[17] = 0;
									}
									tryMoveActor(i, dirDx[t[10] & 3], dirDy[t[10] & 3], true);
								}
								break;
							case 4:
								t[18]++;
								if (t[18] >= t[19]) {
									t[2] = t[7];
									t[3] = t[8];
									t[17] = 0;
									notifyActorEvent(10, i);
								}
								break;
							default:
								break;
						}
					}

					findTrigger(0);

					if (activeEntity == -1 && screenId == -1) {
						if (musicOn) {
							MessageLoader.updateMessages();
							if (MessageLoader.isLoaded()) {
								setScene(30);
								GameHelper.setPad(ActorRegistry.padX, ActorRegistry.padY, false);
							}
						}
						if (InputState.isHeld(1048608)) {
							// look for something to talk to in front of the player
							stateFlags |= 1;
							int[] checkX = new int[2];
							int[] checkY = new int[2];
							if (tileData != null) {
								int[] player = actorStates[0];
								int dx = dirDx[player[5]];
								int dy = dirDy[player[5]];
								// The player is two tiles wide. Facing 0 or 1 probes both columns
								// ahead, facing 2 probes x+2, and facing 3 probes x-1. A second
								// probe set to -1 fails the bounds check.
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
									if (checkX[k] < 0 || checkX[k] >= mapWidth || checkY[k] < 0 || checkY[k] >= mapHeight) {
										continue;
									}
									int tile;
									// reach across counters
									for (tile = getTileType(checkX[k], checkY[k]); tile == 2 || tile == 7; tile = getTileType(checkX[k], checkY[k])) {
										checkX[k] += dx;
										checkY[k] += dy;
										if (checkX[k] < 0 || checkX[k] >= mapWidth || checkY[k] < 0 || checkY[k] >= mapHeight) {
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
												|| !canInteract(objectData[other[22]])) {
											continue;
										}
										boolean hit = false;
										if (other[1] != -1) {
											// An actor at column X covers X and X+1. It is hit
											// when X is the probe column or one left of it, and
											// within one row either way.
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
										if (other[17] != 3) {
											if ((other[21] & 0x100000) != 0) {
												startEvent(other[22]);
											} else {
												activeEntity = actorStates[target][22];
												activeSubIndex = 0;
												screenId = -1;
												if ((actorStates[target][21] & 0x10) != 0) {
													// XOR 1 swaps 0 with 1 and 2 with 3, which by dirDx
													// and dirDy is the opposite direction, so the actor
													// faces the player.
													setActorDirection(target, actorStates[0][5] ^ 1);
												}
											}
											InputState.reset();
										}
										break;
									}
									// 32 means no actor was hit. Static objects are checked next,
									// with a two-row hit box starting data[4] rows below pos[1].
									if (target == 32) {
										for (int n = 0; n < npcCount; n++) {
											int[] pos = npcPos[n];
											byte[] data = objectData[activeIndices[n]];
											if (isTriggerObject(data[21])) {
												int left = pos[0];
												int right = data[3] * 2 + left;
												int top = pos[1] + data[4];
												if (checkX[k] >= left && checkX[k] < right && checkY[k] >= top
														&& checkY[k] < top + 2 && canInteract(data)) {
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
										// A chosen script ends the chapter handling for this pass.
										break field;
									}
								}
							}
							break;
						}
						if (InputState.isHeld(4194304)) {
							actorStates[0][9] = 1;
							break;
						}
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

			// Each chapter case steps a sub-scene, using scrollPos as its step counter. A "break
			// frame" leaves the whole block, so that pass skips actor pixel positions, camera
			// motion, channel updates and the button layout refresh.
			frame: {
				switch (chapter) {
					case 1:
						if (screenId == -1) {
							// Step 1 starts a fade and waits on screen 21, step 2 moves the
							// player, and any later step returns to the field.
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
								// Byte 27 below 4 sets the facing; otherwise the player keeps
								// theirs. A key of -1 at byte 21 means the destination is on this
								// map.
								if (bb[27] < 4) {
									k = bb[27];
								} else {
									k = actorStates[0][5];
								}
								if (key == -1) {
									// move within the current map
									actorStates[0][2] = ByteUtils.readShort(bb, 23);
									actorStates[0][3] = ByteUtils.readShort(bb, 25);
									setActorDirection(0, k);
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
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							PopupWindow.show(62);
							++scrollPos;
							break;
						}
						if (scrollPos == 2 && !PopupWindow.isShowing()) {
							PopupWindow.close();
							setScene(0);
						}
						break;
					case 3:
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							byte[] bb = GameHelper.readRecord(18, 8);
							// A missing record keeps this step, and it is retried on the next
							// pass.
							if (bb != null) {
								seedValue = ByteUtils.readInt(bb, 0);
								PopupWindow.show(1);
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 2) {
							if (!PopupWindow.isShowing()) {
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 3) {
							CHECKTOKANSEI(seedValue);
							PopupWindow.close();
							setScene(0);
						}
						break;
					case 4:
						if (!MenuState.updateState()) {
							setScene(0);
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 5:
						if (!AlchemyController.isReady()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 6:
						if (!CombineController.updateState()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 7:
						if (!BattleFlow.updateState()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 8:
						if (!ArenaBattle.updatePhase()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 9:
						if (!MonsterShop.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 10:
						if (!ShopController.updateState()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 11:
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
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 14:
						if (!BuildingController.isFinished() && chapter != 18) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 16:
						if (!MonsterSelectScene.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 17:
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						if (!MonsterShop.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						break;
					case 18:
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
							// The script position is saved around the reload and restored after
							// setScene.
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
							PopupWindow.show(210);
							++scrollPos;
							break;
						}
						if (scrollPos == 2) {
							if (!PopupWindow.isShowing()) {
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 3) {
							byte[] objRec = new byte[4];
							GameHelper.readRecordInto(objRec, 18, 4);
							ActorRegistry.applyRecordValue(ByteUtils.readInt(objRec, 0));
							PopupWindow.close();
							setScene(0);
						}
						break;
					case 20:
						if (!NoticeScene.update()) {
							NoticeScene.release();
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
							PopupWindow.show(140);
							++scrollPos;
							break;
						}
						if (scrollPos == 2) {
							if (!PopupWindow.isShowing()) {
								++scrollPos;
								break;
							}
							break frame;
						}
						if (scrollPos == 3) {
							PopupWindow.close();
							setScene(0);
						}
						break;
					case 22:
						if (!QuestScene.update()) {
							QuestScene.release();
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						break;
					case 23:
						if (!PopupWindow.isShowing()) {
							if (!VisitController.updateState()) {
								VisitController.enterVisit();
								setScene(0);
								ActorRegistry.needsRedraw = true;
							}
							shopCount = GameHelper.selectedSlotA;
							shopTimer = GameHelper.selectedSlotB;
						}
						break;
					case 24:
						if (!PopupWindow.isShowing()) {
							if (!VisitController.updateState()) {
								VisitController.enterVisit();
								setScene(0);
								if (VisitController.rewardPending) {
									needsReload = true;
									battleState[4] = 1;
								}
								ActorRegistry.needsRedraw = true;
							}
							shopCount = GameHelper.selectedSlotA;
							shopTimer = GameHelper.selectedSlotB;
						}
						break;
					case 25:
						switch (scrollPos) {
							case 0:
								needsReload = false;
								fadeType = 0;
								fadeColor = 0;
								cursorX = 6;
								cursorY = 6;
								// The popup and data restore run only when the stat differs from
								// the saved checksum; otherwise two steps are skipped.
								if (CharacterTraits.getStat(1) != savedChecksum) {
									PopupWindow.show(100);
									++scrollPos;
									break;
								}
								scrollPos += 2;
								break;
							case 1:
								if (!PopupWindow.isShowing()) {
									restoreData(savedData);
									savedChecksum = CharacterTraits.getStat(1);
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
						if (!PopupWindow.isShowing()) {
							resetState(false);
						}
						break;
					case 27:
						if (!PopupWindow.isShowing()) {
							resetState(false);
						}
						break;
					case 28:
						if (scrollPos == 0) {
							++scrollPos;
							break;
						}
						if (scrollPos == 1) {
							PopupWindow.show(18);
							++scrollPos;
							break;
						}
						if (scrollPos == 2) {
							if (!PopupWindow.isShowing()) {
								PopupWindow.close();
								setScene(0);
								break;
							}
							break frame;
						}
						break;
					case 29:
						if (!OptionScene.update()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 30:
						MessageLoader.updateMessages();
						if (!MessageLoader.isLoaded()) {
							setScene(0);
						}
						break;
					case 31:
						if (!ArenaBattle.updatePhase()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 32:
						if (!ArenaBattle.updatePhase()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
						break;
					case 33:
						if (!DuelFlowController.updateState()) {
							setScene(0);
							ActorRegistry.needsRedraw = true;
						}
						shopCount = GameHelper.selectedSlotA;
						shopTimer = GameHelper.selectedSlotB;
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
					// Tiles are 16 pixels with a 16-pixel offset, so tile (3,5) gives pixel
					// (64,96).
					t[24] = t[2] * 16 + 16;
					t[25] = t[3] * 16 + 16;
					if (t[17] == 3) {
						// While stepping (state 3), the pixel position moves linearly toward the
						// target tile t[7],t[8] over t[9] frames. t[9] must be nonzero in this
						// state.
						t[24] += (t[7] - t[2]) * 16 * t[18] / t[9];
						t[25] += (t[8] - t[3]) * 16 * t[18] / t[9];
					}
					if (t[17] == 4) {
						// jump arc
						t[24] += (t[7] - t[2]) * 16 * t[18] / t[19];
						t[25] += (t[8] - t[3]) * 16 * t[18] / t[19];
						// Height t[4] is a parabola over t[19] frames. It is zero at both ends and
						// peaks at t[20] halfway: t[20]=8, t[19]=10, t[18]=5 gives 8*4*5*5/100 =
						// 8.
						t[4] = t[20] * 4 * t[18] * (t[19] - t[18]) / (t[19] * t[19]);
					}
				}

				for (int i = 0; i < 2; ++i) {
					cameraPos[i][0] += cameraPos[i][2];
					cameraPos[i][1] += cameraPos[i][3];
				}

				updateChannels();

				cachedBuffer = null;

				// Same pad and message rule as at the top of the pass, applied only when the
				// layout changed.
				if (shopCount != prevShopCount || shopTimer != prevShopTimer) {
					GameHelper.setButtonLayout(shopCount, shopTimer);
					if (shopCount == 10 || (chapter == 0 && activeEntity == -1)) {
						GameHelper.setPad(ActorRegistry.padX, ActorRegistry.padY, true);
						if (chapter != 30 && !musicOn && shopCount == 10) {
							MessageLoader.loadMessages();
							musicOn = true;
						}
					} else {
						GameHelper.setPad(ActorRegistry.padX, ActorRegistry.padY, false);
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
		// Counts calls, not passes, and wraps to 0 at Integer.MAX_VALUE.
		if (fadeState == Integer.MAX_VALUE) {
			fadeState = 0;
		} else {
			++fadeState;
		}
	}
}
