/*
 * Holds one animation frame: its display time, a list of drawable parts, and parallel arrays
 * describing id-tagged boxes. readFrame sets the stream layout: a short duration, a byte part
 * count followed by each part's own data, then a byte box count followed by, per box, a byte id
 * and four shorts for x, y, width and height. After readFrame or copy the five box arrays share
 * one index and one length. Drawing, reloading and releasing parts each loop over every part.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationFrame {

    private AnimPart[] parts;
    protected byte[] ids;
    protected short[] xs;
    protected short[] ys;
    protected short[] widths;
    protected short[] heights;
    /**
     * Milliseconds, measured in Animation against differences of System.currentTimeMillis.
     */
    protected short duration;

    /**
     * Deep copy: each part is copied through its own copy method and the box arrays element by
     * element, so the copy can be changed or released independently.
     */
    protected final AnimationFrame copy() {

        AnimationFrame copy;
        (copy = new AnimationFrame()).parts = new AnimPart[this.parts.length];
        for (int i = 0; i < copy.parts.length; i++)
        {
            copy.parts[i] = this.parts[i].copy();
        }
        copy.ids = new byte[this.ids.length];
        // Sized from ids.length because the box arrays are parallel.
        copy.xs = new short[this.ids.length];
        copy.ys = new short[this.ids.length];
        copy.widths = new short[this.ids.length];
        copy.heights = new short[this.ids.length];
        for (int i = 0; i < copy.ids.length; ++i) {
            copy.ids[i] = this.ids[i];
            copy.xs[i] = this.xs[i];
            copy.ys[i] = this.ys[i];
            copy.widths[i] = this.widths[i];
            copy.heights[i] = this.heights[i];
        }
        copy.duration = this.duration;
        return copy;
    }

    protected final void reloadImages() {

        for (int i = 0; i < parts.length; ++i) {
            parts[i].reloadImage();
        }
    }

    /**
     * Releases each part but keeps the part array and boxes; release instead drops the arrays
     * without calling the parts.
     */
    protected final void releaseParts() {

        for (int i = 0; i < parts.length; ++i) {
            parts[i].release();
        }
    }

    protected final void draw(Graphics g, int x, int y, int dir) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].draw(g, x, y, dir);
        }
    }

    protected final void readFrame(DataInputStream data) throws IOException {

        duration = data.readShort();
        parts = new AnimPart[data.readByte()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new AnimPart();
            parts[i].readFrom(data);
        }
        // Counts are signed bytes, so each list holds at most 127 entries.
        byte count = data.readByte();
        ids = new byte[count];
        xs = new short[count];
        ys = new short[count];
        widths = new short[count];
        heights = new short[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = data.readByte();
            xs[i] = data.readShort();
            ys[i] = data.readShort();
            widths[i] = data.readShort();
            heights[i] = data.readShort();
        }
    }

    /**
     * Keeps duration, but any later draw, copy or lookup needs the arrays back.
     */
    protected final void release() {
        this.parts = null;
        this.ids = null;
        this.xs = null;
        this.ys = null;
        this.widths = null;
        this.heights = null;
    }
}
