/*
 * Turns a hex string into text. Each byte takes its high digit from the second half of the string
 * and its low digit from the first half, matched by position. Any parse error yields null.
 */
package app.billing;

public final class StringDecoder {
	public static String decodeString(String value)
	  {
	    String result= null;
	    int i;
	    byte b[] = new byte[value.length() / 2];
	    try {
	    for (i = 0; i < b.length; i++) {
	    	b[i] = Integer.decode("#" + value.substring(value.length() / 2 + i, value.length() / 2 + i + 1) 
	    			+ value.substring(i, i + 1)).byteValue();
	    }
	    result = new String(b);} catch (Exception e) {
	    	return null;
	    }
	    return result;
	  }
}
