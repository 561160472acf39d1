/*
 * MIDlet that shows a GameCanvas, built with this MIDlet, on the device display once it is
 * constructed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HeroWar extends MIDlet {
    private Display display = Display.getDisplay(this);
    private GameCanvas canvas = new GameCanvas(this);

    public HeroWar() {
        display.setCurrent(canvas);
    }

    /**
     * The constructor has already made the canvas current, so these lifecycle callbacks do
     * nothing.
     */
    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}
}
