package unnamed;

import de.drarotia.BitmapFont;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Contains all data related to the application widget's visual appearance.
*/    
public class UiLayout {

	/**
	* Constructor
	* @param tweetApp <code>TweetApp</code> that contains this layout
	*/      
	public UiLayout(TweetApp tweetApp, int screenWidth, int screenHeight) {
		// Order matters here. sideBarWidth must be zeroed before contentWidth is computed, and a
		// pointer device replaces the font-based footer height with a fixed 40. With a 240 px
		// screen and padding 5, contentWidth is 240 - 0 - 15 = 225 without a pointer and 240 - 25
		// - 15 = 200 with one.
		app = tweetApp;
		
		// loadConfig sets headerHeight to 0 whenever fontMode is not above 1, so this 20 only
		// holds until then.
		if (app.fontMode == 1) headerHeight = 20;
		footerHeight = app.font.getLineHeight() + 6;
		
		if (!app.pointerSupported) sideBarWidth = 0;
		else footerHeight = 40;
	
		contentWidth = screenWidth - sideBarWidth - (padding*3);
	}

	public TweetApp app = null;
	
	public String widgetName = "", version = "";
	public String appID = "";
	
	
	/**
	 * These defaults apply only before loadConfig, which overwrites every colour with {0, 0, 0}
	 * for any key missing from the file.
	 */
	public int[] backgroundColor = {0, 0, 0};
	
	public int[] headerColor = {0, 0, 0};
	public int[] navBarColor = {0, 0, 0}; //Lower part of header
	public int[] footerColor = {0, 0, 0};
	
	public int[]
	popupColor = {255, 0, 0}, popupBorderColor = {0, 0, 0},
	gridColor = {221, 221, 221}, //Background grid colour
	menuSelectionColor = {203, 242, 255}; //Selected menu item background

	public int[] menuItemColor = {68, 68, 68}, menuItemColor2 = {88, 88, 88};

	//Options menu
	public int[] optionsMenuColor = {135, 31, 51},
	optionsMenuBorderColor = {255, 255, 255},
	optionsMenuSelection = {203, 242, 255};

	//Colour of the inactive navigation tabs
	public int[] navInactiveColor = {85, 85, 85};
	public int[] navActiveColor = {255, 255, 255};

	public Image layerImage = null;
	public Image titleImage = null, starImage = null;
	public Image pageImage = null;

	public int headerHeight = 35, navBarHeight = 20, footerHeight = 30;

	public int contentWidth = 130; //Width available for content
	public int padding = 5;

	public int borderWidth = 3;
	public int minMenuHeight = 160;
	public int popupMinWidth = 120;

	//Side bar width
	public int sideBarWidth = 25;

	/**
	* Loads all colour/text values from the application configuration file
	*/    
	public void loadConfig() {		

		StringBuffer stringBuffer = new StringBuffer();
		Vector configValues = new Vector();
		
		String attribLabel = "", attribValue;
		int eqPos = 0;

		String temp;
		char c;
		
		try{
	
			InputStream iS;
			
			if((iS = this.getClass().getResourceAsStream("/config/config.dat")) !=null ){

				// The first -1 with text still buffered becomes '\n' to finish the last line. The
				// next -1, with the buffer empty, stops the loop. Each byte becomes one char, so
				// multi-byte characters are not decoded.
				while ((temp = iS.read() + "") != null && !(temp.equals("-1") && stringBuffer.length() == 0)) {
	
					c = temp.equals("-1") ? '\n' : (char)Integer.parseInt(temp); //Read character by character; the end closes the last line
	
					if (c == '\n'){
	
						attribValue = stringBuffer.toString(); //Line completed
	
						eqPos = attribValue.indexOf("=");
		
						// Lines with no '=' or starting with '=' are dropped. The value keeps any
						// further '=' characters.
						if (eqPos > 0) {
							try{
								attribLabel = attribValue.substring(0, eqPos);
	
								attribValue = attribValue.substring(eqPos + 1, attribValue.length());
	
								String[] configObject = {attribLabel, attribValue};
								configValues.addElement(configObject);
	
							}catch (Exception e) { e.printStackTrace(); }
		
						}
						stringBuffer = new StringBuffer();
					}
					else stringBuffer.append(c);
				}
				iS.close();
			}
		}
		catch (Exception e) { System.out.println(e.toString()); }

		// If the file is missing or unreadable, configValues is empty here and every colour
		// becomes black.
		backgroundColor = parseColor(configValues, "backgroundColor");

		headerColor = parseColor(configValues, "headerColor");
		navBarColor = parseColor(configValues, "navBarColor");
		footerColor = parseColor(configValues, "footerColor");

		popupColor = parseColor(configValues, "popupColor");
		popupBorderColor = parseColor(configValues, "popupBorderColor");	

		gridColor = parseColor(configValues, "gridColor");

		menuSelectionColor = parseColor(configValues, "menuSelectionColor");
		menuItemColor = parseColor(configValues, "menuItemColor");
		menuItemColor2 = parseColor(configValues, "menuItemColor2");

		optionsMenuColor = parseColor(configValues, "optionsMenuColor");
		optionsMenuBorderColor = parseColor(configValues, "optionsMenuBorderColor");
		optionsMenuSelection = parseColor(configValues, "optionsMenuSelection");

		navInactiveColor = parseColor(configValues, "navInactiveColor");
		navActiveColor = parseColor(configValues, "navActiveColor");

		widgetName = findValue(configValues, "widgetName");
		version = findValue(configValues, "version");

		app.initURL = findValue(configValues, "initURL");

		appID = findValue(configValues, "appID");
		
		//Title image is only loaded for larger font modes; otherwise the header is hidden
		if (app.fontMode > 1) {

			titleImage = app.loadImage("/title.png");
		}
		else headerHeight = 0; 

		layerImage = app.loadImage("/layer.png");

		starImage = app.loadImage("/star.png");

		pageImage = app.loadImage("/page.png");
	}

	/**
	* Finds and retrieves the value for a given setting label
	* @param v Vector of setting Strings
	* @param key Value to find
	* @return String value for v.key
	*/ 
	public String findValue(Vector v, String key) {

		for (int i = 0; i < v.size(); i++) {

			String[] pair = (String[])v.elementAt(i);

			// For duplicate labels the first match wins. Only the value is trimmed, so a label
			// with surrounding spaces never matches.
			if (pair[0].equals(key)) return pair[1].trim();
		}
		return "";
	}

	/**
	* Converts a colour value String into an RGB integer array
	* @param config Vector of configuration settings
	* @param key Label of the desired setting
	* @return Integer array of converted RGB values
	*/ 
	public int[] parseColor(Vector config, String key)	{

		String rgb;
		int[] values = new int[3];
		int commaPos = 0, startPos = 0, posCount = 0;
		int i;

		rgb = findValue(config, key);

		values[0] = 0; values[1] = 0; values[2] = 0;

		// "203,242,255" gives {203, 242, 255}. With "10,20", the second pass finds no comma and
		// startPos resets to 0. The third part is then the whole string, which fails to parse,
		// giving {10, 20, 0}. Parts that fail, including ones with spaces, stay 0, and there is no
		// 0-255 range check.
		for (i = 0; i < values.length; i++) {

			commaPos = rgb.indexOf(",", startPos);

			String intVal = rgb.substring(startPos);
			if (i < 2 && commaPos != -1) intVal = rgb.substring(startPos, commaPos);

			try{ values[i] = Integer.parseInt(intVal); }
			catch (Exception x) {}
			startPos = commaPos + 1;
		}
		return values;
	}

	/**
	* Draws the header UI box onscreen
	* @param g Application's graphics context
	* @param screenWidth Width of the canvas
	* @param screenHeight Height of the canvas
	*/ 
	public void drawHeader(Graphics g, int screenWidth, int screenHeight) {

		//Background
		g.setColor(headerColor[0], headerColor[1], headerColor[2]);
		g.fillRect(0, 0, screenWidth, headerHeight);

		//Top Title
		if (titleImage != null)

			g.drawImage(titleImage, (screenWidth / 2) - (titleImage.getWidth() / 2), 3, Graphics.LEFT | Graphics.TOP);

		//Navigation Bar Background
		g.setColor(navBarColor[0], navBarColor[1], navBarColor[2]);
		// The nav bar sits directly below the header, so it is at the top of the screen when
		// headerHeight is 0.
		g.fillRect(0, headerHeight, screenWidth, navBarHeight);

		//Seperator
		g.setColor(gridColor[0], gridColor[1], gridColor[2]);
		g.drawLine(0, headerHeight + navBarHeight, screenWidth, headerHeight + navBarHeight);
	}

	/**
	* Draws a pop-up box to display application status
	* @param g Application's graphics context
	* @param screenWidth Width of the canvas
	* @param screenHeight Height of the canvas
	* @param text Message to display
	*/ 
	public void drawPopup(Graphics g, int screenWidth, int screenHeight, String text)	{

		int boxWidth = screenWidth - 20;
		int boxHeight = (screenHeight/3)*2;

		// The minimum box is 124 x 140, and a height of exactly 140 pins the box near the top. On
		// a 176 x 208 screen the width is 156 and the height 138 is raised to 140, giving boxX 10
		// and boxY 5.
		if (boxWidth <= 124) boxWidth = 124; if (boxHeight <= 140) boxHeight = 140;

		int boxX = (screenWidth-boxWidth)/2;
		int boxY = (screenHeight-boxHeight)/2;

		if (boxHeight <= 140) boxY = padding;

		g.setColor(popupColor[0], popupColor[1], popupColor[2]);
		g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);

		g.setColor(gridColor[0], gridColor[1], gridColor[2]);
		g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);		

		String[] msgLines = BitmapFont.splitToArray("\n", app.thinFont.wrap(text, boxWidth - 10)); 

		// Lines are centred vertically, so text taller than the box starts above boxY.
		int lineY = boxY+((boxHeight-(msgLines.length * app.thinFont.getLineHeight()))/2);

		for (int i=0; i < msgLines.length; i++)	{

			app.thinFont.drawString(g, msgLines[i], (screenWidth/2)-(app.thinFont.stringWidth(msgLines[i])/2), lineY);

			lineY += app.thinFont.getLineHeight(); //New line
		}
	}

	/**
	* Draws an options menu with the appropriate settings
	* @param g Application's graphics context
	* @param screenWidth Width of the canvas
	* @param screenHeight Height of the canvas
	*/ 
	public void drawMenu(Graphics g, int screenWidth, int screenHeight, String[][] menuItems, int menuSelection) {

		if (menuItems == null || menuItems.length < 1) return;

		// This uses integer division: a 176 px screen gives 44 * 3 = 132.
		int optionsWidth = (screenWidth/4) * 3; //75% width

		int optionsHeight = ((menuItems.length) * (app.font.getLineHeight() + 3)) + (padding * 2);

		// The menu is anchored 3 px above the footer, so more items make it grow upward.
		int optionsX = 3, optionsY =  screenHeight - footerHeight - optionsHeight - 3;

		g.setColor(optionsMenuBorderColor[0], optionsMenuBorderColor[1], optionsMenuBorderColor[2]);
		g.fillRoundRect(optionsX - 1, optionsY - 1, optionsWidth + 3, optionsHeight + 3, 8, 8);

		g.setColor(optionsMenuColor[0], optionsMenuColor[1], optionsMenuColor[2]);
		g.fillRoundRect(optionsX, optionsY, optionsWidth + 1, optionsHeight + 1, 8, 8);

		int textY = optionsY+padding;

		for (int i=0; i<menuItems.length; i++)	{

			// A menuSelection outside 0..length-1 highlights nothing.
			if (i==menuSelection)	{

				g.setColor(optionsMenuSelection[0], optionsMenuSelection[1], optionsMenuSelection[2]);
				g.fillRect(optionsX+padding, textY-1, optionsWidth-(2*padding), app.font.getLineHeight()+2);

				app.font.drawString(g, menuItems[i][0], optionsX+(padding*2), textY);
			}
			else app.font.drawString(g, menuItems[i][0], optionsX+(padding*2), textY);

			textY += 4+app.font.getLineHeight();
		}
	}

	/**
	* Draws the footer UI box onscreen
	* @param g Application's graphics context
	* @param screenWidth Width of the canvas
	* @param screenHeight Height of the canvas
	*/ 
	public void drawFooter(Graphics g, int screenWidth, int screenHeight) {

		g.setColor(footerColor[0], footerColor[1], footerColor[2]);
		g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);

		g.setColor(gridColor[0], gridColor[1], gridColor[2]);
		g.drawLine(0, screenHeight - footerHeight, screenWidth, screenHeight - footerHeight);
	}
}
