package unnamed;

import de.drarotia.GameConfig;

// pickup

public final class Pickup
{
	private GameConfig random;
	
	public static int width = 24;
	public static int height = 24;
	
	private static int TYPE_UNSET = -1;
	public static int TYPE_SHIELD = 0;
	public static int TYPE_HEAL = 1;
	public static int TYPE_POWER = 2	;
	public static int TYPE_NOTHING = 3;
	public static int TYPE_SLOW = 4;
	public static int TYPE_HURT = 5;
	public static int TYPE_COIN_100 = 6;
	public static int TYPE_COIN_150 = 7;
	public static int TYPE_COIN_300 = 8;
	public static int TYPE_COMBO = 9;
	public static int TYPE_DEATH = 10;
	public static int TYPE_STUN = 11;
        public static int TYPE_FLY = 12;
        public static int TYPE_BONUS = 13;
	
	public int type;
	
	public Pickup(GameConfig generator, boolean spawnAtStart)
	{
		random = generator;

		type = TYPE_UNSET;
                
                if (spawnAtStart == false && random.randomInt(10) > 3)
                {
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
                      type = TYPE_POWER;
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
                      type = TYPE_SHIELD;
                    }
                    else if (chance > 25)
                    {
                      type = TYPE_STUN;
                    }
                    else if (chance > 15)
                    {
                      type = TYPE_HURT;
                    }
                    else if (chance > 10)
                    {
                      type = TYPE_HEAL;
                    }
                    else if (chance > 9)
                    {
                      type = TYPE_COMBO;
                    }
                    else
                    {
                      type = TYPE_DEATH;
                    }
                  }
                }
	}

	public final void resetType()
	{
		type = TYPE_UNSET;
	}
}
