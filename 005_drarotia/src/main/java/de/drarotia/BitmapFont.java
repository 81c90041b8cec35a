package de.drarotia;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a PNG of glyph rows whose widths come from a matching .dat file. Characters
 * outside the mapped ranges are neither drawn nor measured.
 */
public final class BitmapFont {
	// x-offset, width for individual chars ...
	private int[] upperWidths;
	private int[] upperOffsets;
	private int[] lowerWidths;
	private int[] lowerOffsets;
	private int[] digitWidths;
	private int[] digitOffsets;
	private int[] symbolWidths;
	private int[] symbolOffsets;
	
	// the png image with letter graphics
	private Image fontImage;
	// height of a line
	private int lineHeight;
	// own space width
	private int spaceWidth = 4;
	
	// spacing of chars
	private int letterSpacing = 1;
	// spacing between chars in png, equivalent to space at beginning and ending of chars
	// in png, don't acutally slice each char from png
	private int pngCharacterSpacing = 1;
	
	// x offset, currently unused
	private int offsetX = 0;
	
	// max x-coordinate to stop drawing
	private int maxX = 1000;
	private int maxY = 1000;
	
	private boolean ready = false;
	
	/**
	 * @param fname the filename of the graphics and data
	 **/
	public BitmapFont(String fname) {
		// Both files are loaded as resources from /fonts/ and share the base name.
		String png = "/fonts/" + fname + ".png";
		if(!png.startsWith("/")) png = "/" + png;
		String dat = "/fonts/" + fname + ".dat";
		if(!dat.startsWith("/")) dat = "/" + dat;
		loadFont(png, dat);
	}
	
	private void loadFont(String pngPath, String datPath) {
		try {
			fontImage = Image.createImage(pngPath);
		}
		catch (Exception ex) {
			// Without the image nothing else is loaded: lineHeight stays 0 and all width tables
			// stay null.
			return;
		}
		// text height of font
		lineHeight = (fontImage.getHeight()-3) >> 2;
		
		// read height values / offsets for each char
		// values are determined information in "data" file
		
		Vector data = split("\n", readResource(datPath));
		
		// parse directives, until ther's no directive
		int c = 0;
		// Skips blank, '#' and '$' lines until the first data line, applying each '$' directive on
		// the way. The .dat must hold four width lines: running past its end, or an empty or
		// missing file, throws ArrayIndexOutOfBoundsException out of the constructor.
		while(true) {
			int l = ((String)data.elementAt(c)).length();
			if(l != 0  && !((String)data.elementAt(c)).startsWith("#") && !((String)data.elementAt(c)).startsWith("$")) {
				break;
			}
			if(((String)data.elementAt(c)).startsWith("$")) {
				parseDirective((String)data.elementAt(c));
			}
			c++;
		}
		
		
		// parse font information, upper
		Vector upperString = split(",", (String)data.elementAt(c++));
		while(true) {
			int l = ((String)data.elementAt(c)).length();
			if(l != 0  && !((String)data.elementAt(c)).startsWith("#") && !((String)data.elementAt(c)).startsWith("$")) {
				break;
			}
			else if(((String)data.elementAt(c)).startsWith("$")) {
				parseDirective((String)data.elementAt(c));
			}
			c++;
		}
		
		// parse font information, lower
		Vector lowerString = split(",", (String)data.elementAt(c++));
		while(true) {
			int l = ((String)data.elementAt(c)).length();
			if(l != 0  && !((String)data.elementAt(c)).startsWith("#") && !((String)data.elementAt(c)).startsWith("$")) {
				break;
			}
			else if(((String)data.elementAt(c)).startsWith("$")) {
				parseDirective((String)data.elementAt(c));
			}
			c++;
		}
		
		// parse font information, digits
		Vector digitString = split(",", (String)data.elementAt(c++));
		while(true) {
			int l = ((String)data.elementAt(c)).length();
			if(l != 0  && !((String)data.elementAt(c)).startsWith("#") && !((String)data.elementAt(c)).startsWith("$")) {
				break;
			}
			else if(((String)data.elementAt(c)).startsWith("$")) {
				parseDirective((String)data.elementAt(c));
			}
			c++;
		}
		
		// parse font information, symbols
		Vector symbolString = split(",", (String)data.elementAt(c));
		
		upperWidths = new int[26];
		upperOffsets = new int[26];
		lowerWidths = new int[26];
		lowerOffsets = new int[26];
		// There are 17 slots for '0' through '@', then slots 17 to 23 for Ä, Ö, Ü, ä, ö, ü and ß.
		digitWidths = new int[24];
		digitOffsets = new int[24];
		// There are 15 slots for '!' to '/', 6 for '[' to '`', 4 for '{' to '~', and slot 25 for
		// £.
		symbolWidths = new int[26];
		symbolOffsets = new int[26];
		
		// create a list with default values
		for(int i = 0; i < upperWidths.length; i++) {
			upperWidths[i] = upperOffsets[i] = 0;
		}
		for(int i = 0; i < lowerWidths.length; i++) {
			lowerWidths[i] = lowerOffsets[i] = 0;
		}
		for(int i = 0; i < digitWidths.length; i++) {
			digitWidths[i] = digitOffsets[i] = 0;
		}
		for(int i = 0; i < symbolWidths.length; i++) {
			symbolWidths[i] = symbolOffsets[i] = 0;
		}
		
		
		// writes the matrix with actual offsets, widths ...
		// which char, where in the font image
		
		int upperOffset = 0, lowerOffset = 0, digitOffset = 0, symbolOffset = 0;
		int i = 0;
		
		// Offsets are running sums of widths plus pngCharacterSpacing: widths 5, 4, 6 with spacing
		// 1 give offsets 0, 6, 11. Entries beyond the array length are ignored, and missing
		// entries keep width and offset 0.
		for(Enumeration overallEnum = upperString.elements(); overallEnum.hasMoreElements() && i < upperWidths.length; i++) {
			// Values are parsed untrimmed, so the line must hold plain comma-separated integers. A
			// space or a trailing '\r' makes parseInt throw out of the constructor.
			upperWidths[i] = Integer.parseInt((String)overallEnum.nextElement());
			upperOffsets[i] = upperOffset;
			upperOffset += upperWidths[i];
			upperOffset += pngCharacterSpacing;
		}
		
		i = 0;
		for(Enumeration overallEnum = lowerString.elements(); overallEnum.hasMoreElements() && i < lowerWidths.length; i++) {
			lowerWidths[i] = Integer.parseInt((String)overallEnum.nextElement());
			lowerOffsets[i] = lowerOffset;
			lowerOffset += lowerWidths[i];
			lowerOffset += pngCharacterSpacing;
		}
		
		i = 0;
		for(Enumeration overallEnum = digitString.elements(); overallEnum.hasMoreElements() && i < digitWidths.length; i++) {
			digitWidths[i] = Integer.parseInt((String)overallEnum.nextElement());
			digitOffsets[i] = digitOffset;
			digitOffset += digitWidths[i];
			digitOffset += pngCharacterSpacing;
		}
		
		i = 0;
		for(Enumeration overallEnum = symbolString.elements(); overallEnum.hasMoreElements() && i < symbolWidths.length; i++) {
			symbolWidths[i] = Integer.parseInt((String)overallEnum.nextElement());
			symbolOffsets[i] = symbolOffset;
			symbolOffset += symbolWidths[i];
			symbolOffset += pngCharacterSpacing;
		}
	}

	private void parseDirective(String directive) {
		if(directive.startsWith("$")) {
			directive = directive.substring(1);
			int i = directive.indexOf("=");
			if(i < 0) return;
			// Key and value are lowercased and trimmed. A line without '=' or with an unknown key
			// is ignored, and an unparsable number keeps the previous value.
			String key = directive.substring(0, i).toLowerCase().trim();
			String value = directive.substring(i+1).toLowerCase().trim();
			if(key.equals("baseline")) {
				try {
					Integer.parseInt(value);
				}
				catch (NumberFormatException ex) {
				}
			}
			else if(key.equals("colour")) {
				try {
					Integer.parseInt(value);
				}
				catch (NumberFormatException ex) {
				}
			}
			else if(key.equals("png_character_spacing")) {
				try {
					pngCharacterSpacing = Integer.parseInt(value);
				}
				catch (NumberFormatException ex) {
				}
			}
			else if(key.equals("font_spacing")) {
				try {
					letterSpacing = Integer.parseInt(value);
				}
				catch (NumberFormatException ex) {
				}
			}
		}
		
	}
	
	/**
	* Draws a String
	 * @param graphics the Graphics object to draw to
	 * @param str the String
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the number of lines drawn (horizontal breaks)
	**/
	public final int drawString(Graphics graphics, String str, int x, int y) {
		return drawText(graphics, str, x, y, -1, 0);
	}
	
	/**
	 * Draws text
	 * @param graphics the Graphics object to draw to
	 * @param str the String
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param lx unused
	 * @param ly unused
	 * @return the number of lines drawn (horizontal breaks)
	**/
	private int drawText(Graphics graphics, String str, int x, int y, int lx, int ly) {
		if(str == null) return 0;
		try {
			// original clip
			int orgX = graphics.getClipX();
			int orgY = graphics.getClipY();
			int orgW = graphics.getClipWidth();
			int orgH = graphics.getClipHeight();
			
			int xpos = 0;
			int lineno = 1;
			
			// used char set to ascii
			char[] chars = str.toCharArray();

			for (int i = 0; i < chars.length; i++) {
				int ch = chars[i];
				
				// check, if char is out of clip
				boolean doDraw = true;
				// A char is skipped when x + xpos is outside [-15, maxX] or y is outside
				// [-lineHeight, maxY]. Hidden chars still advance xpos below, so the chars after
				// them keep their positions.
				if ((x + xpos > maxX || x + xpos < -15) || (y < 0 - lineHeight || y > 0 + maxY)) {
					// char is out of clip
					doDraw = false;
				}

				// A newline starts the next line lineHeight lower with no gap, resets xpos and
				// adds no letterSpacing.
				if (chars[i] == '\n') {
					y += lineHeight;
					xpos = 0;
					lineno++;

				} else if (ch == ' ') {
					// A space advances by spaceWidth only, without letterSpacing; charsWidth
					// counts it the same way.
					xpos += spaceWidth;
					continue;

				// check ranges for each special/non-ascii case ...
				} else if (ch >= '!' && ch <= '/') {
					// special chars after space
					// !"#$%&'()*+,-./
					ch -= '!';

					if (doDraw) { // if the char is visible
						// The clip is a single glyph cell, so drawing the whole image shows only
						// this glyph.
						graphics.setClip(x + xpos, y, symbolWidths[ch], lineHeight);
						// Shifts the whole image up so the symbol row, which starts 3 *
						// (lineHeight + 1) pixels down, lands at y. With lineHeight 11 that is 36
						// pixels.
						graphics.drawImage(fontImage, x - symbolOffsets[ch] + xpos, y - (lineHeight * 3) - 3, Graphics.TOP | Graphics.LEFT);
					}

					xpos += symbolWidths[ch];
					xpos += letterSpacing;

				} else if (ch >= '0' && ch <= '@') {
					// digits from 0 to 9, another symbols (:;<=>?@)
					ch -= '0';

					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, digitWidths[ch], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[ch] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[ch];
					xpos += letterSpacing;

				} else if (ch >= 'A' && ch <= 'Z') {
					// uppercase (A-Z)
					ch -= 'A';

					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, upperWidths[ch], lineHeight);
						graphics.drawImage(fontImage, x - upperOffsets[ch] + xpos, y, Graphics.TOP | Graphics.LEFT);
					}

					xpos += upperWidths[ch];
					xpos += letterSpacing;

				} else if (ch >= '[' && ch <= '`') {
					// another symbols, symbols 4.
					ch -= '['; // - 91
					// Slots 0 to 14 already hold '!' to '/', so '[' maps to 15.
					ch += 15;

					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, symbolWidths[ch], lineHeight);
						graphics.drawImage(fontImage, x - symbolOffsets[ch] + xpos, y - (lineHeight * 3) - 3, Graphics.TOP | Graphics.LEFT);
					}

					xpos += symbolWidths[ch];
					xpos += letterSpacing;

				} else if (ch >= 'a' && ch <= 'z') {
					// lowercase (a-z)
					ch -= 'a';

					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, lowerWidths[ch], lineHeight);
						graphics.drawImage(fontImage, x - lowerOffsets[ch] + xpos, y - lineHeight - 1, Graphics.TOP | Graphics.LEFT);
					}

					xpos += lowerWidths[ch];
					xpos += letterSpacing;

				} else if (ch >= '{' && ch <= '~') {
					// special chars after lowercase
					// {|}~
					ch -= '{'; // - 123
					// '{' maps to 21, after the six slots of '[' to '`'.
					ch += 21;

					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, symbolWidths[ch], lineHeight);
						graphics.drawImage(fontImage, x - symbolOffsets[ch] + xpos, y - (lineHeight * 3) - 3, Graphics.TOP | Graphics.LEFT);
					}

					xpos += symbolWidths[ch];
					xpos += letterSpacing;

				} else if (ch == 163) {
					// pound sign
					ch -= 163;
					// £ takes the last symbol slot, 25.
					ch += 25;

					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, symbolWidths[ch], lineHeight);
						graphics.drawImage(fontImage, x - symbolOffsets[ch] + xpos, y - (lineHeight * 3) - 3, Graphics.TOP | Graphics.LEFT);
					}

					xpos += symbolWidths[ch];
					xpos += letterSpacing;

				} else if (ch == 196) { // Ä
					if (doDraw) { // if the char is visible
						// Umlauts and ß sit in the digit row after the 17 chars '0' to '@'.
						graphics.setClip(x + xpos, y, digitWidths[17], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[17] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[17];
					xpos += letterSpacing;

				} else if (ch == 214) { // Ö
					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, digitWidths[18], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[18] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[18];
					xpos += letterSpacing;

				} else if (ch == 220) { // Ü
					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, digitWidths[19], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[19] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[19];
					xpos += letterSpacing;

				} else if (ch == 228) { // ä
					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, digitWidths[20], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[20] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[20];
					xpos += letterSpacing;

				} else if (ch == 246) { // ö
					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, digitWidths[21], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[21] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[21];
					xpos += letterSpacing;

				} else if (ch == 252) { // ü
					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, digitWidths[22], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[22] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[22];
					xpos += letterSpacing;

				} else if (ch == 223) { // ß
					if (doDraw) { // if the char is visible
						graphics.setClip(x + xpos, y, digitWidths[23], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[23] + xpos, y - (lineHeight * 2) - 2, Graphics.TOP | Graphics.LEFT);
					}

					xpos += digitWidths[23];
					xpos += letterSpacing;
				}
			}

			graphics.setClip(orgX, orgY, orgW, orgH);

			// This is 1 plus one per '\n'.
			return lineno;
		}
		catch (Exception ex) {
			// Any exception yields 0, the same as a null string; a normal call returns at least 1.
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	public final int stringWidth(String s) {
		if(s == null) return 0;
		return charsWidth(s.toCharArray());
	}

    // Takes an array of character input and returns the pixel
    // width of the array of character data.
	private int charsWidth(char[] chars)
	{
		// Every mapped char adds its width plus letterSpacing, the last one included: "Ab" with
		// widths 5 and 4 and spacing 1 gives 11. A '\n' or an unmapped char adds 0, so for
		// multi-line text this is the sum of all lines.
		int charsWidth = 0;
		try 
		{ 
			int i = chars.length;
			
			while(i != 0) {
				
				// Walks from the end, which is fine because order does not matter for a sum.
				int ch = chars[--i];

				if(ch == ' ') 
				{ 
					charsWidth += spaceWidth; 
				}
				else if(ch >= '!' && ch <= '/') 
				{ 
					ch -= '!'; 
					charsWidth += symbolWidths[ch]; 
					charsWidth += letterSpacing; 
				}
				else if(ch >= '0' && ch <= '@') 
				{ 
					ch -= '0'; 
					charsWidth += digitWidths[ch]; 
					charsWidth += letterSpacing; 
				}
				else if(ch >= 'A' && ch <= 'Z') 
				{ 
					ch -= 'A'; 
					charsWidth += upperWidths[ch]; 
					charsWidth += letterSpacing; 
				}
				else if(ch >= '[' && ch <= '`') 
				{ 
					ch -= '['; 
					ch += 15; 
					charsWidth += symbolWidths[ch]; 
					charsWidth += letterSpacing; 
				}
				else if(ch >= 'a' && ch <= 'z') 
				{ 
					ch -= 'a'; 
					charsWidth += lowerWidths[ch]; 
					charsWidth += letterSpacing; 
				}
				else if(ch >= '{' && ch <= '~') 
				{ 
					ch -= '{'; 
					ch += 21; 
					charsWidth += symbolWidths[ch]; 
					charsWidth += letterSpacing; 
				}
				else if(ch == 163/*£*/) 
				{ 
					ch -= 163; 
					ch += 25; 
					charsWidth += symbolWidths[ch]; 
					charsWidth += letterSpacing; 
				}
				else if(ch ==196/*Ä*/) 
				{ 
					charsWidth += digitWidths[17]; 
					charsWidth += letterSpacing; 
				}
				else if(ch == 214/*Ö*/) 
				{ 
					charsWidth += digitWidths[18]; 
					charsWidth += letterSpacing; 
				}
				else if(ch ==220/*Ü*/) 
				{ 
					charsWidth += digitWidths[19]; 
					charsWidth += letterSpacing; 
				}
				else if(ch ==228/*ä*/) 
				{ 
					charsWidth += digitWidths[20]; 
					charsWidth += letterSpacing; 
				}
				else if(ch ==246/*ö*/) 
				{ 
					charsWidth += digitWidths[21]; 
					charsWidth += letterSpacing; 
				}
				else if(ch ==252/*ü*/) 
				{ 
					charsWidth += digitWidths[22]; 
					charsWidth += letterSpacing; 
				}
				else if(ch ==223/*ß*/) 
				{ 
					charsWidth += digitWidths[23]; 
					charsWidth += letterSpacing; 
				}
			}
		}
		catch(Exception ex) 
		{
			
		}
		// On an exception the width summed so far is returned.
		return charsWidth;
	}
	
	private int charWidth(char ch) {
		int width = 0;
		int c = ch;
		if(c == ' ') {
			width = spaceWidth;
		}
		else if(c >= '!' && c <= '/') {
			//check symbols, after space (special chars)
			c -= '!';
			width = symbolWidths[c];
			width += letterSpacing;
		}
		else if(c >= '0' && c <= '@') {
			//digits (0-9)
			c -= '0'; // is only positive number, (two numbers, 0 = 48 -> 0 refers to 48) because of the check
			width = digitWidths[c];
			width += letterSpacing;
		}
		else if(c >= 'A' && c <= 'Z') {
			c -= 'A';
			width = upperWidths[c];
			width += letterSpacing;
		}
		else if(c >= '[' && c <= '`') {
			// [(91) - _(95), `(96)
			//check symbols
			c -= '['; // - 91
			// are on first block 15 symbols, add it
			c += 15;
			width = symbolWidths[c];
			width += letterSpacing;
		}
		else if(c >= 'a' && c <= 'z') {
			// lowercase (a-z)
			c -= 'a';
			width = lowerWidths[c];
			width += letterSpacing;
		}
		else if(c >= '{' && c <= '~') {
			//check symbols, special chars after a to z {|}~
			c -= '{'; // - 123
			c += 21;
			width = symbolWidths[c];
			width += letterSpacing;
		}
		// more special chars
		else if(c == 163) {
			// £
			c -= 163;
			c += 25;
			width = symbolWidths[c];
			width += letterSpacing;
		}
		
		// Any character outside the listed ranges measures 0.
		return width;
	}
	
	public final int getLineHeight() {
		return lineHeight;
	}
	
	//-------------------------------------------------------------------------------
	
	//read resource files, e.g. the *.dat

	private String readResource(String res) {
		StringBuffer sb = new StringBuffer();
		try 
		{
			InputStream resource = null;
			// A missing resource gives "" without an exception.
			if((resource = this.getClass().getResourceAsStream(res)) != null) 
			{
				int ch = 0;
				while((ch = resource.read()) != -1) 
				{
					// Each byte becomes one char, so the .dat is read as single-byte text.
					sb.append((char)ch);
				}
				resource.close();
			}
		}
		catch(Exception ex) 
		{
			return "";
		}
		return sb.toString();
	}
	
	/**
	 * Empty pieces between adjacent delimiters are kept, which lets blank .dat lines reach the
	 * directive loops. A trailing empty piece is dropped, and input that is empty or only
	 * whitespace gives an empty Vector.
	 */
	private static Vector split(String delim, String total) {
		int nxtptr = 0;	//Position of the next delimiter
		int len = total.trim().length();

		Vector vec = new Vector();
		int i = len;
		while (i != 0) //Still cycling?
		{
			if ((nxtptr = total.indexOf(delim)) >= 0) { //Still cycling?
				vec.addElement(total.substring(0, nxtptr));//found first delimiter
				total = total.substring(nxtptr + delim.length(), total.length());//split the rest
				i--;
			}
			else {//no more delims
				if (total.length() > 0) {
					vec.addElement(total);
				}
				break;
			}
		}
		return vec;
	}
	
	public static String[] splitToArray(String delim, String total) {
		//splits the dynamic vector above into a string array
		Vector parts = split(delim, total);
		String[] destination = new String[parts.size()];
		int i = 0;
		while (!parts.isEmpty()) {
			// Pieces keep their order from split.
			destination[i++] = (String)parts.firstElement(); 
			parts.removeElementAt(0);
		}
		return destination;
	}
	
	//------------------------------------------------------------------------------- Text element methods
	/**
	 * Wraps text
	 * @param text the String to wrap around
	 * @param width the maximum pixel width of a line
	 * @return the wrapped version of the string
	**/
	public final String wrapText(String text, int width) {
		//wraps the text so it fits on within the width specified
		StringBuffer newText = new StringBuffer("");
		int w = 0;
		int lw = 0;
		Vector paragraphs = split("\n", text);
		int pl = paragraphs.size();
		for (int loop = 0; loop < pl; loop++) {
			Vector words = split(" ", ((String)paragraphs.elementAt(loop)).trim());
			w = 0; //total width of the processed line so far

			int wl = words.size();
			for (int i = 0; i < wl; i++) {
				lw = stringWidth((String)words.elementAt(i));
				// 4 is the space width. A line that would reach exactly width pixels is wrapped
				// too: with width 50, w = 40 and a 6-pixel word give 40 + 4 + 6 = 50, so the word
				// moves down.
				if (w + 4 + lw >= width) { //wrap around
					if (w > 0) { //a paragraph's first word starts its line already
						newText.append('\n');
					}
					// Only a word wider than the whole line is hyphenated; other words move down
					// intact.
					if (lw > width) { //word longer than max width so split it
						String broken = breakWord((String)words.elementAt(i), width);
						newText.append(broken);
						w = stringWidth(broken.substring(broken.lastIndexOf('\n') + 1)); //the line goes on after the last piece
					}
					else {
						newText.append((String)words.elementAt(i));
						w = lw;
					}
				}
				else { //no wrap around
					if (w > 0) {
						newText.append(' ');
						w += 4;
					}
					newText.append((String)words.elementAt(i));
					w += lw;
				}
			} 
			// Every paragraph, including the last, ends with '\n', and an empty paragraph gives an
			// empty line.
			newText.append("\n");
		} 
		return newText.toString();
	}
	
	/**
	 * Splits word into two halves inserting a hyphen in the process
	 * to give the illusion of a word spanning onto the next line.
	 * @param word the word to break
	 * @param width the width of the area to fill
	 * @return the string with a newline injected and a hyphen
	**/
	private String breakWord(String word, int width) {
		//breaks a word into two words with a hyphen seperating them
		StringBuffer newWord = new StringBuffer("");
		int x = 0;
		int w = 0; //width of the line so far
		int length = word.length();

		for (int i = 0; i < length; i++) {
			char ch = word.charAt(i);
			x = charWidth(ch);
			// Reserves room for the hyphen. With width 20, 6-pixel chars and a 4-pixel hyphen, two
			// chars make 12 and the third breaks, since 12 + 4 + 6 = 22.
			if (w + charWidth('-') + charWidth(ch) > width) { //wrap around
				//append hyphen here
				newWord.append('-'); //for this line
				newWord.append('\n'); //wrap
				newWord.append(ch); //for the next line
				w = x;
			}
			else {
				newWord.append(ch);//move one character
				w += x;
			}
		}
		return newWord.toString();
	}
}
