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

    /**
     * A negative length throws NegativeArraySizeException before the native call is made.
     */
    public NativeStream(int offset, int length)
    {
        byte[] pack = new byte[length];

        Natives.a(0, pack, offset, pack.length);

        stream = new DataInputStream(new ByteArrayInputStream(pack));
    }

    public final int read(byte[] data) throws IOException
    {
        return stream.read(data);
    }
}
