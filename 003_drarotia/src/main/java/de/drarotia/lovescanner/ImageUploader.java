/*
 * Sends the captured image and a message to a fixed HTTP address as a URL-encoded form POST and
 * reports whether the server answered 200. Constructing an instance starts the upload thread at
 * once, so main.game.previewBytes and the ScanController fields must already be filled. run builds
 * the body from email, message and Base64 image fields, using urlEncode on each value and
 * encodeBase64 for the image, then always calls main.game.finishWithResult with the outcome.
 */
package de.drarotia.lovescanner;

import de.drarotia.Main;
import de.drarotia.ScanController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ImageUploader implements Runnable
{
	private byte[] imageData = null;
	private final Main main;
	private Thread uploadThread;
	
	public ImageUploader(Main main, int index)
	{
		this.main = main;
		
		uploadThread = new Thread(
				this
		);
		uploadThread.start();
	}
	
	public final void run()
	{
		HttpConnection http = null;
		DataOutputStream dout = null;
		StringBuffer urlParams = new StringBuffer();
		boolean sent = false;

		// If previewBytes is null, the encoding step throws inside its own catch and the body ends
		// with an empty data field.
		imageData = main.game.previewBytes;
		
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			String dictionary = "email=" + urlEncode(ScanController.recipientEmail);
			// The message joins the trimmed result text, the personal message and the nickname,
			// separated by blank lines.
			dictionary += "&msg=" + urlEncode(ScanController.resultText.trim() + "\n\n" + ScanController.personalMessage + "\n\n" + main.game.nickname);
			dictionary += "&type=jpeg&data=";
			
			bout.write(dictionary.getBytes());
			
			// Remembers the header length so the log below can report the size of the encoded
			// image alone.
			int dictionaryStop = dictionary.getBytes().length;
			
			try
			{
				// the Base64 form is URL-encoded as the other fields: its '+' would be read as a space
				ByteArrayOutputStream base64 = new ByteArrayOutputStream();
				encodeBase64(imageData, 0, imageData.length, base64);
				bout.write(urlEncode(new String(base64.toByteArray())).getBytes());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			byte[] postData = bout.toByteArray();
			System.out.println(new String(postData));
			System.out.println("Encoded image size: " + (postData.length - dictionaryStop));
			
			
			http = (HttpConnection)Connector.open(
				"http://www.upload.example:20813",
				Connector.WRITE,
				true
			);
			
			http.setRequestMethod(HttpConnection.POST);
			// The four extra bytes are the two CR LF pairs written after the body.
			http.setRequestProperty("Content-Length", Integer.toString(postData.length + 4));
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.setRequestProperty("Connection", "close");
			
			dout = http.openDataOutputStream();
			
			dout.write(postData);
			dout.flush();			
			dout.writeByte(13);
			dout.writeByte(10);
			dout.writeByte(13);
			dout.writeByte(10);		
			dout.flush();
			// Only a 200 response counts as sent; any exception before this leaves sent false.
			sent = http.getResponseCode() == HttpConnection.HTTP_OK;
		}
		catch(Exception e)
		{					
			System.out.println(e.toString());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(dout != null)
				{					
					dout.close();
				}
				
				if(http != null)
				{				
					http.close();
				}
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				e.printStackTrace();
			}
		}
		
		uploadThread = null;
		// Reached on every path, after the streams are closed, so the game always learns the
		// result.
		main.game.finishWithResult(sent);
	}
	
	/**
	 * Standard Base64 table, indexed by a 6-bit value from 0 to 63.
	 */
	protected final byte[] base64Alphabet =
	{
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
		'Q','R','S','T','U','V','W','X','Y','Z',
		'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p',
		'q','r','s','t','u','v','w','x','y','z',
		'0','1','2','3','4','5','6','7','8','9','+','/'
	};
	
	protected byte padChar = '=';
	
	private int encodeBase64
	(
		byte[] buffer,
		int start,
		int length,
		OutputStream out
	)
	throws Exception
	{	
		int b0;
		int b1;
		int b2;
		int b3;
		int sextet2;
		int sextet3;
		
		// Whole 3-byte groups go through the loop; the 1 or 2 leftover bytes are padded below.
		int remainder = length % 3;
		int _length = length - remainder;
		int stop = start + _length;
		
		// encode three bytes into four characters at a time
		for(int i = start; i < stop; i += 3)
		{
			b0 = buffer[i] & 0xff;
			b1 = buffer[i + 1] & 0xff;
			b2 = buffer[i + 2] & 0xff;
		
			b3 = b0 >>> 2 & 0x3f;
			sextet2 = (b0 << 4 | b1 >>> 4) & 0x3f;
			sextet3 = (b1 << 2 | b2 >>> 6) & 0x3f;
		
			// The low 6 bits of the third byte become the fourth character.
			b2 &= 0x3f;
			
			out.write(base64Alphabet[b3]);
			out.write(base64Alphabet[sextet2]);
			out.write(base64Alphabet[sextet3]);
			out.write(base64Alphabet[b2]);
		}
		
		// padding characters '='
		switch(remainder)
		{
			// Two leftover bytes give three characters and one '='; the third uses the last 4 bits
			// of the second byte shifted up by 2.
			case 2:
				b0 = buffer[stop] & 0xff;
				b1 = buffer[stop + 1] & 0xff;
		
				b3 = b0 >>> 2 & 0x3f;
				sextet2 = (b0 << 4 | b1 >>> 4) & 0x3f;
				sextet3 = b1 << 2 & 0x3f;
		
				b2 = base64Alphabet[sextet3];
		
				out.write(base64Alphabet[b3]);
				out.write(base64Alphabet[sextet2]);
				out.write(b2);
				out.write(padChar);
			break;
			
			// One leftover byte gives two characters and two '='.
			case 1:
				b0 = buffer[stop] & 0xff;
		
				b3 = b0 >>> 2 & 0x3f;  // gets the 6 leftmost bits and assigns them to b3
				sextet2 = b0 << 4 & 0x3f;   // gets the 2 rightmost bits
				
			out.write(base64Alphabet[b3]);
				out.write(base64Alphabet[sextet2]);
				out.write(padChar);
				out.write(padChar);
			break;
		}
		
		// Number of characters written: for length 5, one group gives 4 plus 4 for the padded
		// rest, so 8.
		return _length / 3 * 4 + (remainder == 0 ? 0 : 4);
	}
	
	private static String urlEncode(String sData)
	{
		StringBuffer strOut = new StringBuffer();
		char[] chars = sData.toCharArray();
		int val;
		
		for(int j = 0; j < chars.length; j++)
		{
			val = chars[j];
			
			if((val > 256) || (val < 0))
			{
				val = Math.abs(val) - 0x7fffffff;
			}
			
			// Control characters, characters at 127 or above and reserved or unsafe ASCII
			// punctuation are escaped; letters, digits and the remaining marks pass through.
			if((val <= 31)   ||
			   (val >= 127)  ||
			   (val == '$')  ||
			   (val == '&')  ||
			   (val == '+')  ||
			   (val == ',')  ||
			   (val == '/')  ||
			   (val == ':')  ||
			   (val == ';')  ||
			   (val == '=')  ||
			   (val == '?')  ||
			   (val == '@')  ||
			   (val == ' ')  ||
			   (val == '\"') ||
			   (val == '<')  ||
			   (val == '>')  ||
			   (val == '#')  ||
			   (val == '%')  ||
			   (val == '`')  ||
			   (val == '{')  ||
			   (val == '}')  ||
			   (val == '|')  ||
			   (val == '\\') ||
			   (val == '^')  ||
			   (val == '~')  ||
			   (val == '[')  ||
			   (val == ']'))
			{
				// The value becomes two upper-case hex digits at least: a space (32) gives "%20"
				// and a newline (10) gives "a", padded to "%0A".
				String hexVal = Integer.toHexString(val);
				
				if(hexVal.length() < 2)
				{
					hexVal = "0" + hexVal;
				}
				strOut.append("%" + hexVal.toUpperCase());
			}
			else
			{
				strOut.append((char)val);
			}
		}
		return strOut.toString();
	}
}
