/*
 * Runs a one-shot countdown in slot 1 of each two-entry array. arm starts it, and tick counts it
 * down once per call; when it expires, tick clears slot 1's ready flag on the command set of every
 * front-row and back-row unit and marks a pending value. consume turns that pending value into one
 * message page.
 */
package com.valvirio.android_googleplay.field;

public final class Countdown
{
    protected final int maxSlots = 0;
    protected final int slotOne = 1;
    protected final int slotTwo = 2;
    protected final int slotFour = 4;
    protected boolean[] isReadyFlags = new boolean[2];
    protected int[] values = new int[2];
    protected int[] timers = new int[2];

  protected Countdown()
  {
  }

  protected final void arm()
  {
    this.timers[1] = 4;
    isReadyFlags[1] = true;
  }

  /**
   * arm sets 4, and ticks take it to 3, 2, 1 and 0; the fifth tick finds 0, fires and leaves the
   * timer at -1.
   */
  public final void tick()
  {
    int[][] checks = { { 1, 1 } };

    for (int i = 0; i <= 0; i++) {
      if (this.isReadyFlags[checks[i][0]]) {
        boolean isOverflow = this.timers[checks[i][0]] - 1 < 0;
        if (isOverflow) {
          this.timers[checks[i][0]] = 0;
        }
        this.timers[checks[i][0]] -= 1;
        if (!isOverflow)
          continue;
        for (int j = 0; j < BattleActor.actorQueue.frontRow.count; j++) {
          BattleActor.actorQueue.frontRow.getUnit(j).commandSet.isReadyFlags[checks[i][0]] = false;
        }

        for (int j = 0; j < BattleActor.actorQueue.backRow.count; j++) {
          BattleActor.actorQueue.backRow.getUnit(j).commandSet.isReadyFlags[checks[i][0]] = false;
        }

        this.values[checks[i][0]] = checks[i][1]; 
      }
    }
  }

  /**
   * Fires at most once per expiry, because the value is reset to 0 before page 256 is set.
   */
  public final boolean consume(BattleMessage message)
  {
    int[][] checks = { { 1, 256 } };

    for (int i = 0; i <= 0; i++) {
      if (this.values[checks[i][0]] == 1) {
        this.values[checks[i][0]] = 0;

        message.setPage(checks[i][1]); return true;
      }
    }
    return false;
  }
}
