/*
 * Runs a Sudoku game as a MIDlet driven by a small state machine: startLoading stores a state
 * number, shows the loading screen and starts a thread that executes run(), which does that
 * state's work and then switches the display. State 0 builds the sound player, fonts, style and
 * screens, then restores settings, best times, solve counts and four saved games from a
 * comma-separated string in the record store. Other states reset the menu canvas to a named
 * screen, start or resume a game, or handle the activation-code dialog through commandAction.
 * saveAndExit writes the game canvas's encoded state back to the record store before the MIDlet is
 * destroyed.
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

public class Main extends MIDlet implements Runnable, CommandListener {
    public ScreenStyle screenStyle = null;

    public SplashCanvas loadingScreen = null;

    public SplashCanvas splashScreen = null;

    public SudokuCanvas gameScreen = null;

    private MenuCanvas messageScreen = null;

    public GameConfig context = null;

    public boolean resumeGame = false;

    public boolean firstRun = true;

    /**
     * Values used by run(): 0 initial load, 1 main menu, 2 game, 4 sound screen, 5 result screen,
     * 8 activation failed, 70 activation screen, 71 code check, 72 code input, 666 exit;
     * releaseScreens also reads it, so it must be set before run starts.
     */
    private int loadState = 0; // Current loading state

    public boolean activated = false;

    private String activationCode = "";

    /**
     * Set during state 0 from whether the player reports an audio/mpeg type; playSound and
     * cacheSound then choose between MP3 and MIDI from it.
     */
    private boolean supportsMp3 = true;

    private SoundManager soundPlayer;

    /**
     * Pairs of resource path and MIME type, searched by cacheSound by path substring; every entry
     * is audio/mpeg.
     */
    private String [][] soundFiles = { 
            { "/snd/collapse1.mp3", "audio/mpeg" },
            { "/snd/failed.mp3", "audio/mpeg" }, 
            { "/snd/plop.mp3", "audio/mpeg" }, 
            { "/snd/gameover.mp3", "audio/mpeg" }
        };

    // Activation code input state vars
    private TextBox codeInput;
    /**
     * Each run() sets this to 500 ms ahead, and commandAction drops commands until then, so a
     * quick repeated OK cannot start a second transition.
     */
    private long pauseUntil = 0L;

    /**
     * Shows the loading screen at once and starts the state-0 load on a separate thread, so the
     * constructor returns without waiting for images, fonts or the record store.
     */
    public Main() {
        super();
        context = new GameConfig();
        Display display = Display.getDisplay(this);
        context.display = display;
        loadingScreen = new SplashCanvas(this, "/loading.png", true);
        display.setCurrent(loadingScreen);
        loadingScreen.startThread();
        loadState = 0;
        Thread loadThread = new Thread(this);
        loadThread.start();
    }

    /**
     * Reports a saved game only when slot 0 holds exactly 81 characters; gameScreen and its slot 0
     * must already exist, which means state 0 has finished.
     */
    public final boolean hasSavedGame() {
        if (gameScreen.savedState[0].length() == 81) {
            return true;
        }

        return false;
    }
    
    
    /**
     * Each call handles the one state stored in loadState; a state that chains to another calls
     * startLoading, which starts a fresh thread while this one returns.
     */
    public void run() {
        try {
            // Waits until the loading screen is really current, so the work below runs while it is
            // on screen and releaseScreens never frees a screen still being shown.
            while (context.display.getCurrent() != loadingScreen) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }

            pauseUntil = System.currentTimeMillis() + 500L;
            if (loadState == 0) { // Main loading process                    
                try {
                    soundPlayer = new SoundManager();
                    soundPlayer.enableVolumeControl(true);
                    soundPlayer.setVolume(100);

                    supportsMp3 = SoundManager.findMimeType("audio/mpeg") != null;
                    
                    System.out.println("supportsMP3: " + supportsMp3);
                    
                    messageScreen = new MenuCanvas(this, context);

                    int sw = loadingScreen.getWidth();
                    // Small-screen layout for widths up to 176 pixels: a 176-wide canvas gives
                    // mode 1, a 240-wide one gives mode 2.
                    context.mode = (sw <= 176 ? 1 : 2);

                    context.initPlatform(loadingScreen);
                    context.loadFonts();
                    screenStyle = new ScreenStyle(context, sw);
                    screenStyle.background = GameConfig.loadImage("/gameBG.png");
                    // The title logo is loaded only on screens wider than 176 pixels.
                    if (screenStyle.config.screenWidth > 176) {
                        screenStyle.logo = GameConfig.loadImage("/title.png");
                    }
                    splashScreen = new SplashCanvas(this, "/splash.png", true);
                    gameScreen = new SudokuCanvas(this, context);

                    // A missing record store marks the first run, and then nothing is restored.
                    firstRun = !RecordStoreHelper.hasRecordStore(context.recordStoreName);
                    if (!firstRun) {
                        String toLoad = unnamed.RecordStoreHelper.readString(context.recordStoreName);
                        if (toLoad != null) {
                            System.out.println("loaded: " + toLoad);
                            // Expected layout: index 0 sound on, 1 activated, 2 to 5 best times, 6
                            // to 9 solve counts, 10 to 13 saved games, fourteen values in all.
                            String[] values = BitmapFont.splitToArray(",", toLoad);
                            System.out.println("tmp.length: " + values.length);
                            // With 11 to 13 values the reads of indexes 11 to 13 throw; the catch
                            // below keeps the fields already assigned, so a short record restores
                            // only partly.
                            if (values.length > 10) {
                                try {
                                    // Only the exact text "true" turns a flag on; any other value
                                    // leaves it false.
                                    context.soundOn = values[0].equals("true");
                                    this.activated = values[1].equals("true");

                                    // Best times:
                                    gameScreen.bestTimes[0] = Long.parseLong(values[2]);
                                    gameScreen.bestTimes[1] = Long.parseLong(values[3]);
                                    gameScreen.bestTimes[2] = Long.parseLong(values[4]);
                                    gameScreen.bestTimes[3] = Long.parseLong(values[5]);

                                    gameScreen.solveCounts[0] = Integer.parseInt(values[6]);
                                    gameScreen.solveCounts[1] = Integer.parseInt(values[7]);
                                    gameScreen.solveCounts[2] = Integer.parseInt(values[8]);
                                    gameScreen.solveCounts[3] = Integer.parseInt(values[9]);

                                    // 4 saved games
                                    gameScreen.savedState[0] = values[10];
                                    gameScreen.savedState[1] = values[11];
                                    gameScreen.savedState[2] = values[12];
                                    gameScreen.savedState[3] = values[13];

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // Loading is complete at this point, so the splash screen replaces the loading
                    // screen; if an exception was thrown above, this switch never happens.
                    context.display.setCurrent(splashScreen);

                    loadingScreen.thread = null;
                    System.out.println("done");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (loadState == 4) { // Show sound screen
                // Frees images according to the target state before the menu canvas is rebuilt for
                // that state's screen.
                releaseScreens(); // Free up memory
                messageScreen.initLayout();
                messageScreen.screenState = "sound";
                context.display.setCurrent(messageScreen);
                loadingScreen.thread = null;
            } else if (loadState == 70) { // Show activation screen
                releaseScreens(); // Free up memory
                messageScreen.initLayout();
                messageScreen.screenState = "activation";
                context.display.setCurrent(messageScreen);
                loadingScreen.thread = null;
            } else if (loadState == 72) { // Ask for the activation code
                releaseScreens(); // Free up memory
                // Accepts at most 20 characters of any kind; OK and cancel both go to
                // commandAction, which decides the next state.
                codeInput = new TextBox("Ваш код активации:", "", 20, TextField.ANY);
                codeInput.setCommandListener(this);
                codeInput.addCommand(GameConfig.okCommand);
                codeInput.addCommand(GameConfig.cancelCommand);
                context.display.setCurrent(codeInput);
                loadingScreen.thread = null;
            } else if (loadState == 71) { // Check the activation code
                // An empty or one-character code skips the lookup and keeps the current activated
                // value.
                if (activationCode.length() > 1) {
                    // Comma-separated list with a leading and trailing comma, so every entry has a
                    // comma on both sides.
                    String availCodes = 
                    ",S5230,KEEG.RU" +
                    ",TBGD9,TBGCZ,TBGCE,TBGCR,TBGCT,TBGCB,TBGCG,TBGCD,TBGCC,TBGCV,TBGC9" +
                    ",TBGVZ,TBGVE,TBGVR,TBGVT,TBGVB,TBGVG,TBGVD,TBGVC,TBGVV,TBGV9" +
                    ",TBG9Z,TBG9E,TBG9R,TBG9T,TBG9B,TBG9G,TBG9D,TBG9C,TBG9V,TBG99" +
                    ",TBDZZ,TBDZE,TBDZR,TBDZT,TBDZB,TBDZG,TBDZD,TBDZC,TBDZV,TBDZ9" +
                    ",TBDEZ,TBDEE,TBDER,TBDET,TBDEB,TBDEG,TBDED,TBDEC,TBDEV,TBDE9" +
                    ",TBDRZ,TBDRE,TBDRR,TBDRT,TBDRB,TBDRG,TBDRD,TBDRC,TBDRV,TBDR9" +
                    ",TBDTZ,TBDTE,TBDTR,TBDTT,TBDTB,TBDTG,TBDTD,TBDTC,TBDTV,TBDT9" +
                    ",TBDBZ,TBDBE,TBDBR,TBDBT,TBDBB,TBDBG,TBDBD,TBDBC,TBDBV,TBDB9" +
                    ",TBDGZ,TBDGE,TBDGR,TBDGT,TBDGB,TBDGG,TBDGD,TBDGC,TBDGV,TBDG9" +
                    ",TBDDZ,TBDDE,TBDDR,TBDDT,TBDDB,TBDDG,TBDDD,TBDDC,TBDDV,TBDD9" +
                    ",TBDCZ,TBDCE,TBDCR,TBDCT,TBDCB,TBDCG,TBDCD,TBDCC,TBDCV,TBDC9" +
                    ",TBDVZ,TBDVE,TBDVR,TBDVT,TBDVB,TBDVG,TBDVD,TBDVC,TBDVV,TBDV9" +
                    ",TBD9Z,TBD9E,TBD9R,TBD9T,TBD9B,TBD9G,TBD9D,TBD9C,TBD9V,TBD99" +
                    ",TBCZZ,TBCZE,TBCZR,TBCZT,TBCZB,TBCZG,TBCZD,TBCZC,TBCZV,TBCZ9" +
                    ",TBCEZ,TBCEE,TBCER,TBCET,TBCEB,TBCEG,TBCED,TBCEC,TBCEV,TBCE9" +
                    ",TBCRZ,TBCRE,TBCRR,TBCRT,TBCRB,TBCRG,TBCRD,TBCRC,TBCRV,TBCR9" +
                    ",TBCTZ,TBCTE,TBCTR,TBCTT,TBCTB,TBCTG,TBCTD,TBCTC,TBCTV,TBCT9" +
                    ",TBCBZ,TBCBE,TBCBR,TBCBT,TBCBB,TBCBG,TBCBD,TBCBC,TBCBV,TBCB9" +
                    ",TBCGZ,TBCGE,TBCGR,TBCGT,TBCGB,TBCGG,TBCGD,TBCGC,TBCGV,TBCG9" +
                    ",TBCDZ,TBCDE,TBCDR,TBCDT,TBCDB,TBCDG,TBCDD,";
                    
                    // Wrapping the input in commas makes only whole entries match: for an entry
                    // "ABC", the input "AB" searches for ",AB," and is not found.
                    activated = (availCodes.indexOf("," + activationCode + ",") != -1);
                }
                
                // Success goes to the main menu (state 1) and failure to the failed screen (state
                // 8), each with its own sound.
                if (activated) {
                    playSound("gameover");
                    startLoading(1);
                } else { // Not succesful...
                    playSound("failed");
                    startLoading(8);
                }
            } else if (loadState == 8) { // Show activation failed screen
                releaseScreens(); // Free up memory
                messageScreen.initLayout();
                messageScreen.screenState = "failed";
                context.display.setCurrent(messageScreen);
                loadingScreen.thread = null;
            } else if (loadState == 1) { // Show main screen
                releaseScreens(); // Free up memory
                messageScreen.initLayout();
                // The plop sound is cached before the menu or game is shown, so its first playback
                // does not wait on loading.
                cacheSound(soundPlayer, "plop");
                messageScreen.screenState = "";
                context.display.setCurrent(messageScreen);
                loadingScreen.thread = null;
            } else if (loadState == 2) { // Start new level and show it
                releaseScreens(); // Free up memory
                cacheSound(soundPlayer, "plop");
                gameScreen.startGame();
                // Plays the saved slot when resumeGame is true; the flag is cleared next, so the
                // following start is a new game unless a caller sets it again.
                gameScreen.beginLevel(resumeGame);
                context.display.setCurrent(gameScreen);
                resumeGame = false;
                loadingScreen.thread = null;
            } else if (loadState == 5) { // Show level won screen
                releaseScreens(); // Free up memory
                messageScreen.initLayout();
                messageScreen.screenState = "result";
                context.display.setCurrent(messageScreen);
                loadingScreen.thread = null;
            } else if (loadState == 666) { // Program exit
                releaseScreens(); // Free up memory
                messageScreen.initLayout();
                try {
                    if (AppLinks.openLinkEnabled) {
                        // Under MIDP, a true result means the MIDlet must exit before the platform
                        // serves the request, so the game saves and quits; false returns to the
                        // main menu.
                        if (platformRequest(AppLinks.upgradeUrl)) {
                            saveAndExit();
                        } else {
                            startLoading(1);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(); // just in case
                    startLoading(1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every branch tests loadState, so the caller must set it first: the splash image is freed in
     * any state but 0, the code box is kept only for 72, the menu canvas is reset only when
     * entering the game, and game images are released otherwise.
     */
    private void releaseScreens() { // Clean the main screens before relocating
        if (loadState != 0 && splashScreen != null) {
            if (splashScreen.image != null) {
                // Splashscreen
                splashScreen.releaseImage();
                splashScreen = null;
            }
        }
        if (loadState != 72) {
            codeInput = null;
        }
        if (loadState == 2) {
            if (messageScreen != null) {
                if (messageScreen.panelImage != null) {
                    this.messageScreen.resetState();
                }
            }
        }
        if (loadState != 2) {
            if (gameScreen != null) {
                gameScreen.releaseImages();
            }
        }
    }

    /**
     * Also called from inside run(); each call starts a new thread, and that thread waits until
     * the loading screen set here is current.
     */
    public final void startLoading(int state) { // Asynchronous state transistion. For non-pauseing event flow.
        System.out.println("Starting loading state: " + state);
        this.loadState = state;
        context.display.setCurrent(loadingScreen);
        loadingScreen.startThread();
        Thread loadThread = new Thread(this);
        loadThread.start();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        saveAndExit();
    }

    /**
     * Stops sound, frees screens and saves before notifyDestroyed; every step is inside try
     * blocks, so a failure is only logged and the MIDlet still ends.
     */
    public final void saveAndExit() {
        try {
            soundPlayer.stop();
            releaseScreens(); //Free up memory
            loadingScreen.releaseImage();

            String toSave = gameScreen.encodeState();
            System.out.println("saving: " + toSave);
            try {
                RecordStore store = RecordStore.openRecordStore(context.recordStoreName, true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // If encodeState returns null, nothing is written and an empty record is saved.
                if (toSave != null) {
                    try {
                        out.writeUTF(toSave);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                byte[] data = bytes.toByteArray();
                // Overwrites record id 1 when any record exists, and otherwise adds the first
                // record, so the store holds one record with a single UTF string.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    try {
                        store.addRecord(data, 0, data.length);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            System.out.println("Exception @ Main.exitApplication() " + ex);
            ex.printStackTrace();
        }
        System.gc();
        notifyDestroyed();
    }

    /**
     * Reacts only to the activation TextBox: OK upper-cases the entry and checks it in state 71;
     * any other command returns to the activation screen (state 70).
     */
    public void commandAction(Command c, Displayable d) {
        long now = System.currentTimeMillis();
        if (pauseUntil > now) {
            return;
        } // Ignore key presses during pause

        if (d == codeInput) {
            if (c == GameConfig.okCommand) {
                activationCode = codeInput.getString().toUpperCase();
                startLoading(71);
            } else {
                startLoading(70);
            }
        }
    }

    /**
     * Builds the path from the name and the supported format: "failed" gives "/snd/failed.mp3" as
     * audio/mpeg, or "/snd/failed.mid" as audio/midi without MP3; it returns silently when sound
     * is off.
     */
    public final void playSound(String sound) {
        String mediaType = "audio/mpeg";
        String extension = "mp3";
        if (!supportsMp3) {
            mediaType = "audio/midi";
            extension = "mid";
        }
        if (!context.soundOn) {
            return;
        }
        // Volume is set back to 100 before every sound.
        soundPlayer.setVolume(100);
        soundPlayer.play("/snd/" + sound + "." + extension, mediaType, 0, false);
    }

    /**
     * Caches the first table entry whose path contains the trimmed name, ignoring case, and whose
     * type equals the current format: "plop" matches "/snd/plop.mp3".
     */
    private void cacheSound(SoundManager player, String name) {
        if (!context.soundOn) {
            return;
        }
        String mediaType = "audio/mpeg";
        if (!supportsMp3) {
            mediaType = "audio/midi";
        }
        for (int i = 0; i < soundFiles.length; i++) {
            if (soundFiles[i][0].toLowerCase().indexOf(name.toLowerCase().trim()) >= 0) {
                // Reference equality works here because mediaType and the table types are string
                // literals, which Java interns; under MIDI no entry matches, and the log line
                // below is reached.
                if (soundFiles[i][1] == mediaType) {
                    player.cache(soundFiles[i][0], soundFiles[i][1]);
                    return;
                }
            }
        }
        System.out.println("Unable to cache " + name + "(" + mediaType + ")");
    }
}
