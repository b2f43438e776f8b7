/*
 * Runs one match of a pair-removal card game in which each hand has up to 26 slots. A card is
 * stored as a number that picks its sprite tile and its `cardValues` entry. `update()` dispatches
 * on `State`. Removing lets `OnlineMatch` clear pairs, and Ready runs turns through `updateGame`:
 * the local player drags a card out of the opponent's hand, while the opponent's pick is animated
 * flying out of the local hand. When the opponent's `playerId` is 0 the moves are played locally;
 * otherwise each step is driven through `nextAction` codes that the board's send and request calls
 * answer. `render()` draws the view for the same state, and `pause()`, `resume()` and
 * `handleBack()` save the game and resynchronise it.
 */
package com.pellania.elburro;

import java.util.List;

import android.graphics.Color;

import game.Assets;
import game.GameStore;

import app.game.GameActivity;

import framework.GameContext;
import framework.GameState;
import framework.Input.TouchEvent;
import framework.Graphics;

/**
 * One screen state whose fields hold the touch, drag and flight progress that `updateGame`, the
 * draw methods and the button handlers share.
 */
public class CardPileGame extends GameState {
	/**
	 * `endPhase` 2048 marks a screen that has not been paused since it was built, so `resume()`
	 * skips the state request; `pause()` and `resume()` both reset it to 0.
	 */
	public CardPileGame(final GameContext game, final int turn, final int left) {
		super(game);

		board = new OnlineMatch(game, turn, left);
		playerId = game.getStore().localId;
		endPhase = 2048;
		// `resetBoard` picks the starting phase from the board's turn state and can finish the
		// game at once if either hand is already empty.
		resetBoard();
		// A game left in the machine's pause reopens with its card already handed over.
		if ((board.remotePlayer.playerId == 0) && (board.remoteChosen == 1)) selectedSlot = 1000;

		// A local id of -1 skips `startSession`.
		if (game.getStore().localId != -1) {
			ElBurro elburro = (ElBurro) game;
			elburro.startSession();
		}
		((GameActivity) game).hidePrivacyLinkOnUi();
	}

	/**
	 * Moves the picked card from the opponent's hand into the local hand at the position under x
	 * and selects it. The caller ends the game when the opponent's hand becomes empty.
	 */
	private void placeCard(final int x, final int cardId) {
		// The drop x becomes a slot in the packed local row. With `localOffsetX` 100,
		// `localSpacing` 30 and x 175, the index is 75 / 30 = 2. The clamp lets the index equal
		// `count`, which appends the card at the end.
		int insertIndex = (x - board.localOffsetX) / board.localSpacing;
		if (insertIndex < 0) {
			insertIndex = 0;
		} else if (insertIndex > board.localPlayer.count()) {
			insertIndex = board.localPlayer.count();
		}
		// The card leaves the opponent's hand before it enters the local one. Layout is redone
		// only for a hand that still holds cards.
		board.remotePlayer.remove(cardId);
		board.localPlayer.insertAt(insertIndex, cardId);
		board.selectedIndex = insertIndex;
		if (board.remotePlayer.count() > 0) {
			board.layoutHand(false);
		}
		if (board.localPlayer.count() > 0) {
			board.layoutHand(true);
		}
	}

	/**
	 * `endRound` touches the wait screen and the interstitial, so it is posted to the UI thread
	 * instead of running on the game loop.
	 */
	private void postFinish() {
        ElBurro elburro = (ElBurro) context;
        elburro.runOnUiThread(() -> endRound(elburro));
	}

    /**
     * Removes the stored game, passing the two seat ids in the board's original order, which means
     * the remote id goes first when `swapped` is set. It then hides any hint text and plays the
     * win sound if the local hand is empty, or the lose sound otherwise.
     */
    private void playEndSound() {
        if (!board.swapped) {
            context.getStore().deleteGame(board.localPlayer.playerId, board.remotePlayer.playerId);
        } else {
            context.getStore().deleteGame(board.remotePlayer.playerId, board.localPlayer.playerId);
        }
        board.needsRefresh = false;
        if (board.localPlayer.count() == 0) {
            if (GameStore.soundEnabled){Assets.championSound.play(1);}
        } else {
            if (GameStore.soundEnabled){Assets.loserSound.play(1);}
        }
    }

    /**
     * Draws the pair-removal phase. A hand that has finished removing (remote in RReady, local in
     * LReady) is drawn packed through `layoutHand`. A hand still removing keeps its 26 fixed
     * slots, so removed pairs leave gaps.
     */
    private void drawBoard() {
        Graphics g = context.getGraphics();

        if (board.state == OnlineMatch.TurnState.RReady) {
            board.layoutHand(false);
            final int visible = board.remotePlayer.count();
            int x = board.remoteOffsetX;
            for (int i = 0; i < visible; i++) {
                g.drawImage(Assets.backCard, x, 102, 255);
                x += board.remoteSpacing;
            }
        } else {
            // Unfinished remote hand: one back per occupied slot, 14 px apart from x 30, with
            // empty slots still taking their step.
            int x = 30;
            for (int i = 0; i < 26; i++) {
                if (board.remotePlayer.slots[i] != -1) {
                    g.drawImage(Assets.backCard, x, 102, 255);
                }
                x += 14;
            }
        }

        if (board.state == OnlineMatch.TurnState.LReady) {
            board.layoutHand(true);
            int x = board.localOffsetX;
            for (int i = 0; i < 26; i++) {
                final int card = board.localPlayer.slots[i];
                if (card != -1) {
                    // The sprite sheet has 13 tiles per row at 71 x 96 px. Card 27, for example,
                    // is cut from sx 71, sy 192.
                    final int sx = (card % 13) * 71;
                    final int sy = (card / 13) * 96;
                    g.drawImageRegion(Assets.cards, x, 520, sx, sy, 72, 97, 255);
                    x += board.localSpacing;
                }
            }
        } else {
            // Unfinished local hand: a grid of six slots per row, 75 px apart. Slot 0 already
            // bumps `dy` to 226, so the first row sits there and each next row is 100 px lower.
            int dy = 126;
            int x = 16;
            for (int i = 0; i < 26; i++) {
                if (i % 6 == 0) {
                    dy += 100;
                    x = 16;
                }
                final int card = board.localPlayer.slots[i];
                if (card != -1) {
                    final int sx = (card % 13) * 71;
                    final int sy = (card / 13) * 96;
                    g.drawImageRegion(Assets.cards, x, dy, sx, sy, 72, 97, 255);
                }
                x += 75;
            }

            // Here `selectedIndex` is a slot number in the grid. `row` serves as the column and
            // `col` as the row. Slot 8, for example, gets its shade at x 16 + 2 * 75 = 166 and y
            // 326.
            final int selected = board.selectedIndex;
            if (selected != -1) {
                final int row = selected % 6;
                final int col = selected / 6;
                g.fillRect(16 + row * 75, 126 + 100 + col * 100, 71, 96, Color.BLACK, 80);
            }
        }

        drawHud(g);

        // A pending mismatch dims the whole 481 x 726 screen and tells the render view to dim by
        // the same alpha.
        if (board.mismatchPending) {
            g.fillRect(0, 0, 481, 726, Color.BLACK, 90);
            ((ElBurro) context).renderView.dimAlpha = 90;
            ((ElBurro) context).renderView.dimmed = true;
        }
    }

    /**
     * Runs after the interstitial step: it hides the wait screen and shows an ad only if one is
     * loaded.
     */
    private static void refreshRound(final ElBurro elburro) {
        elburro.hideWaitScreen();
        if (elburro.isInterstitialReady()) {
            elburro.showInterstitialOnUi();
        }
    }

    /**
     * Shows the wait screen first so that something covers the view until `refreshRound` runs.
     */
    private static void endRound(final ElBurro elburro) {
        elburro.showWaitScreen();
        elburro.runAfterInterstitial(() -> refreshRound(elburro));
    }

    /**
     * On the local turn the method works through this frame's touches. On the opponent's turn, and
     * only while no turn pass is pending, it advances the opponent's pick and flight by `delta`.
     */
    private void updateGame(final List events, final float delta) {
        final int numEvents = events.size();
        if (board.currentPlayer == playerId) {
            for (int i = 0; i < numEvents; i++) {
                TouchEvent event = (TouchEvent) events.get(i);
                // Touches in the bottom-left corner go to the shuffle and pass buttons first. A
                // press that arms one of them stops there. A release always clears both flags in
                // `handleTap`, so a release also goes on to the hand tests below.
                if ((event.x < 170) && (event.y > 648)) {
                    handleTap(event);
                    if ((okHeld != 0) || (restartHeld != 0)) continue;
                }
                // Touch types: 0 down, 1 up, 2 drag
                if ((event.type == 0) && (board.localChosen == 0) && (!dragging)) {
                    final int count = board.remotePlayer.count();
                    final int startX = board.remoteOffsetX;
                    final int stepX = board.remoteSpacing;
                    // The hit area ends 71 px past the last card's start, because the last card is
                    // drawn whole. With 5 cards, `startX` 40 and step 30, `endX` is 231, and x 200
                    // gives 160 / 30 = 5, which is capped to 4.
                    final int endX = startX + (count - 1) * stepX + 71;
                    final int y = event.y;
                    final int x = event.x;
                    if ((y > 102) && (y < 194) && (x > startX) && (x < endX)) {
                        selectedSlot = ((x - startX) / stepX);
                        // Capped at the last card, which spans 71 px rather than one step.
                        if (selectedSlot > count - 1) {
                            selectedSlot = count - 1;
                        }
                        // `dragStart` holds the card's drawn offset from the press point, and
                        // `dragOrigin` holds the press point itself.
                        dragStart[0] = 0;
                        dragStart[1] = 0;
                        dragOrigin[0] = x;
                        dragOrigin[1] = y;
                    }
                } else {
                    // The card only follows the finger until its top (102 plus the vertical
                    // offset) passes 350, that is, after a drag of more than 248 px downward. From
                    // then on `dragging` is set, and the origin keeps the x where this happened,
                    // which `placeCard` later uses as the drop position.
                    if ((selectedSlot != -1) && (event.type == 2) && (!dragging)) {
                        dragStart[0] = event.x - dragOrigin[0];
                        dragStart[1] = event.y - dragOrigin[1];
                        if (dragStart[1] + 102 > 350) {
                            dragOrigin[0] = event.x;
                            dragOrigin[1] = event.y;
                            dragging = true;
                        }
                        continue;
                    }

                    // A release only places the card if the drag threshold was crossed; an earlier
                    // release just drops the pick.
                    if (event.type == 1) {
                        if (dragging) {
                            if (GameStore.soundEnabled){Assets.clickSound.play(1);}
                            final int cardId = board.remotePlayer.valueAt(selectedSlot);
                            placeCard(dragOrigin[0], cardId);
                            // Moving the release to y 20 keeps the local-hand test below from
                            // treating the same release as a tap on a card.
                            event.y = 20;
                            dragging = false;
                            // `localChosen` 1 stops any further pick this turn and lets the pass
                            // button arm. Online, the slot is kept in `endPhase` and sent with
                            // `nextAction` 0.
                            board.localChosen = 1;
                            board.needsRefresh = false;
                            if (board.remotePlayer.playerId != 0) {
                                endPhase = selectedSlot;
                                board.nextAction = 0;
                                board.sendPlacement(context, endPhase);
                            }

                            // Taking the opponent's last card ends the game. It finishes at once
                            // offline, or online when `sendPlacement` has already moved
                            // `nextAction` to 1.
                            if (board.remotePlayer.count() == 0) {
                                playEndSound();
                                if ((board.remotePlayer.playerId == 0) || (board.nextAction == 1)) {
                                    state = State.Finished;
                                } else {
                                    // 1024 marks a finished online game whose placement still
                                    // waits to be sent. update() turns it into Finished once
                                    // sendPlacement sets nextAction to 1, and drawHud dims the
                                    // screen meanwhile.
                                    endPhase = 1024;
                                }
                                return;
                            }
                        }

                        // Any release drops the pick in the opponent's hand, whether or not a card
                        // was placed.
                        selectedSlot = -1;

                        final int count = board.localPlayer.count();
                        final int startX = board.localOffsetX;
                        final int stepX = board.localSpacing;
                        final int maxIndex = count - 1;
                        final int endX = startX + maxIndex * stepX + 71;
                        final int y = event.y;
                        final int x = event.x;
                        // A tap on the packed local row, using the same index rule as above. The
                        // first tap selects a card. The second tap removes both cards if their
                        // values match and the positions differ; tapping the same card again only
                        // deselects it.
                        if ((y > 520) && (y < 612) && (x > startX) && (x < endX)) {
                            board.needsRefresh = false;
                            int index = ((x - startX) / stepX);
                            if (index > maxIndex) {
                                index = maxIndex;
                            }

                            if (board.selectedIndex != -1) {
                                final int firstIndex = board.localPlayer.valueAt(board.selectedIndex);
                                final int secondIndex = board.localPlayer.valueAt(index);
                                if (board.cardValues[firstIndex] == board.cardValues[secondIndex] && board.selectedIndex != index) {
                                    if (GameStore.soundEnabled){Assets.removeSound.play(1);}
                                    // `selectedIndex` and `index` count occupied cards only, as
                                    // the `j` counter in `drawReady` does. The hand is compacted
                                    // first so those positions address `slots` directly before
                                    // they are cleared.
                                    board.localPlayer.compact();
                                    board.localPlayer.slots[board.selectedIndex] = -1;
                                    board.localPlayer.slots[index] = -1;
                                    // Emptying the hand ends an offline game at once. Online, the
                                    // turn passes and nextAction 10 makes update() send the
                                    // turn pass; the game finishes on the reply because
                                    // endPhase is 1024.
                                    if (board.localPlayer.count() == 0) {
                                        if (board.remotePlayer.playerId == 0) {
                                            playEndSound();
                                            state = State.Finished;
                                            return;
                                        }
                                        switchPlayer();
                                        board.retryPending = true;
                                        board.awaitingReply = false;
                                        board.nextAction = 10;
                                        board.elapsed = 0.0F;
                                        board.needsRefresh = false;
                                        board.selectedIndex = -1;
                                        endPhase = 1024;
                                    } else {
                                        // The hand is compacted again to close the two new gaps
                                        // before the row is laid out.
                                        board.localPlayer.compact();
                                        board.layoutHand(true);
                                    }
                                } else {
                                    if (GameStore.soundEnabled){Assets.unclickSound.play(1);}
                                }

                                board.selectedIndex = -1;
                            } else {
                                board.selectedIndex = index;
                                if (GameStore.soundEnabled){Assets.clickSound.play(1);}
                            }
                        }
                    }
                }
            }
        } else if (!board.retryPending) {
            // A pick is in progress (`selectedSlot` set) or the opponent has already chosen.
            // Offline, or online before the choice is confirmed, the flight advances. Online after
            // `remoteChosen` is 1, `update()` handles the reply.
            if ((selectedSlot != -1) || (board.remoteChosen != 0)) {
                if ((board.remotePlayer.playerId == 0) || (board.remoteChosen != 1)) {
                    // Each whole `animSpeed` of accumulated time moves the card 10 px upward, and
                    // the loop uses up every whole step in this frame.
                    board.elapsed += delta;

                    while (true) {
                        boolean needsConfirm = false;
                        if (board.elapsed <= animSpeed) {
                            break;
                        }

                        board.elapsed -= animSpeed;
                        final int drawnY = dragOffset[1] += 10;
                        final int endY = dragOrigin[1];
                        // The x offset grows in proportion to the height, so the card follows a
                        // straight line to its target. With a target of x -150 and `endY` 322, at
                        // 100 px up it is at (-150 / 322) * 100 = -46 after truncation.
                        dragOffset[0] = (int) (((double) dragOrigin[0] / (endY * 1.0D)) * drawnY);
                        if (dragOffset[0] > 480) {
                            board.remoteSpacing = 0;
                        }

                        // 1000 marks the card as already handed over
                        if ((drawnY > endY) && (selectedSlot != 1000)) {
                            dragOffset[1] = endY;
                            final int cardId = board.localPlayer.valueAt(selectedSlot);
                            board.localPlayer.remove(cardId);
                            board.remotePlayer.insertAt(board.r.nextInt(board.remotePlayer.count()), cardId);
                            selectedSlot = 1000;
                            if (board.localPlayer.count() > 0) {
                                board.layoutHand(true);
                            }
                            if (board.remotePlayer.count() > 0) {
                                board.layoutHand(false);
                            }
                            // Online, emptying the local hand finishes the game; `nextAction` 30
                            // makes `update()` resend the delete each frame. Otherwise
                            // `nextAction` 20 waits for the opponent's answer, and the first poll
                            // runs right away.
                            if (board.remotePlayer.playerId != 0) {
                                if (board.localPlayer.count() == 0) {
                                    playEndSound();
                                    state = State.Finished;
                                    board.nextAction = 30;
                                    board.sendDelete(context);
                                    return;
                                }
                                board.timer = 0.0F;
                                board.nextAction = 20;
                                reply = "";
                                board.processAnswer(context, delta);
                            }
                            board.remoteChosen = 1;
                            board.needsRefresh = false;
                            if (board.localPlayer.count() != 0) {
                                // The new step length, between 0.5 and 1.5 s, acts as the pause
                                // before the offline opponent's follow-up, because the next loop
                                // pass needs that much time before it reaches the block below.
                                animSpeed = board.r.nextFloat() * 1.0F + 0.5F;
                            }
                        } else {
                            needsConfirm = true;
                        }

                        // Offline, once the card has been handed over, the opponent removes one
                        // pair if it has one, the game ends if either hand is empty, and otherwise
                        // the turn returns to the local player with the pick state cleared.
                        if ((board.remotePlayer.playerId == 0) && (selectedSlot == 1000) && (needsConfirm)) {
                            if (board.canContinue(board.remotePlayer)) {
                                board.removeMatchingPair(board.remotePlayer);
                                if (board.remotePlayer.count() > 0) {
                                    board.layoutHand(false);
                                }
                            }
                            if ((board.remotePlayer.count() == 0) || (board.localPlayer.count() == 0)) {
                                playEndSound();
                                state = State.Finished;
                                return;
                            }
                            if (GameStore.soundEnabled) {Assets.turnSound.play(1);}
                            switchPlayer();
                            board.turnIndex += 1;
                            // The opponent's hand is shuffled so the local player cannot track
                            // where the handed card went.
                            board.remotePlayer.shuffle();
                            dragging = false;
                            board.localChosen = 0;
                            board.remoteChosen = 0;
                            dragOffset[0] = 0;
                            dragOffset[1] = 0;
                            selectedSlot = -1;
                            // The turn is passed: the rest of the time is not spent on a flight.
                            break;
                        }
                    }
                }

                // While a card is chosen or in flight, no new choice is polled.
                return;
            }

            // `pollChoice` returns the index of the local card the opponent takes, or -1 while
            // none has been chosen. `dragOrigin` gets the flight's horizontal distance to a random
            // spot in the opponent's row and a vertical rise of 322 px, from y 520 to 198. These
            // are computed even on -1 but are only used once a slot is set.
            selectedSlot = board.pollChoice(context, delta);
            dragOffset[0] = 0;
            dragOffset[1] = 0;
            final int startX = board.localOffsetX + selectedSlot * board.localSpacing;
            dragOrigin[0] = board.remoteOffsetX + board.r.nextInt(board.remotePlayer.count()) * board.remoteSpacing - startX;
            dragOrigin[1] = 322;
            if (selectedSlot != -1) {
                board.elapsed = 0.0F;
            }
        }

    }

    /**
     * Maps the board's turn state onto the screen state. Ready stays Ready. Otherwise removal
     * runs: RReady means the remote hand has no pair left and LReady means only the local hand has
     * finished, and both hands being done gives Ready.
     */
    private void resetBoard() {
        if (board.state == OnlineMatch.TurnState.Ready) {
            board.state = OnlineMatch.TurnState.Ready;
            state = State.Ready;
            board.layoutHand(true);
            board.layoutHand(false);
        } else {
            board.state = OnlineMatch.TurnState.Removing;
            state = State.Removing;
            if (!board.canContinue(board.remotePlayer)) {
                board.state = OnlineMatch.TurnState.RReady;
                state = State.Removing;
                board.layoutHand(false);
            }

            if (board.canContinue(board.localPlayer) == false) {
                if (board.state == OnlineMatch.TurnState.RReady) {
                    board.state = OnlineMatch.TurnState.Ready;
                    state = State.Ready;
                    board.layoutHand(true);
                } else {
                    board.state = OnlineMatch.TurnState.LReady;
                    state = State.Removing;
                }
            }
        }

        // An empty hand at this point ends the game before any turn is played.
        if ((board.localPlayer.count() == 0) || (board.remotePlayer.count() == 0)) {
            playEndSound();
            board.sendDelete(context);
            state = State.Finished;
            return;
        }

        // When an online game resumes on the opponent's turn with their card already chosen,
        // `nextAction` 20 lets `update()` fetch their answer.
        if ((board.state == OnlineMatch.TurnState.Ready) && (board.remotePlayer.playerId != 0) && (board.localPlayer.playerId != board.currentPlayer) && (board.remoteChosen == 1)) {
            board.nextAction = 20;
        }
    }

    @Override
    public void dispose() {
    }

    /**
     * Saves unfinished games. For online games it hands both seat ids to sendGameLeft before
     * returning to the match list.
     */
    @Override
    public boolean handleBack() {
        ((ElBurro) context).releaseSession();
        if (state != State.Finished) {
            board.saveGame(context);
        }

        if (board.remotePlayer.playerId != 0) {
            ((ElBurro) context).leftIndex = board.localPlayer.playerId;
            ((ElBurro) context).rightIndex = board.remotePlayer.playerId;
            ((ElBurro) context).sendGameLeft();
            ((ElBurro) context).started = false;
        }

        // Clearing `requested` and resetting `endPhase` to 0 mirrors `pause()`.
        board.requested = false;
        endPhase = 0;
        // Keeps a later pause() from repeating the save and the left-game notice.
        stopped = true;
        // The match list is shown behind the wait screen and interstitial that `postFinish` posts.
        postFinish();
        context.setScreen(new MatchListScreen(context));
        return true;
    }

    @Override
    public void pause() {
        // After `handleBack` has already saved and notified, a later pause does nothing.
        if (stopped) return;

        ((ElBurro) context).releaseSession();
        if (state != State.Finished) {
            board.saveGame(context);
        }

        if (board.remotePlayer.playerId != 0) {
            ((ElBurro) context).leftIndex = board.localPlayer.playerId;
            ((ElBurro) context).rightIndex = board.remotePlayer.playerId;
            ((ElBurro) context).sendGameLeft();
            ((ElBurro) context).started = false;
        }

        // With `requested` cleared, the next `update()` calls `sendOpened` again. With `endPhase`
        // 0, `resume()` treats the online game as stale and asks for its state.
        board.requested = false;
        endPhase = 0;
    }

    @Override
    public void render(final float delta) {
        final Graphics g = context.getGraphics();
        g.clear();
        // The hint text set by `chooseHint` stays until something clears `needsRefresh`; most
        // moves and turn changes in this class clear it.
        if (board.needsRefresh) {
            final int moves = board.moves;
            if (moves == 1) {
                g.drawTextBox(context.getString(R.string.removedup), 0, 480, 220, 470, Color.YELLOW, 20);
            } else if (moves == 2) {
                g.drawTextBox(context.getString(R.string.passturn), 0, 480, 220, 470, Color.YELLOW, 20);
            } else if (moves == 3) {
                g.drawTextBox(context.getString(R.string.waitturn), 0, 480, 220, 470, Color.YELLOW, 20);
            } else if (moves == 4) {
                g.drawTextBox(context.getString(R.string.dragcard), 0, 480, 220, 470, Color.YELLOW, 20);
            }
        }

        if (state == State.Removing) {
            drawBoard();
        } else if (state == State.Ready) {
            drawReady();
        } else if (state == State.Finished) {
            drawFinished();
        } else if (state == State.Deleted) {
            drawDeleted();
        } else if (state == State.Updating) {
            // The updating view dims the screen by 150 over whatever was drawn before it and shows
            // the updating text.
            g.fillRect(0, 0, 481, 726, Color.BLACK, 150);
            ((ElBurro) context).renderView.dimAlpha = 150;
            ((ElBurro) context).renderView.dimmed = true;
            g.drawTextBox(context.getString(R.string.updating), 0, 480, 350, 470, Color.WHITE, 24);
        }
    }

    @Override
    public void resume() {
        // A resume after a pause, and only for an online game, enters Updating with `nextAction`
        // 40 so that `update()` requests the server's state before any play.
        if ((endPhase != 2048) && (board.remotePlayer.playerId != 0)) {
            board.state = OnlineMatch.TurnState.Removing;
            state = State.Updating;
            board.nextAction = 40;
            board.awaitingReply = false;
        }

        endPhase = 0;
        ((ElBurro) context).leftIndex = 1024;
        ((ElBurro) context).startSession();
    }

    @Override
    public void update(final float delta) {
        // Events are read and then cleared, so each touch is handled in one frame only.
        final List events = context.getInput().getTouchEvents();
        context.getInput().clearEvents();

        // `sendOpened` is called each frame for as long as `requested` stays false; the same holds
        // for `sendPairRequest` while `swapPending` stays set.
        if (!board.requested) {
            board.sendOpened(context);
        }

        if (board.swapPending) {
            board.sendPairRequest(context);
        }

        if (state == State.Removing) {
            // While mismatchPending is set online, the frame only resends the hand, and this frame's
            // touches are not handled.
            if ((board.mismatchPending) && (board.remotePlayer.playerId != 0)) {
                board.sendPairsRemoved(context);
                return;
            }
            // The board handles its own removal-phase touches and timing, and this class only
            // watches for it to reach Ready.
            board.handleTouch(context, events);
            board.updateFrame(context, delta);
            if (board.state == OnlineMatch.TurnState.Ready) {
                board.layoutHand(false);
                board.layoutHand(true);

                // Reaching Ready with an empty hand ends the game; only an online game sends the
                // delete.
                if ((board.localPlayer.count() == 0) || (board.remotePlayer.count() == 0)) {
                    playEndSound();
                    if (board.remotePlayer.playerId != 0) {
                        board.sendDelete(context);
                    }
                    state = State.Finished;
                    return;
                }
                OnlineMatch.tickInterval = 1.0F;
                state = State.Ready;
                return;
            }
        } else if (state == State.Ready) {
            if ((board.mismatchPending) && (board.remotePlayer.playerId != 0)) {
                board.sendPairsRemoved(context);
                return;
            }
            updateGame(events, delta);

            // `updateGame` may have set `nextAction`. Code 0 sends the placement, and code 10
            // sends the turn pass, after which the send call leaves its own result code in
            // `nextAction`.
            final int action = board.nextAction;
            if (action == 0) {
                // 1024 ends the game: the emptied hand's one card was in slot 0.
                board.sendPlacement(context, endPhase == 1024 ? 0 : endPhase);
                if ((board.nextAction == 1) && (endPhase == 1024)) {
                    state = State.Finished;
                }
            } else if (action == 10) {
                board.sendTurnPass(context);
                // Reply 11 finishes a game that was waiting on 1024. Reply 12 calls `switchPlayer`
                // again, which gives the turn back to the local player.
                if (board.nextAction == 11) {
                    if (endPhase == 1024) {
                        playEndSound();
                        state = State.Finished;
                    }
                } else if (board.nextAction == 12) {
                    switchPlayer();
                }
            } else if (board.remoteChosen == 1) {
                // After the opponent's pick, 20 polls for their answer, and 21 resets the pick and
                // flight state for the local turn unless the opponent's hand is empty.
                if (action == 20) {
                    board.processAnswer(context, delta);
                } else if (action == 21) {
                    if (board.remotePlayer.count() == 0) {
                        playEndSound();
                        state = State.Finished;
                        board.nextAction = 30;
                        board.sendDelete(context);
                        return;
                    }
                    if (GameStore.soundEnabled){Assets.turnSound.play(1);}
                    board.layoutHand(false);
                    dragging = false;
                    board.localChosen = 0;
                    board.remoteChosen = 0;
                    dragOffset[0] = 0;
                    dragOffset[1] = 0;
                    selectedSlot = -1;
                }
            }

        } else if (state == State.Finished) {
            // The delete is resent each frame until nextAction changes, and the OK button stays
            // inert meanwhile. drawFinished dims the screen for as long.
            if (board.nextAction == 30) {
                board.sendDelete(context);
            } else {
                checkOkButton(events);
            }
        } else if (state == State.Deleted) {
            checkOkButton(events);
        } else if (state == State.Updating) {
            // The reply to requestGameState decides: 41 rebuilds the phase from the board, and
            // 42 shows the deleted-game screen.
            if (board.nextAction == 40) {
                board.requestGameState(context);
                if (board.nextAction == 41) {
                    resetBoard();
                } else if (board.nextAction == 42) {
                    state = State.Deleted;
                }
            }
        }

        // Runs in every state, but the early returns above skip it for that frame.
        checkConfirmButton(events);
    }

    public void drawDeleted() {
        final Graphics g = context.getGraphics();
        g.fillRect(0, 0, 481, 726, Color.BLACK, 150);
        ((ElBurro) context).renderView.dimAlpha = 150;
        ((ElBurro) context).renderView.dimmed = true;
        // The same text is drawn twice, 1 px apart, so the black copy shows as a shadow.
        g.drawTextBox(context.getString(R.string.deleted), 0, 481, 361, 471, Color.BLACK, 22);
        g.drawTextBox(context.getString(R.string.deleted), 0, 480, 360, 470, -13312, 22);
        // `okHeld` 5 shifts the OK button down and right while it is pressed.
        g.drawImage(Assets.buttonsBackground, 140 + okHeld, 390 + okHeld, 255);
        g.drawTextBox("OK", 0, 480, 425, 200, Color.WHITE, 24);
    }

    public void drawFinished() {
        final Graphics g = context.getGraphics();

        // The 400 x 160 image is split in two halves, and the left half is placed on the side of
        // whichever hand emptied, so the two halves trade places between a win and a loss.
        if (board.localPlayer.count() == 0) {
            g.drawImageRegion(Assets.winnerImage, 40, 150, 0, 0, 200, 160, 255);
            g.drawImageRegion(Assets.winnerImage, 240, 150, 200, 0, 200, 160, 255);
        } else {
            g.drawImageRegion(Assets.winnerImage, 40, 150, 200, 0, 200, 160, 255);
            g.drawImageRegion(Assets.winnerImage, 240, 150, 0, 0, 200, 160, 255);
        }

        g.drawTextBox(board.localPlayer.playerName, 40, 240, 330, 195, Color.WHITE, 22);
        g.drawTextBox(board.remotePlayer.playerName, 240, 440, 330, 195, Color.WHITE, 22);
        g.drawImage(Assets.buttonsBackground, 140 + okHeld, 390 + okHeld, 255);
        g.drawTextBox("OK", 0, 480, 425, 200, Color.WHITE, 24);

        // While the delete is still being resent, the result is dimmed to show that the OK button
        // is inactive.
        if (board.nextAction == 30) {
            g.fillRect(0, 0, 481, 726, Color.BLACK, 150);
            ((ElBurro) context).renderView.dimAlpha = 150;
            ((ElBurro) context).renderView.dimmed = true;
        }

    }

    public void drawReady() {
        final Graphics g = context.getGraphics();
        // On the arrows sheet, each 60 x 60 tile chosen by its offset marks the opponent's status
        // (at y 290) and the local status (at y 370): waiting, pending or done.
        g.drawTextBox(context.getString(R.string.turn), 370, 430, 365, 60, Color.WHITE, 18);
        int otherArrow = 0;
        int myArrow = 0;
        if (board.currentPlayer == playerId) {
            g.drawImageRegion(Assets.arrows, 370, 290, 0, 0, 60, 60, 255);
            if (board.localChosen == 1) g.drawImageRegion(Assets.arrows, 370, 370, 120, 60, 60, 60, 255);
            else g.drawImageRegion(Assets.arrows, 370, 370, 60, 60, 60, 60, 255);
        } else {
            if (board.retryPending) g.drawImageRegion(Assets.arrows, 370, 290, 0, 0, 60, 60, 255);
            else if (board.remoteChosen == 1) g.drawImageRegion(Assets.arrows, 370, 290, 120, 0, 60, 60, 255);
            else g.drawImageRegion(Assets.arrows, 370, 290, 60, 0, 60, 60, 255);
            g.drawImageRegion(Assets.arrows, 370, 370, 0, 60, 60, 60, 255);
        }

        if (board.currentPlayer != board.localPlayer.playerId) {
            otherArrow = 128;
        } else otherArrow = 255;

        // The shuffle button is drawn at full alpha only on the local turn, and the pass button
        // only once the local player has taken a card, which is the same condition that arms it in
        // `handleTap`.
        if ((board.currentPlayer != board.localPlayer.playerId) || (board.localChosen != 1)) {
            myArrow = 128;
        } else myArrow = 255;
        g.drawImageRegion(Assets.buttons, 10 + okHeld, 645 + okHeld, 0, 140, 70, 70, otherArrow);
        g.drawImageRegion(Assets.buttons, 80 + restartHeld, 645 + restartHeld, 70, 140, 70, 70, myArrow);

        final int visible = board.remotePlayer.count();
        int x = board.remoteOffsetX;
        for (int i = 0; i < visible; i++) {
            // During the local turn the picked card follows `dragStart`, and its face is shown
            // once the drag threshold has been passed.
            if (i == selectedSlot) {
                if (board.currentPlayer == playerId) {
                    final int startY = 102 + dragStart[1];
                    final int startX = x + dragStart[0];
                    if (dragging) {
                        final int card = board.remotePlayer.valueAt(selectedSlot);
                        final int sx = card % 13 * 71;
                        final int sy = card / 13 * 96;

                        g.drawImageRegion(Assets.cards, x + dragStart[0], startY, sx, sy, 72, 97, 255);
                    } else {
                        g.drawImage(Assets.backCard, startX, startY, 255);
                    }
                } else {
                    g.drawImage(Assets.backCard, x, 102, 255);
                }
            } else {
                g.drawImage(Assets.backCard, x, 102, 255);
            }
            x += board.remoteSpacing;
        }
        x = board.localOffsetX;
        // `j` counts occupied slots only, so it matches the packed positions used by
        // `selectedSlot` and `selectedIndex`.
        int j = -1;
        for (int i = 0; i < 26; i++) {
            final int card = board.localPlayer.slots[i];
            if (card == -1) continue;
            final int sx = (card % 13) * 71;
            final int sy = (card / 13) * 96;
            j++;
            // During the opponent's turn, the card they picked is drawn raised by the flight
            // offsets.
            if ((board.currentPlayer != playerId) && (j == selectedSlot)) {
                g.drawImageRegion(Assets.cards, x + dragOffset[0], 520 - dragOffset[1], sx, sy, 72, 97, 255);
            } else g.drawImageRegion(Assets.cards, x, 520, sx, sy, 72, 97, 255);
            final int step = board.localSpacing;
            x += step;

            // The selection shade is placed by packed position, the same way the cards in this
            // loop are laid out.
            if ((j == board.selectedIndex) && (board.currentPlayer == playerId)) {
                final int selectStartX = board.localOffsetX;
                final int selectIndex = board.selectedIndex;
                g.fillRect(selectStartX + selectIndex * step, 520, 71, 96, Color.BLACK, 80);
            }
        }
        drawHud(g);
    }

    public void drawHud(final Graphics g) {
        g.drawImage(Assets.rightPlayer, 195, 5, 255);
        // `started`, which `handleBack` and `pause()` clear for online games, picks one of two 22
        // x 22 status icons next to the opponent's name.
        if (((ElBurro) context).started) {
            g.drawImageRegion(Assets.buttons, 315, 8, 110, 73, 22, 22, 255);
        } else {
            g.drawImageRegion(Assets.buttons, 314, 8, 110, 94, 22, 22, 255);
        }
        g.drawText(board.remotePlayer.playerName, 336, 25, Color.WHITE, 20);
        g.drawImage(Assets.leftPlayer, 195, 630, 255);
        g.drawText(board.localPlayer.playerName, 320, 710, Color.WHITE, 20);
        g.drawImageRegion(Assets.buttons, 400 + confirmHeld, 645 + confirmHeld, 0, 210, 70, 70, 255);
        // 1024 means a finished online game whose last message is still pending, so play is dimmed
        // until `update()` finishes it.
        if (endPhase == 1024) {
            g.fillRect(0, 0, 481, 726, Color.BLACK, 90);
            ((ElBurro) context).renderView.dimAlpha = 90;
            ((ElBurro) context).renderView.dimmed = true;
        }
    }

    /**
     * Any release inside the OK area leaves for the match list, with no check that it was pressed
     * there first, and every release clears the pressed offset.
     */
    void checkOkButton(final List events) {
        final int numEvents = events.size();
        for (int i = 0; i < numEvents; i++) {
            TouchEvent event = (TouchEvent) events.get(i);
            if (event.type == 1) {
                if ((event.x > 140) && (event.x < 340) && (event.y > 390) && (event.y < 444)) {
                    if (GameStore.soundEnabled){Assets.clickSound.play(1);}
                    context.setScreen(new MatchListScreen(context));
                    postFinish();
                }
                okHeld = 0;
            } else if ((event.type == 0) && (event.x > 140) && (event.x < 340) && (event.y > 390) && (event.y < 444)) {
                okHeld = 5;
            }
        }
    }

    /**
     * Only touches in the bottom-right corner are considered. A release inside the button after a
     * press there shows a hint. A release elsewhere in the corner clears the press, and a release
     * outside the corner leaves it set.
     */
    public void checkConfirmButton(final List events) {
        final int numEvents = events.size();
        for (int i = 0; i < numEvents; i++) {
            TouchEvent event = (TouchEvent) events.get(i);
            if ((event.x > 400) && (event.y > 645)) {
                if (event.type == 1) {
                    if ((event.x < 470) && (event.y < 715) && (confirmHeld == 5)) {
                        if (GameStore.soundEnabled){Assets.clickSound.play(1);}
                        chooseHint();
                    }
                    confirmHeld = 0;
                } else if ((event.type == 0) && (event.x < 470) && (event.y < 715)) {
                    confirmHeld = 5;
                }
            }
        }
    }

    /**
     * Called only on the local turn. Shuffle arms on any press inside its button, while pass arms
     * only after a card has been taken this turn.
     */
    void handleTap(final TouchEvent event) {
        if (event.type == 1) {
            if ((event.x > 10) && (event.x < 80) && (event.y > 645) && (event.y < 715) && (okHeld == 5)) {
                if (GameStore.soundEnabled){Assets.clickSound.play(1);}
                // Shuffling only reorders the local hand, and the turn goes on.
                board.localPlayer.shuffle();
            } else if ((event.x > 80) && (event.x < 150) && (event.y > 645) && (event.y < 715) && (restartHeld == 5)) {
                if (GameStore.soundEnabled){Assets.clickSound.play(1);}
                switchPlayer();
                // Online, passing marks the turn pending and sends the turn pass. Offline,
                // it only counts the turn.
                if (board.remotePlayer.playerId != 0) {
                    message = "";
                    board.retryPending = true;
                    board.awaitingReply = false;
                    board.nextAction = 10;
                    board.sendTurnPass(context);
                } else {
                    board.turnIndex += 1;
                }
                board.elapsed = 0.0F;
                board.needsRefresh = false;
                board.selectedIndex = -1;
            }
            okHeld = 0;
            restartHeld = 0;
        } else if ((event.type == 0) && (event.x > 10) && (event.x < 80) && (event.y > 645) && (event.y < 715)) {
            okHeld = 5;
        } else if ((event.type == 0) && (event.x > 80) && (event.x < 150) && (event.y > 645) && (event.y < 715) && (board.currentPlayer == playerId) && (board.localChosen == 1)) {
            restartHeld = 5;
        }
    }

    /**
     * The first matching case wins. For example, on the local turn a hand with a removable pair
     * gets hint 1 even after a card has been taken, and when no case matches the text is hidden.
     */
    public void chooseHint() {
        board.needsRefresh = true;
        if ((state == State.Removing) && (board.canContinue(board.localPlayer))) {
            board.moves = 1;
        } else if ((board.currentPlayer == board.localPlayer.playerId) && (board.canContinue(board.localPlayer))) {
            board.moves = 1;
        } else if ((board.currentPlayer == board.localPlayer.playerId) && (board.localChosen == 1)) {
            board.moves = 2;
        } else if ((board.currentPlayer != board.localPlayer.playerId) || ((state != State.Ready) && (board.canContinue(board.remotePlayer)))) {
            board.moves = 3;
        } else if ((board.currentPlayer == board.localPlayer.playerId) && (board.localChosen == 0)) {
            board.moves = 4;
        } else board.needsRefresh = false;
    }

    /**
     * `animSpeed` returns to 0.02 s per step, so the next flight starts fast, and the board's
     * timer restarts with each turn change.
     */
    public void switchPlayer() {
        if (board.currentPlayer == board.localPlayer.playerId) {
            board.currentPlayer = board.remotePlayer.playerId;
        } else {
            board.currentPlayer = board.localPlayer.playerId;
        }
        animSpeed = 0.02F;
        board.timer = 0.0F;
    }

    /**
     * Pressed offsets for the shuffle/OK, pass and hint buttons: 5 while held, 0 otherwise.
     */
    int okHeld = 0;

    int restartHeld = 0;
    int confirmHeld = 0;

    int playerId = 0;

    /**
     * On the local turn, an index into the opponent's hand. On the opponent's turn, an index into
     * the local hand, or 1000 once that card has been handed over. -1 means no pick.
     */
    int selectedSlot = -1;

    int[] dragStart = {-1, -1};

    /**
     * Flight progress of the opponent's pick: x offset and height risen, in pixels.
     */
    int[] dragOffset = {0, 0};

    /**
     * Press point during a drag. During a flight, the total x distance and rise.
     */
    int[] dragOrigin = {-1, -1};

    int[] dragDelta = {0, 0};

    boolean dragging = false;
    boolean stopped = false;
    OnlineMatch board;
    /**
     * 2048 before any pause, 1024 for a finished online game still sending, and otherwise the last
     * slot sent with a placement.
     */
    int endPhase = 0;
    /**
     * Seconds per 10 px flight step. It also serves as the pause after an offline handover.
     */
    float animSpeed = 0.02F;
    String reply;
    String message;

    State state = State.Removing;

    enum State {Error, Removing, Ready, Finished, Deleted, Updating}
}
