/*
 * Runs a tile-based player and path-search logic on a grid 21 cells wide with 18-pixel cells,
 * where a cell's index is column + row * 21. updateGame3 is called once per tick: it draws the
 * player for the current value of energy, which acts as a state number, then moves the player,
 * advances animation by elapsed milliseconds and switches state. resetMovable fills gd_tmpProfits
 * with the path nodes open to the player's row, and it must run before planMove, which searches
 * the node graph in gd_entityInfo with tryPush to give an entity a direction toward those nodes.
 * The search and its two line checks talk through shared fields (gd_visited, gd_dones, gd_xlock,
 * gd_curent, gd_tmpDir, gd_entNo2, gd_xfit), not through return values.
 */
package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable 
{
	public long lastTick;
	public StringBuffer hintText = null;
	public StringBuffer message = null;
	public Graphics bufferGraphics2;
	public Graphics screenGraphics;
	public int animPos = 0;
	public SoundPlayer soundPlayer;
	public int soundLevel = 1;
	public static Font font;
	public int lineCount;
	public int screenWidth;
	public int screenHeight;
	public Graphics canvasGraphics;
	public int cursorX;
	public int cursorY;
	public int livesLeft = 5;
	public int boxCount;
	/**
	 * State number used by updateGame3's switch; the starting value 16 has no case, so nothing is
	 * drawn or moved until something else sets it.
	 */
	public int energy = 16;
	public int actionType2 = 0;
	public int dragDir = 0;
	public int offsetX = 0;
	public int tick = 0;
	public int counter = 0;
	public int counter2 = 0;
	// walking frames facing right, facing left, and the step width of each frame
	public int[][] spriteFrames = { { 655366, 655367, 655368, 655369, 655370, 655371, 655372, 655373 },
			{ 655374, 655375, 655376, 655377, 655378, 655379, 655380, 655381 }, { 0, 0, 3, 3, 3, 3, 3, 3 } };
	public int animFrame = 0;
	public boolean moveKeyHeld = false;
	public boolean sliding = false;
	public int mapOriginX = 170;
	public int mapOriginY = 0;
	public int entityCount = 0;
	/**
	 * Per-cell flags indexed column + row * 21; updateGame3 reads the low nibble as the cell type
	 * and counts it only when the next nibble is 0xf.
	 */
	public short[] cellFlags = null;
	/**
	 * Per-cell values the two line checks read, where 0 blocks the line; digging sets the cell to
	 * 2.
	 */
	public byte[] cellCover = null;
	/**
	 * Millisecond time at which a cell was dug; state 4 waits until the player's cell holds 0
	 * again.
	 */
	public long[] tileTimes = null;
	public boolean gameOver = false;
	public long curTicks = 0L;
	public long lastTicks = 0L;
	public int gd_dir = 3;
	/**
	 * Number of six-byte nodes in gd_entityInfo, used as the bound for every node loop.
	 */
	public byte gd_entCount2;
	// path nodes, six bytes each: x, y and the neighbour reached in each of the four directions
	public byte[] gd_entityInfo;
	public byte[] gd_dones;
	public byte[] gd_visited;
	public byte gd_entCount3;
	/**
	 * Node indices collected by resetMovable; only the first gd_entCount3 are valid.
	 */
	public byte[] gd_tmpProfits;
	public int gd_tmpDir = 0;
	public int gd_entNo2 = 0;
	public int gd_curent;
	public int gd_xlock;
	/**
	 * Set by the last successful line check: 1 or 2 for a column check, 3 or 4 for a row check; a
	 * value of 1 makes the next column check also block on type-4 cells.
	 */
	public int gd_xfit = 0;
	/**
	 * Per-entity rows: 2 and 3 hold the pixel position, 7 and 8 a copy of the start position, 11 a
	 * lock node and 12 the current direction (1 and 2 along a column, 3 and 4 along a row), with
	 * -1 meaning none.
	 */
	public int[][] gd_entities;
	public int yToMoveLineAction;
	public int xToMoveCactionFrame;
	public int xToFit;
	public int xBelowBox;
	public int boxesPushed = 0;
	public boolean firstRun = true;
	public boolean hasBonus = false;
	public boolean soundEnabled = true;
	public boolean musicOn = true;
	public boolean gameActive = false;
	
	/**
	 * Appends an entity with no bounds check, so gd_entities needs a free row at entityCount; kind
	 * 14 at tile (3, 2) gives type 1 and position (54, 36).
	 */
	public void addEntity(int kind, int tileX, int tileY) 
	{
		gd_entities[entityCount][0] = kind - 13;
		gd_entities[entityCount][1] = 5;
		gd_entities[entityCount][2] = tileX*18;
		gd_entities[entityCount][3] = tileY*18;
		gd_entities[entityCount][7] = tileX*18;
		gd_entities[entityCount][8] = tileY*18;
		gd_entities[entityCount][4]	=	0x00;
		gd_entities[entityCount][5]  = 0;
		gd_entities[entityCount][6] = 0;
		gd_entities[entityCount][10] = 0;
		// Lock node and direction start at -1 so that planMove and tryPush treat the entity as
		// having neither.
		gd_entities[entityCount][11] = -1;
		gd_entities[entityCount][12] = -1;
		entityCount += 1;
	}
	
	public void updateGame3() 
	{
		// One timestamp serves every timing test in this tick.
		long currentTimeMillis = System.currentTimeMillis();
		updateCellNeighbors(cursorX, cursorY);
		switch (energy) 
		{
		case 0:
		{
			// The sprite is drawn before any state change, so it shows the state as it was when
			// the tick began.
			drawTile(cursorX + (dragDir == 0 ? 6 : 9) - mapOriginX, cursorY + 6 - mapOriginY + tick,
					sliding ? dragDir == 0 ? 589842 : 589843 : spriteFrames[dragDir][animFrame], bufferGraphics2,
					screenGraphics);
			if (moveKeyHeld && !sliding)
			{
				lastTicks = currentTimeMillis;
				// Step widths from spriteFrames[2] add up to 0+0+3*6 = 18, so one full eight-frame
				// cycle moves exactly one cell.
				cursorX += dragDir == 0 ? spriteFrames[2][animFrame] : -spriteFrames[2][animFrame];
				updateCellNeighbors(cursorX, cursorY);
				animFrame++;
				animFrame %= 8;
				if (animFrame == 0)
				{
					moveKeyHeld = false;
				}
			}
			if (animFrame == 0 && cursorX % 18 != 0)
			{
				// Snaps to a cell edge in the facing direction, e.g. x 40 facing right gives
				// 40/18*18+18 = 54, facing left gives 36.
				cursorX = cursorX / 18 * 18 + (dragDir == 0 ? 18 : 0);
				updateCellNeighbors(cursorX, cursorY);
			}
			// idle for too long
			if (!sliding && currentTimeMillis - lastTicks > 4000L)
			{
				energy = 9;
				animFrame = 0;
				break;
			}
			// On a type-4 cell and exactly aligned on both axes, the player switches to state 2.
			if ((xToFit & 0xf) == 4 && (cursorY + tick) % 18 == 0 && cursorX % 18 == 0)
			{
				resetMovable();
				energy = 2;
				animFrame = 0;
				offsetX = 0;
				tick = 0;
				moveKeyHeld = false;
				sliding = false;
				break;
			}
			
			// cell below the player; outside the map counts as solid
			short belowCell = 243;
			// The default 243 passes the 0xf0 test and has type 3, so a row past the map bottom
			// counts as standing ground.
			if ((cursorY + tick + 18) / 18 < 19)
			{
				belowCell = cellFlags[cursorX / 18 + (cursorY + tick + 18) / 18 * 21];
			}
			// A value whose high byte is all ones is treated as type 2.
			if ((belowCell & 0xff00) == 65280)
			{
				belowCell = 2;
			}
			else if ((belowCell & 0xf0) != 240)
			{
				belowCell = 0;
			}
			int belowType = belowCell & 0xf;
			
			// Only types 1, 2, 3 and 5 hold the player up; on anything else he drops unless a step
			// is in progress.
			if (!moveKeyHeld && (belowType < 1 || belowType > 3) && belowType != 5)
			{
				if (tick == 0 && (xToFit & 0xf) == 5 && ((xBelowBox & 0xf0) != 240 || (xBelowBox & 0xf) == 0)
						&& cursorX % 18 == 0)
				{
					resetMovable();
					energy = 1;
					animFrame = 0;
					actionType2 = 0;
					offsetX = 0;
					tick = 0;
					sliding = false;
					break;
				}
				// falling
				tick += 6;
				sliding = true;
			}
			else
			{
				// Landing after a drop rebuilds the reachable nodes for the new row.
				if (sliding)
				{
					resetMovable();
				}
				sliding = false;
				
				if (!moveKeyHeld && (xBelowBox & 0xf) == 5)
				{
					break;
				}

				if (!moveKeyHeld && (xToFit & 0xf) == 5 && belowType == 5)
				{
					energy = 1;
					animFrame = 0;
					actionType2 = 0;
					offsetX = 0;
					tick = 0;
					break;
				}
				
				// walled in on both sides
				if ((yToMoveLineAction & 0xf) >= 2 && (yToMoveLineAction & 0xf) <= 3
						&& (yToMoveLineAction & 0xf0) == 240 && (xToMoveCactionFrame & 0xf) >= 2
						&& (xToMoveCactionFrame & 0xf) <= 3 && (xToMoveCactionFrame & 0xf0) == 240)
				{
					energy = 4;
					break;
				}
			}
			
			// For example, tick 18 becomes cursorY + 18 and tick 0, so cursorY stays a multiple of
			// 18 after a drop.
			if (tick >= 18)
			{
				tick = 0;
				cursorY += 18;
			}
			break;
		}

		case 1:
			drawTile(cursorX + 9 - mapOriginX,
					cursorY + (actionType2 == 1 ? -offsetX : offsetX) + 9 - mapOriginY,
					actionType2 == 1 ? 589828 + animFrame : dragDir == 0 ? 589840 : 589841,
					bufferGraphics2, screenGraphics);

			// offsetX goes 6, 12, 18, 24, so the cell change happens on the fourth tick;
			// actionType2 1 moves one cell up, any other nonzero value one cell down.
			if (actionType2 != 0)
			{
				offsetX += 6;
				animFrame++;
				animFrame %= 2;
				if (offsetX > 18)
				{
					cursorY += actionType2 == 1 ? -18 : 18;
					offsetX = 0;
					actionType2 = 0;
				}
				break;
			}
			
			if ((xToFit & 0xf) == 5 && ((xToFit & 0xf) != 5 || (xBelowBox & 0xf) == 5 || actionType2 != 0)
					|| (xToFit & 0xf) == 5 && ((xBelowBox & 0xf0) != 240 || (xBelowBox & 0xf) == 0))
			{
				break;
			}
			resetMovable();
			energy = 0;
			animFrame = 0;
			offsetX = 0;
			tick = 0;
			moveKeyHeld = false;
			sliding = false;
			// Leaving state 1 rounds cursorY down to the cell row.
			cursorY = cursorY / 18 * 18;
			break;

		case 2:
			drawTile(cursorX + 9 - mapOriginX, cursorY + 8 + 1 - mapOriginY,
					(dragDir == 0 ? 589824 : 589826) + animFrame, bufferGraphics2, screenGraphics);

			// Moves 6 pixels per tick at most every 120 ms, three steps per cell, and stops once
			// aligned.
			if (moveKeyHeld && currentTimeMillis - curTicks > 120L)
			{
				curTicks = currentTimeMillis;
				animFrame++;
				animFrame %= 2;
				cursorX += dragDir == 0 ? 6 : -6;

				if (cursorX % 18 == 0)
				{
					moveKeyHeld = false;
					updateCellNeighbors(cursorX, cursorY);
				}
			}

			// The player stays in state 2 only while on a type-4 cell with the row aligned;
			// otherwise he drops to state 0 with sliding set, so the next tick handles falling.
			if ((xToFit & 0xf) == 4 && cursorY % 18 == 0)
			{
				break;
			}
			energy = 0;
			animFrame = 0;
			sliding = true;
			moveKeyHeld = false;
			break;

		case 3:
		{
			int sprite = (dragDir == 0 ? 589832 : 589836) + animFrame;
			drawTile(cursorX + (dragDir == 0 ? -1 : 16) - mapOriginX,
					cursorY + 6 - mapOriginY + (animFrame == 2 ? 5 : 0), sprite, bufferGraphics2, screenGraphics);

			// Frames advance every 30 ms or more and counter counts completed four-frame cycles,
			// so the action resolves after the third cycle.
			if (currentTimeMillis - curTicks > 30L)
			{
				curTicks = currentTimeMillis;
				animFrame++;
				animFrame %= 4;
				if (animFrame == 0)
				{
					counter++;
				}
			}
			if (counter > 2)
			{
				energy = 0;
				tick = 0;
				animFrame = 0;
				offsetX = 0;
				counter = 0;
				
				// cell diagonally below in the facing direction
				short target = 243;
				if (dragDir == 0)
				{
					// The side cell in the facing direction must not be a marked type 1–3 cell for
					// the diagonal cell to be reached.
					if (((yToMoveLineAction & 0xf) == 0 || (yToMoveLineAction & 0xf) == 4
							|| (yToMoveLineAction & 0xf) == 5 || (yToMoveLineAction & 0xf0) != 240)
							&& cursorX / 18 < 20 && cursorY / 18 < 18)
					{
						target = cellFlags[cursorX / 18 + 1 + (cursorY / 18 + 1) * 21];
					}
				}
				else if (((xToMoveCactionFrame & 0xf) == 0 || (xToMoveCactionFrame & 0xf) == 4
						|| (xToMoveCactionFrame & 0xf) == 5 || (xToMoveCactionFrame & 0xf0) != 240)
						&& cursorX / 18 > 0 && cursorY / 18 < 18)
				{
					target = cellFlags[cursorX / 18 - 1 + (cursorY / 18 + 1) * 21];
				}
				
				// dig a hole into a diggable wall cell
				if ((target & 0xf) == 2 && (target & 0xf0) == 240)
				{
					boxesPushed++;
					int gridPos = cursorX / 18 + (dragDir == 0 ? 1 : -1) + (cursorY / 18 + 1) * 21;
					// Keeping the type nibble and setting 0xc0 means the cell no longer passes the
					// 0xf0 test (0xc0 & 0xf0 = 0xc0), while cellCover 2 leaves it open to the line
					// checks.
					cellFlags[gridPos] &= 0xf;
					cellFlags[gridPos] |= 0xc0;
					tileTimes[gridPos] = currentTimeMillis;
					cellCover[gridPos] = 2; 
					redraw(gridPos);
					if (musicOn)
					{
						vibrate(500, 500L);
					}
				}
			}
			break;
		}

		case 4:
			drawTile(cursorX + 9 - mapOriginX, cursorY + 6 - mapOriginY, dragDir == 0 ? 655366 : 655374,
					bufferGraphics2, screenGraphics);
			// The state ends only when the time entry of the player's own cell is cleared to 0.
			if (tileTimes[cursorX / 18 + cursorY / 18 * 21] == 0L)
			{
				energy = 15;
				animFrame = 0;
				curTicks = currentTimeMillis;
			}
			break;

		case 5:
			drawTile(cursorX + 9 - mapOriginX, cursorY + 9 - mapOriginY, 655360 + animFrame,
					bufferGraphics2, screenGraphics);
			
			// Six frames at 60 ms or more each; wrapping back to frame 0 returns to state 0 with
			// input and reachable nodes reset.
			if (currentTimeMillis - curTicks > 60L) 
			{
				animFrame++;
				animFrame %= 6;
				curTicks = currentTimeMillis;
				
				if (animFrame == 0)
				{
					moveKeyHeld = false;
					// A type-0 cell sets sliding, so state 0 starts a drop on the next tick.
					if ((xToFit & 0xf) == 0)
					{
						sliding = true;
					}
					energy = 0;
					animFrame = 0;
					offsetX = 0;
					lastTicks = currentTimeMillis;
					resetInput();
					resetMovable();
				}
			}
			break;

		case 6:
			drawTile(cursorX + 9 - mapOriginX, cursorY + 9 - 1 - mapOriginY, 589844 + animFrame,
					bufferGraphics2, screenGraphics);
			// counter2 counts completed two-frame cycles, and the third one costs a life.
			if (currentTimeMillis - curTicks > 120L) 
			{
				animFrame++;
				animFrame %= 2;
				if (animFrame == 0)
				{
					counter2++;
				}
				
				if (counter2 >= 3)
				{
					setScreen(6);
					setCursor(0);
					livesLeft--;
					if (musicOn)
					{
						vibrate(500, 500L);
					}
					if (soundEnabled)
					{
						soundPlayer.play(4, 0, soundLevel, 1);
					}
					firstRun = true;
					// The second message depends on whether any lives remain.
					if (livesLeft > 0)
					{
						setMessages(getString(76), getString(78));
					}
					else
					{
						setMessages(getString(76), getString(83));
					}
					gameActive = false;
				}
			}
			break;

		case 8:
			drawTile(cursorX + 9 - mapOriginX, cursorY + 9 - mapOriginY, 655360 + animFrame,
					bufferGraphics2, screenGraphics);
			if (currentTimeMillis - curTicks > 60L)
			{
				// Runs frames backwards modulo 5 (0 becomes 4); gameOver is set on any tick where
				// the frame is 0, including the first if it starts at 0.
				animFrame--;
				animFrame = (animFrame + 5) % 5;
				curTicks = currentTimeMillis;
			}
			if (animFrame == 0)
			{
				gameOver = true;
			}
			break;

		case 9:
			drawTile(cursorX + (dragDir == 0 ? 6 : 9) - mapOriginX, cursorY + 6 - mapOriginY,
					(dragDir == 0 ? 655384 : 655386) + animFrame, bufferGraphics2, screenGraphics);
			// After 400 ms the pose switches to frame 1, and 1500 ms after that the player returns
			// to state 0 with the idle timer restarted.
			if (currentTimeMillis - curTicks > 400L && animFrame != 1)
			{
				animFrame = 1;
				curTicks = currentTimeMillis;
				break;
			}
			if (currentTimeMillis - curTicks > 1500L && animFrame == 1)
			{
				energy = 0;
				animFrame = 0;
				lastTicks = currentTimeMillis;
			}
			break;

		case 15:
			// The sprite is skipped when xToFit's high nibble is 0xf.
			if ((xToFit >> 4 & 0xf) != 15)
			{
				drawTile(cursorX + 9 - mapOriginX - 1, cursorY + 9 - mapOriginY - 4,
						dragDir == 0 ? 589830 : 589831, bufferGraphics2, screenGraphics);
			}

			if (currentTimeMillis - curTicks > 1500L) 
			{
				// hasBonus is used up once and sends the player to screen 11 instead of taking a
				// life.
				if (hasBonus)
				{
					hasBonus = false;
					setScreen(11);
					setMessages(null, getString(78));
					gameActive = false;
					break;
				}
				setScreen(6);
				setCursor(0);
				livesLeft--;
				if (musicOn)
				{
					vibrate(500, 500L);
				}
				if (soundEnabled)
				{
					soundPlayer.play(4, 0, soundLevel, 1);
				}
				firstRun = true;
				if (livesLeft > 0)
				{
					setMessages(getString(76), getString(78));
				}
				else
				{
					setMessages(getString(76), getString(83));
				}
				gameActive = false;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Depth-first search over node links for goal, starting at node and not stepping back to
	 * fromNode; on success every level writes gd_tmpDir and gd_entNo2 as the stack unwinds, so the
	 * top call's dirToPushOn and first hop are what remain.
	 */
	public boolean tryPush(int entityNo, int depth, int goal, int node, int fromNode, int dirToPushOn) 
	{
		// The target node gd_curent can only be entered as the starting node, and the lock node
		// gd_xlock never.
		if (gd_curent == node && fromNode != node || gd_xlock == node) 
		{
			return false;
		}

		// The depth limit allows at most eleven nested levels.
		if (depth > 10) 
		{
			return false;
		}

		// Marks are cleared only at depth 0 for an entity that has a direction; otherwise marks
		// from earlier searches stay and those nodes are skipped.
		if (depth == 0 && gd_entities[entityNo][12] != -1) 
		{
			for (int i = 0; i < gd_entCount2; i++) 
			{
				gd_visited[i] = 0;
			}
		}
		
		if (gd_visited[node] == 1) 
		{
			return false;
		}
		
		gd_visited[node] = 1;
		
		// first try to keep the current direction
		if (depth == 0) 
		{
			byte tmpPro = gd_entityInfo[node * 6 + 1 + gd_entities[entityNo][12]];
			if (tmpPro != 127 && tmpPro != fromNode) 
			{
				if (goal == tmpPro) 
				{
					gd_tmpDir = dirToPushOn;
					gd_entNo2 = tmpPro;
					return true;
				}
				if ((gd_entityInfo[tmpPro + 1] != gd_entities[entityNo][3]
						|| gd_entities[entityNo][12] != 4 && gd_entities[entityNo][12] != 3
						|| !gd_checkTileAv_3(gd_entityInfo[tmpPro], gd_entities[entityNo][2] / 18, gd_entities[entityNo][3] / 18))
						&& (gd_entityInfo[tmpPro] != gd_entities[entityNo][2]
						|| gd_entities[entityNo][12] != 2 && gd_entities[entityNo][12] != 1
						|| !gd_checkTileAv(gd_entityInfo[tmpPro + 1], gd_entities[entityNo][3] / 18, gd_entities[entityNo][2] / 18))
						&& tryPush(entityNo, depth + 1, goal, tmpPro, node, gd_entities[entityNo][12])) 
				{
					gd_tmpDir = dirToPushOn;
					gd_entNo2 = tmpPro;
					return true;
				}
			}
		}
	
		for (int j = 1; j <= 4; j++) 
		{
			if (depth != 0 || j != gd_entities[entityNo][12]) 
			{
				// Neighbour links sit at offsets 2–5 of a node for directions 1–4; 127 means no
				// link.
				byte sgn = gd_entityInfo[node * 6 + 1 + j];
				
				if (sgn != 127 && sgn != fromNode)
				{
					if (goal == sgn)
					{
						gd_tmpDir = dirToPushOn;
						gd_entNo2 = sgn;
						return true;
					}
					
					if ((gd_entityInfo[sgn + 1] != gd_entities[entityNo][3] || j != 4 && j != 3
							|| !gd_checkTileAv_3(gd_entityInfo[sgn], gd_entities[entityNo][2] / 18, gd_entities[entityNo][3] / 18))
							&& (gd_entityInfo[sgn] != gd_entities[entityNo][2] || j != 2 && j != 1
							|| !gd_checkTileAv(gd_entityInfo[sgn + 1], gd_entities[entityNo][3] / 18, gd_entities[entityNo][2] / 18))
							&& tryPush(entityNo, depth + 1, goal, sgn, node, j)) 
					{
						gd_tmpDir = dirToPushOn;
						gd_entNo2 = sgn;
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Picks a direction for the entity toward tile (tileX, tileY): nodes sharing its row or column
	 * are candidates, and any candidate with an open straight line to the target is searched from
	 * toward a node in gd_tmpProfits.
	 */
	public boolean planMove(int entityNo, int x, int y, int tileX, int tileY)
	{
		boolean success = false;
		int entMoved = -1;
		
		gd_curent = -1;
		// The entity's lock node is kept so that tryPush refuses to pass through it.
		gd_xlock = gd_entities[entityNo][11];
		
		// mark the nodes sharing a row or a column with the target
		for (int i = 0; i < gd_entCount2; i++)
		{
			gd_dones[i] = 1;
			int base = i * 6;
			if (gd_entityInfo[base] == tileX && gd_entityInfo[base + 1] == tileY)
			{
				gd_curent = i;
			}
			else if ((gd_entityInfo[base] == tileX || gd_entityInfo[base + 1] == tileY)
					&& (gd_entityInfo[base] != tileX || gd_entityInfo[base + 1] != tileY))
			{
				gd_dones[i] = 0;
			}
		}
		
		// The lock node is searched from first, with gd_xlock cleared so tryPush accepts it, and
		// restored afterwards.
		if (gd_xlock != -1 && gd_entities[entityNo][12] != -1)
		{
			int tmpLock = gd_xlock;
			gd_xlock = -1;
			for (int i = 0; i < gd_entCount3 && !success; i++)
			{
				if (tmpLock != 127 && tryPush(entityNo, 0, gd_tmpProfits[i], tmpLock, tmpLock, gd_entities[entityNo][12]))
				{
					success = true;
					entMoved = tmpLock;
				}
			}
			gd_xlock = tmpLock;
		}
		
		for (int i = 0; i < gd_entCount2 && !success; i++)
		{
			int base = i * 6;
			if (gd_dones[i] == 0)
			{
				if (gd_entityInfo[base + 1] == tileY && gd_checkTileAv_3(gd_entityInfo[base], tileX, tileY))
				{
					for (int j = 0; j < gd_entCount3 && !success; j++)
					{
						if (i == gd_tmpProfits[j])
						{
							success = true;
							entMoved = i;
							// A candidate that is itself reachable sets the direction from where
							// it lies: node x 7 against tileX 4 gives 3, node x 2 gives 4.
							gd_tmpDir = gd_entityInfo[base] > tileX ? 3 : 4;	
						}
						else if (tryPush(entityNo, 0, gd_tmpProfits[j], i, i, gd_entityInfo[base] > tileX ? 3 : 4))
						{
							success = true;
							entMoved = i;
						}
					}
				}
				else if (gd_entityInfo[base] == tileX && gd_checkTileAv(gd_entityInfo[base + 1], tileY, tileX))
				{
					for (int j = 0; j < gd_entCount3 && !success; j++)
					{
						// For column candidates gd_xlock stays cleared for the rest of this call.
						gd_xlock = -1;
						if (i == gd_tmpProfits[j])
						{
							success = true;
							entMoved = i;
							gd_tmpDir = gd_entityInfo[base + 1] > tileY ? 1 : 2;
						}
						else if (tryPush(entityNo, 0, gd_tmpProfits[j], i, i, gd_entityInfo[base + 1] > tileY ? 1 : 2))
						{
							success = true;
							entMoved = i;
						}
					}
				}
			}
			// Each candidate is marked done after its turn.
			gd_dones[i] = 1;
		}
		
		if (success)
		{
			if (gd_curent != -1)
			{
				// The target node becomes the entity's new lock node.
				gd_entities[entityNo][11] = gd_curent;
			}
			
			// When neither line check passes from gd_entNo2's coordinates, the direction comes
			// from the moved node's place relative to the target: same column and target lower
			// (larger tileY) gives 2, else 1; same row and target to the right gives 4, else 3.
			if (!gd_checkTileAv_3(gd_entityInfo[gd_entNo2 * 6], tileX, tileY)
					&& !gd_checkTileAv(gd_entityInfo[gd_entNo2 * 6 + 1], tileY, tileX))
			{
				int base = entMoved * 6;
				if (tileX == gd_entityInfo[base])
				{
					if (tileY > gd_entityInfo[base + 1])
					{
						gd_dir = 2;
					}
					else
					{
						gd_dir = 1;
					}
				}
				else if (tileY == gd_entityInfo[base + 1])
				{
					if (tileX > gd_entityInfo[base])
					{
						gd_dir = 4;
					}
					else
					{
						gd_dir = 3;
					}
				}
			}
			else
			{
				gd_dir = gd_tmpDir;
			}
			
			gd_entities[entityNo][12] = gd_dir;
		}
		
		return success;
	}
	
	// checks that the column w is open between rows u and v
	public boolean gd_checkTileAv(int u, int v, int w)
	{
		// 127 marks a missing coordinate; rows min+1 through max are checked, so for u 3 and v 6
		// rows 4–6 are tested and row 3 is not.
		if (u != 127 && v != 127)
		{
			int distance = Math.abs(u - v);
			int min = Math.min(u, v);
			for (int i = distance; i > 0; i--)
			{
				int cell = (min + i) * 21 + w;
				if (cellCover[cell] == 0 || gd_xfit == 1 && (cellFlags[cell] & 0xf) == 4)
				{
					return false;
				}
			}
			gd_xfit = u > v ? 1 : 2;
			return true;
		}
		return false;
	}
	
	// checks that the row d is open between columns lt and rt
	public boolean gd_checkTileAv_3(int lt, int rt, int d)
	{
		// Both end columns are checked: lt 2, rt 5 on row d tests cells d*21+5 down to d*21+2, and
		// gd_xfit becomes 3.
		if (lt != 127 && rt != 127)
		{
			int high;
			int low;
			if (lt > rt)
			{
				high = lt;
				low = rt;
			}
			else
			{
				high = rt;
				low = lt;
			}
			for (int column = high; column >= low; column--)
			{
				if (cellCover[d * 21 + column] == 0)
				{
					return false;
				}
			}
			gd_xfit = lt > rt ? 4 : 3;
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the reachable node list for the player's current tile row and clears every entity's
	 * lock node and direction, so the next planMove starts without them.
	 */
	public void resetMovable()
	{
		int tileX = cursorX / 18;
		int tileY = cursorY / 18;
		
		gd_entCount3 = 0x00;
		byte counter1 = 0;

		// collect the nodes reachable from the player's row
		while (true)
		{
			if (counter1 >= gd_entCount2)
				break;
			
			if (gd_entityInfo[counter1 * 6 + 1] != tileY)
			{	
				counter1++;
				continue;
			}
			
			// A node on the player's row is kept only when every cell between it and the player's
			// column is open.
			if (gd_checkTileAv_3(gd_entityInfo[counter1 * 6], tileX, tileY) == false)
			{
				counter1++;
				continue;
			}
			gd_tmpProfits[gd_entCount3++] = counter1;
			
			counter1++;
		}
		
		for (int m = 0; m < entityCount; m++)
		{
			gd_entities[m][11] = -1;
			gd_entities[m][12] = -1;
		}
	}
}
