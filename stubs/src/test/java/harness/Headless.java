package harness;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The shared headless test helper: a window-less MicroEmulator context (record stores in memory),
 * and the few steps every module's tests take with a MIDlet: start it, wait for a screen or a state.
 */
public final class Headless
{
	private static boolean ready;

	/**
	 * The host makes a MIDlet current before its constructor runs; a test constructs it itself, so until
	 * start() this placeholder is current: threads that a constructor starts find their images through it.
	 */
	private static MIDlet placeholder;

	static final class Placeholder extends MIDlet
	{
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	private Headless()
	{
	}

	/** Sets up the emulator context once per test JVM and empties the record stores. */
	public static synchronized void init() throws Exception
	{
		if (!ready)
		{
			EmulatorContext ctx = new EmulatorContext() {
				final DisplayComponent dc = new NoUiDisplayComponent();
				final InputMethod im = new J2SEInputMethod();
				final DeviceDisplay dd = new J2SEDeviceDisplay(this);
				final FontManager fm = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return dc; }
				public InputMethod getDeviceInputMethod() { return im; }
				public DeviceDisplay getDeviceDisplay() { return dd; }
				public FontManager getDeviceFontManager() { return fm; }
				public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
				public boolean platformRequest(String u) { return false; }
			};
			Common common = new Common(ctx);
			common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
			placeholder = make(Placeholder.class);
			ready = true;
		}
		MIDletBridge.setCurrentMIDlet(placeholder);
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
		{
			RecordStore.deleteRecordStore(stores[i]);
		}
	}

	/** Makes the MIDlet and starts it. */
	public static MIDlet launch(Class midletClass) throws Exception
	{
		MIDlet midlet = make(midletClass);
		start(midlet);
		return midlet;
	}

	/** Makes a MIDlet on a thread of its own, so that it gets a host context of its own as in the host. */
	private static MIDlet make(final Class midletClass) throws Exception
	{
		final MIDlet[] made = new MIDlet[1];
		Thread maker = new Thread() {
			public void run()
			{
				try
				{
					made[0] = (MIDlet) midletClass.newInstance();
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			}
		};
		maker.start();
		maker.join();
		return made[0];
	}

	/** Starts a constructed MIDlet the way the host does. */
	public static void start(MIDlet midlet) throws Exception
	{
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** Waits up to ten seconds until the MIDlet's current screen is the given one (or of the given class). */
	public static Displayable waitFor(MIDlet midlet, Object screenOrClass) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (d != null && (d == screenOrClass || (screenOrClass instanceof Class && ((Class) screenOrClass).isInstance(d))))
			{
				return d;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("screen not shown: " + screenOrClass + ", current: " + Display.getDisplay(midlet).getCurrent());
	}

	/** Waits until the condition holds, up to ten seconds. */
	public static void waitUntil(String what, Condition condition) throws Exception
	{
		for (int i = 0; i < 1000; i++)
		{
			if (condition.holds())
			{
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("not reached: " + what);
	}

	/** A state a test waits for. */
	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Reads a field of a screen or the MIDlet that the code keeps private. */
	public static Object field(Object o, String name)
	{
		try
		{
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Whether a thread is in the run() of the given class (a MIDlet's loading stage): a user is slower than a stage. */
	public static boolean running(Class runnable)
	{
		Iterator stacks = Thread.getAllStackTraces().values().iterator();
		while (stacks.hasNext())
		{
			StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
			for (int i = 0; i < stack.length; i++)
			{
				if (stack[i].getClassName().equals(runnable.getName()) && stack[i].getMethodName().equals("run"))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Runs a step on the host's event thread, where the host delivers keys and shows screens, and waits for it. */
	public static void serially(MIDlet midlet, final Runnable step) throws Exception
	{
		final Object[] done = new Object[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run()
			{
				try
				{
					step.run();
					done[0] = Boolean.TRUE;
				}
				catch (Throwable t)
				{
					done[0] = t;
				}
			}
		});
		waitUntil("step on the event thread", new Condition() {
			public boolean holds() { return done[0] != null; }
		});
		if (done[0] instanceof Error)
		{
			throw (Error) done[0];
		}
		if (done[0] instanceof RuntimeException)
		{
			throw (RuntimeException) done[0];
		}
	}
}
