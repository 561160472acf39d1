import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 开始游戏 → 困难模式 on a phone with no played save: the save keeps the hard mode. */
public class HardModeTest extends GameHarness {

    @Test
    public void hardModeWithoutAPlayedSaveIsSavedAsHard() {
        GameCanvas game = toMainMenu();
        key(-5);
        key(56);
        key(56);
        key(-5);
        assertEquals("no prompt: the prologue", 6, game.sceneState);
        GameCanvas.hardMode = false;
        game.readSaveRecord();
        game.loadHardMode();
        assertTrue("the save record holds the hard mode", GameCanvas.hardMode);
    }
}
