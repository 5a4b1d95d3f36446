/*
 * Serializes one player record to and from a byte array: a length-prefixed name, two ints, two
 * more length-prefixed strings, five single bytes, one more int, then three SkillData slots, in
 * the same order for write and read. read also derives averageStat from the slot values, and
 * toBytes packs just the five single-byte fields.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

public final class SaveData {
	String name;
	int score;
	int playTime;
	String nickname;
	String message;
	int level;
	int rank;
	int stage;
	int mapId;
	int flag;
	int extra;
	SkillData[] slots;
	int averageStat;
	
	public SaveData() {
		name = "";
		score = 0;
		playTime = 0;
		nickname = "";
		message = "";
		level = 0;
		rank = 0;
		stage = 0;
		mapId = 0;
		flag = 0;
		extra = 0;
		slots = new SkillData[3];
		for(int i = 0; i < 3; i++)
			slots[i] = new SkillData();
		averageStat = 0;
	}

	/**
	 * Adds the UTF-8 byte lengths of the three strings to the fixed-width fields and to each
	 * slot's own getSize.
	 */
	public final int getSize() {
		int sz = ServerUtil.encodeUtf8(name).length + 1 + 4 + 4 + 1 + ServerUtil.encodeUtf8(nickname).length + 1 + ServerUtil.encodeUtf8(message).length + 1 + 1 + 1 + 1 + 1 + 4;
		for(int i = 0; i < 3; i++)
			sz += slots[i].getSize();
		return sz;
	}

	/**
	 * Each string is written as one length byte followed by its UTF-8 bytes; returns offset minus
	 * start, the number of bytes written.
	 */
	public final int write(byte[] dst, int offset) {
		int start = offset;
		byte[] nb = ServerUtil.encodeUtf8(name);
		int nl = ServerUtil.encodeUtf8(name).length;
		Util.writeByte(dst, offset, nl);
		offset++;
		ByteUtils.copyArray(dst, offset, nb, 0, nl);
		offset += nl;
		Util.writeInt(dst, offset, score);
		offset += 4;
		Util.writeInt(dst, offset, playTime);
		offset += 4;
		nb = ServerUtil.encodeUtf8(nickname);
		nl = ServerUtil.encodeUtf8(nickname).length;
		Util.writeByte(dst, offset, nl);
		offset++;
		ByteUtils.copyArray(dst, offset, nb, 0, nl);
		offset += nl;
		nb = ServerUtil.encodeUtf8(message);
		nl = ServerUtil.encodeUtf8(message).length;
		Util.writeByte(dst, offset, nl);
		offset++;
		ByteUtils.copyArray(dst, offset, nb, 0, nl);
		offset += nl;
		Util.writeByte(dst, offset, level);
		offset++;
		Util.writeByte(dst, offset, rank);
		offset++;
		Util.writeByte(dst, offset, stage);
		offset++;
		Util.writeByte(dst, offset, mapId);
		offset++;
		Util.writeByte(dst, offset, flag);
		offset++;
		Util.writeInt(dst, offset, extra);
		offset += 4;
		for(int i = 0; i < 3; i++)
			offset += slots[i].writeTo(dst, offset);

		return offset - start;
	}

	/**
	 * useUtf8 chooses between decodeUtf8 and decodeSjis for all three strings; lengths are read
	 * unsigned, so each string spans 0 to 255 bytes. Returns the bytes consumed, counted like
	 * write's result.
	 */
	public final int read(byte[] src, int offset, boolean useUtf8) {
		int start = offset;
		int len;
		len = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		if(useUtf8)
			name = ServerUtil.decodeUtf8(src, offset, len);
		else
			name = ServerUtil.decodeSjis(src, offset, len);
		offset += len;
		score = ByteUtils.readInt(src, offset);
		offset += 4;
		playTime = ByteUtils.readInt(src, offset);
		offset += 4;	 
		len = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		if(useUtf8)
			nickname = ServerUtil.decodeUtf8(src, offset, len);
		else
			nickname = ServerUtil.decodeSjis(src, offset, len);
		offset += len;
		len = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		if(useUtf8)
			message = ServerUtil.decodeUtf8(src, offset, len);
		else
			message = ServerUtil.decodeSjis(src, offset, len);
		offset += len;
		level = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		rank = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		stage = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		mapId = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		flag = ByteUtils.readUnsignedByte(src, offset);
		offset++;
		extra = ByteUtils.readInt(src, offset);
		offset += 4;
		for(int i = 0; i < 3; i++)
			offset += slots[i].readFrom(src, offset, useUtf8);

		// Example: two counted slots whose six values sum to 120 and 240 give 360 / 2 = 180, then
		// 180 / 6 = 30, which expToLevel converts; integer division drops remainders.
		averageStat = 0;
		int slotCount = 0;
		for(int i = 0; i < 3; i++) {
			// Only slots with values[0] >= 0 count; each adds values[3] to values[8].
			if(slots[i].values[0] >= 0) {
				slotCount++;
				averageStat += slots[i].values[3];
				averageStat += slots[i].values[4];
				averageStat += slots[i].values[5];
				averageStat += slots[i].values[6];
				averageStat += slots[i].values[7];
				averageStat += slots[i].values[8];
			}
		}

		// With no counted slots averageStat stays 0 and expToLevel is not called, which also
		// avoids dividing by zero.
		if(slotCount != 0) {
			averageStat /= slotCount;
			averageStat /= 6;
			averageStat = ServerUtil.expToLevel(averageStat);
		}

		return offset - start;
	}

	/**
	 * Covers only level, rank, stage, mapId and flag, in write's order; strings, ints and slots
	 * are left out.
	 */
	public final byte[] toBytes() {
		byte[] tmp = new byte[5];
		int offset = 0;
		Util.writeByte(tmp, offset, level);
		offset++;
		Util.writeByte(tmp, offset, rank);
		offset++;
		Util.writeByte(tmp, offset, stage);
		offset++;
		Util.writeByte(tmp, offset, mapId);
		offset++;
		Util.writeByte(tmp, offset, flag);
		return tmp;
		}
}
