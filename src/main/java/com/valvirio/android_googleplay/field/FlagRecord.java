/*
 * Packs flag groups and single flags into bytes, and getSize gives the byte count that write
 * produces. The layout is the group count, one size byte per group, then the group flags packed
 * eight per byte from bit 0, followed by a trailing partial byte. After that come a 16-bit
 * single-flag count and the single flags, packed the same way with their own trailing byte.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class FlagRecord {
	boolean hasSingleFlags;
	int singleCount;
	int groupCount;
	int[] groupSizes;
	boolean[] singleFlags;
	boolean[][] flags;

	public FlagRecord() {
		super();
		this.hasSingleFlags = false;
		this.singleCount = 0;
		this.groupCount = 0;
		this.groupSizes = null;
		this.singleFlags = null;
		this.flags = null;
		this.hasSingleFlags = true;
	}

	/**
	 * Example: groups of 3 and 5 flags with no single flags give 1 + 2 size bytes + 1 full byte +
	 * 1 trailing byte + 2 + 1 trailing byte = 8.
	 */
	public final int getSize() {
		int i = 1;

		for (int index = 0; index < this.groupCount; index++) {
			i++;
		}
		int bits = 0;
		for (int subgroups = 0; subgroups < this.groupCount; subgroups++) {
			for (int flags = 0; flags < this.groupSizes[subgroups]; flags++) {
				if (++bits >= 8) {
					i++;
					bits = 0;
				}
			}
		}
		i++;
		i++;
		i++;
		bits = 0;
		for (int flags = 0; flags < this.singleCount; flags++) {
			if (++bits >= 8) {
				i++;
				bits = 0;
			}
		}
		i++;
		return i;
	}

	// The group count is always stored at byte 5, and the length is counted from there.
	public final int write(byte[] dst, int offset) {
		int i = offset;
		Util.writeByte(dst, 5, this.groupCount);
		i++;
		for (int group = 0; group < this.groupCount; group++) {
			Util.writeByte(dst, i, this.groupSizes[group]);
			i++;
		}
		int packed = 0;
		int bit = 0;
		for (int group = 0; group < this.groupCount; group++) {
			for (int flag = 0; flag < this.groupSizes[group]; flag++) {
				packed |= this.flags[group][flag] ? 1 << bit : 0;
				if (++bit >= 8) {
					Util.writeByte(dst, i, packed);
					i++;
					bit = 0;
					packed = 0;
				}
			}
		}
		Util.writeByte(dst, i, packed);
		i++;
		Util.writeShort(dst, i, this.singleCount);
		i += 2;
		packed = 0;
		bit = 0;
		for (int flag = 0; flag < this.singleCount; flag++) {
			packed |= this.singleFlags[flag] ? 1 << bit : 0;
			if (++bit >= 8) {
				Util.writeByte(dst, i, packed);
				i++;
				bit = 0;
				packed = 0;
			}
		}
		Util.writeByte(dst, i, packed);
		i++;
		return i - 5;
	}

	/**
	 * Reports change 142 to ActorRegistry only when hasSingleFlags is set, which the constructor
	 * does.
	 */
	final void notifyChanged() {
		if (this.hasSingleFlags)
			ActorRegistry.reportChange(142);
	}
}
