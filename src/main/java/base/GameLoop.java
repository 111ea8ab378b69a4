/*
 * Runs the game's single update-and-draw thread and holds the static state that the menu and game
 * screens share. The constructor builds the canvas, loads four dialog images and enters screen 2.
 * setScreen swaps between the menu screen object (ids 0 to 3) and the game scene object (the
 * listed game ids), freeing the other one. Each frame, run snapshots keys, resolves the quit and
 * exit prompts, then either waits on the music-start timer or updates the screen chosen by
 * screenId, repaints synchronously and sleeps to fill a 30 ms frame. The static handlers for the
 * save-slot, music and help-page menus clear their menu field when the menu closes.
 */
package base;

import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.LayoutBlock;
import unnamed.UiConstants;
import unnamed.Util;

/**
 * Main loop thread: reads input, updates the active screen and repaints the canvas.
 */
public final class GameLoop implements Runnable {
    public static GameCanvas canvas;
    public static MenuScreen menuScreen;
    public static GameScene gameScreen;
    // Set by the canvas's paint and by the platform's calls on other threads, and polled by the
    // loop without a pause, so it is volatile, as frozen is.
    public static volatile boolean running = true;
    /**
     * Ends the run loop once set; only screen 38 sets it, after which run releases both screens
     * and destroys the midlet.
     */
    private static boolean stopped = false;
    /**
     * Written at the end of every setScreen call, even for ids that match no case there such as 9
     * and 38, so run's dispatch still reaches them.
     */
    public static int screenId = 0;
    /**
     * Pending choice in the music menu, 0 off and 1 on; toggleMusic copies it to
     * GameCanvas.selectedItem on confirm and resets it to 0 whenever the menu closes.
     */
    public static int musicOn = 0;
    public static int lastScreen = 0;
    public static LayoutBlock saveMenu;
    public static LayoutBlock volumeMenu;
    public static LayoutBlock helpMenu;
    /**
     * Decides in handleSaveInput whether confirming a slot saves into it (true) or loads from it
     * (false).
     */
    public static boolean saveMode;
    public static String[] toggleLabels;
    public static boolean exitPending;
    public static int selectedIndex = 0;
    private static long frameStartTime;
    public static boolean quitRequested;
    public static Image lastImage;
    public static boolean gameFinished;
    public static int menuMode = 0;
    public static int loadStep = 0;
    // Selected save slot (1-3)
    public static int cursorIndex = 1;
    public static Image[] diaImages;
    public static volatile boolean frozen = false;
    /**
     * While true, run skips screen updates and frame pacing and only repaints, until bgm1.mid is
     * due to start.
     */
    public static boolean bgmTimerActive = false;
    private static long bgmStartTime;
    /**
     * Set by the key with code 524288 and cleared when the wait ends; the 10 second wait only
     * counts from bgmStartTime while this is true.
     */
    public static boolean bgmTimed;
    private static long frameElapsed;

    /**
     * Builds the canvas first, fills diaImages from /dia/d0 to /dia/d3, sets the message width to
     * 200 and opens screen 2, which creates the menu screen and loads its common images.
     */
    public GameLoop() {
        canvas = new GameCanvas();
        diaImages = new Image[4];
        for (int ix = 0; ix < diaImages.length; ix++) {
            diaImages[ix] = Util.loadImage("/dia/d" + ix);
        }
        UiConstants.messageWidth = 200;
        setScreen(2);
    }

    /**
     * Menu ids free the game scene and keep or create the menu screen; game ids do the reverse.
     * Any other id, such as 9 or 38, leaves both objects untouched and only changes screenId.
     * Screen 1 loads no images.
     */
    public static void setScreen(int screen) {
        screens:
        switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (gameScreen != null) { gameScreen.releaseScene(); gameScreen = null; }
                if (menuScreen == null) { menuScreen = new MenuScreen(); }
                switch (screen) {
                    case 0: menuScreen.loadIntroImages(); break;
                    case 2: MenuScreen.loadCommonImages(); break;
                    case 3: menuScreen.loadMenuImages(); break;
                }
                break;
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 31:
            case 32:
            case 36:
                if (menuScreen != null) { menuScreen.releaseImages(); menuScreen = null; }
                if (gameScreen == null) { gameScreen = new GameScene(); }
                switch (screen) {
                    // Screen 22 disables input, picks a tip and stops music if it is enabled;
                    // break screens skips the timer reset below.
                    case 22:
                        GameCanvas.inputEnabled = false;
                        gameScreen.pickTip();
                        if (GameCanvas.selectedItem > 0 && GameCanvas.music != null) {
                            GameCanvas.music.stop();
                        }
                        break screens;
                    case 23:
                        GameScene.activePanel = null;
                        break screens;
                    case 15:
                        // The text width leaves four wide characters of margin: for example, a
                        // wideCharWidth of 12 gives 240 - 48 = 192.
                        gameScreen.loadText("intro.dat", 0, 240 - 4 * UiConstants.wideCharWidth);
                        gameScreen.textX = 138;
                        gameScreen.textY = 99;
                        GameScene.shadeLevel = 0xff;
                        GameData.loadIntroImages();
                        GameScene.sprites = Util.loadImage("/intro/introword");
                        // revealRows is pointed at revealTable, and revealCounts gets one counter
                        // per entry of it.
                        GameScene.revealCounts = new int[(GameScene.revealRows = GameScene.revealTable).length];
                        GameScene.cutsceneActors = new Animation[2];
                        for (int i = 0; i < GameScene.cutsceneActors.length; i++) {
                            // The two cutscene actors use sprite ids 23 and 24, and the four
                            // battle actors below use 25 to 28.
                            GameScene.cutsceneActors[i] = GameData.getSprite((short) (23 + i), 1);
                            GameScene.cutsceneActors[i].play(-1);
                        }
                        GameScene.battleActors = new Animation[4];
                        for (int i = 0; i < GameScene.battleActors.length; i++) {
                            GameScene.battleActors[i] = GameData.getSprite((short) (25 + i), 1);
                            GameScene.battleActors[i].play(-1);
                        }
                        // The intro is marked skippable only when a record store named "index"
                        // exists.
                        if (Util.hasRecordStore("index")) {
                            gameScreen.skippable = true;
                        }
                        if (GameCanvas.selectedItem > 0 && GameCanvas.music != null) {
                            GameCanvas.music.resume();
                        }
                        GameCanvas.inputEnabled = false;
                        break;
                    case 36:
                        // One single-element row per poem line replaces the shared reveal table.
                        GameScene.revealRows = new int[GameScene.poemLines.length][1];
                        gameScreen.resetCreditsWipe();
                        GameScene.poemHold = false;
                        GameScene.credits = new Particle[6];
                        for (int i = 0; i < GameScene.credits.length; i++) {
                            GameScene.credits[i] = new Particle();
                        }
                        break;
                    default:
                        break screens;
                }
                // Only screens 15 and 36 restart the timer
                GameScene.lastBeatTime = System.currentTimeMillis();
                break;
        }
        screenId = screen;
    }

    public final void run() {
        try {
            // While running is false the loop only re-reads the time and these flags, with no
            // sleep.
            while (!stopped) {
                frameStartTime = System.currentTimeMillis();
                if (running) {
                    // Takes this frame's key state before any prompt or screen reads it.
                    GameCanvas.snapshotKeys();
                    // quitRequested and exitPending each consume the pending action and clear keys,
                    // so when both are set the second sees no action from this frame.
                    if (quitRequested) {
                        // Action 30 confirms and ends the game through screen 38; 31 dismisses the
                        // prompt; any other action leaves quitRequested set, so the prompt stays
                        // up.
                        switch (GameCanvas.takeAction()) {
                            case 30:
                                gameFinished = true;
                                quitRequested = false;
                                if (lastImage == null) { lastImage = Util.loadImage("/g+/last"); }
                                setScreen(38);
                                break;
                            case 31:
                                quitRequested = false;
                                break;
                        }
                        // Clearing keys here keeps the key that answered the prompt from also
                        // reaching the screen update.
                        GameCanvas.clearKeys();
                    }
                    if (exitPending) {
                        switch (GameCanvas.takeAction()) {
                            case 30:
                                // Confirming returns to the menu, then falls through so both
                                // answers clear exitPending.
                                setScreen(3);
                                // fall through
                            case 31:
                                exitPending = false;
                                break;
                        }
                        GameCanvas.clearKeys();
                    }
                    // A frozen loop does no update, repaint or sleep.
                    if (!frozen) {
                        if (bgmTimerActive) {
                            // Example: the key is pressed at 1000 ms, so music starts on the first
                            // frame after 11000 ms, and only if music is enabled and none is
                            // loaded yet.
                            if (bgmTimed && System.currentTimeMillis() - bgmStartTime > 10000) {
                                bgmTimed = false;
                                bgmTimerActive = false;
                                if (GameCanvas.selectedItem > 0 && GameCanvas.music == null) {
                                    GameCanvas.playMusic("bgm1.mid");
                                    GameCanvas.music.resume();
                                }
                            }
                            if (GameCanvas.wasPressed(524288) && !bgmTimed) {
                                bgmTimed = true;
                                bgmStartTime = System.currentTimeMillis();
                            }
                            canvas.repaint();
                            // Skips the screen update and the frame sleep, so this wait repaints
                            // as fast as the loop turns.
                            continue;
                        }
                        screens:
                        switch (screenId) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                if (menuScreen != null) { menuScreen.update(); }
                                break;
                            case 9:
                                // Action 30 ends the game as the quit prompt does; 31 returns to
                                // menu screen 3.
                                switch (GameCanvas.takeAction()) {
                                    case 30:
                                        gameFinished = true;
                                        quitRequested = false;
                                        if (lastImage == null) { lastImage = Util.loadImage("/g+/last"); }
                                        setScreen(38);
                                        break;
                                    case 31:
                                        setScreen(3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 15:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 27:
                            case 31:
                            case 32:
                            case 36:
                                if (gameScreen != null) { gameScreen.update(); }
                                break;
                            case 38:
                                // Either answer stops the loop; 30 first asks the platform to open
                                // the ExitUrl application property and ignores any failure. Other
                                // actions break out and keep the screen.
                                switch (GameCanvas.takeAction()) {
                                    case 30:
                                        String url = MainMidlet.midlet.getAppProperty("ExitUrl");
                                        try {
                                            MainMidlet.midlet.platformRequest(url);
                                        } catch (Exception ignore) { }
                                        break;
                                    case 31:
                                        break;
                                    default:
                                        break screens;
                                }
                                stopped = true;
                                gameFinished = false;
                                break;
                        }
                        // Example: a frame that took 12 ms sleeps 18 ms; a negative elapsed time
                        // sleeps the full 30 ms; 30 ms or more sleeps not at all.
                        long startTime = frameStartTime;
                        canvas.repaint();
                        canvas.serviceRepaints();
                        frameElapsed = System.currentTimeMillis() - startTime;
                        if (frameElapsed < 30) {
                            try {
                                if (frameElapsed >= 0) {
                                    Thread.sleep(30 - frameElapsed);
                                } else {
                                    Thread.sleep(30);
                                }
                            } catch (InterruptedException ignore) { }
                        }
                    }
                }
            }
            // After the loop both screens are released before the midlet is destroyed and its
            // reference cleared.
            if (menuScreen != null) { menuScreen.releaseImages(); menuScreen = null; }
            if (gameScreen != null) { gameScreen.releaseScene(); gameScreen = null; }
            MainMidlet.midlet.destroyApp(true);
            MainMidlet.midlet = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles input on the save/load slot picker.
     * Returns true when saving into a slot that is already used.
     */
    public static boolean handleSaveInput(int key) {
        int slot;
        // Keys 0 and 1 move the cursor and wrap around, so up from slot 1 gives 3 and down from 3
        // gives 1.
        switch (key) {
            case 0:
                if (cursorIndex > 1) { cursorIndex--; } else { cursorIndex = 3; }
                break;
            case 1:
                if (cursorIndex < 3) { cursorIndex++; } else { cursorIndex = 1; }
                break;
            case 4:
            case 30:
                // A slot counts as used when both its scene id and its creation time are positive.
                slot = cursorIndex - 1;
                if (saveMode) {
                    // Slot already used: report it instead of saving
                    if (GameData.slotSceneIds[slot] > 0 && GameData.slotCreateTims[slot] > 0) {
                        return true;
                    }
                    // World and camera state are written first, then the slot's scene id, name and
                    // timestamps, and saveIndex persists that metadata.
                    GameScene.world.saveGame(cursorIndex);
                    GameScene.camera.saveState(cursorIndex);
                    GameData.slotSceneIds[slot] = GameScene.camera.mapId;
                    GameData.slotNames[slot] = GameScene.camera.name;
                    GameData.slotCreateTims[slot] = System.currentTimeMillis();
                    GameData.slotCreateTimeWords[slot] = Util.formatDateTime(GameData.slotCreateTims[slot]);
                    GameData.saveIndex();
                } else if (GameData.slotSceneIds[slot] > 0 && GameData.slotCreateTims[slot] > 0) {
                    menuMode = 2;
                    if (menuScreen != null) { menuScreen.unloadImages(); }
                    // setScreen(22) frees the menu screen and creates gameScreen before its
                    // activeMenu is cleared on the next lines.
                    setScreen(22);
                    saveMenu = null;
                    gameScreen.activeMenu = null;
                    GameScene.menuScroll = 0;
                }
                break;
            case 31:
                // Cancel closes the picker and puts the cursor back on slot 1.
                saveMenu = null;
                cursorIndex = 1;
                break;
        }
        return false;
    }

    public static void toggleMusic(int key) {
        // Labels are built on first use and dropped again when the menu closes.
        if (toggleLabels == null) { toggleLabels = new String[]{"\u5173", "\u5f00"}; }
        switch (key) {
            case 2:
            case 3:
                // Keys 2 and 3 flip the pending choice without applying it.
                musicOn = musicOn == 0 ? 1 : 0;
                return;
            case 4:
            case 30:
                // Confirm stores the choice, stops any music and restarts bgm1.mid only when music
                // is on and a screen object exists.
                GameCanvas.selectedItem = musicOn;
                GameCanvas.stopMusic();
                if (musicOn > 0) {
                    if (menuScreen != null) {
                        GameCanvas.playMusic("bgm1.mid");
                        GameCanvas.music.resume();
                    }
                    if (gameScreen != null) {
                        GameCanvas.playMusic("bgm1.mid");
                        GameCanvas.music.resume();
                    }
                    break;
                }
                break;
            case 31:
                break;
            // Other keys return early and keep the menu open; only confirm and cancel reach the
            // reset below.
            default:
                return;
        }
        volumeMenu = null;
        toggleLabels = null;
        musicOn = 0;
    }

    public static void handlePageInput(int key) {
        switch (key) {
            case 0:
                // page is clamped to 0..totalPage inclusive, so a totalPage of 3 gives
                // indices 0 to 3.
                if (--GameData.page <= 0) { GameData.page = 0; return; }
                break;
            case 1:
                // Example with totalPage 3: from page 3 the next key gives 4, which is at least 4,
                // so page goes back to 3.
                if (++GameData.page >= GameData.totalPage + 1) { GameData.page = GameData.totalPage; return; }
                break;
            case 4:
            case 30:
            case 31:
                // Any of these keys closes help, drops the loaded pages and rewinds to page 0.
                helpMenu = null;
                GameData.allPage = null;
                GameData.page = 0;
                break;
        }
    }
}
