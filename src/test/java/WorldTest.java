/*
 * Checks the world: exits linking rooms 0, 2 and 3 with the camera following, the door into room
 * 1, villagers' talk and idle states, the yes/no question, and the forest's caster, poisoning
 * monster and rare monster. Each test starts from Emulator.room, then moves her by keys or by
 * writing posX/posY and steps frames until a condition holds. Entities are reached by index into
 * MainCanvas.entities or by type through find, so the tests depend on each room's spawn order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Exits and the camera, the door, villagers and Peach's question, the forest.
 */
public class WorldTest extends Emulator {
    @Test
    public void exitsLinkTheRoomsAndTheCameraFollowsHer() {
        Emulator.room(0, 650, 100);
        // From x 650 in room 0, walking right enters room 2 at x 30 with cameraTile[1][0] at 5.
        Emulator.walkInto(Canvas.KEY_NUM6, 2);
        assertEquals(30, MainCanvas.player.posX);
        assertEquals(5, MainCanvas.cameraTile[1][0]);
        Emulator.hold(Canvas.KEY_NUM6, 60);
        // The camera offset is 48 per unit of cameraTile[0][0] plus 16 per unit of
        // cameraTile[0][1]; for example 2 and 1 give 112, and screenX must be posX minus that and
        // stay at or under 156.
        int cam = MainCanvas.cameraTile[0][0] * 48 + MainCanvas.cameraTile[0][1] * 16;
        assertTrue(cam > 0);
        MainCanvas.player.updateScreenPosition();
        assertEquals(MainCanvas.player.posX - cam, MainCanvas.player.screenX);
        assertTrue(MainCanvas.player.screenX <= 156);
        Emulator.walkInto(Canvas.KEY_NUM6, 3);
        assertEquals(30, MainCanvas.player.posX);
        // Walking back left enters room 2 at x 440 with cameraTile[0][0] at 5, then room 0 at x
        // 690.
        Emulator.walkInto(Canvas.KEY_NUM4, 2);
        assertEquals(440, MainCanvas.player.posX);
        assertEquals(5, MainCanvas.cameraTile[0][0]);
        Emulator.walkInto(Canvas.KEY_NUM4, 0);
        assertEquals(690, MainCanvas.player.posX);
    }

    @Test
    public void theDoorOpensUnderHerAndLeadsIntoTheHouseAndBack() {
        Emulator.room(0, 200, 44);
        // At y 44 in room 0, slotHits[0] reaches 8 within 10 frames; three frames of key 8 move
        // her off and it falls back to 0.
        Emulator.frames(10);
        assertEquals(8, MainCanvas.slotHits[0]);
        Emulator.hold(Canvas.KEY_NUM8, 3);
        Emulator.frames(10);
        assertEquals(0, MainCanvas.slotHits[0]);
        // Key 2 walks her into room 1 at x 30; returning left puts her at (200, 46), two below
        // where she started.
        Emulator.walkInto(Canvas.KEY_NUM2, 1);
        assertEquals(30, MainCanvas.player.posX);
        assertEquals(1 + GameData.spawnTable[1].length, MainCanvas.entities.size());
        Emulator.walkInto(Canvas.KEY_NUM4, 0);
        assertEquals(200, MainCanvas.player.posX);
        assertEquals(46, MainCanvas.player.posY);
    }

    @Test
    public void fireNextToAVillagerPlaysItsTalkAndElsewhereSwings() {
        Emulator.room(0, 400, 60);
        Enemy villager = (Enemy) MainCanvas.entities.elementAt(2);
        boolean extraIdle = false;
        // Over 600 frames the villager must at some point enter STATE_GUARD or STATE_SKILL.
        for (int i = 0; i < 600; i++) {
            canvas.step();
            extraIdle |= villager.state == Enemy.STATE_GUARD || villager.state == Enemy.STATE_SKILL;
        }
        assertTrue(extraIdle);
        MainCanvas.player.posX = villager.posX + 20;
        MainCanvas.player.posY = villager.posY - 10;
        // Fire within 20 right and 10 up of the villager loads dialogues[0][variant] as the
        // dialogue table; one key -5 per line closes it.
        Emulator.key(Canvas.KEY_NUM5);
        assertSame(StoryText.dialogues[0][villager.variant], GameData.dialogTable);
        assertEquals(GameData.dialogTable.length, MainCanvas.dialogLength);
        for (int i = 0; i < GameData.dialogTable.length; i++) {
            Emulator.key(-5);
        }
        assertEquals(0, MainCanvas.dialogLength);
        assertEquals(Enemy.STATE_NONE, MainCanvas.player.state);
        // At the top bound away from anyone, fire held for one frame makes her strike instead of
        // talk.
        MainCanvas.player.posX = 400;
        MainCanvas.player.posY = GameData.levelBounds[0][0];
        canvas.keyPressed(Canvas.KEY_NUM5);
        Emulator.frames(1);
        assertEquals(Enemy.STATE_STRIKE, MainCanvas.player.state);
    }

    @Test
    public void peachsQuestionTakesTheFirstItemOnYesAndNothingOnNo() {
        Emulator.room(0, 400, 60);
        MainCanvas.items[3] = 2;
        MainCanvas.items[9] = 1;
        Enemy peach = (Enemy) MainCanvas.entities.elementAt(4);
        MainCanvas.player.posX = peach.posX;
        MainCanvas.player.posY = peach.posY;
        Emulator.key(Canvas.KEY_NUM5);
        assertEquals(StoryText.question, MainCanvas.question);
        // Key -7 answers no and leaves items[3] at 2; two fire presses open the question again and
        // answer yes, taking one from items[3], the lower of the two filled slots, and leaving
        // items[9].
        Emulator.key(-7);
        assertEquals(0, MainCanvas.dialogLength);
        assertEquals(2, MainCanvas.items[3]);
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.key(Canvas.KEY_NUM5);
        assertEquals(0, MainCanvas.dialogLength);
        assertEquals(1, MainCanvas.items[3]);
        assertEquals(1, MainCanvas.items[9]);
    }

    @Test
    public void theForestsCasterShootsHer() {
        Emulator.room(3, 60, 60);
        Enemy caster = Emulator.find(2);
        MainCanvas.player.posX = caster.posX - 60;
        MainCanvas.player.posY = caster.posY;
        // Facing 0 with her 60 to its left; each frame re-alerts it and clears triggered until it
        // casts, for up to 50 frames.
        caster.facing = 0;
        for (int i = 0; i < 50 && caster.state != Enemy.STATE_CAST; i++) {
            caster.state = Enemy.STATE_ALERT;
            caster.triggered = 0;
            canvas.step();
        }
        assertEquals(Enemy.STATE_CAST, caster.state);
        for (int i = 0; i < 30 && Emulator.find(5) == null; i++) {
            canvas.step();
        }
        // The bolt is type 5 with fromPlayer 0 and starts left of the caster; its hit costs her
        // exactly 10 when she is knocked back.
        Enemy bolt = Emulator.find(5);
        assertEquals(0, bolt.fromPlayer);
        assertTrue(bolt.posX < caster.posX);
        int health = MainCanvas.player.health;
        for (int i = 0; i < 40 && MainCanvas.player.state != Enemy.STATE_KNOCKBACK; i++) {
            canvas.step();
        }
        assertEquals(health - 10, MainCanvas.player.health);
    }

    @Test
    public void aForestMonstersHitPoisonsHerUntilItExpires() {
        Emulator.room(3, 60, 60);
        Enemy monster = Emulator.find(3);
        // Health held at 1000 means repeated hits never defeat her while she waits up to 3000
        // frames for an effect to attach as player.owner.
        for (int i = 0; i < 3000 && MainCanvas.player.owner == null; i++) {
            MainCanvas.player.health = 1000;
            MainCanvas.player.posX = monster.posX - 10;
            MainCanvas.player.posY = monster.posY;
            canvas.step();
        }
        Enemy effect = MainCanvas.player.owner;
        assertEquals(14, effect.type);
        assertEquals(3, effect.subType);
        // Every entity with summoned at 0 is moved 400 right and idled, so further damage comes
        // only from the poison; entities with summoned set stay put.
        for (int i = 1; i < MainCanvas.entities.size(); i++) {
            Enemy e = (Enemy) MainCanvas.entities.elementAt(i);
            if (e.summoned == 0) {
                e.posX += 400;
                e.state = Enemy.STATE_IDLE;
            }
        }
        int health = MainCanvas.player.health;
        // The poison takes 20 over 16 frames; after 50 more, linkType is -1 and no type-14 effect
        // remains.
        Emulator.frames(16);
        assertEquals(health - 20, MainCanvas.player.health);
        Emulator.frames(50);
        assertEquals(-1, MainCanvas.player.linkType);
        assertNull(Emulator.find(14));
    }

    @Test
    public void theRareMonstersDefeatUnlocksItsType() {
        Emulator.room(3, 60, 60);
        Enemy rare = Emulator.find(4);
        // The rare monster has groupId 1 and flagTable[4][0] starts at 0; defeating it turns it
        // into type 15 and sets the same flag the practice monster sets in OpeningTest.
        assertEquals(1, rare.groupId);
        assertEquals(0, GameData.flagTable[4][0]);
        rare.health = 1;
        MainCanvas.player.posX = rare.posX - 10;
        MainCanvas.player.posY = rare.posY;
        MainCanvas.player.facing = 1;
        Emulator.hold(Canvas.KEY_NUM5, 7);
        assertEquals(15, rare.type);
        assertEquals(1, GameData.flagTable[4][0]);
    }
}
