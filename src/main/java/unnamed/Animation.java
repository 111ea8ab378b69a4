/*
 * Loads a frame-based sprite animation from a resource named after its numeric id, steps through
 * its frames on a wall-clock timer, and draws the current frame. The constructor skips a leading
 * short, reads a frame count, then lets each frame read its own data from the same stream. Callers
 * start a run with play or advance and then call refresh repeatedly. Each call compares the
 * elapsed time against the current frame's duration minus speedAdjust. The find methods look up
 * id-tagged boxes in one frame, while copy, release, releaseUse and reloadImages pass down to
 * every frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    public static Hashtable imageCache = new Hashtable();
    public static Hashtable refCount = new Hashtable();
    public static Hashtable frameTable = new Hashtable();

    public short animId;
    /**
     * Index into frames used by draw and by the find lookups for ids above zero.
     */
    public int frameIndex;
    public AnimationFrame[] frames;
    /**
     * Milliseconds subtracted from each frame's duration, so positive values make frames advance
     * sooner.
     */
    public int speedAdjust;
    /**
     * Passed to each part when drawing; in findOffsetX, 0 selects the mirrored x.
     */
    public int flip;

    /**
     * Set when advance starts a run with a nonzero loop, cleared when the run ends; isFinished
     * returns its negation.
     */
    private boolean playing = false;
    private long lastTime;
    public int loopMode = 0;
    /**
     * Starts at 1 and reset restores it to 1; releaseUse frees the parts once it drops to 0 or
     * below.
     */
    public int useCount = 1;

    public Animation() {
    }

    /**
     * Returns to the idle state at frame 0 so the animation can be started again; the loaded
     * frames are kept.
     */
    public final void reset() {
        playing = false;
        loopMode = 0;
        lastTime = 0L;
        frameIndex = 0;
        speedAdjust = 0;
        flip = 0;
        useCount = 1;
    }

    /**
     * Builds the resource path from the id, e.g. id 12 gives /ani/12.act. If reading throws an
     * IOException the trace is printed and frames may stay null or partly filled.
     */
    public Animation(short s) {
        animId = s;
        StringBuffer modCtrl;
        (modCtrl = new StringBuffer())
                .append("/ani/")
                .append((int) animId)
                .append(".act");
        DataInputStream data = null;

        try {
            // the leading short of the file is not used
            (data = new DataInputStream(getClass().getResourceAsStream(modCtrl.toString()))).readShort();
            readFrames(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike; errors from close are ignored.
            try {
                if (data != null) {
                    data.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The new animation gets the same id and speedAdjust and deep copies of every frame, but its
     * playback fields start at their defaults: not playing, frame 0, loopMode 0, flip 0.
     */
    public final Animation copy() {

        Animation render;
        (render = new Animation()).animId = animId;
        render.speedAdjust = speedAdjust;
        int size = frames.length;
        render.frames = new AnimationFrame[size];
        for (int k = 0; k < size; k++) {
            render.frames[k] = frames[k].copy();
        }
        return render;
    }

    /**
     * A second call does nothing because frames is null; draw, advance and the find methods need
     * frames and must not follow this.
     */
    public final void release() {
        if (frames != null) {

            int size = frames.length;
            for (int k = 0; k < size; k++) {
                frames[k].release();
            }
            frames = null;
        }
    }

    private void readFrames(DataInputStream data) throws IOException {

        // The frame count is one byte read just before the frames, and each frame then consumes
        // its own bytes in order.
        frames = new AnimationFrame[data.readByte()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new AnimationFrame();
            frames[i].readFrame(data);
        }
    }

    /**
     * Continues the current run with the stored loop mode and flip; when idle with loopMode 0 it
     * does nothing.
     */
    public final void refresh() {
        advance(loopMode, flip);
    }

    /**
     * Starts playback with flip -1; a loop of 0 starts nothing.
     */
    public final void play(int loop) {
        advance(loop, -1);
    }

    /**
     * When idle, a nonzero loop starts at frame 0 and records the time without advancing on that
     * call. When playing, it moves at most one frame per call. dir overwrites flip on every call,
     * even when idle.
     */
    public final void advance(int loop, int dir) {

        flip = dir;
        if (!playing) {
            if (loop != 0) {
                loopMode = loop;
                playing = true;
                frameIndex = 0;
                lastTime = System.currentTimeMillis();
                return;
            }
        } else if (System.currentTimeMillis() - lastTime >= frames[frameIndex].duration - speedAdjust) {
            lastTime = System.currentTimeMillis();

            Animation mod = this;
            // E.g. loopMode 3 plays three passes, counting 3, 2, 1, then stops on the last frame.
            if (frameIndex == mod.frames.length - 1) {
                // loopMode: 1 = last pass, >1 = passes left, -1 = endless
                if (mod.loopMode == 1) {
                    playing = false;
                    mod.loopMode = 0;
                    return;
                }
                if (mod.loopMode > 1) {
                    mod.loopMode--;
                    mod.frameIndex = 0;
                    return;
                }
                if (mod.loopMode == -1) {
                    mod.frameIndex = 0;
                    return;
                }
                // Any other loopMode, such as -2, ends playback here.
                mod.playing = false;
                mod.loopMode = 0;
                return;
            }
            if (mod.frameIndex < mod.frames.length - 1) {
                mod.frameIndex++;
                return;
            }
            mod.playing = false;
            mod.loopMode = 0;
            mod.frameIndex = 0;
        }
    }

    /**
     * Uses the stored flip; frameIndex must point at an existing frame.
     */
    public final void draw(Graphics g, int x, int y) {
        frames[frameIndex].draw(g, x, y, flip);
    }

    /**
     * Jumps to the final frame without touching playing or loopMode, so the next due advance takes
     * the end-of-pass branch.
     */
    public final void gotoLastFrame() {
        frameIndex = frames.length - 1;
    }

    /**
     * Also true before the first start.
     */
    public final boolean isFinished() {

        if (!playing) {
            return true;
        }
        return false;
    }

    /**
     * Ids above zero search the current frame, zero or negative ids search frame 0, and the first
     * match wins, with 0 when none. With flip 0, x 10 and width 20 it returns -30.
     */
    public final short findOffsetX(int animation) {

        int currentNumber = 0;
        if (animation > 0) {
            currentNumber = frameIndex;
        }
        for (int k = 0; k < frames[currentNumber].ids.length; k++) {
            if (frames[currentNumber].ids[k] == animation) {

                short offset;
                // unflipped: mirror the box around the origin
                if (flip == 0) {
                    offset = (short) (-frames[currentNumber].xs[k] - frames[currentNumber].widths[k]);
                } else {
                    offset = frames[currentNumber].xs[k];
                }
                return offset;
            }
        }
        return 0;
    }

    /**
     * Picks the frame the same way as findOffsetX and returns the first matching y, or 0.
     */
    public final short findOffsetY(int animation) {

        int currentNumber = 0;
        if (animation > 0) {
            currentNumber = frameIndex;
        }
        for (int k = 0; k < frames[currentNumber].ids.length; k++) {
            if (frames[currentNumber].ids[k] == animation) {
                return (frames[currentNumber].ys[k]);
            }
        }
        return (0);
    }

    /**
     * Unlike the offset lookups, only id 1 uses the current frame; any other id, including 2,
     * reads frame 0.
     */
    public final short findWidth(int animation) {

        int currentNumber = 0;
        if (animation == 1) {
            currentNumber = frameIndex;
        }
        for (int k = 0; k < frames[currentNumber].ids.length; k++) {
            if (frames[currentNumber].ids[k] == animation) {
                return (frames[currentNumber].widths[k]);
            }
        }
        return (0);
    }

    /**
     * Picks the frame the same way as findWidth.
     */
    public final short findHeight(int animation) {

        int currentNumber = 0;
        if (animation == 1) {
            currentNumber = frameIndex;
        }
        for (int k = 0; k < frames[currentNumber].ids.length; k++) {
            if (frames[currentNumber].ids[k] == animation) {
                return (frames[currentNumber].heights[k]);
            }
        }
        return (0);
    }

    public final void reloadImages() {

        for (int i = 0; i < frames.length; i++) {
            frames[i].reloadImages();
        }

    }

    /**
     * Once the count reaches 0 or below, every call releases each frame's parts, while the frames
     * and their boxes stay.
     */
    public final void releaseUse() {

        useCount--;
        if (useCount <= 0) {
            for (int i = 0; i < frames.length; i++) {
                frames[i].releaseParts();
            }
        }
    }
}
