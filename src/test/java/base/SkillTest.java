package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hotkeys on the map: 1/3/7/9 use slots 0-3 of the current page, 0 flips the page, * burns
 * a Blood-Rage Stone and # flies. */
public class SkillTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void hotkeysCastTheSkillUseThePotionFlipPagesRageAndFly() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT).walkTo(300, 240);
        taughtWhirlwind(phone);
        int mp = mp(phone);
        phone.press('1');
        assertEquals("the skill in slot 0 costs 20 MP", mp - 20, mp(phone));
        assertTrue("and starts its cooldown", loopCount(phone) > 0);
        phone.press('3');
        assertEquals("slot 1 is empty", "\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u542f", phone.message());
        phone.press(Phone.FIRE);
        int potions = phone.bagCount(2, 15);
        phone.press('9');
        assertEquals("slot 3 drinks a spirit potion", potions - 1, phone.bagCount(2, 15));
        assertEquals("which gives back half the MP, up to the maximum", mp, mp(phone));
        phone.press('0');
        assertEquals(1, phone.getInt(SCENE, "world.stats.page"));
        phone.waitFor("the page animation", () -> phone.getInt("unnamed.GameData", "currentIndex") == 0, 5000);
        phone.press('1');
        assertEquals("slot 0 of page 1 is empty", "\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u542f", phone.message());
        phone.press(Phone.FIRE);

        // The elder gives two stones only after the kill task: one is put in the bag instead.
        phone.call(SCENE, "world", "addItems", 2, 5, 1);
        phone.walkTo(240, 300);
        int kills = phone.getInt(SCENE, "world.score");
        phone.press(Phone.STAR);
        assertEquals("the stone is used", 0, phone.bagCount(2, 5));
        phone.waitFor("Blood-Rage to strike both monsters on screen", () -> phone.getInt(SCENE, "world.score") == kills + 2, 5000);
        phone.waitFor("the end of the rage", () -> phone.getInt(SCENE, "world.offsetX") == 0, 5000);
        phone.press(Phone.STAR);
        assertEquals("\u8840\u6012\u77f3\u4e0d\u8db3", phone.message());
        phone.press(Phone.FIRE);

        phone.waitFor("the hero to stand", () -> phone.getInt(SCENE, "world.offsetX") == 0, 5000);
        phone.press(Phone.POUND);
        assertEquals("flying", 1, phone.getInt(SCENE, "world.flyMode"));
        phone.waitFor("the hero in the air", () -> phone.getInt(SCENE, "world.offsetX") == 6, 5000);
        phone.press(Phone.POUND);
        phone.waitFor("the landing", () -> phone.getInt(SCENE, "world.flyMode") == 0, 3000);
    }

    @Test
    public void aSkillNeedsItsCooldownOverAndEnoughMp() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT).walkTo(300, 240);
        taughtWhirlwind(phone);
        int mp = mp(phone);
        phone.press('1');
        assertEquals(mp - 20, mp(phone));
        phone.waitFor("the strike to end", () -> phone.get(SCENE, "world.pendingEvent") == null, 5000);
        assertTrue(loopCount(phone) > 0);
        phone.press('1');
        assertEquals("\u51b7\u5374\u65f6\u95f4\u6ca1\u6709\u5230", firstLine(phone));
        assertEquals("no MP is taken while cooling down", mp - 20, mp(phone));
        phone.waitFor("the cooldown", () -> loopCount(phone) == 0, 15000);
        phone.press('1');
        assertEquals(mp - 40, mp(phone));
        phone.waitFor("the strike and the cooldown", () -> phone.get(SCENE, "world.pendingEvent") == null
                && loopCount(phone) == 0, 15000);
        phone.press('1');
        assertEquals("\u6597\u6c14\u4e0d\u8db3\uff0c\u53ef\u6309\u6570\u5b579\u952e\u8865\u5145", firstLine(phone));
        assertEquals("10 MP is not enough", mp - 40, mp(phone));
        assertEquals("and no cooldown starts", 0, loopCount(phone));
    }

    /** The elder's talk (script 43/0/1) puts the hero's skill 1 (Whirlwind, 20 MP, cooldown 100
     * ticks) on slot 0 of page 0. */
    private static void taughtWhirlwind(Phone phone) {
        short[] slot = ((short[][][]) phone.get(SCENE, "world.stats.flags"))[0][0];
        assertEquals(3, slot[0]);
        assertEquals(1, slot[1]);
        mpIndex = -1;
        whirlwind = phone.call("unnamed.GameData", null, "getEquipItem", (short) 1);
    }

    /** The hero's current MP (stat code 6). The game's methods are looked up once: calling them by
     * reflection many times makes the JDK define an accessor class in MicroEmulator's loader,
     * which fails. */
    private static int mp(Phone phone) {
        if (mpIndex < 0) {
            Object slots = phone.get("unnamed.GameData", "activeSlotsKindOne");
            mpIndex = (Integer) phone.call("unnamed.GameData", null, "indexOfByte", slots, (byte) 6);
        }
        return ((int[]) phone.get(SCENE, "world.stats.cappedStats"))[mpIndex];
    }

    private static int mpIndex = -1;
    private static Object whirlwind;

    /** The cooldown of skill 1, in ticks left. */
    private static int loopCount(Phone phone) {
        return ((Number) Phone.fieldOf(whirlwind, "loopCount")).intValue();
    }

    /** The newest line of the scrolling notices (GameScene.messages). */
    private static String firstLine(Phone phone) {
        java.util.Vector lines = (java.util.Vector) phone.get(SCENE, "messages");
        return lines.isEmpty() ? null : (String) lines.elementAt(0);
    }
}
