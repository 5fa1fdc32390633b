package sytaren;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import host.Emulator;

/** Starts sytaren.GameMidlet and presses keys through its canvas while its own frame thread runs. */
final class Phone {

    static final int FIRE = 53, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_L = -6, SOFT_R = -7;

    static GameMidlet midlet;
    static GameCanvas c;

    private Phone() {
    }

    static void stop() {
        if (midlet != null) {
            midlet.state = 0;
            Emulator.awaitDestroyed(midlet);
        }
    }

    /** A fresh MIDlet, on the title screen. */
    static GameCanvas title() {
        stop();
        midlet = (GameMidlet) Emulator.start("sytaren.GameMidlet");
        c = midlet.canvas;
        Emulator.waitFor("the title", () -> c.screenId == 1 && c.screenState == 1, 15000);
        return c;
    }

    /** A fresh MIDlet, left on its main menu. */
    static GameCanvas menu() {
        title();
        Emulator.sleep(600);
        press(FIRE, "the main menu", Phone::atMenu);
        return c;
    }

    static boolean atMenu() {
        return c.screenId == 2 && c.menuId == 0 && c.screenState > 0;
    }

    /** A fresh MIDlet playing the given level, entered through its code (level 0 by New game). */
    static GameCanvas level(int index) {
        menu();
        if (index == 0) {
            select(0);
        } else {
            select(1);
            until("the code page", () -> c.menuId == 1);
            String hex = Integer.toHexString(c.levelCodes[index] & 0xfff);
            for (int i = 0; i < 3; i++) {
                c.codeChars[i] = hex.substring(i, i + 1);
            }
            key(SOFT_R);
        }
        until("the level dialog", () -> c.screenId == 7 && c.levelNumber == index);
        press(SOFT_R, "the level", () -> c.screenId == 3);
        Emulator.waitFor("play", () -> c.playState == 0, 10000);
        return c;
    }

    /** A fresh MIDlet playing the last level, a timed one, reached by finishing the level before. */
    static GameCanvas lastLevel() {
        level(98);
        c.coinsLeft = 0;
        until("the timed-level notice", () -> c.screenId == 9);
        press(SOFT_R, "the last level", () -> c.screenId == 3 && c.levelNumber == 99);
        Emulator.waitFor("play", () -> c.playState == 0 && !c.falling, 10000);
        return c;
    }

    /** Moves the menu marker to the item and confirms it. */
    static void select(int item) {
        while (c.menuIndex != item) {
            key(c.menuIndex < item ? DOWN : UP);
        }
        key(FIRE);
    }

    /** A press held for three frames. */
    static void key(int code) {
        Emulator.key(midlet, code, true);
        frames(3);
        Emulator.key(midlet, code, false);
        frames(2);
    }

    static void press(int code, String what, BooleanSupplier done) {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            key(code);
        }
        until(what, done);
    }

    static void hold(int code, String what, BooleanSupplier done) {
        Emulator.key(midlet, code, true);
        try {
            Emulator.waitFor(what, done, 10000);
        } finally {
            Emulator.key(midlet, code, false);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n && midlet.state != 0; i++) {
            long start = c.frameStart;
            Emulator.waitFor("a frame", () -> c.frameStart != start || midlet.state == 0, 5000);
        }
    }

    static void until(String what, BooleanSupplier condition) {
        Emulator.waitFor(what, condition, 6000);
    }

    static boolean still() {
        return c.playerX % 18 == 0 && c.playerY % 18 == 0 && c.playState == 0 && !c.moving && c.step == 0;
    }

    static int cell(int col, int row) {
        return col + row * 21;
    }

    static void check(String what, boolean condition) {
        assertTrue(what, condition);
    }
}
