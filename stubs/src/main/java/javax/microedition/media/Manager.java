package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

/**
 * Stand-in for the host's (MicroEmulator 2.0.4) JSR-135 Manager, which answers no locator, with a camera:
 * "capture://image" and "capture://video" give a player that is also its VideoControl (source 160x120,
 * display calls do nothing, each snapshot a fresh picture: the file named by the system property
 * camera.picture, else a drawn one). Sounds go to the host's own players, as its Manager does.
 * It is put before the host jar on the emulator's classpath by `run`, so it is taken instead of the host's.
 */
public final class Manager
{
	public static String[] getSupportedContentTypes(String protocol)
	{
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		return locator != null && locator.startsWith("capture://") ? new Camera() : null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
		{
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi"))
		{
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	/** The camera: a player and its VideoControl. */
	static final class Camera extends BasicPlayer implements VideoControl
	{
		private static final int WIDTH = 160;
		private static final int HEIGHT = 120;
		private static int shots;

		public void close()
		{
			setState(CLOSED);
		}

		public String getContentType()
		{
			return "image/jpeg";
		}

		public Control[] getControls()
		{
			return new Control[] {this};
		}

		public Control getControl(String type)
		{
			return type.endsWith("VideoControl") ? this : null;
		}

		public Object initDisplayMode(int mode, Object arg)
		{
			return null;
		}

		public void setDisplayLocation(int x, int y)
		{
		}

		public void setDisplaySize(int width, int height)
		{
		}

		public void setVisible(boolean visible)
		{
		}

		public int getSourceWidth()
		{
			return WIDTH;
		}

		public int getSourceHeight()
		{
			return HEIGHT;
		}

		/** imageType null or "encoding=png" gives a PNG, "encoding=jpeg" a JPEG; other encodings are not supported. */
		public byte[] getSnapshot(String imageType) throws MediaException
		{
			String format = imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1);
			if (!format.equals("png") && !format.equals("jpeg"))
			{
				throw new MediaException("unsupported encoding: " + imageType);
			}
			try
			{
				BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = picture.createGraphics();
				String file = System.getProperty("camera.picture");
				if (file != null)
				{
					g.drawImage(ImageIO.read(new File(file)), 0, 0, WIDTH, HEIGHT, null);
				}
				else
				{
					shots++;
					g.setColor(Color.getHSBColor(shots * 0.17f, 0.4f, 0.9f));
					g.fillRect(0, 0, WIDTH, HEIGHT);
					g.setColor(new Color(0xF0C8A0));
					g.fillOval(50, 15, 60, 80);
					g.setColor(Color.BLACK);
					g.fillOval(65, 40, 8, 8);
					g.fillOval(87, 40, 8, 8);
					g.drawArc(67, 55, 26, 20, 200, 140);
					g.drawString("shot " + shots + ", " + new SimpleDateFormat("HH:mm:ss").format(new Date()), 5, 112);
				}
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(picture, format, out);
				return out.toByteArray();
			}
			catch (IOException e)
			{
				throw new MediaException(e.toString());
			}
		}
	}
}
