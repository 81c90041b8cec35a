/*
 * Holds the game's shared settings (record store name, title, soft-key codes, frame delay, screen
 * size, menu labels, the two bitmap fonts) and small helpers built on them. The platform tag that
 * initPlatform stores controls both soft-key decoding in isLeftSoftKey/isRightSoftKey and the
 * arrow marks that drawLeftLabel/drawRightLabel add. Until initPlatform runs, the tag is the empty
 * string, so the key tests take their default branch. The fonts stay null until loadFonts runs,
 * and the label helpers draw nothing before then. The 240x320 screen size is replaced by the
 * canvas with its real size, and randomInt draws from one static Random shared by every caller.
 */
package de.drarotia;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig
{
    public String recordStoreName;
    public String gameTitle;
    public String message;
    public String score;
    public boolean soundOn;
    private String platform;
    /**
     * These defaults are the codes that the default branches of isLeftSoftKey and isRightSoftKey
     * accept; the canvas feeds them to keyPressed when a tap lands on a soft-key area.
     */
    public int leftKey;
    public int rightKey;
    /**
     * Delay in milliseconds between frames, 50 by default; detectPlatform raises it to 70 for one
     * platform tag.
     */
    public int frameDelay;
    public int fontIndex;
    public int screenWidth;
    public int screenHeight;
    public String[] menuItems;
    public static final Command okCommand;
    public static final Command cancelCommand;
    public Display display;
    public BitmapFont largeFont;
    public BitmapFont smallFont;
    private static Random random;
    
    static {
        okCommand = new Command("OK", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.BACK, 0);
        GameConfig.random = new Random();
    }
    
    public GameConfig() {
        this.recordStoreName = "linkletteren1_1";
        this.gameTitle = "Link Letter";
        this.message = "";
        this.score = "0";
        this.soundOn = true;
        this.platform = "";
        this.leftKey = -6;
        this.rightKey = -7;
        this.frameDelay = 50;
        this.fontIndex = 2;
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.menuItems = new String[] { "New Game", "Continue Game", "Instructions", "Sound", "More Games", "Exit" };
        this.display = null;
        this.largeFont = null;
        this.smallFont = null;
    }
    
    /**
     * Returns a value from 0 to |n|-1 for nonzero n, and 0 for n == 0, which avoids division by
     * zero. The remainder's magnitude is always below |n|, so Math.abs cannot overflow. Example:
     * nextInt() gives -17 and n is 5; -17 % 5 is -2, and abs gives 2.
     */
    public static int randomInt(final int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(GameConfig.random.nextInt() % n);
    }
    
    public final void loadFonts() {
        this.largeFont = new BitmapFont("large");
        this.smallFont = new BitmapFont("small");
    }
    
    /**
     * Detection runs only here, so this must be called before the key tests or labels depend on
     * the tag; it may also change frameDelay.
     */
    public final void initPlatform(final WelcomeCanvas welcomeCanvas) {
        this.platform = this.detectPlatform();
    }
    
    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded, so
     * callers must check for null.
     */
    public static Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        }
        catch (Exception ex) {}
        return image;
    }
    
    /**
     * Draws the text right-aligned with a 3 px margin, one line height above the bottom. The
     * marker is appended before measuring, so the width includes it. Example: screen width 240 and
     * text width 30 give x = 240 - 3 - 30 = 207.
     */
    public final void drawRightLabel(final Graphics graphics, final String s) {
        String value;
        if (this.largeFont != null) {
            value = s;
            if (this.platform.equals("BB")) {
                value = new StringBuffer().append(value).append(" >").toString();
            }
            this.largeFont.drawString(graphics, value, this.screenWidth - 3 - this.largeFont.stringWidth(value), this.screenHeight - this.largeFont.getLineHeight() - 1);
        }
    }
    
    /**
     * The left-hand counterpart of drawRightLabel: x is fixed at 3, the vertical position is the
     * same, and the marker is prepended on the "BB" tag.
     */
    public final void drawLeftLabel(final Graphics graphics, final String s) {
        String value;
        if (this.largeFont != null) {
            value = s;
            if (this.platform.equals("BB")) {
                value = new StringBuffer().append("< ").append(value).toString();
            }
            this.largeFont.drawString(graphics, value, 3, this.screenHeight - this.largeFont.getLineHeight() - 1);
        }
    }
    
    /**
     * Checks the lowercased microedition.platform property by substring, in order, and the first
     * match wins. Any exception there is ignored. If the property is absent or matches nothing, it
     * probes vendor-specific classes one by one; the first that loads decides the tag, and "NA" is
     * the fallback.
     */
    private String detectPlatform() {
        try {
            String platformName;
            if ((platformName = System.getProperty("microedition.platform")) != null && (platformName = platformName.toLowerCase()) != null) {
                if (platformName.indexOf("nokia") != -1) {
                    return "nokia";
                }
                if (this.platform.indexOf("rim") != -1) {
                    return "BB";
                }
                if (platformName.indexOf("jbed") != -1) {
                    return "LG";
                }
                if (platformName.indexOf("sonyericsson") != -1) {
                    this.frameDelay = 70;
                    return "SE";
                }
            }
        }
        catch (Throwable t) {}
        try {
            // Class.forName throws when the class is absent; catching Throwable also covers
            // linkage errors, so each failed probe moves on to the next.
            Class.forName("net.rim.device.api.system.Alert");
            return "BB";
        }
        catch (Throwable t2) {
            try {
                Class.forName("com.motorola.pim.Contact");
                return "motorola";
            }
            catch (Throwable t3) {
                try {
                    Class.forName("com.motorola.multimedia.Vibrator");
                    return "motorola";
                }
                catch (Throwable t4) {
                    try {
                        Class.forName("com.motorola.graphics.j3d.Effect3D");
                        return "motorola";
                    }
                    catch (Throwable t5) {
                        try {
                            Class.forName("com.motorola.multimedia.Lighting");
                            return "motorola";
                        }
                        catch (Throwable t6) {
                            try {
                                Class.forName("com.motorola.multimedia.FunLight");
                                return "motorola";
                            }
                            catch (Throwable t7) {
                                try {
                                    Class.forName("com.siemens.mp.io.File");
                                    return "siemens";
                                }
                                catch (Throwable t8) {
                                    return "NA";
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each vendor tag accepts only its own codes, so under those tags the default -6 is rejected.
     * Any other tag, including the empty string before initPlatform, accepts -6 or -202.
     */
    public final boolean isLeftSoftKey(final int keyCode) {
        if (this.platform.equals("motorola")) {
            if (keyCode == -21 || keyCode == 21) {
                return true;
            }
        }
        else if (this.platform.equals("BB")) {
            if (keyCode == -21) {
                return true;
            }
        }
        else if (this.platform.equals("siemens")) {
            if (keyCode == -1) {
                return true;
            }
        }
        else if (keyCode == -6 || keyCode == -202) {
            return true;
        }
        return false;
    }
    
    /**
     * Mirrors isLeftSoftKey: vendor tags use their own codes, and every other tag accepts -7 or
     * -203.
     */
    public final boolean isRightSoftKey(final int keyCode) {
        if (this.platform.equals("motorola")) {
            if (keyCode == -22 || keyCode == 22) {
                return true;
            }
        }
        else if (this.platform.equals("BB")) {
            if (keyCode == -19) {
                return true;
            }
        }
        else if (this.platform.equals("siemens")) {
            if (keyCode == -4) {
                return true;
            }
        }
        else if (keyCode == -7 || keyCode == -203) {
            return true;
        }
        return false;
    }
}
