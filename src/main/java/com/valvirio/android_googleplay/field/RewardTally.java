/*
 * Collects the rewards pending from one battle so checkLimit can test them against the party's
 * caps before they are applied; reset empties the tally between uses. addItem splits items between
 * tiles found through MapData and a plain item list, each held in three-entry arrays.
 */
package com.valvirio.android_googleplay.field;

final class RewardTally {
	private int gold;
	/**
	 * Number of new item kinds pending: items in category 30 of which the party holds none.
	 */
	private int itemCount;
	private int gems;
	private int medals;
	private int extra;
	private int itemSlots;
	private int monsterSlots;
	private int[] itemIds;
	private int[] itemQty;
	private int[] slotIds;
	private int[] slotCounts;

	RewardTally(byte b) {
		this();
	}

	RewardTally() {
		super();
		this.itemIds = new int[3];
		this.itemQty = new int[3];
		this.slotIds = new int[3];
		this.slotCounts = new int[3];
	}

	public final void reset() {
		this.gold = 0;
		this.itemCount = 0;
		for (int i = 0; i < 3; i++) {
			this.itemIds[i] = 0;
			this.itemQty[i] = 0;
		}
		this.gems = 0;
		this.medals = 0;
		this.extra = 0;
		for (int i = 0; i < 3; i++) {
			this.slotIds[i] = 0;
			this.slotCounts[i] = 0;
		}
		this.itemSlots = 0;
		this.monsterSlots = 0;
	}

	public final void addGold(int collectAmount) {
		this.gold += collectAmount;
	}

	/**
	 * If the item maps to a tile (an index other than 65535), the tile's room is its edge value
	 * minus what tableA holds minus what this tally already has pending for it. Example: with 3
	 * left after tableA and 1 pending, a quantity of 2 fits and is added to the tile slot; a
	 * quantity of 4 leaves a remainder of 2, and only those 2 go on to the item list.
	 */
	public final void addItem(int itemId, int quantity) {
		int highBits = BitUtil.categoryOf(itemId);
		int lowBits = BitUtil.getLow(itemId);
		int monsterMapId = MapData.findTileIndex(highBits, lowBits);
		int high;
		int low;
		int maxDrop;
		int alreadyPending;
		int remainder;
		int monsterSlotIndex;
		if (monsterMapId != 65535) {
			high = BitUtil.categoryOf(monsterMapId);
			low = BitUtil.getLow(monsterMapId);
			maxDrop = MapData.getEdgeValue(high, low, MapData.getItemCount(high, low));
			// What the tile has already taken in stands on the board EventQueue fills.
			maxDrop -= ActorRegistry.tableA.getValue(high, low);
			alreadyPending = 0;
			for (int i = 0; i < monsterSlots; i++) {
				if (slotIds[i] == monsterMapId) {
					alreadyPending = slotCounts[i];
					break;
				}
			}
			remainder = quantity - (maxDrop - alreadyPending);
			if (remainder <= 0) {
				for (monsterSlotIndex = 0; monsterSlotIndex < monsterSlots; monsterSlotIndex++) {
					if (slotIds[monsterSlotIndex] == monsterMapId) {
						break;
					}
				}
				if (monsterSlotIndex == monsterSlots) {
					monsterSlotIndex = monsterSlots;
					slotIds[monsterSlotIndex] = monsterMapId;
					slotCounts[monsterSlotIndex] = quantity;
					monsterSlots++;
				} else {
					slotCounts[monsterSlotIndex] += quantity;
				}
				return;
			}
			quantity = remainder;
		}
		int totalItemCount;
		for (totalItemCount = 0; totalItemCount < itemSlots; totalItemCount++) {
			if (itemIds[totalItemCount] == itemId) {
				break;
			}
		}
		if (totalItemCount == itemSlots) {
			if (BitUtil.categoryOf(itemId) == 30 && BitUtil.getCount(itemId) == 0) {
				itemCount++;
			}
			itemIds[itemSlots] = itemId;
			itemQty[itemSlots] = quantity;
			itemSlots++;
		} else {
			itemQty[totalItemCount] += quantity;
		}
	}

	/**
	 * Returns the code of the first exceeded cap, checked in this order: gold over 9,999,999 gives
	 * 256, and new kinds beyond party slot value 3 give 258. Any item whose held, stored and
	 * pending counts pass 999 gives 257, gems plus drinkCount over 9999 give 259, and medals over
	 * 9999 give 260. Extra beyond slot values 0 plus 2 gives 261, and 0 means everything fits. A
	 * total of zero skips its check.
	 */
	public final int checkLimit() {
		int i = 0;
		int result;
		while (true) {
			if (0 != this.gold && PartyData.gold + this.gold > 9999999) {
				result = 256;
				break;
			}
			if (0 != this.itemCount && BitUtil.kindCount() + this.itemCount > PartyData.getSlotValue(3)) {
				result = 258;
				break;
			}
			for (i = 0; i < this.itemSlots; i++)
				if (0 != this.itemQty[i] && BitUtil.getCount(this.itemIds[i]) + BitUtil.getStoredCount(this.itemIds[i])
						+ this.itemQty[i] > 999)
					return 257;
			if (0 != this.gems && PartyData.drinkCount + this.gems > 9999) {
				result = 259;
				break;
			}
			if (0 != this.medals
					&& ActorRegistry.counters.getValue(0) + this.medals > 9999) {
				result = 260;
				break;
			}
			if (0 != this.extra
					&& ActorRegistry.pendingA + ActorRegistry.pendingB + this.extra
							> PartyData.getSlotValue(0) +
							PartyData.getSlotValue(2))
				result = 261;
			else
				result = 0;
			break;
		}
		return result;
	}

	public final void addGems(int amount) {
		this.gems += amount;
	}

	public final void addMedals(int amount) {
		this.medals += amount;
	}

	public final void addExtra(int amount) {
		this.extra += amount;
	}
}
