/*
 * Mutable holder pairing a source, index, text, repeat count and Sprite callback.
 */
package com.valvirio.android_googleplay.field;

import app.game.Sprite;

final class PendingRequest
{
	public Character source;
	public int index;
	public String text;
	public int repeatCount;
	public Sprite callback;
}
