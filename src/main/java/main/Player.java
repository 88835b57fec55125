/*
 * Drives the player actor each tick as a two-level state machine: update() switches on kind (0
 * ground and air movement, 1 attack chains, 3 dash and run moves, 7 skill moves) and then on
 * action, reading Director input and moving between states with setAction and setKind. The helpers
 * tryJump, tryDash, checkSlide, tryClimbLedge and handleGroundInput or handleAirInput each either
 * claim the tick by changing state and returning true, or leave it for the next check in a fixed
 * priority order. syncSprites keeps helper actors in GameState.actors (slots 1, 2, 3, 5 and 6)
 * positioned and animated in step with the player, and handles the two item keys. Positions are
 * fixed point with 8 fractional bits: load shifts pixel values left by 8 and draw shifts them
 * back.
 */
package main;

import app.core.RandomUtil;
import app.core.TileMap;

/**
 * The player's own state sits in the fields below; everything else it reads or writes (input, hit
 * points, scripts, other actors) is global state owned by Director, GameData and GameState.
 */
public final class Player extends Actor {
    /**
     * One-shot latch for the out-of-hit-points path in kind 0 action 15: true lets the first
     * attempt start PurchaseFlow, and false makes the next attempt end the game.
     */
    private boolean altFlag = true;
    /**
     * Last pixel x seen by spawnRunEffect; 0 also means no run effect has been spawned yet, so a
     * position of pixel 0 re-triggers the first-call path.
     */
    private int currentX = 0;
    /**
     * Pixel x from which spawnRunEffect measures the 40-pixel distance; 0 means no anchor is set,
     * and the next call takes the current x as the anchor.
     */
    private int anchorX = 0;
    /**
     * Timestamps of the two most recent isDoubleTap calls, in milliseconds; every caller (left,
     * right and down) shares this one pair.
     */
    private long prevTapTime = 0L;
    private long lastTapTime = 0L;
    /**
     * Set when fire is seen during an attack animation, and read and cleared when that animation
     * ends to choose between chaining the next attack and going idle.
     */
    private boolean attackQueued;

    @Override
    final void load(short[] data, int i, int slotIndex) {
        this.renderer = new FloatingEffects();
        this.renderer.clear();
        this.slot = slotIndex;
        // kind also selects the animation set, so it must be read before anim is looked up in
        // GameState.actorTypes.
        this.kind = data[i++];
        this.anim = GameState.actorTypes[this.kind];
        this.action = data[i++];
        short s = data[i++];
        // Bits 0 to 3 of the third short become flags[0..3]; flags[3] is the active flag that
        // update, canAct and draw's helpers test, and flags[0] is the facing that left input sets
        // to true.
        this.flags[0] = (s & 1) != 0;
        this.flags[1] = (s & 2) != 0;
        this.flags[2] = (s & 4) != 0;
        this.flags[3] = (s & 8) != 0;
        // The step direction follows the loaded facing: speed is negated when flags[0] is set.
        this.stepSize = this.flags[0] ? -speed : speed;
        this.param = data[i++];
        this.level = data[i++];
        this.args[0] = data[i++];
        this.args[1] = data[i++];
        // Map coordinates are stored in 1/256 pixel units, e.g. a pixel x of 40 becomes 10240.
        this.xPos = data[i++] << 8;
        this.yPos = data[i++] << 8;
        this.argument = data[i++] << 8;
        this.argument = data[i];
        // gravity is read from bounds[1] only after setAction has run for the loaded action.
        setAction(this.action, true);
        this.gravity = this.bounds[1];
        this.scriptIndex = -1;
    }

    @Override
    final void draw(int offsetX, int offsetY) {
        // Helper actors are re-aligned on every draw, including ticks where update returned early,
        // and with item keys off so items are used only from update.
        syncSprites(false);
        if (ScrollCamera.isOnScreen(this)) {
            int screenX = (this.xPos >> 8) - offsetX;
            int screenY = (this.yPos >> 8) - offsetY;
            // The sprite is drawn 6 pixels below the actor's pixel y, mirrored by flags[0] and
            // flags[1].
            this.anim.drawFrame(screenX, screenY + 6, this.flags[0], this.flags[1], this.curFrame);
            this.renderer.drawEffects(this);
        }
        // Only while GameState.state is 7 does drawing also advance the animation frame.
        if (GameState.state == 7) {
            advanceFrame(false);
        }
    }

    /**
     * Returns false without touching anything when the actor is inactive, has no frame, is frozen,
     * or the game is paused, showing a message or in a transition; otherwise it counts down
     * cooldown to no lower than 0 and steps the physics.
     */
    final boolean canAct() {
        if (!this.flags[3] || this.curFrame == -1 || this.frozen || GameState.paused || Director.gameScreen.hasPendingMessage || Director.transitionState >= 0) {
            return false;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // moveStep runs with the old velocity, and acceleration ax, ay is added to dx, dy
        // afterwards, so a change in acceleration first shows in movement on the next call.
        moveStep(false);
        this.dx += this.ax;
        this.dy += this.ay;
        return true;
    }

    @Override
    final boolean update() {
        if (!this.flags[3] || this.curFrame == -1) {
            return false;
        }
        // The script runs before the pause checks, so scripted actions still advance while the
        // state machine is held.
        runScript();
        if (GameState.paused || Director.gameScreen.hasPendingMessage || Director.transitionState >= 0 || this.frozen) {
            return false;
        }
        // The label lets kind 0 action 15 leave the whole switch and skip the syncSprites call at
        // the end of the kind 0 branch.
        kindSwitch:
        switch (this.kind) {
            case 0:
                switch (this.action) {
                    case 0:
                        // Standing in action 0 long enough for countdown(5000) to report true
                        // moves to action 26, which keeps the same ground handling until its
                        // animation ends.
                        if (countdown(5000)) {
                            setAction(26, true);
                        } else {
                            // Movement and collision are applied before the floor check, so the
                            // state below uses this tick's position.
                            tryMoveY(1, true);
                            tryMove(true);
                            // When isNotStanding() is false the player drops into action 4 with
                            // cleared set, so tryJump will zero dx while no jump key is pressed.
                            if (isNotStanding()) {
                                handleGroundInput();
                            } else {
                                setAction(4, true);
                                this.cleared = true;
                            }
                        }
                        break;
                    case 1:
                        // A ledge grab overrides everything else in action 1; the remaining checks
                        // run only when there is none.
                        if (!tryClimbLedge(19)) {
                            if (!isNotStanding()) {
                                setAction(4, true);
                                this.cleared = true;
                            } else {
                                Player self = this;
                                spawnRunEffect();
                                // Priority in action 1: jump, then holding down (action 20), then
                                // releasing the facing direction to go idle, unless
                                // GameState.holdRun is set.
                                if (!self.tryJump(2)) {
                                    if (Director.isDownPressed(false)) {
                                        self.setAction(20, true);
                                    } else if (!GameState.holdRun) {
                                        if (self.flags[0] && !Director.isLeftPressed(false)) {
                                            self.resetIdle();
                                        } else if (!self.flags[0] && !Director.isRightPressed(false)) {
                                            self.resetIdle();
                                        } else if (Math.abs(self.dx) >= 4096) {
                                            self.setKind(3, 3);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // Actions 2 and 3 advance to the next action when their animation ends;
                        // tryJump(6) allows a second jump from here, and when none is pressed it
                        // hands control to handleAirInput.
                        if (!checkSlide(25) && !tryClimbLedge(19)) {
                            if (isAnimDone()) {
                                setAction(this.action + 1, true);
                            }
                            tryJump(6);
                        }
                        break;
                    case 3:
                        // The && chain stops at the first check that claims the tick, so the
                        // animation only advances when no slide, ledge, dash or jump happened.
                        if (!checkSlide(25) && !tryClimbLedge(19) && !tryDash() && !tryJump(6) && isAnimDone()) {
                            setAction(this.action + 1, true);
                        }
                        break;
                    case 4:
                        // Any move out of action 4 clears stunTicks, so a count set by
                        // handleGroundInput does not carry into the next use of action 5.
                        if (checkSlide(25)) {
                            this.stunTicks = 0;
                        } else if (tryClimbLedge(19)) {
                            this.stunTicks = 0;
                        } else if (tryDash()) {
                            this.stunTicks = 0;
                        } else {
                            if (isAnimDone()) {
                                setAction(5, true);
                            }
                            if (tryJump(6)) {
                                this.stunTicks = 0;
                            }
                        }
                        break;
                    case 5:
                        // While stunTicks is positive, action 5 spends the tick counting down and
                        // ignores every input check; e.g. 4 gives four ticks with no slide, ledge,
                        // dash or jump.
                        if (this.stunTicks > 0) {
                            this.stunTicks--;
                        } else if (!checkSlide(25) && !tryClimbLedge(19) && !tryDash()) {
                            tryJump(6);
                            if (isNotStanding()) {
                                // spawnCopy with effect 2 marks the landing before returning to
                                // idle.
                                spawnCopy(this.slot, 7, 8, 2);
                                resetIdle();
                            }
                        }
                        break;
                    case 6:
                        if (!checkSlide(25) && !tryClimbLedge(19) && !tryDash()) {
                            if (isAnimDone()) {
                                setAction(this.action + 1, true);
                            }
                            handleAirInput();
                        }
                        break;
                    case 7:
                        if (!checkSlide(25) && !tryClimbLedge(19) && !tryDash()) {
                            if (isAnimDone()) {
                                setAction(this.action + 1, true);
                            }
                            handleAirInput();
                        }
                        break;
                    case 8:
                        if (!checkSlide(25) && !tryClimbLedge(19) && !tryDash()) {
                            handleAirInput();
                            if (isNotStanding()) {
                                spawnCopy(this.slot, 7, 8, 2);
                                resetIdle();
                            }
                        }
                        break;
                    case 9:
                        if (isAnimDone()) {
                            resetIdle();
                        }
                        break;
                    case 10:
                        if (isAnimDone()) {
                            // Action 10 ends in idle while hit points remain, otherwise in the 11,
                            // 13, 14, 15 sequence.
                            if (GameData.getHp(0) <= 0) {
                                setAction(11, true);
                            } else {
                                resetIdle();
                            }
                        }
                        break;
                    case 11:
                        if (isAnimDone()) {
                            setAction(13, true);
                        }
                        break;
                    case 12:
                        // Action 12 moves on to 13, with a screen shake, once movement in the
                        // direction of dx's sign meets a wall or the side limit.
                        if (hitSideWall(this.dx < 0) || atSideLimit()) {
                            setAction(13, true);
                            Director.gameScreen.startShake(6, 8);
                        }
                        break;
                    case 13:
                        if (isNotStanding()) {
                            spawnCopy(this.slot, 7, 8, 2);
                            setAction(14, true);
                        }
                        break;
                    case 14:
                        if (isAnimDone()) {
                            setAction(15, true);
                        }
                        break;
                    // Worked path with no hit points: the first time the animation ends altFlag is
                    // true, so PurchaseFlow.begin(2) starts and altFlag becomes false; if hit
                    // points are still 0 or less on a later tick, markGameOver runs and altFlag is
                    // set back to true.
                    case 15:
                        if (isAnimDone()) {
                            if (GameData.getHp(0) > 0) {
                                setAction(16, true);
                                this.altFlag = true;
                            } else if (this.altFlag) {
                                PurchaseFlow.begin(2);
                                this.altFlag = false;
                                // leaves without syncing the sprites this frame
                                break kindSwitch;
                            } else {
                                this.altFlag = true;
                                Director.markGameOver();
                            }
                        }
                        break;
                    case 16:
                        if (isAnimDone()) {
                            resetIdle();
                        }
                        break;
                    case 19:
                        if (isAnimDone()) {
                            setAction(27, true);
                        }
                        break;
                    case 20:
                        // Action 20 drops to action 4 once isNotStanding() is false; otherwise,
                        // after its animation, it goes idle and re-enters 20 when tryMoveY(-2,
                        // false) returns true.
                        if (!isNotStanding()) {
                            setAction(4, true);
                            this.cleared = true;
                        } else if (isAnimDone()) {
                            resetIdle();
                            if (tryMoveY(-2, false)) {
                                setAction(20, true);
                            }
                        }
                        break;
                    case 25:
                        if (isAnimDone()) {
                            // At the end of the slide animation the facing is flipped, so the jump
                            // in action 3 leads away from the wall that checkSlide found.
                            setFacing(!this.flags[0]);
                            setAction(3, true);
                        }
                        break;
                    case 26:
                        if (isAnimDone()) {
                            resetIdle();
                        } else {
                            tryMoveY(1, true);
                            tryMove(true);
                            // Unlike action 0, action 26 tests floorBlock 1 instead of
                            // isNotStanding() before dropping into action 4.
                            if (this.floorBlock == 1) {
                                setAction(4, true);
                                this.cleared = true;
                            } else {
                                handleGroundInput();
                            }
                        }
                        break;
                    case 27:
                        if (!checkSlide(25) && isAnimDone()) {
                            setAction(8, true);
                        }
                        break;
                    case 29:
                    case 33:
                        if (isAnimDone()) {
                            // Actions 29 and 33 hand over to the attack kind at action 20.
                            setKind(1, 20);
                        }
                        break;
                    case 31:
                        if (isAnimDone()) {
                            setAction(32, true);
                        }
                        break;
                    default:
                        break;
                }
                syncSprites(true);
                break;
            case 1:
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Fire pressed at any point during attacks 0 to 5 queues the next one; the
                        // chain only continues if GameData.enabled was also set by the time the
                        // animation ends.
                        if (Director.isFirePressed(false)) {
                            this.attackQueued = true;
                        }
                        if (isAnimDone()) {
                            // Both the queue and GameData.enabled are cleared after every
                            // decision, so each step of the chain needs a fresh press and a fresh
                            // enable.
                            if (this.attackQueued && GameData.enabled) {
                                setAction(this.action + 1, true);
                            } else {
                                resetIdle();
                            }
                            this.attackQueued = false;
                            GameData.enabled = false;
                        }
                        break;
                    case 6:
                        if (Director.isFirePressed(false)) {
                            this.attackQueued = true;
                        }
                        if (isAnimDone()) {
                            if (this.attackQueued && GameData.enabled) {
                                // From action 6, a paused script runner sends the chain to action
                                // 7 and un-pauses it; otherwise the chain ends with action 8.
                                if (Director.scriptRunner.paused) {
                                    setAction(7, true);
                                    Director.scriptRunner.paused = false;
                                } else {
                                    setAction(8, true);
                                }
                            } else {
                                resetIdle();
                            }
                            this.attackQueued = false;
                            GameData.enabled = false;
                        }
                        break;
                    case 7:
                        if (isAnimDone()) {
                            resetIdle();
                        }
                        break;
                    case 8:
                    case 13:
                        if (isAnimDone()) {
                            // Ending an attack lands in kind 0 action 8 with cleared set and
                            // horizontal speed zeroed.
                            setKind(0, 8);
                            this.cleared = true;
                            this.dx = 0;
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        // Attacks 9 to 11 are the air chain started by handleAirInput; without a
                        // queued and enabled press they fall back to kind 0 action 8 instead of
                        // idle.
                        if (Director.isFirePressed(false)) {
                            this.attackQueued = true;
                        }
                        if (isAnimDone()) {
                            if (this.attackQueued && GameData.enabled) {
                                setAction(this.action + 1, true);
                            } else {
                                setKind(0, 8);
                                this.cleared = true;
                                this.dx = 0;
                            }
                            this.attackQueued = false;
                            GameData.enabled = false;
                        }
                        break;
                    case 12:
                        if (isAnimDone()) {
                            // An active script runner diverts the end of the air chain to action
                            // 14 and is switched off; otherwise action 13 ends it.
                            if (Director.scriptRunner.active) {
                                setAction(14, true);
                                Director.scriptRunner.active = false;
                            } else {
                                setAction(13, true);
                            }
                        }
                        break;
                    case 14:
                        if (isAnimDone()) {
                            setAction(15, true);
                            // Entering action 15 starts a cutscene; action 15 then waits,
                            // rechecking each tick, until the runner's phase reaches 1 or 2.
                            Director.scriptRunner.startCutscene(this, 1, 400, this.slot);
                        }
                        break;
                    case 15:
                        if (isAnimDone()) {
                            // Phase 1 continues the sequence, phase 2 ends it in kind 0 action 8,
                            // and any other phase leaves action 15 running.
                            if (Director.scriptRunner.phase == 1) {
                                setAction(16, true);
                            } else if (Director.scriptRunner.phase == 2) {
                                setKind(0, 8);
                                this.cleared = true;
                                this.dx = 0;
                            }
                        }
                        break;
                    case 16:
                        // Action 16 waits for isNotStanding() to be true, then loops action 17
                        // while a second cutscene runs.
                        if (isNotStanding()) {
                            setAction(17, true);
                            this.looping = true;
                            Director.scriptRunner.startCutscene(this, -5, 600, this.slot);
                        }
                        break;
                    case 17:
                        if (isAnimDone()) {
                            if (Director.scriptRunner.phase == 1) {
                                setAction(18, true);
                            } else if (Director.scriptRunner.phase == 2) {
                                resetIdle();
                            }
                        }
                        break;
                    case 18:
                        if (isAnimDone()) {
                            setAction(19, true);
                        }
                        break;
                    case 19:
                        if (isAnimDone()) {
                            resetIdle();
                            Director.gameScreen.startShake(6, 8);
                            // The effect copied into slot 4 is skipped while
                            // GameData.isDefending() is true; the screen shake happens either way.
                            if (!GameData.isDefending()) {
                                copyTo(this.slot, 4, 29, 0);
                            }
                        }
                        break;
                    case 22:
                        if (isAnimDone()) {
                            setAction(23, true);
                        }
                        break;
                    case 23:
                        if (isAnimDone()) {
                            // Action 23 ends directly in kind 3 action 3 with cleared reset and
                            // the timer restarted.
                            this.cleared = false;
                            countdown(0);
                            setKind(0, 3);
                            Director.gameScreen.startShake(6, 8);
                            if (!GameData.isDefending()) {
                                copyTo(this.slot, 4, 29, 0);
                            }
                        }
                        break;
                    case 24:
                        if (isAnimDone()) {
                            setKind(0, 8);
                            this.cleared = true;
                            this.dx = 0;
                        }
                        break;
                    default:
                        break;
                }
                syncSprites(true);
                break;
            case 3:
                switch (this.action) {
                    case 0:
                        if (isAnimDone()) {
                            // The dash ends in kind 0 action 8 on floorBlock 1 and in kind 0
                            // action 1 on any other floor.
                            if (this.floorBlock == 1) {
                                setKind(0, 8);
                            } else {
                                setKind(0, 1);
                            }
                        }
                        break;
                    case 1:
                        if (isAnimDone()) {
                            resetIdle();
                        }
                        break;
                    case 2:
                        if (isAnimDone()) {
                            copyTo(this.slot, 1, 9, 0);
                            // Action 2 is entered from handleGroundInput after morale was spent;
                            // the haste it sets also makes syncSprites show actor 2 during
                            // attacks.
                            GameData.setHasted(true);
                            resetIdle();
                        }
                        break;
                    case 3:
                        spawnRunEffect();
                        if (!isNotStanding()) {
                            setKind(0, 4);
                            this.cleared = true;
                        } else if (isAnimDone()) {
                            setAction(4, true);
                        }
                        break;
                    case 4:
                        spawnRunEffect();
                        if (!isNotStanding()) {
                            setKind(0, 4);
                            this.cleared = true;
                        } else if (hitSideWall(this.flags[0]) && this.floorBlock == 3) {
                            setKind(0, 7);
                            this.cleared = true;
                            this.dx = 0;
                        } else if (this.flags[0] && !Director.isLeftPressed(false)) {
                            setAction(5, true);
                        } else if (!this.flags[0] && !Director.isRightPressed(false)) {
                            setAction(5, true);
                        }
                        break;
                    case 5:
                        spawnRunEffect();
                        if (!isNotStanding()) {
                            setKind(0, 4);
                            this.cleared = true;
                        } else if (!tryClimbLedge(19) && isAnimDone()) {
                            resetIdle();
                        }
                        break;
                    default:
                        break;
                }
                syncSprites(true);
                break;
            case 7:
                switch (this.action) {
                    case 0:
                        // Timing hooks count from the end of the animation: the shake lands 5
                        // frames before the end and the redraw flag is set 9 ticks before it.
                        if (atFrameFromEnd(5)) {
                            Director.gameScreen.startShake(6, 8);
                        }
                        if (atTickFromEnd(9)) {
                            cMIDlet.game.setRedrawFlag(true);
                        }
                        if (isAnimDone()) {
                            resetIdle();
                        }
                        break;
                    case 1:
                        if (atFrameFromEnd(12) || atFrameFromEnd(16) || atFrameFromEnd(5)) {
                            Director.gameScreen.startShake(6, 8);
                        }
                        if (atTickFromEnd(9)) {
                            cMIDlet.game.setRedrawFlag(true);
                        }
                        if (isAnimDone()) {
                            resetIdle();
                        }
                        break;
                    case 2:
                        if (isAnimDone()) {
                            // With actor 1 inactive the skill only waits out a timer (action 3);
                            // otherwise it moves to action 4 and fills GameScreen.entryTable.
                            if (!GameState.actors[1].flags[3]) {
                                setAction(3, true);
                            } else {
                                setAction(4, true);
                                GameScreen p = Director.gameScreen;
                                // fills the first free entries with two diagonal rows per step
                                for (int i = 0; i < 6; i++) {
                                    for (int i2 = 0; i2 < 37; i2++) {
                                        int i3 = 0;
                                        while (i3 < p.entryTable.length) {
                                            if (p.entryTable[i3][0] == 0) {
                                                p.entryTable[i3][0] = 1;
                                                // Worked values for the first row (type 1): x = i2 *
                                                // 60 - 1920 + i * 240 and y = 795 - i2 * 15 - i *
                                                // 120, so with i = 0 the row runs from (-1920, 795)
                                                // to (240, 255) in steps of (60, -15), and each
                                                // later i shifts it by (240, -120).
                                                p.entryTable[i3][1] = (short) ((i2 * 60) - 1920);
                                                p.entryTable[i3][1] = (short) (p.entryTable[i3][1] + ((i * 15) << 4));
                                                p.entryTable[i3][2] = (short) (795 - (i2 * 15));
                                                p.entryTable[i3][2] = (short) (p.entryTable[i3][2] - ((i * 15) << 3));
                                                // Each new entry's fourth column gets a random value
                                                // from RandomUtil.randomNonNegative(3); when no
                                                // entry has 0 in its first column the search runs
                                                // off the end and that entry is dropped.
                                                p.entryTable[i3][3] = (short) RandomUtil.randomNonNegative(3);
                                                break;
                                            }
                                            i3++;
                                        }
                                        int i4 = 0;
                                        while (i4 < p.entryTable.length) {
                                            if (p.entryTable[i4][0] == 0) {
                                                p.entryTable[i4][0] = 2;
                                                // Second row (type 2): x = i2 * 60 - i * 240 and y =
                                                // i2 * 15 + 270 - i * 120, so with i = 0 it runs
                                                // from (0, 270) to (2160, 810), and each later i
                                                // shifts it by (-240, -120).
                                                p.entryTable[i4][1] = (short) (i2 * 60);
                                                p.entryTable[i4][1] = (short) (p.entryTable[i4][1] - ((i * 15) << 4));
                                                p.entryTable[i4][2] = (short) ((i2 * 15) + 270);
                                                p.entryTable[i4][2] = (short) (p.entryTable[i4][2] - ((i * 15) << 3));
                                                p.entryTable[i4][3] = (short) RandomUtil.randomNonNegative(3);
                                                break;
                                            }
                                            i4++;
                                        }
                                    }
                                }
                            }
                            // The timer restarts after either branch, so actions 3 and 4 both
                            // measure their 3000 from this point.
                            countdown(0);
                        }
                        break;
                    case 3:
                        if (countdown(3000)) {
                            resetIdle();
                        }
                        break;
                    case 4:
                        // phase cycles 0 to 15, so one extra pair of rows (74 entries) is added
                        // every 16 ticks, on the ticks where phase is 15 before the increment,
                        // until countdown(3000) ends the skill.
                        if (this.phase == 15) {
                            GameScreen p2 = Director.gameScreen;
                            for (int i5 = 0; i5 < 37; i5++) {
                                int i6 = 0;
                                while (i6 < p2.entryTable.length) {
                                    if (p2.entryTable[i6][0] == 0) {
                                        p2.entryTable[i6][0] = 1;
                                        p2.entryTable[i6][1] = (short) ((i5 * 60) - 1920);
                                        p2.entryTable[i6][2] = (short) (795 - (i5 * 15));
                                        p2.entryTable[i6][3] = (short) RandomUtil.randomNonNegative(3);
                                        break;
                                    }
                                    i6++;
                                }
                                int i7 = 0;
                                while (i7 < p2.entryTable.length) {
                                    if (p2.entryTable[i7][0] == 0) {
                                        p2.entryTable[i7][0] = 2;
                                        p2.entryTable[i7][1] = (short) (i5 * 60);
                                        p2.entryTable[i7][2] = (short) ((i5 * 15) + 270);
                                        p2.entryTable[i7][3] = (short) RandomUtil.randomNonNegative(3);
                                        break;
                                    }
                                    i7++;
                                }
                            }
                        }
                        this.phase++;
                        if (this.phase > 15) {
                            this.phase = 0;
                        }
                        if (countdown(3000)) {
                            resetIdle();
                        }
                        break;
                    default:
                        break;
                }
                // Kind 7 leaves the switch without syncSprites, so helper actors are updated only
                // by draw during skill moves.
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * With handleItemKeys true, the star and pound keys use items 25 and 24 first; after that it
     * re-aligns the helper actors, which draw also does with handleItemKeys false.
     */
    private void syncSprites(boolean handleItemKeys) {
        if (handleItemKeys) {
            if (Director.isStarPressed(true)) {
                // The effect shows the change in MP across useItem, e.g. MP 10 before and 35 after
                // shows 25.
                int mpBefore = GameData.getMp(0);
                if (GameData.useItem(0, 25)) {
                    this.renderer.addSmallEffect(this, GameData.getMp(0) - mpBefore);
                }
            }
            if (Director.isPoundPressed(true)) {
                int hpBefore = GameData.getHp(0);
                if (GameData.useItem(0, 24)) {
                    this.renderer.addSmallEffect(this, GameData.getHp(0) - hpBefore);
                }
            }
        }
        // Actor 3 follows only when it is active and tied to this player's slot, and is placed at
        // the top edge of the player's bounds (bounds[1] pixels, shifted into fixed point).
        if (GameState.actors[3].flags[3] && GameState.actors[3].slot == this.slot) {
            GameState.actors[3].xPos = this.xPos;
            GameState.actors[3].yPos = this.yPos + (this.bounds[1] << 8);
        }
        // Actors 6, 5 and 2 are switched on or off every call by the player's state, and when on
        // they copy its facing, position, action and frame, so each plays the same animation step.
        GameState.actors[6].flags[3] = this.kind == 0 && this.action <= 1 && GameData.phase != 4;
        if (GameState.actors[6].flags[3]) {
            GameState.actors[6].flags[0] = this.flags[0];
            GameState.actors[6].xPos = this.xPos;
            GameState.actors[6].yPos = this.yPos;
            GameState.actors[6].action = this.action;
            GameState.actors[6].frameIndex = this.frameIndex;
            GameState.actors[6].curFrame = GameState.actors[6].anim.getFrameId(GameState.actors[6].action, GameState.actors[6].frameIndex);
        }
        // Actor 5 is visible for the whole attack kind.
        GameState.actors[5].flags[3] = this.kind == 1;
        if (GameState.actors[5].flags[3]) {
            GameState.actors[5].flags[0] = this.flags[0];
            GameState.actors[5].xPos = this.xPos;
            GameState.actors[5].yPos = this.yPos;
            GameState.actors[5].action = this.action;
            GameState.actors[5].frameIndex = this.frameIndex;
            GameState.actors[5].curFrame = GameState.actors[5].anim.getFrameId(GameState.actors[5].action, GameState.actors[5].frameIndex);
        }
        // Actor 2 is visible during attacks only while the hasted flag set by kind 3 action 2 is
        // on.
        GameState.actors[2].flags[3] = this.kind == 1 && GameData.isHasted();
        if (GameState.actors[2].flags[3]) {
            GameState.actors[2].flags[0] = this.flags[0];
            GameState.actors[2].xPos = this.xPos;
            GameState.actors[2].yPos = this.yPos;
            GameState.actors[2].action = this.action;
            GameState.actors[2].frameIndex = this.frameIndex;
            GameState.actors[2].curFrame = GameState.actors[2].anim.getFrameId(GameState.actors[2].action, GameState.actors[2].frameIndex);
        }
        // Actor 1 follows the player every call; the early returns apply fixed vertical offsets in
        // fixed point for certain states, and any other state falls through to the player's exact
        // position.
        if (GameState.actors[1].flags[3]) {
            if (this.kind == 0) {
                if (this.action == 19) {
                    GameState.actors[1].xPos = this.xPos;
                    // 11264 is 44 pixels below the player during ledge action 19, and 6144 is 24
                    // pixels below during action 20.
                    GameState.actors[1].yPos = this.yPos + 11264;
                    return;
                } else if (this.action == 20) {
                    GameState.actors[1].xPos = this.xPos;
                    GameState.actors[1].yPos = this.yPos + 6144;
                    return;
                }
            } else if (this.kind == 1 && this.action == 19) {
                // During attack action 19 actor 1 rises over the last frames: 12, 28, 32 and then
                // 35 pixels above the player at 6, 5, 4 and 3 frames from the end.
                if (atFrameFromEnd(6)) {
                    GameState.actors[1].xPos = this.xPos;
                    GameState.actors[1].yPos = this.yPos - 3072;
                    return;
                } else if (atFrameFromEnd(5)) {
                    GameState.actors[1].xPos = this.xPos;
                    GameState.actors[1].yPos = this.yPos - 7168;
                    return;
                } else if (atFrameFromEnd(4)) {
                    GameState.actors[1].xPos = this.xPos;
                    GameState.actors[1].yPos = this.yPos - 8192;
                    return;
                } else if (atFrameFromEnd(3)) {
                    GameState.actors[1].xPos = this.xPos;
                    GameState.actors[1].yPos = this.yPos - 8960;
                    return;
                }
            }
            GameState.actors[1].xPos = this.xPos;
            GameState.actors[1].yPos = this.yPos;
        }
    }

    /**
     * Returns true and starts action 25 only when the player faces a blocking wall on that side,
     * is not at the map edge, and presses up; in every other case no state changes.
     */
    private boolean checkSlide(int i) {
        Player self = this;
        // The left case needs the left edge of the bounds above 0, and the right case needs the
        // right edge below TileMap.getMapWidth() - 1, so the player cannot push off the map
        // border.
        if ((hitLeft(-1, true) && (self.xPos >> 8) + self.getBounds(false)[0] > 0 && self.flags[0]) || (hitLeft(1, true) && (self.xPos >> 8) + self.getBounds(false)[2] < TileMap.getMapWidth() - 1 && !self.flags[0])) {
            if (!Director.isUpPressed(true)) {
                return false;
            }
            setAction(25, true);
            this.cleared = false;
            return true;
        }
        return false;
    }

    // Scans the neighbouring column for a solid tile (type 3) to climb onto.
    private boolean tryClimbLedge(int i) {
        Player self = this;
        boolean grabbed = false;
        // Runs only when the wall on the facing side is tile type 3: leftWall when flags[0] is
        // set, rightWall otherwise.
        if ((self.leftWall == 3 || !self.flags[0]) && (self.rightWall == 3 || self.flags[0])) {
            // frontColumn is the tile column just past the leading edge, rounded outward; e.g.
            // with 16-pixel tiles, pixel x 100 and bounds[2] 8 while facing right gives (108 + 15)
            // / 16 = 7.
            int frontColumn = ((self.xPos >> 8) + (self.flags[0] ? (self.bounds[0] - (TileMap.getTileWidth() - 1)) : self.bounds[2] + (TileMap.getTileWidth() - 1))) / TileMap.getTileWidth();
            // backColumn is the column one step back toward the player, used to check that nothing
            // solid lies above.
            int backColumn = frontColumn + (self.flags[0] ? 1 : -1);
            int bottomRow = ((self.yPos >> 8) + self.bounds[3]) / TileMap.getTileHeight();
            int topRow = ((self.yPos >> 8) + self.bounds[1]) / TileMap.getTileHeight();
            // The scan starts one body height above the top row; e.g. topRow 5 and bottomRow 7
            // scan rows 3 to 7.
            int row = topRow - (bottomRow - topRow);
            while (true) {
                // A solid tile in the back column ends the scan without a grab, as does passing
                // bottomRow.
                if (row > bottomRow || TileMap.getTileType(backColumn, row) == 3) {
                    break;
                }
                if (TileMap.getTileType(frontColumn, row) == 3) {
                    // Only the first solid tile found in the front column counts, and it grabs
                    // only between topRow and the row above bottomRow; a tile higher up or at
                    // bottomRow stops the scan with no grab.
                    if (row < bottomRow && row >= topRow) {
                        if (self.flags[0]) {
                            // x is snapped against the ledge tile: facing left, to the tile's
                            // right edge; facing right, one pixel before the tile's left edge.
                            self.xPos = (frontColumn + 1) * TileMap.getTileWidth() << 8;
                        } else {
                            self.xPos = (frontColumn * TileMap.getTileWidth()) - 1 << 8;
                        }
                        // y is placed one pixel above the ledge row so the bottom of the player
                        // rests on it.
                        self.yPos = (row * TileMap.getTileHeight()) - 1 << 8;
                        Director.gameScreen.setNumberDisplay(-1, -1);
                        grabbed = true;
                    }
                    break;
                }
                row++;
            }
        }
        // A grab always ends in kind 0 action 19 with cleared reset.
        if (grabbed) {
            setKind(0, 19);
            this.cleared = false;
            return true;
        }
        return false;
    }

    /**
     * Returns to kind 0 action 0 with cleared reset and countdown(0) called; every idle return in
     * update goes through here.
     */
    private void resetIdle() {
        this.cleared = false;
        countdown(0);
        setKind(0, 0);
    }

    // Spawns effect 3 on the first call and then after every 40 pixels moved.
    private void spawnRunEffect() {
        Player self = this;
        boolean spawn = false;
        // After a spawn anchorX is reset to 0, so the next call only sets a new anchor and
        // counting restarts from there; the spacing is thus 40 pixels from the anchor, not from
        // the spawn point.
        if (self.currentX == 0) {
            self.currentX = self.xPos >> 8;
            spawn = true;
        } else {
            self.currentX = self.xPos >> 8;
            if (self.anchorX == 0) {
                self.anchorX = self.currentX;
            } else {
                if (Math.abs(self.currentX - self.anchorX) >= 40) {
                    self.anchorX = 0;
                    spawn = true;
                }
            }
        }
        if (spawn) {
            // The last argument before 0 is 30 when flags[0] is set and -30 otherwise.
            spawnWithArgs(this.slot, 7, 8, 3, false, this.flags[0] ? 30 : -30, 0);
        }
    }

    /**
     * Checks ground inputs in a fixed priority and returns after the first that changes state:
     * jump, key 0, key 7, key 9, held down, drop on special floors, left and right, and fire;
     * tryDash runs last.
     */
    private void handleGroundInput() {
        if (tryJump(2)) {
            return;
        }
        // Key 0 needs GameData.isMoraleMax(50) and lowers morale by 1 before starting kind 3
        // action 2.
        if (Director.isKey0Pressed(true) && GameData.isMoraleMax(50)) {
            GameData.lowerMorale(1);
            setKind(3, 2);
            return;
        }
        // Key 7 uses skill 1 and picks kind 7 action 1 when actor 1 is active, action 0 otherwise;
        // key 9 uses skill 0 for kind 7 action 2.
        if (Director.isKey7Pressed(true) && GameData.canAffordSkill(0, 1)) {
            GameData.useSkill(0, 1);
            if (!GameState.actors[1].flags[3]) {
                setKind(7, 0);
            } else {
                setKind(7, 1);
            }
            countdown(0);
            return;
        }
        if (Director.isKey9Pressed(true) && GameData.canAffordSkill(0, 0)) {
            GameData.useSkill(0, 0);
            setKind(7, 2);
            countdown(0);
            return;
        }
        // subState counts the consecutive ticks down is held: 0, 1 and 2 pass, and on the third
        // tick (old value 2) action 20 starts and the count resets; releasing down also resets it.
        if (Director.isDownPressed(false)) {
            int i = this.subState;
            this.subState = i + 1;
            if (i > 1) {
                setAction(20, true);
                this.subState = 0;
                return;
            }
        } else if (this.subState != 0) {
            this.subState = 0;
        }
        // On floorBlock 4, 7 or 8, a double tap of down drops into action 4 with stunTicks 3, or 4
        // on floorBlock 7 or 8; isDoubleTap is only called, and the tap only recorded, once the
        // floor and key checks pass.
        if ((this.floorBlock == 4 || this.floorBlock == 7 || this.floorBlock == 8) && Director.isDownPressed(true) && isDoubleTap()) {
            this.stunTicks = 3;
            if (this.floorBlock == 7 || this.floorBlock == 8) {
                this.stunTicks = 4;
            }
            setAction(4, true);
            this.cleared = true;
            return;
        }
        // Left and right share the phase counter: holding a direction for three ticks starts the
        // run (action 1), and shorter holds only turn the player; the count resets when the faced
        // direction is released.
        if (Director.isLeftPressed(false)) {
            int i2 = this.phase;
            this.phase = i2 + 1;
            if (i2 > 1) {
                setAction(1, true);
                this.phase = 0;
                return;
            }
            setFacing(true);
        } else if (this.flags[0]) {
            this.phase = 0;
        }
        if (Director.isRightPressed(false)) {
            int i3 = this.phase;
            this.phase = i3 + 1;
            if (i3 > 1) {
                setAction(1, true);
                this.phase = 0;
                return;
            }
            setFacing(false);
        } else if (!this.flags[0]) {
            this.phase = 0;
        }
        // Fire starts the ground attack chain at kind 1 action 0, with a copy into slot 2 when
        // actor 1 is active, and clears any queued press left over.
        if (Director.isFirePressed(true)) {
            setKind(1, 0);
            if (GameState.actors[1].flags[3]) {
                copyTo(this.slot, 2, 2, 0);
            }
            this.attackQueued = false;
        }
        // tryDash runs even when the fire branch above has just changed the kind.
        tryDash();
    }

    /**
     * A double tap on left or right faces that way, starts kind 3 action 0 and spawns effect 1;
     * isDoubleTap is called only when that key check is true.
     */
    private boolean tryDash() {
        if (Director.isLeftPressed(true) && isDoubleTap()) {
            this.cleared = false;
            setFacing(true);
            setKind(3, 0);
            spawnCopy(this.slot, 7, 8, 1);
            return true;
        } else if (Director.isRightPressed(true) && isDoubleTap()) {
            this.cleared = false;
            setFacing(false);
            setKind(3, 0);
            spawnCopy(this.slot, 7, 8, 1);
            return true;
        } else {
            return false;
        }
    }

    // Two presses within 300 ms count as a double tap.
    private boolean isDoubleTap() {
        // Each call counts as a tap: it shifts the last time into prevTapTime before reading the
        // clock, so the very first call compares against 0 and returns false.
        this.prevTapTime = this.lastTapTime;
        this.lastTapTime = System.currentTimeMillis();
        // E.g. calls at 1000 and 1250 ms differ by 250 and return true; calls at 1000 and 1301 ms
        // do not.
        if (this.lastTapTime - this.prevTapTime <= 300) {
            return true;
        }
        return false;
    }

    /**
     * Called with action 2 from the ground and 6 from states already in the air; only 6 spawns
     * effect 0 and, when no jump key is pressed, hands over to handleAirInput.
     */
    private boolean tryJump(int jumpAction) {
        // Up keeps the current facing and sets cleared, so handleAirInput will steer dx from the
        // direction keys; keys 1 and 3 set the facing and clear cleared, which leaves dx for air
        // steering to keep.
        if (Director.isUpPressed(true)) {
            this.cleared = true;
            setAction(jumpAction, true);
            if (jumpAction == 6) {
                spawnCopy(this.slot, 7, 8, 0);
            }
            return true;
        } else if (Director.isKey1Pressed(true)) {
            this.cleared = false;
            setFacing(true);
            setAction(jumpAction, true);
            if (jumpAction == 6) {
                spawnCopy(this.slot, 7, 8, 0);
            }
            return true;
        } else if (Director.isKey3Pressed(true)) {
            this.cleared = false;
            setFacing(false);
            setAction(jumpAction, true);
            if (jumpAction == 6) {
                spawnCopy(this.slot, 7, 8, 0);
            }
            return true;
        } else {
            // With no jump, a set cleared flag zeroes horizontal speed before any air steering.
            if (this.cleared) {
                this.dx = 0;
            }
            if (jumpAction == 6) {
                handleAirInput();
            }
            return false;
        }
    }

    /**
     * Fire starts the air attack chain at kind 1 action 9; otherwise a held direction sets the
     * facing, and steering of dx still runs after the fire branch.
     */
    private void handleAirInput() {
        if (Director.isFirePressed(true)) {
            setKind(1, 9);
            if (GameState.actors[1].flags[3]) {
                copyTo(this.slot, 2, 2, 9);
            }
        } else if (Director.isLeftPressed(false)) {
            setFacing(true);
        } else if (Director.isRightPressed(false)) {
            setFacing(false);
        }
        // Steering applies only while cleared is set: dx is 1536 (6 pixels per tick) in the faced
        // direction while that direction is held, and 0 otherwise.
        if (this.cleared) {
            Player self = this;
            if (self.flags[0]) {
                if (Director.isLeftPressed(false)) {
                    self.dx = -1536;
                    return;
                } else {
                    self.dx = 0;
                    return;
                }
            } else if (Director.isRightPressed(false)) {
                self.dx = 1536;
            } else {
                self.dx = 0;
            }
        }
    }
}
