/*
 * Paints a canvas background: a solid green fill, then top and bottom tile strips, then narrow
 * clipped windows of one decoration image near the corners and top centre, then a rounded bar. The
 * constructor sizes barHeight from the config's large font and sets textWidth. The three image
 * fields start null and must be assigned before paintBackground draws more than the fill.
 */
package de.drarotia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundRenderer {
	public GameConfig game = null;

	public Image decorImage = null;
	public Image topTile = null;
	public Image bottomTile = null;

	public int barHeight = 20;
	public int textWidth = 130;
	public int margin = 10;
	public int lineGap = 3;

	/**
	 * barHeight is the large font's line height plus 6, e.g. 14 gives 20; textWidth divides before
	 * doubling, so 176 gives 58 then 116, not 117.
	 */
	public BackgroundRenderer(GameConfig _game, int canvasWidth) {
		game = _game;

		// Farbpalette (unbenutzt):
		final int[] grass = new int[] { 0x00, 0x00, 0x00 };
		final int[] light_grass = new int[] { 0x00, 0x00, 0x00 };
		final int[] handy = new int[] { 0x00, 0x00, 0x00 };
		final int[] handy_light = new int[] { 0x00, 0x00, 0x00 };
		final int[] white = new int[] { 0xff, 0xff, 0xff }; // Weiß
		final int[] black = new int[] { 0x00, 0x00, 0x00 }; // Schwarz

		final int[] grey = new int[] { 0xdd, 0xdd, 0xdd };
		final int[] red = new int[] { 0xcf, 0x45, 0x60 };
		final int[] brown = new int[] { 0x44, 0x44, 0x44 };
		final int[] brown2 = new int[] { 0x58, 0x58, 0x58 };
		final int[] red_dark = new int[] { 0x87, 0x1f, 0x33 };
		final int[] red_light = new int[] { 0xff, 0xff, 0xff };
		final int[] red_dark2 = new int[] { 0x60, 0x06, 0x18 };
		final int[] red_light2 = new int[] { 0x55, 0x55, 0x55 };
		final int[] toothpaste = new int[] { 0xff, 0xff, 0xff }; // Weiß


		// Titelbar hoch setzen:
		barHeight = game.largeFont.getLineHeight() + 6;

		// Text Breite auf 2/3 des Screens setzen:
		textWidth = (canvasWidth / 3) << 1;
		System.out.println("textWidth: "+textWidth);
	}

	public final void paintBackground(Graphics g, int screenWidth, int screenHeight) {
		// Hintergrund Farbe:
		g.setColor(0x8BB900);
		// Filled first so every later draw overlays it.
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Both tiles are needed; the loop steps by topTile's width for both strips, and the last
		// tile may run past the right edge.
		if (topTile != null && bottomTile != null) {
			// Ränder malen:
			for (int index = 0; index < screenWidth; index += topTile.getWidth()) {
				g.drawImage(
					topTile,
					index,
					0,
					Graphics.TOP | Graphics.LEFT
				);
				g.drawImage(
					bottomTile,
					index,
					screenHeight - bottomTile.getHeight(),
					Graphics.TOP | Graphics.LEFT
				);
			}

			// Items malen:
			if (decorImage != null) {
				// Each clip shows a narrow window of decorImage, and the image's x offset picks
				// which columns appear; here columns 0 to 29.
				g.setClip(
					0,
					0,
					30,
					decorImage.getHeight()
				);
				g.drawImage(
					decorImage,
					0,
					0,
					Graphics.TOP | Graphics.LEFT
				);

				g.setClip(
					screenWidth/2 - 20,
					0,
					40,
					decorImage.getHeight()
				);
				// The image starts 30 left of the 40-wide clip, so columns 30 to 69 show.
				g.drawImage(
					decorImage,
					screenWidth/2 - 20 - 30,
					0,
					Graphics.TOP | Graphics.LEFT
				);

				g.setClip(
					screenWidth - 30,
					0,
					30,
					decorImage.getHeight()
				);
				// Image at screenWidth-100 under a clip at screenWidth-30 shows columns 70 to 99.
				g.drawImage(
					decorImage,
					screenWidth - 100,
					0,
					Graphics.TOP | Graphics.LEFT
				);

				g.setClip(
					0,
					screenHeight - decorImage.getHeight(),
					30,
					decorImage.getHeight()
				);
				// Image at -100 under a clip starting at 0 shows columns 100 to 129.
				g.drawImage(
					decorImage,
					-100,
					screenHeight - decorImage.getHeight(),
					Graphics.TOP | Graphics.LEFT
				);

				g.setClip(
					screenWidth - 30,
					screenHeight - decorImage.getHeight(),
					30,
					decorImage.getHeight()
				);
				// Offset 160 against the clip's 30 shows columns 130 to 159.
				g.drawImage(
					decorImage,
					screenWidth - 160,
					screenHeight - decorImage.getHeight(),
					Graphics.TOP | Graphics.LEFT
				);

				// Resets the clip so the bar below is drawn in full.
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			// Leiste:
			g.setColor(0xFBBD50);
			// Inset 4 pixels on each side, 30 high, with 8-pixel rounded corners.
			g.fillRoundRect(
				0 + 4,
				4,
				screenWidth - 8,
				30,
				8,
				8
			);
		}
	}
}
