/*
 * Shows the user's saved card matches as a tappable list and runs the network-backed actions on
 * it: opening, deleting, ringing the bell and refreshing. loadMatches reads the store into
 * quote-separated strings in matchRows and sets listMode, which drawMatches uses to choose what to
 * paint. update dispatches on the inherited state field. Phase 0 handles list taps and starts
 * requests. Other phases poll the network client's state, reset it to Idle once a result is read,
 * then open a dialog or return to 0. render draws the overlay for the same phases whose dialog
 * touches update handles.
 */
package com.pellania.elburro;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import java.util.List;

import framework.Graphics;
import framework.GameContext;
import framework.GameState;
import framework.Input.TouchEvent;

import app.game.GameActivity;
import app.game.NetworkClient.ConnectionState;

import game.Assets;
import game.GameStore;
import game.OpponentScreen;

public class MatchListScreen extends GameState {
	
	/**
	 * Starting value copied into scale for each new screen.
	 */
	static float initialScale = 3f;
	/**
	 * Press offsets: each is set to 5 on touch-down over its control, cleared to 0 on touch-up,
	 * and added to that control's draw coordinates so it looks pushed in.
	 */
	int createShift = 0, exitShift = 0, gameShift = 0, helpShift = 0, optionsShift = 0, leftButtonShift = 0, rightButtonShift = 0;
	/**
	 * Stays null until loadMatches finds a row; each entry is
	 * localId'remoteId'turn'localName'remoteName, except in phase 8 where it holds the
	 * '#'-separated parts of the intent string.
	 */
	String matchRows[] = null;
	float scale = initialScale;
	/**
	 * 1 means no matches, 2 means matchRows is filled, 3 means a match from the launch intent is
	 * being opened; refreshMatches does nothing while it is 0.
	 */
	int listMode = 0;
	/**
	 * One press offset per row, indexed by selectedRow; the touch areas are 240 pixels tall with
	 * rows 60 apart, giving four rows.
	 */
	int rowBodyShift[] = {0, 0, 0, 0};
	int rowEndShift[] = {0, 0, 0, 0};
	int rowStartShift[] = {0, 0, 0, 0};
	/**
	 * Phase 3 reads this row again when the load response arrives, so it must not change while
	 * that request is pending.
	 */
	int selectedRow = 0;
	/**
	 * Holds the row's local id for the delete dialog, and doubles as a marker: 1024 after a bell
	 * response of "2", and 2 after a list timeout.
	 */
	public int selectedLocalId = 0;
	public int selectedRemoteId = 0;
	/**
	 * Raw match string from the launch intent's "match" extra, parsed in phase 8.
	 */
	String matchData;
	/**
	 * The other player's id, as text, for the bell request.
	 */
	String pendingTarget;
	
	/**
	 * When the launch intent carries a "match" extra, the list is not loaded; phase 8 with
	 * listMode 3 shows the loadnotif text until the service connector is ready.
	 */
	public MatchListScreen(GameContext context) {
		super(context);
		// The context must be an ElBurro; any other type throws ClassCastException here.
		Activity activity = (ElBurro)context;
		Bundle b = activity.getIntent().getExtras();
		if (b != null && !b.isEmpty()) {
			matchData = b.getString("match");
			if (matchData != null) {
				state = 8;
				listMode = 3;
			} else {
				loadMatches();
			}
			// Removing the extra means a later screen built from the same intent will not reopen
			// the match.
			activity.getIntent().removeExtra("match");			
		} else {
			loadMatches();
		}
		// A failing privacy-link call, including a context that is not a GameActivity, is only
		// logged and does not stop construction.
		try {
			((GameActivity)context).showPrivacyLinkOnUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Paints the list area according to listMode. In mode 2, row i sits 60 pixels below the one
	 * before it, starting at y 298; for example, row 2 text is at y 418 and its separator lines at
	 * 440 and 441.
	 */
	private void drawMatches() {
		Graphics gCanvas = context.getGraphics();
		if (listMode == 1) {
			gCanvas.drawTextBox(context.getString(R.string.nomatches), 60, 420, 330, 340, Color.WHITE, 20);
			// The refresh button only appears for a logged-in user (localId != -1), the same check
			// update applies to its touch.
			if (context.getStore().localId != -1) {
			    gCanvas.drawImageRegion(Assets.buttons, 370 + gameShift, 510 + gameShift, 70, 70, 36, 36, 255);
			}
		} else if (listMode == 2) {
			for (int i=0, n=matchRows.length;i<n;i++) {
				String rowData = matchRows[i];
				// Columns: 0 localId, 1 remoteId, 2 turn, 3 local name, 4 remote name, as
				// loadMatches builds them.
				String columnData[] = rowData.split("\'");
				String match = columnData[3] + " - " + columnData[4];
				int localId = Integer.parseInt(columnData[0]);
				int remoteId = Integer.parseInt(columnData[1]);
				int turn = Integer.parseInt(columnData[2]);
				int isTurn = 0;
				// Even turns belong to the localId player and odd turns to the remoteId player;
				// with turn 3 the remoteId player moves, and the row is green only when that id is
				// the stored user.
				if (turn%2 == 0) {
					isTurn = localId;
				} else {
					isTurn = remoteId;
				}
				// A black copy one pixel down and right forms a shadow under the coloured text.
				gCanvas.drawText(match, 71 + rowBodyShift[i], i*60 + 299 + rowBodyShift[i], Color.BLACK, 20);
				if (isTurn == context.getStore().localId) {
					gCanvas.drawText(match, 70 + rowBodyShift[i], i*60 + 298 + rowBodyShift[i], Color.rgb(102, 204, 102), 20);
				} else {
				    gCanvas.drawText(match, 70 + rowBodyShift[i], i*60 + 298 + rowBodyShift[i], Color.rgb(204, 170, 102), 20);
				}
				// The bell only shows for online matches (remoteId != 0); the bell tap handler
				// also returns early on remoteId 0.
				if (remoteId != 0) {
					gCanvas.drawImage(Assets.bellImage, 315 + rowStartShift[i], i*60 + 275 + rowStartShift[i], 255);
				}
				gCanvas.drawImage(Assets.crossImage, 380 + rowEndShift[i], i*60 + 280 + rowEndShift[i], 255);
				gCanvas.drawLine(60, i*60 + 320, 420, i*60 + 320, Color.rgb(48, 48, 48));
				gCanvas.drawLine(60, i*60 + 321, 420, i*60 + 321, Color.rgb(101, 101, 101));
			}
			if (context.getStore().localId != -1) {
				gCanvas.drawImageRegion(Assets.buttons, 370 + gameShift, 510 + gameShift, 70, 70, 36, 36, 255);
			}
		} else if (listMode == 3){
			gCanvas.drawText(context.getString(R.string.loadnotif), 70, 330, Color.WHITE, 20);
		} else {
			gCanvas.drawText(context.getString(R.string.loadmatch), 70, 330, Color.WHITE, 20);
		}
	}
	
	/**
	 * Rebuilds matchRows from the store cursor, closes the cursor, and sets listMode to 2 when
	 * rows were found or 1 when none were.
	 */
	private void loadMatches(){
		Cursor cursor = context.getStore().loadGames();
		// Rows are built as localId'remoteId'turn'localName'remoteName and joined with '|'
		String rows = "";
		String rD = "";
		while (cursor.moveToNext()) {
			int localId = cursor.getInt(cursor.getColumnIndexOrThrow("local_id"));
			int remoteId = cursor.getInt(cursor.getColumnIndexOrThrow("remote_id"));
			int turn = cursor.getInt(cursor.getColumnIndexOrThrow("turn"));
			String localPlayer = cursor.getString(cursor.getColumnIndexOrThrow("local_name"));
			String remotePlayer = cursor.getString(cursor.getColumnIndexOrThrow("remote_name"));
			if (context.getStore().localId == -1) {
				// Without a user only local matches are listed
				if (remoteId == 0) {
					rD = localId+"'"+remoteId+"'"+turn+"'"+localPlayer+"'"+remotePlayer+"|";
					rows += rD;	
				}
			} else {
				rD = localId+"'"+remoteId+"'"+turn+"'"+localPlayer+"'"+remotePlayer+"|";
				rows += rD;	
			}				
		}
		cursor.close();
		// The trailing '|' is cut before splitting, so "1'0'0'A'B|" becomes a single row with no
		// empty last entry.
		if (!rows.equals("")) {
			rows = rows.substring(0, rows.length()-1);
			matchRows = rows.split("\\|");
			listMode = 2;
		} else {
			listMode = 1;
		}
	}
	
	/**
	 * The bounds are strict on both sides: with x 10 and dx 70, only event.x from 11 to 78 counts.
	 */
	private boolean isTouchInRect(TouchEvent event, int x, int y, int dx, int dy) {
		return event.x > x && event.x < x + dx -1 && event.y > y && event.y < y + dy -1;
	}
	
	/**
	 * Polled each frame in phase 2; any client state other than Ready, Error or Timeout leaves the
	 * phase unchanged, so the next frame polls again.
	 */
	private void handleLoadResult() {
		ConnectionState result = context.getNetworkClient().state;
		if (result == ConnectionState.Ready) {
			String rowsT = context.getNetworkClient().response;
			// Stored games are cleared before inserting, so the store mirrors the response; a "-1"
			// response leaves it empty.
			context.getStore().deleteAllGames();
			if (rowsT.equals("-1") == false) {
				String rows[] = rowsT.split("\\|");
				for (int i=0;i<rows.length;i++) {
					String rD = rows[i];
					String data[] = rD.split("'");
					int localId = Integer.parseInt(data[0]);
					int remoteId = Integer.parseInt(data[1]);
					int turn = Integer.parseInt(data[2]);
					String localPlayer = data[3];
					String remotePlayer = data[4];
					context.getStore().insertGameSimple(localId, remoteId, turn, localPlayer, remotePlayer);	
				}
			}
			// The client goes back to Idle because the bell and delete requests only start from
			// Idle.
			context.getNetworkClient().state = ConnectionState.Idle;
			loadMatches();
			state = 0;
		} else if (result == ConnectionState.Error) {
			// On error the list is reloaded from the unchanged store, and phase 200 shows
			// noconnection until the next tap.
			context.getNetworkClient().state = ConnectionState.Idle;
			loadMatches();
			state = 200;		
		} else if (result == ConnectionState.Timeout) {
			context.getNetworkClient().state = ConnectionState.Idle;
			// As after an error: the list is shown again, and listMode leaves 0 so retry can fetch.
			loadMatches();
			// Marks the timeout dialog so its retry button fetches the list again.
			selectedLocalId = 2;
			state = 7;		
		}
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public boolean handleBack() {
		return false;
	}
 
	/**
	 * Only a logged-in user has a session to release; resume starts it under the same check.
	 */
	@Override
	public void pause() {
		if (context.getStore().localId != -1) {
			((ElBurro)context).releaseSession();
		}
	}

	/**
	 * Everything is repainted after clear each frame: background, header, create button, sound
	 * toggle, options button, list, and then any dialog overlay for the current phase.
	 */
	@Override
	public void render(float deltaTime) {
		Graphics gCanvas = context.getGraphics();
		gCanvas.clear();
		gCanvas.drawImage(Assets.background, 60, 0, 255);
		gCanvas.drawImage(Assets.matchesBackground, 60, 210, 255);	
		gCanvas.drawText(context.getString(R.string.matches), 70, 244, Color.rgb(16, 154, 82), 28);
		gCanvas.drawImageRegion(Assets.buttonsBackground, 140 + createShift, 580 + createShift, 0, 0, 200, 54, 255);
		gCanvas.drawTextBox(context.getString(R.string.creatematch), 0 + createShift, 480 + createShift, 615 + createShift, 200, Color.WHITE, 24);
		// The sound icon is taken from x 0 of the button sheet when sound is on and from x 70 when
		// it is off.
		if (GameStore.soundEnabled) {
			gCanvas.drawImageRegion(Assets.buttons, 10 + exitShift, 645 + exitShift, 0, 0, 70, 70, 255);
		} else {
			gCanvas.drawImageRegion(Assets.buttons, 10 + exitShift, 645 + exitShift, 70, 0, 70, 70, 255);
		}
		gCanvas.drawImageRegion(Assets.buttons, 400 + optionsShift, 645 + optionsShift, 70, 210, 70, 70, 255);
		
		drawMatches();
		
		if (state != 0) {
			// Dim the screen behind any dialog or message
			gCanvas.fillRect(0, 0, 481, 726, 0, 150);
			((ElBurro)context).renderView.dimAlpha = 150;
			((ElBurro)context).renderView.dimmed = true;
			// Phases 200, 300 and 9 show a message only; 7 and 5 show two buttons; 10 shows one OK
			// button.
			if (state == 200) {
				gCanvas.drawTextBox(context.getString(R.string.noconnection), 0, 481, 351, 471, Color.BLACK, 22);
				gCanvas.drawTextBox(context.getString(R.string.noconnection), 0, 480, 350, 470, Color.rgb(255, 204, 0), 22);					
			} else if (state == 300) {
				gCanvas.drawTextBox(context.getString(R.string.notava), 0, 481, 351, 471, Color.BLACK, 22);
				gCanvas.drawTextBox(context.getString(R.string.notava), 0, 480, 350, 470, Color.rgb(255, 204, 0), 22);
			} else if (state == 7) {
				drawTwoButtonDialog(context.getString(R.string.timeout), context.getString(R.string.retry), context.getString(R.string.close)); 
			} else if (state == 5) {
				drawTwoButtonDialog(context.getString(R.string.wannadel), context.getString(R.string.yes), "No"); 
			} else if (state == 9) {
				gCanvas.drawTextBox(context.getString(R.string.belling), 0, 481, 351, 471, Color.BLACK, 22);
				gCanvas.drawTextBox(context.getString(R.string.belling), 0, 480, 350, 470, Color.rgb(255, 204, 0), 22);
			} else if (state == 10) {
				// The 1024 marker comes from phase 9 when the bell response was "2".
				if (selectedLocalId == 1024) {
					drawOkDialog(context.getString(R.string.yourturn), "OK");
				} else {
					drawOkDialog(context.getString(R.string.notifsent), "OK");
				}
			}
		}
	}

	@Override
	public void resume() {
		if (context.getStore().localId != -1) {
			((ElBurro)context).startSession();
		}
	}

	/**
	 * Touch events are fetched and cleared every frame, even in phases that ignore them, so taps
	 * made during a wait are dropped rather than replayed later.
	 */
	@Override
	public void update(float deltaTime) {
		List touchEvents = context.getInput().getTouchEvents();
	    context.getInput().clearEvents();
	    int len = 0;
	    TouchEvent event = null;
	    if (state == 0) {
	    	boolean logged = ((ElBurro)context).busy;
			len = touchEvents.size();			
			for (int i = 0; i < len; i++) {
				// An event that fails to be read or cast is only logged and skipped.
				try {
					event = (TouchEvent)touchEvents.get(i);
				} catch (Exception ex) {
					ex.printStackTrace();
					event = null;
				}
		        if (event != null) {		
			        // Type 1 (touch-up) acts as a click and type 0 (touch-down) only sets press
			        // offsets. The bell column (300..360) and cross column (360..420) lie inside
			        // the list body rectangle (60..420), so they must be tested before the body.
			        if (event.type == 1) {
			        	if (isTouchInRect(event, 10, 645, 70, 70)) {
			            	GameStore.soundEnabled = !GameStore.soundEnabled;
			        		if (GameStore.soundEnabled) {
			        			Assets.clickSound.play(1.0f);
			        		}
			            }  else if (isTouchInRect(event, 140, 580, 200, 54)) {	
							if (GameStore.soundEnabled) {
								Assets.clickSound.play(1.0f);
							}
							context.setScreen(new OpponentScreen(context));
							return;
			            } else if (isTouchInRect(event, 300, 260, 60, 240)) {
			            	selectedRow = (event.y - 250) / 60;
			            	if (matchRows != null && selectedRow < matchRows.length) {
								if (GameStore.soundEnabled) {
									Assets.clickSound.play(1.0f);
								}
			            		String rowData = matchRows[selectedRow];
			            		String columnData[] = rowData.split("\'");
			            		int localId = Integer.parseInt(columnData[0]);
			            		int remoteId = Integer.parseInt(columnData[1]);
			            		// A local match has no remote player to notify.
			            		if (remoteId == 0) {
			            			return;
			            		}
			            		// The bell goes to whichever player is not the stored user: for
			            		// row 7'9 with user 7 it goes to 9, and with user 9 it goes to 7.
			            		int senderId = localId;
			            		if (context.getStore().localId == localId) {
			            			senderId = remoteId;
			            		}
			    				// A Ready left over from an earlier response is dropped, and the
			    				// request starts only from Idle, so no second request is sent
			    				// while one is in flight.
			    				if (context.getNetworkClient().state == ConnectionState.Ready) {
			    					context.getNetworkClient().state = ConnectionState.Idle;
			    				}
			    				if (context.getNetworkClient().state == ConnectionState.Idle) {
			    					((ElBurro)context).leftIndex = localId;
			    					((ElBurro)context).rightIndex = remoteId;
			    					pendingTarget = String.valueOf(senderId);
			    					((ElBurro)context).ringBell();
			    					// Phase 9 waits for the bell response.
			    					state = 9;
			    				}
			            	}
				        } else if (isTouchInRect(event, 360, 260, 60, 240)) {
				    		selectedRow = (event.y - 250) / 60;
				    		if (matchRows != null && selectedRow < matchRows.length) {
				    			String rowData = matchRows[selectedRow];
				        		String columnData[] = rowData.split("\'");
			            		int localId = Integer.parseInt(columnData[0]);
			            		int remoteId = Integer.parseInt(columnData[1]);
			            		selectedLocalId = localId;
			            		selectedRemoteId = remoteId;
			            		state = 5;
								if (GameStore.soundEnabled) {
									Assets.clickSound.play(1.0f);
								}
				    		}
				        } else if (isTouchInRect(event, 60, 260, 360, 240)) {
				    		selectedRow = (event.y - 250) / 60;
				    		if (matchRows != null && selectedRow < matchRows.length) {
				    			String rowData = matchRows[selectedRow];
				        		String columnData[] = rowData.split("\'");
			            		int localId = Integer.parseInt(columnData[0]);
			            		int remoteId = Integer.parseInt(columnData[1]);
			            		
			            		if (remoteId == 0) {
			            			//Continue
			            			context.setScreen(new CardPileGame(context, localId, remoteId));
			            		} else {
								    ((ElBurro)context).leftIndex = localId;
								    ((ElBurro)context).rightIndex = remoteId;
								    ((ElBurro)context).requestLoadState();
								    state = 3;
			            		}
			    				if (GameStore.soundEnabled) {
			    					Assets.clickSound.play(1.0f);
			    				}
				    		}
				        } else if (isTouchInRect(event, 370, 510, 36, 36)) {
				        	// refreshMatches additionally needs listMode to be nonzero.
				        	if (context.getStore().localId != -1) {
					        	refreshMatches();
					        }
				        } else if (isTouchInRect(event, 400, 645, 70, 70)) {
				        	// Account dialogs: register or log in without a user, log out with one.
				        	if (context.getStore().localId == -1) {
				        		context.showPopup(2);
				        	} else {
				        		context.showPopup(4);
				        	}
				        }
				        // Every touch-up clears the list and row offsets, whether or not it hit a
				        // control; the dialog offsets are cleared in the dialog handlers.
				        createShift = exitShift = gameShift = helpShift = optionsShift = 0;
				        rowBodyShift[0] = rowBodyShift[1] = rowBodyShift[2] = rowBodyShift[3] = 0;
				        rowEndShift[0] = rowEndShift[1] = rowEndShift[2] = rowEndShift[3] = 0;
				        rowStartShift[0] = rowStartShift[1] = rowStartShift[2] = rowStartShift[3] = 0;
			        } else if (event.type == 0) {
			        	if (isTouchInRect(event, 10, 645, 70, 70)) {
			            	exitShift = 5;
			            } else if (isTouchInRect(event, 80, 645, 70, 70)) {
			            	helpShift = 5;
			            } else if (isTouchInRect(event, 400, 645, 70, 70)) {
			            	optionsShift = 5;
			            } else if (isTouchInRect(event, 140, 580, 200, 54)) { 	
			            	createShift = 5;
			            } else if (isTouchInRect(event, 300, 260, 60, 240)) {
				    		selectedRow = (event.y - 250) / 60;
				    		if (matchRows != null && selectedRow < matchRows.length) {
				    			rowStartShift[selectedRow] = 5;
				    		}
				        } else if (isTouchInRect(event, 360, 260, 60, 240)) {
				    		selectedRow = (event.y - 250) / 60;
				    		if (matchRows != null && selectedRow < matchRows.length) {
				    			rowEndShift[selectedRow] = 5;
				    		}
				        } else if (isTouchInRect(event, 60, 260, 360, 240)) {
							selectedRow = (event.y - 250) / 60;
							if (matchRows != null && selectedRow < matchRows.length) {
							    rowBodyShift[selectedRow] = 5;
							}
				        } else if (isTouchInRect(event, 370, 510, 36, 36)) {
				        	gameShift = 5;
				        }
			        }
	        	}
	        }
		} else if (state == 2) {		
			handleLoadResult();
		} else if (state == 3) {
			// The load-state response has four quote-separated fields: 0 cLocalId, 1 cRemoteId, 2
			// and 3 player names. The row's own ids and names come from matchRows[selectedRow].
			// The stored game is replaced by a delete followed by an insert holding both id sets,
			// and then the game opens.
			if (context.getNetworkClient().state == ConnectionState.Ready) {
				String cRowData = context.getNetworkClient().response;
				String rowData = matchRows[selectedRow];
	    		String columnData[] = rowData.split("\'");
	    		String cColumnData[] = cRowData.split("\'");
	    		int local_id = Integer.parseInt(columnData[0]);
	    		int remote_id = Integer.parseInt(columnData[1]);
	    		String local_name = columnData[3];
	    		String remote_name = columnData[4];
	    		if (cRowData.equals("-1") == false) {
					int cLocalId = Integer.parseInt(cColumnData[0]);
					int cRemoteId = Integer.parseInt(cColumnData[1]);
					String cLocalPlayer = cColumnData[2];
					String cRemotePlayer = cColumnData[3];
		            context.getStore().deleteGame(local_id, remote_id);
		            context.getStore().insertGame(local_id, remote_id, cLocalId, cRemoteId, local_name, remote_name, cLocalPlayer, cRemotePlayer);
		            context.setScreen(new CardPileGame(context, local_id, remote_id));
				} else {
		            // A "-1" response deletes the local row, reloads the list and shows the notava
		            // message.
		            state = 300;
		            context.getStore().deleteGame(local_id, remote_id);
		            loadMatches();
				}
				context.getNetworkClient().state = ConnectionState.Idle;
			} else if (context.getNetworkClient().state == ConnectionState.Error || context.getNetworkClient().state == ConnectionState.Timeout) {
				context.getNetworkClient().state = ConnectionState.Idle;
				state = 200;		
			}
		} else if (state == 4) {
			// The list is reloaded straight after resetting the user, since loadMatches filters
			// rows by the stored localId.
			context.getStore().resetLocalUser(context);
			loadMatches();
			state = 0;		
		} else if (state == 5) {
			handleDeleteTouches(touchEvents);
		} else if (state == 6) {
			// Any outcome other than Loading, an error included, counts as finished before the
			// list is fetched again.
			if (context.getNetworkClient().state != ConnectionState.Loading) {
				context.getNetworkClient().state = ConnectionState.Idle;
				refreshMatches();
			}
		} else if (state == 7) {
			handleTimeoutTouches(touchEvents);
		} else if (state == 8) {
			// Match passed in through the launching intent
			if (((ElBurro)context).serviceConnector != null && ((ElBurro)context).serviceConnector.ready) {
				((ElBurro)context).serviceConnector.reset();
				// selectedRow 0 makes phase 3 read the first '#' part, so that part must hold at
				// least five quote-separated columns; the ids are parsed from the start of the
				// whole string.
				matchRows = matchData.split("#");
				selectedRow = 0;
				String rowData = matchData;
				String[] columnData = rowData.split("'");
				int local_id = Integer.parseInt(columnData[0]);
				int remote_id = Integer.parseInt(columnData[1]);
				((ElBurro)context).leftIndex = local_id;
				((ElBurro)context).rightIndex = remote_id;
				((ElBurro)context).requestLoadState();
				state = 3;	
			}
		} else if (state == 9) {
			ConnectionState result = context.getNetworkClient().state;
			if (result == ConnectionState.Ready) {
				context.getNetworkClient().state = ConnectionState.Idle;
				String rB = context.getNetworkClient().response;
				// A response of "2" sets the 1024 marker, so the OK dialog shows yourturn and its
				// button refreshes the list; any other response shows notifsent.
				if (rB.equals("2")) {
					selectedLocalId = 1024;
				}
				state = 10;
			} else if (result == ConnectionState.Error || result == ConnectionState.Timeout) {
				context.getNetworkClient().state = ConnectionState.Idle;
				state = 200;
			}
		} else if (state == 10) {
			handleOkTouches(touchEvents);
		} else if (state >= 200) {
			len = touchEvents.size();			
			for (int i = 0; i < len; i++) {
		        if (((TouchEvent)touchEvents.get(i)).type == 1) {
		        	state = 0;
		        	return;
		        }
			}
		} else if (state == 100) {
			// handleAuthResult gets 0 on Ready and 1 on error or timeout, and the client is reset
			// to Idle first in both cases.
			if (context.getNetworkClient().state == ConnectionState.Ready) {
				context.getNetworkClient().state = ConnectionState.Idle;
				((ElBurro)context).handleAuthResult(0);
			} else if (context.getNetworkClient().state == ConnectionState.Error || context.getNetworkClient().state == ConnectionState.Timeout) {
				context.getNetworkClient().state = ConnectionState.Idle;
				((ElBurro)context).handleAuthResult(1);
			}
		}
	}
	
	public void refreshMatches() {
		// requestUpdate is skipped while listMode is 0.
		if (listMode != 0) {
			((ElBurro)context).requestUpdate();
		}
	}
	
	/**
	 * OK button at x 140..340, y 390..444. When the marker is 1024 it fetches the list again,
	 * otherwise it closes the dialog.
	 */
	void handleOkTouches(List touches) {
		int len = touches.size();
		for (int i = 0; i < len; i++) {
			TouchEvent event = (TouchEvent)touches.get(i);
			if (event.type == 1) {
				if (event.x > 140 && event.x < 340 && event.y > 390 && event.y < 444) {
					if (GameStore.soundEnabled) {
						Assets.clickSound.play(1.0f);
					}
					if (selectedLocalId == 1024) {
						refreshMatches();
					} else {
						state = 0;
					}
				}
				// Any touch-up releases the button, whether or not it was on it.
				leftButtonShift = 0;
			} else if (event.type == 0) {
				if (event.x > 140 && event.x < 340 && event.y > 390 && event.y < 444) {
					leftButtonShift = 5;
				}
			}
		}
	}
	
	/**
	 * Yes covers x 30..230 and No covers x 250..450, both at y 390..444, matching where
	 * drawTwoButtonDialog draws them. The local row is deleted before any server request. For an
	 * online match the request is only sent from Idle; otherwise the phase stays 5 and the dialog
	 * remains open.
	 */
	void handleDeleteTouches(List touches) {
		int len = touches.size();
		for (int i = 0; i < len; i++) {
			TouchEvent event = (TouchEvent)touches.get(i);
			if (event.type == 1) {
				if (event.x > 30 && event.x < 230 && event.y > 390 && event.y < 444) {
					if (GameStore.soundEnabled) {
						Assets.clickSound.play(1.0f);
					}
				    context.getStore().deleteGame(selectedLocalId, selectedRemoteId);
				    if (selectedRemoteId != 0) {
						if (context.getNetworkClient().state == ConnectionState.Ready) {
							context.getNetworkClient().state = ConnectionState.Idle;
						}
						if (context.getNetworkClient().state == ConnectionState.Idle) {
							((ElBurro)context).leftIndex = selectedLocalId;
							((ElBurro)context).rightIndex = selectedRemoteId;
							((ElBurro)context).requestDeleteGame();
							// Phase 6 waits for the request to finish and then fetches the
							// list again.
							state = 6;
						}
					} else {
						// A local-only match needs no request, so the list is rebuilt from the
						// store at once.
						loadMatches();
						state = 0;
					}
				} else if (event.x > 250 && event.x < 450 && event.y > 390 && event.y < 444) {
					if (GameStore.soundEnabled) {
						Assets.clickSound.play(1.0f);
					}
					state = 0;
				}
				leftButtonShift = 0;
				rightButtonShift = 0;
			} else if (event.type == 0) {
				if (event.x > 30 && event.x < 230 && event.y > 390 && event.y < 444) {
					leftButtonShift = 5;
				} else if (event.x > 250 && event.x < 450 && event.y > 390 && event.y < 444) {
					rightButtonShift = 5;
				}
			}
		}
	}
	
	/**
	 * Retry only acts when the marker is 2, which handleLoadResult sets on a timeout; otherwise
	 * Retry only plays the click. Close returns to phase 0.
	 */
	void handleTimeoutTouches(List touches) {
		int len = touches.size();
		for (int i = 0; i < len; i++) {
			TouchEvent event = (TouchEvent)touches.get(i);
			if (event.type == 1) {
				if (event.x > 30 && event.x < 230 && event.y > 390 && event.y < 444) {
					if (GameStore.soundEnabled) {
						Assets.clickSound.play(1.0f);
					}
					if (selectedLocalId == 2) {
						refreshMatches();
					}
				} else if (event.x > 250 && event.x < 450 && event.y > 390 && event.y < 444) {
					if (GameStore.soundEnabled) {
						Assets.clickSound.play(1.0f);
					}
					state = 0;
				}
				leftButtonShift = 0;
				rightButtonShift = 0;
			} else if (event.type == 0) {
				if (event.x > 30 && event.x < 230 && event.y > 390 && event.y < 444) {
					leftButtonShift = 5;
				} else if (event.x > 250 && event.x < 450 && event.y > 390 && event.y < 444) {
					rightButtonShift = 5;
				}
			}
		}
	}
	
	/**
	 * The message is drawn twice, one pixel apart, to form a shadow. The button is drawn at
	 * 140,390, the rectangle handleOkTouches tests, and leftButtonShift pushes both the button and
	 * its label.
	 */
	void drawOkDialog(String message, String buttonLabel) {
		Graphics gCanvas = context.getGraphics();
		gCanvas.drawTextBox(message, 1, 481, 331, 470, Color.BLACK, 20);
		gCanvas.drawTextBox(message, 0, 480, 330, 470, Color.rgb(255, 204, 0), 20);	
		gCanvas.drawImage(Assets.buttonsBackground, 140 + leftButtonShift, 390 + leftButtonShift, 255);
		gCanvas.drawTextBox(buttonLabel, 140 + leftButtonShift, 340 + leftButtonShift, 425 + leftButtonShift, 200, Color.WHITE, 24);	
	}
	
	/**
	 * The left button shares leftButtonShift with the OK dialog, and the two buttons sit at the x
	 * 30 and x 250 rectangles the delete and timeout handlers test.
	 */
	void drawTwoButtonDialog(String message, String leftButton, String rightButton) {
		Graphics gCanvas = context.getGraphics();
		gCanvas.drawTextBox(message, 1, 481, 331, 470, Color.BLACK, 22);
		gCanvas.drawTextBox(message, 0, 480, 330, 470, Color.rgb(255, 204, 0), 22);	
		gCanvas.drawImage(Assets.buttonsBackground, 30 + leftButtonShift, 390 + leftButtonShift, 255);
		gCanvas.drawTextBox(leftButton, 30 + leftButtonShift, 230 + leftButtonShift, 425 + leftButtonShift, 200, Color.WHITE, 24);	
		gCanvas.drawImage(Assets.buttonsBackground, 250 + rightButtonShift, 390 + rightButtonShift, 255);
		gCanvas.drawTextBox(rightButton, 250 + rightButtonShift, 450 + rightButtonShift, 425 + rightButtonShift, 200, Color.WHITE, 24);	
	}
}
