package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sage of the Demon Hall ends the game: yes shows the credits, no the game-over screen. */
public class EndingTest {
    @Test
    public void theSagesYesShowsTheCreditsThenAKeyReturnsToTheMap() {
        Phone phone = Phone.start().toMap().toDemonHall();
        askTheSage(phone, Phone.SOFT_LEFT);
        phone.waitFor("the credits", () -> phone.screen() == 36, 3000);
        phone.press(Phone.FIRE);
        assertEquals("no key leaves before the poem is over", 36, phone.screen());
        phone.waitFor("the poem's end", () -> phone.getInt("base.GameLoop", "gameScreen.creditsState") == 2, 60000);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the map", 20, phone.screen());
    }

    @Test
    public void theSagesNoShowsGameOverUntilAKeyReturnsToTheMainMenu() {
        Phone phone = Phone.start().toMap().toDemonHall();
        askTheSage(phone, Phone.SOFT_RIGHT);
        Phone.sleep(600);
        assertEquals("the game-over screen waits for a key", 31, phone.screen());
        phone.press('7');
        assertEquals("the main menu", 3, phone.screen());
    }

    /** Walks next to the sage (260, 400), talks, closes his speech bubble and answers his
     * question with the soft key. */
    private static void askTheSage(Phone phone, int softKey) {
        phone.walkTo(260, 424);
        phone.press(Phone.FIRE);
        phone.waitFor("the sage's bubble", () -> (Boolean) phone.get("base.GameScene", "tipShown"), 3000);
        phone.press(Phone.FIRE);
        phone.waitFor("the question", () -> phone.getInt("base.GameScene", "messageKind") == 4, 3000);
        phone.press(softKey);
    }
}
