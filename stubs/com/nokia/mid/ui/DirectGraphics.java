/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * mirrored image drawing the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    /** Draws the whole image at (x, y); manipulation FLIP_HORIZONTAL mirrors it. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
