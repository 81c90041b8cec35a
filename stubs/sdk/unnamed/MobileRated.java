package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the MobileRated ad/rating SDK class that 009_drarotia's Main wraps its startApp,
 * destroyApp and notifyDestroyed with. A plain stand-in, compiled into the suite through its
 * -sourcepath: it shows no ads and asks for no rating, and only tells Main what to run.
 */
public final class MobileRated
{
	private static MIDlet started;

	/** 0 on the first start of a MIDlet (Main then builds the app), 2 on a later one (a resume). */
	public static int mr_startApp(MIDlet midlet)
	{
		if (started == midlet)
		{
			return 2;
		}
		started = midlet;
		return 0;
	}

	/** false: the SDK does not hold the MIDlet back from being destroyed. */
	public static boolean mr_destroyApp(boolean unconditional)
	{
		return false;
	}

	/** false: the SDK shows nothing before exit, so Main calls notifyDestroyed itself. */
	public static boolean mr_notifyDestroyed()
	{
		return false;
	}
}
