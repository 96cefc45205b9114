/*
 * Exercises the online screens against a local GameServer: each test points the JVM's
 * http.proxyHost and http.proxyPort at a local port so the game's HTTP requests reach it, and
 * server.requests keeps each request's fields with its page name. Helpers walk from the menu
 * through a notice, CONNECT and the REGISTER or LOGON forms by key presses; tests then check the
 * titles and states reached, the fields the server got and the kept settings record. The last two
 * tests use a bare ServerSocket, for a refused connection and for the order in which
 * HttpRequestThread performs requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import server.GameServer;

/** The online screens, the game's requests going through the HTTP proxy setting to the stand-in. */
public class OnlineTest
{
	private Phone phone;
	private GameServer server;

	@After
	public void stop() throws Exception
	{
		if (phone != null)
			phone.stop();
		if (server != null)
			server.stop();
	}

	private void serve() throws Exception
	{
		server = new GameServer(0);
		proxy(server.getPort());
	}

	private static void proxy(int port)
	{
		// System properties are process-wide, so the setting holds for every later request until
		// another call replaces it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Registers a player at the stand-in directly and answers its PLAYERID. */
	private String registered(String passcode) throws Exception
	{
		// The request goes straight to the server's port, not through the game, and the recorded
		// requests are then cleared so later lookups and counts see only the game's. The id is the
		// text between "PLAYERID=" and the next '#': "PLAYERID=1000001#" gives "1000001".
		String answer = new String(GameCanvas.readAll(new URL("http://127.0.0.1:" + server.getPort()
				+ "/quadraplay/reg.php?NA=ANN&PH=5550000&PC=" + passcode).openStream()));
		server.requests.clear();
		return answer.substring(answer.indexOf("PLAYERID=") + 9, answer.indexOf('#', answer.indexOf("PLAYERID=")));
	}

	/** Types digits on the keypad. */
	private void type(String keys)
	{
		// Each char is passed as its own code, which MIDP uses for the number keys: '0' is 48.
		for (char c : keys.toCharArray())
			phone.press(c);
	}

	/** Fills the selected number field: fire empties it, the digits go in, the right soft key ends it. */
	private void enter(String digits)
	{
		phone.press(FIRE);
		type(digits);
		phone.press(SOFT_RIGHT);
	}

	private int state()
	{
		return (Integer) Phone.get(phone.screen(), "state");
	}

	/** From the menu, opens the notice of SHARE or RATE IT. */
	private void open(String notice) throws Exception
	{
		// From PLAY, SHARE is two downs and RATE IT three.
		if (notice.equals("SHARE"))
			phone.press(DOWN, DOWN, FIRE);
		else
			phone.press(DOWN, DOWN, DOWN, FIRE);
		phone.waitForTitle(notice);
	}

	/** From the menu, through the notice and CONNECT to the first register form. */
	private void toRegister(String notice) throws Exception
	{
		open(notice);
		phone.press(FIRE);
		phone.waitForTitle("CONNECT");
		// On CONNECT the second item leads to REGISTER, while fire on the first leads to LOGON.
		phone.press(DOWN, FIRE);
		phone.waitForTitle("REGISTER 1/2");
	}

	/** With a player registered at the stand-in, logs on through the notice and goes on to the screen that asked. */
	private String logOnThrough(String notice, int screen) throws Exception
	{
		serve();
		String id = registered("4321");
		phone = Phone.toMenu();
		open(notice);
		logOnFromNotice(id, "4321");
		// State 0x13 titled LOGON is the answer page; fire then moves on to the state given as
		// screen.
		phone.waitFor("the logon answer", () -> state() == 0x13 && "LOGON".equals(phone.screen().titleText));
		phone.press(FIRE);
		phone.waitFor("the screen that asked", () -> state() == screen);
		return id;
	}

	/** From the notice of a menu item that needs a logon, through CONNECT and LOGON with the id and passcode. */
	private void logOnFromNotice(String id, String passcode) throws Exception
	{
		phone.press(FIRE);
		phone.waitForTitle("CONNECT");
		phone.press(FIRE);
		phone.waitForTitle("LOGON");
		// Fire opens the id field and seven deletes empty it, enough for a seven-digit id such as
		// 1000001.
		phone.press(FIRE, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
		type(id);
		// The right soft key ends the id field and down selects the passcode; the last right soft
		// key sends the form.
		phone.press(SOFT_RIGHT, DOWN);
		enter(passcode);
		phone.press(SOFT_RIGHT);
	}

	private Map<String, String> request(String page)
	{
		// The first recorded request for the page is answered; the failure message lists all that
		// came.
		for (Map<String, String> fields : server.requests)
			if (fields.get("page").equals(page))
				return fields;
		throw new AssertionError(page + " was not asked for: " + server.requests);
	}

	@Test
	public void registeringKeepsThePlayerIdAndPasscodeAndGoesOnToLogon() throws Exception
	{
		serve();
		phone = Phone.toMenu();
		toRegister("SHARE");
		GameScreen2 screen = phone.screen();
		// Two rights set the country to BELGIUM and its code to 32; two downs then reach the phone
		// field.
		phone.press(RIGHT, RIGHT);
		assertEquals("BELGIUM", screen.activeValues[0]);
		assertEquals("32", screen.activeValues[1]);
		phone.press(DOWN, DOWN);
		enter("5551234");
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("REGISTER 2/2");
		// The name field starts as "---": three deletes, then B, O, B by multi-tap.
		phone.press(FIRE, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
		type("2266622");
		phone.press(SOFT_RIGHT);
		assertEquals("BOB", screen.activeValues[0]);
		phone.press(DOWN);
		enter("1234");
		phone.press(DOWN);
		enter("25");
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("REGISTERED");

		Map<String, String> fields = request("reg.php");
		assertEquals("BOB", fields.get("NA"));
		assertEquals("5551234", fields.get("PH"));
		assertEquals("32", fields.get("CC"));
		assertEquals("1234", fields.get("PC"));
		assertEquals("25", fields.get("AG"));
		assertEquals("M", fields.get("GE"));
		assertTrue(phone.pageText().contains("YOUR PLAYERID IS 1000001"));
		// The settings record begins with the seven characters of the id, and the passcode is kept
		// as an int at offset 18.
		assertEquals("1000001", new String(app.media.ResourceLoader.loadRecord("settings"), 0, 7));
		assertEquals(1234, Phone.settingsInt(18));

		phone.press(FIRE);
		phone.waitForTitle("LOGON");
		assertEquals("1000001", screen.activeValues[0]);
		assertEquals("1234", screen.activeValues[1]);
	}

	@Test
	public void aShortPhoneNrAShortNameAndAnAgeUnder16ShowTheErrorPageAndSendNothing() throws Exception
	{
		serve();
		phone = Phone.toMenu();
		toRegister("RATE IT");
		phone.press(RIGHT, DOWN, DOWN);
		// Six digits are refused; the seven of the next try pass.
		enter("555123");
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("ERROR");
		assertTrue(phone.pageText().contains("THE PHONE NR YOU SPECIFIED IS NOT CORRECT"));
		phone.press(FIRE);
		phone.waitForTitle("REGISTER 1/2");
		phone.press(DOWN, DOWN);
		enter("5551234");
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("REGISTER 2/2");

		phone.press(FIRE, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
		// Multi-tap 22 then 666 gives only BO, two letters.
		type("22666");
		phone.press(SOFT_RIGHT, DOWN);
		enter("1234");
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("ERROR");
		assertTrue(phone.pageText().contains("AT LEAST 3 CHARACTERS"));
		phone.press(FIRE);
		phone.waitForTitle("REGISTER 2/2");

		phone.press(FIRE);
		type("22");
		phone.press(SOFT_RIGHT, SOFT_RIGHT);
		phone.waitForTitle("ERROR");
		assertTrue(phone.pageText().contains("TOO YOUNG"));
		// None of the three refusals sent anything.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aWrongPasscodeIsRefusedAndTheRightOneLogsOnToTheScreenThatAsked() throws Exception
	{
		serve();
		String id = registered("4321");
		phone = Phone.toMenu();
		open("RATE IT");
		logOnFromNotice(id, "9999");
		phone.waitForTitle("LOGON FAILED");
		// The wrong passcode did reach login.php, so the refusal came from the server's answer.
		assertEquals("9999", request("login.php").get("PC"));
		phone.press(FIRE);
		phone.waitForTitle("MENU");
		// A failed logon leaves wantsUpload false; after the right passcode it is true.
		assertFalse(phone.screen().wantsUpload);

		open("RATE IT");
		logOnFromNotice(id, "4321");
		phone.waitFor("the logon answer", () -> state() == 0x13 && "LOGON".equals(phone.screen().titleText));
		phone.press(FIRE);
		phone.waitFor("the ratings", () -> state() == 0x24);
		assertTrue(phone.screen().wantsUpload);
	}

	@Test
	public void theFriendsNumberReachesTheServerAndAShortOneShowsTheErrorPage() throws Exception
	{
		logOnThrough("SHARE", 0x1F);
		// A six-digit friend's number is refused by the form; back at state 0x1F, seven digits go
		// through.
		enter("555666");
		phone.press(SOFT_RIGHT);
		phone.waitForTitle("ERROR");
		phone.press(FIRE);
		phone.waitFor("the friend's number", () -> state() == 0x1F);
		enter("5556667");
		phone.press(SOFT_RIGHT);
		phone.waitFor("the answer", () -> state() == 0x20);
		assertEquals("5556667", request("send2friend.php").get("PN"));
		// Only login.php and send2friend.php came, so the refused number sent nothing.
		assertEquals(2, server.requests.size());
	}

	@Test
	public void theFourRatingsReachTheServer() throws Exception
	{
		logOnThrough("RATE IT", 0x24);
		// Each rating starts at 2, right adds one and left takes one: R1 is 2+1 = 3, R2 2-1 = 1,
		// R3 2+2 = 4, and R4, untouched, stays 2.
		phone.press(RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, SOFT_RIGHT);
		phone.waitFor("the answer", () -> state() == 0x25);
		Map<String, String> fields = request("rateit.php");
		assertEquals("3", fields.get("R1"));
		assertEquals("1", fields.get("R2"));
		assertEquals("4", fields.get("R3"));
		assertEquals("2", fields.get("R4"));
	}

	@Test
	public void aNewHiscoreWhileLoggedOnIsUploaded() throws Exception
	{
		String id = logOnThrough("RATE IT", 0x24);
		// Back on the menu fire starts a game, so the selection is again on PLAY.
		phone.press(SOFT_LEFT);
		phone.waitForTitle("MENU");

		phone.press(FIRE);
		phone.waitFor("the board", () -> phone.game() != null && (Integer) Phone.get(phone.game(), "state") == 2);
		GameScreen game = phone.game();
		game.score = 500;
		// stateStart one timeLimit back leaves no time, so the game ends with the score of 500.
		game.stateStart = GameScreen.time - game.timeLimit;
		phone.waitFor("the game to end", () -> (Integer) Phone.get(game, "state") == 11);
		phone.press(FIRE);
		phone.waitForTitle("HISCORE");
		phone.press(FIRE);
		phone.waitFor("the answer", () -> state() == 0x14);
		Map<String, String> fields = request("score.php");
		// The upload carries the score as TS and the logged-on player as PI.
		assertEquals("1", fields.get("GO"));
		assertEquals("500", fields.get("TS"));
		assertEquals(id, fields.get("PI"));
	}

	@Test
	public void withNoServerARequestEndsOnTheCouldNotBeContactedPage() throws Exception
	{
		// The port was free a moment ago and now has no listener, so every connection to it is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		proxy(closed.getLocalPort());
		closed.close();
		phone = Phone.toMenu();
		open("RATE IT");
		logOnFromNotice("1234567", "1");
		phone.waitForTitle("ERROR");
		assertTrue(phone.pageText().contains("THE SERVER COULD NOT BE CONTACTED"));
	}

	/** Takes the next request at the server and reads it up to its blank line. */
	private static Socket accept(ServerSocket server) throws Exception
	{
		// Ten seconds bound the wait, so a request that never comes fails the test instead of
		// hanging it; the loop consumes the header lines through the blank one.
		server.setSoTimeout(10000);
		Socket socket = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		while (!in.readLine().isEmpty())
			;
		return socket;
	}

	private static void answer(Socket socket, String body) throws Exception
	{
		// Content-Length counts chars, which match bytes for ISO-8859-1 text; closing the socket
		// ends the answer.
		socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
		socket.close();
	}

	@Test
	public void aRequestMadeBeforeTheWorkerWaitsOrWhileAnotherIsInFlightIsPerformed() throws Exception
	{
		phone = Phone.start();
		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		NetworkListener listener = new NetworkListener()
		{
			public void onResponse(byte[] data)
			{
				answers.add(new String(data));
			}

			public void onError(Exception e)
			{
				answers.add(e.toString());
			}
		};
		String page = "http://www.quadraplay.example/quadraplay/login.php";
		try (ServerSocket server = new ServerSocket(0))
		{
			proxy(server.getLocalPort());
			// Asked before the worker runs, so before it waits for a first request.
			HttpRequestThread early = new HttpRequestThread(listener);
			// The request is made before start, so the worker finds it already stored when it
			// begins.
			early.request(page, "PI=1", false);
			early.start();
			answer(accept(server), "EARLY");
			assertEquals("EARLY", answers.poll(10, TimeUnit.SECONDS));

			// Asked while the first request waits for its answer: it is stored during the worker's short wait.
			HttpRequestThread worker = new HttpRequestThread(listener);
			worker.start();
			phone.waitFor("the worker to wait", () -> worker.getState() == Thread.State.WAITING);
			worker.request(page, "PI=1", false);
			// The first request is accepted but left unanswered, so it stays in flight.
			Socket first = accept(server);
			Thread second = new Thread(() -> worker.request(page, "PI=2", false));
			second.start();
			// BLOCKED means the second caller is waiting to enter a monitor; answering the first
			// lets it through, and its request is the next to reach the server.
			phone.waitFor("the second request to wait for the worker", () -> second.getState() == Thread.State.BLOCKED);
			answer(first, "FIRST");
			assertEquals("FIRST", answers.poll(10, TimeUnit.SECONDS));
			answer(accept(server), "SECOND");
			assertEquals("SECOND", answers.poll(10, TimeUnit.SECONDS));
		}
	}
}
