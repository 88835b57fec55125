/*
 * Interprets data-driven game scripts. loadStory fills GameState.scripts with short records from a
 * story file, and update then runs them one group at a time, once per call. Each record's opcode
 * starts camera, sound, dialog, actor, transition or screen work, and field 7 tracks whether the
 * record has not started (0), is in progress (1) or is done (99). A group advances only after a
 * pass where every record was already done. The class also drives a cutscene actor kept in actor
 * slot 3, guarded by an owner id. prepareStage builds GameState.scriptData from a built-in record
 * table, two optional resource files and the matching levelTable row.
 */
package main;

import app.core.ResourceLoader;
import app.core.RandomUtil;
import app.core.ScreenTransition;
import app.core.TextPager;
import app.core.TextStyle;
import app.core.TileMap;

public final class ScriptRunner {
    /**
     * Story number that flushPending hands to loadStory; only setPending writes it, so several
     * setPending calls before one flush load just the last index.
     */
    int     storyIndex = 0;
    /**
     * True from setPending until the next flushPending, which defers the file load to a point the
     * caller picks.
     */
    boolean pending = false;
    /**
     * Set by startCutscene and cleared by endCutscene; while true, any further startCutscene call
     * returns at once.
     */
    boolean inCutscene = false;
    /**
     * Starts at 2 and is reset to 0 by startCutscene; no other code in this class changes it.
     */
    int     phase = 2;
    /**
     * Stores the source argument of the latest startCutscene call.
     */
    int     cutsceneSource = 0;
    /**
     * Id of the caller that started the current cutscene, or -1 when none; endCutscene acts only
     * for this id or for a negative id.
     */
    private int owner = -1;
    /**
     * Set by prepareStage to (base length + level script length) / GameState.pageSize, the index
     * where the map section of scriptData begins; integer division drops any remainder.
     */
    int     midIndex;
    /**
     * Set by prepareStage to the same quotient with the map script length added, the index where
     * the levelTable records begin.
     */
    int     endIndex;
    boolean active = false;
    boolean paused = false;

    // extra script records per level, indexed by [id / 100 - 1][id % 100 - 1]
    private short[][][] levelTable = new short[][][] {
            new short[][]{
                    new short[]{59, 0, 284, 11, (short)2, 11, (short)1, 423, 271, (short)0, (short)100,
                                59, 0, 284, 15, (short)2, 18, (short)1, 423, 271, (short)0, (short)100,
                                59, 0, 284, 17, (short)2, 21, (short)1, 423, 271, (short)0, (short)100,
                                59, 0, 284, 24, (short)2, 31, (short)1, 423, 271, (short)0, (short)100,
                                59, 0, 284, 25, (short)1, 32, (short)1, 423, 271, (short)0, (short)100}
            },
            new short[][] {
                    new short[]{59, 0, 284, 26, (short)1, 1, (short)1, 29,   559,  (short)0, (short)100,
                                59, 0, 284,  1, (short)1, 2, (short)1, 1265, 511,  (short)0, (short)100},
                    new short[]{59, 0, 284,  2, (short)1, 3, (short)1, 826,  495,  (short)0, (short)100,
                                59, 0, 284,  3, (short)1, 4, (short)1, 1512, 207,  (short)0, (short)100},
                    new short[]{59, 0, 284,  4, (short)1, 5, (short)1, 31,   255,  (short)0, (short)100,
                                59, 0, 284,  5, (short)1, 6, (short)1, 549,  255,  (short)0, (short)100,
                                59, 0, 284,  7, (short)1, 7, (short)1, 1586, 415,  (short)0, (short)100},
                    new short[]{59, 0, 284,  8, (short)1, 8, (short)2, 1730, 383,  (short)0, (short)100},
                    new short[]{},
                    new short[]{59, 0, 284, 10, (short)1, 9, (short)1, 30,   351,  (short)0, (short)100},
                    new short[]{}
            },
            new short[][] {
                    new short[]{59, 0, 284, 12, (short)1, 12, (short)1, 26,   415, (short)0, (short)100},
                    new short[]{},
                    new short[]{59, 0, 284, 32, (short)1, 36, (short)1, 31,   383, (short)0, (short)100,
                                59, 0, 284, 32, (short)2, 37, (short)1, 31,   383, (short)2, (short)100},
                    new short[]{}, new short[]{}, new short[]{},
                    new short[]{59, 0, 284, 13, (short)1, 14, (short)1, 34,   383, (short)0, (short)100},
                    new short[]{}
            },
            new short[][] {
                    new short[]{}, new short[]{}, new short[]{}, new short[]{}, new short[]{},
                    new short[]{59, 0, 284, 14, (short)1, 16, (short)1, 571,  351, (short)0, (short)100},
                    new short[]{}
            },
            new short[][] {
                    new short[]{}, new short[]{}, new short[]{}, new short[]{}, new short[]{}, new short[]{},
                    new short[]{59, 0, 284, 16, (short)1, 19, (short)1, 30,   415, (short)0, (short)100},
                    new short[]{}
            },
            new short[][] {
                    new short[]{}, new short[]{}, new short[]{}, new short[]{}, new short[]{}, new short[]{}, new short[]{},
                    new short[]{59, 0, 284, 18, (short)1, 22, (short)1, 28,   415, (short)0, (short)100},
                    new short[]{}
            },
            new short[][] {
                    new short[]{}, new short[]{}, new short[]{},
                    new short[]{59, 0, 284, 37, (short)1, 37, (short)1, 32,   383, (short)2, (short)100},
                    new short[]{}, new short[]{}, new short[]{},
                    new short[]{59, 0, 284, 19, (short)1, 24, (short)1, 30,   383, (short)0, (short)100,
                                59, 0, 284, 20, (short)2, 26, (short)1, 30,   383, (short)2, (short)100},
                    new short[]{}, new short[]{}
            }
    };
    /**
     * Replaces the running story with the records read for storyId and restarts them at the first
     * group, then resets the player's kind unless it is already in kind 0 with action 0.
     */
    static void loadStory(int storyId) {
        // The nested buffers only concatenate to "/story_data/s<id>.bin", so storyId 7 reads
        // "/story_data/s7.bin". The assignment happens before the null test, so a missing file
        // still stores null in scripts, but scriptPos and scriptRunning are left as they were.
        if((GameState.scripts = ResourceLoader.loadShortRecords(String.valueOf((new StringBuffer(String.valueOf(String.valueOf((new StringBuffer("/story_data/s")).append(storyId).append(".bin")))))))) == null) {
            return;
        } else {
            GameState.scriptPos = 0;
            GameState.scriptRunning = true;
            Actor player;
            // A player already at kind 0, action 0 is left untouched; any other player is reset on
            // the next lines.
            if((player = GameState.actors[0]).kind == 0 && player.action == 0) {
                return;
            } else {
                // A floorBlock of 1 gives the player action 4 and sets cleared; any other value
                // gives action 0, both in kind 0.
                if(player.floorBlock == 1) {
                    player.setKind(0, 4);
                    player.cleared = true;
                } else {
                    player.setKind(0, 0);
                }

                return;
            }
        }
    }

    /**
     * Runs the load queued by setPending, if any, and clears the flag afterwards so a second call
     * does nothing until setPending is called again.
     */
    final void flushPending() {
        if(pending) {
            loadStory(storyIndex);
            pending = false;
        }

    }

    /**
     * Only queues the story; nothing is loaded until flushPending runs.
     */
    final void setPending(int index) {
        pending = true;
        storyIndex = index;
    }

    /**
     * Runs one step of the current group. Records with status 0 are started by the first switch;
     * records still below 99 are then checked by the second switch. One record not yet done keeps
     * the whole group in place. A record finished during this call still sets finished to false,
     * so the group advances one call later.
     */
    final void update() {
        if(!GameState.scriptRunning) {
            return;
        } else {
            // The group size comes from field 6 of the group's first record. For example, with
            // scriptPos 4 and a count of 3, records 4, 5 and 6 run together.
            short count = GameState.scripts[GameState.scriptPos][6];
            boolean finished = true;

            for(int idx = GameState.scriptPos; idx < GameState.scriptPos + count; ++idx) {
                // Only records that have not started run their opcode. Opcodes 23 and 24 leave
                // status at 0 until their camera call returns true, so they are called again on
                // each pass.
                if(GameState.scripts[idx][7] == 0) {
                    switch(GameState.scripts[idx][0]) {
                        case 1:
                            // Opcode 1 opens an empty text page (state 16) and stores field 2 as
                            // the state to return to.
                            setScript("");
                            GameState.returnState = GameState.scripts[idx][2];
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 2:
                            openGate(GameState.scripts[idx][1], GameState.scripts[idx][2]);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 3:
                            String track = GameText.musicNames[GameState.scripts[idx][1]];
                            // A field 2 of 0 plays the track looping; field 3 goes to the sound
                            // player unchanged.
                            boolean looping = GameState.scripts[idx][2] == 0;
                            short option = GameState.scripts[idx][3];
                            Director.sound.play(track, looping, option);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 4:
                            Director.sound.stop();
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 5:
                            Director.startDialog(GameState.scripts[idx][1], GameState.scripts[idx][2]);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 6:
                            // Actor field 1 starts action field 2 in kind field 4, or keeps its
                            // kind when field 4 is negative; field 3 == 0 also sets reserved. A
                            // field 5 of 1 then sets cleared and zeroes dx.
                            startActorAction(GameState.scripts[idx][1], GameState.scripts[idx][2], GameState.scripts[idx][3] == 0, GameState.scripts[idx][4], idx);
                            if(GameState.scripts[idx][5] == 1) {
                                GameState.actors[GameState.scripts[idx][1]].cleared = true;
                                GameState.actors[GameState.scripts[idx][1]].dx = 0;
                            }

                            // Status 1 has no case in the second switch, so within this class the
                            // record stays open and holds the group. The actor's scriptIndex
                            // points back at this record.
                            GameState.scripts[idx][7] = 1;
                            break;
                        case 7:
                            // With field 3 > 0 the target is relative to actor field 3 - 1. For
                            // example, an xPos of 25600 shifts right by 8 to 100; with offset
                            // field 4 = 20 the target becomes 120, which is written back into
                            // field 2.
                            if(GameState.scripts[idx][3] > 0) {
                                int actorX;
                                actorX = (GameState.actors[GameState.scripts[idx][3] - 1].xPos >> 8) + GameState.scripts[idx][4];
                                GameState.scripts[idx][2] = (short)actorX;
                            }
                            final short walkActor = GameState.scripts[idx][1];
                            final short walkTargetX = GameState.scripts[idx][2];
                            // Actors that are null or have flags[3] false are skipped, but the
                            // record is still set to status 1.
                            if (GameState.actors[walkActor] != null && GameState.actors[walkActor].flags[3]) {
                                GameState.scriptRunning = true;
                                // pauseTicks is given the target x and scriptIndex the record
                                // index, for the actor to use while walking.
                                GameState.actors[walkActor].pauseTicks = walkTargetX;
                                GameState.actors[walkActor].scriptIndex = idx;
                                // Action 1 starts facing right when the actor is left of the
                                // target and facing left when it is right of it. At the target
                                // nothing is started.
                                if ((GameState.actors[walkActor].xPos >> 8) < walkTargetX) {
                                    startActorAction(walkActor, 1, false, -1, idx);
                                    setActorFacing(walkActor, false);
                                }
                                else if ((GameState.actors[walkActor].xPos >> 8) > walkTargetX) {
                                    startActorAction(walkActor, 1, false, -1, idx);
                                    setActorFacing(walkActor, true);
                                }
                            }

                            GameState.scripts[idx][7] = 1;
                            break;
                        case 8:
                            // Same relative-target rule as opcode 7, on yPos and the Y offset.
                            if(GameState.scripts[idx][3] > 0) {
                                int actorY;
                                actorY = (GameState.actors[GameState.scripts[idx][3] - 1].yPos >> 8) + GameState.scripts[idx][4];
                                GameState.scripts[idx][2] = (short)actorY;
                            }

                            final short climbActor = GameState.scripts[idx][1];
                            final short targetY = GameState.scripts[idx][2];

                            if (GameState.actors[climbActor] != null && GameState.actors[climbActor].flags[3]) {
                                GameState.scriptRunning = true;
                                GameState.actors[climbActor].scriptIndex = idx;
                                // A y below the target starts action 5 in kind 0, a y above it
                                // starts action 4. An equal y starts nothing, and there is no
                                // facing change.
                                if ((GameState.actors[climbActor].yPos >> 8) < targetY) {
                                    startActorAction(climbActor, 5, false, 0, idx);
                                }
                                else if ((GameState.actors[climbActor].yPos >> 8) > targetY) {
                                    startActorAction(climbActor, 4, false, 0, idx);
                                }
                            }

                            GameState.scripts[idx][7] = 1;
                            break;
                        case 9:
                            // A field 2 of 1 faces the actor left; any other value faces it right.
                            setActorFacing(GameState.scripts[idx][1], GameState.scripts[idx][2] == 1);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 10:
                            short toggleActor = GameState.scripts[idx][1];
                            boolean toggleValue = GameState.scripts[idx][2] == 1;
                            if(GameState.actors[toggleActor] != null) {
                                // A field 2 of 1 sets flags[3], which every actor command here
                                // checks before acting; any other value clears it.
                                GameState.actors[toggleActor].flags[3] = toggleValue;
                            }

                            GameState.scripts[idx][7] = 99;
                            break;
                        case 11:
                            short clearActor;
                            if((GameState.actors[clearActor = GameState.scripts[idx][1]]) != null) {
                                // Clears both flags[2] and flags[3], so later actor commands skip
                                // this actor.
                                GameState.actors[clearActor].flags[2] = false;
                                GameState.actors[clearActor].flags[3] = false;
                            }

                            GameState.scripts[idx][7] = 99;
                            break;
                        case 12:
                            // Sub-code field 1 picks one of four transition setups; each writes
                            // its own Director.transitionState. Any other sub-code leaves status
                            // at 0, so the record runs again on the next pass.
                            switch(GameState.scripts[idx][1]) {
                                case 0:
                                    ScreenTransition.chooseRandomEffect();
                                    Director.transitionState = 0;
                                    GameState.scripts[idx][7] = 99;
                                    break;
                                case 1:
                                    ScreenTransition.beginEffect();
                                    Director.transitionState = 2;
                                    GameState.scripts[idx][7] = 99;
                                    break;
                                case 2:
                                    Director.transitionState = 3;
                                    ScreenTransition.initTransition(false);
                                    cMIDlet.game.setRedrawFlag(true);
                                    GameState.scripts[idx][7] = 99;
                                    break;
                                case 3:
                                    Director.transitionState = 6;
                                    ScreenTransition.initTransition(true);
                                    cMIDlet.game.setRedrawFlag(true);
                                    GameState.scripts[idx][7] = 99;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 13:
                            short filmId = GameState.scripts[idx][1];
                            // A film id of 0 or less is skipped but still marks the record done.
                            if(filmId > 0) {
                                cMIDlet.game.enterFilm(filmId);
                            }

                            GameState.scripts[idx][7] = 99;
                            break;
                        case 14:
                            GameState.state = GameState.scripts[idx][1];
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 15:
                            // A field 5 > 0 copies the position of actor field 5 - 1; otherwise
                            // fields 2 and 3 are shifted left by 8, so tile 30 becomes 7680.
                            // Either way the actor must exist and have flags[3] set.
                            if(GameState.scripts[idx][5] > 0) {
                                final short actorCopy = GameState.scripts[idx][1];
                                final int sourceIndex = GameState.scripts[idx][5] - 1;
                                if(GameState.actors[actorCopy] != null && GameState.actors[actorCopy].flags[3]) {
                                    GameState.actors[actorCopy].xPos = GameState.actors[sourceIndex].xPos;
                                    GameState.actors[actorCopy].yPos = GameState.actors[sourceIndex].yPos;
                                }
                            } else {
                                final short placeActor = GameState.scripts[idx][1];
                                final short tileX = GameState.scripts[idx][2];
                                final short tileY = GameState.scripts[idx][3];
                                final int tilePxX = tileX << 8;
                                final int tilePxY = tileY << 8;
                                if (GameState.actors[placeActor] != null && GameState.actors[placeActor].flags[3]) {
                                    GameState.actors[placeActor].xPos = tilePxX;
                                    GameState.actors[placeActor].yPos = tilePxY;
                                }
                            }
                            // The camera follows actor field 1 whenever field 4 > 0, without the
                            // flags[3] check used just above.
                            if(GameState.scripts[idx][4] > 0) {
                                ScrollCamera.followActor(true, GameState.actors[GameState.scripts[idx][1]]);
                            }

                            GameState.scripts[idx][7] = 99;
                            break;
                        case 16:
                            GameState.interactive = true;
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 17:
                            GameState.actors[0].copyTo(0, 4, 29, 0);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 18:
                            GameState.actors[0].dx = 0;
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 19:
                            // A field 2 of 0 makes the animation loop.
                            GameState.actors[GameState.scripts[idx][1]].animLoop = GameState.scripts[idx][2] == 0;
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 20:
                            GameData.raiseMorale(50);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 21:
                            // Camera target (fields 1 and 2), with field 3 == 0 passed as the
                            // third flag. The record stays at status 1 until the second switch
                            // sees GameState.busy false.
                            ScrollCamera.setTargetPosition(GameState.scripts[idx][1], GameState.scripts[idx][2],  GameState.scripts[idx][3] == 0);
                            GameState.scripts[idx][7] = 1;
                            break;
                        case 22:
                            ScrollCamera.clearTarget();
                            GameState.scripts[idx][7] = 1;
                            break;
                        case 23:
                            // Polled: the record stays at 0 and selectFocus is called again each
                            // pass until it returns true.
                            if(ScrollCamera.selectFocus(GameState.scripts[idx][1])) {
                                GameState.scripts[idx][7] = 99;
                            }
                            break;
                        case 24:
                            if(ScrollCamera.focusOnPlayer()) {
                                GameState.scripts[idx][7] = 99;
                            }
                            break;
                        case 25:
                            Director.gameScreen.triggerFlash();
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 26:
                            Director.gameScreen.openDetailPage(GameState.scripts[idx][1]);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 27:
                            // Field 2 is cut to a byte before it is stored in hint slot field 1.
                            GameData.hintFlags[GameState.scripts[idx][1]] = (byte)GameState.scripts[idx][2];
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 28:
                            Director.gameScreen.startShake(GameState.scripts[idx][1], GameState.scripts[idx][2]);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 29:
                            Director.gameScreen.enqueueMessage(GameText.tutorialHints[GameState.scripts[idx][1]]);
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 30:
                            // The fields are passed in reverse order (field 2, then field 1).
                            // lastIndex tells the game screen which record it belongs to; the
                            // second switch has no case for it.
                            Director.gameScreen.setNumberDisplay(GameState.scripts[idx][2], GameState.scripts[idx][1]);
                            Director.gameScreen.lastIndex = idx;
                            GameState.scripts[idx][7] = 1;
                            break;
                        case 31:
                            final short pauseActor = GameState.scripts[idx][1];
                            final short pauseCountValue = GameState.scripts[idx][2];
                            final short pauseDelayValue = GameState.scripts[idx][3];
                            if (GameState.actors[pauseActor] != null && GameState.actors[pauseActor].flags[3]) {
                                // Field 2 becomes pauseCount and field 3 pauseDelay. Only actors
                                // with flags[3] take them, but the record is set to status 1
                                // either way.
                                GameState.actors[pauseActor].pauseDelay = pauseDelayValue;
                                GameState.actors[pauseActor].pauseCount = pauseCountValue;
                                GameState.actors[pauseActor].scriptIndex = idx;
                            }
                            GameState.scripts[idx][7] = 1;
                            break;
                        case 32:
                            GameState.actors[GameState.scripts[idx][1]].frozen = GameState.scripts[idx][2] == 1;
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 33:
                            final short keyIndex = GameState.scripts[idx][1];
                            // The masks line up index by index with keyMasks and keyNames in the
                            // second switch, so all three tables must change together. A mask with
                            // several bits, such as 1028 (1024 | 4), accepts any of those bits.
                            final int[] masks = new int[]{
                                    0, 32768, 65536, 1028, 2304, 4112, 8256,
                                    16416, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
                                    0x40000, 0x80000, 49184
                            };
                            Director.setInputLock(masks[keyIndex]);
                            // Index 0 has mask 0 and finishes at once. Any other index waits in
                            // the second switch for a matching key.
                            if (GameState.scripts[idx][1] == 0) {
                                GameState.scripts[idx][7] = 99;
                            } else  {
                                GameState.scripts[idx][7] = 1;
                            }
                            break;
                        case 34:
                            Director.openStageResults();
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 35:
                            // Opcode 35 only moves to status 1; the tick counting happens in the
                            // second switch.
                            GameState.scripts[idx][7] = 1;
                            break;
                        case 36:

                            // A field 3 of -1 restores the default scroll limits; any other value
                            // applies field 1 and field 2 as limits.
                            if(GameState.scripts[idx][3] == -1) {
                                ScrollCamera.resetScrollLimits();
                            } else {
                                ScrollCamera.setScrollLimits(GameState.scripts[idx][1], GameState.scripts[idx][2]);
                            }

                            GameState.scripts[idx][7] = 99;
                            break;
                        case 37:
                            // The slot is stored even when negative, but the mission-note message
                            // is queued only for a slot of 0 or more.
                            if((GameData.selectedSlot = GameState.scripts[idx][1]) >= 0) {
                                Director.gameScreen.enqueueMessage("Ghi chú nhiệm vụ:" + String.valueOf(GameData.getStageAbout(GameData.selectedSlot)));
                            }

                            GameState.scripts[idx][7] = 99;
                            break;
                        case 38:
                            // Only a stance level of exactly 10 is lowered to 9; other values and
                            // negative maps are left as they are, though lastMap is still stored.
                            if((GameData.lastMap = GameState.scripts[idx][1]) >= 0 && GameData.stanceLevels[GameData.lastMap] == 10) {
                                GameData.stanceLevels[GameData.lastMap] = 9;
                            }

                            GameState.scripts[idx][7] = 99;
                            break;
                        case 39:
                            GameData.lastDoor = GameState.scripts[idx][1];
                            GameState.scripts[idx][7] = 99;
                            break;
                        case 40:
                            cMIDlet.game.setRedrawFlag(GameState.scripts[idx][1] == 1);
                            GameState.scripts[idx][7] = 99;
                            break;
                        default:
                            // An unknown opcode keeps status 0, so the message prints and the
                            // record runs again on every pass, and its group never advances.
                            System.out.println("Script: err");
                    }
                }

                // Finished records add nothing and do not clear finished.
                if(GameState.scripts[idx][7] >= 99) {
                    continue;
                }

                boolean pressed;
                // Wait conditions for in-progress records. They also run in the same call that
                // started the record, so a condition that is already met ends it at once.
                switch(GameState.scripts[idx][0]) {
                    case 21:
                        // Opcodes 21 and 22 wait until the camera work is no longer busy.
                        if(!GameState.busy) {
                            GameState.scripts[idx][7] = 99;
                        }
                        break;
                    case 22:
                        if(!GameState.busy) {
                            GameState.scripts[idx][7] = 99;
                        }
                        break;
                    case 33:
                        // keyMasks and keyNames are parallel: index i expects mask keyMasks[i] and
                        // names it with keyNames[i].
                        short keyIndex = GameState.scripts[idx][1];
                        final int keyMasks[] = new int[]{
                                0, 32768, 65536, 1028, 2304, 4112, 8256,
                                16416, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
                                0x40000, 0x80000, 49184
                        };
                        String[] keyNames = new String[] {"",
                                "Phím chọn trái",
                                "Phím chọn phải",
                                "Lên trên/ Phím số 2",
                                "Xuống dưới/ Phím 8",
                                "Sang trái/ Phím số 4",
                                "Sang phải / Phím số 6",
                                "Phím OK/Phím số 5",
                                "Phím số 0",
                                "Phím số 1",
                                "Phím số 2",
                                "Phím số 3",
                                "Phím số 4",
                                "Phím số 5",
                                "Phím số 6",
                                "Phím số 7",
                                "Phím số 8",
                                "Phím số 9",
                                "Phím *",
                                "Phím #",
                                "Phím chọn trái/OK/ Phím 5"
                        };

                        // a key was pressed, but not the expected one
                        if (GameState.pressedDelta != 0 && (GameState.pressedDelta & keyMasks[keyIndex]) == 0) {
                            // Any newly pressed key without one of the expected bits queues a
                            // wrong-key message with the expected key's name, again on each pass
                            // where that happens.
                            Director.gameScreen.enqueueMessage("Sai phím điều khiển"+String.valueOf(keyNames[keyIndex]));
                        }

                        // Any overlap with the mask counts, so for index 3 (mask 1028) either bit
                        // 1024 or bit 4 finishes the wait.
                        pressed = (GameState.pressedDelta & keyMasks[keyIndex]) != 0;
                        if(pressed) {
                            GameState.scripts[idx][7] = 99;
                        }
                        break;
                    case 35:
                        // Field 2 is compared and then incremented on each pass. With field 1 = 3
                        // and field 2 = 0 the checks see 0, 1, 2 and then 3, so the record
                        // finishes on its fourth check, leaving field 2 at 4.
                        if(GameState.scripts[idx][2]++ >= GameState.scripts[idx][1]) {
                            GameState.scripts[idx][7] = 99;
                        }
                        break;
                    default:
                        break;
                }
                // Reached by every record not already done at the start of this pass.
                finished = false;
            }

            // The position moves by the group size only when the whole group was done. Passing the
            // end of the records drops them and stops the runner; otherwise the next group starts
            // on the next call.
            if(finished && (GameState.scriptPos += count) >= GameState.scripts.length) {
                GameState.scripts = null;
                GameState.scriptPos = 0;
                GameState.scriptRunning = false;
                System.gc();
            }

        }
    }

    static void setScript(String text) {
        // The line width is the character count that fits 320 pixels, less one. For example, a
        // charWidth of 8 gives 39 characters per line.
        TextPager.lines = TextPager.splitByWidth(text, 320 / TextStyle.charWidth - 1);
        GameState.state = 16;
    }

    static void openGate(int gate, int spawn) {
        // A gate of 0 or less opens the world map and ignores spawn; a positive gate switches to
        // that stage.
        if(gate <= 0) {
            cMIDlet.game.openWorldMap();
        } else {
            // The entry spawn and stage are stored and the tile map is flagged as unloaded before
            // state 2 is set.
            GameState.entryGate = spawn;
            GameState.stageId = gate;
            GameState.gateStep = 0;
            TileMap.unloaded = true;
            GameState.state = 2;
            System.out.println("Gate:".concat(String.valueOf(GameState.stageId)));
        }

    }

    /**
     * Starts an action on an actor that exists and has flags[3] set, then ties the actor to script
     * record scriptIndex. Commands for other actors have no effect.
     */
    private static void startActorAction(int actorId, int action, boolean lock, int kind, int scriptIndex) {
        Actor actor;
        if((actor = GameState.actors[actorId]) != null && GameState.actors[actorId].flags[3]) {
            // A negative kind keeps the actor's current kind and only changes the action;
            // otherwise both are replaced.
            if(kind < 0) {
                GameState.actors[actorId].setAction(action, true);
            } else {
                GameState.actors[actorId].setKind(kind, action);
            }

            // reserved is only ever set here, never cleared by this class.
            if(lock) {
                (actor = GameState.actors[actorId]).reserved = true;
            }

            // Records the script record index, after the action is set, on the actor that runs it.
            GameState.actors[actorId].scriptIndex = scriptIndex;
        }

    }

    private static void setActorFacing(int actorId, boolean facingLeft) {
        // Facing changes only for actors that exist and have flags[3] set.
        if(GameState.actors[actorId] != null && GameState.actors[actorId].flags[3]) {
            GameState.actors[actorId].setFacing(facingLeft);
        }

    }
    /**
     * Turns actor slot 3 into a copy of origin and marks a cutscene owned by ownerId. The call
     * does nothing while a story script is running or another cutscene is active.
     */
    final void startCutscene(Actor origin, int kind, int source, int ownerId) {
        if (GameState.scriptRunning || inCutscene) return;

        // Slot 3 is reused for every cutscene, so it must already exist before this runs.
        Actor slot3 = GameState.actors[3];

        // copy state from the originating actor
        slot3.slot        = origin.slot;
        // flags 0 and 1 start cleared, while flags 2 and 3 (visibility to script commands) come
        // from the origin.
        slot3.flags[0]    = false;
        slot3.flags[1]    = false;
        slot3.flags[2]    = origin.flags[2];
        slot3.flags[3]    = origin.flags[3];

        slot3.xPos        = origin.xPos;

        // offset by the origin's bounds
        slot3.yPos   = origin.yPos
                + (origin.getBounds(false)[1] << 8);

        // a negative kind picks a random one
        if (kind < 0)
            slot3.setKind(5, RandomUtil.randomNonNegative(Math.abs(kind)));
        else
            slot3.setKind(5, kind);

        // countdown(0) is called after setKind, and phase is then reset to 0.
        slot3.countdown(0);
        phase = 0;

        this.cutsceneSource = source;
        this.owner = ownerId;
        this.inCutscene = true;

        // Input is cleared once the cutscene state is set.
        Director.clearInput(0);
    }


    final void endCutscene(int ownerId) {
        // A negative ownerId ends any cutscene; a non-negative one must match the stored owner.
        // Clearing flags[3] on slot 3 also makes script actor commands skip it.
        if(owner == ownerId || ownerId < 0) {
            GameState.actors[3].flags[3] = false;
            inCutscene = false;
            owner = -1;
        }
    }

    /**
     * Builds GameState.scriptData as four parts in fixed order: built-in base records, the level
     * script, the map script and the levelTable row for levelId. midIndex and endIndex mark where
     * the third and fourth parts begin.
     */
    final void prepareStage(int levelId) {
        short[] base = new short[]{0, (short)0, (short)12, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)100, (short)9, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)99, (short)2, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)98, (short)5, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)101, (short)29, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)101, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)101, (short)4, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)101, (short)1, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)7, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)8, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)8, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)8, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)28, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)3, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)37, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)6, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)44, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)45, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)64, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)65, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)66, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105, (short)8, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)105};
        // Both files are optional; a null result counts as length 0 and is not copied.
        short[] levelScript = ResourceLoader.loadShortArray(String.valueOf((new StringBuffer("/s_date/script")).append(levelId).append(".bin")));
        short[] mapScript = ResourceLoader.loadShortArray(String.valueOf((new StringBuffer("/m_s_date/m_script")).append(levelId).append(".bin")));
        int levelLen = 0;
        int mapLen = 0;
        if(levelScript != null) {
            levelLen = levelScript.length;
        }

        if(mapScript != null) {
            mapLen = mapScript.length;
        }

        // levelId encodes both indexes. For example, 203 picks levelTable[1][2], a row of two
        // 11-short records (22 shorts). A units digit of 0 or a hundreds digit outside the table
        // throws before anything is built.
        int tableLen = this.levelTable[levelId / 100 - 1][levelId % 100 - 1].length;
        // With hypothetical numbers: 242 base shorts, 110 level shorts and a pageSize of 11 give
        // midIndex (242 + 110) / 11 = 32.
        this.midIndex = (base.length + levelLen) / GameState.pageSize;
        this.endIndex = (base.length + levelLen + mapLen) / GameState.pageSize;
        // The buffer is sized for all four parts, and each part is copied right after the previous
        // one. Empty parts are skipped, so their offsets collapse onto the next part.
        GameState.scriptData = new short[base.length + levelLen + mapLen + tableLen];
        System.arraycopy(base, 0, GameState.scriptData, 0, base.length);
        if(levelLen > 0) {
            System.arraycopy(levelScript, 0, GameState.scriptData, base.length, levelLen);
        }

        if(mapLen > 0) {
            System.arraycopy(mapScript, 0, GameState.scriptData, base.length + levelLen, mapLen);
        }

        if(tableLen > 0) {
            System.arraycopy(this.levelTable[levelId / 100 - 1][levelId % 100 - 1], 0, GameState.scriptData, base.length + levelLen + mapLen, tableLen);
        }

        // The camera pool is sized from the finished buffer length, so it must be set up after the
        // copies.
        ScrollCamera.initPool(GameState.scriptData.length);
        ScrollCamera.releaseInactiveSprites();
    }
}
