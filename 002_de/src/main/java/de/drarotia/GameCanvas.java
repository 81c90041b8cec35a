/*
 * Runs one game session on a full-screen canvas. loadResources loads the sprite images and calls
 * startGame, which builds a wrapping grid of Obstacle tiles, one Player and five enemy Hitboxes,
 * then starts a thread. On each tick, run advances the bob frame, checks the trial deadline and
 * calls repaint. paint both advances the simulation and draws it: it scrolls and recycles tiles,
 * moves enemies, tests player collisions, updates players and handles lost lives. Key and pointer
 * handlers only set player input codes, pause, resume or leave, and branch on state, where 1 is
 * play and 2 is the game-over screen.
 */
package de.drarotia;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Hitbox;
import unnamed.Obstacle;
import unnamed.Pickup;
import unnamed.Player;

/**
 * This is the game screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // declare some fields to maintain application state
    private Main main = null;
    public GameConfig res;
    
    /**
     * Stays 0 until startGame sets 1 for play; paint sets 2 once no lives are left, and both paint
     * and keyPressed choose their branch by this value.
     */
    private int state = 0;
    
    /**
     * Deadline for sessions without the full version, set in startGame to 60000 ms (one minute)
     * ahead and compared in run.
     */
    private long endTime = 0l;
    /**
     * Running total of paused milliseconds, increased on each resume by the span since pauseStart.
     */
    private long pausedTime = 0l;
    private long pauseStart = 0l;
    private boolean paused = false;
    private String debugText ="";
    
    /**
     * Twelve-step triangle wave read at frameIndex; paint halves each entry, so with integer
     * division the bob moves only -1, 0 or +1 pixel.
     */
    private int[] bobOffsets = { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
    private int frameIndex = 0;
    /**
     * Set to 20 when a life is lost and counted down once per painted frame; the lives label is
     * drawn only on even values, so it blinks.
     */
    private int blinkTimer = 0;
    
    // game specific fields
    public boolean running = false; 			// is the game running?
    /**
     * Computed once in the constructor from the screen size and tile size; they fix the grid built
     * in startGame and the wrap distance in paint.
     */
    private int rows = 0; 						// column & row amount of list
    private int cols = 0;
    /**
     * Frames of shake left; startShake sets it and paint counts it down.
     */
    private int shakeTimer = 0;
    private int moveCounter = 0;
    /**
     * Overwritten with -baseScrollSpeed on every unpaused frame, so tiles and enemies move 3 px
     * per frame, upward when direction is 1.
     */
    public int scrollSpeed = -2;					// vertical scroll step per frame
    private static int baseScrollSpeed = 3;
    public int score=0;
    public int lives=10;
    
    private Vector players;
    private Vector tiles;
    private Vector enemies;
    
    private Image[] blockImages = new Image[8];
    private Image[] itemImages  = new Image[13];
    private Image[] enemyImages = new Image[1];
    /**
     * Animation frames per player state; paint wraps animFrame at this count, and loadResources
     * loads only that many images into each row of playerImages.
     */
    private int[] playerFrameCounts = new int[] { 1, 2, 1, 4, 4, 1, 1, 1, 1, 2, 1 };
    /**
     * Eleven states by up to four frames, matching the largest entry of playerFrameCounts; slots
     * beyond a state's count stay null.
     */
    private Image[][] playerImages = new Image[11][4];
    
    public int direction = 1; // scrolling direction
    
    /**
     * Horizontal origin that centres the grid, possibly negative; originY stays 0 and is only used
     * while shaking.
     */
    private int originX = 0;
    private int originY = 0;

    public int tileWidth = 48;
    public int tileHeight = 68;
    
    /**
     * Read and cleared by paint when no player is left: only when it is set does the replacement
     * player cost a life.
     */
    public boolean loseLifeRequested = false;
    
    
    /**
     * constructor setting up the game parameters
     */
    public GameCanvas (Main main, GameConfig res) {
        // remove own menu
        setFullScreenMode (true);
        
        // field assignments
        this.main=main;
        this.res=res;
        
        // smaller tiles for scale 1
        if (res.scale == 1) {
            // Only the height changes for scale 1; the width stays 48.
            tileWidth = 48;
            tileHeight = 50;
        }
        
        // One column more than fits, so the grid covers the full width. For example, width 240
        // gives 240/48+1 = 6 columns and originX = 120 - 144 = -24, so the grid overhangs both
        // edges by 24 px.
        cols = res.screenWidth / tileWidth + 1;
        originX = res.screenWidth / 2 - cols * tileWidth / 2;
        
        // The three spare rows leave room to recycle tiles off-screen; for example, height 320
        // gives 320/68+3 = 7 rows.
        rows = res.screenHeight / tileHeight + 3; // extra rows for scrolling
    }

    
    //
    // get user feedback
    //
    
    /**
     * changes the scrolling direction
     */
    public final void setDirection (int d) {
        // ignore while the game is not running
        if (!running) {
            return;
        }
        
        direction = d;
    }
    
    
    /**
     * starts the screen shake
     */
    public final void startShake (int amount) {
        // The amount argument is not read; the shake always lasts 20 frames, and paint jitters the
        // field by up to the remaining count.
        shakeTimer = 20;
    }
 

    /**
     * starts the game
     */
    private void startGame () {
        System.out.println("startGame@PageCamvas");
        // Trial deadline of one minute, checked in run only while playing and not paused.
        endTime = System.currentTimeMillis() + 60000l;
        paused = false;
        score=0;
        running = true;
        main.startSoundLoop();
        
        // reset score and lives
        score = 0;
        lives = 10;
        
        // initialize containers
        players = new Vector();
        tiles   = new Vector();
        enemies = new Vector();
        
        // initialize tiles
        for (int y=0; y < rows; y++) {  
            for (int x=0; x < cols; x++) {                     
                // The last argument is true for the upper half of the rows, e.g. rows 0 to 2 when
                // rows is 7; x and y are then also set directly on the fields.
                Obstacle obstacle = new Obstacle(res, x * tileWidth, y * tileHeight, y < rows / 2);
                obstacle.x = x * tileWidth;
                obstacle.y = y * tileHeight;
                tiles.addElement(obstacle);
            }
        }   
        
        // initialize players
        for (int p = 0; p < 1; p++) {
            addPlayer();            
        }
        
        // initialize enemies
        for (int i=0; i < 5; i++) {
            // Each enemy is placed off-screen by respawnEnemy before it joins the list.
            Hitbox enemy = new Hitbox();
            respawnEnemy(enemy);
            enemies.addElement(enemy);
        }
               
        // switch to game state
        state = 1;
        
        // start rendering                
        startThread();        
    }
    
    
    public final void addScore(int amount){
    	score+=amount;
    }
    
        
    /**
     * adds a player
     */
    public final void addPlayer() {
        // Used once by startGame and again by paint whenever the player list has become empty
        // while lives remain.
        Player player = new Player(this);      
        players.addElement(player);
    }
    
    /**
     * places an enemy at a random start outside the screen
     */
    private void respawnEnemy (Hitbox enemy) {
        // The direction is 1 when res.randomInt(2) returns 0, otherwise -1; speed is then 1 plus
        // another randomInt(2) result.
        enemy.direction = res.randomInt(2) == 0 ? 1 : -1;
        
        if (enemy.direction < 0) {
            // A leftward enemy starts 100 px past the right edge, and a rightward one starts at
            // -100 with an exit point at least 100 px beyond the right edge, up to half a screen
            // further; paint respawns it once it passes that point.
            enemy.exitX = -100-res.randomInt(res.screenWidth / 2);
            enemy.x = res.screenWidth + 100;
            
        } else {
            enemy.x = -100;
            enemy.exitX = res.screenWidth + 100 + res.randomInt(res.screenWidth / 2);
        }
        
        enemy.speed = res.randomInt(2) + 1;
        // The vertical start ranges from -screenHeight/2 upward by res.randomInt(2 *
        // screenHeight), so it can lie above, on or below the screen.
        enemy.y = -res.screenHeight / 2 + res.randomInt(2 * res.screenHeight);
    }
    
    /**
     * pauses the game (if needed)
     */
    private void pauseGame () {
        // pauseStart lets keyPressed add the paused span to pausedTime when the game resumes.
        pauseStart = System.currentTimeMillis();
        paused = true;
    }
    
    /**
     * Reset to play canvas for next game session
     */
    public final void resetToPlay () {    
        // Returns to play and clears the score, but keeps the current tiles, players, enemies and
        // lives.
        state = 1;
        score = 0;
    }
            
    /**
     * needed resources are used once the game screen is displayed
     */
    public final void loadResources () {        
        // load images
        String dir = "/game/";
        
        for (int i = 0; i < blockImages.length; i++) {
            // Loads block_0001.png to block_0008.png; the array index is the tile kind that paint
            // draws.
            blockImages[i] = GameConfig.loadImage (dir + "block_000" + (i+1) + ".png");
        }
        
        for (int i = 0; i < itemImages.length; i++) {
            // Pads the number to four digits: i = 0 gives item_0001.png, i = 9 gives
            // item_0010.png, and so on up to item_0013.png.
            itemImages[i] = GameConfig.loadImage (dir + "item_00" + (i < 9 ? "0" : "") + (i+1) + ".png");
        }
        
        for (int character = 0; character < playerImages.length; character++) {
            for (int index = 0; index < playerFrameCounts[character]; index++) {
                playerImages[character][index] = GameConfig.loadImage (dir + "player_" + character + "_" + index + ".png");
            }
        }
        
        enemyImages[0] = GameConfig.loadImage (dir + "enemy.png");
        
        // Images are loaded before the session starts, because paint indexes these arrays from the
        // first frame.
        startGame();
    }    

    /**
     * not needed resources will be released and memory for play canvas will be freed
     */
    public final void purgeResources () {
        System.out.println("purgeResources@PageCamvas");
    }

    
    /**
     * Draw the game over screen
     */
    private void drawGameOver (Graphics g) {        
        // Starts below the title image plus a gap, or below two large-font lines when there is no
        // title image; a panel image replaces this with the panel top plus 24.
        int y = main.layout.gap + (main.layout.titleImage == null ? 2 * res.largeFont.getLineHeight() : main.layout.titleImage.getHeight() + main.layout.gap);
        int cx = 0;
        int cy = y;
        
        // draw dialog background
        Image panel = main.menuCanvas.panelImage;
        if (panel != null) {
            cx = res.screenWidth / 2 - panel.getWidth() / 2;
            // Centres the panel on the screen, shifted 10 px down.
            cy = res.screenHeight / 2 - panel.getHeight() / 2 + 10;
            g.drawImage (panel, cx, cy, Graphics.TOP | Graphics.LEFT);
            
            y = cy + 24;
        }
                
        String text = "Your score";
        cx = res.screenWidth / 2  - res.largeFont.stringWidth (text) / 2;        
        res.largeFont.drawString (g, text, cx, y);
        y += res.largeFont.getLineHeight() + main.layout.step;
        
        // The score shown is read from main.singlePlayerCanvas, not from this instance's own score
        // field.
        text = "" + main.singlePlayerCanvas.score;
        cx = res.screenWidth / 2  - res.smallFont.stringWidth (text) / 2;        
        res.smallFont.drawString (g, text, cx, y);
        y += res.largeFont.getLineHeight() + main.layout.step;
     
        text = "Highscore";
        cx = res.screenWidth / 2  - res.largeFont.stringWidth (text) / 2;        
        res.largeFont.drawString (g, text, cx, y);
        y += res.largeFont.getLineHeight() + main.layout.step;
        
        text = res.score;
        cx = res.screenWidth / 2  - res.smallFont.stringWidth (text) / 2;      
        res.smallFont.drawString (g, text, cx, y);
        y += res.largeFont.getLineHeight() + main.layout.step;
        
        // res.score holds the stored highscore as a decimal string and is raised only later, in
        // keyPressed, so here it still holds the previous best; Integer.parseInt throws
        // NumberFormatException if the string is not numeric.
        boolean newHighScore = score > Integer.parseInt(res.score) ? true : false;
        
        text = newHighScore ? "Wow! Congratulations, that's a new highscore. Can you do it again?" : "Oh boy, that was weak. Give it another try.";        
        // The message is wrapped to 140 px, split at the inserted newlines, and each line is
        // centred on its own.
        String[] lines = BitmapFont.splitToArray("\n", res.smallFont.wrap(text, 140));
        for (int i = 0; i < lines.length; i++) {
           res.smallFont.drawString(g, lines[i], res.screenWidth / 2  - res.smallFont.stringWidth (lines[i]) / 2, y);
           y += res.smallFont.getLineHeight() + 3;
        }
        
        main.layout.drawMesh (g, res.screenWidth, res.screenHeight);
    }
    
    
    /**
     * draws the current screen, adopting a larger canvas size if reported
     */
    public final void paint (Graphics g) {
        // The reported canvas size can grow after construction; the shared screen size is only
        // ever raised here, never lowered.
        if (getWidth() > res.screenWidth) res.screenWidth = getWidth();
        if (getHeight() > res.screenHeight) res.screenHeight = getHeight();
        
        // clip screen = faster paints
        g.setClip (0, 0, res.screenWidth, res.screenHeight);
        
        // fill background
        if (main.layout != null) main.layout.drawBackground (g, res.screenWidth, res.screenHeight);
        
        // draw a gaming field        
        if (state == 1) {
            main.layout.drawMesh (g, res.screenWidth, res.screenHeight);
            
            // draw gaming interface
            if (!paused) {
                    
                // Without shake the field sits at originX. During shake, both axes move by the
                // timer minus a random value; with a timer of 20 the offset is 20 -
                // res.randomInt(40).
                int shakeOffsetX = originX;
                int shakeOffsetY = 0;	
                
                if (shakeTimer > 0) {
                    shakeOffsetX = originX + shakeTimer - res.randomInt(2 * shakeTimer);
                    shakeOffsetY = originY + shakeTimer - res.randomInt(2 * shakeTimer);
                    shakeTimer--;
                }
               
                // pixel movement per frame
                scrollSpeed = -baseScrollSpeed;              
                
                // update all sprite positions and draw them
                for (int i=0; i < tiles.size(); i++) {
                    Obstacle tile = (Obstacle) tiles.elementAt(i);
                    
                    if (tile == null) {
                        continue;
                    }
                    
                    // scroll the tile
                    tile.move(0 * direction, scrollSpeed * direction);

                    // Tiles with visible 0 or an out-of-range kind still scroll and wrap but are
                    // not drawn.
                    if (tile.visible > 0 && tile.kind >= 0 && tile.kind < blockImages.length) {
                        int cx = shakeOffsetX + tile.x;
                        int cy = shakeOffsetY + tile.y;
                        g.drawImage (blockImages[tile.kind], cx, cy, Graphics.TOP | Graphics.LEFT);
                    }
                   
                    if (tile.pickup != null && tile.pickup.type >= 0 && tile.pickup.type < itemImages.length) {                     
                    	// Centres the pickup horizontally on the tile, half a tile height above
                    	// its top, plus the halved bob offset.
                    	int cx = shakeOffsetX + tile.x + tileWidth / 2 - Pickup.width / 2 + 4;
                        int cy = shakeOffsetY + tile.y - tileHeight / 2 - Pickup.height / 2 + 4 + bobOffsets[frameIndex] / 2;
                        g.drawImage (itemImages[tile.pickup.type], cx, cy, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    
                   
                    // Moves a tile that has left the screen to the far end of the grid. With 7
                    // rows of 68 px, a tile at y = -68 jumps by 476 to 408 and then gets a new
                    // random kind.
                    if (direction > 0 && tile.y <= -tileHeight) {
                        tile.y += rows * tileHeight;
                        tile.randomizeKind(false);
                    } else if (direction < 0 && tile.y >= res.screenHeight + tileHeight) {
                        tile.y -= rows * tileHeight;
                        tile.randomizeKind(false);
                    }                    
                }       
                
                // update all player positions and draw them
                boolean enemyCanBeDrawn = true; // enemies move only once per frame
                // Players that stay in play are copied into this list, which replaces players
                // after the loop, so dropped players disappear in the same frame.
                Vector newPlayers = new Vector();
                for (int i=0; i < players.size(); i++) {
                    Player player = (Player) players.elementAt(i);
                    
                    if (player == null) {
                        continue;
                    }
                                        
                    // update all enemy positions and draw them   
                    for (int j=0; j < enemies.size(); j++) {
                        Hitbox enemy = (Hitbox) enemies.elementAt(j);
                        
                        if (enemy == null) {
                            continue;
                        }
                        
                        // update enemy position                                                                   
                        if (enemyCanBeDrawn) {
                            // This guard is true only for the first player, so enemies move,
                            // respawn and are drawn once per frame, while every player is still
                            // tested against every enemy for collisions.
                            enemy.x += enemy.speed * enemy.direction;
                            enemy.y += scrollSpeed * direction;

                            // respawn enemy, if it is offscreen
                            if (enemy.direction > 0) {
                                // Rightward enemies respawn once past their own exitX; leftward
                                // ones once x drops below -100.
                                if (enemy.x > enemy.exitX) {
                                    respawnEnemy (enemy);
                                }
                            } else {
                                if (enemy.x < -100) {
                                    respawnEnemy (enemy); 
                                }
                            }
                            
                            // draw enemy
                            int cx = shakeOffsetX + enemy.x;
                            int cy = shakeOffsetY + enemy.y;
                            g.drawImage (enemyImages[0], cx, cy, Graphics.TOP | Graphics.LEFT);
                        }

                        // detect collision
                        if (player.isNotFalling() && player.overlaps(enemy)) {
                            // Only players for which isNotFalling holds react to touching an
                            // enemy.
                            player.knockback(enemy);
                        }
                    }
                    
                    enemyCanBeDrawn = false;
                    
                    // move the player; players that are no longer in play are dropped
                    if (player.update(tiles)) {
                        // advance animation frame
                        player.animFrame++;
                        // Wraps the frame at the count for the current state; for example, state 3
                        // cycles through frames 0 to 3.
                        if (player.animFrame >= playerFrameCounts[player.state]) {
                            player.animFrame = 0;
                        }

                        // draw player
                        int cx = shakeOffsetX + player.posX - playerImages[0][0].getWidth() / 2;
                        int cy = shakeOffsetY + player.posY - playerImages[0][0].getHeight() + 8;
                        g.drawImage (playerImages[player.state][player.animFrame], cx, cy,
                            Graphics.TOP | Graphics.LEFT);

                        // draw flying icon                        
                        if (player.flying) {
                            cx = shakeOffsetX + player.posX + 10;
                            cy = shakeOffsetY + player.posY - Player.hitHeight - Pickup.height / 4;
                            // The fly icon sits 10 px right of posX, above the player's hit
                            // height.
                            g.drawImage (itemImages[Pickup.TYPE_FLY], cx, cy, Graphics.TOP | Graphics.LEFT);
                        }

                        newPlayers.addElement(player);
                    } else if (player.effectTimer > 0) {
                    	// A dropped player with effectTimer above zero is reset but is still left
                    	// out of newPlayers.
                    	player.reset();
                    }
                }
                
                players = newPlayers;
                
                // add another player, if the current one is missing
                if (players.size() <= 0) {
                    // A new player spawns while lives remain; a life is subtracted, and the blink
                    // started, only if loseLifeRequested was set.
                    if (lives > 0) {
                        if (loseLifeRequested) {
                            lives--;
                            blinkTimer=20;
                        }
                        
                    	addPlayer();
                    	loseLifeRequested = false;
                    } else {                
                		// Out of lives: the loop sound stops, state 2 switches paint and
                		// keyPressed to the game-over screen, and tiles and players are released,
                		// which is why keyReleased checks players for null.
                		main.stopSoundLoop();
                		main.playEventSound("gameover");
                		state = 2;			
                		running = false;  // stop game and render loop       		
                		
                		// clean up
                		state = 2;
                		
                		if (tiles != null) {
                			tiles = null;
                		}
                		
                		if (players != null) {
                			players = null;
                		}
                    }
                }
                
                // draw game information
                String score = "Score" + ": " + this.score;
                res.largeFont.drawString(g, score, 3, 5);
                
                String lives = "Lives" + ": " + this.lives;                
                // Blinks by skipping the label on odd blinkTimer values; with zero lives the label
                // is drawn steadily.
                if (this.lives > 0 && blinkTimer > 0) {
                	if (blinkTimer % 2 == 0) {
                        res.largeFont.drawString (g, lives, res.screenWidth - 3 - res.largeFont.stringWidth (lives), 5);                		
                	}
                	
                	blinkTimer--;
                } else {
                    res.largeFont.drawString (g, lives, res.screenWidth - 3 - res.largeFont.stringWidth (lives), 5);
                }
                
                // The left soft label reads Pause while playing and Continue while paused,
                // matching what the left soft key does in keyPressed.
                res.drawLeftAligned (g, "Pause");
                
            } else {
                String text = "Pause";
                // While paused nothing moves: no tile, enemy, player or timer code runs, so
                // shakeTimer and blinkTimer also hold.
                res.largeFont.drawString (g, text, res.screenWidth / 2 - res.largeFont.stringWidth(text) / 2, 5);
                
                res.drawLeftAligned (g, "Continue");
            }
            
            res.drawRightAligned (g, "Quit");
            
            // draw game over screen            
        } else if (state == 2) {
            main.menuCanvas.drawLogo (g);
            drawGameOver(g);
            
            res.drawLeftAligned (g, "Continue");            
        }
        
        // debug output
        g.setColor (255, 0, 0);
        // Drawn on top of every screen in red at y = 30.
        g.drawString (debugText, 2, 30, Graphics.TOP | Graphics.LEFT);       
    }
    
    
    //
    // Pointer actions
    //
    
    /**
     * pointer actions, if allowed on device
     */
    protected final void pointerPressed (int x, int y) {
        // left soft key area
        if (x > 0 && x < res.screenWidth / 3 && y > res.screenHeight - main.layout.meshOffset && y < res.screenHeight) {
            // The bottom strip, as tall as main.layout.meshOffset, acts as the soft-key bar: its
            // left third presses the left soft key and its right third the right one.
            keyPressed (res.leftSoftKey);
            return;
        }
        
        // right soft key area
        if (x > res.screenWidth - res.screenWidth / 3 && x < res.screenWidth &&
                y > res.screenHeight - main.layout.meshOffset && y < res.screenHeight) {
            keyPressed (res.rightSoftKey);
            return;
        }
        
        if (state == 1 && !paused) {
            // In play, the outer quarters map to left and right, and the top and bottom thirds of
            // the middle map to up and down. For example, on a 240 px wide screen x below 60 is
            // left and x above 180 is right; taps in the centre send nothing.
            if (x < res.screenWidth / 4) {
                keyPressed (Canvas.KEY_NUM4);
                
            } else if (x > res.screenWidth - res.screenWidth / 4) {
                keyPressed (Canvas.KEY_NUM6);
                                
            } else if (y < res.screenHeight / 3) {
                keyPressed (Canvas.KEY_NUM2);
                
            } else if (y > res.screenHeight - res.screenHeight / 3) {
               keyPressed (Canvas.KEY_NUM8);
            }
        }
    }
    
    
    protected final void pointerDragged (int x, int y) {
    }
    
    
    protected final void pointerReleased (int x, int y) {
        if (state == 1 && !paused) {
            // clear player input after pointer release
            for (int i=0; i < players.size(); i++) {
                Player player = (Player) players.elementAt(i);
                
                if (player == null) {
                    continue;
                }
                
                // Taps only emulate key presses, never key releases, so lifting the finger clears
                // every player's input here.
                player.inputCode = 0;
            }
        }
    }
    
    
    
    //
    // handle button actions
    //
    
    /**
     * default event for pressed buttons
     */
    public final void keyPressed (int k) {
        // release thread, play a sound and leave the game screen
        if (res.isRightSoftKey(k)) {
            // The right soft key leaves from any state; clearing gameThread ends the run loop
            // after its current pass.
            gameThread = null;
            
            main.playEventSound("plop");
            
            main.doLoadingStage(Main.LS_MAINMENU);
            return;
        }
        
        if (state == 1) {          
            if (!paused) {
                // in game control
                if (res.isLeftSoftKey(k)) {                                       
                    main.stopSoundLoop();
                    // Stopping the sound and setting paused freezes paint's simulation until the
                    // left soft key is pressed again.
                    pauseGame();
                    return;
                }
                
                
                // Number keys 2, 4, 6 and 8 override the device's game-action mapping.
                int event = this.getGameAction(k);
                
                // map number keys to moving directions
                if (k == Canvas.KEY_NUM2) event = Canvas.UP;
                if (k == Canvas.KEY_NUM4) event = Canvas.LEFT;
                if (k == Canvas.KEY_NUM6) event = Canvas.RIGHT;
                if (k == Canvas.KEY_NUM8) event = Canvas.DOWN;
                
                for (int i=0; i < players.size(); i++) {
                    Player player = (Player) players.elementAt(i);
                    
                    if (player == null) {
                        continue;
                    }
                    
                    // stunned players only take the raw input code
                    if (!player.stunned) {
                        // drop down from object gravity
                        if ((player.mirrored && event == Canvas.DOWN) || (!player.mirrored && event == Canvas.UP)) {
                            if (player.isStandingOnObject()) {
                                player.updateStateFromSpeed();
                            }
                            
                            continue;
                        }
                        
                        // start sliding down from springs
                        if ((player.mirrored && event == Canvas.UP) || (!player.mirrored && event == Canvas.DOWN)) {
                            if (player.isOnSpring()) {
                                player.startSlide();
                            }
                            
                            continue;
                        }
                    }
                    
                    // place input
                    player.inputCode = event;
                }
                
                return;                       
            } else {
                if (res.isLeftSoftKey(k)) {                        
                    main.startSoundLoop();
                    
                    // continue game
                    long now = System.currentTimeMillis();
                    // Adds the paused span to the running total before resuming.
                    pausedTime += (now - pauseStart);
                    paused = false;
                    
                    return;
                }
            }
                        
        } else if (state == 2) { // displays game over screen            
            if (res.isLeftSoftKey(k)) {
                // Stores the session score as the new highscore string only if it beats the parsed
                // old one, then returns to the main menu.
                int oldscore = Integer.parseInt(res.score);
                if ( score> oldscore) {
                    res.score = ""+score;
                }
                main.playEventSound("plop");
                        
                main.doLoadingStage(Main.LS_MAINMENU);
            }
        }
    }
    

    /**
     * releases the arrow button to prevent further movement
     */
    public final void keyReleased (int k) {
        int gameAction=this.getGameAction(k);
        
        // map number keys to moving directions
        if (k==Canvas.KEY_NUM2) gameAction=Canvas.UP;
        if (k==Canvas.KEY_NUM4) gameAction=Canvas.LEFT;
        if (k==Canvas.KEY_NUM6) gameAction=Canvas.RIGHT;
        if (k==Canvas.KEY_NUM8) gameAction=Canvas.DOWN;
        // Key 5 maps to FIRE only on release; keyPressed has no such mapping.
        if (k==Canvas.KEY_NUM5) gameAction=Canvas.FIRE;
        
        // no players after game over
        if (players == null) {
            return;
        }
        
        for (int i=0; i < players.size(); i++) {
            Player player = (Player) players.elementAt(i);
            
            if (player == null) {
                continue;
            }
            
            if (player.stunned) {
            	// A stunned player loses input only on FIRE or when the released key is the one it
            	// holds.
            	if (gameAction == Canvas.FIRE || player.inputCode == gameAction) {
            		player.inputCode = 0;
            	}
            	
            	continue;
            }
            
            if (gameAction == Canvas.FIRE) {
            	player.inputCode = 0;
            }
            
            // Up and down releases are ignored for non-stunned players, since keyPressed never
            // stores those for them.
            if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            	player.inputCode = 0;
            }
        }
    }
    
    private void startThread () {
        // Creates a thread only when none is registered, so repeated showNotify calls do not start
        // a second loop.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    //heart and source of every run() method
    private Thread gameThread = null;
    
    /**
     * Loops while gameThread still refers to this thread, so setting it to null elsewhere ends the
     * loop after the current pass.
     */
    public final void run() {
        try {                            
            Thread thisThread = Thread.currentThread();
           
            while (gameThread == thisThread){
                // An exception inside one pass is caught within the loop, so the loop keeps
                // running.
                try  /* loop indefinitely */  {
                    // Wrapped with the modulo before paint reads it as an index into bobOffsets.
                    frameIndex = (frameIndex + 1) % bobOffsets.length; // paint never sees it past the end
                    
                    // end the trial session once its time limit has passed
                    if (state == 1 && !paused && !main.isFullVersion && System.currentTimeMillis() > endTime) {
                        gameThread = null;
                        
                        main.stopSoundLoop();
                        main.doLoadingStage(70);
                    }                                 
                    
                    repaint(); 
                    // serviceRepaints waits for the pending paint, so paint, which also advances
                    // the simulation, finishes before the sleep of res.frameDelay ms.
                    serviceRepaints();                                      
                    Thread.sleep(res.frameDelay); // frame delay                                      
                } catch(Exception ex){ /* swallow it */  }
            }                                      
        } catch(Exception e){ /* swallow it */  }
    }
    
                    
    
    public final void showNotify() {
        System.out.println("start");
        // The game stays paused after being shown again until the left soft key resumes it.
        startThread(); 
    }
           
    public final void hideNotify(){                               
        System.out.println("stop");
        // Hiding the canvas pauses the game and stops the loop; showNotify starts a new thread
        // later.
        pauseGame();
        gameThread = null;
    }
    
}
