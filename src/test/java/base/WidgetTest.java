package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Widget draws the HUD and the in-game menu from the game's state; here a block is drawn into an
 * image and its pixels are read. */
public class WidgetTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void theHudBarsShowTheHerosHpAndMpAgainstTheirMaximum() {
        Phone phone = Phone.start().toMap();
        int[] now = (int[]) phone.get(SCENE, "world.stats.cappedStats");
        int[] max = (int[]) phone.get(SCENE, "world.stats.stats");
        int hp = slot(phone, 4), mp = slot(phone, 6);
        now[hp] = max[hp] / 2;
        now[mp] = max[mp] / 4;
        int[] screen = render(phone, 1);
        int top = phone.getInt("base.GameCanvas", "itemCount");
        // The bars are 100 pixels wide at (4, 4) and (4, 14) of the block.
        assertEquals(0xd03030, pixel(screen, 4 + 45, top + 6));
        assertNotEquals(0xd03030, pixel(screen, 4 + 55, top + 6));
        assertEquals(0x3050d0, pixel(screen, 4 + 20, top + 16));
        assertNotEquals(0x3050d0, pixel(screen, 4 + 30, top + 16));
    }

    @Test
    public void theOnlyTaskIsDrawnAndMarkedThoughTheTaskListScrollsBelowZero() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT).press(Phone.LEFT).press(Phone.DOWN);
        assertEquals("tasks tab", 4, ((int[]) phone.get(SCENE, "menuStack"))[0]);
        assertEquals(-3, phone.getInt(SCENE, "menuScroll"));
        int[] screen = render(phone, 12);
        // Block 12 stands at (15, 35); its rows of 18 pixels and gaps of 4 start at (25, 45), and
        // the task sits in the fourth, outlined in white.
        assertEquals(0xffffff, pixel(screen, 100, 45 + 3 * 22 - 1));
        assertNotEquals(0xffffff, pixel(screen, 100, 45 + 2 * 22 - 1));
    }

    /** Where a stat slot code stands in the hero's stat arrays. */
    private static int slot(Phone phone, int code) {
        return ((Number) phone.call("unnamed.GameData", null, "indexOfByte",
                phone.get("unnamed.GameData", "activeSlotsKindOne"), (byte) code)).intValue();
    }

    /** Draws the layout block of this type on a blank 240x320 image and returns its pixels. */
    private static int[] render(Phone phone, int block) {
        Object image = phone.call("javax.microedition.lcdui.Image", null, "createImage", 240, 320);
        Phone.callOn(phone.call("unnamed.GameData", null, "getUiElement", block), "render",
                Phone.callOn(image, "getGraphics"));
        int[] pixels = new int[240 * 320];
        Phone.callOn(image, "getRGB", pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    private static int pixel(int[] screen, int x, int y) {
        return screen[y * 240 + x] & 0xffffff;
    }
}
