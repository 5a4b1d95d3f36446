package com.valvirio.android_googleplay.field;

/**
 * A save section that holds what read() took until the whole block has checked out; apply then
 * copies it into the game state, and finish does what follows from it.
 */
abstract class DataBlock extends DataReader {
    public abstract void apply();

    /** Runs after apply. Nothing follows for most blocks. */
    public void finish() {
    }

    @Override
    public final void onSuccess() {
        apply();
        finish();
    }
}
