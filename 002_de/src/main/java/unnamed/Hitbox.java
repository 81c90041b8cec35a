package unnamed;

public final class Hitbox 
{
    public static int width = 20; // width/height of hitbox
    public static int height = 20;
        
    public int type = 0;
    public int x = 0;
    public int y = 0;
    public int minY = -100;
    public int direction = 1;    
}
