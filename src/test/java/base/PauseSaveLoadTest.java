/*
 * Exercises the map's pause menu, opened with the right soft key, by pressing keys through Phone
 * and reading the running game's fields by reflection. The menu's order follows from the presses:
 * 0 back to main menu, 1 resume, 2 save, 3 load, 4 music, 5 help, 6 quit. The tests cover its
 * seven items, saving into slot 1 and loading it from the main menu and from the pause menu, and
 * the overwrite question for a used slot. Each test starts its own game with Phone.start.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The pause menu (right soft key on the map), saving into a slot and loading it back. */
public class PauseSaveLoadTest {
    private static final String SCENE = "base.GameScene";
    private static final String LOOP = "base.GameLoop";
    private static final String DATA = "unnamed.GameData";

    @Test
    public void thePauseMenuOpensOnceTheElderHasSpokenAndItsItemsWork() {
        Phone phone = Phone.start().toMap();
        phone.press(Phone.SOFT_RIGHT);
        // Before the elder's first talk the key leaves activeMenu null and instead adds the string
        // checked next to the scene's messages.
        assertNull("not before the elder's talk", pauseMenu(phone));
        assertTrue(((java.util.Vector) phone.get(SCENE, "messages")).contains("\u5c1a\u672a\u6fc0\u6d3b"));
        // Either answer unlocks the menu; No is given here, and the hero is then moved away from
        // the elder.
        phone.answerElder(Phone.SOFT_RIGHT).walkTo(300, 240);
        phone.press(Phone.SOFT_RIGHT);
        assertNotNull(pauseMenu(phone));
        // With the cursor on the first item, UP leaves menuScroll at 0, so the list does not wrap
        // upward.
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt(SCENE, "menuScroll"));
        // Seven DOWN presses from index 0 stop at index 6, the last of seven items, so the list
        // does not wrap downward either.
        phone.press(Phone.DOWN, 7);
        assertEquals("seven items", 6, phone.getInt(SCENE, "menuScroll"));
        // One UP from index 6 reaches index 5, which opens the help menu; SOFT_RIGHT closes it and
        // leaves the pause menu open.
        phone.press(Phone.UP).press(Phone.FIRE);
        assertNotNull("help", phone.get(LOOP, "helpMenu"));
        phone.press(Phone.SOFT_RIGHT);
        assertNull(phone.get(LOOP, "helpMenu"));
        phone.press(Phone.UP).press(Phone.FIRE);
        assertNotNull("music", phone.get(LOOP, "volumeMenu"));
        phone.press(Phone.SOFT_RIGHT);
        assertNull(phone.get(LOOP, "volumeMenu"));
        // Closing the music menu keeps the cursor on index 4, so three UPs reach index 1, Resume,
        // which closes the pause menu.
        phone.press(Phone.UP, 3).press(Phone.FIRE);
        assertNull("resume", pauseMenu(phone));
        // A reopened menu starts at index 0, back to the main menu, which only sets exitPending
        // until it is answered; SOFT_RIGHT cancels it.
        phone.press(Phone.SOFT_RIGHT).press(Phone.FIRE);
        assertTrue("back to the main menu asks first", (Boolean) phone.get(LOOP, "exitPending"));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get(LOOP, "exitPending"));
        assertEquals("cancel stays in the game", 20, phone.screen());
        // The menu is still open with the cursor on 0, so six DOWNs reach Quit, which also asks
        // first; SOFT_LEFT confirms and shows the exit screen.
        phone.press(Phone.DOWN, 6).press(Phone.FIRE);
        assertTrue("quit asks first", (Boolean) phone.get(LOOP, "quitRequested"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the exit screen", 38, phone.screen());
    }

    @Test
    public void aSavedGameLoadsFromTheMainMenuAndFromThePauseMenu() {
        // SOFT_LEFT accepts the elder's task, so taskFlag reads 1 after loading.
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_LEFT);
        phone.walkTo(300, 240);
        // Snapshot of the hero's state to compare against after each load.
        int x = phone.heroX(), y = phone.heroY(), money = phone.getInt(SCENE, "world.money");
        int potions = phone.bagCount(2, 14), swords = phone.bagCount(1, 7);
        int[] stats = ((int[]) phone.get(SCENE, "world.stats.stats")).clone();
        int[] current = ((int[]) phone.get(SCENE, "world.stats.cappedStats")).clone();
        // A rolled buff, Might (state 2), with 10 of its 110 seconds left.
        ((Object[]) phone.get(SCENE, "world.stats.effects"))[0] = phone.call(DATA, null, "getState", (short) 2);
        ((int[]) phone.get(SCENE, "world.stats.pending"))[0] = 110;
        ((long[]) phone.get(SCENE, "world.stats.timers"))[0] = System.currentTimeMillis() - 100000;
        // Index 2 is Save: the slot picker opens with saveMode true, and FIRE writes slot 1, whose
        // slotSceneIds entry becomes map id 1.
        openPause(phone).press(Phone.DOWN, 2).press(Phone.FIRE);
        assertTrue("the slot picker saves", (Boolean) phone.get(LOOP, "saveMode"));
        phone.press(Phone.FIRE);
        assertEquals("slot 1 holds map 1", 1, ((int[]) phone.get(DATA, "slotSceneIds"))[0]);
        // The first right soft key closes the slot picker, the second the pause menu.
        phone.press(Phone.SOFT_RIGHT).press(Phone.SOFT_RIGHT);
        assertNull(pauseMenu(phone));

        // This kill happens after the save, so a correct load must bring counts[1] back to 0 and
        // the score back to none.
        phone.walkTo(240, 400).killOne();
        assertEquals("the kill counts for the task", 1, ((int[]) phone.get(SCENE, "counts"))[1]);
        // Index 0 confirmed with the left soft key leaves to the main menu, screen 3.
        openPause(phone).press(Phone.FIRE).press(Phone.SOFT_LEFT);
        assertEquals("the main menu", 3, phone.screen());
        // Forget the slot index held in memory, as a new start of the game would, so the main
        // menu's load must read it from the "index" record store.
        phone.set(DATA, "slotSceneIds", new int[3]);
        phone.set(DATA, "slotNames", new String[] {"", "", ""});
        phone.set(DATA, "slotCreateTims", new long[3]);
        // DOWN then FIRE picks the main menu's second entry, which fills the three slot arrays
        // from the record store before any slot is chosen; FIRE then loads slot 1.
        phone.press(Phone.DOWN).press(Phone.FIRE);
        assertEquals(1, ((int[]) phone.get(DATA, "slotSceneIds"))[0]);
        assertEquals("\u6751\u5e84", ((String[]) phone.get(DATA, "slotNames"))[0]);
        phone.press(Phone.FIRE);
        phone.waitForMap(20000);
        assertEquals(1, phone.getInt(SCENE, "camera.mapId"));
        assertEquals(x, phone.heroX());
        assertEquals(y, phone.heroY());
        assertEquals(money, phone.getInt(SCENE, "world.money"));
        assertEquals(potions, phone.bagCount(2, 14));
        assertEquals(swords, phone.bagCount(1, 7));
        assertArrayEquals("the worn clothes count in the stats", stats,
                (int[]) phone.get(SCENE, "world.stats.stats"));
        assertArrayEquals(current, (int[]) phone.get(SCENE, "world.stats.cappedStats"));
        assertNotNull("the buff is loaded", ((Object[]) phone.get(SCENE, "world.stats.effects"))[0]);
        // Had the load restarted the buff at its full 110 seconds instead of the 10 left, it would
        // outlast this 15-second wait and fail.
        phone.waitFor("the buff to end in the seconds it had left",
                () -> ((Object[]) phone.get(SCENE, "world.stats.effects"))[0] == null, 15000);
        assertEquals("no kill yet", 0, phone.getInt(SCENE, "world.score"));
        assertEquals(0, ((int[]) phone.get(SCENE, "counts"))[1]);
        assertEquals("the task still taken", 1, taskFlag(phone));
        // As in ScriptTest, the taken task shows as one entry in the scene's effects, and the load
        // restores it.
        assertEquals(1, ((java.util.Vector) phone.get(SCENE, "effects")).size());

        // Moving off the saved spot makes the second load's position check meaningful.
        phone.walkTo(360, 240);
        // Index 3 is Load, so the same picker opens with saveMode false.
        openPause(phone).press(Phone.DOWN, 3).press(Phone.FIRE);
        assertFalse("the slot picker loads", (Boolean) phone.get(LOOP, "saveMode"));
        phone.press(Phone.FIRE);
        phone.waitForMap(20000);
        assertEquals(x, phone.heroX());
        assertEquals(y, phone.heroY());
    }

    @Test
    public void aUsedSlotIsOverwrittenOnlyAfterYes() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT);
        // Saves a fresh game into slot 1 and keeps its raw record and creation time for
        // comparison.
        openPause(phone).press(Phone.DOWN, 2).press(Phone.FIRE).press(Phone.FIRE);
        byte[] first = heroRecord(phone);
        long time = ((long[]) phone.get(DATA, "slotCreateTims"))[0];
        assertNotNull(first);
        // Closes the picker and the menu, then moves the hero so a second save would write
        // different bytes.
        phone.press(Phone.SOFT_RIGHT).press(Phone.SOFT_RIGHT).walkTo(300, 240);
        openPause(phone).press(Phone.DOWN, 2).press(Phone.FIRE).press(Phone.FIRE);
        // Saving into a used slot sets messageKind 4 and writes nothing yet; SOFT_RIGHT answers No
        // and clears it, leaving the record and time as they were.
        assertEquals("overwrite?", 4, phone.getInt(SCENE, "messageKind"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.getInt(SCENE, "messageKind"));
        assertArrayEquals("no keeps the old save", first, heroRecord(phone));
        assertEquals(time, ((long[]) phone.get(DATA, "slotCreateTims"))[0]);
        // The picker is still open on slot 1, so FIRE asks again, and SOFT_LEFT (Yes) writes a new
        // record with a later time.
        phone.press(Phone.FIRE);
        assertEquals(4, phone.getInt(SCENE, "messageKind"));
        phone.press(Phone.SOFT_LEFT);
        assertFalse("yes writes the new one", Arrays.equals(first, heroRecord(phone)));
        assertTrue(((long[]) phone.get(DATA, "slotCreateTims"))[0] > time);
    }

    private static Object pauseMenu(Phone phone) {
        // Null when the menu is closed, and also when gameScreen itself is null, since get stops
        // at a null on the path.
        return phone.get(LOOP, "gameScreen.activeMenu");
    }

    private static Phone openPause(Phone phone) {
        phone.press(Phone.SOFT_RIGHT);
        assertNotNull("the pause menu", pauseMenu(phone));
        return phone;
    }

    /** Slot 1 of the "hero" record store, read with the game's own helper. */
    private static byte[] heroRecord(Phone phone) {
        // A null path makes call invoke the static method on the class itself.
        return (byte[]) phone.call("unnamed.Util", null, "loadRecord", "hero", 1);
    }

    private static int taskFlag(Phone phone) {
        // The flag of the first task reads 1 once taken and 2 once completed, as QuestTest checks.
        return ((Number) Phone.fieldOf(((Object[]) phone.get(DATA, "tasks"))[0], "flag")).intValue();
    }
}
