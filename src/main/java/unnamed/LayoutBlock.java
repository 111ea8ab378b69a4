/*
 * Builds one rectangular screen block from a stream: a header of type and bounds, then a list of
 * Sprite items, some of which carry extra data depending on their kind. arrange then places the
 * block on a 240 by 320 screen by type, overriding the stored position for most types. render
 * draws the items clipped to the block, with type-specific rules: types 1 and 3 slide 2 pixels per
 * call through the shared scrollOffsets, type 7 shows the camera name centred, and several types
 * hide depending on game state. select moves the pick cursor onto a 7-column grid, and dispose
 * gives back image counts in the static countCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import base.Creature;
import base.GameCanvas;
import base.GameLoop;
import base.GameScene;
import base.Monster;

public final class LayoutBlock {
    /**
     * Chooses placement in arrange and behaviour in render; read as a signed short.
     */
    public int type;
    private int left;
    public int top;
    private int width;
    public int height;
    /**
     * Drawn in array order, so later items paint over earlier ones.
     */
    private Sprite[] items;
    public boolean hidden;

    /**
     * Shared by all blocks and keyed by an Integer image id; this class only removes from or
     * decrements them, in dispose.
     */
    public static Hashtable imageCache = new Hashtable();
    public static Hashtable frameCache = new Hashtable();
    public static Hashtable countCache = new Hashtable();

    /**
     * Loaded once when the class is initialised and drawn only by type 23 blocks.
     */
    private static Image optImage;

    static {
        optImage = Util.loadImage("/other/opt.png");
    }

    public LayoutBlock(DataInputStream input) {
        try {
            this.type = input.readShort();
            this.left = input.readShort();
            this.top = input.readShort();
            this.width = input.readShort();
            this.height = input.readShort();
            // Unsigned byte, so 0 to 255 items.
            int itemCount = input.readUnsignedByte();
            this.items = new Sprite[itemCount];
            for (int i = 0; i < itemCount; i++) {
                this.items[i] = new Sprite();
                this.items[i].x = input.readShort();
                this.items[i].y = input.readShort();
                this.items[i].width = input.readShort();
                this.items[i].height = input.readShort();
                this.items[i].type = input.readByte();
                this.items[i].alpha = input.readByte();
                // Besides a colour, this int serves as the menu id for type 2 items and holds the
                // image id in its high 16 bits for type 1 items.
                this.items[i].color = input.readInt();
                switch (this.items[i].type) {
                    case 1:
                        // Type 1 items call updateImage at once, and no extra bytes follow them.
                        this.items[i].updateImage();
                        break;
                    case 2:
                        // Type 2 items read an extra int and open the menu whose id is color cut
                        // to a short, sized and placed to the item's rectangle.
                        this.items[i].frameIndex = input.readInt();
                        this.items[i].subView = GameData.getMenu((short) this.items[i].color);
                        this.items[i].subView.offsetX = this.items[i].x;
                        this.items[i].subView.offsetY = this.items[i].y;
                        this.items[i].subView.width = this.items[i].width;
                        this.items[i].subView.height = this.items[i].height;
                        break;
                    case 3:
                        // Type 3 items read only the extra int.
                        this.items[i].frameIndex = input.readInt();
                        break;
                }
            }
            // Runs after reading, so the stored left and top survive only for type 31 and types
            // arrange does not list.
            this.arrange();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Positions the block on the 240x320 screen according to its type. */
    protected final void arrange() {
        switch (this.type) {
            case 6:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
            case 27:
            case 32:
            case 101:
            case 103:
                // Centring example: width 200 and height 100 give left 20 and top 110.
                this.left = (240 - this.width) >> 1;
                this.top = (320 - this.height) >> 1;
                return;
            case 29:
                this.left = 0;
                // Bottom-left anchoring: height 40 gives top 280.
                this.top = 320 - this.height;
                return;
            case 2:
                // Right-aligned: width 90 gives left 150, and top comes from GameCanvas.itemCount.
                this.left = (240 - this.width);
                this.top = GameCanvas.itemCount;
                return;
            case 31:
                return;
            case 7:
                this.left = (240 - this.width) >> 1;
                this.top = (320 - this.height) >> 1;
                return;
            case 1:
                // Keeps the stored left.
                this.top = GameCanvas.itemCount;
                return;
            case 3:
                this.left = (240 - this.width) >> 1;
                // Example: itemCount 10 and height 50 give top 260.
                this.top = (320 - GameCanvas.itemCount - this.height);
                return;
            case 4:
                this.left = (240 - this.width) >> 1;
                this.top = (320 - this.height) >> 1;
                return;
            case 5:
                this.left = (240 - this.width) >> 1;
                // Only centred horizontally; top keeps the stored value.
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 21:
            case 22:
            case 23:
            case 28:
                this.left = (240 - this.width) >> 1;
                this.top = (320 - this.height) >> 1;
                return;
            default:
                break;
        }
    }

    /** Width of the first type-2 item whose value is 46; the argument is unused. */
    public final int getPageWidth(int componentType) {
        // Stays 0 when no item matches.
        int pageWidth = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].type == 2 && this.items[i].color == 46) {
                pageWidth = this.items[i].width;
                break;
            }
        }
        return pageWidth;
    }

    /** Height of the first type-2 item whose value is 46; the argument is unused. */
    public final int getPageHeight(int componentType) {
        // Stays 0 when no item matches.
        int pageHeight = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].type == 2 && this.items[i].color == 46) {
                pageHeight = this.items[i].height;
                break;
            }
        }
        return pageHeight;
    }

    /**
     * Uses only the first type-2 item with value 25; if there is none, pickX and pickY are left
     * unchanged.
     */
    public final void select(int componentType) {
        boolean found = false;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].type == 2 && this.items[i].color == 25) {
                // Place the cursor on the grid cell of the current selection (7 per row).
                int itemW = this.items[i].subView.actionTypes[0];
                int itemH = this.items[i].subView.actionTypes[1];
                int gapW = this.items[i].subView.actionTypes[2];
                int gapH = this.items[i].subView.actionTypes[3];
                // actionTypes supplies cell width, cell height and the two gaps; e.g. selection 9
                // with itemW 30 and gapW 4 gives column 2, an x step of 68, and row 1, one itemH
                // plus gapH down.
                GameScene.pickX = this.left + this.items[i].x
                        + GameScene.menuStack[GameScene.menuIndex] % 7 * (itemW + gapW);
                GameScene.pickY = this.top + this.items[i].y
                        + GameScene.menuStack[GameScene.menuIndex] / 7 * (itemH + gapH);
                found = true;
            }
            if (found)
                break;
        }
    }

    /**
     * Index 0 serves type 1 and index 1 serves type 3, shared by every block of that type.
     */
    private static int[] scrollOffsets = new int[2];

    public final void render(Graphics graphics) {
        // A hidden block also skips the type-23 overlay below.
        if (this.hidden)
            return;
        int scrollY = 0;
        boolean visible = true;
        switch (this.type) {
            case 1:
                // Slides up 2 pixels per call while near edge 0 and back when not; e.g. height 30
                // needs 15 calls to slide out fully.
                if (GameScene.world.nearMapEdge(0)) {
                    if (scrollOffsets[0] < this.height)
                        scrollOffsets[0] += 2;
                } else {
                    if (scrollOffsets[0] > 0)
                        scrollOffsets[0] -= 2;
                }
                scrollY -= scrollOffsets[0];
                break;
            case 3:
                if (GameScene.world.nearMapEdge(1)) {
                    if (scrollOffsets[1] < this.height)
                        scrollOffsets[1] += 2;
                } else {
                    if (scrollOffsets[1] > 0)
                        scrollOffsets[1] -= 2;
                }
                // Slides down; the page sprite is drawn at half the block width and scrollY plus
                // 305, so it moves with the block.
                scrollY += scrollOffsets[1];
                GameData.pageSprites[GameData.currentIndex].draw(graphics, this.width >> 1,
                        scrollY + 305);
                break;
            case 7:
                // Placement is recomputed every call from the text width, replacing arrange's
                // result, and the clip is narrowed to the text.
                String text = GameScene.camera.name;
                int textWidth = UiConstants.font.stringWidth(GameScene.camera.name);
                // After this runs, pulseLocked is true and bannerFade equals the text width.
                if (GameLoop.gameScreen.bannerFade < textWidth && !GameLoop.gameScreen.pulseLocked) {
                    GameLoop.gameScreen.bannerFade = textWidth;
                    if (GameLoop.gameScreen.bannerFade >= textWidth)
                        GameLoop.gameScreen.pulseLocked = true;
                }
                this.left = (240 - textWidth) >> 1;
                this.top = (320 - UiConstants.fontHeight) >> 1;
                graphics.setClip(this.left, this.top, textWidth, UiConstants.fontHeight);
                // bannerOffset shifts the text vertically inside the clipped strip.
                Util.drawString(graphics, text, this.left, this.top + GameLoop.gameScreen.bannerOffset, 0);
                break;
            case 5:
                // Types 5 and 26 skip only their items when their list is empty.
                if (GameScene.messages.size() <= 0)
                    visible = false;
                break;
            case 26:
                if (GameScene.rewards.size() <= 0)
                    visible = false;
                break;
            case 31:
                // Type 31 never draws its items.
                visible = false;
                break;
            case 2:
                // Shown only for a live target: a Monster must have state 0 and not be dead; any
                // other target is cast to Creature and must be active and not dead.
                if (GameScene.world.targetSprite == null) {
                    visible = false;
                } else if (GameScene.world.targetSprite instanceof Monster) {
                    Monster monster = (Monster) GameScene.world.targetSprite;
                    if (monster.state != 0 || monster.dead)
                        visible = false;
                } else {
                    Creature npc = (Creature) GameScene.world.targetSprite;
                    if (!npc.active || npc.dead)
                        visible = false;
                }
                break;
        }
        if (visible) {
            // Items are drawn from the block origin, with scrollY added to the vertical position.
            graphics.setClip(this.left, this.top, this.width, this.height);
            for (int i = 0; i < this.items.length; i++)
                this.items[i].draw(graphics, this.left, this.top + scrollY);
        }
        // Runs whether or not the items were drawn.
        switch (this.type) {
            case 23:
                int imgW = optImage.getWidth();
                int imgH = optImage.getHeight();
                // Horizontal position centring the image in the block; e.g. left 70, width 100,
                // imgW 20 gives 110.
                int sheetW = this.left + ((this.width - imgW) >> 1);
                int sheetH = this.top + 2;
                Util.drawTransformedRegion(graphics, optImage, sheetW, sheetH, 0, 0, imgW, imgH,
                        0x06);
                // The second copy sits imgH plus 5 pixels above the block's bottom edge, the first
                // 2 pixels below its top, with transforms 0x06 and 0x04.
                int oldY = this.top + this.height - imgH - 5;
                Util.drawTransformedRegion(graphics, optImage, sheetW, oldY, 0, 0, imgW, imgH,
                        0x04);
                break;
        }
    }

    /**
     * Gives back this block's hold on the images of its image items. An image leaves the caches
     * once its count in countCache drops to 0; the items keep drawing the image they hold.
     */
    public final void dispose() {
        // Only type 1 items count.
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].type == 1) {
                // The image id is the high 16 bits of color, e.g. 0x00030010 gives 3.
                Integer imgId = new Integer(this.items[i].color >> 16);
                Integer count = (Integer) countCache.get(imgId);
                if (count != null) {
                    int val = count.intValue() - 1;
                    if (val <= 0) {
                        countCache.remove(imgId);
                        imageCache.remove(imgId);
                        frameCache.remove(imgId);
                    } else {
                        // Example: a count of 3 is stored as 2, and an id with no count entry is
                        // skipped.
                        countCache.put(imgId, new Integer(val));
                    }
                }
            }
        }
    }
}
