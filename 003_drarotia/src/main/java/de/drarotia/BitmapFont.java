/*
 * Renders text onto a MIDP Graphics from bitmap glyph sheets, measures it, and wraps it to a pixel
 * width. The constructor loads a four-row main sheet and a six-row foreign sheet. Each sheet has a
 * .dat file of comma-separated glyph widths, which are turned into per-glyph x offsets within each
 * row. When drawing, each char code is mapped to a row and slot, the Graphics is clipped to that
 * glyph's cell, and the whole sheet is drawn shifted so the cell lands at the pen position.
 * stringWidth, wrapText and breakWord all use charWidth, which repeats drawText's mapping, so
 * measured widths equal the advance used while drawing. '$' lines in either .dat file change the
 * shared spacing and width fields before the offsets are computed.
 */
package de.drarotia;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * Each xxxWidths array holds one glyph width in pixels per slot of one sheet row. The matching
   * xxxOffsets array holds the x where that glyph starts in the row. The upper, lower, number and
   * symbol pairs cover the four rows of the main sheet.
   */
  private int[] upperWidths;
  private int[] upperOffsets;
  private int[] lowerWidths;
  private int[] lowerOffsets;
  private int[] numberWidths;
  private int[] numberOffsets;
  private int[] symbolWidths;
  private int[] symbolOffsets;
  /**
   * These pairs cover the six rows of the foreign sheet. They stay null unless that sheet loaded,
   * which is why every read of them sits behind a foreignFontImage null check.
   */
  private int[] foreignRow1Widths;
  private int[] foreignRow1Offsets;
  private int[] foreignRow2Widths;
  private int[] foreignRow2Offsets;
  private int[] foreignRow3Widths;
  private int[] foreignRow3Offsets;
  private int[] foreignRow4Widths;
  private int[] foreignRow4Offsets;
  private int[] foreignRow5Widths;
  private int[] foreignRow5Offsets;
  private int[] foreignRow6Widths;
  private int[] foreignRow6Offsets;
  /**
   * Main sheet. From the top, its rows are uppercase, lowercase, numbers and symbols, each
   * charHeight tall with a 1-pixel gap between rows.
   */
  private Image fontImage = null;
  private int charHeight;
  /**
   * Advance for ' '. Unlike glyphs, a space gets no fontSpacing after it.
   */
  private int spaceWidth = 4;
  /**
   * On-screen gap added after every drawn or measured glyph. pngCharacterSpacing is different: it
   * is the gap between glyphs inside the image and only feeds the offset tables.
   */
  private int fontSpacing = 1;
  private int pngCharacterSpacing = 1;
  private Image foreignFontImage = null;
  /**
   * Subtracted from y for foreign glyphs only, so a positive value draws them higher than the main
   * glyphs.
   */
  private int baselineOffset = 0;
  private int foreignCharHeight = 0;
  /**
   * Gap between glyphs inside the foreign sheet. It is 0 unless a foreign_png_character_spacing
   * setting assigns it before loadForeignFont builds its offsets.
   */
  private int foreignPngCharacterSpacing = 0;
  private int foreignFontSpacing = 1;
  /**
   * Window drawText uses to skip drawing far-off glyphs. It is separate from the Graphics clip,
   * and no method here changes these values after initialisation.
   */
  private int clipTop = 0;
  private int clipRight = 1000;
  private int clipRange = 1000;
  /**
   * Gates the loading messages, the setting echo and the too-many/missing width warnings. Failure
   * messages print regardless of this flag.
   */
  private boolean verbose = true;

  /**
   * fntFont names both resource pairs without extension. fntSpacing seeds pngCharacterSpacing,
   * which a $png_character_spacing line in the main .dat can still override, because settings are
   * read before any offset is built.
   */
  public BitmapFont(String fntFont, int fntSpacing)
  {
    pngCharacterSpacing = fntSpacing;
    String png = fntFont + ".png";
    // A leading '/' makes createImage and getResourceAsStream resolve the name from the root
    // rather than relative to this class's package.
    if (!png.startsWith("/")) {
      png = "/" + png;
    }
    String dat = fntFont + ".dat";
    if (!dat.startsWith("/")) {
      dat = "/" + dat;
    }
    String foreignPng = fntFont + ".foreign.png";
    if (!foreignPng.startsWith("/")) {
      foreignPng = "/" + foreignPng;
    }
    String foreignDat = fntFont + ".foreign.dat";
    if (!foreignDat.startsWith("/")) {
      foreignDat = "/" + foreignDat;
    }
    // The main font loads first, so foreign_* settings placed in the main .dat are already in
    // effect when loadForeignFont builds its offsets. A png_character_spacing line in the foreign
    // .dat comes too late to move the main offsets, while font_spacing or space_width there still
    // affect drawing.
    loadFont(png, dat);
    loadForeignFont(foreignPng, foreignDat);
  }

  /**
   * After any blank, '#' or '$' lines, the .dat must hold four rows of comma-separated widths in
   * this order: uppercase, lowercase, numbers, symbols.
   */
  private void loadFont(String resFontPng, String resFontDat)
  {
    if (verbose) System.out.println("Loading font " + resFontPng + " ...");
    try
    {
      fontImage = Image.createImage(resFontPng);
    }
    catch (Exception e)
    {
      System.out.println("Unable to load font resource: " + resFontPng);
      // Returning here leaves the main width and offset arrays null and charHeight at 0.
      return;
    }
    // Four glyph rows plus three 1-pixel separators make up the image height, so a height of 51
    // gives (51 - 3) >> 2 = 12.
    charHeight =(fontImage.getHeight() - 3) >> 2;

    // A missing .dat yields an empty string, for which split returns no lines, so the first
    // elementAt throws ArrayIndexOutOfBoundsException. The same happens when fewer than four width
    // rows follow the skipped lines.
    String dataText = readText(resFontDat);

    Vector lines = split("\n", dataText);
    int line = 0;

    // skip empty lines and comments, apply "$" settings
    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      // Settings are applied as they are met, and offsets are only computed after all four rows
      // are read. So a setting between two rows still affects the offsets of every row.
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector upperChars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector lowerChars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector numberChars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    // No increment here, so lines after the symbols row, '$' lines included, are never read.
    Vector symbolChars = split(",", (String)lines.elementAt(line));

    // These sizes fix drawText's mapping: 26 letters per case, 17 number slots for codes 48 to 64,
    // and 26 symbol slots for the 15 + 6 + 4 ASCII symbol codes plus code 163.
    upperWidths = new int[26];
    upperOffsets = new int[26];
    lowerWidths = new int[26];
    lowerOffsets = new int[26];
    numberWidths = new int[17];
    numberOffsets = new int[17];
    symbolWidths = new int[26];
    symbolOffsets = new int[26];

    // Slots missing from the .dat stay 0 wide at offset 0. Such chars draw nothing and advance
    // only by fontSpacing.
    for (int i = 0; i < upperWidths.length; i++)
    {
      upperWidths[i] = (upperOffsets[i] = 0);
    }
    for (int i = 0; i < lowerWidths.length; i++)
    {
      lowerWidths[i] = (lowerOffsets[i] = 0);
    }
    for (int i = 0; i < numberWidths.length; i++)
    {
      numberWidths[i] = (numberOffsets[i] = 0);
    }
    for (int i = 0; i < symbolWidths.length; i++)
    {
      symbolWidths[i] = (symbolOffsets[i] = 0);
    }

    Enumeration charEnum = upperChars.elements();

    // Offsets accumulate width plus pngCharacterSpacing: widths 5, 4, 6 with spacing 1 give
    // offsets 0, 6, 11.
    int pos = 0; int offset = 0;
    while (charEnum.hasMoreElements())
    {
      // Extra entries end the loop whether or not verbose is set; only the message depends on it.
      if (pos >= upperWidths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for uppercase characters"); break;
      }
      // trim tolerates spaces and a trailing '\r' around each number. A non-numeric entry throws
      // NumberFormatException out of the constructor.
      upperWidths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      upperOffsets[pos] = offset;
      offset += upperWidths[pos] + pngCharacterSpacing;
      pos++;
    }

    if ((pos < upperWidths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (upperWidths.length - pos) + " character definitions for uppercase characters");
    }

    // The lowercase, number and symbol rows repeat the same accumulation. Each restarts offset at
    // 0 because offsets are measured from the image's left edge within each row.
    charEnum = lowerChars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= lowerWidths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for lowercase characters"); break;
      }
      lowerWidths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      lowerOffsets[pos] = offset;
      offset += lowerWidths[pos] + pngCharacterSpacing;
      pos++;
    }

    if ((pos < lowerWidths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (lowerWidths.length - pos) + " character definitions for lowercase characters");
    }

    charEnum = numberChars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= numberWidths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for number characters"); break;
      }
      numberWidths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      numberOffsets[pos] = offset;
      offset += numberWidths[pos] + pngCharacterSpacing;
      pos++;
    }

    if ((pos < numberWidths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (numberWidths.length - pos) + " character definitions for number characters");
    }

    charEnum = symbolChars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= symbolWidths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for symbol characters"); break;
      }
      symbolWidths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      symbolOffsets[pos] = offset;
      offset += symbolWidths[pos] + pngCharacterSpacing;
      pos++;
    }

    if ((pos < symbolWidths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (symbolWidths.length - pos) + " character definitions for symbol characters");
    }

  }

  /**
   * Follows the loadFont scheme for the foreign sheet, but expects six width rows in its .dat.
   * Because it runs after loadFont, its '$' lines can still change any setting field.
   */
  private void loadForeignFont(String resFontPng, String resFontDat)
  {
    if (verbose) System.out.println("Loading foreign font " + resFontPng + " ...");
    try
    {
      foreignFontImage = Image.createImage(resFontPng);
    }
    catch (Exception e)
    {
      // Returning leaves foreignFontImage null. drawText and charWidth test it before touching any
      // foreign array, so text then renders with the main sheet alone.
      System.out.println("Unable to load foreign font resource: " + resFontPng);
      return;
    }
    // Six rows with five 1-pixel gaps, so a height of 71 gives (71 - 5) / 6 = 11.
    foreignCharHeight = (foreignFontImage.getHeight() - 5) / 6;

    String dataText = readText(resFontDat);

    Vector lines = split("\n", dataText);
    int line = 0;

    // skip empty lines and comments, apply "$" settings
    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector row1Chars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector row2Chars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector row3Chars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector row4Chars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector row5Chars = split(",", (String)lines.elementAt(line++));

    while ((((String)lines.elementAt(line)).length() == 0) || (((String)lines.elementAt(line)).startsWith("#"))
        || (((String)lines.elementAt(line)).startsWith("$")))
    {
      if (((String)lines.elementAt(line)).startsWith("$"))
        parseSetting((String)lines.elementAt(line));
      line++;
    }
    Vector row6Chars = split(",", (String)lines.elementAt(line));

    // Rows 1 to 5 hold 13 glyphs each, for codes 191 to 255 in order. Row 6 holds 9 glyphs, each
    // mapped to specific codes in drawText.
    foreignRow1Widths = new int[13];
    foreignRow1Offsets = new int[13];
    foreignRow2Widths = new int[13];
    foreignRow2Offsets = new int[13];
    foreignRow3Widths = new int[13];
    foreignRow3Offsets = new int[13];
    foreignRow4Widths = new int[13];
    foreignRow4Offsets = new int[13];
    foreignRow5Widths = new int[13];
    foreignRow5Offsets = new int[13];
    foreignRow6Widths = new int[9];
    foreignRow6Offsets = new int[9];

    for (int i = 0; i < foreignRow1Widths.length; i++)
    {
      foreignRow1Widths[i] = (foreignRow1Offsets[i] = 0);
    }
    for (int i = 0; i < foreignRow2Widths.length; i++)
    {
      foreignRow2Widths[i] = (foreignRow2Offsets[i] = 0);
    }
    for (int i = 0; i < foreignRow3Widths.length; i++)
    {
      foreignRow3Widths[i] = (foreignRow3Offsets[i] = 0);
    }
    for (int i = 0; i < foreignRow4Widths.length; i++)
    {
      foreignRow4Widths[i] = (foreignRow4Offsets[i] = 0);
    }
    for (int i = 0; i < foreignRow5Widths.length; i++)
    {
      foreignRow5Widths[i] = (foreignRow5Offsets[i] = 0);
    }
    for (int i = 0; i < foreignRow6Widths.length; i++)
    {
      foreignRow6Widths[i] = (foreignRow6Offsets[i] = 0);
    }

    Enumeration charEnum = row1Chars.elements();

    // These offsets use foreignPngCharacterSpacing, not pngCharacterSpacing, so the two sheets can
    // be packed with different gaps.
    int pos = 0; int offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= foreignRow1Widths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for row 1 foreign chars"); break;
      }
      foreignRow1Widths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      foreignRow1Offsets[pos] = offset;
      offset += foreignRow1Widths[pos] + foreignPngCharacterSpacing;
      pos++;
    }

    if ((pos < foreignRow1Widths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (foreignRow1Widths.length - pos) + " character definitions for row 1 foreign characters");
    }

    charEnum = row2Chars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= foreignRow2Widths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for row 2 foreign chars"); break;
      }
      foreignRow2Widths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      foreignRow2Offsets[pos] = offset;
      offset += foreignRow2Widths[pos] + foreignPngCharacterSpacing;
      pos++;
    }

    if ((pos < foreignRow2Widths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (foreignRow2Widths.length - pos) + " character definitions for row 2 foreign characters");
    }

    charEnum = row3Chars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= foreignRow3Widths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for row 3 foreign chars"); break;
      }
      foreignRow3Widths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      foreignRow3Offsets[pos] = offset;
      offset += foreignRow3Widths[pos] + foreignPngCharacterSpacing;
      pos++;
    }

    if ((pos < foreignRow3Widths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (foreignRow3Widths.length - pos) + " character definitions for row 3 foreign characters");
    }

    charEnum = row4Chars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= foreignRow4Widths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for row 4 foreign chars"); break;
      }
      foreignRow4Widths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      foreignRow4Offsets[pos] = offset;
      offset += foreignRow4Widths[pos] + foreignPngCharacterSpacing;
      pos++;
    }

    if ((pos < foreignRow4Widths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (foreignRow4Widths.length - pos) + " character definitions for row 4 foreign characters");
    }

    charEnum = row5Chars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= foreignRow5Widths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for row 5 foreign chars"); break;
      }
      foreignRow5Widths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      foreignRow5Offsets[pos] = offset;
      offset += foreignRow5Widths[pos] + foreignPngCharacterSpacing;
      pos++;
    }

    if ((pos < foreignRow5Widths.length) && (verbose)) {
      System.out.println("Warning: Missing " + (foreignRow5Widths.length - pos) + " character definitions for row 5 foreign characters");
    }

    charEnum = row6Chars.elements();

    pos = 0; offset = 0;
    while (charEnum.hasMoreElements())
    {
      if (pos >= foreignRow6Widths.length)
      {
        if (!verbose)
          break;
        System.out.println("Warning: Too many character widths defined for row 6 foreign chars"); break;
      }
      foreignRow6Widths[pos] = Integer.parseInt(((String)charEnum.nextElement()).trim());
      foreignRow6Offsets[pos] = offset;
      offset += foreignRow6Widths[pos] + foreignPngCharacterSpacing;
      pos++;
    }

    if ((pos < foreignRow6Widths.length) && (verbose))
      System.out.println("Warning: Missing " + (foreignRow6Widths.length - pos) + " character definitions for row 6 foreign characters");
  }

  /**
   * Takes a '$key=value' line. Key and value are trimmed and lowercased, so '$ Font_Spacing = 2'
   * sets fontSpacing to 2. Unknown keys are ignored without a message, and a value that is not an
   * integer leaves the field unchanged.
   */
  private void parseSetting(String settingString)
  {
    String settingKey = null;
    String settingValue = null;

    if (verbose) System.out.println("Parsing setting " + settingString);

    if (settingString.startsWith("$"))
    {
      settingString = settingString.substring(1);

      // Only the first '=' splits the line, so everything after it forms the value.
      int equalsAt = settingString.indexOf("=");
      if (equalsAt >= 0)
      {
        settingKey = settingString.substring(0, equalsAt).toLowerCase().trim();
        settingValue = settingString.substring(equalsAt + 1).toLowerCase().trim();

        // "baseline" and "colour" are only validated, their values are not used
        if (settingKey.equals("baseline"))
          try {
            Integer.parseInt(settingValue); } catch (NumberFormatException e) { System.out.println("Warning: Illegal integer setting value $" + settingString);
          }
        else if (settingKey.equals("colour"))
          try {
            Integer.parseInt(settingValue); } catch (NumberFormatException e) { System.out.println("Warning: Illegal integer setting value $" + settingString); }
        else if (settingKey.equals("png_character_spacing")) {
          try {
            pngCharacterSpacing = Integer.parseInt(settingValue);
          } catch (NumberFormatException e) {
            System.out.println("Warning: Illegal integer setting value $" + settingString);
          }
        }
        else if (settingKey.equals("font_spacing")) {
          try {
            fontSpacing = Integer.parseInt(settingValue);
          } catch (NumberFormatException e) {
            System.out.println("Warning: Illegal integer setting value $" + settingString);
          }
        }
        else if (settingKey.equals("foreign_font_spacing")) {
          try {
            foreignFontSpacing = Integer.parseInt(settingValue);
          } catch (NumberFormatException e) {
            System.out.println("Warning: Illegal integer setting value $" + settingString);
          }
        }
        else if (settingKey.equals("foreign_png_character_spacing")) {
          try {
            foreignPngCharacterSpacing = Integer.parseInt(settingValue);
          } catch (NumberFormatException e) {
            System.out.println("Warning: Illegal integer setting value $" + settingString);
          }
        }
        else if (settingKey.equals("baseline_offset")) {
          try {
            baselineOffset = Integer.parseInt(settingValue);
          } catch (NumberFormatException e) {
            System.out.println("Warning: Illegal integer setting value $" + settingString);
          }
        }
        else if (settingKey.equals("space_width"))
          try { spaceWidth = Integer.parseInt(settingValue); } catch (NumberFormatException e) { System.out.println("Warning: Illegal integer setting value $" + settingString); }
      }
      else {
        System.out.println("Warning: Invalid setting $" + settingString);
      }
    }
  }

  /**
   * Draws one unwrapped run with no highlight, with x, y as the top-left of the first glyph cell.
   * Returns 1 plus the number of '\n' chars, each of which moves y down by charHeight.
   */
  public final int drawString(Graphics g, String string, int x, int y)
  {
    return drawText(g, string, x, y, -1, 0);
  }

  /**
   * A highLightColor below 0 turns off the background box, and a boxWidth of 0 or less turns off
   * wrapping. The caller's clip is saved first because each drawn glyph replaces it with its own
   * cell.
   */
  private int drawText(Graphics g, String string, int x, int y, int highLightColor, int boxWidth)
  {
    int prevClipX = g.getClipX();
    int prevClipY = g.getClipY();
    int prevClipW = g.getClipWidth();
    int prevClipH = g.getClipHeight();

    int lines = 1;
    int xOffset = 0;
    char[] strChar;
    if (boxWidth > 0)
    {
      // Wrapped text ends every paragraph with '\n', so the returned line count includes one more
      // for that final break.
      string = wrapText(string, boxWidth);
      strChar = string.toCharArray();
    }
    else {
      strChar = string.toCharArray();
    }if (highLightColor >= 0)
    {
      // The box width is the sum of all char widths in one charHeight strip. '\n' adds 0, so
      // multi-line text gets a box as wide as all its lines laid end to end.
      int lineW = measureChars(strChar);
      g.setColor(highLightColor);
      g.fillRect(x, y, lineW, charHeight);
    }

    int visible = 0;

    for (int i = 0; i < strChar.length; i++)
    {
      // val is the char's UTF-16 code. ASCII ranges are tested first, and only codes outside them
      // fall through to the foreign sheet.
      int val = strChar[i];

      // glyphs outside the visible area only advance the position
      if ((x + xOffset > clipRight) || (x + xOffset < -15) || (y < clipTop - charHeight) || (y > clipTop + clipRange))
      {
        // The test uses the pen position before this glyph: a glyph starting at x = -15 still
        // draws, while one at -16 only advances.
        visible = 0;
      }
      else {
        visible = 1;
      }

      // A newline moves down one main row height and returns the pen to x. The foreign row height
      // plays no part in this step.
      if (strChar[i] == '\n')
      {
        y += charHeight;
        xOffset = 0;
        lines++;
      }
      else if (val == 32)
      {
        // A space advances without fontSpacing, matching charWidth.
        xOffset += spaceWidth;
      }
      else if ((val >= 33) && (val <= 47))
      {
        // Codes 33 to 47 ('!' to '/') map to symbol slots 0 to 14.
        val -= 33;
        if (visible != 0)
        {
          // Clipping to the glyph cell puts just this glyph at the pen, because the whole sheet is
          // drawn shifted left by the glyph's offset and up by its row start. The symbol row is
          // the fourth, 3 * charHeight + 3 pixels down.
          g.setClip(x + xOffset, y, symbolWidths[val], charHeight);
          g.drawImage(fontImage, x - symbolOffsets[val] + xOffset, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
        }

        xOffset += symbolWidths[val] + fontSpacing;
      }
      else if ((val >= 48) && (val <= 64))
      {
        // Codes 48 to 64 ('0' to '@') map to number slots 0 to 16 in the third row, 2 * charHeight
        // + 2 pixels down.
        val -= 48;
        if (visible != 0)
        {
          g.setClip(x + xOffset, y, numberWidths[val], charHeight);
          g.drawImage(fontImage, x - numberOffsets[val] + xOffset, y - (charHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
        }

        xOffset += numberWidths[val] + fontSpacing;
      }
      else if ((val >= 65) && (val <= 90))
      {
        // 'A' to 'Z' use the top row, so the sheet is drawn at y with no vertical shift. With
        // upperOffsets[2] = 11, 'C' draws the sheet at x + xOffset - 11.
        val -= 65;
        if (visible != 0)
        {
          g.setClip(x + xOffset, y, upperWidths[val], charHeight);
          g.drawImage(fontImage, x - upperOffsets[val] + xOffset, y, Graphics.TOP | Graphics.LEFT);
        }

        xOffset += upperWidths[val] + fontSpacing;
      }
      else if ((val >= 91) && (val <= 96))
      {
        // '[' to '`' continue the symbol row at slots 15 to 20, so '[' (91) becomes 15.
        val = val - 91 + 15;
        if (visible != 0)
        {
          g.setClip(x + xOffset, y, symbolWidths[val], charHeight);
          g.drawImage(fontImage, x - symbolOffsets[val] + xOffset, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
        }

        xOffset += symbolWidths[val] + fontSpacing;
      }
      else if ((val >= 97) && (val <= 122))
      {
        // Lowercase is the second row, charHeight + 1 pixels down.
        val -= 97;
        if (visible != 0)
        {
          g.setClip(x + xOffset, y, lowerWidths[val], charHeight);
          g.drawImage(fontImage, x - lowerOffsets[val] + xOffset, y - charHeight - 1, Graphics.TOP | Graphics.LEFT);
        }

        xOffset += lowerWidths[val] + fontSpacing;
      }
      else if ((val >= 123) && (val <= 126))
      {
        // '{' to '~' take symbol slots 21 to 24.
        val = val - 123 + 21;
        if (visible != 0)
        {
          g.setClip(x + xOffset, y, symbolWidths[val], charHeight);
          g.drawImage(fontImage, x - symbolOffsets[val] + xOffset, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
        }

        xOffset += symbolWidths[val] + fontSpacing;
      }
      else if (val == 163)
      {
        // Code 163 takes the last symbol slot, 25.
        val = val - 163 + 25;
        if (visible != 0)
        {
          g.setClip(x + xOffset, y, symbolWidths[val], charHeight);
          g.drawImage(fontImage, x - symbolOffsets[val] + xOffset, y - (charHeight << 1) - charHeight - 3, Graphics.TOP | Graphics.LEFT);
        }

        xOffset += symbolWidths[val] + fontSpacing;
      }
      else if (foreignFontImage != null)
      {
        // Row 6 of the foreign sheet holds nine glyphs picked by specific codes, and some slots
        // accept two code values. Each sits 5 * foreignCharHeight + 5 pixels down, with the cell
        // raised by baselineOffset.
        if ((val == 159) || (val == 376))
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[0], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[0] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[0] + foreignFontSpacing;
        }
        else if ((val == 138) || (val == 352))
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[1], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[1] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[1] + foreignFontSpacing;
        }
        else if ((val == 154) || (val == 353))
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[2], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[2] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[2] + foreignFontSpacing;
        }
        else if ((val == 142) || (val == 381))
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[3], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[3] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[3] + foreignFontSpacing;
        }
        else if ((val == 158) || (val == 382))
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[4], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[4] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[4] + foreignFontSpacing;
        }
        else if (val == 161)
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[5], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[5] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[5] + foreignFontSpacing;
        }
        else if (val == 163)
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[6], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[6] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[6] + foreignFontSpacing;
        }
        else if ((val == 128) || (val == 8364))
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[7], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[7] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[7] + foreignFontSpacing;
        }
        else if (val == 165)
        {
          if (visible != 0)
          {
            g.setClip(x + xOffset, y - baselineOffset, foreignRow6Widths[8], foreignCharHeight);
            g.drawImage(foreignFontImage, x - foreignRow6Offsets[8] + xOffset, y - baselineOffset - 5 * foreignCharHeight - 5, Graphics.TOP | Graphics.LEFT);
          }

          xOffset += foreignRow6Widths[8] + foreignFontSpacing;
        }
        else if (val >= 191)
        {
          // Codes from 191 up map to 65 consecutive slots, 13 per row. 200 becomes 9, slot 9 of
          // row 1; 210 becomes 19, slot 6 of row 2. A code above 255 not listed above matches no
          // row, so it draws nothing and does not advance.
          val -= 191;

          if (val < 13)
          {
            if (visible != 0)
            {
              g.setClip(x + xOffset, y - baselineOffset, foreignRow1Widths[val], foreignCharHeight);
              g.drawImage(foreignFontImage, x - foreignRow1Offsets[val] + xOffset, y - baselineOffset, Graphics.TOP | Graphics.LEFT);
            }

            xOffset += foreignRow1Widths[val] + foreignFontSpacing;
          }
          else if ((val >= 13) && (val < 26))
          {
            val -= 13;

            if (visible != 0)
            {
              g.setClip(x + xOffset, y - baselineOffset, foreignRow2Widths[val], foreignCharHeight);
              // Row k of the foreign sheet starts (k - 1) * (foreignCharHeight + 1) pixels down,
              // hence the growing subtraction in rows 2 to 5.
              g.drawImage(foreignFontImage, x - foreignRow2Offsets[val] + xOffset, y - baselineOffset - foreignCharHeight * 1 - 1, Graphics.TOP | Graphics.LEFT);
            }

            xOffset += foreignRow2Widths[val] + foreignFontSpacing;
          }
          else if ((val >= 26) && (val < 39))
          {
            val -= 26;

            if (visible != 0)
            {
              g.setClip(x + xOffset, y - baselineOffset, foreignRow3Widths[val], foreignCharHeight);
              g.drawImage(foreignFontImage, x - foreignRow3Offsets[val] + xOffset, y - baselineOffset - foreignCharHeight * 2 - 2, Graphics.TOP | Graphics.LEFT);
            }

            xOffset += foreignRow3Widths[val] + foreignFontSpacing;
          }
          else if ((val >= 39) && (val < 52))
          {
            val -= 39;

            if (visible != 0)
            {
              g.setClip(x + xOffset, y - baselineOffset, foreignRow4Widths[val], foreignCharHeight);
              g.drawImage(foreignFontImage, x - foreignRow4Offsets[val] + xOffset, y - baselineOffset - foreignCharHeight * 3 - 3, Graphics.TOP | Graphics.LEFT);
            }

            xOffset += foreignRow4Widths[val] + foreignFontSpacing;
          }
          else if ((val >= 52) && (val < 65))
          {
            val -= 52;

            if (visible != 0)
            {
              g.setClip(x + xOffset, y - baselineOffset, foreignRow5Widths[val], foreignCharHeight);
              g.drawImage(foreignFontImage, x - foreignRow5Offsets[val] + xOffset, y - baselineOffset - foreignCharHeight * 4 - 4, Graphics.TOP | Graphics.LEFT);
            }

            xOffset += foreignRow5Widths[val] + foreignFontSpacing;
          }
        }
      }
      else
      {
        // Reached only when the foreign sheet did not load. With it loaded, codes matching no
        // branch, such as control codes other than '\n', are skipped silently and do not advance.
        System.out.println("Warning: No symbol for " + strChar[i] + " (" + val + ")");
      }
    }

    // Restoring the saved clip undoes the per-glyph setClip calls. The caller's Graphics is left
    // as it was, apart from the colour set for a highlight.
    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

    return lines;
  }

  /**
   * Returns the pen advance drawString makes for single-line text: each glyph width plus
   * fontSpacing, plus spaceWidth per space. Chars without a glyph count 0.
   */
  public final int stringWidth(String string)
  {
    return measureChars(string.toCharArray());
  }

  private int measureChars(char[] chars)
  {
    int width = 0;

    for (int i = 0; i < chars.length; i++)
    {
      width += charWidth(chars[i]);
    }

    return width;
  }

  /**
   * Repeats drawText's code-to-slot mapping and returns the amount drawText adds to xOffset for
   * the same char, so the two must change together. With upperWidths[0] = 7 and fontSpacing 1, 'A'
   * gives 8.
   */
  private int charWidth(char c)
  {
    int span = 0;
    int cInt = c;

    if (c == ' ')
    {
      span = spaceWidth;
    }
    else if ((cInt >= 33) && (cInt <= 47))
    {
      cInt -= 33;
      span = symbolWidths[cInt] + fontSpacing;
    }
    else if ((cInt >= 48) && (cInt <= 64))
    {
      cInt -= 48;
      span = numberWidths[cInt] + fontSpacing;
    }
    else if ((cInt >= 65) && (cInt <= 90))
    {
      cInt -= 65;
      span = upperWidths[cInt] + fontSpacing;
    }
    else if ((cInt >= 91) && (cInt <= 96))
    {
      cInt = cInt - 91 + 15;
      span = symbolWidths[cInt] + fontSpacing;
    }
    else if ((cInt >= 97) && (cInt <= 122))
    {
      cInt -= 97;
      span = lowerWidths[cInt] + fontSpacing;
    }
    else if ((cInt >= 123) && (cInt <= 126))
    {
      cInt = cInt - 123 + 21;
      span = symbolWidths[cInt] + fontSpacing;
    }
    else if (cInt == 163)
    {
      cInt = cInt - 163 + 25;
      span = symbolWidths[cInt] + fontSpacing;
    }
    else if (foreignFontImage != null)
    {
      if ((cInt == 159) || (cInt == 376))
        span = foreignRow6Widths[0] + foreignFontSpacing;
      else if ((cInt == 138) || (cInt == 352))
        span = foreignRow6Widths[1] + foreignFontSpacing;
      else if ((cInt == 154) || (cInt == 353))
        span = foreignRow6Widths[2] + foreignFontSpacing;
      else if ((cInt == 142) || (cInt == 381))
        span = foreignRow6Widths[3] + foreignFontSpacing;
      else if ((cInt == 158) || (cInt == 382))
        span = foreignRow6Widths[4] + foreignFontSpacing;
      else if (cInt == 161)
        span = foreignRow6Widths[5] + foreignFontSpacing;
      else if (cInt == 163)
        span = foreignRow6Widths[6] + foreignFontSpacing;
      else if ((cInt == 128) || (cInt == 8364))
        span = foreignRow6Widths[7] + foreignFontSpacing;
      else if (cInt == 165)
        span = foreignRow6Widths[8] + foreignFontSpacing;
      else if (cInt >= 191)
      {
        // Uses the same 13-per-row split as drawText, so 243 gives 52, slot 0 of row 5.
        cInt -= 191;

        if (cInt < 13)
        {
          span = foreignRow1Widths[cInt] + foreignFontSpacing;
        }
        else if ((cInt >= 13) && (cInt < 26))
        {
          cInt -= 13;
          span = foreignRow2Widths[cInt] + foreignFontSpacing;
        }
        else if ((cInt >= 26) && (cInt < 39))
        {
          cInt -= 26;
          span = foreignRow3Widths[cInt] + foreignFontSpacing;
        }
        else if ((cInt >= 39) && (cInt < 52))
        {
          cInt -= 39;
          span = foreignRow4Widths[cInt] + foreignFontSpacing;
        }
        else if ((cInt >= 52) && (cInt < 65))
        {
          cInt -= 52;
          span = foreignRow5Widths[cInt] + foreignFontSpacing;
        }
      }
    }
    return span;
  }

  /**
   * Height of the main glyph rows, which is also drawText's line step for '\n'. It is 0 if the
   * main sheet did not load.
   */
  public final int getCharHeight()
  {
    return charHeight;
  }

  /**
   * Reads the resource byte by byte into chars, so each byte becomes one char code from 0 to 255
   * and multi-byte encodings are not decoded. A missing resource yields "" with no message; a read
   * error prints a message and also yields "".
   */
  private String readText(String resName)
  {
    StringBuffer text = new StringBuffer();
    try
    {
      InputStream in = null;

      if ((in = getClass().getResourceAsStream(resName)) != null)
      {
        int ch;
        while ((ch = in.read()) != -1)
        {
          text.append((char)ch);
        }

        in.close();
      }
    }
    catch (Exception e)
    {
      System.out.println("Unable to load text resource: " + resName);
      return "";
    }

    return text.toString();
  }

  /**
   * Splits on every occurrence of match. Empty pieces between adjacent separators are kept, but an
   * empty remainder is dropped, so split(",", "5,4,") gives "5" and "4". The trimmed length of the
   * input caps how many separators are consumed, and empty or all-whitespace input gives an empty
   * Vector.
   */
  private static Vector split(String match, String instring)
  {
    Vector results = new Vector();

    int count = instring.trim().length();
    int pos = 0;
    while (count != 0)
    {
      if ((pos = instring.indexOf(match)) >= 0)
      {
        results.addElement(instring.substring(0, pos));

        instring = instring.substring(pos + match.length(), instring.length());

        count--;
      } else {
        if (instring.length() <= 0) 
          break;
        results.addElement(instring);

        break;
      }

    }

    return results;
  }

  /**
   * Copies split's pieces into an array in their original order, removing each from the front of
   * the Vector as it goes.
   */
  public static String[] splitToArray(String match, String instring)
  {
    Vector splitVect = split(match, instring);

    String[] strArray = new String[splitVect.size()];

    int pos = 0;
    while (!splitVect.isEmpty())
    {
      strArray[(pos++)] = (String)splitVect.firstElement();

      splitVect.removeElementAt(0);
    }

    return strArray;
  }

  /**
   * Greedy wrap. Each '\n'-separated paragraph is trimmed and split on single spaces, and words
   * are packed while they fit. Every paragraph, the last included, ends with '\n'. Words wider
   * than width are hyphenated by breakWord.
   */
  public final String wrapText(String instring, int width)
  {
    StringBuffer outstring = new StringBuffer("");

    // split drops an empty final piece, so a trailing newline in instring adds no extra paragraph.
    Vector paras = split("\n", instring);
    int paracount = paras.size();
    int linewidth = 0;
    Object word = null;
    Vector words = null;

    for (int p = 0; p < paracount; p++)
    {
      // Double spaces produce an empty word of width 0, which still adds a space to the line.
      words = split(" ", ((String)paras.elementAt(p)).trim());
      linewidth = 0;

      int wordcount = words.size();

      for (int w = 0; w < wordcount; w++)
      {
        word = words.elementAt(w);
        int wordwidth = stringWidth((String)word);

        // A word stays on the line only if linewidth + spaceWidth + wordwidth < width. With width
        // 50, spaceWidth 4 and words of 20, 20 and 10, the first two fit (24, then 44), then 44 +
        // 4 + 10 = 58 starts a new line at 10. The space is counted even when linewidth is 0, so
        // here a paragraph's first word of 46 or wider is also preceded by '\n'.
        if (linewidth + spaceWidth + wordwidth >= width)
        {
          outstring.append('\n');

          // Only words wider than width are hyphenated. A word that fits alone just moves to the
          // new line.
          if (wordwidth > width)
          {
            // breakWord starts from an empty line, matching the '\n' just appended.
            String broken = breakWord((String)word, width);
            outstring.append(broken);
            // the line goes on after the word's last piece
            linewidth = stringWidth(broken.substring(broken.lastIndexOf('\n') + 1));
          }
          else
          {
            outstring.append((String)words.elementAt(w));
            linewidth = wordwidth;
          }

        }
        else
        {
          if (linewidth > 0)
          {
            outstring.append(' ');
            linewidth += spaceWidth;
          }
          outstring.append((String)words.elementAt(w));
          linewidth += wordwidth;
        }
      }

      outstring.append("\n");
    }

    return outstring.toString();
  }

  /**
   * Copies the word, inserting '-' and '\n' before any char that, with a dash after it, would push
   * the line past width. With each char 5 wide, a dash 4 wide and width 20, three chars fit and
   * the fourth stops (15 + 4 + 5 = 24 > 20), so a 7-char word becomes lines of three, three and
   * one chars. Only the last piece has no dash.
   */
  private String breakWord(String instring, int width)
  {
    int dashWidth = charWidth('-');
    StringBuffer buffer = new StringBuffer("");
    int linewidth = 0;
    int len = instring.length(); char outchar;
    for (int c = 0; c < len; c++)
    {
      outchar = instring.charAt(c);
      int charwidth = charWidth(outchar);

      if (linewidth + dashWidth + charWidth(outchar) > width)
      {
        buffer.append('-');
        buffer.append('\n');
        buffer.append(outchar);

        // The carried-over char opens the new line, so its width becomes the new line width.
        linewidth = charwidth;
      }
      else
      {
        buffer.append(outchar);
        linewidth += charwidth;
      }

    }

    return buffer.toString();
  }
}
