package de.drarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import harness.Headless;

/** The jobs of Plop Art, each through Main as it joins its screens. */
public class MainTest
{
	/**
	 * Raw key codes handed straight to keyPressed: LEFT answers the sound prompt and toggles
	 * pause; RIGHT leaves a submenu or quits a game.
	 */
	static final int LEFT = -6, RIGHT = -7, DOWN = -2;

	@Before
	public void setUp() throws Exception
	{
		// Empties the record stores, so every test begins as a first run unless it saved earlier
		// in the same test.
		Headless.init();
	}

	static Main startToMenu(boolean firstRun) throws Exception
	{
		final Main m = (Main) Headless.launch(Main.class);
		Headless.waitUntil("splash", new Headless.Condition() {
			public boolean holds() { return m.splashScreen != null && current(m) == m.splashScreen; }
		});
		assertEquals(firstRun, m.firstRun);
		m.splashScreen.keyPressed(Canvas.KEY_NUM5);
		// LEFT answers the prompt with sound on, as the first test asserts.
		if (firstRun)
		{
			waitForMenu(m, "sound");
			m.menuScreen.keyPressed(LEFT);
		}
		waitForMenu(m, "");
		return m;
	}

	static Object current(Main m)
	{
		return Display.getDisplay(m).getCurrent();
	}

	static void waitForMenu(final Main m, final String state) throws Exception
	{
		Headless.waitUntil("menu screen '" + state + "'", new Headless.Condition() {
			public boolean holds() { return current(m) == m.menuScreen && m.menuScreen.screenState.equals(state); }
		});
	}

	/** Moves the menu selection down by the given steps and selects. */
	static void select(Main m, int steps)
	{
		for (int i = 0; i < steps; i++)
			m.menuScreen.keyPressed(DOWN);
		m.menuScreen.keyPressed(Canvas.KEY_NUM5);
	}

	@Test
	public void firstRunGoesThroughSplashAndSoundPromptToTheMenuAndItsItems() throws Exception
	{
		Main m = startToMenu(true);
		assertTrue(m.resources.soundEnabled);

		// The menu keeps its selection across these steps, so each select(m, 1) goes one item
		// further: Instructions, then Sound, then More Games.
		select(m, 1);
		assertEquals("Instructions", m.menuScreen.screenState);
		m.menuScreen.keyPressed(RIGHT);
		assertEquals("", m.menuScreen.screenState);

		select(m, 1);
		assertFalse(m.resources.soundEnabled);
		assertEquals("Sound: Off", m.resources.menuItems[2]);

		// More Games: the host refuses the link, so the menu comes back and nothing is saved
		final Main main = m;
		final Object panel = m.menuScreen.panelImage;
		select(m, 1);
		// The menu is current both before and after the refused link, so its state alone could be
		// met too early; a new panel image shows the layout ran again.
		Headless.waitUntil("menu laid out anew", new Headless.Condition() {
			public boolean holds() { return main.menuScreen.panelImage != panel; }
		});
		waitForMenu(m, "");
		assertFalse(RecordStoreHelper.hasRecordStore(m.resources.appId));

		m.menuScreen.keyPressed(RIGHT);
		waitForMenu(m, "activation");

		// without the panel (a game start releases it) and with the header image of a taller screen, each menu
		// screen still draws and takes taps: a tap on the third row, as painted, switches the sound
		MenuCanvas menu = m.menuScreen;
		menu.releaseResources();
		m.background.headerImage = Image.createImage(160, 40);
		String[] states = { "sound", "Instructions", "activation", "failed", "result", "" };
		for (int i = 0; i < states.length; i++)
		{
			menu.screenState = states[i];
			menu.paint(Image.createImage(176, 220).getGraphics());
			menu.pointerPressed(88, 120);
			menu.pointerDragged(88, 120);
		}
		// Rows are pitch pixels apart, five of them centred 10 pixels below the middle of the
		// 220-pixel canvas, so third is the top of the third row: with a pitch of 20, 110 + 10 -
		// 50 + 40 = 110.
		int pitch = m.resources.largeFont.getLineHeight() + m.background.spacing;
		int third = 220 / 2 + 10 - 5 * pitch / 2 + 2 * pitch;
		boolean sound = m.resources.soundEnabled;
		// The loop leaves the main menu, so this hits the last pixel of its third item, Sound,
		// right at the lower edge.
		menu.pointerReleased(88, third + pitch - 1);
		assertEquals(!sound, m.resources.soundEnabled);
	}

	static Main startGame() throws Exception
	{
		Main m = startToMenu(true);
		m.menuScreen.keyPressed(Canvas.KEY_NUM5);
		Headless.waitFor(m, m.playScreen);
		return m;
	}

	/** Empties the wall and stops its timer, so a test lays the creatures itself. */
	static int[][] emptyWall(Main m)
	{
		m.playScreen.stop();
		int[][] grid = m.playScreen.grid;
		for (int r = 0; r < grid.length; r++)
			for (int c = 0; c < grid[r].length; c++)
				grid[r][c] = 0;
		return grid;
	}

	static void plopAt(Main m, int row, int column)
	{
		m.playScreen.cursorRow = row;
		m.playScreen.cursorColumn = column;
		m.playScreen.keyPressed(Canvas.KEY_NUM5);
	}

	@Test
	public void aGamePlopsPausesQuitsAndEndsInTheResultWithANewHighscore() throws Exception
	{
		Main m = startGame();
		assertEquals(0, m.playScreen.score);
		int[][] grid = emptyWall(m);
		int bottom = grid.length - 1;
		grid[bottom][0] = grid[bottom][1] = grid[bottom][2] = 4;
		grid[bottom][3] = grid[bottom][4] = grid[bottom][5] = 5;

		// the cursor walks with the keys and FIRE plops
		m.playScreen.cursorRow = bottom;
		m.playScreen.cursorColumn = 2;
		m.playScreen.keyPressed(Canvas.KEY_NUM4);
		m.playScreen.keyPressed(Canvas.KEY_NUM5);
		assertEquals(0, grid[bottom][1]);
		assertEquals(9, m.playScreen.score);

		// paused, nothing plops; continued, it does
		m.playScreen.keyPressed(LEFT);
		plopAt(m, bottom, 3);
		assertEquals(5, grid[bottom][3]);
		m.playScreen.keyPressed(LEFT);
		// The cursor is still on (bottom, 3) from plopAt, so FIRE plops the 5s; 9 + 9 gives 18.
		m.playScreen.keyPressed(Canvas.KEY_NUM5);
		assertEquals(0, grid[bottom][3]);
		assertEquals(18, m.playScreen.score);

		// quit to the menu
		m.playScreen.keyPressed(RIGHT);
		waitForMenu(m, "");

		// a new game starts at 0 and ends when a creature reaches the top
		m.menuScreen.keyPressed(Canvas.KEY_NUM5);
		Headless.waitFor(m, m.playScreen);
		assertEquals(0, m.playScreen.score);
		grid = emptyWall(m);
		grid[bottom][0] = grid[bottom][1] = grid[bottom][2] = 1;
		plopAt(m, bottom, 0);
		// crawl() lifts the wall by a row, so this creature reaches the top and the game ends with
		// the 9 just scored.
		grid[1][0] = 2;
		m.playScreen.crawl();
		waitForMenu(m, "result");
		assertEquals(9, m.playScreen.score);
		m.menuScreen.keyPressed(RIGHT);
		assertEquals("9", m.resources.highscore);
		assertEquals("", m.menuScreen.screenState);
	}

	@Test
	public void exitSavesTheStatusAndARestartLoadsIt() throws Exception
	{
		Main m = startToMenu(true);
		// Two steps from the first item reach Sound and turn it off; two more from there reach
		// Exit, which saves.
		select(m, 2);
		assertFalse(m.resources.soundEnabled);
		m.resources.highscore = "57";
		select(m, 2);
		assertTrue(RecordStoreHelper.hasRecordStore(m.resources.appId));

		Main again = startToMenu(false);
		assertEquals("57", again.resources.highscore);
		assertFalse(again.resources.soundEnabled);
		assertFalse(again.won);
	}

	@Test
	public void theTrialStopsAtScore100WithTheActivationPromptAndAWrongCodeFails() throws Exception
	{
		Main m = startGame();
		int[][] grid = emptyWall(m);
		int bottom = grid.length - 1;
		// Three 1s, then three 2s: each plop of three scores 9, so 90 becomes 99 and then 108,
		// past the limit.
		for (int c = 0; c < 6; c++)
			grid[bottom][c] = c < 3 ? 1 : 2;
		m.playScreen.score = 90;
		plopAt(m, bottom, 0);
		assertEquals(99, m.playScreen.score);
		assertSame(m.playScreen, current(m));

		plopAt(m, bottom, 3);
		waitForMenu(m, "activation");

		m.menuScreen.keyPressed(LEFT);
		TextBox box = (TextBox) Headless.waitFor(m, TextBox.class);
		box.setString("nocode");
		Thread.sleep(600); // Main takes no input for half a second after each screen change
		m.commandAction(GameConfig.okCommand, box);
		waitForMenu(m, "failed");
		assertFalse(m.won);
	}
}
