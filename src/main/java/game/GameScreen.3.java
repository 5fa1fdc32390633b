/*
 * Reads one level record from a packed resource, expands it into parallel 19-by-21 cell arrays,
 * and derives drawing and movement data from those cells. loadLevel finds the pack and record and
 * unpacks terrain nibbles into cellFlags. Only when the level differs from the last one built does
 * it pick a tile image for each wall cell into cellIndices and scatter random decorations into
 * cellKinds. It then places content and entities from the record, reads the start position, and
 * rebuilds cellCover along with a graph of points at type-5 cells in entityData, each with four
 * neighbour links. Every neighbour test is preceded by an updateCellNeighbors call, because the
 * tests read the fields left after that call.
 */
package game;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The game's main canvas. This part holds the level loading code and the tile setup that follows it.
public class GameScreen extends GameCanvas implements Runnable {

  public long lastTime;
  public StringBuffer hintText = null;
  public StringBuffer messageText = null;
  public Graphics screenGraphics;
  public int lineCount;
  /**
   * Shared generator for the decoration pass. It must be assigned before a level is first built,
   * and what gets decorated depends on how far the generator has already advanced.
   */
  public Random random;
  public int cursorX;
  public int cursorY;
  /**
   * anchorY and anchorX hold the start position from the last two record bytes, in pixels at 18
   * per cell. anchorX also carries the 54-pixel offset of the three rows above the unpacked area.
   */
  public int anchorY;
  public int anchorX;
  public int boxCount;
  /**
   * Compared with loadedLevel to decide whether tile images, decorations and links must be
   * rebuilt. loadLevel tests this field, not its own parameter.
   */
  public int levelIndex = 0;
  /**
   * This flag and the three below are all cleared at the end of every successful load.
   */
  public boolean exploded = false;
  public boolean isPaused = false;
  public boolean flashOn = false;
  public boolean active = false;
  /**
   * cameraX and cameraY are reset to 170 and 0 on every load.
   */
  public int cameraX = 170;
  public int cameraY = 0;
  /**
   * -1 matches no level, so the first load always rebuilds everything. It is set to levelIndex
   * only after a load completes.
   */
  public int loadedLevel = -1;
  /**
   * The skip loop uses this as a scratch count of entity records, and it is zeroed before
   * addEntity runs for the chosen level.
   */
  public int entityCount = 0;
  // Level grid: 19 rows of 21 cells.
  public byte[] cellIndices = null;
  /**
   * Per-cell terrain indexed as row * 21 + col, 399 cells in all. The low nibble is the type
   * tested everywhere below, and the unpacker always sets the high nibble to 0xF.
   */
  public short[] cellFlags = null;
  /**
   * 0 for cells of type 2 or 3. Otherwise it is 1 or 2 when the cell is type 4 or 5 or sits on a
   * type 2, 3 or 5 cell, and 2 means the cell below has a type other than 0 and 4.
   */
  public byte[] cellCover = null;
  /**
   * Decoration id per cell, 0 for none. The random pass fills it, often with pairs or 2-by-2
   * blocks that span neighbouring cells.
   */
  public byte[] cellKinds = null;
  /**
   * Set to -1 for every unpacked cell on each load.
   */
  public long[] tileTimes = null;
  /**
   * 7 where the packed type was 1, otherwise 0, then overwritten by the record's content list with
   * kind minus 5.
   */
  public byte[] cellContent;
  /**
   * Number of six-byte entries currently held in entityData.
   */
  public byte entityCount2;
  // Six bytes per entry: column, row and four links to other entries.
  public byte[] entityData;
  /**
   * Sized 50, matching the 50 six-byte entries that entityData's 300 bytes can hold. pathBufferB
   * has the same size.
   */
  public byte[] entityMovable;
  public byte[] pathBufferB;
  /**
   * One row of 13 ints per entity in the current level, reallocated on every load to the record's
   * entity count.
   */
  public int[][] cellEntities;
  /**
   * One slot per entity, reallocated together with cellEntities.
   */
  public long[] entityTimes;
  /**
   * These five fields are read right after each updateCellNeighbors call, made with pixel
   * coordinates col * 18 and row * 18. Only their low nibble is tested.
   */
  public int leftFlags;
  public int leftCell;
  public int tileWest;
  public int tileHere;
  public int downCell;
  /**
   * Counts the packed cells of type 1 in the current level; each becomes a type-0 cell holding
   * content 7.
   */
  public int blockCount = 0;
  public int animTick = 0;
  public int animFrame2 = 0;
  public int boxesPushed = 0;

  // Loads a packed level definition and prepares runtime data structures for play.
  public void loadLevel(int levelIndex2) {
    // Any exception from the resource, the stream or an array index ends the method silently. The
    // flags and loadedLevel at the end are therefore updated only when the whole record was read.
    try {
      boxesPushed = 0;
      int pack = 0;
      // Levels come in packs of 25: indices 0-24 use pack 0, 25-49 pack 1, 50-74 pack 2, and above
      // 74 pack 3. For level 57 the pack is 2 and 57 - 50 = 7 records are skipped.
      if (levelIndex2 > 74) {
        pack = 3;
      } else if (levelIndex2 > 49) {
        pack = 2;
      } else if (levelIndex2 > 24) {
        pack = 1;
      }
      DataInputStream dataInputStream = new DataInputStream((getClass()).getResourceAsStream("/lv" + pack + ".bin"));
      // Skip the records of the earlier levels in this pack.
      while (levelIndex2 - (pack * 25) != 0) {
        // A record is 165 packed cell bytes, a content count with 3 bytes per item, an entity
        // count with 3 bytes per entity, then 2 start bytes. This matches the reads made below for
        // the chosen level.
        readBlock(dataInputStream, 165);
        readBlock(dataInputStream, 3 * (readByte(dataInputStream) & 0xFF));
        entityCount = readByte(dataInputStream) & 0xFF;
        readBlock(dataInputStream, entityCount * 3 + 2);
        levelIndex2--;
      }
      // 165 bytes = 15 unpacked rows (3 to 17) of 11 bytes each.
      byte[] packed = new byte[165];
      readFully(dataInputStream, packed);
      // The grid arrays are allocated once and reused by later loads.
      if (cellFlags == null) {
        cellIndices = new byte[19 * 21];
        cellCover = new byte[19 * 21];
        cellFlags = new short[19 * 21];
        tileTimes = new long[19 * 21];
        entityData = new byte[3 * 100];
        entityMovable = new byte[100 / 2];
        pathBufferB = new byte[100 / 2];
        cellKinds = new byte[19 * 21];
        cellContent = new byte[19 * 21];
      }
      // Bottom row is always solid.
      for (int i = 0; i < 21; i++) {
        // 243 is 0xF3: the high nibble is set and the type is 3, which the 2-to-3 range tests
        // below accept.
        cellFlags[18 * 21 + i] = 243;
      }
      // Each packed byte holds two cells, one per nibble.
      int src = 0;
      // Unpacking starts at row 3. Rows 0 to 2 are never written here, so they keep their
      // allocation zeros or whatever was stored there earlier.
      int cell = 3 * 21;
      blockCount = 0;
      for (int row = 3; row < 18; row++) {
        for (int col = 0; col < 11; col++) {
          cellContent[cell] = 0;
          // The high nibble gives the even column and the low nibble the odd column, each tagged
          // with 0xF0.
          cellFlags[cell] = (short) (((packed[src] >> 4) & 0xF) | 0xF0);
          tileTimes[cell] = -1;
          // A type 1 cell becomes an empty 240 cell carrying content 7 and is counted in
          // blockCount.
          if ((cellFlags[cell] & 0xF) == 1) {
            cellFlags[cell] = 240;
            cellContent[cell] = 7;
            blockCount++;
          }
          cell++;
          // On the 11th byte, col 10 gives 21, so its low nibble is dropped. Eleven even cells
          // plus ten odd ones keep cell aligned with the start of the next row.
          if (((col * 2) + 1) < 21) {
            cellContent[cell] = 0;
            cellFlags[cell] = (short) (packed[src] & 0xF | 0xF0);
            tileTimes[cell] = -1;
            if ((cellFlags[cell] & 0xF) == 1) {
              cellFlags[cell] = 240;
              cellContent[cell] = 7;
              blockCount++;
            }
            cell++;
          }
          src++;
        }
      }
      drawMap();
      // failures counts failed draws in a row. The group flags and pair counters are not reset
      // between rows, so each rebuild places at most one block of each 2-by-2 kind and three of
      // each pair kind.
      int failures = 0;
      int placedGroup16 = 0;
      int placedGroup23 = 0;
      int pairs19 = 0;
      int pairs27 = 0;
      try {
        // Tile images and decorations are rebuilt only for a level that differs from the last one
        // built; a restart keeps the previous ones.
        if (loadedLevel != levelIndex) {
          // Rows run bottom to top and columns right to left. The bound 399 = 19 * 21 guards the
          // look at the cell below on row 18.
          for (int row = 18; row >= 0; row--) {
            int rowStart = row * 21;
            for (int col = 20; col >= 0; col--) {
              int solidBelow = (col + rowStart + 21 < 399) && (((cellFlags[col + rowStart + 21] & 15) >= 2) && ((cellFlags[col + rowStart + 21] & 15) <= 3) || ((cellFlags[col + rowStart + 21] & 15) == 5)) ? 1 : 0;
              int solidHere = (((cellFlags[col + rowStart] & 15) >= 2) && ((cellFlags[col + rowStart] & 15) <= 3) ? 1 : 0);
              // Example: a type 0 cell over a type 3 cell gets cover 2, a type 4 cell over a type
              // 0 cell gets 1, and any type 2 or 3 cell gets 0.
              if ((solidHere == 0) && (((cellFlags[col + rowStart] & 15) == 4) || ((cellFlags[col + rowStart] & 15) == 5) || (solidBelow != 0))) {
                cellCover[col + rowStart] = ((col + rowStart) + 21 < 399) && ((cellFlags[col + rowStart + 21] & 15) != 0) && ((cellFlags[col + rowStart + 21] & 15) != 4) ? (byte) 2 : (byte) 1;
              } else {
                cellCover[col + rowStart] = 0;
              }
              // Precalculate tile image
              cellKinds[col + rowStart] = 0;
              cellIndices[col + rowStart] = 0;
              // Call a neighbour closed when its type is outside 0, 4 and 5, or, for downCell,
              // outside 0 and 4. Type 3 cells pick an image from whether leftCell, leftFlags and
              // downCell are closed and from westOpen. For example, all three closed with westOpen
              // false gives 16.
              if ((cellFlags[col + rowStart] & 15) == 3) {
                updateCellNeighbors(col * 18, row * 18);
                boolean westOpen = false;
                // For type 3, a type-2 value in tileWest also counts as open; the type-2 branch
                // below leaves it out.
                if (((tileWest & 15) == 0) || ((tileWest & 15) == 4) || ((tileWest & 15) == 5) || ((tileWest & 15) == 2)) {
                  westOpen = true;
                }
                if (((leftCell & 15) != 0) && ((leftCell & 15) != 4) && ((leftCell & 15) != 5)) {
                  if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                    if (((downCell & 15) != 0) && ((downCell & 15) != 4)) {
                      cellIndices[col + rowStart] = (byte) (westOpen ? 46 : 16);
                    } else {
                      cellIndices[col + rowStart] = (byte) (westOpen ? 10 : 45);
                    }
                  } else {
                    if (((downCell & 15) != 0) && ((downCell & 15) != 4)) {
                      cellIndices[col + rowStart] = (byte) (westOpen ? 11 : 14);
                    } else {
                      cellIndices[col + rowStart] = (byte) (westOpen ? 7 : 5);
                    }
                  }
                } else {
                  if (((downCell & 15) != 0) && ((downCell & 15) != 4)) {
                    if (westOpen) {
                      if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                        cellIndices[col + rowStart] = (byte) 12;
                      } else {
                        cellIndices[col + rowStart] = (byte) 1;
                      }
                    } else if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                      cellIndices[col + rowStart] = (byte) 15;
                    } else {
                      cellIndices[col + rowStart] = (byte) 2;
                    }
                  } else if (westOpen) {
                    if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                      cellIndices[col + rowStart] = (byte) 8;
                    } else {
                      cellIndices[col + rowStart] = (byte) 9;
                    }
                  } else if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                    cellIndices[col + rowStart] = (byte) 6;
                  } else {
                    cellIndices[col + rowStart] = (byte) 4;
                  }
                }
              } else if ((cellFlags[col + rowStart] & 15) == 2) {
                updateCellNeighbors(col * 18, row * 18);
                boolean westOpen = false;
                if (((tileWest & 15) == 0) || ((tileWest & 15) == 4) || ((tileWest & 15) == 5)) {
                  westOpen = true;
                }
                if (((leftCell & 15) != 0) && ((leftCell & 15) != 4) && ((leftCell & 15) != 5)) {
                  if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                    if (((downCell & 15) != 0) && ((downCell & 15) != 4)) {
                      if (westOpen) {
                        if ((leftFlags & 15) == 3) {
                          if ((leftCell & 15) == 3) {
                            cellIndices[col + rowStart] = (byte) 17;
                          } else {
                            cellIndices[col + rowStart] = (byte) 26;
                          }
                        } else if ((leftCell & 15) == 3) {
                          cellIndices[col + rowStart] = (byte) 25;
                        } else {
                          cellIndices[col + rowStart] = (byte) 44;
                        }
                      } else if ((leftFlags & 15) == 3) {
                        if ((leftCell & 15) == 3) {
                          cellIndices[col + rowStart] = (byte) 18;
                        } else {
                          cellIndices[col + rowStart] = (byte) 28;
                        }
                      } else if ((leftCell & 15) == 3) {
                        cellIndices[col + rowStart] = (byte) 27;
                      } else {
                        cellIndices[col + rowStart] = (byte) 43;
                      }
                    } else if (westOpen) {
                      if ((leftFlags & 15) == 3) {
                        if ((leftCell & 15) == 3) {
                          cellIndices[col + rowStart] = (byte) 20;
                        } else {
                          cellIndices[col + rowStart] = (byte) 22;
                        }
                      } else if ((leftCell & 15) == 3) {
                        cellIndices[col + rowStart] = (byte) 21;
                      } else {
                        cellIndices[col + rowStart] = (byte) 37;
                      }
                    } else if ((leftFlags & 15) == 3) {
                      if ((leftCell & 15) == 3) {
                        cellIndices[col + rowStart] = (byte) 19;
                      } else {
                        cellIndices[col + rowStart] = (byte) 24;
                      }
                    } else if ((leftCell & 15) == 3) {
                      cellIndices[col + rowStart] = (byte) 23;
                    } else {
                      cellIndices[col + rowStart] = (byte) 42;
                    }
                  } else if (((downCell & 15) != 0) && ((downCell & 15) != 4)) {
                    if (westOpen) {
                      cellIndices[col + rowStart] = (byte) 38;
                    } else {
                      cellIndices[col + rowStart] = (byte) 40;
                    }
                  } else if (westOpen) {
                    cellIndices[col + rowStart] = (byte) 34;
                  } else {
                    cellIndices[col + rowStart] = (byte) 32;
                  }
                } else if (((downCell & 15) != 0) && ((downCell & 15) != 4)) {
                  if (westOpen) {
                    if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                      cellIndices[col + rowStart] = (byte) 39;
                    } else {
                      cellIndices[col + rowStart] = (byte) 30;
                    }
                  } else if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                    cellIndices[col + rowStart] = (byte) 41;
                  } else {
                    cellIndices[col + rowStart] = (byte) 43;
                  }
                } else if (westOpen) {
                  if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                    cellIndices[col + rowStart] = (byte) 35;
                  } else {
                    cellIndices[col + rowStart] = (byte) 36;
                  }
                } else if (((leftFlags & 15) != 0) && ((leftFlags & 15) != 4) && ((leftFlags & 15) != 5)) {
                  cellIndices[col + rowStart] = (byte) 33;
                } else {
                  cellIndices[col + rowStart] = (byte) 31;
                }
              }
            }
          }
          // Advances the generator; the value itself is not used.
          random.nextInt();
          // Randomly assign cellKinds row by row, one slot per fifth of the row.
          for (int row = 0; row < 19; row++) {
            int placed = 0;
            while (placed < 4) {
              // Math.abs keeps the remainder in 0-4 when nextInt is negative; roll is likewise
              // 0-29.
              int col = (5 * placed) + Math.abs(random.nextInt() % 5);
              int rowStart = row * 21;
              updateCellNeighbors(col * 18, row * 18);
              int roll = Math.abs(random.nextInt() % 30);
              // A spot qualifies only if its own type is 0, the downCell value has type 2 or 3,
              // and no decoration is stored there yet.
              if (((tileHere & 15) == 0) && ((downCell & 15) >= 2) && ((downCell & 15) <= 3) && (cellKinds[col + rowStart] == 0)) {
                switch (roll) {
                // Rolls 0 and 1 put kind 1 one row up, which needs a type-0 tileWest and a row
                // above.
                case 0:
                case 1:
                  if ((tileWest & 15) == 0 && row > 0) {
                    placed++;
                    failures = 0;
                    cellKinds[(col + rowStart) - 21] = 1;
                    break;
                  }
                  failures++;
                  break;
                case 5:
                case 6:
                case 15:
                case 16:
                case 17:
                  // Builds a 2-by-2 block with kinds 16 and 17 on this row and 6 and 7 above,
                  // trying the partner on the right first, then on the left. Off-grid neighbours
                  // read as 243, whose type 3 fails the empty test above but passes the 2-to-3
                  // floor test.
                  if (placedGroup16 == 0 && (tileWest & 15) == 0) {
                    short diagonalAbove = 243;
                    if (row > 0 && col < 20) {
                      diagonalAbove = cellFlags[col + 1 + rowStart - 21];
                    }
                    if (((leftFlags & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col + 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup16 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 17;
                        cellKinds[col + rowStart] = 16;
                        cellKinds[(col + 1 + rowStart) - 21] = 7;
                        cellKinds[col + rowStart - 21] = 6;
                        break;
                      }
                    }
                    if (row > 0 && col > 0) {
                      diagonalAbove = cellFlags[(col - 1 + rowStart) - 21];
                    }
                    if (((leftCell & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col - 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup16 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 16;
                        cellKinds[col + rowStart] = 17;
                        cellKinds[(col - 1 + rowStart) - 21] = 6;
                        cellKinds[col + rowStart - 21] = 7;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                // Rolls 11, 20 and 21, like 28 and 29, always count as failures.
                case 11:
                case 20:
                case 21:
                  failures++;
                  break;
                case 12:
                case 13:
                case 22:
                case 23:
                  // Same 2-by-2 rule with kinds 23 and 24 on this row and 13 and 14 above, one
                  // block per rebuild.
                  if (placedGroup23 == 0 && (tileWest & 15) == 0) {
                    short diagonalAbove = 243;
                    if (row > 0 && col < 20) {
                      diagonalAbove = cellFlags[col + 1 + rowStart - 21];
                    }
                    if (((leftFlags & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col + 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup23 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 24;
                        cellKinds[col + rowStart] = 23;
                        cellKinds[(col + 1 + rowStart) - 21] = 14;
                        cellKinds[col + rowStart - 21] = 13;
                        break;
                      }
                    }
                    if (row > 0 && col > 0) {
                      diagonalAbove = cellFlags[(col - 1 + rowStart) - 21];
                    }
                    if (((leftCell & 15) == 0) && ((diagonalAbove & 15) == 0) && (cellKinds[col - 1 + rowStart] == 0)) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placedGroup23 = 1;
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 23;
                        cellKinds[col + rowStart] = 24;
                        cellKinds[(col - 1 + rowStart) - 21] = 13;
                        cellKinds[col + rowStart - 21] = 14;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                // Builds a vertical pair, with kind 15 one row up and kind 25 here.
                case 14:
                case 24:
                  if ((tileWest & 15) == 0 && row > 0) {
                    placed++;
                    failures = 0;
                    cellKinds[(col + rowStart) - 21] = 15;
                    cellKinds[col + rowStart] = 25;
                    break;
                  }
                  failures++;
                  break;
                case 18:
                case 19:
                  // Builds the horizontal pair 19 then 20, left to right, up to three per rebuild.
                  // The partner also needs a type 2 or 3 cell under it.
                  if (pairs19 < 3) {
                    if ((leftFlags & 15) == 0 && cellKinds[col + 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 20;
                        cellKinds[col + rowStart] = 19;
                        pairs19++;
                        break;
                      }
                    }
                    if ((leftCell & 15) == 0 && cellKinds[col - 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 19;
                        cellKinds[col + rowStart] = 20;
                        pairs19++;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                case 26:
                case 27:
                  // Same pair rule with kinds 27 and 28.
                  if (pairs27 < 3) {
                    if ((leftFlags & 15) == 0 && cellKinds[col + 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col < 20) {
                        diagonalBelow = cellFlags[col + 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col + 1 + rowStart] = 28;
                        cellKinds[col + rowStart] = 27;
                        pairs27++;
                        break;
                      }
                    }
                    if ((leftCell & 15) == 0 && cellKinds[col - 1 + rowStart] == 0) {
                      short diagonalBelow = 243;
                      if (row < 18 && col > 0) {
                        diagonalBelow = cellFlags[col - 1 + rowStart + 21];
                      }
                      if (((diagonalBelow & 15) >= 2) && ((diagonalBelow & 15) <= 3)) {
                        placed++;
                        failures = 0;
                        cellKinds[col - 1 + rowStart] = 27;
                        cellKinds[col + rowStart] = 28;
                        pairs27++;
                        break;
                      }
                    }
                  }
                  failures++;
                  break;
                case 28:
                case 29:
                  failures++;
                  break;
                // The remaining rolls 2-4, 7-10 and 25 store roll + 1 directly; for example, roll
                // 8 gives kind 9.
                default:
                  placed++;
                  failures = 0;
                  cellKinds[(col + rowStart)] = (byte) (roll + 1);
                  break;
                }
              } else {
                failures++;
              }
              // Three failures in a row give up on this slot, so the while loop always ends.
              if (failures > 2) {
                placed++;
                failures = 0;
              }
            }
          }
        }
      } catch (Exception e) {
      }
      // The inner catch swallows any exception from the rebuild, so the content records are still
      // read. Each item is kind, column and row, with the row offset by 3 to match the unpacked
      // area; kind 6 is stored as 1.
      byte contentCount = readByte(dataInputStream);
      for (int i = 0; i < contentCount; i++) {
        byte kind = readByte(dataInputStream);
        byte x = readByte(dataInputStream);
        int y = readByte(dataInputStream) + 3;
        cellContent[x + (y * 21)] = (byte) (kind - 6 + 1);
      }
      byte entities = readByte(dataInputStream);
      entityTimes = new long[entities];
      cellEntities = new int[entities][13];
      // Java evaluates arguments left to right, so addEntity gets the three bytes in file order,
      // with the last one shifted down 3 rows.
      entityCount = 0;
      for (int i = 0; i < entities; i++) {
        addEntity(readByte(dataInputStream), readByte(dataInputStream), readByte(dataInputStream) + 3);
      }
      // Example: start bytes 4 and 10 give anchorY 72 and anchorX 10 * 18 + 54 = 234. cursorX then
      // takes anchorY and cursorY takes anchorX.
      anchorY = (readByte(dataInputStream) * 18);
      anchorX = (readByte(dataInputStream) * 18) + 54;
      cursorX = anchorY;
      cursorY = anchorX;
      cameraX = 170;
      cameraY = 0;
      animTick = 0;
      animFrame2 = 0;
      dataInputStream.close();
      waitFrame();
      // Cover is computed again for rows 17 up to 0 with the same rule. row + 1 never exceeds 18
      // here, so the 399 check is left out, and row 18 keeps its value from the first pass.
      if (loadedLevel != levelIndex) {
        for (int row = 17; row >= 0; row--) {
          int rowStart = row * 21;
          for (int col = 20; col >= 0; col--) {
            int solidBelow = (((cellFlags[col + rowStart + 21] & 15) >= 2) && ((cellFlags[col + rowStart + 21] & 15) <= 3) || ((cellFlags[col + rowStart + 21] & 15) == 5)) ? 1 : 0;
            int solidHere = (((cellFlags[col + rowStart] & 15) >= 2) && ((cellFlags[col + rowStart] & 15) <= 3) ? 1 : 0);
            if ((solidHere == 0) && (((cellFlags[col + rowStart] & 15) == 4) || ((cellFlags[col + rowStart] & 15) == 5) || (solidBelow != 0))) {
              cellCover[col + rowStart] = ((cellFlags[col + rowStart + 21] & 15) != 0) && ((cellFlags[col + rowStart + 21] & 15) != 4) ? (byte) 2 : (byte) 1;
            } else {
              cellCover[col + rowStart] = 0;
            }
          }
        }
        // Entries come from type 5 cells scanned bottom-up: the cell just above when tileHere has
        // type 0 after the call at row - 1, and the cell itself when downCell has type 2 or 3 or a
        // side neighbour has nonzero cover. Only column and row are written here; the links are
        // filled next.
        entityCount2 = 0;
        for (int row = 18; row >= 3; row--) {
          int rowStart = row * 21;
          for (int col = 20; col >= 0; col--) {
            if ((cellFlags[rowStart + col] & 15) == 5) {
              updateCellNeighbors(col * 18, (row - 1) * 18);
              int entry = entityCount2 * 6;
              if ((tileHere & 15) == 0) {
                entityData[entry] = (byte) col;
                entityData[entry + 1] = (byte) (row - 1);
                entityCount2++;
                entry = entityCount2 * 6;
              }
              updateCellNeighbors(col * 18, row * 18);
              if (((downCell & 15) >= 2) && ((downCell & 15) <= 3)) {
                entityData[entry] = (byte) col;
                entityData[entry + 1] = (byte) row;
                entityCount2++;
              } else if (
                  (col > 0 && cellCover[rowStart + col - 1] != 0)
                  || (col < 20 && cellCover[rowStart + col + 1] != 0)) {
                entityData[entry] = (byte) col;
                entityData[entry + 1] = (byte) row;
                entityCount2++;
              }
            }
          }
        }
        // Link every entry to its nearest reachable neighbours in each direction.
        for (int node = 0; node < entityCount2; node++) {
          // Slots 2 to 5 hold indices of other entries, with Byte.MAX_VALUE meaning none. Slot 3
          // is the nearest above, 2 below, 5 left and 4 right.
          int base = node * 6;
          entityData[base + 2] = Byte.MAX_VALUE;
          entityData[base + 3] = Byte.MAX_VALUE;
          entityData[base + 4] = Byte.MAX_VALUE;
          entityData[base + 5] = Byte.MAX_VALUE;
          // Starting at 100, larger than any gap on the grid, lets the first passing candidate
          // win, and the strict comparison keeps the lowest index on a tie. Example: a node at row
          // 10 with passing entries at rows 7 and 5 in its column links slot 3 to the row-7 entry,
          // a gap of 3.
          int bestAbove = 100;
          int bestBelow = 100;
          for (int other = 0; other < entityCount2; other++) {
            // Candidates must share the node's column and pass canSlideVertical for the two rows.
            if ((node != other) && (entityData[node * 6] == entityData[other * 6]) && canSlideVertical(entityData[(node * 6) + 1], entityData[(other * 6) + 1], entityData[node * 6])) {
              if (entityData[(node * 6) + 1] > entityData[(other * 6) + 1]) {
                if ((entityData[(node * 6) + 1] - entityData[(other * 6) + 1]) < bestAbove) {
                  entityData[base + 1 + 2] = (byte) other;
                  bestAbove = entityData[(node * 6) + 1] - entityData[(other * 6) + 1];
                }
              } else if ((entityData[(other * 6) + 1] - entityData[(node * 6) + 1]) < bestBelow) {
                entityData[base + 1 + 1] = (byte) other;
                bestBelow = entityData[(other * 6) + 1] - entityData[(node * 6) + 1];
              }
            }
          }
          int bestLeft = 100;
          int bestRight = 100;
          for (int other = 0; other < entityCount2; other++) {
            // Candidates must share the node's row and pass canSlideHorizontal, which is given the
            // other entry's column first.
            if ((node != other) && (entityData[(node * 6) + 1] == entityData[(other * 6) + 1]) && canSlideHorizontal(entityData[other * 6], entityData[node * 6], entityData[(node * 6) + 1])) {
              if (entityData[node * 6] > entityData[other * 6]) {
                if ((entityData[node * 6] - entityData[other * 6]) < bestLeft) {
                  entityData[base + 1 + 4] = (byte) other;
                  bestLeft = entityData[node * 6] - entityData[other * 6];
                }
              } else if ((entityData[other * 6] - entityData[node * 6]) < bestRight) {
                entityData[base + 1 + 3] = (byte) other;
                bestRight = entityData[other * 6] - entityData[node * 6];
              }
            }
          }
        }
      }
      // resetMovable runs on every successful load, whether or not the level was rebuilt.
      resetMovable();
      // loadedLevel is recorded last, so if an exception stops a load part way, the next load of
      // that level rebuilds it again.
      loadedLevel = levelIndex;
      isPaused = false;
      active = false;
      exploded = false;
      flashOn = false;

      return;
    } catch (Exception exception) {
    }
  }

}
