/*
 * Draws the title menu and its sub-screens on a full-screen canvas, and turns key and pointer
 * input into menu selection, scrolling or calls into `Main`. The string field `mode` decides both
 * what `paint` draws and how every input handler reads an event. Input handlers only set
 * `selectedIndex`, `mode` and `scrollDirection`, and the thread started in `showNotify` moves
 * `scrollOffset` and the wobble of the selected item every 50 ms, then repaints. `layout` must run
 * before the canvas is shown, since it loads `panelImage` and sets `visibleRows` and `maxScroll`;
 * `release` drops the image again.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menü
 */
public final class MenuCanvas  extends Canvas implements Runnable {

	/**
	 * Source of the HUD metrics (lineGap, margin, barHeight), the hasSave and hasWon flags, sound
	 * playback and the startLoading transitions.
	 */
	private Main main;
	/**
	 * Shared screen size, fonts, menu item texts, the highscore string and the softkey tests.
	 */
	private GameConfig game;

	/**
	 * Horizontal wobble of the selected menu item: a 12-step cycle from 0 up to +3, down to -3 and
	 * back, advanced once per tick, so one full swing takes about 600 ms.
	 */
	private int[] bobOffsets = { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
	private int bobIndex = 0;
	/**
	 * Set by input to -1 (up), +1 (down) or 0 (stop), and added to scrollOffset on every tick of
	 * run().
	 */
	private int scrollDirection = 0;
	/**
	 * Index of the first text line drawn by the scrolling screens.
	 */
	private int scrollOffset = 0; // Zeilen

	private int visibleRows = 10; // Anzahl sichtbarer Zeilen

	private int maxScroll = 10; // maximaler Scrollbereich
	/**
	 * Index into game.menuItems; the numbers 0 to 5 each have a fixed action in keyPressed.
	 */
	private int selectedIndex = 0;

	/**
	 * "" means the main menu; "sound", "activation", "failed", "result" and "mresult" are special
	 * screens; any other value is a menu item text stored by keyPressed, and shows the scrolling
	 * help text.
	 */
	public String mode = "";

	public Image panelImage = null;

	public MenuCanvas(Main _main, GameConfig _game) {
		// Full screen means no system command bar, so the softkey labels are drawn by paint
		// itself.
		setFullScreenMode(true);
		main = _main;
		game = _game;
	}

	public final void layout() {
		int lineGap = main.hud.lineGap;

		// Maximaler Scrollbereich berechnen
		String[] lines = BitmapFont.splitToArray(
			"\n",
			game.smallFont.wrapText(
				"Connect neighboring letters to words and get the highest possible score."+
				" If your connection matches a word the selected letters become pink."+
				" The longer the word, the higher the score. Watch out for the special"+
				" letters. The blue ones double your word´s score and the orange ones"+
				" triple it. Remove the red ones before they reach the bottom or the"+
				" game will be over. Select 'Shuffle' if you're stuck."+
				" Your game progress will be saved when you quit a game."+
				" Just in case you'll need a rest.\n\n"+
				"For more great games check out www.puzzlegames.example",
				game.screenWidth-20
			)
		);
		// 75 px are kept free for the title and the bar; e.g. height 220, line height 12 and gap 2
		// give 145 / 14 = 10 rows.
		visibleRows = (game.screenHeight - 75) / (game.smallFont.getLineHeight() + lineGap);
		// The number of wrapped help lines; run() keeps scrollOffset no higher than maxScroll
		// minus visibleRows.
		maxScroll = lines.length;


		// Screens wider than 176 px get the larger panel; the same 176 px limit switches the title
		// layout in paint.
		if (game.screenWidth > 176) {
			panelImage = game.loadImage("/panel.png");
		}
		else {
			panelImage = game.loadImage("/panel2.png");
		}

		// Reset Scrollbar:
		scrollOffset = 0;

		// Menü item aktualisieren:
		game.menuItems[3] = (( game.soundOn )?"Sound: On":"Sound: Off");
	}

	/**
	 * Resets the selection so the next showing starts on the first item. The pointer handlers and
	 * drawSoundPrompt read panelImage's width, so layout must run again before they are used.
	 */
	public final void release() {
		selectedIndex = 0; // aktuelle Zeile

		// Freigeben:
		panelImage = null;
	}

	/**
	 * Centres the text in the large font at y = 13, e.g. screen 240 and text width 100 give x =
	 * 120 - 50 = 70.
	 */
	private void drawCenteredText(Graphics g, String text) {
		game.largeFont.drawString(g,
			text,
			game.screenWidth/2 - game.largeFont.stringWidth(text) / 2,
			13
		);
	}

	/**
	 * Draws the panel, then the wrapped question with each line centred, as a block placed around
	 * a point 71 px below the panel's top.
	 */
	private void drawSoundPrompt(Graphics g) {
		int margin = main.hud.margin;
		int y = 0;
		if (panelImage != null) {
			int panelX = game.screenWidth / 2 - panelImage.getWidth() / 2;
			int panelY = game.screenHeight / 2 - panelImage.getHeight() / 2 + 10;
			g.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

			y = panelY + 61 + 10;
		}
		// Text wraps to the panel width minus the margin on both sides.
		int maxTextWidth = panelImage.getWidth() - margin*2;

		String longText = "Do you want to enable sounds?";

		String[] lines = BitmapFont.splitToArray(
			"\n",
			game.largeFont.wrapText(
				longText,
				maxTextWidth
			)
		);

		// Lifts the block by half its height; integer division comes first, e.g. line height 15
		// and 2 lines give 15/2*2 = 14 px.
		int startLine = y - game.largeFont.getLineHeight()/2 * lines.length;

		// At most visibleRows lines are drawn, starting at scrollOffset; indexes outside the array
		// are skipped without moving y.
		for (int i=0; i < visibleRows; i++) {
			// Scroll position:
			int scrollLine = scrollOffset + i;

			// Check ob noch Zeilen übrig sind:
			if (scrollLine < 0 || scrollLine >= lines.length) continue;

			// Nicht außerhalb des Screen zeichnen:
			if (startLine <= 0 || startLine >= game.screenHeight) {
				// A line at or beyond the top or bottom edge is not drawn but still moves y, so
				// the lines after it keep their spacing.
				startLine += game.largeFont.getLineHeight() + 3;
				continue;
			}

			// Text zeichnen:
			game.largeFont.drawString(g,
				lines[scrollLine],
				game.screenWidth/2 - game.largeFont.stringWidth(lines[scrollLine]) / 2,
				startLine
			);
			// The row pitch is the line height plus 3 px.
			startLine += game.largeFont.getLineHeight() + 3;
		}
	}

	/**
	 * Draws the small-font text left-aligned at the margin from y = 55, in the same scrolling
	 * window as the sound prompt, plus an up/down arrow hint in the bottom bar.
	 */
	private void drawInstructions(Graphics g) {
		int barHeight = main.hud.barHeight;
		int margin = main.hud.margin;
		int maxTextWidth = game.screenWidth - 20;
		int y = 55;

		String longText = "Connect neighboring letters to words and get the highest possible score."+
			" If your connection matches a word the selected letters become pink."+
			" The longer the word, the higher the score. Watch out for the special"+
			" letters. The blue ones double your word´s score and the orange ones"+
			" triple it. Remove the red ones before they reach the bottom or the"+
			" game will be over. Select 'Shuffle' if you're stuck."+
			" Your game progress will be saved when you quit a game."+
			" Just in case you'll need a rest.\n\n"+
			"For more great games check out www.puzzlegames.example";
		// "failed" and "activation" replace the help text; every other mode keeps it.
		if (mode.equals("failed")) longText = "Code incorrect. Visit www.puzzlegames.example to get your own activation code for only 0,99 EUR.";
		else if (mode.equals("activation")) longText = "Select 'Enter' and enter your code to activate the game. Visit www.puzzlegames.example to get your own activation code for only 0,99 EUR if you don´t have one.";

		String[] lines = BitmapFont.splitToArray(
			"\n",
			game.smallFont.wrapText(
				longText,
				maxTextWidth
			)
		);

		for (int i=0; i < visibleRows; i++) {
			// Scroll position:
			int scrollLine = scrollOffset + i;

			// Check ob noch Zeilen übrig sind:
			if (scrollLine < 0 || scrollLine >= lines.length) continue;

			// Nicht außerhalb des Screen zeichnen:
			if (y <= 0 || y >= game.screenHeight) {
				y += game.smallFont.getLineHeight() + 3;
				continue;
			}

			// Text zeichnen:
			game.smallFont.drawString(g, lines[scrollLine], margin, y);
			y += game.smallFont.getLineHeight() + 3;
		}

		// The arrow hint appears only with the scrollable help text.
		if (!mode.equals("failed") && !mode.equals("activation")) {
			// Scroller Indikator:
			final int triAngleSize = 10;
			// e.g. height 220 and bar 20 give yAngle = 220 - 10 - 5 = 205.
			int yAngle = game.screenHeight - barHeight/2 - 5;
			int xAngle = game.screenWidth;

			// Untere Kante:
			{
				g.setColor(0xB5FFF6);
				// Apex at the top and a 10 px base 5 px lower: an upward arrow centred on the
				// screen.
				g.fillTriangle(
					xAngle / 2,
					yAngle,
					xAngle / 2 - (triAngleSize / 2),
					yAngle + triAngleSize / 2,
					xAngle / 2 + (triAngleSize / 2),
					yAngle + triAngleSize / 2
				);
				// Moves the second arrow down one pixel, leaving a gap between the two shapes.
				yAngle++;
				// Apex 10 px down and an 8 px base at 6 px: a downward arrow under the first.
				g.fillTriangle(
					xAngle / 2,
					yAngle + triAngleSize,
					xAngle / 2 - (triAngleSize / 2 - 1),
					yAngle + triAngleSize / 2 + 1,
					xAngle / 2 + (triAngleSize / 2 - 1),
					yAngle + triAngleSize / 2 + 1
				);
			}
		}
	}

	/**
	 * Paints the background, then either the menu or the sub-screen of the current mode, then the
	 * softkey labels for that mode.
	 */
	public final void paint(Graphics g) {
		// The stored screen size only grows to the canvas size and never shrinks.
		if (this.getWidth() > game.screenWidth) game.screenWidth = this.getWidth();
		if (this.getHeight() > game.screenHeight) game.screenHeight = this.getHeight();

		g.setClip(0, 0, game.screenWidth, game.screenHeight);

		// Hintergrund malen(mit Dekorationen)
		if (main.hud != null) main.hud.paintBackground(g, game.screenWidth, game.screenHeight);

		int y = 0; // der erste y position

		if (mode.equals("")) {
			final int lineGap = main.hud.lineGap;

			if (panelImage != null) {
				int panelX = game.screenWidth / 2 - panelImage.getWidth() / 2;
				int panelY = game.screenHeight / 2 - panelImage.getHeight() / 2 + 10;
				g.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
			}

			final String[] mMenuItems = game.menuItems;
			// Centres the item block 10 px below the middle; e.g. height 220, 6 items and a pitch
			// of 18 give 110 + 10 - 54 = 66. The pointer handlers repeat this formula to hit-test
			// rows.
			y = game.screenHeight/2 + 10 - mMenuItems.length*(game.largeFont.getLineHeight() + lineGap)/2;
			for (int i = 0; i < mMenuItems.length; i++) {

				// The selected item uses the large font, shifted by the wobble; the others use the
				// small font. Every row advances by the large-font pitch, so hit-testing can use a
				// single pitch.
				if (selectedIndex == i) {
					final int x = game.screenWidth/2 - game.largeFont.stringWidth(mMenuItems[i])/2;
					game.largeFont.drawString(
						g,
						mMenuItems[i],
						x + bobOffsets[bobIndex],
						y
					);
				}
				else {
					final int x = game.screenWidth/2 - game.smallFont.stringWidth(mMenuItems[i])/2;
					game.smallFont.drawString(g, mMenuItems[i], x, y);
				}

				y += game.largeFont.getLineHeight() + lineGap;
			}

			// Wide screens show the highscore at y 60 and the title at 13; narrow screens put the
			// title at 7 and the highscore at 22.
			if (game.screenWidth > 176) {
				final String highscoreText = "Highscore" + ": " + game.score;
				game.smallFont.drawString(g,
					highscoreText,
					game.screenWidth/2 - game.smallFont.stringWidth(highscoreText)/2,
					60
				);
			}

			g.setClip(0, 0, game.screenWidth, game.screenHeight);

			if (game.screenWidth <= 176) {
				game.largeFont.drawString(g,
					game.gameTitle,
					game.screenWidth/2 - game.largeFont.stringWidth(game.gameTitle)/2,
					7
				);

				final String highscoreText = "Highscore" + ": " + game.score;
				game.smallFont.drawString(g,
					highscoreText,
					game.screenWidth/2 - game.smallFont.stringWidth(highscoreText)/2,
					22
				);
			}
			else {
				drawCenteredText(g, game.gameTitle);
			}
		}
		else {
			// Besides "sound", the heading is "Instructions" only when mode equals that text;
			// every other mode is titled "Activate".
			if (mode.equals("sound")) {
				drawSoundPrompt(g);
				drawCenteredText(g, game.gameTitle);
			}
			else {
				drawInstructions(g);
				drawCenteredText(g,
					mode.equals("Instructions")?"Instructions":"Activate"
				);
			}
		}

		// Softkey-Beschriftungen:
		if (mode.equals("")) {
			// Text für Activate:
			if (!main.hasWon) {
				// The Activate label shows only while main.hasWon is false, which matches the
				// check in keyPressed.
				game.drawRightLabel(g, "Activate");
			}

			// Cmd
			game.drawLeftLabel(g, "Select");
		}
		else if (mode.equals("activation")) {
			// Cmd
			game.drawLeftLabel(g, "Enter");

			// Back Cmd
			game.drawRightLabel(g, "Main Menu");
		}
		else if (mode.equals("failed")) {
			// Cmd
			game.drawLeftLabel(g, "Enter");

			// Back Cmd
			game.drawRightLabel(g, "Main Menu");
		}
		else if (mode.equals("result")) {
			// Back Cmd
			game.drawRightLabel(g, "Main Menu");
		}
		else if (mode.equals("mresult")) {
			// Back Cmd
			game.drawRightLabel(g, "Main Menu");
		}
		else if (mode.equals("sound")) {
			// Cmd
			game.drawLeftLabel(g, "Yes");

			// Back Cmd
			game.drawRightLabel(g, "No");
		}
		else {
			// Back Cmd
			game.drawRightLabel(g, "Back");
		}
	}

	/**
	 * The bottom bar is split into thirds: the left and right thirds act as the softkeys, and the
	 * middle third does nothing. Elsewhere a touch either scrolls or picks a menu row, depending
	 * on mode.
	 */
	protected final void pointerPressed(int x, int y) {
		final int barHeight = main.hud.barHeight;

		// Linker Softkey:
		if (x > 0 && x < game.screenWidth/3
			&& y > game.screenHeight - barHeight
			&& y < game.screenHeight
			) {
			keyPressed(game.leftKey);
		}
		// Rechter Softkey:
		else if (x > game.screenWidth - game.screenWidth/3
			&& x < game.screenWidth
			&& y > game.screenHeight - barHeight
			&& y < game.screenHeight
			) {
			keyPressed(game.rightKey);
		}
		else if (!mode.equals("") && !mode.equals("failed") && !mode.equals("activation") && !mode.equals("sound")) {
			// A touch in the lower half scrolls down, in the upper half up, until the pointer is
			// released.
			if (y > game.screenHeight/2) {
				scrollDirection = 1;
			}
			else {
				scrollDirection = -1;
			}
		}
		else {
			// Menüitem per Pointer Auswahl:
			final int y0 = game.screenHeight/2 + 10 - game.menuItems.length*(game.largeFont.getLineHeight() + main.hud.lineGap)/2;
			final int x0 = game.screenWidth/2 - panelImage.getWidth()/2;

			// Check:
			if (x > x0 && x < x0 + panelImage.getWidth()) {
				// The row is the offset from the first row divided by the row pitch, e.g. y0 66,
				// pitch 18, touch at y 100 gives 34 / 18 = 1.
				final int index = (y - y0) / (game.largeFont.getLineHeight() + main.hud.lineGap);

				if (index >= 0 && index < game.menuItems.length) {
					selectedIndex = index;
					// Resume (index 1) can be picked only when a save exists; otherwise the
					// selection moves to index 2.
					if (selectedIndex == 1 && !main.hasSave) selectedIndex = 2; // Skip Resume
				}
			}
		}
	}
	/**
	 * Same as a press, minus the softkey zones, so dragging across the middle of the screen
	 * reverses the scroll direction.
	 */
	protected final void pointerDragged(int x, int y) {
		if (!mode.equals("") && !mode.equals("failed") && !mode.equals("activation") && !mode.equals("sound")) {
			if (y > game.screenHeight/2) {
				scrollDirection = 1;
			}
			else {
				scrollDirection = -1;
			}
		}
		else {
			// Menüitem per Pointer Auswahl:
			final int y0 = game.screenHeight/2 + 10 - game.menuItems.length*(game.largeFont.getLineHeight() + main.hud.lineGap)/2;
			final int x0 = game.screenWidth/2 - panelImage.getWidth()/2;

			// Check:
			if (x > x0 && x < x0 + panelImage.getWidth()) {
				final int index = (y - y0) / (game.largeFont.getLineHeight() + main.hud.lineGap);

				if (index >= 0 && index < game.menuItems.length) {
					selectedIndex = index;
					if (selectedIndex == 1 && !main.hasSave) selectedIndex = 2; // Skip Resume
				}
			}
		}
	}
	/**
	 * In the menu, releasing on a row selects it and fires it through KEY_NUM5, so a tap acts on
	 * release. In every other mode, releasing stops the scrolling.
	 */
	protected final void pointerReleased(int x, int y) {
		if (!mode.equals("")) {
			scrollDirection = 0; // stopp
		}
		else {
			final int y0 = game.screenHeight/2 + 10 - game.menuItems.length*(game.largeFont.getLineHeight() + main.hud.lineGap)/2;
			final int x0 = game.screenWidth/2 - panelImage.getWidth()/2;

			// Check:
			if (x > x0 && x < x0 + panelImage.getWidth()) {
				final int index = (y - y0) / (game.largeFont.getLineHeight() + main.hud.lineGap);

				if (index >= 0 && index < game.menuItems.length) {
					selectedIndex = index;
					if (selectedIndex == 1 && !main.hasSave) selectedIndex = 2; // Skip Resume

					keyPressed( KEY_NUM5 );
				}
			}
		}
	}

	/**
	 * Each branch handles one mode and returns, so only the main menu reaches the selection code
	 * below.
	 */
	public final void keyPressed(int keyCode) {
		if (mode.equals("result")) {
			if (game.isLeftSoftKey(keyCode)) {
				return;
			}
			else if (game.isRightSoftKey(keyCode)) {
				// game.score is kept as a string and parsed here, and only a higher game score
				// replaces it.
				if (Integer.parseInt(game.score) < this.main.gameScreen.score) {
					game.score = "" + this.main.gameScreen.score;
				}

				mode = "";
				// serviceRepaints forces the menu to be drawn before the sound plays.
				repaint();
				serviceRepaints();
				this.main.playSound("plop");
			}
			return;
		}
		else if (mode.equals("sound")) {
			if (game.isLeftSoftKey(keyCode)) {
				// Sound: On
				game.soundOn = true;

				// Both answers continue with startLoading(1) and differ only in soundOn.
				this.main.startLoading(1);
			}
			else if (game.isRightSoftKey(keyCode)) {
				// Sound: Off
				game.soundOn = false;

				this.main.startLoading(1);
			}
			return;
		}
		else if (mode.equals("activation") || mode.equals("failed")) {
			if (game.isLeftSoftKey(keyCode)) {
				this.main.playSound("plop");
				this.main.startLoading(72);
			}
			else if (game.isRightSoftKey(keyCode)) {
				this.main.playSound("plop");
				this.main.startLoading(1);
			}
			return;
		}
		else if (!mode.equals("")) {
			// Help-text modes: the left softkey is ignored, the right softkey returns to the menu,
			// and UP/DOWN start scrolling until keyReleased.
			if (game.isLeftSoftKey(keyCode)) {
				return;
			}
			else if (game.isRightSoftKey(keyCode)) {
				this.main.playSound("plop");
				mode = "";
				repaint();
				serviceRepaints();
				return;
			}

			// Evtl. Scrollbar bewegen:
			final int gameAction = getGameAction(keyCode);
			if (gameAction == UP) {
				scrollDirection = -1;
			}
			else if (gameAction == DOWN) {
				scrollDirection = +1;
			}

			return;
		}
		else if (game.isRightSoftKey(keyCode)) {
			// Activate Cmd:
			if (!main.hasWon) {
				this.main.playSound("plop");
				this.main.startLoading(70);
			}
			return;
		}

		int gameAction = getGameAction(keyCode);
		if (game.isLeftSoftKey(keyCode)) {
			// In the menu, the left softkey acts the same as FIRE.
			gameAction = FIRE;
		}

		final String[] mMenuItems = game.menuItems;

		if (mode.equals("")) {
			if (gameAction == UP) {
				selectedIndex--;
				// Moving up from 2 with no save skips 1 and lands on 0.
				if (selectedIndex == 1 && !main.hasSave) selectedIndex--; // Skip Resume
				// Wraps from the top to the last item; the DOWN branch below wraps from the last
				// item back to 0.
				if (selectedIndex < 0) selectedIndex = mMenuItems.length - 1;
			}
			else if (gameAction == DOWN) {
				selectedIndex++;
				if (selectedIndex == 1 && !main.hasSave) selectedIndex++; // Skip Resume
				if (selectedIndex > (mMenuItems.length - 1)) selectedIndex = 0;
			}
			else if (keyCode == KEY_NUM5 || gameAction == KEY_NUM5 || keyCode == FIRE || gameAction == FIRE) {
				// Index 1 differs from 0 only in setting loadRequested before the same
				// startLoading(2); 2 and any index from 6 up switch mode to the item's text; 3
				// toggles sound and its label in place.
				if (selectedIndex == 0) {
					this.main.startLoading(2);
				}
				else if (selectedIndex == 1) {
					this.main.loadRequested = true;
					this.main.startLoading(2);
				}
				else if (selectedIndex == 2) {
					// Das index item soll gespeichert werden:
					mode = mMenuItems[selectedIndex];
				}
				else if (selectedIndex == 3) {
					// Sound umschalten:
					if (game.soundOn) {
						game.soundOn = false;
						game.menuItems[3] = "Sound: Off";
					}
					else {
						game.soundOn = true;
						game.menuItems[3] = "Sound: On";
					}
				}
				else if (selectedIndex == 4) {
					this.main.startLoading(777);
				}
				else if (selectedIndex == 5) {
					this.main.exitApp();
				}
				else {
					// Das index item soll gespeichert werden:
					mode = mMenuItems[selectedIndex];
				}

				// Plays after every selection, whichever branch ran.
				this.main.playSound("plop");
			}
			return;
		}

		final int scrollAction = getGameAction(keyCode);
		if (keyCode == KEY_NUM2 || scrollAction == KEY_NUM2 || keyCode == UP || scrollAction == UP) {
			scrollDirection = -1;
		}
		else if (keyCode == KEY_NUM8 || scrollAction == KEY_NUM8 || keyCode == DOWN || scrollAction == DOWN) {
			scrollDirection = +1;
		}
	}

	/**
	 * Any key release stops scrolling, whichever key was released.
	 */
	public final void keyReleased(int keyCode) {
		scrollDirection = 0; // stopp
	}

	/**
	 * Each 50 ms tick advances the wobble, applies and clamps the scroll, and repaints. The loop
	 * ends once the thread field no longer refers to this thread.
	 */
	public final void run() {
		try {
			final Thread currentThread = Thread.currentThread();
	    while (thread == currentThread) {
	    	try {
					// Text bewegen
					bobIndex++;
					if (bobIndex >= bobOffsets.length) bobIndex = 0;

					// Hitting either end also zeroes the direction, so scrolling stops by itself.
					scrollOffset += scrollDirection;
					if (scrollOffset < 0) {
						scrollOffset = 0;
						scrollDirection = 0;
					}
					else if (scrollOffset > maxScroll-visibleRows) {
						scrollOffset = maxScroll-visibleRows;
						scrollDirection = 0;
					}
					repaint();
					// Waits for paint to finish, so frames do not pile up ahead of the sleep.
					serviceRepaints();

					try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
				}
	    	catch (Exception ex) {
	    		ex.printStackTrace();
				}
	    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checked by identity in run(); setting it to null or to a new thread makes the old loop stop.
	 */
	private	Thread thread = null;

	/**
	 * Starts a loop only when none is registered; after hideNotify the next showNotify starts a
	 * fresh one.
	 */
	public final void showNotify() {
		System.out.println("start");
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void hideNotify() {
		System.out.println("stop");
		thread = null;
	}
}
