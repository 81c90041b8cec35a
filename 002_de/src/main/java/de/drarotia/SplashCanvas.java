/*
 * Shows either the loading screen or the intro screen, chosen in paint and keyPressed by whether
 * this instance is main.loadingScreen. The loading screen centres the image with an Exit label and
 * reacts only to the right soft key, which exits. The intro draws a title line, the bobbing image
 * and a "Press any key!" prompt, and any key or tap reports to main.canvasEventTriggered. A thread
 * started by showNotify repaints every 50 ms and steps frameIndex for the bob, and hideNotify ends
 * it.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A splash/intro canvas.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    public Image image=null;

    private Main main=null; private GameConfig res;
    private int[] bobOffsets = {0,1,2,3,2,1,0,-1,-2,-3,-2,-1};
    private int frameIndex=0;
    public Thread thread = null;
    

    /**
     * takes over the screen size and loads the splash image
     */
    public SplashCanvas(Main midlet, String imageOfLoadingScreen, boolean isResourceTooLarge) {
        setFullScreenMode(true);
        
        this.main=midlet;
        this.res=main.res;
        
        // Copies the canvas size into the shared GameConfig; paint only raises these values later.
        res.screenWidth = getWidth();
        res.screenHeight = getHeight();
        
        // A failed load is traced and leaves image null, so paint draws no image and, on the
        // intro, no title or prompt.
        try {
            image = Image.createImage(imageOfLoadingScreen);
        } catch (Exception ex) {
            this.main.trace ("image loading failed for "+imageOfLoadingScreen);
        }
    }
    
    protected final void sizeChanged (int width, int height) {
        main.trace (width+" / "+height);
    }
    
    /**
     * remove the intro/splash image and free its memory
     */
    public final void releaseImage () {
        // Dropping the reference before System.gc lets the image memory be reclaimed; paint then
        // skips the image and the intro texts.
        image = null;
        System.gc();
    }

    /**
     * default paint method
     */
    public final void paint (Graphics g) {
       if (getWidth() > res.screenWidth) res.screenWidth = getWidth();
       if (getHeight() > res.screenHeight) res.screenHeight = getHeight();
 
       if (main.layout != null) main.layout.drawBackground (g, res.screenWidth, res.screenHeight);

       if (this == main.loadingScreen) {     
           
           // center image
           if (image != null) {
               int cx=res.screenWidth/2-image.getWidth()/2;
               int cy=res.screenHeight/2-image.getHeight()/2;
               g.drawImage (image, cx, cy, Graphics.TOP|Graphics.LEFT);
           }
           
           if (main.layout != null) {
               main.layout.drawMesh (g, res.screenWidth, res.screenHeight);
           }
           
           // print soft labels last
           if (res != null) {
               res.drawRightAligned (g, "Exit");
           }
           
       } else {
           // x/y for all elements
           int cx=0;
           int cy=0;

           // title line
           if (image != null) {
               String title = "publisher.example presents";
               cx=res.screenWidth/2 - main.res.smallFont.stringWidth (title)/2;
               // The title sits two large-font lines above the top of the centred image.
               cy=res.screenHeight/2 - image.getHeight()/2 - 2*res.largeFont.getLineHeight();
               main.res.smallFont.drawString(g, title, cx, cy);
           }
           
           // press any key
           if (image != null) {
               cx=res.screenWidth/2-image.getWidth()/2;
               cy=res.screenHeight/2-(image.getHeight()+main.res.smallFont.getLineHeight())/2;
               g.drawImage (image, cx, cy+bobOffsets[frameIndex]/2, Graphics.TOP|Graphics.LEFT);
               String title = "Press any key!";
               cx=res.screenWidth/2 - main.res.smallFont.stringWidth(title)/2;
               cy += image.getHeight() + main.res.smallFont.getLineHeight();
               main.res.smallFont.drawString(g, title, cx, cy);
           }
       }
    }
    
    
    /**
     * pointer actions, if allowed on device
     */
    protected final void pointerPressed (int x, int y)
    {   
        if (x > 0 && x < res.screenWidth/3 && y > res.screenHeight-main.layout.meshOffset && y < res.screenHeight) {
            keyPressed(res.leftSoftKey);
            return;
           }
           else if (x > res.screenWidth-res.screenWidth/3 && x < res.screenWidth && y > res.screenHeight-main.layout.meshOffset && y < res.screenHeight) {
               keyPressed(res.rightSoftKey);
               return;
           }

        // Any other tap acts as key 5: on the loading screen it does nothing, and on the intro it
        // advances.
        keyPressed(Canvas.KEY_NUM5);
    }

    /**
     * button actions
     */
    public final void keyPressed (int k) {
        if (this == main.loadingScreen) {
            if (main.res.isRightSoftKey(k)) {
                main.exitApplication();
            }
        } else {
            main.canvasEventTriggered(this);
        }
    }
    
    
    
    //
    // thread control - deliver constant loading screen during loading
    //
    
    public final void startThread () {
        if (thread==null) {
            thread=new Thread(this); thread.start();
        }
    }
    
    //heart and source of every run() method
    public final void run() {
      try {
      Thread thisThread = Thread.currentThread();

       while (thread == thisThread){
        try
        {
          frameIndex = (frameIndex + 1) % bobOffsets.length; // paint never sees it past the end
             
          repaint();
          serviceRepaints();
           
          try { Thread.sleep(50); }catch(Exception e){}  
        }catch(Exception ex){  }
      }
      }catch(Exception e){}
    }

    //ondemand methods
    public final void showNotify() { startThread(); }
    /**
     * Clearing thread ends run after its current pass; showNotify starts a new one.
     */
    public final void hideNotify() { thread = null;}
    public final String getKeyName(int k){return super.getKeyName(k);}
}
