/*
 * Keeps a ring of fifteen short-lived floating labels (digit images or pickup text) over actors,
 * and draws an HP bar for a timed target. Each add method writes one slot in screen coordinates.
 * Each call to drawEffects draws every active slot, lifts it by an age-based offset and frees it
 * after ten draws. clear empties all slots.
 */
package main;

import app.core.ScreenTransition;
import app.core.TextPager;

public final class FloatingEffects
{
  /**
   * Each row is one slot: [0] screen x, [1] screen y, [2] age in draws, [3] shown value, [4] kind,
   * [5] 1 while active.
   */
  int[][] effects = new int[15][6];

  /**
   * Wraps to 0 at the start of an add and is then incremented, so after any add it is at least 1;
   * drawEffects treats 0 as nothing added since creation or clear.
   */
  int nextSlot = 0;


  final void drawEffects(Actor target) {
    if (nextSlot != 0) {

      for (int i = 0; i < effects.length; i++) {
        if (effects[i][5] == 1) {

          int[] yOffsets = { 0, 8, 12, 14, 16 };
          // Age 0..9 halves to index 0..4, so the label rises in steps; e.g. age 7 gives index 3
          // and lifts it 14 pixels.
          int index = effects[i][2] / 2;

          // Kinds 0 to 3 pick a digit image set and its glyph size; kind 4 prints text instead.
          if (effects[i][4] == 1) {
            ScreenTransition.drawDigits(GameState.graphics, Director.hitNumImages[2], effects[i][3], effects[i][0], effects[i][1] - 21 - yOffsets[index], 22, 21, 2);

          }
          else if (effects[i][4] == 0) {
            ScreenTransition.drawDigits(GameState.graphics, Director.hitNumImages[1], effects[i][3], effects[i][0], effects[i][1] - 16 - yOffsets[index], 18, 16, 2);

          }
          else if (effects[i][4] == 2) {
            ScreenTransition.drawDigits(GameState.graphics, Director.hitNumImages[3], effects[i][3], effects[i][0], effects[i][1] - 15 - yOffsets[index], 13, 15, 2);

          }
          else if (effects[i][4] == 3) {
            ScreenTransition.drawDigits(GameState.graphics, Director.hitNumImages[4], effects[i][3], effects[i][0], effects[i][1] - 15 - yOffsets[index], 13, 15, 2);

          }
          else if (effects[i][4] == 4) {

            if (effects[i][3] >= 0) {
              TextPager.drawString(GameState.graphics, "Nhận được" + String.valueOf(GameData.getItemName(effects[i][3])), 16776960, effects[i][0], effects[i][1] - yOffsets[index], 33);

            }
            else {

              TextPager.drawString(GameState.graphics, String.valueOf(Math.abs(effects[i][3])) + "Ngọc", 16776960, effects[i][0], effects[i][1] - yOffsets[index], 33);
            }
          }


          // Aging comes after drawing, so each effect is drawn at ages 0 to 9, ten times, before
          // its slot is freed.
          effects[i][2] = effects[i][2] + 1;
          if (effects[i][2] >= 10) {
            effects[i][2] = 0;
            effects[i][5] = 0;
          }
        }
      }
    }

    if (target.timed && target.health > 0) {
      int barWidth = Director.hpFrame.getWidth();
      // Subtraction binds before the shift, so this centres the frame on a 320-pixel-wide screen.
      int x = 320 - barWidth >> 1;
      int y = 190;
      ScreenTransition.drawImageUnclipped(GameState.graphics, Director.hpFrame, x, y);
      // The fill width scales health to 186 pixels against the value from getReward; e.g. health
      // 50 of 100 gives 93.
      ScreenTransition.fillRectColor(GameState.graphics, x + 13, y + 3, target.health * 186 / GameData.getReward(target.param, target.timed), 5, 16498198);
    }
  }


  final void addEffect(Actor target, int value, boolean isCritical) {
    if (nextSlot >= this.effects.length) {
      nextSlot = 0;
    }
    // Positions are fixed-point with 8 fraction bits; x is the midpoint of bounds entries 0 and 2,
    // y uses bounds entry 1.
    int centerX = (target.xPos >> 8) + (target.getBounds(false)[0] + target.getBounds(false)[2]) / 2;
    int centerY = (target.yPos >> 8) + target.bounds[1];
    // A slot still showing is not overwritten: the new effect is dropped, but nextSlot still
    // advances.
    if (this.effects[nextSlot][5] == 0) {
      // The camera is subtracted once here, so the label stays where it spawned on screen even if
      // the camera moves.
      this.effects[nextSlot][0] = centerX - GameState.cameraX;
      this.effects[nextSlot][1] = centerY - GameState.cameraY - 6;
      this.effects[nextSlot][2] = 0;
      this.effects[nextSlot][3] = value;
      this.effects[nextSlot][4] = isCritical ? 1 : 0;
      this.effects[nextSlot][5] = 1;
    }
    nextSlot++;
  }

  /**
   * Same as addEffect but always with kind 2, the third digit image set.
   */
  final void addSmallEffect(Actor target, int value) {
    if (nextSlot >= this.effects.length) {
      nextSlot = 0;
    }
    int centerX = (target.xPos >> 8) + (target.getBounds(false)[0] + target.getBounds(false)[2]) / 2;
    int centerY = (target.yPos >> 8) + target.bounds[1];
    if (this.effects[nextSlot][5] == 0) {
      this.effects[nextSlot][0] = centerX - GameState.cameraX;
      this.effects[nextSlot][1] = centerY - GameState.cameraY - 6;
      this.effects[nextSlot][2] = 0;
      this.effects[nextSlot][3] = value;
      this.effects[nextSlot][4] = 2;
      this.effects[nextSlot][5] = 1;
    }
    nextSlot++;
  }


  // A non-negative value is an item id, a negative one an amount of gems.
  final void addPickupEffect(Actor target, int itemOrGems) {
    if (nextSlot >= this.effects.length) {
      nextSlot = 0;
    }
    int centerX = (target.xPos >> 8) + (target.getBounds(false)[0] + target.getBounds(false)[2]) / 2;
    int centerY = (target.yPos >> 8) + target.bounds[1];
    if (this.effects[nextSlot][5] == 0) {
      this.effects[nextSlot][0] = centerX - GameState.cameraX;
      // Unlike the digit labels, no 6-pixel lift is applied here.
      this.effects[nextSlot][1] = centerY - GameState.cameraY;
      this.effects[nextSlot][2] = 0;
      this.effects[nextSlot][3] = itemOrGems;
      this.effects[nextSlot][4] = 4;
      this.effects[nextSlot][5] = 1;
    }
    nextSlot++;
  }

  final void clear() {
    for (int i = 0; i < this.effects.length; i++) {
      this.effects[i][5] = 0;
      // Resetting nextSlot makes drawEffects skip its loop until the next add.
      this.nextSlot = 0;
    }
  }
}
