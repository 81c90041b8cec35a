/*
 * Runs the app's screen flow as one state machine: startLoading sets loadState, shows the animated
 * loading screen and starts a new thread on run, which builds or reconfigures the target screen
 * for that state and then makes it current. State 0 does the first load, and the other states
 * choose a menu mode, the game screen, the activation text box, code verification or opening the
 * upgrade link. Settings and game progress share one record store: exitApp writes settings to
 * record 1, state 1 writes the board and score to record 2, and Tile's static helpers read both
 * back. commandAction handles the activation box, while playSound and cacheSound choose MP3 or
 * MIDI by what the device reports.
 */
package de.drarotia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable, CommandListener
{
    private SoundManager soundManager;
 
    /**
     * Starts as true and is replaced in state 0 by the device's MP3 support, so sounds played
     * before that point assume MP3.
     */
    private boolean supportsMp3 = true;

    /** Current loading state */
    private int loadState=0;

    /** Indicates first launch or not. */
    public boolean isFirstLaunch = true;

    /** Header and footer renderer */
    public BackgroundRenderer hud=null;

    /** Contains global variables */
    public GameConfig context=null;

    /** Splash screen */
    public WelcomeCanvas splashScreen=null;

    /** Screen displayed during switches */
    public WelcomeCanvas loadingScreen=null;

    /** Menu screen */
    private MenuCanvas menuScreen=null;

    /** Game screen */
    public WordGameCanvas gameScreen=null;

    
    /** Indicates whether the game has been activated or not */
    public boolean hasWon=false;

    /** Entered activation code for activation */
    private String activationCode="";

    /** Indicates whether there are unsaved changes that must be saved */
    public boolean needsSave=false;

    /** Indicates whether there is a saved game or not */
    public boolean hasSave=false;

    /**
     * Indicates whether the previously saved progress
     * should be loaded when opening the game.
     */
    public boolean loadRequested=false;


    /** Textbox for entering activation code  */
    private TextBox activationBox;

    /** Time in milliseconds until which input is ignored */
    private long ignoreInputUntil=0;

    /** Contains all cacheable sound files (mp3) */
    private String[][] soundTable=
    {
        {"/snd/collapse1.mp3", "audio/mpeg"},
        {"/snd/failed.mp3", "audio/mpeg"},
        {"/snd/plop.mp3", "audio/mpeg"},
        {"/snd/gameover.mp3", "audio/mpeg"},
    };


    /**
     * Constructor
     */    
    public Main()
    {
        // init global variables
        context= new GameConfig();
        // The display has to be stored before anything is shown, because run polls it to learn
        // when the loading screen is current.
        context.display=Display.getDisplay(this);

        // show loading screen
        loadingScreen=new WelcomeCanvas(this, "/loading.png", true);
        // The loading screen is made current before the thread starts, so the wait loop in run can
        // end.
        context.display.setCurrent(loadingScreen);            
        loadingScreen.startThread();

        // create background loading thread
        loadState=0; // loading launch
        // State 0 runs on this thread, so the constructor returns while the loading screen
        // animates.
        new Thread(this).start();
    }


    //=================================================================
    // Thread concurrency
    public void run()
    {
        // Any exception that escapes a state ends the thread without output, and whatever screen
        // is current stays up.
        try
        {
            // wait until loading screen has been presented
            while (context.display.getCurrent()!=loadingScreen)
            {
                // setCurrent may take effect later, so this polls every 10 ms until the loading
                // screen is really shown before loading continues.
                try {
                    Thread.sleep(10);
                } catch (Exception e){}
            }

            // time until click is ignored
            ignoreInputUntil=System.currentTimeMillis()+500L;
            
            // loading: first launch
            if (loadState==0)
            {
                try
                {
                    // The sound manager is set up first because playSound and cacheSound use it in
                    // every later state.
                    soundManager = new SoundManager();
                    soundManager.enableVolumeControl(true);
                    soundManager.setVolume(100);
                    
                    // Use MP3 if supported, else MIDI
                    supportsMp3=SoundManager.findMimeType("audio/mpeg") != null;
                    System.out.println("supportsMP3: "+supportsMp3);

                    // create menu screen
                    menuScreen=new MenuCanvas(this, context);

                    // initialize game platform
                    int width=loadingScreen.getWidth();
                    // The loading screen's size is used for the whole platform; a width of 240
                    // selects font index 2 below, and a width of 176 or less selects 1.
                    int height=loadingScreen.getHeight();
                    // calculate desired font index by width
                    context.fontIndex=width>176 ? 2 : 1;

                    // initialize platform properties
                    context.initPlatform(loadingScreen);

                    // load game fonts
                    context.loadFonts();

                    // set up header and footer
                    hud = new BackgroundRenderer(context, width);
                    // The header and footer tiles are attached after the renderer has been built
                    // for the current width.
                    hud.topTile=GameConfig.loadImage("/bg_header.png");
                    hud.bottomTile=GameConfig.loadImage("/bg_footer.png");

                    // only if there is enough space: draw ornaments
                    if (hud.game.screenHeight>220)
                    {
                        // Ornaments load only when more than 220 pixels of height are available,
                        // so a 208-pixel screen leaves decorImage unset.
                        hud.decorImage=GameConfig.loadImage("/ornaments.png");
                    }
                    
                    splashScreen=new WelcomeCanvas(this, "/splash.png", true);

                    // prepare game screen
                    gameScreen=new WordGameCanvas(this, context);

                    // read level configuration settings
                    String[] rs;
                    // A missing record store marks a first launch; in that case the settings read
                    // is skipped and the defaults in context stay.
                    isFirstLaunch=!Tile.hasRecordStore(context.recordStoreName);
                    if (!isFirstLaunch)
                    {
                        // read level configuration
                        if ((rs=Tile.loadSettings(context.recordStoreName))!=null)
                        {
                            // Settings are read by position (message, score, sound flag, won
                            // flag), in the same order exitApp writes them, and a null text
                            // becomes "".
                            context.message=rs[0]==null ? "" : rs[0];
                            context.score=rs[1]==null ? "" : rs[1];
                            context.soundOn=rs[2].equals("true");
                            hasWon=rs[3].equals("true");
                            System.out.println("loaded data: "+context.message+" / "+context.score);
                        }
                    }


                    // remove loading screen
                    context.display.setCurrent(splashScreen);
                    // The loading animation thread reference is dropped once the splash is
                    // current; startLoading calls startThread again for the next transition.
                    loadingScreen.animThread=null;
                    System.out.println("done");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
               }
            }

            // loading: menu screen: sound
            else
            if (loadState==4)
            {
                // resetScreens runs before layout so that screens this state does not use are
                // freed first.
                resetScreens();

                menuScreen.layout();
                // The mode is set before setCurrent, so the menu first appears in the sound
                // variant.
                menuScreen.mode="sound";
                context.display.setCurrent(menuScreen);
                loadingScreen.animThread=null;
            }

            // loading: menu screen: activation
            else
            if (loadState==70)
            {
                resetScreens();

                menuScreen.layout();
                menuScreen.mode="activation";
                context.display.setCurrent(menuScreen);
                loadingScreen.animThread=null;
            }

            // loading: enter activation code
            else
            if (loadState==72)
            {
                resetScreens();

                // enter activation code
                activationBox=new TextBox("Your activation code:", "", 20, TextField.ANY);
                activationBox.setCommandListener(this);
                activationBox.addCommand(GameConfig.okCommand);
                activationBox.addCommand(GameConfig.cancelCommand);
                context.display.setCurrent(activationBox);
                loadingScreen.animThread=null;
            }

            // loading: verify activation code
            else
            if (loadState==71)
            {
                // check activation code
                if (activationCode.length()>1)
                {
                    // The list starts and ends with a comma and the code is wrapped in commas, so
                    // only a whole entry matches; an input of "OP8" becomes ",OP8," and matches
                    // nothing. Codes shorter than two characters skip the check and leave hasWon
                    // as it was.
                    hasWon=",12345,OP87M,OP87N,OP83Z,OP83T,OP83W,OP83O,OP83P,OP838,OP837,OP833,OP83M,OP83N,OP8MZ,OP8MT,OP8MW,OP8MO,OP8MP,OP8M8,OP8M7,OP8M3,OP8MM,OP8MN,OP8NZ,OP8NT,OP8NW,OP8NO,OP8NP,OP8N8,OP8N7,OP8N3,OP8NM,OP8NN,OP7ZZ,OP7ZT,OP7ZW,OP7ZO,OP7ZP,OP7Z8,OP7Z7,OP7Z3,OP7ZM,OP7ZN,OP7TZ,OP7TT,OP7TW,OP7TO,OP7TP,OP7T8,OP7T7,OP7T3,OP7TM,OP7TN,OP7WZ,OP7WT,OP7WW,OP7WO,OP7WP,OP7W8,OP7W7,OP7W3,OP7WM,OP7WN,OP7OZ,OP7OT,OP7OW,OP7OO,OP7OP,OP7O8,OP7O7,OP7O3,OP7OM,OP7ON,OP7PZ,OP7PT,OP7PW,OP7PO,OP7PP,OP7P8,OP7P7,OP7P3,OP7PM,OP7PN,OP78Z,OP78T,OP78W,OP78O,OP78P,OP788,OP787,OP783,OP78M,OP78N,OP77Z,OP77T,OP77W,OP77O,OP77P,OP778,OP777,OP773,OP77M,OP77N,OP73Z,OP73T,OP73W,OP73O,OP73P,OP738,OP737,OP733,OP73M,OP73N,OP7MZ,OP7MT,OP7MW,OP7MO,OP7MP,OP7M8,OP7M7,OP7M3,OP7MM,OP7MN,OP7NZ,OP7NT,OP7NW,OP7NO,OP7NP,OP7N8,OP7N7,OP7N3,OP7NM,OP7NN,OP3ZZ,OP3ZT,OP3ZW,OP3ZO,OP3ZP,OP3Z8,OP3Z7,OP3Z3,OP3ZM,OP3ZN,OP3TZ,OP3TT,OP3TW,OP3TO,OP3TP,OP3T8,OP3T7,OP3T3,OP3TM,OP3TN,OP3WZ,OP3WT,OP3WW,OP3WO,OP3WP,OP3W8,OP3W7,OP3W3,OP3WM,OP3WN,OP3OZ,OP3OT,OP3OW,OP3OO,OP3OP,OP3O8,OP3O7,OP3O3,OP3OM,OP3ON,OP3PZ,OP3PT,OP3PW,OP3PO,OP3PP,OP3P8,OP3P7,OP3P3,OP3PM,OP3PN,OP38Z,OP38T,OP38W,OP38O,OP38P,OP388,OP387,OP383,OP38M,OP38N,OP37Z,OP37T,OP37W,OP37O,OP37P,OP378,OP377,".indexOf(","+activationCode+",")!=-1;
                }

                // activation successful: go to the main menu
                if (hasWon)
                {
                    // A valid code plays the success sound and goes to the main menu, state 1.
                    playSound("gameover");
                    startLoading(1);
                }
                
                // activation failed: display failure menu
                else
                {
                    // A rejected code goes to state 8, the failure menu.
                    playSound("failed");
                    startLoading(8);
                }
                
            }

            // loading: activation failed; menu screen with buttons
            else
            if (loadState==8)
            {
                resetScreens();

                menuScreen.layout();
                menuScreen.mode="failed";
                context.display.setCurrent(menuScreen);
                loadingScreen.animThread=null;
            }

            // loading: main menu screen with buttons
            else
            if (loadState==1)
            {
                // Progress is written only when flagged, and the flag is cleared afterwards even
                // if the write threw.
                if (needsSave)
                {
                    // store game data
                    String data=gameScreen.serializeBoard();
                    System.out.println("saving: "+data);

                    String scoreText=""+gameScreen.score;
                    try
                    {
                        RecordStore rs=RecordStore.openRecordStore(context.recordStoreName, true);
                        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                        // The progress record holds two UTF strings, board then score, which is
                        // the order loadProgress reads; a null board leaves the record empty.
                        DataOutputStream out=new DataOutputStream(bytes);
                        if (data!=null)
                        {
                            try
                            {
                                out.writeUTF(data);
                                out.writeUTF(scoreText);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        byte[] record=bytes.toByteArray();

                        // progress is kept in the second record
                        if (rs.getNumRecords()>1)
                        {
                            // Record ID 2 holds progress, so it is overwritten once the store has
                            // at least two records.
                            rs.setRecord(2, record, 0, record.length);
                        }
                        else
                        {
                            try
                            {
                                // In an empty store a zero-length placeholder takes ID 1, so the
                                // progress record gets ID 2; with only the settings record
                                // present, the new record gets ID 2 directly. exitApp later
                                // overwrites ID 1 with the settings.
                                if (rs.getNumRecords()==0)
                                    rs.addRecord(null, 0, 0);
                                rs.addRecord(record, 0, record.length);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        rs.closeRecordStore();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    needsSave=false;
                }

                // save available?
                hasSave=Tile.loadProgress(context.recordStoreName)!=null;

                // hasSave is read again after any write so the menu reflects it; loadProgress
                // returns null when record 2 is missing or cannot be read.
                resetScreens();
                menuScreen.layout();
                // The plop sound is buffered before the menu appears; an empty mode selects the
                // main menu.
                cacheSound(soundManager, "plop");
                menuScreen.mode="";
                context.display.setCurrent(menuScreen);
                loadingScreen.animThread=null;
            }

            // loading: prepare game screen
            else
            if (loadState==2)
            {
                // In state 2, resetScreens frees the menu's panel image but keeps the game
                // screen's resources.
                resetScreens();

                // preload plop sound
                cacheSound(soundManager, "plop");
                
                String[] progress=null;
                System.out.println(loadRequested ? "do load true" : "do load false");
                
                // Saved progress is read only on request; otherwise initialize receives null.
                if (loadRequested)
                {
                    progress=Tile.loadProgress(context.recordStoreName);
                    System.out.println("loaded: "+progress);
                }
                // restart comes before initialize so the saved board is applied to a fresh game.
                gameScreen.restart();
                gameScreen.initialize(progress);
                context.display.setCurrent(gameScreen);
                // The request is cleared so the next game start does not reload the save on its
                // own.
                loadRequested=false;
                loadingScreen.animThread=null;
            }

            // loading: result menu screen with buttons
            else
            if (loadState==5)
            {
                // State 5 shows the menu in its result mode.
                resetScreens();

                menuScreen.layout();
                menuScreen.mode="result";
                context.display.setCurrent(menuScreen);
                loadingScreen.animThread=null;
            }
            
            // loading: close application
            else
            if (loadState==777)
            {
                // close resources
                resetScreens();
                menuScreen.layout();

                // open website
                try
                {
                    // Under MIDP, platformRequest returns true when the MIDlet must exit before
                    // the request can be served, so the app exits then; otherwise it returns to
                    // the main menu.
                    if (AppLinks.openLinkEnabled)
                    {
                        // open in browser
                        if (platformRequest(AppLinks.upgradeUrl))
                            exitApp();
                        else startLoading(1); // go to menu screen
                    }
                }
                catch (Exception e)
                {
                    // A failed request also falls back to the main menu.
                    e.printStackTrace();
                    startLoading(1); // go to menu screen
                }
            }

        }
        catch (Exception e) {
        }
    }

    // screen locks
    private void resetScreens()
    {
        // remove splash screen
        if (loadState!=0)
        {
            // Outside state 0 the splash image is freed once and the reference cleared, so later
            // calls skip this.
            if (splashScreen!=null && splashScreen.backgroundImage!=null)
            {
                splashScreen.releaseImage();
                splashScreen=null;
            }
        }

        // remove activation screen
        if (loadState!=72)
        {
            // The activation box is kept only in state 72, which creates a new one right after
            // this call.
            activationBox=null;
        }

        // menu screen
        if (loadState==2)
        {
            // The menu's panel image is released only when the game screen is about to show.
            if (menuScreen!=null && menuScreen.panelImage!=null)
            {
                menuScreen.release();
            }
        }

        // The game screen's resources are purged for every state except 2, where it is about to be
        // shown.
        if (loadState!=2)
        {
            if (gameScreen!=null)
                gameScreen.purgeResources();
        }
    }

    /** Start background loading */
    public final void startLoading(int state)
    {
        // loadState must be set before the thread starts, because run reads it to choose its work,
        // and the loading screen is shown first so the wait in run can finish. Each call starts a
        // new thread that handles one state and ends.
        System.out.println("Starting loading state: "+state);
        loadState=state;
        context.display.setCurrent(loadingScreen);
        loadingScreen.startThread();
        new Thread(this).start();
    }


    //=================================================================
    // event handlers
    public void startApp()
    {
    }

    public void pauseApp()
    {
    }
    
    /**
     * Destruction by the platform goes through exitApp, so settings are saved there too.
     */
    protected void destroyApp(boolean unconditional)
    {
        exitApp();
    }

    /** Terminate Game */
    public final void exitApp()
    {
        // Sound stops before resources are freed and the settings are written.
        try {
            // sound
            soundManager.stop();

            // release resources
            resetScreens();
            loadingScreen.releaseImage();

            // store settings
            String[] v;
            // Four settings are stored in the order that state 0 reads them back by index.
            v=new String[4];
            v[0]=context.message;
            v[1]=context.score;
            v[2]=context.soundOn ? "true" : "false";
            v[3]=hasWon ? "true" : "false";
            try
            {
                RecordStore rs=RecordStore.openRecordStore(context.recordStoreName, true);
                ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                DataOutputStream out=new DataOutputStream(bytes);
                if (v!=null)
                {
                    try
                    {
                        // The count comes first so that loadSettings can size its array before
                        // reading the strings.
                        out.writeInt(v.length);
                        for (int i=0; i<v.length; i++)
                        {
                            // writeUTF cannot take null, so a missing value is written as an empty
                            // string.
                            if (v[i]==null)
                                v[i]="";
                            out.writeUTF(v[i]);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                byte[] record=bytes.toByteArray();

                // settings are kept in the first record
                if (rs.getNumRecords()>0)
                {
                    // Settings always live in record ID 1, and an existing record is overwritten.
                    rs.setRecord(1, record, 0, record.length);
                }
                else
                {
                    try
                    {
                        // In an empty store the first added record receives ID 1.
                        rs.addRecord(record, 0, record.length);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } catch (Exception e)
        {
            // Errors outside the record write are only printed, so the MIDlet is still destroyed
            // below.
            System.out.println("Exception @ Main.exitApplication() "+e);
        }

        // free resources
        System.gc();
        // notifyDestroyed comes last, after the settings are written.
        notifyDestroyed();
    }



    //=================================================================
    // Command events
    public void commandAction(Command c, Displayable d)
    {
        // input delay active: ignore input
        if (ignoreInputUntil>System.currentTimeMillis())
            return;

        // input dialog: enter activation code
        if (d==activationBox)
        {
            // Commands arriving within 500 ms after run starts are dropped above. OK upper-cases
            // the entry and verifies it in state 71, while any other command returns to the
            // activation menu, state 70.
            if (c==GameConfig.okCommand)
            {
                // take the entered code
                activationCode=activationBox.getString().toUpperCase();

                // verify the code
                startLoading(71);
            }
            else startLoading(70); // return to activation menu screen
        }
    }
    
    
    //=================================================================
    // Sounds
    /** Plays a sound based supporting the native MIDI/MP3 format */
    public final void playSound(String name)
    {
        // The path is built from the name, so "failed" plays "/snd/failed.mp3" as audio/mpeg, or
        // "/snd/failed.mid" as audio/midi when MP3 is not supported.
        String extension="mp3";
        String mimeType="audio/mpeg";

        if (!supportsMp3)
        {
            extension="mid";
            mimeType="audio/midi";
        }

        // play the sound if sound is enabled
        if (context.soundOn)
        {
            // The volume is reset to 100 before each play.
            soundManager.setVolume(100);
            soundManager.play("/snd/"+name+"."+extension, mimeType, 0, false);
        }
    }


    /** Buffer a sound to avoid lagging */
    private void cacheSound(SoundManager soundmgr, String name)
    {
        // sound disabled: ignore call
        if (!context.soundOn)
            return;

        // A table entry is chosen when its path contains the name, ignoring case and surrounding
        // spaces, and its MIME type matches; "plop" matches "/snd/plop.mp3". Only the first match
        // is cached.
        String mt="audio/mpeg";
        if (!supportsMp3)
            mt="audio/midi";
        for (int i=0; i<soundTable.length; i++)
        {
            if (soundTable[i][0].toLowerCase().indexOf(name.toLowerCase().trim())>=0
                    && soundTable[i][1]==mt)
            {
                soundmgr.cache(soundTable[i][0], soundTable[i][1]);
                return;
            }
        }

        // unknown
        System.out.println("Unable to cache "+name+"("+mt+")");
    }



 
}
