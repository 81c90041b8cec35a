/*
 * Runs a 9x9 Sudoku game on a full-screen MIDP canvas. beginLevel loads the digit images, sizes
 * the board to the screen, and takes a puzzle/solution pair from a level resource, a built-in
 * preset or savedState; it then starts a thread that animates and repaints every frame. In state
 * 1, keys and pointer taps move a cursor over the board; fire or key 5 opens a digit picker, where
 * a correct digit is written into the puzzle. In state 2, a results screen is shown while the
 * solved board falls away. The running time is measured from startTime, which is shifted forward
 * by each pause. encodeState flattens settings, records and the saved game into one
 * comma-separated string.
 */
package de.drarotia;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuCanvas
   extends Canvas
   implements Runnable {

	/**
	 * Owner of the canvas; supplies sounds, the screen style, the activated flag and startLoading,
	 * which is used to leave the game.
	 */
	private Main midlet;

	/**
	 * Shared screen size, fonts, soft keys and frame delay; paint may enlarge screenWidth and
	 * screenHeight.
	 */
	private GameConfig config;
	
	/**
	 * 1 while playing and 2 on the results screen; any other value paints only the background.
	 */
	private int state;
	
	/**
	 * Game time in milliseconds; set when the game is saved or solved, and compared with
	 * bestTimes.
	 */
	private long elapsed;
	/**
	 * Clock value the running time counts from; resuming adds the pause length so paused time is
	 * not counted.
	 */
	private long startTime;
	/**
	 * Clock value at which the current pause began.
	 */
	private long pauseTime;
	/**
	 * Only "" and "remove" are tested; while it is not empty, game keys are ignored.
	 */
	private String effect;
	private boolean paused;

	/**
	 * 81 row-major characters where '0' marks an empty cell; correct digits are written in as they
	 * are entered.
	 */
	private char[] puzzle;
	/**
	 * Same layout as puzzle; the game is solved when puzzle equals it.
	 */
	private char[] solution;

	/**
	 * Top-left pixel of the board; in state 2 originY grows every paint so the board falls.
	 */
	private int originX, originY;
	/**
	 * Entry d-1 holds the image for digit d.
	 */
	private Image[] digitImages;
	
	private int cellSize;
	
	private String message;
	/**
	 * Cycle of pixel offsets that makes the cursor rectangles pulse; run advances shakeIndex
	 * through it once per frame.
	 */
	private int[] shakeOffsets;
	private int shakeIndex;
	/**
	 * Per-paint fall step in state 2, doubled each paint; the remove effect halves it instead.
	 */
	private int shakeAmount;
	
	/**
	 * True while the digit picker row replaces the timer header and arrows move within it.
	 */
	private boolean numberMode;
	
	private int columns;
	private int rows;
	
	/**
	 * Difficulty index 0 to 3, used for bestTimes, solveCounts, presetPuzzles, levelLabels and the
	 * level file name.
	 */
	public int currentLevel;
	
	/**
	 * Zero-based puzzle index within the difficulty; shown one-based.
	 */
	private int levelNumber;
	
	private int cursorCol;
	private int cursorRow;

	/**
	 * Index into puzzle, computed as cursorRow * columns + cursorCol.
	 */
	private int cursorIndex;
	
	/**
	 * Index into digitChars; slot 0 is '0', which is drawn as an empty slot.
	 */
	private int selectedDigit;
	private char[] digitChars;
	private int digitSize;
	
	/**
	 * Paints left for the current message; each paint of state 1 decrements it.
	 */
	private int messageTimer;
	
	/**
	 * Best solve time per difficulty in milliseconds; 0 means no record yet.
	 */
	public long[] bestTimes;
	/**
	 * Puzzles solved per difficulty; also the index of the next puzzle to load.
	 */
	public int[] solveCounts;
	
	/**
	 * Saved game as puzzle, solution, elapsed milliseconds and level; all four empty means no
	 * saved game.
	 */
	public String[] savedState;

	/**
	 * One puzzle/solution pair per difficulty, each 81 characters, used when the level file yields
	 * no pair for the index or reading fails.
	 */
	private static final String[][] presetPuzzles = { { "006075400" +
		"200800051" +
		"100900070" +
		"500240100" +
		"710506034" +
		"008013005" +
		"020001003" +
		"650008009" +
		"001450600",
		"386175492" +
		"279864351" +
		"145932876" +
		"563249187" +
		"712586934" +
		"498713265" +
		"827691543" +
		"654328719" +
		"931457628" },
                        { "008003004" +
		"040162000" +
		"000400060" +
		"810200000" +
		"460090031" +
		"000004078" +
		"080007000" +
		"000641080" +
		"700900300",
		"698753124" +
		"345162897" +
		"271489563" +
		"813276459" +
		"467895231" +
		"529314678" +
		"186537942" +
		"932641785" +
		"754928316" },
                        { "000010000" +
		"004000090" +
		"015000824" +
		"000093200" +
		"607802305" +
		"002750000" +
		"381000460" +
		"040000500" +
		"000020000",
		"823914756" +
		"764285193" +
		"915367824" +
		"158693247" +
		"697842315" +
		"432751689" +
		"381579462" +
		"249136578" +
		"576428931" },
                        { "000005040" +
		"020006059" +
		"500700230" +
		"000008700" +
		"080000090" +
		"007900000" +
		"061009005" +
		"290800010" +
		"070300000",
		"936285147" +
		"724136859" +
		"518794236" +
		"159648723" +
		"682573491" +
		"347912568" +
		"861429375" +
		"293857614" +
		"475361982" } };

	/**
	 * The thread allowed to run the loop; run exits once this no longer refers to it, so setting
	 * it to null stops the animation.
	 */
	private Thread thread;

	public SudokuCanvas(Main aMidlet, GameConfig aConfig) {

		state = 0;
		elapsed = 0;
		startTime = 0;
		pauseTime = 0;
		effect = "";
		
		shakeAmount = 0;
		
		paused = false;
		
		originX = 0;
		originY = 0;
		
		digitImages = new Image[9];
		
		cellSize = 24;
		
		message = "";
		
		shakeOffsets = new int[] { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
		
		shakeIndex = 0;
		
		numberMode = false;
		
		columns = 9;
		rows = 9;
		
		currentLevel = 0;
		
		levelNumber = 0;
		
		cursorCol = 0;
		cursorRow = 0;
		
		cursorIndex = 0;
		
		selectedDigit = 0;
		
		digitChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9' };
		
		digitSize = 20;
		
		messageTimer = 0;
		
		bestTimes = new long[] { 0, 0, 0, 0 };
		solveCounts = new int[] { 0, 0, 0, 0 };
		
		savedState = new String[] { "", "", "", "" };
		
		thread = null;
		
		setFullScreenMode(true);

		midlet = aMidlet;
		config = aConfig;

	}

	/**
	 * Reads the whole resource for level+1 (level 0 reads levels_1.txt), splits it on ';' into
	 * entries and each entry on ',' into puzzle and solution. An index outside the entries, or any
	 * exception while reading or splitting, falls back to the preset for this level.
	 */
	private void loadLevel(int level, int number) {

		StringBuffer sb = new StringBuffer();

		try {
			InputStream is = getClass().getResourceAsStream(
					"/levels/levels_" + (level + 1) + ".txt");
			if (is != null) {
				System.out.println("is: " + is);
				int ch = is.read();
				while (ch != -1) {
					// Each byte becomes one char directly, so only single-byte characters come
					// through unchanged.
					sb.append((char) ch);
					ch = is.read();
				}
				is.close();
			} else {
				System.out.println("/levels/levels_" + (level + 1)
						+ ".txt loding failed");
			}

			String[] levelStrings = BitmapFont.splitToArray(";", sb.toString());

			System.out.println("" + number + " / " + levelStrings.length);

			if (number >= 0 && number < levelStrings.length) {

				String[] pair = BitmapFont.splitToArray(",", levelStrings[number]);

				puzzle = pair[0].toCharArray();
				solution = pair[1].toCharArray();

			} else {
				// fall back to the built-in puzzle of this difficulty
				puzzle = presetPuzzles[level][0].toCharArray();
				solution = presetPuzzles[level][1].toCharArray();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			puzzle = presetPuzzles[level][0].toCharArray();
			solution = presetPuzzles[level][1].toCharArray();
		}

	}

	private void pause() {

		if (!paused) // pausing again (hidden while paused) keeps the pause's start
			pauseTime = System.currentTimeMillis();
		paused = true;

	}

	/**
	 * Only switches to play with zero elapsed time; the puzzle, images and layout come from
	 * beginLevel.
	 */
	public final void startGame() {

		state = 1;
		elapsed = 0;

	}

	/**
	 * Must run before a game is painted, since it loads the images, layout and puzzle. With resume
	 * true, savedState must hold a game, because an empty elapsed field makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public final void beginLevel(boolean resume) {

		for (int i = 0; i < digitImages.length; ++i) {

			digitImages[i] = GameConfig.loadImage("/game/"	+ ((config.mode == 1) ? "small/" : "big/") + (i + 1) + ".png");
			
		}

		// Cells are 24 pixels by default; a 176-pixel-wide screen gives (176 - 3) / 9 = 19, and a
		// 208-pixel-high one then limits it to (208 - 80) / 9 = 14.
		if (config.screenWidth < 240)
			cellSize = (config.screenWidth - 3) / 9;
			
		if ((config.screenHeight - 80) < (9 * cellSize))
			cellSize = (config.screenHeight - 80) / 9;
		
		// Ten picker slots span the width, capped at 20; width 176 gives 17.
		digitSize = (config.screenWidth - 3) / digitChars.length;
		if (digitSize > 20)
			digitSize = 20;
		
		System.out.println("field size: " + cellSize);
		
		paused = false;
		elapsed = 0;
		
		messageTimer = 0;
				
		// Centers the board horizontally; width 240 with 24-pixel cells gives 120 - 108 = 12.
		// Vertically it is centered below a 40-pixel header.
		originX = (config.screenWidth / 2) - ((columns * cellSize) / 2);
		originY = 40 + (((config.screenHeight - 60) / 2) - ((rows * cellSize) / 2));
		
		// The cursor starts on the middle cell (4, 4), index 40.
		cursorCol = columns / 2;
		cursorRow = rows / 2;
		
		cursorIndex = (cursorRow * columns) + cursorCol;
		
		// The next puzzle is the one after those already solved; after 100 solves a random index
		// from GameConfig.randomPercent(100) is used.
		levelNumber = solveCounts[currentLevel];
		
		System.out.println("loading level " + levelNumber);
		if (levelNumber >= 100)
			levelNumber = GameConfig.randomPercent(100);
			
		if (resume) {
			
			puzzle = savedState[0].toCharArray();
			solution =  savedState[1].toCharArray();

			// Backdates startTime by the saved time, so a saved value of 65000 shows 00:01:05 at
			// once.
			startTime = System.currentTimeMillis() - Long.parseLong(savedState[2]);

			currentLevel = Integer.parseInt(savedState[3]);
		
		} else {
			
			loadLevel(currentLevel, levelNumber);
			
			startTime = System.currentTimeMillis();
			
		}
				
		state = 1;	
		
		// Starts the animation only if no thread is registered.
		startThread();
		
	}

	/**
	 * Drops the digit images; beginLevel loads them again.
	 */
	public final void releaseImages() {

		System.out.println("purgeResources@PageCamvas");
		for (int i = 0; i < digitImages.length; ++i)
			digitImages[i] = null;

	}

	/**
	 * Splits milliseconds into two-digit fields; 3725000 gives 1 hour, then 125000 gives 2
	 * minutes, then 5 seconds, so "01:02:05". Hours are not capped.
	 */
	public static String formatTime(long aValue) {

		long hours = aValue / 1000 / 60 / 60;
		aValue -= hours * 60 * 60 * 1000;
		long minutes = aValue / 1000 / 60;
		aValue -= minutes * 60 * 1000;
		long seconds = aValue / 1000;

		return (hours < 10 ? "0" : "") + hours + ":"
			+ (minutes < 10 ? "0" : "") + minutes + ":"
			+ (seconds < 10 ? "0" : "") + seconds;

	}

	/**
	 * Called while bestTimes still holds the old record, because the new record is stored only
	 * when this screen is left. It draws the title, elapsed time, best time and wrapped message
	 * lines as one vertically centered block.
	 */
	private void drawResults(Graphics g) {

		// 0 when this time beats the record or there is no record; this picks which message is
		// shown.
		int missedRecord = (((elapsed < bestTimes[currentLevel])
			|| (bestTimes[currentLevel] == 0)) ? 0 : 1);

		String[] messageLines = BitmapFont
				.splitToArray(
						"\n",
						config.smallFont.wrap(
								(missedRecord == 0) ? "ODO, Sb CbIDQAL! POHEQACLfe R NOCbM QFKOQEOM! RMOGFYc POCSOQISc FZF QAH?"
										: "OJ, MALcXIK, NF CbYLO. EAEIM SFBF FZF OEIN YANR.",
								140));
		
		String text = "IDQA OKONXFNA";

		config.largeFont.drawString(g, text, (config.screenWidth / 2)
				- (config.largeFont.stringWidth(text) / 2), 13);

		// Centers a block of six line heights plus the message lines inside the area below the
		// header.
		int 	cy = 45
				+ 	((config.screenHeight - 70)
					/ 2)
				- 	(((messageLines.length + 6) * config.smallFont.getLineHeight()) / 2);

		text = "CAY QFHTLcSAS";

		config.largeFont.drawString(
				g,
				text,
				(config.screenWidth / 2) - (config.largeFont.stringWidth(text) / 2),
				cy);

		cy += config.largeFont.getLineHeight() + midlet.screenStyle.lineSpacing;

		text = formatTime(elapsed);

		config.smallFont.drawString(g, text, (config.screenWidth / 2)
				- (config.smallFont.stringWidth(text) / 2), cy);

		cy += config.largeFont.getLineHeight() + midlet.screenStyle.lineSpacing;

		text = "TQOCFNc";

		config.largeFont.drawString(
				g,
				text,
				(config.screenWidth / 2) - (config.largeFont.stringWidth(text) / 2),
				cy);

		cy += config.largeFont.getLineHeight() + midlet.screenStyle.lineSpacing;

		// Shows "-" when no record exists yet.
		text = (bestTimes[currentLevel] == 0) ? "-" : formatTime(bestTimes[currentLevel]);

		config.smallFont.drawString(g, text, (config.screenWidth / 2)
				- (config.smallFont.stringWidth(text) / 2), cy);

		cy += config.largeFont.getLineHeight() + midlet.screenStyle.lineSpacing;

		for (int line = 0; line < messageLines.length; ++line) {

			text = messageLines[line];

			config.smallFont.drawString(g, text, (config.screenWidth / 2)
					- (config.smallFont.stringWidth(text) / 2), cy);

			cy += config.smallFont.getLineHeight() + 3;

		}
		
	}

	/**
	 * Canvas size only ever enlarges the shared screen size. State 1 draws box lines, the frame,
	 * the digits, a pulsing cursor, any message, the header or picker and the soft key labels;
	 * state 2 draws the results and the falling board.
	 */
	public final void paint(Graphics g) {

		if (getWidth() > config.screenWidth)
			config.screenWidth = getWidth();
		
		if (getHeight() > config.screenHeight)
			config.screenHeight = getHeight();
		
		g.setClip(0, 0, config.screenWidth, config.screenHeight);

		if (midlet.screenStyle != null)
			midlet.screenStyle.drawBackground(g, config.screenWidth,
					config.screenHeight);

		if (state == 1) {

			if (effect.equals("remove")) {


			}

			if (puzzle != null) {

				g.setColor(0x2E2B00);

                // Two-pixel bars after the third and sixth cells mark the 3x3 boxes.
                g.fillRect(originX + (cellSize * 3), originY, 2, (rows * cellSize) + 2);
                g.fillRect(originX + (cellSize * 6), originY, 2, (rows * cellSize) + 2);
                
                g.fillRect(originX, originY + (cellSize * 3), (columns * cellSize) + 2, 2);
                g.fillRect(originX, originY + (cellSize * 6), (columns * cellSize) + 2, 2);
                
                g.setColor(0x2E2B00);
                
                g.drawRect(originX - 1, originY - 1, (columns * cellSize) + 3, (rows * cellSize) + 3);
                
                
                
				for (int row = 0; row < rows; ++row) {

					for (int col = 0; col < columns; ++col) {

						// With rows equal to columns (both 9), this is the row-major index.
						int i = (row * rows) + col;
						if ((i >= 0) && (i < puzzle.length)) {
							
							int cx = originX + (col * cellSize);
							int cy = originY + (row * cellSize);

							// Parses the single character; '0' gives 0, so the cell is left blank.
							int digit = Integer.parseInt("" + puzzle[i]);
							// Digits are hidden while paused.
							if ((digit > 0) && (!paused))
								g.drawImage(digitImages[digit - 1], cx + 2, cy + 2, Graphics.TOP | Graphics.LEFT);
							
						}

					}

				}

			}

			g.setColor(0xFFFFFF);

			if (!paused) {
				g.setColor(0x00F0FF);

				// Three nested rectangles, two cyan and one white, grow by the current offset and
				// shift back by half of it so they stay centered; offset 3 widens them by 3 and
				// shifts them by 1.
				g.drawRect(originX + (cursorCol * cellSize) - 2 - (shakeOffsets[shakeIndex] / 2),
						originY + (cursorRow * cellSize) - 2 - (shakeOffsets[shakeIndex] / 2),
						4 + cellSize +  shakeOffsets[shakeIndex],
						4 + cellSize +  shakeOffsets[shakeIndex]);
				
				g.drawRect(originX + (cursorCol * cellSize) - 1 - (shakeOffsets[shakeIndex] / 2),
						originY + (cursorRow * cellSize) - 1 - (shakeOffsets[shakeIndex] / 2),
						2 + cellSize +  shakeOffsets[shakeIndex],
						2 + cellSize +  shakeOffsets[shakeIndex]);

				g.setColor(0xFFFFFF);

				g.drawRect(originX + (cursorCol * cellSize) - (shakeOffsets[shakeIndex] / 2),
						originY + (cursorRow * cellSize) - (shakeOffsets[shakeIndex] / 2),
						cellSize + shakeOffsets[shakeIndex],
						cellSize + shakeOffsets[shakeIndex]);
				
			}

			// The message drifts upward: at timer 25 it is 10 pixels below the center, and at
			// timer 1 it is 38 above. Its duration is counted in paints.
			if ((messageTimer > 0) && (message != null) && (!message.equals(""))) {

				config.largeFont.drawString(g, message, (config.screenWidth / 2)
						- (config.largeFont.stringWidth(message) / 2),
						(config.screenHeight / 2) - 40 + (messageTimer * 2));

				--messageTimer;

			}

			if (!paused) {

				if (numberMode) {

					// The picker row is centered around y 22, starting at half the width minus
					// half of ten slots.
					int dx = (config.screenWidth / 2)
							- ((digitChars.length * digitSize) / 2);
					int dy = 22 - (digitSize / 2);

					for (int at = 0; at < digitChars.length; ++at) {

						int digit = Integer.parseInt("" + digitChars[at]);
						if (digit > 0)
							g.drawImage(digitImages[digit - 1], dx + 2, dy + 2, Graphics.TOP | Graphics.LEFT);
						
						dx += digitSize;
						
					}
					
					int px = (config.screenWidth / 2)
							- ((digitChars.length * digitSize) / 2)
							+ (digitSize * selectedDigit);

					g.setColor(0x00F0FF);

					g.drawRect(px - 2 - (shakeOffsets[shakeIndex] / 2),
							dy - 2 - (shakeOffsets[shakeIndex] / 2),
							4 + digitSize + shakeOffsets[shakeIndex],
							4 + digitSize + shakeOffsets[shakeIndex]);
					
					g.drawRect(px - 1 - (shakeOffsets[shakeIndex] / 2),
							dy - 1 - (shakeOffsets[shakeIndex] / 2),
							2 + digitSize + shakeOffsets[shakeIndex],
							2 + digitSize + shakeOffsets[shakeIndex]);

					g.setColor(0xFFFFFF);
					
					g.drawRect(px - (shakeOffsets[shakeIndex] / 2),
							dy - (shakeOffsets[shakeIndex] / 2),
							digitSize + shakeOffsets[shakeIndex],
							digitSize + shakeOffsets[shakeIndex]);

				} else {
					
					// The timer is recomputed from startTime on every paint.
					String text = formatTime(System.currentTimeMillis()
							- startTime);

					config.largeFont.drawString(g, text, (config.screenWidth / 2)
							- (config.largeFont.stringWidth(text) / 2), 18);

					text = "TQOCFNc" + ": "
							+ (levelNumber + 1) + " / 100";

					config.smallFont.drawString(g, text, 8, 7);
					
					text = config.levelLabels[currentLevel];
					
					config.smallFont.drawString(g, text, config.screenWidth - 8
							- config.smallFont.stringWidth(text), 7);
					
				}

				config.drawLeftText(g, "PATHA");
				
			} else {

				String text = "PATHA";

				config.largeFont.drawString(g, text, (config.screenWidth / 2)
						- (config.largeFont.stringWidth(text) / 2),
						20 - (config.largeFont.getLineHeight() / 2));

				config.drawLeftText(g, "PQOEOLGISc");

			}

			this.config.drawRightText(g, "OSMFNA");

		} else if (state == 2) {

			drawResults(g);

			// the solved board falls off the screen with growing speed
			if ((originY < config.screenHeight) && (puzzle != null)) {

				originY += shakeAmount;

				shakeAmount = shakeAmount << 1;

				g.setColor(0x2E2B00);

				g.drawRect(originX - 1, originY - 1, (columns * cellSize) + 3,
						(rows * cellSize) + 3);

				for (int row = 0; row < rows; ++row) {

					for (int col = 0; col < columns; ++col) {

						int i = (row * rows) + col;
						if ((i >= 0) && (i < puzzle.length)) {

							int cx = originX + (col * cellSize);
							int cy = originY + (row * cellSize);

							int digit = Integer.parseInt("" + puzzle[i]);
							if (digit > 0)
								g.drawImage(digitImages[digit - 1], cx, cy, Graphics.TOP | Graphics.LEFT);
							
							// Cell borders use the frame color set above, since drawImage does not
							// change the color.
							g.drawRect(cx, cy, cellSize, cellSize);
							
						}

					}

				}

				g.setColor(0x2E2B00);
				
                g.fillRect(originX + (cellSize * 3), originY, 2, (rows * cellSize) + 2);
                g.fillRect(originX + (cellSize * 6), originY, 2, (rows * cellSize) + 2);
                
                g.fillRect(originX, originY + (cellSize * 3), (columns * cellSize) + 2, 2);
                g.fillRect(originX, originY + (cellSize * 6), (columns * cellSize) + 2, 2);
                
			}

			config.drawLeftText(g, "PQOEOLGISc");
						
		}

	}

	/**
	 * Produces twelve comma-separated fields in a fixed order: sound, activated, four best times,
	 * four solve counts and the four savedState entries, which are empty when no game is saved.
	 */
	public final String encodeState() {

		String encoded = "";

		encoded += (this.config.soundOn ? "true," : "false,");
		encoded += (this.midlet.activated ? "true," : "false,");
		encoded += "" + bestTimes[0] + ",";
		encoded += "" + bestTimes[1] + ",";
		encoded += "" + bestTimes[2] + ",";
		encoded += "" + bestTimes[3] + ",";
		encoded += "" + solveCounts[0] + ",";
		encoded += "" + solveCounts[1] + ",";
		encoded += "" + solveCounts[2] + ",";
		encoded += "" + solveCounts[3] + ",";
		encoded += "" + savedState[0] + ",";
		encoded += "" + savedState[1] + ",";
		encoded += "" + savedState[2] + ",";
		encoded += "" + savedState[3];
		
		return encoded;
		
	}

	/**
	 * Taps in the bottom row's left or right third act as the soft keys. Other taps during play
	 * only move the picker selection or the cursor; the entry itself happens in pointerReleased.
	 */
	protected final void pointerPressed(int x, int y) {
		
		if (x > 0 && x < (config.screenWidth / 3)
			&& y > config.screenHeight - midlet.screenStyle.rowHeight
			&& y < config.screenHeight)
			this.keyPressed(config.softLeftKey);
		else if (x > config.screenWidth - (config.screenWidth / 3)
			&& x < config.screenWidth
			&& y > config.screenHeight - midlet.screenStyle.rowHeight
			&& y < config.screenHeight)
			this.keyPressed(config.softRightKey);
		else {
			
			System.out.println("pointer pressed");
			
			if (state == 1 && !paused) {
				
				if (numberMode) {
					
					if (y < 40) {

						// Integer division truncates toward zero, so a tap up to one slot left of
						// the row still selects 0. For example, with width 176 and slot 17 the row
						// starts at x 3, and x 40 gives 37 / 17 = 2.
						selectedDigit = (x - ((config.screenWidth / 2) - ((digitChars.length * digitSize) / 2))) / digitSize;

						if (selectedDigit < 0)
							selectedDigit = 0;
						
						if (selectedDigit > 9) {
							
							selectedDigit = 9;

							return;
							
						}
						
					}
					
				} else {

					// Taps outside the board clamp to the nearest edge cell.
					cursorCol = (x - originX) / cellSize;
					cursorRow = (y - originY) / cellSize;

					if (cursorCol < 0)
						cursorCol = 0;

					if (cursorCol >= columns)
						cursorCol = columns - 1;

					if (cursorRow < 0)
						cursorRow = 0;

					if (cursorRow >= rows)
						cursorRow = rows - 1;
					
					cursorIndex = (cursorRow * columns) + cursorCol;
					
				}
				
			}
		
		}
		
	}

	/**
	 * Same selection as a press, without the soft key areas, so the cursor or picker follows a
	 * drag.
	 */
	protected final void pointerDragged(int x, int y) {
		
		if (state == 1 && !paused) {
			
			if (numberMode) {
				
				if (y < 40) {

					selectedDigit = (x - ((config.screenWidth / 2) - ((digitChars.length * digitSize) / 2))) / digitSize;

					if (selectedDigit < 0)
						selectedDigit = 0;
					
					if (selectedDigit > 9) {
						
						selectedDigit = 9;

						return;
						
					}
					
				}
				
			} else {

				cursorCol = (x - originX) / cellSize;
				cursorRow = (y - originY) / cellSize;

				if (cursorCol < 0)
					cursorCol = 0;

				if (cursorCol >= columns)
					cursorCol = columns - 1;

				if (cursorRow < 0)
					cursorRow = 0;

				if (cursorRow >= rows)
					cursorRow = rows - 1;
				
				cursorIndex = (cursorRow * columns) + cursorCol;
				
			}
			
		}
		
	}
	
	/**
	 * In the picker, a release above y 40 picks a slot and commits it through the key 5 path; a
	 * release lower down leaves the picker open. On the board, a release selects the cell and
	 * sends key 5, which opens the picker.
	 */
	protected final void pointerReleased(int x, int y) {
		
		// a release on the soft key bar ends a soft key tap, not a cell tap
		if (state == 1 && !paused && y <= config.screenHeight - midlet.screenStyle.rowHeight) {
			
			if (numberMode) {
				
				if (y < 40) {

					selectedDigit = (x - ((config.screenWidth / 2) - ((digitChars.length * digitSize) / 2))) / digitSize;

					if (selectedDigit < 0)
						selectedDigit = 0;
					
					if (selectedDigit > 9)
						selectedDigit = 9;

					this.keyPressed(Canvas.KEY_NUM5);
					
					return;
					
				}
				
			} else {

				cursorCol = (x - originX) / cellSize;
				cursorRow = (y - originY) / cellSize;

				if (cursorCol < 0)
					cursorCol = 0;

				if (cursorCol >= columns)
					cursorCol = columns - 1;

				if (cursorRow < 0)
					cursorRow = 0;

				if (cursorRow >= rows)
					cursorRow = rows - 1;
				
				cursorIndex = (cursorRow * columns) + cursorCol;
				
				this.keyPressed(Canvas.KEY_NUM5);
				
			}
			
		}
		
	}
	
	/**
	 * The right soft key during play saves the game and leaves, and in any other state it clears
	 * the saved game. During play the left soft key pauses, arrows move, and fire or key 5 opens
	 * or commits the picker. On the results screen the left soft key stores the record and leaves.
	 */
	public final void keyPressed(int keyCode) {

		if (config.isRightSoftKey(keyCode)) {

			if (state == 1) {

				// Stops the animation loop before leaving the canvas.
				thread = null;

				// a paused game's time stopped when it was paused
				elapsed = (paused ? pauseTime : System.currentTimeMillis()) - startTime;

				savedState[0] = new String(puzzle);
				savedState[1] = new String(solution);
				savedState[2] = "" + elapsed;
				savedState[3] = "" + currentLevel;
				
				midlet.playSound("plop");

				midlet.startLoading(1);

			} else {
				
				savedState[0] = "";
				savedState[1] = "";
				savedState[2] = "";
				savedState[3] = "";
				
			}

		} else if (state == 1) {
			
			if (!paused) {

				if (config.isLeftSoftKey(keyCode)) {

					pause();
					
					return;
					
				}
				
				if (!effect.equals(""))
					return;
				
				int action = getGameAction(keyCode);
				if (action == Canvas.LEFT)  {

					if (numberMode) {
						
						--selectedDigit;
						
						// Picker selection wraps around at both ends, while the board cursor stops
						// at the edges.
						if (selectedDigit < 0)
							selectedDigit = digitChars.length - 1;
						
					} else {
					
						if (cursorCol - 1 >= 0)
							--cursorCol;
						
					}
					
				} else if (action == Canvas.RIGHT) {
					
					if (numberMode) {
						
						++selectedDigit;
						
						if (selectedDigit > digitChars.length - 1)
							selectedDigit = 0;
						
					} else {

						if (cursorCol + 1 < columns)
							++cursorCol;
						
					}
					
				} else if (action == Canvas.DOWN) {
					
					// Up and down do nothing in the picker.
					if (numberMode) {
						
						
						
					} else {
						
						if (cursorRow + 1 < rows)
							++cursorRow;
						
					}
					
				} else if (action == Canvas.UP) {
					
					if (numberMode) {
						
						
						
					} else {
						
						if (cursorRow - 1 >= 0)
							--cursorRow;
						
					}
					
				} else if (keyCode == Canvas.KEY_NUM5
					|| action == Canvas.FIRE) {
					
					if (numberMode) {
						
						// A matching digit is written and may complete the puzzle. A mismatching
						// digit other than '0' shows a failure message, while '0' closes the
						// picker silently.
						if (solution[cursorIndex] == digitChars[selectedDigit]) {
							
							puzzle[cursorIndex] = digitChars[selectedDigit];
							
							midlet.playSound("collapse1");
							
							message = "OSLIXNO!";
							messageTimer = 25;
							
							// Solved only when all 81 characters equal the solution.
							if (new String(puzzle).equals(new String(solution))) {
								
								elapsed = System.currentTimeMillis() - startTime;

								solveCounts[currentLevel]++;
								
								midlet.playSound("gameover");
								
								// Starts the falling board on the results screen.
								shakeAmount = 1;

								state = 2;
								
							}
							
						} else {
							
							if (digitChars[selectedDigit] != '0') {

								midlet.playSound("failed");
							
								message = "NFCFQNO!";
								messageTimer = 25;
								
							}
							
						}
						
						numberMode = false;
						
					} else {
						
						// The picker opens only on cells not yet holding their solution digit, so
						// given and filled cells are ignored.
						if (puzzle[cursorIndex] != solution[cursorIndex]) {
							
							numberMode = true;
							
							selectedDigit = 0;
							
						}
						
					}
					
				}
				
				// Recomputed after every key so cell entry always uses the current cursor.
				cursorIndex = (cursorRow * columns) + cursorCol;
				
			} else {
				
				// While paused only the left soft key acts; pausing at 10000 and resuming at 15000
				// adds 5000 to startTime.
				if (config.isLeftSoftKey(keyCode)) {

					midlet.playSound("plop");

					long now = System.currentTimeMillis();

					startTime += now - pauseTime;

					paused = false;
					
				}
				
			}
			
		} else if (state == 2) {

			if (config.isLeftSoftKey(keyCode)) {
				
				// The record is stored only here, after the results screen was drawn against the
				// old record.
				if ((elapsed < bestTimes[currentLevel])
					|| (bestTimes[currentLevel] == 0)) {
					
					bestTimes[currentLevel] = elapsed;
					
				}

				midlet.playSound("plop");
				
				savedState[0] = "";
				savedState[1] = "";
				savedState[2] = "";
				savedState[3] = "";
				
				midlet.startLoading(1);
				
			}
		
		}

	}

	public final void keyReleased(int keyCode) {

	}

	/**
	 * The null check keeps a second thread from starting while one is registered; after hideNotify
	 * clears the field, the old thread exits at its next check.
	 */
	private void startThread() {
		
		if (thread == null) {
			
			thread = new Thread(this);
			thread.start();
			
		}
		
	}
	
	/**
	 * Each frame advances the pulse, steps the remove effect, paints and then sleeps frameDelay.
	 * Exceptions inside a frame are printed and the loop continues.
	 */
	public final void run() {

		try {
			
			final Thread currentThread = Thread.currentThread();
			
			while (thread == currentThread) {

				try {
			        
					++shakeIndex;
					if (shakeIndex >= shakeOffsets.length)
						shakeIndex = 0;

					if (state == 1 && !paused && effect.equals("remove")) {
						
						// Halves the step until it reaches 1, then ends the effect; from 24 this
						// goes 12, 6, 3, 1, then ends and resets to cellSize.
						if (shakeAmount <= 1) {

							effect = "";
							
							shakeAmount = cellSize;
							
						} else
							shakeAmount /= 2;
						
					}					
					
					repaint();
	
					// Blocks until the paint finishes, so frames do not pile up.
					serviceRepaints();
	
					try {
					
						Thread.sleep(config.frameDelay);
						
					} catch (Exception ex) {
						
						ex.printStackTrace();
						
					}
					
				} catch (Exception iex) {
					
					iex.printStackTrace();
					
				}

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	/**
	 * Restarts the animation but does not unpause; the player resumes with the left soft key.
	 */
	public final void showNotify() {

		System.out.println("start");

		startThread();

	}

	/**
	 * Pausing before stopping the thread keeps the clock from counting while the canvas is hidden.
	 */
	public final void hideNotify() {

		System.out.println("stop");

		pause();
		thread = null;

	}

}
