/*
 * Runs a 208-by-208 MIDP game screen whose per-frame entry point is drawFrame, which must only be
 * called after initGame has created the sound player, the input queues and the slot tables. Until
 * stageFlags reaches 7, each frame advances one loading step and draws a progress bar. The three
 * steps are sound-player steps, then the 13 tile sets, then the single string set. After that,
 * each frame handles a resume after hideNotify, reads a key action and dispatches on gameMode to
 * draw menus, dialogs or gameplay. Tile sets and string sets are read from the resource "D0" into
 * numbered slots, recorded in imageSlots and stringSlots. drawTile and getString load a missing
 * set into slot 0 on demand, and hideNotify frees the strings so the loading stage restores them.
 */
package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
  public long startTime;
  public long frameDelay;
  public long elapsedTime;
  public long elapsedTime2 = 0L;
  public boolean paused = false;
  public StringBuffer hintText = null;
  public StringBuffer message = null;
  public int frameCounter = 0;
  public Graphics bufferGraphics2;
  public Graphics screenGraphics;
  /**
   * Bits 1, 2 and 4 record that the sound, tile and string loading stages are done; drawFrame runs
   * the game only when all three are set (value 7).
   */
  public int stageFlags = 0;
  /**
   * Position on the loading progress bar, counted in completed load steps.
   */
  public int animPos = 0;
  public SoundPlayer soundPlayer;
  public Thread gameThread;
  public int soundLevel = 1;
  public int menuIndex = 0;
  public static Font font;
  public static StringBuffer[] labelTexts;
  public int[] pressQueue;
  public int[] releaseQueue;
  public int actionFlags;
  public int boardWidth;
  public int scrollPos;
  public int[] paletteMap;
  public int panelOffset = 0;
  public Random random;
  public Random random2;
  public Font regularFont;
  public Font headerFont;
  public Image backBuffer;
  public Graphics backGraphics;
  public int cursorX;
  public int cursorY;
  public int lives = 5;
  public int moveDelay;
  public byte dialogState = 0;
  public byte gameState = 0;
  public boolean levelComplete = false;
  public int bufferWidth;
  public int viewHeight;
  public int bufferHeight;
  public int bufferColumns;
  public int bufferRows;
  public int[][] tilePairs = {{262149, 262151}, {262150, 262152}};
  public int gameMode = 1;
  public int timerValue = 16;
  public int levelScore = 0;
  public int level = 0;
  public boolean vibrating = false;
  public boolean vibrationEnabled = false;
  public long deadlineTime = 0L;
  public long frameStart = 0L;
  public int[] directionTiles = {0, 196627, 196628, 196629, 196624, 196625, 196626, 196623};
  public int selection = -1;
  public short[] levelData = null;
  public long lastKeyTime = 0L;
  public byte[] movableIndices;
  public int moveCount = 0;
  public boolean levelStarted = true;
  public boolean gameOver2 = false;
  public boolean dialogShown = false;
  public boolean finished = false;
  public int attempts = 0;
  public int bestScore = 0;
  public String[] codeDigits;
  public int selectedItem = -1;
  public int bestScore2 = -1;
  public int keyAction = -1;
  public boolean needsRedraw = false;
  public boolean timeUp = false;
  public long timeLimit;
  public int levelSelect = 0;
  public boolean dialogOpen = false;
  public int lineHeight = 0;
  public int headerFontHeight = 0;
  public boolean dirty = true;
  public boolean soundEnabled = true;
  public int tileSet = 0;
  public boolean pendingLevel = false;
  public boolean clearRequested = false;
  /**
   * Only the reference is final: initGame overwrites several entries, and because the array is
   * static that change is seen by every instance and by paletteMap, which aliases it.
   */
  public static final int[] tileFlags = {32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4, 8, 1, 2,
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
  public short[][] tileLeft;
  public short[][] tileTop;
  public Image[] tileImages;
  /**
   * Rectangle that drawTile clips frames against; it is independent of the Graphics clip.
   */
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  public int loadProgress = 0;
  /**
   * loadStringSet reads lastSetIndex + 1 file/offset triples per string-set record and keeps the
   * last one.
   */
  public byte lastSetIndex;
  /**
   * Per string set, the slot holding it or -1; stepStringLoad treats -2 in entry 0 as a request to
   * load the header.
   */
  public byte[] stringSlots;
  public StringBuffer[][] stringTable;
  /**
   * Step counter of the string-loading stage; stepStringLoad ends the stage when it reaches 1.
   */
  public int tileLoadStep = 0;
  private GameMidlet midlet;
  /**
   * Set by hideNotify so the next running frame clears the screen and restores the game state.
   */
  public boolean keepDialog = false;
  public int hideCount = 0;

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

    animPos = 0;
    stopVibrate();

    keepDialog = true;
    // The increment at the start of the next drawFrame brings this to 0, which triggers the full
    // white clear and the info-strip redraw.
    frameCounter = -1;
    hideCount++;
  }

  public void showNotify()
  {
    stageFlags &= ~4;
    // Restarts the string stage at set 0 and the progress bar at its start.
    tileLoadStep = 0;
    animPos = 0;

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
    tileLeft = new short[13][];
    tileTop = new short[13][];
    tileImages = new Image[13];
    // -1 marks every tile set unloaded, so the tile stage loads nothing at start-up and sets are
    // loaded later on demand.
    for (int i = 0; i < imageSlots.length; i++)
      imageSlots[i] = -1;

    // A single string slot, and lastSetIndex 0 makes loadStringSet read exactly one triple per
    // record.
    stringSlots = new byte[1];
    lastSetIndex = 0;
    for (int i = 0; i < stringSlots.length; i++)
      stringSlots[i] = -1;

    labelTexts = new StringBuffer[20];
    headerFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    headerFontHeight = headerFont.getHeight();
    regularFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    lineHeight = regularFont.getHeight();

    // These overrides land in the shared static array that paletteMap points to at the end of this
    // method.
    tileFlags[10] = 256;
    tileFlags[11] = 256;
    tileFlags[14] = 256;
    tileFlags[15] = 32;
    tileFlags[16] = 64;
    tileFlags[27] = 16;
    tileFlags[28] = 16;

    loadSettings();
    loadLevelCodes();

    codeDigits = new String[3];
    // bestScore2 keeps its initial -1 unless loadSettings or loadLevelCodes change it; -1 shows
    // three blanks.
    if (bestScore2 == -1)
    {
      codeDigits[0] = "_";
      codeDigits[1] = "_";
      codeDigits[2] = "_";
    }
    else
    {
      // The split assumes three hex digits, which holds only when the masked value is at least
      // 0x100; for example, 0x1A3 gives "1a3", split into "1", "a" and "3".
      String hex = Integer.toHexString(bestScore2 & 0xFFF);
      codeDigits[0] = hex.substring(0, 1);
      codeDigits[1] = hex.substring(1, 2);
      codeDigits[2] = hex.substring(2, 3);
    }
    movableIndices = new byte[21];
    random = new Random();
    random2 = new Random();
    String empty = "";
    int index = 0;

    paletteMap = tileFlags;
  }

  /**
   * Draws one frame on g and advances the game by one step; both Graphics fields are valid only
   * during this call and are nulled at the end.
   */
  public void drawFrame(Graphics g)
  {
    frameCounter++;
    bufferGraphics2 = g;
    screenGraphics = g;

    bufferGraphics2.setClip(0, 0, 208, 208);

    if (stageFlags != 7)
    {
      if (frameCounter == 0)
      {
        bufferGraphics2.setColor(0xFFFFFF);
        bufferGraphics2.fillRect(0, 0, 208, 208);
      }
      if (frameDelay != 0L)
        elapsedTime2 = frameDelay;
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
          animPos = (soundPlayer.getStepCount() - 1);
          stageFlags |= 1;
        }
      }
      else if ((stageFlags & 0x2) == 0)
      {
        // After hideNotify resets animPos to 0 while earlier stages are already done, these jumps
        // move the bar forward to where the current stage starts.
        if (animPos < soundPlayer.getStepCount())
        {
          animPos = soundPlayer.getStepCount();
        }
        if (stepTileLoad())
        {
          animPos = (getTileCount() - 1);
          animPos += soundPlayer.getStepCount();

          stageFlags |= 2;
        }
      }
      else if ((stageFlags & 0x4) == 0)
      {
        if (animPos < soundPlayer.getStepCount() + getTileCount())
        {
          animPos = soundPlayer.getStepCount() + getTileCount();
        }
        if (stepStringLoad())
        {
          stageFlags |= 4;
        }
      }
      // All stages are done: the bar is filled, because animPos becomes maxAnim after the
      // increment below. frameCounter -1 makes the next frame count as a fresh full redraw.
      if (stageFlags == 7)
      {
        animPos = (maxAnim - 1);
        frameCounter = -1;
        frameDelay = elapsedTime2;
      }
      animPos += 1;
      // With 4 sound steps, maxAnim is 18, and the bar fills the bottom 20-pixel strip in 18
      // increments.
      drawProgressBar(0, 188, 208, 20, animPos, maxAnim, 6597360, 6597360, bufferGraphics2);
    }
    else
    {
      // Snapshot of hideCount; keepDialog is cleared at the end of the frame only if no hideNotify
      // ran meanwhile, so a hide during this frame is still handled next frame.
      int hc = hideCount;
      if (keepDialog)
      {
        bufferGraphics2.setColor(-1);
        bufferGraphics2.fillRect(0, 0, 208, 208);
        resetInput();
        frameCounter = 0;
      }
      String s1 = "";
      if (s1.length() > 0)
      {
        bufferGraphics2.setColor(10399207);
        bufferGraphics2.fillRect(0, 0, 208, 208);

        bufferGraphics2.setColor(0);
        bufferGraphics2.drawString(s1, 0, 0, 20);

        return;
      }
      long ticks = System.currentTimeMillis();
      // Resuming a running game: the frame delay becomes 40 ms, and mode 3 is forced into its
      // finished state. A dialog that was on screen is rebuilt by switching to screen 3 and back,
      // and a full redraw is requested.
      if ((keepDialog) && (gameState > 0))
      {
        frameDelay = 40L;
        frameCounter = 1;
        if (gameMode == 3)
        {
          gameOver2 = true;
          dialogState = 0;
          finished = true;
        }
        if (dialogShown)
        {
          int g2 = gameMode;
          setScreen(3);
          setScreen(g2);
        }
        dirty = true;
        needsRedraw = true;
        if (gameMode != 3)
        {
          pendingLevel = true;
          clearRequested = true;
        }
        System.gc();
      }
      // frameStart follows the current time while no dialog is up and the game is not over.
      if ((dialogState == 0) && (!gameOver2))
      {
        frameStart = ticks;
      }
      updateKeyState();
      if (gameMode < 1)
      {
        bufferGraphics2.setColor(-1);
        bufferGraphics2.fillRect(0, 0, 208, 208 - panelOffset);
      }
      if (gameState == 0)
      {
        runLoadingStep();
      }
      else
      {
        // The raw action is remapped: 15 becomes 32, 16 becomes 33 and 22 becomes 27. In mode 2
        // with submenu 3, the action-flag bits override it with 20 or 21.
        keyAction = getTickDelay();
        if (keyAction == 15)
          keyAction = 32;
        if (keyAction == 16)
          keyAction = 33;
        if ((gameMode == 2) && (levelSelect == 3))
        {
          if ((actionFlags & 0x1) != 0)
            keyAction = 20;
          if ((actionFlags & 0x2) != 0)
            keyAction = 21;
        }
        if (keyAction == 22)
          keyAction = 27;
        // Mode 3 is updated through updateFrame and every other mode through updateGame2, before
        // the per-mode drawing below.
        if (gameMode == 3)
          updateFrame();
        else {
          updateGame2();
        }
        switch (gameMode)
        {
          case 12:
            String str;
            if (attempts < 1)
              str = getString(31).toString(); else {
              str = getString(32).toString();
            }
            if (dirty)
              showDialog(2, getString(24).toString(), new StringBuffer().append("@ ").append(getString(28).toString()).append(bestScore).append(" ").append(str).toString(), false);
            break;
          // On the first frame after dialogOpen, sound 0 plays and a 5-second deadline is set; for
          // example, ticks 1000 gives deadline 6000. After the deadline passes, the sound is freed
          // and the screen switches to 2.
          case 1:
            if (dialogOpen)
            {
              dialogOpen = false;
              if (soundEnabled)
                soundPlayer.playSound(0, 0, soundLevel, 1);
              deadlineTime = (ticks + 5000L);
            }

            bufferGraphics2.setColor(10399207);
            bufferGraphics2.fillRect(0, 0, 208, 208);

            // Tile id 65536 is set 1, frame 0 (1 << 16), anchored at (103, 107).
            drawTile(103, 107, 65536, bufferGraphics2, screenGraphics);
            // A deadline of 0 means no countdown is running.
            if ((deadlineTime != 0L) && (ticks > deadlineTime))
            {
              soundPlayer.stopSound(0);
              soundPlayer.setActive(false);
              soundPlayer.freeSound(0);
              waitFrame();
              setScreen(2);
              dirty = true;
              setMessages(getString(84), getString(78));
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
            if (dirty)
              showDialog(2, getString(20).toString(), getString(22).toString(), false);
            break;
          case 11:
            if (dirty)
              showDialog(2, getString(35).toString(), "", false);
            break;
          case 2:
            // Submenus 0 and 3 fall to the default intro drawing; input is reset afterwards, so
            // each key press is used for one frame only.
            switch (levelSelect)
            {
              default:
                drawIntro();
                break;
              case 1:
                drawOptionsMenu();
                break;
              case 2:
                showConfirmPrompt();
                break;
              case 4:
                showChoicePrompt();
                break;
            }
            resetInput();
        }

      }

      drawInfoBar();
      if (hc == hideCount)
        keepDialog = false;
    }
    updateVibration();
    // After a full redraw, the bottom 26-pixel strip is repainted white. Anchor 24 (TOP|RIGHT)
    // right-aligns the hint at x 206, and anchor 20 (TOP|LEFT) puts the message at x 2.
    if (frameCounter == 0)
    {
      if ((hintText != null) || (message != null))
      {
        bufferGraphics2.setColor(-1);
        bufferGraphics2.setClip(0, 182, 208, 26);
        bufferGraphics2.fillRect(0, 182, 208, 26);
        bufferGraphics2.setColor(0);
        font = Font.getFont(0, 0, Font.SIZE_MEDIUM);
        bufferGraphics2.setFont(font);
      }
      if (hintText != null)
        bufferGraphics2.drawString(hintText.toString(), 206, 184, 24);
      if (message != null)
        bufferGraphics2.drawString(message.toString(), 2, 184, 20);
    }
    System.gc();

    // Drops the per-call Graphics references so none outlives this call.
    bufferGraphics2 = null;
    screenGraphics = null;
  }

  // Creates the off-screen level buffer on first use, then clears and redraws it.
  public void initBuffer()
  {
    if (backBuffer == null)
    {
      bufferWidth = 234;
      viewHeight = 208 - panelOffset;
      // Rounds viewHeight - 2 down to whole 18-pixel rows and adds three rows; with panelOffset 0
      // this gives 206 - 8 + 54 = 252. Columns are 232 / 18 + 1 = 13 and rows are 250 / 18 + 1 =
      // 14.
      bufferHeight = viewHeight - 2 - (viewHeight - 2) % 18 + 54;
      bufferColumns = (bufferWidth - 2) / 18 + 1;
      bufferRows = (bufferHeight - 2) / 18 + 1;
      backBuffer = Image.createImage(bufferWidth, bufferHeight);
      backGraphics = backBuffer.getGraphics();
    }
    // The buffer is cleared to black on every call, including when it is reused.
    backGraphics.setColor(0);
    backGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    redrawBuffer();
  }

  public void startLevel()
  {
    // A 60-second limit counted from now; tileSet stays in 0 to 12 for non-negative levels.
    timeLimit = System.currentTimeMillis() + 60000L;
    cursorX = 36;
    cursorY = 0;
    levelScore = 0;
    timerValue = 16;
    attempts = 0;
    lives = 5;
    tileSet = level % 13;
    timeUp = false;
    levelStarted = true;
    loadLevel(level);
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
    if (imageSlots[loadProgress] >= 0)
      loadTileSet(loadProgress, imageSlots[loadProgress]);
    loadProgress += 1;
    return loadProgress == 13;
  }

  public void unloadTileSet(int index)
  {
    byte slot = imageSlots[index];
    if (slot >= 0)
    {
      tileImages[slot] = null;
      tileXOffsets[slot] = tileYOffsets[slot] = tileWidths[slot] = tileHeights[slot] = tileLeft[slot] = tileTop[slot] = null;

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
    int j = 0;
    while (j == 0)
    {
      // Any set that previously owned this slot loses it, so two indexes never share one slot.
      for (int k = 0; k < 13; k++) {
        if (imageSlots[k] == slot) {
          imageSlots[k] = -1;
        }
      }
      tileImages[slot] = null;
      tileXOffsets[slot] = tileYOffsets[slot] = tileWidths[slot] = tileHeights[slot] = tileLeft[slot] = tileTop[slot] = null;

      System.gc();
      try {
        int offset = 0;
        // D0 starts with 13 little-endian 16-bit frame counts, followed by 12-byte frame records
        // grouped by set.
        InputStream m = getClass().getResourceAsStream("D" + 0);
        m.skip(0L);
        // Summing the counts of earlier sets gives the records to skip; for example, with counts 5
        // and 7, set 2 skips 12 records, or 144 bytes.
        for (int i = 0; i < index; i++) {
          int count = m.read() | m.read() << 8;
          offset += count;
        }
        int count = m.read() | m.read() << 8;
        // Skips the counts of the later sets, (13 - index - 1) * 2 bytes, so the stream sits at
        // the first record.
        for (int i = 0; i < (13 - index - 1) * 2; i++) {
          m.read();
        }
        // each frame record is six little-endian shorts
        m.skip(offset * 12);
        tileXOffsets[slot] = new short[count];
        tileYOffsets[slot] = new short[count];
        tileWidths[slot] = new short[count];
        tileHeights[slot] = new short[count];
        tileLeft[slot] = new short[count];
        tileTop[slot] = new short[count];
        for (int i = 0; i < count; i++) {
          // Low byte, then high byte; the cast to short keeps bit 15, which for widths marks a
          // mirrored frame.
          tileXOffsets[slot][i] = (short)m.read();
          tileXOffsets[slot][i] = (short)(tileXOffsets[slot][i] | m.read() << 8);
          tileYOffsets[slot][i] = (short)m.read();
          tileYOffsets[slot][i] = (short)(tileYOffsets[slot][i] | m.read() << 8);
          tileWidths[slot][i] = (short)m.read();
          tileWidths[slot][i] = (short)(tileWidths[slot][i] | m.read() << 8);
          tileHeights[slot][i] = (short)m.read();
          tileHeights[slot][i] = (short)(tileHeights[slot][i] | m.read() << 8);
          tileLeft[slot][i] = (short)m.read();
          tileLeft[slot][i] = (short)(tileLeft[slot][i] | m.read() << 8);
          tileTop[slot][i] = (short)m.read();
          tileTop[slot][i] = (short)(tileTop[slot][i] | m.read() << 8);
        }
        m.close();
        tileImages[slot] = Image.createImage(new StringBuffer().append("/Z/BS").append(index).append(".png").toString());
        j = 1;
        // The slot is recorded only after both the table and the image loaded; any exception
        // leaves j at 0 and repeats the whole load.
        imageSlots[index] = (byte)slot;
      } catch (Exception e) {
        j = 0;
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
  public void drawTile(int dx, int dy, int ti, Graphics g, Graphics g2)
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
    // tileLeft and tileTop are the frame's anchor offsets, so (dx, dy) is where the anchor lands.
    int x1 = dx - tileLeft[slot][frameIndex];
    int y1 = dy - tileTop[slot][frameIndex];
    int x = x1;
    int y = y1;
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
      g.drawRegion(tileImages[slot], tileXOffsets[slot][frameIndex] + ((tileWidths[slot][frameIndex] & 0x7FFF) - x + x1) - width, tileYOffsets[slot][frameIndex] + y - y1, width, height, flip, x, y, 0);
    }
    else
    {
      // The source start moves by as much as was clipped from the left and top.
      g.drawRegion(tileImages[slot], tileXOffsets[slot][frameIndex] + x - x1, tileYOffsets[slot][frameIndex] + y - y1, width, height, flip, x, y, 0);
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
    if (stringSlots[tileLoadStep] != -1)
    {
      loadStringSet(tileLoadStep, stringSlots[tileLoadStep]);
    }
    if ((tileLoadStep == 0) && (stringSlots[0] == -2))
    {
      loadStringHeader();
    }
    tileLoadStep += 1;
    return tileLoadStep == 1;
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
      InputStream m = getClass().getResourceAsStream("D" + 0);
      // The string-set index is read from a fixed position in D0, after one leading byte.
      m.skip(5874L);
      if (index != -2)
      {
        m.read();
        // Walks records 0 through index. Each holds a count byte and then triples of a file byte
        // and a little-endian 16-bit offset, so the values left after the loop belong to the
        // requested set.
        for (int i = 0; i <= index; i++)
        {
          count = m.read();
          int i2;
          for (i2 = 0; i2 <= lastSetIndex; i2++)
          {
            fileNum = m.read();
            offset = m.read();
            offset |= m.read() << 8;
          }
          for (; i2 < 1; i2++)
          {
            m.read();
            m.read();
            m.read();
          }
        }
      }
      else {
        // The header gives only the file number; count stays 1 and offset keeps its initial value.
        fileNum = m.read();
      }
      m.close();

      // Strings come from resource "D" followed by the file number, starting at the offset read
      // above.
      InputStream m2 = getClass().getResourceAsStream(new StringBuffer().append("D").append(Integer.toString(fileNum)).toString());
      m2.skip(offset);
      stringTable[slot] = new StringBuffer[count];
      for (int i = 0; i < count; i++)
      {
        stringTable[slot][i] = new StringBuffer();
        // Each byte is appended as one char until a zero byte ends the string.
        for (int chr = m2.read(); chr != 0; chr = m2.read())
        {
          stringTable[slot][i].append((char)chr);
        }
      }
      m2.close();
    } catch (Exception e) {
    }

    // A failure inside the try is ignored, and the slot is still recorded with whatever strings
    // were read. The header load (-2) records no slot.
    if (index >= 0)
      stringSlots[index] = (byte)slot;
    return slot;
  }

}
