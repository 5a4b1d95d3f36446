/*
 * Scores how well one battle move suits an acting unit. evaluate adds a per-move base weight
 * loaded by loadWeights, a bonus from priorityTable, random jitter and the weight of each rule in
 * the inherited table whose scriptTable script matches. runScript interprets a script as a stream
 * of opcodes: performer tier checks, selections of units around the performer, group and negation
 * markers, and conditions handed to checkCondition with zero, one or two operands. All parser
 * state lives in static fields shared by these methods, so loadWeights must run before evaluate,
 * and evaluations must not overlap.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class ActionRuleEngine implements ParserTable
{
	/**
	 * Unsigned base weights indexed by move index. Null until loadWeights and again after
	 * unloadWeights; evaluate reads it without a null check.
	 */
	private static int[] scoreTable = null;

	/* bonus by [performer spawn slot][action range] */
	private final static int[][] priorityTable = {
		{15, 0,  0},
		{0, 15,  0},
		{0,  0, 15},
		{0,  0,  0},
		{0,  0,  0}
	};

	/* each script starts with
	 * {tier, selection opcode, required count}{condition opcodes ... 0x1ff, -1}
	 */
	private final static int[][] scriptTable =
	{
		{0,0x100,1,0x300,0x1ff,-1},
		{0,0x100,1,0x400,8,0x1ff,-1},
		{0,0x100,1,0x400,9,0x1ff,-1},
		{0,0x100,1,0x400,10,0x1ff,-1},
		{0,0x100,1,0x400,15,0x1ff,-1},
		{0,0x100,1,0x305,0x1ff,-1},
		{0,0x100,1,0x400,22,0x1ff,-1},
		{0,0x100,1,0x201,0x400,29,0x400,28,0x2ff,0x1ff,-1},
		{0,0x100,1,0x400,30,0x1ff,-1},
		{0,0x100,1,0x201,0x400,31,0x400,23,0x2ff,0x1ff,-1},
		{0,0x100,1,0x400,34,0x1ff,-1},
		{0,0x100,1,0x400,35,0x1ff,-1},
		{0,0x100,1,0x203,0x404,5,0x1ff,-1},
		{0,0x100,1,0x401,67,0x1ff,-1},
		{1,0x100,1,0x400,13,0x1ff,-1},
		{1,0x100,1,0x203,0x406,3,0x1ff,-1,0x104,1,0x201,0x400,29,0x400,28,0x2ff,0x1ff,-1},
		{1,0x100,1,0x203,0x406,3,0x1ff,-1,0x104,1,0x201,0x400,30,0x400,42,0x2ff,0x1ff,-1},
		{},
		{1,0x100,1,0x301,0x1ff,-1},
		{1,0x100,1,0x303,0x1ff,-1},
		{1,0x100,1,0x203,0x401,13,0x1ff,-1},
		{2,0x100,1,0x304,0x1ff,-1},
		{2,0x100,1,0x309,0x1ff,-1},
		{2,0x100,1,0x307,0x1ff,-1},
		{2,0x100,1,0x308,0x1ff,-1},
		{2,0x100,1,0x408,1,0x1ff,-1},
		{2,0x100,1,0x408,3,0x1ff,-1},
		{2,0x100,1,0x201,0x500,2,0,0x500,2,2,0x500,2,3,0x500,2,4,0x500,2,6,0x500,2,7,0x2ff,0x1ff,-1},
		{},
		{0,0x103,3,0x401,75,0x1ff,-1},
		{0,0x101,3,0x203,0x400,7,0x1ff,-1},
		{0,0x103,3,0x30e,0x1ff,-1},
		{0,0x103,3,0x310,0x1ff,-1},
		{0,0x103,3,0x400,30,0x1ff,-1},
		{0,0x103,3,0x201,0x400,31,0x400,23,0x2ff,0x1ff,-1},
		{0,0x103,3,0x400,27,0x1ff,-1},
		{0,0x103,3,0x400,26,0x1ff,-1},
		{0,0x103,3,0x202,0x400,1,0x400,2,0x400,3,0x400,4,0x400,5,0x400,6,0x400,8,0x400,9,0x400,10,0x400,11,0x400,12,0x400,13,0x400,14,0x2ff,0x1ff,-1},
		{},
		{1,0x101,2,0x301,0x1ff,-1},
		{0,0x101,2,0x400,7,0x1ff,-1},
		{1,0x103,1,0x203,0x400,23,0x201,0x405,86,0x405,87,0x2ff,0x1ff,-1},
		{2,0x103,1,0x40b,800,0x1ff,-1},
		{2,0x103,1,0x308,0x1ff,-1},
		{2,0x104,1,0x201,0x410,3,0x410,6,0x410,9,0x410,12,0x410,15,0x410,18,0x410,19,0x410,20,0x2ff,0x1ff,-1},
		{2,0x104,1,0x201,0x410,105,0x410,106,0x410,107,0x410,112,0x2ff,0x1ff,-1},
		{2,0x104,1,0x201,0x410,54,0x410,55,0x410,58,0x410,59,0x410,101,0x2ff,0x1ff,-1},
		{2,0x103,1,0x312,0x403,93,0x1ff,-1},
		{2,0x103,1,0x312,0x201,0x403,131,0x400,38,0x2ff,0x1ff,-1},
		{2,0x101,1,0x201,0x403,30,0x403,31,0x403,32,0x403,110,0x403,140,0x2ff,0x400,7,0x1ff,-1},
		{0,0x104,3,0x406,3,0x1ff,-1},
		{0,0x104,3,0x400,2,0x1ff,-1},
		{0,0x104,3,0x400,5,0x1ff,-1},
		{0,0x104,3,0x400,4,0x1ff,-1},
		{0,0x104,3,0x400,3,0x1ff,-1},
		{0,0x104,3,0x400,6,0x1ff,-1},
		{0,0x104,3,0x201,0x400,17,0x400,18,0x400,19,0x400,20,0x400,44,0x400,45,0x2ff,0x1ff,-1},
		{0,0x104,3,0x400,13,0x1ff,-1},
		{0,0x104,3,0x201,0x400,28,0x400,29,0x400,8,0x2ff,0x1ff,-1},
		{0,0x104,3,0x400,9,0x1ff,-1},
		{0,0x104,3,0x400,10,0x1ff,-1},
		{0,0x104,3,0x30f,0x1ff,-1},
		{0,0x104,3,0x311,0x1ff,-1},
		{0,0x104,3,0x203,0x306,0x1ff,-1},
		{0,0x104,3,0x202,0x400,3,0x400,4,0x400,8,0x400,9,0x400,10,0x400,11,0x400,12,0x400,13,0x400,14,0x400,15,0x400,16,0x400,22,0x400,23,0x400,24,0x400,25,0x400,26,0x400,27,0x400,28,0x400,29,0x400,30,0x2ff,0x1ff,-1},
		{0,0x102,2,0x400,7,0x1ff,-1},
		{1,0x104,3,0x201,0x400,2,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,5,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,3,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,4,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,6,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,17,0x400,18,0x400,19,0x400,20,0x400,44,0x400,45,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,13,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x203,0x404,1,0x400,8,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x203,0x404,3,0x400,9,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x203,0x404,2,0x400,10,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x30f,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x311,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x302,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,14,0x406,3,0x2ff,0x1ff,-1},
		{1,0x104,1,0x40e,1,0x1ff,-1},
		{1,0x104,1,0x406,3,0x1ff,-1},
		{1,0x104,3,0x201,0x400,8,0x203,0x404,1,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,9,0x203,0x404,3,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,10,0x203,0x404,2,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,5,0x400,4,0x400,3,0x400,17,0x400,18,0x400,19,0x400,20,0x400,44,0x400,21,0x400,45,0x2ff,0x1ff,-1},
		{1,0x104,3,0x201,0x400,28,0x400,29,0x2ff,0x1ff,-1},
		{1,0x104,3,0x400,30,0x1ff,-1},
		{1,0x104,1,0x400,42,0x1ff,-1},
		{1,0x104,3,0x201,0x400,32,0x400,21,0x2ff,0x1ff,-1},
		{1,0x104,3,0x400,26,0x1ff,-1},
		{1,0x104,3,0x400,27,0x1ff,-1},
		{1,0x104,1,0x400,38,0x1ff,-1},
		{1,0x104,1,0x201,0x400,5,0x400,4,0x400,3,0x400,17,0x400,18,0x400,19,0x400,20,0x400,44,0x400,21,0x400,45,0x2ff,0x1ff,-1},
		{1,0x104,3,0x302,0x1ff,-1},
		{1,0x104,1,0x202,0x400,28,0x400,29,0x406,1,0x2ff,0x1ff,-1},
		{1,0x100,1,0x203,0x401,10,0x1ff,-1,0x101,2,0x203,0x400,7,0x1ff,-1,0x104,1,0x40e,1,0x1ff,-1},
		{2,0x104,1,0x40a,1,0x411,100,0x1ff,-1},
		{2,0x102,2,0x402,100,0x1ff,-1},
		{2,0x104,1,0x411,80,0x1ff,-1},
		{2,0x104,1,0x411,120,0x1ff,-1},
		{2,0x104,1,0x412,90,0x1ff,-1},
		{2,0x104,1,0x411,400,0x1ff,-1},
		{2,0x101,2,0x400,7,0x1ff,-1,0x102,2,0x203,0x400,7,0x1ff,-1},
		{2,0x102,2,0x203,0x400,7,0x1ff,-1},
		{2,0x104,1,0x203,0x400,8,0x201,0x403,3,0x403,6,0x403,9,0x403,12,0x403,15,0x403,18,0x403,19,0x403,20,0x2ff,0x1ff,-1},
		{2,0x104,1,0x203,0x400,9,0x201,0x403,54,0x403,55,0x403,58,0x403,59,0x403,101,0x2ff,0x1ff,-1},
		{2,0x104,1,0x203,0x400,10,0x201,0x403,105,0x403,106,0x403,109,0x2ff,0x1ff,-1},
		{2,0x104,1,0x201,0x403,86,0x403,87,0x403,92,0x403,93,0x403,95,0x403,96,0x403,97,0x2ff,0x1ff,-1},
		{2,0x104,1,0x30b,0x1ff,-1},
		{2,0x104,1,0x30c,0x1ff,-1},
		{2,0x104,1,0x40c,1,0x1ff,-1},
		{2,0x104,1,0x40d,1,0x1ff,-1},
		{2,0x103,1,0x405,92,0x1ff,-1,0x104,1,0x203,0x406,3,0x1ff,-1},
		{2,0x104,1,0x203,0x406,2,0x201,0x403,3,0x403,6,0x403,9,0x403,12,0x403,15,0x403,18,0x403,19,0x403,20,0x403,21,0x403,22,0x403,23,0x403,24,0x403,26,0x403,27,0x403,28,0x403,29,0x403,31,0x403,54,0x403,55,0x403,58,0x403,59,0x403,86,0x403,87,0x403,92,0x403,93,0x403,95,0x403,96,0x403,97,0x403,98,0x403,99,0x403,101,0x403,105,0x403,106,0x403,107,0x403,110,0x403,111,0x403,116,0x403,117,0x403,118,0x403,119,0x403,137,0x403,140,0x2ff,0x1ff,-1},
		{2,0x104,1,0x30d,0x1ff,-1},
		{2,0x104,1,0x200,0x40c,1,0x203,0x40c,0,0x2ff,0x1ff,-1},
		{2,0x104,1,0x200,0x40d,1,0x203,0x40d,0,0x2ff,0x1ff,-1},
		{1,0x100,1,0x203,0x401,67,0x1ff,-1},
		{1,0x100,1,0x203,0x401,50,0x1ff,-1},
		{1,0x100,1,0x203,0x401,33,0x1ff,-1},
		{1,0x100,1,0x203,0x401,25,0x1ff,-1},
		{1,0x100,1,0x203,0x401,10,0x1ff,-1},
		{1,0x103,3,0x203,0x401,67,0x1ff,-1},
		{1,0x103,3,0x203,0x401,50,0x1ff,-1},
		{1,0x103,3,0x203,0x401,33,0x1ff,-1},
		{1,0x103,3,0x203,0x401,25,0x1ff,-1},
		{1,0x103,3,0x203,0x401,10,0x1ff,-1},
		{0,0x103,3,0x401,90,0x1ff,-1},
		{0,0x103,3,0x401,67,0x1ff,-1},
		{3,0x101,2,0x400,7,0x1ff,-1,0x100,1,0x415,5,0x1ff,-1},
		{0,0x100,1,0x400,16,0x1ff,-1},
		{0,0x100,1,0x40f,1,0x1ff,-1},
		{0,0x100,1,0x415,5,0x1ff,-1},
		{0,0x104,3,0x313,0x1ff,-1},
		{0,0x104,3,0x314,0x1ff,-1},
		{0,0x100,1,0x413,5,0x1ff,-1},
		{0,0x100,1,0x203,0x414,5,0x1ff,-1},
		{2,0x103,1,0x403,92,0x1ff,-1,0x104,1,0x203,0x406,3,0x1ff,-1},
		{0,0x104,1,0x40a,1,0x402,100,0x1ff,-1},
		{1,0x103,1,0x203,0x401,67,0x1ff,-1},
		{1,0x103,1,0x203,0x401,50,0x1ff,-1},
		{1,0x103,1,0x203,0x401,33,0x1ff,-1},
		{1,0x103,1,0x203,0x401,25,0x1ff,-1},
		{1,0x103,1,0x203,0x401,10,0x1ff,-1},
		{1,0x101,2,0x203,0x400,7,0x203,0x401,67,0x1ff,-1},
		{1,0x101,2,0x203,0x400,7,0x203,0x401,50,0x1ff,-1},
		{1,0x101,2,0x203,0x400,7,0x203,0x401,33,0x1ff,-1},
		{1,0x101,2,0x203,0x400,7,0x203,0x401,25,0x1ff,-1},
		{1,0x101,2,0x203,0x400,7,0x203,0x401,10,0x1ff,-1},
		{0,0x103,1,0x201,0x400,1,0x400,2,0x400,3,0x400,4,0x400,5,0x400,6,0x400,8,0x400,9,0x400,10,0x400,11,0x400,12,0x400,13,0x400,14,0x2ff,0x1ff,-1},
		{0,0x101,2,0x203,0x400,7,0x201,0x400,1,0x400,2,0x400,3,0x400,4,0x400,5,0x400,6,0x400,8,0x400,9,0x400,10,0x400,11,0x400,12,0x400,13,0x400,14,0x2ff,0x1ff,-1},
		{0,0x101,3,0x203,0x400,7,0x201,0x400,1,0x400,2,0x400,3,0x400,4,0x400,5,0x400,6,0x400,8,0x400,9,0x400,10,0x400,11,0x400,12,0x400,13,0x400,14,0x2ff,0x1ff,-1},
		{1,0x103,1,0x201,0x400,2,0x400,5,0x400,6,0x400,14,0x2ff,0x1ff,-1},
		{2,0x104,1,0x416,400,0x1ff,-1},
		{0,0x104,3,0x201,0x400,4,0x400,5,0x400,6,0x2ff,0x1ff,-1},
		{0,0x101,1,0x400,7,0x1ff,-1},
		{2,0x100,1,0x40f,1,0x315,1,0x1ff,-1},
		{0,0x104,3,0x201,0x400,28,0x400,29,0x302,0x2ff,0x1ff,-1},
		{0,0x104,3,0x201,0x400,28,0x400,29,0x400,4,0x2ff,0x1ff,-1},
		{0,0x104,3,0x201,0x400,28,0x400,29,0x400,13,0x2ff,0x1ff,-1},
		{0,0x104,3,0x201,0x400,28,0x400,29,0x400,3,0x2ff,0x1ff,-1},
		{0,0x104,3,0x201,0x400,28,0x400,29,0x400,48,0x2ff,0x1ff,-1},
		{0,0x104,3,0x201,0x400,28,0x400,29,0x400,50,0x2ff,0x1ff,-1},
		{1,0x100,1,0x40f,5,0x1ff,-1},
		{1,0x100,1,0x40f,4,0x1ff,-1},
		{1,0x100,1,0x40f,3,0x1ff,-1},
		{1,0x100,1,0x40f,2,0x1ff,-1},
		{0,0x104,3,0x400,8,0x1ff,-1},
		{0,0x104,3,0x201,0x400,4,0x400,5,0x2ff,0x1ff,-1},
		{0,0x104,3,0x201,0x400,3,0x400,4,0x400,5,0x400,6,0x2ff,0x1ff,-1},
		{0,0x100,1,0x316,0x1ff,-1}
	};


	/* состояние парсера */
	private static int groupMode = 0;    // режим группы условий (0x200..0x204)
	/* flag bits: 0 - abort script, 1 - condition failed,
	   2 - invert next condition, 3 - OR group matched */
	private static int flags = 0;
	private static BattleActor performer = null;    // текущий игрок, развивающий действие
	private static BattleBehavior behavior = null;    // исполняемое действие
	/**
	 * Holds at most six units, since addToSelection refuses more. Slots past partySize keep units
	 * from earlier selections.
	 */
	private static BattleActor[] selection = new BattleActor[6];    // выборка
	private static int partySize = 0;    // размер выборки
	private static BattleActor target = null;    // текущая цель действия
	private static int targetIndex = 0;    // индекс текущего персонажа
	private static int[] actionScript = null;    // ссылка на паттерн действий
	/**
	 * nextOperand pre-increments this, so after an opcode with operands it rests on the last
	 * operand consumed, and the loop's own increment steps past it.
	 */
	private static int operandIndex = 0;    // индекс операнда в паттерне
	/**
	 * Set to the position of a selection opcode's count operand. Jumping back here, followed by
	 * the loop increment, resumes at the block's first condition.
	 */
	private static int loopStart = 0;    // начало блока условий для следующей цели
	private static int processedCount = 0;    // число обработанных целей
	/**
	 * Capped at partySize when the selection is made, so asking for 3 units from a selection of 2
	 * needs only 2 passes.
	 */
	private static int requiredCount = 0;    // сколько нужно

	/**
	 * Returns 999 unchanged when a living actor with status 43 considers move 140, or one with
	 * status 32 considers move 91. Otherwise it returns the sum. Example: base weight 40, spawn
	 * slot 1 with rarity 1 adds 15, and two matched rules weighing 30 and 10 add 40, giving 95
	 * plus jitter.
	 */
	protected final static int evaluate(BattleActor actor, BattleBehavior move)
	{
		int AIScore = 999;

		int moveId = move.getIndex();

		// Published to the statics first, because runScript and checkCondition read the performer
		// and move from here rather than from parameters.
		performer = actor;
		behavior = move;

		// these two combinations keep the fixed score
		if ((!actor.hasStatus(43) || moveId != 140 || !actor.isAlive()) && (!actor.hasStatus(32) || moveId != 91 || !actor.isAlive()))
		{
			int baseScore = scoreTable[behavior.getIndex()];
			int pl = performer.spawnSlot;
			byte actorPostion = behavior.rarity;
			// A performer in spawn slot 3 gets -99999 for every move except index 0, sinking those
			// moves below any normal score. Otherwise the bonus is 15 when slot and rarity are
			// both 0, both 1 or both 2, and 0 for any other pair. rarity must be 0 to 2 to index a
			// row.
			int moveScore = pl == 3 && behavior.getIndex() != 0 ? -99999 : priorityTable[pl][actorPostion];

			// The move's rule list is read as flat pairs: an even element is a scriptTable index,
			// and the next element is the weight added when that script matches. An odd trailing
			// element is dropped by the halved loop bound.
			int[] albScript = table[behavior.getIndex()];

			int y = 0;

			// groupMode is reset before each script inside this loop because runScript does not
			// reset it. A script that aborts inside a group would otherwise leave its mode for the
			// next one.
			for (int i = 0; i < albScript.length / 2; i++)
			{
				int pred = albScript[i * 2 + 0];
				int prio = albScript[i * 2 + 1];

				// command choice mode
				groupMode = 0x200;

				// run the predicate
				if (runScript(pred))
					y += prio;
			}

			// random jitter
			AIScore = y + (baseScore + moveScore) + Util.randomRange(0, 19);
		}

		return AIScore;
	}

	/**
	 * Reads entry (1, 0) of BattleController.battleBin as one byte per move, for ItemData.count()
	 * moves. Each byte is widened unsigned, so a stored byte 0xC8 becomes 200 rather than -56.
	 */
	public static void loadWeights()
	{
		int i = 0;

		// читать матрицу данных
		byte[] tmp = Util.extractEntry(BattleController.battleBin, 1, 0);

		scoreTable = new int[ItemData.count()];
		while(i < ItemData.count())
		{
			scoreTable[i] = tmp[i] & 0xff;
			i++;
		}
	}

	/*!***************************************************************************
	* \brief
	* checks a condition on the current target and updates the flags
	*****************************************************************************
	*/

	private final static void checkCondition(int DESC, int Col, int tiDesc)
	{
		// Col is the first operand and tiDesc the second; both are 0 for opcodes without operands.
		// c starts false, so every case that breaks out of DESC_NA early reports a failed
		// condition.
		boolean c = false;

		// Once the current target has failed, later conditions are skipped. A pending negation is
		// still cleared so it cannot leak into a later condition.
		if (isFlagSet(1))
		{
			clearFlag(2);
		}
		else
		{
			DESC_NA: switch (DESC)
			{
				// the target cannot use this action
				case 0x300:
					// Side index 0 is used for player-side units and 1 otherwise, the same
					// convention as the other canUse calls here.
					c = !target.canUse(behavior, target.isPlayerSide ? 0 : 1);
					break;
				// the target has exactly 1 hp
				case 0x301:
					c = target.currentHp == 1;
					break;
				// the target has no mp
				case 0x302:
					c = target.currentMp == 0;
					break;
				// the target has the lowest defense on both rows
				case 0x303:
				{
					// Both of the target's rows are scanned, dead units and the target itself
					// excluded. An equal defense does not disqualify, so ties pass.
					UnitGroup[] targets = { target.frontRow, target.backRow };

					for (int i = 0; i < 2; i++)
					{
						for (int j = 0; j < targets[i].count; j++)
						{
							BattleActor backup = targets[i].getUnit(j);

							if (!backup.equals(target) && backup.isAlive() && backup.getEffectiveDefense() < target.getEffectiveDefense())
								break DESC_NA;
						}
					}

					c = true;
					break;
				}
				// no living back row unit exceeds 30% of the target's defense
				case 0x304:

					for (int i = 0; i < target.backRow.count; i++)
					{
						BattleActor b = target.backRow.getUnit(i);

						// Any living back-row unit whose effective defense exceeds
						// percentOf(target defense, 30) fails the check. An empty or all-dead back
						// row passes.
						if (b.isAlive() && Util.percentOf(target.getEffectiveDefense(), 30) < b.getEffectiveDefense())
							break DESC_NA;
					}

					c = true;
					break;

				case 0x305:
					if (BattleActor.matchesPendingCommand(behavior))
						c = true;
					break;
				case 0x306:
					if (behavior.isSpecialMatch(target))
						c = true;
					break;
				// a back row unit can use command 22 with enough mp
				case 0x307:
				{
					UnitGroup backRow = target.backRow;

					for (int i = 0; i < backRow.count; i++)
					{
						BattleActor b = backRow.getUnit(i);
						BattleBehavior DESC2 = b.findCommandById(22);

						// The unit must be alive, own command 22 and be able to use it, and twice
						// its wisdom plus twice its level must reach the target's current hp.
						// Wisdom 10 and level 5 give 30, which covers a target at 30 hp or less.
						if (b.isAlive() && DESC2 != null && b.canUse(DESC2, b.isPlayerSide ? 0 : 1) && b.wisdom * 2 + b.level * 2 >= target.currentHp)
						{
							c = true;
							break;
						}
					}

					break;
				}
				// the target's strength is between 50% and 200% of the lowest back row attack
				case 0x308:
				{
					UnitGroup backRow = target.backRow;
					// Starts at 999, so with no living back-row unit the bounds are computed from
					// 999. Both bounds below are inclusive.
					int lowest = 999;

					for (int i = 0; i < backRow.count; i++)
					{
						BattleActor b = backRow.getUnit(i);

						if (b.isAlive() && b.getEffectiveAttack() < lowest)
							lowest = b.getEffectiveAttack();
					}

					if (Util.percentOf(lowest, 50) <= target.getEffectiveAttack() && target.getEffectiveAttack() <= Util.percentOf(lowest, 200))
						c = true;
					break;
				}
				// this action does more damage than the basic command on some back row unit
				case 0x309:
					// Scans the performer's back row, dead units included, comparing the damage of
					// the performer's first base command with this move on each unit.
					for (int i = 0; i < performer.backRow.count; i++)
					{
						BattleActor b = performer.backRow.getUnit(i);

						if (performer.baseCommands[0].computeDamage(b) < behavior.computeDamage(b))
						{
							c = true;
							break;
						}
					}
					break;
				// average strength of the selection against the front row average
				case 0x30b:
				{
					int counted = 0;
					int total = 0;

					for (int n = 0; n < partySize; n++)
					{
						if (!selection[n].hasStatus(13))
						{
							total += selection[n].getEffectiveAttack();
							counted++;
						}
					}

					// counted guards against division by zero when every unit has status 13. The
					// average uses integer division: a total of 250 over 3 units gives 83, which
					// passes against a front-row average of 41 (82) but not 42 (84).
					if (counted != 0 && performer.frontRow.averageStat(3) * 2 <= total / counted)
						c = true;
					break;
				}
				// highest attack of the selection against the performer's strength
				case 0x30c:
				{
					// With an empty selection highest stays 0, so the check passes only if the
					// performer's attack is 0 or less.
					int highest = 0;

					for (int n = 0; n < partySize; n++)
					{
						if (highest < selection[n].getEffectiveAttack())
							highest = selection[n].getEffectiveAttack();
					}

					if (performer.getEffectiveAttack() * 2 <= highest)
						c = true;
					break;
				}
				case 0x30d:
					if (target.hasStatus(23) && target.getEffectiveAttack() > performer.frontRow.averageStat(3))
						c = true;
					break;
				case 0x30e:
					// This case and the next three match only the exact values 9999 or 1, not
					// ranges.
					if (target.getEffectiveAttack() == 9999)
						c = true;
					break;
				case 0x30f:
					if (target.getEffectiveAttack() == 1)
						c = true;
					break;
				case 0x310:
					if (target.getEffectiveDefense() == 9999)
						c = true;
					break;
				case 0x311:
					if (target.getEffectiveDefense() == 1)
						c = true;
					break;
				case 0x312:
					if (performer != target)
						c = true;
					break;
				case 0x313:
					// Fails only when the target has neither status 28 nor 29 and resists the
					// move's typeB below 3. Any one of those three conditions makes it pass.
					if (!target.hasStatus(28) && !target.hasStatus(29) && target.getResistance(behavior.typeB) < 3)
						break;
					c = true;
					break;
				case 0x314:
					// Like 0x313, but a resistance of 3 or more passes only when the performer is
					// at most 140 faster. With speeds 300 and 150 the gap is 150, so resistance
					// alone fails; status 28 or 29 still passes outright.
					if (!target.hasStatus(28) && !target.hasStatus(29) && (target.getResistance(behavior.typeB) < 3 || performer.speed - target.speed > 140))
						break;
					c = true;
					break;
				case 0x315:
					if (performer.frontRow.countActive() < performer.backRow.countActive())
						c = true;
					break;
				case 0x316:
					if (BattleState.isActive() && BattleFlow.mode != 0 && ArenaBattle.skillBanned != 0)
						c = true;
					else if (BattleState.isBusy() && ArenaBattle.skillBanned != 0)
						c = true;
					break;

				case 0x400:
					// Operand 0x0f is special: instead of testing status 15 on the target, it
					// tests the performer's commandSet.isReadyFlags[1].
					if (Col == 0x0f)
					{
						if (performer.commandSet.isReadyFlags[1])
							c = true;
						break;
					}

					if (target.hasStatus(Col))
						c = true;
					break;

				// hp above the given percent of max hp
				case 0x401:
					// Strictly above, so a target exactly at the threshold fails.
					if (Util.percentOf(target.maxHp, Col) < target.currentHp)
						c = true;
					break;

				case 0x402:
					if (target.isAlive())
					{
						// Dead targets never pass. The move's damage on the target is scaled by
						// the operand percent and must reach the target's current hp.
						int damage = Util.percentOf(behavior.computeDamage(target), Col);

						if (target.currentHp <= damage)
							c = true;
					}
					break;

				case 0x403:
					if (target.findCommandById(Col) != null)
						c = true;
					break;
				case 0x404:
					for (int n = 0; n < target.skills.length; n++)
						if (target.skills[n].getIndex() > 0 && target.skills[n].hasFlag(Col))
						{
							c = true;
							break;
						}
					break;
				// the target is able to use the command
				case 0x405:
				{
					BattleBehavior command = target.findCommandById(Col);

					// Requires the command to exist and to differ from the pending command. The
					// target must lack status 46, not be action-blocked and be able to use the
					// command.
					if (command != null && !target.hasStatus(46) && !target.isActionBlocked() && target.canUse(command, target.isPlayerSide ? 0 : 1) && !BattleActor.matchesPendingCommand(command))
					{
						// Each pair is {status, flag}. Status 8 or 15 blocks commands with flag 1,
						// status 9 blocks flag 3, and status 10 blocks flag 2.
						int[][] additionalLimits = { { 8, 1 }, { 15, 1 }, { 9, 3 }, { 10, 2 } };

						for (int t = 0; t < 4; t++)
							if (target.hasStatus(additionalLimits[t][0]) && command.hasFlag(additionalLimits[t][1]))
								break DESC_NA;
						c = true;
					}

					break;
				}
				case 0x406:
					if (target.getResistance(behavior.typeB) >= Col)
						c = true;
					break;
				case 0x407:
					// Passes on the first resistance index below ItemData.VALUE_21 whose value
					// reaches the operand.
					for (int i = 0; i < ItemData.VALUE_21; i++)
						if (target.getResistance(i) >= Col)
						{
							c = true;
							break;
						}
					break;
				// a back row unit has a flagged skill the target barely resists
				case 0x408:
				{
					UnitGroup backRow = target.backRow;

					for (int i = 0; i < backRow.count; i++)
					{
						BattleActor b = backRow.getUnit(i);

						if (b.isAlive())
						{
							for (int j = 0; j < b.skills.length; j++)
							{
								ItemData itemData = b.skills[j];
								byte tt = itemData.typeB;

								// The typeB >= 0 test keeps negative skill types out of
								// getResistance. The first hit with resistance below 2 ends the
								// whole case.
								if (itemData.hasFlag(Col) && tt >= 0 && target.getResistance(tt) < 2)
								{
									c = true;
									break DESC_NA;
								}
							}
						}
					}

					break;
				}
				case 0x40a:
					if (performer.backRow.countActive() == Col)
						c = true;
					// Setting targetIndex to partySize makes this one check for the whole
					// selection. At the block's 0x1ff, the next ++targetIndex runs past the
					// selection, so a failure, or a required count above 1, aborts the script
					// instead of trying other units. 0x40b, 0x40c, 0x40d, 0x40e and 0x416 do the
					// same.
					targetIndex = partySize;
					break;
				// some back row unit can finish off some front row unit with its basic command
				case 0x40b:
					// The labelled break stops at the first living attacker whose first base
					// command, scaled by the operand percent, reaches some living defender's hp.
					outer: for (int i = 0; i < performer.backRow.count; i++)
					{
						BattleActor attacker = performer.backRow.getUnit(i);

						for (int j = 0; j < performer.frontRow.count; j++)
						{
							BattleActor defender = performer.frontRow.getUnit(j);

							if (attacker.isAlive() && defender.isAlive())
							{
								int damage = Util.percentOf(attacker.baseCommands[0].computeDamage(defender), Col);

								if (defender.currentHp <= damage)
								{
									c = true;
									break outer;
								}
							}
						}
					}
					targetIndex = partySize;
					break;
				case 0x40c:
					// The operand picks the back-row stat index, Col + 2, which is compared
					// against twice the front row's averageStat(0).
					if (performer.frontRow.averageStat(0) * 2 <= performer.backRow.averageStat(Col + 2))
						c = true;
					targetIndex = partySize;
					break;
				case 0x40d:
					if (performer.frontRow.averageStat(Col + 4) < performer.backRow.averageStat(Col + 4))
						c = true;
					targetIndex = partySize;
					break;
				case 0x40e:
				{
					int total = 0;

					for (int n = 0; n < partySize; n++)
						total += selection[n].getResistance(behavior.typeB);

					// Compares the average resistance with the operand without dividing. Three
					// units resisting 0, 1 and 2 total 3, which passes for operand 1 (limit 3) and
					// fails for operand 0. An empty selection totals 0 and passes.
					if (total <= partySize * Col)
						c = true;
					targetIndex = partySize;
					break;
				}
				case 0x40f:
					// Strictly below: operand 5 passes while getTurnCount() returns 4 or less.
					if (BattleController.getTurnCount() < Col)
						c = true;
					break;
				case 0x410:
				{
					ItemData command = target.findCommandById(Col);

					if (command != null)
					{
						UnitGroup backRow = target.backRow;

						for (int i = 0; i < backRow.count; i++)
						{
							if (backRow.getUnit(i).isAlive() && backRow.getUnit(i).getResistance(command.typeB) <= 1)
							{
								c = true;
								break;
							}
						}
					}
					break;
				}
				case 0x411:
					if (target.isAlive())
					{
						// Same shape as 0x402, but the damage comes from the performer's first
						// base command instead of the evaluated move.
						int damage = Util.percentOf(performer.baseCommands[0].computeDamage(target), Col);

						if (target.currentHp <= damage)
							c = true;
					}
					break;
				case 0x412:
					// Dead targets fail. The hp threshold is the operand percent of the
					// performer's effective attack, inclusive.
					if (target.isAlive() && target.currentHp <= Util.percentOf(performer.getEffectiveAttack(), Col))
						c = true;
					break;
				// no flagged skill is affordable after paying for this action
				case 0x413:
				{
					// Example: 20 mp and a move price of 8 leave 12, so any flagged skill with
					// index above 0 costing 12 or less makes the check fail.
					int remainingMp = target.currentMp - behavior.price;

					for (int i = 0; i < target.skills.length; i++)
					{
						ItemData itemData = target.skills[i];

						if (itemData.getIndex() > 0 && itemData.hasFlag(Col) && itemData.price <= remainingMp)
							break DESC_NA;
					}

					c = true;
					break;
				}
				// a flagged skill of the target hits a weak back row unit
				case 0x414:
				{
					UnitGroup backRow = target.backRow;

					for (int i = 0; i < target.skills.length; i++)
					{
						ItemData itemData = target.skills[i];
						boolean found = false;

						if (itemData.getIndex() > 0 && itemData.hasFlag(Col))
						{
							for (int j = 0; j < backRow.count; j++)
							{
								if (backRow.getUnit(j).isAlive() && backRow.getUnit(j).getResistance(itemData.typeB) < 3)
								{
									found = true;
									break;
								}
							}
						}

						if (found)
						{
							c = true;
							break;
						}
					}
					break;
				}
				case 0x415:
					// Reads the performer's hp, not the target's; the operand is an inclusive
					// ceiling.
					if (performer.currentHp <= Col)
						c = true;
					break;
				// total defense bonus of the selection
				case 0x416:
				{
					int total = 0;

					for (int n = 0; n < partySize; n++)
						total += selection[n].getEffectiveDefense() - selection[n].baseDefense;

					if (total >= Col)
						c = true;
					targetIndex = partySize;
					break;
				}

				case 0x500:
					if (target.getResistance(tiDesc) >= Col)
						c = true;
					break;
				default:
					// Unknown opcodes return before the flag logic. They count as neither pass nor
					// fail and leave any pending negation in place.
					return;
			}

			// инверс флагов и значений
			if (isFlagSet(2))
			{
				c = !c;
				clearFlag(2);
			}
			// Mode 0x202 negates every condition in the group, so under the AND handling below
			// each one must be false. A 0x203 inside such a group cancels out.
			if (groupMode == 0x202)
				c = !c;

			// In OR mode a false result does nothing and a true one sets bit 3, which 0x2ff
			// checks. In every other mode, including 0x204, a false result marks the current
			// target failed.
			if (groupMode == 0x201)
			{
				if (c)
					setFlag(3);
			}
			else if (!c)
			{
				setFlag(1);
			}
		}
	}

	/**
	 * Interprets scriptTable[scriptId] and returns true unless the script aborted. Each block is a
	 * selection opcode with a required count, conditions run on one selected unit at a time, and
	 * 0x1ff closing the block. An empty script runs nothing and returns true.
	 */
	private static final boolean runScript(int scriptId)
	{
		boolean result;

		try
		{
			result = true;
			flags = 0;
			actionScript = scriptTable[scriptId];
			operandIndex = 0;
			loopStart = 0;

			while (operandIndex < actionScript.length && !isFlagSet(0))
			{
				int op = actionScript[operandIndex];

				// Opcode ranges fix the operand count: below 0x100 tier checks, then block
				// opcodes, group markers, and conditions with no, one or two operands. Values from
				// 0x600 up are skipped.
				if (op < 0x100)
				{
					// tier requirements of the performer
					switch (op)
					{
						// Tier opcode 0 aborts only tier-0 performers, 1 requires tier 2 or above,
						// and 2 requires exactly tier 3. Any other value, such as 3, imposes
						// nothing.
						case 0:
							if (performer.getTier() == 0)
								setFlag(0);
							break;
						case 1:
							if (performer.getTier() < 2)
								setFlag(0);
							break;
						case 2:
							if (performer.getTier() != 3)
								setFlag(0);
							break;
						default:
							break;
					}
				}
				else if (op < 0x200)
				{
					// For 0x1ff this consumes the -1 that follows it, so the -1 is never run as an
					// opcode.
					int count = nextOperand();

					if (op == 0x1ff)
					{
						// end of a block: move to the next selected unit
						if (!isFlagSet(1))
							processedCount++;

						// A failed target adds nothing. While fewer than requiredCount units have
						// passed, the next unit is tried from the block's start with the failure
						// and OR bits cleared; running out of units aborts the script. Example:
						// count 3 over four units where the second fails passes after the fourth.
						if (processedCount < requiredCount)
						{
							if (++targetIndex < partySize)
							{
								target = selection[targetIndex];
								operandIndex = loopStart;
								clearFlag(3);
								clearFlag(1);
							}
							else
							{
								setFlag(0);
							}
						}
					}
					else
					{
						// Each block rebuilds the selection. 0x100 selects the performer, 0x101
						// and 0x102 select whole rows including dead units, and 0x103 and 0x104
						// select only the living units of those rows.
						partySize = 0;

						switch (op)
						{
							case 0x100:
								addToSelection(performer, true);
								break;
							case 0x101:
								addGroupToSelection(performer.frontRow, true);
								break;
							case 0x102:
								addGroupToSelection(performer.backRow, true);
								break;
							case 0x103:
								addGroupToSelection(performer.frontRow, false);
								break;
							case 0x104:
								addGroupToSelection(performer.backRow, false);
								break;
							default:
								break;
						}

						target = selection[0];
						targetIndex = 0;
						processedCount = 0;
						requiredCount = count;
						// With an empty selection requiredCount becomes 0, so that block's 0x1ff
						// cannot abort the script.
						if (count > partySize)
							requiredCount = partySize;
						loopStart = operandIndex;
					}
				}
				else if (op < 0x300)
				{
					switch (op)
					{
						case 0x200:
						case 0x201:
						case 0x202:
						case 0x204:
							groupMode = op;
							break;
						case 0x203:
							setFlag(2);
							break;
						case 0x2ff:
							// Closing an OR group with no true member fails the current target.
							// Every group then falls back to the plain AND mode 0x200.
							if (groupMode == 0x201 && !isFlagSet(3))
								setFlag(1);
							groupMode = 0x200;
							break;
						default:
							break;
					}
				}
				else if (op < 0x400)
				{
					checkCondition(op, 0, 0);
				}
				else if (op < 0x500)
				{
					checkCondition(op, nextOperand(), 0);
				}
				else if (op < 0x600)
				{
					// Java evaluates arguments left to right, so the first following element
					// becomes Col and the second tiDesc; {0x500, 2, 0} asks for resistance index 0
					// of at least 2.
					checkCondition(op, nextOperand(), nextOperand());
				}

				operandIndex++;
			}

			if (isFlagSet(0))
				result = false;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			// Any out-of-range index during the run, such as a scriptId past scriptTable or an
			// operand read past a script's end, makes the script count as not matched.
			result = false;
		}

		return result;
	}

	/**
	 * Returns false only when all six slots are taken. A dead unit skipped because includeDead is
	 * false still returns true.
	 */
	private static final boolean addToSelection(BattleActor actor, boolean includeDead)
	{
		boolean added = true;

		if (partySize < selection.length)
		{
			if (includeDead || actor.isAlive())
				selection[partySize++] = actor;
		}
		else
		{
			added = false;
		}

		return added;
	}

	/**
	 * The add happens in the loop's update step, so the test of added stops at the first unit that
	 * did not fit. The result is false only when the selection filled up.
	 */
	private static final boolean addGroupToSelection(UnitGroup unitGroup, boolean includeDead)
	{
		boolean added = true;
		int i = 0;

		for (; i < unitGroup.count && added; added = addToSelection(unitGroup.getUnit(i), includeDead), i++) {}

		return added;
	}

	/**
	 * After this, evaluate cannot run until loadWeights reloads the weights.
	 */
	public static void unloadWeights()
	{
		scoreTable = null;
	}

	private static final void setFlag(int index)
	{
		flags |= 1 << index;                    // установка бита
	}

	/**
	 * Reading past the script's end throws the ArrayIndexOutOfBoundsException that runScript turns
	 * into false.
	 */
	private static final int nextOperand()
	{
		return actionScript[++operandIndex];
	}

	private static final void clearFlag(int index)
	{
		flags &= ~(1 << index);                 // очистка бита
	}

	private static final boolean isFlagSet(int index)
	{
		return (flags & 1 << index) != 0;
	}
}
