package jni;

import com.a.game.GameActivity;

import java.io.File;
import java.util.HashSet;

public class Natives {
	
	private static int lastError = 0;
	/**
	 * Handles opened by open, a or b. a and b open a store on first use, because their callers
	 * (NativeStream, SourceStreams' scratchpad ids, Util.writeRecord) never call open.
	 */
	private static final HashSet<Integer> opened = new HashSet<Integer>();
	private static native int FileIOOpen(int thisPtr, byte []filePath, int filePathSize, int mode, byte isOverwrite);
	private static native int FileIORead(int thisPtr, byte []out, int outOffset, int filePosition, int dataLength);
	private static native int FileIOFlush(int thisPtr);
	private static native int FileIOWrite(int thisPtr, byte[] data, int filePosition, int dataLength, int writeOption );
	private static native int FileIOClose(int thisPtr);
	
    static {
        // Loaded once at class initialization, before any native method can run.
        System.loadLibrary("FileIO");
    }
    
    // Error codes -10 and -20 are cleared and not reported as errors.
    public static boolean hasError(){
    	if(lastError == -10) lastError = 0;
    	if(lastError == -20) lastError = 0;
    	return lastError != 0;
    }
    
	public static int close(int thisPtr){
		synchronized(opened){ opened.remove(thisPtr); }
		int code = FileIOClose(thisPtr);
		if(code != 0) lastError = code;
		return code;
	}
	
	
	public static int open(int thisPtr, String filePath, int mode, byte isOverwrite){
		byte[] textBytes = null;
		try {
			// The native side takes the path as Shift_JIS bytes plus an explicit length.
			textBytes = filePath.getBytes("sjis");
		} catch (Throwable nounsupported) {}
		// Only open resets lastError. Other calls overwrite it just on a nonzero code, so an
		// earlier failure stays reported.
		lastError = 0;
		int code = FileIOOpen(thisPtr, textBytes, textBytes.length, mode, isOverwrite);
		if(code != 0) lastError = code;
		synchronized(opened){ opened.add(thisPtr); }
		return code;
	}
	
	/**
	 * Store id is the handle. A store not yet opened is opened read/write at
	 * files/scratchpad<id> of the app, the scratchpad:///<id> that SourceStreams names. This does
	 * not reset lastError, unlike open.
	 */
	private static void openStore(int id){
		synchronized(opened){
			if(opened.contains(id)) return;
			String path = new File(GameActivity.getContext().getFilesDir(), "scratchpad" + id).getPath();
			byte[] textBytes = null;
			try {
				textBytes = path.getBytes("sjis");
			} catch (Throwable nounsupported) {}
			int code = FileIOOpen(id, textBytes, textBytes.length, 1, (byte)0);
			if(code != 0) lastError = code;
			// A failed open is tried again on the next call.
			if(code == 0 || code == -20) opened.add(id);
		}
	}
	
	/** Reads dataLength bytes at filePosition of store id into out[0..]. */
	public static int a(int id, byte[] out, int filePosition, int dataLength){
		openStore(id);
		int code = FileIORead(id, out, 0, filePosition, dataLength);
		if(code != 0) lastError = code;
		return code;
	}
	
	/** Writes data[0..dataLength) at filePosition of store thisPtr. */
	public static int b(int thisPtr, byte[] data, int filePosition, int dataLength){
		openStore(thisPtr);
		int code = FileIOWrite(thisPtr, data, filePosition, dataLength, 0);
		if(code != 0) lastError = code;
		return code;
	}
	
	public static int read(int thisPtr, byte[] out, int outOffset, int dataLength){
		// Always reads from file position 0.
		int code = FileIORead(thisPtr, out, outOffset, 0, dataLength);
		if(code != 0) lastError = code;
		return code;
	}
	
	public static int flush(int thisPtr){
		int code = FileIOFlush(thisPtr);
		if(code != 0) lastError = code;
		return code;
	}
	
	public static int write(int thisPtr, byte[] data, int dataLength, int writeOption ){
		// Always writes from file position 0.
		int code = FileIOWrite(thisPtr, data, 0, dataLength, writeOption);
		if(code != 0) lastError = code;
		return code;
	}

}
