/*
 * Follows the start from logo to title to main menu, then moves the cursor with keys 56 and 50 as
 * well as -2 and -1. menuIndex stays in 0..4 by wrapping at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: logo, title, the main menu and its cursor. */
public class StartTest extends GameHarness {

    @Test
    public void logoGivesWayToTitleAndAKeyOpensTheMainMenu() {
        GameCanvas game = start();
        waitFor("the title", () -> game.sceneState == 1);
        assertEquals(1, game.gameState);
        key(-5);
        assertEquals(2, game.sceneState);
        assertEquals(0, game.menuIndex);
        key(56);
        key(-2);
        assertEquals(2, game.menuIndex);
        key(-1);
        assertEquals(1, game.menuIndex);
        key(50);
        key(50);
        assertEquals("up from the first entry wraps to the last", 4, game.menuIndex);
        key(-2);
        assertEquals("down from the last entry wraps to the first", 0, game.menuIndex);
    }
}
