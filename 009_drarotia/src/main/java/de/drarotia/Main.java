/*
 * Runs a puzzle game as a MIDlet driven by numbered loading stages. doLoadingStage stores a stage,
 * shows the loading screen and starts a new thread on run(), which waits until that screen is
 * current and then builds or switches to the screen for the stage. The first stage creates sound,
 * config, menu and game canvases and restores name, score, sound flag, full-version flag,
 * per-puzzle progress and the all-solved flag from a record store. exitApplication writes the same
 * six strings back in the same order. Activation text box commands feed a typed code into the
 * activation stage, and start, destroy and exit each call into MobileRated first.
 */
package de.drarotia;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MobileRated;

/**
 * the product's main class
 * 
 */
public class Main extends MIDlet implements Runnable, CommandListener {

	/**
	 * holds the states for each puzzle ( 0: not solved, 1: solved )
	 */
	public int[] puzzleStates; 
	
	public int 		sLevel;
	public boolean 	allLevelsSolved;
	
    public javax.microedition.lcdui.Image image1;
    public javax.microedition.lcdui.Image image2;
    /**
     * Stage numbers are plain ints passed to doLoadingStage and compared in the if-else chain of
     * run(); a value with no branch there only waits for the loading screen and sets the input
     * delay.
     */
    public static final int LS_SPLASH			= 0;
	public static final int LS_MAINMENU			= 1;
	public static final int LS_SINGLEPLAYER		= 2;
	public static final int LS_SOUNDPROMPT		= 4;
	public static final int LS_GAME_RESULT		= 5;
	public static final int LS_NAME_PROMPT		= 6;
	public static final int LS_ACT_PROMPT		= 70;
	public static final int LS_ACTIVATION		= 71;
	public static final int LS_TEXTBOX			= 72;
	public static final int LS_FAILED			= 8;
	
	public static final int LS_EXCEPTION		= 99;
	
	public static final int LS_MORE				= 99;
	
	// sound
	public SoundManager		eventSound;
	/**
	 * Chooses mp3/audio/mpeg or mid/audio/midi in playEventSound and cacheSound; old_con sets it
	 * true and the splash stage then sets it false.
	 */
	public boolean			supportsMP3;
	
	/**
	 * Written by doLoadingStage, then read both by the loader thread in run() and by
	 * releaseScreens to decide what to free.
	 */
	public int 				loadingStage; // current loading stage
	/**
	 * True when no record store existed at start; canvasEventTriggered uses it to pick the sound
	 * prompt or the main menu.
	 */
	public boolean 			firstRun;
	
	public MenuBackground	layout;
	public GameConfig	res;
	public SplashCanvas	splashScreen;
	public SplashCanvas	loadingScreen;
	public MenuCanvas	menuCanvas;
	public GameCanvas	singlePlayerCanvas;
	public String	dbgStr;
	
	/**
	 * Restored from the record store, set by the activation stage and written back by
	 * exitApplication.
	 */
	public boolean	isFullVersion;
	/**
	 * Upper-cased text from the activation box, read only by the LS_ACTIVATION stage.
	 */
	private String 		typedCode;
	
	private javax.microedition.lcdui.TextBox activationBox;
	
	/**
	 * commands are ignored until this time (set to 500ms after a loading stage starts)
	 */
	private long 		ignoreInputUntil;
	//------------------------------------------------------------------------------------------------
	
	
	public String[][] sounds;
	
	/**
	 * used to set a puzzle as solved
	 * @param puzzle
	 */
	public void save(int puzzle) {		
		// -1 means no puzzle to mark; any other value must be a valid index into puzzleStates or
		// an ArrayIndexOutOfBoundsException is thrown.
		if (puzzle != -1)
			this.puzzleStates[puzzle] = 1;
	}
	
	/**
	 * returns true if all puzzles were solved, otherwise false
	 * @return
	 */
	public boolean free() {
		boolean result = true;
		// Checks exactly 20 entries, the length old_con gives the array; a single 0 makes the
		// result false, and any non-zero value counts as solved.
		for (int i=0; i<20; i++) {
			if (this.puzzleStates[i] == 0) result = false;
		}
		
		return result;
	}
	
	/**
	 * returns true if a specified level can be played
	 * @param level
	 * @return not locked
	 */
	public boolean unlocked(int level) {
		// Level 0 is always playable; level n needs puzzleStates[n-1] == 1, so level 3 opens once
		// puzzle 2 is solved. A negative level throws.
		if (level == 0)
			return true;
		else if (this.puzzleStates[level-1] == 1) { // if previous puzzle was solved
			return true;
		}
		return false;
	}

	/**
	 * loading thread: performs the current loading stage
	 */
	public void run() {
		try {
			// Polls every 10 ms because Display.setCurrent may take effect later, so each stage
			// only starts once the loading screen is really shown.
			while (res.display.getCurrent() != this.loadingScreen) { try { Thread.sleep(10); } catch (Exception e) {} }
			
			// commandAction drops every command for the next 500 ms, so a key press meant for the
			// previous screen cannot trigger this one.
			ignoreInputUntil = System.currentTimeMillis() + 500L;
			
			if (this.loadingStage == LS_SPLASH) { 	
				
				try {
					eventSound = new SoundManager();
					eventSound.enableVolume(true);
					eventSound.setVolume(100);
					this.supportsMP3 = false;
					
					trace("supportsMP3: " + supportsMP3);
					
					this.menuCanvas			= new MenuCanvas(this, this.res);
					
					int w = this.loadingScreen.getWidth();
					
					// Screens up to 176 pixels wide get scale 1 and wider ones scale 2; a
					// 240-pixel width gives 2.
					res.scale = w <= 176 ? 1 : 2;

					this.res.refreshPlatform(this.loadingScreen);
					this.res.initFonts();
					
					trace("running with " + res.leftSoftKey + " / " + res.rightSoftKey + " on " + res.platform);
					
					// set up the layout class
					this.layout = new MenuBackground(this.res, w);
					this.layout.load();
					
					this.singlePlayerCanvas = new GameCanvas(this, this.res);
					
					// A missing record store marks the first run and keeps the defaults from
					// old_con; otherwise the six saved strings are loaded.
					this.firstRun = RecordStoreHelper.hasRecordStore(this.res.recordStoreName) == false; // RMS record not found = played for the first time					
					
					if (firstRun == false) {
						String[] data = RecordStoreHelper.loadStringArray(this.res.recordStoreName);
						//											playername			highscore			sound on			full version		puzzles solved	allsolved
						this.res.playerName = data[0] == null ? 	"" : 				data[0];
						this.res.score	= data[1] == null ? 	"" : 				data[1];
						this.res.soundEnabled = 						data[2].equals("true");
						this.isFullVersion	= 					data[3].equals("true");
						// The progress string is comma separated as written by exitApplication,
						// for example "1,1,0,". Missing entries leave their puzzles unchanged, and
						// an entry that fails to parse is traced and left as it was.
						String[] puzzles	= BitmapFont.splitToArray(",", data[4]);
						trace("loaded: " + data[4] + " (" + puzzles.length + ")");
						for(int i = 0; i < puzzleStates.length; i++) {
							if (i < puzzles.length) {					//puzzles[i] will be "1" if puzzle was solved
								try {
									puzzleStates[i] = Integer.parseInt(puzzles[i]);
								} catch (NumberFormatException e) {
									trace("error parsing " + puzzles[i]);
								}
							}
						}
						this.allLevelsSolved	= 					data[5].equals("true");
						
						trace("loaded data: " + res.playerName + " / " + res.score);
					}
					
					//set loadingscreen to "display forever"
					this.loadingScreen.thread = null;
					// After loading, every run goes on to the sound prompt, whether or not it is
					// the first.
					this.doLoadingStage(LS_SOUNDPROMPT);
				} catch(Exception ex) {
					ex.printStackTrace();
					trace(ex.getMessage());
				}				
			} else if (this.loadingStage == LS_SOUNDPROMPT) {
				// instantly remove splashscreen
				this.releaseScreens();
				this.menuCanvas.layoutScreen();
				this.menuCanvas.mode = "sound";
				res.display.setCurrent(this.menuCanvas);
				//set loadingscreen to "display forever"
				this.loadingScreen.thread = null;
			} else if (this.loadingStage == LS_ACT_PROMPT) {
				// instantly remove splashscreen
				this.releaseScreens();
				this.menuCanvas.layoutScreen();
				this.menuCanvas.mode = "activation";
				res.display.setCurrent(this.menuCanvas);
				//set loadingscreen to "display forever"
				this.loadingScreen.thread = null;
			} else if (this.loadingStage == LS_TEXTBOX) {
				// instantly remove splashscreen
				this.releaseScreens();
				
				String lbl = "Your activation code:";
				 
				// The box takes at most 20 characters, and constraint 0 lets any text be typed.
				this.activationBox = new javax.microedition.lcdui.TextBox(lbl, "", 20, 0);
				
				this.activationBox.setCommandListener(this);
				this.activationBox.addCommand(GameConfig.okCommand);
				this.activationBox.addCommand(GameConfig.cancelCommand);
				
				res.display.setCurrent(this.activationBox);
				
				//set loadingscreen to "display forever"
				this.loadingScreen.thread = null;
			} else if (this.loadingStage == LS_ACTIVATION) {
				// A code of zero or one character skips the lookup and leaves isFullVersion as it
				// was.
				if (this.typedCode.length() > 1) {
					// Wrapping the code in commas means only a whole list entry matches, since the
					// list starts and ends with a comma; a fragment of an entry or a string
					// spanning two entries finds nothing.
					this.isFullVersion = (
							",98JCB,98JCA,98JCG,98JBS,98JBL,98JB0,98JB9,98JB8,98JBJ,98JBC,98JBB,98JBA,98JBG,98JAS,98JAL,98JA0,98JA9,98JA8,98JAJ,98JAC,98JAB,98JAA,98JAG,98JGS,98JGL,98JG0,98JG9,98JG8,98JGJ,98JGC,98JGB,98JGA,98JGG,98CSS,98CSL,98CS0,98CS9,98CS8,98CSJ,98CSC,98CSB,98CSA,98CSG,98CLS,98CLL,98CL0,98CL9,98CL8,98CLJ,98CLC,98CLB,98CLA,98CLG,98C0S,98C0L,98C00,98C09,98C08,98C0J,98C0C,98C0B,98C0A,98C0G,98C9S,98C9L,98C90,98C99,98C98,98C9J,98C9C,98C9B,98C9A,98C9G,98C8S,98C8L,98C80,98C89,98C88,98C8J,98C8C,98C8B,98C8A,98C8G,98CJS,98CJL,98CJ0,98CJ9,98CJ8,98CJJ,98CJC,98CJB,98CJA,98CJG,98CCS,98CCL,98CC0,98CC9,98CC8,98CCJ,98CCC,98CCB,98CCA,98CCG,98CBS,98CBL,98CB0,98CB9,98CB8,98CBJ,98CBC,98CBB,98CBA,98CBG,98CAS,98CAL,98CA0,98CA9,98CA8,98CAJ,98CAC,98CAB,98CAA,98CAG,98CGS,98CGL,98CG0,98CG9,98CG8,98CGJ,98CGC,98CGB,98CGA,98CGG,98BSS,98BSL,98BS0,98BS9,98BS8,98BSJ,98BSC,98BSB,98BSA,98BSG,98BLS,98BLL,98BL0,98BL9,98BL8,98BLJ,98BLC,98BLB,98BLA,98BLG,98B0S,98B0L,98B00,98B09,98B08,98B0J,98B0C,98B0B,98B0A,98B0G,98B9S,98B9L,98B90,98B99,98B98,98B9J,98B9C,98B9B,98B9A,98B9G,98B8S,98B8L,98B80,98B89,98B88,98B8J,98B8C,98B8B,98B8A,98B8G,98BJS,98BJL,98BJ0,98BJ9,98BJ8,98BJJ,98BJC,98BJB,98BJA,98BJG,98BCS,98BCL,98BC0,98BC9,98BC8,98BCJ,98BCC,".indexOf(
									(","+this.typedCode+",")) != -1);
				}
				// An already full version passes here even if the typed code was too short to
				// check. Success plays "gameover" and opens the main menu, failure plays "failed"
				// and opens the failed screen.
				if (this.isFullVersion) {
					this.playEventSound("gameover");
					this.doLoadingStage(LS_MAINMENU);
				} else {
					this.playEventSound("failed");
					this.doLoadingStage(LS_FAILED);
				}
			} else if (this.loadingStage == LS_FAILED) {
				// instantly remove splashscreen
				this.releaseScreens();
				this.menuCanvas.layoutScreen();
				this.menuCanvas.mode = "failed";
				res.display.setCurrent(this.menuCanvas);
				//set loadingscreen to "display forever"
				this.loadingScreen.thread = null;
			} else if (loadingStage == LS_MAINMENU) {
				// instantly remove splashscreen
				this.releaseScreens();
				this.menuCanvas.layoutScreen();
				
				// Preloads the "plop" sound before the menu becomes current.
				this.cacheSound(this.eventSound, "plop");
				
				this.menuCanvas.mode = "";
				res.display.setCurrent(this.menuCanvas);
				//set loadingscreen to "display forever"
				this.loadingScreen.thread = null;
			} else if (loadingStage == LS_SINGLEPLAYER) {
				this.releaseScreens();
				this.cacheSound(this.eventSound, "plop");
				
				// The canvas is reset and its resources reloaded each time, because releaseScreens
				// purges them on every other stage.
				this.singlePlayerCanvas.resetToPlay();
				this.singlePlayerCanvas.loadResources();
				res.display.setCurrent(this.singlePlayerCanvas);
				//set loadingscreen to "display forever"
				this.loadingScreen.thread = null;
			} else if (loadingStage == LS_GAME_RESULT) { // game result
				// instantly remove splashscreen
				this.releaseScreens();
				this.menuCanvas.layoutScreen();
				
				this.menuCanvas.mode = "result";
				res.display.setCurrent(this.menuCanvas);
				//set loadingscreen to "display forever"
				this.loadingScreen.thread = null;
			} else if (loadingStage == LS_MORE) {
				// instantly remove splashscreen
				this.releaseScreens();
				this.menuCanvas.layoutScreen();
				try {
					// When openLinkEnabled is false no further screen is chosen here.
					// platformRequest returning true means the MIDlet must exit before the request
					// can proceed, so the app exits; false returns to the main menu, as does any
					// exception.
					if (AppLinks.openLinkEnabled) {
						if (this.platformRequest(AppLinks.serverUrl)) 
							this.exitApplication();
						else 
							this.doLoadingStage(LS_MAINMENU);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					this.doLoadingStage(LS_MAINMENU);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * frees displayables that are no longer used (garbage collector)
	 */
	private void releaseScreens() {
		// The splash image is freed only after the splash stage has passed, and splashScreen is
		// cleared only when its image was still loaded.
		if (this.loadingStage != LS_SPLASH && this.splashScreen != null) {
			if (this.splashScreen.image == null == false) { // image still loaded
				this.splashScreen.releaseImage();
				this.splashScreen = null;
			}
		}
		// The activation box is dropped on every stage except the one that shows it.
		if (this.loadingStage != LS_TEXTBOX) {
			this.activationBox = null;
		}
		// The menu canvas is reset only on entering the game and only while its panel image is
		// loaded; the game canvas is purged on every other stage.
		if (this.loadingStage == LS_SINGLEPLAYER) {
			//free the canvas
			if (this.menuCanvas != null && this.menuCanvas.panelImage == null == false) {
				this.menuCanvas.reset();
			}
		}
		if (this.loadingStage != LS_SINGLEPLAYER && this.singlePlayerCanvas != null) {
			//free the canvas
			singlePlayerCanvas.purgeResources();
		}
	}
	
	/**
	 * stores the score and returns to the main menu
	 * @param highscore
	 */
	public void saveScore(int highscore) {
		// The score is kept only in memory as a string and reaches the record store on exit.
		this.res.score = "" + highscore;
		this.doLoadingStage(LS_MAINMENU);
	}
	
	/**
	 * tells the thread what to do
	 * @param loadingStage
	 */
	public void doLoadingStage(int loadingStage) {
		// Each call starts a new loader thread. That thread reads loadingStage only after the
		// loading screen is current, so it acts on the latest stage set.
		System.out.println("Starting loading state: " + loadingStage);
		this.loadingStage = loadingStage;

		this.res.display.setCurrent(this.loadingScreen);

		this.loadingScreen.startThread();
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Ignores unconditional and always runs the full exit path.
	 */
	protected void old_da(boolean unconditional) throws MIDletStateChangeException {
		this.exitApplication();
	}
	
	/**
	 * performs pre-exit actions (stops sounds, writes settings and progress to RMS)
	 */
	public void exitApplication() {
		try {
			this.stopEventSound();
			
			this.releaseScreens();
			this.loadingScreen.releaseImage();
			
			//write settings to RMS and exit
			String puzzles = "";
			// Appends every state followed by a comma, so {1,1,0} becomes "1,1,0,", the format the
			// loader in run() splits.
			for (int i=0; i<puzzleStates.length; i++) {
				puzzles += "" + Integer.toString(puzzleStates[i]) + ","; 
			}
			trace("puzzles: " + puzzles);
			
			String allSolved = this.allLevelsSolved ? "true" : "false";
			//										playername			highscore			sound on			full version		puzzles solved		allsolved			
			String[] dataStr = new String[] { res.playerName,	res.score,			res.soundEnabled ? "true" : "false", this.isFullVersion ? "true" : "false", puzzles, 			allSolved			};
			RecordStoreHelper.save(this.res.recordStoreName, dataStr);
		} catch (Exception ex) {
			// Any failure while saving is only traced, and the MIDlet still goes on to exit.
			trace("Exception @ Main.exitApplication() " + ex);
		}
		
		System.gc();
		
		this.notifyDestroyed2();
	}

	public void canvasEventTriggered(javax.microedition.lcdui.Canvas source) {
		// Only events from the splash screen are handled; other canvases are ignored.
		if (source == this.splashScreen) {
			if (firstRun) 
				this.doLoadingStage(LS_SOUNDPROMPT);
			else
				this.doLoadingStage(LS_MAINMENU);
		}
	}

	public void commandAction(javax.microedition.lcdui.Command cmd, javax.microedition.lcdui.Displayable dis) {
	    
		// ignore commands shortly after a loading stage was started
		if (this.ignoreInputUntil > System.currentTimeMillis()) {
			return;
		}
		
		// OK sends the upper-cased text to the activation stage; any other command on the box
		// returns to the activation prompt.
		if (dis == this.activationBox) {
			if (cmd == GameConfig.okCommand) {
			    this.typedCode = this.activationBox.getString().toUpperCase();
			    this.doLoadingStage(LS_ACTIVATION);
			} else {
			    this.doLoadingStage(LS_ACT_PROMPT);
			}
		}
	}
	
	public void showActivation() {
		this.doLoadingStage(LS_TEXTBOX);
	}

	/**
	 * plays a sound from /snd/ on the "eventSound" player
	 */
	public void playEventSound(String name) {
		String mime = "audio/mpeg";
		String ext = "mp3";
		
		// The file extension and MIME type are switched together, so "plop" becomes
		// "/snd/plop.mid" with audio/midi.
		if (this.supportsMP3 == false) {
			mime = "audio/midi";
			ext = "mid";			
		}
		
		String sndPath = "/snd/" + name + "." + ext;
		
		this.doSound(this.eventSound, sndPath, mime, 0, 100, false);
	}
	
	public void stopEventSound() {
		this.eventSound.unload();
	}
	
	public void startSoundLoop() {
		// Plays the looping music file at full volume with loops set to -1, and does nothing when
		// sound is off.
		this.doSound(this.eventSound, "/snd/music.mid", "audio/midi", -1, 100, false);
	}
	
	public void stopSoundLoop() {
		this.eventSound.unload();
	}
	
	/**
	 * plays a sound on the specified player
	 * @param sound
	 * @param path (result: /snd/something.mp3)
	 * @param mimetype
	 * @param loops
	 * @param volume
	 * @param prefetch
	 */
	public void doSound(SoundManager sound, String path, String mimetype, int loops, int volume, boolean prefetch) {
		// Nothing is played when sound is disabled, so callers need no check of their own.
		if (!res.soundEnabled)
			return;
		
		sound.setVolume(volume);
		
		sound.playSound(path, mimetype, loops, prefetch);
	}
	
	public void cacheSound(SoundManager sound, String name) {
		if (!res.soundEnabled)
			return;

		String mime = "audio/mpeg";
		if (this.supportsMP3 == false) {
			mime = "audio/midi";
		}
		
		boolean cached = false;
		
		for (int i=0; i<this.sounds.length; i++) {
			// Matches the name case-insensitively as a substring of the path, so "plop" finds
			// "/snd/plop.mp3", and caches the first entry that also has the chosen MIME type. The
			// table holds only audio/mpeg entries, so a midi MIME finds none and is traced.
			if (this.sounds[i][0].toLowerCase().indexOf(name.toLowerCase().trim()) >= 0) { // find "/snd/[name].[ext]"
				if (this.sounds[i][1] == mime) { // find the first sound using the same mimetype
					sound.cacheSound(this.sounds[i][0], this.sounds[i][1]);
					cached = true;
					break;
				}
			}
		}
		
		if (!cached) {
			trace("Unable to cache " + name + "(" + mime + ")");
		}
	}
	
	/**
	 * prints a debug message
	 * @param s
	 */
	public void trace(String s) {
		System.out.println(s);
	}
	
	public void pauseApp() {
	}
	
	public void old_sa() {
	}

	public void old_con() {
		// 20 puzzles, all unsolved until the record store is read.
		this.puzzleStates 		= new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		this.sLevel 			= 0;
		this.allLevelsSolved	= false;
		
		this.supportsMP3		= true;
		this.loadingStage 		= LS_SPLASH;
		this.firstRun			= true;
		this.layout				= null;
		this.res 				= null;
		this.splashScreen 		= null;
		this.loadingScreen		= null;
		this.menuCanvas 		= null;
		this.singlePlayerCanvas	= null;
		this.dbgStr				= "";
		this.isFullVersion		= false;
		this.typedCode			= "";
		
		this.ignoreInputUntil	= 0L;
		
		this.sounds = new String[][] {
			{"/snd/home.mp3",		"audio/mpeg"},
			{"/snd/launch.mp3",		"audio/mpeg"},
			{"/snd/levelsolved.mp3","audio/mpeg"},
			{"/snd/gamesolved.mp3",	"audio/mpeg"},
			{"/snd/plop.mp3",		"audio/mpeg"}
		};
		
		// set up the resources, show the loading screen and start the loading thread
		this.res = new GameConfig();
		this.res.display = javax.microedition.lcdui.Display.getDisplay(this);

		// The loading screen is the screen every stage switch shows first and that run() waits
		// for.
		this.loadingScreen = new SplashCanvas(this, "/loading.png", true);
		
		this.res.display.setCurrent(this.loadingScreen);
		
		this.loadingScreen.startThread();
		// With LS_SPLASH set, the thread started next performs the full first-time setup.
		this.loadingStage = LS_SPLASH;
		
		Thread t = new Thread(this);
		t.start();
	}
	
	protected final void startApp() throws MIDletStateChangeException {
			// Result 0 runs the full setup and then old_sa, 2 runs only old_sa, and any other
			// result does neither.
			int r = MobileRated.mr_startApp(this);
			
			if (r == 0) {
				this.old_con();
				this.old_sa();
			} else if (r == 2) {
				this.old_sa();
			}
	}
	
	protected final void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
		this.old_da(unconditional);
		// Exit and saving already ran through old_da; a true result then refuses the destroy by
		// throwing.
		if(MobileRated.mr_destroyApp(unconditional)) {
			throw new MIDletStateChangeException();
		}
	}
	
	public final void destroyApp2(boolean unconditional) {
		try {
			// The exception declared by old_da is swallowed, so callers get no signal.
			this.old_da(unconditional);
		} catch(javax.microedition.midlet.MIDletStateChangeException e)	{
		}
	}
	
	public final void notifyDestroyed2() {
		// The platform is told the MIDlet is destroyed only when mr_notifyDestroyed returns false.
		if (MobileRated.mr_notifyDestroyed() == false)
			this.notifyDestroyed();
	}
	
}
