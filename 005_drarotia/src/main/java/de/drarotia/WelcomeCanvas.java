/*
 * A full-screen canvas that serves as both the loading screen and the splash screen. Which role it
 * plays is decided by comparing itself with game.loadingScreen and game.splashScreen. It writes
 * the real screen size into the shared GameConfig, then draws the hud background, a centred image,
 * a title and soft-key labels. Key presses map to exiting or starting a load. While the canvas is
 * shown, a thread repaints it every 50 ms; hideNotify stops that thread by clearing animThread.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WelcomeCanvas extends Canvas implements Runnable
{
    public Image backgroundImage;
    private Main game;
    private GameConfig config;
    public Thread animThread;
    
    /**
     * The config comes from main.context, so Main must have set it before this runs. If the image
     * fails to load, the failure is logged and backgroundImage stays null, which paint skips.
     */
    public WelcomeCanvas(final Main main, final String name, final boolean fullScreenMode) {
        this.backgroundImage = null;
        this.game = null;
        this.animThread = null;
        // Full-screen mode is set before getWidth/getHeight are read, so the stored size covers
        // the whole display.
        this.setFullScreenMode(true);
        this.game = main;
        this.config = this.game.context;
        this.config.screenWidth = this.getWidth();
        this.config.screenHeight = this.getHeight();
        try {
            this.backgroundImage = Image.createImage(name);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("image loading failed for ").append(name).toString());
        }
    }
    
    protected final void sizeChanged(final int width, final int height) {
        System.out.println(new StringBuffer().append(width).append(" / ").append(height).toString());
    }
    
    /**
     * Drops the image reference and asks for collection; afterwards paint simply draws no image.
     */
    public final void releaseImage() {
        this.backgroundImage = null;
        System.gc();
    }
    
    public final void paint(final Graphics graphics) {
        // The stored size only grows here; a smaller canvas size never lowers it.
        if (this.getWidth() > this.config.screenWidth) {
            this.config.screenWidth = this.getWidth();
        }
        if (this.getHeight() > this.config.screenHeight) {
            this.config.screenHeight = this.getHeight();
        }
        if (this.game.hud != null) {
            this.game.hud.paintBackground(graphics, this.config.screenWidth, this.config.screenHeight);
        }
        if (this == this.game.loadingScreen) {
            if (this.config != null && this.backgroundImage != null) {
                // Centred on screen. Example: a 240-wide screen and a 100-wide image give x = 120
                // - 50 = 70.
                graphics.drawImage(this.backgroundImage, this.config.screenWidth / 2 - this.backgroundImage.getWidth() / 2, this.config.screenHeight / 2 - this.backgroundImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (this.config != null && this.config.largeFont != null) {
                this.config.largeFont.drawString(graphics, this.config.gameTitle, this.config.screenWidth / 2 - this.config.largeFont.stringWidth(this.config.gameTitle) / 2, 13);
            }
            if (this.config != null) {
                this.config.drawRightLabel(graphics, "Exit");
            }
        }
        else {
            if (this.backgroundImage != null) {
                final int imageX = this.config.screenWidth / 2 - this.backgroundImage.getWidth() / 2;
                // Centres the image in the band from y 40 to screenHeight-20. Example: height 320
                // and a 80-tall image give 40 + 130 - 40 = 130.
                final int imageY = 40 + (this.config.screenHeight - 60) / 2 - this.backgroundImage.getHeight() / 2;
                graphics.drawImage(this.backgroundImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                final String s = "games.example presents";
                // The caption sits one large-font line height above the image's top edge.
                this.game.context.smallFont.drawString(graphics, s, this.config.screenWidth / 2 - this.game.context.smallFont.stringWidth(s) / 2, imageY - this.config.largeFont.getLineHeight());
            }
            if (this.config != null && this.config.largeFont != null) {
                final String title = "Welcome!";
                this.config.largeFont.drawString(graphics, title, this.config.screenWidth / 2 - this.config.largeFont.stringWidth(title) / 2, 13);
            }
            if (this.config != null) {
                this.config.drawRightLabel(graphics, "Exit");
            }
            if (this.config != null) {
                this.config.drawLeftLabel(graphics, "Continue");
            }
        }
    }
    
    /**
     * A tap in the bottom bar (hud.barHeight tall) counts as leftKey in the left third and
     * rightKey in the right third; any other tap counts as key 5. Example: 240x320 with a 30 px
     * bar, a tap at (20,300) counts as the left key. The bounds are strict, so edge pixels fall
     * through to key 5.
     */
    protected final void pointerPressed(final int x, final int y) {
        if (x > 0 && x < this.config.screenWidth / 3 && this.game.hud != null && y > this.config.screenHeight - this.game.hud.barHeight && y < this.config.screenHeight) {
            this.keyPressed(this.config.leftKey);
            return;
        }
        if (x > this.config.screenWidth - this.config.screenWidth / 3 && x < this.config.screenWidth && this.game.hud != null && y > this.config.screenHeight - this.game.hud.barHeight && y < this.config.screenHeight) {
            this.keyPressed(this.config.rightKey);
            return;
        }
        this.keyPressed(KEY_NUM5);
    }
    
    /**
     * The loading screen reacts only to the right soft key, which exits. The splash screen exits
     * on that key and starts loading on any other, passing 4 on first launch and 1 otherwise.
     */
    public final void keyPressed(final int keyCode) {
        if (this == this.game.loadingScreen) {
            if (this.game.context.isRightSoftKey(keyCode)) {
                this.game.exitApp();
            }
        }
        else if (this.game.context.isRightSoftKey(keyCode)) {
            this.game.exitApp();
        }
        else {
            if (this == this.game.splashScreen) {
                if (this.game.isFirstLaunch) {
                    this.game.startLoading(4);
                }
                else {
                    this.game.startLoading(1);
                }
            }
        }
    }
    
    /**
     * The null check keeps at most one animation thread running per show.
     */
    public final void startThread() {
        if (this.animThread == null) {
            (this.animThread = new Thread(this)).start();
        }
    }
    
    public final void run() {
        try {
            final Thread currentThread = Thread.currentThread();
            // The loop runs only while animThread still refers to this thread. hideNotify clears
            // it, so an old thread exits at its next check after a new show starts another.
            // Exceptions are swallowed so that one failed frame does not stop the loop.
            while (this.animThread == currentThread) {
                try {
                    this.repaint();
                    // serviceRepaints blocks until paint has finished, so frames do not pile up
                    // during the 50 ms sleep.
                    this.serviceRepaints();
                    try {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex) {}
                }
                catch (Exception ex2) {}
            }
        }
        catch (Exception ex3) {}
    }
    
    public final void showNotify() {
        this.startThread();
    }
    
    public final void hideNotify() {
        this.animThread = null;
    }
    
    public final String getKeyName(final int keyCode) {
        return super.getKeyName(keyCode);
    }
}
