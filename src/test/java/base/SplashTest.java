/*
 * Answers the splash's sound question with the left soft key, then checks that sound turns on and
 * that FIRE leads from the title to the main menu.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
    @Test
    public void leftSoftKeyTurnsSoundOnAndTheTitleFollows() {
        Phone phone = Phone.start();
        phone.waitFor("the sound question", () -> ((Number) phone.get("base.MainMidlet", "splash.state")).intValue() == 1, 15000);
        phone.press(Phone.SOFT_LEFT);
        // Screens are read as numbers here: 2 is the title, 3 the main menu.
        phone.waitFor("the title screen", () -> phone.screen() == 2, 15000);
        assertTrue((Boolean) phone.get("base.SoundPlayer", "soundEnabled"));
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.screen() == 3, 5000);
        assertEquals(1, phone.getInt("base.GameCanvas", "selectedItem"));
    }
}
