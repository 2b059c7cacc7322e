/*
 * Plays the game's opening from the main menu: a new adventure lands in room 31 with a four-line
 * tutorial dialogue, after which the practice monster appears. Emulator.newAdventure and practice
 * bring each test to a known point; the tests then check her movement limits, both sides' damage
 * and the level-up, her defeat opening the menu form on page 1, and the monster's defeat leading
 * through a dialogue into room 0. Every test starts a new adventure, which overwrites what earlier
 * tests left in the static fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Title, main menu, a new adventure through the tutorial into the village.
 */
public class OpeningTest extends Emulator {
    @Test
    public void newAdventureWalksInAndPlaysTheFirstPart() {
        // A stale value is set first so the assertion below shows a new adventure resets
        // counters[4] to 1.
        GameData.counters[4] = 7;
        Emulator.newAdventure();
        assertEquals(31, MainCanvas.room);
        assertEquals(1, GameData.counters[4]);
        assertEquals(GameData.counters[5], MainCanvas.player.health);
        assertTrue(MainCanvas.player.posX >= 480);
        assertEquals(Enemy.STATE_IDLE, MainCanvas.player.state);
        assertEquals(-1, MainCanvas.pendingAction);
        assertEquals(4, MainCanvas.dialogLength);
        assertEquals(StoryText.dialogues[3][0][0][0], MainCanvas.speaker);
        // Each fire press moves dialogIndex on by one; the press at index 3 closes the dialogue.
        for (int i = 1; i < 4; i++) {
            Emulator.key(Canvas.KEY_NUM5);
            assertEquals(i, MainCanvas.dialogIndex);
        }
        Emulator.key(Canvas.KEY_NUM5);
        assertEquals(0, MainCanvas.dialogLength);
        assertEquals(Enemy.STATE_PAUSE, MainCanvas.player.state);
        // Closing the dialogue pauses her and puts the type-24 entity into STATE_TRANSFORM; 30
        // frames later a type-4 monster with variant 1 has replaced it and she is free to move.
        assertEquals(Enemy.STATE_TRANSFORM, Emulator.find(24).state);
        Emulator.frames(30);
        Enemy monster = Emulator.find(4);
        assertNotNull(monster);
        assertNull(Emulator.find(24));
        assertEquals(Enemy.STATE_NONE, MainCanvas.player.state);
        assertEquals(1, monster.variant);
    }

    @Test
    public void sheMovesWithinTheRoomsBounds() {
        Enemy monster = Emulator.practice();
        // Moved to x 600 and idled so it stays out of her way while she walks.
        monster.posX = 600;
        monster.state = Enemy.STATE_IDLE;
        // 200 frames of key -3 and 40 of key 2 are long enough to reach the edges, so her position
        // must equal room 31's bounds exactly, and moving up leaves facing at 0.
        Emulator.hold(-3, 200);
        assertEquals(GameData.levelBounds[31][2], MainCanvas.player.posX);
        Emulator.hold(Canvas.KEY_NUM2, 40);
        assertEquals(GameData.levelBounds[31][0], MainCanvas.player.posY);
        assertEquals(0, MainCanvas.player.facing);
    }

    @Test
    public void theFightHurtsBothSidesAndTheLevelUpLeavesHerTargetable() {
        Enemy monster = Emulator.practice();
        MainCanvas.player.posX = 300;
        MainCanvas.player.posY = 100;
        MainCanvas.player.facing = 1;
        // Ten to her right on the same row, in front of her since facing is 1.
        monster.posX = 310;
        monster.posY = 100;
        Emulator.hold(Canvas.KEY_NUM5, 7);
        // One hit from seven held frames leaves the practice monster at 20, knocked back, with its
        // bar shown and a DamageNumber of signCode 13 as the newest effect.
        assertEquals(20, monster.health);
        assertEquals(Enemy.STATE_KNOCKBACK, monster.state);
        assertEquals(1, monster.showBar);
        assertEquals(13, ((DamageNumber) MainCanvas.effects.lastElement()).signCode);
        // Fire stays held for up to 300 frames until the monster turns into type 15.
        canvas.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 300 && monster.type != 15; i++) {
            canvas.step();
        }
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertEquals(15, monster.type);
        // The defeat raises counters[4] from 1 to 2, pays 5 coins, refills her health and sets
        // dead, which clears within 18 frames.
        assertEquals(2, GameData.counters[4]);
        assertEquals(5, MainCanvas.player.coins);
        assertEquals(MainCanvas.player.maxHealth, MainCanvas.player.health);
        assertTrue(MainCanvas.player.dead);
        Emulator.frames(18);
        assertFalse(MainCanvas.player.dead);
    }

    @Test
    public void theMonsterHitsHerAndHerDefeatOpensTheForm() throws Exception {
        Enemy monster = Emulator.practice();
        MainCanvas.player.health = 1;
        monster.posX = MainCanvas.player.posX + 40;
        monster.posY = MainCanvas.player.posY;
        // Health 1 and an alerted monster 40 to her right make its first landed hit defeat her
        // within 300 frames.
        monster.state = Enemy.STATE_ALERT;
        for (int i = 0; i < 300 && MainCanvas.player.state != Enemy.STATE_DEFEATED; i++) {
            canvas.step();
        }
        assertEquals(Enemy.STATE_DEFEATED, MainCanvas.player.state);
        // Ten frames after the defeat the menu form must be current on page 1; showing elsewhere
        // afterwards takes it off screen.
        Emulator.frames(10);
        assertTrue(Emulator.shows(canvas.form));
        assertEquals(1, canvas.page);
        Emulator.show(Emulator.elsewhere);
    }

    @Test
    public void theDefeatEndsTheTutorialInTheVillage() {
        Enemy monster = Emulator.practice();
        monster.health = 1;
        MainCanvas.player.posX = monster.posX - 10;
        MainCanvas.player.posY = monster.posY;
        MainCanvas.player.facing = 1;
        Emulator.hold(Canvas.KEY_NUM5, 7);
        // The flag is set as soon as this defeat happens.
        assertEquals(1, GameData.flagTable[4][0]);
        for (int i = 0; i < 100 && MainCanvas.dialogLength == 0; i++) {
            canvas.step();
        }
        // The dialogue that follows starts at index 4, and four presses of key -6 bring her to
        // STATE_CHANGE_LEVEL.
        assertEquals(4, MainCanvas.dialogIndex);
        for (int i = 0; i < 4; i++) {
            Emulator.key(-6);
        }
        assertEquals(Enemy.STATE_CHANGE_LEVEL, MainCanvas.player.state);
        // Waits for room 0, then 20 more frames so loading ends and the intro line is showing.
        for (int i = 0; i < 200 && MainCanvas.room != 0; i++) {
            canvas.step();
        }
        Emulator.frames(20);
        assertEquals(MainCanvas.STATE_PLAY, MainCanvas.state);
        assertEquals(0, MainCanvas.room);
        assertEquals(StoryText.introLines[0], MainCanvas.speaker);
        assertEquals(1, MainCanvas.dialogLength);
        assertEquals(21, ((Enemy) MainCanvas.entities.elementAt(1)).type);
    }
}
