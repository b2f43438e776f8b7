package com.pellania.elburro;

import static com.pellania.elburro.AppDriver.hand;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.game.NetworkClient.ConnectionState;
import game.DatabaseHelper;
import game.GameStore;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** Online play and push messages, against the server stand-in (users ana 1, bob 2). */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
	GameServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		app = RuntimeEnvironment.getApplication();
		GcmIntentService.clients.clear();
		// ElBurro's bindService reaches the service's messenger, as on a device.
		// The messaging service sending the pushes holds the permission the receiver asks for.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		OnlineTest.call("save.php", "t=0&u=ana&p=pw&e=a@x");
		OnlineTest.call("save.php", "t=0&u=bob&p=pw&e=b@x");
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	long sent(String prefix) {
		return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** ana logs in through dialog 2, typing into its fields. */
	void logIn(AppDriver d) {
		d.activity.showPopup(2);
		Dialog dialog = d.frame().activity.dialog;
		dialog.findViewById(R.id.already).performClick();
		((EditText) dialog.findViewById(R.id.user)).setText("ana");
		EditText pass = dialog.findViewById(R.id.pass);
		pass.setText("pw");
		pass.requestFocus();
		dialog.findViewById(R.id.register).performClick();
		d.until(() -> d.state().state == 0 && d.activity.resources.state == ConnectionState.Idle);
	}

	/** A push as the messaging service delivers it: the broadcast, then the service the receiver starts. */
	void push(int type, String msg) {
		shadowOf(app).clearStartedServices(); // bindService records one too
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "" + type).putExtra("msg", msg));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	/** Player li made the game (local_ column) with hands lc and rc, and ri joined it; turn 1 is ri's. ana opens it from the list (t=5). */
	AppDriver openGame(int li, int ri, String lc, String rc) throws Exception {
		String ln = li == 1 ? "ana" : "bob", rn = ri == 1 ? "ana" : "bob";
		OnlineTest.call("save.php", "t=1&li=" + li + "&ri=" + ri + "&ln=" + ln + "&rn=" + rn + "&lc=" + lc + "&rc=" + rc);
		GameStore store = new GameStore(new DatabaseHelper(app));
		store.saveLocalUser(1, "ana");
		store.insertGameSimple(li, ri, 1, ln, rn);
		AppDriver d = new AppDriver();
		d.tap(100, 290);
		return d.until(() -> d.state() instanceof CardPileGame);
	}

	@Test
	public void onlineGame() throws Exception {
		AppDriver d = openGame(2, 1, hand(17, 5), hand(1, 14, 2, 15, 3, 16, 4));
		CardPileGame g = (CardPileGame) d.state();
		d.throwPair(0, 1, 2, 3);
		d.until(() -> sent("load.php?t=0&li=2&ri=1&ci=1&lc=" + hand(-1, -1, -1, -1, 3, 16, 4)) == 1);
		d.throwPair(4, 5);
		d.until(() -> g.state == CardPileGame.State.Ready);
		assertEquals(1, sent("load.php?t=14&li=2&ri=1&it=1&ln=bob&rn=ana&lc=" + hand(-1, -1, -1, -1, -1, -1, 4) + "&ci=1"));

		d.drag(275, 150, 275, 400); // bob's second card, the 5
		d.until(() -> sent("load.php?t=7&li=2&ri=1&np=1&dp=2&it=1&rc=" + hand(17) + "&lc=" + hand(5, 4)) == 1);
		d.tap(100, 680);
		d.until(() -> g.board.nextAction == 11); // "okis": the turn stays passed
		assertEquals(1, sent("load.php?t=2&li=2&ri=1&ln=bob&rn=ana&it=2&lc=" + hand(17) + "&rc=" + hand(5, 4)));
		assertEquals(2, g.board.currentPlayer);
		assertEquals(2, g.board.turnIndex);

		// bob takes ana's 4; ana reopens the app and sees it
		OnlineTest.call("load.php", "t=7&li=2&ri=1&np=1&dp=1&it=2&rc=" + hand(5) + "&lc=" + hand(17, 4));
		d.controller.pause().resume();
		assertEquals(CardPileGame.State.Updating, g.state);
		d.until(() -> g.state == CardPileGame.State.Ready);
		assertEquals(2, sent("load.php?t=5&li=2&ri=1"));
		assertEquals(hand(5), g.board.localPlayer.serialize());

		// bob throws his pair and passes with no push: ten silent seconds, then ana asks (t=11)
		OnlineTest.call("load.php", "t=2&li=2&ri=1&ln=bob&rn=ana&it=3&lc=" + hand() + "&rc=" + hand(5));
		d.frames(20);
		assertEquals(0, sent("load.php?t=11"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		d.frame().until(() -> g.state == CardPileGame.State.Finished && sent("load.php?t=10&li=2&ri=1") == 1);
		assertEquals(1, sent("load.php?t=11&li=2&ri=1&cu=1&dt=3"));
		assertEquals("-1", OnlineTest.call("load.php", "t=5&li=2&ri=1"));
	}

	@Test
	public void resyncCarriesTakeAndPass() throws Exception {
		AppDriver d = openGame(1, 2, hand(4, 18, 6), hand(17, 7, 19)); // no pairs: turn 1 is bob's
		CardPileGame g = (CardPileGame) d.until(() -> ((CardPileGame) d.state()).state == CardPileGame.State.Ready).state();
		// bob takes ana's 4, throws his pair and passes, all with no push
		OnlineTest.call("load.php", "t=7&li=1&ri=2&np=0&dp=1&it=1&rc=" + hand(18, 6) + "&lc=" + hand(17, 7, 19, 4));
		OnlineTest.call("load.php", "t=2&li=1&ri=2&ln=ana&rn=bob&it=2&lc=" + hand(18, 6) + "&rc=" + hand(7, 19));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		d.frame().until(() -> g.board.turnIndex == 2);
		assertEquals(1, sent("load.php?t=11&li=1&ri=2&cu=1&dt=2"));
		assertEquals(1, g.board.currentPlayer);
		assertEquals(hand(18, 6), g.board.localPlayer.serialize());

		d.drag(275, 150, 275, 400); // bob's 19, placed between ana's 18 and 6
		d.tap(312, 560); // the 6 pairs with it
		d.tap(100, 680);
		d.until(() -> g.board.nextAction == 11);
		assertEquals(1, sent("load.php?t=2&li=1&ri=2&ln=ana&rn=bob&it=3&lc=" + hand(18) + "&rc=" + hand(7)));

		// bob takes ana's last card; the next resync carries the pick and ends the game
		OnlineTest.call("load.php", "t=7&li=1&ri=2&np=100&dp=1&it=3&rc=" + hand() + "&lc=" + hand(7, 18));
		d.frames(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		d.frame().until(() -> g.state == CardPileGame.State.Finished && sent("load.php?t=10&li=1&ri=2") == 1);
		assertEquals(2, sent("load.php?t=11&li=1&ri=2&cu=1&dt=2"));
	}

	@Test
	public void takingTheLastCardWhileTheServerIsBusyEndsOnceTheTakeIsSent() throws Exception {
		AppDriver d = openGame(2, 1, hand(5), hand(18, 4)); // no pairs: turn 1 is ana's, bob holds one card
		CardPileGame g = (CardPileGame) d.state();
		synchronized (server) { // the server is slow to answer bob's pair request
			push(6, "2");
			d.frame().drag(240, 150, 240, 400);
			assertEquals(CardPileGame.State.Ready, g.state);
		}
		d.until(() -> g.state == CardPileGame.State.Finished);
		assertEquals(1, sent("load.php?t=7&li=2&ri=1&np=100&dp=2&it=1&rc=" + hand() + "&lc=" + hand(18, 5, 4)));
		assertEquals(1, sent("load.php?t=7"));
	}

	@Test
	public void pushMessages() throws Exception {
		OnlineTest.call("save.php", "t=1&li=1&ri=2&ln=ana&rn=bob&lc=" + hand(1, 14, 4) + "&rc=" + hand(5, 6));
		AppDriver d = new AppDriver();
		logIn(d);
		d.until(() -> sent("save.php?t=2&iu=1&ig=") == 1 && d.activity.repository.gcmVersion == 1);
		logIn(d);
		d.frames(5);
		assertEquals(1, sent("save.php?t=2"));

		d.controller.pause().stop().destroy(); // no game bound
		String match = "1'2'1'ana'bob", turn = "1'" + hand(5, 6);
		push(2, turn + "#" + match);
		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, posted.size());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(match, open.getStringExtra("match"));

		AppDriver e = new AppDriver(Robolectric.buildActivity(ElBurro.class, open));
		assertEquals(8, e.state().state); // waits for the push service connection
		e.until(() -> e.state() instanceof CardPileGame);
		assertEquals(1, sent("load.php?t=5&li=1&ri=2"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		push(2, turn + "#" + match);
		e.frame();
		assertEquals(turn, e.activity.getMessages().turnUpdate);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void boundGameTakesEachPush() throws Exception {
		AppDriver d = openGame(2, 1, hand(17, 30, 5), hand(1, 14, 4));
		CardPileGame g = (CardPileGame) d.state();
		push(7, "2");
		assertTrue(d.frame().activity.started); // bob online
		d.frames(240); // his hand has not come in twelve seconds: ana asks for it
		assertEquals(1, sent("load.php?t=11&li=2&ri=1&cu=1&dt=1"));
		push(8, "2");
		assertFalse(d.frame().activity.started); // bob gone
		push(6, "2");
		d.until(() -> sent("load.php?t=12&fr=1&to=2") == 1);
		push(9, "2'1'1'bob'ana#bob"); // bob rings the bell: the game goes on
		d.frames(25);
		push(3, hand(5)); // bob's hand with his pairs removed
		d.frames(25);
		assertEquals(hand(5), g.board.remotePlayer.serialize());
		assertEquals(OnlineMatch.TurnState.RReady, g.board.state);
		push(4, "101'1"); // a winning pick: 100 added to the position
		d.frame();
		assertEquals("1'1", d.activity.getMessages().choiceUpdate);
		push(5, ""); // bob deleted the game
		d.frame();
		assertEquals(CardPileGame.State.Deleted, g.state);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
