/*
 * Simulates one entity in the fixed GameState.actors table: its position in 1/256-pixel units,
 * velocity and acceleration, animation state, tile collision results and a per-kind behaviour
 * state machine. load() fills an actor from a packed short array, and setAction() picks an
 * animation and copies the action's velocities from the AnimTable moveTable. Each tick canAct()
 * moves the actor through moveStep, and update() runs the optional script check and then a large
 * switch on kind. Slot 0 is treated as the player; enemies spawn sparks, shots and effects into
 * free slots via spawnWithArgs. The collision methods record the tile types they met in leftWall,
 * rightWall, ceilingBlock and floorBlock, and the AI reads those fields afterwards.
 */
package main;

import app.core.RandomUtil;
import app.core.TileMap;

/**
 * Instances are recycled in GameState.actors. flags[3] marks a slot in use, and the spawn methods
 * claim a free slot by copying state into it. Behaviours free a slot by clearing flags[3]; the
 * object itself stays in the array.
 */
public class Actor {
    /**
     * Animation data for the current kind, looked up in GameState.actorTypes by load and setKind.
     * Frame ids, frame tick counts, per-frame boxes and moveTable velocities all come from it, so
     * it must be set before setAction runs.
     */
    AnimTable anim;
    /**
     * Per-actor queue of floating numbers. load creates a new one; takeHit and the restore and
     * pickup code push numbers into it, and draw renders it after the sprite.
     */
    FloatingEffects renderer;
    /**
     * Holds an owner slot rather than the actor's own index. load stores the actor's own index,
     * but the spawn methods store the creator's slot, so a shot's slot points back at whoever made
     * it. tryStrike turns the player toward GameState.actors[slot], and runSpawnerAi treats that
     * actor as the owner.
     */
    int slot;
    /**
     * Selects the behaviour branch in update and the AnimTable. setKind can change it mid-life;
     * for example, a shot becomes kind 37 when it hits something.
     */
    int kind;

    /**
     * The kind read from load data. setKind never changes it, so runSpawnerAi can return a minion
     * to its loaded kind with setKind(minion.spriteId, 0).
     */
    private int spriteId;
    /**
     * Read from load data; only runGateAi uses it, to choose between its trigger behaviours.
     */
    private int mode;
    /**
     * Loaded from bit 32. While set, canAct skips moveStep, and update runs only the reveal
     * sequence instead of the kind behaviour.
     */
    boolean hidden;
    /**
     * Loaded from bit 64; only solid actors take their health from GameData.getReward in load.
     */
    boolean solid;
    /**
     * Loaded from bit 256. hitLeft and tryMoveY return false at once for linked actors, and load
     * uses the flag to tie flags[3] to a hint flag.
     */
    boolean linked;

    /**
     * flags[2] comes from load bit 4 and is copied by the spawn methods. pushPlayer only shoves
     * the player when the player's flags[2] is set.
     */
    boolean[] flags; // 0 = flip x, 1 = flip y, 3 = in use

    /**
     * Body box in whole pixels relative to the position: [0] left, [1] top, [2] right, [3] bottom.
     * getBounds(true) rebuilds it from the current frame, mirroring x when flags[0] is set.
     */
    int[] bounds;

    /**
     * Scratch array that inRangeOf fills with the attack box of the actor passed as attacker. It
     * is rebuilt on every call, so its contents only hold right after that call.
     */
    private int[] clipBounds;

    /**
     * Signed copy of speed. load and setFacing keep it negative while flags[0] is set, so its sign
     * follows the facing.
     */
    int stepSize = 32;
    int speed = 32;

    /**
     * setAction overwrites this with bounds[1], the top offset of the new frame's box. Kind 36
     * reads the player's value as the height of the player's box top.
     */
    int gravity = -44;
    /**
     * Positions are in 1/256 pixel, so xPos >> 8 is the pixel column. load shifts pixel
     * coordinates left by 8, storing 100 px as 25600.
     */
    int xPos;
    int yPos;
    /**
     * Only runScript reads these. pauseTicks is a target x in pixels for command 7; pauseDelay and
     * pauseCount are the action and kind that command 31 waits for.
     */
    int pauseTicks = 0;
    int pauseDelay = 0;
    int pauseCount = 0;
    /**
     * Per-tick velocity in position units. moveStep adds it in substeps, and canAct adds ax to it
     * after each move.
     */
    int dx;

    int dy;

    /**
     * Per-tick acceleration. setAction loads both values from the moveTable and sign-flips them
     * with the facing flags, the same way it handles dx and dy.
     */
    int ax;
    int ay;
    /**
     * Row of GameState.scripts this actor is carrying out, or -1 for none. runScript sets it back
     * to -1 when the command completes.
     */
    int scriptIndex;

    /**
     * Last value of the load record; runDropAi overwrites it with 110 when turning into kind 45.
     */
    int argument;
    /**
     * Loaded lookup key with several uses: the hint flag index in load, the reward table key for
     * health and damage, and for kind 28 pickups either a reward id or, from 26 up, a gold marker.
     */
    int param;
    /**
     * Hit points, set by load for solid actors, by the minion refill in runSpawnerAi and by damage
     * code. Most behaviours read health <= 0 as defeated.
     */
    int health;
    /**
     * Loaded value with several roles: hint flag index or value for end-of-fight scripts, and gold
     * amount for pickups. When nonzero on an in-use actor in the midIndex..endIndex range, it also
     * makes that actor a wall in hitLeft and tryMoveY.
     */
    int level;

    /**
     * Ticks during which hits are ignored: updateRoutine ignores hits on this actor after setting
     * it to 2, and tryStrike ignores the player after setting the player's to 3. canAct counts it
     * down once per moved tick.
     */
    int cooldown;
    /**
     * When true, canAct and update return false, stopping movement and behaviour. update still
     * runs runScript before checking it.
     */
    boolean frozen = false;

    /**
     * When false, hitLeft, tryMoveY and tryMove do nothing, so the actor passes through tiles.
     * Several behaviours switch it off while flying in from off screen.
     */
    private boolean active = true;
    /**
     * Changes ground handling. While true, tryMoveY also lands on tile type 4 and tryMove also
     * follows stair types 7 and 8; spawnWithArgs copies it into spawned actors.
     */
    private boolean aggressive = true;
    /**
     * When true, draw subtracts the camera offset. Kind 29 clears it every tick, so it is drawn at
     * fixed screen coordinates.
     */
    boolean clipToView = true;

    /**
     * isAnimDone also requires this flag. reset and the field default set it to true, and no shown
     * code clears it.
     */
    boolean animLoop = true;
    /**
     * Frame id from the AnimTable, or -1 for no frame. With -1 the actor is not animated, moved or
     * updated, and getBounds returns an empty box.
     */
    int curFrame;
    /**
     * Ticks spent on the current frame; advanceFrame treats a negative value as a stopped
     * animation.
     */
    private byte frameTick;
    /**
     * Current animation index, which also serves as the state of each behaviour's state machine.
     * reset sets it to -1, meaning none.
     */
    int action;
    int frameIndex;

    /**
     * When true, the animation holds its last frame instead of wrapping to frame 0. setAction
     * clears it, so callers set it after setAction, as in player.looping = true.
     */
    boolean looping;
    /**
     * Set when the animation runs past its last frame and kept until the next setAction. As a
     * result, isAnimDone stays true on every later tick of a finished action.
     */
    private boolean animDone;
    /**
     * Tile type met above, below, left or right in the last collision pass; 3 is the type that
     * stops movement. moveStep resets these to -1 and probes every side that was not met.
     */
    private byte ceilingBlock;
    byte floorBlock;
    byte leftWall;
    byte rightWall;
    /**
     * While positive, tryMoveY ignores floor and ceiling and tryMove skips stairs. Action 15 of
     * kinds 34 to 48 counts it down, and updateRoutine and tryStrike set it to zero.
     */
    byte stunTicks;
    /**
     * Tick counter behind countdown; 0 means the timer has not started.
     */
    private long waitTicks;
    /**
     * Delay in milliseconds that runSpawnerAi passes to countdown between its attack steps.
     */
    private int attackDelay;

    /**
     * Two loaded values whose meaning depends on kind: drop type and amount for kind 27, script
     * condition and script id for end-of-fight actors, and gate count and layout for kind 59.
     */
    int[] args;
    int spawnX;
    /**
     * Per-kind scratch counters for ticks or steps inside one action. spawnWithArgs and spawnCopy
     * copy phase into the actors they spawn.
     */
    int subState;
    int phase;

    /**
     * When positive, the actor first waits out a countdown before choosing an attack. load sets it
     * to 1, so newly loaded enemies pause before acting.
     */
    private int idleTimer;

    /**
     * runWaitAi stores its starting y here. runWalkAi sets 514 in action 21 so that action 23
     * skips its strike.
     */
    private int savedY;

    /**
     * Set on the player by updateRoutine when a hit knocks the player out of kind 3 actions 0 or
     * 4.
     */
    boolean cleared = false;
    /**
     * Loaded from bit 128. Timed actors advance GameData.clearTime and are passed to the reward
     * and damage formulas.
     */
    boolean timed;
    /**
     * Tick counter and limit for tickIdle; resetIdle picks a new limit each time a walk starts.
     */
    private int waitCounter = 0;
    private int waitLimit = 0;
    boolean reserved = false;
    boolean targeted;
    Actor owner;

    /**
     * Lets kinds 41 and 42 start one chase per approach. It is set when the chase starts and
     * cleared once the player comes within canReach range.
     */
    private boolean struck = false;

    /**
     * Side from which runSpawnerAi enters next; toggled each time the actor leaves the view
     * vertically.
     */
    private boolean flipped = false;

    /**
     * The arrays are allocated only here. reset, load and the spawn methods overwrite their
     * elements in place.
     */
    public Actor() {
        this.flags = new boolean[4];
        this.bounds = new int[4];
        this.clipBounds = new int[4];
        this.args = new int[2];
    }

    /**
     * Clears per-life state before reuse. slot, param, level, args, health, linked, spriteId,
     * argument and frozen keep their old values. action and scriptIndex become -1, the marker for
     * none.
     */
    final void reset() {
        this.anim = null;
        this.renderer = null;
        this.xPos = 0;
        this.yPos = 0;
        this.pauseTicks = 0;
        this.dx = 0;
        this.dy = 0;
        this.ax = 0;
        this.ay = 0;
        this.subState = 0;
        this.waitTicks = 0L;

        for (int i = 0; i < 4; i++) {
            this.flags[i] = false;
            this.bounds[i] = 0;
            this.clipBounds[i] = 0;
        }
        this.curFrame = 0;
        this.frameTick = 0;
        this.action = -1;
        this.frameIndex = 0;
        this.kind = 0;
        this.mode = 0;
        this.stunTicks = 0;
        this.phase = 0;
        this.idleTimer = 0;
        this.attackDelay = 0;
        this.looping = false;
        this.animDone = false;
        this.animLoop = true;
        this.cooldown = 0;
        this.scriptIndex = -1;
        this.active = true;
        this.aggressive = true;
        this.clipToView = true;
        this.hidden = false;
        this.solid = false;
        this.timed = false;
    }

    /**
     * Unpacks eleven shorts starting at pos: kind, action, flag bits, param, level, args[0],
     * args[1], x, y, mode and argument. pos is a local copy, so the caller must advance its own
     * index by eleven per actor.
     */
    void load(short[] actors, int pos, int index) {
        this.renderer = new FloatingEffects();
        this.renderer.clear();
        this.slot = index;
        // kind starts equal to spriteId. spriteId stays fixed, while setKind may change kind
        // later.
        this.spriteId = actors[pos++];
        this.kind = spriteId;
        this.anim = GameState.actorTypes[this.kind];
        this.action = actors[pos++];
        short bits = actors[pos++];

        // Bits 1, 2, 4 and 8 map to flags[0] to flags[3]; bits 32, 64, 128 and 256 set hidden,
        // solid, timed and linked. For example, bits 73 = 64 + 8 + 1 give a flipped, in-use, solid
        // actor.
        this.flags[0] = (bits & 1) != 0;
        this.flags[1] = (bits & 2) != 0;
        this.flags[2] = (bits & 4) != 0;
        this.flags[3] = (bits & 8) != 0;

        this.hidden = (bits & 32) != 0;
        this.solid = (bits & 64) != 0;
        this.timed = (bits & 128) != 0;
        this.linked = (bits & 256) != 0;

        // The step sign follows the facing: with flags[0] set the step is -speed.
        this.stepSize = this.flags[0] ? -this.speed : this.speed;
        this.param = actors[pos++];
        this.level = actors[pos++];
        this.args[0] = actors[pos++];
        this.args[1] = actors[pos++];
        // Stored coordinates are whole pixels and become position units here, so x 100 becomes
        // 25600.
        this.xPos = actors[pos++] << 8;
        this.yPos = actors[pos++] << 8;
        this.mode = actors[pos++];
        this.argument = actors[pos];
        this.scriptIndex = -1;
        this.subState = 0;
        this.phase = 0;
        // Every loaded actor starts with a pending idle wait, so enemies do not attack on the
        // first tick they act.
        this.idleTimer = 1;
        // For linked actors with a param, progress decides presence: the actor is in use only
        // while hintFlags[param] equals level, overriding load bit 8.
        if (this.linked && this.param > 0) {
            this.flags[3] = GameData.hintFlags[this.param] == this.level;
        }

        if (this.solid) {
            // A timed solid actor restarts fight tracking. Clear time, combo and damage counters
            // go to 0; later code counts them up or sets them to -1 to stop tracking.
            if (this.timed) {
                GameData.clearTime = 0L;
                GameData.maxCombo = 0;
                GameData.damageTaken = 0;
            }

            // Solid actors take their health from the reward table for param; non-solid actors
            // keep whatever health they had before.
            this.health = GameData.getReward(this.param, this.timed);
        }

        // An already-cleared kind 35 loads in the even action of its pair, so action 3 becomes 2.
        // update treats the two actions of a pair alike, so only the animation differs.
        if (this.kind == 35 && GameData.isCleared(GameState.stageId, this.param)) {
            switch (this.action) {
                default:
                    break;
                case 1:
                    this.action = 0;
                    break;
                case 3:
                    this.action = 2;
                    break;
                case 5:
                    this.action = 4;
                    break;
                case 7:
                    this.action = 6;
            }
        }

        // Kind 63 moves with collision switched off from the start.
        if (this.kind == 63) {
            this.active = false;
        }

        // Must run after the flags are set, because setAction signs dx, dy, ax and ay from
        // flags[0] and flags[1] and builds the mirrored box.
        this.setAction(this.action, true);
    }

    /**
     * Draws only while ScrollCamera reports the actor on screen. The animation then advances while
     * GameState.state is 7, even off screen. Kind 59 is neither drawn nor animated here.
     */
    void draw(int offsetX, int offsetY) {
        if (this.kind != 59) {
            if (ScrollCamera.isOnScreen(this)) {
                int drawXPos = 0;
                int drawYPos = 0;
                // Without clipToView, the position is used directly as screen coordinates.
                if (this.clipToView) {
                    drawXPos = (xPos >> 8) - offsetX;
                    drawYPos = (yPos >> 8) - offsetY;
                } else {
                    drawXPos = xPos >> 8;
                    drawYPos = yPos >> 8;
                }

                // The sprite is drawn 6 px below the position, and the floating numbers are drawn
                // on top of it.
                this.anim.drawFrame(drawXPos, drawYPos + 6, this.flags[0], this.flags[1], this.curFrame);
                renderer.drawEffects(this);
            }
            if (GameState.state == 7) {
                this.advanceFrame(false);
            }
        }
    }

    /**
     * Advances the animation one tick and returns the frame id. It returns -1 for kind 4, for no
     * frame, or for a negative frameTick. Example with 3 ticks per frame: ticks 1 and 2 return the
     * same frame, and the third moves to the next frame and resets frameTick.
     */
    final int advanceFrame(boolean flag) {
        if (kind == 4) {
            return -1;
        } else if (this.curFrame == -1) {
            return -1;
        } else if (this.frameTick < 0) {
            return -1;
        } else if (++this.frameTick < this.anim.getFrameTicks(this.action, this.frameIndex)) {
            return this.curFrame;
        }
        // Past the last frame, looping steps back to hold the last frame; otherwise the animation
        // wraps to frame 0. animDone is set in both cases.
        if (++this.frameIndex >= this.anim.frameCounts[this.action]) {
            if (this.looping) {
                --this.frameIndex;
            } else {
                this.frameIndex = 0;
            }

            this.animDone = true;
        }

        this.curFrame = this.anim.getFrameId(this.action, this.frameIndex);
        this.frameTick = 0;
        return this.curFrame;
    }

    /**
     * True once the current action has run past its end. animDone stays set until setAction, so
     * this remains true on later ticks.
     */
    final boolean isAnimDone() {
        return this.animDone && this.animLoop;
    }

    // true only on the first tick of the n-th frame from the end
    final boolean atFrameFromEnd(int n) {
        // With 10 frames and n = 4 this matches frameIndex 6 while frameTick is 0, so a caller
        // polling once per tick acts once per pass through the animation.
        return this.frameIndex == this.anim.frameCounts[this.action] - n && this.frameTick == 0;
    }

    // true only on the last tick of the n-th frame from the end
    final boolean atTickFromEnd(int n) {
        // With 10 frames, n = 1 and 4 ticks per frame, this is true at frameIndex 9 with frameTick
        // 3, the tick before the animation ends.
        return this.frameIndex == this.anim.frameCounts[this.action] - n && this.frameTick == this.anim.getFrameTicks(this.action, this.frameIndex) - 1;
    }

    /**
     * Starts a new idle walk: clears the tick counter and sets a limit of 10 plus 5 times a random
     * roll, so a roll of 2 gives 20 ticks.
     */
    private void resetIdle() {
        waitCounter = 0;
        waitLimit = RandomUtil.randomNonNegative(5) * 5 + 10;
    }

    /**
     * Returns true once every waitLimit ticks, resetting the counter. While GameState.interactive
     * is false it returns true on every call, and callers then stop walking and turn.
     */
    private boolean tickIdle() {
        waitCounter++;
        if (waitCounter >= waitLimit || !GameState.interactive) {
            waitCounter = 0;
            return true;
        }
        return false;
    }

    private boolean reachedEdge(int x, boolean movingRight) {
        // True once the box has fully left the scroll range in the travel direction. Moving right,
        // it tests the left edge against maxScrollX + 320; moving left, it tests the right edge
        // against minScrollX.
        if (x + (movingRight ? this.getBounds(false)[0] : this.getBounds(false)[2]) >= ScrollCamera.maxScrollX + 320 && movingRight || x + (movingRight ? this.getBounds(false)[0] : this.getBounds(false)[2]) <= ScrollCamera.minScrollX && !movingRight) {
            return true;
        }
        return false;
    }

    final boolean hitSideWall(boolean left) {
        // Reads the wall types recorded by hitLeft; a value of 3 means movement on that side was
        // stopped.
        return leftWall == 3 && left || rightWall == 3 && !left;
    }

    final boolean inView() {
        // True when the body box touches the 320 by 240 view at cameraX, cameraY; touching edges
        // count as inside.
        return (xPos >> 8) + this.bounds[2] >= GameState.cameraX && (xPos >> 8) + this.bounds[0] <= GameState.cameraX + 320 && (yPos >> 8) + this.bounds[3] >= GameState.cameraY && (yPos >> 8) + this.bounds[1] <= GameState.cameraY + 240;
    }

    final boolean atSideLimit() {
        // True when the box's leading edge is within one pixel of the view side it moves toward.
        // Callers use this to end flights or to bounce.
        return (xPos >> 8) + this.bounds[2] >= GameState.cameraX + 320 - 1 && dx > 0 || (xPos >> 8) + this.bounds[0] <= GameState.cameraX + 1 && dx < 0;
    }

    private boolean atVerticalLimit() {
        // Vertical counterpart of atSideLimit, testing the top and bottom of the view.
        return (yPos >> 8) + this.bounds[3] >= GameState.cameraY + 240 - 1 && dy > 0 || (yPos >> 8) + this.bounds[1] <= GameState.cameraY + 1 && dy < 0;
    }

    // moving vertically and completely outside the view
    private boolean outOfViewY() {
        // Moving down, the box top must be at or below the view bottom; moving up, the box bottom
        // must be at or above the view top.
        return (yPos >> 8) + this.bounds[1] >= GameState.cameraY + 240 && dy > 0 || (yPos >> 8) + this.bounds[3] <= GameState.cameraY && dy < 0;
    }

    private boolean blockedAhead() {
        // Blocked when the wall on the facing side was type 3, or when the actor has walked fully
        // past the scroll limit that way. flags[0] set means facing left.
        return this.hitSideWall(this.flags[0]) || this.reachedEdge(xPos >> 8, !this.flags[0]);
    }

    private boolean isFacing(Actor target) {
        // flags[0] set means facing left, since setAction negates dx for it. Returns true when the
        // target lies on the faced side; equal x counts as the target being on the left.
        boolean facing = false;
        if (this.xPos - target.xPos >= 0) {
            if (this.flags[0]) {
                facing = true;
            }
        } else if (!this.flags[0]) {
            facing = true;
        }

        return facing;
    }

    private static boolean canBeHit(Actor actor) {
        // Reports whether the given actor, in practice the player, can be hit right now. The
        // listed actions of kinds 0, 1 and 3 are excluded, and every action of kind 7 is excluded.
        if (actor.kind == 0) {
            if (actor.action >= 10 && actor.action <= 16 || actor.action == 29 || actor.action == 31 || actor.action == 33) {
                return false;
            }
        } else if (actor.kind == 1) {
            if (actor.action >= 15 && actor.action <= 23) {
                return false;
            }
        } else if (actor.kind == 3) {
            if (actor.action == 1) {
                return false;
            }
        } else if (actor.kind == 7) {
            return false;
        }

        return true;
    }

    private boolean canReach(int rangeX, int rangeY) {
        // Distances are in pixels. True when the player is within range on both axes, this actor
        // faces the player, and the player can be hit.
        Actor player = GameState.actors[0];
        return this.nearX(rangeX, 0) && this.nearY(rangeY, 0) && this.isFacing(player) && canBeHit(player);
    }

    final void setKind(int newKind, int newAction) {
        // A new kind needs its AnimTable in place before setAction reads frame and move data from
        // it.
        if (this.kind == newKind) {
            this.setAction(newAction, true);
        } else {
            this.kind = newKind;
            this.anim = GameState.actorTypes[this.kind];
            this.setAction(newAction, true);
        }
    }

    final int spawnCopy(int slot, int targetSlot, int kind, int actionIndex) {
        // Searches recursively from targetSlot up to slot 21 for a free actor, copying position,
        // facing flags, level and phase into it; the copied flags[3] marks the slot in use.
        // Returns the slot used, or -1. Starting at 7 with slots 7 and 8 busy, it fills 9.
        if (targetSlot > 21) {
            System.out.println(String.valueOf((new StringBuffer("not creat ID=(")).append(targetSlot).append(")Actor! so All Actor useing.")));
            return -1;
        } else if (GameState.actors[targetSlot].flags[3]) {
            return this.spawnCopy(slot, targetSlot + 1, kind, actionIndex);
        } else {
            // The new actor's slot is set to the slot passed in, not to targetSlot.
            GameState.actors[targetSlot].slot = slot;
            GameState.actors[targetSlot].flags[0] = this.flags[0];
            GameState.actors[targetSlot].flags[1] = this.flags[1];
            GameState.actors[targetSlot].flags[2] = this.flags[2];
            GameState.actors[targetSlot].flags[3] = this.flags[3];
            GameState.actors[targetSlot].xPos = this.xPos;
            GameState.actors[targetSlot].yPos = this.yPos;
            GameState.actors[targetSlot].level = this.level;
            GameState.actors[targetSlot].phase = this.phase;
            // setKind picks the animation and velocities; moveStep(true) then resolves collisions
            // at the spawn point.
            GameState.actors[targetSlot].setKind(kind, actionIndex);
            GameState.actors[targetSlot].moveStep(true);
            return targetSlot;
        }
    }

    final int spawnWithArgs(int slot, int targetSlot, int kind, int actionIndex, boolean flipX, int offsetX, int offsetY) {
        // Works like spawnCopy but searches only up to slot 20, places the new actor at a pixel
        // offset, sets its facing, and also copies param, timed and aggressive. Callers test the
        // result with > 0; -1 means no free slot.
        if (targetSlot >= 21) {
            System.out.println(String.valueOf((new StringBuffer("out of creat ID=(")).append(targetSlot).append(")Actor! so All Actor useing.")));
            return -1;
        } else if (GameState.actors[targetSlot].flags[3]) {
            return spawnWithArgs(slot, targetSlot + 1, kind, actionIndex, flipX, offsetX, offsetY);
        } else {
            GameState.actors[targetSlot].slot = slot;
            GameState.actors[targetSlot].flags[0] = flipX;
            GameState.actors[targetSlot].flags[1] = this.flags[1];
            GameState.actors[targetSlot].flags[2] = this.flags[2];
            GameState.actors[targetSlot].flags[3] = this.flags[3];
            // Offsets are given in pixels and shifted into position units, so offsetY -52 places
            // the spawn 52 px higher.
            GameState.actors[targetSlot].xPos = this.xPos + (offsetX << 8);
            GameState.actors[targetSlot].yPos = this.yPos + (offsetY << 8);
            GameState.actors[targetSlot].param = this.param;
            GameState.actors[targetSlot].level = this.level;
            GameState.actors[targetSlot].timed = this.timed;
            GameState.actors[targetSlot].phase = this.phase;
            GameState.actors[targetSlot].aggressive = this.aggressive;
            GameState.actors[targetSlot].setKind(kind, actionIndex);
            GameState.actors[targetSlot].moveStep(true);
            System.out.println(String.valueOf((new StringBuffer("creat ID=(")).append(targetSlot).append(")Actor!")));
            return targetSlot;
        }
    }

    final void copyTo(int slot, int targetSlot, int kind, int actionIndex) {

        // Writes into exactly targetSlot, and only when that slot is free. There is no search and
        // no result. waitTicks is cleared so the copy's countdowns start fresh.
        if (!GameState.actors[targetSlot].flags[3]) {
            GameState.actors[targetSlot].slot = slot;
            GameState.actors[targetSlot].flags[0] = this.flags[0];
            GameState.actors[targetSlot].flags[1] = this.flags[1];
            GameState.actors[targetSlot].flags[2] = this.flags[2];
            GameState.actors[targetSlot].flags[3] = this.flags[3];
            GameState.actors[targetSlot].xPos = this.xPos;
            GameState.actors[targetSlot].yPos = this.yPos;
            GameState.actors[targetSlot].setKind(kind, actionIndex);
            GameState.actors[targetSlot].moveStep(true);
            GameState.actors[targetSlot].waitTicks = 0;
        }
    }

    boolean canAct() {
        // Per-tick movement. Returns false for unused actors, no frame, frozen, while updates are
        // paused, a message is pending or a transition runs, or when far from the screen.
        // Otherwise it counts down cooldown, moves unless hidden, then adds acceleration for the
        // next tick.
        if (!this.flags[3]) {
            return false;
        } else if (this.curFrame == -1) {
            return false;
        } else if (frozen) {
            return false;
        } else if (!GameState.updatesPaused && !Director.gameScreen.hasPendingMessage && Director.transitionState < 0) {
            if (!ScrollCamera.isNearScreen(this)) {
                return false;
            } else {
                if (cooldown > 0) {
                    --cooldown;
                }

                if (!this.hidden) {
                    this.moveStep(false);
                }

                // Acceleration is applied after the move, so a change to ax or ay first shows in
                // the following tick's movement.
                this.dx += this.ax;
                this.dy += this.ay;
                return true;
            }
        } else {
            return false;
        }
    }

    boolean update() {
        // Per-tick behaviour. runScript runs first, even off screen or paused; the rest runs only
        // near the screen while nothing pauses updates. Returns true when a behaviour branch ran.
        if (!this.flags[3]) {
            return false;
        } else if (this.curFrame == -1) {
            return false;
        }
        this.runScript();
        if (!ScrollCamera.isNearScreen(this)) {
            return false;
        }
        if (!GameState.updatesPaused && !Director.gameScreen.hasPendingMessage && Director.transitionState < 0) {
            if (frozen) {
                return false;
            }
            // Hidden actors only play a reveal: action 0 waits until the reference actor is within
            // 160 by 120 px, and action 1 becomes 2 when its animation ends. Kinds 26 and 50 skip
            // even this.
            if (this.hidden) {
                switch (this.kind) {
                    case 26:
                    case 50:
                        break;
                    case 30:
                        switch (this.action) {
                            case 0:
                                // Kind 30 measures distance to the actor in slot 26 instead of the
                                // player in slot 0.
                                if (nearX(160, 26) && nearY(120, 26)) {
                                    this.setAction(1, true);
                                }
                                break;
                            case 1:
                                if (this.isAnimDone()) {
                                    this.setAction(2, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        switch (this.action) {
                            case 0:
                                if (nearX(160, 0) && nearY(120, 0)) {
                                    this.setAction(1, true);
                                }
                                break;
                            case 1:
                                if (this.isAnimDone()) {
                                    this.setAction(2, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                return true;
            }
            switch (this.kind) {
                case 5: {
                    // Follows the actor in its own slot, sitting at the top of that actor's box
                    // (bounds[1] shifted into position units).
                    xPos = GameState.actors[slot].xPos;
                    this.yPos = GameState.actors[this.slot].yPos + (GameState.actors[this.slot].getBounds(false)[1] << 8);
                    boolean endCutscene = false;

                    // Actions 0 to 4 choose which held input ends the prompt early.
                    switch (this.action) {
                        case 0:
                            if (Director.isUpHeld(true)) {
                                endCutscene = true;
                            }
                            break;
                        case 1:
                            if (Director.isLeftHeld(true)) {
                                endCutscene = true;
                            }
                            break;
                        case 2:
                            if (Director.isDownHeld(true)) {
                                endCutscene = true;
                            }
                            break;
                        case 3:
                            if (Director.isRightHeld(true)) {
                                endCutscene = true;
                            }
                            break;
                        case 4:
                            if (Director.isFireHeld(true)) {
                                endCutscene = true;
                            }
                            break;
                        default:
                            break;
                    }

                    // A matching input sets the script runner's phase to 1, leaves the cutscene
                    // and frees this slot.
                    if (endCutscene) {
                        Director.clearInput(0);
                        Director.scriptRunner.phase = 1;
                        Director.scriptRunner.inCutscene = false;
                        this.flags[3] = false;
                        break;
                    }

                    // Without input, phase 2 is set once the countdown for cutsceneSource
                    // milliseconds elapses or an event code is raised; until then the prompt
                    // stays.
                    if (!this.countdown(Director.scriptRunner.cutsceneSource) && GameState.eventCode == 0) {
                        break;
                    }

                    Director.clearInput(0);
                    Director.scriptRunner.phase = 2;
                    this.flags[3] = false;
                    Director.scriptRunner.inCutscene = false;
                    break;
                }
                case 6:
                case 8:
                case 37:
                case 64:
                case 65:
                case 66:
                    // One-shot effects: the slot is freed as soon as the animation has finished
                    // once.
                    if (this.isAnimDone()) {
                        this.flags[3] = false;
                    }
                    break;
                case 9:
                    // Morale falls linearly over the 300 ticks of countdown(15000); at waitTicks
                    // 150 it is 50 - 25 = 25. The count is read before countdown increments it.
                    GameData.setMorale((int) (50 - 50 * this.waitTicks / 300));
                    if (this.countdown(15000)) {
                        this.flags[3] = false;
                        GameData.setHasted(false);
                    }
                    break;
                case 10:
                case 11:
                case 21:
                case 22:
                    this.runRestoreAi();
                    break;
                case 23:
                case 24:
                case 25:
                    switch (this.action) {
                        case 0:
                            // Reveals within 80 by 60 px, plays the opening once, then switches to
                            // action 3 when the actor leaves the view.
                            if (this.nearX(80, 0) && this.nearY(60, 0)) {
                                this.setAction(1, true);
                            }
                            break;
                        case 1:
                            if (this.isAnimDone()) {
                                this.setAction(2, true);
                            }
                            break;
                        case 2:
                            if (!this.inView()) {
                                this.setAction(3, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    switch (this.action) {
                        // Actions 0 to 3 and 4 to 7 form two parallel sequences. Actions 0 and 4
                        // probe the floor every tick and move on once it reads type 1.
                        case 0:
                        case 4:
                            this.updateRoutine();
                            this.tryMoveY(1, true);
                            if (this.floorBlock == 1) {
                                this.setAction(this.action + 1, true);
                            }
                            break;
                        case 1:
                        case 5:
                            this.updateRoutine();
                            // Moves to the next action once the floor type is no longer 1, and
                            // sets level to 1.
                            if (this.isNotStanding()) {
                                this.setAction(this.action + 1, true);
                                this.level = 1;
                            }
                            break;
                        case 2:
                        case 6:
                            this.updateRoutine();
                            if (this.isAnimDone()) {
                                // After a hit animation, returns to the waiting action while
                                // health remains; otherwise moves to the final action.
                                if (this.health > 0) {
                                    this.setAction(this.action - 2, true);
                                } else {
                                    this.setAction(this.action + 1, true);
                                }
                            }
                            break;
                        case 3:
                        case 7:
                            if (this.isAnimDone()) {
                                // When the final animation ends, args[0] picks the drop and the
                                // slot is freed: 1 or 2 spawn a soul of amount args[1], 3 a kind
                                // 28 gold pickup (param 26, amount args[1]), and 4 a kind 28
                                // pickup of reward args[1].
                                switch (this.args[0]) {
                                    case 1:
                                        Director.gameScreen.spawnSoul(1, (this.xPos >> 8) + (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.yPos >> 8) + (this.getBounds(false)[1] + this.getBounds(false)[3]) / 2, this.args[1], 0);
                                        break;
                                    case 2:
                                        Director.gameScreen.spawnSoul(2, (this.xPos >> 8) + (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.yPos >> 8) + (this.getBounds(false)[1] + this.getBounds(false)[3]) / 2, this.args[1], 0);
                                        break;
                                    case 3: {
                                        int spawned;
                                        if ((spawned = this.spawnWithArgs(this.slot, 7, 28, 0, false, 0, (this.getBounds(false)[1] + this.getBounds(false)[3]) / 2)) > 0) {
                                            GameState.actors[spawned].param = 26;
                                            GameState.actors[spawned].level = this.args[1];
                                        }
                                        break;
                                    }
                                    case 4: {
                                        // In action 7, the type 4 drop happens at most once per
                                        // slot, tracked with GameData.markSeen.
                                        if (this.action == 7) {
                                            if (GameData.isSeen(this.slot)) {
                                                break;
                                            }

                                            GameData.markSeen(this.slot);
                                        }

                                        int spawned;
                                        if ((spawned = this.spawnWithArgs(this.slot, 7, 28, 2, false, 0, (this.getBounds(false)[1] + this.getBounds(false)[3]) / 2)) > 0) {
                                            GameState.actors[spawned].param = this.args[1];
                                            GameState.actors[spawned].level = 1;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                this.flags[3] = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 28: {
                    Actor player = GameState.actors[0];
                    // Action 5 rides on the player until its animation ends.
                    if (this.action == 5) {
                        this.xPos = player.xPos;
                        this.yPos = player.yPos;
                        if (this.isAnimDone()) {
                            this.flags[3] = false;
                        }
                    } else if (this.nearX(480, 0) && this.nearY(360, 0)) {
                        if (this.action == 4) {
                            if (this.isAnimDone()) {
                                this.flags[3] = false;
                            }
                        } else if (this.overlapsPlayer()) {
                            // A param of 26 or more pays level as gold, shown as a negative
                            // number; smaller params apply reward param. In both cases action 4
                            // plays, and its end frees the slot.
                            if (this.param >= 26) {
                                player.renderer.addPickupEffect(player, -this.level);
                                GameData.addGold(this.level);
                            } else {
                                player.renderer.addPickupEffect(player, this.param);
                                GameData.applyReward(this.param);
                            }

                            this.setAction(4, true);
                        } else {
                            // Actions 0 and 2 rest. Actions 1 and 3 probe the floor until it reads
                            // type 1, then return to the resting action.
                            switch (this.action) {
                                case 0:
                                case 2:
                                    if (this.isNotStanding()) {
                                        this.setAction(this.action + 1, true);
                                    }
                                    break;
                                case 1:
                                case 3:
                                    this.tryMoveY(1, true);
                                    if (this.floorBlock == 1) {
                                        this.setAction(this.action - 1, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        this.flags[3] = false;
                    }
                    break;
                }
                case 29:
                    // Pinned at screen pixel 160, 90 (40960 >> 8 and 23040 >> 8), facing right.
                    this.clipToView = false;
                    this.xPos = 40960;
                    this.yPos = 23040;
                    this.flags[0] = false;
                    switch (this.action) {
                        case 0:
                            // Actions 0 and 2 start a timed mode when their animation ends.
                            // countdown(-1) clears the counter; then action 1 or 3 runs for
                            // countdown(15000), 300 ticks, before the mode flag is cleared and the
                            // slot freed.
                            if (this.isAnimDone()) {
                                this.countdown(-1);
                                this.setAction(this.action + 1, true);
                                GameData.setDefending(true);
                                GameData.setPowerMode(false);
                            }
                            break;
                        case 1:
                            Director.gameScreen.startEffect(10);
                            if (this.countdown(15000)) {
                                this.flags[3] = false;
                                GameData.setDefending(false);
                            }
                            break;
                        case 2:
                            if (this.isAnimDone()) {
                                this.countdown(-1);
                                this.setAction(this.action + 1, true);
                                GameData.setPowerMode(true);
                                GameData.setDefending(false);
                            }
                            break;
                        case 3:
                            Director.gameScreen.startEffect(10);
                            if (this.countdown(15000)) {
                                this.flags[3] = false;
                                GameData.setPowerMode(false);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                case 46:
                case 47:
                case 48: {
                    Actor player = GameState.actors[0];
                    // Pixels from the actor to the view edge it faces. It is used as the chase
                    // radius, so a chase can start anywhere ahead of the actor on screen.
                    int edgeDistance = this.flags[0] ? (this.xPos >> 8) - GameState.cameraX : GameState.cameraX + 320 - (this.xPos >> 8);
                    switch (this.action) {
                        case 0:
                            // Idle acts only within 320 by 240 px and when updateRoutine did not
                            // just register a hit. A floor probe reading type 1 switches to action
                            // 15.
                            if (nearPlayer()) {
                                pushPlayer();
                                if (!this.updateRoutine() && !GameState.busy && GameState.interactive) {
                                    this.tryMoveY(1, true);
                                    this.tryMove(true);
                                    if (!this.isNotStanding()) {
                                        this.setAction(15, true);
                                    } else if (this.isAnimDone()) {
                                        // After the idle animation, within 96 px vertically, the
                                        // actor first waits out idleTimer. It then attacks when in
                                        // reach, picks action 14 or 15 when the player is close
                                        // ahead, and turns when the player is close behind.
                                        // Otherwise it starts an idle walk.
                                        if (this.nearY(96, 0)) {
                                            if (this.idleTimer > 0) {
                                                if (this.countdown(1000)) {
                                                    this.idleTimer = 0;
                                                }
                                                break;
                                            }

                                            if (this.canReach(64, 48)) {
                                                this.setAction(17, true);
                                                break;
                                            }

                                            if (this.nearX(64, 0) && this.isFacing(player)) {
                                                // A player higher up (smaller y) gives action 14. On
                                                // floor types 4, 7 or 8 the actor instead enters
                                                // action 15 with 4 stun ticks, during which tryMoveY
                                                // does not stop it.
                                                if (this.yPos > player.yPos) {
                                                    this.setAction(14, true);
                                                    break;
                                                }

                                                if (this.onDropThroughFloor()) {
                                                    this.setAction(15, true);
                                                    this.stunTicks = 4;
                                                }
                                                break;
                                            }

                                            if (this.canFlee(player, 60, 96)) {
                                                this.setFacing(!this.flags[0]);
                                            }
                                        }
                                        // Turning also falls through to here, so every path that
                                        // does not break early starts a new idle walk.
                                        this.resetIdle();
                                        this.setAction(1, true);
                                    }
                                }
                            }
                            break;
                        case 1:
                            this.pushPlayer();
                            // Walking runs the same checks as idle, plus a chase that keeps
                            // walking while the player is ahead on screen. The walk ends, with a
                            // turn, when its tick limit runs out or the way ahead is blocked.
                            if (!this.updateRoutine() && !GameState.busy) {
                                if (!this.isNotStanding()) {
                                    this.setAction(15, true);
                                } else {
                                    if (this.nearY(96, 0)) {
                                        if (this.canReach(64, 48)) {
                                            this.setAction(0, true);
                                            break;
                                        }

                                        if (this.nearX(64, 0) && this.isFacing(player)) {
                                            if (this.yPos > player.yPos) {
                                                this.setAction(14, true);
                                                break;
                                            }

                                            if (this.onDropThroughFloor()) {
                                                this.setAction(15, true);
                                                this.stunTicks = 4;
                                            }
                                            break;
                                        }

                                        if (this.canChase(player, edgeDistance, 96)) {
                                            break;
                                        }

                                        if (this.canFlee(player, 60, 96)) {
                                            this.setAction(0, true);
                                            this.setFacing(!this.flags[0]);
                                            break;
                                        }
                                    }

                                    if (this.tickIdle() || this.blockedAhead()) {
                                        this.setAction(0, true);
                                        this.setFacing(!this.flags[0]);
                                    }
                                }
                            }
                            break;
                        case 2:
                            this.pushPlayer();
                            if (!this.updateRoutine()) {
                                if (!this.isNotStanding()) {
                                    this.setAction(15, true);
                                } else if (this.isAnimDone()) {
                                    this.setAction(0, true);
                                }
                            }
                            break;
                        case 3:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(0, true);
                            }
                            break;
                        case 4:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(7, true);
                            }
                            break;
                        case 5:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(4, true);
                            }
                            break;
                        case 6:
                            if (!this.updateRoutine() && this.isNotStanding()) {
                                this.setAction(9, true);
                            }
                            break;
                        case 7:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(6, true);
                            }
                            break;
                        case 8:
                            if (this.isNotStanding()) {
                                this.setAction(9, true);
                                Director.gameScreen.startShake(6, 8);
                            }
                            break;
                        case 9:
                            if (this.isNotStanding()) {
                                this.setAction(10, true);
                            }
                            break;
                        case 10:
                            // A defeated actor waits for its animation and for the player to leave
                            // kind 1 actions 18 and 19. It then awards the battle and turns into a
                            // drop kind via chooseDropAction.
                            if (this.health <= 0 && (player.kind != 1 || player.action != 18 && player.action != 19)) {
                                if (this.isAnimDone()) {
                                    GameData.awardBattle(this);
                                    this.chooseDropAction();
                                }
                                break;
                            }
                            // Otherwise it gets up with action 16 once the animation ends, outside
                            // cutscenes and while health remains.
                            if (!this.updateRoutine() && this.isAnimDone() && !Director.scriptRunner.inCutscene && this.health > 0) {
                                this.setAction(16, true);
                            }
                            break;
                        case 11:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(10, true);
                            }
                            break;
                        case 12:
                            if (this.isAnimDone()) {
                                this.setAction(10, true);
                            }
                            break;
                        case 13:
                            // Blown away: nothing happens until the actor meets the view side or a
                            // wall. Then it lands in action 6, or with no health left it leaves an
                            // effect, awards the battle and frees its slot.
                            if (!this.atSideLimit() && !this.hitSideWall(dx < 0)) {
                                break;
                            }
                            if (this.health > 0) {
                                this.setAction(6, true);
                            } else {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2);
                                GameData.awardBattle(this);
                                this.flags[3] = false;
                            }
                            Director.gameScreen.startShake(6, 8);
                            break;
                        case 14:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(15, true);
                            }
                            break;
                        case 15:
                            if (!this.updateRoutine()) {
                                // Falling first waits out stunTicks, then checks the floor again.
                                if (this.stunTicks > 0) {
                                    --this.stunTicks;
                                } else if (this.isNotStanding()) {
                                    this.setAction(16, true);
                                }
                            }
                            break;
                        case 16:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(0, true);
                            }
                            break;
                        case 17:
                            this.pushPlayer();
                            // tryStrike runs on every tick of the attack; the player's cooldown of
                            // 3 keeps one attack from landing on consecutive ticks.
                            this.tryStrike(false, false);
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(18, true);
                            }
                            break;
                        case 18:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                // After the attack, a roll of 0 from randomNonNegative(2) returns
                                // to idle with a wait; any other roll plays action 2.
                                if (RandomUtil.randomNonNegative(2) == 0) {
                                    this.setAction(0, true);
                                    this.idleTimer = 1;
                                } else {
                                    this.setAction(2, true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 35:
                    // Kind 35 runs only while GameData.clearTime is negative.
                    if (GameData.clearTime < 0L) {
                        Actor player = GameState.actors[0];

                        // Prompts while the player is within 12 px and not in kind 0 with an
                        // action above 1. Each action pair shows its own prompt number and waits
                        // for one direction press.
                        if ((player.kind != 0 || player.action <= 1) && this.nearX(12, 0) && this.nearY(12, 0) && this.action <= 7) {
                            switch (this.action) {
                                case 0:
                                case 1:
                                    if (this.subState == 0) {
                                        Director.gameScreen.setNumberDisplay(1, this.slot);
                                        this.subState = 1;
                                    }

                                    // The press records stage and param as cleared, so a later
                                    // load starts this actor in its even action. It then opens
                                    // gate args[0] with level and hides the prompt.
                                    if (Director.isUpPressed(true)) {
                                        GameData.markCleared(GameState.stageId, this.param);
                                        ScriptRunner.openGate(this.args[0], this.level);
                                        Director.gameScreen.setNumberDisplay(-1, this.slot);
                                    }
                                    break;
                                case 2:
                                case 3:
                                    if (this.subState == 0) {
                                        Director.gameScreen.setNumberDisplay(3, this.slot);
                                        this.subState = 1;
                                    }

                                    if (Director.isDownPressed(true)) {
                                        GameData.markCleared(GameState.stageId, this.param);
                                        ScriptRunner.openGate(this.args[0], this.level);
                                        Director.gameScreen.setNumberDisplay(-1, this.slot);
                                    }
                                    break;
                                case 4:
                                case 5:
                                    if (this.subState == 0) {
                                        Director.gameScreen.setNumberDisplay(2, this.slot);
                                        this.subState = 1;
                                    }
                                    if (Director.isLeftPressed(true)) {
                                        GameData.markCleared(GameState.stageId, this.param);
                                        ScriptRunner.openGate(this.args[0], this.level);
                                        Director.gameScreen.setNumberDisplay(-1, this.slot);
                                    }
                                    break;
                                case 6:
                                case 7:
                                    if (this.subState == 0) {
                                        Director.gameScreen.setNumberDisplay(4, this.slot);
                                        this.subState = 1;
                                    }

                                    if (Director.isRightPressed(true)) {
                                        GameData.markCleared(GameState.stageId, this.param);
                                        ScriptRunner.openGate(this.args[0], this.level);
                                        Director.gameScreen.setNumberDisplay(-1, this.slot);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.subState > 0) {
                            Director.gameScreen.setNumberDisplay(-1, this.slot);
                            this.subState = 0;
                        }
                    }
                    break;
                case 36: {
                    Actor player = GameState.actors[0];
                    // Same edge distance as for kinds 34 to 48.
                    int edgeDistance = this.flags[0] ? (this.xPos >> 8) - GameState.cameraX : GameState.cameraX + 320 - (this.xPos >> 8);
                    switch (this.action) {
                        case 0:
                            // Idle acts only within 320 by 240 px, with no fresh hit, while
                            // interactive and not busy, and after the current animation finishes.
                            if (nearPlayer() && !this.updateRoutine() && GameState.interactive && !GameState.busy && this.isAnimDone()) {
                                if (this.idleTimer > 0) {
                                    if (this.countdown(1000)) {
                                        this.idleTimer = 0;
                                    }
                                } else if (this.canAmbush(player, 120, 20)) {
                                    this.setAction(17, true);
                                } else if (this.yPos - 17408 < player.yPos && this.yPos - 17408 > player.yPos + (player.gravity << 8) && this.canReach(120, 240)) {
                                    this.setAction(19, true);
                                } else {
                                    if (this.canFlee(player, 60, 96)) {
                                        this.setFacing(!this.flags[0]);
                                    }
                                    this.resetIdle();
                                    // Walking clears aggressive, which removes tile 4 and stair
                                    // types 7 and 8 from its ground checks.
                                    this.aggressive = false;
                                    // Random move: a roll of 0 walks (action 1); otherwise action
                                    // 14 or 15, depending on whether the player is above.
                                    if (RandomUtil.randomNonNegative(2) == 0) {
                                        this.setAction(1, true);
                                    } else if (this.yPos - player.yPos > 0) {
                                        this.setAction(14, true);
                                    } else {
                                        this.setAction(15, true);
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (!this.updateRoutine() && !GameState.busy) {
                                if (this.canAmbush(player, 120, 20)) {
                                    this.setAction(0, true);
                                } else if (this.yPos - 17408 < player.yPos && this.yPos - 17408 > player.yPos + (player.gravity << 8) && this.canReach(120, 240)) {
                                    this.setAction(19, true);
                                } else if (!this.canChase(player, edgeDistance, 96)) {
                                    if (this.canFlee(player, 60, 96)) {
                                        this.setAction(0, true);
                                        this.setFacing(!this.flags[0]);
                                    } else if (this.tickIdle() || this.blockedAhead()) {
                                        this.setAction(0, true);
                                        this.setFacing(!this.flags[0]);
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(0, true);
                            }
                            break;
                        case 3:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(0, true);
                            }
                            break;
                        case 4:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(7, true);
                            }
                            break;
                        case 5:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(4, true);
                            }
                            break;
                        case 6:
                            if (!this.updateRoutine() && this.isNotStanding()) {
                                this.setAction(9, true);
                            }
                            break;
                        case 7:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(6, true);
                            }
                            break;
                        case 8:
                            if (this.isNotStanding()) {
                                this.setAction(9, true);
                                Director.gameScreen.startShake(6, 8);
                            }
                            break;
                        case 9:
                            if (this.isNotStanding()) {
                                this.setAction(10, true);
                            }
                            break;
                        case 10:
                            // Same defeat handling as the kinds above, except the slot is freed
                            // directly instead of becoming a drop.
                            if (this.health <= 0 && (player.kind != 1 || player.action != 18 && player.action != 19)) {
                                if (this.isAnimDone()) {
                                    GameData.awardBattle(this);
                                    this.flags[3] = false;
                                }
                                break;
                            }
                            if (!this.updateRoutine() && this.isAnimDone() && !Director.scriptRunner.inCutscene && this.health > 0) {
                                this.setAction(16, true);
                            }
                            break;
                        case 11:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(10, true);
                            }
                            break;
                        case 12:
                            if (this.isAnimDone()) {
                                this.setAction(10, true);
                            }
                            break;
                        case 13:
                            if (!this.atSideLimit() && !this.hitSideWall(dx < 0)) {
                                break;
                            }
                            Director.gameScreen.startShake(6, 8);
                            if (this.health > 0) {
                                this.setAction(6, true);
                                break;
                            }
                            // A blown-away actor with no health left plays action 20, which then
                            // leaves the effect and the drop.
                            this.setAction(20, true);
                            break;
                        case 14:
                        case 15:
                            if (!this.updateRoutine()) {
                                if (this.canAmbush(player, 120, 20)) {
                                    this.setAction(0, true);
                                } else if (this.tickIdle() || this.floorBlock == 3 || this.ceilingBlock == 3) {
                                    this.setAction(0, true);
                                }
                            }
                            break;
                        case 16:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.resetIdle();
                                this.aggressive = false;
                                this.setAction(14, true);
                            }
                            break;
                        case 17:
                            if (!this.updateRoutine()) {
                                if (this.atFrameFromEnd(4)) {
                                    // The dropped shot appears on the fourth frame from the end,
                                    // 19 px ahead and 52 px up.
                                    this.spawnWithArgs(this.slot, 7, this.kind, 22, this.flags[0], this.flags[0] ? -19 : 19, -52);
                                }

                                if (this.isAnimDone()) {
                                    this.setAction(18, true);
                                }
                            }
                            break;
                        case 18:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                if (RandomUtil.randomNonNegative(2) == 0) {
                                    this.setAction(0, true);
                                    this.idleTimer = 1;
                                } else {
                                    this.setAction(2, true);
                                }
                            }
                            break;
                        case 19:
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                // The thrown shot appears 9 px ahead and 68 px up, the height the
                                // start check in actions 0 and 1 aimed for.
                                this.spawnWithArgs(this.slot, 7, this.kind, 21, this.flags[0], this.flags[0] ? -9 : 9, -68);
                                this.setAction(18, true);
                            }
                            break;
                        case 20:
                            if (this.isAnimDone()) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2);
                                GameData.awardBattle(this);
                                this.chooseDropAction();
                            }
                            break;
                        case 21:
                        case 22:
                            // Shots in actions 21 and 22 turn into kind 37 on striking the player,
                            // a type 3, 5 or 6 floor, the view edge or a wall.
                            if (this.tryStrike(false, false) || this.isBlockedBelow() || this.atSideLimit() || this.atVerticalLimit() || this.hitSideWall(dx < 0)) {
                                this.setKind(37, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 38: {
                    Actor player = GameState.actors[0];
                    // Counts clear time once per tick for timed actors while tracking is on
                    // (clearTime not negative) and the game is not busy.
                    if (!GameState.busy && GameData.clearTime >= 0L && this.timed) {
                        ++GameData.clearTime;
                    }

                    switch (this.action) {
                        case 0:
                            this.pushPlayer();
                            this.updateRoutine();
                            if (!GameState.busy) {
                                if (this.idleTimer > 0) {
                                    if (this.countdown(1000)) {
                                        this.idleTimer = 0;
                                    }
                                } else if (this.canReach(90, 64)) {
                                    int roll;
                                    // Attack roll out of 100: below 40 gives action 3, 40 to 69
                                    // gives action 4, and anything else waits.
                                    if ((roll = RandomUtil.randomNonNegative(100)) < 40) {
                                        this.setAction(3, true);
                                    } else if (roll < 70) {
                                        this.setAction(4, true);
                                    } else {
                                        this.setAction(0, true);
                                        this.idleTimer = 1;
                                    }
                                } else if (this.canChase(player, 150, 21)) {
                                    if (RandomUtil.randomNonNegative(2) == 0) {
                                        this.setAction(4, true);
                                    } else {
                                        this.setAction(0, true);
                                        this.idleTimer = 1;
                                    }
                                } else if (this.canFlee(player, 150, 240)) {
                                    this.setFacing(!this.flags[0]);
                                } else {
                                    this.resetIdle();
                                    this.setAction(1, true);
                                }
                            }
                            break;
                        case 1:
                            this.pushPlayer();
                            if (!this.updateRoutine() && !GameState.busy) {
                                if (this.nearX(150, 0) && this.nearY(64, 0)) {
                                    this.setAction(0, true);
                                } else if (this.tickIdle() || this.blockedAhead()) {
                                    this.setAction(0, true);
                                    this.setFacing(!this.flags[0]);
                                }
                            }
                            break;
                        case 2:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(0, true);
                            }
                            break;
                        case 3:
                            this.pushPlayer();
                            this.tryStrike(false, false);
                            if (!this.updateRoutine()) {
                                if (this.atFrameFromEnd(5)) {
                                    Director.gameScreen.startShake(6, 8);
                                }

                                if (this.isAnimDone()) {
                                    this.setAction(15, true);
                                }
                            }
                            break;
                        case 4:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(5, true);
                                // The throw spawns a copy in action 6, 208 px ahead; that copy
                                // strikes as it animates and then frees itself.
                                this.spawnWithArgs(this.slot, 7, this.kind, 6, this.flags[0], this.flags[0] ? -208 : 208, 0);
                            }
                            break;
                        case 5:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                if (!this.isFacing(player)) {
                                    this.setFacing(!this.flags[0]);
                                }

                                this.setAction(7, true);
                            }
                            break;
                        case 6:
                            this.tryStrike(false, true);
                            if (this.isAnimDone()) {
                                this.flags[3] = false;
                            }
                            break;
                        case 7:
                            this.pushPlayer();
                            if (this.isAnimDone()) {
                                this.setAction(8, true);
                                // Grab check at the end of action 7: facing, player alive and
                                // hittable, and same y. On success slot 2 is freed, the player
                                // enters kind 0 action 28 facing this actor, and lastActorSlot
                                // records the grabber.
                                if (this.isFacing(player) && GameData.getHp(0) > 0 && canBeHit(player) && this.nearY(0, 0)) {
                                    GameState.actors[2].flags[3] = false;
                                    player.setKind(0, 28);
                                    player.setFacing(!this.flags[0]);
                                    GameState.lastActorSlot = this.slot;
                                }
                            }
                            break;
                        case 8:
                            // While the player is held (action 28), the grab lands once the boxes
                            // overlap and a cutscene starts. Otherwise the actor rushes on until
                            // it strikes, reaches the view edge or hits a wall.
                            if (player.action == 28) {
                                if (this.overlapsPlayer()) {
                                    this.setAction(9, true);
                                    player.flags[3] = false;
                                    Director.scriptRunner.startCutscene(this, -5, 1000, this.slot);
                                }
                            } else if (this.tryStrike(true, false) || this.atSideLimit() || this.atVerticalLimit() || this.hitSideWall(dx < 0)) {
                                this.setAction(0, true);
                                Director.gameScreen.startShake(6, 8);
                            }
                            break;
                        case 9:
                            if (this.isAnimDone()) {
                                // The cutscene's phase picks the outcome. Phase 1 releases the
                                // player 72 px (18432) ahead in kind 0 action 29. Phase 2 puts the
                                // player back, runs wall probes on both sides, and lets action 11
                                // strike.
                                if (Director.scriptRunner.phase == 1) {
                                    this.setAction(10, true);
                                    player.xPos = this.xPos + (this.flags[0] ? -18432 : 18432);
                                    player.flags[3] = true;
                                    player.setKind(0, 29);
                                    GameState.lastActorSlot = 0;
                                } else if (Director.scriptRunner.phase == 2) {
                                    this.setAction(11, true);
                                    player.xPos = this.xPos + (this.flags[0] ? -18432 : 18432);
                                    player.flags[3] = true;
                                    player.hitLeft(-1, true);
                                    player.hitLeft(1, true);
                                    GameState.lastActorSlot = 0;
                                }
                            }
                            break;
                        case 10:
                            if (this.isAnimDone()) {
                                this.setAction(12, true);
                                this.subState = 0;
                            }
                            break;
                        case 11:
                            this.tryStrike(true, false);
                            if (this.isAnimDone()) {
                                this.setAction(0, true);
                                this.idleTimer = 1;
                            }
                            break;
                        case 12:
                            // subState 0 waits for contact to start the hold cutscene; after that,
                            // the cutscene phase selects the ending action.
                            if (this.subState == 0) {
                                if (this.overlapsPlayer()) {
                                    Director.scriptRunner.startCutscene(player, -5, 1000, this.slot);
                                    player.setKind(1, 21);
                                    player.looping = true;
                                    ++this.subState;
                                }
                                break;
                            }
                            if (Director.scriptRunner.phase == 1) {
                                this.setAction(13, true);
                                player.setKind(1, 22);
                                this.subState = 0;
                            } else if (Director.scriptRunner.phase == 2) {
                                this.setAction(14, true);
                                this.subState = 0;
                            }
                            break;
                        case 13:
                            if (!this.updateRoutine() && player.kind == 0) {
                                this.setAction(0, true);
                                this.idleTimer = 1;
                            }
                            break;
                        case 14:
                            if (this.atFrameFromEnd(2)) {
                                player.setKind(0, 7);
                            }

                            if (this.isAnimDone()) {
                                this.setAction(0, true);
                                this.idleTimer = 1;
                            }
                            break;
                        case 15:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                if (RandomUtil.randomNonNegative(2) == 0) {
                                    this.setAction(0, true);
                                    this.idleTimer = 1;
                                } else {
                                    this.setAction(2, true);
                                }
                            }
                            break;
                        case 16:
                            // Defeat spawns three kind 37 effects at ticks 4, 10 and 16, then
                            // starts action 17.
                            if (this.phase == 4) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, -30, -54);
                            } else if (this.phase == 10) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, -64);
                            } else if (this.phase == 16) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 30, -44);
                            }

                            ++this.phase;
                            if (this.isAnimDone()) {
                                this.phase = 0;
                                this.setAction(17, true);
                            }
                            break;
                        case 17:
                            // A phase of -1, set by action 18, stops the count, so nothing is
                            // queued. Otherwise the script below is queued once, on tick 17.
                            if (this.phase >= 0) {
                                ++this.phase;
                            }

                            if (this.phase == 17) {
                                // A level of 0 or more names a hint flag: when that flag equals
                                // args[0], script args[1] is queued and the flag advanced. A level
                                // of -1 always queues args[1]. Any other case queues script 30.
                                if (this.level >= 0) {
                                    if (GameData.hintFlags[this.level] == this.args[0]) {
                                        Director.scriptRunner.setPending(this.args[1]);
                                        ++GameData.hintFlags[this.level];
                                        break;
                                    }
                                } else if (this.level == -1) {
                                    Director.scriptRunner.setPending(this.args[1]);
                                    break;
                                }

                                Director.scriptRunner.setPending(30);
                            }
                            break;
                        case 18:
                            // Turns collision off and waits until out of view, then enters action
                            // 17 with phase -1.
                            this.active = false;
                            if (!this.inView()) {
                                this.phase = -1;
                                this.setAction(17, true);
                            }
                            break;
                        case 19:
                            this.pushPlayer();
                            // Actions 19 to 22 repeat the attack pattern of 0 to 5 but do nothing
                            // while the player is within 44 px horizontally.
                            if (!this.updateRoutine() && !this.nearX(44, 0) && this.isAnimDone()) {
                                if (this.idleTimer > 0) {
                                    if (this.countdown(2000)) {
                                        this.idleTimer = 0;
                                    }
                                } else if (this.canReach(90, 64)) {
                                    int roll;
                                    if ((roll = RandomUtil.randomNonNegative(100)) < 40) {
                                        this.setAction(20, true);
                                    } else if (roll < 70) {
                                        this.setAction(21, true);
                                    } else {
                                        this.idleTimer = 1;
                                    }
                                } else if (this.canChase(player, 150, 21)) {
                                    if (RandomUtil.randomNonNegative(2) == 0) {
                                        this.setAction(21, true);
                                    } else {
                                        this.idleTimer = 1;
                                    }
                                } else if (this.canFlee(player, 150, 240)) {
                                    this.setFacing(!this.flags[0]);
                                }
                            }
                            break;
                        case 20:
                            this.pushPlayer();
                            this.tryStrike(false, false);
                            if (!this.updateRoutine()) {
                                if (this.atFrameFromEnd(5)) {
                                    Director.gameScreen.startShake(6, 8);
                                }

                                if (this.isAnimDone()) {
                                    this.setAction(19, true);
                                    this.idleTimer = 1;
                                }
                            }
                            break;
                        case 21:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(22, true);
                                this.spawnWithArgs(this.slot, 7, this.kind, 6, this.flags[0], this.flags[0] ? -208 : 208, 0);
                            }
                            break;
                        case 22:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(19, true);
                                this.idleTimer = 1;
                            }
                            break;
                        case 23:
                            if (this.phase == 4) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, -30, -54);
                            } else if (this.phase == 10) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, -64);
                            } else if (this.phase == 16) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 30, -44);
                            }

                            ++this.phase;
                            if (this.isAnimDone()) {
                                this.phase = 0;
                                this.setAction(17, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 39: {
                    // Kind 39 follows kind 38's attack logic with its own action numbers. It acts
                    // only within 320 by 240 px and while the player is more than 44 px away
                    // horizontally.
                    Actor player = GameState.actors[0];
                    switch (this.action) {
                        case 0:
                            if (this.nearPlayer()) {
                                this.pushPlayer();
                                if (!this.updateRoutine() && GameState.interactive && !GameState.busy && !this.nearX(44, 0) && this.isAnimDone()) {
                                    if (this.idleTimer > 0) {
                                        if (this.countdown(2000)) {
                                            this.idleTimer = 0;
                                        }
                                    } else if (this.canReach(90, 64)) {
                                        int roll;
                                        if ((roll = RandomUtil.randomNonNegative(100)) < 40) {
                                            this.setAction(1, true);
                                        } else if (roll < 70) {
                                            this.setAction(2, true);
                                        } else {
                                            this.idleTimer = 1;
                                        }
                                    } else if (this.canChase(player, 150, 21)) {
                                        if (RandomUtil.randomNonNegative(2) == 0) {
                                            this.setAction(2, true);
                                        } else {
                                            this.idleTimer = 1;
                                        }
                                    } else if (this.canFlee(player, 150, 240)) {
                                        this.setFacing(!this.flags[0]);
                                    }
                                }
                            }
                            break;
                        case 1:
                            this.pushPlayer();
                            this.tryStrike(false, false);
                            if (!this.updateRoutine()) {
                                if (this.atFrameFromEnd(5)) {
                                    Director.gameScreen.startShake(6, 8);
                                }

                                if (this.isAnimDone()) {
                                    this.setAction(0, true);
                                    this.idleTimer = 1;
                                }
                            }
                            break;
                        case 2:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(3, true);
                                this.spawnWithArgs(this.slot, 7, this.kind, 5, this.flags[0], this.flags[0] ? -208 : 208, 0);
                            }
                            break;
                        case 3:
                            this.pushPlayer();
                            if (!this.updateRoutine() && this.isAnimDone()) {
                                this.setAction(0, true);
                                this.idleTimer = 1;
                            }
                            break;
                        case 4:
                            if (this.phase == 4) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, -30, -54);
                            } else if (this.phase == 10) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, -64);
                            } else if (this.phase == 16) {
                                this.spawnWithArgs(this.slot, 7, 37, 0, false, 30, -44);
                            }

                            ++this.phase;
                            if (this.isAnimDone()) {
                                this.phase = 0;
                                this.setAction(6, true);
                                // Unlike kind 38, the battle is awarded here, when the defeat
                                // animation ends and action 6 starts.
                                GameData.awardBattle(this);
                            }
                            break;
                        case 5:
                            this.tryStrike(false, false);
                            if (this.isAnimDone()) {
                                this.flags[3] = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 40:
                    // Kinds 40 to 45 and most kinds from 50 up hand off to their run...Ai methods.
                    this.runIdleAi();
                    break;
                case 41:
                    this.runWalkAi();
                    break;
                case 42:
                    this.runBossAi();
                    break;
                case 43:
                    this.runSpawnerAi();
                    break;
                case 44:
                    this.runFlyAi();
                    break;
                case 45:
                    this.runWaitAi();
                    break;
                case 49:
                    if (!GameState.busy) {
                        Actor player = GameState.actors[0];
                        // Prompts while the player overlaps and stands in kind 0 action 0 or 1.
                        // Fire starts dialog 69 plus a random roll.
                        if (this.overlapsPlayer() && player.kind == 0 && player.action <= 1) {
                            // The prompt is only shown while numbersDirty is clear; subState 1
                            // records that it is showing.
                            if (this.subState == 0 && !Director.gameScreen.numbersDirty) {
                                Director.gameScreen.setNumberDisplay(5, this.slot);
                                this.subState = 1;
                            }

                            if (this.subState == 1 && Director.isFirePressed(true)) {
                                Director.startDialog(69 + RandomUtil.randomNonNegative(4), 0);
                                Director.clearInput(0);
                            }
                        } else if (this.subState > 0) {
                            Director.gameScreen.setNumberDisplay(-1, this.slot);
                            this.subState = 0;
                        }
                    }
                    break;
                case 50:
                    this.runMapExitAi();
                    break;
                case 51:
                    this.runShopAi();
                    break;
                case 52:
                    this.runDropAi();
                    break;
                case 59:
                    this.runGateAi();
                    break;
                case 62:
                    // Kind 62 only has collision switched off.
                    this.active = false;
                    break;
                case 63:
                    this.runTimerAi();
                    break;
                default:
                    break;
            }

            return true;
        }
        return false;
    }

    final void runScript() {
        // Checks the script command this actor is carrying out, in row
        // GameState.scripts[scriptIndex] with the command type in element 0. On completion,
        // element 7 is set to 99 and scriptIndex goes back to -1; unlisted types are ignored.
        if (this.scriptIndex < 0) {
            return;
        } else {
            switch (GameState.scripts[this.scriptIndex][0]) {
                case 6:
                    if (this.action == GameState.scripts[this.scriptIndex][2] && this.animDone) {
                        GameState.scripts[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                    }
                    break;
                case 7:
                    // Command 7 completes when x is within one step (|dx|) of pauseTicks pixels. x
                    // then snaps to the target and a walking action 1 stops. A 200 px target with
                    // dx 512 completes anywhere from 51200 - 512 to 51200 + 512.
                    if (this.xPos >= (this.pauseTicks << 8) - Math.abs(this.dx) && this.xPos <= (this.pauseTicks << 8) + Math.abs(this.dx)) {

                        this.xPos = this.pauseTicks << 8;
                        if (this.action == 1) {
                            this.setAction(0, true);
                        }

                        GameState.scripts[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                    }
                    break;
                case 8:
                    return;
                case 31:
                    // Command 31 waits until action equals pauseDelay and kind equals pauseCount,
                    // holding a walking action 1 at 0 meanwhile.
                    if (this.action == this.pauseDelay && this.kind == this.pauseCount) {
                        GameState.scripts[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                    } else {
                        if (this.action == 1) {
                            this.setAction(0, true);
                        }
                    }
            }

        }
    }

    final boolean hitLeft(int side, boolean probe) {
        // Horizontal collision for one side (-1 left, 1 right). With probe, the test column lies
        // one pixel outside the box, so contact is found without overlap. Snaps to a type 3 tile
        // or an actor blocker, records the type in leftWall or rightWall, and returns true only
        // for type 3.
        if (!this.active) {
            return false;
        } else if (this.linked) {
            return false;
        } else {
            int x = xPos >> 8;
            int edge;
            if (side == -1) {
                edge = x + this.bounds[0];
                if (probe) {
                    --edge;
                }
            } else {
                edge = x + this.bounds[2];
                if (probe) {
                    ++edge;
                }
            }

            // Java division truncates toward zero, so a negative edge would land in column 0; it
            // is forced to -1 instead.
            int col = edge < 0 ? -1 : edge / TileMap.getTileWidth();
            // Rows start one pixel below the box top, so a box resting just under a tile edge does
            // not count that row.
            int topRow = ((yPos >> 8) + this.bounds[1] + 1) / TileMap.getTileHeight();
            int bottomRow = ((yPos >> 8) + this.bounds[3]) / TileMap.getTileHeight();
            boolean touched = probe;
            byte tile = 0;

            for (int row = bottomRow; row >= topRow; --row) {
                if ((tile = TileMap.getTileType(col, row)) == 3) {
                    if (side == -1 || side == 0 && this.flags[0]) {
                        // Snaps outside the tile: on the left the box's left edge moves to the
                        // tile's right side, on the right the box's right edge moves one pixel
                        // short of the tile. With 16 px tiles and column 5, these give edges 96
                        // and 79.
                        this.xPos = (col + 1) * TileMap.getTileWidth() - this.bounds[0] << 8;
                    } else {
                        this.xPos = col * TileMap.getTileWidth() - 1 - this.bounds[2] << 8;
                    }

                    touched = true;
                    break;
                }
            }

            // Only actors whose slot value is below midIndex collide with the in-use actors from
            // midIndex to endIndex that have a nonzero level and a different slot.
            if (slot < Director.scriptRunner.midIndex) {
                for (int index = Director.scriptRunner.midIndex; index < Director.scriptRunner.endIndex; ++index) {
                    Actor other;
                    if ((other = GameState.actors[index]) != null && other.flags[3] && other.slot != this.slot && other.level != 0 && this.overlapsWithin(other.xPos, other.yPos, other.getBounds(false), probe ? 1 : 0, 0, side == -1 ? 0 : 1)) {

                        if (side == -1) {
                            if (this.xPos > other.xPos) {
                                this.xPos = other.xPos + (other.getBounds(false)[2] - this.bounds[0] + 1 << 8);
                            }
                        } else if (this.xPos < other.xPos) {
                            this.xPos = other.xPos + (other.getBounds(false)[0] - this.bounds[2] - 1 << 8);
                        }

                        // An actor blocker is reported as type 3, the same as a solid tile.
                        tile = 3;
                        touched = true;
                        break;
                    }
                }
            }

            // Without probe, a side is recorded only on a hit. With probe, the last tile read is
            // recorded even when it does not block.
            if (touched) {
                if (side == -1) {
                    this.leftWall = tile;
                } else if (side == 1) {
                    this.rightWall = tile;
                }
            }

            if (tile == 3) {
                return true;
            } else {
                return false;
            }
        }
    }

    final boolean tryMoveY(int side, boolean probe) {
        // Vertical collision: side < 0 tests the row above the box, side > 0 the row below. Snaps
        // onto or under a blocking tile or actor, records ceilingBlock or floorBlock, and returns
        // true for type 3, or on the floor side also type 4.
        if (!this.active) {
            return false;
        } else if (this.stunTicks > 0) {
            return false;
        } else if (this.linked) {
            return false;
        }
        int leftCol = ((xPos >> 8) + this.bounds[0]) / TileMap.getTileWidth();
        int rightCol = ((xPos >> 8) + this.bounds[2]) / TileMap.getTileWidth();
        int edge = yPos >> 8;
        if (side < 0) {
            edge += this.bounds[1];
            if (probe) {
                --edge;
            }
        } else if (side > 0) {
            edge += this.bounds[3];
            if (probe) {
                ++edge;
            }
        }

        int row = edge / TileMap.getTileHeight();
        // Division truncates toward zero, so edges from -15 to -1 would land in row 0; they go to
        // row -1 instead, so edge -5 gives row -1.
        if (edge < 0 && edge > -16) {
            row = -1;
        }

        boolean touched = probe;
        byte tile = 0;

        for (int col = leftCol; col <= rightCol; ++col) {
            tile = TileMap.getTileType(col, row);
            // The ceiling stops only on type 3. The floor stops on type 3, and also on type 4
            // while aggressive.
            if (side < 0 && tile != 3 || side > 0 && (!this.aggressive ? tile != 3 : tile != 3 && tile != 4)) {
                continue;
            }

            if (side == -1) {
                // On a ceiling hit the box top moves to the tile's bottom; on a floor hit the box
                // bottom moves one pixel above the tile row.
                this.yPos = (row + 1) * TileMap.getTileHeight() - this.bounds[1] << 8;
            } else if (side == 1) {
                this.yPos = row * TileMap.getTileHeight() - 1 - this.bounds[3] << 8;
            }

            touched = true;
            break;
        }

        // Kind 27 collides with actor blockers whatever its slot.
        if (kind == 27 || slot < Director.scriptRunner.midIndex) {
            for (int index = Director.scriptRunner.midIndex; index < Director.scriptRunner.endIndex; ++index) {
                Actor other;
                if ((other = GameState.actors[index]) != null && other.flags[3] && other.slot != this.slot && other.level != 0 && this.overlapsWithin(other.xPos, other.yPos, other.getBounds(false), 0, probe ? 1 : 0, side == -1 ? 2 : 3)) {

                    if (side == -1) {
                        if (this.yPos > other.yPos) {
                            this.yPos = other.yPos + (other.getBounds(false)[3] - this.bounds[1] + 1 << 8);
                        }
                    } else if (this.yPos < other.yPos) {
                        this.yPos = other.yPos + (other.getBounds(false)[1] - this.bounds[3] - 1 << 8);
                    }

                    tile = 3;
                    touched = true;
                    break;
                }
            }
        }

        if (touched) {
            if (side < 0) {
                this.ceilingBlock = tile;
            } else if (side > 0) {
                this.floorBlock = tile;
            }
        }

        if (side < 0) {
            if (tile == 3) {
                return true;
            }

            return false;
        }

        if (tile == 3 || tile == 4) {
            return true;
        }

        return false;
    }

    // snaps the feet onto slope tiles (9, 10) and stair tiles (5 - 8)
    final boolean tryMove(boolean force) {
        // Inactive actors, and actors that are neither forced nor moving, skip snapping.
        if (!this.active) {
            return false;
        } else if (!force && this.dx == 0 && this.dy == 0) {
            return false;
        }
        // rightOffset is the 1-based x within the tile under the box's right edge, and leftOffset
        // the 0-based x under the left edge; slope heights are measured from them.
        int rightCol = ((xPos >> 8) + this.bounds[2]) / TileMap.getTileWidth();
        int rightOffset = ((this.xPos >> 8) + this.bounds[2]) % TileMap.getTileWidth() + 1;
        int leftCol = ((this.xPos >> 8) + this.bounds[0]) / TileMap.getTileWidth();
        int leftOffset = ((this.xPos >> 8) + this.bounds[0]) % TileMap.getTileWidth();
        int endRow;
        // startRow equals endRow, so each row loop runs once, for the row under the feet.
        int startRow = endRow = ((this.yPos >> 8) + this.bounds[3]) / TileMap.getTileHeight();
        int[] slopeTypes = {9, 10};
        boolean onSlope = false;

        slopes:
        for (int row = startRow; row >= endRow; --row) {
            for (int t = 0; t < slopeTypes.length; ++t) {
                if (!TileMap.isBlocked(rightCol, row) && TileMap.getTileType(rightCol, row) == slopeTypes[t]) {
                    // Slope under the right edge puts the feet one pixel higher per pixel into the
                    // tile. With 16 px tiles, a right edge at x 37 (column 2, offset 6) on row 4
                    // gives feet at 5 * 16 - 1 - 6 = 73.
                    this.yPos = (row + 1) * TileMap.getTileHeight() - 1 - rightOffset << 8;
                    onSlope = true;
                    break slopes;
                }

                // Right-edge branches require TileMap.isBlocked to be false; left-edge branches
                // require it true and place the feet leftOffset pixels below the top of the row.
                if (TileMap.isBlocked(leftCol, row) && TileMap.getTileType(leftCol, row) == slopeTypes[t]) {
                    this.yPos = row * TileMap.getTileHeight() - 1 + leftOffset << 8;
                    onSlope = true;
                    break slopes;
                }

                // The rows above and below are tried too, so feet that have crossed into a
                // neighbouring row still snap onto the slope.
                if (!TileMap.isBlocked(rightCol, row - 1) && TileMap.getTileType(rightCol, row - 1) == slopeTypes[t]) {
                    this.yPos = row * TileMap.getTileHeight() - 1 - rightOffset << 8;
                    onSlope = true;
                    break slopes;
                }

                if (!TileMap.isBlocked(rightCol, row + 1) && TileMap.getTileType(rightCol, row + 1) == slopeTypes[t]) {
                    this.yPos = (row + 2) * TileMap.getTileHeight() - 1 - rightOffset << 8;
                    onSlope = true;
                    break slopes;
                }

                // Standing on type 3 next to a slope tile puts the feet on the bottom pixel of the
                // current row.
                if (TileMap.getTileType(rightCol + 1, row) == slopeTypes[t] && TileMap.getTileType(rightCol, row + 1) == 3) {
                    this.yPos = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                    onSlope = true;
                    break slopes;
                }

                if (TileMap.isBlocked(leftCol, row - 1) && TileMap.getTileType(leftCol, row - 1) == slopeTypes[t]) {
                    this.yPos = (row - 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
                    onSlope = true;
                    break slopes;
                }

                if (TileMap.isBlocked(leftCol, row + 1) && TileMap.getTileType(leftCol, row + 1) == slopeTypes[t]) {
                    this.yPos = (row + 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
                    onSlope = true;
                    break slopes;
                }

                if (TileMap.isBlocked(leftCol - 1, row) && TileMap.getTileType(leftCol - 1, row) == slopeTypes[t] && TileMap.getTileType(leftCol, row + 1) == 3) {
                    this.yPos = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                    onSlope = true;
                    break slopes;
                }
            }
        }

        boolean onStairs = false;
        // Stairs are not followed while stunned or moving upward.
        if (this.stunTicks <= 0 && this.dy >= 0) {
            int stairRightCol = ((this.xPos >> 8) + this.bounds[2]) / TileMap.getTileWidth();
            // Stairs climb half a pixel per pixel: rightHalf is half the x offset plus 1, and the
            // Deep values add half a tile height. With 16 px tiles and offset 6 these are 4 and
            // 12.
            int rightHalf = ((this.xPos >> 8) + this.bounds[2]) % TileMap.getTileWidth() / 2 + 1;
            int rightDeep = rightHalf + TileMap.getTileHeight() / 2;
            int stairLeftCol = ((this.xPos >> 8) + this.bounds[0]) / TileMap.getTileWidth();
            int leftHalf = ((this.xPos >> 8) + this.bounds[0]) % TileMap.getTileWidth() / 2;
            int leftDeep = leftHalf + TileMap.getTileHeight() / 2;
            int stairEndRow;
            int stairStartRow = stairEndRow = ((this.yPos >> 8) + this.bounds[3]) / TileMap.getTileHeight();
            byte[] stairTypes;
            // Non-aggressive actors only follow stair types 5 and 6.
            if (this.aggressive) {
                stairTypes = new byte[]{5, 6, 7, 8};
            } else {
                stairTypes = new byte[]{5, 6};
            }
            // Offsets per type index: types 5 and 7 use the deep left and shallow right values,
            // types 6 and 8 the opposite.
            int[] leftOffsets = {leftDeep, leftHalf, leftDeep, leftHalf};
            int[] rightOffsets = {rightHalf, rightDeep, rightHalf, rightDeep};

            stairs:
            for (int row = stairStartRow; row >= stairEndRow; --row) {
                for (int t = 0; t < stairTypes.length; ++t) {
                    byte type = stairTypes[t];
                    if (!TileMap.isBlocked(stairRightCol, row) && TileMap.getTileType(stairRightCol, row) == type) {
                        this.yPos = (row + 1) * TileMap.getTileHeight() - 1 - rightOffsets[t] << 8;
                        // Unlike slopes, stairs write their type into floorBlock, which is how
                        // isBlockedBelow and onDropThroughFloor see types 5 to 8.
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }

                    if (TileMap.isBlocked(stairLeftCol, row) && TileMap.getTileType(stairLeftCol, row) == type) {
                        this.yPos = row * TileMap.getTileHeight() - 1 + leftOffsets[t] << 8;
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }

                    if (!TileMap.isBlocked(stairRightCol, row - 1) && TileMap.getTileType(stairRightCol, row - 1) == type) {
                        this.yPos = row * TileMap.getTileHeight() - 1 - rightOffsets[t] << 8;
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }

                    if (!TileMap.isBlocked(stairRightCol, row + 1) && TileMap.getTileType(stairRightCol, row + 1) == type) {
                        this.yPos = (row + 2) * TileMap.getTileHeight() - 1 - rightOffsets[t] << 8;
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }

                    // At the end of a stair, the next tile is the stair type and the tile below is
                    // type 3 or 4.
                    if (TileMap.getTileType(stairRightCol + 1, row) == type && (TileMap.getTileType(stairRightCol, row + 1) == 3 || TileMap.getTileType(stairRightCol, row + 1) == 4)) {
                        this.yPos = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }

                    if (TileMap.isBlocked(stairLeftCol, row - 1) && TileMap.getTileType(stairLeftCol, row - 1) == type) {
                        this.yPos = (row - 1) * TileMap.getTileHeight() - 1 + leftOffsets[t] << 8;
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }

                    if (TileMap.isBlocked(stairLeftCol, row + 1) && TileMap.getTileType(stairLeftCol, row + 1) == type) {
                        this.yPos = (row + 1) * TileMap.getTileHeight() - 1 + leftOffsets[t] << 8;
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }

                    if (TileMap.isBlocked(stairLeftCol - 1, row) && TileMap.getTileType(stairLeftCol - 1, row) == type &&
                            (TileMap.getTileType(stairLeftCol, row + 1) == 3 || TileMap.getTileType(stairLeftCol, row + 1) == 4)) {
                        this.yPos = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.floorBlock = type;
                        onStairs = true;
                        break stairs;
                    }
                }
            }
        }
        return onSlope || onStairs;
    }

    final boolean moveStep(boolean force) {
        // Moves by dx and dy in equal substeps, so each substep covers about one tile or less.
        // Example: dx 10240 (40 px) with 16 px tiles gives 10240 / 16 >> 8 = 2, so 3 substeps of
        // 3413.
        if (!force && this.dx == 0 && this.dy == 0) {
            return false;
        }
        int steps = Math.max(Math.abs(this.dx / TileMap.getTileWidth()) >> 8, Math.abs(this.dy / TileMap.getTileHeight()) >> 8) + 1;
        int stepX = this.dx / steps;
        int stepY = this.dy / steps;
        // Reset to -1 so that sides not met during the move are probed afterwards.
        this.leftWall = -1;
        this.rightWall = -1;
        this.ceilingBlock = -1;
        this.floorBlock = -1;

        for (int step = 0; step < steps; ++step) {
            this.xPos += stepX;
            if (this.dx != 0) {
                boolean hit;
                if (this.dx > 0) {
                    hit = this.hitLeft(1, false);
                } else {
                    hit = this.hitLeft(-1, false);
                }

                // A hit stops movement on that axis for the remaining substeps.
                if (hit) {
                    stepX = 0;
                }
            }

            this.yPos += stepY;
            if (this.dy != 0) {
                boolean hit;
                if (this.dy > 0) {
                    hit = this.tryMoveY(1, false);
                } else {
                    hit = this.tryMoveY(-1, false);
                }

                if (hit) {
                    stepY = 0;
                }
            }

            // A slope or stair snap sets y itself, so vertical stepping stops.
            if (this.tryMove(false)) {
                stepY = 0;
            }
        }

        // Sides not met in any substep are probed one pixel out, so wall and floor types stay
        // current for the AI even when the actor stands still.
        if (this.leftWall == -1) {
            this.hitLeft(-1, true);
        }

        if (this.rightWall == -1) {
            this.hitLeft(1, true);
        }

        if (this.ceilingBlock == -1) {
            this.tryMoveY(-1, true);
        }

        if (this.floorBlock == -1) {
            this.tryMoveY(1, true);
        }

        return true;
    }

    final void setFacing(boolean left) {
        // Does nothing when already facing that way. Otherwise it mirrors velocity, acceleration
        // and step, and rebuilds the mirrored box.
        if (this.flags[0] == left) {
            return;
        }

        this.flags[0] = left;
        this.dx = -this.dx;
        this.ax = -this.ax;
        this.stepSize = -this.stepSize;
        this.getBounds(true);
    }

    final void setAction(int newAction, boolean restart) {
        // Starts an action at its first frame, taking velocity and acceleration from moveTable:
        // four entries per action, dx, dy, ax, ay, so action 3 reads entries 12 to 15. These are
        // negated by the flip flags. looping is cleared too, so callers set it afterwards when
        // they want a held last frame.
        this.animDone = false;
        this.action = newAction;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.curFrame = this.anim.getFrameId(this.action, this.frameIndex);
        this.looping = false;
        this.getBounds(true);
        // gravity takes the top offset of the new box.
        this.gravity = this.bounds[1];
        this.dx = this.anim.moveTable[this.action << 2];
        if (this.flags[0]) {
            this.dx = -this.dx;
        }

        this.dy = this.anim.moveTable[(this.action << 2) + 1];
        if (this.flags[1]) {
            this.dy = -this.dy;
        }

        this.ax = this.anim.moveTable[(this.action << 2) + 2];
        if (this.flags[0]) {
            this.ax = -this.ax;
        }

        this.ay = this.anim.moveTable[(this.action << 2) + 3];
        if (this.flags[1]) {
            this.ay = -this.ay;
        }

    }

    final int[] getBounds(boolean refresh) {
        // Without refresh, returns the cached box. With refresh, rebuilds it from frameBounds,
        // eight shorts per frame: 0 to 3 are the body box and 4 to 7 the attack box read by
        // inRangeOf. Callers all share this one array.
        if (!refresh) {
            return this.bounds;
        } else {
            for (int i = 0; i < 4; ++i) {
                this.bounds[i] = 0;
            }

            short[] frameBounds;
            // No frame or no box data leaves an all-zero box, which overlaps and overlapsWithin
            // treat as no box at all.
            if (this.curFrame == -1 || (frameBounds = this.anim.frameBounds) == null) {
                return this.bounds;
            } else {
                this.bounds[1] = frameBounds[(this.curFrame << 3) + 1];
                this.bounds[3] = frameBounds[(this.curFrame << 3) + 3];
                if (this.flags[0]) {
                    // When flipped, left becomes minus the right and right becomes minus the left,
                    // so a box from -8 to 10 becomes -10 to 8.
                    this.bounds[0] = -frameBounds[(this.curFrame << 3) + 2];
                    this.bounds[2] = -frameBounds[this.curFrame << 3];
                } else {
                    this.bounds[0] = frameBounds[this.curFrame << 3];
                    this.bounds[2] = frameBounds[(this.curFrame << 3) + 2];
                }

                return this.bounds;
            }
        }
    }

    final boolean countdown(int millis) {
        // Tick timer of millis * 2 / 100 ticks. The first call starts the count; with 1000 the
        // 21st consecutive call returns true and resets. millis <= 0 clears the count. Each actor
        // has one counter, so two timers in one action would share it.
        if (millis <= 0) {
            this.waitTicks = 0L;
            return false;
        } else if (this.waitTicks == 0L) {
            this.waitTicks = 1L;
            return false;
        } else {
            ++this.waitTicks;
            if (this.waitTicks > millis * 2 / 100) {
                this.waitTicks = 0L;
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean nearPlayer() {
        // True within 320 px horizontally and 240 px vertically of the player, both strictly.
        return Math.abs(this.xPos - GameState.actors[0].xPos) >> 8 < 320 && Math.abs(this.yPos - GameState.actors[0].yPos) >> 8 < 240;
    }

    private boolean nearX(int range, int index) {
        // Compares in position units against the pixel range shifted left by 8; index picks the
        // reference actor.
        return Math.abs(this.xPos - GameState.actors[index].xPos) <= range << 8;
    }

    private boolean nearY(int range, int index) {
        return Math.abs(this.yPos - GameState.actors[index].yPos) <= range << 8;
    }

    final boolean isNotStanding() {
        // True unless the last floor type read is 1.
        return this.floorBlock != 1;
    }

    private boolean isBlockedBelow() {
        // Floor types 3, 5 and 6.
        return this.floorBlock == 3 || this.floorBlock == 5 || this.floorBlock == 6;
    }

    private boolean onDropThroughFloor() {
        // Floor types 4, 7 and 8, which are followed only while aggressive.
        return this.floorBlock == 4 || this.floorBlock == 7 || this.floorBlock == 8;
    }

    private boolean hitCeiling() {
        return this.ceilingBlock == 3 || this.ceilingBlock == 5 || this.ceilingBlock == 6;
    }

    private boolean updateRoutine() {
        // Hit intake for this actor. Returns false unless cooldown is 0 and the player's attack
        // box overlaps this body. On a hit it spawns a kind 6 spark, classes the blow as heavy,
        // launch or blow-away from the player's kind and action, applies damage and a
        // kind-specific reaction, and returns true so callers skip their own AI that tick.
        Actor player = GameState.actors[0];
        if (this.cooldown != 0) {
            return false;
        } else if (!this.inRangeOf(player)) {
            return false;
        }
        int heavy = 0;
        int launch = 0;
        int blowAway = 0;
        GameData.enabled = true;
        // Gives two ticks of immunity, counted down by canAct, so one attack frame cannot hit on
        // consecutive ticks.
        this.cooldown = 2;
        this.stunTicks = 0;
        switch (player.kind) {
            case 1:
                switch (player.action) {
                    case 0:
                    case 4:
                    case 6:
                    case 11:
                        // Sparks are owned by the player's slot and appear at the box centre in x
                        // and at two thirds of the top offset in y.
                        this.spawnWithArgs(player.slot, 7, 6, 0, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        break;
                    case 1:
                        this.spawnWithArgs(player.slot, 7, 6, 3, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        break;
                    case 2:
                        this.spawnWithArgs(player.slot, 7, 6, 2, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        break;
                    case 3:
                    case 5:
                    case 10:
                        this.spawnWithArgs(player.slot, 7, 6, 4, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        break;
                    case 7:
                        this.spawnWithArgs(player.slot, 7, 6, 5, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        blowAway = 1;
                        break;
                    case 8:
                        this.spawnWithArgs(player.slot, 7, 6, 0, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        heavy = 1;
                        break;
                    case 9:
                    case 17:
                    case 18:
                    case 22:
                        this.spawnWithArgs(player.slot, 7, 6, 1, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        break;
                    case 13:
                        this.spawnWithArgs(player.slot, 7, 6, 5, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        blowAway = 1;
                        break;
                    case 14:
                        this.spawnWithArgs(player.slot, 7, 6, 7, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        launch = 1;
                        break;
                    case 19:
                    case 23:
                        this.spawnWithArgs(player.slot, 7, 6, 2, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        launch = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (player.action) {
                    case 0:
                    case 4:
                        this.spawnWithArgs(player.slot, 7, 6, 6, player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                        heavy = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Kind 7 sparks use a random action, and its actions 0 and 1 count as heavy only
                // on one specific frame.
                this.spawnWithArgs(player.slot, 7, 6, RandomUtil.randomNonNegative(6), player.flags[0], (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.getBounds(false)[1] << 1) / 3);
                switch (player.action) {
                    case 0:
                        if (player.frameIndex == 8) {
                            heavy = 1;
                        }
                        break;
                    case 1:
                        if (player.frameIndex == 27) {
                            heavy = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        switch (this.kind) {
            case 27:
                // Target 99 is not 0, so takeHit applies the player's damage to this actor.
                takeHit(player, 99);
                if (this.action <= 2) {
                    this.setAction(2, true);
                } else {
                    this.setAction(6, true);
                }
                break;
            case 34:
            case 46:
            case 47:
            case 48:
                takeHit(player, 99);
                if (heavy != 0 || launch != 0 || blowAway != 0) {
                    Director.gameScreen.triggerFlash();
                }

                // From idle or walking, a roll of 10 or less out of randomNonNegative(100)
                // counterattacks with action 17 instead of reacting.
                if (this.action <= 3 && RandomUtil.randomNonNegative(100) <= 10) {
                    this.setAction(17, true);
                    break;
                }
                // When the player faces the same way as this actor, so the blow comes from behind,
                // a strong blow turns this actor around.
                if ((heavy != 0 || launch != 0 || blowAway != 0) && player.flags[0] == this.flags[0]) {
                    this.setFacing(!this.flags[0]);
                }

                if (blowAway != 0) {
                    this.setAction(13, true);
                    break;
                }
                // The reaction depends on the current action: down and airborne states escalate on
                // a launch. A plain blow on a standing actor plays action 3 while health remains,
                // and action 4 otherwise.
                switch (this.action) {
                    case 4:
                        if (launch != 0) {
                            this.setAction(8, true);
                        }
                        break;
                    case 5:
                        this.setAction(5, true);
                        break;
                    case 6:
                    case 7:
                        if (launch != 0) {
                            this.setAction(8, true);
                        } else {
                            this.setAction(7, true);
                        }
                        break;
                    case 10:
                        if (launch != 0) {
                            this.setAction(12, true);
                        } else {
                            this.setAction(11, true);
                        }
                        break;
                    case 11:
                        this.setAction(11, true);
                        break;
                    case 14:
                    case 15:
                        this.setAction(4, true);
                        break;
                    default:
                        if (heavy == 0 && launch == 0 && this.health > 0) {
                            this.setAction(3, true);
                        } else {
                            this.setAction(4, true);
                        }
                        break;
                }
                break;
            case 36:
                takeHit(player, 99);
                if (heavy != 0 || launch != 0 || blowAway != 0) {
                    Director.gameScreen.triggerFlash();
                }

                if ((heavy != 0 || launch != 0 || blowAway != 0) && player.flags[0] == this.flags[0]) {
                    this.setFacing(!this.flags[0]);
                }

                if (blowAway != 0) {
                    this.setAction(13, true);
                    break;
                }
                switch (this.action) {
                    case 4:
                        if (launch != 0) {
                            this.setAction(8, true);
                        }
                        break;
                    case 5:
                        this.setAction(5, true);
                        break;
                    case 6:
                    case 7:
                        if (launch != 0) {
                            this.setAction(8, true);
                        } else {
                            this.setAction(7, true);
                        }
                        break;
                    case 10:
                        if (launch != 0) {
                            this.setAction(12, true);
                        } else {
                            this.setAction(11, true);
                        }
                        break;
                    case 11:
                        this.setAction(11, true);
                        break;
                    default:
                        if (heavy == 0 && launch == 0 && this.health > 0) {
                            this.setAction(3, true);
                        } else {
                            this.setAction(4, true);
                        }
                        break;
                }
                break;
            case 38:
                takeHit(player, 99);
                if (heavy != 0 || launch != 0 || blowAway != 0) {
                    Director.gameScreen.triggerFlash();
                }

                if (this.health <= 0) {
                    this.setAction(16, true);
                }
                break;
            case 39:
                takeHit(player, 99);
                if (heavy != 0 || launch != 0 || blowAway != 0) {
                    Director.gameScreen.triggerFlash();
                }

                if (this.health <= 0) {
                    this.setAction(4, true);
                }
                break;
            case 40:
                takeHit(player, 99);
                if (heavy != 0 || launch != 0 || blowAway != 0) {
                    Director.gameScreen.triggerFlash();
                }

                // While GameState.busy the actor cannot be defeated; health is held at 1.
                if (GameState.busy && this.health <= 0) {
                    this.health = 1;
                }

                if (this.health <= 0) {
                    // The defeat animation depends on which phase the actor is in; actions above
                    // 15 belong to the second phase.
                    if (this.action > 15) {
                        this.setAction(21, true);
                    } else {
                        this.setAction(7, true);
                    }
                    break;
                }
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2:
                        this.setAction(3, true);
                        break;
                    case 15:
                    case 16:
                    case 17:
                        this.setAction(18, true);
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                this.takeHit(player, 99);
                if (heavy != 0 || launch != 0 || blowAway != 0) {
                    Director.gameScreen.triggerFlash();
                    if (player.flags[0] == this.flags[0]) {
                        this.setFacing(!this.flags[0]);
                    }
                }

                if (blowAway != 0) {
                    this.setAction(13, true);
                    break;
                }
                switch (this.action) {
                    case 3:
                        if (heavy == 0 && launch == 0 && this.health > 0) {
                            break;
                        }
                        this.setAction(4, true);
                        break;
                    case 4:
                        if (launch != 0) {
                            this.setAction(8, true);
                        }
                        break;
                    case 6:
                        if (launch != 0) {
                            this.setAction(8, true);
                        } else {
                            this.setAction(7, true);
                        }
                        break;
                    case 7:
                        if (launch != 0) {
                            this.setAction(8, true);
                        }
                        break;
                    case 10:
                        if (launch != 0) {
                            this.setAction(12, true);
                        } else {
                            this.setAction(11, true);
                        }
                        break;
                    case 11:
                        this.setAction(11, true);
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        break;
                    default:
                        if (heavy == 0 && launch == 0 && this.health > 0) {
                            this.setAction(3, true);
                        } else if (RandomUtil.randomNonNegative(100) <= 30) {
                            this.setAction(16, true);
                        } else {
                            this.setAction(4, true);
                        }
                        break;
                }
                break;
            case 42:
                // Damage and reactions apply only before action 12. From action 12 on, the hit
                // still registers and returns true, which action 12 uses to reflect a shot.
                if (this.action < 12) {
                    this.takeHit(player, 99);
                    if (heavy != 0 || launch != 0 || blowAway != 0) {
                        Director.gameScreen.triggerFlash();
                        if (player.flags[0] == this.flags[0]) {
                            this.setFacing(!this.flags[0]);
                        }
                    }

                    if (this.health <= 0) {
                        this.setAction(4, true);
                        break;
                    }
                    switch (this.action) {
                        case 0:
                        case 1:
                        case 2:
                            if (heavy == 0 && launch == 0 && blowAway == 0) {
                                if (RandomUtil.randomNonNegative(100) < 20) {
                                    this.setAction(5, true);
                                } else {
                                    this.setAction(2, true);
                                }
                            } else {
                                this.setAction(3, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 43:
                this.takeHit(player, 99);
                if (heavy != 0 || launch != 0 || blowAway != 0) {
                    Director.gameScreen.triggerFlash();
                }
                break;
            case 44:
                this.takeHit(player, 99);
                if (this.health <= 0) {
                    this.setAction(6, true);
                }
                break;
            case 45:
                this.takeHit(player, 99);
                if (this.health <= 0) {
                    this.setAction(5, true);
                }
                break;
            default:
                break;
        }

        // A hit while the player is in kind 3 action 0 or 4 drops the player to kind 0 action 7,
        // stops it and shakes the screen.
        if (player.kind == 3) {
            switch (player.action) {
                case 0:
                case 4:
                    player.setKind(0, 7);
                    player.cleared = true;
                    player.dx = 0;
                    Director.gameScreen.startShake(6, 8);
                    return true;
                default:
                    return true;
            }
        }
        return true;
    }

    private void takeHit(Actor attacker, int target) {
        // Applies one hit. Target 0 means this actor is the player, hit by attacker; any other
        // target means this actor is hit by attacker. Damage below 1 is raised to 1.
        int damage = 0;
        boolean critical = false;

        switch (target) {
            case 0: {
                int dealt;
                if ((dealt = GameData.calcHitDamage(attacker) - GameData.getDefense(target)) <= 0) {
                    dealt = 1;
                }

                GameData.takeDamage(target, dealt);
                // damageTaken only counts while it is not negative; -1 switches counting off.
                if (GameData.damageTaken >= 0) {
                    GameData.damageTaken += dealt;
                }

                this.renderer.addEffect(this, dealt, false);
                return;
            }
            default: {
                if (attacker.kind == 7) {
                    // Kind 7 actions 3 and 4 divide spell damage by 30. A hit is critical when
                    // damage beats base magic plus the skill bonus.
                    int[] divisors = new int[]{2, 6, 0, 30, 30};
                    if (attacker.action == 0 || attacker.action == 1) {
                        critical = (damage = GameData.getSpellDamage(0, 1)) > GameData.getMagic(0) + GameData.getSkillMagic(0, 1);
                    }

                    if (attacker.action == 3 || attacker.action == 4) {
                        critical = (damage = GameData.getSpellDamage(0, 0) / divisors[attacker.action]) > GameData.getMagic(0) + GameData.getSkillMagic(0, 0);
                    }
                } else if (attacker.kind == 1 && this.timed) {
                    critical = false;
                    if (attacker.action != 22 && attacker.action != 23) {
                        if (attacker.action == 24) {
                            damage = GameData.getReward(this.param, this.timed) * 5 / 100;
                        } else {
                            critical = (damage = GameData.getDamage(0)) > GameData.getAttack(0);
                            if (RandomUtil.rollPercent(10)) {
                                Director.gameScreen.spawnSoul(2, (this.xPos >> 8) + (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.yPos >> 8) + (this.getBounds(false)[1] + this.getBounds(false)[3]) / 2, RandomUtil.randomNonNegative(5) + 1, 0);
                            }
                        }
                    } else {
                        damage = (GameData.getReward(this.param, this.timed) << 1) / 100;
                    }
                } else if (attacker.kind != 3 && (attacker.kind != 0 || attacker.action != 20)) {
                    critical = (damage = GameData.getDamage(0)) > GameData.getAttack(0);
                    if (RandomUtil.rollPercent(10)) {
                        Director.gameScreen.spawnSoul(2, (this.xPos >> 8) + (this.getBounds(false)[0] + this.getBounds(false)[2]) / 2, (this.yPos >> 8) + (this.getBounds(false)[1] + this.getBounds(false)[3]) / 2, RandomUtil.randomNonNegative(5) + 1, 0);
                    }
                } else {
                    damage = 1;
                    critical = false;
                }

                int dealt;
                // The value from calcHitDamageUnused for this param is subtracted as defence, and
                // the result is at least 1.
                if ((dealt = damage - GameData.calcHitDamageUnused(this.param, this.timed)) <= 0) {
                    dealt = 1;
                }

                health -= dealt;
                // Critical hits can set script runner flags: a defeating blow from kind 1 actions
                // 0 to 7 sets paused, and a non-defeating one from action 11 sets active.
                if (critical) {
                    if (health <= 0) {
                        if (attacker.kind == 1 && attacker.action <= 7) {
                            Director.scriptRunner.paused = true;
                        }
                    } else if (attacker.kind == 1 && attacker.action == 11) {
                        Director.scriptRunner.active = true;
                    }
                }

                // The shown number adds a random amount to the health actually lost.
                int shown = dealt + RandomUtil.randomNonNegative(60);
                this.renderer.addEffect(this, shown, critical);
                Director.gameScreen.countComboHit();
                return;
            }
        }
    }

    private boolean tryStrike(boolean knockDown, boolean heavy) {
        // This actor attacks the player. Returns false while the player is on cooldown, cannot be
        // hit, or is outside this actor's attack box. On a hit it ends any cutscene, damages the
        // player and picks the player's reaction, then returns true; shots use that result to
        // vanish.
        Actor player = GameState.actors[0];
        if (player.cooldown > 0) {
            return false;
        } else if (!canBeHit(player)) {
            return false;
        } else if (!player.inRangeOf(this)) {
            return false;
        }
        Director.scriptRunner.endCutscene(-1);
        player.stunTicks = 0;
        player.takeHit(this, 0);
        // A surviving player in kind 0 action 20, kind 1 or kind 3 takes the damage without being
        // knocked.
        if (GameData.getHp(0) > 0 && (player.kind == 0 && player.action == 20 || player.kind == 1 || player.kind == 3)) {
            player.cooldown = 3;
            return true;
        }

        // The player turns toward the actor in this actor's slot, which for shots is their
        // creator.
        if (!player.isFacing(GameState.actors[this.slot])) {
            player.setFacing(!player.flags[0]);
        }

        if (knockDown) {
            player.setKind(0, 12);
            player.cooldown = 3;
            Director.gameScreen.triggerFlash();
            return true;
        }

        // Some player actions turn a light hit into a heavy one, giving action 11 instead of 10.
        if (player.action >= 3 && player.action <= 8 || player.action == 19 || player.action == 25 || player.action == 27 || player.action == 30 || player.action == 32) {
            heavy = true;
        }

        if (heavy) {
            player.setKind(0, 11);
        } else {
            player.setKind(0, 10);
        }

        // A normal hit frees slot 2, as kind 38's grab does.
        GameState.actors[2].flags[3] = false;
        player.cooldown = 3;
        return true;
    }

    private boolean pushPlayer() {
        // Keeps the player from walking through this actor. When the boxes overlap vertically and
        // the player's box reaches into this one, the player is pushed out by up to 8 px (2048)
        // per tick, with its own dx taken off, or placed exactly at the edge. Kind 43 pushes in
        // every player state; other kinds skip the listed player kinds and actions.
        if (GameState.busy) {
            return false;
        } else {
            boolean pushed = false;
            Actor player = GameState.actors[0];
            if (kind != 43) {
                if (player.kind == 0 && player.action > 2 && player.action != 9 && player.action != 26) {
                    return false;
                }

                if (player.kind == 1) {
                    return false;
                }

                if (player.kind == 3) {
                    return false;
                }

                if (player.kind == 7) {
                    return false;
                }
            }

            if (this.yPos + (this.bounds[1] << 8) > player.yPos + (player.bounds[3] << 8)) {
                return false;
            } else if (this.yPos + (this.bounds[3] << 8) < player.yPos + (player.bounds[1] << 8)) {
                return false;
            } else {
                int limit;
                if (this.xPos > player.xPos) {
                    // limit is the player x at which the player's right edge meets this actor's
                    // left edge.
                    limit = this.xPos + (this.bounds[0] - player.getBounds(false)[2] << 8);
                    if (player.xPos > limit) {
                        pushed = true;
                        // The loop body runs once, for slot 0; the player is pushed only with
                        // flags[2] and flags[3] both set.
                        for (int i = 0; i < 1; ++i) {
                            Actor target;
                            if ((target = GameState.actors[0]) != null && target.flags[2] && target.flags[3]) {
                                if (target.xPos - limit > 2048) {
                                    target.xPos -= 2048 + target.dx;
                                } else {
                                    target.xPos = limit;
                                }

                                // Collision passes after the push keep the player out of walls and
                                // on the ground.
                                target.hitLeft(-1, false);
                                target.tryMoveY(1, false);
                                target.tryMove(true);
                            }
                        }
                    }
                } else {
                    limit = this.xPos + (this.bounds[2] - player.getBounds(false)[0] << 8);
                    if (player.xPos < limit) {
                        pushed = true;
                        for (int i = 0; i < 1; ++i) {
                            Actor target;
                            if ((target = GameState.actors[0]) != null && target.flags[2] && target.flags[3]) {
                                if (limit - target.xPos > 2048) {
                                    target.xPos += 2048 - target.dx;
                                } else {
                                    target.xPos = limit;
                                }

                                target.hitLeft(1, false);
                                target.tryMoveY(1, false);
                                target.tryMove(true);
                            }
                        }
                    }
                }

                return pushed;
            }
        }
    }

    private boolean overlapsPlayer() {
        // Same box test as pushPlayer, inclusive at the edge, without moving anything.
        if (!this.flags[3]) {
            return false;
        }

        Actor player = GameState.actors[0];
        if (this.yPos + (this.bounds[1] << 8) > player.yPos + (player.bounds[3] << 8)) {
            return false;
        }

        if (this.yPos + (this.bounds[3] << 8) < player.yPos + (player.bounds[1] << 8)) {
            return false;
        }

        int limit;
        if (this.xPos > player.xPos) {
            limit = this.xPos + (this.bounds[0] - player.getBounds(false)[2] << 8);
            if (player.xPos >= limit) {
                return true;
            }
        } else {
            limit = this.xPos + (this.bounds[2] - player.getBounds(false)[0] << 8);
            if (player.xPos <= limit) {
                return true;
            }
        }

        return false;
    }

    // tests the attack box of the given actor against this actor's body
    private boolean inRangeOf(Actor attacker) {
        // The attack box comes from frame data entries 4 to 7 and is mirrored for flipped
        // attackers, like the body box.
        short[] frameBounds = attacker.anim.frameBounds;
        for (int i = 0; i < 4; ++i) {
            attacker.clipBounds[i] = 0;
        }

        if (attacker.curFrame != -1 && frameBounds != null) {
            if (attacker.flags[0]) {
                attacker.clipBounds[0] = -frameBounds[(attacker.curFrame << 3) + 4 + 2];
                attacker.clipBounds[2] = -frameBounds[(attacker.curFrame << 3) + 4];
            } else {
                attacker.clipBounds[0] = frameBounds[(attacker.curFrame << 3) + 4];
                attacker.clipBounds[2] = frameBounds[(attacker.curFrame << 3) + 4 + 2];
            }

            attacker.clipBounds[1] = frameBounds[(attacker.curFrame << 3) + 4 + 1];
            attacker.clipBounds[3] = frameBounds[(attacker.curFrame << 3) + 4 + 3];
        }
        int[] box = attacker.clipBounds;
        // Kind 7 action 4 attacks the whole view: the box becomes the camera rectangle relative to
        // the attacker, so an attacker at x 200 with cameraX 100 gets -100 to 220.
        if (attacker.kind == 7 && attacker.action == 4) {
            box[0] = GameState.cameraX - (attacker.xPos >> 8);
            box[1] = GameState.cameraY - (attacker.yPos >> 8);
            box[2] = GameState.cameraX + 320 - (attacker.xPos >> 8);
            box[3] = GameState.cameraY + 240 - (attacker.yPos >> 8);
        }

        return this.overlaps(attacker.xPos, attacker.yPos, box, 0);
    }

    private boolean overlaps(int otherX, int otherY, int[] box, int margin) {
        // Box overlap in pixels: box is relative to otherX and otherY, and this body is widened by
        // margin on every side. An all-zero box never overlaps.
        if (box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
            return false;
        } else {
            int[] own = this.getBounds(false);
            // Shift binds more loosely than minus, so the difference is taken first and then
            // converted to pixels.
            int offsetX = otherX - this.xPos >> 8;
            int offsetY = otherY - this.yPos >> 8;
            if (offsetX + box[0] > own[2] + margin) {
                return false;
            } else if (offsetY + box[1] > own[3] + margin) {
                return false;
            } else if (offsetX + box[2] < own[0] - margin) {
                return false;
            } else {
                return offsetY + box[3] >= own[1] - margin;
            }
        }
    }

    private boolean overlapsWithin(int otherX, int otherY, int[] box, int marginX, int marginY, int side) {
        // Overlap test for collision blockers. The first four tests shift this box by the margins;
        // then side 0 or 1 (left or right) and side 2 or 3 (up or down) checks only that edge,
        // with the margin applied the other way.
        if (box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
            return false;
        } else {
            int[] own = this.getBounds(false);
            int offsetX = otherX - this.xPos >> 8;
            int offsetY = otherY - this.yPos >> 8;
            if (offsetX + box[0] > own[2] + marginX) {
                return false;
            } else if (offsetY + box[1] > own[3] + marginY) {
                return false;
            } else if (offsetX + box[2] < own[0] + marginX) {
                return false;
            } else if (offsetY + box[3] < own[1] + marginY) {
                return false;
            } else {
                boolean result = false;
                switch (side) {
                    case 0:
                        result = offsetX + box[0] <= own[2] - marginX;
                        break;
                    case 1:
                        result = offsetX + box[2] >= own[0] - marginX;
                        break;
                    case 2:
                        result = offsetY + box[1] <= own[3] - marginY;
                        break;
                    case 3:
                        result = offsetY + box[3] >= own[1] - marginY;
                }

                return result;
            }
        }
    }


    private void chooseDropAction() {
        // Turns a defeated actor into kind 65, 64 or 66 according to GameData.phase; update frees
        // each of these kinds once its animation ends.
        switch (GameData.phase) {
            case 0:
                this.setKind(65, 0);
                break;
            case 1:
            default:
                this.setKind(64, 0);
                break;
            case 2:
                this.setKind(66, 0);
        }

    }

    private boolean canChase(Actor target, int radius, int vRange) {
        // Vertical reach is three times vRange, so 96 gives 288 px.
        return this.isFacing(target) && this.nearX(radius, 0) && this.nearY(vRange * 3, 0);
    }

    private boolean canFlee(Actor target, int radius, int vRange) {
        return !this.isFacing(target) && this.nearX(radius, 0) && this.nearY(vRange * 3, 0);
    }

    private boolean canAmbush(Actor target, int radius, int vRange) {
        // True when the target is below within 120 px and inside a 40 px window that shifts
        // sideways by the vertical distance toward the target. Example: actor at x 100, target 30
        // px lower and to the right gives a window from 110 to 150, both exclusive.
        if (this.yPos <= target.yPos && this.nearY(120, 0)) {
            int center;
            int right = (center = this.xPos >> 8) + 20;
            int left = center - 20;
            int distanceY = target.yPos - this.yPos >> 8;
            int direction;
            if (this.xPos - target.xPos < 0) {
                direction = 1;
            } else {
                direction = -1;
            }

            return (target.xPos >> 8) > left + direction * distanceY && (target.xPos >> 8) < right + direction * distanceY && this.isFacing(target);
        }
        return false;
    }

    private void runIdleAi() {
        // Kind 40 behaviour in two phases: actions 0 to 14, then, once health falls to 40% of its
        // reward value, actions 15 to 20 with the same pattern; actions 21 to 23 handle the end.
        Actor player = GameState.actors[0];

        if (!GameState.busy && GameData.clearTime >= 0L && this.timed) {
            ++GameData.clearTime;
        }

        switch (this.action) {
            case 0:
                this.pushPlayer();
                this.updateRoutine();
                if (!GameState.busy) {
                    if (this.idleTimer > 0) {
                        if (this.countdown(1000)) {
                            this.idleTimer = 0;
                        }
                    } else if (this.canReach(200, 100)) {
                        if (RandomUtil.randomNonNegative(100) < 30) {
                            this.setAction(5, true);
                        } else {
                            this.setAction(4, true);
                        }
                    } else if (this.canFlee(player, 200, 240)) {
                        this.setFacing(!this.flags[0]);
                    } else {
                        this.resetIdle();
                        this.setAction(1, true);
                    }
                }
                break;
            case 1:
                this.pushPlayer();
                if (!this.updateRoutine() && !GameState.busy) {
                    if (this.canReach(200, 100)) {
                        this.idleTimer = 1;
                        this.setAction(0, true);
                    } else if (this.tickIdle() || this.blockedAhead()) {
                        this.setAction(0, true);
                        this.setFacing(!this.flags[0]);
                    }
                }
                break;
            case 2:
                this.pushPlayer();
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(0, true);
                }
                break;
            case 3:
                this.pushPlayer();
                this.updateRoutine();
                if (this.isAnimDone()) {
                    this.setAction(0, true);
                }
                break;
            case 4:
                this.pushPlayer();
                // The attack shakes the screen and arms the next wait on its fifth frame from the
                // end.
                if (this.atFrameFromEnd(5)) {
                    this.idleTimer = 1;
                    Director.gameScreen.startShake(6, 8);
                }
                this.tryStrike(false, false);
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(8, true);
                    this.idleTimer = 1;
                }
                break;
            case 5:
                this.pushPlayer();
                if (this.atFrameFromEnd(6)) {
                    // On the sixth frame from the end, a thrown copy in action 6 appears 67 px
                    // ahead and 40 px up.
                    this.spawnWithArgs(this.slot, 7, this.kind, 6, this.flags[0], this.flags[0] ? -67 : 67, -40);
                }
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.idleTimer = 1;
                    this.setAction(0, true);
                }
                break;
            case 6: {
                // The thrown copy turns into kind 37 when it strikes the player, lands on a type
                // 3, 5 or 6 floor, or hits a wall.
                if (this.tryStrike(true, false) || this.isBlockedBelow() || this.hitSideWall(dx < 0)) {
                    this.setKind(37, 0);
                }
                break;
            }
            case 7:
            case 21:

                // Defeat spawns an effect every 4 ticks at fixed offsets. At tick 20 the actor
                // moves up 64 px (16384) and starts action 22.
                ++this.phase;
                if (this.phase == 4) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, -12, -84);
                } else if (phase == 8) {
                    spawnWithArgs(slot, 7, 37, 0, false, -32, -56);
                } else if (phase == 12) {
                    spawnWithArgs(slot, 7, 37, 0, false, -25, -20);
                } else if (phase == 16) {
                    spawnWithArgs(slot, 7, 37, 0, false, 20, -17);
                } else if (phase == 20) {
                    spawnWithArgs(slot, 7, 37, 0, false, 11, -64);
                    phase = 0;
                    yPos -= 16384;
                    setAction(22, true);
                }
                break;
            case 8:
                pushPlayer();
                // Once the player is held (action 28), the cutscene phase picks action 10 or 9.
                // Starting the grab needs both actors facing each other at the same y, with the
                // player inside this actor's attack box. Otherwise the actor gives up after 3000
                // ms (60 ticks).
                if (player.action == 28) {
                    if (Director.scriptRunner.phase == 1) {
                        this.setAction(10, true);
                        player.setKind(0, 29);
                        this.countdown(0);
                    } else if (Director.scriptRunner.phase == 2) {
                        this.setAction(9, true);
                        this.countdown(0);
                        GameState.lastActorSlot = 0;
                    }
                } else if (this.isFacing(player) && player.flags[0] != this.flags[0] && this.nearY(0, 0) && GameData.getHp(0) > 0 && player.inRangeOf(this)) {
                    player.setKind(0, 28);
                    Director.scriptRunner.startCutscene(player, -5, 1000, this.slot);
                    GameState.lastActorSlot = this.slot;
                } else if (this.countdown(3000)) {
                    this.setAction(0, true);
                }
                break;
            case 9:
                this.tryStrike(true, false);
                if (this.isAnimDone()) {
                    this.setAction(0, true);
                }
                break;
            case 10: {
                if (this.subState == 0) {
                    // Contact while the player is in action 20 starts the hold cutscene; its phase
                    // then picks action 11 or 12.
                    if (this.overlapsPlayer() && player.action == 20) {
                        Director.scriptRunner.startCutscene(player, -5, 1000, this.slot);
                        player.setKind(1, 21);
                        player.looping = true;
                        ++this.subState;
                    }

                } else if (Director.scriptRunner.phase == 1) {
                    this.setAction(11, true);
                    player.setKind(1, 22);
                    this.subState = 0;
                    GameState.lastActorSlot = 0;
                } else if (Director.scriptRunner.phase == 2) {
                    this.setAction(12, true);
                    this.subState = 0;
                    GameState.lastActorSlot = 0;
                }
                break;
            }
            case 11:
                if (!this.updateRoutine() && player.kind == 0) {
                    // At or below 40% of the reward value (200 of 500), the actor enters its
                    // second phase with action 13 and spawns a copy in action 14, which frees
                    // itself after its animation.
                    if (this.health <= (GameData.getReward(this.param, this.timed) << 1) / 5) {
                        this.setAction(13, true);
                        this.spawnWithArgs(this.slot, 7, this.kind, 14, this.flags[0], 0, 0);
                    } else {
                        this.setAction(9, true);
                    }
                }
                break;
            case 12:
                if (this.atFrameFromEnd(2)) {
                    player.setFacing(this.flags[0]);
                    player.setKind(0, 7);
                }

                if (this.isAnimDone()) {
                    this.setAction(0, true);
                }
                break;
            case 13:
                this.pushPlayer();

                if (this.isAnimDone()) {
                    this.idleTimer = 1;
                    this.setAction(15, true);
                }
                break;
            case 14:
                if (this.isAnimDone()) {
                    this.flags[3] = false;
                }
                break;
            case 15:
                this.pushPlayer();
                this.updateRoutine();
                if (this.isAnimDone()) {
                    if (this.idleTimer > 0) {
                        if (this.countdown(1000)) {
                            this.idleTimer = 0;
                        }
                    } else {
                        if (this.canReach(200, 100)) {
                            this.setAction(20, true);
                        } else {
                            if (this.canFlee(player, 200, 240)) {
                                this.setFacing(!this.flags[0]);
                            } else {
                                this.resetIdle();
                                this.setAction(16, true);
                            }
                        }
                    }
                }
                break;
            case 16:
                this.pushPlayer();
                if (!this.updateRoutine()) {
                    if (this.canReach(200, 100)) {
                        this.idleTimer = 1;
                        this.setAction(15, true);
                    } else if (this.tickIdle() || this.blockedAhead()) {
                        this.setAction(15, true);
                        this.setFacing(!this.flags[0]);
                    }
                }
                break;
            case 17:
                if (!this.updateRoutine()) {
                    // Counts ticks without a hit; after 18 it returns to action 15 with a wait.
                    this.subState++;
                    if (this.subState >= 18) {
                        this.setAction(15, true);
                        this.subState = 0;
                        this.idleTimer = 1;
                    }
                }
                break;
            case 18:
                this.pushPlayer();
                this.updateRoutine();
                if (this.isAnimDone()) {
                    this.setAction(15, true);
                }
                break;
            case 19: {
                this.tryStrike(true, false);
                if (this.isAnimDone()) {
                    this.setAction(17, true);
                }
                break;
            }
            case 20:
                this.pushPlayer();
                if (this.atFrameFromEnd(6)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 6, this.flags[0], this.flags[0] ? -67 : 67, -40);
                }
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.idleTimer = 1;
                    if (this.canReach(120, 100)) {
                        this.setAction(19, true);
                    } else {
                        this.setAction(15, true);
                    }
                }
                break;
            case 22:
                // As in kind 38: phase -1, set by action 23, stops the count; otherwise tick 17
                // queues one script, with 29 as the fallback.
                if (this.phase >= 0) {
                    this.phase++;
                }
                if (this.phase == 17) {
                    if (this.level >= 0) {
                        if (GameData.hintFlags[this.level] == this.args[0]) {
                            Director.scriptRunner.setPending(this.args[1]);
                            ++GameData.hintFlags[this.level];
                            return;
                        }
                    } else if (this.level == -1) {
                        Director.scriptRunner.setPending(this.args[1]);
                        return;
                    }
                    Director.scriptRunner.setPending(29);
                }
                break;
            case 23:
                this.active = false;
                if (!this.inView()) {
                    this.phase = -1;
                    this.setAction(22, true);
                }
                break;
            default:
                break;
        }

    }

    private void runWalkAi() {
        // Kind 41 behaviour. Idle and walk follow kinds 34 to 48 but allow one chase per approach;
        // it adds a grab (actions 18 to 23), a volley (17), a bounce (22) and defeat (10, 24).
        Actor player = GameState.actors[0];

        int edgeDistance;
        if (this.flags[0]) {
            edgeDistance = (this.xPos >> 8) - GameState.cameraX;
        } else {
            edgeDistance = GameState.cameraX + 320 - (this.xPos >> 8);
        }

        if (!GameState.busy && GameData.clearTime >= 0L && this.timed) {
            ++GameData.clearTime;
        }

        switch (this.action) {
            case 0:
                this.pushPlayer();
                this.updateRoutine();
                if (!GameState.busy) {
                    if (this.nearY(96, 0)) {
                        if (this.idleTimer > 0) {
                            if (this.countdown(1000)) {
                                this.idleTimer = 0;
                            }
                            break;
                        }
                        if (this.canReach(100, 48)) {
                            // Close range resets struck, re-arming the chase. A roll under 70
                            // gives action 16; otherwise the grab wind-up, action 18.
                            this.struck = false;
                            if (RandomUtil.randomNonNegative(100) < 70) {
                                this.setAction(16, true);
                            } else {
                                this.setAction(18, true);
                            }
                            break;
                        }
                        if (!this.struck && this.canChase(player, edgeDistance, 48)) {
                            this.setAction(17, true);
                            this.struck = true;
                            break;
                        }
                        if (this.canFlee(player, 100, 96)) {
                            this.setFacing(!this.flags[0]);
                        }
                    }
                    this.resetIdle();
                    this.setAction(1, true);
                }
                break;
            case 1:
                this.pushPlayer();
                if (!this.updateRoutine() && !GameState.busy) {
                    if (this.nearY(96, 0)) {
                        if (this.canReach(100, 48)) {
                            this.struck = false;
                            this.setAction(0, true);
                            break;
                        }
                        if (!this.struck && this.canChase(player, edgeDistance, 48)) {
                            this.setAction(0, true);
                            break;
                        }
                        if (this.canFlee(player, 100, 96)) {
                            this.setAction(0, true);
                            this.setFacing(!this.flags[0]);
                            break;
                        }
                    }

                    if (this.tickIdle() || this.blockedAhead()) {
                        this.setAction(0, true);
                        this.setFacing(!this.flags[0]);
                    }
                }
                break;
            case 2:
                this.pushPlayer();
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(0, true);
                }
                break;
            case 3:
                this.pushPlayer();
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(0, true);
                }
                break;
            case 4:
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(7, true);
                }
                break;
            case 5:
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(4, true);
                }
                break;
            case 6:
                if (!this.updateRoutine() && this.isNotStanding()) {
                    this.setAction(9, true);
                }
                break;
            case 7:
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(6, true);
                }
                break;
            case 8:
                if (this.isNotStanding()) {
                    this.setAction(9, true);
                    Director.gameScreen.startShake(6, 8);
                }
                break;
            case 9:
                if (this.isNotStanding()) {
                    this.setAction(10, true);
                }
                break;
            case 10:
                // Hit checks run only while health remains.
                if (this.health > 0) {
                    this.updateRoutine();
                }

                if (this.isAnimDone()) {
                    if (this.health > 0) {
                        this.setAction(14, true);
                    } else {
                        // When defeated, the finished animation keeps isAnimDone true, so subState
                        // counts ticks. Effects spawn at ticks 8, 13 and 18, then action 24
                        // starts.
                        ++this.subState;
                        if (this.subState == 8) {
                            this.spawnWithArgs(this.slot, 7, 37, 0, false, -24, 0);
                        } else if (this.subState == 13) {
                            this.spawnWithArgs(this.slot, 7, 37, 0, false, 24, 0);
                        } else if (this.subState == 18) {
                            this.subState = 0;
                            this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, 0);
                            this.setAction(24, true);
                        }
                    }
                }
                break;
            case 11:
                // Waits while a hit registers on a living actor or while the animation still runs.
                if (this.health > 0 && this.updateRoutine() || !this.isAnimDone()) {
                    break;
                }
                this.setAction(10, true);
                break;
            case 12:
                if (this.isAnimDone()) {
                    this.setAction(10, true);
                }
                break;
            case 13:
                if (this.atSideLimit() || this.hitSideWall(dx < 0)) {
                    this.setAction(6, true);
                    Director.gameScreen.startShake(6, 8);
                }
                break;
            case 14: {
                this.pushPlayer();

                if (!this.updateRoutine() && this.isAnimDone()) {
                    if (RandomUtil.randomNonNegative(2) == 0) {
                        this.setAction(0, true);
                    } else {
                        this.setAction(17, true);
                        // phase 2 makes the action 17 volley run twice before action 15.
                        this.phase = 2;
                    }
                }
                break;
            }
            case 15: {
                this.pushPlayer();
                if (!this.updateRoutine() && this.isAnimDone()) {
                    if (RandomUtil.randomNonNegative(2) == 0) {
                        this.setAction(0, true);
                    } else {
                        this.setAction(2, true);
                    }
                    this.idleTimer = 1;
                }
                break;
            }
            case 16:
                this.pushPlayer();
                this.tryStrike(true, false);
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(15, true);
                }
                break;
            case 17:
                this.pushPlayer();
                if (!this.updateRoutine()) {
                    if (this.atFrameFromEnd(5)) {
                        this.spawnWithArgs(this.slot, 7, this.kind, 25, this.flags[0], 0, -79);
                    }
                    if (this.isAnimDone()) {
                        // Each finished volley lowers phase by one; with phase 0, a single volley
                        // ends the action.
                        if (this.phase > 0) {
                            this.phase--;
                        }

                        if (this.phase == 0) {
                            this.setAction(15, true);
                        } else {
                            this.setAction(17, true);
                        }
                    }
                }
                break;
            case 18: {
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(19, true);
                }
                break;
            }
            case 19: {
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.setAction(20, true);
                }
                break;
            }
            case 20:
                this.pushPlayer();
                // Player action 30 means the player is held. Phase 1 moves the player to kind 1
                // action 24. Phase 2 throws this actor toward the player with stepToward at the
                // current dy and frees the player into kind 0 action 8.
                if (player.action == 30) {
                    if (Director.scriptRunner.phase == 1) {
                        player.setKind(1, 24);
                        this.countdown(0);
                    } else if (Director.scriptRunner.phase == 2) {
                        this.setAction(22, true);
                        int[] velocity = RandomUtil.stepToward(player.xPos, player.yPos, this.xPos, this.yPos, this.dy);
                        this.dx = velocity[0];
                        this.dy = velocity[1];
                        player.setKind(0, 8);
                        this.countdown(0);
                    }
                } else if (player.kind == 1 && player.action == 24 && Director.scriptRunner.phase == 1) {
                    if (this.updateRoutine()) {
                        if (player.flags[0] == this.flags[0]) {
                            this.setFacing(!this.flags[0]);
                        }

                        this.setAction(21, true);
                        Director.scriptRunner.phase = 0;
                    }
                } else if (player.isFacing(this) && this.nearY(16, 0) && GameData.getHp(0) > 0 && player.inRangeOf(this)) {
                    player.setKind(0, 30);
                    Director.scriptRunner.startCutscene(player, -5, 1000, this.slot);
                } else if (this.countdown(3000)) {
                    this.setAction(22, true);
                    int[] velocity = RandomUtil.stepToward(player.xPos, player.yPos, this.xPos, this.yPos, this.dy);
                    this.dx = velocity[0];
                    this.dy = velocity[1];
                }
                break;
            case 21:
                if (!this.updateRoutine() && this.isBlockedBelow()) {
                    // savedY 514 tells action 23 not to strike after landing from action 21; a
                    // landing from action 22 leaves savedY unchanged.
                    this.savedY = 514;
                    this.setAction(23, true);
                }
                break;
            case 22: {
                this.tryStrike(false, false);
                if (!this.updateRoutine()) {
                    if (this.isBlockedBelow()) {
                        this.subState = 0;
                        this.setAction(23, true);
                        Director.gameScreen.startShake(6, 8);
                        break;
                    }
                    // Action 22 bounces off the view edges and counts bounces in subState; more
                    // than 3 bounces end the dive in action 6.
                    if (this.atSideLimit()) {
                        this.dx = -this.dx;
                        ++this.subState;
                        Director.gameScreen.startShake(3, 4);
                    }
                    if (this.atVerticalLimit()) {
                        this.dy = -this.dy;
                        ++this.subState;
                        Director.gameScreen.startShake(3, 4);
                    }

                    if (this.subState > 3) {
                        this.subState = 0;
                        this.setAction(6, true);
                    }
                }
                break;
            }
            case 23: {
                this.pushPlayer();
                if (this.savedY != 514) {
                    this.tryStrike(false, false);
                }
                if (!this.updateRoutine() && this.isAnimDone()) {
                    this.savedY = 0;
                    this.setAction(15, true);
                }
                break;
            }
            case 24:
                // On stage 703 the end only stops tracking, with all counters set to -1. Elsewhere
                // kind 38's script rule runs after 17 ticks, with 28 as the fallback.
                if (GameState.stageId == 703) {
                    GameData.clearTime = -1L;
                    GameData.maxCombo = -1;
                    GameData.damageTaken = -1;
                } else {
                    if (this.subState >= 0) {
                        this.subState++;
                    }
                    if (this.subState == 17) {
                        if (this.level >= 0) {
                            if (GameData.hintFlags[this.level] == this.args[0]) {
                                Director.scriptRunner.setPending(this.args[1]);
                                ++GameData.hintFlags[this.level];
                                return;
                            }
                        } else if (this.level == -1) {
                            Director.scriptRunner.setPending(this.args[1]);
                            return;
                        }
                        Director.scriptRunner.setPending(28);
                    }
                }
                break;
            case 25:
                // A shot that rises out of view or hits a type 3 ceiling comes back down above the
                // player as action 26.
                if (this.outOfViewY() || this.ceilingBlock == 3) {
                    this.setAction(26, true);
                    this.xPos = player.xPos;
                }
                break;
            case 26: {
                if (this.tryStrike(false, false) || this.isBlockedBelow() || this.hitSideWall(dx < 0)) {
                    this.setKind(37, 0);
                }
                break;
            }
            case 27:
                this.active = false;
                if (!this.inView()) {
                    this.subState = -1;
                    this.setAction(24, true);
                }
                break;
            default:
                break;
        }
    }

    private void runBossAi() {

        Actor player = GameState.actors[0];

        int edgeDistance = 0;
        if (this.flags[0]) {
            edgeDistance = (this.xPos >> 8) - GameState.cameraX;
        } else {
            edgeDistance = GameState.cameraX + 320 - (this.xPos >> 8);
        }
        if (!GameState.busy && GameData.clearTime >= 0L && this.timed) {
            ++GameData.clearTime;
        }

        switch (this.action) {
            case 0:
                this.pushPlayer();
                this.updateRoutine();
                if (!GameState.busy) {
                    if (this.nearY(96, 0)) {
                        if (this.idleTimer > 0) {
                            if (this.countdown(1000)) {
                                this.idleTimer = 0;
                            }
                            break;
                        }
                        if (this.canReach(100, 48)) {
                            this.struck = false;
                            if (RandomUtil.randomNonNegative(100) < 60) {
                                this.setAction(5, true);
                            } else {
                                this.setAction(6, true);
                            }
                            break;
                        }
                        if (!this.struck && this.canChase(player, edgeDistance, 48)) {
                            this.setAction(10, true);
                            this.struck = true;
                            break;
                        }
                        if (this.canFlee(player, 120, 96)) {
                            this.setFacing(!this.flags[0]);
                        }
                    }
                    this.resetIdle();
                    this.setAction(1, true);
                }
                break;
            case 1:
                this.pushPlayer();
                if (!this.updateRoutine() && !GameState.busy) {
                    if (this.nearY(96, 0)) {
                        if (this.canReach(100, 48)) {
                            this.struck = false;
                            this.setAction(0, true);
                            break;
                        }
                        if (!this.struck && this.canChase(player, edgeDistance, 48)) {
                            this.setAction(0, true);
                            break;
                        }
                        if (this.canFlee(player, 120, 96)) {
                            this.setAction(0, true);
                            this.setFacing(!this.flags[0]);
                            break;
                        }
                    }

                    if (this.tickIdle() || this.blockedAhead()) {
                        this.setAction(0, true);
                        this.setFacing(!this.flags[0]);
                    }
                }
                break;
            case 2:
                this.pushPlayer();
                this.updateRoutine();
                if (this.isAnimDone()) {
                    this.setAction(0, true);
                }
                break;
            case 3:
                this.pushPlayer();
                this.updateRoutine();
                if (this.isAnimDone()) {
                    if (RandomUtil.randomNonNegative(2) == 0) {
                        this.setAction(10, true);
                    } else {
                        this.setAction(0, true);
                    }
                }
                break;
            case 4:
                // Defeat effects spawn at ticks 8, 13 and 18, mirrored by facing. Once the
                // animation is done and more than 35 ticks have passed, action 14 starts.
                if (this.phase == 8) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, this.flags[0] ? 16 : -16, -98);
                } else if (this.phase == 13) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, -40);
                } else if (this.phase == 18) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, this.flags[0] ? -56 : 56, -115);
                }

                ++this.phase;
                if (this.isAnimDone() && this.phase > 35) {
                    this.setAction(14, true);
                    // Stage 706 only stops tracking. Elsewhere the usual script rule runs at once
                    // with 27 as the fallback, and phase -1 stops the counter.
                    if (GameState.stageId == 706) {
                        GameData.clearTime = -1L;
                        GameData.maxCombo = -1;
                        GameData.damageTaken = -1;
                    } else {
                        this.phase = -1;
                        if (this.level >= 0) {
                            if (GameData.hintFlags[this.level] == this.args[0]) {
                                Director.scriptRunner.setPending(this.args[1]);
                                ++GameData.hintFlags[this.level];
                                return;
                            }
                        } else if (this.level == -1) {
                            Director.scriptRunner.setPending(this.args[1]);
                            return;
                        }
                        Director.scriptRunner.setPending(27);
                    }
                }
                break;
            case 5: {
                this.pushPlayer();
                this.tryStrike(false, false);
                this.updateRoutine();
                if (this.isAnimDone()) {
                    this.setAction(0, true);
                    this.idleTimer = 1;
                }
                break;
            }
            case 6:
                this.pushPlayer();
                this.tryStrike(false, false);
                this.updateRoutine();
                if (this.isAnimDone()) {
                    this.setAction(7, true);
                }
                break;
            case 7: {
                this.pushPlayer();
                // Grab chain driven by the cutscene phase: phase 1 sends the player to kind 0
                // action 31 and this actor to action 8; phase 2 frees the player and plays action
                // 9.
                if (player.action == 28) {
                    if (Director.scriptRunner.phase == 1) {
                        this.setAction(8, true);
                        player.setKind(0, 31);
                        this.countdown(0);
                    } else if (Director.scriptRunner.phase == 2) {
                        player.setKind(0, 0);
                        this.setAction(9, true);

                        this.countdown(0);

                    }
                } else if (this.isFacing(player) && player.flags[0] != this.flags[0] && this.nearY(0, 0) && GameData.getHp(0) > 0 && player.inRangeOf(this)) {
                    player.setKind(0, 28);
                    Director.scriptRunner.startCutscene(player, 0, 2000, this.slot);
                } else if (this.countdown(3000)) {
                    this.setAction(0, true);
                    this.idleTimer = 1;

                }
                break;
            }
            case 8:
                this.updateRoutine();
                // Action 8 steps through phase. Phase 0 waits for player action 32 and starts a
                // second cutscene. Phase 1 goes to phase 2 (player action 33) or to action 9.
                // Phase 2 waits for contact in player action 20 to start the hold. Phases 3 and 4
                // finish it.
                if (this.phase == 0) {
                    if (player.action == 32) {
                        Director.scriptRunner.startCutscene(player, -5, 2000, this.slot);
                        this.phase = 1;
                    }
                } else if (this.phase == 2) {
                    if (this.overlapsPlayer() && player.action == 20) {
                        Director.scriptRunner.startCutscene(player, -5, 1000, this.slot);
                        player.setKind(1, 21);
                        player.looping = true;

                        this.phase = 3;
                    }
                } else if (this.phase == 3) {
                    if (Director.scriptRunner.phase == 1) {
                        player.setKind(1, 22);
                        this.phase = 4;
                    } else if (Director.scriptRunner.phase == 2) {
                        player.setKind(0, 3);
                        this.setAction(9, true);
                        this.phase = 0;
                    }
                } else if (this.phase == 4) {
                    if (player.kind == 0) {
                        this.setAction(0, true);
                        this.idleTimer = 1;
                        this.phase = 0;
                    }
                } else if (Director.scriptRunner.phase == 1) {
                    player.setKind(0, 33);
                    this.countdown(0);
                    this.phase = 2;
                } else if (Director.scriptRunner.phase == 2) {
                    this.setAction(9, true);
                    this.countdown(0);
                    this.phase = 0;
                }
                break;
            case 9:
                this.tryStrike(false, false);
                if (this.isAnimDone()) {
                    this.setAction(0, true);
                    this.idleTimer = 1;
                }
                break;
            case 10: {
                this.pushPlayer();
                this.updateRoutine();
                if (this.isAnimDone()) {
                    this.setAction(11, true);
                }
                break;
            }
            case 11: {
                this.pushPlayer();
                this.updateRoutine();
                if (this.atFrameFromEnd(2)) {
                    // The shot copy appears 31 px toward the side the actor faces away from and
                    // 164 px up.
                    int spawned = this.spawnWithArgs(this.slot, 7, this.kind, 12, this.flags[0], this.flags[0] ? 31 : -31, -164);
                    if (spawned > 0) {
                        Actor shot = GameState.actors[spawned];
                        // Aimed at the player's mid-height (the top offset shifted by 7 instead of
                        // 8, which halves it), with 3072 passed to stepToward as the step.
                        int[] velocity = RandomUtil.stepToward(player.xPos, player.yPos + (player.getBounds(false)[1] << 7), shot.xPos, shot.yPos, 3072);
                        shot.dx = velocity[0];
                        shot.dy = velocity[1];
                    }
                }

                if (this.isAnimDone()) {
                    this.setAction(0, true);
                    this.idleTimer = 1;
                }
                break;
            }
            case 12:
                // The first hit on the shot reverses it, zeroes dy and sets phase 1, so it
                // reflects only once; any contact or edge then ends the shot.
                if (this.phase == 0 && this.updateRoutine()) {
                    this.setFacing(!this.flags[0]);
                    this.dy = 0;
                    this.phase = 1;
                }

                if (this.tryStrike(false, false) || this.isBlockedBelow() || this.hitCeiling() || this.atSideLimit() || this.atVerticalLimit() || this.hitSideWall(dx < 0)) {
                    this.setAction(13, true);
                }
                break;
            case 13:
                if (this.isAnimDone()) {
                    this.flags[3] = false;
                }
                break;
            case 14: {
                if (this.isAnimDone()) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, this.flags[0] ? 16 : -16, -80);
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, -30);
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, this.flags[0] ? -40 : 40, -115);
                    this.phase = 0;
                    this.setAction(15, true);
                }
                break;
            }
            case 15:
                // Action 15 is the final state and does nothing.
                return;
            default:
                break;
        }
    }

    private void runSpawnerAi() {
        // Kind 43 behaviour: it hovers at the predicted camera centre, drops copies two at a time,
        // sweeps across the view, and summons up to six minions from the slots right after its
        // own.
        Actor player = GameState.actors[0];
        if (!GameState.busy && GameData.clearTime >= 0L && this.timed) {
            ++GameData.clearTime;
        }

        switch (this.action) {
            case 0:
                if (!GameState.busy) {
                    // Stays at the predicted camera x plus 160 px, the centre of the view.
                    this.xPos = ScrollCamera.predictCamera()[0] + 160 << 8;
                    // subState 0 to 3 indexes the spawn offsets, one pair per 2000 ms (40 ticks).
                    // phase equals subState only during the spawns, so each copy inherits it and
                    // later picks grab action 18 + phase.
                    if (this.subState >= 4) {
                        if (this.health > 0) {
                            ++this.subState;
                            // After the four pairs it waits until subState reaches 50, then starts
                            // action 1 moving the other way with collision off.
                            if (this.subState >= 50) {
                                this.setAction(1, true);
                                this.dy = -this.dy;
                                this.active = false;
                            }
                        } else {
                            this.subState = 0;
                        }
                    } else if (this.countdown(2000)) {
                        this.phase = this.subState;
                        int[] upperOffsets = new int[]{-34, -21, 21, 34};
                        this.spawnWithArgs(this.slot, 7, this.kind, 6, false, upperOffsets[this.subState], 0);
                        int[] lowerOffsets = new int[]{-88, -29, 29, 88};
                        this.spawnWithArgs(this.slot, 7, this.kind, 7, false, lowerOffsets[this.subState], 88);
                        this.phase = 0;
                        ++this.subState;
                    }
                }
                break;
            case 1: {
                this.xPos = ScrollCamera.predictCamera()[0] + 160 << 8;
                if (this.subState == 0) {
                    // On re-entry (subState 0) it returns to action 0 at 245 px.
                    if (this.yPos >> 8 >= 245) {
                        this.setAction(0, true);
                    }
                    break;
                }
                int top = this.yPos >> 8;
                boolean movingDown = this.dy > 0;
                int edge = top + (movingDown ? this.getBounds(false)[1] : this.getBounds(false)[3]);

                // Leaving the top or bottom of the scroll area alternates sides: it reappears just
                // outside the left or right scroll limit at y 383 px (98048), the minions' lower
                // height, in action 3 or 5.
                if (edge >= ScrollCamera.minScrollY + 240 && movingDown || edge <= 0 && !movingDown) {
                    this.flipped = !this.flipped;
                    if (this.flipped) {
                        this.setAction(3, true);
                        this.xPos = ScrollCamera.minScrollX - this.getBounds(false)[2] << 8;
                    } else {
                        this.setAction(5, true);
                        this.xPos = ScrollCamera.maxScrollX + 320 - this.getBounds(false)[0] << 8;
                    }

                    this.yPos = 98048;
                    this.active = false;
                }
                break;
            }
            case 2:
            case 4:
                this.pushPlayer();
                this.updateRoutine();
                if (!GameState.busy) {
                    if (this.idleTimer > 0) {
                        if (this.countdown(this.attackDelay)) {
                            this.idleTimer = 0;
                        }
                    } else {
                        if (this.isAnimDone()) {
                            switch (this.phase) {
                                case 0:
                                    // Phase 0 picks the sweep animation: action 2 gives 12, action
                                    // 4 gives 13.
                                    this.setAction(12 + this.action / 4, true);
                                    this.phase = 1;
                                    break;
                                case 1:
                                    this.attackDelay = 10000;
                                    this.idleTimer = 1;
                                    this.phase = 2;
                                    // Phase 1 spawns a shot copy (action 10) and places free
                                    // minions in slots slot+1 to slot+6 just outside both view
                                    // edges at 383 or 282 px, restoring their loaded kind and
                                    // reward health. It then waits 10000 ms.
                                    this.spawnWithArgs(this.slot, 7, this.kind, 10, this.action != 4, 0, 0);
                                    int[] minionX = new int[]{GameState.cameraX - 12, GameState.cameraX - 12 - 6, GameState.cameraX + 320 + 12, GameState.cameraX + 320 + 12 + 6, GameState.cameraX - 12, GameState.cameraX + 320 + 12};
                                    int[] minionY = new int[]{383, 383, 383, 383, 282, 282};

                                    for (int i = 1; i <= 6; ++i) {
                                        Actor minion;
                                        if (!(minion = GameState.actors[this.slot + i]).flags[3]) {
                                            minion.flags[3] = true;
                                            minion.xPos = minionX[i - 1] << 8;
                                            minion.yPos = minionY[i - 1] << 8;
                                            minion.health = GameData.getReward(minion.param, minion.timed);

                                            minion.setKind(minion.spriteId, 0);
                                        }
                                    }
                                    break;
                                case 2:
                                    // Phase 2 moves to the next action (3 or 5), reverses
                                    // direction and switches collision off.
                                    this.setAction(this.action + 1, true);
                                    this.dx = -this.dx;
                                    this.phase = 0;
                                    this.active = false;
                                    break;
                                default:
                                    return;
                            }
                        }
                    }
                }
                break;
            case 3:
            case 5:
                this.pushPlayer();
                this.updateRoutine();
                if (this.subState == 0) {
                    // Coming from action 1 (subState 0), it flies until past the scroll edge, then
                    // re-enters from the top centre. Otherwise it moves in until inside the scroll
                    // limits and resumes action 2 or 4.
                    if (this.reachedEdge(this.xPos >> 8, this.dx > 0)) {
                        this.setAction(1, true);
                        this.xPos = GameState.cameraX + 160 << 8;
                        this.yPos = 0;
                        this.active = true;
                    }
                } else if (!this.flipped && this.xPos >> 8 <= ScrollCamera.maxScrollX + 320 || this.flipped && this.xPos >> 8 >= ScrollCamera.minScrollX) {
                    this.xPos = this.flipped ? ScrollCamera.minScrollX << 8 : ScrollCamera.maxScrollX + 320 << 8;
                    this.setAction(this.action - 1, true);
                    this.subState = 0;
                    this.attackDelay = 1000;
                    this.active = true;
                }
                break;
            case 6:
                if (this.isAnimDone()) {
                    this.setAction(18 + this.phase, true);
                    this.phase = 0;
                }
                break;
            case 7:
                // The lower copy lives for 13 ticks.
                ++this.subState;
                if (this.subState > 12) {
                    this.flags[3] = false;
                    this.subState = 0;
                }
                break;
            case 8:
                this.xPos = ScrollCamera.predictCamera()[0] + 160 << 8;
                if (this.isAnimDone()) {
                    this.setAction(9, true);
                    Actor owner = GameState.actors[this.slot];
                    // Damage to the owner is 2% of its reward value minus defence, at least 1; a
                    // reward of 1000 gives 20 before defence. Defeating the owner starts its
                    // action 22 and defeats its live minions.
                    int raw = (GameData.getReward(owner.param, owner.timed) << 1) / 100;
                    int dealt;
                    if ((dealt = raw - GameData.calcHitDamageUnused(owner.param, owner.timed)) <= 0) {
                        dealt = 1;
                    }
                    owner.health -= dealt;
                    int shown = dealt + RandomUtil.randomNonNegative(60);
                    owner.renderer.addEffect(owner, shown, false);
                    Director.gameScreen.countComboHit();
                    if (owner.health <= 0) {
                        owner.setAction(22, true);
                        owner.phase = 0;

                        for (int i = 1; i <= 6; ++i) {
                            Actor minion;
                            if ((minion = GameState.actors[this.slot + i]).flags[3] && minion.health > 0) {
                                minion.health = 0;
                                minion.setAction(4, true);
                            }
                        }
                    }
                }
                break;
            case 9:
                this.xPos = ScrollCamera.predictCamera()[0] + 160 << 8;
                if (this.isAnimDone()) {
                    this.flags[3] = false;
                }
                break;
            case 10:
                if (this.isAnimDone()) {
                    this.setAction(11, true);
                }
                break;
            case 11:
                if (this.tryStrike(true, false) || this.atSideLimit() || this.atVerticalLimit()) {
                    this.setKind(37, 0);
                }
                break;
            case 12:
                this.pushPlayer();
                this.updateRoutine();
                // Four shots spawn on the last tick of each of the last four frames, 130 to 146 px
                // to the side and 20 to 73 px up; action 13 mirrors them.
                if (this.atTickFromEnd(4)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 14, true, 130, -20);
                }

                if (this.atTickFromEnd(3)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 15, true, 130, -44);
                }

                if (this.atTickFromEnd(2)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 16, true, 146, -73);
                }

                if (this.atTickFromEnd(1)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 17, true, 130, -62);
                }

                if (this.isAnimDone()) {
                    this.setAction(2, true);
                    this.attackDelay = 3000;
                    this.idleTimer = 1;
                }
                break;
            case 13:
                this.pushPlayer();
                this.updateRoutine();
                if (this.atTickFromEnd(4)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 14, false, -130, -20);
                }

                if (this.atTickFromEnd(3)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 15, false, -130, -44);
                }

                if (this.atTickFromEnd(2)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 16, false, -146, -73);
                }

                if (this.atTickFromEnd(1)) {
                    this.spawnWithArgs(this.slot, 7, this.kind, 17, false, -130, -62);
                }

                if (this.isAnimDone()) {
                    this.setAction(4, true);
                    this.attackDelay = 3000;
                    this.idleTimer = 1;
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                if (!this.tryStrike(false, false) && !this.isBlockedBelow() && !this.hitCeiling()) {
                    // A shot is freed on striking the player, meeting a floor or ceiling or wall,
                    // or once it has fully left the view in its travel direction.
                    boolean leftView = (this.xPos >> 8) + this.bounds[0] >= GameState.cameraX + 320 && this.dx > 0 || (this.xPos >> 8) + this.bounds[2] <= GameState.cameraX && this.dx < 0;
                    if (!leftView && !this.outOfViewY() && !this.hitSideWall(this.dx < 0)) {
                        break;
                    }
                }
                this.flags[3] = false;
                break;
            case 18:
            case 19:
            case 20:
            case 21:
                // In the last five frames the copy can grab: contact with a living player starts
                // cutscene 4, and runner phase 1 turns it into the damage action 8 at view centre.
                if (this.frameIndex >= this.anim.frameCounts[this.action] - 5) {
                    if (this.phase == 0) {
                        if (GameData.getHp(0) > 0 && this.overlapsPlayer()) {
                            Director.scriptRunner.startCutscene(player, 4, 500, this.slot);
                            this.phase = 1;
                        }
                    } else if (Director.scriptRunner.phase == 1) {
                        this.xPos = ScrollCamera.predictCamera()[0] + 160 << 8;
                        this.setAction(8, true);
                        this.phase = 0;
                        return;
                    }
                }

                // Otherwise a strike or the end of the animation leaves an effect 40 px lower and
                // frees the slot.
                if (this.tryStrike(true, false) || this.isAnimDone()) {
                    this.phase = 0;
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, 40);
                    this.flags[3] = false;
                    return;
                }
                break;
            case 22:
                if (this.phase == 4) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, -24, 0);
                } else if (this.phase == 10) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, 0, -8);
                } else if (this.phase == 16) {
                    this.spawnWithArgs(this.slot, 7, 37, 0, false, 24, 0);
                }

                // Defeat spawns three effects; at tick 20 the slot is freed and the script rule
                // runs, opening the stage results when no script is queued.
                ++this.phase;
                if (this.phase >= 20) {
                    this.phase = 0;
                    this.flags[3] = false;
                    if (this.level >= 0) {
                        if (GameData.hintFlags[this.level] == this.args[0]) {
                            Director.scriptRunner.setPending(this.args[1]);
                            ++GameData.hintFlags[this.level];
                            return;
                        }
                    } else if (this.level == -1) {
                        Director.scriptRunner.setPending(this.args[1]);
                        return;
                    }
                    Director.openStageResults();
                }
                break;
            default:
                break;
        }

    }

    private void runFlyAi() {

        Actor player = GameState.actors[0];
        switch (this.action) {
            case 0:
            case 3:
                this.updateRoutine();
                if (player.inRangeOf(this)) {
                    if (this.action == 0) {
                        Director.scriptRunner.startCutscene(player, 2, 500, this.slot);
                    } else {
                        Director.scriptRunner.startCutscene(player, 3, 500, this.slot);
                    }

                    this.setAction(this.action + 1, true);
                }
                break;
            case 1:
            case 4:
                // A strike ends the cutscene; otherwise runner phase 1 puts the player in kind 3
                // action 1, facing set by the action.
                if (this.tryStrike(false, true)) {
                    Director.scriptRunner.endCutscene(this.slot);
                } else if (Director.scriptRunner.phase == 1) {
                    player.setFacing(this.action == 4);
                    player.setKind(3, 1);
                }

                this.updateRoutine();
                if (this.isAnimDone()) {
                    this.setAction(this.action + 1, true);
                    // After triggering, level becomes 1; a nonzero level also makes an actor in
                    // the midIndex range a blocker in hitLeft and tryMoveY.
                    this.level = 1;
                }
                break;
            case 2:
            case 5:
                this.tryStrike(false, true);
                this.updateRoutine();
                return;
            case 6:
                if (this.isAnimDone()) {
                    this.flags[3] = false;
                }
                break;
            default:
                break;
        }

    }

    private void runWaitAi() {
        // Kind 45: on contact it jumps above the view and drops. A player inside its box is
        // carried, then held and struck every 1000 ms; otherwise the actor lands in action 2.
        Actor player = GameState.actors[0];
        switch (this.action) {
            case 0:
                if (this.overlapsPlayer()) {
                    this.savedY = this.yPos;
                    // Places the top of its box at the view top.
                    this.yPos = GameState.cameraY - this.getBounds(false)[1] << 8;
                    this.setAction(1, true);
                    Director.scriptRunner.startCutscene(player, player.flags[0] ? 3 : 2, 500, this.slot);
                    this.aggressive = false;
                }
                break;
            case 1: {
                if (Director.scriptRunner.phase == 1) {
                    player.setKind(3, 1);
                }

                int[] playerBounds = player.getBounds(false);
                // The player counts as inside when the player's box lies fully within this box
                // vertically and the player's x is strictly between this box's sides.
                if (this.overlaps(player.xPos, player.yPos, playerBounds, 0) && player.yPos + (player.getBounds(false)[3] << 8) <= this.yPos + (this.getBounds(false)[3] << 8) && player.yPos + (player.getBounds(false)[1] << 8) >= this.yPos + (this.getBounds(false)[1] << 8) && player.xPos > this.xPos + (this.getBounds(false)[0] << 8) && player.xPos < this.xPos + (this.getBounds(false)[2] << 8)) {
                    player.xPos = this.xPos;
                    player.yPos = this.yPos;
                    // The actor has landed when the floor type is not 1 and y is back within one
                    // box height of the start.
                    if (this.isNotStanding() && Math.abs(this.savedY - this.yPos) <= Math.abs(this.getBounds(false)[1] << 8)) {
                        this.setAction(3, true);
                        Director.scriptRunner.endCutscene(this.slot);
                    }
                } else if (this.isNotStanding() && Math.abs(this.savedY - this.yPos) <= Math.abs(this.getBounds(false)[1] << 8)) {
                    this.setAction(2, true);
                    Director.scriptRunner.endCutscene(this.slot);
                    this.level = 1;
                }
                break;
            }
            case 2:
                this.updateRoutine();
                return;
            case 3:
                this.updateRoutine();
                if (this.countdown(1000)) {
                    this.tryStrike(false, false);
                }

                player.xPos = this.xPos;
                player.yPos = this.yPos;
                // Holding switches between actions 3 and 4 whenever the player leaves or returns
                // to kind 0 action 0.
                if (player.kind != 0 || player.action != 0) {
                    this.setAction(4, true);
                }
                break;
            case 4:
                this.updateRoutine();
                if (this.countdown(1000)) {
                    this.tryStrike(false, false);
                }

                player.xPos = this.xPos;
                player.yPos = this.yPos;
                if (player.kind == 0 && player.action == 0) {
                    this.setAction(3, true);
                }
                break;
            case 5:
                if (this.isAnimDone()) {
                    this.countdown(0);
                    this.flags[3] = false;
                }
                break;
            default:
                break;
        }

    }

    private void runRestoreAi() {
        // Kinds 10, 11, 21 and 22: revealed within 160 by 120 px. In action 4 they restore the
        // player once the player touches this actor's attack box, then go back to action 2.
        switch (this.action) {
            case 0:
                if (this.nearX(160, 0) && this.nearY(120, 0)) {
                    this.setAction(1, true);
                }
                break;
            case 1:
                if (this.isAnimDone()) {
                    this.setAction(2, true);
                }
                break;
            case 2:
                return;
            default:
                break;
            case 3:
                if (this.isAnimDone()) {
                    this.setAction(4, true);
                }
                break;
            case 4: {
                Actor player = GameState.actors[0];
                if (player.inRangeOf(this)) {
                    this.setAction(2, true);
                    // Kinds 11 and 22 restore HP; the others restore MP. The amount is half the
                    // maximum, capped at what is missing, so maximum 80 with 70 left gives 10.
                    if (this.kind != 11 && this.kind != 22) {
                        int half = GameData.getMaxMp(0) / 2;
                        int missing = GameData.getMaxMp(0) - GameData.getMp(0);
                        int amount;
                        if ((amount = half <= missing ? half : missing) > 0) {
                            // queue a floating number above the player
                            FloatingEffects effects = this.renderer;
                            // The MP number is written straight into the effect table. The index
                            // wraps to 0 at the end, and the row is filled only when its element 5
                            // is 0; MP is restored even when no number is shown.
                            if (effects.nextSlot >= effects.effects.length) {
                                effects.nextSlot = 0;
                            }
                            int centerX = (player.xPos >> 8) + (player.getBounds(false)[0] + player.getBounds(false)[2]) / 2;
                            int topY = (player.yPos >> 8) + player.bounds[1];
                            if (effects.effects[effects.nextSlot][5] == 0) {
                                effects.effects[effects.nextSlot][0] = centerX - GameState.cameraX;
                                effects.effects[effects.nextSlot][1] = topY - GameState.cameraY - 6;
                                effects.effects[effects.nextSlot][2] = 0;
                                effects.effects[effects.nextSlot][3] = amount;
                                effects.effects[effects.nextSlot][4] = 3;
                                effects.effects[effects.nextSlot][5] = 1;
                                effects.nextSlot++;
                            }
                            GameData.restoreMp(0, amount);
                        }
                        break;
                    }
                    int half = GameData.getMaxHp(0) / 2;
                    int missing = GameData.getMaxHp(0) - GameData.getHp(0);
                    int amount;
                    if ((amount = half <= missing ? half : missing) > 0) {
                        this.renderer.addSmallEffect(player, amount);
                        GameData.heal(0, amount);
                        return;
                    }
                }
                break;
            }
        }

    }

    private void runShopAi() {
        // Kind 51: action 0 while the player overlaps, showing prompt 1 and opening the shop on an
        // up press; action 1 while the two are apart.
        if (GameState.busy) {
            return;
        } else {
            Actor player = GameState.actors[0];
            switch (this.action) {
                case 0:
                    if (!this.overlapsPlayer()) {
                        this.setAction(1, true);
                        Director.gameScreen.setNumberDisplay(-1, this.slot);
                        this.subState = 0;
                    } else if (player.kind == 0 && player.action <= 1) {
                        if (this.subState == 0 && !Director.gameScreen.numbersDirty) {
                            Director.gameScreen.setNumberDisplay(1, this.slot);
                            this.subState = 1;
                        }

                        if (this.subState == 1 && Director.isUpPressed(true)) {
                            cMIDlet.game.openShopScreen();
                            Director.clearInput(0);
                        }
                    }
                    break;
                case 1:
                    if (this.overlapsPlayer()) {
                        this.setAction(0, true);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private void runDropAi() {
        // Kind 52: revealed within 20 by 12 px. When its animation ends, args[0] turns it into
        // kind 44, 45 or 27; as kind 27 it gets drop type 4 and is placed relative to the view
        // top.
        Actor player = GameState.actors[0];
        switch (this.action) {
            case 0:
                if (this.nearX(20, 0) && this.nearY(12, 0)) {
                    this.setAction(1, true);
                }
                break;
            case 1:
                if (this.isAnimDone()) {
                    switch (this.args[0]) {
                        case 0:
                            if (player.xPos < this.xPos) {
                                this.setKind(44, 0);
                            } else {
                                this.setKind(44, 3);
                            }
                            break;
                        case 1:
                            this.setKind(45, 0);
                            this.argument = 110;
                            break;
                        case 2:
                            this.setKind(27, 1);
                            this.args[0] = 4;
                            this.yPos = GameState.cameraY - this.getBounds(false)[0] << 8;
                            break;
                        case 3:
                            this.setKind(27, 5);
                            this.args[0] = 4;
                            this.yPos = GameState.cameraY - this.getBounds(false)[0] << 8;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void runMapExitAi() {
        // Kind 50: shows prompt 5 while the player overlaps and stands in kind 0 action 0 or 1,
        // and fire opens the world map. Actions 0 and 6 pair with the apart actions 11 and 12.
        if (GameState.busy) {
            return;
        }
        Actor player = GameState.actors[0];
        switch (this.action) {
            case 0:
            case 6:
                if (!this.overlapsPlayer()) {
                    this.setAction(11 + this.action / 6, true);
                    this.subState = 0;
                    Director.gameScreen.setNumberDisplay(-1, -1);
                } else if (player.kind == 0 && player.action <= 1) {
                    if (this.subState == 0 && !Director.gameScreen.numbersDirty) {
                        Director.gameScreen.setNumberDisplay(5, -1);
                        this.subState = 1;
                    }
                    if (this.subState == 1 && Director.isFirePressed(true)) {
                        cMIDlet.game.openWorldMap();
                        Director.clearInput(0);
                    }
                }
                break;
            case 11:
            case 12:
                if (this.overlapsPlayer()) {
                    this.setAction((this.action - 11) * 6, true);
                }
                break;
            default:
                break;
        }
    }

    private void runGateAi() {
        // Kind 59 is never drawn. Modes 0 and 2 fire when the player is within 16 px horizontally,
        // within args[1] * 320 px vertically and at or above this actor. They queue script args[0]
        // and free the slot, and mode 0 also advances hintFlags[param].
        Actor player = GameState.actors[0];
        switch (this.mode) {
            case 0:
            case 2:
                if (!GameState.busy && this.nearX(16, 0) && this.nearY(this.args[1] * 320, 0) && player.yPos <= this.yPos) {
                    if (this.mode == 0) {
                        ++GameData.hintFlags[this.param];
                    }

                    this.flags[3] = false;
                    Director.scriptRunner.setPending(this.args[0]);
                }
                break;
            case 1:
                // Mode 1 wakes the next args[0] slots and places them 8 px apart outside the view:
                // args[1] 0 uses the left side, 1 the right side, 2 alternates.
                if (this.nearX(16, 0) && this.nearY(240, 0) && player.yPos <= this.yPos) {
                    ++GameData.hintFlags[this.param];
                    this.flags[3] = false;

                    for (int i = 1; i <= this.args[0]; ++i) {
                        GameState.actors[this.slot + i].flags[3] = true;
                        switch (this.args[1]) {
                            case 0:
                                GameState.actors[this.slot + i].xPos = (GameState.cameraX - (i << 3)) << 8;
                                GameState.actors[this.slot + i].flags[0] = false;
                                break;
                            case 1:
                                GameState.actors[this.slot + i].xPos = (GameState.cameraX + 320 + (i << 3)) << 8;
                                GameState.actors[this.slot + i].flags[0] = true;
                                break;
                            case 2:
                                // Alternating: even i go left, and odd i go right facing left. i =
                                // 2 gives cameraX - 8 and i = 3 gives cameraX + 328.
                                GameState.actors[this.slot + i].xPos = ((i % 2 == 0 ? GameState.cameraX - (i / 2 << 3) : GameState.cameraX + 320 + (i / 2 << 3)) << 8);
                                GameState.actors[this.slot + i].flags[0] = i % 2 == 1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    private void runTimerAi() {
        // Kind 63, collision off since load, pulls the camera along. Contact with a living player
        // takes all remaining HP. Otherwise it keeps the player 12 px inside the view until the
        // camera reaches the scroll limit, then clears the limits and frees itself once out of
        // view.
        Actor player = GameState.actors[0];
        if (this.overlapsPlayer() && GameData.getHp(0) > 0) {
            player.setKind(0, 11);
            int hp = GameData.getHp(0);
            GameData.takeDamage(0, hp);
            player.health = GameData.getHp(0);
            player.renderer.addEffect(this, hp, false);
        } else {
            if (GameState.cameraX >= ScrollCamera.maxScrollX) {
                if (this.action != 2) {
                    this.setAction(2, true);
                }

                if (!this.inView()) {
                    ScrollCamera.setScrollLimits(-1, -1);
                    ScrollCamera.clearTarget();
                    this.flags[3] = false;
                }
            } else {
                // Camera target is 48 px ahead of the view centre and 80 px above this actor.
                ScrollCamera.setTargetPosition(GameState.cameraX + 160 + 48, (this.yPos >> 8) - 80, true);
                if (player.xPos >> 8 < GameState.cameraX + 12) {
                    player.xPos = GameState.cameraX + 12 << 8;
                } else if (player.xPos >> 8 >= GameState.cameraX + 320 - 12) {
                    player.xPos = GameState.cameraX + 320 - 12 << 8;
                }

                switch (this.action) {
                    // Cycle: wait 3000 ms, wait 1000 ms, move until 160 px into the view, move
                    // until 48 px behind the view's left edge, then jump to exactly 48 px behind
                    // it and repeat.
                    case 0:
                        if (this.countdown(3000)) {
                            this.setAction(1, true);
                        }
                        break;
                    case 1:
                        if (this.countdown(1000)) {
                            this.setAction(2, true);
                        }
                        break;
                    case 2:
                        if ((this.xPos >> 8) - GameState.cameraX >= 160) {
                            this.setAction(3, true);
                        }
                        break;
                    case 3:
                        if (GameState.cameraX - (this.xPos >> 8) >= 48) {
                            this.xPos = GameState.cameraX - 48 << 8;
                            this.setAction(0, true);
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
