/*
 * Acts as the game's top-level controller and state machine for a 320x240 canvas: runLoop asks for
 * a repaint roughly every 80 ms, and renderFrame draws each frame into an off-screen buffer. What
 * renderFrame draws is chosen by GameState.state: logo splash, resource loading, title menu, stage
 * loading, gameplay, pause and game-over menu, shop, character menu, save slots, world map, stage
 * results and the prize reel. Screens hand off by writing a new state number and resetting their
 * step counters, and they share static data held in GameState, GameData, TextPager and gameScreen.
 * Key codes become bitmasks in keyToMask, and the isXPressed helpers test newly pressed bits while
 * honouring the inputLock mask. The dialog box, shop sub-states and loading steps are small
 * counters that advance one step per frame.
 */
package main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.core.RandomUtil;
import app.core.ResourceLoader;
import app.core.ScreenTransition;
import app.core.SoundPlayer;
import app.core.TextPager;
import app.core.TextStyle;
import app.core.TileMap;

/**
 * The fields are static so that the static helpers (input checks, music, dialog start, game-over
 * entry points) can reach the subsystems without an instance. That means the constructor must run
 * before any of those helpers are called.
 */
public final class Director extends GameState implements TextStyle {

    static PurchaseFlow purchase;               // purchase flow controller
    static SoundPlayer sound;                        // sound player
    static ScrollCamera camera;                      // scroll camera
    static ScriptRunner scriptRunner;                // script runner
    static GameScreen gameScreen;                    // gameplay screen renderer
    static Image[] actorImages; // actor sprite sheets
    static Image coolIcon;                          // "Cool" icon
    static Image powerIcon;                         // power icon
    static Image moneyDigits;                       // money digit sprite sheet
    static Image speedKeyIcon;                      // speed key icon
    private Image mapBackground;
    private Image titleImage;
    private Image portrait;                         // dialog portrait image
    /**
     * The five hit-number images are filled from hitnum1.png to hitnum5.png at the 60% step of
     * loadProgressScreen.
     */
    static Image[] hitNumImages = new Image[5];   // hit number images
    /**
     * Filled at the 50% loading step. unloadSceneImages never clears these, nor hitFrame, keyIcon,
     * listIcon or hpFrame below, so they stay loaded for the whole run.
     */
    static Image[] lineImages = new Image[3];
    static Image hitFrame;
    static Image keyIcon;                           // key icon
    private static Image pointIcon;    // point icon (11x11 cells)
    static Image[] splashImages = new Image[7]; // splash/title screen images
    private static Image logoImage;                 // first startup logo
    private static Image titleLogo;                 // second startup logo
    private static Image dialogFrame;               // dialog box frame
    static Image actor5Image;       // actor 5 sprite sheet
    static Image listIcon;
    /**
     * Loaded lazily by stage loading step 3, only when still null, so it is read from storage
     * once.
     */
    static Image hpFrame;
    static Image[] cgImages = new Image[2];              // CG images
    /**
     * Static, so its value survives across visits to the save screen. The start menu and the logo
     * sound prompt reset it to 0. Values 0 to 7 select slot browsing, save-or-load, load confirm,
     * delete confirm, overwrite confirm, load-or-delete, new-game confirm and save confirm.
     */
    private static int subState; // sub-state of the save slot screen
    /**
     * In the code shown, only resetSession writes this flag, and it writes false.
     */
    public static boolean resetPending;
    /**
     * Runs through 0, 1, 2, 3, 4, 5, 8 and 9, one step per frame. Step 9 sets it back to 0, so the
     * next stage load starts from the beginning.
     */
    private int stateStep;                         // step of the stage loading sequence
    /**
     * Moves forward once per stage load and wraps modulo GameText.tips.length, so tips rotate in
     * order.
     */
    private int tipIndex = 0;                         // index into tips array

    // Key mask that stays accepted while input is locked
    static int inputLock = 0;

    /**
     * Every screen draws through GameState.graphics, which points at this buffer during
     * renderFrame. The buffer is copied to the real Graphics once, at the end of the frame, and it
     * keeps its pixels between frames; several screens rely on that when they draw a background
     * only once.
     */
    private Image backBuffer;                      // off-screen 320x240 render buffer
    private Graphics backGraphics;                  // graphics context for backBuffer
    /**
     * redrawFlag is copied here at the very end of renderFrame. Presentation therefore acts on the
     * value that was set during the previous frame, one frame late.
     */
    private boolean lastRedraw = false;   // whether last frame needs transition redraw
    private boolean redrawFlag = false;   // current frame needs transition redraw

    /**
     * Rows are indexed by GameData.chapter and columns by GameData.getRecordValue(), which has
     * three columns (0 to 2). Each value is the number of usable reel entries. Only 13, 18 and 20
     * appear here, and startRoll fills exactly that many entries.
     */
    private int[][] slotCounts = {              // roll reel item counts per slot type / rank
            {0, 0, 0},
            {18, 18, 18},
            {13, 18, 18},
            {13, 18, 18},
            {13, 18, 20},
            {13, 18, 20},
            {13, 18, 20}
    };

    /**
     * The values that fill reel slots 15 to 19, used only when the count is above 13. They are
     * stored non-negative, so the reel treats them as item ids, not gold.
     */
    private int[][] bonusValues = {          // bonus values per slot type / rank
            {-1, -1, -1},
            {0, 0, 0},
            {-1, 5, 6},
            {-1, 10, 11},
            {-1, 2, 3},
            {-1, 7, 8},
            {-1, 12, 13}
    };

    /**
     * The values that fill reel slots 20 and 21, used only when the count is above 18. In this
     * table that is column 2 of rows 4 to 6.
     */
    private int[][] bonusIds = {                // bonus item IDs per slot type / rank
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, 21},
            {-1, -1, 22},
            {-1, -1, 23}
    };

    /**
     * Layout after startRoll: two wrap entries, then count real entries, then three wrap entries.
     * A negative value means that much gold; a value of zero or more is an item id.
     */
    private int[] rollValues;   // current roll reel contents
    private int rollIndex = 0;                         // current index into rollValues
    private int rollOffset = 0;                        // scroll offset within reel
    private int rollSpeed = 0;                         // current scroll speed
    /**
     * Moves 0 to 1 on a SELECT press, 1 to 2 on a second press, and 2 to 3 once the reel stops. In
     * phase 3 the world map opens after the result popup closes.
     */
    private int rollPhase = 0;                         // phase: 0=start,1=accel,2=decel,3=stop
    /**
     * When this is zero or more, phase 2 keeps spinning until the entry under the highlight has
     * this absolute value. startRoll's caller never sets it; runRollScreen sets it to 0 once, when
     * hintFlags[10] equals 2.
     */
    private int pendingRoll = -1; // forced roll result (-1=none)
    private int menuIndex = 0;                         // selected menu item index
    /**
     * Confirming entry 0, 1 or 2 calls PurchaseFlow.begin with 3, 4 or 1 in the exchange screen
     * (state 20).
     */
    private String[] exchangeMenuItems = {"Trao đổi năng lượng",
            "Trao đổi các yếu tố", "Trao đổi Ngọc"}; // exchange menu items
    /**
     * 0 is the top menu; 1, 2 and 3 are the recipe, buy and sell lists. Multiplying by 10 moves
     * one level deeper (10 for the recipe text, 20 and 30 for quantity), and multiplying again
     * gives the confirm prompts (100, 200, 300). Dividing by 10 or 100 steps back out.
     */
    private int shopState;                         // shop sub-state
    private int shopIndex;                         // shop menu item index
    /**
     * Stays at least 1. Buying has no upper bound here; selling is capped at the owned count. It
     * is reset to 1 after every confirm or cancel.
     */
    private short sellQuantity = 1;                    // quantity for buy/sell transaction
    /**
     * The last entry leaves the shop. Entries 0 to 2 map to shopState 1 to 3.
     */
    private String[] shopMenuItems = {"Tạo ra các yếu tố thành phần",
            "Nhà máy lọc mủ", "Khôi phục lại các Ngọc",
            "Ra khỏi Cửa hàng"};   // shop menu items
    /**
     * Holds the buy-list ids from buildShopStock or the owned-item ids from buildInventoryItems.
     * Each list sets it to null when it is left, so a stale list is never reused.
     */
    private short[] itemIds;    // item IDs for shop display
    private static int filmId = 0;                        // film ID for enterFilm
    /**
     * There are seven x,y pairs, one per chapter index 0 to 6. Index i reads mapPositions[2i] and
     * mapPositions[2i+1]; for example, chapter 3 is at (172, 99).
     */
    private int[] mapPositions = {84, 186, 179, 172, 241, 126, 172, 99, 116, 69,
            186, 56, 248, 52}; // world map icon positions (x,y pairs)
    /**
     * Shared by the world map, which toggles it between 0 and 1, and the reel screen, which cycles
     * it from 0 to 2. The reel sets it back to 0 when it stops, so the map starts from a valid
     * frame.
     */
    private int animFrame; // current animation frame counter
    /**
     * While true, runWorldMap shows only the difficulty choice and returns before normal map input
     * is read.
     */
    private boolean stageMenuOpen;                         // whether the difficulty choice is open
    static String lastText;
    /**
     * Wraps within 0 to 2 to match the three slot boxes.
     */
    private int saveSlot = 0;                         // selected save slot index
    /**
     * Set when the save screen is opened from the title Start entry or after a game over. In that
     * case an occupied slot offers load or delete, and an empty slot offers a new game, instead of
     * save prompts.
     */
    private boolean newGameFlag = false;                    // true = save screen opened for loading/new game
    /**
     * Switches the pause menu between its five main entries and the two toggles for map and sound.
     */
    private boolean settingsOpen = false;                    // whether settings submenu is open
    static boolean gameOver = false;                     // game over flag
    private boolean quitPromptOpen = false;                    // whether quit-to-menu confirmation is showing
    private int loadProgress;                          // loading progress in percent
    /**
     * runStageLoading sets this true and returnToTitle sets it false. While it is true, the help
     * and options screens return to the pause menu (state 9) instead of the title menu (state 5).
     */
    private boolean fromTitle;
    /**
     * Holds the title menu index that opened the info screen: 2 shows options, 3 help and 4
     * credits. The pause menu writes 3 to reach help directly.
     */
    private byte subMenu; // info submenu index
    /**
     * 0 runs the outgoing effect, 1 holds a black frame until scripts move on, 2 runs the incoming
     * effect, and 3 to 7 drive the zoom steps in the presentation code. -1 means no transition.
     */
    public static int transitionState = -1; // screen transition state (-1=none)
    private int exitPrompt = 0; // exit confirmation screen state
    private int saveSlotCode = -6;
    /**
     * Only the length of this array (5) is used, as the wrap bound for the 1-based title menu
     * selection. The visible labels come from the splashImages[3] strip.
     */
    private String[] startMenuItems = {"开始游戏", "游戏设置", "游戏帮助",
            "游戏关于", "退出游戏"}; // start menu items
    /**
     * Counts 0 to 11, so arrowTick / 3 % 3 gives a 0 to 2 pixel arrow bob that changes every three
     * frames.
     */
    private int arrowTick = 0;    // timer for arrow icon animation
    /**
     * Counts 0 to 319. drawBackdrop draws the cloud strip twice, 320 px apart, so wrapping at 320
     * causes no visible jump.
     */
    private int scrollX = 0;      // horizontal scroll position for background
    private int scrollY = 0; // offset for the animated backdrop layer

    static AnimTable menuPanel = new AnimTable();                           // menu panel animation table
    /**
     * Set by startDialog. In the code shown, only ids 53 and 62 trigger an action when their
     * dialog ends. Stage loading resets it to -1.
     */
    private static int dialogId; // current dialog ID
    private static int dialogIndex; // current dialog line index
    /**
     * The value modulo 10 selects the text source (0 means GameText.dialogues). The value divided
     * by 10 selects the layout: 0 is the framed box with a portrait, 1 is centred text on black.
     */
    private static int dialogType; // dialog type index
    private static String[] dialogLines; // dialog line array
    /**
     * Set when the current line's speaker prefix matches a known portrait. Advancing a line clears
     * it, so the next line is parsed again.
     */
    private boolean hasPortrait; // portrait available flag
    private boolean portraitLeft; // portrait should be drawn on left side

    /**
     * Director — game controller / state machine.
     * Allocates all subsystems, loads audio and the startup logos,
     * then delegates rendering to the game-mode switch in renderFrame().
     */
    public Director() {
        // Initialise all subsystems
        purchase = new PurchaseFlow();
        sound = new SoundPlayer();
        camera = new ScrollCamera();
        scriptRunner = new ScriptRunner();
        gameScreen = new GameScreen(this);

        // Load saved data and initial audio
        PurchaseFlow.loadState();
        sound.loadSound(GameText.musicNames[0], true, 1);

        // Create double-buffer for flicker-free rendering
        int height = 240;
        int width = 320;
        // The buffer is 320x240, the coordinate space that every draw call in this class uses.
        backBuffer = Image.createImage(width, height);
        backGraphics = backBuffer.getGraphics();

        // Load startup logo images
        logoImage = ResourceLoader.loadImage("/logo/box.png");
        // Both logos are shown only during state 1. logoImage is set to null once the sound
        // question is answered.
        titleLogo = ResourceLoader.loadImage("/logo/king86.png");

        // Start in logo splash mode
        GameState.state = 1;
    }

    /**
     * Loads any missing actor sprite sheets used by the current stage list.
     */
    private static void loadActorImages() {
        // scriptData is read in pages of GameState.pageSize entries. The first entry of each page
        // indexes actorTypes, whose actorId picks the sprite sheet. Sheets that are already loaded
        // are skipped, so one sheet shared by several pages loads once.
        for (int i = 0; i < GameState.scriptData.length; i += GameState.pageSize) {
            int actorId = GameState.actorTypes[GameState.scriptData[i]].actorId;
            if (actorImages[actorId] == null) {
                actorImages[actorId] = ResourceLoader.loadImage("/m_s_image/Actor" + actorId + ".png");
            }
        }
    }

    /**
     * Unload scene-specific images to free memory between stages.
     * With keepActors the camera releases its images; otherwise the
     * images of all actor animation tables are dropped.
     */
    private void unloadSceneImages(boolean keepActors) {
        // The CG images, the map background, actor sheets from index 10 up and the menu panel
        // image are always dropped. Actor sheets 0 to 9 and splash image 2 (the panel background
        // used by menus and the shop) are kept, because the loading screen loads them only once.
        mapBackground = null;
        cgImages[0] = null;
        cgImages[1] = null;

        // Free actor sprite sheets (indices 10+)
        for (int i = 10; i < actorImages.length; i++) {
            actorImages[i] = null;
        }

        // Free background splash images (except index 2)
        for (int i = 0; i < splashImages.length; i++) {
            if (i != 2) splashImages[i] = null;
        }

        if (keepActors) {
            ScrollCamera.resetSprites();
        } else {
            for (int i = 0; i < GameState.actorTypes.length; i++) {
                GameState.actorTypes[i].image = null;
            }
        }

        menuPanel.image = null;
        TileMap.unloadImages();

        // Clear all projectile slots in the gameplay screen
        GameScreen screen = gameScreen;
        // Setting slot 0 of each projectile to 0 clears them all, so no projectile carries over
        // into the next scene.
        for (int i = 0; i < screen.projectiles.length; i++) {
            screen.projectiles[i][0] = 0;
        }

        // The collector is asked to run right after the references are dropped, so that the next
        // stage's images have room to load.
        System.gc();
    }

    /**
     * Main game/UI loop, about 80 ms per frame.
     */
    public final void runLoop() {
        // The loop runs while state is above 0. Setting state to 0 (title Exit, or exit prompt) or
        // -1 ends it, stops the sound and destroys the MIDlet.
        Thread.yield();
        while (GameState.state > 0) {
            Thread.yield();

            // clearInput sets frameWait, and it counts down once per frame here.
            if (GameState.frameWait > 0) {
                GameState.frameWait--;
            }

            // The timestamp is taken before repaint, and serviceRepaints blocks until painting
            // finishes. The wait that follows therefore measures the whole frame, painting
            // included.
            lastFrameTime = System.currentTimeMillis();
            ((Canvas) cMIDlet.canvas).repaint();
            ((Canvas) cMIDlet.canvas).serviceRepaints();

            long elapsed;
            // The thread yields while between 1 and 79 ms have passed since the timestamp, which
            // holds the frame rate near 12.5 frames per second.
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - lastFrameTime) < 80L
                    && elapsed > 0L);
        }

        // Game over — stop sound and destroy
        sound.stop();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Render a single frame. Handles logo splash, title menu, gameplay,
     * and all shop/dialog screens. Uses a double-buffer with
     * transition effects.
     */
    public final void renderFrame(Graphics graphics) {
        // Only bits that are down now and were not down last frame survive. For example, held
        // 0x404 (up) and current 0x404 | 0x8000 give a pressedDelta of 0x8000, so a held key fires
        // just once.
        GameState.pressedDelta = ~GameState.keysHeld & GameState.keysCurrent;
        GameState.keysHeld = GameState.keysCurrent;
        GameState.graphics = graphics;  // save the original external graphics
        // From here on, every screen draws into backBuffer. The real Graphics passed in is used
        // only by the final present step.
        GameState.graphics = backGraphics; // swap in back buffer

        try {
            // While paused, nothing else updates. Any key press is taken by keyToMask, which
            // clears paused and returns mask 0, so that press never reaches the game.
            if (GameState.paused) {
                ScreenTransition.fillScreen(GameState.graphics, 0);
                int textWidth = TextStyle.font.stringWidth("Ấn phím bất kỳ") + 40;
                // The shift binds after the subtraction, so this is (320 - textWidth) / 2. A 100
                // px wide line starts at x 110.
                int textX = 320 - textWidth >> 1;
                GameState.graphics.setColor(0xffffff);
                GameState.graphics.drawLine(textX, 120, textX + textWidth, 120);
                String msg1 = "Tạm dừng";
                TextPager.drawOutlinedText(GameState.graphics, msg1, -1, 120 - lineHeight - 2, 0xffffff, 0xba0012, 20);
                String msg2 = "Ấn phím bất kỳ";
                TextPager.drawOutlinedText(GameState.graphics, msg2, -1, 122, 0xffffff, 0xba0012, 20);
                ScreenTransition.drawImageAnchored(graphics, backBuffer, 0, 0, 20);
                // A release during the frame wipes every current key bit, so a key cannot stay
                // latched on. The same cleanup runs on each early return and at the end of the
                // frame.
                if (GameState.keyReleased != 0) GameState.keysCurrent = 0;
                GameState.keyReleased = 0;
                // Setting graphics to null after the frame means nothing can draw through
                // GameState.graphics outside renderFrame.
                GameState.graphics = null;
                return;
            }

            // When the purchase flow draws the frame itself, the state switch and the transition
            // presentation are skipped for that frame.
            if (PurchaseFlow.update()) {
                ScreenTransition.drawImageAnchored(graphics, backBuffer, 0, 0, 20);
                if (GameState.keyReleased != 0) GameState.keysCurrent = 0;
                GameState.keyReleased = 0;
                GameState.graphics = null;
                return;
            }
            switch (GameState.state) {

                case 1: {
                    Director self = this;
                    // At 80 ms per frame, each logo shows for about 1.6 s: timer values 1 to 19
                    // show the first logo, 20 to 39 the second, and 40 on show the sound question.
                    if (++GameState.stateTimer < 20) {
                        GameState.graphics.setColor(0xffffff);
                        GameState.graphics.fillRect(0, 0, 320, 240);
                        if (logoImage != null) {
                            GameState.graphics.drawImage(logoImage, 160, 120, 3);
                        }
                    } else if (GameState.stateTimer < 40) {
                        GameState.graphics.setColor(0xffffff);
                        GameState.graphics.fillRect(0, 0, 320, 240);
                        if (titleLogo != null) {
                            GameState.graphics.drawImage(titleLogo, 160, 120, 3);
                        }
                    } else {
                        // Sound on/off selector
                        ScreenTransition.fillScreen(GameState.graphics, 0);
                        String sndMsg = "Mở âm thanh?";
                        TextPager.drawOutlinedText(GameState.graphics, sndMsg, -1, 192, 0xffe45f, 0, 20);
                        TextPager.drawFooter(GameState.graphics, "Đồng ý", "Không");

                        // Mask 0x8000 comes from key code -6 and 0x10000 from -7 in keyToMask;
                        // they are the left and right soft keys of the footer. Either answer leads
                        // to state 6, loading all splash images and the menu panel that the
                        // loading backdrop needs.
                        if ((GameState.pressedDelta & 0x8000) != 0) {
                            sound.play("sound1", false, 1);
                            GameState.soundOn = true;
                            self.saveSlotCode = -5;
                            logoImage = null;
                            System.gc();
                            GameState.stateTimer = 0;
                            subState = 0;
                            GameState.state = 6;
                            for (int i = 0; i < splashImages.length; i++) {
                                splashImages[i] = ResourceLoader.loadImage("/UI/splash" + i + ".png");
                            }
                            // Animation -2 is read from /anim/-2.anim into the static menuPanel
                            // table. Its image is attached separately on the next line.
                            self.loadAnimation(-2, menuPanel);
                            menuPanel.image = ResourceLoader.loadImage("/UI/menu.png");
                        } else if ((GameState.pressedDelta & 0x10000) != 0) {
                            GameState.soundOn = false;
                            self.saveSlotCode = -5;
                            logoImage = null;
                            System.gc();
                            GameState.stateTimer = 0;
                            subState = 0;
                            GameState.state = 6;
                            for (int i = 0; i < splashImages.length; i++) {
                                splashImages[i] = ResourceLoader.loadImage("/UI/splash" + i + ".png");
                            }
                            self.loadAnimation(-2, menuPanel);
                            menuPanel.image = ResourceLoader.loadImage("/UI/menu.png");
                        }
                    }

                    if (RandomUtil.everyNthCall(2)) {
                        self.saveSlotCode++;
                    }
                    break;
                }

                case 2:
                    runStageLoading();
                    break;

                case 4: {
                    // The film state only logs the id and draws nothing new. It lasts until some
                    // other code changes GameState.state.
                    System.out.println("FilmID = " + filmId);
                    break;
                }

                case 5:
                    runStartMenu();
                    break;

                case 6:
                    loadProgressScreen();
                    break;

                case 7: {
                    // Active gameplay: transitions, dialogs, queued messages
                    Director self = this;
                    // The checks run in priority order: inDialog, then a running transition, then
                    // the dialog box, then queued messages, the detail page, the flash, and
                    // finally the normal tick. Only one of them runs per frame.
                    if (GameState.inDialog) {
                        self.loadSplashScreen();
                    } else if (transitionState >= 0) {
                        // Screen transition in progress
                        if (transitionState == 0) {
                            // stepEffect returns false when the effect has finished. That moves
                            // transitionState from 0 to 1.
                            if (!ScreenTransition.stepEffect(GameState.graphics)) {
                                transitionState = 1;
                            }
                        } else if (transitionState == 1) {
                            // State 1 (and 5 below) keeps objects updating but overwrites the
                            // picture with black. flushPending lets scripts move the transition
                            // on.
                            camera.updateObjects();
                            camera.renderScene();
                            ScreenTransition.fillScreen(GameState.graphics, 0);
                            scriptRunner.flushPending();
                        } else if (transitionState == 2) {
                            TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                            camera.renderScene();
                            if (!ScreenTransition.stepEffect(GameState.graphics)) {
                                transitionState = -1;
                            }
                        } else if (transitionState == 3) {
                            TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                            camera.renderScene();
                        } else if (transitionState != 4) {
                            if (transitionState == 5) {
                                camera.updateObjects();
                                camera.renderScene();
                                ScreenTransition.fillScreen(GameState.graphics, 0);
                                scriptRunner.flushPending();
                            } else if (transitionState == 6) {
                                TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                                camera.renderScene();
                            } else if (transitionState == 7) {
                            }
                        }
                    } else if (GameState.dialogActive) {
                        // Dialog is showing
                        TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                        camera.renderScene();
                        self.runDialogBox();
                    } else if (gameScreen.hasPendingMessage) {
                        // Keep the gameplay background and draw the queued message.
                        TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                        camera.renderScene();
                        gameScreen.showQueuedMessage();
                    } else if (gameScreen.detailVisible) {
                        // Keep the gameplay background and draw the detail page.
                        TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                        camera.renderScene();
                        gameScreen.drawDetailPage();
                    } else if (gameScreen.updateFlash()) {
                        camera.updateObjects();
                        camera.renderScene();
                    } else {
                        // Normal gameplay tick
                        scriptRunner.flushPending();
                        camera.updateObjects();
                        scriptRunner.update();
                        TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                        camera.renderScene();
                    }
                    break;
                }

                case 8: {
                    // Sound question over the title backdrop
                    Director self = this;
                    // Same question as the first-launch prompt, drawn over the animated-free title
                    // backdrop. Answering goes to the loading screen (state 6).
                    self.drawBackdrop(false);
                    String menuMsg = "Mở âm thanh?";
                    TextPager.drawOutlinedText(GameState.graphics, menuMsg, -1, 187 + (26 - lineHeight >> 1), 0xffe45f, 0, 20);
                    TextPager.drawFooter(GameState.graphics, "Đồng ý", "Không");
                    if ((GameState.pressedDelta & 0x8000) != 0) {
                        GameState.state = 6;
                        GameState.soundOn = true;
                        playStageMusic(0);
                    } else if ((GameState.pressedDelta & 0x10000) != 0) {
                        GameState.state = 6;
                        GameState.soundOn = false;
                    }
                    break;
                }

                case 9: {
                    Director self = this;
                    // The background is drawn only on the frame where stateTimer is 0. Later
                    // frames draw the menu over it, and the kept back buffer holds it. Any
                    // navigation resets stateTimer to 0 so that the old menu is painted over.
                    if (GameState.stateTimer == 0) {
                        if (!gameOver) {
                            ScreenTransition.drawImageUnclipped(GameState.graphics, TileMap.layers[2], 0, 0);
                        } else {
                            TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
                            camera.renderScene();
                            String gameOverMsg = "Kết thúc game";
                            TextPager.drawOutlinedText(GameState.graphics, gameOverMsg, -1, 120, 0, 0xffffff, 20);
                            // Stages 303 and 704 get a retry-or-skip footer. On other stages, game
                            // over offers leaving or continuing from a save.
                            if (GameState.stageId == 303 || GameState.stageId == 704) {
                                TextPager.drawFooter(GameState.graphics, "Chơi lại", "Bỏ qua bước này");
                            } else {
                                TextPager.drawFooter(GameState.graphics, "Thoát", "Tiếp tục chơi");
                            }
                        }
                        GameState.stateTimer++;
                    }
                    if (!gameOver) {
                        if (self.quitPromptOpen) {
                            ScreenTransition.fillScreen(GameState.graphics, 0);
                            String exitConfirmMsg = "Quay lại Menu chính?";
                            TextPager.drawOutlinedText(GameState.graphics, exitConfirmMsg, -1,
                                    240 - lineHeight >> 1, 0xff0000, 0xffffff, 20);
                            TextPager.drawFooter(GameState.graphics, "Đồng ý", "Không");
                            // 32768 is the left soft key and 65536 the right soft key (see
                            // keyToMask).
                            if (isKeyPressed(32768)) {
                                self.quitPromptOpen = false;
                                self.returnToTitle();
                            } else if (isKeyPressed(65536)) {
                                self.quitPromptOpen = false;
                                GameState.stateTimer = 0;
                            }
                        } else {
                            String[] menuItems;
                            if (!self.settingsOpen) {
                                // Index 0 opens the exchange screen, 1 resumes, 2 opens the
                                // settings toggles, 3 help and 4 the quit confirmation.
                                menuItems = new String[]{"SMS", "Tiếp tục chơi", "Lựa chọn",
                                        "Trợ giúp", "Quay lại Menu chính"};
                            } else {
                                menuItems = new String[]{"Bản đồ", "Âm thanh"};
                                menuItems[0] = gameScreen.miniMapEnabled ? "Bản đồ: Mở" : "Bản đồ: Đóng";
                                menuItems[1] = GameState.soundOn ? "Âm thanh: Mở" : "Âm thanh: Đóng";
                            }
                            self.drawMenuList(menuItems, GameState.menuSel, true, true);
                            self.drawActionIcons(true, false);
                            if (isUpPressed(true)) {
                                GameState.menuSel--;
                                if (GameState.menuSel < 0) {
                                    GameState.menuSel = menuItems.length - 1;
                                }
                                GameState.stateTimer = 0;
                            }
                            if (isDownPressed(true)) {
                                GameState.menuSel++;
                                if (GameState.menuSel >= menuItems.length) {
                                    GameState.menuSel = 0;
                                }
                                GameState.stateTimer = 0;
                            }
                            // 49184 is 0x8000 | 0x4020: the left soft key, fire (code -5) or key 5
                            // all confirm.
                            if (isKeyPressed(49184)) {
                                if (!self.settingsOpen) {
                                    switch (GameState.menuSel) {
                                        case 0:
                                            GameState.state = 20;
                                            break;
                                        case 1:
                                            // Resuming sets TileMap.unloaded back to false and
                                            // restarts the stage music, or stops it when sound is
                                            // off.
                                            GameState.state = 7;
                                            GameState.stateTimer = 0;
                                            TileMap.unloaded = false;
                                            playStageMusic(1);
                                            break;
                                        case 2:
                                            self.settingsOpen = true;
                                            GameState.menuSel = 0;
                                            break;
                                        case 3:
                                            GameState.state = 11;
                                            self.subMenu = 3;
                                            break;
                                        case 4:
                                            self.quitPromptOpen = true;
                                            break;
                                    }
                                } else {
                                    switch (GameState.menuSel) {
                                        case 0:
                                            // These toggles flip flags only. The music follows the
                                            // sound flag when gameplay resumes and
                                            // playStageMusic(1) runs.
                                            gameScreen.miniMapEnabled = !gameScreen.miniMapEnabled;
                                            break;
                                        case 1:
                                            GameState.soundOn = !GameState.soundOn;
                                            break;
                                    }
                                }
                                GameState.stateTimer = 0;
                            } else if (isKeyPressed(65536)) {
                                if (self.settingsOpen) {
                                    self.settingsOpen = false;
                                    GameState.menuSel = 0;
                                } else {
                                    GameState.state = 7;
                                    GameState.stateTimer = 0;
                                    TileMap.unloaded = false;
                                    playStageMusic(1);
                                }
                            }
                        }
                    } else if (GameState.stageId == 303 || GameState.stageId == 704) {
                        if (isKeyPressed(65536)) {
                            GameData.heal(0, GameData.getMaxHp(0));
                            GameData.restoreMp(0, GameData.getMaxMp(0));
                            ScriptRunner.openGate(++GameState.stageId, 1);
                        } else if (isKeyPressed(32768)) {
                            GameData.heal(0, GameData.getMaxHp(0));
                            GameData.restoreMp(0, GameData.getMaxMp(0));
                            GameState.state = 2;
                        }
                    } else {
                        // The right soft key goes to the title. If the chosen slot has data, it
                        // then opens the save screen in load mode, with returnToMenu recording
                        // state 5 to come back to. The left soft key just goes to the title.
                        if (isKeyPressed(65536)) {
                            self.returnToTitle();
                            if (GameData.loadSlotInfo(self.saveSlot)) {
                                self.newGameFlag = true;
                                returnToMenu();
                            }
                        } else if (isKeyPressed(32768)) {
                            self.returnToTitle();
                        }
                    }
                    break;
                }

                case 11: {
                    // Options/help/about screens
                    Director self = this;
                    // Back returns to the title menu when fromTitle is false, and to the pause
                    // menu (redrawn, since stateTimer is 0) when it is true. The list page is
                    // reset so that help opens on page 1 next time.
                    if ((GameState.pressedDelta & 0x10000) != 0) {
                        if (!self.fromTitle) {
                            GameState.state = 5;
                        } else {
                            GameState.stateTimer = 0;
                            GameState.state = 9;
                        }
                        TextPager.resetListPage();
                    } else if (self.subMenu == 2) {
                        ScreenTransition.fillScreen(GameState.graphics, 0);
                        String titleL = "< Lựa chọn >";
                        TextPager.drawOutlinedText(GameState.graphics, titleL, -1, 30 - lineHeight >> 1, 0xedffa4, 0x693752, 20);
                        String soundText = GameState.soundOn ? "Âm thanh: Mở" : "Âm thanh: Tắt";
                        TextPager.drawOutlinedText(GameState.graphics, soundText, 320 - TextStyle.font.stringWidth(soundText) >> 1, 120,
                                0, 0xffffff, 20);
                        TextPager.drawFooter(GameState.graphics, "Thay đổi", "Quay lại");
                        if (isKeyPressed(49184)) {
                            GameState.soundOn = !GameState.soundOn;
                            // Toggling replays or stops the menu music at once, so the change can
                            // be heard.
                            playStageMusic(0);
                        }
                    } else if (self.subMenu == 4) {
                        TextPager.drawPagedList(GameState.graphics, GameText.credits, 160, 30, 240, null, null);
                        String titleI = "< Thông tin >";
                        TextPager.drawOutlinedText(GameState.graphics, titleI, -1, 30 - lineHeight >> 1, 0xedffa4, 0x693752, 20);
                        // 5140 is up (0x404) with left (0x1010), and 10560 is down (0x900) with
                        // right (0x2040), so both axes page through the list.
                        if (isKeyPressed(5140)) TextPager.previousListPage();
                        if (isKeyPressed(10560)) TextPager.nextListPage();
                    } else if (self.subMenu == 3) {
                        TextPager.drawPagedList(GameState.graphics, GameText.helpLines, 160, 30, 240, null, null);
                        String titleH = "< Trợ giúp >";
                        TextPager.drawOutlinedText(GameState.graphics, titleH, -1, 30 - lineHeight >> 1, 0xedffa4, 0x693752, 20);
                        if (isKeyPressed(5140)) TextPager.previousListPage();
                        if (isKeyPressed(10560)) TextPager.nextListPage();
                    }
                    break;
                }

                case 14: {
                    Director self = this;
                    // The pause snapshot layer is redrawn each frame as the shop background. Each
                    // sub-screen then draws its own panel over it.
                    ScreenTransition.drawImageUnclipped(GameState.graphics, TileMap.layers[2], 0, 0);

                    // Shop sub-screens
                    switch (self.shopState) {
                        case 0: {
                            String[] shopItems = self.shopMenuItems;
                            self.drawMenuList(shopItems, self.shopIndex, true, true);
                            if (isKeyPressed(49184)) {
                                // Confirming the last entry leaves the shop. The break leaves only
                                // the inner switch, and the outer break follows.
                                if (self.shopIndex == shopItems.length - 1) {
                                    GameState.state = 7;
                                    break;
                                }
                                // shopIndex 0, 1 and 2 become states 1 (recipes), 2 (buy) and 3
                                // (sell). The buy and sell lists are built here, once, on entry.
                                self.shopState = self.shopIndex + 1;
                                switch (self.shopState) {
                                    case 2:
                                        self.buildShopStock();
                                        break;
                                    case 3:
                                        self.buildInventoryItems();
                                        break;
                                }
                            } else if (isKeyPressed(65536)) {
                                GameState.state = 7;
                            } else if (isKeyPressed(5140)) {
                                self.shopIndex--;
                                if (self.shopIndex < 0) {
                                    self.shopIndex = shopItems.length - 1;
                                }
                            } else if (isKeyPressed(10560)) {
                                self.shopIndex++;
                                if (self.shopIndex >= shopItems.length) {
                                    self.shopIndex = 0;
                                }
                            }
                            break;
                        }

                        case 1: {
                            int top = 16, left = 72;
                            ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], left, top);
                            self.drawActionIcons(true, true);

                            // Recipe name area
                            ScreenTransition.drawNestedFrames(GameState.graphics, left + 17, top + 72, 140, 24, new int[]{0x414975, 0x7dbab4});

                            gameScreen.drawSpriteAt(0, 0, 35);
                            ScreenTransition.drawDigits(GameState.graphics, moneyDigits, GameData.gold, left + 92, top + 192, 7, 7, 2);

                            // Rank icon based on the recipe flags
                            int resultId = gameScreen.getScrollIndex();
                            resultId = GameData.getRecipeResult(resultId);
                            int recipeRank = GameData.getItemFlags(resultId);
                            if ((recipeRank & 0x80) != 0) {
                                gameScreen.drawSpriteAt(65, 42, 29);
                            } else if ((recipeRank & 0x100) != 0) {
                                gameScreen.drawSpriteAt(65, 42, 30);
                            } else if ((recipeRank & 0x200) != 0) {
                                gameScreen.drawSpriteAt(65, 42, 31);
                            } else if ((recipeRank & 0x400) != 0) {
                                gameScreen.drawSpriteAt(65, 42, 32);
                            }

                            gameScreen.drawSkillList(GameState.graphics, GameData.getRecipeCount(), left + 15, top + 97, 145, 78);
                            gameScreen.drawScrollingLabel(GameData.getRecipeName(gameScreen.getScrollIndex()),
                                    left + 17 + 2, top + 72, 136, 24, 0x46314f);

                            if (isKeyPressed(65536)) {
                                // Return to shop
                                self.itemIds = null;
                                self.shopState = 0;
                                gameScreen.resetScroll();
                                gameScreen.textScrollState = 0;
                                gameScreen.textScrollOffset = 0;
                                TextPager.clearPages(false);
                            } else if (isKeyPressed(49184)) {
                                // Confirm moves 1 to 10, the recipe description page.
                                self.shopState *= 10;
                                TextPager.clearPages(false);
                            } else if (isKeyPressed(1028)) {
                                // 1028 is up (0x404) and 2304 is down (0x900). Each scroll clears
                                // the text pager so the description is paged again for the new
                                // selection.
                                gameScreen.requestScrollUp();
                                TextPager.clearPages(false);
                            } else if (isKeyPressed(2304)) {
                                gameScreen.requestScrollDown();
                                TextPager.clearPages(false);
                            }
                            break;
                        }

                        case 2: {
                            self.drawBuyList(72, 16);

                            if (isKeyPressed(65536)) {
                                self.itemIds = null;
                                self.shopState = 0;
                                gameScreen.resetScroll();
                                TextPager.clearPages(false);
                            } else if (isKeyPressed(49184)) {
                                // Buy confirm moves 2 to 20, the quantity panel.
                                self.shopState *= 10;
                            } else if (isKeyPressed(1028)) {
                                gameScreen.requestScrollUp();
                                TextPager.clearPages(false);
                            } else if (isKeyPressed(2304)) {
                                gameScreen.requestScrollDown();
                                TextPager.clearPages(false);
                            }
                            break;
                        }

                        case 3: {
                            self.drawSellList(72, 16);
                            if (isKeyPressed(65536)) {
                                self.itemIds = null;
                                self.shopState = 0;
                                gameScreen.resetScroll();
                                TextPager.clearPages(false);
                            } else if (isKeyPressed(49184)) {
                                // Sell confirm moves 3 to 30 only when the owned list is
                                // non-empty, because later steps index itemIds.
                                if (self.itemIds != null && self.itemIds.length > 0) {
                                    self.shopState *= 10;
                                }
                            } else if (isKeyPressed(1028)) {
                                gameScreen.requestScrollUp();
                                TextPager.clearPages(false);
                            } else if (isKeyPressed(2304)) {
                                gameScreen.requestScrollDown();
                                TextPager.clearPages(false);
                            }
                            break;
                        }

                        case 10: {
                            ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], 72, 16);
                            self.drawActionIcons(true, true);
                            gameScreen.drawSpriteAt(0, 0, 80);
                            gameScreen.drawSpriteAt(0, 0, 81);
                            ScreenTransition.drawDigits(GameState.graphics, moneyDigits, GameData.gold, 164, 208, 7, 7, 2);
                            String cName = GameData.describeRecipe(gameScreen.getScrollIndex());
                            TextPager.drawPagedText(GameState.graphics, cName, 0xffff00, 89, 50, 141, 137);
                            // The first confirm reveals the whole page. Once the page is revealed
                            // and there are no more pages, back returns to 1 and confirm goes to
                            // 100, the craft prompt.
                            if (isKeyPressed(49184) && !TextPager.isPageRevealed()) {
                                TextPager.revealPage();
                            } else {
                                if (!TextPager.nextPage()) {
                                    if (isKeyPressed(65536)) {
                                        self.shopState /= 10;
                                        TextPager.clearPages(false);
                                    } else if (isKeyPressed(49184)) {
                                        self.shopState *= 10;
                                        TextPager.clearPages(false);
                                    }
                                }
                            }
                            break;
                        }

                        // Quantity states share the list drawing with their parent list.
                        // drawQuantityPanel handles the input and moves shopState.
                        case 20:
                            self.drawBuyList(72, 16);
                            self.drawQuantityPanel(0);
                            break;

                        case 30:
                            self.drawSellList(72, 16);
                            self.drawQuantityPanel(1);
                            break;

                        case 100: {
                            ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], 72, 16);
                            self.drawActionIcons(true, true);

                            // After a craft attempt, the result notice is shown. While
                            // GameState.dialogActive is set, the popup is drawn instead of the
                            // prompt, and closing it returns from 100 to 1.
                            if (GameState.dialogActive) {
                                if (gameScreen.drawInfoPopup(176)) {
                                    self.shopState /= 100;
                                }
                                break;
                            }

                            int choice = gameScreen.drawConfirmDialog("Tạo ra các yếu tố thành phần?",
                                    "Đồng ý", "Không");
                            // Choice 1 tries the craft and shows a success or failure notice.
                            // Choice 2 steps back to the recipe list.
                            if (choice == 1) {
                                if (GameData.craftRecipe(gameScreen.getScrollIndex())) {
                                    gameScreen.showNotice("Thành công.");
                                } else {
                                    gameScreen.showNotice("Thất bại, không đủ nguyên liệu");
                                }
                                TextPager.clearPages(false);
                            } else if (choice == 2) {
                                self.shopState /= 100;
                                TextPager.clearPages(false);
                            }
                            break;
                        }

                        case 200:
                            self.drawBuyList(72, 16);
                            self.handleShopAction(0);
                            break;

                        case 300:
                            self.drawSellList(72, 16);
                            self.handleShopAction(1);
                            break;
                    }
                    break;
                }

                case 16: {
                    ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[1], 0, 0);
                    // drawScrollIntro returns true when the scrolling text has finished; control
                    // then goes back to the state saved in returnState. The right soft key jumps
                    // to the end.
                    if (TextPager.drawScrollIntro(GameState.graphics)) {
                        GameState.state = GameState.returnState;
                    } else if (isKeyPressed(65536)) {
                        TextPager.finishScroll();
                    }
                    break;
                }

                case 17: {
                    // In-game menu panels
                    ScreenTransition.drawImageUnclipped(GameState.graphics, TileMap.layers[2], 0, 0);

                    // The panel is chosen from subChoice. Values 20 and 30 are the deeper levels
                    // of 2 and 3 (times 10), and 200 is the equip list below 2. They reuse the
                    // parent panel.
                    switch (GameState.subChoice) {
                        case 0:
                            gameScreen.drawStatsPanel(72, 16);
                            break;
                        case 1:
                            gameScreen.drawSelectionPanel(72, 16);
                            break;
                        case 2:
                        case 20:
                            gameScreen.drawItemInfo(72, 16);
                            break;
                        case 3:
                        case 30:
                            gameScreen.drawBagPanel(72, 16);
                            break;
                        case 4:
                            gameScreen.drawSkillPanel(72, 16);
                            break;
                        case 5:
                            gameScreen.drawQuestPanel(72, 16);
                            break;
                        case 200:
                            gameScreen.drawEquipListPanel(72, 16);
                            break;
                    }

                    // A queued message takes input for the frame, so the panel below is drawn but
                    // gets no keys.
                    if (gameScreen.hasPendingMessage) {
                        gameScreen.showQueuedMessage();
                    } else {
                        scriptRunner.flushPending();

                        switch (GameState.subChoice) {
                            case 0:
                                gameScreen.handleMainMenuInput();
                                break;

                            case 1: {
                                if (isKeyPressed(65536)) {
                                    GameState.subChoice = 0;
                                }
                                break;
                            }

                            case 2:
                            case 20:
                                gameScreen.drawDetailMenu();
                                break;

                            case 3: {
                                GameScreen screen = gameScreen;
                                if (isKeyPressed(65536)) {
                                    TextPager.clearPages(false);
                                    screen.resetScroll();
                                    GameState.subChoice = 0;
                                } else if (isKeyPressed(0x8000 | 0x4020)) {
                                    if (screen.currentTab == 1 && GameData.getBuffCount() > 0) {
                                        TextPager.clearPages(false);
                                        GameState.subChoice *= 10;
                                    }
                                } else if (isKeyPressed(1028)) {
                                    TextPager.clearPages(false);
                                    screen.requestScrollUp();
                                } else if (isKeyPressed(2304)) {
                                    TextPager.clearPages(false);
                                    screen.requestScrollDown();
                                } else if (isKeyPressed(4112)) {
                                    if (screen.currentTab > 0) {
                                        screen.currentTab--;
                                    }
                                    TextPager.clearPages(false);
                                    screen.resetScroll();
                                } else if (isKeyPressed(8256)) {
                                    if (screen.currentTab < 2) {
                                        screen.currentTab++;
                                    }
                                    TextPager.clearPages(false);
                                    screen.resetScroll();
                                }
                                break;
                            }

                            case 4:
                                gameScreen.handleSkillInput();
                                break;

                            case 5: {
                                GameScreen screen = gameScreen;
                                if (isKeyPressed(65536)) {
                                    TextPager.clearPages(false);
                                    screen.resetScroll();
                                    GameState.subChoice = 0;
                                }
                                break;
                            }

                            case 200: {
                                GameScreen screen = gameScreen;
                                if (isKeyPressed(65536)) {
                                    TextPager.clearPages(false);
                                    screen.resetScroll();
                                    GameState.subChoice /= 100;
                                } else if (isKeyPressed(0x8000 | 0x4020)) {
                                    // The highlighted list entry is equipped into the selected
                                    // slot. The dominant element is picked again, and subChoice
                                    // goes from 200 back to 2.
                                    GameData.equipItem(screen.selectedSlot,
                                            screen.getScrollIndex());
                                    screen.pickDominantElement();
                                    TextPager.clearPages(false);
                                    screen.resetScroll();
                                    GameState.subChoice /= 100;
                                } else if (isKeyPressed(1028)) {
                                    TextPager.clearPages(false);
                                    screen.requestScrollUp();
                                } else if (isKeyPressed(2304)) {
                                    TextPager.clearPages(false);
                                    screen.requestScrollDown();
                                }
                                break;
                            }
                        }
                    }
                    break;
                }

                case 18:
                    runSaveSlotsScreen();
                    break;

                case 19:
                    runWorldMap();
                    break;

                case 20: {
                    Director self = this;
                    ScreenTransition.drawImageUnclipped(GameState.graphics, TileMap.layers[2], 0, 0);
                    String[] items = self.exchangeMenuItems;
                    // Draw exchange menu items
                    self.drawMenuList(items, self.menuIndex, true, true);

                    // Navigate menu
                    if (isUpPressed(true)) {
                        self.menuIndex--;
                        if (self.menuIndex < 0) {
                            self.menuIndex = items.length - 1;
                        }
                    }
                    if (isDownPressed(true)) {
                        self.menuIndex++;
                        if (self.menuIndex >= items.length) {
                            self.menuIndex = 0;
                        }
                    }

                    // Each exchange entry starts a purchase flow with its own code. The flow then
                    // takes over the frame through PurchaseFlow.update.
                    if (isKeyPressed(49184)) {
                        switch (self.menuIndex) {
                            case 0:
                                PurchaseFlow.begin(3);
                                break;
                            case 1:
                                PurchaseFlow.begin(4);
                                break;
                            case 2:
                                PurchaseFlow.begin(1);
                                break;
                        }
                    } else if (isKeyPressed(65536)) {
                        // Back returns to the pause menu and resets this menu to its first entry.
                        GameState.state = 9;
                        self.menuIndex = 0;
                    }
                    break;
                }

                case 50: {
                    Director self = this;
                    ScreenTransition.drawImageUnclipped(GameState.graphics, TileMap.layers[2], 0, 0);
                    ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], 72, 16);

                    // Draw stats panel background
                    GameState.graphics.setColor(0x689068);
                    GameState.graphics.fillRect(92, 56, 136, 89);
                    GameState.graphics.setColor(0x547454);
                    GameState.graphics.fillRect(97, 79, 126, 4);
                    GameState.graphics.fillRect(97, 108, 126, 4);
                    GameState.graphics.fillRect(97, 138, 126, 4);

                    // Draw completion time
                    int totalSeconds = (int) (GameData.clearTime / 20L);
                    int hours = totalSeconds / 3600;
                    int minutes = (totalSeconds -= hours * 3600) / 60;
                    int seconds = totalSeconds - minutes * 60;

                    // Each time field is drawn as two single digits (tens, then units), so values
                    // below 10 still show a leading zero.
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, hours / 10, 141, 66, 7, 7, 0);
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, hours % 10, 148, 66, 7, 7, 0);
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, minutes / 10, 160, 66, 7, 7, 0);
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, minutes % 10, 167, 66, 7, 7, 0);
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, seconds / 10, 179, 66, 7, 7, 0);
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, seconds % 10, 186, 66, 7, 7, 0);
                    // Colons between time segments
                    ScreenTransition.drawClipped(GameState.graphics, moneyDigits, 154, 66, 7, 7, 77, 0);
                    ScreenTransition.drawClipped(GameState.graphics, moneyDigits, 173, 66, 7, 7, 77, 0);

                    // Draw combo count
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, GameData.maxCombo, 168, 96, 7, 7, 2);
                    // Draw lowest HP
                    ScreenTransition.drawDigits(GameState.graphics, moneyDigits, GameData.damageTaken, 168, 125, 7, 7, 2);

                    self.drawActionIcons(true, false);

                    // Draw rank images based on performance
                    gameScreen.drawSpriteAt(0, 0, 61);
                    // Each rank is added to base sprite 62 (and 65 for the overall rank), so rank
                    // 0 draws 62 and rank 2 draws 64.
                    gameScreen.drawSpriteAt(0, 40, 62 + GameData.getTimeRank());  // time rank
                    gameScreen.drawSpriteAt(0, 68, 62 + GameData.getComboRank());  // combo rank
                    gameScreen.drawSpriteAt(0, 97, 62 + GameData.getHpRank());  // HP rank
                    gameScreen.drawSpriteAt(0, 0, 65 + GameData.getStatRank()); // overall rank

                    // Store the rank, start the roll and reset performance data
                    if (isKeyPressed(49184)) {
                        // The stat rank is stored before startRoll runs, and startRoll reads
                        // GameData.getRecordValue() to choose its reel column. The performance
                        // fields are then set to -1.
                        GameData.setRecordValue(GameData.getStatRank());
                        self.startRoll();
                        GameData.clearTime = -1L;
                        GameData.maxCombo = -1;
                        GameData.damageTaken = -1;
                    }
                    break;
                }

                case 51:
                    runRollScreen();
                    break;

                case 100: {
                    // Exit confirmation screen
                    Director self = this;
                    ScreenTransition.fillScreen(GameState.graphics, 0);
                    GameState.graphics.drawImage(logoImage, 0, 0, 20);
                    // Exit prompt 0 asks for confirmation: the left soft key moves to the farewell
                    // page, and the right soft key returns to the title menu. On page 1 the state
                    // becomes -1 or 0, and either value ends runLoop.
                    switch (self.exitPrompt) {
                        case 0: {
                            String exitMsg = "Thoát?";
                            TextPager.drawOutlinedText(GameState.graphics, exitMsg, -1, 240 - lineHeight >> 1, 0xffffff, 0, 20);
                            TextPager.drawFooter(GameState.graphics, "Đồng ý", "Không");
                            if (isKeyPressed(32768)) {
                                self.exitPrompt = 1;
                            } else if (isKeyPressed(65536)) {
                                GameState.state = 5;
                                logoImage = null;
                                System.gc();
                            }
                            break;
                        }
                        case 1: {
                            GameState.graphics.drawImage(logoImage, 0, 0, 20);
                            String moreGames = "更多精彩游戏";
                            TextPager.drawOutlinedText(GameState.graphics, moreGames, -1, (240 - lineHeight >> 1) - lineHeight, 0xffffff, 0, 20);
                            String hall = "尽在游戏频道";
                            TextPager.drawOutlinedText(GameState.graphics, hall, -1, 240 - lineHeight >> 1, 0xffffff, 0, 20);
                            String wapUrl = "wap.games.example";
                            TextPager.drawOutlinedText(GameState.graphics, wapUrl, -1, (240 - lineHeight >> 1) + lineHeight, 0xffffff, 0, 20);
                            TextPager.drawFooter(GameState.graphics, "Đồng ý", "Thoát");
                            if (isKeyPressed(32768)) {
                                GameState.state = -1;
                            } else if (isKeyPressed(65536)) {
                                GameState.state = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            // Frame presentation: apply transition effects or draw back buffer directly

            if (lastRedraw) {
                Graphics graphics2 = graphics;
                Director self = this;
                // Presentation runs only when the previous frame asked for a redraw. With no
                // transition, the buffer is scaled through scaleToScreen and drawn in one step.
                if (transitionState == -1) {
                    ScreenTransition.drawImageAnchored(
                            graphics2,
                            ScreenTransition.scaleToScreen(self.backBuffer, 2),
                            0,
                            0,
                            0
                    );
                    self.redrawFlag = false;
                } else if (transitionState == 3 || transitionState == 6) {
                    transitionState++;
                } else if (transitionState == 4) {
                    // The zoom-in step moves on to state 5 when it reports completion. The
                    // zoom-out step in state 7 ends the transition. Both release the sine table
                    // when they finish.
                    if (ScreenTransition.drawZoomStep(graphics2, self.backBuffer, false)) {
                        transitionState = 5;
                        self.redrawFlag = false;
                        ScreenTransition.releaseSineTable();
                    }
                } else if (transitionState == 7) {
                    if (ScreenTransition.drawZoomStep(graphics2, self.backBuffer, true)) {
                        transitionState = -1;
                        self.redrawFlag = false;
                        ScreenTransition.releaseSineTable();
                    }
                }
            } else {
                // The normal path copies the buffer 1:1 to the screen.
                ScreenTransition.drawImageAnchored(graphics, backBuffer, 0, 0, 20);
            }

            // This frame's flag is remembered for the next frame's presentation (see lastRedraw).
            lastRedraw = redrawFlag;
            if (GameState.keyReleased != 0) GameState.keysCurrent = 0;
            GameState.keyReleased = 0;
            GameState.graphics = null;

        } catch (Exception e) {
            // An exception ends only this frame. Presentation and the key cleanup are skipped, and
            // the next repaint tries again.
            e.printStackTrace();
        }
    }

    /**
     * Stage loading sequence: reset state, show a tip, load map, actors
     * and the stage story, then re-enter the game loop.
     */
    private void runStageLoading() {
        // Step 0 clears per-stage flags, hides the number display and shake, resets stance modes
        // and chooses the random effect that step 1 plays.
        if (stateStep == 0) {
            // Step 0: Stop music, reset gameplay state
            sound.stop();
            TileMap.unloaded = false;
            ScrollCamera.resetSprites();
            dialogId = -1;
            fromTitle = true;
            GameState.pickIndex = 0;
            gameOver = false;
            GameState.fullReset = true;
            gameScreen.detailVisible = false;
            gameScreen.setNumberDisplay(-1, -1);
            GameData.setHasted(false);
            GameData.setDefending(false);
            GameData.setPowerMode(false);
            TextPager.clearPages(false);
            gameScreen.startShake(0, 0);
            ScreenTransition.chooseRandomEffect();
            stateStep = 1;
        } else if (stateStep == 1) {
            // Step 1: Run the outgoing effect
            if (!ScreenTransition.stepEffect(GameState.graphics)) {
                stateStep = 2;
            }
        } else if (stateStep == 2) {
            // Step 2: Show tips/loading screen
            ScreenTransition.fillScreen(GameState.graphics, 0);
            ScreenTransition.drawNestedFrames(GameState.graphics, 0, 52, 320, 90, new int[]{0x1b221f, 0xdbf9ec});
            ScreenTransition.drawNestedFrames(GameState.graphics, 1, 53, 318, 88, new int[]{0xdbf9ec, 0x73afa4});
            TextPager.drawOutlinedText(GameState.graphics, "Mẹo: ", -1, 57, 0xedffa4, 0x611700, 20);
            // The tip is wrapped to 320 px, and the lines are stacked 20 px apart from y 77.
            String[] lines = TextPager.wrapText(GameText.tips[tipIndex],
                    TextStyle.font, 320);
            for (int i = 0; i < lines.length; i++) {
                TextPager.drawOutlinedText(GameState.graphics, lines[i], -1, 77 + i * 20, 0xe8d75f, 0x46314f, 20);
            }
            TextPager.drawOutlinedText(GameState.graphics, "Đang tải", -1, 220, 0xffffff, 0, 20);
            tipIndex++;
            tipIndex %= GameText.tips.length;
            stateStep = 3;
        } else if (stateStep == 3) {
            // Input is cleared and ignored for three frames, so keys pressed during loading do not
            // act in the new stage.
            clearInput(3);
            gameScreen.resetSouls();
            // unloadSceneImages runs with keepActors true: the camera's sprites are released, but
            // the animation tables keep their images.
            unloadSceneImages(true);  // free old images
            scriptRunner.prepareStage(GameState.stageId);
            // Load map data
            TileMap.loadMap("/m_date/p" + GameState.stageId + ".DAT");
            GameState.tileOffsetX = 0;
            GameState.tileOffsetY = 0;
            ScrollCamera.resetScrollLimits();
            // Load map images
            if (hpFrame == null) {
                hpFrame = ResourceLoader.loadImage("/UI/hpkuang.png");
            }
            // The hundreds digit of the stage id picks the tileset through mapIds. For example,
            // stage 402 is group 4 and loads map2_1 to map2_3, and stage 101 is group 1, which
            // also loads the light CG.
            int group = GameState.stageId / 100;
            int[] mapIds = {0, 1, 2, 3, 2, 5, 6, 3};
            TileMap.loadImages("/m_image/map" + mapIds[group] + "_1.png",
                    "/m_image/map" + mapIds[group] + "_2.png",
                    "/m_image/map" + mapIds[group] + "_3.png", false);
            if (group == 1) {
                cgImages[1] = ResourceLoader.loadImage("/CG/light.png");
            }
            // Load actor sprites for this stage
            loadActorImages();
            // Player sheets depend on GameData.phase and are reloaded after the stage list's
            // sheets, so they replace any sheet left from before.
            reloadActorImages();
            camera.updateCamera();
            gameScreen.pickDominantElement();
            camera.updateObjects();
            stateStep = 4;
        } else if (stateStep == 4) {
            // Step 4: Load the stage story
            if (!GameState.busy) {
                ScriptRunner.loadStory(GameState.stageId);
            }
            scriptRunner.update();
            scriptRunner.flushPending();
            stateStep = 5;
            return;
        } else if (stateStep == 5) {
            // Step 5: Wait for an open dialog, then start the incoming effect
            if (GameState.dialogActive) {
                runDialogBox();
                return;
            }
            ScreenTransition.beginEffect();
            stateStep = 8;
        } else if (stateStep == 8) {
            // Step 8: Run the incoming effect over the scene
            TileMap.paint(GameState.tileOffsetX, GameState.tileOffsetY, GameState.graphics);
            camera.renderScene();
            // The scene is drawn under the effect each frame until stepEffect reports completion.
            if (!ScreenTransition.stepEffect(GameState.graphics)) {
                stateStep = 9;
            }
            return;
        } else if (stateStep == 9) {
            // Done — return to gameplay
            stateStep = 0;
            playStageMusic(1);
            GameState.state = 7;
            return;
        }
    }

    /**
     * Play background music. Mode 0 = menu music, mode 1 = stage-specific music.
     * Stops the music when sound is off.
     */
    private static void playStageMusic(int mode) {
        // Mode 1 chooses by stage group: group 1 plays music 1 when hintFlags[22] is 1 and music 2
        // otherwise, and every other group plays music 3. With sound off, both modes stop
        // playback.
        if (GameState.soundOn) {
            switch (mode) {
                case 0:
                    sound.play(GameText.musicNames[0], true, 1);
                    break;
                case 1:
                    if (GameState.stageId / 100 == 1) {
                        if (GameData.hintFlags[22] == 1) {
                            sound.play(GameText.musicNames[1], true, 1);
                        } else {
                            sound.play(GameText.musicNames[2], true, 1);
                        }
                    } else {
                        sound.play(GameText.musicNames[3], true, 1);
                    }
                    break;
            }
        } else {
            sound.stop();
        }
    }

    public static void pauseGame() {
        // Sound stops at once. Playback resumes in keyToMask when the next key press clears
        // paused.
        sound.stop();
        GameState.paused = true;
        GameState.pauseLatched = true;
    }

    public static void resumeGame() {
        // Only the latch is cleared here. GameState.paused stays set until a key press reaches
        // keyToMask.
        GameState.pauseLatched = false;
    }

    public static void clearInput(int waitFrames) {
        // All three key snapshots are cleared, so a key held across the call is not seen as newly
        // pressed until it is released and pressed again.
        GameState.frameWait = waitFrames;
        GameState.keysHeld = 0;
        GameState.pressedDelta = 0;
        GameState.keysCurrent = 0;
    }

    public static void setInputLock(int mask) {
        // A mask above 0 blocks every key whose bits do not overlap it. 0 removes the lock.
        inputLock = mask;
    }

    // Maps a key code to its input bit mask; any key leaves the pause screen
    public static int keyToMask(int key) {
        // A press while paused is used only to resume: paused clears, the current sound replays
        // unless the pause menu (9) or exchange screen (20) is open, and the mask is 0 so no game
        // action fires.
        if (GameState.paused) {
            GameState.paused = false;
            if (GameState.soundOn && GameState.state != 9 && GameState.state != 20) {
                sound.play(sound.currentSound, sound.looping, 1);
            }
            return 0;
        }

        // Negative codes are device keys: -1 to -4 give up, down, left and right; -5 gives fire
        // (which shares key 5's bit 0x20); -6 and -7 give the left and right soft keys. Each
        // direction mask also includes its digit's bit, for example up 0x404 includes key 2's 0x4.
        switch (key) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16416;
            case -4:
                return 8256;
            case -3:
                return 4112;
            case -2:
                return 2304;
            case -1:
                return 1028;
            // These character codes give the same bits as digit keys, for example 98 ('b') returns
            // 256 like '8', and 103 ('g') returns 32 like '5'.
            case 98:
                return 256;
            case 102:
                return 16;
            case 103:
                return 32;
            case 104:
                return 64;
            case 106:
                return 524288;
            case 109:
                return 1;
            case 110:
                return 512;
            case 114:
                return 2;
            case 116:
                return 4;
            case 117:
                return 262144;
            case 118:
                return 128;
            case 121:
                return 8;
            default:
                // 48 to 57 are the MIDP Canvas number keys 0 to 9, 35 is pound and 42 is star.
                // Each digit gets its own bit, from 1 for key 0 to 512 for key 9.
                switch (key) {
                    case 35:
                        return 524288;
                    case 42:
                        return 262144;
                    case 48:
                        return 1;
                    case 49:
                        return 2;
                    case 50:
                        return 4;
                    case 51:
                        return 8;
                    case 52:
                        return 16;
                    case 53:
                        return 32;
                    case 54:
                        return 64;
                    case 55:
                        return 128;
                    case 56:
                        return 256;
                    case 57:
                        return 512;
                    default:
                        return 0;
                }
        }
    }

    private static boolean checkKeyMask(int keys, int mask) {
        // When a lock is active, the first match sets inputLock to 0x100000. No keyToMask result
        // contains that bit, so from then on isInputBlocked refuses every key until setInputLock
        // is called again.
        if ((keys & mask) != 0) {
            if (inputLock > 0) {
                inputLock = 1048576;
            }
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int key) {
        // The check tests only bits pressed this frame, after the lock test. For example,
        // isKeyPressed(49184) is true on the frame fire, key 5 or the left soft key goes down.
        if (isInputBlocked(key)) {
            return false;
        }
        return checkKeyMask(GameState.pressedDelta, key);
    }

    public static boolean isKeyHeld(int key) {
        // This tests pressedDelta like isKeyPressed, so it sees only newly pressed bits, but it
        // skips the input lock.
        if ((GameState.pressedDelta & key) != 0) {
            return true;
        }
        return false;
    }

    // The following checks ignore input while a dialog, cutscene or busy script runs

    static boolean isUpPressed(boolean current) {
        // Direction and digit checks return false while a dialog, cutscene or busy script is
        // running. This check reads pressedDelta whatever current is.
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 1028);
        }
        return false;
    }

    static boolean isDownPressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            // Here current chooses between newly pressed bits (true) and the bits held since last
            // frame (false).
            int keys = current ? GameState.pressedDelta : GameState.keysHeld;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 2304);
        }
        return false;
    }

    static boolean isLeftPressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = current ? GameState.pressedDelta : GameState.keysHeld;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 4112);
        }
        return false;
    }

    static boolean isRightPressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = current ? GameState.pressedDelta : GameState.keysHeld;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 8256);
        }
        return false;
    }

    // Fire/select
    static boolean isFirePressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = current ? GameState.pressedDelta : GameState.keysHeld;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 16416);
        }
        return false;
    }

    static boolean isKey1Pressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 2);
        }
        return false;
    }

    static boolean isKey3Pressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 8);
        }
        return false;
    }

    static boolean isKey7Pressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 128);
        }
        return false;
    }

    static boolean isKey9Pressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 512);
        }
        return false;
    }

    static boolean isKey0Pressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 1);
        }
        return false;
    }

    static boolean isStarPressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 262144);
        }
        return false;
    }

    static boolean isPoundPressed(boolean current) {
        if (!GameState.dialogActive && !scriptRunner.inCutscene && !GameState.busy) {
            int keys = GameState.pressedDelta;
            if (isInputBlocked(keys)) return false;
            return checkKeyMask(keys, 524288);
        }
        return false;
    }

    static boolean isFireHeld(boolean current) {
        // Fire is tested in keysHeld when current is false. The held checks below all test
        // pressedDelta and ignore both their argument and the input lock.
        int keys = current ? GameState.pressedDelta : GameState.keysHeld;
        if ((keys & 0x4020) != 0) return true;
        return false;
    }

    static boolean isDownHeld(boolean current) {
        int keys = GameState.pressedDelta;
        if ((keys & 0x900) != 0) return true;
        return false;
    }

    static boolean isUpHeld(boolean current) {
        int keys = GameState.pressedDelta;
        if ((keys & 0x404) != 0) return true;
        return false;
    }

    static boolean isLeftHeld(boolean current) {
        int keys = GameState.pressedDelta;
        if ((keys & 0x1010) != 0) return true;
        return false;
    }

    static boolean isRightHeld(boolean current) {
        int keys = GameState.pressedDelta;
        if ((keys & 0x2040) != 0) return true;
        return false;
    }

    static boolean isKey7Held(boolean current) {
        int keys = GameState.pressedDelta;
        if ((keys & 0x80) != 0) return true;
        return false;
    }

    static boolean isKey9Held(boolean current) {
        int keys = GameState.pressedDelta;
        if ((keys & 0x200) != 0) return true;
        return false;
    }

    static boolean isKey0Held(boolean current) {
        int keys = GameState.pressedDelta;
        if ((keys & 1) != 0) return true;
        return false;
    }

    private static boolean isInputBlocked(int mask) {
        // Example: with a lock of 0x4020 (fire), mask 0x8000 is blocked, while mask 49184 shares
        // 0x4020 and passes.
        if (inputLock > 0 && (inputLock & mask) == 0) {
            return true;
        }
        return false;
    }

    // Load all actor animation tables
    private void loadAnimations() {
        // 67 tables and 67 image slots are allocated together, so an actor id indexes both arrays.
        // This must run before any code fills actorImages, as the 80% loading step does.
        GameState.actorTypes = new AnimTable[67];  // total animation slot count
        actorImages = new Image[67];  // matching image slot count
        for (int i = 0; i < 67; i++) {
            AnimTable table = new AnimTable();
            GameState.actorTypes[i] = table;
            loadAnimation(i, table);
        }
    }

    private void loadAnimation(int id, AnimTable table) {
        // Animation ids -1 and -2 name the muster and menu panel tables. A missing or bad file
        // only logs the id and leaves the table as newly constructed.
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/anim/" + id + ".anim"));
            table.load(stream, id);
            stream.close();
        } catch (Exception ex) {
            System.out.println("LoadAnim:err-ID=" + id);
        }
    }

    final void setRedrawFlag(boolean value) {
        // The flag takes effect one frame later, when renderFrame copies it to lastRedraw.
        this.redrawFlag = value;
    }

    private void startRoll() {
        // The chapter chooses the row, the stored record value the column, and difficulty + 1
        // scales the gold. Example: chapter 2, record 1, difficulty 1 gives count 18 and a base of
        // 2*2*2*50 = 400.
        int slotType = GameData.chapter;  // current slot type
        int level = GameData.getRecordValue();  // current level
        int tier = GameData.difficulty + 1;  // current tier

        rollValues = null;
        System.gc();
        rollIndex = 0;
        rollOffset = 0;
        rollPhase = 0;

        int count = slotCounts[slotType][level];
        // count + 5 leaves two leading and three trailing wrap entries around the count real ones.
        rollValues = new int[count + 5];

        int length = 2;

        // Fill low-tier prizes
        for (int i = 0; i < 8; i++) {
            // Gold prizes are stored negative, so the reel can tell them from item ids. In the
            // example, slots 2 to 9 hold -400 and slots 10 to 14 hold -4000.
            rollValues[i + 2] = -((slotType * tier) * (level + 1) * 50);
        }
        length += 8;

        // Fill mid-tier prizes
        for (int i = 0; i < 5; i++) {
            rollValues[i + 10] = -((slotType * tier) * (level + 1) * 50) * 10;
        }
        length += 5;

        // Advanced tiers
        if (count > 13) {
            for (int i = 0; i < 5; i++) {
                rollValues[i + 15] = bonusValues[slotType][level];
            }
            length += 5;

            if (count > 18) {
                for (int i = 0; i < 2; i++) {
                    rollValues[i + 20] = bonusIds[slotType][level];
                }
                length += 2;
            }
        }

        // Shuffle
        RandomUtil.reservoirSample(rollValues, 2, length - 1);
        RandomUtil.reservoirSample(rollValues, 2, length - 1);
        RandomUtil.reservoirSample(rollValues, 2, length - 1);

        // Wrap entries around both ends of the reel
        rollValues[0] = rollValues[length - 2];
        rollValues[1] = rollValues[length - 1];
        rollValues[length++] = rollValues[2];
        rollValues[length++] = rollValues[3];
        rollValues[length] = rollValues[4];

        GameState.state = 51;
    }

    private void runRollScreen() {
        // The reel's row and column are read again each frame from the same GameData values
        // startRoll used, so the wrap bound matches the filled length.
        ScreenTransition.drawImageUnclipped(GameState.graphics, TileMap.layers[2], 0, 0);

        int slotType = GameData.chapter;  // current slot type
        int level = GameData.getRecordValue();  // current level

        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], 72, 16);
        gameScreen.drawSpriteAt(0, 0, 68);

        // Clip the roll screen area
        ScreenTransition.setClipRect(GameState.graphics, 109, 63, 100, 115);

        // Draw the 6 visible prize rows
        for (int i = 0; i < 6; i++) {
            // Row i is drawn at 64 - rollOffset + i * 22, vertically centred in a 22 px cell. A
            // growing offset moves every row up until a full 22 px step advances rollIndex.
            if (rollValues[i + rollIndex] < 0) {
                TextPager.drawCenteredShadowText(GameState.graphics,
                        (-rollValues[i + rollIndex]) + "Ngọc",
                        -1, 64 - rollOffset + (22 - lineHeight >> 1) + i * 22, 0xc9c4bd, 0x1b221f, 20);
            } else {
                TextPager.drawCenteredShadowText(GameState.graphics,
                        GameData.getItemName(rollValues[i + rollIndex]),
                        -1, 64 - rollOffset + (22 - lineHeight >> 1) + i * 22, 0xc9c4bd, 0x1b221f, 20);
            }
        }

        // Draw the selection highlight
        gameScreen.drawSpriteAt(0, 0, 69 + animFrame);

        switch (rollPhase) {
            case 0:
                // Phase 0: Start — press SELECT to begin
                showMessage("Bắt đầu", null);
                // Starting is forced to land on item 0 once, the first time hintFlags[10] equals
                // 2; the flag is then moved past 2 so this happens only once.
                if (isKeyPressed(49184)) {
                    rollSpeed = 0;
                    rollPhase = 1;
                    pendingRoll = -1;
                    if (GameData.hintFlags[10] == 2) {
                        pendingRoll = 0;
                        GameData.hintFlags[10]++;
                    }
                }
                break;

            case 1:
                // Phase 1: Accelerate until SELECT is pressed
                if (RandomUtil.everyNthCall(3)) {
                    animFrame++;
                    animFrame %= 3;
                }
                // Speed grows by 1 per frame up to 11 px per frame. Each 22 px scrolled advances
                // the reel one entry and wraps at the real count.
                if (rollSpeed < 11) {
                    rollSpeed++;
                }
                rollOffset += rollSpeed;
                if (rollOffset >= 22) {
                    rollOffset -= 22;
                    rollIndex++;
                    if (rollIndex >= slotCounts[slotType][level]) {
                        rollIndex = 0;
                    }
                }
                showMessage("Dừng lại", null);
                if (isKeyPressed(49184)) {
                    rollPhase = 2;
                }
                break;

            case 2: {
                // Phase 2: Decelerate, then stop at random or on the forced result
                if (RandomUtil.everyNthCall(3)) {
                    animFrame++;
                    animFrame %= 3;
                }
                // Speed drops to a minimum of 1 px per frame. From then on, rollOffset returns to
                // 0 every 22 frames, which is when a stop can happen.
                if (rollSpeed > 1) {
                    rollSpeed--;
                }
                rollOffset += rollSpeed;
                if (rollOffset >= 22) {
                    rollOffset -= 22;
                    rollIndex++;
                    if (rollIndex >= slotCounts[slotType][level]) {
                        rollIndex = 0;
                    }
                }
                // The reel can stop only when it is aligned on a row. A forced result stops when
                // the entry two rows below the top matches it; otherwise everyThirdCall(3) decides
                // at each aligned row.
                if (rollOffset == 0 && (pendingRoll >= 0 || RandomUtil.everyThirdCall(3))) {
                    int prize = Math.abs(rollValues[2 + rollIndex]);
                    if (pendingRoll < 0 ||
                            (pendingRoll >= 0 && pendingRoll == prize)) {
                        animFrame = 0;
                        rollPhase = 3;
                        rollSpeed = 0;
                        pendingRoll = -1;

                        // A negative entry pays its absolute value in gold. Any other entry adds
                        // one item of that id.
                        if (rollValues[2 + rollIndex] < 0) {
                            gameScreen.showNotice("Đã nhận được:" + prize + "Ngọc");
                            GameData.addGold(prize);
                        } else {
                            gameScreen.showNotice("Đã nhận được:" + GameData.getItemName(prize));
                            GameData.addItemOfId(prize, 1);
                        }
                    }
                }
                break;
            }

            case 3:
                // Phase 3: Wait for the result message, then open the world map
                if (GameState.dialogActive) {
                    gameScreen.drawInfoPopup(176);
                    break;
                }
                openWorldMap();
                break;
        }
    }

    static void openStageResults() {
        // The map is flagged as unloaded and the results screen (state 50) takes over. Its confirm
        // starts the reel.
        TileMap.unloaded = true;
        GameState.state = 50;
    }

    private void drawBuyList(int x, int y) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], x, y);
        drawActionIcons(true, true);

        gameScreen.drawSpriteAt(0, 0, 36);
        ScreenTransition.drawDigits(GameState.graphics, moneyDigits, GameData.gold, x + 92, y + 192, 7, 7, 2);

        // Shop stock list
        gameScreen.drawShortItemList(GameState.graphics, itemIds, x + 15,
                y + 97, 145, 78, true);

        // The description is hidden from the confirm prompt on (shopState 200) so that the prompt
        // is not drawn over it. An empty stock draws no description.
        if (itemIds != null && itemIds.length > 0 && shopState < 100) {
            // Selected item description
            int itemId = itemIds[gameScreen.getScrollIndex()];
            String iDesc = GameData.describeItem(itemId, 0, true, true);
            gameScreen.drawCenteredText(iDesc, 122, 48,
                    y + 33);
        }
    }

    private void drawSellList(int x, int y) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], x, y);
        drawActionIcons(true, true);

        gameScreen.drawSpriteAt(0, 0, 36);
        ScreenTransition.drawDigits(GameState.graphics, moneyDigits, GameData.gold, x + 92, y + 192, 7, 7, 2);

        // Inventory list (preview mode)
        gameScreen.drawShortItemList(GameState.graphics, itemIds, x + 15,
                y + 97, 145, 78, false);

        // Unlike the buy list, an empty owned list shows the "Không." placeholder in the
        // description area.
        if (shopState < 100) {
            if (itemIds != null && itemIds.length > 0) {
                int itemId = itemIds[gameScreen.getScrollIndex()];
                String pDesc = GameData.describeItem(itemId, 0, true, true);
                gameScreen.drawCenteredText(pDesc, 122, 48,
                        y + 33);
            } else {
                String pNone = "Không.";
                gameScreen.drawCenteredText(pNone, 122, 48,
                        y + 33);
            }
        }
    }

    private void drawQuantityPanel(int mode) {
        // Two nested frames make the bordered box. Cells 2 and 3 of the 11 px point strip are the
        // arrows above and below the quantity.
        ScreenTransition.drawNestedFrames(GameState.graphics, 72, 90, 176, 60, new int[]{0x1b221f, 0xdbf9ec});
        ScreenTransition.drawNestedFrames(GameState.graphics, 74, 92, 172, 56, new int[]{0xdbf9ec, 0xa0dcc0});
        // Quantity selector area
        GameState.graphics.setColor(0x73afa4);
        GameState.graphics.fillRect(76, 98, 64, 20);
        GameState.graphics.fillRect(141, 98, 101, 20);
        // Arrow icons
        ScreenTransition.drawClipped(GameState.graphics, pointIcon, 186, 89, 11, 11, 2 * 11, 0);
        ScreenTransition.drawClipped(GameState.graphics, pointIcon, 186, 115, 11, 11, 3 * 11, 0);

        // Display quantity
        TextPager.drawOutlinedText(GameState.graphics, "Tính ",
                76 + (64 - TextStyle.font.stringWidth("Tính ") >> 1),
                98 + (20 - lineHeight >> 1), 0x46314f, 0xa0dcc0, 20);
        TextPager.drawOutlinedText(GameState.graphics, String.valueOf(sellQuantity),
                141 + (101 - TextStyle.font.stringWidth(String.valueOf(sellQuantity)) >> 1),
                98 + (20 - lineHeight >> 1), 0x46314f, 0xa0dcc0, 20);
        // Display total
        if (mode == 0) {
            // Buy mode
            TextPager.drawOutlinedText(GameState.graphics,
                    "Tổng" + GameData.getPrice(itemIds[gameScreen.getScrollIndex()]) * sellQuantity + "Ngọc",
                    -1, 128, 0xffff07, 0x46314f, 20);
        } else if (mode == 1) {
            // Sell mode
            int totalSell = GameData.getSellPrice(itemIds[gameScreen.getScrollIndex()]) * sellQuantity;
            if (totalSell < 0) totalSell = 0;
            TextPager.drawOutlinedText(GameState.graphics,
                    "Tổng" + totalSell + "Ngọc", -1, 128, 0xffff07, 0x46314f, 20);
        }
        // 6416 is left or down (decrease, floor 1) and 9284 is right or up (increase). Selling
        // cannot go above the number owned of the highlighted item. Confirm moves 20 or 30 to 200
        // or 300; back returns to 2 or 3.
        if (isKeyPressed(65536)) {
            // Cancel
            sellQuantity = 1;
            shopState /= 10;
        } else if (isKeyPressed(49184)) {
            // Confirm
            TextPager.clearPages(false);
            shopState *= 10;
        } else if (isKeyPressed(6416)) {
            if (sellQuantity > 1) {
                sellQuantity--;
            }
        } else if (isKeyPressed(9284)) {
            if (mode == 0) {
                sellQuantity++;
            } else if (mode == 1 && sellQuantity < GameData.countItem(itemIds[gameScreen.getScrollIndex()])) {
                sellQuantity++;
            }
        }
    }

    private void handleShopAction(int mode) {
        // While GameState.dialogActive is set, the popup is drawn instead of the prompt. Once
        // drawInfoPopup reports true, shopState drops from 200 or 300 back to 2 or 3.
        if (mode == 0) {
            // Buy flow
            if (GameState.dialogActive) {
                if (gameScreen.drawInfoPopup(176)) {
                    shopState /= 100;
                }
                return;
            }
            int choice = gameScreen.drawConfirmDialog("Mua?", "Đồng ý", "Không ");
            switch (choice) {
                case 1: {
                    // Confirmed
                    int cost = GameData.getPrice(itemIds[gameScreen.getScrollIndex()]) * sellQuantity;
                    // Gold is checked for the full price times quantity before anything changes,
                    // so a failed purchase changes neither gold nor inventory.
                    if (GameData.hasGold(cost)) {
                        // Sufficient gold → deduct and add item
                        GameData.spendGold(cost);
                        GameData.addItemOfId(itemIds[gameScreen.getScrollIndex()], sellQuantity);
                        gameScreen.showNotice("Thành công"
                                + GameData.getItemName(itemIds[gameScreen.getScrollIndex()])
                                + "x" + sellQuantity);
                    } else {
                        // Insufficient gold
                        gameScreen.showNotice("Thất bại, không đủ ");
                    }
                    sellQuantity = 1;
                    break;
                }
                case 2:
                    // Cancelled
                    shopState /= 100;
                    sellQuantity = 1;
                    TextPager.clearPages(false);
                    break;
            }
        } else if (mode == 1) {
            // Sell flow
            if (GameState.dialogActive) {
                if (gameScreen.drawInfoPopup(176)) {
                    shopState /= 100;
                }
                return;
            }
            int choice = gameScreen.drawConfirmDialog("Bán?", "Đồng ý", "Không");
            System.out.println("ID=" + itemIds[gameScreen.getScrollIndex()] + "MAX=" + itemIds.length);
            switch (choice) {
                case 1: {
                    // Confirmed
                    int sellPrice = GameData.getSellPrice(itemIds[gameScreen.getScrollIndex()]) * sellQuantity;
                    // A sale with a total of 0 or less is refused. After a sale the owned list is
                    // rebuilt and the scroll reset, because the sold entry may be gone.
                    if (sellPrice > 0) {
                        GameData.addGold(sellPrice);
                        GameData.removeItemOfId(itemIds[gameScreen.getScrollIndex()], sellQuantity, -1);
                        gameScreen.resetScroll();
                        gameScreen.showNotice("Thành công" + sellPrice + "Ngọc");
                        itemIds = null;
                        buildInventoryItems();
                    } else {
                        // Item cannot be sold
                        gameScreen.showNotice("Thất bại, không thể bán");
                    }
                    sellQuantity = 1;
                    break;
                }
                case 2:
                    // Cancelled
                    shopState /= 100;
                    sellQuantity = 1;
                    TextPager.clearPages(false);
                    break;
            }
        }
    }

    private void buildShopStock() {
        // Two passes: the first counts items with flag 0x4, and the second fills an array of
        // exactly that size. With no such items, the method returns and itemIds keeps its previous
        // value (null after leaving a list).
        int count = 0;
        // Count items whose flags have bit 0x4 set
        for (int i = 0; i < GameData.getItemTableSize(); i++) {
            if ((GameData.getItemFlags(i) & 0x4) != 0) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        itemIds = new short[count];
        int j = 0;
        for (short s = 0; s < GameData.getItemTableSize(); s++) {
            if ((GameData.getItemFlags(s) & 0x4) != 0) {
                itemIds[j++] = s;
            }
        }
    }

    private void buildInventoryItems() {
        int bCount;
        int cCount;
        int dCount;
        int total;

        // Count items, buffs, and equips
        bCount = 0 + GameData.getItemCount();
        cCount = bCount + GameData.getBuffCount();
        dCount = cCount + GameData.getEquipCount();
        total = dCount;
        // An empty inventory leaves itemIds as it was. The sell path sets it to null first, so the
        // sell list becomes empty.
        if (total == 0) {
            return;
        }

        // Collect all owned items into array
        itemIds = new short[total];
        int i;
        for (i = 0; i < GameData.getItemCount(); i++) {
            itemIds[i] = GameData.getEntryId(0, i);
        }
        int iEnd = i;
        for (; i < iEnd + GameData.getBuffCount(); i++) {
            itemIds[i] = GameData.getEntryId(1, i - iEnd);
        }
        int iEnd2 = i;
        for (; i < iEnd2 + GameData.getEquipCount(); i++) {
            itemIds[i] = GameData.getEntryId(2, i - iEnd2);
        }
    }

    // --- shop-entry helpers ---

    // Enter the shop and reset shop state
    final void openShopScreen() {
        // The shop always opens on its top menu with the first entry selected.
        shopState = 0;
        shopIndex = 0;
        GameState.state = 14;
    }

    public final void enterFilm(int id) {
        // Animation tables drop their images here (keepActors is false), unlike the stage and map
        // paths.
        unloadSceneImages(false);
        filmId = id;
        GameState.state = 4;
    }

    public final void openWorldMap() {
        // The world map has no music. Scene images are dropped before the map image loads to free
        // memory.
        sound.stop();
        unloadSceneImages(true);
        mapBackground = ResourceLoader.loadImage("/UI/mapworld.png");
        TileMap.unloaded = true;
        GameState.state = 19;
        // A pending door story runs once on arrival, and lastDoor is set to -1 so it does not run
        // again.
        if (GameData.lastDoor >= 0) {
            ScriptRunner.loadStory(GameData.lastDoor);
            GameData.lastDoor = -1;
        }
    }

    private void runWorldMap() {
        // The map image is redrawn every frame, so icons and the cursor do not leave trails.
        ScreenTransition.drawImageUnclipped(GameState.graphics, mapBackground, 0, 0);

        // Draw map location icons (chapter progress markers)
        for (int i = 1; i < GameData.stanceLevels.length; i++) {
            // Level 0 means unlocked: the icon (sprite 36 + i) is drawn, and when stanceCounts[i]
            // is above 0 a marker frame and one mark per difficulty are drawn. Each mark uses
            // three sprites per difficulty j, chosen by records[i][j]. Levels 2 to 9 make the icon
            // blink on even values while counting down, and 1 snaps to 0. Levels of 10 or more
            // stay hidden.
            if (GameData.stanceLevels[i] < 10) {
                if (GameData.stanceLevels[i] == 0) {
                    gameScreen.drawSpriteRaw(0, 0, i + 0x24);
                    if (GameData.stanceCounts[i] > 0) {
                        gameScreen.drawSpriteRaw(mapPositions[i << 1],
                                mapPositions[(i << 1) + 1] - 4, 0x2d);
                        for (int j = 0; j < GameData.stanceCounts[i]; j++) {
                            gameScreen.drawSpriteRaw(mapPositions[i << 1],
                                    mapPositions[(i << 1) + 1] - 4, 0x2e + (j * 3) + GameData.records[i][j]);
                        }
                    }
                } else if (GameData.stanceLevels[i] > 1 && GameData.stanceLevels[i] <= 9) {
                    if (GameData.stanceLevels[i] % 2 == 0) {
                        gameScreen.drawSpriteRaw(0, 0, i + 0x24);
                    }
                    GameData.stanceLevels[i]--;
                    if (GameData.stanceLevels[i] == 1) {
                        GameData.stanceLevels[i] = 0;
                    }
                }
            }
        }

        // Draw the hint marker
        if (GameData.lastMap >= 0) {
            // The hint marker and the player cursor both alternate between two sprites with
            // animFrame.
            gameScreen.drawSpriteRaw(mapPositions[GameData.lastMap << 1],
                    mapPositions[(GameData.lastMap << 1) + 1],
                    55 + animFrame);
        }

        // Draw the player cursor at the current location
        gameScreen.drawSpriteRaw(mapPositions[GameData.chapter << 1],
                mapPositions[(GameData.chapter << 1) + 1],
                43 + animFrame);

        // Animate the markers
        if (RandomUtil.everyNthCall(3)) {
            animFrame++;
            animFrame %= 2;
        }

        // Display the selected location name
        String locName = GameText.locationNames[GameData.chapter];
        TextPager.drawOutlinedText(GameState.graphics, locName,
                -1, 215 + (22 - lineHeight >> 1), 0xffffcd, 0x4b2200, 20);

        // An open dialog or queued message takes over input before the difficulty choice and map
        // controls.
        if (GameState.dialogActive) {
            runDialogBox();
            return;
        }
        if (gameScreen.hasPendingMessage) {
            gameScreen.showQueuedMessage();
            return;
        }

        if (stageMenuOpen) {
            // --- Difficulty choice dialog ---
            int idx = 0;
            // With one difficulty recorded, the two-option dialog is used; with two or three,
            // three labelled cells 46 px wide are drawn from x 86. Confirm turns the highlighted
            // cell 0, 1 or 2 into idx 1, 2 or 3, and dialogChoice goes back to 0.
            switch (GameData.stanceCounts[GameData.chapter]) {
                case 1:
                    // Easy or Normal (2 options)
                    idx = gameScreen.drawChoiceDialog("Dễ dàng", "Bình thường");
                    break;
                case 2:
                case 3: {
                    // Three difficulty options
                    String hardLabel = "Điên rồ";
                    String normalLabel = "Bình thường";
                    String easyLabel = "Dễ dàng";
                    GameScreen screen = gameScreen;
                    int cw1 = 46;  // cell width
                    int cx1 = 86;  // cell left x
                    ScreenTransition.drawNestedFrames(GameState.graphics, 78, 99, 164, 42, new int[]{0x1b221f, 0xdbf9ec});
                    ScreenTransition.drawNestedFrames(GameState.graphics, 81, 102, 158, 36, new int[]{0xdbf9ec, 0x73afa4});
                    if (screen.dialogChoice == 0) {
                        ScreenTransition.drawNestedFrames(GameState.graphics, cx1, 99 + 10, cw1, 25, new int[]{0, 0xc0bb92});
                    } else if (screen.dialogChoice == 1) {
                        ScreenTransition.drawNestedFrames(GameState.graphics, cx1 + cw1, 99 + 10, cw1, 25, new int[]{0, 0xc0bb92});
                    } else if (screen.dialogChoice == 2) {
                        ScreenTransition.drawNestedFrames(GameState.graphics, cx1 + cw1 * 2, 99 + 10, cw1, 25, new int[]{0, 0xc0bb92});
                    }
                    TextPager.drawShadowText(GameState.graphics, easyLabel,
                            cx1 + (cw1 - TextStyle.font.stringWidth(easyLabel) >> 1),
                            99 + 10 + (25 - lineHeight >> 1),
                            0xe8d75f, 0x46314f, 20);
                    TextPager.drawShadowText(GameState.graphics, normalLabel,
                            cx1 + cw1 + (cw1 - TextStyle.font.stringWidth(normalLabel) >> 1),
                            99 + 10 + (25 - lineHeight >> 1),
                            0xe8d75f, 0x46314f, 20);
                    TextPager.drawShadowText(GameState.graphics, hardLabel,
                            cx1 + cw1 * 2 + (cw1 - TextStyle.font.stringWidth(hardLabel) >> 1),
                            99 + 10 + (25 - lineHeight >> 1),
                            0xe8d75f, 0x46314f, 20);
                    if (isKeyPressed(0x8000 | 0x4020)) {
                        TextPager.clearPages(false);
                        if (screen.dialogChoice == 0) {
                            screen.dialogChoice = 0;
                            idx = 1;               // Easy
                        } else if (screen.dialogChoice == 1) {
                            screen.dialogChoice = 0;
                            idx = 2;          // Normal
                        } else {
                            screen.dialogChoice = 0;
                            idx = 3;                    // Hardest
                        }
                    } else if (isKeyPressed(4112)) {
                        if (screen.dialogChoice > 0) {
                            screen.dialogChoice--;
                        }
                    } else if (isKeyPressed(8256)) {
                        if (screen.dialogChoice < 2) {
                            screen.dialogChoice++;
                        }
                    }
                    break;
                }
            }
            // idx 1 to 3 becomes difficulty 0 to 2. The stage id is the chapter's first stage:
            // chapter 2 gives 301.
            if (idx > 0) {
                GameData.difficulty = idx - 1;
                GameState.stageId = (GameData.chapter + 1) * 0x64 + 1;
                GameState.stageSub = 1;
                stageMenuOpen = false;
                GameState.state = 2;
            }
            if (isKeyPressed(65536)) {
                stageMenuOpen = false;
            }
            return;
        }

        scriptRunner.flushPending();
        // Map input is ignored while a script is busy, such as the door story started by
        // openWorldMap.
        if (GameState.busy) {
            return;
        }

        if (isKeyPressed(49184)) {
            // Only unlocked chapters (level 0) can be entered. A chapter with no recorded
            // difficulties starts on difficulty 0 without asking.
            if (GameData.stanceLevels[GameData.chapter] == 0) {
                if (GameData.stanceCounts[GameData.chapter] > 0) {
                    stageMenuOpen = true;  // show difficulty dialog
                } else {
                    GameData.difficulty = 0;
                    GameState.stageId = (GameData.chapter + 1) * 0x64 + 1;
                    GameState.stageSub = 1;
                    GameState.state = 2;
                }
            }
        } else if (isKeyPressed(5140)) {
            // Up or left moves to the previous chapter, and down or right to the next, wrapping
            // around all stanceLevels entries.
            GameData.chapter--;
            if (GameData.chapter < 0) {
                GameData.chapter = GameData.stanceLevels.length - 1;
            }
        } else if (isKeyPressed(10560)) {
            GameData.chapter++;
            if (GameData.chapter >= GameData.stanceLevels.length) {
                GameData.chapter = 0;
            }
        }
    }

    public final void openCharacterMenu() {
        // Flags the map as unloaded and shows the character menu (state 17).
        TileMap.unloaded = true;
        GameState.state = 17;
    }

    // --- resource reloaders ---

    // Reload the player actor images for the current phase
    static void reloadActorImages() {
        // All player sheets (54 to 58) and actor 4 are cleared first, so only the current phase's
        // images stay loaded. Example: phase 2 loads Actor56.png and Actor4-2.png. Phase 4 uses no
        // Actor4 variant.
        for (int i = 54; i <= 58; i++) {
            actorImages[i] = null;
            GameState.actorTypes[i].image = null;
        }
        actorImages[4] = null;
        GameState.actorTypes[4].image = null;
        System.gc();

        int actorIndex = 54 + GameData.phase;
        actorImages[actorIndex] = ResourceLoader.loadImage("/m_s_image/Actor" + actorIndex + ".png");
        GameState.actorTypes[actorIndex].unload();

        if (GameData.phase != 4) {
            actorImages[4] = ResourceLoader.loadImage("/m_s_image/Actor4-" + GameData.phase + ".png");
            GameState.actorTypes[4].unload();
        }
    }

    public final void drawActionIcons(boolean left, boolean right) {
        // The two icons are the 15x15 cells at x 0 and x 15 of titleImage, drawn at the left and
        // right footer positions.
        if (left) {
            ScreenTransition.drawClipped(GameState.graphics, titleImage, 85, 207, 15, 15, 0, 0);
        }
        if (right) {
            ScreenTransition.drawClipped(GameState.graphics, titleImage, 218, 207, 15, 15, 15, 0);
        }
    }

    private static void showMessage(String text, String unused) {
        // The text is centred in a 42 px wide area starting at x 72, one line height above y 224.
        TextPager.drawOutlinedText(GameState.graphics, text,
                72 + (42 - TextStyle.font.stringWidth(text) >> 1),
                224 - lineHeight, 0xedffa4, 0x611700, 20);
    }

    public static void returnToMenu() {
        // The current state is recorded so that backing out of the save screen (state 18) returns
        // to it. The save screen also uses returnState 5 to draw the title backdrop.
        GameState.returnState = GameState.state;
        GameState.state = 18;
    }

    private void runSaveSlotsScreen() {
        // Opened from the title, the animated-free backdrop is drawn. From a game, the pause
        // snapshot layer is used.
        if (GameState.returnState == 5) {
            // Opened from the title menu
            drawBackdrop(false);
        } else {
            ScreenTransition.drawImageUnclipped(GameState.graphics, TileMap.layers[2], 0, 0);
        }

        // Draw save slot list
        for (int i = 0; i < 3; i++) {
            GameState.graphics.setColor(0);

            // Highlight selected slot
            if (i != saveSlot) {
                // The selected slot and the others get different fills: 0x7f000000 versus
                // Integer.MAX_VALUE (0x7fffffff). The selected box is also outlined in white.
                ScreenTransition.fillAlphaRect(GameState.graphics,
                        22, 3 + i * 72, 275, 66, 0x7f000000);
            } else {
                ScreenTransition.fillAlphaRect(GameState.graphics,
                        22, 3 + i * 72, 275, 66, Integer.MAX_VALUE);
            }

            if (saveSlot == i) {
                GameState.graphics.setColor(0xffffff);
                GameState.graphics.drawRect(22, 3 + i * 72, 275, 66);
                // Draw slot info
                if (GameData.slotUsed[i]) {
                    Graphics graphics = GameState.graphics;
                    String text = "Chặng:" + GameText.locationNames[GameData.slotChapter[i]];
                    TextPager.drawOutlinedText(graphics, text, 24, 5 + 0 + i * 72,
                            0, 0xbcbcbc, 20);
                    // Minutes below 10 get a leading zero, so 9:05 shows as "9:05" and not "9:5".
                    TextPager.drawOutlinedText(GameState.graphics,
                            "Thời gian:" + GameData.slotMonth[i] + "Tháng "
                                    + GameData.slotDay[i] + "Ngày " + GameData.slotHour[i]
                                    + ":" + (GameData.slotMinute[i] < 10 ? "0" : "")
                                    + GameData.slotMinute[i],
                            24, 5 + lineHeight + i * 72, 0, 0xbcbcbc, 20);
                } else {
                    TextPager.drawOutlinedText(GameState.graphics, "Trống",
                            -1, 3 + (66 - lineHeight >> 1) + i * 72, 0, 0xbcbcbc, 20);
                }
            } else {
                GameState.graphics.setColor(0);
                GameState.graphics.drawRect(22, 3 + i * 72, 275, 66);
                // Draw slot info
                if (GameData.slotUsed[i]) {
                    Graphics graphics = GameState.graphics;
                    String text = "Chặng:" + GameText.locationNames[GameData.slotChapter[i]];
                    TextPager.drawOutlinedText(graphics, text, 24, 5 + 0 + i * 72,
                            0xedffa4, 0x734200, 20);
                    TextPager.drawOutlinedText(GameState.graphics,
                            "Thời gian:" + GameData.slotMonth[i] + "Tháng "
                                    + GameData.slotDay[i] + "Ngày " + GameData.slotHour[i]
                                    + ":" + (GameData.slotMinute[i] < 10 ? "0" : "")
                                    + GameData.slotMinute[i],
                            24, 5 + lineHeight + i * 72, 0xedffa4, 0x734200, 20);
                } else {
                    TextPager.drawOutlinedText(GameState.graphics, "Trống",
                            -1, 3 + (66 - lineHeight >> 1) + i * 72, 0xedffa4, 0x734200, 20);
                }
            }
        }

        TextPager.drawFooter(GameState.graphics, "Đồng ý", "Quay lại");

        switch (subState) {
            case 0: {
                // Slot selection
                if (isKeyPressed(49184)) {
                    // The prompt depends on whether the slot is used and on newGameFlag: used
                    // slots offer load/delete (5) or save/load (1), and empty slots offer a new
                    // game (6) or a plain save (7).
                    if (GameData.slotUsed[saveSlot]) {
                        // Slot has data
                        TextPager.clearPages(false);
                        if (newGameFlag) {
                            subState = 5;  // load or delete prompt
                        } else {
                            subState = 1;  // save or load prompt
                        }
                    } else {
                        // Empty slot
                        if (newGameFlag) {
                            subState = 6;  // new game prompt
                        } else {
                            subState = 7;  // save prompt
                        }
                    }
                } else if (isKeyPressed(65536)) {
                    // Exit
                    GameState.state = GameState.returnState;
                    newGameFlag = false;
                }
                if (isKeyPressed(5140)) {
                    saveSlot--;
                    if (saveSlot < 0) {
                        saveSlot = 2;
                    }
                } else if (isKeyPressed(10560)) {
                    saveSlot++;
                    if (saveSlot > 2) {
                        saveSlot = 0;
                    }
                }
                break;
            }
            case 1: {
                // Choose save or load
                int choice = gameScreen.drawChoiceDialog("Lưu lại", "Tải");
                // Choice 2 (load) goes to the load confirm, and choice 1 (save) to the overwrite
                // confirm, since the slot already holds data.
                if (choice == 2) {
                    // Load
                    TextPager.clearPages(false);
                    subState = 2;
                } else if (choice == 1) {
                    // Save
                    TextPager.clearPages(false);
                    subState = 4;
                }
                if (isKeyPressed(65536)) {
                    // Cancel
                    TextPager.clearPages(false);
                    subState = 0;
                }
                break;
            }
            case 2: {
                // Load confirm
                int choice = gameScreen.drawConfirmDialog("Tải ghi chép này?", "Đồng ý", "Hủy");
                if (choice == 1) {
                    if (GameState.state == 17) {
                        GameState.subChoice = 0;
                    }
                    // The session is reset before loading, so the slot's data replaces clean
                    // state. State 2 then runs the full stage load for the loaded stage id.
                    resetSession(true);
                    GameData.loadGame(saveSlot);
                    TextPager.clearPages(false);
                    GameState.state = 2;
                    subState = 0;
                    newGameFlag = false;
                } else if (choice == 2) {
                    subState = 0;
                    TextPager.clearPages(false);
                }
                if (isKeyPressed(65536)) {
                    // Cancel
                    TextPager.clearPages(false);
                    subState = 0;
                }
                break;
            }
            case 3: {
                // Delete confirm
                int choice = gameScreen.drawConfirmDialog("Xóa ghi chép này?", "Đồng ý", "Hủy");
                if (choice == 1) {
                    // Remove record store
                    try {
                        // A failure to delete the store is ignored, and the slot is still marked
                        // empty in memory.
                        RecordStore.deleteRecordStore(GameData.storeName + saveSlot);
                    } catch (RecordStoreException rse) {
                    }
                    GameData.slotUsed[saveSlot] = false;
                    TextPager.clearPages(false);
                    subState = 0;
                } else if (choice == 2) {
                    subState = 0;
                    TextPager.clearPages(false);
                }
                if (isKeyPressed(65536)) {
                    TextPager.clearPages(false);
                    subState = 0;
                }
                break;
            }
            case 4: {
                // Overwrite confirm
                int choice = gameScreen.drawConfirmDialog("Sửa lại hồ sơ lưu trữ này không?",
                        "Đồng ý", "Hủy");
                if (choice == 1) {
                    TextPager.clearPages(false);
                    GameData.saveGame(saveSlot);
                    subState = 0;
                } else if (choice == 2) {
                    subState = 0;
                    TextPager.clearPages(false);
                }
                if (isKeyPressed(65536)) {
                    TextPager.clearPages(false);
                    subState = 0;
                }
                break;
            }
            case 5: {
                // Load or delete prompt (slot has data)
                int choice = gameScreen.drawChoiceDialog("Tải", "Xóa");
                if (choice == 1) {
                    TextPager.clearPages(false);
                    subState = 2;
                } else if (choice == 2) {
                    TextPager.clearPages(false);
                    subState = 3;
                }
                if (isKeyPressed(65536)) {
                    TextPager.clearPages(false);
                    subState = 0;
                }
                break;
            }
            case 6: {
                // Start new game confirm
                int choice = gameScreen.drawConfirmDialog("Bắt đầu chơi game mới?",
                        "Đồng ý", "Hủy");
                if (choice == 1) {
                    if (GameState.state == 17) {
                        GameState.subChoice = 0;
                    }
                    // A new game is a session reset (stage 101) followed by the normal stage load.
                    resetSession(true);
                    TextPager.clearPages(false);
                    GameState.state = 2;
                    subState = 0;
                    newGameFlag = false;
                } else if (choice == 2) {
                    subState = 0;
                    TextPager.clearPages(false);
                }
                if (isKeyPressed(65536)) {
                    TextPager.clearPages(false);
                    subState = 0;
                }
                break;
            }
            case 7: {
                // Save game confirm
                int choice = gameScreen.drawConfirmDialog("Lưu kỷ lục?", "Đồng ý", "Hủy");
                if (choice == 1) {
                    TextPager.clearPages(false);
                    GameData.saveGame(saveSlot);
                    subState = 0;
                } else if (choice == 2) {
                    subState = 0;
                    TextPager.clearPages(false);
                }
                if (isKeyPressed(65536)) {
                    TextPager.clearPages(false);
                    subState = 0;
                }
                break;
            }
        }
    }

    // Game over / complete

    public static void openGameOverScreen() {
        // Opens the pause menu layout (gameOver unchanged), starting at the first entry with the
        // background redrawn, and stops the sound.
        GameState.state = 9;
        GameState.menuSel = 0;
        GameState.stateTimer = 0;
        sound.stop();
        TileMap.unloaded = true;
    }

    public static void markGameOver() {
        // The same screen in game-over mode. stateTimer 0 makes the game-over text and footer draw
        // on the next frame.
        GameState.stateTimer = 0;
        gameOver = true;
        GameState.state = 9;
    }

    // Loading screen: loads shared resources in 10% steps
    private void loadProgressScreen() {
        drawBackdrop(false);
        // The label shows the value before this frame's step, and the bar is 320 * loadProgress /
        // 100 px long, for example 96 px at 30%.
        TextPager.drawOutlinedText(GameState.graphics, "Đang tải" + loadProgress + "%", -1,
                190, 0xedffa4, 0x611700, 20);
        int barWidth = 320 * loadProgress / 100;
        GameState.graphics.setColor(0xff0000);
        GameState.graphics.drawLine(0, 239, 320, 239);
        GameState.graphics.setColor(0xffffff);
        GameState.graphics.drawLine(0, 239, barWidth, 239);
        // One step runs per frame, and the value then rises by 10, so loading takes eleven frames.
        // The steps depend on order: step 10 allocates actorImages, which step 80 fills, and step
        // 100 resets the counter and goes to the title.
        switch (loadProgress) {
            case 10:
                loadAnimations();
                loadAnimation(-1, GameState.musterAnim);
                break;
            case 20:
                titleImage = ResourceLoader.loadImage("/UI/title.png");
                dialogFrame = ResourceLoader.loadImage("/UI/dalog.png");
                keyIcon = ResourceLoader.loadImage("/UI/key.png");
                listIcon = ResourceLoader.loadImage("/UI/listIcon.png");
                moneyDigits = ResourceLoader.loadImage("/UI/moneynum.png");
                break;
            case 30:
                if (splashImages[2] == null) {
                    splashImages[2] = ResourceLoader.loadImage("/UI/splash2.png");
                }
                if (pointIcon == null) {
                    pointIcon = ResourceLoader.loadImage("/UI/point.png");
                }
                GameState.musterAnim.image = ResourceLoader.loadImage("/UI/muster.png");
                break;
            case 40:
                speedKeyIcon = ResourceLoader.loadImage("/UI/speedkey.png");
                hitFrame = ResourceLoader.loadImage("/UI/hitkuang.png");
                coolIcon = ResourceLoader.loadImage("/UI/cool.png");
                powerIcon = ResourceLoader.loadImage("/UI/power.png");
                break;
            case 50:
                lineImages[0] = ResourceLoader.loadImage("/UI/line1.png");
                lineImages[1] = ResourceLoader.loadImage("/UI/line2.png");
                lineImages[2] = ResourceLoader.loadImage("/UI/line3.png");
                break;
            case 60:
                actor5Image = ResourceLoader.loadImage("/m_s_image/Actor5.png");
                for (int i = 0; i < hitNumImages.length; i++) {
                    hitNumImages[i] = ResourceLoader.loadImage("/UI/hitnum" + (i + 1) + ".png");
                }
                break;
            case 70:
                gameScreen.loadFlowerImages();
                gameScreen.loadSoulImages();
                break;
            case 80:
                // Base actor sheets 0 to 9 are loaded here, except 4, whose image
                // reloadActorImages chooses by phase.
                for (int i = 0; i < 10; i++) {
                    if (i != 4) {
                        actorImages[i] = ResourceLoader.loadImage("/m_s_image/Actor" + i + ".png");
                    }
                }
                break;
            case 90:
                TileMap.createBuffer();
                break;
            case 100:
                loadProgress = 0;
                returnToTitle();
                return;
            default:
                break;
        }
        loadProgress += 10;
    }

    private void loadSplashScreen() {
        // Loads splash images 1 to 4 and plays menu music, and sets returnState to 5.
        // GameState.state is not changed here.
        unloadSceneImages(true);
        for (int i = 1; i <= 4; i++) {
            splashImages[i] = ResourceLoader.loadImage("/UI/splash" + i + ".png");
        }
        playStageMusic(0);
        ScriptRunner.setScript(null);
        GameState.returnState = 5;
    }

    // Menu/UI

    private void runStartMenu() {
        // Draw title background
        drawBackdrop(true);
        // Projectiles are drawn here and then advanced through updateProjectiles, decoration over
        // the animated title backdrop.
        gameScreen.drawProjectiles();

        // Bar behind the selected menu item
        ScreenTransition.fillAlphaRect(GameState.graphics, 0, 190, 320, 21, 0x7f000000);
        // splashImages[3] is a strip of 20 px tall labels. The row for 1-based menuSel starts at
        // (menuSel - 1) * 20, so menuSel 3 shows the strip from y 40.
        int width = splashImages[3].getWidth();
        int x = 320 - width >> 1;
        ScreenTransition.drawClipped(GameState.graphics, splashImages[3],
                x, 190, width, 20, 0, (GameState.menuSel - 1) * 20);

        // Arrow icons on either side of the selected item
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[4],
                x - 18 - (arrowTick / 3 % 3), 191);
        // The two arrows move apart by arrowTick / 3 % 3 px on each side, which gives a three-step
        // bob.
        ScreenTransition.drawBottomIcon(GameState.graphics, splashImages[4],
                x + width + (arrowTick / 3 % 3), 191, 18, 19, 0, 0);

        // Animate arrows
        arrowTick++;
        arrowTick %= 12;

        gameScreen.updateProjectiles(1);

        // Key handling
        if (isKeyPressed(49184)) {
            // Confirm selection
            switch (GameState.menuSel) {
                // Start loads the header of every slot, then opens the save screen in
                // new-game/load mode. Entries 2 to 4 open the info screen with subMenu set to the
                // same number, and entry 5 sets state 0, which ends runLoop.
                case 1:
                    // Start → save slot list
                    for (int i = 0; i < GameData.slotUsed.length; i++) {
                        GameData.loadSlotInfo(i);
                    }
                    newGameFlag = true;
                    returnToMenu();
                    break;
                case 2:
                case 3:
                case 4: {
                    // Options/Help/About → info submenu
                    GameState.stateTimer = 0;
                    subMenu = (byte) GameState.menuSel;
                    GameState.state = 11;
                    break;
                }
                case 5:
                    GameState.state = 0;
                    break;
            }
            GameState.stateTimer = 0;
            subState = 0;
        }

        // Navigate menu
        if (isKeyPressed(5140)) {
            // menuSel is 1-based and wraps between 1 and the entry count, 5.
            if (--GameState.menuSel < 1) {
                GameState.menuSel = startMenuItems.length;
            }
        } else if (isKeyPressed(10560) && ++GameState.menuSel > startMenuItems.length) {
            GameState.menuSel = 1;
        }
    }

    // --- shared render helpers ---

    public final void returnToTitle() {
        // All splash images, the menu panel and the leaf CG are loaded again, since scene
        // unloading drops most of them. menuSel 1 highlights Start.
        unloadSceneImages(true);  // free current resources
        // Reload splash images
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = ResourceLoader.loadImage("/UI/splash" + i + ".png");
        }
        menuPanel.image = ResourceLoader.loadImage("/UI/menu.png");
        cgImages[0] = ResourceLoader.loadImage("/CG/yezi.png");
        // Reset menu state
        GameState.stateTimer = 0;
        GameState.menuSel = 1;
        fromTitle = false;
        playStageMusic(0);
        GameState.state = 5;
    }

    private void drawBackdrop(boolean animate) {
        // Two copies of the cloud strip scroll left together, 320 px apart. The mist layer moves
        // down by scrollY (0 to 7), which changes every third call, only when animate is true.
        ScreenTransition.fillScreen(GameState.graphics, 0x4a93);

        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[5], 40 - scrollX, 0);
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[5], 360 - scrollX, 0);
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[1], 0, 142);
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[0], 0, 0);
        gameScreen.drawMist(72 + scrollY);
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[6], 40, 0);
        // Scroll offset when animated
        if (animate) {
            if (RandomUtil.everyNthCall(3)) {
                scrollY++;
                if (scrollY >= 8) scrollY = 0;
            }
            scrollX++;  // advance horizontal scroll
            if (scrollX >= 320) scrollX = 0;
        }
    }

    private void drawMenuList(String[] items, int selected, boolean left, boolean right) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, splashImages[2], 72, 16);

        // Rows share the 139 px panel height equally: 5 entries are 27 px apart and 2 entries are
        // 69 px apart.
        int spacing = 139 / items.length;  // vertical spacing derived from menu length
        for (int i = 0; i < items.length; i++) {
            if (selected == i) {
                // Active item
                gameScreen.drawSpriteAt(39, 40 + i * spacing, 33);
                TextPager.drawOutlinedText(GameState.graphics, items[i], -1,
                        56 + i * spacing + (22 - lineHeight >> 1),
                        0x1b221f, 0xffe129, 20);
            } else {
                // Inactive item
                gameScreen.drawSpriteAt(39, 40 + i * spacing, 34);
                TextPager.drawOutlinedText(GameState.graphics, items[i], -1,
                        56 + i * spacing + (22 - lineHeight >> 1),
                        0x1b221f, 0xc7c4bb, 20);
            }
        }
        // Action icons (left and right)
        drawActionIcons(left, false);
        drawActionIcons(false, right);
    }

    // --- save data helpers ---

    private static void resetSession(boolean resume) {
        // Dialog, message queue and script state are all cleared so that nothing from the previous
        // session runs after a load or new game. Chapter 0's stance level is set to 0 (unlocked)
        // and the start stage is 101.
        GameState.inDialog = false;
        GameState.dialogActive = false;
        gameScreen.hasPendingMessage = false;
        GameData.fillStrings(gameScreen.messageQueue, null);
        GameState.stageSub = 1;

        // Reset script runner state
        ScriptRunner scriptRunner2 = scriptRunner;
        GameState.scripts = null;
        GameState.scriptPos = 0;
        GameState.busy = false;
        scriptRunner2.pending = false;
        scriptRunner2.storyIndex = 0;

        // GameData reset
        GameData.resetGame(true);
        GameData.stanceLevels[0] = 0;
        GameState.stageId = 101;  // default starting stage
        resetPending = false;
    }

    // --- dialog ---

    public static void startDialog(int id, int type) {
        // Ignored while another dialog is open, so a second request cannot replace the running
        // lines.
        if (!GameState.dialogActive) {
            dialogType = type;
            dialogIndex = 0;
            dialogId = id;
            GameState.dialogActive = true;
            TextPager.clearPages(false);  // clear previous dialog state
            switch (dialogType % 10) {
                case 0:
                    dialogLines = GameText.dialogues[dialogId];  // assign dialog line array
                    break;
            }
        }
    }

    private void runDialogBox() {
        // Does nothing unless a dialog was started with startDialog.
        if (!GameState.dialogActive) {
            return;
        }

        int textColor = 0xffffff;
        int height = dialogFrame.getHeight();
        int width = dialogFrame.getWidth() - 8;

        if (dialogType / 10 == 0) {
            // Dialog with optional speaker portrait
            if (!hasPortrait) {
                Director self = this;
                String head = "";
                int charIndex = 0;
                // Parse the speaker name prefix
                do {
                    // The speaker prefix is copied up to and including the first ':'. A line such
                    // as "Guard: stop" gives "Guard:", and a line without ':' copies whole.
                    head = head + dialogLines[dialogIndex].charAt(charIndex);
                } while (dialogLines[dialogIndex].charAt(charIndex++) != ':'
                        && charIndex < dialogLines[dialogIndex].length());

                String portraitFile = "";
                // Match speaker to a portrait image
                self.hasPortrait = true;
                self.portraitLeft = false;
                // Four speaker prefixes map to head1 to head4.png. Only the first is drawn on the
                // left. Any other prefix leaves hasPortrait false, so the prefix is parsed again
                // on each frame of that line.
                if (head.equals("Tiger:")) {
                    portraitFile = "head1.png";
                    self.portraitLeft = true;
                } else if (head.equals("Chị gái:")) {
                    portraitFile = "head2.png";
                    self.portraitLeft = false;
                } else if (head.equals("Tree Soul:")) {
                    portraitFile = "head3.png";
                    self.portraitLeft = false;
                } else if (head.equals("Corleone:")) {
                    portraitFile = "head4.png";
                    self.portraitLeft = false;
                } else {
                    self.hasPortrait = false;
                }

                try {
                    if (self.hasPortrait) {
                        self.portrait = ResourceLoader.loadImage("/h_image/" + portraitFile);
                    }
                } catch (Exception e) {
                }
            }
            if (hasPortrait) {
                // Draw speaker portrait on left or right
                if (portraitLeft) {
                    ScreenTransition.drawImageUnclipped(GameState.graphics, portrait,
                            0, 240 - portrait.getHeight());
                } else {
                    ScreenTransition.drawImageUnclipped(GameState.graphics, portrait,
                            320 - portrait.getWidth(), 240 - portrait.getHeight());
                }
            }
            // Draw dialog frame at bottom of screen
            ScreenTransition.drawImageUnclipped(GameState.graphics, dialogFrame, 0, 240 - height);
            // Draw wrapped dialog text inside the frame
            TextPager.drawPagedText(GameState.graphics, dialogLines[dialogIndex],
                    textColor, 320 - width >> 1, (height - (lineHeight << 1) >> 1) + 240 - height + 22,
                    width, lineHeight << 1);
        } else if (dialogType / 10 == 1) {
            // Plain dialog (centered, no frame)
            int y = 240 - height >> 1;
            ScreenTransition.fillScreen(GameState.graphics, 0);
            // White text
            TextPager.drawPagedText(GameState.graphics, dialogLines[dialogIndex],
                    0xffffff, 320 - width >> 1, (height - (lineHeight << 1) >> 1) + y,
                    width, lineHeight << 1);
        }

        // SELECT key advances to next line
        if (isKeyPressed(49184) && TextPager.advance()) {
            TextPager.clearPages(false);
            dialogIndex++;
            portrait = null;
            hasPortrait = false;
            System.gc();
            // All lines consumed → end dialog and fire post-dialog events
            if (dialogIndex >= dialogLines.length) {
                dialogIndex = 0;
                GameState.dialogActive = false;
                dialogLines = null;
                switch (dialogType % 10) {
                    case 0:
                        // Map dialog IDs to actions
                        switch (dialogId) {
                            case 53:
                                if (!GameData.paused) {
                                    PurchaseFlow.begin(0);
                                    return;
                                }
                                break;
                            case 62:
                                ScriptRunner.loadStory(33);
                                break;
                        }
                        break;
                }
            }
        }
    }
}
