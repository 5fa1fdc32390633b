package host;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet the way MicroEmulator's headless host does (record store in memory, classes
 * from the system class loader) and waits for the game's own frame thread to act on it.
 */
public final class Emulator {

    private Emulator() {
    }

    /** Starts the MIDlet and returns it once its screen is on the display. */
    public static MIDlet start(String midletClass) {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
        waitFor("the MIDlet shows a screen", () -> MIDletBridge.getCurrentMIDlet() != before
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Waits until the MIDlet has told the host that it is destroyed, so that its late exit does not
     * end the next start: the host makes its launcher the current MIDlet, closes the media players
     * and, last, drops the MIDlet's context.
     */
    public static void awaitDestroyed(MIDlet midlet) {
        waitFor("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null, 10000);
    }

    /**
     * Hands a key to the MIDlet's display, which queues it between paints as the host's keypad
     * does. A MIDlet that is destroyed has no display left to take it.
     */
    public static void key(MIDlet midlet, int code, boolean down) {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context == null) {
            return;
        }
        DisplayAccess display = context.getMIDletAccess().getDisplayAccess();
        if (down) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
    }

    public static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Polls the condition until it holds, failing after the given milliseconds. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
