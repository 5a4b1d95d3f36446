/*
 * Holds the battle actors created for one group slot and applies group-wide steps to them. Only
 * the first count entries of units are valid, because actors that could not be created are
 * skipped. Most methods loop over those units in index order. selectTarget picks one random usable
 * skill per unit and then one among those, while averageStat and countActive look only at living
 * units.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;

final class UnitGroup {
	MonsterGroup table;
	public BattleActor[] units;
	int count;

	// Picks a random usable skill for each unit, then a random one among those units.
	public final BattleBehavior selectTarget() {
		final BattleBehavior[] array = new BattleBehavior[this.count];
		int n = 0;
		BattleBehavior behavior2 = null;
		for (int i = 0; i < this.count; ++i) {
			final BattleActor battleActor = this.units[i];
			// Each row pairs a command index with the value resolveCondition returned for it; only
			// the first n2 rows are filled.
			final int[][] array2 = new int[battleActor.commandCount][2];
			int n2 = 0;
			for (int j = 0; j < battleActor.commandCount; ++j) {
				// A command counts only if its skill exists, its initialFlag is positive and
				// resolveCondition gives a non-negative first value.
				if (battleActor.skills[j] != null && 0 < battleActor.skills[j].initialFlag) {
					final int[] resolveCondition = RecordTable
							.resolveCondition(battleActor.commandDefs[j],
									battleActor,
									false, false);
					if (-1 < resolveCondition[0]) {
						array2[n2][0] = j;
						array2[n2][1] = resolveCondition[0];
						++n2;
					}
				}
			}
			BattleBehavior behavior = null;
			if (0 != n2) {
				final int n3 = n2 - 1;
				final int randomBetween = Util.randomRange(0, n3);
				final int n4 = array2[randomBetween][1];
				final int n5 = array2[randomBetween][0];
				final BattleBehavior skill = battleActor.skills[n5];
				// The chosen skill's priority is overwritten with its resolved value before it is
				// offered.
				skill.priority = n4;
				behavior = skill;
			}
			behavior2 = behavior;
			if (behavior == null) {
				continue;
			}
			array[n] = behavior;
			++n;
		}
		if (0 != n) {
			final BattleBehavior[] array3 = array;
			final int n6 = n - 1;
			return array3[Util.randomRange(0, n6)];
		}
		// This is reached only when no unit produced a skill, so the result is null.
		return behavior2;
	}

	public final void updateAll() {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].tick();
		}
	}

	protected final void onInput(final Painter painter) {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].applyActionEffect(painter);
		}
	}

	protected final void onTick(final Painter painter) {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].onTurnEnd(painter);
		}
	}

	protected final void onDraw(final Painter painter) {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].onTurnStart(painter);
		}
	}

	protected final int countActive() {
		int n = 0;
		for (int i = 0; i < this.count; ++i) {
			if (this.units[i].isAlive()) {
				++n;
			}
		}
		return n;
	}

	protected final boolean noneActive() {
		for (int i = 0; i < this.count; ++i) {
			if (this.units[i].isAlive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops at the first unit whose dispatchStatusAction returns true.
	 */
	protected final boolean tryHandle(BattleMessage battleMessage) {
		boolean b = false;
		for (int i = 0; i < this.count; ++i) {
			if (this.units[i].dispatchStatusAction(battleMessage)) {
				b = true;
				break;
			}
		}
		return b;
	}

	protected final void resetAll() {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].insertIntoQueue();
		}
	}

	protected final void reinitUnits() {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].isCharging = false;
			this.units[i].clearStatus(42);
			this.units[i].clearStatus(38);
			this.units[i].clearStatus(37);
			this.units[i].clearStatus(39);
			this.units[i].clearStatus(40);
			this.units[i].clearStatus(41);
			// Status 33 is cleared only after updateStatusTimers runs.
			this.units[i].updateStatusTimers();
			this.units[i].clearStatus(33);
		}
	}

	protected final void reset() {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].selectActiveCommand();
			this.units[i].executeCurrentCommand();
		}
	}

	protected final void setLevel(final int mode) {
		this.table.mode = mode;
	}

	protected final void attachTo(final UnitGroup unitGroup) {
		for (int i = 0; i < this.count; ++i) {
			this.units[i].setFormation(this, unitGroup);
		}
	}

	protected final BattleActor getUnit(final int index) {
		// Indexes at or past count return null, even when the units array is longer.
		if (index < 0 || this.count <= index) {
			return null;
		}
		return this.units[index];
	}

	protected final int averageStat(final int n) {
		int n2 = 0;
		int n3 = 0;
		for (int i = 0; i < this.count; ++i) {
			final BattleActor battleActor = this.units[i];
			if (!battleActor.isAlive()) {
				continue;
			}
			++n3;
			// Stat codes 0 and 1 both use attack. Unknown codes still count the living unit but
			// add nothing, so they average to 0.
			switch (n) {
			default: {
				continue;
			}
			case 0:
			case 1: {
				n2 += battleActor.attack;
				continue;
			}
			case 2: {
				n2 += battleActor.guard;
				continue;
			}
			case 3: {
				n2 += battleActor.getEffectiveAttack();
				continue;
			}
			case 4: {
				n2 += battleActor.speed;
				continue;
			}
			case 5: {
				n2 += battleActor.getEffectiveDefense();
				continue;
			}
			}
		}
		int n4 = 0;
		// Integer division truncates; for example, two living units with attack 10 and 15 give 12.
		// No living units give 0.
		if (n3 != 0) {
			n4 = n2 / n3;
		}
		return n4;
	}

	protected UnitGroup(final int groupId) {
		this.table = null;
		this.units = null;
		this.count = 0;
		this.table = BattleState.getSlot(groupId);
		this.units = new BattleActor[this.table.memberCount];
		this.count = 0;
		for (int memberID = 0; memberID < this.table.memberCount; ++memberID) {
			int n;
			// Member ids 0 to 2 use their own member entry; ids from 3 up all reuse entry 0.
			if (memberID >= 0 && 3 > memberID) {
				n = memberID;
			} else {
				n = 0;
			}
			final BattleActor actor = BattleActor.createActor(groupId, memberID, this.table.members[n]);
			// A null actor is skipped, so count can end below memberCount.
			if (null != actor) {
				this.units[this.count++] = actor;
			}
		}
	}
}
