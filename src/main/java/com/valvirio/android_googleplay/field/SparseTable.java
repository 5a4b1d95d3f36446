package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

/**
 * 2-dimensional integer matrix with variable row lengths.
 */
final class SparseTable {

	int rowCount = 0;

	/** Number of columns in each row */
	private int[] rowLengths = null;

	/** 2-dimensional integer matrix array */
	int[][] data = null;

    boolean notifyOnChange = false;

    /** Row sum for each row */
	private int[] rowSums = null;

	/** Number of entries in the non-zero row index array */
	int nonZeroCount = 0;

    int[] nonZeroRows = null;

    public SparseTable() {
        notifyOnChange = true;
    }

	/**
	 * Gives the byte count writeTo produces: 1 for the row count, 1 per row length and 2 per cell.
	 * Rows of lengths 3 and 1 give 1 + 2 + 8 = 11.
	 */
	public final int size() {
		int n = 1;
		for(int i = 0; i < rowCount; i++)
			n++;
		for(int i = 0; i < rowCount; i++)
			for(int j = 0; j < rowLengths[i]; j++) {
				n += 2;
            }
        return n;
    }

	/** Returns the number of columns in the specified row */
	public final int getRowLength(int row) {
		return row < rowCount? rowLengths[row]: 0;
    }

	/**
	 * Cells outside the stored rows and columns read as 0.
	 */
	public final int getValue(int row, int col) {
		return row < rowCount && col < getRowLength(row)? data[row][col]: 0;
    }

	/**
	 * Layout is an unsigned-byte row count, one unsigned-byte length per row, then each cell as a
	 * 16-bit value, row by row. Row counts and lengths therefore fit 0 to 255. Returns the bytes
	 * consumed.
	 */
	public final int readFrom(byte dst[], int dstIdx) {

		// Loads the matrix data
        int idx = dstIdx;
        rowCount = ByteUtils.readUnsignedByte(dst, idx++);
		if(rowCount > 0) {
			rowLengths = new int[rowCount];
			data = new int[rowCount][];
        }
		for(int i = 0; i < rowCount; i++) {
			rowLengths[i] = ByteUtils.readUnsignedByte(dst, idx++);
            }
		for(int i = 0; i < rowCount; i++) {
			data[i] = new int[rowLengths[i]];
			for(int j = 0; j < rowLengths[i]; j++) {
				data[i][j] = ByteUtils.readShort(dst, idx); idx += 2;
            }
        }
		return idx - dstIdx;
    }

	/** Stores the information from an existing table */
	public final void copyFrom(SparseTable src) {
        // Rows are sized through setRowLength, so each one reports a change; cell values are
        // written straight into data.
        clear();

		// Stores the row and column counts
		int n1 = src.rowCount;
        resize(n1);
		for(int i = 0; i < n1; i++) {
			int n2 = src.getRowLength(i);
            setRowLength(i, n2);
			for(int j = 0; j < n2; j++) {
				int m = src.getValue(i, j);
                data[i][j] = m;
            }
        }
    }

	/**
	 * Mirrors readFrom and returns the number of bytes written, which equals size().
	 */
	public final int writeTo(byte dst[], int dstIdx) {
		// Writes the matrix data
		int idx = dstIdx;
        SaveCodec.writeByte(dst, idx++, rowCount);
		for(int i = 0; i < rowCount; i++) {
            SaveCodec.writeByte(dst, idx++, rowLengths[i]);
        }
		for(int i = 0; i < rowCount; i++) {
			for(int j = 0; j < rowLengths[i]; j++) {
                SaveCodec.writeShort(dst, idx, data[i][j]); idx += 2;
            }
        }
		return idx - dstIdx;
    }

	/** Deletes the matrix data */
	public final void clear() {
		// Every row is shrunk before resize(0) sets rowLengths and data to null.
		for(int i = 0, n = rowCount; i < n; i++) {
            setRowLength(i, 0);
        }
        resize(0);
    }

	/** Adjusts the matrix size */
	final void resize(int n2) {
		int n1 = rowCount;
		int[] nc1 = rowLengths;
		int[][] it1 = data;
        rowCount = n2;

		// Existing rows are copied into new arrays. Rows added past the old count start with
		// length 0 and null data.
		if (rowCount > 0) {
			rowLengths = new int[rowCount];
			data = new int[rowCount][];
			for(int i = 0; i < n1; i++) {
                rowLengths[i] = nc1[i];
            }
			for(int i = 0; i < n1; i++) {
				data[i] = new int[rowLengths[i]];
				for(int j = 0; j < rowLengths[i]; j++)
                    data[i][j] = it1[i][j];
			}
        } else {
			rowLengths = null;
			data = null;
        }
		for(int i = 0; i < n1; i++)
            it1[i] = null;
        notifyChanged();
	}

	/** Adjusts the number of columns in the specified row */
	final void setRowLength(int row, int n2) {
		int n1 = rowLengths[row];
		int[] it1 = data[row];
        rowLengths[row] = n2;
		// When growing, old values are kept and new cells start at 0.
		if (rowLengths[row] > 0) {
			data[row] = new int[rowLengths[row]];
			for(int i = 0; i < n1; i++)
                data[row][i] = it1[i];
        }
        notifyChanged();
		}

	/** Calculates the sum and index information for each row */
	public final void rebuildIndex() {
        rowSums = null;
        nonZeroRows = null;
        nonZeroCount = 0;
		
        // Calculates the sum of each row
		int n = rowCount;
		rowSums = new int[n];
		// Holds at least one slot, since row 0 is registered even when there are no rows.
		nonZeroRows = new int[n <= 0? 1: n];
		for(int i = 0; i < n; i++) {
			int m = getRowLength(i);
			for(int j = 0; j < m; j++) {
				int k = getValue(i, j);
                rowSums[i] += k;
            }
        }
        // Registers row 0 and every other row having a positive sum
		nonZeroRows[nonZeroCount++] = 0;
		for(int j = 1; j < n; j++) {
			int sum2 = rowSums[j];
			if(sum2 > 0)
                nonZeroRows[nonZeroCount++] = j;
            }
		}

	/** Reports when the matrix size or content is changed */
	final void notifyChanged() {
        // The constructor sets notifyOnChange, so every size or content change reports code 144.
        if (notifyOnChange)
			ActorRegistry.reportError(144);
	}

}
