package unnamed;

import de.drarotia.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The application's HTTP and text codec: URL encoding and decoding, and the requests to the
 * twitter API, each on a thread of its own.
 */
public class StringCodec {

	private Main midlet;

	/**
	 * Constructor
	 * @param midlet The application whose account the requests use and which shows their outcome
	 */
	public StringCodec(Main midlet) {
		this.midlet = midlet;
	}

	/**
	 * Encodes a String for a URL or a form body (UTF-8, %XX)
	 */
	public String urlEncode(String s) {
		// Letters, digits and "-_.*" pass through; every other UTF-8 byte becomes %XX. A space
		// gives "%20", never "+", and "é" (bytes C3 A9) gives "%C3%A9".
		StringBuffer sB = new StringBuffer();
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				// The mask makes the signed byte 0..255. Without it, c >> 4 of a negative byte
				// would index outside the hex table.
				int c = b[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) != -1) {
					sB.append((char) c);
				} else {
					sB.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		return sB.toString();
	}

	/**
	 * Decodes %XX sequences (UTF-8); a "+" stays a "+"
	 */
	public String decode(String s) {
		// Input without '%' comes back as the same instance, with no UTF-8 round trip.
		if (s.indexOf('%') == -1) return s;
		ByteArrayOutputStream bO = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// A '%' is decoded only with two hex digits after it. "100% sure" keeps its '%',
				// and '+' is never turned into a space.
				if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1 && Character.digit(s.charAt(i + 2), 16) != -1) {
					bO.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					// Literal characters are written as UTF-8 bytes so they join the decoded %XX
					// bytes into one UTF-8 sequence.
					byte[] b = String.valueOf(c).getBytes("UTF-8");
					bO.write(b, 0, b.length);
				}
			}
			return new String(bO.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// On any failure the input is returned unchanged.
			return s;
		}
	}

	/**
	 * Fetches the URL and hands its body to the canvas (trends or tweet history, whichever stage is on)
	 */
	public void load(final String url, final TwitterCanvas canvas) {
		new Thread() {
			public void run() {
				try {
					// Runs off the caller's thread. Any failure, including one inside either
					// parser, shows the connection error with the URL.
					String data = new String(request(url), "UTF-8");
					canvas.parseTrends(data);
					canvas.parseTweetHistory(data);
				} catch (Exception e) {
					e.printStackTrace();
					midlet.showPopupMessage(url, AppConfig.connectionErrorMessage, true);
				}
			}
		}.start();
	}

	/**
	 * Posts the form body to the URL with the account's credentials and shows the outcome
	 */
	public void post(final String url, final String body, TwitterCanvas canvas) {
		new Thread() {
			public void run() {
				try {
					HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
					int code;
					try {
						c.setRequestMethod(HttpConnection.POST);
						c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						// The credentials are sent as Basic auth with each post, base64 of
						// "username:password".
						c.setRequestProperty("Authorization", "Basic " + base64(midlet.appState.username + ":" + midlet.appState.password));
						OutputStream oS = c.openOutputStream();
						try {
							// The body must be fully written and its stream closed before the
							// response code is read.
							oS.write(body.getBytes("UTF-8"));
						} finally {
							oS.close();
						}
						code = c.getResponseCode();
					} finally {
						// The connection is closed even when writing or reading the code throws.
						c.close();
					}
					// Only 200 counts as sent. 401 points to the settings, and any other code gets
					// the generic connection error.
					if (code == HttpConnection.HTTP_OK) {
						midlet.showPopupMessage(url, "Your tweet has been sent.", true);
					} else if (code == HttpConnection.HTTP_UNAUTHORIZED) {
						midlet.showPopupMessage(url, "Twitter did not accept your login.\n\nPlease check your username and password in 'Twitter settings'.", true);
					} else {
						midlet.showPopupMessage(url, AppConfig.connectionErrorMessage, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					midlet.showPopupMessage(url, AppConfig.connectionErrorMessage, true);
				}
			}
		}.start();
	}

	/**
	 * Fetches an image and hands its bytes to the canvas
	 */
	public void loadImage(final String url, final TwitterCanvas canvas) {
		new Thread() {
			public void run() {
				try {
					canvas.setImageBytes(request(url));
				} catch (Exception e) {
					e.printStackTrace();
					midlet.showPopupMessage(url, AppConfig.connectionErrorMessage, true);
				}
			}
		}.start();
	}

	/**
	 * Reads until end of stream in 1 KB chunks. The connection is closed even if reading throws.
	 */
	private byte[] request(String url) throws Exception {
		HttpConnection c = (HttpConnection) Connector.open(url);
		try {
			InputStream iS = c.openInputStream();
			ByteArrayOutputStream bO = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = iS.read(b)) != -1) bO.write(b, 0, n);
			iS.close();
			return bO.toByteArray();
		} finally {
			c.close();
		}
	}

	/**
	 * Turns each 3 bytes into 4 characters, padding a short last group with '='. For example, "ab"
	 * (0x61 0x62) gives n = 0x616200, so "YWI=".
	 */
	private static String base64(String s) throws Exception {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		byte[] b = s.getBytes("UTF-8");
		StringBuffer sB = new StringBuffer();
		for (int i = 0; i < b.length; i += 3) {
			int n = (b[i] & 0xff) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xff) << 8 : 0) | (i + 2 < b.length ? b[i + 2] & 0xff : 0);
			sB.append(abc.charAt(n >> 18)).append(abc.charAt((n >> 12) & 63));
			sB.append(i + 1 < b.length ? abc.charAt((n >> 6) & 63) : '=').append(i + 2 < b.length ? abc.charAt(n & 63) : '=');
		}
		return sB.toString();
	}
}
