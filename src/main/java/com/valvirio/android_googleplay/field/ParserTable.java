package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * The AI's (script id, priority) pairs per move id, entry 4 of Battle/Battle.bin: a short row
 * count, then per row a byte pair count and the pairs as bytes.
 */
interface ParserTable {
	int[][] table = readTable(Util.extractEntry(BattleController.battleBin, 4, 0));

	private static int[][] readTable(byte[] data) {
		int rows = ByteUtils.readShort(data, 0);
		int[][] result = new int[Math.max(rows, ItemData.count)][];
		int pos = 2;
		for (int i = 0; i < result.length; i++) {
			int n = i < rows ? (data[pos++] & 255) * 2 : 0;
			result[i] = new int[n];
			for (int j = 0; j < n; j++) {
				result[i][j] = data[pos++] & 255;
			}
		}
		return result;
	}
}
