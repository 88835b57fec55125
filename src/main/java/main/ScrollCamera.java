/*
 * Keeps a 320x240 camera over a level whose actors come from fixed-size script records, and draws
 * the scene and HUD for that view. initPool cuts scriptData into records, creates permanent actors
 * for some, and creates a pool of reusable actors for the rest; updateObjects binds pooled actors
 * to records whose spawn point is near the view, releases them when far, updates every actor, then
 * moves the camera. The camera either follows the focus actor or heads for a fixed target,
 * stepping through easeStep and clamped to the scroll limits. Each move records cameraMoved, which
 * selectFocus and focusOnPlayer read to report that the camera has settled. initPool must run
 * before the other methods, since they index the arrays it allocates.
 */
package main;

import app.core.GraphicsUtil;
import app.core.RandomUtil;
import app.core.ScreenTransition;
import app.core.TextPager;
import app.core.TextStyle;
import app.core.TileMap;

public final class ScrollCamera extends GameState {
   /**
    * Per-frame work arrays sized in initPool: renderScene fills sortKeys with actor arguments and
    * drawOrder with actor indices, or -1 for actors it skips, then sorts them in place.
    */
   private static int[] sortKeys;
   private static int[] drawOrder;
   private static boolean sortEnabled = true;
   /**
    * World-pixel point that moveToTarget centres the view on while fixedTarget is set.
    */
   private static int targetX;
   private static int targetY;
   private static boolean smoothTarget;
   /**
    * Set by setScrollLimits and cleared by resetScrollLimits; while set, followActor also pins
    * actors 0 and 1 horizontally inside the locked range.
    */
   private static boolean limitsActive = false;
   /**
    * Camera position after the last move, compared with the new one to set cameraMoved.
    */
   private static int lastCameraX;
   private static int lastCameraY;
   /**
    * Camera clamp range in world pixels, as left or top edge of the view; the vertical clamp uses
    * 0 as its lower bound, not minScrollY.
    */
   static int minScrollX;
   static int maxScrollX;
   static int minScrollY;
   static int maxScrollY;

   // Takes a free actor from the pool and binds it to the given level record.
   private static Actor spawnActor(int index) {
      Actor actor = null;

      // Takes the first unused slot in index order and records which level record owns it, so the
      // release loops can find the slot again from the record index.
      for (int slot = 0; slot < actorCount; slot++) {
         if (!poolUsed[slot]) {
            poolOwner[slot] = (short) index;
            poolUsed[slot] = true;
            actorPool[slot].reset();
            actor = actorPool[slot];
            break;
         }
      }

      actors[index] = actor;
      // The actor reads its own record, which starts at dataOffsets[index] in scriptData.
      actor.load(scriptData, dataOffsets[index], index);
      return actor;
   }

   /**
    * Drops every pooled actor from index 1 up, leaving permanent ones (spawnX of 1) and the actor
    * in lastActorSlot, which is matched with equals. Each dropped actor's pool slots are returned
    * by scanning poolOwner for its index.
    */
   static void releaseInactiveSprites() {
      for (int index = 0; index < actorCount; index++) {
         if (actors[index] != null && !actors[index].equals(actors[lastActorSlot]) && index >= 1 && actors[index].spawnX == 0) {
            actors[index] = null;
            for (int slot = 0; slot < actorCount; slot++) {
               if (poolOwner[slot] == index) {
                  poolUsed[slot] = false;
               }
            }
         }
      }

      if (actors[lastActorSlot] != null) {
         // flags[3] gates drawing in renderScene, so this keeps the kept actor from being drawn.
         actors[lastActorSlot].flags[3] = false;
      }
   }

   /**
    * Detaches every pool actor from its owner, drops the non-permanent actors from index 1 up, and
    * then marks every pool slot free with no owner; index 0 and actors with spawnX of 1 survive.
    */
   public static void resetSprites() {
      if (actorPool != null) {
         for (int index = 0; index < actorPool.length; index++) {
            actorPool[index].owner = null;
         }
      }

      if (actors != null) {
         for (int index = 0; index < actorCount; index++) {
            if (actors[index] != null && index >= 1 && actors[index].spawnX == 0) {
               actors[index] = null;
            }
         }
      }

      // These arrays are not null-checked, so initPool must have run first.
      for (int slot = 0; slot < actorCount; slot++) {
         poolOwner[slot] = -1;
         poolUsed[slot] = false;
      }
   }

   /**
    * Rebuilds the scene around the player. Every actor is reset and reloaded from its record, the
    * player is placed at the matching entry point or at the saved position, the camera snaps to
    * the player, and actors whose spawn point lies near the new view are bound to pool slots.
    */
   public final void updateCamera() {
      for (int index = 0; index < actorPool.length; index++) {
         actorPool[index].reset();
      }

      if (actors[lastActorSlot] != null) {
         actors[lastActorSlot].reset();
      }

      // Only index 0, the Player built by initPool, is reset here.
      for (int index = 0; index < 1; index++) {
         actors[index].reset();
      }

      int entryX = 0;
      int entryY = 0;
      int entryFacing = 0;

      for (int index = 0; index < actorCount; index++) {
         Actor actor;
         if ((actor = actors[index]) != null) {
            actor.load(scriptData, dataOffsets[index], index);
            // An entry point is an actor whose kind is 35, whose action is below 8 and whose param
            // equals entryGate; a later match overwrites an earlier one, and args[1] of 1 means
            // the player faces the other way via setFacing(true).
            if (entryGate > 0 && actor.kind == 35 && actor.action < 8 && entryGate == actor.param) {
               entryX = actor.xPos;
               entryY = actor.yPos;
               entryFacing = actor.args[1];
            }
         }
      }

      // Both coordinates must be non-zero, so an entry point lying at x or y 0 falls back to the
      // saved position.
      if (entryX != 0 && entryY != 0) {
         actors[0].xPos = entryX;
         actors[0].yPos = entryY;
         actors[0].setFacing(entryFacing == 1);
      } else {
         actors[0].xPos = GameData.savedX;
         actors[0].yPos = GameData.savedY;
      }

      // snap is true, so the camera jumps straight to the player and requests a full map repaint
      // before the near-view spawns are tested.
      followActor(true, actors[0]);

      for (int index = 0; index < actorCount; index++) {
         if (isNearView(cameraX, cameraY, index) && actors[index] == null) {
            spawnActor(index);
         }
      }
   }

   public static int initPool(int dataLength) {
      // Every record is pageSize bytes, so for example 1200 bytes with a pageSize of 40 gives 30
      // actors; the pool has one slot per record, so a free slot exists even when every record is
      // spawned at once.
      dataOffsets = new int[actorCount = dataLength / pageSize];
      sortKeys = new int[actorCount];
      drawOrder = new int[actorCount];
      spawnPositions = new int[actorCount][];
      actors = new Actor[actorCount];
      int poolSize;
      actorPool = new Actor[poolSize = actorCount];
      poolOwner = new short[poolSize];
      poolUsed = new boolean[poolSize];

      for (int slot = 0; slot < poolSize; slot++) {
         actorPool[slot] = new Actor();
         poolOwner[slot] = -1;
         poolUsed[slot] = false;
      }

      int offset = 0;

      for (int index = 0; index < actorCount; index++) {
         dataOffsets[index] = offset;
         // Record 0 is always the Player; it is never pooled and never released.
         if (index < 1) {
            actors[index] = new Player();
         } else if ((scriptData[index * pageSize + 2] & 16) != 0) {
            actors[index] = new Actor();
            actors[index].spawnX = 1;
         } else if (scriptData[index * pageSize] == 27) {
            actors[index] = new Actor();
            actors[index].spawnX = 1;
         }

         // Bytes 7 and 8 of the record are the spawn point that isNearView tests, so spawning
         // depends on where a record starts, not on where its actor has moved.
         spawnPositions[index] = new int[2];
         spawnPositions[index][0] = scriptData[index * pageSize + 7];
         spawnPositions[index][1] = scriptData[index * pageSize + 8];
         offset += pageSize;
      }

      return 0;
   }

   /**
    * Draws the frame in layers: drawFlowers(false), then the sorted actors, projectiles for stage
    * 101, the combo counter, drawFlowers(true), the location name, key prompts, minimap and souls,
    * the status bars and the effect animation. Key prompts can also complete a script step here.
    */
   public final void renderScene() {
      if (!TileMap.unloaded) {
         Director.gameScreen.drawFlowers(false);
         if (sortEnabled) {
            // Only actors that exist, have flags[3] set and pass isNearScreen take part; the rest
            // are marked -1 and keep their place through the sort.
            for (int index = actorCount - 1; index >= 0; index--) {
               if (actors[index] != null && actors[index].flags[3] && isNearScreen(actors[index])) {
                  sortKeys[index] = actors[index].argument;
                  drawOrder[index] = index;
               } else {
                  drawOrder[index] = -1;
               }
            }

            // Order visible actors by their sort key, highest first
            for (int index = actorCount - 1; index >= 1; index--) {
               // Each pass leaves the smallest key among valid positions 0..index at position
               // index, so valid keys end up descending from position 0. The draw loop walks
               // backwards, which draws the highest key last, on top.
               if (drawOrder[index] >= 0) {
                  for (int other = index - 1; other >= 0; other--) {
                     if (drawOrder[other] >= 0 && sortKeys[index] > sortKeys[other]) {
                        int temp = sortKeys[index];
                        sortKeys[index] = sortKeys[other];
                        sortKeys[other] = temp;
                        temp = drawOrder[index];
                        drawOrder[index] = drawOrder[other];
                        drawOrder[other] = temp;
                     }
                  }
               }
            }
         }

         // drawOrder is read even when sortEnabled is false, in which case the order from the last
         // sorted frame is used.
         for (int index = actorCount - 1; index >= 0; index--) {
            Actor actor;
            if (drawOrder[index] >= 0 && (actor = actors[drawOrder[index]]) != null && actor.flags[3]) {
               actor.draw(cameraX, cameraY);
            }
         }

         if (stageId == 101) {
            Director.gameScreen.drawProjectiles();
         }

         GameScreen comboHud = Director.gameScreen;
         if (comboHud.comboCount >= 1) {
            // Milliseconds since the last hit. The shrinking bar is 68 - elapsed*68/2000 pixels
            // wide, so at 1000 ms it is 34 wide and at 2000 ms it reaches 0.
            int elapsed = (int) (System.currentTimeMillis() - comboHud.lastComboTime);
            ScreenTransition.drawClipped(graphics, Director.hitFrame, 320 - Director.hitFrame.getWidth(), 78, 141, 49, 0, 0);
            ScreenTransition.drawClipped(graphics, Director.hitFrame, 320 - Director.hitFrame.getWidth() + 69, 119, 68 - elapsed * 68 / 2000, 7, 69, 49);
            // The tens digit is drawn only from 10 hits up; a count of 7 shows the units digit
            // alone.
            if (comboHud.comboCount / 10 > 0) {
               ScreenTransition.drawDigits(graphics, Director.hitNumImages[0], comboHud.comboCount / 10, 218, 90, 29, 27, 1);
            }

            // For the first two frames after comboBounce is zeroed the units digit sits 4 pixels
            // higher at y 86, giving a small hop before it settles at 90.
            switch (comboHud.comboBounce) {
               case 0:
               case 1:
                  ScreenTransition.drawDigits(graphics, Director.hitNumImages[0], comboHud.comboCount % 10, 218, 86, 29, 27, 0);
                  comboHud.comboBounce++;
                  break;
               default:
                  ScreenTransition.drawDigits(graphics, Director.hitNumImages[0], comboHud.comboCount % 10, 218, 90, 29, 27, 0);
                  break;
            }

            // Once the bar has run out the counter is cleared, which hides the HUD from the next
            // frame.
            if (elapsed >= 2000) {
               comboHud.comboCount = 0;
            }
         }

         Director.gameScreen.drawFlowers(true);
         // The current chapter's location name shows for as many frames as pendingCount holds, one
         // frame used per call.
         if (Director.gameScreen.pendingCount > 0) {
            Director.gameScreen.pendingCount--;
            String text = String.valueOf(GameText.locationNames[GameData.chapter]).concat("");
            // The y is (240 - lineHeight) >> 1, since the shift binds after the subtraction, which
            // centres the line vertically; with a lineHeight of 16 it is 112.
            TextPager.drawOutlinedText(graphics, text, -1, 240 - TextStyle.lineHeight >> 1, 0, 16777215, 20);
         }

         prompt:
         {
            GameScreen promptHud = Director.gameScreen;
            if (promptHud.numbersDirty) {
               // Positions are fixed point with 8 fractional bits, so >> 8 gives world pixels;
               // subtracting the camera gives screen pixels, and 9 and 18 offset the 18x18 icon
               // from the actor's anchor.
               int baseX = (actors[promptHud.numberMax].xPos >> 8) - cameraX - 9;
               int baseY = (actors[promptHud.numberMax].yPos >> 8) - cameraY - 18;

               for (int digit = 0; digit < promptHud.digitValues.length; digit++) {
                  if (promptHud.digitValues[digit] > 0) {
                     int iconX;
                     int iconY;
                     // For actor 0 each prompt value gets its own place: 1 far above the head, 2
                     // to the left, 4 to the right, and any other value above; other actors show
                     // the icon at their top bound.
                     if (promptHud.numberMax == 0) {
                        switch (promptHud.digitValues[digit]) {
                           case 1:
                              iconX = baseX;
                              iconY = baseY - 18 - 48;
                              break;
                           case 2:
                              iconX = baseX - 18;
                              iconY = baseY - 14;
                              break;
                           case 4:
                              iconX = baseX + 18;
                              iconY = baseY - 14;
                              break;
                           default:
                              iconX = baseX;
                              iconY = baseY - 48;
                              break;
                        }
                     } else {
                        iconX = baseX;
                        iconY = baseY + actors[promptHud.numberMax].bounds[1];
                     }

                     graphics.setClip(iconX, iconY, 18, 18);
                     // Blink between the two key frames every three ticks
                     if (promptHud.slotIndex % 6 < 3) {
                        graphics.drawImage(Director.keyIcon, iconX, iconY - 24, 20);
                        // The prompt value picks a 12-pixel cell on the icon sheet, so value 3
                        // shifts the sheet 24 pixels left inside the 12x12 clip.
                        int keyIndex = promptHud.digitValues[digit] - 1;
                        int innerY = iconY + 3;
                        int innerX = iconX + 3;
                        graphics.setClip(innerX, innerY, 12, 12);
                        graphics.drawImage(Director.keyIcon, innerX - keyIndex * 12, innerY, 20);
                     } else {
                        graphics.drawImage(Director.keyIcon, iconX - 18, iconY - 24, 20);
                        int keyIndex = promptHud.digitValues[digit] - 1;
                        int innerY = iconY + 3;
                        int innerX = iconX + 3;
                        graphics.setClip(innerX, innerY, 12, 12);
                        graphics.drawImage(Director.keyIcon, innerX - keyIndex * 12, innerY - 12, 20);
                     }
                  }
               }

               // Drives the blink: the icon switches frames every three frames.
               promptHud.slotIndex++;
               // Only while a script waits on a prompt and no message is queued does the code
               // check keys; column 2 of the script entry names the key it wants.
               if (scriptRunning && promptHud.lastIndex != -1 && !promptHud.hasPendingMessage) {
                  // Stays empty for an unknown key code, so the wrong-key message then shows empty
                  // brackets.
                  String keyName = "";
                  switch (scripts[promptHud.lastIndex][2]) {
                     case 1:
                        if (Director.isUpPressed(true)) {
                           // The right key marks the script entry with 99 in column 7, hides the
                           // prompt and leaves the labelled block, which skips the wrong-key check
                           // below.
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "Lên";
                        break;
                     case 2:
                        if (Director.isLeftPressed(true)) {
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "Sang trái";
                        break;
                     case 3:
                        if (Director.isDownPressed(true)) {
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "Xuống";
                        break;
                     case 4:
                        if (Director.isRightPressed(true)) {
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "Sang phải";
                        break;
                     case 5:
                        if (Director.isFirePressed(true)) {
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "5";
                        break;
                     case 6:
                        if (Director.isKey7Pressed(true)) {
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "7";
                        break;
                     case 7:
                        if (Director.isKey9Pressed(true)) {
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "9";
                        break;
                     case 8:
                        if (Director.isKey0Pressed(true)) {
                           scripts[promptHud.lastIndex][7] = 99;
                           promptHud.setNumberDisplay(-1, -1);
                           promptHud.lastIndex = -1;
                           break prompt;
                        }
                        keyName = "0";
                        break;
                     default:
                        break;
                  }

                  // A different key was pressed than the one requested
                  if (pressedDelta != 0) {
                     promptHud.enqueueMessage(String.valueOf(new StringBuffer("Sai phím điều khiển<").append(keyName).append(">")));
                     Director.clearInput(0);
                  }
               }
            }
         }

         // The minimap and souls are drawn whether or not the status bars are.
         Director.gameScreen.drawMiniMap();
         Director.gameScreen.drawSouls();
         GameScreen statusHud = Director.gameScreen;
         // The status bars are hidden only while a script runs with the player not visible.
         if (!scriptRunning || actors[0].flags[3]) {
            ScreenTransition.resetClip(graphics);
            graphics.setColor(8998415);
            graphics.fillRect(51, 15, 67, 5);
            graphics.fillRect(51, 27, 48, 3);
            graphics.fillRect(51, 37, 34, 2);
            // Each bar fill is proportional to its value: HP 50 of 100 gives 67*50/100 = 33
            // pixels; morale is measured against a fixed 50.
            ScreenTransition.drawNestedFrames(graphics, 51, 15, 67 * GameData.getHp(0) / GameData.getMaxHp(0), 5, new int[]{11149087, 15281967});
            ScreenTransition.drawNestedFrames(graphics, 51, 27, 48 * GameData.getMp(0) / GameData.getMaxMp(0), 3, new int[]{2595507, 3123433});
            ScreenTransition.drawNestedFrames(graphics, 51, 37, 34 * GameData.getMorale() / 50, 2, new int[]{14649138, 16628539});
            ScreenTransition.drawImageUnclipped(graphics, Director.coolIcon, 0, 0);
            ScreenTransition.drawDigits(graphics, Director.moneyDigits, GameData.getLevel(0), 11, 48, 7, 7, 2);
            // At full morale the power icon animates through frames pendingValue/2, giving 0, 0,
            // 1, 1, then repeating.
            if (GameData.getMorale() >= 50) {
               GraphicsUtil.drawFrame(graphics, Director.powerIcon, 86, 30, statusHud.pendingValue / 2);
               statusHud.pendingValue++;
               if (statusHud.pendingValue > 3) {
                  statusHud.pendingValue = 0;
               }
            }

            // The experience bar is shown only when no cutscene, queued message or dialog is
            // active.
            if (!Director.scriptRunner.inCutscene && !statusHud.hasPendingMessage && !GameState.dialogActive) {
               ScreenTransition.drawImageUnclipped(graphics, Director.speedKeyIcon, 0, 240 - Director.speedKeyIcon.getHeight());
               ScreenTransition.drawNestedFrames(graphics, 118, 240 - Director.speedKeyIcon.getHeight() + 32, 76 * GameData.getExp(0) / GameData.expToNextLevel(0), 2, new int[]{16628539, 14649138});
            }
         }

         Director.gameScreen.drawEffectAnimation();
      }
   }

   /**
    * Tests the record's spawn point, not the actor's current position, against the view widened by
    * 150 pixels on each side. With viewX 0, a spawn x of 470 is still near because 320 < 470 - 150
    * is false, while 471 is not.
    */
   private static boolean isNearView(int viewX, int viewY, int index) {
      return !(viewX > spawnPositions[index][0] + 150)
         && !(viewY > spawnPositions[index][1] + 150)
         && !(viewX + 320 < spawnPositions[index][0] - 150)
         && !(viewY + 240 < spawnPositions[index][1] - 150);
   }

   /**
    * The player, permanent actors and actors with clipToView off always count as visible; the
    * others must overlap the exact 320x240 view with their bounds box.
    */
   public static boolean isOnScreen(Actor actor) {
      if (actor.slot >= 1 && actor.spawnX != 1 && actor.clipToView) {
         return !((actor.xPos >> 8) + actor.bounds[0] > cameraX + 320)
            && !((actor.xPos >> 8) + actor.bounds[2] < cameraX)
            && !((actor.yPos >> 8) + actor.bounds[1] > cameraY + 240)
            && !((actor.yPos >> 8) + actor.bounds[3] < cameraY);
      } else {
         return true;
      }
   }

   /**
    * Same test as isOnScreen with the view widened by half a screen, 160 and 120 pixels on each
    * side, so actors just off screen are still sorted and drawn.
    */
   public static boolean isNearScreen(Actor actor) {
      if (actor.slot >= 1 && actor.spawnX != 1 && actor.clipToView) {
         return !((actor.xPos >> 8) + actor.bounds[0] > cameraX + 320 + 160)
            && !((actor.xPos >> 8) + actor.bounds[2] < cameraX - 160)
            && !((actor.yPos >> 8) + actor.bounds[1] > cameraY + 240 + 120)
            && !((actor.yPos >> 8) + actor.bounds[3] < cameraY - 120);
      } else {
         return true;
      }
   }

   /**
    * One game tick. It spawns and releases pooled actors, updates all actors, moves the camera,
    * advances the HUD effects and souls, then handles the menu and game-over keys. Actors are
    * updated before the camera moves, so the camera follows this tick's positions.
    */
   public final void updateObjects() {
      for (int index = actorCount - 1; index >= 0; index--) {
         Actor actor = actors[index];
         // A record near the view gets a pooled actor if it has none; a far one is released unless
         // it is permanent, the player, flagged in flags[2] or the lastActorSlot actor.
         if (isNearView(cameraX, cameraY, index)) {
            if (actor == null) {
               actor = spawnActor(index);
            }
         } else if (actor != null && actor.spawnX == 0 && index >= 1 && !actor.flags[2] && !actor.equals(actors[lastActorSlot])) {
            // Out of range: release the actor and return its pool slot
            actors[index] = null;

            // Only the first slot owned by the index is freed and reset before the loop moves on
            // to the next record.
            for (int slot = 0; slot < actorCount; slot++) {
               if (poolOwner[slot] == index) {
                  poolUsed[slot] = false;
                  actorPool[slot].reset();
                  break;
               }
            }

            continue;
         }

         // canAct runs for every actor kept in the first pass, before any update, so each update
         // in the second pass sees the whole set of actors already decided.
         if (actor != null) {
            actor.canAct();
         }
      }

      for (int index = actorCount - 1; index >= 0; index--) {
         Actor actor;
         if ((actor = actors[index]) != null) {
            actor.update();
         }
      }

      // A fixed target set by setTargetPosition takes priority over following the focus actor.
      if (fixedTarget) {
         moveToTarget();
      } else {
         followActor(false, actors[focusIndex]);
      }

      if (stageId == 101) {
         Director.gameScreen.updateProjectiles(3 + RandomUtil.randomNonNegative(2));
      }

      GameScreen effectHud = Director.gameScreen;
      // Column 0 is the entry type, 0 for unused; columns 1 and 2 are x and y, and column 3 is a
      // frame counter.
      for (int index = 0; index < effectHud.entryTable.length; index++) {
         if (effectHud.entryTable[index][0] != 0) {
            // Type 1 moves 16 right and 8 up per tick and type 2 moves 16 left; each entry is
            // cleared once it leaves the screen.
            if (effectHud.entryTable[index][0] == 1) {
               effectHud.entryTable[index][1] += 16;
               effectHud.entryTable[index][2] -= 8;
               if (effectHud.entryTable[index][2] + 30 < 0 || effectHud.entryTable[index][1] > 320) {
                  effectHud.entryTable[index][0] = 0;
               }
            } else if (effectHud.entryTable[index][0] == 2) {
               effectHud.entryTable[index][1] -= 16;
               effectHud.entryTable[index][2] -= 8;
               if (effectHud.entryTable[index][2] + 30 < 0 || effectHud.entryTable[index][1] + 30 < 0) {
                  effectHud.entryTable[index][0] = 0;
               }
            }

            // The frame counter cycles 0 through 5.
            effectHud.entryTable[index][3]++;
            if (effectHud.entryTable[index][3] >= 6) {
               effectHud.entryTable[index][3] = 0;
            }
         }
      }

      Director.gameScreen.updateSouls();
      // Only in state 7, and only when no script runs or input is unlocked; the first key opens
      // the character menu if HP is above zero, and the second is checked only when the first is
      // not pressed.
      if ((!scriptRunning || Director.inputLock != 0) && state == 7) {
         if (Director.isKeyPressed(65536)) {
            if (GameData.getHp(0) > 0) {
               TextPager.clearPages(false);
               cMIDlet.game.openCharacterMenu();
               return;
            }
         } else if (Director.isKeyPressed(32768)) {
            Director.openGameOverScreen();
         }
      }
   }

   // Converts the remaining distance into a stepped scroll amount.
   private static int easeStep(int delta, int velocity) {
      // If the remaining distance fits within one velocity step, the camera covers it exactly.
      if (Math.abs(delta) > Math.abs(velocity)) {
         // Integer division is positive only when both have the same sign and delta is at least as
         // large as velocity; the actor's own motion is then taken out before stepping and added
         // back after.
         if (velocity != 0 && delta / velocity > 0) {
            delta -= velocity;
         }

         // The rest is snapped to a power of two. With delta 50 and velocity 4: 50 - 4 = 46, which
         // steps as 8, plus 4 gives a 12-pixel move.
         if (delta > 0) {
            if (delta < 8) {
               delta = 1;
            } else if (delta < 16) {
               delta = 2;
            } else if (delta < 32) {
               delta = 4;
            } else if (delta < 64) {
               delta = 8;
            } else if (delta < 128) {
               delta = 16;
            } else {
               delta = 32;
            }

            if (velocity > 0) {
               delta += velocity;
            }
         } else {
            // Mirror of the positive case; delta -50 with velocity 0 gives -8.
            if (delta > -8) {
               delta = -1;
            } else if (delta > -16) {
               delta = -2;
            } else if (delta > -32) {
               delta = -4;
            } else if (delta > -64) {
               delta = -8;
            } else if (delta > -128) {
               delta = -16;
            } else {
               delta = -32;
            }

            if (velocity < 0) {
               delta += velocity;
            }
         }
      }

      return delta;
   }

   /**
    * Moves the camera toward a view centred on the actor, with 160 and 120 being half the screen.
    * snap jumps in one step and requests a full map repaint; otherwise the move eases with the
    * actor's velocity and applies shake. The result is then clamped, and cameraMoved records
    * whether the position changed.
    */
   static void followActor(boolean snap, Actor actor) {
      int deltaX;
      int deltaY;
      int offsetX = (actor.xPos >> 8) - 160;
      int offsetY = (actor.yPos >> 8) - 120;
      // The Player (slot 0) also shifts the target by stepSize horizontally; every actor shifts it
      // by gravity vertically.
      if (actor.slot < 1) {
         deltaX = offsetX + (actor.stepSize - cameraX);
         deltaY = offsetY + (actor.gravity - cameraY);
      } else {
         deltaX = offsetX - cameraX;
         deltaY = offsetY + (actor.gravity - cameraY);
      }

      if (snap) {
         TileMap.fullRepaint = true;
         cameraX += deltaX;
         cameraY += deltaY;
      } else {
         // Velocity is fixed point, so >> 8 turns it into whole pixels per tick.
         int stepX = easeStep(deltaX, actor.dx >> 8);
         int stepY = easeStep(deltaY, actor.dy >> 8);
         cameraX += stepX;
         cameraY += stepY;
         // Shake alternates +shakeAmount on odd counts and -shakeAmount on even ones, one count
         // per call, so an even count returns the camera to where it started.
         if (shakeY > 0) {
            cameraY += shakeY % 2 == 1 ? shakeAmount : -shakeAmount;
            shakeY--;
         }

         if (shakeX > 0) {
            cameraX += shakeX % 2 == 1 ? shakeAmount : -shakeAmount;
            shakeX--;
         }
      }

      // The horizontal clamp applies to every move, eased or snapped.
      if (cameraX < minScrollX) {
         cameraX = minScrollX;
      }

      if (cameraX > maxScrollX) {
         cameraX = maxScrollX;
      }

      if (cameraY < 0) {
         cameraY = 0;
      }

      if (cameraY > maxScrollY) {
         cameraY = maxScrollY;
      }

      // Keep the first two actors inside the locked scroll area
      if (limitsActive) {
         // Limits are compared in world pixels and written back as fixed point: with minScrollX
         // 100 the x becomes (100 + 12) << 8 = 28672.
         for (int index = 0; index < 2; index++) {
            if (actors[index] != null) {
               if (actors[index].xPos >> 8 < minScrollX + 12) {
                  actors[index].xPos = minScrollX + 12 << 8;
               } else if (actors[index].xPos >> 8 >= maxScrollX + 320 - 12) {
                  actors[index].xPos = maxScrollX + 320 - 12 << 8;
               }
            }
         }
      }

      // cameraMoved is false only when this call left the position unchanged, which selectFocus
      // and focusOnPlayer treat as settled.
      if (lastCameraX == cameraX && lastCameraY == cameraY) {
         cameraMoved = false;
      } else {
         lastCameraX = cameraX;
         lastCameraY = cameraY;
         cameraMoved = true;
      }
   }

   /**
    * Returns where the next followActor call would put the camera, without changing the camera,
    * the shake counters or cameraMoved. Unlike followActor, a non-player focus gets no gravity
    * offset, and actors are not pinned to the limits.
    */
   static int[] predictCamera() {
      Actor actor = actors[focusIndex];
      int[] position = new int[2];
      int offsetX = (actor.xPos >> 8) - 160;
      int offsetY = (actor.yPos >> 8) - 120;
      int deltaX;
      int deltaY;
      if (actor.slot < 1) {
         deltaX = offsetX + (actor.stepSize - cameraX);
         deltaY = offsetY + (actor.gravity - cameraY);
      } else {
         deltaX = offsetX - cameraX;
         deltaY = offsetY - cameraY;
      }

      int stepX = easeStep(deltaX, actor.dx >> 8);
      int stepY = easeStep(deltaY, actor.dy >> 8);
      position[0] = cameraX;
      position[1] = cameraY;
      position[0] += stepX;
      position[1] += stepY;
      // Shake is added for the current count but not counted down.
      if (shakeY > 0) {
         position[1] += shakeY % 2 == 1 ? shakeAmount : -shakeAmount;
      }

      if (shakeX > 0) {
         position[0] += shakeX % 2 == 1 ? shakeAmount : -shakeAmount;
      }

      if (position[0] < minScrollX) {
         position[0] = minScrollX;
      }

      if (position[0] > maxScrollX) {
         position[0] = maxScrollX;
      }

      if (position[1] < 0) {
         position[1] = 0;
      }

      if (position[1] > maxScrollY) {
         position[1] = maxScrollY;
      }

      return position;
   }

   /**
    * Centres the view on targetX, targetY. A smooth move uses easeStep with zero velocity, so a
    * 240-pixel distance moves 32 a tick until under 128, then 16, and so on; otherwise it jumps
    * and requests a full repaint. Clamping and cameraMoved follow the same rules as followActor,
    * without pinning actors.
    */
   private static void moveToTarget() {
      int offsetX = targetX - 160;
      int offsetY = targetY - 120;
      int deltaX = offsetX - cameraX;
      int deltaY = offsetY - cameraY;
      if (!smoothTarget) {
         TileMap.fullRepaint = true;
         cameraX += deltaX;
         cameraY += deltaY;
      } else {
         int stepX = easeStep(deltaX, 0);
         int stepY = easeStep(deltaY, 0);
         cameraX += stepX;
         cameraY += stepY;
         if (shakeY > 0) {
            cameraY += shakeY % 2 == 1 ? shakeAmount : -shakeAmount;
            shakeY--;
         }

         if (shakeX > 0) {
            cameraX += shakeX % 2 == 1 ? shakeAmount : -shakeAmount;
            shakeX--;
         }
      }

      if (cameraX < minScrollX) {
         cameraX = minScrollX;
      }

      if (cameraX > maxScrollX) {
         cameraX = maxScrollX;
      }

      if (cameraY < 0) {
         cameraY = 0;
      }

      if (cameraY > maxScrollY) {
         cameraY = maxScrollY;
      }

      if (lastCameraX == cameraX && lastCameraY == cameraY) {
         cameraMoved = false;
      } else {
         lastCameraX = cameraX;
         lastCameraY = cameraY;
         cameraMoved = true;
      }
   }

   /**
    * Locks horizontal scrolling to a span of world pixels and turns on actor pinning; right is the
    * span's right edge, so 320 is taken off to get the last camera x.
    */
   public static void setScrollLimits(int left, int right) {
      // Passing -1 for both freezes the camera at its current x.
      if (left == -1 && right == -1) {
         minScrollX = cameraX;
         maxScrollX = cameraX;
      } else {
         minScrollX = left;
         if (left < 0) {
            minScrollX = 0;
         }

         // With right 800 on a 640-wide map, 480 is capped to 320.
         if ((maxScrollX = right - 320) > TileMap.getMapWidth() - 320) {
            maxScrollX = TileMap.getMapWidth() - 320;
         }
      }

      limitsActive = true;
   }

   /**
    * Opens scrolling to the whole map and stops pinning actors.
    */
   public static void resetScrollLimits() {
      minScrollX = 0;
      maxScrollX = TileMap.getMapWidth() - 320;
      minScrollY = 0;
      maxScrollY = TileMap.getMapHeight() - 240;
      limitsActive = false;
   }

   /**
    * Makes the actor at index the camera focus and stops any fixed target. Returns true only when
    * that actor was already the focus and the last camera update did not move, so a caller can
    * poll until the camera has arrived.
    */
   static boolean selectFocus(int index) {
      fixedTarget = false;
      if (focusIndex != index) {
         focusIndex = index;
      } else if (!cameraMoved) {
         return true;
      }

      return false;
   }

   /**
    * Same as selectFocus for index 0, except a fixed target stays in force, since fixedTarget is
    * not cleared.
    */
   static boolean focusOnPlayer() {
      if (focusIndex != 0) {
         focusIndex = 0;
      } else if (!cameraMoved) {
         return true;
      }

      return false;
   }

   /**
    * Setting cameraMoved keeps selectFocus and focusOnPlayer from reporting settled until the next
    * move recomputes it. A non-smooth target is applied at once; a smooth one moves on later
    * updateObjects ticks.
    */
   static void setTargetPosition(int x, int y, boolean smooth) {
      fixedTarget = true;
      cameraMoved = true;
      targetX = x;
      targetY = y;
      smoothTarget = smooth;
      if (!smooth) {
         moveToTarget();
      }
   }

   /**
    * Returns the camera to following the focus actor; cameraMoved is set so no caller sees it as
    * settled before the next tick.
    */
   static void clearTarget() {
      fixedTarget = false;
      cameraMoved = true;
   }
}
