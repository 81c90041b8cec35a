package de.drarotia;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from one PNG glyph sheet plus a .dat width table. Each glyph is drawn by clipping to
 * its cell and blitting the whole sheet shifted into place.
 */
public final class BitmapFont {

	// Member variables
	private Image fontImage;
	private int[] upperWidths;
	private int[] upperOffsets;
	private int[] lowerWidths;
	private int[] lowerOffsets;
	private int[] digitWidths;
	private int[] digitOffsets;
	private int[] symbolWidths;
	private int[] symbolOffsets;
	private int lineHeight;
	private int spaceWidth = 4;
	private int fontSpacing = 1;
	private int pngCharSpacing = 1;
	private int originX = 0;
	private int clipRight = 1000;
	private int clipBottom = 1000;
	private boolean loaded = false;

	/**
	 * Constructor
	 * <p>
	 * A font is specified
	 * by a pair of image and data files. Both should have the same name
	 * but with a different extension (e.g. mytext.png and mytext.dat).
	 * Because of this, only specify the common name part of the files
	 * to this constructor (in this case, just <code>mytext</code>).
	 * </p>
	 * <p>
	 * The files should be located in a 'fonts' sub-folder within the
	 * application resources.
	 * </p>
	 *
	 * @param fontName The common name part of the font files.
	 */
	public BitmapFont(String fontName) {
		// Resource paths are absolute under /fonts/, so fontName is relative to that folder.
		String png = "/fonts/" + fontName + ".png"; //$NON-NLS-1$ //$NON-NLS-2$
		if (!png.startsWith("/")) { //$NON-NLS-1$
			png = "/" + png; //$NON-NLS-1$

		}
		String dat = "/fonts/" + fontName + ".dat"; //$NON-NLS-1$ //$NON-NLS-2$
		if (!dat.startsWith("/")) { //$NON-NLS-1$
			dat = "/" + dat; //$NON-NLS-1$
		}

		load(png, dat);
	}

	/**
	 * Loads a bitmap-sprite font from the specified image and data files
	 *
	 * @param png The resource name of the PNG image file
	 * @param dat The resource name of the DAT file
	 */
	private void load(String png, String dat) {
		try {
			fontImage = Image.createImage(png);
		} catch (Exception ex) {
			// If the image cannot be created, lineHeight stays 0 and all width arrays stay null.
			return;
		}

		// The sheet stacks four glyph rows of lineHeight pixels each, in the order uppercase,
		// lowercase, digits, symbols, with single-pixel gaps between them, so its height is 4 *
		// lineHeight + 3. A 43-pixel sheet gives 10, with the rows starting at y 0, 11, 22 and 33.
		lineHeight = (fontImage.getHeight() - 3) >> 2;

		Vector lines = split("\n", readResource(dat)); //$NON-NLS-1$
		int lineIndex = 0;

		// Skip comments and apply directives
		while ((lines.elementAt(lineIndex)).toString().length() == 0 || ((String) lines.elementAt(lineIndex)).startsWith("#") || ((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$
				applyDirective((String) lines.elementAt(lineIndex));
			}
			lineIndex++;
		}

		final Vector ucsLine = split(",", (String) lines.elementAt(lineIndex++)); //$NON-NLS-1$

		while ((lines.elementAt(lineIndex)).toString().length() == 0 || ((String) lines.elementAt(lineIndex)).startsWith("#") || ((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$
				applyDirective((String) lines.elementAt(lineIndex));
			}
			lineIndex++;
		}
		final Vector lcsLine = split(",", (String) lines.elementAt(lineIndex++)); //$NON-NLS-1$

		// Skip comments

		while ((lines.elementAt(lineIndex)).toString().length() == 0 || ((String) lines.elementAt(lineIndex)).startsWith("#") || ((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$
				applyDirective((String) lines.elementAt(lineIndex));
			}
			lineIndex++;
		}
		final Vector numLine = split(",", (String) lines.elementAt(lineIndex++)); //$NON-NLS-1$

		// Skip comments

		while ((lines.elementAt(lineIndex)).toString().length() == 0 || ((String) lines.elementAt(lineIndex)).startsWith("#") || ((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (((String) lines.elementAt(lineIndex)).startsWith("$")) { //$NON-NLS-1$
				applyDirective((String) lines.elementAt(lineIndex));
			}
			lineIndex++;
		}
		final Vector symLine = split(",", (String) lines.elementAt(lineIndex)); //$NON-NLS-1$

		upperWidths = new int[26];
		upperOffsets = new int[26];
		lowerWidths = new int[26];
		lowerOffsets = new int[26];
		digitWidths = new int[24];
		digitOffsets = new int[24];
		symbolWidths = new int[26];
		symbolOffsets = new int[26];
		for (int i = 0; i < upperWidths.length; i++) {
			upperOffsets[i] = upperWidths[i] = 0;
		}
		for (int i = 0; i < lowerWidths.length; i++) {
			lowerOffsets[i] = lowerWidths[i] = 0;
		}
		for (int i = 0; i < digitWidths.length; i++) {
			digitOffsets[i] = digitWidths[i] = 0;
		}
		for (int i = 0; i < symbolWidths.length; i++) {
			symbolOffsets[i] = symbolWidths[i] = 0;
		}
		// Offsets are computed only after all four lines are read, so a png_character_spacing
		// directive anywhere before the symbol line applies to every row.
		int i = 0;
		Enumeration en = ucsLine.elements();
		int offsetX = 0;
		while (en.hasMoreElements()) {
			if (i >= upperWidths.length) {
				break;
			}
			// Surplus values are ignored and missing ones leave width 0. Values are parsed as they
			// stand, so a non-numeric or space-padded value throws NumberFormatException out of
			// the constructor.
			upperWidths[i] = Integer.parseInt(en.nextElement().toString());
			upperOffsets[i] = offsetX;
			// Offsets are running sums of the widths plus the gap between glyphs in the PNG.
			// Widths 5, 6 and 4 with spacing 1 give offsets 0, 6 and 13.
			offsetX += upperWidths[i] + pngCharSpacing;
			i++;
		}

		i = 0;
		en = lcsLine.elements();
		offsetX = 0;
		while (en.hasMoreElements()) {
			if (i >= lowerWidths.length) {
				break;
			}
			lowerWidths[i] = Integer.parseInt(en.nextElement().toString());
			lowerOffsets[i] = offsetX;
			offsetX += lowerWidths[i] + pngCharSpacing;
			i++;
		}

		i = 0;
		en = numLine.elements();
		offsetX = 0;
		while (en.hasMoreElements()) {
			if (i >= digitWidths.length) {
				break;
			}
			digitWidths[i] = Integer.parseInt(en.nextElement().toString());
			digitOffsets[i] = offsetX;
			offsetX += digitWidths[i] + pngCharSpacing;
			i++;
		}

		i = 0;
		en = symLine.elements();
		offsetX = 0;
		while (en.hasMoreElements()) {
			if (i >= symbolWidths.length) {
				break;
			}
			symbolWidths[i] = Integer.parseInt(en.nextElement().toString());
			symbolOffsets[i] = offsetX;
			offsetX += symbolWidths[i] + pngCharSpacing;
			i++;
		}
	}

	private void applyDirective(String line) {
		if (line.startsWith("$")) { //$NON-NLS-1$
			String directive;
			int eq;
			// Keys and values are lower-cased and trimmed. Lines without '=' are ignored, and a
			// non-numeric value leaves the current setting unchanged.
			if ((eq = (directive = line.substring(1)).indexOf("=")) >= 0) { //$NON-NLS-1$
				final String key = directive.substring(0, eq).toLowerCase().trim();
				final String value = directive.substring(eq + 1).toLowerCase().trim();
				if (key.equals("baseline")) { //$NON-NLS-1$
					try {
						Integer.parseInt(value);
					} catch (NumberFormatException e) {
					}
					;
				} else if (key.equals("colour")) { //$NON-NLS-1$
					try {
						Integer.parseInt(value);
					} catch (NumberFormatException e) {
					}
					;
				} else if (key.equals("png_character_spacing")) {
					try {
						pngCharSpacing = Integer.parseInt(value);
					} catch (NumberFormatException e) {
					}
					;
				} else if (key.equals("font_spacing")) { //$NON-NLS-1$
					try {
						fontSpacing = Integer.parseInt(value);
					} catch (NumberFormatException e) {
					}
					;
				}
			}
		}
	}

	/**
	 * Draws the specified text on the specified graphics context
	 * starting at the specified x and y location.
	 *
	 * @param graphics The graphics context to draw the text on.
	 * @param text The text to draw.
	 * @param x The left-most x-coordinate of the area in which to draw the text.
	 * @param y The top-most y-coordinate of the area in which to draw the text.
	 * @return The number of lines that were drawn
	 */
	public final int drawString(Graphics graphics, String text, int x, int y) {
		return drawText(graphics, text, x, y, -1, 0);
	}

	/**
	 * Called internally to draw the specified text.
	 * <p>
	 * Character by character the string is parsed and
	 * drawn onto the specified graphics object at the
	 * specified location. The image selected for drawing
	 * depends upon the particular character being parsed
	 * this is determined by using a simple if/else tree.
	 * </p>
	 *
	 * @param graphics The graphics object to draw onto
	 * @param text The text to draw
	 * @param x The left-most x-coordinate of the area in which to draw the text
	 * @param y The top-most y-coordinate of the area in which to draw the text
	 * @param availableWidth Not used
	 * @param attributes Not used
	 * @return The number of lines actually drawn.
	 */
	private int drawText(Graphics graphics, String text, int x, int y, int availableWidth, int attributes) {
		// Nothing to do
		if (text == null) {
			return 0;
		}

		try {
			// Remember the clipped drawing areas of the
			// graphics context
			int oldClipX = graphics.getClipX();
			int oldClipY = graphics.getClipY();
			int oldClipW = graphics.getClipWidth();
			int oldClipH = graphics.getClipHeight();

			// Start at the specified origin
			int offsetX = 0;
			int offsetY = 0;

			int i = 0;
			boolean skip = false;

			// Set line count to one
			int lineCount = 1;

			// Handle text that can have multiple lines
			final char[] chars = text.toCharArray();
			i = -1;
			while (++i < chars.length) {
				skip = false;
				final int c = chars[i];
				// A glyph past clipRight, left of x = -15, more than one line above y = 0 or below
				// clipBottom is not drawn. Its advance still counts, so later characters keep
				// their positions.
				if (x + offsetX > clipRight || x + offsetX < -15) {
					skip = true;
				} else if (y + offsetY < (0 - lineHeight) || y + offsetY > clipBottom) {
					skip = true;
				}

				// Handle line feed
				if (chars[i] == '\n') {
					offsetY += lineHeight;
					offsetX = 0;
					lineCount++;
					continue;
				}

				// Characters matched by no branch below, such as tab or carriage return, neither
				// draw nor advance. A space advances by spaceWidth without fontSpacing.
				if (c == ' ') {
					offsetX += spaceWidth;
				} else if (c >= '!' && c <= '/') {
					// Draw symbol
					int cc = c;
					// Symbol slots: '!' to '/' use 0 to 14, '[' to '`' use 15 to 20, '{' to '~'
					// use 21 to 24, and U+00A3 uses 25. Together they fill all 26 entries.
					cc -= '!';
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, symbolWidths[cc], lineHeight);
						// The sheet is shifted left so this glyph's column lands at the pen
						// position, and up by 3 * lineHeight + 3 so the symbol row lands inside
						// the clip. The clip set just above hides every neighbouring glyph.
						graphics.drawImage(fontImage, x - symbolOffsets[cc] + offsetX, y + offsetY - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += symbolWidths[cc] + fontSpacing;
				} else if (c >= '0' && c <= '@') {
					// Draw number
					int cc = c;
					cc -= '0';
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[cc], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[cc] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += digitWidths[cc] + fontSpacing;
				} else if (c >= 'A' && c <= 'Z') {
					// Draw uppercase
					int cc = c;
					cc -= 'A';
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, upperWidths[cc], lineHeight);
						graphics.drawImage(fontImage, x - upperOffsets[cc] + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += upperWidths[cc] + fontSpacing;
				} else if (c >= '[' && c <= '`') {
					// Draw symbols [ \ ] ^ _ `
					int cc = c;
					cc -= '[';
					cc += 15;
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, symbolWidths[cc], lineHeight);
						graphics.drawImage(fontImage, x - symbolOffsets[cc] + offsetX, y + offsetY - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += symbolWidths[cc] + fontSpacing;
				} else if (c >= 'a' && c <= 'z') {
					// Draw lowercase
					int cc = c;
					cc -= 'a';
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, lowerWidths[cc], lineHeight);
						graphics.drawImage(fontImage, x - lowerOffsets[cc] + offsetX, y + offsetY - lineHeight - 1, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += lowerWidths[cc] + fontSpacing;
				} else if (c >= '{' && c <= '~') {
					// DRAW symbol { |... in this font { = 123 |=124 }=125 ~=126 -> ! =
					// 33
					int cc = c;
					cc -= '{';
					cc += 21;
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, symbolWidths[cc], lineHeight);
						graphics.drawImage(fontImage, x - symbolOffsets[cc] + offsetX, y + offsetY - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += symbolWidths[cc] + fontSpacing;
				} else if (c == 163) {
					// Pound symbol
					int cc = 163;
					cc -= 163;
					cc += 25;
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, symbolWidths[cc], lineHeight);
						graphics.drawImage(fontImage, x - symbolOffsets[cc] + offsetX, y + offsetY - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += symbolWidths[cc] + fontSpacing;
				} else if (c == 196) {
					// Digit slots 17 to 23 hold U+00C4, U+00D6, U+00DC, U+00E4, U+00F6, U+00FC and
					// U+00DF, after the 17 slots used by '0' to '@'.
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[17], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[17] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += digitWidths[17] + fontSpacing;
				} else if (c == 214) {
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[18], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[18] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += digitWidths[18] + fontSpacing;
				} else if (c == 220) {
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[19], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[19] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += digitWidths[19] + fontSpacing;
				} else if (c == 228) {
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[20], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[20] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}

					offsetX += digitWidths[20] + fontSpacing;
				} else if (c == 246) {
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[21], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[21] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += digitWidths[21] + fontSpacing;
				} else if (c == 252) {
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[22], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[22] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += digitWidths[22] + fontSpacing;
				} else if (c == 223) {
					if (!skip) {
						graphics.setClip(x + offsetX, y + offsetY + 0, digitWidths[23], lineHeight);
						graphics.drawImage(fontImage, x - digitOffsets[23] + offsetX, y + offsetY - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
					}
					offsetX += digitWidths[23] + fontSpacing;
				}
			}

			// Reset clipping settings to their earlier values
			graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

			return lineCount;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the width of the specified text when renderered
	 *
	 * @param text The text to determine the width of
	 * @return The width of the text
	 */
	public final int stringWidth(String text) {
		if (text == null) {
			return 0;
		}

		return measureChars(text.toCharArray());
	}

	/**
	 * Gets the width of an array of characters, including the spacing after each character.
	 */
	private int measureChars(char[] chars) {
		int width = 0;
		int i = 0;
		// Any exception returns the width summed so far, for example when the widths were never
		// loaded.
		try {
			i = chars.length;
			// The sum does not depend on order. Newlines fall through every branch, so multi-line
			// text measures as one long line. Each glyph adds fontSpacing after itself, including
			// the last one.
			while (i != 0) {
				--i;
				int c = chars[i];
				if (c == ' ') {
					width += spaceWidth;
				} else if (c >= '!' && c <= '/') {
					// Measure symbol
					// ! = 33
					int cc = c;
					cc -= '!';
					width += symbolWidths[cc] + fontSpacing;
				} else if (c >= '0' && c <= '@') {
					// Measure number
					// 0 = 48
					char cc = (char) c;
					cc -= '0';
					width += digitWidths[cc] + fontSpacing;
				} else if (c >= 'A' && c <= 'Z') {
					// Measure uppercase
					// A = 65
					int cc = chars[i];
					cc -= 'A';
					width += upperWidths[cc] + fontSpacing;
				} else if (c >= '[' && c <= '`') {
					// Measure symbols [ \ ] ^ _ `
					// [ = 91 ... ` = 96
					int cc = c;
					cc -= '[';
					cc += 15;
					width += symbolWidths[cc] + fontSpacing;
				} else if (c >= 'a' && c <= 'z') {
					// Measure lowercase
					// a = 97
					int cc = c;
					cc -= 'a';
					width += lowerWidths[cc] + fontSpacing;
				} else if (c >= '{' && c <= '~') {
					// Symbol { |... in this font
					// { = 123 |=124 }=125 ~=126 -> ! = 33
					int cc = c;
					cc -= '{';
					cc += 21;
					width += symbolWidths[cc] + fontSpacing;
				} else if (c == 163) {
					int cc = 163;
					cc -= 163;
					cc += 25;
					width += symbolWidths[cc] + fontSpacing;
				} else if (c == 196) {
					width += digitWidths[17] + fontSpacing;
				} else if (c == 214) {
					width += digitWidths[18] + fontSpacing;
				} else if (c == 220) {
					width += digitWidths[19] + fontSpacing;
				} else if (c == 228) {
					width += digitWidths[20] + fontSpacing;
				} else if (c == 246) {
					width += digitWidths[21] + fontSpacing;
				} else if (c == 252) {
					width += digitWidths[22] + fontSpacing;
				} else if (c == 223) {
					width += digitWidths[23] + fontSpacing;
				}
			}
		} catch (Exception ex) {
		}
		return width;
	}

	/**
	 * Gets the width of the specified character
	 *
	 * @param chr The character to determine the width of
	 * @return The width of the character
	 */
	private int charWidth(char chr) {
		// Only the space, the letter and digit rows and the ASCII and U+00A3 symbol ranges are
		// mapped; any other character is 0 wide. Unlike measureChars, exceptions propagate to the
		// caller.
		int width = 0;
		int c = chr;
		if (c == ' ') {
			width = spaceWidth;
		} else if (c >= '!' && c <= '/') {
			// Get index of symbol
			// ! = 33
			int cc = c;
			cc -= '!';
			width = symbolWidths[cc] + fontSpacing;
		} else if (c >= '0' && c <= '@') {
			// Get index of number
			// 0 = 48
			int cc = c;
			cc -= '0';
			width = digitWidths[cc] + fontSpacing;
		} else if (c >= 'A' && c <= 'Z') {
			// Get index of uppercase
			// A = 65
			int cc = c;
			cc -= 'A';
			width = upperWidths[cc] + fontSpacing;
		} else if (c >= '[' && c <= '`') {
			// Index of symbol
			// [ = 91
			int cc = c;
			cc -= '[';
			cc += 15;
			width = symbolWidths[cc] + fontSpacing;
		} else if (c >= 'a' && c <= 'z') {
			// Index of lowercase
			// a = 97
			int cc = c;
			cc -= 'a';
			width = lowerWidths[cc] + fontSpacing;
		} else if (c >= '{' && c <= '~') {
			// Index of symbol
			// { = 123, ... ~ = 126 -> ! = 33
			int cc = c;
			cc -= '{';
			cc += 21;
			width = symbolWidths[cc] + fontSpacing;
		} else if (c == 163) {
			// Index of pound symbol
			int cc = c;
			cc -= 163;
			cc += 25;
			width = symbolWidths[cc] + fontSpacing;
		}
		return width;
	}

	/**
	 * Gets the height of text rendered in this font
	 *
	 * @return The height of the font
	 */
	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Reads the specified resource file and returns its contents
	 * in a String object.
	 *
	 * @param file The name of the resource file to read
	 * @return The contents of the resource
	 */
	private String readResource(String file) {
		StringBuffer fileToString = new StringBuffer();
		try {
			InputStream is = null;
			if ((is = this.getClass().getResourceAsStream(file)) == null) {
				return ""; //$NON-NLS-1$
			}

			int b;
			while ((b = is.read()) != -1) {
				// Each byte becomes one char, so the data file is read as ISO-8859-1. A missing
				// resource gives "", which splits into no lines.
				fileToString.append((char) b);
			}

			is.close();
		} catch (Exception ex) {
			return ""; //$NON-NLS-1$
		}
		return fileToString.toString();
	}

	/**
	 * Splits the specified string by a delimiter and returns the results in a vector.
	 *
	 * @param delim The delimiter at which to split the string.
	 * @param str The string to split
	 * @return The result of the splitting operation.
	 */
	private static Vector split(String delim, String str) {
		Vector v = new Vector();

		int delimLen = delim.length();
		// Each found delimiter consumes at least one character, so the length bounds the loop.
		// Empty pieces between delimiters are kept but a trailing one is dropped: split(",",
		// "3,,4,") gives "3", "", "4". An empty string gives no elements.
		int i = str.length(); // each split takes at least one character

		while (i != 0) {
			int delimIndex;
			if ((delimIndex = str.indexOf(delim)) >= 0) {
				final String strBeforeDelim = str.substring(0, delimIndex);
				v.addElement(strBeforeDelim);
				str = str.substring(delimIndex + delimLen, str.length());
				i--;
			} else {
				if (str.length() > 0) {
					v.addElement(str);
				}
				break;
			}
		}

		return v;
	}

	/**
	 * Splits the string using the specified
	 * delimiter and returns an array of strings.
	 *
	 * @param delim The delimiter to split on
	 * @param str The string to split
	 * @return An array of strings from the split
	 */
	public static String[] splitToArray(String delim, String str) {
		final Vector v = split(delim, str);

		final String[] t = new String[v.size()];
		int i = 0;
		while (!v.isEmpty()) {
			// Draining from the front keeps the split order.
			t[i++] = (String) v.firstElement();
			v.removeElementAt(0);
		}

		return t;

	}

	/**
	 * Wraps multi-line text
	 *
	 * @param text The text to wrap
	 * @param lineWidth The desired display width
	 * @return A String object containing the wrapped text
	 */
	public final String wrap(String text, int lineWidth) {
		final StringBuffer formatedText = new StringBuffer(""); //$NON-NLS-1$
		final Vector lines = split("\n", text); //$NON-NLS-1$
		// Fixed at the default spaceWidth of 4.
		final int spaceSize = 4;
		final int noOfLines = lines.size();
		for (int i = 0; i < noOfLines; i++) {
			String line = ((String) lines.elementAt(i)).trim();
			final Vector words = split(" ", line); //$NON-NLS-1$
			int usedWidth = 0;
			for (int j = 0, numWords = words.size(); j < numWords; j++) {
				String word = (String) words.elementAt(j);
				int wordSize = stringWidth(word);
				// The test uses >=, so a word that would exactly fill the width wraps. The space
				// is counted even for a line's first word, so a first word wider than lineWidth -
				// 4 makes the output start with a newline.
				if ((usedWidth + spaceSize + wordSize) >= lineWidth) {
					// if the total size of this word and the last exceeds the
					// specified line width -> start a new line
					formatedText.append('\n');
					if (wordSize > lineWidth) {
						// if this word doesn't fit on the next line
						// hyphenate it
						String hyphenated = hyphenate(word, lineWidth);
						formatedText.append(hyphenated);
						// the line goes on after the word's last piece
						wordSize = stringWidth(hyphenated.substring(hyphenated.lastIndexOf('\n') + 1));
					} else {
						formatedText.append((String) words.elementAt(j));
					}
					usedWidth = wordSize;
				} else {
					// no line change
					if (usedWidth > 0) {
						formatedText.append(' ');
						usedWidth += spaceSize;
					}
					formatedText.append((String) words.elementAt(j));
					usedWidth += wordSize;
				}
			}
			// Every input line, including the last, ends with '\n' in the result.
			formatedText.append("\n"); //$NON-NLS-1$
		}

		return formatedText.toString();
	}

	/**
	 * Internally hyphenates a string and returns the
	 * hypenated stringbuffer.
	 *
	 * @param word The string of text to hypenate.
	 * @param noOfPixels The maximum allowable pixel length of a substring.
	 * @return A hypenated string
	 */
	private String hyphenate(String word, int noOfPixels) {
		final StringBuffer buffer = new StringBuffer(""); //$NON-NLS-1$

		// add hyphen length to get the hyphen splitting point
		int hyphenSize = charWidth('-');

		int usedWidth = 0;
		final int wordSize = word.length();

		for (int i = 0; i < wordSize; i++) {
			final char ch = word.charAt(i);
			final int width = charWidth(ch);
			// A piece breaks when the next character plus a hyphen would exceed noOfPixels. With a
			// width of 20, a 3-pixel hyphen and 5-pixel letters, three letters fit before "-\n".
			if ((usedWidth + hyphenSize + charWidth(ch)) > noOfPixels) {
				// Insert hyphen into the stream
				buffer.append('-');
				buffer.append('\n');
				buffer.append(ch);

				usedWidth = width;
			} else {
				buffer.append(ch);
				usedWidth += width;
			}
		}
		return buffer.toString();
	}
}
