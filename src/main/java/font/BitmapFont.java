/*
 * Draws text from one font image by clipping to each glyph's box and drawing the whole image
 * shifted so that only that glyph shows. load reads a header, a list of extra characters and one
 * packed byte per glyph, and builds a width and an image position for each glyph. drawString,
 * charWidth and the width methods all map characters to glyphs the same way. load must have run
 * before anything is drawn or measured.
 */
package font;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private Image fontImage;
    private short[] glyphPositions;  // top 3 bits are 'group', others are offset in group
    private byte[] glyphWidths;
    public int cellHeight, spaceWidth, maxWidth;
    private int firstChar, lastChar, charSpacing, extendedLastChar;
    private String extraChars;

    /**
     * Any exception or error thrown while loading is caught and ignored, so a short or bad buffer
     * leaves a font with some fields unset.
     */
    public BitmapFont(Image img, byte[] fontBuffer) {
        try {
            ByteArrayInputStream inb = new ByteArrayInputStream(fontBuffer);
            DataInputStream ds = new DataInputStream(inb);

            load(img, ds);
        } catch (Throwable e) {
        }

    }

    public final void load(Image img, DataInputStream ds) throws IOException {
        maxWidth = 0;
        cellHeight = ds.readByte() & 0xff;
        spaceWidth = ds.readByte() & 0xff;
        // Only the spacing byte is read as signed, so the gap between glyphs can be negative.
        charSpacing = ds.readByte();
        firstChar = ds.readByte() & 0xff;
        lastChar = ds.readByte() & 0xff;
        int extendedCharsCount = ds.readByte() & 0xff;
        extendedLastChar = lastChar + extendedCharsCount;

        int charsCount = lastChar - firstChar + 1 + extendedCharsCount;
        StringBuffer extraCharsBuffer = new StringBuffer(extendedCharsCount);
        for (int i = 0; i < extendedCharsCount; i++) {
            extraCharsBuffer.append((char) (ds.readByte() & 0xff));
        }
        extraChars = extraCharsBuffer.toString();

        // Both arrays get one slot past the last glyph, because each glyph also writes where the
        // next one starts.
        glyphWidths = new byte[charsCount + 1];
        glyphPositions = new short[charsCount + 1];

        int width;
        int data;
        int lastGroup = 0;
        for (int i = 0; i < lastChar - firstChar + 1 + extendedCharsCount; i++) {
            data = ds.readByte() & 0xff;
            // The left operand is read before the assignment, so the old group is compared with
            // the new one. When the group changes, the glyph starts at offset 0 of that group,
            // tagged with its group bits.
            if (lastGroup != (lastGroup = (data & 0xE0) << 8)) {
                glyphPositions[i] = (short) lastGroup;
            }
            width = data & 0x1f;
            glyphWidths[i] = (byte) width;
            if (width > maxWidth) {
                maxWidth = width;
            }
            // For example, a data byte of 0x27 after group 0 gives group bits 0x2000 and width 7,
            // so this glyph sits at 0x2000 and the next one at 0x2007.
            glyphPositions[i + 1] = (short) (glyphPositions[i] + width | lastGroup);
        }

        fontImage = img;

    }

    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(str);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(str) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        }

        int len = str.length();
        int ch;
        int width, left, group;
        for (int i = 0; i < len; i++) {
            ch = str.charAt(i);
            // Space and 0xa7 only move the pen by spaceWidth; no glyph is drawn and charSpacing is
            // not added.
            if ((ch == 0x20) || (ch == 0xa7)) {
                x += spaceWidth;
                continue;
            }
            if (ch < firstChar || ch > lastChar) {
                ch = mapExtraChar((char) ch);
            }
            if (ch < firstChar || ch > extendedLastChar) {
                continue;
            }
            ch -= firstChar;
            left = glyphPositions[ch] & 0x1fff;
            width = glyphWidths[ch];
            // The image is shifted left by the glyph's offset and up by group times cellHeight, so
            // the clip shows just this glyph.
            group = (glyphPositions[ch] >> 13) & 0x7;
            g.setClip(x, y, width, cellHeight);
            g.drawImage(fontImage, x - left, y - group * cellHeight, Graphics.LEFT | Graphics.TOP);

            x += width + charSpacing;
        }

        g.setClip(0, 0, 128, 128);
    }

    public final int charWidth(char ch) {
        int width = 0;
        if ((ch == 0x20) || (ch == 0xa7)) {
            width += spaceWidth;
            return width;
        }
        if (ch < firstChar || ch > lastChar) {
            ch = mapExtraChar(ch);
        }
        // Characters with no glyph measure 0.
        if (ch < firstChar || ch > extendedLastChar) {
            return width;
        }
        ch -= firstChar;
        width += glyphWidths[ch] + charSpacing;

        return width;
    }

    public final int stringWidth(String text) {
        return substringWidth(text, 0, text.length());
    }

    public final int substringWidth(String text, int offset, int count) {
        int w = 0;
        for (int i = 0; i < count; i++) {
            w += charWidth(text.charAt(offset + i));
        }

        // The gap after the last glyph is taken off, so an empty string measures minus
        // charSpacing.
        return w - charSpacing;
    }

    // maps a character outside the base range to its slot after lastChar, or 0xFFFF if unknown
    private char mapExtraChar(char ch) {
        for (int i = 0; i < extraChars.length(); i++) {
            if (ch == extraChars.charAt(i)) {
                return (char) (lastChar + i + 1);
            }
        }
        // 0xFFFF is above any possible extendedLastChar, so callers skip the character.
        System.out.println("Char " + ch + "(" + (int) ch + ") not found");
        return 0xFFFF;
    }
}
