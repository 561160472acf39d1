/*
 * Changes sound and speed on the main menu's settings screen, then builds a second GameCanvas on
 * the running MIDlet to show that a new start reads both settings back from the save. soundOff is
 * static, so it is cleared first; its return to true can only come from that reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Settings (环境设定): sound on and off, the speed, kept in the save. */
public class SettingsTest extends GameHarness {

    @Test
    public void settingsChangeSoundAndSpeedAndANewStartKeepsThem() {
        GameCanvas game = toMainMenu();
        key(-7);
        assertEquals(4, game.sceneState);
        key(-5);
        assertTrue("sound off", GameCanvas.soundOff);
        key(56);
        key(-5);
        key(-5);
        assertEquals(2, game.speedLevel);
        key(-7);
        assertEquals(2, game.sceneState);
        assertEquals(1, game.menuIndex);
        GameCanvas.soundOff = false;
        GameCanvas second = new GameCanvas((HeroWar) org.microemu.MIDletBridge.getCurrentMIDlet());
        waitFor("the new start to read the settings", () -> second.speedLevel == 2);
        assertTrue(GameCanvas.soundOff);
    }
}
