/*
 * Builds the game canvas and starts its thread when the MIDlet is constructed, then shows the
 * canvas on the first start, using state to track the lifecycle.
 */
package sytaren;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

  public Display display;
  public GameCanvas canvas;

  // 1 = created, 2 = started, 0 = destroyed
  public byte state = 1;

  public GameMidlet() {
    display = Display.getDisplay(this);
    if (state == 1) {
      canvas = new GameCanvas(this);
      canvas.init();
      new Thread(canvas).start();
    }
  }

  public void startApp() {
    // Only the first startApp shows the canvas; state then becomes 2, so later calls do nothing.
    if (state == 1) {
      display.setCurrent(canvas);
      state = 2;
    }
  }

  public void pauseApp() {
    
  }

  public void destroyApp(boolean unconditional) {
    state = 0;
  }
}
