/*
 * Runs every screen of a 128 by 128 game on one full-screen canvas: side-scrolling platform
 * stages, a number board duel, a four-hole reaction stage, and timed sequences, each chosen by the
 * stage field. A loop thread started in showNotify calls update, which either advances the opening
 * fade and the stage-exit phases or runs the stage's own rules through updatePlayer, updateBoard,
 * updateMoving or updateIntro, and then repaints. paint reads the same fields to draw the
 * backdrop, farmer, actors, HUD and menus. Key handlers only set velocities, farmer states or
 * pressed flags, which the next update consumes. loadLevel resets per-stage state and swaps
 * images, map and music, and updatePhase calls it to move from one stage to the next.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the full-screen canvas and implements Runnable, so one object both receives key events
 * and serves as the body of the loop thread started in showNotify; all drawing assumes a 128 by
 * 128 pixel screen.
 */
public class GameCanvas extends FullCanvas implements Runnable{
    /**
     * Source of the random picks on board and four-hole stages; values from nextInt are folded
     * with % and Math.abs.
     */
    private Random random;
    private MenuCanvas callback = null;
    /**
     * Used only by the quit entry of the pause menu, to end the application.
     */
    private FarmerNokia midlet = null;
    /**
     * Together with loopThread, decides whether run keeps looping; hideNotify clears it and
     * showNotify sets it again.
     */
    private boolean running = true;
    private Thread loopThread;
    /**
     * Once set, run stops calling update, and a key pressed at least 1000 ms after gameOverTime
     * restarts from stage 1.
     */
    private boolean gameOver = false;
    private boolean credits = false;
    /**
     * While set, update returns at once and paint draws the menu instead of the scene.
     */
    private boolean paused = false;
    private long gameOverTime;
    /**
     * Selected pause menu entry, kept between 0 and 3 by keyPressed; hideNotify resets it to 0.
     */
    private int menuIndex;
    /**
     * Selects rules, assets and drawing: 1 to 4 are platform stages (2 only shows one image and
     * ignores keys), 11, 13 and 15 the number board, 12 and 14 the four holes, and 16 upwards
     * timed sequences. updatePhase advances it in the order 1, 11, 2, 12, 3, 13, 4, 14, 15, 16, 17
     * and on.
     */
    public int stage;
    /**
     * Opening fade counter: loadLevel sets 60, update lowers it by 2 per pass and, on reaching -2,
     * sets 62, meaning the fade is over. While it is 60 or less no gameplay runs.
     */
    private int fade;
    /**
     * 0 during play, 1 while the stage-exit move runs, then 2 up to 20 during the closing fade, at
     * which point the next stage loads.
     */
    private int phase;
    private int actionCounter;
    /**
     * Bars shown by drawHud, refilled to 10 on each platform stage; when it drops to 0 or below, a
     * bonus life, if any, adds 5 back.
     */
    private int health;
    /**
     * Tens digit is the action and units digit the facing, 1 for right (transform 0) and 2 for
     * left: 1x standing, 2x walking, 3x ground attack, 4x airborne, 5x air attack, 6x hurt. Code
     * that changes the action writes farmerState % 10 plus the new tens to keep the facing, so 42
     * % 10 + 60 gives 62.
     */
    private int farmerState;
    /**
     * Step counter within the current animation state; updateAnimation maps it to a sprite frame
     * and increments it on each animation tick.
     */
    private int frame;
    /**
     * Farmer position: world pixels on platform stages, where camX and camY turn it into screen
     * pixels, and plain screen pixels on stages above 10.
     */
    private int posX;
    private int posY;
    /**
     * Movement per pass. Negative velY means rising; updatePlayer slows a rise toward -1 and
     * speeds a fall up to 10.
     */
    private int velX;
    private int velY;
    /**
     * Pixels climbed during the current jump; reaching 42 turns the jump into a fall.
     */
    private int jumpCounter;
    private long lastFrameTime;
    /**
     * Minimum milliseconds between farmer animation ticks: 100 for jumps and attacks, 200
     * otherwise.
     */
    private long frameDelay;
    /**
     * True only from the second frame of an attack state, when updatePlayer tests the strike box
     * against monsters.
     */
    private boolean attacking;
    /**
     * Set by a successful strike so paint draws the hit icon beside the farmer; cleared together
     * with attacking.
     */
    private boolean showHitMarker;
    /**
     * Set for 2000 ms after a hurt animation ends; contact damage is skipped and the farmer
     * flickers meanwhile.
     */
    private boolean invulnerable;
    /**
     * World position of the bonus item found by loadMap; only values above 0 count as a bonus
     * still to collect, and collecting it sets -1.
     */
    private int bonusX;
    private int bonusY;
    /**
     * Bonus lives, 0 to 2, shown as icons at the top right of platform stages.
     */
    private int extraLives;
    private long invulnerableStart;
    /**
     * Offset added to world coordinates to get screen coordinates; updatePlayer keeps camX in
     * -2432 to 0 and camY in -128 to 0.
     */
    private int camX;
    private int camY;
    /**
     * Level grid of 16 rows by 160 columns of 16-pixel cells. Codes read here: 2 is ground that
     * supports and blocks, 1 blocks heads and sides, 3 draws mapImage, 5 the blink animation, 4
     * and 6 marker frames, 8 and 9 monster spawns, 10 the bonus.
     */
    private byte[][] map;
    /**
     * Thirty monster slots; only the first monsterCount are used, and a slot whose monsterType is
     * 0 is empty or removed.
     */
    private int[] monsterX;
    private int[] monsterY;
    private int[] monsterOriginX;
    private int[] monsterOriginY;
    /**
     * Horizontal step per pass: -2 or 2 when walking, 0 for monsters that only bounce, and -4 or 4
     * while a killed monster flies off.
     */
    private int[] monsterDir;
    private int[] monsterVelY;
    private int[] monsterFrame;
    /**
     * Last frame change time per monster; on board stages slot 0 also times the opponent's 150 ms
     * animation steps.
     */
    private long[] monsterFrameTime;
    private int[] monsterType;
    private boolean[] monsterDead;
    private int monsterCount;
    /**
     * Two pieces on board stages, drawn at x 0 and 96; y starts at -16 and drops to 0 before the
     * keypad appears.
     */
    private int[] pieceX;
    private int[] pieceY;
    /**
     * 0 until the dropping piece reaches its bounce point, then -2, so the hit counts once per
     * drop.
     */
    private int landing;
    /**
     * Velocity of the selected board piece, and on four-hole stages the opponent's vertical
     * velocity.
     */
    private int pieceVel;
    /**
     * Opponent's bars on stages above 10, shown on the right of the HUD; reaching 0 ends the
     * stage.
     */
    private int energy;
    /**
     * 1 for the idle animation, 2 while the opponent flashes after a hit.
     */
    private int opponentMode; 
    private int opponentStep; 
    /**
     * Y of the board image, slid down to 48 before play starts.
     */
    private int slideY;
    /**
     * 0 while waiting for a key, 1 when piece 0 is dropping and will hurt the farmer, 2 when piece
     * 1 is dropping and will cost the opponent energy.
     */
    private int selected;
    /**
     * Per hole on four-hole stages: 0 idle, 1 pressed and waiting to score, 2 already scored. The
     * value is also the frame drawn above the hole.
     */
    private int[] hitState; 
    /**
     * Press time per hole; a press lapses after 200 ms.
     */
    private long[] hitTime;
    /**
     * Opponent position on four-hole stages; moveY also carries the downward exit on stages above
     * 15.
     */
    private int moveX; 
    private int moveY; 
    /**
     * Keys already used this round: nine keypad cells on board stages, the first four serving as
     * holes on four-hole stages.
     */
    private boolean[] pressed; 
    /**
     * Board stages: two distinct keypad indexes 0 to 8, A dropping piece 0 and B piece 1.
     * Four-hole stages: distinct hole indexes 0 to 3 for farmer and opponent.
     */
    private int answerA; 
    private int answerB; 
    /**
     * Positions moved toward per-stage targets by updateIntro; introTimer is the countdown for
     * stage 23.
     */
    private int introLeft; 
    private int introRight;
    private int introTimer; 
    private Animation tiles;
    private Animation farmer;
    private Animation sprites;
    private Animation background;
    private Image mapImage ; 
    private Animation markers;
    private Animation blink;
    private Animation icons; 
    private Image boardImage;
    /**
     * 128 by 32 image of the PATTERN tiles, built in loadLevel and stacked by drawBackground.
     */
    private Image buffer; 
    private Animation digits; 
    private Animation pieces;
    private Font font;
    private ResourceReader loader;
    private Sound sound;
    public boolean soundOn;
    /**
     * Shared bytes of data1.dat from which the stage 1 and common images are built; each
     * constructor call reads it again.
     */
    static byte [] data = null;

    /**
     * Frame numbers passed to tiles.drawFrame for a 2-row by 8-column block of 16x16 cells. loadLevel
     * renders the block once into the 128x32 buffer, and drawBackground stacks that buffer down
     * the screen.
     */
    private final static byte[][] PATTERN = {
                                   { 1, 2, 1, 2, 3, 1, 2, 1 },
                                   { 2, 1, 2, 1, 4, 2, 1, 2 }
                                  };

    /**
     * Credit lines filled by loadTexts when stage 16 loads.
     */
    private String[] texts; 
    
    /**
     * Allocates fixed-size stores: 16 by 160 map, 30 monster slots, 2 pieces, 4 holes, 9 keypad
     * cells and 18 credit lines; nothing grows later, so these sizes bound level content.
     */
    public GameCanvas(FarmerNokia parent, MenuCanvas owner) {
        map = new byte[16][160];
        monsterX = new int[30];
        monsterY = new int[30];
        monsterOriginX = new int[30];
        monsterOriginY = new int[30];
        monsterDir = new int[30];
        monsterVelY = new int[30];
        monsterFrame = new int[30];
        monsterFrameTime = new long[30];
        monsterType = new int[30];
        monsterDead = new boolean[30];
        pieceX = new int[2];
        pieceY = new int[2];
        hitState = new int[4];
        hitTime = new long[4];
        pressed = new boolean[9];
        texts = new String[18];
        callback = owner;
        midlet = parent;
        random = new Random();
        loader = new ResourceReader();
        // Loaded once here; loadLevel later builds images from slices of it.
        data = loader.read("/data/data1.dat");
    }

    /**
     * Resets run state and loads whatever stage already holds, so a caller picks the stage first,
     * as keyPressed does by setting 1.
     */
    public final void startGame() {
        actionCounter = 0;
        gameOver = false;
        credits = false;
        
        posX = 0;
        posY = 0;
        extraLives = 0;
        loadLevel(stage);
    }

    /**
     * Resets per-stage fields and swaps assets and music for levelNumber; startGame and
     * updatePhase call it. Order matters: fields and the map come first, shared images are built
     * once, old music is stopped, old images are dropped, then the stage's assets and new music
     * are loaded.
     */
    private void loadLevel(int levelNumber){
        this.stage = levelNumber;
        // The opening fade starts fully black, and the intro slides start away from their targets.
        this.fade = 60;
        this.phase = 0;
        this.introLeft = -50; 
        this.introRight = 128; 
        this.introTimer = 140;
        // No bonus until loadMap finds a code-10 cell.
        this.bonusX = -1;
        if (this.stage == 16) {
            this.credits = true;
            loadTexts();
        }
        // Only platform stages refill health and save progress; board and four-hole stages
        // continue with the health left from the platform stage before.
        if (this.stage < 5) {
            this.health = 10;
            saveProgress();
        }
        this.attacking = false;
        // Starts standing and facing right, at the first idle frame.
        this.farmerState = 11;
        this.frame = 1;
        this.velX = 0;
        this.velY = 0;
        this.frameDelay = 200L;
        this.lastFrameTime = System.currentTimeMillis();
        // Only stages below 2 reload the map and restart at the top left; other stages keep the
        // grid already in memory.
        if (this.stage < 2) {
            this.posX = 0;
            this.posY = 0;
            loadMap(this.stage);
        }
        byte[] levelData = null;
        // Board and later stages take their images from data2.dat.
        if (this.stage > 10) {
            levelData = this.loader.read("/data/data2.dat");
        }
        // Farmer, digits, icons and blink serve every stage, so they are built only on the first
        // load.
        if (this.farmer == null) {
            this.farmer = new Animation(data, 3631, 3393, 6, 3);
            this.digits = new Animation(data, 8925, 579, 9, 1);
            this.icons = new Animation(data, 7024, 741, 4, 1);
            this.blink = new Animation(data, 3348, 283, 2, 1);
            this.blink.setFrameDelay(200L);
        }
        // Music of the previous stage is stopped and released before the new track is chosen.
        if (this.sound != null && this.stage < 17) {
            this.sound.stop();
            this.sound = null;
        }
        // Every per-stage image is cleared first, so only the switch below decides which exist for
        // the new stage.
        this.boardImage = null;
        this.pieces = null;
        this.buffer = null;

        this.tiles = null;
        this.sprites = null;
        this.background = null;
        this.mapImage = null;
        this.markers = null;
        switch (this.stage) {
            // Stage 16 reuses the stage 1 image set.
            case 1:
            case 16:
                this.mapImage = Image.createImage(data, 1770, 713);
                this.background = new Animation(data, 0, 1770, 2, 1);
                this.markers = new Animation(data, 2483, 865, 7, 1);
                this.tiles = new Animation(data, 7765, 1160, 8, 1);
                this.sprites = new Animation(data, 15885, 1909, 3, 2);
                break;
            case 2:
                this.tiles = new Animation("/data/demo.png", 1, 1);
                break;
            case 11:
            case 13:
            case 15:
            case 20:
                // Board setup: farmer at 0,80 on screen, board above the screen at -70, both
                // pieces 16 px above the top, opponent idle at step 1.
                this.posX = 0;
                this.posY = 80;
                this.landing = 0;
                this.pieceVel = 0;
                this.opponentStep = 1;
                this.slideY = -70;
                this.pieceX[0] = 0;
                this.pieceX[1] = 96;
                this.pieceY[0] = -16;
                this.pieceY[1] = -16;
                this.opponentMode = 1;
                if (this.stage == 11) {
                    this.energy = 5;
                } else {
                    this.energy = 10;
                }
                this.selected = 0;
                // nextInt can be negative, so % 9 gives -8 to 8 and Math.abs folds it to 0 to 8;
                // -13 % 9 is -4, giving 4, the cell of key 5. The loop rerolls B until it differs
                // from A.
                this.answerA = Math.abs(this.random.nextInt() % 9);
                this.answerB = Math.abs(this.random.nextInt() % 9);
                while (this.answerA == this.answerB) {
                    this.answerB = Math.abs(this.random.nextInt() % 9);
                }
                for (int i = 0; i < 9; i++) {
                    this.pressed[i] = false;
                }
                this.tiles = new Animation(levelData, 0, 428, 4, 1);
                // Stage 15 uses a different opponent sheet; the other stages here share one.
                if (this.stage != 15) {
                    this.sprites = new Animation(levelData, 770, 2536, 5, 2);
                } else {
                    this.sprites = new Animation(levelData, 3306, 2403, 7, 1);
                }
                this.boardImage = Image.createImage(levelData, 5709, 931);
                this.pieces = new Animation(levelData, 428, 342, 1, 1);
                // Prerenders the two-row pattern once so drawBackground covers the screen with a
                // few image draws instead of many tile draws.
                this.buffer = Image.createImage(128, 32);
                Graphics graphics = this.buffer.getGraphics();
                for (int j = 0; j < 8; j++) {
                    for (int k = 0; k < 2; k++) {
                        graphics.setClip(0, 0, 128, 128);
                        this.tiles.drawFrame(graphics, j * 16, k * 16, PATTERN[k][j]);
                    }
                }
        }
        byte[] musicData = null;
        // Track choice: stages below 5 use their own file, 16 uses m6, and 5 to 15 share m5, so
        // stage 13 reads /data/m5.dat. Stages 17 and above load nothing and leave the current
        // track as it is.
        if (this.stage < 17) {
            if (this.stage < 5) {
                musicData = this.loader.read("/data/m" + this.stage + ".dat");
            } else if (this.stage == 16) {
                musicData = this.loader.read("/data/m" + 6 + ".dat");
            } else {
                musicData = this.loader.read("/data/m" + 5 + ".dat");
            }
            if (this.sound == null) {
                this.sound = new Sound(musicData, 1);
            } else {
                this.sound.init(musicData, 1);
            }
            this.sound.setGain(128);
            musicData = null;
        }
    }

    /**
     * Draws one frame from the fields update leaves. Cases are checked in order: closing fade
     * bands, the single image of stage 2, the pause menu, or the full scene (backdrop, farmer,
     * life icons, actors, hit icon, HUD, game-over text), with the opening fade bands over the
     * last two.
     */
    protected final void paint(Graphics g) {
        // Closing fade: eight black bands, one at the top of each 16-pixel row, each phase pixels
        // tall; from phase 16 they meet and cover the screen.
        if (phase > 1) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            for (int i = 0; i < 8; i++) {
                g.fillRect(0, i * 16, 128, phase);
            }
        } else {
            if (stage == 2) {
                g.setClip(0, 0, 128, 128);
                tiles.drawFrame(g, 0, 0, 1);
                return;
            }
            if (!paused) {
                drawBackground(g);

                g.setClip(0, 0, 128, 128);
                // Stages above 10 use posX and posY as screen positions with no camera.
                if (stage > 10) {
                    farmer.draw(g, posX, posY);
                } else {
                    // While invulnerable, the farmer is skipped whenever farmer.getFrame() is odd,
                    // which makes it flicker.
                    if (!invulnerable || farmer.getFrame() % 2 != 1) {
                        farmer.draw(g, posX + camX, posY + camY);

                    }
                    // Clears the two life-icon slots at the top right, then draws one icon per
                    // bonus life.
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0);
                    g.fillRect(92, 2, 16, 16);

                    g.fillRect(110, 2, 16, 16);

                    if (extraLives == 1) {
                        icons.drawFrame(g, 92, 2, 2);

                    } else if (extraLives == 2) {
                        icons.drawFrame(g, 92, 2, 2);

                        g.setClip(0, 0, 128, 128);
                        icons.drawFrame(g, 110, 2, 2);

                    }
                }
                // Actors are drawn after the farmer, so monsters overlap it.
                drawActors(g);
                // The hit icon sits 35 px ahead of a right-facing farmer or 19 px to the left of a
                // left-facing one, 11 px below its top.
                if (stage < 5 && showHitMarker) {
                    if (farmerState % 10 == 1) {
                        g.setClip(0, 0, 128, 128);
                        this.icons.drawFrame(g, this.posX + this.camX + 35, this.posY + this.camY + 11, 3);
                    } else {
                        g.setClip(0, 0, 128, 128);
                        this.icons.drawFrame(g, this.posX + this.camX - 19, this.posY + this.camY + 11, 3);
                    }
                }
                drawHud(g);
                // Draws the text in black one pixel down and right, then in white, as a shadow.
                if (this.gameOver) {
                    this.font = Font.getFont(0, 1, 16);
                    g.setClip(0, 0, 128, 128);
                    g.setFont(this.font);
                    g.setColor(0, 0, 0);
                    g.drawString("Game Over", 20, 43, 0);
                    g.setColor(255, 255, 255);
                    g.drawString("Game Over", 19, 42, 0);
                }
            } else {
                // Menu box: a white 70 by 50 rectangle with a black interior inset by 2 px.
                g.setClip(29, 39, 70, 50);
                g.setColor(255, 255, 255);
                g.fillRect(29, 39, 70, 50);
                g.setColor(0);
                g.fillRect(31, 41, 66, 46);
                g.setColor(255, 255, 255);
                this.font = Font.getFont(0, 0, 8);
                g.setFont(this.font);
                // The four lines sit 10 px apart in the order of the menuIndex cases in
                // keyPressed: resume, restart, sound toggle, quit. The sound line's text follows
                // soundOn.
                g.drawString("เล่นต่อ", 41, 43, 4 | 16);
                g.drawString("เล่นใหม่", 41, 53, 4 | 16);
                if (this.soundOn) {
                    g.drawString("เสียง : เปิด", 41, 63, 4 | 16);
                } else {
                    g.drawString("เสียง : ปิด", 41, 63, 4 | 16);
                }
                g.drawString("ออกจากเกม", 41, 73, 4 | 16);
                // The 5 by 5 marker sits left of the selected line: index 2 puts it at y 68,
                // beside the sound line at 63.
                g.fillRect(34, 48 + this.menuIndex * 10, 5, 5);
            }
            // Opening fade: bands shrink as fade falls from 60, so the scene shows through once
            // fade drops below 16 and is fully shown at 0.
            if (this.fade < 62) {
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                for (int i = 0; i < 8; i++) {
                    g.fillRect(0, i * 16, 128, fade);
                }
            }
        }
    }

    /**
     * Runs the stage exit: phase 1 plays a per-stage exit move, then the closing fade counts phase
     * up, and at 20 the next stage loads.
     */
    private void updatePhase() {
        if (this.phase == 1) {
            // Platform stages: the farmer walks right 3 px per pass, and the fade begins once posX
            // is past 260 and stops the music if sound is on.
            if (this.stage < 5) {
                this.posX += 3;
                if (this.posX > 260) {
                    this.phase = 2;
                    if (this.soundOn && this.sound != null) {
                        this.sound.stop();
                    }
                }
            } else {
                // Board stages keep animating the opponent and wait for its hit flash to end.
                if (this.stage == 11 || this.stage == 13 || this.stage == 15) {
                    updateMonsters();
                    // Board stages leave only when opponentMode is back to 1, which lets a running
                    // hit animation finish first.
                    if (this.opponentMode == 1) {
                        this.sprites.setFrame(0);
                        this.phase = 2;
                    }
                } else {
                    // Remaining stages move the opponent down 4 px per pass until it is past the
                    // bottom edge at 128.
                    this.moveY += 4;
                    if (this.moveY > 128) {
                        this.phase = 2;
                    }
                }
                // From stage 5 to 15 the music is stopped on each exit pass when sound is on;
                // stage 16's track keeps playing.
                if (this.soundOn && this.sound != null && this.stage < 16) {
                    this.sound.stop();
                }
            }
        } else if (this.phase > 1) {
            // Steps 4, 6, up to 20: nine passes of closing fade after phase 2.
            this.phase += 2;
            if (this.phase >= 20) {
                // Stages below 10 go to their board or hole stage at +10. From 11 to 13 the stage
                // returns to its platform number and advances, so 11 becomes 2 and 13 becomes 4;
                // from 14 up it just adds 1.
                if (this.stage < 10) {
                    this.stage += 10;
                    loadLevel(this.stage);
                } else {
                    if (this.stage < 14) {
                        this.stage -= 10;
                    }
                    this.stage++;
                    loadLevel(this.stage);
                }
            }
        }
    }

    /**
     * One game step per loop pass. Nothing moves while paused or during the opening fade; after
     * the fade, either the exit sequence or the stage's own rules run, followed by the shared
     * animation, monster and blink updates.
     */
    private void update() {
        if (this.paused) {
            return;
        }
        if (this.fade <= 60) {
            this.fade -= 2;
            // The fade ends after 31 passes, 60 down to -2, and only then does the stage music
            // start.
            if (this.fade == -2) {
                this.fade = 62;
                if (this.soundOn && this.sound != null && this.stage < 17) {
                    this.sound.setGain(128);
                    this.sound.play(0);
                }
            }
            return;
        }
        if (this.phase > 0) {
            updatePhase();
        } else {
            // At most one rule set runs per pass, chosen by stage; stages 5 to 10 have none.
            if (this.stage < 5) {
                updatePlayer();
            } else if (this.stage == 11 || this.stage == 13 || this.stage == 15) {
                updateBoard();
            } else if (this.stage == 12 || this.stage == 14) {
                updateMoving();
            } else if (this.stage >= 16) {
                updateIntro();
            }
            updateAnimation();
            // On stages above 10, updateMonsters drives the opponent's frames rather than map
            // monsters.
            updateMonsters();
            this.blink.update();
        }
    }

    /**
     * Board duel step. The board slides in and the pieces drop into place; then a key matching
     * answerA or answerB drops one piece, which bounces once at y 64, costs the farmer health or
     * the opponent energy, falls out below 128, and starts a new round with new answers and a
     * cleared keypad.
     */
    private void updateBoard() {
        // From -70 at 8 px per pass the board reaches 50 after 15 passes and is clamped to 48 on
        // the next.
        if (this.slideY < 48) {
            this.slideY += 8;
            return;
        }
        this.slideY = 48;
        // Each piece drops 2 px per pass from -16, reaching 0 in 8 passes, which lets handleKey
        // accept keys.
        if (this.pieceY[0] < 0) {
            this.pieceY[0] += 2;
        }
        if (this.pieceY[1] < 0) {
            this.pieceY[1] += 2;
        }
        if (this.selected == 1 || this.selected == 2) {
            this.pieceY[this.selected - 1] += this.pieceVel;
            // A falling piece gains 2 px per pass up to 10.
            if (this.pieceVel > 0) {
                this.pieceVel += 2;
                if (this.pieceVel > 10) {
                    this.pieceVel = 10;
                }
            } else if (this.pieceVel < 0) {
                this.pieceVel += 2;
                if (this.pieceVel > -1) {
                    this.pieceVel = -1;
                }
            }
            // The first time the piece reaches 64 it bounces up at 6 px per pass and landing marks
            // the hit as counted. From 0 at speed 5 it passes 5, 12, 21, 31, 41, 51, 61 and
            // bounces at 71.
            if (this.pieceY[this.selected - 1] >= 64 && this.landing == 0) {
                this.pieceVel = -6;
                this.landing = -2;
                // Piece 0 hurts the farmer: one bar is lost, a bonus life refills 5 if health runs
                // out, and the hurt pose starts.
                if (this.selected == 1) {
                    this.health--;
                    if (this.health <= 0) {
                        if (this.extraLives > 0) {
                            this.extraLives--;
                            this.health += 5;
                        } else {
                            this.gameOver = true;
                        }
                    }
                    this.farmerState = 61;
                    this.frame = 0;
                } else {
                    // An energy hit starts the flashing sequence in updateMonsters (opponentMode 2)
                    // and restarts its 150 ms timer.
                    this.energy--;
                    if (this.energy <= 0) {
                        this.phase = 1;
                    }
                    this.opponentMode = 2;
                    this.opponentStep = 1;
                    this.sprites.setFrame(5);
                    this.monsterFrameTime[0] = System.currentTimeMillis();
                }
            } else if (this.pieceY[this.selected - 1] < 59 && this.landing != 0) {
                this.pieceVel = 1;
            } else if (this.pieceY[this.selected - 1] > 128) {
                this.pieceY[this.selected - 1] = -16;
                this.selected = 0;
                this.landing = 0;
                this.pieceVel = 0;
                this.answerA = Math.abs(this.random.nextInt() % 9);
                this.answerB = Math.abs(this.random.nextInt() % 9);
                while (this.answerA == this.answerB) {
                    this.answerB = Math.abs(this.random.nextInt() % 9);
                }
                for (int i = 0; i < 9; i++) {
                    this.pressed[i] = false;
                }
            }
        } else {
            // Keys matching neither answer only stay marked as used. If both answers are marked
            // when this runs, the higher index wins because the loop overwrites selected.
            for (int i = 0; i < 9; i++) {
                if (this.pressed[i] && i == this.answerA) {
                    this.pieceVel = 5;
                    this.selected = 1;
                } else if (this.pressed[i] && i == this.answerB) {
                    this.pieceVel = 5;
                    this.selected = 2;
                }
            }
        }
    }

    /**
     * Four-hole stage step. Farmer and opponent each pop out of a different hole, rise 16 px and
     * sink back; a press on a hole within 200 ms while the figure there is in its top 8 px scores,
     * costing the opponent energy or, on the farmer, health.
     */
    private void updateMoving() {
        this.posY += this.velY;
        this.moveY += this.pieceVel;
        // velY is 0 only once the farmer has sunk back into its hole, which starts a new round for
        // both figures.
        if (this.velY == 0) {
            this.answerA = Math.abs(this.random.nextInt() % 4);
            this.answerB = Math.abs(this.random.nextInt() % 4);
            while (this.answerA == this.answerB) {
                this.answerB = Math.abs(this.random.nextInt() % 4);
            }
            // Hole positions: 0 top at 48,16; 1 left at 16,48; 2 right at 80,48; 3 bottom at
            // 48,80. They match keys 2, 4, 6 and 8 in handleKey and the labels in drawActors.
            switch (this.answerA) {
                case 0:
                    this.posX = 48;
                    this.posY = 16;
                    break;
                case 1:
                    this.posX = 16;
                    this.posY = 48;
                    break;
                case 2:
                    this.posX = 80;
                    this.posY = 48;
                    break;
                case 3:
                    this.posX = 48;
                    this.posY = 80;
            }
            this.velY = -4;
            switch (this.answerB) {
                case 0:
                    this.moveX = 48;
                    this.moveY = 16;
                    break;
                case 1:
                    this.moveX = 16;
                    this.moveY = 48;
                    break;
                case 2:
                    this.moveX = 80;
                    this.moveY = 48;
                    break;
                case 3:
                    this.moveX = 48;
                    this.moveY = 80;
            }
            this.pieceVel = -4;
        }
        // Each figure rises at 4 px per pass to 16 px above its hole, turns down, and stops on
        // reaching the hole again. From the top hole: 16 to 0 in 4 passes, back to 16 in 4 more.
        switch (this.answerA) {
            case 0:
                if (this.posY <= 0) {
                    this.velY = 4;
                } else if (this.posY >= 16 && this.velY == 4) {
                    this.velY = 0;
                }
                break;
            case 1:
            case 2:
                if (this.posY <= 32) {
                    this.velY = 4;
                } else if (this.posY >= 48 && this.velY == 4) {
                    this.velY = 0;
                }
                break;
            case 3:
                if (this.posY <= 64) {
                    this.velY = 4;
                } else if (this.posY >= 80 && this.velY == 4) {
                    this.velY = 0;
                }
        }
        switch (this.answerB) {
            case 0:
                if (this.moveY <= 0) {
                    this.pieceVel = 4;
                } else if (this.moveY >= 16 && this.pieceVel == 4) {
                    this.pieceVel = 0;
                }
                break;
            case 1:
            case 2:
                if (this.moveY <= 32) {
                    this.pieceVel = 4;
                } else if (this.moveY >= 48 && this.pieceVel == 4) {
                    this.pieceVel = 0;
                }
                break;
            case 3:
                if (this.moveY <= 64) {
                    this.pieceVel = 4;
                } else if (this.moveY >= 80 && this.pieceVel == 4) {
                    this.pieceVel = 0;
                }
        }
        for (int i = 0; i < 4; i++) {
            // A press lapses after 200 ms and its hole returns to idle.
            if (this.pressed[i] && System.currentTimeMillis() - this.hitTime[i] > 200L) {
                this.pressed[i] = false;
                this.hitState[i] = 0;
            }
            // Only a press still at state 1 can score, so one press counts once.
            if (this.pressed[i] && this.hitState[i] == 1) {
                if (i == 0) {
                    // The top and bottom holes are alone at their heights, so y identifies them;
                    // the two side holes share y 48 and also compare x.
                    if (this.posY >= 0 && this.posY <= 8) {
                        this.farmerState = 61;
                        this.health--;
                        this.hitState[i] = 2;
                    } else if (this.moveY >= 0 && this.moveY <= 8) {
                        this.energy--;
                        this.hitState[i] = 2;
                    }
                } else if (i == 1) {
                    if (this.posY >= 32 && this.posY <= 40 && this.posX == 16) {
                        this.farmerState = 61;
                        this.health--;
                        this.hitState[i] = 2;
                    } else if (this.moveY >= 32 && this.moveY <= 40 && this.moveX == 16) {
                        this.energy--;
                        this.hitState[i] = 2;
                    }
                } else if (i == 2) {
                    if (this.posY >= 32 && this.posY <= 40 && this.posX == 80) {
                        this.farmerState = 61;
                        this.health--;
                        this.hitState[i] = 2;
                    } else if (this.moveY >= 32 && this.moveY <= 40 && this.moveX == 80) {
                        this.energy--;
                        this.hitState[i] = 2;
                    }
                } else if (i == 3) {
                    if (this.posY >= 64 && this.posY <= 72) {
                        this.farmerState = 61;
                        this.health--;
                        this.hitState[i] = 2;
                    } else if (this.moveY >= 64 && this.moveY <= 72) {
                        this.energy--;
                        this.hitState[i] = 2;
                    }
                }
            }
        }
        // Energy running out starts the exit; health running out uses a bonus life or ends the
        // game.
        if (this.energy <= 0) {
            this.phase = 1;
        }
        if (this.health <= 0) {
            if (this.extraLives > 0) {
                this.extraLives--;
                this.health += 5;
            } else {
                this.gameOver = true;
            }
        }
    }

    /**
     * Turns digit key codes into flags that updateBoard and updateMoving consume. On board stages
     * keys 1 to 9 mark cells 0 to 8, and a key already marked is ignored.
     */
    private void handleKey(int keyCode) {
        // Keys count only once both pieces have dropped in to y 0 or below.
        if (this.pieceY[0] >= 0 && this.pieceY[1] >= 0) {
            switch (this.stage) {
                case 11:
                case 13:
                case 15:
                    if (keyCode == 49 && !this.pressed[0]) {//1
                        this.pressed[0] = true;
                        break;
                    }
                    if (keyCode == 50 && !this.pressed[1]) {//2
                        this.pressed[1] = true;
                        break;
                    }
                    if (keyCode == 51 && !this.pressed[2]) {//3
                        this.pressed[2] = true;
                        break;
                    }
                    if (keyCode == 52 && !this.pressed[3]) {//4
                        this.pressed[3] = true;
                        break;
                    }
                    if (keyCode == 53 && !this.pressed[4]) {//5
                        this.pressed[4] = true;
                        break;
                    }
                    if (keyCode == 54 && !this.pressed[5]) {//6
                        this.pressed[5] = true;
                        break;
                    }
                    if (keyCode == 55 && !this.pressed[6]) {//7
                        this.pressed[6] = true;
                        break;
                    }
                    if (keyCode == 56 && !this.pressed[7]) {//8
                        this.pressed[7] = true;
                        break;
                    }
                    if (keyCode == 57 && !this.pressed[8]) {//9
                        this.pressed[8] = true;
                        break;
                    }
                    break;
                case 12:
                case 14:
                    // Four-hole stages: keys 2, 4, 6 and 8 press holes 0 to 3 and record the time
                    // for the 200 ms window.
                    if (keyCode == 50 && !this.pressed[0]) {
                        this.pressed[0] = true;
                        this.hitState[0] = 1;
                        this.hitTime[0] = System.currentTimeMillis();
                        break;
                    }
                    if (keyCode == 52 && !this.pressed[1]) {
                        this.pressed[1] = true;
                        this.hitState[1] = 1;
                        this.hitTime[1] = System.currentTimeMillis();
                        break;
                    }
                    if (keyCode == 54 && !this.pressed[2]) {
                        this.pressed[2] = true;
                        this.hitState[2] = 1;
                        this.hitTime[2] = System.currentTimeMillis();
                        break;
                    }
                    if (keyCode == 56 && !this.pressed[3]) {
                        this.pressed[3] = true;
                        this.hitState[3] = 1;
                        this.hitTime[3] = System.currentTimeMillis();
                    }
                    break;
            }
        }
    }

    /**
     * Platform step: moves the farmer and the camera, then resolves bonus pickup, monster contact,
     * strikes, jump and fall speed, falling off the map, and map collisions, in that order. Map
     * tests sample the 32 by 32 farmer at x+3, x+16 and x+29.
     */
    private void updatePlayer() {
        this.posX += this.velX;
        this.posY += this.velY;
        // The farmer cannot pass the map's left edge; passing x 2520 on the right ends the stage.
        if (this.posX < 0) {
            this.posX = 0;
        }
        if (this.posX > 2520) {
            this.phase = 1;
        }
        // The camera keeps the farmer 32 px from the left and 64 px from the top, clamped to the
        // 2560 by 256 map. posX 100 gives camX -68 and screen x 32; posX 2500 gives -2468, clamped
        // to -2432, so the farmer is drawn at 68.
        this.camX = 32 - this.posX;
        if (this.camX > 0) {
            this.camX = 0;
        }
        if (this.camX < -2432) {
            this.camX = -2432;
        }
        this.camY = 64 - this.posY;
        if (this.camY > 0) {
            this.camY = 0;
        }
        if (this.camY < -128) {
            this.camY = -128;
        }
        // Invulnerability lasts 2000 ms from the end of the hurt animation.
        if (this.invulnerable && System.currentTimeMillis() - this.invulnerableStart > 2000L) {
            this.invulnerable = false;
        }
        // bonusX -1 means no bonus item or already collected. Touching it gives one bonus life, to
        // a maximum of 2.
        if (this.bonusX > 0 && this.posX + 32 > this.bonusX && this.posX < this.bonusX + 16 && this.posY + 32 > this.bonusY && this.posY < this.bonusY + 16) {
            this.bonusX = -1;
            this.extraLives++;
            if (this.extraLives > 2) {
                this.extraLives = 2;
            }
        }
        if (this.farmerState != 61 && this.farmerState != 62 && !this.invulnerable) {
            for (int i = 0; i < this.monsterCount; i++) {
                // The monster hit box is inset 5 px on the left and top and is 23 px wide. Contact
                // is ignored while hurt or invulnerable, so one touch costs a single bar, and a
                // killed monster no longer hurts.
                if (this.monsterType[i] > 0 && !this.monsterDead[i] && this.posX + 32 > this.monsterX[i] + 5 && this.posX < this.monsterX[i] + 28 && this.posY + 32 > this.monsterY[i] + 5 && this.posY < this.monsterY[i] + 32) {
                    // Contact switches to the hurt state with the same facing and pushes the
                    // farmer back 2 px per pass against it, so a right-facing farmer (61) moves
                    // left.
                    this.farmerState = this.farmerState % 10 + 60;
                    this.frame = 1;
                    if (this.farmerState == 61) {
                        this.velX = -2;
                    } else {
                        this.velX = 2;
                    }
                    // The hurt state ends only when updateAnimation finishes 61 or 62, which also
                    // stops the push and starts invulnerability.
                    this.health--;
                    if (this.health <= 0) {
                        if (this.extraLives > 0) {
                            this.extraLives--;
                            this.health += 5;
                        } else {
                            this.gameOver = true;
                        }
                    }
                }
            }
        }
        if (this.attacking) {
            for (int i = 0; i < this.monsterCount; i++) {
                if (this.monsterType[i] > 0) {
                    // Facing right, the strike box spans x+32 to x+48 and y-16 to y+16; a monster
                    // inside is killed, flies right at 4 px and shows frame 3 or 6 by type.
                    if (this.farmerState % 10 == 1) {
                        if (this.posX + 48 > this.monsterX[i] && this.posX + 32 < this.monsterX[i] + 16 && this.posY + 16 > this.monsterY[i] && this.posY - 16 < this.monsterY[i] + 32) {
                            this.showHitMarker = true;
                            this.monsterDead[i] = true;
                            this.monsterDir[i] = 4;
                            this.monsterFrame[i] = this.monsterType[i] * 3;
                        }
                    } else if (this.posX > this.monsterX[i] + 16 && this.posX - 16 < this.monsterX[i] + 32 && this.posY + 16 > this.monsterY[i] && this.posY - 16 < this.monsterY[i] + 32) {
                        // A monster caught by the mirrored test on the left is killed flying left
                        // at 4 px, with frame 1 for type 1 or 4 for type 2.
                        this.showHitMarker = true;
                        this.monsterDead[i] = true;
                        this.monsterDir[i] = -4;
                        this.monsterFrame[i] = this.monsterType[i] * 3 - 2;
                    }
                }
            }
        }
        // A jump from -8 climbs 8, 7, 6, 5, 4, 3, 2 and then 1 px per pass; jumpCounter reaches 42
        // on the 14th pass and velY turns to 1. A fall then speeds up by 1 per pass to 10.
        if (this.velY < 0) {
            this.jumpCounter -= this.velY;
            this.velY++;
            if (this.velY > -1) {
                this.velY = -1;
            }
            if (this.jumpCounter >= 42) {
                this.velY = 1;
            }
        } else if (this.velY > 0) {
            this.velY++;
            if (this.velY > 10) {
                this.velY = 10;
            }
        }
        // Feet at y 256 or lower, posY 224 and up, count as falling off the map and cost one bar.
        if ((this.posY + 32) / 16 > 15) {
            this.health--;
            if (this.health <= 0) {
                // A fall that empties health spends a bonus life for 5 bars, as a monster does.
                // With none left the game ends, and posY 256 takes the farmer off the visible area.
                if (this.extraLives > 0) {
                    this.extraLives--;
                    this.health += 5;
                } else {
                    this.gameOver = true;
                    this.posY = 256;
                    return;
                }
            }
            // If any column from the farmer's back to column 1 holds ground, the farmer restarts
            // at the map's top left and every monster respawns from the map.
            for (int i = this.posX / 16; i > 0; i--) {
                for (int j = 0; j < 16; j++) {
                    if (this.map[j][i] == 2) {
                        this.posX = 0;
                        this.posY = 0;
                        initSprites();
                        return;
                    }
                }
            }
            return;
        }
        // Walking off a ledge: with none of the three foot points on ground and not already
        // airborne, the farmer starts falling at speed 1.
        if (this.farmerState != 41 && this.farmerState != 42 && this.velY == 0 && this.map[(this.posY + 32) / 16][(this.posX + 3) / 16] != 2 && this.map[(this.posY + 32) / 16][(this.posX + 16) / 16] != 2 && this.map[(this.posY + 32) / 16][(this.posX + 29) / 16] != 2) {
            this.farmerState = this.farmerState % 10 + 40;
            this.velY = 1;
        }

        // Rising into a code-1 cell at head height turns the jump into a fall.
        if (this.posY > 0 && this.velY < 0 && (this.map[this.posY / 16][(this.posX + 3) / 16] == 1 || this.map[this.posY / 16][(this.posX + 29) / 16] == 1)) {
            this.velY = 1;
        }

        // Landing snaps the feet to the top of the ground row: posY 37 becomes 32, putting the
        // feet at 64, the top of row 4. The new pose is standing, or walking if velX is still set.
        if (this.posY > 0 && this.velY > 0 && (this.map[(this.posY + 32) / 16][(this.posX + 3) / 16] == 2 || this.map[(this.posY + 32) / 16][(this.posX + 16) / 16] == 2 || this.map[(this.posY + 32) / 16][(this.posX + 29) / 16] == 2)) {
            this.posY -= this.posY % 16;
            if (this.velX == 0) {
                this.farmerState = this.farmerState % 10 + 10;
            } else if (this.velX < 0) {
                this.farmerState = 22;
                this.farmer.setTransform(8192);
                this.frameDelay = 200L;
            } else if (this.velX > 0) {
                this.farmerState = 21;
                this.farmer.setTransform(0);
                this.frameDelay = 200L;
            }
            this.velY = 0;
        }
        // A side hit at mid-body height snaps x to the 16-px grid: moving right, posX 35 becomes
        // 32; moving left, 35 becomes 48.
        if (this.posY > 0 && this.velX != 0 && (this.map[(this.posY + 16) / 16][(this.posX + 3) / 16] == 2 || this.map[(this.posY + 16) / 16][(this.posX + 29) / 16] == 2 || this.map[(this.posY + 16) / 16][(this.posX + 3) / 16] == 1 || this.map[(this.posY + 16) / 16][(this.posX + 29) / 16] == 1)) {
            if (this.velX > 0) {
                this.posX -= this.posX % 16;
            } else {
                this.posX += 16 - this.posX % 16;
            }
        }
    }

    /**
     * Draws monsters on platform stages, the opponent, board, pieces and keypad on board stages,
     * and the opponent, holes, labels and press markers on four-hole stages.
     */
    private void drawActors(Graphics g) {
        if (this.stage < 5) {
            for (int i = 0; i < this.monsterCount; i++) {
                // A monster is drawn only when its screen x is above -32 and at most 128.
                if (this.monsterType[i] > 0 && this.monsterX[i] + this.camX <= 128 && this.monsterX[i] + this.camX > -32) {
                    g.setClip(0, 0, 128, 128);
                    // Live monsters use transform 8192 when moving right; killed ones use the
                    // opposite transform for the same direction.
                    if (!this.monsterDead[i]) {
                        if (this.monsterDir[i] > 0) {
                            this.sprites.setTransform(8192);
                        } else {
                            this.sprites.setTransform(0);
                        }
                    } else if (this.monsterDir[i] > 0) {
                        this.sprites.setTransform(0);
                    } else {
                        this.sprites.setTransform(8192);
                    }
                    this.sprites.drawFrame(g, this.monsterX[i] + this.camX, this.monsterY[i] + this.camY, this.monsterFrame[i]);
                }
            }
        } else if (this.stage == 11 || this.stage == 13 || this.stage == 15) {
            // Order: opponent, board image, pieces, then the keypad on top.
            g.setClip(0, 0, 128, 128);
            this.sprites.draw(g, 96, 80);
            g.setClip(0, 0, 128, 128);
            g.drawImage(this.boardImage, 32, this.slideY, 0);
            this.pieces.drawFrame(g, this.pieceX[0], this.pieceY[0], 1);
            g.setClip(0, 0, 128, 128);
            this.pieces.drawFrame(g, this.pieceX[1], this.pieceY[1], 1);
            // The keypad appears only while both pieces rest at 0 under the settled board, when
            // handleKey also accepts keys.
            if (this.slideY == 48 && this.pieceY[0] == 0 && this.pieceY[1] == 0) {
                for (int i = 0; i < 9; i++) {
                    if (!this.pressed[i]) {
                        g.setClip(0, 0, 128, 128);
                        // Cells form a 3 by 3 grid 21 px apart across and 20 px down: cell 4, key
                        // 5, sits at 56,72. Used cells show icon frame 4 instead of their digit.
                        this.digits.drawFrame(g, 35 + i % 3 * 21, 52 + i / 3 * 20, i + 1);
                    } else {
                        g.setClip(0, 0, 128, 128);
                        this.icons.drawFrame(g, 35 + i % 3 * 21, 52 + i / 3 * 20, 4);
                    }
                }
            }
        } else if (this.stage == 12 || this.stage == 14) {
            // The opponent is drawn before the four hole images, so they draw over it.
            g.setClip(0, 0, 128, 128);
            this.sprites.draw(g, this.moveX, this.moveY);
            g.setClip(0, 0, 128, 128);
            g.drawImage(this.boardImage, 48, 16, 0);
            g.drawImage(this.boardImage, 16, 48, 0);
            g.drawImage(this.boardImage, 80, 48, 0);
            g.drawImage(this.boardImage, 48, 80, 0);
            g.setClip(0, 0, 128, 128);
            // Labels 2, 4, 6 and 8 mark each hole with its key.
            this.digits.drawFrame(g, 56, 24, 2);
            g.setClip(0, 0, 128, 128);
            this.digits.drawFrame(g, 24, 54, 4);
            g.setClip(0, 0, 128, 128);
            this.digits.drawFrame(g, 88, 54, 6);
            g.setClip(0, 0, 128, 128);
            this.digits.drawFrame(g, 54, 88, 8);
            g.setClip(0, 0, 128, 128);
            // Each hole's press marker shows frame hitState: 0 idle, 1 pressed, 2 scored.
            this.pieces.drawFrame(g, 53, -9, this.hitState[0]);
            g.setClip(0, 0, 128, 128);
            this.pieces.drawFrame(g, 21, 23, this.hitState[1]);
            g.setClip(0, 0, 128, 128);
            this.pieces.drawFrame(g, 85, 23, this.hitState[2]);
            g.setClip(0, 0, 128, 128);
            this.pieces.drawFrame(g, 53, 55, this.hitState[3]);
        }
    }

    /**
     * Draws health as a 10-segment bar on the left, and on stages above 10 energy the same way on
     * the right. Segment i is 2 px tall at y 53 - 4i, green below the current value and red-orange
     * from it up; health 7 gives green from 53 to 29 and red at 25, 21 and 17.
     */
    private void drawHud(Graphics g) {
       g.setClip(0, 16, 8, 40);
       g.setColor(0);
       g.fillRect(0, 16, 8, 40);
       g.setColor(86, 204, 28);

       for (int i = 0; i < this.health; ++i) {
          g.fillRect(1, 53 - i * 4, 6, 2);
       }

       if (this.health < 10) {
          g.setColor(238, 75, 19);

          for (int i = this.health; i < 10; ++i) {
             g.fillRect(1, 53 - i * 4, 6, 2);
          }
       }

       if (this.stage > 10) {
          g.setClip(120, 16, 8, 40);
          g.setColor(0);
          g.fillRect(120, 16, 8, 40);
          g.setColor(86, 204, 28);

          int i;
          for (i = 0; i < this.energy; ++i) {
             g.fillRect(121, 53 - i * 4, 6, 2);
          }

          if (this.energy < 10) {
             g.setColor(238, 75, 19);
             for (i = this.energy; i < 10; ++i) {
                g.fillRect(121, 53 - i * 4, 6, 2);
             }
          }
       }
    }
    /**
     * Fills the backdrop for the stage, then draws the visible map cells. Board and four-hole
     * stages return after their backdrop, so only the other stages reach the map loop.
     */
    private void drawBackground(Graphics g) {
          // Stages below 3: bands of flat colour and a far layer drawn at one tenth of the camera
          // offset for parallax.
          if (this.stage < 3) {
             g.setClip(0, 0, 128, 128);
             g.setColor(204, 255, 255);
             g.fillRect(0, 0, 128, 65);
             g.setColor(153, 153, 51);
             g.fillRect(0, 121, 128, 8);
             g.fillRect(0, 74, 128, 3);
             g.setColor(51, 153, 153);
             g.fillRect(0, 79, 128, 42);
             g.setColor(204, 204, 102);
             g.fillRect(0, 77, 128, 2);
             g.setColor(102, 204, 204);
             g.fillRect(0, 81, 128, 3);
             // Two copies of the far layer, using frame stage, stay side by side; once camX / 10
             // reaches -128 the left copy moves to 256 + camX / 10. camX -1300 gives -130, so the
             // copies sit at 126 and -2.
             if (this.camX / 10 > -128) {
                this.background.drawFrame(g, 0 + this.camX / 10, 34, this.stage);
             } else {
                this.background.drawFrame(g, 256 + this.camX / 10, 34, this.stage);
             }

             g.setClip(0, 0, 128, 128);
             this.background.drawFrame(g, 128 + this.camX / 10, 34, this.stage);
          } else if (this.stage == 3) {
             g.setClip(0, 0, 128, 128);
             this.background.drawFrame(g, 0, 41, 1);
             g.setClip(0, 0, 128, 128);
             this.background.drawFrame(g, 64, 41, 1);

             for (int i = 0; i < 6; ++i) {
                if (i * 64 + this.camX / 10 > -64 && i * 64 + this.camX / 10 < 128) {
                   g.setClip(0, 0, 128, 128);
                   this.background.drawFrame(g, i * 64 + this.camX / 10, 0, 3);
                   g.setClip(0, 0, 128, 128);
                   this.background.drawFrame(g, i * 64 + this.camX / 10, 56, 2);
                }
             }

             g.setClip(0, 112, 128, 16);
             g.setColor(23, 51, 5);
             g.fillRect(0, 112, 128, 16);
          } else {
             // Board stages: two floor bands and three copies of the pattern buffer down to y 96.
             if (this.stage == 11 || this.stage == 13 || this.stage == 15) {
                g.setClip(0, 0, 128, 128);
                g.setColor(174, 163, 202);
                g.fillRect(0, 105, 128, 23);
                g.setColor(115, 106, 137);
                g.fillRect(0, 96, 128, 9);
                for (int i = 0; i < 3; ++i) {
                   g.setClip(0, 0, 128, 128);
                   g.drawImage(this.buffer, 0, i * 32, 0);
                }

                return;
             }

             // Four-hole stages: four buffer copies cover the screen, and a 32-px pair of tiles
             // sits 32 px below each hole, at the hole's x.
             if (this.stage == 12 || this.stage == 14) {
                for (int i = 0; i < 4; ++i) {
                   g.setClip(0, 0, 128, 128);
                   g.drawImage(this.buffer, 0, i * 32, 0);
                }

                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 48, 48, 2);
                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 64, 48, 2);
                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 16, 80, 2);
                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 32, 80, 2);
                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 80, 80, 2);
                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 96, 80, 2);
                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 48, 112, 2);
                g.setClip(0, 0, 128, 128);
                this.tiles.drawFrame(g, 64, 112, 2);
                return;
             }

             // Remaining stages start from black.
             g.setClip(0, 0, 128, 128);
             g.setColor(0);
             g.fillRect(0, 0, 128, 128);
          }

          // visible range of map tiles
          int firstCol = Math.abs(this.camX / 16);
          // Nine columns and rows cover the 128-px view even when offset; camX -70 gives first
          // column 4 and stops before 13. The limits below keep the loop inside the 160 by 16 map.
          int lastCol = firstCol + 9;
          int firstRow = Math.abs(this.camY / 16);
          int lastRow = firstRow + 9;
          if (lastCol > 160) {
             lastCol = 160;
          }

          if (lastRow > 16) {
             lastRow = 16;
          }

          for (int row = firstRow; row < lastRow; ++row) {
             for (int col = firstCol; col < lastCol; ++col) {
                // Any bonus cell in view draws the item at the stored bonus position, not at
                // the cell itself, and only while it has not been collected.
                if (this.map[row][col] == 10 && this.bonusX > 0) {
                   g.setClip(0, 0, 128, 128);
                   this.icons.drawFrame(g, this.bonusX + this.camX, this.bonusY + this.camY, 2);
                } else if (this.map[row][col] == 1 || this.map[row][col] == 2) {
                   g.setClip(0, 0, 128, 128);
                   this.tiles.drawFrame(g, col * 16 + this.camX, row * 16 + this.camY, this.map[row][col] + 2 * (this.stage - 1));
                } else if (this.map[row][col] == 3) {
                   g.setClip(0, 0, 128, 128);
                   g.drawImage(this.mapImage, col * 16 + this.camX, row * 16 + this.camY, 0);
                } else if (this.map[row][col] == 5) {
                   g.setClip(0, 0, 128, 128);
                   this.blink.draw(g, col * 16 + this.camX, row * 16 + this.camY + 8);
                }

                // Marker cells apply only below stage 3. Code 6 draws frame 7 alone; code 4 draws
                // frames 1 to 6 as a 3 by 2 block centred on its column.
                if (this.stage < 3) {
                   if (this.map[row][col] == 6) {
                      g.setClip(0, 0, 128, 128);
                      this.markers.drawFrame(g, col * 16 + this.camX, row * 16 + this.camY + 8, 7);
                   } else if (this.map[row][col] == 4) {
                      g.setClip(0, 0, 128, 128);
                      this.markers.drawFrame(g, col * 16 - 16 + this.camX, row * 16 + this.camY + 8, 1);
                      g.setClip(0, 0, 128, 128);
                      this.markers.drawFrame(g, col * 16 + this.camX, row * 16 + this.camY + 8, 2);
                      g.setClip(0, 0, 128, 128);
                      this.markers.drawFrame(g, col * 16 + 16 + this.camX, row * 16 + this.camY + 8, 3);
                      g.setClip(0, 0, 128, 128);
                      this.markers.drawFrame(g, col * 16 - 16 + this.camX, row * 16 + 16 + this.camY + 8, 4);
                      g.setClip(0, 0, 128, 128);
                      this.markers.drawFrame(g, col * 16 + this.camX, row * 16 + 16 + this.camY + 8, 5);
                      g.setClip(0, 0, 128, 128);
                      this.markers.drawFrame(g, col * 16 + 16 + this.camX, row * 16 + 16 + this.camY + 8, 6);
                   }
                }
             }
          }

       }
    /**
     * Reads one map file into map[row][col], stored row-major with 160 bytes per row. It then
     * records the bonus position and respawns monsters.
     */
    private void loadMap(int mapIndex) {
        try {
           InputStream in = this.getClass().getResourceAsStream("/data/map" + mapIndex + ".dat");
           byte[] bytes = new byte[2560];
           // One read may give fewer bytes than asked for, so read until 2560 or the end.
           int count = 0, got;
           while (count < 2560 && (got = in.read(bytes, count, 2560 - count)) > 0) {
              count += got;
           }

           for(int row = 0; row < 16; ++row) {
              for(int col = 0; col < 160; ++col) {
                 this.map[row][col] = bytes[row * 160 + col];
              }
           }

           in.close();
        } catch (IOException e) {
           // On a read error the message is printed and the method goes on, so the bonus scan and
           // respawn use whatever the grid already holds.
           System.out.println("Error Nofile/data/map" + mapIndex + ".dat" + e.getMessage());
        }

        // The scan runs by column, then row, so if several bonus cells exist the last one in that
        // order is kept.
        for(int col = 0; col < 160; ++col) {
           for(int row = 0; row < 16; ++row) {
              if (this.map[row][col] == 10) {
                 this.bonusX = col * 16;
                 this.bonusY = row * 16;
              }
           }
        }

        this.initSprites();
     }

    /**
     * Clears all 30 slots, then fills them from spawn cells column by column, top to bottom within
     * a column, stopping at 30. Code 8 makes a walker heading left; code 9 makes a type-2 monster
     * that walks on stages 1 and 3 and bounces on others, keeping its spawn point as the origin
     * its movement is measured from.
     */
    private void initSprites() {
        for (int i = 0; i < 30; i++) {
            this.monsterType[i] = 0;
            this.monsterDead[i] = false;
        }
        this.monsterCount = 0;
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 16; y++) {
                if (this.monsterCount >= 30) {
                    return;
                }
                if (this.map[y][x] == 8) {
                    this.monsterType[this.monsterCount] = 1;
                    this.monsterX[this.monsterCount] = x * 16;
                    this.monsterY[this.monsterCount] = y * 16;
                    this.monsterDir[this.monsterCount] = -2;
                    this.monsterVelY[this.monsterCount] = 0;
                    this.monsterFrame[this.monsterCount] = 1;
                    this.monsterCount++;
                } else if (this.map[y][x] == 9) {
                    this.monsterType[this.monsterCount] = 2;
                    this.monsterX[this.monsterCount] = x * 16;
                    this.monsterY[this.monsterCount] = y * 16;
                    this.monsterOriginX[this.monsterCount] = this.monsterX[this.monsterCount];
                    this.monsterOriginY[this.monsterCount] = this.monsterY[this.monsterCount];
                    if (this.stage == 1 || this.stage == 3) {
                        this.monsterDir[this.monsterCount] = -2;
                        this.monsterVelY[this.monsterCount] = 0;
                    } else {
                        this.monsterDir[this.monsterCount] = 0;
                        this.monsterVelY[this.monsterCount] = -10;
                    }
                    this.monsterFrame[this.monsterCount] = 4;
                    this.monsterCount++;
                }
            }
        }

    }

    /**
     * Moves and animates map monsters on platform stages, and on stages 11 to 15 sets the
     * opponent's frame instead; other stages do nothing here.
     */
    private void updateMonsters() {
        switch (this.stage) {
            case 1:
            case 2:
            case 3:
            case 4:
                for (int i = 0; i < this.monsterCount; i++) {
                    if (this.monsterType[i] != 0) {
                        // A killed monster drifts by its flight direction and rises 4 px per pass
                        // until it reaches the top edge, where its slot is emptied.
                        if (this.monsterDead[i]) {
                            this.monsterX[i] += this.monsterDir[i];
                            this.monsterY[i] -= 4;
                            if (this.monsterY[i] <= 0) {
                                this.monsterType[i] = 0;
                            }
                            continue;
                        }
                            // Type 1 patrols a ledge: moving left it turns when the cell under its
                            // left side, two rows below its top, is not ground; moving right it
                            // checks the next column. It also turns left past x 2500.
                            if (this.monsterType[i] == 1) {
                                this.monsterX[i] += this.monsterDir[i];
                                this.monsterY[i] += this.monsterVelY[i];
                                if (this.monsterX[i] > 2500 && this.monsterDir[i] == 2) {
                                    this.monsterDir[i] = -2;
                                    this.monsterFrame[i] = 1;
                                } else if (this.map[this.monsterY[i] / 16 + 2][this.monsterX[i] / 16] != 2 && this.monsterDir[i] == -2) {
                                    this.monsterDir[i] = 2;
                                    this.monsterFrame[i] = 3;
                                } else if (this.map[this.monsterY[i] / 16 + 2][this.monsterX[i] / 16 + 1] != 2 && this.monsterDir[i] == 2) {
                                    this.monsterDir[i] = -2;
                                    this.monsterFrame[i] = 1;
                                }
                                // Every 200 ms the walk frame toggles: 1 and 2 moving left, 2 and
                                // 3 moving right.
                                if (System.currentTimeMillis() - this.monsterFrameTime[i] > 200L) {
                                    this.monsterFrameTime[i] = System.currentTimeMillis();
                                    if (this.monsterDir[i] <= 0) {
                                        if (this.monsterFrame[i] == 1) {
                                            this.monsterFrame[i] = 2;
                                        } else {
                                            this.monsterFrame[i] = 1;
                                        }
                                    } else if (this.monsterFrame[i] == 2) {
                                        this.monsterFrame[i] = 3;
                                    } else {
                                        this.monsterFrame[i] = 2;
                                    }

                                }
                            } else if (this.monsterType[i] == 2) {
                                this.monsterX[i] += this.monsterDir[i];
                                this.monsterY[i] += this.monsterVelY[i];
                                if (this.stage != 1 && this.stage != 3) {
                                    // Stage 2 bounce uses fixed heights: rising slows from 10
                                    // toward 1 px per pass and turns down once y is 160 or less;
                                    // falling speeds up to 10 and turns up at 224.
                                    if (this.stage == 2) {
                                        if (this.monsterVelY[i] < 0) {
                                            this.monsterVelY[i]++;
                                            if (this.monsterVelY[i] > -1) {
                                                this.monsterVelY[i] = -1;
                                            }
                                            if (this.monsterY[i] <= 160) {
                                                this.monsterVelY[i] = 1;
                                            }
                                        } else if (this.monsterVelY[i] > 0) {
                                            this.monsterVelY[i]++;
                                            if (this.monsterVelY[i] > 10) {
                                                this.monsterVelY[i] = 10;
                                            }
                                            if (this.monsterY[i] >= 224) {
                                                this.monsterVelY[i] = -10;
                                            }
                                        }
                                    } else if (this.stage == 4) {
                                        // Stage 4 bounce is relative to the spawn point: it rises
                                        // 64 px, 54 of them in the first nine passes at 10 down to
                                        // 2 and the rest at 1 px per pass, and turns up again on
                                        // reaching originY.
                                        if (this.monsterVelY[i] < 0) {
                                            this.monsterVelY[i]++;
                                            if (this.monsterVelY[i] > -1) {
                                                this.monsterVelY[i] = -1;
                                            }
                                            if (this.monsterY[i] <= this.monsterOriginY[i] - 64) {
                                                this.monsterVelY[i] = 1;
                                            }
                                        } else if (this.monsterVelY[i] > 0) {
                                            this.monsterVelY[i]++;
                                            if (this.monsterVelY[i] > 10) {
                                                this.monsterVelY[i] = 10;
                                            }
                                            if (this.monsterY[i] >= this.monsterOriginY[i]) {
                                                this.monsterVelY[i] = -10;
                                            }
                                        }
                                    }
                                } else {
                                    // On stages 1 and 3, type 2 turns at a code 1 or 2 cell in its
                                    // lower row on the side it walks toward, or 96 px from its
                                    // spawn.
                                    if ((this.map[this.monsterY[i] / 16 + 1][this.monsterX[i] / 16] == 2 || this.map[this.monsterY[i] / 16 + 1][this.monsterX[i] / 16] == 1 || this.monsterX[i] < this.monsterOriginX[i] - 96) && this.monsterDir[i] == -2) {
                                        this.monsterDir[i] = 2;
                                        this.monsterFrame[i] = 6;
                                    }
                                    if ((this.map[this.monsterY[i] / 16 + 1][this.monsterX[i] / 16 + 1] == 2 || this.map[this.monsterY[i] / 16 + 1][this.monsterX[i] / 16 + 1] == 1 || this.monsterX[i] > this.monsterOriginX[i] + 96) && this.monsterDir[i] == 2) {
                                        this.monsterDir[i] = -2;
                                        this.monsterFrame[i] = 4;
                                    }
                                }
                                // Frames toggle 4 and 5 when moving left or not moving sideways, 5
                                // and 6 when moving right.
                                if (System.currentTimeMillis() - this.monsterFrameTime[i] > 200L) {
                                    this.monsterFrameTime[i] = System.currentTimeMillis();
                                    if (this.monsterDir[i] <= 0) {
                                        if (this.monsterFrame[i] == 4) {
                                            this.monsterFrame[i] = 5;
                                        } else {
                                            this.monsterFrame[i] = 4;
                                        }
                                    } else if (this.monsterFrame[i] == 5) {
                                        this.monsterFrame[i] = 6;
                                    } else {
                                        this.monsterFrame[i] = 5;
                                    }
                                }
                            }
                    }
                }

                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                break;
            // Four-hole stages show a fixed opponent frame.
            case 12:
                this.sprites.setFrame(6);
                break;
            case 14:
                this.sprites.setFrame(1);
                break;
            // Every 150 ms, opponentMode 1 cycles the opponent through frames 1, 2, 3, 4, 3, 2.
            // After an energy hit, opponentMode 2 alternates the hit frame with frame 0 and returns
            // to mode 1 at step 5.
            case 11:
                if (System.currentTimeMillis() - this.monsterFrameTime[0] >= 150L) {
                    if (this.opponentMode == 1) {
                        if (this.opponentStep == 1) {
                            this.sprites.setFrame(1);
                        } else if (this.opponentStep == 2) {
                            this.sprites.setFrame(2);
                        } else if (this.opponentStep == 3) {
                            this.sprites.setFrame(3);
                        } else if (this.opponentStep == 4) {
                            this.sprites.setFrame(4);
                        } else if (this.opponentStep == 5) {
                            this.sprites.setFrame(3);
                        } else if (this.opponentStep == 6) {
                            this.sprites.setFrame(2);
                        }
                    } else {
                        if (this.opponentStep % 2 == 1) {
                            this.sprites.setFrame(5);
                        } else {
                            this.sprites.setFrame(0);
                        }
                        if (this.opponentStep == 5) {
                            this.opponentMode = 1;
                        }
                    }
                    this.opponentStep++;
                    if (this.opponentStep > 6) {
                        this.opponentStep = 1;
                    }
                    this.monsterFrameTime[0] = System.currentTimeMillis();
                }
                break;
            case 13:
                // Stage 13 uses the same timing with frames 6 to 9 and hit frame 10.
                if (System.currentTimeMillis() - this.monsterFrameTime[0] >= 150L) {
                    if (this.opponentMode == 1) {
                        if (this.opponentStep == 1) {
                            this.sprites.setFrame(6);
                        } else if (this.opponentStep == 2) {
                            this.sprites.setFrame(7);
                        } else if (this.opponentStep == 3) {
                            this.sprites.setFrame(8);
                        } else if (this.opponentStep == 4) {
                            this.sprites.setFrame(9);
                        } else if (this.opponentStep == 5) {
                            this.sprites.setFrame(8);
                        } else if (this.opponentStep == 6) {
                            this.sprites.setFrame(7);
                        }
                    } else {
                        if (this.opponentStep % 2 == 1) {
                            this.sprites.setFrame(10);
                        } else {
                            this.sprites.setFrame(0);
                        }
                        if (this.opponentStep == 5) {
                            this.opponentMode = 1;
                        }
                    }
                    this.opponentStep++;
                    if (this.opponentStep > 6) {
                        this.opponentStep = 1;
                    }
                    this.monsterFrameTime[0] = System.currentTimeMillis();
                }
                break;
            case 15:
                // Stage 15 uses stage 11's frame numbers on its own sheet.
                if (System.currentTimeMillis() - this.monsterFrameTime[0] >= 150L) {
                    if (this.opponentMode == 1) {
                        if (this.opponentStep == 1) {
                            this.sprites.setFrame(1);
                        } else if (this.opponentStep == 2) {
                            this.sprites.setFrame(2);
                        } else if (this.opponentStep == 3) {
                            this.sprites.setFrame(3);
                        } else if (this.opponentStep == 4) {
                            this.sprites.setFrame(4);
                        } else if (this.opponentStep == 5) {
                            this.sprites.setFrame(3);
                        } else if (this.opponentStep == 6) {
                            this.sprites.setFrame(2);
                        }
                    } else {
                        if (this.opponentStep % 2 == 1) {
                            this.sprites.setFrame(5);
                        } else {
                            this.sprites.setFrame(0);
                        }
                        if (this.opponentStep == 5) {
                            this.opponentMode = 1;
                        }
                    }
                    this.opponentStep++;
                    if (this.opponentStep > 6) {
                        this.opponentStep = 1;
                    }
                    this.monsterFrameTime[0] = System.currentTimeMillis();
                }
        }
    }

    /**
     * Advances the farmer animation at most once per frameDelay: maps frame to a sprite frame for
     * the current state, sets attacking on the second attack frame, and returns attack and hurt
     * states to standing or airborne when they finish.
     */
    private void updateAnimation() {
        int frameIndex = 0;
        // Outside ground and air attacks, attacking and the hit icon are cleared on every pass.
        if (this.farmerState != 51 && this.farmerState != 52 && this.farmerState != 31 && this.farmerState != 32) {
            this.attacking = false;
            this.showHitMarker = false;
        }
        if (System.currentTimeMillis() - this.lastFrameTime > this.frameDelay) {
            // States not listed keep the current sprite frame.
            frameIndex = this.farmer.getFrame();
            switch (this.farmerState) {
                // Standing right cycles frames 5, 4, 6, 4: at frame 4 the counter resets to 0 and
                // shows 4, and the increment below makes it 1.
                case 11:
                    if (this.frame == 1) {
                        frameIndex = 5;
                    } else if (this.frame == 2) {
                        frameIndex = 4;
                    } else if (this.frame == 3) {
                        frameIndex = 6;
                    } else {
                        this.frame = 0;
                        frameIndex = 4;
                    }
                    break;
                case 12:
                    if (this.frame == 1) {
                        frameIndex = 2;
                    } else if (this.frame == 2) {
                        frameIndex = 3;
                    } else if (this.frame == 3) {
                        frameIndex = 1;
                    } else {
                        this.frame = 0;
                        frameIndex = 3;
                    }
                    break;
                case 21:
                    if (this.frame == 1) {
                        frameIndex = 2;
                    } else if (this.frame == 2) {
                        frameIndex = 1;
                    } else if (this.frame == 3) {
                        frameIndex = 3;
                    } else {
                        this.frame = 0;
                        frameIndex = 1;
                    }
                    break;
                case 22:
                    if (this.frame == 1) {
                        frameIndex = 5;
                    } else if (this.frame == 2) {
                        frameIndex = 6;
                    } else if (this.frame == 3) {
                        frameIndex = 4;
                    } else {
                        this.frame = 0;
                        frameIndex = 6;
                    }
                    break;
                // Ground attack: frames 9, 10, 11, 12 over four ticks at 100 ms; the strike is
                // live from the second tick, and the fourth returns to standing at 200 ms.
                case 31:
                    if (this.frame == 1) {
                        frameIndex = 9;
                    } else if (this.frame == 2) {
                        this.attacking = true;
                        frameIndex = 10;
                    } else if (this.frame == 3) {
                        frameIndex = 11;
                    } else {
                        this.frame = 0;
                        frameIndex = 12;
                        this.farmerState = 11;
                        this.frameDelay = 200L;
                        this.attacking = false;
                        this.showHitMarker = false;
                    }
                    break;
                case 32:
                    if (this.frame == 1) {
                        frameIndex = 10;
                    } else if (this.frame == 2) {
                        this.attacking = true;
                        frameIndex = 9;
                    } else if (this.frame == 3) {
                        frameIndex = 8;
                    } else {
                        this.frame = 0;
                        frameIndex = 7;
                        this.farmerState = 12;
                        this.frameDelay = 200L;
                        this.attacking = false;
                        this.showHitMarker = false;
                    }
                    break;
                // Airborne shows frame 7 on the first tick and 8 after; the state changes only on
                // landing.
                case 41:
                    if (this.frame == 1) {
                        frameIndex = 7;
                    } else {
                        frameIndex = 8;
                    }
                    break;
                case 42:
                    if (this.frame == 1) {
                        frameIndex = 12;
                    } else {
                        frameIndex = 11;
                    }
                    break;
                // An air attack returns to airborne, not standing, when done.
                case 51:
                    if (this.frame == 1) {
                        frameIndex = 13;
                    } else if (this.frame == 2) {
                        this.attacking = true;
                        frameIndex = 14;
                    } else if (this.frame == 3) {
                        frameIndex = 15;
                    } else {
                        this.frame = 0;
                        frameIndex = 16;
                        this.farmerState = 41;
                        this.frameDelay = 200L;
                        this.attacking = false;
                        this.showHitMarker = false;
                    }
                    break;
                case 52:
                    if (this.frame == 1) {
                        frameIndex = 18;
                    } else if (this.frame == 2) {
                        this.attacking = true;
                        frameIndex = 17;
                    } else if (this.frame == 3) {
                        frameIndex = 16;
                    } else {
                        this.frame = 0;
                        frameIndex = 15;
                        this.farmerState = 42;
                        this.frameDelay = 200L;
                        this.attacking = false;
                        this.showHitMarker = false;
                    }
                    break;
                // Hurt blinks frame 17 with 0: from frame 1 it shows 17, 0, 17, and the fourth
                // tick ends the state, stops the push and starts 2000 ms of invulnerability.
                case 61:
                    if (this.frame % 2 == 1) {
                        frameIndex = 17;
                    } else {
                        frameIndex = 0;
                    }
                    if (this.frame > 3) {
                        this.frame = 0;
                        this.farmerState = 11;
                        this.velX = 0;
                        this.invulnerable = true;
                        this.invulnerableStart = System.currentTimeMillis();
                    }
                    break;
                case 62:
                    if (this.frame % 2 == 1) {
                        frameIndex = 14;
                    } else {
                        frameIndex = 0;
                    }
                    if (this.frame > 3) {
                        this.frame = 0;
                        this.farmerState = 12;
                        this.velX = 0;
                        this.invulnerable = true;
                        this.invulnerableStart = System.currentTimeMillis();
                    }
                    break;
            }

            // Increment and timestamp happen only on a tick, so frameDelay sets the animation
            // speed.
            this.frame++;
            this.farmer.setFrame(frameIndex);
            this.lastFrameTime = System.currentTimeMillis();
        }

    }

    /**
     * Fills the 18 credit lines in display order; each line ending in a colon is followed by the
     * entries under it.
     */
    private void loadTexts() {
       texts[0] = new String("ออกแบบตัวละคร:");
       texts[1] = new String("Somsak Example");
       texts[2] = new String("เสียง:");
       texts[3] = new String("Wichai Placeholder");
       texts[4] = new String("ออกแบบฉาก:");
       texts[5] = new String("Niran Demoname");
       texts[6] = new String("ตัวละคร:");
       texts[7] = new String("Prasit Testname");
       texts[8] = new String("บริหารโครงการ:");
       texts[9] = new String("Anucha Sample");
       texts[10] = new String("ขอขอบคุณ:");
       texts[11] = new String("Boonmee Dummy");
       texts[12] = new String("Chalerm Fakename");
       texts[13] = new String("Malee Madeup");
       texts[14] = new String("กลุ่มการ์ตูน Example Comics");
       texts[15] = new String("สำนักพิมพ์ Example");
       texts[16] = new String("กำกับการสร้าง:");
       texts[17] = new String("Kanok Demoname");
    }


    /**
     * Stages 16 to 22 slide introLeft right and introRight left by 2 px per pass and start the
     * exit once both reach their stage's targets; stage 23 waits on a countdown. On stage 16,
     * introLeft needs 49 passes from -50 to 48 and introRight 16 from 128 to 96, so the exit
     * starts on pass 49.
     */
    private void updateIntro() {
       switch(this.stage) {
       case 16:
          if (this.introLeft < 48) {
             this.introLeft += 2;
          }

          if (this.introRight > 96) {
             this.introRight -= 2;
          }

          if (this.introLeft >= 48 && this.introRight <= 96) {
             this.phase = 1;
          }

          return;
       case 17:
          if (this.introLeft < 80) {
             this.introLeft += 2;
          }

          if (this.introRight > 80) {
             this.introRight -= 2;
          }

          if (this.introLeft >= 80 && this.introRight <= 80) {
             this.phase = 1;
          }

          return;
       case 18:
          if (this.introLeft < 48) {
             this.introLeft += 2;
          }

          if (this.introRight > 82) {
             this.introRight -= 2;
          }

          if (this.introLeft >= 48 && this.introRight <= 82) {
             this.phase = 1;
          }

          return;
       case 19:
          if (this.introLeft < 48) {
             this.introLeft += 2;
          }

          if (this.introRight > 96) {
             this.introRight -= 2;
          }

          if (this.introLeft >= 48 && this.introRight <= 96) {
             this.phase = 1;
          }

          return;
       case 20:
          if (this.introLeft < 48) {
             this.introLeft += 2;
          }

          if (this.introRight > 96) {
             this.introRight -= 2;
          }

          if (this.introLeft >= 48 && this.introRight <= 96) {
             this.phase = 1;
          }

          return;
       case 21:
          if (this.introLeft < 48) {
             this.introLeft += 2;
          }

          if (this.introRight > 70) {
             this.introRight -= 2;
          }

          if (this.introLeft >= 48 && this.introRight <= 70) {
             this.phase = 1;
          }

          return;
       case 22:
          if (this.introLeft < 32) {
             this.introLeft += 2;
          }

          if (this.introRight > 88) {
             this.introRight -= 2;
          }

          if (this.introLeft >= 32 && this.introRight <= 88) {
             this.phase = 1;
          }

          return;
       case 23:
          // introTimer counts down from 140 and the exit starts below -300, after 441 passes.
          --this.introTimer;
          if (this.introTimer < -300) {
             this.phase = 1;
          }
       default:
       }
    }

    /**
     * Ignored during a ground attack. velX is set even in the air, but pose, facing transform and
     * walk state change only on the ground.
     */
    private void moveLeft() {
        if (farmerState != 32 && farmerState != 31) {
            velX = -3;
            if (velY != 0) {
                return;
            }
            farmer.setTransform(8192);
            farmerState = 22;
            frameDelay = 200L;
        }
    }

    private void moveRight() {
        if (farmerState != 32 && farmerState != 31) {
            velX = 3;
            if (velY != 0) {
                return;
            }
            farmer.setTransform(0);
            farmerState = 21;
            frameDelay = 200L;
        }
    }

    /**
     * Starts a jump only from the ground: airborne state with the same facing, faster animation,
     * upward speed 8 and a fresh climb count.
     */
    private void jump() {
        if (farmerState != 32 && farmerState != 31) {
            if (velY != 0) {
                return;
            }
            farmerState = farmerState % 10 + 40;
            frame = 1;
            frameDelay = 100L;
            velY = -8;
            jumpCounter = 0;
        }
    }

    /**
     * Starts an attack unless one is running: an air attack while moving vertically, a ground
     * attack otherwise, both at 100 ms per tick.
     */
    private void act() {
        if (farmerState != 32 && farmerState != 31 && farmerState != 51 && farmerState != 52) {
            frame = 1;
            frameDelay = 100L;
            if (velY != 0) {
                farmerState = farmerState % 10 + 50;
            } else {
                farmerState = farmerState % 10 + 30;
            }
        }
    }

    /**
     * Releasing any key stops horizontal movement, except during ground attacks and hurt; on the
     * ground it also returns to standing with the same facing.
     */
    protected final void keyReleased(int keyCode) {
        if (farmerState == 32 || farmerState == 31 || farmerState == 61 || farmerState == 62) {
            return;
        }
        velX = 0;
        if (velY != 0) {
            return;
        }
        farmerState = farmerState % 10 + 10;
        frameDelay = 200L;
    }

    /**
     * Key input. Stage 2, the exit sequence and credits ignore keys. Otherwise three negative key
     * codes open the pause menu or confirm its entry; other keys steer the farmer on platform
     * stages or go to handleKey above stage 10. After game over, a key at least 1000 ms later
     * saves and restarts from stage 1.
     */
    protected final void keyPressed(int keyCode) {
        // Game actions used here: 1 up, 2 left, 5 right, 6 down, 8 fire.
        int gameAction = getGameAction(keyCode);
        if (stage == 2) {
            return;
        } else if (phase <= 0 && !credits) {
            if (!gameOver) {
                // These codes are handled before the hurt check below, so the menu opens even
                // while hurt.
                if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
                    if (!paused) {
                        paused = true;
                    } else {
                        // Entries: 0 resume, 1 restart at stage 1, 2 toggle music, 3 quit.
                        switch (menuIndex) {
                            case 0:
                                paused = false;
                                break;
                            case 1:
                                paused = false;
                                stage = 1;
                                startGame();
                                break;
                            case 2:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    sound.stop();
                                } else {
                                    sound.play(0);
                                }
                                break;
                            case 3:
                                midlet.notifyDestroyed();
                        }
                    }
                } else {
                    if (stage < 5) {
                        // While hurt the farmer takes no movement or attack input.
                        if (farmerState == 61 || farmerState == 62) {
                            return;
                        }
                        if (gameAction == 2) {
                            if (!paused) {
                                moveLeft();
                            }
                        } else if (gameAction == 5) {
                            if (!paused) {
                                moveRight();
                            }
                        } else if (gameAction == 1) {
                            if (!paused) {
                                jump();
                            } else {
                                // Up and down move the marker only while paused, within 0 to 3.
                                menuIndex -= menuIndex > 0 ? 1 : 0;
                            }
                        } else if (gameAction == 6) {
                            if (paused) {
                                menuIndex += menuIndex < 3 ? 1 : 0;
                            }
                        } else if (gameAction == 8) {
                            if (!paused) {
                                act();
                            }
                        }
                    } else {
                        if (stage > 10) {
                            // Stages 5 to 10 do nothing with keys.
                            handleKey(keyCode);
                        }
                        return;
                    }
                }
            } else if (System.currentTimeMillis() - gameOverTime >= 1000L) {
                // Saves the stage where the game ended before resetting to stage 1.
                saveProgress();
                stage = 1;
                startGame();
            }
        }
    }

    /**
     * Game loop: one update, then a repaint that serviceRepaints waits for, then a 10 ms sleep, so
     * this thread's updates and paints never overlap. It exits when running is cleared or another
     * thread has replaced loopThread.
     */
    public final void run() {
        while (running && loopThread == Thread.currentThread()) {
            if (!gameOver) {
                update();
                // Timestamp of the pass that ended the game, used for the 1000 ms key delay.
                if (gameOver) {
                    gameOverTime = System.currentTimeMillis();
                }
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Each show starts a new loop thread. hideNotify clears running, and a newer thread replaces
     * loopThread, so the previous loop exits after its current pass.
     */
    protected final void showNotify() {
        if (this.callback != null) {
            this.callback = null;
        }
        running = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Hiding pauses the game with the first menu entry selected, so play does not resume by itself.
     * During a stage exit or the credits keys are ignored, so these go on when shown again.
     */
    protected final void hideNotify() {
        menuIndex = 0;
        if (phase <= 0 && !credits) {
            paused = true;
        }
        running = false;
    }

    /**
     * Passes the current stage as a decimal string to RecordHelper under the name farmerCon.dat.
     */
    private void saveProgress() {
        RecordHelper.saveRecord("farmerCon.dat", "" + stage);
    }
}
