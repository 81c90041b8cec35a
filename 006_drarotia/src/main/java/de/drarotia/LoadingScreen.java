/*
 * Full-screen canvas that draws the midlet's background, a centred image, the title in the large
 * font and soft-key labels, and passes input on to Main. The constructor stores the canvas size in
 * the shared GameConfig, and paint only ever raises those values. While the canvas is shown, a
 * thread repaints it every 50 ms. hideNotify clears that thread's field so its loop ends, and
 * showNotify starts a new one. The right soft key exits through saveAndExit; on the splash screen
 * any other key starts loading stage 4 on a first run, otherwise stage 1.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// loading ("please wait") and splash screen
public final class LoadingScreen extends Canvas implements Runnable {

	public Image image = null;
	private Main midlet = null;
	private GameConfig config = null;
	public Thread animation = null;

	/**
	 * If the image fails to load, image stays null and paint skips it; paint raises the size
	 * stored here if the canvas later reports a larger one.
	 */
	public LoadingScreen(Main m, String path, boolean full) {
		setFullScreenMode(full);
		midlet = m;
		config = m.resources;
		config.screenWidth = getWidth();
		config.screenHeight = getHeight();

		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("image loading failed for " + path);
		}
	}

	/**
	 * After this, paint draws only the background, the title and the soft-key text.
	 */
	public final void release() {
		image = null;
		System.gc();
	}

	public final void paint(Graphics g) {
		if (getWidth() > config.screenWidth)
			config.screenWidth = getWidth();
		if (getHeight() > config.screenHeight)
			config.screenHeight = getHeight();

		if (midlet.background != null)
			midlet.background.drawBackground(g, config.screenWidth, config.screenHeight);

		if (image != null) {
			// Centred: on a 176-wide screen a 100-wide image starts at x = 88 - 50 = 38.
			g.drawImage(image, config.screenWidth/2 - image.getWidth()/2, config.screenHeight/2 - image.getHeight()/2, Graphics.TOP | Graphics.LEFT);
		}

		if (config.largeFont != null) {
			config.largeFont.drawString(g, config.title, config.screenWidth/2 - config.largeFont.stringWidth(config.title)/2, 13);
		}

		// Every instance except midlet.loadingScreen shows the left soft-key label.
		if (this != midlet.loadingScreen) {
			config.drawLeftText(g, "Continue");
		}
		config.drawRightText(g, "Exit");
	}

	protected final void pointerPressed(int x, int y) {
		// Falls back to a 20-pixel bar when no background exists yet; taps in the left or right
		// third of that bottom strip act as soft keys.
		int bar = (midlet.background != null) ? midlet.background.barHeight : 20;
		if (x > 0 && x < config.screenWidth/3 && y > config.screenHeight - bar && y < config.screenHeight) {
			keyPressed(config.leftKeyCode);
		} else if (x > config.screenWidth - config.screenWidth/3 && x < config.screenWidth && y > config.screenHeight - bar && y < config.screenHeight) {
			keyPressed(config.rightKeyCode);
		} else {
			// any other touch acts as the 5 key
			keyPressed(Canvas.KEY_NUM5);
		}
	}

	public final void keyPressed(int keyCode) {
		if (config.isRightSoftKey(keyCode)) {
			midlet.saveAndExit();
		} else if (this == midlet.splashScreen) {
			midlet.startLoading(midlet.firstRun ? 4 : 1);
		}
	}

	public final void startAnimation() {
		if (animation == null) {
			animation = new Thread(this);
			animation.start();
		}
	}

	public final void run() {
		try {
			Thread me = Thread.currentThread();
			// Ends once hideNotify clears animation, so a thread started by a later startAnimation
			// never shares the loop with an old one.
			while (animation == me) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	public final void showNotify() {
		startAnimation();
	}

	public final void hideNotify() {
		animation = null;
	}
}
