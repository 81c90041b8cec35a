/*
 * Holds one board tile's label, value, flags and grid cell, and moves it from a start point toward
 * target coordinates by halving the gap on each draw. draw paints a shadow, a face colour chosen
 * from selection, word validity, disabled state and style, then the label centred with the value
 * below it. Static helpers read the shared record store: record 1 holds settings as a count
 * followed by UTF strings, and record 2 holds board and score as two UTF strings. On any failure
 * they close the store and return null.
 */
package de.drarotia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * A tile that slides towards its target position; also holds the record store helpers
 */
public class Tile
{
    public String label;
    public int value;
    public boolean selected;
    public int style;
    public boolean disabled;
    
    private int currentX;
    private int currentY;

    public int row;
    public int column;
        
    public int targetX;
    public int targetY;

    /** Constructor */
    public Tile(String label, int value, int x, int y, int dest_x, int dest_y, int row, int column, int style)
    {
        // These defaults are overwritten at once by the parameters below.
        this.label="";
        this.value=0;
        this.selected=false;
        this.style=1;
        this.disabled=false;
        this.label=label;
        this.value=value;
        // The tile starts at x and y and slides toward dest_x and dest_y as draw is called.
        this.currentX=x;
        this.currentY=y;
        this.row=row;
        this.column=column;
        this.targetX=dest_x;
        this.targetY=dest_y;
        this.style=style;
    }
    
    /** Paint routine */
    public final void draw(Graphics g, int x, int y,
            boolean wordValid, GameConfig config,
            int width, int height, boolean hideLabel)
    {
        // Each frame closes half the gap with integer division, so 0 toward 40 goes 0, 20, 30, 35,
        // 37, 38, 40. The snap below is needed because a gap of 1 halves to 0 and would never
        // close.
        currentX+=(targetX-currentX)/2;
        currentY+=(targetY-currentY)/2;
        
        if (Math.abs(targetX-currentX)<2)
            currentX=targetX;

        if (Math.abs(targetY-currentY)<2)
            currentY=targetY;
        
        // x and y position
        x+=currentX;
        // The passed x and y are the board origin, and the tile's animated position is added to
        // them.
        y+=currentY;
        
        // shadow and border
        g.setColor(0x2E3D00);
        // A 1-pixel offset shadow and the border use the same dark colour; the face drawn next
        // covers the inner area.
        g.fillRect(x+1, y+1, width, height);
        g.fillRect(x, y, width, height);

        // select background color
        int backgroundColor = 0xEECC66; // default
        // Colour priority is selected with a valid word, then selected and disabled, then
        // selected, then disabled, then style 2, then style 3, then the default.
        if (selected)
        {
            if (wordValid)
                backgroundColor = 0xFF33C3; // highlight
            else if (disabled)
                backgroundColor = 0xFF8781; // disabled
            else backgroundColor = 0xFFE7A1; // selected
        }
        else
        if (disabled)
            backgroundColor = 0xFF0000;
        else
        if (style==2)
            backgroundColor = 0x99D5FF;
        else  if (style==3)
            backgroundColor = 0xFF9000;
        
        // background color
        g.setColor(backgroundColor);
        // The face is inset by 1 pixel and the light outline by 2.
        g.fillRect(x+1, y+1, width-2, height-2);
        g.setColor(0xFFE7A1);
        g.drawRect(x+2, y+2, width-5, height-5);
        
        // label and value text
        if (!hideLabel)
        {
            // center the label
            int xoffset=(width/2)-config.largeFont.stringWidth(label)/2;
            int yoffset=(height/2)-config.largeFont.getLineHeight()/2;
            config.largeFont.drawString(g, label.toUpperCase(), x+xoffset, y+yoffset);

            // value
            String valueText=""+value;
            // The value is right-aligned 3 pixels from the edge, one small-font line below the
            // label; with width 30 and a value 10 pixels wide, xoffset is 17.
            xoffset=width-config.smallFont.stringWidth(valueText)-3;
            yoffset+=config.smallFont.getLineHeight();
            config.smallFont.drawString(g, valueText.toUpperCase(), x+xoffset, y+yoffset);
        }
    }

    /**
     * Leaves every field at its Java default.
     */
    public Tile()
    {
    }
        
    /** Loads the configuration settings */
    public static String[] loadSettings(String recordStoreName) {
        // rs is kept outside the try so the catch can close it if a read fails.
        String[] settings = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            
            /// get the first record
            byte[] recData = rs.getRecord(1);
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData));
            // The leading int sets the array size; a missing record 1 throws and the method
            // returns null.
            settings = new String[inputStream.readInt()];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = inputStream.readUTF();
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
            return null;
        }
        return settings;
    }



    /** Loads the last game position */
    public static String[] loadProgress(String recordStoreName) {
        String[] progress = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            
            /// get the second record
            byte[] recData = rs.getRecord(2);
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData));
            // The progress record always gives exactly two strings, board first, then score.
            progress = new String[2];

            // game data
            progress[0] = inputStream.readUTF();
            // score
            progress[1] = inputStream.readUTF();

            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
            return null;
        }
        return progress;
    }



    /** Indicates if a record store with the given name exists */
    public static boolean hasRecordStore(String name)
    {
        // check whether store exists
        String[] storeNames = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet suite has no record stores.
        if (storeNames==null)
            return false;
        // recordstore name could exist
        for (int i=0; i<storeNames.length; i++)
            if (storeNames[i].equals(name))
            {
                // Names must match exactly, including case.
                return true;
            }
        return false;
    }
}
