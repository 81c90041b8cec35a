/*
 * Draws the main menu, a sound prompt and scrollable text screens on one full-screen canvas,
 * choosing which by the mode string. showNotify starts a thread whose run loop, every 50 ms,
 * advances the bobbing animation frame and applies scrollDir to scrollPos before repainting. Key
 * and pointer handlers only change selectedItem, mode or scrollDir, or hand control to Main
 * through loading stages. layoutScreen sets the line counts the scroll clamp relies on and loads
 * the optional panel image. Screen size, fonts, menu labels, score and the sound flag are shared
 * through the GameConfig instance.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable
{

    private Main mainApp;
    private GameConfig res;

    /**
     * One 12-step cycle of pixel offsets between -3 and 3. The selected menu item sways by the
     * full value and the logo by half of it.
     */
    private int[] bobOffsets =
    { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
    /**
     * Index into bobOffsets. Only run advances it, wrapping modulo the array length.
     */
    private int frameIndex = 0;
    /**
     * Scroll step of -1, 0 or 1 that run adds to scrollPos each tick. Key release, pointer release
     * in text modes, or hitting either clamp bound resets it to 0.
     */
    private int scrollDir = 0;
    /**
     * Index of the first wrapped text line drawn by the text screens.
     */
    private int scrollPos = 0;
    /**
     * Number of text lines that fit the text area. Recomputed in layoutScreen and used by run as
     * the clamp window.
     */
    private int visibleLines = 10;
    private int totalLines = 10;
    /**
     * Index into res.menuItems. Fire on 0 to 4 triggers fixed actions in keyPressed, and any
     * higher index opens a text screen.
     */
    private int selectedItem = 0;
    /**
     * "" is the menu. "sound", "activation", "failed", "result" and "mresult" are special screens.
     * Any other value, such as a menu label set in keyPressed, shows the long info text with a
     * Back soft key.
     */
    public String mode = "";

    /**
     * May be null. Every draw path and pointer hit test falls back to full-screen geometry in that
     * case.
     */
    public Image panelImage = null;
    /**
     * run keeps looping only while this field refers to the running thread, so setting it to null
     * ends the loop.
     */
    private Thread renderThread = null;

    public MenuCanvas(Main midlet, GameConfig config)
    {
        setFullScreenMode(true);

        mainApp = midlet;
        res = config;
    }

    /**
     * Computes visibleLines and totalLines and resets scrolling. Example: screenHeight 320, gap
     * 10, meshOffset 30, line height 12, step 4 gives (320 - 50) / 16 = 16 visible lines. The wrap
     * widths here must match those in drawInfoText, or the clamp in run and the drawn lines will
     * disagree.
     */
    public void layoutScreen()
    {
        int marg = mainApp.layout.gap;
        int sep = mainApp.layout.step;
        int bord = mainApp.layout.meshOffset;
        int txtw = mainApp.layout.textWidth;

        // Calculate the height of the visible area
        // application height minus margin*2 (for top and bottom) minus command
        // bar height
        visibleLines = (res.screenHeight - (marg * 2 + bord)) / (res.smallFont.getLineHeight() + sep);

        // Split the text into lines (if the app is always the same this has to
        // be done only once)
        totalLines = BitmapFont.splitToArray(
                "\n",
                res.smallFont
                        .wrap("Have you ever played a multi-player game alone?\nSounds stupid?\n\nWell, here it is: the world's first single-player multi-player game - Masters of Mayhem.\n\nNavigate your players through the game using the keys 2, 4, 6 and 8 or the joystick and collect as many coins as you can. But be careful: keep at least one of your players on the screen or you will lose a life.\n\nThere are loads of items you can collect and each of them will have a different effect on either the player who picked it up or the whole game behaviour. You can duplicate players, let them fly for a certain amount of time or drive them temporary mad by picking the right item.\n\nAre you a master of mayhem and can you handle all that stress? Then enjoy the game.\n\nFind more great games at www.games.example\n\n",
                        txtw)).length;

        // A missing image is handled by the null check below, which keeps the full-screen line
        // counts.
        panelImage = GameConfig.loadImage("/panel.png");

        if (panelImage != null)
        {
            // Wrap the text to the inner width of the panel and fit the
            // visible lines into its inner height
            totalLines = BitmapFont
                    .splitToArray(
                            "\n",
                            res.smallFont
                                    .wrap("Have you ever played a multi-player game alone?\nSounds stupid?\n\nWell, here it is: the world's first single-player multi-player game - Masters of Mayhem.\n\nNavigate your players through the game using the keys 2, 4, 6 and 8 or the joystick and collect as many coins as you can. But be careful: keep at least one of your players on the screen or you will lose a life.\n\nThere are loads of items you can collect and each of them will have a different effect on either the player who picked it up or the whole game behaviour. You can duplicate players, let them fly for a certain amount of time or drive them temporary mad by picking the right item.\n\nAre you a master of mayhem and can you handle all that stress? Then enjoy the game.\n\nFind more great games at www.games.example\n\n",
                                            panelImage.getWidth() - 40)).length;

            // The panel keeps a 20 px inset on every side. Example: a 200 px high panel with line
            // height 12 and step 4 gives 160 / 16 = 10 lines.
            visibleLines = (panelImage.getHeight() - 40) / (res.smallFont.getLineHeight() + sep);
        }

        // Reset our scroller position
        scrollPos = 0;

        // Syncs label 2 with the current sound flag, the same labels the fire toggle in keyPressed
        // writes.
        res.menuItems[2] = (res.soundEnabled) ? "Sound: On" : "Sound: Off";
    }

    /**
     * Clears the selection and the panel. The panel comes back only when layoutScreen runs again,
     * so until then the screens draw without it.
     */
    public void reset()
    {
        selectedItem = 0;
        panelImage = null;
    }

    public void drawLogo(Graphics g)
    {
        Image img;
        if ((img = mainApp.layout.titleImage) != null)
        {
            // Centres the title image horizontally and bobs it vertically. bobOffsets / 2
            // truncates, so the image moves only between -1 and 1 pixels.
            g.drawImage(img, res.screenWidth / 2 - img.getWidth() / 2, mainApp.layout.gap + bobOffsets[frameIndex]
                    / 2, Graphics.TOP | Graphics.LEFT);
        } else
        {
            // Without a title image, the game title is drawn centred in the large font at the top
            // margin instead.
            res.largeFont.drawString(g, res.gameTitle, res.screenWidth / 2
                    - res.largeFont.stringWidth(res.gameTitle) / 2, mainApp.layout.gap);
        }
    }

    /**
     * Draws the sound question centred on the screen, on top of the panel when one is loaded.
     */
    private void drawSoundPrompt(Graphics g)
    {
        int marg = mainApp.layout.gap;

        int x = 0;
        int y = res.screenHeight / 2;

        if (panelImage != null)
        {
            // The panel sits centred 10 px below the screen middle, the same placement the menu
            // and text screens use.
            x = res.screenWidth / 2 - panelImage.getWidth() / 2;
            y = res.screenHeight / 2 - panelImage.getHeight() / 2 + 10;
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            // Places the question 71 px below the panel's top edge.
            y += 71;
        }

        // With a panel, the text wraps to the panel width minus the margin on both sides. Without
        // one, it wraps to the layout text width.
        String text = res.largeFont.wrap("Do you want to enable sounds?", panelImage == null ? mainApp.layout.textWidth : panelImage.getWidth() - marg * 2);

        String[] lines = BitmapFont.splitToArray("\n", text);

        // Starts half the block height above y. Division binds first, so a 16 px line height with
        // 2 lines starts at y - 8 * 2 = y - 16.
        int j = y - res.largeFont.getLineHeight() / 2 * lines.length;

        // Uses the scroll window from layoutScreen. scrollPos stays where layoutScreen left it,
        // because keyPressed ignores arrows in this mode.
        for (int i = 0; i < visibleLines; i++)
        {
            int lnid = scrollPos + i;

            // Skip line indices outside the text
            if (lnid >= 0 && lnid < lines.length)
            {
                // A line is drawn only when its top lies strictly inside the screen. j still
                // advances, so later lines keep their positions.
                if (j > 0 && j < res.screenHeight)
                {
                    res.largeFont.drawString(g, lines[lnid], res.screenWidth / 2
                            - res.largeFont.stringWidth(lines[lnid]) / 2, j);
                }
                j += res.largeFont.getLineHeight() + 3;
            }
        }

        // The mesh is drawn after the text, so it sits on top of it.
        mainApp.layout.drawMesh(g, res.screenWidth, res.screenHeight);
    }

    /**
     * Draws the current mode's text through the scroll window, then the mesh. Only on the info
     * screen does it add the scroll arrows.
     */
    private void drawInfoText(Graphics g, boolean skipscrolling)
    {
        int bord = mainApp.layout.meshOffset;
        int marg = mainApp.layout.gap;

        // Without a panel, the text starts below the title image plus one margin.
        int h = mainApp.layout.titleImage == null ? 0 : mainApp.layout.titleImage.getHeight() + marg;
        int x;
        int y = marg + h;
        x = marg;

        if (panelImage != null)
        {
            x = res.screenWidth / 2 - panelImage.getWidth() / 2;
            y = res.screenHeight / 2 - panelImage.getHeight() / 2 + 10;
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            // Insets the text 20 px on each side, matching the width minus 40 used for wrapping
            // here and in layoutScreen.
            x += 20;
            y += 25;
        }

        String text = "Have you ever played a multi-player game alone?\nSounds stupid?\n\nWell, here it is: the world's first single-player multi-player game - Masters of Mayhem.\n\nNavigate your players through the game using the keys 2, 4, 6 and 8 or the joystick and collect as many coins as you can. But be careful: keep at least one of your players on the screen or you will lose a life.\n\nThere are loads of items you can collect and each of them will have a different effect on either the player who picked it up or the whole game behaviour. You can duplicate players, let them fly for a certain amount of time or drive them temporary mad by picking the right item.\n\nAre you a master of mayhem and can you handle all that stress? Then enjoy the game.\n\nFind more great games at www.games.example\n\n";
        // Only "failed" and "activation" replace the long info text. "result", "mresult" and label
        // modes all show it.
        if (mode.equals("failed"))
        {
            text = "Code incorrect. Visit www.games.example to get your personal activation code.";
        }
        else
        if (mode.equals("activation"))
        {
            text = "Select 'Enter' and enter your code to activate the game. Visit www.games.example to get your personal activation code if you don't have one.";
        }

        String[] lines = BitmapFont.splitToArray("\n", res.smallFont.wrap(text, panelImage == null ? mainApp.layout.textWidth : panelImage.getWidth() - 40));

        for (int i = 0; i < visibleLines; i++)
        {
            int lnid = scrollPos + i;

            // Indices outside the text are skipped without moving y.
            if (lnid < 0 || lnid >= lines.length)
            {
                continue;
            }

            if (y > 0 && y < res.screenHeight)
            {
                res.smallFont.drawString(g, lines[lnid], x, y);
            }
            y += res.smallFont.getLineHeight() + 3;
        }

        mainApp.layout.drawMesh(g, res.screenWidth, res.screenHeight);

        // The activation screens end here and get no scroll arrows.
        if (mode.equals("failed") || mode.equals("activation"))
        {
            return;
        }

        // Draw our triangles
        int cy = res.screenHeight - bord / 2 - 5;
        int cx = res.screenWidth;
        g.setColor(0xFFD200);
        g.fillTriangle(cx / 2, cy, cx / 2 - 5, cy + 5, cx / 2 + 5, cy + 5);
        cy++;
        g.fillTriangle(cx / 2, cy + 10, cx / 2 - 4, cy + 6, cx / 2 + 4, cy + 6);
    }

    /**
     * Grows the stored screen size to the canvas size when the canvas reports more, never
     * shrinking it. Then it draws the screen for the current mode and the soft key labels.
     */
    public void paint(Graphics g)
    {
        if (this.getWidth() > res.screenWidth)
        {
            res.screenWidth = this.getWidth();
        }

        if (this.getHeight() > res.screenHeight)
        {
            res.screenHeight = this.getHeight();
        }

        g.setClip(0, 0, res.screenWidth, res.screenHeight);

        // Draw our background
        if (mainApp.layout != null)
        {
            mainApp.layout.drawBackground(g, res.screenWidth, res.screenHeight);
        }

        if (mode.equals(""))
        {
            int marg = mainApp.layout.gap;
            int sep = mainApp.layout.step;

            int x = 0;
            int y = 0;

            if (panelImage != null)
            {
                x = res.screenWidth / 2 - panelImage.getWidth() / 2;
                y = res.screenHeight / 2 - panelImage.getHeight() / 2 + 10;
                g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            }

            String[] items = res.menuItems;

            // Figure out our starting Y based on how many items we have
            y = res.screenHeight / 2 + 10
                    - items.length * (res.largeFont.getLineHeight() + sep) / 2;

            // Now let's draw everything
            for (int i = 0; i < items.length; i++)
            {
                // Only the selected item uses the large font and sways horizontally.
                if (selectedItem == i)
                {
                    // If we're on the current item, draw it larger and move it to one side by bobble factor
                    x = res.screenWidth / 2 - res.largeFont.stringWidth(items[i]) / 2;

                    res.largeFont.drawString(g, items[i], x + bobOffsets[frameIndex], y);
                }
                else
                {
                    x = res.screenWidth / 2
                            - res.smallFont.stringWidth(items[i]) / 2;

                    res.smallFont.drawString(g, items[i], x, y);
                }

                // Advance auto with our line separation amount
                y += res.largeFont.getLineHeight() + sep;
            }

            // Draw highscore
            if (mainApp.layout.titleImage != null)
            {
                // below the panel, or below the items without one
                if (panelImage != null)
                {
                    // With a panel, the highscore goes 10 px below its bottom edge. Otherwise it
                    // stays right below the last item.
                    y = res.screenHeight / 2 + panelImage.getHeight() / 2 + 10;
                }

                res.largeFont.drawString(g, "Highscore" + ": " + res.score,
                        res.screenWidth / 2 - res.largeFont.stringWidth("Highscore" + ": " + res.score)
                                / 2, y);
            }
            else
            {
                // Without a title image, the highscore moves to the top, one large line below the
                // margin, where the fallback title text leaves room.
                y = marg + res.largeFont.getLineHeight() + 3;

                res.smallFont.drawString(g, "Highscore" + ": " + res.score,
                        res.screenWidth / 2 - res.smallFont.stringWidth("Highscore" + ": " + res.score)
                                / 2, y);
            }

            g.setClip(0, 0, res.screenWidth, res.screenHeight);

            mainApp.layout.drawMesh(g, res.screenWidth, res.screenHeight);

            // The logo is drawn after the mesh so it stays visible above it.
            drawLogo(g);
        }
        else
        if (mode.equals("sound"))
        {
            drawSoundPrompt(g);
            drawLogo(g);
        }
        else
        {
            drawInfoText(g, true);
            drawLogo(g);
        }

        // These labels mirror the branches in keyPressed. For example, Activate is shown only when
        // the right soft key would act, which is in the trial version.
        if (mode.equals(""))
        {
            if (!mainApp.isFullVersion)
            {
                res.drawRightAligned(g, "Activate");
            }
            res.drawLeftAligned(g, "Select");
        }
        else
        if (mode.equals("activation"))
        {
            res.drawLeftAligned(g, "Enter");
            res.drawRightAligned(g, "Menu");
        }
        else
        if (mode.equals("failed"))
        {
            res.drawLeftAligned(g, "Enter");
            res.drawRightAligned(g, "Menu");
        }
        else
        if (mode.equals("result"))
        {
            res.drawRightAligned(g, "Menu");
        }
        else
        if (mode.equals("mresult"))
        {
            res.drawRightAligned(g, "Menu");
        }
        else
        if (mode.equals("sound"))
        {
            res.drawLeftAligned(g, "Yes");
            res.drawRightAligned(g, "No");
        }
        else
        {
            res.drawRightAligned(g, "Back");
        }
    }

    /**
     * A press in the bottom band of meshOffset height is forwarded as a soft key. The left third
     * sends the left key, the right third sends the right key, and the middle third falls through
     * to the checks below.
     */
    protected void pointerPressed(int x, int y)
    {
        if (x > 0 && x < res.screenWidth / 3
                && y > res.screenHeight - mainApp.layout.meshOffset && y < res.screenHeight)
        {
            keyPressed(res.leftSoftKey);
            return;
        }

        if (x > res.screenWidth - res.screenWidth / 3 && x < res.screenWidth
                && y > res.screenHeight - mainApp.layout.meshOffset && y < res.screenHeight)
        {
            keyPressed(res.rightSoftKey);
            return;
        }

        // On scrolling screens, a press in the lower half scrolls down and one in the upper half
        // scrolls up. Scrolling continues until release or until run hits a clamp bound.
        if (!mode.equals("") && !mode.equals("failed") && !mode.equals("activation") && !mode.equals("sound"))
        {
            if (y > res.screenHeight / 2)
            {
                scrollDir = 1;
            }
            else
            {
                scrollDir = -1;
            }
        }
        else
        {
            // In the menu, sound and activation modes, the press only moves the highlight. Integer
            // division truncates toward zero, so a point up to one row above the first row still
            // maps to row 0. Example: my 120, row height 20 and y 165 give row 2.
            int my = res.screenHeight / 2 + 10 - res.menuItems.length * (res.largeFont.getLineHeight() + mainApp.layout.step) / 2;
            int pw = panelImage == null ? res.screenWidth : panelImage.getWidth();
            int mx = res.screenWidth / 2 - pw / 2;

            if (x > mx && x < mx + pw)
            {
                int clickedRow = (y - my) / (res.largeFont.getLineHeight() + mainApp.layout.step);

                if (clickedRow >= 0 && clickedRow < res.menuItems.length)
                {
                    selectedItem = clickedRow;
                }
            }
        }
    }

    /**
     * Repeats the pointerPressed logic without the soft key band, so a drag keeps updating the
     * scroll direction or the highlight.
     */
    protected void pointerDragged(int x, int y)
    {
        if (!mode.equals("") && !mode.equals("failed") && !mode.equals("activation") && !mode.equals("sound"))
        {
            if (y > res.screenHeight / 2)
            {
                scrollDir = 1;
            }
            else
            {
                scrollDir = -1;
            }
        }
        else
        {
            int my = res.screenHeight / 2 + 10 - res.menuItems.length * (res.largeFont.getLineHeight() + mainApp.layout.step) / 2;
            int pw = panelImage == null ? res.screenWidth : panelImage.getWidth();
            int mx = res.screenWidth / 2 - pw / 2;

            if (x > mx && x < mx + pw)
            {
                int clickedRow = (y - my) / (res.largeFont.getLineHeight() + mainApp.layout.step);

                if (clickedRow >= 0 && clickedRow < res.menuItems.length)
                {
                    selectedItem = clickedRow;
                }
            }
        }
    }

    /**
     * In any non-menu mode, release only stops scrolling. In the menu, releasing over a row
     * selects it and fires it through the key-5 path of keyPressed.
     */
    protected void pointerReleased(int x, int y)
    {
        if (!mode.equals(""))
        {
            scrollDir = 0;
            return;
        }

        int my = res.screenHeight / 2 + 10 - res.menuItems.length * (res.largeFont.getLineHeight() + mainApp.layout.step) / 2;
        int pw = panelImage == null ? res.screenWidth : panelImage.getWidth();
        int mx = res.screenWidth / 2 - pw / 2;

        if (x > mx && x < mx + pw)
        {
            int clickedRow = (y - my) / (res.largeFont.getLineHeight() + mainApp.layout.step);

            if (clickedRow >= 0 && clickedRow < res.menuItems.length)
            {
                selectedItem = clickedRow;
                keyPressed(Canvas.KEY_NUM5);
            }
        }
    }

    /**
     * Dispatches on mode. Every special screen returns early, so code after the non-menu branch
     * runs only in the main menu.
     */
    public void keyPressed(int keyCode)
    {
        if (mode.equals("result"))
        {
            if (res.isLeftSoftKey(keyCode))
            {
                return;
            }
            else
            if (res.isRightSoftKey(keyCode))
            {
                // Saves the last single-player score as the highscore string when it beats the
                // stored one, for example "120" replaced by "150". parseInt throws
                // NumberFormatException if res.score is not a number.
                if (Integer.parseInt(res.score) < mainApp.singlePlayerCanvas.score)
                {
                    res.score = mainApp.singlePlayerCanvas.score + "";
                }
                mode = "";
                // serviceRepaints forces the menu to be drawn now, not on the next run tick.
                repaint();
                serviceRepaints();
                return;
            }
            return;
        }
        else
        if (mode.equals("sound"))
        {
            if (res.isLeftSoftKey(keyCode))
            {
                // Yes and No both continue to the main menu loading stage, differing only in the
                // sound flag.
                res.soundEnabled = true;

                mainApp.doLoadingStage(Main.LS_MAINMENU);
                return;
            }
            else
            if (res.isRightSoftKey(keyCode))
            {
                res.soundEnabled = false;

                mainApp.doLoadingStage(Main.LS_MAINMENU);
                return;
            }
            return;
        }
        else
        if (mode.equals("activation") || mode.equals("failed"))
        {
            // Enter opens the activation input through Main, and Menu leaves the screen through
            // the main menu loading stage.
            if (res.isLeftSoftKey(keyCode))
            {
                mainApp.showActivation();
                return;
            }
            else
            if (res.isRightSoftKey(keyCode))
            {
                mainApp.doLoadingStage(Main.LS_MAINMENU);
                return;
            }
            return;
        }

        else
        if (!mode.equals(""))
        {
            // On the other text screens, the left soft key does nothing and the right one (Back or
            // Menu) returns to the menu. Up and down start scrolling, which keyReleased stops.
            if (res.isLeftSoftKey(keyCode))
            {
                return;
            }
            else
            if (res.isRightSoftKey(keyCode))
            {
                mode = "";
                repaint();
                serviceRepaints();
                return;
            }

            int action = getGameAction(keyCode);

            if (action == Canvas.UP)
            {
                scrollDir = -1;
                return;
            }
            else
            if (action == Canvas.DOWN)
            {
                scrollDir = 1;
                return;
            }

            return;
        }
        else
        if (res.isRightSoftKey(keyCode))
        {
            if (!mainApp.isFullVersion)
            {
                mainApp.doLoadingStage(70);
            }
            return;
        }

        int action = getGameAction(keyCode);

        // The left soft key is labelled Select, so it is treated as fire.
        if (res.isLeftSoftKey(keyCode))
        {
            action = Canvas.FIRE;
        }

        String[] items = res.menuItems;

        // Figure out if we're reacting to up or down or fire
        if (mode.equals(""))
        {
            if (action == Canvas.UP)
            {
                selectedItem--;

                // Wrap if we're on the first item
                if (selectedItem < 0)
                {
                    selectedItem = items.length - 1;
                }
            }
            else
            if (action == Canvas.DOWN)
            {
                selectedItem++;

                // Wrap if we're on the last item
                if (selectedItem > items.length - 1)
                {
                    selectedItem = 0;
                }
            }
            else
            {
                // Fire is accepted from the raw key-5 code, from the FIRE game action, or through
                // the constant comparisons as written.
                if (keyCode == Canvas.KEY_NUM5 || action == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE
                        || action == Canvas.FIRE)
                {
                    // Do something different based on the item we picked
                    if (selectedItem == 0)
                    {
                        // This is managed by an external state structure
                        // (i.e., the Main class)
                        mainApp.doLoadingStage(Main.LS_SINGLEPLAYER);
                    }
                    else
                    if (selectedItem == 1)
                    {
                        // Draw a secondary screen of our own!
                        mode = items[selectedItem];
                    }
                    else
                    if (selectedItem == 2)
                    {
                        // Flips the flag and rewrites label 2 at once, so the next paint shows the
                        // new state.
                        if (res.soundEnabled)
                        {
                            res.soundEnabled = false;
                            res.menuItems[2] = "Sound: Off";
                        }
                        else
                        {
                            res.soundEnabled = true;
                            res.menuItems[2] = "Sound: On";
                        }
                    }
                    else
                    if (selectedItem == 3)
                    {
                        // This is managed by an external state structure (i.e.,
                        // the Main class)
                        mainApp.doLoadingStage(Main.LS_MORE);
                    }
                    else
                    if (selectedItem == 4)
                    {
                        // Notify Main
                        mainApp.exitApplication();
                    }
                    else
                    {
                        // Any item past index 4 likewise opens a text screen named by its label.
                        mode = items[selectedItem];
                    }
                }
            }
            return;
        }
        else
        {
            action = getGameAction(keyCode);

            if (keyCode == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM2 || keyCode == Canvas.UP
                    || action == Canvas.UP)
            {
                scrollDir = -1;
                return;
            }
            else
            if (keyCode == Canvas.KEY_NUM8 || action == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN
                    || action == Canvas.DOWN)
            {
                scrollDir = 1;
                return;
            }
        }
    }

    /**
     * Releasing any key stops scrolling, even a key that never started it.
     */
    public void keyReleased(int keyCode)
    {
        scrollDir = 0;
    }

    /**
     * Loops while renderThread still names this thread. After hideNotify, or when a newer thread
     * replaces it, the loop exits once the current tick finishes.
     */
    public void run()
    {
        try
        {
            try
            {
                // Grab the current thread handle
                Thread t = Thread.currentThread();

                while (renderThread == t)
                {
                    try
                    {
                        // Update our frame index
                        frameIndex = (frameIndex + 1) % bobOffsets.length; // paint never sees it past the end

                        // Adjust by the current scroll direction
                        scrollPos += scrollDir;

                        // Clamps scrolling to 0 through totalLines - visibleLines and stops at
                        // either bound. Example: 30 lines with 10 visible cap scrollPos at 20.
                        if (scrollPos < 0)
                        {
                            scrollPos = 0;
                            scrollDir = 0;
                        }
                        else
                        if (scrollPos > (totalLines - visibleLines))
                        {
                            scrollPos = totalLines - visibleLines;
                            scrollDir = 0;
                        }

                        // serviceRepaints blocks until paint finishes, so each tick draws exactly
                        // once before sleeping.
                        this.repaint();
                        this.serviceRepaints();

                        // Now sleep for a short interval
                        try
                        {
                            // Adds 50 ms after each paint, giving at most about 20 ticks per
                            // second.
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts a thread only when none is recorded. After hideNotify a new one is created, and an
     * older one still sleeping sees the new reference and exits.
     */
    public void showNotify()
    {
        System.out.println("start");
        if (renderThread == null)
        {
            renderThread = new Thread(this);
            renderThread.start();
        }
    }

    public void hideNotify()
    {
        System.out.println("stop");
        // Dropping the reference ends the run loop on its next check.
        renderThread = null;
    }
}
