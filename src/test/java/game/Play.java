package game;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import host.Emulator;

/** Starts game.GameMidlet and presses keys through its canvas while its own frame thread runs. */
final class Play {

    static final int FIRE = 53, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_L = -6, SOFT_R = -7;

    static GameMidlet midlet;
    static GameScreen s;

    private Play() {
    }

    /** A fresh MIDlet, left on its main menu. */
    static GameScreen menu() {
        start();
        Emulator.waitFor("the title", () -> s.currentScreen == 1 && s.menuTimeout > 1, 15000);
        Emulator.sleep(600);
        key(FIRE);
        until("the main menu", () -> s.currentScreen == 2 && s.menuId == 0);
        return s;
    }

    /** Ends the MIDlet started last and waits until the host has destroyed it. */
    static void end() {
        if (midlet != null) {
            midlet.running = 0;
            Emulator.awaitDestroyed(midlet);
        }
    }

    /**
     * Ends the MIDlet started last, starts a fresh one and, while it loads and before it selects a
     * sound bank, hands its screen a player that keeps the id of the sound last asked for.
     */
    static void start() {
        end();
        midlet = (GameMidlet) Emulator.start("game.GameMidlet");
        s = midlet.screen;
        SoundPlayer game = s.soundPlayer;
        Recorder recorder = new Recorder(s);
        s.soundPlayer = recorder;
        new Thread(recorder).start();
        game.stop();
    }

    /** Keeps a sound's id only once its bank holds it: SoundPlayer.play stops what plays just then. */
    static final class Recorder extends SoundPlayer {
        volatile int last = -1;
        private int asked = -1;

        Recorder(GameScreen screen) {
            super(screen);
        }

        @Override
        public synchronized void play(int id, int channel, int gain, int loops) {
            asked = id;
            super.play(id, channel, gain, loops);
            asked = -1;
        }

        @Override
        public synchronized void stopAll() {
            if (asked != -1) {
                last = asked;
            }
            super.stopAll();
        }
    }

    /** A fresh MIDlet playing the first level, past its opening dialog. */
    static GameScreen level() {
        menu();
        key(FIRE);
        until("the level dialog", () -> s.currentScreen == 7);
        key(FIRE);
        until("play", () -> s.currentScreen == 3 && s.playState == 0);
        return s;
    }

    /** A fresh MIDlet playing the given level, entered through its code. */
    static GameScreen level(int index) {
        menu();
        press(RIGHT, "Enter code", () -> s.menuIndex == 1);
        press(FIRE, "the code page", () -> s.menuId == 1);
        String hex = Integer.toHexString(s.levelCodes[index] & 0xfff);
        for (int i = 0; i < 3; i++) {
            s.codeDigits[i] = hex.substring(i, i + 1);
        }
        press(SOFT_R, "the level dialog", () -> s.currentScreen == 7);
        until("its dialog", () -> s.messageActive);
        key(FIRE);
        until("play", () -> s.currentScreen == 3 && s.playState == 0);
        return s;
    }

    /** A fresh MIDlet playing the last level, a timed one, reached by finishing the level before. */
    static GameScreen lastLevel() {
        level(98);
        s.coinsLeft = 0;
        until("the timed-level notice", () -> s.currentScreen == 9);
        press(FIRE, "the last level", () -> s.currentScreen == 3 && s.levelIndex == 99);
        until("play", () -> s.playState == 0 && !s.falling);
        return s;
    }

    static void key(int code) {
        s.keyPressed(code);
        Emulator.sleep(80);
        s.keyReleased(code);
        Emulator.sleep(80);
    }

    static void hold(int code, String what, BooleanSupplier done) {
        s.keyPressed(code);
        try {
            Emulator.waitFor(what, done, 8000);
        } finally {
            s.keyReleased(code);
        }
    }

    static void until(String what, BooleanSupplier condition) {
        Emulator.waitFor(what, condition, 4000);
    }

    /** Presses the key again until the game took it: a press that comes while a frame runs is lost. */
    static void press(int code, String what, BooleanSupplier done) {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            key(code);
        }
        until(what, done);
    }

    /** The sound the player was last asked to play. */
    static int lastSound() {
        return ((Recorder) s.soundPlayer).last;
    }

    static int cell(int col, int row) {
        return col + row * 21;
    }

    static void check(String what, boolean condition) {
        assertTrue(what, condition);
    }
}
