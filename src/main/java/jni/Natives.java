package jni;

public class Natives {
	
	private static int lastError = 0;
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
