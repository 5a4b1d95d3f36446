/*
 * Draws a battle unit as a 160-pixel cell in a row centred across 480 pixels, in three layers. The
 * first is the sprite, or a NO IMAGE fallback, with the name below it in certain battle states.
 * The second is an overlay image along the cell's bottom, and the third is a 48-pixel frame near
 * the top while isDirty is set. Each layer is skipped while pickTargetCommand reports the unit
 * hidden.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.Sprite;
import com.a.game.Renderer;

final class ThumbnailCell extends BattleActor
{
  protected ThumbnailCell(int slotIndex, Monster templateMonster)
  {
    super(slotIndex, templateMonster, false, 1);
  }

  @Override
  protected final void prepareActions() {
    // Example: with two front-row units, (480 - 320) >> 1 = 80, so slot 1 sits at 80 + 160 = 240
    // and x = 400.
    int offset = (480 - frontRow.count * 160 >> 1) + slotIndex % frontRow.count * 160;
    setPosition(160 + offset, 163);
  }

  // Hidden while status 7 is set, and on even frames of the flash counter.
  private final boolean pickTargetCommand() {
    boolean visible = true;
    if (!hasStatus(7)) {
      int flashCounter = this.flashCounter;
      if (!(flashCounter > 0 && (flashCounter & 1) == 0)) {
        return visible;
      }
    }
    return false;
  }

  @Override
  protected final void applyActionEffect(Painter painter) {
    Sprite sprite = this.sprite;
    int x = this.gridX;
    int y = this.gridY;
    if (pickTargetCommand()) {
      if (sprite != null)
    	painter.drawImageRegion(sprite, x, y, 0, 0, 160, 160);
      else {
        painter.setColor(Renderer.rgb(255, 255, 255));
        Util.drawCentered(painter, "NO IMAGE", x + 40, y);
      }
      if ((BattleState.isActive()) || (BattleState.isBusy()) || 
        (BattleState.isEnd()) || (BattleState.isFinished()) || (BattleState.isWait()) || (
        (BattleState.isIdle()) && (BattleController.arenaType == 8)))
      {
        painter.setColor(Renderer.rgb(0, 0, 0));
        Util.drawCentered(painter, this.name, x + 160 / 2 - 1, y + 168 - 1);
      }
    }
  }

  @Override
  protected final void onTurnStart(Painter painter)
  {
    Sprite sprite = this.sprite;
    int x = this.gridX;
    int y = this.gridY;

    if ((pickTargetCommand()) && 
      (sprite != null) && (this.imageIndex >= 0)) {
      // Overlay images start at entry 10 of BattleController.images, offset by imageIndex.
      sprite = BattleController.images[(this.imageIndex + 10)];
      painter.drawImage(sprite, x, y + 160 - 32);
    }
  }

  @Override
  protected final void onTurnEnd(Painter painter) {
    int x = this.gridX;
    int y = this.gridY;
    if (pickTargetCommand())
      if (this.isDirty)
      {
        Sprite image = ActorRegistry.frameImages[11];
        x += 80;

        // Draws region 48, 0, 48, 48 of frame image 11, shifted 24 left of the cell's centre. Its
        // y offset steps through 0, 1, 2, changing every third animTick.
        painter.drawImageRegion(image, x - 24, y + ActorRegistry.animTick / 3 % 3, 48, 0, 48, 48);
      }
  }
}
