package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void theElderSpeaksInABubbleThenAMessageBoxThenAsksYesOrNo() {
        Phone phone = Phone.start().toMap().talkToElder();
        assertTrue("speech bubble", (Boolean) phone.get(SCENE, "tipShown"));
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get(SCENE, "tipShown"));
        assertEquals("a message box waiting for 5", 2, phone.getInt(SCENE, "messageKind"));
        phone.press(Phone.FIRE);
        assertEquals("the yes/no box", 4, phone.getInt(SCENE, "messageKind"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, ((int[]) phone.get(SCENE, "cooldowns"))[5]);
    }
}
