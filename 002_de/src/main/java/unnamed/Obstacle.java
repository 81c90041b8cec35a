/*
 * Represents one level obstacle: a position, a kind code, a visibility flag, a countdown timer and
 * an attached Pickup, all rolled again by randomizeKind using the shared GameConfig randomizer.
 */
package unnamed;

import de.drarotia.GameConfig;

public final class Obstacle
{
  private GameConfig random;

  public static int KIND_NONE = -1;
  public static int KIND_BLOCK = 0;
  public static int KIND_RAMP = 1;
  public static int KIND_SPIKE = 2;
  public static int KIND_WALL_LEFT = 3;
  public static int KIND_WALL_RIGHT = 4;
  public static int KIND_SPRING = 5;
  public static int KIND_PLATFORM = 6;
  public static int KIND_BLINK = 7;

  public int x = 0, y = 0, visible = 1;
  public int kind;
  public Pickup pickup;
  public int timer = 15;

  public Obstacle(GameConfig randomizer, int startX, int startY, boolean spawnAtStart)
  {
        random = randomizer;
        x = startX;
        y = startY;

        randomizeKind(spawnAtStart);
  }

  public final void randomizeKind(boolean spawnAtStart)
  {
     timer = 30;
     int newKind = KIND_NONE;

     // Obstacles created at spawn stay KIND_NONE; otherwise a first roll above 3 is needed before
     // a kind is chosen.
     if (!spawnAtStart && random.randomInt(15) > 3)
     {
          int chance = random.randomInt(80);
          // Thresholds are checked from the top. For example, 48 gives KIND_BLOCK, 17 gives
          // KIND_PLATFORM, and 15 or below leaves KIND_NONE.
          if (chance > 50)
              newKind = KIND_SPRING;
          else if (chance > 45)
              newKind = KIND_BLOCK;
          else if (chance > 40)
              newKind = KIND_NONE;
          else if (chance > 35)
              newKind = KIND_SPIKE;
          else if (chance > 30)
              newKind = KIND_WALL_LEFT;
          else if (chance > 25)
              newKind = KIND_WALL_RIGHT;
           else if (chance > 20)
              newKind = KIND_BLINK;
          else if (chance > 15)
              newKind = KIND_PLATFORM;
     }

     kind = newKind;
     timer = 15;
     visible = 1;
     // A new Pickup is rolled with the same spawn flag each time the kind is rolled.
     pickup = new Pickup(random, spawnAtStart);
  }
  
  public final void setKind(int newKind)
  {
    kind = newKind;
  }

  public final void move(int xDir, int yDir)
  {
      x += xDir;
      y += yDir;
      
      // Blink cycle: visible while the timer is above 0, hidden from 0 down to -29, then the timer
      // resets to 30 and the obstacle shows again.
      if (kind == KIND_BLINK)
      {
          timer--;
          if (timer <= -30)
          {
              timer = 30;
              visible = 1;
          }
          else if (timer <= 0)
              visible = 0;
      }

  }
}
