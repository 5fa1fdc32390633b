/*
 * Runs a tile-based platform game on a 128 by 128 Nokia full screen. A thread calls repaint each
 * frame, and paint first loads sounds, sprite sheets and text a step at a time behind a progress
 * bar, then dispatches on screenId to the intro, title, menus, code entry, help pages, message
 * boxes or the play loop in updateGame. A level is a 21 by 19 grid of tiles whose low nibble is
 * the tile type and high nibble a dig timer state, with parallel arrays for walkability, brick
 * edge variants, pickups and hole timers, plus a graph of ladder nodes that chasing objects search
 * with planRoute and findRoute. Key callbacks only record bits and the last key code; paint takes
 * one snapshot per frame with updateKeys, the handlers read it with readKey, and they call
 * resetInput once a key has been used. Sprites and strings are looked up by ids whose high half
 * selects a set that is loaded into a slot on demand, and settings, score and the code of the
 * furthest level reached live in one RecordStore record.
 */
package sytaren;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The key callbacks change only the key fields; all drawing, input handling and game logic run
 * inside paint, which run drives once per frame.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private static final int WHITE = 16777215;

    public long frameTime;
    /**
     * Target length of a frame in milliseconds; run waits out whatever paint leaves of it. paint
     * sets it to 0 while loading so frames follow back to back, and keeps the old value in
     * lastDelay.
     */
    public long frameDelay;
    public long frameStart;
    public long lastDelay = 0L;
    public boolean hidden = false;
    public StringBuffer rightText = null;
    public StringBuffer leftText = null;
    /**
     * Counts paint calls. hideNotify, showNotify and the end of loading set it to -1, so the next
     * paint sees 0 and draws the leftText and rightText strip. setSoftKeys sets it to 1 and
     * resetInput leaves it at 16, and both values skip that strip. keyPressed copies it into
     * lastKeyTick.
     */
    public int paintCount = 0;
    public Graphics screen;
    public DirectGraphics directGfx;
    /**
     * Bit 1 is set once the selected sound bank is loaded, bit 2 once the image sets are, and bit
     * 4 once the text is; paint runs the game only when the value is 7. hideNotify and showNotify
     * clear bit 4 so that the text is loaded again.
     */
    public int loadMask = 0;
    public int loadProgress = 0;
    /**
     * Gain passed to playSound: 1 when sound is enabled and 0 when it is not.
     */
    public int soundOn = 1;
    /**
     * Index of the selected sound bank, or -1 when none is selected.
     */
    public byte soundBank;
    public byte soundBankCount;
    public byte[] soundBankData;
    public byte resourceCount;
    public byte[] soundIds;
    public StringBuffer[] strings;
    public short[] resourceOffsets;
    /**
     * Number of sounds of the selected bank that loadNextResource has read so far.
     */
    public int soundLoaded = 0;
    public Sound sound;
    /**
     * Index of the sound last initialised into the Sound object. setSoundSlots sets it to -1. When
     * playSound is asked for this same sound again, it skips Sound.init.
     */
    public int currentSound;
    public byte[][] soundData;
    public int soundSlot = -1;
    public int soundCount = 0;
    public int soundLoops = 1;
    /**
     * Shared with drawWrappedText: the font of its last call and, in textWidth, the width of the
     * widest line that call drew.
     */
    public static Font font;
    public static int textWidth;
    /**
     * Replacements for "&n" markers in drawWrappedText, so "&1" inserts words[0]. init allocates
     * 20 entries.
     */
    public static StringBuffer[] words;
    /**
     * Character position where paged drawing (option 4) resumes. drawWrappedText advances it after
     * each page and sets it back to 0 when the text is used up.
     */
    public static int textOffset;
    public int resetMask;
    /**
     * Next write position in pressQueue and releaseQueue, wrapping from 15 back to 0.
     */
    public int queueHead;
    /**
     * Bits of the keys held right now, changed directly by the key callbacks. updateKeys copies it
     * into pressedNow once per frame, so the whole frame sees one consistent value.
     */
    public int keyState;
    public int keyHold;
    public int[] pressQueue;
    public int[] releaseQueue;
    public int pressedNow;
    public int prevKeys;
    /**
     * Bits that are in pressedNow but were not in the previous frame, so a held key shows here for
     * one frame only.
     */
    public int justPressed;
    /**
     * Key code of the last press. readKey turns it into the frame's action, and it stays until
     * resetInput clears it, so a key keeps acting on later frames until a handler resets the
     * input.
     */
    public int lastKeyCode;
    public int lastKeyTick;
    public int repeatCount;
    /**
     * Maps a mapKeyCode index to input bits; init points it at keyCodes. The handlers treat bit 1
     * as left, 2 as right, 4 as up and 8 as down.
     */
    public int[] keyMap;
    /**
     * Height of the soft key bar at the bottom of the screen, or 0 when none is shown. The
     * playfield and the dialogs use the 128 - overlayHeight pixels above it.
     */
    public int overlayHeight = 0;
    public Random rng;
    public Random rng2;
    public Font smallFont;
    public Font titleFont;
    /**
     * Player position in pixels. A tile is 18 pixels, so playerX / 18 is the column and playerY /
     * 18 the row.
     */
    public int playerX;
    public int playerY;
    /**
     * Player start position for the level in pixels. loadMap reads it and resetLevelState restores
     * the player to it.
     */
    public int startX;
    public int startY;
    public int lives = 5;
    public int centerX;
    public int centerY;
    /**
     * 1 while the pause menu is open over the playfield, 0 otherwise.
     */
    public byte pauseMenu = 0;
    /**
     * 0 makes paint run runIntro instead of the input handlers; runIntro and advanceLevel set it
     * to 1 or 100. repaintStatus clears the bar on its own only when the value is 1.
     */
    public byte screenState = 0;
    /**
     * Loading and title step counter for runIntro, raised by 5 each frame.
     */
    public int introProgress = 0;
    public boolean pending = false;
    /**
     * Camera position at the last full background draw; -5000 marks it as stale after a level
     * change or a reset.
     */
    public int lastCamX = -5000;
    public int lastCamY = -5000;
    /**
     * Sprite id for each brickVariant value, twelve in all; drawTile uses it for intact bricks of
     * types 2 and 3.
     */
    public int[] brickSprites = {196624, 196626, 196625, 196627, 458752, 458753, 458754, 458755, 458756, 458757, 458758, 458759};
    /**
     * Screen that paint shows: 1 title, 2 menus picked by menuId, 3 play, 6 life lost or game
     * over, 7 level intro, 8 level passed, 9 before a timed level, 12 the time bonus after it, 10
     * completion, 11 time ran out, and -1 once exit is chosen. 13 is handled like 1, and on 14 the
     * left soft key ends the program.
     */
    public int screenId = 1;
    /**
     * Player state run by updatePlayer: 0 standing, walking or falling, 1 on a ladder, 2 on a
     * rope, 3 digging, 4 trapped in a hole, 5 appearing, 6 caught, 8 leaving a passed level, 9
     * resting, 15 buried, and 16 waiting while the camera settles.
     */
    public int playState = 16;
    /**
     * Ladder move in progress: 0 none, 1 up, 2 down.
     */
    public int step = 0;
    public int direction = 0;
    /**
     * Pixels climbed into the current ladder step; the row changes once it passes 18.
     */
    public int climbOffset = 0;
    /**
     * Pixels fallen below playerY. At 18 the fall moves playerY down one tile and this resets to
     * 0.
     */
    public int fallOffset = 0;
    /**
     * Dig animation cycles done; the hole opens after the third.
     */
    public int digCount = 0;
    /**
     * Cycles of the caught animation; at 3 a life is taken.
     */
    public int deathCount = 0;
    /**
     * Index of the current level, 0 to 99.
     */
    public int levelNumber = 0;
    /**
     * Index into levelCodes of the code that a message box shows.
     */
    public int codeLevel = 0;
    /**
     * Pixels per frame that the camera moves sideways toward camTargetX. It is 10 after a level
     * starts and 7 once the player has appeared.
     */
    public int scrollSpeed = 10;
    public int scrollSpeedY = 10;
    /**
     * True during the flicker at the end of invincibility; while it is set, drawMiniMap hides
     * object markers and arrows.
     */
    public boolean flashing = false;
    /**
     * While true, updateGame draws the pickups that lie under solid tiles.
     */
    public boolean bonusActive = false;
    /**
     * While invincible or ghostMode is true, objects cannot catch the player and stand still. Near
     * the end of the effect the two flags swap every half second.
     */
    public boolean invincible = false;
    public boolean blink = false;
    public boolean ghostMode = false;
    public long bonusStart = 0L;
    public long invincibleStart = 0L;
    public long menuTimeout = 0L;
    public long pauseStart = 0L;
    public int[] tileTypeSprites = {-2, 196616, 196624, 196626, 196614, 196615, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Sprite id for each pickupData value from 1 to 7. Value 7 is the kind counted in coinsLeft,
     * all of which must be taken to pass a level.
     */
    public int[] pickupSprites = {0, 196620, 196621, 196622, 196617, 196618, 196619, 196616};
    public int frame = 0;
    public boolean moving = false;
    public boolean falling = false;
    /**
     * Left and top edges of the visible part of the level, in pixels. camX ranges from 0 to 250,
     * since 250 + 128 = 378 = 21 tiles.
     */
    public int camX = 250;
    public int camY = 0;
    public int dialogY = 0;
    /**
     * Level whose walkable, brickVariant and route node data are current; -1 forces loadMap to
     * rebuild them.
     */
    public int loadedLevel = -1;
    public int objectCount = 0;
    /**
     * Per-tile arrays of 399 = 21 columns by 19 rows, indexed col + row * 21.
     */
    public byte[] brickVariant = null;
    public short[] tileData = null;
    public byte[] walkable = null;
    /**
     * Per tile: -1 when intact, the time a hole was dug, or 0 once the hole has started to fill
     * back in.
     */
    public long[] tileTimers = null;
    public byte[] pickupData;
    /**
     * Code for each level. Only the low 12 bits are used; they are shown and typed as three hex
     * digits.
     */
    public short[] levelCodes;
    /**
     * Set by updatePlayer when the level-passed animation ends; updateGame then adds the score and
     * advances.
     */
    public boolean winFlag = false;
    public long animTick = 0L;
    /**
     * Time of the player's last action; after 4 s without one the player rests.
     */
    public long lastActionTick = 0L;
    /**
     * Direction chosen for an object: 0 none, 1 down, 2 up, 3 right, 4 left. Adding 1 to it gives
     * the link field in a node's six bytes.
     */
    public int routeDir = 3;
    public byte nodeCount;
    // Per node: column, row, then the node below, above, right and left (127 = none).
    public byte[] nodes;
    /**
     * Per node, 0 marks a candidate entry node during planRoute: one on the object's row or column
     * but not on its tile.
     */
    public byte[] nodeOpen;
    /**
     * Per node, 1 once findRoute has expanded it.
     */
    public byte[] nodeVisited;
    /**
     * Nodes on the player's row that can be walked to from the player. buildRoutes fills them, and
     * every route ends at one of them.
     */
    public byte targetCount;
    public byte[] targetNodes;
    /**
     * Frame sequence, and the delay in ms of each step, of the six-step climb out of a hole
     * (object state 7).
     */
    public int[] animSeq = {0, 1, 0, 1, 2, 2};
    public int[] animDelay = {120, 240, 120, 240, 120, 120};
    /**
     * First hop of the last successful findRoute: the direction taken from the entry node, and the
     * node it reaches.
     */
    public int foundDir = 0;
    public int foundNode = 0;
    /**
     * Node on the object's own tile during the current planRoute, or -1.
     */
    public int startNode;
    /**
     * Node the object came from; findRoute refuses to enter it.
     */
    public int lastNode;
    /**
     * Direction of the last successful canWalk or canClimb check, read by the rope test in
     * canClimb.
     */
    public int lastCheckDir = 0;
    /**
     * True when the object stands on the player's row with a clear walk to the player.
     */
    public boolean inSight = false;
    // Per object: kind, state, x, y, facing, climb direction, frame, start x, start y, -, arrived, last node, route direction.
    public int[][] objects;
    /**
     * Per object: the time of its last animation step, or a frame counter while in state 6.
     */
    public long[] objectTimers;
    /**
     * Off-screen 44 by 32 image of the level at two pixels per tile, redrawn when tiles or pickups
     * change.
     */
    public Image miniMap;
    public Graphics miniMapGfx;
    /**
     * Off-screen HUD panel holding labels and values, redrawn only when hudDirty is set.
     */
    public Image panelImage;
    public Graphics panelGfx;
    /**
     * Neighbour tiles filled in by tileAt for the tile it was last given.
     */
    public int tileRight;
    public int tileLeft;
    public int tileUp;
    public int tileHere;
    public int tileDown;
    /**
     * Pickups of value 7 still on the level; the level is passed when this reaches 0.
     */
    public int coinsLeft = 0;
    /**
     * Time the player last turned. A step in the new direction waits 500 ms after it, and the
     * camera waits 150 ms.
     */
    public long lastTurnTick;
    /**
     * Camera position that the view moves toward; updateGame sets camY straight to camTargetY
     * every frame.
     */
    public int camTargetX = 0;
    public int camTargetY = 0;
    /**
     * Number of holes that are open or refilling; while it is above 0, updateGame scans the grid
     * to advance them.
     */
    public int timedTiles = 0;
    public boolean hudDirty = true;
    /**
     * Set when returning to play from another screen, or after the canvas was hidden; the next
     * play frame then opens the pause menu.
     */
    public boolean returnToPause = false;
    /**
     * openDialog is true while a message box is shown over a frozen playfield; dialogPending asks
     * the next play frame to open it.
     */
    public boolean openDialog = false;
    public boolean dialogPending = false;
    /**
     * Asks updateGame to move every stored timestamp forward by the time spent paused.
     */
    public boolean resumeAdjust = false;
    public int score = 0;
    /**
     * Bonus for the time left on the last timed level, 100 points per full second.
     */
    public int timeBonus = 0;
    /**
     * The three characters of the code being typed, each held as a one-character string; "_" marks
     * an empty place.
     */
    public String[] codeChars;
    public int codeIndex = 0;
    /**
     * Position in the letters of the key being tapped, or -1 when no tap sequence is running.
     */
    public int charIndex = -1;
    /**
     * Code of the furthest level reached, saved and shown again in the code entry screen; -1 when
     * there is none.
     */
    public int savedCode = -1;
    public boolean codeError = false;
    /**
     * lastAction is the action of the previous tap in code entry. action is this frame's key index
     * after paint's remapping, where 34 means none.
     */
    public int lastAction = -1;
    public int action = -1;
    /**
     * Time the pending code character was typed; it is committed 1 s later.
     */
    public long charTime;
    public boolean charPending = false;
    public boolean charTyped = false;
    /**
     * True when the menus were opened from the pause menu, so that leaving them returns to play.
     */
    public boolean fromGame = false;
    /**
     * Asks the current screen to redraw only its changing part, without a full layout.
     */
    public boolean redraw = false;
    /**
     * True while the current level runs against the 60 s timer held in timerEnd.
     */
    public boolean timedLevel = false;
    public long timerEnd;
    public int menuId = 0;
    public int menuIndex = 0;
    /**
     * String ids of each menu's items, indexed by menuId. Menu 0 is the main menu, 3 the settings,
     * whose items switch between 45/46, 47/48 and 49/50, and 6 the pause menu. Empty menus draw
     * their own pages.
     */
    public int[][] menuItems = {{0, 2, 3, 4, 5, 6}, new int[0], new int[0], {45, 47, 49}, new int[0], new int[0],
            {11, 12, 13, 14}};
    public boolean titlePending = false;
    public int lineHeight = 0;
    public int titleHeight = 0;
    /**
     * Asks the current screen to redraw fully on the next frame.
     */
    public boolean menuDirty = true;
    /**
     * Wrapped text state for the help pages. lines holds lineCount lines and scrollY the pixel
     * scroll, and drawLines reports firstVisible and visibleCount for paging.
     */
    public int lineCount = 0;
    public int scrollY;
    public int textBottom;
    public String[] lines;
    public int firstVisible;
    public int visibleCount;
    /**
     * Lines moved by the last page forward, reused by the page back step.
     */
    public int scrollStep;
    public boolean soundEnabled = true;
    public boolean extraOption = true;
    public boolean indicatorsEnabled = true;
    public boolean miniMapEnabled = true;
    /**
     * Image of the one 50-byte record. Bytes 0 to 3 hold flags, 4 and 5 the score and 6 to 9
     * savedCode, all little-endian.
     */
    public byte[] saveData = new byte[50];
    /**
     * Which of the 13 level messages, from string 59 onward, a level box shows.
     */
    public int messageSet = 0;
    public boolean hasLeftLabel = false;
    public boolean hasRightLabel = false;
    public String leftLabel = "";
    public String rightLabel = "";
    /**
     * statusDirty asks repaintStatus to redraw the soft key bar, clearStatus forces its background
     * to be cleared, and keepStatus skips that clear once.
     */
    public boolean statusDirty = false;
    public boolean clearStatus = false;
    public boolean keepStatus = false;
    public String errorMessage = "";
    public boolean error = false;
    /**
     * Input bits for each mapKeyCode index, used through keyMap; init overwrites some entries. The
     * array is static, so those changes are shared by every instance.
     */
    public static final int[] keyCodes = {32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4, 8, 1, 2,
            16, 4, 8, 1, 2, 80, 16, 16, 16, 16, 16, 128, 256};
    public static final int[] keyFlags = {256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 16, 128, 2048, 256, 2, 16, 128,
            16, 4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 256, 256, 256, 256, 16, 128, 256};
    /**
     * Slot holding each of the 8 image sets, or -1 when the set is not loaded.
     */
    public byte[] imageSlots;
    /**
     * Per slot and per frame: the frame's position in the sheet, its size (bit 15 of the width
     * marks a mirrored frame), and the anchor offsets subtracted from the draw point.
     */
    public short[][] frameX;
    public short[][] frameY;
    public short[][] frameW;
    public short[][] frameH;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;
    public Image[] slotImages;
    /**
     * Clip rectangle applied by drawSprite. setClipBounds sets it without touching the Graphics
     * clip.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * Next image set that loadNextImageSet reloads.
     */
    public int imageLoadStep = 0;
    public byte language;
    /**
     * Slot of each text set (one set and one slot here), and the strings held in each slot.
     */
    public byte[] textSlots;
    public StringBuffer[][] texts;
    /**
     * Next text set that loadNextText processes; showNotify resets it.
     */
    public int loadStep = 0;
    private GameMidlet midlet;
    /**
     * Set by hideNotify so that the next paint redraws everything and restores the play state.
     */
    public boolean resumeFlag = false;
    /**
     * Counts hideNotify calls, so paint can tell whether a hide happened during its own call.
     */
    public int hideCount = 0;

    /**
     * Frame loop of the game thread. While the canvas is shown it paints synchronously and then
     * waits out what is left of frameDelay. It exits once midlet.state becomes 0, which the exit
     * menu items set. Example: with frameDelay 40 and a paint of 15 ms, it waits 25 ms.
     */
    public void run() {
        while (midlet.state != 0) {
            if (isShown()) {
                frameStart = System.currentTimeMillis();
                repaint();
                // serviceRepaints blocks until paint returns, so frameTime covers the whole game
                // step.
                serviceRepaints();
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < frameDelay) {
                    try {
                        synchronized (this) {
                            // A timed wait on this object. Nothing here calls notify, so it simply
                            // sleeps out the rest of the frame.
                            wait(frameDelay - frameTime);
                        }
                        frameTime = System.currentTimeMillis() - frameStart;
                    } catch (Exception e) {
                    }
                }
            }
            // Yields on every pass, including while hidden, so the loop does not hold the
            // processor while nothing is painted.
            Thread.yield();
        }
        // Sound stops before the midlet is destroyed and leaves.
        stopAllSound();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Only paint draws these, in the strip at y 117, and only on a frame where paintCount is 0.
     */
    public void setStatus(StringBuffer leftText, StringBuffer rightText) {
        this.leftText = leftText;
        this.rightText = rightText;
    }

    /**
     * soundBankData starts with a little-endian 2-byte offset for each sound bank. At that offset
     * come a count and then that many sound indices. With no bank loaded the count is 0.
     */
    public int getResourceCount() {
        if (soundBank == -1) {
            return 0;
        }
        // Example: bytes 2 and 3 hold bank 1's offset, low byte first. The bytes 0x10, 0x00 give
        // offset 16, and byte 16 is then the bank's sound count.
        int offset = soundBankData[soundBank << 1] + (soundBankData[(soundBank << 1) + 1] << 8);
        return soundBankData[offset];
    }

    /**
     * Loads one sound of the current bank per call, so loading is spread over frames, and returns
     * true once all are loaded. Each call reopens S0 and skips to the sound's offset;
     * resourceOffsets holds an (offset, size) pair per sound. A failed read leaves soundLoaded
     * unchanged, so the same sound is tried again.
     */
    public boolean loadNextResource() {
        if (soundBank == -1) {
            return true;
        }
        int offset = soundBankData[soundBank << 1] + (soundBankData[(soundBank << 1) + 1] << 8);
        // Entry soundLoaded of the bank's list, which starts right after the count byte.
        byte soundIndex = soundBankData[offset + 1 + soundLoaded];
        try {
            InputStream stream = this.getClass().getResourceAsStream("S0");
            // resourceOffsets holds two shorts per sound: the byte offset into S0 and the sound's
            // size.
            stream.skip(resourceOffsets[soundIndex << 1]);
            readSound(soundIndex, stream, resourceOffsets[1 + (soundIndex << 1)]);
            stream.close();
            soundLoaded++;
        } catch (Exception e) {
        }
        // paint keeps calling this once per frame until it returns true.
        return soundLoaded == getResourceCount();
    }

    /**
     * A bank out of range or already loaded is ignored. Otherwise the previous bank's sounds are
     * released, and all of this bank's sounds load at once.
     */
    public void loadSoundBank(int bank) {
        if (soundBank == bank) {
            return;
        }
        if (bank >= soundBankCount) {
            return;
        }
        if (soundBank != -1) {
            unloadSoundBank(false);
        }
        int offset = soundBankData[bank << 1] + (soundBankData[(bank << 1) + 1] << 8);
        try {
            // offset moves past the count byte and then past each index as the loop reads them.
            for (int soundCount = soundBankData[offset++]; soundCount > 0; soundCount--) {
                byte soundIndex = soundBankData[offset++];
                InputStream stream = this.getClass().getResourceAsStream("S0");
                stream.skip(resourceOffsets[soundIndex << 1]);
                readSound(soundIndex, stream, resourceOffsets[1 + (soundIndex << 1)]);
                stream.close();
            }
        } catch (Exception e) {
        }
        // The bank counts as selected even when a read failed part way through.
        soundBank = (byte) bank;
    }

    /**
     * Stops playback, frees every sound of the selected bank and, with keepSelected false,
     * deselects the bank; loadSoundBank calls it before switching banks.
     */
    public void unloadSoundBank(boolean keepSelected) {
        if (soundBank == -1) {
            return;
        }
        // Both channel numbers refer to the one Sound object, so these calls all stop the same
        // playback.
        setSoundGain(0, 0);
        setSoundGain(1, 0);
        stopSound(0);
        stopSound(1);
        int offset = soundBankData[soundBank << 1] + (soundBankData[(soundBank << 1) + 1] << 8);
        int soundCount = soundBankData[offset++];
        while (soundCount != 0) {
            // releaseSound drops the data, so readSound reads it again later.
            releaseSound(soundBankData[offset++]);
            soundCount--;
        }
        // With keepSelected true the bank stays selected, but incremental loading starts over.
        if (!keepSelected) {
            soundBank = -1;
        } else {
            soundLoaded = 0;
        }
    }

    /**
     * Prepares playback: creates the single Sound object and a data array with one entry per
     * sound, and stores slots in soundSlot. A product of zero or less, such as no sounds read from
     * SB, leaves everything unset.
     */
    public void setSoundSlots(int slots, int count) {
        if (slots * count <= 0) {
            return;
        }
        if (sound == null) {
            // A placeholder tone object; playSound calls init with real sound data before anything
            // plays.
            sound = new Sound(100, 100L);
        }
        if (soundData == null) {
            // Created only once, so a second call keeps the first array and its size.
            soundData = new byte[count][];
        }
        soundSlot = slots;
        soundCount = count;
        // No sound has been initialised into the Sound object yet.
        currentSound = -1;
    }

    /**
     * Frees one sound's bytes and runs the collector, since memory is tight.
     */
    public void releaseSound(int index) {
        soundData[index] = null;
        System.gc();
    }

    /**
     * Reads size bytes for the given sound unless it is already loaded; in that case the stream is
     * left unread.
     */
    public void readSound(int index, InputStream stream, int size) throws Exception {
        if (soundData[index] == null) {
            soundData[index] = new byte[size];
            stream.read(soundData[index], 0, size);
        }
    }

    /**
     * Replaces whatever is playing, and gain 0 only stops it. The sound is reinitialised only when
     * switching to a different sound. Gain 1 becomes 255 on the Sound scale. loops is kept in
     * soundLoops so setSoundGain can restart with the same count.
     */
    public void playSound(int soundIndex, int channel, int gain, int loops) {
        if (soundIndex > soundCount) {
            return;
        }
        if (soundData[soundIndex] == null) {
            return;
        }
        if (sound == null) {
            return;
        }
        sound.stop();
        if (gain != 0) {
            if (currentSound != soundIndex) {
                sound.init(soundData[soundIndex], 1);
            }
            sound.setGain(gain * 255);
            sound.play(loops);
            currentSound = soundIndex;
        }
        soundLoops = loops;
    }

    /**
     * The channel is not read. Gain 0 stops playback; any other gain restarts the current sound at
     * gain * 255 with the loop count kept in soundLoops.
     */
    public void setSoundGain(int channel, int gain) {
        if (sound != null) {
            if (gain == 0) {
                sound.stop();
            } else {
                sound.setGain(gain * 255);
                sound.play(soundLoops);
            }
        }
    }

    /**
     * Stops the single Sound; the channel is not read.
     */
    public void stopSound(int channel) {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Mutes and stops playback; called when the canvas is hidden and at exit.
     */
    public void stopAllSound() {
        setSoundGain(0, 0);
        stopSound(0);
    }

    /**
     * Reads one byte as a signed value; end of stream gives -1, and so does an exception.
     */
    public static byte readSignedByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a little-endian 16-bit value, so the bytes 0x34, 0x12 give 0x1234. A failing read
     * returns what was read before the failure.
     */
    public static short readShort(InputStream stream) {
        short v = 0;
        try {
            v = (short) stream.read();
            v |= stream.read() << 8;
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Fills length entries starting at index, one byte each.
     */
    public static void readBytes(InputStream stream, byte[] array, int index, int length) {
        try {
            for (int i = 0; i < length; i++) {
                array[index++] = readSignedByte(stream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills length entries starting at index with little-endian shorts, two bytes each.
     */
    public static void readShorts(InputStream stream, short[] array, int index, int length) {
        try {
            for (int i = 0; i < length; i++) {
                array[index++] = readShort(stream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the text at the nine offsets around (x, y), all in the current colour. Drawing it once
     * more on top in another colour leaves a one-pixel outline.
     */
    public static void drawOutlinedString(String text, Graphics gfx, int x, int y, int anchor) {
        for (int u = -1; u < 2; u++) {
            for (int v = -1; v < 2; v++) {
                gfx.drawString(text, x + u, y + v, anchor);
            }
        }
    }

    // Wraps text at spaces; '@' breaks a line and "&n" inserts words[n - 1].
    public static int drawWrappedText(StringBuffer text, Graphics gfx, int x, int y, int anchor, int fontFace,
            int fontStyle, int fontSize, int lineHeight, int wid, int bottom, int color, int options,
            int strokeColor, int unused) {
        // Draws text inside width wid, breaking lines, and returns the y after the last line; with
        // gfx null nothing is drawn, so a call from y 0 measures the height. Option bit 1 outlines
        // each line in strokeColor, bit 2 measures first and then draws the block centred on y,
        // and bit 4 draws one page from textOffset and stops past bottom. A '§' is a space that
        // never breaks a line.
        String str = text.toString();
        font = Font.getFont(fontFace, fontStyle, fontSize);
        if (gfx != null) {
            gfx.setFont(font);
        }
        // lineY counts the height used so far, for the page limit of option 4.
        int lineY = lineHeight;
        if ((options & 4) != 0) {
            str = str.substring(textOffset);
        }
        // strIndex is where the next word starts. lineIndex counts characters already placed or
        // skipped, and the loop ends when it reaches strLen.
        int strIndex = 0;
        int lineIndex = 0;
        StringBuffer lineBuffer = new StringBuffer();
        int strLen = str.length();
        textWidth = 0;
        int startY = y;
        if ((options & 2) != 0) {
            // The measuring pass of option 2 starts at y 0, so y ends up holding the text height.
            y = 0;
        }
        while (lineIndex < strLen) {
            // A word runs up to and including its next space; the last word runs to the end of the
            // text.
            int endCharIndex = str.indexOf(" ", strIndex);
            if (endCharIndex == -1) {
                endCharIndex = str.length() - 1;
            }
            String word = str.substring(strIndex, endCharIndex + 1);
            int lineBreakIndex = word.indexOf("@");
            // A '@' ends the line: the word is cut before it, and the '@' is counted as used.
            if (lineBreakIndex != -1) {
                word = word.substring(0, lineBreakIndex);
                lineIndex++;
            } else if (word.indexOf("&") != -1) {
                int wordValue = 0;
                int wordEndIndex;
                for (wordEndIndex = 1; wordEndIndex < word.length(); wordEndIndex++) {
                    char nextChar = word.charAt(wordEndIndex);
                    if (nextChar < '0' || nextChar > '9') {
                        break;
                    }
                    wordValue = 10 * wordValue + (nextChar - 48);
                }
                String fragment = words[wordValue - 1].toString();
                str = new StringBuffer().append(str.substring(0, strIndex)).append(fragment)
                        .append(str.substring(strIndex + wordEndIndex)).toString();
                lineIndex += wordEndIndex;
                strLen += fragment.length();
                word = "";
            } else {
                strIndex += word.length();
            }
            // wordSpaces is 0, so the spacing terms below add nothing.
            int wordSpaces = 0;
            int lineSize = font.stringWidth(word + lineBuffer.toString()) + lineBuffer.length() * wordSpaces;
            // The line is flushed when the word would overflow it, when the text is used up, or at
            // a '@'.
            if (lineSize > wid || lineIndex + lineBuffer.length() >= strLen || lineBreakIndex != -1) {
                // At a '@', the word before it joins this line if it fits, and reading resumes
                // after the '@'.
                if (lineBreakIndex != -1) {
                    if (lineSize < wid) {
                        lineBuffer.append(word);
                        strIndex += lineBreakIndex + 1;
                    }
                    word = "";
                }
                // The measuring pass of option 2 draws nothing and records no width.
                if ((options & 2) == 0) {
                    String line = lineBuffer.toString().replace('\u00a7', ' ');
                    if (gfx != null) {
                        int lineOffset = 0;
                        if ((anchor & 1) != 0) {
                            lineOffset = line.length() * wordSpaces >> 1;
                        }
                        // Option 1 draws the outline first, so the plain text lands on top of it.
                        if ((options & 1) != 0) {
                            gfx.setColor(strokeColor);
                            drawOutlinedString(line, gfx, x - lineOffset, y, anchor);
                        }
                        gfx.setColor(color);
                        gfx.drawString(line, x - lineOffset, y, anchor);
                    }
                    int width = font.stringWidth(line) + line.length() * wordSpaces;
                    if (width > textWidth) {
                        textWidth = width;
                    }
                }
                // The flushed characters now count as placed.
                lineIndex += lineBuffer.length();
                lineBuffer.setLength(0);
                y += lineHeight;
                lineY += lineHeight;
                // Option 4 stops once the page is full. The pending word is given back, so the
                // next page starts with it.
                if ((options & 4) != 0 && lineY > bottom) {
                    strIndex -= word.length();
                    break;
                }
            }
            // A single word wider than the line is cut by inserting a space after wid / width("_")
            // - 2 characters, and is then read again. Example: wid 116 and a 5-pixel underscore
            // give 21 characters.
            if (lineBuffer.length() == 0 && font.stringWidth(word) > wid) {
                strIndex -= word.length();
                int spaceIndex = wid / font.stringWidth("_") - 2;
                str = new StringBuffer().append(str.substring(0, strIndex + spaceIndex)).append(" ")
                        .append(str.substring(strIndex + spaceIndex)).toString();
                continue;
            }
            lineBuffer.append(word);
        }
        // Second pass of option 2. y now holds the text height, so starting half of it above
        // startY centres the block on startY.
        if ((options & 2) != 0) {
            return drawWrappedText(text, gfx, x, startY - (y >> 1), anchor, fontFace, fontStyle, fontSize, lineHeight,
                    wid, bottom, color, options & ~2, strokeColor, unused);
        }
        // Saves where the next page starts, or 0 when everything was shown, so the next call
        // begins again from the start.
        if ((options & 4) != 0) {
            if (lineIndex < strLen) {
                textOffset += strIndex;
            } else {
                textOffset = 0;
            }
        }
        return y;
    }

    /**
     * Draws a white box with an outline in strokeColor and a bar that fills amount / total of the
     * inner width, 2 px inside the border. Example: w 128, amount 5 and total 10 give a 62 px bar.
     */
    public static void drawProgressBar(int x, int y, int w, int h, int amount, int total, int strokeColor, int color,
            Graphics gfx) {
        int wid = w - 4;
        gfx.setColor(WHITE);
        gfx.fillRect(x, y, w, h);
        gfx.setColor(strokeColor);
        gfx.drawRect(x, y, w - 1, h - 1);
        int fill = amount * wid / total;
        gfx.setColor(color);
        gfx.fillRect(x + 2, y + 2, fill, h - 4);
    }

    /**
     * Turns a device key code into an index into keyMap: digits 0 to 9, star 10, pound 11, the
     * FullCanvas arrow keys 18 to 21, the soft keys 15 to 17, then the game actions 23 to 31, and
     * 34 when nothing matches. The explicit codes are tested before getGameAction, so an arrow key
     * gives its own index rather than a game action. Indices 32 and 33 equal the actions that
     * paint makes from the two soft keys.
     */
    public int mapKeyCode(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) {
            return 0;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 3;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            return 5;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 6;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 7;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 9;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 10;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 11;
        }
        if (keyCode == 32768) {
            return 32;
        }
        if (keyCode == 32769) {
            return 33;
        }
        if (keyCode == -3) {
            return 20;
        }
        if (keyCode == -4) {
            return 21;
        }
        if (keyCode == -1) {
            return 18;
        }
        if (keyCode == -2) {
            return 19;
        }
        if (keyCode == -6) {
            return 15;
        }
        if (keyCode == -7) {
            return 16;
        }
        if (keyCode == -5) {
            return 17;
        }
        if (keyCode == -10) {
            return 12;
        }
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.UP) {
            return 23;
        }
        if (gameAction == Canvas.DOWN) {
            return 24;
        }
        if (gameAction == Canvas.LEFT) {
            return 25;
        }
        if (gameAction == Canvas.RIGHT) {
            return 26;
        }
        if (gameAction == Canvas.FIRE) {
            return 27;
        }
        if (gameAction == Canvas.GAME_A) {
            return 28;
        }
        if (gameAction == Canvas.GAME_B) {
            return 29;
        }
        if (gameAction == Canvas.GAME_C) {
            return 30;
        }
        if (gameAction == Canvas.GAME_D) {
            return 31;
        }
        return 34;
    }

    /**
     * Clears the released key's bits. lastKeyCode stays set, so readKey still reports the key
     * until resetInput.
     */
    public void keyReleased(int keyCode) {
        releaseKey(keyMap[mapKeyCode(keyCode)]);
    }

    /**
     * Records the key's bits and keeps its code for readKey; repeatCount counts presses of the
     * same key in a row.
     */
    public void keyPressed(int keyCode) {
        lastKeyTick = paintCount;
        if (this.lastKeyCode == keyCode) {
            repeatCount++;
        } else {
            repeatCount = 1;
        }
        this.lastKeyCode = keyCode;
        pressKey(keyMap[mapKeyCode(keyCode)]);
    }

    /**
     * Adds the bits to the held set and logs them in the 16-entry press ring.
     */
    public void pressKey(int bits) {
        keyState |= bits;
        pressQueue[queueHead] |= bits;
        queueHead = queueHead + 1 & 15;
    }

    /**
     * Removes the bits from the held set and logs them in the release ring, at the shared ring
     * position.
     */
    public void releaseKey(int bits) {
        keyState &= ~bits;
        releaseQueue[queueHead] |= bits;
        queueHead = queueHead + 1 & 15;
    }

    /**
     * Takes one snapshot of the held keys per frame. Example: a previous value of 0b0001 and a
     * current one of 0b0011 give justPressed 0b0010.
     */
    public void updateKeys() {
        pressedNow = keyState;
        justPressed = (pressedNow ^ prevKeys) & pressedNow;
        prevKeys = pressedNow;
    }

    /**
     * Forgets all key input, including lastKeyCode, so readKey returns 34. Handlers call it after
     * acting on a key so that the key does not act again on the next frame. paintCount serves as
     * the loop counter and ends at 16.
     */
    public void resetInput() {
        paintCount = 0;
        while (paintCount < 16) {
            releaseQueue[paintCount] = pressQueue[paintCount] = 0;
            paintCount++;
        }
        repeatCount = 0;
        lastKeyTick = 0;
        lastKeyCode = 0;
        justPressed = 0;
        prevKeys = 0;
        pressedNow = 0;
        keyHold = 0;
        keyState = 0;
        queueHead = 0;
        resetMask = 15;
    }

    /**
     * The view shows 9 by 9 tiles of 18 px. offsetX and offsetY are the pixel offsets into the
     * first column and row. Example: camX 250 starts at column 13, shifted 16 px left. Each column
     * translates the origin, so drawTile draws at x 0.
     */
    public void drawBackground() {
        screen.setClip(0, 0, 128, 128);
        screen.setColor(6393792);
        screen.fillRect(0, 0, 128, 128);
        try {
            // The row comes from camTargetY, which updateGame copies into camY every frame.
            int firstCol = camX / 18;
            int firstRow = camTargetY / 18;
            int offsetX = camX % 18;
            int offsetY = camTargetY % 18 + 1;
            int cols = 9;
            int rows = 9;
            for (int col = 0; col < cols; col++) {
                int mapCol = col + firstCol;
                // translate adds to the current origin, so subtracting the current translation
                // first sets an absolute origin at this column's left edge.
                screen.translate(col * 18 - offsetX - screen.getTranslateX(), 0 - screen.getTranslateY());
                for (int row = 0; row < rows; row++) {
                    int index = mapCol + (row + firstRow) * 21;
                    // Row 18 is the last one; cells past 398 are skipped.
                    if (index < 399) {
                        drawTile(screen, 0, row * 18 - offsetY, tileData[index] & 0xff, index);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Resets the origin so that later drawing uses screen coordinates.
        screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
    }

    /**
     * tileTypeSprites maps a tile type to its sprite, and a negative entry means none. Intact bricks
     * (types 2 and 3) use the edge variant from brickVariant. Any tile whose timer state is not 15
     * shows the hole sprite.
     */
    public void drawTile(Graphics g, int x, int y, int value, int index) {
        try {
            int type = value & 0xf;
            int timerState = value >> 4 & 0xf;
            if (type < 0 || type >= tileTypeSprites.length) {
                return;
            }
            // drawSprite clips to this 18 by 18 cell, so sprites larger than a tile do not spill
            // into its neighbours.
            setClipBounds(x, y, 18, 18);
            if (tileTypeSprites[type] >= 0) {
                if (timerState == 15) {
                    if (type != 3 && type != 2) {
                        drawSprite(x + 9, y + 9, tileTypeSprites[type], g, directGfx);
                    } else {
                        drawSprite(x + 9, y + 9, brickSprites[brickVariant[index]], g, directGfx);
                    }
                } else {
                    drawSprite(x + 9, y + 9, 196623, g, directGfx);
                }
            }
            // Pickups are drawn here only on empty tiles. updateGame draws those under other
            // tiles, but only inside a hole or while the bonus is on.
            if (pickupData[index] > 0 && (tileData[index] & 0xf) == 0) {
                drawSprite(x + 9, y + 9, pickupSprites[pickupData[index]], g, directGfx);
            }
        } catch (Exception e) {
        }
        // Restores drawSprite's clip to the playfield above the soft key bar.
        setClipBounds(0, 0, 128, 128 - overlayHeight);
    }

    /**
     * Reads and discards length bytes; used to skip records in a level file.
     */
    public void readBlock(DataInputStream stream, int length) throws IOException {
        byte[] data = new byte[length];
        readFully(stream, data);
        data = null;
    }

    /**
     * Reads until the buffer is full or the stream ends; read returns -1 at the end, which stops
     * the loop.
     */
    public void readFully(DataInputStream stream, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        do {
            count = stream.read(buffer, total, buffer.length - total);
            total += count;
        } while (count != -1 && total < buffer.length);
    }

    public byte readSignedByte(DataInputStream stream) throws Exception {
        byte[] temp = new byte[1];
        readFully(stream, temp);
        return temp[0];
    }

    /**
     * Reads a big-endian 16-bit value, so the bytes 0x0A, 0xBC give 0x0ABC.
     */
    public short readBigShort(DataInputStream stream) throws Exception {
        byte[] temp = new byte[2];
        readFully(stream, temp);
        return (short) (temp[1] & 0xff | temp[0] << 8 & 0xff00);
    }

    /**
     * Restarts the current level after a lost life without reloading it. The player returns to the
     * start, every hole is closed and made unwalkable again, the 60 s timer restarts, and every
     * object goes back to its start in the appearing state with no route. Pickups already taken
     * stay taken.
     */
    public void resetLevelState() {
        frame = 0;
        scrollSpeed = 10;
        scrollSpeedY = 10;
        direction = 0;
        playState = 16;
        playerX = startX;
        playerY = startY;
        invincible = false;
        ghostMode = false;
        bonusActive = false;
        blink = false;
        timerEnd = System.currentTimeMillis() + 60000L;
        timedTiles = 0;
        int cell = 0;
        // The loops count down only to repeat the right number of times; cell walks from 0 to 398
        // in order.
        for (int i = 18; i >= 0; i--) {
            for (int j = 20; j >= 0; j--) {
                // A tile whose timer nibble is not 15 is a hole, which digging made walkable.
                if ((tileData[cell] & 0xf0) != 0xf0) {
                    walkable[cell] = 0;
                }
                // Keeps the type and sets the timer nibble to 15, meaning intact.
                tileData[cell] = (short) (tileData[cell] & 0xf | 0xf0);
                tileTimers[cell] = -1L;
                cell++;
            }
        }
        for (int i = objectCount - 1; i >= 0; i--) {
            objects[i][1] = 5;
            objects[i][2] = objects[i][7];
            objects[i][3] = objects[i][8];
            objects[i][6] = 0;
            objects[i][4] = 0;
            objects[i][11] = -1;
            objects[i][12] = 3;
            objectTimers[i] = System.currentTimeMillis();
        }
        lastCamX = -5000;
        lastCamY = -5000;
    }

    /**
     * Reads 99 big-endian codes from co.dat for levels 1 to 99, while level 0 gets a fixed value;
     * checkCode compares only the low 12 bits. A failed read leaves the remaining entries 0.
     */
    public void loadLevelCodes() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/co.dat"));
            levelCodes = new short[100];
            levelCodes[0] = 4095;
            for (int i = 1; i < 100; i++) {
                levelCodes[i] = readBigShort(stream);
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads a level into the grid and rebuilds the data that depends on it. Levels come 25 to a
     * file, lv0.bin to lv3.bin. Each record holds 165 bytes of packed tiles, a pickup count with 3
     * bytes per pickup, an object count with 3 bytes per object, and 2 bytes of start column and
     * row. Any failure is swallowed and leaves the level partly loaded.
     */
    public void loadMap(int index) {
        try {
            timedTiles = 0;
            int group = 0;
            // Example: index 57 is in group 2, file lv2.bin, and the loop below skips the first 7
            // records of that file.
            if (index > 74) {
                group = 3;
            } else if (index > 49) {
                group = 2;
            } else if (index > 24) {
                group = 1;
            }
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lv" + group + ".bin"));
            while (index - group * 25 != 0) {
                readBlock(stream, 165);
                readBlock(stream, 3 * (readSignedByte(stream) & 0xff));
                // objectCount only sizes the skip here; it is set again when this level's objects
                // are read.
                objectCount = readSignedByte(stream) & 0xff;
                readBlock(stream, 3 * objectCount + 2);
                index--;
            }
            byte[] buffer = new byte[165];
            readFully(stream, buffer);
            // The arrays are created on the first load and reused afterwards; nodes holds 6 bytes
            // for each of up to 50 nodes.
            if (tileData == null) {
                brickVariant = new byte[399];
                walkable = new byte[399];
                tileData = new short[399];
                tileTimers = new long[399];
                nodes = new byte[300];
                nodeOpen = new byte[50];
                nodeVisited = new byte[50];
                pickupData = new byte[399];
            }
            // Row 18, cells 378 to 398, is a fixed floor of type 3 with timer 15, so nothing can
            // fall off the map.
            for (int j = 0; j < 21; j++) {
                tileData[j + 378] = 243;
            }
            // Each map byte holds two tiles, one per nibble.
            int pos = 0;
            // Cell 63 is column 0 of row 3. The file holds rows 3 to 17, which is 15 rows of 11
            // bytes, hence the 165.
            int cell = 63;
            coinsLeft = 0;
            for (int row = 3; row < 18; row++) {
                for (int i = 0; i < 11; i++) {
                    pickupData[cell] = 0;
                    // High nibble first; the timer nibble is set to 15, meaning intact.
                    tileData[cell] = (short) (buffer[pos] >> 4 & 0xf | 0xf0);
                    tileTimers[cell] = -1L;
                    // Type 1 in the file marks a value 7 pickup on an empty tile, and each one is
                    // counted in coinsLeft.
                    if ((tileData[cell] & 0xf) == 1) {
                        tileData[cell] = 240;
                        pickupData[cell] = 7;
                        coinsLeft++;
                    }
                    cell++;
                    // The low nibble of a row's 11th byte would be column 21, which does not
                    // exist, so it is skipped: 2 * 10 + 1 = 21.
                    if (i * 2 + 1 < 21) {
                        pickupData[cell] = 0;
                        tileData[cell] = (short) (buffer[pos] & 0xf | 0xf0);
                        tileTimers[cell] = -1L;
                        if ((tileData[cell] & 0xf) == 1) {
                            tileData[cell] = 240;
                            pickupData[cell] = 7;
                            coinsLeft++;
                        }
                        cell++;
                    }
                    pos++;
                }
            }
            redrawMiniMap();
            try {
                // walkable and brickVariant depend only on the map, so they are rebuilt only when a
                // different level is loaded or a hole was dug (loadedLevel -1).
                // walkable is 0 for blocked or brick tiles. It is 2 for
                // a passable tile whose tile below is neither empty nor rope, and 1 for other
                // passable tiles such as a rope or ladder over a gap.
                if (loadedLevel != levelNumber) {
                    for (int row = 18; row >= 0; row--) {
                        int rowStart = row * 21;
                        for (int col = 20; col >= 0; col--) {
                            int tile = col + rowStart;
                            boolean ladderBelow = tile + 21 < 399 && ((tileData[tile + 21] & 0xf) >= 2
                                    && (tileData[tile + 21] & 0xf) <= 3 || (tileData[tile + 21] & 0xf) == 5);
                            boolean solid = (tileData[tile] & 0xf) >= 2 && (tileData[tile] & 0xf) <= 3;
                            if (!solid && ((tileData[tile] & 0xf) == 4 || (tileData[tile] & 0xf) == 5 || ladderBelow)) {
                                if (tile + 21 < 399 && (tileData[tile + 21] & 0xf) != 0
                                        && (tileData[tile + 21] & 0xf) != 4) {
                                    walkable[tile] = 2;
                                } else {
                                    walkable[tile] = 1;
                                }
                            } else {
                                walkable[tile] = 0;
                            }
                            // brickVariant picks one of the twelve brickSprites entries for a brick
                            // from which neighbours are open. Above and to the sides, empty, rope
                            // and ladder count as open; below, only empty and rope do.
                            brickVariant[tile] = 0;
                            // tileAt takes pixels, so col and row are scaled by 18 to fill tileUp,
                            // tileDown, tileLeft and tileRight.
                            tileAt(col * 18, row * 18);
                            // Example: a type 3 brick with a solid tile above it and a solid tile
                            // below gets variant 1; with an open tile below it gets 7.
                            if ((tileHere & 0xf) == 3) {
                                if ((tileUp & 0xf) != 0 && (tileUp & 0xf) != 4 && (tileUp & 0xf) != 5) {
                                    if ((tileDown & 0xf) != 0 && (tileDown & 0xf) != 4) {
                                        brickVariant[tile] = 1;
                                    } else {
                                        brickVariant[tile] = 7;
                                    }
                                } else if ((tileRight & 0xf) != 0 && (tileRight & 0xf) != 4 && (tileRight & 0xf) != 5) {
                                    if ((tileDown & 0xf) != 0 && (tileDown & 0xf) != 4) {
                                        brickVariant[tile] = 3;
                                    } else if ((tileLeft & 0xf) != 0 && (tileLeft & 0xf) != 4 && (tileLeft & 0xf) != 5) {
                                        brickVariant[tile] = 6;
                                    } else {
                                        brickVariant[tile] = 5;
                                    }
                                } else if ((tileDown & 0xf) != 0 && (tileDown & 0xf) != 4) {
                                    brickVariant[tile] = 3;
                                } else if ((tileLeft & 0xf) != 0 && (tileLeft & 0xf) != 4 && (tileLeft & 0xf) != 5) {
                                    brickVariant[tile] = 4;
                                } else {
                                    brickVariant[tile] = 6;
                                }
                            } else if ((tileHere & 0xf) == 2) {
                                if ((tileUp & 0xf) != 0 && (tileUp & 0xf) != 4 && (tileUp & 0xf) != 5) {
                                    if ((tileDown & 0xf) != 0 && (tileDown & 0xf) != 4) {
                                        brickVariant[tile] = 0;
                                    } else {
                                        brickVariant[tile] = 11;
                                    }
                                } else if ((tileRight & 0xf) != 0 && (tileRight & 0xf) != 4 && (tileRight & 0xf) != 5) {
                                    if ((tileDown & 0xf) != 0 && (tileDown & 0xf) != 4) {
                                        brickVariant[tile] = 2;
                                    } else if ((tileLeft & 0xf) != 0 && (tileLeft & 0xf) != 4 && (tileLeft & 0xf) != 5) {
                                        brickVariant[tile] = 10;
                                    } else {
                                        brickVariant[tile] = 9;
                                    }
                                } else if ((tileDown & 0xf) != 0 && (tileDown & 0xf) != 4) {
                                    brickVariant[tile] = 2;
                                } else if ((tileLeft & 0xf) != 0 && (tileLeft & 0xf) != 4 && (tileLeft & 0xf) != 5) {
                                    brickVariant[tile] = 8;
                                } else {
                                    brickVariant[tile] = 10;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Each pickup is a type, a column and a row counted from row 3. The type minus 5 is
            // the pickupData value, so type 6 gives 1 and type 12 gives 7.
            byte pickupCount = readSignedByte(stream);
            for (int i = 0; i < pickupCount; i++) {
                byte type = readSignedByte(stream);
                byte col = readSignedByte(stream);
                int row = readSignedByte(stream) + 3;
                pickupData[col + row * 21] = (byte) (type - 6 + 1);
            }
            byte count = readSignedByte(stream);
            objectTimers = new long[count];
            objects = new int[count][13];
            objectCount = 0;
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so the bytes are read as type, then
                // column, then row.
                addObject(readSignedByte(stream), readSignedByte(stream), readSignedByte(stream) + 3);
            }
            // The start row is also counted from row 3, hence the 54 = 3 * 18 pixels.
            startX = readSignedByte(stream) * 18;
            startY = readSignedByte(stream) * 18 + 54;
            playerX = startX;
            playerY = startY;
            // The camera starts at its right end and scrolls toward the player; updateGame waits
            // for it to arrive before the player appears.
            camX = 250;
            camY = 0;
            camTargetX = 0;
            camTargetY = 0;
            stream.close();
            pauseBriefly();
            if (loadedLevel != levelNumber) {
                // The same walkable rule as the pass above, for rows 17 up to 0. The row below
                // always exists there, so no bounds test is needed.
                for (int row = 17; row >= 0; row--) {
                    int rowStart = row * 21;
                    for (int col = 20; col >= 0; col--) {
                        int tile = col + rowStart;
                        boolean ladderBelow = (tileData[tile + 21] & 0xf) >= 2 && (tileData[tile + 21] & 0xf) <= 3
                                || (tileData[tile + 21] & 0xf) == 5;
                        boolean solid = (tileData[tile] & 0xf) >= 2 && (tileData[tile] & 0xf) <= 3;
                        if (!solid && ((tileData[tile] & 0xf) == 4 || (tileData[tile] & 0xf) == 5 || ladderBelow)) {
                            if ((tileData[tile + 21] & 0xf) != 0 && (tileData[tile + 21] & 0xf) != 4) {
                                walkable[tile] = 2;
                            } else {
                                walkable[tile] = 1;
                            }
                        } else {
                            walkable[tile] = 0;
                        }
                    }
                }
                // Route nodes sit on top of ladders and at ladder feet.
                nodeCount = 0;
                // Scans the ladder cells (type 5) from the bottom right. An empty cell above a
                // ladder cell gets a node, and the ladder cell itself gets one when a brick lies
                // under it or a walkable tile lies beside it.
                for (int row = 18; row >= 3; row--) {
                    int rowStart = row * 21;
                    for (int col = 20; col >= 0; col--) {
                        if ((tileData[rowStart + col] & 0xf) == 5) {
                            tileAt(col * 18, (row - 1) * 18);
                            int node = nodeCount * 6;
                            if ((tileHere & 0xf) == 0) {
                                nodes[node] = (byte) col;
                                nodes[node + 1] = (byte) (row - 1);
                                nodeCount++;
                                node = nodeCount * 6;
                            }
                            tileAt(col * 18, row * 18);
                            if ((tileDown & 0xf) >= 2 && (tileDown & 0xf) <= 3) {
                                nodes[node] = (byte) col;
                                nodes[node + 1] = (byte) row;
                                nodeCount++;
                            } else if (col > 0 && walkable[rowStart + (col - 1)] != 0 || col < 20 && walkable[rowStart + (col + 1)] != 0) {
                                nodes[node] = (byte) col;
                                nodes[node + 1] = (byte) row;
                                nodeCount++;
                            }
                        }
                    }
                }
                // Links each node to its nearest neighbour in each direction: in the same column
                // and passing canClimb for above and below, and in the same row and passing
                // canWalk for left and right; 127 means no link. Example: with climbable nodes in
                // one column at rows 5, 9 and 12, the row-9 node links up to row 5 and down to row
                // 12.
                for (int i = 0; i < nodeCount; i++) {
                    int base = i * 6;
                    nodes[base + 2] = 127;
                    nodes[base + 3] = 127;
                    nodes[base + 4] = 127;
                    nodes[base + 5] = 127;
                    int bestUp = 100;
                    int bestDown = 100;
                    for (int j = 0; j < nodeCount; j++) {
                        if (i != j && nodes[i * 6] == nodes[j * 6]
                                && canClimb(nodes[i * 6 + 1], nodes[j * 6 + 1], nodes[i * 6])) {
                            if (nodes[i * 6 + 1] > nodes[j * 6 + 1]) {
                                if (nodes[i * 6 + 1] - nodes[j * 6 + 1] < bestUp) {
                                    nodes[base + 1 + 2] = (byte) j;
                                    bestUp = nodes[i * 6 + 1] - nodes[j * 6 + 1];
                                }
                            } else if (nodes[j * 6 + 1] - nodes[i * 6 + 1] < bestDown) {
                                nodes[base + 1 + 1] = (byte) j;
                                bestDown = nodes[j * 6 + 1] - nodes[i * 6 + 1];
                            }
                        }
                    }
                    int bestLeft = 100;
                    int bestRight = 100;
                    for (int j = 0; j < nodeCount; j++) {
                        if (i != j && nodes[i * 6 + 1] == nodes[j * 6 + 1]
                                && canWalk(nodes[j * 6], nodes[i * 6], nodes[i * 6 + 1])) {
                            if (nodes[i * 6] > nodes[j * 6]) {
                                if (nodes[i * 6] - nodes[j * 6] < bestLeft) {
                                    nodes[base + 1 + 4] = (byte) j;
                                    bestLeft = nodes[i * 6] - nodes[j * 6];
                                }
                            } else if (nodes[j * 6] - nodes[i * 6] < bestRight) {
                                nodes[base + 1 + 3] = (byte) j;
                                bestRight = nodes[j * 6] - nodes[i * 6];
                            }
                        }
                    }
                }
            }
            // Routes start fresh for the new layout, with the nodes on the player's row as
            // targets.
            buildRoutes();
            loadedLevel = levelNumber;
            invincible = false;
            ghostMode = false;
            bonusActive = false;
            blink = false;
        } catch (Exception e) {
        }
    }

    /**
     * Appends an object from its level record. The type byte minus 13 is its kind; it starts
     * appearing (state 5) on the given tile, remembers that tile as its start, and has no last
     * node or direction.
     */
    public void addObject(int type, int col, int row) {
        objects[objectCount][0] = type - 13;
        objects[objectCount][1] = 5;
        objects[objectCount][2] = col * 18;
        objects[objectCount][3] = row * 18;
        objects[objectCount][7] = col * 18;
        objects[objectCount][8] = row * 18;
        objects[objectCount][4] = 0;
        objects[objectCount][5] = 0;
        objects[objectCount][6] = 0;
        objects[objectCount][10] = 0;
        objects[objectCount][11] = -1;
        objects[objectCount][12] = -1;
        objectCount++;
    }

    /**
     * Draws the player and advances its state machine by one frame, reading the neighbour tiles
     * that tileAt fills in. Walking, ropes and digging are timed in milliseconds, while falls and
     * climbs move 6 px on every frame; the caught, buried and level-passed states end in screen
     * changes handled elsewhere.
     */
    public void updatePlayer() {
        long now = System.currentTimeMillis();
        tileAt(playerX, playerY);
        switch (playState) {
            case 0: {
                // A falling player uses the falling sprite, otherwise the four-frame walk; the
                // sprite is placed 6 or 9 px in depending on the facing.
                drawSprite(playerX + (direction == 0 ? 6 : 9) - camX, playerY + 6 - camY + fallOffset,
                        falling ? direction == 0 ? 393232 : 393233 : (direction == 0 ? 393239 : 393243) + frame,
                        screen, directGfx);
                // A step runs over four 60 ms frames. Frames 1 to 3 each move 6 px, so a step
                // covers one 18 px tile and ends back at frame 0.
                if (moving && !falling) {
                    lastActionTick = now;
                    if (now - animTick > 60L) {
                        animTick = now;
                        if (frame != 0) {
                            playerX += direction == 0 ? 6 : -6;
                        }
                        tileAt(playerX, playerY);
                        frame++;
                        frame %= 4;
                        if (frame == 0) {
                            moving = false;
                        }
                    }
                }
                // Snaps a step that stopped off the grid to the next tile in the facing direction:
                // x 42 facing right becomes 54, and facing left becomes 36.
                if (frame == 0 && playerX % 18 != 0) {
                    playerX = playerX / 18 * 18 + (direction == 0 ? 18 : 0);
                    tileAt(playerX, playerY);
                }
                // Four seconds without an action send the player to rest in state 9.
                if (!falling && now - lastActionTick > 4000L) {
                    playState = 9;
                    frame = 0;
                    break;
                }
                // Aligned on a rope tile (type 4), the player hangs from it.
                if ((tileHere & 0xf) == 4 && (playerY + fallOffset) % 18 == 0 && playerX % 18 == 0) {
                    buildRoutes();
                    playState = 2;
                    frame = 0;
                    climbOffset = 0;
                    fallOffset = 0;
                    moving = false;
                    falling = false;
                    break;
                }
                // Reads the tile under the feet, counting the fall offset; below the map the floor
                // value is used.
                short tile = 243;
                if ((playerY + fallOffset + 18) / 18 < 19) {
                    tile = tileData[playerX / 18 + (playerY + fallOffset + 18) / 18 * 21];
                }
                // A high byte of 0xff00 marks a tile holding a trapped object, which counts as
                // solid ground. A hole, whose timer nibble is not 15, counts as empty.
                if ((tile & 0xff00) == 65280) {
                    tile = 2;
                } else if ((tile & 0xf0) != 240) {
                    tile = 0;
                }
                int below = tile & 0xf;
                // There is nothing to stand on unless the tile below is of type 1 to 3 or a
                // ladder.
                if (!moving && (below < 1 || below > 3) && below != 5) {
                    // Standing aligned on a ladder with nothing under it starts a climb instead of
                    // a fall.
                    if (fallOffset == 0 && (tileHere & 0xf) == 5 && ((tileDown & 0xf0) != 240 || (tileDown & 0xf) == 0)
                            && playerX % 18 == 0) {
                        buildRoutes();
                        playState = 1;
                        frame = 0;
                        step = 0;
                        climbOffset = 0;
                        fallOffset = 0;
                        falling = false;
                        break;
                    }
                    // Falls 6 px per frame, three frames per tile.
                    fallOffset += 6;
                    falling = true;
                } else {
                    // Landing changes the player's row, so the target nodes are rebuilt.
                    if (falling) {
                        buildRoutes();
                    }
                    falling = false;
                    // Standing on the top of a ladder keeps the player in place.
                    if (!moving && (tileDown & 0xf) == 5) {
                        break;
                    }
                    // Inside a ladder with more ladder below, the player switches to climbing.
                    if (!moving && (tileHere & 0xf) == 5 && below == 5) {
                        playState = 1;
                        frame = 0;
                        step = 0;
                        climbOffset = 0;
                        fallOffset = 0;
                        break;
                    }
                    // Intact bricks on both sides mean the player stands in a hole, trapped until
                    // it refills.
                    if ((tileRight & 0xf) >= 2 && (tileRight & 0xf) <= 3 && (tileRight & 0xf0) == 240
                            && (tileLeft & 0xf) >= 2 && (tileLeft & 0xf) <= 3 && (tileLeft & 0xf0) == 240) {
                        playState = 4;
                        break;
                    }
                }
                // A full tile fallen moves playerY down one row.
                if (fallOffset >= 18) {
                    fallOffset = 0;
                    playerY += 18;
                }
                break;
            }
            case 1:// climb
                drawSprite(playerX + 9 - camX, playerY + (step == 1 ? -climbOffset : climbOffset) + 9 - camY,
                        step == 1 ? 393220 + frame : direction == 0 ? 393230 : 393231, screen, directGfx);
                // A step moves 6 px per frame and is drawn at offsets 0, 6, 12 and 18; when the
                // offset passes 18 the row changes by one.
                if (step != 0) {
                    climbOffset += 6;
                    frame++;
                    frame %= 2;
                    if (climbOffset > 18) {
                        playerY += step == 1 ? -18 : 18;
                        climbOffset = 0;
                        step = 0;
                    }
                    break;
                }
                // The two tests reduce to this: stay on the ladder while on a ladder tile whose
                // tile below is a ladder, empty or a hole. Otherwise the player steps off and is
                // snapped to the row.
                if ((tileHere & 0xf) == 5 && ((tileHere & 0xf) != 5 || (tileDown & 0xf) == 5 || step != 0)
                        || (tileHere & 0xf) == 5 && ((tileDown & 0xf0) != 240 || (tileDown & 0xf) == 0)) {
                    break;
                }
                buildRoutes();
                playState = 0;
                frame = 0;
                climbOffset = 0;
                fallOffset = 0;
                moving = false;
                falling = false;
                playerY = playerY / 18 * 18;
                break;
            case 2:// hand over hand along a rope
                drawSprite(playerX + 9 - camX, playerY + 8 + 1 - camY, (direction == 0 ? 393216 : 393218) + frame,
                        screen, directGfx);
                // Moves 6 px every 120 ms, three moves per tile, and stops on the next tile
                // boundary.
                if (moving && now - animTick > 120L) {
                    animTick = now;
                    frame++;
                    frame %= 2;
                    playerX += direction == 0 ? 6 : -6;
                    if (playerX % 18 == 0) {
                        moving = false;
                        tileAt(playerX, playerY);
                    }
                }
                // Off the rope, or between rows, the player drops.
                if ((tileHere & 0xf) == 4 && playerY % 18 == 0) {
                    break;
                }
                playState = 0;
                frame = 0;
                falling = true;
                moving = false;
                break;
            case 3: {// dig
                // Three frames of 40 ms make one dig cycle; digCount counts the cycles.
                int sprite = (direction == 0 ? 393224 : 393227) + frame;
                drawSprite(playerX + (direction == 0 ? -1 : 16) - camX, playerY + 6 - camY + (frame == 2 ? 5 : 0),
                        sprite, screen, directGfx);
                if (now - animTick > 40L) {
                    animTick = now;
                    frame++;
                    frame %= 3;
                    if (frame == 0) {
                        digCount++;
                    }
                }
                // After three cycles, the tile one down and one across in the facing direction may
                // be dug. This needs the tile beside the player to be empty, a rope, a ladder or a
                // hole, and the target to lie inside the map.
                if (digCount > 2) {
                    playState = 0;
                    fallOffset = 0;
                    frame = 0;
                    climbOffset = 0;
                    digCount = 0;
                    short tile = 243;
                    if (direction == 0) {
                        if (((tileRight & 0xf) == 0 || (tileRight & 0xf) == 4 || (tileRight & 0xf) == 5
                                || (tileRight & 0xf0) != 240) && playerX / 18 < 20 && playerY / 18 < 18) {
                            tile = tileData[playerX / 18 + 1 + (playerY / 18 + 1) * 21];
                        }
                    } else if (((tileLeft & 0xf) == 0 || (tileLeft & 0xf) == 4 || (tileLeft & 0xf) == 5
                            || (tileLeft & 0xf0) != 240) && playerX / 18 > 0 && playerY / 18 < 18) {
                        tile = tileData[playerX / 18 - 1 + (playerY / 18 + 1) * 21];
                    }
                    // Only intact type 2 bricks can be dug. The hole keeps its type, gets timer
                    // state 5 and the dig time, and counts as walkable for routes; updateGame then
                    // animates it open, waits, and fills it in again.
                    if ((tile & 0xf) == 2 && (tile & 0xf0) == 240) {
                        timedTiles++;
                        int hole = playerX / 18 + (direction == 0 ? 1 : -1) + (playerY / 18 + 1) * 21;
                        tileData[hole] &= 0xf;
                        tileData[hole] |= 0x50;
                        tileTimers[hole] = now;
                        walkable[hole] = 2;
                        loadedLevel = -1;
                        onTileChanged(hole);
                    }
                }
                break;
            }
            case 4:// trapped between walls
                drawSprite(playerX + 9 - camX, playerY + 6 - camY, direction == 0 ? 393239 : 393243, screen, directGfx);
                // A refilling hole has timer 0, so the trapped player is buried.
                if (tileTimers[playerX / 18 + playerY / 18 * 21] == 0L) {
                    playState = 15;
                    frame = 0;
                    animTick = now;
                }
                break;
            case 5:// appear
                // Three frames of 120 ms, after which normal play begins with input cleared and
                // routes rebuilt.
                drawSprite(playerX + 9 - camX, playerY + 9 - camY, 393236 + frame, screen, directGfx);
                if (now - animTick > 120L) {
                    frame++;
                    frame %= 3;
                    animTick = now;
                    if (frame == 0) {
                        moving = false;
                        // Appearing over an empty tile starts a fall.
                        if ((tileHere & 0xf) == 0) {
                            falling = true;
                        }
                        playState = 0;
                        frame = 0;
                        climbOffset = 0;
                        // A climb or fall cut short by a catch leaves no step or offset behind.
                        step = 0;
                        fallOffset = 0;
                        lastActionTick = now;
                        resetInput();
                        buildRoutes();
                    }
                }
                break;
            case 6:// caught
                // The caught animation loops two frames, one every 120 ms; three loops take a
                // life.
                drawSprite(playerX + 9 - camX, playerY + 9 - 1 - camY, 393234 + frame, screen, directGfx);
                if (now - animTick > 120L) {
                    frame++;
                    frame %= 2;
                    animTick = now;
                    if (frame == 0) {
                        deathCount++;
                    }
                    if (deathCount >= 3) {
                        setScreen(6);
                        setMenuIndex(0);
                        lives--;
                        hudDirty = true;
                        // The right soft key label differs when no lives remain.
                        if (lives > 0) {
                            setSoftKeys(getString(76), getString(78));
                        } else {
                            setSoftKeys(getString(76), getString(83));
                        }
                        clearStatus = false;
                    }
                }
                break;
            case 8:// level passed
                // updateGame starts this at frame 5. Every 60 ms the frame counts down 4, 3, 2, 1,
                // 0, and at 0 winFlag ends the level.
                drawSprite(playerX + 9 - camX, playerY + 9 - camY, 393236 + frame, screen, directGfx);
                if (now - animTick > 60L) {
                    frame--;
                    frame = (frame + 5) % 5;
                    animTick = now;
                }
                if (frame == 0) {
                    winFlag = true;
                }
                break;
            case 9:// resting
                drawSprite(playerX + (direction == 0 ? 6 : 9) - camX, playerY + 6 - camY,
                        direction == 0 ? 393247 : 393248, screen, directGfx);
                // Shows the second resting frame once animTick is more than 400 ms old, then
                // returns to standing 1500 ms later.
                if (now - animTick > 400L && frame != 1) {
                    frame = 1;
                    animTick = now;
                    break;
                }
                if (now - animTick > 1500L && frame == 1) {
                    playState = 0;
                    frame = 0;
                    lastActionTick = now;
                }
                break;
            case 15:// buried
                // The buried sprite shows only until the tile is intact again.
                if ((tileHere >> 4 & 0xf) != 15) {
                    drawSprite(playerX + 9 - camX - 1, playerY + 9 - camY - 4, direction == 0 ? 393222 : 393223,
                            screen, directGfx);
                }
                // After 1.5 s, a timed level shows the time-up screen; otherwise a life is lost.
                if (now - animTick > 1500L) {
                    if (timedLevel) {
                        timedLevel = false;
                        setScreen(11);
                        setSoftKeys(null, getString(78));
                        clearStatus = false;
                        break;
                    }
                    setScreen(6);
                    setMenuIndex(0);
                    lives--;
                    hudDirty = true;
                    if (lives > 0) {
                        setSoftKeys(getString(76), getString(78));
                    } else {
                        setSoftKeys(getString(76), getString(83));
                    }
                    clearStatus = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Depth-first search through the node links from node toward target, at most 11 levels deep.
     * On success, every level writes foundDir and foundNode as it returns, so the outermost call
     * leaves the dir passed to it and the first node reached from its start. from is the node just
     * left, and the search does not step back into it.
     */
    public boolean findRoute(int id, int depth, int target, int node, int from, int dir) {
        // The object's own node may only be the start of a search, and its last node is never
        // entered.
        if (startNode == node && from != node || lastNode == node) {
            return false;
        }
        if (depth > 10) {
            return false;
        }
        // Visit marks are cleared only at the top level for an object that has a direction;
        // otherwise marks from earlier searches remain.
        if (depth == 0 && objects[id][12] != -1) {
            for (int i = 0; i < nodeCount; i++) {
                nodeVisited[i] = 0;
            }
        }
        if (nodeVisited[node] == 1) {
            return false;
        }
        nodeVisited[node] = 1;
        // At the top level the object's current direction, where it has one, is tried first, so it
        // keeps heading the same way while that still leads to a target. The loop below skips that
        // direction at depth 0.
        if (depth == 0 && objects[id][12] != -1) {
            byte next = nodes[node * 6 + 1 + objects[id][12]];
            if (next != 127 && next != from) {
                if (target == next) {
                    foundDir = dir;
                    foundNode = next;
                    return true;
                }
                // A neighbour that the object could already reach directly along the row or column
                // of that move is not searched beyond, so a route never leads back past the
                // object's own tile.
                if ((nodes[next * 6 + 1] != objects[id][3] / 18 || objects[id][12] != 4 && objects[id][12] != 3
                        || !canWalk(nodes[next * 6], objects[id][2] / 18, objects[id][3] / 18))
                        && (nodes[next * 6] != objects[id][2] / 18 || objects[id][12] != 2 && objects[id][12] != 1
                        || !canClimb(nodes[next * 6 + 1], objects[id][3] / 18, objects[id][2] / 18))
                        && findRoute(id, depth + 1, target, next, node, objects[id][12])) {
                    foundDir = dir;
                    foundNode = next;
                    return true;
                }
            }
        }
        for (int i = 1; i <= 4; i++) {
            if (depth != 0 || i != objects[id][12]) {
                byte next = nodes[node * 6 + 1 + i];
                if (next != 127 && next != from) {
                    if (target == next) {
                        foundDir = dir;
                        foundNode = next;
                        return true;
                    }
                    if ((nodes[next * 6 + 1] != objects[id][3] / 18 || i != 4 && i != 3
                            || !canWalk(nodes[next * 6], objects[id][2] / 18, objects[id][3] / 18))
                            && (nodes[next * 6] != objects[id][2] / 18 || i != 2 && i != 1
                            || !canClimb(nodes[next * 6 + 1], objects[id][3] / 18, objects[id][2] / 18))
                            && findRoute(id, depth + 1, target, next, node, i)) {
                        foundDir = dir;
                        foundNode = next;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean planRoute(int id, int targetCol, int targetRow, int col, int row) {
        boolean found = false;
        int entryNode = -1;
        startNode = -1;
        lastNode = objects[id][11];
        // Finds the node on the object's tile, and marks the nodes on its row or column as
        // candidate entries.
        for (int i = 0; i < nodeCount; i++) {
            nodeOpen[i] = 1;
            int offset = i * 6;
            if (nodes[offset] == col && nodes[offset + 1] == row) {
                startNode = i;
            } else if ((nodes[offset] == col || nodes[offset + 1] == row) && (nodes[offset] != col || nodes[offset + 1] != row)) {
                nodeOpen[i] = 0;
            }
        }
        // An object that has a last node and a direction first tries to continue from that node
        // the same way. lastNode is cleared meanwhile so that the search may start there.
        if (lastNode != -1 && objects[id][12] != -1) {
            int previous = lastNode;
            lastNode = -1;
            for (int i = 0; i < targetCount && !found; i++) {
                if (previous != 127 && findRoute(id, 0, targetNodes[i], previous, previous, objects[id][12])) {
                    found = true;
                    entryNode = previous;
                }
            }
            lastNode = previous;
        }
        // Otherwise each candidate that can be walked to along the row or climbed to in the column
        // is tried against each target. The first success wins, and a candidate that is itself a
        // target is headed for directly.
        for (int i = 0; i < nodeCount && !found; i++) {
            int offset = i * 6;
            if (nodeOpen[i] == 0) {
                if (nodes[offset + 1] == row && canWalk(nodes[offset], col, row)) {
                    for (int j = 0; j < targetCount && !found; j++) {
                        if (i == targetNodes[j]) {
                            found = true;
                            entryNode = i;
                            // 3 (right) when the node lies to the right, otherwise 4 (left).
                            foundDir = nodes[offset] > col ? 3 : 4;
                        } else if (findRoute(id, 0, targetNodes[j], i, i, nodes[offset] > col ? 3 : 4)) {
                            found = true;
                            entryNode = i;
                        }
                    }
                } else if (nodes[offset] == col && canClimb(nodes[offset + 1], row, col)) {
                    for (int j = 0; j < targetCount && !found; j++) {
                        // Climbing candidates are searched with lastNode cleared, and it stays
                        // cleared for the rest of this call.
                        lastNode = -1;
                        if (i == targetNodes[j]) {
                            found = true;
                            entryNode = i;
                            // 1 (down) when the node lies lower, otherwise 2 (up).
                            foundDir = nodes[offset + 1] > row ? 1 : 2;
                        } else if (findRoute(id, 0, targetNodes[j], i, i, nodes[offset + 1] > row ? 1 : 2)) {
                            found = true;
                            entryNode = i;
                        }
                    }
                }
            }
            // The mark is reset whether or not this candidate was used.
            nodeOpen[i] = 1;
        }
        if (found) {
            if (startNode != -1) {
                // The node on the object's tile becomes its last node, which the next search will
                // not enter again.
                objects[id][11] = startNode;
            }
            // When the first hop cannot be walked or climbed to straight from the object's tile,
            // the object heads for entryNode instead, along the axis it shares with it.
            if (!canWalk(nodes[foundNode * 6], col, row) && !canClimb(nodes[foundNode * 6 + 1], row, col)) {
                int entryOffset = entryNode * 6;
                if (col == nodes[entryOffset]) {
                    if (row > nodes[entryOffset + 1]) {
                        routeDir = 2;
                    } else {
                        routeDir = 1;
                    }
                } else if (row == nodes[entryOffset + 1]) {
                    if (col > nodes[entryOffset]) {
                        routeDir = 4;
                    } else {
                        routeDir = 3;
                    }
                }
            } else {
                routeDir = foundDir;
            }
            objects[id][12] = routeDir;
        }
        return found;
    }

    /**
     * Returns true when every tile in the given column strictly below the upper row, down to and
     * including the lower row, is passable. The rope test reads lastCheckDir as left by the previous canClimb
     * or canWalk call, so the result depends on call order. A success then overwrites lastCheckDir. A
     * 127 ("no node") on either side gives false.
     */
    public boolean canClimb(int a, int b, int col) {
        if (a != 127 && b != 127) {
            int distance = Math.abs(a - b);
            int top = Math.min(a, b);
            for (int d = distance; d > 0; d--) {
                int index = (top + d) * 21 + col;
                if (walkable[index] == 0 || lastCheckDir == 1 && (tileData[index] & 0xf) == 4) {
                    return false;
                }
            }
            // Example: canClimb(9, 5, c) checks rows 6 to 9 and leaves lastCheckDir at 1;
            // canClimb(5, 9, c) leaves it at 2.
            lastCheckDir = a > b ? 1 : 2;
            return true;
        }
        return false;
    }

    /**
     * Returns true when every tile in the given row between the two columns, both ends included, has
     * walkable other than 0. Example: canWalk(5, 2, 4) checks columns 2 to 5 of row 4 and sets
     * lastCheckDir to 4.
     */
    public boolean canWalk(int a, int b, int row) {
        if (a != 127 && b != 127) {
            int high;
            int low;
            if (a > b) {
                high = a;
                low = b;
            } else {
                high = b;
                low = a;
            }
            for (int col = high; col >= low; col--) {
                if (walkable[row * 21 + col] == 0) {
                    return false;
                }
            }
            lastCheckDir = a > b ? 4 : 3;
            return true;
        }
        return false;
    }

    /**
     * Collects the target nodes, which are those on the player's row with a clear walk to the
     * player, and clears every object's last node and direction so that each one plans afresh. It
     * is called on landing, on entering or leaving ladders and ropes, after appearing and after a
     * level loads.
     */
    public void buildRoutes() {
        int x = playerX / 18;
        int y = playerY / 18;
        targetCount = 0;
        for (int i = 0; i < nodeCount; i++) {
            int offset = i * 6;
            if (nodes[offset + 1] == y && canWalk(nodes[offset], x, y)) {
                targetNodes[targetCount++] = (byte) i;
            }
        }
        for (int i = 0; i < objectCount; i++) {
            objects[i][11] = -1;
            objects[i][12] = -1;
        }
    }

    /**
     * Decides what object id does on the tile it has just reached, and returns its next state: 0
     * walk, 1 climb, 2 hang from a rope, 17 step onto a rope, or its current state. It also sets
     * the facing in objects[id][4] and the climb direction in objects[id][5], where 1 is up and 2
     * down. An object with a clear walk along the player's row runs straight at the player;
     * otherwise it follows planRoute.
     */
    public int chooseAction(int id) {
        int next = objects[id][1];
        tileAt(objects[id][2], objects[id][3]);
        routeDir = 0;
        int col = objects[id][2] / 18;
        int row = objects[id][3] / 18;
        int rowDistance = Math.abs(playerY / 18 - row);
        inSight = rowDistance == 0 && canWalk(col, playerX / 18, row);
        if (!inSight) {
            if (planRoute(id, playerX / 18, playerY / 18, col, row)) {
                // A route move is dropped when a type 2 brick blocks it sideways, when there is no
                // ladder above for going up, or when there is none below for going down.
                if (routeDir == 4 && (tileLeft & 0xf) == 2) {
                    routeDir = 0;
                } else if (routeDir == 3 && (tileRight & 0xf) == 2) {
                    routeDir = 0;
                } else if (routeDir == 2 && (tileUp & 0xf) != 5) {
                    routeDir = 0;
                } else if (routeDir == 1 && (tileDown & 0xf) != 5) {
                    routeDir = 0;
                }
            } else {
                objects[id][11] = -1;
                routeDir = 0;
            }
        }
        // A side past the map edge reads as a solid tile.
        short right = 242;
        short left = 242;
        if (inSight) {
            if (playerX > objects[id][2]) {
                routeDir = 3;
            } else {
                routeDir = 4;
            }
        } else if (routeDir != 4 && routeDir != 3) {
            if (col < 20) {
                // Tiles one down and one across, which tell whether stepping sideways off a ladder
                // lands on something.
                right = tileData[col + 1 + (row + 1) * 21];
            }
            if (col > 0) {
                left = tileData[col - 1 + (row + 1) * 21];
            }
            // With no route, an object on a ladder steps off about one time in three where an
            // empty tile beside it has ground under it. nextInt may be negative, but a multiple of
            // 3 still leaves remainder 0.
            if (routeDir == 0 && objects[id][1] == 1 && rng.nextInt() % 3 == 0
                    && ((tileRight & 0xf) == 0 && (right & 0xf) != 0 || (tileLeft & 0xf) == 0 && (left & 0xf) != 0)) {
                if ((tileRight & 0xf) == 0 && (right & 0xf) != 0) {
                    if ((tileLeft & 0xf) == 0 && (left & 0xf) != 0) {
                        objects[id][5] = rng.nextInt() % 2 == 0 ? 0 : 1;
                    } else {
                        objects[id][5] = 0;
                    }
                } else {
                    objects[id][5] = 1;
                }
                next = 0;
            }
            // Climbs down when the route says so, or one time in three at random while walking
            // over a ladder with no route.
            if (routeDir == 1 || objects[id][1] == 0 && (tileDown & 0xf) == 5 && routeDir == 0 && rng.nextInt() % 3 == 0) {
                objects[id][5] = 2;
                return 1;
            }
            // Likewise climbs up from inside a ladder.
            if (routeDir == 2 || objects[id][1] == 0 && (tileHere & 0xf) == 5 && routeDir == 0 && rng.nextInt() % 3 == 0) {
                objects[id][5] = 1;
                return 1;
            }
        }
        if (routeDir == 3) {
            objects[id][4] = 0;
            next = 0;
        } else if (routeDir == 4) {
            objects[id][4] = 1;
            next = 0;
        }
        // On a rope with nothing below it, or when walking onto one, the object hangs from it.
        if ((tileHere & 0xf) == 4 && ((tileDown & 0xf) == 0 || objects[id][1] == 0)) {
            return 2;
        }
        // A rope just ahead in the facing direction switches to the slower step onto the rope,
        // unless the object already hangs on one.
        if ((objects[id][4] == 0 && (tileRight & 0xf) == 4 || objects[id][4] == 1 && (tileLeft & 0xf) == 4) && objects[id][1] != 2) {
            return 17;
        }
        return next;
    }

    /**
     * Runs every object for one frame: first the catch test, then a decision on its next state if
     * it has reached a tile boundary, then drawing and movement by state. States: 0 walk, 1 climb,
     * 2 rope, 4 trapped in a hole, 5 appear, 6 being buried, 7 climbing out, 10 buried, 12 fall,
     * 17 step onto a rope, and 14 used only for drawing while the player is protected. Kind 1
     * climbs out of a hole after 5 s; other kinds stay in it until buried.
     */
    public void updateObjects() {
        for (int i = objectCount - 1; i >= 0; i--) {
            try {
                int kind = objects[i][0];
                int facing = objects[i][4];
                int climbDir = objects[i][5];
                // No catching while the object appears or is buried, while the player is
                // protected, or once the player is already caught or buried.
                if (objects[i][1] != 5 && objects[i][1] != 10 && !invincible && !ghostMode && playState != 6
                        && playState != 15) {
                    if (objects[i][2] / 18 == playerX / 18 && objects[i][3] / 18 == playerY / 18) {
                        // On the same tile, the player is caught when one of the player's edges
                        // lies strictly inside the object's 18 px span.
                        if (playerX > objects[i][2] && playerX < objects[i][2] + 18
                                || playerX + 18 > objects[i][2] && playerX + 18 < objects[i][2] + 18) {
                            frame = 0;
                            playState = 6;
                            deathCount = 0;
                        }
                    } else if (facing == 0 && objects[i][2] / 18 + 1 == playerX / 18 && objects[i][2] % 18 != 0
                            && objects[i][3] / 18 == playerY / 18) {
                        frame = 0;
                        playState = 6;
                        deathCount = 0;
                    }
                }
                long now = System.currentTimeMillis();
                int frames = 3;
                int state = objects[i][1];
                boolean trapped = false;
                int drawState;
                if (!invincible && !ghostMode) {
                    int next = state;
                    // Arrived at a tile boundary. Frame and timer are cleared, so unless a branch
                    // below sets the timer, the next move starts at once.
                    if (objects[i][10] == 1) {
                        tileAt(objects[i][2], objects[i][3]);
                        objects[i][10] = 0;
                        objects[i][6] = 0;
                        objectTimers[i] = 0L;
                        if (kind == 1) {
                            // A kind 1 object ending a fall is trapped, and marks its tile with
                            // 0xff00 so that the player and others can stand on it.
                            if (state == 12) {
                                objectTimers[i] = now;
                                next = 4;
                                tileData[objects[i][2] / 18 + objects[i][3] / 18 * 21] |= 0xff00;
                            } else if ((tileDown & 0xf0) == 240 && (tileDown & 0xf) != 0 || (tileDown & 0xff00) == 65280) {
                                next = 0;
                                if (!hasSupport(objects[i][2] / 18, objects[i][3] / 18, facing, false)) {
                                    if (facing == 0) {
                                        objects[i][4] = 1;
                                    } else {
                                        objects[i][4] = 0;
                                    }
                                }
                            } else {
                                next = 12;
                            }
                        } else if (state == 12) {
                            // A fall that ends on ground inside a brick-type tile, which means
                            // inside a hole, traps the object.
                            if (((tileDown & 0xf0) == 240 && (tileDown & 0xf) != 0 || (tileDown & 0xff00) == 65280)
                                    && (tileDown & 0xf) != 4 && (tileHere & 0xf) >= 2 && (tileHere & 0xf) <= 3) {
                                next = 4;
                                tileData[objects[i][2] / 18 + objects[i][3] / 18 * 21] |= 0xff00;
                            } else {
                                // Landing on a rope means hanging, and landing on ground means
                                // walking. A walker then faces away from a side that has no
                                // passable tile.
                                if ((tileHere & 0xf) == 4) {
                                    next = 2;
                                    objectTimers[i] = now;
                                } else if ((tileDown & 0xf) != 0 && (tileDown & 0xf) != 4
                                        && ((tileDown & 0xf0) == 240 && (tileDown & 0xf) != 0 || (tileDown & 0xff00) == 65280)) {
                                    next = 0;
                                }
                                if (next != 12) {
                                    boolean rightFree = hasSupport(objects[i][2] / 18, objects[i][3] / 18, 0, true);
                                    boolean leftFree = hasSupport(objects[i][2] / 18, objects[i][3] / 18, 1, true);
                                    if (!rightFree) {
                                        objects[i][4] = 1;
                                    } else if (!leftFree) {
                                        objects[i][4] = 0;
                                    }
                                }
                            }
                        } else if ((tileHere & 0xf) != 4 && (tileHere & 0xf) != 5
                                && ((tileDown & 0xf0) != 240 || (tileDown & 0xf) == 0) && (tileDown & 0xff00) != 65280) {
                            next = 12;
                        } else if ((tileHere & 0xf0) == 240 && (tileHere & 0xf) >= 2 && (tileHere & 0xf) <= 3) {
                            next = 6;
                        } else {
                            // Turns round at a side with no passable tile, then lets chooseAction
                            // decide.
                            boolean rightFree = hasSupport(objects[i][2] / 18, objects[i][3] / 18, 0, true);
                            boolean leftFree = hasSupport(objects[i][2] / 18, objects[i][3] / 18, 1, true);
                            if (!rightFree && facing == 0) {
                                objects[i][4] = 1;
                            }
                            if (!leftFree && facing == 1) {
                                objects[i][4] = 0;
                            }
                            switch (state) {
                                case 1:
                                    // Climbing up into a type 2 brick turns the climb downward.
                                    if (climbDir == 1 && (tileUp & 0xf) == 2) {
                                        objects[i][5] = 2;
                                        next = chooseAction(i);
                                        break;
                                    }
                                    // Off the ladder, state 0 is stored before chooseAction is
                                    // called, because chooseAction reads the current state.
                                    if (climbDir == 1 && (tileHere & 0xf) != 5 || climbDir == 2 && (tileDown & 0xf) != 5) {
                                        objects[i][1] = 0;
                                        next = chooseAction(i);
                                        break;
                                    }
                                    next = chooseAction(i);
                                    break;
                                default:
                                    objects[i][1] = 0;
                                    next = chooseAction(i);
                                    break;
                            }
                        }
                    }
                    objects[i][1] = next;
                    drawState = next;
                } else {
                    // Frozen while the player is protected. A trapped object is remembered so that
                    // it can still be buried.
                    if (state == 4) {
                        trapped = true;
                    }
                    drawState = 14;
                }
                int objFrame = objects[i][6];
                int dir = objects[i][4];
                int climb = objects[i][5];
                switch (drawState) {
                    case 0:
                    case 12: {
                        int sprite;
                        int height;
                        if (kind == 1) {
                            sprite = dir == 0 ? 327680 : 327683;
                            height = 24;
                        } else {
                            if (objects[i][1] == 12) {
                                sprite = dir == 0 ? 262162 : 262163;
                            } else {
                                sprite = dir == 0 ? 262144 : 262147;
                            }
                            height = 24;
                            frames = 2;
                        }
                        // The draw point is 6 px below the tile top, 3 px above the tile centre
                        // that the other states use.
                        drawSprite(objects[i][2] + 9 - camX, objects[i][3] + ((height >> 1) - (height - 18)) - camY,
                                sprite + objFrame, screen, directGfx);
                        // Kind 0 moves 18 / (2 * 4) = 2 px every 60 ms with 2 frames, and kind 1
                        // moves 18 / (3 * 2) = 3 px every 200 ms with 3 frames. A fall adds 6 px
                        // without refreshing the timer, so once the delay has passed it falls on
                        // every frame.
                        if (now - objectTimers[i] >= (kind == 0 ? 60L : 200L)) {
                            if (objects[i][1] == 0) {
                                objects[i][2] += dir == 0 ? 18 / (frames * (kind == 0 ? 4 : 2))
                                        : -(18 / (frames * (kind == 0 ? 4 : 2)));
                                objects[i][6]++;
                                objects[i][6] %= frames;
                                objectTimers[i] = now;
                            } else if (objects[i][1] == 12) {
                                objects[i][3] += 6;
                            }
                        }
                        // Being aligned on both axes counts as arrival, which the top of the loop
                        // handles on the next frame.
                        if (objects[i][2] % 18 == 0 && objects[i][3] % 18 == 0) {
                            objects[i][10] = 1;
                        }
                        break;
                    }
                    case 1:
                        drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 - camY, 262154 + objFrame, screen, directGfx);
                        // Climbs 3 px every 100 ms, six moves per tile.
                        if (now - objectTimers[i] >= 100L) {
                            objects[i][6]++;
                            objects[i][6] %= 3;
                            if (climb == 1) {
                                objects[i][3] -= 3;
                            } else {
                                objects[i][3] += 3;
                            }
                            if (objects[i][3] % 18 == 0) {
                                objects[i][10] = 1;
                            }
                            objectTimers[i] = now;
                        }
                        break;
                    case 2:
                        drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 + 3 - camY,
                                (dir == 0 ? 262150 : 262152) + objFrame, screen, directGfx);
                        // Moves 3 px every 120 ms along the rope.
                        if (now - objectTimers[i] >= 120L) {
                            objectTimers[i] = now;
                            objects[i][6]++;
                            objects[i][6] %= 2;
                            objects[i][2] += dir == 0 ? 3 : -3;
                            if (objects[i][2] % 18 == 0) {
                                objects[i][10] = 1;
                            }
                        }
                        break;
                    case 4:
                        drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 - camY,
                                dir == 0 ? kind == 1 ? 327698 : 262157 : kind == 1 ? 327699 : 262158, screen, directGfx);
                        // The hole has started refilling (timer 0), so the object is being buried.
                        if (tileTimers[objects[i][2] / 18 + objects[i][3] / 18 * 21] == 0L) {
                            objects[i][1] = 6;
                            objectTimers[i] = 0L;
                            break;
                        }
                        // Kind 1 climbs out after 5 s. It first turns round when the tile beside
                        // it in its facing is empty, a rope, or under a brick.
                        if (kind == 1 && now - objectTimers[i] >= 5000L) {
                            tileAt(objects[i][2] + (dir == 0 ? 18 : -18), objects[i][3]);
                            if ((tileUp & 0xf) >= 2 && (tileUp & 0xf) <= 3 || (tileHere & 0xf) == 0 || (tileHere & 0xf) == 4) {
                                if (dir == 0) {
                                    objects[i][4] = 1;
                                } else {
                                    objects[i][4] = 0;
                                }
                            }
                            objects[i][1] = 7;
                            objects[i][6] = 0;
                        }
                        break;
                    case 5:
                        // Appearing animates only on the play screen. Kind 1 has 6 frames and the
                        // others 3, and wrapping back to frame 0 counts as arrival.
                        if (screenId == 3) {
                            if (flashing) {
                                flashing = false;
                            }
                            int count = 6;
                            if (kind == 0) {
                                count = 3;
                            }
                            drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 - camY,
                                    (kind == 1 ? 327686 : 262159) + objFrame, screen, directGfx);
                            if (now - objectTimers[i] >= 120L) {
                                objects[i][6]++;
                                objects[i][6] %= count;
                                objectTimers[i] = now;
                                if (objects[i][6] == 0) {
                                    objects[i][10] = 1;
                                }
                            }
                        }
                        break;
                    case 6:
                        drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 - camY,
                                dir == 0 ? kind == 1 ? 327698 : 262157 : kind == 1 ? 327699 : 262158, screen, directGfx);
                        // objectTimers counts frames here. Four frames after the hole closes the
                        // object is buried, and the timer then holds the burial time.
                        if ((objectTimers[i] += 1L) == 4L) {
                            objects[i][1] = 10;
                            objectTimers[i] = now;
                        }
                        break;
                    case 7:
                        drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 - camY,
                                (dir == 0 ? 327692 : 327695) + animSeq[objFrame], screen, directGfx);
                        // Steps through animSeq, waiting animDelay at each step. Step 4 frees the
                        // hole and moves up a row, step 5 moves into the neighbouring column, and
                        // wrapping back to 0 counts as arrival.
                        if (now - objectTimers[i] >= animDelay[objFrame]) {
                            objectTimers[i] = now;
                            objects[i][6]++;
                            objects[i][6] %= 6;
                            if (objects[i][6] == 4) {
                                tileData[objects[i][2] / 18 + objects[i][3] / 18 * 21] &= 0xff;
                                objects[i][3] -= 18;
                                break;
                            }
                            if (objects[i][6] == 5) {
                                objects[i][2] = (objects[i][2] / 18 + (dir == 0 ? 1 : -1)) * 18;
                                objects[i][3] = objects[i][3] / 18 * 18;
                                break;
                            }
                            if (objects[i][6] == 0) {
                                objects[i][10] = 1;
                            }
                        }
                        break;
                    case 10:
                        // Respawns at the start tile ten seconds after burial and clears the high
                        // byte of the tile it was buried in.
                        if (now - objectTimers[i] >= 10000L) {
                            tileData[objects[i][2] / 18 + objects[i][3] / 18 * 21] &= 0xff;
                            objects[i][2] = objects[i][7];
                            objects[i][3] = objects[i][8];
                            objects[i][1] = 5;
                            objectTimers[i] = now;
                        }
                        break;
                    case 14:
                        // Drawn only while invincible and not in the ghostMode half seconds, so
                        // objects flicker near the end of the effect.
                        if (invincible) {
                            drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 - camY - 4,
                                    kind == 1 ? trapped ? 327701 : 327700 : trapped ? 262165 : 262164, screen, directGfx);
                        }
                        if (trapped && tileTimers[objects[i][2] / 18 + objects[i][3] / 18 * 21] == 0L) {
                            objects[i][1] = 6;
                            objectTimers[i] = 0L;
                        }
                        break;
                    case 17:
                        drawSprite(objects[i][2] + 9 - camX, objects[i][3] + 9 + 3 - camY,
                                (dir == 0 ? 262150 : 262152) + objFrame, screen, directGfx);
                        // Moves 9 px every 240 ms, two moves per tile.
                        if (now - objectTimers[i] >= 240L) {
                            objectTimers[i] = now;
                            objects[i][6]++;
                            objects[i][6] %= 2;
                            objects[i][2] += dir == 0 ? 9 : -9;
                            if (objects[i][2] % 18 == 0) {
                                objects[i][10] = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the collector and sleeps 50 ms on the paint thread; called after large loads and on
     * screen changes.
     */
    public void pauseBriefly() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    public void resetLastCam() {
        lastCamX = -5000;
        lastCamY = -5000;
    }

    /**
     * Called after a hole opens or closes and after a pickup is taken; its body is empty.
     */
    public void onTileChanged(int index) {
    }

    /**
     * Repaints the mini map image: 21 columns by the 15 rows 3 to 17, 2 px per tile, inside a 1 px
     * border. Pickups are drawn first, so a brick, rope or ladder on the same tile covers them,
     * and value 7 pickups get their own colour.
     */
    public void redrawMiniMap() {
        miniMapGfx.setColor(2503011);
        miniMapGfx.fillRect(1, 1, 42, 30);
        miniMapGfx.setColor(0);
        miniMapGfx.drawRect(0, 0, 43, 31);
        for (int i = 17; i >= 3; i--) {
            for (int j = 20; j >= 0; j--) {
                int index = j + i * 21;
                if (pickupData[index] != 0) {
                    if (pickupData[index] == 7) {
                        miniMapGfx.setColor(16410625);
                    } else {
                        miniMapGfx.setColor(2198532);
                    }
                    miniMapGfx.fillRect(1 + j * 2, 1 + (i - 3) * 2, 2, 2);
                }
                if ((tileData[index] & 0xf) >= 2 && (tileData[index] & 0xf) <= 3) {
                    miniMapGfx.setColor(5601194);
                    miniMapGfx.fillRect(1 + j * 2, 1 + (i - 3) * 2, 2, 2);
                } else {
                    switch (tileData[index] & 0xf) {
                        case 4:
                            miniMapGfx.setColor(7171437);
                            miniMapGfx.fillRect(1 + j * 2, 1 + (i - 3) * 2, 2, 2);
                            break;
                        case 5:
                            miniMapGfx.setColor(14000232);
                            miniMapGfx.fillRect(1 + j * 2, 1 + (i - 3) * 2, 2, 2);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Draws the mini map and arrows pointing at objects just off screen.
    public void drawMiniMap(Graphics g) {
        if (miniMapEnabled) {
            g.drawImage(miniMap, 84, 0, 0);
        }
        for (int i = objectCount - 1; i >= 0; i--) {
            if (objects[i][1] != 10) {
                if (miniMapEnabled && !flashing) {
                    g.setColor(16706146);
                    // The marker's column is rounded to the nearest tile by adding half a tile, 9
                    // px.
                    g.fillRect(85 + (objects[i][2] + 9) / 18 * 2, 1 + (objects[i][3] / 18 - 3) * 2, 2, 2);
                }
                if (indicatorsEnabled && !flashing) {
                    int sx = objects[i][2] - camX;
                    int sy = objects[i][3] - camY;
                    // Arrows show for objects that are off screen on one axis but within 32 px of
                    // the view on the other.
                    if ((sx < -32 || sx > 128 || sy < -32 || sy > 128 - overlayHeight)
                            && (sx >= -32 && sx < 128 || sy >= -32 && sy < 128 - overlayHeight)) {
                        g.setColor(16410625);
                        boolean above = false;
                        boolean left = false;
                        int dx;
                        if (objects[i][2] > playerX) {
                            dx = objects[i][2] / 18 - (camTargetX + 128) / 18;
                        } else {
                            dx = camTargetX / 18 - objects[i][2] / 18;
                            left = true;
                        }
                        int dy;
                        if (objects[i][3] > playerY) {
                            dy = objects[i][3] / 18 - (camTargetY + (128 - overlayHeight)) / 18;
                        } else {
                            dy = camTargetY / 18 - objects[i][3] / 18;
                            above = true;
                        }
                        if (sx >= -32 && sx < 128 && dx < 10) {
                            // Closer objects get more bars, each narrower than the last. dy 2
                            // gives (10 - 2) / 2 - 1 = 3, so bars for k from 3 down to 0; dy 8
                            // gives a single bar.
                            for (int k = (10 - dy) / 2 - 1; k >= 0; k--) {
                                if (above) {
                                    g.fillRect(objects[i][2] - camX + k * 2, k * 3, 18 - k * 4, 2);
                                } else {
                                    g.fillRect(objects[i][2] - camX + k * 2, 128 - overlayHeight - 2 - k * 3, 18 - k * 4, 2);
                                }
                            }
                            continue;
                        }
                        if (sy >= -32 && sy < 128 - overlayHeight && dy < 10) {
                            for (int k = (10 - dx) / 2 - 1; k >= 0; k--) {
                                if (left) {
                                    g.fillRect(k * 3, objects[i][3] - camY + k * 2, 2, 18 - k * 4);
                                } else {
                                    g.fillRect(128 - 2 - k * 3, objects[i][3] - camY + k * 2, 2, 18 - k * 4);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (miniMapEnabled) {
            g.setColor(WHITE);
            // The player's marker is drawn last, on top of the others.
            g.fillRect(85 + playerX / 18 * 2, 1 + (playerY / 18 - 3) * 2, 2, 2);
        }
    }

    /**
     * side 0 checks the tile to the right and 1 the tile to the left. With anyPassable true any
     * passable tile (walkable 1 or more) counts. With it false the tile must have something under it
     * (2). The map edge and the bottom row count as no support.
     */
    public boolean hasSupport(int x, int y, int side, boolean anyPassable) {
        int minWalkable = anyPassable ? 1 : 2;
        if (side == 0) {
            if (x < 20 && y < 18 && walkable[x + 1 + y * 21] >= minWalkable) {
                return true;
            }
        } else if (x > 0 && y < 18 && walkable[x - 1 + y * 21] >= minWalkable) {
            return true;
        }
        return false;
    }

    // Low nibble of a tile is its type, high nibble its dig timer state (15 = intact).
    public void tileAt(int x, int y) {
        int col = x / 18;
        int row = y / 18;
        tileRight = 243;
        if (col < 20) {
            tileRight = tileData[col + 1 + row * 21];
        }
        tileLeft = 243;
        if (col > 0) {
            tileLeft = tileData[col - 1 + row * 21];
        }
        tileHere = tileData[col + row * 21];
        tileUp = 243;
        if (row > 0) {
            tileUp = tileData[col + (row - 1) * 21];
        }
        tileDown = 243;
        if (row < 18) {
            tileDown = tileData[col + (row + 1) * 21];
        }
    }

    /**
     * One frame of the play-related screens 3, 6, 7, 8 and 10. It sizes the overlay, shifts timers
     * after a pause and moves the camera. It then either draws the pause menu, a dialog or a
     * life-lost box, or runs a play frame: background, hidden pickups, objects, player, hole
     * timers, HUD and mini map, pickup collection, and the bonus, invincibility and level timers.
     */
    public void updateGame() {
        // The bar is hidden during plain play and shown under the pause menu or a dialog.
        if (screenId == 3 && returnToPause || openDialog) {
            if (pauseMenu != 1 && !openDialog) {
                overlayHeight = 0;
            } else {
                overlayHeight = lineHeight + 4;
            }
        }
        long now = System.currentTimeMillis();
        // After a pause every stored timestamp is pushed forward by the time spent paused. The
        // level timer, the invincibility timer, holes and object waits then resume where they
        // stopped; a refilling hole's timer stays at its 0 mark. pauseStart is refreshed on every
        // unpaused frame in paint, so it holds the moment the pause began.
        if (resumeAdjust) {
            resumeAdjust = false;
            long dt = now - pauseStart;
            timerEnd += dt;
            lastActionTick += dt;
            invincibleStart += dt;
            animTick += dt;
            int cell = 0;
            for (int i = 18; i >= 0; i--) {
                for (int j = 20; j >= 0; j--) {
                    if (tileTimers[cell] != 0L) {
                        tileTimers[cell] += dt;
                    }
                    cell++;
                }
            }
            for (int i = 0; i < objectCount; i++) {
                // A burying object (state 6) uses its timer as a frame count, so that timer is not
                // shifted.
                if (objects[i][1] != 6 && objectTimers[i] != 0L) {
                    objectTimers[i] += dt;
                }
            }
            pauseStart = now;
        }
        if (screenId == 3 && pauseMenu == 0) {
            boolean canScroll = false;
            // For 150 ms after a turn the camera holds still.
            if (now - lastTurnTick > 150L) {
                canScroll = true;
            }
            // Keeps the player 64 px from the left edge, one tile further ahead when facing right,
            // clamped to 0..250. Example: playerX 180 facing right gives 134.
            camTargetX = Math.min(250, Math.max(0, playerX - 64 + (direction == 0 ? 18 : 0)));
            // Within one step of the target the camera snaps there; otherwise it moves scrollSpeed
            // toward it.
            if (camX - camTargetX < scrollSpeed && camX - camTargetX > -scrollSpeed && canScroll) {
                camX = camTargetX;
            } else if (camX < camTargetX && canScroll) {
                camX += scrollSpeed;
            } else if (camX > camTargetX && canScroll) {
                camX -= scrollSpeed;
            }
            // Vertically the player is kept in the middle of the playfield, following the fall or
            // climb offset so the view moves smoothly; 342 = 19 * 18 is the map height. Example
            // with no bar: playerY 200 gives 200 - 64 = 136, inside 0..214.
            if (playState == 0 && fallOffset > 0 || playState == 1 && step == 2 && climbOffset != 0) {
                camTargetY = Math.min(342 - (128 - overlayHeight), Math.max(0,
                        playerY - (128 - overlayHeight >> 1) + (playState == 0 ? fallOffset : climbOffset)));
            } else if (playState == 1 && step == 1 && climbOffset != 0) {
                camTargetY = Math.min(342 - (128 - overlayHeight), Math.max(0,
                        playerY - (128 - overlayHeight >> 1) - climbOffset));
            } else {
                camTargetY = Math.min(342 - (128 - overlayHeight), Math.max(0, playerY - (128 - overlayHeight >> 1)));
            }
            camY = camTargetY;
            // The player appears only once the camera has reached its target, and later scrolling
            // is slower.
            if (playState == 16 && camX == camTargetX && camY == camTargetY) {
                scrollSpeed = 7;
                scrollSpeedY = 7;
                playState = 5;
                frame = 0;
            }
        }
        if (pauseMenu == 1) {
            drawPauseMenu();
            // Coming back from another screen, the pause menu gets its soft keys. returnToPause is
            // then cleared, unless a hide happened, in which case it survives one more frame.
            if (returnToPause) {
                setSoftKeys(getString(76), getString(78));
                clearStatus = false;
            }
            if (!resumeFlag) {
                returnToPause = false;
            }
            resumeFlag = false;
        } else if (openDialog) {
            // Dialog boxes: screen 7 shows the level intro, 10 the final score, and the others the
            // next level's hint.
            if (screenId == 7) {
                showLevelIntro();
            } else if (screenId == 10) {
                String unit;
                if (score < 1) {
                    unit = getString(40).toString();
                } else {
                    unit = getString(41).toString();
                }
                if (menuDirty) {
                    drawMessageBox(2, getString(36).toString(), getString(37).toString() + " @ "
                            + getString(39).toString() + score + " " + unit, false);
                }
            } else {
                showLevelHint();
            }
        } else if (screenId != 3 && screenId != 7 && screenId != 8 && screenId != 10) {
            // Screen 6 shows the lost-life box, or the final score when no lives remain.
            if (screenId == 6) {
                timedLevel = false;
                if (menuDirty) {
                    if (lives > 0) {
                        drawMessageBox(2, null, getString(34).toString(), false);
                    } else {
                        String unit;
                        if (score < 1) {
                            unit = getString(40).toString();
                        } else {
                            unit = getString(41).toString();
                        }
                        drawMessageBox(2, getString(43).toString(), getString(39).toString() + score + " " + unit, false);
                    }
                }
            }
        } else {
            // Play frame. A pending dialog opens here and is drawn from the next frame on, over
            // this frame's scene.
            if (returnToPause) {
                pauseMenu = 1;
            }
            if (dialogPending) {
                openDialog = true;
                if (!resumeFlag) {
                    dialogPending = false;
                }
                resumeFlag = false;
                setSoftKeys(getString(76), getString(78));
                clearStatus = false;
                overlayHeight = 0;
            }
            drawBackground();
            lastCamX = camX;
            lastCamY = camTargetY;
            // Pickups under non-empty tiles show in a hole (timer not 15) or while the bonus is
            // on; only the visible tiles are scanned.
            if (bonusActive || timedTiles > 0) {
                int minX = Math.max(0, camX / 18);
                int maxX = Math.min(20, (camX + 128 + 18) / 18);
                int minY = Math.max(3, camY / 18);
                for (int row = Math.min(17, (camY + (128 - overlayHeight) + 18) / 18); row >= minY; row--) {
                    int rowStart = row * 21;
                    for (int col = maxX; col >= minX; col--) {
                        int index = col + rowStart;
                        if (pickupData[index] != 0 && (tileData[index] & 0xf) != 0
                                && ((tileData[index] & 0xf0) != 240 || bonusActive)) {
                            drawSprite(col * 18 - camX + 9, row * 18 - camY + 9, pickupSprites[pickupData[index]],
                                    screen, directGfx);
                        }
                    }
                }
            }
            // Level passed: the scene stays frozen behind the dialog.
            if (screenId == 8) {
                return;
            }
            // Once every counted pickup is taken and the player is between frames, the leaving
            // animation starts.
            if (coinsLeft == 0 && frame == 0) {
                playState = 8;
                frame = 5;
            }
            updateObjects();
            updatePlayer();
            // Level won. A timed level adds 100 points per full second left, so 23.4 s left gives
            // 2300.
            if (winFlag) {
                if (soundEnabled) {
                    playSound(2, 0, soundOn, 1);
                }
                if (timedLevel) {
                    timedLevel = false;
                    timeBonus = 0;
                    if (timerEnd - now > 1000L) {
                        timeBonus = (int) (100L * ((timerEnd - now) / 1000L));
                    }
                    score += timeBonus;
                }
                winFlag = false;
                advanceLevel(true);
                return;
            }
            // Dug holes count down, stay open for ten seconds, then fill back in.
            if (timedTiles > 0 && (playState != 15 || now - animTick > 1000L)) {
                for (int row = 18; row >= 3; row--) {
                    int rowStart = row * 21;
                    for (int col = 20; col >= 0; col--) {
                        int index = col + rowStart;
                        int timerState = tileData[index] >> 4 & 0xf;
                        // A hole's timer nibble runs from 5 down to 0 while it opens, one step per
                        // frame. At 0 it waits 10 s from the dig time, then tileTimers becomes 0
                        // and the nibble 1, and the nibble runs up to 5, where the tile becomes
                        // intact (15) and unwalkable again.
                        if (timerState != 15 && timerState != 0) {
                            int x = col * 18 - camX + 9;
                            int y = row * 18 - camY + 9;
                            int shown;
                            if (tileTimers[index] == 0L) {
                                shown = timerState;
                                timerState++;
                            } else {
                                shown = timerState;
                                timerState = shown - 1;
                            }
                            // The hole sprite frame drops by one for every two timer states.
                            drawSprite(x, y, 196613 - shown / 2, screen, directGfx);
                            if (timerState == 5) {
                                tileData[index] |= 0xf0;
                                walkable[index] = 0;
                                timedTiles--;
                                onTileChanged(index);
                            } else {
                                tileData[index] &= 0xff0f;
                                tileData[index] |= timerState << 4;
                            }
                        } else if (timerState == 0 && now - tileTimers[index] >= 10000L) {
                            // A player standing in a hole as it starts to refill is buried. The
                            // hole refills when this check runs again, which while buried happens
                            // after 1 s.
                            if (playState != 15 && col == playerX / 18 && row == (playerY + fallOffset) / 18) {
                                playState = 15;
                                frame = 0;
                                animTick = now;
                            } else {
                                tileTimers[index] = 0L;
                                tileData[index] &= 0xff0f;
                                tileData[index] |= 0x10;
                            }
                        }
                    }
                }
            }
            drawHud(screen);
            drawMiniMap(screen);
            // Caught: no pickups or timers are handled this frame.
            if (playState == 6) {
                return;
            }
            // A pickup is taken when the player is aligned on its tile.
            if (playerX % 18 == 0 && pickupData[playerX / 18 + playerY / 18 * 21] != 0) {
                int soundIndex = 1;
                switch (pickupData[playerX / 18 + playerY / 18 * 21]) {
                    case 1:
                        score += 50;
                        break;
                    case 2:
                        score += 75;
                        break;
                    case 3:
                        score += 100;
                        break;
                    case 4:
                        bonusActive = true;
                        bonusStart = now;
                        break;
                    case 5:
                        invincible = true;
                        invincibleStart = now;
                        break;
                    case 6:
                        lives++;
                        break;
                    case 7:
                        coinsLeft--;
                        score += 50;
                        break;
                    default:
                        break;
                }
                pickupData[playerX / 18 + playerY / 18 * 21] = 0;
                redrawMiniMap();
                if (soundEnabled) {
                    playSound(soundIndex, 0, soundOn, 1);
                }
                onTileChanged(playerX / 18 + playerY / 18 * 21);
                hudDirty = true;
            }
            // The bonus reveal stays steady for 4 s and then blinks every half second until 7 s.
            // Example: at 4.3 s, 300 < 500, so the pickups are hidden.
            if ((blink || bonusActive) && now - bonusStart > 4000L) {
                if ((now - bonusStart) % 1000L < 500L) {
                    blink = true;
                    bonusActive = false;
                } else {
                    blink = false;
                    bonusActive = true;
                }
                if (now - bonusStart > 7000L) {
                    bonusActive = false;
                    blink = false;
                }
            }
            // Invincibility lasts 10 s, then alternates with ghostMode every half second, with the
            // markers hidden, until 13 s.
            if ((invincible || ghostMode) && now - invincibleStart > 10000L) {
                if ((now - invincibleStart) % 1000L < 500L) {
                    ghostMode = true;
                    invincible = false;
                    flashing = true;
                } else {
                    ghostMode = false;
                    invincible = true;
                }
                if (now - invincibleStart > 13000L) {
                    flashing = false;
                    invincible = false;
                    ghostMode = false;
                }
            }
            // Time ran out on a timed level.
            if (timedLevel && timerEnd - now <= 0L) {
                timedLevel = false;
                setScreen(11);
                setSoftKeys(null, getString(78));
                clearStatus = false;
            }
        }
    }

    /**
     * On a timed level, draws a time bar that is 58 px for the full 60 s, so 30 s left gives 29
     * px. Otherwise draws the cached panel, rebuilding it first when hudDirty is set: a row of
     * labels and, under them, the level, lives and score, with the score kept inside the 84 px
     * panel.
     */
    public void drawHud(Graphics g) {
        if (timedLevel) {
            drawSprite(9, 9, 131076, g, directGfx);
            g.setColor(0);
            g.fillRoundRect(20, 5, 60, 8, 4, 4);
            g.setColor(49152);
            g.fillRoundRect(21, 6, (int) (Math.max(0L, timerEnd - System.currentTimeMillis()) * 58L / 60000L), 6, 4, 4);
        } else {
            if (hudDirty) {
                hudDirty = false;
                panelGfx.setColor(2503011);
                panelGfx.fillRect(0, 0, 84, titleHeight + 1);
                panelGfx.setColor(5601194);
                panelGfx.fillRect(0, titleHeight + 1, 84, titleHeight + 1);
                String labels = getString(72).toString() + " " + getString(73).toString() + " " + getString(75).toString();
                panelGfx.setFont(titleFont);
                drawText(panelGfx, labels, 2, 1, Graphics.TOP | Graphics.LEFT, WHITE);
                int x = 2;
                drawText(panelGfx, "" + (levelNumber + 1), x, 1 + titleHeight, Graphics.TOP | Graphics.LEFT, WHITE);
                x += titleFont.stringWidth(getString(72).toString() + " ");
                drawText(panelGfx, "" + lives, x, 1 + titleHeight, Graphics.TOP | Graphics.LEFT, WHITE);
                int scoreX = Math.min(x + titleFont.stringWidth(getString(73).toString() + " "),
                        85 - titleFont.stringWidth("" + score) + 2);
                drawText(panelGfx, "" + score, scoreX, 1 + titleHeight, Graphics.TOP | Graphics.LEFT, WHITE);
            }
            g.drawImage(panelImage, 0, 0, 0);
        }
    }

    /**
     * Message box after a passed level, titled with the next level's number and its code, with the
     * level message as text.
     */
    public void showLevelHint() {
        if (menuDirty) {
            codeLevel = levelNumber + 1;
            // levelNumber is 0-based and still names the level just finished, so +2 is the 1-based
            // number of the next level. codeLevel selects that level's code.
            drawMessageBox(2, getString(16).toString() + " " + (levelNumber + 2) + " - ",
                    getString(59 + messageSet).toString(), true);
        }
    }

    /**
     * Box shown before a level. The first level has no code; later levels show their own code.
     */
    public void showLevelIntro() {
        if (menuDirty) {
            if (levelNumber == 0) {
                drawMessageBox(2, getString(17).toString() + " " + (levelNumber + 1),
                        getString(59 + messageSet).toString(), false);
            } else {
                codeLevel = levelNumber;
                drawMessageBox(2, getString(16).toString() + " " + (levelNumber + 1) + " - ",
                        getString(59 + messageSet).toString(), true);
            }
        }
    }

    /**
     * Parses the three typed characters as hex and looks the value up in levelCodes by its low 12
     * bits. A match sets levelNumber, but levels whose 1-based number is a multiple of 10, the
     * timed ones, cannot be entered this way and return false. Unparsable input, such as a "_"
     * left in, gives code 0. Example: "0A3" is 163.
     */
    public boolean checkCode() {
        int code = 0;
        try {
            code = Integer.parseInt(codeChars[0] + codeChars[1] + codeChars[2], 16);
        } catch (NumberFormatException e) {
        }
        for (int h = 0; h < 100; h++) {
            if ((code & 0xfff) == (levelCodes[h] & 0xfff)) {
                levelNumber = h;
                if ((levelNumber + 1) % 10 == 0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This frame's key index: the last pressed key until resetInput clears it, otherwise 34 for
     * none.
     */
    public int readKey() {
        if (lastKeyCode != 0) {
            return mapKeyCode(lastKeyCode);
        }
        return 34;
    }

    /**
     * Multi-tap input. Each press of a key moves charIndex through that key's letters, and at
     * digitIndex gives the digit itself; for key 2 that is A, B, C, then 2. The character goes
     * into codeChars[codeIndex] and stays pending for 1 s or until another key is pressed.
     */
    public void typeChar(char base, int charIndex, char digit, int digitIndex) {
        this.charIndex = charIndex;
        char[] cs = new char[1];
        if (this.charIndex == digitIndex) {
            cs[0] = digit;
        } else {
            cs[0] = (char) (base + charIndex);
        }
        // Only 0 to 9 and A to F later parse as hex; other letters make checkCode fail.
        codeChars[codeIndex] = new String(cs);
        charTime = System.currentTimeMillis();
        charPending = true;
        codeError = false;
        resetInput();
        lastAction = action;
        redraw = true;
        charTyped = true;
    }

    public void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
        menuDirty = true;
    }

    /**
     * Also clears redraw, so the next draw is a full layout.
     */
    public void setMenu(int menuId) {
        this.menuId = menuId;
        menuDirty = true;
        redraw = false;
    }

    /**
     * Switches screen. Entering a dialog screen (7, 8 or 10) from any other screen queues the
     * dialog for the play frame; leaving a dialog screen closes it; leaving play collects garbage.
     * Input is cleared so that the key causing the switch does not act on the new screen.
     */
    public void setScreen(int id) {
        if (screenId != 7 && screenId != 8 && screenId != 10) {
            if (id == 7 || id == 8 || id == 10) {
                dialogPending = true;
            }
        } else {
            openDialog = false;
        }
        if (screenId == 3) {
            pauseBriefly();
        }
        screenId = id;
        menuDirty = true;
        resumeFlag = false;
        resetInput();
    }

    /**
     * Handles keys on the play screen. With the pause menu open, up and down cycle its four items:
     * confirming item 0 resumes with the timers shifted, item 1 opens help, item 2 the settings,
     * and item 3 or the left soft key returns to the main menu. In play, moves start only on tile
     * boundaries between steps, and each step, climb or ladder descent costs one point of score.
     */
    public void handleGameInput() {
        long now = System.currentTimeMillis();
        if (pauseMenu != 0) {
            // Confirm (27, 5 or 33) on item 0 skips both blocks below and resumes play.
            if (action != 27 && action != 5 && action != 33 || menuIndex != 0) {
                // The left soft key, or confirm on item 3, skips this block and quits to the main
                // menu.
                if (action != 32 && (action != 27 && action != 5 && action != 33 || menuIndex != 3)) {
                    if ((justPressed & 8) != 0) {
                        setMenuIndex((menuIndex + 1) % 4);
                        resetInput();
                    } else if ((justPressed & 4) != 0) {
                        setMenuIndex((menuIndex - 1 + 4) % 4);
                        resetInput();
                    } else if (action != 33 && action != 27 && action != 5) {
                        // Bit 0x80 closes the pause menu without the timer shift that item 0
                        // applies.
                        if ((pressedNow & 0x80) != 0) {
                            pauseMenu = 0;
                            pauseBriefly();
                            overlayHeight = 0;
                            setSoftKeys(null, null);
                            resetInput();
                        }
                    } else {
                        switch (menuIndex) {
                            case 1:
                                fromGame = true;
                                setMenuIndex(0);
                                setScreen(2);
                                setMenu(2);
                                break;
                            case 2:
                                fromGame = true;
                                setMenuIndex(0);
                                setScreen(2);
                                setMenu(3);
                                setSoftKeys(null, getString(78));
                                break;
                            default:
                                break;
                        }
                        resetInput();
                    }
                    return;
                }
                setScreen(2);
                fromGame = false;
                setSoftKeys(getString(84), getString(78));
                setMenu(0);
                setMenuIndex(0);
                pauseMenu = 0;
                pauseBriefly();
                resetInput();
                return;
            }
            pauseBriefly();
            pauseMenu = 0;
            resumeAdjust = true;
            overlayHeight = 0;
            setSoftKeys(null, null);
            resetInput();
            return;
        }
        // A key is acting, the player is aligned on a tile, is not part way through a step or
        // climb, and is not digging; resting counts as idle.
        if (action != 34 && playerY % 18 == 0 && playerX % 18 == 0 && (!moving && step == 0 || playState == 9)
                && playState != 3) {
            if (playState == 9) {
                playState = 0;
                frame = 0;
                climbOffset = 0;
                step = 0;
                lastTurnTick = 0L;
                lastActionTick = now;
            }
            if (pressedNow != 0 && ((pressedNow & 1) != 0 || (pressedNow & 2) != 0 || (pressedNow & 4) != 0
                    || (pressedNow & 8) != 0)) {
                tileAt(playerX, playerY);
            }
            // Left walks if already facing left, at least 500 ms after the last turn, toward an
            // open tile (empty, rope, ladder or hole); otherwise the player turns to face left.
            // Walking off a ladder switches to state 0, and on a rope the player moves along it.
            if ((pressedNow & 1) != 0) {
                lastActionTick = now;
                if (!falling && direction == 1 && now - lastTurnTick > 500L
                        && ((tileLeft & 0xf) > 3 || (tileLeft & 0xf) == 0 || (tileLeft & 0xf0) != 240)) {
                    if (playState == 0) {
                        moving = true;
                    } else if (playState == 1) {
                        buildRoutes();
                        playState = 0;
                        fallOffset = 0;
                        frame = 0;
                        climbOffset = 0;
                        moving = true;
                    } else if (playState == 2) {
                        moving = true;
                    }
                    if (moving && score > 0) {
                        score--;
                        hudDirty = true;
                    }
                } else if (direction == 0) {
                    direction = 1;
                    if (!falling) {
                        lastTurnTick = now;
                    }
                }
            } else if ((pressedNow & 2) != 0) {
                if (playState == 9) {
                    playState = 0;
                    frame = 0;
                    climbOffset = 0;
                    lastTurnTick = 0L;
                }
                lastActionTick = now;
                if (!falling && direction == 0 && now - lastTurnTick > 500L
                        && ((tileRight & 0xf) > 3 || (tileRight & 0xf) == 0 || (tileRight & 0xf0) != 240)) {
                    if (playState == 0) {
                        moving = true;
                    } else if (playState == 1) {
                        buildRoutes();
                        playState = 0;
                        fallOffset = 0;
                        climbOffset = 0;
                        frame = 0;
                        moving = true;
                    } else if (playState == 2) {
                        moving = true;
                    }
                    if (moving && score > 0) {
                        score--;
                        hudDirty = true;
                    }
                } else if (direction == 1) {
                    direction = 0;
                    if (!falling) {
                        lastTurnTick = now;
                    }
                }
            } else if ((pressedNow & 4) != 0 && !falling) {
                lastActionTick = now;
                if ((tileHere & 0xf) == 5 && ((tileUp & 0xf) == 0 || (tileUp & 0xf) > 3)) {
                    playState = 1;
                    step = 1;
                    if (score > 0) {
                        score--;
                        hudDirty = true;
                    }
                }
            } else if ((pressedNow & 8) != 0) {
                lastActionTick = now;
                if (playState == 2 || playState == 1 || playState == 0 && !falling) {
                    if ((tileDown & 0xf) != 0 && (tileDown & 0xf0) == 240 && (tileDown & 0xf) != 4
                            || (tileDown & 0xff00) == 65280) {
                        if ((tileDown & 0xf) == 5) {
                            playState = 1;
                            frame = 0;
                            step = 2;
                            if (score > 0) {
                                score--;
                                hudDirty = true;
                            }
                        }
                    } else {
                        playState = 0;
                        climbOffset = 0;
                        frame = 0;
                        fallOffset = 6;
                        resetInput();
                    }
                }
            } else if (action != 27 && action != 5) {
                resetInput();
            } else {
                lastActionTick = now;
                if ((playState == 9 || playState == 0 || playState == 1) && !falling) {
                    playState = 3;
                    animTick = now;
                    frame = 0;
                    digCount = 0;
                }
                resetInput();
            }
        }
        // A soft key opens the pause menu.
        if (action == 33 || action == 32) {
            pauseMenu = 1;
            setSoftKeys(getString(76), getString(78));
            clearStatus = false;
            menuDirty = true;
            resetInput();
        }
    }

    /**
     * Handles keys on every screen except play, by screenId: the title, the menus including code
     * entry, settings and the help pages, and the message box screens.
     */
    public void handleMenuInput() {
        long now = System.currentTimeMillis();
        switch (screenId) {
            case 1:
            case 13:
                // The title can be skipped 500 ms after it starts, since menuTimeout is the start
                // time plus 5000. Setting screenState to 0 lets runIntro, already past 100, open
                // the main menu on the next frame.
                if (action != 27 && action != 5 || now <= menuTimeout - 5000L + 500L) {
                    break;
                }
                menuTimeout = 1L;
                stopSound(0);
                unloadSoundBank(false);
                loadSoundBank(0);
                pauseBriefly();
                releaseImageSlot(1);
                screenState = 0;
                break;
            case 2:
                if (menuId == 1) {
                    // A pending character is committed 1 s after it was typed and the cursor moves
                    // on, stopping at the third place.
                    if (charPending && now - charTime > 1000L) {
                        lastAction = 34;
                        charPending = false;
                        codeIndex++;
                        if (codeIndex > 2) {
                            codeIndex = 2;
                        }
                        charIndex = -1;
                        redraw = true;
                        return;
                    }
                    // Pressing a different digit key also commits the pending character.
                    if (charPending && action <= 9 && action != lastAction) {
                        charPending = false;
                        codeIndex++;
                        if (codeIndex > 2) {
                            codeIndex = 2;
                        }
                        charIndex = -1;
                        redraw = true;
                    }
                    charTyped = false;
                    // Digit keys type multi-tap characters. Keys 2 to 6 start at 'A' + (key - 2) *
                    // 3, so key 4 gives G, H, I, then 4.
                    switch (action) {
                        case 0:
                            typeChar('0', 1, '0', 1);
                            break;
                        case 1:
                            typeChar('0', 1, '1', 1);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            charIndex++;
                            charIndex %= 4;
                            typeChar((char) (65 + (action - 2) * 3), charIndex, (char) (48 + action), 3);
                            break;
                        case 7:
                            charIndex++;
                            charIndex %= 5;
                            typeChar('P', charIndex, '7', 4);
                            break;
                        case 8:
                            charIndex++;
                            charIndex %= 4;
                            typeChar('T', charIndex, '8', 3);
                            break;
                        case 9:
                            charIndex++;
                            charIndex %= 5;
                            typeChar('W', charIndex, '9', 4);
                            break;
                        case 32:
                            setMenuIndex(0);
                            setSoftKeys(getString(84), getString(78));
                            setMenu(0);
                            resetInput();
                            break;
                        case 33:
                            // The right soft key checks the code: a valid one starts that level,
                            // and an invalid one shows the error.
                            if (checkCode()) {
                                startGame();
                                setScreen(7);
                            } else {
                                codeError = true;
                            }
                            resetInput();
                            menuDirty = true;
                            break;
                        default:
                            // Left and right move the cursor; bit 0x80 or the left soft key leaves
                            // code entry.
                            if ((justPressed & 1) != 0) {
                                charPending = false;
                                codeIndex--;
                                if (codeIndex < 0) {
                                    codeIndex = 0;
                                }
                                charIndex = -1;
                                redraw = true;
                            } else if ((justPressed & 2) != 0) {
                                charPending = false;
                                codeIndex++;
                                if (codeIndex > 2) {
                                    codeIndex = 2;
                                }
                                charIndex = -1;
                                redraw = true;
                            } else if ((justPressed & 0x80) != 0 || action == 32) {
                                setMenuIndex(0);
                                setSoftKeys(getString(84), getString(78));
                                setMenu(0);
                                resetInput();
                            }
                            return;
                    }
                    break;
                }
                switch (action) {
                    // Left and right on the settings menu switch the selected item between its two
                    // strings.
                    case 20:
                    case 21:
                        if (menuId == 3) {
                            switch (menuIndex) {
                                case 0:
                                    if (menuItems[menuId][menuIndex] == 45) {
                                        menuItems[menuId][menuIndex] = 46;
                                        break;
                                    }
                                    menuItems[menuId][menuIndex] = 45;
                                    break;
                                case 1:
                                    if (menuItems[menuId][menuIndex] == 47) {
                                        menuItems[menuId][menuIndex] = 48;
                                        break;
                                    }
                                    menuItems[menuId][menuIndex] = 47;
                                    break;
                                case 2:
                                    if (menuItems[menuId][menuIndex] == 49) {
                                        menuItems[menuId][menuIndex] = 50;
                                        break;
                                    }
                                    menuItems[menuId][menuIndex] = 49;
                                    break;
                                default:
                                    break;
                            }
                            menuDirty = true;
                            resetInput();
                            return;
                        }
                        break;
                    case 32:
                        switch (menuId) {
                            // The left soft key on the main menu ends the program.
                            case 0:
                                screenId = -1;
                                midlet.state = 0;
                                return;
                            case 2:
                            case 4:
                                // On a text page the left soft key pages back, or leaves when the
                                // first page is shown.
                                if (firstVisible > 0) {
                                    scrollY -= scrollStep * (lineHeight + 1);
                                    redraw = true;
                                    return;
                                }
                                if (fromGame) {
                                    setScreen(3);
                                    setMenuIndex(0);
                                    menuDirty = true;
                                    resetInput();
                                    pauseMenu = 0;
                                    returnToPause = true;
                                    resumeAdjust = true;
                                    break;
                                }
                                setMenuIndex(0);
                                setSoftKeys(getString(84), getString(78));
                                setMenu(0);
                                resetInput();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 33:
                        switch (menuId) {
                            case 2:
                            case 4:
                                // On a text page the right soft key pages forward when more lines
                                // follow; otherwise it leaves, returning to play when the page was
                                // opened from there.
                                if (visibleCount != lineCount && firstVisible != -1) {
                                    if (firstVisible != 0 && firstVisible + visibleCount >= lineCount) {
                                        if (firstVisible + visibleCount >= lineCount) {
                                            if (fromGame) {
                                                setScreen(3);
                                                setMenuIndex(0);
                                                menuDirty = true;
                                                resetInput();
                                                pauseMenu = 0;
                                                returnToPause = true;
                                                resumeAdjust = true;
                                            } else {
                                                setMenuIndex(0);
                                                setSoftKeys(getString(84), getString(78));
                                                setMenu(0);
                                                resetInput();
                                            }
                                        }
                                    } else {
                                        scrollY += visibleCount * (lineHeight + 1);
                                        scrollStep = visibleCount;
                                        redraw = true;
                                    }
                                } else if (fromGame) {
                                    setScreen(3);
                                    setMenuIndex(0);
                                    menuDirty = true;
                                    resetInput();
                                    pauseMenu = 0;
                                    returnToPause = true;
                                    resumeAdjust = true;
                                } else {
                                    setMenuIndex(0);
                                    setSoftKeys(getString(84), getString(78));
                                    setMenu(0);
                                    resetInput();
                                }
                                return;
                            case 3:
                                if (fromGame) {
                                    // Settings are saved when the page is left.
                                    saveSettings();
                                    setScreen(3);
                                    setMenuIndex(0);
                                    menuDirty = true;
                                    resetInput();
                                    pauseMenu = 0;
                                    returnToPause = true;
                                    resumeAdjust = true;
                                    return;
                                }
                                saveSettings();
                                setMenuIndex(0);
                                setSoftKeys(getString(84), getString(78));
                                setMenu(0);
                                resetInput();
                                return;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Up and down cycle through the items, wrapping at both ends.
                if ((justPressed & 4) != 0) {
                    setMenuIndex(menuIndex - 1);
                    if (menuIndex == -1) {
                        setMenuIndex(menuItems[menuId].length - 1);
                    }
                }
                if ((justPressed & 8) != 0) {
                    setMenuIndex(menuIndex + 1);
                    if (menuIndex > menuItems[menuId].length - 1) {
                        setMenuIndex(0);
                    }
                }
                if (action == 27 || action == 5 || action == 33) {
                    switch (menuId) {
                        case 0:
                            // Main menu items: 0 new game, 1 code entry, 2 and 4 text pages, 3
                            // settings, 5 exit.
                            switch (menuIndex) {
                                case 0:
                                    levelNumber = 0;
                                    startGame();
                                    setScreen(7);
                                    setMenuIndex(0);
                                    resetInput();
                                    break;
                                case 1:
                                    codeIndex = 0;
                                    codeError = false;
                                    setSoftKeys(getString(56), getString(78));
                                    setMenu(1);
                                    lastAction = 34;
                                    charPending = false;
                                    if (savedCode == -1) {
                                        codeChars[0] = "_";
                                        codeChars[1] = "_";
                                        codeChars[2] = "_";
                                    } else {
                                        // OR-ing 0x1000 keeps leading zeros: saved code 0x0A3
                                        // gives "10a3", and substring(1) gives "0a3".
                                        String s = Integer.toHexString(savedCode & 0xfff | 0x1000).substring(1);
                                        codeChars[0] = s.substring(0, 1);
                                        codeChars[1] = s.substring(1, 2);
                                        codeChars[2] = s.substring(2, 3);
                                    }
                                    setMenuIndex(0);
                                    resetInput();
                                    break;
                                case 2:
                                    setMenu(2);
                                    setMenuIndex(0);
                                    resetInput();
                                    break;
                                case 3:
                                    setSoftKeys(null, getString(78));
                                    setMenu(3);
                                    setMenuIndex(0);
                                    resetInput();
                                    break;
                                case 4:
                                    setSoftKeys(getString(81), getString(82));
                                    setMenu(4);
                                    setMenuIndex(0);
                                    resetInput();
                                    break;
                                case 5:
                                    screenId = -1;
                                    midlet.state = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Bit 0x80 ends the program from the main menu; elsewhere it goes back, to play
                // when the menu was opened from there and to the main menu otherwise.
                if ((pressedNow & 0x80) != 0) {
                    if (menuId == 0) {
                        screenId = -1;
                        midlet.state = 0;
                    } else {
                        if (fromGame) {
                            setScreen(3);
                            setMenuIndex(0);
                            overlayHeight = 0;
                            setSoftKeys(null, null);
                            resetInput();
                            pauseMenu = 0;
                            returnToPause = true;
                            resumeAdjust = true;
                            clearStatus = false;
                            return;
                        }
                        setSoftKeys(getString(84), getString(78));
                        setMenu(0);
                        setMenuIndex(0);
                    }
                    resetInput();
                }
                break;
            case 4:
            case 5:
                if (action == 32) {
                    setMenuIndex(0);
                    setSoftKeys(getString(84), getString(78));
                    setMenu(0);
                    resetInput();
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // The left soft key on a box screen returns to the main menu, except on the
                // time-up screen.
                if (action == 32 && screenId != 11) {
                    setScreen(2);
                    fromGame = false;
                    setMenuIndex(0);
                    setMenu(0);
                    setSoftKeys(getString(84), getString(78));
                }
                if (action == 33 || action == 27 || action == 5) {
                    switch (screenId) {
                        case 6:
                            // Game over: score and lives are reset, and levelNumber is lowered so
                            // that advanceLevel reloads the same level.
                            if (lives <= 0) {
                                score = 0;
                                levelNumber--;
                                lives = 5;
                                advanceLevel(false);
                                hudDirty = true;
                                break;
                            }
                            // Lost life: the level restarts in place.
                            resetLevelState();
                            break;
                        case 8:
                        case 9:
                            hudDirty = true;
                            advanceLevel(false);
                            break;
                        case 10:
                            startGame();
                            levelNumber = -1;
                            advanceLevel(false);
                            break;
                        case 11:
                        case 12:
                            // Level index 99 is the last one, and finishing it shows the
                            // completion screen, with the player out of play (state 16) even when
                            // time ran out or a hole buried him.
                            if (levelNumber == 99) {
                                playState = 16;
                                setScreen(10);
                            } else {
                                hudDirty = true;
                                advanceLevel(false);
                                setScreen(7);
                            }
                            resetInput();
                            return;
                        default:
                            break;
                    }
                    setScreen(3);
                    overlayHeight = 0;
                    setSoftKeys(null, null);
                }
                resetInput();
                break;
            case 14:
                if (action == 32) {
                    screenId = -1;
                    midlet.state = 0;
                }
                return;
            default:
                break;
        }
    }

    public void advanceLevel(boolean completed) {
        resetInput();
        frame = 0;
        scrollSpeed = 10;
        scrollSpeedY = 10;
        direction = 0;
        playState = 16;
        moving = false;
        screenState = 100;
        pending = false;
        resetLastCam();
        if (completed) {
            if (levelNumber < 100) {
                messageSet = (levelNumber + 1) % 13;
                if (levelNumber != 0 && (levelNumber + 2) % 10 == 0) {
                    setScreen(9);
                    if (levelNumber + 2 < 100) {
                        savedCode = levelCodes[levelNumber + 2];
                    }
                    saveSettings();
                    setSoftKeys(getString(76), getString(78));
                    clearStatus = false;
                    timedLevel = true;
                } else {
                    if ((levelNumber + 1) % 10 == 0) {
                        setScreen(12);
                    } else {
                        setScreen(8);
                    }
                    if (levelNumber + 1 < 100) {
                        savedCode = levelCodes[levelNumber + 1];
                    }
                    saveSettings();
                    setSoftKeys(getString(76), getString(78));
                    clearStatus = false;
                }
            } else {
                setScreen(10);
                setSoftKeys(getString(76), getString(78));
                clearStatus = false;
            }
        } else {
            levelNumber++;
            messageSet = levelNumber % 13;
            loadMap(levelNumber);
            if (timedLevel) {
                timerEnd = System.currentTimeMillis() + 60000L;
            }
        }
    }

    public void drawHighlightedText(Graphics g, String text, int x, int y, int anchor, int color) {
        String s = text.replace('\u00a7', ' ');
        g.setColor(WHITE);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        String s = text.replace('\u00a7', ' ');
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public void drawPauseMenu() {
        if (menuDirty) {
            menuDirty = false;
            screen.setFont(smallFont);
            screen.setColor(15230);
            screen.fillRoundRect(4, 4, 120, 128 - overlayHeight - 8, 5, 5);
            screen.setColor(10532565);
            screen.fillRoundRect(5, 5, 118, 128 - overlayHeight - 10, 5, 5);
            drawText(screen, getString(10).toString(), 64, 7, Graphics.TOP | Graphics.HCENTER, 1077441);
            if (levelNumber != 0 && !timedLevel) {
                String s = Integer.toHexString(levelCodes[levelNumber] & 0xfff).toUpperCase();
                drawText(screen, getString(19).toString() + s, 64, 7 + lineHeight + 2,
                        Graphics.TOP | Graphics.HCENTER, 1077441);
            }
            setMenu(6);
            int top = 128 - overlayHeight - 10 - menuItems[menuId].length * (lineHeight + 1);
            for (int i = menuItems[menuId].length - 1; i >= 0; i--) {
                if (i == menuIndex) {
                    drawHighlightedText(screen, getString(menuItems[menuId][i]).toString(), 64, top + i * (lineHeight + 1),
                            Graphics.TOP | Graphics.HCENTER, 0);
                } else {
                    drawText(screen, getString(menuItems[menuId][i]).toString(), 64, top + i * (lineHeight + 1),
                            Graphics.TOP | Graphics.HCENTER, 1077441);
                }
            }
            int width = smallFont.stringWidth(getString(menuItems[menuId][menuIndex]).toString());
            drawSprite(64 - width / 2 - 10, top + menuIndex * (lineHeight + 1) + (lineHeight >> 1), 131073, screen, directGfx);
            drawSprite(64 + width / 2 + 10, top + menuIndex * (lineHeight + 1) + (lineHeight >> 1), 131073, screen, directGfx);
            screen.setColor(WHITE);
        }
    }

    public void drawMenu() {
        try {
            if (menuDirty) {
                statusDirty = true;
                clearStatus = true;
                repaintStatus();
                setClipBounds(0, 0, 128, 128);
                menuDirty = false;
                screen.setFont(smallFont);
                screen.setColor(10070783);
                screen.fillRect(0, 0, 128, 128 - overlayHeight);
                drawSprite(55, 16, 131072, screen, directGfx);
                int top = (128 - overlayHeight - 35 - 5 - menuItems[menuId].length * (lineHeight + 1)) / 2 + 3;
                for (int i = 0; i < menuItems[menuId].length; i++) {
                    if (i == menuIndex) {
                        drawHighlightedText(screen, getString(menuItems[menuId][i]).toString(), 64,
                                35 + top + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 0);
                    } else {
                        drawText(screen, getString(menuItems[menuId][i]).toString(), 64,
                                35 + top + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 1077441);
                    }
                }
                int width = smallFont.stringWidth(getString(menuItems[menuId][menuIndex]).toString());
                drawSprite(64 - width / 2 - 3 - 7 + 3, 35 + top + menuIndex * (lineHeight + 1) + (lineHeight + 1) / 2,
                        131073, screen, directGfx);
                drawSprite(64 + width / 2 + 3 + 3 - 1, 35 + top + menuIndex * (lineHeight + 1) + (lineHeight + 1) / 2,
                        131073, screen, directGfx);
                screen.setColor(WHITE);
                statusDirty = true;
                clearStatus = false;
                keepStatus = true;
                repaintStatus();
            }
        } catch (Exception e) {
        }
    }

    public void drawMessageBox(int padding, String title, String text, boolean showCode) {
        overlayHeight = lineHeight + 4;
        int titleTextHeight;
        if (title != null) {
            titleTextHeight = drawWrappedText(new StringBuffer(title), null, 0, 0, 20, 0, 1, 8, 11, 116,
                    128 - overlayHeight - 12, 1077441, 0, 0, 0);
        } else {
            titleTextHeight = 0;
        }
        int textHeight = drawWrappedText(new StringBuffer(text), null, 0, 0, 17, 0, 1, 8, 11, 116,
                128 - overlayHeight - 12, 0, 0, 0, 0);
        int extra;
        int gap;
        if (padding < 10) {
            extra = 0;
            gap = lineHeight / 2;
        } else {
            extra = padding;
            gap = 0;
        }
        int height = Math.min(116, titleTextHeight + gap + textHeight + extra + 2);
        int y;
        if (height > 128 - overlayHeight) {
            y = Math.max(4, 64 - height / 2);
        } else {
            y = Math.max(4, (128 - overlayHeight) / 2 - height / 2);
        }
        dialogY = y;
        menuDirty = false;
        statusDirty = true;
        screen.setColor(15230);
        screen.fillRoundRect(4, y - 6, 120, height + 12, 5, 5);
        screen.setColor(10532565);
        screen.fillRoundRect(6, y - 4, 116, height + 8, 5, 5);
        int offset = padding;
        if (showCode) {
            String s = Integer.toHexString(levelCodes[codeLevel] & 0xfff).toUpperCase();
            int x = 64 - ((title == null ? 0 : smallFont.stringWidth(title)) + smallFont.stringWidth(s) + 4 + 28 >> 1);
            if (titleTextHeight != 0) {
                drawWrappedText(new StringBuffer(title), screen, x, y + (offset + (8 - (lineHeight >> 1))), 20, 0, 1, 8,
                        11, 116, 128 - overlayHeight - 12, 1077441, 0, 0, 0);
                x += smallFont.stringWidth(title) + 2;
            }
            drawSprite(x + 14, y + (offset + 8 - 1), 131077, screen, directGfx);
            x += 30;
            drawWrappedText(new StringBuffer(s), screen, x, y + (offset + (8 - (lineHeight >> 1))), 20, 0, 1, 8, 11, 116,
                    128 - overlayHeight - 12, 1077441, 0, 0, 0);
            offset += 20;
        } else if (titleTextHeight != 0) {
            drawWrappedText(new StringBuffer(title), screen, 64, y + offset, 17, 0, 1, 8, 11, 116,
                    128 - overlayHeight - 12, 1077441, 0, 0, 0);
            offset += lineHeight + 3;
        }
        drawWrappedText(new StringBuffer(text), screen, 64, y + offset, 17, 0, 1, 8, 11, 116, 128 - overlayHeight - 12,
                0, 0, 0, 0);
    }

    public void wrapLines(StringBuffer text, int wid, int bottom, Font f) {
        char[] cs = new char[text.length()];
        text.getChars(0, text.length(), cs, 0);
        int last = cs.length - 1;
        lineCount = 0;
        if (lines == null) {
            lines = new String[200];
        }
        int pos = 0;
        int lineStart = 0;
        while (true) {
            int wordStart = pos;
            for (; pos < last && (cs[pos] != '@' && cs[pos] != ' '); pos++) {
            }
            if (pos < last - 1 && cs[pos] == '@' && cs[pos + 1] == ' ') {
                pos++;
                lines[lineCount++] = new String(cs, lineStart, pos - 1 - lineStart);
                pos++;
                lineStart = pos;
            } else {
                // A word that begins the line counts as fitting, so a word wider than the line
                // stands alone on it.
                int width = wordStart == lineStart ? 0 : f.stringWidth(new String(cs, lineStart, pos - lineStart));
                if (width < wid && pos < last) {
                    pos++;
                    continue;
                }
                if (width >= wid) {
                    lines[lineCount++] = new String(cs, lineStart, wordStart - lineStart);
                } else {
                    lines[lineCount++] = new String(cs, lineStart, last + 1 - lineStart);
                }
                lines[lineCount - 1] = lines[lineCount - 1].replace('\u00a7', ' ');
                lineStart = wordStart;
                pos = lineStart;
                if (width < wid) {
                    scrollY = -3;
                    textBottom = bottom - 6;
                    return;
                }
            }
        }
    }

    public void drawLines(int x, int top, int w, int h, int color, Font f) {
        screen.setFont(f);
        int y = top - scrollY;
        screen.setClip(x, top, w, h);
        if (lineCount * (lineHeight + 1) < h) {
            y = (h >> 1) - (lineCount * (lineHeight + 1) >> 1);
            if (y < top + 3) {
                y = top + 3;
            }
        }
        firstVisible = -1;
        visibleCount = 0;
        for (int i = 0; i < lineCount; i++) {
            if (y > top && y <= top + h - lineHeight) {
                if (firstVisible == -1) {
                    firstVisible = i;
                }
                visibleCount++;
                drawText(screen, lines[i], x, y, Graphics.TOP | Graphics.LEFT, color);
            }
            y += lineHeight + 1;
        }
        screen.setClip(0, 0, 128, 128);
    }

    public void loadSettings() {
        int i = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("Sytaren_v02", false);
            if (store.getNumRecords() > 0 && store.getRecord(1, saveData, 0) == 50) {
                store.closeRecordStore();
                soundEnabled = saveData[i++] == 1;
                extraOption = saveData[i++] == 1;
                indicatorsEnabled = saveData[i++] == 1;
                miniMapEnabled = saveData[i++] == 1;
                score = (saveData[i++] & 0xff) + (saveData[i++] << 8 & 0xff00);
                savedCode = (saveData[i++] & 0xff) + (saveData[i++] << 8 & 0xff00) + (saveData[i++] << 16 & 0xff0000)
                        + (saveData[i++] << 24 & ~0xffffff);
            } else {
                store.closeRecordStore();
                soundEnabled = true;
                extraOption = true;
                indicatorsEnabled = true;
                miniMapEnabled = true;
            }
        } catch (Exception e) {
        }
        if (soundEnabled) {
            menuItems[3][0] = 45;
            soundOn = 1;
        } else {
            menuItems[3][0] = 46;
            soundOn = 0;
        }
        if (indicatorsEnabled) {
            menuItems[3][1] = 47;
        } else {
            menuItems[3][1] = 48;
        }
        if (miniMapEnabled) {
            menuItems[3][2] = 49;
        } else {
            menuItems[3][2] = 50;
        }
    }

    public void saveSettings() {
        soundEnabled = menuItems[3][0] == 45;
        indicatorsEnabled = menuItems[3][1] == 47;
        miniMapEnabled = menuItems[3][2] == 49;
        if (soundEnabled) {
            soundOn = 1;
        } else {
            soundOn = 0;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("Sytaren_v02", true);
            int i = 0;
            saveData[i++] = soundEnabled ? (byte) 1 : (byte) 0;
            saveData[i++] = extraOption ? (byte) 1 : (byte) 0;
            saveData[i++] = indicatorsEnabled ? (byte) 1 : (byte) 0;
            saveData[i++] = miniMapEnabled ? (byte) 1 : (byte) 0;
            saveData[i++] = (byte) (score & 0xff);
            saveData[i++] = (byte) (score >> 8 & 0xff);
            saveData[i++] = (byte) (savedCode & 0xff);
            saveData[i++] = (byte) (savedCode >> 8 & 0xff);
            saveData[i++] = (byte) (savedCode >> 16 & 0xff);
            saveData[i++] = (byte) (savedCode >> 24 & 0xff);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, saveData, 0, 50);
            } else {
                store.addRecord(saveData, 0, 50);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void drawHelpTop() {
        drawScrollText(53, 54);
    }

    public void drawHelpBottom() {
        drawScrollText(57, 58);
    }

    public void drawScrollText(int title, int body) {
        if (menuDirty || redraw) {
            menuDirty = false;
            screen.setColor(10070783);
            screen.fillRect(0, 0, 128, 128 - overlayHeight);
            if (!redraw) {
                wrapLines(new StringBuffer().append(getString(title).toString())
                        .append(" @ @ " + getString(body).toString()), 116, 128 - overlayHeight - 12, smallFont);
            }
            redraw = false;
            drawLines(4, 4, 120, 128 - overlayHeight - 12, 1077441, smallFont);
            if (visibleCount == lineCount && firstVisible != -1) {
                setSoftKeys(getString(56), getString(78));
            } else if (firstVisible == 0) {
                setSoftKeys(getString(56), getString(82));
            } else if (firstVisible + visibleCount >= lineCount) {
                setSoftKeys(getString(81), getString(78));
            } else {
                setSoftKeys(getString(81), getString(82));
            }
        }
    }

    // Level code entry screen.
    public void drawCodeEntry() {
        try {
            if (menuDirty) {
                statusDirty = true;
                screen.setColor(10070783);
                screen.fillRect(0, 0, 128, 128 - overlayHeight);
                StringBuffer title = getString(7);
                drawWrappedText(title, screen, 64, 5, 17, 0, 1, 8, 11, 128, 128 - overlayHeight, 0, 0, 0, 0);
                drawWrappedText(title, screen, 64, 4, 17, 0, 1, 8, 11, 128, 128 - overlayHeight, 1077441, 0, 0, 0);
            }
            if (redraw || menuDirty) {
                redraw = false;
                int y = (128 - overlayHeight) / 2 + lineHeight + 3;
                screen.setColor(10070783);
                screen.fillRect(0, y, 128, lineHeight + 4);
                if (!codeError) {
                    screen.setColor(10070783);
                    screen.fillRect(0, y + titleHeight + 5, 128, lineHeight + 2);
                    menuDirty = true;
                    keepStatus = true;
                }
                screen.setColor(1077441);
                screen.setFont(titleFont);
                int space = titleFont.stringWidth(" ");
                String typed = "";
                for (int i = 0; i < codeIndex; i++) {
                    typed = typed + codeChars[i] + "  ";
                }
                String typedUpper = typed.toUpperCase();
                int cursorX = 64 - titleFont.stringWidth(codeChars[0] + "  " + codeChars[1] + "  " + codeChars[2]) / 2
                        + titleFont.stringWidth(typedUpper);
                screen.drawRect(cursorX - space / 2, y, titleFont.stringWidth(codeChars[codeIndex]) + space, titleHeight + 4);
                String code = (codeChars[0] + "  " + codeChars[1] + "  " + codeChars[2]).toUpperCase();
                int codeX = 64 - titleFont.stringWidth(code) / 2;
                drawText(screen, code, codeX, y + 2, Graphics.TOP | Graphics.LEFT, 1077441);
                if (menuDirty) {
                    drawSprite(64, y - 17 - 2, 131077, screen, directGfx);
                }
                menuDirty = false;
                screen.setFont(smallFont);
                int errorY = y + (titleHeight + 5);
                if (codeError) {
                    StringBuffer message = getString(8);
                    drawWrappedText(message, screen, 64, errorY + 1, 17, 0, 1, 8, 11, 128, 128 - overlayHeight, 0, 0, 0, 0);
                    drawWrappedText(message, screen, 64, errorY, 17, 0, 1, 8, 11, 128, 128 - overlayHeight, WHITE, 0, 0, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    public void setSoftKeys(StringBuffer left, StringBuffer right) {
        setStatus(left, right);
        paintCount = 1;
        clearStatus = true;
        statusDirty = true;
        if (left != null && left.length() != 0) {
            overlayHeight = lineHeight + 4;
            leftLabel = left.toString();
            hasLeftLabel = leftLabel.length() != 0;
        } else {
            hasLeftLabel = false;
        }
        if (right != null && right.length() != 0) {
            overlayHeight = lineHeight + 4;
            rightLabel = right.toString();
            hasRightLabel = rightLabel.length() != 0;
        } else {
            hasRightLabel = false;
        }
    }

    /**
     * Runs once per frame while screenState is 0. introProgress climbs by 5, loading image sets at
     * fixed steps behind a progress bar. At 100 it creates the mini map and panel buffers, then
     * it shows the title, and after that the main menu.
     */
    public void runIntro() {
        if (introProgress == 0) {
            frameDelay = 40L;
            soundOn = 1;
            acquireImageSlot(1);
            loadSoundBank(1);
            titlePending = true;
        }
        if (introProgress == 5) {
            acquireImageSlot(0);
            acquireImageSlot(2);
        } else if (introProgress == 10) {
            acquireImageSlot(4);
            pauseBriefly();
        } else if (introProgress == 20) {
            acquireImageSlot(5);
        } else if (introProgress == 30) {
            acquireImageSlot(6);
        } else if (introProgress == 40) {
            acquireImageSlot(3);
        } else if (introProgress == 60) {
            acquireImageSlot(7);
        } else if (introProgress == 100) {
            centerX = 64;
            centerY = (128 - overlayHeight) / 2;
            screenState = 100;
            pending = false;
            pauseMenu = 0;
            setSoftKeys(null, null);
            pauseBriefly();
            miniMap = Image.createImage(44, 32);
            miniMapGfx = miniMap.getGraphics();
            panelImage = Image.createImage(84, titleHeight * 2);
            panelGfx = panelImage.getGraphics();
        }
        introProgress += 5;
        // The title follows the loading bar; when it ends, runIntro goes on to the main menu.
        if (introProgress == 105) {
            screenState = 1;
            setScreen(1);
            pauseMenu = 0;
            resetInput();
        } else {
            if (introProgress < 100) {
                int top = (128 - overlayHeight - 17) / 2;
                screen.setColor(WHITE);
                screen.fillRect(0, 0, 128, 128 - overlayHeight);
                screen.setColor(0);
                screen.fillRect(38, top - 15 + 22, 52, 7);
                screen.setColor(2584290);
                screen.fillRect(38, top - 15 + 22, 52 * introProgress / 100, 7);
                drawSprite(64, top - 1, 0, screen, directGfx);
                drawSprite(64, 128 - overlayHeight - 8 - 2, 1, screen, directGfx);
            }
            if (introProgress > 100) {
                releaseImageSlot(0);
                acquireTextSlot(0);
                setScreen(2);
                menuDirty = true;
                setSoftKeys(getString(84), getString(78));
                screenState = 1;
                resetInput();
                pauseBriefly();
                menuTimeout = System.currentTimeMillis();
            }
        }
    }

    public void repaintStatus() {
        try {
            if (statusDirty) {
                statusDirty = false;
                if (screenId == 3 && pauseMenu == 0 || screenId == 1) {
                    screen.setColor(0);
                    overlayHeight = 0;
                } else {
                    screen.setColor(10070783);
                    overlayHeight = lineHeight + 4;
                }
                setClipBounds(0, 128 - overlayHeight, 128, overlayHeight);
                if (clearStatus || (pauseMenu == 0 || screenId == 2) && screenId != 10 && screenId != 8 && screenId != 6
                        && screenId != 11 && screenId != 9 && screenId != 1 && screenState == 1 && !dialogPending
                        && !openDialog && !keepStatus) {
                    screen.fillRect(0, 128 - overlayHeight, 128, overlayHeight);
                }
                clearStatus = false;
                keepStatus = false;
                int leftWidth = smallFont.stringWidth(leftLabel) + 8;
                if (hasLeftLabel) {
                    screen.setColor(0);
                    screen.fillRect(0, 128 - overlayHeight, leftWidth, overlayHeight);
                    screen.setColor(18326);
                    screen.fillRect(1, 128 - overlayHeight + 1, leftWidth - 1, overlayHeight - 2);
                    screen.setColor(24759);
                    screen.fillRect(1, 128 - overlayHeight + 1, leftWidth - 1, 2);
                    screen.setColor(21160);
                    screen.fillRect(1, 128 - overlayHeight + 3, leftWidth - 1, 2);
                    drawSprite(leftWidth + 3, 128 - overlayHeight + 12 - 1, 131079, screen, directGfx);
                    screen.setColor(0);
                    screen.fillRect(0, 127, leftWidth + 6, 1);
                    drawWrappedText(new StringBuffer(leftLabel), screen, leftWidth + 6 >> 1, 128 - overlayHeight + 2, 17,
                            0, 1, 8, 12, 128, 128 - overlayHeight, WHITE, 0, 0, 0);
                }
                if (hasRightLabel) {
                    int rightWidth = smallFont.stringWidth(rightLabel) + 8;
                    screen.setColor(0);
                    screen.fillRect(128 - rightWidth, 128 - overlayHeight, rightWidth, overlayHeight);
                    screen.setColor(18326);
                    screen.fillRect(128 - rightWidth, 128 - overlayHeight + 1, rightWidth - 1, overlayHeight - 2);
                    screen.setColor(24759);
                    screen.fillRect(128 - rightWidth, 128 - overlayHeight + 1, rightWidth - 1, 2);
                    screen.setColor(21160);
                    screen.fillRect(128 - rightWidth, 128 - overlayHeight + 3, rightWidth - 1, 2);
                    drawSprite(128 - rightWidth - 3, 128 - overlayHeight + 12 - 1, 131078, screen, directGfx);
                    screen.setColor(0);
                    screen.fillRect(128 - rightWidth - 6, 127, rightWidth + 6, 1);
                    drawWrappedText(new StringBuffer(rightLabel), screen, 128 - (rightWidth + 6 >> 1),
                            128 - overlayHeight + 2, 17, 0, 1, 8, 12, 128, 128 - overlayHeight, WHITE, 0, 0, 0);
                }
                setClipBounds(0, 0, 128, 128 - overlayHeight);
            }
        } catch (Exception e) {
            error = true;
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
    }

    public void startGame() {
        timerEnd = System.currentTimeMillis() + 60000L;
        playerX = 36;
        playerY = 0;
        direction = 0;
        playState = 16;
        score = 0;
        lives = 5;
        messageSet = levelNumber % 13;
        timedLevel = false;
        hudDirty = true;
        loadMap(levelNumber);
    }

    public int getImageSteps() {
        return 8;
    }

    public boolean loadNextImageSet() {
        if (imageSlots[imageLoadStep] >= 0) {
            loadImageSlot(imageLoadStep, imageSlots[imageLoadStep]);
        }
        imageLoadStep++;
        return imageLoadStep == 8;
    }

    public void releaseImageSlot(int set) {
        byte slot = imageSlots[set];
        if (slot >= 0) {
            slotImages[slot] = null;
            frameOffsetY[slot] = frameOffsetX[slot] = frameH[slot] = frameW[slot] = frameY[slot] = frameX[slot] = null;
            imageSlots[set] = -1;
            System.gc();
        }
    }

    public int acquireImageSlot(int set) {
        if (imageSlots[set] > 0) {
            return imageSlots[set];
        }
        for (int j = 1; j < 8; j++) {
            if (slotImages[j] == null) {
                return loadImageSlot(set, j);
            }
        }
        return loadImageSlot(set, 0);
    }

    public int loadImageSlot(int set, int slot) {
        if (imageSlots[set] == slot && slotImages[slot] != null) {
            return slot;
        }
        boolean loaded = false;
        while (!loaded) {
            for (int j = 0; j < 8; j++) {
                // Any set stored in this slot loses it first.
                if (imageSlots[j] == slot) {
                    imageSlots[j] = -1;
                }
            }
            slotImages[slot] = null;
            frameOffsetY[slot] = frameOffsetX[slot] = frameH[slot] = frameW[slot] = frameY[slot]
                    = frameX[slot] = null;
            System.gc();
            try {
                InputStream stream = this.getClass().getResourceAsStream("D0");
                stream.skip(0L);
                int offset = 0;
                for (int i = 0; i < set; i++) {
                    offset += stream.read() | stream.read() << 8;
                }
                int count = stream.read() | stream.read() << 8;
                for (int i = 0; i < (8 - set - 1) * 2; i++) {
                    stream.read();
                }
                stream.skip(offset * 12);
                frameX[slot] = new short[count];
                frameY[slot] = new short[count];
                frameW[slot] = new short[count];
                frameH[slot] = new short[count];
                frameOffsetX[slot] = new short[count];
                frameOffsetY[slot] = new short[count];
                for (int j = 0; j < count; j++) {
                    frameX[slot][j] = (short) stream.read();
                    frameX[slot][j] |= stream.read() << 8;
                    frameY[slot][j] = (short) stream.read();
                    frameY[slot][j] |= stream.read() << 8;
                    frameW[slot][j] = (short) stream.read();
                    frameW[slot][j] |= stream.read() << 8;
                    frameH[slot][j] = (short) stream.read();
                    frameH[slot][j] |= stream.read() << 8;
                    frameOffsetX[slot][j] = (short) stream.read();
                    frameOffsetX[slot][j] |= stream.read() << 8;
                    frameOffsetY[slot][j] = (short) stream.read();
                    frameOffsetY[slot][j] |= stream.read() << 8;
                }
                stream.close();
                slotImages[slot] = Image.createImage("/Z/BS" + set + ".png");
                loaded = true;
                imageSlots[set] = (byte) slot;
            } catch (Exception e) {
                loaded = false;
            }
        }
        return slot;
    }

    public void setClipBounds(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    // Sprite ids hold the image set in the high 16 bits and the frame in the low 16 bits.
    public void drawSprite(int x, int y, int id, Graphics graphics, DirectGraphics directGraphics) {
        int set = id >> 16;
        int frameIndex = id & 0xffff;
        int slot = imageSlots[set];
        if (slot < 0) {
            slot = loadImageSlot(set, 0);
        }
        int flip = 0;
        if ((frameW[slot][frameIndex] & 0x8000) != 0) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
        }
        int left = x - frameOffsetX[slot][frameIndex];
        int top = y - frameOffsetY[slot][frameIndex];
        int cx = left;
        int cy = top;
        int width = frameW[slot][frameIndex] & 0x7fff;
        int height = frameH[slot][frameIndex] & 0x7fff;
        if (cx + width > clipX + clipW) {
            width = clipX + clipW - cx;
        }
        if (cy + height > clipY + clipH) {
            height = clipY + clipH - cy;
        }
        if (cx < clipX) {
            width -= clipX - cx;
            cx = clipX;
        }
        if (cy < clipY) {
            height -= clipY - cy;
            cy = clipY;
        }
        if (width > 0 && height > 0) {
            int oldclipX = graphics.getClipX();
            int oldclipY = graphics.getClipY();
            int oldclipW = graphics.getClipWidth();
            int oldclipH = graphics.getClipHeight();
            graphics.setClip(cx, cy, width, height);
            int drawY = top - frameY[slot][frameIndex];
            if (flip != 0) {
                int drawX = left - (slotImages[slot].getWidth() - frameX[slot][frameIndex]
                        - (frameW[slot][frameIndex] & 0x7fff));
                directGraphics.drawImage(slotImages[slot], drawX, drawY, 0, flip);
            } else {
                int drawX = left - frameX[slot][frameIndex];
                graphics.drawImage(slotImages[slot], drawX, drawY, 0);
            }
            graphics.setClip(oldclipX, oldclipY, oldclipW, oldclipH);
        }
    }

    public int getTextSteps() {
        return 1;
    }

    public boolean loadNextText() {
        if (textSlots[loadStep] != -1) {
            loadTextSlot(loadStep, textSlots[loadStep]);
        }
        if (loadStep == 0 && textSlots[0] == -2) {
            loadDefaultText();
        }
        loadStep++;
        return loadStep == 1;
    }

    public void releaseTexts() {
        if (texts == null) {
            return;
        }
        for (int i = 0; i < 1; i++) {
            if (texts[i] != null) {
                for (int j = 0; j < texts[i].length; j++) {
                    texts[i][j] = null;
                }
                texts[i] = null;
            }
        }
        texts = null;
        System.gc();
    }

    public int loadDefaultText() {
        loadTextSlot(-2, 0);
        return 1;
    }

    public StringBuffer getString(int id) {
        int set = id >> 16;
        int slot = textSlots[set];
        if (slot < 0) {
            slot = loadTextSlot(set, 0);
        }
        return texts[slot][id & 0xffff];
    }

    public int acquireTextSlot(int set) {
        if (textSlots[set] > 0) {
            return textSlots[set];
        }
        for (int i = 1; i < 1; i++) {
            if (texts == null || texts[i] == null) {
                return loadTextSlot(set, i);
            }
        }
        return loadTextSlot(set, 0);
    }

    public int loadTextSlot(int set, int slot) {
        if (texts == null) {
            texts = new StringBuffer[1][];
        }
        for (int i = 0; i < 1; i++) {
            if (textSlots[i] == slot) {
                textSlots[i] = -1;
            }
        }
        if (texts[slot] != null) {
            for (int i = 0; i < texts[slot].length; i++) {
                texts[slot][i] = null;
            }
            texts[slot] = null;
            System.gc();
        }
        try {
            int offset = 1408;
            int file = 1408;
            int count = 1;
            InputStream stream = this.getClass().getResourceAsStream("D0");
            stream.skip(4580L);
            if (set != -2) {
                stream.read();
                for (int s = 0; s <= set; s++) {
                    count = stream.read();
                    int lang;
                    for (lang = 0; lang <= language; lang++) {
                        file = stream.read();
                        offset = stream.read() | stream.read() << 8;
                    }
                    for (; lang < 1; lang++) {
                        stream.read();
                        stream.read();
                        stream.read();
                    }
                }
            } else {
                file = stream.read();
            }
            stream.close();
            InputStream textStream = this.getClass().getResourceAsStream("D" + Integer.toString(file));
            textStream.skip(offset);
            texts[slot] = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                texts[slot][i] = new StringBuffer();
                for (int read = textStream.read(); read != 0; read = textStream.read()) {
                    texts[slot][i].append((char) read);
                }
            }
            textStream.close();
        } catch (Exception e) {
        }
        if (set >= 0) {
            textSlots[set] = (byte) slot;
        }
        return slot;
    }

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void hideNotify() {
        hidden = true;
        stopAllSound();
        loadMask &= ~4;
        releaseTexts();
        loadProgress = 0;
        resumeFlag = true;
        paintCount = -1;
        hideCount++;
    }

    public void showNotify() {
        loadMask &= ~4;
        loadStep = 0;
        loadProgress = 0;
        paintCount = -1;
        hidden = false;
    }

    /**
     * Reads SB: sound bank count, a 2-byte little-endian size, the sound bank tables, the resource
     * count, sound ids, an (offset, size) pair for each sound, then zero-terminated strings. A
     * failure leaves the remaining fields null.
     */
    public void init() {
        soundBank = -1;
        try {
            InputStream stream = this.getClass().getResourceAsStream("SB");
            soundBankCount = (byte) stream.read();
            short size = readShort(stream);
            soundBankData = new byte[size];
            readBytes(stream, soundBankData, 0, size);
            resourceCount = (byte) stream.read();
            soundIds = new byte[resourceCount];
            readBytes(stream, soundIds, 0, resourceCount);
            resourceOffsets = new short[resourceCount << 1];
            readShorts(stream, resourceOffsets, 0, resourceCount << 1);
            int count = stream.read();
            strings = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                strings[i] = new StringBuffer();
                for (int read = stream.read(); read != 0; read = stream.read()) {
                    strings[i].append((char) read);
                }
            }
            stream.close();
        } catch (Exception e) {
        }
        setSoundSlots(2, resourceCount);
        pressQueue = new int[16];
        releaseQueue = new int[16];
        resetInput();
        setClipBounds(0, 0, 128, 128);
        imageSlots = new byte[8];
        frameX = new short[8][];
        frameY = new short[8][];
        frameW = new short[8][];
        frameH = new short[8][];
        frameOffsetX = new short[8][];
        frameOffsetY = new short[8][];
        slotImages = new Image[8];
        int i = 0;
        while (i < 8) {
            imageSlots[i++] = -1;
        }
        textSlots = new byte[1];
        language = 0;
        int j = 0;
        while (j < 1) {
            textSlots[j++] = -1;
        }
        words = new StringBuffer[20];
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleHeight = titleFont.getHeight();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = smallFont.getHeight();
        keyCodes[10] = 256;
        keyCodes[11] = 256;
        keyCodes[14] = 256;
        keyCodes[15] = 32;
        keyCodes[16] = 64;
        keyCodes[27] = 16;
        keyCodes[28] = 16;
        loadSettings();
        loadLevelCodes();
        codeChars = new String[3];
        if (savedCode == -1) {
            codeChars[0] = "_";
            codeChars[1] = "_";
            codeChars[2] = "_";
        } else {
            String s = Integer.toHexString(savedCode & 0xfff | 0x1000).substring(1);
            codeChars[0] = s.substring(0, 1);
            codeChars[1] = s.substring(1, 2);
            codeChars[2] = s.substring(2, 3);
        }
        targetNodes = new byte[21];
        rng = new Random();
        rng2 = new Random();
        keyMap = keyCodes;
    }

    public void paint(Graphics g) {
        paintCount++;
        screen = g;
        directGfx = DirectUtils.getDirectGraphics(g);
        screen.setClip(0, 0, 128, 128);
        if (loadMask != 7) {
            if (paintCount == 0) {
                screen.setColor(WHITE);
                screen.fillRect(0, 0, 128, 128);
            }
            if (frameDelay != 0L) {
                lastDelay = frameDelay;
            }
            frameDelay = 0L;
            int totalLoadSteps = getImageSteps() + getTextSteps() + getResourceCount();
            if ((loadMask & 1) == 0) {
                if (loadNextResource()) {
                    loadProgress = getResourceCount() - 1;
                    loadMask |= 1;
                }
            } else if ((loadMask & 2) == 0) {
                if (loadProgress < getResourceCount()) {
                    loadProgress = getResourceCount();
                }
                if (loadNextImageSet()) {
                    loadProgress = getImageSteps() - 1;
                    loadProgress += getResourceCount();
                    loadMask |= 2;
                }
            } else if ((loadMask & 4) == 0) {
                if (loadProgress < getResourceCount() + getImageSteps()) {
                    loadProgress = getResourceCount() + getImageSteps();
                }
                if (loadNextText()) {
                    loadMask |= 4;
                }
            }
            if (loadMask == 7) {
                loadProgress = totalLoadSteps - 1;
                paintCount = -1;
                frameDelay = lastDelay;
            }
            loadProgress++;
            drawProgressBar(0, 108, 128, 20, loadProgress, totalLoadSteps, 6597360, 6597360, screen);
        } else {
            int startHideCount = hideCount;
            if (resumeFlag) {
                screen.setColor(-1);
                screen.fillRect(0, 0, 128, 128);
                resetInput();
                paintCount = 0;
            }
            long currentTime = System.currentTimeMillis();
            // Back from being hidden: during play returnToPause opens the pause menu and timers are
            // shifted. A dialog screen is left and entered again so its dialog is queued anew.
            if (resumeFlag && screenState > 0) {
                frameDelay = 40L;
                paintCount = 1;
                if (screenId == 3) {
                    returnToPause = true;
                    pauseMenu = 0;
                    resumeAdjust = true;
                }
                if (openDialog) {
                    int previousScreen = screenId;
                    setScreen(3);
                    setScreen(previousScreen);
                }
                menuDirty = true;
                redraw = true;
                if (screenId != 3) {
                    statusDirty = true;
                    clearStatus = true;
                }
                System.gc();
            }
            if (pauseMenu == 0 && !returnToPause) {
                pauseStart = currentTime;
            }
            updateKeys();
            if (screenId < 1) {
                screen.setColor(-1);
                screen.fillRect(0, 0, 128, 128 - overlayHeight);
            }
            if (screenState == 0) {
                runIntro();
            } else {
                action = readKey();
                if (action == 15) {
                    action = 32;
                }
                if (action == 16) {
                    action = 33;
                }
                if (screenId == 2 && menuId == 3) {
                    if ((pressedNow & 1) != 0) {
                        action = 20;
                    }
                    if ((pressedNow & 2) != 0) {
                        action = 21;
                    }
                }
                if (action == 22) {
                    action = 27;
                }
                if (screenId == 3) {
                    handleGameInput();
                } else {
                    handleMenuInput();
                }
                switch (screenId) {
                    case 1:
                        if (titlePending) {
                            titlePending = false;
                            if (soundEnabled) {
                                playSound(0, 0, soundOn, 1);
                            }
                            menuTimeout = currentTime + 5000L;
                        }
                        screen.setColor(10070783);
                        screen.fillRect(0, 0, 128, 128);
                        drawSprite(64, 64, 65536, screen, directGfx);
                        if (menuTimeout != 0L && currentTime > menuTimeout) {
                            stopSound(0);
                            unloadSoundBank(false);
                            loadSoundBank(0);
                            pauseBriefly();
                            releaseImageSlot(1);
                            screenState = 0;
                        }
                        break;
                    case 2:
                        switch (menuId) {
                            case 1:
                                drawCodeEntry();
                                break;
                            case 2:
                                drawHelpTop();
                                break;
                            case 4:
                                drawHelpBottom();
                                break;
                            default:
                                drawMenu();
                                break;
                        }
                        resetInput();
                        break;
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        updateGame();
                        break;
                    case 9:
                        if (menuDirty) {
                            drawMessageBox(2, getString(20).toString(), getString(22).toString(), false);
                        }
                        break;
                    case 11:
                        if (menuDirty) {
                            drawMessageBox(2, getString(35).toString(), "", false);
                        }
                        break;
                    case 12: {
                        String unit;
                        if (score < 1) {
                            unit = getString(31).toString();
                        } else {
                            unit = getString(32).toString();
                        }
                        if (menuDirty) {
                            drawMessageBox(2, getString(24).toString(),
                                    "@ " + getString(28).toString() + timeBonus + " " + unit, false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            repaintStatus();
            if (startHideCount == hideCount) {
                resumeFlag = false;
            }
        }
        if (paintCount == 0) {
            if (rightText != null || leftText != null) {
                screen.setColor(-1);
                screen.setClip(0, 117, 128, 11);
                screen.fillRect(0, 117, 128, 11);
                screen.setColor(0);
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                screen.setFont(font);
            }
            if (rightText != null) {
                screen.drawString(rightText.toString(), 126, 119, Graphics.TOP | Graphics.RIGHT);
            }
            if (leftText != null) {
                screen.drawString(leftText.toString(), 2, 119, Graphics.TOP | Graphics.LEFT);
            }
        }
        System.gc();
        screen = null;
        directGfx = null;
    }
}
