/*
 * Keeps a 162×198-pixel off-screen ring buffer for a board of 18-pixel cells, 21 wide and 19 high.
 * It repaints only the cells newly brought into view and copies the buffer to a Graphics in four
 * wrapped pieces. The board, marks, entries and path tables all live in the shared GameState.
 * loadLevel fills them from a level stream and unpacks the board nibbles; on a change of level it
 * also derives neighbour-dependent sprites, random overlays, walkability and a path-node graph.
 * drawCells relies on scrollX/scrollY naming what was last painted: only setScroll sets a real
 * position, and every reset path sets -5000 to force a full repaint.
 */
package board;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Viewport logic for the board (the actual scene lives in
 * {@link GameState}, accessed here through the {@code state} field): owns
 * the off-screen tile buffer, scroll position, per-frame scratch offsets,
 * and the load-a-level pass that reads the board layout and scripted level
 * data ({@code loadLevel} and its helpers), plus the render passes that
 * turn that state into pixels.
 */
public final class BoardRenderer {

	/** The shared game model this renderer reads from and writes to. */
	public static GameState state;
	/**
	 * Sprite ids for cells whose type has no sprite id, chosen as a two-by-two checkerboard: the
	 * first index is the cell's column parity, the second its row parity.
	 */
	private static int[][] groundTiles = { { 7 * 65536 + 5, 7 * 65536 + 7 },
			{ 7 * 65536 + 6, 7 * 65536 + 8 } };
	/**
	 * Overlay sprite ids, one per pendingTiles value from 1 to 28, read at index value minus one;
	 * the 28 entries match drawCell's upper bound.
	 */
	private static final int[] overlayTiles = { 9 * 65536 + 0,
			8 * 65536 + 0, 9 * 65536 + 1, 9 * 65536 + 2, 9 * 65536 + 3,
			8 * 65536 + 1, 8 * 65536 + 2, 9 * 65536 + 4, 9 * 65536 + 5,
			9 * 65536 + 6, 9 * 65536 + 7, 8 * 65536 + 3, 8 * 65536 + 4,
			8 * 65536 + 5, 9 * 65536 + 8, 8 * 65536 + 6, 8 * 65536 + 7,
			9 * 65536 + 9, 8 * 65536 + 8, 8 * 65536 + 9, 8 * 65536 + 10,
			8 * 65536 + 11, 8 * 65536 + 12, 8 * 65536 + 13,
			8 * 65536 + 14, 9 * 65536 + 10, 8 * 65536 + 15, 8 * 65536 + 16 };
	/**
	 * Ring buffer of painted cells: cell (col,row) lives at pixel (col*18 mod bufferWidth, row*18
	 * mod bufferHeight), so scrolling only needs the newly exposed strip repainted.
	 */
	public Image buffer = null;
	public Graphics bufferGraphics = null;
	public int bufferWidth;
	public int viewHeight;
	public int bufferHeight;
	public int columns;
	public int rows;
	/**
	 * Pixel position whose visible cell range was last painted into the buffer; -5000 divides to
	 * column -277, far outside the grid, so the next drawCells treats every visible cell as new.
	 */
	private int scrollX = -5000;
	private int scrollY = -5000;
	/**
	 * Scratch row offset, overwritten before each use inside drawCells.
	 */
	private int scratchY = 0;

	/**
	 * Overwrites the static state, so the most recently constructed renderer decides the model
	 * every instance reads.
	 */
	public BoardRenderer(GameState gameState) {
		state = gameState;
		initBuffer();
	}

	public final void resetScroll() {
		scrollX = -5000;
		scrollY = -5000;
	}

	public final void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	/**
	 * Forgets the painted range so the computed range at focusX/focusY spans the whole view, then
	 * paints only the cell at index, since highlightOnly skips every other cell. The scroll stays
	 * at -5000 afterwards, so the next ordinary drawCells repaints the full view unless setScroll
	 * runs first.
	 */
	public final void redrawHighlighted(int index) {
		scrollX = -5000;
		scrollY = -5000;
		drawCells(bufferGraphics, state.focusX, state.focusY, true, index);
	}

	private void initBuffer() {
		// The image is created once per instance; later calls only clear it.
		if (buffer == null) {
			bufferWidth = 162;
			viewHeight = 160;
			// 158 rounded down to a multiple of 18 is 144; adding 54 (three cells) gives 198, so
			// the height is a whole number of cells like the width (162 = 9 × 18).
			bufferHeight = viewHeight - 2 - (viewHeight - 2) % 18 + 54;
			// (162-2)/18+1 = 9 columns and (198-2)/18+1 = 11 rows, exactly the cells the buffer
			// holds, which keeps the modulo wrapping aligned with cell borders.
			columns = (bufferWidth - 2) / 18 + 1;
			rows = (bufferHeight - 2) / 18 + 1;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
		// Clears to black and forgets the painted range, since nothing valid is left in the
		// buffer.
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		resetScroll();
	}

	/**
	 * Paints into g the cells of the view at pixel (posX, posY) that the range painted at
	 * (scrollX, scrollY) does not already cover. The first loop paints whole newly exposed columns
	 * over all visible rows; the second paints the shared columns but only over newly exposed
	 * rows. It never updates scrollX/scrollY itself.
	 */
	public final void drawCells(Graphics g, int posX, int posY,
			boolean highlightOnly, int highlightIdx) {
		int screenBufX = 0;
		try {
			int startCol = posX / 18;
			int startRow = posY / 18;
			int endCol = startCol + columns;
			int endRow = startRow + rows;
			// Clamp to the grid: 21 columns and 19 rows.
			if (endCol > 21) {
				endCol = 21;
			}
			if (endRow > 19) {
				endRow = 19;
			}
			int oldStartCol = startCol;
			int oldEndCol = endCol;
			int oldStartRow = startRow;
			int oldEndRow = endRow;
			int scrollColStart;
			int scrollColEnd;
			// Previously painted column range. Example, one column to the right: old range 0..9,
			// new 1..10 is trimmed to 9..10, so only column 9 is new.
			if ((scrollColEnd = (scrollColStart = scrollX / 18) + columns) > 21) {
				scrollColEnd = 21;
			}
			// If the new range begins at or before the old one, its new columns end where the old
			// begin; otherwise, if it overlaps the old range's end, they start there. Disjoint
			// ranges keep the full range.
			if (startCol <= scrollColStart) {
				if (endCol > scrollColStart) {
					endCol = scrollColStart;
				}
			} else if (endCol >= scrollColEnd && startCol < scrollColEnd) {
				startCol = scrollColEnd;
			}
			// oldStartCol/oldEndCol become the visible columns outside the new strip; on a full
			// repaint the first branch makes this range empty.
			if (startCol < endCol) {
				if (oldStartCol == startCol) {
					oldStartCol = endCol;
				} else if (oldEndCol == endCol) {
					oldEndCol = startCol;
				}
			}

			int scrollRowStart;
			int scrollRowEnd;
			// Same trimming for rows, applied only to the shared columns, which need just the rows
			// not painted before. Example, one row down from row 0: old rows 0..11, new 1..12
			// becomes 11..12.
			if ((scrollRowEnd = (scrollRowStart = scrollY / 18) + rows) > 19) {
				scrollRowEnd = 19;
			}
			if (oldStartRow <= scrollRowStart) {
				if (oldEndRow > scrollRowStart) {
					oldEndRow = scrollRowStart;
				}
			} else if (oldEndRow >= scrollRowEnd && oldStartRow < scrollRowEnd) {
				oldStartRow = scrollRowEnd;
			}

			// Start one cell early and add 18 before each column so the first lands at startCol*18
			// mod bufferWidth; for startCol 0, Java's -18 % 162 is -18, which becomes 0 after the
			// add. Column 10 lands at 180 mod 162 = 18.
			screenBufX = (startCol - 1) * 18 % bufferWidth;
			for (int col = startCol; col < endCol; col++) {
				screenBufX += 18;
				screenBufX %= bufferWidth;
				scratchY = (startRow - 1) * 18;
				int screenBufY = scratchY % bufferHeight;
				// cellIdx is col + row*21, likewise pre-decremented by one row so the first add
				// reaches startRow.
				int cellIdx = col + (startRow - 1) * 21;
				for (int row = startRow; row < endRow; row++) {
					screenBufY += 18;
					screenBufY %= bufferHeight;
					cellIdx += 21;
					// Only the low byte is passed on: type in the low nibble, variant in the next.
					int cellByte = state.tiles[cellIdx] & 0xff;
					if (!highlightOnly || cellIdx == highlightIdx) {
						drawCell(g, screenBufX, screenBufY, cellByte, cellIdx);
					}
				}
			}

			screenBufX = (oldStartCol - 1) * 18 % bufferWidth;
			for (int col = oldStartCol; col < oldEndCol; col++) {
				screenBufX += 18;
				screenBufX %= bufferWidth;
				scratchY = (oldStartRow - 1) * 18;
				int screenBufY = scratchY % bufferHeight;
				int cellIdx = col + (oldStartRow - 1) * 21;
				for (int row = oldStartRow; row < oldEndRow; row++) {
					screenBufY += 18;
					screenBufY %= bufferHeight;
					cellIdx += 21;
					int cellByte = state.tiles[cellIdx] & 0xff;
					if (!highlightOnly || cellIdx == highlightIdx) {
						drawCell(g, screenBufX, screenBufY, cellByte, cellIdx);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends the pass; cells painted so far stay in the buffer and the error
			// is only printed.
			System.out.println("Exception in computeOffScreen ! "
					+ bufferWidth + " - " + false);
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the ring buffer to g so that buffer pixel (posX mod width, posY mod height) appears at
	 * g's origin, with four copies offset by the seam to cover the wrap. Example: posX 200 gives
	 * wrapX 38, so buffer columns 38..161 show at 0..123 and columns 0..37 at 124..161.
	 */
	public final void drawTiled(Graphics g, int posX, int posY) {
		int wrapX = posX % bufferWidth;
		int wrapY = posY % bufferHeight;
		int dx = -wrapX;
		int dy = 0 - wrapY;
		int seamX = dx + bufferWidth;
		int seamY = dy + bufferHeight;
		state.markDirty(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.setClip(-dx, -dy, seamX, seamY);
		g.drawImage(buffer, dx, dy, 0);
		bufferGraphics.setClip(0, -dy, -dx, seamY);
		g.drawImage(buffer, seamX, dy, 0);
		bufferGraphics.setClip(-dx, 0, seamX, -dy);
		g.drawImage(buffer, dx, seamY, 0);
		bufferGraphics.setClip(0, 0, -dx, -dy);
		g.drawImage(buffer, seamX, seamY, 0);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
	}

	/**
	 * Draws one cell centred at (sx+9, sy+9) inside its 18-pixel square. A type with a negative
	 * spriteIds entry gets a checkerboard ground sprite plus any pendingTiles overlay. Otherwise
	 * variant 15 selects the type's own sprite (types 2 and 3 use the neighbour-dependent index
	 * computeSprites stored in cellSprites) and any other variant one shared sprite. Marks 1 to 7
	 * are then drawn on empty (type 0) cells; exceptions are swallowed so one bad cell does not
	 * stop the pass.
	 */
	private void drawCell(Graphics g, int sx, int sy, int cellByte, int cellIdx) {
		try {
			int tileType = cellByte & 0xf;
			int tileVariant = cellByte >> 4 & 0xf;
			// Types beyond the spriteIds table are skipped without drawing or marking their square
			// dirty.
			if (tileType < 0 || tileType >= state.spriteIds.length) {
				return;
			}
			state.markDirty(sx, sy, 18, 18);
			if (state.spriteIds[tileType] >= 0) {
				// reset and loadLevel leave every cell's variant nibble at 15.
				if (tileVariant == 15) {
					if (tileType == 3 || tileType == 2) {
						state.drawSprite(sx + 9, sy + 9,
								state.altSprites[state.cellSprites[cellIdx]],
								g, state.imageSet);
					} else {
						state.drawSprite(sx + 9, sy + 9,
								state.spriteIds[tileType], g, state.imageSet);
					}
				} else {
					state.drawSprite(sx + 9, sy + 9, 7 * 65536 + 4, g,
							state.imageSet);
				}
			} else {
				// Column parity then row parity pick one of four ground sprites, e.g. cell 22
				// (column 1, row 1) uses groundTiles[1][1].
				state.drawSprite(sx + 9, sy + 9,
						groundTiles[cellIdx % 21 % 2][(cellIdx / 21) % 2], g,
						state.imageSet);
				switch (state.pendingTiles[cellIdx]) {
				case 0:
					break;
				default:
					// Values 1 to 28 map to overlayTiles[value-1]; larger values draw no overlay.
					if (state.pendingTiles[cellIdx] <= 28) {
						state.drawSprite(sx + 9, sy + 9, overlayTiles[state.pendingTiles[cellIdx] - 1], g,
								state.imageSet);
					}
					break;
				}
			}

			// Marks show only in range 1..7 and only on empty cells; loadLevel gives 7 to cells
			// read as type 1.
			if (state.cellMarks[cellIdx] > 0 && state.cellMarks[cellIdx] < 8
					&& (state.tiles[cellIdx] & 0xf) == 0) {
				state.drawSprite(sx + 9, sy + 9,
						GameState.cellImages[state.cellMarks[cellIdx]], g, state.imageSet);
			}

		} catch (Exception ex) {
		}
		// Runs on every call, including when the type was out of range.
		state.markDirty(0, 0, 128, 160);
	}

	/**
	 * Restarts the current level without reloading: counters and limits go back to their start
	 * values, the origin to the start position, every cell's variant nibble to 15 and its
	 * entityIndex to -1. Each entry returns to the spawn position addEntry saved in slots 7 and 8.
	 */
	public final void reset() {
		state.energy = 0;
		state.energyMax = 10;
		state.ammo = 0;
		state.ammoMax = 16;
		state.originX = state.startX;
		state.originY = state.startY;
		state.flagA = false;
		state.flagB = false;
		state.flagC = false;
		state.flagD = false;
		state.timeLeft = 1500;
		state.kills = 0;
		// 398 is the last of the 21×19 cells.
		for (int i = 398; i >= 0; i--) {
			state.tiles[i] |= 0xf0;
			state.entityIndex[i] = -1;
		}

		for (int i = state.entryCount - 1; i >= 0; i--) {
			state.entries[i][1] = 5;
			state.entries[i][2] = state.entries[i][7];
			state.entries[i][3] = state.entries[i][8];
			state.entries[i][6] = 0;
			state.entries[i][4] = 0;
			state.entries[i][10] = -1;
			state.entries[i][11] = 3;
			state.entryHits[i] = 0;
		}

		// Forces the next drawCells to repaint the whole view.
		scrollX = -5000;
		scrollY = -5000;
	}

	/**
	 * Derives walkability and the neighbour-dependent sprite variant of
	 * every cell.
	 */
	private void computeSprites() {
		for (int row = 18; row >= 0; row--) {
			int rowBase = row * 21;
			for (int col = 20; col >= 0; col--) {
				// 1 when the cell below has type 2, 3 or 5; in the bottom row the cell below is
				// past the grid and counts as 0.
				int belowSolid = (col + rowBase + 21 < 399
						&& ((state.tiles[col + rowBase + 21] & 0xf) >= 2
						&& (state.tiles[col + rowBase + 21] & 0xf) <= 3 || (state.tiles[col
						+ rowBase + 21] & 0xf) == 5)) ? 1
						: 0;
				boolean solid = (state.tiles[col + rowBase] & 0xf) >= 2
						&& (state.tiles[col + rowBase] & 0xf) <= 3;
				// Walkability: types 2 and 3 get 0; a type 4 or 5 cell, or one standing on type 2,
				// 3 or 5, gets 2 when the cell below is neither empty nor type 4, else 1; all
				// others get 0. Example: an empty cell over type 3 gets 2, a type 4 cell over an
				// empty cell gets 1.
				if (!solid
						&& ((state.tiles[col + rowBase] & 0xf) == 4
						|| (state.tiles[col + rowBase] & 0xf) == 5 || belowSolid != 0)) {
					if (col + rowBase + 21 < 399
							&& (state.tiles[col + rowBase + 21] & 0xf) != 0
							&& (state.tiles[col + rowBase + 21] & 0xf) != 4) {
						state.walkable[col + rowBase] = 2;
					} else {
						state.walkable[col + rowBase] = 1;
					}
				} else {
					state.walkable[col + rowBase] = 0;
				}
				// Clears generated overlays as well, so generateLevel has to run after this pass,
				// as loadLevel does.
				state.pendingTiles[col + rowBase] = 0;
				state.cellSprites[col + rowBase] = 0;
				// For type 3 a west or east neighbour counts as connected when its type is not 0,
				// 4 or 5, and south when it is not 0 or 4. Which of these connect, plus the
				// open-above flag, selects one of sixteen cellSprites values used through
				// altSprites.
				if ((state.tiles[col + rowBase] & 0xf) == 3) {
					state.loadNeighbours(col * 18, row * 18);
					// True when the cell above is type 0, 2, 4 or 5. Example: west, east and south
					// connected with type 2 above gives 46.
					boolean noCeiling = !((state.north & 0xf) != 0
							&& (state.north & 0xf) != 4
							&& (state.north & 0xf) != 5 && (state.north & 0xf) != 2);
					if ((state.west & 0xf) != 0 && (state.west & 0xf) != 4
							&& (state.west & 0xf) != 5) {
						if ((state.east & 0xf) != 0 && (state.east & 0xf) != 4
								&& (state.east & 0xf) != 5) {
							if ((state.south & 0xf) != 0
									&& (state.south & 0xf) != 4) {
								if (noCeiling) {
									state.cellSprites[col + rowBase] = 46;
								} else {
									state.cellSprites[col + rowBase] = 16;
								}
							} else if (noCeiling) {
								state.cellSprites[col + rowBase] = 10;
							} else {
								state.cellSprites[col + rowBase] = 45;
							}
						} else if ((state.south & 0xf) != 0
								&& (state.south & 0xf) != 4) {
							if (noCeiling) {
								state.cellSprites[col + rowBase] = 11;
							} else {
								state.cellSprites[col + rowBase] = 14;
							}
						} else if (noCeiling) {
							state.cellSprites[col + rowBase] = 7;
						} else {
							state.cellSprites[col + rowBase] = 5;
						}
					} else if ((state.south & 0xf) != 0
							&& (state.south & 0xf) != 4) {
						if (noCeiling) {
							if ((state.east & 0xf) != 0
									&& (state.east & 0xf) != 4
									&& (state.east & 0xf) != 5) {
								state.cellSprites[col + rowBase] = 12;
							} else {
								state.cellSprites[col + rowBase] = 1;
							}
						} else if ((state.east & 0xf) != 0
								&& (state.east & 0xf) != 4
								&& (state.east & 0xf) != 5) {
							state.cellSprites[col + rowBase] = 15;
						} else {
							state.cellSprites[col + rowBase] = 2;
						}
					} else if (noCeiling) {
						if ((state.east & 0xf) != 0 && (state.east & 0xf) != 4
								&& (state.east & 0xf) != 5) {
							state.cellSprites[col + rowBase] = 8;
						} else {
							state.cellSprites[col + rowBase] = 9;
						}
					} else if ((state.east & 0xf) != 0 && (state.east & 0xf) != 4
							&& (state.east & 0xf) != 5) {
						state.cellSprites[col + rowBase] = 6;
					} else {
						state.cellSprites[col + rowBase] = 4;
					}
				} else if ((state.tiles[col + rowBase] & 0xf) == 2) {
					state.loadNeighbours(col * 18, row * 18);
					boolean noCeiling = !((state.north & 0xf) != 0
							&& (state.north & 0xf) != 4 && (state.north & 0xf) != 5);
					if ((state.west & 0xf) != 0 && (state.west & 0xf) != 4
							&& (state.west & 0xf) != 5) {
						if ((state.east & 0xf) != 0 && (state.east & 0xf) != 4
								&& (state.east & 0xf) != 5) {
							if ((state.south & 0xf) != 0
									&& (state.south & 0xf) != 4) {
								if (noCeiling) {
									// Example: south connected, open above, both sides type 3
									// gives 17; only east type 3 gives 26.
									if ((state.east & 0xf) == 3) {
										if ((state.west & 0xf) == 3) {
											state.cellSprites[col + rowBase] = 17;
										} else {
											state.cellSprites[col + rowBase] = 26;
										}
									} else if ((state.west & 0xf) == 3) {
										state.cellSprites[col + rowBase] = 25;
									} else {
										state.cellSprites[col + rowBase] = 44;
									}
								} else if ((state.east & 0xf) == 3) {
									if ((state.west & 0xf) == 3) {
										state.cellSprites[col + rowBase] = 18;
									} else {
										state.cellSprites[col + rowBase] = 28;
									}
								} else if ((state.west & 0xf) == 3) {
									state.cellSprites[col + rowBase] = 27;
								} else {
									state.cellSprites[col + rowBase] = 43;
								}
							} else if (noCeiling) {
								if ((state.east & 0xf) == 3) {
									if ((state.west & 0xf) == 3) {
										state.cellSprites[col + rowBase] = 20;
									} else {
										state.cellSprites[col + rowBase] = 22;
									}
								} else if ((state.west & 0xf) == 3) {
									state.cellSprites[col + rowBase] = 21;
								} else {
									state.cellSprites[col + rowBase] = 37;
								}
							} else if ((state.east & 0xf) == 3) {
								if ((state.west & 0xf) == 3) {
									state.cellSprites[col + rowBase] = 19;
								} else {
									state.cellSprites[col + rowBase] = 24;
								}
							} else if ((state.west & 0xf) == 3) {
								state.cellSprites[col + rowBase] = 23;
							} else {
								state.cellSprites[col + rowBase] = 42;
							}
						} else if ((state.south & 0xf) != 0
								&& (state.south & 0xf) != 4) {
							if (noCeiling) {
								state.cellSprites[col + rowBase] = 38;
							} else {
								state.cellSprites[col + rowBase] = 40;
							}
						} else if (noCeiling) {
							state.cellSprites[col + rowBase] = 34;
						} else {
							state.cellSprites[col + rowBase] = 32;
						}
					} else if ((state.south & 0xf) != 0
							&& (state.south & 0xf) != 4) {
						if (noCeiling) {
							if ((state.east & 0xf) != 0
									&& (state.east & 0xf) != 4
									&& (state.east & 0xf) != 5) {
								state.cellSprites[col + rowBase] = 39;
							} else {
								state.cellSprites[col + rowBase] = 30;
							}
						} else if ((state.east & 0xf) != 0
								&& (state.east & 0xf) != 4
								&& (state.east & 0xf) != 5) {
							state.cellSprites[col + rowBase] = 41;
						} else {
							state.cellSprites[col + rowBase] = 29;
						}
					} else if (noCeiling) {
						if ((state.east & 0xf) != 0 && (state.east & 0xf) != 4
								&& (state.east & 0xf) != 5) {
							state.cellSprites[col + rowBase] = 35;
						} else {
							state.cellSprites[col + rowBase] = 36;
						}
					} else if ((state.east & 0xf) != 0 && (state.east & 0xf) != 4
							&& (state.east & 0xf) != 5) {
						state.cellSprites[col + rowBase] = 33;
					} else {
						state.cellSprites[col + rowBase] = 31;
					}
				}
			}
		}
	}

	/**
	 * Procedurally place features on the level.
	 */
	private void generateLevel() {
		// Consecutive misses for the current slot; after three the slot is given up, so each row
		// takes at most twelve tries.
		int failedTries = 0;
		// Per-level limits: one of each four-cell shape (placedE, placedD), four ladderCount
		// placements and three of each side-by-side pair.
		boolean placedE = false;
		int ladderCount = 0;
		boolean placedD = false;
		int pairsA = 0;
		int pairsB = 0;
		for (int row = 0; row < 19; row++) {
			int placed = 0;
			while (placed < 4) {
				// Slot placed picks a column in its own five-column band (0..4, 5..9, 10..14 or
				// 15..19); column 20 is never chosen.
				int col = 5 * placed + Math.abs(state.random.nextInt() % 5);
				state.loadNeighbours(col * 18, row * 18);
				// nextInt() % 30 lies in -29..29, so the absolute value is 0..29.
				int roll = Math.abs(state.random.nextInt() % 30);
				// Every placement needs an empty cell standing on type 2 or 3 with no overlay yet.
				if ((state.center & 0xf) == 0
						&& (state.south & 0xf) >= 2 && (state.south & 0xf) <= 3
						&& state.pendingTiles[col + row * 21] == 0) {
					switch (roll) {
					case 0:
					case 1:
						// Puts overlay 1 in the empty cell above.
						if ((state.north & 0xf) == 0 && row > 0) {
							placed++;
							failedTries = 0;
							state.pendingTiles[col + row * 21 - 21] = 1;
							break;
						}
						failedTries++;
						break;
					case 5:
					case 6:
					case 15:
					case 16:
					case 17:
						if (!placedE && (state.north & 0xf) == 0) {
							// 243 has low nibble 3, so a neighbour outside the grid counts as
							// occupied above and as solid below; row 0 therefore never passes the
							// above test.
							short aboveSide = 243;
							if (row > 0 && col < 20) {
								aboveSide = state.tiles[col + 1 + (row - 1)
										* 21];
							}
							if ((state.east & 0xf) == 0
									&& (aboveSide & 0xf) == 0
									&& state.pendingTiles[col + 1 + row * 21] == 0) {
								short belowSide = 243;
								if (row < 18 && col < 20) {
									belowSide = state.tiles[col + 1
											+ (row + 1) * 21];
								}
								if ((belowSide & 0xf) >= 2
										&& (belowSide & 0xf) <= 3) {
									// East placement: the chosen cell and its east neighbour take
									// 16 and 17, the two cells above take 6 and 7.
									placedE = true;
									placed++;
									failedTries = 0;
									state.pendingTiles[col + 1 + row * 21] = 17;
									state.pendingTiles[col + row * 21] = 16;
									state.pendingTiles[col + 1 + (row - 1) * 21] = 7;
									state.pendingTiles[col + (row - 1) * 21] = 6;
									break;
								}
							}
							// Otherwise the west side is tried, with the chosen cell as the right
							// half.
							if (row > 0 && col > 0) {
								aboveSide = state.tiles[col - 1 + (row - 1)
										* 21];
							}
							if ((state.west & 0xf) == 0
									&& (aboveSide & 0xf) == 0
									&& state.pendingTiles[col - 1 + row * 21] == 0) {
								short belowSide = 243;
								if (row < 18 && col > 0) {
									belowSide = state.tiles[col - 1
											+ (row + 1) * 21];
								}
								if ((belowSide & 0xf) >= 2
										&& (belowSide & 0xf) <= 3) {
									placedE = true;
									placed++;
									failedTries = 0;
									state.pendingTiles[col - 1 + row * 21] = 16;
									state.pendingTiles[col + row * 21] = 17;
									state.pendingTiles[col - 1 + (row - 1) * 21] = 6;
									state.pendingTiles[col + (row - 1) * 21] = 7;
									break;
								}
							}
						}
						failedTries++;
						break;
					// These rolls never place anything.
					case 11:
					case 20:
					case 21:
						failedTries++;
						break;
					// Same two-by-two shape with 23/24 below and 13/14 above, at most once per
					// level.
					case 12:
					case 13:
					case 22:
					case 23:
						if (!placedD && (state.north & 0xf) == 0) {
							short aboveSide = 243;
							if (row > 0 && col < 20) {
								aboveSide = state.tiles[col + 1 + (row - 1)
										* 21];
							}
							if ((state.east & 0xf) == 0
									&& (aboveSide & 0xf) == 0
									&& state.pendingTiles[col + 1 + row * 21] == 0) {
								short belowSide = 243;
								if (row < 18 && col < 20) {
									belowSide = state.tiles[col + 1
											+ (row + 1) * 21];
								}
								if ((belowSide & 0xf) >= 2
										&& (belowSide & 0xf) <= 3) {
									placedD = true;
									placed++;
									failedTries = 0;
									state.pendingTiles[col + 1 + row * 21] = 24;
									state.pendingTiles[col + row * 21] = 23;
									state.pendingTiles[col + 1 + (row - 1) * 21] = 14;
									state.pendingTiles[col + (row - 1) * 21] = 13;
									break;
								}
							}
							if (row > 0 && col > 0) {
								aboveSide = state.tiles[col - 1 + (row - 1)
										* 21];
							}
							if ((state.west & 0xf) == 0
									&& (aboveSide & 0xf) == 0
									&& state.pendingTiles[col - 1 + row * 21] == 0) {
								short belowSide = 243;
								if (row < 18 && col > 0) {
									belowSide = state.tiles[col - 1
											+ (row + 1) * 21];
								}
								if ((belowSide & 0xf) >= 2
										&& (belowSide & 0xf) <= 3) {
									placedD = true;
									placed++;
									failedTries = 0;
									state.pendingTiles[col - 1 + row * 21] = 23;
									state.pendingTiles[col + row * 21] = 24;
									state.pendingTiles[col - 1 + (row - 1) * 21] = 13;
									state.pendingTiles[col + (row - 1) * 21] = 14;
									break;
								}
							}
						}
						failedTries++;
						break;
					case 14:
					case 24:
						// Puts 15 above and 25 in the chosen cell, at most four times per level.
						if (ladderCount < 4 && (state.north & 0xf) == 0 && row > 0) {
							placed++;
							ladderCount++;
							failedTries = 0;
							state.pendingTiles[col + row * 21 - 21] = 15;
							state.pendingTiles[col + row * 21] = 25;
							break;
						}
						failedTries++;
						break;
					// Two cells side by side, 19 then 20 left to right; the neighbour only has to
					// be empty, free of overlays and standing on type 2 or 3. At most three per
					// level.
					case 18:
					case 19:
						if (pairsA < 3) {
							if ((state.east & 0xf) == 0
									&& state.pendingTiles[col + 1 + row * 21] == 0) {
								short southBelowEast = 243;
								if (row < 18 && col < 20) {
									southBelowEast = state.tiles[col + 1
											+ (row + 1) * 21];
								}
								if ((southBelowEast & 0xf) >= 2
										&& (southBelowEast & 0xf) <= 3) {
									placed++;
									failedTries = 0;
									state.pendingTiles[col + 1 + row * 21] = 20;
									state.pendingTiles[col + row * 21] = 19;
									pairsA++;
									break;
								}
							}
							if ((state.west & 0xf) == 0
									&& state.pendingTiles[col - 1 + row * 21] == 0) {
								short southBelowWest = 243;
								if (row < 18 && col > 0) {
									southBelowWest = state.tiles[col - 1
											+ (row + 1) * 21];
								}
								if ((southBelowWest & 0xf) >= 2
										&& (southBelowWest & 0xf) <= 3) {
									placed++;
									failedTries = 0;
									state.pendingTiles[col - 1 + row * 21] = 19;
									state.pendingTiles[col + row * 21] = 20;
									pairsA++;
									break;
								}
							}
						}
						failedTries++;
						break;
					// Same side-by-side pair with 27 and 28.
					case 26:
					case 27:
						if (pairsB < 3) {
							if ((state.east & 0xf) == 0
									&& state.pendingTiles[col + 1 + row * 21] == 0) {
								short southBelowEast = 243;
								if (row < 18 && col < 20) {
									southBelowEast = state.tiles[col + 1
											+ (row + 1) * 21];
								}
								if ((southBelowEast & 0xf) >= 2
										&& (southBelowEast & 0xf) <= 3) {
									placed++;
									failedTries = 0;
									state.pendingTiles[col + 1 + row * 21] = 28;
									state.pendingTiles[col + row * 21] = 27;
									pairsB++;
									break;
								}
							}
							if ((state.west & 0xf) == 0
									&& state.pendingTiles[col - 1 + row * 21] == 0) {
								short southBelowWest = 243;
								if (row < 18 && col > 0) {
									southBelowWest = state.tiles[col - 1
											+ (row + 1) * 21];
								}
								if ((southBelowWest & 0xf) >= 2
										&& (southBelowWest & 0xf) <= 3) {
									placed++;
									failedTries = 0;
									state.pendingTiles[col - 1 + row * 21] = 27;
									state.pendingTiles[col + row * 21] = 28;
									pairsB++;
									break;
								}
							}
						}
						failedTries++;
						break;
					case 28:
					case 29:
						failedTries++;
						break;
					// Remaining rolls 2, 3, 4, 7, 8, 9, 10 and 25 store roll+1 as a single
					// overlay, e.g. roll 9 stores 10, drawn from overlayTiles[9].
					default:
						placed++;
						failedTries = 0;
						state.pendingTiles[col + row * 21] = (byte) (roll + 1);
						break;
					}
				} else {
					failedTries++;
				}
				// Three misses in a row give up this slot.
				if (failedTries > 2) {
					placed++;
					failedTries = 0;
				}
			}
		}
	}

	/**
	 * Loads the given level from its stream and rebuilds the board. Sprites, generated overlays,
	 * walkability and path nodes are rebuilt only when loadedLevel differs from currentLevel, so
	 * reloading the same level keeps the overlays placed before. Any exception silently aborts the
	 * remaining steps.
	 */
	public final void loadLevel(int level) {
		try {
			state.kills = 0;
			int subDir = 0;
			// Levels are stored 25 per stream: 0..24 in stream 0, 25..49 in 1, 50..74 in 2, 75 and
			// up in 3.
			if (level > 74) {
				subDir = 3;
			} else if (level > 49) {
				subDir = 2;
			} else if (level > 24) {
				subDir = 1;
			}
			DataInputStream d = state.openLevelStream(subDir);
			// skip the levels stored before the requested one in this file
			for (; level - subDir * 25 != 0; level--) {
				// Each stored level is 165 board bytes, a mark count with three bytes per mark, an
				// entry count with three bytes per entry, then two start bytes. Example: level 27
				// skips two records of stream 1.
				state.skipBytes(d, 165);
				int markTotal = state.readByte(d) & 0xff;
				state.skipBytes(d, 3 * markTotal);
				state.entryCount = state.readByte(d) & 0xff;
				state.skipBytes(d, 3 * state.entryCount + 2);
			}
			// 165 bytes = 15 rows of 11 bytes.
			byte[] board = new byte[165];
			state.readBytes(d, board);
			// Blocks the calling thread for one second before continuing.
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {
			}
			// Tables are sized once for the 21×19 grid (399 cells); paths holds 50 nodes of six
			// bytes.
			if (state.tiles == null) {
				state.cellSprites = new byte[399];
				state.walkable = new byte[399];
				state.tiles = new short[399];
				state.entityIndex = new int[399];
				state.paths = new byte[300];
				state.bulletX = new byte[50];
				state.bulletY = new byte[50];
				state.pendingTiles = new byte[399];
				state.cellMarks = new byte[399];
			}
			// Row 18 (indices 378..398) is filled with 243, low nibble 3, beneath the loaded rows.
			for (int col = 0; col < 21; col++) {
				state.tiles[col + 378] = 243;
			}
			int boardIndex = 0;
			// Loaded rows 3..17 start at cell 3*21 = 63; rows 0..2 are not written here.
			int cellIndex = 63;
			state.markCount = 0;
			// each board byte packs two cells, one per nibble
			for (int row = 3; row < 18; row++) {
				for (int pair = 0; pair < 11; pair++) {
					state.cellMarks[cellIndex] = 0;
					// High nibble first, then low nibble; each stored tile gets variant 15 through
					// | 240.
					state.tiles[cellIndex] = (short) ((board[boardIndex] >> 4 & 15) | 240);
					state.entityIndex[cellIndex] = -1;
					// Type 1 never stays in tiles: the cell becomes empty with mark 7 and counts
					// toward markCount.
					if ((state.tiles[cellIndex] & 15) == 1) {
						state.tiles[cellIndex] = 240;
						state.cellMarks[cellIndex] = 7;
						state.markCount++;
					}
					cellIndex++;
					// The eleventh byte's low nibble would be column 21, so it is skipped: pair 10
					// gives 21, not below 21.
					if (pair * 2 + 1 < 21) {
						state.cellMarks[cellIndex] = 0;
						state.tiles[cellIndex] = (short) ((board[boardIndex] & 15) | 240);
						state.entityIndex[cellIndex] = -1;
						if ((state.tiles[cellIndex] & 15) == 1) {
							state.tiles[cellIndex] = 240;
							state.cellMarks[cellIndex] = 7;
							state.markCount++;
						}
						cellIndex++;
					}
					boardIndex++;
				}
			}
			// computeSprites clears pendingTiles, so it has to come before generateLevel; a
			// failure in either is ignored and loading continues.
			try {
				if (state.loadedLevel != state.currentLevel) {
					computeSprites();
					generateLevel();
				}
			} catch (Exception ex) {
			}
			// Each mark is a type, a column and a row relative to row 3, stored as type minus 5,
			// e.g. type 7 becomes mark 2.
			byte markTotal = state.readByte(d);
			for (int i = 0; i < markTotal; i++) {
				byte markType = state.readByte(d);
				byte markX = state.readByte(d);
				int markRow = state.readByte(d) + 3;
				state.cellMarks[markX + markRow * 21] = (byte) (markType - 6 + 1);
			}
			state.prepareEntries();
			byte entryTotal = state.readByte(d);
			// entries is reallocated to the count read here and entryCount restarts at 0, so
			// addEntry fills from slot 0.
			state.entryHits = new int[entryTotal];
			state.entries = new int[entryTotal][13];
			state.entryCount = 0;
			for (int i = 0; i < entryTotal; i++) {
				byte type = state.readByte(d);
				int cellX = state.readByte(d);
				int cellY = state.readByte(d) + 3;
				addEntry(type, cellX, cellY);
			}
			// Start cell to pixels with the same three-row offset: stored (2, 4) gives (36, 126).
			state.startX = state.readByte(d) * 18;
			state.startY = state.readByte(d) * 18 + 3 * 18;
			state.originX = state.startX;
			state.originY = state.startY;
			state.focusX = 250;
			state.shakeX = state.focusY = state.shakeY = 0;
			d.close();
			if (state.loadedLevel != state.currentLevel) {
				for (int row = 17; row >= 0; row--) {
					int rowBase = row * 21;
					for (int col = 20; col >= 0; col--) {
						// Same walkability rule as computeSprites for rows 17..0; row+1 is at most
						// 18 here, so no bounds test is needed.
						byte belowSolid = (byte) (((state.tiles[col + rowBase + 21] & 15) >= 2
								&& (state.tiles[col + rowBase + 21] & 15) <= 3 || (state.tiles[col
								+ rowBase + 21] & 15) == 5) ? 1 : 0);
						byte walkValue;
						if (!((state.tiles[col + rowBase] & 15) >= 2 && (state.tiles[col
								+ rowBase] & 15) <= 3)
								&& ((state.tiles[col + rowBase] & 15) == 4
								|| (state.tiles[col + rowBase] & 15) == 5 || belowSolid != 0)) {
							if ((state.tiles[col + rowBase + 21] & 15) != 0
									&& (state.tiles[col + rowBase + 21] & 15) != 4) {
								walkValue = 2;
							} else {
								walkValue = 1;
							}
						} else {
							walkValue = 0;
						}
						state.walkable[col + rowBase] = walkValue;
					}
				}
				// Builds path nodes from type 5 cells, scanning rows 18 down to 3: one node on the
				// cell above when it is empty, and one on the cell itself when it stands on type 2
				// or 3 or has a walkable horizontal neighbour. Each node is six bytes: column,
				// row, then four neighbour node indices.
				state.pathCount = 0;
				for (int row = 18; row >= 3; row--) {
					int rowBase = row * 21;
					for (int col = 20; col >= 0; col--) {
						if ((state.tiles[rowBase + col] & 15) == 5) {
							state.loadNeighbours(col * 18, (row - 1) * 18);
							int nodeBase = state.pathCount * 6;
							if ((state.center & 15) == 0) {
								state.paths[nodeBase] = (byte) col;
								state.paths[nodeBase + 1] = (byte) (row - 1);
								state.pathCount++;
								// nodeBase moves on so the second test cannot overwrite the node
								// just added.
								nodeBase = state.pathCount * 6;
							}
							state.loadNeighbours(col * 18, row * 18);
							if ((state.south & 15) >= 2 && (state.south & 15) <= 3) {
								state.paths[nodeBase] = (byte) col;
								state.paths[nodeBase + 1] = (byte) row;
								state.pathCount++;
							} else if ((col > 0 && state.walkable[rowBase + (col - 1)] != 0)
									|| (col < 20 && state.walkable[rowBase + (col + 1)] != 0)) {
								state.paths[nodeBase] = (byte) col;
								state.paths[nodeBase + 1] = (byte) row;
								state.pathCount++;
							}
						}
					}
				}
				// link every path node to its nearest aligned neighbour in each direction
				for (int node = 0; node < state.pathCount; node++) {
					// 127 marks a direction with no neighbour; best distances start at 100, above
					// any distance on the grid.
					int nodeBase = node * 6;
					state.paths[nodeBase + 2] = 127;
					state.paths[nodeBase + 3] = 127;
					state.paths[nodeBase + 4] = 127;
					state.paths[nodeBase + 5] = 127;
					int bestLower = 100;
					int bestHigher = 100;
					for (int other = 0; other < state.pathCount; other++) {
						// Vertical links need the same column and alignedV's approval. Slot 3 gets
						// the nearest node with a smaller row, slot 2 the nearest with a larger or
						// equal row; the strict test keeps the first of equal distances. Example:
						// node at row 10 with others at rows 4 and 7 links slot 3 to the row 7
						// node.
						if (node != other
								&& state.paths[node * 6] == state.paths[other * 6]
								&& state.alignedV(state.paths[node * 6 + 1],
										state.paths[other * 6 + 1], state.paths[node * 6])) {
							if (state.paths[node * 6 + 1] > state.paths[other * 6 + 1]
							) {
								if (state.paths[node * 6 + 1] - state.paths[other * 6 + 1] < bestLower) {
									state.paths[nodeBase + 1 + 2] = (byte) other;
									bestLower = state.paths[node * 6 + 1] - state.paths[other * 6 + 1];
								}
							} else if (state.paths[other * 6 + 1] - state.paths[node * 6 + 1] < bestHigher) {
								state.paths[nodeBase + 1 + 1] = (byte) other;
								bestHigher = state.paths[other * 6 + 1] - state.paths[node * 6 + 1];
							}
						}
					}
					bestLower = 100;
					bestHigher = 100;
					for (int other = 0; other < state.pathCount; other++) {
						// Horizontal links need the same row and alignedH's approval; slot 5 gets
						// the nearest smaller column, slot 4 the nearest larger or equal one.
						if (node != other
								&& state.paths[node * 6 + 1] == state.paths[other * 6 + 1]
								&& state.alignedH(state.paths[other * 6], state.paths[node * 6],
										state.paths[node * 6 + 1])) {
							if (state.paths[node * 6] > state.paths[other * 6]) {
								if (state.paths[node * 6] - state.paths[other * 6] < bestLower) {
									state.paths[nodeBase + 1 + 4] = (byte) other;
									bestLower = state.paths[node * 6] - state.paths[other * 6];
								}
							} else if (state.paths[other * 6] - state.paths[node * 6] < bestHigher) {
								state.paths[nodeBase + 1 + 3] = (byte) other;
								bestHigher = state.paths[other * 6] - state.paths[node * 6];
							}
						}
					}
				}
			}
			// Runs on every load, including when the node graph was kept from before.
			state.buildPaths();
			state.loadedLevel = state.currentLevel;
			state.flagA = false;
			state.flagB = false;
			state.flagC = false;
			state.flagD = false;
			state.frame = 0;
			// Sets the even indices 0 to 8 of slots to -1.
			for (int i = 0; i < 5; i++) {
				state.slots[i * 2] = -1;
			}
			state.flagE = false;
			state.delay = 10;
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends one entry at entryCount: slot 0 holds type minus 13, slots 2/3 the current pixel
	 * position, and 7/8 the same spawn position that reset copies back; other slots start at 0 or
	 * -1. Example: cell (5, 7) gives pixels (90, 126). entries must already have room for it.
	 */
	private void addEntry(int type, int cellX, int cellY) {
		// new entity
		state.entries[state.entryCount][0] = type - 13;
		state.entries[state.entryCount][1] = 5;
		state.entries[state.entryCount][2] = cellX * 18;
		state.entries[state.entryCount][3] = cellY * 18;
		state.entries[state.entryCount][7] = cellX * 18;
		state.entries[state.entryCount][8] = cellY * 18;
		state.entries[state.entryCount][4] = 0;
		state.entries[state.entryCount][5] = 0;
		state.entries[state.entryCount][6] = 0;
		state.entries[state.entryCount][9] = 0;
		state.entries[state.entryCount][10] = -1;
		state.entries[state.entryCount][11] = -1;
		state.entries[state.entryCount][12] = -1;
		state.entryCount++;
	}
}
