package base;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The boss of the Demon Hall fights; once it is dead its script gives the hero back his legs. */
public class BossTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void afterKillingTheBossTheHeroWalksAgain() {
        Phone phone = Phone.start().toMap();
        phone.answerElder(Phone.SOFT_LEFT);
        phone.toDemonHall();
        // A strong hero, so one blow kills (a long fight is not what is tested here).
        ((int[]) phone.get(SCENE, "world.stats.cappedStats"))[0] = 1000;
        Object boss = ((java.util.Vector) phone.get(SCENE, "npcs")).elementAt(0);
        long end = System.currentTimeMillis() + 60000;
        while (phone.getInt(SCENE, "world.score") == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the boss is still alive after a minute");
            }
            int bx = ((Integer) phone.fieldOf(boss, "pixelWidth")).intValue();
            int by = ((Integer) phone.fieldOf(boss, "pixelX")).intValue();
            phone.walkTo(bx + (phone.heroX() < bx ? -30 : 30), by);
            phone.hold(phone.heroX() < bx ? Phone.RIGHT : Phone.LEFT, 35);
            phone.press(Phone.FIRE, 2);
        }
        phone.waitFor("the boss's death to end", () -> ((java.util.Vector) phone.get("unnamed.GameData", "queueOne"))
                .contains(Integer.valueOf(2)), 10000);
        Phone.sleep(500);
        int x = phone.heroX(), y = phone.heroY();
        phone.hold(phone.heroY() < 300 ? Phone.DOWN : Phone.UP, 400);
        assertNotEquals("the hero walks after the fight", y, phone.heroY());
        phone.hold(phone.heroX() < 160 ? Phone.RIGHT : Phone.LEFT, 400);
        assertNotEquals("and sideways", x, phone.heroX());
    }
}
