/*
 * Draws every screen of the app on one full-screen MIDP canvas and handles its keys, choosing what
 * to draw and how to react from the numeric midlet.state. Most key presses end in
 * midlet.changeState, midlet.openTextInput or midlet.exitApp. A background thread runs the canvas
 * itself as a Runnable from showNotify until hideNotify. Every 50 ms it advances the wobble index,
 * applies the scroll step that UP/DOWN set and key release clears, and finishes a pending
 * analysis, then repaints. Screen size, fonts, images, the gallery and the static strings
 * resultText, recipientEmail and personalMessage all live in ScanController. Text scrolling only
 * matches a message once setMessage has measured it and reset has fixed the visible line count.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so the canvas itself is the body of the animation thread that drives
 * repaints.
 */
public final class GalleryCanvas extends Canvas implements Runnable
{
	private Main midlet;
	private ScanController state;
	/**
	 * Twelve-step cycle of pixel offsets that swings from 0 to +3, down to -3 and back. The
	 * selected main-menu item and the focused email field use it to wobble.
	 */
	private int[] bobOffsets = { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
	/**
	 * Position in bobOffsets, advanced once per animation tick and wrapped by its length, so a
	 * full wobble takes about 12 ticks. In state 51 its parity also makes "Analyzing..." blink.
	 */
	private int bobIndex = 0;
	/* Skrolování messagů */
	private int scrollDelta = 0;
	/**
	 * Index of the first wrapped line drawn by drawMessage and drawSoundPrompt. run() keeps it
	 * between 0 and totalLines - visibleLines, and never lets it go below 0.
	 */
	private int scrollOffset = 0;
	/**
	 * Number of wrapped lines drawn at once. Only reset changes it, to 6 when screenMode is 1 and
	 * to 7 otherwise.
	 */
	private int visibleLines = 10;
	/**
	 * Wrapped line count of the last non-empty text given to setMessage, used as the upper bound
	 * for scrolling.
	 */
	private int totalLines = 10;
	
	/* Indikují jestli se zobrazuje výsledek analýzy a počítadlo obrázků */
	public boolean showAnalysis = false;
	/**
	 * When true, drawGallery shows the 1-based "n of m" position under the preview.
	 */
	public boolean showCounter = true;
	
	/* Zpráva, která se zobrazí na obrazovce */
	public String message = null;
	
	/**
	 * Highlighted row of the main menu. This is a separate counter from state.selectedIndex, which
	 * picks the gallery image.
	 */
	public int selectedIndex = 0;
	
	/**
	 * Options shown by the gallery overlay menu. keyPressed points it at state.scanMenuItems when
	 * the menu opens, so both names refer to the same array.
	 */
	public String[] menuItems = null;
	
	/**
	 * Highlighted row in the gallery overlay menu. It wraps at both ends and is not reset when the
	 * menu reopens.
	 */
	public int menuSelection = 0;
	
	/**
	 * True while the gallery options overlay is shown. keyPressed then routes UP/DOWN/FIRE to the
	 * menu instead of image browsing.
	 */
	public boolean menuOpen = false;
	
	/* Proměnné pro scaner přes obrázek */
	private int scanOffset = 0;
	/**
	 * Signed pixels per paint that the scan band moves over the image; paint flips it between 5
	 * and -5.
	 */
	private int scanSpeed = 5;
	
	/**
	 * 0 focuses the recipient email box and 1 the message box in the email form; the focused box
	 * wobbles.
	 */
	public int fieldFocus = 0;
	/**
	 * Shown under the email form when not empty. keyPressed sets it on a missing '@', and only
	 * reset clears it.
	 */
	private String errorText = "";
	
	/* Začátek a stav analýzy */
	private long analysisStart = 0;
	/**
	 * True from startAnalysis until generateAnalysis. While true, state 51 shows the scan
	 * animation and the left soft key is ignored.
	 */
	private boolean analyzing = false;
	
	/* Řídící thread pro animace */
	public Thread animThread = null;

	/**
	 * Full-screen mode hands the whole display to paint, which draws its own soft-key labels
	 * through ScanController.
	 */
	public GalleryCanvas( Main midlet, ScanController state )
	{
		this.setFullScreenMode( true );
		this.midlet = midlet;
		this.state = state;
	};
	
	/**
	 * Clears the error, the message and any running analysis, and scrolls back to the top. Because
	 * message becomes empty, state 6 afterwards shows the email form rather than a message.
	 */
	public final void reset()
	{
		this.errorText = "";
		this.message = "";
		this.analyzing = false;
		
		// Ties the visible line count to screenMode: 6 lines in mode 1, otherwise 7.
		this.visibleLines = ( this.state.screenMode == 1 ) ? 6 : 7;
		this.scrollOffset = 0;
	};
	
	/**
	 * Stores text and counts its wrapped lines with the same font (menuFont) and width (textWidth)
	 * that drawMessage uses, so the scroll limit matches what is drawn. An empty string is
	 * ignored, keeping the previous message and line count. For example, text that wraps to 12
	 * lines with 7 visible allows scrollOffset values 0 to 5.
	 */
	public final void setMessage( String text )
	{
		if( text.equals( "" ) ) return;
		
		int w = this.midlet.gameRenderer.textWidth;
	
		this.message = text;
		this.totalLines = BitmapFont.splitToArray( "\n", this.state.menuFont.wrapText( text, w ) ).length;
    };

	/**
	 * Centres the panel image 10 px below the screen middle, then stacks the main-menu items
	 * centred on the screen. The highlighted item uses titleFont and is shifted sideways by the
	 * current wobble offset; the others use menuFont.
	 */
	private void drawMainMenu( Graphics g )
	{
    	int x = 0;
    	int y = 0;
    	int off = midlet.gameRenderer.menuBottomMargin;

    	if( midlet.gameRenderer.panelImage != null )
    	{
    		x = ( this.state.screenWidth / 2 - midlet.gameRenderer.panelImage.getWidth() / 2 );
    		y = ( this.state.screenHeight / 2 - midlet.gameRenderer.panelImage.getHeight() / 2 ) + 10;
			
			g.drawImage( midlet.gameRenderer.panelImage, x, y, Graphics.TOP | Graphics.LEFT );
    	}
		
    	String[] items = this.state.mainMenuItems;
    	
    	// The block's start is centred from the item count times menuFont height, while each row
    	// below advances by titleFont height.
    	y = this.state.screenHeight / 2 - ( ( items.length * this.state.menuFont.getCharHeight() ) / 2 );
    	
    	for( int i = 0; i < items.length; i++)
    	{
    		if( this.selectedIndex == i )
    		{
    			// Horizontal centring, e.g. screenWidth 240 and a text 80 px wide give x = 120 -
    			// 40 = 80, then the wobble adds between -3 and +3.
    			x = ( this.state.screenWidth / 2 - this.state.titleFont.stringWidth( items[ i ] ) / 2 );
    			
    			this.state.titleFont.drawString( g, items[ i ], x + bobOffsets[this.bobIndex], y );
    		} else
    		{
    			x = ( this.state.screenWidth / 2 - this.state.menuFont.stringWidth( items[ i ] ) / 2 );
    			
    			this.state.menuFont.drawString( g, items[ i ], x, y );
    		}
    		
    		y += this.state.titleFont.getCharHeight();
    	}
    	
    	// zrušit clip
    	g.setClip( 0, 0, this.state.screenWidth, this.state.screenHeight );
    	
    	// šipka dole
		int pointerHeight = 5;
		int pointerWidth = state.screenWidth;
		// Places the scroll marker inside the bottom margin, half the margin plus the 5 px marker
		// height above the screen bottom.
		y = state.screenHeight - off / 2 - pointerHeight;
		
		g.setColor( 0x7E2874 );
		// Upward triangle 5 px tall with a 10 px base centred on the screen, in colour 0x7E2874.
		g.fillTriangle( pointerWidth / 2, y, pointerWidth / 2 - pointerHeight, y + pointerHeight, pointerWidth / 2 + pointerHeight, y + pointerHeight);
		
		y += 1;
		
		// After a 1 px step, a smaller downward triangle is drawn below: base at y + 6 from centre
		// - 4 to centre + 4, apex at y + 10. Together with the first it forms an up/down marker.
		g.fillTriangle( pointerWidth / 2, y + 10, pointerWidth / 2 - pointerHeight + 1, y + pointerHeight + 1, pointerWidth / 2 + pointerHeight - 1, y + pointerHeight + 1 );
    };

    /**
     * Draws the sound question inside the panel using titleFont wrapped to textWidth. The text is
     * centred vertically around a point 71 px below the panel's top edge.
     */
    private void drawSoundPrompt( Graphics g )
    {
    	String[] lines;
    	
        final int w = midlet.gameRenderer.textWidth;
        
        int x = 0;
        int y = 0;
        
    	if( midlet.gameRenderer.panelImage != null )
    	{
    		x = this.state.screenWidth / 2 - midlet.gameRenderer.panelImage.getWidth() / 2;
    		y = this.state.screenHeight / 2 - midlet.gameRenderer.panelImage.getHeight() / 2 + 10;
    		
			g.drawImage( midlet.gameRenderer.panelImage, x, y, Graphics.TOP | Graphics.LEFT );
			
			// The panel's top is already 10 px below centre, so text is anchored 81 px below where
			// a centred panel would start.
			y += 71;
    	}
    	
    	lines = BitmapFont.splitToArray( "\n", this.state.titleFont.wrapText( "Do you want to enable sound?", w ) );
        
        // Shifts the block up by half a character height per line so the lines sit around the
        // anchor, e.g. 2 lines of 12 px height move it up 12 px.
        y -= ( this.state.titleFont.getCharHeight() / 2 ) * lines.length;
        

        // Draws at most visibleLines lines starting at scrollOffset. Indexes outside the array are
        // skipped.
        for( int i = 0; i < this.visibleLines; ++i )
        {
            int idx = this.scrollOffset + i;
            
            if( idx < 0 || idx >= lines.length )
            {
                continue;
            }

            // A line whose y is not strictly inside the screen is skipped, but y still advances by
            // char height + 3 so later lines keep their spacing.
            if( y > 0 && y < state.screenHeight )
            {
            	x = ( this.state.screenWidth / 2 - this.state.titleFont.stringWidth( lines[ idx ] ) / 2 );
    			
    			this.state.titleFont.drawString( g, lines[ idx ], x, y );
            }
            y += ( this.state.titleFont.getCharHeight() + 3 );
        }
    };
    
    /**
     * Draws the email form on the panel: a title, a white box with the recipient address, a second
     * title and box with the personal message, an optional error line, and the bottom scroll
     * marker.
     */
    private void drawEmailForm( Graphics g )
    {
    	int x = 0;
    	int y = 0;
    	int w = 0;
    	
    	int off = midlet.gameRenderer.menuBottomMargin;

    	if( midlet.gameRenderer.panelImage != null )
    	{
    		x = ( this.state.screenWidth / 2 - midlet.gameRenderer.panelImage.getWidth() / 2 );
    		y = ( this.state.screenHeight / 2 - midlet.gameRenderer.panelImage.getHeight() / 2 ) + 10;
    		
			g.drawImage( midlet.gameRenderer.panelImage, x, y, Graphics.TOP | Graphics.LEFT );
			
			y += 12;
    	}
    	
    	// Box width is the panel width minus four paddings, with the same inset used to centre
    	// each box.
    	w = midlet.gameRenderer.panelImage.getWidth() - 4 * midlet.gameRenderer.padding;
    	
    	String s = "Recipient's Email:";
    	this.state.titleFont.drawString( g, s, this.state.screenWidth / 2 - this.state.titleFont.stringWidth( s ) / 2, y );
    	y += this.state.titleFont.getCharHeight() + 5;
    	
    	g.setColor( 0xFFFFFF );
    	
    	// Only the focused field wobbles. The box grows by bob in width and height and shifts by
    	// bob/2, so with bob = 3 it moves 1 px up-left and grows 3 px. A negative bob shrinks it.
    	int bob = fieldFocus == 0 ? this.bobOffsets[ this.bobIndex ] : 0;
    	
    	g.fillRect( this.state.screenWidth / 2 - ( midlet.gameRenderer.panelImage.getWidth() - 4 * midlet.gameRenderer.padding ) / 2 - bob / 2, y - bob / 2, w + bob, this.state.titleFont.getCharHeight() + bob );
    	
    	// Long values are cut to their first 20 characters plus "...", e.g. a 25-character address
    	// shows 20 characters and the dots.
    	s = ( ( ScanController.recipientEmail.length() > 20 ) ? ( ScanController.recipientEmail.substring( 0, 20 )  + "..." ) : ( ScanController.recipientEmail ) );
    	
		this.state.menuFont.drawString( g, s, this.state.screenWidth / 2 - this.state.menuFont.stringWidth( s ) / 2, y + 2 );
	   
		y += ( this.state.titleFont.getCharHeight() + 10 );
		
    	s = "Your Message:";
    	
    	this.state.titleFont.drawString( g, s, this.state.screenWidth / 2 - this.state.titleFont.stringWidth( s ) / 2, y );
    	
    	y += ( this.state.titleFont.getCharHeight() + 5 );
    	
    	g.setColor( 0xFFFFFF );
    	
    	bob = fieldFocus == 1 ? this.bobOffsets[this.bobIndex] : 0;
    	
    	g.fillRect( this.state.screenWidth / 2 - ( midlet.gameRenderer.panelImage.getWidth() - 4 * midlet.gameRenderer.padding ) / 2 - bob / 2, y - bob / 2, w + bob, this.state.titleFont.getCharHeight() + bob );
    	
    	s = ( ( ScanController.personalMessage.length() > 20 ) ? ( ScanController.personalMessage.substring( 0, 20 ) + "..." ) : ( ScanController.personalMessage ) );
    	
		this.state.menuFont.drawString( g, s, this.state.screenWidth / 2 - this.state.menuFont.stringWidth( s ) / 2, y + 2 );
    	
    	y += ( this.state.titleFont.getCharHeight() + 10 );
    	// errorText is set by keyPressed when the address lacks '@'.
    	if( !errorText.equals( "" ) )
    	{
    		s = errorText;

    		this.state.menuFont.drawString( g, s, this.state.screenWidth / 2 - this.state.menuFont.stringWidth( s ) / 2, y + 2 );
    	}
    	
    	// šipka dole
		int pointerHeight = 5;
		int pointerWidth = state.screenWidth;
		y = state.screenHeight - off / 2 - pointerHeight;
		
		g.setColor( 0x7E2874 );
		g.fillTriangle( pointerWidth / 2, y, pointerWidth / 2 - pointerHeight, y + pointerHeight, pointerWidth / 2 + pointerHeight, y + pointerHeight);
		
		y += 1;
		
		g.fillTriangle( pointerWidth / 2, y + 10, pointerWidth / 2 - pointerHeight + 1, y + pointerHeight + 1, pointerWidth / 2 + pointerHeight - 1, y + pointerHeight + 1 );
    };

    /**
     * Draws a wrapped, scrollable message. Without a panel it starts at (padding, padding), moved
     * below titleImage when that image exists. With withPanel and a panel image, it draws the
     * panel centred 10 px below the middle and starts 12 px inside its top-left corner.
     */
    private void drawMessage( Graphics g, boolean withPanel, String message )
    {
    	final int w = midlet.gameRenderer.textWidth;
    	
    	int off = midlet.gameRenderer.menuBottomMargin;
    	
    	int x = midlet.gameRenderer.padding;
    	int y = x;
    	
    	if( midlet.gameRenderer.titleImage != null )
        {
    		y += midlet.gameRenderer.titleImage.getHeight() + x;
    	}

    	if( withPanel  && midlet.gameRenderer.panelImage != null )
    	{
    		x = this.state.screenWidth / 2;
    		y = ( this.state.screenHeight / 2 - midlet.gameRenderer.panelImage.getHeight() / 2 ) + 10;
    		
			x -= midlet.gameRenderer.panelImage.getWidth() / 2;
			
			g.drawImage( midlet.gameRenderer.panelImage, x, y, Graphics.TOP | Graphics.LEFT );
			
			x += 12;
			y += 12;
    	}
		
		// Wraps with menuFont at textWidth, the same measure setMessage uses for totalLines, so
		// scrollOffset limits match these lines.
		String[] lines = BitmapFont.splitToArray( "\n", this.state.menuFont.wrapText( message, w ) );
		
		// Shows the window of visibleLines lines from scrollOffset, 3 px apart, skipping lines
		// outside the screen while still advancing y.
		for( int i = 0; i < this.visibleLines; ++i )
        {
            int idx = this.scrollOffset + i;
            
            if( idx < 0 || idx >= lines.length )
            {
                continue;
            }

            if( y > 0 && y < state.screenHeight )
            {
    			this.state.menuFont.drawString( g, lines[ idx ], x, y );
            }
            y += this.state.menuFont.getCharHeight() + 3;
        }
		
    	// šipka dole
		int pointerHeight = 5;
		int pointerWidth = state.screenWidth;
		y = state.screenHeight - off / 2 - pointerHeight;
		
		g.setColor( 0x7E2874 );
		g.fillTriangle( pointerWidth / 2, y, pointerWidth / 2 - pointerHeight, y + pointerHeight, pointerWidth / 2 + pointerHeight, y + pointerHeight);
		
		y += 1;
		
		g.fillTriangle( pointerWidth / 2, y + 10, pointerWidth / 2 - pointerHeight + 1, y + pointerHeight + 1, pointerWidth / 2 + pointerHeight - 1, y + pointerHeight + 1 );
    };
    
    /**
     * Draws the current gallery preview centred 10 px below the middle with a white frame 2 px
     * outside it. It can overlay the analysis text, the "n of m" counter, and left/right arrows
     * taken from signsImage. The loading image appears until previewReady, and a no-images message
     * when there is no preview.
     */
    private void drawGallery( Graphics g )
    {
		final int w = midlet.gameRenderer.textWidth;
    	
    	int x = 0;
    	int y = 0;

    	if( this.state.previewImage != null )
        {
    		if( this.state.previewReady )
    		{
    			x = ( this.state.screenWidth / 2 - this.state.previewImage.getWidth() / 2 );
    			y = ( this.state.screenHeight / 2 - this.state.previewImage.getHeight() / 2 ) + 10;
    			
    			g.drawImage( this.state.previewImage, x, y, Graphics.TOP | Graphics.LEFT );
    			
    			g.setColor( 0xFFFFFF );
    			g.drawRect( x - 2, y - 2, this.state.previewImage.getWidth() + 3, this.state.previewImage.getHeight() + 3 );
				
    			if( this.showAnalysis )
    			{
    				// The analysis text is wrapped at textWidth and centred both ways over the
    				// image, 10 px below the middle.
    				String[] lines = BitmapFont.splitToArray( "\n", this.state.menuFont.wrapText( ScanController.resultText, w ) );
    				
    				y = this.state.screenHeight / 2 - ( lines.length * this.state.menuFont.getCharHeight() ) / 2 + 10;
    				
    				for( int i = 0; i < lines.length; i++ )
    				{
    					x = ( this.state.screenWidth / 2 - this.state.menuFont.stringWidth( lines[i] ) / 2 );
    					
    					this.state.menuFont.drawString( g, lines[i], x, y );
						
						y += this.state.menuFont.getCharHeight();
    				}
    			}
    			
    			// The counter and arrows share one row, 15 px below the bottom edge of the centred
    			// image.
    			y = this.state.screenHeight / 2 + this.state.previewImage.getHeight() / 2 + 15;
    			
    			if( this.showCounter )
    			{
    				String num = ( this.state.selectedIndex + 1 ) + " of " + this.state.gallery.size();
    				
    				this.state.menuFont.drawString( g, num, this.state.screenWidth / 2 - this.state.menuFont.stringWidth( num ) / 2, y );
    			}
    		
    			x = ( this.state.screenWidth / 2 - this.state.previewImage.getWidth() / 2 );
    			
    			// signsImage is treated as a strip of six equal frames, e.g. a 60 px strip gives
    			// 10 px frames.
    			int frameWidth = this.state.signsImage.getWidth() / 6;
    			
    			// Arrows only appear when there is somewhere to move, i.e. more than one image.
    			if( this.state.gallery.size() > 1 )
    			{
					g.setClip( x, y, this.state.signsImage.getWidth() / 6, this.state.signsImage.getHeight() );
					// Clipping to one frame at x while drawing the strip one frame to the left
					// exposes the strip's second frame at the image's left edge.
					g.drawImage( this.state.signsImage, x - frameWidth, y, Graphics.TOP | Graphics.LEFT );
    			}
    			
    			// Right-aligns one frame with the image's right edge.
    			x = this.state.screenWidth / 2 + this.state.previewImage.getWidth() / 2 - this.state.signsImage.getWidth() / 6;
    			
    			if( this.state.gallery.size() > 1 )
    			{
					g.setClip( x, y, this.state.signsImage.getWidth() / 6, this.state.signsImage.getHeight() );
					// Drawing unshifted inside this clip exposes the strip's first frame.
					g.drawImage( this.state.signsImage, x, y, Graphics.TOP | Graphics.LEFT );
    			}
    		} else
    		{
    			g.drawImage( midlet.loadingCanvas.image, state.screenWidth / 2 - midlet.loadingCanvas.image.getWidth() / 2, state.screenHeight / 2 - midlet.loadingCanvas.image.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
    		}
        } else
        {
        	this.drawMessage( g, true, "There are no images in the gallery." );
        }
    	
    	// Restores the full clip, which the arrow drawing narrowed, so the soft-key labels drawn
    	// afterwards by paint are not cut off.
    	g.setClip( 0, 0, this.state.screenWidth, this.state.screenHeight );
    };
    
	/**
	 * Resets the clip and draws the background, then chooses the screen from midlet.state. The
	 * states 3, 1, 2, 4, 42 and 51 each draw their own soft-key labels. Every other state goes
	 * through a second chain whose final else draws this.message for any unlisted state. After
	 * that chain the right label "Main Menu" is added, except on the branches that return early:
	 * the open gallery menu, 899 and the email form.
	 */
	public final void paint( Graphics g )
	{
		int y = 0;
		int x = 0;
		
		/* Kreslit pozadí */
    	g.setClip( 0, 0, this.state.screenWidth, this.state.screenHeight );
    	
    	if( midlet.gameRenderer != null )
    	{
    		midlet.gameRenderer.drawBackground( g, this.state.screenWidth, this.state.screenHeight, false );
    	}
    	
    	// State 3: main menu, where Select activates the row and Exit quits.
    	if( midlet.state == 3 )
    	{
    		drawMainMenu( g );
    		
    		this.state.drawLeftLabel( g, "Select" );
    		
    		this.state.drawRightLabel( g, "Exit" );
    	} else
    	if( midlet.state == 1 )
    	{
    		// State 1: the sound question with Yes and No labels; keyPressed does nothing for
    		// either in this state.
    		drawSoundPrompt( g );
    		
    		this.state.drawLeftLabel( g, "Yes" );
    		
    		this.state.drawRightLabel( g, "No" );
    	} else
		if( midlet.state == 2 )
    	{
    		drawMessage( g, true, this.message );
    		
    		this.state.drawLeftLabel( g, "Continue" );
    		
    		this.state.drawRightLabel( g, "Exit" );
    	} else
		if( midlet.state == 4 )
    	{
    		drawMessage( g, true, this.message );
    		
    		this.state.drawLeftLabel( g, "Continue" );
    		
    		this.state.drawRightLabel( g, "Exit" );
    	} else
    	if( midlet.state == 42 )
    	{
    		// State 42: preview framed in white with a prompt above it, or the loading image until
    		// the preview is ready.
    		if( this.state.previewImage == null || !this.state.previewReady )
        	{
        		g.drawImage( midlet.loadingCanvas.image, state.screenWidth / 2 - midlet.loadingCanvas.image.getWidth() / 2, state.screenHeight / 2 - midlet.loadingCanvas.image.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
        	} else
        	{
        		x = ( this.state.screenWidth / 2  - ( this.state.previewImage.getWidth() / 2 ) );
        		y = ( this.state.screenHeight / 2 - this.state.previewImage.getHeight() / 2 ) + 10;
        		
        		g.drawImage( this.state.previewImage, x, y, Graphics.TOP | Graphics.LEFT );
        		
        		g.setColor( 0xFFFFFF );
        		g.drawRect( x - 2, y - 2, this.state.previewImage.getWidth() + 3, this.state.previewImage.getHeight() + 3 );
        		
        		String str = "Press 'Save' to complete profile";
    			
        		this.state.menuFont.drawString( g, str, this.state.screenWidth / 2 - this.state.menuFont.stringWidth( str ) / 2, y - 5 - this.state.menuFont.getCharHeight() );
        	}
    		
    		this.state.drawLeftLabel( g, "Save" );
    		
    		this.state.drawRightLabel( g, "Back" );
    	} else
    	if( midlet.state == 51 )
    	{
        	// State 51: preview of the image to analyze, followed by one of three views: the scan
        	// animation while analyzing, a prompt when resultText is empty, or the wrapped result.
        	if( this.state.previewImage == null || !this.state.previewReady )
        	{
        		g.drawImage( midlet.loadingCanvas.image, state.screenWidth / 2 - midlet.loadingCanvas.image.getWidth() / 2, state.screenHeight / 2 - midlet.loadingCanvas.image.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
        	} else
        	{
        		x = ( this.state.screenWidth / 2  - ( this.state.previewImage.getWidth() / 2 ) );
        		y = ( this.state.screenHeight / 2 - this.state.previewImage.getHeight() / 2 ) + 10;
        		
        		g.drawImage( this.state.previewImage, x, y, Graphics.TOP | Graphics.LEFT );
        		
        		g.setColor( 0xFFFFFF );
        		g.drawRect( this.state.screenWidth / 2 - ( this.state.previewImage.getWidth() / 2 ) - 2, y - 2, this.state.previewImage.getWidth() + 3, this.state.previewImage.getHeight() + 3 );
        	}
        		
    		if( this.analyzing )
    		{
    			// animace scanu přes obrázek
    			if( this.scanOffset + this.scanSpeed >= this.state.savedImage.getHeight() )
    			{
    				// Reverses before the next step would reach the image height. For example,
    				// with height 100 and steps of 5 the offset peaks at 95.
    				scanSpeed = -5;
    			}
    			else if( this.scanOffset + this.scanSpeed <= -10 )
    			{
    				// Reverses once the next step would reach -10, so moving up the offset bottoms
    				// out at -5.
    				scanSpeed = 5;
    			}
    			
    			// The band moves once per paint, so its speed follows the repaint rate that run()
    			// sets.
    			this.scanOffset += scanSpeed;
    			
    			x = ( this.state.screenWidth / 2 - this.state.savedImage.getWidth() / 2 );
    			y = ( this.state.screenHeight / 2 - this.state.savedImage.getHeight() / 2 ) + 10;
    			
    			int width = this.state.savedImage.getWidth();
    			
    			// A 20 px high clip at the band position lets only that strip of savedImage be
    			// drawn over the preview.
    			g.setClip( x, y + this.scanOffset, width, 20 );
    			
    			g.drawImage( this.state.savedImage, x, y, Graphics.TOP | Graphics.LEFT );
    			
    			// The full clip must come back before the text and labels are drawn, or they would
    			// be cut to the band.
    			g.setClip( 0, 0, this.state.screenWidth, this.state.screenHeight );
    			
    			// blikání textu
    			if( bobIndex % 2 == 0 )
    			{
    				// bobIndex changes parity every tick, so the text shows on alternate ticks.
    				String str = "Analyzing...";
    				this.state.menuFont.drawString( g, str, this.state.screenWidth / 2 - this.state.menuFont.stringWidth( str ) / 2, y - 5 - this.state.menuFont.getCharHeight() );
    			}
    			
    			this.state.drawRightLabel( g, "Cancel" );
    		} else
    			if( ScanController.resultText.equals( "" ) || ScanController.resultText == "" )
        		{
    				// No result yet: offers Analyze, and its prompt sits just above where the
    				// image is drawn.
    				x = ( this.state.screenWidth / 2 - this.state.savedImage.getWidth() / 2 );
    				y = ( this.state.screenHeight / 2 - this.state.savedImage.getHeight() / 2 ) + 10;
    				
    				String str = "Do you want to analyze it?";
        			
            		this.state.menuFont.drawString( g, str, this.state.screenWidth / 2 - this.state.menuFont.stringWidth( str ) / 2, y - 5 - this.state.menuFont.getCharHeight() );
    				
            		this.state.drawLeftLabel( g, "Analyze" );
            		
            		this.state.drawRightLabel( g, "Back" );
        		} else
        		{	
        			// The result is wrapped to the screen width minus four paddings and centred
        			// vertically 10 px below the middle.
        			String[] lines = BitmapFont.splitToArray( "\n", this.state.menuFont.wrapText( ScanController.resultText, state.screenWidth - 4 * midlet.gameRenderer.padding ) );
					
					y = this.state.screenHeight / 2 - ( lines.length * this.state.menuFont.getCharHeight() ) / 2 + 10;
					
					for( int i = 0; i < lines.length; i++ )
					{	
		        		this.state.menuFont.drawString( g, lines[ i ], this.state.screenWidth / 2 - this.state.menuFont.stringWidth( lines[ i ] ) / 2, y );
						
						y += this.state.menuFont.getCharHeight();
					}
					
            		this.state.drawLeftLabel( g, "Save" );
            		
            		this.state.drawRightLabel( g, "Back" );
        		}
    	} else
    	{
    		// State 44: profile view with savedImage centred exactly (no 10 px shift) and the
    		// nickname 5 px below it, or at the vertical centre when there is no image.
    		if( midlet.state == 44 )
    		{
    			y = this.state.screenHeight / 2;
    			
    			if( this.state.savedImage != null )
				{
    				int top = this.state.screenHeight / 2 - this.state.savedImage.getHeight() / 2;
    				g.drawImage( this.state.savedImage, this.state.screenWidth / 2 - this.state.savedImage.getWidth() / 2, this.state.screenHeight / 2 - this.state.savedImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
    				y = top + this.state.savedImage.getHeight() + 5;
    				
    				g.setColor( 0xFFFFFF );
    				g.drawRect( this.state.screenWidth / 2 - this.state.savedImage.getWidth() / 2 - 2, this.state.screenHeight / 2 - this.state.savedImage.getHeight() / 2 - 2, this.state.savedImage.getWidth() + 3, this.state.savedImage.getHeight() + 3 );
				}
				
				this.state.titleFont.drawString( g, this.state.nickname, this.state.screenWidth / 2 - this.state.titleFont.stringWidth( this.state.nickname ) / 2, y );
				
				this.state.drawLeftLabel( g, "Update" );
    		} else
				if( midlet.state == 7 )
				{
					// State 7 with a null or empty gallery shows a message instead of calling
					// drawGallery.
					if( this.state.gallery == null || this.state.gallery.size() <= 0 )
					{
			    		this.drawMessage( g, true, "There are no images in the gallery." );
					} else
					{
						this.drawGallery( g );
						
						// The overlay menu is drawn last, on top of the gallery. The return skips
						// the "Main Menu" label because the right key means Cancel here.
						if( this.menuOpen )
		        		{
		        			this.state.drawLeftLabel( g, "Select" );
		        			this.state.drawRightLabel( g, "Cancel" );
		        			midlet.gameRenderer.drawMenu( g, state.screenWidth, state.screenHeight, this.menuItems, this.menuSelection );
		        			return;
		        		} else
		        		{
		        			this.state.drawLeftLabel( g, "Options" );
		        		}
					}
				} else
					if( midlet.state == 58 )
				    {
				    	// States 58, 666 and 777 show the current message with a Gallery left
				    	// label; keyPressed sends left to state 7.
				    	this.drawMessage( g, true, this.message );

			    		this.state.drawLeftLabel( g, "Gallery" );
				    } else
				    	if( midlet.state == 666 )
					    {
				    		this.drawMessage( g, true, this.message );

				    		this.state.drawLeftLabel( g, "Gallery" );
					    } else
					    	if( midlet.state == 777 )
						    {
						    	this.drawMessage( g, true, this.message );

					    		this.state.drawLeftLabel( g, "Gallery" );
						    } else
							    	if( midlet.state == 899 )
								    {
								    	// State 899 offers only Exit, and the return keeps "Main
								    	// Menu" from being drawn.
								    	this.drawMessage( g, true, this.message );
								    	
								    	this.state.drawRightLabel( g, "Exit" );
								    	return;
								    } else
								    	if( midlet.state == 6 && this.message.equals( "" ) )
									    {
								    		// State 6 shows the form only while message is empty,
								    		// which reset ensures. With a message set, state 6
								    		// falls to the final else and shows that message.
								    		this.drawEmailForm( g );
								    		
								    		this.state.drawLeftLabel( g, "Send" );
								    		
								    		this.state.drawRightLabel( g, "Back" );
								    		return;
									    } else
									    {
									    	// Catch-all for any other state code, including 8 and
									    	// 9 and state 6 with a message.
									    	this.drawMessage( g, true, this.message );
									    }
    	
    		// Zobrazit návrat do menu
    		this.state.drawRightLabel( g, "Main Menu" );
    	}
	};

	protected final void pointerPressed( int x, int y )
	{
	};

	protected final void pointerReleased( int x, int y )
	{
		// Releasing a touch stops scrolling the same way a key release does, since keyReleased
		// ignores its argument.
		keyReleased( 0 );
	};

	/**
	 * Handles a key according to midlet.state. Soft keys are tested before game actions, so a key
	 * recognised as a soft key never reaches the UP/DOWN/FIRE handling. Each handled case returns,
	 * and keys that match nothing in the current state are ignored.
	 */
	public final void keyPressed( int keyCode)
	{
	    int keyAction = this.getGameAction( keyCode );
		
		if( midlet.state == 1 )
	    {
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				return;
			}
					
			this.state.isRightSoftKey( keyCode );
			return;
	    } else if( midlet.state == 2 )
		{
			// State 2: left continues, either to a text input (44, 41) when useAltCommands is set
			// or to the main menu. Right exits.
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				if( midlet.useAltCommands )
				{
					midlet.openTextInput( 44, 41 );
					return;
				}
				
				midlet.changeState( 3 );
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
		        midlet.exitApp();
			    return;
			}
			
			// UP/DOWN only set a direction; run() moves scrollOffset one line per tick until the
			// key is released or an end is reached.
			if( ( keyAction = this.getGameAction( keyCode ) ) == UP )
			{
		        this.scrollDelta = -1;
		        return;
			} else if( keyAction == DOWN )
			{
		        this.scrollDelta = 1;
		        return;
			}
		} else if( midlet.state == 42 )
		{
			// State 42: Save goes to state 43 and Back to state 41.
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				midlet.changeState( 43 );
				
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.changeState( 41 );
				return;
			}
		} else if( midlet.state == 44 )
		{
			// State 44: Update opens a text input with (44, 41), and right returns to the main
			// menu.
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				midlet.openTextInput( 44, 41 );
				
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.changeState( 3 );
				
				return;
			}
		} else if( midlet.state == 51 )
		{
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				// While a scan is running the left key does nothing, so an analysis cannot be
				// restarted mid-way.
				if( this.analyzing )
				{
					return;
				}
				
				if( ScanController.resultText.equals( "" ) || ScanController.resultText == "" )
				{
					// With no result, the key starts the timed analysis. Once resultText is
					// filled, the same key moves on to state 52.
					this.startAnalysis();
				} else
				{
					midlet.changeState( 52 );
					
					return;
				}
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				// Back leaves to state 5 from any of the three sub-views of state 51.
				midlet.changeState( 5 );
				return;
			}
		} else if( midlet.state == 666 )
		{
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				midlet.changeState( 7 );
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.changeState( 3 );
				return;
			}
		} else if( midlet.state == 777 )
		{
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				midlet.changeState( 7 );
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.changeState( 3 );
				return;
			}
		} else if( midlet.state == 8 || midlet.state == 9 )
	    {
	    	// States 8 and 9 show a scrollable message: left is ignored, right returns to the main
	    	// menu, and UP/DOWN scroll.
	    	if( this.state.isLeftSoftKey( keyCode ) )
			{
	    		return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.changeState( 3 );
				return;
			}
			
			if( ( keyAction = this.getGameAction( keyCode ) ) == UP )
			{
		        this.scrollDelta = -1;
		        return;
			} else if( keyAction == DOWN )
			{
		        this.scrollDelta = 1;
		        return;
			}
	    } else if( midlet.state == 58 )
		{
			// State 58: Gallery goes to state 7, right goes to the main menu, and UP/DOWN scroll.
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				midlet.changeState( 7 );
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.changeState( 3 );
				return;
			}
			
			if( ( keyAction = this.getGameAction( keyCode ) ) == UP )
			{
		        this.scrollDelta = -1;
		        return;
			} else if( keyAction == DOWN )
			{
		        this.scrollDelta = 1;
		        return;
			}
		} else if( midlet.state == 6 )
		{
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				// The only check on the address is that it contains '@'. On failure the focus
				// moves back to the email box and the error line appears.
				if( ScanController.recipientEmail.indexOf( "@" ) == -1 )
				{
					this.fieldFocus = 0;
					this.errorText = "Invalid email!";
					return;
				} else
				{
					midlet.changeState( 61 );
					return;
				}
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.changeState( 7 );
				return;
			}
			
			if( keyAction == UP )
			{
				// With only two fields, UP and DOWN both toggle focus between them.
				this.fieldFocus = ( this.fieldFocus == 0 ) ? ( 1 ) : ( 0 );
				
				return;
			} else
			if( keyAction == DOWN )
			{
				this.fieldFocus = ( this.fieldFocus == 0 ) ? ( 1 ) : ( 0 );
				
				return;
			} else
			if( keyAction == FIRE )
			{
				// FIRE edits the focused field through a text input opened with (6, 6).
				midlet.openTextInput( 6, 6 );
				
				return;
			}
		} else if( midlet.state == 899 )
		{
			if( this.state.isRightSoftKey( keyCode ) )
			{
				midlet.exitApp();
				return;
			}
		} else if( midlet.state == 7 )
		{
			keyAction = getGameAction( keyCode );
			
			// In the gallery, the left soft key, or FIRE while the menu is open, both open the
			// menu or act on its highlighted row. Nothing happens when the gallery is empty.
			if( this.state.isLeftSoftKey( keyCode ) || this.menuOpen && keyAction == FIRE )
			{
				if( this.state.gallery != null && this.state.gallery.size() > 0 )
				{
					if( this.menuOpen )
					{
						// Row 0 goes to the email form (state 6), row 1 to state 71, and any other
						// row toggles the analysis overlay.
						if( this.menuSelection == 0 )
						{
							midlet.changeState( 6 );
						} else
						if( this.menuSelection == 1 )
						{
							midlet.changeState( 71 );
						} else
						{
							this.showAnalysis = !this.showAnalysis;
							// Renames row 2 in the shared array, which menuItems also points to,
							// so the next opening shows the opposite action.
							this.state.scanMenuItems[ 2 ] = showAnalysis ? "Hide Analysis" : "Show Analysis";
						}
					} else
					{
						this.menuItems = this.state.scanMenuItems;
					}
					
					// The same toggle opens the menu on first press and closes it after a row has
					// been acted on.
					this.menuOpen = !this.menuOpen;
				}
				return;
			}
			
			if( this.state.isRightSoftKey( keyCode ) )
			{
				// Right closes an open menu first; only with the menu closed does it return to the
				// main menu.
				if( this.menuOpen )
				{
					this.menuOpen = false;
				} else
				{
					midlet.changeState( 3 );
				}
				return;
			}
			
			if( this.menuOpen )
			{
				// Menu rows wrap, e.g. UP from row 0 of three lands on row 2, and DOWN from row 2
				// lands on row 0.
				if( keyAction == UP )
		        {
		            this.menuSelection--;
		            
		            if( this.menuSelection < 0 )
		            {
		            	this.menuSelection = this.menuItems.length - 1;
		            }
		            return;
		        } else if( keyAction == DOWN )
		        {
		            this.menuSelection++;
		            
		            if( this.menuSelection > this.menuItems.length - 1 )
		            {
		            	this.menuSelection = 0;
		            }
			        return;
		        }
			} else
			if( this.state.gallery != null && this.state.gallery.size() > 1 && !this.menuOpen )
			{
				if( keyAction == LEFT )
				{
					// Wraps backwards: with 4 images, LEFT from index 0 gives (4) - 1 = 3. The
					// state is then re-entered through changeState(7).
					this.state.selectedIndex = ( ( this.state.selectedIndex == 0 ) ? ( this.state.gallery.size() ) : ( this.state.selectedIndex ) ) - 1;
					
					midlet.changeState( 7 );
					
					return;
				} else
					if( keyAction == RIGHT )
					{
						// Wraps forwards: with 4 images, RIGHT from index 3 gives 0.
						this.state.selectedIndex = ( ( this.state.selectedIndex == this.state.gallery.size() - 1 ) ? ( 0 ) : ( this.state.selectedIndex + 1 ) );
						
						midlet.changeState( 7 );
						
						return;
					}
			}
		} else if( midlet.state == 3 )
	    {
	    	// Main menu: right exits at once. The left soft key is turned into FIRE so both keys
	    	// activate the highlighted row.
	    	if( this.state.isRightSoftKey( keyCode ) )
	    	{
	            midlet.exitApp();
	            return;
	    	}
	    	
	    	keyAction = getGameAction( keyCode );
	    	
			if( this.state.isLeftSoftKey( keyCode ) )
			{
				keyAction = FIRE;
			}
			
	        String[] items = this.state.mainMenuItems;
	        
	        if( keyAction == UP )
	        {
	            selectedIndex--;
	            
	            if( selectedIndex < 0 )
	            {
	            	selectedIndex = items.length - 1;
	            }
	            return;
	        } else if( keyAction == DOWN )
	        {
	            selectedIndex++;
	            
	            if( selectedIndex > items.length - 1 )
	            {
	            	selectedIndex = 0;
	            }
		        return;
	        } else if( keyAction == FIRE )
	        {
	            // Rows map to states: 0 to 5, 1 to 7, 2 to 44, 3 to 8 and 4 to 9. Any later row
	            // goes to 659 when GmgSettings.gmgEnabled is set, and otherwise exits.
	            if( selectedIndex == 0 )
	            {
	            	midlet.changeState( 5 );
	            	return;
	            } else if( selectedIndex == 1 )
	            {
	            	midlet.changeState( 7 );
	            	return;
	            } else if( selectedIndex == 2 )
	            {
	            	midlet.changeState( 44 );
	            	return;
	            } else if( selectedIndex == 3 )
	            {
	            	midlet.changeState( 8 );
	            	return;
	            } else if( selectedIndex == 4 )
	            {
	            	midlet.changeState( 9 );
	            	return;
	            } else
	            {
	            	if( GmgSettings.gmgEnabled )
		            {
	            		midlet.changeState( 659 );
	            		
	            		return;
		            } else
		            {
		            	midlet.exitApp();
		            }
	            }
	        }
	    }
	}
	
	public final void keyReleased( int keyCode )
	{
		// Any key release zeroes the scroll step, whichever key it was.
		this.scrollDelta = 0;
	};

	/**
	 * Clears the message, puts the scan band back at the top moving down, and records the start
	 * time. run() ends the analysis once more than 5000 ms have passed.
	 */
	private void startAnalysis()
	{
		this.message = "";
		this.scanOffset = 0;
		this.scanSpeed = 5;
		
		this.analysisStart = System.currentTimeMillis();
		
	    this.analyzing = true;
	};

	private void generateAnalysis()
	{
		// Combines two nextRandom(10) results as tens and units, e.g. 4 and 7 give index 47, which
		// readResult turns into the result text.
		int resultIndex = ScanController.nextRandom( 10 ) * 10 + ScanController.nextRandom( 10 );
		
		ScanController.resultText = this.state.readResult( resultIndex );
	    
	    // Clearing the flag switches paint in state 51 from the scan animation to the result view.
	    this.analyzing = false;
	};	

    private void startAnimation()
    {
        // Keeps a single animation thread; a second showNotify while one is running does nothing.
        if( this.animThread == null )
        {
        	this.animThread = new Thread(this);
        	this.animThread.start();
        }
    }

    private void stopAnimation()
    {
    	// Dropping the reference makes run()'s loop condition fail at its next check, so the
    	// thread ends after at most one more tick. A later startAnimation creates a new thread.
    	this.animThread = null;
    }
    
    public final void run()
	{
    	try
    	{
    		final Thread currentThread = Thread.currentThread();
    		
    		// The loop runs only while this thread is still the one stored in animThread, which is
    		// how stopAnimation ends it without interrupting it.
    		while( this.animThread == currentThread )
    		{ 
    			try
    			{
    				this.bobIndex = ( this.bobIndex + 1 ) % this.bobOffsets.length; // paint never sees it past the end
    				
    				// Clamps the scroll and zeroes the step at either end. For example, with 12
    				// lines and 7 visible, holding DOWN stops at offset 5.
    				this.scrollOffset += this.scrollDelta;
    	            if( this.scrollOffset < 0 )
    	            {
    	            	this.scrollOffset = 0;
    	                this.scrollDelta = 0;
    	            } else if( this.scrollOffset > this.totalLines - this.visibleLines )
    	            {
    	            	this.scrollOffset = Math.max( 0, this.totalLines - this.visibleLines ); // a text shorter than the screen stays at its top
    	                this.scrollDelta = 0;
    	            }
    				
    				// The analysis completes only while the canvas is in state 51 with a scan
    				// running and the 5000 ms have passed.
    				if( midlet.state == 51 && this.analyzing )
    				{
    					if( System.currentTimeMillis() - this.analysisStart > 5000 )
    			    	{
    			    		this.generateAnalysis();
    			    	}
    				}
    				
    				this.repaint();
    				
    				// serviceRepaints waits for paint to finish, so each tick produces one paint
    				// and the scan band moves one step per tick.
    				this.serviceRepaints();
    				// 1000 / 50 = 20 fps
    				try
    				{
    					Thread.sleep( 50 );
    				}
    				catch( Exception e )
    				{
    					// An interrupted sleep is printed and the loop goes on.
    					e.printStackTrace();
    				}
    			}catch( Exception e )
    			{
    				// Any exception in a tick is printed and the loop continues with the next
    				// tick.
    				e.printStackTrace();
    			}
    		}
    	}catch( Exception e )
    	{
    		e.printStackTrace();
    	}
		};

    public final void showNotify()
    {
        // The animation runs only while the canvas is shown.
        startAnimation();
    }

    public final void hideNotify()
    {
        // Hiding the canvas stops the animation thread.
        stopAnimation();
    }
}
