/*
 * Drives a new game from the main menu through New Game. It checks that the intro, screen 15,
 * ignores the right soft key while no save exists, then waits for the loading screen and map 1,
 * where the hero must stand at its start point with the starting bag and level.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGamePlaysTheIntroThenLoadsTheStartMapAtItsStartPoint() {
        Phone phone = Phone.start().toMenu();
        phone.press(Phone.FIRE);
        assertEquals(15, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("no save yet: the intro cannot be skipped", 15, phone.screen());
        // The intro plays on its own, so up to a minute is allowed before the loading screen (id
        // 22) appears.
        phone.waitFor("the loading screen", () -> phone.screen() == 22, 60000);
        assertEquals(1, phone.getInt("base.GameLoop", "menuMode"));
        phone.waitFor("the map", () -> phone.screen() == 20, 20000);
        assertEquals(1, phone.getInt("base.GameScene", "camera.mapId"));
        assertEquals(240, phone.heroX());
        assertEquals(200, phone.heroY());
        assertEquals(5, phone.bagCount(2, 14));
        assertEquals(5, phone.bagCount(2, 15));
        assertEquals(1, phone.getInt("base.GameScene", "world.stats.level"));
    }
}
