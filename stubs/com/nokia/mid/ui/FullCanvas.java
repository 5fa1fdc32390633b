/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP 2 Canvas
 * that switches itself to full-screen mode, so the whole display is the game's.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
