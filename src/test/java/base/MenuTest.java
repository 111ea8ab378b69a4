/*
 * Drives the title and main menu through key presses, reading GameLoop, GameCanvas and GameData
 * fields to see each result. lastScreen holds the main menu cursor. The music, help, about and
 * exit items are each opened and closed, and a platform pause is shown to block menu keys until
 * the resume timer ends.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title, the main menu and what its items open, before any game is started. */
public class MenuTest {
    private static final String LOOP = "base.GameLoop";

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenu() {
        Phone phone = Phone.start().toTitle();
        // Any key will do, so '1' is used.
        phone.press('1');
        phone.waitFor("the main menu", () -> phone.screen() == 3, 5000);
    }

    @Test
    public void mainMenuCursorWrapsAroundItsSevenItems() {
        Phone phone = Phone.start().toMenu();
        // UP from item 0 wraps to item 6, and two DOWNs then go 6, 0, 1.
        phone.press(Phone.UP);
        assertEquals(6, phone.getInt(LOOP, "lastScreen"));
        phone.press(Phone.DOWN, 2);
        assertEquals(1, phone.getInt(LOOP, "lastScreen"));
    }

    @Test
    public void musicItemTurnsTheMusicOnAndOff() {
        Phone phone = Phone.start().toMenu();
        // The fourth item opens volumeMenu. RIGHT then FIRE turns the music on, giving
        // selectedItem 1 and a music object.
        phone.press(Phone.DOWN, 3).press(Phone.FIRE);
        assertNotNull(phone.get(LOOP, "volumeMenu"));
        phone.press(Phone.RIGHT).press(Phone.FIRE);
        assertNull(phone.get(LOOP, "volumeMenu"));
        assertEquals(1, phone.getInt("base.GameCanvas", "selectedItem"));
        assertNotNull(phone.get("base.GameCanvas", "music"));
        // SOFT_RIGHT cancels the change, and SOFT_LEFT confirms it.
        phone.press(Phone.FIRE).press(Phone.LEFT).press(Phone.SOFT_RIGHT);
        assertEquals("cancel keeps the music on", 1, phone.getInt("base.GameCanvas", "selectedItem"));
        phone.press(Phone.FIRE).press(Phone.LEFT).press(Phone.SOFT_LEFT);
        assertEquals(0, phone.getInt("base.GameCanvas", "selectedItem"));
        assertNull(phone.get("base.GameCanvas", "music"));
    }

    @Test
    public void helpAndAboutPagesTurnAndClose() {
        Phone phone = Phone.start().toMenu();
        // Item 4 loads the help text into allPage, and DOWN turns to page 1.
        phone.press(Phone.DOWN, 4).press(Phone.FIRE);
        String[] help = (String[]) phone.get("unnamed.GameData", "allPage");
        assertTrue(phone.getInt("unnamed.GameData", "totalPage") >= 1);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("unnamed.GameData", "page"));
        // Two UPs from page 1 stop at page 0.
        phone.press(Phone.UP, 2);
        assertEquals("no page before the first", 0, phone.getInt("unnamed.GameData", "page"));
        phone.press(Phone.SOFT_RIGHT);
        assertNull(phone.get(LOOP, "helpMenu"));
        // Item 5, about, loads different text, and FIRE alone closes it.
        phone.press(Phone.DOWN).press(Phone.FIRE);
        assertNotEquals(help[0], ((String[]) phone.get("unnamed.GameData", "allPage"))[0]);
        phone.press(Phone.FIRE);
        assertNull(phone.get(LOOP, "helpMenu"));
    }

    @Test
    public void exitAsksThenShowsTheExitScreenAndEndsTheMidlet() {
        Phone phone = Phone.start().toMenu();
        // UP wraps to item 6, exit, which asks first (screen 9).
        phone.press(Phone.UP).press(Phone.FIRE);
        assertEquals(9, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("cancel goes back", 3, phone.screen());
        phone.press(Phone.FIRE).press(Phone.SOFT_LEFT);
        assertEquals(38, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the midlet to end", () -> phone.get("base.MainMidlet", "midlet") == null, 3000);
    }

    @Test
    public void platformPauseFreezesTheGameUntilTheResumeTimerEnds() {
        Phone phone = Phone.start().toMenu();
        phone.pause();
        assertTrue((Boolean) phone.get(LOOP, "frozen"));
        phone.resume();
        assertFalse((Boolean) phone.get(LOOP, "frozen"));
        phone.press(Phone.DOWN);
        // The cursor stays at 0 while the pause screen is up.
        assertEquals("the pause screen takes no menu keys", 0, phone.getInt(LOOP, "lastScreen"));
        phone.press(Phone.SOFT_RIGHT);
        // After SOFT_RIGHT the resume timer may run up to about 12 s before keys reach the menu
        // again.
        phone.waitFor("the game to resume", () -> !(Boolean) phone.get(LOOP, "bgmTimerActive"), 12000);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt(LOOP, "lastScreen"));
    }
}
