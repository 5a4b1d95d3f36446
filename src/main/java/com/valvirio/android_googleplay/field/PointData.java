/*
 * Tag object carrying the value and state that InputHandler.onPress reads from a widget's owner.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Tag;

final class PointData implements Tag
{
    public int value;
    public int state;
}
