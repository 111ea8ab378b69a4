/*
 * Accepts the elder's kill task, kills two monsters south of the village, and returns to him. It
 * checks that the task flag goes from 1 to 2 and that he pays 500 money and two of goods 5. It
 * also checks that the effects list empties.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void aKillQuestIsTrackedAndTheElderRewardsItOnceDone() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_LEFT);
        Object task = ((Object[]) phone.get("unnamed.GameData", "tasks"))[0];
        assertEquals("accepted", 1, ((Number) Phone.fieldOf(task, "flag")).intValue());
        phone.walkTo(240, 400).killOne().killOne();
        assertEquals(2, ((int[]) phone.get(SCENE, "counts"))[1]);
        // Walking back via (240, 300) before reaching the elder's area.
        phone.walkTo(240, 300).walkTo(240, 200);
        int money = phone.getInt(SCENE, "world.money");
        int stones = phone.bagCount(2, 5);
        phone.talkToElder();
        phone.press(Phone.FIRE);
        assertEquals("completed", 2, ((Number) Phone.fieldOf(task, "flag")).intValue());
        assertEquals(money + 500, phone.getInt(SCENE, "world.money"));
        assertEquals(stones + 2, phone.bagCount(2, 5));
        assertEquals(0, ((java.util.Vector) phone.get(SCENE, "effects")).size());
    }
}
