/*
 * Owner data for action widgets, read by ActionCallback.onPress.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Tag;

final class ActionParams implements Tag
{
    // attributes
    public int actionId;
    public int targetIndex;
};
