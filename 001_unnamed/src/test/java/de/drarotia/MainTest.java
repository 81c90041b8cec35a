package de.drarotia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Headless;
import static harness.Headless.field;
import twitter.TwitterServer;
import unnamed.AppConfig;
import unnamed.RecordStoreHelper;
import unnamed.SubstitutionCipher;

/**
 * TwitterBytes' jobs, driven through Main as it joins its screens, with the keys a user presses, against the
 * Twitter API stand-in on 127.0.0.1:443 (the surefire argLine points twitter.com at it and trusts it).
 */
public class MainTest
{
	/**
	 * Up, down and fire are the number keys 2, 8 and 5, not game actions.
	 */
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5;
	/**
	 * These record store names must match the ones the application reads at boot.
	 */
	private static final String SETTINGS = "twitterbytes_settings", TIMERS = "twitterbytes_timers";

	private static TwitterServer twitter;
	private Main main;

	@BeforeClass
	public static void standIn() throws Exception
	{
		// The javax.net.ssl.trustStore property must be set. Without it, new File(null) throws
		// before any test runs.
		twitter = TwitterServer.start(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile());
	}

	@AfterClass
	public static void stopStandIn()
	{
		twitter.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		Headless.init();
	}

	/** Starts the MIDlet (through the ad stand-in), passes its splash and waits for the main menu. */
	private void boot() throws Exception
	{
		// The flag is static and boot runs several times per test, so it is cleared before every
		// launch.
		Main.isStartInstanceRunning = false;
		main = (Main) Headless.launch(Main.class);
		Headless.waitUntil("splash", new Headless.Condition() {
			public boolean holds() { return main.splashScreen != null; }
		});
		Headless.waitFor(main, main.splashScreen);
		main.splashScreen.keyPressed(FIRE);
		screen("Main Menu");
	}

	/** Waits until the list screen shows the screen of that title. */
	private void screen(final String title) throws Exception
	{
		Headless.waitFor(main, main.listScreen);
		Headless.waitUntil("screen " + title, new Headless.Condition() {
			// The title alone is not enough: rows can still be loading until contentReady.
			public boolean holds() { return title.equals(main.listScreen.title) && main.listScreen.contentReady; }
		});
		idle();
	}

	/** Waits until no loading stage runs (a user is slower than the end of a stage's thread). */
	private static void idle() throws Exception
	{
		Headless.waitUntil("stages done", new Headless.Condition() {
			public boolean holds() { return !Headless.running(Main.class); }
		});
	}

	/** Waits for the OK popup (or, with yesNo, the Yes/No prompt) with that text. */
	private void popup(final String text, final boolean yesNo) throws Exception
	{
		Headless.waitUntil("popup " + text, new Headless.Condition() {
			public boolean holds() throws Exception
			{
				// Popup state is read through the private fields okOpen, yesNoOpen and message.
				return Boolean.TRUE.equals(field(main.listScreen, yesNo ? "yesNoOpen" : "okOpen"))
						&& text.equals(field(main.listScreen, "message"));
			}
		});
		idle();
	}

	/** Presses the keys on the host's event thread, where the host delivers them. */
	private void keys(final int... keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
		{
			final int key = keys[i];
			// Each key is delivered separately on the host's event thread, in order.
			Headless.serially(main, new Runnable() {
				public void run() { main.listScreen.keyPressed(key); }
			});
		}
	}

	/** Opens the main menu's item at that index. */
	private void menu(int index) throws Exception
	{
		// This assumes the menu's selection starts on item 0.
		for (int i = 0; i < index; i++)
		{
			keys(DOWN);
		}
		keys(FIRE);
	}

	/** Types the text into the TextBox that is shown and presses OK. */
	private void type(String text) throws Exception
	{
		type(text, true);
	}

	/** Types the text into the TextBox that is shown and presses OK, or else Cancel. */
	private void type(String text, final boolean ok) throws Exception
	{
		final TextBox box = (TextBox) Headless.waitFor(main, TextBox.class);
		box.setString(text);
		idle();
		// Waits until the clock is past main's ignoreInputUntil before the command is sent.
		while (System.currentTimeMillis() <= ((Long) field(main, "ignoreInputUntil")).longValue())
		{
			Thread.sleep(20);
		}
		Headless.serially(main, new Runnable() {
			public void run() { main.commandAction(ok ? main.appState.okCommand : main.appState.cancelCommand, box); }
		});
		// The box counts as closed once the display shows anything else.
		Headless.waitUntil("text box closed", new Headless.Condition() {
			public boolean holds() { return javax.microedition.lcdui.Display.getDisplay(main).getCurrent() != box; }
		});
		idle();
	}

	private static void account(String user, String password)
	{
		// Uses the layout the first test checks: the user name, a newline, then the password
		// through SubstitutionCipher.
		RecordStoreHelper.writeString(SETTINGS, user + "\n" + new SubstitutionCipher().encode(password));
	}

	/** Calls the stand-in as another client would: a POST with Basic auth, or a GET. */
	private static String call(String url, String user, String body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A null body makes a plain GET without credentials. Otherwise it is a POST as user with
		// password "x".
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":x").getBytes("UTF-8")));
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = in.read()) != -1;)
		{
			b.write(n);
		}
		return b.toString("UTF-8");
	}

	private static String timeline(String user) throws Exception
	{
		return call("https://twitter.com/statuses/user_timeline.xml?screen_name=" + user, null, null);
	}

	@Test
	public void firstStartOffersTheAccountSetupAndKeepsTheAccountObscured() throws Exception
	{
		// Empty record stores make the app ask for account setup at boot.
		boot();
		popup("Do you want to setup your twitter account now?", true);
		keys(LEFT_SOFT);
		screen("Twitter settings");
		keys(FIRE);
		type("alice");
		Headless.waitUntil("user name filled", new Headless.Condition() {
			public boolean holds() { return "alice".equals(main.listScreen.items[0][1]); }
		});
		keys(DOWN, FIRE);
		type("s3cret");
		Headless.waitUntil("form filled", new Headless.Condition() {
			public boolean holds() { return "alice".equals(main.listScreen.items[0][1]) && "s3cret".equals(main.listScreen.items[1][1]); }
		});
		keys(RIGHT_SOFT);
		screen("Main Menu");
		popup("Your account settings have been saved.", false);
		String record = RecordStoreHelper.readString(SETTINGS);
		// The stored record starts with the plain user name, and the password never appears in
		// clear.
		assertTrue(record, record.startsWith("alice\n"));
		assertEquals(-1, record.indexOf("s3cret"));

		// A fresh boot must read the account back from the record store.
		boot();
		// a colour that the config lacks, or gives short, is black where it has no value
		assertArrayEquals(new int[] {0, 0, 0}, main.layout.parseColor(new java.util.Vector(), "headerColor"));
		// "255,128" has two values, so the missing blue is 0: {255, 128, 0}.
		java.util.Vector config = new java.util.Vector();
		config.addElement(new String[] {"headerColor", "255,128"});
		assertArrayEquals(new int[] {255, 128, 0}, main.layout.parseColor(config, "headerColor"));
		assertEquals("alice", main.appState.username);
		assertEquals("s3cret", main.appState.password);
	}

	@Test
	public void newTweetIsPreviewedAndSent() throws Exception
	{
		account("bob", "pw");
		boot();
		menu(0);
		screen("Select template");
		keys(LEFT_SOFT);
		type("Hello #midp");
		screen("Preview tweet");
		assertEquals("Hello #midp", main.listScreen.getValue("desc"));
		// Edit, then Cancel: the preview keeps the text it had
		keys(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
		type("Not this", false);
		screen("Preview tweet");
		assertEquals("Hello #midp", main.listScreen.getValue("desc"));
		// Options, then the first option, which is "Send now" for a new tweet.
		keys(LEFT_SOFT, LEFT_SOFT);
		popup("Your tweet has been sent.", false);
		screen("Main Menu");
		assertTrue(timeline("bob").contains("<text>Hello #midp</text>"));
	}

	@Test
	public void timedTweetIsAddedEditedSentAndDeleted() throws Exception
	{
		account("tim", "pw");
		boot();
		menu(1);
		screen("Manage timed tweets");
		keys(LEFT_SOFT);
		screen("Select template");
		keys(LEFT_SOFT);
		type("Timed hello");
		screen("Preview tweet");
		keys(LEFT_SOFT, DOWN, LEFT_SOFT);
		Headless.waitUntil("calendar", new Headless.Condition() {
			public boolean holds() throws Exception { return "calendar".equals(field(main.listScreen, "screenType")); }
		});
		keys(main.listScreen.getKeyCode(Canvas.RIGHT), FIRE, UP, LEFT_SOFT); // tomorrow 23:00: not due while the test runs, whatever the hour
		popup("The tweet has been saved. The TwitterBytes application must be running to send Timed Tweets.", false);
		assertEquals(1, main.appState.timers.size());
		String timer = (String) main.appState.timers.elementAt(0);
		// A timer record is "text|date time|…". The time must read 23:00.
		assertTrue(timer, timer.startsWith("Timed hello|") && timer.indexOf(" 23:00|") > 0);

		keys(RIGHT_SOFT, LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
		type("Timed edited");
		screen("Preview tweet");
		// Editing an existing timer turns the first option into "Save".
		assertEquals("Save", main.listScreen.getValue("option_label_0"));
		keys(LEFT_SOFT, LEFT_SOFT);
		popup("The tweet has been saved. The TwitterBytes application must be running to send Timed Tweets.", false);
		// The edit replaces the timer rather than adding a second one.
		assertEquals(1, main.appState.timers.size());
		assertTrue(((String) main.appState.timers.elementAt(0)).startsWith("Timed edited|"));

		// a later New Tweet is a new tweet, not that timer
		keys(RIGHT_SOFT, RIGHT_SOFT);
		screen("Main Menu");
		menu(0);
		screen("Select template");
		keys(LEFT_SOFT);
		type("Other text");
		screen("Preview tweet");
		assertEquals("Send now", main.listScreen.getValue("option_label_0"));
		keys(RIGHT_SOFT);
		screen("Main Menu");

		// Send now sends the timer chosen, not the text last edited
		menu(1);
		screen("Manage timed tweets");
		keys(LEFT_SOFT, DOWN, LEFT_SOFT);
		popup("Your tweet has been sent.", false);
		// Only "Timed edited" was posted for tim, so it heads the timeline.
		assertTrue(timeline("tim"), timeline("tim").startsWith("<statuses type=\"array\"><status><text>Timed edited</text>"));

		keys(RIGHT_SOFT);
		menu(1);
		screen("Manage timed tweets");
		keys(LEFT_SOFT, DOWN, DOWN, DOWN, LEFT_SOFT);
		popup("Are you sure you want to delete this tweet?", true);
		keys(LEFT_SOFT);
		popup("The tweet has been deleted.", false);
		// Both the stored timers and the list rows are empty after the delete.
		assertEquals(0, main.appState.timers.size());
		assertEquals(0, main.listScreen.items.length);
	}

	@Test
	public void templatesAreAddedEditedKeptAndDeleted() throws Exception
	{
		account("tina", "pw");
		boot();
		menu(2);
		screen("Manage templates");
		keys(LEFT_SOFT);
		screen("Edit tweet");
		keys(FIRE);
		type("Race results");
		Headless.waitUntil("intro", new Headless.Condition() {
			public boolean holds() { return "Race results".equals(main.listScreen.items[0][1]); }
		});
		keys(LEFT_SOFT, DOWN, LEFT_SOFT);
		popup("The template has been saved.", false);
		assertEquals("Race results", main.listScreen.items[0][0]);
		// A template is stored as intro "|" outro. An empty outro leaves a trailing "|".
		assertEquals("Race results|", main.appState.templateLines.elementAt(0));

		keys(RIGHT_SOFT, LEFT_SOFT, DOWN, LEFT_SOFT);
		screen("Edit tweet");
		assertEquals("Race results", main.listScreen.items[0][1]);
		// a tap on the selected field edits it, whichever option the menu last stood on (here Edit, not Save)
		Headless.serially(main, new Runnable() {
			// This y is just under the header and nav bar, so the tap lands on the first row.
			public void run() { main.listScreen.pointerPressed(20, main.layout.headerHeight + main.layout.navBarHeight + 5); }
		});
		type("Race results");
		keys(DOWN, FIRE);
		type("see you");
		Headless.waitUntil("outro", new Headless.Condition() {
			public boolean holds() { return "see you".equals(main.listScreen.items[1][1]); }
		});
		keys(LEFT_SOFT, DOWN, LEFT_SOFT);
		popup("The template has been saved.", false);
		assertEquals("see you", main.listScreen.items[0][1]);

		boot();
		menu(0);
		screen("Select template");
		// The saved template appears as the second row of the selection list.
		assertEquals("Race results", main.listScreen.items[1][0]);
		assertEquals("see you", main.listScreen.items[1][1]);
		keys(RIGHT_SOFT);
		screen("Main Menu");
		menu(2);
		screen("Manage templates");
		keys(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
		popup("Are you sure you want to delete this template?", true);
		keys(LEFT_SOFT);
		popup("The template has been deleted.", false);
		assertEquals(0, main.appState.templateLines.size());
	}

	@Test
	public void trendsAndMyTweetsComeFromWhatWasPosted() throws Exception
	{
		// The local server form-decodes these bodies, so "+" arrives as a space (see the history
		// check below).
		call("https://twitter.com/statuses/update.xml", "carol", "status=Hi%3B+caf%C3%A9+%23trendy");
		call("https://twitter.com/statuses/update.xml", "carol", "status=%23trendy+%23rare+%26+more");
		account("carol", "pw");
		boot();
		menu(3);
		screen("Current trends");
		String trends = main.listScreen.getValue("title");
		// "#trendy", posted twice, must come first. "#rare", posted once, must follow.
		assertTrue(trends, trends.startsWith("#trendy\n") && trends.indexOf("#rare") > 0);

		keys(RIGHT_SOFT);
		screen("Main Menu");
		menu(4);
		screen("Tweet history");
		// The history lists the newest post first.
		assertEquals(2, main.listScreen.items.length);
		assertEquals("#trendy #rare & more", main.listScreen.items[0][1]);
		assertEquals("Hi; caf\u00e9 #trendy", main.listScreen.items[1][1]);
		// a tweet opens nothing, and the keys go on working
		keys(FIRE, RIGHT_SOFT);
		screen("Main Menu");
	}

	@Test
	public void helpAboutAndExitThroughTheAdStandIn() throws Exception
	{
		account("hal", "pw");
		boot();
		menu(6);
		screen("Help");
		keys(DOWN, FIRE);
		screen("New Tweet");
		assertEquals(main.appState.helpTexts[1], main.listScreen.getValue("desc"));
		keys(RIGHT_SOFT);
		screen("Help");
		keys(RIGHT_SOFT);
		screen("Main Menu");
		menu(7);
		Headless.waitUntil("about", new Headless.Condition() {
			public boolean holds() throws Exception { return ((String) field(main.listScreen, "message")).startsWith("TwitterBytes\nVersion 1.0.0"); }
		});
		keys(RIGHT_SOFT);
		menu(8);
		Headless.waitUntil("destroyed", new Headless.Condition() {
			public boolean holds() throws Exception
			{
				// Exit is detected through MIDlet's private "destroyed" flag.
				Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
				destroyed.setAccessible(true);
				return Boolean.TRUE.equals(destroyed.get(main));
			}
		});
	}

	// ---- the rules the jobs rest on

	@Test
	public void dueTimersAreOfferedAtStartAndStarred() throws Exception
	{
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, -1);
		// Dates are built without zero padding, the same way the timer records write them.
		String yesterday = c.get(java.util.Calendar.YEAR) + "-" + (c.get(java.util.Calendar.MONTH) + 1) + "-" + c.get(java.util.Calendar.DATE);
		c.add(java.util.Calendar.DATE, 1);
		String today = c.get(java.util.Calendar.YEAR) + "-" + (c.get(java.util.Calendar.MONTH) + 1) + "-" + c.get(java.util.Calendar.DATE);
		// The timer records are: yesterday 23:45 (always due), a far-future one (never due) and
		// today 12:00 (due only after noon).
		RecordStoreHelper.writeString(TIMERS, "Late one|" + yesterday + " 23:45|-1|0|0\nLater one|2099-1-1 00:00|-1|0|0\nNoon|" + today + " 12:00|-1|0|0");
		account("dan", "pw");
		boot();
		// Exactly 12:00 is not yet after noon, so the noon timer only counts once the minute has
		// passed.
		boolean afterNoon = c.get(java.util.Calendar.HOUR_OF_DAY) > 12 || (c.get(java.util.Calendar.HOUR_OF_DAY) == 12 && c.get(java.util.Calendar.MINUTE) > 0);
		assertEquals(afterNoon ? 2 : 1, main.appState.dueTimerIndexes.size());
		popup("There are  tweets scheduled for today.\nDo you want to send them now?", true);
		// as if the app had been started the day before yesterday and kept running: the timers go by today's date
		c.add(java.util.Calendar.DATE, -2);
		main.appState.currentYear = c.get(java.util.Calendar.YEAR);
		main.appState.currentMonth = c.get(java.util.Calendar.MONTH) + 1;
		main.appState.currentDay = c.get(java.util.Calendar.DATE);
		keys(LEFT_SOFT);
		screen("Manage timed tweets");
		// "1" in the third column marks a due timer.
		assertEquals("1", main.listScreen.items[0][2]);
		assertEquals("", main.listScreen.items[1][2]);
		assertEquals(afterNoon ? "1" : "", main.listScreen.items[2][2]);

		// the scheduled send posts the first due one
		Headless.serially(main, new Runnable() {
			public void run() { main.setStage(453); }
		});
		popup("Your tweet has been sent.", false);
		assertTrue(timeline("dan"), timeline("dan").contains("<text>Late one</text>"));
	}

	@Test
	public void httpErrorsGiveTheirMessages() throws Exception
	{
		boot();
		popup("Do you want to setup your twitter account now?", true);
		keys(RIGHT_SOFT);
		// no account: the stand-in answers 401 (posted from the menu, as Send now does: no stage's thread still
		// running that could take the popup first and leave the menu to ask for the account again)
		main.listScreen.postUrl("https://twitter.com/statuses/update.xml", "status=Nobody+hears");
		// With no account stored, the local server answers 401.
		popup("Twitter did not accept your login.\n\nPlease check your username and password in 'Twitter settings'.", false);

		// an empty history
		main.appState.username = "nobody";
		keys(RIGHT_SOFT);
		// The user "nobody" has posted nothing, so the history is empty.
		menu(4);
		popup("Sorry, unable to obtain twitter history.", false);
		screen("Main Menu");

		// nothing listening, and an answer that is neither 200 nor 401
		keys(RIGHT_SOFT);
		// Port 1 has nothing listening, so the load itself fails.
		main.encoder.load("https://twitter.com:1/statuses/user_timeline.xml", main.listScreen);
		popup(AppConfig.connectionErrorMessage, false);
		keys(RIGHT_SOFT);
		// An unknown path gives a code that is neither 200 nor 401, which shows the generic error.
		main.encoder.post("https://twitter.com/statuses/missing.xml", "status=x", main.listScreen);
		popup(AppConfig.connectionErrorMessage, false);
	}
}
