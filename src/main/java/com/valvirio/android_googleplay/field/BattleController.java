package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.game.Painter;
import app.game.Sprite;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * The battle: both sides' combatant records and names, the ids sent to the server, the fid
 * (portrait) requests, and the turn loop of the battle scene. A combatant record is 30 values: kind,
 * rank, index, exp, max HP, attack, defense, agility, wisdom, four skill ids, twenty 2-bit
 * resistances packed into 13..17, level, colour and five equipment pairs (BattleBlock.readSection
 * reads it from the server's battle data; the arena parties' readers fill the same rows).
 *
 * The scene: startBattle takes the player's team (buildBattleData), parseBattleData the
 * opponent's; open() builds both sides and update() runs one frame of the battle until it
 * returns true. The winner (0 the player's side, 1 the other) is then in winner and in
 * ActorRegistry.battleResult (setResult), BattleState is in its result phase, and the upload the
 * end opens (handOn) runs in DialogManager until it is done.
 */
public final class BattleController {

	// per player: 0 rank, 1 points, 2..5 counts, 6 play time, 7 steps, 8 flags, 9..13 arena
	// stats, 14 period points, 15 average level, 16 battles
	public static int[][] playerStats = new int[2][17];
	public static short[][] enemyData = new short[3][30];
	public static String[] enemyNames = new String[3];
	public static short[][] playerData = new short[3][30];
	public static String[] playerNames = new String[3];
	public static int[][] idTable = new int[4][3];
	public static int selectedCount = 0;
	public static int otherCount = 0;
	public static int[] selectedCardIds = new int[3];
	public static int[] selectedCardSlots = new int[3];
	public static int fidMask = 0;
	public static int randomSeed = 0;
	public static int retryFlag = 0;
	public static int hostPlayerId = 0;
	public static String opponentUid = "";
	public static String playerName = "";
	public static String playerTitle = "";
	public static String requestUrl = null;
	public static String[] messages = null;
	public static int messageCount = 0;
	public static int specialRate = 0;
	public static int arenaType = 0;

	// the arena's rules, restored from the save block
	public static int maxTurnsA = 0;
	public static short winBonus = 0;
	public static short loseBonus = 0;
	public static short[] rates = new short[11];
	public static short damageRate = 0;
	public static short maxTurns = 0;
	public static short[] bannedIds = new short[10];
	public static short[] slotCounts = new short[3];
	public static short[] skillIds = new short[10];
	public static short[] itemIds = new short[7];
	public static short rewardA = 0;
	public static short rewardB = 0;
	public static short rankBonus = 0;
	public static short[] savedHp = new short[6];
	public static short[] savedMp = new short[6];

	public static byte[] battleBin = null;
	// 0..9 card images (1: a fallen unit), 10..17 the status overlays of ThumbnailCell
	public static Sprite[] images = new Sprite[18];
	public static Sprite[] faces = new Sprite[24];
	public static int[] phaseMap = new int[32];
	public static boolean interrupted = false;
	public static int delayFrames = 0;
	public static int frameCounter = 0;
	public static int winner = -1;

	private static BattleMessage message = null;
	private static UnitGroup[] groups = null;
	private static BattleActor[] turnOrder = new BattleActor[6];
	private static int turnCount = 0;
	private static int orderCount = 0;
	private static int orderIndex = 0;
	private static BattleBehavior running = null;
	private static BattleActor activeCard = null;
	private static EffectManager overlay = null;
	private static int step = 0;
	private static int afterRun = 0;
	private static boolean messageOpen = false;

	private static final int STEP_ROUND = 0;
	private static final int STEP_ACTION = 1;
	private static final int STEP_RUN = 2;
	private static final int STEP_ROUND_END = 3;
	private static final int STEP_END = 4;

	public static BattleMessage getDialog() {
		return message;
	}

	public static int getTurnCount() {
		return turnCount;
	}

	// team data

	/**
	 * The player's team as battle data: uid, name and title, then one record per selected party
	 * member (the layout BattleBlock.readSection reads).
	 */
	public static byte[] buildBattleData(int kind, int flags) {
		arenaType = kind;
		byte[] buf = new byte[1 + 32 + 1 + 10 + 1 + 10 + 1 + 3 * 47];
		int pos = writeField(buf, 0, ServerUtil.getDeviceKey(), 32);
		pos = writeField(buf, pos, PartyData.nameKey, 10);
		pos = writeField(buf, pos, playerTitle, 10);
		Util.writeByte(buf, pos++, selectedCount);
		for (int i = 0; i < selectedCount; i++) {
			Character c = ActorRegistry.party[selectedCardIds[i]].character;
			// the name the player gave (the party entry's, as every list shows it), not the template's
			pos = writeField(buf, pos, ActorRegistry.party[selectedCardIds[i]].text, 10);
			int[] v = {
				c.kind, c.rank, c.index, c.expGained, c.maxHp, c.attack, c.guard, c.speed, c.intelligence
			};
			for (int j = 0; j < 3; j++) {
				Util.writeByte(buf, pos++, v[j]);
			}
			for (int j = 3; j < 9; j++) {
				Util.writeShort(buf, pos, v[j]);
				pos += 2;
			}
			for (int j = 0; j < 4; j++) {
				ItemData skill = c.equipped != null && j < c.equipped.length ? c.equipped[j] : null;
				Util.writeByte(buf, pos++, skill != null ? skill.getIndex() : 0);
			}
			for (int j = 0; j < 5; j++) {
				int packed = 0;
				for (int k = 0; k < 4; k++) {
					packed |= c.getFlag(j * 4 + k) << k * 2;
				}
				Util.writeByte(buf, pos++, packed);
			}
			Util.writeByte(buf, pos++, c.level);
			Util.writeByte(buf, pos++, selectedCardSlots[i]);
			for (int j = 0; j < 5; j++) {
				Util.writeShort(buf, pos, 0xffff);
				pos += 2;
			}
		}
		return buf;
	}

	private static int writeField(byte[] buf, int pos, String text, int width) {
		byte[] bytes = ServerUtil.encodeSjis(text != null ? text : "");
		int len = Math.min(bytes.length, width);
		Util.writeByte(buf, pos, len);
		ByteUtils.copyArray(buf, pos + 1, bytes, 0, len);
		return pos + 1 + width;
	}

	/**
	 * Takes the player's side from battle data made by buildBattleData. The opponent's side
	 * comes from parseBattleData; the scene opens with both.
	 */
	public static void startBattle(byte[] data, int flags) {
		// readSection fills the opponent's tables, so they are kept aside while it reads ours.
		String uid = opponentUid, name = playerName, title = playerTitle;
		short[][] rows = enemyData;
		String[] names = enemyNames;
		int count = otherCount;
		enemyData = playerData;
		enemyNames = playerNames;
		BattleBlock.readSection(data, 0);
		playerData = enemyData;
		playerNames = enemyNames;
		selectedCount = otherCount;
		enemyData = rows;
		enemyNames = names;
		otherCount = count;
		opponentUid = uid;
		playerName = name;
		playerTitle = title;
		turnCount = 0;
		winner = -1;
		interrupted = false;
		// Every unit's portrait is fetched anew (bits 0.. the player's, 12.. the opponent's)
		// unless the server's battle data names the ones it has.
		for (int i = 0; i < faces.length; i++) {
			faces[i] = null;
		}
		fidMask = (1 << selectedCount) - 1 | ((1 << otherCount) - 1) << 12;
	}

	/** The opponent's battle data as the server sends it; the fid mask may follow. */
	public static void parseBattleData(byte[] data, int offset) {
		int pos = BattleBlock.readSection(data, offset);
		if (pos >= 0 && pos + 4 <= data.length) {
			fidMask = ByteUtils.readInt(data, pos);
		}
	}

	/** Rows 0 and 1 are the player's party ids and colours, rows 2 and 3 the opponent's. */
	public static void copyIdTable(int count) {
		for (int i = 0; i < count && i < 3; i++) {
			idTable[0][i] = selectedCardIds[i];
			idTable[1][i] = selectedCardSlots[i];
			idTable[2][i] = enemyData[i][0];
			idTable[3][i] = enemyData[i][1];
		}
	}

	/**
	 * Fetches the portraits of one side: bits 0..11 of fidMask are the player's units, 12..23
	 * the opponent's. The reply is a file pack, one image per requested fid.
	 */
	public static void sendFidRequest(int side) {
		int bits = side == 0 ? fidMask & 0xfff : fidMask >> 12 & 0xfff;
		String fids = "";
		int[] slots = new int[12];
		int n = 0;
		for (int i = 0; i < 12; i++) {
			if ((bits >> i & 1) != 0) {
				fids += (n == 0 ? "" : ",") + (side * 12 + i);
				slots[n++] = side * 12 + i;
			}
		}
		String query = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=1" + ServerUtil.buildStatsQuery() + "&fid=" + fids + "&otheruid=" + opponentUid;
		byte[] pack = ServerUtil.buildFidRequest(query, false);
		if (pack != null && pack.length >= 4) {
			int count = Math.min(pack[3] & 0xff, n);
			for (int i = 0; i < count; i++) {
				int start = ByteUtils.readInt(pack, i * 4 + 4);
				int end = ByteUtils.readInt(pack, i * 4 + 8);
				if (start >= 0 && end > start && end <= pack.length) {
					byte[] image = new byte[end - start];
					ByteUtils.copyArray(image, 0, pack, start, end - start);
					faces[slots[i]] = Util.loadSprite(image);
				}
			}
		}
		// A failed fetch leaves the unit without a portrait ("NO IMAGE") rather than retrying.
		fidMask &= side == 0 ? ~0xfff : ~0xfff000;
	}

	// the scene

	/** Opens the battle scene: loads the battle data and builds both sides from the records. */
	public static void open() {
		if (ActorRegistry.battle == null) {
			ActorRegistry.battle = new BattleController();
		}
		if (battleBin == null) {
			battleBin = ActorRegistry.loadFile("Battle/Battle.bin");
			for (int i = 0; i < images.length; i++) {
				byte[] image = Util.extractEntry(battleBin, i, 1);
				images[i] = image != null ? Util.loadSprite(image) : null;
			}
		}
		BattleMessage.loadTexts();
		BattleMessage.loadOpcodes();
		ActionRuleEngine.loadWeights();
		BattleBehavior.init(ActorRegistry.battle);
		message = new BattleMessage(BattleSettings.getLevel());

		// The rank-0 player's first battle (BattleFlow's 638) opens straight from the data kept
		// since the first start, without the flows' portrait fetch: what fidMask names is fetched here.
		while ((fidMask & 0xffffff) != 0) {
			sendFidRequest((fidMask & 0xfff) != 0 ? 0 : 1);
		}
		ByteStream.setBuffer(buildStage());
		BattleState.init(0);
		ByteStream.release();
		groups = new UnitGroup[] { new UnitGroup(0), new UnitGroup(1) };
		groups[0].attachTo(groups[1]);
		groups[1].attachTo(groups[0]);
		for (int g = 0; g < 2; g++) {
			short[][] rows = g == 0 ? playerData : enemyData;
			for (int i = 0; i < groups[g].count; i++) {
				BattleActor actor = groups[g].getUnit(i);
				actor.loadRecord(rows[i]);
				actor.sprite = faces[g * 12 + i];
			}
		}
		// The battle runs from the seed its flow set (0 for the rank-0 first battle), which the save
		// keeps and the battle data carries.
		ByteUtils.setRandomSeed(randomSeed);
		BattleActor.actorQueue = groups[0].getUnit(0);
		BattleActor.applyCommand(null);
		turnCount = 0;
		winner = -1;
		step = STEP_ROUND;
		messageOpen = false;
	}

	/**
	 * The two groups in the stage layout BattleState.init reads: the player's side first. The
	 * Monster record carries name, element/rank and the base stats; loadRecord adds the rest.
	 */
	private static byte[] buildStage() {
		byte[] buf = new byte[2048];
		int pos = 0;
		Util.writeInt(buf, pos, 0);
		pos += 4;
		Util.writeByte(buf, pos++, 1);
		for (int g = 0; g < 2; g++) {
			short[][] rows = g == 0 ? playerData : enemyData;
			String[] names = g == 0 ? playerNames : enemyNames;
			int count = g == 0 ? selectedCount : otherCount;
			pos = writeString(buf, pos, g == 0 ? PartyData.nameKey : playerName);
			pos = writeString(buf, pos, g == 0 ? "" : playerTitle);
			Util.writeByte(buf, pos++, count);
			for (int i = 0; i < count; i++) {
				short[] r = rows[i];
				pos = writeString(buf, pos, names[i]);
				// element 0 (no skill line) and rank; loadRecord sets the kind
				Util.writeShort(buf, pos, r[1] & 255);
				pos += 2;
				Util.writeByte(buf, pos++, Math.min(r[4], 127));
				// attack, defense, speed, luck (the record's experience), exp, gold
				int[] shorts = { r[5], r[6], r[7], r[3], 0, 0 };
				for (int j = 0; j < shorts.length; j++) {
					Util.writeShort(buf, pos, shorts[j]);
					pos += 2;
				}
				pos += 4 + Character.packedSize;
				Util.writeByte(buf, pos++, r[18]);
				Util.writeByte(buf, pos++, 0);
				for (int j = 0; j < 5; j++) {
					Util.writeShort(buf, pos, j < 4 ? r[9 + j] : 0);
					pos += 2;
				}
			}
		}
		return buf;
	}

	private static int writeString(byte[] buf, int pos, String text) {
		byte[] bytes = ServerUtil.encodeSjis(text != null ? text : "");
		Util.writeShort(buf, pos, bytes.length);
		ByteUtils.copyArray(buf, pos + 2, bytes, 0, bytes.length);
		return pos + 2 + bytes.length;
	}

	/** Adds an actor to this round's order, faster actors first. */
	public static void queueTurn(BattleActor actor) {
		int i = orderCount++;
		while (i > 0 && turnOrder[i - 1].speed < actor.speed) {
			turnOrder[i] = turnOrder[i - 1];
			i--;
		}
		turnOrder[i] = actor;
	}

	/**
	 * One frame of the battle. Returns true once it is over: winner is set and BattleState is in
	 * its result phase. A round: every actor picks its command (refreshCommand/selectCommand) and
	 * is queued by speed; each then acts, or, when a status takes over its turn, runs the
	 * matching command state (confusion 2, state 3); at the round's end poison (5) hurts and the
	 * status timers run down.
	 */
	public static boolean update() {
		frameCounter++;
		groups[0].updateAll();
		groups[1].updateAll();
		if (overlay != null) {
			EffectManager.update();
		}
		if (messageOpen) {
			if (!message.advance()) {
				return false;
			}
			messageOpen = false;
		}
		switch (step) {
			case STEP_ROUND:
				turnCount++;
				orderCount = 0;
				orderIndex = 0;
				groups[0].resetAll();
				groups[1].resetAll();
				groups[0].reset();
				groups[1].reset();
				step = STEP_ACTION;
				break;
			case STEP_ACTION:
				if (groups[0].noneActive() || groups[1].noneActive() || maxTurns > 0 && turnCount > maxTurns) {
					step = STEP_END;
					break;
				}
				if (orderIndex >= orderCount) {
					step = STEP_ROUND_END;
					orderIndex = 0;
					break;
				}
				BattleActor actor = turnOrder[orderIndex++];
				if (actor.isAlive()) {
					running = actor.currentCommand;
					for (int mode = 2; mode <= 3; mode++) {
						if (BattleCommandState.canPerform(mode, actor)) {
							running = BattleBehavior.getBehavior(mode);
							running.clearQueue();
							break;
						}
					}
					begin(actor);
				}
				break;
			case STEP_RUN:
				if (running.runStep()) {
					running.owner.isDirty = false;
					running = null;
					step = afterRun;
				}
				messageOpen = true;
				break;
			case STEP_ROUND_END:
				// poison, one actor per pass, in the round's order
				while (orderIndex < orderCount) {
					BattleActor a = turnOrder[orderIndex++];
					if (a.isAlive() && BattleCommandState.canPerform(5, a)) {
						running = BattleBehavior.getBehavior(5);
						running.clearQueue();
						begin(a);
						afterRun = STEP_ROUND_END;
						return false;
					}
				}
				for (int g = 0; g < 2; g++) {
					groups[g].reinitUnits();
					for (int i = 0; i < groups[g].count; i++) {
						groups[g].getUnit(i).commandSet.tick();
					}
				}
				messageOpen = groups[0].tryHandle(message) || groups[1].tryHandle(message);
				step = STEP_ROUND;
				break;
			default:
				// Ending by the turn limit counts the side with more HP left as the winner.
				if (groups[1].noneActive()) {
					winner = 0;
				} else if (groups[0].noneActive()) {
					winner = 1;
				} else {
					winner = totalHp(groups[0]) >= totalHp(groups[1]) ? 0 : 1;
				}
				BattleState.phase = 3;
				ActorRegistry.setResult(winner);
				// The low arena's scene still waits in its portrait (fid) step and would ask for the
				// battle again: it ends here, and the field walks on. (The other arenas' scenes
				// ended as they asked for the battle.)
				BattleFlow.state = 0;
				handOn();
				return true;
		}
		return false;
	}

	/**
	 * What the battle's end hands on, by the kind buildBattleData was given: the result of a high
	 * arena's battle (2, 6, 7: its arena types 0-2) goes up by flow 47 (sethigharenaresult), a
	 * duel's (9) by flow 377 (setduelresult), each as the query its battle was fetched with and the
	 * result (ActorRegistry.battleResult, 0 the player's win); the high arena's names its arena
	 * type, as its other requests do. The low arena (1) sends no result, and no line says what its
	 * win earns (battlePoint) or what experience a battle gives (Character.addExp): it hands
	 * nothing on.
	 */
	private static void handOn() {
		int result = ActorRegistry.battleResult;
		if (arenaType == 2 || arenaType == 6 || arenaType == 7) {
			requestUrl = ArenaBattle.query + "&arenatype=" + ArenaBattle.arenaType + "&result=" + result;
			DialogManager.setScene(47);
		} else if (arenaType == 9) {
			requestUrl = DuelFlowController.requestUrl + "&result=" + result;
			DialogManager.setScene(377);
		}
	}

	/** Starts running's turn for actor; the opening message shows before its first step. */
	private static void begin(BattleActor actor) {
		running.owner = actor;
		actor.isDirty = true;
		running.prepareTurn();
		messageOpen = true;
		step = STEP_RUN;
		afterRun = STEP_ACTION;
	}

	private static int totalHp(UnitGroup group) {
		int total = 0;
		for (int i = 0; i < group.count; i++) {
			total += group.getUnit(i).currentHp;
		}
		return total;
	}

	public static void draw(Painter painter) {
		for (int g = 1; g >= 0; g--) {
			groups[g].onInput(painter);
			groups[g].onDraw(painter);
			groups[g].onTick(painter);
		}
		if (overlay != null) {
			EffectManager.drawAll(painter);
			EffectManager.drawOverlay(painter);
		}
		BattleMessage.draw(painter);
	}

	// hooks of the running behavior

	/** The card just hit shakes (its phase counts down in tick). */
	public static void setActiveCard(BattleActor actor) {
		activeCard = actor;
		actor.phase = 6;
		actor.flashCounter = 6;
	}

	public static BattleActor getActive() {
		return activeCard;
	}

	public static void clearActiveCard() {
		activeCard = null;
	}

	/** True while a shake, an effect or a sound delay still runs, so the action waits. */
	public static boolean advanceTurn() {
		if (delayFrames > 0) {
			delayFrames--;
			return true;
		}
		if (overlay != null) {
			if (!EffectManager.isFinished()) {
				return true;
			}
			overlay = null;
			EffectManager.release();
		}
		for (int g = 0; g < 2; g++) {
			for (int i = 0; i < groups[g].count; i++) {
				if (groups[g].getUnit(i).phase > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public static void setDelay(int frames) {
		delayFrames = frames;
	}

	public static void setOverlay(EffectManager effect) {
		overlay = effect;
	}

	/** Runs the overlay's first step now so it shows from this frame on. */
	public static void endOverlay() {
		if (overlay != null && EffectManager.effectHeader != null) {
			EffectManager.update();
		}
	}

	/** The arena's damage rate (percent; 0 means none is set). */
	public static int scaleByOwner(int value, BattleActor owner) {
		return damageRate > 0 ? Util.percentOf(value, damageRate) : value;
	}

	/** The arena's rate for the behavior's kind, when the owner's side is the player's. */
	public static int scaleByOwnerAndBehavior(int value, BattleActor owner, BattleBehavior behavior) {
		int kind = behavior.typeA;
		if (owner.isPlayerSide && kind >= 0 && kind < rates.length && rates[kind] > 0) {
			return Util.percentOf(value, rates[kind]);
		}
		return value;
	}
}
