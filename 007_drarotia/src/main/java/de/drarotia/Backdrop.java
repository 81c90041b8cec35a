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
        int[] defRgb0 = { 0, 0, 0 };
        int[] defRgb1 = { 0, 0, 0 };
        int[] defRgb2 = { 0, 0, 0 };
        int[] defRgb3 = { 0, 0, 0 };
        int[] defRgb4 = { 255, 255, 255 };
        int[] defRgb5 = { 0, 0, 0 };
        int[] defRgb6 = { 221, 221, 221 };
        int[] defRgb8 = { 207, 69, 96 };
        int[] defRgb9 = { 68, 68, 68 };
        int[] defRgb10 = { 88, 88, 88 };
        int[] defRgb11 = { 135, 31, 51 };
        int[] defRgb12 = { 255, 255, 255 };
        int[] defRgb13 = { 96, 6, 24 };
        int[] defRgb14 = { 85, 85, 85 };
        int[] defRgb15 = { 255, 255, 255 };
        cornerImage = null;
        topEdgeImage = null;
        bottomEdgeImage = null;
        tileImage = null;
        rowHeight = 20;
        textWidth = 130;
        marginX = 10;
        lineSpacing = 3;

        owner = context;
        rowHeight = owner.menuFont.lineHeight() + 6;
        textWidth = screenWidth / 3 << 1;
        System.out.println((new StringBuffer()).append("textWidth: ").append(textWidth).toString());
    }

    public final void drawBackdrop(Graphics g, int i, int j) {
        g.setColor(14588434);

        g.fillRect(0, 0, i, j);

        if (tileImage != null) {
            for (int l = 0; l < owner.screenHeight; l += tileImage.getHeight()) {
                for (int i1 = 0; i1 < owner.screenWidth; i1 += tileImage.getWidth()) {
                    g.drawImage(tileImage, i1, l, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if (topEdgeImage != null && bottomEdgeImage != null) {
            for (int k = 0; k < i; k += topEdgeImage.getWidth()) {
                g.drawImage(topEdgeImage, k, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bottomEdgeImage, k, j - bottomEdgeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            if (cornerImage != null) {
                g.setClip(0, 0, 30, cornerImage.getHeight());
                g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(i / 2 - 20, 0, 40, cornerImage.getHeight());
                g.drawImage(cornerImage, i / 2 - 50, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(i - 30, 0, 30, cornerImage.getHeight());
                g.drawImage(cornerImage, i - 100, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, j - cornerImage.getHeight(), 30, cornerImage.getHeight());
                g.drawImage(cornerImage, -100, j - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(i / 2 - 20, j - cornerImage.getHeight(), 40, cornerImage.getHeight());
                g.drawImage(cornerImage, i / 2 - 150, j - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(i - 30, j - cornerImage.getHeight(), 30, cornerImage.getHeight());
                g.drawImage(cornerImage, i - 200, j - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, i, j);
            }

            g.setColor(7014912);
            g.fillRoundRect(4, 4, i - 8, 30, 8, 8);
        }
    }
}
