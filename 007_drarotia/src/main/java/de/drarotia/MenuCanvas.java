/*
 * Draws and drives the full-screen menu: the main list, the level list, the best-times page, the
 * sound question, and scrolling text pages for instructions and activation. The string screenState
 * picks the page, with an empty string meaning a list, and menuItems points at either the
 * context's main labels or its level labels. Key and pointer handlers change the selection, the
 * page or scrollVelocity, while a thread started in showNotify advances the wobble and scroll
 * position every 50 ms and repaints. prepareScreen has to run before showing, since it loads the
 * panel image and measures the text the scroll limit depends on.
 */
package de.drarotia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {
    private Main midlet;
    private GameContext context;

    // Horizontal wobble applied to the selected menu entry, one step per frame
    private int[] shakeOffsets = { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
    private int shakeIndex = 0;
    /**
     * Set to -1, 0 or 1 by the key and pointer handlers and added to scrollOffset once per frame
     * by run; any key release resets it to 0.
     */
    private int scrollVelocity = 0;
    /**
     * Index of the first wrapped text line drawn on the scrolling pages.
     */
    private int scrollOffset = 0;
    /**
     * How many text lines fit on a page; recalculated in prepareScreen.
     */
    private int visibleLines = 10;
    /**
     * Number of wrapped lines of the instructions text, which run uses as the scrolling bound on
     * every text page.
     */
    private int lineCount = 10;
    private String detailText = null;
    private int selectedIndex = 0;

    /**
     * An empty string shows a list; otherwise "sound", "result", "mresult", "failed", "activation"
     * or a menu label chosen in keyPressed.
     */
    public String screenState = "";
    public Image panelImage = null;

    private String[] menuItems = null;

    /**
     * run keeps looping only while this holds the running thread, so setting it to null stops the
     * animation.
     */
    private Thread animThread = null;

    public MenuCanvas(Main midlet, GameContext context) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.context = context;
        menuItems = context.menuLabels;
    }

    public final void prepareScreen() {
        int lineSpacing = midlet.backdrop.lineSpacing;
        // Height minus 75 pixels of title and soft-key space, divided by one line plus spacing: a
        // 208-pixel screen with 12-pixel lines and spacing 3 gives 133 / 15 = 8 lines.
        visibleLines = (context.screenHeight - 75) / (context.textFont.lineHeight() + lineSpacing);
        lineCount = TextUtil.split(
                "\n",
                context.textFont.wrap("Train your head with Sudoku from puzzlehouse.example - the cult game from Japan.\n\n"
                        + "Enter digits from 1 to 9 into the blank spaces. Every row must contain one of each digit. So must every column, as must every 3x3 square.\n\n"
                        + "Once you press quit, your game progress will be saved and you can continue the game at a later time.\n\n"
                        + "More great mobile games are available at www.puzzlehouse.example", context.screenWidth - 20)).length;
        // Screens narrower than 240 pixels get the smaller panel.
        if (context.screenWidth < 240)
            panelImage = GameContext.loadImage("/panel.png");
        else
            panelImage = GameContext.loadImage("/panel2.png");
        scrollOffset = 0;
        menuItems = context.menuLabels;
        // Entry 4 of the main labels is the sound toggle, so its text is reset to match the
        // current setting each time the screen is prepared.
        if (context.soundOn)
            context.menuLabels[4] = "Sound: On";
        else
            context.menuLabels[4] = "Sound: Off";
    }

    /**
     * Drops the panel image reference and puts the cursor back on the first entry.
     */
    public final void clearPanel() {
        selectedIndex = 0;
        panelImage = null;
    }

    private void drawTitle(Graphics g, String title) {
        // Centres the title horizontally at y 13, inside the band Backdrop paints.
        context.menuFont.drawText(g, title, context.screenWidth / 2 - context.menuFont.textWidth(title) / 2, 13);
    }

    public final void paint(Graphics g) {
        String title;
        int y;
        String[] texts;

        // The stored screen size only grows, so a canvas that reports a larger area, such as after
        // entering full-screen mode, widens the layout.
        if (getWidth() > context.screenWidth)
            context.screenWidth = getWidth();
        if (getHeight() > context.screenHeight)
            context.screenHeight = getHeight();
        g.setClip(0, 0, context.screenWidth, context.screenHeight);
        if (midlet.backdrop != null)
            midlet.backdrop.drawBackdrop(g, context.screenWidth, context.screenHeight);
        if (screenState.equals("")) {
            if (panelImage != null) {
                int startX = context.screenWidth / 2 - panelImage.getWidth() / 2;
                // The panel is centred in the area below a 40-pixel header that leaves 20 pixels
                // at the bottom.
                int startY = 40 + (context.screenHeight - 60) / 2 - panelImage.getHeight() / 2;
                g.drawImage(panelImage, startX, startY, Graphics.TOP | Graphics.LEFT);
            }
            // Centres the block of entries on the same point as the panel: with height 208, 7
            // entries and a 15-pixel menu line, 40 + 74 - 7 * 16 / 2 = 58. The pointer handlers
            // repeat this formula for hit testing, so both must change together.
            y = 40 + (context.screenHeight - 60) / 2 - menuItems.length * (context.menuFont.lineHeight() + 1) / 2;
            for (int i = 0; i < menuItems.length; i++) {
                // The selected entry uses the menu font shifted by the current wobble step; the
                // others use the text font, but every row advances by the menu font height so rows
                // line up with the hit test.
                if (selectedIndex == i) {
                    int x = context.screenWidth / 2 - context.menuFont.textWidth(menuItems[i]) / 2;
                    context.menuFont.drawText(g, menuItems[i], x + shakeOffsets[shakeIndex], y);
                } else {
                    int x = context.screenWidth / 2 - context.textFont.textWidth(menuItems[i]) / 2;
                    context.textFont.drawText(g, menuItems[i], x, y);
                }
                y += context.menuFont.lineHeight() + 1;
            }
            g.setClip(0, 0, context.screenWidth, context.screenHeight);
            title = context.defaultTitle;
        } else if (screenState.equals("sound")) {
            int marginX = midlet.backdrop.marginX;
            y = 0;
            if (panelImage != null) {
                int startX = context.screenWidth / 2 - panelImage.getWidth() / 2;
                // The panel sits 10 pixels below centre and the question text starts 71 pixels
                // into it.
                y = context.screenHeight / 2 - panelImage.getHeight() / 2 + 10;
                g.drawImage(panelImage, startX, y, Graphics.TOP | Graphics.LEFT);
                y += 71;
            }
            texts = TextUtil.split("\n", context.menuFont.wrap("Do you want to enable sounds?", panelImage.getWidth() - marginX * 2));
            // Moves the start up by half a line per wrapped line so the question stays centred on
            // that point.
            y -= context.menuFont.lineHeight() / 2 * texts.length;
            for (int i = 0; i < visibleLines; i++) {
                int index = scrollOffset + i;
                if (index >= 0 && index < texts.length) {
                    // Lines outside the screen are skipped but still advance y, so the layout
                    // below them does not shift.
                    if (y > 0 && y < context.screenHeight)
                        context.menuFont.drawText(g, texts[index], context.screenWidth / 2 - context.menuFont.textWidth(texts[index]) / 2, y);
                    y += context.menuFont.lineHeight() + 3;
                }
            }
            title = context.defaultTitle;
        } else if (screenState.equals(context.menuLabels[2])) {
            // Starts half of eight menu-font line heights above centre, room for one label and one
            // time per level.
            y = context.screenHeight / 2 - 8 * context.menuFont.lineHeight() / 2;
            texts = TextUtil.split("\n", context.textFont.wrap(detailText, context.screenWidth - 20));
            for (int i = 0; i < texts.length; i++) {
                // When no line wraps, even lines are the level labels, drawn in the menu font, and
                // odd lines are the times, drawn in the text font.
                if (i % 2 == 0)
                    context.menuFont.drawText(g, texts[i], context.screenWidth / 2 - context.menuFont.textWidth(texts[i]) / 2, y);
                else
                    context.textFont.drawText(g, texts[i], context.screenWidth / 2 - context.textFont.textWidth(texts[i]) / 2, y);
                y += context.menuFont.lineHeight() + 3;
            }
            title = context.menuLabels[2];
        } else {
            String text = "Train your head with Sudoku from puzzlehouse.example - the cult game from Japan.\n\n"
                    + "Enter digits from 1 to 9 into the blank spaces. Every row must contain one of each digit. So must every column, as must every 3x3 square.\n\n"
                    + "Once you press quit, your game progress will be saved and you can continue the game at a later time.\n\n"
                    + "More great mobile games are available at www.puzzlehouse.example";
            int rowHeight = midlet.backdrop.rowHeight;
            int marginX = midlet.backdrop.marginX;
            y = 55;
            if (screenState.equals("failed"))
                text = "Code incorrect. Visit www.puzzlehouse.example to get your own activation code for only 0,99 EUR.";
            else if (screenState.equals("activation"))
                text = "Select 'Enter' and enter your code to activate the game. Visit www.puzzlehouse.example to get your own activation code for only 0,99 EUR if you don\u00b4t have one.";
            texts = TextUtil.split("\n", context.textFont.wrap(text, context.screenWidth - 20));
            for (int index = 0; index < visibleLines; index++) {
                int lineIndex = scrollOffset + index;
                if (lineIndex >= 0 && lineIndex < texts.length) {
                    if (y > 0 && y < context.screenHeight)
                        context.textFont.drawText(g, texts[lineIndex], marginX, y);
                    y += context.textFont.lineHeight() + 3;
                }
            }
            // The arrow pair marking scrollable text is drawn only on the instruction-style pages,
            // centred just above the bottom bar.
            if (!screenState.equals("failed") && !screenState.equals("activation")) {
                y = context.screenHeight - rowHeight / 2;
                y -= 5;
                int width = context.screenWidth;
                g.setColor(7014912);
                g.fillTriangle(width / 2, y, width / 2 - 5, y + 5, width / 2 + 5, y + 5);
                y++;
                g.fillTriangle(width / 2, y + 10, width / 2 - 4, y + 6, width / 2 + 4, y + 6);
            }
            // In this branch any state other than menuLabels[3] gets the title Activate.
            title = screenState.equals(context.menuLabels[3]) ? "Instructions" : "Activate";
        }
        drawTitle(g, title);

        if (screenState.equals("")) {
            // Soft keys follow the page: the list shows Back while levels are listed, Activate on
            // the main list of an unactivated game, and Select on the left in either case.
            if (menuItems == context.levelLabels)
                context.drawRightKey(g, "Back");
            else if (!midlet.activated)
                context.drawRightKey(g, "Activate");
            context.drawLeftKey(g, "Select");
        } else if (screenState.equals("activation")) {
            context.drawLeftKey(g, "Enter");
            context.drawRightKey(g, "Main Menu");
        } else if (screenState.equals("failed")) {
            context.drawLeftKey(g, "Enter");
            context.drawRightKey(g, "Main Menu");
        } else if (screenState.equals("result"))
            context.drawRightKey(g, "Main Menu");
        else if (screenState.equals("mresult"))
            context.drawRightKey(g, "Main Menu");
        else if (screenState.equals("sound")) {
            context.drawLeftKey(g, "Yes");
            context.drawRightKey(g, "No");
        } else
            context.drawRightKey(g, "Back");
    }

    protected final void pointerPressed(int x, int y) {
        // Taps in the bottom bar, rowHeight tall, within the left or right third of the width act
        // as the matching soft key.
        if (x > 0 && x < context.screenWidth / 3 && y > context.screenHeight - midlet.backdrop.rowHeight && y < context.screenHeight) {
            keyPressed(context.leftSoftKeyCode);
            return;
        }
        if (x > context.screenWidth - context.screenWidth / 3 && x < context.screenWidth && y > context.screenHeight - midlet.backdrop.rowHeight
                && y < context.screenHeight) {
            keyPressed(context.rightSoftKeyCode);
            return;
        }
        // In the list, failed, activation and sound states a tap is hit-tested against the menu
        // rows; on other pages the lower half of the screen scrolls down and the upper half up.
        if (!(!screenState.equals("") && !screenState.equals("failed") && !screenState.equals("activation") && !screenState.equals("sound"))) {
            int startY = 40 + (context.screenHeight - 60) / 2 - menuItems.length * (context.menuFont.lineHeight() + 1) / 2;
            int startX = context.screenWidth / 2;
            startX -= panelImage.getWidth() / 2;
            if (x > startX && x < startX + panelImage.getWidth()) {
                // Row index from the tap's distance below the first row; integer division
                // truncates toward zero, so a tap less than one row above the first row still maps
                // to row 0.
                int sel = (y - startY) / (context.menuFont.lineHeight() + 1);
                if (!(sel < 0 || sel >= menuItems.length)) {
                    selectedIndex = sel;
                    // Entry 1 cannot be chosen without the full version, so a tap on it selects
                    // entry 2 instead.
                    if ((menuItems == context.menuLabels) && (selectedIndex == 1) && !midlet.isFullVersion())
                        selectedIndex = 2;
                }
            }
            return;
        }
        if (y > context.screenHeight / 2)
            scrollVelocity = 1;
        else
            scrollVelocity = -1;
    }

    /**
     * Repeats the row tracking of pointerPressed without the soft-key areas, so dragging moves the
     * highlight from row to row.
     */
    protected final void pointerDragged(int x, int y) {
        if (!(!screenState.equals("") && !screenState.equals("failed") && !screenState.equals("activation") && !screenState.equals("sound"))) {
            int startY = 40 + (context.screenHeight - 60) / 2 - menuItems.length * (context.menuFont.lineHeight() + 1) / 2;
            int startX = context.screenWidth / 2;
            startX -= panelImage.getWidth() / 2;
            if (x > startX && x < startX + panelImage.getWidth()) {
                int sel = (y - startY) / (context.menuFont.lineHeight() + 1);
                if (!(sel < 0 || sel >= menuItems.length)) {
                    selectedIndex = sel;
                    if ((menuItems == context.menuLabels) && (selectedIndex == 1) && !midlet.isFullVersion())
                        selectedIndex = 2;
                }
            }
            return;
        }
        if (y > context.screenHeight / 2)
            scrollVelocity = 1;
        else
            scrollVelocity = -1;
    }

    protected final void pointerReleased(int x, int y) {
        // Lifting the finger on any page but the list stops scrolling.
        if (!screenState.equals("")) {
            scrollVelocity = 0;
            return;
        }
        int startY = 40 + (context.screenHeight - 60) / 2 - menuItems.length * (context.menuFont.lineHeight() + 1) / 2;
        int startX = context.screenWidth / 2;
        startX -= panelImage.getWidth() / 2;
        if (x > startX && x < startX + panelImage.getWidth()) {
            int sel = (y - startY) / (context.menuFont.lineHeight() + 1);
            if (!(sel < 0 || sel >= menuItems.length)) {
                selectedIndex = sel;
                if ((menuItems == context.menuLabels) && (selectedIndex == 1) && !midlet.isFullVersion())
                    selectedIndex = 2;
                // A release on a row confirms it by feeding a number-5 press through keyPressed,
                // so taps and keys share one path.
                keyPressed(Canvas.KEY_NUM5);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // After a result, only the right soft key acts, returning to the list.
        if (screenState.equals("result")) {
            if (context.isLeftKey(keyCode))
                return;
            else if (context.isRightKey(keyCode)) {
                screenState = "";
                repaint();
                serviceRepaints();
                midlet.playSound("plop");
                return;
            }
        } else if (screenState.equals("sound")) {
            // Either answer stores the sound setting and asks the midlet for screen 1.
            if (context.isLeftKey(keyCode)) {
                context.soundOn = true;
                midlet.showScreen(1);
                return;
            } else if (context.isRightKey(keyCode)) {
                context.soundOn = false;
                midlet.showScreen(1);
                return;
            }
        } else if (screenState.equals("activation") || screenState.equals("failed")) {
            // Left opens screen 72, right returns to screen 1, both with the click sound.
            if (context.isLeftKey(keyCode)) {
                midlet.playSound("plop");
                midlet.showScreen(72);
                return;
            } else if (context.isRightKey(keyCode)) {
                midlet.playSound("plop");
                midlet.showScreen(1);
                return;
            }
        } else if (!screenState.equals("")) {
            if (context.isLeftKey(keyCode))
                return;
            else if (context.isRightKey(keyCode)) {
                midlet.playSound("plop");
                screenState = "";
                repaint();
                serviceRepaints();
                return;
            }

            int gameAction = getGameAction(keyCode);
            if (gameAction == Canvas.UP) {
                scrollVelocity = -1;
                return;
            }
            if (gameAction != Canvas.DOWN) {
                return;
            } else {
                scrollVelocity = 1;
                return;
            }
        } else {
            if (context.isRightKey(keyCode)) {
                // On the level list the right key returns to the main list; on the main list it
                // opens screen 70 only while the game is not activated.
                if (menuItems == context.levelLabels) {
                    menuItems = context.menuLabels;
                    selectedIndex = 0;
                    return;
                } else {
                    if (!midlet.activated) {
                        midlet.playSound("plop");
                        midlet.showScreen(70);
                    }
                    return;
                }
            }

            int gameAction = getGameAction(keyCode);
            // The left soft key confirms, just like fire.
            if (context.isLeftKey(keyCode))
                gameAction = Canvas.FIRE;

            if (screenState.equals("")) {
                if (gameAction == Canvas.UP) {
                    selectedIndex--;
                    // Without the full version, moving up from entry 2 lands on 1 and is pushed on
                    // to 0; moving up from the top wraps to the last entry.
                    if ((menuItems == context.menuLabels) && (selectedIndex == 1) && !midlet.isFullVersion())
                        selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    }

                    return;
                } else if (gameAction == Canvas.DOWN) {
                    selectedIndex++;
                    // Without the full version, moving down from 0 skips 1 and lands on 2; past
                    // the last entry the cursor wraps to 0.
                    if ((menuItems == context.menuLabels) && (selectedIndex == 1) && !midlet.isFullVersion())
                        selectedIndex++;
                    if (selectedIndex > menuItems.length - 1) {
                        selectedIndex = 0;
                    }
                    return;
                }

                // Accepts the number 5 key or fire, each compared both as raw key code and as game
                // action.
                if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.KEY_NUM5 && keyCode != Canvas.FIRE && gameAction != Canvas.FIRE) {
                    return;
                }

                // Main list: 0 opens the level list, 1 resumes, 2 builds the best-times page, 4
                // toggles sound and its label, 5 asks for screen 666, 6 quits, and entry 3 becomes
                // the page state under its own label, which paint shows as the instructions text.
                if (menuItems == context.menuLabels) {
                    if (selectedIndex == 0) {
                        menuItems = context.levelLabels;
                        selectedIndex = 0;
                    } else if (selectedIndex == 1) {
                        midlet.resumeGame = true;
                        midlet.showScreen(2);
                    } else if (selectedIndex == 2) {
                        // Builds a label line ending in a colon, then a time line, for each of the
                        // four levels; a stored time of 0 shows "-".
                        detailText = (new StringBuffer()).append(context.levelLabels[0]).append(":\n").toString();
                        detailText = (new StringBuffer()).append(detailText)
                                .append(midlet.records.bestTimes[0] == 0L ? "-" : TimeFormat.format(midlet.records.bestTimes[0])).append("\n")
                                .toString();
                        detailText = (new StringBuffer()).append(detailText).append(context.levelLabels[1]).append(":\n").toString();
                        detailText = (new StringBuffer()).append(detailText)
                                .append(midlet.records.bestTimes[1] == 0L ? "-" : TimeFormat.format(midlet.records.bestTimes[1])).append("\n")
                                .toString();
                        detailText = (new StringBuffer()).append(detailText).append(context.levelLabels[2]).append(":\n").toString();
                        detailText = (new StringBuffer()).append(detailText)
                                .append(midlet.records.bestTimes[2] == 0L ? "-" : TimeFormat.format(midlet.records.bestTimes[2])).append("\n")
                                .toString();
                        detailText = (new StringBuffer()).append(detailText).append(context.levelLabels[3]).append(":\n").toString();
                        detailText = (new StringBuffer()).append(detailText)
                                .append(midlet.records.bestTimes[3] == 0L ? "-" : TimeFormat.format(midlet.records.bestTimes[3])).append("\n")
                                .toString();
                        // Setting the state to this entry's label shows the best-times page, which
                        // paint matches against menuLabels[2].
                        screenState = menuItems[selectedIndex];
                    } else if (selectedIndex == 4) {
                        if (context.soundOn) {
                            context.soundOn = false;
                            context.menuLabels[selectedIndex] = "Sound: Off";
                        } else {
                            context.soundOn = true;
                            context.menuLabels[selectedIndex] = "Sound: On";
                        }
                    } else if (selectedIndex == 5) {
                        midlet.showScreen(666);
                    } else if (selectedIndex == 6) {
                        midlet.quit();
                    } else {
                        screenState = menuItems[selectedIndex];
                    }
                    midlet.playSound("plop");
                    return;
                }

                if (menuItems == context.levelLabels) {
                    // An activated game starts any level; otherwise only level 0 may be played
                    // while its count is below 1, and every other choice leads to screen 70.
                    if (midlet.activated) {
                        midlet.records.selectedLevel = selectedIndex;
                        midlet.showScreen(2);
                        midlet.playSound("plop");
                        return;
                    }

                    if (selectedIndex == 0 && midlet.records.levelCounts[0] < 1) {
                        midlet.records.selectedLevel = selectedIndex;
                        midlet.showScreen(2);
                        midlet.playSound("plop");
                        return;
                    }

                    midlet.showScreen(70);
                    midlet.playSound("plop");
                    return;
                }
                return;
            } else {
                gameAction = getGameAction(keyCode);
                if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.KEY_NUM2 || keyCode == Canvas.UP || gameAction == Canvas.UP) {
                    scrollVelocity = -1;
                    return;
                }
                if (keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.KEY_NUM8 && keyCode != Canvas.DOWN && gameAction != Canvas.DOWN) {
                    return;
                }
            }
            scrollVelocity = 1;
            return;
        }
    }

    public final void keyReleased(int keyCode) {
        // Any key release stops scrolling, so text moves only while a key is held.
        scrollVelocity = 0;
    }

    public final void run() {
        try {
            // Looping only while animThread holds this thread lets hideNotify stop the loop, and
            // after a later showNotify the old loop exits at its next check.
            for (Thread currentThread = Thread.currentThread(); animThread == currentThread; ) {
                try {
                    // Each 50 ms frame advances the wobble, which repeats every 12 frames, or 0.6
                    // s.
                    shakeIndex++;

                    if (shakeIndex >= shakeOffsets.length)
                        shakeIndex = 0;

                    scrollOffset += scrollVelocity;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        scrollVelocity = 0;
                    } else if (scrollOffset > lineCount - visibleLines) {
                        scrollOffset = Math.max(0, lineCount - visibleLines); // a text shorter than the screen stays at its top
                        scrollVelocity = 0;
                    }
                    repaint();
                    serviceRepaints();

                    try {
                        Thread.sleep(50L);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void showNotify() {
        System.out.println("start");
        // A new thread is created only when none is registered, so repeated show events start a
        // single loop.
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    public final void hideNotify() {
        System.out.println("stop");

        // The running loop sees this at its next check and ends.
        animThread = null;
    }
}
