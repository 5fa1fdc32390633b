/*
 * Checks BitmapFont's measuring and drawing against a tiny hand-painted glyph image, with a real
 * MIDlet started first so the emulator's graphics are available. Widths are checked through
 * stringWidth and charWidth, and drawing by reading back single pixels of one row.
 */
package font;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Emulator;
import sytaren.GameMidlet;

public class BitmapFontTest {

    private static GameMidlet midlet;

    @BeforeClass
    public static void host() {
        midlet = (GameMidlet) Emulator.start("sytaren.GameMidlet");
    }

    @AfterClass
    public static void end() {
        // Zeroing the MIDlet's state field ends it; the wait keeps its late exit from ending the
        // next test class's start.
        midlet.state = 0;
        Emulator.awaitDestroyed(midlet);
    }

    /** Font image: row 0 holds 'A' (3 px, red) then 'B' (2 px, green); row 1 holds the extra 'é' (4 px, blue). */
    private static BitmapFont font() {
        Image img = Image.createImage(8, 8);
        Graphics g = img.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 3, 4);
        g.setColor(0x00ff00);
        g.fillRect(3, 0, 2, 4);
        g.setColor(0x0000ff);
        g.fillRect(0, 4, 4, 4);
        byte[] buffer = {4, 5, 1, 'A', 'B', 1, (byte) 0xe9, 3, 2, 0x20 | 4};
        // The font reads its glyph pixels from an immutable copy of the painted image.
        return new BitmapFont(Image.createImage(img), buffer);
    }

    @Test
    public void measuresAndDrawsGlyphsFromTheirGroups() {
        BitmapFont font = font();
        // 3 + 1 + 2 + 1 + space 5 + 4 + 1, less the trailing spacing
        assertEquals(16, font.stringWidth("AB \u00e9"));
        // A character outside the font's groups measures 0 wide.
        assertEquals(0, font.charWidth('Z'));

        Image target = Image.createImage(20, 4);
        font.drawString(target.getGraphics(), "AB \u00e9", 0, 0, Graphics.LEFT | Graphics.TOP);
        int[] row = new int[20];
        target.getRGB(row, 0, 20, 0, 0, 20, 1);
        // Pixels 0 to 2 are 'A', 3 the spacing, 4 and 5 'B', 6 spacing, 7 to 11 the 5-pixel space,
        // 12 to 15 'é'. A new mutable image starts white, so untouched pixels read 0xffffff.
        assertEquals(0xff0000, row[0] & 0xffffff);
        assertEquals(0xffffff, row[3] & 0xffffff);   // spacing after 'A'
        assertEquals(0x00ff00, row[4] & 0xffffff);
        assertEquals(0x0000ff, row[12] & 0xffffff);  // 'é' from the second row of the image
        assertEquals(0xffffff, row[16] & 0xffffff);
    }
}
