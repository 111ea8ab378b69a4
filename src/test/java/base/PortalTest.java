/*
 * Checks a portal trip from map 1 to map 2 and back. A daemon thread logs each screen change and
 * each fade while Phone walks the hero. The test then asserts the order in that log, the names and
 * ids of the maps, and where the hero arrives on each.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PortalTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void thePortalFadesLoadsTheDemonHallAndItsPortalLeadsBack() {
        Phone phone = Phone.start().toMap();
        List<String> seen = watch(phone);
        java.util.Vector points = (java.util.Vector) phone.get("base.GameMap", "points");
        // An extra entry in GameMap's static points lets the test see that the list is emptied
        // when map 1 is left.
        points.addElement(new short[] {240, 200});
        phone.toDemonHall();
        assertTrue("map 1's teleport points are let go with it", points.isEmpty());
        String steps = seen.toString();
        // The log is compared as one string, so "fade" must appear before the first "22", the
        // loading screen id.
        assertTrue("fade, then the loading screen: " + steps,
                steps.contains("fade") && steps.indexOf("fade") < steps.indexOf("22"));
        assertEquals("\u9b54\u6bbf", phone.get(SCENE, "camera.name"));
        assertEquals("at the arrival point", 160, phone.heroX());
        assertEquals(420, phone.heroY());
        seen.clear();
        // On map 2, walking to (50, 440) enters the portal that leads back to map 1.
        phone.walkTo(50, 440);
        phone.waitFor("map 1", () -> phone.getInt(SCENE, "camera.mapId") == 1, 20000);
        phone.waitForMap(10000);
        assertTrue(seen.toString(), seen.contains("22"));
        assertEquals("at the start point", 240, phone.heroX());
        assertEquals(200, phone.heroY());
    }

    /** Records, in the background, each change of screen id and each start of a fade (the canvas
     * turned inactive on the map), too short to be caught by polling between key presses. */
    private static List<String> watch(Phone phone) {
        // Synchronized because the watcher thread adds entries while the test thread reads and
        // clears the list.
        List<String> seen = java.util.Collections.synchronizedList(new ArrayList<String>());
        Thread t = new Thread(() -> {
            String last = null;
            while (true) {
                Object active = phone.get("base.GameCanvas", "active");
                // On the map (screen 20) an inactive canvas is logged as a fade; every other state
                // is logged as its screen id in text.
                String now = phone.screen() == 20 && Boolean.FALSE.equals(active) ? "fade" : "" + phone.screen();
                if (!now.equals(last)) {
                    seen.add(now);
                    last = now;
                }
                Phone.sleep(2);
            }
        });
        // A daemon thread, so its endless loop does not keep the JVM running once the tests end.
        t.setDaemon(true);
        t.start();
        return seen;
    }
}
