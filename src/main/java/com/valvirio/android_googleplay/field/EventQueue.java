/*
 * Keeps a fixed-size static queue of cell requests (row, column, amount) and settles them against
 * a board and a per-type stored count. reset() must run first, because it allocates the 256 entry
 * objects that enqueue() only refills. process() walks the queue: cells whose MapData tile B is
 * zero or less send their amount to BitUtil storage, while other cells fill the board cell up to
 * tile B, drawing on storage and re-queuing any surplus. process() then drops entries left in
 * state 0 and sorts the rest, and getState() and describeFirst() read the outcome, starting from
 * slot 0.
 */
package com.valvirio.android_googleplay.field;

/**
 * 
 * Stores event ordering queue for orb effects.
 * 
 */
final class EventQueue extends Object {

    public static void reset() {
		// Ends with 256 freshly cleared entries and a size of 0, so slots can be reused without
		// allocating.
		if (queue != null)
	        for (int i = 0; i < QUEUE_SIZE_MAX; i++)
	        	queue[i] = null;
    	queue = null;
    	queueSize = 0;

        queueSize = 0;
        queue = new QueueEntry[QUEUE_SIZE_MAX];
        for (int i = 0; i < QUEUE_SIZE_MAX; i++) {
            queue[i] = new QueueEntry();
			clearEntry(queue[i]);
        }
    }

    /**
     * When all 256 slots are in use the request is dropped without any signal. A reused slot is
     * cleared first, so state, extra and moved from an earlier pass do not carry over.
     */
    public static void enqueue(int rowIndex, int colIndex, int amount)
    {
		if (queueSize < QUEUE_SIZE_MAX) {
			clearEntry(queue[queueSize]);
			queue[queueSize].rowIndex = rowIndex;
			queue[queueSize].colIndex = colIndex;
			queue[queueSize].amount = amount;
			queueSize++;
		}
    }

	public static int getState(int i) {
		return queue[i].state;
	}

    /** Maximum number of processing queue entries. */
	private static final int QUEUE_SIZE_MAX = 0x100;

    /** Number of currently stored queued entries. */
	static int queueSize;

    static QueueEntry[] queue;

	/**
	 * Row and column are set to -1 to mark a slot that holds no request.
	 */
	static void clearEntry(QueueEntry qe)
	{
		qe.rowIndex = -1;
		qe.colIndex = -1;
		qe.amount = 0;
		qe.state = 0;
		qe.extra = 0;
		qe.moved = 0;
	}

	/**
	 * Packs row, column and extra into one ordering key. For example, row 2, column 3, extra 1
	 * gives ((2<<8)|3)<<8|1 = 131841. The order is exact only while column and extra stay within
	 * 0..255.
	 */
	private static int sortKey(QueueEntry qe)
	{
		int key = 0;
		key |= qe.rowIndex;
		key <<= 8;
		key |= qe.colIndex;
		key <<= 8;
		key |= qe.extra;
		return key;
	}

	public static void process(SparseTable board)
	{
		// queueSize is re-read on every pass, so surplus entries appended at the enqueue call
		// below are settled in this same loop.
		for (int i = 0; i < queueSize; i++)
		{
			int r = queue[i].rowIndex;
			int c = queue[i].colIndex;
			int amount = queue[i].amount;
			// Storage case. The state records how much of the amount fits under 999. For example,
			// with 995 stored and an amount of 10, avail is 4, which gives state 4 and moved 4.
			// The full amount is still passed to store.
			if (MapData.getTileB(r, c) <= 0)
			{
				int type = MapData.getTileAttribute(r, c);
				if (amount <= 0)
				{
					queue[i].state = 0;
				}
				else
				{
					int avail = 999 - BitUtil.getStoredCount(type);
					if (avail <= 0)
					{
						queue[i].state = 5;
						queue[i].moved = 0;
					}
					else if (avail < amount)
					{
						queue[i].state = 4;
						queue[i].moved = avail;
					}
					else
					{
						queue[i].state = 3;
						queue[i].moved = amount;
					}
				}
				queue[i].extra = MapData.getTileA(r, c);
				BitUtil.store(type, amount);
			}
			else
			{
				int tile = board.getValue(r, c);
				// Tops up from storage only as far as tile B. With B 10 and amount 6: a stored
				// count of 3 adds all 3, giving 9; a stored count of 7 adds just 4, giving 10.
				if (MapData.getTileB(r, c) > amount)
				{
					int type = MapData.getTileAttribute(r, c);
					int avail = BitUtil.getStoredCount(type);
					if (MapData.getTileB(r, c) <= amount + avail)
					{
						int need = MapData.getTileB(r, c) - amount;
						amount += need;
						BitUtil.store(type, -need);
					}
					else
					{
						amount += avail;
						BitUtil.store(type, -avail);
					}
				}
				// When the cell reaches tile B, it gains exactly B and the excess is queued again
				// for the same cell. Otherwise the whole amount is added and the entry ends in
				// state 0.
				if (MapData.getTileB(r, c) <= amount)
				{
					if (MapData.getTileA(r, c) <= 0)
					{
						queue[i].state = 1;
					}
					else
					{
						queue[i].state = 2;
					}
					tile += MapData.getTileB(r, c);
					enqueue(r, c, amount - MapData.getTileB(r, c));
				}
				else
				{
					queue[i].state = 0;
					tile += amount;
				}
				// Grows the board before writing so that data[r][c] exists; resize and
				// setRowLength keep the existing values.
				if (r >= board.rowCount)
				{
					board.resize(r + 1);
				}
				if (c >= board.getRowLength(r))
				{
					board.setRowLength(r, c + 1);
				}
				if (board.data[r][c] != tile)
				{
					board.data[r][c] = tile;
					board.notifyChanged();
				}
				// Refreshes MapData after each entry, so later entries for the same cell read the
				// updated tiles.
				MapData.updateTileAt(r, c, board);
				MapData.rebuildTileIndex();
				queue[i].extra = MapData.getTileA(r, c);
			}
		}
		MapData.updateLayerStats(0);

		// Entries with state 0 are moved to the end and dropped.
		for (int i = 0; i < queueSize; i++)
		{
			if (getState(i) == 0)
			{
				QueueEntry tmp = queue[i];
				queue[i] = queue[queueSize - 1];
				queue[queueSize - 1] = tmp;
				queueSize--;
				i--;
			}
		}

		// Sort by row, column and extra value.
		for (int i = 0; i < queueSize; i++)
		{
			for (int j = i + 1; j < queueSize; j++)
			{
				if (sortKey(queue[i]) > sortKey(queue[j]))
				{
					QueueEntry tmp = queue[i];
					queue[i] = queue[j];
					queue[j] = tmp;
				}
			}
		}
	}

	/**
	 * Reads slot 0 without checking queueSize, so callers need a non-empty queue after process().
	 */
	public static String describeFirst()
	{
		return MapData.getTileName(queue[0].rowIndex, queue[0].colIndex);
	}

	public static String describeFirstDetail()
	{
		return MapData.getItemName(queue[0].rowIndex, queue[0].colIndex, queue[0].extra);
	}
}
