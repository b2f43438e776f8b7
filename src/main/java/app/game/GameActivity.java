/*
 * Base activity for a full-screen game: onCreate sizes an offscreen frame buffer (725x480 in
 * landscape, 480x725 in portrait), letterboxes it into the screen area left above a banner strip,
 * and builds the rendering, input, audio, storage and network objects around it. It serves as the
 * GameContext through which game states reach those objects and replace each other via setScreen,
 * and subclasses supply the first state through createStartScreen. The lifecycle callbacks pause
 * and resume the banner, wake lock, render view and current state, and close storage when the
 * activity finishes. Banner and interstitial ads load only once consent is recorded, and
 * runAfterInterstitial holds back a callback while an interstitial load is in flight.
 */
package app.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.pellania.elburro.GcmServiceConnector;
import com.pellania.elburro.R;

import framework.Audio;
import framework.GameContext;
import framework.GameState;
import framework.Graphics;
import framework.Input;

import game.DatabaseHelper;
import game.GameStore;
import game.MatchController;
import game.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class GameActivity extends Activity implements GameContext {
	Graphics graphics;
	Input input;
	Audio audio;
	public RenderView renderView;
	public NetworkClient resources;
	DatabaseHelper database;
	public GameStore repository;
	PowerManager.WakeLock wakeLock;
	/**
	 * Null until onCreate assigns the start screen; the lifecycle callbacks, setScreen and
	 * onBackPressed dereference it without a check.
	 */
	public GameState state = null;
 	private AdView bannerAd = null;
	private InterstitialAd interstitialAd = null;
	/**
	 * Time of the last interstitial show; -1 makes the elapsed time huge, so the first show only
	 * waits for an ad to be loaded.
	 */
	long lastAdTime = -1;
	public GcmServiceConnector serviceConnector = null;
	Messages messages = new Messages();

	FrameLayout gameLayout;

	private boolean interstitialLoading = false;

	/**
	 * Stamped when an interstitial load finishes, whether it succeeded or failed, and reset to 0
	 * after a show; reloadStaleInterstitial measures its age from here, so 0 counts as very old.
	 */
	private long lastAdShownTime = 0;

	private void onBackClicked(View v) {
		onBackPressed();
	}

	private void openPrivacyPolicy(View v) {
		// The device language code is appended as a query parameter.
		openUrl("https://www.publisher.example/policies/app.php?hl=" + Utils.getLocale(this).getLanguage());
	}

	private void onConsentGiven() {
        // Skipped while finishing, so no banner is attached to a layout that is being torn down.
        if (isFinishing()) return;
		// Persisted so that checkConsent loads the banner directly on later launches.
		Utils.putBoolean(this, "gdpr_obtained", true);
		loadBannerAd();
	}

	private void showPrivacyLink() {
		TextView ppButton = gameLayout.findViewById(R.id.privacy_policy);
		ppButton.setVisibility(View.VISIBLE);
	}



	/**
	 * The loading flag is set before the asynchronous load, and both callbacks route to
	 * onInterstitialDismissed, so a failed load still clears the flag and releases any callback
	 * waiting in runAfterInterstitial.
	 */
	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialLoading = true;
		InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				interstitialAd = null;
				onInterstitialDismissed();
			}

			public void onAdLoaded(InterstitialAd interstitialAd) {
				super.onAdLoaded(interstitialAd);
				// The parameter shadows the field, hence the qualified assignment.
				GameActivity.this.interstitialAd = interstitialAd;
				onInterstitialDismissed();
			}
		});
	}

	/**
	 * Runs the deferred listener at most once, then clears it and stamps lastAdShownTime.
	 */
	private void onInterstitialDismissed() {
		interstitialLoading = false;
		if (pendingAdClosed != null) {
			pendingAdClosed.onAdClosed();
		}
		pendingAdClosed = null;
		lastAdShownTime = System.currentTimeMillis();
	}

	/**
	 * Holds one listener only; a second runAfterInterstitial call during the same load replaces
	 * the first.
	 */
	private AdClosedListener pendingAdClosed = null;

	/**
	 * With no load in flight the listener runs immediately on the caller's thread; otherwise it
	 * waits for the load callback.
	 */
	public void runAfterInterstitial(AdClosedListener listener) {
		if (interstitialLoading) {
			pendingAdClosed = listener;
			return;
		}
		listener.onAdClosed();
	}

	public interface AdClosedListener {
		void onAdClosed();
	}

	/**
	 * Looks up the container by id, so it must run after onCreate's setContentView; the banner
	 * width comes from getBannerAdSize, the same size onCreate reserved room for.
	 */
	private void loadBannerAd() {
		List<String> testDeviceIds = new ArrayList<>();
		// Devices in this list receive test ads from the Mobile Ads SDK instead of live ones.
		testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
		testDeviceIds.add("F815B24FDC43F8B634CC8939B42D0309");
		testDeviceIds.add("6C39311E7ECEB9FCAF817FBC7FA33F9E");
		testDeviceIds.add("59FEFF28EC52F4E6677B40B71CEEBEA1");
		testDeviceIds.add("74406C6640ADC23D1C09B72966616AEB");
		testDeviceIds.add("B3621155C2B29DACB73999571129F8C4");
		testDeviceIds.add("1A7DA6883EB7734FB43FC73A053BEBE8");
		testDeviceIds.add("2FEF7DBEC98D995AF88F58781279AE8C");
		// The configuration is registered before MobileAds.initialize(this) and the request made at
		// the end of this method.
		RequestConfiguration requestConfiguration
				= new RequestConfiguration.Builder()
				.setTestDeviceIds(testDeviceIds)
				.build();
		MobileAds.setRequestConfiguration(requestConfiguration);
		MobileAds.initialize(this);

		LinearLayout adContainerView = findViewById(R.id.banner_container);
		AdSize adSize = getBannerAdSize();
		bannerAd = new AdView(this);
		bannerAd.setAdUnitId(getString(R.string.admob_banner));
		bannerAd.setAdSize(adSize);
		adContainerView.addView(bannerAd);
		if (adContainerView.getVisibility() == View.GONE) {
			adContainerView.setVisibility(View.VISIBLE);
		}

		// Every callback here only forwards to the base listener.
		bannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdClicked() {
				super.onAdClicked();
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// After the first onAdLoaded(), the listener is swapped for one that only forwards
				// to super.
				bannerAd.setAdListener(new AdListener() {
					@Override
					public void onAdClicked() {
						super.onAdClicked();
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
					}

					@Override
					public void onAdImpression() {
						super.onAdImpression();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
					}
				});
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		});

		AdRequest adRequest =
				new AdRequest.Builder()
						.build();

		bannerAd.loadAd(adRequest);
	}

	private void checkConsent() {
        // The MatchController receives onConsentGiven as its callback; when consent was stored on
        // an earlier launch the banner loads at once as well.
        new MatchController(this, this::onConsentGiven);
		if (Utils.getBoolean(this, "gdpr_obtained", false)) {
			loadBannerAd();
		}
	}

	/**
	 * The overlay is clickable so touches stop at it instead of reaching the views below, and it
	 * stays hidden until showWaitScreen.
	 */
	private void createWaitScreen() {
		FrameLayout waitScreen = new FrameLayout(this);
		waitScreen.setId(R.id.please_wait_screen);
		// Black at 60% opacity (alpha 0x99).
		waitScreen.setBackgroundColor(0x99000000);
		waitScreen.setClickable(true);
		waitScreen.setVisibility(View.GONE);
		waitScreen.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT)
		);
		ProgressBar pleaseWaitSpinner = new ProgressBar(this);
		FrameLayout.LayoutParams pwLayoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER
		);
		pleaseWaitSpinner.setIndeterminate(true);
		pleaseWaitSpinner.setLayoutParams(pwLayoutParams);
		waitScreen.addView(pleaseWaitSpinner);
		gameLayout.addView(waitScreen);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		boolean isLandscape = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		// The buffer's width and height swap with the orientation, so the game always draws at one
		// of two fixed resolutions.
		int frameBufferWidth = isLandscape ? 725 : 480;
		int frameBufferHeight = isLandscape ? 480 : 725;
		Bitmap frameBuffer = Bitmap.createBitmap(frameBufferWidth, frameBufferHeight,
				Bitmap.Config.ARGB_8888);

		Display display = getWindowManager().getDefaultDisplay();

		Point size = Utils.getScreenSize(display);
		int realScreenWidth = size.x;
		int realScreenHeight = size.y;
		int adHeight = getBannerAdSize().getHeightInPixels(this);
		// Keeps a strip at the bottom of the screen, exactly as tall as the banner.
		realScreenHeight -= adHeight;

		// Largest area with the frame buffer's width:height ratio that fits above the banner
		int adjustedWidth;
		// Example: a 1080x1600 screen with a 150 px banner leaves 1450 px; the full-width height
		// of 1080*725/480 = 1631 does not fit, so the width becomes 1450/(725/480) = 960 and the
		// height 1450.
		int adjustedHeight = (int) (realScreenWidth * ((float) frameBufferHeight / frameBufferWidth));

		if (adjustedHeight > realScreenHeight) {
			adjustedWidth = (int) (realScreenHeight / ((float) frameBufferHeight / frameBufferWidth));
			adjustedHeight = realScreenHeight;
		} else {
			adjustedWidth = realScreenWidth;
		}

		// These map screen pixels to buffer pixels; in the example above scaleX = 480/960 = 0.5.
		float scaleX = (float) frameBufferWidth / adjustedWidth;
		float scaleY = (float) frameBufferHeight / adjustedHeight;

		// The letterboxed area is centred; in the example offsetX = (1080-960)/2 = 60.
		int offsetX = (realScreenWidth - adjustedWidth) / 2;
		int offsetY = (realScreenHeight - adjustedHeight) / 2;

		renderView = new RenderView(this, frameBuffer);
		graphics = new AssetImageLoader(getAssets(), frameBuffer);
		audio = new ActivityAudioPlayer(this);
		// Takes the render view, so renderView has to exist first; the scale and offsets let it
		// map touches into buffer coordinates.
		input = new GameEngine(this, renderView, scaleX, scaleY, offsetX, offsetY);
		database = new DatabaseHelper(getApplicationContext());
		repository = new GameStore(database);
		resources = new NetworkClient();

		// Created after every service field is set, so a start screen that reads them through the
		// GameContext getters sees them assigned.
		state = createStartScreen();

		// viewBounds covers the whole area above the banner, while drawBounds is the centred
		// rectangle the frame buffer is scaled into.
		renderView.viewBounds.set(0, 0, realScreenWidth, realScreenHeight);
		renderView.drawBounds.set(
						  offsetX,
						  offsetY,
						  offsetX + adjustedWidth,
						  offsetY + adjustedHeight);
		gameLayout = new FrameLayout(this);
		gameLayout.setBackgroundColor(Color.BLACK);
		gameLayout.setId(R.id.main_container);

		renderView.setId(R.id.render_view);
		FrameLayout.LayoutParams laparams = new FrameLayout.LayoutParams(
				realScreenWidth, realScreenHeight);
		laparams.gravity = Gravity.TOP;
		renderView.setLayoutParams(laparams);
		gameLayout.addView(renderView);

		int buttonSize = (int) Utils.dpToPx(this, 50f);
		int buttonMargin = (int) Utils.dpToPx(this, 8f);
		ImageButton buttonBack = new ImageButton(this);
		buttonBack.setImageResource(R.drawable.ic_arrow_back_24dp);
		buttonBack.setBackgroundColor(Color.TRANSPARENT);
		buttonBack.setOnClickListener(this::onBackClicked);
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(buttonSize, buttonSize);
		layoutParams.gravity = Gravity.START | Gravity.TOP;
		layoutParams.setMargins(buttonMargin,buttonMargin,0,0);
		buttonBack.setLayoutParams(layoutParams);
		gameLayout.addView(buttonBack);

		LinearLayout adContainerView = new LinearLayout(this);
		FrameLayout.LayoutParams adLayoutParams =
				new FrameLayout.LayoutParams(realScreenWidth, adHeight);
		adLayoutParams.gravity = Gravity.TOP;
		// A top margin equal to the render height places the banner container directly below the
		// render view.
		adLayoutParams.topMargin = realScreenHeight;
		adContainerView.setLayoutParams(adLayoutParams);
		adContainerView.setId(R.id.banner_container);
		gameLayout.addView(adContainerView);
		setContentView(gameLayout);
		// Runs after setContentView because loadBannerAd finds the container by id.
		checkConsent();

		FrameLayout.LayoutParams ppLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		ppLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// An 8 dp top margin, converted with the truncating dpToPx.
		ppLayoutParams.topMargin = dpToPx(8);
		TextView ppButton = new TextView(getApplicationContext());
		SpannableString spanString = new SpannableString(
				getString(R.string.privacy_policy));
		// The underline spans the whole string so the text reads as a link.
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		ppButton.setId(R.id.privacy_policy);
		ppButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		ppButton.setTextColor(0xffdddddd);
		ppButton.setClickable(true);
		ppButton.setText(spanString);
		ppButton.setOnClickListener(this::openPrivacyPolicy);
		gameLayout.addView(ppButton, ppLayoutParams);

		PowerManager powerManager
				= (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired in onResume with a 600000 ms (10 minute) timeout and released
		// in onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ElBurro:GLGame");

		// Added last, so the wait overlay sits above every other child of gameLayout.
		createWaitScreen();
	}

	/**
	 * These two post the visibility change to the UI thread, so callers on other threads can use
	 * them.
	 */
	public void showPrivacyLinkOnUi() {
		runOnUiThread(this::showPrivacyLink);
	}
	public void hidePrivacyLinkOnUi() {
		runOnUiThread(this::hidePrivacyLink);
	}

	private void hidePrivacyLink() {
		TextView ppButton = gameLayout.findViewById(R.id.privacy_policy);
		ppButton.setVisibility(View.GONE);
	}

	public void openUrl(String url) {
		Intent launchURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(launchURL);
	}

	@Override
	public void onDestroy() {
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Truncates, for example 8 dp at density 2.75 gives 22 px.
	 */
	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp*(density));
	}

	/**
	 * Also used in onCreate to reserve the banner strip, so both calls must yield the same size
	 * for the banner to fit below the render view.
	 */
	private AdSize getBannerAdSize() {
		// Screen width in dp is used as the banner width
		Display display = getDisplayCompat();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getRealMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Example: 1080 px at density 2.625 gives 411 dp.
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	public Display getDisplayCompat() {
		// Display.getDisplay is used from API level R; older levels fall back to the window
		// manager's default display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return this.getDisplay();
		} else {
			// noinspection deprecation
			return getWindowManager().getDefaultDisplay();
		}
	}

	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
		// Releases the lock acquired in onResume; the render view is paused before the state.
		wakeLock.release();
		renderView.pause();
		state.pause();

		// On finishing, the state is disposed and the store is closed before the database it was
		// built on.
		if (isFinishing()) {
			state.dispose();
			repository.close();
			database.close();
		}
	}

	public void reloadStaleInterstitial() {
		float elapsedMinutes = (System.currentTimeMillis() - lastAdShownTime) / 1000F / 60F;
		// The minutes are truncated, so 50.9 counts as 50 and does not reload while 51 does;
		// bannerAd is set only by loadBannerAd, which runs only after consent, so this also gates
		// interstitials on consent.
		if ((int) elapsedMinutes > 50 && !interstitialLoading && bannerAd != null) {
			interstitialAd = null;
			loadInterstitialAd();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bannerAd != null) {
			bannerAd.resume();
		}
		wakeLock.acquire(600000);
		state.resume();
		renderView.resume();
		// Also requests the first interstitial, since lastAdShownTime starts at 0.
		reloadStaleInterstitial();
	}

	public boolean isInterstitialReady() {

		// Uses a 2-minute gap, shorter than the 5 minutes showInterstitialIfReady requires, so
		// between 2 and 5 minutes this returns true while a show would still be refused.
		float elapsedMinutes = (System.currentTimeMillis() - lastAdTime) / 1000F / 60F;

		if (interstitialAd != null && elapsedMinutes > 2) return true;
		return false;

	}

	/**
	 * Example: with an ad loaded and 6 minutes since the last show, it shows the ad, drops it
	 * because each interstitial is shown only once, and zeroes lastAdShownTime so the next
	 * onResume loads a new one.
	 */
	public boolean showInterstitialIfReady() {
		float elapsedMinutes = (System.currentTimeMillis() - lastAdTime) / 1000F / 60F;
		if (interstitialAd != null && elapsedMinutes > 5) {
			interstitialAd.show(this);
			interstitialAd = null;
			lastAdTime = System.currentTimeMillis();
			lastAdShownTime = 0;
			return true;
		}
		return false;
	}

	/**
	 * Unlike the privacy link methods, these touch the view directly, so they must be called on
	 * the UI thread.
	 */
	public void showWaitScreen() {
		FrameLayout waitScreen = gameLayout.findViewById(R.id.please_wait_screen);
		waitScreen.setVisibility(View.VISIBLE);
	}

	public void hideWaitScreen() {
		FrameLayout waitScreen = gameLayout.findViewById(R.id.please_wait_screen);
		waitScreen.setVisibility(View.GONE);
	}

	@Override
	public Graphics getGraphics() {
		return graphics;
	}

	@Override
	public Input getInput() {
		return input;
	}

	@Override
	public Audio getAudio() {
		return audio;
	}

	@Override
	public NetworkClient getNetworkClient() {
		return resources;
	}

	@Override
	public GameStore getStore() {
		return repository;
	}

	@Override
	public Messages getMessages() {
		return messages;
	}

	@Override
	public GameState getCurrentScreen() {
		return state;
	}

	@Override
	public void setScreen(GameState screen) {
		if (screen == null) {
			throw new IllegalArgumentException("Screen must not be null");
		}
		// The old screen is paused and disposed before the new one resumes; the zero-delta update
		// lets the new screen process once right away.
		this.state.pause();
		this.state.dispose();
		this.state = screen;
		this.state.resume();
		this.state.update(0.0F);
	}

	@Override
	public String getStringResource(int resId) {
		return getResources().getString(resId);
	}

	@Override
	public void onBackPressed() {
		// The current state handles back first; only when it returns false does the activity
		// finish.
		if (!state.handleBack()) {
			finish();
		}
	}

	public abstract GameState createStartScreen();
}
