/*
 * Owner data for command and target widgets: command id, start position, drag step and flag bits.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Tag;

final class TouchParams implements Tag
{
    // attributes
    public int commandId;
    public int startY;
    public int startX;
    public int dragStep;
    public int flags;

}
