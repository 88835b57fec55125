package main;

import javax.microedition.lcdui.Graphics;

/**
 * The game's shared state: the base of Director and ScrollCamera, read by every
 * other class as GameState.x.
 */
public abstract class GameState {
    // main loop and screen state
    static boolean started;
    static int state;
    static int returnState;
    static int stateTimer;
    static int frameWait;
    static long lastFrameTime;
    static Graphics graphics;
    static boolean paused;
    static boolean pauseLatched;
    static boolean soundOn;

    // dialogs, scripts and menus
    static boolean dialogActive;
    static boolean inDialog;
    static boolean busy;
    static boolean interactive;
    static boolean updatesPaused;
    static boolean fullReset;
    static int eventCode;
    static int menuSel;
    static int subChoice;
    static int pickIndex;

    // input bits (Director.keyToMask masks)
    static int keysCurrent;
    static int keysHeld;
    static int pressedDelta;
    static int keyReleased;
    static boolean holdRun;

    // stage
    static int stageId;
    static int stageSub;
    static int gateStep;
    static int entryGate;
    static int mapState;
    static int lastActorSlot;

    // story scripts (7 shorts a record, [7] its status) and the stage's actor records
    static short[][] scripts;
    static int scriptPos;
    static boolean scriptRunning;
    static short[] scriptData;
    static int pageSize = 11;

    // actors and their pool
    static Actor[] actors;
    static int actorCount;
    static Actor[] actorPool;
    static short[] poolOwner;
    static boolean[] poolUsed;
    static int[] dataOffsets;
    static int[][] spawnPositions;
    static AnimTable[] actorTypes;
    static AnimTable musterAnim = new AnimTable();

    // camera
    static int cameraX;
    static int cameraY;
    static int tileOffsetX;
    static int tileOffsetY;
    static boolean cameraMoved;
    static boolean fixedTarget;
    static int focusIndex;
    static int shakeAmount;
    static int shakeX;
    static int shakeY;
}
