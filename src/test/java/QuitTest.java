import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏: the run loop releases the images and ends, and the MIDlet is destroyed. */
public class QuitTest extends GameHarness {

    @Test
    public void quitEndsTheGameLoopAndDestroysTheMidlet() throws Exception {
        GameCanvas game = toMainMenu();
        key(50);
        key(-5);
        game.thread.join(5000);
        assertFalse(game.thread.isAlive());
        assertNull(game.mainStartImages[0]);
        assertNull(game.effectImages[0]);
        assertNotSame("the emulator has let the MIDlet go", game.game, MIDletBridge.getCurrentMIDlet());
    }
}
