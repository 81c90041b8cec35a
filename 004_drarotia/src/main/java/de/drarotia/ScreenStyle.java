package de.drarotia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hält Maße und Bilder für das Aussehen der Bildschirme und zeichnet den Hintergrund.
 */
public final class ScreenStyle {

    public GameConfig config = null;


    public Image background = null;
    public Image logo = null;

	public int rowHeight = 20;

	public int textWidth = 130;

	public int padding = 10;

	public int lineSpacing = 3;

	/**
	 * @param cfg Konfiguration mit den Schriften
	 * @param screenWidth Bildschirmbreite
	 */
	public ScreenStyle(GameConfig cfg, int screenWidth) {
		//Speichere Referenzen zu GameConfig
		config = cfg;

		//Zeilenhöhe aus der großen Schrift, Textbreite aus der Bildschirmbreite
		rowHeight = cfg.largeFont.getLineHeight() + 6;
		// Shift binds weaker than division, so this is (screenWidth/3)*2; a width of 240 gives
		// 160.
		textWidth = screenWidth/3<<1;
		System.out.println("textWidth: " + textWidth);
	}

	public final void drawBackground(Graphics graphics, int screenWidth, int screenHeight){
		// The base colour shows wherever no background image is set or the tiles are transparent.
		graphics.setColor(0xde9a12);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		//Fülle den Hintergrund mit einem Muster aus
		if(background != null) {
			// Tiles the image from the top left; the last row and column may be cut off at the
			// edges.
			for(int y = 0; y < config.screenHeight; y += background.getHeight()) {
				for(int x = 0; x < config.screenWidth; x += background.getWidth()) {
					graphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

}
