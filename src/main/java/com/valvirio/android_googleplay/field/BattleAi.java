/*
 * Overrides the hooks of BattleBehavior for each action id, which is read once from getIndex() and
 * held in actionId. The prepare hooks reset per-turn state such as stance, skipFlag, hasPriority
 * and randomBonus. buildTargetsA/B/C, nextCommand and tryForcedAction decide whom the action hits
 * and how often. chooseAction resolves the effect and returns an outcome code, and resetRange sets
 * rangeMin and rangeMax for the current act. tryCounterMove applies follow-up effects for ids 0
 * and 82 to 84, using the hasPriority flag that chooseAction set.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

/**
 * Each override switches on actionId and hands any id it does not list to the superclass, so an id
 * added to one switch keeps the base behavior in every other hook.
 */
final class BattleAi extends BattleBehavior {
	
	// Per-skill damage formula settings used by resetRange().
	private int statMultiplier = 0;
	private int statBase = 0;
	private int statSpread = 0;
	/**
	 * Extra-hit cap for 66 and 67. The prepare hooks roll it, nextCommand compares it with
	 * actCount, and tryForcedAction sets it to 0 when its coin flip fails.
	 */
	private int randomBonus = 0;
	
	// Gates the result message in tryCounterMove; set by chooseAction on a hit.
	private boolean hasPriority = false;

	// Action ID of this skill.
	private final int actionId = getIndex();
	
	/**
	 * Field initializers run after super(itemData), so actionId already holds getIndex() when the
	 * switch below reads it.
	 */
	protected BattleAi(ItemData itemData) {
		super(itemData);
		// Each skill configures: statMultiplier (damage per level), statBase (flat damage),
		// statSpread (percent variance around the base damage).
		switch (actionId) {
			// These two ids scale with level alone: at level 10 the base is 2 * 10 + 0 = 20, and a
			// spread of 0 makes rangeMin and rangeMax both percentOf(20, 100).
			case 66:
			case 67:
				statMultiplier = 2;
				statBase = 0;
				statSpread = 0;
				break;
			case 60:
			case 61:
			case 62:
				// (actionId, multiplier, base, spread)
				int[][] settings = {
						{ 60, 3, 10, 15 },
						{ 61, 2, 30, 10 },
						{ 62, 2, 20, 10 }
				};
				
				// Copies the row whose first entry matches. For 60 at level 10, resetRange then
				// computes base 3 * 10 + 10 = 40 and range percentOf(40, 85) to percentOf(40,
				// 115).
				for (int i = 0; i < 3; i++) {
					if (getIndex() == settings[i][0]) {
						statMultiplier = settings[i][1];
						statBase = settings[i][2];
						statSpread = settings[i][3];
						break;
					}
				}
				break;
		}
	}
	
	// Rolls how many extra random targets this skill may hit.
	private final void rollRandomBonus() {
		// Id 66 draws randomBonus from randomRange(1, 4) and 67 from randomRange(1, 8). Any other
		// id leaves the previous value unchanged.
		int[][] ranges = {
				{ 66, 1, 4 },
				{ 67, 1, 8 }
		};
		
		for (int i = 0; i < 2; i++) {
			if (getIndex() == ranges[i][0]) {
				randomBonus = Util.randomRange(ranges[i][1], ranges[i][2]);
				break;
			}
		}
	}
	
	// Damage range from the user's attack power against the target's defense.
	private void applyBaseDamage() {
		// Passes the owner's effective attack and the target's effective defense to setLayout.
		// Several resetRange cases then call adjustRange on the result.
		BattleActor owner = this.owner;
		int targetGrade = target.grade;
		setLayout(owner.getEffectiveAttack(), target.getEffectiveDefense());
	}
	
	// Same as applyBaseDamage(), with both inputs scaled by the given percentages.
	private void applyScaledDamage(int selfPercent, int targetPercent) {
		BattleActor owner = this.owner;
		int targetGrade = target.grade;
		// For example, (50, 100) halves only the attack input, as id 87 does, and (100, 50) halves
		// only the defense input, as ids 72 to 81 do against an isSpecialMatch target.
		setLayout(Util.percentOf(owner.getEffectiveAttack(), selfPercent), Util.percentOf(target.getEffectiveDefense(), targetPercent));
	}
	
	@Override
	protected final void tryCounterMove() {
		switch (actionId) {
			case 82:
			case 83:
			case 84:
				super.tryCounterMove();
				
				skipFlag = false;
				
				if (hasPriority && !isCurrentIndex()) {
					int result = performStatusRoll();

					if (result == 16 || result == 17) {
						// A status result of 16 always uses code 15, and id 83 uses 15 for either
						// result. For example, id 82 with result 17 passes 17, while id 83 with
						// result 17 passes 15.
						int messageId = getActionCode(result == 16 || actionId == 83 ? 15 : result, owner.isPlayerSide);
						queueAction(messageId, 5);
					}
				}
				
				break;
			case 0:
				// The element slot selects the follow-up. Slot 2 skips the base hook when the
				// target already has status 3, and slot 7 skips it when the target has status 4.
				int actionType = super.pickElementSlot();
				
				if ((actionType != 2 || !target.hasStatus(3)) && (actionType != 7 || !target.hasStatus(4)))
					super.tryCounterMove();

				skipFlag = false;
				
				// MP drain is still attempted while blocked.
				if (actionType != 5) {
					// Setting -1 cancels every follow-up below. Slot 5 never reaches this check,
					// so the drain can still run.
					if (isImmuneStatus())
						actionType = -1;
				}
				
				if (hasPriority && !isCurrentIndex() && actionType != -1) {
					// Chooses between the paired message ids by which side the owner is on.
					boolean spawned = owner.isPlayerSide;
					
					switch (actionType) {
						case 3: {
							// Lowers attack by a third of the target's guard, at least 1. Guard 10
							// gives 3, and guard 2 gives 0, which becomes 1.
							int amount = target.guard / 3;
							if (amount == 0) amount = 1;

							int change = target.changeAttack(-amount);
							
							// A zero change means nothing was applied, so no status is set and no
							// message is queued.
							if (change != 0) {
								setCurrentTarget(change);
								target.setStatus(11);
								queueAction(spawned ? 174 : 175, 5);
							}
							
							break;
						}
						case 4: {
							// Same pattern using speed and defense. Speed 9 lowers defense by 3.
							int amount = target.speed / 3;
							if (amount == 0) amount = 1;

							int change = target.changeDefense(-amount);
							
							if (change != 0) {
								setCurrentTarget(change);
								target.setStatus(12);
								queueAction(spawned ? 177 : 178, 5);
							}
							
							break;
						}
						case 5: {
							// Fame 250 gives base (2 + 1) * 10 = 30 and a drain between 27 and 33.
							int base = ((owner.fame / 100) + 1) * 10;
							int drain = base + Util.randomRange(-(base / 10), base / 10);
							
							int resistLevel = target.getResistance(typeB);
							// Resistance levels 0 to 3 map to 100, 80, 45 and 0 percent. At level
							// 3 the roll can never succeed, so the drain becomes 0. The level
							// indexes the array directly, so it must stay within 0 to 3.
							if (!Util.rollPercent(Util.percentOf(100, new int[] { 100, 80, 45, 0 }[resistLevel])))
								drain = 0;
							
							// Caps the drain at the target's remaining MP, so the target never
							// goes below 0.
							if (target.currentMp - drain < 0)
								drain = target.currentMp;

							if (drain != 0) {
								// The caster cannot gain more than its max MP.
								int gain = owner.currentMp + drain > owner.maxMp ? owner.maxMp - owner.currentMp : drain;

								// The target always loses the full drain, even when the caster's
								// gain is capped. For example, with the caster at 45 of 50 MP and
								// a drain of 10, the target loses 10 and the caster gains 5.
								target.currentMp -= drain;
								owner.currentMp = gain + owner.currentMp;
								
								setCurrentTarget(drain);
								queueAction(spawned ? 181 : 182, 5);
							}
							
							break;
						}
						// Slot 11 sets status 45 with no roll, and slot 12 does nothing.
						case 11:
							target.setStatus(45);
							queueAction(103, 5);
							break;
						case 12:
							break;
						default: {
							// Maps each remaining slot to a status id for tryApplyStatus. Only a
							// result of 16 or 17 queues a message, and any other result exits
							// through the break below.
							int statusResult = 0;
							
							switch (actionType) {
								case 0:
									statusResult = tryApplyStatus(7);
									break;
								case 1:
									statusResult = tryApplyStatus(13);
									break;
								case 2:
									statusResult = tryApplyStatus(3);
									break;
								case 6:
									statusResult = tryApplyStatus(8);
									break;
								case 7:
									statusResult = tryApplyStatus(4);
									break;
								case 8:
									statusResult = tryApplyStatus(1);
									break;
								case 9:
									statusResult = tryApplyStatus(5);
									break;
								case 10:
									statusResult = tryApplyStatus(6);
									break;
								default:
									break;
							}
							
							if (statusResult != 16 && statusResult != 17)
								break;
							
							int messageId;
							
							switch (actionType) {
								case 0:
									messageId = 235;
									break;
								case 1:
									messageId = 186;
									break;
								case 2:
									messageId = spawned ? 138 : 139;
									break;
								case 6:
									messageId = spawned ? 179 : 180;
									break;
								case 7:
									messageId = spawned ? 183 : 184;
									break;
								case 8:
									messageId = 140;
									break;
								case 9:
									messageId = 142;
									break;
								case 10:
									messageId = 143;
									break;
								default:
									messageId = -1;
									break;
							}
							
							queueAction(messageId, 5);
							break;
						}
					}
				}
				
				break;
			default:
				super.tryCounterMove();
				break;
		}
	}
	
	@Override
	protected final boolean isUnavailable(BattleActor actor) {
		switch (actionId) {
			case 30:
			case 31:	
				return actor != null ? actor.isAlive() : true;
			case 32:
			case 110:
				return actor.equals(owner);
			case 140:
				return false;
			default:
				return super.isUnavailable(actor);
		}
	}
	
	@Override
	protected final void onBegin() {
		switch (actionId) {
			case 158:
			case 95:
				owner.setStatus(33);
				break;
			default:
				super.onBegin();
				break;
		}
	}
	
	@Override
	protected final int adjustBonus(int gauge) {
		switch (actionId) {
			case 154:
			case 90:
				return -100;
			case 85:
			case 151:
				return gauge + 3000;
			default:
				return super.adjustBonus(gauge);
		}
	}
	
	@Override
	protected final void buildTargetsA() {
		switch (actionId) {
			// The same five ids share this body in buildTargetsB() and queueAction(), so keep the
			// three in step.
			case 87:
			case 152:
			case 160:
			case 66:
			case 67:
				BattleActor user = owner;
				// Replaces the base targets with one random living unit from owner.backRow.
				// nextCommand adds any further hits.
				clearQueue();
				
				addCommand(pickAliveUnit(user.backRow));
				break;
			default:
				super.buildTargetsA();
				break;
		}
	}
	
	@Override
	protected final void buildTargetsB() {
		switch (actionId) {
			case 87:
			case 152:
			case 160:
			case 66:
			case 67:
				BattleActor user = owner;
				clearQueue();
				
				addCommand(pickAliveUnit(user.backRow));
				break;
			default:
				super.buildTargetsB();
				break;
		}
	}
	
	@Override
	protected final void buildTargetsC() {
		switch (actionId) {
			case 87:
			case 152:
			case 160:	
			case 66:
			case 67:
				BattleActor user = owner;
				clearQueue();
				
				addCommand(pickAliveUnit(user.backRow));
				break;
			default:
				super.buildTargetsC();
				break;
		}
	}

	@Override
	protected final BattleActor nextCommand() {
		BattleActor selected = null;
		
		if (targetIndex == queueCursor + 1 && !isCurrentIndex()) {
			selected = super.nextCommand();
		} else {
			// Skill-specific targeting.
			switch (actionId) {
				// These ids leave the switch and use the shared base pick and stance logic below.
				case 21:
				case 32:
				case 96:
				case 97:
				case 110:
					break;
				case 66:
				case 67:
					// Extra hits on random targets, up to the rolled count.
					if (actCount < randomBonus) {
						selected = pickAliveUnit(owner.backRow);
						addCommand(selected);
					}
					
					return selected;
				case 86: {
					BattleActor first = getCommand(0);
					
					// Hits the first target only while it is alive, on actCount 0 and 1.
					if (first != null && first.isAlive() && actCount < 2) {
						addCommand(first);
						selected = first;
					}
					
					return selected;
				}
				case 87:
				case 152:
					// Up to five hits (actCount 0 to 4). 160 below allows three.
					if (actCount < 5) {
						selected = pickAliveUnit(owner.backRow);
						addCommand(selected);
					}
					
					return selected;
				// Ids 94 and 157 use the shared logic only while flag 1 is clear. Once it is set,
				// they return null.
				case 94:
				case 157:
					if (!isFlagSet(1)) {
						break;
					}
					
					return selected;
				case 160:
					if (actCount < 3) {
						selected = pickAliveUnit(owner.backRow);
						addCommand(selected);
					}
					
					return selected;
				default:
					return super.nextCommand();
			}
			
			// chosen can be null here. For ids other than 21, a null pick while stance is 0 falls
			// back to the user.
			BattleActor chosen = super.nextCommand();
			BattleActor user = owner;
			
			// stance moves from 0 to 1 only when 21 picks the user or the user becomes the
			// fallback target. From 1 it moves to 2. The onSelect, onConfirm and onCancel hooks
			// reset it to 0.
			if (stance == 0) {
				if (getIndex() == 21) {
					if (chosen == user) {
						stance = 1;
					}
				} else if (chosen == null) {
					// Fall back to the user itself.
					addCommand(user);
					
					stance = 1;
					
					chosen = user;
				}
			} else if (stance == 1) {
				stance++;
			}
			
			// For 94, 157, 96 and 97, returns null instead of the user when isCurrentIndex() holds
			// and the user is alive and the only active unit in its frontRow.
			selected = isCurrentIndex()
					&& (getIndex() == 94 || getIndex() == 157 || getIndex() == 96 || getIndex() == 97)
					&& chosen == user && user.frontRow.countActive() == 1 && user.isAlive()
					? null : chosen;
		}
		
		return selected;
	}
	
	@Override
	protected final boolean tryForcedAction() {
		// On the first act only, ids 66 and 67 flip a coin. Heads sends code 3 and carries on with
		// the base hook. Tails queues code 18, sets randomBonus to 0 so nextCommand adds no extra
		// hits, and returns true.
		if ((getIndex() == 66 || getIndex() == 67) && actCount == 0) {
			int outcome;
			if (Util.rollPercent(50)) {
				outcome = 3;
			} else {
				outcome = 18;
				randomBonus = 0;
			}
			
			int messageId = getActionCode(outcome, owner.isPlayerSide);
			if (outcome != 3) {
				queueAction(messageId, 1);
				return true;
			}
			
			sendRequest(messageId);
		}
		
		return super.tryForcedAction();
	}

	@Override
	protected final void prepareTurn() {
		switch (actionId) {
			case 82:
			case 83:
			case 84:
				super.prepareTurn();
				
				// skipFlag is set here and cleared again in tryCounterMove(). hasPriority stays
				// false until chooseAction() rolls 16.
				skipFlag = true;
				hasPriority = false;
				break;
			case 66:
			case 67:
				super.prepareTurn();
				// Rolls a new hit count on every turn, so each use gets a fresh randomBonus.
				rollRandomBonus();
				break;
			case 22:
				super.prepareTurn();
				break;
			case 21:
				// Falls through, so 21 also resets stance and calls the base hook.
				addCommand(owner);
				// fall through
			case 32:
			case 94:
			case 96:
			case 97:
			case 110:
			case 157:
				// Resets stance for the shared nextCommand logic, then continues to the base hook.
				stance = 0;
				// fall through
			default:
				super.prepareTurn();
				break;
		}
	}
	
	@Override
	protected final void prepareRetry() {
		switch (actionId) {
			case 82:
			case 83:
			case 84:
				super.prepareRetry();
				
				skipFlag = true;
				hasPriority = false;
				break;
			case 66:
			case 67:
				super.prepareRetry();
				rollRandomBonus();
				break;
			case 22:
				super.prepareRetry();
				break;
			case 21:
				// Id 21 queues the owner before resetting stance, as prepareTurn does.
				addCommand(owner);
				// fall through
			case 32:
			case 94:
			case 96:
			case 97:
			case 110:
			case 157:
				stance = 0;
				// fall through
			default:
				super.prepareRetry();
				break;
		}
	}
	
	@Override
	protected final void prepareSkip() {
		switch (actionId) {
		case 82:
		case 83:
		case 84:
			super.prepareSkip();
			
			skipFlag = true;
			hasPriority = false;
			break;
		case 66:
		case 67:
			super.prepareSkip();
			rollRandomBonus();
			break;
		case 22:
			super.prepareSkip();
			break;
		case 21:
			addCommand(owner);
			// fall through
		case 32:
		case 94:
		case 96:
		case 97:
		case 110:
		case 157:
			stance = 0;
			// fall through
		default:
			super.prepareSkip();
			break;
	}
	}
	
	@Override
	protected final int chooseAction() {
		int result = 0;
		
		choose:
		switch (actionId) {
			case 0:
			case 82:
			case 83:
			case 84: {
				int roll = performAttack();
				
				// hasPriority gates the result message in tryCounterMove().
				hasPriority = roll == 16;
				// tryCounterMove reads hasPriority later, so a roll other than 16 turns its
				// follow-up off.
				result = roll;
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 22:
			case 23:
			case 24:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
			case 87:
			case 88:
			case 90:
			case 91:
			case 93:
			case 95:
			case 98:
			case 99:
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 149:
			case 150:
			case 151:
			case 152:
			case 153:
			case 154:
			case 156:
			case 158:
			case 160:
			case 161:
				result = performAttack();
				break;
			case 19:
			case 20:
			case 33:
			case 34:
			case 35:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 50:
			case 51:
			case 89:
			case 105:
			case 106:
			case 107:
			case 108:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 130:
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 159: {
				BattleActor user = owner;
				BattleActor foe = target;
				// Starts at 16, so ids 116, 118 and 119 report 16 without any roll.
				int outcome = 16;
				
				switch (getIndex()) {
					case 116:
						// Clears statuses 1 to 6 and 8 to 14, skipping 7, then resets stats 1 and
						// 3.
						for (int i = 1; i < 7; i++) {
							foe.clearStatus(i);
						}
						for (int i = 8; i < 15; i++) {
							foe.clearStatus(i);
						}
						foe.resetStat(1);
						foe.resetStat(3);
						break;
					case 118:
						foe.clearStatus(3);
						foe.clearStatus(4);
						for (int i = 8; i < 17; i++) {
							foe.clearStatus(i);
						}
						for (int i = 22; i < 31; i++) {
							foe.clearStatus(i);
						}
						foe.resetBuffs();
						break;
					case 119:
						// Same cleanup as 118, applied to everyone on both sides.
						clearQueue();
						for (int i = 0; i < user.frontRow.count; i++) {
							user.frontRow.getUnit(i).clearStatus(3);
							user.frontRow.getUnit(i).clearStatus(4);
							for (int j = 8; j < 17; j++) {
								user.frontRow.getUnit(i).clearStatus(j);
							}
							for (int j = 22; j < 31; j++) {
								user.frontRow.getUnit(i).clearStatus(j);
							}
							user.frontRow.getUnit(i).resetBuffs();
							user.frontRow.getUnit(i).resetStatuses();
						}
						for (int i = 0; i < user.backRow.count; i++) {
							user.backRow.getUnit(i).clearStatus(3);
							user.backRow.getUnit(i).clearStatus(4);
							for (int j = 8; j < 17; j++) {
								user.backRow.getUnit(i).clearStatus(j);
							}
							for (int j = 22; j < 31; j++) {
								user.backRow.getUnit(i).clearStatus(j);
							}
							user.backRow.getUnit(i).resetBuffs();
							user.backRow.getUnit(i).resetStatuses();
						}
						break;
					case 133:
						// Records the target as the user's partner and sets status 40. The outcome
						// is 0 rather than 16.
						user.partnerActor = foe;
						user.setStatus(40);
						outcome = 0;
						break;
					case 134:
						user.setStatus(41);
						outcome = 0;
						break;
					default:
						outcome = performStatusRoll();
						break;
				}
				
				result = outcome;
				break;
			}
			case 21:
				// tryRecover with 50 is used here and as the fallback for 32 and 110.
				result = tryRecover(50, isCurrentIndex());
				break;
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 111:
			case 139:
				result = performHeal();
				break;
			case 30:
			case 31: {
				// Id 30 calls tryHeal(50, 50) and id 31 calls tryHeal(100, 100). The result is
				// returned directly, bypassing the shared return.
				int[][] chances = {
					{ 30, 50, 50 },
					{ 31, 100, 100 },
				};
				
				for (int i = 0; i < 2; i++) {
					if (getIndex() == chances[i][0])
						return tryHeal(chances[i][1], chances[i][2]);
				}
				
				return 20;
			}
			case 32:
			case 110:
				// When isCurrentIndex() is false, a dead target gets tryHeal(100, 100) and result
				// 7, and a living one gets performHeal and result 6.
				if (!isCurrentIndex()) {
					if (target.isDead()) {
						tryHeal(100, 100);
						result = 7;
						break;
					}
					
					performHeal();
					result = 6;
					break;
				}
				
				result = tryRecover(50, isCurrentIndex());
				break;
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 117: {
				// A single roll at computeHitRate decides whether any change is applied.
				int rate = computeHitRate();
				BattleActor foe = target;
				int skill = getIndex();
				int outcome;
				
				if (Util.rollPercent(rate)) {
					int amount;
					
					switch (skill) {
						case 36:
						case 38:
							// Guard 9 gives a change of 4 for ids 36 and 38 and 3 for ids 37 and
							// 39. Any amount of 0 is raised to 1 below.
							amount = foe.guard / 2;
							break;
						case 37:
						case 39:
							amount = foe.guard / 3;
							break;
						case 40:
						case 42:
							amount = foe.speed / 2;
							break;
						case 41:
						case 43:
							amount = foe.speed / 3;
							break;
						case 117: {
							BattleActor user = owner;
							
							// Lowers attack by guard / 3 and defense by speed / 3, sending a
							// message for each change that lands. It then sets status 13 and
							// leaves through choose, so result stays 0 and the setCurrentTarget
							// below is skipped.
							int attackChange = foe.changeAttack(-(foe.guard / 3));
							setCurrentTarget(attackChange);
							
							if (attackChange != 0) {
								foe.setStatus(11);
								sendRequest(getActionCode(3, user.isPlayerSide));
							}
							
							int defenseChange = foe.changeDefense(-(foe.speed / 3));
							setCurrentTarget(defenseChange);
							
							if (defenseChange != 0) {
								foe.setStatus(12);
								sendRequest(getActionCode(4, user.isPlayerSide));
							}
							
							foe.setStatus(13);
							sendRequest(232);
							
							break choose;
						}
						default:
							amount = 0;
							break;
					}
					
					if (amount == 0)
						amount = 1;
					
					int statusId;
					
					switch (skill) {
						case 36:
						case 37:
							statusId = 24;
							result = foe.changeAttack(amount);
							break;
						case 38:
						case 39:
							statusId = 11;
							result = foe.changeAttack(-amount);
							break;
						case 40:
						case 41:
							statusId = 25;
							result = foe.changeDefense(amount);
							break;
						case 42:
						case 43:
							statusId = 12;
							result = foe.changeDefense(-amount);
							break;
						default:
							statusId = 0;
							break;
					}
					
					// result holds the applied change here. A nonzero change sets the matching
					// status and gives outcome 16.
					if (result != 0) {
						foe.setStatus(statusId);
						outcome = 16;
					} else {
						outcome = 20;
					}
				} else {
					// On a miss, id 117 sends its failure message and exits the outer switch with
					// result 0.
					if (skill == 117) {
						sendRequest(getActionCode(20, owner.isPlayerSide));
						break;
					}
					
					outcome = 20;
				}
				
				// Passes the change to setCurrentTarget before result is replaced by the outcome
				// code.
				setCurrentTarget(result);
				result = outcome;
				break;
			}
			case 49:
			case 109: {
				BattleActor user = owner;
				BattleActor foe = target;
				int amount;
				
				switch (getIndex()) {
					case 49: {
						// Exits with result 0 when the user has status 8 and flag 1 is set. Id 109
						// does the same with status 10 and flag 2.
						if (user.hasStatus(8) && hasFlag(1)) {
							break choose;
						}
						
						// Same formula as the drain in tryCounterMove(): fame 250 gives bounds 27
						// and 33.
						int base = (user.fame / 100 + 1) * 10;
						amount = base + Util.randomRange(-(base / 10), base / 10);
						break;
					}
					case 109:
						if (user.hasStatus(10) && hasFlag(2)) {
							break choose;
						}
						
						// Level 20 gives an MP drain of 25.
						amount = user.level + 5;
						break;
					default:
						amount = 0;
						break;
				}
				
				int[] resistRates = { 100, 80, 45, 0 };
				int resistLevel = foe.getResistance(typeB);
				// For id 49, target status 27 lowers the rate by 20 points and status 14 raises it
				// by 20. At resistance level 1, status 14 gives percentOf(100, 100).
				int hitRate = actionId == 49
						? foe.hasStatus(27) ? Util.percentOf(100, resistRates[resistLevel] - 20)
								: foe.hasStatus(14) ? Util.percentOf(100, resistRates[resistLevel] + 20)
										: Util.percentOf(100, resistRates[resistLevel])
						: Util.percentOf(100, resistRates[resistLevel]);
				
				int[] bonus = user.computeDamageRange(this);
				int chance = Util.percentOf(hitRate + bonus[1], bonus[0]);
				
				// A failed roll leaves result at 0, so no MP moves and the outcome is 20.
				if (Util.rollPercent(MapData.getLayerValueF(user.isPlayerSide ? 0 : 1, user.grade, getIndex()) + chance)) {
					result = amount;
				}

				if (foe.currentMp - result < 0)
					result = foe.currentMp;

				// The caster cannot gain more than its max MP.
				int gain = user != foe && user.currentMp + result > user.maxMp ? user.maxMp - user.currentMp : result;

				foe.currentMp -= result;
				user.currentMp = gain + user.currentMp;
				setCurrentTarget(result);
				
				if (result > 0) {
					result = 16;
					break;
				}
				
				result = 20;
				break;
			}
			case 66:
			case 67:
				result = performAttack();
				
				// Ids 66 and 67 change 16 to 4 and 20 to 19, and pass other codes through.
				switch (result) {
					case 16:
						result = 4;
						break;
					case 20:
						result = 19;
						break;
					default:
						break;
				}
				
				break;
			case 92:
			case 155:
				result = 20;
				
				// Attacks only against a resistant target or on a 30% roll; otherwise the outcome
				// stays 20.
				if (target.isResistant() || Util.rollPercent(30)) {
					result = performAttack();
				}
				
				break;
			case 94:
			case 157:
				result = performAttack();
				
				// The second hit, at actCount 1, reports 12 instead of 16.
				if (1 == actCount && result == 16)
					result = 12;
				
				break;
			case 96:
				result = performAttack();
				
				if (isCurrentIndex() && result == 16)
					result = 12;
				
				break;
			case 97: {
				BattleActor foe = target;
				
				// With isCurrentIndex() true and the target at 1 HP or less, recovers fully and
				// reports 11 without attacking.
				if (isCurrentIndex() && foe.currentHp <= 1) {
					tryRecover(100, isCurrentIndex());
					result = 11;
					break;
				}
				
				result = performAttack();
				
				if (isCurrentIndex())
					result = 12;
				
				break;
			}
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
				result = performStatusRoll();
				
				// Turns a failure into 26 when the target is resistant or a followUp exists that
				// is not pending.
				if (result == 20 && (target.isResistant() || (!followUpPending && followUp != null)))
					result = 26;
				
				break;
			case 140: {
				BattleActor user = owner;
				BattleActor foe = target;

				// Works in two phases. The first call clears the queue, sets status 43 and returns
				// -1. A later call with status 43 revives the target with 7 or heals it with 6.
				if (user.hasStatus(43)) {
					if (foe.isDead()) {
						tryHeal(100, 100);
						result = 7;
					} else {
						performHeal();
						result = 6;
					}
					
					// Clear the charge once no further slot follows.
					if ((queueCursor < commandQueue.length - 1 ? commandQueue[queueCursor + 1] : null) == null)
						user.clearStatus(43);
					
					break;
				}
				
				clearQueue();
				user.setStatus(43);
				result = -1;
				break;
			}
			default:
				result = super.chooseAction();
				break;
		}
		
		return result;
	}
	
	@Override
	protected final int defaultRange() {
		switch (actionId) {
			default:
				return super.defaultRange();
		}
	}

	@Override
	protected final void resetRange() {
		if (isCurrentIndex()) {
			// A disabled action deals exactly accumulated.
			rangeMin = accumulated;
			rangeMax = accumulated;

			return;
		}
			
		switch (actionId) {
			case 0:
			case 68:
			case 69:
			case 70:
			case 71:
			case 82:
			case 83:
			case 84:
			case 91:
				applyBaseDamage();
				break;
			case 22: {
				// Wisdom 30 and level 20 give a base of 60 + 40 = 100, for a range of
				// percentOf(100, 90) to percentOf(100, 110).
				int base = (owner.wisdom << 1) + (owner.level << 1);
				rangeMin = Util.percentOf(base, 90);
				rangeMax = Util.percentOf(base, 110);
				break;
			}
			case 32:
			case 110:
				rangeMin = 999;
				rangeMax = 999;
				break;
			case 60:
			case 61:
			case 62:
			case 66:
			case 67: {
				// Id 61 at level 10 gives base 2 * 10 + 30 = 50 with spread 10, for a range of
				// percentOf(50, 90) to percentOf(50, 110).
				int base = owner.level * statMultiplier + statBase;
				rangeMin = Util.percentOf(base, 100 - statSpread);
				rangeMax = Util.percentOf(base, statSpread + 100);
				break;
			}
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
				if (isSpecialMatch(target)) {
					applyScaledDamage(100, 50);
					break;
				}
				
				applyBaseDamage();
				break;
			case 85:
				applyBaseDamage();
				adjustRange(80);
				break;
			case 86:
				applyScaledDamage(75, 100);
				break;
			case 87:
				applyScaledDamage(50, 100);
				break;
			case 88:
				applyBaseDamage();
				// actCount must be 0 to 2 to index this table. 153 below has the same rule.
				adjustRange(new int[] { 56, 42, 28 }[actCount]);
				break;
			case 90:
				applyBaseDamage();
				adjustRange(150);
				break;
			case 92:
				setRangeFromAttack();
				break;
			case 93:
				setRangeFromAttack();
				break;
			case 94: {
				// The first hit uses base damage scaled by 200 and clears skipFlag. Later hits
				// deal 25% of the static BattleBehavior.currentTarget, the last value passed to
				// setCurrentTarget, with a minimum of 1: 80 gives 20. These later hits set
				// skipFlag.
				if (actCount == 0) {
					skipFlag = false;
					applyBaseDamage();
					adjustRange(200);
					break;
				}
				
				int amount = Util.percentOf(BattleBehavior.currentTarget, 25);
				if (amount <= 0) amount = 1;
				
				skipFlag = true;
				rangeMin = amount;
				rangeMax = amount;
				break;
			}
			case 95:
				applyBaseDamage();
				adjustRange(200);
				break;
			case 96: {
				// 80% of the target's current HP plus 1. HP 50 gives percentOf(50, 80) + 1.
				int amount = Util.percentOf(target.currentHp, 80) + 1;
				
				skipFlag = isCurrentIndex();
				rangeMin = amount;
				rangeMax = amount;
				break;
			}
			case 97: {
				// Leaves the target at 1 HP: HP 30 gives 29. HP 1 gives 0, which is raised to 1.
				int amount = target.currentHp - 1;
				
				if (amount == 0)
					amount = 1;

				skipFlag = isCurrentIndex();
				rangeMin = amount;
				rangeMax = amount;
				break;
			}
			case 98: {
				// A target of grade 7 takes the base range scaled by 150; any other grade uses
				// 100.
				int rate = target.grade == 7 ? 150 : 100;
				
				super.resetRange();
				adjustRange(rate);
				break;
			}
			case 140: {
				BattleActor foe = target;
				// Deals exactly the target's max HP.
				rangeMin = foe.maxHp;
				rangeMax = foe.maxHp;
				break;
			}
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 149:
			case 150:
				if (isSpecialMatch(target)) {
					applyScaledDamage(100, 45);
					break;
				}
				
				applyBaseDamage();
				break;
			case 151:
				applyBaseDamage();
				adjustRange(85);
				break;
			case 152:
				applyScaledDamage(55, 100);
				break;
			case 153:
				applyBaseDamage();
				// actCount indexes this table, so it must stay within 0 to 2, as for id 88.
				adjustRange(new int[] { 60, 45, 30 }[actCount]);
				break;
			case 154:
				applyBaseDamage();
				adjustRange(160);
				break;
			case 155:
				setRangeFromDefense();
				break;
			case 156:
				setRangeFromDefense();
				break;
			case 157: {
				// Same two-stage rule as id 94, but the first hit is scaled by 210.
				if (actCount == 0) {
					skipFlag = false;
					applyBaseDamage();
					adjustRange(210);
					break;
				}
				
				int amount = Util.percentOf(BattleBehavior.currentTarget, 25);
				if (amount <= 0) amount = 1;
				
				skipFlag = true;
				rangeMin = amount;
				rangeMax = amount;
				break;
			}
			case 158:
				applyBaseDamage();
				adjustRange(210);
				break;
			case 160:
				applyScaledDamage(80, 100);
				break;
			default:
				super.resetRange();
				break;
		}
	}
}
