import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the HeroWar MIDlet once per test JVM in MicroEmulator's headless mode (memory record
 * store), hands back the canvas the MIDlet shows, and sends it keys as the phone would.
 */
public class GameHarness {
    static GameCanvas canvas;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "HeroWar"});
            waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    /** Starts the game and waits on the title until a key opens the main menu. */
    static GameCanvas toMainMenu() {
        start();
        waitFor("the title", 30000, () -> canvas.sceneState == 1);
        key(-5);
        return canvas;
    }

    /**
     * From the main menu: 开始游戏, 简单游戏, the prologue skipped with #, the opening dialogue
     * read to its end; returns once the fight (battle screen 2) runs.
     */
    static GameCanvas toFight() {
        toMainMenu();
        key(-5);
        key(56);
        key(-5);
        waitFor("the prologue", () -> canvas.sceneState == 6);
        key(35);
        waitFor("the opening dialogue", () -> canvas.screenState == 20);
        while (canvas.screenState == 20) {
            key(-5);
        }
        waitFor("the fight", () -> canvas.screenState == 2);
        return canvas;
    }

    /** The emulator's side of the screen: keys sent through it reach the game on its event thread. */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(canvas.game).getDisplayAccess();
    }

    /**
     * Presses and releases a key as the emulator does, on its event thread between two paints,
     * waits until the game has handled it, then lets a few frames run.
     */
    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        AtomicBoolean handled = new AtomicBoolean();
        Display.getDisplay(canvas.game).callSerially(() -> handled.set(true));
        waitFor("the key to be handled", handled::get);
        frames(3);
    }

    static void frames(int count) {
        sleep(count * 200L);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition; fails the test if it never holds. */
    static void waitFor(String what, Condition condition) {
        waitFor(what, 10000, condition);
    }

    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }
}
