package de.drarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import harness.Headless;
import static harness.Headless.field;

/** The jobs of the Sudoku, each through Main as it joins its screens, then the rules they rest on. */
public class MainTest
{
	/**
	 * Raw key codes handed straight to keyPressed as the left and right soft keys; the screens
	 * here treat them as soft keys.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The first easy puzzle and its solution (levels_1.txt), as rows. */
	static String[] easy(int n) throws Exception
	{
		// The file is read one byte per char. Levels are split on ';' and each level on ','. The
		// result holds the puzzle at [0] and the solution at [1], 81 digits each, with '0' for an
		// open cell.
		InputStream in = MainTest.class.getResourceAsStream("/levels/levels_1.txt");
		StringBuffer b = new StringBuffer();
		for (int c = in.read(); c != -1; c = in.read())
			b.append((char) c);
		return BitmapFont.splitToArray(",", BitmapFont.splitToArray(";", b.toString())[n]);
	}

	@Before
	public void setUp() throws Exception
	{
		Headless.init();
	}

	static Object current(Main m)
	{
		return Display.getDisplay(m).getCurrent();
	}

	static MenuCanvas menu(final Main m, final String state) throws Exception
	{
		// Screens change on other threads, so this polls for the state and does not check once.
		Headless.waitUntil("menu screen '" + state + "'", new Headless.Condition() {
			public boolean holds() { return current(m) instanceof MenuCanvas && ((MenuCanvas) current(m)).screenState.equals(state); }
		});
		return (MenuCanvas) current(m);
	}

	/** Waits until a job started by startLoading has come back to the menu. */
	static void backFromLoading(final Main m) throws Exception
	{
		Headless.waitUntil("back at the menu", new Headless.Condition() {
			// The menu alone is not enough: the loading thread must also have ended, or the job
			// may still switch screens.
			public boolean holds() { return m.loadingScreen.thread == null && current(m) instanceof MenuCanvas; }
		});
	}

	static Main startToMenu(boolean firstRun) throws Exception
	{
		final Main m = (Main) Headless.launch(Main.class);
		m.loadingScreen.pointerPressed(5, 5); // a tap while it loads, most likely before the game screen is made: nothing
		Headless.waitUntil("splash", new Headless.Condition() {
			public boolean holds() { return m.splashScreen != null && current(m) == m.splashScreen; }
		});
		// This is false only when an earlier run has written the record, as the restart in
		// exitWritesTheRecordAndARestartRestoresIt does.
		assertEquals(firstRun, m.firstRun);
		// on the host's event thread, as the host delivers keys: the loading screen's showNotify starts its thread there
		Headless.serially(m, new Runnable() {
			public void run() { m.splashScreen.keyPressed(Canvas.KEY_NUM5); }
		});
		// Only a first run asks about sound. The left soft key answers yes, which is why soundOn
		// is true afterwards.
		if (firstRun)
		{
			final MenuCanvas sound = menu(m, "sound");
			Headless.serially(m, new Runnable() {
				public void run() { sound.keyPressed(LEFT_SOFT); }
			});
		}
		menu(m, "");
		return m;
	}

	static void key(Canvas c, int action, int times)
	{
		// Codes come from the canvas's own getKeyCode, so each game action maps the way that
		// canvas reads it back.
		for (int i = 0; i < times; i++)
			if (c instanceof MenuCanvas)
				((MenuCanvas) c).keyPressed(c.getKeyCode(action));
			else
				((SudokuCanvas) c).keyPressed(c.getKeyCode(action));
	}

	/** Moves the menu selection down by steps and selects with FIRE. */
	static void select(MenuCanvas menu, int steps)
	{
		// The selection stays where the last select left it, so steps count from there and not
		// from the top.
		key(menu, Canvas.DOWN, steps);
		key(menu, Canvas.FIRE, 1);
	}

	/** Main menu: new game, then the difficulty, up to the board. */
	static SudokuCanvas newGame(Main m, int difficulty) throws Exception
	{
		MenuCanvas menu = menu(m, "");
		select(menu, 0);
		select(menu, difficulty);
		return (SudokuCanvas) Headless.waitFor(m, SudokuCanvas.class);
	}

	/** The cursor starts in the centre (row 4, column 4) of a begun level. */
	int row = 4, col = 4;

	/** Moves the cursor to the cell, opens the picker with FIRE and picks the digit. */
	void place(SudokuCanvas c, int index, int digit)
	{
		// Cell index i is row i / 9, column i % 9. For example, 37 is row 4, column 1: three LEFT
		// presses from column 4. row and col must keep matching the canvas cursor, so every move
		// has to go through here.
		key(c, index / 9 > row ? Canvas.DOWN : Canvas.UP, Math.abs(index / 9 - row));
		key(c, index % 9 > col ? Canvas.RIGHT : Canvas.LEFT, Math.abs(index % 9 - col));
		row = index / 9;
		col = index % 9;
		key(c, Canvas.FIRE, 1);
		// The picker steps right once per unit of the digit before FIRE picks it.
		key(c, Canvas.RIGHT, digit);
		key(c, Canvas.FIRE, 1);
	}

	/** Fills every open cell of the first easy puzzle with its solution. */
	void solve(SudokuCanvas c) throws Exception
	{
		String[] p = easy(0);
		// Lets some time pass, so the elapsed time checked after the solve is above zero.
		Thread.sleep(20);
		for (int i = 0; i < 81; i++)
			if (p[0].charAt(i) == '0')
				place(c, i, p[1].charAt(i) - '0');
	}

	static boolean shows(Canvas c, int rgb)
	{
		// Paints into an off-screen image and looks for the exact colour, with the alpha byte
		// masked off.
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		if (c instanceof MenuCanvas)
			((MenuCanvas) c).paint(img.getGraphics());
		else
			((SudokuCanvas) c).paint(img.getGraphics());
		int[] px = new int[c.getWidth() * c.getHeight()];
		img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	static String[] savedRecord() throws Exception
	{
		// The settings live as one UTF string in record 1 of this store.
		RecordStore rs = RecordStore.openRecordStore("plopartsudoku_1_1", false);
		String s = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
		rs.closeRecordStore();
		// The ",end" sentinel keeps a trailing empty field as its own entry; it is the last of the
		// 15 entries counted below.
		return BitmapFont.splitToArray(",", s + ",end");
	}

	@Test
	public void firstRunShowsSoundPromptThenTheSevenItemMenu() throws Exception
	{
		final Main m = startToMenu(true);
		final MenuCanvas menu = menu(m, "");
		assertTrue(m.context.soundOn);
		assertEquals(7, m.context.menuLabels.length);
		assertTrue(shows(menu, 0xFFFFFF));

		// a tap picks the row it lands on as painted, the lower ones too
		int pitch = m.context.largeFont.getLineHeight() + 1;
		// This is the menu's row geometry. For example, with screenHeight 220 and pitch 15: 40 +
		// 80 - 52 = 68. Row k spans top + k * pitch up to one pixel short of the next row.
		int top = 40 + (m.context.screenHeight - 60) / 2 - 7 * pitch / 2;
		menu.pointerPressed(m.context.screenWidth / 2, top + 5 * pitch - 2); // the foot of row 4
		assertEquals(4, field(menu, "selectedIndex"));
		menu.pointerPressed(m.context.screenWidth / 2, top + 1);
		assertEquals(0, field(menu, "selectedIndex"));

		select(menu, 1); // "continue" is skipped without a saved board: records
		assertEquals(m.context.menuLabels[2], menu.screenState);
		assertTrue(shows(menu, 0xFFFFFF));
		menu.keyPressed(RIGHT_SOFT);
		// Selection stays on the last chosen row, so each select(menu, 1) moves on one row:
		// records, instructions, sound, more games.
		select(menu, 1);
		assertEquals(m.context.menuLabels[3], menu.screenState); // instructions
		key(menu, Canvas.DOWN, 1);
		// Scrolling happens off the key handler, so this waits for it.
		Headless.waitUntil("scrolled", new Headless.Condition() {
			public boolean holds() throws Exception { return (Integer) field(menu, "scrollOffset") > 0; }
		});
		menu.keyPressed(RIGHT_SOFT);
		select(menu, 1);
		assertFalse(m.context.soundOn);
		// The sound label is rebuilt when the toggle flips.
		assertEquals("HCTK: CbKL", m.context.menuLabels[4]);
		select(menu, 1); // more games: the host refuses the link, back to the menu
		backFromLoading(m);
		menu.keyPressed(RIGHT_SOFT);
		menu(m, "activation");
	}

	@Test
	public void gamePlacesRightDigitsRefusesWrongOnesPausesAndCancelsToContinueLater() throws Exception
	{
		Main m = startToMenu(true);
		SudokuCanvas c = newGame(m, 0);
		String[] p = easy(0);
		assertTrue(shows(c, 0xD32F2F)); // the creature for 1

		int size = (Integer) field(c, "cellSize");
		// This is the pixel centre of cell (4, 4), the open centre cell.
		c.pointerReleased((Integer) field(c, "originX") + 4 * size + size / 2, (Integer) field(c, "originY") + 4 * size + size / 2);
		assertTrue((Boolean) field(c, "numberMode")); // touching the open centre cell opens the picker
		key(c, Canvas.RIGHT, p[1].charAt(40) - '0');
		key(c, Canvas.FIRE, 1);
		assertEquals("OSLIXNO!", field(c, "message"));
		// Picks a digit that is surely wrong for cell 37: 2 if the answer is 1, else 1.
		place(c, 37, p[1].charAt(37) == '1' ? 2 : 1);
		assertEquals("NFCFQNO!", field(c, "message"));

		c.keyPressed(LEFT_SOFT);
		assertFalse(shows(c, 0xD32F2F)); // pause hides the board
		c.keyPressed(LEFT_SOFT);
		assertTrue(shows(c, 0xD32F2F));

		c.keyPressed(LEFT_SOFT); // paused again and left: the time saved ends where the pause began
		long pausedAt = (Long) field(c, "pauseTime");
		Thread.sleep(50);
		c.keyPressed(RIGHT_SOFT);
		// savedState[2] is the elapsed time. The 50 ms slept after pausing must not be in it.
		assertEquals(pausedAt - (Long) field(c, "startTime"), Long.parseLong(c.savedState[2]));
		MenuCanvas menu = menu(m, "");
		char[] expected = p[0].toCharArray();
		expected[40] = p[1].charAt(40);
		assertEquals(new String(expected), c.savedState[0]);
		assertTrue(m.hasSavedGame());

		select(menu, 1); // continue game
		// Continue hands back the same canvas, not a new one.
		assertSame(c, Headless.waitFor(m, SudokuCanvas.class));
		assertEquals(p[1].charAt(40), ((char[]) field(c, "puzzle"))[40]);
	}

	@Test
	public void solvedGameShowsResultAndContinueKeepsBestTimeAndClearsTheBoard() throws Exception
	{
		Main m = startToMenu(true);
		SudokuCanvas c = newGame(m, 0);
		solve(c);
		assertEquals(2, field(c, "state"));
		assertEquals(1, c.solveCounts[0]);
		long elapsed = (Long) field(c, "elapsed");
		assertTrue(elapsed > 0);

		c.keyPressed(LEFT_SOFT);
		assertEquals(elapsed, c.bestTimes[0]);
		assertEquals("", c.savedState[0]);
		menu(m, "");
		assertFalse(m.hasSavedGame());

		c.currentLevel = 0;
		c.beginLevel(false); // the next easy game takes the next puzzle
		assertEquals(easy(1)[0], new String((char[]) field(c, "puzzle")));
	}

	@Test
	public void slowerSolveKeepsTheBestTime() throws Exception
	{
		Main m = startToMenu(true);
		// A 1 ms best time that no real solve can beat.
		m.gameScreen.bestTimes[0] = 1;
		SudokuCanvas c = newGame(m, 0);
		solve(c);
		c.keyPressed(LEFT_SOFT);
		assertEquals(1, c.bestTimes[0]);
	}

	@Test
	public void trialPlaysOnlyOneEasyPuzzleAndAWrongCodeFails() throws Exception
	{
		Main m = startToMenu(true);
		MenuCanvas menu = menu(m, "");
		select(menu, 0);
		select(menu, 1); // medium: not in the trial
		menu(m, "activation");
		assertFalse(m.activated);

		// Marks the trial's single easy puzzle as used.
		m.gameScreen.solveCounts[0] = 1; // one easy puzzle solved
		menu(m, "activation").keyPressed(RIGHT_SOFT);
		menu = menu(m, "");
		select(menu, 0);
		assertSame(m.context.levelLabels, field(menu, "menuItems")); // new game, not the skipped continue on an empty board
		select(menu, 0);
		menu(m, "activation").keyPressed(LEFT_SOFT);

		TextBox box = (TextBox) Headless.waitFor(m, TextBox.class);
		box.setString("abc");
		Thread.sleep(600); // Main ignores commands for half a second after a screen change
		m.commandAction(GameConfig.okCommand, box);
		menu(m, "failed");
		assertFalse(m.activated);
	}

	@Test
	public void exitWritesTheRecordAndARestartRestoresIt() throws Exception
	{
		Main m = startToMenu(true);
		SudokuCanvas c = newGame(m, 0);
		c.solveCounts[2] = 3;
		c.bestTimes[3] = 4567;
		place(c, 40, easy(0)[1].charAt(40) - '0');
		Thread.sleep(20);
		c.keyPressed(RIGHT_SOFT);
		MenuCanvas menu = menu(m, "");
		select(menu, 4); // sound off
		select(menu, 1); // more games ...
		backFromLoading(m);
		select(menu, 1); // ... and exit

		String[] r = savedRecord();
		// Fields as written: best times from index 2 (bestTimes[3] at 5), solve counts from index
		// 6 (solveCounts[2] at 8), the board at 10 and its time at 12.
		assertEquals(15, r.length);
		assertEquals("false", r[0]);
		assertEquals("false", r[1]);
		assertEquals("4567", r[5]);
		assertEquals("3", r[8]);
		assertEquals(c.savedState[0], r[10]);
		assertEquals("0", r[13]);

		Main again = startToMenu(false);
		assertFalse(again.context.soundOn);
		assertEquals(4567, again.gameScreen.bestTimes[3]);
		assertEquals(3, again.gameScreen.solveCounts[2]);
		assertTrue(again.hasSavedGame());
		select(menu(again, ""), 1);
		SudokuCanvas resumed = (SudokuCanvas) Headless.waitFor(again, SudokuCanvas.class);
		assertEquals(c.savedState[0], new String((char[]) field(resumed, "puzzle")));
		// Resuming sets startTime back by the saved time, so the clock goes on from it.
		assertTrue(System.currentTimeMillis() - (Long) field(resumed, "startTime") >= Long.parseLong(r[12]));
	}

	@Test
	public void aSolvedGameIsNotSavedForContinue() throws Exception
	{
		Main m = startToMenu(true);
		SudokuCanvas c = newGame(m, 0);
		solve(c);
		c.keyPressed(LEFT_SOFT);
		m.saveAndExit();
		String[] r = savedRecord();
		// The solve is counted in r[6], yet the board is stored empty, so continue is not offered.
		assertNotEquals("", r[6]);
		assertEquals("", r[10]);
		assertFalse(startToMenu(false).hasSavedGame());
	}
}
