/*
 * Runs one game on a grid of creature types. A ticker thread counts frames, and every rowInterval
 * frames it shifts all rows up and adds a random bottom row; the game ends through Main when any
 * top-row cell is filled. Key or pointer input moves a cursor and plops. Either a group of three
 * or more equal types joined by edges, or the 3x3 block around a special creature, is emptied, the
 * score grows by the count squared, and each column then drops its creatures to the bottom. reset
 * builds the grid that crawl, plop and paint use. crawl and plop are synchronized so the ticker
 * and input threads don't interleave grid changes.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the game: creatures crawl up the wall, plop groups of three or more before they reach the top
public final class PlayScreen extends Canvas implements Runnable {

	// reference to the main class
	private Main midlet = null;

	private GameConfig config = null;

	public int score = 0;

	private static final int SPECIAL = 7; // blasts the creatures around it
	private static final int MAX_TYPES = 6;

	int[][] grid = null; // [row][column], 0 = empty, 1..6 creature type, 7 special
	int cursorRow = 0;
	int cursorColumn = 0;
	private int tick = 0; // frames since the last row crawled up

	private int rows = 0;
	private int columns = 0;
	private int cellSize = 16;
	private int originX = 0;
	private int originY = 0;

	private int typeCount = 3;
	/**
	 * Drops by 2 per crawl down to 20: starting from 100 it reaches 20 after 40 rows.
	 */
	private int rowInterval = 100; // frames between two rows
	private int rowsAdded = 0;
	private boolean paused = false;

	private Image[] creatures = null;

	private Thread ticker = null;

	public PlayScreen(Main m, GameConfig c) {
		setFullScreenMode(true);
		midlet = m;
		config = c;

		// small creatures on small screens
		String size = (config.screenMode == 1) ? "small" : "big";
		// screenMode 1 picks 16-pixel cells and the small images; any other mode uses 24 and the
		// big ones.
		cellSize = (config.screenMode == 1) ? 16 : 24;
		// Indexed by type 1..7, so slot 0 stays unused; paint skips any entry that is null.
		creatures = new Image[SPECIAL+1];
		for (int i = 1; i <= SPECIAL; i++)
			creatures[i] = GameConfig.loadImage("/game/" + size + i + ".png");
	}

	/**
	 * Sets up a new game.
	 */
	public final void reset() {
		score = 0;
		tick = 0;
		typeCount = 3;
		rowInterval = 100;
		rowsAdded = 0;
		paused = false;

		int top = config.largeFont.getLineHeight() + 10;
		int bottom = midlet.background.barHeight + 3;
		// Layout example: a 176x220 screen with line height 15, bar 20 and cell 16 gives top 25,
		// bottom 23, columns = 166/16 = 10, rows = 172/16 = 10, originX = 88 - 80 = 8, originY =
		// 220 - 23 - 160 = 37.
		columns = (config.screenWidth - 10) / cellSize;
		rows = (config.screenHeight - top - bottom) / cellSize;
		originX = config.screenWidth/2 - columns*cellSize/2;
		originY = config.screenHeight - bottom - rows*cellSize;

		grid = new int[rows][columns];
		for (int r = rows-3; r < rows; r++)
			for (int c = 0; c < columns; c++)
				grid[r][c] = randomCreature();

		cursorRow = rows-1;
		cursorColumn = columns/2;
	}

	private int randomCreature() {
		// The special type ignores typeCount, so it can appear from the very first rows.
		if (GameConfig.randomInt(100) < 3)
			return SPECIAL;
		return 1 + GameConfig.randomInt(typeCount);
	}

	/**
	 * Starts the game thread.
	 */
	public final void start() {
		// Stop clears the field, so the old loop exits and a later start makes a fresh thread.
		if (ticker == null) {
			ticker = new Thread(this);
			ticker.start();
		}
	}

	/**
	 * Stops the game thread; the score stays for the result screen.
	 */
	public final void stop() {
		ticker = null;
	}

	/**
	 * A new row of creatures crawls up from the bottom; the game ends when one reaches the top.
	 */
	final synchronized void crawl() {
		// Moves row references upward: the old top array is dropped and a new array becomes the
		// bottom row, so no two indices share a row.
		for (int r = 0; r < rows-1; r++)
			grid[r] = grid[r+1];
		grid[rows-1] = new int[columns];
		for (int c = 0; c < columns; c++)
			grid[rows-1][c] = randomCreature();

		rowsAdded++;
		if (rowInterval > 20)
			rowInterval -= 2;
		// Types grow on rows 10, 20 and 30, taking typeCount from 3 to the cap of 6.
		if (rowsAdded % 10 == 0 && typeCount < MAX_TYPES)
			typeCount++;

		// Checked after the shift, so any creature that was in row 1 ends the game; clearing
		// ticker ends the run loop before the next stage loads.
		for (int c = 0; c < columns; c++) {
			if (grid[0][c] != 0) {
				ticker = null;
				midlet.playSound("gameover");
				midlet.startLoading(5);
				return;
			}
		}
	}

	/**
	 * Plops the creature under the cursor with its group, or blasts around a special one.
	 */
	private synchronized void plop() {
		int type = grid[cursorRow][cursorColumn];
		int count = 0;
		if (type == 0)
			return;

		// Empties every filled cell in the 3x3 block, clipped at the grid edges, and counts the
		// special creature too.
		if (type == SPECIAL) {
			for (int r = cursorRow-1; r <= cursorRow+1; r++)
				for (int c = cursorColumn-1; c <= cursorColumn+1; c++)
					if (r >= 0 && r < rows && c >= 0 && c < columns && grid[r][c] != 0) {
						grid[r][c] = 0;
						count++;
					}
			midlet.playSound("collapse2");
			config.vibrate(500);
		} else {
			boolean[][] group = new boolean[rows][columns];
			// Fewer than three edge-joined cells leave both the grid and the score untouched.
			count = markGroup(group, cursorRow, cursorColumn, type);
			if (count < 3)
				return;
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < columns; c++)
					if (group[r][c])
						grid[r][c] = 0;
			midlet.playSound("collapse1");
		}
		// Three creatures give 9; a full 3x3 blast gives 81.
		score += count*count;

		// the rest close the gaps
		for (int c = 0; c < columns; c++) {
			// Packs each column from the bottom up and keeps the creatures in their order; target
			// never rises above r, so every creature lands at or below the cell it was read from.
			int target = rows-1;
			for (int r = rows-1; r >= 0; r--) {
				if (grid[r][c] != 0) {
					int t = grid[r][c];
					grid[r][c] = 0;
					grid[target--][c] = t;
				}
			}
		}

		// The game stops while midlet.won is false, so this fires on the first plop that reaches
		// 100.
		if (!midlet.won && score >= 100) {
			ticker = null;
			midlet.startLoading(70);
		}
	}

	private int markGroup(boolean[][] group, int r, int c, int type) {
		// Each cell is marked before the recursion, so no cell is counted twice; the recursion
		// depth can grow to the size of the group.
		if (r < 0 || r >= rows || c < 0 || c >= columns || group[r][c] || grid[r][c] != type)
			return 0;
		group[r][c] = true;
		return 1 + markGroup(group, r-1, c, type) + markGroup(group, r+1, c, type)
				+ markGroup(group, r, c-1, type) + markGroup(group, r, c+1, type);
	}

	public final void paint(Graphics g) {
		if (getWidth() > config.screenWidth)
			config.screenWidth = getWidth();
		if (getHeight() > config.screenHeight)
			config.screenHeight = getHeight();

		g.setClip(0, 0, config.screenWidth, config.screenHeight);
		midlet.background.drawBackground(g, config.screenWidth, config.screenHeight);

		if (grid != null) {
			// the wall
			g.setColor(0x60061A);
			g.drawRect(originX-2, originY-2, columns*cellSize+3, rows*cellSize+3);

			for (int r = 0; r < rows; r++)
				for (int c = 0; c < columns; c++)
					if (grid[r][c] != 0 && creatures[grid[r][c]] != null)
						g.drawImage(creatures[grid[r][c]], originX + c*cellSize, originY + r*cellSize, Graphics.TOP | Graphics.LEFT);

			// the cursor
			int cx = originX + cursorColumn*cellSize;
			int cy = originY + cursorRow*cellSize;
			g.setColor(0xFFD200);
			// Two outlines: yellow one pixel outside the cell and white along its inner edge.
			g.drawRect(cx-1, cy-1, cellSize+1, cellSize+1);
			g.setColor(0xFFFFFF);
			g.drawRect(cx, cy, cellSize-1, cellSize-1);
		}

		config.largeFont.drawString(g, "Score: " + score, 8, 5);

		if (paused) {
			config.largeFont.drawString(g, "Paused", config.screenWidth/2 - config.largeFont.stringWidth("Paused")/2, config.screenHeight/2 - 10);
		}

		midlet.background.drawFooter(g, config.screenWidth, config.screenHeight);
		config.drawLeftText(g, paused ? "Continue" : "Pause");
		config.drawRightText(g, "Quit");
	}

	protected final void pointerPressed(int x, int y) {
		// Taps in the left or right third of the bottom bar act as soft keys; any other tap only
		// moves the cursor, and the plop waits for release.
		if (x > 0 && x < config.screenWidth/3 && y > config.screenHeight - midlet.background.barHeight && y < config.screenHeight) {
			keyPressed(config.leftKeyCode);
			return;
		}
		if (x > config.screenWidth - config.screenWidth/3 && x < config.screenWidth && y > config.screenHeight - midlet.background.barHeight && y < config.screenHeight) {
			keyPressed(config.rightKeyCode);
			return;
		}
		pointerDragged(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		if (!paused && x >= originX && y >= originY && x < originX + columns*cellSize && y < originY + rows*cellSize) {
			cursorColumn = (x - originX) / cellSize;
			cursorRow = (y - originY) / cellSize;
		}
	}

	protected final void pointerReleased(int x, int y) {
		// A release outside the grid neither moves the cursor nor plops.
		if (!paused && x >= originX && y >= originY && x < originX + columns*cellSize && y < originY + rows*cellSize) {
			pointerDragged(x, y);
			plop();
		}
	}

	public final void keyPressed(int keyCode) {
		if (config.isRightSoftKey(keyCode)) {
			midlet.playSound("plop");
			midlet.startLoading(1);
			return;
		}
		// This works even while paused, so the same key both pauses and continues.
		if (config.isLeftSoftKey(keyCode)) {
			paused = !paused;
			return;
		}
		if (paused)
			return;

		int action = getGameAction(keyCode);
		if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
			if (cursorColumn > 0) cursorColumn--;
		} else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
			if (cursorColumn < columns-1) cursorColumn++;
		} else if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
			if (cursorRow > 0) cursorRow--;
		} else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
			if (cursorRow < rows-1) cursorRow++;
		} else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
			plop();
		}
	}

	public final void run() {
		try {
			Thread current = Thread.currentThread();
			while (ticker == current) {
				try {
					// Because of the short-circuit, tick does not advance while paused, so the
					// time left until the next row is kept.
					if (!paused && ++tick >= rowInterval) {
						tick = 0;
						crawl();
					}

					repaint();
					serviceRepaints();

					// sleep for the next frame
					try {
						Thread.sleep(config.frameDelay);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
