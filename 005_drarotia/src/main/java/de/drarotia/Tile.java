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
        this.label="";
        this.value=0;
        this.selected=false;
        this.style=1;
        this.disabled=false;
        this.label=label;
        this.value=value;
        this.currentX=x;
        this.currentY=y;
        this.row=row;
        this.column=column;
        this.targetX=dest_x;
        this.targetY=dest_y;
        this.style=style;
    }
    
    /** Paint routine */
    public final void draw(Graphics gg, int x, int y,
            boolean mouseOver, GameConfig fdc,
            int width, int height, boolean corruptMode)
    {
        String name=this.label;

        currentX+=(targetX-currentX)/2;
        currentY+=(targetY-currentY)/2;
        
        if (Math.abs(targetX-currentX)<2)
            currentX=targetX;

        if (Math.abs(targetY-currentY)<2)
            currentY=targetY;
        
        // x and y position
        x+=currentX;
        y+=currentY;
        
        // shadow and border
        gg.setColor(0x2E3D00);
        gg.fillRect(x+1, y+1, width, height);
        gg.fillRect(x, y, width, height);

        // select background color
        int backgroundColor = 0xEECC66; // default
        if (selected)
        {
            if (mouseOver)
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
        gg.setColor(backgroundColor);
        gg.fillRect(x+1, y+1, width-2, height-2);
        gg.setColor(0xFFE7A1);
        gg.drawRect(x+2, y+2, width-5, height-5);
        
        // label and value text
        if (!corruptMode)
        {
            // center the label
            int xoffset=(width/2)-fdc.largeFont.stringWidth(name)/2;
            int yoffset=(height/2)-fdc.largeFont.getLineHeight()/2;
            fdc.largeFont.drawString(gg, name.toUpperCase(), x+xoffset, y+yoffset);

            // value
            String v="";
            v=""+value;
            xoffset=width-fdc.smallFont.stringWidth(v)-3;
            yoffset+=fdc.smallFont.getLineHeight();
            fdc.smallFont.drawString(gg, v.toUpperCase(), x+xoffset, y+yoffset);
        }
    }

    public Tile()
    {
    }
        
    /** Loads the configuration settings */
    public static String[] loadSettings(String glevel) {
        String[] bewertung = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(glevel, true);
            
            /// get the first record
            byte[] recData = rs.getRecord(1);
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData));
            bewertung = new String[inputStream.readInt()];
            for (int i = 0; i < bewertung.length; i++) {
                bewertung[i] = inputStream.readUTF();
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
            return null;
        }
        return bewertung;
    }



    /** Loads the last game position */
    public static String[] loadProgress(String glevel) {
        String[] bewertung = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(glevel, true);
            
            /// get the second record
            byte[] recData = rs.getRecord(2);
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData));
            bewertung = new String[2];

            // game data
            bewertung[0] = inputStream.readUTF();
            // score
            bewertung[1] = inputStream.readUTF();

            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
            return null;
        }
        return bewertung;
    }



    /** Indicates if a record store with the given name exists */
    public static boolean hasRecordStore(String name)
    {
        // check whether store exists
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames==null)
            return false;
        // recordstore name could exist
        for (int i=0; i<storeNames.length; i++)
            if (storeNames[i].equals(name))
            {
                return true;
            }
        return false;
    }
}
