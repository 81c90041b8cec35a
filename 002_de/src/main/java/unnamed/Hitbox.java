/*
 * Holds the position, direction, speed and exit x of one moving box; width and height are shared.
 */
package unnamed;

public final class Hitbox 
{
    public static int width = 20; // width/height of hitbox
    public static int height = 20;
        
    public int direction = 0;
    public int x = 0;
    public int y = 0;
    public int exitX = -100;
    public int speed = 1;    
}
