package de.drarotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

// This class accomplishes two tasks: It handles the camera
// stuff and it stores all kinds of configuration-data that MIDP
// can't store itself.

// Oh and it holds a Display-object.... should I have to mention that?

public final class ScanController
{

	public int selectedIndex = 0;

	public Vector gallery = null;

	public static String recipientEmail = "";
	public static String personalMessage = "";
	public static String resultText = "";

	// the stored nickname
	public String nickname = "";

	private Main midlet;

	Command exitCommand = new Command("Exit", Command.BACK, 1);
	Command okCommand = new Command("Ok", Command.OK, 0);
	Command cancelCommand = new Command("Cancel", Command.BACK, 0);
	Command backCommand = new Command("Back", Command.BACK, 0);

	public int imageWidth = 160;
	public int imageHeight = 120;

	public String[] scanMenuItems = new String[]{"Send scan", "Delete scan", "Show Analysis"};
	public String[] mainMenuItems = new String[]{"Love Scan", "Gallery", "My Profile", "Help", "Credits", "Exit"};

	public Image signsImage = null;
	public Image previewImage = null;
	public byte[] previewBytes = null;
	public Image savedImage = null;

	public boolean previewReady = true;

	public String platform = "";

	public int leftSoftKey = -6;
	public int rightSoftKey = -7;

	public String supportedProtocol = "";
	public String supportedEncoding = "";

	// 1 selects the small title image and the small panel
	public int screenMode = 2;
	public int screenWidth = 240;
	public int screenHeight = 320;
	public Display display = null;

	public BitmapFont titleFont = null;
	public BitmapFont menuFont = null;

	public ScanController(Main mainInstance)
	{
		this.midlet = mainInstance;
		gallery = new Vector();
	}

	// General "random" number generator.
	private static Random random = new Random();

	public static int nextRandom(int number)
	{
		// Guards the modulo against division by zero.
		if (number == 0) return 0;
		// The remainder keeps the sign of nextInt(), so abs gives 0 to |number|-1, even for a
		// negative number.
		return Math.abs(random.nextInt() % number);
	}

	public final void loadAssets()
	{
		titleFont = new BitmapFont("/fonts/komik", screenMode);
		menuFont = new BitmapFont("/fonts/komik_thin_11pt_outline_2px", screenMode);
		signsImage = loadImage("/signs.png");
	}

	public final void initPlatform(SplashCanvas splashCanvas)
	{
		// The keys of isLeftSoftKey and isRightSoftKey depend on this value, so it must be set
		// before key handling.
		platform = detectPlatform();
	}

	// This function loads images from the .jar and
	// *catches* Exceptions, so we won't have to ;)
	public static Image loadImage(String filename)
	{
		Image image = null;

		try
		{
			image = Image.createImage(filename);
		}
		catch (Exception e)
		{
		}

		return image;
	}

	public final void drawLeftLabel(Graphics g, String text)
	{
		titleFont.drawString(g, text, 3, (this.screenHeight - titleFont.getCharHeight()) - 1);
	}

	public final void drawRightLabel(Graphics g, String text)
	{
		// Right-aligned with a 3-pixel margin, 1 pixel above the bottom edge.
		titleFont.drawString(g, text, (this.screenWidth - 3) - titleFont.stringWidth(text), (this.screenHeight - titleFont.getCharHeight()) - 1);
	}

	private String detectPlatform()
	{
		// The property is checked before the class probes, so a matching platform string wins over
		// them.
		try
		{
			String platformProperty = System.getProperty("microedition.platform");

			if (platformProperty != null)
			{
				String platform = platformProperty.toLowerCase();

				if (platform.indexOf("nokia") != -1)
				{
					return "nokia";
				}

				if (platform.indexOf("jbed") != -1)
				{
					return "LG";
				}

				if (platform.indexOf("sonyericsson") != -1)
				{
					return "SE";
				}
			}
		}
		catch (Throwable t)
		{
		}

		// otherwise probe for vendor specific classes

		try
		{
			Class.forName("com.motorola.pim.Contact");
			return "motorola";
		}
		catch (Throwable t)
		{
		}

		try
		{
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		}
		catch (Throwable t)
		{
		}

		try
		{
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return "motorola";
		}
		catch (Throwable t)
		{
		}

		try
		{
			Class.forName("com.motorola.multimedia.Lighting");
			return "motorola";
		}
		catch (Throwable t)
		{
		}

		try
		{
			Class.forName("com.motorola.multimedia.FunLight");
			return "motorola";
		}
		catch (Throwable t)
		{
		}

		try
		{
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		}
		catch (Throwable t)
		{
		}

		return "NA";
	}

	public final boolean isLeftSoftKey(int key)
	{
		// Only "motorola" and "siemens" have their own codes. Every other platform value uses the
		// default set.
		if (platform.equals("motorola"))
		{
			if (key == -21 || key == 21)
			{
				return true;
			}
		}
		else if (platform.equals("siemens"))
		{
			if (key == -1)
			{
				return true;
			}
		}
		else
		{
			if (key == -6 || key == -202)
			{
				return true;
			}
		}

		return false;
	}

	public final boolean isRightSoftKey(int key)
	{
		if (platform.equals("motorola"))
		{
			if (key == -22 || key == 22)
			{
				return true;
			}
		}
		else if (platform.equals("siemens"))
		{
			if (key == -4)
			{
				return true;
			}
		}
		else
		{
			if (key == -7 || key == -203 || key == -11 || key == -8)
			{
				return true;
			}
		}

		return false;
	}

	public final void finishWithResult(boolean success)
	{
		// The state passed depends only on success.
		if (success)
		{
			midlet.changeState(777);
		}
		else
		{
			midlet.changeState(666);
		}
	}

	public final boolean loadState()
		throws Exception
	{
		boolean cameraNeeded = false;
		RecordStore rs = null;
		RecordEnumeration re = null;

		try
		{
			rs = RecordStore.openRecordStore("lovescanner", true);
			re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement())
			{
				// the first record holds all data for the current state.

				byte[] stateRecord = rs.getRecord(1);

				ByteArrayInputStream bais = new ByteArrayInputStream(stateRecord);
				DataInputStream dis = new DataInputStream(bais);

				nickname = dis.readUTF();
				recipientEmail = dis.readUTF();
				supportedEncoding = dis.readUTF();
				supportedProtocol = dis.readUTF();

				// now read back the stored image resolution
				this.imageWidth = dis.readInt();
				this.imageHeight = dis.readInt();

				// including gallery items:
				String galleryData = dis.readUTF();

				this.gallery = new Vector();

				if (galleryData.length() > 0)
				{
					String sub = "";
					String all = "";

					for (int i = 0; i < galleryData.length(); i++)
					{
						if (galleryData.charAt(i) == ',')
						{
							try
							{
								Integer gal = new Integer(Integer.parseInt(sub));
								this.gallery.addElement(gal);
								all += sub + ",";
							}
							catch (Exception e)
							{

								// ignore corrupted stuff
							}

							sub = "";
						}
						else
						{
							sub += galleryData.charAt(i);
						}

						// The last token has no trailing comma, so it is parsed here. After a
						// trailing comma, sub is empty, the parse fails and nothing is added.
						if (i == galleryData.length() - 1)
						{
							try
							{
								Integer gal = new Integer(Integer.parseInt(sub));
								this.gallery.addElement(gal);
								all += sub + ",";
							}
							catch (Exception e)
							{

								// ignore corrupted images	
							}
						}
					}
				}

				// then read back the recent resulting picture as well
				byte[] image = rs.getRecord(2);

				if (image != null)
				{
					try
					{
						this.setPreview(image, imageWidth, imageHeight);
						// false because the picture was just read from record 2 and needs no
						// rewrite.
						this.commitPreview(false);
					}
					catch (Exception e)
					{
						cameraNeeded = true;
					}
				}
				else
				{
					cameraNeeded = true;
				}

				dis.close();
				bais.close();
			}
			else
			{
				// no stored state yet
				cameraNeeded = true;

				// creates the two initial records:
				saveState(null, false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(re, rs);
		}

		return cameraNeeded;
	}

	// ends a record store's use, whatever happened while it was open; the enumeration and the store may be null
	private static void close(RecordEnumeration re, RecordStore rs)
	{
		// Each step has its own try, so a failing destroy still lets the store close.
		try { if (re != null) re.destroy(); } catch (Exception e) {}
		try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
	}

	// the first record is rewritten on every call, the second one
	// only when a picture is given.
	public final void saveState(byte[] picture, boolean smartSave)
		throws Exception
	{
		// Open/Create the record store
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("lovescanner", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeUTF(nickname);
			dos.writeUTF(recipientEmail);
			dos.writeUTF(supportedEncoding);
			dos.writeUTF(supportedProtocol);

			dos.writeInt(this.imageWidth);
			dos.writeInt(this.imageHeight);

			String galleryData = "";

			if (this.gallery != null)
			{
				for (int i = 0; i < this.gallery.size(); i++)
				{
					galleryData += ((i > 0) ? "," : "") + this.gallery.elementAt(i).toString();
				}
			}

			dos.writeUTF(galleryData);

			byte[] stateRecord = baos.toByteArray();

			// On the first call only the state and an empty record 2 are added. The given picture
			// is not written then.
			if (rs.getNumRecords() < 1)
			{
				// add record to the record store
				rs.addRecord(stateRecord, 0, stateRecord.length);

				// add a null-record for the second value
				rs.addRecord(null, 0, 0);
			}
			else
			{
				rs.setRecord(1, stateRecord, 0, stateRecord.length);
				// also store the given picture
				if (smartSave == false && picture != null)
				{
					rs.setRecord(2, picture, 0, picture.length);
				}
			}

			dos.close();
			baos.close();
		}
		catch (Exception e)
		{
		}
		finally
		{
			close(null, rs);
		}
	}

	public final boolean setPreview(byte[] bytes, int destWidth, int destHeight)
	{
		try
		{
			// Stays false if decoding fails. previewBytes is replaced only on success.
			previewReady = false;

			previewImage = Image.createImage(bytes, 0, bytes.length);

			// Only shrinks. Smaller pictures are kept at their own size.
			if (previewImage.getWidth() > destWidth || previewImage.getHeight() > destHeight)
			{
				previewImage = scaleImage(previewImage, destWidth, destHeight);
			}

			previewReady = true;
			previewBytes = bytes;

			return true;

		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static Image scaleImage(Image src, int dstWidth, int dstHeight)
	{

		if (src == null)
		{
			return null;
		}

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		int scaledWidth = 0;
		int scaledHeight = 0;

		// Retain srcWidth to srcHeight ratio
		int ratio = (srcWidth * 100) / srcHeight;

		if (ratio < 100)
		{
			scaledHeight = dstHeight;
			scaledWidth = (scaledHeight * ratio) / 100;
		}
		else
		{
			scaledWidth = dstWidth;
			scaledHeight = (scaledWidth * 100) / ratio;
		}

		Image dst = null;
		dst = Image.createImage(scaledWidth, scaledHeight);

		Graphics g = dst.getGraphics();

		for (int y = 0; y < scaledHeight; y++)
		{
			for (int x = 0; x < scaledWidth; x++)
			{
				g.setClip(x, y, 1, 1);
				// Each one-pixel clip lets through only the source pixel at
				// (x*srcWidth/scaledWidth, y*srcHeight/scaledHeight), which is shifted onto (x,
				// y). This is a nearest-neighbour copy that needs no pixel arrays.
				g.drawImage(src, x - (x * srcWidth / scaledWidth), y - (y * srcHeight / scaledHeight), Graphics.TOP | Graphics.LEFT);
			}
		}

		// Copies the mutable buffer into an immutable image.
		return Image.createImage(dst);
	}

	// this deletes an individual gallery-record
	public final void deleteImage(int which)
	{
		// the Index is the *position* in the gallery,
		// since this doesn't necessarily equal the recordID
		int recordID = ((Integer)this.gallery.elementAt(which)).intValue();

		// create a new vector so we only copy the values
		Vector newVector = new Vector();

		for (int i = 0; i < gallery.size(); i++)
		{
			if (i != which)
			{
				// only copy previous images that are not the deleted one
				newVector.addElement(gallery.elementAt(i));
			}
		}

		// copy the new gallery over the old one
		gallery = newVector;

		// now the same stored in the records
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("lovescanner", true);

			// now delete picture from gallery
			// we have two recrods for this item: image + result
			rs.deleteRecord(recordID);
			rs.deleteRecord(recordID + 1);
		}
		catch (Exception reE)
		{
			reE.toString();
		}
		finally
		{
			close(null, rs);
		}

		// saving the state keeps the stored gallery list in sync
		// with the records
		try
		{
			// Rewrites the comma list in record 1 so it no longer names the deleted pair.
			saveState(null, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// this loads an individual gallery-record
	public final boolean restoreImage(int which)
	{
		// first check if there are any images available
		if (gallery.size() < 1)
		{
			return false;
		}

		// the Index is the *position* in the gallery,
		// since this doesn't necessarily equal the recordID
		int recordID = ((Integer)this.gallery.elementAt(which)).intValue();
		RecordStore rs = null;
		RecordEnumeration re = null;

		try
		{
			rs = RecordStore.openRecordStore("lovescanner", true);
			re = rs.enumerateRecords(null, null, false);

			if (!re.hasNextElement())
			{
				return false;
			}

			// image bytes and result text are stored in two consecutive records
			previewBytes = rs.getRecord(recordID);
			byte[] resultRecord = rs.getRecord(recordID + 1);

			setPreview(previewBytes, imageWidth, imageHeight);

			ByteArrayInputStream bais = new ByteArrayInputStream(resultRecord);
			DataInputStream dis = new DataInputStream(bais);

			this.resultText = dis.readUTF();

			dis.close();
			bais.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(re, rs);
		}
	}

	public final int saveImage(boolean asProfile)
	{
		int record = -1;

		if (!asProfile)
		{
			RecordStore rs = null;

			try
			{
				rs = RecordStore.openRecordStore("lovescanner", true);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// the second record holds the result text
				dos.writeUTF(resultText);

				byte[] msgRecord = baos.toByteArray();

				// this is the next image *id*
				record = rs.getNextRecordID();

				boolean fullError = false;

				try
				{
					rs.addRecord(previewBytes, 0, previewBytes.length);
					rs.addRecord(msgRecord, 0, msgRecord.length);

					gallery.addElement(new Integer(record));
				}
				catch (RecordStoreFullException e)
				{
					fullError = true;
				}

				dos.close();
				baos.close();

				if (!fullError)
				{
					saveState(null, false);
				}
				else
				{
					// -2 reports a full store, -1 any other failure. The profile branch always
					// returns -1.
					record = -2;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(null, rs);
			}
		}
		else
		{
			// store the preview as the own image instead of a gallery item
			this.savedImage = this.previewImage;

			try
			{
				saveState(this.previewBytes, false);
			}
			catch (Exception e)
			{
			}
		}

		return record;
	}

	private boolean commitPreview(boolean saveState)
	{
		try
		{
			// The image is kept before the preview fields are cleared. A save must read
			// previewBytes before they are nulled below.
			savedImage = previewImage;
			if (saveState)
			{
				saveState(previewBytes, false);
			}
			midlet.useAltCommands = false;
			previewBytes = null;
			previewImage = null;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public final String readResult(int which)
	{
		StringBuffer result = new StringBuffer();
		String resultItem = "Why not?";

		int curIndex = 0;
		int curVal = 0;

		InputStream resultStream = null;

		if ((resultStream = this.getClass().getResourceAsStream("/results.txt")) != null)
		{
			boolean finished = false;

			try
			{
				while ((curVal = resultStream.read()) != -1 && !finished)
				{
					if (curVal != '\r' && curVal != '\n')
					{
						// only add char when this is the searched index
						if (curIndex == which)
						{
							// Each byte becomes one char, so multi-byte text is not decoded.
							result.append((char)curVal);
						}
					}
					else
					{
						// each entry ends with a CarriageReturn
						if (curVal == '\r')
						{
							curIndex++;
						}

						if (curIndex > which)
						{
							finished = true;
						}
					}
				}

				resultItem = new String(result);
			}
			catch (Exception e)
			{
			}
		}

		return resultItem;
	}
}
