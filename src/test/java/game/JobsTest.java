/*
 * Plays the game's jobs end to end against a real GameMidlet in the headless emulator, each test
 * starting a fresh MIDlet through Play's helpers and steering it by key presses and by writing
 * GameScreen fields directly. State the frame thread changes is polled through until, hold or
 * press, since keys only take effect when a frame runs. Sounds are read from Play's Recorder,
 * which keeps the id of the sound last played. The tests share Play's static midlet and screen, so
 * the class ends by destroying whichever MIDlet the last test left running.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

import host.Emulator;

/** The jobs of the game the README describes, played through GameMidlet and its canvas. */
public class JobsTest {

    @AfterClass
    public static void stop() {
        end();
    }

    @Test
    public void job01StartLoadsThenTitleWithJingleThenMenu() {
        start();
        until("loading done", () -> s.stageFlags == 7);
        until("the intro bar", () -> s.introProgress > 0 && s.introProgress < 100);
        until("the title", () -> s.currentScreen == 1 && s.menuTimeout > 1);
        until("the jingle", () -> lastSound() == 0);
        // No key is pressed here: the title has to give way to the menu by itself, so this wait
        // gets 8 seconds instead of until's 4.
        Emulator.waitFor("the main menu on its own", () -> s.currentScreen == 2 && s.menuId == 0, 8000);
        assertEquals(0, s.menuIndex);
    }

    @Test
    public void job02MenuWalksItsItemsAndExitEnds() {
        menu();
        // The main menu has six items, 0 to 5, and RIGHT steps through them one at a time.
        for (int i = 1; i <= 5; i++) {
            int item = i;
            press(RIGHT, "item " + i, () -> s.menuIndex == item);
        }
        // A sixth RIGHT on Exit leaves the index at 5: RIGHT stops at the end, while DOWN and UP
        // below wrap.
        key(RIGHT);
        assertEquals(5, s.menuIndex);
        press(DOWN, "down wraps to the first item", () -> s.menuIndex == 0);
        press(UP, "up wraps to Exit", () -> s.menuIndex == 5);
        key(FIRE);
        until("the MIDlet ends", () -> midlet.running == 0);
    }

    @Test
    public void job03CoinsEndTheLevelAndTheNextStartsWithItsCode() {
        level();
        // Coordinates are in pixels of an 18-pixel grid, so this is column 8; the player falls
        // onto the ladder there.
        s.playerX = 8 * 18;
        until("on the ladder", () -> !s.falling);
        hold(UP, "up the ladder", () -> s.playerY == 13 * 18 && s.playState == 1);
        // With one coin left the coin at column 6 is the last, so taking it ends the level.
        s.coinsLeft = 1;
        hold(LEFT, "the coin at column 6", () -> s.score >= 50 && s.playerX <= 6 * 18);
        assertEquals(1, lastSound());
        until("the level-end dialog", () -> s.currentScreen == 8 && s.messageActive);
        // The coin's sound 1 is followed by the level-end sound 3, and the next level's code is
        // saved by the time its dialog shows.
        assertEquals(3, lastSound());
        assertEquals(s.levelCodes[1], s.savedCode);
        press(FIRE, "the next level", () -> s.currentScreen != 8);
        until("the next level", () -> s.currentScreen == 3 && s.levelIndex == 1 && s.playState == 0);
        check("its coins", s.coinsLeft > 0);
    }

    @Test
    public void job04CaughtWithoutLivesIsGameOverThenRetry() {
        level(1);
        check("an enemy", s.entityCount > 0);
        // One life makes this catch end the game, and the score of 500 lets the retry be seen
        // resetting it to 0.
        s.livesLeft = 1;
        s.score = 500;
        s.playerX = 8 * 18;
        hold(RIGHT, "walking into the patroller", () -> s.playState == 6);
        long caught = System.currentTimeMillis();
        until("the lost life", () -> s.currentScreen == 6);
        // The lost-life screen only comes after three 120 ms blinks, at least 500 ms after the
        // catch.
        check("three blinks of 120 ms frames first", System.currentTimeMillis() - caught >= 500);
        assertEquals(0, s.livesLeft);
        assertEquals(4, lastSound());
        until("its dialog", () -> s.messageActive || !s.menuDirty);
        press(SOFT_R, "Retry", () -> s.currentScreen == 3);
        assertEquals(1, s.levelIndex);
        assertEquals(5, s.livesLeft);
        assertEquals(0, s.score);
    }

    @Test
    public void job05PickupsScoreRevealFreezeAndLife() {
        level();
        int row = s.playerY / 18;
        // Four pickups are laid on the player's row at columns 2, 3, 5 and 6, all collected by
        // walking right to column 6.
        s.cellContent[cell(2, row)] = 1;
        s.cellContent[cell(3, row)] = 4;
        s.cellContent[cell(5, row)] = 5;
        s.cellContent[cell(6, row)] = 6;
        hold(RIGHT, "walking over the pickups", () -> s.playerX >= 6 * 18);
        check("the score item and the coin counted", s.score > 90);
        check("hidden items shown", s.bonusActive);
        check("enemies frozen", s.invincible);
        // One life above the starting five.
        assertEquals(6, s.livesLeft);
        assertEquals(6, lastSound());
    }

    @Test
    public void job06MultiTapCodeStartsItsLevelAndAWrongOneIsRefused() {
        menu();
        press(RIGHT, "Enter code", () -> s.menuIndex == 1);
        press(FIRE, "the code page", () -> s.menuId == 1);
        // Codes are '0' plus the digit: two taps on 3 give its second letter E, four on 8 pass T,
        // U and V to reach 8, three on 2 give C.
        int[] taps = {51, 51, 56, 56, 56, 56, 50, 50, 50}; // E 8 C, the code of level 2
        for (int tap : taps) {
            key(tap);
        }
        assertEquals("E8C", s.codeDigits[0] + s.codeDigits[1] + s.codeDigits[2]);
        // SOFT_R submits the code, and level index 1 opens with its dialog on screen 7.
        key(SOFT_R);
        until("level 2", () -> s.currentScreen == 7 && s.levelIndex == 1);
    }

    @Test
    public void job07OptionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        menu();
        press(RIGHT, "Options", () -> s.menuIndex == 3);
        press(FIRE, "the options", () -> s.menuId == 3);
        press(DOWN, "vibration", () -> s.menuIndex == 3);
        press(RIGHT, "vibration off", () -> s.menuItems[3][3] == 52);
        press(DOWN, "sound", () -> s.menuIndex == 0);
        press(LEFT, "sound off", () -> s.menuItems[3][0] == 46);
        // Set just before leaving the options, so the record written on the way back to the main
        // menu holds them.
        s.score = 0x1234;
        s.savedCode = s.levelCodes[5];
        press(SOFT_R, "the main menu", () -> s.menuId == 0);
        byte[] saved = savedRecord();
        assertEquals(50, saved.length);
        assertEquals("[0, 0, 1, 1, 52, 18]", java.util.Arrays.toString(java.util.Arrays.copyOf(saved, 6)));
        menu(); // the headless host keeps its record stores in memory, one set per start
        RecordStore rs = RecordStore.openRecordStore("Sytaren_v02", true);
        // The fresh MIDlet's store is empty, so the bytes saved by the first one are added back by
        // hand as record 1.
        rs.addRecord(saved, 0, saved.length);
        rs.closeRecordStore();
        // Called directly because the new MIDlet read its settings before the record existed.
        s.loadSettings();
        check("sound and vibration read back off", !s.soundEnabled && !s.vibrationOn && s.arrowsOn && s.minimapOn);
        assertEquals(52, s.menuItems[3][3]);
        assertEquals(0x1234, s.score);
        assertEquals(s.levelCodes[5], s.savedCode);
        press(RIGHT, "Enter code", () -> s.menuIndex == 1);
        press(FIRE, "the code page", () -> s.menuId == 1);
        // The code page opens on the saved code, written as three hex digits.
        assertEquals(Integer.toHexString(s.levelCodes[5] & 0xfff), s.codeDigits[0] + s.codeDigits[1] + s.codeDigits[2]);
        menu();
        s.savedCode = 0xa3;
        press(RIGHT, "Enter code", () -> s.menuIndex == 1);
        press(FIRE, "a code below 0x100 on the code page", () -> s.menuId == 1);
        // A code below 0x100 gets a leading zero: 0xa3 shows as 0, a, 3.
        assertEquals("0a3", s.codeDigits[0] + s.codeDigits[1] + s.codeDigits[2]);
    }

    @Test
    public void job08HelpAndAboutScroll() {
        menu();
        press(RIGHT, "Help", () -> s.menuIndex == 2);
        press(FIRE, "the help", () -> s.menuId == 2);
        int top = s.scrollY;
        // SOFT_R pages down and SOFT_L back up; on the last page SOFT_R leaves the help.
        press(SOFT_R, "the next page", () -> s.scrollY > top);
        press(SOFT_L, "back up", () -> s.scrollY == top);
        press(SOFT_R, "to the end and out", () -> s.menuId == 0);
        press(RIGHT, "About", () -> s.menuIndex == 4);
        press(FIRE, "the about", () -> s.menuId == 4);
        press(SOFT_R, "out", () -> s.menuId == 0);
        // The middle word is wider than the line, so it takes a line of its own, trailing space
        // kept, giving three lines.
        s.wrapText(new StringBuffer("Go Supercalifragilisticexpialidocious now"), 60, 100, s.regularFont);
        assertEquals(3, s.lineCount);
        assertEquals("a word wider than the line stands alone", "Supercalifragilisticexpialidocious ", s.lines[1]);
    }

    @Test
    public void job09PauseMenuAndComingBackFromHiding() {
        level();
        press(SOFT_L, "the pause menu", () -> s.pauseMenu == 1);
        press(DOWN, "Help", () -> s.menuIndex == 1);
        // Help from the pause menu opens the main screen's help page; SOFT_R from there returns to
        // the game, which reopens the pause menu.
        press(FIRE, "the help", () -> s.currentScreen == 2 && s.menuId == 2);
        press(SOFT_R, "back in the game", () -> s.currentScreen == 3);
        until("the pause menu again", () -> s.pauseMenu == 1);
        press(FIRE, "Continue", () -> s.pauseMenu == 0);
        hold(RIGHT, "walking", () -> s.playerX > 18);
        Display display = Display.getDisplay(midlet);
        // Showing another Displayable hides the canvas; putting it back makes the game reload and
        // come back on the pause menu instead of resuming play.
        display.setCurrent(new Form("away"));
        until("hidden", () -> !s.isShown());
        display.setCurrent(s);
        until("reloaded with the pause menu", () -> s.stageFlags == 7 && s.pauseMenu == 1);
        assertEquals(3, s.currentScreen);
        press(DOWN, "Options", () -> s.menuIndex == 2);
        press(DOWN, "Main menu", () -> s.menuIndex == 3);
        press(FIRE, "the main menu", () -> s.currentScreen == 2 && s.menuId == 0);
    }

    @Test
    public void job10TimedLevelGivesATimeBonus() throws Exception {
        level(8);
        s.coinsLeft = 0;
        until("the timed-level notice", () -> s.currentScreen == 9 && s.timedLevel);
        // The code saved is level index 10's, not the timed level's.
        assertEquals(s.levelCodes[10], s.savedCode);
        byte[] saved = savedRecord();
        // Bytes 6 and 7 of the record hold the code low byte first.
        assertEquals("the code after the timed level, saved", s.levelCodes[10] & 0xffff, saved[6] & 0xff | (saved[7] & 0xff) << 8);
        press(FIRE, "the timed level", () -> s.currentScreen == 3 && s.levelIndex == 9);
        long left = s.timerEnd - System.currentTimeMillis();
        // The clock starts at one minute; the lower bound leaves time for the steps since the
        // level began.
        check("a minute on the clock", left > 55000 && left <= 60000);
        until("play", () -> s.playState == 0);
        // With the score zeroed, the bonus for the seconds left must reach 5000 on its own.
        s.score = 0;
        s.coinsLeft = 0;
        until("the time bonus", () -> s.currentScreen == 12);
        check("bonus for the seconds left", s.timeBonus >= 5000 && s.score >= 5000);
        press(FIRE, "level 11", () -> s.levelIndex == 10 && s.currentScreen == 7);
    }

    @Test
    public void job11GameCompleteAfterTheLastLevel() {
        lastLevel();
        s.coinsLeft = 0;
        until("its time bonus", () -> s.currentScreen == 12);
        press(FIRE, "game complete", () -> s.currentScreen == 10);
        until("its dialog", () -> s.messageActive);
        press(FIRE, "a new game", () -> s.currentScreen == 3);
        // After the last level, a new game starts again at index 0.
        assertEquals(0, s.levelIndex);
    }

    @Test
    public void job12HudMinimapAndEdgeArrows() {
        level(4);
        s.cellEntities[0][3] = 0;
        // Puts the first entity in row 0, 90 pixels right of the camera's left edge, so its arrow
        // is drawn at the top edge at x 99.
        s.cellEntities[0][2] = s.cameraX + 90;
        until("an arrow at the top edge, over the HUD", () -> pixel(99, 0) == 0xFA6801);
        s.cellEntities[1][3] = 16 * 18;
        s.cellEntities[1][2] = s.cameraX + 90;
        until("the widest bar of an arrow at the bottom edge", () -> pixel(99, 207) == 0xFA6801);
        until("the minimap", () -> pixel(170, 2) == 0x263163);
        s.minimapOn = false;
        s.arrowsOn = false;
        // hudDirty makes the HUD redraw without the minimap and arrows.
        s.hudDirty = true;
        until("no minimap", () -> pixel(170, 2) != 0x263163);
        check("no arrow", pixel(99, 0) != 0xFA6801);
        check("the HUD", pixel(1, 1) == 0x263163);
    }

    private static byte[] savedRecord() throws Exception {
        // Opening with false fails when the game has not yet written its store.
        RecordStore rs = RecordStore.openRecordStore("Sytaren_v02", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        return saved;
    }

    private static int pixel(int x, int y) {
        try {
            // Reads one pixel of the canvas's private offscreen buffer by reflection, without
            // alpha, so the checks see what the game drew.
            java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            int[] rgb = new int[1];
            ((javax.microedition.lcdui.Image) f.get(s)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xffffff;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
