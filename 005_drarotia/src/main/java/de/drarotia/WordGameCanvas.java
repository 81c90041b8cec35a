/*
 * Runs a letter-grid word game on a full-screen canvas: the player chains adjacent tiles into a
 * word, and a valid word scores the sum of its tile values times the product of their styles. A
 * board is either freshly filled or rebuilt from a string made by serializeBoard. After that, one
 * ticker thread counts down the timer, drives the shuffle animation and repaints each frame. Key
 * and pointer events move the cursor and feed selectLetter, which scores words and calls
 * dropLetters to settle columns and refill them. The thread, the event handlers and paint all read
 * and write the same grid, selection, word and timing fields. A disabled tile that reaches the
 * bottom row switches to the game-over state, whose screen stays until the left soft key is
 * pressed.
 */
package de.drarotia;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WordGameCanvas extends Canvas implements Runnable
{
  private Main midlet;

  private GameConfig config;

  /**
   * Game phase: 0 before setupBoard, 1 while playing, 2 after game over; paint, keyPressed and run
   * branch on it.
   */
  private int state=0;

  public int score=0;

  /**
   * Either empty or "remove" while the shuffle animation runs; any other value blocks cursor keys
   * in keyPressed.
   */
  private String pendingAction="";

  /**
   * Has two uses. During a shuffle it is the shrinking tile size drawn by paint: it is halved each
   * tick until it reaches 1. After game over it is the fall step added to originY, and it doubles
   * each frame.
   */
  private int dropOffset=0;

  /**
   * Indexed as [row][column]; a null cell is a tile removed by a solved word or crushed by a
   * disabled tile, waiting for dropLetters.
   */
  private Tile[][] grid;

  private int originX=0;

  private int originY=0;

  private int cellSize=30;

  private Image[] cellImages;

  private Image bonusImage;

  private int bonusTimer=0;

  private Image linksImage;

  private String message="";

  private WordDictionary letterPool=null;

  private int[] waveOffsets={ 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };

  private int waveIndex=0;

  /**
   * Selected tiles in selection order; word is always their labels concatenated in the same order.
   */
  private Vector selection=null;

  private String word="";

  private boolean wordValid=false;

  private String bonusWord="";

  /**
   * Solved words still to go before a new bonusWord is drawn; this count runs only while bonusWord
   * is empty.
   */
  private int bonusCountdown=10;

  private int columns=0;

  private int rows=0;

  private int cursorColumn=0;

  private int cursorRow=0;

  private String bestWord="";

  private int bestScore=0;

  /**
   * Solved words left before another top-row tile is disabled; it resets to refillInterval, which
   * shrinks after each use but never below 5.
   */
  private int refillCountdown=20;

  private int refillInterval=20;

  private int messageTimer=0;

  /**
   * Measured in ticker frames: run decrements timeLeft once per frame, and each timeout shortens
   * timeLimit by 10.
   */
  private int timeLimit=250;

  private int timeLeft=250;

  private Thread ticker=null;

  public WordGameCanvas(Main main,GameConfig config)
  {
    setFullScreenMode(true);
    midlet=main;
    this.config=config;
    letterPool=new WordDictionary(this.config);
  }

  /**
   * Resets all per-game counters and lays out the grid for the current screen, e.g. 240x320 with
   * 30-pixel cells gives 7 columns ((240-10)/30) and 8 rows ((320-70)/30), with originX = 120-105
   * = 15. A null board fills every cell at random. Otherwise board[0] holds rows split by "\n",
   * cells by ";" and fields "label,style,disabled", and board[1] holds the score. The saved layout
   * must have at least as many rows and columns as the current screen yields, or parsing runs past
   * the array.
   */
  private void setupBoard(String[] board)
  {
    score=0;
    selection=new Vector();
    word="";
    pendingAction="";
    wordValid=false;
    bestWord="";
    bestScore=0;
    refillCountdown=20;
    refillInterval=20;
    bonusCountdown=10;
    bonusTimer=0;
    messageTimer=0;
    timeLimit=250;
    timeLeft=250;
    columns=(config.screenWidth-10)/cellSize;
    rows=(config.screenHeight-70)/cellSize;
    originX=(config.screenWidth/2)-((columns*cellSize)/2);
    originY=40+((config.screenHeight-60)/2)-((rows*cellSize)/2)-(cellSize/4);
    cursorColumn=columns/2;
    cursorRow=rows/2;
    grid=new Tile[rows][columns];
    if(board==null)
    {
      fillBoard(false);
    }
    else
    {
      // Each rebuilt tile gets a first coordinate pair above the board (negative y) and a second
      // pair at its cell; odd columns sit half a cell lower, matching the offset grid.
      String[] tokens=BitmapFont.splitToArray("\n",board[0]);
      score=Integer.parseInt(board[1]);
      for(int r=0;r<rows;r++)
      {
        String[] cells=BitmapFont.splitToArray(";",tokens[r]);
        for(int c=0;c<columns;c++)
        {
          String[] fields=BitmapFont.splitToArray(",",cells[c]);
          String letter=fields[0];
          int letterValue=letterPool.letterScore(letter);
          grid[r][c]=new Tile(letter,letterValue,(c*cellSize),
            -(cellSize+(((rows-r)*cellSize)+((c%2==0)?0:(cellSize/2)))),
            (c*cellSize),(r*cellSize)+((c%2==0)?0:(cellSize/2)),
            r,c,Integer.parseInt(fields[1]));
          grid[r][c].disabled=(fields[2].equals("1"));
        }
      }
    }
    // The ticker starts only after the grid exists, because run and paint index into it.
    state=1;
    startThread();
  }

  /**
   * Gives a new style-1 letter to every empty or non-disabled cell, so disabled tiles survive a
   * refill. It also resets the timer: timeLeft gets the old limit and the limit then drops by 5,
   * so timeLeft starts 5 above timeLimit. With fillTop set, the top-row cell in one random column
   * becomes disabled, but only if that cell was just refilled.
   */
  private void fillBoard(boolean fillTop)
  {
    timeLeft=timeLimit;
    timeLimit-=5;
    int disableCol=GameConfig.randomInt(columns);
    for(int r=0;r<rows;r++)
    {
      for(int c=0;c<columns;c++)
      {
        if(grid[r][c]==null||!grid[r][c].disabled)
        {
          String letter=letterPool.randomLetter();
          int letterValue=letterPool.letterScore(letter);
          grid[r][c]=new Tile(letter,letterValue,(c*cellSize),
            -(cellSize+(((rows-r)*cellSize)+((c%2==0)?0:(cellSize/2)))),
            (c*cellSize),(r*cellSize)+((c%2==0)?0:(cellSize/2)),
            r,c,1);
          if(fillTop&&r==0&&c==disableCol)
          {
            grid[r][c].disabled=true;
          }
        }
        grid[r][c].selected=false;
      }
    }
    selection=new Vector();
    word="";
  }

  /**
   * Changes only the phase and score; the grid, timer and selection keep their current values.
   */
  public final void restart()
  {
    state=1;
    score=0;
  }

  /**
   * Loads the tile images c1.png to c6.png plus the bonus and link sprites. Screens narrower than
   * 240 pixels use 25-pixel cells, and this has to be set before setupBoard derives the column and
   * row counts from cellSize.
   */
  public final void initialize(String[] serialized)
  {
    cellImages=new Image[6];
    for(int i=0;i<cellImages.length;i++)
    {
      cellImages[i]=
        GameConfig.loadImage(new StringBuffer().append("/game/c").append(i+1).append(".png").toString());
    }
    bonusImage=GameConfig.loadImage("/game/bonus.png");
    linksImage=GameConfig.loadImage("/game/links.png");
    if(config.screenWidth<240)
    {
      cellSize=25;
    }
    setupBoard(serialized);
  }

  /**
   * Releases the images and the letter pool's data. The grid and the ticker are left as they are.
   */
  public final void purgeResources()
  {
    System.out.println("purgeResources@PageCamvas");
    if(cellImages!=null)
    {
      for(int i=0;i<cellImages.length;i++)
      {
        cellImages[i]=null;
      }
    }
    bonusImage=null;
    linksImage=null;
    letterPool.clear();
  }

  /**
   * Compares the score with the stored highscore string, which must parse as an integer. It then
   * stacks the title, the result, the highscore and the wrapped comment, centred vertically over
   * room for the comment lines plus five more.
   */
  private void paintGameOver(Graphics g)
  {
    boolean newHighscore=score>Integer.parseInt(config.score);
    String highscore=config.score;
    String comment;
    if(newHighscore)
    {
      comment="Wow! Congratulations, that\u00b4s a new highscore. Can you do it again?";
    }
    else
    {
      comment="Oh boy, that was weak. Give it another try.";
    }
    String text=config.smallFont.wrapText(comment,140);
    String[] lines=BitmapFont.splitToArray("\n",text);
    String title="Game Over!";
    config.largeFont.drawString(g,title,
      (config.screenWidth/2)-(config.largeFont.stringWidth(title)/2),13);
    int y=45+((config.screenHeight-70)/2)-
      (((lines.length+5)*config.smallFont.getLineHeight())/2);
    String resultLabel="Your result";
    config.largeFont.drawString(g,resultLabel,
      (config.screenWidth/2)-(config.largeFont.stringWidth(resultLabel)/2),y);
    y+=config.largeFont.getLineHeight()+midlet.hud.lineGap;
    String scoreText=new StringBuffer().append("").append(score).toString();
    config.smallFont.drawString(g,scoreText,
      (config.screenWidth/2)-(config.smallFont.stringWidth(scoreText)/2),y);
    y+=config.largeFont.getLineHeight()+midlet.hud.lineGap;
    String highscoreLabel="Highscore";
    config.largeFont.drawString(g,highscoreLabel,
      (config.screenWidth/2)-(config.largeFont.stringWidth(highscoreLabel)/2),y);
    y+=config.largeFont.getLineHeight()+midlet.hud.lineGap;
    config.smallFont.drawString(g,highscore,
      (config.screenWidth/2)-(config.smallFont.stringWidth(highscore)/2),y);
    y+=config.largeFont.getLineHeight()+midlet.hud.lineGap;
    for(int i=0;i<lines.length;i++)
    {
      String line=lines[i];
      config.smallFont.drawString(g,line,
        (config.screenWidth/2)-(config.smallFont.stringWidth(line)/2),y);
      y+=config.smallFont.getLineHeight()+3;
    }
  }

  /**
   * The canvas can be larger than the configured size, so the config grows to match before
   * clipping and layout use it.
   */
  public final void paint(Graphics g)
  {
    if(getWidth()>config.screenWidth)
    {
      config.screenWidth=getWidth();
    }
    if(getHeight()>config.screenHeight)
    {
      config.screenHeight=getHeight();
    }
    g.setClip(0,0,config.screenWidth,config.screenHeight);
    if(midlet.hud!=null)
    {
      midlet.hud.paintBackground(g,config.screenWidth,config.screenHeight);
    }
    if(state==1)
    {
      int valueSum=0;
      int factor=1;
      // During a shuffle, every tile that is not disabled is drawn dropOffset pixels square and
      // offset by half of (cellSize - dropOffset), so it shrinks toward its cell centre; disabled
      // tiles keep full size.
      boolean dropping=pendingAction.equals("remove");
      if(grid!=null)
      {
        for(int r=0;r<grid.length;r++)
        {
          for(int c=0;c<grid[0].length;c++)
          {
            if(grid[r][c]!=null)
            {
              if(dropping&&!grid[r][c].disabled)
              {
                grid[r][c].draw(g,
                  originX+(cellSize/2)-(dropOffset/2),
                  originY+(cellSize/2)-(dropOffset/2),
                  wordValid,config,dropOffset,dropOffset,dropping);
              }
              else
              {
                grid[r][c].draw(g,originX,originY,
                  wordValid,config,cellSize,cellSize,false);
              }
              // The word score shown in the HUD is built up here: it adds selected values and
              // multiplies selected styles.
              if(grid[r][c].selected)
              {
                valueSum+=grid[r][c].value;
                factor*=grid[r][c].style;
              }
            }
          }
        }
      }
      g.setColor(16777215);
      g.setColor(0x97);
      // Nested rectangles draw a thick cursor frame; for odd columns the frame is shifted down by
      // half a cell to match the offset grid.
      g.drawRect(originX+(cursorColumn*cellSize)-2,
        originY+
          (cursorRow*cellSize)+((cursorColumn%2==0)?0:(cellSize/2))-2,
        cellSize+3,cellSize+3);
      g.drawRect(originX+(cursorColumn*cellSize)-1,
        originY+
          (cursorRow*cellSize)+((cursorColumn%2==0)?0:(cellSize/2))-1,
        cellSize+1,cellSize+1);
      g.drawRect(originX+(cursorColumn*cellSize)+1,
        originY+
          (cursorRow*cellSize)+((cursorColumn%2==0)?0:(cellSize/2))+1,
        cellSize-3,cellSize-3);
      g.drawRect(originX+(cursorColumn*cellSize)+2,
        originY+
          (cursorRow*cellSize)+((cursorColumn%2==0)?0:(cellSize/2))+2,
        cellSize-5,cellSize-5);
      g.setColor(16777215);
      g.drawRect(originX+(cursorColumn*cellSize),
        originY+
          (cursorRow*cellSize)+((cursorColumn%2==0)?0:(cellSize/2)),
        cellSize-1,cellSize-1);
      // Draws a connector between each pair of consecutive selected tiles, centred on the midpoint
      // of their centres. sx picks the sprite column (0 when the previous tile is to the left, 1
      // for the same column, 2 when it is to the right), and sy picks row 1 when the previous tile
      // is lower. For example, current at (0,0) and previous at (30,15) with 30-pixel cells give a
      // midpoint of (30,22), sx=2 and sy=1.
      if(selection!=null&&selection.size()>1)
      {
        for(int i=1;i<selection.size();i++)
        {
          Tile prev=(Tile)selection.elementAt(i-1);
          Tile cur=(Tile)selection.elementAt(i);
          int x1=cur.targetX+(cellSize/2);
          int x2=prev.targetX+(cellSize/2);
          int y1=cur.targetY+(cellSize/2);
          int y2=prev.targetY+(cellSize/2);
          int cx=x1-((x1-x2)/2);
          int cy=y1-((y1-y2)/2);
          int sx=0;
          int sy=0;
          if(x1==x2)
          {
            sx=1;
          }
          else if(x2>x1)
          {
            sx=2;
          }
          if(y2>y1)
          {
            sy=1;
          }
          // pick the matching link frame from the sprite sheet
          int clipX=originX+cx-6;
          int clipY=originY+cy-7;
          g.setClip(clipX,clipY,13,14);
          g.drawImage(linksImage,clipX-(sx*13),clipY-(sy*14),Graphics.TOP|Graphics.LEFT);
          g.setClip(0,0,config.screenWidth,config.screenHeight);
        }
      }
      int wordScore=valueSum*factor;
      // bonusTimer counts down one step per paint, so the bonus image slides up by one pixel per
      // frame for 20 frames after a bonus word.
      if(bonusTimer>0&&bonusImage!=null)
      {
        g.drawImage(bonusImage,(config.screenWidth/2)-
          (bonusImage.getWidth()/2),(config.screenHeight/2)-
          bonusImage.getHeight()+bonusTimer,Graphics.TOP|Graphics.LEFT);
        bonusTimer--;
      }
      if(messageTimer>0&&message!=null&&!message.equals(""))
      {
        config.largeFont.drawString(g,message,
          (config.screenWidth/2)-(config.largeFont.stringWidth(message)/2),
          (config.screenHeight/2)-40+(2*messageTimer));
        messageTimer--;
      }
      String scoreText=new StringBuffer().append("Score").append(": ").
          append(score).toString();
      config.largeFont.drawString(g,scoreText,8,7);
      String wordText=new StringBuffer().append("Word").append(": ").
          append(word).append((wordValid?new StringBuffer().append(" (").
          append(wordScore).append(")").toString():"")).toString();
      config.smallFont.drawString(g,wordText,8,22);
      g.setColor(427635);
      g.fillRoundRect(config.screenWidth-53,7,45,12,8,8);
      // The bar is the percentage of time left, halved and capped at 41 pixels. timeLeft can start
      // above timeLimit: for example, 250 left against a limit of 245 gives 102/2 = 51, which is
      // capped to 41.
      int barWidth=(((timeLeft*100)/timeLimit)/2);
      if(barWidth>41)
      {
        barWidth=41;
      }
      g.setColor(83002);
      g.fillRect(config.screenWidth-51,9,40,7);
      g.setColor(11927542);
      g.fillRect(config.screenWidth-51,9,barWidth-1,7);
      g.setColor(0);
      g.fillRect(config.screenWidth-60,7,14,14);
      g.fillRect(config.screenWidth-61,6,14,14);
      g.setColor(0xFF0000);
      g.fillRect(config.screenWidth-60,7,11,11);
      g.setColor(16770977);
      g.drawRect(config.screenWidth-60,7,10,10);
      String factorText="x "+factor;
      config.smallFont.drawString(g,factorText,
        (config.screenWidth-8)-config.smallFont.stringWidth(factorText),22);
      config.drawLeftLabel(g,"Shuffle");
      config.drawRightLabel(g,"Quit");
    }
    else if(state==2)
    {
      // After game over, the board drops by a doubling step each frame (1, 2, 4, ...) until its
      // origin passes the bottom of the screen; then only the result screen is drawn.
      if(originY<config.screenHeight)
      {
        if(grid!=null)
        {
          originY+=dropOffset;
          dropOffset<<=1;
          for(int r=0;r<grid.length;r++)
          {
            for(int c=0;c<grid[0].length;c++)
            {
              if(grid[r][c]!=null)
              {
                grid[r][c].draw(g,originX,originY,wordValid,config,
                  cellSize,cellSize,false);
              }
            }
          }
        }
      }
      paintGameOver(g);
      config.drawLeftLabel(g,"Continue");
    }
  }

  /**
   * Handles a confirm on the cursor cell, in one of four cases. Confirming the last selected tile
   * submits the word if the dictionary accepts it, and otherwise removes that tile from the
   * selection. Confirming an earlier selected tile cuts the selection back to just before it. An
   * adjacent tile is appended, while any other tile starts a new selection. Starting a selection
   * passes its first letter to letterPool.loadDictionary.
   */
  private void selectLetter()
  {
    Tile current=grid[cursorRow][cursorColumn];

    System.out.println(new StringBuffer()
            .append("thisLetter: ")
            .append(current.column)
            .append(" / ")
            .append(current.row)
            .append(" / ")
            .append(current.label)
            .toString());

    int selectedIndex=selection.indexOf(current);
    boolean solved=false;

    if(selection!=null&&selection.size()>=1)
    {
      Tile lastLetter=(Tile)selection.lastElement();

      System.out.println(new StringBuffer()
              .append("lastLetter: ")
              .append(lastLetter.column)
              .append(" / ")
              .append(lastLetter.row)
              .append(" / ")
              .append(lastLetter.label)
              .toString());

      if(cursorColumn==lastLetter.column&&cursorRow==lastLetter.row)
      {
        if(letterPool.isWord(this.word))
        {
          solved=true;
        }
        else
        {
          grid[cursorRow][cursorColumn].selected=false;
          selection.removeElementAt(selection.size()-1);
          if(word.length()==1)
          {
            word="";
            selection=new Vector();
            grid[cursorRow][cursorColumn].selected=false;
          }
          else if(word.length()>1)
          {
            word=word.substring(0,word.length()-1);
          }
          System.out.println(word);
        }
      }
      else if(selectedIndex!=-1)
      {
        // Everything from the tapped tile onward is unselected, so tapping the second of four
        // selected tiles leaves only the first.
        Vector kept=new Vector();
        String keptWord="";
        for(int k=0;k<selection.size();k++)
        {
          Tile tile=(Tile)selection.elementAt(k);
          if(k>=selectedIndex)
          {
            grid[tile.row][tile.column].selected=false;
          }
          else
          {
            kept.addElement(grid[tile.row][tile.column]);
            keptWord=
              new StringBuffer().append(keptWord).append(grid[tile.row][tile.column].label).toString();
          }
        }
        selection=kept;
        word=keptWord;
      }
      else
      {
        lastLetter=(Tile)selection.lastElement();
        boolean adjacent=false;
        // odd columns are shifted down by half a cell, so diagonal neighbours depend on the column parity
        if(lastLetter.column==cursorColumn&&lastLetter.row==cursorRow-1)
        {
          adjacent=true;
        }
        else if(lastLetter.column==cursorColumn&&lastLetter.row==cursorRow+1)
        {
          adjacent=true;
        }
        else if(lastLetter.column==cursorColumn+1&&lastLetter.row==cursorRow)
        {
          adjacent=true;
        }
        else if(lastLetter.column==cursorColumn-1&&lastLetter.row==cursorRow)
        {
          adjacent=true;
        }
        else if(cursorColumn%2==0)
        {
          if(lastLetter.column==cursorColumn+1&&lastLetter.row==cursorRow-1)
          {
            adjacent=true;
          }
          else if(lastLetter.column==cursorColumn-1&&lastLetter.row==cursorRow-1)
          {
            adjacent=true;
          }
        }
        else if(lastLetter.column==cursorColumn+1&&lastLetter.row==cursorRow+1)
        {
          adjacent=true;
        }
        else if(lastLetter.column==cursorColumn-1&&lastLetter.row==cursorRow+1)
        {
          adjacent=true;
        }
        if(adjacent)
        {
          grid[cursorRow][cursorColumn].selected=true;
          selection.addElement(grid[cursorRow][cursorColumn]);
          word=
            new StringBuffer().append(word).append(grid[cursorRow][cursorColumn].label).
              toString();
        }
        else
        {
          // A tile that is not adjacent discards the whole chain and starts a new one from this
          // tile.
          for(int k=0;k<selection.size();k++)
          {
            Tile tile=(Tile)selection.elementAt(k);
            grid[tile.row][tile.column].selected=false;
          }
          this.selection=new Vector();
          this.word="";
          grid[cursorRow][cursorColumn].selected=true;
          selection.addElement(grid[cursorRow][cursorColumn]);
          word=
            new StringBuffer().append(word).append(grid[cursorRow][cursorColumn].label).
              toString();
          letterPool.loadDictionary(grid[cursorRow][cursorColumn].label);
        }
      }
    }
    else
    {
      selection=new Vector();
      grid[cursorRow][cursorColumn].selected=true;
      selection.addElement(grid[cursorRow][cursorColumn]);
      word=
        new StringBuffer().append(word).append(grid[cursorRow][cursorColumn].label).toString();
      letterPool.loadDictionary(grid[cursorRow][cursorColumn].label);
    }
    // For a solved word, the tiles are nulled first and then dropLetters fills the gaps. For
    // example, values 2, 3 and 1 with styles 1, 2 and 1 score (2+3+1)*2 = 12. A score of 10 or
    // more extends timeLimit by 10, adds one to refillInterval and shows a message.
    if(solved)
    {
      if(word.length()>bestWord.length())
      {
        bestWord=word;
      }
      int valueSum=0;
      int multiplier=1;
      String solvedText="solved: "+word;
      System.out.println(solvedText);

      for(int j=0;j<selection.size();j++)
      {
        Tile tile=(Tile)selection.elementAt(j);
        valueSum+=tile.value;
        multiplier*=tile.style;
        grid[tile.row][tile.column]=null;
      }
      int wordScore=valueSum*multiplier;
      if(wordScore>=10)
      {
        timeLimit+=10;
        refillInterval++;

        message="Great Score!";
        messageTimer=20;
      }
      timeLeft=timeLimit;
      score+=wordScore;
      midlet.playSound("collapse1");
      if(wordScore>bestScore)
      {
        bestScore=wordScore;
      }
      // Matching the bonus word adds 200, starts the bonus animation, and clears the bonus word so
      // that a new one comes 5 solved words later.
      if(word.equals(bonusWord))
      {
        bonusWord="";
        bonusCountdown=5;
        bonusTimer=20;
        score+=200;
      }
      selection=new Vector();
      word="";
      wordValid=false;
      dropLetters();
      // Each solved word counts refillCountdown down; when it reaches zero, a random top-row tile
      // becomes disabled and the interval between these events shrinks.
      if(refillCountdown<=0)
      {
        refillInterval--;
        if(refillInterval<5)
        {
          refillInterval=5;
        }
        grid[0][GameConfig.randomInt(columns)].disabled=true;
        refillCountdown=refillInterval;
      }
      else
      {
        refillCountdown--;
      }
      if(bonusWord.equals(""))
      {
        if(bonusCountdown==0)
        {
          bonusWord=letterPool.randomWord();
        }
        else
        {
          bonusCountdown--;
        }
      }
    }
    else if(word.length()>2)
    {
      wordValid=letterPool.isWord(word);
    }
    // Reaching 100 points before hasWon is set ends the ticker loop and hands control to the
    // midlet.
    if(!midlet.hasWon)
    {
      if(score>=100)
      {
        ticker=null;
        midlet.startLoading(70);
      }
    }
  }

  /**
   * Writes "label,style,disabled" per cell, ";" after each cell and "\n" after each row, which is
   * the format setupBoard parses from board[0]. Every cell must be non-null when this is called.
   */
  public final String serializeBoard()
  {
    String board="";
    for(int r=0;r<grid.length;r++)
    {
      for(int c=0;c<grid[0].length;c++)
      {
        board=
            new StringBuffer().append(board).append(grid[r][c].label).append(",").toString();
        board=
            new StringBuffer().append(board).append(grid[r][c].style).append(",").toString();
        board=
            new StringBuffer().append(board).append((grid[r][c].disabled?"1":"0")).append(";").
              toString();
      }
      board=new StringBuffer().append(board).append("\n").toString();
    }
    return board;
  }

  /**
   * Works in three passes. First, each disabled tile crushes the tile below it, and a disabled
   * tile in the bottom row ends the game instead. Next, each column is compacted from the bottom
   * up, moving tiles into the lowest empty row. Last, the empty rows left at the top are refilled.
   * A style roll of 0 to 2 out of 100 gives style 2, a roll of exactly 4 gives style 3, and
   * anything else gives style 1. A pass that finds no tile left anywhere adds 100 points.
   */
  private void dropLetters()
  {
    for(int c=0;c<grid[0].length;c++)
    {
      for(int r=0;r<grid.length;r++)
      {
        if(grid[r][c]!=null&&grid[r][c].disabled)
        {
          if(r==grid.length-1)
          {
            midlet.playSound("gameover");
            dropOffset=1;
            state=2;
          }
          else
          {
            // The tile below a disabled one is removed, so each call moves disabled tiles one row
            // down toward the bottom.
            grid[r+1][c]=null;
          }
        }
      }
    }
    boolean boardCleared=true;
    int[] emptyCounts=new int[grid[0].length];
    for(int c=0;c<grid[0].length;c++)
    {
      int target=-1;
      for(int r=grid.length-1;r>=0;r--)
      {
        if(grid[r][c]==null)
        {
          // emptyCounts counts the gaps seen before compaction, and after compaction exactly that
          // many cells at the top of the column are empty.
          emptyCounts[c]++;
          if(target<0)
          {
            target=r;
          }
        }
        else
        {
          grid[r][c].selected=false;
          boardCleared=false;
          if(target>=0)
          {
            // The moved tile is rebuilt with its old cell as the first coordinate pair and the new
            // cell as the second pair, keeping its label, value, style and disabled flag.
            grid[target][c]=
              new Tile(grid[r][c].label,grid[r][c].value,(c*cellSize),
                (r*cellSize)+((c%2==0)?0:(cellSize/2)),(c*cellSize),
                (target*cellSize)+((c%2==0)?0:(cellSize/2)),target,c,
                grid[r][c].style);
            grid[target][c].disabled=grid[r][c].disabled;
            grid[r][c]=null;
            target--;
          }
        }
      }
    }
    for(int c=0;c<emptyCounts.length;c++)
    {
      int roll;
      for(int r=0;r<emptyCounts[c];r++)
      {
        String newLabel=letterPool.randomLetter();
        int newValue=letterPool.letterScore(newLabel);
        int newStyle=1;
        if((roll=GameConfig.randomInt(100))<3)
        {
          newStyle=2;
        }
        else if(roll==4)
        {
          newStyle=3;
        }
        grid[r][c]=
          new Tile(newLabel,newValue,(c*cellSize),
            -(cellSize+(((rows-r)*cellSize)+((c%2==0)?0:(cellSize/2)))),
            (c*cellSize),(r*cellSize)+((c%2==0)?0:(cellSize/2)),r,
            c,newStyle);
      }
    }
    if(boardCleared)
    {
      score+=100;
    }
  }

  /**
   * Touches inside the soft-key bar map to the left or right key when they fall in the outer
   * thirds of the screen width; any other touch moves the board cursor while playing.
   */
  protected final void pointerPressed(int x,int y)
  {
    if(x>0)
    {
      if(x<config.screenWidth/3)
      {
        if(y>(config.screenHeight-midlet.hud.barHeight))
        {
          if(y<config.screenHeight)
          {
            keyPressed(config.leftKey); return;
          }
        }
      }
    }
    if(x>config.screenWidth-(config.screenWidth/3))
    {
      if(x<config.screenWidth)
      {
        if(y>(config.screenHeight-midlet.hud.barHeight))
        {
          if(y<config.screenHeight)
          {
            keyPressed(config.rightKey);
            return;
          }
        }
      }
    }
    System.out.println("pointer pressed");
    if(state==1)
    {
      moveCursorTo(x,y);
    }
  }

  protected final void pointerDragged(int x,int y)
  {
    if(state==1)
    {
      moveCursorTo(x,y);
    }
  }

  /**
   * A selection happens only on release, so dragging across the board just moves the cursor.
   */
  protected final void pointerReleased(int x,int y)
  {
    if(state==1)
    {
      if(moveCursorTo(x,y))
      {
        selectLetter();
      }
    }
  }

  // puts the cursor on the board's cell under the touch; a touch outside the board leaves it where it was
  private boolean moveCursorTo(int x,int y)
  {
    int column=(x-originX)/cellSize;
    // Odd columns are drawn half a cell lower, so that half cell is removed before the row is
    // computed.
    int row=(y-originY-((column%2==0)?0:(cellSize/2)))/cellSize;
    if(column>=0&&column<grid[0].length&&row>=0&&row<grid.length)
    {
      cursorColumn=column;
      cursorRow=row;
      return true;
    }
    return false;
  }

  /**
   * The right soft key always leaves the canvas and stops the ticker; the saved-state flag is set
   * only when leaving during play. While playing, the left soft key reshuffles the board. The
   * arrow keys move only onto non-null cells and keep the row when moving sideways.
   */
  public final void keyPressed(int keyCode)
  {
    if(config.isRightSoftKey(keyCode))
    {
      ticker=null;
      midlet.needsSave=state==1;
      midlet.playSound("plop");
      midlet.startLoading(1);
      return;
    }
    if(state==1)
    {
      if(config.isLeftSoftKey(keyCode))
      {
        // The shuffle drops the current tiles first, and run later calls fillBoard(true) once the
        // shrink animation ends.
        dropLetters();
        pendingAction="remove";
        dropOffset=cellSize;
        return;
      }
      if(!pendingAction.equals(""))
      {
        return;
      }
      int gameAction = getGameAction(keyCode);
      if(gameAction==LEFT)
      {
        int target=cursorColumn-1;
        if(target>=0)
        {
          if(grid[cursorRow][target]!=null)
          {
            cursorColumn=target;
          }
        }
      }
      else if(gameAction==RIGHT)
      {
        int target=cursorColumn+1;
        if(target<grid[0].length)
        {
          if(grid[cursorRow][target]!=null)
          {
            cursorColumn=target;
          }
        }
      }
      else if(gameAction==DOWN)
      {
        int target=cursorRow+1;
        if(target<grid.length)
        {
          if(grid[target][cursorColumn]!=null)
          {
            cursorRow=target;
          }
        }
      }
      else if(gameAction==UP)
      {
        int target=cursorRow-1;
        if(target>=0)
        {
          if(grid[target][cursorColumn]!=null)
          {
            cursorRow=target;
          }
        }
      }
      else if(gameAction==FIRE)
      {
        selectLetter();
      }
    }
    else if(state==2)
    {
      if(config.isLeftSoftKey(keyCode))
      {
        // The stored highscore string is replaced only when this game beats it.
        int highscore=Integer.parseInt(config.score);
        if(score>highscore)
        {
          config.score=new StringBuffer().append("").append(score).toString();
        }
        midlet.playSound("plop");
        midlet.startLoading(1);
      }
    }
  }

  public final void keyReleased(int keyCode)
  {
  }

  /**
   * A new thread starts only when none is marked as running; an old thread leaves its loop once
   * ticker no longer points at it.
   */
  private void startThread()
  {
    if(ticker==null)
    {
      ticker=new Thread(this);
      ticker.start();
    }
  }

  /**
   * The loop runs while this thread is still the current ticker, so setting ticker to null (on
   * hide, quit or win) stops it after the current frame. waveIndex cycles through the 12 wave
   * offsets once per frame.
   */
  public final void run()
  {
    try
    {
      Thread current = Thread.currentThread();
      while(ticker==current)
      {
        try
        {
          waveIndex++;
          if(waveIndex>=waveOffsets.length)
          {
            waveIndex=0;
          }
          // PLAY
          if(state==1)
          {
            // The shrink animation halves dropOffset each frame: 30 becomes 15, 7, 3 and then 1,
            // and the next frame refills the board.
            if(pendingAction.equals("remove"))
            {
              if(dropOffset<=1)
              {
                pendingAction="";
                dropOffset=cellSize;
                fillBoard(true);
              }
              else
              {
                dropOffset/=2;
              }
            }
            else
            {
              timeLeft--;
              // On timeout the selection is dropped, and one random top-row column that still
              // holds an enabled tile gets a new disabled tile. If no such column exists, the
              // tiles are dropped instead. Each timeout shortens the next limit by 10 frames.
              if(timeLeft<=0)
              {
                if(selection!=null)
                {
                  if(selection.size()>0)
                  {
                    for(int i=0;i<selection.size();i++)
                    {
                      Tile tile=(Tile)selection.elementAt(i);
                      grid[tile.row][tile.column].selected=false;
                    }
                    selection=new Vector();
                    word="";
                  }
                }
                Vector freeColumns=new Vector();
                for(int i=0;i<columns;i++)
                {
                  if(grid[0][i]!=null)
                  {
                    if(!grid[0][i].disabled)
                    {
                      freeColumns.addElement(new Integer(i));
                    }
                  }
                }
                if(freeColumns.size()>0)
                {
                  int column=((Integer)freeColumns.elementAt(GameConfig.randomInt(freeColumns.size()))).intValue();
                  String letter=letterPool.randomLetter();
                  int letterValue=letterPool.letterScore(letter);
                  grid[0][column]=
                    new Tile(letter,letterValue,(column*cellSize),
                      -(cellSize+((rows*cellSize)+
                        ((column%2==0)?0:(cellSize/2)))),
                      (column*cellSize),(column%2==0)?0:(cellSize/2),0,column,1);
                  grid[0][column].disabled=true;
                }
                else
                {
                  dropLetters();
                }
                timeLimit-=10;
                timeLeft=timeLimit;
              }
            }
          }
          repaint();
          serviceRepaints();
          try
          {
            // frameDelay sets the tick rate, so all frame-counted timers depend on it.
            Thread.sleep(config.frameDelay);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return;
    }
  }

  public final void showNotify()
  {
    System.out.println("start");
    startThread();
  }

  /**
   * Clearing ticker ends the run loop; showNotify starts a fresh thread when the canvas is shown
   * again.
   */
  public final void hideNotify()
  {
    System.out.println("stop");
    ticker=null;
  }
}
