package de.drarotia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Headless;
import static harness.Headless.field;
import unnamed.Obstacle;
import unnamed.Pickup;
import unnamed.Player;

/**
 * Masters of Mayhem's jobs, driven through Main as it joins its screens, with the keys a user presses.
 */
public class MainTest
{
	/**
	 * Key codes of the left and right soft keys. Left answers Yes, Pause, Continue and Enter;
	 * right answers No, returns from a screen and picks Activate.
	 */
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Main main;

	@Before
	public void setUp() throws Exception
	{
		Headless.init();
	}

	/**
	 * Stops the screens' frame threads of the last MIDlet: the window-less host paints the current
	 * MIDlet's screen whenever any screen asks for a repaint.
	 */
	@After
	public void stop()
	{
		// Nothing was booted, so there are no frame threads to stop.
		if (main == null)
		{
			return;
		}
		// The loading screen exists from launch on. The other screens are null until their stage
		// has made them, so each needs a null check.
		main.loadingScreen.hideNotify();
		if (main.menuCanvas != null)
		{
			main.menuCanvas.hideNotify();
		}
		if (main.singlePlayerCanvas != null)
		{
			main.singlePlayerCanvas.hideNotify();
		}
		if (main.splashScreen != null)
		{
			main.splashScreen.hideNotify();
		}
	}

	/** Starts the MIDlet and waits for its splash screen. */
	private Main boot() throws Exception
	{
		// Stops the previous MIDlet's screens first, because the host would otherwise paint the
		// new MIDlet whenever an old screen asks for a repaint.
		stop();
		main = (Main) Headless.launch(Main.class);
		Headless.waitUntil("splash", new Headless.Condition() {
			public boolean holds() { return main.splashScreen != null; }
		});
		Headless.waitFor(main, main.splashScreen);
		return main;
	}

	/** Starts the MIDlet and answers the first run's sound prompt with the given soft key. */
	private void toMenu(final int soundAnswer) throws Exception
	{
		boot();
		Headless.serially(main, new Runnable() { // keys on the host's event thread, where the host delivers them
			public void run() { main.splashScreen.keyPressed(Canvas.KEY_NUM1); }
		});
		// Only the first run asks about sound; a later start goes straight to the menu.
		menu("sound");
		Headless.serially(main, new Runnable() {
			public void run() { main.menuCanvas.keyPressed(soundAnswer); }
		});
		menu("");
	}

	/** Waits until the menu is shown in the given mode. */
	private void menu(final String mode) throws Exception
	{
		Headless.waitFor(main, main.menuCanvas);
		Headless.waitUntil("menu mode '" + mode + "'", new Headless.Condition() {
			public boolean holds() { return main.menuCanvas.mode.equals(mode); }
		});
	}

	private static int[] paint(Canvas c)
	{
		// Draws into a 176x220 off-screen image, so the pixels can be compared without a window.
		Image img = Image.createImage(176, 220);
		Graphics g = img.getGraphics();
		if (c instanceof GameCanvas)
		{
			((GameCanvas) c).paint(g);
		}
		else if (c instanceof MenuCanvas)
		{
			((MenuCanvas) c).paint(g);
		}
		else
		{
			((SplashCanvas) c).paint(g);
		}
		// 176 * 220 = 38720 pixels, one ARGB int each.
		int[] rgb = new int[176 * 220];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	private static void setField(Object o, String name, Object value) throws Exception
	{
		// getDeclaredField finds only fields declared by the object's own class, not by its
		// superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The loading thread ignores commands for half a second after each stage. */
	private static void settle() throws InterruptedException
	{
		// 600 ms is longer than the 500 ms the loading thread ignores commands for.
		Thread.sleep(600);
	}

	@Test
	public void firstRunGoesFromSplashToSoundPromptThenMenu() throws Exception
	{
		boot();
		assertTrue(main.firstRun);
		paint(main.splashScreen);
		main.splashScreen.keyPressed(Canvas.KEY_NUM1);
		menu("sound");
		paint(main.menuCanvas);
		main.menuCanvas.keyPressed(RIGHT_SOFT); // No
		menu("");
		assertFalse(main.res.soundEnabled);
		// Entry 2 of the menu is the sound switch, whose label follows soundEnabled.
		assertEquals("Sound: Off", main.res.menuItems[2]);
	}

	@Test
	public void mainMenuInstructionsScrollSoundMoreGamesAndActivate() throws Exception
	{
		toMenu(LEFT_SOFT); // sound: Yes
		MenuCanvas m = main.menuCanvas;
		// Asks the canvas for the key code of its DOWN action rather than hard-coding one.
		int down = m.getKeyCode(Canvas.DOWN);

		m.keyPressed(down);
		m.keyPressed(Canvas.KEY_NUM5);
		assertEquals("Instructions", m.mode);
		int[] top = paint(m);
		// Holding DOWN for 300 ms gives the canvas time to scroll, so the painted pixels differ
		// from the first frame.
		m.keyPressed(down); // scrolls while held
		Thread.sleep(300);
		m.keyReleased(down);
		assertFalse("the text scrolled", java.util.Arrays.equals(top, paint(m)));
		m.keyPressed(RIGHT_SOFT);
		assertEquals("", m.mode);

		// With sound on from the prompt, the first select on the Sound entry turns it off and the
		// second turns it back on.
		m.keyPressed(down);
		m.keyPressed(Canvas.KEY_NUM5);
		assertFalse(main.res.soundEnabled);
		assertEquals("Sound: Off", main.res.menuItems[2]);
		m.keyPressed(Canvas.KEY_NUM5);
		assertTrue(main.res.soundEnabled);

		m.keyPressed(down);
		// The More Games stage builds a new panel image, so a changed reference shows the menu was
		// left even when the stage is brief.
		final Object panel = m.panelImage;
		m.keyPressed(Canvas.KEY_NUM5); // More Games: the host refuses the link, back to the menu
		Headless.waitUntil("left the menu", new Headless.Condition() { // its stage lays the menu out anew, however short it is
			public boolean holds() { return main.menuCanvas.panelImage != panel; }
		});
		Headless.waitUntil("back at the menu", new Headless.Condition() {
			public boolean holds() { return main.loadingStage == Main.LS_MAINMENU; }
		});
		menu("");

		m.keyPressed(RIGHT_SOFT); // Activate
		menu("activation");
		m.keyPressed(RIGHT_SOFT); // Menu
		menu("");

		// without the panel (a game start clears it) and with the title image of a taller screen, each menu
		// screen still draws and takes taps: a tap on the third row switches the sound
		m.reset();
		main.layout.titleImage = Image.createImage(160, 40);
		String[] modes = {"sound", "Instructions", "activation", "failed", ""};
		for (int i = 0; i < modes.length; i++)
		{
			m.mode = modes[i];
			paint(m);
			// x 88 is the middle of the 176-pixel width, and y 120 falls on the third menu row.
			// The drag is sent so that each mode also handles pointer motion.
			m.pointerPressed(88, 120);
			m.pointerDragged(88, 120);
		}
		boolean sound = main.res.soundEnabled;
		m.pointerReleased(88, 120);
		assertEquals(!sound, main.res.soundEnabled);
	}

	/**
	 * Starts a game from the menu. With testDrawsFrames its frame thread is kept from starting, and the
	 * test draws each frame itself.
	 */
	private GameCanvas newGame(boolean testDrawsFrames) throws Exception
	{
		toMenu(RIGHT_SOFT);
		if (testDrawsFrames)
		{
			// An unstarted Thread in gameThread keeps the canvas from starting its own frame
			// thread, so each paint(game) below is exactly one frame.
			setField(main.singlePlayerCanvas, "gameThread", new Thread());
		}
		main.menuCanvas.keyPressed(Canvas.KEY_NUM5); // New Game
		GameCanvas game = (GameCanvas) Headless.waitFor(main, GameCanvas.class);
		Thread.sleep(200); // the host's own first paint
		return game;
	}

	/** Places the player in the middle of the tile's pickup area and lets it take one step. */
	private static Player pick(GameCanvas game, int type)
	{
		Obstacle o = new Obstacle(game.res, 0, 150, true);
		o.pickup.type = type;
		Player p = new Player(game);
		p.posX = o.x + game.tileWidth / 2;
		// Puts the player's hit box in the middle of the tile's pickup area, so a single update
		// takes the pickup.
		p.posY = o.y - game.tileHeight / 2 + Player.hitHeight / 2;
		Vector tiles = new Vector();
		tiles.addElement(o);
		p.update(tiles);
		assertEquals("taken", -1, o.pickup.type);
		return p;
	}

	@Test
	public void pickupsChangeScoreLivesPlayersAndScrolling() throws Exception
	{
		GameCanvas game = newGame(true);
		int score = game.score;
		pick(game, Pickup.TYPE_COIN_100);
		pick(game, Pickup.TYPE_COIN_150);
		pick(game, Pickup.TYPE_COIN_300);
		// 100 + 150 + 300 = 550 points from the three coins.
		assertEquals(score + 550, game.score);
		pick(game, Pickup.TYPE_EXTRA_LIFE);
		// The game starts with 10 lives, and the pickup adds one.
		assertEquals(11, game.lives);
		pick(game, Pickup.TYPE_DUPLICATE);
		assertEquals("duplicated", 2, ((Vector) field(game, "players")).size());
		assertTrue(pick(game, Pickup.TYPE_FLY).flying);
		assertTrue(pick(game, Pickup.TYPE_MIRROR).mirrored);
		assertTrue(pick(game, Pickup.TYPE_STUN).stunned);
		pick(game, Pickup.TYPE_REVERSE);
		assertEquals("reversed", -1, game.direction);
		pick(game, Pickup.TYPE_FAST);
		// Fast doubles the scroll speed in the same direction, so after reverse's -1 the direction
		// reads 2 here.
		assertEquals("x2", 2, game.direction);
		pick(game, Pickup.TYPE_STOP);
		assertEquals("stopped", 0, game.direction);
		pick(game, Pickup.TYPE_NOTHING);
		// The Nothing pickup leaves both the score and the direction as they were.
		assertEquals(score + 550, game.score);
		assertEquals(0, game.direction);

		// slowed, the player shrinks; once the slow wears off it is back to size and a ramp launches it again
		Player p = pick(game, Pickup.TYPE_SLOW);
		// Sixty steps in the air are enough for the slow effect to wear off.
		for (int i = 0; i < 60; i++)
		{
			p.update(new Vector());
		}
		Obstacle ramp = new Obstacle(game.res, 0, 150, true);
		ramp.setKind(Obstacle.KIND_RAMP);
		Vector tiles = new Vector();
		tiles.addElement(ramp);
		p.posX = ramp.x + 20;
		p.posY = ramp.y;
		// Stops as soon as the ramp changes kind, and after at most 20 steps either way.
		for (int i = 0; i < 20 && ramp.kind == Obstacle.KIND_RAMP; i++)
		{
			p.update(tiles);
		}
		p.update(tiles);
		assertTrue("launched", p.posY < ramp.y - 20);
	}

	/** A tile of the given kind under a player who stands on it after one step. */
	private static Player standOn(GameCanvas game, Obstacle o, Vector tiles)
	{
		tiles.addElement(o);
		Player p = (Player) ((Vector) field(game, "players")).elementAt(0);
		p.posX = o.x + 20;
		p.posY = o.y;
		p.update(tiles);
		return p;
	}

	@Test
	public void tilesDissolvePushBounceBlinkAndSpringsSlide() throws Exception
	{
		GameCanvas game = newGame(true);
		Obstacle o = new Obstacle(game.res, 0, 150, true);
		o.setKind(Obstacle.KIND_BLOCK);
		Vector tiles = new Vector();
		Player p = standOn(game, o, tiles);
		// Ten steps on the block are not enough to dissolve it, but twenty are.
		for (int i = 0; i < 10; i++)
		{
			p.update(tiles);
		}
		assertEquals(Obstacle.KIND_BLOCK, o.kind);
		for (int i = 0; i < 10; i++)
		{
			p.update(tiles);
		}
		assertEquals("dissolved", Obstacle.KIND_NONE, o.kind);

		o.setKind(Obstacle.KIND_WALL_LEFT);
		p = standOn(game, o, tiles);
		int x = p.posX;
		p.update(tiles);
		p.update(tiles);
		assertTrue("pushed left", p.posX < x);

		o.setKind(Obstacle.KIND_SPRING);
		p = standOn(game, o, tiles);
		assertTrue(p.isOnSpring());
		// KEY_NUM8, pressed while standing on a spring, lets the player slide through it. The
		// spring tile is gone afterwards.
		game.keyPressed(Canvas.KEY_NUM8);
		for (int i = 0; i < 20; i++)
		{
			p.update(tiles);
		}
		assertEquals("slid through", Obstacle.KIND_NONE, o.kind);

		o.setKind(Obstacle.KIND_SPIKE);
		// A fresh player that starts above the spike, so the first update is a landing on it.
		p = new Player(game); // lands on it
		p.posX = o.x + 20;
		p.posY = o.y;
		p.update(tiles);
		p.update(tiles);
		assertTrue("bounced up", p.posY < o.y - 10);

		Obstacle blink = new Obstacle(game.res, 0, 0, true);
		blink.setKind(Obstacle.KIND_BLINK);
		for (int i = 0; i < 15; i++)
		{
			blink.move(0, 0);
		}
		assertEquals(0, blink.visible);
		for (int i = 0; i < 30; i++)
		{
			blink.move(0, 0);
		}
		assertEquals(1, blink.visible);
	}

	@Test
	public void gameMovesPausesAndEndsWithGameOverKeepingTheHighscore() throws Exception
	{
		GameCanvas game = newGame(true);
		main.res.score = "50";
		assertTrue(game.running);
		assertEquals(10, game.lives);

		// the upper rows start empty: the player falls freely and steers right
		Player p = (Player) ((Vector) field(game, "players")).elementAt(0);
		game.keyPressed(Canvas.KEY_NUM6);
		assertEquals(Canvas.RIGHT, p.inputCode);
		int x = p.posX;
		paint(game);
		paint(game);
		// Two frames moved the player 10 pixels to the right.
		assertEquals(x + 10, p.posX);
		game.keyReleased(Canvas.KEY_NUM6);
		assertEquals(0, p.inputCode);

		game.keyPressed(LEFT_SOFT); // Pause
		assertTrue(((Boolean) field(game, "paused")).booleanValue());
		int y = p.posY;
		paint(game);
		// A paused frame does not move the player.
		assertEquals(y, p.posY);
		game.keyPressed(LEFT_SOFT); // Continue
		assertFalse(((Boolean) field(game, "paused")).booleanValue());

		// with no lives left the next lost player ends the game
		game.lives = 0;
		// The 20000-frame limit ends the loop even if the game never ends.
		for (int i = 0; i < 20000 && game.running; i++)
		{
			paint(game);
		}
		assertFalse("game over", game.running);
		// Set after game over and above the stored "50", so Continue keeps it as the new
		// highscore.
		game.score = 1234;
		paint(game);
		game.keyPressed(LEFT_SOFT); // Continue
		menu("");
		assertEquals("1234", main.res.score);
	}

	@Test
	public void trialEndsWithActivationPromptAndWrongCodeIsRefused() throws Exception
	{
		GameCanvas game = newGame(false);

		game.keyPressed(LEFT_SOFT); // Pause: the trial does not end while paused
		// Moves the trial's end time into the past.
		setField(game, "endTime", Long.valueOf(System.currentTimeMillis() - 1)); // the 60 s are over
		Thread.sleep(300);
		// While paused the trial has not ended, so the game screen is still the current one.
		assertSame(game, main.res.display.getCurrent());
		game.keyPressed(LEFT_SOFT); // Continue
		menu("activation");
		main.menuCanvas.keyPressed(LEFT_SOFT); // Enter
		TextBox box = (TextBox) Headless.waitFor(main, TextBox.class);
		settle();
		box.setString("wrong1");
		// Sends OK the way the host would, without going through the box's own command handling.
		main.commandAction(GameConfig.okCommand, box);
		menu("failed");
		assertFalse(main.isFullVersion);

		main.menuCanvas.keyPressed(LEFT_SOFT); // Enter again, then Cancel
		box = (TextBox) Headless.waitFor(main, TextBox.class);
		settle();
		main.commandAction(GameConfig.cancelCommand, box);
		menu("activation");
	}

	@Test
	public void exitSavesAndTheNextStartReadsIt() throws Exception
	{
		toMenu(RIGHT_SOFT); // sound: No
		main.res.playerName = "Ann";
		main.res.score = "777";
		// Four steps down from the top reach Exit.
		for (int i = 0; i < 4; i++)
		{
			main.menuCanvas.keyPressed(main.menuCanvas.getKeyCode(Canvas.DOWN));
		}
		main.menuCanvas.keyPressed(Canvas.KEY_NUM5); // Exit
		// Exit writes the name, the score and two flags to the record store, all as strings.
		assertArrayEquals(new String[] {"Ann", "777", "false", "false"}, RecordStoreHelper.loadStringArray(main.res.recordStoreName));

		boot();
		assertFalse(main.firstRun);
		assertEquals("Ann", main.res.playerName);
		assertEquals("777", main.res.score);
		assertFalse(main.res.soundEnabled);
		main.splashScreen.keyPressed(Canvas.KEY_NUM1);
		menu(""); // no sound prompt
		assertEquals("Sound: Off", main.res.menuItems[2]);

		// a second exit overwrites the first record
		main.res.score = "900";
		// Calls the exit directly; the second save replaces the record instead of adding one.
		main.exitApplication();
		assertEquals("900", RecordStoreHelper.loadStringArray(main.res.recordStoreName)[1]);
	}
}
