/*
 * A full-screen canvas that serves as both the loading screen and the splash screen. paint and
 * keyPressed choose their behaviour by comparing this to game.loadingScreen and game.splashScreen.
 * The canvas writes its size into the shared GameConfig, draws the background, a centered image, a
 * title and soft key labels, and maps touches to key codes. showNotify starts a thread that
 * repaints about every 50 ms, and hideNotify clears the thread field, which ends that loop.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

	public Image image = null;
	private Main game = null;
	private GameConfig settings;
	public Thread thread = null;

	public SplashCanvas(Main game, String path, boolean full) {
		// Full screen is set before the size is read, so the stored width and height cover the
		// whole display.
		setFullScreenMode(true);
		this.game = game;
		settings = game.context;
		settings.screenWidth = getWidth();
		settings.screenHeight = getHeight();

		// If loading fails, image stays null and paint skips drawing it.
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println(("image loading failed for " + path));
		}
	}

	protected final void sizeChanged(int width, int height) {
		System.out.println(width + " / " + height);
	}

	public final void releaseImage() {
		image = null;
		System.gc();
	}

	public final void paint(Graphics g) {
		// Stored sizes only grow: a larger canvas reported later replaces the constructor's
		// values, but a smaller one is ignored.
		if ((getWidth() > settings.screenWidth)) {
			settings.screenWidth = getWidth();
		}
		if (getHeight() > settings.screenHeight) {
			settings.screenHeight = getHeight();
		}

		if (game.screenStyle != null) {
			game.screenStyle.drawBackground(g, settings.screenWidth,
					settings.screenHeight);
		}

		if (this == game.loadingScreen) {

			if (settings != null && image != null) {
				int lx = settings.screenWidth / 2 - image.getWidth() / 2;
				int ly = settings.screenHeight / 2 - image.getHeight() / 2;
				g.drawImage(image, lx, ly, Graphics.TOP | Graphics.LEFT);
			}

			// draw logo or title text
			if (game.screenStyle != null && game.screenStyle.logo != null) {
				g.drawImage(
						game.screenStyle.logo,
						settings.screenWidth / 2 - game.screenStyle.logo.getWidth()
								/ 2, 2, Graphics.TOP | Graphics.LEFT);
			} else {
				if (settings != null && settings.largeFont != null) {
					settings.largeFont.drawString(g, settings.title, (settings.screenWidth / 2)
							- settings.largeFont.stringWidth(settings.title) / 2, 13);
				}
			}

			// draw statusbar text
			if (settings != null) {
				settings.drawRightText(g, "CbVOE");
			}

		} else {

			if (image != null) {
				int lx = settings.screenWidth / 2 - image.getWidth() / 2;
				// Centers the image in the band below a 40 px header, leaving 20 px free at the
				// bottom; e.g. height 320 and a 100 px image gives 40 + 130 - 50 = 120.
				int ly = 40 + ((settings.screenHeight - 60) / 2)
						- image.getHeight() / 2;
				g.drawImage(image, lx, ly, Graphics.TOP | Graphics.LEFT);
			}

			// draw title text
			if (settings.screenWidth < 240) {
				if (settings != null && settings.smallFont != null) {
					settings.smallFont.drawString(g, "PQFERSACLfFM CAM",
							(settings.screenWidth / 2) - settings.smallFont.stringWidth("PQFERSACLfFM CAM") / 2, 13);
				}
			} else {
				if (settings != null && settings.largeFont != null) {
					settings.largeFont.drawString(g, "PQFERSACLfFM CAM",
							(settings.screenWidth / 2) - settings.largeFont.stringWidth("PQFERSACLfFM CAM") / 2, 13);
				}
			}
			// draw statusbar text
			if (settings != null) {
				settings.drawRightText(g, "CbVOE");
			}

			if (settings != null) {
				settings.drawLeftText(g, "PQOEOLGISc");
			}

		}
	}

	protected final void pointerPressed(int x, int y) {
		// A touch in the left third of the bottom row (rowHeight high) acts as the left soft key,
		// and one in the right third as the right soft key; with width 240 that means x below 80
		// or above 160. Without screenStyle, every touch becomes KEY_NUM5.
		if ((x > 0) && (x < settings.screenWidth / 3) && (game.screenStyle != null)
				&& (y > (settings.screenHeight - game.screenStyle.rowHeight))
				&& (y < settings.screenHeight)) {

			this.keyPressed(settings.softLeftKey);

		} else if ((x > settings.screenWidth - settings.screenWidth / 3)
				&& (x < settings.screenWidth) && (game.screenStyle != null)
				&& (y > (settings.screenHeight - game.screenStyle.rowHeight))
				&& (y < settings.screenHeight)) {

			this.keyPressed(settings.softRightKey);
		} else {
			// any other touch acts as the 5 key
			this.keyPressed(Canvas.KEY_NUM5);
		}
	}

	public final void keyPressed(int keyCode) {
		// The right soft key exits from either screen. On the splash screen any other key starts
		// loading, passing 4 on the first run and 1 afterwards.
		if (this == game.loadingScreen) {
			if (game.context.isRightSoftKey(keyCode)) {
				game.saveAndExit();
			}
		} else {
			if (game.context.isRightSoftKey(keyCode)) {
				game.saveAndExit();
			} else if (this == game.splashScreen) {
				if (game.firstRun) {
					game.startLoading(4);
				} else {
					game.startLoading(1);
				}
			}		}
	}

	public final void startThread() {
		// The null check stops repeated showNotify calls from starting a second loop while one is
		// running.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void run() {
		try {
			Thread me = Thread.currentThread();
			// The loop runs only while the field still names this thread. Once hideNotify or a
			// newer thread replaces it, the loop ends after its current pass.
			while (thread == me) {
				try {
					repaint();
					// serviceRepaints blocks until the pending paint returns, so each frame is
					// drawn before the sleep.
					serviceRepaints();
					try {
						Thread.sleep(50);
					} catch (Exception e) {
						;
					}
				} catch (Exception e) {
					;
				}
			}
		} catch (Exception e) {
			;
		}
	}

	public final void showNotify() {
		startThread();
	}

	public final void hideNotify() {
		thread = null;
	}

	public final String getKeyName(int keyCode) {
		return super.getKeyName(keyCode);
	}
}
