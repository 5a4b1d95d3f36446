/*
 * Picks one unit from the acting unit's back or front row as the object of a battle behavior,
 * using filter and tie-keeping passes chosen by the behavior's command id. selectFor and
 * selectWith store the actor and behavior in static fields. pickCard then rebuilds the shared
 * candidate Vector from the row, maps the command id to a groupTable row, and runs that row's
 * sequence of removeWithFlag, remove and sortBy passes, each of which shrinks the same Vector in
 * place. If the passes leave nothing, the unfiltered row is rebuilt, and one survivor is then
 * drawn at random. Because all working state is static, calls must not overlap or nest, and the
 * fields keep the last call's values afterwards.
 */
package com.valvirio.android_googleplay.field;

import java.util.Vector;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * All members are static, so the class works as one shared selector whose state is replaced on
 * every select call.
 */
final class CardSelector
{
	// command ids grouped by targeting strategy; the row index picks the case in pickCard
	private static final int[][] groupTable = new int[][] {
		{ 0, 85, 151, 86, 90, 154, 91, 94, 157, 95, 158, 161 },
		{ 1, 2, 3, },
		{ 19 },
		{ 22 },
		{ 25, 26, 27 },
		{ 30, 31 },
		{ 33 },
		{ 36 },
		{ 38 },
		{ 40 },
		{ 42 },
		{ 47 },
		{ 49, 109 },
		{ 60, 64 },
		{ 68, 69, 70, 71, 99 },
		{ 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, },
		{ 82 },
		{ 83 },
		{ 84 },
		{ 96, 97 },
		{ 117 },
		{ 122, 124, 126, },
		{ 123, },
		{ 128 },
		{ 129 },
		{ 133 },
		{ 92, 155, },
	};
	
	/**
	 * Working list shared by every pass; each remove or sortBy method deletes from it in place, so
	 * the order in which pickCard calls them changes the result.
	 */
	private static Vector candidates;
	/**
	 * Unit the pick is made for; its rows supply the candidates, and removeOverLimit and case 1
	 * compare against its baseAttack and speed.
	 */
	private static BattleActor selectedActor;
	/**
	 * Behavior being applied; it supplies the row type (typeA), the resistance key (typeB), the
	 * flag test and the per-card computeDamage value.
	 */
	private static BattleBehavior appliedBehavior;
	/**
	 * Row last used by rebuildCandidates, or null when the behavior's row type was neither 2 nor
	 * 4.
	 */
	private static UnitGroup battlefield;
	
	/**
	 * Starts with an empty Vector of initial capacity 3; the other fields stay null until the
	 * first select call.
	 */
	static
	{
		candidates = new Vector(3);
		selectedActor = null;
		appliedBehavior = null;
		battlefield = null;
	}
	
	// returns null when the slot is out of range
	private static final BattleActor getCardAt(int slot)
	{
		// Callers loop only below size(), so in practice null comes from index 0 of an empty list
		// and from the final random draw when the list stays empty.
		int deckSize = candidates.size();
		
		if (deckSize < 1 || slot < 0 || slot >= deckSize)
		{
			return null;
		}
		
		return (BattleActor) candidates.elementAt(slot);
	}
	
	/**
	 * Reads the behavior from unit.currentCommand. The actor and behavior are stored even when
	 * that behavior is null; in that case no candidates are built and null is returned.
	 */
	protected static final BattleActor selectFor(BattleActor unit)
	{
		selectedActor = unit;
		appliedBehavior = unit.currentCommand;
		
		if (appliedBehavior == null)
		{
			return null;
		}
		else
		{
			return pickCard();
		}
	}
	
	/**
	 * Same flow as selectFor, but the behavior is passed in, so a pick can be made for a command
	 * other than the one the unit currently holds.
	 */
	protected static final BattleActor selectWith(BattleActor unit, BattleBehavior behavior)
	{
		selectedActor = unit;
		appliedBehavior = behavior;
		
		if (behavior == null)
		{
			return null;
		}
		else
		{
			return pickCard();
		}
	}
	
	// fills the candidates with every unit of the targeted row that the behavior does not exclude
	private static final void rebuildCandidates()
	{
		// Clearing first means each rebuild starts from the whole row, which the fallbacks in
		// pickCard rely on.
		candidates.removeAllElements();
		
		// typeA 2 draws from the acting unit's backRow and typeA 4 from its frontRow.
		switch (appliedBehavior.typeA)
		{
			case 2:
			{
				battlefield = selectedActor.backRow;
				
				break;
			}
			
			case 4:
			{
				battlefield = selectedActor.frontRow;
				
				break;
			}
			
			default:
			{
				// Any row type other than 2 or 4 leaves the candidate list empty.
				battlefield = null;
				
				return;
			}
		}
		
		// Units are added in row order, so ties later kept by the sortBy passes also stay in row
		// order; isUnavailable is the only filter applied here.
		for (int i = 0; i < battlefield.count; i++)
		{
			BattleActor card = battlefield.getUnit(i);
			
			if (!appliedBehavior.isUnavailable(card))
			{
				candidates.addElement(card);
			}
		}
	}
	
	// drops the first candidates; always returns 0
	private static final int removeLeading(int situation)
	{
		// Used by the sortBy passes when index i holds a new best value. Every element before it
		// is then worse, so removing i leading elements moves the new best to index 0. The
		// returned 0, after the loop's i++, resumes the scan at index 1. Callers pass an index
		// below size(), so the Vector never runs empty here.
		while (situation > 0)
		{
			candidates.removeElementAt(0);
			
			situation--;
		}
		
		return situation;
	}
	
	private static final boolean hasUrgentCard()
	{
		// True when a candidate is alive and its current hp is at or below the non-negative value
		// computeDamage gives for it. For example, hp 12 against a value of 15 counts, while hp 12
		// against -1 never does; the scan stops at the first match.
		boolean isEmergency = false;
		
		for (int i = 0; i < candidates.size(); i++)
		{
			BattleActor card = getCardAt(i);
			
			if (card != null)
			{
				int healThreshold = appliedBehavior.computeDamage(card);
				
				if (healThreshold >= 0 && card.isAlive() && card.currentHp <= healThreshold)
				{
					isEmergency = true;
					
					break;
				}
			}
		}
		
		return isEmergency;
	}
	
	private static final void removeFlaggedCards()
	{
		// Statuses 28 and 29 are dropped only when the behavior has flag 1 set; otherwise the list
		// is untouched.
		if (appliedBehavior.isFlagSet(1))
		{
			for (int i = 0; i < candidates.size(); i++)
			{
				BattleActor card = getCardAt(i);
				
				if (card != null && (card.hasStatus(28) || card.hasStatus(29)))
				{
					candidates.removeElementAt(i);
					
					i--;
				}
			}
		}
	}
	
	private static final void removeWithFlag(int flagNo)
	{
		for (int i = 0; i < candidates.size(); i++)
		{
			BattleActor card = getCardAt(i);
			
			if (card != null && card.hasStatus(flagNo))
			{
				// After removeElementAt(i), the next element shifts into slot i, so the i-- that
				// follows makes the loop re-examine that slot instead of skipping it; every
				// removal loop here uses the same step-back.
				candidates.removeElementAt(i);
				
				i--;
			}
		}
	}
	
	/**
	 * Removes candidates whose resistance to the behavior's typeB key is 3 or more.
	 */
	private static final void removeHeavyCards()
	{
		for (int i = 0; i < candidates.size(); i++)
		{
			BattleActor card = getCardAt(i);
			
			if (card != null && card.getResistance(appliedBehavior.typeB) >= 3)
			{
				candidates.removeElementAt(i);
				
				i--;
			}
		}
	}
	
	// removes candidates whose effective attack is at least twice the actor's base attack
	private static final void removeOverLimit()
	{
		for (int i = 0; i < candidates.size(); i++)
		{
			BattleActor card = getCardAt(i);
			
			// The shift doubles the actor's base attack: with baseAttack 40, a candidate is
			// dropped at effective attack 80 or more and kept at 79.
			if (card != null && card.getEffectiveAttack() >= selectedActor.baseAttack << 1)
			{
				candidates.removeElementAt(i);
				
				i--;
			}
		}
	}
	
	private static final void removeUnaffordable()
	{
		for (int i = 0; i < candidates.size(); i++)
		{
			BattleActor card = getCardAt(i);
			
			// Keeps only candidates whose current hp is at or below computeDamage for them,
			// without hasUrgentCard's isAlive or non-negative checks. pickCard calls it only after
			// hasUrgentCard returned true, so the card that made that test true also passes this
			// one when computeDamage gives the same value again.
			if (card != null && card.currentHp > appliedBehavior.computeDamage(card))
			{
				candidates.removeElementAt(i);
				
				i--;
			}
		}
	}
	
	// the sortBy methods keep only the candidates sharing the lowest (or highest) value
	private static final void sortByRank()
	{
		// Keeps the candidates with the lowest resistance to typeB. Trace with resistances
		// [2,1,1,3]: index 1 is lower, so removeLeading drops the 2 and the scan restarts at index
		// 1. The second 1 ties and stays, and the 3 is removed, leaving the two cards at 1.
		BattleActor card = getCardAt(0);
		
		// An empty list gives null here, and the pass does nothing; the same holds for every
		// sortBy pass.
		if (card != null)
		{
			byte statKey = appliedBehavior.typeB;
			int curRank = card.getResistance(statKey);
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newRank = card.getResistance(statKey);
					
					if (newRank < curRank)
					{
						curRank = card.getResistance(statKey);
						
						i = removeLeading(i);
					}
					else if (newRank > curRank)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the candidates with the lowest current hp; all ties stay, so the final random draw
	 * chooses among them.
	 */
	private static final void sortByHp()
	{
		BattleActor card = getCardAt(0);
		
		if (card != null)
		{
			int HP = card.currentHp;
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newHP = card.currentHp;
					
					if (newHP < HP)
					{
						HP = card.currentHp;
						
						i = removeLeading(i);
					}
					else if (newHP > HP)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the lowest current hp minus computeDamage; for example, hp 40 with a value of 25
	 * scores 15 and beats hp 20 with a value of 0, which scores 20.
	 */
	private static final void sortByHpMinusThreshold()
	{
		BattleActor card = getCardAt(0);
		
		if (card != null)
		{
			int effectiveHP = card.currentHp - appliedBehavior.computeDamage(card);
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newEffectiveHP = card.currentHp - appliedBehavior.computeDamage(card);
					
					if (newEffectiveHP < effectiveHP)
					{
						effectiveHP = newEffectiveHP;
						
						i = removeLeading(i);
					}
					else if (newEffectiveHP > effectiveHP)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the lowest current hp plus effective attack; for example, 30 + 10 = 40 beats 25 + 20 =
	 * 45.
	 */
	private static final void sortByHpPlusAttack()
	{
		BattleActor card = getCardAt(0);
		
		if (card != null)
		{
			int totalPower = card.currentHp + card.getEffectiveAttack();
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newTotalPower = card.currentHp + card.getEffectiveAttack();
					
					if (newTotalPower < totalPower)
					{
						totalPower = newTotalPower;
						
						i = removeLeading(i);
					}
					else if (newTotalPower > totalPower)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * Mirror of sortByHp: a larger hp resets the list through removeLeading, and a smaller one is
	 * removed, so the highest current hp remains.
	 */
	private static final void sortByHpDescending()
	{
		BattleActor card = getCardAt(0);
		
		if (card != null)
		{
			int HP = card.currentHp;
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newHP = card.currentHp;
					
					if (newHP > HP)
					{
						HP = card.currentHp;
						
						i = removeLeading(i);
					}
					else if (newHP < HP)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * Ranks by baseAttack, not by the effective attack the other attack passes use, and keeps the
	 * highest.
	 */
	private static final void sortByBaseAttackDescending()
	{
		BattleActor card = getCardAt(0);
		
		if (card != null)
		{
			int attack = card.baseAttack;
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newAttack = card.baseAttack;
					
					if (newAttack > attack)
					{
						attack = card.baseAttack;
						
						i = removeLeading(i);
					}
					else if (newAttack < attack)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the highest sum of current hp, currentMp and effective attack.
	 */
	private static final void sortByHpTempoAttackDescending()
	{
		BattleActor card = getCardAt(0);
		
		if (card != null)
		{
			int totalPower = card.currentHp + card.currentMp + card.getEffectiveAttack();
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newTotalPower = card.currentHp + card.currentMp + card.getEffectiveAttack();
					
					if (newTotalPower > totalPower)
					{
						totalPower = newTotalPower;
						
						i = removeLeading(i);
					}
					else if (newTotalPower < totalPower)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
	
	private static final BattleActor pickCard()
	{
		// The command id is read before the row is rebuilt; every case below works on the list
		// that rebuildCandidates leaves.
		int commandId = appliedBehavior.getIndex();
		CardSelector.rebuildCandidates();
		
		// Stays -1 when the id is in no row, so the switch runs no case.
		int groupNo = -1;
		
		// the last matching group wins
		for (int i = 0; i < groupTable.length; i++)
		{
			for (int j = 0; j < groupTable[i].length; j++)
			{
				if (commandId == groupTable[i][j])
				{
					groupNo = i;
					
					break;
				}
			}
		}
		
		// Each case filters first and sorts last, so sorting only ranks the survivors. Where
		// sortByRank precedes another sortBy, the second pass only breaks ties among the
		// lowest-resistance cards.
		switch (groupNo)
		{
			case 0:
			{
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				CardSelector.removeOverLimit();
				
				// When some candidate's hp is already within its computeDamage value, only such
				// candidates remain and the healthiest of them is kept. Otherwise, the candidate
				// with the smallest hp left after that value is kept.
				if (CardSelector.hasUrgentCard() == true)
				{
					CardSelector.removeUnaffordable();
					
					CardSelector.sortByHpDescending();
				}
				else
				{
					CardSelector.sortByHpMinusThreshold();
				}
				
				// nothing left: start over with fewer filters
				if (candidates.size() == 0)
				{
					CardSelector.rebuildCandidates();
					
					CardSelector.removeWithFlag(7);
					
					CardSelector.removeWithFlag(32);
					
					CardSelector.removeWithFlag(21);
					
					// The retry keeps only status filters 7, 32 and 21, drops removeOverLimit and
					// the urgency split, and ranks by the lowest hp plus effective attack.
					CardSelector.sortByHpPlusAttack();
				}
				
				break;
			}
			
			case 1:
			{
				CardSelector.removeWithFlag(7);
				
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					// A card with resistance 3 or more to typeB survives only when the actor is
					// more than 140 faster. With actor speed 300, a card at 150 gives a difference
					// of 150 and is kept, while a card at 170 gives 130 and is removed.
					if (card != null && card.getResistance(appliedBehavior.typeB) >= 3 && selectedActor.speed - card.speed <= 140)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
				
				// keep the candidates with the highest threshold
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					int threshold = appliedBehavior.computeDamage(card);
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newThreshold = appliedBehavior.computeDamage(card);
							
							if (newThreshold > threshold)
							{
								threshold = newThreshold;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newThreshold < threshold)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
				
				// The flag filter and urgency split run after the threshold pass, so they only
				// narrow the cards that already share the highest value.
				CardSelector.removeFlaggedCards();
				
				if (CardSelector.hasUrgentCard() == true)
				{
					CardSelector.removeUnaffordable();
					
					CardSelector.sortByHpDescending();
				}
				else
				{
					// Among non-urgent ties, the lowest resistance is kept first, and the lowest
					// hp breaks the remaining ties.
					CardSelector.sortByRank();
					
					CardSelector.sortByHp();
				}
				
				break;
			}
			
			case 2:
			{
				// Removes status 7, flagged and highly resistant cards, then keeps the lowest
				// resistance and, among those, the highest hp.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeFlaggedCards();
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByHpDescending();
				
				break;
			}
			
			case 22:
			{
				// Uses the same status list as applyDefaultFilters, but ranks the final ties by
				// the highest hp, currentMp and effective attack instead of hp plus base attack.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(3);
				
				CardSelector.removeWithFlag(4);
				
				CardSelector.removeWithFlag(5);
				
				CardSelector.removeWithFlag(17);
				
				CardSelector.removeWithFlag(18);
				
				CardSelector.removeWithFlag(19);
				
				CardSelector.removeWithFlag(20);
				
				CardSelector.removeWithFlag(44);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				CardSelector.removeWithFlag(45);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByHpTempoAttackDescending();
				
				break;
			}
			
			case 18:
			{
				// Shares case 22's ranking, with a shorter status list that also excludes status
				// 6.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(3);
				
				CardSelector.removeWithFlag(4);
				
				CardSelector.removeWithFlag(5);
				
				CardSelector.removeWithFlag(6);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByHpTempoAttackDescending();
				
				break;
			}
			
			case 16:
			{
				// Like case 18 in its ranking, but excludes status 2 in place of statuses 3 to 6.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(2);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByHpTempoAttackDescending();
					
				break;
			}
			
			case 17:
			{
				// Like case 16, but excludes status 5 in place of status 2.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(5);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByHpTempoAttackDescending();
					
				break;
			}
			
			case 19:
			{
				// Excludes only statuses 7, 32 and 21 plus resistant cards, and its last tie-break
				// keeps the highest current hp.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByHpDescending();
					
				break;
			}
			
			case 3:
			{
				// The break inside the if means sortByHp runs only when no candidate is urgent.
				CardSelector.removeWithFlag(7);
				
				if (CardSelector.hasUrgentCard() == true)
				{
					CardSelector.removeUnaffordable();
					
					CardSelector.sortByHpDescending();
					
					break;
				}
				
				CardSelector.sortByHp();
				
				break;
			}
			
			case 14:
			{
				// Same flow as case 0, with removeHeavyCards added before the attack limit.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.removeOverLimit();
				
				if (CardSelector.hasUrgentCard() == true)
				{
					CardSelector.removeUnaffordable();
					
					CardSelector.sortByHpDescending();
				}
				else
				{
					CardSelector.sortByHpMinusThreshold();
				}
				
				// nothing left: start over with fewer filters
				if (candidates.size() == 0)
				{
					CardSelector.rebuildCandidates();
					
					CardSelector.removeWithFlag(7);
					
					CardSelector.removeWithFlag(32);
					
					CardSelector.removeWithFlag(21);
					
					CardSelector.sortByHpPlusAttack();
				}
					
				break;
			}
			
			case 15:
			{
				// Same flow as case 0 without removeOverLimit; only candidates for which
				// isSpecialMatch is true stay in the first attempt.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					if (card != null && appliedBehavior.isSpecialMatch(card) == false)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
				
				if (CardSelector.hasUrgentCard() == true)
				{
					CardSelector.removeUnaffordable();
					
					CardSelector.sortByHpDescending();
				}
				else
				{
					CardSelector.sortByHpMinusThreshold();
				}
				
				// nothing left: start over with fewer filters
				if (candidates.size() == 0)
				{
					CardSelector.rebuildCandidates();
					
					CardSelector.removeWithFlag(7);
					
					CardSelector.removeWithFlag(32);
					
					CardSelector.removeWithFlag(21);
					
					CardSelector.sortByHpPlusAttack();
				}
					
				break;
			}
			
			case 4:
			{
				CardSelector.removeWithFlag(7);
				
				// keep the candidates with the lowest hp * attack * 10 / max hp
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					// Integer math with the product taken before the division: hp 50, attack 30
					// and max hp 100 give 50*30*10/100 = 150. The factor 10 keeps one more digit
					// before truncation.
					int value = card.currentHp * card.getEffectiveAttack() * 10 / card.maxHp;
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newValue = card.currentHp * card.getEffectiveAttack() * 10 / card.maxHp;
							
							if (newValue < value)
							{
								value = newValue;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newValue > value)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
				
				break;
			}
			
			case 5:
			{
				// Living candidates are removed first, then any that isRevivable rejects, so only
				// fallen, revivable units compete; if none are left, the final fallback rebuilds
				// the full row.
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					if (card != null && card.isAlive() == true)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
				
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					if (card != null && card.isRevivable() == false)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
				
				// keep the candidates with the highest max hp + attack
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					int value = card.maxHp + card.getEffectiveAttack();
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newValue = card.maxHp + card.getEffectiveAttack();
							
							if (newValue > value)
							{
								value = newValue;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newValue < value)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
				
				break;
			}
			
			case 6:
			{
				// Excludes statuses 7 and 23 and ranks by the highest baseAttack, with no
				// resistance pass.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(23);
				
				CardSelector.sortByBaseAttackDescending();
				
				break;
			}
			
			case 20:
			{
				// Excludes statuses 7, 48 and 50 and resistant cards, then keeps the lowest
				// resistance and, among those, the highest baseAttack.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(48);
				
				CardSelector.removeWithFlag(50);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByBaseAttackDescending();
					
				break;
			}
			
			case 11:
			{
				// Excludes statuses 3 to 6 as well as flagged and resistant cards before ranking
				// by resistance, then by base attack.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(3);
				
				CardSelector.removeWithFlag(4);
				
				CardSelector.removeWithFlag(5);
				
				CardSelector.removeWithFlag(6);
				
				CardSelector.removeFlaggedCards();
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				CardSelector.sortByBaseAttackDescending();
					
				break;
			}
			
			case 7:
			{
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(47);
				
				// keep the candidates with the lowest effective attack
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					int attack = card.getEffectiveAttack();
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newAttack = card.getEffectiveAttack();
							
							if (newAttack < attack)
							{
								attack = newAttack;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newAttack > attack)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
					
				break;
			}
			
			case 8:
			{
				// Runs the opposite ranking to case 7, after status 48, flag and resistance
				// filters and a lowest-resistance pass.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(48);
				
				CardSelector.removeFlaggedCards();
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				// keep the candidates with the highest effective attack
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					int attack = card.getEffectiveAttack();
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newAttack = card.getEffectiveAttack();
							
							if (newAttack > attack)
							{
								attack = newAttack;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newAttack < attack)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
				
				break;
			}
			
			case 9:
			{
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(49);
				
				// keep the candidates with the lowest effective defense
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					int defense = card.getEffectiveDefense();
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newDefense = card.getEffectiveDefense();
							
							if (newDefense < defense)
							{
								defense = newDefense;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newDefense > defense)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
				
				break;
			}
			
			case 10:
			{
				// Like case 8, but excludes status 50 and ranks the survivors by the highest
				// effective defense.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(50);
				
				CardSelector.removeFlaggedCards();
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
				
				// keep the candidates with the highest effective defense
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					int defense = card.getEffectiveDefense();
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newDefense = card.getEffectiveDefense();
							
							if (newDefense > defense)
							{
								defense = newDefense;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newDefense < defense)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
					
				break;
			}
			
			case 12:
			{
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeFlaggedCards();
				
				CardSelector.removeHeavyCards();
				
				// Candidates with zero currentMp are dropped before ranking, so the
				// highest-currentMp pass below never keeps a card at 0.
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					if (card != null && card.currentMp == 0)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
				
				CardSelector.sortByRank();
				
				// keep the candidates with the highest tempo
				BattleActor card = getCardAt(0);
				
				if (card != null)
				{
					int tempo = card.currentMp;
					
					for (int i = 1; i < candidates.size(); i++)
					{
						card = getCardAt(i);
						
						if (card != null)
						{
							int newTempo = card.currentMp;
							
							if (newTempo > tempo)
							{
								tempo = newTempo;
								
								i = CardSelector.removeLeading(i);
							}
							else if (newTempo < tempo)
							{
								candidates.removeElementAt(i);
								
								i--;
							}
						}
					}
				}
				
				break;
			}
			
			case 13:
			{
				// Same urgency split as the end of case 1, without case 1's speed rule or
				// threshold pass; here removeHeavyCards runs before the flag filter.
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeHeavyCards();
				
				CardSelector.removeFlaggedCards();
				
				if (CardSelector.hasUrgentCard() == true)
				{
					CardSelector.removeUnaffordable();
					
					CardSelector.sortByHpDescending();
				}
				else
				{
					CardSelector.sortByRank();
					
					CardSelector.sortByHp();
				}
					
				break;
			}
			
			// Both groups share the default filter set.
			case 23:
			case 21:
			{
				CardSelector.applyDefaultFilters();
				
				break;
			}
			
			case 24:
			{
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(9);
				
				// Only candidates for which hasCommandOfType3 is true remain; the result is then
				// narrowed to the lowest resistance, with no further tie-break.
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					if (card != null && card.hasCommandOfType3() == false)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
				
				CardSelector.removeHeavyCards();
				
				CardSelector.sortByRank();
					
				break;
			}
			
			// never targets the acting unit itself
			case 25:
			{
				CardSelector.removeWithFlag(7);
				
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					// The comparison uses equals, so whatever BattleActor.equals defines decides
					// which candidate counts as the actor.
					if (card != null && card.equals(selectedActor) == true)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
				
				CardSelector.sortByHpPlusAttack();
					
				break;
			}
				
			case 26:
			{
				CardSelector.removeWithFlag(7);
				
				CardSelector.removeWithFlag(32);
				
				CardSelector.removeWithFlag(21);
				
				// Records whether any candidate has the move status; when none does, the list is
				// left as filtered and the draw covers all of it.
				boolean dude = false;
				
				for (int i = 0; i < candidates.size(); i++)
				{
					BattleActor card = getCardAt(i);
					
					if (card != null && card.hasMoveStatus() == true)
					{
						dude = true;
						
						break;
					}
				}
				
				// if any candidate has the move status, keep only those
				if (dude == true)
				{
					for (int i = 0; i < candidates.size(); i++)
					{
						BattleActor card = getCardAt(i);
						
						if (card != null && card.hasMoveStatus() == false)
						{
							candidates.removeElementAt(i);
							
							i--;
						}
					}
				}
				
				break;
			}
		}
		
		// every filter removed everything: fall back to the full row
		if (candidates.size() == 0)
		{
			// Unlike the case fallbacks, this rebuild applies no filter beyond isUnavailable; if
			// the row type gave no row or every unit is unavailable, the list stays empty.
			rebuildCandidates();
		}
				
		// Whatever index randomRange yields for an empty list, getCardAt returns null for it, so
		// null is the result when nothing could be chosen; otherwise any survivor of the ties may
		// be picked.
		return getCardAt(Util.randomRange(0, candidates.size() - 1));
	}
	
	/**
	 * Shared by cases 21 and 23: excludes statuses 7, 3, 4, 5, 17 to 20, 44, 32, 21 and 45 plus
	 * resistant cards, then keeps the lowest resistance and, among those, the highest hp plus base
	 * attack.
	 */
	private static final void applyDefaultFilters()
	{
		CardSelector.removeWithFlag(7);
		
		CardSelector.removeWithFlag(3);
		
		CardSelector.removeWithFlag(4);
		
		CardSelector.removeWithFlag(5);
		
		CardSelector.removeWithFlag(17);
		
		CardSelector.removeWithFlag(18);
		
		CardSelector.removeWithFlag(19);
		
		CardSelector.removeWithFlag(20);
		
		CardSelector.removeWithFlag(44);
		
		CardSelector.removeWithFlag(32);
		
		CardSelector.removeWithFlag(21);
		
		CardSelector.removeWithFlag(45);
		
		CardSelector.removeHeavyCards();
		
		CardSelector.sortByRank();
		
		// keep the candidates with the highest hp + base attack
		BattleActor card = getCardAt(0);
		
		if (card != null)
		{
			int totalPower = card.currentHp + card.baseAttack;
			
			for (int i = 1; i < candidates.size(); i++)
			{
				card = getCardAt(i);
				
				if (card != null)
				{
					int newTotalPower = card.currentHp + card.baseAttack;
					
					if (newTotalPower > totalPower)
					{
						totalPower = newTotalPower;
						
						i = CardSelector.removeLeading(i);
					}
					else if (newTotalPower < totalPower)
					{
						candidates.removeElementAt(i);
						
						i--;
					}
				}
			}
		}
	}
}
