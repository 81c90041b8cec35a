/*
 * Paints the shared background and holds layout sizes the menu screen reads, such as the soft-key
 * bar height. drawBackdrop fills a solid color and tiles an optional image. Only when both edge
 * strips are loaded does it add top and bottom edges, six corner slices and a rounded title band.
 * The constructor needs the owner's menu font to be ready.
 */
package de.drarotia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Backdrop {
    public GameContext owner = null;

    public Image cornerImage;
    public Image topEdgeImage;
    public Image bottomEdgeImage;
    public Image tileImage;
    public int rowHeight;
    public int textWidth;
    public int marginX;
    public int lineSpacing;

    public Backdrop(GameContext context, int screenWidth) {
        cornerImage = null;
        topEdgeImage = null;
        bottomEdgeImage = null;
        tileImage = null;
        rowHeight = 20;
        textWidth = 130;
        marginX = 10;
        lineSpacing = 3;

        owner = context;
        // One menu font line plus 6 pixels; MenuCanvas uses it as the height of the soft-key touch
        // area.
        rowHeight = owner.menuFont.lineHeight() + 6;
        // Division binds tighter than the shift: a width of 176 gives 58, then 116.
        textWidth = screenWidth / 3 << 1;
        System.out.println((new StringBuffer()).append("textWidth: ").append(textWidth).toString());
    }

    public final void drawBackdrop(Graphics g, int width, int height) {
        g.setColor(14588434);

        g.fillRect(0, 0, width, height);

        if (tileImage != null) {
            // Tiles cover the owner's stored screen size, not the width and height passed in.
            for (int y = 0; y < owner.screenHeight; y += tileImage.getHeight()) {
                for (int x = 0; x < owner.screenWidth; x += tileImage.getWidth()) {
                    g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if (topEdgeImage != null && bottomEdgeImage != null) {
            for (int x = 0; x < width; x += topEdgeImage.getWidth()) {
                g.drawImage(topEdgeImage, x, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bottomEdgeImage, x, height - bottomEdgeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            if (cornerImage != null) {
                // Each clip shows a different slice of one image: the top row shows columns 0 to
                // 29, 30 to 69 and 70 to 99, and the bottom row shows 100 to 129, 130 to 169 and
                // 170 to 199.
                g.setClip(0, 0, 30, cornerImage.getHeight());
                g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(width / 2 - 20, 0, 40, cornerImage.getHeight());
                g.drawImage(cornerImage, width / 2 - 50, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(width - 30, 0, 30, cornerImage.getHeight());
                g.drawImage(cornerImage, width - 100, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, height - cornerImage.getHeight(), 30, cornerImage.getHeight());
                g.drawImage(cornerImage, -100, height - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(width / 2 - 20, height - cornerImage.getHeight(), 40, cornerImage.getHeight());
                g.drawImage(cornerImage, width / 2 - 150, height - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(width - 30, height - cornerImage.getHeight(), 30, cornerImage.getHeight());
                g.drawImage(cornerImage, width - 200, height - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                // Restores the full clip so later drawing is not confined to the last slice.
                g.setClip(0, 0, width, height);
            }

            g.setColor(7014912);
            g.fillRoundRect(4, 4, width - 8, 30, 8, 8);
        }
    }
}
