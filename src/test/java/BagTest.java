/*
 * Exercises item drops, the consumable keys 7 and 9, and gear effects by stepping the game frame
 * by frame through Emulator's helpers. rareDrop is the shared setup: it loads room 3, cuts the
 * target's health to 1, swings at it, moves her away and waits until the monster sits in
 * STATE_DROP with actionId 3. Each test then reads and writes the static state on MainCanvas and
 * GameData directly, so its assertions depend on the exact frame counts used to reach them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Drops and the bag, keys 7 and 9, equipment effects.
 */
public class BagTest extends Emulator {
    /**
     * Defeats the forest's rare monster (drop chance 100, value 700) and plays until its drop waits.
     */
    static Enemy rareDrop() {
        Emulator.room(3, 60, 60);
        // find returns the first entity of type 4 in entity order, or null if room 3 spawned none,
        // in which case the next line throws.
        Enemy rare = Emulator.find(4);
        // Health 1 means the first landed hit defeats it, so seven held frames of fire are enough.
        rare.health = 1;
        // Ten to its left with facing 1 puts the monster in front of her swing.
        MainCanvas.player.posX = rare.posX - 10;
        MainCanvas.player.posY = rare.posY;
        MainCanvas.player.facing = 1;
        Emulator.hold(Canvas.KEY_NUM5, 7);
        // Moving her 30 up after the swing keeps her off the drop, so the loop below cannot
        // collect it before the test looks at it.
        MainCanvas.player.posY -= 30;
        // Waits at most 100 frames for both conditions; if they never hold, rare is still returned
        // and the caller's assertions fail instead.
        for (int i = 0; i < 100 && (rare.state != Enemy.STATE_DROP || rare.actionId != 3); i++) {
            canvas.step();
        }
        return rare;
    }

    @Test
    public void walkingOntoADropTakesItsCoinsAndItems() {
        Enemy drop = rareDrop();
        int coins = MainCanvas.player.coins;
        // gear is cloned so the counts before the pickup can be compared with the counts after.
        int[] gear = (int[]) MainCanvas.gear.clone();
        MainCanvas.player.posY = drop.posY;
        MainCanvas.player.posX = drop.posX;
        Emulator.frames(1);
        // Each pickup is an int[][]: the assertions read row 0 as a gear part (count 1, slot
        // row0[0] - 1 in row0[2]), row 1 as an item (row1[1] = -1, slot in row1[2]) and row2[0] as
        // coins, 350 from a drop of value 700.
        int[][] reward = (int[][]) MainCanvas.pickups.elementAt(0);
        assertEquals(1, reward[0][1]);
        assertEquals(reward[0][0] - 1, reward[0][2]);
        assertEquals(-1, reward[1][1]);
        assertEquals(350, reward[2][0]);
        assertEquals(coins + 350, MainCanvas.player.coins);
        assertEquals(gear[reward[0][2]] + 1, MainCanvas.gear[reward[0][2]]);
        assertEquals(1, MainCanvas.items[reward[1][2]]);
        // After 31 more frames the pickup list is empty and no type-15 entity remains; type 15 is
        // what a defeated monster turns into in the other tests.
        Emulator.frames(31);
        assertEquals(0, MainCanvas.pickups.size());
        assertNull(Emulator.find(15));
    }

    @Test
    public void aFullSlotRefusesTheDropAndShowsTheHint() {
        Enemy drop = rareDrop();
        // Every gear slot set to 9 makes the gear part unacceptable.
        for (int i = 0; i < MainCanvas.gear.length; i++) {
            MainCanvas.gear[i] = 9;
        }
        MainCanvas.player.posY = drop.posY;
        MainCanvas.player.posX = drop.posX;
        Emulator.frames(1);
        // Checked after exactly one frame, so the expected timer of 34 depends on that count.
        assertEquals(1, MainCanvas.hintIndex);
        assertEquals(34, MainCanvas.hintTimer);
        // The item slot the drop would have filled is still 0, so a refused gear part keeps the
        // item back too.
        assertEquals(0, MainCanvas.items[((int[][]) MainCanvas.pickups.elementAt(0))[1][2]]);
    }

    @Test
    public void key7RestoresHealthUpToHerMaximumAndAnEmptySlotDoesNothing() {
        Emulator.room(0, 300, 100);
        // Two healing items; the assertion after the first key 7 shows slot 1 is used first.
        MainCanvas.items[1] = 1;
        MainCanvas.items[4] = 1;
        // Starting 50 below the maximum: the first use restores 30, to max - 20, and the second
        // would pass the maximum and is capped at maxHealth.
        MainCanvas.player.health = MainCanvas.player.maxHealth - 50;
        Emulator.key(Canvas.KEY_NUM7);
        assertEquals(MainCanvas.player.maxHealth - 20, MainCanvas.player.health);
        assertEquals(0, MainCanvas.items[1]);
        Emulator.key(Canvas.KEY_NUM7);
        assertEquals(MainCanvas.player.maxHealth, MainCanvas.player.health);
        // Both slots are now empty, so key 7 leaves health at 10.
        MainCanvas.player.health = 10;
        Emulator.key(Canvas.KEY_NUM7);
        assertEquals(10, MainCanvas.player.health);
    }

    @Test
    public void key9CastsAtTheNearestMonsterAndHurtsItNotHer() {
        Emulator.room(3, 60, 60);
        // Entity counts elsewhere are 1 plus the room's spawn table, so index 1 is room 3's first
        // spawned monster.
        Enemy slime = (Enemy) MainCanvas.entities.elementAt(1);
        // Idle with idleCounter 0 keeps it in place while the cast is aimed.
        slime.state = Enemy.STATE_IDLE;
        slime.idleCounter = 0;
        MainCanvas.player.posX = slime.posX - 10;
        MainCanvas.player.posY = slime.posY;
        MainCanvas.items[8] = 1;
        int health = MainCanvas.player.health;
        // With items[8] set, key 9 starts a cast, copies the nearest monster's position into
        // aimX/aimY and uses the item up.
        Emulator.key(Canvas.KEY_NUM9);
        assertEquals(Enemy.STATE_CAST, MainCanvas.player.state);
        assertEquals(slime.posX, MainCanvas.aimX);
        assertEquals(slime.posY, MainCanvas.aimY);
        assertEquals(0, MainCanvas.items[8]);
        Emulator.frames(30);
        // Worked bound: if counters[2] were 1, the slime must be at 40 - 31 = 9 or lower after 30
        // frames; her own health must not change.
        assertTrue(slime.health <= 40 - (30 + 2 * GameData.counters[2] - 1));
        assertEquals(health, MainCanvas.player.health);
        // With items[8] spent, key 9 starts no cast and her state stays STATE_NONE.
        Emulator.key(Canvas.KEY_NUM9);
        assertEquals(Enemy.STATE_NONE, MainCanvas.player.state);
    }

    @Test
    public void aWeaponsEffectAttachesToMonstersAndArmourWardsOffItsSubtype() {
        Emulator.room(3, 60, 60);
        // counters[9] holds the weapon; ProgressTest shows choosing row 1 on the game page sets it
        // to 5.
        GameData.counters[9] = 5;
        Enemy slime = (Enemy) MainCanvas.entities.elementAt(1);
        // Fire is held through the whole loop, and each frame resets the slime to 40 health and
        // her beside it, so hits keep landing without a defeat until an effect attaches as
        // slime.owner.
        canvas.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 2000 && slime.owner == null; i++) {
            slime.health = 40;
            MainCanvas.player.posX = slime.posX - 10;
            MainCanvas.player.posY = slime.posY;
            MainCanvas.player.facing = 1;
            canvas.step();
        }
        canvas.keyReleased(Canvas.KEY_NUM5);
        // The attached effect has subType 3 and points back to the slime through its own owner
        // field.
        assertEquals(3, slime.owner.subType);
        assertSame(slime, slime.owner.owner);

        // With counters[10] at 8, the type-3 monster, whose hits poison in WorldTest, attacks her
        // for 2000 frames with health reset to 1000 each frame, and her linkType must never become
        // 3.
        GameData.counters[10] = 8;
        Enemy monster = Emulator.find(3);
        int hits = 0;
        for (int i = 0; i < 2000; i++) {
            MainCanvas.player.health = 1000;
            MainCanvas.player.posX = monster.posX - 10;
            MainCanvas.player.posY = monster.posY;
            canvas.step();
            hits += MainCanvas.player.health < 1000 ? 1 : 0;
            assertFalse(MainCanvas.player.linkType == 3);
        }
        // More than 20 hits show the monster did reach her, so the missing link is not from a lack
        // of contact.
        assertTrue(hits > 20);
    }
}
