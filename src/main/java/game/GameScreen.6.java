/*
 * Runs one frame of a tile game on a grid of 21 columns by 19 rows, each cell 18 pixels, seen
 * through a 208-pixel view. updateGame shifts timers after a pause and eases the camera toward the
 * player. It then draws the map, hidden items, crumbling cells, the HUD and edge arrows, and
 * applies pickups and timed effects. The public fields hold the shared state: collisionMap,
 * levelLayout, parentCell and mapLayout are flat arrays indexed col + row * 21, and drawArrows
 * reads entity rows from spawnQueue. setScreen and updateGame decide through currentScreen,
 * messageType, blockOut and messageActive which dialog shows, and checkCode and setPosition build
 * and test a three-digit hex level code.
 */
package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long baseTime;
    public long savedTime = 0L;
    public boolean started = false;
    public StringBuffer messageBuffer = null;
    public Graphics graphics;
    public Graphics graphics2;
    public int tickCount = 0;
    public SoundPlayer soundServer;
    public int freqFactor = 1;
    public static Font font;
    public int selection;
    public int itemIndex;
    public int tickRate;
    public int step;
    public int option;
    /**
     * Pixels taken from the bottom of the 208-pixel view while a message line shows; view height
     * is computed everywhere as 208 - currentOffsetX, and updateGame sets this to 0 or lineHeight
     * + 4.
     */
    public int currentOffsetX = 0;
    public Font largeFont;
    public Graphics backgroundGraphics;
    public int playerX;
    public int playerY;
    public int liveCount = 5;
    public byte messageType = 0;
    public int auxValue;
    /**
     * Camera position that updateGame last used to draw the map; the starting value -5000 lies
     * outside any camera value.
     */
    public int lastDrawnX = -5000;
    public int lastDrawnY = -5000;
    public int currentScreen = 1;
    /**
     * State code read by updateGame: 16 until the camera first reaches its target, then 5; 8 once
     * goodCount and stateCounter are both zero; 15 while a returning cell waits for the player to
     * leave it; 6 ends the frame before pickups.
     */
    public int cellTimer = 16;
    public int horizontalOffset = 0;
    public int secondsPassed = 0;
    public int touchOffset = 0;
    public int mapIndextest = 0;
    public int listIndex = 0;
    public int levelIndex = 0;
    public int colorIndex = 0;
    /**
     * Pixels the camera x moves per frame toward realValue; 10 during the opening pan, 7 after it.
     */
    public int yCamera = 10;
    public int yCameraSaved = 10;
    public boolean blinkActive = false;
    public boolean revealActive = false;
    public boolean winnerID = false;
    public boolean revealHidden = false;
    public boolean blockIndex = false;
    public long blinkTimer = 0L;
    public long gameStartTime = 0L;
    public long startTime = 0L;
    /**
     * Tile ids indexed by a levelLayout value from 1 to 7; every reader here skips cells whose
     * value is 0, so entry 0 is never drawn.
     */
    public int[] spawnItemsById = {0, 196627, 196628, 196629, 196624, 196625, 196626, 196623};
    public int stateCounter = 0;
    /**
     * Current camera x in pixels; it starts at 170, the rightmost position (21 * 18 - 208), and
     * eases toward realValue.
     */
    public int moveCountdown = 170;
    /**
     * Current camera y in pixels, copied from targetYSaved each frame.
     */
    public int mysteryCountdown = 0;
    public int frameIndex = 0;
    /**
     * Per-cell flags: the low nibble must be nonzero for a hidden item to be drawn, and bits 4 to
     * 7 hold a stage where 15 is whole, 0 is gone and other values are mid-animation.
     */
    public short[] collisionMap = null;
    /**
     * Compared against 1 or 2 by hasOpenNeighbor; set to 0 when a cell's stage returns to 15.
     */
    public byte[] parentCell = null;
    /**
     * Per-cell timestamps in milliseconds, with 0 meaning no timer; a gone cell starts coming back
     * 10 s after its stamp, and the pause shift moves every entry forward.
     */
    public long[] mapLayout = null;
    /**
     * Item id per cell, 0 for none; updateGame clears a cell's id once the player collects it.
     */
    public byte[] levelLayout;
    public short[] levelTags;
    public boolean isDead = false;
    public long startTime2 = 0L;
    public long lastIncrementTime = 0L;
    /**
     * Entity rows, valid from 0 to frameIndex - 1: column 1 is a type code (10 is skipped by
     * drawArrows, 6 is left out of the pause shift), and columns 2 and 3 are pixel x and y.
     */
    public int[][] spawnQueue;
    /**
     * Per-entity timestamps matching the spawnQueue rows; entries of 0 are left at 0 by the pause
     * shift.
     */
    public long[] gameEntities3;
    public Image mmapGfx;
    public Image GOODHARD;
    public Graphics archive;
    public int cellNeighborLeft;
    public int cellNeighborRight;
    public int cellNeighborTop;
    public int cellNeighborMiddle;
    public int cellNeighborBottom;
    public int goodCount = 0;
    public long startTime3;
    public int realValue = 0;
    public int targetYSaved = 0;
    public int crumblingCount = 0;
    public boolean firstRun = true;
    public boolean isWaitingInput = false;
    public boolean messageActive = false;
    public boolean blockOut = false;
    public boolean waitChanged = false;
    public int blinkCount = 0;
    public int timeBonus = 0;
    public String[] codeDigits;
    public int codeIndex = 0;
    public int currentKey = -1;
    public boolean keyPressed = false;
    public int saveKey = -1;
    public int gotKey = -1;
    public long lokedValue;
    public boolean lokedNumber = false;
    public boolean deactiviteChanges = false;
    public boolean lokedValue2 = false;
    public boolean enableTimer = false;
    public long gameOvertimer;
    public int activeTileSet = 0;
    public int cursor = 0;
    public int lineHeight = 0;
    public int largeFontHeight = 0;
    public boolean updatePending = true;
    public boolean soundEnabled = true;
    public boolean vibrateEnabled = true;
    public boolean arrowsEnabled = true;
    public boolean minimapEnabled = true;
    public int roundNumber = 0;
    public boolean messageRefresh = false;
    public boolean waitingForInput = false;

    /**
     * Draws the minimap backdrop, a 2-pixel dot for each entity and for the player, and strips at
     * the view edge toward entities just out of view; the entity dots and strips are hidden while
     * blinkActive is set.
     */
    public void drawArrows(Graphics gc) {
        if (minimapEnabled) {
            gc.drawImage(mmapGfx, 164, 0, 0);
        }

        // Draw enemy info
        for (int i = (this.frameIndex - 1); i >= 0; --i) {
            if (spawnQueue[i][1] != 10) {
                if (minimapEnabled) {
                    if (!blinkActive) {
                        // Minimap cells
                        gc.setColor(16706146);
                        // Adds half a cell before dividing so the minimap x rounds to the nearest
                        // cell: x = 100 gives 109 / 18 = 6, placing the dot at 165 + 12 = 177;
                        // rows 0 to 2 are left off, hence the - 3.
                        gc.fillRect(165 + 2 * ((spawnQueue[i][2] + 9) / 18), 1 + 2 * (spawnQueue[i][3] / 18 - 3), 2, 2);
                    }
                }

                if (arrowsEnabled) {
                    if (!blinkActive) {
                        // Offsets from the camera corner. The test below wants the entity out of
                        // view on one axis but inside the 32-pixel band on the other, so entities
                        // off diagonally get no arrow.
                        int dx = spawnQueue[i][2] - this.moveCountdown;
                        int dy = spawnQueue[i][3] - this.mysteryCountdown;
                        // Only enemies just outside the visible area get an edge arrow
                        if ((dx < -32 || dx > 208 || dy < -32 || dy > 208 - this.currentOffsetX)
                                && (dx >= -32 && dx < 208 || dy >= -32 && dy < 208 - this.currentOffsetX)) {
                            gc.setColor(16410625);
                            int onTop = 0;
                            int onLeft = 0;
                            int targetRowEntry;
                            int row;
                            // Distance in whole cells from the view edge, measured against the
                            // targets realValue and targetYSaved rather than the eased camera;
                            // onLeft and onTop record the side.
                            if (spawnQueue[i][2] > this.playerX) {
                                targetRowEntry = spawnQueue[i][2] / 18 - (this.realValue + 208) / 18;
                            } else {
                                targetRowEntry = this.realValue / 18 - spawnQueue[i][2] / 18;
                                onLeft = 1;
                            }

                            if (spawnQueue[i][3] > this.playerY) {
                                row = spawnQueue[i][3] / 18 - (this.targetYSaved + (208 - this.currentOffsetX)) / 18;
                            } else {
                                row = this.targetYSaved / 18 - spawnQueue[i][3] / 18;
                                onTop = 1;
                            }

                            // When the entity is inside the horizontal band, strips stack at the
                            // top or bottom edge, and their number falls with the vertical
                            // distance row: row 0 gives (10 - 0) / 2 - 1 = 4 strips, row 8 gives
                            // one, and row 9 gives none.
                            if (dx >= -32 && dx < 208 && targetRowEntry < 10) {
                                int draw = (10 - row) / 2 - 1;

                                while (draw >= 0) {
                                    if (onTop != 0) {
                                        // Strip draw is 18 - 4 * draw wide, inset 2 * draw and
                                        // placed 3 * draw in from the edge, so strip 0 spans a
                                        // full cell at the edge and later strips narrow inward.
                                        gc.fillRect(spawnQueue[i][2] - this.moveCountdown + 2 * draw, 3 * draw, 18 - 4 * draw, 2);
                                    } else {
                                        gc.fillRect(spawnQueue[i][2] - this.moveCountdown + 2 * draw, 208 - this.currentOffsetX - draw * 3, 18 - 4 * draw, 2);
                                    }

                                    --draw;
                                }
                            } else if (dy >= -32 && dy < 208 - this.currentOffsetX && row < 10) {
                                int draw = (10 - targetRowEntry) / 2 - 1;

                                while (draw >= 0) {
                                    if (onLeft != 0) {
                                        gc.fillRect(3 * draw, spawnQueue[i][3] - this.mysteryCountdown + 2 * draw, 2, 18 - 4 * draw);
                                    } else {
                                        gc.fillRect(208 - 3 * draw, spawnQueue[i][3] - this.mysteryCountdown + 2 * draw, 2, 18 - 4 * draw);
                                    }

                                    --draw;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Minimap player
        if (minimapEnabled) {
            gc.setColor(16777215);
            // The player dot truncates to the cell instead of rounding like the entity dots.
            gc.fillRect(165 + 2 * (this.playerX / 18), 1 + 2 * (this.playerY / 18 - 3), 2, 2);
        }
    }

    /**
     * Tests the cell to the right of (x, y) when identifier is 0 and the cell to its left
     * otherwise; the parentCell value must reach 1 when done is set and 2 when it is not. A
     * neighbour off the grid, or any cell in row 18, gives false.
     */
    public boolean hasOpenNeighbor(int x, int y, int identifier, boolean done) {
        int maxChildren = 0;
        int minValue = done ? 1 : 2;
        if (identifier == 0) {
            if (x < 20 && y < 18 && this.parentCell[x + 1 + y * 21] >= minValue) {
                return true;
            }
        } else if (x > 0 && y < 18 && this.parentCell[x - 1 + y * 21] >= minValue) {
            return true;
        }

        return false;
    }

    /**
     * Converts a pixel point to its cell and caches the collisionMap values of that cell and its
     * four neighbours, with 243 for any neighbour off the grid. cellNeighborLeft reads column x +
     * 1 and cellNeighborRight reads column x - 1. The point must lie inside the grid, because the
     * middle cell is read without a bounds check.
     */
    public void updateCellNeighbors(int x, int y) {
        x /= 18;
        y /= 18;
        this.cellNeighborLeft = 243;

        if (x < 20) {
            this.cellNeighborLeft = this.collisionMap[x + 1 + y * 21];
        }

        this.cellNeighborRight = 243;
        if (x > 0) {
            this.cellNeighborRight = this.collisionMap[x - 1 + y * 21];
        }

        this.cellNeighborMiddle = this.collisionMap[x + y * 21];
        this.cellNeighborTop = 243;
        if (y > 0) {
            this.cellNeighborTop = this.collisionMap[x + (y - 1) * 21];
        }

        this.cellNeighborBottom = 243;
        if (y < 18) {
            this.cellNeighborBottom = this.collisionMap[x + (y + 1) * 21];
        }
    }

    /**
     * The order of steps matters: the pause shift runs before any timer is compared with time, the
     * camera settles before drawing, and the map is drawn before tiles, updateEntities, the HUD
     * and the arrows. A death or cellTimer 6 ends the frame early.
     */
    public void updateGame() {
        // While messageActive is set, or messageType is 1 on screen 3 awaiting input, the bottom
        // lineHeight + 4 pixels are reserved. That smaller view height feeds every camera and
        // drawing calculation below.
        if (this.currentScreen == 3 && this.isWaitingInput || this.messageActive) {
            if (this.messageType != 1 && !this.messageActive) {
                this.currentOffsetX = 0;
            } else {
                this.currentOffsetX = this.lineHeight + 4;
            }
        }

        long time = System.currentTimeMillis();

        // Shift all running timers by the time spent paused
        if (this.waitChanged) {
            this.waitChanged = false;
            // startTime marks when the pause began, so delta is its length; adding delta to every
            // absolute timestamp keeps countdowns, blinks and cell timers from advancing during
            // the pause.
            long delta = time - this.startTime;
            this.gameOvertimer += delta;
            this.lastIncrementTime += delta;
            this.gameStartTime += delta;
            this.startTime2 += delta;
            int index = 0;

            // Walks all 19 * 21 = 399 entries of mapLayout in order; row and col serve only as
            // counters.
            for (int row = 18; row >= 0; --row) {
                for (int col = 20; col >= 0; --col) {
                    this.mapLayout[index] += delta;
                    ++index;
                }
            }

            for (int row = 0; row < this.frameIndex; ++row) {
                if (spawnQueue[row][1] != 6 && this.gameEntities3[row] != 0L) {
                    this.gameEntities3[row] += delta;
                }
            }

            this.startTime = time;
        }

        if (this.currentScreen == 3 && this.messageType == 0) {
            boolean direction = false;
            // The camera holds still until 150 ms after startTime3.
            if (time - this.startTime3 > 150L) {
                direction = true;
            }

            // The target x centres the player in the 208-pixel view (104 is half of it), clamped
            // to 0..170: playerX = 200 with secondsPassed nonzero gives 96.
            this.realValue = Math.min(170, Math.max(0, this.playerX - 104 + (this.secondsPassed == 0 ? 18 : 0)));
            // Moves by yCamera each frame and snaps once within one step: going from 80 toward 96
            // with a step of 10 gives 90, and the next frame snaps to 96.
            if (this.moveCountdown - this.realValue < this.yCamera && this.moveCountdown - this.realValue > -this.yCamera && direction) {
                this.moveCountdown = this.realValue;
            } else if (this.moveCountdown < this.realValue && direction) {
                this.moveCountdown += this.yCamera;
            } else if (this.moveCountdown > this.realValue && direction) {
                this.moveCountdown -= this.yCamera;
            }

            // The vertical target centres playerY in the view height, shifted by mapIndextest or
            // touchOffset in some cellTimer states, and is clamped to 0 up to 342 minus the view
            // height; with no message, playerY = 200 gives 96, under the limit 134.
            if (this.cellTimer == 0 && this.mapIndextest > 0 || this.cellTimer == 1 && this.horizontalOffset == 2 && this.touchOffset != 0) {
                this.targetYSaved = Math.min(342 - (208 - this.currentOffsetX), Math
                        .max(0, this.playerY - (208 - this.currentOffsetX >> 1) + (this.cellTimer == 0 ? this.mapIndextest : this.touchOffset)));
            } else if (this.cellTimer == 1 && this.horizontalOffset == 1 && this.touchOffset != 0) {
                this.targetYSaved = Math.min(342 - (208 - this.currentOffsetX),
                        Math.max(0, this.playerY - (208 - this.currentOffsetX >> 1) - this.touchOffset));
            } else {
                this.targetYSaved = Math.min(342 - (208 - this.currentOffsetX),
                        Math.max(0, this.playerY - (208 - this.currentOffsetX >> 1)));
            }

            // Vertical movement is not eased.
            this.mysteryCountdown = this.targetYSaved;
            // The opening pan ends when the x camera reaches its target, switching to the 7-pixel
            // step and cellTimer 5.
            if (this.cellTimer == 16 && this.moveCountdown == this.realValue && this.mysteryCountdown == this.targetYSaved) {
                this.yCamera = 7;
                this.yCameraSaved = 7;
                this.cellTimer = 5;
                this.stateCounter = 0;
            }
        }

        // Shows the dialog with strings 76 and 78. isWaitingInput lasts past this frame only if
        // waitingForInput was set, and waitingForInput is cleared every frame.
        if (this.messageType == 1) {
            this.showMessageDialog();
            if (this.isWaitingInput) {
                this.setMessages(this.getString(76), this.getString(78));
                this.messageRefresh = false;
            }

            if (!this.waitingForInput) {
                this.isWaitingInput = false;
            }

            this.waitingForInput = false;
        } else if (this.messageActive) {
            if (this.currentScreen == 7) {
                this.showLevelSelect();
            } else if (this.currentScreen == 10) {
                String GameOverMSG;
                // Strings 40 and 41 are chosen by whether blinkCount is below 1.
                if (this.blinkCount < 1) {
                    GameOverMSG = this.getString(40).toString();
                } else {
                    GameOverMSG = this.getString(41).toString();
                }

                if (this.updatePending) {
                    this.showTimedMessageDialog(2, this.getString(36).toString(),
                            this.getString(37).toString() + " @ " + this.getString(39).toString() + this.blinkCount + " " + GameOverMSG, false);
                }
            } else {
                this.showLevelStart();
            }
        } else if (this.currentScreen != 3 && this.currentScreen != 7 && this.currentScreen != 8 && this.currentScreen != 10) {
            if (this.currentScreen == 6) {
                this.enableTimer = false;
                if (this.updatePending) {
                    if (this.liveCount > 0) {
                        this.showTimedMessageDialog(2, null, this.getString(34).toString(), false);
                    } else {
                        String Score;
                        if (this.blinkCount < 1) {
                            Score = this.getString(40).toString();
                        } else {
                            Score = this.getString(41).toString();
                        }

                        this.showTimedMessageDialog(2, this.getString(43).toString(), this.getString(39).toString() + this.blinkCount + " " + Score, false);
                    }
                }
            }
        } else {
            // What remains is play on screens 3, 7, 8 or 10 with no message showing.
            if (this.isWaitingInput) {
                this.messageType = 1;
            }

            // setScreen sets blockOut on entering screen 7, 8 or 10; raising messageActive sends
            // the next frame into the dialog branch, and blockOut lasts one more frame if
            // waitingForInput was set.
            if (this.blockOut) {
                this.messageActive = true;
                if (!this.waitingForInput) {
                    this.blockOut = false;
                }

                this.waitingForInput = false;
                this.setMessages(this.getString(76), this.getString(78));
                this.messageRefresh = false;
                this.currentOffsetX = 0;
            }

            this.renderMapLayout(this.backgroundGraphics, this.moveCountdown, this.targetYSaved, false, 0);
            this.drawBackground(this.moveCountdown, this.mysteryCountdown);
            this.lastDrawnX = this.moveCountdown;
            this.lastDrawnY = this.targetYSaved;
            int bool = 0;
            // Hidden items are drawn over visible cells while a reveal is on or cells are
            // crumbling, and cells with stage 15 only during revealActive. With moveCountdown = 96
            // the columns run 5 to (96 + 226) / 18 = 17, and rows 0 to 2 are never scanned.
            if (this.revealActive || this.crumblingCount > 0) {
                int minChunkX = Math.max(0, this.moveCountdown / 18);
                int maxChunkX = Math.min(20, (this.moveCountdown + 208 + 18) / 18);
                int minChunkY = Math.max(3, this.mysteryCountdown / 18);

                for (int row = Math.min(17, (this.mysteryCountdown + (208 - this.currentOffsetX) + 18) / 18); row >= minChunkY; --row) {
                    int rowOffset = row * 21;

                    for (int col = maxChunkX; col >= minChunkX; --col) {
                        int cell = col + rowOffset;
                        if (this.levelLayout[cell] != 0
                            && (this.collisionMap[cell] & 15) != 0
                            && ((this.collisionMap[cell] & 240) != 240 || this.revealActive)) {
                            // Adding 9 moves the cell corner to its centre.
                            this.drawTile(col * 18 - this.moveCountdown + 9, row * 18 - this.mysteryCountdown + 9, this.spawnItemsById[this.levelLayout[cell]], this.graphics, this.graphics2);
                        }
                    }
                }
            }

            // Screen 8 shows only the map, with no entity or rule updates.
            if (this.currentScreen == 8) {
                return;
            }

            // Fires once when goodCount reaches zero; stateCounter = 5 stops it from firing again
            // until stateCounter is reset.
            if (this.goodCount == 0 && this.stateCounter == 0) {
                this.cellTimer = 8;
                this.stateCounter = 5;
            }

            this.updateEntities();
            this.updateGame3();
            // On death with the timer running, the bonus is 100 for each full second left once
            // more than a second remains: 4500 ms gives 400. The level is then reset and the rest
            // of the frame is skipped.
            if (this.isDead) {
                if (this.vibrateEnabled) {
                    this.vibrate(500, 500L);
                }

                if (this.soundEnabled) {
                    this.soundServer.play(3, 0, this.freqFactor, 1);
                }

                if (this.enableTimer) {
                    this.enableTimer = false;
                    if (this.gameOvertimer - time > 1000L) {
                        this.timeBonus = (int) (100L * ((this.gameOvertimer - time) / 1000L));
                    }

                    this.blinkCount += this.timeBonus;
                }

                this.isDead = false;
                this.resetLevel(true);
                return;
            }

            // Animate crumbling cells and restore cells after their timeout
            if (this.crumblingCount > 0 && (this.cellTimer != 15 || time - this.startTime2 > 1000L)) {
                for (int row = 18; row >= 3; --row) {
                    int index = row * 21;

                    for (int col = 20; col >= 0; --col) {
                        int cell = col + index;
                        // The stage sits in bits 4 to 7 of collisionMap.
                        int stage = this.collisionMap[cell] >> 4 & 15;
                        if (stage != 15 && stage != 0) {
                            int drawX = col * 18 - this.moveCountdown + 9;
                            int drawY = row * 18 - this.mysteryCountdown + 9;
                            int frame;
                            // A cell without a timestamp counts its stage up and one with a
                            // timestamp counts down; the tile drawn is for the stage before the
                            // step. Counting up to 12 makes the cell whole (15), clears parentCell
                            // and ends one crumbling cell, while counting down to 0 leaves it
                            // gone.
                            if (this.mapLayout[cell] == 0L) {
                                frame = stage;
                                stage++;
                            } else {
                                frame = stage;
                                stage = frame - 1;
                            }

                            this.drawTile(drawX, drawY, 196620 - frame, this.graphics, this.graphics2);
                            if (stage == 12) {
                                this.collisionMap[cell] |= 0xf0;
                                this.parentCell[cell] = 0;
                                --this.crumblingCount;
                                this.localSoundEnabled(cell);
                            } else {
                                // 0xff0f clears only bits 4 to 7, keeping the low nibble and the
                                // high byte.
                                this.collisionMap[cell] &= 0xff0f;
                                this.collisionMap[cell] |= stage << 4;
                            }
                        } else if (stage == 0 && time - this.mapLayout[cell] >= 10000L) {
                            if (this.cellTimer != 15 && col == this.playerX / 18 && row == (this.playerY + this.mapIndextest) / 18) {
                                this.cellTimer = 15;
                                this.stateCounter = 0;
                                this.startTime2 = time;
                            } else {
                                this.mapLayout[cell] = 0L;
                                this.collisionMap[cell] &= 0xff0f;
                                this.collisionMap[cell] |= 16;
                            }
                        }
                    }
                }
            }

            this.drawHud(this.graphics);
            this.drawArrows(this.graphics);
            // cellTimer 6 stops after drawing and skips pickups, blink timers and the timeout.
            if (this.cellTimer == 6) {
                return;
            }

            // Pickups are taken only when playerX sits exactly on a cell column; the row comes
            // from playerY / 18 without an alignment test.
            if (this.playerX % 18 == 0 && this.levelLayout[this.playerX / 18 + this.playerY / 18 * 21] != 0) {
                int sound = 2;

                // Items 1 to 3 add points to blinkCount; 4 starts the reveal timer; 5 sets
                // winnerID and restarts gameStartTime; 6 adds a life; 7 adds points and decrements
                // goodCount.
                switch (this.levelLayout[this.playerX / 18 + this.playerY / 18 * 21]) {
                  case 1:
                    this.blinkCount += 50;
                    break;
                  case 2:
                    this.blinkCount += 75;
                    break;
                  case 3:
                    this.blinkCount += 100;
                    break;
                  case 4:
                    sound = 6;
                    this.revealActive = true;
                    this.blinkTimer = time;
                    break;
                  case 5:
                    sound = 6;
                    this.winnerID = true;
                    this.gameStartTime = time;
                    break;
                  case 6:
                    sound = 6;
                    ++this.liveCount;
                    break;
                  case 7:
                    sound = 1;
                    --this.goodCount;
                    this.blinkCount += 50;
                    break;
                  default:
                    break;
                }

                // The cell is cleared before drawMap so the redraw leaves it out, and firstRun
                // makes drawHud rebuild its text with the new score and lives.
                this.levelLayout[this.playerX / 18 + this.playerY / 18 * 21] = 0;
                this.drawMap();
                if (this.soundEnabled) {
                    this.soundServer.play(sound, 0, this.freqFactor, 1);
                }

                this.localSoundEnabled(this.playerX / 18 + this.playerY / 18 * 21);
                this.firstRun = true;
            }

            // After 4 s the reveal flickers every half second between revealActive and
            // revealHidden, and stops at 7 s: at 4200 ms the remainder 200 is under 500, so it is
            // hidden; at 4700 ms it is shown.
            if ((this.revealHidden || this.revealActive) && time - this.blinkTimer > 4000L) {
                if ((time - this.blinkTimer) % 1000L < 500L) {
                    this.revealHidden = true;
                    this.revealActive = false;
                } else {
                    this.revealHidden = false;
                    this.revealActive = true;
                }

                if (time - this.blinkTimer > 7000L) {
                    this.revealActive = false;
                    this.revealHidden = false;
                }
            }

            // Same pattern for winnerID from 10 s to 13 s; blinkActive turns on in the first
            // hidden half-second and stays on until 13 s, hiding the entity dots and arrows.
            if ((this.winnerID || this.blockIndex) && time - this.gameStartTime > 10000L) {
                if ((time - this.gameStartTime) % 1000L < 500L) {
                    this.blockIndex = true;
                    this.winnerID = false;
                    this.blinkActive = true;
                } else {
                    this.blockIndex = false;
                    this.winnerID = true;
                }

                if (time - this.gameStartTime > 13000L) {
                    this.blinkActive = false;
                    this.winnerID = false;
                    this.blockIndex = false;
                }
            }

            // When gameOvertimer is reached, the timer stops and screen 11 shows with string 78
            // alone.
            if (this.enableTimer && this.gameOvertimer - time <= 0L) {
                this.enableTimer = false;
                this.setScreen(11);
                this.setMessages(null, this.getString(78));
                this.messageRefresh = false;
            }
        }
    }


    /**
     * With the timer on, draws a countdown bar; otherwise draws the label and value text through
     * archive only when firstRun is set, and draws GOODHARD every frame.
     */
    public void drawHud(Graphics graphics) {
        int int2;
        if (this.enableTimer) {
            this.drawTile(9, 9, 131076, graphics, this.graphics2);
            graphics.setColor(0);
            graphics.fillRoundRect(20, 5, 140, 8, 4, 4);
            graphics.setColor(49152);
            // Fill width is 138 pixels at 60 s left and shrinks linearly: 30000 ms gives 30000 *
            // 138 / 60000 = 69.
            int int1 = (int) (Math.max(0L, this.gameOvertimer - System.currentTimeMillis()) * 138L / 60000L);
            graphics.fillRoundRect(21, 6, int1, 6, 4, 4);
        } else {
            String int3;
            // Two bands, each largeFontHeight + 1 tall: labels 72, 73 and 74 on top, and the
            // values below, placed under the labels by measuring each label plus a space.
            if (this.firstRun) {
                this.firstRun = false;
                this.archive.setColor(2503011);
                this.archive.fillRect(0, 0, 164, this.largeFontHeight + 1);
                this.archive.setColor(5601194);
                this.archive.fillRect(0, this.largeFontHeight + 1, 164, this.largeFontHeight + 1);
                String X2 = this.getString(72).toString() + " " + this.getString(73).toString() + " " + this.getString(74).toString();
                this.archive.setFont(this.largeFont);
                this.drawText(this.archive, X2, 2, 1, 20, 16777215);
                int2 = 2;
                int3 = this.levelIndex + 1 + "";
                this.drawText(this.archive, int3, int2, 1 + this.largeFontHeight, 20, 16777215);
                int2 += this.largeFont.stringWidth(this.getString(72).toString() + " ");
                this.drawText(this.archive, this.liveCount + "", int2, 1 + this.largeFontHeight, 20, 16777215);
                int2 += this.largeFont.stringWidth(this.getString(73).toString() + " ");
                // The score starts under its label but moves left as needed so its right end stays
                // at or before x = 167.
                int int4 = Math.min(
                        int2,
                        165 - this.largeFont.stringWidth(this.blinkCount + "") + 2);
                this.drawText(this.archive, this.blinkCount + "", int4, 1 + this.largeFontHeight, 20, 16777215);
            }

            graphics.drawImage(this.GOODHARD, 0, 0, 0);
        }
    }


    /**
     * Banner for the next level: it shows the number levelIndex + 2 with string 59 + roundNumber
     * and sets colorIndex to levelIndex + 1.
     */
    public void showLevelStart() {
        if (this.updatePending) {
            this.colorIndex = this.levelIndex + 1;
            this.showTimedMessageDialog(2, this.getString(16).toString() + " " + (this.levelIndex + 2) + " - ", this.getString(59 + this.roundNumber).toString(), true);
        }

    }

    /**
     * Level 0 uses string 17 and the bare number; other levels use string 16 with a dash and set
     * colorIndex to levelIndex.
     */
    public void showLevelSelect() {
        if (this.updatePending) {
            if (this.levelIndex == 0) {
                this.showTimedMessageDialog(2, this.getString(17).toString() + " " + (this.levelIndex + 1), this.getString(59 + this.roundNumber).toString(), false);
            } else {
                Integer.toHexString(this.levelTags[this.levelIndex] & 4095).toUpperCase();
                this.colorIndex = this.levelIndex;
                this.showTimedMessageDialog(2, this.getString(16).toString() + " " + (this.levelIndex + 1) + " - ", this.getString(59 + this.roundNumber).toString(), true);
            }
        }
    }

    public boolean checkCode() {
        int int1 = 0;

        try {
            // The three digit strings are joined and parsed as hex; if parsing fails the value
            // stays 0.
            int1 = Integer.parseInt(this.codeDigits[0] + this.codeDigits[1] + this.codeDigits[2], 16);
        } catch (NumberFormatException numberformatexception) {
        }

        // Compares the low 12 bits with the first 100 levelTags, which must hold that many
        // entries. The first match sets levelIndex, and the result is false when levelIndex + 1 is
        // a multiple of 10 (index 9 gives 10), though levelIndex has still changed.
        for (int i = 0; i < 100; ++i) {
            if ((int1 & 4095) == (this.levelTags[i] & 4095)) {
                this.levelIndex = i;
                return (this.levelIndex + 1) % 10 != 0;
            }
        }

        return false;
    }

    public int getTickDelay() {
        // 34 is the fallback when tickRate is 0.
        return this.tickRate != 0 ? mapKeyCode(this.tickRate) : 34;
    }

    /**
     * Stores one code digit at codeIndex: newNumber when number equals value, otherwise the
     * character newPosition + number, so '0' + 3 gives '3'. It stamps lokedValue with the time and
     * raises the lock flags, and clearKeys runs before saveKey copies gotKey.
     */
    public void setPosition(char newPosition, int number, char newNumber, int value) {
        this.currentKey = number;
        char[] chars = new char[1];
        if (this.currentKey == value) {
            chars[0] = newNumber;
        } else {
            chars[0] = (char) (newPosition + number);
        }

        this.codeDigits[this.codeIndex] = new String(chars);
        this.lokedValue = System.currentTimeMillis();
        this.lokedNumber = true;
        this.keyPressed = false;
        this.clearKeys();
        this.saveKey = this.gotKey;
        this.lokedValue2 = true;
        this.deactiviteChanges = true;
    }

    public void setMinutes(int cursor2) {
        this.cursor = cursor2;
        this.updatePending = true;
    }

    public void setMap(int selected) {
        this.activeTileSet = selected;
        this.updatePending = true;
        // Also clears lokedValue2, which setPosition sets.
        this.lokedValue2 = false;
    }

    /**
     * Leaving screen 7, 8 or 10 drops messageActive, and entering one of them from another screen
     * sets blockOut, which updateGame turns into messageActive. resumeGame runs while
     * currentScreen still reads 3. updatePending makes the new screen rebuild its dialog.
     */
    public void setScreen(int value) {
        if (this.currentScreen == 7 || this.currentScreen == 8 || this.currentScreen == 10) {
            this.messageActive = false;
        } else if (value == 7 || value == 8 || value == 10) {
            this.blockOut = true;
        }

        if (this.currentScreen == 3) {
            this.resumeGame();
        }

        this.currentScreen = value;
        this.updatePending = true;
        this.waitingForInput = false;
        this.clearKeys();
    }
}
