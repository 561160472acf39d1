/*
 * Opens the map's system menu with key -6 (panelState 19) and visits each entry with up, down and
 * select. Help and settings switch gameState to 1, and key -7 brings back gameState 3 with the
 * menu still open. The final entry leaves the map for the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map's system menu: help and settings come back to it, 继续游戏 closes it, 返回主菜单 leaves. */
public class SystemMenuTest extends MapHarness {

    @Test
    public void theSystemMenuOpensHelpAndSettingsAndReturns() {
        GameCanvas game = onMap();
        key(-6);
        assertEquals(19, game.panelState);
        key(-2);
        key(-5);
        assertEquals("游戏帮助", 8, game.sceneState);
        assertEquals(1, game.gameState);
        key(-7);
        assertEquals(3, game.gameState);
        assertEquals(19, game.panelState);
        key(-2);
        key(-5);
        assertEquals("环境设定", 4, game.sceneState);
        key(-7);
        assertEquals(19, game.panelState);
        key(-1);
        key(-1);
        key(-5);
        assertEquals("继续游戏", 0, game.panelState);
        key(-6);
        key(-1);
        key(-5);
        assertEquals("返回主菜单", 1, game.gameState);
        assertEquals(2, game.sceneState);
    }
}
