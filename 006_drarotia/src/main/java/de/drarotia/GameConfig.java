package de.drarotia;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig {
	// Game settings
	public String appId = "plopart_me";
	public String title = "Plop Art!";
	public String statusText = "";
	public String highscore = "0";
	public boolean soundEnabled = true;
	
	// Current platform identifier
	private String platform = "";
	
	// Soft keys
	public int leftKeyCode = -6;
	public int rightKeyCode = -7;
	
	// Layout
	public int frameDelay = 50;
	public int screenMode = 2;
	public int screenWidth = 240;
	public int screenHeight = 320;
	public String[] menuItems = { "New Game", "Instructions", "Sound", "More Games", "Exit" };
	
	// Default commands
	public static final Command okCommand = new Command("OK", Command.OK, 0);
	public static final Command cancelCommand = new Command("Cancel", Command.BACK, 0);
	
	// Reference to MIDP Display
	public Display display = null;
	
	// Bitmap fonts
	public BitmapFont largeFont = null;
	public BitmapFont smallFont = null;

	private static Random random = new Random();
	
	
	public GameConfig() {
	}
	
	/**
	 * Returns the first matching tag: the platform property is checked first, then vendor classes
	 * are probed in this order, and "NA" is returned when none is found. Throwable is caught
	 * because a failed Class.forName may raise an Error rather than an Exception. A SonyEricsson
	 * match also raises frameDelay to 70 as a side effect.
	 */
	private String detectPlatform() {
		try {
			// check the platform property first
			String platformProperty = System.getProperty("microedition.platform");
			
			if (platformProperty != null) {
				String platformName = platformProperty.toLowerCase();
				if (platformName.indexOf("nokia") != -1)
					return "nokia";
	            
				if (platformName.indexOf("rim") != -1)
					return "BB";
				
				if (platformName.indexOf("jbed") != -1)
					return "LG";
				
				if (platformName.indexOf("sonyericsson") != -1) {
					this.frameDelay = 70;
					return "SE";
				}
			}
		} catch (Throwable th) {
		}

		// fall back to probing vendor specific classes
		try {
			Class.forName( "net.rim.device.api.system.Alert" );
			return "BB";
		} catch (Throwable th) {
		}
		
		// Motorola PIM API
		try {
			Class.forName("com.motorola.pim.Contact");
			return "motorola";
		} catch (Throwable th) {
		}
		
		// Motorola vibrator API
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		} catch (Throwable th) {
		}
		
		// Motorola 3D API
		try {
			Class.forName( "com.motorola.graphics.j3d.Effect3D" );
			return "motorola";
		} catch (Throwable th) {
		}
		
		// Motorola lighting API
		try {
			Class.forName( "com.motorola.multimedia.Lighting" );
			return "motorola";
		} catch (Throwable th) {
		} 
		
		// FunLight API
		try {
			Class.forName( "com.motorola.multimedia.FunLight" );
			return "motorola";
		} catch (Throwable th) {
		}
		
		// Siemens file API
		try {
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		} catch (Throwable th) {
			return "NA";
		} 
	}
	
	/**
	 * Draw text with framework resources in the right bottom corner.
	 * 
	 * @param g
	 * @param text
	 */
	public final void drawRightText(Graphics g, String text) {
		if (largeFont != null) {
			// On "BB" an arrow is added toward the screen edge. The text sits 3 px from the right
			// edge and 1 px above the bottom.
			if (platform.equals("BB")) {
				text = new StringBuffer().append(text).append(" >").toString();
			}
			largeFont.drawString(g, text, screenWidth-3 - largeFont.stringWidth(text), screenHeight - largeFont.getLineHeight() - 1);
		}
	}
	
	/**
	 * Draw text with framework resources in the left bottom corner.
	 * 
	 * @param g
	 * @param text
	 */
	public final void drawLeftText(Graphics g, String text) {
		if (largeFont != null) {
			if (platform.equals("BB")) {
				text = new StringBuffer().append("< ").append(text).toString();
			}
			largeFont.drawString(g, text, 3, screenHeight - largeFont.getLineHeight() - 1);
		}
	}
	
	/**
	 * Returns true if the key code given is an left commando key.
	 * 
	 * @param key
	 * @return
	 */
	public final boolean isLeftSoftKey(int key) {

		// Key codes differ by platform tag. Every tag without its own branch, including "nokia",
		// "SE", "LG", "NA" and "", falls through to the default pair.
		if (platform.equals("motorola"))
		{
			if ((key == -21) || (key ==  21))
				return true;
		} 
		else if (platform.equals("BB"))
		{
			if (key == -21)
			  {
				return true;
			  }
		} 
		else if (platform.equals("siemens"))
		{
		
			if (key == -1)
				return true;
		}
		else 	if ((key == -6) || (key == -202))
		  {
				return true;
		  } 
		return false;
	}

	/**
	 * Returns true if the key code given is an right commando key.
	 * 
	 * @param key
	 * @return
	 */
	public final boolean isRightSoftKey(int key) {

		if (platform.equals("motorola"))
		{
			if ((key == -22) || (key ==  22))
				return true;
		} 
		else if (platform.equals("BB"))
		{
			if(key == -19)
			  {
					return true;
			  }
		} 
		else if (platform.equals("siemens"))
		{
		
			if (key == -4)
				return true;
		}
		else 	if ((key == -7) || (key == -203))
		  {
				return true;
		  }			
		
		return false;
	}
	
	/**
	 * Vibrate the phone for 500ms if possible. If not, ignore it.
	 * @param period
	 */
	public final void vibrate(int period) {
		try {
			display.vibrate(500);
		} catch (Exception e) {}
	}
	
	/**
	 * Return a random value from 0 up to, but excluding, <code>i</code>.
	 * 
	 * @param i upper bound (excluded)
	 * @return random value
	 */
	public static int randomInt(int i) {
		if (i == 0) {
			return 0;
		}
		// The zero check avoids the ArithmeticException that % 0 would throw. Math.abs keeps the
		// result non-negative, e.g. nextInt -7 with i 5 gives -7 % 5 = -2, returned as 2.
		return Math.abs(random.nextInt() % i);
	}
	
	/**
	 * Initializes bitmap fonts.
	 */
	public final void initFonts() {
		largeFont = new BitmapFont("large");
		smallFont = new BitmapFont("small");
	}

	/**
	 * Sets the tag that the soft key checks and the corner labels depend on. Until this runs the
	 * tag is "", so only the default key codes -6/-202 and -7/-203 are recognised.
	 */
	public final void initPlatform(LoadingScreen loading) {
		platform = detectPlatform();
	}
	
	/**
	 * Loads an image from disk and returns it.
	 * 
	 * @param file
	 * @return The created image or null
	 */
	public static Image loadImage(String file) {
		// Any load failure yields null, so callers must check before drawing.
		Image img = null;
		// load the requested image
		try {
			img = Image.createImage(file);
		} catch (Exception e) {}
		return img;
	}

}
