/*
 * Tag carrying the stage id and slot that SceneListener.onPress reads.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Tag;

final class LaunchParams implements Tag {
	public int stageId;
	public int slot;
}
