/*
 * Draws one monster's status card in battle: a 180×160 window holding its name, an animated
 * portrait, HP and MP values with shaded gauges, and either a cycling status label or its level.
 * prepareActions places the card by column. applyActionEffect paints the whole card on each call
 * and advances the portrait animation and the status cycle. onTurnEnd paints only the overlay
 * icon, and onTurnStart paints nothing. Both painting methods read the position, phase and flags
 * kept in BattleActor and apply the same bob and drop offsets, so the overlay stays aligned with
 * the full card.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.Sprite;
import com.a.game.Renderer;

final class MonsterCard
        extends BattleActor {

    /**
     * Incremented once per full draw that has a portrait sprite. Bit 2 picks the frame, so the
     * portrait flips between its two 64-pixel frames every 4 draws.
     */
    private int animFrame = 0;


    protected MonsterCard(int index, Monster monster) {
        super(index, monster, true, 0);
    }


    @Override
    protected final void prepareActions() {
        // Three slots 0xb4 (180) apart, the card width, so the cards sit edge to edge: column 0
        // gives x 130, column 1 gives 310, column 2 gives 490, and column 4 wraps back to 310.
        setPosition(column % 3 * 0xb4 + 130, 0);
    }

    @Override
    protected final void onTurnEnd(Painter painter) {
        int x = gridX, y = gridY;
        // A positive phase bobs the card by one pixel: odd phases move it down and even phases
        // move it up, so consecutive phases alternate. A phase of zero or less leaves it still.
        int jumpFrame = phase;

        if (jumpFrame > 0) {
            if ((jumpFrame & 1) != 0) {
                y++;
            } else {
                y--;
            }
        }

        if (hasExtraFlag) {
            y += 12;
        }

        // The icon is the 48×48 region at x 48 of icons[11]. It is centred over the 64-pixel
        // portrait (x+8+32−24 = x+16) and starts 48 px above the portrait top. (frameTick/3)%3
        // makes it shift 0, 1, 2 px, changing every 3 ticks; for example tick 7 gives 2.
        if (isDirty) {
            painter.drawImageRegion(ActorRegistry.icons[11],
                    x + 8 + 32 - 24,
                    y + 72 - 24 - 24 + (ActorRegistry.frameTick / 3) % 3,
                    48, 0, 48, 48);
        }
    }

    @Override
    protected final void onTurnStart(Painter painter) {}


    @Override
    protected final void applyActionEffect(Painter p) {
        Sprite portraitImage = sprite;
        int x = gridX, y = gridY;
        int jumpFrame = phase;

        if (jumpFrame > 0) {
            if ((jumpFrame & 1) != 0) {
                y++;
            } else {
                y--;
            }
            // Only the full draw sets this delay when phase is exactly 6; onTurnEnd applies the
            // bob without it.
            if (jumpFrame == 6) {
                BattleController.setDelay(6);
            }
        }

        if (hasExtraFlag) {
            y += 12;
        }

        int borderColor;
        // Status 7 switches the border and text colour, and below it changes the style argument
        // passed to drawNumber from 0 to 3.
        if (hasStatus(7)) {
            borderColor = Renderer.rgb(210,  83,   1);
        } else {
            borderColor = Renderer.rgb(240, 240, 232);
        }
        BattleCommands.drawWindow(p, x, y, 180, 160, borderColor);

        p.fillRect(x + 3, y + 38, x + 180 - 3, y + 38);

        // The player's side uses shortName and colours it with displayIndex, then restores the
        // border colour for the text drawn after it. The enemy side uses monsterName. Both are
        // centred at x+90, the middle of the 180-wide card.
        if (isPlayerSide) {
            p.setColor(displayIndex);
            p.drawTextAligned(shortName, x + 90, y + 12, 1);
            p.setColor(borderColor);
        } else {
            p.setColor(borderColor);
            p.drawTextAligned(monsterName, x + 90, y + 12,
                    1);
        }

        // If isImageVisible is false, images[1] replaces the portrait. A null sprite shows a
        // two-line text placeholder.
        if (isImageVisible()) {
            if (portraitImage != null) {
                // Post-increment: draws 0–3 give clip 0, 4–7 give clip 64, then the pattern
                // repeats.
                int clipX = ((animFrame++) >> 2 & 1) * 64;
                p.drawImageRegion(portraitImage, x + 8, y + 72,
                        clipX, 0, 64, 64);
            } else {
                p.setColor(Renderer.rgb(255, 255, 255));
                p.drawText("NO", x + 8, y + 72);
                p.drawText("IMAGE", x + 8, y + 72 + 24);
            }
        } else {
            p.drawImage(BattleController.images[1],
                    x + 8 + 14, y + 72);
        }

        p.setColor(borderColor);

        // sep puts the colon one 24-pixel glyph after the label letter.
        int sep = 24;
        p.drawText("Ｈ", x + 76, y + 48);
        p.drawText(":", x + 76 + sep, y + 48);
        if (hasStatus(7)) {
            Util.drawNumber(p, currentHp, x + 76 + 92, y + 48,
                    3, true, false, 75);
        } else  {
            Util.drawNumber(p, currentHp, x + 76 + 92, y + 48,
                    0, true, false, 75);
        }
        // The gauge sits one text row below the value, in the same 92-pixel column.
        drawGauge(p, x + 76, y + 48 + 24,
                Renderer.rgb(0, 192, 255), maxHp, currentHp);

        p.setColor(borderColor);
        p.drawText("Ｍ", x + 76, y + 88);
        p.drawText(":", x + 76 + sep, y + 88);
        if (hasStatus(7)) {
            Util.drawNumber(p, currentMp, x + 76 + 92, y + 88,
                    3, true, false, 75);
        } else {
            Util.drawNumber(p, currentMp, x + 76 + 92, y + 88,
                    0, true, false, 75);
        }
        drawGauge(p, x + 76, y + 88 + 24,
                Renderer.rgb(128, 255, 128), maxMp, currentMp);

        // Cycle to the next status that is currently active
        if (actionIndex != -1 && (BattleController.frameCounter % 32) == 0) {
            int idx = actionIndex,
                    n = commandIds.length;
            do {
                idx++;
            } while (!hasStatus(commandIds[idx % n]));
            actionIndex = idx % n;
        }

        // Cases 0–7 depend on the position in commandIds, not on the status id. Each draws a
        // coloured label centred at x+122, the middle of the gauge column. Any other value,
        // including −1, shows the level instead.
        switch (actionIndex) {
            case 0:
                p.setColor(Renderer.rgb(182,  70, 229));
                p.drawTextAligned("毒", x + 76 + 46, y + 128,
                        1);
                break;
            case 1:
                p.setColor(Renderer.rgb(112,  18, 151));
                p.drawTextAligned("猛毒", x + 76 + 46, y + 128,
                        1);
                break;
            case 2:
                p.setColor(Renderer.rgb(237, 137, 229));
                p.drawTextAligned("眠り", x + 76 + 46, y + 128,
                        1);
                break;
            case 3:
                p.setColor(Renderer.rgb(255, 234,  58));
                p.drawTextAligned("混乱", x + 76 + 46, y + 128,
                        1);
                break;
            case 4:
                p.setColor(Renderer.rgb(249, 176,  20));
                p.drawTextAligned("マヒ", x + 76 + 46, y + 128,
                        1);
                break;
            case 5:
                p.setColor(Renderer.rgb(156,   0,   0));
                p.drawTextAligned("呪い", x + 76 + 46, y + 128,
                        1);
                break;
            case 6:
                p.setColor(Renderer.rgb(176, 176, 176));
                p.drawTextAligned("マホトン", x + 76 + 46, y + 128,
                        1);
                break;
            case 7:
                p.setColor(Renderer.rgb(184, 230, 229));
                p.drawTextAligned("マヌーサ", x + 76 + 46, y + 128,
                        1);
                break;
            default :
                p.setColor(borderColor);

                p.drawText("L", x + 76, y + 128);
                p.drawText("v", x + 76 + 12, y + 128);
                p.drawText(":", x + 76 + sep, y + 128);
                if (hasStatus(7)) {
                    Util.drawNumber(p, level, x + 76 + 92, y + 128,
                            3, true, false, 75);
                } else {
                    Util.drawNumber(p, level, x + 76 + 92, y + 128,
                            0, true, false, 75);
                }
                break;
        }

        // Drawn last so the overlay icon covers the portrait.
        if (isDirty) {
            p.drawImageRegion(ActorRegistry.icons[11],
                    x + 8 + 32 - 24,
                    y + 72 - 24 - 24 + (ActorRegistry.frameTick / 3) % 3,
                    48, 0, 48, 48);
        }
    }

    /**
     * The bar is 92 pixels wide at most and 12 tall, and scales linearly: currentHp 30 of maxHp
     * 120 gives 92*30/120 = 23. A maxHp of 0 gives an empty bar instead of dividing by zero.
     */
    private static void drawGauge(Painter p, int x, int y,
            int baseColor, int maxHp, int currentHp) {
        int barWidth;

        if (maxHp == 0) {
            barWidth = 0;
        } else {
            barWidth = 92 * currentHp / maxHp;
        }

        int b = 2, height = 12;

        // Each channel is masked in place so it can be darkened separately in the loop.
        int gaugeRed   = baseColor & 0xFF0000;
        int gaugeGreen = baseColor & 0x00FF00;
        int gaugeBlue  = baseColor & 0x0000FF;
        int gaugeY = y;

        // Six 2-pixel strips fill the 12-pixel height, each one darker than the last: the red byte
        // drops by 16, green by 32 and blue by 4. A green byte of 192 gives strips 192, 160, 128,
        // 96, 64, 32.
        for (int g = 0; g < 3 * 2; g++) {
            // Alpha is forced opaque whatever baseColor carried.
            p.setColor(0xFF000000 | gaugeRed | gaugeGreen | gaugeBlue);
            p.fillRectDirect(x, gaugeY, barWidth, b);

            gaugeRed   -= 0x100000;
            gaugeGreen -= 0x002000;
            gaugeBlue  -= 0x000004;
            // Clamping at 0 keeps a channel from going negative, which would set the high bits and
            // spill into the other channels and alpha when ORed.
            if (gaugeRed   < 0) {
                gaugeRed   = 0;
            }
            if (gaugeGreen < 0) {
                gaugeGreen = 0;
            }
            if (gaugeBlue  < 0) {
                gaugeBlue  = 0;
            }

            gaugeY += b;
        }

        p.setColor(Renderer.rgb(0, 0, 0));
        // The unfilled rest of the 92 pixels is painted black at full height. A full bar leaves
        // width 0.
        p.fillRectDirect(x + barWidth, y, 92 - barWidth, height);
    }
}
