/*
 * Two presses of key 50 and OK open 关于 (scene state 14); the right soft key returns to menu state
 * 2 with the cursor on entry 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** About (关于) and the way back. */
public class AboutTest extends GameHarness {

    @Test
    public void aboutGoesBackWithTheCursorOnAbout() {
        GameCanvas game = toMainMenu();
        key(50);
        key(50);
        key(-5);
        assertEquals(14, game.sceneState);
        key(-7);
        assertEquals(2, game.sceneState);
        assertEquals(3, game.menuIndex);
    }
}
