/*
 * Decides which item sits on an obstacle. The constructor rolls a type code from GameConfig once,
 * and Player reads that code on contact and applies its effect. Pickups created at spawn, and
 * those that fail the first roll, keep TYPE_UNSET, a private code that Player handles as no
 * effect. resetType puts the pickup back to that code after it has been collected.
 */
package unnamed;

import de.drarotia.GameConfig;

// pickup

public final class Pickup
{
	private GameConfig random;
	
	public static int width = 24;
	public static int height = 24;
	
	private static int TYPE_UNSET = -1;
	public static int TYPE_MIRROR = 0;
	public static int TYPE_STOP = 1;
	public static int TYPE_FAST = 2;
	public static int TYPE_NOTHING = 3;
	public static int TYPE_SLOW = 4;
	public static int TYPE_REVERSE = 5;
	public static int TYPE_COIN_100 = 6;
	public static int TYPE_COIN_150 = 7;
	public static int TYPE_COIN_300 = 8;
	public static int TYPE_EXTRA_LIFE = 9;
	public static int TYPE_DUPLICATE = 10;
	public static int TYPE_STUN = 11;
        public static int TYPE_FLY = 12;
        public static int TYPE_BONUS = 13;
	
	public int type;
	
	public Pickup(GameConfig generator, boolean spawnAtStart)
	{
		random = generator;

		type = TYPE_UNSET;
                
                // A first roll above 3 is needed before any type is chosen.
                if (spawnAtStart == false && random.randomInt(10) > 3)
                {
                  // Higher values give coins. For example, 80 gives a 100 coin, 60 a 300 coin, 12
                  // STOP, only the value 10 gives EXTRA_LIFE, and 9 or below gives DUPLICATE.
                  int chance = random.randomInt(120);
                  if (chance > 75)
                  {
                    type = TYPE_COIN_100;
                  }
                  else if (chance > 65)
                  {
                    type = TYPE_COIN_150;
                  }
                  else if (chance > 55)
                  {
                    type = TYPE_COIN_300;
                  }
                  else if (chance <= 55)
                  {
                    if (chance > 45)
                    {
                      type = TYPE_FAST;
                    }
                    else if (chance > 40)
                    {
                      type = TYPE_NOTHING;
                    }
                    else if (chance > 35)
                    {
                      type = TYPE_FLY;
                    }
                    else if (chance > 30)
                    {
                      type = TYPE_MIRROR;
                    }
                    else if (chance > 25)
                    {
                      type = TYPE_STUN;
                    }
                    else if (chance > 15)
                    {
                      type = TYPE_REVERSE;
                    }
                    else if (chance > 10)
                    {
                      type = TYPE_STOP;
                    }
                    else if (chance > 9)
                    {
                      type = TYPE_EXTRA_LIFE;
                    }
                    else
                    {
                      type = TYPE_DUPLICATE;
                    }
                  }
                }
	}

	/**
	 * Player calls this after collection so the pickup triggers once; TYPE_UNSET matches none of
	 * the types Player handles.
	 */
	public final void resetType()
	{
		type = TYPE_UNSET;
	}
}
