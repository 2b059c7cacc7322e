/*
 * Drives MainCanvas's menu form and save slots through its own Command objects rather than the
 * emulated screen. take selects a row of canvas.choice and fires a command on the form, which is
 * how each test picks a weapon or a slot. Saves go through save(n), saveCommand or the settings
 * page, and are read back through load, readSlot and the slot labels; one test alters a stored
 * record to see it read as empty. Tests that leave the form up finish by showing
 * Emulator.elsewhere.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The menu form's pages and the progress slots.
 */
public class ProgressTest extends Emulator {
    static void take(int slot, javax.microedition.lcdui.Command command) {
        // Selecting with true in a single-choice group deselects the rest; commandAction is then
        // called as if the command had been chosen on the form.
        canvas.choice.setSelectedIndex(slot, true);
        canvas.commandAction(command, canvas.form);
    }

    @Test
    public void leftSoftOpensTheGamePageWhereShePicksHerWeapon() throws Exception {
        Emulator.room(0, 300, 100);
        // With gear[5] owned, row 0 lists it with count 1, and OK on row 1 sets counters[9] to 5.
        MainCanvas.gear[5] = 1;
        Emulator.key(-6);
        assertTrue(Emulator.shows(canvas.form));
        assertEquals(MainCanvas.PAGE_GAME, canvas.page);
        assertEquals("木剑 x1", canvas.choice.getString(0));
        take(1, canvas.okCommand);
        assertEquals(5, GameData.counters[9]);
        assertTrue(Emulator.shows(canvas));
        assertEquals(MainCanvas.STATE_PLAY, MainCanvas.state);
        Emulator.show(Emulator.elsewhere);
    }

    @Test
    public void aSavedSlotContinuesWhereSheWas() throws Exception {
        Emulator.room(3, 200, 90);
        MainCanvas.items[2] = 4;
        MainCanvas.player.coins = 77;
        GameData.counters[4] = 3;
        // Setting the page and calling updateMenu builds the form's content without opening it
        // through a key.
        canvas.page = MainCanvas.PAGE_GAME;
        canvas.pageStep = 0;
        canvas.updateMenu();
        // saveCommand is issued before and after OK on row 1; the second time, row 1 is labelled
        // with level 3 while row 0 still has no data.
        canvas.commandAction(canvas.saveCommand, canvas.form);
        take(1, canvas.okCommand);
        canvas.commandAction(canvas.saveCommand, canvas.form);
        assertEquals("进度二 Lv3", canvas.choice.getString(1));
        assertEquals("进度一 无资料", canvas.choice.getString(0));

        Emulator.newAdventure();
        canvas.page = 1;
        canvas.updateMenu();
        // Row 0 holds no save, so OK on it leaves her in room 31.
        take(0, canvas.okCommand);
        assertEquals(31, MainCanvas.room);
        // Row 1 enters the loading state, and 12 frames later every saved value is back along with
        // a freshly spawned room of 1 + spawnTable[3].length entities.
        take(1, canvas.okCommand);
        assertEquals(MainCanvas.STATE_LOADING, MainCanvas.state);
        Emulator.frames(12);
        assertEquals(MainCanvas.STATE_PLAY, MainCanvas.state);
        assertEquals(3, MainCanvas.room);
        assertEquals(200, MainCanvas.player.posX);
        assertEquals(90, MainCanvas.player.posY);
        assertEquals(4, MainCanvas.items[2]);
        assertEquals(77, MainCanvas.player.coins);
        assertEquals(3, GameData.counters[4]);
        assertEquals(1 + GameData.spawnTable[3].length, MainCanvas.entities.size());
        Emulator.show(Emulator.elsewhere);
    }

    @Test
    public void aDamagedRecordReadsAsEmptyAndSettingsEraseASlot() throws Exception {
        Emulator.room(0, 300, 100);
        assertTrue(MainCanvas.save(2));
        // Slot 2 is kept as record 1 of the store named save2.
        RecordStore store = RecordStore.openRecordStore("save2", false);
        byte[] data = store.getRecord(1);
        // Flipping one bit at byte 30 makes readSlot return null and load fail, so a damaged
        // record counts as an empty slot.
        data[30] ^= 1;
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        assertNull(MainCanvas.readSlot(2));
        assertFalse(MainCanvas.load(2));

        assertTrue(MainCanvas.save(0));
        // select(4) opens the settings page, where OK on row 0 erases slot one.
        canvas.select(4);
        take(0, canvas.okCommand);
        assertEquals("进度一 无资料", canvas.choice.getString(0));
        assertNull(MainCanvas.readSlot(0));
    }

    @Test
    public void helpAndAboutShowTheirTextAndBackReturnsToTheMenu() throws Exception {
        canvas.select(2);
        assertTrue(Emulator.shows(canvas.form));
        assertEquals(StoryText.dialogues[3][0][5][1], ((StringItem) canvas.form.get(1)).getText());
        canvas.select(3);
        // The about text is VERSION after a three-character prefix.
        assertEquals(MainCanvas.VERSION, ((StringItem) canvas.form.get(1)).getText().substring(3));
        // Back returns to the menu with the cursor on 3, the page last opened.
        canvas.commandAction(canvas.backCommand, canvas.form);
        assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
        assertEquals(3, MainCanvas.cursor);
        assertTrue(Emulator.shows(canvas));
        Emulator.show(Emulator.elsewhere);
    }
}
