import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 继续游戏 over a played save: the map, with the place, month, gold, fame and regions it holds, and
 * the first time the offer of its explanation, with a sword.
 */
public class ContinueTest extends GameHarness {

    /** Writes a played save (the hero at column 6, row 3) and starts the game anew on it. */
    static GameCanvas startOnSave() {
        GameCanvas first = start();
        waitFor("the title", () -> first.sceneState == 1);
        first.flags[GameCanvas.SAVE_FLAG] = 1;
        first.flags[GameCanvas.SAVE_POS] = 6;
        first.flags[GameCanvas.SAVE_POS + 1] = 3;
        first.flags[GameCanvas.SAVE_DATE] = 191;
        first.flags[GameCanvas.SAVE_DATE + 1] = 5;
        first.flags[GameCanvas.SAVE_GOLD] = 1234;
        first.flags[GameCanvas.SAVE_FAME] = 50;
        first.flags[GameCanvas.SAVE_MAP + 3 * 15 + 5] = 5;
        first.writeSaveRecord();
        canvas = new GameCanvas((HeroWar) MIDletBridge.getCurrentMIDlet());
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(canvas);
        waitFor("the title", () -> canvas.sceneState == 1);
        key(-5);
        key(-5);
        key(-5);
        waitFor("the map", () -> canvas.gameState == 3 && canvas.panelState == 4);
        return canvas;
    }

    @Test
    public void continueReachesTheMapWithTheSavedState() {
        GameCanvas game = startOnSave();
        assertEquals(6, game.player.mapX);
        assertEquals(3, game.player.mapY);
        assertEquals("the cursor on the hero", 6, game.cellX);
        assertEquals(191, game.year);
        assertEquals(5, game.month);
        assertEquals(1234, game.player.money);
        assertEquals(50, game.player.fame);
        assertEquals("a held region", 100, game.getAreaProgress(5, 3));
        assertEquals("the first time, the map's explanation is offered", 419, game.eventId);
        int bag = game.flags[GameCanvas.SAVE_BAG_COUNT];
        frames(2);
        key(49);
        while (game.eventId == 362) {
            key(-5);
        }
        assertEquals("with a sword", 3, game.flags[GameCanvas.SAVE_BAG + bag * 8]);
        key(-5);
        assertEquals(0, game.panelState);
    }
}
