/*
 * Entry point: the constructor builds the game canvas and makes it the current screen, and a
 * static instance lets quitApp end the application from any class.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;
    private MainCanvas gameCanvas;
    Display display;

    public GameMIDlet() {
        instance = this;
        display = Display.getDisplay(this);

        try {
            gameCanvas = new MainCanvas(display);
            display.setCurrent(gameCanvas);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    /**
     * Clears instance at the end, so it must run at most once.
     */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
