/*
 * The fourth start-menu entry opens practice (game state 7), whose first lesson expects 腰斩 on key
 * 3. Key 7 leaves matchCount at 0, while key 3 raises it to 1. Backing out asks with event 417,
 * then shows event 380 and returns to start menu scene 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Skill practice: the lesson's skill entered counts, another does not; leaving goes to the title. */
public class PracticeTest extends GameHarness {

    @Test
    public void rightEntriesCountAndLeavingReturnsToTheTitle() {
        GameCanvas game = toMainMenu();
        key(-5);
        for (int i = 0; i < 3; i++) {
            key(56);
        }
        key(-5);
        waitFor("the lesson box", () -> game.gameState == 7 && game.practiceStep == 1);
        key(-6);
        waitFor("the practice", () -> game.practiceStep == 2 && game.screenState == 2);
        assertEquals("the first lesson is 腰斩, key 3", 1, game.tutorialKeys[game.tutorialIndex]);
        frames(3);
        key(55);
        frames(8);
        assertEquals("7 is another skill", 0, game.matchCount);
        key(51);
        waitFor("腰斩 to count", () -> game.matchCount == 1);

        key(-7);
        assertEquals("417 asks to stop", 417, game.eventId);
        while (game.eventId == 417) {
            key(49);
        }
        assertEquals(380, game.eventId);
        // At most ten OK presses, so a game that never leaves state 7 fails in the waitFor below
        // instead of looping.
        for (int i = 0; i < 10 && game.gameState == 7; i++) {
            key(-5);
        }
        waitFor("the title's start menu", () -> game.gameState == 1 && game.sceneState == 3);
    }
}
