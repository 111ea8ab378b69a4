/*
 * Walks the elder's dialogue through its stages by reading GameScene's messageKind. A kind-8
 * script message is closed first, then come the elder's speech bubble, a message box of kind 2 and
 * the yes/no box of kind 4.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
    private static final String SCENE = "base.GameScene";

    @Test
    public void theElderSpeaksInABubbleThenAMessageBoxThenAsksYesOrNo() {
        Phone phone = Phone.start().toMap();
        // A script's message of kind 8 closes on 5, as kind 7 does.
        phone.call("base.GameLoop", "gameScreen", "showMessage", "\u91d1\u94b1\u4e0d\u8db3", 8, 2, null);
        phone.press(Phone.FIRE);
        // Kind 0 means no message is open, so the elder's talk starts from a clear scene.
        assertEquals(0, phone.getInt(SCENE, "messageKind"));
        phone.talkToElder();
        assertTrue("speech bubble", (Boolean) phone.get(SCENE, "tipShown"));
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get(SCENE, "tipShown"));
        assertEquals("a message box waiting for 5", 2, phone.getInt(SCENE, "messageKind"));
        phone.press(Phone.FIRE);
        assertEquals("the yes/no box", 4, phone.getInt(SCENE, "messageKind"));
        phone.press(Phone.SOFT_LEFT);
        // Answering yes with the left soft key sets entry 5 of the scene's cooldowns to 1.
        assertEquals(1, ((int[]) phone.get(SCENE, "cooldowns"))[5]);
    }
}
