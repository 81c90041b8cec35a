package servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the photo upload server of 003 (Love Scanner), http://www.upload.example:20813/, a plain
 * Java SE program on 127.0.0.1:20813. It takes the form POST of 003's ImageUploader (email, msg, type,
 * data = standard Base64 up to the trailing CRLFCRLF; every field URL-encoded), stores the picture as N.TYPE and the recipient and
 * message as N.txt in its folder, and answers 200; without email or data (or with data that is no Base64) 400.
 *
 *   java -cp stubs/target/classes servers.UploadReceiver FOLDER
 */
public final class UploadReceiver implements HttpHandler
{
	public static final int PORT = 20813;

	private final File folder;

	private UploadReceiver(File folder)
	{
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException
	{
		start(new File(args[0]));
	}

	/** Starts the receiver on 127.0.0.1:20813, storing into the folder (made if missing). */
	public static HttpServer start(File folder) throws IOException
	{
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new UploadReceiver(folder));
		server.start();
		System.out.println("Upload receiver on 127.0.0.1:" + PORT + ", storing into " + folder.getAbsolutePath());
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
		if (body.endsWith("\r\n\r\n"))
		{
			body = body.substring(0, body.length() - 4);
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : body.split("&"))
		{
			int eq = field.indexOf('=');
			String name = eq < 0 ? field : field.substring(0, eq);
			String value = eq < 0 ? "" : field.substring(eq + 1);
			fields.put(name, URLDecoder.decode(value, "ISO-8859-1"));
		}
		String email = fields.get("email");
		String data = fields.get("data");
		byte[] picture = null;
		try
		{
			picture = data == null ? null : Base64.getDecoder().decode(data);
		}
		catch (IllegalArgumentException e)
		{
			// answered as a bad request below
		}
		int status = 400;
		String answer = "email and data (Base64) are needed";
		if (email != null && email.length() > 0 && picture != null && picture.length > 0)
		{
			synchronized (this)
			{
				int n = folder.list().length / 2 + 1;
				String type = fields.containsKey("type") ? fields.get("type") : "jpeg";
				write(new File(folder, n + "." + type), picture);
				String msg = fields.containsKey("msg") ? fields.get("msg") : "";
				write(new File(folder, n + ".txt"), ("To: " + email + "\n\n" + msg + "\n").getBytes("UTF-8"));
				status = 200;
				answer = "stored " + n;
			}
		}
		System.out.println("Upload receiver: " + status + " " + answer);
		byte[] out = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void write(File file, byte[] bytes) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(bytes);
		}
		finally
		{
			out.close();
		}
	}
}
