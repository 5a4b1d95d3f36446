/*
 * Android input filter that accepts an insertion only when all of it is ASCII letters, digits or
 * hyphens, and otherwise rejects the whole insertion.
 */
package com.valvirio.android_googleplay.field;

import android.text.InputFilter;
import android.text.Spanned;

final class AlphanumericInputFilter implements InputFilter
{
	private AlphanumericInputFilter(MtxLauncher owner)
	{
		launcher = owner;
	}

	AlphanumericInputFilter(MtxLauncher owner, byte marker)
	{
		this(owner);
	}
	
    @Override
    public final CharSequence filter(CharSequence source, int start,
                                     int end, Spanned dest, int dstart, int dend) {
        String str = source.toString();
        
        // The pattern is tested against the whole source sequence, so pasting "ab_c" drops all
        // four characters, not just the underscore. An empty source, as in a deletion, matches and
        // passes.
        if (!str.matches("^[0-9a-zA-Z-]*$")) {
            return "";
        }
        
        return source;
    }    
	
	final MtxLauncher launcher;
}
