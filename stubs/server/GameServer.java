// Stand-in for the game's server, which cannot be had: a small HTTP server on 127.0.0.1 that answers
// reg.php, login.php, score.php, send2friend.php and rateit.php in the game's TAG=value# format,
// keeping its players and the requests it got in memory. The game reaches it through the JVM's
// http.proxyHost and http.proxyPort settings.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler
{
	/** Every request as its fields, the page under "page", in the order they came. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Map<String, Map<String, String>> players = new HashMap<String, Map<String, String>>();
	private final HttpServer http;
	private int nextId = 1000001;

	public GameServer(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		GameServer server = new GameServer(Integer.parseInt(args[0]));
		System.out.println("stand-in server listening on 127.0.0.1:" + server.getPort());
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("page", path.substring(path.lastIndexOf('/') + 1));
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		requests.add(fields);
		System.out.println("stand-in server: " + fields);

		String answer = answer(fields);
		byte[] body = (answer == null ? "" : answer).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(Map<String, String> fields)
	{
		String page = fields.get("page");
		if (page.equals("reg.php"))
		{
			String name = fields.get("NA");
			int passcode = number(fields.get("PC"));
			if (name == null || name.length() == 0 || fields.get("PH") == null || passcode < 0)
				return reply(1, "REGISTER", "THE NAME, PHONE NR AND PASSCODE ARE NEEDED TO REGISTER");
			String id = String.valueOf(nextId++);
			players.put(id, fields);
			return reply(0, "REGISTERED", "WELCOME " + name + ". YOUR PLAYERID IS " + id + " ^^LOG ON WITH IT AND YOUR PASSCODE")
					+ "PLAYERID=" + id + "#PASSCODE=" + passcode + "#";
		}
		if (!page.equals("login.php") && !page.equals("score.php") && !page.equals("send2friend.php") && !page.equals("rateit.php"))
			return null;

		Map<String, String> player = players.get(fields.get("PI"));
		if (player == null || number(fields.get("PC")) != number(player.get("PC")))
			return reply(1, "LOGON FAILED", "THE PLAYERID OR THE PASSCODE IS WRONG");
		if (page.equals("login.php"))
			return reply(0, "LOGON", "WELCOME BACK " + player.get("NA"));
		if (page.equals("send2friend.php"))
		{
			String phone = fields.get("PN");
			if (phone == null || phone.length() == 0)
				return reply(1, "SHARE", "NO PHONE NR WAS GIVEN");
			return reply(0, "SHARE", "AN INVITATION IS SENT TO " + phone);
		}
		if (page.equals("rateit.php"))
			return reply(0, "RATE IT", "THANK YOU " + player.get("NA") + ". YOUR RATINGS ARE " + fields.get("R1") + ", "
					+ fields.get("R2") + ", " + fields.get("R3") + " AND " + fields.get("R4"));
		String answer = reply(0, "HISCORE", "YOUR SCORE OF " + fields.get("TS") + " IS UPLOADED");
		if ("0".equals(fields.get("GO")))
			answer += "LEVEL=" + fields.get("LN") + "#";
		return answer;
	}

	private static String reply(int code, String title, String message)
	{
		return "ERRORCODE=" + code + "#ERRORMSG=" + message + "#ERRORTITLE=" + title + "#";
	}

	/** The value as a whole number, or -1 where it is none. */
	private static int number(String value)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
