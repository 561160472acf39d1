/*
 * Marks the save as played and picks 困难模式, so the overwrite prompt (scene 9, event 321) comes
 * first. Key 1 then clears the save flag and starts the prologue in hard mode. Holding 5 at
 * speedLevel 9 runs the prologue into the battle. There the opening dialogue starts at event 0 and
 * leads to a first wave of 5 enemies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 开始游戏 → 困难模式 over a played save: the overwrite prompt, the prologue run out, the opening battle. */
public class NewGameTest extends GameHarness {

    @Test
    public void hardModeOverAPlayedSaveAsksFirstAndThePrologueRunsIntoTheOpeningBattle() {
        GameCanvas game = toMainMenu();
        key(-5);
        assertEquals(3, game.sceneState);
        game.flags[GameCanvas.SAVE_FLAG] = 1;
        key(56);
        key(56);
        key(-5);
        assertEquals("a played save is asked about first", 9, game.sceneState);
        assertEquals(321, game.eventId);
        key(49);
        assertEquals(6, game.sceneState);
        assertEquals("the new game clears the save", 0, game.flags[GameCanvas.SAVE_FLAG]);
        assertTrue("and keeps the hard mode chosen", GameCanvas.hardMode);
        game.speedLevel = 9;
        // keyPressed without keyReleased keeps 5 held for the whole prologue, up to 40 seconds.
        display().keyPressed(53);
        waitFor("the prologue to run out", 40000, () -> game.gameState == 2);
        display().keyReleased(53);
        waitFor("the opening dialogue", () -> game.screenState == 20);
        assertEquals("董卓's call opens it", 0, game.eventId);
        while (game.screenState == 20) {
            key(-5);
        }
        waitFor("the fight", () -> game.screenState == 2);
        assertEquals("the first wave", 5, game.waveEnemyCount);
    }
}
