package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

/**
 * Base for framed blocks: a type byte, a 4-byte body size, the body, then one trailing byte.
 * readBody returns the position after the body, or a negative value on failure.
 */
abstract class BlockParser {
    static boolean compressed = false;
    static String message;
    /**
     * Set while the player's own save is read: each section's bytes are then kept as its block's
     * (ActorRegistry.putSlotData), so a block the game has no writer for goes back as it was read.
     */
    static boolean keepBlocks;

    public abstract int readBody(byte[] data, int offset, int compressFlag, int size, int mode);

    public void onEmpty() {
    }

    public void onSuccess() {
    }

    public final int parse(String text, byte[] data, int offset) {
        return parse(text, data, offset, 0);
    }

    /**
     * Returns the offset after the block, or -1, with error text added to message. Type 1 is a
     * one-byte empty block. Type 3 sets compressed, which is never cleared here, and is parsed
     * like type 0.
     */
    public final int parse(String text, byte[] data, int offset, int mode) {
        message = text;
        switch (DialogManager.checkPacket(data, offset)) {
            case 1:
                onEmpty();
                keep(text, data, offset, offset + 1);
                return offset + 1;
            case 2:
                return -1;
            case 3:
                compressed = true;
                // fall through: type 3 is read like type 0
            case 0:
                break;
            default:
                return -1;
        }
        if (!DialogManager.verifyChecksum(data, offset)) {
            message += "\nCheck Sum Error";
            return -1;
        }
        int pos2 = offset + 1;
        // compress is the block's first byte, the same one the type was read from. It is passed on
        // as compressFlag.
        short compress = ByteUtils.readUnsignedByte(data, offset);
        int pos3 = pos2 + 4;
        int size = ByteUtils.readInt(data, pos2);
        int body = readBody(data, pos3, compress, size, mode);
        if (body < 0) {
            message += "\nBlock Error";
            return -1;
        } else if (body != pos3 + size) {
            message += "\nBlock size Error";
            message += " ";
            message += size;
            message += "(";
            message += body - pos3;
            message += ")";
            message += "\n";
            message += compress;
            message += "\n";
            message += data[pos3 + size];
            return -1;
        } else {
            onSuccess();
            keep(text, data, offset, pos3 + size + 1);
            return pos3 + size + 1;
        }
    }

    private static void keep(String text, byte[] data, int start, int end) {
        // The label starts with the block id: "[141]:..." is block 141.
        if (keepBlocks) {
            ActorRegistry.putSlotData(Integer.parseInt(text.substring(1, text.indexOf(']'))), data, start, end);
        }
    }
}
