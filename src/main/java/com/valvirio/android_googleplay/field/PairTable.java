/*
 * Fixed table of up to 75 distinct (slot, kind) pairs in columns 0 and 1; compact uses columns 2
 * and 3 as scratch space.
 */
package com.valvirio.android_googleplay.field;

import java.lang.reflect.Array;

final class PairTable {
	public int[][] entries;
	public int size;

	PairTable() {
		super();
		this.entries = (int[][]) Array.newInstance(int.class, 75, 4);
	}

	public final void clear() {
		for (int i = 0; i < 75; i++) {
			this.entries[i][1] = -1;
			this.entries[i][0] = -1;
		}
		this.size = 0;
	}

	/**
	 * Duplicate pairs, and any pair past the 75th, are dropped without notice.
	 */
	public final void add(int slot, int kind) {
		if (this.size < 75) {
			boolean found = false;
			for (int i = 0; i < this.size; i++) {
				if (this.entries[i][0] == slot && this.entries[i][1] == kind) {
					found = true;
					break;
				}
			}
			if (found == false) {
				this.entries[this.size][0] = slot;
				this.entries[this.size][1] = kind;
				this.size++;
			}
		}
	}

	/**
	 * Copies the live pairs to the scratch columns, resets every row to -1, then copies them back
	 * in order, so rows past size read -1 again.
	 */
	public final void compact() {
		for (int i = 0; i < this.size; i++) {
			this.entries[i][2] = this.entries[i][0];
			this.entries[i][3] = this.entries[i][1];
		}
		for (int i = 0; i < 75; i++) {
			this.entries[i][1] = -1;
			this.entries[i][0] = -1;
		}
		int pos = 0;
		for (int i = 0; i < this.size; i++) {
			this.entries[pos][0] = this.entries[i][2];
			this.entries[pos][1] = this.entries[i][3];
			pos++;
		}
		this.size = pos;
	}
}
