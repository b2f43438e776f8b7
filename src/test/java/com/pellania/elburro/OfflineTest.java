package com.pellania.elburro;

import static com.pellania.elburro.AppDriver.hand;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import game.CardRow;
import game.DatabaseHelper;
import game.GameStore;
import game.OpponentScreen;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** Sound, new match, play, save, delete, ads and privacy run from ElBurro against the machine, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	@Before
	public void reset() {
		GameStore.soundEnabled = true;
		GcmIntentService.clients.clear();
	}

	private static GameStore store() {
		return new GameStore(new DatabaseHelper(RuntimeEnvironment.getApplication()));
	}

	/** Local cards, remote cards and turn of the stored machine game, or null. */
	private static String[] stored(AppDriver app) {
		Cursor c = app.activity.repository.loadGame(-1, 0);
		String[] row = c.moveToFirst() ? new String[] {c.getString(6), c.getString(7), c.getString(2)} : null;
		c.close();
		return row;
	}

	/** Slots of two equal cards in the local hand, or null. */
	private static int[] pair(OnlineMatch b) {
		int[] s = b.localPlayer.slots;
		for (int i = 0; i < 26; i++)
			for (int j = i + 1; j < 26; j++)
				if (s[i] != -1 && s[j] != -1 && b.cardValues[s[i]] == b.cardValues[s[j]]) return new int[] {i, j};
		return null;
	}

	@Test
	public void soundButtonTogglesSound() {
		AppDriver app = new AppDriver().tap(40, 680);
		assertFalse(GameStore.soundEnabled);
		app.tap(40, 680);
		assertTrue(GameStore.soundEnabled);
	}

	@Test
	public void newMatchButtonOpensOpponentPicker() {
		assertTrue(new AppDriver().tap(240, 607).state() instanceof OpponentScreen);
	}

	@Test
	public void machineMatchIsDealtStoredAndPairsAreThrown() {
		AppDriver app = new AppDriver().tap(240, 607).tap(240, 300);
		GameCreationScreen deal = (GameCreationScreen) app.state();
		CardPileGame game = (CardPileGame) app.until(() -> deal.remaining == 0).tap(240, 530).state();
		String[] row = stored(app);
		Set<String> cards = new HashSet<>(Arrays.asList(row[0].split(",")));
		cards.addAll(Arrays.asList(row[1].split(",")));
		assertEquals(26, row[0].split(",").length);
		assertEquals(26, row[1].split(",").length);
		assertEquals(52, cards.size());
		assertFalse(cards.contains("-1"));
		assertEquals(CardPileGame.State.Removing, game.state);
		assertEquals(row[0], game.board.localPlayer.serialize());
		int[] p = pair(game.board);
		app.throwPair(p);
		assertEquals(-1, game.board.localPlayer.slots[p[0]]);
		assertEquals(-1, game.board.localPlayer.slots[p[1]]);
		assertEquals(24, game.board.localPlayer.count());
		// Each card is as likely dealt to you as to the machine: card 0 falls to you in about half the deals.
		int mine = 0;
		for (int i = 0; i < 400; i++) {
			new GameCreationScreen(app.activity, -1, "me", 0, "machine").update(0.06f);
			if (Arrays.asList(stored(app)[0].split(",")).contains("0")) mine++;
		}
		assertTrue(mine + " of 400", mine > 150 && mine < 250);
	}

	@Test
	public void lastMovesReachTheWinnerAndOkReturnsThroughTheInterstitial() {
		// Your turn: you hold 5 and 6 (values 5, 6), the machine 18 and 19 (values 5, 6).
		store().insertGame(-1, 0, 0, 0, "me", "machine", hand(5, 6), hand(18, 19));
		AppDriver app = new AppDriver().tap(150, 290);
		CardPileGame game = (CardPileGame) app.state();
		assertEquals(CardPileGame.State.Ready, game.state);
		// Take the machine's first card (18; it stays selected), throw it with 5, pass; the machine
		// takes your 6.
		app.drag(200, 150, 200, 420).tap(235, 560);
		assertEquals("6", game.board.localPlayer.serialize().split(",")[0]);
		app.tap(115, 680).until(() -> game.state == CardPileGame.State.Finished);
		assertEquals(0, game.board.localPlayer.count());
		assertNull(stored(app));
		// Back after 50 minutes an interstitial loads, so OK waits for it behind the wait screen.
		app.controller.pause();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(51));
		app.controller.resume();
		View wait = app.activity.findViewById(R.id.please_wait_screen);
		app.touch(MotionEvent.ACTION_DOWN, 240, 417).touch(MotionEvent.ACTION_UP, 240, 417);
		app.activity.renderView.draw(new Canvas(app.screen));
		assertTrue(app.state() instanceof MatchListScreen);
		assertEquals(View.VISIBLE, wait.getVisibility());
		app.frame();
		assertEquals(View.GONE, wait.getVisibility());
		assertEquals(1, ((MatchListScreen) app.state()).listMode);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void backSavesTheGameAndItsGreenRowReopensIt() {
		// As dealt (turn -1), in pair removal: your last pair is 1 and 14, the machine has six.
		store().insertGame(-1, 0, -1, -1, "me", "machine", hand(2, 1, 14), hand(3, 16, 4, 17, 5, 18, 6, 19, 7, 20, 8, 21));
		AppDriver app = new AppDriver().tap(150, 290);
		OnlineMatch board = ((CardPileGame) app.state()).board;
		app.throwPair(1, 2);
		// Done first: you move first once the machine is done too.
		assertEquals(OnlineMatch.TurnState.LReady, board.state);
		assertEquals(-1, board.currentPlayer);
		app.activity.onBackPressed();
		app.frame();
		assertTrue(app.state() instanceof MatchListScreen);
		assertTrue("row green", app.shows(0xFF66CC66, 70, 280, 300, 300));
		app.tap(150, 290);
		OnlineMatch again = ((CardPileGame) app.state()).board;
		assertArrayEquals(board.localPlayer.slots, again.localPlayer.slots);
		assertArrayEquals(board.remotePlayer.slots, again.remotePlayer.slots);
		assertEquals(board.state, again.state);
		assertEquals(-1, again.currentPlayer);
	}

	@Test
	public void dragFromTheRightEdgeOfTheMachinesLastCardTakesThatCard() {
		// Seven machine cards overlap 55 px apart from x 39; the last spans x 369..440.
		store().insertGame(-1, 0, 0, 0, "me", "machine", hand(0), hand(14, 15, 16, 17, 18, 19, 20));
		CardPileGame game = (CardPileGame) new AppDriver().tap(150, 290).drag(430, 150, 430, 420).state();
		assertEquals(hand(14, 15, 16, 17, 18, 19), game.board.remotePlayer.serialize());
		assertEquals(hand(0, 20), game.board.localPlayer.serialize());
	}

	@Test
	public void gameLeftInTheMachinesPauseReopensWithoutAnotherTake() {
		// The machine's turn (1), its card already taken (chosen 1) when the game was left.
		store().insertGame(-1, 0, 1, 1, "me", "machine", hand(5, 6), hand(18, 7));
		AppDriver app = new AppDriver().tap(150, 290);
		OnlineMatch board = ((CardPileGame) app.state()).board;
		app.until(() -> board.currentPlayer == -1);
		assertEquals(hand(5, 6), board.localPlayer.serialize());
		assertEquals(2, board.remotePlayer.count());
	}

	@Test
	public void crossAsksAndOnlyYesDeletesTheRow() {
		store().insertGame(-1, 0, 0, 0, "me", "machine", hand(5), hand(18, 7));
		AppDriver app = new AppDriver().tap(390, 290);
		MatchListScreen list = (MatchListScreen) app.state();
		assertEquals(5, list.state);
		app.tap(350, 417);
		assertEquals(0, list.state);
		assertEquals(2, list.listMode);
		assertNotNull(stored(app));
		app.tap(390, 290).tap(130, 417);
		assertEquals(0, list.state);
		assertEquals(1, list.listMode);
		assertNull(stored(app));
	}

	@Test
	public void privacyLinkOpensBrowserAndBackButtonFinishes() {
		AppDriver app = new AppDriver();
		app.activity.findViewById(R.id.privacy_policy).performClick();
		Intent browse = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getDataString().startsWith("https://"));
		((ViewGroup) app.activity.findViewById(R.id.main_container)).getChildAt(1).performClick();
		assertTrue(app.activity.isFinishing());
	}
	@Test
	public void pairAndHandRules() {
		OnlineMatch rules = new OnlineMatch(new AppDriver().activity, 9, 9);
		// 0 and 26 are 0s, 27 and 40 are 1s; 13 pairs with nothing, not even the 0s.
		CardRow row = new CardRow("me", -1, hand(13, 0, 27, 40, 26));
		assertTrue(rules.canContinue(row));
		rules.removeMatchingPair(row);
		assertEquals(hand(13, -1, 27, 40), row.serialize());
		assertTrue(rules.canContinue(row));
		rules.removeMatchingPair(row);
		assertEquals(hand(13), row.serialize());
		assertFalse(rules.canContinue(row));
		row.load(hand(-1, 4, -1, 6));
		assertEquals(6, row.valueAt(1));
		row.insertAt(1, 9);
		assertEquals(hand(4, 9, 6), row.serialize());
		row.compact();
		assertEquals(hand(4, 9, 6), row.serialize());
		row.load("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25");
		row.insertAt(0, 51);
		assertEquals("51,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24", row.serialize());
	}

	@Test
	public void storeRules() {
		ElBurro activity = new AppDriver().activity;
		GameStore store = activity.repository;
		store.insertGameSimple(7, 0, 0, "ana", "machine");
		store.insertGameSimple(7, 9, 0, "ana", "bob");
		store.insertGameSimple(9, 7, 0, "bob", "ana");
		store.insertGameSimple(-1, 0, 0, "me", "machine");
		assertEquals(1, store.loadGames().getCount());
		store.saveLocalUser(7, "ana");
		assertEquals(3, store.loadGames().getCount());
		store.deleteAllGames();
		Cursor left = store.loadGames();
		assertTrue(left.moveToFirst());
		assertEquals(1, left.getCount());
		assertEquals(0, left.getInt(1));
		// At most five recent opponents, as many as the opponent screen lists.
		for (int id = 1; id <= 6; id++) store.saveRemoteUser("p" + id, id);
		assertEquals("1,p1,2,p2,3,p3,4,p4,5,p5", store.listRemoteUsers());
		store.resetLocalUser(activity);
		store.loadLocalUser(activity);
		assertEquals(-1, store.localId);
		assertEquals("1,p1,2,p2,3,p3,4,p4,5,p5", store.listRemoteUsers());
		assertEquals(1, store.loadGames().getCount());
		// A database left by another schema version opens afresh.
		new DatabaseHelper(activity).getWritableDatabase().setVersion(2);
		assertEquals("", store().listRemoteUsers());
	}
}
