/*
 * One kill at the monster spot (240, 400) pays a fixed 25 money and 30 exp, and world.score goes
 * from 0 to 1.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FightTest {
    @Test
    public void strikingAMonsterToDeathGivesItsExpAndMoney() {
        Phone phone = Phone.start().toMap();
        int money = phone.getInt("base.GameScene", "world.money");
        phone.walkTo(240, 400);
        phone.killOne();
        phone.waitFor("the drop", () -> phone.getInt("base.GameScene", "world.money") > money, 3000);
        assertEquals(money + 25, phone.getInt("base.GameScene", "world.money"));
        assertEquals(30, phone.getInt("base.GameScene", "world.stats.exp"));
        assertEquals(1, phone.getInt("base.GameScene", "world.score"));
    }
}
