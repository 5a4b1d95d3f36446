/*
 * Static store for one loaded map. load reads the binary data into a grid of tiles, each with its
 * own cumulative item table, a shared item list and a name list. It also allocates two layers of
 * per-tile result builders and eleven summary counters per layer. updateLayer or updateTileAt feed
 * values into the builders, updateLayerStats folds each tile's tally into the summary slot picked
 * by the tile's minValue, and rebuildTileIndex copies the layer-0 item counts into a flat table.
 * The getters read that state and assume load has run and the indexes are in range.
 */
package com.valvirio.android_googleplay.field;

final class MapData
{
	private static int nameCount;
	private static int tileIndexTable[] = new int[33];
	private static int mapWidth;
	private static int mapHeight;
	private static int layerCount;
	private static TileEntry tiles[][];
	private static ResultTextBuilder tileStats[][][];
	private static ResultCounters layerStats[][];
	static ActionEntry items[];
	static String names[];

	// equipment category names
	static final String[] EQUIPMENT_TYPE_NAMES = {"\u5263", "\u65a7", "\u69cd", "\u69cc", "\u5f13", "\u6756", "\u68cd", "\u97ad", "\u722a",
			"\u77ed\u5263", "\u6295\u64f2", "\u6247", "\u76fe", "\u515c", "\u5e3d\u5b50", "\u670d", "\u6cd5\u8863",
			"\u93a7", "\u9774", "\u88c5\u98fe"};

	// monster family names
	static final String[] FAMILY_NAMES = {"\u30b9\u30e9\u30a4\u30e0\u7cfb", "\u30c9\u30e9\u30b4\u30f3\u7cfb", "\u7363\u7cfb",
			"\u9ce5\u7cfb", "\u690d\u7269\u7cfb", "\u866b\u7cfb", "\u60aa\u9b54\u7cfb", "\u30be\u30f3\u30d3\u7cfb",
			"\u7269\u8cea\u7cfb", "\u6c34\u7cfb", "\uff1f\uff1f\uff1f\u7cfb"};

	/** A family's name without its family suffix, for texts that add their own. */
	static String familyName(int family)
	{
		String name = FAMILY_NAMES[family];
		// Removes exactly the last character of the name, whatever it is.
		return name.substring(0, name.length() - 1);
	}
	
	/**
	 * Scans x first, then y, and returns the packed id of the first tile whose row and column
	 * equal i and j, or 65535 if no tile matches.
	 */
	public static int findTileIndex(int i, int j)
	{
		int x;
		for(x = 0; x < mapWidth; x++)
		{
			int y=0;
			do
			{
				if(y >= mapHeight)
					break;
				TileEntry mapEntry = tiles[x][y];
				if(mapEntry.row == i && mapEntry.column == j)
					return BitUtil.makeId(x, y);
				y++;
			} while(true);
		}

		return 65535;
	}

	public static void updateTileAt(int i, int j, SparseTable resultData)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		// Layer 0 only. The builder is updated before its text is rebuilt, so the text reflects
		// the new value.
		int value = resultData.getValue(i, j);
		stats[i][j].update(tiles[i][j], value);
		stats[i][j].makeResultText(tiles[i][j]);
	}

	public static int getEdgeValue(int x, int y, int edge)
	{
		// edge is 1-based, and load stored the delays as running totals. For example, delays read
		// as 3, 5, 2 are stored as 3, 8, 10, so edge 2 returns 8.
		return tiles[x][y].itemTable.delays[edge - 1];
	}

	/**
	 * Clears all 33 slots, then stores each tile's layer-0 item count at x * 11 + y. The packing
	 * only fits maps up to 3 wide and 11 high; x 2, y 10 lands on slot 32.
	 */
	public static void rebuildTileIndex()
	{
		ResultTextBuilder stats[][] = tileStats[0];
		for(int i = 0; i < 33; i++)
			tileIndexTable[i] = 0;

		for(int x = 0; x < mapWidth; x++)
		{
			for(int y = 0; y < mapHeight; y++)
				tileIndexTable[(x * 11 + y)] = stats[x][y].itemCount;

		}

	}

	public static void updateLayerStats(int layer)
	{
		// Adds up whatever the builders hold, so updateLayer for this layer should come first.
		// Each tile's minValue must be in 0..10 to select a slot.
		ResultTextBuilder stats[][] = tileStats[layer];
		ResultCounters layerSummary[] = layerStats[layer];
		for(int minValue = 0; minValue < 11; minValue++)
			layerSummary[minValue].clear();

		for(int x = 0; x < mapWidth; x++)
			for(int y = 0; y < mapHeight; y++)
			{
				TileEntry tile = tiles[x][y];
				ResultCounters sumWithMin = layerSummary[tile.minValue];
				ResultTextBuilder resultText = stats[x][y];
				ResultCounters resultSum = resultText.counters;
				// Adds every counter of the tile's tally into its slot. The loop bounds of 6, 20,
				// 1, 1, 20, 256, 256 and 11 must match the ResultCounters array sizes.
				for (int i = 0; i < 6; i++) {
                    sumWithMin.kind0[i] += resultSum.kind0[i];
                }
				for(int i = 0; i < 20; i++)
					sumWithMin.kind2[i] += resultSum.kind2[i];

                for (int i = 0; i < 1; i++)
					sumWithMin.kind1[i] += resultSum.kind1[i];

				for(int i = 0; i < 1; i++)
					sumWithMin.kind3[i] += resultSum.kind3[i];

				for(int i = 0; i < 20; i++)
					sumWithMin.kind4[i] += resultSum.kind4[i];

				for(int i = 0; i < 256; i++)
					sumWithMin.kind5[i] += resultSum.kind5[i];

				for(int i = 0; i < 256; i++)
					sumWithMin.kind6[i] += resultSum.kind6[i];

				for(int i = 0; i < 11; i++)
					sumWithMin.kind7[i] += resultSum.kind7[i];

			}

	}

	public static void updateLayer(int layer, SparseTable resultData)
	{
		ResultTextBuilder stats[][] = tileStats[layer];
		for(int x = 0; x < mapWidth; x++)
		{
			for(int y = 0; y < mapHeight; y++)
			{
				// Same per-tile step as updateTileAt, run for every tile of the given layer, which
				// must be 0 or 1.
				int value = resultData.getValue(x, y);
				stats[x][y].update(tiles[x][y], value);
				stats[x][y].makeResultText(tiles[x][y]);
			}

		}

	}
	
	public static void load(byte[] data)
	{
		// ByteStream is a shared cursor, so the reads below must follow the file layout exactly:
		// four header shorts, then the tiles in x-major order, then the items, then the names.
		ByteStream.setBuffer(data);
		mapWidth = ByteStream.readShort();
		mapHeight = ByteStream.readShort();
		layerCount = ByteStream.readShort();
		nameCount = ByteStream.readShort();
		tiles = new TileEntry[mapWidth][];
		items = new ActionEntry[layerCount];
		names = new String[nameCount];
		tileStats = new ResultTextBuilder[2][][];
		layerStats = new ResultCounters[2][];
		for(int i = 0; i < mapWidth; i++)
		{
			tiles[i] = new TileEntry[mapHeight];
			for(int j = 0; j < mapHeight; j++)
			{
				tiles[i][j] = new TileEntry((byte) 0);
				tiles[i][j].tileNameIndex = ByteStream.readShort();
				tiles[i][j].minValue = ByteStream.readByte();
				tiles[i][j].maxValue = ByteStream.readByte();
				tiles[i][j].row = ByteStream.readByte();
				tiles[i][j].column = ByteStream.readByte();
				tiles[i][j].itemTable = new ActionSequence();
				tiles[i][j].itemTable.length = ByteStream.readShort();
				tiles[i][j].itemTable.delays = new int[tiles[i][j].itemTable.length];
				tiles[i][j].itemTable.indices = new int[tiles[i][j].itemTable.length];
				for(int k = 0; k < tiles[i][j].itemTable.length; k++)
				{
					tiles[i][j].itemTable.delays[k] = ByteStream.readShort();
					tiles[i][j].itemTable.indices[k] = ByteStream.readShort();
					// Turns each delay into a running total, which getEdgeValue relies on.
					if(k != 0)
						tiles[i][j].itemTable.delays[k] += tiles[i][j].itemTable.delays[k - 1];
				}

				// specialIds has three entries, so this needs mapWidth of at most 3. The record
				// for each tile's row and column gets 38, 39 or 40 according to x.
				ActorRegistry.records[BitUtil.indexOf(BitUtil.makeId(tiles[i][j].row, tiles[i][j].column))].groupId = specialIds[i];
			}

		}

		for(int k = 0; k < layerCount; k++)
		{
			items[k] = new ActionEntry();
			items[k].group = ByteStream.readShort();
			// The mask reads kind and index as 0..255, and kind is then made 0-based.
			items[k].kind = ByteStream.readByte() & 0xff;
			items[k].index = ByteStream.readByte() & 0xff;
			items[k].amount = ByteStream.readShort();
			items[k].kind--;
			switch(items[k].kind)
			{
			default:
				break;

			case 4: // '\004'
				// For kind 4 the index becomes 0-based and then skips 7 and 10. Raw 8 goes to 7
				// and then 8, and raw 10 goes to 9, then 10, then 11, so 7 and 10 never occur.
				items[k].index--;
				if(items[k].index >= 7)
					items[k].index++;
				if(items[k].index >= 10)
					items[k].index++;
				break;

			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
				items[k].index--;
				break;
			}
		}

		for(int n = 0; n < nameCount; n++)
			names[n] = ByteStream.readPrefixedString();

		for(int layer = 0; layer < 2; layer++)
		{
			tileStats[layer] = new ResultTextBuilder[mapWidth][];
			for(int x = 0; x < mapWidth; x++)
			{
				tileStats[layer][x] = new ResultTextBuilder[mapHeight];
				for(int y = 0; y < mapHeight; y++)
					tileStats[layer][x][y] = new ResultTextBuilder();

			}

			layerStats[layer] = new ResultCounters[11];
			for(int slot = 0; slot < 11; slot++)
				layerStats[layer][slot] = new ResultCounters();

		}

		// Runs after the last read; no ByteStream access may follow until a new buffer is set.
		ByteStream.release();
	}

	public static int getColumnCount()
	{
		// Returns the second grid dimension, mapHeight.
		return mapHeight;
	}

	public static int getLayerValueC(int layer)
	{
		// The argument selects one of the eleven layer-0 summary slots, not a layer; the same
		// holds for getLayerValueD.
		return layerStats[0][layer].kind1[0];
	}

	public static String getTileName(int i, int j)
	{
		TileEntry mapEntry = tiles[i][j];
		return names[mapEntry.tileNameIndex];
	}

	public static String getItemName(int x, int y, int index)
	{
		ActionSequence seq = tiles[x][y].itemTable;
		// index is 1-based into the tile's item table, and the item's group then indexes the
		// names.
		ActionEntry entry = items[seq.indices[index - 1]];
		return names[entry.group];
	}

	public static int getLayerValueD(int layer)
	{
		return layerStats[0][layer].kind3[0];
	}

	public static int getTileAttribute(int i, int j)
	{
		TileEntry mapEntry = tiles[i][j];
		return BitUtil.makeId(mapEntry.row, mapEntry.column);
	}

	public static String getTileLabel(int i, int j, int k)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		return stats[i][j].itemNames[k];
	}

	private static final int specialIds[] = {
        38, 39, 40
    };

	public static int getTileIndex(int i)
	{
		return tileIndexTable[i];
	}

	public static int getItemCount(int i, int j)
	{
		return tiles[i][j].itemTable.length;
	}


    public static int getLayerValueF(int layer, int slot, int flag)
	{
		ResultCounters layerValue = layerStats[layer][slot];
		// A flag outside 0..255 returns 0 instead of throwing; layer and slot are not checked, and
		// getLayerValueG does the same.
		if(flag < 0 || flag > 255)
			return 0;
		else
			return layerValue.kind5[flag];
	}

	public static int getTileA(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		return stats[i][j].itemCount;
	}

	public static int getLayerValueG(int layer, int slot, int flag)
	{
		ResultCounters layerValue = layerStats[layer][slot];
		if(flag < 0 || flag > 255)
			return 0;
		else
			return layerValue.kind6[flag];
	}

	public static int getTileB(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		return stats[i][j].delay;
	}

	public static int getLayerValueH(int layer, int slot, int stat)
	{
		ResultCounters layerValue = layerStats[layer][slot];
		// stat is not range checked here, unlike flag in getLayerValueF and getLayerValueG.
		return layerValue.kind7[stat];
	}

	public static int getTileC(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		return stats[i][j].lineCount;
	}

	public static int getTileStatA(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		ResultCounters res = stats[i][j].counters;
		// getTileStatA through getTileStatF read entries 0 to 5 of the tile's layer-0 kind0 tally.
		return res.kind0[0];
	}
	
    public static int getTileStatB(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		ResultCounters res = stats[i][j].counters;
		return res.kind0[1];
	}

	public static int getTileStatC(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		ResultCounters res = stats[i][j].counters;
		return res.kind0[2];
	}

	public static int getTileStatD(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		ResultCounters res = stats[i][j].counters;
		return res.kind0[3];
	}

	public static int getTileStatE(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		ResultCounters res = stats[i][j].counters;
		return res.kind0[4];
	}

	public static int getTileStatF(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		ResultCounters res = stats[i][j].counters;
		return res.kind0[5];
	}

	
	public static int getTileD0(int i, int j)
	{
		ResultTextBuilder stats[][] = tileStats[0];
		ResultCounters res = stats[i][j].counters;
		return res.kind3[0];
	}

    public static int getLayerA(int slot, int index)
	{
		// getLayerA, getLayerE and getLayerB always read layer 0 of the summary slot.
		ResultCounters layerValue = layerStats[0][slot];
		return layerValue.kind0[index];
	}

	public static int getLayerE(int slot, int index)
	{
		ResultCounters layerValue = layerStats[0][slot];
		return layerValue.kind4[index];
	}
   
	public static int getLayerB(int slot, int index)
	{
		ResultCounters layerValue = layerStats[0][slot];
		return layerValue.kind2[index];
	}

}
