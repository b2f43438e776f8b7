/*
 * Receives GCM push intents on the IntentService worker thread and, depending on the integer
 * "type" extra, shows a notification, forwards the payload to a bound client, or does both.
 * Clients register and unregister through the Messenger returned by onBind, and their reply
 * Messengers are kept in the static clients list. Only the first entry of that list receives
 * forwarded messages, always as what 3, with arg1 set to the push type and obj set to a string. A
 * RemoteException on send removes that first client. Each intent ends by releasing the wake lock
 * held for it by WakefulBroadcastReceiver.
 */
package com.pellania.elburro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

public class GcmIntentService extends IntentService
{
	private NotificationManager notificationManager;
	/**
	 * Static, so registrations live in one class-wide list rather than per service instance. It
	 * holds raw Messenger objects, which are cast when sending.
	 */
	static ArrayList clients = new ArrayList();
	
	/**
	 * Binder handed to clients in onBind; its handler receives the register and unregister
	 * messages.
	 */
	final Messenger messenger = new Messenger(new ClientRegistrationHandler());
	
	public GcmIntentService ()
	{
	    super ("GcmIntentService");
	}
	
	
	// Posts a notification that opens ElBurro, optionally for a given match
	private void showNotification (String message, String matchId)
	{
	    notificationManager = (NotificationManager) this.getSystemService (Context.NOTIFICATION_SERVICE);
	
	    // With request code 0 and FLAG_UPDATE_CURRENT the same pending intent is reused and its
	    // extras are replaced, so the match extra always reflects the latest notification.
	    Intent intent = new Intent(this, ElBurro. class);
	    if (matchId != null)
	    	intent.putExtra ("match", matchId);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    
	    NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(this)
	        .setSmallIcon (R.mipmap.ic_stat_gcm)
	        .setContentTitle (getResources().getString(R.string.app_name))
	        .setStyle(new NotificationCompat.BigTextStyle().bigText (message))
	        .setContentText (message);
	    
	    mBuilder.setDefaults(Notification.DEFAULT_ALL);
	    
	    mBuilder.setContentIntent(contentIntent);
	    // Fixed id 1 makes each new notification replace the previous one;
	    // GcmServiceConnector.cancelNotification clears it by the same id.
	    notificationManager.notify (1, mBuilder.build());
	}
	
	  // This handler processes messages sent by clients and registers the messenger in the
	  // clients list.
	  static class ClientRegistrationHandler extends Handler
	  {
	    @Override
	    public void handleMessage (final Message msg) 
	    {
	      // what 1 adds the sender's replyTo and what 2 removes its first occurrence. Registering
	      // the same Messenger twice adds a duplicate, removing one that is not listed does
	      // nothing, and what 3 is accepted and ignored.
	      switch (msg.what)
	      {
		        case 1:
		        	clients.add (msg.replyTo);
		        	break;
		        case 2:
		        	clients.remove (msg.replyTo);
		        	break;
		        case 3:
		        	break;
		        default:
		        	super.handleMessage (msg);
	      }
	    }
	  }
	  /**
	   * Clients get only this messenger's binder, so all interaction with the service goes through
	   * Message objects.
	   */
	  @Override
	  public IBinder onBind (Intent intent)
	  {
	    return messenger.getBinder();
	  }
	  
	/**
	 * Counts fields after a regex split. String.split drops trailing empty fields, so "dev#"
	 * yields one field and fails a count of 2, while "dev#42" passes; a null message fails.
	 */
	private static boolean hasFields (String msg, String separator, int count)
	{
		return msg != null && msg.split (separator).length >= count;
	}
	
	/**
	 * Integer.parseInt also throws NumberFormatException for null, so a missing value counts as
	 * not an integer.
	 */
	private static boolean isInteger (String value)
	{
		try
		{
			Integer.parseInt (value);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		  Bundle extras = intent.getExtras();
		  
		  GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	      String messageType = gcm.getMessageType(intent);
	      
	      // With missing or empty extras nothing is handled, but the wake lock is still released
	      // at the end.
	      if (extras != null && !extras.isEmpty())  // has effect of unparcelling Bundle
	      {
	          if ("send_error".equals (messageType)) 
	          {
	        	   showNotification ("Send error: " + extras.toString(), null);
	          }
	          else if ("deleted_messages".equals (messageType)) 
	          {
	        	   showNotification ("Deleted messages on server: " + extras.toString(), null);
	          }
	          else if ("gcm".equals (messageType) && isInteger (extras.getString ("type")))
	          {
	        	   int type = Integer.parseInt (extras.getString ("type"));
	        	   
	        	   String msg = extras.getString("msg");
	        	   
	        	   // Type 1 carries "device#gameId". The notification is always shown with the
	        	   // game id as its match extra, and the device name is also forwarded if a client
	        	   // is registered.
	        	   if (type == 1 && hasFields (msg, "#", 2))
	        	   {
	           		   String opInf[] = msg.split("#");
	           	   	   String opdeviceName = opInf[0];
	           	   	   String gameId = opInf[1];

	        		   showNotification (opdeviceName + " " + getResources().getString (R.string.wannaplay), gameId);
	        		   
	        		   // Pass the information on to ElBurro if it is bound
	         		   if (clients.size() != 0)
	         		   {
	         			   try
	         		        {
	         		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, opdeviceName));
	         		        }
	         		        catch (RemoteException e)
	         		        {
	         		          // The client is dead. Remove it from the list;
	         		          clients.remove (0);
	         		        }
	         		   }
	        	   }
	        	   else if (type == 2 && hasFields (msg, "#", 2))
	        	   {
	           		   // Type 2 notifies only when no client is registered. Otherwise only the
	           		   // device name goes to the client, and the game id is not used.
	           		   String opInf[] = msg.split("#");
	           	   	   String opdeviceName = opInf[0];
	           	   	   String gameId = opInf[1];
	        		   
	         		   if (clients.size() == 0)
	         		   {
	         			   showNotification (getResources().getString (R.string.yourturn), gameId);
	         		   }
	         		   else
	         		   {
	         			   try
	         		        {
	         		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, opdeviceName));
	         		        }
	         		        catch (RemoteException e)
	         		        {
	         		          // The client is dead. Remove it from the list;
	         		          clients.remove (0);
	         		        }
	         		   }
	        	   }
	        	   else if (type == 3)
	        	   {
	        		   // Types 3, 5, 6, 7 and 8 forward the raw message to the first client and
	        		   // are dropped when none is registered.
	        		   if (clients.size() != 0)
	        		   {
	        			   try
	        		        {
	        		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, msg));
	        		        }
	        		        catch (RemoteException e)
	        		        {
	        		          // As in the other branches, only index 0 is removed, since it is the
	        		          // only client that was sent to.
	        		          clients.remove (0);
	        		        }
	        		   }
	        	   }
	        	   else if (type == 4 && hasFields (msg, "'", 2) && isInteger (msg.split ("'")[0]))
	        	   {
	          		   // Type 4 is "order'rest". An order of 100 or more flags a win and is
	          		   // reduced by 100, so "103'x" is forwarded as "3'x" with win set. Only
	          		   // opInf[1] is forwarded, so any further apostrophe-separated fields are
	          		   // dropped.
	          		   String opInf[] = msg.split("'");
	          		   int opOrder = Integer.parseInt (opInf[0]);
	          		   boolean win = (opOrder >= 100);
	          		   if (win)
	          			   opOrder -= 100;
	          		   
	        		   // Without a client, only a win produces a notification; a non-winning
	        		   // update is not kept.
	        		   if (clients.size() != 0)
	        		   {
	        			   try
	        		        {
	        		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, opOrder + "'" + opInf[1]));
	        		        }
	        		        catch (RemoteException e)
	        		        {
	        		          clients.remove (0);
	        		        }
	        		   }
	        		   else if (win)
	        		      showNotification (getResources().getString (R.string.havewon), null);
	        	   }
	        	   else if (type == 5)
	        	   {
	        		   if (clients.size() != 0)
	        		   {
	        			   try
	        		        {
	        		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, msg));
	        		        }
	        		        catch (RemoteException e)
	        		        {
	        		          clients.remove (0);
	        		        }
	        		   }
	        	   }
	        	   else if (type == 6)
	        	   {
	        		   if (clients.size() != 0)
	        		   {
	        			   try
	        		        {
	        		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, msg));
	        		        }
	        		        catch (RemoteException e)
	        		        {
	        		          clients.remove (0);
	        		        }
	        		   }
	        	   }
	        	   else if (type == 7)
	        	   {
	        		   if (clients.size() != 0)
	        		   {
	        			   try
	        		        {
	        		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, msg));
	        		        }
	        		        catch (RemoteException e)
	        		        {
	        		          clients.remove (0);
	        		        }
	        		   }
	        	   }
	        	   else if (type == 8)
	        	   {
	        		   if (clients.size() != 0)
	        		   {
	        			   try
	        		        {
	        		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, msg));
	        		        }
	        		        catch (RemoteException e)
	        		        {
	        		          clients.remove (0);
	        		        }
	        		   }
	        	   }
	        	   else if (type == 9 && hasFields (msg, "#", 2)) // Come on!
	        	   {
	           		   // Types 9 and 10 put the game id first and the device name second, the
	           		   // reverse of types 1 and 2.
	           		   String opInf[] = msg.split("#");
	           		   String gameId = opInf[0];
	            	   	   String opdeviceName = opInf[1];
	            	   	   
		        	   if (clients.size() == 0)
		        		   showNotification (getResources().getString (R.string.comeon), gameId);
		        	   else
	        		   {
	        			   // Sent as its own type; as type 3 the name would be read as the opponent's hand
	        			   try
	        		        {
	        		          ((Messenger) clients.get (0)).send (android.os.Message.obtain (null, 3, type, 0, opdeviceName));
	        		        }
	        		        catch (RemoteException e)
	        		        {
	        		          // The client is dead. Remove it from the list;
	        		          clients.remove (0);
	        		        }
	        		   }
	        	   }
	        	   else if (type == 10 && hasFields (msg, "#", 2))
	        	   {
	           		   String opInf[] = msg.split("#");
	           	   	   String gameId = opInf[0];
	           		   String opdeviceName = opInf[1];
	        		   
	           		   // Type 10 is never forwarded; it only notifies, with the game id as the
	           		   // match extra.
	           		   showNotification (opdeviceName + " " + getResources().getString (R.string.conplaying), gameId);
	        	   }
	 		   }
	      }
	      
	      // Release the wake lock provided by the WakefulBroadcastReceiver.
	      WakefulBroadcastReceiver.completeWakefulIntent (intent);
	}
	
}
