/*
 * Runs a match-three puzzle on an 8×8 board of gem sprites, driven once per frame by renderFrame,
 * which advances a shared clock of 128 units per second, applies any state change that changeState
 * queued, and then draws and updates for the current state. Key and pointer handlers move a
 * cursor, select a cell and call trySwap. The swap state waits for the board to settle, then
 * resolveMoves uses findMatches to score runs, send cleared gems to a pool of falling sprites and
 * refill columns through dropGems, repeating until no run is left or undoing a swap that made
 * none. Filling the bonus bar plays two bonus states that raise the target, points and pace, while
 * the timer or a board with no possible move ends the game. Positions are kept in 8.8 fixed point
 * and the board is centred by colToX, rowToY and updateCellTargets.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import app.sprite.FrameSet;

public final class GameScreen {
    /**
     * Sine values for 256 steps per turn plus a repeat of the first quarter, filled by
     * buildSineTable and read through sin; being static, every instance rebuilds the same shared
     * table.
     */
    public static short[] sineTable = new short[320];
    public final int halfTurn;
    public final int quarterTurn;
    public final int amplitude;
    /**
     * Only applyStateChange writes this, copying pendingState when pendingFlags is non-zero, so a
     * changeState call takes effect on the next frame and a second call in the same frame replaces
     * the first.
     */
    private int state;
    private int pendingState;
    private int pendingFlags;
    /**
     * Clock value when the current state began; the READY, GAME OVER and bonus animations measure
     * from it, and drawBonusFill restamps it to pace itself.
     */
    private int stateEntered;
    private int cellWidth;
    private int cellHeight;
    /**
     * State that state 12 moves to after its idle frames; set to 9, the board intro, once assets
     * are loaded.
     */
    private int startDelay;
    private Object moveSound;
    private Object gameOverSound;
    private Object bonusSound;
    public int score;
    public int level;
    public boolean gameOver;
    public boolean exitRequested;
    public int stage;
    private int idleFrames;
    private boolean stateChanged;
    private static Random random;
    /**
     * Runs needed to fill the bonus bar; matchCount counts runs cleared by findMatches and
     * drawBonusBar clamps it to this value.
     */
    int matchTarget;
    int matchCount;
    static boolean timeReset;
    BitmapFont letterFont;
    GlyphFont bigFont;
    FrameSet[] gemSprites;
    FrameSet cursorSprite;
    /**
     * Board indexed [column][row]; a kind of -1 marks an empty cell waiting for dropGems to refill
     * it.
     */
    Sprite[][] grid;
    /**
     * Pool of 16 sprites animating removed gems; kind -1 marks a free slot, which updateGems and
     * drawMovingGems skip.
     */
    Sprite[] movingGems;
    /**
     * Pool of 16 score popups; active 1 means drawn, 0 means free for spawnEffect.
     */
    ScorePopup[] effects;
    int[] copperBars;
    /**
     * Game clock in 1/128 second units, advanced only by renderFrame and shared by all instances.
     */
    static int time;
    /**
     * Leftover of elapsed milliseconds × 128 below 1000, added to the next frame so short frames
     * still add up to whole units.
     */
    private int timeCarry;
    int bonusCount;
    int cursorX;
    int cursorY;
    /**
     * Start of the running time limit; the score bar and checkTimeout measure time - stateStart
     * against timeLimit, and several states rewrite it every frame to hold the bar still.
     */
    long stateStart;
    /**
     * Clock value of the last tap inside the board, which pointerPressed uses to tell a quick
     * second tap from a new selection.
     */
    long lastInputTime;

    /**
     * Sets defaults, builds the sine table, seeds the random source from the wall clock and queues
     * state 1 so the first renderFrame loads the assets.
     */
    public GameScreen(int mode) {
        halfTurn = 128;
        quarterTurn = 64;
        amplitude = 155;
        state = 0;
        pendingState = 0;
        pendingFlags = 0;
        stateEntered = 0;
        cellWidth = 0;
        cellHeight = 0;
        stateChanged = false;
        pointsPerMatch = 10;
        comboBonus = 0;
        score = 0;
        level = 0;
        stage = 0;
        timeReset = false;
        gameOver = false;
        exitRequested = false;
        buildSineTable();
        random = new Random(System.currentTimeMillis());
        changeState(1, 0);
    }

    /**
     * Draws the intro: a first word scales up, holds and shrinks, then a second string follows the
     * same curve with a fade and an overshoot, and when that ends play starts in state 2.
     */
    private void drawReady(Graphics g) {
        Rasterizer.outline = true;
        // Precedence makes this (time - stateEntered) << 1, so each phase boundary below is
        // reached in half as many clock units.
        int elapsed = time - stateEntered << 1;
        int size;
        // Size ramps 0 to 256 over elapsed 0..128, holds until 384, then falls to 0 by 512; -1
        // draws nothing. Example: elapsed 448 gives (512 - 448) * 2 = 128.
        if (elapsed > 512) {
            size = -1;
        } else if (elapsed > 384) {
            size = (512 - elapsed) * 2;
        } else if (elapsed > 128) {
            size = 256;
        } else {
            size = elapsed * 2;
        }
        if (size > 0) {
            // Eases through the sine table: size / 4 runs 0..64, a quarter turn, so the height
            // peaks at sin(64) times a quarter of the screen width, in 8.8.
            int scaledH = sin(size / 4) * (GameCanvas.screenWidth / 4);
            // The first call gets no Graphics and its result is used as the text width, which the
            // second call needs to centre the word.
            int scaledW = bigFont.drawString(null, "READY", scaledH >> 8, ((GameCanvas.screenWidth << 8) - scaledH) / 2,
                    ((GameCanvas.screenHeight << 8) - scaledH / 2) / 2, 0x650032, 0x859a28);
            bigFont.drawString(g, "READY", scaledH >> 8, ((GameCanvas.screenWidth << 8) - scaledW * (scaledH >> 8)) / 2,
                    ((GameCanvas.screenHeight << 8) - scaledH / 2) / 2, 0x650032, 0x859a28);
        }
        // The second phase runs the same curve 384 elapsed units later, overlapping the first
        // word's shrink.
        int elapsed2 = elapsed - 384;
        int fade;
        int size2;
        // elapsed2 above 512 means elapsed above 896, i.e. 448 clock units or 3.5 seconds after
        // entering the state.
        if (elapsed2 > 512) {
            changeState(2, 0);
            fade = 255;
            size2 = -1;
        } else if (elapsed2 > 384) {
            fade = (512 - elapsed2) * 2;
            if (fade < 0) {
                fade = 0;
            }
            // Here the size keeps growing by 8 per elapsed unit past 256 while fade falls; example
            // elapsed2 448: fade (512 - 448) * 2 = 128, size2 (64 << 3) + 256 = 768.
            size2 = (elapsed2 - 384 << 3) + 256;
            if (fade > 255) {
                fade = 255;
            }
        } else if (elapsed2 > 128) {
            size2 = 256;
            fade = 255;
        } else {
            size2 = elapsed2 * 2;
            fade = 255;
        }
        if (size2 > 0) {
            int scaledH2 = sin(size2 / 4) * (GameCanvas.screenWidth / 4);
            // Scales two colour channels by fade: at 255 the packed value is 0x640031, dropping to
            // 0 as fade reaches 0.
            int color2 = (fade * 50 >> 8) + ((fade * 101 >> 8) << 16);
            int width2 = bigFont.drawString(null, "", scaledH2 >> 8, ((GameCanvas.screenWidth << 8) - scaledH2) / 2,
                    ((GameCanvas.screenHeight << 8) - scaledH2 / 2) / 2, color2, 0x859a28);
            bigFont.drawString(g, "", scaledH2 >> 8, ((GameCanvas.screenWidth << 8) - width2 * (scaledH2 >> 8)) / 2,
                    ((GameCanvas.screenHeight << 8) - scaledH2 / 2) / 2, color2, 0x859a28);
        }
    }

    // CORDIC rotation filling the first quarter of the table, then mirrored
    private void buildSineTable() {
        // CORDIC arctangent steps where the first, 8192, is 45 degrees, so 16384 is a right angle;
        // each entry roughly halves the one before.
        int[] atanTable = {8192, 4836, 2555, 1297, 651, 325, 162, 81, 40, 20, 10};
        sineTable[0] = 0;
        for (int i = 1; i < 65; i++) {
            // Index i maps to angle i << 8, so i = 64 reaches 16384, the quarter turn that ends
            // the computed range; the rotation starts from cos 256, sin 0, which is 1.0 in 8.8.
            int angle = i << 8;
            int sinAccum;
            int cosAccum;
            int angleAccum;
            if (angle > 16384) {
                angleAccum = 64;
                sinAccum = 256;
                cosAccum = 0;
            } else if (angle < -16384) {
                sinAccum = -256;
                cosAccum = 0;
                angleAccum = -16384;
            } else {
                angleAccum = 0;
                sinAccum = 0;
                cosAccum = 256;
            }
            // shift is 2^-j in 8.8, so mulFixed(x, shift) halves x once more on each pass: 256 at
            // the first pass, 1 at the ninth.
            int shift = 256;
            for (int j = 0; j <= 10; j++) {
                int step = atanTable[j];
                // When the accumulated angle overshoots the target the vector rotates by a
                // negative step and the step is subtracted, otherwise it rotates forward and the
                // step is added.
                if (angle - angleAccum < 0) {
                    int newCos = mulFixed(sinAccum, shift) + cosAccum;
                    sinAccum -= mulFixed(cosAccum, shift);
                    angleAccum -= step;
                    cosAccum = newCos;
                } else {
                    int newCos = cosAccum - mulFixed(sinAccum, shift);
                    sinAccum += mulFixed(cosAccum, shift);
                    angleAccum += step;
                    cosAccum = newCos;
                }
                shift >>= 1;
            }
            // Stores sinAccum * 155 >> 8 through mulFixed, so the table's scale is set by
            // amplitude.
            sineTable[i] = (short) mulFixed(sinAccum, amplitude);
        }
        // Mirrors the rising quarter around index 64: entry 65 copies 63 and entry 128 copies 0,
        // giving a symmetric half turn.
        for (int i = 0; i < 64; i++) {
            sineTable[i + 65] = sineTable[63 - i];
        }
        // The second half turn negates the first, so sin(angle + 128) == -sin(angle).
        for (int i = 0; i < halfTurn; i++) {
            sineTable[i + halfTurn] = (short) -sineTable[i];
        }
        // Repeats entries 0..63 at 256..319, so indices up to 319 continue the wave without
        // wrapping.
        System.arraycopy(sineTable, 0, sineTable, 256, 64);
    }

    /**
     * Advances and animates each occupied slot of the falling-gem pool; slots with kind -1 are
     * skipped.
     */
    private void updateGems(int dt) {
        for (int i = 0; i < 16; i++) {
            if (movingGems[i].kind > -1) {
                movingGems[i].move();
                movingGems[i].updateState(dt);
            }
        }
    }

    private void drawEffects(Graphics g) {
        for (int i = 0; i < 16; i++) {
            if (effects[i].active == 1) {
                effects[i].draw(g);
            }
        }
    }

    /**
     * Angle is in 256ths of a turn and wraps by masking, so sin(64) is the peak and sin(-64) reads
     * index 192, the trough.
     */
    public static final int sin(int angle) {
        return sineTable[angle & 0xff];
    }

    /**
     * 8.8 fixed-point product; the long intermediate keeps a * b from overflowing int. Example:
     * mulFixed(512, 384) = 768, i.e. 2.0 × 1.5 = 3.0.
     */
    public static final int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 8);
    }

    /**
     * Sends the game to state 8 when no move is possible: it returns at once if a run already
     * exists, otherwise tries every horizontal and then every vertical neighbour exchange, 56
     * each, swapping only kind values and testing with findMatches(true).
     */
    private void ensureMovePossible() {
        if (findMatches(true) == 1) {
            return;
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 7; x++) {
                int tmp = grid[x][y].kind;
                grid[x][y].kind = grid[x + 1][y].kind;
                grid[x + 1][y].kind = tmp;
                int matches = findMatches(true);
                tmp = grid[x][y].kind;
                grid[x][y].kind = grid[x + 1][y].kind;
                grid[x + 1][y].kind = tmp;
                // Kinds are swapped back before returning, so the trial leaves the board as it
                // was.
                if (matches > 0) {
                    return;
                }
            }
        }
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 7; y++) {
                int tmp = grid[x][y].kind;
                grid[x][y].kind = grid[x][y + 1].kind;
                grid[x][y + 1].kind = tmp;
                int matches = findMatches(true);
                tmp = grid[x][y].kind;
                grid[x][y].kind = grid[x][y + 1].kind;
                grid[x][y + 1].kind = tmp;
                if (matches > 0) {
                    return;
                }
            }
        }
        changeState(8, 0);
    }

    /**
     * Ignores a direction that would leave the board; otherwise swaps the cursor cell with its
     * neighbour and enters state 5, where resolveMoves later keeps or reverses the swap.
     */
    private void trySwap(int dx, int dy) {
        if (cursorX + dx < 0 || cursorX + dx >= 8 || cursorY + dy < 0 || cursorY + dy >= 8) {
            return;
        }
        // Kept until resolveMoves, which needs them to undo a swap that made no run.
        swapDX = dx;
        swapDY = dy;
        SoundManager.getInstance().play(moveSound, 1);
        swapCells(cursorX, cursorY, cursorX + swapDX, cursorY + swapDY);
        changeState(5, 0);
    }

    /**
     * Plays the bonus sound and starts a popup in the first free slot; with all 16 active the
     * sound still plays but no popup starts.
     */
    private void spawnEffect(int x, int y, int value) {
        SoundManager.getInstance().play(bonusSound, 1);
        for (int i = 0; i < 16; i++) {
            if (effects[i].active == 0) {
                effects[i].start(x, y, value);
                return;
            }
        }
    }

    /**
     * Swaps the sprite objects themselves, so each keeps its current on-screen position; both get
     * state 1 and targets are recomputed for the new arrangement.
     */
    private void swapCells(int x1, int y1, int x2, int y2) {
        Sprite tmp = grid[x1][y1];
        Sprite tmp2 = grid[x2][y2];
        grid[x1][y1] = tmp2;
        grid[x2][y2] = tmp;
        grid[x1][y1].setState(1);
        grid[x2][y2].setState(1);
        updateCellTargets();
    }

    /**
     * Grows GAME above and OVER below the centre linearly over 256 clock units, two seconds, up to
     * a quarter of the screen width; each word is measured with a null Graphics first to centre
     * it.
     */
    private void drawGameOver(Graphics g) {
        int i = time - stateEntered;
        if (i > 256) {
            i = 256;
        }
        if (i > 0) {
            int size = i * (GameCanvas.screenWidth / 4);
            int l = bigFont.drawString(null, "GAME", size >> 8, ((GameCanvas.screenWidth << 8) - size) / 2,
                    ((GameCanvas.screenHeight << 8) - size) / 2, 0x650032, 0x859a28);
            bigFont.drawString(g, "GAME", size >> 8, ((GameCanvas.screenWidth << 8) - l * (size >> 8)) / 2,
                    ((GameCanvas.screenHeight << 8) - size) / 2, 0x650032, 0x859a28);
            l = bigFont.drawString(null, "OVER", size >> 8, ((GameCanvas.screenWidth << 8) - size) / 2,
                    ((GameCanvas.screenHeight << 8) + size) / 2, 0x650032, 0x859a28);
            bigFont.drawString(g, "OVER", size >> 8, ((GameCanvas.screenWidth << 8) - l * (size >> 8)) / 2,
                    ((GameCanvas.screenHeight << 8) + size) / 2, 0x650032, 0x859a28);
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Turns elapsed milliseconds into clock units, applies a queued state change, then draws and
     * updates for the current state; returns -1 once gameOver is set, else 0.
     */
    public final int renderFrame(Graphics g, int elapsed, int deltaTime) {
        int dt = elapsed;
        // Set on entering state 2, so the first frame of play adds no time.
        if (timeReset) {
            timeReset = false;
            dt = 0;
        }
        // A frame counts at most 256 ms, i.e. 32 clock units.
        if (dt > 256) {
            dt = 256;
        }
        // 128 time units a second; the part of a unit that a short frame leaves is kept for the next
        dt = dt * 128 + timeCarry;
        // Example: 40 ms gives 5120, so 5 units are added and 120 carried; the next 40 ms frame
        // gives 5240, again 5 units with 240 carried.
        timeCarry = dt % 1000;
        dt /= 1000;
        time += dt;
        // A change applied during the previous frame is restamped with this frame's advanced
        // clock, so timed animations start from zero on their first drawn frame.
        if (stateChanged) {
            stateEntered = time;
        }
        stateChanged = false;
        applyStateChange();
        switch (state) {
            case 1: {
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Loads seven gem sprites, /blocka.bin to /blockg.bin, one per kind 0..6 that
                // nextRandom() % 7 produces.
                gemSprites = new FrameSet[7];
                for (int i = 0; i < 7; i++) {
                    String name = "/block#.bin".replace('#', (char) (i + 97));
                    gemSprites[i] = FrameSet.load(name, 0, null, null);
                }
                // Every gem is laid out with the first sprite's size, and this must be set before
                // initLevel places the board.
                cellWidth = gemSprites[0].width;
                cellHeight = gemSprites[0].height;
                cursorSprite = FrameSet.load("/cursor.bin", 0, null, null);
                letterFont = new BitmapFont("/letter.bin", 32);
                bigFont = new GlyphFont("/arialblack.bin", 128);
                initLevel();
                // 256 palette entries read little-endian and handed to Rasterizer; the intro and
                // game-over states scroll paletteOffset with the clock.
                copperBars = new int[256];
                byte[] data = GameCanvas.loadResource("/copperbar.bin");
                for (int i = 0; i < 256; i++) {
                    copperBars[i] = readInt(data, i * 4);
                }
                Rasterizer.palette = copperBars;
                Rasterizer.paletteOffset = 0;
                // After 21 frames of state 12 the game moves to state 9, the board intro.
                startDelay = 9;
                changeState(12, 0);
                break;
            }
            case 3:
            case 2:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawGrid(g);
                drawCursor(g);
                updateMovement(dt);
                updateGems(dt);
                drawMovingGems(g);
                drawEffects(g);
                drawScoreBar(g);
                drawBonusBar(g);
                checkLevelComplete();
                if (state == 2 || state == 3) {
                    // Runs every play frame; its scan of trial swaps is what sends a board with no
                    // moves to state 8.
                    ensureMovePossible();
                    checkTimeout();
                }
                break;
            case 5:
            case 4:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawGrid(g);
                updateMovement(dt);
                // With no player swap pending, as during a cascade, the time limit restarts each
                // frame and the bar stays empty.
                if (swapDX == 0 && swapDY == 0) {
                    stateStart = time;
                }
                // Runs are only resolved once the summed movement from easeToward falls below 64,
                // so gems settle before the board is checked.
                if (movingTotal < 64) {
                    resolveMoves();
                }
                updateGems(dt);
                drawMovingGems(g);
                drawEffects(g);
                drawScoreBar(g);
                drawBonusBar(g);
                break;
            case 6:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawGrid(g);
                updateMovement(dt);
                updateGems(dt);
                drawMovingGems(g);
                drawEffects(g);
                drawScoreBar(g);
                drawBonusBarPulse(g);
                // The bonus states hold the time bar at zero by restarting its start each frame.
                stateStart = time;
                break;
            case 7:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawGrid(g);
                updateMovement(dt);
                updateGems(dt);
                drawMovingGems(g);
                drawEffects(g);
                drawScoreBar(g);
                drawBonusFill(g);
                stateStart = time;
                break;
            case 11:
            case 8:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawGrid(g);
                updateMovement(dt);
                updateGems(dt);
                drawMovingGems(g);
                drawEffects(g);
                drawScoreBar(g);
                drawBonusBar(g);
                drawGameOver(g);
                // In state 11 the bar blinks: bit 0x20 of the clock flips every 32 units, showing
                // it full (start = time - timeLimit), then empty.
                if (state == 11) {
                    if ((time & 0x20) == 0) {
                        stateStart = time - timeLimit;
                    } else {
                        stateStart = time;
                    }
                } else {
                    stateStart = time;
                }
                // Scrolls the palette one entry per 8 clock units, 16 per second.
                Rasterizer.paletteOffset = time >> 3;
                break;
            case 10:
            case 9:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawGrid(g);
                updateMovement(dt);
                updateGems(dt);
                drawMovingGems(g);
                drawEffects(g);
                drawScoreBar(g);
                drawBonusBar(g);
                checkLevelComplete();
                drawReady(g);
                stateStart = time;
                Rasterizer.paletteOffset = time >> 3;
                break;
            case 12:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Counts frames, not clock units, before moving on.
                idleFrames++;
                if (idleFrames > 20) {
                    changeState(startDelay, 0);
                }
                break;
            default:
                g.setColor(0x85, 0xba, 0x28);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        return gameOver ? -1 : 0;
    }

    /**
     * Masks off the sign bit so callers' % 7 and % 8 give 0..6 and 0..7.
     */
    static final int nextRandom() {
        return random.nextInt() & 0x7fffffff;
    }

    int pointsPerMatch;
    int comboBonus;
    /**
     * Top of row y with the board centred vertically; precedence makes it (screenHeight - 8 *
     * cellHeight) >> 1 plus cellHeight * y. Example: height 320, cells 32 gives 32 + 32 * y.
     */
    public final int rowToY(int y) {
        return (GameCanvas.screenHeight - (8 * cellHeight) >> 1) + cellHeight * y;
    }

    /**
     * Any tap in states 8 or 11 ends the game; in states 2 and 3 a tap on the board moves the
     * cursor or, within 128 clock units (one second) of the last tap, swaps with the cursor cell
     * if it is an orthogonal neighbour.
     */
    public final void pointerPressed(int x, int y) {
        if (state == 11 || state == 8) {
            gameOver = true;
            exitRequested = true;
        } else if (state == 2 || state == 3) {
            int offX = GameCanvas.screenWidth - (8 * cellWidth);
            int offY = GameCanvas.screenHeight - (8 * cellHeight);
            int dt = (int) (time - lastInputTime);
            // Cell under the tap; taps outside 0..7 on either axis are ignored and leave
            // lastInputTime unchanged.
            int gx = (x - (offX >> 1)) / cellWidth;
            int gy = (y - (offY >> 1)) / cellHeight;
            if (gx >= 0 && gx < 8 && gy >= 0 && gy < 8) {
                lastInputTime = time;
                // A slow tap only moves the cursor and drops a held selection.
                if (dt > 128) {
                    cursorX = gx;
                    cursorY = gy;
                    if (state == 3) {
                        changeState(2, 0);
                    }
                } else {
                    boolean swapped = false;
                    if (gx == cursorX + 1 && cursorY == gy) {
                        trySwap(1, 0);
                        swapped = true;
                    }
                    if (gx == cursorX - 1 && cursorY == gy) {
                        trySwap(-1, 0);
                        swapped = true;
                    }
                    if (gx == cursorX && cursorY - 1 == gy) {
                        trySwap(0, -1);
                        swapped = true;
                    }
                    if (gx == cursorX && cursorY + 1 == gy) {
                        trySwap(0, 1);
                        swapped = true;
                    }
                    // A quick tap on a cell that is not a neighbour, including the cursor cell
                    // itself, moves the cursor there and returns to state 2.
                    if (!swapped) {
                        changeState(2, 0);
                        cursorX = gx;
                        cursorY = gy;
                    }
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void showTitle(String title) {
    }

    public final void showText(int id, String text) {
    }

    public final void setDifficulty(int difficulty) {
    }

    /**
     * Copies position, target and kind of a board cell into the first free pool slot and starts
     * its falling animation; it reads the grid kind, so callers must call it before emptying the
     * cell. With all 16 slots busy no falling sprite appears.
     */
    private void spawnFallingGem(int x, int y) {
        for (int i = 0; i < 16; i++) {
            if (movingGems[i].kind == -1) {
                movingGems[i].posX = grid[x][y].posX;
                movingGems[i].posY = grid[x][y].posY;
                movingGems[i].targetX = grid[x][y].targetX;
                movingGems[i].targetY = grid[x][y].targetY;
                movingGems[i].kind = grid[x][y].kind;
                movingGems[i].setState(2);
                movingGems[i].randomize();
                return;
            }
        }
    }

    private void drawMovingGems(Graphics g) {
        for (int i = 0; i < 16; i++) {
            if (movingGems[i].kind > -1) {
                int kind = movingGems[i].kind;
                int frame = movingGems[i].frame;
                int posX = movingGems[i].posX >> 8;
                int posY = movingGems[i].posY >> 8;
                gemSprites[kind].drawFrame(g, frame, posX, posY);
            }
        }
    }

    /**
     * Builds a fresh level: a random board with no ready-made runs, centred targets, cursor at the
     * top-left, base scoring and timing, and empty sprite and popup pools.
     */
    private void initLevel() {
        stage = 1;
        int width = GameCanvas.screenWidth - 8 * cellWidth;
        int height = GameCanvas.screenHeight - 8 * cellHeight;
        int offX = width >> 1;
        int offY = height >> 1;
        grid = new Sprite[8][8];
        // Regenerates the whole board until findMatches(true) finds no run, so play never starts
        // with a free match; each cell starts at its final position in state 5.
        for (;;) {
            for (int cy = 0; cy < 8; cy++) {
                for (int cx = 0; cx < 8; cx++) {
                    grid[cx][cy] = new Sprite();
                    grid[cx][cy].posX = offX + cx * cellWidth << 8;
                    grid[cx][cy].posY = offY + cy * cellHeight << 8;
                    grid[cx][cy].targetX = grid[cx][cy].posX;
                    grid[cx][cy].targetY = grid[cx][cy].posY;
                    grid[cx][cy].kind = nextRandom() % 7;
                    grid[cx][cy].setState(5);
                    grid[cx][cy].stateStart = time;
                }
            }
            if (findMatches(true) == 0) {
                break;
            }
        }
        updateCellTargets();
        cursorX = 0;
        cursorY = 0;
        score = 0;
        level = 0;
        pointsPerMatch = 10;
        comboBonus = 0;
        // 2560 clock units is 20 seconds; each bonus cuts it to 80%.
        timeLimit = 2560;
        matchTarget = 8;
        movingGems = new Sprite[16];
        for (int i = 0; i < 16; i++) {
            movingGems[i] = new Sprite();
            movingGems[i].kind = -1;
        }
        effects = new ScorePopup[16];
        for (int i = 0; i < 16; i++) {
            effects[i] = new ScorePopup();
            effects[i].active = 0;
        }
        stateStart = time;
        lastInputTime = time;
    }

    // the change is applied at the start of the next frame
    private void changeState(int newState, int flags) {
        // The +1 makes even flags 0 a non-zero marker for applyStateChange.
        pendingFlags = flags + 1;
        pendingState = newState;
    }

    int timeLimit;
    public final int colToX(int column) {
        return (GameCanvas.screenWidth - (8 * cellWidth) >> 1) + cellWidth * column;
    }

    int movingTotal;
    int swapDX;
    int swapDY;

    /**
     * Applies at most one queued change per frame and resets stateEntered, then unless bit 4 of
     * pendingFlags is set runs the new state's entry action: loading sounds, arming the bonus
     * drain, scheduling the intro, resetting the idle count, playing the game-over sound, or
     * resetting combo and clock step.
     */
    private void applyStateChange() {
        if (pendingFlags == 0) {
            return;
        }
        state = pendingState;
        pendingState = 0;
        stateEntered = time;
        stateChanged = true;
        // Every caller passes 0, so pendingFlags is 1 here and entry actions run; flags 3 would
        // make it 4 and skip them.
        if ((pendingFlags & 4) == 0) {
            pendingFlags = 0;
            switch (state) {
                case 1: {
                    moveSound = SoundManager.getInstance().loadPlayer("/move");
                    bonusSound = SoundManager.getInstance().loadPlayer("/bonus");
                    gameOverSound = SoundManager.getInstance().loadPlayer("/gameover");
                    break;
                }
                case 7: {
                    bonusCount = 8;
                    break;
                }
                case 9: {
                    initIntroDelays();
                    break;
                }
                case 12: {
                    idleFrames = 0;
                    break;
                }
                case 11:
                case 8: {
                    SoundManager.getInstance().play(gameOverSound, 1);
                    break;
                }
                case 2: {
                    comboBonus = 0;
                    timeReset = true;
                    break;
                }
            }
        }
        pendingFlags = 0;
    }

    // little-endian 32-bit value
    private int readInt(byte[] data, int offset) {
        // Example: bytes 01 02 03 04 from offset give 0x04030201.
        int i = 0;
        for (int j = 0; j < 4; j++) {
            i = (i << 8) + (data[3 - j + offset] & 0xff);
        }
        return i;
    }

    /**
     * Staggers the board intro: cell (ix, iy) starts 100 + 16 * (ix + iy) clock units from now, so
     * the top-left appears first and a diagonal wave reaches the bottom-right 224 units later.
     */
    private void initIntroDelays() {
        char[][] delays = {
                {0, 8, 16, 24, 32, 40, 48, 56, 8, 16, 24, 32, 40, 48, 56, 64, 16, 24, 32, 40, 48, 56, 64, 72, 24, 32, 40, 48, 56, 64, 72, 80, 32, 40, 48, 56, 64, 72, 80, 88, 40, 48, 56, 64, 72, 80, 88, 96, 48, 56, 64, 72, 80, 88, 96, 104, 56, 64, 72, 80, 88, 96, 104, 112},
                {0, 8, 16, 24, 32, 40, 48, 56, 8, 16, 24, 32, 40, 48, 56, 64, 16, 24, 32, 40, 48, 56, 64, 72, 24, 32, 40, 48, 56, 64, 72, 80, 32, 40, 48, 56, 64, 72, 80, 88, 40, 48, 56, 64, 72, 80, 88, 96, 48, 56, 64, 72, 80, 88, 96, 104, 56, 64, 72, 80, 88, 96, 104, 112}};
        int i = nextRandom() & 1;
        int j = 0;
        for (int iy = 0; iy < 8; iy++) {
            for (int ix = 0; ix < 8; ix++) {
                // The table entry at index iy * 8 + ix equals 8 * (ix + iy); doubling it gives 16
                // units per diagonal.
                grid[ix][iy].stateStart = time + 100 + delays[1][j] * 2;
                j++;
            }
        }
    }

    /**
     * Called once the board settles in state 5: a player swap that made no run is swapped back and
     * play resumes; otherwise runs are cleared, gems drop and refill, and state 5 continues until
     * a pass finds nothing.
     */
    private void resolveMoves() {
        int matches = findMatches(false);
        // Only a still-pending swap counts as one to undo; cascades after a refill run with swapDX
        // and swapDY already zero.
        if (matches == 0 && (swapDX != 0 || swapDY != 0)) {
            swapCells(cursorX, cursorY, cursorX + swapDX, cursorY + swapDY);
            changeState(2, 0);
            swapDX = 0;
            swapDY = 0;
        } else {
            stateStart = time;
            swapDX = 0;
            swapDY = 0;
            if (matches == 0) {
                comboBonus = 0;
                changeState(2, 0);
            } else {
                // The combo grows after scoring, so with 10 points per run the first run scores
                // 10, the next chained run 20, then 30.
                dropGems();
                comboBonus += 10;
            }
        }
    }

    /**
     * Draws the top strip with the score and the time bar, whose fill grows with time - stateStart
     * over timeLimit and is capped at the bar width.
     */
    private void drawScoreBar(Graphics g) {
        int barH = GameCanvas.screenHeight / 32 + letterFont.lineHeight;
        g.setColor(108, 80, 170);
        g.fillRect(0, 0, GameCanvas.screenWidth, barH);
        int ty = GameCanvas.screenHeight / 64;
        letterFont.drawString(g, new StringBuffer().append("SCORE: ").append(score).toString(),
                GameCanvas.screenWidth / 16, ty, 0);
        int width = letterFont.drawString(g, "", GameCanvas.screenWidth / 16 * 11, ty, 0);
        int barX = GameCanvas.screenWidth / 16 * 11 + width;
        int barEnd = GameCanvas.screenWidth / 16 * 15;
        int barWidth = barEnd - barX;
        // Example: barWidth 60, timeLimit 2560, 1280 units elapsed gives 1280 * 60 / 2560 = 30
        // pixels, half the bar.
        int length = (int) (time - stateStart) * barWidth / timeLimit;
        if (length >= barWidth) {
            length = barWidth;
        }
        g.setColor(0x36de23);
        g.fillRect(barX, ty, barWidth, letterFont.lineHeight);
        // Border thickness scales with screen width, one nested rectangle per pixel: 2 on a
        // 176-pixel screen, none below 88.
        int border = GameCanvas.screenWidth / 88;
        g.setColor(0x650032);
        for (int i = 0; i < border; i++) {
            g.drawRect(barX - i, ty - i, barWidth + i * 2, letterFont.lineHeight + i * 2);
        }
        g.setColor(0xe80024);
        g.fillRect(barX, ty + 1, length, letterFont.lineHeight - 1);
    }

    /**
     * With checkOnly it changes nothing and returns 1 at the first run of three; otherwise it
     * scores every run, counts it in matchCount, starts a popup and falling gems, empties all
     * matched cells at the end and returns 1 if any run was found.
     */
    private int findMatches(boolean checkOnly) {
        // Separate copies for rows and columns, so a cell taken by a horizontal run can still form
        // a vertical one and crossing runs both score.
        int[][] h = new int[8][8];
        int[][] v = new int[8][8];
        int gridSize = 8;
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                h[x][y] = grid[x][y].kind;
                v[x][y] = grid[x][y].kind;
            }
        }
        boolean found = false;
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                // Runs are found from their leftmost cell: five equal kinds score 3×, four 2× and
                // three 1× of pointsPerMatch + comboBonus, with the popup at the run's centre in
                // 8.8.
                if (h[x][y] != -1 && x < gridSize - 2 && h[x][y] == h[x + 1][y] && h[x][y] == h[x + 2][y]) {
                    if (x + 3 < gridSize && h[x][y] == h[x + 3][y]) {
                        if (x + 4 < gridSize && h[x][y] == h[x + 4][y]) {
                            if (!checkOnly) {
                                int base = (pointsPerMatch + comboBonus) * 3;
                                score += base;
                                spawnEffect(colToX(x + 2) << 8, rowToY(y) << 8, base);
                                matchCount++;
                                for (int k = 0; k < 5; k++) {
                                    spawnFallingGem(x + k, y);
                                    // Marking the run -1 in h keeps later x positions from
                                    // rescoring it: a run at x = 2..5 scores once as four and x =
                                    // 3 sees -1; a run of six scores as five plus a leftover
                                    // single.
                                    h[x + k][y] = -1;
                                }
                            }
                            if (checkOnly) {
                                return 1;
                            }
                        } else {
                            if (!checkOnly) {
                                int base = (pointsPerMatch + comboBonus) * 2;
                                score += base;
                                spawnEffect((colToX(x + 1) + cellWidth / 2) << 8, rowToY(y) << 8, base);
                                matchCount++;
                                for (int k = 0; k < 4; k++) {
                                    spawnFallingGem(x + k, y);
                                    h[x + k][y] = -1;
                                }
                            }
                            if (checkOnly) {
                                return 1;
                            }
                        }
                    } else {
                        if (!checkOnly) {
                            int base = pointsPerMatch + comboBonus;
                            score += base;
                            spawnEffect(colToX(x + 1) << 8, rowToY(y) << 8, base);
                            matchCount++;
                            for (int k = 0; k < 3; k++) {
                                spawnFallingGem(x + k, y);
                                h[x + k][y] = -1;
                            }
                        }
                        if (checkOnly) {
                            return 1;
                        }
                    }
                    found = true;
                }
                // Same rules down each column using v, with the popup centred vertically on the
                // run.
                if (v[x][y] != -1 && y < gridSize - 2 && v[x][y] == v[x][y + 1] && v[x][y] == v[x][y + 2]) {
                    if (y + 3 < gridSize && v[x][y] == v[x][y + 3]) {
                        if (y + 4 < gridSize && v[x][y] == v[x][y + 4]) {
                            if (!checkOnly) {
                                int base = (pointsPerMatch + comboBonus) * 3;
                                score += base;
                                spawnEffect(colToX(x) << 8, rowToY(y + 2) << 8, base);
                                matchCount++;
                                for (int k = 0; k < 5; k++) {
                                    spawnFallingGem(x, y + k);
                                    v[x][y + k] = -1;
                                }
                            }
                            if (checkOnly) {
                                return 1;
                            }
                        } else {
                            if (!checkOnly) {
                                int base = (pointsPerMatch + comboBonus) * 2;
                                score += base;
                                spawnEffect(colToX(x) << 8, (rowToY(y + 1) + cellHeight / 2) << 8, base);
                                matchCount++;
                                for (int k = 0; k < 4; k++) {
                                    spawnFallingGem(x, y + k);
                                    v[x][y + k] = -1;
                                }
                            }
                            if (checkOnly) {
                                return 1;
                            }
                        }
                    } else {
                        if (!checkOnly) {
                            int base = pointsPerMatch + comboBonus;
                            score += base;
                            spawnEffect(colToX(x) << 8, rowToY(y + 1) << 8, base);
                            matchCount++;
                            for (int k = 0; k < 3; k++) {
                                spawnFallingGem(x, y + k);
                                v[x][y + k] = -1;
                            }
                        }
                        if (checkOnly) {
                            return 1;
                        }
                    }
                    found = true;
                }
            }
        }
        // Cells are emptied only now, after every falling gem has copied its kind from the grid.
        if (!checkOnly) {
            for (int y = 0; y < gridSize; y++) {
                for (int x = 0; x < gridSize; x++) {
                    if (h[x][y] == -1 || v[x][y] == -1) {
                        grid[x][y].kind = -1;
                    }
                }
            }
        }
        return found ? 1 : 0;
    }

    /**
     * Ends the game (state 11) once more than timeLimit clock units pass since stateStart; time in
     * states that restart stateStart does not count.
     */
    private void checkTimeout() {
        if ((int) (time - stateStart) > timeLimit) {
            changeState(11, 0);
        }
    }

    /**
     * Draws each non-empty cell at its current 8.8 position, so cells still easing appear between
     * cells.
     */
    private void drawGrid(Graphics g) {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int sx = grid[j][i].posX >> 8;
                int sy = grid[j][i].posY >> 8;
                int kind = grid[j][i].kind;
                int frame = grid[j][i].frame;
                if (kind != -1) {
                    gemSprites[kind].drawFrame(g, frame, sx, sy);
                }
            }
        }
    }

    /**
     * Compacts each column downward keeping gem order, then fills every empty cell with a random
     * kind starting above the screen; runs this creates are left for the next resolveMoves pass.
     */
    private void dropGems() {
        for (int i = 0; i < 8; i++) {
            int src = 7;
            int dst = 7;
            for (int j = 0; j < 8; j++) {
                // src moves up one row per step while dst stays on the lowest empty cell; with
                // rows 6 and 7 empty and a gem at 5, the gem is swapped into 7 and dst moves to 6.
                if (grid[i][src].kind != -1 && grid[i][dst].kind == -1) {
                    swapCells(i, src, i, dst);
                    grid[i][dst].setState(1);
                }
                src--;
                if (grid[i][dst].kind != -1) {
                    dst--;
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (grid[i][j].kind == -1) {
                    grid[i][j].kind = nextRandom() % 7;
                    grid[i][j].setState(1);
                    // -4096 is -16 pixels in 8.8, above the top edge, so the new gem moves down to
                    // its cell.
                    grid[i][j].posY = -4096;
                }
            }
        }
        updateCellTargets();
    }

    /**
     * Bottom strip with the bonus bar filled in proportion to matchCount / matchTarget.
     */
    private void drawBonusBar(Graphics g) {
        int barH = GameCanvas.screenHeight / 32 + letterFont.lineHeight;
        g.setColor(108, 80, 170);
        g.fillRect(0, GameCanvas.screenHeight - barH, GameCanvas.screenWidth, barH);
        int ty = GameCanvas.screenHeight - GameCanvas.screenHeight / 64 - letterFont.lineHeight;
        int width = letterFont.drawString(g, "BONUS: ", GameCanvas.screenWidth / 16, ty, 0);
        int maxW = GameCanvas.screenWidth / 16 * 15 - width - GameCanvas.screenWidth / 16;
        // Clamping stops matchCount overshooting when several runs clear at once, so
        // checkLevelComplete's == test still fires: target 8 with 9 counted becomes 8.
        if (matchCount >= matchTarget) {
            matchCount = matchTarget;
        }
        int filled = matchCount * maxW / matchTarget;
        g.setColor(0xced1e8);
        g.fillRect(GameCanvas.screenWidth / 16 + width, ty, maxW, letterFont.lineHeight);
        int border = GameCanvas.screenWidth / 88;
        g.setColor(0x650032);
        for (int i = 0; i < border; i++) {
            g.drawRect(GameCanvas.screenWidth / 16 + width - i, ty - i, maxW + i * 2, letterFont.lineHeight + i * 2);
        }
        g.setColor(0xfb890a);
        g.fillRect(width + GameCanvas.screenWidth / 16, ty + 1, filled, letterFont.lineHeight - 1);
    }

    /**
     * Advances stage and starts the bonus sequence once the bar is full; drawBonusFill later
     * resets matchCount.
     */
    private void checkLevelComplete() {
        if (matchCount == matchTarget) {
            stage++;
            changeState(6, 0);
        }
    }

    /**
     * The cursor sprite holds two equal animations: the first half while moving in state 2, the
     * second half otherwise.
     */
    private void drawCursor(Graphics g) {
        int width = GameCanvas.screenWidth - 8 * cellWidth;
        int height = GameCanvas.screenHeight - 8 * cellHeight;
        int px = (width >> 1) + cursorX * cellWidth;
        int py = (height >> 1) + cursorY * cellHeight;
        // One frame per 16 clock units; with 8 frames, state 2 cycles 0..3 and other states 4..7.
        int frameIdx = time >> 4;
        int frame = frameIdx % (cursorSprite.frameCount / 2);
        if (state == 2) {
            cursorSprite.drawFrame(g, frame, px, py);
        } else {
            cursorSprite.drawFrame(g, frame + cursorSprite.frameCount / 2, px, py);
        }
    }

    /**
     * Each cell's target is its centred pixel position in 8.8; swapCells and dropGems call this
     * after rearranging sprites.
     */
    private void updateCellTargets() {
        int width = GameCanvas.screenWidth - 8 * cellWidth;
        int height = GameCanvas.screenHeight - 8 * cellHeight;
        int offX = width >> 1;
        int offY = height >> 1;
        for (int cy = 0; cy < 8; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                grid[cx][cy].targetX = offX + cx * cellWidth << 8;
                grid[cx][cy].targetY = offY + cy * cellHeight << 8;
                // Adds half a pixel, 128 in 8.8, to every target.
                grid[cx][cy].targetX += 128;
                grid[cx][cy].targetY += 128;
            }
        }
    }

    /**
     * Eases and animates all 64 cells, summing what easeToward returns into movingTotal for state
     * 5's settle check.
     */
    private void updateMovement(int dt) {
        movingTotal = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                movingTotal += grid[j][i].easeToward(dt);
                grid[j][i].updateState(dt);
            }
        }
    }

    /**
     * Flashes the whole bonus bar between two colours every 16 clock units, then after 256 units,
     * two seconds, moves to state 7.
     */
    private void drawBonusBarPulse(Graphics g) {
        int barH = GameCanvas.screenHeight / 32 + letterFont.lineHeight;
        g.setColor(108, 80, 170);
        g.fillRect(0, GameCanvas.screenHeight - barH, GameCanvas.screenWidth, barH);
        int ty = GameCanvas.screenHeight - GameCanvas.screenHeight / 64 - letterFont.lineHeight;
        int width = letterFont.drawString(g, "BONUS: ", GameCanvas.screenWidth / 16, ty, 0);
        int maxW = GameCanvas.screenWidth / 16 * 15 - width - GameCanvas.screenWidth / 16;
        int flash = (time - stateEntered) >> 4 & 1;
        if (flash == 0) {
            g.setColor(0xfb890a);
        } else {
            g.setColor(0xced1e8);
        }
        g.fillRect(GameCanvas.screenWidth / 16 + width, ty, maxW, letterFont.lineHeight);
        int border = GameCanvas.screenWidth / 88;
        g.setColor(0x650032);
        for (int i = 0; i < border; i++) {
            g.drawRect(GameCanvas.screenWidth / 16 + width - i, ty - i, maxW + i * 2, letterFont.lineHeight + i * 2);
        }
        if (time - stateEntered > 256) {
            changeState(7, 0);
        }
    }

    /**
     * Drains the bonus: each time more than 32 clock units pass it removes one random gem into the
     * falling pool and shrinks the bar by 1/8; when bonusCount, set to 8 on entry, reaches 0 the
     * level gets harder and the board refills.
     */
    private void drawBonusFill(Graphics g) {
        int barH = GameCanvas.screenHeight / 32 + letterFont.lineHeight;
        g.setColor(108, 80, 170);
        g.fillRect(0, GameCanvas.screenHeight - barH, GameCanvas.screenWidth, barH);
        int ty = GameCanvas.screenHeight - GameCanvas.screenHeight / 64 - letterFont.lineHeight;
        int width = letterFont.drawString(g, "BONUS: ", GameCanvas.screenWidth / 16, ty, 0);
        int maxW = GameCanvas.screenWidth / 16 * 15 - width - GameCanvas.screenWidth / 16;
        int filled = bonusCount * maxW / 8;
        g.setColor(0xced1e8);
        g.fillRect(GameCanvas.screenWidth / 16 + width, ty, maxW, letterFont.lineHeight);
        int border = GameCanvas.screenWidth / 88;
        g.setColor(0x650032);
        for (int i = 0; i < border; i++) {
            g.drawRect(GameCanvas.screenWidth / 16 + width - i, ty - i, maxW + i * 2, letterFont.lineHeight + i * 2);
        }
        g.setColor(0xfb890a);
        g.fillRect(width + GameCanvas.screenWidth / 16, ty + 1, filled, letterFont.lineHeight - 1);
        // Restamping stateEntered here spaces the removals a quarter second apart.
        if (time - stateEntered <= 32) {
            return;
        }
        stateEntered = time;
        int x = 0;
        int y = 0;
        boolean found = false;
        // Retries random cells until it hits one that is not empty.
        while (!found) {
            x = nextRandom() % 8;
            y = nextRandom() % 8;
            if (grid[x][y].kind != -1) {
                found = true;
            }
        }
        spawnFallingGem(x, y);
        grid[x][y].kind = -1;
        bonusCount--;
        // Target grows by half (8, 12, 18, 27), points per run by 5, and the time limit falls to
        // 80% (2560, 2048, 1638); the refill enters state 5 so runs it forms are resolved and
        // scored.
        if (bonusCount <= 0) {
            matchCount = 0;
            matchTarget += matchTarget / 2;
            pointsPerMatch += 5;
            timeLimit *= 8;
            timeLimit /= 10;
            dropGems();
            changeState(5, 0);
        }
    }

    /**
     * Handles keys by state: in 2 directions move the cursor and select marks the cell and enters
     * 3; in 3 directions try a swap and select cancels; in 8 and 11 select ends the game.
     */
    public final void keyPressed(int keyCode) {
        switch (state) {
            case 3: {
                // Bit 0x100000 is cleared first, and each action accepts two codes: a small one
                // and a shifted bit.
                switch (keyCode & ~0x100000) {
                    case 1:
                    case (1 << 14): {
                        // Resets the cell's sprite state to 0 and returns to cursor movement.
                        grid[cursorX][cursorY].setState(0);
                        changeState(2, 0);
                        break;
                    }
                    case 2:
                    case (1 << 13): {
                        trySwap(-1, 0);
                        break;
                    }
                    case 4:
                    case (1 << 15): {
                        trySwap(1, 0);
                        break;
                    }
                    case 8:
                    case (1 << 11): {
                        trySwap(0, -1);
                        break;
                    }
                    case 16:
                    case (1 << 17): {
                        trySwap(0, 1);
                        break;
                    }
                }
                break;
            }
            case 8:
            case 11: {
                switch (keyCode & ~0x100000) {
                    case 1:
                    case (1 << 14): {
                        gameOver = true;
                        exitRequested = true;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (keyCode & ~0x100000) {
                    case 1:
                    case (1 << 14): {
                        // Marks the cursor cell with sprite state 3 and enters state 3, where
                        // directions swap instead of moving.
                        grid[cursorX][cursorY].setState(3);
                        changeState(3, 0);
                        break;
                    }
                    case 2:
                    case (1 << 13): {
                        // Moving off one edge wraps to the other, so left from column 0 lands on
                        // column 7.
                        cursorX--;
                        if (cursorX < 0) {
                            cursorX = 7;
                        }
                        break;
                    }
                    case 4:
                    case (1 << 15): {
                        cursorX++;
                        cursorX %= 8;
                        break;
                    }
                    case 8:
                    case (1 << 11): {
                        cursorY--;
                        if (cursorY < 0) {
                            cursorY = 7;
                        }
                        break;
                    }
                    case 16:
                    case (1 << 17): {
                        cursorY++;
                        cursorY %= 8;
                        break;
                    }
                }
                break;
            }
        }
    }
}
