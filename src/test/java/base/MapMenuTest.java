/*
 * Drives the in-game menu by key presses and reads its state back through GameScene fields.
 * menuStack[0] holds the tab, menuIndex the depth, and activePanel the open option panel. The menu
 * stays shut until the elder has been answered. Bag tests then use, equip, sell or refuse items
 * and check the hero's stats, money and bag counts.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The in-game menu (left soft key on the map) and what its bag does with items. */
public class MapMenuTest {
    private static final String SCENE = "base.GameScene";
    /** Where HP sits in the hero's stat arrays (stat slot 4 is the third active slot). */
    private static final int HP = 2;

    @Test
    public void theMenuOpensAfterTheEldersTalkAndItsTabsAndLevelsLeadBackToTheMap() {
        Phone phone = Phone.start().toMap();
        // Before the elder's talk the soft key leaves the game on the map (screen 20) and only
        // queues a message.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("not before the elder", 20, phone.screen());
        assertTrue(((Vector) phone.get(SCENE, "messages")).contains("\u5c1a\u672a\u6fc0\u6d3b"));
        phone.answerElder(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(23, phone.screen());
        assertEquals("status tab", 0, tab(phone));
        // LEFT from tab 0 wraps to tab 4, so there are five tabs, and two RIGHTs then go 4, 0, 1.
        phone.press(Phone.LEFT);
        assertEquals("tabs wrap", 4, tab(phone));
        phone.press(Phone.RIGHT, 2);
        assertEquals("equipment tab", 1, tab(phone));
        phone.press(Phone.DOWN, 2);
        assertEquals("two levels down", 2, level(phone));
        phone.press(Phone.STAR);
        assertEquals("* goes to the tab row", 0, level(phone));
        // DOWN goes one level in and SOFT_RIGHT backs out one level, returning to 0.
        phone.press(Phone.DOWN).press(Phone.SOFT_RIGHT);
        assertEquals("back one level", 0, level(phone));
        assertEquals(23, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the map", 20, phone.screen());
    }

    @Test
    public void aPotionRestoresHpFromTheBagAndByItselfBelowHalfHp() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT);
        int max = stat(phone, "stats", HP);
        // 60% of maximum is above half, so the automatic potion does not fire first. With max 100
        // that is 60, and one potion adds 30 to make 90, capped by Math.min at the maximum.
        setHp(phone, max * 60 / 100);
        openBag(phone).press(Phone.FIRE);
        assertEquals("Use/Sell/Cancel", 20, panel(phone));
        phone.press(Phone.FIRE);
        assertEquals(Math.min(max, max * 60 / 100 + max * 30 / 100), stat(phone, "cappedStats", HP));
        assertEquals(4, phone.bagCount(2, 14));
        assertTrue(phone.message(), phone.message().contains("\u91d1\u521b\u836f"));
        phone.press(Phone.FIRE).press(Phone.SOFT_RIGHT, 2);
        assertEquals(20, phone.screen());
        // Below half the game uses a potion without the menu. With max 100, 40 + 30 = 70 never
        // reaches the cap, so no Math.min is needed.
        setHp(phone, max * 40 / 100);
        phone.waitFor("the potion used by itself", () -> phone.bagCount(2, 14) == 3, 3000);
        assertEquals(max * 40 / 100 + max * 30 / 100, stat(phone, "cappedStats", HP));
        assertTrue(((Vector) phone.get(SCENE, "messages"))
                .contains("\u81ea\u52a8\u4f7f\u7528\u91d1\u521b\u836f\u6210\u529f\uff01"));
    }

    @Test
    public void equippingTheSwordFromTheBagPutsTheOldClothesBackAndRefreshesStats() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT);
        phone.walkTo(380, 200).press(Phone.FIRE);
        phone.waitFor("the sword from the chest", () -> phone.bagCount(1, 7) == 1, 3000);
        int attack = stat(phone, "stats", 0);
        int defence = stat(phone, "stats", 1);
        // Two RIGHTs move from entry 0 to entry 2, where the chest's sword sits behind the two
        // goods stacks.
        openBag(phone).press(Phone.RIGHT, 2).press(Phone.FIRE);
        assertEquals("Equip/Sell/Cancel", 19, panel(phone));
        phone.press(Phone.FIRE);
        // Equipment 7, the sword, becomes the worn item, and equipment 6 goes back to the bag.
        assertEquals(7, ((Number) phone.get("base.HeroPlayer", "currentTitle.typeId")).intValue());
        assertEquals(0, phone.bagCount(1, 7));
        assertEquals("the old one is back in the bag", 1, phone.bagCount(1, 6));
        // Attack and defence shift by the difference between the sword and the old piece.
        assertEquals(attack + 10, stat(phone, "stats", 0));
        assertEquals(defence - 5, stat(phone, "stats", 1));
    }

    @Test
    public void sellingPotionsFromTheBagPaysTheirSellPriceForTheChosenQuantity() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT);
        int money = phone.getInt(SCENE, "world.money");
        // FIRE opens the options, DOWN moves to Sell, and FIRE opens the quantity panel.
        openBag(phone).press(Phone.FIRE).press(Phone.DOWN).press(Phone.FIRE);
        assertEquals("the quantity panel", 15, panel(phone));
        // The quantity starts at 1, and each RIGHT adds 1.
        phone.press(Phone.RIGHT, 2);
        assertEquals(3, phone.getInt(SCENE, "quantity"));
        phone.press(Phone.FIRE);
        // Each potion sells for 10, so 3 pay 30 and leave 5 - 3 = 2 in the bag.
        assertEquals(money + 3 * 10, phone.getInt(SCENE, "world.money"));
        assertEquals(2, phone.bagCount(2, 14));
        assertNull(phone.get(SCENE, "activePanel"));
    }

    @Test
    public void theBloodRageStoneCanBeNeitherUsedNorSoldFromTheMenu() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT);
        // The detour through (140, 200) reaches the goods shop at (140, 120).
        phone.walkTo(140, 200).walkTo(140, 120).press(Phone.FIRE);
        phone.waitFor("the goods shop", () -> phone.get("base.GameLoop", "gameScreen.tradePanel") != null, 3000);
        phone.press(Phone.RIGHT, 4).press(Phone.FIRE).press(Phone.FIRE).press(Phone.FIRE)
                .press(Phone.SOFT_RIGHT);
        assertEquals("bought a stone", 1, phone.bagCount(2, 5));
        int money = phone.getInt(SCENE, "world.money");
        openBag(phone).press(Phone.RIGHT, 2).press(Phone.FIRE).press(Phone.FIRE);
        assertTrue(phone.message(), phone.message().contains("\u8840\u6012\u77f3"));
        phone.press(Phone.FIRE);
        // FIRE reopens the options, DOWN picks Sell, and FIRE tries the sale, which is refused, so
        // the count and money stay.
        phone.press(Phone.FIRE).press(Phone.DOWN).press(Phone.FIRE);
        assertTrue(phone.message(), phone.message().contains("\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u51fa\u552e"));
        assertEquals(1, phone.bagCount(2, 5));
        assertEquals(money, phone.getInt(SCENE, "world.money"));
    }

    /** Opens the menu from the map, goes to the bag tab and down into its grid, on entry 0. */
    private static Phone openBag(Phone phone) {
        phone.press(Phone.SOFT_LEFT).press(Phone.RIGHT, 2).press(Phone.DOWN);
        assertEquals(23, phone.screen());
        assertEquals("bag tab", 2, tab(phone));
        assertEquals("in the grid", 1, level(phone));
        return phone;
    }

    private static int tab(Phone phone) {
        return ((int[]) phone.get(SCENE, "menuStack"))[0];
    }

    private static int level(Phone phone) {
        return phone.getInt(SCENE, "menuIndex");
    }

    private static int panel(Phone phone) {
        Object panel = phone.get(SCENE, "activePanel");
        // -1 stands for no open panel, so callers can compare against panel types.
        return panel == null ? -1 : phone.getInt(SCENE, "activePanel.type");
    }

    private static int stat(Phone phone, String array, int index) {
        return ((int[]) phone.get(SCENE, "world.stats." + array))[index];
    }

    /** The hero is hurt: a fight would do it, but by chance and slowly. */
    private static void setHp(Phone phone, int hp) {
        ((int[]) phone.get(SCENE, "world.stats.cappedStats"))[HP] = hp;
    }
}
