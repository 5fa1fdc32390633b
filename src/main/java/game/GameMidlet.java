package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

  public Display display;
  public GameScreen screen;

  // The screen's frame loop runs while this is not 0, then destroys the MIDlet.
  public int running = 1;

  public GameMidlet() {
    display = Display.getDisplay(this);
    screen = new GameScreen(this);
    screen.initGame();
    new Thread(screen).start();
  }

  public void startApp() {
    display.setCurrent(screen);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    running = 0;
  }
}
