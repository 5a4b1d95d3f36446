package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import jni.Natives;

/**
 * Wraps a fresh buffer of length bytes in a DataInputStream, so reads stop at the buffer's end.
 */
public final class NativeStream
{
    public DataInputStream stream;

    /** Where a writer puts the next record: the store (scratchpad 0, as the reader) and position. */
    public int handle;
    public int position;

    /**
     * A negative length throws NegativeArraySizeException before the native call is made.
     */
    public NativeStream(int offset, int length)
    {
        byte[] pack = new byte[length];

        Natives.a(0, pack, offset, pack.length);

        stream = new DataInputStream(new ByteArrayInputStream(pack));
    }

    /** A writer for the records from offset on; the caller writes with Natives.b. */
    public NativeStream(int offset)
    {
        position = offset;
    }

    public final int read(byte[] data) throws IOException
    {
        return stream.read(data);
    }
}
