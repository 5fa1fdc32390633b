/*
 * Runs the game's own frame loop on a GameCanvas and turns raw key events into per-frame button
 * bit masks. It also supplies drawing helpers for wrapped text, progress bars, the cell map and a
 * wrapping scrolled background. run() repeatedly draws into the canvas's off-screen graphics and
 * flushes them, pacing each frame to frameDelay until the owning GameMidlet's running flag drops
 * to zero. keyPressed and keyReleased map each key through mapKeyCode into an index into
 * paletteMap. The resulting bits go into keysDown and two 16-slot queues that share one head.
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

public class GameScreen
  extends GameCanvas
  implements Runnable
{
  /**
   * Milliseconds the last frame took, measured from elapsedTime; after a wait it includes the time
   * slept.
   */
  public long lastTick;
  /**
   * Target frame period in milliseconds; run() waits out whatever part of it drawing did not use.
   */
  public long frameDelay;
  /**
   * Set by run() to the wall-clock time at the start of each frame, not to a duration.
   */
  public long elapsedTime;
  public long elapsedTime2 = 0L;
  public boolean paused = false;
  public StringBuffer hintText = null;
  public StringBuffer message = null;
  public int frameCounter = 0;
  public Graphics bufferGraphics2;
  public Graphics screenGraphics;
  public int animStep = 0;
  public int gameState = 0;
  public SoundPlayer soundPlayer;
  public Thread gameThread;
  public int soundSetting = 1;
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
   * Ring of 16 slots whose button bits are only ever ORed in; within the shown code only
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
  public int lastKey2;
  public int lineCount;
  /**
   * Number of consecutive presses of the same key code, restarted at 1 when a different key is
   * pressed.
   */
  public int cursorPos;
  /**
   * Indexed by mapKeyCode's result (0..34), so it needs at least 35 entries; each entry is the
   * button bit mask for that key.
   */
  public int[] paletteMap;
  public int actionType = 0;
  public Random random;
  public Random random2;
  public Font headerFont;
  public Font regularFont;
  public Image backBuffer;
  public Graphics canvasGraphics;
  public int layoutX;
  public int layoutY;
  public int layoutWidth;
  public int layoutHeight;
  public int stepSize = 5;
  public int panelX;
  public int panelY;
  public byte dialogState = 0;
  public byte dialogResult = 0;
  public int panelOffset = 0;
  public boolean fullRedraw = false;
  /**
   * canvasWidth and bufferHeight are the wrap sizes used for back-buffer coordinates by
   * drawTileMap and drawBackground.
   */
  public int canvasWidth;
  public int canvasHeight;
  public int bufferHeight;
  /**
   * drawTileMap uses columnCount as the number of 18-pixel cell columns to draw and levelNumber as
   * the number of rows.
   */
  public int columnCount;
  public int levelNumber;
  /**
   * Start far off the map, so the first drawTileMap call excludes no cells and redraws the whole
   * visible range.
   */
  public int pointerX = -5000;
  public int pointerY = -5000;
  public int[] textIds = {720896, 720897, 720898, 0, 720899, 720900, 720901, 720902, 720903, 720904, 720905, 720906, 720907,
      0, 720908, 720909, 720910, 720911, 720912, 720913, 720914, 786432, 786433, 786434, 786435, 786436, 786437,
      786438, 786439, 786440, 786441, 786442, 786443, 786444, 786445, 786446, 786447, 786448, 786449, 786450,
      786451, 786452, 720915, 262144, 262145, 262146, 262147};
  public int[][] cellSprites = {{262149, 262151}, {262150, 262152}};
  public int[] overlaySprites = {393216, 327680, 393217, 393218, 393219, 327681, 327682, 393220, 393221, 393222, 393223, 327683,
      327684, 327685, 393224, 327686, 327687, 393225, 327688, 327689, 327690, 327691, 327692, 327693, 327694,
      393226, 327695, 327696};
  public int gameMode = 1;
  public int stepLimit = 16;
  public int dragOffset = 0;
  public int offsetY = 0;
  public int counter = 0;
  public int counter2 = 0;
  public int levelIndex = 0;
  public int colorIndex = 0;
  public int progress = 0;
  public int progressTarget = 0;
  public int cameraSpeed = 10;
  public int cameraSpeedTarget = 10;
  public boolean blinking = false;
  public boolean isPaused = false;
  public boolean exploded = false;
  public boolean flashOn = false;
  public boolean active = false;
  public long powerStart = 0L;
  public long flashStart = 0L;
  public long deadlineTime = 0L;
  public long frameStart = 0L;
  public int[] cellTypeSprites = {-2, 196623, 43, 45, 196621, 196622, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  public int[][] spriteFrames = {{655366, 655367, 655368, 655369, 655370, 655371, 655372, 655373},
      {655374, 655375, 655376, 655377, 655378, 655379, 655380, 655381}, {0, 0, 3, 3, 3, 3, 3, 3}};
  public int[] itemSprites = {0, 196627, 196628, 196629, 196624, 196625, 196626, 196623};
  public int animFrame = 0;
  public boolean advanceRequested = false;
  public boolean isSliding = false;
  public int cameraX = 170;
  public int cameraY = 0;
  public int cameraOffsetY = 0;
  public int cameraOffsetX = 0;
  public int scrollSpeed = 0;
  public int boxTop = 0;
  public int loadedLevel = -1;
  public int pendingTiles = 0;
  public int entityCount = 0;
  public byte[] cellIndices = null;
  /**
   * One entry per map cell, indexed as column + row * 21; drawTileMap passes only the low byte to
   * drawCell.
   */
  public short[] cellFlags = null;
  public byte[] cellCover = null;
  public byte[] cellKinds = null;
  public long[] tileTimes = null;
  public byte[] cellContent;
  public short[] codes;
  public boolean gameOver = false;
  public long animTime = 0L;
  public long lastCheck = 0L;
  public int lastDirection = 3;
  public byte entityCount2;
  public byte[] entityTypes;
  public byte[] entityStates;
  public byte[] entityFlags;
  public byte selectedEntity;
  public byte[] entityData;
  public int[] modeTypes = {0, 1, 0, 1, 2, 3};
  public int[] modeDurations = {120, 240, 120, 240, 120, 120};
  public int modeIndex = 0;
  public int modeTimer = 0;
  public int targetX;
  public int targetY;
  public int moveCount = 0;
  public boolean moving = false;
  public int[][] scoreTable;
  public long[] bestTimes;
  public int menuIndex = 0;
  public boolean firstRun = true;
  public Image panelImage;
  public Graphics panelGraphics;
  public Image overlayImage;
  public Graphics overlayGraphics;
  public int panelWidth;
  public int panelHeight;
  public int overlayWidth;
  public int overlayHeight;
  public int menuTop;
  public int menuScroll = 0;
  public long menuTime;
  public int menuSelection = 0;
  public int menuCount = 0;
  public int menuState = 0;
  public boolean soundOn = true;
  public boolean menuOpen = false;
  public boolean confirmOpen = false;
  public boolean helpOpen = false;
  public boolean aboutOpen = false;
  public int textPage = 0;
  public int textPageCount = 0;
  public String[] menuItems;
  public int menuItemCount = 0;
  public int selectedItem = -1;
  public int pressedItem = -1;
  public boolean dragging = false;
  public int dragStartX = -1;
  public int dragStartY = -1;
  public long dragTime;
  public boolean pointerDown = false;
  public boolean pointerMoved = false;
  public boolean pointerReleased = false;
  public boolean longPress = false;
  public boolean doubleTap = false;
  public long lastTapTime;
  public int tapCount = 0;
  public int hintIndex = 0;
  public int hintTimer = 0;
  public int[][] tutorialSteps = {{0, 2, 3, 4, 5, 6}, new int[0], new int[0], {45, 47, 49, 51}, new int[0], new int[0],
      {11, 12, 13, 14}};
  public boolean tutorialActive = false;
  public int tutorialStep = 0;
  public int tutorialTimer = 0;
  public boolean showHints = true;
  public int hintState = 0;
  public int levelCount;
  public int unlockedLevels;
  public String[] levelNames;
  public int levelPage;
  public int levelColumns;
  public int levelRows;
  public boolean musicOn = true;
  public boolean effectsOn = true;
  public boolean vibrationOn = true;
  public boolean hintsOn = true;
  public byte[] saveData = new byte[50];
  public int saveLength = 0;
  public boolean saveDirty = false;
  public boolean loaded = false;
  public String playerName = "";
  public String statusText = "";
  public boolean busy = false;
  public boolean failed = false;
  public boolean finished = false;
  public String errorText = "";
  public boolean errorShown = false;
  /**
   * One entry per mapKeyCode result (indices 0..34).
   */
  public static final int[] KEY_ACTIONS = {32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4, 8, 1, 2,
      16, 4, 8, 1, 2, 80, 16, 16, 16, 16, 16, 128, 256};
  public static final int[] KEY_ACTIONS_ALT = {256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 16, 128, 2048, 256, 2, 16, 128,
      16, 4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 256, 256, 256, 256, 16, 128, 256};
  public byte[] mapData;
  public short[][] frameX;
  public short[][] frameY;
  public short[][] frameWidth;
  public short[][] frameHeight;
  public short[][] frameOffsetX;
  public short[][] frameOffsetY;
  public Image[] images;
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  public int loadProgress = 0;
  public byte language;
  public byte[] localeData;
  public StringBuffer[][] texts;
  public int textIndex = 0;
  private GameMidlet menuController;
  public boolean exitRequested = false;
  public int exitTimer = 0;
  
  public void run()
  {
    Thread.currentThread();
    
    int g = 0;
    

    // Full-screen mode is set before getGraphics so the off-screen buffer covers the whole
    // display.
    setFullScreenMode(true);
    
    // GameCanvas returns graphics for its off-screen buffer, and flushGraphics copies that buffer
    // to the display each frame.
    Graphics g2 = getGraphics();
    // The loop ends only when the controller's running flag becomes zero; shutdown then follows
    // below.
    while (this.menuController.running != 0)
    {
      // While the canvas is hidden no frame is drawn, but the loop still yields so it does not
      // starve other threads.
      if (isShown())
      {
        this.elapsedTime = System.currentTimeMillis();
        drawFrame(g2);
        flushGraphics();
        this.lastTick = (System.currentTimeMillis() - this.elapsedTime);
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
            this.lastTick = (System.currentTimeMillis() - this.elapsedTime);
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
    
    

    this.menuController.destroyApp(false);
    this.menuController.notifyDestroyed();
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
      this.menuController.display.vibrate((int)duration);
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
      this.menuController.display.vibrate(0);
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
    String emptyText = "";
    int height = lineHeight;
    if ((flags & 0x4) != 0) {
      content = content.substring(textOffset);
    }
    // i is the scan position in content, j counts characters consumed and is compared with the
    // length k to detect the end, and stringbuffer holds the line being built.
    int i = 0;int j = 0;
    StringBuffer stringbuffer = new StringBuffer();
    int k = content.length();
    maxLineWidth = 0;
    int i2 = y;
    // With flag 2 this first pass starts at y = 0 and draws nothing, so the final y is the total
    // text height.
    if ((flags & 0x2) != 0) {
      y = 0;
    }
    while (j < k)
    {
      // Each word is taken up to and including its trailing space; the last word runs to the end
      // of the text.
      int i3 = content.indexOf(" ", i);
      if (i3 == -1) {
        i3 = content.length() - 1;
      }
      String str = content.substring(i, i3 + 1);
      
      // An "@" marks a forced line break: the word is cut before it and j counts the marker
      // character.
      i3 = str.indexOf("@");
      if (i3 != -1)
      {
        str = str.substring(0, i3);
        j++;
      }
      else if (str.indexOf("&") != -1)
      {
        // Parses the decimal digits after the first character of an "&" word. The marker is
        // replaced in content by the label text, and k grows by the label's length. The rescan
        // then starts at i, so the label is wrapped like normal words.
        int i6 = 0;
        int i4;
        for (i4 = 1; i4 < str.length(); i4++)
        {
          char c = str.charAt(i4);
          if ((c < '0') || (c > '9')) {
            break;
          }
          i6 = i6 * 10 + (c - '0');
        }
        String labelText = labelTexts[(i6 - 1)].toString();
        content = new StringBuffer().append(content.substring(0, i)).append(labelText).append(content.substring(i + i4)).toString();
        j += i4;
        k += labelText.length();
        str = "";
      }
      else
      {
        i += str.length();
      }
      int i5 = font.stringWidth(new StringBuffer().append(str).append(stringbuffer.toString()).toString()) + stringbuffer.length() * 0;
      // The line is flushed when adding the word would exceed maxWidth, when the text is used up,
      // or at a "@" break. An over-wide word is then appended to the new empty line below.
      if ((i5 > maxWidth) || (j + stringbuffer.length() >= k) || (i3 != -1))
      {
        if (i3 != -1)
        {
          // At a break the word joins the line only if it fits; otherwise i is not advanced and
          // the same word is read again on the next pass.
          if (i5 < maxWidth)
          {
            stringbuffer.append(str);
            i += i3 + 1;
          }
          str = "";
        }
        if ((flags & 0x2) == 0)
        {
          // '§' is turned into a space only when drawn, so it joins words during wrapping but
          // shows as a space.
          String str2 = stringbuffer.toString().replace('§', ' ');
          
          if (graphics != null)
          {
            int i7 = 0;
            if ((anchor & 0x1) != 0) {
              i7 = str2.length() * 0 >> 1;
            }
            if ((flags & 0x1) != 0)
            {
              graphics.setColor(outlineColor);
              drawOutlinedString(str2, graphics, x - i7, y, anchor);
            }
            graphics.setColor(color);
            graphics.drawString(str2, x - i7, y, anchor);
          }
          int lineWidth = font.stringWidth(str2) + str2.length() * 0;
          if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
          }
        }
        j += stringbuffer.length();
        stringbuffer.setLength(0);
        y += lineHeight;
        height += lineHeight;
        // When paging, the page stops once the accumulated height exceeds maxHeight. i is moved
        // back before the pending word so the next page starts with it.
        if (((flags & 0x4) != 0) && (height > maxHeight))
        {
          i -= str.length();
          break;
        }
      }
      // A single word wider than the line is split by inserting a space
      if ((stringbuffer.length() == 0) && (font.stringWidth(str) > maxWidth))
      {
        i -= str.length();
        if (content.indexOf(" ", i) == -1)
        {
          int lastIndex = content.length() - 1;
        }
        // Splits after as many characters as fit at the width of "_", minus 2. Example: maxWidth
        // 100 and a 6-pixel "_" give 100 / 6 - 2 = 14 characters.
        int i4 = maxWidth / font.stringWidth("_") - 2;
        content = new StringBuffer().append(content.substring(0, i + i4)).append(" ").append(content.substring(i + i4)).toString();
        continue;
      }
      stringbuffer.append(str);
    }
    if ((flags & 0x2) != 0) {
      // The second pass draws with flag 2 cleared and starts half the measured height above the
      // given y. Example: three 12-pixel lines measure 36, so drawing starts at y - 18.
      return drawWrappedText(text, graphics, x, i2 - (y >> 1), anchor, fontFace, fontStyle, fontSize, lineHeight, maxWidth, maxHeight, color, flags & 0xFFFFFFFD, outlineColor, spacing);
    }
    if ((flags & 0x4) != 0)
    {
      // If text remains, the next paged call resumes i characters further on; otherwise paging
      // restarts from the beginning.
      if (j < k) {
        textOffset += i;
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
    int keyCode2 = getGameAction(keyCode);
    if (keyCode2 == 1) {
      return 23;
    }
    if (keyCode2 == 6) {
      return 24;
    }
    if (keyCode2 == 2) {
      return 25;
    }
    if (keyCode2 == 5) {
      return 26;
    }
    if (keyCode2 == 8) {
      return 27;
    }
    if (keyCode2 == 9) {
      return 28;
    }
    if (keyCode2 == 10) {
      return 29;
    }
    if (keyCode2 == 11) {
      return 30;
    }
    if (keyCode2 == 12) {
      return 31;
    }
    return 34;
  }
  
  public void keyReleased(int keyCode)
  {
    releaseButton(this.paletteMap[mapKeyCode(keyCode)]);
  }
  
  public void keyPressed(int keyCode)
  {
    // Records the frameCounter value at the time of the press and counts repeats of the same key
    // for multi-press handling.
    this.lineCount = this.frameCounter;
    if (this.lastKey2 == keyCode) {
      this.cursorPos += 1;
    } else {
      this.cursorPos = 1;
    }
    this.lastKey2 = keyCode;
    
    pressButton(this.paletteMap[mapKeyCode(keyCode)]);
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
    this.lastKey2 = (this.lineCount = this.cursorPos = 0);
    this.keyFlags = (this.keysDown = this.keysPrevious = this.keysPressed = this.actionFlags = 0);
    
    this.keyQueueHead = 0;
    // Set to 15, the slot just before a head of 0.
    this.actionCursor = 15;
  }
  
  public void drawTileMap(Graphics graphics, int scrollX, int scrollY, boolean singleCell, int cellIndex)
  {
    // The map is 21 cells wide and 19 high with 18-pixel cells; the visible column range is i..k
    // and the row range is j..m, clamped to the map edge.
    int i = scrollX / 18;int j = scrollY / 18;
    int k = i + this.columnCount;int m = j + this.levelNumber;
    
    if (k > 21) {
      k = 21;
    }
    if (m > 19) {
      m = 19;
    }
    int i2 = i;int i3 = k;
    int i4 = j;int i5 = m;
    
    // pointerX and pointerY mark a second window of the same size. The first pass draws only the
    // visible columns outside that window's columns, across all visible rows. The second pass
    // draws the remaining columns, but only rows outside that window's rows.
    int i6 = this.pointerX / 18;
    int i9 = i6 + this.columnCount;
    if (i9 > 21) {
      i9 = 21;
    }
    int i8;
    if (i <= i6)
    {
      if (k > i6) {
        k = i6;
      }
    }
    else if ((k >= i9) && (i < i9)) {
      i = i9;
    }
    // If the first pass drew anything, the second pass's column range drops those columns from
    // whichever side they were on. If it drew nothing, the second pass keeps the full range.
    if (i < k) {
      if (i2 == i) {
        i2 = k;
      } else if (i3 == k) {
        i3 = i;
      }
    }
    i6 = this.pointerY / 18;
    int i11 = i6 + this.levelNumber;
    if (i11 > 19) {
      i11 = 19;
    }
    if (i4 <= i6)
    {
      if (i5 > i6) {
        i5 = i6;
      }
    }
    else if ((i5 >= i11) && (i4 < i11)) {
      i4 = i11;
    }
    int i10 = 0;
    // Screen x starts one cell left and steps by 18 modulo canvasWidth, giving positions in the
    // wrapped back buffer that drawBackground tiles. Example: i = 0 starts at -18 and first draws
    // at 0.
    int i12 = (i - 1) * 18 % this.canvasWidth;
    for (int i7 = i; i7 < k; i7++)
    {
      i12 += 18;
      i12 %= this.canvasWidth;
      i8 = (j - 1) * 18 % this.bufferHeight;
      // The cell index also starts one row above, because each row step adds 21 before the cell is
      // used.
      int i1 = i7 + (j - 1) * 21;
      for (int i13 = j; i13 < m; i13++)
      {
        i8 += 18;
        i8 %= this.bufferHeight;
        i1 += 21;
        int i14 = this.cellFlags[i1] & 0xFF;
        // With singleCell set, only the cell at cellIndex is redrawn, though the loops still visit
        // the whole range.
        if ((!singleCell) || (i1 == cellIndex)) {
          drawCell(graphics, i12, i8, i14, i1);
        }
      }
    }
    int i13 = (i2 - 1) * 18 % this.canvasWidth;
    for (int i7 = i2; i7 < i3; i7++)
    {
      i13 += 18;
      i13 %= this.canvasWidth;
      i8 = (i4 - 1) * 18 % this.bufferHeight;
      int i1 = i7 + (i4 - 1) * 21;
      for (int i14 = i4; i14 < i5; i14++)
      {
        i8 += 18;
        i8 %= this.bufferHeight;
        i1 += 21;
        int i15 = this.cellFlags[i1] & 0xFF;
        if ((!singleCell) || (i1 == cellIndex)) {
          drawCell(graphics, i13, i8, i15, i1);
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
    int i = scrollX + this.canvasWidth;int i2 = scrollY + this.bufferHeight;
    setClipRect(0, 0, this.canvasWidth, this.bufferHeight);
    this.canvasGraphics.setClip(-scrollX, -scrollY, i, i2);
    this.bufferGraphics2.drawImage(this.backBuffer, scrollX, scrollY, 0);
    
    this.canvasGraphics.setClip(0, -scrollY, -scrollX, i2);
    this.bufferGraphics2.drawImage(this.backBuffer, i, scrollY, 0);
    
    this.canvasGraphics.setClip(-scrollX, 0, i, -scrollY);
    this.bufferGraphics2.drawImage(this.backBuffer, scrollX, i2, 0);
    
    this.canvasGraphics.setClip(0, 0, -scrollX, -scrollY);
    this.bufferGraphics2.drawImage(this.backBuffer, i, i2, 0);
    // Restores the full buffer-sized clip after the four partial draws.
    this.canvasGraphics.setClip(0, 0, this.canvasWidth, this.bufferHeight);
  }
}
