/*
 * Runs a tweet-writing and scheduling MIDlet as a state machine keyed by an integer stage.
 * setStage records the prior stage, shows the waiting screen and starts a new thread on run().
 * run() waits until that screen is current, then either builds the next screen or performs a save
 * or delete and chains to another stage. Most screens are a Vector of "key=value" strings passed
 * to listScreen.parseResponse. Fields such as tweetText, imageId, timedMode and the edit* fields
 * carry data between stages and between the shared TextBox and commandAction.
 * VSERV_BCI_orgApp_Start_000 creates appState and the waiting screen, and stage 0 builds the rest,
 * so setStage depends on both having run.
 */
package de.drarotia;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.TwitterCanvas;
import unnamed.TweetApp;
import unnamed.SplashCanvas;
import unnamed.AppConfig;
import unnamed.UiLayout;
import unnamed.SubstitutionCipher;
import unnamed.RecordStoreHelper;
import unnamed.StringCodec;

public class Main extends MIDlet implements Runnable, CommandListener {

	public String pendingText;

	/**
	 * True from startup until stage 0 begins loading.
	 */
	public boolean initializing;
	/**
	 * Message shown once after a stage finishes; the empty string means none, and stage 4 offers
	 * its startup prompts only while it is empty.
	 */
	public String pendingMessage;
	/**
	 * Read by stages 41 and 42 to choose between a plain tweet and a timed tweet; stages 4 and 887
	 * clear it.
	 */
	public boolean timedMode;
	public boolean editingOption;
	/**
	 * Count returned by loadStateAndCountDue at stage 0; zeroed once the due-tweets prompt has
	 * been shown.
	 */
	private int loadedCount;

	/**
	 * Stage being built or just shown, read by run() and commandAction; normally changed only
	 * through setStage, except stage 431, which restores it directly.
	 */
	public int stage;
	public UiLayout layout;
	public TweetApp appState;

	public SplashCanvas splashScreen;
	public SplashCanvas waitingScreen;
	public TwitterCanvas listScreen;
	public StringCodec encoder;
	public SubstitutionCipher cipher;

	/**
	 * One TextBox shared by tweet editing and form-field editing, created at the end of stage 0
	 * with a 140-character limit.
	 */
	private TextBox editBox;
	/**
	 * Stage to fall back to once a form-field edit closes; stage 431 restores it.
	 */
	private int savedStage;
	/**
	 * Row index, original value and title of the form field being edited, set by showTextBox and
	 * used by stages 43 and 431.
	 */
	private int editIndex;
	private String editValue;
	private String editTitle;
	/**
	 * Stage that was current before the last setStage; commandAction uses it as the cancel target.
	 */
	public int previousStage;
	/**
	 * Stage that the OK command on the edit box leads to; stages 42 and 424 set it to the preview
	 * stage 422.
	 */
	public int returnStage;
	/**
	 * Whether the edit box was closed with OK (true) or with any other command (false); stages 422
	 * and 431 read it.
	 */
	private boolean useEditedValue;

	private String url;
	public String tweetText;
	/**
	 * Record id of the attached image in the image store, or -1 when there is none.
	 */
	public int imageId;
	private int imageWidth;
	private int imageHeight;

	/**
	 * Time in milliseconds before which commandAction ignores all commands.
	 */
	private long ignoreInputUntil;
	public String errorMsg;

	/**
	 * Rebuilt before each construction of VSERV_BCI_CLASS_000, with start keys in startApp and end
	 * keys in showExitAd.
	 */
	static Hashtable vservConfigHashTable;
	/**
	 * Static guard so the setup in startApp runs only on the first call; later calls go to the
	 * empty VSERV_BCI_orgApp_Start_001.
	 */
	static boolean isStartInstanceRunning;

	/**
	 * Each branch handles one stage and usually ends with waitingScreen.stop. Branches that chain
	 * through setStage return early, so saving and message display happen in the thread that the
	 * chained stage starts.
	 */
	public void run() {
		try {
			// Polls every 10 ms until the display really shows the waiting screen, because in MIDP
			// a setCurrent change may take effect later; there is no timeout.
			while (appState.display.getCurrent() != waitingScreen) {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}
			}
			// A half-second guard, so a key press meant for the previous screen is not taken as a
			// command on the new one.
			ignoreInputUntil = System.currentTimeMillis() + 500;
			// Font mode comes from the canvas width. A 128-pixel screen gives mode 1 and
			// "/splash2.png"; a 240-pixel screen gives mode 2 and "/splash.png".
			if (stage == 0) { // load defaults
				try {
					initializing = false;
					int w = waitingScreen.getWidth();
					int h = waitingScreen.getHeight();
					appState.fontMode = 2;
					if (w < 176) {
						appState.fontMode = 1;
					}
					logMessage(w + " / " + appState.fontMode);
					appState.setupFromCanvas(waitingScreen);
					loadedCount = appState.loadStateAndCountDue();
					layout = new UiLayout(appState, w, h);
					layout.loadConfig();
					url = appState.draft;
					encoder = new StringCodec(this);
					splashScreen = new SplashCanvas(this, "/splash" + (appState.fontMode == 1 ? "2" : "") + ".png", true);
					listScreen = new TwitterCanvas(this, appState);
					appState.display.setCurrent(splashScreen);
					waitingScreen.stop();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Built outside the try, so the box exists even if loading failed; tweetText is
				// still empty here, so the box starts blank.
				editBox = new TextBox("Edit tweet", tweetText, 140, TextField.ANY);
				editBox.addCommand(appState.okCommand);
				editBox.addCommand(appState.cancelCommand);
				editBox.setCommandListener(this);
			} else if (stage == 4) {
				appState.previewBytes = null;
				appState.previewImage = null;
				timedMode = false;
				editingOption = false;
				listScreen.timedTweetIndex = -1;

				appState.releasePreview();
				dismissSplash();
				// Screen format: "screen" and "screentitle", then title_/desc_/url_ per row with
				// "total", then option_label_/option_url_ pairs with "options_total". Where
				// present, back_label and back_url give the back command and its target stage.
				Vector items = new Vector();
				items.addElement("screen=list");
				items.addElement("screentitle=" + "Main Menu");
				for (int x = 0; x < appState.mainMenuItems.length; x++) {
					items.addElement("title_" + x + "=" + appState.mainMenuItems[x][0]);
					items.addElement("desc_" + x + "=");
					items.addElement("url_" + x + "=" + appState.mainMenuItems[x][1]);
				}
				items.addElement("total=" + appState.mainMenuItems.length);
				items.addElement("option_label_0=" + "Select");
				items.addElement("option_url_0=j2me:selectItem");
				items.addElement("options_total=1");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				// Only when no other message is waiting: due timers are asked about first (code
				// 44, the timed-tweets stage), and missing credentials second (code 47, the
				// settings stage).
				if (pendingMessage != null && pendingMessage.length() == 0) {
					if (appState.hasDueTimer()) {
						pendingMessage = "";
						listScreen.showYesNoPrompt("There are  tweets scheduled for today.\nDo you want to send them now?", 44);
						loadedCount = 0;
					} else if (appState.username.equals("") || appState.password.equals("")) {
						pendingMessage = "";
						listScreen.showYesNoPrompt("Do you want to setup your twitter account now?", 47);
					}
				}
				waitingScreen.stop();
			} else if (stage == 41) {
				dismissSplash();
				appState.noDataMessage = "<Empty Tweet>";
				Vector items = new Vector();
				items.addElement("screen=list");
				items.addElement("screentitle=" + "Select template");
				items.addElement("title_0=" + "Create new tweet");
				items.addElement("desc_0=" + "Creates an empty tweet");
				items.addElement("url_0=j2me:editTweet");
				for (int x = 0; x < appState.templateLines.size(); x++) {
					String templateLine = (String) appState.templateLines.elementAt(x);
					// Template lines are "intro|outro". A line without an outro gives an empty
					// description instead of failing on tplItems[1].
					String[] tplItems = appState.thinFont.splitToArray("|", templateLine);
					items.addElement("title_" + (x + 1) + "=" + tplItems[0]);
					items.addElement("desc_" + (x + 1) + "=" + (tplItems.length > 1 ? tplItems[1] : ""));
					items.addElement("url_" + (x + 1) + "=j2me:editTweet");
				}
				items.addElement("total=" + (appState.templateLines.size() + 1));
				items.addElement("option_label_0=" + "Select");
				items.addElement("option_url_0=j2me:editTweet");
				items.addElement("options_total=1");
				items.addElement("back_label=" + "Cancel");
				if (!timedMode) {
					items.addElement("back_url=4");
				} else {
					items.addElement("back_url=44");
				}
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 42) {
				dismissSplash();
				if (!timedMode) {
					if (listScreen.selectedTemplate > -1 && listScreen.selectedTemplate < appState.templateLines.size()) {
						tweetText = (String) appState.templateLines.elementAt(listScreen.selectedTemplate);
						tweetText = tweetText.replace('|', ' ');
					} else {
						tweetText = "";
					}
				} else {
					// Timer lines hold text|date time|imageId|width|height, the form stage 452
					// writes. A line with fewer than five fields keeps the current image fields.
					if (listScreen.timedTweetIndex > -1 && listScreen.timedTweetIndex < appState.timers.size()) {
						logMessage("edit existing timed tweet");
						tweetText = (String) appState.timers.elementAt(listScreen.timedTweetIndex);
						String[] timerItems = appState.thinFont.splitToArray("|", tweetText);
						tweetText = timerItems[0];
						listScreen.parseDateTime(timerItems[1]);
						if (timerItems.length >= 5) {
							imageId = Integer.parseInt(timerItems[2]);
							imageWidth = Integer.parseInt(timerItems[3]);
							imageHeight = Integer.parseInt(timerItems[4]);
						}
					} else {
						logMessage("edit new timed tweet " + listScreen.selectedTemplate);
						if (listScreen.selectedTemplate > -1 && listScreen.selectedTemplate < appState.templateLines.size()) {
							tweetText = (String) appState.templateLines.elementAt(listScreen.selectedTemplate);
							tweetText = tweetText.replace('|', ' ');
						} else {
							tweetText = "";
						}
					}
				}
				logMessage("loading img with id " + imageId);
				// Any attached image is loaded before the edit box appears; OK then leads to
				// returnStage 422 and cancel to previousStage.
				if (imageId > -1) {
					appState.previewBytes = RecordStoreHelper.readRecord(appState.imagesStoreName, imageId);
					appState.loadPreview(appState.previewBytes);
				}
				editBox.setTitle("Edit tweet");
				editBox.setString(tweetText);
				returnStage = 422;
				appState.display.setCurrent(editBox);
				waitingScreen.stop();
			} else if (stage == 424) {
				dismissSplash();
				editBox.setTitle("Edit tweet");
				editBox.setString(tweetText);
				returnStage = 422;
				appState.display.setCurrent(editBox);
				waitingScreen.stop();
			} else if (stage == 422) {
				dismissSplash();
				// Takes the box text only after OK; after cancel the preview shows the earlier
				// tweetText.
				if (editBox != null && useEditedValue) {
					tweetText = editBox.getString();
				}
				Vector items = new Vector();
				items.addElement("screen=item");
				items.addElement("screentitle=" + "Preview tweet");
				items.addElement("title=");
				items.addElement("desc=" + tweetText);
				items.addElement("total=1");
				int option = 0;
				// Save appears only while an existing timed tweet is being edited. That shifts the
				// later options, so with Save present Send now is option 1 and options_total is 4;
				// without it the total is 3.
				if (listScreen.timedTweetIndex != -1) {
					items.addElement("option_label_" + (option) + "=" + "Save");
					items.addElement("option_url_" + (option) + "=" + 452);
					option++;
				}
				items.addElement("option_label_" + (option) + "=" + "Send now");
				items.addElement("option_url_" + (option) + "=" + 31);
				option++;
				items.addElement("option_label_" + (option) + "=" + "Setup timer");
				items.addElement("option_url_" + (option) + "=" + 451);
				option++;
				items.addElement("option_label_" + (option) + "=" + "Edit");
				items.addElement("option_url_" + (option) + "=j2me:reeditTweet");
				option++;
				items.addElement("options_total=" + (option));
				previousStage = stage;
				items.addElement("back_label=" + "Cancel");
				items.addElement("back_url=4");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 31) {
				dismissSplash();
				if (tweetText.equals("") && listScreen.timedTweetIndex > -1 && listScreen.timedTweetIndex < appState.timers.size()) {
					tweetText = (String) appState.timers.elementAt(listScreen.timedTweetIndex);
					String[] timerItems = appState.thinFont.splitToArray("|", tweetText);
					tweetText = timerItems[0];
					imageId = -1;
					try {
						imageId = Integer.parseInt(timerItems[2]);
					} catch (Exception ex) {
					}
					if (imageId > -1) {
						appState.previewBytes = RecordStoreHelper.readRecord(appState.imagesStoreName, imageId);
					}
				}
				// The status is URL-encoded into a form body and posted through
				// listScreen.postUrl.
				String body = "status=" + encoder.urlEncode(tweetText);
				listScreen.postUrl("https://twitter.com/statuses/update.xml", body);
				appState.display.setCurrent(listScreen);
				waitingScreen.stop();
			} else if (stage == 44) {
				dismissSplash();
				appState.noDataMessage = "You do not have any timed tweets.\n\nTo create one select 'Add Tweet'";
				Vector items = new Vector();
				items.addElement("screen=list");
				items.addElement("screentitle=" + "Manage timed tweets");
				appState.dueTimerIndexes = new Vector();
				for (int x = 0; x < appState.timers.size(); x++) {
					String line = (String) appState.timers.elementAt(x);
					String[] timerItems = appState.thinFont.splitToArray("|", line);
					items.addElement("title_" + x + "=" + timerItems[0]);
					items.addElement("url_" + x + "=j2me:editTimedTweet");
					// A bad date field costs only that row its due flag and description; the
					// exception is caught inside the loop.
					try {
						if (appState.isTimerDue(timerItems[1])) {
							appState.dueTimerIndexes.addElement("" + x);
							items.addElement("h_" + x + "=1");
						}
						String[] dateTimeItems = appState.thinFont.splitToArray(" ", timerItems[1]);
						String timeStr = dateTimeItems[1];
						String[] dateItems = appState.thinFont.splitToArray("-", dateTimeItems[0]);
						// The date part A-B-C of "A-B-C time" is shown as C/B/A followed by the
						// time.
						items.addElement("desc_" + x + "=" + dateItems[2] + "/" + dateItems[1] + "/" + dateItems[0] + " " + timeStr);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				items.addElement("total=" + appState.timers.size());
				int option = 0;
				items.addElement("option_label_" + (option) + "=" + "Add tweet");
				items.addElement("option_url_" + (option) + "=j2me:addTimedTweet");
				// With no timers only "Add tweet" is offered and option stays 0, so options_total
				// is 1; with timers it is 4.
				if (appState.timers.size() > 0) {
					option++;
					items.addElement("option_label_" + (option) + "=" + "Send now");
					items.addElement("option_url_" + (option) + "=j2me:sendTimedTweet");
					option++;
					items.addElement("option_label_" + (option) + "=" + "Edit");
					items.addElement("option_url_" + (option) + "=j2me:editTimedTweet");
					option++;
					items.addElement("option_label_" + (option) + "=" + "Delete");
					items.addElement("option_url_" + (option) + "=j2me:deleteTimedTweet");
				}
				items.addElement("options_total=" + (option + 1));
				items.addElement("back_label=" + "Back");
				items.addElement("back_url=4");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 451) {
				dismissSplash();
				Vector items = new Vector();
				items.addElement("screen=calendar");
				int option = 0;
				items.addElement("option_label_" + (option) + "=" + "Select");
				items.addElement("option_url_" + (option) + "=j2me:showTimeSelector");
				items.addElement("options_total=" + (option + 1));
				items.addElement("back_label=" + "Back");
				items.addElement("back_url=" + 422);
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 452) {
				int savedImageId = -1;
				if (appState.previewBytes != null && appState.previewImage != null) {
					imageWidth = appState.previewImage.getWidth();
					imageHeight = appState.previewImage.getHeight();
					savedImageId = RecordStoreHelper.writeRecord(appState.imagesStoreName, appState.previewBytes);
					logMessage("image saved with id " + savedImageId);
				}
				try {
					String timerLine = tweetText + "|" + listScreen.formatDateTime() + "|" + (savedImageId) + "|" + imageWidth + "|" + imageHeight;
					// A valid timedTweetIndex replaces that timer line; any other index appends a
					// new one.
					if (listScreen.timedTweetIndex >= 0 && listScreen.timedTweetIndex < appState.timers.size()) {
						appState.timers.setElementAt(timerLine, listScreen.timedTweetIndex);
					} else {
						appState.timers.addElement(timerLine);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				pendingMessage = "The tweet has been saved. The TwitterBytes application must be running to send Timed Tweets.";
				setStage(44);
				waitingScreen.stop();
				return;
			} else if (stage == 453) {
				if (appState.dueTimerIndexes.size() > 0) {
					int i = -1;
					try {
						i = Integer.parseInt((String) appState.dueTimerIndexes.elementAt(0));
					} catch (Exception e) {
					}
					appState.dueTimerIndexes.removeElementAt(0);
					// A queued index outside the timer list has already been dropped from the
					// queue, so it is skipped.
					if (i >= 0 && i < appState.timers.size()) {
						tweetText = (String) appState.timers.elementAt(i);
						String[] timerItems = appState.thinFont.splitToArray("|", tweetText);
						tweetText = timerItems[0];
						imageId = -1;
						try {
							imageId = Integer.parseInt(timerItems[2]);
						} catch (Exception ex1) {
						}
						if (imageId > -1) {
							appState.previewBytes = RecordStoreHelper.readRecord(appState.imagesStoreName, imageId);
						}
						listScreen.postUrl("https://twitter.com/statuses/update.xml", "status=" + encoder.urlEncode(tweetText));
						appState.display.setCurrent(listScreen);
						waitingScreen.stop();
					}
					return;
				}
				setStage(4);
				return;
			} else if (stage == 421) {
				try {
					appState.timers.removeElementAt(listScreen.timedTweetIndex);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				pendingMessage = "The tweet has been deleted.";
				setStage(44);
				waitingScreen.stop();
				return;
			} else if (stage == 46) {
				dismissSplash();
				appState.noDataMessage = "You do not have any tweet templates.\n\nTo create one select 'Add Template'";
				Vector items = new Vector();
				items.addElement("screen=list");
				items.addElement("screentitle=" + "Manage templates");
				for (int x = 0; x < appState.templateLines.size(); x++) {
					String templateLine = (String) appState.templateLines.elementAt(x);
					String[] tplItems = appState.thinFont.splitToArray("|", templateLine);
					items.addElement("title_" + x + "=" + tplItems[0]);
					items.addElement("desc_" + x + "=" + (tplItems.length > 1 ? tplItems[1] : ""));
					items.addElement("url_" + x + "=j2me:editTemplate");
				}
				items.addElement("total=" + appState.templateLines.size());
				int option = 0;
				items.addElement("option_label_" + (option) + "=" + "Add Template");
				items.addElement("option_url_" + (option) + "=j2me:addTemplate");
				if (appState.templateLines.size() > 0) {
					option++;
					items.addElement("option_label_" + (option) + "=" + "Edit");
					items.addElement("option_url_" + (option) + "=j2me:editTemplate");
					option++;
					items.addElement("option_label_" + (option) + "=" + "Delete");
					items.addElement("option_url_" + (option) + "=j2me:deleteTemplate");
				}
				items.addElement("options_total=" + (option + 1));
				items.addElement("back_label=" + "Back");
				items.addElement("back_url=4");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 461) {
				dismissSplash();
				String[] templateLineItems = {"", ""};
				String templateLine = "";
				if (listScreen.selectedTemplate > -1 && listScreen.selectedTemplate < appState.templateLines.size()) {
					templateLine = (String) appState.templateLines.elementAt(listScreen.selectedTemplate);
					if (templateLine.indexOf("|") != -1) {
						templateLineItems = appState.thinFont.splitToArray("|", templateLine);
					}
				}
				logMessage("tpl: " + templateLine);
				logMessage("pt.length = " + templateLineItems.length);
				Vector items = new Vector();
				items.addElement("screen=form");
				items.addElement("screentitle=" + "Edit tweet");
				items.addElement("title_0=" + "Tweet intro");
				items.addElement("name_0=intro");
				items.addElement("value_0=" + templateLineItems[0]);
				items.addElement("type_0=0");
				items.addElement("chars_0=64");
				items.addElement("title_1=" + "Tweet outro");
				items.addElement("name_1=outro");
				items.addElement("value_1=" + (templateLineItems.length > 1 ? templateLineItems[1] : ""));
				items.addElement("type_1=0");
				items.addElement("chars_1=64");
				items.addElement("total=2");
				items.addElement("option_label_0=" + "Edit");
				items.addElement("option_url_0=j2me:editFormfield");
				items.addElement("option_label_1=" + "Save");
				items.addElement("option_url_1=463");
				items.addElement("options_total=2");
				items.addElement("back_label=" + "Cancel");
				items.addElement("back_url=46");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 463) {
				try {
					// Joins the two form values, intro at row 0 and outro at row 1, into the
					// "intro|outro" line format.
					String templateStr = listScreen.items[0][1] + "|" + listScreen.items[1][1];
					if (listScreen.selectedTemplate >= 0 && listScreen.selectedTemplate < appState.templateLines.size()) {
						appState.templateLines.setElementAt(templateStr, listScreen.selectedTemplate);
					} else {
						appState.templateLines.addElement(templateStr);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				pendingMessage = "The template has been saved.";
				setStage(46);
				waitingScreen.stop();
				return;
			} else if (stage == 462) {
				try {
					appState.templateLines.removeElementAt(listScreen.selectedTemplate);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				pendingMessage = "The template has been deleted.";
				setStage(46);
				waitingScreen.stop();
				return;
			} else if (stage == 48) {
				// noDataMessage is set before loadUrl, so listScreen already has it when the load
				// starts.
				dismissSplash();
				appState.noDataMessage = "Sorry, unable to obtain twitter trends.";
				appState.display.setCurrent(listScreen);
				listScreen.loadUrl("https://search.twitter.com/trends.json");
				waitingScreen.stop();
			} else if (stage == 49) {
				dismissSplash();
				appState.noDataMessage = "Sorry, unable to obtain twitter history.";
				String timelineUrl = "https://twitter.com/statuses/user_timeline.xml?screen_name=" + appState.username;
				appState.display.setCurrent(listScreen);
				listScreen.loadUrl(timelineUrl);
				waitingScreen.stop();
			} else if (stage == 47) {
				dismissSplash();
				Vector items = new Vector();
				items.addElement("screen=form");
				items.addElement("screentitle=" + "Twitter settings");
				items.addElement("title_0=" + "Username");
				items.addElement("name_0=username");
				items.addElement("value_0=" + appState.username);
				items.addElement("type_0=0");
				items.addElement("chars_0=64");
				items.addElement("title_1=" + "Password");
				items.addElement("name_1=password");
				items.addElement("value_1=" + appState.password);
				items.addElement("type_1=0");
				items.addElement("chars_1=64");
				items.addElement("total=2");
				items.addElement("option_label_0=" + "Edit");
				items.addElement("option_url_0=j2me:editFormfield");
				items.addElement("options_total=1");
				items.addElement("back_label=" + "Save");
				items.addElement("back_url=471");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 471) {
				appState.username = listScreen.items[0][1];
				appState.password = listScreen.items[1][1];
				pendingMessage = "Your account settings have been saved.";
				setStage(4);
				return;
			} else if (stage == 43) {
				editBox.setTitle(editTitle);
				editBox.setString(editValue);
				if (editTitle.equals("Password")) {
					// Each setting has its own try, so one that fails does not block the other or
					// the display change.
					try {
						editBox.setConstraints(TextField.PASSWORD);
					} catch (Exception ex2) {
					}
					try {
						editBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
					} catch (Exception ex2) {
					}
				} else {
					try {
						editBox.setConstraints(TextField.ANY);
					} catch (Exception ex2) {
					}
					try {
						editBox.setInitialInputMode(null);
					} catch (Exception ex3) {
					}
				}
				appState.display.setCurrent(editBox);
				waitingScreen.stop();
			} else if (stage == 431) {
				if (useEditedValue) {
					listScreen.setListValue(editIndex, editBox.getString());
				} else {
					listScreen.setListValue(editIndex, editValue);
				}
				try {
					editBox.setConstraints(TextField.ANY);
				} catch (Exception ex1) {
				}
				try {
					editBox.setInitialInputMode(null);
				} catch (Exception ex2) {
				}
				// Stage is restored without setStage, so no new thread starts; the list screen
				// returns showing the form it left.
				stage = savedStage;
				appState.display.setCurrent(listScreen);
				waitingScreen.stop();
			} else if (stage == 887) {
				appState.previewBytes = null;
				appState.previewImage = null;
				timedMode = false;
				editingOption = false;

				appState.releasePreview();
				dismissSplash();
				Vector items = new Vector();
				items.addElement("screen=list");
				items.addElement("screentitle=" + "Help");
				for (int x = 0; x < appState.helpMenuItems.length; x++) {
					items.addElement("title_" + x + "=" + appState.helpMenuItems[x][0]);
					items.addElement("desc_" + x + "=");
					items.addElement("url_" + x + "=" + appState.helpMenuItems[x][1]);
				}
				items.addElement("total=" + appState.helpMenuItems.length);
				items.addElement("option_label_0=" + "Select");
				items.addElement("option_url_0=j2me:selectItem");
				items.addElement("options_total=1");
				items.addElement("back_label=" + "Cancel");
				items.addElement("back_url=4");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 888) {
				dismissSplash();
				// selectedIndex indexes helpMenuItems and helpTexts in parallel, so both arrays
				// need matching order and length.
				int itemNo = listScreen.selectedIndex;
				Vector items = new Vector();
				items.addElement("screen=item");
				items.addElement("screentitle=" + appState.helpMenuItems[itemNo][0]);
				items.addElement("total=1");
				items.addElement("title=");
				items.addElement("desc=" + appState.helpTexts[itemNo]);
				items.addElement("options_total=0");
				items.addElement("back_label=" + "Back");
				items.addElement("back_url=887");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 999) {
				try {
					if (AppConfig.gmgEnabled) {
						if (platformRequest(AppConfig.gmgUrl)) {
							if (!AppConfig.ignoreExitRequest) {
								showExitAd();
							} else {
								setStage(4);
								return;
							}
						} else {
							setStage(4);
							return;
						}
					}
				} catch (Exception ex1) {
					// A failed request shows the configured connection error on the main menu.
					pendingMessage = AppConfig.connectionErrorMessage;
					setStage(4);
					return;
				}
			} else if (stage == 5) {
				dismissSplash();
				Vector items = new Vector();
				items.addElement("screen=item");
				items.addElement("screentitle=" + "Error");
				items.addElement("total=1");
				items.addElement("title=");
				items.addElement("desc=" + "An unexpected error occurred.");
				items.addElement("options_total=0");
				items.addElement("back_label=" + "Back");
				items.addElement("back_url=4");
				appState.display.setCurrent(listScreen);
				listScreen.parseResponse(items);
				waitingScreen.stop();
			} else if (stage == 1000) {
				showExitAd();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			showError(ex.getMessage() + "\"\"" + ex.toString());
			return;
		}
		// Reached only by stages that did not chain to another stage, so state is saved once per
		// shown screen.
		appState.saveAll();
		if (!pendingMessage.equals("")) {
			// listScreen is still null if stage 0 failed before creating it; the message is
			// cleared either way.
			if (listScreen != null) {
				listScreen.showOkMessage(pendingMessage);
			}
			pendingMessage = "";
		}
	}

	/**
	 * Removes the selected timer line together with its stored image record; an index outside the
	 * list leaves everything unchanged.
	 */
	public void deleteTimedTweet() {
		if (listScreen.timedTweetIndex >= 0 && listScreen.timedTweetIndex < appState.timers.size()) {
			String[] timerItems = appState.thinFont.splitToArray("|", (String) appState.timers.elementAt(listScreen.timedTweetIndex));
			int imageId = -1; // the image of the timer deleted, not the one last loaded (the field stays as it was)
			try {
				imageId = Integer.parseInt(timerItems[2]);
			} catch (Exception ex) {
			}
			if (imageId != -1)
				RecordStoreHelper.deleteRecord(appState.imagesStoreName, imageId);
			appState.timers.removeElementAt(listScreen.timedTweetIndex);
		}
	}

	/**
	 * Stores the stage to come back to (command) and the field being edited, then stage 43 shows
	 * the box and stage 431 writes the result back.
	 */
	public void showTextBox(int command, int index, String title, String value) {
		logMessage("showTextBox");
		savedStage = command;
		editIndex = index;
		editValue = value;
		editTitle = title;
		setStage(43);
	}

	/**
	 * Frees the splash image on any stage after 0; stage 0 keeps it because it has just put the
	 * splash on screen.
	 */
	private void dismissSplash() {
		if (stage != 0 && splashScreen != null) {
			if (!splashScreen.hasNoImage()) {
				splashScreen.releaseImage();
			}
		}
	}

	/**
	 * The order matters. previousStage takes the old stage before it is overwritten, and the
	 * waiting screen is set current before the thread starts because run() polls for it.
	 * listScreen must already exist, so this is valid only after stage 0.
	 */
	public void setStage(int step) {
		System.out.println("Starting loading stage: " + step + " (" + previousStage + ")");
		previousStage = stage;
		stage = step;
		appState.display.setCurrent(waitingScreen);
		listScreen.stop();
		waitingScreen.start();
		(new Thread(this)).start();
	}

	/**
	 * Leaving the MIDlet goes through the same path as stage 1000.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		showExitAd();
	}

	/**
	 * Frees both canvas images and asks for garbage collection, then hands the end-side
	 * configuration to VSERV_BCI_CLASS_000 and calls showAtEnd.
	 */
	public void showExitAd() {
		dismissSplash();
		waitingScreen.releaseImage();
		System.gc();
		vservConfigHashTable = new Hashtable();
		vservConfigHashTable.put("showAt", "both");
		vservConfigHashTable.put("appId_end", "1029");
		vservConfigHashTable.put("categoryId", "33");
		vservConfigHashTable.put("viewMandatory_end", "true");
		VSERV_BCI_CLASS_000 vservAd = new VSERV_BCI_CLASS_000(this, vservConfigHashTable);
		vservAd.showAtEnd();
	}

	/**
	 * Only a tap on the splash screen opens the main menu; taps on the waiting screen are ignored.
	 */
	public void onSplashTapped(Canvas canvas) {
		if (canvas == splashScreen) {
			setStage(4);
		}
	}

	/**
	 * Handles only commands from the shared edit box, during the 500 ms guard none at all. The
	 * stage still names the stage that opened the box.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (ignoreInputUntil > System.currentTimeMillis())
			return;
		if (displayable == editBox) {
			if (stage == 42) {
				// When the edit box was reached again from the preview, cancel goes back to the
				// template picker (41) rather than to the preview.
				if (previousStage == 422) {
					previousStage = 41;
				}
				if (command == appState.okCommand) {
					useEditedValue = true;
					setStage(returnStage);
				} else {
					useEditedValue = false;
					setStage(previousStage);
				}
			} else if (stage == 424) {
				if (command == appState.okCommand) {
					useEditedValue = true;
					setStage(422);
				} else {
					useEditedValue = false;
					setStage(422);
				}
			} else if (stage == 461) {
				if (previousStage == 422) {
					previousStage = 41;
				}
				if (command == appState.okCommand) {
					useEditedValue = true;
					setStage(returnStage);
				} else {
					useEditedValue = false;
					setStage(previousStage);
				}
			} else {
				if (command == appState.okCommand) {
					useEditedValue = true;
				} else {
					useEditedValue = false;
				}
				setStage(431);
			}
		}
	}

	/**
	 * The command and menu arguments are unused. The message is queued and appears over the main
	 * menu.
	 */
	public void showPopupMessage(String command, String message, boolean menu) {
		System.out.println("showPopupMessage: " + command + " / " + message);
		pendingMessage = message;
		setStage(4);
	}

	public void VSERV_BCI_orgApp_Start_001() {
	}

	public void pauseApp() {
	}

	public void logMessage(String s) {
		System.out.println(s);
	}

	/**
	 * errorMsg is stored and stage 5 is started; that screen shows a fixed text.
	 */
	public void showError(String message) {
		errorMsg = message;
		setStage(5);
	}

	// Resets all state, creates the application objects and starts loading on the waiting screen
	public void VSERV_BCI_orgApp_Start_000() {
		pendingText = "";

		initializing = true;

		pendingMessage = "";
		timedMode = false;
		editingOption = false;
		loadedCount = 0;

		stage = 0;
		layout = null;
		appState = null;

		splashScreen = null;
		waitingScreen = null;
		listScreen = null;
		encoder = null;
		cipher = null;
		editBox = null;
		savedStage = 0;
		editIndex = -1;
		editValue = "";
		editTitle = "";
		previousStage = 0;
		returnStage = 0;
		useEditedValue = false;
		url = "";
		tweetText = "";
		imageId = -1;
		imageWidth = 0;
		imageHeight = 0;
		ignoreInputUntil = 0;
		errorMsg = "";

		cipher = new SubstitutionCipher();
		AppConfig.readAppProperties(this);
		appState = new TweetApp(this);
		appState.display = Display.getDisplay(this);
		waitingScreen = new SplashCanvas(this, "/waiting.png", true);
		appState.display.setCurrent(waitingScreen);
		waitingScreen.start();
		stage = 0;
		(new Thread(this)).start();
	}

	/**
	 * The first call only builds the start-side configuration and calls showAtStart on
	 * VSERV_BCI_CLASS_000.
	 */
	protected void startApp() {
		if (isStartInstanceRunning) {
			VSERV_BCI_orgApp_Start_001();
			return;
		}
		isStartInstanceRunning = true;
		vservConfigHashTable = new Hashtable();
		vservConfigHashTable.put("showAt", "both");
		vservConfigHashTable.put("appId_start", "1029");
		vservConfigHashTable.put("categoryId", "33");
		vservConfigHashTable.put("viewMandatory_start", "true");
		VSERV_BCI_CLASS_000 vservAd = new VSERV_BCI_CLASS_000(this, vservConfigHashTable);
		vservAd.showAtStart();
	}
}
