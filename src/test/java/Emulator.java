/*
 * Shared harness for the game tests: start launches the MIDlet headless, takes the canvas from
 * Enemy.menuScreen and shows a blank Form in its place, after which tests advance the game only by
 * calling step(). The other helpers build on each other: room and practice begin with
 * newAdventure, and key, hold, frames and walkInto are how they feed input and time. All game
 * state lives in static fields on MainCanvas and GameData, so helpers overwrite it in place rather
 * than creating a fresh game.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host (one per test class: each runs in a JVM of
 * its own) and holds the frame thread still, so that a test drives MainCanvas.step() itself. A test
 * class that extends it has the game started before its first test.
 */
public class Emulator {
    /**
     * Set once by start; every helper and test in the class drives this one instance.
     */
    static MainCanvas canvas;
    /**
     * Shown whenever the canvas should be off screen; tests that open the menu form show it again
     * before they end.
     */
    static Form elsewhere;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    static MainCanvas start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
        // Read right after Headless.main returns, so it is null if the MIDlet has not set it by
        // then.
        canvas = Enemy.menuScreen;
        elsewhere = new Form("test");
        show(elsewhere);
        // Lets a frame that had already begun finish before the test takes over.
        Thread.sleep(200);
        return canvas;
    }

    /**
     * Waits until the display has shown d (Display.setCurrent takes effect on the event thread).
     */
    static boolean shows(Displayable d) throws InterruptedException {
        // Polls every 20 ms up to 100 times, about two seconds, and reports whether d became
        // current instead of failing.
        for (int i = 0; i < 100 && canvas.display.getCurrent() != d; i++) {
            Thread.sleep(20);
        }
        return canvas.display.getCurrent() == d;
    }

    static void show(Displayable d) throws InterruptedException {
        canvas.display.setCurrent(d);
        // The result of shows is ignored here.
        shows(d);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.step();
        }
    }

    static void key(int keyCode) {
        // Press and release with no step between, so only handlers run inside keyPressed see the
        // key; movement that needs a held key uses hold.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /**
     * Starts a new adventure from the main menu and plays until the tutorial's first line shows.
     */
    static void newAdventure() {
        // Forcing the menu with cursor 0 lets newAdventure run from any point in a test class; key
        // code -5 then picks the first item.
        MainCanvas.state = MainCanvas.STATE_MENU;
        MainCanvas.cursor = 0;
        key(-5);
        // Up to 1000 frames until a dialogue has a length; OpeningTest expects room 31 and four
        // lines at that point.
        for (int i = 0; i < 1000 && MainCanvas.dialogLength == 0; i++) {
            canvas.step();
        }
    }

    /**
     * From a new adventure, skips the first part and plays until the practice monster stands.
     */
    static Enemy practice() {
        newAdventure();
        // Key code -7 skips ahead; the loop waits up to 200 frames for her to stand, then returns
        // the type-4 entity or null.
        key(-7);
        for (int i = 0; i < 200 && MainCanvas.player.state != Enemy.STATE_NONE; i++) {
            canvas.step();
        }
        return find(4);
    }

    /**
     * Linear search returning the first match in entity order, or null.
     */
    static Enemy find(int type) {
        for (int i = 0; i < MainCanvas.entities.size(); i++) {
            Enemy e = (Enemy) MainCanvas.entities.elementAt(i);
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }

    /**
     * Holds a key for n frames.
     */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
    }

    /**
     * A new game's heroine, brought into room at (x, y) through the loading state.
     */
    static void room(int room, int x, int y) {
        newAdventure();
        // The tutorial dialogue is cleared and room, position and states are written directly,
        // then the loading state rebuilds the room; 12 frames are expected to bring it back to
        // STATE_PLAY, as ProgressTest also assumes.
        MainCanvas.dialogLength = 0;
        MainCanvas.room = room;
        MainCanvas.player.posX = x;
        MainCanvas.player.posY = y;
        MainCanvas.player.state = Enemy.STATE_NONE;
        MainCanvas.needsRebuild = true;
        MainCanvas.nextState = MainCanvas.STATE_PLAY;
        MainCanvas.state = MainCanvas.STATE_LOADING;
        MainCanvas.progress = 0;
        frames(12);
    }

    /**
     * Holds a key until the heroine has walked into room and stands there again.
     */
    static void walkInto(int keyCode, int room) {
        canvas.keyPressed(keyCode);
        // Waits for both the new room and a standing state, since the room number changes before
        // her entry walk ends; only the room is asserted.
        for (int i = 0; i < 400 && (MainCanvas.room != room || MainCanvas.player.state != Enemy.STATE_NONE); i++) {
            canvas.step();
        }
        canvas.keyReleased(keyCode);
        Assert.assertEquals(room, MainCanvas.room);
    }
}
