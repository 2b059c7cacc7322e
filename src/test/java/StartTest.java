/*
 * Does not extend Emulator, so it calls start itself and sees the title screen first; any key
 * opens the menu, several key codes move the cursor, and choosing the last item ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The title, the main menu's cursor, and the Exit item.
 */
public class StartTest {
    @Test
    public void anyKeyOpensTheMenuWhoseLastItemEndsTheMidlet() throws Exception {
        MainCanvas canvas = Emulator.start();
        assertEquals(MainCanvas.STATE_TITLE, MainCanvas.state);
        Emulator.key(Canvas.KEY_NUM1);
        assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
        // Keys -2 and 8 each move down from 0 to 2; key 2 and two presses of -1 move up past 0 to
        // 5, the last item.
        Emulator.key(-2);
        Emulator.key(Canvas.KEY_NUM8);
        assertEquals(2, MainCanvas.cursor);
        Emulator.key(Canvas.KEY_NUM2);
        Emulator.key(-1);
        Emulator.key(-1);
        assertEquals(5, MainCanvas.cursor);
        Emulator.key(-6);
        try {
            // quitApp clears the MIDlet it ended, so a second call fails.
            GameMIDlet.quitApp();
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
