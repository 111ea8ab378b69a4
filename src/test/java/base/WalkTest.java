/*
 * Checks the hero's movement on the map: walking left, being stopped by a wall when holding down,
 * and passing through the wall's gap at x 240.
 */
package base;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void arrowsWalkTheHeroAndTheWallStopsItOutsideItsGap() {
        Phone phone = Phone.start().toMap();
        phone.walkTo(100, 200);
        // The 6-pixel tolerance lets walkTo stop near the target x rather than exactly on it.
        assertTrue("walked left to x " + phone.heroX(), Math.abs(phone.heroX() - 100) <= 6);
        phone.hold(Phone.DOWN, 3000);
        assertTrue("stopped at the wall at y " + phone.heroY(), phone.heroY() <= 320);
        phone.walkTo(240, phone.heroY()).walkTo(240, 400);
        assertTrue("through the gap to y " + phone.heroY(), phone.heroY() > 340);
    }
}
