/*
 * Runs the game on one canvas. A thread calls step and repaint about every 60 ms; step drives the
 * state machine, and play moves the heroine from the held-key bits, runs each unit's updateAI and
 * scrolls the camera. Key presses set those bits and also drive the main menu and open
 * conversations, while a Form shows the status, equipment, save-slot, help and about pages through
 * commandAction. A save writes counters, bag, flags and place to one record store per slot with a
 * check value at the end; a load restores them and passes through the loading state, which
 * rebuilds the room's units. step, paint, keyPressed and commandAction all synchronize on the
 * canvas, and most state is static so Enemy can reach it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: title, main menu, the room in play, and the menu form's pages. World y + 112 is
 * screen y.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static final byte STATE_TITLE = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_PLAY = 2;
    /**
     * step raises progress each frame and switches to nextState once it passes 10; whoever enters
     * this state sets nextState and resets progress first, as load does.
     */
    public static final byte STATE_LOADING = 114;
    /**
     * Lasts one frame: step leaves it at once through enterBy, which sets STATE_PLAY.
     */
    public static final byte STATE_VILLAGE = -59;
    /**
     * The form's in-game page; pages 1 to 4 belong to the main-menu items of the same number.
     */
    public static final int PAGE_GAME = 0;
    public static final String NAME = "森林冒险";
    public static final String VERSION = "1.0.0";
    /**
     * hintIndex picks the banner drawRoom shows while hintTimer is above 0; play lowers the timer
     * once per frame.
     */
    public static final String[] HINTS = {"", "背包已满"};
    public static final String[] STAT_NAMES = {"力量", "防御", "魔力", "敏捷"};
    /**
     * Unit colours by type, standing in for the missing sprites.
     */
    public static final int[] COLORS = {0xff66aa, 0x44bb44, 0x9944cc, 0xbbaa22, 0xcc3333, 0xff8800, 0, 0, 0, 0, 0, 0, 0, 0,
        0x66ccff, 0x888888, 0, 0, 0, 0, 0, 0x3366ff, 0, 0, 0x66ffff};
    /**
     * Picked by room & 3, so the tutorial room 31 (31 & 3 = 3) gets the forest's floor colour.
     */
    public static final int[] FLOORS = {0x88cc66, 0xb08850, 0x99cc77, 0x3c7a3c};

    /**
     * All units of the room in play; rebuild and newPlayer put the heroine first, and units may
     * remove themselves during play's AI loop.
     */
    static Vector entities = new Vector();
    static Enemy player;
    /**
     * nextLine points it at each unit in turn while walking entities and sets it back to null
     * afterwards.
     */
    static Enemy currentEntity;
    /**
     * Set by load so the loading state calls rebuild at progress 5; rebuild clears it.
     */
    static boolean needsRebuild;
    static Vector effects = new Vector();
    static DamageNumber currentNumber;
    /**
     * Each entry is an int[][] reward that drawRoom shows as a banner; play drops the first once
     * its timer passes 30, so each stays for 31 frames, about 1.9 s at 60 ms.
     */
    static Vector pickups = new Vector();
    static Random random = new Random();
    static int lastRoom;
    static int room;
    /**
     * Row 0 is the camera position {a, b}, meaning a * 3 + b steps of 16 px, so one a is 48 px;
     * row 1 is the furthest position play scrolls to. Example: {2, 1} is 7 steps, 112 px.
     */
    static int[][] cameraTile = new int[2][2];
    /**
     * Subtracted from the scroll in drawRoom and added to her screen x in play, so both agree on
     * where she is drawn.
     */
    static int cameraOffsetX;
    static Image bgImage;
    static byte state;
    static byte nextState;
    static int progress;
    static int cursor;
    /**
     * At 0 or above, play walks her that way every frame and skips keys and the exit check; -1
     * gives control back.
     */
    static int pendingAction = -1;
    static int dialogIndex;
    /**
     * While above 0 a conversation is open: play takes no movement or fire input, and keyPressed
     * routes keys to the dialogue.
     */
    static int dialogLength;
    /**
     * castMagic's target: 40 px ahead of her by default, or the nearest monster.
     */
    static int aimX;
    static int aimY;
    static int hintIndex;
    static int hintTimer;
    /**
     * One counter per top-edge door of the room; drawRoom darkens 4 px of the door per count, and
     * rebuild resets them to zero.
     */
    static int[] slotHits = new int[0];
    /**
     * The bag: gear[id - 1] counts weapons and armour, items[toSlotIndex(id)] items and magic.
     */
    static int[] gear;
    /**
     * Ten slots: 0 to 7 hold items, 8 and 9 magic; addSlot will not raise a count past 9.
     */
    static int[] items;
    /**
     * Held keys, one bit per moveDir (0 up, 1 down, 2 left, 3 right), 16 for fire.
     */
    static int keyStates;
    /**
     * Frames the first pickup banner has been shown; reset only when an entry is removed.
     */
    static int pickupTimer;
    static String speaker;
    static String question;
    static Vector textLines = new Vector();
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    Display display;
    Form form;
    int page;
    int pageStep;
    ChoiceGroup choice;
    ChoiceGroup armourChoice;
    Command okCommand = new Command("确定", Command.OK, 1);
    Command backCommand = new Command("返回", Command.BACK, 1);
    Command saveCommand = new Command("保存", Command.SCREEN, 2);

    /**
     * The frame thread starts last, once form exists; a missing /bg.png throws from here before it
     * starts.
     */
    public MainCanvas(Display display) throws IOException {
        this.display = display;
        Enemy.menuScreen = this;
        setFullScreenMode(true);
        bgImage = Image.createImage("/bg.png");
        form = new Form(NAME);
        form.setCommandListener(this);
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // The game stands still while the menu form or another screen is shown.
            if (isShown()) {
                step();
                repaint();
                // Waits for the requested paint to finish before the next frame's timing is taken.
                serviceRepaints();
            }
            // A frame lasts about 60 ms: if step and paint took 45 ms the thread sleeps 15, and it
            // never sleeps less than 10.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame of the state machine.
     */
    synchronized void step() {
        switch (state) {
            // rebuild runs once, at progress 5, when a load asked for it; the bar paint draws is
            // full at progress 10 (160 px), and at 11 the state changes in the same frame, so
            // paint never draws a wider bar.
            case STATE_LOADING:
                progress++;
                if (progress == 5 && needsRebuild) {
                    rebuild();
                }
                if (progress > 10) {
                    state = nextState;
                }
                break;
            case STATE_VILLAGE:
                // Room 31's record 1 is the way into the village.
                enterBy(1);
                // A one-line conversation with the fixed intro text; with dialogLength 1 the next
                // press closes it through nextLine.
                dialogIndex = 0;
                dialogLength = 1;
                setDialog(StoryText.introLines[0], null, StoryText.introLines[1], 222);
                break;
            case STATE_PLAY:
                play();
                break;
            // Title and menu only count frames, which the title uses to blink its hint.
            default:
                progress++;
        }
    }

    static void play() {
        // A pending action walks her every frame and skips input and the exit check.
        if (pendingAction >= 0) {
            walk(pendingAction);
        } else if (player.state == Enemy.STATE_NONE && dialogLength == 0) {
            // Fire wins over movement.
            if ((keyStates & 16) != 0) {
                player.state = Enemy.STATE_STRIKE;
                player.timer = 0;
                player.setActionByType(3);
            } else {
                // Reset each frame so she shows action 0 with no key held; with two direction keys
                // both walks run and the later one sets the action.
                player.actionId = 0;
                for (int dir = 0; dir < 4; dir++) {
                    if ((keyStates & (1 << dir)) != 0) {
                        walk(dir);
                    }
                }
            }
            // Exits are checked only while she is free and no conversation is open.
            checkExits();
        }
        player.checkInteraction(0);
        for (int i = 0; i < entities.size(); i++) {
            Enemy e = (Enemy) entities.elementAt(i);
            e.updateAI();
            // A unit that removed itself leaves the next one at i.
            if (i >= entities.size() || entities.elementAt(i) != e) {
                i--;
            }
        }
        // After the practice fight the heroine stands for the tutorial's last lines.
        if (room == 31 && GameData.flagTable[4][0] == 1 && player.state == Enemy.STATE_NONE) {
            player.state = Enemy.STATE_IDLE;
            player.actionId = 0;
        }
        // The camera moves in 16-pixel steps to keep her between x 100 and 140 on screen.
        int cam = cameraTile[0][0] * 3 + cameraTile[0][1];
        // Her x on screen: with camera {1, 2} (5 steps, 80 px), offset 0 and posX 230 this is 150,
        // above 140, so the camera goes to 6 steps, {2, 0}; it moves one step per frame.
        int x = player.posX - (cam << 4) + cameraOffsetX;
        if (x > 140 && cam < cameraTile[1][0] * 3 + cameraTile[1][1]) {
            cam++;
        } else if (x < 100 && cam > 0) {
            cam--;
        }
        cameraTile[0][0] = cam / 3;
        cameraTile[0][1] = cam % 3;
        if (hintTimer > 0) {
            hintTimer--;
        }
        if (pickups.size() > 0 && ++pickupTimer > 30) {
            pickups.removeElementAt(0);
            pickupTimer = 0;
        }
    }

    static void walk(int dir) {
        // Each move is clamped to levelBounds, so she stops at the edge instead of crossing it.
        int step = player.stepSize + player.moveBias;
        int[] bounds = GameData.levelBounds[room];
        player.moveDir = dir;
        switch (dir) {
            // Up and down set action 6 or 7 directly and keep her facing; left and right set
            // facing and use the kind-2 action.
            case 0:
                player.posY = Math.max(bounds[0], player.posY - step);
                player.actionId = 6;
                break;
            case 1:
                player.posY = Math.min(bounds[1], player.posY + step);
                player.actionId = 7;
                break;
            case 2:
                player.posX = Math.max(bounds[2], player.posX - step);
                player.facing = 0;
                player.setActionByType(2);
                break;
            case 3:
                player.posX = Math.min(bounds[3], player.posX + step);
                player.facing = 1;
                player.setActionByType(2);
                break;
        }
        // Facing differs from the 1 in her unitStats row exactly when she faces left, so turnFlag
        // is 1 then.
        player.turnFlag = player.facing != GameData.unitStats[0][0][5] ? 1 : 0;
    }

    /**
     * Starts the room change of the first record whose zone (+5 x from, +6 x to, +7 y at most)
     * holds the heroine.
     */
    static void checkExits() {
        // Rows are scanned in order, each holding 17-int records, and the first record whose zone
        // holds her wins; currentCell keeps {row, offset} and STATE_SEEK passes the change to
        // Enemy. A zone whose x from is above its x to never matches.
        int[][] rows = GameData.cellTable[room];
        for (int row = 0; row < rows.length; row++) {
            for (int r = 0; r < rows[row].length; r += 17) {
                if (player.posX >= rows[row][r + 5] && player.posX <= rows[row][r + 6] && player.posY <= rows[row][r + 7]) {
                    Enemy.currentCell = new int[] {row, r};
                    player.state = Enemy.STATE_SEEK;
                    return;
                }
            }
        }
    }

    /**
     * Puts the heroine on the exit point of record number record of this room's row 0, so that
     * Enemy's room change runs from there.
     */
    static void enterBy(int record) {
        // The offset is record * 17, so record 2 starts at int 34; the record always comes from
        // row 0.
        Enemy.currentCell = new int[] {0, record * 17};
        player.posX = GameData.cellTable[room][0][record * 17];
        player.posY = GameData.cellTable[room][0][record * 17 + 1];
        player.state = Enemy.STATE_SEEK;
        state = STATE_PLAY;
    }

    static void rebuild() {
        // The heroine goes back in first with index 0; each placed unit's index is its position in
        // entities when created.
        entities.removeAllElements();
        entities.addElement(player);
        player.index = 0;
        effects.removeAllElements();
        int[][] rows = GameData.spawnTable[room];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length > 2) {
                entities.addElement(new Enemy(rows[i][0], rows[i][1], rows[i][2], rows[i][3], entities.size(), rows[i][4], rows[i][5]));
            }
        }
        // A fresh array puts every door's counter back to 0.
        slotHits = new int[GameData.xRanges[room].length];
        needsRebuild = false;
    }

    /**
     * A new heroine from GameData.counters, alone in entities.
     */
    static void newPlayer() {
        entities.removeAllElements();
        effects.removeAllElements();
        pickups.removeAllElements();
        player = new Enemy(0, 0, 0, 0, 0, 0, 0);
        // She starts at full health, counters[5]; current health is not kept in counters, so a
        // loaded game also starts at full health.
        player.maxHealth = player.health = GameData.counters[5];
        // Attack is twice the strength figure: strength 5 gives 10.
        player.attackPower = GameData.counters[0] << 1;
        player.defense = GameData.counters[1];
        player.coins = GameData.counters[7];
        player.rewardProgress = GameData.counters[6];
        entities.addElement(player);
        // Closes any conversation and pending walk left from before.
        dialogLength = 0;
        pendingAction = -1;
    }

    static void newAdventure() {
        System.arraycopy(GameData.newGameCounters, 0, GameData.counters, 0, GameData.counters.length);
        // Eight gear slots, six weapons then two armours, so gear index = item id - 1 and names
        // share that index.
        gear = new int[GameData.spawnPoolA.length + GameData.spawnPoolB.length];
        items = new int[GameData.spawnPoolC.length];
        // counters[9] is the weapon's gear index (0) and counters[10] the armour id (7), so
        // gear[0] and gear[6] start owned.
        gear[GameData.counters[9]] = 1;
        gear[GameData.counters[10] - 1] = 1;
        // A new flagTable clears every unlock, including type 4's, which play and nextLine read in
        // the tutorial.
        GameData.flagTable = new int[25][2];
        GameData.dialogTable = StoryText.dialogues[3][0];
        newPlayer();
        room = 31;
        // Room 31's record 2 leads into the room itself, along its arrival record 0.
        enterBy(2);
    }

    static int toSlotIndex(int id) {
        // Item ids 1..8 map to slots 0..7 and magic ids -1, -2 to 8, 9: for -1, 7 - (-1) = 8.
        return id > 0 ? id - 1 : 7 - id;
    }

    /**
     * The first bag slot that holds an item (magic false) or a magic (true); -1 when none does.
     */
    static int firstSlot(boolean magic) {
        // The lowest filled slot is the one keys 7 and 9 use and the HUD shows.
        for (int i = magic ? 8 : 0; i < (magic ? items.length : 8); i++) {
            if (items[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    boolean addSlot(int id, int kind, int slot) {
        // kind 1 picks the gear counts, any other kind the items; a slot already at 9 is refused
        // and left unchanged.
        int[] bag = kind == 1 ? gear : items;
        if (bag[slot] >= 9) {
            return false;
        }
        bag[slot]++;
        return true;
    }

    /**
     * Marks the type as unlocked, and how (2: by a defeat).
     */
    static void unlockSlot(int type, int how) {
        GameData.flagTable[type][0] = 1;
        GameData.flagTable[type][1] = how;
    }

    static void useItem() {
        int slot = firstSlot(false);
        if (slot >= 0) {
            items[slot]--;
            // Healing adds the slot's spawnPoolC figure, capped at maxHealth, and the number drawn
            // is that figure: at 95/100, slot 1 shows 30 but raises her only to 100.
            player.health = Math.min(player.maxHealth, player.health + GameData.spawnPoolC[slot][0]);
            effects.addElement(new DamageNumber(player.posX, player.posY - 18, effects.size(), GameData.spawnPoolC[slot][0], 1, (byte) 1));
        }
    }

    static void castMagic() {
        int slot = firstSlot(true);
        if (slot >= 0) {
            items[slot]--;
            // With no monster found she aims 40 px ahead in the direction she faces; the charge is
            // already spent either way.
            aimX = player.posX + (player.facing == 0 ? -40 : 40);
            aimY = player.posY;
            int nearest = Integer.MAX_VALUE;
            for (int i = 0; i < entities.size(); i++) {
                Enemy e = (Enemy) entities.elementAt(i);
                // Distance is |dx| + |dy|; the strict < keeps the earlier unit on a tie.
                int distance = Math.abs(e.posX - player.posX) + Math.abs(e.posY - player.posY);
                // Monsters are the units that give experience.
                if (!e.dead && e.summoned == 0 && e.type != 0 && GameData.unitAi[e.type][e.variant][14] > 0 && distance < nearest) {
                    nearest = distance;
                    aimX = e.posX;
                    aimY = e.posY;
                }
            }
            // For magic the spawnPoolC figure is an attack id: slot 8 gives attack 1, slot 9
            // attack 2.
            player.attackId = GameData.spawnPoolC[slot][0];
            player.state = Enemy.STATE_CAST;
            player.timer = 0;
            player.setActionByType(5);
        }
    }

    /**
     * Opens the conversation of a villager next to the heroine; false when none stands there.
     */
    static boolean talk() {
        for (int i = 0; i < entities.size(); i++) {
            Enemy e = (Enemy) entities.elementAt(i);
            // A villager within 24 px across and 12 px up or down counts; the first such unit in
            // entities wins.
            if (e.type == 21 && Math.abs(e.posX - player.posX) <= 24 && Math.abs(e.posY - player.posY) <= 12) {
                GameData.dialogTable = StoryText.dialogues[room][e.variant];
                dialogIndex = 0;
                dialogLength = GameData.dialogTable.length;
                showLine();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows line dialogIndex of dialogTable; a single-line conversation ends with the question.
     */
    static void showLine() {
        setDialog(GameData.dialogTable[dialogIndex][0], GameData.dialogTable.length == 1 ? StoryText.question : null, GameData.dialogTable[dialogIndex][1], 222);
    }

    static void setDialog(String name, String ask, String text, int width) {
        speaker = name;
        question = ask;
        textLines.removeAllElements();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            // Greedy wrap: each pass measures from start through the character at end; when that
            // passes width the line ends before it and the next starts there. The end == length
            // test comes first, so substringWidth is never asked for a character past the end;
            // empty text gives no lines, and breaks can fall between any two characters.
            if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > width) {
                textLines.addElement(text.substring(start, end));
                start = end;
            }
        }
    }

    /**
     * Shows the next line, or closes the conversation after its last. In room 31 the end of the
     * first part starts the practice fight, the end of the second leads out of the tutorial.
     */
    static void nextLine() {
        dialogIndex++;
        if (dialogIndex < dialogLength) {
            showLine();
            return;
        }
        // Closing sets dialogLength to 0 first, so play takes input again next frame unless her
        // state changes below.
        dialogLength = 0;
        if (room == 31 && player.state == Enemy.STATE_IDLE) {
            // Until type 4 is unlocked, every type-24 unit restarts in STATE_TRANSFORM while she
            // waits in STATE_PAUSE; after it, STATE_CHANGE_LEVEL carries her on with the cursor
            // reset.
            if (GameData.flagTable[4][0] != 1) {
                player.state = Enemy.STATE_PAUSE;
                for (int i = 0; i < entities.size(); i++) {
                    currentEntity = (Enemy) entities.elementAt(i);
                    if (currentEntity.type == 24) {
                        currentEntity.state = Enemy.STATE_TRANSFORM;
                        currentEntity.timer = 0;
                    }
                }
                currentEntity = null;
            } else {
                player.state = Enemy.STATE_CHANGE_LEVEL;
                cursor = 0;
            }
        }
    }

    int keyBit(int keyCode) {
        // Number keys are checked before game actions; the bits are 1 << moveDir for directions,
        // 16 for fire, and 0 for any other key.
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // The bit is set before the state switch, so a key that opens something still counts as
        // held until released or cleared.
        keyStates |= bit;
        switch (state) {
            case STATE_TITLE:
                // Any key leaves the title.
                state = STATE_MENU;
                cursor = 0;
                break;
            case STATE_MENU:
                if (bit == 1) {
                    // Adding 5 modulo 6 steps back one with wrap: from 0 to 5.
                    cursor = (cursor + 5) % 6;
                } else if (bit == 2) {
                    cursor = (cursor + 1) % 6;
                } else if (bit == 16 || keyCode == -6) {
                    // Clearing held bits keeps this fire press from also starting a strike once
                    // play begins.
                    keyStates = 0;
                    select(cursor);
                }
                break;
            case STATE_PLAY:
                if (dialogLength > 0) {
                    if (bit == 16 || keyCode == -6) {
                        keyStates = 0;
                        // Yes to the question: she hands over the first item of the bag.
                        int slot = question != null ? firstSlot(false) : -1;
                        if (slot >= 0) {
                            items[slot]--;
                        }
                        nextLine();
                    } else if (keyCode == -7) {
                        if (question == null) {
                            dialogIndex = dialogLength - 1;
                        }
                        nextLine();
                    }
                } else if (player.state == Enemy.STATE_NONE) {
                    if (keyCode == -6) {
                        keyStates = 0;
                        page = PAGE_GAME;
                        pageStep = 0;
                        updateMenu();
                        // While the form is shown the canvas is hidden, so run stops stepping the
                        // game.
                        display.setCurrent(form);
                    } else if (keyCode == KEY_NUM7) {
                        useItem();
                    } else if (keyCode == KEY_NUM9) {
                        castMagic();
                    } else if (bit == 16 && talk()) {
                        keyStates = 0;
                    }
                }
                break;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        keyStates &= ~keyBit(keyCode);
    }

    /**
     * Keys released while another screen is shown never reach the canvas.
     */
    protected void hideNotify() {
        keyStates = 0;
    }

    void select(int item) {
        // Item 0 starts a new game straight into play, 5 quits, and 1 to 4 open the matching form
        // page at its first step.
        switch (item) {
            case 0:
                newAdventure();
                break;
            case 5:
                GameMIDlet.quitApp();
                break;
            default:
                page = item;
                pageStep = 0;
                updateMenu();
                display.setCurrent(form);
        }
    }

    static String menuLabel(int item) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < StoryText.menuItems[item].length; i++) {
            sb.append(StoryText.menuItems[item][i]);
        }
        return sb.toString();
    }

    /**
     * Builds the form's page for page and pageStep.
     */
    void updateMenu() {
        // The page is rebuilt from scratch: OK and save are added back only where needed, back is
        // always present.
        form.deleteAll();
        form.removeCommand(okCommand);
        form.removeCommand(saveCommand);
        form.addCommand(backCommand);
        switch (page) {
            case PAGE_GAME:
                if (pageStep == 0) {
                    form.setTitle(StoryText.introLines[0]);
                    StringBuffer sb = new StringBuffer();
                    // Health, experience and coins come from the heroine, level and the four stats
                    // from counters.
                    sb.append("Lv " + GameData.counters[4] + "\nHP " + player.health + "/" + player.maxHealth);
                    sb.append("\nEXP " + player.rewardProgress + "/" + player.levelThreshold + "\n魔晶石 " + player.coins);
                    for (int i = 0; i < 4; i++) {
                        sb.append("\n" + STAT_NAMES[i] + " " + GameData.counters[i]);
                    }
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] > 0) {
                            // Item names follow the eight gear names: slot i is name gear.length +
                            // i, so slot 8, the first magic, is name 16.
                            sb.append("\n" + GameData.itemNames[gear.length + i] + " x" + items[i]);
                        }
                    }
                    form.append(new StringItem(null, sb.toString()));
                    choice = gearChoice("武器", 0, GameData.spawnPoolA.length, GameData.counters[9]);
                    armourChoice = gearChoice("防具", GameData.spawnPoolA.length, gear.length, GameData.counters[10] - 1);
                    form.addCommand(okCommand);
                    form.addCommand(saveCommand);
                    break;
                }
                // Step 1: the slot to save into.
            case 1:
            case 4:
                // Reached from the in-game page this is the save list, titled with the save
                // command's label.
                form.setTitle(page == PAGE_GAME ? saveCommand.getLabel() : menuLabel(page));
                choice = new ChoiceGroup(null, Choice.EXCLUSIVE);
                for (int i = 0; i < 3; i++) {
                    byte[] data = readSlot(i);
                    String label = StoryText.labels[1] + StoryText.labels[2 + i] + StoryText.labels[5];
                    // The level is the int at byte 16, counters[4], since the record begins with
                    // the counters at 4 bytes each; a missing or failing slot shows labels[0].
                    choice.append(label + (data == null ? StoryText.labels[0] : "Lv" + intAt(data, 16)), null);
                }
                form.append(choice);
                form.addCommand(okCommand);
                break;
            case 2:
                form.setTitle(menuLabel(2));
                form.append(new StringItem(null, StoryText.dialogues[3][0][3][1] + "\n"));
                form.append(new StringItem(null, StoryText.dialogues[3][0][5][1]));
                break;
            case 3:
                form.setTitle(menuLabel(3));
                form.append(new StringItem(null, NAME + "\n"));
                form.append(new StringItem(null, "版本 " + VERSION));
                break;
        }
    }

    ChoiceGroup gearChoice(String label, int from, int to, int equipped) {
        ChoiceGroup group = new ChoiceGroup(label, Choice.EXCLUSIVE);
        // Only owned pieces are listed, so list positions differ from gear indices; ownedAt maps a
        // selection back.
        for (int i = from; i < to; i++) {
            if (gear[i] > 0) {
                group.append(GameData.itemNames[i] + " x" + gear[i], null);
                if (i == equipped) {
                    group.setSelectedIndex(group.size() - 1, true);
                }
            }
        }
        form.append(group);
        return group;
    }

    /**
     * The gear index of the k-th owned piece between from and to.
     */
    static int ownedAt(int from, int to, int k) {
        for (int i = from; i < to; i++) {
            // k-- counts down only over owned pieces: with gear {1, 0, 2}, k = 1 passes index 0
            // and returns 2.
            if (gear[i] > 0 && k-- == 0) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Back from the save list returns to the status page; from a main-menu page it goes to
            // the menu with that item under the cursor; from the status page straight back to
            // play.
            if (page == PAGE_GAME && pageStep == 1) {
                pageStep = 0;
                updateMenu();
            } else {
                if (page != PAGE_GAME) {
                    state = STATE_MENU;
                    cursor = page;
                }
                display.setCurrent(this);
            }
            return;
        }
        switch (page) {
            case PAGE_GAME:
                // Save first opens the slot list; OK there writes the chosen slot and returns to
                // the status page.
                if (c == saveCommand) {
                    pageStep = 1;
                } else if (pageStep == 1) {
                    save(choice.getSelectedIndex());
                    pageStep = 0;
                } else {
                    // OK on the status page equips the selection: the weapon by gear index, the
                    // armour as gear index + 1, its id; owning only gear[6] gives armour 7.
                    GameData.counters[9] = ownedAt(0, GameData.spawnPoolA.length, choice.getSelectedIndex());
                    GameData.counters[10] = ownedAt(GameData.spawnPoolA.length, gear.length, armourChoice.getSelectedIndex()) + 1;
                    display.setCurrent(this);
                    return;
                }
                updateMenu();
                break;
            case 1:
                // An empty slot keeps the page open.
                if (load(choice.getSelectedIndex())) {
                    display.setCurrent(this);
                }
                break;
            case 4:
                try {
                    // Removes the slot's whole record store; the list is then redrawn to show it
                    // empty.
                    RecordStore.deleteRecordStore("save" + choice.getSelectedIndex());
                } catch (Exception e) {
                    // Nothing saved there.
                }
                updateMenu();
                break;
        }
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // Each int becomes four big-endian bytes; readInts must read the same arrays in the same
        // order and sizes.
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    /**
     * The progress record: counters, bag, flagTable, room, place and camera, then the Crc32 of
     * those bytes.
     */
    static byte[] record() throws IOException {
        // Copied first so the saved counters match the heroine.
        GameData.counters[5] = player.maxHealth;
        GameData.counters[6] = player.rewardProgress;
        GameData.counters[7] = player.coins;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: 11 counters (44 bytes), 8 gear (32), 10 items (40), 25 flag pairs (200) and 8
        // place ints (32), 348 bytes in all.
        writeInts(out, GameData.counters);
        writeInts(out, gear);
        writeInts(out, items);
        for (int i = 0; i < GameData.flagTable.length; i++) {
            writeInts(out, GameData.flagTable[i]);
        }
        writeInts(out, new int[] {room, player.posX, player.posY, cameraTile[0][0], cameraTile[0][1], cameraTile[1][0], cameraTile[1][1], cameraOffsetX});
        byte[] data = bytes.toByteArray();
        // The check covers those 348 bytes and goes through the same stream, so the second
        // toByteArray returns 352 bytes ending with it.
        out.writeInt(Crc32.compute(data, 0, data.length));
        return bytes.toByteArray();
    }

    static boolean save(int slot) {
        try {
            byte[] data = record();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            // One record per store: the first save adds it, later saves overwrite record 1, the id
            // a new record store gives its first record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The slot's record, or null when it is missing or fails its check.
     */
    static byte[] readSlot(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // The last four bytes hold the check; n > 0 rejects a record too short to carry
            // anything else.
            int n = data.length - 4;
            if (n > 0 && Crc32.compute(data, 0, n) == intAt(data, n)) {
                return data;
            }
        } catch (Exception e) {
            // No record store: the slot is empty.
        }
        return null;
    }

    /**
     * The big-endian int at offset, as DataOutputStream wrote it.
     */
    static int intAt(byte[] data, int offset) {
        // Each byte is masked with 0xff so a negative byte does not spread its sign into the
        // higher bits.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * Restores a slot and enters her room through the loading state; false for an empty slot.
     */
    static boolean load(int slot) {
        byte[] data = readSlot(slot);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Fresh bag arrays at the current table sizes; the record must have been written with
            // the same sizes for the reads to line up.
            gear = new int[GameData.spawnPoolA.length + GameData.spawnPoolB.length];
            items = new int[GameData.spawnPoolC.length];
            readInts(in, GameData.counters);
            readInts(in, gear);
            readInts(in, items);
            // The flag rows are filled in place.
            for (int i = 0; i < GameData.flagTable.length; i++) {
                readInts(in, GameData.flagTable[i]);
            }
            int[] place = new int[8];
            readInts(in, place);
            // newPlayer runs after the counters are read, so her stats come from the saved
            // figures.
            newPlayer();
            room = place[0];
            player.posX = place[1];
            player.posY = place[2];
            cameraTile[0][0] = place[3];
            cameraTile[0][1] = place[4];
            cameraTile[1][0] = place[5];
            cameraTile[1][1] = place[6];
            cameraOffsetX = place[7];
        } catch (IOException e) {
            return false;
        }
        // The loading state rebuilds the room's units at progress 5 and reaches play at 11.
        needsRebuild = true;
        nextState = STATE_PLAY;
        state = STATE_LOADING;
        progress = 0;
        return true;
    }

    static void drawClippedImage(Graphics g, int x, int y, Image img, int srcX, int srcY, int w, int h) {
        // Clips to a w by h box at (x, y) and draws the image shifted so that (srcX, srcY) lands
        // on (x, y); the clip then returns to the full 240 by 320 screen.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    protected synchronized void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (state) {
            case STATE_TITLE:
                g.setColor(0xffffff);
                g.drawString(NAME, 120, 100, Graphics.HCENTER | Graphics.TOP);
                // progress rises once per frame on the title, so the hint shows for 8 frames and
                // hides for 8.
                if (progress / 8 % 2 == 0) {
                    g.drawString(StoryText.pressKeyHints[1][0], 120, 220, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case STATE_MENU:
                for (int i = 0; i < 6; i++) {
                    g.setColor(i == cursor ? 0xffcc00 : 0x404040);
                    // Six buttons 30 px apart from y 70; the one under the cursor is yellow with
                    // black text.
                    g.fillRect(60, 70 + i * 30, 120, 24);
                    g.setColor(i == cursor ? 0 : 0xffffff);
                    g.drawString(menuLabel(i), 120, 75 + i * 30, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case STATE_PLAY:
                drawRoom(g);
                break;
            default:
                g.setColor(0xffffff);
                g.drawRect(40, 200, 160, 8);
                g.fillRect(40, 200, progress * 16, 8);
        }
    }

    static void drawRoom(Graphics g) {
        // Scroll in pixels: camera {2, 1} with offset 0 gives 2 * 48 + 16 = 112.
        int cam = cameraTile[0][0] * 48 + (cameraTile[0][1] << 4) - cameraOffsetX;
        int[] bounds = GameData.levelBounds[room];
        g.setColor(0x605040);
        g.fillRect(0, 28, 240, 292);
        g.setColor(FLOORS[room & 3]);
        // The floor starts 4 px above the top bound and ends 8 px below the bottom, widened 16 px
        // each side: room 0 spans y 148 to 270 and is 742 px wide.
        g.fillRect(bounds[2] - 16 - cam, bounds[0] + 108, bounds[3] - bounds[2] + 32, bounds[1] - bounds[0] + 12);
        // Doors on the top edge open as slotHits rises to 8.
        for (int i = 0; i < slotHits.length; i++) {
            int x = GameData.xRanges[room][i][0] - cam;
            int w = GameData.xRanges[room][i][1] - GameData.xRanges[room][i][0];
            g.setColor(0x8b4513);
            // A door is 36 px tall and ends where the floor begins; its dark fill grows 4 px per
            // hit.
            g.fillRect(x, bounds[0] + 72, w, 36);
            g.setColor(0);
            g.fillRect(x + 2, bounds[0] + 74, w - 4, slotHits[i] * 4);
        }
        for (int i = 0; i < entities.size(); i++) {
            Enemy e = (Enemy) entities.elementAt(i);
            e.updateScreenPosition();
            int w = GameData.unitStats[e.type][e.variant][9];
            int h = GameData.unitStats[e.type][e.variant][10];
            g.setColor(e.type == 15 && e.state == Enemy.STATE_DROP ? 0xffd700 : e.type == 14 ? COLORS[14] + e.variant * 0x300000 : COLORS[e.type]);
            // The bottom edge sits at the unit's posY and the rectangle is centred on its screen
            // x.
            g.fillRect(e.screenX - (w >> 1), e.posY + 112 - h, w, h);
            g.setColor(0);
            g.fillRect(e.facing == 0 ? e.screenX - (w >> 1) + 2 : e.screenX + (w >> 1) - 4, e.posY + 116 - h, 2, 2);
            if (e.type == 0 && e.state == Enemy.STATE_STRIKE) {
                g.setColor(0xffffff);
                int reach = GameData.unitAi[0][0][5];
                // A line of her reach, rising 2 px per frame of the strike's timer.
                g.drawLine(e.screenX, e.posY + 100, e.facing == 0 ? e.screenX - reach : e.screenX + reach, e.posY + 100 - (e.timer << 1));
            }
            e.drawHealthBar(g);
            e.drawAttackBar(g);
        }
        // Backwards, so an entry that removes itself shifts only entries already drawn.
        for (int i = effects.size() - 1; i >= 0; i--) {
            DamageNumber d = (DamageNumber) effects.elementAt(i);
            d.computeTargetX();
            // Entries with digit frames draw themselves; the rest are rings of radius 4 + 2 *
            // life, white when delay is 0, ticked here.
            if (d.digitFrames != null) {
                d.render(g);
            } else {
                g.setColor(d.delay == 0 ? 0xffffff : 0xff6600 + d.delay * 0x20);
                int r = 4 + (d.life << 1);
                g.drawArc(d.targetX - r, d.posY + 112 - r, r << 1, r << 1, 0, 360);
                d.tick();
            }
        }
        drawHud(g);
        if (pickups.size() > 0) {
            int[][] reward = (int[][]) pickups.elementAt(0);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 2; i++) {
                // Each of the first two reward parts names a piece, kind 1 by gear id - 1 and
                // otherwise by bag slot after the gear names; the third part's first value follows
                // the plus sign.
                sb.append(GameData.itemNames[reward[i][1] == 1 ? reward[i][0] - 1 : gear.length + reward[i][2]]).append(' ');
            }
            drawBanner(g, sb.append('+').append(reward[2][0]).toString(), 40);
        }
        if (hintTimer > 0) {
            drawBanner(g, HINTS[hintIndex], 62);
        }
        if (dialogLength > 0) {
            int fh = font.getHeight();
            // Rows for the speaker, the text and the question or hint, plus 8 px: with 3 lines and
            // a 15 px font the box is 83 px tall and starts at y 235.
            int h = (textLines.size() + 2) * fh + 8;
            int top = 318 - h;
            g.setColor(0x000040);
            g.fillRect(2, top, 236, h);
            g.setColor(0xffffff);
            g.drawRect(2, top, 235, h - 1);
            g.setColor(0xffff80);
            g.drawString(speaker, 9, top + 4, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            for (int i = 0; i < textLines.size(); i++) {
                g.drawString((String) textLines.elementAt(i), 9, top + 4 + (i + 1) * fh, Graphics.TOP | Graphics.LEFT);
            }
            if (question != null) {
                g.setColor(0xffff80);
                g.drawString(question, 9, top + 4 + (textLines.size() + 1) * fh, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(StoryText.pressKeyHints[1][1], 232, 314, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    static void drawBanner(Graphics g, String text, int y) {
        g.setColor(0);
        // A 200 px strip centred on the 240 px screen, one font row plus 4 px high.
        g.fillRect(20, y, 200, font.getHeight() + 4);
        g.setColor(0xffffff);
        g.drawString(text, 120, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The weapon at top left, the red health and green experience bars, the quick slots of keys 7
     * and 9 at top right.
     */
    static void drawHud(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, 240, 28);
        g.setColor(0xffffff);
        g.drawRect(2, 2, 40, 23);
        // The weapon's pool row is also its index in itemNames.
        g.drawString(GameData.itemNames[GameData.counters[9]], 22, 6, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.fillRect(46, 4, 102, 8);
        g.fillRect(46, 15, 102, 8);
        g.setColor(0xff0000);
        // Bars are at most 100 px: 45 of 100 health fills 45, 60 of 120 fills 50; negative health
        // draws an empty bar.
        g.fillRect(47, 5, Math.max(0, player.health) * 100 / player.maxHealth, 6);
        g.setColor(0x00cc00);
        // Experience past the threshold still fills only 100 px.
        g.fillRect(47, 16, Math.min(100, player.rewardProgress * 100 / player.levelThreshold), 6);
        drawQuickSlot(g, 164, firstSlot(false));
        drawQuickSlot(g, 202, firstSlot(true));
    }

    static void drawQuickSlot(Graphics g, int x, int slot) {
        g.setColor(0xffffff);
        g.drawRect(x, 2, 36, 23);
        // A slot of -1 leaves the box empty; otherwise the name sits on top and the count below.
        if (slot >= 0) {
            g.drawString(GameData.itemNames[gear.length + slot], x + 18, 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("x" + items[slot], x + 18, 13, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
