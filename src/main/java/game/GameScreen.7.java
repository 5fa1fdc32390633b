/*
 * Draws the menu, prompt, dialog, options, loading and soft-key bar screens of a game on a 208 by
 * 208 pixel canvas, and saves its option flags and two scores in a record store. Most drawing goes
 * through the shared `g` context and depends on `panelOffset`, the height kept free at the bottom
 * for the soft-key bar, so the usable area is always 208 minus panelOffset. Flags drive redrawing:
 * `dirty` and `needsRedraw` gate full and partial screen redraws, while `pendingLevel`,
 * `clearRequested` and `redrawHeader` tell `drawInfoBar` whether and how to repaint the bar.
 * `wrapText` fills `lines` and `inputLimit`, which `drawWrappedLines` paints, reporting back
 * through `firstVisibleLine` and `dragDelta`. `runLoadingStep` moves `stateTime` forward by 5 per
 * call, loading resources at fixed steps, then switches `gameState` to 1.
 */
package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * frameDelay is set to 40 when the loading sequence starts.
     */
    public long lastTick, frameDelay;

    public long elapsedTime;

    public StringBuffer message = null;

    public int frameCounter = 0;

    public Graphics g, auxGraphics;

    public int counter = 0;

    public SoundPlayer sp;

    public Thread thread;

    public int soundLevel = 1;

    public int phase = 0;

    public static Font font;

    public static StringBuffer[] labelTexts;

    public int[] table;

    public int lineCount;

    public int[] values;

    /**
     * Height in pixels kept at the bottom for the soft-key bar; the shown code sets it only to 0
     * or to lineHeight + 4.
     */
    public int panelOffset = 0;

    public Font regularFont;

    public Font headerFont;

    public Graphics canvasGraphics;

    public int panelX;

    public int panelY;

    public byte dialogState = 0;

    public byte gameState = 0;

    /**
     * Progress of the loading sequence, raised by 5 on each runLoadingStep call; 100 triggers
     * setup and the finishing step.
     */
    public int stateTime = 0;

    public boolean active = false;

    public int fieldIndex;

    public int screenMode = 1;

    public int level = 0;

    public int currentCode = 0;

    public boolean finished = false;

    public long startTime = 0L;

    public int boxTop = 0;

    public short[] codes;

    public long deadlineTime = 0L;

    public Image bufferImage;

    public Graphics bufferGraphics;

    public Image hudImage;

    public Graphics hudGraphics;

    public boolean dialogShown = false;

    public boolean inputLocked = false;

    public int bestScore = 0;

    /**
     * Digits of the code edited on the options screen; drawOptionsMenu reads indices 0 to 2, so at
     * least three entries are needed.
     */
    public String[] codeDigits;

    /**
     * Index of the digit currently framed on the options screen.
     */
    public int codeIdx = 0;

    public int bestScore2 = -1;

    public boolean keyHeld = false;

    public boolean needsRedraw = false;

    public int levelSelect = 0;

    public int cursor = 0;

    /**
     * String ids for each menu row; drawIntro shows menuItems[levelSelect][cursor]. Row 3 holds
     * the option toggles, where each slot's id also stores a flag: 45/46, 47/48, 49/50 and 51/52
     * mean on/off for sound, arrows, minimap and music.
     */
    public int[][] menuItems = {{0, 2, 3, 4, 5, 6}, new int[0], new int[0], {45, 47, 49, 51}, new int[0], new int[0],
            {11, 12, 13, 14}};

    public boolean dialogOpen = false;

    public int lineHeight = 0;

    public int largeFontHeight = 0;

    public boolean dirty = true;

    /**
     * Number of entries in `lines` filled by the last wrapText call.
     */
    public int inputLimit = 0;

    public int startOffset;

    public int clipTop;

    public String[] lines;

    /**
     * Index of the first line drawn by drawWrappedLines, or -1 if none fitted.
     */
    public int firstVisibleLine;

    /**
     * Number of lines drawn by the last drawWrappedLines call.
     */
    public int dragDelta;

    public boolean soundEnabled = true;

    public boolean musicOn = true;

    public boolean arrowsOn = true;

    public boolean minimapOn = true;

    /**
     * Only the first 10 bytes are written: four flag bytes, bestScore as 2 little-endian bytes,
     * then bestScore2 as 4 little-endian bytes. loadSettings still requires the stored record to
     * be exactly 50 bytes long.
     */
    public byte[] saveBuffer = new byte[50];

    public boolean hasTopText = false, hasBottomText = false;

    public String topText = "", bottomText = "";

    public boolean pendingLevel = false;

    public boolean clearRequested = false;

    public boolean redrawHeader = false;

    public String errorMessage = "";

    public boolean hasError = false;

    public void drawGradient(int y, int h, int color0, int color1) {
        int r0 = color0 >> 16 & 0xFF, g0 = color0 >> 8 & 0xFF, b0 = color0 & 0xFF;
        int r1 = color1 >> 16 & 0xFF, g1 = color1 >> 8 & 0xFF, b1 = color1 & 0xFF;
        int d = 50;
        // Splits the area above the bar into about 50 bands of height s. With panelOffset 0, s =
        // 208 / 50 = 4, last = 52 and rem = 0; with panelOffset 16, s = 3, last = 64, rem = 0.
        int s = (208 - panelOffset) / d;
        int last = (208 - panelOffset) / s;
        int rem = (208 - panelOffset) % s;
        // Only the bands from the one holding y through h / s + 1 further bands are repainted, so
        // a partial refresh keeps the same colours as a full one.
        int i0 = y / s;
        int ie = h / s + 1;
        for (int i = i0; i < i0 + ie; i++) {
            // Each channel is interpolated linearly by i / last with integer arithmetic; band 26
            // of 52 gets the midpoint of the two colours.
            int red = r0 + (r1 - r0) * i / last;
            int green = g0 + (g1 - g0) * i / last;
            int blue = b0 + (b1 - b0) * i / last;
            g.setColor((red << 16) | (green << 8) | blue);
            // The band at index last - 1 uses the remainder rem as its height instead of s.
            g.fillRect(0, i * s, 208, i == last - 1 ? rem : s);
        }
    }

    public void drawIntro() {
        try {
            // Draws only when dirty and then clears the flag, so repeated calls cost nothing until
            // something marks the screen dirty again.
            if (dirty) {
                // First bar pass with clearRequested set so drawInfoBar wipes the bar before the
                // screen is painted.
                pendingLevel = true;
                clearRequested = true;
                drawInfoBar();
                setClipRect(0, 0, 208, 208);
                dirty = false;

                this.g.setFont(regularFont);
                int y = 76;

                fillBackground(76, 9940479, 13424123);
                drawTile(181 - 78, 58 - 21, 128 << 10, g,
                        auxGraphics);

                // Centres the label between y and the top of the bar: with panelOffset 16, dy =
                // (208 - 16 - 76 - 5) >> 1 = 55.
                int dy = (208 - panelOffset - y - 5) >> 1;

                drawText(
                        this.g,
                        getString(menuItems[this.levelSelect][this.cursor])
                                .toString(),
                        52 << 1, y + dy, 17, 1077441);
                // Label width places the arrow tiles just beside the centred text at x 104.
                int s = regularFont
                        .stringWidth(getString(
                                menuItems[this.levelSelect][this.cursor])
                                .toString());
                // A left arrow appears only when there is an earlier entry, and a right arrow only
                // when one follows in the current row.
                if (this.cursor > 0)
                    drawTile(104 - s / 2 - 3 - 7, y + dy + lineHeight / 2 - 1,
                            131075, g, auxGraphics);

                if (this.cursor < menuItems[this.levelSelect].length - 1)
                    drawTile(104 + s / 2 + 3 + 3 - 1, y + dy
                            + lineHeight / 2 - 1, 131074,
                            g, auxGraphics);

                this.g.setColor(16777215);

                // Second bar pass with redrawHeader set, so drawInfoBar repaints the labels
                // without filling the bar first.
                pendingLevel = true;
                clearRequested = false;
                redrawHeader = true;
                drawInfoBar();
            }
        } catch (Exception e) {

        }
    }

    public void showDialog(int y, String message, String titleText,
            boolean prompt) {

        // The dialog always reserves room for the soft-key bar, whatever panelOffset was before.
        panelOffset = this.lineHeight + 4;

        int messageH;
        // With a null Graphics, drawWrappedText is used only for its returned height, so the box
        // can be sized before anything is painted.
        if (message != null)
            messageH = drawWrappedText(new StringBuffer(message), null, 0, 0,
                    20, 0, 1, 0, 12 << 1, 196, 208
                            - panelOffset - 12, 1077441, 0, 0, 0);
        else
            messageH = 0;

        int titleH = drawWrappedText(new StringBuffer(titleText), null, 0, 0, 17,
                0, 1, 0, 12 << 1, 196, 208 - panelOffset - 12, 0, 0,
                0, 0);

        int hh0 = 0, yOff = 0;
        // A y below 10 counts as no extra offset; half a line of padding is added instead.
        if (y < 10) {
            hh0 = 0;
            yOff = this.lineHeight / 2;
        } else {
            hh0 = y;
            yOff = 0;
        }

        // Total box height, capped at 196 so the box stays inside the 208-pixel screen with its
        // frame.
        int hh = messageH + yOff + titleH + hh0 + 2;
        hh = Math.min(196, hh);

        int h;

        // Centres the box in the space above the bar, or on the screen middle (104) when it is
        // taller than that space, never above y 4. With panelOffset 16 and hh 60, h = 96 - 30 =
        // 66.
        if (hh > 208 - panelOffset) {
            h = Math.max(4, 104 - hh / 2);
        } else {
            h = Math.max(4, (208 - panelOffset) / 2 - hh / 2);
        }

        // boxTop keeps the box's top edge for use by other code.
        this.boxTop = h;
        dirty = false;
        pendingLevel = true;

        // Outer rounded rectangle is 6 pixels larger on each side than the inner one, forming a
        // frame.
        this.g.setColor(15230);
        this.g.fillRoundRect(4, h - 6, (104 << 1) - 8, hh + 12, 5, 5);
        this.g.setColor(10532565);
        this.g.fillRoundRect((3 << 1), h - 4, 196, hh + 8, 5, 5);

        yOff = 8;
        // Prompt layout puts the message, a tile and a hex code on one row; the code is the low 12
        // bits of codes[currentCode], so 0x51A3 is shown as "1A3".
        if (prompt) {

            String colHexStr = Integer
                    .toHexString(codes[currentCode] & 0xFFF).toUpperCase();
            // Starting x centres the whole row: message width plus code width plus 4 pixels of gap
            // plus 28 for the tile.
            int offset = (52 << 1) - ((regularFont.stringWidth(message)
                    + regularFont.stringWidth(colHexStr) + 4 + 28) >> 1);
            if (messageH != 0) {
                drawWrappedText(new StringBuffer(message), this.g, offset, h
                        + (y + (yOff - (this.lineHeight >> 1))), 20, 0, 1, 0,
                        12 << 1, 196, 208 - panelOffset - 12,
                        1077441, 0, 0, 0);
                offset += regularFont.stringWidth(message) + 2;
            }
            drawTile(offset + 14, h + (y + yOff - 1), (2 << 16) | 5,
                    this.g, this.auxGraphics);
            // The code text begins 30 pixels after the tile's anchor.
            offset += 30; // hex code offset

            drawWrappedText(new StringBuffer(colHexStr), this.g, offset, h
                    + (y + (yOff - (lineHeight >> 1))), 20, 0, 1, 0, 12 << 1,
                    196, 208 - panelOffset - 12, 1077441, 0, 0, 0);
            // Moves the title down by 20 pixels below the prompt row.
            y += 20;
        } else {
            if (messageH != 0) {
                drawWrappedText(new StringBuffer(message), this.g, 52 << 1, h
                        + y, 17, 0, 1, 0, 12 << 1, 196,
                        208 - panelOffset - 12, 1077441, 0, 0, 0);
                y += lineHeight + 3;
            }
        }

        drawWrappedText(new StringBuffer(titleText), this.g, 52 << 1, h + y,
                17, 0, 1, 0, 12 << 1, 196, 208 - panelOffset - 12,
                0, 0, 0, 0);
    }

    public void wrapText(StringBuffer text, int pixelWidth, int maxVal,
            Font font) {
        // Splits text into lines no wider than pixelWidth, breaking at spaces, and stores them in
        // `lines` with their count in inputLimit. The sequence "@ " forces a break, so " @ @ "
        // gives an empty line: "Hi @ @ Yo" becomes "Hi ", "" and "Yo".
        char[] s = new char[text.length()];
        text.getChars(0, text.length(), s, 0);
        int sl = s.length - 1;
        int last = 0, size, temp = 0;

        this.inputLimit = 0;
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
                int tempPos = i;
                this.lines[this.inputLimit++] = new String(s, last, (tempPos)
                        - last);
                i += 2;
                last = i;
            } else {
                // Measures the current line including the word just scanned.
                size = font.stringWidth(new String(s, last, i - last));
                // The line still fits and text remains, so step over the separator and try the
                // next word.
                if (size < pixelWidth && i < sl) {
                    i++;
                } else {
                    // Too wide: the line ends before the word that began at temp. Otherwise the
                    // text has ended and the rest, including the final character, becomes the last
                    // line.
                    if (size >= pixelWidth) {
                        this.lines[this.inputLimit++] = new String(s, last,
                                temp - last);
                    } else {
                        this.lines[this.inputLimit++] = new String(s, last, sl
                                + 1 - last);
                    }
                    // The character '\247' in stored text becomes a space in each finished line.
                    this.lines[this.inputLimit - 1] = this.lines[this.inputLimit - 1]
                            .replace('\247', ' ');
                    // Rewinds to temp so the word that did not fit begins the next line.
                    last = i = temp;
                    // Only reached at the end of the text; startOffset and clipTop are set for
                    // drawWrappedLines before returning.
                    if (size < pixelWidth) {
                        this.startOffset = -3;
                        this.clipTop = maxVal - 6;
                        return;
                    }
                }
            }
        }
    }

    public void drawWrappedLines(int x, int y, int w, int h, int colour,
            Font font) {
        this.g.setFont(font);
        // Lines start above y by startOffset, which wrapText sets to -3, so text begins 3 pixels
        // below y.
        int yOff = y - this.startOffset;

        this.g.setClip(x, y, w, h);
        // When all lines fit inside h, they are centred on h / 2 instead, but never start higher
        // than y + 3.
        if (this.inputLimit * (this.lineHeight + 1) < h) {
            yOff = (h >> 1) - ((this.inputLimit * (this.lineHeight + 1)) >> 1);
            if (yOff < y + 3) {
                yOff = y + 3;
            }
        }
        this.firstVisibleLine = -1;
        this.dragDelta = 0;
        for (int i = 0; i < this.inputLimit; i++) {
            // Only lines that lie fully inside the clip box are drawn and counted; the position
            // still advances for every line, so later lines stay in place.
            if (yOff > y
                    && yOff <= ((y + h)) - this.lineHeight) {
                if (this.firstVisibleLine == -1) {
                    this.firstVisibleLine = i;
                }
                this.dragDelta++;
                drawText(this.g, lines[i], x, yOff, 20, colour);
            }
            yOff += this.lineHeight + 1;
        }
        // Restores the full-screen clip that the callers expect.
        this.g.setClip(0, 0, 208, 208);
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
                musicOn = saveBuffer[offset++] == 1;
                arrowsOn = saveBuffer[offset++] == 1;
                minimapOn = saveBuffer[offset++] == 1;
                // Little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234 = 4660. The masks stop
                // negative bytes from spreading sign bits.
                bestScore = (saveBuffer[offset++] & 0xFF)
                        + ((saveBuffer[offset++] << 8) & 0xFF00);
                // Same little-endian layout over four bytes for the full 32-bit value.
                bestScore2 = (saveBuffer[offset++] & 0xFF)
                        + ((saveBuffer[offset++] << 8) & 0xFF00)
                        + ((saveBuffer[offset++] << 16) & 0xFF0000)
                        + ((saveBuffer[offset++] << 24) & 0xFF000000);
            } else {
                rs.closeRecordStore();
                soundEnabled = true;
                musicOn = true;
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
        if (musicOn)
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
        musicOn = menuItems[3][3] == 51;

        if (soundEnabled)
            soundLevel = 1;
        else
            soundLevel = 0;

        try {
            // Creates the store on first save.
            RecordStore rs = RecordStore.openRecordStore("Sytaren_v02", true);
            int offset = 0;

            saveBuffer[offset++] = soundEnabled ? (byte) 1 : (byte) 0;
            saveBuffer[offset++] = musicOn ? (byte) 1 : (byte) 0;
            saveBuffer[offset++] = arrowsOn ? (byte) 1 : (byte) 0;
            saveBuffer[offset++] = minimapOn ? (byte) 1 : (byte) 0;
            // Only the low 16 bits of bestScore are kept, matching the two bytes loadSettings
            // reads back.
            saveBuffer[offset++] = (byte) (bestScore & 0xFF);
            saveBuffer[offset++] = (byte) ((bestScore >> 8) & 0xFF);
            saveBuffer[offset++] = (byte) (bestScore2 & 0xFF);
            saveBuffer[offset++] = (byte) ((bestScore2 >> 8) & 0xFF);
            saveBuffer[offset++] = (byte) ((bestScore2 >> 16) & 0xFF);
            saveBuffer[offset++] = (byte) ((bestScore2 >> 24) & 0xFF);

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

    public void showConfirmPrompt() {
        showPrompt(53, 54);
    }

    public void showChoicePrompt() {
        showPrompt(57, 58);
    }

    public void showPrompt(int msg1, int msg2) {
        // needsRedraw alone repaints without rewrapping, reusing `lines` for a scrolled redraw;
        // dirty with no needsRedraw also rebuilds the wrapped text.
        if (this.dirty || this.needsRedraw) {
            this.dirty = false;
            fillBackground(
                    0,
                    9940479, 13424123);
            if (!this.needsRedraw) {
                wrapText(
                        (new StringBuffer()).append(getString(msg1).toString())
                                .append(((new StringBuffer())
                                        .append(" @ @ ")
                                        .append(getString(msg2).toString())
                                        .toString())), 98 << 1,
                        208 - panelOffset - 12, regularFont);
            }
            this.needsRedraw = false;
            drawWrappedLines(4, 4, (104 << 1) - 8, 208 - panelOffset - 12,
                    1077441, regularFont);
            // Picks the soft-key label pair from the scroll state: all lines visible, at the top,
            // at the bottom, or in the middle each get a different pair of string ids.
            if (this.dragDelta == this.inputLimit
                    && this.firstVisibleLine != -1) {
                setMessages(getString(56), getString(78));
            } else if (this.firstVisibleLine == 0) {
                setMessages(getString(56), getString(82));
            } else if (this.firstVisibleLine + this.dragDelta >= this.inputLimit) {
                setMessages(getString(81), getString(78));
            } else {
                setMessages(getString(81), getString(82));
            }
        }
    }

    public void drawOptionsMenu() {
        try {

            int width = 0;
            if (this.dirty) {
                pendingLevel = true;
                fillBackground(0, 9940479, 13424123);
                // The title is drawn twice, first in colour 0 one pixel lower, then in the text
                // colour, giving a shadow.
                StringBuffer title = getString(7);
                drawWrappedText(title, this.g, 52 << 1, 2 + 3, 17, 0, 1, 0, 12 << 1,
                        208, 208 - panelOffset, 0, 0, 0, 0);
                drawWrappedText(title, this.g, 52 << 1, 2 + 2, 17, 0, 1, 0, 12 << 1,
                        208, 208 - panelOffset, 1077441, 0, 0, 0);
            }
            if (this.needsRedraw || this.dirty) {
                this.needsRedraw = false;
                // The code row sits one line below the middle of the usable area.
                int y = (208 - panelOffset) / 2 + this.lineHeight + 3;
                drawGradient(y, this.lineHeight + 4, 9940479, 13424123);
                // When no key is held, the hint row is cleared too, and dirty stays set so the
                // tile above the row and the bar are repainted in this pass.
                if (!this.keyHeld) {
                    drawGradient(y + this.largeFontHeight + 5,
                            this.lineHeight + 2, 9940479, 13424123);
                    this.dirty = true;
                    redrawHeader = true;
                }
                g.setColor(1077441);
                g.setFont(headerFont);
                width = headerFont.stringWidth(" ");
                String serialString = "";
                // Joins the digits before the edited one, each followed by two spaces, to measure
                // how far the edited digit is from the row start.
                for (int i = 0; i < this.codeIdx; i++) {
                    serialString = (new StringBuffer()).append(serialString)
                            .append(this.codeDigits[i]).append("  ")
                            .toString();
                }
                serialString = serialString.toUpperCase();
                // Half the width of the full three-digit row; subtracting it from 104 gives the
                // row's left edge, and adding the prefix width gives the edited digit's x.
                int serialWidth = headerFont.stringWidth((new StringBuffer())
                        .append(this.codeDigits[0]).append("  ")
                        .append(this.codeDigits[1]).append("  ")
                        .append(this.codeDigits[2]).toString())
                        >> 1;
                serialWidth = (52 << 1) - serialWidth + headerFont.stringWidth(serialString);

                // frame around the digit being edited
                g.drawRect(serialWidth - (width >> 1), y, headerFont
                        .stringWidth(this.codeDigits[this.codeIdx])
                        + width, this.largeFontHeight + 4);
                serialString = (new StringBuffer())
                        .append(this.codeDigits[0]).append("  ")
                        .append(this.codeDigits[1]).append("  ")
                        .append(this.codeDigits[2]).toString()
                        .toUpperCase();
                serialWidth = 52 << 1;
                serialWidth -= headerFont.stringWidth(serialString) >> 1;
                drawText(g, serialString, serialWidth, y + 2, 20, 1077441);
                // The tile above the row is drawn only on a full redraw, since dirty is cleared
                // right after.
                if (this.dirty) {
                    drawTile(52 << 1, y - 17 - 2,
                            (2 << 16) | 5, this.g, this.auxGraphics);
                }
                this.dirty = false;
                this.g.setFont(regularFont);
                y += this.largeFontHeight + 5;
                // The hint under the row shows only while a key is held, drawn in white over a
                // one-pixel shadow.
                if (this.keyHeld) {
                    StringBuffer hint = getString(8);
                    drawWrappedText(hint, this.g,
                            52 << 1, y + 1, 17, 0, 1, 0, 12 << 1,
                            208, 208 - panelOffset, 0, 0, 0, 0);
                    drawWrappedText(hint, this.g,
                            52 << 1, y, 17, 0, 1, 0, 12 << 1, 208,
                            208 - panelOffset, 16777215, 0, 0, 0);
                }
            }
        } catch (Exception e) {

        }
    }

    public void setMessages(StringBuffer left, StringBuffer right) {
        setTexts(left, right);
        // Resets frameCounter and asks drawInfoBar to clear and redraw the bar on its next call.
        this.frameCounter = 1;
        this.clearRequested = true;
        pendingLevel = true;
        // Either non-empty label reserves lineHeight + 4 pixels for the bar; empty labels leave
        // panelOffset for drawInfoBar to settle.
        if (left != null && left.length() != 0) {
            panelOffset = this.lineHeight + 4;

            topText = left.toString();
            hasTopText = this.topText.length() != 0;
        } else {
            hasTopText = false;
        }
        if (right != null && right.length() != 0) {
            panelOffset = this.lineHeight + 4;

            bottomText = right.toString();
            hasBottomText = this.bottomText.length() != 0;
        } else
            hasBottomText = false;
    }

    public void runLoadingStep() {
        // Called once per frame; each listed step loads one resource so loading is spread over
        // many frames.
        if (stateTime == 0) {
            frameDelay = 40;
            this.soundLevel = 1;

            preloadLevel(0);
            preloadLevel(2);
        }
        if (stateTime == 5) {
            preloadLevel(1);
        } else if (stateTime == 10) {
            preloadLevel(7);
            waitFrame();
        } else if (stateTime == 20) {
            preloadLevel(8);
        } else if (stateTime == 30) {
            preloadLevel(9);
        } else if (stateTime == 35) {
            preloadLevel(10);
        } else if (stateTime == 40) {
            preloadLevel(3);
        } else if (stateTime == 45) {
            preloadLevel(4);
        } else if (stateTime == 50) {
            preloadLevel(5);
        } else if (stateTime == 60) {
            preloadLevel(11);
        } else if (stateTime == 70) {
            preloadLevel(12);
        } else if (stateTime != 80 && stateTime == 100) {
            this.panelX = 52 << 1;
            this.panelY = (208 - panelOffset) / 2;
            gameState = 100;
            active = false;
            this.dialogOpen = true;
            this.dialogState = 0;
            this.setMessages((StringBuffer) null, (StringBuffer) null);

            waitFrame();
            // Off-screen images are created once here: 44 by 32 pixels, and 164 wide by two
            // large-font lines high.
            this.bufferImage = Image.createImage(44, 32);
            this.bufferGraphics = this.bufferImage.getGraphics();
            this.hudImage = Image.createImage(164, this.largeFontHeight * 2);
            this.hudGraphics = this.hudImage.getGraphics();
        }
        stateTime += 5;
        // The bar is drawn only below 100; at 50 the filled width is 93 * 50 / 100 = 46 pixels.
        if (stateTime < 100) {
            if (stateTime > 100) {
                stateTime = 101;
            }
            int y = (208 - panelOffset - 25) / 2;
            this.g.setColor(16777215);
            this.g.fillRect(0, 0, 208, 208 - panelOffset);

            // progress bar
            this.g.setColor(0);
            this.g.fillRect(58, y - 25 + (32 + 5), 93, 12);
            // Six stripes of 2 pixels each, with the colour shifted slightly per stripe, form the
            // 12-pixel bar.
            for (int i = 5; i >= 0; i--) {
                int color = ((171 - (i * 12)) << 8 & 0xff00)
                        | (98 - (i * 11) << 16 & 0xff0000)
                        | (239 + (i * 2) & 0xff);
                this.g.setColor(color);

                this.g.fillRect(58, (y - 25) + (32 + 5) + (i * 2),
                        (93 * stateTime) / 100, 2);
            }
            drawTile(52 << 1, y - 1, 0,
                    this.g, this.auxGraphics);

            drawTile(52 << 1, 208 - panelOffset - 12 - 2, 1,
                    this.g, this.auxGraphics);
        }
        // Finishing step: frees loading resources, plays sound 1, enters gameState 1 and records
        // startTime for later timing.
        if (stateTime > 100) {

            freeLevel(0);
            findStringSlot(0);
            sp.play(1);
            freeLevel(1);

            gameState = 1;

            resetInput();
            waitFrame();

            startTime = System.currentTimeMillis();
        }
    }

    public void drawInfoBar() {
        try {
            // Runs only when pendingLevel is set and clears it, so each request repaints the bar
            // once.
            if (this.pendingLevel) {
                this.pendingLevel = false;

                // Screen mode 1, and mode 3 with dialogState 0, have no bar (height 0); all other
                // states reserve lineHeight + 4 pixels.
                if (screenMode == 3
                        && dialogState == 0
                        || screenMode == 1) {
                    g
                            .setColor(0);
                    panelOffset = 0;
                } else {
                    g.setColor(13424123);
                    panelOffset = this.lineHeight + 4;
                }
                // Clips drawing to the bar so the screen above is untouched.
                setClipRect(0, 208 - panelOffset, 208, panelOffset);

                // Since && binds tighter than ||, an explicit clearRequested always fills the bar;
                // otherwise it is filled only in gameState 1 in the listed modes when nothing is
                // locked, shown or marked for header redraw.
                if (clearRequested
                        || (dialogState == 0 || screenMode == 2)
                        && screenMode != 10 && screenMode != 8
                        && screenMode != 6 && screenMode != 11
                        && screenMode != 9 && screenMode != 1
                        && gameState == 1
                        && !inputLocked && !dialogShown && !redrawHeader)
                    g.fillRect(0, 208 - panelOffset, 208, panelOffset);

                // Both request flags are consumed here whether or not the fill happened.
                this.clearRequested = false;
                redrawHeader = false;

                // Both buttons share the width of the wider label plus 8, so they stay symmetric.
                int menuWidth = Math.max(regularFont.stringWidth(this.topText) + 8,
                        regularFont.stringWidth(this.bottomText) + 8);
                // The left button sits at x 0 with its text centred over the button and its tile,
                // at (menuWidth + 6) / 2.
                if (this.hasTopText) {
                    g.setColor(0);
                    g.fillRect(0, 208 - panelOffset, menuWidth,
                            panelOffset);
                    g.setColor(18326);
                    g.fillRect(1, 208 - panelOffset + 1, menuWidth - 1,
                            panelOffset - 2);
                    g.setColor(24759);
                    g.fillRect(1, 208 - panelOffset + 1, menuWidth - 1, 2);
                    g.setColor(21160);
                    g.fillRect(1,
                            208 - panelOffset + 3, menuWidth - 1, 2);
                    drawTile(menuWidth + 3, 208 - panelOffset + 12 - 1,
                            (2 << 16) | 7, g, auxGraphics);
                    g.setColor(0);
                    g.fillRect(0, 208 - 1, menuWidth + 6, 1);
                    drawWrappedText(new StringBuffer(this.topText), this.g,
                            menuWidth + 6 >> 1, 208 - panelOffset + 2, 17,
                            0, 1, 0, 12, 208, 208 - panelOffset,
                            16777215, 0, 0, 0);
                }
                // The right button mirrors the left one from x 208 - menuWidth.
                if (this.hasBottomText) {
                    g
                            .setColor(0);
                    g.fillRect(208 - menuWidth, 208
                            - panelOffset, menuWidth, panelOffset);
                    g
                            .setColor(18326);
                    g.fillRect(208 - menuWidth, (208 - panelOffset) + 1,
                            menuWidth - 1, panelOffset - 2);
                    g
                            .setColor(24759);
                    g.fillRect(208 - menuWidth, (208 - panelOffset) + 1,
                            menuWidth - 1, 2);
                    g
                            .setColor(21160);
                    g.fillRect(208 - menuWidth, (208 - panelOffset) + 3,
                            menuWidth - 1, 2);
                    drawTile(208 - menuWidth - 3,
                            208 - panelOffset + 12 - 1, (2 << 16) | 6,
                            g, auxGraphics);
                    g
                            .setColor(0);
                    g.fillRect(208 - menuWidth - 6, 208 - 1,
                            menuWidth + 6, 1);
                    drawWrappedText(new StringBuffer(this.bottomText), this.g,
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
}
