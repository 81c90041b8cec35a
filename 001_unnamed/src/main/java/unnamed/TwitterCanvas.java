/*
 * Renders server-driven screens on a full-screen MIDP canvas and turns key and pointer input into
 * navigation. Responses arrive as key=value lines. parseResponse stores them as pairs in elements,
 * which getValue searches, and reads a screen type (list, item, form, imagemap, calendar) that
 * paint, keyPressed and the pointer handlers all branch on. A worker thread started by start()
 * advances a pulse animation and the scroll or pan position each frame, then repaints; it stops
 * when worker is cleared or no response has been parsed. Overlay flags for the Ok popup, yes/no
 * prompt, options menu and time selector are shared by drawing and input. Actions either call
 * app.setStage with a numeric stage or run a "j2me:" command locally.
 */
package unnamed;

import de.drarotia.BitmapFont;
import de.drarotia.Main;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TwitterCanvas extends Canvas implements Runnable {

	/**
	 * Supplies layout metrics and drawing helpers, the encoder used to load, post and decode, the
	 * current stage, and the waiting screen painted while loading.
	 */
	private Main app;
	/**
	 * Shared screen size, fonts, soft key tests, frame delay and preview image; paint may enlarge
	 * its screenWidth and screenHeight.
	 */
	private TweetApp appState;

	// Offset of X-pixels per frame from item's normal position
	private int[] animOffsets = new int[] {0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1};

	// Current offset from above array
	private int animIndex = 0;
	/**
	 * Set from the "screen" value in parseResponse, or to calendar by the showCalendar command; an
	 * unrecognised value makes paint draw no content area.
	 */
	private String screenType = "";
	/**
	 * Rows for list screens (title, description, highlight flag) and form screens (title, value),
	 * sized by the total value; other screen types leave the previous array as it was.
	 */
	public String[][] items;
	/**
	 * Right soft key label and target stage number; when both are empty the right key calls
	 * app.showExitAd instead of changing stage.
	 */
	private String backLabel = "";
	private String backUrl = "";

	private boolean yesNoOpen = false;
	/**
	 * Stage passed to app.setStage when the yes/no prompt is confirmed with the left soft key.
	 */
	private int promptAction = 0;
	/**
	 * True while the options menu is shown; the left soft key, FIRE or a pointer release then runs
	 * options[optionIndex].
	 */
	private boolean optionsOpen = false;
	private boolean okOpen = false;

	/**
	 * Picture for item and imagemap screens. Each parse clears it; it is then filled by
	 * setImageBytes after a download, or from appState.previewImage on stages 412 and 422.
	 */
	public Image image = null;
	/**
	 * Identity of the animation thread; run loops only while this field still refers to the
	 * running thread, so setting it to null ends the loop after the current frame.
	 */
	public Thread worker = null;

	private boolean loading = false;
	/**
	 * Read from a list response's "disabled" value and reset to false by every parse.
	 */
	private boolean disabled = false;

	/**
	 * Key/value pairs of the last parsed response, in order; getValue returns the first match, so
	 * a duplicated key resolves to its earliest line. Null until the first parse.
	 */
	private Vector elements = null;
	/**
	 * Number of rows or map points from the "total" value; bounds selectedIndex and every loop
	 * over items.
	 */
	private int itemCount = 0;

	/**
	 * Pixels added to targetScroll each frame on item screens: +10 moves the content down
	 * (scrolling up), -10 the other way, 0 is idle. Also picks which scroll bar half is
	 * highlighted.
	 */
	private int scrollSpeed = 0;
	private int previousIndex = 0;
	/**
	 * Offset actually drawn on list screens; run moves it halfway toward targetScroll each frame,
	 * so from 0 toward -40 it goes -20, -30, -35, -37, -38, -39 and then stays there, because
	 * integer halving of a 1 px gap gives 0.
	 */
	private int displayScroll = 0;
	private int savedTotal = 0;
	/**
	 * Soft key menu entries as label, target and variable name, sized by options_total; a row
	 * whose label or target is empty is skipped and left unfilled.
	 */
	private String[][] options;
	private int optionIndex = 0;
	/**
	 * Desired vertical offset. List and form drawing set it so the selected row is visible; item
	 * screens move it by scrollSpeed and run clamps it between scrollLimit and 0.
	 */
	private int targetScroll = 0;
	/**
	 * Lowest allowed targetScroll on item screens, computed by drawItem once the content is taller
	 * than the view; 0 means no scrolling.
	 */
	private int scrollLimit = 0;
	/**
	 * False while a request is in flight; paint then shows the waiting screen and keyPressed only
	 * lets the right soft key cancel or leave.
	 */
	public boolean contentReady = false;
	/**
	 * False only while an image download scheduled by parseResponse is pending; paint waits for it
	 * like it waits for content.
	 */
	public boolean imageLoaded = false;
	/**
	 * Set from "usePageIndicator"; when true the footer shows currentPage/pageCount next to the
	 * page icon.
	 */
	public boolean showPageIndicator = false;
	public String title = "";

	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * Area between the header plus nav bar and the footer, set once in the constructor.
	 */
	public int contentWidth = 0;
	public int contentHeight = 0;

	/**
	 * Paging values from "page" and "pages_total"; both fall back to 1 when absent or not numeric.
	 */
	public int currentPage = 0;
	public int pageCount = 0;
	/**
	 * Image map pan offset; run keeps it between minPanX and 0 (and panY between minPanY and 0).
	 */
	private int panX = 0;
	private int panY = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Per-frame pan step set to ±5 by arrow keys on image maps without points, zeroed on any key
	 * or pointer release.
	 */
	private int panVelocityX = 0, panVelocityY = 0;
	/**
	 * Negative when the image is wider than the screen: screen width minus image width, e.g. 240 -
	 * 400 = -160, so the right edge can be panned into view.
	 */
	private int minPanX = 0;

	private int minPanY = 0;
	public int pageScroll = 0;
	private String message = "";
	private final int margin = 5;
	private final int gap = 4;
	/**
	 * Indexed by the zero-based selectedMonth to build the calendar title.
	 */
	private String[] monthNames = new String[] {"January",
			"February",
			"March",
			"April",
			"May",
			"June",
			"July",
			"August",
			"September",
			"October",
			"November",
			"December"};

	/**
	 * Indexed by zero-based month; drawCalendar rewrites the February entry before each paint.
	 */
	private int[] daysInMonth = new int[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	/**
	 * Working date that getDate turns into a Date; applySelectedDate copies the selected values
	 * here and setDate writes them back.
	 */
	private int year = 2000;
	private int month = 0;
	private int dayOfMonth = 1;
	/**
	 * Whether moving past the first or last day switches month; browseYears additionally allows
	 * crossing from December to January and back.
	 */
	private boolean browseMonths = true;
	private boolean browseYears = true;
	/**
	 * Width kept clear for the calendar title between the two arrows, sized for the widest month
	 * name plus a four-digit year and a margin on each side.
	 */
	private int dateWidth = 100;
	/**
	 * One seventh of the screen width, one column per weekday.
	 */
	private int columnWidth;
	private int rowHeight;
	/**
	 * Row 0 holds weekday names starting with Monday; rows 1 to 6 are filled with day numbers by
	 * fillCalendarGrid, with blank cells as empty strings.
	 */
	private String[][] grid = new String[][] {{"Mon",
			"Tue",
			"Wed",
			"Thu",
			"Frs",
			"Sat",
			"Sun"},
			{"", "", "", "", "", "", ""},
			{"", "", "", "", "", "", ""},
			{"", "", "", "", "", "", ""},
			{"", "", "", "", "", "", ""},
			{"", "", "", "", "", "", ""},
			{"", "", "", "", "", "", ""}};
	/**
	 * Calendar cursor; selectedMonth is zero-based like Calendar.MONTH.
	 */
	public int selectedDay = 1;
	public int selectedMonth = 0;
	public int selectedYear = 2004;
	/**
	 * Copy of the date last applied by setDate or confirmed through j2me:selectItem on a calendar
	 * screen.
	 */
	public int savedDay = 1;
	public int savedMonth = 0;
	public int savedYear = 2004;
	/**
	 * Column of the month's first day (0 = Monday), i.e. how many cells of grid row 1 stay blank.
	 */
	private int firstWeekdayOffset = 1;

	/**
	 * 0 when the time selector edits the hour, 1 when it edits the minute.
	 */
	private int timeField = 0;
	/**
	 * Time selector values; the hour wraps over 0 to 23 and the minute steps through 0, 15, 30 and
	 * 45.
	 */
	private int hour = 0;
	private int minute = 0;
	/**
	 * True while the time selector popup is shown; paint dims the screen and keyPressed routes
	 * arrows to the hour and minute.
	 */
	private boolean timeSelectorOpen = false;

	/**
	 * Sets the calendar to the current time first, then caches the screen size and derives sizes.
	 * rowHeight splits the content height into seven rows, a weekday header plus six weeks, but
	 * never drops below one thin-font line plus a pixel; e.g. height 320 with header, nav bar and
	 * footer totalling 110 gives (320 - 110) / 7 = 30.
	 */
	public TwitterCanvas(Main app, TweetApp appState) {
		// Full-screen mode lets the canvas use the whole display, including the footer where the
		// soft key labels are drawn.
		setFullScreenMode(true);
		this.app = app;
		this.appState = appState;

		// Initialises the date fields, weekday offset, grid and saved date before any calendar
		// screen is parsed.
		setTime(new Date().getTime());

		screenWidth = appState.screenWidth;
		screenHeight = appState.screenHeight;

		// Init content area
		contentWidth = screenWidth;
		contentHeight = screenHeight - (app.layout.headerHeight + app.layout.navBarHeight + app.layout.footerHeight);

		// Init date chooser
		dateWidth = appState.thinFont.stringWidth("September 0000") + margin * 2;
		columnWidth = screenWidth / 7;
		rowHeight = (screenHeight - (app.layout.headerHeight + app.layout.navBarHeight + app.layout.footerHeight)) / 7;
		if (rowHeight < appState.thinFont.getLineHeight() + 1) rowHeight = appState.thinFont.getLineHeight() + 1;
	}
	
	/**
	 * Template index handed on to later stages; -1 means a new template is being added.
	 */
	public int selectedTemplate = -1;
	/**
	 * Index of the timed tweet being edited, sent or deleted; -1 when adding one.
	 */
	public int timedTweetIndex = -1;

	// Creates the image from the downloaded bytes
	public void setImageBytes(byte[] img) {
		// Completion callback for an image download. imageLoaded becomes true even when the bytes
		// are empty or decoding throws, so paint stops waiting; the image then stays null after a
		// parse. Pan limits come from comparing the image with the screen width and content
		// height.
		System.out.println("createImage@readitem");
		try {
			if (img != null && img.length > 0) {
				image = Image.createImage(img, 0, img.length);
				imageWidth = image.getWidth();
				imageHeight = image.getHeight();
				minPanX = appState.screenWidth - imageWidth;
				minPanY = (appState.screenHeight - (app.layout.footerHeight + app.layout.headerHeight + app.layout.navBarHeight)) - imageHeight;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageLoaded = true;
		repaint();
	}

	/**
	 * Only stores the text; drawTitleBar draws it on the next paint.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Resets selection and marks content not ready so paint shows the waiting screen until a
	 * response has been parsed.
	 */
	public void loadUrl(String url) {
		optionIndex = 0;
		selectedIndex = 0;
		// Reset content
		contentReady = false;
		// A plain load has no image pending, so only contentReady keeps paint waiting.
		imageLoaded = true;

		app.encoder.load(url, this);
	}

	/**
	 * Like loadUrl, but sends a body and leaves imageLoaded as it was.
	 */
	public void postUrl(String url, String body) {
		optionIndex = 0;
		selectedIndex = 0;
		// Reset content
		contentReady = false;
		app.encoder.post(url, body, this);
	}

	/**
	 * Opens the single-button popup and closes any yes/no prompt, so only one of the two is drawn.
	 */
	public void showOkMessage(String message) {
		this.message = message;
		okOpen = true;
		yesNoOpen = false;
	}

	/**
	 * The action is the stage reached when the user chooses Yes; No only closes the prompt.
	 */
	public void showYesNoPrompt(String message, int action) {
		okOpen = false;
		this.promptAction = action;
		this.message = message;
		yesNoOpen = true;
	}

	/**
	 * Extracts trend names from a JSON-like body by splitting on the name key and cutting each
	 * piece at the url key that follows it; names containing a backslash are dropped. Each name
	 * becomes a title_N line, and all decoded names are joined one per line into the single title
	 * value shown by an item screen whose back target is stage 4. With no names the app returns to
	 * stage 4 with the no-data message.
	 */
	public void parseTrends(String data) {
		// Only handled while the trends stage (48) is active
		log("parseTrends: " + app.stage + " / " + 48);
		if (app.stage != 48) return;
		// Pieces without the url marker, such as the text before the first name, are skipped by
		// the check below.
		Vector raw = BitmapFont.split("\"name\":\"", data);
		Vector wireForm = new Vector();
		wireForm.addElement("screen=item");
		wireForm.addElement("screentitle=" + "Current trends");

		String trends = "", title = "";
		int listItems = 0;
		Vector nameParts;
		for (int i = 0; i < raw.size(); i++) {
			title = (String) raw.elementAt(i);
			if (title.indexOf("\",\"url\":") != -1) {
				nameParts = BitmapFont.split("\",\"url\":", title);
				if (nameParts.size() > 0) {
					title = (String) nameParts.elementAt(0);
					if (title != null && !title.equals("") && title.indexOf("\\") == -1) {
						wireForm.addElement("title_" + listItems + "=" + title);
						wireForm.addElement("desc_" + listItems + "=");
						wireForm.addElement("url_" + listItems + "=");
						// The title_N line keeps the name undecoded, as parseResponse decodes it
						// later, while the combined text is decoded here.
						trends = trends + app.encoder.decode(title) + "\n";
						listItems++;

					}
				}
			}
		}

		wireForm.addElement("title=" + trends);
		// The item screen shows all names through the combined title, so the count is fixed at 1.
		wireForm.addElement("total=" + 1);
		wireForm.addElement("back_label=" + "Back");
		wireForm.addElement("back_url=" + 4);
		//Handling for if no current trends exist
		if (listItems == 0) {
			// The message is left for the next stage instead of being shown on this canvas.
			app.pendingMessage = appState.noDataMessage;
			app.setStage(4);
		} else {
			parseResponse(wireForm);
		}
	}

	/**
	 * Pulls each text element out of an XML body: splitting on the closing tag leaves pieces that
	 * end with the text, and splitting a piece on the opening tag puts the content at index 1.
	 * Numeric entities are decoded and texts of one character or less are ignored. Each text
	 * becomes a description-only list row; with none, the app returns to stage 4 with the no-data
	 * message.
	 */
	public void parseTweetHistory(String data) {
		// Only handled while the tweet history stage (49) is active
		if (app.stage != 49) return;
		Vector raw = BitmapFont.split("</text>", data);
		Vector wireForm = new Vector();
		wireForm.addElement("screen=list");
		wireForm.addElement("screentitle=" + "Tweet history");

		String title = "";
		int listItems = 0;
		String[] textParts;
		for (int i = 0; i < raw.size(); i++) {
			title = (String) raw.elementAt(i);
			if (title.indexOf("<text>") != -1) {
				textParts = BitmapFont.splitToArray("<text>", title);
				// Simple entity decoding
				title = decodeHtmlEntities(textParts[1]);

				// Skips empty and single-character texts.
				if (title.length() > 1) {
					log(title);
					wireForm.addElement("title_" + listItems + "=");
					wireForm.addElement("desc_" + listItems + "=" + title);
					wireForm.addElement("url_" + listItems + "=");
					listItems++;
				}
			}
		}

		wireForm.addElement("total=" + listItems);
		wireForm.addElement("back_label=" + "Back");
		wireForm.addElement("back_url=" + 4);
		if (listItems == 0) {
			app.pendingMessage = appState.noDataMessage;
			app.setStage(4);
		} else {
			parseResponse(wireForm);
		}
	}

	/**
	 * Replaces decimal numeric character references with the char they encode and copies other
	 * text through; named entities such as &amp; stay as they are. Trace: "a&#65;b" gives output
	 * "a", then value 65 appends "A", then rest "b" is appended, giving "aAb". A reference whose
	 * digits do not parse, such as a hex form, throws and the whole input is returned unchanged.
	 */
	public String decodeHtmlEntities(String text) {
		String rest;
		rest = text;
		String output = "";

		try {
			int position = -1;
			// Turn &#529; into char
			while ((position = rest.indexOf("&#")) != -1) {
				// Text before the reference is copied as is.
				output = output + rest.substring(0, position);
				// The search starts at the reference, so an earlier ';' is not taken as its end.
				int end = rest.indexOf(";", position);
				if (end >= 0) {
					int value = Integer.parseInt(rest.substring(position + 2, end));
					Character c = new Character((char) value);
					output = output + c.toString();
					// Scanning continues after the ';'.
					rest = rest.substring(end + 1);
				} else {
					// No terminating ';': keep the rest as plain text
					rest = rest.substring(position);
					break;
				}
			}
			// Appends whatever follows the last reference, or the unterminated remainder.
			output = output + rest;
		} catch (Exception e) {
			output = text;
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Entry point for server replies and for the lists rebuilt by parseTrends and
	 * parseTweetHistory. Each line with an '=' after at least one character becomes a key and
	 * decoded value; other lines are ignored. The screen value then decides how titles, rows,
	 * options, paging, message and image are read from those pairs. It ends by marking content
	 * ready and starting the animation thread; a null response only resets state.
	 */
	public void parseResponse(Vector response) {
		// entriesReset already sets contentReady, which is set again at the end whatever the
		// response holds.
		entriesReset();

		if (response != null) {
			// Convert response objects into values and default states
			// Lines which aren't settings commands are assumed to be content and are ignored
			image = null;
			imageLoaded = true;
			scrollLimit = 0;
			targetScroll = 0;
			pageScroll = 0;
			// Replaced rather than cleared, so getValue never sees keys from the previous screen.
			elements = new Vector(); // reset

			log("Begin Parsing Server Response ----------------------------");
			for (int i = 0; i < response.size(); i++) {
				String line = (String) response.elementAt(i);
				log(line);
				// divider > 0 skips lines without '=' and lines starting with '='. Only the first
				// '=' splits, so "url_0=a=b" gives key url_0 and value "a=b" after decoding.
				int divider = line.indexOf("=");
				if (divider > 0) {
					// A value that fails to decode drops only its own line.
					try {
						String[] parts = new String[] {line.substring(0, divider),
								app.encoder.decode(line.substring(divider + 1))};
						elements.addElement(parts);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			log("End Parsing Server Response ----------------------------");

			// Empty when the response has no screen line; then only the back label and target are
			// read.
			screenType = getValue("screen");

			// ---------------------------------------------------------------------------
			// Determine see what sort of screen to display
			if (!screenType.equals("")) {
				if (screenType.equals("calendar")) {
					// The Calendar date browser
					String dateString = getValue("date");
					// Expected as day.month.year with a 1-based month, so a middle part of 3 gives
					// selectedMonth 2. Each part is parsed in its own try, so a bad or missing
					// part keeps its previous value.
					if (!dateString.equals("")) {
						try {
							int end1 = dateString.indexOf(".");
							int end2 = dateString.indexOf(".", end1 + 1);
							try {
								log(dateString.substring(0, end1));
								int value = Integer.parseInt(dateString.substring(0, end1));
								selectedDay = value;
							} catch (Exception exDay) {}
							try {
								log(dateString.substring(end1 + 1, end2));
								int value = Integer.parseInt(dateString.substring(end1 + 1, end2));
								selectedMonth = value - 1;
							} catch (Exception exMonth) {
							}
							try {
								log(dateString.substring(end2 + 1));
								selectedYear = Integer.parseInt(dateString.substring(end2 + 1));
							} catch (Exception exYear) {
								exYear.printStackTrace();
							}
							// Rebuilds the grid for the parsed month; setDate also copies the
							// normalised date into the selected and saved fields.
							applySelectedDate();
						} catch (Exception exDate) {
							exDate.printStackTrace();
						}
					}

					// The title is the month name and year, which the calendar arrows change
					// later.
					setTitle(monthNames[selectedMonth] + " " + selectedYear);
					// Both default to true; only an explicit "false", in any case, turns them off.
					browseYears = !getValue("browseYears").toLowerCase().equals("false");
					browseMonths = !getValue("browseMonths").toLowerCase().equals("false");
					// Year browsing implies month browsing, because crossing a year happens
					// through the month step.
					if (!browseMonths) browseMonths = browseYears;

					// Options for day select
					int total = 0;
					try {
						// A missing or non-numeric options_total leaves 0.
						total = Integer.parseInt(getValue("options_total"));
					} catch (Exception exTotal) {}

					// An empty array shows no left soft key label, and the left key then does
					// nothing.
					options = new String[total][3];

					for (int i = 0; i < total; i++) {
						String itemTitle = getValue("option_label_" + i);
						String url = getValue("option_url_" + i);
						String var = getValue("option_var_" + i);

						// The same slot filling as for general screens below.
						if (itemTitle.equals("") || url.equals("")) continue;
						options[i][0] = itemTitle;
						options[i][1] = url;
						options[i][2] = var;
					}

				} else {
					// General server screens
					setTitle(getValue("screentitle"));

					// Item count
					try {
						// A missing total gives 0, which draws the no-data message on list and
						// form screens.
						itemCount = Integer.parseInt(getValue("total"));
					} catch (Exception exTitle) {
						itemCount = 0;
					}

					// Parse listItems into UI
					if (screenType.equals("list")) {
						// The third column is the h_N flag; any non-empty value draws the star
						// image on that row.
						items = new String[itemCount][3];
						for (int i = 0; i < itemCount; i++) {
							items[i][0] = getValue("title_" + i);
							items[i][1] = getValue("desc_" + i);
							// Star highlight
							items[i][2] = getValue("h_" + i);
						}
						// Only the exact value "true" sets it.
						disabled = getValue("disabled").equals("true");
					} else if (screenType.equals("form")) {
						items = new String[itemCount][2];
						for (int i = 0; i < itemCount; i++) {
							items[i][0] = getValue("title_" + i);
							items[i][1] = getValue("value_" + i);
						}
					}
					// Paged query
					try {
						// Page number defaults to 1 when absent.
						currentPage = Integer.parseInt(getValue("page"));
						if (selectedIndex >= itemCount) selectedIndex = 0;
					} catch (Exception exTotal) {
						currentPage = 1;
					}
					try {
						pageCount = Integer.parseInt(getValue("pages_total"));
						if (selectedIndex >= itemCount) selectedIndex = 0;
					} catch (Exception exTotal) {
						pageCount = 1;
					}
					// Only the exact value "true" shows the indicator.
					showPageIndicator = getValue("usePageIndicator").equals("true");
					// Selected index
					try {
						// The server may preselect a row; out-of-range values fall back to the
						// first row, and a missing index keeps the 0 set by entriesReset.
						selectedIndex = Integer.parseInt(getValue("index"));
						if (selectedIndex >= itemCount) selectedIndex = 0;
					} catch (Exception exTitle) {
					}

					// Options for this item
					int total = 0;
					try {
						total = Integer.parseInt(getValue("options_total"));
					} catch (Exception exTotal) {}

					// Options are read the same way for every non-calendar screen, including item
					// and imagemap.
					options = new String[total][3];

					for (int i = 0; i < total; i++) {
						String itemTitle = getValue("option_label_" + i);
						String url = getValue("option_url_" + i);
						String var = getValue("option_var_" + i);

						if (itemTitle.equals("") || url.equals("")) continue;
						options[i][0] = itemTitle;
						options[i][1] = url;
						options[i][2] = var;
					}

					// A msg value opens the Ok popup over the screen as soon as it is shown.
					String message = getValue("msg");
					if (!message.equals("")) {
						this.message = message;
						okOpen = true;
					}

					// Fetch image and store in image.
					String imageUrl = getValue("img");
					// The requested size is appended as iw and ih query parameters, using '&' when
					// the URL already has a query. E.g. width 240, side bar 10 and padding 5 give
					// w = 240 - 10 - 20 = 210, so "pic.png" becomes "pic.png?iw=210&ih=210". Image
					// maps ask for the whole content area instead.
					if (!imageUrl.equals("")) {
						// Set image bounds
						int w = appState.screenWidth - app.layout.sideBarWidth - (4 * app.layout.padding);
						int h = w;
						// A new map starts unpanned, and its size is unknown until setImageBytes
						// runs.
						if (screenType.equals("imagemap")) {
							panX = 0;
							panY = 0;
							imageWidth = 0;
							imageHeight = 0;
							w = appState.screenWidth;
							h = appState.screenHeight - (app.layout.footerHeight + app.layout.headerHeight + app.layout.navBarHeight);
						}

						String encodedUrl = "";
						if (imageUrl.indexOf("?") > -1) {
							encodedUrl = imageUrl + "&iw=" + w + "&ih=" + h;
						} else {
							encodedUrl = imageUrl + "?iw=" + w + "&ih=" + h;
						}

						// Schedule image for downloading
						imageLoaded = false;
						app.encoder.loadImage(encodedUrl, this);
					} else {
						// Stages 412 and 422 show the preview image
						if (app.stage == 412) {
							// Without an img value, these two stages show the preview image held
							// by appState.
							image = appState.previewImage;
						} else if (app.stage == 422) {
							image = appState.previewImage;
						}
					}
				}
			}
			// Read for every response, so a screen without a type can still supply a back target.
			backLabel = getValue("back_label");
			backUrl = getValue("back_url");
		}

		// Rectify selectedIndex - prevent an error
		if (selectedIndex >= itemCount) selectedIndex = 0;

		// Content counts as ready even for a null response, so paint leaves the waiting screen.
		contentReady = true;

		// Start thread
		start();
	}

	/**
	 * Clears per-screen interaction state before a new response is read: pan, list scroll,
	 * selection, popups, message and back target. Rows, options and screen type are not touched
	 * here; parseResponse replaces them only when the response supplies them.
	 */
	private void entriesReset() {
		panVelocityX = 0;
		panVelocityY = 0;
		minPanX = 0;
		minPanY = 0;
		displayScroll = 0;
		selectedIndex = 0;
		okOpen = false;
		yesNoOpen = false;
		message = "";
		contentReady = true;
		disabled = false;
		backLabel = "";
		backUrl = "";
	}

	/**
	 * Draws the header and the centred title, but nothing while content or image is loading. On
	 * calendar screens, triangles either side of the title show whether the month can be changed;
	 * with browseYears off the back arrow turns inactive in January and the forward arrow in
	 * December.
	 */
	private void drawTitleBar(Graphics g) {
		if (!contentReady || !imageLoaded) return;
		int base = app.layout.headerHeight + app.layout.navBarHeight;

		app.layout.drawHeader(g, appState.screenWidth, appState.screenHeight);

		// The title sits 10 px above the bottom of the header and nav band, shifted up by half a
		// line.
		int titleY = base - 10 - appState.thinFont.getLineHeight() / 2;
		if (!screenType.equals("calendar")) {
			appState.thinFont.drawString(g, title, appState.screenWidth / 2 - (appState.thinFont.stringWidth(title) / 2), titleY);
		} else {
			appState.thinFont.drawString(g, title, appState.screenWidth / 2 - (appState.thinFont.stringWidth(title) / 2), titleY);

			// Draw arrows
			if (browseMonths) {
				// Back arrow
				boolean canGoBack = true;
				if (!browseYears && selectedMonth <= 0) canGoBack = false;
				boolean canGoForward = true;
				if (!browseYears && selectedMonth >= monthNames.length - 1) canGoForward = false;

				int arrowY = titleY + (appState.thinFont.getLineHeight() / 2);
				if (canGoBack) {
					g.setColor(app.layout.navActiveColor[0], app.layout.navActiveColor[1], app.layout.navActiveColor[2]);
				} else {
					g.setColor(app.layout.navInactiveColor[0], app.layout.navInactiveColor[1], app.layout.navInactiveColor[2]);
				}
				// Left-pointing triangle whose tip is 5 px outside the width kept for the title.
				g.fillTriangle(appState.screenWidth / 2 - (dateWidth / 2) - 5,
						arrowY,
						appState.screenWidth / 2 - (dateWidth / 2),
						arrowY + 5,
						appState.screenWidth / 2 - (dateWidth / 2),
						arrowY - 5);

				// Forward arrow
				if (canGoForward) {
					g.setColor(app.layout.navActiveColor[0], app.layout.navActiveColor[1], app.layout.navActiveColor[2]);
				} else {
					g.setColor(app.layout.navInactiveColor[0],
							app.layout.navInactiveColor[1],
							app.layout.navInactiveColor[2]);
				}

				// Right-pointing triangle mirrored on the other side of the title.
				g.fillTriangle(appState.screenWidth / 2 + (dateWidth / 2),
						arrowY - 5,
						appState.screenWidth / 2 + (dateWidth / 2),
						arrowY + 5,
						appState.screenWidth / 2 + (dateWidth / 2) + 5,
						arrowY);
			}
		}
	}

	/**
	 * Lays out rows from the top, each as tall as its wrapped title and description lines plus
	 * padding, with neighbouring rows overlapping by 3 px. While drawing the selected row it
	 * adjusts targetScroll so that row fits in the view, and run then eases displayScroll toward
	 * it. It also draws the pointer scroll bar, the dim layer under overlays, the footer and the
	 * page indicator.
	 */
	private void drawList(Graphics g) {
		int baseY = app.layout.headerHeight + app.layout.navBarHeight;
		int padding = app.layout.padding;
		int border = app.layout.borderWidth;
		int footerHeight = app.layout.footerHeight;

		int scrollY = 0;

		// Height between the header and nav band and the footer.
		int visibleHeight = appState.screenHeight - baseY - footerHeight;
		if (contentReady) {
			if (items != null && itemCount > 0) {

				for (int i = 0; i < itemCount; i++) {
					String[] desc = null;

					// Text starts padding + 3 below the row top, which moves with displayScroll.
					int listItemTop = baseY + displayScroll + scrollY + padding + 3;
					String[] titleLines = appState.font.splitToArray("\n", appState.font.wrap(items[i][0], app.layout.contentWidth));
					String[] descLines = appState.thinFont.splitToArray("\n", appState.thinFont.wrap(items[i][1], app.layout.contentWidth));

					// E.g. one title line (font 16), two description lines (thin 12), border 1 and
					// padding 4 give 17 + 26 + 8 + 3 = 54 px.
					int itemHeight = titleLines.length * (appState.font.getLineHeight() + border) + descLines.length
							* (appState.thinFont.getLineHeight() + border) + 2 * padding + 3;

					if (selectedIndex == i) {
						// Keep the selected item inside the visible area
						if (scrollY + itemHeight > visibleHeight) {
							// A row ending below the view scrolls up by the overflow:
							// visibleHeight 200, a row at 180 with height 54 gives targetScroll
							// -34. A row above the top scrolls so it starts at +1.
							targetScroll = (visibleHeight - (scrollY + itemHeight));
						} else if (targetScroll + scrollY < 0) {
							targetScroll = -scrollY + 1;
						}
						// Highlight
						g.setColor(app.layout.menuSelectionColor[0],
								app.layout.menuSelectionColor[1],
								app.layout.menuSelectionColor[2]);

						// The pulse offset grows and shrinks the highlight box, shifted by half
						// the offset so it stays centred.
						g.fillRoundRect(3 - animOffsets[animIndex] / 2,
								baseY + displayScroll + scrollY + 3 - animOffsets[animIndex] / 2,
								appState.screenWidth - app.layout.sideBarWidth - 6 + animOffsets[animIndex],
								itemHeight - 6 + animOffsets[animIndex],
								8,
								8);
					} else {
						// Unselected rows alternate between two colours by index.
						if (i % 2 == 0) {
							g.setColor(app.layout.menuItemColor[0], app.layout.menuItemColor[1], app.layout.menuItemColor[2]);
						} else {
							g.setColor(app.layout.menuItemColor2[0],
									app.layout.menuItemColor2[1],
									app.layout.menuItemColor2[2]);
						}
						g.fillRoundRect(3,
								baseY + displayScroll + scrollY + 3,
								appState.screenWidth - app.layout.sideBarWidth - 6,
								itemHeight - 6,
								8,
								8);
					}

					int baseX = padding + 3;
					int lineY = listItemTop;

					if (desc != null) {
						for (int line = 0; line < desc.length; line++) {
							appState.thinFont.drawString(g, desc[line], baseX, lineY);
							lineY = lineY + (appState.thinFont.getLineHeight() + border);
						}
					}
					if (titleLines != null) {
						for (int line = 0; line < titleLines.length; line++) {
							appState.font.drawString(g, titleLines[line], baseX, lineY);
							lineY = lineY + (appState.font.getLineHeight() + border);
						}
					}
					if (descLines != null) {
						for (int line = 0; line < descLines.length; line++) {
							appState.thinFont.drawString(g, descLines[line], baseX, lineY);
							lineY = lineY + (appState.thinFont.getLineHeight() + border);
						}
					}

					// Resets the clip to the whole screen before the star is drawn.
					g.setClip(0, 0, appState.screenWidth, appState.screenHeight);

					// The star is drawn, vertically centred, against the right edge of the row
					// when the h_N value is non-empty and the layout has a star image.
					if (items[i][2] != null && !items[i][2].equals("") && app.layout.starImage != null) {
						g.drawImage(app.layout.starImage,
								appState.screenWidth - app.layout.sideBarWidth - 6 - app.layout.starImage.getWidth(),
								baseY + displayScroll + scrollY + itemHeight / 2
										- app.layout.starImage.getHeight() / 2,
								Graphics.TOP | Graphics.LEFT);
					}

					// Rows advance by itemHeight - 3, the overlap that pointerPressed repeats when
					// hit testing.
					scrollY = scrollY + itemHeight;
					scrollY = scrollY - 3;
				}

				// Draw scroll bar user interface
				if (appState.pointerSupported) {
					// Only touch devices get the scroll bar; pointerPressed maps taps on its upper
					// and lower halves to moving the selection.
					int sbw = app.layout.sideBarWidth;
					int sbh = visibleHeight;
					int sbx = appState.screenWidth - sbw;
					int sby = baseY;

					g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
					g.fillRect(sbx, sby, sbw, sbh);

					if (scrollSpeed == 0) {
						// Up arrow
						g.setColor(app.layout.menuItemColor[0], app.layout.menuItemColor[1], app.layout.menuItemColor[2]);
						g.fillRect(sbx + 1, sby + 1, sbw - 1, sbh / 2 - 1);
						g.fillRect(sbx + 1, sby + (sbh / 2) + 1, sbw - 1, (sbh / 2) - 1);

						int ay = sby + (sbh / 4);
						int ax = appState.screenWidth - (sbw / 2);
						int[] upColor = app.layout.navInactiveColor;
						int[] downColor = app.layout.navInactiveColor;
						// An arrow turns active when there is a row above or below the selection.
						if (selectedIndex > 0) {
							upColor = app.layout.navActiveColor;
						}
						if (selectedIndex < items.length - 1) {
							downColor = app.layout.navActiveColor;
						}
						g.setColor(upColor[0], upColor[1], upColor[2]);
						g.fillTriangle(ax, ay, ax - 4, ay + 8, ax + 4, ay + 8);
						ay = ay + (sbh / 2 + 4);
						// Down arrow
						g.setColor(downColor[0], downColor[1], downColor[2]);
						g.fillTriangle(ax, ay, ax - 4, ay - 8, ax + 4, ay - 8);
					}
				}
			} else {
				// Display nothing; no items found
				int y = baseY + displayScroll + scrollY + padding + 3;
				String[] lines = appState.thinFont.splitToArray("\n", appState.thinFont.wrap(appState.noDataMessage, app.layout.contentWidth));
				for (int i = 0; i < lines.length; i++) {
					appState.thinFont.drawString(g, lines[i], app.layout.padding + 3, y + (i * appState.thinFont.getLineHeight()));
				}
			}
		} else if (app.waitingScreen != null) {
			app.waitingScreen.paint(g);
		}

		// Tiles the layer image across the screen to dim the content under a popup or the options
		// menu.
		if (okOpen || optionsOpen) {
			if (app.layout.layerImage != null) {
				for (int ix = 0; ix < appState.screenWidth; ix = ix + app.layout.layerImage.getWidth()) {
					for (int iy = 0; iy < appState.screenHeight; iy = iy
							+ app.layout.layerImage.getHeight()) {
						g.drawImage(app.layout.layerImage, ix, iy, Graphics.TOP
								| Graphics.LEFT);
					}
				}
			}
		}

		app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);

		// Shows the page icon left of the centre and "current/total" text to its right, e.g.
		// "2/5".
		if (showPageIndicator) {
			int textX = (appState.screenWidth / 2) - app.layout.pageImage.getWidth() - 1;
			int textY = appState.screenHeight - footerHeight / 2
					- app.layout.pageImage.getHeight() / 2;

			g.drawImage(app.layout.pageImage, textX, textY, Graphics.TOP | Graphics.LEFT);

			textX = (appState.screenWidth / 2) + 1;
			textY = appState.screenHeight - footerHeight / 2 - appState.thinFont.getLineHeight()
					/ 2 + 1;
			String pageTitle = currentPage + "/" + pageCount;
			appState.thinFont.drawString(g, pageTitle, textX, textY);
		}
	}

	/**
	 * Renders one article: wrapped title, optional image in a frame, then wrapped description, all
	 * shifted by targetScroll. A line is drawn only when its y lies between one line height and
	 * the screen bottom, so lines under the header are skipped. The measured content height sets
	 * scrollLimit, which run uses to clamp scrolling, so the limit follows the last painted
	 * layout.
	 */
	private void drawItem(Graphics g) {
		int baseY = app.layout.headerHeight + app.layout.navBarHeight;
		int footerHeight = app.layout.footerHeight;
		int contentWidth = app.layout.contentWidth;
		int padding = app.layout.padding;
		int baseX = 10;
		int textY = targetScroll + baseY + padding + 3;

		int h = appState.screenHeight - baseY - footerHeight;

		// Draw fields
		String title = getValue("title");
		String desc = getValue("desc");
		String img = getValue("img");

		int max = 0;
		// With no title, description or image value, the no-data text is shown instead.
		if (title.equals("") && desc.equals("") && img.equals("")) {
			String message = appState.noDataMessage;
			String[] body = appState.thinFont.splitToArray("\n", appState.thinFont.wrap(message, contentWidth));
			for (int line = 0; line < body.length; line++) {
				if (textY > appState.thinFont.getLineHeight() && textY < appState.screenHeight) {
					appState.thinFont.drawString(g, body[line], baseX, textY);
				}
				textY = textY + appState.thinFont.getLineHeight() + 3;
			}
		} else {
			if (!title.equals("")) {
				String[] titleLines = appState.font.splitToArray("\n", appState.font.wrap(title, contentWidth));

				for (int i = 0; i < titleLines.length; i++) {
					if (textY > appState.font.getLineHeight() && textY < appState.screenHeight) {
						appState.font.drawString(g, titleLines[i], baseX, textY);
					}
					textY = textY + appState.font.getLineHeight() + 3;
				}
				textY = textY + 5;
			}

			// The frame takes the picture's own size and the picture is drawn one pixel inside it.
			if (image != null) {
				// Display image
				// Determine image bounds
				int boxWidth = appState.screenWidth - app.layout.sideBarWidth - (4 * app.layout.padding);
				int boxHeight = boxWidth;
				if (image != null) {
					boxWidth = image.getWidth();
					boxHeight = image.getHeight();
					g.drawImage(image, baseX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
				} else {
					if (imageLoaded) {
						appState.thinFont.drawString(g, "No image.", baseX + boxWidth / 2 - appState.thinFont.stringWidth("No image.") / 2,
								textY + boxHeight / 2 - appState.thinFont.getLineHeight() / 2);
					} else {
						appState.thinFont.drawString(g, "Loading image ...",
								baseX + boxWidth / 2 - appState.thinFont.stringWidth("Loading image ...") / 2,
								textY + boxHeight / 2 - appState.thinFont.getLineHeight() / 2);
					}
				}

				g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
				g.drawRect(baseX, textY, boxWidth, boxHeight);

				textY = textY + boxHeight + 5;
			}
			if (!desc.equals("")) {
				String[] descLines = appState.thinFont.splitToArray("\n",
						appState.thinFont.wrap(desc, app.layout.contentWidth));

				for (int i = 0; i < descLines.length; i++) {
					if (textY > appState.thinFont.getLineHeight() && textY < appState.screenHeight) {
						appState.thinFont.drawString(g, descLines[i], baseX, textY);
					}
					textY = textY + appState.thinFont.getLineHeight() + 3;
				}
			}

			// Content height measured from the first line; e.g. textY ending at 500 with
			// targetScroll 0, base 40 and padding 4 gives 456.
			max = (textY - (targetScroll + baseY + padding));
		}

		if (appState.pointerSupported) {
			int sbw = app.layout.sideBarWidth;
			int sbh = h;
			int sbx = appState.screenWidth - sbw;
			int sby = baseY;
			g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
			g.fillRect(sbx, sby, sbw, sbh);

			// Each half is highlighted while scrolling its way and takes the alternate colour when
			// the content is already at that end.
			if (scrollSpeed > 0) {
				g.setColor(app.layout.menuSelectionColor[0],
						app.layout.menuSelectionColor[1],
						app.layout.menuSelectionColor[2]);
			} else {
				g.setColor(app.layout.menuItemColor[0], app.layout.menuItemColor[1], app.layout.menuItemColor[2]);
			}
			if (targetScroll >= 0) {
				g.setColor(app.layout.menuItemColor2[0], app.layout.menuItemColor2[1], app.layout.menuItemColor2[2]);
			}
			g.fillRect(sbx + 1, sby + 1, sbw - 1, (sbh / 2) - 1);

			if (scrollSpeed < 0) {
				g.setColor(app.layout.menuSelectionColor[0],
						app.layout.menuSelectionColor[1],
						app.layout.menuSelectionColor[2]);
			} else {
				g.setColor(app.layout.menuItemColor[0], app.layout.menuItemColor[1], app.layout.menuItemColor[2]);
			}
			if (targetScroll <= scrollLimit) {
				g.setColor(app.layout.menuItemColor2[0], app.layout.menuItemColor2[1], app.layout.menuItemColor2[2]);
			}
			g.fillRect(sbx + 1, sby + (sbh / 2) + 1, sbw - 1, (sbh / 2) - 1);

			// Up arrow
			int ay = sby + (sbh / 4);
			int ax = appState.screenWidth - (sbw / 2);
			int[] upColor = app.layout.navInactiveColor;
			int[] downColor = app.layout.navInactiveColor;
			// The arrows show whether the content can still move up or down.
			if (targetScroll < 0) {
				upColor = app.layout.navActiveColor;
			}
			if (targetScroll > scrollLimit) {
				downColor = app.layout.navActiveColor;
			}
			g.setColor(upColor[0], upColor[1], upColor[2]);
			g.fillTriangle(ax, ay, ax - 4, ay + 8, ax + 4, ay + 8);
			ay = ay + (sbh / 2 + 4);
			// Down arrow
			g.setColor(downColor[0], downColor[1], downColor[2]);
			g.fillTriangle(ax, ay, ax - 4, ay - 8, ax + 4, ay - 8);
		}

		app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);

		// Limit scroll
		int contentHeight = appState.screenHeight - baseY - footerHeight;
		// E.g. content area 200, max 456, padding 4: scrollLimit = 200 - 456 - 4 - 2 = -262.
		// Content that fits leaves the 0 set by parseResponse.
		if (max > contentHeight) {
			scrollLimit = contentHeight - max - padding - 2;
		}
	}

	/**
	 * Draws each field as its wrapped title followed by a box with the first line of its value, or
	 * asterisks when the title is "Password". Every row has the same height, built from one title
	 * and one value line plus padding and 15 px, which pointerPressed also uses for hit testing.
	 * As in drawList, the selected row adjusts targetScroll, and the scroll bar, dim layer, footer
	 * and page indicator are drawn the same way.
	 */
	private void drawForm(Graphics g) {
		int baseY = app.layout.headerHeight + app.layout.navBarHeight;
		int border = app.layout.borderWidth;
		int padding = app.layout.padding;
		int footerHeight = app.layout.footerHeight;

		int scrollY = 0;
		int max = 0;

		int visibleHeight = appState.screenHeight - baseY - footerHeight;
		String asterisk = "";
		if (contentReady) {

			if (items != null && itemCount > 0) {

				for (int i = 0; i < itemCount; i++) {

					int current = baseY + displayScroll + scrollY + padding + 3;
					String[] titleLines = appState.font.splitToArray("\n", appState.font.wrap(items[i][0], app.layout.contentWidth));
					String[] descLines = appState.thinFont.splitToArray("\n", appState.thinFont.wrap(items[i][1], app.layout.contentWidth));

					if (descLines.length <= 1) {
						max = appState.font.getLineHeight();
					} else {
						max = descLines.length * (appState.thinFont.getLineHeight() + border) + 2 * padding + 3;
					}

					int boxHeight = 2 * appState.font.getLineHeight();

					// E.g. font 16, thin 12, border 1 and padding 4 give 17 + 13 + 8 + 3 + 15 = 56
					// px per field.
					int rowHeight = appState.font.getLineHeight() + border + (appState.thinFont.getLineHeight() + border) + 2 * padding + 3 + 15;

					for (int j = 0; j < titleLines.length; j++) {
						appState.font.drawString(g, titleLines[j], padding + 3, current);
						// Increment
						current = current + appState.font.getLineHeight() + 2 * border;
					}
					if (selectedIndex == i) {
						// Keep the selected item inside the visible area
						if (scrollY + rowHeight > visibleHeight) {
							targetScroll = (visibleHeight - (scrollY + rowHeight));
						} else if (targetScroll + scrollY < 0) {
							targetScroll = -scrollY + 1;
						}
						// Highlight
						g.setColor(app.layout.menuSelectionColor[0],
								app.layout.menuSelectionColor[1],
								app.layout.menuSelectionColor[2]);

						g.fillRoundRect(3 - animOffsets[animIndex] / 2,
								current - animOffsets[animIndex] / 2,
								appState.screenWidth - app.layout.sideBarWidth - 6 + animOffsets[animIndex],
								boxHeight + animOffsets[animIndex],
								8,
								8);
					} else {
						if (i % 2 == 0) {
							g.setColor(app.layout.menuItemColor[0], app.layout.menuItemColor[1], app.layout.menuItemColor[2]);
						} else {
							g.setColor(app.layout.menuItemColor2[0],
									app.layout.menuItemColor2[1],
									app.layout.menuItemColor2[2]);
						}

						g.fillRoundRect(3,
								current,
								appState.screenWidth - app.layout.sideBarWidth - 6,
								boxHeight,
								8,
								8);
					}

					current += border;

					// One more asterisk is drawn per character of the value, each string covering
					// the one before, so the value itself is not shown.
					if (descLines.length > 0 && titleLines.length > 0 && titleLines[0].equals("Password")) {
						for (int k = 0; k < descLines[0].length(); k++) {
							asterisk = asterisk + "*";
							appState.thinFont.drawString(g, asterisk, padding + 3, current);
						}
					} else if (descLines.length > 0) {
						// Only the first line of the value is shown
						int limit = 1;
						for (int j = 0; j < limit; j++) {
							appState.thinFont.drawString(g, descLines[j], padding + 3, current);
							// Increment
							current = current + appState.thinFont.getLineHeight() + border;
						}
					}

					g.setClip(0, 0, appState.screenWidth, appState.screenHeight);
					scrollY = scrollY + rowHeight;
				}
				if (appState.pointerSupported) {
					// Draw scroll bar user interface

					int sbw = app.layout.sideBarWidth;
					int sbh = visibleHeight;
					int sbx = appState.screenWidth - sbw;
					int sby = baseY;

					g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
					g.fillRect(sbx, sby, sbw, sbh);

					if (scrollSpeed == 0) {
						g.setColor(app.layout.menuItemColor[0], app.layout.menuItemColor[1], app.layout.menuItemColor[2]);
						g.fillRect(sbx + 1, sby + 1, sbw - 1, (sbh / 2) - 1);
						g.fillRect(sbx + 1, sby + (sbh / 2) + 1, sbw - 1, (sbh / 2) - 1);

						int ay = sby + (sbh / 4);
						int ax = appState.screenWidth - (sbw / 2);
						int[] upColor = app.layout.navInactiveColor;
						int[] downColor = app.layout.navInactiveColor;
						if (selectedIndex > 0) {
							upColor = app.layout.navActiveColor;
						}
						if (selectedIndex < items.length - 1) {
							downColor = app.layout.navActiveColor;
						}

						// Up arrow
						g.setColor(upColor[0], upColor[1], upColor[2]);
						g.fillTriangle(ax, ay, ax - 4, ay + 8, ax + 4, ay + 8);
						ay = ay + (sbh / 2 + 4);
						// Down arrow
						g.setColor(downColor[0], downColor[1], downColor[2]);
						g.fillTriangle(ax, ay, ax - 4, ay - 8, ax + 4, ay - 8);
					}
				}
			} else {
				int y = baseY + displayScroll + scrollY + padding + 3;

				String[] lines = appState.thinFont.splitToArray("\n", appState.thinFont.wrap(appState.noDataMessage, app.layout.contentWidth));
				for (int i = 0; i < lines.length; i++) {
					appState.thinFont.drawString(g, lines[i], app.layout.padding + 3, y + (i * appState.thinFont.getLineHeight()));
				}
			}
		} else if (app.waitingScreen != null) {
			app.waitingScreen.paint(g);
		}

		if (okOpen || optionsOpen) {
			if (app.layout.layerImage != null) {
				for (int ix = 0; ix < appState.screenWidth; ix = ix + app.layout.layerImage.getWidth()) {
					for (int iy = 0; iy < appState.screenHeight; iy = iy
							+ app.layout.layerImage.getHeight()) {
						g.drawImage(app.layout.layerImage, ix, iy, Graphics.TOP
								| Graphics.LEFT);
					}
				}
			}
		}

		app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);

		if (showPageIndicator) {
			int textX = (appState.screenWidth / 2) - app.layout.pageImage.getWidth() - 1;
			int textY = appState.screenHeight - footerHeight / 2
					- app.layout.pageImage.getHeight() / 2;

			g.drawImage(app.layout.pageImage, textX, textY, Graphics.TOP | Graphics.LEFT);

			textX = (appState.screenWidth / 2) + 1;
			textY = appState.screenHeight - footerHeight / 2 - appState.thinFont.getLineHeight()
					/ 2 + 1;
			String pageTitle = currentPage + "/" + pageCount;
			appState.thinFont.drawString(g, pageTitle, textX, textY);
		}
	}

	/**
	 * Draws the picture centred on screen, or a status text, then a pulsing dot for each point
	 * with numeric x_N and y_N values; -1000 marks a missing coordinate and skips that point.
	 * Point coordinates are relative to the content's top-left corner plus the pan offset. The
	 * selected point's title is drawn in a bordered label that stays on screen horizontally and
	 * moves above the dot when it would reach the footer.
	 */
	private void drawImageMap(Graphics g) {
		int x = 0;
		int baseY = app.layout.headerHeight + app.layout.navBarHeight;

		int mapX = x + panX;
		int mapY = baseY + panY;
		if (image != null) {
			g.drawImage(image, appState.screenWidth / 2 - image.getWidth() / 2,
					appState.screenHeight / 2 - image.getHeight() / 2, Graphics.TOP
							| Graphics.LEFT);
		} else {
			int padding = app.layout.padding;
			int textX = padding;
			int textY = baseY + app.layout.padding;
			String title = "";
			// The text differs only while a download is still pending.
			if (getValue("img").equals("")) {
				title = "Bild kann nicht geladen werden.";
			} else if (imageLoaded) {
				title = "Bild kann nicht geladen werden.";
			} else {
				title = "Lade Bild";
			}
			String[] lines = appState.thinFont.splitToArray("\n", appState.thinFont.wrap(title, app.layout.contentWidth));
			for (int j = 0; j < lines.length; j++) {

				if (textY > appState.thinFont.getLineHeight() && textY < getHeight()) {
					appState.thinFont.drawString(g, lines[j], textX, textY);
				}
				textY = textY + appState.thinFont.getLineHeight() + 3;
			}
		}

		for (int i = 0; i < itemCount; i++) {
			String title = getValue("title_" + i);
			String desc = getValue("desc_" + i);

			int px = -1000;
			try {
				px = Integer.parseInt(getValue("x_" + i));
			} catch (Exception exPx) {}

			int py = -1000;
			try {
				py = Integer.parseInt(getValue("y_" + i));
			} catch (Exception exPy) {}

			if (px == -1000 || py == -1000) continue;
			px = mapX + px;
			py = mapY + py;

			// Draw point & label
			int r = 7 + animOffsets[animIndex];
			// The outer dot's diameter is 7 px plus the pulse offset, so 4 to 10 px; the inner dot
			// is 2 px smaller.
			g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
			g.fillArc(px - (r / 2), py - (r / 2), r, r, 0, 360);

			r = r - 2;
			if (i == selectedIndex) {
				g.setColor(app.layout.menuSelectionColor[0],
						app.layout.menuSelectionColor[1],
						app.layout.menuSelectionColor[2]);
			} else {
				g.setColor(app.layout.menuItemColor[0],
						app.layout.menuItemColor[1],
						app.layout.menuItemColor[2]);
			}
			g.fillArc(px - (r / 2), py - (r / 2), r, r, 0, 360);

			if (i == selectedIndex) {
				int labelWidth = appState.thinFont.stringWidth(title) + 4;
				int labelX = px - labelWidth / 2;
				if (labelX < 3) labelX = 3;
				if (labelX > appState.screenWidth - labelWidth) labelX = appState.screenWidth - labelWidth;
				int labelY = py;
				// E.g. screen 320, footer 30 and line height 12: a dot at 290 puts the label 22 px
				// above it, one at 200 puts it 10 px below.
				if (py + appState.thinFont.getLineHeight() + 14 > appState.screenHeight
						- app.layout.footerHeight) {
					labelY = py - margin - 5 - appState.thinFont.getLineHeight();
				} else {
					labelY = py + 10;
				}

				g.setColor(app.layout.popupColor[0], app.layout.popupColor[1], app.layout.popupColor[2]);
				g.fillRect(labelX - 1, labelY - 1, appState.thinFont.stringWidth(title) + 3, appState.thinFont.getLineHeight() + 3);

				g.setColor(app.layout.popupBorderColor[0],
						app.layout.popupBorderColor[1],
						app.layout.popupBorderColor[2]);
				g.drawRect(labelX - 2, labelY - 2, appState.thinFont.stringWidth(title) + 4, appState.thinFont.getLineHeight() + 4);

				appState.thinFont.drawString(g, title, labelX, labelY);
			}
		}

		app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);
	}

	public void paint(Graphics g) {
		// When landscape is not allowed, a canvas wider than tall gets only a black screen with a
		// prompt.
		if (!AppConfig.allowLandscape) {
			int width = getWidth();
			int height = getHeight();

			if (width > height) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFFFF);

				Font font = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN,
						Font.SIZE_SMALL);

				g.setFont(font);
				String message = "Return handset to portrait mode to continue.";
				g.drawString(message,
						(getWidth() - font.stringWidth(message)) / 2,
						(getHeight() - font.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
				return;
			}
		}

		// Adopts the canvas size when it reports more height than was cached; the cached size
		// never shrinks here.
		if (getHeight() > appState.screenHeight) {
			appState.screenHeight = getHeight();
			appState.screenWidth = getWidth();
		}

		// Layers are painted in order, so each covers the one before: background, content, dim
		// layer, title bar, then overlay and soft key labels.
		g.setColor(app.layout.backgroundColor[0], app.layout.backgroundColor[1], app.layout.backgroundColor[2]);
		g.fillRect(0, 0, appState.screenWidth, appState.screenHeight);

		if (contentReady && imageLoaded) {
			if (elements != null) {
				if (screenType.equals("list")) {
					drawList(g);
				} else if (screenType.equals("item")) {
					drawItem(g);
				} else if (screenType.equals("form")) {
					drawForm(g);
				} else if (screenType.equals("imagemap")) {
					drawImageMap(g);
				} else if (screenType.equals("calendar")) {
					drawCalendar(g);
				}
			}
		} else if (app.waitingScreen != null) {
			app.waitingScreen.paint(g);
		}

		// The footer is drawn again above the dim layer so the soft key labels stay readable.
		if (contentReady && imageLoaded && (yesNoOpen || okOpen || optionsOpen || timeSelectorOpen)) {
			if (app.layout.layerImage != null) {
				for (int ix = 0; ix < appState.screenWidth; ix = ix + app.layout.layerImage.getWidth()) {
					for (int iy = 0; iy < appState.screenHeight; iy = iy
							+ app.layout.layerImage.getHeight()) {
						g.drawImage(app.layout.layerImage, ix, iy, Graphics.TOP
								| Graphics.LEFT);
					}
				}
			}
			app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);
		}

		drawTitleBar(g);

		// Before the first response only the right key label is drawn: Cancel on stages 48 and 49,
		// otherwise Exit or the back label.
		if (elements != null) {
			if (contentReady && imageLoaded) {
				if (optionsOpen) {
					appState.drawStatusLeft(g, this, "Select");
					appState.drawStatusRight(g, this, "Cancel");

					app.layout.drawMenu(g, appState.screenWidth, appState.screenHeight, options, optionIndex);
				} else if (okOpen && message != null) {
					app.layout.drawPopup(g, appState.screenWidth, appState.screenHeight, message);
					app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);

					if (contentReady) {
						appState.drawStatusRight(g, this, "Ok");
					}
				} else if (yesNoOpen) {
					app.layout.drawPopup(g, appState.screenWidth, appState.screenHeight, message);
					app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);

					appState.drawStatusLeft(g, this, "Yes");
					appState.drawStatusRight(g, this, "No");
				} else if (timeSelectorOpen) {
					drawTimeSelector(g);
					app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);

					appState.drawStatusLeft(g, this, "Ok");
				} else if (screenType.equals("preview")) {
					appState.drawStatusLeft(g, this, "Options");
					if (backLabel.equals("") && backUrl.equals("")) {
						appState.drawStatusRight(g, this, "Exit");
					} else {
						appState.drawStatusRight(g, this, backLabel);
					}
				} else {
					// A single option is run directly by the left key, so its own label is shown;
					// several show "Options".
					if (options != null && options.length > 0) {
						if (options.length == 1) {
							appState.drawStatusLeft(g, this, options[0][0]);
						} else {
							appState.drawStatusLeft(g, this, "Options");
						}
					}

					if (backLabel.equals("") && backUrl.equals("")) {
						appState.drawStatusRight(g, this, "Exit");
					} else {
						appState.drawStatusRight(g, this, backLabel);
					}
				}
			} else {
				// Waitscreen
				if (backLabel.equals("") &&
						backUrl.equals("")) {
					if (app.stage == 48 ||
							app.stage == 49) {
						appState.drawStatusRight(g, this, "Cancel");
					} else {
						appState.drawStatusRight(g, this, "Exit");
					}
				} else {
					appState.drawStatusRight(g, this, backLabel);
				}
			}
		} else {
			// Nothing downloaded yet
			if (backLabel.equals("") &&
					backUrl.equals("")) {
				if (app.stage == 48 ||
						app.stage == 49) {
					appState.drawStatusRight(g, this, "Cancel");
				} else {
					appState.drawStatusRight(g, this, "Exit");
				}
			} else {
				appState.drawStatusRight(g, this, backLabel);
			}
		}
	}

	// ---------------------------------------
	// Time selector
	public void drawTimeSelector(Graphics g) {
		// Draws a centred popup, four fifths of the width and half the height, with 30 by 20 px
		// hour and minute boxes either side of a colon. The highlight behind the active field
		// pulses with animOffsets, and the triangles above and below it show that up and down
		// change that field. Both values are zero-padded to two digits.
		int w = appState.screenWidth / 5 * 4;
		int h = appState.screenHeight / 2;
		int x = appState.screenWidth / 2 - w / 2;
		int y = appState.screenHeight / 2 - h / 2;

		g.setColor(app.layout.popupColor[0], app.layout.popupColor[1], app.layout.popupColor[2]);
		g.fillRoundRect(x, y, w, h, 10, 10);

		g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
		g.drawRoundRect(x, y, w, h, 10, 10);

		// Places the caption two lines above the vertical middle of the popup.
		y = y + (h / 2 - appState.font.getLineHeight() * 2);
		appState.font.drawString(g, "Select a time:", appState.screenWidth / 2
				- appState.font.stringWidth("Select a time:") / 2, y);
		y = y + appState.font.getLineHeight() * 2;
		appState.font.drawString(g, ":", appState.screenWidth / 2 - appState.font.stringWidth(":")
				/ 2, y);

		g.setColor(app.layout.menuSelectionColor[0],
				app.layout.menuSelectionColor[1],
				app.layout.menuSelectionColor[2]);

		int arrowCenter = 0;
		// The active field picks the highlight box and the centre line of the arrows.
		if (timeField == 0) {
			x = appState.screenWidth / 2 - 40;
			arrowCenter = appState.screenWidth / 2 - 25;
		} else {
			x = appState.screenWidth / 2 + 10;
			arrowCenter = appState.screenWidth / 2 + 25;
		}

		// The highlight grows with the pulse and shifts by half of it to stay centred on the
		// field.
		g.fillRect(x - animOffsets[animIndex] / 2, y - animOffsets[animIndex] / 2, 30 + animOffsets[animIndex], 20 + animOffsets[animIndex]);

		// Draw time fields
		g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
		g.fillRect(appState.screenWidth / 2 - 40, y, 30, 20);
		g.fillRect(appState.screenWidth / 2 + 10, y, 30, 20);

		g.setColor(0xFFFFFF);
		g.fillRect(appState.screenWidth / 2 - 39, y + 1, 28, 18);
		g.fillRect(appState.screenWidth / 2 + 11, y + 1, 28, 18);

		y = y + 10 - (appState.font.getLineHeight() / 2);

		// Hour
		String t = "" + (hour < 10 ? "0" : "") + hour;
		appState.font.drawString(g, t, appState.screenWidth / 2 - 25 - appState.font.stringWidth(t)
				/ 2, y);
		// Minute
		t = "" + (minute < 10 ? "0" : "") + minute;
		appState.font.drawString(g, t, appState.screenWidth / 2 + 25 - appState.font.stringWidth(t)
				/ 2, y);

		// Draw arrows
		y = y - 15;
		g.setColor(0x000000);
		g.fillTriangle(arrowCenter, y, arrowCenter - 4, y + 8, arrowCenter + 4, y + 8);
		y = y + (appState.font.getLineHeight() + 30);
		g.fillTriangle(arrowCenter, y, arrowCenter - 4, y - 8, arrowCenter + 4, y - 8);
	}

	/**
	 * Follows the selected row's url_N value: a value containing "j2me:" runs a local command,
	 * anything else is parsed as a stage for app.setStage. An empty value does nothing; a
	 * non-numeric value without the prefix throws NumberFormatException to the caller.
	 */
	private void openSelectedItem() {
		String cmd = getValue("url_" + selectedIndex);
		if (cmd.equals("")) return;
		if (cmd.indexOf("j2me:") == -1) {
			int stage = Integer.parseInt(cmd);
			log("selectItem-ls: " + stage);
			app.setStage(stage);
		} else {
			handleClientCommand(cmd);
		}
	}

	/**
	 * Closes the menu, then handles the chosen option's target like openSelectedItem: a "j2me:"
	 * command runs locally, anything else is a stage number. The option's variable value for the
	 * selected row (varName_N) is looked up and logged.
	 */
	private void runSelectedOption() {
		optionsOpen = false;

		String url = app.encoder.decode(options[optionIndex][1]);
		String varName = options[optionIndex][2];
		String varValue = getValue(varName + "_" + selectedIndex);
		System.out.println("attach var: " + varName + " = " + varValue);

		log("selectOptionsItem: " + url);

		if (url.indexOf("j2me:") == -1) {
			int stage = Integer.parseInt(url);
			log("selectOptionsItem-ls: " + stage);
			app.setStage(stage);
		} else {
			handleClientCommand(url);
		}
	}

	/**
	 * Runs "j2me:" commands on the device: they store indices for later stages, switch stage, open
	 * the Ok popup, yes/no prompt, calendar or time selector, or replay a key press. Unknown
	 * commands do nothing. selectItem resolves the selected row's own target and recurses when
	 * that is itself a command.
	 */
	private void handleClientCommand(String command) {
		System.out.println("calling client method: " + command);
		
		// -----------------------------------------
		// Local commands
		if (command.equals("j2me:selectItem")) {
			String cmd = getValue("url_" + selectedIndex);
			if (cmd.indexOf("j2me") != -1) {
				handleClientCommand(cmd);
			} else {
				// On stage 4 the row target is a stage number; calendar screens store the selected
				// date as the saved one.
				if (app.stage == 4) {
					int stage = Integer.parseInt(cmd);
					log("ls: " + stage);
					app.setStage(stage);
				} else if (screenType.equals("calendar")) {
					savedYear = selectedYear;
					savedDay = selectedDay;
					savedMonth = selectedMonth;
					String url = app.encoder.decode(getValue("url"));
					String date = selectedDay + "." + (selectedMonth + 1) + "." + selectedYear;
				} else {
					openSelectedItem();
				}
			}
		} else if (command.equals("j2me:showCalendar")) {
			screenType = "calendar";
		} else if (command.equals("j2me:editTweet")) {
			selectedTemplate = selectedIndex - 1;
			log("selectedTemplate: " + selectedIndex + "");
			app.setStage(42);
		} else if (command.equals("j2me:reeditTweet")) {
			app.setStage(424);
		} else if (command.equals("j2me:addTemplate")) {
			selectedTemplate = -1;
			app.setStage(461);
		} else if (command.equals("j2me:editTemplate")) {
			selectedTemplate = selectedIndex;
			app.setStage(461);
		} else if (command.equals("j2me:deleteTemplate")) {
			selectedTemplate = selectedIndex;
			// Confirming the prompt continues to stage 462 through promptAction.
			showYesNoPrompt("Are you sure you want to delete this template?", 462);
		} else if (command.equals("j2me:addTimedTweet")) {
			timedTweetIndex = -1;
			// Marks the following stages as working on a timed tweet.
			app.timedMode = true;
			app.setStage(41);
		} else if (command.equals("j2me:showTimeSelector")) {
			timeSelectorOpen = true;
		} else if (command.equals("j2me:editTimedTweet")) {
			app.timedMode = true;
			timedTweetIndex = selectedIndex;
			app.setStage(42);
		} else if (command.equals("j2me:deleteTimedTweet")) {
			timedTweetIndex = selectedIndex;
			showYesNoPrompt("Are you sure you want to delete this tweet?", 421);
		} else if (command.equals("j2me:showHelp")) {
			showOkMessage("For help and advice on how to use this application go to www.vendor.example/help");
		} else if (command.equals("j2me:showAbout")) {
			showOkMessage("TwitterBytes\nVersion 1.0.0\nVendor Ltd.\n\nFor more information visit www.vendor.example or contact us on support@vendor.example");
		} else if (command.equals("j2me:sendTimedTweet")) {
			app.previousStage = 44;
			app.tweetText = "";
			timedTweetIndex = selectedIndex;
			app.setStage(31);
		} else if (command.equals("j2me:editFormfield")) {
			// Replays key 5, which keyPressed maps to FIRE; on form screens that opens the text
			// box for the selected field.
			keyPressed(Canvas.KEY_NUM5);
		}
	}

	/**
	 * Turns taps into the same actions as keys. The left and right thirds of the footer act as
	 * soft keys. Over the time selector a tap on a field selects it, and elsewhere the upper or
	 * lower half acts as up or down. On lists and forms the scroll bar halves move the selection,
	 * a tap on a row selects it and a second tap opens it; on image maps the screen edges act as
	 * arrows. Other cases go to pointerDragged.
	 */
	public void pointerPressed(int x, int y) {
		if (x > 0 && x < appState.screenWidth / 3 && y > appState.screenHeight - app.layout.footerHeight
				&& y < appState.screenHeight) {
			keyPressed(appState.leftSoftKeyCode);
		} else if (x > appState.screenWidth - appState.screenWidth / 3 && x < appState.screenWidth
				&& y > appState.screenHeight - app.layout.footerHeight && y < appState.screenHeight) {
			keyPressed(appState.rightSoftKeyCode);
		} else if (timeSelectorOpen) {
			int fieldX = appState.screenWidth / 2 - 40;
			int fieldY = appState.screenHeight / 2;
			if (x > fieldX && x < fieldX + 30 && y > fieldY && y < fieldY + 20) {
				timeField = 0;
				return;
			}
			fieldX = appState.screenWidth / 2 + 10;
			fieldY = appState.screenHeight / 2;
			if (x > fieldX && x < fieldX + 30 && y > fieldY && y < fieldY + 20) {
				timeField = 1;
				return;
			}

			if (y > appState.screenHeight / 2) {
				keyPressed(Canvas.KEY_NUM8);
			} else {
				keyPressed(Canvas.KEY_NUM2);
			}
		} else if (!optionsOpen && !okOpen && !yesNoOpen && screenType.equals("list")) {
			int sbx = appState.screenWidth - app.layout.sideBarWidth;
			int sby = app.layout.headerHeight + app.layout.navBarHeight;
			int sbw = app.layout.sideBarWidth;
			int sbh = appState.screenHeight - app.layout.headerHeight
					- app.layout.navBarHeight - app.layout.footerHeight;

			if (x >= sbx && x < sbx + sbw && y >= sby && y < sby + sbh) {
				// 0 for the upper half, 1 for the lower; e.g. bar height 200 and a tap 150 px
				// below its top give 150 / 100 = 1.
				int half = (y - sby) / (sbh / 2);
				if (half == 0) {
					selectedIndex--;

					if (selectedIndex < 0) selectedIndex = 0;
				} else if (half == 1) {
					selectedIndex++;

					if (selectedIndex > itemCount - 1) selectedIndex = itemCount - 1;
				}
			} else {
				int baseY = app.layout.headerHeight + app.layout.navBarHeight;
				int padding = app.layout.padding;
				int border = app.layout.borderWidth;


				if (contentReady) {
					if (items != null && itemCount > 0) {
						// Walks the rows with the same heights and 3 px overlap as drawList,
						// starting from the drawn scroll offset.
						int itemY = displayScroll + baseY;
						for (int i = 0; i < itemCount; i++) {
							String[] titleLines = appState.font.splitToArray("\n", appState.font.wrap(
									items[i][0], app.layout.contentWidth));
							String[] descLines = appState.font.splitToArray("\n", appState.thinFont.wrap(
									items[i][1], app.layout.contentWidth));
							int itemHeight = (titleLines.length * (appState.font.getLineHeight() + border))
									+ (descLines.length * (appState.thinFont.getLineHeight() + border))
									+ 2 * padding + 3;

							if (y > itemY && y < itemY + itemHeight) {
								if (selectedIndex != i) {
									selectedIndex = i;
									return;
								} else {
									openSelectedItem();
									return;
								}
							}

							itemY = itemY + itemHeight;
							itemY = itemY - 3;
						}
					}
				}
			}
		} else if (!optionsOpen && !okOpen && !yesNoOpen && screenType.equals("form")) {
			int scrollBarX = appState.screenWidth - app.layout.sideBarWidth;
			int scrollBarY = app.layout.headerHeight + app.layout.navBarHeight;
			int scrollBarWidth = app.layout.sideBarWidth;
			int scrollBarHeight = appState.screenHeight - app.layout.headerHeight - app.layout.navBarHeight - app.layout.footerHeight;

			if (x >= scrollBarX && x < scrollBarX + scrollBarWidth && y >= scrollBarY && y < scrollBarY + scrollBarHeight) {
				int half = (y - scrollBarY) / (scrollBarHeight / 2);
				if (half == 0) {
					selectedIndex--;

					if (selectedIndex < 0) selectedIndex = 0;
				} else if (half == 1) {
					selectedIndex++;

					if (selectedIndex > itemCount - 1) selectedIndex = itemCount - 1;
				}
			} else {
				int baseY = app.layout.headerHeight + app.layout.navBarHeight;
				int padding = app.layout.padding;
				int border = app.layout.borderWidth;


				if (contentReady) {
					if (items != null && itemCount > 0) {
						int itemY = displayScroll + baseY;
						for (int i = 0; i < itemCount; i++) {
							String[] titleLines = appState.font.splitToArray("\n", appState.font.wrap(items[i][0], app.layout.contentWidth));
							String[] descLines = appState.font.splitToArray("\n", appState.thinFont.wrap(items[i][1], app.layout.contentWidth));

							// Same fixed row height as drawForm.
							int itemHeight = (appState.font.getLineHeight() + border + (appState.thinFont.getLineHeight() + border) + 2 * padding + 3 + 15);
							if (y > itemY && y < itemY + itemHeight) {
								if (selectedIndex != i) {
									selectedIndex = i;
									return;
								} else {
									keyPressed(Canvas.KEY_NUM5);
									return;
								}
							}

							itemY = itemY + itemHeight;
							itemY = itemY - 3;
						}
					}
				}
			}
		} else if (!optionsOpen && !okOpen && !yesNoOpen && screenType.equals("imagemap")) {
			// The left and right quarters act as left and right; the middle acts as up or down by
			// screen half.
			if (x < appState.screenWidth / 4) {
				keyPressed(Canvas.KEY_NUM4);
			} else if (x > appState.screenWidth - (appState.screenWidth / 4)) {
				keyPressed(Canvas.KEY_NUM6);
			} else if (y < appState.screenHeight / 2) {
				keyPressed(Canvas.KEY_NUM2);
			} else if (y > appState.screenHeight / 2) {
				keyPressed(Canvas.KEY_NUM8);
			}
		} else {
			pointerDragged(x, y);
		}
	}

	/**
	 * Follows a moving finger. In the options menu it moves optionIndex to the row under the
	 * finger; on item screens holding a scroll bar half sets scrollSpeed; on image maps touching a
	 * dot selects it; on calendars it moves the selected day. Lists are excluded. pointerPressed
	 * also calls it for cases it does not handle itself.
	 */
	public void pointerDragged(int x, int y) {
		if (timeSelectorOpen) {

		} else if (optionsOpen) {
			if (options != null && options.length > 0) {
				// Adjust coordinates to account for menu
				int menuHeight = options.length * (appState.font.getLineHeight() + 3) + 2 * app.layout.padding;
				int textY = appState.screenHeight - app.layout.footerHeight - menuHeight - 3
						+ app.layout.padding;

				int idx = (y - textY) / (appState.font.getLineHeight() + 3);
				if (idx >= 0 && idx < options.length) {
					optionIndex = idx;
				}
			}
		} else if (!okOpen && !yesNoOpen && !screenType.equals("list")) {
			if (screenType.equals("item")) {
				int sbx = appState.screenWidth - app.layout.sideBarWidth;
				int sby = app.layout.headerHeight + app.layout.navBarHeight;
				int sbw = app.layout.sideBarWidth;
				int sbh = appState.screenHeight - app.layout.headerHeight
						- app.layout.navBarHeight - app.layout.footerHeight;

				if (x >= sbx && x < sbx + sbw && y >= sby && y < sby + sbh) {
					int half = (y - sby) / (sbh / 2);
					if (half == 0) {
						scrollSpeed = 10;
					} else if (half == 1) {
						scrollSpeed = -10;
					}
				} else {
					scrollSpeed = 0;
				}
			} else if (screenType.equals("imagemap")) {
				for (int i = 0; i < itemCount; i++) {
					int px = -1000;
					try {
						px = Integer.parseInt(getValue("x_" + i));
					} catch (Exception exPx) {}

					int py = -1000;
					try {
						py = Integer.parseInt(getValue("y_" + i));
					} catch (Exception exPy) {}

					if (px != -1000 && py != -1000) {
						px = px - 5;
						// The hit box is 10 by 10 px around the dot's position below the header,
						// without the pan offset.
						py = app.layout.headerHeight + app.layout.navBarHeight + py - 5;
						if (x >= px && x <= px + 10 && y >= py && y <= py + 10) {
							selectedIndex = i;
							break;
						}
					}
				}
			} else if (screenType.equals("calendar")) {
				// Day rows start one rowHeight below the header row. Day = row * 7 + column -
				// offset + 1; e.g. offset 2 and a tap in row 0, column 4 give 3. Blank cells fall
				// outside 1 to month length and are ignored.
				int baseY = app.layout.headerHeight + app.layout.navBarHeight + rowHeight;
				int row = (y - baseY) / rowHeight;
				int column = x / columnWidth;

				int day = row * 7 + column - firstWeekdayOffset + 1;

				if (day >= 1 && day <= daysInMonth[selectedMonth]) {
					selectedDay = day;
				}
			}
		}
	}

	/**
	 * Stops any scrolling or panning started by a press or key. In the options menu, releasing
	 * over an option selects it and runs it like the left soft key; on calendars the day under the
	 * finger is selected. Soft key areas are left to pointerPressed.
	 */
	public void pointerReleased(int x, int y) {
		scrollSpeed = 0;
		panVelocityX = 0;
		panVelocityY = 0;
		if ((x > 0 && x < (appState.screenWidth / 3) && y > appState.screenHeight - app.layout.footerHeight
				&& y < appState.screenHeight)
				|| (x > appState.screenWidth - appState.screenWidth / 3
						&& x < appState.screenWidth && y > appState.screenHeight - app.layout.footerHeight && y < appState.screenHeight)) {
			// Soft key areas are handled in pointerPressed
		} else if (timeSelectorOpen) {
			// Nothing

		} else if (optionsOpen) {
			if (options != null && options.length > 0) {
				// Adjust coordinates to account for menu
				int menuHeight = options.length * (appState.font.getLineHeight() + 3) + 2 * app.layout.padding;
				int textY = appState.screenHeight - app.layout.footerHeight - menuHeight - 3
						+ app.layout.padding;

				int idx = (y - textY) / (appState.font.getLineHeight() + 3);
				log("idx: " + idx);
				if (idx >= 0 && idx < options.length) {
					optionIndex = idx;
					keyPressed(appState.leftSoftKeyCode);
				}
			}
		} else if (!okOpen && !yesNoOpen && !screenType.equals("list")
				&& !screenType.equals("item") && !screenType.equals("imagemap")) {
			if (screenType.equals("calendar")) {
				int baseY = app.layout.headerHeight + app.layout.navBarHeight + rowHeight;
				int row = (y - baseY) / rowHeight;
				int column = x / columnWidth;

				int day = row * 7 + column - firstWeekdayOffset + 1;

				if (day >= 1 && day <= daysInMonth[selectedMonth]) {
					selectedDay = day;
				}
			}
		}
	}

	public void keyPressed(int key) {
		int action = 0;
		try {
			// getGameAction may throw for an invalid key code; the action then stays 0.
			action = getGameAction(key);
		} catch (Exception mapEx) {}

		// Map numeric keys to arrows
		if (key == KEY_NUM2 && action != Canvas.UP) {
			action = Canvas.UP;
		}
		if (key == KEY_NUM8 && action != Canvas.DOWN) {
			action = Canvas.DOWN;
		}
		if (key == KEY_NUM4 && action != Canvas.LEFT) {
			action = Canvas.LEFT;
		}
		if (key == KEY_NUM6 && action != Canvas.RIGHT) {
			action = Canvas.RIGHT;
		}

		if (key == KEY_NUM5 && action != Canvas.FIRE) {
			action = Canvas.FIRE;
		}

		// Always allow a request to be aborted, even while still loading
		if (contentReady && imageLoaded) {
			// The calendar takes keys directly unless the time selector, Ok popup or options menu
			// is open, in which case that overlay handles them below.
			if (screenType.equals("calendar") && !timeSelectorOpen && !okOpen && !optionsOpen) {
				handleCalendarKey(key);

			} else {
				// Only the right soft key closes the Ok popup; other keys are ignored while it is
				// open.
				if (okOpen) {

					if (appState.isRightSoftKey(key)) {
						okOpen = false;
						repaint();
						return;
					}
				} else if (yesNoOpen) {
					if (appState.isRightSoftKey(key)) {
						yesNoOpen = false;
						repaint();
						return;
					} else if (appState.isLeftSoftKey(key)) {
						yesNoOpen = false;
						app.setStage(promptAction);
						return;
					}
				} else if (timeSelectorOpen) {
					if (appState.isRightSoftKey(key)) {
						// Nothing

					} else if (appState.isLeftSoftKey(key)) {
						timeSelectorOpen = false;
						app.setStage(452);
						return;
					} else if (action == Canvas.UP) {
						if (timeField == 0) {
							hour--;
							if (hour < 0) hour = 23;
						} else {
							// Minutes step by 15 and wrap: 0 up gives 45, 45 down gives 0. Hours
							// wrap between 0 and 23.
							minute = minute - 15;
							if (minute < 0) minute = 45;
						}
					} else if (action == Canvas.DOWN) {
						if (timeField == 0) {
							hour++;
							if (hour > 23) hour = 0;
						} else {
							minute = minute + 15;
							if (minute > 45) minute = 0;
						}
					} else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
						timeField = timeField == 0 ? 1 : 0;
					}
				} else if (optionsOpen) {
					if (appState.isRightSoftKey(key)) { // cancel options
						optionsOpen = false;
						repaint();
						return;
					} else if (appState.isLeftSoftKey(key)) { // select item in options
						runSelectedOption();
						return;
					} else if (action == Canvas.UP) { // scroll up
						optionIndex -= 1;

						// Menu selection wraps at both ends.
						if (optionIndex < 0) optionIndex = options.length - 1;
					} else if (action == Canvas.DOWN) { // scroll down
						optionIndex += 1;

						if (optionIndex > options.length - 1) optionIndex = 0;
					} else if (action == Canvas.FIRE) {
						runSelectedOption();
					}
				} else {
					// Right soft key goes back, or exits when there is nowhere to go back to
					if (appState.isRightSoftKey(key)) {
						if (backLabel.equals("") && backUrl.equals("")) {
							app.showExitAd();
						} else {
							// A back label of "Exit" leaves via app.showExitAd even when a target
							// is set; otherwise backUrl must be a stage number.
							if (backLabel.equals("Exit")) {
								app.showExitAd();
							} else {
								int stage = Integer.parseInt(backUrl);
								app.setStage(stage);
							}
						}
						return;
					} else if (appState.isLeftSoftKey(key)) {

						if (optionsOpen) {
							runSelectedOption();
						} else if (options.length > 1) {
							// Several options open the menu; a single one runs at once.
							optionIndex = 0;
							optionsOpen = true;
							repaint();
						} else if (options.length == 1) {
							System.out.println("select options item");
							optionIndex = 0;
							runSelectedOption();
						}

						return;
					}

					if (screenType.equals("item")) {
						if (action == Canvas.UP) {
							// Item screens keep scrolling each frame until keyReleased resets
							// scrollSpeed.
							scrollSpeed = 10;
						} else if (action == Canvas.DOWN) {
							scrollSpeed = -10;
						}
					} else if (screenType.equals("list")) {
						if (action == Canvas.UP) {
							if (selectedIndex > 0) {
								selectedIndex--;
							}
						} else if (action == Canvas.DOWN) {
							if (selectedIndex < itemCount - 1) {
								selectedIndex++;
							}
						} else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
						} else if (action == Canvas.FIRE) {
							openSelectedItem();
						}
					} else if (screenType.equals("form")) {
						if (action == Canvas.UP) {
							if (selectedIndex > 0) {
								selectedIndex--;
							}
						} else if (action == Canvas.DOWN) {
							if (selectedIndex < itemCount - 1) {
								selectedIndex++;
							}
						} else if (action == Canvas.FIRE) {
							// edit form field here
							app.showTextBox(app.stage, selectedIndex, items[selectedIndex][0], items[selectedIndex][1]);
						}
					} else if (screenType.equals("imagemap")) {
						// With points, left and right cycle the selection and wrap at the ends;
						// without points they pan an image wider than the screen.
						if (action == Canvas.LEFT || key == KEY_NUM4) {
							if (itemCount > 0) {
								selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
							} else if (image != null && image.getWidth() > appState.screenWidth) {
								panVelocityX = 5;
							}

						} else if (action == Canvas.RIGHT || key == KEY_NUM6) {
							if (itemCount > 0) {
								selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
							} else if (image != null && image.getWidth() > appState.screenWidth) {
								panVelocityX = -5;
							}
						} else if (action == Canvas.UP || key == KEY_NUM2) {
							// Vertical keys only pan maps that have no points.
							if (itemCount < 1) {
								panVelocityY = 5;
							}
						} else if (action == Canvas.DOWN || key == KEY_NUM8) {
							if (itemCount < 1) {
								panVelocityY = -5;
							}
						} else if (action == Canvas.FIRE) {
							if (itemCount > 0) {
								openSelectedItem();
							}
						}
					}
				}
			}
		} else {
			// not contentReady
			if (appState.isRightSoftKey(key)) {
				if (app.stage == 48 ||
						app.stage == 49) {
					if (appState.isRightSoftKey(key)) {
						app.setStage(4);
					}
				} else {
					app.showExitAd();
				}
			}

		}
	}

	/**
	 * Any key release stops continuous scrolling and panning.
	 */
	public void keyReleased(int key) {
		scrollSpeed = 0;
		panVelocityX = 0;
		panVelocityY = 0;
	}

	/**
	 * Stores a new value for form field i and marks content ready; an out-of-range index or
	 * missing rows are caught and printed.
	 */
	public void setListValue(int i, String value) {
		try {
			items[i][1] = value;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		contentReady = true;
	}

	/**
	 * Linear search by key that returns the first match trimmed, or "" when the key is absent;
	 * callers compare with "" to test presence. Needs a parsed response, because elements is null
	 * before the first one.
	 */
	public String getValue(String key) {
		for (int i = 0; i < elements.size(); i++) {
			String[] item = (String[]) elements.elementAt(i);
			if (item[0].equals(key)) return item[1].trim();
		}
		return "";
	}

	/**
	 * Creates a thread only when none is recorded, so repeated calls while running do nothing.
	 */
	public void start() {
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Clearing worker makes the loop condition in run fail, and the thread ends after its current
	 * frame; a later start creates a new thread.
	 */
	public void stop() {
		worker = null;
	}

	/**
	 * Selected row or map point; the input handlers keep it between 0 and itemCount - 1.
	 */
	public int selectedIndex;

	/**
	 * Each frame advances the pulse index, moves scroll or pan for the current screen type,
	 * repaints and sleeps for frameDelay. Exits once worker no longer refers to this thread, and
	 * stops itself while no response has been parsed. Exceptions in a frame are printed and the
	 * loop continues.
	 */
	public void run() {
		try {
			Thread thisThread = Thread.currentThread();
			while (worker == thisThread) {
				try {
					// Pulse animation
					animIndex = animIndex + 1;
					if (animIndex > animOffsets.length - 1) {
						animIndex = 0;
					}

					// Input handling
					if (elements != null) {
						// Logic
						if (screenType.equals("item")) {
							// Clamped to 0 to scrollLimit, and reaching either end stops the
							// motion; e.g. -5 plus 10 gives 5, clamped to 0.
							targetScroll = targetScroll + scrollSpeed;

							if (targetScroll > 0) {
								scrollSpeed = 0;
								targetScroll = 0;
							} else if (targetScroll < scrollLimit) {
								scrollSpeed = 0;
								targetScroll = scrollLimit;
							}
						} else if (screenType.equals("imagemap")) {
							if (panVelocityX != 0) {
								// Each axis is clamped between its limit and 0, stopping that axis
								// at an edge.
								panX = panX + panVelocityX;
								if (panX > 0) {
									panVelocityX = 0;
									panX = 0;
								} else if (panX < minPanX) {
									panX = minPanX;
									panVelocityX = 0;
								}
							}
							if (panVelocityY != 0) {
								panY = panY + panVelocityY;
								if (panY > 0) {
									panVelocityY = 0;
									panY = 0;
								} else if (panY < minPanY) {
									panY = minPanY;
									panVelocityY = 0;
								}
							}
						} else if (screenType.equals("list")) {
							// Ease towards the target scroll
							displayScroll += (targetScroll - displayScroll) / 2;
						}

						repaint();
					} else {
						stop();
					}

					try {
						// The frame rate comes from the shared frameDelay.
						Thread.sleep(appState.frameDelay);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception exFu) {
			exFu.printStackTrace();
		}
	}

	/**
	 * Restarts the animation thread when the canvas is shown; hideNotify stops it so no frames run
	 * while it is hidden.
	 */
	public void showNotify() {
		System.out.println("start");
		start();
	}

	public void hideNotify() {
		System.out.println("stop");
		stop();
	}

	// -----------------------------------------------
	// Calendar
	public void fillCalendarGrid() {
		// Fills grid rows 1 to 6 with day numbers for selectedMonth, leaving firstWeekdayOffset
		// blank cells before day 1 and blanks after the last day. E.g. offset 6 with 31 days puts
		// only 1 in row 1, in the Sunday column, and row 6 ends with 30 and 31; six rows cover the
		// largest case of 6 + 31 = 37 cells.
		int day = 1;
		int i = 1;
		int x = 0;
		for (i = 1; i < grid.length; i++) {
			for (x = 0; x < grid[i].length; x++) {
				if (i == 1 && x < firstWeekdayOffset) {
					grid[i][x] = "";
				} else {
					if (day > daysInMonth[selectedMonth]) {
						grid[i][x] = "";
					} else {
						grid[i][x] = "" + day;
						day++;
					}
				}
			}
		}
	}

	/**
	 * Draws the month grid: the weekday header row, a coloured cell for each day, the current day
	 * in appState.font instead of thinFont, and an underline for days whose h_<day> value is "1".
	 * The selected day's cell is found while drawing and painted again at the end so it sits on
	 * top. Exceptions are printed, and the title bar and footer are still drawn.
	 */
	private void drawCalendar(Graphics g) {
		try {
			// Leap year rule: every fourth year
			if (year % 4 == 0) {
				daysInMonth[1] = 29;
			} else {
				daysInMonth[1] = 28;
			}

			// Keeps the working day within the month after February's length changes.
			if (dayOfMonth > daysInMonth[selectedMonth]) {
				dayOfMonth = daysInMonth[selectedMonth];
			}

			int baseY = app.layout.headerHeight + app.layout.navBarHeight;
			// Cell of the selected day
			int selectedRow = 1;
			int selectedColumn = 1;

			int selY = 1;
			int oldSelY = 1;

			// Draw grid cells as rectangles on the screen
			for (int i = 0; i < grid.length; i++) {
				for (int x = 0; x < grid[i].length; x++) {

					// Evaluate grid cell day number
					int cellDay = -1;
					try {
						cellDay = Integer.parseInt(grid[i][x]);
					} catch (Exception exNan) {}

					// Set highlight box
					if (cellDay == selectedDay) {
						selectedRow = i;
						selectedColumn = x;
						oldSelY = selY;
						g.setColor(app.layout.gridColor[0],
								app.layout.gridColor[1],
								app.layout.gridColor[2]);
						g.fillRect(x * columnWidth, baseY + i * rowHeight, columnWidth, rowHeight);
					}

					// Draw cell
					g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
					if (i > 0) {
						if (cellDay != -1) {
							// draw day
							if (x > 4) {
								// Columns 5 and 6 are Saturday and Sunday because row 0 starts on
								// Monday, so weekends take the other colour.
								g.setColor(app.layout.menuItemColor[0],
										app.layout.menuItemColor[1],
										app.layout.menuItemColor[2]);
							} else {
								g.setColor(app.layout.menuItemColor2[0],
										app.layout.menuItemColor2[1],
										app.layout.menuItemColor2[2]);
							}

							g.fillRect(x * columnWidth, baseY + i * rowHeight, columnWidth, rowHeight);
							g.setColor(app.layout.gridColor[0],
									app.layout.gridColor[1],
									app.layout.gridColor[2]);
							// Draw shadow border
							g.drawRect(x * columnWidth, baseY + i * rowHeight, columnWidth, rowHeight);
						}
					} else {
						// Day names row
						g.fillRect(x * columnWidth, baseY + i * rowHeight, columnWidth + 1, rowHeight + 1);
					}

					int day = -1;
					try {
						day = Integer.parseInt(grid[i][x]);
					} catch (Exception exDay) {}

					// Draw today in bold
					if (selectedYear == appState.currentYear &&
							(selectedMonth + 1) == appState.currentMonth &&
							day == appState.currentDay) {
						appState.font.drawString(g, grid[i][x], 2 + x * columnWidth, baseY + margin
								/ 2 + i * rowHeight);
					} else {
						appState.thinFont.drawString(g, grid[i][x], 2 + x * columnWidth, baseY
								+ margin / 2 + i * rowHeight);
					}

					// Draw highlight
					if (getValue("h_" + grid[i][x]).equals("1")) {
						// Keys look like h_12; blank cells look up "h_".
						g.setColor(app.layout.gridColor[0],
								app.layout.gridColor[1],
								app.layout.gridColor[2]);
						g.drawLine(2 + x * columnWidth, baseY + margin / 2 + i * rowHeight
								+ appState.thinFont.getLineHeight(), 2 + x * columnWidth
								+ appState.thinFont.stringWidth(grid[i][x]), baseY + margin / 2 + i
								* rowHeight + appState.thinFont.getLineHeight());
					}

					selY++;
				}
			}

			// Draw selection last (it sits on top of everything when highlighted)
			g.setColor(app.layout.menuSelectionColor[0],
					app.layout.menuSelectionColor[1],
					app.layout.menuSelectionColor[2]);
			// Painted after the loop so the selection covers its cell's earlier fill and text.
			g.fillRect(selectedColumn * columnWidth, baseY + selectedRow * rowHeight, columnWidth + 1, rowHeight + 1);
			g.setColor(app.layout.gridColor[0], app.layout.gridColor[1], app.layout.gridColor[2]);
			g.drawRect(selectedColumn * columnWidth - 1, baseY + selectedRow * rowHeight - 1, columnWidth + 1
					+ 1, rowHeight + 1 + 1);

			// Draw text on selected cell
			appState.font.drawString(g, grid[selectedRow][selectedColumn], selectedColumn * columnWidth + margin / 2, baseY
					+ selectedRow * rowHeight + margin / 2);
		} catch (Exception exDrawCal) {
			System.out.println(exDrawCal);
		}
		// The title bar is drawn here as well as in paint, so the arrows sit over the grid.
		drawTitleBar(g);
		app.layout.drawFooter(g, appState.screenWidth, appState.screenHeight);

	}

	/**
	 * Moves the day cursor: up and down by a week within the month, left and right by a day, and
	 * into the next or previous month, or year when browseYears allows, if browseMonths is on.
	 * Going back lands on the last day of the earlier month and going forward on day 1. FIRE or 5
	 * opens the time selector, the right soft key goes to stage 422, and the left soft key opens
	 * the options menu, or the time selector when there is one option.
	 */
	public void handleCalendarKey(int key) {
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (Exception mapEx) {}
		if (appState.isRightSoftKey(key)) { // right soft key leaves the calendar
			app.setStage(422);
			return;
		} else if (appState.isLeftSoftKey(key)) {
			if (contentReady) {
				if (optionsOpen) {
					runSelectedOption();
				} else if (options.length > 1) {
					optionIndex = 0;
					optionsOpen = true;
					repaint();
				} else if (options.length == 1) {
					// A single option opens the time selector
					System.out.println("select options item");
					handleClientCommand("j2me:showTimeSelector");
				}
			}
			return;
		}

		if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
			optionIndex = 0;
			timeSelectorOpen = true;
		} else if (action == Canvas.DOWN) {
			// E.g. day 25 in a 30-day month: 32 is over 30, so down does nothing.
			if (selectedDay + 7 <= daysInMonth[selectedMonth]) {
				selectedDay += 7;
			}
		} else if (action == Canvas.UP) {
			if (selectedDay > 7) {
				selectedDay -= 7;
			}
		}

		if (action == Canvas.RIGHT) {
			if (selectedDay < daysInMonth[selectedMonth]) {
				selectedDay++;
			} else if (browseMonths) {
				// At December, forward only continues when year browsing is on.
				if (selectedMonth == 11) {
					if (browseYears) {
						selectedYear++;
						selectedMonth = 0;
						selectedDay = 1;
						applySelectedDate();
						setTitle(monthNames[selectedMonth] + " " + selectedYear);
					}
				} else {
					selectedMonth++;

					selectedDay = 1;
					applySelectedDate();
					setTitle(monthNames[selectedMonth] + " " + selectedYear);
				}
			}
		} else if (action == Canvas.LEFT) {
			if (selectedDay > 1) {
				selectedDay--;
			} else if (browseMonths) {
				if (selectedMonth == 0) {
					if (browseYears) {
						selectedYear--;
						selectedMonth = 11;
						// December has 31 days, so this lands on the 31st.
						selectedDay = daysInMonth[selectedMonth];

						applySelectedDate();
						setTitle(monthNames[selectedMonth] + " " + selectedYear);
					}
				} else {
					selectedMonth--;

					selectedDay = daysInMonth[selectedMonth];
					applySelectedDate();
					setTitle(monthNames[selectedMonth] + " " + selectedYear);
				}
			}
		}

		repaint();
	}

	/**
	 * Applies the selected day, month and year
	 */
	public void applySelectedDate() {
		dayOfMonth = selectedDay;
		month = selectedMonth;
		year = selectedYear;

		// Goes through a Date so setDate can recompute the weekday offset and refill the grid; the
		// lenient Calendar rolls an out-of-range day over, e.g. day 31 in a 30-day month becomes
		// day 1 of the next.
		setDate(getDate());
	}

	/**
	 * Get complete date instance
	 */
	public Date getDate() {
		// Starts from the current instant, so fields not set below keep its values.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Builds "year-month-day HH:MM" with a 1-based month and unpadded month and day; hour 9 and
	 * minute 5 print as 09:05. parseDateTime reads the same layout.
	 */
	public String formatDateTime() {
		return selectedYear + "-" + (selectedMonth + 1) + "-" + (selectedDay) + " " + (hour < 10 ? "0"
				: "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
	}

	/**
	 * Splits on the space, then the time on ':' and the date on '-'. A missing or non-numeric part
	 * stops parsing silently, and the fields assigned before the failure keep their new values.
	 */
	public void parseDateTime(String dateTime) {
		try {
			String[] parts = appState.thinFont.splitToArray(" ", dateTime);
			String[] time = appState.thinFont.splitToArray(":", parts[1]);
			String[] date = appState.thinFont.splitToArray("-", parts[0]);

			selectedYear = Integer.parseInt(date[0]);
			selectedMonth = Integer.parseInt(date[1]) - 1;
			selectedDay = Integer.parseInt(date[2]);
			hour = Integer.parseInt(time[0]);
			minute = Integer.parseInt(time[1]);
		} catch (Exception ex) {}
	}

	/**
	 * Set current date
	 * @param dateInstance
	 */
	public void setDate(Date dateInstance) {
		// Stores the date's day, month and year, finds which weekday column the first of that
		// month falls in and refills the grid. The same date becomes both the selected and the
		// saved date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateInstance);
		month = calendar.get(Calendar.MONTH);
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		year = calendar.get(Calendar.YEAR);

		// A fresh Calendar set to day 1 of that month finds the weekday the month starts on.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, month);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_MONTH, 1);

		// Sunday = 1
		int value = c.get(Calendar.DAY_OF_WEEK);
		// Monday = 0
		firstWeekdayOffset = value - 2;
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives Monday = 0 to
		// Saturday = 5 and Sunday's -1 maps to column 6; a month starting on Wednesday (4) gets
		// offset 2.
		if (firstWeekdayOffset < 0) firstWeekdayOffset = 6;

		selectedYear = year;
		selectedDay = dayOfMonth;
		selectedMonth = month;

		savedYear = year;
		savedDay = dayOfMonth;
		savedMonth = month;

		fillCalendarGrid();
	}

	public void setTime(long timestamp) {
		setDate(new Date(timestamp));
	}

	// ----------------------------------------------
	public void log(String msg) {
		// All diagnostics go to standard output.
		System.out.println(msg);
	}
}
