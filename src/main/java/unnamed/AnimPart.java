/*
 * Loads one animation part from a stream and draws its frame region from a shared image. readFrom
 * reads the animation id and takes that id's image from Animation.imageCache, loading "/ani/<id>"
 * on first use, and keeps a use count in Animation.refCount. It then finds the frame's source
 * rectangle in a table read once from "/ani/<id>.bin" and cached in Animation.frameTable, and
 * finally reads the offset and transform. release undoes one readFrom, and the last release drops
 * the image and frame table. reloadImage fetches the image from the cache again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Individual animation part referencing a frame from an Image.
 */
public final class AnimPart {
    /**
     * Key, as an Integer, into the three shared tables in Animation; read as an unsigned byte, so
     * 0 to 255.
     */
    private int animId;
    private byte frameNo;
    /* Source region of the frame inside the backing image, consumed per draw call. */
    private short srcX, srcY;
    private short srcW, srcH;
    private short offsetX, offsetY;
    /**
     * Row index into UiConstants.flipTable; draw treats values of 4 and above as swapping the
     * drawn width and height.
     */
    private byte transform;
    private Image image;

    /**
     * The copy holds the same Image object and leaves Animation.refCount unchanged.
     */
    protected final AnimPart copy() {
        AnimPart copy = new AnimPart();
        copy.animId = animId;
        copy.frameNo = frameNo;
        copy.srcX = srcX;
        copy.srcY = srcY;
        copy.srcW = srcW;
        copy.srcH = srcH;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        copy.transform = transform;
        copy.image = this.image;
        return copy;
    }

    /**
     * flip 1 mirrors the part about y, 0 mirrors it about x, and any other value draws it as
     * stored.
     */
    protected final void draw(Graphics graphics, int x, int y, int flip) {
        // No image is set until readFrom or reloadImage has run.
        if (this.image != null) {
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            byte effectiveTransform = this.transform;
            switch (flip) {
                case 1:
                    // Flip bottom/top edges for vertical mirror
                    int h = (this.transform < 4) ? this.srcH : this.srcW;
                    // Example: y 100, offsetY 10, srcH 20, transform 0 gives drawY 70, so the part
                    // covers 70 to 90, the reflection of 110 to 130 about y.
                    drawY = y - (this.offsetY + h);
                    // Column 1 of the table combines the stored transform with the vertical
                    // mirror, e.g. 0 becomes 1 and 4 becomes 6.
                    effectiveTransform = (byte) UiConstants.flipTable[this.transform][1];
                    break;
                case 0:
                    // Flip left/right edges for horizontal mirror
                    int w = (this.transform < 4) ? this.srcW : this.srcH;
                    // Example: x 50, offsetX 5, srcW 16 gives drawX 29, covering 29 to 45, the
                    // reflection of 55 to 71 about x.
                    drawX = x - (this.offsetX + w);
                    // Column 2 combines with the horizontal mirror, e.g. 0 becomes 2 and 4 becomes
                    // 5.
                    effectiveTransform = (byte) UiConstants.flipTable[this.transform][2];
                    break;
            }
            // The source rectangle is the same in every case; only the position and the transform
            // change.
            Util.drawTransformedRegion(graphics, this.image, drawX, drawY, this.srcX, this.srcY,
                    this.srcW, this.srcH, effectiveTransform);
        }
    }

    protected final void readFrom(DataInputStream stream) throws IOException {
        this.animId = stream.readUnsignedByte();
        Integer key = new Integer(this.animId);
        this.image = null;
        // Images are shared per animation id and reference counted.
        if (Animation.imageCache.containsKey(key)) {
            this.image = (Image) Animation.imageCache.get(key);
            // Unboxes without a null check, so a count must exist for every cached image; this
            // method and release keep the two tables in step.
            int refCount = ((Integer) Animation.refCount.get(key)).intValue();
            Animation.refCount.put(key, new Integer(refCount + 1));
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("/ani/");
            sb.append(key.intValue());
            this.image = Util.loadImage(sb.toString(), false);
            Animation.imageCache.put(key, this.image);
            Animation.refCount.put(key, new Integer(1));
        }
        this.frameNo = stream.readByte();
        // Needs animId already set, because the frame table is keyed by it.
        this.selectFrame(this.frameNo);
        // The fields are read in the stream's record order, so swapping any two reads would
        // misalign the rest.
        this.offsetX = stream.readShort();
        this.offsetY = stream.readShort();
        this.transform = stream.readByte();
    }

    /**
     * Takes the cache's current entry, which is null after the last release; the use count does
     * not change.
     */
    protected final void reloadImage() {
        this.image = (Image) Animation.imageCache.get(new Integer(this.animId));
    }

    /**
     * Returns the cached table on a hit; on an IOException it returns null and caches nothing.
     */
    private static int[][] loadFrameData(Integer key) {
        if (Animation.frameTable.containsKey(key))
            return (int[][]) Animation.frameTable.get(key);
        int[][] result = null;
        try {
            // Each frame record: frame number, then source x, y, width and height.
            StringBuffer sb = new StringBuffer();
            sb.append("/ani/");
            sb.append(key.intValue());
            sb.append(".bin");
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(
                    sb.toString()));
            // A leading short in the file is read and discarded.
            stream.readShort();
            int frameCount = stream.readUnsignedByte();
            result = new int[frameCount][5];
            for (int i = 0; i < frameCount; i++) {
                result[i][0] = stream.readByte();
                result[i][1] = stream.readShort();
                result[i][2] = stream.readShort();
                result[i][3] = stream.readShort();
                result[i][4] = stream.readShort();
            }
            stream.close();
            Animation.frameTable.put(key, result);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Linear search in which the first record with a matching number wins; with no match, the
     * source fields keep their old values, all 0 on a fresh part.
     */
    private void selectFrame(byte frameNo) {
        int[][] frames = loadFrameData(new Integer(this.animId));
        for (int i = 0; i < frames.length; i++) {
            if (frames[i][0] == frameNo) {
                this.srcX = (short) frames[i][1];
                this.srcY = (short) frames[i][2];
                this.srcW = (short) frames[i][3];
                this.srcH = (short) frames[i][4];
                return;
            }
        }
    }

    /**
     * Without a count entry nothing happens; e.g. a count of 3 is stored as 2, and a count of 1
     * removes all three entries.
     */
    protected final void release() {
        Integer count = (Integer) Animation.refCount.get(new Integer(this.animId));
        if (count != null) {
            int val = count.intValue() - 1;
            if (val <= 0) {
                // No active references remain; drop the image and frame table.
                Animation.refCount.remove(new Integer(this.animId));
                Animation.imageCache.remove(new Integer(this.animId));
                Animation.frameTable.remove(new Integer(this.animId));
            } else {
                Animation.refCount.put(new Integer(this.animId), new Integer(val));
            }
        }
    }
}
