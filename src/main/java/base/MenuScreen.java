/*
 * Drives the title sequence and main menu over GameLoop.screenId values 0 to 3. update advances
 * state from key input once per frame, and paint draws the matching screen. Screen 0 loads data
 * phases over two updates and screen 1 asks whether to enable sound. Screen 2 waits for any key
 * under blinking text, and screen 3 is a seven-entry menu whose cursor is GameLoop.lastScreen.
 * While a save, help or volume panel is open, that panel takes the input and is painted over the
 * menu.
 */
package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.GameData;
import unnamed.UiConstants;
import unnamed.Util;

public final class MenuScreen {

    /**
     * Counts frames for the blinking prompt on screen 2: hidden for 10 frames, shown for the next
     * 10, then reset.
     */
    private int frameCounter;

    /**
     * Two logos indexed by introIndex; paint centres the current one on screen 0.
     */
    private Image[] introImages;

    private Image[] menuImages;

    private Image background;

    private int introIndex;

    /**
     * Only this screen's arrays are dropped; images held in GameData stay loaded.
     */
    public final void releaseImages() {
        introImages = null;
        menuImages = null;
        System.gc();
    }

    public final void loadIntroImages() {
        introImages = new Image[2];

        // Index 0 is shown first, because introIndex starts at 0 and advances on the next update.
        introImages[1] = Util.loadImage("/other/logo");
        introImages[0] = Util.loadImage("/other/logo_mobile");

        introIndex = 0;
    }

    /**
     * Loads all three data phases in one call, plus both title images, skipping any image GameData
     * already holds.
     */
    public static void loadCommonImages() {
        GameData.loadPhase(GameData.LOAD_BASE);
        GameData.loadPhase(GameData.LOAD_CONFIG);
        GameData.loadPhase(GameData.LOAD_HELP);
        if (GameData.menuBackground == null) {
            GameData.menuBackground = Util.loadImage("/other/fm.png");
        }
        if (GameData.menuLogo == null) {
            GameData.menuLogo = Util.loadImage("/other/fm1.png");
        }
    }

    public final void loadMenuImages() {
        // bgm1 is restarted only when sound is on and nothing is playing.
        if (GameCanvas.selectedItem > 0 && GameCanvas.music != null && GameCanvas.music.player.getState() != Player.STARTED) {
            GameCanvas.playMusic("bgm1.mid");
            GameCanvas.music.resume();
        }

        if (GameData.menuBackground == null) {//如果尚未加载背景
            GameData.menuBackground = Util.loadImage("/other/fm.png");//加载背景
        }

        if (menuImages == null) {//如果主菜单的图片为null(未加载)
            menuImages = new Image[3];

            // Slot 0 is tiled across the menu strip, slot 1 is drawn twice as side ornaments, and
            // slot 2 is a sheet of seven stacked labels, one row per menu entry.
            menuImages[0] = Util.loadImage("/dia/r0");

            menuImages[1] = Util.loadImage("/dia/r2");

            menuImages[2] = Util.loadImage("/other/fmenu");
        }

        frameCounter = 0;
    }

    /**
     * This also clears the shared GameData.menuBackground, so the next loadMenuImages reloads it;
     * music is stopped only when sound is on.
     */
    public final void unloadImages() {
        menuImages = null;
        background = null;
        GameData.menuBackground = null;
        frameCounter = 0;

        if (GameCanvas.selectedItem > 0 && GameCanvas.music != null) {
            GameCanvas.music.stop();
        }

        System.gc();

    }

    public final void update() {

        switch (GameLoop.screenId) {

            case 0:

                // The two load phases run on separate updates, so paint can show the second logo
                // between them.
                switch (introIndex) {
                    case 0:
                        GameData.loadPhase(GameData.LOAD_BASE);

                        introIndex = 1;
                        break;

                    case 1:
                        GameData.loadPhase(GameData.LOAD_CONFIG);

                        // The logos are freed directly rather than through releaseImages, which
                        // would also drop menuImages.
                        introImages = null;

                        GameLoop.setScreen(1);

                        break;
                }
                break;


            case 1:

                if (GameCanvas.wasPressed(524288)) {//不开启声音
                    GameData.loadPhase(GameData.LOAD_HELP);

                    // selectedItem doubles as the sound flag: 0 means off and anything above 0
                    // means on, which SoundPlayer and loadMenuImages both read.
                    GameCanvas.selectedItem = 0;

                    GameLoop.setScreen(2);

                    GameCanvas.clearKeys();

                } else if (GameCanvas.wasPressed(262144)) {//开启声音
                    GameData.loadPhase(GameData.LOAD_HELP);

                    GameCanvas.selectedItem = 1;

                    GameCanvas.playMusic("bgm1.mid");

                    GameCanvas.music.resume();

                    GameLoop.setScreen(2);

                    GameCanvas.clearKeys();
                }
                break;


            case 2:
                if (GameCanvas.anyKeyDown()) {//有任意键按下时
                    // Sound is forced on here when both soundEnabled and dispGLogo are true,
                    // whatever was chosen on screen 1.
                    if (SoundPlayer.soundEnabled == true && MainMidlet.dispGLogo == true) {

                        GameCanvas.selectedItem = 1;
                        GameCanvas.playMusic("bgm1.mid");
                        GameCanvas.music.resume();

                    }

                    GameLoop.setScreen(3);

                    // The title logo is drawn only on screen 2, so it is released when leaving it.
                    GameData.menuLogo = null;

                    GameCanvas.clearKeys();
                }
                break;

            case 3:
                int keys = GameCanvas.takeAction();

                // Panels are checked in the order save, help, volume; only the first open one
                // receives the key.
                if (GameLoop.saveMenu != null) {

                    GameLoop.handleSaveInput(keys);

                } else if (GameLoop.helpMenu != null) {

                    GameLoop.handlePageInput(keys);

                } else if (GameLoop.volumeMenu != null) {
                    GameLoop.toggleMusic(keys);
                } else {

                    switch (keys) {

                        // Codes 0 and 2 move the cursor back and 1 and 3 move it forward, wrapping
                        // over entries 0 to 6: back from 0 gives 6, and forward from 6 gives 0.
                        case 0:
                        case 2:
                            GameLoop.lastScreen--;
                            if (GameLoop.lastScreen < 0) {
                                GameLoop.lastScreen = 6;
                            }
                            break;

                        case 1:
                        case 3:
                            GameLoop.lastScreen++;
                            if (GameLoop.lastScreen == 7) {
                                GameLoop.lastScreen = 0;
                            }
                            break;

                        case 4:
                        case 30://确定键
                            switch (GameLoop.lastScreen) {

                                case 0://剧情模式
                                    unloadImages();
                                    GameLoop.setScreen(15);
                                    break;

                                case 1://存档/载入
                                    GameLoop.saveMode = false;

                                    GameLoop.cursorIndex = 1;

                                    GameData.loadSaveSlots();

                                    GameLoop.saveMenu = GameData.getUiElement(21);
                                    break;

                                case 2://退出游戏
                                    try {
                                        // ExitUrl is read from the application properties; any
                                        // failure is printed and the menu stays open.
                                        final String exitURL = MainMidlet.midlet.getAppProperty("ExitUrl");
                                        MainMidlet.midlet.platformRequest(exitURL);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 3://音乐(声音) 选项

                                    // The current sound flag is copied into GameLoop.musicOn
                                    // before the volume panel opens.
                                    GameLoop.musicOn = GameCanvas.selectedItem;

                                    GameLoop.volumeMenu = GameData.getUiElement(22);
                                    break;

                                case 4://操作说明

                                    GameLoop.helpMenu = GameData.getUiElement(23);

                                    GameData.loadHelp();
                                    break;

                                case 5://开发团队

                                    GameLoop.helpMenu = GameData.getUiElement(28);

                                    GameData.loadAbout();
                                    break;

                                case 6:

                                    GameLoop.setScreen(9);

                                    break;

                                default:
                                    break;

                            }

                            break;
                    }

                }

        }

    }

    public final void paint(Graphics graphics) {

        switch (GameLoop.screenId) {

            case 0:

                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);

                if (introImages != null && introImages[introIndex] != null) {
                    // The >> applies after the subtraction, so this is (240 - width) / 2, which
                    // centres the logo on the 240 by 320 screen.
                    graphics.drawImage(introImages[introIndex], 240 - introImages[introIndex].getWidth() >> 1, 320 - introImages[introIndex].getHeight() >> 1, 0);
                }

                break;

            case 1:

                Util.drawPanel(graphics, 0, 0, 240, 320);

                Util.drawSoftKeys(graphics, "开启游戏声音？", "是", "否", true, 10, 5, 240, 320, UiConstants.font, 0, 0, 16777215);

                break;

            case 2:

                if (GameData.menuBackground != null) {
                    graphics.drawImage(GameData.menuBackground, 0, 0, 0);
                }

                if (GameData.menuLogo != null) {
                    int logoX = 240 - GameData.menuLogo.getWidth() >> 1;
                    int logoY = 320 - GameData.menuLogo.getHeight() - UiConstants.fontHeight;
                    graphics.drawImage(GameData.menuLogo, logoX, logoY, 0);
                }

                // Centres six wide characters, the length of the prompt drawn below.
                int textX = 240 - UiConstants.wideCharWidth * 6 >> 1;
                int textY = 320 - UiConstants.fontHeight;

                // The prompt shows only in frames 10 to 19 of each 21-frame cycle, which makes it
                // blink.
                if (frameCounter < 10) {
                    frameCounter++;

                } else if (frameCounter < 20) {
                    graphics.setColor(16777215);
                    graphics.drawString("按任意键继续", textX, textY, 0);
                    frameCounter++;
                } else {
                    frameCounter = 0;
                }
                break;

            case 3:

                Util.drawPanel(graphics, 0, 0, 240, 320);

                if (GameData.menuBackground != null) {
                    graphics.drawImage(GameData.menuBackground, 0, 0, 0);
                }

                if (menuImages != null) {

                    // The sheet holds seven equal rows, so one row is height / 7 tall, and its
                    // bottom sits 22 px above the screen's foot.
                    int labelX = 240 - menuImages[2].getWidth() >> 1;

                    int labelY = 320 - menuImages[2].getHeight() / 7 - 22;
                    // One extra tile covers the remainder when 240 is not a multiple of the tile
                    // width; for example, width 50 gives 4 + 1 = 5 tiles covering 250 px.
                    int repeats = 240 / menuImages[0].getWidth() + 1;
                    for (int i = 0; i < repeats; ++i) {
                        graphics.drawImage(menuImages[0], i * menuImages[0].getWidth(), labelY - 2, 0);
                    }

                    Util.drawTransformedRegion(graphics, menuImages[1], labelX - 14 - menuImages[1].getWidth(), labelY + 6, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(), 0);

                    // The same ornament is drawn with transform 2 on the right, at a fixed
                    // distance from labelX.
                    Util.drawTransformedRegion(graphics, menuImages[1], labelX - 19 + 148 + 5, labelY + 6, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(), 2);

                    // Only the row for the current entry is drawn, and row i starts at i * (height
                    // / 7) in the sheet.
                    for (int i = 0; i < 7; ++i) {
                        if (i == GameLoop.lastScreen) {
                            int j = menuImages[2].getHeight() / 7 * i;
                            Util.drawTransformedRegion(graphics, menuImages[2], labelX, labelY, 0, j, menuImages[2].getWidth(), menuImages[2].getHeight() / 7, 0);
                            break;
                        }
                    }

                }

                // Panels are painted over the menu in the same order update checks them.
                if (GameLoop.saveMenu != null) {
                    GameLoop.saveMenu.render(graphics);
                }

                if (GameLoop.helpMenu != null) {
                    GameLoop.helpMenu.render(graphics);
                }

                if (GameLoop.volumeMenu != null) {
                    GameLoop.volumeMenu.render(graphics);
                }

                break;


        }

    }

}
