/*
 * Drives the MIDlet through numbered loading stages. doLoadingStage stores the stage in the shared
 * loadingStage field, shows the loading screen and starts a new thread on run. That thread waits
 * until the loading screen is current, then does the stage's work and shows the target screen. The
 * first stage builds the sound manager, canvases, fonts and layout, and reads saved data.
 * exitApplication writes the player name, score, sound flag and full-version flag, in the order
 * that the first stage reads them back as indices 0 to 3.
 */
package de.drarotia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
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
	/**
	 * Stage numbers passed to doLoadingStage. run chooses its branch by comparing loadingStage
	 * with these values.
	 */
	public static final int LS_SPLASH = 0;
	public static final int LS_MAINMENU = 1;
	public static final int LS_SINGLEPLAYER = 2;
	
	public static final int LS_SOUNDPROMPT = 4;
	public static final int LS_GAME_RESULT = 5;
	public static final int LS_NAME_PROMPT = 6;
	public static final int LS_ACT_PROMPT = 70;
	public static final int LS_ACTIVATION = 71;
	public static final int LS_TEXTBOX = 72;
	public static final int LS_FAILED = 8;
	public static final int LS_EXCEPTION = 99;
	public static final int LS_MORE = 99;
	public SoundManager eventSound;
	public boolean supportsMP3 = true;

	public int loadingStage = 0;
	public boolean firstRun = true;
	
	public MenuBackground layout = null;

	public GameConfig res = null;
	public SplashCanvas splashScreen = null;
	public SplashCanvas loadingScreen = null;
	public MenuCanvas menuCanvas = null;
	public GameCanvas singlePlayerCanvas = null;

	public String dbgStr = "";
	public boolean isFullVersion = false;
	private String activationInput = "";
	private TextBox activationBox;
	// protect from buttons on the new screen
	private long nextInputTime = 0;
	
	/**
	 * Path and mime pairs searched by cacheSound.
	 */
	public String[][] sounds = {
			{"/snd/music.mid", "audio/midi"},
			{"/snd/plop.mid", "audio/midi"},
			{"/snd/gameover.mid", "audio/midi"},
	};

	/**
	 * Constructor for Main. Shows the loading screen and starts the
	 * loading thread.
	 */
	public Main()
	{
		res = new GameConfig();
		res.display = Display.getDisplay(this);

		loadingScreen = new SplashCanvas(this,"/loading.png", true);
		res.display.setCurrent(loadingScreen);
		loadingScreen.startThread();

		loadingStage = LS_SPLASH;
		(new Thread(this)).start();
	}

	/**
	 * Implements the Runnable interface. Waits until the loading screen is shown,
	 * then performs the work of the current loading stage and switches to the
	 * screen belonging to it.
	 */
	public void run()
	{
		try
		{			
			// wait till the loading screen is current
			while (res.display.getCurrent() != loadingScreen)
			{
				try {
					Thread.sleep(10);
				} catch (Exception e) {					
				}
			}
			// Opens a 500 ms window in which commandAction ignores commands, so a key press meant
			// for the previous screen does not act on the new one.
			nextInputTime = System.currentTimeMillis() + 500;

			if (loadingStage == LS_SPLASH)
			{				
				try {
					eventSound = new SoundManager();
					eventSound.enableVolume(true);
					eventSound.setVolume(100);
					supportsMP3 = SoundManager.findSupportedMime("audio/mpeg") == null ? false : true;
					trace("supportsMP3: "+supportsMP3);


					menuCanvas = new MenuCanvas(this, res);

					int w = loadingScreen.getWidth();
					// Devices wider than 176 pixels use scale 2: a width of 240 gives 2, and a
					// width of 176 gives 1.
					res.scale = w > 176 ? 2 : 1;

					res.refreshPlatform(loadingScreen);				
					// create the bitmap fonts
					res.initFonts();

					trace(new StringBuffer().append("running with ").append(res.leftSoftKey).append(" / ").append(res.rightSoftKey).append(" on ").append(res.platform).toString());

					// create the layout objects for the game
					layout = new MenuBackground(res, w);
					layout.load();

					// splash screen
					splashScreen = new SplashCanvas(this,"/splash.png", true);

					// game canvas
					singlePlayerCanvas = new GameCanvas(this, res);


					// load saved data if a record store exists
					firstRun = !RecordStoreHelper.hasRecordStore(res.recordStoreName);
					if (firstRun == false)
					{
						String[] arS = RecordStoreHelper.loadStringArray(res.recordStoreName);
						res.playerName = arS[0] == null ? "" : arS[0];
						res.score = arS[1] == null ? "" : arS[1];
						// A missing flag reads as false, because anything except the exact text
						// "true" is treated as off.
						res.soundEnabled = arS[2].equals("true");
						isFullVersion = arS[3].equals("true");
						trace("loaded data: "+res.playerName + " / " + res.score);
					}
					res.display.setCurrent(splashScreen);


					// Clears the loading screen's thread reference once the target screen has been
					// set. Every branch ends this way.
					loadingScreen.thread = null;
					trace("done");
				} catch (Exception e) {
					e.printStackTrace();
					trace(e.getMessage());
				}

			}
			else if (loadingStage == LS_SOUNDPROMPT)
			{
				releaseScreens();
				menuCanvas.layoutScreen();
				menuCanvas.mode = "sound";
				res.display.setCurrent(menuCanvas);

				loadingScreen.thread = null;
			}
			else if (loadingStage == LS_ACT_PROMPT)
			{
				releaseScreens();
				menuCanvas.layoutScreen();
				menuCanvas.mode = "activation";
				res.display.setCurrent(menuCanvas);
				loadingScreen.thread = null;

			}
			else if (loadingStage == LS_TEXTBOX)
			{
				releaseScreens();
				activationBox = new TextBox("Your activation code:", "", 20, TextField.ANY);
				activationBox.setCommandListener(this);
				activationBox.addCommand(GameConfig.okCommand);			
				activationBox.addCommand(GameConfig.cancelCommand);
				res.display.setCurrent(activationBox);
				loadingScreen.thread = null;
			}
			else if (loadingStage == LS_ACTIVATION)
			{
				// Input of zero or one character skips the lookup, so isFullVersion keeps whatever
				// value it already had.
				if (activationInput.length() > 1)
				{
					final String codes = ",23XVC,23XVA,23XVF,23XCT,23XCY,23XC1,23XC2,23XC3,23XCX,23XCV,23XCC,23XCA,23XCF,23XAT,23XAY,23XA1,23XA2,23XA3,23XAX,23XAV,23XAC,23XAA,23XAF,23XFT,23XFY,23XF1,23XF2,23XF3,23XFX,23XFV,23XFC,23XFA,23XFF,23VTT,23VTY,23VT1,23VT2,23VT3,23VTX,23VTV,23VTC,23VTA,23VTF,23VYT,23VYY,23VY1,23VY2,23VY3,23VYX,23VYV,23VYC,23VYA,23VYF,23V1T,23V1Y,23V11,23V12,23V13,23V1X,23V1V,23V1C,23V1A,23V1F,23V2T,23V2Y,23V21,23V22,23V23,23V2X,23V2V,23V2C,23V2A,23V2F,23V3T,23V3Y,23V31,23V32,23V33,23V3X,23V3V,23V3C,23V3A,23V3F,23VXT,23VXY,23VX1,23VX2,23VX3,23VXX,23VXV,23VXC,23VXA,23VXF,23VVT,23VVY,23VV1,23VV2,23VV3,23VVX,23VVV,23VVC,23VVA,23VVF,23VCT,23VCY,23VC1,23VC2,23VC3,23VCX,23VCV,23VCC,23VCA,23VCF,23VAT,23VAY,23VA1,23VA2,23VA3,23VAX,23VAV,23VAC,23VAA,23VAF,23VFT,23VFY,23VF1,23VF2,23VF3,23VFX,23VFV,23VFC,23VFA,23VFF,23CTT,23CTY,23CT1,23CT2,23CT3,23CTX,23CTV,23CTC,23CTA,23CTF,23CYT,23CYY,23CY1,23CY2,23CY3,23CYX,23CYV,23CYC,23CYA,23CYF,23C1T,23C1Y,23C11,23C12,23C13,23C1X,23C1V,23C1C,23C1A,23C1F,23C2T,23C2Y,23C21,23C22,23C23,23C2X,23C2V,23C2C,23C2A,23C2F,23C3T,23C3Y,23C31,23C32,23C33,23C3X,23C3V,23C3C,23C3A,23C3F,23CXT,23CXY,23CX1,23CX2,23CX3,23CXX,23CXV,23CXC,23CXA,23CXF,23CVT,23CVY,23CV1,23CV2,23CV3,23CVX,23CVV,";
					// The input is wrapped in commas before the search, so only a whole
					// comma-delimited entry matches. A partial entry fails because the list has no
					// comma directly after it.
					isFullVersion = codes.indexOf(new StringBuffer().append(",").append(activationInput).append(",").toString())!= -1;
				}
				if (isFullVersion)
				{
					playEventSound("gameover");
					doLoadingStage(LS_MAINMENU);					
				}
				else
				{
					playEventSound("failed");
					doLoadingStage(LS_FAILED);
				}				
			}
			else if (loadingStage == LS_FAILED)
			{
				releaseScreens();
				menuCanvas.layoutScreen();
				menuCanvas.mode = "failed";
				res.display.setCurrent(menuCanvas);
				loadingScreen.thread = null;
			}
			else if (loadingStage == LS_MAINMENU)
			{				
				releaseScreens();
				menuCanvas.layoutScreen();				
				cacheSound(eventSound, "plop");
				menuCanvas.mode = "";
				res.display.setCurrent(menuCanvas);
				loadingScreen.thread = null;
			}
			else if (loadingStage == LS_SINGLEPLAYER)
			{
				releaseScreens();
				
				// start the game
				cacheSound(eventSound, "plop");
				singlePlayerCanvas.resetToPlay();
				singlePlayerCanvas.loadResources();
				res.display.setCurrent(singlePlayerCanvas);

				loadingScreen.thread = null;
				trace("game:"+singlePlayerCanvas);				
			}
			else if (loadingStage == LS_GAME_RESULT)
			{
				releaseScreens();
				menuCanvas.layoutScreen();
				menuCanvas.mode = "result";
				res.display.setCurrent(menuCanvas);
				loadingScreen.thread = null;
			}
			else if (loadingStage == LS_MORE)
			{
				releaseScreens();
				menuCanvas.layoutScreen();
				try
				{
					if (AppLinks.openLinkEnabled)
					{
						// Under MIDP, a true result means the MIDlet must exit before the platform
						// can handle the request, so the app shuts down. A false result returns to
						// the main menu.
						if (platformRequest(AppLinks.serverUrl))
						{
							exitApplication();					
						}
						else
						{
							doLoadingStage(LS_MAINMENU);
						}						
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					doLoadingStage(LS_MAINMENU);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Frees what the next stage does not need. The splash image is released once the first stage
	 * is over. The activation box is dropped except when the stage is LS_TEXTBOX. The menu is
	 * reset when entering the game. Game resources are purged for every stage other than
	 * LS_SINGLEPLAYER.
	 */
	private void releaseScreens()
	{
		if ((loadingStage != LS_SPLASH) && (splashScreen != null) && (splashScreen.image == null) == false)
		{
			splashScreen.releaseImage();

			splashScreen = null;
		}
		if (loadingStage != LS_TEXTBOX)
		{
			activationBox = null;
		}
		if (loadingStage == LS_SINGLEPLAYER && menuCanvas != null && (menuCanvas.panelImage == null) == false)
		{
			menuCanvas.reset();
		}
		if (loadingStage != LS_SINGLEPLAYER && singlePlayerCanvas != null)
		{
			singlePlayerCanvas.purgeResources();
		}

	}
	
	/**
	 * Keeps the score only in memory as a decimal string. It is written to the record store only
	 * when exitApplication runs.
	 */
	public void saveScore(int i)
	{
		res.score = ""+i;
		doLoadingStage(LS_MAINMENU);		
	}

	/**
	 * loadingStage is written before the thread starts, so the new run call sees this stage.
	 */
	public void doLoadingStage(int action)
	{
		System.out.println("Starting loading state: "+action);
		loadingStage = action;
		res.display.setCurrent(loadingScreen);
		loadingScreen.startThread();

		(new Thread(this)).start();
	}


	/**
	 * This is a MIDlet method that is called when the MIDlet is destroyed. 
	 */
	protected void destroyApp(boolean unconditional)
	{
		exitApplication();
	}
	/**
	 * Saves the data as an int count followed by UTF strings, then frees resources and ends the
	 * MIDlet. Exceptions are only logged, so notifyDestroyed is always reached.
	 */
	public void exitApplication()
	{
		try
		{
			stopEventSound();

			releaseScreens();
			loadingScreen.releaseImage();
			String[] arS = {
					res.playerName,
					res.score,
					res.soundEnabled ? "true" : "false",
							isFullVersion ? "true" : "false"
			};
			// write the saved data as the first record of the record store
			try
			{
				RecordStore store = RecordStore.openRecordStore(res.recordStoreName, true);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				try
				{
					out.writeInt(arS.length);
					for (int i = 0; i < arS.length; i++)
					{
						if (arS[i] == null)
						{
							// writeUTF cannot take null, so null fields are stored as "" to keep
							// the count and the strings in step.
							arS[i] = "";
						}
						out.writeUTF(arS[i]);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				byte[] data = bytes.toByteArray();
				if (store.getNumRecords() > 0)
				{
					// In a new record store the first added record gets ID 1, so later saves
					// overwrite that same record instead of adding more.
					store.setRecord(1, data, 0, data.length);
				}
				else
				{
					try
					{
						store.addRecord(data, 0, data.length);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			trace(new StringBuffer().append("Exception @ Main.exitApplication() ").append(e).toString());
		}
		System.gc();
		notifyDestroyed();

	}

	// *************************************************************************************
	// ****
	// **** SPLASH SCREEN METHODS
	// ****
	// *************************************************************************************

	public void canvasEventTriggered(Canvas splashScreen)
	{
		// Only events from the splash screen move the app on: a first run goes to the sound
		// prompt, and later runs go straight to the main menu.
		if (splashScreen == this.splashScreen)
		{
			if (firstRun)
			{
				doLoadingStage(LS_SOUNDPROMPT);
			}
			else
			{
				doLoadingStage(LS_MAINMENU);
			}
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		if (nextInputTime > System.currentTimeMillis())
		{
			return;
		}
		// OK upper-cases the entry, for example "23xab" becomes "23XAB", before the activation
		// check. Any other command returns to the activation prompt.
		if (d == activationBox)
		{
			if (c == GameConfig.okCommand)
			{
				activationInput = activationBox.getString().toUpperCase();
				doLoadingStage(LS_ACTIVATION);
			}
			else
			{
				doLoadingStage(LS_ACT_PROMPT);
			}
		}
	}
	public void showActivation()
	{
		doLoadingStage(LS_TEXTBOX);
	}
	public void startApp()
	{
	}

	public void pauseApp()
	{
	}

	/**
	 * Picks the file extension and mime type from MP3 support. For example, "plop" without MP3
	 * becomes "/snd/plop.mid" as audio/midi, played with a loop count of 0.
	 */
	public void playEventSound(String name)
	{
		String mime = "audio/mpeg";
		String ending = "mp3";
		if (supportsMP3 == false)
		{
			mime = "audio/midi";
			ending = "mid";
		}
		doSound(eventSound, "/snd/"+name+"."+ending, mime, 0, 100, false);	
	}
	public void startSoundLoop()
	{
		doSound(eventSound, "/snd/music.mid", "audio/midi", -1, 100, false);				
	}
	/**
	 * Both stop methods unload the same eventSound, so either one stops whatever is playing on it.
	 */
	public void stopSoundLoop()
	{
		eventSound.unload();				
	}
	public void stopEventSound()
	{
		eventSound.unload();				
	}
	public void doSound(SoundManager sound, String path, String mimeType, int loops, int volume, boolean prefetch)
	{
		// The sound flag is checked on every call, so turning sound off takes effect at the next
		// play request.
		if (res.soundEnabled == false)
		{
			return;
		}

		sound.setVolume(volume);
		sound.playSound(path, mimeType, loops, prefetch);
	}
	// caches the first listed sound whose path contains the name and whose mime type fits
	public void cacheSound(SoundManager sound, String name)
	{
		if (res.soundEnabled == false)
		{
			return;
		}
		String mime = "audio/mpeg";
		if (supportsMP3 == false)
		{
			mime = "audio/midi";
		}

		int len = sounds.length;
		for (int i = 0;i < len; i++)
		{
			// name is lower-cased and trimmed, and the path is lower-cased. The == test on mime
			// works because both values are string literals, which Java interns.
			if (sounds[i][0].toLowerCase().indexOf(name.toLowerCase().trim()) >= 0 && sounds[i][1] == mime)
			{
				sound.cacheSound(sounds[i][0], sounds[i][1]);
				return;
			}
		}
		trace("Unable to cache "+name + "("+mime+")");


	}
	public void trace(String s)
	{
		System.out.println(s);
	}
}
