/*
 * Tests one chest on map 1 through the running game: its contents are paid out once and the chest
 * is removed, and a full bag still takes goods that stack but refuses the sword. Goods 14 starts
 * at 5 (MapMenuTest sees 4 after one use), so 8 means the chest added 3.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The treasure chest of map 1 at (400, 200): potions 3, spirit potions 2, the sword, 200 money. */
public class ChestTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void theChestGivesItsGoodsEquipmentAndMoneyOnceAndIsRemoved() {
        Phone phone = Phone.start().toMap();
        int money = phone.getInt(SCENE, "world.money");
        // Built before opening, because mapNpc(5, 1) returns null once the chest is removed and
        // its eventId can no longer be read.
        String record = "1," + phone.fieldOf(phone.mapNpc(5, 1), "eventId");
        // (380, 200) is beside the chest at (400, 200), so FIRE reaches it.
        phone.walkTo(380, 200).press(Phone.FIRE);
        phone.waitFor("the chest to open", () -> phone.getInt(SCENE, "world.money") > money, 3000);
        assertEquals(money + 200, phone.getInt(SCENE, "world.money"));
        assertEquals(8, phone.bagCount(2, 14));
        assertEquals(7, phone.bagCount(2, 15));
        assertEquals(1, phone.bagCount(1, 7));
        Vector messages = (Vector) phone.get(SCENE, "messages");
        assertTrue(messages.toString(), messages.contains("\u83b7\u5f97\u7269\u54c1\uff1a\u91d1\u521b\u836f\u00d73"));
        assertTrue(messages.toString(), messages.contains("\u83b7\u5f97\u88c5\u5907\uff1a\u94c1\u5251\u00d71"));
        assertTrue(messages.toString(), messages.contains("\u83b7\u5f97\u91d1\u94b1\uff1a200"));
        phone.waitFor("the chest to be removed", () -> phone.mapNpc(5, 1) == null, 5000);
        // The removal is recorded in GameData.queueTwo under this key.
        assertTrue(((Vector) phone.get("unnamed.GameData", "queueTwo")).contains(record));
        // A second FIRE on the emptied spot must change neither the money nor the sword count.
        phone.press(Phone.FIRE);
        assertEquals("nothing more", money + 200, phone.getInt(SCENE, "world.money"));
        assertEquals(1, phone.bagCount(1, 7));
    }

    @Test
    public void aFullBagTakesTheChestsGoodsIntoTheirStacksButNotTheSword() {
        Phone phone = Phone.start().toMap();
        // The bag ends up holding 160 entries, the count the last assertion checks is unchanged.
        phone.fillBag();
        int money = phone.getInt(SCENE, "world.money");
        phone.walkTo(380, 200).press(Phone.FIRE);
        phone.waitFor("the chest to open", () -> phone.getInt(SCENE, "world.money") > money, 3000);
        assertEquals(8, phone.bagCount(2, 14));
        assertEquals(7, phone.bagCount(2, 15));
        assertTrue(((Vector) phone.get(SCENE, "messages")).contains("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3"));
        assertEquals("no room for the sword", 0, phone.bagCount(1, 7));
        // Goods join their existing stacks and the sword gets no new entry, so the entry count
        // stays 160.
        assertEquals(160, ((Vector) phone.get(SCENE, "world.inventory")).size());
    }
}
