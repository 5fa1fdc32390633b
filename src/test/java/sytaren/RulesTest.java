/*
 * Checks single rules the jobs rest on: holes that refill and bury, enemies trapped in holes,
 * route planning, moving again after a catch, the end of the last and of timed levels, and refused
 * codes. The private helpers build shared setups on the lowest rows of a level. The player is
 * placed by writing its pixel position, enemies are removed by setting objectCount to 0, and hole
 * timers are moved back so that refills come at once. Each helper waits until still() holds before
 * its next key.
 */
package sytaren;

import static org.junit.Assert.assertEquals;
import static sytaren.Phone.*;

import org.junit.AfterClass;
import org.junit.Test;

import host.Emulator;

/** Rules, branches and error paths the jobs rest on. */
public class RulesTest {

    /**
     * Stops the last MIDlet once all rules have run.
     */
    @AfterClass
    public static void end() {
        stop();
    }

    /**
     * A brick floor tile reads 0xf2, whose 0xf0 bits are all set; FIRE is repeated until those
     * bits change in row 17 of the column, which marks the dug hole.
     */
    private static void dig(int col) {
        press(FIRE, "the hole", () -> (c.tileData[cell(col, 17)] & 0xf0) != 0xf0);
    }

    /** On the lowest row of layout E, brick on the floor: the player alone at column 2. */
    private static void aloneAtColumn2OfTheLowestRow() {
        // With objectCount at 0 no enemy is in play while the player is moved.
        c.objectCount = 0;
        c.playerX = 2 * 18;
        // Row 16 stands on the floor of row 17, which is where the holes are dug.
        c.playerY = 16 * 18;
        until("standing", Phone::still);
    }

    /** From column 2 of that row: digs at column 1, steps into the hole and lets it refill. */
    private static void intoTheHoleAtColumn1() {
        press(LEFT, "turned left", () -> c.direction == 1);
        until("standing", Phone::still);
        dig(1);
        // Holds LEFT until the player has dropped into the hole at pixel (18, 306), column 1 of
        // row 17.
        hold(LEFT, "in the hole", () -> c.playerY == 17 * 18 && c.playerX == 18);
        // Moves the hole's timer back by 10000 so its refill is due without waiting.
        c.tileTimers[cell(1, 17)] -= 10000;
    }

    /**
     * On level 5's lowest row, brick on the floor: digs at columns 3 and 1, steps into the left
     * hole and lets it refill.
     */
    private static void buriedWithAnotherHoleOpen() {
        // Waits for play first, because the second call comes right after a restart.
        Emulator.waitFor("play", () -> c.screenId == 3 && c.playState == 0, 10000);
        aloneAtColumn2OfTheLowestRow();
        press(RIGHT, "turned right", () -> c.direction == 0);
        until("standing", Phone::still);
        // The hole at column 3 is dug first, so it is still open when the player is buried at
        // column 1.
        dig(3);
        intoTheHoleAtColumn1();
        until("buried", () -> c.screenId == 6);
    }

    @Test
    public void aRefilledHoleBuriesAndTheLevelStartsAgainWithItsHolesClosed() {
        level(4);
        buriedWithAnotherHoleOpen();
        assertEquals(4, c.lives);
        press(SOFT_R, "the level again", () -> c.screenId == 3);
        // After the restart the hole at column 3 is brick again, 0xf2, and a walkable value of 0
        // keeps routes out of it.
        assertEquals(0xf2, c.tileData[cell(3, 17)] & 0xffff);
        assertEquals("the other hole closed for routes", 0, c.walkable[cell(3, 17)]);
        c.lives = 1;
        // With one life, the second burial ends the game, and Retry must also close the hole for
        // routes.
        buriedWithAnotherHoleOpen();
        assertEquals("game over", 0, c.lives);
        press(SOFT_R, "Retry", () -> c.screenId == 3);
        assertEquals("the other hole closed for routes after Retry", 0, c.walkable[cell(3, 17)]);
    }

    @Test
    public void enemiesFallIntoHolesTheChaserIsBuriedThePatrollerClimbsOut() {
        level(4);
        // Slots 0 and 1 are taken in turn; each goes into slot 0 with objectCount 1, so it is the
        // only enemy and objectTimers[0] is its timer.
        int[][] enemies = {c.objects[0], c.objects[1]};
        for (int[] enemy : enemies) {
            c.objectCount = 0;
            c.playerX = 2 * 18;
            c.playerY = 16 * 18;
            until("standing", Phone::still);
            dig(3);
            // Indices 2 and 3 are pixel x and y: column 6 of row 16, three columns right of the
            // hole.
            enemy[2] = 6 * 18;
            enemy[3] = 16 * 18;
            enemy[4] = 1; // facing left, towards the hole
            c.objects[0] = enemy;
            c.objectCount = 1;
            // State 4 with y on row 17 means the enemy stands in the hole, and the tile then
            // carries 0xff00 in its high byte.
            Emulator.waitFor("trapped", () -> enemy[1] == 4 && enemy[3] == 17 * 18, 8000);
            assertEquals("the trapped mark", 0xff00, c.tileData[cell(3, 17)] & 0xff00);
            // Type 0 stays until the hole refills and is buried, state 10; moving its own timer
            // back returns it to its start, indices 7 and 8.
            if (enemy[0] == 0) {
                c.tileTimers[cell(3, 17)] -= 10000;
                until("buried", () -> enemy[1] == 10);
                c.objectTimers[0] -= 10000;
                until("back at its start", () -> enemy[1] != 10 && enemy[2] == enemy[7] && enemy[3] == enemy[8]);
                assertEquals("no mark left in the filled hole", 0xf2, c.tileData[cell(3, 17)] & 0xffff);
            } else {
                // The other type climbs back to row 16 once its timer is moved back by 5000,
                // leaving no mark in the tile.
                c.objectTimers[0] -= 5000;
                until("out of the hole", () -> enemy[3] == 16 * 18);
                assertEquals(0, c.tileData[cell(3, 17)] & 0xff00);
            }
        }
    }

    /**
     * On level 4 the player stands on the top floor, and a chaser on the middle ladder, fresh from
     * a landing that cleared every route, plans its way up that ladder.
     */
    @Test
    public void aChaserPlansItsRouteThroughTheLadderNodes() {
        level(3);
        c.objectCount = 0;
        c.playerX = 0;
        // Placed on row 4, the player falls and lands on row 5.
        c.playerY = 4 * 18;
        until("landed on the top floor", () -> c.playerY == 5 * 18 && !c.falling && still());
        int[] chaser = c.objects[0];
        chaser[2] = 10 * 18;
        chaser[3] = 11 * 18;
        // Indices 11 and 12 set to -1 and nodeVisited zeroed make planRoute start with nothing
        // remembered.
        chaser[11] = -1;
        chaser[12] = -1;
        java.util.Arrays.fill(c.nodeVisited, (byte) 0);
        check("a route", c.planRoute(0, 0, 5, 10, 11));
        // routeDir 2 is the first move expected, up the ladder.
        assertEquals("up the ladder", 2, c.routeDir);
    }

    @Test
    public void aPlayerCaughtMidClimbMovesAgainRightAfterTheRestart() {
        level(1);
        until("landed", () -> !c.falling);
        c.playerX = 5 * 18;
        until("at the ladder", Phone::still);
        // UP is held only until a step has begun, so the catch comes while the climb is mid-step.
        hold(UP, "climbing", () -> c.step != 0);
        int[] patroller = c.objects[0];
        // The patroller is put 6 pixels to the player's left on the same row, facing direction 0.
        patroller[2] = c.playerX - 6;
        patroller[3] = c.playerY;
        patroller[4] = 0;
        until("caught on the ladder", () -> c.playState == 6);
        until("the lost life", () -> c.screenId == 6);
        press(SOFT_R, "the level again", () -> c.screenId == 3);
        Emulator.waitFor("play", () -> c.playState == 0, 10000);
        int x = c.playerX;
        long start = System.currentTimeMillis();
        hold(RIGHT, "a step", () -> c.playerX != x);
        // After the restart a held RIGHT must move the player within 2000 ms.
        check("a step right away, not after the idle rest", System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void buriedOnTheLastLevelTheGameIsComplete() {
        lastLevel();
        aloneAtColumn2OfTheLowestRow();
        intoTheHoleAtColumn1();
        // Screen 11 is the one shown when a timed level ends; on the last level it leads to game
        // complete.
        until("buried, which ends a timed level", () -> c.screenId == 11);
        press(SOFT_R, "game complete", () -> c.screenId == 10);
        Emulator.sleep(2000);
        // Two seconds later the game must still be complete with all 5 lives.
        check("still complete, no life lost", c.screenId == 10 && c.lives == 5);
    }

    @Test
    public void wrongAndTimedLevelCodesAreRefused() {
        menu();
        select(1);
        until("the code page", () -> c.menuId == 1);
        // Both "111" and the code of level index 9, the timed level, must be refused.
        String[] codes = {"111", Integer.toHexString(c.levelCodes[9] & 0xfff)};
        for (String code : codes) {
            c.codeError = false;
            // split("") gives one string per character, e.g. "111" becomes {"1", "1", "1"}.
            c.codeChars = code.split("");
            key(SOFT_R);
            // A refused code sets codeError and leaves the code page showing.
            check(code + " refused", c.codeError && c.screenId == 2 && c.menuId == 1);
        }
    }

    @Test
    public void aTimedLevelRunsOut() {
        level(0);
        // Turns level index 0 into a timed level ending 500 ms from now.
        c.timedLevel = true;
        c.timerEnd = System.currentTimeMillis() + 500;
        until("time is up", () -> c.screenId == 11);
        // Running out of time costs no life, and SOFT_R goes on to the dialog for the next level.
        assertEquals(5, c.lives);
        press(SOFT_R, "the next level", () -> c.screenId == 7 && c.levelNumber == 1);
    }
}
