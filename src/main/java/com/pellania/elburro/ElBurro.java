/*
 * Serves as the game's Android activity. It builds the start screen, shows the account and match
 * popups, and turns screen actions into typed "t=" parameter strings that it passes to the
 * inherited resources client, mostly from the UI thread. handleAuthResult later reads that
 * client's response and updates the single dialog field, choosing its branch from the main
 * button's label. Push messaging runs separately: ensureRegistered compares a stored version with
 * the app's versionCode, registers with Google Cloud Messaging on a background task, reports the
 * id through its own NetworkClient and then records the version. createStartScreen must run before
 * any method that reads appContext.
 */
package com.pellania.elburro;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.GameActivity;
import app.game.NetworkClient;
import app.game.NetworkClient.ConnectionState;

import game.LoadingScreen;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import framework.GameState;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class ElBurro extends GameActivity {
	
	/**
	 * Created lazily inside the background task in registerInBackground, so it stays null until
	 * the first registration attempt.
	 */
	GoogleCloudMessaging gcmClient; //object to register for GCM
	//GCM stuff:
	Context appContext;
	/**
	 * Holds whichever popup showPopup built last. handleAuthResult and the click handlers look up
	 * views in it, so they expect the register dialog (type 2) to be the current one when an auth
	 * reply arrives.
	 */
	Dialog dialog = null;
    AtomicInteger requestCounter = new AtomicInteger();
	String senderId = "YOUR_GCM_SENDER_ID";//GCM sender ID
	boolean  busy = false;
	public boolean started = false;
	/**
	 * Sent by several requests as the li and ri parameters, or as fr and to. startSession also
	 * treats a leftIndex of 1024 as the cue to cancel the notification and reset it to 0.
	 */
	int leftIndex = 0, rightIndex = 0;
	/**
	 * Returns true only when Play services report success (result 0). A recoverable error shows
	 * the platform's error dialog and an unrecoverable one closes the activity; in both cases the
	 * caller gives up on building its popup.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            else {
                Log.i("GCM: ", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
	
	@Override
	public GameState createStartScreen(){
		// appContext is set here and read by hasStoredVersion, the registration steps and the GCM
		// component toggles, so all of those need this method to have run first.
		appContext = getApplicationContext();
        return new LoadingScreen(this);
	}
	
	/**
	 * The app's own package is always installed, so a lookup failure is wrapped as an unchecked
	 * exception instead of being handled.
	 */
	private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	/**
	 * Accepts whatever Integer.parseInt accepts. For example, "-2" and "17" give true, while "",
	 * "12a" or a value beyond int range give false.
	 */
	public static boolean isNumeric(String str){
	  try{  
	    Integer.parseInt(str); 
	  } catch(NumberFormatException nfe){  
	    return false;
	  }
	  return true;
	}
	
    /**
     * True only when the version stored at the last successful registration equals the current
     * versionCode. After an app update the two differ, so registration runs again.
     */
    private boolean hasStoredVersion() {
        return repository.gcmVersion == getAppVersionCode(appContext);
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            
        	@Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcmClient == null) {
                    	gcmClient = GoogleCloudMessaging.getInstance(appContext);
                    }
                    String regid = gcmClient.register(senderId);//We register and get the ID
                    msg = "Device registered, registration ID=" + regid;
                    sendRegistrationIdToServer(regid);
                    storeRegistrationId(regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
    
    private void sendRegistrationIdToServer(String regid) {
    	String url = "http://server.example/game/save.php";
    	int type = 2; //Signals that is registering
    	// Uses type 2 and sends the local user id together with the new registration id.
    	String p = "t=" + type + "&iu=" + repository.localId + "&ig=" + regid;
    	// A client of its own: this runs beside the screens' requests, and its reply is not theirs.
    	new NetworkClient().request(this, url, p);
    }

    /**
     * Only the app version code is persisted here; the registration id itself is kept only by the
     * server.
     */
    private void storeRegistrationId(String regId) {
        int appVersion = getAppVersionCode(appContext);
        repository.saveGcmVersion(appVersion);
    }
    
	private boolean validateEmail(String email, TextView warningLabel){
		if(email.length() == 0){
			warningLabel.setText(R.string.emptyfield);
			return false;
		}
		else if(email.length()>63){
			warningLabel.setText("Email too long!");
			return false;
		}
		else if(email.contains("'") || email.contains("\"") || email.contains("|") || email.contains(" ")){
			warningLabel.setText("Email contains no valid characters");
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Uses the same order as validateEmail but with a 32-character limit. The register and login
	 * handlers also pass the username through this method, so usernames follow the same rules.
	 */
	private boolean validatePassword(String password, TextView warningLabel){
		if(password.length() == 0){
			warningLabel.setText(R.string.emptyfield);
			return false;
		}
		else if(password.length()>32){
			warningLabel.setText(R.string.above30);
			return false;
		}
		else if(password.contains("'") || password.contains("\"") || password.contains("|") || password.contains(" ")){
			warningLabel.setText(R.string.noquots);
			return false;
		}
		else
			return true;
	}
	
	public void ringBell(){
		runOnUiThread(new Runnable() {
			public void run() {
				String url = "http://server.example/game/load.php";
				// The cast assumes the current screen is a MatchListScreen; its pendingTarget
				// becomes the "to" parameter.
				String p = "t=" + 15 + "&li=" + leftIndex + "&ri=" + rightIndex + "&to=" + ((MatchListScreen) state).pendingTarget;
				resources.request(ElBurro.this, url, p);
			}
		});
	}
	
	/**
	 * A success value of 0 means a reply is waiting in resources.response, and 1 means there was
	 * no connection; any other value does nothing. The branch is chosen from the main button's
	 * label, which the popup handlers switch between register, login and recover.
	 */
	public void handleAuthResult(int success){
		if(success == 0){
			runOnUiThread(new Runnable() {
				public void run() {
					// Undoes the setCancelable(false) applied when the request was sent, so the
					// user can close the dialog again.
					dialog.setCancelable(true);
					TextView msm = (TextView)dialog.findViewById(R.id.msm);
					String response = resources.response;
					String currentButtonText = ((Button)dialog.findViewById(R.id.register)).getText().toString();
					//Now we handle the possible response, from sign in / sign up /recover password:
					if(currentButtonText.equals(getResources().getString(R.string.register))){
						// A non-numeric reply or -1 counts as an error and -2 as a taken name. Any
						// other integer is the new user's id, so a reply of 17 saves user 17 with
						// the typed username.
						if(!isNumeric(response) || response.equals("-1")){
							msm.setText(R.string.errorocc);
						}
						else if(response.equals("-2")){
							msm.setText(R.string.dupuser);
						}
						else{
							dialog.setTitle(R.string.regstat);
							String username = (((EditText)dialog.findViewById(R.id.user)).getText().toString());
							getStore().saveLocalUser(Integer.parseInt(resources.response), username);
							ensureRegistered(); //we register again
							startSession(); //as after log in; log out needs the session's connector
							msm.setTextSize(14.0f);
							msm.setTextColor(Color.GREEN);
							msm.setText(R.string.succreg);
							LinearLayout table = (LinearLayout)dialog.findViewById(R.id.regid);
							// removeViews(0,3) drops the first three rows. Because the indices
							// then shift, the following removeViewAt(1) removes what was
							// originally the fifth child (index 4).
							table.removeViews(0,3);
							table.removeViewAt(1);
						}
					}
					else if(currentButtonText.equals(getResources().getString(R.string.login))){
						if(resources.response.equals("-1")){
							msm.setText(R.string.invalidlogin);
							((Button)dialog.findViewById(R.id.already)).setVisibility(View.VISIBLE);
						}
						else{ //login was successfull
							// A successful reply looks like "42'player": the id comes before the
							// quote and the username after it.
							String[] data = resources.response.split("'"); //0 = Id, 1 = username
							String username = data[1];
							int id = Integer.parseInt(data[0]);
							getStore().saveLocalUser(id, username);
							ensureRegistered(); //we register again
							// Login turns back on the push service component that logging out
							// turns off.
							enableGcmService();
							startSession();
							msm.setTextColor(Color.GREEN);
							msm.setText(R.string.succlog);
							LinearLayout table = (LinearLayout)dialog.findViewById(R.id.regid);
							table.removeViews(0,3);
							table.removeViewAt(1);
							// Refreshes the match list straight away when that screen is showing,
							// so the list reflects the logged-in user.
							if(state instanceof MatchListScreen)
								((MatchListScreen)state).refreshMatches();
						}
					}
					else if(currentButtonText.equals(getResources().getString(R.string.recover))){
						if(resources.response.equals("-1")){
							msm.setText(R.string.recerr);
						}
						else{ //recovery was successfull
							msm.setTextColor(0xffffaa00);
							msm.setText(R.string.recovsent);
							LinearLayout table = (LinearLayout)dialog.findViewById(R.id.regid);
							// Removing index 0 and then index 1 drops what were the first and
							// third children, because the second child slides to index 0 after the
							// first removal.
							table.removeViewAt(0);
							table.removeViewAt(1);
						}
					}
				}
			});
		}
		if (success == 1){
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.setCancelable(true);
					TextView msm = (TextView)dialog.findViewById(R.id.msm);
					msm.setText(R.string.noconnection);
				}
			});
		}
	}
	
	/**
	 * Unbinds only a connector that exists and is still bound, so calling this twice, or before
	 * startSession, does nothing further.
	 */
	public void releaseSession(){
		if(serviceConnector != null)
			if(serviceConnector.bound)
				serviceConnector.unbind(appContext);
	}
	
	/**
	 * Creates the connector once and binds it only while it is unbound, so the repeated calls
	 * after login and sign-up never bind twice.
	 */
	public void startSession(){
		runOnUiThread(new Runnable() {
			public void run() {
				if(serviceConnector == null)
					serviceConnector = new GcmServiceConnector(ElBurro.this);
			    if(!serviceConnector.bound)
			    	serviceConnector.bind(appContext);
				// When leftIndex is 1024, the connector's notification is cancelled and leftIndex
				// goes back to 0, so this happens once for each such value.
				if(leftIndex == 1024){
					serviceConnector.cancelNotification();
					leftIndex = 0;
				}
			}
		});
	}
	
	public void sendGameState(){
		runOnUiThread(new Runnable() {
			public void run() {
				// The cast requires the creation screen to be the current state; its gameId and
				// mode are sent as li and ri.
				GameCreationScreen createScreen = (GameCreationScreen)state;
				String url = "http://server.example/game/save.php";
				int type = 1;
				int leftId = createScreen.gameId;
				int rightId = createScreen.mode;
				String ln = createScreen.bottomName;
				String rn = createScreen.topName;
				String lcode = createScreen.layoutA;
				String rcode = createScreen.layoutB;
				// Only the two names go through encodeParam; the layout strings are appended
				// unchanged.
				String p = "t=" + type + "&li=" + leftId + "&ri=" + rightId + "&ln=" + OnlineMatch.encodeParam(ln) + "&rn=" + OnlineMatch.encodeParam(rn) + "&lc=" + lcode + "&rc=" + rcode;
				resources.request(ElBurro.this, url, p);
			}
		});
	}
	
	public void requestDeleteGame(){
		runOnUiThread(new Runnable() {
			public void run() {
				String url = "http://server.example/game/load.php";
				int type = 10;
				String p = "t=" + type + "&li=" + leftIndex + "&ri=" + rightIndex;
				resources.request(ElBurro.this, url, p);
			}
		});
	}
	
	/**
	 * Turns off the GcmIntentService component without killing the process. enableGcmService is
	 * its mirror: this one runs on logout and that one after login.
	 */
	public void disableGcmService(){
		ComponentName gcmService = new ComponentName(appContext.getPackageName(), GcmIntentService.class.getName());
        getPackageManager().setComponentEnabledSetting(gcmService, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public void enableGcmService(){
		ComponentName gcmService = new ComponentName(appContext.getPackageName(), GcmIntentService.class.getName());
        getPackageManager().setComponentEnabledSetting(gcmService, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public void requestLoadState(){
		runOnUiThread(new Runnable() {
			public void run() {
				String url = "http://server.example/game/load.php";
				int type = 5;
				// Type 5 carries the same two indices that requestDeleteGame sends with type 10.
				String p = "t=" + type + "&li=" + leftIndex + "&ri=" + rightIndex;
				resources.request(ElBurro.this, url, p);
			}
		});
	}
	
	/**
	 * Registration runs only when the stored version is out of date, so once the versions match,
	 * calling this after every login or sign-up makes no network call.
	 */
	public void ensureRegistered(){
		if(!hasStoredVersion())
			registerInBackground();
	}
	
	public void sendGameLeft(){
		runOnUiThread(new Runnable() {
			public void run() {
				String url = "http://server.example/game/load.php";
				int type = 13;
				// Here the two indices are sent as fr and to rather than li and ri.
				String p = "t=" + type + "&fr=" + leftIndex + "&to=" + rightIndex;
				resources.request(ElBurro.this, url, p);
			}
		});
	}
	
	@Override
	public void showPopup(int type){
		// The previous popup is dismissed at once, while the new one is built later on the UI
		// thread and only then replaces the dialog field.
		if(dialog != null) dialog.dismiss();
		//Here we show a pop up for the warnings
		if(type == 1){ //play with an opponent by name
			runOnUiThread(new Runnable() {
				public void run() {
					LayoutInflater li = getLayoutInflater();
					dialog = new Dialog(ElBurro.this);
					dialog.setTitle(R.string.oppName);
					dialog.setContentView(li.inflate(R.layout.playwith, null));
					((Button)dialog.findViewById(R.id.accept)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A Ready state means the last reply was already delivered, so it is
							// reset to Idle; a request goes out only from Idle.
							if(resources.state == ConnectionState.Ready) resources.state = ConnectionState.Idle;
							String opponent = ((EditText)dialog.findViewById(R.id.opp)).getText().toString();
							// An empty name sends nothing and leaves the dialog open.
							if(opponent.equals("")) return;
							if(resources.state == ConnectionState.Idle){
								String url = "http://server.example/game/load.php";
								int type = 6;
								String p = "t=" + type + "&n=" + OnlineMatch.encodeParam(opponent);
								resources.request(ElBurro.this, url, p);
								dialog.dismiss();
								state.state = 2;
							}
						}
					});
					dialog.show();
				}
			});
		}
		else if(type == 2) { //register / login / recover
			runOnUiThread(new Runnable() {
				public void run() {
					// Without Play services the register popup is never built; the dismiss above
					// has already closed any previous dialog.
					if (!checkPlayServices())
					{
						return;
					}
					LayoutInflater li = getLayoutInflater();
					dialog = new Dialog(ElBurro.this);
					dialog.setTitle(R.string.regdata);
					dialog.setContentView(li.inflate(R.layout.register, null));
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Every press of the main button sets state 100. Closing the dialog
							// while the state is still 100 puts the screen state back to 0.
							if(state.state == 100)
								state.state = 0; 
						}
					});
					final Button registerLogin = (Button)dialog.findViewById(R.id.register);
					final Button alreadySignRecover = (Button)dialog.findViewById(R.id.already);
					registerLogin.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(resources.state == ConnectionState.Ready) resources.state = ConnectionState.Idle;
							TextView msm = (TextView)dialog.findViewById(R.id.msm);
							String currentButtonText = ((Button)v).getText().toString();
							String login = getResources().getString(R.string.login);
							String register = getResources().getString(R.string.register);
							String user, pass, email;
							// The mode comes from the button label. Register sends type 0 with
							// user, pass and email; login sends type 8 with user and pass; recover
							// sends type 9 with only the email.
							if(currentButtonText.equals(register)){ //We are registering
								//Here we validate the input (username, email, pass)
								user = (((EditText)dialog.findViewById(R.id.user)).getText().toString());
								pass = (((EditText)dialog.findViewById(R.id.pass)).getText().toString());
								email = (((EditText)dialog.findViewById(R.id.email)).getText().toString());
								if(validatePassword(user, msm) && validatePassword(pass, msm) && validateEmail(email, msm)){
									if(resources.state == ConnectionState.Idle){
										msm.setText(R.string.registering);
										// The dialog stays uncancelable until handleAuthResult
										// makes it cancelable again.
										dialog.setCancelable(false);
										String url = "http://server.example/game/save.php";
										int type = 0;
										String p = "t=" + type + "&u=" + OnlineMatch.encodeParam(user) + "&p=" + OnlineMatch.encodeParam(pass) + "&e=" + OnlineMatch.encodeParam(email);
										resources.request(ElBurro.this, url, p);
									}
								}
							}
							else if(currentButtonText.equals(login)){ //We are loging in
								//Here we validate the input (username, pass)
								user = (((EditText)dialog.findViewById(R.id.user)).getText().toString());
								pass = (((EditText)dialog.findViewById(R.id.pass)).getText().toString());
								if(validatePassword(user, msm) && validatePassword(pass, msm)){
									if(resources.state == ConnectionState.Idle){
										msm.setTextColor(0xffffcc00);
										msm.setText(R.string.entering);
										dialog.setCancelable(false);
										String url = "http://server.example/game/load.php";
										int type = 8;
										String p = "t=" + type + "&u=" + OnlineMatch.encodeParam(user) + "&p=" + OnlineMatch.encodeParam(pass);
										// The "already" button is hidden while the login is
										// pending; handleAuthResult shows it again when the reply
										// is -1.
										resources.request(ElBurro.this, url, p);
										((Button)dialog.findViewById(R.id.already)).setVisibility(View.GONE); //This is only visible if login was not successful
									}
								}
							}
							else{ //we are recovering
								//Here we validate the input (email)
								email = (((EditText)dialog.findViewById(R.id.email)).getText().toString());	
								boolean emailIsValid = validateEmail(email, msm); 
								if(emailIsValid){
									if(resources.state == ConnectionState.Idle){
										msm.setText(R.string.recovering);
										dialog.setCancelable(false);
										String url = "http://server.example/game/load.php";
										int type = 9;
										String p = "t=" + type + "&e=" + OnlineMatch.encodeParam(email);
										resources.request(ElBurro.this, url, p);
									}
								}
							}
							// This is set whether or not a request was actually sent, including
							// when validation fails.
							state.state = 100;
							InputMethodManager imm = (InputMethodManager) 
							getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);//just to hide the keyboard after clicking a button
						}
					});
					alreadySignRecover.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							((TextView)dialog.findViewById(R.id.msm)).setText("");//just in case there was an error message
							// This button steps the dialog through its modes. The first press
							// (label "already") switches to login, hides the email field and
							// relabels the button; the second press (label "recovpass") switches
							// to recovery.
							String currentButtonText = ((TextView)v).getText().toString();
							if(currentButtonText.equals(getResources().getString(R.string.already))){
								dialog.setTitle(R.string.logdata);
								registerLogin.setText(R.string.login);
								((EditText)dialog.findViewById(R.id.email)).setVisibility(View.GONE);
								((Button)dialog.findViewById(R.id.already)).setText(R.string.recovpass);
							} else { //we are in recover mode
								dialog.setTitle(R.string.recdata);
								LinearLayout table = (LinearLayout)dialog.findViewById(R.id.regid);
								// Removing index 0 twice drops the first two rows, since the
								// second row moves to index 0 after the first removal.
								table.removeViewAt(0);
								table.removeViewAt(0);
								((EditText)dialog.findViewById(R.id.email)).setVisibility(View.VISIBLE);
								((Button)dialog.findViewById(R.id.register)).setText(R.string.recover);
								((LinearLayout)dialog.findViewById(R.id.butz)).removeViewAt(1);
							}
						}
					});
					dialog.show();
				}
			});
		}
		else if(type == 3){ //ask the user to register
			runOnUiThread(new Runnable() {
				public void run() {
					LayoutInflater li = getLayoutInflater();
					dialog = new Dialog(ElBurro.this);
					dialog.setTitle(R.string.register);
					dialog.setContentView(li.inflate(R.layout.askforreg, null));
					((Button)dialog.findViewById(R.id.register)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sets state 1 and then replaces this dialog with the register popup;
							// showPopup(2) dismisses the current dialog first.
							state.state = 1;
							showPopup(2);
						}
					});
					dialog.show();
				}
			});
		}
		else if(type == 4){ //log out
			runOnUiThread(new Runnable() {
				public void run() {
					LayoutInflater li = getLayoutInflater();
					dialog = new Dialog(ElBurro.this);
					dialog.setTitle(R.string.logout);
					dialog.setContentView(li.inflate(R.layout.logout, null));
					((Button)dialog.findViewById(R.id.register)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Logging out unbinds the session and disables the push component,
							// then sets state 4 and closes the dialog.
							releaseSession();
							disableGcmService();
							state.state = 4;
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		}
	}
	  
	public void requestUpdate(){
		runOnUiThread(new Runnable() {
			public void run() {
				String url = "http://server.example/game/load.php";
				int type = 4;
				// Uses the same Ready-to-Idle reset as the popup handlers. In any other client
				// state nothing is sent and the screen state is left unchanged.
				if(resources.state == ConnectionState.Ready) resources.state = ConnectionState.Idle;
				if(resources.state == ConnectionState.Idle){
					String p = "t=" + type + "&li=" + repository.localId;
					resources.request(ElBurro.this, url, p);
					// After type 4 is sent with the local user id, the cast assumes a
					// MatchListScreen and sets its listMode to 0.
					state.state = 2;
					((MatchListScreen)state).listMode = 0;
				}
			}
		});
	}

	/**
	 * Lets callers on other threads show the interstitial, because the call is posted to the UI
	 * thread.
	 */
	public void showInterstitialOnUi(){
		runOnUiThread(new Runnable() {
			public void run() {
				ElBurro.this.showInterstitialIfReady();
			}
		});
	}
}
