package de.drarotia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class, der den Hintergrund vom StartMenu rendert
 *
 */
public final class MenuBackground {

	private GameConfig game = null;
	private Image background; // Bild fuer den Hintergrund
	private Image meshImage; // Bild fuer das Mesh

	public Image titleImage; // Bild fuer den Titel, kleine Displays bekommen keins

	private int[] clearColor = new int[] { 128, 0, 128 };
	private int scrollX = 0, scrollY = 0; // Scroll Variablen

	public int meshOffset = 20;
	public int textWidth = 130;
	public int gap = 10;
	public int step = 3;

	public MenuBackground(GameConfig game, int screenWidth) {
		meshOffset = game.largeFont.getLineHeight() + 6;
		textWidth = (screenWidth / 3) << 1;
		System.out.println("textWidth: " + textWidth);
		this.game = game;
	}

	/**
	 * Ladet alle Bilder
	 */
	public final void load() {
		background = GameConfig.loadImage("/bg.png");
		if (game.screenHeight > 220) {
			titleImage = GameConfig.loadImage("/title.png");
		}
		meshImage = GameConfig.loadImage("/mesh.png");
	}

	/**
	 * Rendert den Hintergrund mit den Farben + dem Bild
	 *
	 * @param g - Der Graphics Context, worauf gezeichnet wird
	 * @param clipWidth - Breite der aktuellen Clipping Area
	 * @param clipHeight - Hoehe ...
	 */
	public final void drawBackground(Graphics g, int clipWidth, int clipHeight) {
		g.setColor(clearColor[0], clearColor[1], clearColor[2]);
		g.fillRect(0, 0, clipWidth, clipHeight);

		// bg.png
		if (background != null) {
			// Y
			for (int y = scrollY; y < game.screenHeight; y += background.getHeight()) {
				// X
				for (int x = scrollX; x < game.screenWidth; x += background.getWidth()) {
					g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}

		}

		// Diagonal scrollen
		scrollX--;
		scrollY--;
		if (scrollX <= -60) {
			scrollX = 0;
		}
		if (scrollY <= -60) {
			scrollY = 0;
		}

	}

	/**
	 * Rendert das Mesh
	 *
	 * @param g - Der Graphics Context, worauf gezeichnet wird
	 * @param clipWidth - Breite der aktuellen Clipping Area
	 * @param clipHeight - Hoehe ...
	 */
	public final void drawMesh(Graphics g, int clipWidth, int clipHeight) {
		// mesh.png
		if (meshImage != null) {
			for (int x = 0; x < clipWidth; x += meshImage.getWidth()) {
				for (int y = game.screenHeight - meshOffset; y < clipHeight; y += meshImage.getHeight()) {
					g.drawImage(meshImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

}
