/*
 * Holds an integer id with its text; set replaces both together.
 */
package com.valvirio.android_googleplay.field;

final class IdText {
	int id;
	String text;

	IdText(byte b) {
		this();
	}

	IdText() {
		super();
	}

	public final void set(int id, String text) {
		this.id = id;
		this.text = text;
	}
}
