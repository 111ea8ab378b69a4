/*
 * Runs one frame of logic and drawing for the screens chosen by GameLoop.screenId: the intro (15),
 * the map (20), pause (21), loading (22), the menu (23), screen 31 and the credits (36). update
 * serves any open message first and then the current screen; draw renders that screen and then the
 * message on top. On the map screen, entities sit in the static drawables list, sorted by y. Each
 * frame the map screen also runs fades, camera pans, speech tips, shop and item panels and script
 * stepping in a fixed order. Scripts wait on the callback ScriptPlayer, and each of these effects
 * releases it by clearing its waiting flag when it finishes. world and camera must be set before
 * the map, pause or menu screens run, and releaseScene clears them.
 */
package base;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.ItemData;
import unnamed.LayoutBlock;
import unnamed.UiConstants;
import unnamed.Util;

/**
 * Scene state for the map, intro, menu, loading and credits screens. The entity lists and many
 * menu fields are static, so they outlive any one GameScene and are shared by every instance.
 * Actor positions are read crosswise throughout: pixelWidth is used as the x coordinate, pixelX as
 * the y coordinate, and id as a lookup code.
 */
public final class GameScene {
    /**
     * Draw and update order for the map screen, kept in ascending pixelX, which serves as the
     * vertical coordinate, so lower actors are drawn later and end up on top. refreshList fills it
     * from items, monsters, npcs, buildings, triggers and the hero. The map update walks it to
     * step every entity, and renderWorld draws it after marker layer 2.
     */
    public static Vector drawables = new Vector();
    /**
     * Copied into drawables unsorted at the start of each full rebuild, so its order is the base
     * that the other lists are inserted into. setTouch also scans it for Npc entries of kind 6.
     */
    public static Vector items = new Vector();
    /**
     * Searched by findActor in mode 2 for camera pans of types 3 and 4, and by showTip for
     * objectType 100. decayCooldowns counts down one skill of each Creature found in it.
     */
    public static Vector npcs = new Vector();
    /**
     * findActor reads it in modes 0 and 1, which match Npc entries, and showTip's default branch
     * casts every element to Npc, so those paths expect Npcs here.
     */
    public static Vector monsters = new Vector();
    /**
     * Only merged into drawables during a full rebuild in refreshList.
     */
    public static Vector buildings = new Vector();
    /**
     * MapMarker list. A marker's kind picks the layer renderLayer draws it on. Kind 0 markers are
     * also merged into drawables and updated there, while the map screen updates the others in a
     * separate loop. fireTriggers finds markers by sprite.animId.
     */
    public static Vector triggers = new Vector();
    /**
     * Holds int[] tracker entries: [1] is 2 for a goods item or 3 for an actor, [2] the id, [3]
     * the target count and [4] the index into counts. renderWorld lists them, dropLoot matches
     * goods drops against them, and releaseScene empties the list.
     */
    public static Vector effects = new Vector();
    /**
     * Rebuilt from the definition tables every frame while the shop panel is open and no message
     * or sub-panel is. handleTrade case 101 and the shop key handling read it by subIndex. It
     * holds ItemData for listKind 0 and 1 and Entity definitions for listKind 2.
     */
    public static Vector shopItems = new Vector();
    /**
     * Short notices are appended here, such as a full bag in dropLoot or a menu key pressed on the
     * map before cooldowns[4] reaches 20.
     */
    public static Vector messages = new Vector();
    /**
     * Each entry is a short[3] added by dropLoot: [0] is 1 for money, 2 for equipment or 3 for
     * goods. For money [1] is the amount; otherwise [1] is the id and [2] the amount.
     * lastRewardTime is stamped with each addition.
     */
    public static Vector rewards = new Vector();
    /**
     * The hero. Nearly every update and draw path dereferences it, so it must be set before the
     * scene runs; releaseScene releases and nulls it.
     */
    public static HeroPlayer world;
    /**
     * The current map. It supplies cameraX and cameraY for converting to screen coordinates,
     * mapId, mapScript and the map drawing. releaseScene resets and nulls it.
     */
    public static GameMap camera;
    /**
     * Script player waiting on this scene. Fades, pans, messages, timers and tips finish by
     * setting its waiting flag to false, which lets the script continue. updateScripts steps it
     * and drops it once it has stopped.
     */
    public ScriptPlayer callback;
    /**
     * When set and the callback has stopped, updateScripts steps the map script once before
     * disposing of the callback; the flag is cleared either way.
     */
    public boolean endMapScript;
    /**
     * Map to load, set by changeMap for the loading screen to pick up.
     */
    public int nextMapId;
    /**
     * Starts from GameData.loadedCount and is overwritten with camera.mapId each time changeMap
     * runs.
     */
    public int previousMapId = GameData.loadedCount;
    /**
     * A value above 0 requests a map change. The map screen handles it when no tip is shown and
     * GameCanvas.active is set, and updateFade handles it when a fade-out ends. Both paths clear
     * it after calling changeMap.
     */
    public int queuedMapId = 0;
    /**
     * Set by requestSort; refreshList does nothing until it is true and clears it afterwards.
     */
    private boolean dirty;
    /**
     * True makes the next refreshList rebuild drawables from scratch. After that rebuild it is
     * false, and later refreshes only re-sort the existing list.
     */
    protected boolean rebuildList = true;
    /**
     * Static, so values survive scene changes until releaseScene clears them. Index 4 gates the menu
     * and pause keys, which work only once it reaches 20. Index 5 receives the answer of a script
     * choice prompt, 1 or 2.
     */
    public static int[] cooldowns = new int[20];
    /**
     * Progress counters, addressed by index from tracker entries in effects (entry[4]). dropLoot
     * raises them and renderWorld shows them as count/target.
     */
    public static int[] counts = new int[10];
    /**
     * UI element 4, fetched once by loadIcons and drawn under the tab sub-panel on screen 23.
     */
    private LayoutBlock panel;
    /**
     * UI elements 8 to 13, indexed by menuStack[0], so tab values 0 to 5 each have their own
     * panel.
     */
    private LayoutBlock[] subPanels;
    /**
     * Banner drawn by renderWorld at the current letterbox height. The map screen animates
     * bannerOffset once the banner is a second old and nulls it when the animation ends.
     */
    public LayoutBlock overlay;
    /**
     * Time in milliseconds when the overlay was shown; the pulse starts one whole second later.
     */
    public long overlayTime;
    /**
     * Open sub-panel. While it is non-null, every key goes to handleTrade, whose switch on the
     * panel type decides what the key does.
     */
    public static LayoutBlock activePanel;
    /**
     * Shop window. While it is set, the map screen rebuilds shopItems and runs the shop grid, and
     * handleTrade panel 15 treats a non-null value as buying rather than selling.
     */
    public LayoutBlock tradePanel;
    /**
     * While set, the map screen sends input to handleBuy, and renderWorld draws it.
     */
    public LayoutBlock inventoryPanel;
    /**
     * Equipment chosen for handleBuy; after a purchase it also feeds the equip prompt of subMode
     * 1.
     */
    public ItemData selectedItem;
    /**
     * Shop entry chosen in the grid: an ItemData for listKind 0 and 1, or an Entity definition for
     * listKind 2, cast accordingly in updateMessage and handleTrade.
     */
    public Object selectedEntry;
    /**
     * Set after a purchase in handleBuy and cleared when handleBuy is cancelled.
     */
    public boolean tradeOpen;
    /**
     * Depth into menuStack: 0 is the tab row, and 1 and 2 are nested cursors. adjustSelection and
     * the grid handlers move the cursor stored at menuStack[menuIndex].
     */
    public static int menuIndex = 0;
    /**
     * [0] is the current tab, and [1] and [2] are cursors at the deeper levels. It is null until
     * enterMenu or updateMenu creates it. The map screen nulls it before opening the menu, so each
     * visit starts on tab 0.
     */
    public static int[] menuStack;
    /**
     * First visible row of the current list. It is reused as the page start of tip text and as the
     * cursor of the pause menu on the map screen.
     */
    public static int menuScroll = 0;
    /**
     * Hero sprite for the menu, built by loadHeroAnimation and dropped when the menu closes.
     */
    public static Animation heroAnimation;
    /**
     * quantity times the unit price of the open quantity panel, recomputed after each change.
     */
    public static int priceTotal;
    /**
     * Units chosen in the quantity panels. Set to 1 when a panel opens and reset to 0 by list
     * movement in tab 4.
     */
    public static int quantity;
    public static int tradeIndex;
    /**
     * Shop list filter: 0 keeps level-0 equipment of kind 1 or 8, 1 keeps level-0 equipment of
     * other kinds, and 2 keeps goods of type 1 or 3. It is also passed as the item kind to
     * world.addItems when buying.
     */
    public static int listKind;
    /**
     * Cursor in the shop grid, and the option index inside panels 17 to 20.
     */
    public static int subIndex;
    /**
     * Inventory entry under the cursor: [0] is 1 for equipment or 2 for goods, [1] the id and [2]
     * the stack count.
     */
    public static short[] pendingItem;
    /**
     * Reset to 0 whenever panel 19 or 20 handles a confirm or back key.
     */
    public static int pickX;
    public static int pickY;
    /**
     * Tells updateMessage what a kind 4 prompt without closeAction 1 confirms: 1 equipping a
     * just-bought item, 3 overwriting a save slot, 4 buying the selectedEntry.
     */
    private int subMode;
    /**
     * Wrapped lines of the current message, or null when none is shown. handleTrade's panel 20
     * checks it so that a message already set is not replaced.
     */
    public String[] messageLines;
    /**
     * Two labels of a kind 4 prompt, taken from the text after each '|' or from the default pair.
     */
    private String[] choiceLabels;
    /**
     * Message mode: 0 none; 1 and 3 close after a timeout; 2, 6, 7 and 8 close on a key; 4 asks a
     * two-way choice; 5 fades text in and out. Because it is static, it survives a new GameScene
     * until the constructor resets it.
     */
    private static int messageKind = 0;
    /**
     * When 1, closing a kind 2 message switches to screen 3. handleBuy sets it to 4.
     */
    public int returnMode;
    /**
     * When 1, closing the message releases callback. For kind 4, a value of 1 also makes the
     * answer arrive through keys into cooldowns[5].
     */
    private int closeAction;
    /**
     * Top-left corner of the message text, centred on the 240 by 320 screen by showMessage; textW
     * and textH give its size.
     */
    int textX;
    int textY;
    private int textW;
    private int textH;
    /**
     * True while a speech tip from showTip is on screen. The map screen pages through it, and
     * while it is set the map's menu keys and queued map changes are not handled.
     */
    public static boolean tipShown = false;
    /**
     * Tip text wrapped to the box width.
     */
    public String[] tipLines;
    /**
     * First character of the showTip script, split off from the displayed text.
     */
    public char tipIcon;
    /**
     * Names looked up in tip text; each hit is recorded in tipColors by its index here.
     */
    private String[] elementNames = {"\u9f99\u5760", "\u7834\u519b", "\u8840\u6012\u77f3", "\u5415\u5e03", "\u5438\u661f",
            "\u82d7\u5be8", "\u817e\u4e91"};
    /**
     * One row for each name from elementNames found in the text: {name index, character position,
     * length}. Null when no name is found.
     */
    public int[][] tipColors;
    /**
     * Highest tip line revealed so far. The map screen advances it by one line per frame within a
     * two-line page.
     */
    private int tipLine;
    public String tipText;
    /**
     * Set by showTip and cleared on the next map update, so the box is drawn and keys are read
     * only from the frame after it opens.
     */
    private boolean tipPending = false;
    /**
     * Set when a fade-out to full black ends. draw then paints only a black screen with messages
     * and tips, moveTowardTarget finishes pans at once, and updateScripts runs the map script.
     */
    public boolean sceneDone;
    /**
     * Direction of the running fade: true shrinks the black bars or cells, false grows them.
     */
    private boolean fadingIn;
    /**
     * Current height of each black bar in fade modes 0, 1 and 100, measured from the top and
     * bottom edges.
     */
    private int fadeCurrent;
    /**
     * Bar height at which the fade ends.
     */
    private int fadeTarget;
    /**
     * Start time of a timed message or a setTimer wait, in milliseconds; 0 means no timer is
     * running.
     */
    private long messageStartTime;
    /**
     * update compares it with elapsed whole seconds while no message shows. updateMessage compares
     * it with elapsed milliseconds for kinds 1 and 3, for which showMessage sets 3000.
     */
    private int timeoutMs;
    /**
     * Frames of shake left; draw and renderWorld offset y by shakeOffsets[shakeTime % 4].
     */
    public int shakeTime = 0;
    public boolean shaking;
    /**
     * Frames of flash left; the screen is filled black on multiples of 4 and white otherwise.
     */
    private int flashCount = 0;
    private boolean flashing;
    public boolean comboFlash;
    /**
     * True while a camera pan from startCameraPan runs; the map update calls moveTowardTarget each
     * frame.
     */
    private boolean moving;
    /**
     * Pan type given to startCameraPan; on arrival it decides which actor is shown again.
     */
    private int moveKind;
    /**
     * Actor code searched for by pan types 2, 3, 4 and 6.
     */
    private int targetIndex;
    /**
     * Pan goal in map coordinates.
     */
    private int targetX;
    private int targetY;
    /**
     * Current pan point in map coordinates. It starts at the screen centre and moves 10 pixels per
     * frame.
     */
    private int curX;
    private int curY;
    /**
     * Set from outside to stop the drawables update loop for the current frame; the loop clears
     * it.
     */
    public boolean interrupted;
    private int tipIndex;
    /**
     * Vertical shift of the overlay banner: it starts at fontHeight, counts down to 0 and then
     * back up during the pulse.
     */
    public int bannerOffset = UiConstants.fontHeight;
    /**
     * Frames since the last step; bannerOffset moves once every fourth frame.
     */
    public int bannerTick = 0;
    /**
     * Counted down by 2 per frame after the pulse; when it reaches 0 or less the overlay is
     * removed.
     */
    public int bannerFade = 0;
    /**
     * pulseDown and pulseUp mark the two halves of the banner movement as done.
     */
    public boolean pulseDown;
    public boolean pulseUp;
    /**
     * Reset to false when the overlay ends.
     */
    public boolean pulseLocked = false;
    /**
     * Screen position of the tip arrow's point, computed by showTip and passed to Util.drawDialog.
     */
    private static int tipArrowX = 0;
    private static int tipArrowY = 0;
    /**
     * Arrow side code passed to Util.drawDialog. showTip picks 0 to 3 from the horizontal band and
     * from whether the box is below the target.
     */
    private static int tipSide = 0;
    /**
     * Top edge of the tip box after placement.
     */
    private static int tipY = 0;
    /**
     * Left edge of the tip box, kept within 0..240 as far as the width allows.
     */
    private static int tipLeft;
    /**
     * Tip box size: the text size plus 10 pixels vertically and 20 horizontally.
     */
    private static int tipH = 0;
    private static int tipW = 0;
    /**
     * Vertical offset of the intro background and icons. Phases 0 and 1 raise it by 2 pixels per
     * frame up to 20, and phase 3 lowers it to -162.
     */
    private int bgOffset = -132;
    /**
     * In a kind 5 message it is true while the text brightens; on the credits screen it is true
     * once the current poem line is fully lit.
     */
    public static boolean poemHold;
    /**
     * Set when a kind 5 message has fully brightened; the text then darkens, and the message
     * closes at 0.
     */
    private static boolean fadeOutStarted;
    /**
     * Grey level used for fading text, from 0 (black) to 255 (white).
     */
    public static int shadeLevel = 0;
    /**
     * Lines read by loadText and drawn by drawText mode 0.
     */
    private String[] loadedLines;
    /**
     * Lines shown one at a time on the credits screen.
     */
    public static final String[] poemLines = {"\u660e\u73e0\u4ea4\u7389\u4f53",
            "\u73ca\u745a\u95f4\u6728\u96be", "\u7f57\u8863\u4f55\u98d8\u98d8", "\u8f7b\u88fe\u968f\u98ce\u8fdc",
            "\u987e\u76fc\u9057\u5149\u5f69", "\u957f\u5578\u6c14\u82e5\u5170\u2026"};
    /**
     * Grey level for each poem line, used by drawText mode 3; sized to match poemLines.
     */
    private static int[] poemShades = new int[poemLines.length];
    /**
     * Line of poemLines currently shown on the credits screen.
     */
    private int poemIndex;
    /**
     * Pause menu (UI element 32) on the map screen; menuScroll is its cursor over entries 0 to 6.
     */
    public LayoutBlock activeMenu;
    /**
     * How many frames of each column of revealRows have been drawn so far; null when no reveal
     * runs.
     */
    public static int[] revealCounts;
    /**
     * Table of sprite frame numbers being revealed, one row per column; phase 4 points it at
     * revealTable.
     */
    public static int[][] revealRows;
    public static int[][] slotTable = {{1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 11, 12, 13, 14, 15, 16}, {17, 18, 0}};
    /**
     * Frame numbers into sprites for the intro reveal. drawText mode 1 maps frame f to source x (f
     * / 6) * 19 and source y (f % 6) * 16. For example, frame 23 gives x 57 and y 80 for a 19 by
     * 16 cell.
     */
    static int[][] revealTable = {{19, 20, 21, 22, 10, 23, 24, 25}, {23, 26, 25, 27, 28, 8, 29}};
    public static Image sprites;
    /**
     * Column currently being revealed. Each 250 ms step shows one more frame of it or moves on to
     * the next column.
     */
    private static int revealIndex = 0;
    /**
     * Time of the last intro step, used for the 250 ms reveal rhythm and for the 3-second holds.
     */
    public static long lastBeatTime;
    public static long lastRewardTime;
    /**
     * scrollY is how far the intro side images have slid down, at 8 pixels per frame in phase 0.
     */
    public int scrollX;
    public int scrollY;
    public int scrollCount;
    /**
     * Intro state on screen 15: 0 slides in, 1 reveals, 2 and 3 move the battleActors animation
     * diagonally, 4 waits for an animation, 5 reveals text frames, and 6 holds and then leaves. 99
     * waits 3 seconds and restarts at 0.
     */
    public int phase = 0;
    /**
     * When set, the skip key jumps to phase 6 with lastBeatTime pushed 3 seconds back, so the
     * intro ends on the next frame; draw also shows a skip label.
     */
    public boolean skippable;
    /**
     * Animations refreshed every intro frame and drawn at iconPositions; released when the intro
     * ends.
     */
    public static Animation[] cutsceneActors;
    /**
     * Seven intro icon positions. iconFrames gives, for each position, the cutsceneActors entry
     * drawn there, so cutsceneActors needs at least two entries.
     */
    private int[][] iconPositions = {{58, 218}, {75, 243}, {85, 200}, {110, 215}, {142, 208}, {173, 195}, {200, 182}};
    private int[] iconFrames = {1, 1, 1, 1, 1, 1, 1};
    /**
     * Intro animations shown one at a time; battleIndex selects the current one and advances in
     * phases 2 to 4.
     */
    public static Animation[] battleActors;
    private int battleIndex;
    /**
     * Position and per-frame step of the intro animation; each step moves it left and down by
     * bannerStep. The end of the intro restores these start values.
     */
    private static int bannerX = 250;
    private static int bannerY = -20;
    private static int bannerStep = 5;
    /**
     * Toggled every frame in phases 5 and 6 so that the overlay image blinks.
     */
    private boolean blink;
    // true until the loading screen has been shown once before the scene loader runs
    private static boolean awaitingLoadScreen = true;
    /**
     * Counts stepFade calls; only even counts advance the grid.
     */
    private int fillTick = 0;
    /**
     * Side length of the black square in each of the 13 by 17 cells of 20 pixels, for fade mode
     * 99. 13 * 20 = 260 and 17 * 20 = 340, which cover the 240 by 320 screen. 20 is a full cell
     * and 0 an empty one.
     */
    private int[][] cellBlocks;
    /**
     * Shift of each square while it shrinks. The offset grows by 2 as the size drops by 2, so
     * offset plus size stays 20 and the square shrinks toward its cell's lower-right corner.
     */
    private int[][] cellOffsets;
    /**
     * Number of grid columns and rows the wipe has reached; both grow by one per step from the
     * top-left corner.
     */
    private int fillCols;
    private int fillRows;
    /**
     * Cleared by stepFade when the grid wipe finishes; updateFade treats a false value as done.
     */
    private boolean fillActive = true;
    /**
     * HUD visibility that updateFade restores at the end of a fade-in once the game data is
     * loaded.
     */
    public boolean hudHidden;
    /**
     * Target in map coordinates, set by setTouch.
     */
    protected int touchX;
    protected int touchY;
    /**
     * 0 means no target, 1 means the target is off screen so an edge arrow is drawn, and 2 means
     * the target is on screen.
     */
    protected int touchState = 0;
    /**
     * Edge arrow direction and index into arrowSprites: 0 top, 1 bottom, 2 left, 3 right. It is -1
     * until first set.
     */
    private int arrowDir = -1;
    /**
     * Screen position of the edge arrow.
     */
    private int arrowX;
    private int arrowY;
    /**
     * Image loaded by resetCreditsWipe and centred on the credits screen.
     */
    private Image creditsImage;
    /**
     * Credits progress: 0 while the wipe runs, 1 while the poem lines fade, 2 while waiting for a
     * key to leave.
     */
    private int creditsState;
    private int creditsW;
    private int creditsH;
    /**
     * Moving sprites updated and drawn on the credits screen and released when it closes.
     */
    public static Particle[] credits;
    public static String activeHint;
    /**
     * End coordinates of the eight credits wipe triangles. resetCreditsWipe and these initialisers must
     * agree. Screen 36 moves each value by wipeStep until it reaches its limit.
     */
    private int wipe1 = 160;
    private int wipe2 = 0;
    private int wipe3 = 120;
    private int wipe4 = 0;
    private int wipe5 = 160;
    private int wipe6 = 240;
    private int wipe7 = 120;
    private int wipe8 = 320;
    /**
     * Pixels each wipe end moves per frame.
     */
    private int wipeStep = 4;

    /**
     * Resets the per-instance state and also the shared static menu and message fields, so
     * creating a GameScene clears menu progress left by an earlier one.
     */
    public GameScene() {
        callback = null;
        nextMapId = 0;
        queuedMapId = 0;
        dirty = false;
        overlayTime = 0L;
        menuIndex = 0;
        menuScroll = 0;
        priceTotal = 0;
        quantity = 0;
        tradeIndex = 0;
        listKind = 0;
        subIndex = 0;
        pickX = 0;
        pickY = 0;
        subMode = 0;
        messageKind = 0;
        returnMode = 0;
        closeAction = 0;
        textX = 0;
        textY = 0;
        textW = 0;
        textH = 0;
        tipLine = 0;
        sceneDone = false;
        fadingIn = false;
        fadeCurrent = 0;
        fadeTarget = 0;
        timeoutMs = 0;
        messageStartTime = 0L;
        shaking = false;
        shakeTime = 0;
        flashing = false;
        flashCount = 0;
        comboFlash = false;
        tipIndex = 0;
        interrupted = false;
        curX = 0;
        curY = 0;
        targetX = 0;
        targetY = 0;
        moving = false;
        moveKind = 0;
        targetIndex = 0;
        // Every cell starts full, so a grid fade-in begins from a fully covered screen.
        cellBlocks = new int[13][17];
        cellOffsets = new int[13][17];
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 17; j++) {
                cellBlocks[i][j] = 20;
            }
        }
    }

    /**
     * Restores the starting wipe ends and loads the credits image. It must run before screen 36
     * draws, because that screen reads creditsW and creditsH. Each wipe triangle has its apex at
     * the screen centre (120, 160).
     */
    public final void resetCreditsWipe() {
        wipe5 = 160;
        wipe1 = 160;
        wipe4 = 0;
        wipe2 = 0;
        wipe7 = 120;
        wipe3 = 120;
        wipe6 = 240;
        wipe8 = 320;
        wipeStep = 4;
        // creditsW and creditsH are read straight from the image, so the resource must load here.
        creditsImage = Util.loadImage("/dia/mv");
        creditsW = creditsImage.getWidth();
        creditsH = creditsImage.getHeight();
    }

    /**
     * Tears the scene down: releases and nulls the hero, resets and nulls the map, drops the
     * script, zeroes cooldowns and counts, resets tasks and clears the trackers. Anything that
     * reads world or camera afterwards needs new ones first.
     */
    public final void releaseScene() {
        world.release();
        world = null;
        camera.reset();
        camera = null;
        callback = null;
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
        GameData.resetTasks();
        effects.removeAllElements();
        // Requests a collection now that the map, hero and trackers are no longer referenced here.
        System.gc();
    }

    /**
     * The loop stops only when world.companions is empty, so each Enemy.removeFromScene call must
     * take that enemy out of the list. Element 0 is always the next one removed.
     */
    public static void release() {
        // The inner test repeats the outer size check, so finished starts false here, and the loop
        // then runs until the list is empty.
        if (world.companions != null && world.companions.size() > 0) {
            boolean finished = true;
            if (world.companions.size() > 0) {
                finished = false;
            }
            while (!finished) {
                Enemy enemy = (Enemy) world.companions.elementAt(0);
                enemy.removeFromScene();
                enemy.release();
                if (world.companions.size() <= 0) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Picks a random loading hint as the random value modulo the hint count; with 7 hints, a draw
     * of 53 picks 53 % 7 = 4. With no hints, tipIndex keeps its old value and drawTips skips the
     * text.
     */
    public final void pickTip() {
        if (GameData.hintTexts != null && GameData.hintTexts.length > 0) {
            tipIndex = Util.randomInt(0, 100) % GameData.hintTexts.length;
        }
    }

    /**
     * Draws the loading hint screen. It shows only after screen 22 has set selectedIndex and
     * loadStep to 1; startFade sets selectedIndex back to 0 to hide it.
     */
    private void drawTips(Graphics g) {
        if (GameLoop.selectedIndex > 0 && GameLoop.loadStep > 0) {
            g.setColor(16777215);
            // Shift binds more loosely than minus, so x is (240 - 2 * wideCharWidth) / 2, which
            // centres two wide characters; with a width of 12 that is 108.
            g.drawString("\u6280\u5de7", 240 - 2 * UiConstants.wideCharWidth >> 1, UiConstants.fontHeight, 0);
            String loading = "\u8bfb\u53d6\u4e2d...";
            // Centred horizontally, with its top one line above y 316, which leaves 4 pixels below
            // the text.
            g.drawString(loading, 240 - UiConstants.font.stringWidth(loading) >> 1, 316 - UiConstants.fontHeight, 0);
            // tipIndex is checked against the current hint table, so an index picked from an older
            // table cannot read past the end.
            if (GameData.hintTexts != null && GameData.hintTexts.length > 0 && tipIndex >= 0
                    && tipIndex < GameData.hintTexts.length) {
                // Wrapped to the screen width minus four wide characters and drawn two characters
                // in, which gives equal side margins, starting on the third line.
                String[] lines = Util.wrapText(UiConstants.font, GameData.hintTexts[tipIndex],
                        240 - (UiConstants.wideCharWidth << 2));
                int count = lines.length;
                int lineX = UiConstants.wideCharWidth << 1;
                int lineY = UiConstants.fontHeight * 3;
                for (int i = 0; i < count; i++) {
                    g.drawString(lines[i], lineX, lineY + i * UiConstants.fontHeight, 0);
                }
            }
        }
    }

    /**
     * Mode 0 matches an Npc by id whose kind is not 99; mode 1 matches only one whose kind is
     * 99. Any other mode matches a Monster by template.enemyId or a Creature by info.id. Returns
     * the first match, or null. In the other modes every element is cast to Actor, so the list
     * must hold only Actors.
     */
    public static Actor findActor(Vector list, int code, int mode) {
        int size = list.size();
        // Stops at the first match, so with duplicate codes the earliest element wins.
        for (int i = 0; i < size; i++) {
            switch (mode) {
                case 0:
                    if (list.elementAt(i) instanceof Npc) {
                        Npc npc = (Npc) list.elementAt(i);
                        if (code == npc.id && npc.kind != 99) {
                            return npc;
                        }
                    }
                    break;
                case 1:
                    if (list.elementAt(i) instanceof Npc) {
                        Npc npc = (Npc) list.elementAt(i);
                        if (code == npc.id && npc.kind == 99) {
                            return npc;
                        }
                    }
                    break;
                default: {
                    Actor actor = (Actor) list.elementAt(i);
                    if (actor instanceof Monster) {
                        if (code == ((Monster) actor).template.enemyId) {
                            return actor;
                        }
                        // A Monster that fails the code test is not tried as a Creature.
                        break;
                    }
                    if (actor instanceof Creature && code == ((Creature) actor).info.enemyId) {
                        return actor;
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Collects, in list order, every Monster whose template.enemyId equals code. Other entries are
     * skipped, although each element is cast to Actor first. An empty list gives an empty Vector.
     */
    public static Vector filterByCode(Vector list, int code) {
        Vector result = new Vector();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Actor actor;
            if ((actor = (Actor) list.elementAt(i)) instanceof Monster && code == ((Monster) actor).template.enemyId) {
                result.addElement(actor);
            }
        }
        return result;
    }

    /**
     * Starts a camera pan and stores the script player to release on arrival. Every found target
     * starts from the screen centre in map coordinates, cameraX + 120 and cameraY + 160. Type 0
     * goes to (data1, data2) and type 1 to the hero. Types 2 and 6 go to an entry of monsters and
     * types 3 and 4 to an entry of npcs, matched by data1.
     */
    public final void startCameraPan(int type, int data1, int data2, ScriptPlayer player) {
        this.callback = player;
        moving = true;
        moveKind = type;
        switch (moveKind) {
            case 0:
                curX = camera.cameraX + 120;
                curY = camera.cameraY + 160;
                targetX = data1;
                targetY = data2;
                return;
            case 1:
                curX = camera.cameraX + 120;
                curY = camera.cameraY + 160;
                targetX = world.pixelWidth;
                targetY = world.pixelX;
                return;
            case 2: {
                targetIndex = data1;
                Actor found;
                if ((found = findActor(monsters, targetIndex, 1)) != null) {
                    curX = camera.cameraX + 120;
                    curY = camera.cameraY + 160;
                    targetX = found.pixelWidth;
                    targetY = found.pixelX;
                    return;
                }
                // Without a target the pan ends at once and the script continues; player must be
                // non-null on this path.
                this.callback.waiting = false;
                moving = false;
                return;
            }
            case 3:
            case 4: {
                targetIndex = data1;
                Actor found;
                if ((found = findActor(npcs, targetIndex, 2)) != null) {
                    curX = camera.cameraX + 120;
                    curY = camera.cameraY + 160;
                    targetX = found.pixelWidth;
                    targetY = found.pixelX;
                    return;
                }
                this.callback.waiting = false;
                moving = false;
                return;
            }
            case 6: {
                targetIndex = data1;
                Actor found;
                if ((found = findActor(monsters, targetIndex, 0)) != null) {
                    curX = camera.cameraX + 120;
                    curY = camera.cameraY + 160;
                    targetX = found.pixelWidth;
                    targetY = found.pixelX;
                    return;
                }
                this.callback.waiting = false;
                moving = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the pan point 10 pixels per frame along the straight line to the target and recentres
     * the camera on it. With dx 30 and dy 40 the distance is 50, so the step is (6, 8). Within 10
     * pixels it snaps to the target, releases the script and refreshes the camera.
     */
    private void moveTowardTarget() {
        int dx = targetX - curX;
        int dy = targetY - curY;
        int distance = (int) Util.isqrt(dx * dx + dy * dy);
        // Once the scene is black, the pan completes in a single frame.
        if (sceneDone) {
            distance = 0;
        }
        if (distance <= 10) {
            camera.centerOn(targetX, targetY);
            if (callback != null) {
                callback.waiting = false;
            }
            moving = false;
            switch (moveKind) {
                case 1:
                    world.visible = true;
                    break;
                case 2:
                    // Arrival shows the followed actor again, found by the same code and mode that
                    // startCameraPan used.
                    findActor(monsters, targetIndex, 1).visible = true;
                    break;
                case 3:
                case 4:
                    findActor(npcs, targetIndex, 2).visible = true;
                    break;
                default:
                    break;
            }
            camera.refresh();
            return;
        }
        // distance is above 10 here, so it is never zero, and each step stays within 10 pixels per
        // axis.
        int stepX = dx * 10 / distance;
        int stepY = dy * 10 / distance;
        curX += stepX;
        curY += stepY;
        camera.centerOn(curX, curY);
    }

    /**
     * Lays out and opens a message. The text is wrapped to UiConstants.messageWidth and the box is
     * centred on screen. A non-null player replaces callback; null keeps the current one.
     */
    public final void showMessage(String text, int kind, int closeAction, ScriptPlayer player) {
        messageLines = null;
        if (kind == 4) {
            String[] parts;
            // For kind 4, the text after each '|' becomes a choice label and the part before the
            // first '|' becomes the question; with no '|', the two default labels are used.
            if ((parts = Util.split(text, "|")).length > 1) {
                choiceLabels = new String[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    choiceLabels[i - 1] = parts[i];
                }
                messageLines = Util.wrapText(UiConstants.font, parts[0], UiConstants.messageWidth);
            } else {
                choiceLabels = new String[2];
                choiceLabels[0] = "\u662f";
                choiceLabels[1] = "\u5426";
                messageLines = Util.wrapText(UiConstants.font, text, UiConstants.messageWidth);
            }
        } else {
            messageLines = Util.wrapText(UiConstants.font, text, UiConstants.messageWidth);
        }
        // A single line is sized as its character count times wideCharWidth. Several lines take
        // the full message width plus 2 pixels between lines, so 3 lines with a 16-pixel font are
        // 16 * 3 + 2 * 2 = 52 pixels high.
        if (messageLines.length == 1) {
            textW = messageLines[0].length() * UiConstants.wideCharWidth;
            textH = messageLines.length * UiConstants.fontHeight;
        } else {
            textW = UiConstants.messageWidth;
            textH = messageLines.length * UiConstants.fontHeight + 2 * (messageLines.length - 1);
        }
        // Shift binds more loosely than minus, so (240 - textW) / 2 and (320 - textH) / 2 centre
        // the box.
        textX = 240 - textW >> 1;
        textY = 320 - textH >> 1;
        messageKind = kind;
        this.closeAction = closeAction;
        if (player != null) {
            this.callback = player;
        }
        // Clearing keys keeps the key that raised the message from closing it on the same frame.
        GameCanvas.clearKeys();
        switch (kind) {
            case 1:
            case 3:
                // Kinds 1 and 3 close after 3000 ms, which updateMessage checks in milliseconds.
                messageStartTime = System.currentTimeMillis();
                timeoutMs = 3000;
                return;
            case 2:
            case 4:
            case 7:
            case 8:
                // Adds room for one more row, which holds the prompt sprite or the choice labels.
                textH += UiConstants.fontHeight;
                return;
            case 5:
                // Kind 5 fades a single centred line in from black; updateMessage raises
                // shadeLevel while poemHold is set.
                shadeLevel = 0;
                poemHold = true;
                textY = 320 - UiConstants.fontHeight >> 1;
                break;
            default:
                break;
        }
    }

    private void drawMessage(Graphics g) {
        if (messageKind > 0 && messageKind != 5) {
            Util.drawPanel(g, textX - 10, textY - 10, textW + 20, textH + 20);
            int count = messageLines.length;
            int gap = 0;
            int rowY = 0;
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    gap = i * 2;
                }
                rowY = i * UiConstants.fontHeight + gap;
                g.setColor(16777215);
                g.drawString(messageLines[i], textX, textY + rowY, 0);
            }
            switch (messageKind) {
                case 2:
                case 7:
                case 8:
                    // The prompt sprite is centred at x 120, two lines below the last text row.
                    GameData.promptSprite.draw(g, 120, textY + rowY + 2 + (UiConstants.fontHeight << 1));
                    return;
                case 3:
                case 6:
                    return;
                case 4:
                    if (choiceLabels.length >= 2) {
                        g.setColor(16777215);
                        g.drawString(choiceLabels[0], textX + UiConstants.wideCharWidth,
                                textY + rowY + 2 + UiConstants.fontHeight, 0);
                        // The second label is right-aligned with one wide character of margin: its
                        // left edge is textX + textW minus wideCharWidth times (its length plus
                        // one).
                        g.drawString(choiceLabels[1],
                                textX + textW - UiConstants.wideCharWidth * (choiceLabels[1].length() + 1),
                                textY + rowY + 2 + UiConstants.fontHeight, 0);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Kind 5 resets the clip before drawing its full-screen text without a panel.
        g.setClip(0, 0, 240, 320);
        int count = messageLines.length;
        int gap = 0;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                gap = i * 2;
            }
            int rowY = i * UiConstants.fontHeight + gap;
            g.setColor(shadeLevel, shadeLevel, shadeLevel);
            g.drawString(messageLines[i], textX, textY + rowY, 0);
        }
    }

    /**
     * Advances or closes the current message according to its kind. Each close sets messageKind to
     * 0 and messageLines to null, and closeAction 1 resumes the callback.
     */
    private void updateMessage() {
        kind:
        switch (messageKind) {
            case 1:
            case 3:
                // Closes once timeoutMs milliseconds have passed. A null callback keeps the
                // message up, so timed messages need a script.
                if (timeoutMs > 0 && messageStartTime > 0L && callback != null
                        && System.currentTimeMillis() - messageStartTime >= timeoutMs) {
                    if (closeAction == 1) {
                        callback.waiting = false;
                    }
                    messageStartTime = 0L;
                    timeoutMs = 0;
                    messageKind = 0;
                    messageLines = null;
                    return;
                }
                break;
            case 2:
                // Keys 64 and 32768 close the message; until one is pressed, the prompt sprite
                // animates.
                if (!GameCanvas.wasPressed(64) && !GameCanvas.wasPressed(32768)) {
                    GameData.promptSprite.play(-1);
                    return;
                }
                messageKind = 0;
                messageLines = null;
                GameCanvas.clearKeys();
                if (closeAction == 1) {
                    callback.waiting = false;
                }
                // returnMode 1 switches to screen 3 after closing.
                if (returnMode == 1) {
                    GameLoop.setScreen(3);
                    return;
                }
                break;
            case 4: {
                // With closeAction 1 the choice answers a script: key 262144 stores 1 in
                // cooldowns[5], key 524288 stores 2, and the script resumes.
                if (closeAction == 1) {
                    if (GameCanvas.wasPressed(262144)) {
                        cooldowns[5] = 1;
                        callback.waiting = false;
                        messageKind = 0;
                        messageLines = null;
                        return;
                    }
                    if (GameCanvas.wasPressed(524288)) {
                        cooldowns[5] = 2;
                        callback.waiting = false;
                        messageKind = 0;
                        messageLines = null;
                        return;
                    }
                    break;
                }
                // Other kind 4 prompts confirm a menu action chosen by subMode; action 30 confirms
                // and 31 declines.
                int action = GameCanvas.takeAction();
                switch (subMode) {
                    case 1:
                        switch (action) {
                            case 30: {
                                short title;
                                // Equips the item bought in handleBuy; a positive result is an
                                // equipment id that goes back into the bag.
                                if ((title = world.equipTitle(selectedItem.typeId)) > 0) {
                                    world.addItem(1, title, 1);
                                }
                                subIndex = 0;
                                subMode = 0;
                                inventoryPanel = null;
                                selectedItem = null;
                                messageKind = 0;
                                messageLines = null;
                                // The script is reached through GameLoop.gameScreen rather than
                                // through this instance's callback.
                                if (GameLoop.gameScreen.callback != null) {
                                    GameLoop.gameScreen.callback.waiting = false;
                                    return;
                                }
                                break;
                            }
                            case 31:
                                selectedItem = null;
                                subIndex = 0;
                                subMode = 0;
                                inventoryPanel = null;
                                messageKind = 0;
                                messageLines = null;
                                if (GameLoop.gameScreen.callback != null) {
                                    GameLoop.gameScreen.callback.waiting = false;
                                }
                                break;
                            default:
                                break;
                        }
                        break kind;
                    case 3:
                        switch (action) {
                            case 30:
                                // cursorIndex counts slots from 1 while the slot tables are
                                // indexed from 0, hence cursorIndex - 1. The hero and map are
                                // saved first, then the slot's map, name and time are recorded and
                                // the index is written.
                                world.saveGame(GameLoop.cursorIndex);
                                camera.saveState(GameLoop.cursorIndex);
                                GameData.slotSceneIds[GameLoop.cursorIndex - 1] = camera.mapId;
                                GameData.slotNames[GameLoop.cursorIndex - 1] = camera.name;
                                GameData.slotCreateTims[GameLoop.cursorIndex - 1] = System.currentTimeMillis();
                                GameData.slotCreateTimeWords[GameLoop.cursorIndex - 1] = Util
                                        .formatDateTime(GameData.slotCreateTims[GameLoop.cursorIndex - 1]);
                                GameData.saveIndex();
                                break;
                            case 31:
                                break;
                            default:
                                break kind;
                        }
                        // Both answers close the prompt; any other action leaves it open for the
                        // next frame.
                        messageKind = 0;
                        messageLines = null;
                        break kind;
                    case 4:
                        switch (action) {
                            case 30: {
                                // One more inventory entry must fit within UiConstants.bagCapacity,
                                // which serves as the inventory capacity. The success message
                                // replaces this prompt as a kind 2 message.
                                if (world.inventory.size() + 1 <= UiConstants.bagCapacity) {
                                    // Money is not rechecked here; the shop opened this prompt
                                    // only when world.money covered def.cost.
                                    world.money -= ((ItemData) selectedEntry).cost;
                                    world.addItems(listKind, ((ItemData) selectedEntry).typeId, 1);
                                    messageKind = 0;
                                    messageLines = null;
                                    showMessage("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58", 2, 2,
                                            null);
                                    break;
                                }
                                showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 2, 2, null);
                                break;
                            }
                            case 31:
                                messageKind = 0;
                                messageLines = null;
                                return;
                            default:
                                return;
                        }
                        break kind;
                    default:
                        break;
                }
                return;
            }
            case 5:
                // Kind 5 brightens by 4 per frame until the level is at least 250, which takes 63
                // frames from 0. It then darkens by 3 per frame until within 4 of zero, snaps to
                // 0, and closes on the following frame.
                if (poemHold) {
                    if (shadeLevel < 250) {
                        shadeLevel += 4;
                    } else {
                        fadeOutStarted = true;
                        poemHold = false;
                    }
                }
                if (fadeOutStarted) {
                    if (shadeLevel > 0) {
                        if (shadeLevel - 4 > 0) {
                            shadeLevel -= 3;
                            return;
                        }
                        shadeLevel = 0;
                        return;
                    }
                    messageKind = 0;
                    messageLines = null;
                    if (closeAction == 1) {
                        callback.waiting = false;
                    }
                    fadeOutStarted = false;
                    shadeLevel = 0;
                    return;
                }
                break;
            case 6:
                // Kind 6 closes on key 64 or 32768 and returns straight after resuming the script.
                if (!GameCanvas.wasPressed(64) && !GameCanvas.wasPressed(32768)) {
                    break;
                }
                messageKind = 0;
                messageLines = null;
                if (closeAction == 1) {
                    callback.waiting = false;
                    return;
                }
                break;
            case 7:
            case 8:
                if (!GameCanvas.wasPressed(64) && !GameCanvas.wasPressed(32768)) {
                    break;
                }
                messageKind = 0;
                messageLines = null;
                if (closeAction == 1) {
                    callback.waiting = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a speech tip over a target and stores its geometry in the static tip fields. script
     * begins with an icon character, followed by a label, a full-width colon and the content;
     * content '%' is replaced with a random entry from GameData.words. objectType selects the
     * target: 0 the hero, 99 the screen point (targetX, targetY), 100 a Creature in npcs, and
     * anything else an Npc in monsters.
     */
    public final void showTip(int objectType, int targetX, int targetY, int direction, String script,
            ScriptPlayer player) {
        tipIcon = script.charAt(0);
        String text = script.substring(1);
        Vector marks = new Vector();
        tipColors = null;
        for (int i = 0; i < elementNames.length; i++) {
            int index;
            // Only the first occurrence of each name counts, and a name at position 0 is ignored.
            if ((index = text.indexOf(elementNames[i])) != -1 && index > 0) {
                int[] mark = new int[3];
                mark[0] = i;
                mark[1] = index;
                mark[2] = elementNames[i].length();
                marks.addElement(mark);
            }
        }
        if (marks.size() > 0) {
            tipColors = new int[marks.size()][3];
            for (int i = 0; i < tipColors.length; i++) {
                tipColors[i] = (int[]) marks.elementAt(i);
            }
        }
        String[] parts;
        // parts[1] is read without a check, so the text must contain the full-width colon
        // separator.
        if ((parts = Util.split(text, "\uff1a"))[1].equalsIgnoreCase("%")) {
            int pick = Util.randomInt(0, 100) % GameData.words.length;
            String word = GameData.words[pick];
            StringBuffer buffer = new StringBuffer();
            buffer.append(parts[0]);
            buffer.append("\uff1a");
            buffer.append(word);
            text = buffer.toString();
        }
        int boxH = 2 * UiConstants.fontHeight;
        // The maximum line width leaves one wide character and 5 pixels on each side. maxChars
        // rounds up: with wideCharWidth 12, 206 pixels give 206 / 12 + 1 = 18 characters.
        int lineWidth = 240 - 2 * UiConstants.wideCharWidth - 10;
        int maxChars = lineWidth % UiConstants.wideCharWidth > 0 ? lineWidth / UiConstants.wideCharWidth + 1
                : lineWidth / UiConstants.wideCharWidth;
        int length;
        // Text that fits on one line shrinks the box to exactly its width and one line of height.
        if ((length = text.length()) <= maxChars) {
            lineWidth = length * UiConstants.wideCharWidth;
            boxH = UiConstants.fontHeight;
        }
        tipLines = Util.wrapText(UiConstants.font, text, lineWidth);
        this.callback = player;
        short itemHeight = 0;
        switch (objectType) {
            case 0:
                tipArrowX = world.pixelWidth - camera.cameraX;
                // The hero's y also includes GameCanvas.itemCount, the height drawn as the top
                // black bar.
                tipY = world.pixelX - camera.cameraY + GameCanvas.itemCount;
                // itemHeight, taken from the target's bounds, lifts the box clear of the target's
                // full height when the box goes above it.
                itemHeight = world.bounds.findHeight(2);
                break;
            case 99:
                tipArrowX = targetX;
                tipY = targetY;
                break;
            case 100:
                if (npcs != null && npcs.size() > 0) {
                    for (int i = 0; i < npcs.size(); i++) {
                        Actor actor;
                        if ((actor = (Actor) npcs.elementAt(i)) instanceof Creature) {
                            // A targetX of 0 or less takes the first Creature; otherwise it takes
                            // the Creature whose id equals targetX. The break leaves only the
                            // loop.
                            if (targetX <= 0) {
                                tipArrowX = actor.pixelWidth - camera.cameraX;
                                tipY = actor.pixelX - camera.cameraY;
                                itemHeight = actor.bounds.findHeight(2);
                                break;
                            }
                            Creature creature = (Creature) actor;
                            if (creature.id == targetX) {
                                tipArrowX = actor.pixelWidth - camera.cameraX;
                                tipY = actor.pixelX - camera.cameraY;
                                itemHeight = actor.bounds.findHeight(2);
                                break;
                            }
                        }
                    }
                }
                break;
            default: {
                // Here objectType is matched against id and targetX against kind, where 0
                // stands for kind 99. Elements of monsters are cast to Npc.
                if (targetX == 0) {
                    targetX = 99;
                }
                int size;
                if ((size = monsters.size()) > 0) {
                    for (int i = 0; i < size; i++) {
                        Npc npc;
                        if ((npc = (Npc) monsters.elementAt(i)).kind == targetX && objectType == npc.id) {
                            tipArrowX = npc.pixelWidth - camera.cameraX;
                            tipY = npc.pixelX - camera.cameraY;
                            itemHeight = npc.bounds.findHeight(2);
                            break;
                        }
                    }
                    break;
                }
                // With an empty monsters list, the target falls back to map position (0, 0).
                tipArrowX = 0 - camera.cameraX;
                tipY = 0 - camera.cameraY;
                break;
            }
        }
        // Example: a 206-pixel line gives tipW 226. With the arrow at x 200, tipLeft = 200 - 113 =
        // 87, and 87 + 226 = 313 exceeds 240 by 73, so tipLeft becomes 14.
        tipH = boxH + 10;
        tipW = lineWidth + 20;
        tipLeft = tipArrowX - (tipW >> 1);
        if (tipLeft + tipW > 240) {
            int overflow = tipLeft + tipW - 240;
            tipLeft -= overflow;
        } else if (tipLeft < 0) {
            tipLeft = 0;
        }
        int below = 0;
        // Type 99 may force the side: direction 1 puts the box above and 2 below. Otherwise a
        // target in the lower half (y above 160) gets the box above it, raised by itemHeight, and
        // a target in the upper half gets it below.
        if (objectType == 99 && direction > 0) {
            switch (direction) {
                case 1:
                    // The box sits 7 pixels above the point, with the arrow 2 pixels inside its
                    // bottom edge.
                    tipY -= tipH + 7;
                    tipArrowY = tipY + tipH - 2;
                    below = 0;
                    break;
                case 2:
                    tipY += 7;
                    tipArrowY = tipY - 6;
                    below = 1;
                    break;
                default:
                    break;
            }
        } else if (tipY > 160) {
            tipY -= tipH + 7;
            tipY -= itemHeight;
            tipArrowY = tipY + tipH - 2;
            below = 0;
        } else {
            tipY += 7;
            tipArrowY = tipY - 6;
            below = 1;
        }
        int quadrant;
        // The screen width is split into four 60-pixel bands. The arrow x is kept within 5..235 at
        // the edges and moved 20 pixels left in bands 1 and 3. The band, together with the box
        // side, selects tipSide.
        if (tipArrowX >= 0 && tipArrowX < 60) {
            if (tipArrowX <= 4) {
                tipArrowX = 5;
            }
            quadrant = 0;
        } else if (tipArrowX >= 60 && tipArrowX < 120) {
            tipArrowX -= 20;
            quadrant = 1;
        } else if (tipArrowX >= 120 && tipArrowX < 180) {
            quadrant = 2;
        } else {
            if (tipArrowX >= 236) {
                tipArrowX = 235;
            }
            tipArrowX -= 20;
            quadrant = 3;
        }
        switch (quadrant) {
            case 0:
            case 2:
                tipSide = below == 0 ? 2 : 3;
                break;
            case 1:
            case 3:
                tipSide = below == 0 ? 0 : 1;
                break;
            default:
                break;
        }
        // Resets paging so the tip starts at its first page.
        tipPending = true;
        tipLine = 0;
        menuScroll = 0;
        tipShown = true;
    }

    /**
     * Draws the tip box with its arrow once the opening frame has passed.
     */
    private final void drawTipBox(Graphics g) {
        if (tipShown && !tipPending) {
            Util.drawDialog(g, tipLeft, tipY, tipW, tipH, tipSide, tipArrowX, tipArrowY);
        }
    }

    /**
     * Starts a fade that opens the view. The bars begin at the current letterbox height, or at
     * 160, where two bars cover the 320-pixel screen, and updateFade shrinks them to targetLevel.
     * GameCanvas.active is cleared, so the map update only runs updateFade until the fade ends.
     * targetLevel also becomes the lasting letterbox height in GameCanvas.itemCount.
     */
    public final void startFade(int targetLevel, ScriptPlayer owner, int useMode) {
        fadingIn = true;
        sceneDone = false;
        GameCanvas.fadeMode = useMode;
        if (GameCanvas.itemCount > 0) {
            fadeCurrent = GameCanvas.itemCount;
        } else {
            fadeCurrent = 160;
        }
        GameCanvas.active = false;
        fadeTarget = targetLevel;
        if (fadeTarget > 0) {
            GameCanvas.itemCount = fadeTarget;
        } else {
            GameCanvas.itemCount = 0;
        }
        if (owner != null) {
            this.callback = owner;
        }
        // Hides the loading hint screen drawn by drawTips.
        GameLoop.selectedIndex = 0;
    }

    /**
     * Starts a fade that closes the view toward targetLevel, where 0 means 160, a full black
     * screen. Input stays disabled until a fade-in of mode 100 completes. With an owner and a
     * partial target, the HUD blocks are hidden.
     */
    public final void startFadeOut(int targetLevel, ScriptPlayer owner, int useMode) {
        fadingIn = false;
        GameCanvas.fadeMode = useMode;
        // Mode 99 empties every grid cell so the wipe can grow them back to full.
        if (useMode == 99) {
            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 17; j++) {
                    cellBlocks[i][j] = 0;
                }
            }
        }
        GameCanvas.inputEnabled = false;
        if (GameCanvas.itemCount > 0) {
            fadeCurrent = GameCanvas.itemCount;
        } else {
            fadeCurrent = 0;
        }
        GameCanvas.active = false;
        if (targetLevel == 0) {
            targetLevel = 160;
        }
        fadeTarget = targetLevel;
        if (owner != null) {
            this.callback = owner;
            if (fadeTarget < 160) {
                setLayoutsHidden(true);
            }
        }
    }

    /**
     * Shows or hides UI elements 1, 2 and 3, the HUD blocks that renderWorld draws; missing
     * elements are skipped.
     */
    public static void setLayoutsHidden(boolean hidden) {
        LayoutBlock block1;
        if ((block1 = GameData.getUiElement(1)) != null) {
            block1.hidden = hidden;
        }
        LayoutBlock block2;
        if ((block2 = GameData.getUiElement(2)) != null) {
            block2.hidden = hidden;
        }
        LayoutBlock block3;
        if ((block3 = GameData.getUiElement(3)) != null) {
            block3.hidden = hidden;
        }
    }

    /**
     * Advances the running fade by one frame. When the fade ends, it restores input, the HUD and
     * the music, or starts the queued map change. The map update calls it only while
     * GameCanvas.active is false.
     */
    private final void updateFade() {
        if (fadingIn) {
            boolean done;
            switch (GameCanvas.fadeMode) {
                case 0:
                case 100:
                    // Modes 0 and 100 shrink the bars by 5 pixels per frame, so going from 160 to
                    // 0 takes 32 frames. Mode 1 finishes at once, and other modes wait for the
                    // grid wipe.
                    done = fadeCurrent <= fadeTarget;
                    break;
                case 1:
                    done = true;
                    fadeCurrent = fadeTarget;
                    break;
                default:
                    done = !fillActive;
                    break;
            }
            if (done) {
                GameCanvas.active = true;
                GameCanvas.clearKeys();
                if (callback != null) {
                    callback.waiting = false;
                    // A fade that opened fully restores the HUD as hudHidden dictates once data is
                    // loaded; a partial letterbox keeps the HUD hidden.
                    if (GameCanvas.itemCount <= 0) {
                        if (GameData.loaded) {
                            setLayoutsHidden(hudHidden);
                        } else {
                            setLayoutsHidden(true);
                        }
                        if (GameCanvas.fadeMode == 100) {
                            GameCanvas.inputEnabled = true;
                        }
                    } else {
                        setLayoutsHidden(true);
                    }
                } else if (GameData.loaded) {
                    setLayoutsHidden(hudHidden);
                } else {
                    setLayoutsHidden(true);
                }
                resetGrid();
                // Music restarts only when enabled and the player is not started.
                if (GameCanvas.selectedItem > 0 && GameCanvas.music != null
                        && GameCanvas.music.player.getState() != Player.STARTED) {
                    GameCanvas.playMusic("bgm1.mid");
                    GameCanvas.music.resume();
                    return;
                }
            } else {
                switch (GameCanvas.fadeMode) {
                    case 0:
                    case 100:
                        fadeCurrent -= 5;
                        return;
                    case 1:
                        fadeCurrent -= fadeTarget;
                        if (fadeCurrent < 0) {
                            fadeCurrent = 0;
                            return;
                        }
                        break;
                    default:
                        if (fadeCurrent != 0) {
                            fadeCurrent = 0;
                        }
                        stepFade(true);
                        return;
                }
            }
        } else {
            boolean done;
            switch (GameCanvas.fadeMode) {
                case 0:
                case 1:
                    // Fade-out modes 0 and 1 end when the bars reach the target height.
                    done = fadeCurrent >= fadeTarget;
                    break;
                default:
                    done = !fillActive;
                    break;
            }
            if (done) {
                GameCanvas.active = true;
                GameCanvas.clearKeys();
                switch (GameCanvas.fadeMode) {
                    case 0:
                    case 1:
                        // A target below 160 leaves a letterbox of that height. A target of 160
                        // blacks the screen: sceneDone is set and the bars are cleared, since draw
                        // then paints the whole screen black.
                        if (fadeTarget < 160) {
                            GameCanvas.itemCount = fadeTarget;
                            break;
                        }
                        sceneDone = true;
                        GameCanvas.itemCount = 0;
                        break;
                    default: {
                        // Grid modes end with the full target reached, a black scene and itemCount
                        // at 160.
                        int diff;
                        if ((diff = fadeTarget - fadeCurrent) > 0) {
                            fadeCurrent += diff;
                        } else {
                            fadeCurrent = 160;
                        }
                        sceneDone = true;
                        GameCanvas.itemCount = 160;
                        break;
                    }
                }
                resetGrid();
                // A queued map change takes precedence over releasing the script player; changeMap
                // switches to the loading screen.
                if (queuedMapId > 0) {
                    changeMap(queuedMapId);
                    queuedMapId = 0;
                    return;
                }
                if (callback != null) {
                    callback.waiting = false;
                    return;
                }
            } else {
                switch (GameCanvas.fadeMode) {
                    case 0:
                        // Mode 0 grows the bars by 5 pixels per frame; mode 1 jumps straight to
                        // the target, capped at 160.
                        fadeCurrent += 5;
                        return;
                    case 1: {
                        int step = Math.abs(fadeTarget - fadeCurrent);
                        fadeCurrent += step;
                        if (fadeCurrent > 160) {
                            fadeCurrent = 160;
                            return;
                        }
                        break;
                    }
                    default:
                        stepFade(false);
                        break;
                }
            }
        }
    }

    // Grid wipe: every second tick widens the active area by one cell; opening shrinks the cells, closing grows them
    private void stepFade(boolean opening) {
        boolean colsDone = false;
        boolean rowsDone = false;
        fillTick++;
        if (fillTick % 2 > 0) {
            return;
        }
        // Columns stop at 13 and rows at 17, the grid size. The affected area is fillCols by
        // fillRows from the top-left corner, so the wipe spreads diagonally.
        if (fillCols < 13) {
            fillCols++;
        } else {
            colsDone = true;
        }
        if (fillRows < 17) {
            fillRows++;
        } else {
            rowsDone = true;
        }
        if (!opening) {
            int growing = 0;
            for (int i = 0; i < fillCols; i++) {
                for (int j = 0; j < fillRows; j++) {
                    // Closing grows each reached cell by 2 up to 20, and ends once the whole grid
                    // has been reached and no cell grew in this step.
                    if (cellBlocks[i][j] < 20) {
                        cellBlocks[i][j] += 2;
                        growing++;
                    }
                }
            }
            if (colsDone && rowsDone && growing == 0) {
                fillActive = false;
            }
            return;
        }
        for (int i = 0; i < fillCols; i++) {
            for (int j = 0; j < fillRows; j++) {
                // Opening shrinks each reached cell by 2 while moving it 2 pixels toward its
                // lower-right, so a cell empties in 10 steps. This direction ends as soon as the
                // whole grid has been reached.
                if (cellBlocks[i][j] > 0) {
                    cellBlocks[i][j] -= 2;
                    cellOffsets[i][j] += 2;
                }
            }
        }
        if (colsDone && rowsDone) {
            fillActive = false;
        }
    }

    /**
     * Prepares the grid for the next mode-99 wipe: every cell full, offsets at zero and the
     * counters back at the start. Other modes leave the grid alone.
     */
    private void resetGrid() {
        if (GameCanvas.fadeMode != 99) {
            return;
        }
        fillCols = 0;
        fillRows = 0;
        cellOffsets = null;
        cellOffsets = new int[13][17];
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 17; j++) {
                cellBlocks[i][j] = 20;
            }
        }
        fillTick = 0;
        fillActive = true;
    }

    /**
     * Records the current map and the map to load for the loading screen to pick up, then switches to
     * screen 22 with menuMode 3.
     */
    private void changeMap(int mapId) {
        GameCanvas.clearKeys();
        GameCanvas.itemCount = 0;
        previousMapId = camera.mapId;
        this.nextMapId = mapId;
        GameLoop.menuMode = 3;
        GameLoop.setScreen(22);
    }

    public final void startShake(int duration) {
        shakeTime = duration;
        shaking = true;
    }

    public final void startFlash(int duration) {
        flashCount = duration;
        flashing = true;
    }

    public final void setTimer(int delay, ScriptPlayer player) {
        messageStartTime = System.currentTimeMillis();
        timeoutMs = delay;
        this.callback = player;
    }

    /**
     * Inserts into drawables while keeping ascending pixelX. With an entity, it goes before the
     * first drawable whose pixelX is equal or greater, or at the end, and list is ignored. With a
     * null entity, each element of list is inserted in turn, and MapMarkers of nonzero kind
     * already in drawables are skipped as comparison points.
     */
    private static void insertSorted(Vector list, Entity entity) {
        boolean inserted = false;
        if (entity != null) {
            int size = drawables.size();
            for (int i = 0; i < size; i++) {
                Entity other;
                if ((other = (Entity) drawables.elementAt(i)).pixelX >= entity.pixelX) {
                    drawables.insertElementAt(entity, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                drawables.addElement(entity);
                return;
            }
            return;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Entity added = (Entity) list.elementAt(i);
            boolean placed = false;
            int count = drawables.size();
            for (int k = 0; k < count; k++) {
                Entity other;
                if ((!((other = (Entity) drawables.elementAt(k)) instanceof MapMarker) || ((MapMarker) other).kind == 0)
                        && other.pixelX >= added.pixelX) {
                    drawables.insertElementAt(added, k);
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                drawables.addElement(added);
            }
        }
    }

    /**
     * Inserts entity at once when one is given, and in every case flags the list so the next
     * refreshList rebuilds or re-sorts it.
     */
    public final void requestSort(boolean sort, Entity entity) {
        if (entity != null) {
            insertSorted(null, entity);
        }
        dirty = true;
    }

    /**
     * Brings drawables up to date on a flagged frame. The first time after rebuildList is set, it
     * rebuilds from items, then monsters, npcs, buildings and triggers, and finally the hero.
     * Later calls only sort by x through Enemy.sortByX.
     */
    private void refreshList() {
        if (dirty) {
            if (rebuildList) {
                int size = items.size();
                drawables.removeAllElements();
                for (int i = 0; i < size; i++) {
                    drawables.addElement(items.elementAt(i));
                }
                if (monsters.size() > 0) {
                    insertSorted(monsters, null);
                }
                if (npcs.size() > 0) {
                    insertSorted(npcs, null);
                }
                if (buildings.size() > 0) {
                    insertSorted(buildings, null);
                }
                if (triggers.size() > 0) {
                    insertSorted(triggers, null);
                }
                insertSorted(null, world);
                rebuildList = false;
            } else {
                unnamed.Enemy.sortByX(drawables);
            }
            dirty = false;
        }
    }

    /**
     * Draws text or sprite frames according to mode. Mode 0 draws the lines from loadText in grey
     * shadeLevel, and mode 1 the intro reveal grid from frames. Mode 2 types poem lines out
     * character by character up to poemIndex. Mode 3 draws poem lines up to poemIndex, each in its
     * own grey, and mode 4 only the current poem line in grey shadeLevel.
     */
    private void drawText(Graphics g, int x, int y, int mode, int[][] frames) {
        switch (mode) {
            case 0:
                if (loadedLines != null) {
                    int count = loadedLines.length;
                    // A negative level is raised to 0 first, since setColor accepts only
                    // components from 0 to 255.
                    if (shadeLevel < 0) {
                        shadeLevel = 0;
                    }
                    g.setColor(shadeLevel, shadeLevel, shadeLevel);
                    for (int i = 0; i < count; i++) {
                        g.drawString(loadedLines[i], x, y + i * UiConstants.fontHeight, 0);
                    }
                    return;
                }
                break;
            case 1:
                if (sprites != null && frames != null && revealCounts != null) {
                    // Columns run right to left, 25 pixels apart from x, and rows run downward, 20
                    // pixels apart; only revealCounts[col] frames of each column are drawn.
                    for (int col = 0; col < revealRows.length; col++) {
                        for (int row = 0; row < revealCounts[col]; row++) {
                            int frame = frames[col][row];
                            int srcX = frame / 6 * 19;
                            int srcY = frame % 6 << 4;
                            Util.drawTransformedRegion(g, sprites, x - col * 25, y + row * 20, srcX, srcY, 19, 16, 0);
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (poemLines != null) {
                    g.setColor(16777215);
                    for (int i = 0; i <= poemIndex; i++) {
                        // revealRows[i][0] serves as the number of characters of line i typed so
                        // far.
                        for (int j = 0; j < revealRows[i][0]; j++) {
                            g.drawChar(poemLines[i].charAt(j), x + j * UiConstants.wideCharWidth,
                                    y + i * UiConstants.fontHeight, 0);
                        }
                    }
                    return;
                }
                break;
            case 3:
                if (poemLines != null) {
                    for (int i = 0; i <= poemIndex; i++) {
                        g.setColor(poemShades[i], poemShades[i], poemShades[i]);
                        g.drawString(poemLines[i], x, y + i * UiConstants.fontHeight, 0);
                    }
                    return;
                }
                break;
            case 4:
                if (poemLines != null) {
                    g.setColor(shadeLevel, shadeLevel, shadeLevel);
                    g.drawString(poemLines[poemIndex], x, y, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads one UTF string from the resource "/" + name and wraps it to width into loadedLines. A
     * missing resource gives a null stream, so the read throws inside the try; the failure is only
     * printed, and loadedLines stays null.
     */
    public final void loadText(String name, int unused, int width) {
        String path = new StringBuffer().append("/").append(name).toString();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            loadedLines = null;
            String text = stream.readUTF();
            loadedLines = Util.wrapText(UiConstants.font, text, width);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a reveal: the counts are dropped and the column index returns to 0.
     */
    private static void clearCache() {
        revealCounts = null;
        revealIndex = 0;
    }

    /**
     * Moves the cursor at menuStack[menuIndex] with wraparound among count entries: key 2 steps
     * back and key 3 steps forward. With count 5, key 2 at 0 gives 4 and key 3 at 4 gives 0. A
     * change on the tab row also resets the inner cursors, the scroll and any open panel.
     */
    private static void adjustSelection(int key, int count) {
        if (count > 0) {
            boolean changed = false;
            switch (key) {
                case 2:
                    if (menuStack[menuIndex] > 0) {
                        menuStack[menuIndex]--;
                    } else {
                        menuStack[menuIndex] = count - 1;
                    }
                    changed = true;
                    break;
                case 3:
                    if (menuStack[menuIndex] < count - 1) {
                        menuStack[menuIndex]++;
                    } else {
                        menuStack[menuIndex] = 0;
                    }
                    changed = true;
                    break;
                default:
                    break;
            }
            if (changed) {
                switch (menuIndex) {
                    case 0:
                        menuIndex = 0;
                        menuScroll = 0;
                        menuStack[1] = 0;
                        menuStack[2] = 0;
                        pendingItem = null;
                        activePanel = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles keys 0 and 1, which move between depths and through lists, differently per tab. Tab
     * 4 scrolls a list four rows tall and tab 5 moves through a simple list. Other tabs step
     * menuIndex within rows levels and wrap to 0 at the end.
     */
    private static void moveSelection(int key, int rows) {
        switch (menuStack[0]) {
            case 4:
                switch (key) {
                    case 0:
                        // In tab 4, key 0 on the first row returns to the tab row; otherwise it
                        // moves up and scrolls when the cursor passes above menuScroll.
                        if (menuStack[1] == 0) {
                            menuIndex = 0;
                            menuScroll = 0;
                        } else if (menuStack[1] > 0) {
                            menuStack[1]--;
                            if (menuStack[menuIndex] < menuScroll && menuStack[menuIndex] >= 0) {
                                menuScroll--;
                            }
                        }
                        quantity = 0;
                        return;
                    case 1:
                        // Key 1 on the last row wraps back to the tab row; on the tab row it
                        // enters the list.
                        if (menuStack[1] == rows - 1) {
                            if (menuIndex > 0) {
                                menuIndex = 0;
                                menuStack[1] = 0;
                                menuScroll = 0;
                            } else {
                                menuIndex = 1;
                            }
                        } else if (menuStack[1] < rows - 1) {
                            if (menuIndex == 0) {
                                menuIndex = 1;
                            } else {
                                menuStack[1]++;
                                // The window shows four rows, so reaching menuScroll + 4 scrolls
                                // by one row.
                                if (menuStack[menuIndex] >= menuScroll + 4) {
                                    menuScroll++;
                                }
                            }
                        }
                        quantity = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (key) {
                    case 0:
                        if (menuStack[1] == 0) {
                            menuIndex = 0;
                            return;
                        }
                        if (menuStack[1] > 0) {
                            menuStack[1]--;
                            return;
                        }
                        break;
                    case 1:
                        if (menuStack[1] == rows - 1) {
                            menuIndex = 0;
                            menuStack[1] = 0;
                            return;
                        }
                        if (menuStack[1] < rows - 1) {
                            if (menuIndex == 0) {
                                menuIndex = 1;
                                return;
                            }
                            menuStack[1]++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                switch (key) {
                    case 0:
                        if (menuIndex > 0) {
                            // Leaving the list of tab 1 clears its cursors and scroll, so it opens
                            // at the top next time.
                            if (menuStack[0] == 1 && menuIndex == 2) {
                                menuStack[1] = 0;
                                menuStack[2] = 0;
                                menuScroll = 0;
                            }
                            menuIndex--;
                            return;
                        }
                        break;
                    case 1:
                        if (menuIndex < rows - 1) {
                            // Tab 2 is entered only when the bag has entries.
                            if (menuStack[0] == 2) {
                                if (world.inventory.size() > 0) {
                                    menuIndex++;
                                    menuStack[menuIndex] = 0;
                                    return;
                                }
                                break;
                            }
                            menuIndex++;
                            menuStack[menuIndex] = 0;
                            return;
                        }
                        // Past the last level, the selection wraps to the tab row.
                        menuIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Key 31 backs out one level. On the tab row it closes the menu, drops the hero sprite and
     * returns to screen 20.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 31:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                heroAnimation = null;
                GameLoop.setScreen(20);
                tradeIndex = 0;
                menuScroll = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the menu hero sprite from world.stats.entries.
     */
    private static void loadHeroAnimation() {
        heroAnimation = null;
        if (null == null) {
            heroAnimation = GameData.updateSprite(world.stats.entries, null, -1, true, 0, 1, true);
        }
    }

    /**
     * Routes a key to the open panel by its kind: 15 is the quantity panel for buying or selling,
     * 17 equips from the bag, 18 uses a skill item, 19 holds equipment options, 20 holds goods
     * options, and 101 is the shop quantity panel. Every path ends by stepping cursorSprite and
     * clearing keys.
     */
    private void handleTrade(int key) {
        panel:
        switch (activePanel.type) {
            case 15: {
                int price = 0;
                int available = 0;
                // Buying, since the shop is open: available is how many units the money covers, so
                // 100 money at price 30 gives 3.
                if (tradePanel != null) {
                    price = ((unnamed.Entity) selectedEntry).value;
                    available = world.money / price;
                } else {
                    if (pendingItem == null) {
                        return;
                    }
                    // Selling equipment uses its own stack count, while selling goods adds up
                    // every bag entry with the same kind and id.
                    switch (pendingItem[0]) {
                        case 1: {
                            ItemData def = GameData.getEquipDef(pendingItem[1]);
                            price = def.value;
                            available = pendingItem[2];
                            break;
                        }
                        case 2: {
                            int size = world.inventory.size();
                            for (int i = 0; i < size; i++) {
                                short[] entry;
                                if ((entry = (short[]) world.inventory.elementAt(i))[1] == pendingItem[1]
                                        && entry[0] == pendingItem[0]) {
                                    available += entry[2];
                                }
                            }
                            unnamed.Entity def = GameData.getGoodsDef(pendingItem[1]);
                            price = def.sellPrice;
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Keys 2 and 3 change the quantity and keep the panel open. Keys 4 and 30 confirm
                // and 31 cancels, and both fall through to close the panel.
                switch (key) {
                    case 2:
                        // Stepping below 1 wraps to the maximum, so with 5 available, quantity 1
                        // becomes 5.
                        if (quantity == 1) {
                            quantity = available;
                        } else {
                            quantity--;
                        }
                        priceTotal = quantity * price;
                        break panel;
                    case 3:
                        if (available > 0) {
                            if (quantity < available) {
                                quantity++;
                            }
                        } else if ((quantity + 1) * price <= world.money) {
                            quantity++;
                        }
                        priceTotal = quantity * price;
                        break panel;
                    case 4:
                    case 30:
                        if (tradePanel != null) {
                            // countItems gives the number of bag entries the purchase needs, and
                            // the bag must have that many free places under bagCapacity.
                            int needed = world.countItems(2, ((unnamed.Entity) selectedEntry).id, quantity);
                            int size = world.inventory.size();
                            if (UiConstants.bagCapacity - size < needed) {
                                showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 2, 2, null);
                                break;
                            }
                            world.money -= priceTotal;
                            world.addItems(2, ((unnamed.Entity) selectedEntry).id, quantity);
                            showMessage("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58", 2, 2, null);
                            break;
                        }
                        // Selling raises money by priceTotal and removes the units from the bag;
                        // equipment slots are rebuilt afterwards.
                        world.money += priceTotal;
                        world.removeItems(pendingItem[0], pendingItem[1], quantity);
                        if (pendingItem[0] == 1) {
                            world.refreshSlots();
                        } else if (pendingItem[0] == 2) {
                            boolean stillHeld = false;
                            for (int i = 0; i < world.inventory.size(); i++) {
                                short[] entry;
                                if (world.inventory.elementAt(i) instanceof short[]
                                        && (entry = (short[]) world.inventory.elementAt(i))[0] == pendingItem[0]
                                        && entry[1] == pendingItem[1]) {
                                    stillHeld = true;
                                }
                            }
                            // Selling the last unit of goods 15 clears four entries of
                            // world.stats.flags.
                            if (!stillHeld && pendingItem[0] == 2) {
                                switch (pendingItem[1]) {
                                    case 15:
                                        world.stats.flags[0][3][0] = 0;
                                        world.stats.flags[0][3][1] = 0;
                                        world.stats.flags[1][3][0] = 0;
                                        world.stats.flags[1][3][1] = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The bag may have shrunk, so the cursor is clamped to the last entry.
                        if (world.inventory != null && world.inventory.size() > 0) {
                            int size = world.inventory.size();
                            if (menuStack[menuIndex] >= size) {
                                menuStack[menuIndex] = size - 1;
                            }
                        }
                        break;
                    case 31:
                        break;
                    default:
                        break panel;
                }
                activePanel = null;
                pendingItem = null;
                if (tradePanel != null) {
                    selectedEntry = null;
                }
                break;
            }
            case 17:
                if (pendingItem == null) {
                    return;
                }
                switch (key) {
                    case 0:
                    case 1:
                        // Two options, toggled by keys 0 and 1: 0 equips and 1 closes.
                        subIndex = subIndex == 0 ? 1 : 0;
                        break;
                    case 4:
                    case 30:
                        switch (subIndex) {
                            case 0: {
                                short title = world.equipTitle(pendingItem[1]);
                                activePanel = null;
                                pendingItem = null;
                                subIndex = 0;
                                // A result of -1 leaves the hero alone. A result of 0 clamps the
                                // cursor to the shorter list and resets the hero action. Any other
                                // value resets the action and adds that equipment id back to the
                                // bag.
                                switch (title) {
                                    case -1:
                                        break;
                                    case 0: {
                                        int count = 0;
                                        // The list to clamp depends on the tab: equipment for tab
                                        // 1 and the bag for tab 2.
                                        switch (menuStack[0]) {
                                            case 1:
                                                count = world.equipment.size();
                                                break;
                                            case 2:
                                                count = world.inventory.size();
                                                break;
                                            default:
                                                break;
                                        }
                                        if (menuStack[menuIndex] >= count) {
                                            menuStack[menuIndex] = count - 1;
                                        }
                                        world.setActionFull(-1, true, 0, world.facing);
                                        break;
                                    }
                                    default:
                                        world.setActionFull(-1, true, 0, world.facing);
                                        world.addItem(1, title, 1);
                                        break;
                                }
                                break;
                            }
                            case 1:
                                activePanel = null;
                                pendingItem = null;
                                subIndex = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 31:
                        activePanel = null;
                        pendingItem = null;
                        subIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                if (pendingItem == null) {
                    return;
                }
                switch (key) {
                    case 0:
                    case 1:
                        subIndex = subIndex == 0 ? 1 : 0;
                        break;
                    case 4:
                    case 30:
                        switch (subIndex) {
                            case 0: {
                                // Uses the stacked item, then clamps the cursor because the
                                // stackable list may have shrunk.
                                world.pendingDamageFlag = 0;
                                world.useItem(pendingItem[1]);
                                if (world.stackable != null) {
                                    int size = world.stackable.size();
                                    if (menuStack[menuIndex] >= size) {
                                        menuStack[menuIndex] = size - 1;
                                    }
                                }
                                activePanel = null;
                                pendingItem = null;
                                subIndex = 0;
                                break;
                            }
                            case 1:
                                activePanel = null;
                                pendingItem = null;
                                subIndex = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 31:
                        activePanel = null;
                        pendingItem = null;
                        subIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                if (pendingItem == null) {
                    return;
                }
                // Three options cycle with keys 0 and 1: 0 equips, 1 opens the selling quantity
                // panel and 2 closes.
                switch (key) {
                    case 0:
                        if (subIndex > 0) {
                            subIndex--;
                            break;
                        }
                        subIndex = 2;
                        break;
                    case 1:
                        if (subIndex < 2) {
                            subIndex++;
                            break;
                        }
                        subIndex = 0;
                        break;
                    case 4:
                    case 30:
                        switch (subIndex) {
                            case 0: {
                                short title = world.equipTitle(pendingItem[1]);
                                activePanel = null;
                                pendingItem = null;
                                subIndex = 0;
                                switch (title) {
                                    case -1:
                                        break;
                                    case 0: {
                                        int size = world.inventory.size();
                                        if (menuStack[menuIndex] >= size) {
                                            menuStack[menuIndex] = size - 1;
                                        }
                                        world.setActionFull(-1, true, 0, world.facing);
                                        break;
                                    }
                                    default:
                                        world.setActionFull(-1, true, 0, world.facing);
                                        world.addItem(1, title, 1);
                                        break;
                                }
                                break;
                            }
                            case 1:
                                // Selling opens only when the stack holds units; the panel starts
                                // at one unit at the equipment's value.
                                if (pendingItem[2] > 0) {
                                    ItemData def = GameData.getEquipDef(pendingItem[1]);
                                    activePanel = GameData.getUiElement(15);
                                    quantity = 1;
                                    priceTotal = 1 * def.value;
                                }
                                break;
                            case 2:
                                activePanel = null;
                                pendingItem = null;
                                break;
                            default:
                                break;
                        }
                        pickX = 0;
                        pickY = 0;
                        subIndex = 0;
                        break;
                    case 31:
                        activePanel = null;
                        pendingItem = null;
                        pickX = 0;
                        pickY = 0;
                        subIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                if (pendingItem == null) {
                    return;
                }
                switch (key) {
                    case 0:
                        if (subIndex > 0) {
                            subIndex--;
                            break;
                        }
                        subIndex = 2;
                        break;
                    case 1:
                        if (subIndex < 2) {
                            subIndex++;
                            break;
                        }
                        subIndex = 0;
                        break;
                    case 4:
                    case 30:
                        switch (subIndex) {
                            case 0:
                                world.pendingDamageFlag = 0;
                                // Goods 5 cannot be used from menu screen 23. A failed use shows a
                                // message unless one is already up.
                                if (pendingItem[1] == 5 && GameLoop.screenId == 23) {
                                    showMessage("\u8bf7\u5728\u6218\u6597\u4e2d\u6309*\u952e\u4f7f\u7528\u8840\u6012\u77f3", 2,
                                            2, null);
                                } else if (!world.useItem(pendingItem[1]) && messageLines == null) {
                                    showMessage("\u51b7\u5374\u65f6\u95f4\u6ca1\u6709\u5230", 2, 2, null);
                                }
                                activePanel = null;
                                pendingItem = null;
                                break;
                            case 1:
                                if (pendingItem[2] > 0) {
                                    // Goods 5 and goods of type 4 cannot be sold; any other goods
                                    // open the selling panel at one unit of sellPrice.
                                    if (pendingItem[1] == 5) {
                                        showMessage("\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u51fa\u552e", 2, 2, null);
                                        break;
                                    }
                                    unnamed.Entity def;
                                    if ((def = GameData.getGoodsDef(pendingItem[1])).type == 4) {
                                        showMessage("\u4e0d\u80fd\u53d8\u5356\u4efb\u52a1\u7269\u54c1", 2, 2, null);
                                        activePanel = null;
                                        pendingItem = null;
                                        break;
                                    }
                                    activePanel = GameData.getUiElement(15);
                                    quantity = 1;
                                    priceTotal = 1 * def.sellPrice;
                                }
                                break;
                            case 2:
                                activePanel = null;
                                pendingItem = null;
                                break;
                            default:
                                break;
                        }
                        pickX = 0;
                        pickY = 0;
                        subIndex = 0;
                        break;
                    case 31:
                        activePanel = null;
                        pendingItem = null;
                        pickX = 0;
                        pickY = 0;
                        subIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 101: {
                int price = 0;
                short id = 0;
                // The unit price and id come from the shop entry under subIndex: ItemData for the
                // equipment lists, Entity definitions for goods.
                switch (listKind) {
                    case 0:
                    case 1: {
                        ItemData def = (ItemData) shopItems.elementAt(subIndex);
                        price = def.value;
                        id = def.typeId;
                        break;
                    }
                    case 2: {
                        unnamed.Entity def = (unnamed.Entity) shopItems.elementAt(subIndex);
                        price = def.sellPrice;
                        id = def.id;
                        break;
                    }
                    default:
                        break;
                }
                switch (key) {
                    case 2:
                        if (quantity > 1) {
                            quantity--;
                        }
                        priceTotal = quantity * price;
                        break panel;
                    case 3:
                        // The total must stay strictly below world.money. At price 30 and money
                        // 100, 60 + 30 = 90 allows a third unit, but 90 + 30 = 120 stops there.
                        if (priceTotal + price < world.money) {
                            quantity++;
                        }
                        priceTotal = quantity * price;
                        break panel;
                    case 30:
                        // Confirming charges priceTotal and adds quantity units of kind listKind.
                        world.money -= priceTotal;
                        world.addItems(listKind, id, quantity);
                        break;
                    case 31:
                        break;
                    default:
                        break panel;
                }
                activePanel = null;
                break;
            }
            default:
                break;
        }
        animateCursor();
        GameCanvas.clearKeys();
    }

    /**
     * Action 4 or 30 buys selectedItem when money covers its cost, adds it to the bag and asks,
     * through a kind 4 prompt with subMode 1, whether to equip it. When money falls short, a kind
     * 7 message is shown instead. Action 31 closes the panel.
     */
    private void handleBuy() {
        switch (GameCanvas.takeAction()) {
            case 4:
            case 30:
                if (selectedItem != null) {
                    if (world.money >= selectedItem.cost) {
                        world.money -= selectedItem.cost;
                        GameScene screen = GameLoop.gameScreen;
                        if (screen.selectedItem != null) {
                            world.addItem(1, screen.selectedItem.typeId, 1);
                            screen.subMode = 1;
                            screen.returnMode = 4;
                            screen.showMessage(
                                    "\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58\uff0c\u662f\u5426\u88c5\u5907",
                                    4, 2, null);
                            // world.flags is raised once per purchase.
                            world.flags++;
                            subIndex = 0;
                            screen.tradeOpen = true;
                        }
                        return;
                    }
                    GameLoop.gameScreen.showMessage("\u91d1\u94b1\u4e0d\u8db3", 7, 2, null);
                    return;
                }
                break;
            case 31:
                inventoryPanel = null;
                subIndex = 0;
                tradeOpen = false;
                break;
            default:
                break;
        }
    }

    /**
     * Opens menu screen 23 at tab path, with the cursor at depth index set to value; creates
     * menuStack on first use.
     */
    protected static void enterMenu(int path, int index, int value) {
        if (menuStack == null) {
            menuStack = new int[3];
        }
        menuIndex = index;
        menuStack[0] = path;
        menuStack[menuIndex] = value;
        GameLoop.setScreen(23);
    }

    /**
     * Fetches the menu panels once; later calls reuse them.
     */
    protected final void loadIcons() {
        if (panel == null) {
            panel = GameData.getUiElement(4);
        }
        if (subPanels == null) {
            subPanels = new LayoutBlock[6];
            for (int i = 0; i < 6; i++) {
                subPanels[i] = GameData.getUiElement(i + 8);
            }
        }
    }

    /**
     * Steps cursorSprite by calling play(-1) when it exists.
     */
    private static void animateCursor() {
        if (GameData.cursorSprite != null) {
            GameData.cursorSprite.play(-1);
        }
    }

    /**
     * Runs one frame of the menu screen. Missing menu state and hero lists are built first. Input
     * then goes to the first of these that is present: an open message, an open panel, the save,
     * help or volume menu, and finally the current tab.
     */
    public final void updateMenu() {
        if (menuStack == null) {
            menuStack = new int[3];
            menuStack[0] = 0;
            menuStack[1] = 0;
            menuStack[2] = 0;
        }
        if (world.equipment == null) {
            world.refreshSlots();
        }
        if (world.stackable == null) {
            world.refreshActiveBuffs();
        }
        if (heroAnimation == null) {
            loadHeroAnimation();
        }
        int key = GameCanvas.resolveAction(true);
        if (messageKind > 0) {
            updateMessage();
            return;
        }
        if (activePanel != null) {
            handleTrade(key);
            return;
        }
        // When handleSaveInput returns true, an overwrite is confirmed through a kind 4 prompt
        // with subMode 3.
        if (GameLoop.saveMenu != null) {
            if (GameLoop.handleSaveInput(key)) {
                subMode = 3;
                showMessage("\u662f\u5426\u8986\u76d6\u5f53\u524d\u8fdb\u5ea6", 4, 2, null);
            }
            return;
        }
        if (GameLoop.helpMenu != null) {
            GameLoop.handlePageInput(key);
            return;
        }
        if (GameLoop.volumeMenu != null) {
            GameLoop.toggleMusic(key);
            return;
        }
        switch (key) {
            // Key 20 returns to the tab row.
            case 20:
                menuIndex = 0;
                break;
            default:
                switch (menuStack[0]) {
                    case 0:
                        adjustSelection(key, 5);
                        moveSelection(key, 1);
                        handleMenuKey(key);
                        break;
                    case 1:
                        // Tab 1 has three levels: the tab row, a two-entry selector, and a list of
                        // equipment or stackable items chosen by the selector.
                        switch (menuIndex) {
                            case 0:
                                adjustSelection(key, 5);
                                break;
                            case 1:
                                adjustSelection(key, 2);
                                break;
                            case 2: {
                                int count = 0;
                                switch (menuStack[1]) {
                                    case 0:
                                        count = world.equipment.size();
                                        break;
                                    case 1:
                                        count = world.stackable.size();
                                        break;
                                    default:
                                        break;
                                }
                                adjustSelection(key, count);
                                // The list window is 7 rows high, and the scroll follows the
                                // cursor one row at a time.
                                if (menuStack[menuIndex] < menuScroll && menuStack[menuIndex] >= 0) {
                                    menuScroll--;
                                }
                                if (menuStack[menuIndex] >= menuScroll + 7) {
                                    menuScroll++;
                                }
                                switch (key) {
                                    case 4:
                                        // Key 4 opens panel 17 for equipment, or panel 18 for a
                                        // stackable item, on the entry under the cursor.
                                        if (menuStack[menuIndex] >= 0 && menuStack[menuIndex] < count) {
                                            switch (menuStack[1]) {
                                                case 0:
                                                    pendingItem = (short[]) world.equipment.elementAt(menuStack[menuIndex]);
                                                    activePanel = GameData.getUiElement(17);
                                                    break;
                                                case 1:
                                                    pendingItem = (short[]) world.stackable
                                                            .elementAt(menuStack[menuIndex]);
                                                    activePanel = GameData.getUiElement(18);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        moveSelection(key, 3);
                        handleMenuKey(key);
                        animateCursor();
                        break;
                    case 2:
                        // Tab 2 shows the bag as a grid 7 entries wide and 3 rows tall, so
                        // menuScroll moves in steps of 7 and the window ends at menuScroll + 21.
                        switch (menuIndex) {
                            case 0:
                                adjustSelection(key, 5);
                                moveSelection(key, 2);
                                break;
                            case 1:
                                switch (key) {
                                    case 0:
                                        // Up moves one row; from the top row it returns to the tab
                                        // row.
                                        if (menuStack[menuIndex] >= 7) {
                                            menuStack[menuIndex] -= 7;
                                            if (menuStack[menuIndex] < menuScroll) {
                                                menuScroll -= 7;
                                            }
                                            break;
                                        }
                                        menuIndex = 0;
                                        menuScroll = 0;
                                        break;
                                    case 1: {
                                        int size;
                                        // Down with a partial last row: from the last row it wraps
                                        // to the tab row; otherwise it moves 7 and clamps into the
                                        // partial row. With 17 entries the last row starts at 14;
                                        // from 9 the cursor goes to 16, and from 12 it is clamped
                                        // to 16.
                                        if ((size = world.inventory.size()) % 7 > 0) {
                                            int lastRow = size / 7 * 7;
                                            if (menuStack[menuIndex] >= lastRow) {
                                                menuStack[menuIndex] = 0;
                                                menuIndex = 0;
                                                menuScroll = 0;
                                                break;
                                            }
                                            menuStack[menuIndex] += 7;
                                            if (menuStack[menuIndex] >= size) {
                                                menuStack[menuIndex] = size - 1;
                                                menuScroll += 7;
                                                break;
                                            }
                                            if (menuStack[menuIndex] >= menuScroll + 21) {
                                                menuScroll += 7;
                                            }
                                            break;
                                        }
                                        // With full rows only, down from the last row wraps to the
                                        // tab row; with 14 entries that happens from cursor 7 or
                                        // more.
                                        if (menuStack[menuIndex] >= size - 7) {
                                            menuStack[menuIndex] = 0;
                                            menuIndex = 0;
                                            menuScroll = 0;
                                            break;
                                        }
                                        menuStack[menuIndex] += 7;
                                        if (menuStack[menuIndex] >= menuScroll + 21) {
                                            menuScroll += 7;
                                        }
                                        break;
                                    }
                                    case 2:
                                        if (menuStack[menuIndex] > 0) {
                                            menuStack[menuIndex]--;
                                            if (menuStack[menuIndex] < menuScroll) {
                                                menuScroll -= 7;
                                            }
                                        }
                                        break;
                                    case 3: {
                                        int size = world.inventory.size();
                                        if (menuStack[menuIndex] < size - 1) {
                                            menuStack[menuIndex]++;
                                            if (menuStack[menuIndex] >= menuScroll + 21) {
                                                menuScroll += 7;
                                            }
                                        }
                                        break;
                                    }
                                    case 4:
                                    case 30: {
                                        int size = world.inventory.size();
                                        if (menuStack[menuIndex] >= 0 && menuStack[menuIndex] < size) {
                                            // Equipment opens panel 19. Goods of type 0, 1 or 3
                                            // open panel 20, and other goods open nothing. The
                                            // tab's sub-panel gets select(25) whenever a panel
                                            // opens.
                                            switch ((pendingItem = (short[]) world.inventory
                                                    .elementAt(menuStack[menuIndex]))[0]) {
                                                case 1:
                                                    subPanels[menuStack[0]].select(25);
                                                    activePanel = GameData.getUiElement(19);
                                                    break;
                                                case 2:
                                                    switch (GameData.getGoodsDef(pendingItem[1]).type) {
                                                        case 0:
                                                        case 1:
                                                        case 3:
                                                            subPanels[menuStack[0]].select(25);
                                                            activePanel = GameData.getUiElement(20);
                                                            subIndex = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    // Key 31 in the bag resets the tab to 0 before handleMenuKey
                                    // backs out a level.
                                    case 31:
                                        menuStack[0] = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        handleMenuKey(key);
                        animateCursor();
                        break;
                    case 3:
                        // Tab 3 moves among six entries, 0 to 5. Keys 2 and 3 jump between entry 0
                        // and entry 3: any entry from 0 to 2 goes to 3, and 3 or above goes to 0.
                        switch (menuIndex) {
                            case 0:
                                adjustSelection(key, 5);
                                moveSelection(key, 2);
                                break;
                            case 1:
                                switch (key) {
                                    case 0:
                                        if (menuStack[menuIndex] > 0) {
                                            menuStack[menuIndex]--;
                                            break;
                                        }
                                        menuStack[menuIndex] = 0;
                                        tradeIndex = 0;
                                        menuIndex = 0;
                                        break;
                                    case 1:
                                        if (menuStack[menuIndex] < 5) {
                                            menuStack[menuIndex]++;
                                            break;
                                        }
                                        menuStack[menuIndex] = 0;
                                        break;
                                    case 2:
                                    case 3:
                                        if (menuStack[menuIndex] > 2) {
                                            menuStack[menuIndex] = 0;
                                            break;
                                        }
                                        menuStack[menuIndex] = 3;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        handleMenuKey(key);
                        animateCursor();
                        break;
                    case 4: {
                        // Tab 4 lists GameData.tasks. On the tab row, every frame puts the cursor
                        // on the first task whose flag is 1 and scrolls it into a four-row window,
                        // capped at length - 4.
                        int length = GameData.tasks.length;
                        switch (menuIndex) {
                            case 0: {
                                int i = 0;
                                while (i < length) {
                                    if (GameData.tasks[i].flag != 1) {
                                        i++;
                                        continue;
                                    }
                                    // Example: with 10 tasks and the first flagged one at 8, 8 is
                                    // not below 7, so menuScroll becomes 6.
                                    if (i < length - 3) {
                                        menuScroll = i;
                                    } else {
                                        menuScroll = length - 4;
                                    }
                                    menuStack[1] = i;
                                    break;
                                }
                                adjustSelection(key, 5);
                                break;
                            }
                            default:
                                break;
                        }
                        moveSelection(key, length);
                        handleMenuKey(key);
                        animateCursor();
                        break;
                    }
                    case 5:
                        // Tab 5 holds seven entries. Key 4 sets exitPending, returns to the map,
                        // opens the slot menu with saveMode true or false, opens the volume menu
                        // or help, or switches to screen 9.
                        switch (menuIndex) {
                            case 0:
                                adjustSelection(key, 5);
                                break;
                            case 1:
                                switch (key) {
                                    case 4:
                                        switch (menuStack[menuIndex]) {
                                            case 0:
                                                GameLoop.exitPending = true;
                                                break;
                                            case 1:
                                                GameLoop.setScreen(20);
                                                break;
                                            case 2:
                                                GameLoop.saveMode = true;
                                                GameLoop.cursorIndex = 1;
                                                GameData.loadSaveSlots();
                                                GameLoop.saveMenu = GameData.getUiElement(21);
                                                break;
                                            case 3:
                                                GameLoop.saveMode = false;
                                                GameLoop.cursorIndex = 1;
                                                GameData.loadSaveSlots();
                                                GameLoop.saveMenu = GameData.getUiElement(21);
                                                break;
                                            case 4:
                                                GameLoop.musicOn = GameCanvas.selectedItem;
                                                GameLoop.volumeMenu = GameData.getUiElement(22);
                                                break;
                                            case 5:
                                                GameLoop.helpMenu = GameData.getUiElement(23);
                                                GameData.loadHelp();
                                                break;
                                            case 6:
                                                GameLoop.setScreen(9);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        animateCursor();
                        moveSelection(key, 7);
                        handleMenuKey(key);
                        break;
                    default:
                        break;
                }
                break;
        }
        if (panel != null) {
            animateCursor();
        }
    }

    /**
     * Steps scripts once per frame. A stopped callback is dropped, after first stepping the map
     * script when endMapScript is set. The map script itself runs or is disposed only while the
     * scene is black.
     */
    private void updateScripts() {
        if (callback != null) {
            if (callback.stopped) {
                if (endMapScript) {
                    if (camera.mapScript != null) {
                        camera.mapScript.step();
                        callback.dispose();
                        callback = null;
                    }
                    endMapScript = false;
                } else {
                    callback = null;
                }
            }
            if (callback != null && callback.running) {
                callback.step();
            }
        }
        if (sceneDone && camera != null && camera.mapScript != null) {
            if (camera.mapScript.stopped) {
                camera.mapScript.dispose();
                camera.mapScript = null;
                return;
            }
            if (camera.mapScript.running) {
                camera.mapScript.step();
            }
        }
    }

    /**
     * Restarts, and updates once, the first trigger whose sprite animId equals id; later matches
     * are left alone.
     */
    protected static void fireTriggers(int id) {
        int size = triggers.size();
        for (int i = 0; i < size; i++) {
            MapMarker marker;
            if ((marker = (MapMarker) triggers.elementAt(i)).sprite.animId == id) {
                marker.sprite.reset();
                marker.update();
                return;
            }
        }
    }

    /**
     * Runs one frame of logic for the current screen. An open message takes the whole frame, apart
     * from the kind 0 timer check. Then the screen number selects intro, map, pause, loading,
     * menu, the screen 31 wait or the credits.
     */
    public final void update() {
        switch (messageKind) {
            case 0:
                // setTimer waits end here; elapsed time is divided down to whole seconds before it
                // is compared with timeoutMs.
                if (callback != null && timeoutMs > 0 && messageStartTime > 0L
                        && (System.currentTimeMillis() - messageStartTime) / 1000L >= timeoutMs) {
                    callback.waiting = false;
                    messageStartTime = 0L;
                    timeoutMs = 0;
                }
                break;
            case 1:
            case 3:
            case 4:
            case 5:
                updateMessage();
                return;
            case 2:
            case 6:
            case 7:
            case 8:
                updateMessage();
                return;
            default:
                break;
        }
        switch (GameLoop.screenId) {
            case 15: {
                if (GameCanvas.wasPressed(524288) && skippable) {
                    phase = 6;
                    lastBeatTime = System.currentTimeMillis() - 3000L;
                }
                // Every intro frame advances the icon animations and the current battleActors
                // entry.
                if (cutsceneActors != null && cutsceneActors.length > 0) {
                    for (int i = 0; i < cutsceneActors.length; i++) {
                        cutsceneActors[i].refresh();
                    }
                }
                if (battleActors != null && battleActors[battleIndex] != null) {
                    battleActors[battleIndex].refresh();
                }
                intro: {
                    switch (phase) {
                        case 0:
                            // Phase 0 slides the side images down 8 pixels per frame until their
                            // bottom edge meets y 320, then moves to phase 1.
                            if (scrollY >= 320 - GameData.introBesaidImage.getHeight()) {
                                phase++;
                                scrollY = 320 - GameData.introBesaidImage.getHeight();
                                break;
                            }
                            scrollY += 8;
                            break;
                        case 1:
                            break;
                        case 2:
                            if (!flashing && !shaking) {
                                // Phase 2 waits for flash and shake to end, then moves the
                                // animation diagonally until it passes y 330. It then switches to
                                // the next animation, restarted at (210, -20) with step 2.
                                if (bannerY < 330) {
                                    bannerX -= bannerStep;
                                    bannerY += bannerStep;
                                } else {
                                    phase++;
                                    battleIndex++;
                                    bannerX = 210;
                                    bannerY = -20;
                                    bannerStep = 2;
                                }
                            }
                            break intro;
                        case 3:
                            // Phase 3 first raises the background to -162, then brings the
                            // animation down to y 158, then plays the next animation once and
                            // shakes for 10 frames.
                            if (bgOffset > -162) {
                                bgOffset -= 2;
                                break intro;
                            }
                            if (bannerY < 158) {
                                bannerX -= bannerStep;
                                bannerY += bannerStep;
                                break intro;
                            }
                            battleIndex++;
                            battleActors[battleIndex].reset();
                            battleActors[battleIndex].play(1);
                            phase++;
                            startShake(10);
                            break intro;
                        case 4:
                            // Phase 4 waits for that animation to finish, then starts the reveal
                            // of revealTable with the overlay image blinking.
                            if (battleActors[battleIndex].isFinished()) {
                                battleIndex++;
                                phase++;
                                blink = true;
                                revealCounts = new int[(revealRows = revealTable).length];
                                lastBeatTime = System.currentTimeMillis();
                            }
                            break intro;
                        case 5:
                            blink = !blink;
                            // Phase 5 shows one more frame every 250 ms, column by column; after
                            // the last column it moves to phase 6.
                            if (System.currentTimeMillis() - lastBeatTime > 250L) {
                                if (revealIndex < revealRows.length) {
                                    if (revealCounts[revealIndex] < revealRows[revealIndex].length) {
                                        revealCounts[revealIndex]++;
                                    } else {
                                        revealIndex++;
                                    }
                                    lastBeatTime = System.currentTimeMillis();
                                } else {
                                    phase++;
                                    lastBeatTime = System.currentTimeMillis();
                                }
                            }
                            break intro;
                        case 6:
                            blink = !blink;
                            // Phase 6 holds for 3 seconds, then opens the loading screen with
                            // menuMode 1. It frees every intro resource and restores the static
                            // intro values, so the intro can play again.
                            if (System.currentTimeMillis() - lastBeatTime > 3000L) {
                                if (GameLoop.screenId == 15) {
                                    GameLoop.menuMode = 1;
                                    GameLoop.setScreen(22);
                                } else {
                                    GameLoop.setScreen(3);
                                }
                                clearCache();
                                awaitingLoadScreen = true;
                                int length = battleActors.length;
                                for (int i = 0; i < length; i++) {
                                    battleActors[i].release();
                                }
                                battleActors = null;
                                int count = cutsceneActors.length;
                                for (int i = 0; i < count; i++) {
                                    cutsceneActors[i].release();
                                }
                                cutsceneActors = null;
                                sprites = null;
                                GameData.releaseIntro();
                                phase = 0;
                                battleIndex = 0;
                                bannerX = 250;
                                bannerY = -20;
                                bannerStep = 5;
                                lastBeatTime = 0L;
                                GameCanvas.clearKeys();
                            }
                            break intro;
                        case 99:
                            // Phase 99 waits 3 seconds and restarts from phase 0.
                            if (System.currentTimeMillis() - lastBeatTime > 3000L) {
                                phase = 0;
                                lastBeatTime = System.currentTimeMillis();
                            }
                            break intro;
                        default:
                            break intro;
                    }
                    // Phases 0 and 1 reach this shared step: the background climbs toward 20 and
                    // the reveal advances every 250 ms. Three seconds after the last column's
                    // step, the screen flashes, shakes and moves to the next phase.
                    if (bgOffset < 20) {
                        bgOffset += 2;
                    }
                    if (System.currentTimeMillis() - lastBeatTime > 250L) {
                        if (revealIndex < revealRows.length) {
                            if (revealCounts[revealIndex] < revealRows[revealIndex].length) {
                                revealCounts[revealIndex]++;
                            } else {
                                revealIndex++;
                            }
                            lastBeatTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - lastBeatTime > 3000L) {
                            clearCache();
                            lastBeatTime = 0L;
                            startFlash(10);
                            startShake(20);
                            phase++;
                        }
                    }
                }
                // A duration of n keeps the effect for n + 1 frames, because it counts down to -1
                // before stopping.
                if (shaking) {
                    shakeTime--;
                    if (shakeTime < 0) {
                        shakeTime = 0;
                        shaking = false;
                    }
                }
                if (flashing) {
                    flashCount--;
                    if (flashCount < 0) {
                        flashCount = 0;
                        flashing = false;
                    }
                }
                return;
            }
            case 20: {
                // On screen 20, a touch target outside the view puts an arrow on a screen edge,
                // chosen by the target's direction from the hero.
                if (GameData.arrowSprites != null && touchState > 0) {
                    if (camera.isVisible(touchX, touchY)) {
                        touchState = 2;
                    } else {
                        touchState = 1;
                        int dx = touchX - world.pixelWidth;
                        int dy = touchY - world.pixelX;
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        int barHeight = 0;
                        // When the target's x is within the view, the arrow sits at its screen x
                        // on the top or bottom edge; with cameraX 100 and touchX 150 that is x 50.
                        if (touchX >= camera.cameraX && touchX <= camera.cameraX + 240) {
                            arrowX = touchX - camera.cameraX;
                            if (dy < 0) {
                                arrowY = 0;
                                arrowDir = 0;
                            } else {
                                arrowY = 320;
                                arrowDir = 1;
                            }
                        }
                        // When the target's y is within the view, the arrow sits at its screen y
                        // on the left or right edge.
                        if (touchY >= camera.cameraY && touchY <= camera.cameraY + 320) {
                            arrowY = touchY - camera.cameraY;
                            if (dx < 0) {
                                arrowX = 0;
                                arrowDir = 2;
                            } else {
                                arrowX = 240;
                                arrowDir = 3;
                            }
                        }
                        // In the four corner regions, the edge on the axis with the larger
                        // distance wins, and the arrow is set 10 pixels in from the corner.
                        if (touchX < camera.cameraX && touchY < camera.cameraY) {
                            if (absY > absX) {
                                arrowX = 10;
                                arrowY = 0;
                                arrowDir = 0;
                            } else {
                                arrowX = 0;
                                arrowY = 10;
                                arrowDir = 2;
                            }
                        }
                        if (touchX < camera.cameraX && touchY > camera.cameraY + 320) {
                            if (absY > absX) {
                                arrowX = 10;
                                arrowY = 320;
                                arrowDir = 1;
                            } else {
                                arrowX = 0;
                                arrowY = 310;
                                arrowDir = 2;
                            }
                        }
                        if (touchX > camera.cameraX + 240 && touchY < camera.cameraY) {
                            if (absY > absX) {
                                arrowX = 230;
                                arrowY = 0;
                                arrowDir = 0;
                            } else {
                                arrowX = 240;
                                arrowY = 10;
                                arrowDir = 3;
                            }
                        }
                        if (touchX > camera.cameraX + 240 && touchY > camera.cameraY + 320) {
                            if (absY > absX) {
                                arrowX = 230;
                                arrowY = 320;
                                arrowDir = 1;
                            } else {
                                arrowX = 240;
                                arrowY = 310;
                                arrowDir = 3;
                            }
                        }
                        // The arrow is pushed clear of the visible HUD bar on its edge: down by
                        // the top bar's height or up by the bottom bar's.
                        if (dy < 0) {
                            LayoutBlock bar;
                            if (GameData.loaded && (bar = GameData.getUiElement(2)) != null && !bar.hidden) {
                                barHeight = bar.height;
                            }
                            arrowY += barHeight;
                        } else {
                            if (GameData.loaded) {
                                LayoutBlock bar;
                                if ((bar = GameData.getUiElement(3)) != null && !bar.hidden) {
                                    barHeight = bar.height;
                                }
                            } else {
                                LayoutBlock bar;
                                if ((bar = GameData.getUiElement(29)) != null && !bar.hidden) {
                                    barHeight = bar.height;
                                }
                            }
                            arrowY -= barHeight;
                        }
                        GameData.arrowSprites[arrowDir].play(-1);
                    }
                }
                // One second after the overlay appears, bannerOffset steps toward 0 every fourth
                // frame and then back to fontHeight. bannerFade then drops by 2 per frame, and at
                // 0 or below everything resets. With fontHeight 16 the movement takes 2 * 17 * 4 =
                // 136 frames.
                if (overlay != null && (System.currentTimeMillis() - overlayTime) / 1000L >= 1L) {
                    if (pulseDown && pulseUp) {
                        if (bannerFade > 0) {
                            bannerFade -= 2;
                        } else {
                            overlayTime = 0L;
                            overlay = null;
                            bannerOffset = UiConstants.fontHeight;
                            pulseDown = false;
                            pulseUp = false;
                            bannerTick = 0;
                            bannerFade = 0;
                            pulseLocked = false;
                        }
                    } else if (bannerTick < 3) {
                        bannerTick++;
                    } else {
                        bannerTick = 0;
                        if (!pulseDown) {
                            if (bannerOffset > 0) {
                                bannerOffset--;
                            } else {
                                pulseDown = true;
                            }
                        } else if (!pulseUp) {
                            if (bannerOffset < UiConstants.fontHeight) {
                                bannerOffset++;
                            } else {
                                pulseUp = true;
                            }
                        }
                    }
                }
                // Pause menu: keys 0 and 1 move the cursor over entries 0 to 6, and key 4 or 30
                // acts on the entry. The save, help and volume menus take the input while they are
                // open.
                if (activeMenu != null) {
                    int action = GameCanvas.takeAction();
                    if (GameLoop.saveMenu != null) {
                        if (GameLoop.handleSaveInput(action)) {
                            subMode = 3;
                            showMessage("\u662f\u5426\u8986\u76d6\u5f53\u524d\u8fdb\u5ea6", 4, 2, null);
                        }
                    } else if (GameLoop.helpMenu != null) {
                        GameLoop.handlePageInput(action);
                    } else if (GameLoop.volumeMenu != null) {
                        GameLoop.toggleMusic(action);
                    } else {
                        switch (action) {
                            case 0:
                                if (menuScroll > 0) {
                                    menuScroll--;
                                }
                                break;
                            case 1:
                                if (menuScroll < 6) {
                                    menuScroll++;
                                }
                                break;
                            case 4:
                            case 30:
                                switch (menuScroll) {
                                    case 0:
                                        GameLoop.exitPending = true;
                                        break;
                                    case 1:
                                        // Entry 1 closes the menu and resumes play.
                                        menuScroll = 0;
                                        activeMenu = null;
                                        break;
                                    case 2:
                                        GameLoop.saveMode = true;
                                        GameLoop.cursorIndex = 1;
                                        GameData.loadSaveSlots();
                                        GameLoop.saveMenu = GameData.getUiElement(21);
                                        break;
                                    case 3:
                                        GameLoop.saveMode = false;
                                        GameLoop.cursorIndex = 1;
                                        GameData.loadSaveSlots();
                                        GameLoop.saveMenu = GameData.getUiElement(21);
                                        break;
                                    case 4:
                                        GameLoop.musicOn = GameCanvas.selectedItem;
                                        GameLoop.volumeMenu = GameData.getUiElement(22);
                                        break;
                                    case 5:
                                        GameLoop.helpMenu = GameData.getUiElement(23);
                                        GameData.loadHelp();
                                        break;
                                    case 6:
                                        GameLoop.quitRequested = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 31:
                                menuScroll = 0;
                                activeMenu = null;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (tradePanel != null) {
                    int action = GameCanvas.takeAction();
                    if (messageKind > 0) {
                        updateMessage();
                    } else if (activePanel != null) {
                        handleTrade(action);
                    } else {
                        // The shop list is rebuilt from the definitions every frame before input
                        // is read, so subIndex refers to the current filter.
                        shopItems.removeAllElements();
                        switch (listKind) {
                            case 0: {
                                int length = GameData.equipIds.length;
                                for (int i = 0; i < length; i++) {
                                    ItemData def;
                                    if ((def = GameData.getEquipDef(GameData.equipIds[i])).level == 0
                                            && (def.kind == 1 || def.kind == 8)) {
                                        shopItems.addElement(def);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                int length = GameData.equipIds.length;
                                for (int i = 0; i < length; i++) {
                                    ItemData def;
                                    if ((def = GameData.getEquipDef(GameData.equipIds[i])).level == 0
                                            && def.kind != 1 && def.kind != 8) {
                                        shopItems.addElement(def);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                int length = GameData.goodsIds.length;
                                for (int i = 0; i < length; i++) {
                                    unnamed.Entity def;
                                    if ((def = GameData.getGoodsDef(GameData.goodsIds[i])).type == 1 || def.type == 3) {
                                        shopItems.addElement(def);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        int size = shopItems.size();
                        shop:
                        switch (action) {
                            case 0:
                                // The shop grid moves like the bag grid: 7 entries per row, a
                                // window of 21, up and down by 7, and left and right by 1. Down
                                // from the last row or past the end returns to the first entry.
                                if (subIndex >= 7 && (subIndex -= 7) < menuScroll) {
                                    menuScroll -= 7;
                                }
                                animateCursor();
                                break;
                            case 1:
                                if (size % 7 > 0) {
                                    int lastRow = size / 7 * 7;
                                    if (subIndex >= lastRow) {
                                        subIndex = 0;
                                        menuScroll = 0;
                                        animateCursor();
                                        break;
                                    }
                                    if ((subIndex += 7) >= size) {
                                        subIndex = 0;
                                        menuScroll = 0;
                                        animateCursor();
                                        break;
                                    }
                                    if (subIndex >= menuScroll + 21) {
                                        menuScroll += 7;
                                    }
                                    animateCursor();
                                    break;
                                }
                                if (subIndex >= size - 7) {
                                    subIndex = 0;
                                    menuScroll = 0;
                                    animateCursor();
                                    break;
                                }
                                if ((subIndex += 7) >= menuScroll + 21) {
                                    menuScroll += 7;
                                }
                                animateCursor();
                                break;
                            case 2:
                                if (subIndex > 0 && --subIndex < menuScroll) {
                                    menuScroll -= 7;
                                }
                                animateCursor();
                                break;
                            case 3:
                                if (subIndex < size - 1 && ++subIndex >= menuScroll + 21) {
                                    menuScroll += 7;
                                }
                                animateCursor();
                                break;
                            case 4:
                            case 30:
                                if (subIndex >= 0 && subIndex < size) {
                                    switch (listKind) {
                                        case 0:
                                        case 1: {
                                            ItemData def = (ItemData) shopItems.elementAt(subIndex);
                                            // Equipment with enough money opens a kind 4 purchase
                                            // prompt, which updateMessage confirms under subMode
                                            // 4.
                                            if (world.money >= def.cost) {
                                                subMode = 4;
                                                showMessage(new StringBuffer().append("\u662f\u5426\u8d2d\u4e70")
                                                        .append(def.name).toString(), 4, 2, null);
                                                selectedEntry = def;
                                                break;
                                            }
                                            showMessage("\u91d1\u94b1\u4e0d\u8db3", 7, 2, null);
                                            break;
                                        }
                                        case 2: {
                                            unnamed.Entity def;
                                            // Goods 1 to 4 each raise a stat. When that stat has
                                            // reached 9999, a message replaces the purchase.
                                            switch ((def = (unnamed.Entity) shopItems.elementAt(subIndex)).id) {
                                                case 1: {
                                                    // The stat index is the position of the given code
                                                    // in GameData.activeSlotsKindOne.
                                                    int index = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 0);
                                                    if (world.stats.baseStats[index] >= 9999) {
                                                        GameLoop.gameScreen.showMessage(
                                                                "\u6b64\u5c5e\u6027\u5df2\u8fbe\u4e0a\u9650", 2, 2, null);
                                                        break shop;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    int index = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 1);
                                                    if (world.stats.baseStats[index] >= 9999) {
                                                        GameLoop.gameScreen.showMessage(
                                                                "\u6b64\u5c5e\u6027\u5df2\u8fbe\u4e0a\u9650", 2, 2, null);
                                                        break shop;
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    int index = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 6);
                                                    if (world.stats.stats[index] >= 9999) {
                                                        GameLoop.gameScreen.showMessage(
                                                                "\u6b64\u5c5e\u6027\u5df2\u8fbe\u4e0a\u9650", 2, 2, null);
                                                        break shop;
                                                    }
                                                    break;
                                                }
                                                case 4: {
                                                    int index = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
                                                    if (world.stats.stats[index] >= 9999) {
                                                        GameLoop.gameScreen.showMessage(
                                                                "\u6b64\u5c5e\u6027\u5df2\u8fbe\u4e0a\u9650", 2, 2, null);
                                                        break shop;
                                                    }
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            // Goods with enough money open quantity panel 15 at
                                            // one unit.
                                            if (world.money >= def.value) {
                                                activePanel = GameData.getUiElement(15);
                                                quantity = 1;
                                                priceTotal = 1 * def.value;
                                                selectedEntry = def;
                                                break;
                                            }
                                            showMessage("\u91d1\u94b1\u4e0d\u8db3", 7, 2, null);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                animateCursor();
                                break;
                            case 31:
                                // Key 31 closes the shop and clears its list and cursor.
                                tradePanel = null;
                                subIndex = 0;
                                menuScroll = 0;
                                shopItems.removeAllElements();
                                animateCursor();
                                break;
                            default:
                                animateCursor();
                                break;
                        }
                    }
                } else if (inventoryPanel != null) {
                    handleBuy();
                } else if (activePanel == null) {
                    // Updates every drawable. Checking the size on each pass allows the list to
                    // shrink during updates. A screen change ends the frame at once, while
                    // interrupted stops only this loop.
                    int size = drawables.size();
                    for (int i = 0; i < size && drawables.size() > i; i++) {
                        ((Entity) drawables.elementAt(i)).update();
                        if (GameLoop.screenId != 20) {
                            return;
                        }
                        if (interrupted) {
                            interrupted = false;
                            break;
                        }
                    }
                    int count = triggers.size();
                    for (int i = 0; i < count; i++) {
                        MapMarker marker;
                        // Kind 0 markers were already updated as drawables.
                        if ((marker = (MapMarker) triggers.elementAt(i)).kind != 0) {
                            marker.update();
                        }
                    }
                    if (shaking) {
                        shakeTime--;
                        if (shakeTime < 0) {
                            shakeTime = 0;
                            shaking = false;
                        }
                    }
                    if (flashing) {
                        flashCount--;
                        if (flashCount < 0) {
                            flashCount = 0;
                            flashing = false;
                        }
                    }
                    if (moving) {
                        moveTowardTarget();
                    }
                    refreshList();
                    // Tip paging: each frame reveals one more line within a two-line page. Key 4
                    // completes a half-shown page, or moves a full page on to the next two lines.
                    // On the last line, key 4 closes the tip and resumes the callback, which must
                    // be set.
                    if (tipShown) {
                        if (tipPending) {
                            tipPending = false;
                        } else {
                            int action = GameCanvas.resolveAction(false);
                            if (tipLine < tipLines.length - 1) {
                                if (tipLine - menuScroll <= 0) {
                                    tipLine++;
                                    switch (action) {
                                        case 4:
                                            // Key 4 on a half-shown page reveals its second line
                                            // at once.
                                            tipLine = menuScroll + 2 - 1;
                                            if (tipLine > tipLines.length - 1) {
                                                tipLine = tipLines.length - 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (action) {
                                        case 4:
                                            tipLine++;
                                            menuScroll += 2;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                switch (action) {
                                    case 4:
                                        callback.waiting = false;
                                        tipShown = false;
                                        tipText = null;
                                        tipLines = null;
                                        tipLine = 0;
                                        menuScroll = 0;
                                        tipShown = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        // For a queued map change without a script, the scene first fades to black;
                        // updateFade changes the map when the fade ends.
                        if (queuedMapId > 0 && GameCanvas.active) {
                            if (callback == null) {
                                startFadeOut(0, null, 0);
                            } else {
                                // With a script attached, the map changes without a fade.
                                changeMap(queuedMapId);
                                queuedMapId = 0;
                            }
                        }
                        // The menu key opens screen 23 only with the bars cleared and input
                        // enabled, and only once cooldowns[4] is at least 20; otherwise a notice
                        // is queued.
                        if (GameCanvas.wasPressed(262144) && GameCanvas.inputEnabled && GameCanvas.active
                                && GameCanvas.itemCount == 0) {
                            if (cooldowns[4] >= 20) {
                                menuIndex = 0;
                                menuStack = null;
                                GameLoop.setScreen(23);
                            } else {
                                messages.addElement("\u5c1a\u672a\u6fc0\u6d3b");
                            }
                        }
                        // Key 524288 opens the pause menu under the same conditions, and
                        // additionally requires no open message and no black scene.
                        if (GameCanvas.wasPressed(524288) && messageKind == 0 && GameCanvas.itemCount == 0
                                && GameCanvas.active && !sceneDone && GameCanvas.inputEnabled) {
                            if (cooldowns[4] >= 20) {
                                menuScroll = 0;
                                activeMenu = GameData.getUiElement(32);
                            } else {
                                messages.addElement("\u5c1a\u672a\u6fc0\u6d3b");
                            }
                        }
                        // While a fade runs, GameCanvas.active is false and updateFade advances
                        // it.
                        if (!GameCanvas.active) {
                            updateFade();
                        }
                    }
                } else {
                    // A panel left open on the map screen takes the input.
                    handleTrade(GameCanvas.takeAction());
                }
                // Scripts and cooldowns advance only if the map screen is still current after this
                // frame.
                if (GameLoop.screenId == 20) {
                    updateScripts();
                    decayCooldowns();
                    return;
                }
                break;
            }
            case 21:
                // Screen 21 resumes the map on key 524288.
                if (GameCanvas.wasPressed(524288)) {
                    GameLoop.setScreen(20);
                }
                return;
            case 22:
                // Loading screen: the first frame only turns the hint screen on, so it is drawn
                // once before SceneController.transition loads on the next frame. The flag is then
                // re-armed.
                if (!awaitingLoadScreen) {
                    new SceneController().transition();
                    awaitingLoadScreen = true;
                    return;
                }
                awaitingLoadScreen = false;
                GameLoop.selectedIndex = 1;
                GameLoop.loadStep = 1;
                return;
            case 23:
                updateMenu();
                updateScripts();
                decayCooldowns();
                break;
            case 31:
                // Screen 31 waits for any key, then switches to screen 3.
                if (GameCanvas.anyKeyPressed()) {
                    GameLoop.setScreen(3);
                }
                return;
            case 36: {
                if (credits != null) {
                    for (int i = 0; i < credits.length; i++) {
                        credits[i].update();
                    }
                }
                int length = poemLines.length;
                // Once the wipe ends, each poem line brightens by 10 per frame to 255, which takes
                // 26 frames from 0, and then holds. It then darkens by 25 per frame to 0 and gives
                // way to the next line. The last line stays lit and sets state 2.
                if (poemIndex < length && creditsState == 1) {
                    if (!poemHold) {
                        if (shadeLevel < 255) {
                            if (shadeLevel + 10 > 255) {
                                shadeLevel = 255;
                            } else {
                                shadeLevel += 10;
                            }
                        } else {
                            poemHold = true;
                        }
                    } else if (poemIndex == length - 1) {
                        creditsState = 2;
                    } else if (shadeLevel > 0) {
                        if (shadeLevel - 25 < 0) {
                            shadeLevel = 0;
                        } else {
                            shadeLevel -= 25;
                        }
                    } else if (poemIndex < length - 1) {
                        poemIndex++;
                        poemHold = false;
                    }
                }
                // Each wipe end moves 4 pixels per frame toward its limit; the longest run, 160
                // pixels, takes 40 frames. When none of them moves any more, state 1 starts the
                // poem.
                boolean wiping = false;
                if (wipe1 > 0) {
                    wipe1 -= wipeStep;
                    wiping = true;
                }
                if (wipe2 < 120) {
                    wipe2 += wipeStep;
                    wiping = true;
                }
                if (wipe3 < 240) {
                    wipe3 += wipeStep;
                    wiping = true;
                }
                if (wipe4 < 160) {
                    wipe4 += wipeStep;
                    wiping = true;
                }
                if (wipe5 < 320) {
                    wipe5 += wipeStep;
                    wiping = true;
                }
                if (wipe6 > 120) {
                    wipe6 -= wipeStep;
                    wiping = true;
                }
                if (wipe7 > 0) {
                    wipe7 -= wipeStep;
                    wiping = true;
                }
                if (wipe8 > 160) {
                    wipe8 -= wipeStep;
                    wiping = true;
                }
                if (!wiping && creditsState == 0) {
                    creditsState = 1;
                }
                // Leaving the credits frees the particle sprites, resets the poem state and
                // resumes the callback, which must be set.
                if (creditsState == 2 && (GameCanvas.wasPressed(32768) || GameCanvas.wasPressed(64)
                        || GameCanvas.wasPressed(524288))) {
                    GameLoop.setScreen(20);
                    creditsImage = null;
                    creditsState = 0;
                    poemIndex = 0;
                    shadeLevel = 0;
                    if (credits != null) {
                        for (int i = 0; i < credits.length; i++) {
                            Particle particle;
                            (particle = credits[i]).sprite.release();
                            particle.sprite = null;
                        }
                    }
                    credits = null;
                    callback.waiting = false;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Runs per-frame countdowns. Each hero skill with a running timer loses one loopCount, and
     * each goods definition in the bag with width above 0 loses one. ticked skips a definition
     * already counted this frame. For each Creature in npcs, the first layer-12 skill still
     * counting loses one.
     */
    private static void decayCooldowns() {
        // Does nothing before a hero exists.
        if (world == null) {
            return;
        }
        if (world.stats.skills != null) {
            for (int i = 0; i < world.stats.skills.length; i++) {
                if (world.stats.skills[i] != null && world.stats.skills[i].timer > 0 && world.stats.skills[i].loopCount > 0) {
                    world.stats.skills[i].loopCount--;
                }
            }
        }
        int size = world.inventory.size();
        Vector ticked = new Vector();
        for (int i = 0; i < size; i++) {
            short[] entry;
            unnamed.Entity def;
            if ((entry = (short[]) world.inventory.elementAt(i))[0] == 2 && (def = GameData.getGoodsDef(entry[1])) != null
                    && def.width > 0 && !ticked.contains(def)) {
                def.width--;
                ticked.addElement(def);
            }
        }
        for (int i = 0; i < npcs.size(); i++) {
            Actor actor;
            if ((actor = (Actor) npcs.elementAt(i)) instanceof Creature) {
                Creature creature = (Creature) actor;
                for (int j = 0; j < creature.info.skills.length; j++) {
                    if (creature.info.skills[j].layer == 12 && creature.info.skills[j].loopCount > 0) {
                        creature.info.skills[j].loopCount--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws the frame for the current screen, then any open message on top. A black scene is drawn
     * instead of any screen.
     */
    public final void draw(Graphics g) {
        if (sceneDone) {
            // A black scene shows only the flash, the message, the loading hints, marker layer 5
            // and the tip box.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (flashing) {
                if (flashCount % 4 == 0) {
                    g.setColor(0);
                } else {
                    g.setColor(16777215);
                }
                g.fillRect(0, 0, 240, 320);
            }
            if (messageKind > 0) {
                drawMessage(g);
            }
            drawTips(g);
            renderLayer(g, 5);
            if (tipShown) {
                drawTipBox(g);
            }
            return;
        }
        switch (GameLoop.screenId) {
            case 15:
                if (shaking) {
                    // UiConstants.shakeOffsets must hold at least four entries, since shakeTime % 4
                    // picks one each tick.
                    g.translate(0, UiConstants.shakeOffsets[shakeTime % 4]);
                }
                // Flash frames replace the whole intro picture.
                if (flashing) {
                    if (flashCount % 4 == 0) {
                        g.setColor(0);
                    } else {
                        g.setColor(16777215);
                    }
                    g.fillRect(0, 0, 240, 320);
                } else if (GameData.introBackImage != null && GameData.introBesaidImage != null) {
                    // The background is drawn at bgOffset, and the icons move with it.
                    g.drawImage(GameData.introBackImage, 0, bgOffset, 0);
                    if (cutsceneActors != null && cutsceneActors.length > 0) {
                        for (int i = 0; i < iconPositions.length; i++) {
                            cutsceneActors[iconFrames[i]].draw(g, iconPositions[i][0], iconPositions[i][1] + bgOffset);
                        }
                    }
                    if (battleActors != null && battleActors[battleIndex] != null) {
                        battleActors[battleIndex].draw(g, bannerX, bannerY);
                    }
                    if (GameData.introZhuImage != null && phase > 4 && blink) {
                        Util.drawTransformedRegion(g, GameData.introZhuImage, 153, 118, 0, 0,
                                GameData.introZhuImage.getWidth(), GameData.introZhuImage.getHeight(), 0);
                    }
                    // The side image is drawn four times, at x 0 and at x equal to its width, both
                    // at the top and at scrollY, each with its own transform code. Below the lower
                    // pair, the screen is filled black.
                    Util.drawTransformedRegion(g, GameData.introBesaidImage, 0, 0, 0, 0,
                            GameData.introBesaidImage.getWidth(), GameData.introBesaidImage.getHeight(), 2);
                    Util.drawTransformedRegion(g, GameData.introBesaidImage, GameData.introBesaidImage.getWidth(), 0, 0,
                            0, GameData.introBesaidImage.getWidth(), GameData.introBesaidImage.getHeight(), 0);
                    Util.drawTransformedRegion(g, GameData.introBesaidImage, 0, scrollY, 0, 0,
                            GameData.introBesaidImage.getWidth(), GameData.introBesaidImage.getHeight(), 3);
                    Util.drawTransformedRegion(g, GameData.introBesaidImage, GameData.introBesaidImage.getWidth(),
                            scrollY, 0, 0, GameData.introBesaidImage.getWidth(), GameData.introBesaidImage.getHeight(),
                            1);
                    g.setColor(0);
                    g.fillRect(0, scrollY + GameData.introBesaidImage.getHeight(), 240, 320);
                }
                // Phase 99 shows the loaded text lines; every other phase draws the reveal grid.
                switch (phase) {
                    case 99:
                        drawText(g, 2 * UiConstants.wideCharWidth, 178, 0, null);
                        break;
                    default:
                        drawText(g, 120, 50, 1, revealRows);
                        break;
                }
                if (skippable) {
                    g.setColor(16711680);
                    g.drawString("\u8df3\u8fc7", 240 - UiConstants.font.stringWidth("\u8df3\u8fc7"),
                            320 - UiConstants.fontHeight, 0);
                }
                drawText(g, 120, 50, 1, revealRows);
                break;
            case 20:
                renderWorld(g);
                // Fade overlay: modes 0, 1 and 100 draw black bars fadeCurrent high at the top and
                // bottom, and the grid mode draws each cell's square at (i * 20 + offset, j * 20 +
                // offset).
                if (!GameCanvas.active) {
                    g.setGrayScale(0);
                    g.setClip(0, 0, 240, 320);
                    switch (GameCanvas.fadeMode) {
                        case 0:
                        case 100:
                            g.fillRect(0, 0, 240, fadeCurrent);
                            g.fillRect(0, 320 - fadeCurrent, 240, 320);
                            break;
                        case 1:
                            g.fillRect(0, 0, 240, fadeCurrent);
                            g.fillRect(0, 320 - fadeCurrent, 240, 320);
                            break;
                        default:
                            g.setColor(0);
                            for (int i = 0; i < 13; i++) {
                                for (int j = 0; j < 17; j++) {
                                    g.fillRect(i * 20 + cellOffsets[i][j], j * 20 + cellOffsets[i][j], cellBlocks[i][j],
                                            cellBlocks[i][j]);
                                }
                            }
                            break;
                    }
                } else if (tipShown) {
                    drawTipBox(g);
                }
                renderLayer(g, 6);
                break;
            case 21: {
                renderWorld(g);
                // Centres the text by its character count times wideCharWidth; anchor 20 is
                // Graphics.TOP | Graphics.LEFT.
                int x = 240 - "\u6e38\u620f\u6682\u505c".length() * UiConstants.wideCharWidth >> 1;
                int y = 320 - UiConstants.fontHeight >> 1;
                g.setColor(16777215);
                g.drawString("\u6e38\u620f\u6682\u505c", x, y, 20);
                // The second string sits in the bottom-right corner, four wide characters from the
                // right edge.
                g.drawString("\u6062\u590d\u6e38\u620f", 240 - 4 * UiConstants.wideCharWidth, 320 - UiConstants.fontHeight,
                        0);
                break;
            }
            case 22:
                drawTips(g);
                break;
            case 23:
                renderWorld(g);
                // Menu screen: the world view, then the main panel, the tab panel, any slot, help
                // or volume menu, and the open sub-panel.
                if (menuStack != null) {
                    if (panel != null) {
                        panel.render(g);
                    }
                    if (subPanels != null) {
                        subPanels[menuStack[0]].render(g);
                    }
                }
                if (GameLoop.saveMenu != null) {
                    GameLoop.saveMenu.render(g);
                }
                if (GameLoop.helpMenu != null) {
                    GameLoop.helpMenu.render(g);
                }
                if (GameLoop.volumeMenu != null) {
                    GameLoop.volumeMenu.render(g);
                }
                if (activePanel != null) {
                    activePanel.render(g);
                }
                break;
            case 31:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("\u6e38\u620f\u7ed3\u675f", 240 - UiConstants.font.stringWidth("\u6e38\u620f\u7ed3\u675f") >> 1,
                        320 - UiConstants.fontHeight >> 1, 0);
                g.setColor(16777215);
                g.drawString("\u4efb\u610f\u952e\u8fd4\u56de",
                        240 - UiConstants.font.stringWidth("\u4efb\u610f\u952e\u8fd4\u56de") >> 1,
                        320 - UiConstants.fontHeight, 0);
                break;
            case 36:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (creditsImage != null) {
                    g.drawImage(creditsImage, 240 - creditsW >> 1, 320 - creditsH >> 1, 0);
                }
                if (credits != null) {
                    for (int i = 0; i < credits.length; i++) {
                        Particle particle = credits[i];
                        if (particle.sprite != null) {
                            particle.sprite.draw(g, particle.posX, particle.posY);
                        }
                    }
                }
                if (creditsState == 2) {
                    g.setColor(16777215);
                    g.drawString("\u8fd4\u56de", 240 - UiConstants.font.stringWidth("\u8fd4\u56de"),
                            320 - UiConstants.fontHeight, 0);
                }
                if (creditsState == 0) {
                    g.setColor(0);
                    // While the wipe runs, eight black triangles share the apex (120, 160), and
                    // their free corners move out to the screen edges, uncovering the image. The
                    // first spans (0, 0) to (0, wipe1) and shrinks as wipe1 falls from 160 to 0.
                    g.fillTriangle(120, 160, 0, wipe1, 0, 0);
                    g.fillTriangle(120, 160, wipe2, 0, 120, 0);
                    g.fillTriangle(120, 160, wipe3, 0, 240, 0);
                    g.fillTriangle(120, 160, 240, wipe4, 240, 160);
                    g.fillTriangle(120, 160, 240, wipe5, 240, 320);
                    g.fillTriangle(120, 160, wipe6, 320, 120, 320);
                    g.fillTriangle(120, 160, wipe7, 320, 0, 320);
                    g.fillTriangle(120, 160, 0, wipe8, 0, 160);
                }
                // The current poem line is centred 10 pixels below the bottom edge of the credits
                // image.
                drawText(g, 240 - UiConstants.font.stringWidth(poemLines[poemIndex]) >> 1,
                        (320 - creditsH >> 1) + creditsH + 10, 4, null);
                break;
            default:
                break;
        }
        if (messageKind > 0) {
            drawMessage(g);
        }
    }

    /**
     * Draw order: map and map objects, marker layer 2, sorted entities, the hero's companions, layers
     * 3, 1 and 4, HUD blocks, trackers, overlay, combo count, touch arrow, then menus and panels.
     * The shake offset is undone before the letterbox bars and layer 5 are drawn, so those stay
     * still.
     */
    public final void renderWorld(Graphics g) {
        if (shaking) {
            g.translate(0, UiConstants.shakeOffsets[shakeTime % 4]);
        }
        if (flashing) {
            if (flashCount % 4 == 0) {
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }
            g.fillRect(0, 0, 240, 320);
        } else {
            camera.draw(g);
            int size = GameMap.objects.size();
            for (int i = 0; i < size; i++) {
                ((Entity) GameMap.objects.elementAt(i)).draw(g);
            }
        }
        renderLayer(g, 2);
        int size = drawables.size();
        for (int i = 0; i < size; i++) {
            ((Entity) drawables.elementAt(i)).draw(g);
        }
        // Companions are drawn after the sorted drawables, so they appear above the other
        // entities.
        if (world.companions != null && world.companions.size() > 0) {
            for (int i = 0; i < world.companions.size(); i++) {
                ((Entity) world.companions.elementAt(i)).draw(g);
            }
        }
        renderLayer(g, 3);
        renderLayer(g, 1);
        renderLayer(g, 4);
        LayoutBlock block;
        if ((block = GameData.getUiElement(1)) != null) {
            block.render(g);
            if (GameData.hudAnimation != null) {
                GameData.hudAnimation.play(-1);
            }
        }
        if ((block = GameData.getUiElement(5)) != null) {
            block.render(g);
        }
        if ((block = GameData.getUiElement(31)) != null) {
            block.render(g);
        }
        if ((block = GameData.getUiElement(26)) != null) {
            block.render(g);
        }
        // Once data is loaded, UI elements 2 and 3 form the top and bottom HUD; before that,
        // element 29 takes their place.
        if (GameData.loaded) {
            if ((block = GameData.getUiElement(2)) != null) {
                block.render(g);
            }
            if ((block = GameData.getUiElement(3)) != null) {
                block.render(g);
            }
        } else {
            if ((block = GameData.getUiElement(29)) != null) {
                block.render(g);
            }
        }
        int trackerCount;
        // Trackers are listed from y 50, one line apart, as name(count/target). Goods look up the
        // name by id and actors through GameData.getActor; other kinds draw nothing.
        if (GameData.loaded && (trackerCount = effects.size()) > 0) {
            for (int i = 0; i < trackerCount; i++) {
                String label = "";
                int[] tracker;
                switch ((tracker = (int[]) effects.elementAt(i))[1]) {
                    case 2: {
                        int length = GameData.goodsIds.length;
                        for (int k = 0; k < length; k++) {
                            if (GameData.goodsIds[k] == tracker[2]) {
                                label = new StringBuffer().append(GameData.goodsName(GameData.goodsIds[k])).append("(")
                                        .append(counts[tracker[4]]).append("/").append(tracker[3]).append(")")
                                        .toString();
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        unnamed.Enemy data = GameData.getActor((short) tracker[2], false);
                        label = new StringBuffer().append(data.name).append("(").append(counts[tracker[4]]).append("/")
                                .append(tracker[3]).append(")").toString();
                        break;
                    }
                    default:
                        break;
                }
                if (label.length() > 0) {
                    g.setColor(16777215);
                    g.drawString(label, 5, 50 + i * UiConstants.fontHeight, 20);
                }
            }
        }
        if (overlay != null) {
            // The overlay's top follows the letterbox height, so it stays below the top bar.
            overlay.top = GameCanvas.itemCount;
            overlay.render(g);
        }
        renderCombo(g);
        // The edge arrow shows only for an off-screen target while no message is open.
        if (GameData.arrowSprites != null && touchState == 1 && messageKind == 0 && arrowDir >= 0 && arrowDir < 4) {
            GameData.arrowSprites[arrowDir].draw(g, arrowX, arrowY);
        }
        if (activeMenu != null) {
            if (GameLoop.saveMenu != null) {
                GameLoop.saveMenu.render(g);
            } else if (GameLoop.helpMenu != null) {
                GameLoop.helpMenu.render(g);
            } else if (GameLoop.volumeMenu != null) {
                GameLoop.volumeMenu.render(g);
            } else {
                activeMenu.render(g);
            }
        }
        if (tradePanel != null) {
            tradePanel.render(g);
        }
        if (inventoryPanel != null) {
            inventoryPanel.render(g);
        }
        if (activePanel != null) {
            activePanel.render(g);
        }
        if (shaking) {
            g.translate(0, -UiConstants.shakeOffsets[shakeTime % 4]);
        }
        // Letterbox bars of height itemCount are drawn last over the world, with marker layer 5
        // above them.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, GameCanvas.itemCount);
        g.fillRect(0, 320 - GameCanvas.itemCount, 240, GameCanvas.itemCount);
        renderLayer(g, 5);
    }

    /**
     * Draws the combo counter in the top-right corner: digits from a strip of 11 equal glyphs,
     * then the label image at the right edge. A digit character minus 48 is its glyph index. With
     * glyph width 10 and combo 12, the digits start at 240 minus the label width minus 20.
     */
    private void renderCombo(Graphics g) {
        if (GameData.loaded && world.combo > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(world.combo);
            int length = buffer.length();
            Image digits;
            Image label;
            int y;
            // comboFlash raises the count 6 pixels for one frame and is cleared as soon as it is
            // drawn.
            if (comboFlash) {
                digits = GameData.numberImage1;
                label = GameData.batterImage;
                comboFlash = false;
                y = 40;
            } else {
                digits = GameData.numberImage1;
                label = GameData.batterImage;
                y = 46;
            }
            int charWidth = digits.getWidth() / 11;
            int charHeight = digits.getHeight();
            int startX = 240 - label.getWidth() - length * charWidth;
            for (int i = 0; i < length; i++) {
                Util.drawTransformedRegion(g, digits, startX + charWidth * i, y, charWidth * (buffer.charAt(i) - 48), 0,
                        charWidth, charHeight, 0);
            }
            Util.drawTransformedRegion(g, label, 240 - label.getWidth(), y, 0, 0, label.getWidth(), label.getHeight(), 0);
        }
    }

    /**
     * Draws the triggers whose kind equals layer, in list order.
     */
    private static void renderLayer(Graphics g, int layer) {
        int size = triggers.size();
        for (int i = 0; i < size; i++) {
            MapMarker marker;
            if ((marker = (MapMarker) triggers.elementAt(i)).kind == layer) {
                marker.draw(g);
            }
        }
    }

    /**
     * Sets the touch target for the edge arrow; (0, 0) or map 0 clears it. On the current map, (x,
     * y) is used directly, and a target already on screen gets state 2. For another map, the first
     * Npc of kind 6 in items whose data contains target supplies the position; with no match, the
     * target is cleared.
     */
    public final void setTouch(int target, int x, int y, int mapId) {
        boolean found = false;
        if (x == 0 && y == 0 || mapId == 0) {
            this.touchX = 0;
            this.touchY = 0;
            touchState = 0;
            return;
        }
        touchState = 1;
        if (mapId == camera.mapId) {
            if (camera.isVisible(x, y)) {
                touchState = 2;
            }
            this.touchX = x;
            this.touchY = y;
            return;
        }
        int size = items.size();
        for (int i = 0; i < size && !found; i++) {
            Entity entity;
            Npc npc;
            if ((entity = (Entity) items.elementAt(i)) instanceof Npc && (npc = (Npc) entity).kind == 6
                    && npc.data != null) {
                for (int j = 0; j < npc.data.length; j++) {
                    if (npc.data[j] == target) {
                        this.touchX = entity.pixelWidth;
                        this.touchY = entity.pixelX;
                        found = true;
                        break;
                    }
                }
            }
        }
        if (!found) {
            this.touchX = 0;
            this.touchY = 0;
            touchState = 0;
        }
    }

    /**
     * Rolls every drop of an enemy; a drop happens when Util.randomInt(1, 100) is at most its
     * chance. Kind 1 adds money, kind 2 equipment and kind 3 goods. Items are added only when the
     * bag has room; otherwise a notice is queued.
     */
    public static void dropLoot(unnamed.Enemy data) {
        int length = data.dropIds.length;
        for (int i = 0; i < length; i++) {
            if (Util.randomInt(1, 100) <= data.dropChances[i]) {
                switch (data.dropKinds[i]) {
                    case 1: {
                        world.money += data.dropAmounts[i];
                        short[] reward = new short[3];
                        reward[0] = 1;
                        reward[1] = data.dropAmounts[i];
                        reward[2] = 0;
                        rewards.addElement(reward);
                        lastRewardTime = System.currentTimeMillis();
                        break;
                    }
                    case 2: {
                        boolean added;
                        // The bag must hold its current entries plus the entries the drop needs.
                        if (world.inventory.size() + world.countItems(1, data.dropIds[i], data.dropAmounts[i])
                                <= UiConstants.bagCapacity) {
                            added = true;
                            world.addItems(1, data.dropIds[i], data.dropAmounts[i]);
                        } else {
                            added = false;
                        }
                        if (added) {
                            short[] reward = new short[3];
                            reward[0] = 2;
                            reward[1] = data.dropIds[i];
                            reward[2] = data.dropAmounts[i];
                            rewards.addElement(reward);
                            lastRewardTime = System.currentTimeMillis();
                            break;
                        }
                        messages.addElement("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                        break;
                    }
                    case 3: {
                        int slot = -1;
                        unnamed.Entity def = GameData.getGoodsDef(data.dropIds[i]);
                        boolean fits;
                        if (world.inventory.size() + world.countItems(2, data.dropIds[i], data.dropAmounts[i])
                                <= UiConstants.bagCapacity) {
                            fits = true;
                            // Goods of type 4 count toward the first tracker for the same id. They
                            // are added, and the count raised, only while that tracker is below
                            // its target, and they produce no reward entry. Without such a
                            // tracker, nothing is added.
                            if (def.type == 4) {
                                int size = effects.size();
                                int k = 0;
                                while (k < size) {
                                    int[] tracker;
                                    if ((tracker = (int[]) effects.elementAt(k))[1] != 2 || tracker[2] != data.dropIds[i]) {
                                        k++;
                                        continue;
                                    }
                                    if (counts[tracker[4]] < tracker[3]) {
                                        slot = tracker[4];
                                    }
                                    break;
                                }
                                if (slot >= 0) {
                                    counts[slot]++;
                                    world.addItems(2, data.dropIds[i], data.dropAmounts[i]);
                                }
                            }
                        } else {
                            fits = false;
                        }
                        if (fits) {
                            // Other goods are added and recorded as a reward.
                            if (def.type != 4) {
                                world.addItems(2, data.dropIds[i], data.dropAmounts[i]);
                                short[] reward = new short[3];
                                reward[0] = 3;
                                reward[1] = data.dropIds[i];
                                reward[2] = data.dropAmounts[i];
                                rewards.addElement(reward);
                                lastRewardTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        messages.addElement("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
