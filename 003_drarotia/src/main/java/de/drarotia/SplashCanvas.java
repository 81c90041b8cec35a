/*
 * One class serves two roles, told apart by comparing itself with Main's loadingCanvas and
 * splashCanvas fields. As the loading canvas, it draws its image centred with a vertical bob and
 * exits on the right soft key. As the splash canvas, it draws the image above a "Press any key!"
 * line and passes any key or tap to Main.onSplashDismissed. A thread repaints every 50 ms for as
 * long as animThread still refers to it. stopAnimation, also called from hideNotify, nulls that
 * field to end the loop. The canvas also keeps the controller's screen size up to date.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas is displayed while the application is loading
 * and as the splash screen. While it is the loading canvas,
 * an animation thread lets its image bob up and down.
 *
 */
public final class SplashCanvas extends Canvas implements Runnable
{
    /** This is the splash image to be drawn onto the screen */
    public Image image = null;

    private Main main = null;
    private ScanController game;
    /**
     * Pixel offsets added to the image's y position, one per frame. The 12 frames run from 0 up to
     * 3, down to -3 and back, so at 50 ms per frame a full bob takes about 600 ms.
     */
    private int[] frameOffsets = new int[] { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
    private int frameIndex = 0;
    /**
     * The thread that currently owns the animation; run keeps looping only while this still refers
     * to it.
     */
    public Thread animThread = null;

    /**
     * The canvas size is written into the controller as soon as full-screen mode is set. If the
     * image fails to load, image stays null, which paint and isImageMissing handle.
     */
    public SplashCanvas(Main owner, String imageName, boolean fullScreen)
    {
        setFullScreenMode(fullScreen);
        this.main = owner;
        this.game = this.main.game;
        this.main.game.screenWidth = getWidth();
        this.main.game.screenHeight = getHeight();
        try
        {
            this.image = Image.createImage(imageName);
        }
        catch (Exception e)
        {
            String message = "image loading failed for " + imageName;
        }
    }
    
    protected final void sizeChanged(int newWidth, int newHeight)
    {
        String message = newWidth + " / " + newHeight;
    }

    public final boolean isImageMissing()
    {
        if (this.image == null)
        {
            return true;
        }
        return false;
    }

    public final void releaseImage()
    {
        this.image = null;
        System.gc();
    }

    public final void paint(Graphics g)
    {
        // Keeps the shared screen size right if the canvas size changes after construction.
        if (getHeight() != this.main.game.screenHeight)
        {
            this.main.game.screenHeight = getHeight();
        }
        if (getWidth() != this.main.game.screenWidth)
        {
            this.main.game.screenWidth = getWidth();
        }
        // Once Main has created its renderer, the background is drawn by it, told whether this is
        // the splash screen; before that a solid colour is used.
        if (this.main.gameRenderer != null)
        {
            this.main.gameRenderer.drawBackground(g, this.game.screenWidth, this.game.screenHeight, (this == this.main.splashCanvas));
        }
        else
        {
            g.setColor(0xBD5F9F);
            g.fillRect(0, 0, this.main.game.screenWidth, this.main.game.screenHeight);
        }
        if (this == this.main.loadingCanvas)
        {
            // Centres the image, for example px = 240/2 - 100/2 = 70 for a 100-pixel image on a
            // 240-pixel screen. The frame offset then moves it up to 3 pixels up or down.
            int imageHeight = (this.image == null) ? 0 : this.image.getHeight();
            int px = this.game.screenWidth / 2 - ((this.image == null) ? 0 : this.image.getWidth()) / 2;
            int py = this.game.screenHeight / 2 - imageHeight / 2 + this.frameOffsets[this.frameIndex];
            if (this.image != null) g.drawImage(this.image, px, py, Graphics.TOP | Graphics.LEFT);
            // During state 61 the text is drawn only on even frames, so it blinks with each 50 ms
            // frame, 3 pixels below the image.
            if (this.main.state == 61 && this.frameIndex % 2 == 0)
            {
                this.main.game.menuFont.drawString(g, "Please wait", this.main.game.screenWidth / 2 - this.main.game.menuFont.stringWidth("Please wait") / 2, py + imageHeight + 3);
            }
        }
        else
        {
            int px = 0, py = 0;
            if (this.image != null)
            {
                px = this.game.screenWidth / 2 - image.getWidth() / 2;
                // Centres the image and one text line as a single block. The text's y is one
                // character height below the image's bottom edge.
                py = this.game.screenHeight / 2 - (image.getHeight() + this.main.game.menuFont.getCharHeight()) / 2;
                g.drawImage(this.image, px, py, Graphics.TOP | Graphics.LEFT);
                String msg = "Press any key!";
                px = this.game.screenWidth / 2 - this.main.game.menuFont.stringWidth(msg) / 2;
                py = py + (this.image.getHeight() + this.main.game.menuFont.getCharHeight());
                this.main.game.menuFont.drawString(g, msg, px, py);
            }
        }
    }

    /**
     * Taps map to keys only when the renderer exists. A tap in the bottom-left third inside the
     * menu margin acts as the left soft key, and the bottom-right third as the right soft key. For
     * example, with a 240×320 screen and a 30-pixel margin, a tap at (200, 310) is the right soft
     * key. Every other tap acts as the 5 key.
     */
    protected final void pointerPressed(int x, int y)
    {
        int keyCode = KEY_NUM5;
        if ((x > 0) && (x < this.game.screenWidth / 3) && (this.main.gameRenderer != null) && (y > this.game.screenHeight - this.main.gameRenderer.menuBottomMargin) && (y < this.game.screenHeight))
        {
            keyCode = this.game.leftSoftKey;
        }
        else if ((x > this.game.screenWidth - this.game.screenWidth / 3) && (x < this.game.screenWidth) && (this.main.gameRenderer != null) && (y > this.game.screenHeight - this.main.gameRenderer.menuBottomMargin) && (y < this.game.screenHeight))
        {
            keyCode = this.game.rightSoftKey;
        }
        keyPressed(keyCode);
    }

    /**
     * On the loading canvas only the right soft key acts and exits. On the splash canvas any key
     * dismisses it.
     */
    public final void keyPressed(int keyCode)
    {
        if (this == this.main.loadingCanvas)
        {
            // the right soft key exits the application from the loading screen
            if (this.main.game.isRightSoftKey(keyCode))
            {
                this.main.exitApp();
            }
        }
        else
        {
            this.main.onSplashDismissed(this);
        }
    }

    /**
     * Starts a thread only if none is registered. After stopAnimation the old thread sees the
     * field changed and leaves its loop at its next check.
     */
    public final void startAnimation()
    {
        if (this.animThread == null)
        {
            this.animThread = new Thread(this);
            this.animThread.start();
        }
    }

    public final void stopAnimation()
    {
        this.animThread = null;
    }

    public final void run()
    {
        try
        {
            Thread currentThread = Thread.currentThread();
            while (this.animThread == currentThread)
            {
                try
                {
                    this.frameIndex = (this.frameIndex + 1) % this.frameOffsets.length; // paint never sees it past the end

                    repaint();
                    // serviceRepaints waits until the repaint is done, so each loop draws exactly
                    // one frame before the 50 ms sleep.
                    serviceRepaints();
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception ignored) {}
                }
                catch (Exception ignored) {}
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Showing the canvas restarts the animation and hiding it stops the thread, so no repaints run
     * while another screen is current.
     */
    public final void showNotify()
    {
        startAnimation();
    }

    public final void hideNotify()
    {
        stopAnimation();
    }

    public final String getKeyName(int keyCode)
    {
        return super.getKeyName(keyCode);
    }

}
