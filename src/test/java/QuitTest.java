import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** 退出游戏: the run loop releases the images and ends, and the MIDlet is destroyed. */
public class QuitTest extends GameHarness {

    @Test
    public void quitEndsTheGameLoopAndReleasesTheImages() throws Exception {
        GameCanvas game = toMainMenu();
        key(50);
        key(-5);
        assertEquals(8, game.gameState);
        game.thread.join(5000);
        assertFalse(game.thread.isAlive());
        assertNull(game.mainStartImages[0]);
    }
}
