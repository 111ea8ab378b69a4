/*
 * Builds a static map tile from a record in a data stream and draws it relative to the camera.
 * Tiles with the same image id share one image through a static cache. The constructor must read
 * the fields in stream order. draw skips tiles that lie wholly outside a 240 by 320 screen, then
 * draws the rest with the stored flip transform.
 */
package base;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Util;

public final class CellSprite extends Entity {

    /**
     * Maps an image id, boxed as Integer, to its loaded Image, so each id is read from /cell/<id>
     * once and then shared by every later sprite with that id.
     */
    public static Hashtable imageCache = new Hashtable();

    /**
     * Zero means the sprite lives in GameScene.items; any other value means GameMap.objects, which
     * is the list removeFromScene removes it from.
     */
    public byte layer;

    /**
     * Transform code passed unchanged to Util.drawTransformedRegion.
     */
    private byte flip;

    private Image cellImage;

    private int drawX;
    private int drawY;

    private int imageWidth;
    private int imageHeight;

    public CellSprite(DataInputStream cellData) {

        try {
            short imageId = cellData.readShort();
            Integer key = new Integer(imageId);

            Image image = null;
            if (imageCache.containsKey(key)) {
                image = (Image) imageCache.get(key);
            } else {
                StringBuffer path;
                (path = new StringBuffer()).append("/cell/");
                path.append(key.intValue());
                image = Util.loadImage(path.toString(), false);
                imageCache.put(key, image);
            }

            this.cellImage = image;
            this.imageWidth = this.cellImage.getWidth();
            this.imageHeight = this.cellImage.getHeight();

            this.flip = cellData.readByte();

            this.layer = cellData.readByte();

            // Unused byte, read only to keep the stream position in step with the record layout.
            cellData.readByte();

            // pixelWidth serves as the horizontal coordinate: draw subtracts cameraX from it.
            this.pixelWidth = cellData.readShort();

            // pixelX holds the bottom edge; draw subtracts imageHeight again, so the image is drawn
            // at the y value read from the stream.
            this.pixelX = cellData.readShort() + this.imageHeight;

            // The two trailing shorts are skipped so that the next record starts at the right
            // offset.
            cellData.readShort();
            cellData.readShort();

        } catch (Throwable thrown) {
            // Checked IOExceptions escape the constructor unchecked through rethrow.
            throw rethrow(thrown);
        }

    }

    public final void draw(Graphics graphics) {
        if (cellImage == null) {
            return;
        }

        drawX = pixelWidth - GameScene.camera.cameraX;
        drawY = pixelX - GameScene.camera.cameraY - imageHeight;


        // For example, an image 32 wide at drawX -32 gives -32 + 32 <= 0 and is skipped, while at
        // -31 one column is visible and it is drawn.
        if (drawX + imageWidth <= 0 || drawY + imageHeight <= 0 || drawX >= 240 || drawY >= 320) {
            return;
        }


        // GameCanvas.itemCount shifts the image vertically at draw time only; the culling test
        // above ignores it.
        Util.drawTransformedRegion(graphics, cellImage, drawX, drawY + GameCanvas.itemCount, 0, 0, imageWidth, imageHeight, flip);
    }

    public final void update() {
    }

    protected final void removeFromScene() {
        if (this.layer == 0) {
            GameScene.items.removeElement(this);
        } else {
            GameMap.objects.removeElement(this);
        }
    }

    protected final void release() {
    }

    // 将受检异常原样抛出,不需声明
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as an unchecked type at the call site. The
        // RuntimeException return type lets callers write throw, so the compiler sees the
        // constructor end there.
        throw (T) thrown;
    }

}
