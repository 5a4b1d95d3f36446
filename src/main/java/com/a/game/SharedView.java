/*
 * A static slot holding one View reference for use across the program.
 */
package com.a.game;

import android.view.View;

public final class SharedView {

    /** 共有するViewへの参照 */
    public static View view;

}
