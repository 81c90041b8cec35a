/*
 * Drives Main on a headless display. Each test launches a fresh midlet, waits until the menu
 * canvas is current in a given mode, then presses the soft keys or calls save and unlocked
 * directly. The tests check the start-up sound prompt and that a second start keeps the same
 * objects. They also cover the game-and-quit path, a rejected activation code, and that the player
 * name, sound setting, score and puzzle states survive a restart.
 */
package de.drarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Headless;

/** 009's Main as it runs on 002's framework classes, started through the MobileRated wrapper. */
public class MainTest
{
	/**
	 * Key codes that the menu and game canvases treat as the left and right soft keys.
	 */
	private static final int LEFT = -6;
	private static final int RIGHT = -7;

	@Before
	public void setUp() throws Exception
	{
		Headless.init();
	}

	/** Starts a new Main and waits for the sound prompt, which 009 shows at every start. */
	private static Main start() throws Exception
	{
		Main m = (Main) Headless.launch(Main.class);
		waitMode(m, "sound");
		return m;
	}

	private static void waitMode(final Main m, final String mode) throws Exception
	{
		Headless.waitUntil("menu in mode '" + mode + "'", new Headless.Condition() {
			public boolean holds()
			{
				// The null check comes first because the canvas may not exist yet while Main
				// loads.
				return m.menuCanvas != null && Display.getDisplay(m).getCurrent() == m.menuCanvas && mode.equals(m.menuCanvas.mode);
			}
		});
	}

	/** Sound prompt answered: the main menu. */
	private static Main startToMenu(int soundAnswer) throws Exception
	{
		Main m = start();
		m.menuCanvas.keyPressed(soundAnswer);
		waitMode(m, "");
		return m;
	}

	@Test
	public void startsThroughMobileRatedToSoundPromptAndResumeKeepsTheApp() throws Exception
	{
		Main m = start();
		assertNotNull("loading screen image from 002's resources", m.loadingScreen.image);
		assertTrue(m.firstRun);
		GameConfig res = m.res;
		MenuCanvas menu = m.menuCanvas;

		Headless.start(m); // resume: MobileRated answers 2, only old_sa runs
		Thread.sleep(100);
		// The same GameConfig and MenuCanvas objects must survive the second start, with the sound
		// prompt still showing.
		assertSame(res, m.res);
		assertSame(menu, m.menuCanvas);
		assertSame(menu, Display.getDisplay(m).getCurrent());
		assertEquals("sound", m.menuCanvas.mode);
	}

	@Test
	public void menuStartsTheGameOnGameCanvasAndQuitReturnsToMenu() throws Exception
	{
		final Main m = startToMenu(LEFT);
		assertTrue(m.res.soundEnabled);
		assertEquals("Sound: On", m.res.menuItems[2]);
		m.menuCanvas.paint(Image.createImage(176, 220).getGraphics());

		m.menuCanvas.keyPressed(LEFT); // Select on "New Game"
		Headless.waitFor(m, m.singlePlayerCanvas);
		Headless.waitUntil("game running", new Headless.Condition() {
			public boolean holds()
			{
				return m.singlePlayerCanvas.running;
			}
		});
		m.singlePlayerCanvas.paint(Image.createImage(176, 220).getGraphics());
		m.singlePlayerCanvas.keyPressed(LEFT); // Pause: stopSoundLoop
		m.singlePlayerCanvas.keyPressed(LEFT); // Continue: startSoundLoop

		m.singlePlayerCanvas.keyPressed(RIGHT); // Quit
		waitMode(m, "");
	}

	@Test
	public void wrongActivationCodeShowsTheFailedScreen() throws Exception
	{
		Main m = startToMenu(RIGHT);
		m.menuCanvas.keyPressed(RIGHT); // Activate
		waitMode(m, "activation");
		m.menuCanvas.keyPressed(LEFT); // Enter
		TextBox box = (TextBox) Headless.waitFor(m, TextBox.class);
		box.setString("wrong");
		Thread.sleep(600); // commands are ignored for 500 ms after a loading stage starts
		m.commandAction(GameConfig.okCommand, box);
		waitMode(m, "failed");
		assertFalse(m.isFullVersion);
	}

	@Test
	public void exitSavesAndTheNextStartLoads() throws Exception
	{
		Main m = startToMenu(LEFT);
		m.res.playerName = "Ann";
		// save(i) marks puzzle i solved; after a restart, puzzles 0 and 3 read 1 and puzzle 1
		// reads 0.
		m.save(0);
		m.save(3);
		m.menuCanvas.keyPressed(m.menuCanvas.getKeyCode(Canvas.UP)); // wraps to "Exit"
		m.menuCanvas.keyPressed(LEFT);

		m = start();
		assertFalse(m.firstRun);
		assertEquals("Ann", m.res.playerName);
		assertTrue(m.res.soundEnabled);
		assertEquals(1, m.puzzleStates[0]);
		assertEquals(0, m.puzzleStates[1]);
		assertEquals(1, m.puzzleStates[3]);
		assertFalse(m.allLevelsSolved);

		// a later exit (the host's destroyApp) overwrites the saved record
		m.res.score = "42";
		m.res.soundEnabled = false;
		// These changes are made only in memory, so the next start proves that the exit path wrote
		// them.
		m.save(1);
		m.allLevelsSolved = true;
		MIDletBridge.getMIDletAccess(m).destroyApp(true);

		m = start();
		assertEquals("42", m.res.score);
		assertFalse(m.res.soundEnabled);
		assertFalse(m.isFullVersion);
		assertEquals(1, m.puzzleStates[1]);
		assertEquals(1, m.puzzleStates[3]);
		assertTrue(m.allLevelsSolved);
	}

	@Test
	public void unparsablePuzzleStatesStayUnsolved() throws Exception
	{
		// The puzzle field "1,x,1" loads as 1, 0, 1, and the missing fourth entry reads as 0.
		RecordStoreHelper.save(new GameConfig().recordStoreName, new String[] {"", "0", "true", "false", "1,x,1", "false"});
		Main m = start();
		assertEquals(1, m.puzzleStates[0]);
		assertEquals(0, m.puzzleStates[1]);
		assertEquals(1, m.puzzleStates[2]);
		assertEquals(0, m.puzzleStates[3]);
	}

	@Test
	public void puzzlesUnlockInOrderAndFreeNeedsAllTwenty() throws Exception
	{
		Main m = start();
		assertTrue(m.unlocked(0));
		assertFalse(m.unlocked(1));
		// save(-1) unlocks nothing; puzzle n opens only once puzzle n-1 is saved.
		m.save(-1);
		assertFalse(m.unlocked(1));
		m.save(0);
		assertTrue(m.unlocked(1));
		assertFalse(m.unlocked(2));
		for (int i = 0; i < 19; i++)
		{
			m.save(i);
		}
		// After puzzles 0 to 18 are saved, free() is still false; it becomes true only once
		// save(19) completes all twenty.
		assertFalse(m.free());
		m.save(19);
		assertTrue(m.free());
	}
}
