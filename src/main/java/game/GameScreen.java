/*
 * Runs the game's own frame loop on a GameCanvas and turns raw key events into per-frame button
 * bit masks. It also supplies drawing helpers for wrapped text, progress bars, the cell map and a
 * wrapping scrolled background. run() repeatedly draws into the canvas's off-screen graphics and
 * flushes them, pacing each frame to frameDelay until the owning GameMidlet's running flag drops
 * to zero. keyPressed and keyReleased map each key through mapKeyCode into an index into
 * keyMap. The resulting bits go into keysDown and two 16-slot queues that share one head.
 * updateKeyState then snapshots keysDown once per frame to find newly pressed buttons. Vibration
 * is started with an end timestamp that updateVibration polls to switch it off.
 */
package game;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

public class GameScreen
  extends GameCanvas
  implements Runnable
{
  /**
   * Milliseconds the last frame took, measured from frameStart; after a wait it includes the time
   * slept.
   */
  public long lastTick;
  /**
   * Target frame period in milliseconds; run() waits out whatever part of it drawing did not use.
   * frameDelay is set to 40 when the loading sequence starts.
   */
  public long frameDelay;
  /**
   * Set by run() to the wall-clock time at the start of each frame, not to a duration.
   */
  public long frameStart;
  public long lastDelay = 0L;
  public boolean paused = false;
  public StringBuffer hintText = null;
  public StringBuffer message = null;
  public int frameCounter = 0;
  public Graphics screen;
  public Graphics screenGraphics;
  /**
   * Bits 1, 2 and 4 record that the sound, tile and string loading stages are done; drawFrame runs
   * the game only when all three are set (value 7).
   */
  public int stageFlags = 0;
  /**
   * Position on the loading progress bar, counted in completed load steps.
   */
  public int loadProgress = 0;
  public SoundPlayer soundPlayer;
  public Thread gameThread;
  public int soundLevel = 1;
  public int vibrationSetting = 1;
  public long vibrationEndTime;
  /**
   * 1 while a vibration started by vibrate() is still due to be stopped, 0 otherwise.
   */
  public int vibrationState = 0;
  public static Font font;
  /**
   * Width in pixels of the widest line drawn by the most recent drawWrappedText call; shared by
   * all instances.
   */
  public static int maxLineWidth;
  /**
   * Replacement texts for inline "&n" markers in drawWrappedText, where n counts from 1, so "&1"
   * uses entry 0.
   */
  public static StringBuffer[] labelTexts;
  /**
   * Character position at which paged drawWrappedText calls (flag 4) resume; reset to 0 once the
   * text has been fully shown.
   */
  public static int textOffset;
  public int actionCursor;
  /**
   * Next slot in pressQueue and releaseQueue, always kept in 0..15 by masking with 0xF.
   */
  public int keyQueueHead;
  /**
   * Bit mask of buttons currently held: set by pressButton and cleared by releaseButton.
   */
  public int keysDown;
  public int keyFlags;
  /**
   * Ring of 16 slots whose button bits are only ever ORed in; only
   * resetInput clears them.
   */
  public int[] pressQueue;
  public int[] releaseQueue;
  public int actionFlags;
  public int keysPrevious;
  /**
   * Bits that became set between the previous updateKeyState call and this one.
   */
  public int keysPressed;
  public int lastKeyCode;
  public int lastKeyTick;
  /**
   * Number of consecutive presses of the same key code, restarted at 1 when a different key is
   * pressed.
   */
  public int repeatCount;
  /**
   * Indexed by mapKeyCode's result (0..34), so it needs at least 35 entries; each entry is the
   * button bit mask for that key.
   */
  public int[] keyMap;
  /**
   * Pixels taken from the bottom of the 208-pixel view while a message line shows; view height
   * is computed everywhere as 208 - panelOffset, and updateGame sets this to 0 or lineHeight
   * + 4.
   * Height in pixels kept at the bottom for the soft-key bar; the code sets it only to 0
   * or to lineHeight + 4.
   */
  public int panelOffset = 0;
  /**
   * Shared generator for the decoration pass. It must be assigned before a level is first built,
   * and what gets decorated depends on how far the generator has already advanced.
   */
  public Random random;
  public Random random2;
  public Font headerFont;
  public Font regularFont;
  public Image backBuffer;
  public Graphics backGraphics;
  public int playerX;
  public int playerY;
  /**
   * startX and startY hold the start position from the last two record bytes, in pixels at 18
   * per cell. startY also carries the 54-pixel offset of the three rows above the unpacked area.
   */
  public int startX;
  public int startY;
  public int livesLeft = 5;
  public int centerX;
  public int centerY;
  public byte pauseMenu = 0;
  public byte gameState = 0;
  /**
   * Progress of the loading sequence, raised by 5 on each runLoadingStep call; 100 triggers
   * setup and the finishing step.
   */
  public int introProgress = 0;
  public boolean pending = false;
  /**
   * canvasWidth and bufferHeight are the wrap sizes used for back-buffer coordinates by
   * drawTileMap and drawBackground.
   */
  public int canvasWidth;
  public int viewHeight;
  public int bufferHeight;
  /**
   * drawTileMap uses columnCount as the number of 18-pixel cell columns to draw and bufferRows as
   * the number of rows.
   */
  public int columnCount;
  public int bufferRows;
  /**
   * Start far off the map, so the first drawTileMap call excludes no cells and redraws the whole
   * visible range.
   * resetLevelState restores this -5000 pair as the starting value.
   * -5000 keeps the last camera position far outside every cell; resetLastCam and redraw put
   * both coordinates back to this value.
   * Camera position that updateGame last used to draw the map; the starting value -5000 lies
   * outside any camera value.
   */
  public int lastCamX = -5000;
  public int lastCamY = -5000;
  public int[] brickSprites = {720896, 720897, 720898, 0, 720899, 720900, 720901, 720902, 720903, 720904, 720905, 720906, 720907,
      0, 720908, 720909, 720910, 720911, 720912, 720913, 720914, 786432, 786433, 786434, 786435, 786436, 786437,
      786438, 786439, 786440, 786441, 786442, 786443, 786444, 786445, 786446, 786447, 786448, 786449, 786450,
      786451, 786452, 720915, 262144, 262145, 262146, 262147};
  /**
   * Indexed by column parity, then row parity; for example idx 22 is column 1, row 1, so it uses
   * [1][1].
   */
  public int[][] cellSprites = {{262149, 262151}, {262150, 262152}};
  public int[] overlaySprites = {393216, 327680, 393217, 393218, 393219, 327681, 327682, 393220, 393221, 393222, 393223, 327683,
      327684, 327685, 393224, 327686, 327687, 393225, 327688, 327689, 327690, 327691, 327692, 327693, 327694,
      393226, 327695, 327696};
  public int currentScreen = 1;
  /**
   * State number used by updatePlayer's switch; the starting value 16 has no case, so nothing is
   * drawn or moved until something else sets it.
   * Values 6 and 15 switch off the collision test in updateEntities, and a collision sets
   * it to 6.
   * State code read by updateGame: 16 until the camera first reaches its target, then 5; 8 once
   * coinsLeft and animFrame are both zero; 15 while a returning cell waits for the player to
   * leave it; 6 ends the frame before pickups.
   */
  public int playState = 16;
  public int step = 0;
  public int direction = 0;
  public int climbOffset = 0;
  public int fallOffset = 0;
  public int digCount = 0;
  public int deathCount = 0;
  /**
   * Compared with loadedLevel to decide whether tile images, decorations and links must be
   * rebuilt. loadLevel tests this field, not its own parameter.
   */
  public int levelIndex = 0;
  public int codeLevel = 0;
  /**
   * Pixels the camera x moves per frame toward camTargetX; 10 during the opening pan, 7 after it.
   */
  public int scrollSpeed = 10;
  public int scrollSpeedY = 10;
  public boolean flashing = false;
  public boolean bonusActive = false;
  /**
   * This flag and the three below are all cleared at the end of every successful load.
   */
  public boolean invincible = false;
  public boolean blink = false;
  public boolean ghostMode = false;
  public long bonusStart = 0L;
  public long invincibleStart = 0L;
  public long menuTimeout = 0L;
  public long pauseStart = 0L;
  public int[] tileTypeSprites = {-2, 196623, 43, 45, 196621, 196622, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  // walking frames facing right, facing left, and the step width of each frame
  public int[][] spriteFrames = {{655366, 655367, 655368, 655369, 655370, 655371, 655372, 655373},
      {655374, 655375, 655376, 655377, 655378, 655379, 655380, 655381}, {0, 0, 3, 3, 3, 3, 3, 3}};
  /**
   * Tile ids indexed by a cellContent value from 1 to 7; every reader here skips cells whose
   * value is 0, so entry 0 is never drawn.
   */
  public int[] pickupSprites = {0, 196627, 196628, 196629, 196624, 196625, 196626, 196623};
  public int animFrame = 0;
  public boolean moveKeyHeld = false;
  public boolean falling = false;
  // camera position in pixels
  /**
   * cameraX and cameraY are reset to 170 and 0 on every load.
   * Current camera x in pixels; it starts at 170, the rightmost position (21 * 18 - 208), and
   * eases toward camTargetX.
   */
  public int cameraX = 170;
  /**
   * Current camera y in pixels, copied from camTargetY each frame.
   */
  public int cameraY = 0;
  public int dialogY = 0;
  /**
   * -1 matches no level, so the first load always rebuilds everything. It is set to levelIndex
   * only after a load completes.
   */
  public int loadedLevel = -1;
  /**
   * The skip loop uses this as a scratch count of entity records, and it is zeroed before
   * addEntity runs for the chosen level.
   * Number of live rows in cellEntities and entityTimes; updateEntities visits indices
   * entityCount-1 down to 0.
   */
  public int entityCount = 0;
  // Level grid: 19 rows of 21 cells.
  public byte[] brickVariant = null;
  // map info, 21 cells per row
  /**
   * One entry per map cell, indexed as column + row * 21; drawTileMap passes only the low byte to
   * drawCell.
   * Per-cell terrain indexed as row * 21 + col, 399 cells in all. The low nibble is the type
   * tested everywhere below, and the unpacker always sets the high nibble to 0xF.
   * Per-cell flags indexed column + row * 21; updatePlayer reads the low nibble as the cell type
   * and counts it only when the next nibble is 0xf.
   * Per-cell flags: the low nibble must be nonzero for a hidden item to be drawn, and bits 4 to
   * 7 hold a stage where 15 is whole, 0 is gone and other values are mid-animation.
   */
  public short[] cellFlags = null;
  /**
   * 0 for cells of type 2 or 3. Otherwise it is 1 or 2 when the cell is type 4 or 5 or sits on a
   * type 2, 3 or 5 cell, and 2 means the cell below has a type other than 0 and 4.
   * Per-cell values the two line checks read, where 0 blocks the line; digging sets the cell to
   * 2.
   * Compared against 1 or 2 by hasOpenNeighbor; set to 0 when a cell's stage returns to 15.
   */
  public byte[] walkable = null;
  /**
   * Decoration id per cell, 0 for none. The random pass fills it, often with pairs or 2-by-2
   * blocks that span neighbouring cells.
   */
  public byte[] cellKinds = null;
  /**
   * Set to -1 for every unpacked cell on each load.
   * Millisecond time at which a cell was dug; state 4 waits until the player's cell holds 0
   * again.
   * Indexed like cellFlags (x + y * 21); an entity in state 4, or exploding in state 14, moves
   * to state 6 once its cell's entry is 0.
   * Per-cell timestamps in milliseconds, with 0 meaning no timer; a gone cell starts coming back
   * 10 s after its stamp, and the pause shift moves every entry forward.
   */
  public long[] tileTimes = null;
  /**
   * 7 where the packed type was 1, otherwise 0, then overwritten by the record's content list with
   * kind minus 5.
   * Indexed like cellFlags; drawMap paints 7 orange and any other nonzero value green.
   * Item id per cell, 0 for none; updateGame clears a cell's id once the player collects it.
   */
  public byte[] cellContent;
  public short[] levelCodes;
  public boolean winFlag = false;
  public long animTick = 0L;
  public long lastActionTick = 0L;
  // 0 = none, 1 = up, 2 = down, 3 = right, 4 = left
  public int routeDir = 3;
  /**
   * Number of six-byte entries currently held in nodes, used as the bound for every node loop.
   */
  public byte nodeCount;
  /**
   * Path nodes, six bytes each: column, row and the neighbour node reached in each of the four
   * directions.
   */
  public byte[] nodes;
  /**
   * Sized 50, matching the 50 six-byte entries that nodes's 300 bytes can hold. nodeVisited
   * has the same size.
   */
  public byte[] nodeOpen;
  public byte[] nodeVisited;
  public byte targetCount;
  /**
   * Node indices collected by buildRoutes; only the first targetCount are valid.
   */
  public byte[] targetNodes;
  /**
   * Sprite offsets for the six steps of state 7; frameDelays gives the milliseconds each step
   * lasts, indexed by the same step.
   */
  public int[] animFrames = {0, 1, 0, 1, 2, 3};
  public int[] frameDelays = {120, 240, 120, 240, 120, 120};
  public int foundDir = 0;
  public int foundNode = 0;
  public int startNode;
  public int lastNode;
  /**
   * Set by the last successful line check: 1 or 2 for a column check, 3 or 4 for a row check; a
   * value of 1 makes the next column check also block on type-4 cells.
   */
  public int lastCheckDir = 0;
  public boolean inSight = false;
  // per entity: [0] kind, [1] state, [2]/[3] pixel position, [4] facing (0 = +x, 1 = -x),
  // [5] vertical direction, [6] animation frame, [7]/[8] return position,
  // [10] set when aligned to a cell, [11] route flag
  /**
   * One row of 13 ints per entity in the current level, reallocated on every load to the record's
   * entity count.
   * Entity rows, valid from 0 to entityCount - 1: column 1 is a type code (10 is skipped by
   * drawArrows, 6 is left out of the pause shift), and columns 2 and 3 are pixel x and y.
   * Per-entity rows: 2 and 3 hold the pixel position, 7 and 8 a copy of the start position, 11 a
   * lock node and 12 the current direction (1 and 2 along a column, 3 and 4 along a row), with
   * -1 meaning none.
   */
  public int[][] cellEntities;
  /**
   * One slot per entity, reallocated together with cellEntities.
   * Last step time per entity in milliseconds, except in state 6, where it counts frames.
   * Per-entity timestamps matching the cellEntities rows; entries of 0 are left at 0 by the pause
   * shift.
   */
  public long[] entityTimes;
  public boolean hudDirty = true;
  public Image miniMap;
  public Graphics miniMapGfx;
  public Image hudImage;
  public Graphics hudGraphics;
  /**
   * These five fields are read right after each updateCellNeighbors call, made with pixel
   * coordinates col * 18 and row * 18. Only their low nibble is tested.
   */
  public int tileRight;
  public int tileLeft;
  public int tileUp;
  public int tileHere;
  public int tileDown;
  /**
   * Counts the packed cells of type 1 in the current level; each becomes a type-0 cell holding
   * content 7.
   */
  public int coinsLeft = 0;
  public long lastTurnTick;
  public int camTargetX = 0;
  public int camTargetY = 0;
  public int timedTiles = 0;
  public boolean returnToPause = false;
  public boolean messageActive = false;
  public boolean dialogPending = false;
  public boolean resumeAdjust = false;
  public int score = 0;
  public int timeBonus = 0;
  /**
   * Digits of the code edited on the code entry screen; drawCodeEntry reads indices 0 to 2, so at
   * least three entries are needed.
   */
  public String[] codeDigits;
  /**
   * Index of the digit currently framed on the code entry screen.
   */
  public int codeIdx = 0;
  public int charIndex = -1;
  public int savedCode = -1;
  public boolean codeError = false;
  public int lastAction = -1;
  public int action = -1;
  public long charTime;
  public boolean charPending = false;
  public boolean charTyped = false;
  public boolean fromGame = false;
  public boolean needsRedraw = false;
  public boolean timedLevel = false;
  public long timerEnd;
  public int menuId = 0;
  public int menuIndex = 0;
  /**
   * String ids for each menu row; drawMenu shows menuItems[menuId][menuIndex]. Row 3 holds
   * the option toggles, where each slot's id also stores a flag: 45/46, 47/48, 49/50 and 51/52
   * mean on/off for sound, arrows, minimap and vibration (vibrationOn).
   */
  public int[][] menuItems = {{0, 2, 3, 4, 5, 6}, new int[0], new int[0], {45, 47, 49, 51}, new int[0], new int[0],
      {11, 12, 13, 14}};
  public boolean titlePending = false;
  public int lineHeight = 0;
  public int headerFontHeight = 0;
  public boolean menuDirty = true;
  /**
   * Number of entries in `lines` filled by the last wrapText call.
   */
  public int lineCount = 0;
  public int scrollY;
  public int textBottom;
  public String[] lines;
  /**
   * Index of the first line drawn by drawWrappedLines, or -1 if none fitted.
   */
  public int firstVisibleLine;
  /**
   * Number of lines drawn by the last drawWrappedLines call.
   */
  public int visibleCount;
  public int scrollStep;
  public boolean soundEnabled = true;
  public boolean vibrationOn = true;
  public boolean arrowsOn = true;
  public boolean minimapOn = true;
  /**
   * Only the first 10 bytes are written: four flag bytes, score as 2 little-endian bytes,
   * then savedCode as 4 little-endian bytes. loadSettings still requires the stored record to
   * be exactly 50 bytes long.
   */
  public byte[] saveBuffer = new byte[50];
  public int hintIndex = 0;
  public boolean hasLeftLabel = false, hasRightLabel = false;
  public String leftLabel = "", rightLabel = "";
  public boolean statusDirty = false;
  public boolean clearRequested = false;
  public boolean keepStatus = false;
  public String errorMessage = "";
  public boolean hasError = false;
  /**
   * One entry per mapKeyCode result (indices 0..34).
   * Only the reference is final: initGame overwrites several entries, and because the array is
   * static that change is seen by every instance and by keyMap, which aliases it.
   */
  public static final int[] keyCodes = {32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4, 8, 1, 2,
      16, 4, 8, 1, 2, 80, 16, 16, 16, 16, 16, 128, 256};
  /**
   * For each of the 13 tile-set indexes, the slot holding its data, or -1 when it is not loaded.
   */
  public byte[] imageSlots;
  /**
   * These six tables and tileImages are indexed by slot, with one entry per frame of the set in
   * that slot.
   */
  public short[][] tileXOffsets;
  public short[][] tileYOffsets;
  public short[][] tileWidths;
  public short[][] tileHeights;
  public short[][] frameOffsetX;
  public short[][] frameOffsetY;
  public Image[] tileImages;
  /**
   * Rectangle that drawTile clips frames against; it is independent of the Graphics clip.
   */
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  public int tileLoadStep = 0;
  /**
   * loadStringSet reads language + 1 file/offset triples per string-set record and keeps the
   * last one.
   */
  public byte language;
  /**
   * Per string set, the slot holding it or -1; stepStringLoad treats -2 in entry 0 as a request to
   * load the header.
   */
  public byte[] stringSlots;
  public StringBuffer[][] stringTable;
  /**
   * Step counter of the string-loading stage; stepStringLoad ends the stage when it reaches 1.
   */
  public int stringLoadStep = 0;
  private GameMidlet midlet;
  /**
   * Set by hideNotify so the next running frame clears the screen and restores the game state.
   */
  public boolean resumeFlag = false;
  public int hideCount = 0;


  public void run()
  {
    Thread.currentThread();


    // Full-screen mode is set before getGraphics so the off-screen buffer covers the whole
    // display.
    setFullScreenMode(true);

    // GameCanvas returns graphics for its off-screen buffer, and flushGraphics copies that buffer
    // to the display each frame.
    Graphics graphics = getGraphics();
    // The loop ends only when the controller's running flag becomes zero; shutdown then follows
    // below.
    while (this.midlet.running != 0)
    {
      // While the canvas is hidden no frame is drawn, but the loop still yields so it does not
      // starve other threads.
      if (isShown())
      {
        this.frameStart = System.currentTimeMillis();
        drawFrame(graphics);
        flushGraphics();
        this.lastTick = (System.currentTimeMillis() - this.frameStart);
        // Example: with frameDelay 50 and a 20 ms frame, the thread waits 30 ms. Waiting on this
        // inside synchronized lets another thread notify it to wake early; wait() outside the
        // monitor would throw.
        if (this.lastTick < this.frameDelay) {
          try
          {
            synchronized (this)
            {
              wait(this.frameDelay - this.lastTick);
            }
            this.lastTick = (System.currentTimeMillis() - this.frameStart);
          }
          catch (Exception e) {}
        }
      }
      Thread.yield();
    }
    // Sound is stopped and disabled before the MIDlet is destroyed and then tells the platform it
    // has finished.
    this.soundPlayer.stop();
    this.soundPlayer.enabled = false;



    this.midlet.destroyApp(false);
    this.midlet.notifyDestroyed();
  }

  public void setTexts(StringBuffer newMessage, StringBuffer newHintText)
  {
    this.message = newMessage;
    this.hintText = newHintText;
  }

  public void vibrate(int type, long duration)
  {
    // A vibrationSetting of 0 turns vibration off, so neither the device call nor the timer state
    // is touched.
    if (this.vibrationSetting == 0) {
      return;
    }
    try
    {
      // Display.vibrate takes an int millisecond count, so the long duration is truncated.
      // Failures are swallowed so input handling is never interrupted.
      this.midlet.display.vibrate((int)duration);
    }
    catch (Exception e) {}
    // The end time is recorded even if the device call failed, so updateVibration still sends the
    // stop call later.
    this.vibrationEndTime = duration + System.currentTimeMillis();
    this.vibrationState = 1;
  }

  public void stopVibration()
  {
    this.vibrationState = 0;
    try
    {
      this.midlet.display.vibrate(0);
    }
    catch (Exception e) {}
  }

  public void updateVibration()
  {
    // Polled per frame; the stop call is sent only once the recorded end time has passed.
    if ((this.vibrationState == 1) && (System.currentTimeMillis() > this.vibrationEndTime)) {
      stopVibration();
    }
  }

  // Reads a little-endian 16-bit value
  public static short readShort(InputStream stream)
  {
    short s = 0;
    try
    {
      // The first byte read is the low byte. Example: bytes 0x34 then 0x12 give 0x1234. At end of
      // stream read() returns -1, which sets every bit, so the result is -1.
      s = (short)stream.read();
      s = (short)(s | stream.read() << 8);
    }
    catch (Exception exception) {}
    return s;
  }

  public static void drawOutlinedString(String s, Graphics graphics, int x, int y, int anchor)
  {
    // Draws the string at all nine offsets from -1 to 1 in each axis; callers then draw the main
    // text on top in another colour to leave a one-pixel border.
    for (int i = -1; i < 2; i++) {
      for (int j = -1; j < 2; j++) {
        graphics.drawString(s, x + i, y + j, anchor);
      }
    }
  }

  // Flag 1 draws an outline, flag 2 centres the text vertically, flag 4 pages the text from textOffset
  public static int drawWrappedText(StringBuffer text, Graphics graphics, int x, int y, int anchor, int fontFace, int fontStyle, int fontSize, int lineHeight, int maxWidth, int maxHeight, int color, int flags, int outlineColor, int spacing)
  {
    String content = text.toString();
    // The chosen font is stored in the static font field and set on graphics. A null graphics only
    // measures: lines are laid out and maxLineWidth is updated, but nothing is drawn.
    font = Font.getFont(fontFace, fontStyle, fontSize);
    if (graphics != null) {
      graphics.setFont(font);
    }
    int height = lineHeight;
    if ((flags & 0x4) != 0) {
      content = content.substring(textOffset);
    }
    // strIndex is the scan position in content, consumed counts characters consumed and is
    // compared with the length strLen to detect the end, and lineBuffer holds the line being built.
    int strIndex = 0;int consumed = 0;
    StringBuffer lineBuffer = new StringBuffer();
    int strLen = content.length();
    maxLineWidth = 0;
    int startY = y;
    // With flag 2 this first pass starts at y = 0 and draws nothing, so the final y is the total
    // text height.
    if ((flags & 0x2) != 0) {
      y = 0;
    }
    while (consumed < strLen)
    {
      // Each word is taken up to and including its trailing space; the last word runs to the end
      // of the text.
      int breakIndex = content.indexOf(" ", strIndex);
      if (breakIndex == -1) {
        breakIndex = content.length() - 1;
      }
      String word = content.substring(strIndex, breakIndex + 1);

      // An "@" marks a forced line break: the word is cut before it and consumed counts the
      // marker character.
      breakIndex = word.indexOf("@");
      if (breakIndex != -1)
      {
        word = word.substring(0, breakIndex);
        consumed++;
      }
      else if (word.indexOf("&") != -1)
      {
        // Parses the decimal digits after the first character of an "&" word. The marker is
        // replaced in content by the label text, and strLen grows by the label's length. The
        // rescan then starts at strIndex, so the label is wrapped like normal words.
        int labelNumber = 0;
        int wordEndIndex;
        for (wordEndIndex = 1; wordEndIndex < word.length(); wordEndIndex++)
        {
          char c = word.charAt(wordEndIndex);
          if ((c < '0') || (c > '9')) {
            break;
          }
          labelNumber = labelNumber * 10 + (c - '0');
        }
        String labelText = labelTexts[(labelNumber - 1)].toString();
        content = new StringBuffer().append(content.substring(0, strIndex)).append(labelText).append(content.substring(strIndex + wordEndIndex)).toString();
        consumed += wordEndIndex;
        strLen += labelText.length();
        word = "";
      }
      else
      {
        strIndex += word.length();
      }
      int lineSize = font.stringWidth(new StringBuffer().append(word).append(lineBuffer.toString()).toString()) + lineBuffer.length() * 0;
      // The line is flushed when adding the word would exceed maxWidth, when the text is used up,
      // or at a "@" break. An over-wide word is then appended to the new empty line below.
      if ((lineSize > maxWidth) || (consumed + lineBuffer.length() >= strLen) || (breakIndex != -1))
      {
        if (breakIndex != -1)
        {
          // At a break the word joins the line only if it fits; otherwise strIndex is not advanced
          // and the same word is read again on the next pass.
          if (lineSize < maxWidth)
          {
            lineBuffer.append(word);
            strIndex += breakIndex + 1;
          }
          word = "";
        }
        if ((flags & 0x2) == 0)
        {
          // '§' is turned into a space only when drawn, so it joins words during wrapping but
          // shows as a space.
          String lineText = lineBuffer.toString().replace('§', ' ');

          if (graphics != null)
          {
            int lineOffset = 0;
            if ((anchor & 0x1) != 0) {
              lineOffset = lineText.length() * 0 >> 1;
            }
            if ((flags & 0x1) != 0)
            {
              graphics.setColor(outlineColor);
              drawOutlinedString(lineText, graphics, x - lineOffset, y, anchor);
            }
            graphics.setColor(color);
            graphics.drawString(lineText, x - lineOffset, y, anchor);
          }
          int lineWidth = font.stringWidth(lineText) + lineText.length() * 0;
          if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
          }
        }
        consumed += lineBuffer.length();
        lineBuffer.setLength(0);
        y += lineHeight;
        height += lineHeight;
        // When paging, the page stops once the accumulated height exceeds maxHeight. strIndex is
        // moved back before the pending word so the next page starts with it.
        if (((flags & 0x4) != 0) && (height > maxHeight))
        {
          strIndex -= word.length();
          break;
        }
      }
      // A single word wider than the line is split by inserting a space
      if ((lineBuffer.length() == 0) && (font.stringWidth(word) > maxWidth))
      {
        strIndex -= word.length();
        // Splits after as many characters as fit at the width of "_", minus 2. Example: maxWidth
        // 100 and a 6-pixel "_" give 100 / 6 - 2 = 14 characters.
        int spaceIndex = maxWidth / font.stringWidth("_") - 2;
        content = new StringBuffer().append(content.substring(0, strIndex + spaceIndex)).append(" ").append(content.substring(strIndex + spaceIndex)).toString();
        continue;
      }
      lineBuffer.append(word);
    }
    if ((flags & 0x2) != 0) {
      // The second pass draws with flag 2 cleared and starts half the measured height above the
      // given y. Example: three 12-pixel lines measure 36, so drawing starts at y - 18.
      return drawWrappedText(text, graphics, x, startY - (y >> 1), anchor, fontFace, fontStyle, fontSize, lineHeight, maxWidth, maxHeight, color, flags & 0xFFFFFFFD, outlineColor, spacing);
    }
    if ((flags & 0x4) != 0)
    {
      // If text remains, the next paged call resumes strIndex characters further on; otherwise
      // paging restarts from the beginning.
      if (consumed < strLen) {
        textOffset += strIndex;
      } else {
        textOffset = 0;
      }
    }
    // Returns the y just below the last line drawn, so callers can place following content.
    return y;
  }

  public static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int borderColor, int fillColor, Graphics graphics)
  {
    // Four pixels are kept for the border, so the fill scale uses the inner width. Example: width
    // 104, value 50 and maxValue 100 give a 50-pixel fill. maxValue must be non-zero, since
    // integer division by zero throws.
    width -= 4;
    graphics.setColor(16777215);
    graphics.fillRect(x, y, width + 4, height);
    graphics.setColor(borderColor);
    graphics.drawRect(x, y, width + 3, height - 1);
    value = value * width / maxValue;
    graphics.setColor(fillColor);
    graphics.fillRect(x + 2, y + 2, value, height - 4);
  }

  public int mapKeyCode(int keyCode)
  {
    // The digit keys '0' to '9' (codes 48 to 57) map to indices 0 to 9, '*' to 10 and '#' to 11.
    // Other fixed codes are checked before getGameAction, so their indices take priority over any
    // game action they would also report.
    if (keyCode == 48) {
      return 0;
    }
    if (keyCode == 49) {
      return 1;
    }
    if (keyCode == 50) {
      return 2;
    }
    if (keyCode == 51) {
      return 3;
    }
    if (keyCode == 52) {
      return 4;
    }
    if (keyCode == 53) {
      return 5;
    }
    if (keyCode == 54) {
      return 6;
    }
    if (keyCode == 55) {
      return 7;
    }
    if (keyCode == 56) {
      return 8;
    }
    if (keyCode == 57) {
      return 9;
    }
    if (keyCode == 42) {
      return 10;
    }
    if (keyCode == 35) {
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
    if (keyCode == -10) {
      return 12;
    }
    if (keyCode == -8) {
      return 14;
    }
    // Remaining keys fall back to the standard Canvas game actions (UP, DOWN, LEFT, RIGHT, FIRE
    // and GAME_A to GAME_D), and anything unrecognised returns 34.
    int gameAction = getGameAction(keyCode);
    if (gameAction == 1) {
      return 23;
    }
    if (gameAction == 6) {
      return 24;
    }
    if (gameAction == 2) {
      return 25;
    }
    if (gameAction == 5) {
      return 26;
    }
    if (gameAction == 8) {
      return 27;
    }
    if (gameAction == 9) {
      return 28;
    }
    if (gameAction == 10) {
      return 29;
    }
    if (gameAction == 11) {
      return 30;
    }
    if (gameAction == 12) {
      return 31;
    }
    return 34;
  }

  public void keyReleased(int keyCode)
  {
    releaseButton(this.keyMap[mapKeyCode(keyCode)]);
  }

  public void keyPressed(int keyCode)
  {
    // Records the frameCounter value at the time of the press and counts repeats of the same key
    // for multi-press handling.
    this.lastKeyTick = this.frameCounter;
    if (this.lastKeyCode == keyCode) {
      this.repeatCount += 1;
    } else {
      this.repeatCount = 1;
    }
    this.lastKeyCode = keyCode;

    pressButton(this.keyMap[mapKeyCode(keyCode)]);
  }

  public void pressButton(int buttons)
  {
    this.keysDown |= buttons;

    // Bits are ORed into the current slot, then the head moves on and wraps at 16. Example: head
    // 15 writes slot 15 and becomes 0. Press and release share one head, so slot order follows
    // event order across both queues.
    this.pressQueue[(this.keyQueueHead++)] |= buttons;
    this.keyQueueHead &= 0xF;
  }

  public void releaseButton(int buttons)
  {
    // XOR with all ones is the bitwise complement, so only the released buttons are cleared.
    this.keysDown &= (0xFFFFFFFF ^ buttons);

    this.releaseQueue[(this.keyQueueHead++)] |= buttons;
    this.keyQueueHead &= 0xF;
  }

  public void updateKeyState()
  {
    this.actionFlags = this.keysDown;
    // Keeps only bits that are set now but were not set at the previous call. Example: previous
    // 0110 and current 0011 give 0001. It must run once per frame for this edge detection to hold.
    this.keysPressed = ((this.actionFlags ^ this.keysPrevious) & this.actionFlags);

    this.keysPrevious = this.actionFlags;
  }

  public void resetInput()
  {
    this.frameCounter = 0;
    // frameCounter doubles as the loop counter, so it is left at 16 after the reset rather than 0.
    while (this.frameCounter < 16)
    {
      this.releaseQueue[this.frameCounter] = (this.pressQueue[this.frameCounter] = 0);

      this.frameCounter += 1;
    }
    this.lastKeyCode = (this.lastKeyTick = this.repeatCount = 0);
    this.keyFlags = (this.keysDown = this.keysPrevious = this.keysPressed = this.actionFlags = 0);

    this.keyQueueHead = 0;
    // Set to 15, the slot just before a head of 0.
    this.actionCursor = 15;
  }

  public void drawTileMap(Graphics graphics, int scrollX, int scrollY, boolean singleCell, int cellIndex)
  {
    // The map is 21 cells wide and 19 high with 18-pixel cells; the visible column range is
    // startCol..endCol and the row range is startRow..endRow, clamped to the map edge.
    int startCol = scrollX / 18;int startRow = scrollY / 18;
    int endCol = startCol + this.columnCount;int endRow = startRow + this.bufferRows;

    if (endCol > 21) {
      endCol = 21;
    }
    if (endRow > 19) {
      endRow = 19;
    }
    int startCol2 = startCol;int endCol2 = endCol;
    int startRow2 = startRow;int endRow2 = endRow;

    // lastCamX and lastCamY mark a second window of the same size. The first pass draws only the
    // visible columns outside that window's columns, across all visible rows. The second pass
    // draws the remaining columns, but only rows outside that window's rows.
    int lastStart = this.lastCamX / 18;
    int lastEndCol = lastStart + this.columnCount;
    if (lastEndCol > 21) {
      lastEndCol = 21;
    }
    int bufferY;
    if (startCol <= lastStart)
    {
      if (endCol > lastStart) {
        endCol = lastStart;
      }
    }
    else if ((endCol >= lastEndCol) && (startCol < lastEndCol)) {
      startCol = lastEndCol;
    }
    // If the first pass drew anything, the second pass's column range drops those columns from
    // whichever side they were on. If it drew nothing, the second pass keeps the full range.
    if (startCol < endCol) {
      if (startCol2 == startCol) {
        startCol2 = endCol;
      } else if (endCol2 == endCol) {
        endCol2 = startCol;
      }
    }
    lastStart = this.lastCamY / 18;
    int lastEndRow = lastStart + this.bufferRows;
    if (lastEndRow > 19) {
      lastEndRow = 19;
    }
    if (startRow2 <= lastStart)
    {
      if (endRow2 > lastStart) {
        endRow2 = lastStart;
      }
    }
    else if ((endRow2 >= lastEndRow) && (startRow2 < lastEndRow)) {
      startRow2 = lastEndRow;
    }
    // Screen x starts one cell left and steps by 18 modulo canvasWidth, giving positions in the
    // wrapped back buffer that drawBackground tiles. Example: startCol = 0 starts at -18 and first
    // draws at 0.
    int bufferX = (startCol - 1) * 18 % this.canvasWidth;
    for (int col = startCol; col < endCol; col++)
    {
      bufferX += 18;
      bufferX %= this.canvasWidth;
      bufferY = (startRow - 1) * 18 % this.bufferHeight;
      // The cell index also starts one row above, because each row step adds 21 before the cell is
      // used.
      int cell = col + (startRow - 1) * 21;
      for (int row = startRow; row < endRow; row++)
      {
        bufferY += 18;
        bufferY %= this.bufferHeight;
        cell += 21;
        int code = this.cellFlags[cell] & 0xFF;
        // With singleCell set, only the cell at cellIndex is redrawn, though the loops still visit
        // the whole range.
        if ((!singleCell) || (cell == cellIndex)) {
          drawCell(graphics, bufferX, bufferY, code, cell);
        }
      }
    }
    int bufferX2 = (startCol2 - 1) * 18 % this.canvasWidth;
    for (int col = startCol2; col < endCol2; col++)
    {
      bufferX2 += 18;
      bufferX2 %= this.canvasWidth;
      bufferY = (startRow2 - 1) * 18 % this.bufferHeight;
      int cell = col + (startRow2 - 1) * 21;
      for (int row = startRow2; row < endRow2; row++)
      {
        bufferY += 18;
        bufferY %= this.bufferHeight;
        cell += 21;
        int code = this.cellFlags[cell] & 0xFF;
        if ((!singleCell) || (cell == cellIndex)) {
          drawCell(graphics, bufferX2, bufferY, code, cell);
        }
      }
    }
  }

  // Draws the wrapped back buffer in four pieces so that it tiles across the scroll position
  public void drawBackground(int scrollX, int scrollY)
  {
    // The scroll is reduced modulo the buffer size and negated, so the buffer's origin lands at or
    // left of and above 0. Example: scrollX 250 with canvasWidth 240 gives -10. Copies are then
    // drawn at that offset and one buffer size further on each axis, covering the wrap seam.
    scrollX %= this.canvasWidth;
    scrollY %= this.bufferHeight;
    scrollX = -scrollX;scrollY = 0 - scrollY;
    int seamX = scrollX + this.canvasWidth;int seamY = scrollY + this.bufferHeight;
    setClipRect(0, 0, this.canvasWidth, this.bufferHeight);
    this.backGraphics.setClip(-scrollX, -scrollY, seamX, seamY);
    this.screen.drawImage(this.backBuffer, scrollX, scrollY, 0);

    this.backGraphics.setClip(0, -scrollY, -scrollX, seamY);
    this.screen.drawImage(this.backBuffer, seamX, scrollY, 0);

    this.backGraphics.setClip(-scrollX, 0, seamX, -scrollY);
    this.screen.drawImage(this.backBuffer, scrollX, seamY, 0);

    this.backGraphics.setClip(0, 0, -scrollX, -scrollY);
    this.screen.drawImage(this.backBuffer, seamX, seamY, 0);
    // Restores the full buffer-sized clip after the four partial draws.
    this.backGraphics.setClip(0, 0, this.canvasWidth, this.bufferHeight);
  }

  /*
   * Draws single cells of a board 21 cells wide, reads level data from a bundled resource, and
   * resets per-level state. drawCell picks a sprite from the cell code's type and state nibbles, or
   * uses a checkerboard with an overlay from cellKinds, then adds an item sprite from cellContent.
   * All per-cell arrays are indexed row by row, 21 cells to a row. The read helpers loop over
   * DataInputStream.read until a buffer is full, and loadLevelCodes uses them to build a 100-entry
   * table. resetLevelState writes into the cell and entity arrays without checks, so those arrays must be
   * allocated before it runs.
   */

  public void drawCell(Graphics g, int px, int py, int code, int idx) {

    try {
      // low nibble is the cell type, the next nibble its state
      int cellType = code & 15;
      int cellState = (code >> 4) & 15;
      if (cellType < 0 || cellType >= tileTypeSprites.length) {
        return;
      }
      // Sprites are drawn centred at px+9, py+9, and this clip keeps them inside the 18x18
      // cell; the clip is widened again after drawing.
      setClipRect(px, py, 18, 18);
      if (tileTypeSprites[cellType] >= 0) {
        // A state nibble other than 15 always draws the fixed sprite on the else branch,
        // whatever the type.
        if (cellState == 15 &&
            (cellType == 3 || cellType == 2)) {
          // types 2 and 3 take their sprite from the level's tile index
          drawTile(px + 9, py + 9, brickSprites[brickVariant[idx]],
              g, screenGraphics);
        } else if (cellState == 15) {
          drawTile(px + 9, py + 9, tileTypeSprites[cellType],
              g, screenGraphics);
        } else {
          drawTile(px + 9, py + 9, 262148,
              g, screenGraphics);
        }
      } else {
        // checkerboard background chosen by column and row parity
        drawTile(px + 9, py + 9,
            cellSprites[(idx % 21) % 2][(idx / 21) % 2], g, screenGraphics);
        // Kind 0 adds no overlay; kinds 1 to 28 map to overlaySprites[kind-1], which has
        // exactly 28 entries; larger kinds draw nothing.
        switch (cellKinds[idx]) {
          case 0:
            break;
          default:
            if (cellKinds[idx] <= 28) {
              drawTile(px + 9, py + 9,
                  overlaySprites[cellKinds[idx] - 1], g, screenGraphics);
            }
        }
      }

      // Items are drawn only while the low nibble of the cell flags is zero, and resetLevelState
      // leaves that nibble unchanged.
      if (cellContent[idx] > 0 && (cellFlags[idx] & 15) == 0) {
        drawTile(px + 9, py + 9,
            pickupSprites[cellContent[idx]], g, screenGraphics);
      }

    } catch (Exception e) {
    }
    // Runs even when drawing threw, because the catch swallows the exception, so the next cell
    // starts from the full clip of 208 wide by 208 minus panelOffset high.
    setClipRect(0, 0, 208, 208 - panelOffset);
  }
  // skip the given number of bytes
  public void readBlock(DataInputStream stream, int count) throws IOException {
    // The bytes are only consumed to move the stream forward, and the buffer is then
    // discarded.
    byte[] buffer = new byte[count];
    readFully(stream, buffer);
    buffer = null;
  }
  // keep reading until the buffer is full or the stream ends
  public void readFully(DataInputStream stream, byte[] buffer) throws IOException {
    int bytesRead = 0;
    int filledSoFar = 0;

    do {
      // read may return fewer bytes than requested, so the offset advances by each count
      // until the buffer is full or -1 signals the end of the stream.
      bytesRead = stream.read(buffer, filledSoFar, buffer.length - filledSoFar);
      filledSoFar += bytesRead;
    } while (bytesRead != -1 && filledSoFar < buffer.length);

  }
  public byte readByte(DataInputStream stream) throws Exception {
    byte[] buffer = new byte[1];
    readFully(stream, buffer);
    return buffer[0];
  }
  // big-endian short
  public short readShort(DataInputStream stream) throws Exception {
    byte[] buffer = new byte[2];
    readFully(stream, buffer);
    // Masking the high byte stops sign extension; for example bytes 0x01, 0x02 give 0x0102,
    // which is 258.
    return ((short) (((buffer[1]) & (255)) | ((buffer[0] << 8) & (65280))));
  }

  /**
   * Reset the level state, the cells and all entities to their starting values.
   */
  public void resetLevelState() {
    animFrame = 0;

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

    // Sets the deadline 60000 ms, which is one minute, after the reset.
    timerEnd = System.currentTimeMillis() + 60000L;

    timedTiles = 0;

    // reset all 19 x 21 cells
    int idx = 0;
    // The loop counters run downwards but idx runs upwards, so each index from 0 to 398 (19
    // times 21) is visited once.
    for (int y = 18; y >= 0; y--) {
      for (int x = 20; x >= 0; x--) {
        // set the high nibble of the flags; an open hole closes for routes too, and loses its mark
        if ((cellFlags[idx] & 0xf0) != 0xf0) {
          walkable[idx] = 0;
        }
        cellFlags[idx] = (short) (cellFlags[idx] & 0xf | 240);
        tileTimes[idx] = -1;
        idx++;
      }
    }
    // reset all entities to their start positions
    for (int i = (entityCount - 1); i >= 0; i--) {
      cellEntities[i][1] = 5;
      // Slots 7 and 8 hold the entity's starting values, which are copied back into slots 2
      // and 3.
      cellEntities[i][2] = cellEntities[i][7];
      cellEntities[i][3] = cellEntities[i][8];
      cellEntities[i][6] = 0;
      cellEntities[i][4] = 0;
      cellEntities[i][11] = -1;
      cellEntities[i][12] = 3;
      entityTimes[i] = System.currentTimeMillis();
    }
    lastCamX = -5000;
    lastCamY = -5000;

  }
  /**
   * load in the level code data file, two byte big-endian values
   */
  public void loadLevelCodes() {
    try {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/co.dat"));
      // Entry 0 is fixed, and entries 1 to 99 come from 198 bytes of the file. If an
      // exception is swallowed, the entries not yet read stay 0.
      levelCodes = new short[100];
      levelCodes[0] = 0x0FFF;
      for (int i = 1; i < 100; i++) {
        levelCodes[i] = readShort(stream);
      }
      stream.close();
    } catch (Exception e) {
    }
  }

  /*
   * Reads one level record from a packed resource, expands it into parallel 19-by-21 cell arrays,
   * and derives drawing and movement data from those cells. loadLevel finds the pack and record and
   * unpacks terrain nibbles into cellFlags. Only when the level differs from the last one built does
   * it pick a tile image for each wall cell into brickVariant and scatter random decorations into
   * cellKinds. It then places content and entities from the record, reads the start position, and
   * rebuilds walkable along with a graph of points at type-5 cells in nodes, each with four
   * neighbour links. Every neighbour test is preceded by an updateCellNeighbors call, because the
   * tests read the fields left after that call.
   */

  // Loads a packed level definition and prepares runtime data structures for play.
  public void loadLevel(int level) {
    // Any exception from the resource, the stream or an array index ends the method silently. The
    // flags and loadedLevel at the end are therefore updated only when the whole record was read.
    try {
      timedTiles = 0;
      int pack = 0;
      // Levels come in packs of 25: indices 0-24 use pack 0, 25-49 pack 1, 50-74 pack 2, and above
      // 74 pack 3. For level 57 the pack is 2 and 57 - 50 = 7 records are skipped.
      if (level > 74) {
        pack = 3;
      } else if (level > 49) {
        pack = 2;
      } else if (level > 24) {
        pack = 1;
      }
      DataInputStream dataInputStream = new DataInputStream((getClass()).getResourceAsStream("/lv" + pack + ".bin"));
      // Skip the records of the earlier levels in this pack.
      while (level - (pack * 25) != 0) {
        // A record is 165 packed cell bytes, a content count with 3 bytes per item, an entity
        // count with 3 bytes per entity, then 2 start bytes. This matches the reads made below for
        // the chosen level.
        readBlock(dataInputStream, 165);
        readBlock(dataInputStream, 3 * (readByte(dataInputStream) & 0xFF));
        entityCount = readByte(dataInputStream) & 0xFF;
        readBlock(dataInputStream, entityCount * 3 + 2);
        level--;
      }
      // 165 bytes = 15 unpacked rows (3 to 17) of 11 bytes each.
      byte[] packed = new byte[165];
      readFully(dataInputStream, packed);
      // The grid arrays are allocated once and reused by later loads.
      if (cellFlags == null) {
        brickVariant = new byte[19 * 21];
        walkable = new byte[19 * 21];
        cellFlags = new short[19 * 21];
        tileTimes = new long[19 * 21];
        nodes = new byte[3 * 100];
        nodeOpen = new byte[100 / 2];
        nodeVisited = new byte[100 / 2];
        cellKinds = new byte[19 * 21];
        cellContent = new byte[19 * 21];
      }
      // Bottom row is always solid.
      for (int i = 0; i < 21; i++) {
        // 243 is 0xF3: the high nibble is set and the type is 3, which the 2-to-3 range tests
        // below accept.
        cellFlags[18 * 21 + i] = 243;
      }
      // Each packed byte holds two cells, one per nibble.
      int src = 0;
      // Unpacking starts at row 3. Rows 0 to 2 are never written here, so they keep their
      // allocation zeros or whatever was stored there earlier.
      int cell = 3 * 21;
      coinsLeft = 0;
      for (int row = 3; row < 18; row++) {
        for (int col = 0; col < 11; col++) {
          cellContent[cell] = 0;
          // The high nibble gives the even column and the low nibble the odd column, each tagged
          // with 0xF0.
          cellFlags[cell] = (short) (((packed[src] >> 4) & 0xF) | 0xF0);
          tileTimes[cell] = -1;
          // A type 1 cell becomes an empty 240 cell carrying content 7 and is counted in
          // coinsLeft.
          if ((cellFlags[cell] & 0xF) == 1) {
            cellFlags[cell] = 240;
            cellContent[cell] = 7;
            coinsLeft++;
          }
          cell++;
          // On the 11th byte, col 10 gives 21, so its low nibble is dropped. Eleven even cells
          // plus ten odd ones keep cell aligned with the start of the next row.
          if (((col * 2) + 1) < 21) {
            cellContent[cell] = 0;
            cellFlags[cell] = (short) (packed[src] & 0xF | 0xF0);
            tileTimes[cell] = -1;
            if ((cellFlags[cell] & 0xF) == 1) {
              cellFlags[cell] = 240;
              cellContent[cell] = 7;
              coinsLeft++;
            }
            cell++;
          }
          src++;
        }
      }
      drawMap();
      // failures counts failed draws in a row. The group flags and pair counters are not reset
      // between rows, so each rebuild places at most one block of each 2-by-2 kind and three of
      // each pair kind.
      int failures = 0;
      int placedGroup16 = 0;
      int placedGroup23 = 0;
      int pairs19 = 0;
      int pairs27 = 0;
      try {
        // Tile images and decorations are rebuilt only for a level that differs from the last one
        // built; a restart keeps the previous ones, unless a hole was dug (loadedLevel -1).
        if (loadedLevel != levelIndex) {
          // Rows run bottom to top and columns right to left. The bound 399 = 19 * 21 guards the
          // look at the cell below on row 18.
          for (int row = 18; row >= 0; row--) {
            int rowStart = row * 21;
            for (int col = 20; col >= 0; col--) {
              int solidBelow = (col + rowStart + 21 < 399) && (((cellFlags[col + rowStart + 21] & 15) >= 2) && ((cellFlags[col + rowStart + 21] & 15) <= 3) || ((cellFlags[col + rowStart + 21] & 15) == 5)) ? 1 : 0;
              int solidHere = (((cellFlags[col + rowStart] & 15) >= 2) && ((cellFlags[col + rowStart] & 15) <= 3) ? 1 : 0);
              // Example: a type 0 cell over a type 3 cell gets cover 2, a type 4 cell over a type
              // 0 cell gets 1, and any type 2 or 3 cell gets 0.
              if ((solidHere == 0) && (((cellFlags[col + rowStart] & 15) == 4) || ((cellFlags[col + rowStart] & 15) == 5) || (solidBelow != 0))) {
                walkable[col + rowStart] = ((col + rowStart) + 21 < 399) && ((cellFlags[col + rowStart + 21] & 15) != 0) && ((cellFlags[col + rowStart + 21] & 15) != 4) ? (byte) 2 : (byte) 1;
              } else {
                walkable[col + rowStart] = 0;
              }
              // Precalculate tile image
              cellKinds[col + rowStart] = 0;
              brickVariant[col + rowStart] = 0;
              // Call a neighbour closed when its type is outside 0, 4 and 5, or, for tileDown,
              // outside 0 and 4. Type 3 cells pick an image from whether tileLeft, tileRight and
              // tileDown are closed and from westOpen. For example, all three closed with westOpen
              // false gives 16.
              if ((cellFlags[col + rowStart] & 15) == 3) {
                updateCellNeighbors(col * 18, row * 18);
                boolean westOpen = false;
                // For type 3, a type-2 value in tileUp also counts as open; the type-2 branch
                // below leaves it out.
                if (((tileUp & 15) == 0) || ((tileUp & 15) == 4) || ((tileUp & 15) == 5) || ((tileUp & 15) == 2)) {
                  westOpen = true;
                }
                if (((tileLeft & 15) != 0) && ((tileLeft & 15) != 4) && ((tileLeft & 15) != 5)) {
                  if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                    if (((tileDown & 15) != 0) && ((tileDown & 15) != 4)) {
                      brickVariant[col + rowStart] = (byte) (westOpen ? 46 : 16);
                    } else {
                      brickVariant[col + rowStart] = (byte) (westOpen ? 10 : 45);
                    }
                  } else {
                    if (((tileDown & 15) != 0) && ((tileDown & 15) != 4)) {
                      brickVariant[col + rowStart] = (byte) (westOpen ? 11 : 14);
                    } else {
                      brickVariant[col + rowStart] = (byte) (westOpen ? 7 : 5);
                    }
                  }
                } else {
                  if (((tileDown & 15) != 0) && ((tileDown & 15) != 4)) {
                    if (westOpen) {
                      if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                        brickVariant[col + rowStart] = 12;
                      } else {
                        brickVariant[col + rowStart] = 1;
                      }
                    } else if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                      brickVariant[col + rowStart] = 15;
                    } else {
                      brickVariant[col + rowStart] = 2;
                    }
                  } else if (westOpen) {
                    if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                      brickVariant[col + rowStart] = 8;
                    } else {
                      brickVariant[col + rowStart] = 9;
                    }
                  } else if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                    brickVariant[col + rowStart] = 6;
                  } else {
                    brickVariant[col + rowStart] = 4;
                  }
                }
              } else if ((cellFlags[col + rowStart] & 15) == 2) {
                updateCellNeighbors(col * 18, row * 18);
                boolean westOpen = false;
                if (((tileUp & 15) == 0) || ((tileUp & 15) == 4) || ((tileUp & 15) == 5)) {
                  westOpen = true;
                }
                if (((tileLeft & 15) != 0) && ((tileLeft & 15) != 4) && ((tileLeft & 15) != 5)) {
                  if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                    if (((tileDown & 15) != 0) && ((tileDown & 15) != 4)) {
                      if (westOpen) {
                        if ((tileRight & 15) == 3) {
                          if ((tileLeft & 15) == 3) {
                            brickVariant[col + rowStart] = 17;
                          } else {
                            brickVariant[col + rowStart] = 26;
                          }
                        } else if ((tileLeft & 15) == 3) {
                          brickVariant[col + rowStart] = 25;
                        } else {
                          brickVariant[col + rowStart] = 44;
                        }
                      } else if ((tileRight & 15) == 3) {
                        if ((tileLeft & 15) == 3) {
                          brickVariant[col + rowStart] = 18;
                        } else {
                          brickVariant[col + rowStart] = 28;
                        }
                      } else if ((tileLeft & 15) == 3) {
                        brickVariant[col + rowStart] = 27;
                      } else {
                        brickVariant[col + rowStart] = 43;
                      }
                    } else if (westOpen) {
                      if ((tileRight & 15) == 3) {
                        if ((tileLeft & 15) == 3) {
                          brickVariant[col + rowStart] = 20;
                        } else {
                          brickVariant[col + rowStart] = 22;
                        }
                      } else if ((tileLeft & 15) == 3) {
                        brickVariant[col + rowStart] = 21;
                      } else {
                        brickVariant[col + rowStart] = 37;
                      }
                    } else if ((tileRight & 15) == 3) {
                      if ((tileLeft & 15) == 3) {
                        brickVariant[col + rowStart] = 19;
                      } else {
                        brickVariant[col + rowStart] = 24;
                      }
                    } else if ((tileLeft & 15) == 3) {
                      brickVariant[col + rowStart] = 23;
                    } else {
                      brickVariant[col + rowStart] = 42;
                    }
                  } else if (((tileDown & 15) != 0) && ((tileDown & 15) != 4)) {
                    if (westOpen) {
                      brickVariant[col + rowStart] = 38;
                    } else {
                      brickVariant[col + rowStart] = 40;
                    }
                  } else if (westOpen) {
                    brickVariant[col + rowStart] = 34;
                  } else {
                    brickVariant[col + rowStart] = 32;
                  }
                } else if (((tileDown & 15) != 0) && ((tileDown & 15) != 4)) {
                  if (westOpen) {
                    if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                      brickVariant[col + rowStart] = 39;
                    } else {
                      brickVariant[col + rowStart] = 30;
                    }
                  } else if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                    brickVariant[col + rowStart] = 41;
                  } else {
                    brickVariant[col + rowStart] = 43;
                  }
                } else if (westOpen) {
                  if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                    brickVariant[col + rowStart] = 35;
                  } else {
                    brickVariant[col + rowStart] = 36;
                  }
                } else if (((tileRight & 15) != 0) && ((tileRight & 15) != 4) && ((tileRight & 15) != 5)) {
                  brickVariant[col + rowStart] = 33;
                } else {
                  brickVariant[col + rowStart] = 31;
                }
              }
            }
          }
          // Advances the generator; the value itself is not used.
          random.nextInt();
          // Randomly assign cellKinds row by row, one slot per fifth of the row.
          for (int row = 0; row < 19; row++) {
            int placed = 0;
            while (placed < 4) {
              // Math.abs keeps the remainder in 0-4 when nextInt is negative; roll is likewise
              // 0-29.
              int col = (5 * placed) + Math.abs(random.nextInt() % 5);
              int rowStart = row * 21;
              updateCellNeighbors(col * 18, row * 18);
              int roll = Math.abs(random.nextInt() % 30);
              // A spot qualifies only if its own type is 0, the tileDown value has type 2 or 3,
              // and no decoration is stored there yet.
              if (((tileHere & 15) == 0) && ((tileDown & 15) >= 2) && ((tileDown & 15) <= 3) && (cellKinds[col + rowStart] == 0)) {
                switch (roll) {
                // Rolls 0 and 1 put kind 1 one row up, which needs a type-0 tileUp and a row
                // above.
                case 0:
                case 1:
                  if ((tileUp & 15) == 0 && row > 0) {
                    placed++;
                    failures = 0;
                    cellKinds[(col + rowStart) - 21] = 1;
                    break;
                  }
                  failures++;
                  break;
                case 5:
                case 6:
                case 15:
                case 16:
                case 17:
                  // Builds a 2-by-2 block with kinds 16 and 17 on this row and 6 and 7 above,
                  // trying the partner on the right first, then on the left. Off-grid neighbours
                  // read as 243, whose type 3 fails the empty test above but passes the 2-to-3
                  // floor test.
                  if (placedGroup16 == 0 && (tileUp & 15) == 0) {
                    short diagonalAbove = 243;
                    if (row > 0 && col < 20) {
                      diagonalAbove = cellFlags[col + 1 + rowStart - 21];
                    }
                    if (((tileRight & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col + 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup16 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 17;
                        cellKinds[col + rowStart] = 16;
                        cellKinds[(col + 1 + rowStart) - 21] = 7;
                        cellKinds[col + rowStart - 21] = 6;
                        break;
                      }
                    }
                    if (row > 0 && col > 0) {
                      diagonalAbove = cellFlags[(col - 1 + rowStart) - 21];
                    }
                    if (((tileLeft & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col - 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup16 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 16;
                        cellKinds[col + rowStart] = 17;
                        cellKinds[(col - 1 + rowStart) - 21] = 6;
                        cellKinds[col + rowStart - 21] = 7;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                // Rolls 11, 20 and 21, like 28 and 29, always count as failures.
                case 11:
                case 20:
                case 21:
                  failures++;
                  break;
                case 12:
                case 13:
                case 22:
                case 23:
                  // Same 2-by-2 rule with kinds 23 and 24 on this row and 13 and 14 above, one
                  // block per rebuild.
                  if (placedGroup23 == 0 && (tileUp & 15) == 0) {
                    short diagonalAbove = 243;
                    if (row > 0 && col < 20) {
                      diagonalAbove = cellFlags[col + 1 + rowStart - 21];
                    }
                    if (((tileRight & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col + 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup23 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 24;
                        cellKinds[col + rowStart] = 23;
                        cellKinds[(col + 1 + rowStart) - 21] = 14;
                        cellKinds[col + rowStart - 21] = 13;
                        break;
                      }
                    }
                    if (row > 0 && col > 0) {
                      diagonalAbove = cellFlags[(col - 1 + rowStart) - 21];
                    }
                    if (((tileLeft & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col - 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup23 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 23;
                        cellKinds[col + rowStart] = 24;
                        cellKinds[(col - 1 + rowStart) - 21] = 13;
                        cellKinds[col + rowStart - 21] = 14;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                // Builds a vertical pair, with kind 15 one row up and kind 25 here.
                case 14:
                case 24:
                  if ((tileUp & 15) == 0 && row > 0) {
                    placed++;
                    failures = 0;
                    cellKinds[(col + rowStart) - 21] = 15;
                    cellKinds[col + rowStart] = 25;
                    break;
                  }
                  failures++;
                  break;
                case 18:
                case 19:
                  // Builds the horizontal pair 19 then 20, left to right, up to three per rebuild.
                  // The partner also needs a type 2 or 3 cell under it.
                  if (pairs19 < 3) {
                    if ((tileRight & 15) == 0 && cellKinds[col + 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 20;
                        cellKinds[col + rowStart] = 19;
                        pairs19++;
                        break;
                      }
                    }
                    if ((tileLeft & 15) == 0 && cellKinds[col - 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 19;
                        cellKinds[col + rowStart] = 20;
                        pairs19++;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                case 26:
                case 27:
                  // Same pair rule with kinds 27 and 28.
                  if (pairs27 < 3) {
                    if ((tileRight & 15) == 0 && cellKinds[col + 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 28;
                        cellKinds[col + rowStart] = 27;
                        pairs27++;
                        break;
                      }
                    }
                    if ((tileLeft & 15) == 0 && cellKinds[col - 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 27;
                        cellKinds[col + rowStart] = 28;
                        pairs27++;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                case 28:
                case 29:
                  failures++;
                  break;
                // The remaining rolls 2-4, 7-10 and 25 store roll + 1 directly; for example, roll
                // 8 gives kind 9.
                default:
                  placed++;
                  failures = 0;
                  cellKinds[(col + rowStart)] = (byte) (roll + 1);
                  break;
                }
              } else {
                failures++;
              }
              // Three failures in a row give up on this slot, so the while loop always ends.
              if (failures > 2) {
                placed++;
                failures = 0;
              }
            }
          }
        }
      } catch (Exception e) {
      }
      // The inner catch swallows any exception from the rebuild, so the content records are still
      // read. Each item is kind, column and row, with the row offset by 3 to match the unpacked
      // area; kind 6 is stored as 1.
      byte contentCount = readByte(dataInputStream);
      for (int i = 0; i < contentCount; i++) {
        byte kind = readByte(dataInputStream);
        byte x = readByte(dataInputStream);
        int y = readByte(dataInputStream) + 3;
        cellContent[x + (y * 21)] = (byte) (kind - 6 + 1);
      }
      byte entities = readByte(dataInputStream);
      entityTimes = new long[entities];
      cellEntities = new int[entities][13];
      // Java evaluates arguments left to right, so addEntity gets the three bytes in file order,
      // with the last one shifted down 3 rows.
      entityCount = 0;
      for (int i = 0; i < entities; i++) {
        addEntity(readByte(dataInputStream), readByte(dataInputStream), readByte(dataInputStream) + 3);
      }
      // Example: start bytes 4 and 10 give startX 72 and startY 10 * 18 + 54 = 234. playerX then
      // takes startX and playerY takes startY.
      startX = (readByte(dataInputStream) * 18);
      startY = (readByte(dataInputStream) * 18) + 54;
      playerX = startX;
      playerY = startY;
      cameraX = 170;
      cameraY = 0;
      camTargetX = 0;
      camTargetY = 0;
      dataInputStream.close();
      waitFrame();
      // Cover is computed again for rows 17 up to 0 with the same rule. row + 1 never exceeds 18
      // here, so the 399 check is left out, and row 18 keeps its value from the first pass.
      if (loadedLevel != levelIndex) {
        for (int row = 17; row >= 0; row--) {
          int rowStart = row * 21;
          for (int col = 20; col >= 0; col--) {
            int solidBelow = (((cellFlags[col + rowStart + 21] & 15) >= 2) && ((cellFlags[col + rowStart + 21] & 15) <= 3) || ((cellFlags[col + rowStart + 21] & 15) == 5)) ? 1 : 0;
            int solidHere = (((cellFlags[col + rowStart] & 15) >= 2) && ((cellFlags[col + rowStart] & 15) <= 3) ? 1 : 0);
            if ((solidHere == 0) && (((cellFlags[col + rowStart] & 15) == 4) || ((cellFlags[col + rowStart] & 15) == 5) || (solidBelow != 0))) {
              walkable[col + rowStart] = ((cellFlags[col + rowStart + 21] & 15) != 0) && ((cellFlags[col + rowStart + 21] & 15) != 4) ? (byte) 2 : (byte) 1;
            } else {
              walkable[col + rowStart] = 0;
            }
          }
        }
        // Entries come from type 5 cells scanned bottom-up: the cell just above when tileHere has
        // type 0 after the call at row - 1, and the cell itself when tileDown has type 2 or 3 or a
        // side neighbour has nonzero cover. Only column and row are written here; the links are
        // filled next.
        nodeCount = 0;
        for (int row = 18; row >= 3; row--) {
          int rowStart = row * 21;
          for (int col = 20; col >= 0; col--) {
            if ((cellFlags[rowStart + col] & 15) == 5) {
              updateCellNeighbors(col * 18, (row - 1) * 18);
              int entry = nodeCount * 6;
              if ((tileHere & 15) == 0) {
                nodes[entry] = (byte) col;
                nodes[entry + 1] = (byte) (row - 1);
                nodeCount++;
                entry = nodeCount * 6;
              }
              updateCellNeighbors(col * 18, row * 18);
              if (((tileDown & 15) >= 2) && ((tileDown & 15) <= 3)) {
                nodes[entry] = (byte) col;
                nodes[entry + 1] = (byte) row;
                nodeCount++;
              } else if (
                  (col > 0 && walkable[rowStart + col - 1] != 0)
                  || (col < 20 && walkable[rowStart + col + 1] != 0)) {
                nodes[entry] = (byte) col;
                nodes[entry + 1] = (byte) row;
                nodeCount++;
              }
            }
          }
        }
        // Link every entry to its nearest reachable neighbours in each direction.
        for (int node = 0; node < nodeCount; node++) {
          // Slots 2 to 5 hold indices of other entries, with Byte.MAX_VALUE meaning none. Slot 3
          // is the nearest above, 2 below, 5 left and 4 right.
          int base = node * 6;
          nodes[base + 2] = Byte.MAX_VALUE;
          nodes[base + 3] = Byte.MAX_VALUE;
          nodes[base + 4] = Byte.MAX_VALUE;
          nodes[base + 5] = Byte.MAX_VALUE;
          // Starting at 100, larger than any gap on the grid, lets the first passing candidate
          // win, and the strict comparison keeps the lowest index on a tie. Example: a node at row
          // 10 with passing entries at rows 7 and 5 in its column links slot 3 to the row-7 entry,
          // a gap of 3.
          int bestAbove = 100;
          int bestBelow = 100;
          for (int other = 0; other < nodeCount; other++) {
            // Candidates must share the node's column and pass canClimb for the two rows.
            if ((node != other) && (nodes[node * 6] == nodes[other * 6]) && canClimb(nodes[(node * 6) + 1], nodes[(other * 6) + 1], nodes[node * 6])) {
              if (nodes[(node * 6) + 1] > nodes[(other * 6) + 1]) {
                if ((nodes[(node * 6) + 1] - nodes[(other * 6) + 1]) < bestAbove) {
                  nodes[base + 1 + 2] = (byte) other;
                  bestAbove = nodes[(node * 6) + 1] - nodes[(other * 6) + 1];
                }
              } else if ((nodes[(other * 6) + 1] - nodes[(node * 6) + 1]) < bestBelow) {
                nodes[base + 1 + 1] = (byte) other;
                bestBelow = nodes[(other * 6) + 1] - nodes[(node * 6) + 1];
              }
            }
          }
          int bestLeft = 100;
          int bestRight = 100;
          for (int other = 0; other < nodeCount; other++) {
            // Candidates must share the node's row and pass canWalk, which is given the
            // other entry's column first.
            if ((node != other) && (nodes[(node * 6) + 1] == nodes[(other * 6) + 1]) && canWalk(nodes[other * 6], nodes[node * 6], nodes[(node * 6) + 1])) {
              if (nodes[node * 6] > nodes[other * 6]) {
                if ((nodes[node * 6] - nodes[other * 6]) < bestLeft) {
                  nodes[base + 1 + 4] = (byte) other;
                  bestLeft = nodes[node * 6] - nodes[other * 6];
                }
              } else if ((nodes[other * 6] - nodes[node * 6]) < bestRight) {
                nodes[base + 1 + 3] = (byte) other;
                bestRight = nodes[other * 6] - nodes[node * 6];
              }
            }
          }
        }
      }
      // buildRoutes runs on every successful load, whether or not the level was rebuilt.
      buildRoutes();
      // loadedLevel is recorded last, so if an exception stops a load part way, the next load of
      // that level rebuilds it again.
      loadedLevel = levelIndex;
      bonusActive = false;
      ghostMode = false;
      invincible = false;
      blink = false;

      return;
    } catch (Exception exception) {
    }
  }

  /*
   * Runs a tile-based player and path-search logic on a grid 21 cells wide with 18-pixel cells,
   * where a cell's index is column + row * 21. updatePlayer is called once per tick: it draws the
   * player for the current value of playState, which acts as a state number, then moves the player,
   * advances animation by elapsed milliseconds and switches state. buildRoutes fills targetNodes
   * with the path nodes open to the player's row, and it must run before planRoute, which searches
   * the node graph in nodes with findRoute to give an entity a direction toward those nodes.
   * The search and its two line checks talk through shared fields (nodeVisited, nodeOpen, lastNode,
   * startNode, foundDir, foundNode, lastCheckDir), not through return values.
   */

  /**
   * Appends an entity with no bounds check, so cellEntities needs a free row at entityCount; kind
   * 14 at tile (3, 2) gives type 1 and position (54, 36).
   */
  public void addEntity(int kind, int tileX, int tileY) 
  {
    cellEntities[entityCount][0] = kind - 13;
    cellEntities[entityCount][1] = 5;
    cellEntities[entityCount][2] = tileX*18;
    cellEntities[entityCount][3] = tileY*18;
    cellEntities[entityCount][7] = tileX*18;
    cellEntities[entityCount][8] = tileY*18;
    cellEntities[entityCount][4]	=	0x00;
    cellEntities[entityCount][5]  = 0;
    cellEntities[entityCount][6] = 0;
    cellEntities[entityCount][10] = 0;
    // Lock node and direction start at -1 so that planRoute and findRoute treat the entity as
    // having neither.
    cellEntities[entityCount][11] = -1;
    cellEntities[entityCount][12] = -1;
    entityCount += 1;
  }

  public void updatePlayer() 
  {
    // One timestamp serves every timing test in this tick.
    long currentTimeMillis = System.currentTimeMillis();
    updateCellNeighbors(playerX, playerY);
    switch (playState) 
    {
    case 0:
    {
      // The sprite is drawn before any state change, so it shows the state as it was when
      // the tick began.
      drawTile(playerX + (direction == 0 ? 6 : 9) - cameraX, playerY + 6 - cameraY + fallOffset,
          falling ? direction == 0 ? 589842 : 589843 : spriteFrames[direction][animFrame], screen,
          screenGraphics);
      if (moveKeyHeld && !falling)
      {
        lastActionTick = currentTimeMillis;
        // Step widths from spriteFrames[2] add up to 0+0+3*6 = 18, so one full eight-frame
        // cycle moves exactly one cell.
        playerX += direction == 0 ? spriteFrames[2][animFrame] : -spriteFrames[2][animFrame];
        updateCellNeighbors(playerX, playerY);
        animFrame++;
        animFrame %= 8;
        if (animFrame == 0)
        {
          moveKeyHeld = false;
        }
      }
      if (animFrame == 0 && playerX % 18 != 0)
      {
        // Snaps to a cell edge in the facing direction, e.g. x 40 facing right gives
        // 40/18*18+18 = 54, facing left gives 36.
        playerX = playerX / 18 * 18 + (direction == 0 ? 18 : 0);
        updateCellNeighbors(playerX, playerY);
      }
      // idle for too long
      if (!falling && currentTimeMillis - lastActionTick > 4000L)
      {
        playState = 9;
        animFrame = 0;
        break;
      }
      // On a type-4 cell and exactly aligned on both axes, the player switches to state 2.
      if ((tileHere & 0xf) == 4 && (playerY + fallOffset) % 18 == 0 && playerX % 18 == 0)
      {
        buildRoutes();
        playState = 2;
        animFrame = 0;
        climbOffset = 0;
        fallOffset = 0;
        moveKeyHeld = false;
        falling = false;
        break;
      }

      // cell below the player; outside the map counts as solid
      short belowCell = 243;
      // The default 243 passes the 0xf0 test and has type 3, so a row past the map bottom
      // counts as standing ground.
      if ((playerY + fallOffset + 18) / 18 < 19)
      {
        belowCell = cellFlags[playerX / 18 + (playerY + fallOffset + 18) / 18 * 21];
      }
      // A value whose high byte is all ones is treated as type 2.
      if ((belowCell & 0xff00) == 65280)
      {
        belowCell = 2;
      }
      else if ((belowCell & 0xf0) != 240)
      {
        belowCell = 0;
      }
      int belowType = belowCell & 0xf;

      // Only types 1, 2, 3 and 5 hold the player up; on anything else he drops unless a step
      // is in progress.
      if (!moveKeyHeld && (belowType < 1 || belowType > 3) && belowType != 5)
      {
        if (fallOffset == 0 && (tileHere & 0xf) == 5 && ((tileDown & 0xf0) != 240 || (tileDown & 0xf) == 0)
            && playerX % 18 == 0)
        {
          buildRoutes();
          playState = 1;
          animFrame = 0;
          step = 0;
          climbOffset = 0;
          fallOffset = 0;
          falling = false;
          break;
        }
        // falling
        fallOffset += 6;
        falling = true;
      }
      else
      {
        // Landing after a drop rebuilds the reachable nodes for the new row.
        if (falling)
        {
          buildRoutes();
        }
        falling = false;

        if (!moveKeyHeld && (tileDown & 0xf) == 5)
        {
          break;
        }

        if (!moveKeyHeld && (tileHere & 0xf) == 5 && belowType == 5)
        {
          playState = 1;
          animFrame = 0;
          step = 0;
          climbOffset = 0;
          fallOffset = 0;
          break;
        }

        // walled in on both sides
        if ((tileRight & 0xf) >= 2 && (tileRight & 0xf) <= 3
            && (tileRight & 0xf0) == 240 && (tileLeft & 0xf) >= 2
            && (tileLeft & 0xf) <= 3 && (tileLeft & 0xf0) == 240)
        {
          playState = 4;
          break;
        }
      }

      // For example, tick 18 becomes playerY + 18 and tick 0, so playerY stays a multiple of
      // 18 after a drop.
      if (fallOffset >= 18)
      {
        fallOffset = 0;
        playerY += 18;
      }
      break;
    }

    case 1:
      drawTile(playerX + 9 - cameraX,
          playerY + (step == 1 ? -climbOffset : climbOffset) + 9 - cameraY,
          step == 1 ? 589828 + animFrame : direction == 0 ? 589840 : 589841,
          screen, screenGraphics);

      // climbOffset goes 6, 12, 18, 24, so the cell change happens on the fourth tick;
      // step 1 moves one cell up, any other nonzero value one cell down.
      if (step != 0)
      {
        climbOffset += 6;
        animFrame++;
        animFrame %= 2;
        if (climbOffset > 18)
        {
          playerY += step == 1 ? -18 : 18;
          climbOffset = 0;
          step = 0;
        }
        break;
      }

      if ((tileHere & 0xf) == 5 && ((tileHere & 0xf) != 5 || (tileDown & 0xf) == 5 || step != 0)
          || (tileHere & 0xf) == 5 && ((tileDown & 0xf0) != 240 || (tileDown & 0xf) == 0))
      {
        break;
      }
      buildRoutes();
      playState = 0;
      animFrame = 0;
      climbOffset = 0;
      fallOffset = 0;
      moveKeyHeld = false;
      falling = false;
      // Leaving state 1 rounds playerY down to the cell row.
      playerY = playerY / 18 * 18;
      break;

    case 2:
      drawTile(playerX + 9 - cameraX, playerY + 8 + 1 - cameraY,
          (direction == 0 ? 589824 : 589826) + animFrame, screen, screenGraphics);

      // Moves 6 pixels per tick at most every 120 ms, three steps per cell, and stops once
      // aligned.
      if (moveKeyHeld && currentTimeMillis - animTick > 120L)
      {
        animTick = currentTimeMillis;
        animFrame++;
        animFrame %= 2;
        playerX += direction == 0 ? 6 : -6;

        if (playerX % 18 == 0)
        {
          moveKeyHeld = false;
          updateCellNeighbors(playerX, playerY);
        }
      }

      // The player stays in state 2 only while on a type-4 cell with the row aligned;
      // otherwise he drops to state 0 with falling set, so the next tick handles falling.
      if ((tileHere & 0xf) == 4 && playerY % 18 == 0)
      {
        break;
      }
      playState = 0;
      animFrame = 0;
      falling = true;
      moveKeyHeld = false;
      break;

    case 3:
    {
      int sprite = (direction == 0 ? 589832 : 589836) + animFrame;
      drawTile(playerX + (direction == 0 ? -1 : 16) - cameraX,
          playerY + 6 - cameraY + (animFrame == 2 ? 5 : 0), sprite, screen, screenGraphics);

      // Frames advance every 30 ms or more and digCount counts completed four-frame cycles,
      // so the action resolves after the third cycle.
      if (currentTimeMillis - animTick > 30L)
      {
        animTick = currentTimeMillis;
        animFrame++;
        animFrame %= 4;
        if (animFrame == 0)
        {
          digCount++;
        }
      }
      if (digCount > 2)
      {
        playState = 0;
        fallOffset = 0;
        animFrame = 0;
        climbOffset = 0;
        digCount = 0;

        // cell diagonally below in the facing direction
        short target = 243;
        if (direction == 0)
        {
          // The side cell in the facing direction must not be a marked type 1–3 cell for
          // the diagonal cell to be reached.
          if (((tileRight & 0xf) == 0 || (tileRight & 0xf) == 4
              || (tileRight & 0xf) == 5 || (tileRight & 0xf0) != 240)
              && playerX / 18 < 20 && playerY / 18 < 18)
          {
            target = cellFlags[playerX / 18 + 1 + (playerY / 18 + 1) * 21];
          }
        }
        else if (((tileLeft & 0xf) == 0 || (tileLeft & 0xf) == 4
            || (tileLeft & 0xf) == 5 || (tileLeft & 0xf0) != 240)
            && playerX / 18 > 0 && playerY / 18 < 18)
        {
          target = cellFlags[playerX / 18 - 1 + (playerY / 18 + 1) * 21];
        }

        // dig a hole into a diggable wall cell
        if ((target & 0xf) == 2 && (target & 0xf0) == 240)
        {
          timedTiles++;
          int gridPos = playerX / 18 + (direction == 0 ? 1 : -1) + (playerY / 18 + 1) * 21;
          // Keeping the type nibble and setting 0xc0 means the cell no longer passes the
          // 0xf0 test (0xc0 & 0xf0 = 0xc0), while walkable 2 leaves it open to the line
          // checks.
          cellFlags[gridPos] &= 0xf;
          cellFlags[gridPos] |= 0xc0;
          tileTimes[gridPos] = currentTimeMillis;
          walkable[gridPos] = 2; 
          loadedLevel = -1;
          redraw(gridPos);
          if (vibrationOn)
          {
            vibrate(500, 500L);
          }
        }
      }
      break;
    }

    case 4:
      drawTile(playerX + 9 - cameraX, playerY + 6 - cameraY, direction == 0 ? 655366 : 655374,
          screen, screenGraphics);
      // The state ends only when the time entry of the player's own cell is cleared to 0.
      if (tileTimes[playerX / 18 + playerY / 18 * 21] == 0L)
      {
        playState = 15;
        animFrame = 0;
        animTick = currentTimeMillis;
      }
      break;

    case 5:
      drawTile(playerX + 9 - cameraX, playerY + 9 - cameraY, 655360 + animFrame,
          screen, screenGraphics);

      // Six frames at 60 ms or more each; wrapping back to frame 0 returns to state 0 with
      // input and reachable nodes reset.
      if (currentTimeMillis - animTick > 60L) 
      {
        animFrame++;
        animFrame %= 6;
        animTick = currentTimeMillis;

        if (animFrame == 0)
        {
          moveKeyHeld = false;
          // A type-0 cell sets falling, so state 0 starts a drop on the next tick.
          if ((tileHere & 0xf) == 0)
          {
            falling = true;
          }
          playState = 0;
          animFrame = 0;
          climbOffset = 0;
          // A climb or fall cut short by a catch leaves no step or offset behind.
          step = 0;
          fallOffset = 0;
          lastActionTick = currentTimeMillis;
          resetInput();
          buildRoutes();
        }
      }
      break;

    case 6:
      drawTile(playerX + 9 - cameraX, playerY + 9 - 1 - cameraY, 589844 + animFrame,
          screen, screenGraphics);
      // deathCount counts completed two-frame cycles, and the third one costs a life.
      if (currentTimeMillis - animTick > 120L) 
      {
        animFrame++;
        animFrame %= 2;
        animTick = currentTimeMillis;
        if (animFrame == 0)
        {
          deathCount++;
        }

        if (deathCount >= 3)
        {
          setScreen(6);
          setMenuIndex(0);
          livesLeft--;
          if (vibrationOn)
          {
            vibrate(500, 500L);
          }
          if (soundEnabled)
          {
            soundPlayer.play(4, 0, soundLevel, 1);
          }
          hudDirty = true;
          // The second message depends on whether any lives remain.
          if (livesLeft > 0)
          {
            setSoftKeys(getString(76), getString(78));
          }
          else
          {
            setSoftKeys(getString(76), getString(83));
          }
          clearRequested = false;
        }
      }
      break;

    case 8:
      drawTile(playerX + 9 - cameraX, playerY + 9 - cameraY, 655360 + animFrame,
          screen, screenGraphics);
      if (currentTimeMillis - animTick > 60L)
      {
        // Runs frames backwards modulo 5 (0 becomes 4); winFlag is set on any tick where
        // the frame is 0, including the first if it starts at 0.
        animFrame--;
        animFrame = (animFrame + 5) % 5;
        animTick = currentTimeMillis;
      }
      if (animFrame == 0)
      {
        winFlag = true;
      }
      break;

    case 9:
      drawTile(playerX + (direction == 0 ? 6 : 9) - cameraX, playerY + 6 - cameraY,
          (direction == 0 ? 655384 : 655386) + animFrame, screen, screenGraphics);
      // After 400 ms the pose switches to frame 1, and 1500 ms after that the player returns
      // to state 0 with the idle timer restarted.
      if (currentTimeMillis - animTick > 400L && animFrame != 1)
      {
        animFrame = 1;
        animTick = currentTimeMillis;
        break;
      }
      if (currentTimeMillis - animTick > 1500L && animFrame == 1)
      {
        playState = 0;
        animFrame = 0;
        lastActionTick = currentTimeMillis;
      }
      break;

    case 15:
      // The sprite is skipped when tileHere's high nibble is 0xf.
      if ((tileHere >> 4 & 0xf) != 15)
      {
        drawTile(playerX + 9 - cameraX - 1, playerY + 9 - cameraY - 4,
            direction == 0 ? 589830 : 589831, screen, screenGraphics);
      }

      if (currentTimeMillis - animTick > 1500L) 
      {
        // timedLevel is used up once and sends the player to screen 11 instead of taking a
        // life.
        if (timedLevel)
        {
          timedLevel = false;
          setScreen(11);
          setSoftKeys(null, getString(78));
          clearRequested = false;
          break;
        }
        setScreen(6);
        setMenuIndex(0);
        livesLeft--;
        if (vibrationOn)
        {
          vibrate(500, 500L);
        }
        if (soundEnabled)
        {
          soundPlayer.play(4, 0, soundLevel, 1);
        }
        hudDirty = true;
        if (livesLeft > 0)
        {
          setSoftKeys(getString(76), getString(78));
        }
        else
        {
          setSoftKeys(getString(76), getString(83));
        }
        clearRequested = false;
      }
      break;

    default:
      break;
    }
  }

  /**
   * Depth-first search over node links for goal, starting at node and not stepping back to
   * fromNode; on success every level writes foundDir and foundNode as the stack unwinds, so the
   * top call's dirToPushOn and first hop are what remain.
   */
  public boolean findRoute(int entityNo, int depth, int goal, int node, int fromNode, int dirToPushOn) 
  {
    // The target node startNode can only be entered as the starting node, and the lock node
    // lastNode never.
    if (startNode == node && fromNode != node || lastNode == node) 
    {
      return false;
    }

    // The depth limit allows at most eleven nested levels.
    if (depth > 10) 
    {
      return false;
    }

    // Marks are cleared only at depth 0 for an entity that has a direction; otherwise marks
    // from earlier searches stay and those nodes are skipped.
    if (depth == 0 && cellEntities[entityNo][12] != -1) 
    {
      for (int i = 0; i < nodeCount; i++) 
      {
        nodeVisited[i] = 0;
      }
    }

    if (nodeVisited[node] == 1) 
    {
      return false;
    }

    nodeVisited[node] = 1;

    // first try to keep the current direction, where the entity has one
    if (depth == 0 && cellEntities[entityNo][12] != -1) 
    {
      byte ahead = nodes[node * 6 + 1 + cellEntities[entityNo][12]];
      if (ahead != 127 && ahead != fromNode) 
      {
        if (goal == ahead) 
        {
          foundDir = dirToPushOn;
          foundNode = ahead;
          return true;
        }
        if ((nodes[ahead * 6 + 1] != cellEntities[entityNo][3] / 18
            || cellEntities[entityNo][12] != 4 && cellEntities[entityNo][12] != 3
            || !canWalk(nodes[ahead * 6], cellEntities[entityNo][2] / 18, cellEntities[entityNo][3] / 18))
            && (nodes[ahead * 6] != cellEntities[entityNo][2] / 18
            || cellEntities[entityNo][12] != 2 && cellEntities[entityNo][12] != 1
            || !canClimb(nodes[ahead * 6 + 1], cellEntities[entityNo][3] / 18, cellEntities[entityNo][2] / 18))
            && findRoute(entityNo, depth + 1, goal, ahead, node, cellEntities[entityNo][12])) 
        {
          foundDir = dirToPushOn;
          foundNode = ahead;
          return true;
        }
      }
    }

    for (int j = 1; j <= 4; j++) 
    {
      if (depth != 0 || j != cellEntities[entityNo][12]) 
      {
        // Neighbour links sit at offsets 2–5 of a node for directions 1–4; 127 means no
        // link.
        byte neighbor = nodes[node * 6 + 1 + j];

        if (neighbor != 127 && neighbor != fromNode)
        {
          if (goal == neighbor)
          {
            foundDir = dirToPushOn;
            foundNode = neighbor;
            return true;
          }

          if ((nodes[neighbor * 6 + 1] != cellEntities[entityNo][3] / 18 || j != 4 && j != 3
              || !canWalk(nodes[neighbor * 6], cellEntities[entityNo][2] / 18, cellEntities[entityNo][3] / 18))
              && (nodes[neighbor * 6] != cellEntities[entityNo][2] / 18 || j != 2 && j != 1
              || !canClimb(nodes[neighbor * 6 + 1], cellEntities[entityNo][3] / 18, cellEntities[entityNo][2] / 18))
              && findRoute(entityNo, depth + 1, goal, neighbor, node, j)) 
          {
            foundDir = dirToPushOn;
            foundNode = neighbor;
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Picks a direction for the entity toward tile (tileX, tileY): nodes sharing its row or column
   * are candidates, and any candidate with an open straight line to the target is searched from
   * toward a node in targetNodes.
   */
  public boolean planRoute(int entityNo, int x, int y, int tileX, int tileY)
  {
    boolean success = false;
    int entMoved = -1;

    startNode = -1;
    // The entity's lock node is kept so that findRoute refuses to pass through it.
    lastNode = cellEntities[entityNo][11];

    // mark the nodes sharing a row or a column with the target
    for (int i = 0; i < nodeCount; i++)
    {
      nodeOpen[i] = 1;
      int base = i * 6;
      if (nodes[base] == tileX && nodes[base + 1] == tileY)
      {
        startNode = i;
      }
      else if ((nodes[base] == tileX || nodes[base + 1] == tileY)
          && (nodes[base] != tileX || nodes[base + 1] != tileY))
      {
        nodeOpen[i] = 0;
      }
    }

    // The lock node is searched from first, with lastNode cleared so findRoute accepts it, and
    // restored afterwards.
    if (lastNode != -1 && cellEntities[entityNo][12] != -1)
    {
      int lockNode = lastNode;
      lastNode = -1;
      for (int i = 0; i < targetCount && !success; i++)
      {
        if (lockNode != 127 && findRoute(entityNo, 0, targetNodes[i], lockNode, lockNode, cellEntities[entityNo][12]))
        {
          success = true;
          entMoved = lockNode;
        }
      }
      lastNode = lockNode;
    }

    for (int i = 0; i < nodeCount && !success; i++)
    {
      int base = i * 6;
      if (nodeOpen[i] == 0)
      {
        if (nodes[base + 1] == tileY && canWalk(nodes[base], tileX, tileY))
        {
          for (int j = 0; j < targetCount && !success; j++)
          {
            if (i == targetNodes[j])
            {
              success = true;
              entMoved = i;
              // A candidate that is itself reachable sets the direction from where
              // it lies: node x 7 against tileX 4 gives 3, node x 2 gives 4.
              foundDir = nodes[base] > tileX ? 3 : 4;	
            }
            else if (findRoute(entityNo, 0, targetNodes[j], i, i, nodes[base] > tileX ? 3 : 4))
            {
              success = true;
              entMoved = i;
            }
          }
        }
        else if (nodes[base] == tileX && canClimb(nodes[base + 1], tileY, tileX))
        {
          for (int j = 0; j < targetCount && !success; j++)
          {
            // For column candidates lastNode stays cleared for the rest of this call.
            lastNode = -1;
            if (i == targetNodes[j])
            {
              success = true;
              entMoved = i;
              foundDir = nodes[base + 1] > tileY ? 1 : 2;
            }
            else if (findRoute(entityNo, 0, targetNodes[j], i, i, nodes[base + 1] > tileY ? 1 : 2))
            {
              success = true;
              entMoved = i;
            }
          }
        }
      }
      // Each candidate is marked done after its turn.
      nodeOpen[i] = 1;
    }

    if (success)
    {
      if (startNode != -1)
      {
        // The target node becomes the entity's new lock node.
        cellEntities[entityNo][11] = startNode;
      }

      // When neither line check passes from foundNode's coordinates, the direction comes
      // from the moved node's place relative to the target: same column and target lower
      // (larger tileY) gives 2, else 1; same row and target to the right gives 4, else 3.
      if (!canWalk(nodes[foundNode * 6], tileX, tileY)
          && !canClimb(nodes[foundNode * 6 + 1], tileY, tileX))
      {
        int base = entMoved * 6;
        if (tileX == nodes[base])
        {
          if (tileY > nodes[base + 1])
          {
            routeDir = 2;
          }
          else
          {
            routeDir = 1;
          }
        }
        else if (tileY == nodes[base + 1])
        {
          if (tileX > nodes[base])
          {
            routeDir = 4;
          }
          else
          {
            routeDir = 3;
          }
        }
      }
      else
      {
        routeDir = foundDir;
      }

      cellEntities[entityNo][12] = routeDir;
    }

    return success;
  }

  // checks that the column col is open between rows rowA and rowB
  public boolean canClimb(int rowA, int rowB, int col)
  {
    // 127 marks a missing coordinate; rows min+1 through max are checked, so for rowA 3 and
    // rowB 6 rows 4–6 are tested and row 3 is not.
    if (rowA != 127 && rowB != 127)
    {
      int distance = Math.abs(rowA - rowB);
      int min = Math.min(rowA, rowB);
      for (int i = distance; i > 0; i--)
      {
        int cell = (min + i) * 21 + col;
        if (walkable[cell] == 0 || lastCheckDir == 1 && (cellFlags[cell] & 0xf) == 4)
        {
          return false;
        }
      }
      lastCheckDir = rowA > rowB ? 1 : 2;
      return true;
    }
    return false;
  }

  // checks that the given row is open between columns colA and colB
  public boolean canWalk(int colA, int colB, int row)
  {
    // Both end columns are checked: colA 2 and colB 5 test cells row*21+5 down to row*21+2, and
    // lastCheckDir becomes 3.
    if (colA != 127 && colB != 127)
    {
      int high;
      int low;
      if (colA > colB)
      {
        high = colA;
        low = colB;
      }
      else
      {
        high = colB;
        low = colA;
      }
      for (int column = high; column >= low; column--)
      {
        if (walkable[row * 21 + column] == 0)
        {
          return false;
        }
      }
      lastCheckDir = colA > colB ? 4 : 3;
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the reachable node list for the player's current tile row and clears every entity's
   * lock node and direction, so the next planRoute starts without them.
   */
  public void buildRoutes()
  {
    int tileX = playerX / 18;
    int tileY = playerY / 18;

    targetCount = 0x00;
    byte node = 0;

    // collect the nodes reachable from the player's row
    while (true)
    {
      if (node >= nodeCount)
        break;

      if (nodes[node * 6 + 1] != tileY)
      {	
        node++;
        continue;
      }

      // A node on the player's row is kept only when every cell between it and the player's
      // column is open.
      if (canWalk(nodes[node * 6], tileX, tileY) == false)
      {
        node++;
        continue;
      }
      targetNodes[targetCount++] = node;

      node++;
    }

    for (int m = 0; m < entityCount; m++)
    {
      cellEntities[m][11] = -1;
      cellEntities[m][12] = -1;
    }
  }

  /*
   * Runs the per-frame logic for entities that move over a 21-column grid of 18-pixel cells.
   * updateEntities walks the entity table from last to first and tests each entity against the
   * player's cell. When an entity sits aligned on a cell, it recomputes the entity's state from
   * neighbour tile flags, calling chooseAction for walkers. It then draws the entity for its
   * state and moves it on timers kept in entityTimes. The neighbour fields tileRight, tileLeft,
   * tileUp, tileHere and tileDown are read right after updateCellNeighbors is called for a
   * position. drawMap paints a two-pixel-per-cell minimap of rows 3 to 17.
   */

  /**
   * Picks the next state of an entity standing on a cell.
   */
  public int chooseAction(int i) {
    // Unless a rule below overrides it, the entity keeps its current state.
    int nextState = cellEntities[i][1];

    updateCellNeighbors(cellEntities[i][2], cellEntities[i][3]);

    // Cleared before planRoute, which may set a suggested direction that the checks below can
    // still veto.
    routeDir = 0;

    // Pixel position to cell, e.g. x = 40 gives column 2.
    int targetBoxX = cellEntities[i][2] / 18;
    int targetBoxY = cellEntities[i][3] / 18;

    Math.abs(playerX / 18 - targetBoxX);
    int dyAbs = Math.abs(playerY / 18 - targetBoxY);

    // The route is open only when the player is in the same row and canWalk accepts
    // the run between the two columns.
    inSight = dyAbs == 0 && canWalk(targetBoxX, playerX / 18, targetBoxY);

    if (!inSight) {			//trace a route
      // A planned move is dropped when the neighbour's low nibble forbids it: sideways moves
      // are blocked by 2, and moves 1 and 2 need a 5.
      if (planRoute(i, playerX / 18, playerY / 18, targetBoxX, targetBoxY)) {
        if (routeDir == 4 && (tileLeft & 0x0F) == 2) {
          routeDir = 0;
        } else if (routeDir == 3 && (tileRight & 0x0F) == 2) {
          routeDir = 0;
        } else if (routeDir == 2 && (tileUp & 0x0F) != 5) {
          routeDir = 0;
        } else if (routeDir == 1 && (tileDown & 0x0F) != 5) {
          routeDir = 0;
        }
      } else {
        // With no route, slot 11 is marked -1 and the entity falls back to the random
        // rules below.
        cellEntities[i][11] = -1;
        routeDir = 0;
      }
    }

    // Defaults for columns off the grid; 242 & 0x0F is 2, nonzero, so a missing column counts
    // as occupied.
    short cellFlagAbove = 242;
    short cellFlagBelow = 242;

    if (inSight) {					//open path
      if (playerX > cellEntities[i][2])
        routeDir = 3;
      else
        routeDir = 4;
    } else if (routeDir != 4 && routeDir != 3) {
      // cells one row below, to the right and to the left
      if (targetBoxX < 20)
        cellFlagAbove = cellFlags[targetBoxX + 1 + (targetBoxY + 1) * 21];

      // The guards keep column 0 and column 20 from reading across into the neighbouring
      // row.
      if (targetBoxX > 0)
        cellFlagBelow = cellFlags[targetBoxX - 1 + (targetBoxY + 1) * 21];

      // Only for an entity in state 1 with no plan, and only about one time in three
      // (nextInt() % 3 can be -2 to 2). A side must be empty while the diagonal cell below
      // it is not. Slot 5 is then set and the entity drops to walking.
      if (routeDir == 0 && cellEntities[i][1] == 1 && random.nextInt() % 3 == 0
          && ((tileRight & 0x0F) == 0 && (cellFlagAbove & 0x0F) != 0 || (tileLeft & 0x0F) == 0 && (cellFlagBelow & 0x0F) != 0)) {
        if ((tileRight & 0x0F) == 0 && (cellFlagAbove & 0x0F) != 0) {
          if ((tileLeft & 0x0F) == 0 && (cellFlagBelow & 0x0F) != 0) {
            //random turn in new direction
            cellEntities[i][5] = random.nextInt() % 2 == 0 ? 0 : 1;
          } else {
            cellEntities[i][5] = 0;
          }
        } else {
          cellEntities[i][5] = 1;
        }
        nextState = 0;
      }
      // A planned move 1, or a random third of idle walkers over a 5 below, switches to
      // state 1 with slot 5 = 2.
      if (routeDir == 1 || cellEntities[i][1] == 0 && (tileDown & 0x0F) == 5 && routeDir == 0 && random.nextInt() % 3 == 0) {
        cellEntities[i][5] = 2;
        return 1;
      }
      if (routeDir == 2 || cellEntities[i][1] == 0 && (tileHere & 0x0F) == 5 && routeDir == 0 && random.nextInt() % 3 == 0) {
        cellEntities[i][5] = 1;
        return 1;
      }
    }

    // A horizontal choice sets the facing in slot 4 and always means walking (state 0).
    if (routeDir == 3) {
      //go right
      cellEntities[i][4] = 0;
      nextState = 0;
    } else if (routeDir == 4) {
      //go left
      cellEntities[i][4] = 1;
      nextState = 0;
    }

    // Returns state 2 when the current tile's low nibble is 4 and either nothing lies below or
    // the entity was walking.
    if ((tileHere & 0x0F) == 4 && ((tileDown & 0x0F) == 0 || cellEntities[i][1] == 0))
      return 2;

    // A rope just ahead in the facing direction (tileRight holds the cell to the right) starts
    // the slower step onto it, unless the entity already hangs on a rope.
    if ((cellEntities[i][4] == 0 && (tileRight & 0x0F) == 4 || cellEntities[i][4] == 1 && (tileLeft & 0x0F) == 4) && cellEntities[i][1] != 2) {
      return 17;//angry animation
    }
    return nextState;
  }

  public void updateEntities() {
    // Any exception while handling one entity is caught and ignored, and the loop goes on with
    // the next entity.
    for (int i = entityCount - 1; i >= 0; i--) {

      try {
        int kind = cellEntities[i][0];
        int direction = cellEntities[i][4];
        int directionVertical = cellEntities[i][5];
        // collision with the player
        if (cellEntities[i][1] != 5 && cellEntities[i][1] != 10 && !invincible && !ghostMode && playState != 6 && playState != 15) {
          // Within a shared cell, a hit needs the player's left or right edge strictly
          // inside the entity's span. Entity at 36 and player at 40 hits (40 > 36, 40 <
          // 54), but equal positions never do.
          if (cellEntities[i][2] / 18 == playerX / 18 && cellEntities[i][3] / 18 == playerY / 18) {
            if (playerX > cellEntities[i][2] && playerX < cellEntities[i][2] + 18 || playerX + 18 > cellEntities[i][2] && playerX + 18 < cellEntities[i][2] + 18) {
              animFrame = 0;
              playState = 6;
              deathCount = 0;
            }
          } else if (direction == 0 && cellEntities[i][2] / 18 + 1 == playerX / 18 && cellEntities[i][2] % 18 != 0
              && cellEntities[i][3] / 18 == playerY / 18) {
            animFrame = 0;
            playState = 6;
            deathCount = 0;
          }
        }

        long newTime = System.currentTimeMillis();

        int frames = 6;

        int type = cellEntities[i][1];

        int explosion = 0;

        int state;
        // While invincible or ghostMode, every entity is forced into state 14, and those in
        // state 4 are marked as exploding.
        if (!invincible && !ghostMode) {
          int nextType = type;
          // States are recomputed only when an entity has just landed exactly on a cell
          // (slot 10).
          if (cellEntities[i][10] == 1) {

            updateCellNeighbors(cellEntities[i][2], cellEntities[i][3]);

            cellEntities[i][10] = 0;
            cellEntities[i][6] = 0;

            // A zero timestamp lets the new state's first timed step run on this same
            // frame.
            entityTimes[i] = 0L;

            // Kind 1 falling (12) locks in state 4 and marks its cell's high byte. If
            // there is support below it walks, turning back when hasOpenNeighbor says
            // the way ahead is shut. Otherwise it falls.
            if (kind == 1) {
              if (type == 12) {
                entityTimes[i] = newTime;
                nextType = 4;
                // The 0xFF00 mark counts as support for entities above; states 7
                // and 10 clear it with & 0xFF.
                cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] |= 0xFF00;
              } else if ((tileDown & 0xF0) == 0xF0 && (tileDown & 0x0F) != 0 || (tileDown & 0xFF00) == 0xFF00) {
                nextType = 0;

                if (!hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, direction, false)) {
                  if (direction == 0)
                    cellEntities[i][4] = 1;
                  else
                    cellEntities[i][4] = 0;
                }
              } else {
                nextType = 12;
              }
            } else if (type == 12) {
              if (((tileDown & 0xF0) == 0xF0 && (tileDown & 0x0F) != 0 || (tileDown & 0xFF00) == 0xFF00) && (tileDown & 0x0F) != 4
                  && (tileHere & 0x0F) >= 2 && (tileHere & 0x0F) <= 3) {
                nextType = 4;
                cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] |= 0xFF00;
              } else {
                if ((tileHere & 0x0F) == 4) {
                  nextType = 2;
                  entityTimes[i] = newTime;
                } else if ((tileDown & 0x0F) != 0 && (tileDown & 0x0F) != 4
                    && ((tileDown & 0xF0) == 0xF0 && (tileDown & 0x0F) != 0 || (tileDown & 0xFF00) == 0xFF00)) {
                  nextType = 0;
                }

                // nextType still equals 12 here unless a branch above changed it,
                // so turning happens only after landing.
                if (nextType != 12) {
                  boolean retardLeft = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 0, true);
                  boolean retardRight = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 1, true);

                  if (!retardLeft)
                    cellEntities[i][4] = 1;
                  else if (!retardRight)
                    cellEntities[i][4] = 0;
                }
              }
            } else if ((tileHere & 0x0F) != 4 && (tileHere & 0x0F) != 5 && ((tileDown & 0xF0) != 0xF0 || (tileDown & 0x0F) == 0)
                && (tileDown & 0xFF00) != 0xFF00) {
              nextType = 12;
            } else if ((tileHere & 0xF0) == 0xF0 && (tileHere & 0x0F) >= 2 && (tileHere & 0x0F) <= 3) {
              nextType = 6;
            } else {
              // An entity whose way ahead is shut turns around before its next move
              // is chosen.
              boolean retardLeft = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 0, true);
              boolean retardRight = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 1, true);

              if (!retardLeft && direction == 0) {
                cellEntities[i][4] = 1;
              }

              if (!retardRight && direction == 1) {
                cellEntities[i][4] = 0;
              }

              switch (type) {
              case 1:
                if (directionVertical == 1 && (tileUp & 0x0F) == 2) {
                  cellEntities[i][5] = 2;
                  nextType = chooseAction(i);
                  break;
                }
                // Leaving state 1 when the tile in the travel direction no longer
                // has a 5 low nibble resets the state to 0 before chooseAction
                // reads it.
                if (directionVertical == 1 && (tileHere & 0x0F) != 5 || directionVertical == 2 && (tileDown & 0x0F) != 5) {
                  cellEntities[i][1] = 0;
                  nextType = chooseAction(i);
                  break;
                }
                nextType = chooseAction(i);
                break;
              default:
                cellEntities[i][1] = 0;
                nextType = chooseAction(i);
                break;
              }
            }
          }

          cellEntities[i][1] = nextType;
          state = nextType;
        } else {
          if (type == 4) {
            explosion = 1;
          }
          state = 14;
        }

        // Facing and frame are read again because the transitions above may have changed
        // them.
        int frame = cellEntities[i][6];

        direction = cellEntities[i][4];

        directionVertical = cellEntities[i][5];

        switch (state) {
        case 0:
        case 12: {
          int image;
          int height;
          if (kind == 1) {
            image = direction == 0 ? 524288 : 524294;
            height = 24;
          } else {
            if (cellEntities[i][1] == 12) {
              image = direction == 0 ? 458772 : 458773;
            } else {
              image = direction == 0 ? 458752 : 458755;
            }
            height = 24;
            frames = 3;
          }

          // With height 24 the vertical offset is 12 - 6 = 6, while most other states
          // use 9.
          drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + ((height >> 1) - (height - 18)) - cameraY, image + frame, screen, screenGraphics);
          if (newTime - entityTimes[i] >= (kind == 0 ? 60L : 60L)) {
            if (cellEntities[i][1] == 0) {
              // Either kind moves 1 pixel a step: 18 / (3 * 4) = 1 for kind 0 and 18
              // / (6 * 2) = 1 for kind 1, so 18 steps per cell.
              cellEntities[i][2] += direction == 0 ? 18 / (frames * (kind == 0 ? 4 : 2))
                  : -(18 / (frames * (kind == 0 ? 4 : 2)));
              cellEntities[i][6]++;
              cellEntities[i][6] %= frames;

              entityTimes[i] = newTime;
            } else if (cellEntities[i][1] == 12) {
              // The timestamp is not refreshed here, so after 60 ms a falling entity
              // drops 6 pixels on every call, three calls per cell.
              cellEntities[i][3] += 6;
            }
          }

          // Being exactly on a cell corner raises the flag that triggers the next state
          // decision.
          if (cellEntities[i][2] % 18 == 0 && cellEntities[i][3] % 18 == 0) {
            cellEntities[i][10] = 1;
          }
          break;
        }
        // Climbing moves 3 pixels every 100 ms, six steps per cell, cycling three sprite
        // frames.
        case 1:
          drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY, 458762 + frame, screen, screenGraphics);
          if (newTime - entityTimes[i] >= 100L) {
            cellEntities[i][6]++;
            cellEntities[i][6] %= 3;
            if (directionVertical == 1) {
              cellEntities[i][3] -= 3;
            } else {
              cellEntities[i][3] += 3;
            }
            if (cellEntities[i][3] % 18 == 0) {
              cellEntities[i][10] = 1;
            }
            entityTimes[i] = newTime;
          }
          break;
        // Moves 3 pixels every 120 ms on two frames and raises the flag on each column
        // boundary.
        case 2:
          drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 + 3 - cameraY, (direction == 0 ? 458758 : 458760) + frame, screen, screenGraphics);
          if (newTime - entityTimes[i] >= 120L) {
            entityTimes[i] = newTime;
            cellEntities[i][6]++;
            cellEntities[i][6] %= 2;
            cellEntities[i][2] += direction == 0 ? 3 : -3;
            if (cellEntities[i][2] % 18 == 0) {
              cellEntities[i][10] = 1;
            }
          }
          break;
        case 4:
          drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY,
              direction == 0 ? kind == 1 ? 524314 : 458765 : kind == 1 ? 524316 : 458767, screen, screenGraphics);

          // State 4 checks the cell under it in tileTimes; a 0 there sends the entity to
          // state 6.
          if (tileTimes[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] == 0L) {
            cellEntities[i][1] = 6;
            entityTimes[i] = 0L;
            break;
          }

          if (kind == 1 && newTime - entityTimes[i] >= 5000L) {
            // After 5 s, kind 1 looks at the next cell in its facing and turns back if
            // that cell is 2 to 3, 0 or 4, then starts state 7.
            updateCellNeighbors(cellEntities[i][2] + (direction == 0 ? 18 : -18), cellEntities[i][3]);
            if ((tileUp & 0x0F) >= 2 && (tileUp & 0x0F) <= 3 || (tileHere & 0x0F) == 0 || (tileHere & 0x0F) == 4) {
              if (direction == 0)
                cellEntities[i][4] = 1;
              else
                cellEntities[i][4] = 0;
            }

            cellEntities[i][1] = 7;
            cellEntities[i][6] = 0;
          }
          break;
        // State 5 is drawn and advanced only in game mode 3, and it raises the alignment
        // flag after each full frame cycle.
        case 5:
          if (currentScreen == 3) {
            if (flashing)
              flashing = false;

            int frameCount = 6;
            if (kind == 0) {
              frameCount = 3;
            }

            drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY, (kind == 1 ? 524300 : 458769) + frame, screen, screenGraphics);

            if (newTime - entityTimes[i] >= 120L) {
              cellEntities[i][6]++;
              cellEntities[i][6] %= frameCount;
              entityTimes[i] = newTime;

              if (cellEntities[i][6] == 0) {
                cellEntities[i][10] = 1;
              }
            }
          }
          break;
        case 6:
          drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY,
              direction == 0 ? kind == 1 ? 524315 : 458766 : kind == 1 ? 524317 : 458768, screen, screenGraphics);

          // the timer counts frames here before the entity goes to sleep
          if ((entityTimes[i] += 1L) == 4L) {
            cellEntities[i][1] = 10;
            entityTimes[i] = newTime;
          }
          break;
        case 7:
          drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY,
              (direction == 0 ? 524306 : 524310) + animFrames[frame], screen, screenGraphics);

          // Each of the six steps waits its frameDelays entry, between 120 and 240 ms.
          if (newTime - entityTimes[i] >= frameDelays[frame]) {
            entityTimes[i] = newTime;
            cellEntities[i][6]++;
            cellEntities[i][6] %= 6;
            // Step 4 frees the cell's mark and lifts the entity one row. Step 5 snaps
            // it into the next column, e.g. x = 40 facing +x becomes (2 + 1) * 18 =
            // 54.
            if (cellEntities[i][6] == 4) {
              cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] &= 0xFF;
              cellEntities[i][3] -= 18;
              break;
            }
            if (cellEntities[i][6] == 5) {
              cellEntities[i][2] = (cellEntities[i][2] / 18 + (direction == 0 ? 1 : -1)) * 18;//new cell
              cellEntities[i][3] = cellEntities[i][3] / 18 * 18;
              break;
            }
            if (cellEntities[i][6] == 0) {
              cellEntities[i][10] = 1;
            }
          }
          break;
        case 10:
          // back to the return position after a while, clearing the mark of the hole it was in
          if (newTime - entityTimes[i] >= 10000L) {
            cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] &= 0xFF;
            cellEntities[i][2] = cellEntities[i][7];
            cellEntities[i][3] = cellEntities[i][8];
            cellEntities[i][1] = 5;
            entityTimes[i] = newTime;
          }
          break;
        case 14:
          if (invincible) {
            drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY - 4,
                kind == 1 ? explosion != 0 ? 524319 : 524318 : explosion != 0 ? 458775 : 458774, screen, screenGraphics);
          }

          // An exploding entity moves to state 6 once its cell's tileTimes entry is 0.
          if (explosion != 0 && tileTimes[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] == 0L) {
            cellEntities[i][1] = 6;
            entityTimes[i] = 0L;
          }
          break;
        case 17:
          // Moves 6 pixels every 240 ms, three steps per cell.
          drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 + 3 - cameraY, (direction == 0 ? 458776 : 458777) + frame, screen, screenGraphics);
          if (newTime - entityTimes[i] >= 240L) {
            entityTimes[i] = newTime;
            cellEntities[i][6]++;
            cellEntities[i][6] %= 3;
            cellEntities[i][2] += direction == 0 ? 6 : -6;
            if (cellEntities[i][2] % 18 == 0) {
              cellEntities[i][10] = 1;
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
   * Collects garbage, then pauses 50 ms, ignoring an interrupt.
   */
  public void waitFrame() {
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

  public void redraw(int id) {
    lastCamX = -5000;
    lastCamY = -5000;

    // The last camera position is parked off-grid before the map is drawn again with the given variant.
    drawTileMap(backGraphics, cameraX, camTargetY, true, id);
  }

  public void drawMap() {

    // The 42 by 30 interior matches 21 columns by 15 rows at 2 pixels each, inside a one-pixel
    // border.
    miniMapGfx.setColor(0x263163);
    miniMapGfx.fillRect(1, 1, 42, 30);

    miniMapGfx.setColor(0x000000);
    miniMapGfx.drawRect(0, 0, 43, 31);

    for (int y = 17; y >= 3; y--) {
      for (int x = 20; x >= 0; x--) {
        int cell = x + y * 21;

        if (cellContent[cell] != 0) {
          if (cellContent[cell] == 7) {
            miniMapGfx.setColor(0xFA6801);
          } else
            miniMapGfx.setColor(0x218C04);

          miniMapGfx.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
        }

        // Flag colours are painted after content, so a cell with a low nibble of 2 to 5
        // shows the flag colour.
        if ((cellFlags[cell] & 0x0F) >= 2 && (cellFlags[cell] & 0x0F) <= 3) {
          miniMapGfx.setColor(0x5577AA);
          miniMapGfx.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
        } else
          switch (cellFlags[cell] & 0x0F) {
          case 4:
            miniMapGfx.setColor(0x6D6D6D);
            miniMapGfx.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
            break;
          case 5:
            miniMapGfx.setColor(0xD5A068);
            miniMapGfx.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
            break;
          default:
            break;
          }
      }
    }
  }

  /*
   * Runs one frame of a tile game on a grid of 21 columns by 19 rows, each cell 18 pixels, seen
   * through a 208-pixel view. updateGame shifts timers after a pause and eases the camera toward the
   * player. It then draws the map, hidden items, crumbling cells, the HUD and edge arrows, and
   * applies pickups and timed effects. The public fields hold the shared state: cellFlags,
   * cellContent, walkable and tileTimes are flat arrays indexed col + row * 21, and drawArrows
   * reads entity rows from cellEntities. setScreen and updateGame decide through currentScreen,
   * pauseMenu, dialogPending and messageActive which dialog shows, and checkCode and typeChar build
   * and test a three-digit hex level code.
   */
  /**
   * Draws the minimap backdrop, a 2-pixel dot for each entity and for the player, and strips at
   * the view edge toward entities just out of view; the entity dots and strips are hidden while
   * flashing is set.
   */
  public void drawArrows(Graphics graphics) {
    if (minimapOn) {
      graphics.drawImage(miniMap, 164, 0, 0);
    }

    // Draw enemy info
    for (int i = (this.entityCount - 1); i >= 0; --i) {
      if (cellEntities[i][1] != 10) {
        if (minimapOn) {
          if (!flashing) {
            // Minimap cells
            graphics.setColor(16706146);
            // Adds half a cell before dividing so the minimap x rounds to the nearest
            // cell: x = 100 gives 109 / 18 = 6, placing the dot at 165 + 12 = 177;
            // rows 0 to 2 are left off, hence the - 3.
            graphics.fillRect(165 + 2 * ((cellEntities[i][2] + 9) / 18), 1 + 2 * (cellEntities[i][3] / 18 - 3), 2, 2);
          }
        }

        if (arrowsOn) {
          if (!flashing) {
            // Offsets from the camera corner. The test below wants the entity out of
            // view on one axis but inside the 32-pixel band on the other, so entities
            // off diagonally get no arrow.
            int dx = cellEntities[i][2] - this.cameraX;
            int dy = cellEntities[i][3] - this.cameraY;
            // Only enemies just outside the visible area get an edge arrow
            if ((dx < -32 || dx > 208 || dy < -32 || dy > 208 - this.panelOffset)
                && (dx >= -32 && dx < 208 || dy >= -32 && dy < 208 - this.panelOffset)) {
              graphics.setColor(16410625);
              int onTop = 0;
              int onLeft = 0;
              int colDistance;
              int rowDistance;
              // Distance in whole cells from the view edge, measured against the
              // targets camTargetX and camTargetY rather than the eased camera;
              // onLeft and onTop record the side.
              if (cellEntities[i][2] > this.playerX) {
                colDistance = cellEntities[i][2] / 18 - (this.camTargetX + 208) / 18;
              } else {
                colDistance = this.camTargetX / 18 - cellEntities[i][2] / 18;
                onLeft = 1;
              }

              if (cellEntities[i][3] > this.playerY) {
                rowDistance = cellEntities[i][3] / 18 - (this.camTargetY + (208 - this.panelOffset)) / 18;
              } else {
                rowDistance = this.camTargetY / 18 - cellEntities[i][3] / 18;
                onTop = 1;
              }

              // When the entity is inside the horizontal band, strips stack at the
              // top or bottom edge, and their number falls with the vertical
              // distance rowDistance: 0 gives (10 - 0) / 2 - 1 = 4 strips, 8 gives
              // one, and 9 gives none.
              if (dx >= -32 && dx < 208 && colDistance < 10) {
                int draw = (10 - rowDistance) / 2 - 1;

                while (draw >= 0) {
                  if (onTop != 0) {
                    // Strip draw is 18 - 4 * draw wide, inset 2 * draw and
                    // placed 3 * draw in from the edge, so strip 0 spans a
                    // full cell at the edge and later strips narrow inward.
                    graphics.fillRect(cellEntities[i][2] - this.cameraX + 2 * draw, 3 * draw, 18 - 4 * draw, 2);
                  } else {
                    graphics.fillRect(cellEntities[i][2] - this.cameraX + 2 * draw, 208 - this.panelOffset - 2 - draw * 3, 18 - 4 * draw, 2);
                  }

                  --draw;
                }
              } else if (dy >= -32 && dy < 208 - this.panelOffset && rowDistance < 10) {
                int draw = (10 - colDistance) / 2 - 1;

                while (draw >= 0) {
                  if (onLeft != 0) {
                    graphics.fillRect(3 * draw, cellEntities[i][3] - this.cameraY + 2 * draw, 2, 18 - 4 * draw);
                  } else {
                    graphics.fillRect(208 - 2 - 3 * draw, cellEntities[i][3] - this.cameraY + 2 * draw, 2, 18 - 4 * draw);
                  }

                  --draw;
                }
              }
            }
          }
        }
      }
    }

    // Minimap player
    if (minimapOn) {
      graphics.setColor(16777215);
      // The player dot truncates to the cell instead of rounding like the entity dots.
      graphics.fillRect(165 + 2 * (this.playerX / 18), 1 + 2 * (this.playerY / 18 - 3), 2, 2);
    }
  }

  /**
   * Tests the cell to the right of (x, y) when identifier is 0 and the cell to its left
   * otherwise; the walkable value must reach 1 when done is set and 2 when it is not. A
   * neighbour off the grid, or any cell in row 18, gives false.
   */
  public boolean hasOpenNeighbor(int x, int y, int identifier, boolean done) {
    int maxChildren = 0;
    int minValue = done ? 1 : 2;
    if (identifier == 0) {
      if (x < 20 && y < 18 && this.walkable[x + 1 + y * 21] >= minValue) {
        return true;
      }
    } else if (x > 0 && y < 18 && this.walkable[x - 1 + y * 21] >= minValue) {
      return true;
    }

    return false;
  }

  /**
   * Converts a pixel point to its cell and caches the cellFlags values of that cell and its
   * four neighbours, with 243 for any neighbour off the grid. tileRight reads column x +
   * 1 and tileLeft reads column x - 1. The point must lie inside the grid, because the
   * middle cell is read without a bounds check.
   */
  public void updateCellNeighbors(int x, int y) {
    x /= 18;
    y /= 18;
    this.tileRight = 243;

    if (x < 20) {
      this.tileRight = this.cellFlags[x + 1 + y * 21];
    }

    this.tileLeft = 243;
    if (x > 0) {
      this.tileLeft = this.cellFlags[x - 1 + y * 21];
    }

    this.tileHere = this.cellFlags[x + y * 21];
    this.tileUp = 243;
    if (y > 0) {
      this.tileUp = this.cellFlags[x + (y - 1) * 21];
    }

    this.tileDown = 243;
    if (y < 18) {
      this.tileDown = this.cellFlags[x + (y + 1) * 21];
    }
  }

  /**
   * The order of steps matters: the pause shift runs before any timer is compared with time, the
   * camera settles before drawing, and the map is drawn before tiles, updateEntities, the HUD
   * and the arrows. A death or playState 6 ends the frame early.
   */
  public void updateGame() {
    // While messageActive is set, or pauseMenu is 1 on screen 3 awaiting input, the bottom
    // lineHeight + 4 pixels are reserved. That smaller view height feeds every camera and
    // drawing calculation below.
    if (this.currentScreen == 3 && this.returnToPause || this.messageActive) {
      if (this.pauseMenu != 1 && !this.messageActive) {
        this.panelOffset = 0;
      } else {
        this.panelOffset = this.lineHeight + 4;
      }
    }

    long time = System.currentTimeMillis();

    // Shift all running timers by the time spent paused
    if (this.resumeAdjust) {
      this.resumeAdjust = false;
      // pauseStart marks when the pause began, so delta is its length; adding delta to every
      // absolute timestamp keeps countdowns, blinks and cell timers from advancing during
      // the pause.
      long delta = time - this.pauseStart;
      this.timerEnd += delta;
      this.lastActionTick += delta;
      this.invincibleStart += delta;
      this.animTick += delta;
      int index = 0;

      // Walks all 19 * 21 = 399 entries of tileTimes in order; row and col serve only as
      // counters. A 0 entry marks a refilling hole and stays 0.
      for (int row = 18; row >= 0; --row) {
        for (int col = 20; col >= 0; --col) {
          if (this.tileTimes[index] != 0L) {
            this.tileTimes[index] += delta;
          }
          ++index;
        }
      }

      for (int row = 0; row < this.entityCount; ++row) {
        if (cellEntities[row][1] != 6 && this.entityTimes[row] != 0L) {
          this.entityTimes[row] += delta;
        }
      }

      this.pauseStart = time;
    }

    if (this.currentScreen == 3 && this.pauseMenu == 0) {
      boolean direction = false;
      // The camera holds still until 150 ms after lastTurnTick.
      if (time - this.lastTurnTick > 150L) {
        direction = true;
      }

      // The target x centres the player in the 208-pixel view (104 is half of it), clamped
      // to 0..170: playerX = 200 with direction nonzero gives 96.
      this.camTargetX = Math.min(170, Math.max(0, this.playerX - 104 + (this.direction == 0 ? 18 : 0)));
      // Moves by scrollSpeed each frame and snaps once within one step: going from 80 toward 96
      // with a step of 10 gives 90, and the next frame snaps to 96.
      if (this.cameraX - this.camTargetX < this.scrollSpeed && this.cameraX - this.camTargetX > -this.scrollSpeed && direction) {
        this.cameraX = this.camTargetX;
      } else if (this.cameraX < this.camTargetX && direction) {
        this.cameraX += this.scrollSpeed;
      } else if (this.cameraX > this.camTargetX && direction) {
        this.cameraX -= this.scrollSpeed;
      }

      // The vertical target centres playerY in the view height, shifted by fallOffset or
      // climbOffset in some playState states, and is clamped to 0 up to 342 minus the view
      // height; with no message, playerY = 200 gives 96, under the limit 134.
      if (this.playState == 0 && this.fallOffset > 0 || this.playState == 1 && this.step == 2 && this.climbOffset != 0) {
        this.camTargetY = Math.min(342 - (208 - this.panelOffset), Math
            .max(0, this.playerY - (208 - this.panelOffset >> 1) + (this.playState == 0 ? this.fallOffset : this.climbOffset)));
      } else if (this.playState == 1 && this.step == 1 && this.climbOffset != 0) {
        this.camTargetY = Math.min(342 - (208 - this.panelOffset),
            Math.max(0, this.playerY - (208 - this.panelOffset >> 1) - this.climbOffset));
      } else {
        this.camTargetY = Math.min(342 - (208 - this.panelOffset),
            Math.max(0, this.playerY - (208 - this.panelOffset >> 1)));
      }

      // Vertical movement is not eased.
      this.cameraY = this.camTargetY;
      // The opening pan ends when the x camera reaches its target, switching to the 7-pixel
      // step and playState 5.
      if (this.playState == 16 && this.cameraX == this.camTargetX && this.cameraY == this.camTargetY) {
        this.scrollSpeed = 7;
        this.scrollSpeedY = 7;
        this.playState = 5;
        this.animFrame = 0;
      }
    }

    // Shows the dialog with strings 76 and 78. returnToPause lasts past this frame only if
    // resumeFlag was set, and resumeFlag is cleared every frame.
    if (this.pauseMenu == 1) {
      this.drawPauseMenu();
      if (this.returnToPause) {
        this.setSoftKeys(this.getString(76), this.getString(78));
        this.clearRequested = false;
      }

      if (!this.resumeFlag) {
        this.returnToPause = false;
      }

      this.resumeFlag = false;
    } else if (this.messageActive) {
      if (this.currentScreen == 7) {
        this.showLevelIntro();
      } else if (this.currentScreen == 10) {
        String GameOverMSG;
        // Strings 40 and 41 are chosen by whether score is below 1.
        if (this.score < 1) {
          GameOverMSG = this.getString(40).toString();
        } else {
          GameOverMSG = this.getString(41).toString();
        }

        if (this.menuDirty) {
          this.drawMessageBox(2, this.getString(36).toString(),
              this.getString(37).toString() + " @ " + this.getString(39).toString() + this.score + " " + GameOverMSG, false);
        }
      } else {
        this.showLevelStart();
      }
    } else if (this.currentScreen != 3 && this.currentScreen != 7 && this.currentScreen != 8 && this.currentScreen != 10) {
      if (this.currentScreen == 6) {
        this.timedLevel = false;
        if (this.menuDirty) {
          if (this.livesLeft > 0) {
            this.drawMessageBox(2, null, this.getString(34).toString(), false);
          } else {
            String Score;
            if (this.score < 1) {
              Score = this.getString(40).toString();
            } else {
              Score = this.getString(41).toString();
            }

            this.drawMessageBox(2, this.getString(43).toString(), this.getString(39).toString() + this.score + " " + Score, false);
          }
        }
      }
    } else {
      // What remains is play on screens 3, 7, 8 or 10 with no message showing.
      if (this.returnToPause) {
        this.pauseMenu = 1;
      }

      // setScreen sets dialogPending on entering screen 7, 8 or 10; raising messageActive sends
      // the next frame into the dialog branch, and dialogPending lasts one more frame if
      // resumeFlag was set.
      if (this.dialogPending) {
        this.messageActive = true;
        if (!this.resumeFlag) {
          this.dialogPending = false;
        }

        this.resumeFlag = false;
        this.setSoftKeys(this.getString(76), this.getString(78));
        this.clearRequested = false;
        this.panelOffset = 0;
      }

      this.drawTileMap(this.backGraphics, this.cameraX, this.camTargetY, false, 0);
      this.drawBackground(this.cameraX, this.cameraY);
      this.lastCamX = this.cameraX;
      this.lastCamY = this.camTargetY;
      int bool = 0;
      // Hidden items are drawn over visible cells while a reveal is on or cells are
      // crumbling, and cells with stage 15 only during bonusActive. With cameraX = 96
      // the columns run 5 to (96 + 226) / 18 = 17, and rows 0 to 2 are never scanned.
      if (this.bonusActive || this.timedTiles > 0) {
        int minChunkX = Math.max(0, this.cameraX / 18);
        int maxChunkX = Math.min(20, (this.cameraX + 208 + 18) / 18);
        int minChunkY = Math.max(3, this.cameraY / 18);

        for (int row = Math.min(17, (this.cameraY + (208 - this.panelOffset) + 18) / 18); row >= minChunkY; --row) {
          int rowOffset = row * 21;

          for (int col = maxChunkX; col >= minChunkX; --col) {
            int cell = col + rowOffset;
            if (this.cellContent[cell] != 0
              && (this.cellFlags[cell] & 15) != 0
              && ((this.cellFlags[cell] & 240) != 240 || this.bonusActive)) {
              // Adding 9 moves the cell corner to its centre.
              this.drawTile(col * 18 - this.cameraX + 9, row * 18 - this.cameraY + 9, this.pickupSprites[this.cellContent[cell]], this.screen, this.screenGraphics);
            }
          }
        }
      }

      // Screen 8 shows only the map, with no entity or rule updates.
      if (this.currentScreen == 8) {
        return;
      }

      // Fires once when coinsLeft reaches zero; animFrame = 5 stops it from firing again
      // until animFrame is reset.
      if (this.coinsLeft == 0 && this.animFrame == 0) {
        this.playState = 8;
        this.animFrame = 5;
      }

      this.updateEntities();
      this.updatePlayer();
      // On death with the timer running, the bonus is 100 for each full second left once
      // more than a second remains: 4500 ms gives 400. The level is then reset and the rest
      // of the frame is skipped.
      if (this.winFlag) {
        if (this.vibrationOn) {
          this.vibrate(500, 500L);
        }

        if (this.soundEnabled) {
          this.soundPlayer.play(3, 0, this.soundLevel, 1);
        }

        if (this.timedLevel) {
          this.timedLevel = false;
          this.timeBonus = 0;
          if (this.timerEnd - time > 1000L) {
            this.timeBonus = (int) (100L * ((this.timerEnd - time) / 1000L));
          }

          this.score += this.timeBonus;
        }

        this.winFlag = false;
        this.advanceLevel(true);
        return;
      }

      // Animate crumbling cells and restore cells after their timeout
      if (this.timedTiles > 0 && (this.playState != 15 || time - this.animTick > 1000L)) {
        for (int row = 18; row >= 3; --row) {
          int index = row * 21;

          for (int col = 20; col >= 0; --col) {
            int cell = col + index;
            // The stage sits in bits 4 to 7 of cellFlags.
            int stage = this.cellFlags[cell] >> 4 & 15;
            if (stage != 15 && stage != 0) {
              int drawX = col * 18 - this.cameraX + 9;
              int drawY = row * 18 - this.cameraY + 9;
              int frame;
              // A cell without a timestamp counts its stage up and one with a
              // timestamp counts down; the tile drawn is for the stage before the
              // step. Counting up to 12 makes the cell whole (15), clears walkable
              // and ends one crumbling cell, while counting down to 0 leaves it
              // gone.
              if (this.tileTimes[cell] == 0L) {
                frame = stage;
                stage++;
              } else {
                frame = stage;
                stage = frame - 1;
              }

              this.drawTile(drawX, drawY, 196620 - frame, this.screen, this.screenGraphics);
              if (stage == 12) {
                this.cellFlags[cell] |= 0xf0;
                this.walkable[cell] = 0;
                --this.timedTiles;
                this.redraw(cell);
              } else {
                // 0xff0f clears only bits 4 to 7, keeping the low nibble and the
                // high byte.
                this.cellFlags[cell] &= 0xff0f;
                this.cellFlags[cell] |= stage << 4;
              }
            } else if (stage == 0 && time - this.tileTimes[cell] >= 10000L) {
              if (this.playState != 15 && col == this.playerX / 18 && row == (this.playerY + this.fallOffset) / 18) {
                this.playState = 15;
                this.animFrame = 0;
                this.animTick = time;
              } else {
                this.tileTimes[cell] = 0L;
                this.cellFlags[cell] &= 0xff0f;
                this.cellFlags[cell] |= 16;
              }
            }
          }
        }
      }

      this.drawHud(this.screen);
      this.drawArrows(this.screen);
      // playState 6 stops after drawing and skips pickups, blink timers and the timeout.
      if (this.playState == 6) {
        return;
      }

      // Pickups are taken only when playerX sits exactly on a cell column; the row comes
      // from playerY / 18 without an alignment test.
      if (this.playerX % 18 == 0 && this.cellContent[this.playerX / 18 + this.playerY / 18 * 21] != 0) {
        int sound = 2;

        // Items 1 to 3 add points to score; 4 starts the reveal timer; 5 sets
        // invincible and restarts invincibleStart; 6 adds a life; 7 adds points and decrements
        // coinsLeft.
        switch (this.cellContent[this.playerX / 18 + this.playerY / 18 * 21]) {
         case 1:
          this.score += 50;
          break;
         case 2:
          this.score += 75;
          break;
         case 3:
          this.score += 100;
          break;
         case 4:
          sound = 6;
          this.bonusActive = true;
          this.bonusStart = time;
          break;
         case 5:
          sound = 6;
          this.invincible = true;
          this.invincibleStart = time;
          break;
         case 6:
          sound = 6;
          ++this.livesLeft;
          break;
         case 7:
          sound = 1;
          --this.coinsLeft;
          this.score += 50;
          break;
         default:
          break;
        }

        // The cell is cleared before drawMap so the redraw leaves it out, and hudDirty
        // makes drawHud rebuild its text with the new score and lives.
        this.cellContent[this.playerX / 18 + this.playerY / 18 * 21] = 0;
        this.drawMap();
        if (this.soundEnabled) {
          this.soundPlayer.play(sound, 0, this.soundLevel, 1);
        }

        this.redraw(this.playerX / 18 + this.playerY / 18 * 21);
        this.hudDirty = true;
      }

      // After 4 s the reveal flickers every half second between bonusActive and
      // blink, and stops at 7 s: at 4200 ms the remainder 200 is under 500, so it is
      // hidden; at 4700 ms it is shown.
      if ((this.blink || this.bonusActive) && time - this.bonusStart > 4000L) {
        if ((time - this.bonusStart) % 1000L < 500L) {
          this.blink = true;
          this.bonusActive = false;
        } else {
          this.blink = false;
          this.bonusActive = true;
        }

        if (time - this.bonusStart > 7000L) {
          this.bonusActive = false;
          this.blink = false;
        }
      }

      // Same pattern for invincible from 10 s to 13 s; flashing turns on in the first
      // hidden half-second and stays on until 13 s, hiding the entity dots and arrows.
      if ((this.invincible || this.ghostMode) && time - this.invincibleStart > 10000L) {
        if ((time - this.invincibleStart) % 1000L < 500L) {
          this.ghostMode = true;
          this.invincible = false;
          this.flashing = true;
        } else {
          this.ghostMode = false;
          this.invincible = true;
        }

        if (time - this.invincibleStart > 13000L) {
          this.flashing = false;
          this.invincible = false;
          this.ghostMode = false;
        }
      }

      // When timerEnd is reached, the timer stops and screen 11 shows with string 78
      // alone.
      if (this.timedLevel && this.timerEnd - time <= 0L) {
        this.timedLevel = false;
        this.setScreen(11);
        this.setSoftKeys(null, this.getString(78));
        this.clearRequested = false;
      }
    }
  }


  /**
   * With the timer on, draws a countdown bar; otherwise draws the label and value text through
   * hudGraphics only when hudDirty is set, and draws hudImage every frame.
   */
  public void drawHud(Graphics graphics) {
    int x;
    if (this.timedLevel) {
      this.drawTile(9, 9, 131076, graphics, this.screenGraphics);
      graphics.setColor(0);
      graphics.fillRoundRect(20, 5, 140, 8, 4, 4);
      graphics.setColor(49152);
      // Fill width is 138 pixels at 60 s left and shrinks linearly: 30000 ms gives 30000 *
      // 138 / 60000 = 69.
      int fillWidth = (int) (Math.max(0L, this.timerEnd - System.currentTimeMillis()) * 138L / 60000L);
      graphics.fillRoundRect(21, 6, fillWidth, 6, 4, 4);
    } else {
      String levelText;
      // Two bands, each headerFontHeight + 1 tall: labels 72, 73 and 74 on top, and the
      // values below, placed under the labels by measuring each label plus a space.
      if (this.hudDirty) {
        this.hudDirty = false;
        this.hudGraphics.setColor(2503011);
        this.hudGraphics.fillRect(0, 0, 164, this.headerFontHeight + 1);
        this.hudGraphics.setColor(5601194);
        this.hudGraphics.fillRect(0, this.headerFontHeight + 1, 164, this.headerFontHeight + 1);
        String labels = this.getString(72).toString() + " " + this.getString(73).toString() + " " + this.getString(74).toString();
        this.hudGraphics.setFont(this.headerFont);
        this.drawText(this.hudGraphics, labels, 2, 1, Graphics.TOP | Graphics.LEFT, 16777215);
        x = 2;
        levelText = this.levelIndex + 1 + "";
        this.drawText(this.hudGraphics, levelText, x, 1 + this.headerFontHeight,
            Graphics.TOP | Graphics.LEFT, 16777215);
        x += this.headerFont.stringWidth(this.getString(72).toString() + " ");
        this.drawText(this.hudGraphics, this.livesLeft + "", x, 1 + this.headerFontHeight,
            Graphics.TOP | Graphics.LEFT, 16777215);
        x += this.headerFont.stringWidth(this.getString(73).toString() + " ");
        // The score starts under its label but moves left as needed so its right end stays
        // at or before x = 167.
        int scoreX = Math.min(
            x,
            165 - this.headerFont.stringWidth(this.score + "") + 2);
        this.drawText(this.hudGraphics, this.score + "", scoreX, 1 + this.headerFontHeight,
            Graphics.TOP | Graphics.LEFT, 16777215);
      }

      graphics.drawImage(this.hudImage, 0, 0, 0);
    }
  }


  /**
   * Banner for the next level: it shows the number levelIndex + 2 with string 59 + hintIndex
   * and sets codeLevel to levelIndex + 1.
   */
  public void showLevelStart() {
    if (this.menuDirty) {
      this.codeLevel = this.levelIndex + 1;
      this.drawMessageBox(2, this.getString(16).toString() + " " + (this.levelIndex + 2) + " - ", this.getString(59 + this.hintIndex).toString(), true);
    }

  }

  /**
   * Level 0 uses string 17 and the bare number; other levels use string 16 with a dash and set
   * codeLevel to levelIndex.
   */
  public void showLevelIntro() {
    if (this.menuDirty) {
      if (this.levelIndex == 0) {
        this.drawMessageBox(2, this.getString(17).toString() + " " + (this.levelIndex + 1), this.getString(59 + this.hintIndex).toString(), false);
      } else {
        Integer.toHexString(this.levelCodes[this.levelIndex] & 4095).toUpperCase();
        this.codeLevel = this.levelIndex;
        this.drawMessageBox(2, this.getString(16).toString() + " " + (this.levelIndex + 1) + " - ", this.getString(59 + this.hintIndex).toString(), true);
      }
    }
  }

  public boolean checkCode() {
    int code = 0;

    try {
      // The three digit strings are joined and parsed as hex; if parsing fails the value
      // stays 0.
      code = Integer.parseInt(this.codeDigits[0] + this.codeDigits[1] + this.codeDigits[2], 16);
    } catch (NumberFormatException numberformatexception) {
    }

    // Compares the low 12 bits with the first 100 levelCodes, which must hold that many
    // entries. The first match sets levelIndex, and the result is false when levelIndex + 1 is
    // a multiple of 10 (index 9 gives 10), though levelIndex has still changed.
    for (int i = 0; i < 100; ++i) {
      if ((code & 4095) == (this.levelCodes[i] & 4095)) {
        this.levelIndex = i;
        return (this.levelIndex + 1) % 10 != 0;
      }
    }

    return false;
  }

  public int readKey() {
    // 34 is the fallback when lastKeyCode is 0.
    return this.lastKeyCode != 0 ? mapKeyCode(this.lastKeyCode) : 34;
  }

  /**
   * Stores one code digit at codeIdx: newNumber when number equals value, otherwise the
   * character newPosition + number, so '0' + 3 gives '3'. It stamps charTime with the time and
   * raises the lock flags, and resetInput runs before lastAction copies action.
   */
  public void typeChar(char newPosition, int number, char newNumber, int value) {
    this.charIndex = number;
    char[] chars = new char[1];
    if (this.charIndex == value) {
      chars[0] = newNumber;
    } else {
      chars[0] = (char) (newPosition + number);
    }

    this.codeDigits[this.codeIdx] = new String(chars);
    this.charTime = System.currentTimeMillis();
    this.charPending = true;
    this.codeError = false;
    this.resetInput();
    this.lastAction = this.action;
    this.needsRedraw = true;
    this.charTyped = true;
  }

  public void setMenuIndex(int menuIndex) {
    this.menuIndex = menuIndex;
    this.menuDirty = true;
  }

  public void setMenu(int selected) {
    this.menuId = selected;
    this.menuDirty = true;
    // Also clears needsRedraw, which typeChar sets.
    this.needsRedraw = false;
  }

  /**
   * Leaving screen 7, 8 or 10 drops messageActive, and entering one of them from another screen
   * sets dialogPending, which updateGame turns into messageActive. waitFrame runs while
   * currentScreen still reads 3. menuDirty makes the new screen rebuild its dialog.
   */
  public void setScreen(int value) {
    if (this.currentScreen == 7 || this.currentScreen == 8 || this.currentScreen == 10) {
      this.messageActive = false;
    } else if (value == 7 || value == 8 || value == 10) {
      this.dialogPending = true;
    }

    if (this.currentScreen == 3) {
      this.waitFrame();
    }

    this.currentScreen = value;
    this.menuDirty = true;
    this.resumeFlag = false;
    this.resetInput();
  }

  /**
   * All input while currentScreen is 3 (play). With the pause menu open (pauseMenu 1), up and
   * down move the cursor through menuItems[6] (continue, help, options, main menu), confirm picks
   * an item, the left soft key goes to the main menu and the back key resumes. Otherwise input is
   * taken only while the player stands on a cell boundary: left and right first turn, then walk
   * (at least 500 ms after the turn), up climbs a ladder, down descends a ladder or drops, fire
   * digs, and each step or climb costs one point while the score is positive. Either soft key
   * opens the pause menu.
   */
  public void handleGameInput() {
    long now = System.currentTimeMillis();
    boolean confirm = action == 27 || action == 5 || action == 33;
    if (pauseMenu != 0) {
      if (confirm && menuIndex == 0) {
        // Continue: resumeAdjust makes updateGame shift the timers by the length of the pause.
        waitFrame();
        pauseMenu = 0;
        resumeAdjust = true;
        panelOffset = 0;
        setSoftKeys(null, null);
        resetInput();
      } else if (action == 32 || confirm && menuIndex == 3) {
        setScreen(2);
        fromGame = false;
        setSoftKeys(getString(84), getString(78));
        setMenu(0);
        setMenuIndex(0);
        pauseMenu = 0;
        waitFrame();
        resetInput();
      } else if ((keysPressed & 8) != 0) {
        setMenuIndex((menuIndex + 1) % menuItems[6].length);
        resetInput();
      } else if ((keysPressed & 4) != 0) {
        setMenuIndex((menuIndex - 1 + menuItems[6].length) % menuItems[6].length);
        resetInput();
      } else if (confirm) {
        // Help and options are shown on screen 2; fromGame leads back to this menu afterwards.
        if (menuIndex == 1 || menuIndex == 2) {
          int submenu = menuIndex == 1 ? 2 : 3;
          fromGame = true;
          setMenuIndex(0);
          setScreen(2);
          setMenu(submenu);
          if (submenu == 3) {
            setSoftKeys(null, getString(78));
          }
        }
        resetInput();
      } else if ((actionFlags & 0x80) != 0) {
        // The back key resumes like Continue.
        pauseMenu = 0;
        waitFrame();
        resumeAdjust = true;
        panelOffset = 0;
        setSoftKeys(null, null);
        resetInput();
      }
      return;
    }
    if (action != 34 && playerY % 18 == 0 && playerX % 18 == 0 && (!moveKeyHeld && step == 0 || playState == 9)
        && playState != 3) {
      // Any key wakes the player from the resting pose.
      if (playState == 9) {
        playState = 0;
        animFrame = 0;
        climbOffset = 0;
        step = 0;
        lastTurnTick = 0L;
        lastActionTick = now;
      }
      if ((actionFlags & 0xF) != 0) {
        updateCellNeighbors(playerX, playerY);
      }
      if ((actionFlags & 1) != 0) {
        lastActionTick = now;
        // tileLeft is the cell at x - 1; an intact brick or stone (types 1 to 3) blocks the way.
        if (!falling && direction == 1 && now - lastTurnTick > 500L
            && ((tileLeft & 0xf) > 3 || (tileLeft & 0xf) == 0 || (tileLeft & 0xf0) != 240)) {
          if (playState == 0 || playState == 2) {
            moveKeyHeld = true;
          } else if (playState == 1) {
            // Stepping off a ladder.
            buildRoutes();
            playState = 0;
            fallOffset = 0;
            animFrame = 0;
            climbOffset = 0;
            moveKeyHeld = true;
          }
          if (moveKeyHeld && score > 0) {
            score--;
            hudDirty = true;
          }
        } else if (direction == 0) {
          direction = 1;
          if (!falling) {
            lastTurnTick = now;
          }
        }
      } else if ((actionFlags & 2) != 0) {
        lastActionTick = now;
        // tileRight is the cell at x + 1.
        if (!falling && direction == 0 && now - lastTurnTick > 500L
            && ((tileRight & 0xf) > 3 || (tileRight & 0xf) == 0 || (tileRight & 0xf0) != 240)) {
          if (playState == 0 || playState == 2) {
            moveKeyHeld = true;
          } else if (playState == 1) {
            buildRoutes();
            playState = 0;
            fallOffset = 0;
            climbOffset = 0;
            animFrame = 0;
            moveKeyHeld = true;
          }
          if (moveKeyHeld && score > 0) {
            score--;
            hudDirty = true;
          }
        } else if (direction == 1) {
          direction = 0;
          if (!falling) {
            lastTurnTick = now;
          }
        }
      } else if ((actionFlags & 4) != 0 && !falling) {
        lastActionTick = now;
        // Climbs when standing on a ladder (type 5) with open space or another ladder above
        // (tileUp is the cell at y - 1).
        if ((tileHere & 0xf) == 5 && ((tileUp & 0xf) == 0 || (tileUp & 0xf) > 3)) {
          playState = 1;
          step = 1;
          if (score > 0) {
            score--;
            hudDirty = true;
          }
        }
      } else if ((actionFlags & 8) != 0) {
        lastActionTick = now;
        if (playState == 2 || playState == 1 || playState == 0 && !falling) {
          // On solid ground down only descends a ladder; over empty space or a rope it drops
          // the player with a 6-pixel head start.
          if ((tileDown & 0xf) != 0 && (tileDown & 0xf0) == 240 && (tileDown & 0xf) != 4
              || (tileDown & 0xff00) == 65280) {
            if ((tileDown & 0xf) == 5) {
              playState = 1;
              animFrame = 0;
              step = 2;
              if (score > 0) {
                score--;
                hudDirty = true;
              }
            }
          } else {
            playState = 0;
            climbOffset = 0;
            animFrame = 0;
            fallOffset = 6;
            resetInput();
          }
        }
      } else if (action != 27 && action != 5) {
        resetInput();
      } else {
        lastActionTick = now;
        // Fire digs (state 3) while standing or on a ladder, never while falling.
        if ((playState == 0 || playState == 1) && !falling) {
          playState = 3;
          animTick = now;
          animFrame = 0;
          digCount = 0;
        }
        resetInput();
      }
    }
    // Either soft key opens the pause menu.
    if (action == 33 || action == 32) {
      pauseMenu = 1;
      setSoftKeys(getString(76), getString(78));
      clearRequested = false;
      menuDirty = true;
      resetInput();
    }
  }

  /**
   * Leaves a menu page (help, about, options or code entry): back to the pause menu of the
   * running game when the page was opened from it, otherwise to the main menu.
   */
  private void returnFromMenu() {
    if (fromGame) {
      setScreen(3);
      setMenuIndex(0);
      menuDirty = true;
      resetInput();
      // returnToPause reopens the pause menu, and resumeAdjust shifts the timers by the time
      // spent away.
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

  /**
   * All input outside play. Screen 1 (title) skips to the main menu on confirm. Screen 2 is the
   * menu screen, with menuId 0 main menu, 1 code entry, 2 help, 3 options, 4 about:
   * multi-tap digits and letters build the code, left and right switch the option under the
   * cursor, the soft keys page through help and about. Screens 6 to 12 are the dialogs between
   * levels (lost life, level start and end, timed level, game complete, time up, time bonus).
   */
  public void handleMenuInput() {
    long now = System.currentTimeMillis();
    boolean confirm = action == 27 || action == 5 || action == 33;
    switch (currentScreen) {
      case 1:
        // Confirm is ignored for the first 500 ms of the title; a deadline of 1 lets the timeout
        // branch of drawFrame switch to the main menu in this frame.
        if ((action == 27 || action == 5) && menuTimeout > 1L && now > menuTimeout - 5000L + 500L) {
          menuTimeout = 1L;
        }
        break;
      case 2:
        if (menuId == 1) {
          // A typed character is accepted after 1 s without another press, and the cursor moves
          // on, stopping at the third digit.
          if (charPending && now - charTime > 1000L) {
            lastAction = 34;
            charPending = false;
            codeIdx++;
            if (codeIdx > 2) {
              codeIdx = 2;
            }
            charIndex = -1;
            needsRedraw = true;
            return;
          }
          // Pressing a different digit key also commits the pending character.
          if (charPending && action <= 9 && action != lastAction) {
            charPending = false;
            codeIdx++;
            if (codeIdx > 2) {
              codeIdx = 2;
            }
            charIndex = -1;
            needsRedraw = true;
          }
          charTyped = false;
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
              // Key 2 gives A, B, C, 2; key 6 gives M, N, O, 6.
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
              // A known code starts its level; codeError shows the error hint.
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
              if ((keysPressed & 1) != 0) {
                charPending = false;
                codeIdx--;
                if (codeIdx < 0) {
                  codeIdx = 0;
                }
                charIndex = -1;
                needsRedraw = true;
              } else if ((keysPressed & 2) != 0) {
                charPending = false;
                codeIdx++;
                if (codeIdx > 2) {
                  codeIdx = 2;
                }
                charIndex = -1;
                needsRedraw = true;
              } else if ((keysPressed & 0x80) != 0) {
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
          case 20:
          case 21:
            if (menuId == 3) {
              // Each option flips between its odd "on" and even "off" string id (45/46 sound,
              // 47/48 arrows, 49/50 minimap, 51/52 vibration); saveSettings reads the flags back
              // from the ids.
              if (menuIndex >= 0 && menuIndex < menuItems[3].length) {
                if (menuItems[3][menuIndex] % 2 != 0) {
                  menuItems[3][menuIndex]++;
                } else {
                  menuItems[3][menuIndex]--;
                }
              }
              menuDirty = true;
              resetInput();
              return;
            }
            break;
          case 32:
            switch (menuId) {
              case 0:
                currentScreen = -1;
                midlet.running = 0;
                return;
              case 2:
              case 4:
                // The left soft key scrolls back one page while not at the top; otherwise it
                // leaves the text.
                if (firstVisibleLine > 0) {
                  scrollY -= scrollStep * (lineHeight + 1);
                  needsRedraw = true;
                  return;
                }
                returnFromMenu();
                break;
              default:
                break;
            }
            break;
          case 33:
            switch (menuId) {
              case 2:
              case 4:
                // The right soft key pages forward while more lines remain, and leaves from the
                // last page.
                if (visibleCount != lineCount && firstVisibleLine != -1
                    && (firstVisibleLine == 0 || firstVisibleLine + visibleCount < lineCount)) {
                  scrollY += visibleCount * (lineHeight + 1);
                  scrollStep = visibleCount;
                  needsRedraw = true;
                } else {
                  returnFromMenu();
                }
                return;
              case 3:
                saveSettings();
                returnFromMenu();
                return;
              default:
                break;
            }
            break;
          default:
            break;
        }
        int count = menuItems[menuId].length;
        if (count > 0) {
          // Up and down wrap around; left and right stop at the ends, where drawMenu shows no
          // arrow (in the options they switch the option instead).
          if ((keysPressed & 4) != 0) {
            setMenuIndex(menuIndex > 0 ? menuIndex - 1 : count - 1);
          }
          if ((keysPressed & 8) != 0) {
            setMenuIndex(menuIndex < count - 1 ? menuIndex + 1 : 0);
          }
          if ((keysPressed & 1) != 0 && menuId != 3 && menuIndex > 0) {
            setMenuIndex(menuIndex - 1);
          }
          if ((keysPressed & 2) != 0 && menuId != 3 && menuIndex < count - 1) {
            setMenuIndex(menuIndex + 1);
          }
        }
        if (confirm && menuId == 0) {
          switch (menuIndex) {
            case 0:
              // New game from the first level.
              levelIndex = 0;
              startGame();
              setScreen(7);
              setMenuIndex(0);
              resetInput();
              break;
            case 1:
              // Code entry starts from the saved code, or from blanks.
              codeIdx = 0;
              codeError = false;
              setSoftKeys(getString(56), getString(78));
              setMenu(1);
              lastAction = 34;
              charPending = false;
              if (savedCode == -1) {
                codeDigits[0] = "_";
                codeDigits[1] = "_";
                codeDigits[2] = "_";
              } else {
                String hex = Integer.toHexString(savedCode & 0xFFF | 0x1000).substring(1);
                codeDigits[0] = hex.substring(0, 1);
                codeDigits[1] = hex.substring(1, 2);
                codeDigits[2] = hex.substring(2, 3);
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
              currentScreen = -1;
              midlet.running = 0;
              break;
            default:
              break;
          }
        }
        // The back key leaves the MIDlet from the main menu and any other page otherwise.
        if ((actionFlags & 0x80) != 0) {
          if (menuId == 0) {
            currentScreen = -1;
            midlet.running = 0;
          } else {
            returnFromMenu();
          }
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
        if (action == 32 && currentScreen != 11) {
          setScreen(2);
          fromGame = false;
          setMenuIndex(0);
          setMenu(0);
          setSoftKeys(getString(84), getString(78));
        }
        if (confirm) {
          switch (currentScreen) {
            case 6:
              // Out of lives: score and lives restart and the same level reloads, because
              // advanceLevel counts levelIndex up again.
              if (livesLeft <= 0) {
                score = 0;
                levelIndex--;
                livesLeft = 5;
                advanceLevel(false);
                hudDirty = true;
                break;
              }
              resetLevelState();
              break;
            case 8:
            case 9:
              hudDirty = true;
              advanceLevel(false);
              break;
            case 10:
              // After the last level a new game starts from level 0.
              startGame();
              levelIndex = -1;
              advanceLevel(false);
              break;
            case 11:
            case 12:
              // Level index 99 is the last one; finishing it shows the completion screen, with
              // the player out of play (state 16) even when time ran out or a hole buried him.
              if (levelIndex == 99) {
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
          panelOffset = 0;
          setSoftKeys(null, null);
        }
        resetInput();
        break;
      default:
        break;
    }
  }

  /**
   * With completed true, ends the level just won: picks the dialog for what comes next (9
   * before a timed level, 12 after one, 8 otherwise, 10 past the last level) and saves the code
   * of the next level. With false, moves on to the next level and loads it, starting the
   * 60-second timer on a timed level.
   */
  public void advanceLevel(boolean completed) {
    resetInput();
    animFrame = 0;
    scrollSpeed = 10;
    scrollSpeedY = 10;
    direction = 0;
    playState = 16;
    moveKeyHeld = false;
    gameState = 100;
    pending = false;
    resetLastCam();
    if (completed) {
      if (levelIndex < 100) {
        hintIndex = (levelIndex + 1) % 13;
        // Every tenth level (1-based 10, 20, ...) is timed; its code is not saved, the one of
        // the level after it is.
        if (levelIndex != 0 && (levelIndex + 2) % 10 == 0) {
          setScreen(9);
          if (levelIndex + 2 < 100) {
            savedCode = levelCodes[levelIndex + 2];
          }
          saveSettings();
          setSoftKeys(getString(76), getString(78));
          clearRequested = false;
          timedLevel = true;
        } else {
          if ((levelIndex + 1) % 10 == 0) {
            setScreen(12);
          } else {
            setScreen(8);
          }
          if (levelIndex + 1 < 100) {
            savedCode = levelCodes[levelIndex + 1];
          }
          saveSettings();
          setSoftKeys(getString(76), getString(78));
          clearRequested = false;
        }
      } else {
        setScreen(10);
        setSoftKeys(getString(76), getString(78));
        clearRequested = false;
      }
    } else {
      levelIndex++;
      // hintIndex picks one of 13 hint strings, ids 59 to 71.
      hintIndex = levelIndex % 13;
      loadLevel(levelIndex);
      if (timedLevel) {
        timerEnd = System.currentTimeMillis() + 60000L;
      }
    }
  }

  /**
   * Draws the pause menu once per menuDirty: title, the code of the current level (not on level 0
   * nor on a timed level) and the items of menuItems[6] above the soft-key bar, the one under
   * the cursor outlined in white between two arrows.
   */
  public void drawPauseMenu() {
    if (menuDirty) {
      setMenu(6);
      menuDirty = false;
      screen.setFont(regularFont);
      screen.setColor(15230);
      screen.fillRoundRect(4, 4, 200, 208 - panelOffset - 8, 5, 5);
      screen.setColor(10532565);
      screen.fillRoundRect(6, 6, 196, 208 - panelOffset - 12, 5, 5);
      drawText(screen, getString(10).toString(), 104, 10, Graphics.TOP | Graphics.HCENTER, 1077441);
      if (levelIndex != 0 && !timedLevel) {
        String code = Integer.toHexString(levelCodes[levelIndex] & 0xFFF).toUpperCase();
        drawText(screen, getString(19).toString() + code, 104, 10 + lineHeight + 2,
            Graphics.TOP | Graphics.HCENTER, 1077441);
      }
      int[] items = menuItems[menuId];
      if (menuIndex < 0 || menuIndex >= items.length) {
        menuIndex = 0;
      }
      int top = 208 - panelOffset - 10 - items.length * (lineHeight + 1);
      for (int i = items.length - 1; i >= 0; i--) {
        String item = getString(items[i]).toString();
        if (i == menuIndex) {
          screen.setColor(16777215);
          drawOutlinedString(item.replace('\u00a7', ' '), screen, 104, top + i * (lineHeight + 1), 17);
          drawText(screen, item, 104, top + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 0);
        } else {
          drawText(screen, item, 104, top + i * (lineHeight + 1),
              Graphics.TOP | Graphics.HCENTER, 1077441);
        }
      }
      int width = regularFont.stringWidth(getString(items[menuIndex]).toString());
      int y = top + menuIndex * (lineHeight + 1) + (lineHeight >> 1);
      drawTile(104 - width / 2 - 10, y, 131074, screen, screenGraphics);
      drawTile(104 + width / 2 + 10, y, 131075, screen, screenGraphics);
      screen.setColor(16777215);
    }
  }

  /*
   * Draws the menu, prompt, dialog, options, loading and soft-key bar screens of a game on a 208 by
   * 208 pixel canvas, and saves its option flags and two scores in a record store. Most drawing goes
   * through the shared `screen` context and depends on `panelOffset`, the height kept free at the bottom
   * for the soft-key bar, so the usable area is always 208 minus panelOffset. Flags drive redrawing:
   * `menuDirty` and `needsRedraw` gate full and partial screen redraws, while `statusDirty`,
   * `clearRequested` and `keepStatus` tell `drawInfoBar` whether and how to repaint the bar.
   * `wrapText` fills `lines` and `lineCount`, which `drawWrappedLines` paints, reporting back
   * through `firstVisibleLine` and `visibleCount`. `runLoadingStep` moves `introProgress` forward by 5 per
   * call, loading resources at fixed steps, then switches `gameState` to 1.
   */

  public void drawGradient(int y, int h, int topColor, int bottomColor) {
    int topRed = topColor >> 16 & 0xFF, topGreen = topColor >> 8 & 0xFF, topBlue = topColor & 0xFF;
    int bottomRed = bottomColor >> 16 & 0xFF, bottomGreen = bottomColor >> 8 & 0xFF, bottomBlue = bottomColor & 0xFF;
    int targetBands = 50;
    // Splits the area above the bar into about 50 bands of height bandHeight. With panelOffset 0,
    // bandHeight = 208 / 50 = 4, last = 52 and rem = 0; with panelOffset 16, bandHeight = 3,
    // last = 64, rem = 0.
    int bandHeight = (208 - panelOffset) / targetBands;
    int last = (208 - panelOffset) / bandHeight;
    int rem = (208 - panelOffset) % bandHeight;
    // Only the bands from the one holding y through h / bandHeight + 1 further bands are
    // repainted, so a partial refresh keeps the same colours as a full one.
    int firstBand = y / bandHeight;
    int bandsToPaint = h / bandHeight + 1;
    for (int i = firstBand; i < firstBand + bandsToPaint; i++) {
      // Each channel is interpolated linearly by i / last with integer arithmetic; band 26
      // of 52 gets the midpoint of the two colours.
      int red = topRed + (bottomRed - topRed) * i / last;
      int green = topGreen + (bottomGreen - topGreen) * i / last;
      int blue = topBlue + (bottomBlue - topBlue) * i / last;
      screen.setColor((red << 16) | (green << 8) | blue);
      // The band at index last - 1 also takes the remainder rem, so the bands reach the bar.
      screen.fillRect(0, i * bandHeight, 208, i == last - 1 ? bandHeight + rem : bandHeight);
    }
  }

  /**
   * Draws text in one colour; '\u00a7' in stored strings stands for a space that does not break
   * lines.
   */
  public void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
    String s = text.replace('\u00a7', ' ');
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  /**
   * Paints the background of a menu or text screen above the soft-key bar: rows above y in
   * topColor (on the title screen this is the band behind the logo), and from y down the bands of
   * drawGradient, so a later partial drawGradient refresh matches them.
   */
  public void fillBackground(int y, int topColor, int bottomColor) {
    int h = 208 - panelOffset;
    screen.setColor(topColor);
    screen.fillRect(0, 0, 208, y);
    drawGradient(y, h - y, topColor, bottomColor);
  }


  public void drawMenu() {
    try {
      // Draws only when menuDirty is set and then clears the flag, so repeated calls cost nothing until
      // something marks the screen dirty again.
      if (menuDirty) {
        // First bar pass with clearRequested set so drawInfoBar wipes the bar before the
        // screen is painted.
        statusDirty = true;
        clearRequested = true;
        drawInfoBar();
        setClipRect(0, 0, 208, 208);
        menuDirty = false;

        this.screen.setFont(regularFont);
        int y = 76;

        fillBackground(76, 9940479, 13424123);
        drawTile(103, 37, 2 << 16, screen,
            screenGraphics);

        // Centres the label between y and the top of the bar: with panelOffset 16, dy =
        // (208 - 16 - 76 - 5) >> 1 = 55.
        int dy = (208 - panelOffset - y - 5) >> 1;

        drawText(
            this.screen,
            getString(menuItems[this.menuId][this.menuIndex])
                .toString(),
            104, y + dy, Graphics.TOP | Graphics.HCENTER, 1077441);
        // Label width places the arrow tiles just beside the centred text at x 104.
        int s = regularFont
            .stringWidth(getString(
                menuItems[this.menuId][this.menuIndex])
                .toString());
        // A left arrow appears only when there is an earlier entry, and a right arrow only
        // when one follows in the current row.
        if (this.menuIndex > 0)
          drawTile(104 - s / 2 - 3 - 7, y + dy + lineHeight / 2 - 1,
              131075, screen, screenGraphics);

        if (this.menuIndex < menuItems[this.menuId].length - 1)
          drawTile(104 + s / 2 + 3 + 3 - 1, y + dy
              + lineHeight / 2 - 1, 131074,
              screen, screenGraphics);

        this.screen.setColor(16777215);

        // Second bar pass with keepStatus set, so drawInfoBar repaints the labels
        // without filling the bar first.
        statusDirty = true;
        clearRequested = false;
        keepStatus = true;
        drawInfoBar();
      }
    } catch (Exception e) {

    }
  }

  public void drawMessageBox(int padding, String title, String text,
      boolean prompt) {

    // The dialog always reserves room for the soft-key bar, whatever panelOffset was before.
    panelOffset = this.lineHeight + 4;

    int titleH;
    // With a null Graphics, drawWrappedText is used only for its returned height, so the box
    // can be sized before anything is painted.
    if (title != null)
      titleH = drawWrappedText(new StringBuffer(title), null, 0, 0,
          20, 0, 1, 0, 24, 196, 208
              - panelOffset - 12, 1077441, 0, 0, 0);
    else
      titleH = 0;

    int textH = drawWrappedText(new StringBuffer(text), null, 0, 0, 17,
        0, 1, 0, 24, 196, 208 - panelOffset - 12, 0, 0,
        0, 0);

    int extra = 0, yOff = 0;
    // A padding below 10 counts as no extra offset; half a line of padding is added instead.
    if (padding < 10) {
      extra = 0;
      yOff = this.lineHeight / 2;
    } else {
      extra = padding;
      yOff = 0;
    }

    // Total box height, capped at 196 so the box stays inside the 208-pixel screen with its
    // frame.
    int boxHeight = titleH + yOff + textH + extra + 2;
    boxHeight = Math.min(196, boxHeight);

    int boxTop;

    // Centres the box in the space above the bar, or on the screen middle (104) when it is
    // taller than that space, never above y 4. With panelOffset 16 and boxHeight 60, boxTop =
    // 96 - 30 = 66.
    if (boxHeight > 208 - panelOffset) {
      boxTop = Math.max(4, 104 - boxHeight / 2);
    } else {
      boxTop = Math.max(4, (208 - panelOffset) / 2 - boxHeight / 2);
    }

    // dialogY keeps the box's top edge for use by other code.
    this.dialogY = boxTop;
    menuDirty = false;
    statusDirty = true;

    // Outer rounded rectangle is 6 pixels larger on each side than the inner one, forming a
    // frame.
    this.screen.setColor(15230);
    this.screen.fillRoundRect(4, boxTop - 6, 208 - 8, boxHeight + 12, 5, 5);
    this.screen.setColor(10532565);
    this.screen.fillRoundRect(6, boxTop - 4, 196, boxHeight + 8, 5, 5);

    yOff = 8;
    // Prompt layout puts the title, a tile and a hex code on one row; the code is the low 12
    // bits of levelCodes[codeLevel], so 0x51A3 is shown as "1A3".
    if (prompt) {

      String colHexStr = Integer
          .toHexString(levelCodes[codeLevel] & 0xFFF).toUpperCase();
      // Starting x centres the whole row: title width plus code width plus 4 pixels of gap
      // plus 28 for the tile.
      int offset = 104 - (((title == null ? 0 : regularFont.stringWidth(title))
          + regularFont.stringWidth(colHexStr) + 4 + 28) >> 1);
      if (titleH != 0) {
        drawWrappedText(new StringBuffer(title), this.screen, offset, boxTop
            + (padding + (yOff - (this.lineHeight >> 1))), 20, 0, 1, 0,
            24, 196, 208 - panelOffset - 12,
            1077441, 0, 0, 0);
        offset += regularFont.stringWidth(title) + 2;
      }
      drawTile(offset + 14, boxTop + (padding + yOff - 1), (2 << 16) | 5,
          this.screen, this.screenGraphics);
      // The code text begins 30 pixels after the tile's anchor.
      offset += 30; // hex code offset

      drawWrappedText(new StringBuffer(colHexStr), this.screen, offset, boxTop
          + (padding + (yOff - (lineHeight >> 1))), 20, 0, 1, 0, 24,
          196, 208 - panelOffset - 12, 1077441, 0, 0, 0);
      // Moves the title down by 20 pixels below the prompt row.
      padding += 20;
    } else {
      if (titleH != 0) {
        drawWrappedText(new StringBuffer(title), this.screen, 104, boxTop
            + padding, 17, 0, 1, 0, 24, 196,
            208 - panelOffset - 12, 1077441, 0, 0, 0);
        padding += lineHeight + 3;
      }
    }

    drawWrappedText(new StringBuffer(text), this.screen, 104, boxTop + padding,
        17, 0, 1, 0, 24, 196, 208 - panelOffset - 12,
        0, 0, 0, 0);
  }

  public void wrapText(StringBuffer text, int pixelWidth, int maxVal,
      Font font) {
    // Splits text into lines no wider than pixelWidth, breaking at spaces, and stores them in
    // `lines` with their count in lineCount. The sequence "@ " forces a break, so " @ @ "
    // gives an empty line: "Hi @ @ Yo" becomes "Hi ", "" and "Yo".
    char[] s = new char[text.length()];
    text.getChars(0, text.length(), s, 0);
    int sl = s.length - 1;
    int last = 0, size, temp = 0;

    this.lineCount = 0;
    // The array is allocated once with room for 200 lines and reused across calls.
    if (lines == null)
      lines = new String[200];

    // last marks the start of the current line and temp the start of the word being tried.
    for (int i = last = 0;;) {
      temp = i;
      // Scans to the end of the word, stopping at a space, an '@' or the last index.
      while (i < sl && s[i] != '@' && s[i] != ' ')
        i++;

      // "@ " forces a line break
      if (i < sl - 1 && s[i] == '@' && s[i + 1] == ' ') {
        this.lines[this.lineCount++] = new String(s, last, i
            - last);
        i += 2;
        last = i;
      } else {
        // Measures the current line including the word just scanned; a word that begins the
        // line counts as fitting, so a word wider than the line stands alone on it.
        size = temp == last ? 0 : font.stringWidth(new String(s, last, i - last));
        // The line still fits and text remains, so step over the separator and try the
        // next word.
        if (size < pixelWidth && i < sl) {
          i++;
        } else {
          // Too wide: the line ends before the word that began at temp. Otherwise the
          // text has ended and the rest, including the final character, becomes the last
          // line.
          if (size >= pixelWidth) {
            this.lines[this.lineCount++] = new String(s, last,
                temp - last);
          } else {
            this.lines[this.lineCount++] = new String(s, last, sl
                + 1 - last);
          }
          // The character '\247' in stored text becomes a space in each finished line.
          this.lines[this.lineCount - 1] = this.lines[this.lineCount - 1]
              .replace('\247', ' ');
          // Rewinds to temp so the word that did not fit begins the next line.
          last = i = temp;
          // Only reached at the end of the text; scrollY and textBottom are set for
          // drawWrappedLines before returning.
          if (size < pixelWidth) {
            this.scrollY = -3;
            this.textBottom = maxVal - 6;
            return;
          }
        }
      }
    }
  }

  public void drawWrappedLines(int x, int y, int w, int h, int colour,
      Font font) {
    this.screen.setFont(font);
    // Lines start above y by scrollY, which wrapText sets to -3, so text begins 3 pixels
    // below y.
    int yOff = y - this.scrollY;

    this.screen.setClip(x, y, w, h);
    // When all lines fit inside h, they are centred on h / 2 instead, but never start higher
    // than y + 3.
    if (this.lineCount * (this.lineHeight + 1) < h) {
      yOff = (h >> 1) - ((this.lineCount * (this.lineHeight + 1)) >> 1);
      if (yOff < y + 3) {
        yOff = y + 3;
      }
    }
    this.firstVisibleLine = -1;
    this.visibleCount = 0;
    for (int i = 0; i < this.lineCount; i++) {
      // Only lines that lie fully inside the clip box are drawn and counted; the position
      // still advances for every line, so later lines stay in place.
      if (yOff > y
          && yOff <= ((y + h)) - this.lineHeight) {
        if (this.firstVisibleLine == -1) {
          this.firstVisibleLine = i;
        }
        this.visibleCount++;
        drawText(this.screen, lines[i], x, yOff, Graphics.TOP | Graphics.LEFT, colour);
      }
      yOff += this.lineHeight + 1;
    }
    // Restores the full-screen clip that the callers expect.
    this.screen.setClip(0, 0, 208, 208);
  }

  public void loadSettings() {
    int offset = 0;
    try {
      // Opens without creating, so a missing store throws, is caught, and the current flag
      // values stay as they are.
      RecordStore rs = RecordStore.openRecordStore("Sytaren_v02", false);
      // getRecord returns the number of bytes copied, so only a record of exactly 50 bytes
      // is read; anything else falls back to defaults.
      if (rs.getNumRecords() > 0
          && rs.getRecord(1, saveBuffer, 0) == saveBuffer.length) {
        rs.closeRecordStore();

        soundEnabled = saveBuffer[offset++] == 1;
        vibrationOn = saveBuffer[offset++] == 1;
        arrowsOn = saveBuffer[offset++] == 1;
        minimapOn = saveBuffer[offset++] == 1;
        // Little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234 = 4660. The masks stop
        // negative bytes from spreading sign bits.
        score = (saveBuffer[offset++] & 0xFF)
            + ((saveBuffer[offset++] << 8) & 0xFF00);
        // Same little-endian layout over four bytes for the full 32-bit value.
        savedCode = (saveBuffer[offset++] & 0xFF)
            + ((saveBuffer[offset++] << 8) & 0xFF00)
            + ((saveBuffer[offset++] << 16) & 0xFF0000)
            + ((saveBuffer[offset++] << 24) & 0xFF000000);
      } else {
        rs.closeRecordStore();
        soundEnabled = true;
        vibrationOn = true;
        arrowsOn = true;
        minimapOn = true;
      }
    } catch (Exception e) {
    }
    // Runs even after a failed load, so the option labels in menuItems[3] always match the
    // flags.
    if (soundEnabled) {
      menuItems[3][0] = 45;
      soundLevel = 1;
    } else {
      menuItems[3][0] = 46;
      soundLevel = 0;
    }
    if (arrowsOn) {
      menuItems[3][1] = 47;
    } else {
      menuItems[3][1] = 48;
    }
    if (minimapOn) {
      menuItems[3][2] = 49;
    } else {
      menuItems[3][2] = 50;
    }
    if (vibrationOn)
      menuItems[3][3] = 51;
    else
      menuItems[3][3] = 52;
  }

  public void saveSettings() {
    // The option menu's string ids are the source of truth; the flags are derived from them
    // before writing.
    soundEnabled = menuItems[3][0] == 45;
    arrowsOn = menuItems[3][1] == 47;
    minimapOn = menuItems[3][2] == 49;
    vibrationOn = menuItems[3][3] == 51;

    if (soundEnabled)
      soundLevel = 1;
    else
      soundLevel = 0;

    try {
      // Creates the store on first save.
      RecordStore rs = RecordStore.openRecordStore("Sytaren_v02", true);
      int offset = 0;

      saveBuffer[offset++] = soundEnabled ? (byte) 1 : (byte) 0;
      saveBuffer[offset++] = vibrationOn ? (byte) 1 : (byte) 0;
      saveBuffer[offset++] = arrowsOn ? (byte) 1 : (byte) 0;
      saveBuffer[offset++] = minimapOn ? (byte) 1 : (byte) 0;
      // Only the low 16 bits of score are kept, matching the two bytes loadSettings
      // reads back.
      saveBuffer[offset++] = (byte) (score & 0xFF);
      saveBuffer[offset++] = (byte) ((score >> 8) & 0xFF);
      saveBuffer[offset++] = (byte) (savedCode & 0xFF);
      saveBuffer[offset++] = (byte) ((savedCode >> 8) & 0xFF);
      saveBuffer[offset++] = (byte) ((savedCode >> 16) & 0xFF);
      saveBuffer[offset++] = (byte) ((savedCode >> 24) & 0xFF);

      // Overwrites record 1 when present; otherwise adds the first record, which gets id 1
      // in a new store, so later loads find it.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
      } else {
        rs.addRecord(saveBuffer, 0, saveBuffer.length);
      }

      rs.closeRecordStore();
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
    // needsRedraw alone repaints without rewrapping, reusing `lines` for a scrolled redraw;
    // menuDirty with no needsRedraw also rebuilds the wrapped text.
    if (this.menuDirty || this.needsRedraw) {
      this.menuDirty = false;
      fillBackground(
          0,
          9940479, 13424123);
      if (!this.needsRedraw) {
        wrapText(
            (new StringBuffer()).append(getString(title).toString())
                .append(((new StringBuffer())
                    .append(" @ @ ")
                    .append(getString(body).toString())
                    .toString())), 196,
            208 - panelOffset - 12, regularFont);
      }
      this.needsRedraw = false;
      drawWrappedLines(4, 4, 208 - 8, 208 - panelOffset - 12,
          1077441, regularFont);
      // Picks the soft-key label pair from the scroll state: all lines visible, at the top,
      // at the bottom, or in the middle each get a different pair of string ids.
      if (this.visibleCount == this.lineCount
          && this.firstVisibleLine != -1) {
        setSoftKeys(getString(56), getString(78));
      } else if (this.firstVisibleLine == 0) {
        setSoftKeys(getString(56), getString(82));
      } else if (this.firstVisibleLine + this.visibleCount >= this.lineCount) {
        setSoftKeys(getString(81), getString(78));
      } else {
        setSoftKeys(getString(81), getString(82));
      }
    }
  }

  public void drawCodeEntry() {
    try {

      int width = 0;
      if (this.menuDirty) {
        statusDirty = true;
        fillBackground(0, 9940479, 13424123);
        // The title is drawn twice, first in colour 0 one pixel lower, then in the text
        // colour, giving a shadow.
        StringBuffer title = getString(7);
        drawWrappedText(title, this.screen, 104, 2 + 3, 17, 0, 1, 0, 24,
            208, 208 - panelOffset, 0, 0, 0, 0);
        drawWrappedText(title, this.screen, 104, 2 + 2, 17, 0, 1, 0, 24,
            208, 208 - panelOffset, 1077441, 0, 0, 0);
      }
      if (this.needsRedraw || this.menuDirty) {
        this.needsRedraw = false;
        // The code row sits one line below the middle of the usable area.
        int y = (208 - panelOffset) / 2 + this.lineHeight + 3;
        drawGradient(y, this.lineHeight + 4, 9940479, 13424123);
        // When no key is held, the hint row is cleared too, and menuDirty stays set so the
        // tile above the row and the bar are repainted in this pass.
        if (!this.codeError) {
          drawGradient(y + this.headerFontHeight + 5,
              this.lineHeight + 2, 9940479, 13424123);
          this.menuDirty = true;
          keepStatus = true;
        }
        screen.setColor(1077441);
        screen.setFont(headerFont);
        width = headerFont.stringWidth(" ");
        String codeText = "";
        // Joins the digits before the edited one, each followed by two spaces, to measure
        // how far the edited digit is from the row start.
        for (int i = 0; i < this.codeIdx; i++) {
          codeText = (new StringBuffer()).append(codeText)
              .append(this.codeDigits[i]).append("  ")
              .toString();
        }
        codeText = codeText.toUpperCase();
        // Half the width of the full three-digit row; subtracting it from 104 gives the
        // row's left edge, and adding the prefix width gives the edited digit's x.
        int codeX = headerFont.stringWidth((new StringBuffer())
            .append(this.codeDigits[0]).append("  ")
            .append(this.codeDigits[1]).append("  ")
            .append(this.codeDigits[2]).toString())
            >> 1;
        codeX = 104 - codeX + headerFont.stringWidth(codeText);

        // frame around the digit being edited
        screen.drawRect(codeX - (width >> 1), y, headerFont
            .stringWidth(this.codeDigits[this.codeIdx])
            + width, this.headerFontHeight + 4);
        codeText = (new StringBuffer())
            .append(this.codeDigits[0]).append("  ")
            .append(this.codeDigits[1]).append("  ")
            .append(this.codeDigits[2]).toString()
            .toUpperCase();
        codeX = 104;
        codeX -= headerFont.stringWidth(codeText) >> 1;
        drawText(screen, codeText, codeX, y + 2, Graphics.TOP | Graphics.LEFT, 1077441);
        // The tile above the row is drawn only on a full redraw, since menuDirty is cleared
        // right after.
        if (this.menuDirty) {
          drawTile(104, y - 17 - 2,
              (2 << 16) | 5, this.screen, this.screenGraphics);
        }
        this.menuDirty = false;
        this.screen.setFont(regularFont);
        y += this.headerFontHeight + 5;
        // The hint under the row shows only while a key is held, drawn in white over a
        // one-pixel shadow.
        if (this.codeError) {
          StringBuffer hint = getString(8);
          drawWrappedText(hint, this.screen,
              104, y + 1, 17, 0, 1, 0, 24,
              208, 208 - panelOffset, 0, 0, 0, 0);
          drawWrappedText(hint, this.screen,
              104, y, 17, 0, 1, 0, 24, 208,
              208 - panelOffset, 16777215, 0, 0, 0);
        }
      }
    } catch (Exception e) {

    }
  }

  public void setSoftKeys(StringBuffer left, StringBuffer right) {
    setTexts(left, right);
    // Resets frameCounter and asks drawInfoBar to clear and redraw the bar on its next call.
    this.frameCounter = 1;
    this.clearRequested = true;
    statusDirty = true;
    // Either non-empty label reserves lineHeight + 4 pixels for the bar; empty labels leave
    // panelOffset for drawInfoBar to settle.
    if (left != null && left.length() != 0) {
      panelOffset = this.lineHeight + 4;

      leftLabel = left.toString();
      hasLeftLabel = this.leftLabel.length() != 0;
    } else {
      hasLeftLabel = false;
    }
    if (right != null && right.length() != 0) {
      panelOffset = this.lineHeight + 4;

      rightLabel = right.toString();
      hasRightLabel = this.rightLabel.length() != 0;
    } else
      hasRightLabel = false;
  }

  public void runLoadingStep() {
    // Called once per frame; each listed step loads one resource so loading is spread over
    // many frames.
    if (introProgress == 0) {
      frameDelay = 40;
      this.soundLevel = 1;

      findTileSlot(0);
      findTileSlot(2);
    }
    if (introProgress == 5) {
      findTileSlot(1);
    } else if (introProgress == 10) {
      findTileSlot(7);
      waitFrame();
    } else if (introProgress == 20) {
      findTileSlot(8);
    } else if (introProgress == 30) {
      findTileSlot(9);
    } else if (introProgress == 35) {
      findTileSlot(10);
    } else if (introProgress == 40) {
      findTileSlot(3);
    } else if (introProgress == 45) {
      findTileSlot(4);
    } else if (introProgress == 50) {
      findTileSlot(5);
    } else if (introProgress == 60) {
      findTileSlot(11);
    } else if (introProgress == 70) {
      findTileSlot(12);
    } else if (introProgress != 80 && introProgress == 100) {
      this.centerX = 104;
      this.centerY = (208 - panelOffset) / 2;
      gameState = 100;
      pending = false;
      this.titlePending = true;
      this.pauseMenu = 0;
      this.setSoftKeys((StringBuffer) null, (StringBuffer) null);

      waitFrame();
      // Off-screen images are created once here: 44 by 32 pixels, and 164 wide by two
      // large-font lines high.
      this.miniMap = Image.createImage(44, 32);
      this.miniMapGfx = this.miniMap.getGraphics();
      this.hudImage = Image.createImage(164, this.headerFontHeight * 2);
      this.hudGraphics = this.hudImage.getGraphics();
    }
    introProgress += 5;
    // The bar is drawn only below 100; at 50 the filled width is 93 * 50 / 100 = 46 pixels.
    if (introProgress < 100) {
      if (introProgress > 100) {
        introProgress = 101;
      }
      int y = (208 - panelOffset - 25) / 2;
      this.screen.setColor(16777215);
      this.screen.fillRect(0, 0, 208, 208 - panelOffset);

      // progress bar
      this.screen.setColor(0);
      this.screen.fillRect(58, y - 25 + (32 + 5), 93, 12);
      // Six stripes of 2 pixels each, with the colour shifted slightly per stripe, form the
      // 12-pixel bar.
      for (int i = 5; i >= 0; i--) {
        int color = ((171 - (i * 12)) << 8 & 0xff00)
            | (98 - (i * 11) << 16 & 0xff0000)
            | (239 + (i * 2) & 0xff);
        this.screen.setColor(color);

        this.screen.fillRect(58, (y - 25) + (32 + 5) + (i * 2),
            (93 * introProgress) / 100, 2);
      }
      drawTile(104, y - 1, 0,
          this.screen, this.screenGraphics);

      drawTile(104, 208 - panelOffset - 12 - 2, 1,
          this.screen, this.screenGraphics);
    }
    // Finishing step: frees loading resources, plays sound 1, enters gameState 1 and records
    // pauseStart for later timing.
    if (introProgress > 100) {

      unloadTileSet(0);
      findStringSlot(0);
      soundPlayer.loadBank(1);
      unloadTileSet(1);

      gameState = 1;

      resetInput();
      waitFrame();

      menuTimeout = System.currentTimeMillis();
    }
  }

  public void drawInfoBar() {
    try {
      // Runs only when statusDirty is set and clears it, so each request repaints the bar
      // once.
      if (this.statusDirty) {
        this.statusDirty = false;

        // Screen mode 1, and mode 3 with pauseMenu 0, have no bar (height 0); all other
        // states reserve lineHeight + 4 pixels.
        if (currentScreen == 3
            && pauseMenu == 0
            || currentScreen == 1) {
          screen
              .setColor(0);
          panelOffset = 0;
        } else {
          screen.setColor(13424123);
          panelOffset = this.lineHeight + 4;
        }
        // Clips drawing to the bar so the screen above is untouched.
        setClipRect(0, 208 - panelOffset, 208, panelOffset);

        // Since && binds tighter than ||, an explicit clearRequested always fills the bar;
        // otherwise it is filled only in gameState 1 in the listed modes when nothing is
        // locked, shown or marked for header redraw.
        if (clearRequested
            || (pauseMenu == 0 || currentScreen == 2)
            && currentScreen != 10 && currentScreen != 8
            && currentScreen != 6 && currentScreen != 11
            && currentScreen != 9 && currentScreen != 1
            && gameState == 1
            && !dialogPending && !messageActive && !keepStatus)
          screen.fillRect(0, 208 - panelOffset, 208, panelOffset);

        // Both request flags are consumed here whether or not the fill happened.
        this.clearRequested = false;
        keepStatus = false;

        // Both buttons share the width of the wider label plus 8, so they stay symmetric.
        int menuWidth = Math.max(regularFont.stringWidth(this.leftLabel) + 8,
            regularFont.stringWidth(this.rightLabel) + 8);
        // The left button sits at x 0 with its text centred over the button and its tile,
        // at (menuWidth + 6) / 2.
        if (this.hasLeftLabel) {
          screen.setColor(0);
          screen.fillRect(0, 208 - panelOffset, menuWidth,
              panelOffset);
          screen.setColor(18326);
          screen.fillRect(1, 208 - panelOffset + 1, menuWidth - 1,
              panelOffset - 2);
          screen.setColor(24759);
          screen.fillRect(1, 208 - panelOffset + 1, menuWidth - 1, 2);
          screen.setColor(21160);
          screen.fillRect(1,
              208 - panelOffset + 3, menuWidth - 1, 2);
          drawTile(menuWidth + 3, 208 - panelOffset + 12 - 1,
              (2 << 16) | 7, screen, screenGraphics);
          screen.setColor(0);
          screen.fillRect(0, 208 - 1, menuWidth + 6, 1);
          drawWrappedText(new StringBuffer(this.leftLabel), this.screen,
              menuWidth + 6 >> 1, 208 - panelOffset + 2, 17,
              0, 1, 0, 12, 208, 208 - panelOffset,
              16777215, 0, 0, 0);
        }
        // The right button mirrors the left one from x 208 - menuWidth.
        if (this.hasRightLabel) {
          screen
              .setColor(0);
          screen.fillRect(208 - menuWidth, 208
              - panelOffset, menuWidth, panelOffset);
          screen
              .setColor(18326);
          screen.fillRect(208 - menuWidth, (208 - panelOffset) + 1,
              menuWidth - 1, panelOffset - 2);
          screen
              .setColor(24759);
          screen.fillRect(208 - menuWidth, (208 - panelOffset) + 1,
              menuWidth - 1, 2);
          screen
              .setColor(21160);
          screen.fillRect(208 - menuWidth, (208 - panelOffset) + 3,
              menuWidth - 1, 2);
          drawTile(208 - menuWidth - 3,
              208 - panelOffset + 12 - 1, (2 << 16) | 6,
              screen, screenGraphics);
          screen
              .setColor(0);
          screen.fillRect(208 - menuWidth - 6, 208 - 1,
              menuWidth + 6, 1);
          drawWrappedText(new StringBuffer(this.rightLabel), this.screen,
              208 - (menuWidth + 6 >> 1),
              208 - panelOffset + 2, 17, 0, 1, 0, 12,
              208, 208 - panelOffset, 16777215, 0, 0, 0);
        }

        // Leaves the clip above the bar so later screen drawing cannot paint over it.
        setClipRect(0, 0, 208, 208 - panelOffset);
      }
    } catch (Exception ex) {

      // Draw failures are recorded in hasError and errorMessage instead of being thrown to
      // the caller.
      hasError = true;
      errorMessage = ex.getMessage();
      ex.printStackTrace();
    }
  }

  /*
   * Runs a 208-by-208 MIDP game screen whose per-frame entry point is drawFrame, which must only be
   * called after initGame has created the sound player, the input queues and the slot tables. Until
   * stageFlags reaches 7, each frame advances one loading step and draws a progress bar. The three
   * steps are sound-player steps, then the 13 tile sets, then the single string set. After that,
   * each frame handles a resume after hideNotify, reads a key action and dispatches on currentScreen to
   * draw menus, dialogs or gameplay. Tile sets and string sets are read from the resource "D0" into
   * numbered slots, recorded in imageSlots and stringSlots. drawTile and getString load a missing
   * set into slot 0 on demand, and hideNotify frees the strings so the loading stage restores them.
   */

  public GameScreen(GameMidlet midlet)
  {
    // Passing false keeps key events delivered to the canvas's key callbacks.
    super(false);
    this.midlet = midlet;
  }

  public void hideNotify()
  {
    paused = true;
    soundPlayer.stopAll();

    // Dropping bit 4 sends drawFrame back into the string-loading stage, which reloads the strings
    // freed on the next line.
    stageFlags &= ~4;
    unloadStrings();

    loadProgress = 0;
    stopVibration();

    resumeFlag = true;
    // The increment at the start of the next drawFrame brings this to 0, which triggers the full
    // white clear and the info-strip redraw.
    frameCounter = -1;
    hideCount++;
  }

  public void showNotify()
  {
    stageFlags &= ~4;
    // Restarts the string stage at set 0 and the progress bar at its start.
    stringLoadStep = 0;
    loadProgress = 0;

    frameCounter = -1;
    paused = false;
  }

  public void initGame()
  {
    soundPlayer = new SoundPlayer(this);
    // The thread runs the SoundPlayer, not this canvas.
    gameThread = new Thread(soundPlayer);
    gameThread.start();

    pressQueue = new int[16];
    releaseQueue = new int[16];
    resetInput();

    setClipRect(0, 0, 208, 208);

    imageSlots = new byte[13];
    tileXOffsets = new short[13][];
    tileYOffsets = new short[13][];
    tileWidths = new short[13][];
    tileHeights = new short[13][];
    frameOffsetX = new short[13][];
    frameOffsetY = new short[13][];
    tileImages = new Image[13];
    // -1 marks every tile set unloaded, so the tile stage loads nothing at start-up and sets are
    // loaded later on demand.
    for (int i = 0; i < imageSlots.length; i++)
      imageSlots[i] = -1;

    // A single string slot, and language 0 makes loadStringSet read exactly one triple per
    // record.
    stringSlots = new byte[1];
    language = 0;
    for (int i = 0; i < stringSlots.length; i++)
      stringSlots[i] = -1;

    labelTexts = new StringBuffer[20];
    headerFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    headerFontHeight = headerFont.getHeight();
    regularFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    lineHeight = regularFont.getHeight();

    // These overrides land in the shared static array that keyMap points to at the end of this
    // method.
    keyCodes[10] = 256;
    keyCodes[11] = 256;
    keyCodes[14] = 256;
    keyCodes[15] = 32;
    keyCodes[16] = 64;
    keyCodes[27] = 16;
    keyCodes[28] = 16;

    loadSettings();
    loadLevelCodes();

    codeDigits = new String[3];
    // savedCode keeps its initial -1 unless loadSettings or loadLevelCodes change it; -1 shows
    // three blanks.
    if (savedCode == -1)
    {
      codeDigits[0] = "_";
      codeDigits[1] = "_";
      codeDigits[2] = "_";
    }
    else
    {
      // The 0x1000 digit, dropped again, pads the code to three hex digits: 0x1A3 gives "1a3",
      // split into "1", "a" and "3", and 0xA3 gives "0a3".
      String hex = Integer.toHexString(savedCode & 0xFFF | 0x1000).substring(1);
      codeDigits[0] = hex.substring(0, 1);
      codeDigits[1] = hex.substring(1, 2);
      codeDigits[2] = hex.substring(2, 3);
    }
    targetNodes = new byte[21];
    random = new Random();
    random2 = new Random();

    keyMap = keyCodes;
  }

  /**
   * Draws one frame on g and advances the game by one step; both Graphics fields are valid only
   * during this call and are nulled at the end.
   */
  public void drawFrame(Graphics g)
  {
    frameCounter++;
    screen = g;
    screenGraphics = g;

    screen.setClip(0, 0, 208, 208);

    if (stageFlags != 7)
    {
      if (frameCounter == 0)
      {
        screen.setColor(0xFFFFFF);
        screen.fillRect(0, 0, 208, 208);
      }
      if (frameDelay != 0L)
        lastDelay = frameDelay;
      frameDelay = 0L;
      // Length of the progress bar: 13 tile steps, plus one string step, plus the sound player's
      // steps.
      int maxAnim = getTileCount() + getLoadStepCount() + soundPlayer.getStepCount();
      if ((stageFlags & 0x1) == 0)
      {
        // One sound step per frame; when it reports completion, the bar sits at the end of the
        // sound part.
        if (soundPlayer.loadNextStep())
        {
          loadProgress = (soundPlayer.getStepCount() - 1);
          stageFlags |= 1;
        }
      }
      else if ((stageFlags & 0x2) == 0)
      {
        // After hideNotify resets loadProgress to 0 while earlier stages are already done, these jumps
        // move the bar forward to where the current stage starts.
        if (loadProgress < soundPlayer.getStepCount())
        {
          loadProgress = soundPlayer.getStepCount();
        }
        if (stepTileLoad())
        {
          loadProgress = (getTileCount() - 1);
          loadProgress += soundPlayer.getStepCount();

          stageFlags |= 2;
        }
      }
      else if ((stageFlags & 0x4) == 0)
      {
        if (loadProgress < soundPlayer.getStepCount() + getTileCount())
        {
          loadProgress = soundPlayer.getStepCount() + getTileCount();
        }
        if (stepStringLoad())
        {
          stageFlags |= 4;
        }
      }
      // All stages are done: the bar is filled, because loadProgress becomes maxAnim after the
      // increment below. frameCounter -1 makes the next frame count as a fresh full redraw.
      if (stageFlags == 7)
      {
        loadProgress = (maxAnim - 1);
        frameCounter = -1;
        frameDelay = lastDelay;
      }
      loadProgress += 1;
      // With 4 sound steps, maxAnim is 18, and the bar fills the bottom 20-pixel strip in 18
      // increments.
      drawProgressBar(0, 188, 208, 20, loadProgress, maxAnim, 6597360, 6597360, screen);
    }
    else
    {
      // Snapshot of hideCount; resumeFlag is cleared at the end of the frame only if no hideNotify
      // ran meanwhile, so a hide during this frame is still handled next frame.
      int startHideCount = hideCount;
      if (resumeFlag)
      {
        screen.setColor(-1);
        screen.fillRect(0, 0, 208, 208);
        resetInput();
        frameCounter = 0;
      }
      String fullScreenText = "";
      if (fullScreenText.length() > 0)
      {
        screen.setColor(10399207);
        screen.fillRect(0, 0, 208, 208);

        screen.setColor(0);
        screen.drawString(fullScreenText, 0, 0, Graphics.TOP | Graphics.LEFT);

        return;
      }
      long ticks = System.currentTimeMillis();
      // Resuming a running game: the frame delay becomes 40 ms, and mode 3 is forced into its
      // finished state. A dialog that was on screen is rebuilt by switching to screen 3 and back,
      // and a full redraw is requested.
      if ((resumeFlag) && (gameState > 0))
      {
        frameDelay = 40L;
        frameCounter = 1;
        if (currentScreen == 3)
        {
          returnToPause = true;
          pauseMenu = 0;
          resumeAdjust = true;
        }
        if (messageActive)
        {
          int previousScreen = currentScreen;
          setScreen(3);
          setScreen(previousScreen);
        }
        menuDirty = true;
        needsRedraw = true;
        if (currentScreen != 3)
        {
          statusDirty = true;
          clearRequested = true;
        }
        System.gc();
      }
      // pauseStart follows the current time while no dialog is up and the game is not over.
      if ((pauseMenu == 0) && (!returnToPause))
      {
        pauseStart = ticks;
      }
      updateKeyState();
      if (currentScreen < 1)
      {
        screen.setColor(-1);
        screen.fillRect(0, 0, 208, 208 - panelOffset);
      }
      if (gameState == 0)
      {
        runLoadingStep();
      }
      else
      {
        // The raw action is remapped: 15 becomes 32, 16 becomes 33 and 22 becomes 27. In mode 2
        // with submenu 3, the action-flag bits override it with 20 or 21.
        action = readKey();
        if (action == 15)
          action = 32;
        if (action == 16)
          action = 33;
        if ((currentScreen == 2) && (menuId == 3))
        {
          if ((actionFlags & 0x1) != 0)
            action = 20;
          if ((actionFlags & 0x2) != 0)
            action = 21;
        }
        if (action == 22)
          action = 27;
        // Mode 3 is updated through handleGameInput and every other mode through handleMenuInput, before
        // the per-mode drawing below.
        if (currentScreen == 3)
          handleGameInput();
        else {
          handleMenuInput();
        }
        switch (currentScreen)
        {
          case 12:
            String str;
            if (score < 1)
              str = getString(31).toString(); else {
              str = getString(32).toString();
            }
            if (menuDirty)
              drawMessageBox(2, getString(24).toString(), new StringBuffer().append("@ ").append(getString(28).toString()).append(timeBonus).append(" ").append(str).toString(), false);
            break;
          // On the first frame after titlePending, sound 0 plays and a 5-second deadline is set; for
          // example, ticks 1000 gives deadline 6000. After the deadline passes, the sound is freed
          // and the screen switches to 2.
          case 1:
            if (titlePending)
            {
              titlePending = false;
              if (soundEnabled)
                soundPlayer.play(0, 0, soundLevel, 1);
              menuTimeout = (ticks + 5000L);
            }

            screen.setColor(10399207);
            screen.fillRect(0, 0, 208, 208);

            // Tile id 65536 is set 1, frame 0 (1 << 16), anchored at (103, 107).
            drawTile(103, 107, 65536, screen, screenGraphics);
            // A deadline of 0 means no countdown is running.
            if ((menuTimeout != 0L) && (ticks > menuTimeout))
            {
              soundPlayer.stopSound(0);
              soundPlayer.setActive(false);
              soundPlayer.freeSound(0);
              waitFrame();
              setScreen(2);
              menuDirty = true;
              setSoftKeys(getString(84), getString(78));
              resetInput();
            }
            break;
          case 3:
          case 6:
          case 7:
          case 8:
          case 10:
            updateGame();
            break;
          case 9:
            if (menuDirty)
              drawMessageBox(2, getString(20).toString(), getString(22).toString(), false);
            break;
          case 11:
            if (menuDirty)
              drawMessageBox(2, getString(35).toString(), "", false);
            break;
          case 2:
            // Submenus 0 and 3 fall to the default intro drawing; input is reset afterwards, so
            // each key press is used for one frame only.
            switch (menuId)
            {
              default:
                drawMenu();
                break;
              case 1:
                drawCodeEntry();
                break;
              case 2:
                drawHelpTop();
                break;
              case 4:
                drawHelpBottom();
                break;
            }
            resetInput();
        }

      }

      drawInfoBar();
      if (startHideCount == hideCount)
        resumeFlag = false;
    }
    updateVibration();
    // After a full redraw, the bottom 26-pixel strip is repainted white. TOP | RIGHT
    // right-aligns the hint at x 206, and TOP | LEFT puts the message at x 2.
    if (frameCounter == 0)
    {
      if ((hintText != null) || (message != null))
      {
        screen.setColor(-1);
        screen.setClip(0, 182, 208, 26);
        screen.fillRect(0, 182, 208, 26);
        screen.setColor(0);
        font = Font.getFont(0, 0, Font.SIZE_MEDIUM);
        screen.setFont(font);
      }
      if (hintText != null)
        screen.drawString(hintText.toString(), 206, 184, Graphics.TOP | Graphics.RIGHT);
      if (message != null)
        screen.drawString(message.toString(), 2, 184, Graphics.TOP | Graphics.LEFT);
    }
    System.gc();

    // Drops the per-call Graphics references so none outlives this call.
    screen = null;
    screenGraphics = null;
  }

  // Creates the off-screen level buffer on first use, then clears and redraws it.
  public void initBuffer()
  {
    if (backBuffer == null)
    {
      canvasWidth = 234;
      viewHeight = 208 - panelOffset;
      // Rounds viewHeight - 2 down to whole 18-pixel rows and adds three rows; with panelOffset 0
      // this gives 206 - 8 + 54 = 252. Columns are 232 / 18 + 1 = 13 and rows are 250 / 18 + 1 =
      // 14.
      bufferHeight = viewHeight - 2 - (viewHeight - 2) % 18 + 54;
      columnCount = (canvasWidth - 2) / 18 + 1;
      bufferRows = (bufferHeight - 2) / 18 + 1;
      backBuffer = Image.createImage(canvasWidth, bufferHeight);
      backGraphics = backBuffer.getGraphics();
    }
    // The buffer is cleared to black on every call, including when it is reused.
    backGraphics.setColor(0);
    backGraphics.fillRect(0, 0, canvasWidth, bufferHeight);
    resetLastCam();
  }

  public void startGame()
  {
    // A 60-second limit counted from now; hintIndex stays in 0 to 12 for non-negative levels.
    timerEnd = System.currentTimeMillis() + 60000L;
    playerX = 36;
    playerY = 0;
    direction = 0;
    playState = 16;
    score = 0;
    livesLeft = 5;
    hintIndex = levelIndex % 13;
    timedLevel = false;
    hudDirty = true;
    loadLevel(levelIndex);
    initBuffer();
  }

  /**
   * Number of tile sets, matching the 13-entry slot tables made in initGame.
   */
  public int getTileCount() {
    return 13;
  }

  /**
   * Handles one tile-set index per frame. Only sets that already own a slot are reloaded, and
   * loadTileSet returns at once if their image is still present.
   */
  public boolean stepTileLoad()
  {
    if (imageSlots[tileLoadStep] >= 0)
      loadTileSet(tileLoadStep, imageSlots[tileLoadStep]);
    tileLoadStep += 1;
    return tileLoadStep == 13;
  }

  public void unloadTileSet(int index)
  {
    byte slot = imageSlots[index];
    if (slot >= 0)
    {
      tileImages[slot] = null;
      tileXOffsets[slot] = tileYOffsets[slot] = tileWidths[slot] = tileHeights[slot] = frameOffsetX[slot] = frameOffsetY[slot] = null;

      imageSlots[index] = -1;

      System.gc();
    }
  }

  /**
   * Reuses the set's slot if it is above 0. Otherwise it takes the first slot from 1 to 12 with no
   * image, and when all are taken it falls back to slot 0, evicting that slot's current set.
   */
  public int findTileSlot(int index)
  {
    if (imageSlots[index] > 0)
    {
      return imageSlots[index];
    }
    for (int i = 1; i < 13; i++)
    {
      if (tileImages[i] == null)
      {
        return loadTileSet(index, i);
      }
    }
    return loadTileSet(index, 0);
  }

  // Loads the frame table and image of a tile set into a slot, retrying until it succeeds.
  public int loadTileSet(int index, int slot)
  {
    if ((imageSlots[index] == slot) && (tileImages[slot] != null)) {
      return slot;
    }
    int loaded = 0;
    while (loaded == 0)
    {
      // Any set that previously owned this slot loses it, so two indexes never share one slot.
      for (int k = 0; k < 13; k++) {
        if (imageSlots[k] == slot) {
          imageSlots[k] = -1;
        }
      }
      tileImages[slot] = null;
      tileXOffsets[slot] = tileYOffsets[slot] = tileWidths[slot] = tileHeights[slot] = frameOffsetX[slot] = frameOffsetY[slot] = null;

      System.gc();
      try {
        int offset = 0;
        // D0 starts with 13 little-endian 16-bit frame counts, followed by 12-byte frame records
        // grouped by set.
        InputStream tableStream = getClass().getResourceAsStream("D" + 0);
        tableStream.skip(0L);
        // Summing the counts of earlier sets gives the records to skip; for example, with counts 5
        // and 7, set 2 skips 12 records, or 144 bytes.
        for (int i = 0; i < index; i++) {
          int count = tableStream.read() | tableStream.read() << 8;
          offset += count;
        }
        int count = tableStream.read() | tableStream.read() << 8;
        // Skips the counts of the later sets, (13 - index - 1) * 2 bytes, so the stream sits at
        // the first record.
        for (int i = 0; i < (13 - index - 1) * 2; i++) {
          tableStream.read();
        }
        // each frame record is six little-endian shorts
        tableStream.skip(offset * 12);
        tileXOffsets[slot] = new short[count];
        tileYOffsets[slot] = new short[count];
        tileWidths[slot] = new short[count];
        tileHeights[slot] = new short[count];
        frameOffsetX[slot] = new short[count];
        frameOffsetY[slot] = new short[count];
        for (int i = 0; i < count; i++) {
          // Low byte, then high byte; the cast to short keeps bit 15, which for widths marks a
          // mirrored frame.
          tileXOffsets[slot][i] = (short)tableStream.read();
          tileXOffsets[slot][i] = (short)(tileXOffsets[slot][i] | tableStream.read() << 8);
          tileYOffsets[slot][i] = (short)tableStream.read();
          tileYOffsets[slot][i] = (short)(tileYOffsets[slot][i] | tableStream.read() << 8);
          tileWidths[slot][i] = (short)tableStream.read();
          tileWidths[slot][i] = (short)(tileWidths[slot][i] | tableStream.read() << 8);
          tileHeights[slot][i] = (short)tableStream.read();
          tileHeights[slot][i] = (short)(tileHeights[slot][i] | tableStream.read() << 8);
          frameOffsetX[slot][i] = (short)tableStream.read();
          frameOffsetX[slot][i] = (short)(frameOffsetX[slot][i] | tableStream.read() << 8);
          frameOffsetY[slot][i] = (short)tableStream.read();
          frameOffsetY[slot][i] = (short)(frameOffsetY[slot][i] | tableStream.read() << 8);
        }
        tableStream.close();
        tileImages[slot] = Image.createImage(new StringBuffer().append("/Z/BS").append(index).append(".png").toString());
        loaded = 1;
        // The slot is recorded only after both the table and the image loaded; any exception
        // leaves loaded at 0 and repeats the whole load.
        imageSlots[index] = (byte)slot;
      } catch (Exception e) {
        loaded = 0;
      }
    }
    return slot;
  }

  public void setClipRect(int x, int y, int w, int h)
  {
    clipX = x;
    clipY = y;
    clipWidth = w;
    clipHeight = h;
  }

  /**
   * ti packs the tile-set index in the high 16 bits and the frame number in the low 16 bits.
   */
  public void drawTile(int dx, int dy, int ti, Graphics g, Graphics screenGraphics)
  {
    int index = ti >> 16;
    int frameIndex = ti & 0xFFFF;

    int slot = imageSlots[index];
    if (slot < 0)
    {
      slot = loadTileSet(index, 0);
    }
    int flip = 0;
    // Bit 15 of the stored width marks a mirrored frame; 2 is Sprite.TRANS_MIRROR.
    if ((tileWidths[slot][frameIndex] & 0x8000) != 0)
    {
      flip = 2;
    }
    // frameOffsetX and frameOffsetY are the frame's anchor offsets, so (dx, dy) is where the
    // anchor lands.
    int frameX = dx - frameOffsetX[slot][frameIndex];
    int frameY = dy - frameOffsetY[slot][frameIndex];
    int x = frameX;
    int y = frameY;
    int width = tileWidths[slot][frameIndex] & 0x7FFF;
    int height = tileHeights[slot][frameIndex] & 0x7FFF;

    // Trims the right and bottom edges, then the left and top. With clip x 0, a frame at x -5 and
    // width 20 becomes x 0 and width 15.
    if (x + width > clipX + clipWidth)
    {
      width = clipX + clipWidth - x;
    }
    if (y + height > clipY + clipHeight)
    {
      height = clipY + clipHeight - y;
    }
    if (x < clipX)
    {
      int dxm = clipX - x;

      width -= dxm;
      x += dxm;
    }
    if (y < clipY)
    {
      int dym = clipY - y;

      height -= dym;
      y += dym;
    }
    if ((width <= 0) || (height <= 0)) {
      return;
    }
    if (flip != 0)
    {
      // For a mirrored frame, the cut-off screen-left part comes from the source's right end. In
      // that example, the source start is offset + (20 - 0 - 5) - 15, which is offset + 0.
      g.drawRegion(tileImages[slot], tileXOffsets[slot][frameIndex] + ((tileWidths[slot][frameIndex] & 0x7FFF) - x + frameX) - width, tileYOffsets[slot][frameIndex] + y - frameY, width, height, flip, x, y, 0);
    }
    else
    {
      // The source start moves by as much as was clipped from the left and top.
      g.drawRegion(tileImages[slot], tileXOffsets[slot][frameIndex] + x - frameX, tileYOffsets[slot][frameIndex] + y - frameY, width, height, flip, x, y, 0);
    }
  }

  /**
   * One string set, so the string stage adds one step to the progress bar.
   */
  public int getLoadStepCount()
  {
    return 1;
  }

  public boolean stepStringLoad()
  {
    // A set that still owns a slot is reloaded, which is how strings freed by hideNotify come
    // back.
    if (stringSlots[stringLoadStep] != -1)
    {
      loadStringSet(stringLoadStep, stringSlots[stringLoadStep]);
    }
    if ((stringLoadStep == 0) && (stringSlots[0] == -2))
    {
      loadStringHeader();
    }
    stringLoadStep += 1;
    return stringLoadStep == 1;
  }

  /**
   * stringSlots keeps its values, so stepStringLoad knows which set to reload.
   */
  public void unloadStrings()
  {
    if (stringTable == null)
      return;
    for (int i = 0; i < 1; i++)
    {
      if (stringTable[i] != null)
      {
        for (int j = 0; j < stringTable[i].length; j++)
        {
          stringTable[i][j] = null;
        }
        stringTable[i] = null;
      }
    }
    stringTable = null;
    System.gc();
  }

  /**
   * Index -2 makes loadStringSet read only the file number from the index and record no slot.
   */
  public int loadStringHeader()
  {
    loadStringSet(-2, 0);
    return 1;
  }

  /**
   * id packs the set in the high 16 bits and the string index in the low 16 bits; for example,
   * getString(84) is set 0, string 84.
   */
  public StringBuffer getString(int id)
  {
    int index = id >> 16;
    int slot = stringSlots[index];
    if (slot < 0)
    {
      slot = loadStringSet(index, 0);
    }
    return stringTable[slot][(id & 0xFFFF)];
  }

  /**
   * Same policy as findTileSlot; with a single string slot it ends in slot 0 unless the set
   * already holds a slot above 0.
   */
  public int findStringSlot(int index)
  {
    if (stringSlots[index] > 0)
    {
      return stringSlots[index];
    }

    for (int i = 1; i < 1; i++)
      if ((stringTable == null) || (stringTable[i] == null))
      {
        return loadStringSet(index, i);
      }
    return loadStringSet(index, 0);
  }

  // Reads the string set's file number and offset from the index, then its zero-terminated strings.
  public int loadStringSet(int index, int slot)
  {
    // The table is created lazily, and again after unloadStrings has dropped it.
    if (stringTable == null)
    {
      stringTable = new StringBuffer[1][];
    }
    for (int j = 0; j < 1; j++) {
      if (stringSlots[j] == slot) {
        stringSlots[j] = -1;
      }
    }
    if (stringTable[slot] != null)
    {
      for (int j = 0; j < stringTable[slot].length; j++)
      {
        stringTable[slot][j] = null;
      }
      stringTable[slot] = null;

      System.gc();
    }
    try
    {
      int offset = 2702;
      int fileNum = 2702;
      int count = 1;
      InputStream headerStream = getClass().getResourceAsStream("D" + 0);
      // The string-set index is read from a fixed position in D0, after one leading byte.
      headerStream.skip(5874L);
      if (index != -2)
      {
        headerStream.read();
        // Walks records 0 through index. Each holds a count byte and then triples of a file byte
        // and a little-endian 16-bit offset, so the values left after the loop belong to the
        // requested set.
        for (int i = 0; i <= index; i++)
        {
          count = headerStream.read();
          int lang;
          for (lang = 0; lang <= language; lang++)
          {
            fileNum = headerStream.read();
            offset = headerStream.read();
            offset |= headerStream.read() << 8;
          }
          for (; lang < 1; lang++)
          {
            headerStream.read();
            headerStream.read();
            headerStream.read();
          }
        }
      }
      else {
        // The header gives only the file number; count stays 1 and offset keeps its initial value.
        fileNum = headerStream.read();
      }
      headerStream.close();

      // Strings come from resource "D" followed by the file number, starting at the offset read
      // above.
      InputStream stringStream = getClass().getResourceAsStream(new StringBuffer().append("D").append(Integer.toString(fileNum)).toString());
      stringStream.skip(offset);
      stringTable[slot] = new StringBuffer[count];
      for (int i = 0; i < count; i++)
      {
        stringTable[slot][i] = new StringBuffer();
        // Each byte is appended as one char until a zero byte ends the string.
        for (int chr = stringStream.read(); chr != 0; chr = stringStream.read())
        {
          stringTable[slot][i].append((char)chr);
        }
      }
      stringStream.close();
    } catch (Exception e) {
    }

    // A failure inside the try is ignored, and the slot is still recorded with whatever strings
    // were read. The header load (-2) records no slot.
    if (index >= 0)
      stringSlots[index] = (byte)slot;
    return slot;
  }
}
