package com.valvirio.android_googleplay.field;

import app.game.Painter;
import app.game.Sprite;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * One combatant of a battle, built from a Monster record of the stage's group: group 0 is the
 * player's side (MonsterCard), group 1 the other side (ThumbnailCell). frontRow is the actor's own
 * group and backRow the opposing one. Status effects are turn counters indexed by status id.
 */
abstract class BattleActor {

	/** Any actor of the running battle; Countdown reaches both sides through its rows. */
	static BattleActor actorQueue = null;
	/** A command sealed by a target (BattleBehavior.trySkillAction); its id fails from then on. */
	private static BattleBehavior pendingCommand = null;

	static final int STATUS_COUNT = 64;
	/** Marks that stay until cleared: fallen (7), revived (46) and 51. */
	private static final int[] lastingStatuses = { 7, 46, 51 };
	/** Statuses that cost the actor its turn (the ones prepareTurn reports instead of acting). */
	private static final int[] moveStatuses = { 5, 3, 17, 18, 19, 20, 44, 45 };

	// Status ids shown on the card's bottom line, in the order of its labels: poison, heavy
	// poison, sleep, confusion, paralysis, curse, seal and blind.
	int[] commandIds = { 1, 2, 5, 6, 3, 10, 8, 13 };
	int actionIndex = -1;

	String name;
	String shortName;
	String monsterName;
	int kind;
	int element;
	int grade;
	int level;
	int serial;
	int slotIndex;
	int column;
	int spawnSlot;
	int displayIndex;
	boolean isPlayerSide;

	int currentHp;
	int currentMp;
	int maxHp;
	int maxMp;
	int attack;
	int guard;
	int speed;
	int wisdom;
	int fame;
	int baseAttack;
	int baseDefense;
	int[] recentIds = { -1, -1, -1, -1, -1 };
	int[] learnBits = new int[32];
	private final int[] resistances = new int[ItemData.VALUE_21];

	UnitGroup frontRow;
	UnitGroup backRow;
	BattleActor partnerActor;

	BattleBehavior[] skills;
	int commandCount;
	int[][] commandDefs;
	BattleBehavior[] commands = new BattleBehavior[1];
	BattleBehavior[] baseCommands = new BattleBehavior[1];
	BattleBehavior currentCommand;
	Countdown commandSet = new Countdown();

	private final int[] statusTurns = new int[STATUS_COUNT];
	private int attackMod;
	private int defenseMod;
	boolean isCharging;
	boolean isDefending;
	boolean isDirty;
	boolean hasExtraFlag;

	Sprite sprite;
	int imageIndex = -1;
	int gridX;
	int gridY;
	int phase;
	int flashCounter;

	protected BattleActor(int slot, Monster monster, boolean playerSide, int group) {
		slotIndex = slot;
		column = slot;
		spawnSlot = slot;
		isPlayerSide = playerSide;
		// the card frame's colour, rgb(240, 240, 232)
		displayIndex = 0xfff0f0e8;
		serial = (group << 8) | slot;
		name = monster.name;
		shortName = monster.name;
		monsterName = monster.name;
		element = monster.getElement();
		kind = monster.getRank();
		grade = monster.getRank();
		level = monster.count;
		maxHp = currentHp = monster.hp;
		maxMp = currentMp = monster.mpCost;
		attack = baseAttack = monster.attack;
		guard = baseDefense = monster.defense;
		wisdom = monster.magic;
		speed = monster.agility;
		fame = monster.luck;
		// stats holds the record's skill ids; 0 is an empty slot.
		int n = 0;
		for (int i = 0; i < monster.stats.length; i++) {
			if (monster.stats[i] > 0) {
				n++;
			}
		}
		skills = new BattleBehavior[n];
		commandDefs = new int[n][];
		for (int i = 0; i < monster.stats.length; i++) {
			if (monster.stats[i] > 0) {
				skills[commandCount] = BattleBehavior.create(monster.stats[i], this);
				// a RecordTable condition row that always holds: kind 2, condition 0, weight 100
				commandDefs[commandCount] = new int[] { commandCount, 2, 0, 0, monster.stats[i], 100, 0 };
				commandCount++;
			}
		}
		baseCommands[0] = BattleBehavior.create(0, this);
		commands[0] = baseCommands[0];
		currentCommand = baseCommands[0];
	}

	/**
	 * Takes what the Monster record can't hold from the combatant record (BattleController):
	 * level, HP, stats and the twenty 2-bit resistances. The record holds no MP (its six shorts are
	 * experience, HP, attack, defense, agility and wisdom, as the team upload writes them), so MP
	 * takes the wisdom value.
	 */
	protected final void loadRecord(short[] r) {
		kind = r[0];
		level = r[18];
		maxHp = currentHp = r[4];
		attack = baseAttack = r[5];
		guard = baseDefense = r[6];
		speed = r[7];
		wisdom = r[8];
		maxMp = currentMp = r[8];
		for (int i = 0; i < resistances.length; i++) {
			resistances[i] = r[13 + i / 4] >> i % 4 * 2 & 3;
		}
	}

	/** Builds the actor for member memberId of group groupId (0 the player's, 1 the other side). */
	protected static BattleActor createActor(int groupId, int memberId, Monster monster) {
		if (monster == null) {
			return null;
		}
		return groupId == 0 ? new MonsterCard(memberId, monster) : new ThumbnailCell(memberId, monster);
	}

	protected static BattleBehavior getCurrentActor() {
		return pendingCommand;
	}

	protected static void applyCommand(BattleBehavior command) {
		pendingCommand = command;
	}

	protected static boolean matchesPendingCommand(BattleBehavior command) {
		return pendingCommand != null && command != null && pendingCommand.getIndex() == command.getIndex();
	}

	protected abstract void prepareActions();

	protected abstract void applyActionEffect(Painter painter);

	protected abstract void onTurnEnd(Painter painter);

	protected abstract void onTurnStart(Painter painter);

	protected final void setPosition(int x, int y) {
		gridX = x;
		gridY = y;
	}

	protected final void setFormation(UnitGroup own, UnitGroup other) {
		frontRow = own;
		backRow = other;
		prepareActions();
	}

	protected final boolean equals(BattleActor other) {
		return other != null && serial == other.serial;
	}

	protected final boolean isAlive() {
		return currentHp > 0;
	}

	protected final boolean isDead() {
		return currentHp <= 0;
	}

	/** Fallen, and not already brought back once (status 46 marks a revived actor). */
	protected final boolean isRevivable() {
		return isDead() && !hasStatus(46);
	}

	protected final boolean isImageVisible() {
		return !hasStatus(7);
	}

	protected final void damage(int amount) {
		currentHp = Math.max(currentHp - amount, 0);
	}

	protected final void heal(int amount) {
		currentHp = Math.min(currentHp + amount, maxHp);
	}

	// status effects

	protected final boolean hasStatus(int id) {
		return id >= 0 && id < STATUS_COUNT && statusTurns[id] != 0;
	}

	/** A status lasts three rounds; setting it again renews it. */
	protected final void setStatus(int id) {
		if (id >= 0 && id < STATUS_COUNT) {
			statusTurns[id] = 3;
		}
		refreshActionIndex();
	}

	protected final void clearStatus(int id) {
		if (id >= 0 && id < STATUS_COUNT) {
			statusTurns[id] = 0;
		}
		refreshActionIndex();
	}

	protected final void resetStatuses() {
		for (int i = 0; i < STATUS_COUNT; i++) {
			statusTurns[i] = 0;
		}
		isCharging = false;
		refreshActionIndex();
	}

	/** Counts every timed status down at the end of a round. */
	protected final void updateStatusTimers() {
		for (int i = 0; i < STATUS_COUNT; i++) {
			if (statusTurns[i] > 0 && !isLasting(i)) {
				statusTurns[i]--;
			}
		}
		refreshActionIndex();
	}

	private static boolean isLasting(int id) {
		for (int i = 0; i < lastingStatuses.length; i++) {
			if (lastingStatuses[i] == id) {
				return true;
			}
		}
		return false;
	}

	private void refreshActionIndex() {
		actionIndex = -1;
		for (int i = 0; i < commandIds.length; i++) {
			if (hasStatus(commandIds[i])) {
				actionIndex = i;
				break;
			}
		}
		imageIndex = actionIndex;
	}

	protected final boolean hasMoveStatus() {
		for (int i = 0; i < moveStatuses.length; i++) {
			if (hasStatus(moveStatuses[i])) {
				return true;
			}
		}
		return false;
	}

	protected final boolean isActionBlocked() {
		return hasMoveStatus() || isCharging;
	}

	protected final boolean isResistant() {
		return hasMoveStatus();
	}

	/** The resistance level 0..3 to a Resist type; -1 for no type (a skill without element). */
	protected final int getResistance(int type) {
		return type >= 0 && type < resistances.length ? resistances[type] : -1;
	}

	// stat changes: effective attack and defense stay between 1 and twice their base

	protected final int changeAttack(int delta) {
		int old = attackMod;
		attackMod = Math.max(1 - attack, Math.min(attack, attackMod + delta));
		return attackMod - old;
	}

	protected final int changeDefense(int delta) {
		int old = defenseMod;
		defenseMod = Math.max(1 - guard, Math.min(guard, defenseMod + delta));
		return defenseMod - old;
	}

	/** 1 resets the attack change and 3 the defense change. */
	protected final void resetStat(int stat) {
		if (stat == 1) {
			attackMod = 0;
		} else if (stat == 3) {
			defenseMod = 0;
		}
	}

	protected final void resetAllStatMods() {
		attackMod = 0;
		defenseMod = 0;
	}

	/** Clears the raised changes only; lowered ones stay. */
	protected final void resetBuffs() {
		if (attackMod > 0) {
			attackMod = 0;
		}
		if (defenseMod > 0) {
			defenseMod = 0;
		}
	}

	protected final int getEffectiveAttack() {
		return attack + attackMod;
	}

	protected final int getEffectiveDefense() {
		return guard + defenseMod;
	}

	/** 0..3 by fame: below 100, 300 and 600 (as Character.rankTier). */
	protected final int getTier() {
		return fame < 100 ? 0 : fame < 300 ? 1 : fame < 600 ? 2 : 3;
	}

	/** Percent of a plain attack's damage against an actor of the given kind, low and high. */
	protected final int[] computeDamageRangeFor(int targetKind) {
		int rate = 100 + MapData.getLayerValueH(isPlayerSide ? 0 : 1, kind, targetKind);
		return new int[] { rate, rate };
	}

	/** The hit rate's scale (percent) and bonus: blindness (13) halves it. */
	protected final int[] computeDamageRange(BattleBehavior behavior) {
		return new int[] { hasStatus(13) ? 50 : 100, 0 };
	}

	// commands

	protected final boolean canUse(BattleBehavior command, int side) {
		int cost = command.price;
		if (cost < 0) {
			return currentMp > 0;
		}
		return currentMp >= Math.max(cost - MapData.getLayerValueG(side, kind, command.getIndex()), 0);
	}

	/** Pays the command's MP; false (and MP unchanged) when the actor can't. */
	protected final boolean tryUseCommand(BattleBehavior command, int side) {
		if (!canUse(command, side)) {
			return false;
		}
		int cost = command.price;
		if (cost < 0) {
			currentMp = 0;
		} else {
			currentMp -= Math.max(cost - MapData.getLayerValueG(side, kind, command.getIndex()), 0);
		}
		return true;
	}

	protected final BattleBehavior findCommandById(int id) {
		for (int i = 0; i < commandCount; i++) {
			if (skills[i] != null && skills[i].getIndex() == id) {
				return skills[i];
			}
		}
		return null;
	}

	/** Has a skill that targets the whole other side (target kind 3). */
	protected final boolean hasCommandOfType3() {
		for (int i = 0; i < commandCount; i++) {
			if (skills[i] != null && skills[i].typeA == 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks this turn's command: every affordable skill and the plain attack are scored by the
	 * AI rules (ActionRuleEngine) and the best one is taken.
	 */
	protected final void refreshCommand() {
		BattleBehavior best = baseCommands[0];
		best.updatePriority();
		for (int i = 0; i < commandCount; i++) {
			BattleBehavior skill = skills[i];
			if (skill == null || !canUse(skill, isPlayerSide ? 0 : 1)) {
				continue;
			}
			skill.updatePriority();
			if (skill.comparePriority(best) > 0) {
				best = skill;
			}
		}
		currentCommand = best;
		commands[0] = best;
	}

	/** Lets the chosen command pick its targets (CardSelector for single targets). */
	protected final void selectCommand() {
		currentCommand.owner = this;
		currentCommand.buildTargetsA();
	}

	protected final void selectActiveCommand() {
		if (isAlive()) {
			refreshCommand();
			selectCommand();
		}
	}

	protected final void executeCurrentCommand() {
		if (isAlive()) {
			BattleController.queueTurn(this);
		}
	}

	/** Back to rest at the start of a round. */
	protected final void insertIntoQueue() {
		isDefending = false;
		isDirty = false;
		phase = 0;
		flashCounter = 0;
	}

	/** Reports a timed effect that ran out (Countdown); true when a message page was set. */
	protected final boolean dispatchStatusAction(BattleMessage message) {
		return commandSet.consume(message);
	}

	/** Row condition 2 (RecordTable): this ally is down to a quarter of its HP. */
	protected final boolean meetsFrontCondition() {
		return isAlive() && currentHp <= Util.percentOf(maxHp, 25);
	}

	/** Row condition 3 (RecordTable): this opponent can't act this round. */
	protected final boolean meetsBackCondition() {
		return isAlive() && hasMoveStatus();
	}

	/** One frame of the card's own animation: the shake and the flash count down. */
	protected final void tick() {
		if (phase > 0) {
			phase--;
		}
		if (flashCounter > 0) {
			flashCounter--;
		}
	}
}
