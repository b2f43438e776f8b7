/*
 * Runs one two-player card match in which each player clears pairs of equal-valued cards from a
 * hand of up to 26 slots, either against a second player on a server or against a side with id 0
 * that plays itself on the device. The constructor restores a saved row from the store, and later
 * calls push hands, turns and choices to the server and read replies from the shared
 * NetworkClient. Every network method polls the same client: it sends when the client is Idle,
 * throws away a Ready reply nobody awaits, and consumes a Ready reply when awaitingReply is set.
 * Replies from timed-out polls go through handleSync into message slots, which pollChoice,
 * updateFrame and processAnswer read and then clear.
 */
package com.pellania.elburro;

import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

import framework.GameContext;
import framework.Input.TouchEvent;
import game.Assets;
import game.CardRow;
import game.GameStore;
import app.game.NetworkClient.ConnectionState;

public class OnlineMatch {

	/**
	 * Removing means both sides still clear pairs; LReady or RReady means only the local or only
	 * the remote side has none left; Ready means both are done and a choice can be made.
	 */
	enum TurnState {
		Removing, LReady, RReady, Ready
	};

	boolean requested = false;
	boolean swapPending = false;
	boolean needsRefresh = false;
	int moves = 0;
	int currentPlayer = 0;
	int turnIndex = 0;
	Random r = new Random();
	float elapsed = 0;
	float timer = 0;
	int localOffsetX = 0;
	int localSpacing = 0;
	int remoteOffsetX = 0;
	int remoteSpacing = 0;
	int selectedIndex = -1;
	int localChosen = 0;
	int remoteChosen = 0;

	/**
	 * Value of each of the 52 card indexes; two cards pair when their values are equal.
	 */
	int cardValues[] = new int[52];

	/**
	 * Which message slot a timed-out sync fills: 1 for handUpdate, 2 for choiceUpdate, 3 for
	 * turnUpdate.
	 */
	int syncKind = 0;
	TurnState state = TurnState.Removing;
	int matchedPairs = 0;
	/**
	 * Seconds per tick in updateFrame, and the step fed to the timeout timer there.
	 */
	static float tickInterval = 1;

	/**
	 * localId and remoteId pick the saved row; if the store has no row, both hands stay null.
	 */
	public OnlineMatch(GameContext app, int localId, int remoteId) {
		for (int i = 0; i < 52; i++) {
			cardValues[i] = i % 13;
		}
		// Card 13 gets a value no other card has, so it never forms a pair
		cardValues[13] = 100;

		// The row stores its two players in a fixed column order, which is not always the device's
		// order.
		Cursor cur = app.getStore().loadGame(localId, remoteId);
		if (cur.moveToFirst()) {
			CardRow local = new CardRow(cur.getString(cur
					.getColumnIndexOrThrow("local_name")), cur.getInt(cur
					.getColumnIndexOrThrow("local_id")), cur.getString(cur
					.getColumnIndexOrThrow("local_cards")));
			CardRow remote = new CardRow(cur.getString(cur
					.getColumnIndexOrThrow("remote_name")), cur.getInt(cur
					.getColumnIndexOrThrow("remote_id")), cur.getString(cur
					.getColumnIndexOrThrow("remote_cards")));
			// When the row's first column is the other player, the hands are exchanged and swapped
			// is set, so every later save or send must map them back.
			if (local.playerId != app.getStore().localId) {
				CardRow c = local;
				local = remote;
				remote = c;
				swapped = true;
			}
			localPlayer = local;
			remotePlayer = remote;
			// A stored chosen of -1 means no choice is pending; any other value puts the match
			// straight into Ready and is kept for whoever's turn it is.
			int chosen = -1;
			chosen = cur.getInt(cur.getColumnIndexOrThrow("chosen"));
			if (chosen != -1) {
				state = TurnState.Ready;
			} else {
				chosen = 0;
			}
			// Example: turn 3 with swapped set gives index 1, the row's second column, which is
			// the device's own player.
			turnIndex = cur.getInt(cur.getColumnIndexOrThrow("turn"));
			currentPlayer = playerForTurn(turnIndex);
			if (currentPlayer == localPlayer.playerId)
				localChosen = chosen;
			else
				remoteChosen = chosen;
		}
		cur.close();
	}

	// Names, passwords and e-mails are user text; encode them so they cannot add form parameters
	static String encodeParam(String value) {
		// String.valueOf turns a null value into the text "null" rather than failing.
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback returns the
			// raw text only in theory.
			return String.valueOf(value);
		}
	}

	// Returns the first count fields as integers, or null if there are fewer than minParts fields
	private static int[] parseLeadingInts(String[] parts, int minParts, int count) {
		// Both limits are checked, so callers can ask for more fields than they parse, such as a
		// trailing hand string they read by index afterwards.
		if (parts.length < minParts || parts.length < count) {
			return null;
		}
		int[] values = new int[count];
		try {
			for (int i = 0; i < count; i++) {
				values[i] = Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			// One non-numeric field rejects the whole reply, and callers treat null as no usable
			// data.
			return null;
		}
		return values;
	}

	/**
	 * After more than 10 seconds without a reply the timer opens a sync of the given kind; from
	 * then on, each call drives handleSync until it clears timeoutPending.
	 */
	private void advanceTimer(GameContext app, float delta, int syncKind) {
		timer += delta;
		// Only one sync runs at a time: while timeoutPending is set the timer keeps counting, but
		// syncKind is not overwritten.
		if (timer > 10 && !timeoutPending) {
			awaitingReply = false;
			timer = 0;
			timeoutPending = true;
			this.syncKind = syncKind;
		}
		if (timeoutPending) {
			handleSync(app);
		}
	}

	public void sendOpened(GameContext app) {
		// Playerid 0 opens with no request at all and counts as started right away.
		if (remotePlayer.playerId != 0) {
			if (app.getNetworkClient().state == ConnectionState.Idle) {
				int fr = localPlayer.playerId;
				int to = remotePlayer.playerId;
				String url = "http://www.cardgame.example/game/load.php";
				String params = "t=3&fr=" + fr + "&to=" + to;
				app.getNetworkClient().request((ElBurro) app, url, params);
				requested = true;
			}
		} else {
			((ElBurro) app).started = true;
			requested = true;
		}
	}

	/**
	 * Even turns go to the row's first column and odd turns to its second, whatever side the
	 * device is on.
	 */
	int playerForTurn(int turn) {
		int index = turn % 2;
		if (swapped) {
			return index == 0 ? remotePlayer.playerId : localPlayer.playerId;
		} else {
			return index == 0 ? localPlayer.playerId : remotePlayer.playerId;
		}
	}

	/**
	 * Lays a hand out across a 480-wide strip. Example: 4 cards give spacing 75 and offset
	 * (480-300)/2 = 90; 10 cards give spacing 39 and offset (480-(39*9+71))/2 = 29, centring a
	 * 422-wide span.
	 */
	public void layoutHand(boolean local) {
		if (local) {
			int n = localPlayer.count();
			if (n < 7) {
				localSpacing = 75;
				localOffsetX = (480 - n * 75) / 2;
			} else {
				localSpacing = 390 / n;
				localOffsetX = (480 - (localSpacing * (n - 1) + 71)) / 2;
			}
		} else {
			int n = remotePlayer.count();
			if (n < 7) {
				remoteSpacing = 75;
				remoteOffsetX = (480 - n * 75) / 2;
			} else {
				remoteSpacing = 390 / n;
				remoteOffsetX = (480 - (remoteSpacing * (n - 1) + 71)) / 2;
			}
		}
	}

	/**
	 * True while the hand still holds a pair.
	 */
	public boolean canContinue(CardRow row) {
		int n = 0;
		for (int k = 0; k < 26; k++) {
			if (row.slots[k] != -1) {
				n++;
			}
		}
		// Only 14 distinct values exist (0 to 12 plus 100), so 15 or more cards must contain a
		// pair and the search is skipped.
		if (n > 14) {
			return true;
		}
		for (int i = 0; i < 26; i++) {
			if (row.slots[i] != -1)
				for (int j = i; j < 26; j++) {
					// j starts at i, so the j != i test stops a card from pairing with itself.
					if (row.slots[j] != -1 && cardValues[row.slots[j]] == cardValues[row.slots[i]] &&
							j != i) {
						return true;
					}
				}
		}
		return false;
	}

	/**
	 * Clears only the first pair found: the lowest slot i, then the lowest slot j after it.
	 */
	public void removeMatchingPair(CardRow row) {
		for (int i = 0; i < 26; i++) {
			if (row.slots[i] != -1) {
				for (int j = i + 1; j < 26; j++) {
					if (row.slots[j] != -1 && cardValues[row.slots[i]] == cardValues[row.slots[j]]) {
						row.slots[i] = -1;
						row.slots[j] = -1;
						return;
					}
				}
			}
		}
	}

	/**
	 * A tap on a filled slot either selects it or, if a card is already selected, tries to pair
	 * the two.
	 */
	public void handleTouch(GameContext app, List<TouchEvent> touchEvents) {
		int len = touchEvents.size();
		for (int i = 0; i < len; i++) {
			TouchEvent event = touchEvents.get(i);
			if (event.type == 1) {
				// The local hand is a grid of 6 columns with 75 x 100 cells starting at (16, 226)
				if (event.x >= 16 && event.x < 466 && event.y >= 226) {
					// Example: a tap at (100, 340) gives offsets 84 and 114, column 1 and row 1,
					// so slot 7; slots 26 and beyond are ignored.
					int offX = event.x - 16;
					int offY = event.y - 226;
					int x = offX / 75;
					int y = offY / 100;
					int absPos = y * 6 + x;
					if (absPos < 26) {
						if (localPlayer.slots[absPos] != -1) {
							// With no selection the tap only marks the slot; a second tap is
							// compared against it.
							if (selectedIndex == -1) {
								if (GameStore.soundEnabled)
									Assets.clickSound.play(1);
								selectedIndex = absPos;
							} else {
								int cardIndex = localPlayer.slots[selectedIndex];
								int otherIndex = localPlayer.slots[absPos];
								// Tapping the selected card again, or a card of another value,
								// cancels the selection with no change.
								if (cardValues[cardIndex] == cardValues[otherIndex] && selectedIndex != absPos) {
									if (GameStore.soundEnabled)
										Assets.removeSound.play(1);
									localPlayer.slots[selectedIndex] = -1;
									localPlayer.slots[absPos] = -1;
									// Counts pairs since the last upload, so the hand is sent
									// after at least two pairs rather than after each one.
									matchedPairs++;
									boolean moreMoves = canContinue(localPlayer);
									// The upload is skipped once the hand is done, because
									// sendPairsRemoved sends the final hand instead.
									if (remotePlayer.playerId != 0 && matchedPairs > 1 && moreMoves) {
										// An unread reply (such as the one to t=3 on opening) does
										// not keep the upload waiting.
										if (app.getNetworkClient().state == ConnectionState.Ready && !awaitingReply) {
											app.getNetworkClient().state = ConnectionState.Idle;
										}
										if (app.getNetworkClient().state == ConnectionState.Idle) {
											String prm = "t=0&li=" + getLocalId() + "&ri=" + getRemoteId() +
													"&ci=" + localPlayer.playerId + "&lc=" + localPlayer.serialize();
											app.getNetworkClient().request((ElBurro) app, "http://www.cardgame.example/game/load.php", prm);
											// The counter is reset only when the request actually
											// left, so a busy client retries on the next pair.
											matchedPairs = 0;
										}
									}
									if (!moreMoves) {
										// Against the id-0 side, the state moves straight on here;
										// online, mismatchPending is raised for sendPairsRemoved
										// to report.
										if (remotePlayer.playerId == 0) {
											if (state == TurnState.Removing) {
												state = TurnState.LReady;
												currentPlayer = localPlayer.playerId;
												// The turn index follows, so the saved game and its list row give
												// this turn to you too.
												if (playerForTurn(turnIndex) != currentPlayer)
													turnIndex++;
											} else {
												state = TurnState.Ready;
											}
										} else {
											timer = 0;
											awaitingReply = false;
											mismatchPending = true;
										}
									}
								} else {
									if (GameStore.soundEnabled)
										Assets.unclickSound.play(1);
								}
								// Any second tap, match or not, ends the selection.
								selectedIndex = -1;
							}
							// needsRefresh is cleared on any tap on a filled slot.
							needsRefresh = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the slot chosen by the other side for this turn, or -1 while none is known.
	 */
	public int pollChoice(GameContext app, float delta) {
		int chosen = -1;
		elapsed += delta;
		if (remotePlayer.playerId == 0) {
			if (elapsed > 1) {
				elapsed -= 1;
				// The id-0 side picks a random filled index in the local hand once per second of
				// elapsed time.
				chosen = r.nextInt(localPlayer.count());
			}
		} else {
			String ch = app.getMessages().choiceUpdate;
			if (!ch.equals("")) {
				// Short replies are "choice'turn"; a choice from another turn is dropped, though
				// the timer is still reset.
				if (ch.length() < 20) {
					String[] parts = ch.split("'");
					int[] header = parseLeadingInts(parts, 2, 2);
					// The slot is cleared before parsing, so a malformed reply is dropped rather
					// than parsed again.
					app.getMessages().choiceUpdate = "";
					if (header != null) {
						int localChoice = header[0];
						int remoteTurn = header[1];
						timer = 0;
						if (remoteTurn == turnIndex) {
							chosen = localChoice;
						}
					}
				} else {
					// Longer replies are "turn#hand#hand" in row column order; both hands are
					// reloaded and choices reset.
					String[] parts = ch.split("#");
					int[] header = parseLeadingInts(parts, 3, 1);
					app.getMessages().choiceUpdate = "";
					if (header != null) {
						turnIndex = header[0];
						String local = parts[1];
						String remote = parts[2];
						// Column order is mapped back to device sides through swapped.
						if (swapped) {
							localPlayer.load(remote);
							remotePlayer.load(local);
						} else {
							localPlayer.load(local);
							remotePlayer.load(remote);
						}
						currentPlayer = playerForTurn(turnIndex);
						localChosen = remoteChosen = 0;
						layoutHand(false);
						layoutHand(true);
					}
				}
			}
			// Kind 2 makes a timed-out sync fill choiceUpdate.
			advanceTimer(app, delta, 2);
		}
		return chosen;
	}

	/**
	 * The hand of the player on this device, after any swap.
	 */
	CardRow localPlayer;
	CardRow remotePlayer;
	/**
	 * Set when the saved row lists the remote player first; it maps every save, send and reply
	 * between row order and device order.
	 */
	boolean swapped;
	/**
	 * Result code set for the caller to read: 1 after a placement, 11 or 12 after a turn pass, 21
	 * after a new turn, 31 after a delete, 41 or 42 after a state request.
	 */
	int nextAction = -1;
	boolean mismatchPending = false;
	boolean awaitingReply = false;
	boolean timeoutPending = false;
	boolean retryPending = false;

	/**
	 * Returns the id in the row's first column, not the device's player, which is what the server
	 * parameters li and ri use.
	 */
	int getLocalId() {
		int rv = localPlayer.playerId;
		if (swapped) {
			rv = remotePlayer.playerId;
		}
		return rv;
	}

	int getRemoteId() {
		int rv = remotePlayer.playerId;
		if (swapped) {
			rv = localPlayer.playerId;
		}
		return rv;
	}

	/**
	 * Saves the current player's choice, or -1 outside Ready, in row column order so the
	 * constructor can restore it.
	 */
	public void saveGame(GameContext app) {
		int chosen = localChosen;
		if (currentPlayer == remotePlayer.playerId) {
			chosen = remoteChosen;
		}
		if (state != TurnState.Ready) {
			chosen = -1;
		}
		if (!swapped) {
			app.getStore().updateGame(localPlayer.playerId, remotePlayer.playerId, turnIndex, chosen,
					localPlayer.serialize(), remotePlayer.serialize());
		} else {
			app.getStore().updateGame(remotePlayer.playerId, localPlayer.playerId, turnIndex, chosen,
					remotePlayer.serialize(), localPlayer.serialize());
		}
	}

	/**
	 * Uses the same elapsed counter as pollChoice, so ticks and random choices draw on one clock.
	 */
	public void updateFrame(GameContext app, float delta) {
		elapsed += delta;
		// Each whole tick runs one step; the remainder carries into the next frame.
		while (elapsed > tickInterval) {
			elapsed -= tickInterval;
			// RReady skips the tick, but the loop still uses up the elapsed time.
			if (state == TurnState.RReady) {
				continue;
			}
			if (remotePlayer.playerId == 0) {
				// The id-0 side removes a pair on 9 of every 20 ticks (draws 11 to 19).
				if (r.nextInt(20) > 10) {
					for (int j = 0; j < 26; j++) {
						if (remotePlayer.slots[j] != -1) {
							// k scans down from the last slot, so the pair taken uses the lowest i
							// and the highest k.
							for (int k = 25; k > j; k--) {
								if (remotePlayer.slots[k] != -1) {
									if (cardValues[remotePlayer.slots[j]] == cardValues[remotePlayer.slots[k]]) {
										remotePlayer.slots[j] = -1;
										remotePlayer.slots[k] = -1;
										// The return ends the whole frame after one removal and
										// leaves the leftover time for later frames.
										return;
									}
								}
							}
						}
					}
				}
				// When the id-0 hand is done, the state moves on, as the local side does in
				// handleTouch.
				if (!canContinue(remotePlayer)) {
					if (state == TurnState.Removing) {
						state = TurnState.RReady;
					} else {
						state = TurnState.Ready;
					}
				}
			} else {
				// A remote hand in handUpdate replaces the local copy and may finish the remote
				// side.
				String remote = app.getMessages().handUpdate;
				if (!remote.equals("")) {
					remotePlayer.load(remote);
					if (!canContinue(remotePlayer)) {
						// If the local side had already finished, both are done; otherwise only
						// the remote side is.
						if (state == TurnState.LReady) {
							state = TurnState.Ready;
						} else {
							state = TurnState.RReady;
						}
					}
					app.getMessages().handUpdate = "";
					((ElBurro) app).started = true;
					// Any hand update counts as a reply, so the timeout restarts.
					timer = 0;
					needsRefresh = false;
				}
				// Kind 1 timeouts begin only after the match has started.
				if (((ElBurro) app).started) {
					advanceTimer(app, tickInterval, 1);
				}
			}
		}
	}

	/**
	 * Accepts a "turn'hand" reply only when its turn is exactly one past the current one. Example:
	 * at turn 4, "5'..." is taken, and "4'..." is ignored apart from resetting the timer.
	 */
	public void processAnswer(GameContext app, float delta) {
		String remote = app.getMessages().turnUpdate;
		if (!remote.equals("")) {
			app.getMessages().turnUpdate = "";
			String[] parts = remote.split("'");
			int[] header = parseLeadingInts(parts, 2, 1);
			if (header != null) {
				int newIndex = header[0];
				timer = 0;
				if (newIndex != (turnIndex + 1)) {
					return;
				}
				turnIndex = newIndex;
				// 21 tells the caller a new turn arrived with the remote player's updated hand.
				nextAction = 21;
				currentPlayer = playerForTurn(newIndex);
				String stringHand = parts[1];
				remotePlayer.load(stringHand);
				needsRefresh = false;
			}
		}
		advanceTimer(app, delta, 3);
	}

	/**
	 * Asks the server (t=11) for data of the kind in syncKind and, once the reply arrives, places
	 * it in the matching message slot.
	 */
	public void handleSync(GameContext app) {
		if (app.getNetworkClient().state == ConnectionState.Idle) {
			String url = "http://www.cardgame.example/game/load.php";
			String params = "t=11&li=" + getLocalId() + "&ri=" + getRemoteId() + "&cu=" + localPlayer.playerId + "&dt=" + syncKind;
			app.getNetworkClient().request((ElBurro) app, url, params);
			awaitingReply = true;
		} else if (app.getNetworkClient().state == ConnectionState.Ready && !awaitingReply) {
			app.getNetworkClient().state = ConnectionState.Idle;
		} else if (app.getNetworkClient().state == ConnectionState.Ready && awaitingReply) {
			app.getNetworkClient().state = ConnectionState.Idle;
			String result = app.getNetworkClient().response;
			// "-1" means no data and is not stored, but it still ends the timeout so the 10-second
			// wait restarts.
			if (!result.equals("-1")) {
				if (syncKind == 1) {
					app.getMessages().handUpdate = result;
				} else if (syncKind == 2) {
					app.getMessages().choiceUpdate = result;
				} else if (syncKind == 3) {
					app.getMessages().turnUpdate = result;
				}
			}
			timeoutPending = false;
		}

	}
	
	/**
	 * Reports (t=14) that the local hand has no pairs left; names are put in row column order.
	 */
	public void sendPairsRemoved(GameContext app) {
		if (app.getNetworkClient().state == ConnectionState.Idle) {
			String name1 = localPlayer.playerName;
			String name2 = remotePlayer.playerName;
			if (swapped) {
				String aux = name1;
				name1 = name2;
				name2 = aux;
			}
			String url = "http://www.cardgame.example/game/load.php";
			String params = "t=14&li=" + getLocalId() + "&ri=" + getRemoteId() + "&it=" + turnIndex +
					"&ln=" + encodeParam(name1) + "&rn=" + encodeParam(name2) + "&lc=" + localPlayer.serialize() +
					"&ci=" + localPlayer.playerId;
			app.getNetworkClient().request((ElBurro) app, url, params);
			awaitingReply = true;
		} else if (app.getNetworkClient().state == ConnectionState.Ready && !awaitingReply) {
			app.getNetworkClient().state = ConnectionState.Idle;
		} else if (app.getNetworkClient().state == ConnectionState.Ready) {
			app.getNetworkClient().state = ConnectionState.Idle;
			String ans = app.getNetworkClient().response;
			// Only an answer of "1" advances the state, but mismatchPending and the timeout are
			// cleared on any answer.
			if (ans.equals("1")) {
				if (state == TurnState.Removing) {
					state = TurnState.LReady;
				} else {
					state = TurnState.Ready;
				}
			}
			mismatchPending = false;
			timeoutPending = false;
		}
	}

	/**
	 * Fetches the whole saved game (t=5) as "turn'chosen'hand'hand" in row column order.
	 */
	public void requestGameState(GameContext app) {
		if (app.getNetworkClient().state == ConnectionState.Idle) {
			String url = "http://www.cardgame.example/game/load.php";
			String params = "t=5&li=" + getLocalId() + "&ri=" + getRemoteId();
			app.getNetworkClient().request((ElBurro) app, url, params);
			awaitingReply = true;
		} else if (app.getNetworkClient().state == ConnectionState.Ready && !awaitingReply) {
			app.getNetworkClient().state = ConnectionState.Idle;
		} else if (app.getNetworkClient().state == ConnectionState.Ready) {
			app.getNetworkClient().state = ConnectionState.Idle;
			String result = app.getNetworkClient().response;
			String[] parts = result.split("'");
			// "-1" or a reply with fewer than four fields gives nextAction 42 and leaves the state
			// as it was.
			int[] header = result.equals("-1") ? null : parseLeadingInts(parts, 4, 2);
			if (header != null) {
				turnIndex = header[0];
				currentPlayer = playerForTurn(turnIndex);
				int chosen = header[1];
				if (chosen != -1) {
					state = TurnState.Ready;
				} else {
					chosen = 0;
				}
				if (currentPlayer == localPlayer.playerId) {
					localChosen = chosen;
				} else {
					remoteChosen = chosen;
				}
				String local = parts[2];
				String remote = parts[3];
				if (swapped) {
					remotePlayer.load(local);
					localPlayer.load(remote);
				} else {
					remotePlayer.load(remote);
					localPlayer.load(local);
				}
				nextAction = 41;
			} else {
				nextAction = 42;
			}
			awaitingReply = false;
		}
	}

	/**
	 * Sends t=12 to the remote player; the id-0 side needs nothing sent.
	 */
	public void sendPairRequest(GameContext app) {
		if (remotePlayer.playerId != 0) {
			// An unread reply (such as the one to t=3 on opening) does not hold the request back.
			if (app.getNetworkClient().state == ConnectionState.Ready && !awaitingReply) {
				app.getNetworkClient().state = ConnectionState.Idle;
			}
			if (app.getNetworkClient().state == ConnectionState.Idle) {
				int fr = localPlayer.playerId;
				int to = remotePlayer.playerId;
				String url = "http://www.cardgame.example/game/load.php";
				String params = "t=12&fr=" + fr + "&to=" + to;
				// started and swapPending change only when the request actually leaves.
				app.getNetworkClient().request((ElBurro) app, url, params);
				((ElBurro) app).started = true;
				swapPending = false;
			}
		}
	}

	/**
	 * Passes the turn (t=2) with both names and hands in row column order.
	 */
	public void sendTurnPass(GameContext app) {
		if (app.getNetworkClient().state == ConnectionState.Idle) {
			String name1 = "";
			String name2 = "";
			String hand1 = "";
			String hand2 = "";
			if (swapped) {
				name1 = remotePlayer.playerName;
				name2 = localPlayer.playerName;
				hand2 = localPlayer.serialize();
				hand1 = remotePlayer.serialize();
			} else {
				name1 = localPlayer.playerName;
				name2 = remotePlayer.playerName;
				hand1 = localPlayer.serialize();
				hand2 = remotePlayer.serialize();
			}
			// The increment is provisional: unless the reply is "okis" while retryPending is set,
			// it is undone and nextAction becomes 12.
			turnIndex++;
			String url = "http://www.cardgame.example/game/load.php";
			String params = "t=2&li=" + getLocalId() + "&ri=" + getRemoteId() + "&ln=" + encodeParam(name1) + "&rn=" + encodeParam(name2) + "&it=" + turnIndex + "&lc=" + hand1 + "&rc=" + hand2;
			app.getNetworkClient().request((ElBurro) app, url, params);
			awaitingReply = true;
		} else if (app.getNetworkClient().state == ConnectionState.Ready && !awaitingReply) {
			app.getNetworkClient().state = ConnectionState.Idle;
		} else if (app.getNetworkClient().state == ConnectionState.Ready) {
			app.getNetworkClient().state = ConnectionState.Idle;
			String result = app.getNetworkClient().response;
			app.getNetworkClient().response = "";
			// The response is cleared after reading so it cannot be taken again.
			if (result.equals("okis") && retryPending) {
				nextAction = 11;
			} else {
				nextAction = 12;
				turnIndex--;
			}
			retryPending = false;
		}
	}

	/**
	 * Sends the chosen position (t=7) with both hands; nextAction 1 is set on sending, and no
	 * reply is awaited here.
	 */
	public void sendPlacement(GameContext app, int pos) {
		// An unread reply (such as the one to t=3 on opening) does not keep the take waiting.
		if (app.getNetworkClient().state == ConnectionState.Ready && !awaitingReply) {
			app.getNetworkClient().state = ConnectionState.Idle;
		}
		if (app.getNetworkClient().state == ConnectionState.Idle) {
			int newPos = pos;
			// When the remote hand is empty, 100 is added to the position. Example: position 3 is
			// sent as 103.
			if (remotePlayer.count() == 0) {
				newPos += 100;
				needsRefresh = false;
			}
			String url = "http://www.cardgame.example/game/load.php";
			String params = "t=7&li=" + getLocalId() + "&ri=" + getRemoteId() + "&np=" + newPos +
					"&dp=" + remotePlayer.playerId + "&it=" + turnIndex + "&rc=" +
					remotePlayer.serialize() + "&lc=" + localPlayer.serialize();
			app.getNetworkClient().request((ElBurro) app, url, params);
			nextAction = 1;
		}
	}

	/**
	 * Asks the server (t=10) to delete the game; nextAction 31 is set as soon as the request
	 * leaves.
	 */
	public void sendDelete(GameContext app) {
		// Any unread response is dropped first, so the delete is sent unless a request is still in
		// flight.
		if (app.getNetworkClient().state == ConnectionState.Ready) {
			app.getNetworkClient().state = ConnectionState.Idle;
		}
		if (app.getNetworkClient().state == ConnectionState.Idle) {
			String url = "http://www.cardgame.example/game/load.php";
			String params = "t=10&li=" + getLocalId() + "&ri=" + getRemoteId();
			app.getNetworkClient().request((ElBurro) app, url, params);
			nextAction = 31;
		}
	}

}
