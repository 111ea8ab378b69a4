package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The end of the hero's level table (/role/1_1.bin: levels 1 to 5). */
public class LevelCapTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void killsPastTheLastLevelRaiseItNoFurther() {
        Phone phone = Phone.start().toMap();
        // Level 5 needs 1010 exp, some 34 kills: the hero is brought to level 4, 10 exp short of
        // level 5, through the game's own HeroPlayer.gainExp.
        phone.call(SCENE, "world", "gainExp", 1000);
        assertEquals(4, phone.getInt(SCENE, "world.stats.level"));
        phone.walkTo(240, 400).killOne();
        phone.waitFor("the last level", () -> phone.getInt(SCENE, "world.stats.level") == 5, 3000);
        int[] top = ((int[]) phone.get(SCENE, "world.stats.stats")).clone();
        phone.killOne();
        assertEquals("no level past the table", 5, phone.getInt(SCENE, "world.stats.level"));
        assertArrayEquals("nor its stats", top, (int[]) phone.get(SCENE, "world.stats.stats"));
    }
}
