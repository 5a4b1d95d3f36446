/*
 * Per-widget data read by the touch listener: the cell index and the button value.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Tag;

final class TouchPayload implements Tag {
    public int cellIndex;
    public int value;
}
