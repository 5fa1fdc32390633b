/*
 * Draws single cells of a board 21 cells wide, reads level data from a bundled resource, and
 * resets per-level state. drawCell picks a sprite from the cell code's type and state nibbles, or
 * uses a checkerboard with an overlay from cellKinds, then adds an item sprite from cellContent.
 * All per-cell arrays are indexed row by row, 21 cells to a row. The read helpers loop over
 * DataInputStream.read until a buffer is full, and loadLevelCodes uses them to build a 100-entry
 * table. resetGame writes into the cell and entity arrays without checks, so those arrays must be
 * allocated before it runs.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long timestamp;
    public StringBuffer textBuffer = null;
    public Graphics screenGraphics;
    public int mode = 0;
    public GameController controller;
    public int panelOffset = 0;
    public int cursorX;
    public int cursorY;
    public int anchorX;
    public int anchorY;
    /**
     * resetGame restores this -5000 pair as the starting value.
     */
    public int pointerX = -5000;
    public int pointerY = -5000;
    /**
     * Indexed by column parity, then row parity; for example idx 22 is column 1, row 1, so it uses
     * [1][1].
     */
    public int[][] cellSprites = {{262149, 262151}, {262150, 262152}};
    public int[] overlaySprites = {393216, 327680, 393217, 393218, 393219, 327681, 327682, 393220, 393221, 393222, 393223, 327683,
            327684, 327685, 393224, 327686, 327687, 393225, 327688, 327689, 327690, 327691, 327692, 327693, 327694,
            393226, 327695, 327696};
    public int energy = 16;
    public int facing = 0;
    public int cameraSpeed = 10;
    public int cameraSpeedTarget = 10;
    public boolean isPaused = false;
    public boolean exploded = false;
    public boolean flashOn = false;
    public boolean active = false;
    public int[] cellTypeSprites = {-2, 196623, 43, 45, 196621, 196622, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public int[] itemSprites = {0, 196627, 196628, 196629, 196624, 196625, 196626, 196623};
    public int animFrame = 0;
    public int entityCount = 0;
    public byte[] cellIndices = null;
    public short[] cellFlags = null;
    public byte[] cellKinds = null;
    public long[] tileTimes = null;
    public byte[] cellContent;
    public short[] codes;
    public int[][] cellEntities;
    public long[] entityTimes;
    public int counter = 0;
    public int boxesPushed = 0;
    public long deadline;

    public void drawCell(Graphics g, int px, int py, int code, int idx) {

        try {
            // low nibble is the cell type, the next nibble its state
            int cellType = code & 15;
            int cellState = (code >> 4) & 15;
            if (cellType < 0 || cellType >= cellTypeSprites.length) {
                return;
            }
            // Sprites are drawn centred at px+9, py+9, and this clip keeps them inside the 18x18
            // cell; the clip is widened again after drawing.
            setClipRect(px, py, 18, 18);
            if (cellTypeSprites[cellType] >= 0) {
                // A state nibble other than 15 always draws the fixed sprite on the else branch,
                // whatever the type.
                if (cellState == 15 &&
                        (cellType == 3 || cellType == 2)) {
                    // types 2 and 3 take their sprite from the level's tile index
                    drawTile(px + 9, py + 9, levelSprites[cellIndices[idx]],
                            g, screenGraphics);
                } else if (cellState == 15) {
                    drawTile(px + 9, py + 9, cellTypeSprites[cellType],
                            g, screenGraphics);
                } else {
                    drawTile(px + 9, py + 9, 262148,
                            g, screenGraphics);
                }
            } else {
                // checkerboard background chosen by column and row parity
                drawTile(px + 9, py + 9,
                        cellSprites[(idx % 21) % 2][(idx / 21) % 2], g, screenGraphics);
                // Kind 0 adds no overlay; kinds 1 to 28 map to overlaySprites[kind-1], which has
                // exactly 28 entries; larger kinds draw nothing.
                switch (cellKinds[idx]) {
                    case 0:
                        break;
                    default:
                        if (cellKinds[idx] <= 28) {
                            drawTile(px + 9, py + 9,
                                    overlaySprites[cellKinds[idx] - 1], g, screenGraphics);
                        }
                }
            }

            // Items are drawn only while the low nibble of the cell flags is zero, and resetGame
            // leaves that nibble unchanged.
            if (cellContent[idx] > 0 && (cellFlags[idx] & 15) == 0) {
                drawTile(px + 9, py + 9,
                        itemSprites[cellContent[idx]], g, screenGraphics);
            }

        } catch (Exception e) {
        }
        // Runs even when drawing threw, because the catch swallows the exception, so the next cell
        // starts from the full clip of 208 wide by 208 minus panelOffset high.
        setClipRect(0, 0, 208, 208 - panelOffset);
    }
    // skip the given number of bytes
    public void readBlock(DataInputStream game_dis, int qty) throws IOException {
        // The bytes are only consumed to move the stream forward, and the buffer is then
        // discarded.
        byte[] arg = new byte[qty];
        readFully(game_dis, arg);
        arg = null;
    }
    // keep reading until the buffer is full or the stream ends
    public void readFully(DataInputStream game_dis, byte[] arg) throws IOException {
        int filledSomething = 0;
        int filledSoFar = 0;

        do {
            // read may return fewer bytes than requested, so the offset advances by each count
            // until the buffer is full or -1 signals the end of the stream.
            filledSomething = game_dis.read(arg, filledSoFar, arg.length - filledSoFar);
            filledSoFar += filledSomething;
        } while (filledSomething != -1 && filledSoFar < arg.length);

    }
    public byte readByte(DataInputStream game_dis) throws Exception {
        byte[] arg = new byte[1];
        readFully(game_dis, arg);
        return arg[0];
    }
    // big-endian short
    public short readShort(DataInputStream game_dis) throws Exception {
        byte[] arg = new byte[2];
        readFully(game_dis, arg);
        // Masking the high byte stops sign extension; for example bytes 0x01, 0x02 give 0x0102,
        // which is 258.
        return ((short) (((arg[1]) & (255)) | ((arg[0] << 8) & (65280))));
    }

    /**
     * Reset the level state, the cells and all entities to their starting values.
     */
    public void resetGame() {
        animFrame = 0;

        cameraSpeed = 10;
        cameraSpeedTarget = 10;

        facing = 0;
        energy = 16;

        cursorX = anchorX;
        cursorY = anchorY;

        exploded = false;
        active = false;
        isPaused = false;
        flashOn = false;

        // Sets the deadline 60000 ms, which is one minute, after the reset.
        deadline = System.currentTimeMillis() + 60000L;

        boxesPushed = 0;

        // reset all 19 x 21 cells
        int idx = 0;
        // The loop counters run downwards but idx runs upwards, so each index from 0 to 398 (19
        // times 21) is visited once.
        for (int y = 18; y >= 0; y--) {
            for (int x = 20; x >= 0; x--) {
                // set the high nibble of the flags
                cellFlags[idx] = (short) (cellFlags[idx] | 240);
                tileTimes[idx] = -1;
                idx++;
            }
        }
        // reset all entities to their start positions
        for (int i = (entityCount - 1); i >= 0; i--) {
            cellEntities[i][1] = 5;
            // Slots 7 and 8 hold the entity's starting values, which are copied back into slots 2
            // and 3.
            cellEntities[i][2] = cellEntities[i][7];
            cellEntities[i][3] = cellEntities[i][8];
            cellEntities[i][6] = 0;
            cellEntities[i][4] = 0;
            cellEntities[i][11] = -1;
            cellEntities[i][12] = 3;
            entityTimes[i] = System.currentTimeMillis();
        }
        pointerX = -5000;
        pointerY = -5000;

    }
    /**
     * load in the level code data file, two byte big-endian values
     */
    public void loadLevelCodes() {
        try {
            DataInputStream game_dis = new DataInputStream(this.getClass().getResourceAsStream("/co.dat"));
            // Entry 0 is fixed, and entries 1 to 99 come from 198 bytes of the file. If an
            // exception is swallowed, the entries not yet read stay 0.
            codes = new short[100];
            codes[0] = (short) 0x0FFF;
            for (int i = 1; i < 100; i++) {
                codes[i] = readShort(game_dis);
            }
            game_dis.close();
        } catch (Exception e) {
        }
    }
}
