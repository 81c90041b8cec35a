/*
 * Holds the game's shared display settings: screen size, frame delay, labels, fonts and soft key
 * codes. It also has helpers to load images and to draw soft key labels in the bottom corners.
 * initPlatform fills the platform code that drawRightText, drawLeftText, isLeftSoftKey and
 * isRightSoftKey all branch on. Until initPlatform runs, that code is empty and every one of them
 * takes its default branch.
 */
package de.drarotia;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig {
	public String recordStoreName = "plopartsudoku_1_1";
	public String title = "RTEOKT";
	public boolean soundOn = true;

	/**
	 * Platform code set by detectPlatform; it stays empty until initPlatform runs.
	 */
	private String platform = "";
	public int softLeftKey = -6;
	public int softRightKey = -7;

	/**
	 * Delay in milliseconds between frames; detectPlatform raises it to 70 for the "SE" code.
	 */
	public int frameDelay = 50;
	public int mode = 2;
	public int screenWidth = 240;
	public int screenHeight = 320;
	public String[] menuLabels = new String[] { "NOCAf IDQA", "PQOEOLGISc IDQT", "QFKOQEb", "INRSQTKWIf",
			"HCTK", "FZF IDQb", "CbVOE" };

	public String[] levelLabels = new String[] { "LFDKIJ", "RQFENIJ", "RLOGNbJ", "dKRPFQS" };

	public static final Command okCommand = new Command("OK", Command.OK, 0);
	public static final Command cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.CANCEL,
			0);

	public Display display = null;
	public BitmapFont largeFont = null;
	public BitmapFont smallFont = null;

	public GameConfig() {
	}

	private static Random random = new Random();

	/**
	 * nextInt() % 100 lies in -99..99, so abs gives 0..99; e.g. -1234 % 100 is -34, returned as
	 * 34.
	 */
	public static int randomPercent(int i) {
		return (Math.abs(random.nextInt() % 100));
	}

	public final void loadFonts() {
		largeFont = new BitmapFont("large");
		smallFont = new BitmapFont("small");
	}

	public final void initPlatform(SplashCanvas start) {
		platform = detectPlatform();
	}

	/**
	 * Returns null if the resource can't be loaded, so callers must check the result.
	 */
	public static Image loadImage(String s) {
		Image i = null;
		try {
			i = Image.createImage(s);
		} catch (Exception e) {
		}
		return i;
	}

	public final void drawRightText(Graphics g, String str) {
		if (largeFont != null) {
			if (platform.equals("BB")) {
				// The marker is added before measuring, so the full label still ends 3 px from the
				// right edge.
				str = str + " >";
			}
			// For a 240 px screen and a 40 px wide label, x is 240 - 3 - 40 = 197; y puts the line
			// one pixel above a full line height from the bottom.
			largeFont.drawString(g, str, screenWidth - 3 - largeFont.stringWidth(str),
					screenHeight - largeFont.getLineHeight() - 1);
		}
	}

	public final void drawLeftText(Graphics g, String str) {
		if (largeFont != null) {
			if (platform.equals("BB")) {
				str = "< " + str;
			}
			largeFont.drawString(g, str, 3, screenHeight - largeFont.getLineHeight()
					- 1);
		}
	}

	/**
	 * Reads the platform property first, lowercased, and runs the substring tests in order, so the
	 * first match wins. If nothing matches or the property is absent, it probes for vendor classes
	 * with Class.forName, which throws when a class is missing. Catching Throwable also covers
	 * linkage errors. The fallback is "NA".
	 */
	private String detectPlatform() {
		try {
			String platform = System.getProperty("microedition.platform");
			if (platform != null) {
				platform = platform.toLowerCase();
				if (platform.indexOf("nokia") != -1) {
					return "nokia";
				}
				if (platform.indexOf("rim") != -1) {
					return "BB";
				}
				;
				if (platform.indexOf("jbed") != -1) {
					return "LG";
				}
				;
				if (platform.indexOf("sonyericsson") != -1) {
					// Besides picking the code, this match slows the frame rate by setting
					// frameDelay.
					frameDelay = 70;
					return "SE";
				}

			}
		} catch (Throwable e) {
		}

		// Check if BB startup class available
		try {
			Class.forName("net.rim.device.api.system.Alert");
			return "BB";
		} catch (Throwable e) {
		}

		// Check if motorola bibliothek available
		try {
			Class.forName("com.motorola.pim.Contact");
			return "motorola";
		} catch (Throwable e) {
		}

		// Check if motorola bibliothek available
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		} catch (Throwable e) {
		}

		// Check if motorola bibliothek available
		try {
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return "motorola";
		} catch (Throwable e) {
		}

		// Check if motorola bibliothek available
		try {
			Class.forName("com.motorola.multimedia.Lighting");
			return "motorola";
		} catch (Throwable e) {
		}

		// Check if motorola bibliothek available
		try {
			Class.forName("com.motorola.multimedia.FunLight");
			return "motorola";
		} catch (Throwable e) {
		}

		// Check if siemens bibliothek available
		try {
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		} catch (Throwable e) {
		}

		// Unknown platform
		return "NA";
	}

	// Checks if the keycode is for LEFT_SOFT_KEY
	public final boolean isLeftSoftKey(int keyCode) {
		// Each platform code has its own key values. Any other code, including "NA" and the empty
		// string, accepts -6 or -202; -6 is the default softLeftKey.
		if (platform.equals("motorola")) {
			if ((keyCode == -21) || (keyCode == 21)) {
				return true;
			}
		} else if (platform.equals("BB")) {
			if (keyCode == -21) {
				return true;
			}
		} else if (platform.equals("siemens")) {
			if (keyCode == -1) {
				return true;
			}
		} else {
			if ((keyCode == -6) || (keyCode == -202)) {
				return true;
			}
		}
		return false;
	}

	// Checks if the keycode is for RIGHT_SOFT_KEY
	public final boolean isRightSoftKey(int keyCode) {
		// Mirrors isLeftSoftKey; the default branch accepts -7, which is the default softRightKey.
		if (platform.equals("motorola")) {
			if ((keyCode == -22) || (keyCode == 22)) {
				return true;
			}
		} else if (platform.equals("BB")) {
			if (keyCode == -19) {
				return true;
			}
		} else if (platform.equals("siemens")) {
			if (keyCode == -4) {
				return true;
			}
		} else {
			if ((keyCode == -7) || (keyCode == -203)) {
				return true;
			}
		}

		return false;
	}
}
