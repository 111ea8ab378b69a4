/*
 * Buys from map 1's two shopkeepers and its one-item vendor through the trade panel and message
 * box. Each test checks money, bag counts and the message text against the success,
 * too-little-money and bag-full strings. openShop walks under a keeper and waits for the panel,
 * and money reads world.money. Each test starts its own game.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The shopkeepers of map 1 (equipment at (80, 100), goods at (140, 100)) and the one-item vendor
 * at (330, 110) selling the Iron Sword (equipment 7, 120 money). */
public class ShopTest {
    private static final String SCENE = "base.GameScene";
    private static final String NO_MONEY = "\u91d1\u94b1\u4e0d\u8db3";
    private static final String BAG_FULL = "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3";
    private static final String BOUGHT = "\u8d2d\u4e70\u6210\u529f";

    @Test
    public void shopkeepersSellTheSwordAfterAYesAndPotionsByTheQuantity() {
        Phone phone = Phone.start().toMap();
        int money = money(phone);
        // FIRE on the first item of the equipment shop asks about it; SOFT_LEFT buys it for 120.
        openShop(phone, 80).press(Phone.FIRE);
        assertTrue(phone.message(), phone.message().contains("\u94c1\u5251"));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.message(), phone.message().contains(BOUGHT));
        assertEquals(money - 120, money(phone));
        assertEquals(1, phone.bagCount(1, 7));
        // FIRE closes the message, SOFT_RIGHT the trade panel.
        phone.press(Phone.FIRE).press(Phone.SOFT_RIGHT);
        assertNull("closed", phone.get("base.GameLoop", "gameScreen.tradePanel"));
        // Five RIGHTs reach the potion, the sixth item. After FIRE, two RIGHTs raise the quantity
        // from 1 to 3. FIRE then buys: 3 × 20 = 60 money, and potions go from 5 to 8.
        openShop(phone, 140).press(Phone.RIGHT, 5).press(Phone.FIRE).press(Phone.RIGHT, 2).press(Phone.FIRE);
        assertTrue(phone.message(), phone.message().contains(BOUGHT));
        assertEquals(money - 120 - 3 * 20, money(phone));
        assertEquals(8, phone.bagCount(2, 14));
    }

    @Test
    public void theVendorSellsItsSwordAsksToEquipItAndLeaves() {
        Phone phone = Phone.start().toMap();
        int money = money(phone);
        // The record the vendor leaves in queueTwo: "1," followed by its eventId.
        String record = "1," + phone.fieldOf(phone.mapNpc(5, 0), "eventId");
        // Below the vendor at (330, 110), two FIREs talk and buy, and the 120 is taken before the
        // equip question is answered.
        phone.walkTo(330, 130).press(Phone.FIRE).press(Phone.FIRE);
        assertTrue("equip it? " + phone.message(), phone.message().contains("\u662f\u5426\u88c5\u5907"));
        assertEquals(money - 120, money(phone));
        // Yes puts the sword on (typeId 7), takes it out of the bag and puts the old clothes,
        // equipment 6, in.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("worn", 7, ((Number) phone.get("base.HeroPlayer", "currentTitle.typeId")).intValue());
        assertEquals(0, phone.bagCount(1, 7));
        assertEquals("the old clothes in the bag", 1, phone.bagCount(1, 6));
        phone.waitFor("the vendor to leave", () -> phone.mapNpc(5, 0) == null, 3000);
        assertTrue(((Vector) phone.get("unnamed.GameData", "queueTwo")).contains(record));
    }

    @Test
    public void tooLittleMoneyBuysNothingAndBoundsTheQuantity() {
        Phone phone = Phone.start().toMap();
        phone.set(SCENE, "world.money", 100);   // what is left after much shopping
        openShop(phone, 80).press(Phone.FIRE);
        assertTrue(phone.message(), phone.message().contains(NO_MONEY));
        phone.press(Phone.FIRE).press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.bagCount(1, 7));
        // Index 4 is the stone at 300, more than the 100 held.
        openShop(phone, 140).press(Phone.RIGHT, 4).press(Phone.FIRE);
        assertTrue("the stone costs 300: " + phone.message(), phone.message().contains(NO_MONEY));
        // After closing the message, RIGHT moves to the potion. Eight more RIGHTs would reach a
        // quantity of 9, but it stops at 5 = 100 / 20.
        phone.press(Phone.FIRE).press(Phone.RIGHT).press(Phone.FIRE).press(Phone.RIGHT, 8);
        assertEquals("100 buys five potions at 20", 5, phone.getInt(SCENE, "quantity"));
        // Five potions at 20 spend all 100 and raise the stack from 5 to 10.
        phone.press(Phone.FIRE).press(Phone.FIRE).press(Phone.SOFT_RIGHT);
        assertEquals(0, money(phone));
        assertEquals(10, phone.bagCount(2, 14));
        // With no money left the vendor refuses and stays on the map.
        phone.walkTo(330, 130).press(Phone.FIRE).press(Phone.FIRE);
        assertTrue(phone.message(), phone.message().contains(NO_MONEY));
        phone.press(Phone.FIRE).press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.bagCount(1, 7));
        assertTrue("the vendor stays", phone.mapNpc(5, 0) != null);
    }

    @Test
    public void aFullBagTakesNoNewEntryFromTheShopsButStillFillsAStack() {
        Phone phone = Phone.start().toMap();
        // fillBag pads the inventory to 160 entries.
        phone.fillBag();
        int money = money(phone);
        // The sword needs a new bag entry, so the purchase is refused.
        openShop(phone, 80).press(Phone.FIRE).press(Phone.SOFT_LEFT);
        assertTrue(phone.message(), phone.message().contains(BAG_FULL));
        phone.press(Phone.FIRE).press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.bagCount(1, 7));
        // The stone would also need a new entry, so it is refused and no money is taken.
        openShop(phone, 140).press(Phone.RIGHT, 4).press(Phone.FIRE).press(Phone.FIRE);
        assertTrue(phone.message(), phone.message().contains(BAG_FULL));
        assertEquals(0, phone.bagCount(2, 5));
        assertEquals(money, money(phone));
        // The starting stack of 5 potions takes one more without a new entry, so the count becomes
        // 6 and the bag stays at 160.
        phone.press(Phone.FIRE).press(Phone.RIGHT).press(Phone.FIRE).press(Phone.FIRE);
        assertTrue("potions join their stack: " + phone.message(), phone.message().contains(BOUGHT));
        assertEquals(6, phone.bagCount(2, 14));
        assertEquals(160, ((Vector) phone.get(SCENE, "world.inventory")).size());
    }

    /** Walks below the shopkeeper at (x, 100) and opens its shop with 5. */
    private static Phone openShop(Phone phone, int x) {
        // walkTo moves along x first, so starting from y 200 puts the hero straight below the
        // keeper before it walks up to y 120.
        phone.walkTo(x, 200).walkTo(x, 120).press(Phone.FIRE);
        phone.waitFor("the shop", () -> phone.get("base.GameLoop", "gameScreen.tradePanel") != null, 3000);
        return phone;
    }

    private static int money(Phone phone) {
        return phone.getInt(SCENE, "world.money");
    }
}
