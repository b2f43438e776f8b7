/*
 * Animates dealing twenty face-down cards from a centre pile to two player piles, then waits for a
 * tap to start the game. update advances the animation in fixed 0.05-second steps, and on its
 * first step it calls shuffleAndDeal. That method splits a 52-card deck into two shuffled halves
 * and either stores the game at once (mode 0) or keeps the halves in layoutA/layoutB and sends
 * them through ElBurro. After dealing, a tap opens CardPileGame; in other modes this first needs a
 * Ready reply from the network client, which is polled each frame while state is 1. State 2 shows
 * an error until back is pressed, and render draws the piles from the counters that update
 * changes.
 */
package com.pellania.elburro;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.List;
import java.util.Random;

import app.game.GameActivity;
import app.game.NetworkClient;
import game.Assets;
import game.GameStore;
import game.OpponentScreen;

import framework.GameContext;
import framework.GameState;
import framework.Graphics;
import framework.Input.TouchEvent;

public class GameCreationScreen extends GameState
{
	/**
	 * Seconds per animation step. Each card takes two steps (in flight, then landed), so the 20
	 * cards take 40 steps, about two seconds.
	 */
	static float stepInterval = .05f;
	float elapsed = 0;
	final int startCount = 20;
	/**
	 * Cards still in the centre pile. update stops stepping at 0 and only then reads touches.
	 */
	int remaining = 20;
	/**
	 * leftCount is the pile drawn near the top name and rightCount the pile near the bottom name;
	 * between them they always account for 20 minus remaining.
	 */
	int leftCount = 0;
	int rightCount = 0;
	/**
	 * Screen y of the card in flight; -1000 keeps it off-screen between cards.
	 */
	int pendingY = -1000;
	/**
	 * Shift in pixels, 0 or 5, applied to the right pile while a press is inside the tap area.
	 */
	int hoverOffset = 0;
	/**
	 * Phase of the current card: true means the next step shows it in flight, false means the next
	 * step lands it.
	 */
	boolean showFirst = true;
	int gameId;
	int mode;
	String bottomName;
	String topName;
	/**
	 * Comma-separated card indices of the two halves, filled only when mode is not 0 so they can
	 * be stored once the server answers "0".
	 */
	String layoutA = "";
	String layoutB = "";
	
	public GameCreationScreen (GameContext myCtx, int gameId, String bottomName, int mode, String topName)
	{
		super (myCtx);
		
		this.bottomName = bottomName;
		this.topName = topName;
		this.gameId = gameId;
		this.mode = mode;
		
		((GameActivity)myCtx).hidePrivacyLinkOnUi();
	}
	
	private void shuffleAndDeal ()
	{
		// wasSelected marks the indices that go to the first half; j counts how many have been
		// chosen so far.
		boolean [] 	wasSelected = new boolean[52];
		Random 		rand = new Random();
		int      	j = 0;
		
		for (int i = 0; i < 52; i++)
		{
			// Selection sampling: index i is taken with chance (26 - j) / (52 - i), still needed
			// over still available. For i = 0, nextInt(52) < 26 is an even chance, and once the
			// needed count equals the remaining count every later index is taken.
			if (rand.nextInt (52 - i) < 26 - j)
			{
				wasSelected[i] = true;
				j++;
				if (j == 26)
					break;
			}
		}
		
		// Tops up to 26 with the lowest unselected indices if the first pass ended short, so each
		// half holds 26 cards.
		if (j < 26)
		{
			for (int i = 0; i < 52; i++)
			{
				if (wasSelected[i] == false)
				{
					wasSelected[i] = true;
					j++;
					if (j == 26)
						break;
				}
			}
		}
		
		String card1 = "";
		String card2 = "";
		
		for (int i = 0; i < 52; i++)
		{
			if (wasSelected[i])
			{
				card1 += i + ",";
			}
			else
				card2 += i + ",";
		}
		
		// Strips the trailing comma left by the loop; neither string is empty because each half
		// holds 26 indices.
		card1 = card1.substring (0, card1.length() - 1);
		card2 = card2.substring (0, card2.length() - 1);
		
		String c1[] = card1.split (",");
		String c2[] = card2.split (",");
		
		// Swaps each position with a random one in both halves at once, which reorders the cards
		// within each hand without changing which cards it holds.
		for (int i = 0; i < 26; i++)
		{
			String temp = c1[i];
			int randomPosition = rand.nextInt (26);
			c1[i] = c1[randomPosition];
			c1[randomPosition] = temp;
			
			temp = c2[i];
			randomPosition = rand.nextInt (26);
			c2[i] = c2[randomPosition];
			c2[randomPosition] = temp;
		}
		
		card1 = TextUtils.join (",", c1);
		card2 = TextUtils.join (",", c2);
		
		// Mode 0 replaces any stored game with this id. Other modes leave storage to update, which
		// runs once the server replies.
		if (mode == 0)
		{
			context.getStore().deleteGame (gameId, mode);
			context.getStore().insertGame (gameId, mode, gameId, -1, bottomName, topName, card1, card2);
		}
		else
		{
			layoutA = card1;
			layoutB = card2;
			
			((ElBurro)context).sendGameState();
		}
	}
	
	@Override
	public void pause() 
	{
	}

	@Override
	public boolean handleBack() 
	{
		// Drops the pending request by setting the client back to Idle before returning to
		// OpponentScreen.
		context.getNetworkClient().state = NetworkClient.ConnectionState.Idle;
  		context.setScreen (new OpponentScreen (context) );
		return true;
	}

	@Override
	public void resume() 
	{
	}

	@Override
	public void dispose() 
	{
	}
	
	/**
	 * True only strictly inside the box. With xC 200 and width 86, x must be from 201 to 284; the
	 * edges themselves do not count.
	 */
	private boolean isTouchInside (TouchEvent event, int xC, int yC, int with, int height)
	{
		if (event.x > xC && event.x < xC + with - 1)
			if (event.y > yC && event.y < yC + height - 1)
				return true;
		return false;
	}
	
	@Override
	public void render (float deltaTime)
	{
		Graphics g = context.getGraphics();
		
		g.clear();
		
		g.drawImage(Assets.rightPlayer, 195, 25, 255);
		g.drawText (topName, 320, 45, Color.WHITE, 20);
		
		g.drawImage(Assets.leftPlayer, 195, 610, 255);
		g.drawText (bottomName, 320, 690, Color.WHITE, 20);
		
		// Each pile is drawn as a stack offset one pixel per card: the left pile grows up-left,
		// the centre pile down-right and the right pile down-left.
		int j = 0;
		int k = 0;
		for (int i = 0; i < leftCount; i++)
		{
			g.drawImage(Assets.backCard, 220 - j, 135 - k, 255);
			j++;
			k++;
		}
		
		j = 0;
		k = 0;
		for (int i = 0; i < remaining; i++)
		{
			g.drawImage(Assets.backCard, 210 + j, 324 + k, 255);
			j++;
			k++;
		}
		
		j = 0;
		k = 0;
		for (int i = 0; i < rightCount; i++)
		{
			g.drawImage(Assets.backCard, 215 + hoverOffset - j, 495 + hoverOffset + k, 255);
			j++;
			k++;
		}
		
		// k still holds rightCount from the loop above, so the flying card is raised by that many
		// pixels.
		g.drawImage(Assets.backCard, 210, pendingY - k, 255);  // flying card
		
		// State 1 dims the screen and shows a waiting message. State 2 draws the error text twice,
		// a black copy one pixel off as a shadow under the yellow one.
		if (state == 1)
		{
			g.fillRect(0, 0, 481, 726, Color.BLACK, 150);
			((ElBurro)context).renderView.dimAlpha = 150;
			((ElBurro)context).renderView.dimmed = true;
			g.drawTextBox(context.getString(R.string.creating), 0, 480, 350, 470, Color.WHITE, 24);
		}
		else if (state == 2)
		{
			g.fillRect(0, 0, 481, 726, Color.BLACK, 150);
			((ElBurro)context).renderView.dimAlpha = 150;
			((ElBurro)context).renderView.dimmed = true;
			g.drawTextBox(context.getString(R.string.errcreat), 1, 481, 351, 470, Color.BLACK, 22);
			g.drawTextBox(context.getString(R.string.errcreat), 0, 480, 350, 470, 0xffffcc00, 22);
		}
	}
	
	@Override
	public void update(float deltaTime) 
	{
		// Leftover time carries over, so a long frame can run several steps in one call.
		elapsed += deltaTime;
		while (elapsed > stepInterval && remaining > 0)
		{
			elapsed -= stepInterval;
			
			// Deals to the right pile only while the left is ahead, so with equal counts the left
			// goes first: 0/0 goes left, then 1/0 goes right.
			if (leftCount > rightCount)
			{
				if (showFirst)
				{
					showFirst = false;
					pendingY = 435;
				}
				else
				{
					pendingY = -1000;
					rightCount++;
					remaining--;
					showFirst = true;
				}
			}
			else
			{
				if (showFirst)
				{
					showFirst = false;
					pendingY = 210;
				}
				else
				{
					pendingY = -1000;
					leftCount++;
					remaining--;
					showFirst = true;
				}
			}
			
			// True only on the very first step, after the flying card appears but before any card
			// lands, so the deck is split exactly once.
			if (remaining == 20)
				shuffleAndDeal();
		}
		if (remaining == 0)
		{
		    List<TouchEvent> events = context.getInput().getTouchEvents();
		    context.getInput().clearEvents();
		    
		    int len = events.size();
		    if (state == 0)
		    {
			    for (int i = 0; i < len; i++)
			    {
			        TouchEvent event = events.get (i);
			        // Type 1 is handled as a release and type 0 as a press. A release inside the
			        // area acts, a release elsewhere clears the hover shift, and a press inside
			        // sets it.
			        if (event.type == 1)
			        {
			        	if (isTouchInside (event, 200, 480, 86, 111))
			        	{
				            if (GameStore.soundEnabled)
				            	Assets.clickSound.play (1.0f);
				            
				            if (mode == 0)
				            {
				            	((ElBurro)context).started = true;
				            	context.setScreen (new CardPileGame (context, gameId, mode) );
				            }
				            else
				            {
				            	// The reply must already be Ready. Otherwise state 1 makes later
				            	// frames poll for it in the branch below.
				            	if (context.getNetworkClient().state == NetworkClient.ConnectionState.Ready)
				            	{
						    		context.getNetworkClient().state = NetworkClient.ConnectionState.Idle;
						    		String order = context.getNetworkClient().response;
						    		
						    		// "0" means this device's deal is used, with order 1. "-1" or
						    		// an empty reply means failure. Anything else is the
						    		// opponent's deal as order'layoutA'layoutB; for example
						    		// "2'3,17,...'5,40,..." gives order 2 and the two halves.
						    		if (order.equals ("0"))
						    		{
									    ((ElBurro)context).started = false;
							    		context.getStore().insertGame (gameId, mode, 1, -1, bottomName, topName, layoutA, layoutB);
							    		context.setScreen (new CardPileGame (context, gameId, mode) );
						    		}
						    		else if (order.equals ("-1") || order.length() <= 0)
						    		{
						    			state = 2;
						    		}
						    		else
						    		{
						    			// Stored from the opponent's side, so bottomName and
						    			// topName are passed in the reverse order from the insert
						    			// above.
						    			String opInf[] = order.split("'");
						    			int opOrder = Integer.parseInt (opInf[0]);
						    			String opLayoutA = opInf[1];
						    			String opLayoutB = opInf[2];
						    			
									    ((ElBurro)context).started = false;
							    		context.getStore().deleteGame (mode, gameId);
							    		context.getStore().insertGame (	mode, gameId, opOrder, -1, topName, 
							    					bottomName, opLayoutA, opLayoutB);
						    		
						    			context.setScreen (new CardPileGame (context, mode, gameId) );
						    		}
				            	}
				            	else
				            		state = 1;
				            }
				            // Returns after the first release inside the area, so later events
				            // from this frame are ignored.
				            return;
			        	}
			        	else
			        		hoverOffset = 0;
			        }
			        else if (event.type == 0 && isTouchInside (event, 200, 480, 86, 111))
		        		hoverOffset = 5;
			    }
			}
		    else if (state == 1)
		    {
	            // Same reply handling as the tap path, repeated while waiting. Error or Timeout
	            // here also resets the client to Idle and switches to state 2.
	            if (context.getNetworkClient().state == NetworkClient.ConnectionState.Ready)
	            {
		    		context.getNetworkClient().state = NetworkClient.ConnectionState.Idle;
		    		String order = context.getNetworkClient().response;
		    		
		    		if (order.equals ("0"))
		    		{
					    ((ElBurro)context).started = false;
			    		context.getStore().insertGame (gameId, mode, 1, -1, bottomName, topName, layoutA, layoutB);
			    		context.setScreen (new CardPileGame (context, gameId, mode) );
		    		}
		    		else if (order.equals ("-1") || order.length() <= 0)
		    		{
		    			state = 2;
		    		}
		    		else
		    		{
		    			String opInf[] = order.split("'");
		    			int opOrder = Integer.parseInt (opInf[0]);
		    			String opLayoutA = opInf[1];
		    			String opLayoutB = opInf[2];
		    			
					    ((ElBurro)context).started = false;
			    		context.getStore().deleteGame (mode, gameId);
			    		context.getStore().insertGame (	mode, gameId, opOrder, -1, topName, 
			    					bottomName, opLayoutA, opLayoutB);
		    		
		    			context.setScreen (new CardPileGame (context, mode, gameId) );
		    		}
	            }
	            else if (context.getNetworkClient().state == NetworkClient.ConnectionState.Error || context.getNetworkClient().state == NetworkClient.ConnectionState.Timeout)
	            {
	        		context.getNetworkClient().state = NetworkClient.ConnectionState.Idle;
	        		state = 2;
	            }

		    }
		}
	}
}
