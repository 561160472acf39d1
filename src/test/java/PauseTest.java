import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** When the phone hides the game it pauses (state 10); a key brings back the state it left. */
public class PauseTest extends GameHarness {

    @Test
    public void hidingPausesAndAKeyResumesEvenAfterASecondHide() {
        GameCanvas game = toMainMenu();
        key(56);
        game.hideNotify();
        assertEquals(10, game.gameState);
        frames(2);
        key(-5);
        assertEquals(1, game.gameState);
        assertEquals(2, game.sceneState);
        assertEquals("the key only resumes", 1, game.menuIndex);
        game.hideNotify();
        game.showNotify();
        game.hideNotify();
        frames(2);
        key(-5);
        assertEquals("a second hide before any key keeps the state of before", 1, game.gameState);
        assertEquals(2, game.sceneState);
    }
}
