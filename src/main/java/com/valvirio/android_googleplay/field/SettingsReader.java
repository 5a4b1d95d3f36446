/*
 * Parses a fixed 40-byte settings record into StateSnapshot fields and returns the offset past it.
 * It fills the same fields as HeaderReader but with narrower widths: state, music and battleBg are
 * single unsigned bytes here.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SettingsReader extends StateSnapshot {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        state = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        gameMode = ByteUtils.readInt(data, offset);
        offset += 4;
        mapId = ByteUtils.readUnsignedByte(data, offset++);
        posX = ByteUtils.readShort(data, offset);
        offset += 2;
        posY = ByteUtils.readInt(data, offset);
        offset += 4;
        direction = ByteUtils.readInt(data, offset);
        offset += 4;
        encounterRate = ByteUtils.readInt(data, offset);
        offset += 4;
        // music is one unsigned byte in this layout, so it ranges from 0 to 255.
        music = ByteUtils.readUnsignedByte(data, offset++);
        weather = ByteUtils.readInt(data, offset);
        offset += 4;
        windowColor = ByteUtils.readUnsignedByte(data, offset++);
        battleBg = ByteUtils.readUnsignedByte(data, offset++);
        battleMusic = ByteUtils.readInt(data, offset);
        offset += 4;
        // The five party ids take one unsigned byte each.
        for (int i = 0; i < 5; i++) {
            partyIds[i] = ByteUtils.readUnsignedByte(data, offset++);
        }
        flags = ByteUtils.readInt(data, offset);
        offset += 4;
        return offset;
    }
}
