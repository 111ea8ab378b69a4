/*
 * Runs the elder's script over two talks: a No that sets registers R4 and R5 but leaves counter V0
 * alone, then a Yes that sets V0 to 1 and adds one effect.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The elder's script: variables set, compared and jumped on, across two talks. */
public class ScriptTest {
    @Test
    public void answeringNoTakesTheRefusalBranchAndAskingAgainReachesTheTask() {
        Phone phone = Phone.start().toMap().answerElder(Phone.SOFT_RIGHT);
        // The arrays are fetched once and checked again after the second talk, so this relies on
        // the scene changing them in place.
        int[] registers = (int[]) phone.get("base.GameScene", "cooldowns");
        int[] counters = (int[]) phone.get("base.GameScene", "counts");
        assertEquals("R4 set before the question", 200, registers[4]);
        assertEquals(2, registers[5]);
        assertEquals("the refusal branch leaves V0 alone", 0, counters[0]);
        assertEquals(0, ((java.util.Vector) phone.get("base.GameScene", "effects")).size());
        phone.walkTo(240, 200).answerElder(Phone.SOFT_LEFT);
        assertEquals(1, counters[0]);
        assertEquals(1, ((java.util.Vector) phone.get("base.GameScene", "effects")).size());
    }
}
