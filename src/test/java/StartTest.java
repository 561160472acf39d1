import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: logo, title, the main menu and its cursor, and the save the first start writes. */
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

    @Test
    public void aSecondStartReadsTheRecordTheFirstWrote() {
        GameCanvas first = start();
        waitFor("the first save", () -> first.fileTest("Hero_sb") == 1);
        first.speedLevel = 7;
        first.updateSoundRow();
        first.writeSaveRecord();
        GameCanvas second = new GameCanvas((HeroWar) org.microemu.MIDletBridge.getCurrentMIDlet());
        waitFor("the second start to load", () -> second.speedLevel == 7);
        assertTrue(second.fileTest("Hero_sb") == 1);
    }
}
