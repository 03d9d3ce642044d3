/*
 * The Application object. onCreate stores the singleton, makes the main-thread handler, loads
 * sounds, registers screens and listens for screen and connectivity changes, so every static
 * helper here needs onCreate to have run. Screens sit on a list whose last entry is the current
 * one, and dialogs, page jumps and the processing overlay use it as their context. Login goes
 * through StormApi and, on the first success, loads and starts the game; failed logins and failed
 * saves bring up the connection-error dialog.
 */
package com.belratix.dolphin;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.activity.GameActivityBase.GameDisplayState;
import com.belratix.dolphin.activity.PartRequestActivity;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.DeviceStateBroadcastReceiver;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.ProcessingView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The application: a singleton holding the stack of open screens, the sound effects, the login
 * and the periodic save of the store's changes. Subclasses add their own sounds and screens.
 */
public class AppBase extends Application {
	/**
	 * Set in onCreate; instance() returns null before that.
	 */
	private static AppBase instance;

	/**
	 * Set by the first successful login; until then the sound setting comes from preferences
	 * rather than from the user info.
	 */
	public static boolean hasLoaded;
	/**
	 * Kept current by the connectivity receiver registered in onCreate.
	 */
	public static boolean isNetworkAlive;

	public static int menuSlideInSound;
	public static int menuSlideOutSound;
	public static int menuFlipOverSound;
	protected static int tapSound;

	private static ProcessingView processingView;
	/**
	 * Made in onCreate; runOnUiThread needs it, so it can't be used before then.
	 */
	private static Handler uiHandler;

	/**
	 * Screens in the order they came forward; an empty list means there is no current screen.
	 */
	private final LinkedList<S8Activity> activities = new LinkedList<S8Activity>();
	private SoundPool soundPool;
	private final Map<String, Integer> sounds = new HashMap<String, Integer>();

	public static AppBase instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		uiHandler = new Handler(Looper.getMainLooper());

		AppConfig.init();

		// Up to 8 sounds play at once, on the music stream.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		// Sounds load before screens are registered; subclass overrides of both run from here.
		loadSound();

		registerActivities();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(new DeviceStateBroadcastReceiver(), filter);

		// Read once now so the flag is right before the first broadcast arrives.
		updateNetworkState();
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNetworkState();
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void updateNetworkState() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as down.
		isNetworkAlive = info != null && info.isConnected();
	}

	// --- game kinds: this is the clothing store game

	public static boolean FASHION_STORY() { return true; }
	public static boolean HAS_WALLS_AND_GROUND() { return true; }
	public static boolean HAS_CONTRACTS() { return true; }
	public static boolean FARM_STORY() { return false; }
	public static boolean ZOO_STORY() { return false; }
	public static boolean CITY_STORY() { return false; }
	public static boolean RPG_STORY() { return false; }
	public static boolean CRIME_STORY() { return false; }
	public static boolean BAKERY_STORY() { return false; }
	public static boolean RESTAURANT_STORY() { return false; }
	public static boolean TREASURE_STORY() { return false; }
	public static boolean NIGHTCLUB_STORY() { return false; }

	// --- sounds

	/**
	 * Loads the sounds every game shares; subclasses load their own first and then call this.
	 */
	protected void loadSound() {
		menuSlideInSound = loadSound("main_menu_slide_in");
		menuSlideOutSound = loadSound("main_menu_slide_out");
		menuFlipOverSound = loadSound("main_menu_flip");
		tapSound = loadSound("main_menu_clicked");
	}

	/**
	 * Loads res/raw/rawName; returns its sound id, or 0 when there is no such sound.
	 */
	protected int loadSound(String rawName) {
		// Each name is loaded once; later calls return the cached id.
		Integer soundId = sounds.get(rawName);
		if (soundId == null) {
			int resId = getResources().getIdentifier(rawName, "raw", getPackageName());
			// Nothing is cached for a missing name, so every later call looks it up again and logs
			// again.
			if (resId == 0) {
				Log.w("Storm8", "no sound " + rawName);
				return 0;
			}
			soundId = soundPool.load(this, resId, 1);
			sounds.put(rawName, soundId);
		}
		return soundId;
	}

	private boolean effectsEnabled() {
		// After login the user's setting decides; before it, the stored preference does, with on
		// as the default.
		if (hasLoaded) {
			return GameContext.instance().userInfo.isEffectsSoundEnabled;
		}
		return getPreferences().getBoolean("isEffectsSoundEnabled", true);
	}

	public void playSound(int soundId) {
		// Id 0, which loadSound gives for a missing sound, plays nothing.
		if (soundId != 0 && effectsEnabled()) {
			// Full volume on both channels, priority 1, no loop, normal rate.
			soundPool.play(soundId, 1, 1, 1, 0, 1);
		}
	}

	/**
	 * Plays a loaded sound by its raw name; unknown names play nothing.
	 */
	public void playSound(String rawName) {
		// Only finds names loadSound has already loaded; this never loads a sound.
		Integer soundId = sounds.get(rawName);
		if (soundId != null) {
			playSound(soundId);
		}
	}

	public void playTapSound() {
		playSound(tapSound);
	}

	// --- screens

	protected void registerActivities() {
		CallCenter.registerActivityClass(PartRequestActivity.class);
		CallCenter.registerActivityClass(ConstructableActivity.class);
	}

	public void pushActivity(S8Activity activity) {
		// Removing first means a screen coming back to the front moves to the end rather than
		// being listed twice.
		activities.remove(activity);
		activities.addLast(activity);
	}

	public void popActivity(S8Activity activity) {
		activities.remove(activity);
	}

	public S8Activity currentActivity() {
		return activities.isEmpty() ? null : activities.getLast();
	}

	/**
	 * Opens the registered screen of that name. The game screen stays open beneath; any other
	 * screen is closed on the way.
	 */
	public static void jumpToPage(String page, int enterAnim, int exitAnim, int soundId) {
		// The current screen both builds the intent and decides how the switch happens.
		S8Activity current = instance().currentActivity();
		Intent intent;
		try {
			intent = CallCenter.getActivityIntent(current, page);
		} catch (ActivityNotFoundException e) {
			Log.e("Storm8", "no page " + page);
			return;
		}
		// Only from the game screen are the transition and sound applied here; any other screen
		// gets them through transitToActivity.
		if (current == CallCenter.getGameActivity()) {
			current.startActivity(intent);
			current.overridePendingTransition(enterAnim, exitAnim);
			instance().playSound(soundId);
		} else {
			current.transitToActivity(intent, enterAnim, exitAnim, soundId);
		}
	}

	public static void runOnUiThread(Runnable runnable) {
		// Always posts, even from the UI thread, so the runnable runs later and never inside the
		// caller.
		uiHandler.post(runnable);
	}

	/**
	 * Runs at once on the GL thread (or before the renderer has one), else queues it there.
	 */
	public static void runOnGLThread(Runnable runnable) {
		GameActivity gameActivity = CallCenter.getGameActivity();
		GLView glView = gameActivity == null ? null : gameActivity.getGLView();
		// With no game screen or GL view yet, the runnable runs at once on the calling thread,
		// which for ImageLoader is its worker.
		if (glView == null || glView.isCurrentGLThread()) {
			runnable.run();
		} else {
			glView.queueEvent(runnable);
		}
	}

	public static void showProcessing() {
		// Only one processing overlay at a time; a second show does nothing until hide. It is
		// built on the current screen, so one must be on the list.
		if (processingView == null) {
			processingView = new ProcessingView(instance().currentActivity());
			ViewUtil.showOverlay(processingView);
		}
	}

	public static void hideProcessing() {
		if (processingView != null) {
			ViewUtil.hideOverlay(processingView);
			processingView = null;
		}
	}

	public static boolean isCallable(Intent intent) {
		// True when at least one activity can handle the intent; null counts as not callable.
		return intent != null && !instance().getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static String getVersionName() {
		try {
			return instance().getPackageManager().getPackageInfo(instance().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name when the package can't be found.
			return "";
		}
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	// --- server

	public void login() {
		// Processing stays on until receiveLoginResponse turns it off, whether the login succeeds
		// or fails.
		ViewUtil.setProcessing(true);
		StormApi.instance().login(new StormApiRequestDelegate() {
			@Override
			public void apiCalledWithResult(StormHashMap result) {
				receiveLoginResponse(result);
			}
		});
	}

	/**
	 * The first successful login loads the game and starts the game loop; later ones only take
	 * in the new data.
	 */
	protected void receiveLoginResponse(StormHashMap result) {
		ViewUtil.setProcessing(false);
		// Either flag failing shows the connection-error dialog and leaves hasLoaded as it was, so
		// a later successful login still does the first-load steps.
		if (!result.getBoolean("success") || !StormApi.callSucceeded(result)) {
			ConnectionErrorDialogView.getView(currentActivity(), "").show();
			return;
		}
		// Login time and data are taken in on every successful login, the first and the later
		// ones.
		GameContext.instance().updateLoginTime();
		GameController.instance().processLoginResponse(result);
		if (!hasLoaded) {
			GameController.instance().loadGame();
			// Set right after loadGame, so from here on effectsEnabled reads the user info.
			hasLoaded = true;
			GameActivity gameActivity = CallCenter.getGameActivity();
			// Needs the game screen to exist by the time the first login answers.
			gameActivity.initialize();
			S8Activity.startUIEnabledMonitoring();
			GameController.instance().gameResumed();
			gameActivity.setDisplayState(GameDisplayState.Home);
		} else {
			CallCenter.getGameActivity().refreshHeader();
		}
	}

	/**
	 * Sends the store's pending changes (every 3 seconds from the game loop).
	 */
	public void saveFarmStateToServer() {
		// With no pending change events, no call is made at all.
		if (GameContext.instance().hasChangeEvents()) {
			StormApi.instance().applyChanges(new StormApiRequestDelegate() {
				@Override
				public void apiCalledWithResult(StormHashMap result) {
					receiveSaveFarmStateResponse(result);
				}
			});
		}
	}

	public void receiveSaveFarmStateResponse(StormHashMap result) {
		// Only a result marked connectionError shows the dialog, and only when none is already up,
		// so repeated failed saves don't stack dialogs.
		if (result != null && result.getBoolean("connectionError") && !ViewUtil.isConnectionErrorShowing()) {
			ConnectionErrorDialogView.getView(currentActivity(), "").show();
		}
	}
}
