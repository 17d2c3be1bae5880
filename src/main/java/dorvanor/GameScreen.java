/*
 * Runs a tile-based rock-pushing game on a 176x220 canvas. A worker thread advances a numeric
 * state every tickDelay milliseconds and updates a 15-wide cell grid and up to 20 sprites, while
 * paint draws from an off-screen frame buffer and a separate playfield image. Play moves from the
 * cover (13) to the menu (6), then builds a level (0), reveals it (1) and plays (2). Collecting
 * five keys pauses (3) and wipes (4) back to building the next level; losing the last life records
 * the score (5) and returns to 6. Key handlers only set the held direction or switch states, and
 * updateSprites consumes that direction. Scores persist in one record store, and three one-time
 * popups can ask for a confirmed text message before play continues, with the confirmed stage kept
 * in a second store.
 */
package dorvanor;

import app.ui.MenuCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * MIDI player created by startMusic; it stays null if creation fails, so every use sits inside
     * a try block or a null check.
     */
    Player player;
    MenuCanvas menu;
    /**
     * index, column and counter are shared scratch values. initGame uses them to cut tiles, and
     * updateSprites uses index as the current sprite, column as that sprite's grid cell and
     * counter as an inner-loop cursor.
     */
    int index;
    int column;
    int counter;
    /**
     * Player walking frames, four per direction in moveDir order 1 to 4. updateSprites picks
     * (moveDir - 1) * 4 + tick % 4, so moving down (4) on tick 6 reads entry 14, which is frame 3.
     */
    final int[] animFrames = {7, 8, 9, 8, 10, 11, 12, 11, 4, 5, 6, 5, 1, 2, 3, 2};
    /**
     * Enemy spin cycle, indexed by tick % 8.
     */
    final int[] spinFrames = {32, 33, 34, 35, 36, 35, 34, 33};
    /**
     * This table and the next three are indexed by difficulty, which is the level capped at 5.
     * They give enemies alive at once, stone walls placed, enemy pixels per tick and rocks placed.
     */
    final int[] spawnLimits = {2, 3, 4, 2, 3, 4};
    final int[] stoneCounts = {5, 6, 7, 8, 9, 10};
    final int[] speeds = {1, 1, 1, 2, 2, 2};
    final int[] rockCounts = {29, 27, 25, 23, 21, 19};
    // 15 columns x 14 rows: 0 empty, 1 wall, 2..9 rock, 10..17 block holding a key
    int[] grid;
    /**
     * Game phase read by run, paint and the key handlers: 0 build level, 1 reveal, 2 play, 3 level
     * cleared, 4 wipe out, 5 record score, 6 menu or game-over screen, 13 cover.
     */
    int state;
    /**
     * Counts run iterations and wraps from 255 to 0; several states reset it to time their
     * animations.
     */
    int tick;
    /**
     * Held direction from keyPressed, or 0 when no key is down. Values 1 to 4 index cellDelta,
     * pixelDX and pixelDY as left, right, up and down.
     */
    int direction;
    /**
     * nextCell and beyondCell hold the grid values one and two cells ahead of the player in the
     * held direction.
     */
    int nextCell;
    int beyondCell;
    int level;
    /**
     * Key blocks broken on this level; a fifth one ends the level.
     */
    int collected;
    int difficulty;
    int lives;
    /**
     * Parallel sprite tables with 20 slots, where slot 0 is always the player and spriteCount
     * marks how many slots are live. Positions are in pixels, and x / 16 and y / 16 give the grid
     * column and row.
     */
    int[] xPos;
    int[] yPos;
    int[] xSpeed;
    int[] ySpeed;
    int[] moveDir;
    int[] frame;
    int[] behavior;
    int[] timer;
    int spriteCount;
    /**
     * Enemies currently alive, checked against the spawnLimits cap; crushed enemies decrement it
     * so new ones can spawn.
     */
    int spawned;
    /**
     * Cell index offset for each direction in a grid 15 cells wide; pixelDX and pixelDY give the
     * same step as 16 pixels.
     */
    int[] cellDelta = {0, -1, 1, -15, 15};
    int[] pixelDX = {0, -16, 16, 0, 0};
    int[] pixelDY = {0, 0, 0, -16, 16};
    Image spriteSheet;
    Image coverImage;
    Image faceImage;
    Image paperHighImage;
    Image paperLowImage;
    Image wordImage;
    /**
     * Start offsets for the sliding strip on the cover; the 5-pixel gap between them is kept once
     * the strip stops at x 0.
     */
    int paperX = -72;
    int wordX = -67;
    int blinkTick = 0;
    /**
     * The face overlay shows for one tick out of every blinkPeriod ticks.
     */
    int blinkPeriod = 20;
    Image background;
    /**
     * frameBuffer holds the whole screen including the header; playfield holds only the grid area
     * and is drawn 18 pixels down.
     */
    Image frameBuffer;
    Image playfield;
    Image[] tiles;
    Image coverScreen;
    Graphics screenGraphics;
    Graphics playGraphics;
    long tickDelay;
    long score;
    Thread thread;
    boolean soundOn = true;
    boolean active;
    boolean showFace = false;
    /**
     * Makes state 6 show the menu only once; run clears it right after calling show.
     */
    boolean menuPending = true;
    /**
     * Amount of the most recent addScore call. On the first level, paint treats a value of 50,
     * which an enemy crush gives, as the trigger for the first popup.
     */
    long lastGain = 0;
    int highScore = 0;
    /**
     * popupId is the popup stage currently claimed (1 to 3) and paidStage is the highest stage
     * known to be paid; both are static and shared.
     */
    static boolean popupVisible = false;
    static byte popupId = 0;
    /**
     * Characters per wrapped popup line.
     */
    static int charsPerLine = 9;
    static int paidStage = 0;
    int popupWidth = 176;
    int popupHeight = 208;
    int popupTop = 40;
    /**
     * Popup texts for stages 1 to 3, read at popupId - 1.
     */
    String[] popupTexts = {"欲知魔法少女卓娅怎样得到元素钥匙？点击确定1.5元即可继续游戏", "欲知魔法少女卓娅能否收集齐元素钥匙，点击确定1.5元即知", "欲知魔法少女卓娅能否收集齐元素钥匙，点击确定1.5元即玩至通关"};
    private static MessageConnection smsConnection;
    private static Random random;

    /**
     * Builds the menu first because initGame and the later handlers use it. Any exception is only
     * printed, and the steps after it are skipped.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        try {
            initMenu();
            initGame();
            startThread();
            startMusic();
        } catch (Exception e) {
            System.out.println("Constructor error:" + e);
        }
    }

    /**
     * Resets level and lives, allocates the off-screen images and sprite tables, and puts the game
     * on the cover screen. Every restart calls it again, so each call replaces the images and
     * arrays.
     */
    private void initGame() {
        this.level = 0;
        this.lives = 2;
        this.tickDelay = 100L;
        this.frameBuffer = Image.createImage(176, 220);
        this.screenGraphics = this.frameBuffer.getGraphics();
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 176, 220);
        this.playfield = Image.createImage(176, 202);
        this.playGraphics = this.playfield.getGraphics();
        this.playGraphics.setColor(0);
        try {
            // A failed load stops the remaining loads in this block and is only printed.
            this.spriteSheet = Image.createImage("/res/dorvanor.png");
            this.coverImage = Image.createImage("/res/cov.png");
            this.faceImage = Image.createImage("/res/face.png");
            this.paperHighImage = Image.createImage("/res/paperH.png");
            this.paperLowImage = Image.createImage("/res/paperL.png");
            this.wordImage = Image.createImage("/res/word.png");
            this.background = Image.createImage("/res/bg.png");
        } catch (Exception e) {
            System.out.println("createimage error:" + e);
        }
        // Cuts the sheet into 48 tiles of 16x16, eight per row, so tile n comes from x = (n % 8) *
        // 16, y = (n / 8) * 16. Tile 13, for example, comes from (80, 16).
        this.tiles = new Image[48];
        this.counter = 0;
        this.index = 0;
        this.column = 0;
        while (this.counter < 48) {
            this.tiles[this.counter] = cropImage(this.spriteSheet, this.column * 16, this.index * 16, 16, 16);
            this.counter++;
            this.column++;
            if (this.column == 8) {
                this.column = 0;
                this.index++;
            }
        }
        // Copies the top 176x220 region of the cover image into its own image.
        this.coverScreen = cropImage(this.coverImage, 0, 0, 176, 220);
        // 210 cells form the 15 x 14 grid, with cell index row * 15 + column.
        this.grid = new int[210];
        this.xPos = new int[20];
        this.yPos = new int[20];
        this.xSpeed = new int[20];
        this.ySpeed = new int[20];
        this.frame = new int[20];
        this.moveDir = new int[20];
        this.behavior = new int[20];
        this.timer = new int[20];
        this.state = 13;
        this.active = true;
    }

    private void initMenu() {
        String[] options = {"进入游戏", "声音设置", "游戏帮助", "客服信息", "最高纪录", "退出游戏"};
        this.menu = new MenuCanvas(DorvanorMIDlet.instance, this, this, options, -6, -7);
    }

    /**
     * Handles menu callbacks. Id -1 resumes and, from the menu state 6, starts a fresh level
     * build. Ids 1 to 4 open sound settings, help, contact text and the stored high score. Id 5
     * exits from state 6, or during play abandons the run and returns to the cover with score,
     * game and lives reset.
     */
    public final void menuSelected(int id, String label) {
        switch (id) {
            case -1:
                this.active = true;
                if (this.state == 6) {
                    this.state = 0;
                    return;
                }
                return;
            case 0:
                this.menu.goBack();
                return;
            case 1:
                this.menu.showSettings("声音设置", this.soundOn);
                return;
            case 2:
                this.menu.showText("游戏帮助", "魔王闯入了魔法少女卓娅所在的魔法世界，并用黑暗咒语封印了所有代表光明力量的元素钥匙。美丽勇敢的卓娅为了得到被魔王封印在岩石中的元素钥匙，而独自闯入了由魔界使者守卫的魔法石阵，魔界使者相当凶残，靠近他的人都会死掉。每关都有五把元素钥匙，收集它们就可以过关了。控制主角推动岩石来进行战斗，当岩石后方有障碍物时，岩石就会碎掉同时封印其中的元素钥匙也会掉出。     主角控制:       方向键或者2468键");
                return;
            case 3:
                this.menu.showText("示例工作室", "help.example客服电话：        000-0000-0000         客服邮箱：        service@help.example");
                return;
            case 4:
                // loadHighScore may first create the score store with the current score as its
                // only record.
                this.menu.showHighScore(loadHighScore());
                return;
            case 5:
                if (this.state == 6) {
                    DorvanorMIDlet.exitApp();
                    return;
                } else if (this.state == 2) {
                    this.state = 13;
                    this.menu.goBack();
                    this.score = 0L;
                    this.active = true;
                    this.menuPending = true;
                    initGame();
                    startThread();
                    repaint();
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Draws either a pending popup or, after deciding whether to raise one, the game. Stages are
     * tried in order: stage 1 when the last gain was 50 on the first level, stage 2 on the second
     * level, stage 3 on the third. Each stage is claimed once by setting popupId and shown only if
     * hasPaid reports it unpaid.
     */
    public final void paint(Graphics graphics) {
        if (popupVisible) {
            paintPopup(graphics, popupId);
            return;
        }
        // Claiming a stage sets popupId so this branch is not taken again, and clearing lastGain
        // means a later 50 needs a new crush.
        if (popupId != 1 && this.lastGain == 50 && this.level == 0) {
            popupId = 1;
            this.lastGain = 0L;
            if (!hasPaid(popupId)) {
                popupVisible = true;
                return;
            }
        } else if (popupId != 2 && this.level == 1) {
            popupId = 2;
            if (!hasPaid(popupId)) {
                popupVisible = true;
                return;
            }
        } else if (popupId != 3 && this.level == 2) {
            popupId = 3;
            if (!hasPaid(popupId)) {
                popupVisible = true;
                return;
            }
        } else {
            paintPlayfield(graphics);
            // Music plays only while sound is on, play is running and the game is not paused; in
            // every other case the player is stopped.
            if (this.soundOn && this.state == 2 && this.active) {
                try {
                    this.player.start();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            stopMusic();
        }
    }

    /**
     * Game loop on the worker thread: sleep tickDelay, advance tick, do the work of the current
     * state, then request a repaint. It runs until thread is set to null.
     */
    @Override
    public final void run() {
        while (this.thread != null) {
            try {
                Thread.sleep(this.tickDelay);
            } catch (InterruptedException e) {
            }
            // Keeps tick within 0..255, so tick % 4 and tick % 8 remain valid animation indexes.
            this.tick = (this.tick + 1) & 255;
            switch (this.state) {
                case 0:
                    buildLevel();
                    break;
                case 2:
                    updateSprites();
                    this.soundOn = this.menu.isMusicOn();
                    break;
                // Holds the cleared level on screen until tick reaches 36, about 3.6 seconds at
                // 100 ms per tick.
                case 3:
                    if (this.tick > 35) {
                        this.level++;
                        this.state = 4;
                        this.tick = 0;
                        break;
                    }
                    break;
                case 4:
                    transitionOut();
                    break;
                case 5:
                    showGameOver();
                    break;
                case 6:
                    // Shows the menu once per entry to state 6 and marks the game inactive, which
                    // pauses sprite updates.
                    if (this.menuPending) {
                        this.active = false;
                        this.menu.items[0] = "进入游戏";
                        this.menu.show();
                        this.menuPending = !this.menuPending;
                    }
                    this.soundOn = this.menu.isMusicOn();
                    break;
                case 13:
                    // On every blinkPeriod-th tick the face flag is flipped only for the drawCover
                    // call and then flipped back, so the face appears for a single tick. With
                    // period 20 this happens at blinkTick 19, 39, 59 and so on.
                    if (this.blinkTick % this.blinkPeriod == this.blinkPeriod - 1) {
                        this.showFace = !this.showFace;
                        drawCover();
                        this.blinkTick++;
                        this.showFace = !this.showFace;
                    } else {
                        drawCover();
                        this.blinkTick++;
                    }
                    // After 31 cover ticks the strip slides 2 pixels per tick. paperX passes 0
                    // after 37 slides, and from then on drawCover pins it at 0.
                    if (this.blinkTick > 30) {
                        this.paperX += 2;
                        this.wordX += 2;
                        break;
                    }
                    break;
            }
            repaint();
        }
    }

    /**
     * Starts the worker only when none exists, so repeated restarts reuse the running loop; lives
     * are reset on every call.
     */
    public final void startThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
        this.lives = 2;
    }

    /**
     * While a popup is up, only handlePopupKey sees keys, and on the cover any key opens the menu
     * state. After a game over in state 6, a key resets the game to the cover and then still falls
     * into the switch below.
     */
    public final void keyPressed(int keyCode) {
        if (popupVisible) {
            handlePopupKey(keyCode);
            return;
        }
        if (this.state == 13) {
            this.state = 6;
            return;
        }
        if (this.state == 6 && this.lives <= 0) {
            this.state = 13;
            this.score = 0L;
            this.menuPending = true;
            this.active = true;
            initGame();
            startThread();
            repaint();
        }
        // The two soft-key codes open the pause menu. Each other negative code is paired with a
        // number key and sets the held direction that updateSprites reads.
        switch (keyCode) {
            case -7:
            case -6:
                // state > 1 excludes building and revealing; the cover and the two level
                // transitions are excluded explicitly.
                if (this.state > 1 && this.state != 13 && this.state != 3 && this.state != 4) {
                    this.active = false;
                    try {
                        this.player.stop();
                    } catch (Exception e) {
                    }
                    this.menu.items[0] = "返回游戏";
                    this.menu.show();
                    return;
                }
                return;
            case -4:
            case KEY_NUM6:
                this.direction = 2;
                repaint();
                return;
            case -3:
            case KEY_NUM4:
                this.direction = 1;
                repaint();
                return;
            case -2:
            case KEY_NUM8:
                this.direction = 4;
                repaint();
                return;
            case -1:
            case KEY_NUM2:
                this.direction = 3;
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Any release stops movement, even if another direction key is still down.
     */
    public final void keyReleased(int keyCode) {
        this.direction = 0;
    }

    /**
     * Builds a level. It draws the header and lives, walls the border, scatters rocks, stone walls
     * and five key blocks on empty inner cells, and places the player in cell 16. It then hands
     * over to the reveal state 1. Each scatter loop keeps drawing random cells until it has placed
     * its count, so it depends on enough inner cells (132 in all) staying empty.
     */
    public final void buildLevel() {
        // Levels past the sixth reuse the last entry of each difficulty table.
        if (this.level > 5) {
            this.difficulty = 5;
        } else {
            this.difficulty = this.level;
        }
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 176, 220);
        this.playGraphics.setColor(0);
        this.playGraphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 14, 176, 4);
        this.playGraphics.setColor(0);
        this.playGraphics.fillRect(0, 196, 176, 8);
        this.screenGraphics.setColor(0xffffff);
        this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        this.screenGraphics.drawString("分数:", 2, 0, Graphics.TOP | Graphics.LEFT);
        // Leaves the score unchanged but sets lastGain to 0 and requests a repaint.
        addScore(0L);
        this.screenGraphics.drawString("第 " + (this.level + 1) + " 关", 85, 0, Graphics.TOP | Graphics.LEFT);
        for (int life = 0; life < this.lives; life++) {
            this.screenGraphics.setClip(140 + (life * 10), -5, 16, 16);
            this.screenGraphics.drawImage(this.spriteSheet, (140 + (life * 10)) - 80, -21, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.setClip(0, 0, 176, 220);
        }
        // Every cell starts as wall, and the loop below opens rows 1..12 and columns 1..11. That
        // leaves walls on rows 0 and 13, column 0 and columns 12 to 14.
        int idx = 0;
        while (idx < 210) {
            this.grid[idx] = 1;
            idx++;
        }
        for (int row = 1; row <= 12; row++) {
            for (int col = 1; col <= 11; col++) {
                this.grid[(row * 15) + col] = 0;
            }
        }
        // Marks the start cell (row 1, column 1) as taken so nothing is placed under the player.
        this.grid[16] = -1;
        int rocks = 0;
        while (rocks < this.rockCounts[this.difficulty]) {
            int col = 1 + randomInt(11);
            int row = 1 + randomInt(12);
            if (this.grid[(row * 15) + col] == 0) {
                this.grid[(row * 15) + col] = 2;
                // Grid column col is drawn at playfield x (col - 1) * 16. The sheet is shifted so
                // that only tile 16, an unhit rock, falls inside the clip.
                this.playGraphics.setClip((col - 1) * 16, (row - 1) * 16, 16, 16);
                this.playGraphics.drawImage(this.spriteSheet, (col - 1) * 16, ((row - 1) * 16) - 32, Graphics.TOP | Graphics.LEFT);
                this.playGraphics.setClip(0, 0, 176, 220);
                rocks++;
            }
        }
        // Reserves the cell right of the start only while stones are placed, so no stone wall
        // lands there; rocks may still sit there.
        if (this.grid[17] == 0) {
            this.grid[17] = -1;
        }
        int stones = 0;
        while (stones < this.stoneCounts[this.difficulty]) {
            int col = 1 + randomInt(11);
            int row = 1 + randomInt(12);
            if (this.grid[(row * 15) + col] == 0) {
                this.grid[(row * 15) + col] = 1;
                this.playGraphics.setClip((col - 1) * 16, (row - 1) * 16, 16, 16);
                // Stone walls use grid value 1, the same as the border, and are drawn from tile 14
                // at sheet position (96, 16).
                this.playGraphics.drawImage(this.spriteSheet, ((col - 1) * 16) - 96, ((row - 1) * 16) - 16, Graphics.TOP | Graphics.LEFT);
                this.playGraphics.setClip(0, 0, 176, 220);
                stones++;
            }
        }
        if (this.grid[17] == -1) {
            this.grid[17] = 0;
        }
        int keys = 0;
        while (keys < 5) {
            int col = 1 + randomInt(11);
            int row = 1 + randomInt(12);
            if (this.grid[(row * 15) + col] == 0) {
                // Value 10 is an unhit key block, drawn from tile 24.
                this.grid[(row * 15) + col] = 10;
                this.playGraphics.setClip((col - 1) * 16, (row - 1) * 16, 16, 16);
                this.playGraphics.drawImage(this.spriteSheet, (col - 1) * 16, ((row - 1) * 16) - 48, Graphics.TOP | Graphics.LEFT);
                this.playGraphics.setClip(0, 0, 176, 220);
                keys++;
            }
        }
        // Frees the start cell once everything is placed.
        this.grid[16] = 0;
        this.tickDelay = 100L;
        this.tick = 0;
        // Slot 0 becomes the player at pixel (16, 16), which is cell 16. It moves 2 pixels per
        // tick, so a one-cell step takes 8 ticks.
        this.moveDir[0] = 0;
        this.spriteCount = 1;
        this.collected = 0;
        this.spawned = 0;
        this.frame[0] = 0;
        this.xPos[0] = 16;
        this.yPos[0] = 16;
        this.xSpeed[0] = 2;
        this.ySpeed[0] = 2;
        this.frame[0] = 2;
        this.behavior[0] = 1;
        for (int idx2 = 0; idx2 < 20; idx2++) {
            this.timer[idx2] = 0;
        }
        this.state = 1;
    }

    /**
     * Runs one play tick. While paused it only sleeps. Otherwise it may spawn an enemy, moves
     * every live sprite by its moveDir and speed, and runs that sprite's behavior against the grid
     * and the other sprites. Block hits and breaks are drawn straight into the playfield image;
     * sprites are drawn later by paintPlayfield.
     */
    public final void updateSprites() {
        if (!this.active) {
            try {
                Thread.sleep(2000L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // A new enemy is staged in slot spriteCount on the side away from the player, on a random
        // row 1..12. It is kept only if a horizontal neighbour is empty; otherwise the slot is
        // overwritten on a later tick. For example, a player at x 32 is left of 88, so the enemy
        // starts at x 176, column 11; at y 48 that is cell 3 * 15 + 11 = 56.
        if (this.spawned < this.spawnLimits[this.difficulty]) {
            if (this.xPos[0] < 88) {
                this.xPos[this.spriteCount] = 176;
            } else {
                this.xPos[this.spriteCount] = 0;
            }
            this.yPos[this.spriteCount] = 16 * (1 + randomInt(12));
            this.column = ((this.yPos[this.spriteCount] / 16) * 15) + (this.xPos[this.spriteCount] / 16);
            this.moveDir[this.spriteCount] = 0;
            this.xSpeed[this.spriteCount] = this.speeds[this.difficulty];
            this.ySpeed[this.spriteCount] = this.speeds[this.difficulty];
            this.behavior[this.spriteCount] = 4;
            if (this.grid[this.column + 1] == 0 || this.grid[this.column - 1] == 0) {
                this.spriteCount++;
                this.spawned++;
            }
        }
        this.index = 0;
        while (this.index < this.spriteCount) {
            this.timer[this.index]++;
            switch (this.moveDir[this.index]) {
                case 1:
                    this.xPos[this.index] -= this.xSpeed[this.index];
                    break;
                case 2:
                    this.xPos[this.index] += this.xSpeed[this.index];
                    break;
                case 3:
                    this.yPos[this.index] -= this.ySpeed[this.index];
                    break;
                case 4:
                    this.yPos[this.index] += this.ySpeed[this.index];
                    break;
                default:
                    break;
            }
            // Grid cell under the sprite's top-left pixel after the move; it names the sprite's
            // cell exactly only when both coordinates are multiples of 16.
            this.column = ((this.yPos[this.index] / 16) * 15) + (this.xPos[this.index] / 16);
            try {
                // 1 player, 2 pushed rock, 3 pushed key block, 4 enemy, 5 crushed enemy, 7 dying player
                switch (this.behavior[this.index]) {
                    case 1:
                        // The player picks a new direction only when aligned to a cell, so a step
                        // that has started always finishes.
                        if (this.xPos[this.index] % 16 == 0 && this.yPos[this.index] % 16 == 0) {
                            this.moveDir[this.index] = 0;
                        }
                        if (this.moveDir[this.index] == 0) {
                            this.nextCell = this.grid[this.column + this.cellDelta[this.direction]];
                            // A look-ahead that falls before the start of the grid counts as wall.
                            if (this.column + (2 * this.cellDelta[this.direction]) < 0) {
                                this.beyondCell = 1;
                            } else {
                                this.beyondCell = this.grid[this.column + (2 * this.cellDelta[this.direction])];
                            }
                            // The player walks into an empty cell, or pushes a rock or key block
                            // when the cell beyond it is empty. Otherwise it hits the block in
                            // place.
                            if (this.nextCell == 0) {
                                this.moveDir[this.index] = this.direction;
                            } else if (this.beyondCell == 0 && (this.nextCell == 2 || this.nextCell == 10)) {
                                // the block slides away as a new sprite
                                if (this.nextCell == 2) {
                                    this.behavior[this.spriteCount] = 2;
                                    this.frame[this.spriteCount] = 16;
                                } else {
                                    this.behavior[this.spriteCount] = 3;
                                    this.frame[this.spriteCount] = 24;
                                }
                                // The pushed block starts one cell ahead and moves 8 pixels per
                                // tick, crossing a cell in 2 ticks. Its old cell is repainted from
                                // the background and cleared in the grid.
                                this.xPos[this.spriteCount] = this.xPos[this.index] + this.pixelDX[this.direction];
                                this.yPos[this.spriteCount] = this.yPos[this.index] + this.pixelDY[this.direction];
                                this.xSpeed[this.spriteCount] = 8;
                                this.ySpeed[this.spriteCount] = 8;
                                this.playGraphics.setClip(0, 0, 176, 220);
                                Image patch = cropImage(this.background, this.xPos[this.spriteCount] - 16, this.yPos[this.spriteCount] - 16, 16, 16);
                                this.playGraphics.drawImage(patch, this.xPos[this.spriteCount] - 16, this.yPos[this.spriteCount] - 16, Graphics.TOP | Graphics.LEFT);
                                this.moveDir[this.spriteCount] = this.direction;
                                this.spriteCount++;
                                this.grid[this.column + this.cellDelta[this.direction]] = 0;
                            } else if (this.nextCell > 1 && this.nextCell < 18) {
                                // a blocked block takes a hit; the last hit breaks it
                                this.grid[this.column + this.cellDelta[this.direction]]++;
                                // nextCell holds the value before the increment. A rock starting
                                // at 2 breaks on the eighth hit, when it reads 9, for 5 points. A
                                // key block starting at 10 breaks when it reads 17, for 100 points
                                // and one key.
                                if (this.nextCell == 9) {
                                    Image patch = cropImage(this.background, (this.xPos[this.index] + this.pixelDX[this.direction]) - 16, (this.yPos[this.index] + this.pixelDY[this.direction]) - 16, 16, 16);
                                    this.playGraphics.drawImage(patch, (this.xPos[this.index] + this.pixelDX[this.direction]) - 16, (this.yPos[this.index] + this.pixelDY[this.direction]) - 16, Graphics.TOP | Graphics.LEFT);
                                    this.grid[this.column + this.cellDelta[this.direction]] = 0;
                                    addScore(5L);
                                } else if (this.nextCell == 17) {
                                    Image patch = cropImage(this.background, (this.xPos[this.index] + this.pixelDX[this.direction]) - 16, (this.yPos[this.index] + this.pixelDY[this.direction]) - 16, 16, 16);
                                    this.playGraphics.drawImage(patch, (this.xPos[this.index] + this.pixelDX[this.direction]) - 16, (this.yPos[this.index] + this.pixelDY[this.direction]) - 16, Graphics.TOP | Graphics.LEFT);
                                    this.grid[this.column + this.cellDelta[this.direction]] = 0;
                                    addScore(100L);
                                    this.collected++;
                                } else {
                                    // Any other hit redraws the block from the tile for its new
                                    // value v + 1, which is tile v + 15. A rock at 2 hit once
                                    // therefore shows tile 17, at sheet position (16, 32).
                                    this.playGraphics.setClip((this.xPos[this.index] + this.pixelDX[this.direction]) - 16, (this.yPos[this.index] + this.pixelDY[this.direction]) - 16, 16, 16);
                                    this.playGraphics.drawImage(this.spriteSheet, ((this.xPos[this.index] + this.pixelDX[this.direction]) - 16) - (((this.nextCell + 15) % 8) * 16),
                                            ((this.yPos[this.index] + this.pixelDY[this.direction]) - 16) - (((this.nextCell + 15) / 8) * 16), Graphics.TOP | Graphics.LEFT);
                                    this.playGraphics.setClip(0, 0, 176, 220);
                                }
                            }
                        }
                        if (this.moveDir[this.index] != 0) {
                            this.frame[this.index] = this.animFrames[((this.moveDir[this.index] - 1) * 4) + (this.tick % 4)];
                        }
                        this.counter = 1;
                        // Any enemy within 9 pixels on both axes kills the player. The enemy is
                        // parked at (0, 0) with behavior 6, which no case handles. The player
                        // switches to the dying behavior 7 with its timer and speed zeroed.
                        while (this.counter < this.spriteCount) {
                            if (this.behavior[this.counter] == 4 && this.xPos[this.counter] - this.xPos[this.index] < 10 && this.xPos[this.index] - this.xPos[this.counter] < 10
                                    && this.yPos[this.counter] - this.yPos[this.index] < 10 && this.yPos[this.index] - this.yPos[this.counter] < 10) {
                                this.behavior[this.counter] = 6;
                                this.xPos[this.counter] = 0;
                                this.yPos[this.counter] = 0;
                                this.moveDir[this.counter] = 0;
                                this.timer[this.index] = 0;
                                this.xSpeed[this.index] = 0;
                                this.ySpeed[this.index] = 0;
                                this.behavior[this.index] = 7;
                            }
                            this.counter++;
                        }
                        break;
                    case 2:
                        // A pushed rock stops once it is aligned with a non-empty cell ahead. It
                        // is written back as grid value 2 and drawn as an unhit rock, so hits
                        // taken before the push are not kept.
                        if (this.xPos[this.index] % 16 == 0 && this.yPos[this.index] % 16 == 0 && this.grid[this.column + this.cellDelta[this.moveDir[this.index]]] != 0) {
                            this.grid[this.column] = 2;
                            this.playGraphics.setClip(this.xPos[this.index] - 16, this.yPos[this.index] - 16, 16, 16);
                            this.playGraphics.drawImage(this.spriteSheet, this.xPos[this.index] - 16, (this.yPos[this.index] - 16) - 32, Graphics.TOP | Graphics.LEFT);
                            this.playGraphics.setClip(0, 0, 176, 220);
                            removeSprite(this.index);
                        }
                        break;
                    case 3:
                        // A pushed key block lands the same way, as value 10.
                        if (this.xPos[this.index] % 16 == 0 && this.yPos[this.index] % 16 == 0 && this.grid[this.column + this.cellDelta[this.moveDir[this.index]]] != 0) {
                            this.grid[this.column] = 10;
                            this.playGraphics.setClip(this.xPos[this.index] - 16, this.yPos[this.index] - 16, 16, 16);
                            this.playGraphics.drawImage(this.spriteSheet, this.xPos[this.index] - 16, (this.yPos[this.index] - 16) - 48, Graphics.TOP | Graphics.LEFT);
                            this.playGraphics.setClip(0, 0, 176, 220);
                            removeSprite(this.index);
                        }
                        break;
                    case 4:
                        this.frame[this.index] = this.spinFrames[this.tick % 8];
                        // A stopped enemy picks a random direction from 1 to 4.
                        if (this.moveDir[this.index] == 0) {
                            this.moveDir[this.index] = 1 + randomInt(4);
                        }
                        if (this.xPos[this.index] % 16 == 0 && this.yPos[this.index] % 16 == 0) {
                            // chase the player when on the same column or row
                            if (this.xPos[this.index] - this.xPos[0] < 3 && this.xPos[0] - this.xPos[this.index] < 3) {
                                if (this.yPos[this.index] > this.yPos[0]) {
                                    this.moveDir[this.index] = 3;
                                } else {
                                    this.moveDir[this.index] = 4;
                                }
                            } else if (this.yPos[this.index] - this.yPos[0] < 3 && this.yPos[0] - this.yPos[this.index] < 3) {
                                if (this.xPos[this.index] > this.xPos[0]) {
                                    this.moveDir[this.index] = 1;
                                } else {
                                    this.moveDir[this.index] = 2;
                                }
                            }
                            if (this.grid[this.column + this.cellDelta[this.moveDir[this.index]]] != 0) {
                                this.moveDir[this.index] = 0;
                            }
                        }
                        this.counter = 1;
                        while (this.counter < this.spriteCount) {
                            // behavior & 254 equals 2 for both 2 and 3, so a sliding rock or key
                            // block within 15 pixels crushes the enemy for 50 points. Setting
                            // counter to spriteCount ends the scan after one hit.
                            if ((this.behavior[this.counter] & 254) == 2 && this.xPos[this.counter] - this.xPos[this.index] < 16 && this.xPos[this.index] - this.xPos[this.counter] < 16
                                    && this.yPos[this.counter] - this.yPos[this.index] < 16 && this.yPos[this.index] - this.yPos[this.counter] < 16) {
                                this.behavior[this.index] = 5;
                                this.counter = this.spriteCount;
                                this.frame[this.index] = 37;
                                this.moveDir[this.index] = 0;
                                this.timer[this.index] = 0;
                                addScore(50L);
                            }
                            this.counter++;
                        }
                        break;
                    case 5:
                        // Crushed enemies flicker between frames 37 and 38 and are removed when
                        // their timer reaches 21, which frees a spawn.
                        this.frame[this.index] = 37 + (this.tick & 1);
                        if (this.timer[this.index] > 20) {
                            this.spawned--;
                            removeSprite(this.index);
                        }
                        break;
                    case 7:
                        // Dying shows frames 39..46 while the timer runs 0..7 and holds frame 47
                        // for 8..15. At 16 a life is spent, and once lives drop below zero the
                        // game ends through state 5.
                        if (this.timer[this.index] < 8) {
                            this.frame[this.index] = 39 + this.timer[this.index];
                            break;
                        }
                        if (this.timer[this.index] < 16) {
                            this.frame[this.index] = 47;
                            break;
                        }
                        this.lives--;
                        if (this.lives < 0) {
                            this.state = 5;
                            break;
                        }
                        // Otherwise every sprite except the player is dropped and the spawn count
                        // is reset. The player keeps its position and restarts with speed 2 and
                        // behavior 1.
                        this.spriteCount = 1;
                        this.spawned = 0;
                        this.tick = 0;
                        this.xSpeed[this.index] = 2;
                        this.ySpeed[this.index] = 2;
                        this.behavior[0] = 1;
                        this.frame[0] = 2;
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(180, 0, 176, 14);
                        this.counter = 0;
                        while (this.counter < this.lives) {
                            this.screenGraphics.setClip(180 + (this.counter * 10), -5, 16, 16);
                            this.screenGraphics.drawImage(this.spriteSheet, (180 + (this.counter * 10)) - 80, -21, Graphics.TOP | Graphics.LEFT);
                            this.screenGraphics.setClip(0, 0, 176, 220);
                            this.counter++;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
            // With five keys collected the level ends: 1000 points are added, the finished
            // playfield is copied into the frame buffer under a black header, and state 3 takes
            // over.
            if (this.collected > 4) {
                this.state = 3;
                addScore(1000L);
                this.tick = 0;
                this.collected = 0;
                this.screenGraphics.drawImage(this.playfield, 0, 18, Graphics.TOP | Graphics.LEFT);
                this.screenGraphics.setColor(0);
                this.screenGraphics.fillRect(0, 0, 176, 18);
            }
            this.index++;
        }
    }

    /**
     * Closes the level with a black rectangle that grows about 22 by 25 pixels per tick; tick 8,
     * for example, fills (107, 82, 176, 202). After tick 14 the next level is built.
     */
    public final void transitionOut() {
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(195 - ((176 * this.tick) / 16), 183 - ((202 * this.tick) / 16), (176 * this.tick) / 8, (202 * this.tick) / 8);
        if (this.tick > 14) {
            this.state = 0;
        }
    }

    /**
     * Records a possible high score, then switches to the game-over screen in state 6.
     */
    public final void showGameOver() {
        updateHighScore((int) this.score);
        this.tick = 0;
        this.state = 6;
        repaint();
    }

    /**
     * Deletes a slot by shifting every later slot down one and shrinking spriteCount.
     */
    public final void removeSprite(int index) {
        for (int idx = index; idx < this.spriteCount; idx++) {
            this.xPos[idx] = this.xPos[idx + 1];
            this.yPos[idx] = this.yPos[idx + 1];
            this.xSpeed[idx] = this.xSpeed[idx + 1];
            this.ySpeed[idx] = this.ySpeed[idx + 1];
            this.frame[idx] = this.frame[idx + 1];
            this.moveDir[idx] = this.moveDir[idx + 1];
            this.behavior[idx] = this.behavior[idx + 1];
            this.timer[idx] = this.timer[idx + 1];
        }
        this.spriteCount--;
    }

    /**
     * Every score change passes through here, so lastGain always holds the latest amount.
     */
    public final void addScore(long amount) {
        this.lastGain = amount;
        this.score += amount;
        repaint();
    }

    /**
     * Draws the frame buffer, then a layer for the current state. State 1 reveals the playfield
     * through a growing clip; state 2 draws the header, playfield and sprites; state 3 blinks the
     * player; states 5 and 6 show the game-over text.
     */
    public final void paintPlayfield(Graphics graphics) {
        graphics.drawImage(this.frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (this.state) {
            case 0:
                return;
            case 1:
                // The reveal window is centred near (104, 98) and grows about 11 by 12.6 pixels
                // per tick. At tick 8 it is (60, 48, 88, 101); at tick 16 the whole playfield
                // shows and play begins, so paint, not run, makes this state change.
                graphics.clipRect(104 - (((this.tick * 176) / 2) / 16), 98 - (((this.tick * 202) / 2) / 16), (this.tick * 176) / 16, (this.tick * 202) / 16);
                graphics.drawImage(this.playfield, 0, 18, Graphics.TOP | Graphics.LEFT);
                if (this.tick >= 16) {
                    this.state = 2;
                    this.tickDelay = 100L;
                    return;
                }
                return;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(this.playfield, 0, 18, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0);
                graphics.fillRect(0, 14, 176, 4);
                graphics.setColor(0xffffff);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.drawString("分数:", 2, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(String.valueOf(this.score), 40, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("第 " + (this.level + 1) + " 关", 85, 0, Graphics.TOP | Graphics.LEFT);
                for (int life = 0; life < this.lives; life++) {
                    graphics.setClip(140 + (life * 10), -5, 16, 16);
                    graphics.drawImage(this.spriteSheet, (140 + (life * 10)) - 80, -21, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);
                }
                for (int idx = 0; idx < this.spriteCount; idx++) {
                    // Sprite pixel (x, y) appears on screen at (x - 16, y + 2): 16 back for the
                    // grid origin and 18 down for the header. Frame f is the sheet tile at column
                    // f % 8, row f / 8, so frame 37 sits at (80, 64).
                    graphics.setClip(this.xPos[idx] - 16, ((this.yPos[idx] - 16) + 220) - 202, 16, 16);
                    graphics.drawImage(this.spriteSheet, (this.xPos[idx] - 16) - ((this.frame[idx] % 8) * 16), (((this.yPos[idx] - 16) + 220) - 202) - ((this.frame[idx] / 8) * 16), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);
                }
                return;
            case 3:
                graphics.setClip(this.xPos[0] - 16, ((this.yPos[0] - 16) + 220) - 202, 16, 16);
                // Alternates the player between frame 0 and frame 39 on each tick.
                graphics.drawImage(this.spriteSheet, (this.xPos[0] - 16) - (((39 * (this.tick & 1)) % 8) * 16), (((this.yPos[0] - 16) + 220) - 202) - (((39 * (this.tick & 1)) / 8) * 16), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 220);
                return;
            case 4:
            default:
                return;
            case 5:
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0xffff00);
                graphics.drawString("游戏结束", 60, 70, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("您的分数是 " + this.score, 45, 100, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(77, 125, 16, 16);
                graphics.drawImage(this.spriteSheet, 45, 125, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 220);
                return;
        }
    }

    /**
     * Copies the region (x, y, width, height) of source into a new mutable image by drawing source
     * shifted by (-x, -y).
     */
    public final Image cropImage(Image source, int x, int y, int width, int height) {
        Image result = Image.createImage(width, height);
        Graphics g = result.getGraphics();
        g.drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    /**
     * Returns a value in 0..max - 1. It takes the absolute value as a long, which also covers
     * Integer.MIN_VALUE, then the remainder; max must be positive.
     */
    public final int randomInt(int max) {
        random = new Random();
        long raw = random.nextInt();
        if (raw < 0) {
            raw = -raw;
        }
        return (int) (raw % max);
    }

    /**
     * Draws the cover into the frame buffer: the cover art, the face when showFace is set, and the
     * two-layer strip. The lower paper and the word slide in until paperX passes 0 and then stay
     * at x 0 and 5. It also sets level back to 0 for the next game.
     */
    private void drawCover() {
        this.level = 0;
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 176, 220);
        this.screenGraphics.setColor(0xffffff);
        this.screenGraphics.drawImage(this.coverScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.showFace) {
            this.screenGraphics.drawImage(this.faceImage, 94, 100, Graphics.TOP | Graphics.LEFT);
        }
        if (this.paperX <= 0) {
            this.screenGraphics.drawImage(this.paperLowImage, this.paperX, 179, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawImage(this.wordImage, this.wordX, 187, Graphics.TOP | Graphics.LEFT);
        } else {
            this.screenGraphics.drawImage(this.paperLowImage, 0, 179, Graphics.TOP | Graphics.LEFT);
            this.screenGraphics.drawImage(this.wordImage, 5, 187, Graphics.TOP | Graphics.LEFT);
        }
        this.screenGraphics.drawImage(this.paperHighImage, 0, 179, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the MIDI resource into a realized player set to play once at full volume; paint starts
     * and stops it. Media and I/O failures are ignored.
     */
    public final void startMusic() {
        InputStream s = getClass().getResourceAsStream("/res/back.mid");
        try {
            this.player = Manager.createPlayer(s, "audio/midi");
            this.player.realize();
            this.player.setLoopCount(1);
            VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
            vc.setLevel(100);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Stops the player only when it exists and is running.
     */
    public final void stopMusic() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * When the canvas is hidden during play, pauses the game, stops the music and brings up the
     * menu with its first item relabelled for resuming.
     */
    public final void hideNotify() {
        if (this.state == 2) {
            this.active = false;
            try {
                this.player.stop();
            } catch (Exception e) {
            }
            this.menu.items[0] = "返回游戏";
            this.menu.show();
        }
    }

    /**
     * Checks for a store by opening it without creation; any failure counts as missing.
     */
    public final boolean isRecordStoreMissing(String tag) {
        try {
            RecordStore rs = RecordStore.openRecordStore(tag, false);
            rs.closeRecordStore();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Creates the Score store with the current score as record 1, but only when the store does not
     * exist yet; an existing store is left unchanged.
     */
    public final void saveScore() {
        try {
            if (isRecordStoreMissing("Score")) {
                RecordStore rs = RecordStore.openRecordStore("Score", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt((int) this.score);
                byte[] data = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("kkkk");
        }
    }

    /**
     * Makes sure record 1 exists, reads it into highScore, and overwrites it when score is
     * greater. Read and write failures are ignored, so highScore keeps its previous value.
     */
    public final void updateHighScore(int score) {
        saveScore();
        try {
            RecordStore r = RecordStore.openRecordStore("Score", false);
            byte[] b = r.getRecord(1);
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            this.highScore = new DataInputStream(bi).readInt();
            r.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            if (score > this.highScore) {
                RecordStore rs = RecordStore.openRecordStore("Score", false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(score);
                byte[] data = baos.toByteArray();
                rs.setRecord(1, data, 0, data.length);
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 of the Score store into highScore and returns it, or returns the cached value
     * on failure. saveScore first seeds the store with the current score if it is new.
     */
    public final int loadHighScore() {
        saveScore();
        try {
            RecordStore r = RecordStore.openRecordStore("Score", false);
            byte[] b = r.getRecord(1);
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            this.highScore = new DataInputStream(bi).readInt();
            r.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return this.highScore;
    }

    public final void paintPopup(Graphics g, int i) {
        g.setClip(0, 0, this.popupWidth, this.popupHeight);
        if (i - 1 < this.popupTexts.length) {
            int iLength = this.popupTexts[i - 1].length();
            g.setColor(0, 0, 0);
            g.fillRect(0, this.popupTop, 176, 20 * ((iLength / charsPerLine) + 1));
            g.setColor(255, 255, 255);
            int length = 0;
            int row = 0;
            while (length < iLength) {
                // The last line takes only the characters that remain.
                String text = (iLength - length) > charsPerLine ? this.popupTexts[i - 1].substring(length, length + charsPerLine) : this.popupTexts[i - 1].substring(length, length + (iLength - length));
                g.drawString(text, this.popupWidth >> 1, this.popupTop + 4 + (row * 20), Graphics.TOP | Graphics.HCENTER);
                length += charsPerLine;
                row++;
            }
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 188, 176, 20);
        g.setColor(255, 255, 255);
        g.drawString("确定发送", 0, this.popupHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("不发送", this.popupWidth, this.popupHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * A stage counts as paid when the cached paidStage or the single byte in the paypoint store is
     * at least that stage, so a stored 2 also covers stage 1. A match found in the store raises
     * paidStage for later calls.
     */
    public final boolean hasPaid(int popupId2) {
        try {
            if (paidStage >= popupId2) {
                return true;
            }
            RecordStore rs = RecordStore.openRecordStore("paypoint", true);
            if (rs.getNumRecords() > 0) {
                byte[] temp = rs.getRecord(1);
                if (temp != null && temp[0] >= popupId2) {
                    paidStage = popupId2;
                    return true;
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return false;
    }

    /**
     * Stores the stage as one byte in record 1, adding the record the first time and overwriting
     * it afterwards.
     */
    public static final void savePaypoint(byte popupId2) {
        try {
            RecordStore rs = RecordStore.openRecordStore("paypoint", true);
            byte[] temp = new byte[1];
            temp[0] = popupId2;
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(temp, 0, 1);
            } else {
                rs.setRecord(1, temp, 0, 1);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Sends content as a text message to the given number. It returns 1 and marks the current
     * popupId as paid on success, and returns 0 when an I/O error occurs.
     */
    public static final int sendSms(String to, String content) {
        try {
            smsConnection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(to).toString());
            TextMessage msg = (TextMessage) smsConnection.newMessage("text");
            msg.setPayloadText(content);
            smsConnection.send(msg);
            smsConnection.close();
        } catch (IOException e) {
            return 0;
        }
        paidStage = popupId;
        return 1;
    }

    /**
     * Handles keys while a popup is shown. Code -7 declines and resets everything to the cover.
     * Codes -6 and -5 send the message: only a successful send hides the popup, stores the stage
     * and lets play continue, and a failed send resets the same way a decline does.
     */
    public final void handlePopupKey(int keyCode) {
        switch (keyCode) {
            case -7:
                popupId = 0;
                popupVisible = false;
                // The game is rebuilt from the cover and the running thread is reused, with score
                // and lives reset.
                this.state = 13;
                this.menu.goBack();
                this.score = 0L;
                this.active = true;
                this.menuPending = true;
                initGame();
                startThread();
                repaint();
                return;
            case -6:
            case -5:
                if (sendSms("00000", "YOUR_SERVICE_CODE") == 1) {
                    popupVisible = false;
                    // Storing the stage lets hasPaid skip this popup on later runs.
                    savePaypoint(popupId);
                    return;
                }
                popupId = 0;
                popupVisible = false;
                this.state = 13;
                this.menu.goBack();
                this.score = 0L;
                this.active = true;
                this.menuPending = true;
                initGame();
                startThread();
                repaint();
                return;
            default:
                return;
        }
    }
}
