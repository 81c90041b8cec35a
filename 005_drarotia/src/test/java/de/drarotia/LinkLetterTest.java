package de.drarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Headless;
import static harness.Headless.field;

/** Link Letter's jobs through de.drarotia.Main, then the rules they rest on. */
public class LinkLetterTest
{
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    /**
     * The record store that both the program and these tests read and write.
     */
    private static final String STORE = "linkletteren1_1";

    /** A 6x6 board around the start cursor (column 3, row 3): "tea" runs down column 3 from it. */
    private static final String[] TEA = { "zzzzzz", "zzzzzz", "zzzzzz", "zzztzz", "zzzezz", "zzzazz" };

    private Main main;

    @Before
    public void setUp() throws Exception
    {
        Headless.init();
    }

    @After
    public void tearDown() throws Exception
    {
        // Tells each screen it is hidden, as the host would, so no screen thread runs on into the
        // next test.
        if (main != null && main.gameScreen != null)
        {
            main.gameScreen.hideNotify();
            main.loadingScreen.hideNotify();
            Displayable d = current();
            if (d instanceof MenuCanvas)
                ((MenuCanvas) d).hideNotify();
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void firstLaunchGoesThroughSplashAndSoundPromptToTheMenu() throws Exception
    {
        start();
        main.splashScreen.keyPressed(LEFT_SOFT);
        MenuCanvas menu = settleOn("sound");
        menu.keyPressed(LEFT_SOFT); // Yes
        settleOn("");
        assertTrue(main.context.soundOn);
        assertFalse(main.hasSave);

        // Continue Game is skipped without a saved game: one step down is Instructions
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE);
        assertEquals("Instructions", menu.mode);
        int[] instructions = titleStrip(menu);
        menu.keyPressed(RIGHT_SOFT); // Back
        assertEquals("", menu.mode);

        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE); // Sound toggle
        assertFalse(main.context.soundOn);
        assertEquals("Sound: Off", main.context.menuItems[3]);

        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE); // More Games: the host refuses the link, back to the menu
        settleOn("");
        assertFalse(main.hasWon);

        menu.keyPressed(RIGHT_SOFT); // Activate
        settleOn("activation");
        // A painted title strip from the instructions screen is kept to compare with the
        // activation screen.
        assertFalse("the instructions screen has its own title", Arrays.equals(instructions, titleStrip(menu)));
        menu.keyPressed(RIGHT_SOFT); // Main Menu
        settleOn("");

        // a tap picks the row it lands on as painted: the top of row 2 (Instructions), the foot of row 3 (Sound)
        int pitch = main.context.largeFont.getLineHeight() + main.hud.lineGap;
        // 220 is the screen height this host gives. Rows stack around a centre 10 px below half
        // height, so the formula must follow the menu's paint.
        int top = 220 / 2 + 10 - main.context.menuItems.length * pitch / 2;
        menu.pointerPressed(88, top + 2 * pitch);
        assertEquals(2, field(menu, "selectedIndex"));
        // This is one pixel short of where row 4 begins, so it is the last line of row 3.
        menu.pointerPressed(88, top + 4 * pitch - 1);
        assertEquals(3, field(menu, "selectedIndex"));
    }

    @Test
    public void aWordFromTheDictionaryScoresAndOneNotInItDoesNot() throws Exception
    {
        // "tea" runs down both column 1 and column 3.
        WordGameCanvas game = continueGame(new String[] { "zzzzzz", "zzzzzz", "zzzzzz", "ztztzz", "zezezz", "zazazz" }, 0, "0");
        game.pointerPressed(88, 5); // above the board: the cursor stays
        game.pointerReleased(88, 5);
        // FIRE adds the tile under the cursor; FIRE again on the last added tile submits the word.
        press(game, Canvas.FIRE);
        press(game, Canvas.DOWN);
        press(game, Canvas.FIRE);
        press(game, Canvas.FIRE); // "te" is no word: its last letter is taken back
        assertEquals(0, game.score);
        assertEquals("t", field(game, "word"));
        press(game, Canvas.UP);
        press(game, Canvas.FIRE); // "t" is no word either
        assertEquals("", field(game, "word"));

        // The field is private, so it is set through reflection.
        java.lang.reflect.Field countdown = WordGameCanvas.class.getDeclaredField("bonusCountdown");
        countdown.setAccessible(true);
        countdown.setInt(game, 0); // as after ten words: this one picks a bonus word
        spellTea(game);
        // One point per letter at the default tile value of 1: three letters give 3.
        assertEquals(3, game.score);
        assertEquals("", field(game, "message"));
        assertFalse("the word's tiles are gone", row(game, 5).equals("zazazz"));
        assertFalse("a bonus word", "".equals(field(game, "bonusWord")));

        // Tapping the last tile a second time submits, as FIRE does.
        tap(game, 1, 3); // the next "tea" is looked up in the t list still
        tap(game, 1, 4);
        tap(game, 1, 5);
        tap(game, 1, 5);
        assertEquals(6, game.score);
    }

    @Test
    public void blueDoublesOrangeTriplesAndTenOrMoreIsAGreatScore() throws Exception
    {
        // A digit after a letter sets that tile's value: 2 on t and 3 on e. The word scores 3 × 2
        // × 3 = 18, which is ten or more.
        WordGameCanvas game = continueGame(new String[] { "zzzzzz", "zzzzzz", "zzzzzz", "zzzt2zz", "zzze3zz", "zzzazz" }, 0, "0");
        tap(game, 3, 3);
        tap(game, 3, 4);
        tap(game, 3, 5);
        tap(game, 3, 5);
        assertEquals(3 * 2 * 3, game.score);
        assertEquals("Great Score!", field(game, "message"));
    }

    @Test
    public void theTimerAddsRedTilesAtTheTop() throws Exception
    {
        final WordGameCanvas game = continueGame(TEA, 0, "0");
        // This shortens the ticker's sleep so rows arrive within the wait.
        main.context.frameDelay = 1; // the ticker's pause
        Headless.waitUntil("a red tile in the top row", new Headless.Condition() {
            // Tiles are serialized as "letter,value,red;", so ",1;" is a red tile.
            public boolean holds() { return game(game).split("\n")[0].indexOf(",1;") >= 0; }
        });
    }

    @Test
    public void shuffleDropsRedTilesAndOneInTheBottomRowEndsTheGameKeepingTheHighscoreAndTheSavedBoard() throws Exception
    {
        // "c!" is a red c. The score of 7 beats the saved highscore of "5".
        final WordGameCanvas game = continueGame(new String[] { "zzzzzz", "zzzzzz", "zzzzzz", "zzzzzz", "c!zzzzz", "zzzzzz" }, 7, "5");
        String saved = game(game);
        game.keyPressed(LEFT_SOFT); // Shuffle: the red tile falls into the bottom row, a new one comes at the top
        Headless.waitUntil("a new board", new Headless.Condition() {
            public boolean holds() { return game(game).split("\n")[0].indexOf(",1;") >= 0; }
        });
        // The red c has dropped into the bottom row.
        assertTrue(game(game), game(game).split("\n")[5].startsWith("c,1,1;"));

        game.keyPressed(LEFT_SOFT); // Shuffle again: game over
        // Gives the game-over switch time to take effect before Continue.
        Thread.sleep(100);
        game.keyPressed(LEFT_SOFT); // Continue
        MenuCanvas menu = settleOn("");
        // The higher score replaced the highscore.
        assertEquals("7", main.context.score);

        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE); // Continue Game: the saved board comes back, with no drop left from the ended game
        Headless.waitFor(main, WordGameCanvas.class);
        Thread.sleep(500); // longer than a drop
        assertEquals(saved, game(game));
    }

    @Test
    public void anUnactivatedGameStopsAtScore100AndAWrongCodeIsRefused() throws Exception
    {
        // 98 plus 3 for "tea" crosses 100.
        spellTea(continueGame(TEA, 98, "0"));
        MenuCanvas menu = settleOn("activation");

        menu.keyPressed(LEFT_SOFT); // Enter
        TextBox box = (TextBox) Headless.waitFor(main, TextBox.class);
        Thread.sleep(600); // input is ignored for a moment after each switch
        box.setString("nocode");
        main.commandAction(GameConfig.okCommand, box);
        settleOn("failed");
        assertFalse(main.hasWon);
    }

    @Test
    public void quitSavesTheGameAndContinueRestoresItAfterARestart() throws Exception
    {
        start(); // a fresh install
        main.splashScreen.keyPressed(LEFT_SOFT);
        MenuCanvas menu = settleOn("sound");
        menu.keyPressed(RIGHT_SOFT); // No sounds
        settleOn("");
        press(menu, Canvas.FIRE); // New Game
        WordGameCanvas game = (WordGameCanvas) Headless.waitFor(main, WordGameCanvas.class);
        game.score = 42;
        String board = game(game);
        game.keyPressed(RIGHT_SOFT); // Quit
        settleOn("");
        assertTrue(main.hasSave);
        main.context.score = "17";
        main.exitApp();

        RecordStore rs = RecordStore.openRecordStore(STORE, false);
        // One record for the settings and one for the board.
        assertEquals(2, rs.getNumRecords());
        rs.closeRecordStore();
        // These are the four strings of record 1, with the highscore set just before exit.
        assertEquals("[, 17, false, false]", Arrays.asList(Tile.loadSettings(STORE)).toString());

        main = null;
        start(); // the next launch: no sound prompt, settings back, Continue restores the board
        main.splashScreen.keyPressed(LEFT_SOFT);
        menu = settleOn("");
        assertFalse(main.context.soundOn);
        assertEquals("17", main.context.score);
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE);
        game = (WordGameCanvas) Headless.waitFor(main, WordGameCanvas.class);
        assertEquals(42, game.score);
        assertEquals(board, game(game));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void theDictionaryHoldsTheWordsOfEachLetterAsTheGameReadsThem() throws Exception
    {
        WordDictionary dict = new WordDictionary(new GameConfig());
        dict.loadDictionary("t");
        assertTrue(dict.isWord("tea"));
        assertFalse(dict.isWord("te"));
        assertFalse(dict.isWord("teaz"));
        assertFalse("another letter's word", dict.isWord("eat"));
        int bytes = 0;
        for (char c = 'a'; c <= 'z'; c++)
        {
            InputStream in = getClass().getResourceAsStream("/dict/" + c + ".txt");
            byte[] data = new byte[64 * 1024];
            int n = 0;
            // Reads until end of stream; each letter's file must fit in 64 KB.
            for (int r; (r = in.read(data, n, data.length - n)) > 0;)
                n += r;
            bytes += n;
            // The -1 limit keeps trailing empty strings, so a stray trailing comma fails the match
            // below.
            String[] words = new String(data, 0, n, "ISO-8859-1").split(",", -1);
            for (int i = 0; i < words.length; i++)
                assertTrue(c + ".txt: " + words[i], words[i].matches(c + "[a-z]{2,6}"));
        }
        assertTrue(bytes < 150 * 1024);
    }

    @Test
    public void tilesShowTheirStyleColour() throws Exception
    {
        int[] colours = { 0xEECC66, 0x99D5FF, 0xFF9000 };
        for (int style = 1; style <= 3; style++)
        {
            Image image = Image.createImage(25, 25);
            // The centre pixel (12, 12) of a 25 px tile is checked.
            new Tile("a", 1, 0, 0, 0, 0, 0, 0, style).draw(image.getGraphics(), 0, 0, false, null, 25, 25, true);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 12, 12, 1, 1);
            assertEquals("style " + style, colours[style - 1], pixel[0] & 0xFFFFFF);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void start() throws Exception
    {
        main = (Main) Headless.launch(Main.class);
        main.loadingScreen.pointerPressed(5, 5); // a tap while it loads, most likely before the hud is made: nothing
        Headless.waitUntil("the splash screen", new Headless.Condition() {
            public boolean holds() { return main.splashScreen != null && current() == main.splashScreen; }
        });
    }

    /** Saves a game as the program does (settings in record 1, the board and score in record 2), starts and continues it. */
    private WordGameCanvas continueGame(String[] rows, int score, String highscore) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An int 4, then four strings, as the program lays out record 1.
        out.writeInt(4);
        out.writeUTF("");
        out.writeUTF(highscore);
        out.writeUTF("false");
        out.writeUTF("false");
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        StringBuffer board = new StringBuffer();
        for (int r = 0; r < rows.length; r++)
        {
            String s = rows[r];
            for (int i = 0; i < s.length(); i++)
            {
                char next = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
                // Each tile is written as "letter,value,red;": the value is the digit after the
                // letter, else 1, and red is 1 when '!' follows. For example, "t2" gives "t,2,0;"
                // and "c!" gives "c,1,1;".
                board.append(s.charAt(i)).append(',').append(Character.isDigit(next) ? next : '1').append(next == '!' ? ",1;" : ",0;");
                // Skips the marker so it does not become a tile of its own.
                if (Character.isDigit(next) || next == '!')
                    i++;
            }
            board.append('\n');
        }
        // Reuses the same stream for record 2, starting from empty.
        bytes.reset();
        out.writeUTF(board.toString());
        out.writeUTF("" + score);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        start();
        main.splashScreen.keyPressed(LEFT_SOFT);
        MenuCanvas menu = settleOn("");
        assertTrue(main.hasSave);
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE); // Continue Game
        WordGameCanvas game = (WordGameCanvas) Headless.waitFor(main, WordGameCanvas.class);
        // The board must come back exactly as written.
        assertEquals(board.toString(), game(game));
        return game;
    }

    /** Waits until the loading is done and the menu shows the given mode. */
    private MenuCanvas settleOn(final String mode) throws Exception
    {
        Headless.waitUntil("menu " + mode, new Headless.Condition() {
            public boolean holds()
            {
                // A null animThread means the loading job is over.
                return main.loadingScreen.animThread == null && current() instanceof MenuCanvas
                        && ((MenuCanvas) current()).mode.equals(mode);
            }
        });
        return (MenuCanvas) current();
    }

    private Displayable current()
    {
        return Display.getDisplay(main).getCurrent();
    }

    private static void press(MenuCanvas menu, int gameAction)
    {
        menu.keyPressed(menu.getKeyCode(gameAction));
    }

    private static void press(WordGameCanvas game, int gameAction)
    {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    /** Selects t, e and a down from the start cursor and submits the word. */
    private static void spellTea(WordGameCanvas game)
    {
        press(game, Canvas.FIRE);
        press(game, Canvas.DOWN);
        press(game, Canvas.FIRE);
        press(game, Canvas.DOWN);
        press(game, Canvas.FIRE);
        press(game, Canvas.FIRE);
    }

    /** Taps a tile of the 6x6 board of the 176x220 screen (25 px cells, odd columns half a cell lower). */
    private static void tap(WordGameCanvas game, int column, int row)
    {
        // The board starts at x 13, y 39 with 25 px cells; +12 hits the centre, and odd columns
        // sit 12 px lower. For example, column 3, row 5 gives x 100, y 188.
        int x = 13 + column * 25 + 12;
        int y = 39 + row * 25 + (column % 2 == 0 ? 0 : 12) + 12;
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
    }

    private static String game(WordGameCanvas game)
    {
        return game.serializeBoard();
    }

    /** The letters of a board row. */
    private static String row(WordGameCanvas game, int r)
    {
        // Drops ",value,red;" from every tile, leaving only the letters.
        return game(game).split("\n")[r].replaceAll(",[^;]*;", "");
    }

    /** The title line of the menu screen, painted. */
    private static int[] titleStrip(MenuCanvas menu)
    {
        Image image = Image.createImage(176, 220);
        menu.paint(image.getGraphics());
        int[] strip = new int[176 * 16];
        // Takes the 16 rows starting at y 12, where the title is painted.
        image.getRGB(strip, 0, 176, 0, 12, 176, 16);
        return strip;
    }
}
