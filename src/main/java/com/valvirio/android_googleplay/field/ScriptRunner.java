/*
 * Runs the reward screen: a selected EventTable entry is copied into static fields, an accepted
 * one is granted through the check helpers, and update() steps a phase machine through scenes,
 * message prompts and monster naming. Each helper reads its own record from a byte array, tests a
 * cap, and applies the grant only when it fits, returning 0 on success or a nonzero failure code.
 * onMenuAction sets the scene and phase, update() is then called each frame until the phase is
 * back at 0, and onMessageClosed feeds prompt results back in. Shared static state such as kind,
 * payload, pending and usePrimary carries data between these steps.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.GameView;
import app.game.InputState;
import app.game.Sprite;

final class ScriptRunner {

	/**
	 * 0 runs queued commands; 1, 2 and 3 wait for a dialog scene to end; 4 reads the name input; 5
	 * waits for the name check scene; 6 waits for a message load.
	 */
	public static int phase = 0;       // state handled by update()

	public static int mode = 0;
	public static int resultCode = 0;
	public static int slot = 0;        // eventTable.sizes of the selected entry
	public static int index = 0;       // selected entry in eventTable
	public static int level = 0;       // eventTable.valueA
	public static int rank = 0;        // eventTable.valueB
	public static int cost = 0;        // eventTable.times
	public static int stock = 0;       // eventTable.minutes
	public static String name;         // remaining time label from eventTable.formatTime
	public static int kind = 0;        // eventTable.types, selects the reward handler
	public static String title;        // eventTable.texts
	public static byte[] payload = null; // eventTable.blobs
	public static String label;        // eventTable.names
	/**
	 * Set by applyEntry from Util.isDebugMode(); when true, phase 3 queues 777 instead of placing
	 * the monster image.
	 */
	static boolean ready = false;
	/**
	 * True when applyEntry placed the monster in the party, false when it went to storage.
	 */
	private static boolean usePrimary = false;
	/**
	 * Request returned by GameHelper.createRequest in applyEntry; its source record is filled from
	 * the payload.
	 */
	private static PendingRequest pending = null;
	// the combined entry whose first grantedCount records were granted before a later one failed
	private static byte[] grantedData = null;
	/**
	 * Index of the record being applied; records before it in grantedData are skipped when the
	 * same array is passed again.
	 */
	private static int grantedCount = 0;

	// Applies a list of typed reward records; returns 0 on success or the failure code.
	// Accepted again after a failure, it goes on from the record that failed.
	public static int checkConditions(byte[] data) {
		int ptr = 0;
		// The header is a length byte followed by that many bytes.
		ptr += ByteUtils.readUnsignedByte(data, ptr) + 1; // skip length-prefixed header
		short count = ByteUtils.readUnsignedByte(data, ptr++);
		for (int i = 0; i < (int)count; i++) {
			// Each record is a type byte, a 4-byte body length and the body. The helpers read from
			// ptr without moving it, so the ptr += bodyLen below is what advances past the body.
			short type = ByteUtils.readUnsignedByte(data, ptr++);
			int bodyLen = ByteUtils.readInt(data, ptr);
			ptr += 4;
			// This compares array identity, so only the same array instance resumes and a fresh
			// copy starts from record 0. Example: a failure at record 2 leaves grantedCount at 2,
			// so the next call skips records 0 and 1 and retries record 2.
			if (data == grantedData && i < grantedCount) {
				ptr += bodyLen;
				continue;
			}
			// Set before applying, so a failure leaves grantedCount pointing at this record.
			grantedData = data;
			grantedCount = i;
			switch (type) {
				// Return codes: 1 is the gold cap, 2 and 3 are item failures, 4 means no room for
				// a monster, 5 and 6 are the 9999 caps, and -1 is an unknown record type, which
				// stops at once.
				case 0x14:
					if (checkSlots(data, ptr) == 1) return 4;
					break;
				case 0x16:
					if (applyEntry(data, ptr) == 1) return 4;
					break;
				case 0x15:
					if (checkRandomDrop(data, ptr) == 1) return 4;
					break;
				case 0x1e:
					if (checkGold(data, ptr) == 1) return 5;
					break;
				case 0x0a:
					int ret = checkItems(data, ptr);
					if (ret != 0) return ret == 1 ? 2 : 3;
					break;
				case 0x00:
					if (hasRoom(data, ptr) == 1) return 1;
					break;
				case 0x1f:
					if (checkPoints(data, ptr) == 1) return 6;
					break;
				default:
					return -1;
			}
			ptr += bodyLen;
		}
		return 0;
	}

	public static int hasRoom(byte[] data, int offset) {
		// Example: gold 9999000 plus 1000 exceeds 9999999, so 1 is returned and no gold is added.
		int capacity = ByteUtils.readInt(data, offset);
		if (PartyData.gold + capacity > 9999999) return 1;
		Util.addGold(capacity);
		return 0;
	}

	public static void onMenuAction(int command, int arg1) {
		switch (command) {
			// Copies the entry's fields so later steps don't need the index; an entry already done
			// queues 774 instead of the accept prompt 762/771.
			case 0x2F8: // entry selected
				index = arg1;
				level = ActorRegistry.eventTable.valueA[index];
				rank = ActorRegistry.eventTable.valueB[index];
				cost = ActorRegistry.eventTable.times[index];
				stock = ActorRegistry.eventTable.minutes[index];
				name = ActorRegistry.eventTable.formatTime(index);
				kind = ActorRegistry.eventTable.types[index];
				title = ActorRegistry.eventTable.texts[index];
				payload = ActorRegistry.eventTable.blobs[index];
				label = ActorRegistry.eventTable.names[index];
				slot = ActorRegistry.eventTable.sizes[index];
				if (ActorRegistry.eventTable.done[arg1]) {
					BattleCommands.queueCommand(774, 0, 0);
				} else if (ActorRegistry.eventTable.count != 0) {
					BattleCommands.queueCommand(762, 771, 0);
				}
				break;
			case 0x2FA: // entry accepted
				// The accept prompt is withdrawn whatever the answer, but only arg1 0 grants the
				// entry.
				BattleCommands.cancelCommand(762, 771, 0);
				BattleCommands.flush();
				if (arg1 == 0) {
					// Reset first so the items that checkItems enqueues belong to this entry;
					// kinds 10 and 100 then apply them through EventQueue.process.
					EventQueue.reset();
					switch (kind) {
						// The currency and item kinds end in scene 322 and phase 2; the monster
						// kinds 20, 21 and 22 block commands and use scene 323 and phase 3, where
						// naming follows.
						case 30:
							if (checkGold(payload, 0) == 0) {
								ActorRegistry.eventTable.markDone(index);
								resultCode = -1;
								DialogManager.setScene(322);
								phase = 2;
							} else {
								BattleCommands.queueCommand(787, 0, 0);
							}
							break;
						case 0:
							if (hasRoom(payload, 0) == 0) {
								ActorRegistry.eventTable.markDone(index);
								resultCode = -1;
								DialogManager.setScene(322);
								phase = 2;
							} else {
								BattleCommands.queueCommand(783, 0, 0);
							}
							break;
						case 31:
							if (checkPoints(payload, 0) == 0) {
								ActorRegistry.eventTable.markDone(index);
								resultCode = -1;
								DialogManager.setScene(322);
								phase = 2;
							} else {
								BattleCommands.queueCommand(788, 0, 0);
							}
							break;
						case 10:
							int itemRes = checkItems(payload, 0);
							if (itemRes == 0) {
								ActorRegistry.eventTable.markDone(index);
								EventQueue.process(ActorRegistry.tableA);
								resultCode = -1;
								DialogManager.setScene(322);
								phase = 2;
							} else if (itemRes == 1) {
								BattleCommands.queueCommand(784, 0, 0);
							} else {
								BattleCommands.queueCommand(785, 0, 0);
							}
							break;
						case 100:
							int condRes = checkConditions(payload);
							if (condRes == 0) {
								ActorRegistry.eventTable.markDone(index);
								EventQueue.process(ActorRegistry.tableA);
								resultCode = -1;
								DialogManager.setScene(322);
								phase = 2;
							} else {
								// the items of the records granted before the failure
								EventQueue.process(ActorRegistry.tableA);
								// Maps the failure code to a message: 1 to 783, 2 to 784, 3 to
								// 785, 4 to 786, 5 to 787, and anything else (6 or -1) to 788.
								BattleCommands.queueCommand(condRes == 1 ? 783 : condRes == 2 ? 784 : condRes == 3 ? 785 : condRes == 4 ? 786 : condRes == 5 ? 787 : 788, 0, 0);
							}
							break;
						case 20:
							if (checkSlots(payload, 0) == 0) {
								ActorRegistry.eventTable.markDone(index);
								resultCode = -1;
								BattleCommands.setBlocked(true);
								Util.setLabels(0, 0);
								DialogManager.setScene(323);
								phase = 3;
							} else {
								BattleCommands.queueCommand(786, 0, 0);
							}
							break;
						case 22:
							if (applyEntry(payload, 0) == 0) {
								ActorRegistry.eventTable.markDone(index);
								resultCode = -1;
								BattleCommands.setBlocked(true);
								Util.setLabels(0, 0);
								DialogManager.setScene(323);
								phase = 3;
							} else {
								BattleCommands.queueCommand(786, 0, 0);
							}
							break;
						case 21:
							if (checkRandomDrop(payload, 0) == 0) {
								ActorRegistry.eventTable.markDone(index);
								resultCode = -1;
								BattleCommands.setBlocked(true);
								Util.setLabels(0, 0);
								DialogManager.setScene(323);
								phase = 3;
							} else {
								BattleCommands.queueCommand(786, 0, 0);
							}
							break;
						default:
							// Unknown kinds go to the scene without marking the entry done.
							DialogManager.setScene(322);
							phase = 2;
							break;
					}
				}
				break;
			case 0x2FB: // naming finished
				// The name confirmation was answered; a nonzero answer asks for the name again
				// with 775.
				BattleCommands.cancelCommand(763, 779, 0);
				if (arg1 == 0) {
					BattleCommands.cancelCommand(1006, 0, 0);
					// The newly gained monster is the last party entry or, if that is named, the
					// last storage entry; whichever still has an empty name gets MonsterShop.name.
					if (ActorRegistry.party[ActorRegistry.partyCount - 1].text.equals("")) {
						ActorRegistry.party[ActorRegistry.partyCount - 1].text = MonsterShop.name;
						try {
							// A failed decode is swallowed and leaves the image unchanged.
							ActorRegistry.party[ActorRegistry.partyCount - 1].image = Sprite.decode(MonsterShop.data);
						} catch (Exception e) {}
						ServerUtil.setFlagFromIndexA(ActorRegistry.partyCount - 1);
						MonsterShop.targetIndex = -1;
						BattleCommands.queueCommand(780, 0, 0);
					} else if (ActorRegistry.storage[ActorRegistry.storageCount - 1].text.equals("")) {
						ActorRegistry.storage[ActorRegistry.storageCount - 1].text = MonsterShop.name;
						ServerUtil.setFlagFromIndexB(ActorRegistry.storageCount - 1);
						BattleCommands.queueCommand(781, 0, 0);
					}
					FieldMap.checkOption(0, 5, 0);
					MonsterShop.data = null;
				} else {
					BattleCommands.queueCommand(775, 0, 0);
				}
				break;
		}
	}

	/**
	 * A gained monster's name prompt (775) opens the name input that phase 4 reads, as the monster
	 * shop's does; a refused name (776, 778) asks again.
	 */
	public static void onMessageClosed(int id) {
		if (id == 775) {
			// Cleared so that phase 4 waits for new input rather than reading an old name.
			GameView.dialogMessage = "";
			ActorRegistry.textInputActive = true;
			GameView.pendingDialog1 = true;
			GameView.touchCount = 2;
			GameView.pauseCount = 0;
			GameView.soundMuted = true;
			GameView.dialogTitle = "魔物名入力";
			phase = 4;
		} else if (id == 776 || id == 778) {
			BattleCommands.queueCommand(775, 0, 0);
		}
	}

	public static boolean update() {
		// Stays true in phases 1 to 6; only the default branch reports BattleCommands.isIdle(),
		// and only if phase is still 0 after BattleCommands.update().
		boolean idle = true;
		switch (phase) {
			case 1:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					BattleCommands.clearQueue();
					BattleCommands.queueCommand(760, 761, 770);
					phase = 0;
				}
				break;
			case 2:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					BattleCommands.setCommandEnabled(760, false);
					BattleCommands.setCommandEnabled(761, false);
					BattleCommands.flush();
					// Items queued by the grant trigger the orb message load (request 4), and
					// phase 6 waits for it.
					if (EventQueue.queueSize > 0) {
						MessageLoader2.pendingRequest = 4;
						MessageLoader2.loadOrbMessage();
						phase = 6;
					} else {
						phase = 0;
					}
				}
				break;
			case 3:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					BattleCommands.setBlocked(false);
					MonsterShop.targetIndex = Character.packBytes(Util.queryId1, Util.queryId2);
					// Kinds are compared in hex here: 0x16 is 22 and 0x15 is 21. Kind 22 was
					// already named by applyEntry, so it skips the name prompt; kind 21 gets 782
					// and kind 20 gets the 775 name prompt.
					if (kind == 0x16) {
						if (ready) {
							BattleCommands.queueCommand(777, 0, 0);
						} else {
							if (usePrimary) {
								try {
									ActorRegistry.party[ActorRegistry.partyCount - 1].image = Sprite.decode(MonsterShop.data);
								} catch (Exception e) {}
								MonsterShop.targetIndex = -1;
								BattleCommands.queueCommand(780, 0, 0);
							} else {
								BattleCommands.queueCommand(781, 0, 0);
							}
							MonsterShop.data = null;
						}
					} else {
						BattleCommands.queueCommand(1006, 0, 0);
						if (kind == 0x15) {
							BattleCommands.queueCommand(782, 0, 0);
						} else {
							BattleCommands.queueCommand(775, 0, 0);
						}
					}
					phase = 0;
				}
				break;
			case 4:
				// Non-empty input is checked for invalid characters (776) and for an encoded
				// length over 10 bytes (778); both messages lead back to 775 through
				// onMessageClosed. Example: an 11-byte name is refused, while a 10-byte name
				// passes.
				if (GameView.dialogMessage != null && !GameView.dialogMessage.equals("")) {
					MonsterShop.name = GameView.dialogMessage;
					if (Util.containsInvalidChars(MonsterShop.name)) {
						BattleCommands.queueCommand(776, 0, 0);
						phase = 0;
					} else {
						Util.isDebugMode();
						if (ServerUtil.encodeSjis(MonsterShop.name).length > 10) {
							BattleCommands.queueCommand(778, 0, 0);
							phase = 0;
						} else {
							BattleCommands.queueCommand(775, 0, 0);
							DialogManager.setScene(0x52);
							phase = 5;
						}
					}
				} else {
					// Empty input picks a random name and goes straight to the confirmation
					// 763/779.
					MonsterShop.name = Util.pickRandomName(Util.queryId1);
					InputState.reset();
					BattleCommands.queueCommand(763, 779, 0);
					phase = 0;
				}
				break;
			case 5:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					// Status code 1 means the name was refused; otherwise the input is reset and
					// the confirmation 763/779 is queued.
					if (DialogManager.getStatusCode() == 1) {
						BattleCommands.queueCommand(776, 0, 0);
						phase = 0;
					} else {
						InputState.reset();
						BattleCommands.cancelCommand(775, 0, 0);
						BattleCommands.queueCommand(763, 779, 0);
						phase = 0;
					}
				}
				break;
			case 6:
				// Leaves phase 6 once MessageLoader2.isReady() returns false.
				if (!MessageLoader2.isReady()) {
					phase = 0;
				}
				break;
			default:
				BattleCommands.update();
				if (phase == 0) {
					idle = BattleCommands.isIdle();
				}
				break;
		}
		return idle;
	}

	// Returns 0 when the items fit, 1 or 2 when they do not.
	public static int checkItems(byte[] data, int offset) {
		int ptr = offset;
		// Layout: a category byte, an item byte and a 2-byte quantity.
		short category = ByteUtils.readUnsignedByte(data, ptr);
		ptr++;
		short itemId = ByteUtils.readUnsignedByte(data, ptr);
		ptr++;
		int qty = 1 * ByteUtils.readShort(data, ptr);
		int idx = BitUtil.makeId(category, itemId);
		int usedIdx = MapData.findTileIndex(category, itemId);
		int desc;
		int sub;
		int overflow;
		// 0xFFFF means there is no map index for this item; then the whole quantity counts as
		// overflow and goes straight to BitUtil.addCount.
		if (usedIdx != 0xFFFF) {
			desc = BitUtil.categoryOf(usedIdx);
			sub = BitUtil.getLow(usedIdx);
			int maxVal = MapData.getEdgeValue(desc, sub, MapData.getItemCount(desc, sub));
			// The room is the edge value minus the current tableA value. Example: edge 10, current
			// 5 and qty 8 give overflow 3.
			overflow = qty - (maxVal - ActorRegistry.tableA.getValue(desc, sub));
			if (overflow <= 0) {
				EventQueue.enqueue(desc, sub, qty);
				return 0;
			}
		} else {
			sub = 0;
			desc = 0;
			overflow = qty;
			qty = 0;
		}
		// Category 30: a new kind fails with 2 once kindCount reaches slot value 3, and an owned
		// kind fails with 2 past 999 combined. Other categories fail with 1 past 999. Example:
		// count 990 + stored 7 + overflow 3 = 1000 fails.
		if (category == 30) {
			if (BitUtil.getCount(idx) == 0) {
				if (BitUtil.kindCount() >= PartyData.getSlotValue(3)) return 2;
			} else if (BitUtil.getCount(idx) + BitUtil.getStoredCount(idx) + overflow > 999) {
				return 2;
			}
		} else if (BitUtil.getCount(idx) + BitUtil.getStoredCount(idx) + overflow > 999) {
			return 1;
		}
		// When an index exists, the full qty is enqueued on this path, not only the part that
		// fits.
		if (usedIdx != 0xFFFF) {
			EventQueue.enqueue(desc, sub, qty);
		} else {
			BitUtil.addCount(idx, overflow);
		}
		return 0;
	}

	public static int checkSlots(byte[] data, int offset) {
		int ret = 0;
		short wave = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		short tableIdx = ByteUtils.readUnsignedByte(data, offset);
		// Fails only when both party and storage are full; otherwise createRequest is called with
		// the wave and table bytes.
		if (ActorRegistry.partyCount >= PartyData.getSlotValue(0) && ActorRegistry.storageCount >= PartyData.getSlotValue(2)) {
			ret = 1;
		} else {
			GameHelper.createRequest(wave, tableIdx);
		}
		return ret;
	}

	public static int checkRandomDrop(byte[] data, int offset) {
		int ret = 1;
		int[] waves = new int[10];
		int[] tableIndices = new int[10];
		int[] rates = new int[10];
		short count = ByteUtils.readUnsignedByte(data, offset);
		// Skips a length-prefixed block, then reads 10 fixed 4-byte choices, each a wave byte, a
		// table byte and a 2-byte rate.
		offset += count + 1;
		for (int i = 0; i < 10; i++) {
			waves[i] = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			tableIndices[i] = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			rates[i] = ByteUtils.readShort(data, offset);
			offset += 2;
		}
		// Weighted pick: the rates are compared against a roll in 1..10000.
		int roll = Util.randomRange(1, 10000);
		// Example: with rates 2500 and 5000 first and a roll of 3000, the total 2500 is below the
		// roll and 7500 covers it, so choice 1 is picked.
		int total = 0;
		int chosen = 0;
		for (; chosen < 10; chosen++) {
			total += rates[chosen];
			if (roll <= total) {
				break;
			}
		}
		int finalWave = waves[chosen];
		int finalIdx = tableIndices[chosen];
		// The roll is spent even when both party and storage are full and 1 is returned.
		if (ActorRegistry.partyCount < PartyData.getSlotValue(0) || ActorRegistry.storageCount < PartyData.getSlotValue(2)) {
			GameHelper.createRequest(finalWave, finalIdx);
			ret = 0;
		}
		return ret;
	}

	public static int applyEntry(byte[] data, int offset) {
		int ret = 1;
		short tableIndex = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		short slot = ByteUtils.readUnsignedByte(data, offset);
		offset++;
		// The party is preferred: usePrimary is true when the party has room, and storage is used
		// otherwise.
		if (ActorRegistry.partyCount < PartyData.getSlotValue(0) || ActorRegistry.storageCount < PartyData.getSlotValue(2)) {
			if (ActorRegistry.partyCount < PartyData.getSlotValue(0)) {
				usePrimary = true;
			} else {
				usePrimary = false;
			}
			pending = GameHelper.createRequest(tableIndex, slot);

			// Monster record: name, grade, six 2-byte stats, 5 flag bytes, two 4-byte exp values,
			// 4 equipment and 4 learned ids, generation, then each parent as a name and a 2-byte
			// id.
			short nameLen = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			MonsterShop.name = ServerUtil.decodeUtf8(data, offset, nameLen);
			offset += nameLen;

			pending.source.grade = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			pending.source.strength = ByteUtils.readShort(data, offset);
			offset += 2;
			pending.source.stamina = ByteUtils.readShort(data, offset);
			offset += 2;
			pending.source.agility = ByteUtils.readShort(data, offset);
			offset += 2;
			pending.source.intelligence = ByteUtils.readShort(data, offset);
			offset += 2;
			pending.source.vitality = ByteUtils.readShort(data, offset);
			offset += 2;
			pending.source.spirit = ByteUtils.readShort(data, offset);
			offset += 2;

			for (int i = 0; i < 5; i++) {
				pending.source.savedFlags[i] = (byte) ByteUtils.readUnsignedByte(data, offset);
				offset++;
			}

			pending.source.expGained = ByteUtils.readInt(data, offset);
			offset += 4;
			pending.source.expTarget = ByteUtils.readInt(data, offset);
			offset += 4;

			for (int i = 0; i < 4; i++) {
				pending.source.equipOne(ItemData.get(ByteUtils.readUnsignedByte(data, offset)));
				offset++;
			}

			for (int i = 0; i < 4; i++) {
				pending.source.learned[i] = ItemData.get(ByteUtils.readUnsignedByte(data, offset));
				offset++;
			}

			pending.source.generation = ByteUtils.readUnsignedByte(data, offset);
			offset++;

			short parent1NameLen = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			pending.source.parent1Name = ServerUtil.decodeUtf8(data, offset, parent1NameLen);
			offset += parent1NameLen;
			// Example: the bytes 0x01 0x2C give 256 + 44 = 300.
			pending.source.parent1Id = ByteUtils.readUnsignedByte(data, offset) << 8;
			offset++;
			pending.source.parent1Id |= ByteUtils.readUnsignedByte(data, offset);
			offset++;

			short parent2NameLen = ByteUtils.readUnsignedByte(data, offset);
			offset++;
			pending.source.parent2Name = ServerUtil.decodeUtf8(data, offset, parent2NameLen);
			offset += parent2NameLen;
			pending.source.parent2Id = ByteUtils.readUnsignedByte(data, offset) << 8;
			offset++;
			pending.source.parent2Id |= ByteUtils.readUnsignedByte(data, offset);
			offset++;

			// Stats are recalculated only after every field and all equipment are set.
			EquipMenu.recalcStats(pending.source);
			ready = Util.isDebugMode();
			// the monster joined the party (usePrimary) or storage as their last entry
			(usePrimary ? ActorRegistry.party[ActorRegistry.partyCount - 1] : ActorRegistry.storage[ActorRegistry.storageCount - 1]).text = MonsterShop.name;

			FieldMap.checkOption(0, 5, 0);
			ret = 0;
		}
		return ret;
	}

	public static int checkGold(byte[] data, int offset) {
		// Example: extraTickets 9990 plus 20 exceeds 9999, so 1 is returned and nothing is added.
		int val = 1 * ByteUtils.readShort(data, offset);
		if (PartyData.extraTickets + val > 9999) return 1;
		Util.addTokens(val);
		return 0;
	}

	public static int checkPoints(byte[] data, int offset) {
		int ret = 0;
		int val = 1 * ByteUtils.readShort(data, offset);
		// Counter 0 is capped at 9999 the same way; a grant past the cap returns 1 without adding.
		if (ActorRegistry.counters.getValue(0) + val > 9999) {
			ret = 1;
		} else {
			Util.addCounter(val);
		}
		return ret;
	}

}
