/*
 * Plays the game end to end through the emulator, one fresh MIDlet per job, by pressing keys and
 * by reading or setting fields of GameCanvas directly. Each job reaches its starting screen
 * through the shared Phone helpers (menu, level, lastLevel), which stop any earlier MIDlet first.
 * It then waits on screen, menu and play-state fields with timeouts rather than fixed sleeps.
 * Fields are written from the test thread while the game's frame thread runs, so each setup that
 * moves the player or changes a counter is followed by a wait on the state it should cause.
 */
package sytaren;

import static org.junit.Assert.assertEquals;
import static sytaren.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

import host.Emulator;

/** The jobs of the game the README describes, played through sytaren.GameMidlet and its canvas. */
public class JobsTest {

    /**
     * Ends the MIDlet the last job left running, so its frame thread does not outlive the class.
     */
    @AfterClass
    public static void end() {
        stop();
    }

    @Test
    public void job01StartLoadsThenIntroBarThenTitleWithJingleThenMenu() {
        // Starts its own MIDlet instead of calling title(), because title() would wait past the
        // loading and intro states this job checks.
        stop();
        midlet = (GameMidlet) Emulator.start("sytaren.GameMidlet");
        c = midlet.canvas;
        until("loaded", () -> c.loadMask == 7);
        // The bar is caught while its progress lies strictly between 10 and 100, which shows it
        // advances rather than jumping straight to the title.
        until("the intro bar", () -> c.screenState == 0 && c.introProgress > 10 && c.introProgress < 100);
        until("the title after the bar", () -> c.screenId == 1 && c.screenState == 1 && c.introProgress > 100);
        until("the jingle", () -> c.currentSound == 0);
        // No key is pressed here, so the menu must appear by itself within 8 s; menuIndex 0 means
        // the first item, New game, is marked.
        Emulator.waitFor("the main menu on its own", Phone::atMenu, 8000);
        assertEquals(0, c.menuIndex);
    }

    @Test
    public void job02MenuItemsAndExit() {
        menu();
        String items = "";
        // Each item's text gets a trailing comma, so six items give six commas, one of them after
        // Exit.
        for (int id : c.menuItems[0]) {
            items += c.getString(id) + ",";
        }
        assertEquals("New game,Enter code,Help,Options,About,Exit,", items);
        // From index 0, UP goes round to the last item, index 5.
        key(UP);
        assertEquals("up wraps to Exit", 5, c.menuIndex);
        key(FIRE);
        // FIRE on Exit sets midlet.state to 0, the same value stop() writes to end a MIDlet.
        until("the MIDlet ends", () -> midlet.state == 0);
    }

    @Test
    public void job03CoinsEndTheLevelAndTheNextStartsWithItsCode() {
        level(0);
        // Walking right is held until fewer than seven coins are left and the score has risen.
        hold(RIGHT, "the first coins", () -> c.coinsLeft < 7 && c.score > 0);
        until("standing", Phone::still);
        // Puts the player on column 8, row 17 of the 18-pixel tiles, pixel (144, 306), so UP
        // climbs to row 13 at y 234.
        c.playerX = 8 * 18;
        c.playerY = 17 * 18;
        hold(UP, "up the ladder", () -> c.playerY == 13 * 18 && still());
        // With one coin left the next pickup finishes the level and shows screen 8, by which point
        // the saved code must already be the next level's.
        c.coinsLeft = 1;
        hold(LEFT, "the last coin", () -> c.screenId == 8);
        assertEquals(c.levelCodes[1], c.savedCode);
        press(SOFT_R, "the next level", () -> c.screenId == 3 && c.levelNumber == 1);
        assertEquals(6, c.coinsLeft);
    }

    @Test
    public void job04CaughtWithoutLivesIsGameOverThenRetry() {
        level(1);
        // With one life left, being caught leads to game over rather than to a restart of the
        // level.
        c.lives = 1;
        hold(RIGHT, "walking into the patroller", () -> c.playState == 6);
        // Timed from the moment play state 6 is seen; at least 500 ms must pass before the
        // lost-life screen.
        long caught = System.currentTimeMillis();
        until("the lost life", () -> c.screenId == 6);
        check("three blinks of 120 ms frames first", System.currentTimeMillis() - caught >= 500);
        assertEquals(0, c.lives);
        // Retry restarts the same level, index 1, with lives and score reset as asserted below.
        press(SOFT_R, "Retry", () -> c.screenId == 3);
        Emulator.waitFor("play", () -> c.playState == 0, 10000);
        assertEquals(1, c.levelNumber);
        assertEquals(5, c.lives);
        assertEquals(0, c.score);
    }

    @Test
    public void job05PickupsScoreRevealFreezeAndLife() {
        level(1);
        // The pixel y divided by the tile size gives the player's row; cell() indexes rows 21
        // cells wide, e.g. column 4 of row 5 is 4 + 5 * 21 = 109.
        int row = c.playerY / 18;
        // Plants pickup kinds 4, 5 and 6 at columns 1, 2 and 4 of the player's row before walking
        // over them.
        c.pickupData[cell(1, row)] = 4;
        c.pickupData[cell(2, row)] = 5;
        c.pickupData[cell(4, row)] = 6;
        hold(RIGHT, "over the pickups", () -> c.playerX == 4 * 18);
        check("the score item at column 3, less a point a step", c.score > 70 && c.score <= 75);
        check("hidden items shown", c.bonusActive);
        check("invincible", c.invincible);
        assertEquals(6, c.lives);
        // Index 2 of an object row is its x; it must stay the same over 600 ms while the freeze
        // lasts.
        int x = c.objects[0][2];
        Emulator.sleep(600);
        assertEquals("the patroller frozen", x, c.objects[0][2]);
    }

    @Test
    public void job06MultiTapCodeStartsItsLevel() {
        menu();
        select(1);
        until("the code page", () -> c.menuId == 1);
        // 51, 56 and 50 are the MIDP key codes of keys 3, 8 and 2; the taps are two, four and
        // three presses of those keys.
        for (int tap : new int[] {51, 51, 56, 56, 56, 56, 50, 50, 50}) { // E 8 C, the code of level 2
            key(tap);
        }
        assertEquals("E8C", c.codeChars[0] + c.codeChars[1] + c.codeChars[2]);
        // SOFT_R submits the three characters; a valid code shows the level dialog, screen 7, here
        // for level index 1.
        key(SOFT_R);
        until("level 2", () -> c.screenId == 7 && c.levelNumber == 1);
    }

    @Test
    public void job07OptionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        menu();
        select(3);
        until("the options", () -> c.menuId == 3);
        // LEFT, DOWN, RIGHT on the options page leave sound and indicators off and the minimap on,
        // as checked after leaving the page.
        key(LEFT);
        key(DOWN);
        key(RIGHT);
        // The score 0x1234 (4660) makes its bytes easy to find: bytes 4 and 5 of the record are 52
        // (0x34) and 18 (0x12), low byte first.
        c.score = 0x1234;
        c.savedCode = c.levelCodes[5];
        press(SOFT_R, "the main menu", Phone::atMenu);
        check("sound and arrows off", !c.soundEnabled && !c.indicatorsEnabled && c.miniMapEnabled);
        byte[] saved = savedRecord();
        assertEquals("[0, 1, 0, 1, 52, 18]", java.util.Arrays.toString(java.util.Arrays.copyOf(saved, 6)));
        // menu() starts a new MIDlet with empty record stores, so the record saved above is
        // written back by hand before loadSettings() reads it.
        menu(); // the headless host keeps its record stores in memory, one set per start
        RecordStore rs = RecordStore.openRecordStore("Sytaren_v02", true);
        rs.addRecord(saved, 0, saved.length);
        rs.closeRecordStore();
        c.loadSettings();
        check("read back", !c.soundEnabled && !c.indicatorsEnabled && c.miniMapEnabled);
        assertEquals(0x1234, c.score);
        select(1);
        until("the code page", () -> c.menuId == 1);
        // The code page shows the saved code as lowercase hex of its low 12 bits.
        assertEquals(Integer.toHexString(c.levelCodes[5] & 0xfff), c.codeChars[0] + c.codeChars[1] + c.codeChars[2]);
        menu();
        // 0xa3 has only two hex digits, so the page must pad it to three with a leading zero.
        c.savedCode = 0xa3;
        select(1);
        until("a code below 0x100 on the code page", () -> c.menuId == 1);
        assertEquals("0a3", c.codeChars[0] + c.codeChars[1] + c.codeChars[2]);
    }

    @Test
    public void job08HelpAndAboutScroll() {
        menu();
        select(2);
        // Waits until the help has more lines than fit on screen, so there is a next page.
        until("the help", () -> c.menuId == 2 && c.lineCount > c.visibleCount);
        press(SOFT_R, "the next page", () -> c.firstVisible > 0);
        press(SOFT_L, "back up", () -> c.firstVisible == 0);
        // Repeated SOFT_R pages on to the end and then leaves for the menu.
        press(SOFT_R, "to the end and out", Phone::atMenu);
        select(4);
        until("the about", () -> c.menuId == 4 && c.lineCount > 0);
        press(SOFT_R, "out", Phone::atMenu);
        // Wrapped at these sizes the text gives three lines, the long word alone on the middle one
        // with its trailing space kept.
        c.wrapLines(new StringBuffer("Go Supercalifragilisticexpialidocious now"), 60, 100, c.smallFont);
        assertEquals(3, c.lineCount);
        assertEquals("a word wider than the line stands alone", "Supercalifragilisticexpialidocious ", c.lines[1]);
    }

    @Test
    public void job09PauseMenuAndComingBackFromHiding() {
        level(1);
        // SOFT_L opens the pause menu during play; its item 1 shows the help, from which SOFT_L
        // returns to the pause menu.
        press(SOFT_L, "the pause menu", () -> c.pauseMenu == 1);
        select(1);
        until("the help", () -> c.screenId == 2 && c.menuId == 2);
        press(SOFT_L, "back to the pause menu", () -> c.screenId == 3 && c.pauseMenu == 1);
        select(0);
        until("Continue", () -> c.pauseMenu == 0);
        Display display = Display.getDisplay(midlet);
        // Showing another displayable hides the canvas; making the canvas current again must
        // reload and resume in the pause menu rather than in play.
        display.setCurrent(new Form("away"));
        until("hidden", () -> c.hidden);
        display.setCurrent(c);
        until("reloaded with the pause menu", () -> c.loadMask == 7 && c.pauseMenu == 1);
        // SOFT_R also continues from the pause menu, and pressed again during play reopens it.
        press(SOFT_R, "Continue by the other soft key", () -> c.pauseMenu == 0);
        press(SOFT_R, "the pause menu", () -> c.pauseMenu == 1);
        select(3);
        until("the main menu", Phone::atMenu);
    }

    @Test
    public void job10TimedLevelGivesATimeBonus() throws Exception {
        level(8);
        // Clearing the coins of level index 8 finishes it; the next level is timed, so screen 9
        // appears instead of the level dialog.
        c.coinsLeft = 0;
        until("the timed-level notice", () -> c.screenId == 9);
        byte[] saved = savedRecord();
        // Bytes 6 and 7 of the record hold the next code's low 16 bits, low byte first: saved[6] |
        // saved[7] << 8.
        assertEquals("the code after the timed level, saved", c.levelCodes[10] & 0xffff, saved[6] & 0xff | (saved[7] & 0xff) << 8);
        press(SOFT_R, "the timed level", () -> c.screenId == 3 && c.levelNumber == 9);
        Emulator.waitFor("play", () -> c.playState == 0, 10000);
        // timerEnd is a System.currentTimeMillis() deadline; just after play starts it must be
        // more than 50 s and at most 60 s away.
        long left = c.timerEnd - System.currentTimeMillis();
        check("a minute on the clock", c.timedLevel && left > 50000 && left <= 60000);
        int score = c.score;
        c.coinsLeft = 0;
        until("the time bonus", () -> c.screenId == 12);
        // At 100 points a second, a bonus of at least 5000 means at least 50 seconds were left,
        // and the whole bonus is added to the score.
        check("100 a second left", c.timeBonus >= 5000 && c.score == score + c.timeBonus);
        press(SOFT_R, "level 11", () -> c.screenId == 7 && c.levelNumber == 10);
    }

    @Test
    public void job11GameCompleteAfterTheLastLevel() {
        // Level index 99 is timed, so finishing it pays a time bonus, screen 12, before game
        // complete, screen 10.
        lastLevel();
        c.coinsLeft = 0;
        until("its time bonus", () -> c.screenId == 12);
        press(SOFT_R, "game complete", () -> c.screenId == 10);
        // From game complete, SOFT_R starts over at level index 0 with the score cleared.
        press(SOFT_R, "a new game", () -> c.screenId == 3);
        assertEquals(0, c.levelNumber);
        assertEquals(0, c.score);
    }

    @Test
    public void job12HudMinimapAndEdgeArrows() {
        level(1);
        int[] patroller = c.objects[0];
        // The patroller's x less the camera x exceeds 128, which puts it past the right edge that
        // the arrow check reads.
        check("off screen to the right", patroller[2] - c.camX > 128);
        frames(2);
        check("the HUD", pixel(1, 1) == 0x263163);
        // The minimap area is 42 by 30 pixels from (85, 1); the patroller's colour must appear
        // somewhere in it.
        check("the patroller on the minimap", found(0xfeea62, 85, 1, 42, 30));
        // The arrow is looked for on pixel column 127, over the 18 rows starting at the
        // patroller's y relative to the camera.
        check("an arrow on the right edge", found(0xfa6801, 127, patroller[3] - c.camY, 1, 18));
    }

    /**
     * Opens the store without creating it, so a missing store throws RecordStoreNotFoundException;
     * record IDs start at 1, so this reads the first record added.
     */
    private static byte[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Sytaren_v02", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        return saved;
    }

    /**
     * Reads one pixel from the emulator's display image; the mask drops the alpha byte so values
     * compare as 0xRRGGBB.
     */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Scans the w by h rectangle row by row: i % w is the column and i / w the row, so with w =
     * 42, i = 43 is (x + 1, y + 1); it returns at the first match.
     */
    private static boolean found(int colour, int x, int y, int w, int h) {
        for (int i = 0; i < w * h; i++) {
            if (pixel(x + i % w, y + i / w) == colour) {
                return true;
            }
        }
        return false;
    }
}
