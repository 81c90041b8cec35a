/*
 * Shows a splash image with a key prompt, or, when this canvas is the midlet's waitingScreen, a
 * blinking loading label between the layout header and footer. showNotify starts a thread that
 * repaints about every 50 ms. hideNotify clears animThread, and the run loop stops after its
 * current pass because it only continues while animThread is the running thread. paint also
 * enlarges the screen size shared through appState, which TweetApp's drawing code reads.
 */
package unnamed;

import de.drarotia.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable{
  public Image image = null;
  public int loadingFrame = 0;
  public Main midlet = null;
  public Thread animThread = null;

  /**
   * If the image resource cannot be loaded, the exception is swallowed and image stays null, so
   * hasNoImage reports true and paint draws only the background.
   */
  public SplashCanvas(Main midlet, String filename, boolean fullscreen){
    setFullScreenMode(fullscreen);
    this.midlet = midlet;
    try {
      image = Image.createImage(filename);
    }
    catch (Exception e) {
    }
  }

  public boolean hasNoImage(){
    if(image == null){
      return true;
    }
    return false;
  }

  public void releaseImage(){
    image = null;
    System.gc();
  }

  public void paint(Graphics g){
    // When landscape is disallowed and the canvas is wider than tall, only this notice is painted.
    // The rest of paint, including the frame counter, is skipped until the handset is rotated
    // back.
    if((!AppConfig.allowLandscape) && (getWidth() > getHeight())){
      g.setColor(0x000000);
      g.fillRect(0,0,getWidth(), getHeight());
      g.setColor(0xffffff);
      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(f);
      String str = "Return handset to portrait mode to continue.";
      g.drawString(str, (getWidth() - f.stringWidth(str)) / 2, (getHeight() - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      return;
    }
    
    // The stored size only follows a taller canvas. For example, a first report of 240x300
    // followed by 240x320 stores 240x320, while a later shorter report leaves the old size.
    if(getHeight() > midlet.appState.screenHeight){
      midlet.appState.screenHeight = getHeight();
      midlet.appState.screenWidth = getWidth();
    }
    if (midlet.layout != null) {
        g.setColor(midlet.layout.backgroundColor[0],midlet.layout.backgroundColor[1],midlet.layout.backgroundColor[2]);
    }
    else {
        g.setColor(0xffffff);
    }
    g.fillRect(0,0,midlet.appState.screenWidth, midlet.appState.screenHeight);

    if (this == midlet.waitingScreen) {
      g.setClip(0,0,midlet.appState.screenWidth, midlet.appState.screenHeight);
      
      if(midlet.layout != null){
        midlet.layout.drawHeader(g,midlet.appState.screenWidth,midlet.appState.screenHeight);
        
        int yPos = midlet.appState.screenHeight/2-(midlet.appState.thinFont.getLineHeight()/2);
        String str = "Loading...";
        // the text blinks: shown only in the later frames of the cycle
        if(loadingFrame > 2){
          midlet.appState.thinFont.drawString(g,str, midlet.appState.screenWidth/2 - midlet.appState.thinFont.stringWidth(str)/2, yPos);
        }
        midlet.layout.drawFooter(g, midlet.appState.screenWidth, midlet.appState.screenHeight);
      }
      // Frames cycle through 0..5, so the label is drawn on frames 3, 4 and 5 and hidden on 0, 1
      // and 2, about 150 ms each way at the 50 ms interval.
      loadingFrame++;
      if (loadingFrame > 5) {
        loadingFrame = 0;
      }
    }
    else
    {
        g.setColor(midlet.layout.backgroundColor[0],midlet.layout.backgroundColor[1],midlet.layout.backgroundColor[2]);
        g.fillRect(0,0,midlet.appState.screenWidth, midlet.appState.screenHeight);
        
        if(image != null){
          int xPos = (midlet.appState.screenWidth / 2)-(image.getWidth() / 2);
          int yPos = (midlet.appState.screenHeight / 2)-(image.getHeight() / 2);
          g.drawImage(image, xPos, yPos, Graphics.TOP | Graphics.LEFT);
          yPos += image.getHeight()+3;
          
          String str = "Press any key.";
          midlet.appState.thinFont.drawString(g,str, (midlet.appState.screenWidth - midlet.appState.thinFont.stringWidth(str))/2, yPos);
        }
    }
  }
  
  public void pointerPressed(int x, int y) {
    this.keyPressed(Canvas.KEY_NUM5);
  }

  public void keyPressed(int key) {
    if (this == midlet.waitingScreen) {
      if ((midlet.stage == 48) || (midlet.stage == 49)) {
          if (midlet.appState.isRightSoftKey(key)) {
          midlet.setStage(4);
        }
      }
    }
    else {
        midlet.onSplashTapped(this);
    }
  }

  public void start(){
    if (animThread == null) {
      animThread = new Thread(this);
      animThread.start();
    }
  }

  public void stop(){
    animThread = null;
  }

  /**
   * serviceRepaints makes each frame finish painting before the sleep, and swallowed exceptions
   * keep a failed frame from ending the loop.
   */
  public void run() {
    try{
      Thread t = Thread.currentThread();
      while (animThread == t) {
          try {
            repaint();
            serviceRepaints();
            try {
              Thread.sleep(50);
            }
            catch (Exception e) {}
          }
          catch (Exception e) {}
      }
    }
    catch(Exception e){}
  }

  public void showNotify() {
    start();
  }

  public void hideNotify() {
    stop();
  }

}
