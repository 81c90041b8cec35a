/*
 * Draws a fullscreen menu with several screens, chosen by the string screenState: "" is the main
 * menu, "sound" is the sound prompt, and any other value shows a scrolling text screen such as
 * instructions, activation, failure or result. Key and pointer handlers change selectedIndex,
 * screenState and scrollDelta, or pass control to the midlet through startLoading, playSound and
 * saveAndExit. A thread started in showNotify advances the wobble frame and applies scrollDelta to
 * scrollOffset, clamping it and repainting every 50 ms. hideNotify ends that loop by clearing
 * animThread. updateLayout sets visibleRows and totalRows for the scroll clamping; until it runs,
 * both stay 10. Layout values come from midlet.background, and screen size and fonts come from
 * GameConfig.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {

	// reference to the main class
	private Main midlet = null;
	
	private GameConfig config = null;
	   
	/**
	 * Horizontal pixel offsets, one used per frame, that sway the selected menu item up to 3
	 * pixels each way; run() steps wobbleIndex through all 12 entries and wraps it back to 0.
	 */
	private int[] wobbleOffsets = { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
	private int wobbleIndex = 0;
	
	/**
	 * scrollDelta is -1, 0 or 1, set by input and added to scrollOffset once per frame;
	 * scrollOffset is the first wrapped line drawn on text screens.
	 */
	private int scrollDelta = 0;
	private int scrollOffset = 0;
	private int visibleRows = 10;
	private int totalRows = 10;
	
	/**
	 * Index into config.menuItems; key navigation wraps it at both ends.
	 */
	private int selectedIndex = 0;
	  
	/**
	 * Choosing "Instructions" stores that item's text here, which falls through to the default
	 * text screen with a "Back" label.
	 */
	public String screenState = "";
	  
	public Image panelImage = null; 
	  
	/**
	 * The loop in run() keeps going only while this field still refers to the running thread, so
	 * setting it to null stops the animation.
	 */
	private Thread animThread = null;
	  
	/**
	 * Creates the menu canvas in fullscreen mode.
	 * 
	 * @param m
	 * @param c
	 */
	public MenuCanvas(Main m, GameConfig c) {
	    setFullScreenMode(true);
	    midlet = m;
	    config = c;
	}
	  
	/**
	 * Updates the menu canvas with the UI layout.
	 */
	public final void updateLayout() {
		// calculate the number of visible rows to display in the instructions screen
		
		int pad = midlet.background.padding;
		int spc = midlet.background.spacing;
		int bar = midlet.background.barHeight;
		int txt = midlet.background.textWidth;
		
		// Text rows that fit between the top and bottom margins and the footer bar; for example,
		// height 320, padding 10, bar 20 and a 12 pixel line with spacing 3 give (320 - 40) / 15 =
		// 18 rows.
		visibleRows = (config.screenHeight - (pad*2 + bar)) / (config.smallFont.getLineHeight() + spc);
		
		String info = "Enter the crazy world of the Plop Art creatures in this fast, frantic and - be careful - addictive action puzzle game. The cute but evil little Plop Art creatures crawl up the wall and it's up to you to keep the away from the top. Plop away groups of three or more creatures before they reach the top of the wall. The longer you play the more different types of creatures will appear and it gets harder to get rid of them. With your gaming skills and some special creature types you will be able to blast the off the screen.\n\nFind more great games at www.mobilegames.example\n\n";
		// Counts wrapped lines of the instructions text only; every other text screen scrolls
		// within this same limit.
		totalRows = BitmapFont.splitToArray("\n", config.smallFont.wrap(info, txt)).length;
		
		panelImage = GameConfig.loadImage("/panel.png");
		
		if(panelImage != null) {			
			// With a panel, the wrap width and row count use the panel size minus 40, matching the
			// 20 pixel inset and the width passed to wrap in drawInfoText.
			totalRows = BitmapFont.splitToArray("\n", config.smallFont.wrap(info, panelImage.getWidth()-40)).length;
			visibleRows = (panelImage.getHeight()-40) / (config.smallFont.getLineHeight() + spc);
		}
		
		// Each layout update starts text screens at their first line.
		scrollOffset = 0;
		
		// Entry 2 is the sound item, whose label keyPressed also rewrites when toggling; this
		// keeps the label matching the loaded setting.
		if(config.soundEnabled)
			config.menuItems[2] = "Sound: On";
		else
			config.menuItems[2] = "Sound: Off";
	}
	   
	/**
	 * Release and dispose the image we are using on the menu background.
	 */
	public final void releaseResources() {
	    // The menu falls back to its panel-less layout until updateLayout loads the panel again.
	    selectedIndex = 0; 
	    panelImage = null;
	}
	  
	/**
	 * Draw the header image, or the title if there is none.
	 * 
	 * @param g 
	 */
	public final void drawHeader(Graphics g) {
		// draw the header images
		Image hdr = midlet.background.headerImage;
		
		if(hdr != null) {
			// Centred horizontally and placed one padding below the top edge.
			g.drawImage(hdr, config.screenWidth/2-hdr.getWidth()/2, midlet.background.padding, Graphics.TOP | Graphics.LEFT);
		} else {
			config.largeFont.drawString(g, config.title, config.screenWidth/2 - config.largeFont.stringWidth(config.title) / 2, midlet.background.padding);
		}
	}
	
	/**
	 * Draw the prompt asking whether to enable sounds.
	 * 
	 * @param g
	 */
	private void drawSoundPrompt(Graphics g) {
		
		// draw text
		int sx = midlet.background.padding;
		// Without a panel, the prompt is anchored at the left padding and the vertical centre.
		int sy = config.screenHeight/2;
		
		if(panelImage != null) {
			sx = config.screenWidth/2 - panelImage.getWidth() / 2;
			sy = config.screenHeight/2 - panelImage.getHeight() / 2 + 10;
			
			g.drawImage(panelImage, sx, sy, Graphics.TOP | Graphics.LEFT);
		
			// Moves the text anchor 71 pixels below the panel's top edge.
			sy += 71;
		}
		
		// wrap the prompt to the panel width
		String text = "Do you want to enable sounds?";
	
		// Wrap width is the panel width minus padding on both sides, or textWidth without a panel.
		String[] lines = BitmapFont.splitToArray("\n", config.largeFont.wrap(text, panelImage == null ? midlet.background.textWidth : panelImage.getWidth()-midlet.background.padding*2));
		
		// Shifts the start up by half the block height so the lines centre on sy; with a 15 pixel
		// line and 2 lines this gives 7 * 2 = 14, because the halving is done before the multiply.
		int sl = sy - (config.largeFont.getLineHeight()/2*lines.length);
			
		// Walks at most visibleRows lines from scrollOffset; rows outside the array neither draw
		// nor advance the y position.
		for (int i = 0; i < visibleRows; i++) {
			int row = scrollOffset + i;
			if (row >= 0 && row < lines.length) {
				// Rows that fall off screen still advance sl, so later rows keep their place.
				if(sl > 0 && sl < config.screenHeight)
					config.largeFont.drawString(g, lines[row], config.screenWidth/2-config.largeFont.stringWidth(lines[row])/2, sl);
				sl += config.largeFont.getLineHeight()+3;
			}
		}

		midlet.background.drawFooter(g, config.screenWidth, config.screenHeight);
		
	}
	
	/**
	 * Draws the text for whichever non-menu screen screenState names, inside the panel when one is
	 * loaded, then the footer and, on scrollable screens, scroll arrows.
	 */
	private void drawInfoText(Graphics g, boolean left) {
		// draw text
		int psx = midlet.background.padding;
		// Without a panel, text starts below the header image plus a padding-sized gap, or at the
		// padding when there is no header.
		int psy = midlet.background.padding + ((midlet.background.headerImage==null) ? 0 : midlet.background.headerImage.getHeight() + psx);
		
		int bar = midlet.background.barHeight;
		
		int sx = psx;
		int sy = psy;
		
		if(panelImage != null) {
			sx = config.screenWidth/2 - panelImage.getWidth() / 2;
			sy = config.screenHeight/2 - panelImage.getHeight() / 2 + 10;
			
			g.drawImage(panelImage, sx, sy, Graphics.TOP | Graphics.LEFT);
			
			// Insets the text 20 pixels from the panel's left edge and 25 from its top.
			sx += 20;
			sy += 25;
		}
		
		// choose the text for the current screen
		String text = "Enter the crazy world of the Plop Art creatures in this fast, frantic and - be careful - addictive action puzzle game. The cute but evil little Plop Art creatures crawl up the wall and it's up to you to keep the away from the top. Plop away groups of three or more creatures before they reach the top of the wall. The longer you play the more different types of creatures will appear and it gets harder to get rid of them. With your gaming skills and some special creature types you will be able to blast the off the screen.\n\nFind more great games at www.mobilegames.example\n\n";
	
		// Picks the message by screenState; "result" builds it from the current score and the
		// stored highscore.
		if(screenState.equals("failed"))
			text = "Code incorrect. Visit www.mobilegames.example to get your own activation code for only 0,99 EUR.";
		else if(screenState.equals("activation"))
			text = "Select 'Enter' and enter your code to activate the game. Visit www.mobilegames.example to get your own activation code for only 0,99 EUR if you don\u00b4t have one.";
		else if(screenState.equals("result"))
			text = "Game Over!\n\nYour result: " + midlet.playScreen.score + "\nHighscore: " + config.highscore;
		
		// Must wrap to the same width as updateLayout, or totalRows will not match the lines drawn
		// here and the scroll limit drifts.
		String[] lines = BitmapFont.splitToArray("\n", config.smallFont.wrap(text, panelImage == null ? midlet.background.textWidth : panelImage.getWidth()-40));
		
		for (int i = 0; i < visibleRows; i++) {
			int row = scrollOffset + i;
			if (row >= 0 && row < lines.length) {
				if(sy > 0 && sy < config.screenHeight)
					config.smallFont.drawString(g, lines[row], sx, sy);
				// Only existing rows advance y, using the small font line height plus 3.
				sy += config.smallFont.getLineHeight()+3;
			}
		}

		midlet.background.drawFooter(g, config.screenWidth, config.screenHeight);
		
		// The arrows sit in the footer bar, centred: the first triangle points up with its apex at
		// wy, and the second, shifted down a pixel, points down with its apex at wy + 11.
		if(!screenState.equals("failed") && !screenState.equals("activation")) {
		
			// scroll arrows
			int wy = config.screenHeight - bar/2 - 5;
			int lx = config.screenWidth;
		
			g.setColor(0xFFD200);
			g.fillTriangle(lx/2, wy, lx/2-5, wy+5, lx/2+5, wy+5);
			wy++;
			g.fillTriangle(lx/2, wy+10, lx/2-4, wy+6, lx/2+4, wy+6);
		}
	}
	
	/*
	 * Paints the current menu screen.
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) {
	    
		// The configured size only grows: a canvas larger than the defaults replaces them, but a
		// smaller one keeps them.
		if(getWidth() > config.screenWidth)
			config.screenWidth = getWidth();
		if(getHeight() > config.screenHeight)
			config.screenHeight = getHeight();
	    
		g.setClip(0,0,config.screenWidth,config.screenHeight);
		
		// paint the background if possible
		if(midlet.background != null)
			midlet.background.drawBackground(g, config.screenWidth, config .screenHeight);
		
		// An empty screenState is the main menu.
		if (screenState.equals("")) {
			// draw the main menu
			int x = midlet.background.padding;
			int y = midlet.background.padding;
			    
			int step = midlet.background.spacing;
			
			// draw the background panel
			if(panelImage != null) {				
				x = config.screenWidth/2 - panelImage.getWidth() / 2;
				y = config.screenHeight/2 - panelImage.getHeight() / 2 + 10;
				
				g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
			
			String[] items = config.menuItems;
			
			// Items are stacked with a row height of the large font line plus spacing and centred
			// on screenHeight/2 + 10; for example, height 320, 5 items and a row of 18 give 170 -
			// 45 = 125. The pointer handlers repeat this formula to map taps to rows, so change
			// both together.
			y = config.screenHeight / 2 + 10 - items.length * (config.largeFont.getLineHeight() + step) / 2;
	          
			for (int i = 0; i < items.length; i++) {
				
				// The selected item uses the large font plus the wobble offset, and the others use
				// the small font; every row advances by the large font height, so the spacing
				// stays even.
				if (selectedIndex == i) {
					x = config.screenWidth/2 - config.largeFont.stringWidth(items[i])/2;
					config.largeFont.drawString(g, items[i], x + wobbleOffsets[wobbleIndex], y);
				} else {
					x = config.screenWidth/2 - config.smallFont.stringWidth(items[i])/2;
					config.smallFont.drawString(g, items[i], x, y);
				}
	        	
				y += config.largeFont.getLineHeight() + step;
			}
			
			// draw the highscore text
			if(midlet.background.headerImage != null) {
				// below the panel, or below the items without one
				if(panelImage != null)
					y = config.screenHeight/2 + panelImage.getHeight() / 2 + 10;
						
				// With a header image, the highscore goes below the panel, or directly after the
				// last item when there is no panel.
				config.largeFont.drawString(g, "Highscore" + ": " + config.highscore, 
						config.screenWidth/2 - config.largeFont.stringWidth("Highscore" + ": " + config.highscore) / 2, 
						y );
			} else {
				// Without a header image, the title text occupies the top, so the highscore goes
				// just below it in the small font.
				y = midlet.background.padding + config.largeFont.getLineHeight() + 3;
								
				config.smallFont.drawString(g, "Highscore" + ": " + config.highscore, 
						config.screenWidth/2 - config.smallFont.stringWidth("Highscore" + ": " + config.highscore) / 2, 
						y );
			}
			
			// clip back to the screen dimensions
		    g.setClip( 0, 0, config.screenWidth, config.screenHeight );
		   
			// Footer and header are drawn after the items so they lie on top.
			midlet.background.drawFooter(g, config.screenWidth, config .screenHeight);
			drawHeader(g);
		}
		else if (screenState.equals("sound")) {
			drawSoundPrompt(g);
			drawHeader(g);
		}
		else {
			drawInfoText(g, true);
			drawHeader(g);
		}
			
        // Soft key labels follow screenState; "Activate" is offered only while midlet.won is
        // false, matching the right key's check in keyPressed.
        if(screenState.equals("")) {
        	if(!midlet.won)
        		config.drawRightText(g, "Activate");
        	config.drawLeftText(g, "Select");
		} else if(screenState.equals("activation")) {
			config.drawLeftText(g, "Enter");
        	config.drawRightText(g, "Menu");
        } else if(screenState.equals("failed")) {
			config.drawLeftText(g, "Enter");
        	config.drawRightText(g, "Menu");
        } else if(screenState.equals("result")) {
        	config.drawRightText(g, "Menu");
        } else if(screenState.equals("mresult")) {
        	config.drawRightText(g, "Menu");
		} else if(screenState.equals("sound")) {
			config.drawLeftText(g, "Yes");
        	config.drawRightText(g, "No");		
		} else {
        	config.drawRightText(g, "Back");
		}
	}
	  
	/**
	 * Handles the menu screen events.
	 * 
	 */
	protected final void pointerPressed(int x, int y) {
		
		// A tap in the left third of the footer bar acts as the left soft key, and one in the
		// right third acts as the right soft key, through the configured key codes.
		if(x > 0 && x < config.screenWidth/3 && y > config.screenHeight-midlet.background.barHeight && y < config.screenHeight) {
			keyPressed(config.leftKeyCode);
			return;
		}
		
		if(x > config.screenWidth - config.screenWidth/3 && x < config.screenWidth && y > config.screenHeight-midlet.background.barHeight && y < config.screenHeight) {
			keyPressed(config.rightKeyCode);
			return;
		}

        // On these screens a tap selects the menu row at that height, using the same layout
        // formula as paint; for example, y = 160 with sy = 125 and a row of 18 gives row 1.
        if(screenState.equals("") || screenState.equals("failed") || screenState.equals("activation") || screenState.equals("sound")) {
			int sy = config.screenHeight/2 + 10 - config.menuItems.length * (config.largeFont.getLineHeight() + midlet.background.spacing) / 2;
				
			int pw = (panelImage == null) ? config.screenWidth : panelImage.getWidth();
			int sx = config.screenWidth/2 - pw/2;
			
			if(x > sx && x < sx+pw) {
				int cy = (y - sy) / (config.largeFont.getLineHeight() + midlet.background.spacing);
				if(cy >= 0 && cy < config.menuItems.length) {				
					selectedIndex = cy;
				}
			}
		} else {			
			// On text screens, holding below the middle scrolls down and holding above scrolls up,
			// until pointerReleased clears scrollDelta.
			if(y > config.screenHeight/2)
				scrollDelta = 1;
			else
				scrollDelta = -1;
		}
	}
	
	/**
	 * Dragging tracks the row under the finger like a press, but without the soft key zones.
	 */
	protected final void pointerDragged(int x, int y) {
        if(screenState.equals("") || screenState.equals("failed") || screenState.equals("activation") || screenState.equals("sound")) {
			int sy = config.screenHeight/2 + 10 - config.menuItems.length * (config.largeFont.getLineHeight() + midlet.background.spacing) / 2;
			
			int pw = (panelImage == null) ? config.screenWidth : panelImage.getWidth();
			int sx = config.screenWidth/2 - pw/2;
			
			if(x > sx && x < sx+pw) {
				int cy = (y - sy) / (config.largeFont.getLineHeight() + midlet.background.spacing);
				if(cy >= 0 && cy < config.menuItems.length) {				
					selectedIndex = cy;
				}
			}
		} else {			
			if(y > config.screenHeight/2)
				scrollDelta = 1;
			else
				scrollDelta = -1;
		}
	}
	
	/**
	 * Off the main menu, a release only stops scrolling.
	 */
	protected final void pointerReleased(int x, int y) {
        if(!screenState.equals("")) {
        	scrollDelta = 0;
        	return;
        }
        
		int sy = config.screenHeight/2 + 10 - config.menuItems.length * (config.largeFont.getLineHeight() + midlet.background.spacing) / 2;
		
		int pw = (panelImage == null) ? config.screenWidth : panelImage.getWidth();
		int sx = config.screenWidth/2 - pw/2;
		
		if(x > sx && x < sx+pw) {
			int cy = (y - sy) / (config.largeFont.getLineHeight() + midlet.background.spacing);
			if(cy >= 0 && cy < config.menuItems.length) {				
				selectedIndex = cy;
				
				// Releasing over a menu row activates it as though key 5 were pressed, which
				// keyPressed's selection branch accepts.
				keyPressed(Canvas.KEY_NUM5);
			}
		}
	}
	  
	/**
	 * Handles the key presses.
	 * 
	 * @param keyCode
	 */
	public final void keyPressed(int keyCode) {
	     
	    // Each screen state has its own branch, and every branch returns, so a key is handled by
	    // exactly one state.
	    if (screenState.equals("result")) {
	    	if (config.isLeftSoftKey(keyCode)) {
	    		// nothing
	    	} else if (config.isRightSoftKey(keyCode)) {
    	    	// The highscore is kept as a decimal string and is replaced only by a strictly
    	    	// higher score when the result screen is left.
    	    	if(Integer.parseInt(config.highscore) < midlet.playScreen.score) {
    	    		config.highscore = "" + midlet.playScreen.score;
    	    	} 
    	        screenState = "";
    	        repaint();
    	        // Forces the menu to paint before the sound starts.
    	        serviceRepaints();
    	    	midlet.playSound("plop");
	    	}
	    	 
	    	return;
		} else if (screenState.equals("sound")) {
			
			// Either answer stores the choice and then continues with startLoading(1).
			if ( config.isLeftSoftKey(keyCode) ) {
				config.soundEnabled = true;
	    	    midlet.startLoading(1);
			} else if ( config.isRightSoftKey(keyCode) ) {
				config.soundEnabled = false;
				midlet.startLoading(1);
			}
			return;
		} else if (screenState.equals("activation") || screenState.equals("failed")) {
			if(config.isLeftSoftKey(keyCode)) {
				midlet.playSound("plop");
				midlet.startLoading(72);
			}
			else if(config.isRightSoftKey(keyCode)) {
	    		midlet.startLoading(1);
			}
			return;
	    }
		else if (!screenState.equals("")) {
			if (config.isLeftSoftKey(keyCode)) {
				// nothing
		    } else if (config.isRightSoftKey(keyCode)) {
		    	midlet.playSound("plop");
		    	screenState = "";
		        repaint();
		        serviceRepaints();
			} else {
				int action = getGameAction(keyCode);
			      
				switch( action )
				{
				case Canvas.UP:
					scrollDelta = -1;
					break;
				
				case Canvas.DOWN:
					scrollDelta = 1;
					break;
				}
			}
			return;
	    } else {
	    	// On the main menu, the right soft key does nothing once midlet.won is set.
	    	if (config.isRightSoftKey(keyCode) )
	    	{
	    		if(!midlet.won) {
		    		midlet.playSound("plop");
		    		midlet.startLoading(70);
	    		}
	    		return;
	    	}
	    	else {
		    	int action = getGameAction(keyCode);
		    	
		    	// The left soft key is treated as fire, so it selects the highlighted item.
		    	if (config.isLeftSoftKey( keyCode ) )
			      {
		    		action=Canvas.FIRE;
			      }
		    	
		    	String[] items = config.menuItems;	
			      
		    	if (screenState.equals("")) {
			         
		    		// Selection wraps: with 5 items, moving up from 0 gives 4 and moving down from
		    		// 4 gives 0.
		    		if(action == Canvas.UP) {
		    			selectedIndex--;
				        if(selectedIndex < 0) {
				        	selectedIndex = items.length-1;
				        }
	    			} else if(action == Canvas.DOWN) {
		    			selectedIndex++;
				        if(selectedIndex > items.length-1) {
				        	selectedIndex = 0;
				        }
					} else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.KEY_NUM5
							||keyCode == Canvas.FIRE || action == Canvas.FIRE) {
		    			
		    			// Index 1 switches to a text screen, index 2 toggles sound and its label,
		    			// and indexes 0, 3 and 4 hand off to the midlet.
		    			if (selectedIndex == 0) {
		    				midlet.startLoading(2);
		    			} else if(selectedIndex == 1) {
		    			      // change the instructions screen
		    			      screenState = items[selectedIndex];
		    			} else if(selectedIndex == 2) {
		    				// toggle sound
		    			    if(config.soundEnabled) {
		    			      config.soundEnabled = false;
		    			      config.menuItems[2] = "Sound: Off";
		    			    } else {
		    			      config.soundEnabled = true;
		    			      config.menuItems[2] = "Sound: On";
		    			    }
		    			} else if(selectedIndex == 3) {
		    				// show the more games screen
			    			midlet.startLoading(99);
		    			} else if(selectedIndex == 4) {
				        	// exit the MIDlet
				        	midlet.saveAndExit();
				      } else {
				          // change the info screen
				          screenState = items[selectedIndex];
				      }
				         
				      midlet.playSound("plop");
					}
				} else {
			    	action = getGameAction(keyCode);
			    		
			    	if(keyCode == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM2
	    	    		|| keyCode == Canvas.UP || action == Canvas.UP) {
			    		scrollDelta = -1;
			    	} else if(keyCode == Canvas.KEY_NUM8 || action == Canvas.KEY_NUM8
	    	    		|| keyCode == Canvas.DOWN || action == Canvas.DOWN) {
			    		scrollDelta = 1;
			    	}
		    	}
	    	}
		}
	}
	  
	/**
	 * Any key release stops scrolling, in every state.
	 */
	public final void keyReleased(int keyCode) {
		// stop scrolling
		scrollDelta = 0;
	}
	  
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
	    try {
	      Thread curr = Thread.currentThread();
	      // A thread left over from an earlier showNotify stops after its current frame once
	      // animThread refers to another thread or is null.
	      while (animThread == curr) {
	        try { 
	          // implement here the logic for the animations
	          
	          wobbleIndex++;
	          
	          if(wobbleIndex>=wobbleOffsets.length)
	        	  wobbleIndex = 0;
	          
	          // Clamps the offset to 0 through totalRows - visibleRows and stops scrolling at
	          // either end; for example, 25 rows with 18 visible allows offsets up to 7.
	          scrollOffset += scrollDelta;
	          
	          if (scrollOffset < 0) {
	        	  scrollOffset = 0;
	        	  scrollDelta = 0;
		  		} 
	          else if (scrollOffset > totalRows - visibleRows) {
					scrollOffset = totalRows - visibleRows;
					scrollDelta = 0;
		  		}
	          
	          // Repaints every frame even when idle, which keeps the selected item's wobble
	          // moving.
	          repaint();
	          serviceRepaints();
	          
	          // sleep for the next frame
	          try {
              Thread.sleep(50);
            } catch (Exception e) {
	        	  e.printStackTrace();
	          }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	      }
	    } catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#showNotify()
	 */
	public final void showNotify() {
	    System.out.println("start");
	    
	    // start a thread if one isn't runs already
	    if (animThread == null) {
	      // Only one animation thread is started while animThread is set; hideNotify clears it so
	      // the next showNotify starts a fresh one.
	      animThread = new Thread(this);
	      animThread.start();
	    }
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#hideNotify()
	 */
	public final void hideNotify() {
	    System.out.println("stop");
	    
	    // stop the animation thread
	    animThread = null;
	}	
}
