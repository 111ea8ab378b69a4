/*
 * Two kills at 30 exp each (see FightTest), 60 in all, take the hero from level 1 to level 2, and
 * maximum HP (stats slot 2) rises with it.
 */
package base;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelUpTest {
    @Test
    public void enoughExpFromKillsRaisesTheLevelAndItsStats() {
        Phone phone = Phone.start().toMap();
        int[] max = ((int[]) phone.get("base.GameScene", "world.stats.stats")).clone();
        phone.walkTo(240, 400).killOne().killOne();
        phone.waitFor("level 2", () -> phone.getInt("base.GameScene", "world.stats.level") == 2, 3000);
        int[] now = (int[]) phone.get("base.GameScene", "world.stats.stats");
        assertTrue("max HP grew", now[2] > max[2]);
    }
}
