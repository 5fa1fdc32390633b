/*
 * Checks the rules the jobs rely on: digging and refilling holes, burying, enemy routes, freezing
 * and trapping, timed levels and code refusal. Each test builds a fresh game through Play's
 * helpers, places the player, enemies or pickups by writing GameScreen fields, and polls until the
 * frame thread reaches the expected state. Time-driven steps are hurried by shifting tileTimes or
 * entityTimes into the past instead of waiting.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

import host.Emulator;

/** Rules, branches and error paths the jobs rest on. */
public class RulesTest {

    @AfterClass
    public static void stop() {
        end();
    }

    /** Turns left, digs the brick in the given row beside the player and returns its cell. */
    private static int digLeft(int row) {
        press(LEFT, "turned left", () -> s.direction == 1);
        // Waiting until the player stands exactly on a cell, x a multiple of 18, makes the cell to
        // the left exact.
        until("standing", () -> s.playState == 0 && s.playerX % 18 == 0);
        int hole = cell(s.playerX / 18 - 1, row);
        // Bits 4 to 7 of a cell's flags read 0xf while the brick is whole, 0 once it is dug out,
        // and count back up as it refills.
        press(FIRE, "the hole", () -> (s.cellFlags[hole] & 0xf0) != 0xf0);
        return hole;
    }

    @Test
    public void aDugHoleRefillsAndBuriesThePlayerInIt() {
        level();
        s.playerX = 7 * 18;
        s.playerY = 13 * 18;
        int hole = digLeft(14);
        int col = hole % 21;
        check("the dig shakes the phone", s.vibrationState == 1);
        hold(LEFT, "in the hole", () -> s.playerY == 14 * 18 && s.playerX == col * 18 && s.playState == 0);
        // Moving the hole's time 10 seconds back makes its refill due at once.
        s.tileTimes[hole] -= 10000;
        until("buried", () -> s.playState == 15);
        until("the lost life", () -> s.currentScreen == 6);
        assertEquals(4, s.livesLeft);
        until("its dialog", () -> !s.menuDirty);
        press(FIRE, "the level again", () -> s.currentScreen == 3);
        assertEquals(0, s.levelIndex);
        // The restart puts the player back at the level's start and the brick back in place.
        assertEquals(s.startX + "," + s.startY, s.playerX + "," + s.playerY);
        assertEquals(0xf0, s.cellFlags[hole] & 0xf0);
    }

    /**
     * On level 4 the player stands on the top floor, and a chaser on the middle ladder, fresh from
     * a landing that cleared every route, plans its way up that ladder.
     */
    @Test
    public void aChaserPlansItsRouteThroughTheLadderNodes() {
        level(3);
        // Removing every enemy keeps them off the route being planned.
        s.entityCount = 0;
        s.playerX = 0;
        s.playerY = 4 * 18;
        until("landed on the top floor", () -> s.playerY == 5 * 18 && !s.falling && s.playState == 0);
        int[] chaser = s.cellEntities[0];
        chaser[2] = 10 * 18;
        chaser[3] = 11 * 18;
        chaser[11] = -1;
        chaser[12] = -1;
        // Cleared so planRoute may search every ladder node.
        java.util.Arrays.fill(s.nodeVisited, (byte) 0);
        check("a route", s.planRoute(0, 0, 5, 10, 11));
        // The player's row 5 and the chaser's column 10, row 11 set above give a route starting up
        // the ladder, direction 2.
        assertEquals("up the ladder", 2, s.routeDir);
    }

    @Test
    public void aHoleRefillingWhenTheGamePausesGoesOnRefillingAfterIt() {
        level();
        s.playerX = 7 * 18;
        s.playerY = 13 * 18;
        int hole = digLeft(14);
        until("the hole dug out", () -> (s.cellFlags[hole] & 0xf0) == 0);
        press(SOFT_L, "the pause menu", () -> s.pauseMenu == 1);
        // While paused, the hole is put into refill stage 6 with its time at 0.
        s.tileTimes[hole] = 0;
        s.cellFlags[hole] = (short) (s.cellFlags[hole] & 0xff0f | 6 << 4);
        press(FIRE, "Continue", () -> s.pauseMenu == 0);
        // An array so the lambda can keep the lowest stage seen; it must never drop below 6.
        int[] least = {6};
        until("refilled", () -> {
            least[0] = Math.min(least[0], s.cellFlags[hole] >> 4 & 0xf);
            return (s.cellFlags[hole] & 0xf0) == 0xf0;
        });
        assertEquals("no step back towards an open hole", 6, least[0]);
    }

    @Test
    public void aPlayerCaughtMidClimbMovesAgainRightAfterTheRestart() {
        level(1);
        s.playerX = 5 * 18;
        until("at the ladder", () -> !s.falling && s.playState == 0);
        // A step count other than 0 means the player is between cells on the ladder.
        hold(UP, "climbing", () -> s.step != 0);
        int[] patroller = s.cellEntities[0];
        // The patroller is placed 6 pixels left of the player on the same row, close enough to
        // catch them.
        patroller[2] = s.playerX - 6;
        patroller[3] = s.playerY;
        patroller[4] = 0;
        until("caught on the ladder", () -> s.playState == 6);
        until("the lost life", () -> s.currentScreen == 6);
        until("its dialog", () -> s.messageActive || !s.menuDirty);
        press(SOFT_R, "the level again", () -> s.currentScreen == 3);
        until("play", () -> s.playState == 0);
        int x = s.playerX;
        long start = System.currentTimeMillis();
        hold(RIGHT, "a step", () -> s.playerX != x);
        // Within 2 seconds, so the first step after the restart has not waited out the idle rest.
        check("a step right away, not after the idle rest", System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void buriedOnTheLastLevelTheGameIsComplete() {
        lastLevel();
        s.entityCount = 0;
        s.playerX = 2 * 18;
        s.playerY = 16 * 18;
        int hole = digLeft(17);
        int col = hole % 21;
        hold(LEFT, "in the hole", () -> s.playerY == 17 * 18 && s.playerX == col * 18 && s.playState == 0);
        s.tileTimes[hole] -= 10000;
        // Being buried on a timed level ends it with screen 11, not a lost life.
        until("buried, which ends a timed level", () -> s.currentScreen == 11);
        press(FIRE, "game complete", () -> s.currentScreen == 10);
        // Two seconds more show that no life loss follows the completion.
        Emulator.sleep(2000);
        check("still complete, no life lost", s.currentScreen == 10 && s.livesLeft == 5);
    }

    @Test
    public void wrongAndTimedLevelCodesAreRefused() {
        menu();
        press(RIGHT, "Enter code", () -> s.menuIndex == 1);
        press(FIRE, "the code page", () -> s.menuId == 1);
        // A code matching no level, and the code of the timed level at index 9; split gives one
        // digit per string.
        String[][] codes = {{"1", "1", "1"}, Integer.toHexString(s.levelCodes[9] & 0xfff).split("")};
        for (String[] code : codes) {
            System.arraycopy(code, 0, s.codeDigits, 0, 3);
            // Reset so each code's refusal is seen anew.
            s.codeError = false;
            press(SOFT_R, "the wrong-code message", () -> s.codeError);
            assertEquals(1, s.menuId);
            assertEquals(2, s.currentScreen);
        }
    }

    @Test
    public void aTimedLevelRunsOut() {
        level();
        // Forcing a timer of half a second onto level 1 makes it run out.
        s.timedLevel = true;
        s.timerEnd = System.currentTimeMillis() + 500;
        until("time is up", () -> s.currentScreen == 11);
        press(FIRE, "the next level", () -> s.currentScreen == 7 && s.levelIndex == 1);
    }

    @Test
    public void invincibilityFreezesEnemies() {
        level(1);
        until("the patroller walks", () -> s.cellEntities[0][1] != 5);
        // Lays pickup 5 in the cell right of the player.
        s.cellContent[cell(s.playerX / 18 + 1, s.playerY / 18)] = 5;
        hold(RIGHT, "the shield", () -> s.invincible);
        int x = s.cellEntities[0][2];
        Emulator.sleep(1000);
        // The patroller's x has not moved after a second.
        assertEquals(x, s.cellEntities[0][2]);
    }

    @Test
    public void enemiesFallIntoHolesTheChaserIsBuriedThePatrollerClimbsOut() {
        level(4);
        int[][] enemies = {s.cellEntities[0], s.cellEntities[1]};
        for (int[] enemy : enemies) {
            s.entityCount = 0;
            s.playerX = 19 * 18;
            s.playerY = 16 * 18;
            until("standing", () -> !s.falling && s.playState == 0);
            int hole = digLeft(17);
            // Each enemy in turn becomes the only entity, placed three cells left of the hole on
            // the row above it.
            enemy[2] = hole % 21 * 18 - 3 * 18;
            enemy[3] = 16 * 18;
            s.cellEntities[0] = enemy;
            s.entityCount = 1;
            Emulator.waitFor("trapped in it", () -> enemy[1] == 4 && enemy[3] == 17 * 18, 8000);
            // The high byte 0xff00 of the hole's flags marks something trapped in it.
            assertEquals("the trapped mark", 0xff00, s.cellFlags[hole] & 0xff00);
            if (enemy[0] == 0) {
                s.tileTimes[hole] -= 10000;
                until("buried", () -> enemy[1] == 10);
                // The buried chaser's respawn is hurried the same way, and it must come back at
                // its start, fields 7 and 8.
                s.entityTimes[0] -= 10000;
                until("back at its start", () -> enemy[1] != 10 && enemy[2] == enemy[7] && enemy[3] == enemy[8]);
                assertEquals("no mark left in the filled hole", 0, s.cellFlags[hole] & 0xff00);
            } else {
                // Five seconds back is enough for the patroller to climb out.
                s.entityTimes[0] -= 5000;
                until("out of the hole", () -> enemy[3] == 16 * 18 && enemy[1] != 4);
            }
        }
    }
}
