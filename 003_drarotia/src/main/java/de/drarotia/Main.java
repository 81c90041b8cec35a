/*
 * Runs the application as a numbered state machine. Each changeState call stores a state, shows
 * the animated loading canvas and starts a new thread on run(). That thread waits until the
 * loading canvas is current, builds the screen for the state and stops the animation. The
 * constructor starts the first pass with state 0, which creates the sound manager, gallery canvas,
 * renderer and splash canvas and loads the saved settings. Camera results arrive through
 * onImageCaptured and text box commands through commandAction, and both move on by calling
 * changeState. The fields here are shared by those callbacks and the worker threads.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import de.drarotia.lovescanner.CameraCanvas;
import de.drarotia.lovescanner.ImageUploader;

/**
 * This is the application's primary MIDlet class, use it as a central controller.
 *
 */
public class Main extends MIDlet implements Runnable, CommandListener
{
    /**
     * Null until the state 0 pass of run() creates it.
     */
    public SoundManager soundManager;
    /**
     * Numeric state that run() dispatches on. Some states show no screen of their own and chain
     * straight on: 43 goes to 3, 52 goes to 58 or 7, and 71 goes to 7.
     */
    public int state = 0;
    /**
     * Replaced by the result of game.loadState() during start-up and kept as true if that throws.
     * It chooses state 2 or 3 after the splash, and an exit or cancel command in the name box.
     */
    public boolean useAltCommands = true;
    public MenuRenderer gameRenderer = null;
    public ScanController game = null;
    public SplashCanvas splashCanvas = null;
    public SplashCanvas loadingCanvas = null;
    /**
     * A single GalleryCanvas is reused by most states, which reset it before each use.
     */
    public GalleryCanvas messageScreen = null;
    /**
     * Set in states 41 and 5 and nulled by cleanupState after its preview is stopped, so each
     * camera state works with a new canvas.
     */
    public CameraCanvas scannerScreen = null;
    public TextBox textBox;
    /**
     * The value 44 makes state 654 ask for the user's name; any other value asks for the
     * recipient's email or the personal message.
     */
    public int textBoxMode = 0;
    /**
     * Text shown by state 899, usually set through showMessage.
     */
    public String messageText = "";


    public Main()
    {
        String[][] resources = new String[][] { { "/snd/camera.mp3", "audio/mpeg" },
                { "/snd/game.mid", "audio/midi" },
                { "/snd/loser.mp3", "audio/mpeg" },
                { "/snd/winner.mp3", "audio/mpeg" },
                { "/snd/enemy_hit.mp3", "audio/mpeg" },
                { "/snd/player_hit.mp3", "audio/mpeg" } };
        // The controller must exist before any SplashCanvas is built, because that constructor
        // reads main.game and writes the screen size into it.
        this.game = new ScanController(this);
        this.game.display = Display.getDisplay(this);
        GmgSettings.loadFromAppProperties(this);
        // When the settings enable it, the label of the last main-menu entry is replaced by the
        // configured label.
        if (GmgSettings.gmgEnabled)
        {
            this.game.mainMenuItems[this.game.mainMenuItems.length - 1] = GmgSettings.gmgLabel;
        }
        // The loading canvas is shown first and the rest of the start-up runs on the thread
        // started below, so the constructor returns quickly.
        this.loadingCanvas = new SplashCanvas(this, "/loading.png", true);
        this.game.display.setCurrent(this.loadingCanvas);
        this.loadingCanvas.startAnimation();
        this.state = 0;
        Thread th = new Thread(this);
        th.start();
    }




    /**
     * Waits for the loading canvas to be shown, then sets up the screen of the current state.
     */
    public void run()
    {
        try
        {
            // Display.setCurrent may take effect later. Polling every 10 ms until the loading
            // canvas is really current keeps that pending switch from overriding the screen this
            // pass sets.
            while (this.game.display.getCurrent() != this.loadingCanvas)
            {
                try
                {
                    Thread.sleep(10L);
                }
                catch (Exception ignored){}
            }

            if (this.state == 0)
            {
                try
                {
                    this.soundManager = new SoundManager();
                    this.soundManager.setVolumeEnabled(true);
                    this.soundManager.setVolume(100);

                    this.messageScreen = new GalleryCanvas(this, this.game);

                    int screenWidth = this.loadingCanvas.getWidth();
                    int screenHeight = this.loadingCanvas.getHeight();

                    // Widths up to 176 pixels select mode 1 and wider screens mode 2; for example,
                    // 176 gives 1 and 240 gives 2.
                    this.game.screenMode = ((screenWidth <= 176) ? 1 : 2);

                    this.game.initPlatform(this.loadingCanvas);
                    this.game.loadAssets();

                    try
                    {
                        Class.forName("javax.microedition.media.control.VideoControl");
                        System.getProperty("video.snapshot.encodings");
                    }
                    catch (Exception ignored) {}

                    this.gameRenderer = new MenuRenderer(this.game, screenWidth);
                    this.gameRenderer.loadImages();

                    this.splashCanvas = new SplashCanvas(this, "/splash.png", true);
					
					try{
						// The boolean from loadState drives later choices. On an exception the
						// trace is printed and the default true stays.
						this.useAltCommands = this.game.loadState();
					}
					catch(Exception e){
						e.printStackTrace();
					}
							
					// The splash canvas stays current until a key press reaches onSplashDismissed.
					// The return skips the trailing catch and ends this thread.
					game.display.setCurrent(splashCanvas);

					this.loadingCanvas.stopAnimation();

                    return;
                }
                catch (Exception e)
                {
                    // If set-up fails, the loading canvas stays current with its animation
                    // running; its right soft key still exits the application.
                    e.printStackTrace();
                }
            }
            else if (this.state == 1)
            {
                // Each screen-building state first releases the splash image and camera and clears
                // the result text, as cleanupState decides.
                cleanupState();
                this.messageScreen.reset();
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 2)
            {
                cleanupState();
                this.messageScreen.reset();
                this.game.display.setCurrent(this.messageScreen);
                this.messageScreen
                        .setMessage("Load up the Scanner with your photo, line up your potential partner in the viewfinder and click away. Once you've photographed your potential partner you can run the Love Scanner, comparing your photo to theirs using our advanced biometric scanning processes.");

                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 3)
            {
                cleanupState();
                this.messageScreen.reset();
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 4)
            {
                cleanupState();
                this.messageScreen.reset();
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 41)
            {
                cleanupState();
                // Old preview data is dropped so that the next capture in onImageCaptured replaces
                // it.
                this.game.previewBytes = null;
                this.game.previewImage = null;
                // cleanupState has just nulled scannerScreen, so a new CameraCanvas is created
                // here on every entry. The camera is opened and the preview started before the
                // canvas is shown.
                if (this.scannerScreen == null)
                {
                    this.scannerScreen = new CameraCanvas(this, this.game.nickname);
                }
                this.scannerScreen.openCamera();
                this.scannerScreen.startPreview();
                this.game.display.setCurrent(this.scannerScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 42)
            {
                cleanupState();
                this.messageScreen.reset();
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 44)
            {
                cleanupState();
                this.messageScreen.reset();
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 43)
            {
                // Saves the captured image with the true flag and goes straight to state 3 without
                // a cleanup or a screen of its own.
                this.game.saveImage(true);
                changeState(3);
            }
            else if (this.state == 5)
            {
                cleanupState();
                this.game.previewBytes = null;
                this.game.previewImage = null;
                if (this.scannerScreen == null)
                {
                    this.scannerScreen = new CameraCanvas(this, this.game.nickname);
                }
                this.scannerScreen.openCamera();
                this.scannerScreen.startPreview();
                this.game.display.setCurrent(this.scannerScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 51)
            {
                cleanupState();
                this.messageScreen.reset();
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 52)
            {
                // A result of -2 from saveImage leads to the out-of-memory message in state 58;
                // any other result opens the gallery in state 7.
                if (this.game.saveImage(false) == -2)
                {
                    changeState(58);
                }
                else
                {
                    changeState(7);
                }
            }
            else if (this.state == 7)
            {
                cleanupState();
                this.messageScreen.reset();
                this.game.gallery = this.game.gallery;
                if (this.game.gallery != null)
                {
                    // Keeps selectedIndex within the gallery. With 3 images, index 5 becomes 2 and
                    // index -1 becomes 0. A non-null gallery of size 0 turns an index of 0 into
                    // -1.
                    if (this.game.selectedIndex > this.game.gallery.size() - 1)
                    {
                        this.game.selectedIndex = (this.game.gallery.size() - 1);
                    }
                    else if (this.game.selectedIndex < 0) 
                    {
                        this.game.selectedIndex = 0;
                    }

                }
                else
                {
                    this.game.selectedIndex = 0;
                }


                this.game.display.setCurrent(this.messageScreen);
                // The selected image is restored only after the gallery canvas is current, and
                // only when a gallery exists.
                if (this.game.gallery != null) this.game.restoreImage(this.game.selectedIndex);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 71)
            {
                cleanupState();
                this.messageScreen.reset();
                // After the delete, state 7 clamps the index again. For example, deleting the last
                // of 3 images at index 2 leaves index 2, which becomes 1.
                this.game.deleteImage(this.game.selectedIndex);

                changeState(7);
            }
            else if (this.state == 58)
            {
                cleanupState();
                this.messageScreen.reset();
                this.messageScreen.setMessage("There´s not enough memory to store this image. Delete other images from the gallery first.");

                this.game.display.setCurrent(this.messageScreen);

                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 8)
            {
                cleanupState();
                this.messageScreen.reset();
                this.messageScreen.setMessage("Load up the Scanner with your photo, line up your potential partner in the viewfinder and click away. Once you've photographed your potential partner the Love Scanner will run, comparing your photo to theirs using our advanced biometric scanning processes. Once the scan is complete you are given a compatibility statement for that person. You can then store the photo and scan and email it to yourself or to your friends with a personal message of your choosing.\n\n Why limit yourself to just a face scan, the Love Scanner also works with other body parts, it's up to you to explore.\n\n The options in the main menu are:\n\n Love Scan - Take a photo of a prospective partner and run the love scanner. To take a photograph simply line them up in the viewfinder as you would with a normal photo and click the 'snap' button twice\n\n Gallery - Browse through your gallery of scans and send them to your friends. One you have found the scan you want to send click on the 'Send' button from the options menu and then follow the on screen instructions to send it via email\n\n My Profile - This area allows you to update your photograph and your name. To update your photo line yourself up in the viewfinder and hit the snap button twice, this photo will then be saved into the application.");

                this.game.display.setCurrent(this.messageScreen);

                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 9)
            {
                cleanupState();
                this.messageScreen.reset();
                this.messageScreen.setMessage("The Love Scanner is brought to you by Acme Handset Games.\n\n For further information visit our website at www.acme-games.example or send an email to info@acme-games.example");

                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 6)
            {
                cleanupState();
                this.messageScreen.reset();
                // A null gallery shows a hint; otherwise the message is cleared so the canvas
                // shows the gallery content.
                if (this.game.gallery == null)
                {
                    this.messageScreen.setMessage("There are no images in the gallery.");
                }
                else
                {
                    this.messageScreen.setMessage("");
                }
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 61)
            {
                cleanupState();
                // No new screen is set here, so the loading canvas stays current while the upload
                // runs. SplashCanvas shows "Please wait" on it while the state is 61.
                new ImageUploader(this, 0);

                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 666)
            {
                cleanupState();
                this.messageScreen.reset();
                this.messageScreen.setMessage("The picture could not be send. Please try again.");

                this.game.display.setCurrent(this.messageScreen);

                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 777)
            {
                cleanupState();
                this.messageScreen.reset();
                this.messageScreen.setMessage("The picture has been sent.");

                this.game.display.setCurrent(this.messageScreen);

                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 899)
            {
                cleanupState();
                this.messageScreen.reset();
                this.messageScreen.setMessage(this.messageText);
                this.game.display.setCurrent(this.messageScreen);
                this.loadingCanvas.stopAnimation();
            }
            else if (this.state == 659)
            {
                cleanupState();
                this.messageScreen.reset();
                try
                {
                    // With the setting off, this thread just ends and the loading canvas stays
                    // current with its animation running.
                    if (GmgSettings.gmgEnabled == false) return;
                    // platformRequest returns true when the MIDlet must exit before the request
                    // can be served. The app then exits unless the settings say to ignore that,
                    // and otherwise it returns to state 3.
                    boolean connected = platformRequest(GmgSettings.gmgUrl);
                    if (connected == true && GmgSettings.ignoreExitRequest == false)
                    {
                        exitApp();
                    }
                    else
                    {
                        changeState(3);
                    }
                }
                catch (Exception e)
                {
                    this.messageScreen.setMessage(GmgSettings.connectionErrorMessage);
                    changeState(9);
                }
            }
            else if (this.state == 654)
            {
                cleanupState();
                String tTitle = "";
                String tText = "";
                // The defaults allow 15 characters with constraint 0 (TextField.ANY). The email
                // field gets 255 characters with constraint 1 (TextField.EMAILADDR), and the
                // message field gets 255 characters with any input.
                int tMax = 15;
                int tConstraints = 0;
                if (this.textBoxMode == 44)
                {
                    tTitle = "Your name:";
                    tText = this.game.nickname;
                }
                else
                {
                    // fieldFocus on the gallery canvas chooses which field is edited: 0 is the
                    // email, anything else the message.
                    if (this.messageScreen.fieldFocus == 0)
                    {
                        tTitle = "Recipient's Email:";
                        tText = ScanController.recipientEmail;
                        tMax = 255;
                        tConstraints = 1;
                    }
                    else
                    {
                        tTitle = "Your Message:";
                        tText = ScanController.personalMessage;
                        tMax = 255;
                    }
                }

                this.textBox = new TextBox(tTitle, tText, tMax, tConstraints);
                this.textBox.addCommand(this.game.okCommand);
                // In name mode, useAltCommands chooses between an exit command, which closes the
                // app in commandAction, and a cancel command, which goes to state 44. The email
                // and message box always gets cancel.
                if (this.textBoxMode == 44)
                    if (this.useAltCommands == true) {
                        this.textBox.addCommand(this.game.exitCommand);
                    } else {
                        this.textBox.addCommand(this.game.cancelCommand);
                    }
                else {
                this.textBox.addCommand(this.game.cancelCommand);
                }
                // OK, exit and cancel on the box are handled by commandAction below.
                this.textBox.setCommandListener(this);
                this.game.display.setCurrent(this.textBox);

                this.loadingCanvas.stopAnimation();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Records which kind of text box state 654 builds and switches to it; the nextState argument
     * is not read.
     */
    public final void openTextInput(int type, int nextState)
    {
        this.textBoxMode = type;
        changeState(654);
    }

    /**
     * Runs after changeState has already stored the new state, so the checks here look at the
     * state being entered. The splash image is released only once past state 0. The result text
     * survives only into states 654, 6 and 61, so it outlives the editing of email or message and
     * the upload.
     */
    private void cleanupState()
    {
        if ((this.state != 0) && (this.splashCanvas != null) && (!this.splashCanvas.isImageMissing()))
        {
            this.splashCanvas.releaseImage();
            this.splashCanvas = null;
        }
        if (this.scannerScreen != null)
        {
            this.scannerScreen.stopPreview();
            this.scannerScreen = null;
        }
        if ((this.state != 654) && (this.state != 6) && (this.state != 61))
        {
            ScanController.resultText = "";
        }
    }

    /**
     * Each call starts a new thread on run(). Making the loading canvas current first is what ends
     * the wait loop at the top of run(). When run() calls this itself, the calling thread finishes
     * its branch and the new thread takes over.
     */
    public final void changeState(int newState)
    {
        System.out.println("Starting loading state: " + newState);
        this.state = newState;
        this.game.display.setCurrent(this.loadingCanvas);
        this.loadingCanvas.startAnimation();
        Thread th = new Thread(this);
        th.start();
    }

    /**
     * Stores the text and switches to state 899, which shows it on the gallery canvas.
     */
    public final void showMessage(String message)
    {
        this.messageText = message;
        changeState(899);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }

    /**
     * Cleanup, the loading image release and saveState run inside one try. Any exception is
     * swallowed, so notifyDestroyed is still reached.
     */
    public final void exitApp()
    {
        try
        {
            cleanupState();
            this.loadingCanvas.releaseImage();
            this.game.saveState(null, true);
            destroyApp(true);
        }
        catch (Exception e)
        {
            String message = "Exception @ Main.exitApplication() " + e;
        }
        System.gc();
        notifyDestroyed();
    }

    /**
     * Only a key on the current splash canvas counts. useAltCommands then chooses the intro text
     * in state 2 or state 3.
     */
    public final void onSplashDismissed(Canvas c)
    {
        if (c == this.splashCanvas)
        {
            if (this.useAltCommands == true) changeState(2); else  changeState(3);
        }
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    /**
     * A non-null snapshot that setPreview accepts moves the profile flow (state 41) to 42 and any
     * other state to 51. A rejected snapshot goes to state 899, which shows whatever messageText
     * last held. A null snapshot goes back from 41 to 4 and from 5 to 3, and changes nothing in
     * other states.
     */
    public final void onImageCaptured(byte[] snapshot, int width, int height, int x, int y)
    {
        if (snapshot != null)
        {
            boolean loaded = this.game.setPreview(snapshot, width, height);
            if (loaded)
            {
                if (this.state == 41)
                {
                    changeState(42);
                }
                else
                {
                    changeState(51);
                }
            }
            else
            {
                changeState(899);
            }
        }
        else if (this.state == 41)
        {
            changeState(4);
        }
        else if (this.state == 5)
        {
            changeState(3);
        }
        System.gc();
    }

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            // Exit is matched by identity or by an equal label, so any command labelled like
            // exitCommand closes the application from any screen.
            if ((c == this.game.exitCommand) || (c.getLabel().equals(this.game.exitCommand.getLabel())))
            {
                exitApp();
            }
            else if (d == this.textBox)
            {
                if (this.textBoxMode == 44)
                {
                    if (c == this.game.okCommand)
                    {
                        this.game.nickname = this.textBox.getString();
                        // An empty name keeps the box open with a new title; a non-empty name goes
                        // on to the camera in state 41.
                        if (this.game.nickname.equals(""))
                        {
                            this.textBox.setTitle("Enter your name!");
                        }
                        else
                        {
                            changeState(41);
                        }
                    }
                    else if (c == this.game.cancelCommand)
                    {
                        changeState(44);
                    }
                }
                else if ((c == this.game.backCommand) || (c == this.game.cancelCommand))
                {
                    changeState(7);
                }
                else if (c == this.game.okCommand)
                {
                    if (this.messageScreen.fieldFocus == 0)
                    {
                        ScanController.recipientEmail = this.textBox.getString();
                        changeState(6);
                    }
                    else
                    {
                        ScanController.personalMessage = this.textBox.getString();
                        changeState(6);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

}
