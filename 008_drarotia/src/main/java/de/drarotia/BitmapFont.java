/*
 * Renders text with a bitmap font whose glyphs sit in one PNG of four stacked rows, with widths
 * for each glyph read from a matching .dat text file. The constructor loads both and turns each
 * width row into a table of pixel widths and x offsets into the image. drawString narrows the clip
 * to one glyph cell at a time and draws the whole image shifted so that glyph lands in the cell.
 * stringWidth, wrap and breakWord measure text with the same tables to place line breaks, so
 * loading must have filled them before any drawing or measuring.
 */
package de.drarotia;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Pen advance for a space; unlike glyphs it gets no charSpacing added, and wrap also counts it
	 * as the gap between words.
	 */
	private int spaceWidth = 4;
	/**
	 * Gap in pixels added after every drawn or measured glyph; a font_spacing directive replaces
	 * it.
	 */
	private int charSpacing = 1;
	/**
	 * Gap between neighbouring glyphs inside a PNG row; it is read only when loadFont turns widths
	 * into offsets, and png_character_spacing sets it.
	 */
	private int pngSpacing = 1;
	@SuppressWarnings("unused")
	private int baseline = 0;

	/**
	 * Height of one glyph row, derived from the image height; each '\n' in drawStringClipped also
	 * moves down by exactly this much.
	 */
	private int lineHeight;

	/**
	 * Each widths/offsets pair describes one image row: widths[i] is glyph i's pixel width and
	 * offsets[i] its left edge within that row, indexed from 'A' here and from 'a' for the
	 * lower-case pair.
	 */
	private int[] upperWidths;
	private int[] upperOffsets;

	private int[] lowerWidths;
	private int[] lowerOffsets;

	/**
	 * Digit row: slots 0..16 hold codes 48..64 ('0' to '@'), and slots 17..23 hold chars 196, 214,
	 * 220, 228, 246, 252 and 223 in that order.
	 */
	private int[] digitWidths;
	private int[] digitOffsets;

	/**
	 * Symbol row: slots 0..14 for codes 33..47, 15..20 for 91..96, 21..24 for 123..126 and 25 for
	 * 163.
	 */
	private int[] symbolWidths;
	private int[] symbolOffsets;

	private Image fontImage;
	/**
	 * A glyph whose pen x (sx + x) lies right of clipRight or left of -15 is advanced over but not
	 * drawn; clipBottom does the same for y.
	 */
	private int clipRight = 1000;
	@SuppressWarnings("unused")
	private int clipBottom = 1000;
	@SuppressWarnings("unused")
	private boolean loaded = false;

	/**
	 * Both paths start with '/', so they resolve from the root of the classpath rather than
	 * relative to this class's package.
	 */
	public BitmapFont(String name) {
		String pngFileName = "/fonts/" + name + ".png";
		if (!pngFileName.startsWith("/")) {
			pngFileName = "/" + pngFileName;
		}
		String datFileName = "/fonts/" + name + ".dat";
		if (!datFileName.startsWith("/")) {
			datFileName = "/" + datFileName;
		}
		loadFont(pngFileName, datFileName);
	}

	/**
	 * If the image cannot be created it returns before reading the .dat file, leaving all the
	 * tables null; drawStringClipped and charsWidth catch the exceptions that lookups then raise.
	 */
	private void loadFont(String pngFileName, String datFileName) {
		try {
			fontImage = Image.createImage(pngFileName);
		} catch (Exception e) {
			return;
		}

		// The image holds four equal rows with one-pixel gaps, so height = 4 * lineHeight + 3; a
		// 47-pixel image gives (47 - 3) >> 2 = 11. The draw offsets put the rows' tops at 0,
		// lineHeight + 1, 2 * lineHeight + 2 and 3 * lineHeight + 3.
		lineHeight = (fontImage.getHeight() - 3) >> 2;

		String resource = readResource(datFileName);
		Vector lines = split("\n", resource);

		// Empty lines, '#' comments and '$' directives may come before each row; the four loops
		// take the first four other lines, in order, as the capital, lower-case, digit and symbol
		// rows.
		int lineNumber = 0;
		Vector upperRow;
		while (true) {
			String line = (String) lines.elementAt(lineNumber);
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("$")) {
				if (line.startsWith("$")) {
					applyDirective(line);
				}
				++lineNumber;
			} else {
				// The post-increment moves past the row just taken, so the next loop starts on the
				// following line.
				upperRow = split(",", (String) lines.elementAt(lineNumber++));
				break;
			}
		}

		Vector lowerRow;
		while (true) {
			String line = (String) lines.elementAt(lineNumber);
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("$")) {
				if (line.startsWith("$")) {
					applyDirective(line);
				}
				++lineNumber;
			} else {
				lowerRow = split(",", (String) lines.elementAt(lineNumber++));
				break;
			}
		}

		Vector digitRow;
		while (true) {
			String line = (String) lines.elementAt(lineNumber);
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("$")) {
				if (line.startsWith("$")) {
					applyDirective(line);
				}
				++lineNumber;
			} else {
				digitRow = split(",", (String) lines.elementAt(lineNumber++));
				break;
			}
		}

		Vector symbolRow;
		while (true) {
			String line = (String) lines.elementAt(lineNumber);
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("$")) {
				if (line.startsWith("$")) {
					applyDirective(line);
				}
				++lineNumber;
			} else {
				// No increment here, since no later row is read.
				symbolRow = split(",", (String) lines.elementAt(lineNumber));
				break;
			}
		}

		// Sizes match the index ranges drawStringClipped uses: 26 letters each, 24 digit-row slots
		// and 26 symbol slots.
		this.upperWidths = new int[26];
		this.upperOffsets = new int[26];
		this.lowerWidths = new int[26];
		this.lowerOffsets = new int[26];
		this.digitWidths = new int[24];
		this.digitOffsets = new int[24];
		this.symbolWidths = new int[26];
		this.symbolOffsets = new int[26];

		// A row with fewer comma entries than slots leaves the rest at width 0 and offset 0;
		// entries beyond the slot count are ignored by the loop bounds below.
		for (int i = 0; i < this.upperWidths.length; ++i) {
			this.upperWidths[i] = this.upperOffsets[i] = 0;
		}
		for (int i = 0; i < this.lowerWidths.length; ++i) {
			this.lowerWidths[i] = this.lowerOffsets[i] = 0;
		}
		for (int i = 0; i < this.digitWidths.length; ++i) {
			this.digitWidths[i] = this.digitOffsets[i] = 0;
		}
		for (int i = 0; i < this.symbolWidths.length; ++i) {
			this.symbolWidths[i] = this.symbolOffsets[i] = 0;
		}

		// Offsets are running sums, each glyph starting after the previous one plus pngSpacing:
		// widths 5, 4, 6 with spacing 1 give offsets 0, 6, 11. All directives are applied by now,
		// so png_character_spacing anywhere before the symbol row shapes all four rows. A
		// non-numeric entry makes parseInt throw out of the constructor.
		int index = 0;
		int off = 0;
		Enumeration widths = upperRow.elements();
		while (widths.hasMoreElements() && index < this.upperWidths.length) {
			this.upperWidths[index] = Integer.parseInt((String) widths.nextElement());
			this.upperOffsets[index] = off;
			off += this.upperWidths[index++] + pngSpacing;
		}

		index = 0;
		off = 0;
		widths = lowerRow.elements();
		while (widths.hasMoreElements() && index < this.lowerWidths.length) {
			this.lowerWidths[index] = Integer.parseInt((String) widths.nextElement());
			this.lowerOffsets[index] = off;
			off += this.lowerWidths[index++] + pngSpacing;
		}

		index = 0;
		off = 0;
		widths = digitRow.elements();
		while (widths.hasMoreElements() && index < digitWidths.length) {
			digitWidths[index] = Integer.parseInt((String) widths.nextElement());
			digitOffsets[index] = off;
			off += digitWidths[index++] + pngSpacing;
		}

		index = 0;
		off = 0;
		widths = symbolRow.elements();
		while (widths.hasMoreElements() && index < this.symbolWidths.length) {
			this.symbolWidths[index] = Integer.parseInt((String) widths.nextElement());
			this.symbolOffsets[index] = off;
			off += this.symbolWidths[index++] + pngSpacing;
		}
	}

	/**
	 * Key and value are split at the first '=', lowercased and trimmed. Only png_character_spacing
	 * and font_spacing store their number; baseline and colour are parsed and discarded, while
	 * unknown keys, lines without '=' and non-numeric values change no field.
	 */
	private void applyDirective(String directive) {
		String line = null;
		String key = null;

		if (directive.startsWith("$")) {
			line = directive.substring(1);
			int equalsPos;
			if ((equalsPos = line.indexOf("=")) >= 0) {
				key = line.substring(0, equalsPos).toLowerCase().trim();
				line = line.substring(equalsPos + 1).toLowerCase().trim();
				if (key.equals("baseline")) {
					try {
						Integer.parseInt(line);
					} catch (NumberFormatException e) {
					}
				} else if (key.equals("colour")) {
					try {
						Integer.parseInt(line);
					} catch (NumberFormatException e) {
					}
				} else if (key.equals("png_character_spacing")) {
					try {
						this.pngSpacing = Integer.parseInt(line);
					} catch (NumberFormatException e) {
					}
				} else if (key.equals("font_spacing")) {
					try {
						this.charSpacing = Integer.parseInt(line);
					} catch (NumberFormatException e) {
					}
				}
			}
		}

	}

	/**
	 * Returns the number of lines the text spans (1 plus one per '\n'), or 0 for null text or on
	 * any exception.
	 */
	public final int drawString(Graphics g, String text, int x, int y) {
		return drawStringClipped(g, text, x, y, -1, 0);
	}

	/**
	 * Keeps pen x relative to sx and moves sy down for each newline; maxw and maxh are not read.
	 * Each glyph narrows the clip to its own cell, then draws the whole font image shifted so the
	 * glyph's offset and row line up with that cell.
	 */
	private int drawStringClipped(Graphics g, String text, int sx, int sy, int maxw, int maxh) {
		if (text == null) {
			return 0;
		}

		try {
			// Saved because the per-glyph setClip calls replace the caller's clip; it is put back
			// after the loop.
			int origClipX = g.getClipX();
			int origClipY = g.getClipY();
			int origClipWidth = g.getClipWidth();
			int origClipHeight = g.getClipHeight();

			int numlines = 1;
			int x = 0;
			int y = 0;
			char[] chars = text.toCharArray();

			for (int i = 0; i < chars.length; ++i) {
				char thisChar = chars[i];
				boolean doDraw = true;

				// Tested before the character is handled; skipped glyphs still advance x so later
				// positions stay right. y is never changed, so the vertical test depends on sy
				// alone.
				if (sx + x > clipRight || sx + x < -15) {
					doDraw = false;
				}
				if (sy + y < 0 - lineHeight || sy + y > 0 + clipBottom) {
					doDraw = false;
				}

				// A newline draws nothing and adds no gap beyond lineHeight.
				if (chars[i] == '\n') {
					sy += lineHeight;
					x = 0;
					++numlines;
				} else {
					int index;
					// Characters that match no branch, such as '\t' or '\r', are skipped without
					// moving the pen.
					if (thisChar == 32) {
						x += spaceWidth;
					} else if (thisChar >= 33 && thisChar <= 47) {
						index = thisChar - 33;
						if (doDraw) {
							g.setClip(sx + x, sy, this.symbolWidths[index], lineHeight);
							// For '!' with symbolOffsets[0] = 0, the image's top-left goes to (sx
							// + x, sy - 3 * lineHeight - 3), which puts row 3's top at sy; the
							// clip set above hides every other glyph.
							g.drawImage(fontImage, sx - this.symbolOffsets[index] + x, sy - (lineHeight << 1) - lineHeight - 3, Graphics.LEFT | Graphics.TOP);
						}
						x += this.symbolWidths[index] + charSpacing;
					} else if (thisChar >= 48 && thisChar <= 64) {
						// Codes 48..64 cover '0'..'9' and ':' to '@', all taken from the digit
						// row.
						index = thisChar - 48;
						if (doDraw) {
							g.setClip(sx + x, sy, digitWidths[index], lineHeight);
							g.drawImage(fontImage, sx - digitOffsets[index] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += digitWidths[index] + charSpacing;
					} else if (thisChar >= 65 && thisChar <= 90) {
						index = thisChar - 65;
						if (doDraw) {
							g.setClip(sx + x, sy, upperWidths[index], lineHeight);
							g.drawImage(fontImage, sx - upperOffsets[index] + x, sy, Graphics.LEFT | Graphics.TOP);
						}
						x += upperWidths[index] + charSpacing;
					} else if (thisChar >= 91 && thisChar <= 96) {
						// '[' through '`' continue the symbol row after the 15 slots used by codes
						// 33..47.
						index = thisChar - 91 + 15;
						if (doDraw) {
							g.setClip(sx + x, sy, this.symbolWidths[index], lineHeight);
							g.drawImage(fontImage, sx - this.symbolOffsets[index] + x, sy - (lineHeight << 1) - lineHeight - 3, Graphics.LEFT | Graphics.TOP);
						}
						x += this.symbolWidths[index] + charSpacing;
					} else if (thisChar >= 97 && thisChar <= 122) {
						index = thisChar - 97;
						if (doDraw) {
							g.setClip(sx + x, sy, this.lowerWidths[index], lineHeight);
							g.drawImage(fontImage, sx - this.lowerOffsets[index] + x, sy - lineHeight - 1, Graphics.LEFT | Graphics.TOP);
						}
						x += this.lowerWidths[index] + charSpacing;
					} else if (thisChar >= 123 && thisChar <= 126) {
						// '{' through '~' take symbol slots 21..24.
						index = thisChar - 123 + 21;
						if (doDraw) {
							g.setClip(sx + x, sy, this.symbolWidths[index], lineHeight);
							g.drawImage(fontImage, sx - this.symbolOffsets[index] + x, sy - (lineHeight << 1) - lineHeight - 3, Graphics.LEFT | Graphics.TOP);
						}
						x += this.symbolWidths[index] + charSpacing;
					} else if (thisChar == 163) {
						// Code 163 takes the last symbol slot, 25.
						index = thisChar - 163 + 25;
						if (doDraw) {
							g.setClip(sx + x, sy, this.symbolWidths[index], lineHeight);
							g.drawImage(fontImage, sx - this.symbolOffsets[index] + x, sy - (lineHeight << 1) - lineHeight - 3, Graphics.LEFT | Graphics.TOP);
						}
						x += this.symbolWidths[index] + charSpacing;
					} else if (thisChar == 196) {
						if (doDraw) {
							g.setClip(sx + x, sy, this.digitWidths[17], lineHeight);
							g.drawImage(fontImage, sx - this.digitOffsets[17] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += this.digitWidths[17] + charSpacing;
					} else if (thisChar == 214) {
						if (doDraw) {
							g.setClip(sx + x, sy, this.digitWidths[18], lineHeight);
							g.drawImage(fontImage, sx - this.digitOffsets[18] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += this.digitWidths[18] + charSpacing;
					} else if (thisChar == 220) {
						if (doDraw) {
							g.setClip(sx + x, sy, this.digitWidths[19], lineHeight);
							g.drawImage(fontImage, sx - this.digitOffsets[19] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += this.digitWidths[19] + charSpacing;
					} else if (thisChar == 228) {
						if (doDraw) {
							g.setClip(sx + x, sy, this.digitWidths[20], lineHeight);
							g.drawImage(fontImage, sx - this.digitOffsets[20] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += this.digitWidths[20] + charSpacing;
					} else if (thisChar == 246) {
						if (doDraw) {
							g.setClip(sx + x, sy, this.digitWidths[21], lineHeight);
							g.drawImage(fontImage, sx - this.digitOffsets[21] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += this.digitWidths[21] + charSpacing;
					} else if (thisChar == 252) {
						if (doDraw) {
							g.setClip(sx + x, sy, this.digitWidths[22], lineHeight);
							g.drawImage(fontImage, sx - this.digitOffsets[22] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += this.digitWidths[22] + charSpacing;
					} else if (thisChar == 223) {
						if (doDraw) {
							g.setClip(sx + x, sy, this.digitWidths[23], lineHeight);
							g.drawImage(fontImage, sx - this.digitOffsets[23] + x, sy - (lineHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
						}
						x += this.digitWidths[23] + charSpacing;
					}
				}
			}

			g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
			return numlines;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Measures the text as one line: newlines add nothing, so the widths of all lines are summed.
	 */
	public final int stringWidth(String text) {
		return text == null ? 0 : charsWidth(text.toCharArray());
	}

	/**
	 * Sums from the last char to the first, which gives the same total. Each glyph adds its width
	 * plus charSpacing, so the result includes a trailing gap: with 'A' 5 and 'b' 4 wide and
	 * charSpacing 1, "Ab" measures 11. On an exception the partial sum is returned.
	 */
	private int charsWidth(char[] chars) {
		int w = 0;
		char thisChar = 0;

		try {
			int i = chars.length;
			while (i != 0) {
				thisChar = chars[i - 1];

				int index;
				if (thisChar == 32) {
					w += spaceWidth;
				} else if (thisChar >= 33 && thisChar <= 47) {
					index = thisChar - 33;
					w += this.symbolWidths[index] + charSpacing;
				} else if (thisChar >= 48 && thisChar <= 64) {
					index = thisChar - 48;
					w += digitWidths[index] + charSpacing;
				} else if (thisChar >= 65 && thisChar <= 90) {
					index = thisChar - 65;
					w += upperWidths[index] + charSpacing;
				} else if (thisChar >= 91 && thisChar <= 96) {
					index = thisChar - 91 + 15;
					w += this.symbolWidths[index] + charSpacing;
				} else if (thisChar >= 97 && thisChar <= 122) {
					index = thisChar - 97;
					w += this.lowerWidths[index] + charSpacing;
				} else if (thisChar >= 123 && thisChar <= 126) {
					index = thisChar - 123 + 21;
					w += this.symbolWidths[index] + charSpacing;
				} else if (thisChar == 163) {
					index = thisChar - 163 + 25;
					w += this.symbolWidths[index] + charSpacing;
				} else if (thisChar == 196) {
					w += this.digitWidths[17] + charSpacing;
				} else if (thisChar == 214) {
					w += this.digitWidths[18] + charSpacing;
				} else if (thisChar == 220) {
					w += this.digitWidths[19] + charSpacing;
				} else if (thisChar == 228) {
					w += this.digitWidths[20] + charSpacing;
				} else if (thisChar == 246) {
					w += this.digitWidths[21] + charSpacing;
				} else if (thisChar == 252) {
					w += this.digitWidths[22] + charSpacing;
				} else if (thisChar == 223) {
					w += this.digitWidths[23] + charSpacing;
				}
				--i;
			}

			return w;
		} catch (Exception e) {
			return w;
		}
	}

	/**
	 * Maps a single char like charsWidth, but only for space, codes 33..126 and 163; any other
	 * char, including those charsWidth sends to digit slots 17..23, gives 0.
	 */
	private int charWidth(char thisChar) {
		int w = 0;
		if (thisChar == 32) {
			w = spaceWidth;
		} else {
			int index;
			if (thisChar >= 33 && thisChar <= 47) {
				index = thisChar - 33;
				w = this.symbolWidths[index] + charSpacing;
			} else if (thisChar >= 48 && thisChar <= 64) {
				index = thisChar - 48;
				w = digitWidths[index] + charSpacing;
			} else if (thisChar >= 65 && thisChar <= 90) {
				index = thisChar - 65;
				w = upperWidths[index] + charSpacing;
			} else if (thisChar >= 91 && thisChar <= 96) {
				index = thisChar - 91 + 15;
				w = this.symbolWidths[index] + charSpacing;
			} else if (thisChar >= 97 && thisChar <= 122) {
				index = thisChar - 97;
				w = this.lowerWidths[index] + charSpacing;
			} else if (thisChar >= 123 && thisChar <= 126) {
				index = thisChar - 123 + 21;
				w = this.symbolWidths[index] + charSpacing;
			} else if (thisChar == 163) {
				index = thisChar - 163 + 25;
				w = this.symbolWidths[index] + charSpacing;
			}
		}

		return w;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Each byte becomes one char with no charset decoding; a missing resource or a read error
	 * gives an empty string.
	 */
	private String readResource(String fname) {
		StringBuffer buffer = new StringBuffer();

		try {
			InputStream in = null;
			if ((in = this.getClass().getResourceAsStream(fname)) != null) {
				int ch;
				while ((ch = in.read()) != -1) {
					buffer.append((char) ch);
				}

				in.close();
			}
		} catch (Exception e) {
			return "";
		}

		return buffer.toString();
	}

	/**
	 * Cuts at each occurrence of delimiter, in order. Empty sections between adjacent delimiters
	 * are kept but an empty tail is not: split(",", "a,,b,") gives "a", "", "b". Empty input gives
	 * an empty Vector.
	 */
	public static Vector split(final String delimiter, String stringToSplit) {
		final Vector sections = new Vector();

		for (int n = stringToSplit.length(); n != 0; --n) { // each section takes at least one character
			int idx;
			if ((idx = stringToSplit.indexOf(delimiter)) >= 0) {
				sections.addElement(stringToSplit.substring(0, idx));
				stringToSplit = stringToSplit.substring(idx + delimiter.length(), stringToSplit.length());
			} else {
				if (stringToSplit.length() > 0)
					sections.addElement(stringToSplit);
				break;
			}
		}

		return sections;
	}

	/**
	 * Copies split's sections in order into an array, emptying the temporary Vector as it goes.
	 */
	public static String[] splitToArray(final String delimiter, final String stringToSplit) {
		final Vector sections = split(delimiter, stringToSplit);
		final String[] array = new String[sections.size()];

		int idx = 0;
		while (!sections.isEmpty()) {
			array[idx++] = (String) sections.firstElement();
			sections.removeElementAt(0);
		}

		return array;
	}

	/**
	 * Each paragraph, split at '\n', is trimmed and laid out word by word against stringWidth,
	 * then ends with '\n'. Output for non-empty text therefore ends in a newline, and a blank
	 * paragraph becomes an empty line.
	 */
	public final String wrap(final String text, final int maxwidth) {
		final StringBuffer strBuffer = new StringBuffer("");
		final Vector paragraphs = split("\n", text);

		int wordWidth = 0;

		for (int ii = 0, num = paragraphs.size(); ii < num; ++ii) {
			final Vector words = split(" ", ((String) paragraphs.elementAt(ii)).trim());
			// Pixel width of the current output line.
			int len = 0;
			String word = null;
			for (int i = 0, n = words.size(); i < n; ++i) {
				word = (String) words.elementAt(i);
				wordWidth = stringWidth(word);
				// The test always counts a spaceWidth, even for a line's first word, and is
				// strict: with maxwidth 50, spaceWidth 4 and len 30, a 15-wide word gives 49 and
				// fits, making len 49; a following 10-wide word gives 63 and starts a new line.
				if (len + spaceWidth + wordWidth < maxwidth) {
					if (len > 0) {
						strBuffer.append(' ');
						len += spaceWidth;
					}

					strBuffer.append(word);
					len += wordWidth;
				} else {
					if (len > 0) // a paragraph's first word starts its line already
						strBuffer.append('\n');
					// A word wider than maxwidth on its own is hyphenated across lines by
					// breakWord.
					if (wordWidth > maxwidth) {
						final String broken = breakWord(word, maxwidth);
						strBuffer.append(broken);
						len = stringWidth(broken.substring(broken.lastIndexOf('\n') + 1)); // the line goes on after the last piece
					} else {
						strBuffer.append(word);
						len = wordWidth;
					}
				}
			}

			strBuffer.append("\n");
		}

		return strBuffer.toString();
	}

	/**
	 * Ends every piece but the last with "-\n", so a line's chars plus its hyphen stay within
	 * maxwidth when single chars fit. With maxwidth 20, a hyphen 4 wide and chars 6 wide, the
	 * third char gives 12 + 4 + 6 = 22 > 20, so each line holds two chars.
	 */
	private String breakWord(String word, int maxwidth) {
		StringBuffer broken = new StringBuffer("");
		int length = 0;
		// '-' is code 45, so this is symbol slot 12 plus charSpacing.
		int hyphenWidth = charWidth('-');
		char[] chars = word.toCharArray();

		for (int i = 0, num = chars.length; i < num; ++i) {
			char ch = chars[i];
			int chWidth = charWidth(ch);
			// Checks the current line plus a hyphen plus this char before appending, so a break
			// always leaves room for the hyphen.
			if (length + hyphenWidth + charWidth(ch) > maxwidth) {
				broken.append('-');
				broken.append('\n');
				broken.append(ch);
				length = chWidth;
			} else {
				broken.append(ch);
				length += chWidth;
			}
		}

		return broken.toString();

	}
}
