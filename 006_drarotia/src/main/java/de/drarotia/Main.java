/*
 * Runs a phone game's life cycle as a chain of numbered loading states. Each startLoading call
 * records a state, shows the animated loading screen and starts a new thread whose run() builds or
 * switches to the screen for that state. The first run creates the shared resources and reads the
 * saved state. State 71 checks an entered activation code against a fixed list. saveAndExit writes
 * the saved fields back to the record store in the same order that run() reads them.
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

// MASTER CLASS FOR THIS MIDLET
public class Main extends MIDlet implements Runnable, CommandListener {

	// GENRAL
	public boolean firstRun = true;
	/**
	 * Read only by run() and releaseScreens(); each startLoading call overwrites it before it
	 * starts the next thread.
	 */
	private int loadState = 0; // state handled by the next run() (0 = initial loading, 2 = game)

	// GENRAL
	public GameConfig resources = null; // global resources and functions
	public BackgroundRenderer background = null; // menu background

	// LOADING
	public LoadingScreen splashScreen = null; // splash image
	public LoadingScreen loadingScreen = null; // for initial loading and "please wait" screens
	public MenuCanvas menuScreen = null; // the menu, also for sound option, instructions, activation and result screens

	// GAME
	public PlayScreen playScreen = null; // game itself
	/**
	 * Restored from saved slot 3 and set again by the activation check; it picks the result screen
	 * and is saved on exit.
	 */
	public boolean won = false;

	// SOUND
	private SoundManager soundManager = null;
	/**
	 * Decided once in state 0; playSound and cacheSound then use either .mp3/audio/mpeg or
	 * .mid/audio/midi.
	 */
	private boolean mp3Supported = true;

	// -------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	public Main() {
		// The display and configuration must exist before any screen is built, because every later
		// state reaches the display through resources.
		resources = new GameConfig();
		resources.display =  Display.getDisplay(this);

		loadingScreen = new LoadingScreen(this, "/loading.png", true);
		resources.display.setCurrent(loadingScreen);
		loadingScreen.startAnimation();

		// now start the loader thread
		loadState = 0;
		(new Thread(this)).start();

	} // END CONSTRCUTOR

	// -------------------------------------------------------------------------------------------
	// LOAD THINGS
	public void run()
	{
		// Any exception that escapes a state branch is swallowed here, which leaves the loading
		// screen showing.
		try
		{
			// make sure the loading image is there
			while (resources.display.getCurrent() != loadingScreen)
			{
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			// Commands that arrive in the next 500 ms are ignored by commandAction.
			inputBlockUntil = System.currentTimeMillis()+500;

			if (loadState == 0)
			{
				try {
				soundManager = new SoundManager();
				soundManager.enableVolumeControl(true);
				soundManager.setVolume(100);

				mp3Supported = (SoundManager.findMimeType("audio/mpeg")!=null);

				// GENERAL MENU RESOURCES
				menuScreen = new MenuCanvas(this, resources);

				int canvasWidth = loadingScreen.getWidth();

				// Small screens use mode 1, for example a width of 176 gives 1 and 240 gives 2.
				resources.screenMode = (canvasWidth<=176)?1:2;

				resources.initPlatform(loadingScreen);
				resources.initFonts();


				// GENERAL BACKGROUND
				background = new BackgroundRenderer(resources, canvasWidth);
				background.tileImage = GameConfig.loadImage("/gameBG.png");
				// The title header is loaded only when the screen is taller than 220 pixels.
				if (background.config.screenHeight>220)
				background.headerImage = GameConfig.loadImage("/game/title.png");
				background.footerImage = GameConfig.loadImage("/mesh.png");

				splashScreen = new LoadingScreen(this, "/splash.png", true);

				// GAME
				playScreen = new PlayScreen(this, resources);

				// load saved state, if any
				firstRun = !RecordStoreHelper.hasRecordStore(resources.appId);
				// Slots 0 to 3 hold statusText, highscore, the sound flag and the won flag,
				// matching the order saveAndExit writes them.
				if (!firstRun)
				{
					String[] loadData = RecordStoreHelper.loadStringArray(resources.appId);
					resources.statusText = (loadData[0] == null) ? "" : loadData[0];
					resources.highscore = (loadData[1] == null) ? "" : loadData[1];
					resources.soundEnabled = loadData[2].equals("true");
					won = loadData[3].equals("true");
				}

				// show the splash screen
				resources.display.setCurrent(splashScreen);
				// Dropping the animation lets the loading screen stop animating once another
				// screen is shown.
				loadingScreen.animation = null;
				} catch (Exception e) {e.printStackTrace(); }
			}
			else if (loadState == 4)
			{
				releaseScreens();
				menuScreen.updateLayout();

				menuScreen.screenState = "sound";
				resources.display.setCurrent(menuScreen);
				loadingScreen.animation = null;
			}
			else if (loadState == 70)
			{
				releaseScreens();
				menuScreen.updateLayout();

				menuScreen.screenState = "activation";
				resources.display.setCurrent(menuScreen);
				loadingScreen.animation = null;
			}
			else if (loadState == 72)
			{
				releaseScreens();
				// The text box accepts up to 20 characters of any kind, and its commands come back
				// to commandAction.
				codeBox =
		            new TextBox("Your activation code:", "",
		            			20, TextField.ANY);
				codeBox.setCommandListener(this);
		        codeBox.addCommand(GameConfig.okCommand);
		        codeBox.addCommand(GameConfig.cancelCommand);

				resources.display.setCurrent(codeBox);
				loadingScreen.animation = null;
			}
			else if (loadState == 71)
			{

				// An input of one character or none leaves won at its previous value.
				if (activationCode.length() > 1)
				{
					String validCodes = ",12345,98JHA,98JHG,98JNP,98JNL,98JN0,98JN9,98JN8,98JNJ,98JNH,98JNN,98JNA,98JNG,98JAP,98JAL,98JA0,98JA9,98JA8,98JAJ,98JAH,98JAN,98JAA,98JAG,98JGP,98JGL,98JG0,98JG9,98JG8,98JGJ,98JGH,98JGN,98JGA,98JGG,98HPP,98HPL,98HP0,98HP9,98HP8,98HPJ,98HPH,98HPN,98HPA,98HPG,98HLP,98HLL,98HL0,98HL9,98HL8,98HLJ,98HLH,98HLN,98HLA,98HLG,98H0P,98H0L,98H00,98H09,98H08,98H0J,98H0H,98H0N,98H0A,98H0G,98H9P,98H9L,98H90,98H99,98H98,98H9J,98H9H,98H9N,98H9A,98H9G,98H8P,98H8L,98H80,98H89,98H88,98H8J,98H8H,98H8N,98H8A,98H8G,98HJP,98HJL,98HJ0,98HJ9,98HJ8,98HJJ,98HJH,98HJN,98HJA,98HJG,98HHP,98HHL,98HH0,98HH9,98HH8,98HHJ,98HHH,98HHN,98HHA,98HHG,98HNP,98HNL,98HN0,98HN9,98HN8,98HNJ,98HNH,98HNN,98HNA,98HNG,98HAP,98HAL,98HA0,98HA9,98HA8,98HAJ,98HAH,98HAN,98HAA,98HAG,98HGP,98HGL,98HG0,98HG9,98HG8,98HGJ,98HGH,98HGN,98HGA,98HGG,98NPP,98NPL,98NP0,98NP9,98NP8,98NPJ,98NPH,98NPN,98NPA,98NPG,98NLP,98NLL,98NL0,98NL9,98NL8,98NLJ,98NLH,98NLN,98NLA,98NLG,98N0P,98N0L,98N00,98N09,98N08,98N0J,98N0H,98N0N,98N0A,98N0G,98N9P,98N9L,98N90,98N99,98N98,98N9J,98N9H,98N9N,98N9A,98N9G,98N8P,98N8L,98N80,98N89,98N88,98N8J,98N8H,98N8N,98N8A,98N8G,98NJP,98NJL,98NJ0,98NJ9,98NJ8,98NJJ,98NJH,98NJN,98NJA,98NJG,98NHP,98NHL,98NH0,98NH9,98NH8,98NHJ,98NHH,";

					// Wrapping the input in commas means only whole entries match. For example,
					// "ABC" is found only if ",ABC," appears, and never as part of a longer code.
					won = (validCodes.indexOf(","+activationCode+",") != -1);
				}

				// Each outcome plays its sound and then starts a new loading state on a new
				// thread.
				if (won)
				{
					playSound("gameover");
					startLoading(1);
				}
				else
				{
					playSound("failed");
					startLoading(8);
				}

			}
			else if (loadState == 8)
			{
				releaseScreens();
				menuScreen.updateLayout();

				menuScreen.screenState = "failed";
				resources.display.setCurrent(menuScreen);
				loadingScreen.animation = null;
			}
			else if (loadState == 1)
			{
				releaseScreens();
				menuScreen.updateLayout();

				// Caching happens only when sound is enabled; see cacheSound.
				cacheSound(soundManager, "plop");

				menuScreen.screenState = "";
				resources.display.setCurrent(menuScreen);
				loadingScreen.animation = null;
			}
			else if (loadState == 2)
			{
				releaseScreens();
				cacheSound(soundManager, "plop");
				// The play screen is reset before it starts, so every game in state 2 begins
				// fresh.
				playScreen.reset();
				playScreen.start();
				resources.display.setCurrent(playScreen);
				loadingScreen.animation = null;
			}
			else if (loadState == 5)
			{
				releaseScreens();
				menuScreen.updateLayout();

				menuScreen.screenState = "result";
				resources.display.setCurrent(menuScreen);
				loadingScreen.animation = null;
			}
			else if (loadState == 99)
			{
				releaseScreens();
				menuScreen.updateLayout();

				try {
					if (AppLinks.openLinkEnabled)
					{
						// platformRequest returning true means the app must exit before the
						// request is handled, so the state is saved and the app quits. Otherwise,
						// and on any exception, the main menu is shown.
						if (platformRequest(AppLinks.upgradeUrl))
							saveAndExit();
						else
							startLoading(1);
					}
				} catch (Exception e) { e.printStackTrace(); startLoading(1); }
			}
		} catch (Exception e) {}
	}

	/**
	 * Frees screens that the next state does not need, depending on loadState. The splash is
	 * released in any state after the first. The code box is kept only for state 72. Menu images
	 * are freed only when the game starts. The play screen is stopped in every state except 2.
	 */
	private void releaseScreens()
	{
		if (loadState != 0)
		if (splashScreen != null)
		if (splashScreen.image != null)
		{
			splashScreen.release();
			splashScreen = null;
		}
		if (loadState != 72)
		codeBox = null;
		if (loadState == 2)
		if (menuScreen != null)
		if (menuScreen.panelImage != null)
		{
			menuScreen.releaseResources();
		}

		if (loadState != 2)
		if (playScreen != null)
		{
			playScreen.stop();
		}
	}

	// -------------------------------------------------------------------------------------------
	// Loading State transitions
    private long inputBlockUntil = 0;
	/**
	 * Can be called from the UI thread or from a running loader thread. Either way it spawns
	 * another loader thread, which does the work after the loading screen is shown.
	 */
	public final void startLoading(int state)
	{
		System.out.println("Starting loading state: "+state);
		loadState = state;
		resources.display.setCurrent(loadingScreen);
		loadingScreen.startAnimation();

		(new Thread(this)).start();
	}


    // -------------------------------------------------------------------------------------------
    // Stop sounds pause things and exit

	// MIDlet Callback: App is commanded to exit
	protected void destroyApp(boolean unconditional) {
		// Saves and quits whether or not the exit is unconditional.
		saveAndExit();
	}

	// Clean up stuff and exit the MIDlet
	public final void saveAndExit() {

		// If an exception is thrown before or during the save, the rest of this block is skipped,
		// but gc and notifyDestroyed still run.
		try
		{
			// kill ingame sounds
			soundManager.stop();

			releaseScreens();
			loadingScreen.release();

			// save user state: insert vars to save here !
			String[] saveData = new String[4];
			saveData[0] = resources.statusText;
			saveData[1] = resources.highscore;
			saveData[2] = resources.soundEnabled?"true":"false";
			saveData[3]  = won?"true":"false";

			// write all entries as one record into the record store
			try {
				// The store is created if missing. All fields go into a single record: an int
				// count followed by that many UTF strings.
				RecordStore store = RecordStore.openRecordStore(resources.appId, true);
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				if (saveData != null)
				{
					try {
						dataStream.writeInt(saveData.length);
						for (int i=0; i<saveData.length; i++)
						{
							// Null fields are stored as empty strings, so loading reads back ""
							// rather than null.
							if (saveData[i] == null) saveData[i] = "";
							dataStream.writeUTF(saveData[i]);
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
				byte[] bytes = byteStream.toByteArray();
				// The store keeps one record with id 1. It is overwritten when it exists and added
				// on the first save.
				if (store.getNumRecords() > 0)
					store.setRecord(1, bytes, 0, bytes.length);
				else
				{
					try {
						store.addRecord(bytes, 0, bytes.length);
					} catch (Exception e) { e.printStackTrace(); }
				}
				store.closeRecordStore();
			} catch (Exception e) { e.printStackTrace(); }

		} catch (Exception e) { }

		System.gc();
		notifyDestroyed();
	}






	private String activationCode = "";
	private TextBox codeBox = null; // enter activation code

	public void startApp() {}

    public void pauseApp() {}

	public void commandAction(Command command, Displayable item)
	{
		// Input is ignored for 500 ms after a loader thread takes over, so a key press meant for
		// the previous screen is not applied.
		if (inputBlockUntil > System.currentTimeMillis())
			return;
		// user has input an activation code
		if (item == codeBox)
		{
			// OK stores the upper-cased text and checks it in state 71. Any other command on the
			// box returns to the activation screen (state 70).
			if (command == GameConfig.okCommand)
			{
				activationCode = codeBox.getString().toUpperCase();
				startLoading(71);
				return;
			}
			else startLoading(70);
		}
	}

	// -------------------------------------------------------------------------------------------
	// How to play sounds
	private String[][] soundFiles =
	{
		{"/snd/collapse1.mp3", "audio/mpeg"},
		{"/snd/collapse2.mp3", "audio/mpeg"},
		{"/snd/failed.mp3", "audio/mpeg"},
		{"/snd/plop.mp3", "audio/mpeg"},
		{"/snd/gameover.mp3", "audio/mpeg"},
	};

	/**
	 * Builds the path from the name. For example, "failed" becomes /snd/failed.mp3, or
	 * /snd/failed.mid without MP3 support. The sound plays at full volume, only when sound is
	 * enabled.
	 */
	public final void playSound(String name)
	{
		String type = "audio/mpeg";
		String ending = "mp3";
		if (!mp3Supported)
		{
			type = "audio/midi";
			ending = "mid";
		}

		if (resources.soundEnabled)
		{
			soundManager.setVolume(100);
			soundManager.play("/snd/"+name+"."+ending,type,0,false);
		}
	}

	/**
	 * Caches the first soundFiles entry whose path contains the trimmed name, ignoring case, and
	 * whose type equals the chosen type. It stops at the first match.
	 */
	private void cacheSound(SoundManager m, String name)
	{
		if (!resources.soundEnabled) return;

		String type = "audio/mpeg";
		if (!mp3Supported) type = "audio/midi";

		for (int i=0; i<soundFiles.length; i++)
		{
			// This is a substring test, so "plop" matches /snd/plop.mp3 and "collapse" would match
			// collapse1 first.
			if (soundFiles[i][0].toLowerCase().indexOf(name.toLowerCase().trim()) >= 0)
			if (soundFiles[i][1] == type)
			{
				m.cache(soundFiles[i][0],soundFiles[i][1]);
				return;
			}
		}
	}

} // END MIDLET CLASS
