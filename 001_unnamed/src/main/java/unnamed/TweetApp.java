/*
 * Holds shared state and helpers for a Twitter client: menu and help tables, credentials,
 * templates, timed tweets, fonts, screen size and the detected platform. setupFromCanvas sets the
 * date and platform. loadStateAndCountDue then creates the fonts, reads templates, timers and
 * settings from three record stores and counts the timers that are due. saveAll writes the same
 * stores back in the newline-separated format the loader parses. isTimerDue compares a timer's
 * date string with the clock, and the soft-key checks map raw key codes to left or right by
 * platform.
 */
package unnamed;

import de.drarotia.BitmapFont;
import de.drarotia.Main;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TweetApp {

public String draft = "";
public String initURL = "";

// App consts
public String appName = "twitterbytes";
/**
 * The store names are derived from appName, so changing appName makes the app read different
 * record stores than before.
 */
public String templatesStoreName = appName + "_tpls";
public String timersStoreName = appName + "_timers";
public String settingsStoreName = appName + "_settings";
public String imagesStoreName = appName + "_imgs";
public String twitterUrl = "http://www.twitter.com";
public String[] templates = {
}
;

// Main menu item vars

public String[][] mainMenuItems = {
    {"New Tweet",       "41"},
    {"Manage timed tweets", "44"},
    {"Manage templates",      "46"},
    {"View trends",  "48"},
    {"My Tweets",  "49"},
    {"Twitter settings",  "47"},
    {"Help",    "887"},
    {"About",   "j2me:showAbout"},
    {"Exit",    "1000"}
}
;

/**
 * Seven entries, which by topic follow the same order as the seven helpTexts entries.
 */
public String[][] helpMenuItems = {
    {"Getting started",           "888"},
    {"New Tweet",      "888"},
    {"Manage Times Tweets",    "888"},
    {"Manage Templates",       "888"},
    {"View Trends",     "888"},
    {"My Tweets",      "888"},
    {"Twitter Settings",    "888"},
}
;

// Help strings
public String[] helpTexts = {
    "Send messages and pictures from anywhere. You must have a free twitter account to use this application www.twitter.com.\n\nYour privacy is important and none of your Twitter login details will be stored remotely after a tweet has been sent.",
    "Create new tweet or use current templates. Type in your message and press OK. In options you can Add a foto or send now. If you want to delay the send or do it as a timed event choose setup timer. Edit allows you to go into your tweet for editing.",
    "Schedule tweets and keep your Twitter and lifestreaming ticking over with new tweets even when you're not in front of your computer.",
    "You can set up templates for speed tweeting. On selecting Manage Templates you can have a selection of templates for everyday tweets. The start of message is your header for example 'today's race results are' and the footer template could be 'For more results visit my tweet tomorrow' The templates you create will come up under the new tweet category.",
    "Topics that are hot in twitter! A hot topic is a subject that has recently become very popular, a word or phrase that is used a lot on Twitter.\n\nYour privacy is important and none of your Twitter login details will be stored remotely after a tweet has been sent."
,"Tweets including tweets from my phone app to my registered Twitter."
, "You must put your twitter ID and Password in here. You must have a twitter account already setup."

}
;
// User settings vars
public String username = "";
public String password = "";
/**
 * releasePreview clears this together with previewBytes, while loadPreview only sets this field.
 */
public Image previewImage;
public byte[] previewBytes;
public boolean showHints = true;
public int defaultWidth = 160;
public int defaultHeight = 120;

private Main midlet;
public String statusText = "";
public String errorText = "";
public Vector templateLines;
public int currentYear;
public int currentMonth;
public int currentDay;
/**
 * Each element is one stored line whose fields are separated by '|'. Field 1 holds a
 * "year-month-day hour:minute" string that isTimerDue parses.
 */
public Vector timers;
/**
 * Indexes into timers, stored as strings such as "2".
 */
public Vector dueTimerIndexes;
public String pendingText = "";

public Command exitCommand = new Command("Exit", Command.EXIT, 1);
public Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
public Command okCommand = new Command("OK", Command.OK, 1);

public static String noDataMessage = "No data available.";
public boolean templatesEnabled = true;
public boolean timersEnabled = true;
public boolean pointerSupported = false;
public int frameDelay = 50;

public int screenWidth = 0;
public int screenHeight = 0;

public String platform = "";
public int leftSoftKeyCode = -6;
public int rightSoftKeyCode = -7;
public int fontMode = 2;
/*
 soft key codes (left / right)
 default: -6 / -7
 Siemens: -1 / -4
 Motorola: -21 / -22 or 21 / 22
 Blackberry: -21 / -19
 */



public Display display = null;

public BitmapFont font = null;
public BitmapFont thinFont = null;

private Random random = new Random();
/**
 * Encodes the password before saveAll stores it and decodes it on load, so both directions must
 * stay inverse for a saved password to load back.
 */
private SubstitutionCipher codec = new SubstitutionCipher();

public StringBuffer buffer = new StringBuffer();

private Runtime runtime = Runtime.getRuntime();

/**
 * Fallback footer height, replaced by layout.footerHeight whenever a layout exists.
 */
private int lineHeight = 20;



public TweetApp (Main midlet) {
    this.midlet = midlet;
}

/**
 * Calendar months are 0-based, so one is added to get 1..12. Until this runs, platform is empty
 * and the soft-key checks fall back to the default codes.
 */
public void setupFromCanvas(SplashCanvas canvas) {
    Calendar calender = Calendar.getInstance();
    Date d = new Date();
    calender.setTime(d);

    currentYear = calender.get(Calendar.YEAR);
    currentMonth = calender.get(Calendar.MONTH) + 1;
    currentDay = calender.get(Calendar.DATE);

    pointerSupported = canvas.hasPointerEvents();

    platform = detectPlatform(canvas);
}

public int loadStateAndCountDue() {
    // if gmg is enabled then replace placeholder text and command
    if (AppConfig.gmgEnabled) {
        mainMenuItems[mainMenuItems.length - 1][0] = AppConfig.gmgLabel;
        mainMenuItems[mainMenuItems.length - 1][1] = "999";
    }

    // initiate font objects
    thinFont = new BitmapFont("komik_thin");
    // fontMode 1 reuses the thin font for both fields; any other value, including the default 2,
    // loads a second font.
    if (fontMode != 1) {
        font = new BitmapFont("komik");
    }
    else {
        font = thinFont;
    }

    templateLines = new Vector();
    String str = RecordStoreHelper.readString(templatesStoreName);

    // write templates to store
    if (str.equals("")) {
        for (int i = 0; i < templates.length; i++) {
            if (i > 0) {
                str = str + ("\n");
            }
            str = str + (templates[i]);
        }
        RecordStoreHelper.writeString(templatesStoreName, str);
    }
    String[] lines = thinFont.splitToArray("\n", str);
    for (int i = 0; i < lines.length; i++) {
        templateLines.addElement( lines[i] );
    }

    // build list of due timers
    timers = new Vector();
    dueTimerIndexes = new Vector();
    str = RecordStoreHelper.readString(timersStoreName);
    lines = thinFont.splitToArray("\n", str);
    for (int i = 0; i < lines.length; i++) {
        timers.addElement(lines[i]);
    }
    // A line without a second '|' field throws here and is skipped, so it is not counted as due. A
    // bad date inside that field is instead counted as due by isTimerDue.
    for (int i = 0; i < timers.size(); i++) {
        String s = (String) timers.elementAt(i);
        String[] timerItems = thinFont.splitToArray("|", s);
        try {
            String[] p = thinFont.splitToArray(" ", timerItems[1]);
            if (isTimerDue(timerItems[1])) {
                dueTimerIndexes.addElement(""+i);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // load settings
    str = RecordStoreHelper.readString(settingsStoreName);
    if (str.indexOf("\n") != -1) {
        String[] settingLines = thinFont.splitToArray("\n",str);
        if (settingLines.length > 1) {
            username = settingLines[0];
            password = codec.decode(settingLines[1]);
        }
    }

    log("ft: "+dueTimerIndexes.size());
    return dueTimerIndexes.size();
}

/**
 * Rechecks every timer against the current clock instead of using dueTimerIndexes, so it finds a
 * timer that became due after loading.
 */
public boolean hasDueTimer() {
    for (int i = 0; i < timers.size(); i++) {
        String s = (String) timers.elementAt(i);
        String[] timerItems = thinFont.splitToArray("|", s);
        try {
            if (isTimerDue(timerItems[1])) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    return false;
}

/**
 * A timer is due only once the clock is strictly past its minute. For example, a timer for today
 * at 14:30 is not due at 14:30 but is due at 14:31, and any later day, month or year makes it due
 * whatever the time. Each call also refreshes currentYear, currentMonth and currentDay.
 */
public boolean isTimerDue(String timerStr) {
    try {
        Calendar calender = Calendar.getInstance();
        Date d = new Date();
        calender.setTime(d);
        int cHour = calender.get(Calendar.HOUR_OF_DAY);
        int cMinute = calender.get(Calendar.MINUTE);
        currentYear = calender.get(Calendar.YEAR);
        currentMonth = calender.get(Calendar.MONTH) + 1;
        currentDay = calender.get(Calendar.DATE);

        String[] dateAndTime = thinFont.splitToArray(" ", timerStr);
        String[] hourMinute = thinFont.splitToArray(":", dateAndTime[1]);
        String[] ymd = thinFont.splitToArray("-", dateAndTime[0]);
        int year = Integer.parseInt(ymd[0]);
        int month = Integer.parseInt(ymd[1]);
        int day = Integer.parseInt(ymd[2]);
        int hour = Integer.parseInt(hourMinute[0]);
        int minute = Integer.parseInt(hourMinute[1]);
        log(currentYear+"-"+currentMonth+"-"+currentDay+" / "+year+"-"+month+"-"+day);
        if ((currentYear > year)
            || ((currentYear == year) && (currentMonth > month))
            || ((currentYear == year) && (currentMonth == month) && (currentDay > day))
            || ((currentYear == year) && (currentMonth == month) && (currentDay == day) && (cHour > hour))
            || ((currentYear == year) && (currentMonth == month) && (currentDay == day) && (cHour == hour) && (cMinute > minute))) {

            return true;
        }
        else {
            return false;
        }
    }
    catch (Exception ex) {
        ex.printStackTrace();
        return true;
    }
}

public void releasePreview() {
    previewImage = null;
    previewBytes = null;
    System.gc();
}

/**
 * If decoding fails, previewImage keeps its previous value.
 */
public void loadPreview(byte[] b) {
    try {
        previewImage = Image.createImage(b, 0, b.length);
    }
    catch (Exception e) {
        log("preview exc: " + e);
    }
}

/**
 * Writes templates and timers as newline-joined lines and settings as the username plus a newline
 * plus the encoded password, the formats loadStateAndCountDue parses.
 */
public void saveAll() {
    // save templates array to record store
    String str = "";
    String s = "";
    for (int i = 0; i < templateLines.size(); i++) {
        s = (String) templateLines.elementAt(i);
        if (s != null) {
            if (i > 0) {
                str = str + ("\n");
            }
            str = str + (s);
        }
    }
    RecordStoreHelper.writeString(templatesStoreName, str);

    // save timers array to record store
    str = "";
    s = "";
    for (int i = 0; i < timers.size(); i++) {
        s = (String) timers.elementAt(i);
        if (s != null) {
            if (i > 0) {
                str = str + ("\n");
            }
            str = str + (s);
        }
    }
    RecordStoreHelper.writeString(timersStoreName, str);

    // save settings
    str = "";
    str = str + (username) + "\n";
    str = str + (codec.encode(password)) + "";
    RecordStoreHelper.writeString(settingsStoreName, str);
}

/**
 * Returns null when the resource is missing or unreadable, so callers must check the result.
 */
public Image loadImage(String imgPath) {
    Image image = null;
    try {
        image = Image.createImage(imgPath);
    }
    catch (Exception e) {
        System.out.println("Unable to load image: " + imgPath);
    }
    return image;
}

public void drawStatusRight(Graphics g, Canvas c, String str) {
    if (midlet.layout != null) {
        lineHeight = midlet.layout.footerHeight;
    }
    if (font != null) {
        if (platform.equals("BB")) {
            str = str + (" >");
        }
        font.drawString(g, str, screenWidth - 3 - font.stringWidth(str), screenHeight - lineHeight / 2 - font.getLineHeight() / 2);
    }
}

/**
 * Uses the same footer placement as drawStatusRight but left-aligned at x 3, with an arrow prefix
 * on BlackBerry.
 */
public void drawStatusLeft(Graphics g, Canvas c, String str) {
    if (midlet.layout != null) {
        lineHeight = midlet.layout.footerHeight;
    }
    if (font != null) {
        if (platform.equals("BB")) {
            str = ("< ") + (str);
        }
        font.drawString(g, str, 3, screenHeight - lineHeight / 2 - font.getLineHeight() / 2);
    }
}


/**
 * Checks the platform property first and then probes for vendor classes in order. The first match
 * wins and "NA" means nothing matched. Sony Ericsson also raises frameDelay to 70 ms.
 */
public String detectPlatform(SplashCanvas canvas) {
    try {
        String property = System.getProperty("microedition.platform");
        if (property != null) {
            String pLow = property.toLowerCase();
            if (pLow.indexOf("nokia") != -1) {
                return "nokia";
            }
            else if (platform.indexOf("rim") != -1) {
                return "BB";
            }
            else if (pLow.indexOf("jbed") != -1) {
                return "LG";
            }
            else if (pLow.indexOf("sonyericsson") != -1) {
                frameDelay = 70;
                return "SE";
            }
        }
    }
    catch (Throwable th) {
        th.printStackTrace();
    }

    // Class.forName throws when a class is absent, so each failed probe falls through to the next.
    // Any one of the Motorola classes is enough to return "motorola".
    try {
        Class.forName("net.rim.device.api.system.Alert");
        return "BB";
    }
    catch (Throwable th) {
    }

    try {
        Class.forName("com.motorola.pim.Contact");
        return "motorola";
    }
    catch (Throwable th) {
        th.printStackTrace();
    }

    try {
        Class.forName("com.motorola.multimedia.Vibrator");
        return "motorola";
    }
    catch (Throwable th) {
        th.printStackTrace();
    }

    try {
        Class.forName("com.motorola.graphics.j3d.Effect3D");
        return "motorola";
    }
    catch (Throwable th) {
        th.printStackTrace();
    }

    try {
        Class.forName("com.motorola.multimedia.Lighting");
        return "motorola";
    }
    catch (Throwable th) {
        th.printStackTrace();
    }

    try {
        Class.forName("com.motorola.multimedia.FunLight");
        return "motorola";
    }
    catch (Throwable th) {
        th.printStackTrace();
    }

    try {
        Class.forName("com.siemens.mp.io.File");
        return "siemens";
    }
    catch (Throwable th) {
        th.printStackTrace();
    }

    return "NA";
}

/**
 * With flipSoftKeys off, the platform's own left code matches, such as -6 or -202 on unrecognised
 * platforms. With it on, the platform's right code counts as left, mirroring isRightSoftKey.
 */
public boolean isLeftSoftKey(int code) {
    if (!AppConfig.flipSoftKeys) {
        if(platform.equals("motorola")){
            if ((code == -21)||(code == 21)) {
                return true;
            }
        }
        else if(platform.equals("BB")){
            if ((code == -21)) {
                return true;
            }
        }
        else if(platform.equals("siemens")){
            if ((code == -1)) {
                return true;
            }
        }
        else{
            if ((code == -6)||(code == -202)) {
                return true;
            }
        }
    }
    else {
        if(platform.equals("motorola")){
            if ((code == -22)||code == 22) {
                return true;
            }
        }
        else if(platform.equals("BB")){
            if ((code == -19)) {
                return true;
            }
        }
        else if(platform.equals("siemens")){
            if ((code == -4)) {
                return true;
            }
        }
        else{
            if ((code == -7)||(code == -203)) {
                return true;
            }
        }
    }
    return false;
}

/**
 * On Sony Ericsson, -8 also counts as right in both branches, so that key is right whether or not
 * the keys are flipped, and isLeftSoftKey never accepts it.
 */
public boolean isRightSoftKey(int code) {
    if (!AppConfig.flipSoftKeys) {
        if(platform.equals("motorola")){
            if ((code == -22)||(code == 22)) {
                return true;
            }
        }
        else if(platform.equals("BB")){
            if ((code == -19)) {
                return true;
            }
        }
        else if(platform.equals("siemens")){
            if ((code == -4)) {
                return true;
            }
        }
        else{
            if ((code == -7)||(code == -203) || (platform.equals("SE") && code == -8)) {
                return true;
            }
        }
    }
    else {
        if(platform.equals("motorola")){
            if ((code == -21)||code == 21) {
                return true;
            }
        }
        else if(platform.equals("BB")){
            if ((code == -21)) {
                return true;
            }
        }
        else if(platform.equals("siemens")){
            if ((code == -1)) {
                return true;
            }
        }
        else{
            if ((code == -6)||(code == -202) || (platform.equals("SE") && code == -8)) {
                return true;
            }
        }
    }
    return false;
}


public void log(String s) {
    System.out.println(s);
}

}
