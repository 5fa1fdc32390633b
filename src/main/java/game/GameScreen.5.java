/*
 * Runs the per-frame logic for entities that move over a 21-column grid of 18-pixel cells.
 * updateEntities walks the entity table from last to first and tests each entity against the
 * cursor cell. When an entity sits aligned on a cell, it recomputes the entity's state from
 * neighbour tile flags, calling chooseDirection for walkers. It then draws the entity for its
 * state and moves it on timers kept in entityTimes. The neighbour fields leftFlags, leftCell,
 * tileWest, tileHere and downCell are read right after updateCellNeighbors is called for a
 * position. drawMap paints a two-pixel-per-cell minimap of rows 3 to 17.
 */
package game;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game screen: decides how a cell entity moves, updates and draws all entities
// every frame, and draws the minimap. Members used here but declared elsewhere
// in the class:
//   public void updateCellNeighbors(int x, int y);
//   public void drawTile(int x, int y, int tile, Graphics bufferGraphics2, Graphics screenGraphics);
//   public boolean hasOpenNeighbor(int x, int y, int side, boolean check);
//   public boolean canSlideHorizontal(int targetX, int cellX, int targetY);
//   public boolean planMove(int index, int cellX, int cellY, int targetX, int targetY);
//   public void drawTileMap(Graphics graphics, int x, int y, boolean flag, int variant);
public class GameScreen extends GameCanvas implements Runnable {

	public long lastTick;

	public StringBuffer message = null;
	public Graphics bufferGraphics2;
	public Graphics screenGraphics;

	public int animPos = 0;

	public int actionFlags;
	public int lineCount;

	public Random random;

	public Graphics canvasGraphics;

	public int cursorX;
	public int cursorY;

	/**
	 * -5000 keeps the pointer far outside every cell; resetPointer and redraw put both coordinates
	 * back to this value.
	 */
	public int pointerX = -5000;
	public int pointerY = -5000;

	public int gameMode = 1;

	/**
	 * Energy values 6 and 15 switch off the collision test in updateEntities, and a collision sets
	 * it to 6.
	 */
	public int energy = 16;

	public int dragOffset = 0;

	public int counter2 = 0;
	public boolean blinking = false;
	public boolean exploded = false;
	public boolean active = false;

	public int animFrame = 0;

	// camera position in pixels
	public int cameraX = 170;
	public int cameraY = 0;

	/**
	 * Number of live rows in cellEntities and entityTimes; updateEntities visits indices
	 * entityCount-1 down to 0.
	 */
	public int entityCount = 0;
	// map info, 21 cells per row
	public short[] cellFlags = null;

	/**
	 * Indexed like cellFlags (x + y * 21); an entity in state 4, or exploding in state 14, moves
	 * to state 6 once its cell's entry is 0.
	 */
	public long[] tileTimes = null;

	/**
	 * Indexed like cellFlags; drawMap paints 7 orange and any other nonzero value green.
	 */
	public byte[] cellContent;
	// 0 = none, 1 = up, 2 = down, 3 = right, 4 = left
	public int lastDirection = 3;

	/**
	 * Sprite offsets for the six steps of state 7; frameDelays gives the milliseconds each step
	 * lasts, indexed by the same step.
	 */
	public int[] animFrames = {0, 1, 0, 1, 2, 3};

	public int[] frameDelays = {120, 240, 120, 240, 120, 120};

	public boolean arrived = false;

	// per entity: [0] kind, [1] state, [2]/[3] pixel position, [4] facing (0 = +x, 1 = -x),
	// [5] vertical direction, [6] animation frame, [7]/[8] return position,
	// [10] set when aligned to a cell, [11] route flag
	public int[][] cellEntities;

	/**
	 * Last step time per entity in milliseconds, except in state 6, where it counts frames.
	 */
	public long[] entityTimes;

	public Graphics bufferGraphics;

	public int leftFlags;

	public int leftCell;

	public int tileWest;

	public int tileHere;

	public int downCell;

	public int animFrame2 = 0;

	/**
	 * Picks the next state of an entity standing on a cell.
	 */
	public int chooseDirection(int i) {
		// Unless a rule below overrides it, the entity keeps its current state.
		int nextState = cellEntities[i][1];

		updateCellNeighbors(cellEntities[i][2], cellEntities[i][3]);

		// Cleared before planMove, which may set a suggested direction that the checks below can
		// still veto.
		lastDirection = 0;

		// Pixel position to cell, e.g. x = 40 gives column 2.
		int targetBoxX = cellEntities[i][2] / 18;
		int targetBoxY = cellEntities[i][3] / 18;

		Math.abs(cursorX / 18 - targetBoxX);
		int dyAbs = Math.abs(cursorY / 18 - targetBoxY);

		// The route is open only when the cursor is in the same row and canSlideHorizontal accepts
		// the run between the two columns.
		arrived = dyAbs == 0 && canSlideHorizontal(targetBoxX, cursorX / 18, targetBoxY);

		if (!arrived) {			//trace a route
			// A planned move is dropped when the neighbour's low nibble forbids it: sideways moves
			// are blocked by 2, and moves 1 and 2 need a 5.
			if (planMove(i, cursorX / 18, cursorY / 18, targetBoxX, targetBoxY)) {
				if (lastDirection == 4 && (leftCell & 0x0F) == 2) {
					lastDirection = 0;
				} else if (lastDirection == 3 && (leftFlags & 0x0F) == 2) {
					lastDirection = 0;
				} else if (lastDirection == 2 && (tileWest & 0x0F) != 5) {
					lastDirection = 0;
				} else if (lastDirection == 1 && (downCell & 0x0F) != 5) {
					lastDirection = 0;
				}
			} else {
				// With no route, slot 11 is marked -1 and the entity falls back to the random
				// rules below.
				cellEntities[i][11] = -1;
				lastDirection = 0;
			}
		}

		// Defaults for columns off the grid; 242 & 0x0F is 2, nonzero, so a missing column counts
		// as occupied.
		short cellFlagAbove = 242;
		short cellFlagBelow = 242;

		if (arrived) {					//open path
			if (cursorX > cellEntities[i][2])
				lastDirection = 3;
			else
				lastDirection = 4;
		} else if (lastDirection != 4 && lastDirection != 3) {
			// cells one row below, to the right and to the left
			if (targetBoxX < 20)
				cellFlagAbove = cellFlags[targetBoxX + 1 + (targetBoxY + 1) * 21];

			// The guards keep column 0 and column 20 from reading across into the neighbouring
			// row.
			if (targetBoxX > 0)
				cellFlagBelow = cellFlags[targetBoxX - 1 + (targetBoxY + 1) * 21];

			// Only for an entity in state 1 with no plan, and only about one time in three
			// (nextInt() % 3 can be -2 to 2). A side must be empty while the diagonal cell below
			// it is not. Slot 5 is then set and the entity drops to walking.
			if (lastDirection == 0 && cellEntities[i][1] == 1 && random.nextInt() % 3 == 0
					&& ((leftFlags & 0x0F) == 0 && (cellFlagAbove & 0x0F) != 0 || (leftCell & 0x0F) == 0 && (cellFlagBelow & 0x0F) != 0)) {
				if ((leftFlags & 0x0F) == 0 && (cellFlagAbove & 0x0F) != 0) {
					if ((leftCell & 0x0F) == 0 && (cellFlagBelow & 0x0F) != 0) {
						//random turn in new direction
						cellEntities[i][5] = random.nextInt() % 2 == 0 ? 0 : 1;
					} else {
						cellEntities[i][5] = 0;
					}
				} else {
					cellEntities[i][5] = 1;
				}
				nextState = 0;
			}
			// A planned move 1, or a random third of idle walkers over a 5 below, switches to
			// state 1 with slot 5 = 2.
			if (lastDirection == 1 || cellEntities[i][1] == 0 && (downCell & 0x0F) == 5 && lastDirection == 0 && random.nextInt() % 3 == 0) {
				cellEntities[i][5] = 2;
				return 1;
			}
			if (lastDirection == 2 || cellEntities[i][1] == 0 && (tileHere & 0x0F) == 5 && lastDirection == 0 && random.nextInt() % 3 == 0) {
				cellEntities[i][5] = 1;
				return 1;
			}
		}

		// A horizontal choice sets the facing in slot 4 and always means walking (state 0).
		if (lastDirection == 3) {
			//go right
			cellEntities[i][4] = 0;
			nextState = 0;
		} else if (lastDirection == 4) {
			//go left
			cellEntities[i][4] = 1;
			nextState = 0;
		}

		// Returns state 2 when the current tile's low nibble is 4 and either nothing lies below or
		// the entity was walking.
		if ((tileHere & 0x0F) == 4 && ((downCell & 0x0F) == 0 || cellEntities[i][1] == 0))
			return 2;

		// && binds tighter than ||, so the state-2 exception applies only to the facing-left test.
		if (cellEntities[i][4] == 0 && (leftFlags & 0x0F) == 4 || cellEntities[i][4] == 1 && (leftCell & 0x0F) == 4 && cellEntities[i][1] != 2) {
			return 17;//angry animation
		}
		return nextState;
	}

	public void updateEntities() {
		// Any exception while handling one entity is caught and ignored, and the loop goes on with
		// the next entity.
		for (int i = entityCount - 1; i >= 0; i--) {

			try {
				int type2 = cellEntities[i][0];
				int direction = cellEntities[i][4];
				int directionVertical = cellEntities[i][5];
				// collision with the player
				if (cellEntities[i][1] != 5 && cellEntities[i][1] != 10 && !exploded && !active && energy != 6 && energy != 15) {
					// Within a shared cell, a hit needs the cursor's left or right edge strictly
					// inside the entity's span. Entity at 36 and cursor at 40 hits (40 > 36, 40 <
					// 54), but equal positions never do.
					if (cellEntities[i][2] / 18 == cursorX / 18 && cellEntities[i][3] / 18 == cursorY / 18) {
						if (cursorX > cellEntities[i][2] && cursorX < cellEntities[i][2] + 18 || cursorX + 18 > cellEntities[i][2] && cursorX + 18 < cellEntities[i][2] + 18) {
							animFrame = 0;
							energy = 6;
							counter2 = 0;
						}
					} else if (direction == 0 && cellEntities[i][2] / 18 + 1 == cursorX / 18 && cellEntities[i][2] % 18 != 0
							&& cellEntities[i][3] / 18 == cursorY / 18) {
						animFrame = 0;
						energy = 6;
						counter2 = 0;
					}
				}

				long newTime = System.currentTimeMillis();

				int frames = 6;

				int type = cellEntities[i][1];

				int explosion = 0;

				int state;
				// While exploded or active, every entity is forced into state 14, and those in
				// state 4 are marked as exploding.
				if (!exploded && !active) {
					int nextType = type;
					// States are recomputed only when an entity has just landed exactly on a cell
					// (slot 10).
					if (cellEntities[i][10] == 1) {

						updateCellNeighbors(cellEntities[i][2], cellEntities[i][3]);

						cellEntities[i][10] = 0;
						cellEntities[i][6] = 0;

						// A zero timestamp lets the new state's first timed step run on this same
						// frame.
						entityTimes[i] = 0L;

						// Kind 1 falling (12) locks in state 4 and marks its cell's high byte. If
						// there is support below it walks, turning back when hasOpenNeighbor says
						// the way ahead is shut. Otherwise it falls.
						if (type2 == 1) {
							if (type == 12) {
								entityTimes[i] = newTime;
								nextType = 4;
								// The 0xFF00 mark counts as support for entities above; states 7
								// and 10 clear it with & 0xFF.
								cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] |= 0xFF00;
							} else if ((downCell & 0xF0) == 0xF0 && (downCell & 0x0F) != 0 || (downCell & 0xFF00) == 0xFF00) {
								nextType = 0;

								if (!hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, direction, false)) {
									if (direction == 0)
										cellEntities[i][4] = 1;
									else
										cellEntities[i][4] = 0;
								}
							} else {
								nextType = 12;
							}
						} else if (type == 12) {
							if (((downCell & 0xF0) == 0xF0 && (downCell & 0x0F) != 0 || (downCell & 0xFF00) == 0xFF00) && (downCell & 0x0F) != 4
									&& (tileHere & 0x0F) >= 2 && (tileHere & 0x0F) <= 3) {
								nextType = 4;
								cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] |= 0xFF00;
							} else {
								if ((tileHere & 0x0F) == 4) {
									nextType = 2;
									entityTimes[i] = newTime;
								} else if ((downCell & 0x0F) != 0 && (downCell & 0x0F) != 4
										&& ((downCell & 0xF0) == 0xF0 && (downCell & 0x0F) != 0 || (downCell & 0xFF00) == 0xFF00)) {
									nextType = 0;
								}

								// nextType still equals 12 here unless a branch above changed it,
								// so turning happens only after landing.
								if (nextType != 12) {
									boolean retardLeft = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 0, true);
									boolean retardRight = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 1, true);

									if (!retardLeft)
										cellEntities[i][4] = 1;
									else if (!retardRight)
										cellEntities[i][4] = 0;
								}
							}
						} else if ((tileHere & 0x0F) != 4 && (tileHere & 0x0F) != 5 && ((downCell & 0xF0) != 0xF0 || (downCell & 0x0F) == 0)
								&& (downCell & 0xFF00) != 0xFF00) {
							nextType = 12;
						} else if ((tileHere & 0xF0) == 0xF0 && (tileHere & 0x0F) >= 2 && (tileHere & 0x0F) <= 3) {
							nextType = 6;
						} else {
							// An entity whose way ahead is shut turns around before its next move
							// is chosen.
							boolean retardLeft = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 0, true);
							boolean retardRight = hasOpenNeighbor(cellEntities[i][2] / 18, cellEntities[i][3] / 18, 1, true);

							if (!retardLeft && direction == 0) {
								cellEntities[i][4] = 1;
							}

							if (!retardRight && direction == 1) {
								cellEntities[i][4] = 0;
							}

							switch (type) {
							case 1:
								if (directionVertical == 1 && (tileWest & 0x0F) == 2) {
									cellEntities[i][5] = 2;
									nextType = chooseDirection(i);
									break;
								}
								// Leaving state 1 when the tile in the travel direction no longer
								// has a 5 low nibble resets the state to 0 before chooseDirection
								// reads it.
								if (directionVertical == 1 && (tileHere & 0x0F) != 5 || directionVertical == 2 && (downCell & 0x0F) != 5) {
									cellEntities[i][1] = 0;
									nextType = chooseDirection(i);
									break;
								}
								nextType = chooseDirection(i);
								break;
							default:
								cellEntities[i][1] = 0;
								nextType = chooseDirection(i);
								break;
							}
						}
					}

					cellEntities[i][1] = nextType;
					state = nextType;
				} else {
					if (type == 4) {
						explosion = 1;
					}
					state = 14;
				}

				// Facing and frame are read again because the transitions above may have changed
				// them.
				int frame = cellEntities[i][6];

				direction = cellEntities[i][4];

				directionVertical = cellEntities[i][5];

				switch (state) {
				case 0:
				case 12: {
					int image;
					int height;
					if (type2 == 1) {
						image = direction == 0 ? 524288 : 524294;
						height = 24;
					} else {
						if (cellEntities[i][1] == 12) {
							image = direction == 0 ? 458772 : 458773;
						} else {
							image = direction == 0 ? 458752 : 458755;
						}
						height = 24;
						frames = 3;
					}

					// With height 24 the vertical offset is 12 - 6 = 6, while most other states
					// use 9.
					drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + ((height >> 1) - (height - 18)) - cameraY, image + frame, bufferGraphics2, screenGraphics);
					if (newTime - entityTimes[i] >= (type2 == 0 ? 60L : 60L)) {
						if (cellEntities[i][1] == 0) {
							// Either kind moves 1 pixel a step: 18 / (3 * 4) = 1 for kind 0 and 18
							// / (6 * 2) = 1 for kind 1, so 18 steps per cell.
							cellEntities[i][2] += direction == 0 ? 18 / (frames * (type2 == 0 ? 4 : 2))
									: -(18 / (frames * (type2 == 0 ? 4 : 2)));
							cellEntities[i][6]++;
							cellEntities[i][6] %= frames;

							entityTimes[i] = newTime;
						} else if (cellEntities[i][1] == 12) {
							// The timestamp is not refreshed here, so after 60 ms a falling entity
							// drops 6 pixels on every call, three calls per cell.
							cellEntities[i][3] += 6;
						}
					}

					// Being exactly on a cell corner raises the flag that triggers the next state
					// decision.
					if (cellEntities[i][2] % 18 == 0 && cellEntities[i][3] % 18 == 0) {
						cellEntities[i][10] = 1;
					}
					break;
				}
				// Climbing moves 3 pixels every 100 ms, six steps per cell, cycling three sprite
				// frames.
				case 1:
					drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY, 458762 + frame, bufferGraphics2, screenGraphics);
					if (newTime - entityTimes[i] >= 100L) {
						cellEntities[i][6]++;
						cellEntities[i][6] %= 3;
						if (directionVertical == 1) {
							cellEntities[i][3] -= 3;
						} else {
							cellEntities[i][3] += 3;
						}
						if (cellEntities[i][3] % 18 == 0) {
							cellEntities[i][10] = 1;
						}
						entityTimes[i] = newTime;
					}
					break;
				// Moves 3 pixels every 120 ms on two frames and raises the flag on each column
				// boundary.
				case 2:
					drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 + 3 - cameraY, (direction == 0 ? 458758 : 458760) + frame, bufferGraphics2, screenGraphics);
					if (newTime - entityTimes[i] >= 120L) {
						entityTimes[i] = newTime;
						cellEntities[i][6]++;
						cellEntities[i][6] %= 2;
						cellEntities[i][2] += direction == 0 ? 3 : -3;
						if (cellEntities[i][2] % 18 == 0) {
							cellEntities[i][10] = 1;
						}
					}
					break;
				case 4:
					drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY,
							direction == 0 ? type2 == 1 ? 524314 : 458765 : type2 == 1 ? 524316 : 458767, bufferGraphics2, screenGraphics);

					// State 4 checks the cell under it in tileTimes; a 0 there sends the entity to
					// state 6.
					if (tileTimes[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] == 0L) {
						cellEntities[i][1] = 6;
						entityTimes[i] = 0L;
						break;
					}

					if (type2 == 1 && newTime - entityTimes[i] >= 5000L) {
						// After 5 s, kind 1 looks at the next cell in its facing and turns back if
						// that cell is 2 to 3, 0 or 4, then starts state 7.
						updateCellNeighbors(cellEntities[i][2] + (direction == 0 ? 18 : -18), cellEntities[i][3]);
						if ((tileWest & 0x0F) >= 2 && (tileWest & 0x0F) <= 3 || (tileHere & 0x0F) == 0 || (tileHere & 0x0F) == 4) {
							if (direction == 0)
								cellEntities[i][4] = 1;
							else
								cellEntities[i][4] = 0;
						}

						cellEntities[i][1] = 7;
						cellEntities[i][6] = 0;
					}
					break;
				// State 5 is drawn and advanced only in game mode 3, and it raises the alignment
				// flag after each full frame cycle.
				case 5:
					if (gameMode == 3) {
						if (blinking)
							blinking = false;

						int frameCount = 6;
						if (type2 == 0) {
							frameCount = 3;
						}

						drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY, (type2 == 1 ? 524300 : 458769) + frame, bufferGraphics2, screenGraphics);

						if (newTime - entityTimes[i] >= 120L) {
							cellEntities[i][6]++;
							cellEntities[i][6] %= frameCount;
							entityTimes[i] = newTime;

							if (cellEntities[i][6] == 0) {
								cellEntities[i][10] = 1;
							}
						}
					}
					break;
				case 6:
					drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY,
							direction == 0 ? type2 == 1 ? 524315 : 458766 : type2 == 1 ? 524317 : 458768, bufferGraphics2, screenGraphics);

					// the timer counts frames here before the entity goes to sleep
					if ((entityTimes[i] += 1L) == 4L) {
						cellEntities[i][1] = 10;
						entityTimes[i] = newTime;
					}
					break;
				case 7:
					drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY,
							(direction == 0 ? 524306 : 524310) + animFrames[frame], bufferGraphics2, screenGraphics);

					// Each of the six steps waits its frameDelays entry, between 120 and 240 ms.
					if (newTime - entityTimes[i] >= frameDelays[frame]) {
						entityTimes[i] = newTime;
						cellEntities[i][6]++;
						cellEntities[i][6] %= 6;
						// Step 4 frees the cell's mark and lifts the entity one row. Step 5 snaps
						// it into the next column, e.g. x = 40 facing +x becomes (2 + 1) * 18 =
						// 54.
						if (cellEntities[i][6] == 4) {
							cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] &= 0xFF;
							cellEntities[i][3] -= 18;
							break;
						}
						if (cellEntities[i][6] == 5) {
							cellEntities[i][2] = (cellEntities[i][2] / 18 + (direction == 0 ? 1 : -1)) * 18;//new cell
							cellEntities[i][3] = cellEntities[i][3] / 18 * 18;
							break;
						}
						if (cellEntities[i][6] == 0) {
							cellEntities[i][10] = 1;
						}
					}
					break;
				case 10:
					// back to the return position after a while
					if (newTime - entityTimes[i] >= 10000L) {
						cellEntities[i][2] = cellEntities[i][7];
						cellEntities[i][3] = cellEntities[i][8];
						cellEntities[i][1] = 5;
						entityTimes[i] = newTime;
						cellFlags[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] &= 0xFF;
					}
					break;
				case 14:
					if (exploded) {
						drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 - cameraY - 4,
								type2 == 1 ? explosion != 0 ? 524319 : 524318 : explosion != 0 ? 458775 : 458774, bufferGraphics2, screenGraphics);
					}

					// An exploding entity moves to state 6 once its cell's tileTimes entry is 0.
					if (explosion != 0 && tileTimes[cellEntities[i][2] / 18 + cellEntities[i][3] / 18 * 21] == 0L) {
						cellEntities[i][1] = 6;
						entityTimes[i] = 0L;
					}
					break;
				case 17:
					// Moves 6 pixels every 240 ms, three steps per cell.
					drawTile(cellEntities[i][2] + 9 - cameraX, cellEntities[i][3] + 9 + 3 - cameraY, (direction == 0 ? 458776 : 458777) + frame, bufferGraphics2, screenGraphics);
					if (newTime - entityTimes[i] >= 240L) {
						entityTimes[i] = newTime;
						cellEntities[i][6]++;
						cellEntities[i][6] %= 3;
						cellEntities[i][2] += direction == 0 ? 6 : -6;
						if (cellEntities[i][2] % 18 == 0) {
							cellEntities[i][10] = 1;
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Collects garbage, then pauses 50 ms, ignoring an interrupt.
	 */
	public void waitFrame() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	public void resetPointer() {
		pointerX = -5000;
		pointerY = -5000;
	}

	public void redraw(int id) {
		pointerX = -5000;
		pointerY = -5000;

		// The pointer is parked off-grid before the map is drawn again with the given variant.
		drawTileMap(canvasGraphics, cameraX, animFrame2, true, id);
	}

	public void drawMap() {

		// The 42 by 30 interior matches 21 columns by 15 rows at 2 pixels each, inside a one-pixel
		// border.
		bufferGraphics.setColor(0x263163);
		bufferGraphics.fillRect(1, 1, 42, 30);

		bufferGraphics.setColor(0x000000);
		bufferGraphics.drawRect(0, 0, 43, 31);

		for (int y = 17; y >= 3; y--) {
			for (int x = 20; x >= 0; x--) {
				int cell = x + y * 21;

				if (cellContent[cell] != 0) {
					if (cellContent[cell] == 7) {
						bufferGraphics.setColor(0xFA6801);
					} else
						bufferGraphics.setColor(0x218C04);

					bufferGraphics.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
				}

				// Flag colours are painted after content, so a cell with a low nibble of 2 to 5
				// shows the flag colour.
				if ((cellFlags[cell] & 0x0F) >= 2 && (cellFlags[cell] & 0x0F) <= 3) {
					bufferGraphics.setColor(0x5577AA);
					bufferGraphics.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
				} else
					switch (cellFlags[cell] & 0x0F) {
					case 4:
						bufferGraphics.setColor(0x6D6D6D);
						bufferGraphics.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
						break;
					case 5:
						bufferGraphics.setColor(0xD5A068);
						bufferGraphics.fillRect(1 + x * 2, 1 + (y - 3) * 2, 2, 2);
						break;
					default:
						break;
					}
			}
		}
	}

}
