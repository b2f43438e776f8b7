/*
 * Binds to GcmIntentService, registers a reply Messenger once connected, and applies each
 * forwarded what 3 message to the current game according to arg1. bind starts the connection,
 * onServiceConnected sends the what 1 registration, and unbind sends what 2 before unbinding. The
 * game context is static so the static CommandHandler can reach it, which means constructing
 * another connector replaces it for every handler.
 */
package com.pellania.elburro;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import framework.GameContext;
import framework.GameState;

/**
 * GcmServiceConnector binds to GcmIntentService and applies the messages it forwards
 * to the running game.
 */
public class GcmServiceConnector
{
  Messenger serviceMessenger = null;
  boolean bound = false;
  /**
   * Set when the service connects and cleared only by reset.
   */
  boolean ready = false;
  
  static GameContext game;
  
  public GcmServiceConnector (GameContext ctx)
  {
	  game = ctx;
  }
  
  /**
   * Accepts only String values; null and other types return false before any parsing.
   */
  private static boolean isInteger (Object value)
  {
	  if (!(value instanceof String))
		  return false;
	  try
	  {
		  Integer.parseInt ((String)value);
		  return true;
	  }
	  catch (NumberFormatException e)
	  {
		  return false;
	  }
  }
  // This is how you interact with the service: it will quietly send you "messages" whenever
  // it has an important event, if you implement a Handler.
  final Messenger replyMessenger = new Messenger (new CommandHandler());
  
  // Applies the messages forwarded by the service to the current game state.
  static class CommandHandler extends Handler {
    @Override
    public void handleMessage(Message msg) 
    {
      switch (msg.what) 
      {
	        case 3:
	        	// Apart from arg1 1, each case acts only when the current screen is a
	        	// CardPileGame, and arg1 3 also needs the Removing state. Updates that arrive on
	        	// other screens, or with other arg1 values, are dropped.
	        	GameState gs = game.getCurrentScreen();
	        	if (msg.arg1 == 1)
	        		((ElBurro)game).busy = true;
	        	else if (msg.arg1 == 2)
	        	{
	        		if (gs instanceof CardPileGame)
	        			game.getMessages().turnUpdate = (String)msg.obj;
	        	}
	        	else if (msg.arg1 == 3)
	        	{
	        		if (gs instanceof CardPileGame && ((CardPileGame)gs).state == CardPileGame.State.Removing)
	        			game.getMessages().handUpdate = (String)msg.obj;
	        	}
	        	else if (msg.arg1 == 4)
	        	{
	        		if (gs instanceof CardPileGame)
	        			game.getMessages().choiceUpdate = (String)msg.obj;
	        	}
	        	else if (msg.arg1 == 5)
	        	{
	        		if (gs instanceof CardPileGame)
	        			((CardPileGame)gs).state = CardPileGame.State.Deleted;
	        	}
	        	else if (msg.arg1 == 6)
	        	{
	        		if (gs instanceof CardPileGame && isInteger (msg.obj))
	        		{
	        			// For arg1 6, 7 and 8 the payload must be an integer equal to the remote
	        			// player's id; messages carrying a different id are ignored.
	        			int gId = Integer.parseInt ((String)msg.obj);
	        			if (((CardPileGame)gs).board.remotePlayer.playerId == gId)
	        				((CardPileGame)gs).board.swapPending = true;
	        		}
	        	}
	        	else if (msg.arg1 == 7)
	        	{
	        		if (gs instanceof CardPileGame && isInteger (msg.obj))
	        		{
	        			int gId = Integer.parseInt ((String)msg.obj);
	        			if (((CardPileGame)gs).board.remotePlayer.playerId == gId)
	        				((ElBurro)game).started = true;
	        		}
	        	}
	        	else if (msg.arg1 == 8)
	        	{
	        		if (gs instanceof CardPileGame && isInteger (msg.obj))
	        		{
	        			int gId = Integer.parseInt ((String)msg.obj);
	        			if (((CardPileGame)gs).board.remotePlayer.playerId == gId)
	        				((ElBurro)game).started = false;
	        		}
	        	}
	        	break;
	        default:
	        	super.handleMessage (msg);
      }
    }
  }
  // This is what binds the ServiceConnection to the Messenger defined in the Service.
  private ServiceConnection connection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected (ComponentName className, IBinder service)
    {
      // ready becomes true before registration is sent; if the send fails the exception is
      // swallowed, leaving ready true with no client registered.
      serviceMessenger = new Messenger (service);
      ready = true;
      try
      {
        // what 1 adds replyMessenger to the service's client list, which is how forwarded pushes
        // reach CommandHandler.
        android.os.Message msg = android.os.Message.obtain(null, 1);
        msg.replyTo = replyMessenger;
        serviceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
      }
    }

    @Override
    public void onServiceDisconnected (ComponentName arg0)
    {
      // Only the messenger is cleared; bound and ready keep their values.
      serviceMessenger = null;
    }
  };

  // These are the convenience methods you call on the User Interface side to manipulate the Service.
  void bind (Context ctx)
  {
    Intent intent = new Intent (ctx, GcmIntentService.class);
    ctx.bindService (intent, connection, Context.BIND_AUTO_CREATE);
    // bound records that bind was called, and unbind checks it before doing anything.
    bound = true;
  }

  void unbind (Context ctx)
  {
    if (bound)
    {
      // Sends what 2 first so the service drops this messenger from its list, then unbinds; a
      // failed send still goes on to unbind.
      if (serviceMessenger != null)
      {
        try
        {
          android.os.Message msg = android.os.Message.obtain (null, 2);
          msg.replyTo = replyMessenger;
          serviceMessenger.send(msg);
        }
        catch (RemoteException e)
        {
          // nothing to be done
        }
      }
      ctx.unbindService (connection);
      bound = false;
    }
  }
  
  void reset ()
  {
    ready = false;
  }

  void cancelNotification ()
  {
	  NotificationManager notificationManager = (NotificationManager) ((ElBurro)game).getSystemService (Context.NOTIFICATION_SERVICE);
	  // Id 1 is the id GcmIntentService posts its notifications with, so this clears the latest
	  // one.
	  notificationManager.cancel (1);
  }
}
