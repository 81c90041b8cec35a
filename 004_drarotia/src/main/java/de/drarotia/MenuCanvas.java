/*
 * Shows the main menu, its level list and several text screens on one full-screen canvas. The
 * field screenState picks what paint draws and how keyPressed reacts. Touch events are turned into
 * the same soft key or FIRE codes and passed to keyPressed, so both inputs follow one logic. Input
 * handlers only set selectedIndex, screenState or scrollDirection, while the animator thread
 * applies the scrolling, advances the bounce of the selected entry and repaints every 50 ms.
 * initLayout fills the panel image and line counts that paint and the pointer handlers read, and
 * resetState clears the panel again.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Öffnet das Hauptmenü.
 */
public final class MenuCanvas extends Canvas implements Runnable {

	/**
	 * Supplies screenStyle, the activation flag, sound playback, screen loading and the game
	 * screen with its best times.
	 */
	private Main main;
	/**
	 * Shared settings object; paint may enlarge its screenWidth and screenHeight.
	 */
	private GameConfig config;

	/**
	 * Twelve pixel offsets, one per 50 ms tick, so the selected entry swings up to 3 px left and
	 * right every 600 ms.
	 */
	private int[] bounceOffsets = {0,1,2,3,2,1,0,-1,-2,-3,-2,-1};
	/**
	 * Advanced by run and wrapped to 0 after the last of the twelve offsets.
	 */
	private int bounceIndex = 0;
	/**
	 * Lines to scroll per tick: -1, 0 or +1; reset to 0 by keyReleased, pointerReleased or when
	 * run hits a scroll limit.
	 */
	private int scrollDirection = 0;
	/**
	 * First wrapped line drawn on the text screens; run keeps it between 0 and max(0,
	 * totalLineCount - visibleLineCount).
	 */
	private int scrollOffset = 0;
	/**
	 * Number of text lines drawn per screen, set in initLayout from the screen height.
	 */
	private int visibleLineCount = 10;
	/**
	 * Only used by run as the lower scroll limit.
	 */
	private int totalLineCount = 10;
	/**
	 * Best-times text built when entry 2 is chosen and drawn while screenState equals
	 * menuLabels[2].
	 */
	private String infoText = null;
	/**
	 * Index into menuItems of the highlighted entry.
	 */
	private int selectedIndex = 0;

	/**
	 * Aktueller Bildschirmzustand des Menüs.
	 * <p/>"" ist das Menü selbst; weitere Werte sind "sound", "result", "mresult", "activation", "failed"
	 * oder der Text eines gewählten Menüeintrags.
	 */
		public String screenState = "";

		/**
		 * Hintergrundbild des Menüpanels.
		 */
		public Image panelImage = null;


	/**
	 * Refers either to config.menuLabels or config.levelLabels; the code tells the two lists apart
	 * by reference (==), so it must hold one of those very arrays.
	 */
	private String[] menuItems = null;
	/**
	 * The thread running run(); it loops only while this field equals itself, so setting it to
	 * null ends the loop.
	 */
	private Thread animator = null;
	
	/**
	 * @param midlet das Hauptprogramm
	 * @param cfg Konfiguration mit Bildschirmmaßen, Schriften und Menütexten
	 */
	public MenuCanvas(Main midlet, GameConfig cfg) {
		// Full screen so the canvas also covers the bottom row where the soft key labels are
		// drawn.
		setFullScreenMode(true);

		main = midlet;
		config = cfg;

		// Shares the array, so later writes to config.menuLabels[4] show up in the menu at once.
		menuItems = cfg.menuLabels;
	}

	//Ermittle wie viele Zeilen angezeigt werden können und wie viele der Text hat.
	public final void initLayout() {
		// Reads main.screenStyle, so that style must exist before this is called.
		int lineSpacing=main.screenStyle.lineSpacing;
		// Example: height 320, small line height 12 plus spacing 3 gives (320 - 75) / 15 = 16
		// lines; 75 px is the text start used in paint when a logo is shown.
		visibleLineCount = (config.screenHeight - 75)/(config.smallFont.getLineHeight()+lineSpacing);
		// Counts the lines of the same fixed text, font and width (screenWidth - 20) that paint's
		// default branch shows, giving the scroll limit for that screen.
		totalLineCount = BitmapFont.splitToArray("\n", config.smallFont.wrap("PFQFE CAMI RTEOKT - KTLcSOCAf IDQA IH fPONII, NO BOLFF INSFQFRNAf I RLOGNAf. HAMFNfJSF PQOBFLb NA RTZFRSC. KAGEAf RSQOKA, RSOLBFW, A SAKGF KCAEQASb 3V3, EOLGNb ROEFQGASc C RCOIV KLFSKAV CRFV RTZFRSC PO 1 CIET. PORLF NAGASIf NA 'CbVOE' IDQA BTEFS ROVQANFNA I Cb RMOGFSF PQOEOLGISc IDQASc C LeBOF TEOBNOF CQFMf.", config.screenWidth-20)).length;
				
		// Loaded again on each call; resetState drops it.
		panelImage = GameConfig.loadImage("/panel.png");

		// New layout starts at the top of the text.
		scrollOffset = 0;
		//Aktualisiere die Menüeinträge
		menuItems = config.menuLabels;
		// Slot 4 is the sound entry; its label is picked from soundOn, and keyPressed flips the
		// same slot.
		config.menuLabels[4] = config.soundOn ? "HCTK: CKL" : "HCTK: CbKL";
	}

	/**
	 * Returns the selection to the first entry and drops the panel image; paint skips the panel
	 * while it is null.
	 */
	public final void resetState() {
		selectedIndex = 0;

		panelImage = null;
	}

	/**
	 * Draws the logo image centered at y 2, or, without a logo, the title in the large font
	 * centered at y 13.
	 */
	private void drawLogo(Graphics graphics) {
		//Zeichne das Logo oben mittig
		if (main.screenStyle.logo != null) {
			// Example: width 240, logo 100 wide gives x = 120 - 50 = 70.
			graphics.drawImage(main.screenStyle.logo, config.screenWidth/2 - main.screenStyle.logo.getWidth()/2, 2, Graphics.TOP | Graphics.LEFT);
		}else{
			config.largeFont.drawString(graphics, config.title, config.screenWidth/2 - config.largeFont.stringWidth(config.title)/2, 13);
		}
	}

    /**
     * Zeichnet den Bildschirm neu, zuerst den Inhalt und dann die Beschriftung der SoftButtons.
     * @param  graphics Der Grafikkontext, in den gezeichnet wird
     */
	public final void paint(Graphics graphics) {

		// The stored size only grows, so a later, larger canvas size is kept even if the reported
		// size shrinks again.
		if(getWidth()>config.screenWidth){
			config.screenWidth=getWidth();
		}
		if(getHeight()>config.screenHeight){
			config.screenHeight=getHeight();
		}
	    graphics.setClip(0, 0, config.screenWidth, config.screenHeight);

		//Hintergrund
		if(main.screenStyle != null) {
			// Background goes first so every later element is drawn over it.
			main.screenStyle.drawBackground(graphics, config.screenWidth, config.screenHeight);
		}

		// The empty state is the list of menu entries.
		if (screenState.equals(""))
		{
			//Zeichne das Menüpanel
			if(panelImage != null)
			{
				//Menüpanel in der Mitte:
				int startX = config.screenWidth/2 - panelImage.getWidth()/2;
				// Centers the panel in the band from y 40 downwards; example: height 320, panel
				// 200 high gives 40 + 130 - 100 = 70.
				int startY = 40 + (config.screenHeight - 60)/2 - panelImage.getHeight()/2;

				graphics.drawImage(panelImage, startX, startY, Graphics.TOP | Graphics.LEFT);
			}

			//Zeichne die Menüpunkte
			int startY = 40 + (config.screenHeight - 60)/2 - ((menuItems.length) * (config.largeFont.getLineHeight()+1))/2;
			// Every entry advances by the large line height + 1, even small-font ones, which is
			// the step the pointer handlers divide by; example: 7 entries, line height 16, height
			// 320 gives start 40 + 130 - 59 = 111.
			for (int m = 0; m < menuItems.length; m++) {
				//Der gewählte Menüpunkt wird größer dargestellt
				if (selectedIndex == m) {
					int x = config.screenWidth/2-config.largeFont.stringWidth(menuItems[m])/2;
					// Only the selected entry uses the large font and the bounce offset, so it
					// appears bigger and swinging.
					config.largeFont.drawString(graphics, menuItems[m], x+bounceOffsets[bounceIndex], startY);
				}else{
					int x = config.screenWidth/2-config.smallFont.stringWidth(menuItems[m])/2;
					config.smallFont.drawString(graphics, menuItems[m], x, startY);
				}
				startY += config.largeFont.getLineHeight()+1;
			}

			//Clip zurücksetzen
			graphics.setClip(0, 0, config.screenWidth, config.screenHeight);

			//Zeichne das Logo oben mittig
			drawLogo(graphics);
		}else if (screenState.equals("sound")) {
			// Without a panel image both start values stay 0.
			int startX = 0;
			int startY = 0;

			//Zeichne das Panel
			int padding = main.screenStyle.padding;
			if(panelImage != null)
			{
				//Menüpanel in der Mitte:
				startX = config.screenWidth/2 - panelImage.getWidth()/2;
				// Panel centered on the screen but 10 px lower than exact center.
				startY = config.screenHeight/2 - panelImage.getHeight()/2 + 10;

				graphics.drawImage(panelImage, startX, startY, Graphics.TOP | Graphics.LEFT);
				// Text is centered around a point 71 px below the panel top.
				startY += 71;
			}
			
			// The question is wrapped to the panel width minus padding on both sides.
			String[] infoTextLines = BitmapFont.splitToArray("\n", config.largeFont.wrap("VOSISF CKLeXISc HCTK?", panelImage.getWidth()-padding*2));
			// Moves up half a line height per line so the block sits around that point; example: 2
			// lines of height 16 move up 16 px.
			startY -= config.largeFont.getLineHeight()/2 * infoTextLines.length;
			// Draws the window of visibleLineCount lines starting at scrollOffset; indexes outside
			// the text are skipped.
			for (int s = 0; s < visibleLineCount; s++) {
				int id = scrollOffset + s;
				if (id >= 0 && id < infoTextLines.length) {
					// Lines off screen are not drawn but still advance startY, keeping later lines
					// in place.
					if (startY > 0 && startY < config.screenHeight) {
						config.largeFont.drawString(graphics, infoTextLines[id], config.screenWidth/2-config.largeFont.stringWidth(infoTextLines[id])/2, startY);
					}
					startY += config.largeFont.getLineHeight()+3;
				}
			}

			//Zeichne das Logo oben mittig
			drawLogo(graphics);
		}else if (screenState.equals(config.menuLabels[2])) {
			//Zeige die Bestzeiten an

			int startY = config.screenHeight/2 - 8*config.largeFont.getLineHeight()/2;

			// The best-times text is built as label/time pairs; with no further wrapping, even
			// lines are labels and odd lines are times, centered around room for eight lines.
			String[] infoTextLines = BitmapFont.splitToArray("\n", config.smallFont.wrap(infoText, config.screenWidth-20));
			for (int s = 0; s < infoTextLines.length; s++) {
				if (s%2 == 0) {
					config.largeFont.drawString(graphics, infoTextLines[s], config.screenWidth/2-config.largeFont.stringWidth(infoTextLines[s])/2, startY);
				}else{
					config.smallFont.drawString(graphics, infoTextLines[s], config.screenWidth/2-config.smallFont.stringWidth(infoTextLines[s])/2, startY);
				}
				// Both fonts advance by the large line height + 3, so pairs keep an even rhythm.
				startY += config.largeFont.getLineHeight()+3;
			}

			drawLogo(graphics);
		}else{
			//Zeichne den scrollbaren Infotext

			int rowHeight = main.screenStyle.rowHeight; //Höhe der Buttonzeile
			// Used as the left x of every text line.
			int padding = main.screenStyle.padding; //Abstand, der linker Rand
			// Text begins lower when a logo image takes the top area.
			int startY = main.screenStyle.logo != null ? 75 : 55;

			//Schreibe die Nachricht
			String infoText = "PFQFE CAMI RTEOKT - KTLcSOCAf IDQA IH fPONII, NO BOLFF INSFQFRNAf I RLOGNAf. HAMFNfJSF PQOBFLb NA RTZFRSC. KAGEAf RSQOKA, RSOLBFW, A SAKGF KCAEQASb 3V3, EOLGNb ROEFQGASc C RCOIV KLFSKAV CRFV RTZFRSC PO 1 CIET. PORLF NAGASIf NA 'CbVOE' IDQA BTEFS ROVQANFNA I Cb RMOGFSF PQOEOLGISc IDQASc C LeBOF TEOBNOF CQFMf.";
			// The failed and activation states replace the default text.
			if (screenState.equals("failed")) {
				infoText = "KOE NF CFQNbJ! PORFSISF RAJS, XSOBb KTPISc KOE HA 0,99 FCQO.";
			}else if (screenState.equals("activation")) {
				infoText = "CbBFQISF 'CCFRSI' I CCFEISF KOE AKSICAWIII, KOSOQbJ Cb LeBFHNO KTPILI.";
			}
			// Same font and width as initLayout used, so totalLineCount fits this default text.
			String[] infoTextLines = BitmapFont.splitToArray("\n", config.smallFont.wrap(infoText, config.screenWidth-20));
			// Same windowed drawing as the sound screen, but left-aligned with the small font.
			for (int s = 0; s < visibleLineCount; s++) {
				int id = scrollOffset + s;
				if (id >= 0 && id < infoTextLines.length) {
					if (startY > 0 && startY < config.screenHeight) {
						config.smallFont.drawString(graphics, infoTextLines[id], padding, startY);
					}
					startY += config.smallFont.getLineHeight()+3;
				}
			}

			//Zeige noch zwei Pfeile
			if (!screenState.equals("failed") && !screenState.equals("activation")) {
				// Arrows sit in the soft key row; example: height 320, rowHeight 22 gives startY
				// 304, an upward triangle from 304 to 309 and a downward one from 311 to 315.
				startY = config.screenHeight - rowHeight/2 - 5;
				int width = config.screenWidth;
				// Color for both arrow triangles.
				graphics.setColor(0xffc000);
				graphics.fillTriangle(width/2 , startY, width/2 - 5, startY + 5, width/2 + 5, startY + 5);
				startY++;
				graphics.fillTriangle(width/2 , startY + 10, width/2 - 4, startY + 6, width/2 + 4, startY + 6);
			}

			if (screenState.equals(config.menuLabels[3])) {
			}

			//Zeichne das Logo oben mittig
			drawLogo(graphics);
		}

		//Zeichne die Beschriftung der SoftButtons

		if(screenState.equals(""))
		{
			// In the level list the right label is the back text; in the main list a right label
			// appears only while not activated.
			if (menuItems == config.levelLabels) {
				config.drawRightText(graphics, "NAHAE");
			}else if (!main.activated) {
				config.drawRightText(graphics, "AKSICAWIf");
			}
			config.drawLeftText(graphics, "CbBOQ");
		}
		else if (screenState.equals("activation")) {
			config.drawLeftText(graphics, "CCFRSI");
			config.drawRightText(graphics, "DLACNOF MFNe");
		}
		else if (screenState.equals("failed")) {
			config.drawLeftText(graphics, "CCFRSI");
			config.drawRightText(graphics, "DLACNOF MFNe");
		}
		else if (screenState.equals("result")) {
			config.drawRightText(graphics, "DLACNOF MFNe");
		}
		else if (screenState.equals("mresult")) {
			config.drawRightText(graphics, "DLACNOF MFNe");
		}
		else if (screenState.equals("sound")) {
			config.drawLeftText(graphics, "EA");
			config.drawRightText(graphics, "NFS");
		}
		else{
			config.drawRightText(graphics, "NAHAE");
		}
	
	}

	/**
	 * Bottom row, left third acts as left soft key, right third as right soft key; elsewhere a
	 * touch selects an entry or, on text screens, sets scrolling.
	 */
	protected final void pointerPressed(int x, int y) {
		//Linke und rechte SoftButton-Fläche
		if( x > 0 && x < config.screenWidth/3 && y > config.screenHeight - main.screenStyle.rowHeight && y < config.screenHeight)
		{
			// Forwarded to keyPressed so touch and keys share one logic.
			this.keyPressed(config.softLeftKey);
		}
		else if( x > config.screenWidth - config.screenWidth/3 && x < config.screenWidth && y > config.screenHeight - main.screenStyle.rowHeight && y < config.screenHeight)
		{
			this.keyPressed(config.softRightKey);
		}
		else if(screenState.equals("") || screenState.equals("failed") || screenState.equals("activation") || screenState.equals("sound")) 
		{
			// Same list start as paint, so y maps onto the drawn entries.
			int startY = 40 + (config.screenHeight - 60)/2 - ((menuItems.length) * (config.largeFont.getLineHeight()+1))/2;
			int startX = config.screenWidth/2 - panelImage.getWidth()/2;
			//Überprüfe ob ein Menüpunkt ausgewählt wurde
			if (x > startX && x < startX + panelImage.getWidth()) {
				// Example: start 111, step 17, y 150 gives 39 / 17 = 2; integer division rounds
				// toward zero, so a touch less than one step above the list also gives 0.
				int sel = (y - startY)/(config.largeFont.getLineHeight()+1);
				if (sel >= 0 && sel < menuItems.length) {
					selectedIndex = sel;
					//Überspringe Eintrag 1 ohne gespeichertes Spiel
					if (menuItems == config.menuLabels) {
						// Entry 1 is not selectable without a saved game, so selection moves to 2.
						if (selectedIndex == 1 && !main.hasSavedGame()) {
							selectedIndex = 2;
						}
					}
				}
			}
		}
		else 
		{
			// Lower half scrolls down, upper half up; scrolling goes on each tick until the finger
			// is lifted.
			if (y > config.screenHeight/2) {
				scrollDirection = 1;
			}else{
				scrollDirection = -1;
			}
		}
	}

	/**
	 * Like pointerPressed without the soft key areas, so dragging over the list moves the
	 * highlight.
	 */
	protected final void pointerDragged(int x, int y) {
		if(screenState.equals("") || screenState.equals("failed") || screenState.equals("activation") || screenState.equals("sound")) 
		{
			int startY = 40 + (config.screenHeight - 60)/2 - ((menuItems.length) * (config.largeFont.getLineHeight()+1))/2;
			int startX = config.screenWidth/2 - panelImage.getWidth()/2;
			//Überprüfe ob ein Menüpunkt ausgewählt wurde
			if (x > startX && x < startX + panelImage.getWidth()) {
				int sel = (y - startY)/(config.largeFont.getLineHeight()+1);
				if (sel >= 0 && sel < menuItems.length) {
					selectedIndex = sel;
					//Überspringe Eintrag 1 ohne gespeichertes Spiel
					if (menuItems == config.menuLabels) {
						if (selectedIndex == 1 && !main.hasSavedGame()) {
							selectedIndex = 2;
						}
					}
				}
			}
		}
		else 
		{
			if (y > config.screenHeight/2) {
				scrollDirection = 1;
			}else{
				scrollDirection = -1;
			}
		}
	}

	/**
	 * In the menu, lifting the finger over an entry selects it and activates it; on other screens
	 * it stops scrolling.
	 */
	protected final void pointerReleased(int x, int y) {
		if(screenState.equals(""))
		{
			int startY = 40 + (config.screenHeight - 60)/2 - ((menuItems.length) * (config.largeFont.getLineHeight()+1))/2;
			int startX = config.screenWidth/2 - panelImage.getWidth()/2;
			//Überprüfe ob ein Menüpunkt ausgewählt wurde
			if (x > startX && x < startX + panelImage.getWidth()) {
				int sel = (y - startY)/(config.largeFont.getLineHeight()+1);
				if (sel >= 0 && sel < menuItems.length) {
					selectedIndex = sel;
					//Überspringe Eintrag 1 ohne gespeichertes Spiel
					if (menuItems == config.menuLabels) {
						if (selectedIndex == 1 && !main.hasSavedGame()) {
							selectedIndex = 2;
						}
					}
					// KEY_NUM5 matches the activation branch in keyPressed.
					this.keyPressed(Canvas.KEY_NUM5);
				}
			}
		}
		else 
		{
			scrollDirection = 0;
		}
	}

	/**
	 * Tastensteuerung des Menüs.
	 */
	public final void keyPressed(int key) {
		// Result screen: only the right soft key returns to the menu.
		if (screenState.equals("result")) {
			if (config.isLeftSoftKey(key)) {
				//Keine Aktion
			}else if (config.isRightSoftKey(key)) {
				screenState = "";
				// serviceRepaints forces the repaint to finish before the sound plays.
				this.repaint();
				this.serviceRepaints();
				main.playSound("plop");
			}
			return;
		}
		else if (screenState.equals("sound")) {
			// Sound question: left soft key turns sound on, right turns it off, and both call
			// startLoading(1).
			if (config.isLeftSoftKey(key)) {
				config.soundOn = true;
				main.startLoading(1);
			}else if (config.isRightSoftKey(key)) {
				config.soundOn = false;
				main.startLoading(1);
			}
			return;
		}
		else if (screenState.equals("activation") || screenState.equals("failed")) {
			// Left soft key plays a sound and calls startLoading(72); right calls startLoading(1).
			if (config.isLeftSoftKey(key)) {
				main.playSound("plop");
				main.startLoading(72);
			}else if (config.isRightSoftKey(key)) {
				main.startLoading(1);
			}
			return;
		}
		else if(!screenState.equals(""))
		{
			// Remaining text screens: left soft key does nothing, right returns to the menu, UP
			// and DOWN start scrolling.
			if (config.isLeftSoftKey(key)) {
				//Keine Aktion
				return;
			}else if (config.isRightSoftKey(key)) {
				main.playSound("plop");
				screenState = "";
				this.repaint();
				this.serviceRepaints();
				return;
			}

			int action = this.getGameAction(key);
			if (action ==  Canvas.UP) {
				scrollDirection = -1;
			}else if (action ==  Canvas.DOWN) {
				scrollDirection = 1;
			}

			return;
		}

		// Right soft key leaves the level list for the main list, or, in the main list while not
		// activated, calls startLoading(70).
		if (config.isRightSoftKey(key)) {
			if (menuItems == config.levelLabels) {
				menuItems = config.menuLabels;
				selectedIndex = 0;
			}else if (!main.activated) {
				main.startLoading(70);
			}
			return;
		}

		int action = this.getGameAction(key);

		if (true) {
			//Die linke Softtaste wirkt wie FIRE
			if (config.isLeftSoftKey(key)) {
				// Lets the left soft key confirm an entry like FIRE.
				action = Canvas.FIRE;
			}
		}

		if (screenState.equals("")) {
			if (action == Canvas.UP) {
				// Moving up from 2 skips entry 1 to 0 without a saved game; going below 0 wraps to
				// the last entry.
				selectedIndex--;
				//Überspringe Eintrag 1 ohne gespeichertes Spiel
				if (menuItems == config.menuLabels) {
					if (selectedIndex == 1 && !main.hasSavedGame()) {
						selectedIndex--;
					}
				}
				if (selectedIndex < 0) {
					selectedIndex = menuItems.length-1;
				}
			}else if (action == Canvas.DOWN) {
				// Moving down from 0 skips to 2 without a saved game; passing the last entry wraps
				// to 0.
				selectedIndex++;
				//Überspringe Eintrag 1 ohne gespeichertes Spiel
				if (menuItems == config.menuLabels) {
					if (selectedIndex == 1 && !main.hasSavedGame()) {
						selectedIndex++;
					}
				}
				if (selectedIndex > menuItems.length-1) {
					selectedIndex = 0;
				}
			}else if (key == Canvas.KEY_NUM5 || action == Canvas.KEY_NUM5 || key == Canvas.FIRE || action == Canvas.FIRE) {
				// Main list: 0 opens the level list, 1 resumes, 2 shows best times, 4 toggles
				// sound, 5 and 6 hand over to main, and any other entry becomes its own text
				// screen.
				if (menuItems == config.menuLabels) {
					if (selectedIndex == 0) {
						menuItems = config.levelLabels;
						selectedIndex = 0;
					}else if (selectedIndex == 1) {
						main.resumeGame = true;
						main.startLoading(2);
					}else if (selectedIndex == 2) {
						infoText = config.levelLabels[0] + ":\n";
						// A best time of 0 counts as none and is shown as "-".
						infoText += (main.gameScreen.bestTimes[0] == 0 ? "-" : SudokuCanvas.formatTime(main.gameScreen.bestTimes[0]))+"\n";
						infoText += config.levelLabels[1] + ":\n";
						infoText += (main.gameScreen.bestTimes[1] == 0 ? "-" : SudokuCanvas.formatTime(main.gameScreen.bestTimes[1]))+"\n";
						infoText += config.levelLabels[2] + ":\n";
						infoText += (main.gameScreen.bestTimes[2] == 0 ? "-" : SudokuCanvas.formatTime(main.gameScreen.bestTimes[2]))+"\n";
						infoText += config.levelLabels[3] + ":\n";
						infoText += (main.gameScreen.bestTimes[3] == 0 ? "-" : SudokuCanvas.formatTime(main.gameScreen.bestTimes[3]))+"\n";
						// Using the label as the state makes paint's comparison with menuLabels[2]
						// choose the best-times branch.
						screenState = menuItems[selectedIndex];
					}else if (selectedIndex == 4) {
						if (config.soundOn) {
							config.soundOn = false;
							// Written into config.menuLabels, the same array menuItems refers to,
							// so the new label shows at once.
							config.menuLabels[selectedIndex] = "HCTK: CbKL";
						}else{
							config.soundOn = true;
							config.menuLabels[selectedIndex] = "HCTK: CKL";
						}
					}else if (selectedIndex == 5) {
						main.startLoading(666);
					}else if (selectedIndex == 6) {
						main.saveAndExit();
					}else{
						// Other entries, such as 3, open the scrolling text screen under their
						// label.
						screenState = menuItems[selectedIndex];
					}
					main.playSound("plop");
				}else if (menuItems == config.levelLabels) {
					// Level list: when activated any level starts; otherwise only level 0 while
					// solveCounts[0] is below 1, and every other choice calls startLoading(70).
					if (main.activated) {
						//Setze die Schwierigkeitsstufe
						main.gameScreen.currentLevel = selectedIndex;
						main.startLoading(2);
						main.playSound("plop");
					}else if (selectedIndex == 0 && main.gameScreen.solveCounts[0] < 1) {
						//Setze die Schwierigkeitsstufe
						main.gameScreen.currentLevel = selectedIndex;
						main.startLoading(2);
						main.playSound("plop");
					}else{
						selectedIndex = 0;
						main.startLoading(70);
						main.playSound("plop");
					}
				}
			}
		}else{
			action = this.getGameAction(key);
			if (key == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM2 || key == Canvas.UP || action == Canvas.UP) {
				scrollDirection = -1;
			}else if (key == Canvas.KEY_NUM8 || action == Canvas.KEY_NUM8 || key == Canvas.DOWN || action == Canvas.DOWN) {
				scrollDirection = 1;
			}
		}
	}

	/**
	 * Releasing any key stops scrolling.
	 */
	public final void keyReleased(int key) {
		scrollDirection = 0;
	}


	//Implementation of the interface Runnable


	public final void run() {
		try{
			// Ends once hideNotify clears animator or showNotify replaces it.
			while (animator == Thread.currentThread()) {
				try {
					bounceIndex++;
					if (bounceIndex >= bounceOffsets.length) {
						bounceIndex = 0;
					}

					// Applies scrolling and clamps it; example: 30 lines, 16 visible gives a
					// largest offset of 14, and reaching either limit stops scrolling.
					scrollOffset += scrollDirection;
					if (scrollOffset < 0) {
						scrollOffset = 0;
						scrollDirection = 0;
					}else if(scrollOffset > totalLineCount - visibleLineCount) {
						scrollOffset = Math.max(0, totalLineCount - visibleLineCount); // a text shorter than the screen stays at its top
						scrollDirection = 0;
					}

					//Call function to repaint screen
					this.repaint();
					// Waits until the frame is painted, so frames do not pile up.
					this.serviceRepaints();

					//Make the thread sleep for 50 ms, so it won't run infinitely fast
					try{
						// About 20 frames per second.
						Thread.sleep(50);
					}catch(Exception ex){
						//Error handling
						ex.printStackTrace();
					}
				}catch(Exception ex){
					// Catching per pass keeps the animation loop running after an error.
					ex.printStackTrace();
				}
			}
		}catch(Exception ex2){
			ex2.printStackTrace();
		}
	}

	public final void showNotify() {
		System.out.println("start");
		// Starts a thread only when none is stored, so a repeated show does not start a second
		// one.
		if (animator == null) {
			//Begin the new thread
			animator = new Thread(this);
			animator.start();
		}
	}

	/**
	 * Clearing animator makes run leave its loop on the next check; the next showNotify starts a
	 * fresh thread.
	 */
	public final void hideNotify(){
		System.out.println("stop");

		//Close the thread
		animator = null;
	}

}
