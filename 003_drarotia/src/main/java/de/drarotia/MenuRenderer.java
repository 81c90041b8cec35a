/*
 * Draws menu screens with MIDP graphics: a filled backdrop, a tiled background strip that slides
 * up into place, a centred title image, and a rounded panel listing menu options with the selected
 * one highlighted. The constructor sizes the layout from the controller's fonts and the screen
 * width, and loadImages later resets titleHeight and textWidth from the loaded images. bgOffset
 * keeps the slide-in state between drawBackground calls.
 */
package de.drarotia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the background, the title and the menu panels.
public final class MenuRenderer
{

	// the controller holding fonts and screen settings
	public ScanController controller = null;

	/**
	 * RGB triples, passed one component each to setColor.
	 */
	public int[] panelColor = new int[] {180, 62, 160};
	public int[] outerColor = new int[] {255, 255, 255};
	public int[] highlightColor = new int[] {248, 164, 234};

	// general background-movement
	private int bgOffset = 500;

	public Image backgroundImage = null;
	public Image titleImage = null;
	public Image panelImage = null;

	public int titleHeight = 35;
	public int offsetX = 0;

	// how much space to leave at the bottom before displaying the menu
	public int menuBottomMargin = 30;

	public int textWidth = 130;
	public int padding = 8;
	public int borderWidth = 2;

	public MenuRenderer(ScanController controller, int screenWidth)
	{
		// the fonts of the controller determine the menu layout
		this.controller = controller;
		// Leaves room for one line of the title font plus 6 pixels below the menu panel.
		this.menuBottomMargin = 6 + this.controller.titleFont.getCharHeight();

		// Integer division first, so a 240-pixel screen gives 2 * 80 = 160.
		this.textWidth = 2 * (screenWidth / 3);
		System.out.println("textWidth: " + this.textWidth);
	}

	public final void loadImages()
	{
		// Surprisingly this is just for the background...
		this.backgroundImage = this.controller.loadImage("/gameBG.png");
		this.titleImage = controller.loadImage("/title" + (controller.screenMode == 1 ? "_sml" : "") + ".png");
		this.panelImage = controller.loadImage("/panel" + (controller.screenMode == 1 ? "" : "_large") + ".png");

		if (this.titleImage != null)
		{
			this.titleHeight = this.titleImage.getHeight();
		}

		// Keeps two paddings of margin on each side, e.g. a 200-pixel panel gives 200 - 32 = 168.
		this.textWidth = this.panelImage.getWidth() - (4 * padding);
	}

	// This draws the whole background animation

	public final void drawBackground(Graphics g, int width, int height, boolean hideTitle)
	{
		g.setColor(0xbd5f9f);
		g.fillRect(0, 0, width, height);

		if (this.backgroundImage != null)
		{
			// realY uses the offset before it is halved, so the first frame draws 500 pixels low;
			// halving reaches 0 after nine calls.
			int realY = ((height / 2) - (this.backgroundImage.getHeight() / 2)) + this.bgOffset;

			if (this.bgOffset > 0)
			{
				this.bgOffset /= 2;
			}

			// While the strip is still below the screen, only the plain fill shows.
			if (realY < height)
			{
				g.setColor(0xff97ef);
				g.fillRect(0, realY, width, height);

				int i = 0;

				// Repeats the image side by side until the full width is covered.
				while (i < width)
				{
					g.drawImage(this.backgroundImage, i, realY, Graphics.LEFT | Graphics.TOP);
					i += this.backgroundImage.getWidth();
				}
			}
		}

		// now the title
		if (!hideTitle && this.titleImage != null)
		{
			g.drawImage(this.titleImage, (width / 2) - (titleImage.getWidth() / 2), 3, Graphics.LEFT | Graphics.TOP);
		}
	}

	// This renders the menu options of a specified array ...
	public final void drawMenu(Graphics g, int screenWidth, int screenHeight, String[] menuOptions, int selectedOption)
	{
		if (menuOptions != null && menuOptions.length >= 1)
		{
			// Each row takes its character height plus 3, plus padding above and below; 3 options
			// at height 10 give 39 + 16 = 55.
			int panelHeight = (menuOptions.length * (controller.menuFont.getCharHeight() + 3)) + (this.padding * 2);
			int panelWidth = (screenWidth / 5) * 4;

			// Anchors the panel's bottom edge just above the bottom margin.
			int panelY = screenHeight - menuBottomMargin - panelHeight - 3;

			// border
			g.setColor(this.outerColor[0], this.outerColor[1], this.outerColor[2]);
			// Painted first and one pixel larger, so the panel drawn over it leaves only a thin
			// white edge.
			g.fillRoundRect(2, panelY - 1, panelWidth + 3, panelHeight + 3, 8, 8);

			// panel
			g.setColor(this.panelColor[0], this.panelColor[1], this.panelColor[2]);
			g.fillRoundRect(3, panelY, panelWidth + 1, panelHeight + 1, 8, 8);

			int textY = panelY + this.padding;

			for (int i = 0; i < menuOptions.length; i++)
			{

				// An out-of-range selectedOption, such as -1, leaves every row unhighlighted.
				if (i == selectedOption)
				{
					g.setColor(this.highlightColor[0], this.highlightColor[1], this.highlightColor[2]);
					g.fillRect(3 + padding, textY - 1, panelWidth - (padding * 2), controller.menuFont.getCharHeight() + 2);

					controller.menuFont.drawString(g, menuOptions[i], 3 + (this.padding * 2), textY);
				}
				else
				{
					controller.menuFont.drawString(g, menuOptions[i], 3 + (this.padding * 2), textY);
				}

				textY += 4 + controller.menuFont.getCharHeight();
			}
		}
	}

}
