/*
 * Runs a monster-hire shop as a frame-driven state machine, with all of its state in static
 * fields. openShop loads the messages, registers handleEvent, onCancel and onMessageClosed with
 * BattleCommands, and sends a first request. After that, update is called each frame. Step 0 runs
 * BattleCommands, and each of steps 2 to 8 waits for DialogManager.processState to return false
 * before it acts. Window choices and closed messages set the next step. Picking a row checks the
 * player's standing, balance and free slots in step 8. A purchase subtracts from one of the six
 * balances kept in levels. The naming prompt, steps 1 and 2, ends by renaming an existing entry or
 * by creating a party or storage entry.
 */
package com.valvirio.android_googleplay.field;

import app.game.GameView;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.InputState;
import app.game.Painter;
import app.game.Sprite;

/**
 * Because every member is static, only one shop session exists at a time; reset drops the tables,
 * payload and image data when the shop is left.
 */
public final class MonsterShop {
	/** 處理を分岐する用 */
	public static int mode;
	/** ショップの情報データ */
	public static int[][] table = null;
	/** 抽選用のリスト */
	public static int[][][] subTable = null;
	/** テーブルの参照位置 */
	public static int selectedIndex;
	/** 問い合わせ済みの魔物ID */
	public static int targetIndex;
	/** 雇った魔物のID */
	public static int row;
	/** 雇った魔物のID */
	public static int col;
	/** 入力した魔物名 */
	public static String name;
	/** 支払いに使う6種の残高 */
	public static int[] levels = new int[6];
	/** 応答の文字列 */
	public static String payload = null;
	/** リクエストのクエリ文字列 */
	public static String query;
	/** 抽選結果、または格納先(0:パーティ, 1:預かり) */
	public static int pickGroup;
	public static int pendingSlot;
	public static int pendingCount;
	/** 返送されたデータ */
	public static byte[] data;
	/** 表示中の魔物画像(新しい画像を読む前に外す) */
	public static Sprite previewImage;
	/** 未捕獲の魔物表示フラグ */
	public static boolean isNew;
	/** 更新処理の状態 */
	public static int step;
	public static String[] texts = null;
	/**
	 * Row labels run in parallel with table. An empty label makes the row show the monster name
	 * from Character.nameAt instead.
	 */
	public static String[] labels = null;

	/**
	 * levels[k] caches the value at BitUtil.makeId(90, 2 + k). Call this again after any
	 * BitUtil.add on those values so step 8 compares against the new balance.
	 */
	private static void loadLevels() {
		levels[0] = BitUtil.getCount(BitUtil.makeId(90, 2));
		levels[1] = BitUtil.getCount(BitUtil.makeId(90, 3));
		levels[2] = BitUtil.getCount(BitUtil.makeId(90, 4));
		levels[3] = BitUtil.getCount(BitUtil.makeId(90, 5));
		levels[4] = BitUtil.getCount(BitUtil.makeId(90, 6));
		levels[5] = BitUtil.getCount(BitUtil.makeId(90, 7)); 
	}

	/**
	 * Builds the query for one monster and leaves it in query while step 3 waits on the given
	 * DialogManager scene. For example, id1 12 and id2 3 end the query with &size=2&id1=12&id2=3.
	 * Callers pass scene 80 to preview a row, and scene 81 after a draw or in mode 2.
	 */
	private static void sendRequest(int id1, int id2, int screen) {
		// Clearing query first makes each request start fresh instead of appending to the previous
		// one.
		query = "";
		query = query + "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
		query = query + "&size=";
		query = query + "2";
		query = query + "&id1=";
		query = query + id1;
		query = query + "&id2=";
		query = query + id2;
		BattleCommands.setConnecting(true);
		Util.setLabels(0,0);
		DialogManager.setScene(screen);
		// Once the scene completes, step 3 picks the next windows from mode and from the selected
		// row.
		step = 3;
	}

	/**
	 * DialogManager is drawn while BattleCommands reports nothing running, and over the windows
	 * while a step waits on it: the shop keeps its list open through its requests, and a notice
	 * of DialogManager makes its buttons only when drawn.
	 */
	public static void draw(Painter p) {
		BattleCommands.draw(p);
		if (!BattleCommands.isRunning() || step != 0)
			DialogManager.drawDialog(p);
	}

	/**
	 * Each stat becomes 300 plus four times its base grade plus Util.randomRange(0, 3). For
	 * example, baseAttack 10 gives strength 340 plus the random part.
	 */
	static void recalcStats(Character character) {
		character.strength = 300 + ((character.baseAttack * 4) + Util.randomRange(0, 3));
		character.stamina = 300 + ((character.baseDefense * 4) + Util.randomRange(0, 3));
		character.agility = 300 + ((character.baseSpeed * 4) + Util.randomRange(0, 3));
		character.intelligence = 300 + ((character.baseMagic * 4) + Util.randomRange(0, 3));
		character.vitality = 300 + ((character.baseLuck * 4) + Util.randomRange(0, 3));
		character.spirit = 300 + ((character.baseMind * 4) + Util.randomRange(0, 3));
		EquipMenu.recalcStats(character);
	}

	/**
	 * Raises a character from its current grade to targetLv one level at a time, adding that
	 * level's gains from Grow.bin. It then caps each stat at 999 and equips every item that
	 * findLearnable yields. For example, grade 5 with targetLv 8 adds the gains from columns 5, 6
	 * and 7. A targetLv at or below the grade adds nothing, but the caps still apply.
	 */
	private static void growStats(Character shopedChar, int targetLv) {
		int maxLv = 99;
		int paramGrade = 32;
		int[][] grows = new int[paramGrade][maxLv];
		byte[] grow = ActorRegistry.loadFile("Grow.bin");
		ByteStream.setBuffer(grow);
		// Grow.bin is stored level by level, 32 bytes per level, so byte j*32+k lands in
		// grows[k][j]. Each base grade must therefore be below 32, and the character's grade below
		// 99, to index the table.
		for (int j = 0; j < maxLv; j++)
			for (int k = 0; k < paramGrade; k++)
				grows[k][j] = ByteStream.readByte();
		ByteStream.release();
		for (int i = shopedChar.grade; i < targetLv; i++) {
			// Experience is added before grade is raised, so expToNext is taken at the old grade.
			shopedChar.expGained = shopedChar.expGained + shopedChar.expToNext();
			shopedChar.strength = shopedChar.strength + grows[shopedChar.baseAttack][shopedChar.grade];
			shopedChar.stamina = shopedChar.stamina + grows[shopedChar.baseDefense][shopedChar.grade];
			shopedChar.agility = shopedChar.agility + grows[shopedChar.baseSpeed][shopedChar.grade];
			shopedChar.intelligence = shopedChar.intelligence + grows[shopedChar.baseMagic][shopedChar.grade];
			shopedChar.vitality = shopedChar.vitality + grows[shopedChar.baseLuck][shopedChar.grade];
			shopedChar.spirit = shopedChar.spirit + grows[shopedChar.baseMind][shopedChar.grade];
			shopedChar.grade = shopedChar.grade + 1;
			shopedChar.refreshGrowth();
		}
		// The caps come after all levels are added, so a stat may pass 999 inside the loop.
		if (shopedChar.strength > 999)
			shopedChar.strength = 999;
		if (shopedChar.stamina > 999)
			shopedChar.stamina = 999;
		if (shopedChar.agility > 999)
			shopedChar.agility = 999;
		if (shopedChar.intelligence > 999)
			shopedChar.intelligence = 999;
		if (shopedChar.vitality > 999)
			shopedChar.vitality = 999;
		if (shopedChar.spirit > 999)
			shopedChar.spirit = 999;
		// The loop ends only when findLearnable returns null, so equipOne must stop an item from
		// being returned again.
		for (ItemData item = shopedChar.findLearnable(); item != null; item = shopedChar.findLearnable())
			shopedChar.equipOne(item);
		EquipMenu.recalcStats(shopedChar);
	}

	/**
	 * Advances the shop by one frame and reports whether it is still running. Every step other
	 * than 0 returns true. Step 0 returns BattleCommands.isRunning, checked after its update,
	 * unless that update moved the step.
	 */
	public static boolean update() {
		boolean result = true;
		switch (step) {
			case 1:
				// A non-empty dialogMessage is the typed name. Invalid characters reopen the
				// prompt through 1020. An encodeSjis result longer than 10 bytes reopens it
				// through 1022. Otherwise scene 82 checks the name in step 2.
				if (GameView.dialogMessage != null && !GameView.dialogMessage.equals("")) {
					name = GameView.dialogMessage;
					if (Util.containsInvalidChars(name)) {
						BattleCommands.openWindow(1020, 0, 0);
						step = 0;
					}else {
						Util.isDebugMode();
						if (ServerUtil.encodeSjis(name).length > 10) {
							BattleCommands.openWindow(1022, 0, 0);
							step = 0;
						}else {
							BattleCommands.openWindow(1019, 0, 0);
							DialogManager.setScene(82);
							step = 2;
						}
					}
				}else {
					// With no typed name, a random name for the monster's kind is offered in
					// confirm window 1005. The kind comes from column 0 for a plain row, from the
					// drawn subTable entry for a draw row, or from the unnamed unit in mode 2.
					if (mode != 2 && table[selectedIndex][4] == 0)
						name = Util.pickRandomName(table[selectedIndex][0]);
					else if (mode != 2 && table[selectedIndex][4] == 1)
						name = Util.pickRandomName(subTable[table[selectedIndex][1]][pickGroup][0]);
					else if (mode == 2) {
						// findUnnamedUnit uses one combined index: positions below partyCount are
						// party, and the following ones are storage.
						int pos = Util.findUnnamedUnit();
						if (pickGroup == 0)
							name = Util.pickRandomName(ActorRegistry.party[pos].character.kind);
						else
							name = Util.pickRandomName(ActorRegistry.storage[pos - ActorRegistry.partyCount].character.kind);
					}					
					InputState.reset();
					BattleCommands.openWindow(1005, 1023, 0);
					step = 0;
				}
				break;
			case 2:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					// Status code 1 from scene 82 rejects the name; any other code moves on to
					// confirmation in 1005.
					if (DialogManager.getStatusCode() == 1) {
						BattleCommands.openWindow(1020, 0, 0);
						step = 0;
					}else {
						InputState.reset();
						BattleCommands.closeWindow(1019, 0, 0);
						BattleCommands.openWindow(1005, 1023, 0);
						step = 0;
					}
				}
				break;
			case 3:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					BattleCommands.setConnecting(false);
					// A plain row stores the queried monster in targetIndex, so step 8 can skip
					// the request when the same row is picked again. A draw row goes to 1026,
					// whose close opens the name prompt. Mode 2 goes straight to prompt 1019.
					if (mode != 2) {
						if (table[selectedIndex][4] == 0) {
							targetIndex = Character.packBytes(table[selectedIndex][0], table[selectedIndex][1]);
							BattleCommands.openWindow(1004, 1018, 1006);
						}else {
							int targetBossIndex = table[selectedIndex][1];
							targetIndex = Character.packBytes(subTable[targetBossIndex][pickGroup][0], subTable[targetBossIndex][pickGroup][1]);
							BattleCommands.openWindow(1006, 0, 0);
							BattleCommands.openWindow(1026, 0, 0);
						}
					}else {
						BattleCommands.openWindow(1006, 0, 0);
						BattleCommands.openWindow(1019, 0, 0);
					}
					step = 0;
				}
				break;
			case 4:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					BattleCommands.closeWindow(1005, 1023, 0);
					BattleCommands.closeWindow(1006, 0, 0);
					// At this point pickGroup holds the destination set by the rename in
					// handleEvent 1005: 0 for the party shows 1024, and 1 for storage shows 1025.
					if (pickGroup == 0)
						BattleCommands.openWindow(1024, 0, 0);
					else
						BattleCommands.openWindow(1025, 0, 0);
					step = 0;
				}
				break;
			case 5:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					BattleCommands.closeAll();
					loadLevels();
					// the list's Back (HUD button 0), by which its cancel (1002) leaves the shop
					Util.setLabels(3, 0);
					// A non-empty payload shows message 1028 first, and closing it opens the list.
					if (payload.length() > 0)
						BattleCommands.openWindow(1028, 0, 0);
					else
						BattleCommands.openWindow(1002, 1003, 301);
					step = 0;
				}
				break;
			case 6:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					// After a direct purchase, the list and its companion windows stay open but
					// are disabled while the result message shows.
					BattleCommands.setEnabled(1002, false);
					BattleCommands.setEnabled(1003, false);
					BattleCommands.setEnabled(301, false);
					step = 0;
				}
				break;
			case 7:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					BattleCommands.setEnabled(1002, false);
					BattleCommands.setEnabled(1003, false);
					BattleCommands.setEnabled(301, false);
					// After a draw, the drawn monster, stored in row and col, is queried with
					// scene 81. The step 3 that follows routes to 1006 and 1026.
					sendRequest(row, col, 81);
				}
				break;
			case 8:
				if (!DialogManager.processState()) {
					DialogManager.releaseButtons();
					int selected = selectedIndex;
					// The two shorts read here are compared with columns 5 and 6 of the row:
					// column 5 first, then column 6 on a tie. For example, reads of 3 and 10 pass
					// a row needing 3 and 12, or 4 and 0. They fail a row needing 2 and 50, which
					// opens 1029.
					byte[] buffer = Util.readNativeBytes(18, 8);
					ByteStream.setBuffer(buffer);
					int capturedMonster = ByteStream.readShort();
					int totalReviveRequired = ByteStream.readShort();
					ByteStream.release();
					int necMonster = table[selected][5];
					int necRevive = table[selected][6];
					boolean enoughMonster = true;
					if (necMonster < capturedMonster)
						enoughMonster = false;
					else if (necMonster == capturedMonster)
						if (necRevive < totalReviveRequired)
							enoughMonster = false;
						else
							enoughMonster = true;
					else
						enoughMonster = true;
					if (enoughMonster) {
						// The rank is column 2 times 3 plus 1, and anything above 10 counts as 1.
						// So column 2 values 0 to 3 give 1, 4, 7 and 10, while 4 and 5 give 1.
						// Mode 0 needs that rank within PartyData.rankLimit, or it opens 1027;
						// mode 1 skips this check.
						int id = table[selectedIndex][2] * 3 + 1;
						if (id > 10)
							id = 1;
						isNew = false;
						if ((mode == 0 && id <= PartyData.rankLimit) || mode == 1)
							if (levels[table[selectedIndex][2]] >= table[selectedIndex][3]) {
								if (ActorRegistry.partyCount < PartyData.getSlotValue(0) || ActorRegistry.storageCount < PartyData.getSlotValue(2)) {
									if (table[selectedIndex][4] == 0 && ActorRegistry.flagGrid[table[selectedIndex][0]][table[selectedIndex][1]] == 0)
										isNew = true;
									// A plain row is queried only when it is not the monster
									// already held in targetIndex; otherwise its preview windows
									// open at once. A draw row opens the confirm window without
									// 1006.
									if (table[selectedIndex][4] == 0 && (targetIndex == -1 || targetIndex != Character.packBytes(table[selectedIndex][0], table[selectedIndex][1]))) {
										targetIndex = -1;
										sendRequest(table[selectedIndex][0], table[selectedIndex][1], 80);
									}else if (table[selectedIndex][4] == 0) {
										BattleCommands.openWindow(1004, 1018, 1006);
										step = 0;
									}else {
										BattleCommands.openWindow(1004, 1018, 0);
										step = 0;
									}
								}else {
									BattleCommands.openWindow(1012, 0, 0);
									step = 0;
								}
							}else {
								BattleCommands.openWindow(1013, 0, 0);
								step = 0;
							}
						else {
							BattleCommands.openWindow(1027, 0, 0);
							step = 0;
						}
					}else {
						BattleCommands.openWindow(1029, 0, 0);
						step = 0;
					}
				}
				break;
			default:
				BattleCommands.update();
				if (step == 0)
					result = BattleCommands.isRunning();
				break;
		}
		return result;
	}

	/** ショップを開く. modeが2の場合は選択中の魔物を対象に問い合わせる.*/
	public static boolean openShop(int m) {
		boolean result = true;
		mode = m;
		// If the message file is missing, the first error is shown and false is returned, with no
		// listeners registered.
		byte[] by = ActorRegistry.loadFile("Message/MonsterShopMessage.txt");
		if (by == null) {
			ActorRegistry.showError(ActorRegistry.errorMessages[0]);
			result = false;
		} else {
			BattleCommands.loadMessages(by);
			BattleCommands.setListeners(MonsterShop::handleEvent, MonsterShop::onCancel, MonsterShop::onMessageClosed, null, null);
			BattleCommands.setList(1002, MonsterShop::rows, null);
			// A targetIndex of -1 means nothing has been queried yet, so the first plain row
			// picked is always queried.
			targetIndex = -1;
			// The target is the slot from findUnnamedUnit. For example, with partyCount 3, pos 5 is
			// storage[2].
			if (mode == 2) {
				// If pos falls in neither range, i and p stay 0 and pickGroup keeps its earlier
				// value.
				int i = 0, p = 0;
				int pos = Util.findUnnamedUnit();
				if (pos >= 0 && pos < ActorRegistry.partyCount) {
					pickGroup = 0;
					i = ActorRegistry.party[pos].character.kind;
					p = ActorRegistry.party[pos].character.index;
				}else if (pos >= ActorRegistry.partyCount && pos < ActorRegistry.partyCount + ActorRegistry.storageCount) {
					pickGroup = 1;
					i = ActorRegistry.storage[pos - ActorRegistry.partyCount].character.kind;
					p = ActorRegistry.storage[pos - ActorRegistry.partyCount].character.index;
				}
				targetIndex = Character.packBytes(i, p);
				sendRequest(i, p, 81);
			} else {
				sendTypeRequest();
			}
		}
		return result;
	}

	/** The list's rows (1002): each row's label, or its monster's name, and its price (column 3). */
	private static String[] rows() {
		// For example, an empty label with the row {4, 2, 1, 300} gives the name at (4, 2), two
		// spaces, then 300. labels must be at least as long as table.
		String[] rows = new String[table.length];
		for (int r = 0; r < rows.length; r++)
			rows[r] = (labels[r].isEmpty() ? Character.nameAt(table[r][0], table[r][1]) : labels[r]) + "  " + table[r][3];
		return rows;
	}

	/**
	 * Leaves the shop: it closes every window, drops the tables, payload and image data, recycles
	 * the portrait, and ends the BattleCommands session.
	 */
	private static void reset() {
		BattleCommands.closeAll();
		table = null;
		subTable = null;
		labels = null;
		payload = null;
		if (BattleCommands.portrait != null) {
			BattleCommands.portrait.recycle();
			BattleCommands.portrait = null;
		}
		data = null;
		BattleCommands.finish();
	}

	/**
	 * Cancelling windows 1000, 1004 or 1005 counts as answer 1. Cancelling the list 1002 leaves
	 * the shop. Any other id does nothing.
	 */
	public static void onCancel(int id) {
		switch (id) {
			case 1000:
				handleEvent(id, 1);
				break;
			case 1002:
				reset();
				break;
			case 1004:
				handleEvent(id, 1);
				break;
			case 1005:
				handleEvent(id, 1);
				break;
		}
	}

	/**
	 * Handles answer askNo in window id, where 0 is the first answer. For the list 1002, askNo is
	 * the row index instead.
	 */
	public static void handleEvent(int id, int askNo) {
		switch (id) {

			case 1000:
				if (askNo == 0) {
					// Window 1000 confirms entry: if both party and storage are full it shows
					// 1012, otherwise it opens the list. Answer 1 leaves the shop.
					if (ActorRegistry.partyCount >= PartyData.getSlotValue(0) && ActorRegistry.storageCount >= PartyData.getSlotValue(2))
						BattleCommands.openWindow(1012, 0, 0);
					else {
						BattleCommands.closeWindow(1000, 1010, 0);
						BattleCommands.openWindow(1002, 1003, 301);
					}
				}else if (askNo == 1)
					reset();
				break;

			case 1002:
				// The chosen row is checked in step 8 once scene 18 completes.
				selectedIndex = askNo;
				DialogManager.setScene(18);
				step = 8;
				break;

			case 1004:
				if (askNo == 0) {
					BattleCommands.closeWindow(1004, 1018, 0);
					// A plain row is paid for only after naming, in 1005. A draw row pays and
					// draws here.
					if (table[selectedIndex][4] == 0) {
						BattleCommands.openWindow(1019, 0, 0);
						return;
					}
					ServerUtil.recordPurchase(BitUtil.getCount(BitUtil.makeId(90, 2) + table[selectedIndex][2]));
					DialogManager.buildBinaryQuery2();
					// 重みに従って抽選する
					int count = 0;
					// The weights in column 2 of the ten subTable entries are summed until the
					// total reaches r, which lies in 1 to 10000. With weights 5000, 3000 and 2000
					// and r of 6000, the sums are 5000 and then 8000, so pickGroup becomes 1. If
					// all ten weights sum to less than r, pickGroup keeps its earlier value.
					int r = Util.randomRange(1, 10000);
					int bossIndex = table[selectedIndex][1];
					DialogManager.lastGroupIndex = bossIndex;
					for (int i = 0; i < 10; i++) {
						count += subTable[bossIndex][i][2];
						if (r <= count) {
							pickGroup = i;
							break;
						}
					}
					int w = subTable[bossIndex][pickGroup][0];
					int p = subTable[bossIndex][pickGroup][1];
					isNew = false;
					if (ActorRegistry.flagGrid[w][p] == 0)
						isNew = true;
					// The unnamed entry goes to the party if it has room, otherwise to storage.
					// When the balance id in use equals makeId(90, 7), its stats are rerolled.
					// When it equals makeId(90, 5), the entry is grown to the level in column 7.
					if (ActorRegistry.partyCount < PartyData.getSlotValue(0)) {
						ActorRegistry.party[ActorRegistry.partyCount] = ActorRegistry.createEntry("", w, p);
						if (BitUtil.makeId(90, 2) + table[selectedIndex][2] == BitUtil.makeId(90, 7))
							recalcStats(ActorRegistry.party[ActorRegistry.partyCount].character);
						else if (BitUtil.makeId(90, 2) + table[selectedIndex][2] == BitUtil.makeId(90, 5))
							growStats(ActorRegistry.party[ActorRegistry.partyCount].character, table[selectedIndex][7]);
						// The count is raised first, so ++partyCount - 1 is the index just filled.
						ServerUtil.setFlagFromIndexA(++ActorRegistry.partyCount - 1);
					}else if (ActorRegistry.storageCount < PartyData.getSlotValue(2)) {
						ActorRegistry.storage[ActorRegistry.storageCount] = ActorRegistry.createEntry("", w, p);
						if (BitUtil.makeId(90, 2) + table[selectedIndex][2] == BitUtil.makeId(90, 7))
							recalcStats(ActorRegistry.storage[ActorRegistry.storageCount].character);
						else if (BitUtil.makeId(90, 2) + table[selectedIndex][2] == BitUtil.makeId(90, 5))
							growStats(ActorRegistry.storage[ActorRegistry.storageCount].character, table[selectedIndex][7]);
						ServerUtil.setFlagFromIndexB(++ActorRegistry.storageCount - 1);
					}
					BitUtil.addCount(BitUtil.makeId(90, 2) + table[selectedIndex][2], -1 * table[selectedIndex][3]);
					loadLevels();
					FieldMap.checkOption(0, 5, 1);
					targetIndex = -1;
					// row and col keep the drawn monster for the query in step 7.
					row = w;
					col = p;
					Util.setLabels(0,0);
					DialogManager.setScene(76);
					step = 7;
				}else {
					BattleCommands.closeWindow(1004, 1018, 1006);
					BattleCommands.resetCursor();
				}
				break;

			case 1005:
				BattleCommands.closeWindow(1005, 1023, 0);
				if (askNo == 0) {
					BattleCommands.closeWindow(1006, 0, 0);
					// In mode 2, or for a draw, the entry already exists, so confirming only
					// renames the entry at findUnnamedUnit.
					if (mode == 2 || table[selectedIndex][4] != 0) {
						int pos = Util.findUnnamedUnit();
						if (pos >= 0 && pos < ActorRegistry.partyCount) {
							ActorRegistry.party[pos].text = name;
							// Only a party entry receives the downloaded image, and only if it has
							// none yet; a failed decode leaves the image null.
							if (ActorRegistry.party[pos].image == null)
								try {
									ActorRegistry.party[pos].image = Sprite.decode(data);
								}catch (Exception ex) {}
							ServerUtil.setFlagFromIndexA(pos);
							targetIndex = -1;
							pickGroup = 0;
						}else if (pos >= ActorRegistry.partyCount && pos < ActorRegistry.partyCount + ActorRegistry.storageCount) {
							int back = pos - ActorRegistry.partyCount;
							ActorRegistry.storage[back].text = name;
							ServerUtil.setFlagFromIndexB(pos - ActorRegistry.partyCount);
							pickGroup = 1;
						}
						// When no unnamed unit is left, option (0, 5) is set back to 0, matching
						// the 1 set after a draw.
						pos = Util.findUnnamedUnit();
						if (pos < 0)
							FieldMap.checkOption(0, 5, 0);
						// 解放
						data = null;
						Util.setLabels(0,0);
						DialogManager.setScene(83);
						// Once scene 83 completes, step 4 shows 1024 or 1025 according to
						// pickGroup.
						step = 4;
					}else {
						// For a direct purchase, the named entry is created in the party with its
						// image, or in storage without one. The price is then paid.
						ServerUtil.recordPurchase(BitUtil.getCount(BitUtil.makeId(90, 2) + table[selectedIndex][2]));
						DialogManager.buildBinaryQuery2();
						int w = table[selectedIndex][0];
						int p = table[selectedIndex][1];
						if (ActorRegistry.partyCount < PartyData.getSlotValue(0)) {
							ActorRegistry.party[ActorRegistry.partyCount] = ActorRegistry.createEntry(name, w, p);
							try {
								ActorRegistry.party[ActorRegistry.partyCount].image = Sprite.decode(data);
							}catch (Exception ex) {}
							ServerUtil.setFlagFromIndexA(++ActorRegistry.partyCount - 1);
							targetIndex = -1;
							BattleCommands.openWindow(1024, 0, 0);
						}else if (ActorRegistry.storageCount < PartyData.getSlotValue(2)) {
							ActorRegistry.storage[ActorRegistry.storageCount] = ActorRegistry.createEntry(name, w, p);
							ServerUtil.setFlagFromIndexB(++ActorRegistry.storageCount - 1);
							BattleCommands.openWindow(1025, 0, 0);
						}
						BitUtil.addCount(BitUtil.makeId(90, 2) + table[selectedIndex][2], -1 * table[selectedIndex][3]);
						loadLevels();
						data = null;
						Util.setLabels(0,0);
						DialogManager.setScene(76);
						step = 6;
					}
				}else {
					// Declining the name reopens prompt 1019.
					BattleCommands.openWindow(1019, 0, 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs after message id closes. Closing 1019 starts the name prompt: it clears the previous
	 * entry, marks text input active and sets step 1, so update reads GameView.dialogMessage. The
	 * rejections 1020 to 1022, and 1026, lead back to 1019.
	 */
	public static void onMessageClosed(int id) {
		BattleCommands.clearMessage();
		BattleCommands.resetCursor();
		switch (id) {
			case 1019:
				GameView.dialogMessage = "";
				name = "";
				ActorRegistry.textInputActive = true;
				GameView.pendingDialog1 = true;
				GameView.touchCount = 2;
				GameView.pauseCount = 0;
				GameView.soundMuted = true;
				GameView.dialogTitle = "魔物名入力";
				step = 1;
				break;
			case 1020:
			case 1021:
			case 1022:
				BattleCommands.openWindow(1019, 0, 0);
				break;
			case 1024:
			case 1025:
				// Outside mode 2, the list is reopened only when both party and storage are full.
				// In mode 2, the next unnamed unit is queried, and the shop is left when none
				// remains.
				if (mode != 2) {
					if (ActorRegistry.partyCount >= PartyData.getSlotValue(0) && ActorRegistry.storageCount >= PartyData.getSlotValue(2)) {
						BattleCommands.closeAll();
						BattleCommands.openWindow(1002, 1003, 301);
					}
				}else {
					int pos = Util.findUnnamedUnit();
					if (pos < 0) {
						reset();
						break;
					}
					int i = 0, p = 0;
					if (pos >= 0 && pos < ActorRegistry.partyCount) {
						pickGroup = 0;
						i = ActorRegistry.party[pos].character.kind;
						p = ActorRegistry.party[pos].character.index;
					}else if (pos >= ActorRegistry.partyCount && pos < ActorRegistry.partyCount + ActorRegistry.storageCount) {
						pickGroup = 1;
						i = ActorRegistry.storage[pos - ActorRegistry.partyCount].character.kind;
						p = ActorRegistry.storage[pos - ActorRegistry.partyCount].character.index;
					}
					targetIndex = Character.packBytes(i, p);
					sendRequest(i, p, 81);
				}
				break;
			case 1026:
				BattleCommands.openWindow(1019, 0, 0);
				break;
			case 1028:
				BattleCommands.openWindow(1002, 1003, 301);
				break;
			case 1029:
				// After 1029, the loader for this mode has its cached index, kind and data cleared
				// before the list is requested again.
				DataLoader loader = ActorRegistry.dataLoaders[mode];
				loader.lastIndex = -1;
				loader.lastKind = -1;
				loader.rawData = null;
				sendTypeRequest();
				break;
		}
	}

	/**
	 * Requests the list for the current mode; for example, mode 1 ends the query with &type=1.
	 * Once scene 84 completes, step 5 opens the list.
	 */
	private static void sendTypeRequest() {
		query = "";
		query = query + "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery();
		query = query + "&type=";
		query = query + mode;
		Util.setLabels(0,0);
		DialogManager.setScene(84);
		step = 5;
	}
}
