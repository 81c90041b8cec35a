package de.drarotia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// holds the layout settings and draws the background and footer
public final class BackgroundRenderer {
	public GameConfig config = null;
	public Image tileImage = null;
	public Image headerImage = null;
	public Image footerImage = null;
	public int barHeight = 20;
	public int textWidth = 130;
	public int padding = 10;
	public int spacing = 3;

	/**
	 * Create a new background object
	 * 
	 * @param config
	 */
	public BackgroundRenderer(GameConfig config, int screenWidth) {
		
		int[] light = {  0 ,  0 ,  0};
		int[] medium = {  0 ,  0 ,  0 };
		int[] dark = {  0 ,  0 ,  0 };
		int[] text = {  0 ,  0 ,  0 };
		int[] softkeysLight = { 255 , 255 , 255};
		int[] softkeysMedium = {  0 ,  0 ,  0 };
		int[] borderLight = {  221 , 221 , 221};
		int[] borderMedium = {  207 ,  69 ,  96 };
		int[] borderDark = {  68 ,  68 ,  68 };
		int[] borderText = {  88 ,  88 ,  88 };
		int[] topLight = {  135 ,  31 ,  51 };
		int[] topText = {  255 , 255 , 255 };
		int[] bottomLight = {  96 ,  6 ,  24};
		int[] bottomText = { 85 , 85 ,85 };
		int[] selected = {  255 , 255 , 255};
		
	    this.config = config;
	    
	    barHeight = config.largeFont.getLineHeight() + 6;
	    
	    textWidth = (screenWidth/3)<<1;
	    
System.out.println("textWidth: " + textWidth);
	}
	
	/**
	 * Draw the background image.
	 * 
	 * @param g
	 * @param screenWidth
	 * @param screenHeight
	 */
	public final void drawBackground(Graphics g, int screenWidth, int screenHeight) {
		
		// paint the background black
		g.setColor( 0 );
	    g.fillRect( 0, 0, screenWidth, screenHeight );
	    
	    if(this.tileImage != null) {
	    	
	    	// draw the background tiled image
	    	for (int y=0; y<screenHeight; y+=this.tileImage.getHeight()) {
		    	for (int x=0; x<screenWidth; x+=this.tileImage.getWidth()) {
		    		g.drawImage(this.tileImage, x, y, Graphics.TOP|Graphics.LEFT);
		    	}
	    	}
	    } 
	}
	
	/**
	 * Draw the menu footer.
	 * 
	 * @param g
	 * @param screenWidth
	 * @param screenHeight
	 */
	public final void drawFooter(Graphics g, int screenWidth, int screenHeight) {
		
	    if(this.footerImage != null) {
	    	
	    	// draw the footer tiled image
	    	for (int x=0; x<screenWidth; x+=this.footerImage.getWidth()) {
		    	for (int y=config.screenHeight-barHeight; y<screenHeight; y+=this.footerImage.getHeight()) {
		    		g.drawImage(this.footerImage, x, y, Graphics.TOP|Graphics.LEFT);
		    	}
	    	}
	    } 
	}
}
