/*
 * Runs the app under Robolectric through AppDriver taps and dialog clicks against an in-process
 * GameServer, reached by pointing the JVM's http proxy properties at it. Each test starts a fresh
 * server on a free port, registers ana, bob and bobby, clears the request log and only then starts
 * the app. Tests then wait with app.until and check both the screen state and the exact requests
 * the server logged. Some steps switch the proxy to a refused port or to a slow server of the
 * test's own to get connection failures and timeouts, then switch it back.
 */
package com.pellania.elburro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import app.game.NetworkClient.ConnectionState;

import game.GameStore;
import game.OpponentScreen;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** Accounts, opponents and online matches from ElBurro against the game server stand-in (or a server of the test's own). */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Two disjoint hands: hand(0) is "0,1,…,25" and hand(26) is "26,…,51", so together they cover
	 * 52 values.
	 */
	static final String HL = hand(0), HR = hand(26);
	GameServer server;
	HttpServer own;
	AppDriver app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, so tests never clash on a fixed port.
		server = GameServer.start(0);
		proxy(server.port());
		GameStore.soundEnabled = true;
		GcmIntentService.clients.clear();
		// Registration order fixes the ids: the server numbers users by list size plus one, so ana
		// is 1, bob 2 and bobby 3, which later assertions such as localId 1 rely on.
		call("save.php", "t=0&u=ana&p=pw&e=ana@x.org");
		call("save.php", "t=0&u=bob&p=pw&e=bob@x.org");
		call("save.php", "t=0&u=bobby&p=pw&e=bobby@x.org");
		// Cleared so each assertion sees only what the app itself sent.
		server.requests.clear();
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		// The proxy properties are JVM-wide, so leaving them set would send the next test's
		// traffic to this stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
		if (own != null) own.stop(0);
	}

	static String hand(int from) {
		return java.util.stream.IntStream.range(from, from + 26).mapToObj(String::valueOf)
				.collect(java.util.stream.Collectors.joining(","));
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** A request straight to the stand-in, as the other player's device would send it. */
	static String call(String page, String query) throws Exception {
		try (InputStream in = new URL("http://server.example/game/" + page + "?" + query).openStream()) {
			return new String(in.readAllBytes()).trim();
		}
	}

	/** A server of the test's own that answers every request with reply after delay ms. */
	void own(String reply, int delay) throws Exception {
		own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", ex -> {
			try {
				// A delay longer than the app's timeout makes the app give up; the write then
				// fails and the exception is swallowed.
				Thread.sleep(delay);
				ex.sendResponseHeaders(200, reply.length());
				ex.getResponseBody().write(reply.getBytes());
			} catch (Exception e) {
				// the client gave up
			}
			// Closed on every path, including after a failed write.
			ex.close();
		});
		own.start();
		proxy(own.getAddress().getPort());
	}

	/**
	 * Binds a free port and closes it at once, so connecting there is refused.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types into a field of the open dialog, which takes the focus as a tap on it would. */
	void type(int id, String text) {
		EditText e = dialog().findViewById(id);
		e.requestFocus();
		e.setText(text);
	}

	void click(int id) {
		dialog().findViewById(id).performClick();
		// One frame after the click lets the app act on it before the next check.
		app.frame();
	}

	String msg() {
		return ((TextView) dialog().findViewById(R.id.msm)).getText().toString();
	}

	String s(int id) {
		return app.activity.getString(id);
	}

	MatchListScreen list() {
		return (MatchListScreen) app.state();
	}

	/**
	 * Matches the whole logged string, so parameter order and percent-encoding must be exactly
	 * what the app sent.
	 */
	boolean sent(String request) {
		return server.requests.contains(request);
	}

	/** In the register dialog: "already registered", name and password, log in. */
	void logIn(String user, String pass) {
		click(R.id.already);
		type(R.id.user, user);
		type(R.id.pass, pass);
		click(R.id.register);
	}

	/** Logs ana in and waits for the list fetched after it and the device's registration. */
	void anaLoggedIn() {
		app.tap(435, 680);
		logIn("ana", "pw");
		// The device registration (save.php t=2) arrives on its own after the login, so the wait
		// covers both it and the list returning to state 0.
		app.until(() -> app.state().state == 0 && server.requests.stream().anyMatch(r -> r.startsWith("save.php?t=2")));
		dialog().dismiss();
	}

	@Test
	public void registerRecoverLogInAndOut() throws Exception {
		app.tap(435, 680);
		// An empty name is rejected locally with no request sent.
		type(R.id.user, "");
		click(R.id.register);
		assertEquals(s(R.string.emptyfield), msg());
		assertTrue(server.requests.isEmpty());
		type(R.id.user, "carla");
		// The '&' here and the '@' in the email must arrive percent-encoded, as %26 and %40.
		type(R.id.pass, "p&w");
		type(R.id.email, "carla@x.org");
		click(R.id.register);
		app.until(() -> msg().equals(s(R.string.succreg)));
		assertTrue(sent("save.php?t=0&u=carla&p=p%26w&e=carla%40x.org"));
		// Logging in directly on the server confirms carla was stored as the fourth user, id 4.
		assertEquals("4'carla", call("load.php", "t=8&u=carla&p=p%26w"));
		assertEquals(4, app.activity.repository.localId);
		assertEquals("carla", app.activity.repository.localName);
		app.until(() -> server.requests.stream().anyMatch(r -> r.startsWith("save.php?t=2&iu=4&ig=")));
		// The success message stays up for several frames after registration.
		app.frames(5);
		assertEquals(s(R.string.succreg), msg());
		dialog().dismiss();

		app.tap(435, 680);
		// While logged in, the same button logs out: the id goes back to -1 and the service
		// connector unbinds.
		click(R.id.register);
		app.frame();
		assertEquals(-1, app.activity.repository.localId);
		assertFalse(app.activity.serviceConnector.bound);

		app.tap(435, 680);
		click(R.id.already);
		// Two clicks on "already" leave the dialog asking only for an email, and register then
		// sends a recovery request (t=9).
		click(R.id.already);
		type(R.id.email, "nobody@x.org");
		click(R.id.register);
		app.until(() -> msg().equals(s(R.string.recerr)));
		type(R.id.email, "ana@x.org");
		click(R.id.register);
		app.until(() -> msg().equals(s(R.string.recovsent)));
		assertTrue(sent("load.php?t=9&e=ana%40x.org"));
		dialog().dismiss();

		// bob creates a game with ana (local 2, remote 1), so her list has a row once she logs in.
		call("save.php", "t=1&li=2&ri=1&ln=bob&rn=ana&lc=" + HL + "&rc=" + HR);
		app.tap(435, 680);
		logIn("ana", "wrong");
		app.until(() -> msg().equals(s(R.string.invalidlogin)));
		assertEquals(-1, app.activity.repository.localId);
		type(R.id.pass, "pw");
		click(R.id.register);
		app.until(() -> list().state == 0 && list().listMode == 2);
		assertEquals(s(R.string.succlog), msg());
		assertTrue(sent("load.php?t=8&u=ana&p=pw"));
		assertTrue(sent("load.php?t=4&li=1"));
		assertEquals(1, app.activity.repository.localId);
		assertEquals("ana", app.activity.repository.localName);
		// A row is local'remote'turn'localName'remoteName, as the server's t=4 reply builds it.
		assertArrayEquals(new String[] {"2'1'1'bob'ana"}, list().matchRows);
		dialog().dismiss();

		// Leaving an online match sends t=13, whose reply nobody reads.
		app.tap(150, row("2'1"));
		app.until(() -> app.state() instanceof CardPileGame);
		app.activity.onBackPressed();
		app.until(() -> sent("load.php?t=13&fr=1&to=2") && app.activity.resources.state == ConnectionState.Ready);
		app.tap(435, 680);
		click(R.id.register);
		app.frame();
		assertEquals(-1, app.activity.repository.localId);
		// After logout the list goes back to mode 1, the mode shown at start.
		assertEquals(1, list().listMode);

		// Cleared so the second login's t=8 request is proven to be new.
		server.requests.clear();
		app.tap(435, 680);
		logIn("ana", "pw");
		app.until(() -> msg().equals(s(R.string.succlog)));
		assertTrue(sent("load.php?t=8&u=ana&p=pw"));
		assertEquals(1, app.activity.repository.localId);
	}

	@Test
	public void accountFieldsAreCheckedBeforeAnythingIsSent() {
		app.tap(435, 680);
		// Each case is user, password, email and the expected message; the password has 33
		// characters and the email 64.
		String[][] cases = {{"a b", "pw", "e@x", s(R.string.noquots)}, {"ana", "p|w", "e@x", s(R.string.noquots)},
				{"ana", "123456789012345678901234567890123", "e@x", s(R.string.above30)},
				{"ana", "pw", "e'x", "Email contains no valid characters"},
				{"ana", "pw", "e".repeat(64), "Email too long!"}, {"ana", "pw", "", s(R.string.emptyfield)}};
		for (String[] c : cases) {
			type(R.id.user, c[0]);
			type(R.id.pass, c[1]);
			type(R.id.email, c[2]);
			click(R.id.register);
			assertEquals(String.join(" / ", c), c[3], msg());
		}
		// All of them were rejected locally, so nothing reached the server.
		assertTrue(server.requests.isEmpty());
	}

	String names() throws Exception {
		// opponentNames is private, so it is read by reflection; app.state() must then be an
		// OpponentScreen.
		java.lang.reflect.Field f = OpponentScreen.class.getDeclaredField("opponentNames");
		f.setAccessible(true);
		return (String) f.get(app.state());
	}

	/** Searches by name in dialog 1 and waits for the reply. */
	void search(String name) {
		type(R.id.opp, name);
		click(R.id.accept);
		app.until(() -> app.state().state != 2);
	}

	/** From the list: new match, recent opponents, first name, confirm; waits for the deal. */
	GameCreationScreen create() {
		app.tap(240, 607).tap(240, 460).tap(200, 265).tap(200, 265);
		GameCreationScreen g = (GameCreationScreen) app.state();
		app.until(() -> g.remaining == 0 && app.activity.resources.state != ConnectionState.Loading);
		return g;
	}

	@Test
	public void findAnOpponent() throws Exception {
		app.tap(240, 607).tap(240, 460);
		assertEquals(s(R.string.register), shadowOf(dialog()).getTitle());
		click(R.id.register);
		logIn("ana", "pw");
		app.until(() -> msg().equals(s(R.string.succlog)));
		dialog().dismiss();
		app.frame();
		assertEquals(0, app.state().state);

		app.tap(240, 460);
		search("zzz");
		// No user contains "zzz", so the server answers -1 and the screen goes to state 5.
		assertTrue(sent("load.php?t=6&n=zzz"));
		assertEquals(5, app.state().state);
		assertEquals(s(R.string.oppNotFound), names());
		app.tap(240, 300);
		app.tap(240, 460);
		// ana matches her own name exactly, giving state 3, and picking herself is refused with
		// youcant.
		search("ana");
		assertEquals(3, app.state().state);
		app.tap(200, 265);
		assertEquals(s(R.string.youcant), names());
		app.tap(240, 300);
		proxy(closedPort());
		app.tap(240, 460);
		search("bob");
		assertEquals(s(R.string.noconnection), names());
		proxy(server.port());
		app.tap(240, 300);

		app.tap(240, 460);
		// The search is a case-insensitive substring match, so "BO" finds bob and bobby, listed as
		// id,name pairs.
		search("BO");
		assertEquals(4, app.state().state);
		assertEquals("2,bob,3,bobby", names());
		// The second result row is at y 393, so this picks bobby.
		app.tap(200, 393);
		assertEquals("bobby", names());
		app.tap(200, 265);
		GameCreationScreen g = (GameCreationScreen) app.state();
		// Picked from several results gives mode 3; bob below, an exact single result, gives mode
		// 2.
		assertEquals(3, g.mode);
		app.until(() -> app.activity.resources.state == ConnectionState.Ready);
		app.activity.onBackPressed();

		app.tap(240, 460);
		assertEquals(6, app.state().state);
		app.tap(240, 572);
		search("bob");
		assertEquals("bob", names());
		app.tap(200, 265);
		g = (GameCreationScreen) app.state();
		assertEquals(2, g.mode);
		assertEquals("bob", g.topName);
		app.until(() -> app.activity.resources.state == ConnectionState.Ready);
		app.activity.onBackPressed();
		app.tap(240, 460);
		assertEquals("3,bobby,2,bob", app.activity.repository.listRemoteUsers());
		// x 390 on the first row removes that recent opponent; removing the last one returns the
		// screen to state 0.
		app.tap(390, 265);
		assertEquals("2,bob", app.activity.repository.listRemoteUsers());
		app.tap(390, 265).frame();
		assertEquals(0, app.state().state);
		assertEquals("", app.activity.repository.listRemoteUsers());
	}

	@Test
	public void createAnOnlineMatch() throws Exception {
		anaLoggedIn();
		app.activity.repository.saveRemoteUser("bob", 2);
		// A server answering -1 to everything makes confirming fail, leaving state 2; two back
		// presses leave the screens.
		own("-1", 0);
		create();
		app.tap(240, 530);
		assertEquals(2, app.state().state);
		app.activity.onBackPressed();
		app.activity.onBackPressed();
		proxy(server.port());

		GameCreationScreen g = create();
		app.tap(240, 530);
		assertTrue(sent("save.php?t=1&li=1&ri=2&ln=ana&rn=bob&lc=" + g.layoutA + "&rc=" + g.layoutB));
		assertTrue(app.state() instanceof CardPileGame);
		// The stored game has 1 in column 2 and -1 in column 3, like the server's starting turn
		// and chosen card.
		Cursor c = app.activity.repository.loadGame(1, 2);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(2));
		assertEquals(-1, c.getInt(3));
		assertEquals(g.layoutA, c.getString(6));
		c.close();

		app.controller.pause().stop().destroy();
		// bobby creates game (3,1) first, so when ana later sends li=1 ri=3 the server finds (3,1)
		// and replies "1'HL'HR", which the app stores as that game.
		call("save.php", "t=1&li=3&ri=1&ln=bobby&rn=ana&lc=" + HL + "&rc=" + HR);
		app = new AppDriver();
		app.tap(388, 528);
		app.until(() -> list().state == 0);
		app.activity.repository.saveRemoteUser("bobby", 3);
		// bob is removed so bobby is the first recent opponent create() taps.
		app.activity.repository.deleteUser(2);
		create();
		app.tap(240, 530);
		assertTrue(app.state() instanceof CardPileGame);
		c = app.activity.repository.loadGame(3, 1);
		assertTrue(c.moveToFirst());
		assertEquals(HL, c.getString(6));
		assertEquals(HR, c.getString(7));
		c.close();
	}

	/** Games ana-bob (1,2) and bobby-ana (3,1) on the server, both at turn 1; ana logs in. */
	void twoGames() throws Exception {
		call("save.php", "t=1&li=1&ri=2&ln=ana&rn=bob&lc=" + HL + "&rc=" + HR);
		call("save.php", "t=1&li=3&ri=1&ln=bobby&rn=ana&lc=" + HL + "&rc=" + HR);
		anaLoggedIn();
		server.requests.clear();
	}

	/** The y of the list row whose data starts with ids. */
	int row(String ids) {
		// Rows start at y 290 and are 60 apart, so the second row is at y 350.
		for (int i = 0; i < list().matchRows.length; i++) if (list().matchRows[i].startsWith(ids)) return 290 + 60 * i;
		throw new AssertionError(ids + " not in " + Arrays.toString(list().matchRows));
	}

	void refresh() {
		app.tap(388, 528);
		app.until(() -> list().state != 2);
	}

	@Test
	public void refreshFromServer() throws Exception {
		twoGames();
		// Two local games: one with remote id 0 and one with remote id 9, which the server does
		// not know.
		app.activity.repository.insertGameSimple(1, 0, 0, "ana", "machine");
		app.activity.repository.insertGameSimple(1, 9, 0, "ana", "gone");
		call("load.php", "t=10&li=3&ri=1");
		refresh();
		assertTrue(sent("load.php?t=4&li=1"));
		// After the refresh the remote-0 game stays, bob's game comes from the server, and the
		// remote-9 game and the deleted (3,1) are gone.
		assertArrayEquals(new String[] {"1'0'0'ana'machine", "1'2'1'ana'bob"}, list().matchRows);
		call("load.php", "t=10&li=1&ri=2");
		refresh();
		assertArrayEquals(new String[] {"1'0'0'ana'machine"}, list().matchRows);

		proxy(closedPort());
		refresh();
		// A refused connection gives state 200, cleared by the tap below.
		assertEquals(200, list().state);
		app.tap(240, 300);
		assertEquals(0, list().state);

		own("-1", 2000);
		app.activity.resources.timeoutMillis = 200;
		refresh();
		// With a 200 ms timeout against a 2000 ms delay the refresh times out into state 7; the
		// tap at (130,417) retries it.
		assertEquals(7, list().state);
		proxy(server.port());
		call("save.php", "t=1&li=1&ri=2&ln=ana&rn=bob&lc=" + HL + "&rc=" + HR);
		app.activity.resources.timeoutMillis = 15000;
		app.tap(130, 417);
		app.until(() -> list().state == 0);
		assertArrayEquals(new String[] {"1'0'0'ana'machine", "1'2'1'ana'bob"}, list().matchRows);
	}

	@Test
	public void openOnlineMatch() throws Exception {
		twoGames();
		// Game (3,1) is deleted first, so opening it gets -1: state 300, the row goes and no local
		// copy is kept.
		call("load.php", "t=10&li=3&ri=1");
		app.tap(150, row("3'1"));
		app.until(() -> list().state != 3);
		assertTrue(sent("load.php?t=5&li=3&ri=1"));
		assertEquals(300, list().state);
		assertArrayEquals(new String[] {"1'2'1'ana'bob"}, list().matchRows);
		assertFalse(app.activity.repository.loadGame(3, 1).moveToFirst());
		app.tap(240, 300);
		own("-1", 2000);
		app.activity.resources.timeoutMillis = 200;
		app.tap(150, row("1'2"));
		app.until(() -> list().state != 3);
		assertEquals(200, list().state);
		app.tap(240, 300);
		proxy(server.port());
		app.activity.resources.timeoutMillis = 15000;

		// t=2 passes the turn to 2 and swaps the hands, which opening the match must store as turn
		// 2 with hands HR then HL.
		call("load.php", "t=2&li=1&ri=2&ln=ana&rn=bob&it=2&lc=" + HR + "&rc=" + HL);
		app.tap(150, row("1'2"));
		app.until(() -> app.state() instanceof CardPileGame);
		Cursor c = app.activity.repository.loadGame(1, 2);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(2));
		assertEquals(-1, c.getInt(3));
		assertEquals(HR, c.getString(6));
		assertEquals(HL, c.getString(7));
		c.close();
	}

	@Test
	public void ringTheBell() throws Exception {
		twoGames();
		// For (1,2) with to=2 the ringer is local and turn 1 is odd, so the server replies "1";
		// for (3,1) with to=3 the ringer is not local and the turn is odd, so it replies "2",
		// which sets selectedLocalId to 1024.
		app.tap(330, row("1'2"));
		app.until(() -> list().state == 10);
		assertTrue(sent("load.php?t=15&li=1&ri=2&to=2"));
		assertNotEquals(1024, list().selectedLocalId);
		app.tap(240, 417);
		assertEquals(0, list().state);

		app.tap(330, row("3'1"));
		app.until(() -> list().state == 10);
		assertTrue(sent("load.php?t=15&li=3&ri=1&to=3"));
		assertEquals(1024, list().selectedLocalId);
		app.tap(240, 417);
		// Dismissing after a "2" reply fetches the list again (t=4).
		app.until(() -> list().state == 0);
		assertTrue(sent("load.php?t=4&li=1"));
		proxy(closedPort());
		app.tap(330, row("1'2"));
		app.until(() -> list().state != 9);
		assertEquals(200, list().state);
	}

	@Test
	public void deleteOnlineMatch() throws Exception {
		twoGames();
		// x 390 asks to delete (state 5); (130,417) confirms, sending t=10 and then t=4, in that
		// order only.
		app.tap(390, row("1'2"));
		assertEquals(5, list().state);
		app.tap(130, 417);
		app.until(() -> list().state == 0);
		assertEquals(Arrays.asList("load.php?t=10&li=1&ri=2", "load.php?t=4&li=1"), server.requests);
		assertArrayEquals(new String[] {"3'1'1'bobby'ana"}, list().matchRows);
		// bobby's game is still on the server.
		assertEquals("3'1'1'bobby'ana", call("load.php", "t=4&li=1"));
	}
}
