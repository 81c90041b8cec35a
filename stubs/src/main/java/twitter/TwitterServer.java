package twitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Twitter API that 001 (TwitterBytes) calls: https://twitter.com/statuses/update.xml,
 * https://twitter.com/statuses/user_timeline.xml and https://search.twitter.com/trends.json. A plain Java SE
 * server on 127.0.0.1:443 that keeps the statuses posted to it in memory: each one is stored for the user of
 * the request's Basic auth (401 without a user name; it has no accounts, so any password passes), a user's
 * timeline lists them newest first, and the trends are the hashtags of the stored statuses, counted.
 *
 *   java -cp stubs/target/classes twitter.TwitterServer DIR
 *
 * At its start it makes DIR/keystore.jks (a fresh certificate for both host names, by keytool) and, once it
 * listens, DIR/hosts, which points both names at 127.0.0.1: the app's JVM runs with
 * -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/keystore.jks.
 */
public class TwitterServer implements HttpHandler
{
	private static final String PASSWORD = "changeit";
	private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

	/** The posted statuses, oldest first: {user, text}. */
	private final List<String[]> statuses = new ArrayList<String[]>();
	private HttpsServer server;

	public static void main(String[] args) throws Exception
	{
		start(new File(args[0]));
	}

	/** Makes the certificate, listens on 127.0.0.1:443, then writes the hosts file. */
	public static TwitterServer start(File dir) throws Exception
	{
		dir.mkdirs();
		File keystore = new File(dir, "keystore.jks");
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD,
				"-alias", "twitter", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=twitter.com",
				"-ext", "SAN=dns:twitter.com,dns:search.twitter.com").redirectErrorStream(true).start();
		keytool.getInputStream().close();
		if (keytool.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keystore);
		ks.load(in, PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		TwitterServer twitter = new TwitterServer();
		twitter.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		twitter.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		twitter.server.createContext("/", twitter);
		twitter.server.start();
		FileWriter hosts = new FileWriter(new File(dir, "hosts"));
		hosts.write("127.0.0.1 twitter.com search.twitter.com localhost\n");
		hosts.close();
		System.out.println("Twitter API stand-in on https://127.0.0.1:443 (" + dir + ")");
		return twitter;
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		StringBuilder body = new StringBuilder();
		synchronized (statuses)
		{
			if (path.equals("/statuses/update.xml") && exchange.getRequestMethod().equals("POST"))
			{
				String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
				String text = param(new String(read(exchange.getRequestBody()), "UTF-8"), "status");
				if (user == null)
				{
					code = 401;
					body.append("<hash><error>Could not authenticate you.</error></hash>");
				}
				else if (text == null)
				{
					code = 403;
					body.append("<hash><error>Status is missing.</error></hash>");
				}
				else
				{
					statuses.add(new String[] {user, text});
					body.append("<status><text>").append(xml(text)).append("</text><user><screen_name>")
							.append(xml(user)).append("</screen_name></user></status>");
				}
			}
			else if (path.equals("/statuses/user_timeline.xml"))
			{
				String user = param(exchange.getRequestURI().getRawQuery(), "screen_name");
				body.append("<statuses type=\"array\">");
				for (int i = statuses.size() - 1; i >= 0; i--)
				{
					if (statuses.get(i)[0].equals(user))
					{
						body.append("<status><text>").append(xml(statuses.get(i)[1])).append("</text></status>");
					}
				}
				body.append("</statuses>");
			}
			else if (path.equals("/trends.json"))
			{
				final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				for (String[] status : statuses)
				{
					Matcher m = HASHTAG.matcher(status[1]);
					while (m.find())
					{
						Integer n = counts.get(m.group());
						counts.put(m.group(), n == null ? 1 : n + 1);
					}
				}
				List<String> tags = new ArrayList<String>(counts.keySet());
				tags.sort(new java.util.Comparator<String>() {
					public int compare(String a, String b)
					{
						return counts.get(b) - counts.get(a);
					}
				});
				body.append("{\"trends\":[");
				for (int i = 0; i < tags.size(); i++)
				{
					body.append(i > 0 ? "," : "").append("{\"name\":\"").append(tags.get(i))
							.append("\",\"url\":\"http://search.twitter.com/search?q=%23").append(tags.get(i).substring(1)).append("\"}");
				}
				body.append("]}");
			}
			else
			{
				code = 404;
			}
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "text/xml");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The user name of a Basic auth header, or null. */
	private static String user(String authorization)
	{
		if (authorization == null || !authorization.startsWith("Basic "))
		{
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()));
		int colon = pair.indexOf(':');
		String user = colon < 0 ? pair : pair.substring(0, colon);
		return user.length() > 0 ? user : null;
	}

	/** A parameter of a form body or query string, decoded, or null. */
	private static String param(String form, String name) throws IOException
	{
		for (String pair : (form == null ? "" : form).split("&"))
		{
			if (pair.startsWith(name + "="))
			{
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	/** Text as XML character data, every character outside printable ASCII and the markup ones as &#NNN;. */
	private static String xml(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 32 || c > 126 || "&<>\"'".indexOf(c) >= 0)
			{
				b.append("&#").append((int) c).append(';');
			}
			else
			{
				b.append(c);
			}
		}
		return b.toString();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
