package de.drarotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import de.drarotia.lovescanner.CameraCanvas;
import harness.Headless;
import servers.UploadReceiver;

/**
 * The Love Scanner's jobs through Main, with the camera stand-in and the upload receiver on 127.0.0.1
 * (www.upload.example points there through the hosts file that surefire's argLine names).
 */
public class LoveScannerTest
{
	/**
	 * Key codes of the left and right soft keys.
	 */
	private static final int LEFT = -6;
	private static final int RIGHT = -7;

	private static File uploads;
	private static HttpServer receiver;

	private Main m;

	@BeforeClass
	public static void startReceiver() throws Exception
	{
		// Each test's uploads land in a fresh temporary directory, which the receiver writes into.
		uploads = Files.createTempDirectory("uploads").toFile();
		receiver = UploadReceiver.start(uploads);
	}

	@AfterClass
	public static void stopReceiver()
	{
		receiver.stop(0);
	}

	@Before
	public void clean() throws Exception
	{
		Headless.init();
		// These static fields would otherwise carry one test's values into the next.
		ScanController.recipientEmail = "";
		ScanController.personalMessage = "";
		ScanController.resultText = "";
	}

	@After
	public void closeStore() throws Exception
	{
		// the tests' own reads leave the store open, and an open store can't be deleted
		RecordStore.openRecordStore("lovescanner", true).closeRecordStore();
	}

	@Test
	public void firstRunTakesAndStoresTheProfilePhoto() throws Exception
	{
		firstRun("Ann");
		RecordStore rs = RecordStore.openRecordStore("lovescanner", false);
		// Record 1 holds the nickname, written with writeUTF; record 2 holds the profile photo's
		// bytes.
		assertEquals("Ann", new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF());
		byte[] photo = rs.getRecord(2);
		assertArrayEquals(m.game.previewBytes, photo);
		Image image = Image.createImage(photo, 0, photo.length);
		assertEquals(160, image.getWidth());
		assertNotNull(m.game.savedImage);
		m.messageScreen.paint(screen());
	}

	@Test
	public void loveScanAnalyzesAndSavesToTheGalleryUnlessTheStoreIsFull() throws Exception
	{
		firstRun("Ann");
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(Canvas.FIRE));
		// The numbers passed to await are Main's states, compared with m.state. State 5 shows the
		// camera.
		CameraCanvas camera = (CameraCanvas) await(5, CameraCanvas.class);
		camera.paint(screen());
		camera.keyPressed(LEFT);
		await(51, m.messageScreen);
		m.messageScreen.keyPressed(LEFT);
		Headless.waitUntil("analysis", new Headless.Condition() {
			public boolean holds() { return ScanController.resultText.length() > 0; }
		});
		// The analysis reads as a percentage, a colon and a text.
		assertTrue(ScanController.resultText, ScanController.resultText.matches("\\d+%: .+"));
		m.messageScreen.paint(screen());
		m.messageScreen.keyPressed(LEFT);
		await(7, m.messageScreen);
		assertEquals(1, m.game.gallery.size());
		RecordStore rs = RecordStore.openRecordStore("lovescanner", false);
		int id = ((Integer) m.game.gallery.elementAt(0)).intValue();
		assertArrayEquals(m.game.previewBytes, rs.getRecord(id));
		// A gallery entry holds the picture's record id, and the analysis text is stored in the
		// next record.
		assertEquals(ScanController.resultText, new DataInputStream(new ByteArrayInputStream(rs.getRecord(id + 1))).readUTF());

		// a picture larger than the store's free room: "not enough memory", the gallery stays as it was
		ScanController.resultText = "full";
		// 60% of the maximum heap is larger than the store's free room, so the save fails.
		m.game.previewBytes = new byte[(int) (Runtime.getRuntime().maxMemory() * 6 / 10)];
		Headless.serially(m, new Runnable() { // as the Save key does: changeState shows the loading screen, whose showNotify also starts its animation
			public void run() { m.changeState(52); }
		});
		await(58, m.messageScreen);
		// Drops the large array again so later steps have their heap back.
		m.game.previewBytes = null;
		assertTrue(m.messageScreen.message.startsWith("There´s not enough memory"));
		assertEquals(1, m.game.gallery.size());
	}

	@Test
	public void gallerySendsTheScanToTheReceiverAndRefusesAnAddressWithoutAt() throws Exception
	{
		openGalleryWithScans();
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(Canvas.RIGHT));
		awaitPreview(1);
		assertEquals("second", ScanController.resultText);
		byte[] sent = m.game.previewBytes;
		openOptions(0);
		await(6, m.messageScreen);

		// Sending to an address without "@" is refused, and the form stays in state 6.
		type(Canvas.FIRE, "bob.example.org");
		m.messageScreen.keyPressed(LEFT);
		assertEquals(6, m.state);
		type(Canvas.FIRE, "bob@example.org");
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(Canvas.DOWN));
		type(Canvas.FIRE, "Look!");
		m.messageScreen.paint(screen());
		int before = uploads.list().length;
		m.messageScreen.keyPressed(LEFT);
		await(777, m.messageScreen);
		assertEquals("The picture has been sent.", m.messageScreen.message);
		// The receiver writes a .jpeg and a .txt for each upload, numbered from 1. For example, 4
		// files before means this is upload 3.
		int n = before / 2 + 1;
		assertArrayEquals(sent, Files.readAllBytes(new File(uploads, n + ".jpeg").toPath()));
		assertEquals("To: bob@example.org\n\nsecond\n\nLook!\n\nAnn\n", new String(Files.readAllBytes(new File(uploads, n + ".txt").toPath()), "UTF-8"));
	}

	@Test
	public void sendingWithoutAReachableReceiverSaysItCouldNotBeSent() throws Exception
	{
		openGalleryWithScans();
		ScanController.recipientEmail = "bob@example.org";
		openOptions(0);
		await(6, m.messageScreen);
		// Stopping the receiver makes the upload fail. It is started again in the finally block,
		// so the later tests still have it.
		receiver.stop(0);
		try
		{
			m.messageScreen.keyPressed(LEFT);
			await(666, m.messageScreen);
		}
		finally
		{
			receiver = UploadReceiver.start(uploads);
		}
		assertEquals("The picture could not be send. Please try again.", m.messageScreen.message);
	}

	@Test
	public void galleryBrowsesAroundDeletesAndTogglesTheAnalysis() throws Exception
	{
		openGalleryWithScans();
		m.messageScreen.paint(screen());
		// LEFT on the first of two scans wraps around to the last one.
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(Canvas.LEFT));
		awaitPreview(1);
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(Canvas.RIGHT));
		awaitPreview(0);
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(Canvas.LEFT));
		awaitPreview(1);

		openOptions(2);
		assertTrue(m.messageScreen.showAnalysis);
		assertEquals("Hide Analysis", m.game.scanMenuItems[2]);
		m.messageScreen.paint(screen());
		openOptions(2);
		assertFalse(m.messageScreen.showAnalysis);

		// deleting the last scan goes back to the one before it; both of its records are gone
		int id = ((Integer) m.game.gallery.elementAt(1)).intValue();
		openOptions(1);
		awaitPreview(0);
		assertEquals(1, m.game.gallery.size());
		assertEquals("first", ScanController.resultText);
		RecordStore rs = RecordStore.openRecordStore("lovescanner", false);
		// Records 1 and 2 hold the profile, and the remaining scan has its picture and its text,
		// which makes 4 in all.
		assertEquals(4, rs.getNumRecords());
		// The remaining scan's picture sits two records below the deleted one.
		assertEquals(id - 2, ((Integer) m.game.gallery.elementAt(0)).intValue());
		openOptions(1);
		await(7, m.messageScreen);
		Headless.waitUntil("empty gallery", new Headless.Condition() {
			// Once the last scan is deleted, the gallery is empty and nothing is selected (-1).
			public boolean holds() { return m.game.gallery.size() == 0 && m.game.selectedIndex == -1; }
		});
		m.messageScreen.paint(screen());
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(Canvas.RIGHT));
		// Browsing an empty gallery keeps the selection at -1.
		assertEquals(-1, m.game.selectedIndex);
	}

	@Test
	public void profileHelpCreditsAndARestartKeepNamePhotoAndGallery() throws Exception
	{
		openGalleryWithScans();
		m.messageScreen.keyPressed(RIGHT);
		await(3, m.messageScreen);
		menu(2, 44);
		m.messageScreen.paint(screen());
		m.messageScreen.keyPressed(LEFT);
		TextBox name = (TextBox) await(654, TextBox.class);
		name.setString("Bea");
		m.commandAction(m.game.okCommand, name);
		CameraCanvas camera = (CameraCanvas) await(41, CameraCanvas.class);
		camera.keyPressed(LEFT);
		await(42, m.messageScreen);
		byte[] photo = m.game.previewBytes;
		m.messageScreen.keyPressed(LEFT);
		await(3, m.messageScreen);
		menu(3, 8);
		assertTrue(m.messageScreen.message.startsWith("Load up the Scanner"));
		m.messageScreen.keyPressed(RIGHT);
		await(3, m.messageScreen);
		menu(4, 9);
		assertTrue(m.messageScreen.message.startsWith("The Love Scanner is brought to you"));
		m.messageScreen.keyPressed(RIGHT);
		await(3, m.messageScreen);
		menu(5, 3);
		Headless.waitUntil("exit", new Headless.Condition() {
			// The MIDlet's context is gone once it has exited.
			public boolean holds() { return MIDletBridge.getMIDletContext(m) == null; }
		});

		// the restart goes from the splash straight to the main menu
		start();
		// The alternative commands are used only on the first run, so a restart does not use them.
		assertFalse(m.useAltCommands);
		assertEquals("Bea", m.game.nickname);
		assertEquals(2, m.game.gallery.size());
		assertNotNull(m.game.savedImage);
		assertArrayEquals(photo, RecordStore.openRecordStore("lovescanner", false).getRecord(2));
		m.splashCanvas.keyPressed(LEFT);
		await(3, m.messageScreen);
	}

	/** Starts the program and waits for its splash screen; a tap on the loading screen meanwhile does nothing. */
	private void start() throws Exception
	{
		m = (Main) Headless.launch(Main.class);
		m.loadingCanvas.pointerPressed(5, 5); // most likely before the menu's renderer is made
		Headless.waitUntil("splash", new Headless.Condition() {
			public boolean holds() { return m.splashCanvas != null; }
		});
		Headless.waitFor(m, m.splashCanvas);
	}

	/** The first run: intro, name, camera, Snap, Save; ends in the main menu. */
	private void firstRun(String nickname) throws Exception
	{
		start();
		assertTrue(m.useAltCommands);
		m.splashCanvas.keyPressed(LEFT);
		await(2, m.messageScreen);
		m.messageScreen.paint(screen());
		m.messageScreen.keyPressed(LEFT);
		TextBox name = (TextBox) await(654, TextBox.class);
		assertEquals("Your name:", name.getTitle());
		name.setString(nickname);
		m.commandAction(m.game.okCommand, name);
		CameraCanvas camera = (CameraCanvas) await(41, CameraCanvas.class);
		camera.paint(screen());
		camera.keyPressed(LEFT);
		await(42, m.messageScreen);
		m.messageScreen.paint(screen());
		m.messageScreen.keyPressed(LEFT);
		await(3, m.messageScreen);
	}

	/** After the first run, two scans ("first", "second") saved the way Save does, and the gallery shown. */
	private void openGalleryWithScans() throws Exception
	{
		firstRun("Ann");
		ScanController.resultText = "first";
		m.game.saveImage(false);
		ScanController.resultText = "second";
		m.game.saveImage(false);
		menu(1, 7);
		awaitPreview(0);
		assertEquals("first", ScanController.resultText);
	}

	/** Picks a main menu entry (from the top) and waits for the state it leads to. */
	private void menu(int item, int state) throws Exception
	{
		GalleryCanvas c = m.messageScreen;
		while (m.messageScreen.selectedIndex != item)
		{
			c.keyPressed(c.getKeyCode(Canvas.DOWN));
		}
		c.keyPressed(c.getKeyCode(Canvas.FIRE));
		// State 3 is not waited for here; the callers wait on it themselves, or on the exit.
		if (state != 3)
		{
			await(state, m.messageScreen);
		}
	}

	/** Options, then the scan menu entry: 0 Send, 1 Delete, 2 Show/Hide Analysis. */
	private void openOptions(int item)
	{
		GalleryCanvas c = m.messageScreen;
		c.keyPressed(LEFT);
		while (m.messageScreen.menuSelection != item)
		{
			c.keyPressed(c.getKeyCode(Canvas.DOWN));
		}
		c.keyPressed(LEFT);
	}

	/** Opens the focused field's text box from the send form, enters the text and confirms it. */
	private void type(int action, String text) throws Exception
	{
		m.messageScreen.keyPressed(m.messageScreen.getKeyCode(action));
		TextBox box = (TextBox) await(654, TextBox.class);
		box.setString(text);
		m.commandAction(m.game.okCommand, box);
		await(6, m.messageScreen);
	}

	/** Waits for the gallery to show the item: its analysis text loaded with the picture. */
	private void awaitPreview(final int index) throws Exception
	{
		await(7, m.messageScreen);
		int id = ((Integer) m.game.gallery.elementAt(index)).intValue();
		// Reads the analysis text from the record after the picture's record.
		final String text = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("lovescanner", false).getRecord(id + 1))).readUTF();
		Headless.waitUntil("gallery item " + index, new Headless.Condition() {
			public boolean holds() { return m.game.selectedIndex == index && ScanController.resultText.equals(text) && m.game.previewReady; }
		});
	}

	/** Waits until the state's screen is set up (the loading animation and the stage's thread ended) and shown. */
	private Object await(final int state, final Object screen) throws Exception
	{
		Headless.Condition settled = new Headless.Condition() {
			// Settled means the state is reached, the loading animation has stopped and no thread
			// of Main's classes is still running.
			public boolean holds() { return m.state == state && m.loadingCanvas.animThread == null && !Headless.running(Main.class); }
		};
		Headless.waitUntil("state " + state, settled);
		Headless.serially(m, new Runnable() { // the host's pending screen changes done, a just started stage's thread seen
			public void run() {}
		});
		// Checked again after the event thread has caught up, since a stage's thread may only have
		// started by then.
		Headless.waitUntil("state " + state, settled);
		return Headless.waitFor(m, screen);
	}

	/** A graphics to paint a screen into. */
	private Graphics screen()
	{
		// Uses the screen size the game itself works with.
		return Image.createImage(m.game.screenWidth, m.game.screenHeight).getGraphics();
	}
}
