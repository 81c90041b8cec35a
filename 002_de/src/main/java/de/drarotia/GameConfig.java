/*
 * Holds the settings and state that the screens share: the record store name, the player name and
 * score as strings, the sound flag, the platform tag, the screen size and scale, the frame delay,
 * the fonts and the display. detectPlatform sets the platform tag, and that tag then picks the
 * soft-key codes and whether arrow markers are added to bottom-line labels. initFonts must run
 * before either draw helper has any effect. refreshPlatform should run before the key checks,
 * because until then the tag is "" and the default key codes apply.
 */
package de.drarotia;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig
{
	
	public String recordStoreName = "fallingman_me";
	public String gameTitle = "M.o.M.";
	
	public String playerName = "";
	public String score = "0";
	
	public boolean soundEnabled = true;

	public String platform = "";
	
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	
	public int frameDelay = 50;
	
	public int scale = 2;	
	public int screenWidth = 240;
	public int screenHeight = 320;

	public static final Command okCommand = new Command("OK", Command.OK,0);
	public static final Command cancelCommand = new Command("Cancel", Command.BACK,0);
	
	public String[] menuItems = {"New Game", "Instructions", "Sound", "More Games", "Exit"};

	// Display variable for splash screen and menu handling.
	public javax.microedition.lcdui.Display display = null;

	// font variables.
	public BitmapFont largeFont = null;
	public BitmapFont smallFont = null;
	
	// random number variables.
	private Random random;	
	
	public GameConfig()
	{
		random = new Random();
	}
	
	/**
	 * Returns a value from 0 to |num|-1. The remainder has the dividend's sign, so Math.abs folds
	 * negatives back into range: with num 6, nextInt -13 gives -1 and then 1. The zero guard
	 * prevents an ArithmeticException from % 0.
	 */
	public final int randomInt(int num)
	{
		if (num == 0) { return 0; }
		return Math.abs(random.nextInt() % num);
	}
	public final void initFonts()
	{
		largeFont = new BitmapFont("large");
		smallFont =  new BitmapFont("small");
	}
	public final void refreshPlatform(SplashCanvas canvas)
	{
		platform = detectPlatform();
	}
	/**
	 * Returns null when creation fails, so callers must check the result before drawing it.
	 */
	public static Image loadImage(String path)
	{
		Image img = null;
		try
		{
			img = Image.createImage(path);
		}
		catch (Exception e)
		{
			System.out.println("Unable to load image: "+path);
		}
		return img;
	}
	
	public final void drawRightAligned(Graphics g, String str)
	{
		if (largeFont != null)
		{
			// The marker is appended before the width is measured, so the label still ends 3
			// pixels from the right edge.
			if (platform.equals("BB"))
			{
				str = str + " >";
			}
			// The baseline is one pixel above the bottom line height. For example, with width 240,
			// text width 50 and line height 16, the text is drawn at x 187 and y 303.
			largeFont.drawString(g, str, screenWidth - 3 - largeFont.stringWidth(str), screenHeight - largeFont.getLineHeight() - 1);
		}
	}
	public final void drawLeftAligned(Graphics g, String str)
	{
		if (largeFont != null)
		{
			if (platform.equals("BB"))
			{
				str = "< " + str;
			}
			largeFont.drawString(g, str, 3, screenHeight - largeFont.getLineHeight() - 1);
		}
	}
	/**
	 * The first substring match wins, so the order of the checks matters. If the property is
	 * missing or matches nothing, the method probes vendor classes instead: Class.forName throws
	 * when a class is absent, and the catch moves on to the next probe. If every probe fails, it
	 * returns "NA".
	 */
	private String detectPlatform()
	{
		try
		{
			String plString = System.getProperty("microedition.platform");
			if (plString != null)
			{
				plString = plString.toLowerCase();
				if (plString.indexOf("nokia") != -1)
				{
					return "nokia";
				}
				else if (plString.indexOf("rim") != -1)
				{
					return "BB";
				}
				else if (plString.indexOf("jbed") != -1)
				{
					return "LG";
				}
				else if (plString.indexOf("sonyericsson") != -1)
				{
					// Side effect: on Sony Ericsson devices the frame delay is raised from 50 to
					// 70 before the tag is returned.
					frameDelay = 70;
					return "SE";
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try {Class.forName("net.rim.device.api.system.Alert"); return "BB";}catch (Throwable e){}
		try {Class.forName("com.motorola.pim.Contact"); return "motorola";} catch (Throwable e) {e.printStackTrace();}
		try {Class.forName("com.motorola.multimedia.Vibrator"); return "motorola";} catch (Throwable e) {e.printStackTrace();}
		try {Class.forName("com.motorola.graphics.j3d.Effect3D"); return "motorola";} catch (Throwable e) {e.printStackTrace();}
		try {Class.forName("com.motorola.multimedia.Lighting"); return "motorola";} catch (Throwable e) {e.printStackTrace();}
		try {Class.forName("com.motorola.multimedia.FunLight"); return "motorola";} catch (Throwable e) {e.printStackTrace();}
		try {Class.forName("com.siemens.mp.io.File"); return "siemens";} catch (Throwable e) {e.printStackTrace();}
		
		return "NA";
	}
	/**
	 * Any tag not listed here, including "nokia", "LG", "SE", "NA" and the initial "", falls to
	 * the default codes -6 and -202.
	 */
	public final boolean isLeftSoftKey(int keyCode)
	{
		if (platform.equals("motorola"))
		{
			if (keyCode == -21 || keyCode == 21)
			{
				return true;
			}
		}
		else if (platform.equals("BB"))
		{
			if (keyCode == -21)
			{
				return true;
			}
		}
		else if (platform.equals("siemens"))
		{
			if (keyCode == -1)
			{
				return true;
			}
		}
		else
		{
			if (keyCode == -6 || keyCode == -202)
			{
				return true;
			}
		}
		return false;		
	}
	/**
	 * Mirrors isLeftSoftKey: the same platform branches apply, each with its own right-key codes.
	 */
	public final boolean isRightSoftKey(int keyCode)
	{
		if (platform.equals("motorola"))
		{
			if (keyCode == -22 || keyCode == 22)
			{
				return true;
			}
		}
		else if (platform.equals("BB"))
		{
			if (keyCode == -19)
			{
				return true;				
			}
		}
		else if (platform.equals("siemens"))
		{
			if (keyCode == -4)
			{
				return true;
			}
		}
		else
		{
			if (keyCode == -7 || keyCode == -203)
			{
				return true;				
			}
		}
		return false;		
	}

}
