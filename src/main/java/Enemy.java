/*
 * Drives every unit in MainCanvas.entities through a per-tick state machine in updateAI: type 0
 * units (which the code pairs with MainCanvas.player), enemies, cast projectiles, type-14 link
 * effects and item drops. Base stats come from GameData.unitStats and behaviour limits from
 * GameData.unitAi, both indexed [type][variant], while actionTable maps action kinds to animation
 * ids and attackTable describes each cast. updateAI runs one state step and then advances timer;
 * melee strikes, projectiles and pickups call checkInteraction, which applies damage, death,
 * rewards through rewardKill, and link effects to other entities. Each entity's index is kept
 * equal to its list position by removeFromList, and MainCanvas.currentEntity is a shared scratch
 * slot that many methods overwrite. updateScreenPosition must run before the draw methods, because
 * it computes the bar positions and widths they read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One class serves every kind of entity, so many fields only matter in some states:
 * attackX/attackY only for projectiles, subType/savedTimer only for link effects, and dropValue
 * only for drops.
 */
public class Enemy {
    /**
     * Pixels per move, copied from unitStats column 4. Cast projectiles overwrite it with
     * attackTable column 11, and PROJECTILE adds it to posX each tick.
     */
    int stepSize;
    /**
     * Added to every wander step. Link subtype 2 makes it negative to slow the unit, and the link
     * resets it to 0 when it expires.
     */
    int moveBias;
    int posX;
    int posY;
    /**
     * Animation id, taken from column 1 of an actionTable row for this type. Scripted code also
     * sets literal ids, such as 6/7 for vertical walking and 8 for level-up.
     */
    int actionId;
    /**
     * Row into unitStats, unitAi and actionTable. 0 selects the first branch of updateAI. A killed
     * non-type-0 unit is switched to 15 while it plays its death.
     */
    int type;
    /**
     * Keeps the type given at construction, so STATE_DYING can still read the drop chance and drop
     * value after type has become 15.
     */
    int spawnType;
    int screenX;
    /**
     * 1 when the sprite must be mirrored, because moveDir - 2 differs from the default facing in
     * unitStats column 5. For kind-0 projectiles it also picks the side of attackX the hit box
     * extends to.
     */
    int turnFlag;
    /**
     * Ticks spent in the current state. updateAI increments it at the end of each call, and most
     * transitions reset it to 0.
     */
    int timer;
    int health;
    int coins;
    int attackPower;
    int defense;
    int attackRange;
    /**
     * 0 moves up (posY decreases), 1 down, 2 left (posX decreases), 3 right, as wander applies
     * them.
     */
    int moveDir;
    int state;
    /**
     * STATE_HOLD here makes the next knockback end in HOLD instead of the usual state. Link
     * subtypes 1 and 4 set it, and link expiry writes -10.
     */
    int nextState;
    /**
     * 0 when facing left (moveDir 2), 1 when facing right. Knockback pushes a unit the opposite
     * way: facing 0 moves posX up.
     */
    int facing;
    /**
     * Half-width of the box around prevX/prevY that wander stays in. moveRangeY does the same for
     * the vertical axis.
     */
    int moveRangeX;
    int moveRangeY;
    /**
     * Anchor of the wander box. ALERT resets it to the current position when it gives up chasing,
     * so each new walk is centred where the chase ended.
     */
    int prevX;
    int prevY;
    /**
     * Counts ticks toward idleLimit, which is rolled in 35..54. When the count passes the limit,
     * idle animations are switched.
     */
    int idleCounter;
    int idleLimit;
    /**
     * Experience collected toward StoryText.levelExp[counters[4]]. rewardKill subtracts the
     * threshold and then clears it.
     */
    int rewardProgress;
    int levelThreshold;
    /**
     * Ticks of wandering in STATE_REST before the unit returns to ALERT. It is set from unitAi
     * column 15 after a landed strike, and to twice that after a cast.
     */
    int cooldown;
    int barWidth;
    int attackBarWidth;
    int barX;
    int barY;
    int maxHealth;
    /**
     * Stays 0 until the unit is first hit. drawHealthBar draws nothing while it is 0.
     */
    byte showBar;
    /**
     * Set when a melee strike connects. After the strike, the unit then rests (REST) instead of
     * attacking again at once (ALERT).
     */
    boolean engaged;
    /**
     * Must equal this entity's position in MainCanvas.entities, because removeFromList removes by
     * it. Creators pass entities.size() just before addElement so the two match.
     */
    int index;
    boolean dead;
    /**
     * Nonzero for projectiles, link effects and drops. Such entities can't be hit by melee or
     * projectiles, and get no bars.
     */
    byte summoned;
    /**
     * Row of attackTable for the current cast or projectile, -1 when none. updateBarPosition only
     * computes the cast bar when it is 0 or more.
     */
    int attackId;
    /**
     * 1 for projectiles cast by a type 0 unit. Those hit non-type-0 entities, add counters[2] << 1
     * damage, and credit kills to MainCanvas.player.
     */
    byte fromPlayer;
    /**
     * Hit-box centre of a projectile. It moves together with posX by stepSize each tick.
     */
    int attackX;
    int attackY;
    /**
     * Set once the cast chance has been rolled in ALERT, so the roll happens only once until a
     * cast or knockback resets it.
     */
    byte triggered;
    /**
     * Link effect kind 1..4. Kind 2 slows the owner, 3 and 4 damage it over time, and kinds 1 and
     * 4 put the owner into HOLD after knockback.
     */
    int subType;
    /**
     * Two-way link. A link effect points at the unit it sits on, and that unit points back at the
     * effect, so either side can end or refresh the other.
     */
    Enemy owner;
    /**
     * Lifetime of a link effect in ticks (48 when created). Setting an effect's timer to its
     * savedTimer makes it expire on its next update.
     */
    int savedTimer;
    /**
     * Subtype of the link effect now on this unit, compared before a new one is applied so that an
     * equal one is refreshed instead of stacked. Expiry sets it to -1.
     */
    int linkType;
    int variant;
    /**
     * Nonzero makes this unit's death call MainCanvas.unlockSlot. It is cleared on death so the
     * unlock can't run twice.
     */
    int groupId;
    /**
     * unitAi column 17 of the dead unit times 10. pickRewardId uses it as the threshold for which
     * items qualify, and half of it becomes the coin reward.
     */
    int dropValue;
    /**
     * Compared with posX in the type 0 ALERT script of room 31. It is set to 480 when that room's
     * entry walk ends.
     */
    int waitTimer = 0;
    int yOffset = 0;
    /**
     * Values are used as states and also as action kinds. setActionByType matches actionTable
     * column 0 against a state, and updateAI looks up kinds 2, 3, 4 and 5 for the walk, strike,
     * knockback and cast animations.
     */
    public static final byte STATE_NONE = -1;
    public static final byte STATE_ALERT = 1;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 2;
    public static final byte STATE_STRIKE = 3;
    public static final byte STATE_KNOCKBACK = 4;
    public static final byte STATE_STUN = 5;
    public static final byte STATE_HURT = 6;
    public static final byte STATE_ATTACK = 7;
    public static final byte STATE_SPAWN = 8;
    public static final byte STATE_TRANSFORM = 9;
    public static final byte STATE_SHOOT = 10;
    public static final byte STATE_GUARD = 11;
    public static final byte STATE_SKILL = 12;
    public static final byte STATE_SEEK = 13;
    public static final byte STATE_MOVE_TO_TARGET = 14;
    public static final byte STATE_DEFEATED = 15;
    public static final byte STATE_LEVEL_UP = 16;
    public static final byte STATE_DYING = 17;
    public static final byte STATE_REST = 18;
    public static final byte STATE_DROP = 19;
    public static final byte STATE_PROJECTILE = 20;
    public static final byte STATE_CAST = 21;
    public static final byte STATE_PAUSE = 22;
    public static final byte STATE_LINK = 23;
    public static final byte STATE_HOLD = 24;
    public static final byte STATE_CHANGE_LEVEL = 25;
    /**
     * {group, offset} of the cellTable record being used for a room change. Records are 17 ints
     * long, so offset is a multiple of 17.
     */
    public static int[] currentCell;
    /**
     * Screen used to show the menu after a type 0 defeat and to store picked-up items through
     * addSlot.
     */
    static MainCanvas menuScreen;
    /**
     * Set when a projectile that stops on impact hits, so the scan over targets ends after that
     * hit.
     */
    boolean hitLanded;

    /**
     * Fills stats from row unitStats[t][var]: column 0 health and max health, 1 coins, 2 attack
     * and range, 3 defense, 4 step, 5 start direction, 6 start state, 7 and 8 wander ranges. The
     * caller must pass idx equal to the entity's list position.
     */
    public Enemy(int t, int a, int x, int y, int idx, int group, int var) {
        attackId = -1;
        type = t;
        spawnType = t;
        actionId = a;
        moveBias = 0;
        posX = x;
        prevX = posX;
        posY = y;
        prevY = posY;
        turnFlag = 0;
        timer = 0;
        rewardProgress = 0;
        cooldown = 0;
        engaged = false;
        showBar = 0;
        index = idx;
        // Uses the level index counters[4] to read the experience needed. This is only meaningful
        // for the type 0 unit.
        levelThreshold = StoryText.levelExp[GameData.counters[4]];
        maxHealth = health = GameData.unitStats[t][var][0];
        coins = GameData.unitStats[t][var][1];
        attackRange = attackPower = GameData.unitStats[t][var][2];
        defense = GameData.unitStats[t][var][3];
        stepSize = GameData.unitStats[t][var][4];
        moveDir = GameData.unitStats[t][var][5];
        state = GameData.unitStats[t][var][6];
        moveRangeX = GameData.unitStats[t][var][7];
        moveRangeY = GameData.unitStats[t][var][8];

        // Math.abs of nextInt() % 20 lies in 0..19, so the first idle switch comes after 35 to 54
        // ticks.
        idleLimit = Math.abs(MainCanvas.random.nextInt() % 20) + 35;

        dead = false;
        if (t == 0) {
            // Type 0 reach comes from counters[2] rather than the table: counters[2] of 5 gives
            // attackRange 10. rewardKill adds 2 for each point counters[2] gains, keeping the same
            // scale.
            attackRange = GameData.counters[2] << 1;
        }
        summoned = 0;
        triggered = 0;
        groupId = group;
        variant = var;
    }

    /**
     * Moves at most step toward target and lands exactly on it when closer than step: posX 10,
     * target 13, step 2 gives 12 and then 13. A target equal to posX goes to the left branch,
     * which sets moveDir 2 and leaves posX unchanged.
     */
    public void moveTowardX(int target, int step) {
        // Non-type-0 units only move on even ticks, so they travel at half the speed given by
        // step.
        if (timer % 2 == 0 || type == 0) {
            if (target > posX) {
                moveDir = 3;
                if (target > posX + step) {
                    posX += step;
                } else {
                    posX = target;
                }
            } else {
                moveDir = 2;
                if (target < posX - step) {
                    posX -= step;
                } else {
                    posX = target;
                }
            }
            // unitStats column 5 holds the direction the sprite is drawn in (0 left, 1 right). A
            // move the other way sets turnFlag so the sprite is mirrored.
            if (moveDir - 2 != GameData.unitStats[type][variant][5]) {
                turnFlag = 1;
            } else {
                turnFlag = 0;
            }
        }
    }

    /**
     * Same rule as moveTowardX on the vertical axis, but moveDir, facing and turnFlag stay
     * unchanged.
     */
    public void moveTowardY(int target, int step) {
        if (timer % 2 == 0 || type == 0) {
            if (target > posY) {
                if (target > posY + step) {
                    posY += step;
                } else {
                    posY = target;
                }
            } else if (target < posY - step) {
                posY -= step;
            } else {
                posY = target;
            }
        }
    }

    public void updateAI() {
        // Type 0 runs its own script branch. Every other type uses the enemy switch below, which
        // is also the only branch that runs the idle-animation cycling.
        if (type == 0) {
            // Keeps MainCanvas.pendingAction at 3 while waitTimer is above posX. Once that no
            // longer holds in room 31, the unit returns to IDLE and the pending action is cleared.
            if (state == STATE_ALERT) {
                if (waitTimer > posX) {
                    MainCanvas.pendingAction = 3;
                } else if (MainCanvas.room == 31) {
                    state = STATE_IDLE;
                    waitTimer = 0;
                    actionId = 0;
                    MainCanvas.pendingAction = -1;
                }
            } else if (state == STATE_IDLE) {
                // Starts a dialog in room 31 only when none is running (dialogLength 0). If
                // flagTable[4][0] is not 1, entries 0 through length-5 are used; otherwise the
                // last four are. With 10 entries, that is index 0 up to 6, or index 6 up to 10.
                if (MainCanvas.room == 31 && MainCanvas.dialogLength == 0) {
                    if (GameData.flagTable[4][0] != 1) {
                        MainCanvas.dialogIndex = 0;
                        MainCanvas.dialogLength = GameData.dialogTable.length - 4;
                        MainCanvas.setDialog(GameData.dialogTable[MainCanvas.dialogIndex][0], null, GameData.dialogTable[MainCanvas.dialogIndex][1], 222);
                    } else {
                        MainCanvas.dialogIndex = GameData.dialogTable.length - 4;
                        MainCanvas.dialogLength = GameData.dialogTable.length;
                        MainCanvas.setDialog(GameData.dialogTable[MainCanvas.dialogIndex][0], null, GameData.dialogTable[MainCanvas.dialogIndex][1], 222);
                    }
                }
            } else if (state == STATE_CHANGE_LEVEL) {
                // After flagTable[4][0] becomes 1, cursor counts ticks. From the tick after it
                // passes 40, the game keeps requesting loading of the village.
                type = 0;
                if (GameData.flagTable[4][0] == 1) {
                    if (MainCanvas.cursor > 40) {
                        MainCanvas.nextState = MainCanvas.STATE_VILLAGE;
                        MainCanvas.state = MainCanvas.STATE_LOADING;
                        MainCanvas.progress = 0;
                    }
                    MainCanvas.cursor++;
                }
            } else if (state == STATE_HOLD) {
                // Holds the unit still until unitAi[0][0][15] ticks have passed. Row [0][0] is
                // used whatever the unit's variant.
                if (timer > GameData.unitAi[0][0][15]) {
                    state = STATE_NONE;
                }
            } else if (state == STATE_SEEK) {
                // Walks to the exit point of the current cellTable record (+0 x, +1 y). Offset +2
                // set to 0 means only x has to match; otherwise x is matched first and then y.
                boolean arrived = false;

                // Ends any link effect on this unit by setting its timer to its lifetime, so the
                // effect drops off before the room changes.
                if (owner != null) {
                    owner.timer = owner.savedTimer;
                }
                if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 2] == 0) {
                    if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1]] != posX) {
                        moveTowardX(GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1]], 1);
                    } else {
                        arrived = true;
                    }
                } else if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1]] != posX) {
                    if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1]] != posX) {
                        moveTowardX(GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1]], 1);
                    }
                } else if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 1] != posY) {
                    // Vertical walking uses animation 7 when moving down (y increasing) and 6 when
                    // moving up.
                    if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 1] > posY) {
                        actionId = 7;
                    } else {
                        actionId = 6;
                    }
                    moveTowardY(GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 1], 1);
                } else {
                    arrived = true;
                }
                // Arrival applies the record: +8 next game state, +10..+13 camera tiles, +16
                // camera x offset, +9 destination room, +14/+15 destination record. The unit is
                // then placed at that record's exit point.
                if (arrived) {
                    MainCanvas.nextState = (byte) GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 8];
                    MainCanvas.cameraTile[0][0] = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 10];
                    MainCanvas.cameraTile[0][1] = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 11];
                    MainCanvas.cameraTile[1][0] = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 12];
                    MainCanvas.cameraTile[1][1] = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 13];
                    MainCanvas.cameraOffsetX = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 16];
                    state = STATE_MOVE_TO_TARGET;
                    // lastRoom keeps the room being left, so the destination lookup below reads
                    // that room's record before room switches to the new one.
                    MainCanvas.lastRoom = MainCanvas.room;
                    // A negative destination room keeps the current room, so the destination
                    // record is then looked up in the same room.
                    if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 9] >= 0) {
                        MainCanvas.room = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 9];
                    }
                    // Copy of the old cell, because both halves of currentCell are overwritten
                    // while the old record is still being read.
                    int[] oldCell = new int[]{currentCell[0], currentCell[1]};
                    currentCell[0] = GameData.cellTable[MainCanvas.lastRoom][oldCell[0]][oldCell[1] + 14];
                    // Converts a record number into an int offset: record 2 starts at 34.
                    currentCell[1] = GameData.cellTable[MainCanvas.lastRoom][oldCell[0]][oldCell[1] + 15] * 17;
                    // Reads the new room's record at the new cell, so the unit appears on that
                    // door's exit point and MOVE_TO_TARGET walks it inward from there.
                    posX = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1]];
                    posY = GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 1];
                    MainCanvas.state = MainCanvas.STATE_LOADING;
                    MainCanvas.progress = 0;
                    // The entity list is cut down to the player alone, and needsRebuild is set so
                    // the new room's entities can be created after loading.
                    MainCanvas.entities.removeAllElements();
                    MainCanvas.entities.addElement(MainCanvas.player);
                    MainCanvas.needsRebuild = true;
                    System.gc();
                }
            } else if (state == STATE_MOVE_TO_TARGET) {
                // Walks from the door's exit point to its inside target (+3 x, +4 y), with the
                // same axis rule as SEEK. Arrival returns control except in room 31, which starts
                // a scripted scene.
                boolean arrived = false;
                if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 2] == 0) {
                    if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 3] != posX) {
                        moveTowardX(GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 3], 1);
                    } else {
                        arrived = true;
                    }
                } else if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 3] != posX) {
                    if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 3] != posX) {
                        moveTowardX(GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 3], 1);
                    }
                } else if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 4] != posY) {
                    if (GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 4] > posY) {
                        actionId = 7;
                    } else {
                        actionId = 6;
                    }
                    moveTowardY(GameData.cellTable[MainCanvas.room][currentCell[0]][currentCell[1] + 4], 1);
                } else {
                    arrived = true;
                }
                if (arrived) {
                    if (MainCanvas.room == 31) {

                        state = STATE_ALERT;
                        for (int i = 0; i < MainCanvas.entities.size(); i++) {
                            MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i);
                            if (MainCanvas.currentEntity.type == 24) {
                                break;
                            }
                        }
                        // Sets the value that the type 0 ALERT script compares with posX.
                        waitTimer = 480;
                        MainCanvas.currentEntity.actionId = 4;
                    } else {
                        state = STATE_NONE;
                    }
                    engaged = false;
                }
            } else if (state == STATE_STRIKE) {
                // The hit test runs once, on the even tick where timer / 2 equals unitAi column
                // 11: column 11 of 3 hits at timer 6. After timer 8 the unit holds for
                // unitAi[0][0][15] ticks.
                if (timer >> 1 == GameData.unitAi[type][variant][11] && timer % 2 == 0) {
                    checkInteraction(1);
                }
                if (timer > 8) {
                    state = STATE_HOLD;
                    actionId = 0;
                    timer = 0;
                }
            } else if (state == STATE_KNOCKBACK) {
                // Pushes the unit 1 px every other tick, clamped strictly inside levelBounds
                // columns 2 (left) and 3 (right). After unitAi column 13 ticks it is released, or
                // held if nextState asks for HOLD.
                if (timer > GameData.unitAi[type][variant][13]) {
                    actionId = 0;
                    if (nextState != STATE_HOLD) {
                        state = STATE_NONE;
                    } else {
                        state = STATE_HOLD;
                    }
                } else if (timer % 2 == 0) {
                    if (facing == 0) {
                        if (posX + 1 < GameData.levelBounds[MainCanvas.room][3]) {
                            posX++;
                        }
                    } else if (posX - 1 > GameData.levelBounds[MainCanvas.room][2]) {
                        posX--;
                    }
                }
            } else if (state == STATE_LEVEL_UP) {
                // Level-up plays for 17 ticks, then clears the dead flag set when it started, so
                // the unit can be hit again.
                if (timer > 16) {
                    state = STATE_NONE;
                    engaged = false;
                    dead = false;
                }
            } else if (state == STATE_DEFEATED) {
                // Gets the same 1 px push as knockback for 9 ticks, then shows the menu form at
                // page 1 every tick after that.
                if (timer > 8) {
                    menuScreen.page = 1;
                    menuScreen.pageStep = 0;
                    menuScreen.updateMenu();
                    menuScreen.display.setCurrent(menuScreen.form);
                } else if (timer % 2 == 0) {
                    if (facing == 0) {
                        if (posX + 1 < GameData.levelBounds[MainCanvas.room][3]) {
                            posX++;
                        }
                    } else if (posX - 1 > GameData.levelBounds[MainCanvas.room][2]) {
                        posX--;
                    }
                }
            } else if (state == STATE_CAST) {
                // Waits attackTable column 12 ticks, then spawns the projectile. Its type and
                // action come from columns 9 and 10, and columns 13 and 14 give its offset from
                // the anchor.
                if (timer > GameData.attackTable[attackId][12]) {
                    actionId = 0;
                    state = STATE_NONE;
                    // modifier flips the x offset: -1 for kind 0 cast while facing left, or for
                    // kind 4 aimed left of the player. Offset 20 then puts the spawn 20 px to the
                    // right instead of the left.
                    int modifier = 1;
                    if (GameData.attackTable[attackId][0] == 0 && MainCanvas.player.facing == 0) {
                        modifier = -1;
                    }
                    if (GameData.attackTable[attackId][0] == 4 && MainCanvas.aimX < MainCanvas.player.posX) {
                        modifier = -1;
                    }
                    // Kinds 0 and 3 are anchored on the caster; every other kind is anchored on
                    // the point held in aimX/aimY.
                    if (GameData.attackTable[attackId][0] == 0 || GameData.attackTable[attackId][0] == 3) {
                        // entities.size() is read before addElement, so the new entity's index
                        // matches the slot it is added to.
                        MainCanvas.entities.addElement(MainCanvas.currentEntity = new Enemy(GameData.attackTable[attackId][9], GameData.attackTable[attackId][10],
                                MainCanvas.player.posX - GameData.attackTable[attackId][13] * modifier,
                                MainCanvas.player.posY - GameData.attackTable[attackId][14],
                                MainCanvas.entities.size(), 0, 0));
                    } else {
                        MainCanvas.entities.addElement(MainCanvas.currentEntity = new Enemy(GameData.attackTable[attackId][9], GameData.attackTable[attackId][10],
                                MainCanvas.aimX - GameData.attackTable[attackId][13] * modifier,
                                MainCanvas.aimY - GameData.attackTable[attackId][14],
                                MainCanvas.entities.size(), 0, 0));
                    }

                    // The projectile travels in the caster's facing at attackTable column 11 px
                    // per tick. summoned keeps it from being hit or given a bar.
                    MainCanvas.currentEntity.facing = MainCanvas.player.facing;
                    MainCanvas.currentEntity.state = STATE_PROJECTILE;
                    MainCanvas.currentEntity.stepSize = GameData.attackTable[attackId][11];
                    MainCanvas.currentEntity.summoned = 1;
                    MainCanvas.currentEntity.timer = 0;
                    if (GameData.attackTable[attackId][0] == 0 || GameData.attackTable[attackId][0] == 3) {
                        MainCanvas.currentEntity.attackX = MainCanvas.player.posX;
                        MainCanvas.currentEntity.attackY = MainCanvas.player.posY;
                    } else {
                        MainCanvas.currentEntity.attackX = MainCanvas.aimX;
                        MainCanvas.currentEntity.attackY = MainCanvas.aimY;
                    }
                    // For kind 4 the hit centre is moved back to the anchor: aimX 100, offset 20
                    // and modifier 1 spawn at 80 with attackX 100.
                    if (GameData.attackTable[attackId][0] == 4) {
                        MainCanvas.currentEntity.attackX = MainCanvas.currentEntity.posX + GameData.attackTable[attackId][13] * modifier;
                    }
                    if (GameData.attackTable[attackId][0] == 4 && MainCanvas.aimX < MainCanvas.player.posX) {
                        MainCanvas.currentEntity.turnFlag = 1;
                    }
                    MainCanvas.currentEntity.attackId = attackId;
                    MainCanvas.currentEntity.fromPlayer = 1;
                    if (GameData.attackTable[attackId][0] == 0 && MainCanvas.currentEntity.facing == 0) {
                        MainCanvas.currentEntity.turnFlag = 1;
                    }

                    // Clears the scratch reference so later code can't change the projectile
                    // through it by mistake.
                    MainCanvas.currentEntity = null;
                }
            } else if (state == STATE_PAUSE) {
            }
            timer++;
        } else {
            // Enemy, projectile, link and drop behaviour. Cases that don't match any state (such
            // as IDLE) do nothing here and rely on the idle cycling below.
            switch (state) {
                case STATE_ALERT:
                    // The cast roll happens once per ALERT entry and only when unitAi column 2 is
                    // nonzero. Math.abs(nextInt() % 100) is 0..99, and the test is at most column
                    // 2, so 30 passes on 31 of 100 values.
                    if (triggered == 0 && GameData.unitAi[type][variant][2] != 0) {
                        triggered = 1;
                        if (Math.abs(MainCanvas.random.nextInt() % 100) <= GameData.unitAi[type][variant][2]) {
                            state = STATE_CAST;
                            for (int i = 0; i < GameData.actionTable[type].length; i++) {
                                if (GameData.actionTable[type][i][0] == 5) {
                                    actionId = GameData.actionTable[type][i][1];
                                    // Picks one attack id at random from column 2 to the end of
                                    // the first kind-5 row: a row of length 5 gives rnd 0..2, that
                                    // is columns 2..4.
                                    int rnd = Math.abs(MainCanvas.random.nextInt() % (GameData.actionTable[type][i].length - 2));
                                    attackId = GameData.actionTable[type][i][rnd + 2];
                                    timer = 0;
                                    break;
                                }
                            }
                            // Leaves the switch so a unit that starts a cast doesn't also chase or
                            // strike on this tick.
                            break;
                        }
                    }
                    // The player within unitAi column 1 on both axes keeps the chase going. Within
                    // column 5 horizontally and 4 px vertically the unit strikes; otherwise it
                    // steps toward the player.
                    if (Math.abs(MainCanvas.player.posX - posX) <= GameData.unitAi[type][variant][1] && Math.abs(MainCanvas.player.posY - posY) <= GameData.unitAi[type][variant][1]) {
                        if (Math.abs(MainCanvas.player.posX - posX) <= GameData.unitAi[type][variant][5] && Math.abs(MainCanvas.player.posY - posY) <= 4) {
                            for (int i = 0; i < GameData.actionTable[type].length; i++) {
                                if (GameData.actionTable[type][i][0] == 3) {
                                    actionId = GameData.actionTable[type][i][1];
                                    break;
                                }
                            }
                            if (MainCanvas.player.posX <= posX) {
                                moveDir = 2;
                            } else {
                                moveDir = 3;
                            }
                            if (moveDir - 2 != GameData.unitStats[type][variant][5]) {
                                turnFlag = 1;
                            }
                            if (moveDir == 2) {
                                facing = 0;
                            } else {
                                facing = 1;
                            }
                            timer = 0;
                            state = STATE_STRIKE;
                            break;
                        }
                        // Both axes use unitStats column 4. Since moveTowardX and moveTowardY skip
                        // odd ticks for non-type-0 units, the chase moves every other tick.
                        moveTowardX(MainCanvas.player.posX, GameData.unitStats[type][variant][4]);
                        moveTowardY(MainCanvas.player.posY, GameData.unitStats[type][variant][4]);
                        break;
                    }
                    // Out of range, the chase ends: the current position becomes the new wander
                    // centre.
                    prevX = posX;
                    prevY = posY;
                    state = STATE_WALK;
                    break;
                case STATE_WALK:
                    wander();
                    // The player must be inside a square of half-size unitAi column 0 and not
                    // dead. A column 0 of 0 or less means the unit never notices the player.
                    if (GameData.unitAi[type][variant][0] > 0 &&
                            MainCanvas.player.posX >= posX - GameData.unitAi[type][variant][0] && MainCanvas.player.posX <= posX + GameData.unitAi[type][variant][0] &&
                            MainCanvas.player.posY >= posY - GameData.unitAi[type][variant][0] && MainCanvas.player.posY <= posY + GameData.unitAi[type][variant][0] &&
                            !MainCanvas.player.dead) {

                        state = STATE_ALERT;
                        break;
                    }
                    break;
                case STATE_STRIKE:
                    // Same timing as the type 0 strike: the hit test runs when timer / 2 equals
                    // column 11. The strike ends once timer / 2 exceeds it, so column 11 of 3 ends
                    // at timer 8.
                    if (timer >> 1 == GameData.unitAi[type][variant][11] && timer % 2 == 0) {
                        checkInteraction(1);
                    }
                    // A strike that connected set engaged, so the unit rests for its cooldown;
                    // otherwise it goes straight back to ALERT.
                    if (timer >> 1 > GameData.unitAi[type][variant][11]) {
                        for (int i = 0; i < GameData.actionTable[type].length; i++) {
                            if (GameData.actionTable[type][i][0] == 2) {
                                actionId = GameData.actionTable[type][i][1];
                                break;
                            }
                        }
                        if (!engaged) {
                            state = STATE_ALERT;
                        } else {
                            state = STATE_REST;
                        }
                    }
                    break;
                case STATE_KNOCKBACK:
                    // Ends after unitAi column 13 ticks. Clearing triggered lets the next ALERT
                    // roll for a cast again.
                    if (timer > GameData.unitAi[type][variant][13]) {
                        for (int i = 0; i < GameData.actionTable[type].length; i++) {
                            if (GameData.actionTable[type][i][0] == 2) {
                                actionId = GameData.actionTable[type][i][1];
                                break;
                            }
                        }
                        engaged = false;
                        if (nextState != STATE_HOLD) {
                            state = STATE_ALERT;
                        } else {
                            state = STATE_HOLD;
                        }
                        triggered = 0;
                        break;
                    }
                    // Unlike the type 0 knockback, this push has no clamp to the level bounds.
                    if (timer % 2 == 0) {
                        if (facing == 0) {
                            posX++;
                            break;
                        } else {
                            posX--;
                        }
                    }
                    break;
                case STATE_TRANSFORM:
                    // After 36 ticks the unit is replaced by the unit in spawnTable[31][1],
                    // variant 1, in IDLE, and the player's state is released.
                    if (timer > 35) {
                        timer = -1;
                        MainCanvas.player.state = STATE_NONE;
                        // This index is taken before removeFromList shifts the list, but
                        // removeFromList renumbers every remaining entity, so the new unit ends up
                        // with the right one.
                        MainCanvas.entities.addElement(MainCanvas.currentEntity = new Enemy(GameData.spawnTable[31][1][0], GameData.spawnTable[31][1][1], posX, posY, MainCanvas.entities.size(), 0, 1));
                        MainCanvas.currentEntity.state = STATE_IDLE;
                        removeFromList();
                    }
                    timer++;
                    break;
                case STATE_DYING:
                    // After 23 ticks, a roll below unitAi column 16 (the drop chance in percent)
                    // turns the corpse into a drop; otherwise it is removed. spawnType is used
                    // because type is already 15.
                    if (timer > 22) {
                        // A strict comparison with a result of 0..99, so column 16 of 0 never
                        // drops and 100 always does.
                        if (Math.abs(MainCanvas.random.nextInt() % 100) < GameData.unitAi[spawnType][variant][16]) {
                            dropValue = GameData.unitAi[spawnType][variant][17] * 10;
                            actionId = 1;
                            timer = 0;
                            summoned = 1;
                            state = STATE_DROP;
                            break;
                        }
                        removeFromList();
                    }
                    break;
                case STATE_REST:
                    if (cooldown > 0) {
                        wander();
                    } else {
                        engaged = false;
                        state = STATE_ALERT;
                    }
                    // The cooldown counts down on every tick, including the one that returns the
                    // unit to ALERT.
                    cooldown--;
                    break;
                case STATE_DROP:
                    // Drop phases by actionId: 1 appears for 17 ticks, 3 waits for the player to
                    // step on it, and 2 vanishes after 13 ticks.
                    switch (actionId) {
                        case 1:
                            if (timer > 16) {
                                actionId = 3;
                                timer = 0;
                            }
                            break;
                        case 2:
                            if (timer > 12) {
                                removeFromList();
                            }
                            break;
                        case 3:
                            // Pickup needs the player within 9 px horizontally and 4 px vertically
                            // of the drop.
                            if (checkInteraction(2)) {
                                actionId = 2;
                                timer = 0;
                                // Rows 0 and 1 are items as {id, kind, slot}; row 2 is the coin
                                // amount dropValue/2, so dropValue 80 gives 40 coins.
                                int[][] reward = new int[3][3];
                                // Only drops worth more than 600 give a pool A/B item, tagged kind
                                // 1 with slot id-1. Every slot still at id 0 then gets a pool C
                                // item.
                                if (dropValue > 600) {
                                    reward[0][1] = 1;
                                    reward[0][0] = pickRewardId(1);
                                    reward[0][2] = reward[0][0] - 1;
                                }
                                // pickRewardId needs at least one pool C entry at or below
                                // dropValue. Pool C ids of 9 and above come back negative.
                                for (int i = 0; i < 2; i++) {
                                    if (reward[i][0] == 0) {
                                        reward[i][1] = -1;
                                        reward[i][0] = pickRewardId(-1);
                                        reward[i][2] = MainCanvas.toSlotIndex(reward[i][0]);
                                    }
                                }
                                reward[2][0] = dropValue >> 1;
                                reward[2][1] = 0;
                                reward[2][2] = 0;

                                MainCanvas.pickups.addElement(reward);
                                // Coins are capped at 99999, as on every other place that adds
                                // coins.
                                MainCanvas.player.coins += reward[2][0];
                                if (MainCanvas.player.coins > 99999) {
                                    MainCanvas.player.coins = 99999;
                                }

                                // Items are offered to the menu in order. If addSlot refuses one,
                                // the rest are not offered and the hint is shown.
                                for (int i = 0; i < 2; i++) {
                                    // Stops at the first item addSlot refuses, setting hintIndex 1
                                    // and hintTimer 35.
                                    if (!menuScreen.addSlot(reward[i][0], reward[i][1], reward[i][2])) {
                                        MainCanvas.hintIndex = 1;
                                        MainCanvas.hintTimer = 35;
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case STATE_PROJECTILE:
                    // A projectile lives attackTable column 5 ticks. It is removed on the first
                    // tick when timer reaches that value, either by age or because a hit set timer
                    // to it.
                    if (timer < GameData.attackTable[attackId][5]) {
                        if (facing == 0) {
                            posX -= stepSize;
                            attackX -= stepSize;
                        } else {
                            posX += stepSize;
                            attackX += stepSize;
                        }
                        // Hits are tested on every column 6 tick: column 6 of 4 tests at timers 3,
                        // 7, 11. Attack id 0 tests on every tick.
                        if (timer % GameData.attackTable[attackId][6] == GameData.attackTable[attackId][6] - 1 || attackId == 0) {
                            checkInteraction(3);
                        }
                    } else {
                        removeFromList();
                        break;
                    }
                    break;
                case STATE_CAST:
                    // Like the type 0 cast, except the anchor for kinds 0/3 is this unit and for
                    // other kinds is the player. fromPlayer 0 makes the projectile target type 0
                    // units.
                    if (timer > GameData.attackTable[attackId][12]) {
                        for (int i = 0; i < GameData.actionTable[type].length; i++) {
                            if (GameData.actionTable[type][i][0] == 2) {
                                actionId = GameData.actionTable[type][i][1];
                                break;
                            }
                        }
                        state = STATE_REST;
                        triggered = 0;
                        // The cooldown after a cast is twice that after a strike: column 15 of 10
                        // gives 20 ticks of rest.
                        cooldown = GameData.unitAi[type][variant][15] << 1;
                        int modifier = 1;
                        if (GameData.attackTable[attackId][0] == 0 && facing == 0) {
                            modifier = -1;
                        }
                        // Kind 4 compares aimX with this enemy's x, not the player's.
                        if (GameData.attackTable[attackId][0] == 4 && MainCanvas.aimX < posX) {
                            modifier = -1;
                        }
                        if (GameData.attackTable[attackId][0] == 0 || GameData.attackTable[attackId][0] == 3) {
                            MainCanvas.entities.addElement(MainCanvas.currentEntity = new Enemy(GameData.attackTable[attackId][9], GameData.attackTable[attackId][10],
                                    posX - GameData.attackTable[attackId][13] * modifier,
                                    posY - GameData.attackTable[attackId][14],
                                    MainCanvas.entities.size(), 0, 0));
                        } else {
                            MainCanvas.entities.addElement(MainCanvas.currentEntity = new Enemy(GameData.attackTable[attackId][9], GameData.attackTable[attackId][10],
                                    MainCanvas.player.posX - GameData.attackTable[attackId][13] * modifier,
                                    MainCanvas.player.posY - GameData.attackTable[attackId][14],
                                    MainCanvas.entities.size(), 0, 0));
                        }

                        MainCanvas.currentEntity.facing = facing;
                        MainCanvas.currentEntity.state = STATE_PROJECTILE;
                        MainCanvas.currentEntity.stepSize = GameData.attackTable[attackId][11];
                        MainCanvas.currentEntity.summoned = 1;
                        MainCanvas.currentEntity.timer = 0;
                        if (GameData.attackTable[attackId][0] == 0 || GameData.attackTable[attackId][0] == 3) {
                            MainCanvas.currentEntity.attackX = posX;
                            MainCanvas.currentEntity.attackY = posY;
                        } else {
                            MainCanvas.currentEntity.attackX = MainCanvas.player.posX;
                            MainCanvas.currentEntity.attackY = MainCanvas.player.posY;
                        }
                        if (GameData.attackTable[attackId][0] == 4) {
                            MainCanvas.currentEntity.attackX = MainCanvas.currentEntity.posX + GameData.attackTable[attackId][13] * modifier;
                        }
                        if (GameData.attackTable[attackId][0] == 4 && MainCanvas.aimX < posX) {
                            MainCanvas.currentEntity.turnFlag = 1;
                        }
                        MainCanvas.currentEntity.attackId = attackId;
                        MainCanvas.currentEntity.fromPlayer = 0;
                        if (GameData.attackTable[attackId][0] == 0 && MainCanvas.currentEntity.facing == 0) {
                            MainCanvas.currentEntity.turnFlag = 1;
                        }
                        MainCanvas.currentEntity = null;
                    }
                    break;
                case STATE_LINK:
                    // A link effect lives savedTimer ticks and is kept half the owner's height
                    // (unitStats column 10) above it. While alive it applies its subtype's effect
                    // to the owner.
                    if (timer < savedTimer) {
                        switch (subType) {
                            case 2:
                                // Subtype 2 cuts the owner's wander step to 1 px: step 3 gives
                                // moveBias -2, so each wander move adds 3 + (-2) px.
                                if (owner.moveBias == 0) {
                                    owner.moveBias = -(GameData.unitStats[owner.type][owner.variant][4] - 1);
                                }
                                break;
                            case 3:
                            case 4:
                                // Subtypes 3 and 4 hit for 10 or 20 at timers 7, 15, ..., 47, that
                                // is six times in 48 ticks, for up to 60 or 120 damage.
                                if (timer % 8 == 7) {
                                    owner.health -= 10 * (subType - 2);
                                    if (owner.facing != 0) {
                                        MainCanvas.effects.addElement(new DamageNumber(owner.posX, owner.posY - 18, MainCanvas.effects.size(), 10 * (subType - 2), 0, (byte) 0));
                                    } else {
                                        MainCanvas.effects.addElement(new DamageNumber(owner.posX, owner.posY - 18, MainCanvas.effects.size(), 10 * (subType - 2), 0, (byte) 1));
                                    }
                                    // A kill by damage over time is credited to MainCanvas.player
                                    // only when the owner isn't type 0. The owner then dies the
                                    // same way as after a direct hit.
                                    if (owner.health <= 0) {
                                        if (owner.type != 0) {
                                            boolean levelUp = false;
                                            if (GameData.counters[4] + 1 < StoryText.levelExp.length) {
                                                MainCanvas.player.rewardProgress += GameData.unitAi[owner.type][owner.variant][14];
                                                if (MainCanvas.player.rewardProgress >= StoryText.levelExp[GameData.counters[4]]) {
                                                    levelUp = true;
                                                    MainCanvas.player.actionId = 8;
                                                    MainCanvas.player.timer = 0;
                                                    MainCanvas.player.state = STATE_LEVEL_UP;
                                                    MainCanvas.player.dead = true;
                                                }
                                            }
                                            MainCanvas.player.coins += GameData.unitAi[owner.type][owner.variant][17];
                                            if (MainCanvas.player.coins > 99999) {
                                                MainCanvas.player.coins = 99999;
                                            }

                                            rewardKill(levelUp);
                                        }
                                        if (owner.type == 0) {
                                            owner.savedTimer = 0;
                                            owner.timer = 0;
                                            owner.actionId = 5;
                                            owner.state = STATE_DEFEATED;
                                            owner.dead = true;
                                        } else {
                                            if (owner.groupId != 0) {
                                                MainCanvas.unlockSlot(owner.type, 2);
                                            }
                                            // Type 15 marks a corpse, so the unit plays the dying
                                            // animation while spawnType keeps its drop data.
                                            owner.type = 15;
                                            owner.actionId = 0;
                                            owner.savedTimer = 0;
                                            owner.timer = 0;
                                            owner.state = STATE_DYING;
                                            owner.dead = true;
                                            owner.groupId = 0;
                                        }
                                        savedTimer = 0;
                                        timer = 0;
                                        // Returns at once because the link effect's timer and
                                        // savedTimer are now both 0, which ends the effect on its
                                        // next update. This also skips the timer increment and
                                        // idle handling.
                                        return;
                                    }
                                }
                                break;
                        }
                        posX = owner.posX;
                        posY = owner.posY - (GameData.unitStats[owner.type][owner.variant][10] >> 1);
                    } else {
                        // Expiry undoes the link: it restores the speed, releases a held owner,
                        // and clears both sides of the owner link before this effect leaves the
                        // list.
                        owner.moveBias = 0;
                        if (owner.type == 0) {
                            if (owner.state == STATE_HOLD) {
                                owner.state = STATE_NONE;
                            }
                        } else if (owner.state == STATE_HOLD) {
                            owner.state = STATE_ALERT;
                        }
                        // Overwrites a pending STATE_HOLD request, so the owner's next knockback
                        // ends normally again.
                        owner.nextState = -10;
                        owner.linkType = -1;
                        owner = null;
                        removeFromList();
                        break;
                    }
                    break;
            }
            // Every idleLimit ticks, units with more than one action row switch animation: IDLE to
            // WALK and back. Type 21 instead rotates WALK, GUARD and SKILL, and other states are
            // left alone.
            if (idleCounter > idleLimit) {
                idleCounter = 0;
                if (state == STATE_IDLE || state == STATE_WALK || state == STATE_GUARD || state == STATE_SKILL) {
                    if (GameData.actionTable[type].length > 1) {
                        // The new limit is rolled first because it also picks the branch: 45..54
                        // (half the range) goes one way and 35..44 the other.
                        idleLimit = Math.abs(MainCanvas.random.nextInt() % 20) + 35;
                        switch (state) {
                            case STATE_IDLE:
                                state = STATE_WALK;
                                break;
                            case STATE_WALK:
                                if (type != 21) {
                                    state = STATE_IDLE;
                                    break;
                                } else if (idleLimit >= 45) {
                                    state = STATE_GUARD;
                                    break;
                                } else {
                                    state = STATE_SKILL;
                                    break;
                                }
                            case STATE_GUARD:
                                if (idleLimit >= 45) {
                                    state = STATE_WALK;
                                    break;
                                } else {
                                    state = STATE_SKILL;
                                    break;
                                }
                            case STATE_SKILL:
                                if (idleLimit >= 45) {
                                    state = STATE_WALK;
                                    break;
                                } else {
                                    state = STATE_GUARD;
                                    break;
                                }
                        }
                        // Looks up the animation of the new state. An actionTable without a
                        // matching kind keeps the old animation.
                        setActionByType(state);
                    }
                }
            }
            timer++;
            idleCounter++;
        }
    }

    /**
     * Sets actionId from the first actionTable row of this type whose column 0 equals actionType.
     * With no match, actionId is unchanged.
     */
    public void setActionByType(int actionType) {
        for (int i = 0; i < GameData.actionTable[type].length; i++) {
            if (GameData.actionTable[type][i][0] == actionType) {
                actionId = GameData.actionTable[type][i][1];
                break;
            }
        }
    }

    public void updateScreenPosition() {
        // World x to screen x: cameraTile[0][0] counts 48 px steps and cameraTile[0][1] counts 16
        // px steps. Tiles 2 and 3 with offset 5 put posX 200 at 200 - 96 - 48 + 5 = 61.
        screenX = posX - MainCanvas.cameraTile[0][0] * 48 - (MainCanvas.cameraTile[0][1] << 4) + MainCanvas.cameraOffsetX;
        updateBarPosition();
    }

    public void updateBarPosition() {
        if (state != STATE_DYING && summoned == 0) {
            // The bar is centred on the unit using its width from unitStats column 9. It sits at
            // the height given by column 10 above posY.
            barX = screenX - (GameData.unitStats[type][variant][9] >> 1);
            barY = posY - GameData.unitStats[type][variant][10];
            // The red fill is health over the table's base health (column 0), scaled to the inner
            // width: health 30 of 60 with width 22 gives 30*100*20/60/100 = 10 px.
            barWidth = health * 100 * (GameData.unitStats[type][variant][9] - 2) / GameData.unitStats[type][variant][0] / 100;
            if (attackId >= 0) {
                // The cast bar grows with timer toward attackTable column 12 and is full when the
                // cast fires.
                attackBarWidth = (timer - 1) * 100 * (GameData.unitStats[type][variant][9] - 2) / GameData.attackTable[attackId][12] / 100;
            }
        }
    }

    public void wander() {
        // Takes one step of unitStats column 4 plus moveBias along moveDir. If that step would
        // leave the wander box around prevX/prevY or the level bounds, it picks a new random
        // direction instead and doesn't move this call.
        switch (moveDir) {
            case 0:
                // levelBounds columns hold top y (0), bottom y (1), left x (2) and right x (3).
                // Moving left with prevX 100, range 20 and step 2 still moves from 82 to 80, but
                // turns at 80.
                if (prevY - moveRangeY > posY - GameData.unitStats[type][variant][4] || posY - GameData.unitStats[type][variant][4] < GameData.levelBounds[MainCanvas.room][0]) {
                    moveDir = Math.abs(MainCanvas.random.nextInt() % 4);
                    turnFlag = 0;
                    if (moveDir > 1) {
                        if (moveDir - 2 != GameData.unitStats[type][variant][5]) {
                            turnFlag = 1;
                        }
                        if (moveDir == 2) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }
                    }
                } else {
                    // Vertical moves leave facing unchanged; only the left and right branches set
                    // it.
                    posY -= GameData.unitStats[type][variant][4] + moveBias;
                }
                break;
            case 1:
                if (prevY + moveRangeY < posY + GameData.unitStats[type][variant][4] || posY + GameData.unitStats[type][variant][4] > GameData.levelBounds[MainCanvas.room][1]) {
                    moveDir = Math.abs(MainCanvas.random.nextInt() % 4);
                    turnFlag = 0;
                    if (moveDir > 1) {
                        if (moveDir - 2 != GameData.unitStats[type][variant][5]) {
                            turnFlag = 1;
                        }
                        if (moveDir == 2) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }
                    }
                } else {
                    posY += GameData.unitStats[type][variant][4] + moveBias;
                }
                break;
            case 2:
                if (prevX - moveRangeX > posX - GameData.unitStats[type][variant][4] || posX - GameData.unitStats[type][variant][4] < GameData.levelBounds[MainCanvas.room][2]) {
                    moveDir = Math.abs(MainCanvas.random.nextInt() % 4);
                    turnFlag = 0;
                    if (moveDir > 1) {
                        if (moveDir - 2 != GameData.unitStats[type][variant][5]) {
                            turnFlag = 1;
                        }
                        if (moveDir == 2) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }
                    }
                } else {
                    facing = 0;
                    posX -= GameData.unitStats[type][variant][4] + moveBias;
                }

                break;
            case 3:
                if (prevX + moveRangeX < posX + GameData.unitStats[type][variant][4] || posX + GameData.unitStats[type][variant][4] > GameData.levelBounds[MainCanvas.room][3]) {
                    moveDir = Math.abs(MainCanvas.random.nextInt() % 4);
                    turnFlag = 0;
                    if (moveDir > 1) {
                        if (moveDir - 2 != GameData.unitStats[type][variant][5]) {
                            turnFlag = 1;
                        }
                        if (moveDir == 2) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }
                    }
                } else {
                    facing = 1;
                    posX += GameData.unitStats[type][variant][4] + moveBias;
                }
                break;
        }
    }

    public void drawHealthBar(Graphics g) {
        if (showBar != 0) {
            if (type != 0) {
                if (state != STATE_DYING && summoned == 0) {
                    // Clip is reset to the full 240 by 320 screen. Every bar y gets 112 added, the
                    // same shift in both draw methods.
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16777215);
                    // White frame of the full width, black inner track 2 px narrower, then the red
                    // fill of barWidth on top of it.
                    g.fillRect(barX, barY + 112, GameData.unitStats[type][variant][9], 6);
                    g.setColor(0);
                    g.fillRect(barX + 1, barY + 1 + 112, GameData.unitStats[type][variant][9] - 2, 4);
                    g.setColor(16711680);
                    g.fillRect(barX + 1, barY + 1 + 112, barWidth, 4);
                }
            }
        }
    }

    public void drawAttackBar(Graphics g) {
        // The cast bar is drawn 8 px above the health bar, and only while casting. It shows the
        // attackBarWidth that updateBarPosition computed.
        if (state == STATE_CAST) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.fillRect(barX, barY - 8 + 112, GameData.unitStats[type][variant][9], 4);
            g.setColor(0);
            g.fillRect(barX + 1, barY + 1 - 8 + 112, GameData.unitStats[type][variant][9] - 2, 2);
            g.setColor(7599423);
            g.fillRect(barX + 1, barY + 1 - 8 + 112, attackBarWidth, 2);
        }
    }

    public boolean checkInteraction(int kind) {
        switch (kind) {
            case 0:
                // Kind 0: for each x range of the room, counts up to 8 while the player stands in
                // it within 4 px of the top bound, and counts down to 0 otherwise. It always
                // returns false.
                for (int i = 0; i < GameData.xRanges[MainCanvas.room].length; i++) {
                    if (MainCanvas.player.posX >= GameData.xRanges[MainCanvas.room][i][0] && MainCanvas.player.posX <= GameData.xRanges[MainCanvas.room][i][1]
                            && MainCanvas.player.posY <= GameData.levelBounds[MainCanvas.room][0] + 4) {
                        if (MainCanvas.slotHits[i] < 8) {
                            MainCanvas.slotHits[i]++;
                        }
                    } else if (MainCanvas.slotHits[i] > 0) {
                        MainCanvas.slotHits[i]--;
                    }
                }
                break;
            case 1:
                // Melee is ignored in rooms 0 to 2.
                if (MainCanvas.room > 2) {
                    // Left edge of the hit box. It extends unitAi column 5 px to the right of
                    // posX, or to the left when facing 0, and 4 px up and down.
                    int playerPosX = posX;
                    if (facing == 0) {
                        playerPosX -= GameData.unitAi[type][variant][5];
                    }
                    for (int i = 0; i < MainCanvas.entities.size(); i++) {
                        if (type != 0) {
                            // enemies only target the player entity
                            for (; (MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i)).type != 0; i++) {
                                if (i >= MainCanvas.entities.size()) {
                                    MainCanvas.currentEntity = null;
                                    break;
                                }
                            }
                            // A non-type-0 attacker tests only the first type 0 entity found, then
                            // ends the outer loop.
                            i = MainCanvas.entities.size();
                        } else {
                            // A type 0 attacker tests every entity except type 0 ones. On a type 0
                            // entry it steps to the next element, and the loop's own increment
                            // then moves past that one.
                            MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i);
                            if (MainCanvas.currentEntity.type == 0) {
                                i++;
                                MainCanvas.currentEntity = null;
                                if (i < MainCanvas.entities.size()) {
                                    MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i);
                                }
                            }
                        }
                        if (MainCanvas.currentEntity != null) {
                            if (MainCanvas.currentEntity.posX >= playerPosX && MainCanvas.currentEntity.posX <= playerPosX + GameData.unitAi[type][variant][5]) {
                                if (MainCanvas.currentEntity.posY >= posY - 4 && MainCanvas.currentEntity.posY <= posY + 4) {
                                    if (!MainCanvas.currentEntity.dead) {
                                        if (MainCanvas.currentEntity.summoned == 0) {
                                            // engaged makes the attacker rest for unitAi column 15
                                            // ticks after the strike instead of striking again at
                                            // once.
                                            engaged = true;
                                            cooldown = GameData.unitAi[type][variant][15];
                                            MainCanvas.currentEntity.showBar = 1;
                                            // The whole reaction, including damage, happens inside
                                            // the search for the target's first kind-4 action. A
                                            // target type with no kind-4 row takes no damage.
                                            for (int j = 0; j < GameData.actionTable[MainCanvas.currentEntity.type].length; j++) {
                                                if (GameData.actionTable[MainCanvas.currentEntity.type][j][0] == 4) {
                                                    MainCanvas.currentEntity.actionId = GameData.actionTable[MainCanvas.currentEntity.type][j][1];
                                                    MainCanvas.currentEntity.state = STATE_KNOCKBACK;
                                                    MainCanvas.currentEntity.timer = 0;
                                                    // Damage is attack minus defense, never below 0: 12
                                                    // against 5 deals 7, and 4 against 5 deals 0.
                                                    int dmg = attackPower - MainCanvas.currentEntity.defense > 0 ? attackPower - MainCanvas.currentEntity.defense : 0;
                                                    MainCanvas.currentEntity.health -= dmg;
                                                    // The target turns toward the attacker, and the
                                                    // knockback state then pushes it the other way.
                                                    if (MainCanvas.currentEntity.posX <= posX) {
                                                        MainCanvas.currentEntity.moveDir = 3;
                                                        MainCanvas.currentEntity.facing = 1;
                                                    } else {
                                                        MainCanvas.currentEntity.moveDir = 2;
                                                        MainCanvas.currentEntity.facing = 0;
                                                    }
                                                    MainCanvas.effects.addElement(new DamageNumber(MainCanvas.currentEntity.posX, MainCanvas.currentEntity.posY
                                                            - 8, 13, 0, MainCanvas.effects.size()));
                                                    MainCanvas.currentEntity.turnFlag = 0;
                                                    if (MainCanvas.currentEntity.moveDir - 2 != GameData.unitStats[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][5]) {
                                                        MainCanvas.currentEntity.turnFlag = 1;
                                                    }
                                                    // On a kill by a type 0 attacker, experience (unitAi
                                                    // column 14) is added only while a higher level
                                                    // exists. Coins (column 17) are always added.
                                                    if (MainCanvas.currentEntity.health <= 0) {
                                                        if (type == 0) {
                                                            boolean levelUp = false;
                                                            if (GameData.counters[4] + 1 < StoryText.levelExp.length) {
                                                                rewardProgress += GameData.unitAi[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][14];
                                                                if (rewardProgress >= StoryText.levelExp[GameData.counters[4]]) {
                                                                    levelUp = true;
                                                                    actionId = 8;
                                                                    timer = 0;
                                                                    state = STATE_LEVEL_UP;
                                                                    dead = true;
                                                                }
                                                            }
                                                            coins += GameData.unitAi[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][17];
                                                            if (coins > 99999) {
                                                                coins = 99999;
                                                            }

                                                            rewardKill(levelUp);
                                                        }
                                                        // A killed type 0 unit is defeated; any other
                                                        // becomes a type 15 corpse. Either way an attached
                                                        // link effect is told to expire.
                                                        if (MainCanvas.currentEntity.type == 0) {
                                                            MainCanvas.currentEntity.timer = 0;
                                                            MainCanvas.currentEntity.actionId = 5;
                                                            MainCanvas.currentEntity.state = STATE_DEFEATED;
                                                            MainCanvas.currentEntity.dead = true;
                                                            if (MainCanvas.currentEntity.owner != null) {
                                                                MainCanvas.currentEntity.owner.timer = MainCanvas.currentEntity.owner.savedTimer;
                                                            }
                                                        } else {
                                                            // unlockSlot runs for grouped units and for every
                                                            // kill in room 31.
                                                            if (MainCanvas.currentEntity.groupId != 0 || MainCanvas.room == 31) {
                                                                MainCanvas.unlockSlot(MainCanvas.currentEntity.type, 2);
                                                            }
                                                            MainCanvas.currentEntity.type = 15;
                                                            MainCanvas.currentEntity.actionId = 0;
                                                            MainCanvas.currentEntity.timer = 0;
                                                            MainCanvas.currentEntity.state = STATE_DYING;
                                                            MainCanvas.currentEntity.dead = true;
                                                            MainCanvas.currentEntity.groupId = 0;
                                                            if (MainCanvas.currentEntity.owner != null) {
                                                                MainCanvas.currentEntity.owner.timer = MainCanvas.currentEntity.owner.savedTimer;
                                                            }
                                                        }
                                                    } else {
                                                        if (type == 0) {
                                                            // A surviving target may get a link effect from the
                                                            // type 0 attacker. This needs counters[9] above 2,
                                                            // target unitStats column 12 equal to 0, and
                                                            // nextInt() % 2 of 0, which holds for about half of
                                                            // the values.
                                                            if (GameData.counters[9] > 2 && GameData.unitStats[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][12] == 0 && MainCanvas.random.nextInt() % 2 == 0) {
                                                                // A link of the same kind already on the target is
                                                                // refreshed to a full 48 ticks instead of adding a
                                                                // second one.
                                                                if (GameData.spawnPoolA[GameData.counters[9]][3] != MainCanvas.currentEntity.linkType) {
                                                                    owner = MainCanvas.currentEntity;
                                                                    int stat = 0;
                                                                    // Maps link subtype to the variant of the type 14
                                                                    // effect: subtype 1 to 3, 2 to 2, 3 to 0, and 4 to
                                                                    // 1.
                                                                    switch (GameData.counters[9] - 2) {
                                                                        case 1:
                                                                            stat = 3;
                                                                            break;
                                                                        case 2:
                                                                            stat = 2;
                                                                            break;
                                                                        case 3:
                                                                            stat = 0;
                                                                            break;
                                                                        case 4:
                                                                            stat = 1;
                                                                            break;
                                                                    }
                                                                    // The effect starts half the target's height above
                                                                    // it and is linked both ways, so either side can
                                                                    // find the other.
                                                                    MainCanvas.entities.addElement(MainCanvas.currentEntity = new Enemy(14, stat, MainCanvas.currentEntity.posX,
                                                                            MainCanvas.currentEntity.posY - (GameData.unitStats[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][10] >> 1),
                                                                            MainCanvas.entities.size(), 0, 0));
                                                                    MainCanvas.currentEntity.savedTimer = 48;
                                                                    MainCanvas.currentEntity.timer = 0;
                                                                    MainCanvas.currentEntity.state = STATE_LINK;
                                                                    MainCanvas.currentEntity.summoned = 1;
                                                                    MainCanvas.currentEntity.owner = owner;
                                                                    MainCanvas.currentEntity.subType = GameData.counters[9] - 2;
                                                                    if (MainCanvas.currentEntity.subType == 1 || MainCanvas.currentEntity.subType == 4) {
                                                                        owner.nextState = STATE_HOLD;
                                                                    }
                                                                    owner.linkType = MainCanvas.currentEntity.subType;
                                                                    owner.owner = MainCanvas.currentEntity;
                                                                } else {
                                                                    MainCanvas.currentEntity = MainCanvas.currentEntity.owner;
                                                                    MainCanvas.currentEntity.savedTimer = 48;
                                                                    MainCanvas.currentEntity.timer = 0;
                                                                }
                                                            }
                                                        } else if (GameData.unitStats[type][variant][11] > 0 && GameData.spawnPoolB[GameData.counters[10] - 7 >= 0 ? GameData.counters[10] - 7 : 0][2] != GameData.unitStats[type][variant][11] && MainCanvas.random.nextInt() % 2 == 0) {
                                                            // An enemy whose unitStats column 11 is nonzero may
                                                            // put that link kind on the player. This is skipped
                                                            // when spawnPoolB row max(counters[10] - 7, 0)
                                                            // column 2 equals that kind, and a link of the same
                                                            // kind already on the player is refreshed instead.
                                                            if (MainCanvas.player.linkType != GameData.unitStats[type][variant][11]) {
                                                                int stat = 0;
                                                                switch (GameData.unitStats[type][variant][11]) {
                                                                    case 1:
                                                                        stat = 3;
                                                                        break;
                                                                    case 2:
                                                                        stat = 2;
                                                                        break;
                                                                    case 3:
                                                                        stat = 0;
                                                                        break;
                                                                    case 4:
                                                                        stat = 1;
                                                                        break;
                                                                }
                                                                owner = MainCanvas.player;
                                                                MainCanvas.entities.addElement(MainCanvas.currentEntity = new Enemy(14, stat, MainCanvas.currentEntity.posX,
                                                                        MainCanvas.currentEntity.posY - (GameData.unitStats[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][10] >> 1),
                                                                        MainCanvas.entities.size(), 0, 0));
                                                                MainCanvas.currentEntity.savedTimer = 48;
                                                                MainCanvas.currentEntity.timer = 0;
                                                                MainCanvas.currentEntity.state = STATE_LINK;
                                                                MainCanvas.currentEntity.summoned = 1;
                                                                MainCanvas.currentEntity.owner = owner;
                                                                MainCanvas.currentEntity.subType = GameData.unitStats[type][variant][11];
                                                                if (MainCanvas.currentEntity.subType == 1 || MainCanvas.currentEntity.subType == 4) {
                                                                    owner.nextState = STATE_HOLD;
                                                                }
                                                                owner.linkType = MainCanvas.currentEntity.subType;
                                                                owner.owner = MainCanvas.currentEntity;
                                                            } else {
                                                                MainCanvas.currentEntity = MainCanvas.player.owner;
                                                                MainCanvas.currentEntity.savedTimer = 48;
                                                                MainCanvas.currentEntity.timer = 0;
                                                            }
                                                        }
                                                    }
                                                    // Stops after the first kind-4 row, so the hit is
                                                    // applied once per target.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                // Kind 2 is the only kind that returns true: the player is within 9 px
                // horizontally and 4 px vertically.
                if (MainCanvas.player.posX >= posX - 9 && MainCanvas.player.posX <= posX + 9 && MainCanvas.player.posY >= posY - 4 && MainCanvas.player.posY <= posY + 4) {
                    return true;
                }
                break;
            case 3:
                // Projectile hits are ignored in rooms 0 to 2, like melee.
                if (MainCanvas.room > 2) {
                    for (int i = 0; i < MainCanvas.entities.size(); i++) {
                        if (fromPlayer != 1) {
                            // enemy projectiles only target the player entity
                            for (; (MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i)).type != 0; i++) {
                                if (i >= MainCanvas.entities.size()) {
                                    MainCanvas.currentEntity = null;
                                    break;
                                }
                            }
                            // An enemy projectile tests only the first type 0 entity found, then
                            // ends the scan.
                            i = MainCanvas.entities.size();
                        } else {
                            // Projectiles from a type 0 caster test every entity except type 0
                            // ones, stepping over them the same way melee does.
                            MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i);
                            if (MainCanvas.currentEntity.type == 0) {
                                i++;
                                MainCanvas.currentEntity = null;
                                if (i < MainCanvas.entities.size()) {
                                    MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i);
                                }
                            }
                        }
                        if (MainCanvas.currentEntity != null) {
                            boolean hit = false;
                            if (!MainCanvas.currentEntity.dead && MainCanvas.currentEntity.summoned == 0) {
                                // Attack kind 0 uses a box that runs attackTable column 7 px from
                                // attackX, to the right when turnFlag is 0 and to the left
                                // otherwise. Kinds 1 to 4 use a box of plus or minus column 7; all
                                // kinds use plus or minus column 8 vertically, and any other kind
                                // never hits.
                                switch (GameData.attackTable[attackId][0]) {
                                    case 0:
                                        if (turnFlag == 0) {
                                            if (MainCanvas.currentEntity.posX >= attackX && MainCanvas.currentEntity.posX <= attackX + GameData.attackTable[attackId][7]) {
                                                if (MainCanvas.currentEntity.posY >= attackY - GameData.attackTable[attackId][8] && MainCanvas.currentEntity.posY <= attackY + GameData.attackTable[attackId][8]) {
                                                    hit = true;
                                                    break;
                                                }
                                            }
                                        } else if (MainCanvas.currentEntity.posX >= attackX - GameData.attackTable[attackId][7] && MainCanvas.currentEntity.posX <= attackX) {
                                            if (MainCanvas.currentEntity.posY >= attackY - GameData.attackTable[attackId][8] && MainCanvas.currentEntity.posY <= attackY + GameData.attackTable[attackId][8]) {
                                                hit = true;
                                                break;
                                            }
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if (MainCanvas.currentEntity.posX >= attackX - GameData.attackTable[attackId][7] && MainCanvas.currentEntity.posX <= attackX + GameData.attackTable[attackId][7]) {
                                            if (MainCanvas.currentEntity.posY >= attackY - GameData.attackTable[attackId][8] && MainCanvas.currentEntity.posY <= attackY + GameData.attackTable[attackId][8]) {
                                                hit = true;
                                            }
                                        }
                                        break;
                                }
                            }
                            if (hit) {
                                MainCanvas.currentEntity.showBar = 1;
                                for (int j = 0; j < GameData.actionTable[MainCanvas.currentEntity.type].length; j++) {
                                    if (GameData.actionTable[MainCanvas.currentEntity.type][j][0] == 4) {
                                        MainCanvas.currentEntity.actionId = GameData.actionTable[MainCanvas.currentEntity.type][j][1];
                                        MainCanvas.currentEntity.state = STATE_KNOCKBACK;
                                        MainCanvas.currentEntity.timer = 0;
                                        // Damage is attackTable column 2, plus counters[2] << 1
                                        // for type 0 casts, minus defense, never below 0: 10 + 6 -
                                        // 4 deals 12.
                                        int dmg = GameData.attackTable[attackId][2] + (GameData.counters[2] << 1) * fromPlayer - MainCanvas.currentEntity.defense > 0 ? GameData.attackTable[attackId][2] + (GameData.counters[2] << 1) * fromPlayer - MainCanvas.currentEntity.defense : 0;
                                        MainCanvas.currentEntity.health -= dmg;
                                        if (MainCanvas.currentEntity.posX <= attackX) {
                                            MainCanvas.currentEntity.moveDir = 3;
                                            MainCanvas.currentEntity.facing = 1;
                                            MainCanvas.effects.addElement(new DamageNumber(MainCanvas.currentEntity.posX, MainCanvas.currentEntity.posY
                                                    - 18, MainCanvas.effects.size(), dmg, 0, (byte) 0));
                                        } else {
                                            MainCanvas.currentEntity.moveDir = 2;
                                            MainCanvas.currentEntity.facing = 0;
                                            MainCanvas.effects.addElement(new DamageNumber(MainCanvas.currentEntity.posX, MainCanvas.currentEntity.posY
                                                    - 18, MainCanvas.effects.size(), dmg, 0, (byte) 1));
                                        }
                                        // A second effect marks the hit, using attackTable column
                                        // 4.
                                        MainCanvas.effects.addElement(new DamageNumber(MainCanvas.currentEntity.posX, MainCanvas.currentEntity.posY
                                                - 8, 13, GameData.attackTable[attackId][4], MainCanvas.effects.size()));
                                        MainCanvas.currentEntity.turnFlag = 0;
                                        if (MainCanvas.currentEntity.moveDir - 2 != GameData.unitStats[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][5]) {
                                            MainCanvas.currentEntity.turnFlag = 1;
                                        }
                                        // Only kills by type 0 casts give experience and coins.
                                        // Deaths follow the same rules as melee, except that link
                                        // effects are not told to expire here.
                                        if (MainCanvas.currentEntity.health <= 0) {
                                            if (fromPlayer == 1) {
                                                boolean levelUp = false;
                                                if (GameData.counters[4] + 1 < StoryText.levelExp.length) {
                                                    MainCanvas.player.rewardProgress += GameData.unitAi[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][14];
                                                    if (MainCanvas.player.rewardProgress >= StoryText.levelExp[GameData.counters[4]]) {
                                                        levelUp = true;
                                                        MainCanvas.player.actionId = 8;
                                                        MainCanvas.player.timer = 0;
                                                        MainCanvas.player.state = STATE_LEVEL_UP;
                                                        MainCanvas.player.dead = true;
                                                    }
                                                }
                                                MainCanvas.player.coins += GameData.unitAi[MainCanvas.currentEntity.type][MainCanvas.currentEntity.variant][17];
                                                if (MainCanvas.player.coins > 99999) {
                                                    MainCanvas.player.coins = 99999;
                                                }

                                                rewardKill(levelUp);
                                            }
                                            if (MainCanvas.currentEntity.type == 0) {
                                                MainCanvas.currentEntity.timer = 0;
                                                MainCanvas.currentEntity.actionId = 5;
                                                MainCanvas.currentEntity.state = STATE_DEFEATED;
                                                MainCanvas.currentEntity.dead = true;
                                            } else {
                                                if (MainCanvas.currentEntity.groupId != 0 || MainCanvas.room == 31) {
                                                    MainCanvas.unlockSlot(MainCanvas.currentEntity.type, 2);
                                                }
                                                MainCanvas.currentEntity.type = 15;
                                                MainCanvas.currentEntity.actionId = 0;
                                                MainCanvas.currentEntity.timer = 0;
                                                MainCanvas.currentEntity.state = STATE_DYING;
                                                MainCanvas.currentEntity.groupId = 0;
                                                MainCanvas.currentEntity.dead = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                                hitLanded = false;
                                // attackTable column 1 of 0 means the projectile stops at its
                                // first hit: setting timer to its lifetime removes it on its next
                                // update, and the scan over targets ends. Other values let it go
                                // on through more targets.
                                if (GameData.attackTable[attackId][1] == 0) {
                                    timer = GameData.attackTable[attackId][5];
                                    hitLanded = true;
                                }
                            }
                            if (hitLanded) {
                                i = MainCanvas.entities.size();
                            }
                        }
                    }
                }
                break;
        }
        // Kinds 0, 1 and 3 always report false; their effects happen through side effects.
        return false;
    }

    /**
     * Returns one random id whose threshold in column 1 is at most dropValue. Kind 1 draws from
     * pools A and B, with B ids after A's (A of length 4 makes B's first id 5); other kinds draw
     * from pool C.
     */
    public int pickRewardId(int poolKind) {
        int[] array;
        int total = 0;
        // Candidates are 1-based ids whose threshold in column 1 is at most dropValue. 0 marks an
        // unused slot, which is why ids start at 1.
        if (poolKind == 1) {
            // The array is sized for every entry but filled from the front, so unused slots stay 0
            // after the last candidate.
            array = new int[GameData.spawnPoolA.length + GameData.spawnPoolB.length];
            for (int i = 0; i < GameData.spawnPoolA.length; i++) {
                if (dropValue >= GameData.spawnPoolA[i][1]) {
                    array[total] = i + 1;
                    total++;
                }
            }
            for (int i = 0; i < GameData.spawnPoolB.length; i++) {
                if (dropValue >= GameData.spawnPoolB[i][1]) {
                    array[total] = i + GameData.spawnPoolA.length + 1;
                    total++;
                }
            }
        } else {
            array = new int[GameData.spawnPoolC.length];
            for (int i = 0; i < GameData.spawnPoolC.length; i++) {
                if (dropValue >= GameData.spawnPoolC[i][1]) {
                    array[total] = i + 1;
                    // Pool C ids of 9 and up are stored negative, with 8 subtracted first: 9
                    // becomes -1, and 10 becomes -2.
                    if (array[total] >= 9) {
                        array[total] -= 8;
                        array[total] = -array[total];
                    }
                    total++;
                }
            }
        }
        // Recounts candidates by stopping at the first 0. Since ids start at 1 and fill from the
        // front, this matches the number collected.
        total = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != 0) {
                total++;
            } else {
                i = array.length;
            }
        }
        // At least one candidate is required here, because total is used as the modulus.
        int result = array[Math.abs(MainCanvas.random.nextInt() % total)];
        System.gc();
        return result;
    }

    /**
     * Removes this entity by index and renumbers all the rest so each index matches its position
     * again. currentEntity is left pointing at the last entity.
     */
    public void removeFromList() {
        MainCanvas.currentEntity = null;
        // Removal shifts every later element down by one, which is why the loop below rewrites
        // every index.
        MainCanvas.entities.removeElementAt(index);
        for (int i = 0; i < MainCanvas.entities.size(); i++) {
            MainCanvas.currentEntity = (Enemy) MainCanvas.entities.elementAt(i);
            MainCanvas.currentEntity.index = i;
        }
    }

    /**
     * On a level-up, raises counters 0 and 2 by 1 and three random counters among 0..3 by 1 more,
     * then turns the gains into stats. Without one, it only copies coins and experience into
     * counters 7 and 6.
     */
    public void rewardKill(boolean rankedUp) {
        if (rankedUp) {
            // Snapshot of the four stat counters, so the gains can be worked out after the random
            // increments.
            int[] tempCounters = new int[]{GameData.counters[0], GameData.counters[1], GameData.counters[2], GameData.counters[3]};
            GameData.counters[0]++;
            GameData.counters[2]++;
            int rnd = 0;
            for (int i = 0; i < 3; i++) {
                rnd = Math.abs(MainCanvas.random.nextInt() % 4);
                GameData.counters[rnd]++;
            }
            // Experience beyond the threshold is kept in counters[6], while rewardProgress itself
            // restarts at 0 below.
            MainCanvas.player.rewardProgress -= StoryText.levelExp[GameData.counters[4]];
            GameData.counters[6] = MainCanvas.player.rewardProgress;
            // Each point of counters[0] adds 5 max health and heals the unit fully: two points on
            // a max of 50 give 60 health. The same points also add 2 attack each.
            int health = MainCanvas.player.maxHealth + (GameData.counters[0] - tempCounters[0]) * 5;
            MainCanvas.player.health = health;
            MainCanvas.player.maxHealth = health;
            GameData.counters[5] = health;
            MainCanvas.player.defense += GameData.counters[1] - tempCounters[1];
            // Range gets 2 per point of counters[2], the same scale the constructor uses for type
            // 0.
            MainCanvas.player.attackRange += (GameData.counters[2] - tempCounters[2]) << 1;
            MainCanvas.player.attackPower += (GameData.counters[0] - tempCounters[0]) << 1;
            // The caller only sets a level-up when counters[4] + 1 is below levelExp.length, so
            // the new threshold index is valid.
            GameData.counters[4]++;
            MainCanvas.player.rewardProgress = 0;
            MainCanvas.player.levelThreshold = StoryText.levelExp[GameData.counters[4]];
        } else {
            GameData.counters[7] = MainCanvas.player.coins;
            GameData.counters[6] = MainCanvas.player.rewardProgress;
        }
    }

    static {
        // -1 means no cellTable record has been chosen yet. The room-change states need it set to
        // a real record before they run.
        currentCell = new int[]{-1, -1};
    }
}
