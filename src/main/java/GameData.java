/**
 * The game's tables. Rooms: 31 the tutorial, 0 the village, 1 a house in it, 2 the village's east
 * side, 3 the forest. Types: 0 heroine, 1-4 monsters, 5 projectile, 14 status effect, 15 dying unit
 * and drop, 21 villagers, 24 the tutorial unit.
 */
public class GameData {
    /**
     * Figures of a new game: strength, defence, power, a fourth stat, level, max health,
     * experience, coins, unused, weapon (pool A row), armour (pool B id).
     */
    public static final int[] newGameCounters = {5, 2, 5, 3, 1, 100, 0, 0, 0, 0, 7};
    /**
     * Live figures of the running game, laid out like newGameCounters: newAdventure copies them
     * in, and record and load write and read all eleven in this order. Max health, experience and
     * coins (indices 5 to 7) are copied from the heroine only just before a save, so during play
     * those three can differ from hers.
     */
    public static int[] counters = new int[11];

    /**
     * [type][variant]: health, coins, attack, defence, step, facing, start state, wander x, wander
     * y, width, height, effect subtype inflicted, immune to effects.
     */
    public static int[][][] unitStats = new int[25][][];
    /**
     * [type][variant]: sight, chase radius, skill chance, -, -, reach, -, -, -, -, -, hit frame, -,
     * knockback frames, experience, cooldown, drop chance, coins.
     */
    public static int[][][] unitAi = new int[25][][];
    /**
     * [type] rows of {kind, actionId, attackIds...}.
     */
    public static int[][][] actionTable = new int[25][][];
    /**
     * [id]: kind, ends on first hit when 0, damage, -, spark style, lifetime, hit period, reach,
     * half height, unit type, actionId, speed, cast frames, spawn offset x, spawn offset y.
     */
    public static int[][] attackTable = {
        {0, 0, 12, 0, 1, 40, 1, 10, 8, 5, 0, 4, 16, -10, 14},
        {4, 1, 30, 0, 2, 12, 3, 20, 12, 5, 1, 1, 12, 20, 0},
        {1, 1, 20, 0, 3, 10, 2, 24, 12, 5, 2, 0, 10, 0, 0},
    };
    /**
     * [room] rows of {type, actionId, x, y, group, variant}; a row of just {type, actionId} is not
     * placed by the loading step.
     */
    public static int[][][] spawnTable = new int[32][][];
    /**
     * [room][row]: records of 17 ints: exit x, exit y, mode, entry x, entry y, zone x from, zone x
     * to, zone y at most, canvas state after, destination room, camera 4 ints, destination row,
     * destination record, camera offset.
     */
    public static int[][][] cellTable = new int[32][][];
    /**
     * [room]: top, bottom, left, right.
     */
    public static int[][] levelBounds = new int[32][];
    /**
     * [room]: doors on the top edge, {x from, x to}.
     */
    public static int[][][] xRanges = new int[32][][];
    /**
     * [type]: {unlocked, how}.
     */
    public static int[][] flagTable = new int[25][2];
    /**
     * The conversation on show, as rows of {speaker, text}: showLine reads row dialogIndex, talk
     * swaps in StoryText.dialogues[room][variant] for the villager spoken to, and newAdventure
     * resets it.
     */
    public static String[][] dialogTable = StoryText.dialogues[3][0];
    /**
     * Weapons, ids 1..6: -, drop threshold, -, effect subtype.
     */
    public static int[][] spawnPoolA = {
        {0, 0, 0, 0},
        {0, 300, 0, 0},
        {0, 600, 0, 0},
        {0, 650, 0, 1},
        {0, 650, 0, 2},
        {0, 700, 0, 3},
    };
    /**
     * Armour, ids 7..8: -, drop threshold, subtype warded off.
     */
    public static int[][] spawnPoolB = {
        {0, 2000, 0},
        {0, 400, 3},
    };
    /**
     * Items (ids 1..8: health restored) and magic (ids 9.. returned as -1..: attack id), then
     * the drop threshold.
     */
    public static int[][] spawnPoolC = {
        {20, 0},
        {30, 0},
        {15, 0},
        {50, 50},
        {100, 300},
        {40, 80},
        {25, 60},
        {10, 0},
        {1, 80},
        {2, 90},
    };
    /**
     * Names by id: pool A, pool B, then pool C.
     */
    public static String[] itemNames = {
        "木剑", "铁剑", "钢剑", "冰剑", "泥剑", "毒剑",
        "布衣", "皮甲",
        "药草", "面包", "苹果", "药水", "大药水", "蜂蜜", "牛奶", "棒棒糖", "火球", "冰锥",
    };

    static {
        // Width 16 and height 32 size her rectangle in drawRoom, and walk compares her facing with
        // the 1 here, so turnFlag is 1 whenever she faces left. newPlayer replaces the health
        // figure with counters[5].
        unitStats[0] = new int[][] {{100, 0, 10, 2, 3, 1, -1, 0, 0, 16, 32, 0, 0}};
        unitStats[1] = new int[][] {{40, 5, 8, 1, 2, 0, 0, 40, 20, 20, 16, 0, 0}};
        unitStats[2] = new int[][] {{50, 8, 7, 1, 2, 0, 0, 40, 20, 18, 28, 0, 0}};
        unitStats[3] = new int[][] {{60, 8, 9, 2, 2, 0, 0, 40, 20, 20, 24, 3, 0}};
        unitStats[4] = new int[][] {
            {200, 50, 14, 4, 2, 0, 0, 40, 20, 28, 36, 0, 1},
            {30, 0, 6, 0, 2, 0, 0, 40, 20, 24, 28, 0, 0},
        };
        unitStats[5] = new int[][] {{1, 0, 0, 0, 0, 0, 20, 0, 0, 10, 10, 0, 1}};
        // Four identical variants that drawRoom tints by variant: variant 3 gets 0x66ccff + 3 *
        // 0x300000 = 0xf6ccff.
        unitStats[14] = new int[4][];
        for (int i = 0; i < 4; i++) {
            unitStats[14][i] = new int[] {1, 0, 0, 0, 0, 0, 23, 0, 0, 8, 8, 0, 1};
        }
        unitStats[15] = new int[][] {
            {1, 0, 0, 0, 0, 0, 17, 0, 0, 12, 10, 0, 1},
            {1, 0, 0, 0, 0, 0, 17, 0, 0, 12, 10, 0, 1},
        };
        unitStats[21] = new int[4][];
        // Villagers, like the tutorial unit, get all-zero AI rows; with experience 0, castMagic
        // never aims at them.
        unitAi[21] = new int[4][18];
        for (int i = 0; i < 4; i++) {
            unitStats[21][i] = new int[] {100, 0, 0, 0, 1, 0, 0, 30, 10, 16, 30, 0, 1};
        }
        unitStats[24] = new int[][] {{100, 0, 0, 0, 0, 0, 0, 0, 0, 14, 14, 0, 1}};
        unitAi[24] = new int[1][18];

        // Of the heroine's row, the shown code reads reach 24, as the length of the strike line in
        // drawRoom.
        unitAi[0] = new int[][] {{0, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0, 3, 0, 6, 0, 4, 0, 0}};
        // Experience (index 14) is 15, 25 and 20 for types 1 to 3; a nonzero value is what
        // castMagic uses to tell monsters from other units.
        unitAi[1] = new int[][] {{60, 90, 0, 0, 0, 16, 0, 0, 0, 0, 0, 4, 0, 6, 15, 20, 50, 8}};
        unitAi[2] = new int[][] {{90, 120, 40, 0, 0, 14, 0, 0, 0, 0, 0, 4, 0, 6, 25, 20, 50, 10}};
        unitAi[3] = new int[][] {{60, 90, 0, 0, 0, 16, 0, 0, 0, 0, 0, 4, 0, 6, 20, 20, 50, 9}};
        unitAi[4] = new int[][] {
            {70, 100, 0, 0, 0, 20, 0, 0, 0, 0, 0, 4, 0, 4, 100, 16, 100, 70},
            {80, 120, 0, 0, 0, 18, 0, 0, 0, 0, 0, 4, 0, 6, 40, 20, 0, 5},
        };

        // MainCanvas asks the heroine for kind 2 while she walks, kind 3 for a strike and kind 5
        // for a cast; only type 2's kind-5 row names an attack id, attackTable row 0.
        actionTable[0] = new int[][] {{0, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4}};
        actionTable[1] = new int[][] {{0, 0}, {2, 1}, {3, 2}, {4, 3}};
        actionTable[2] = new int[][] {{0, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4, 0}};
        // Types 3 and 4 share type 1's array object, and 14 and 15 share type 5's, so a change to
        // one reaches all that share it.
        actionTable[3] = actionTable[1];
        actionTable[4] = actionTable[1];
        actionTable[5] = new int[][] {{0, 0}};
        actionTable[14] = actionTable[5];
        actionTable[15] = actionTable[5];
        actionTable[21] = new int[][] {{0, 0}, {2, 1}, {11, 2}, {12, 3}};
        actionTable[24] = new int[][] {{0, 4}};

        // walk clamps y between the first two values and x between the last two; in room 0, x
        // stays within 10..720.
        levelBounds[0] = new int[] {40, 150, 10, 720};
        levelBounds[1] = new int[] {40, 150, 10, 230};
        levelBounds[2] = new int[] {40, 150, 10, 470};
        levelBounds[3] = new int[] {40, 150, 10, 710};
        levelBounds[31] = new int[] {40, 150, 10, 620};

        // Room 0's one door spans x 190 to 210, the same span as the zone of its cellTable record
        // 1; rebuild gives slotHits one counter per door, and the other rooms share one empty
        // array.
        xRanges[0] = new int[][] {{190, 210}};
        xRanges[1] = new int[0][];
        xRanges[2] = xRanges[1];
        xRanges[3] = xRanges[1];
        xRanges[31] = xRanges[1];

        spawnTable[0] = new int[][] {
            {21, 0, 120, 70, 0, 0}, {21, 0, 350, 110, 0, 1}, {21, 0, 480, 80, 0, 2}, {21, 0, 600, 120, 0, 3},
        };
        spawnTable[1] = new int[][] {
            {21, 0, 60, 80, 0, 0}, {21, 0, 120, 120, 0, 1}, {21, 0, 170, 70, 0, 2}, {21, 0, 200, 110, 0, 3},
        };
        spawnTable[2] = new int[][] {
            {21, 0, 100, 90, 0, 0}, {21, 0, 250, 120, 0, 1}, {21, 0, 380, 80, 0, 2},
        };
        spawnTable[3] = new int[][] {
            {1, 0, 150, 80, 0, 0}, {1, 0, 260, 130, 0, 0}, {2, 0, 350, 90, 0, 0}, {3, 0, 450, 120, 0, 0},
            {4, 0, 620, 100, 1, 0},
        };
        spawnTable[31] = new int[][] {{24, 0, 520, 100, 0, 0}, {4, 0}};

        // Record 0 (zone x 705..800) leads to room 2, and record 1, the door zone at y 40 or less,
        // to room 1. Record 2's zone runs from 1 to 0, so checkExits never matches it; it is
        // reached only as a destination. Example: at x 710, y 100 the heroine matches record 0.
        cellTable[0] = new int[][] {{
            730, 100, 0, 690, 100, 705, 800, 999, 2, 2, 0, 0, 5, 0, 0, 0, 0,
            200, 20, 1, 200, 46, 190, 210, 40, 2, 1, 0, 0, 0, 0, 0, 0, 0,
            300, 100, 0, 300, 100, 1, 0, 0, 2, -1, 0, 0, 0, 0, 0, 0, 0,
        }};
        cellTable[1] = new int[][] {{
            -10, 100, 0, 30, 100, -100, 12, 999, 2, 0, 1, 2, 10, 1, 0, 1, 0,
        }};
        cellTable[2] = new int[][] {{
            -10, 100, 0, 30, 100, -100, 12, 999, 2, 0, 10, 1, 10, 1, 0, 0, 0,
            480, 100, 0, 440, 100, 458, 600, 999, 2, 3, 0, 0, 10, 0, 0, 0, 0,
        }};
        cellTable[3] = new int[][] {{
            -10, 100, 0, 30, 100, -100, 12, 999, 2, 2, 5, 0, 5, 0, 0, 1, 0,
        }};
        // Every zone here runs from 1 to 0, so no exit is walked into: record 1 leads to room 0's
        // record 2 when STATE_VILLAGE calls enterBy(1), and newAdventure enters by record 2.
        cellTable[31] = new int[][] {{
            -10, 100, 0, 40, 100, 1, 0, 0, 2, -1, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 3, 2, 10, 1, 0, 2, 0,
            0, 0, 0, 0, 0, 1, 0, 0, 2, -1, 0, 0, 8, 1, 0, 0, 0,
        }};
    }
}
