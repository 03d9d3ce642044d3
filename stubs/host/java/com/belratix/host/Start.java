// The start of the program on this machine (README's second command), standing in for a device:
// Robolectric hosts the app, the game server stand-in answers its calls and the billing stand-in
// is bound for the gem store. It logs in, loads the store, prints the message center that opens
// at login and closes it, lets the game loop run, then prints what the screen shows and saves a
// picture of it under target/. Not part of the normal test run (its name matches no test
// pattern): mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
// (with -Dworld.player=newPlayer the server stand-in logs in its new player, who gets the tutorial).
package com.belratix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.host.billing.BillingService;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class Start {
	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = login(server);
			MessageCenterActivity center = messageCenter(game);
			if (center != null) {
				runGameLoop(500);
				System.out.println("=== the message center, opened at login:");
				printTexts(center.getWindow().getDecorView());
				center.findViewById(R.id.close_button).performClick();
			}
			runGameLoop(15000);
			print(game);
			save(game, new File("target/start-screen.png"));
		} finally {
			server.stop();
		}
	}

	/** As login, and the message center that the game opens at login is closed as a player would. */
	public static GameActivity launch(GameServer server) throws InterruptedException {
		GameActivity game = login(server);
		MessageCenterActivity center = messageCenter(game);
		if (center != null) {
			center.findViewById(R.id.close_button).performClick();
		}
		return game;
	}

	/**
	 * The message center that the game opened after the login (once the game loop has checked for
	 * new messages), built as the system would; null when it opened none.
	 */
	public static MessageCenterActivity messageCenter(GameActivity game) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		try {
			Field checked = GameControllerBase.class.getDeclaredField("messageCenterShownBefore");
			checked.setAccessible(true);
			while (!checked.getBoolean(GameController.instance()) && System.currentTimeMillis() < deadline) {
				idle(20);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Intent next = shadowOf(game).peekNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(MessageCenterActivity.class.getName())) {
			return null;
		}
		return Robolectric.buildActivity(MessageCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/**
	 * Points the app at the server stand-in, binds the billing stand-in, builds the launcher
	 * activity (through the manifest's App) and waits until the game has loaded.
	 */
	public static GameActivity login(GameServer server) throws InterruptedException {
		AppConfig.API_URL = server.apiUrl();
		BillingService.register();
		// a test before this one in the same JVM has loaded the game already: what that game still
		// holds to send is not for this server, and this login is waited for
		BoardManager.instance().reset();
		GameContext.instance().resetChangeEvents();
		UserInfo before = GameContext.instance().userInfo;
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		awaitLoaded();
		long deadline = System.currentTimeMillis() + 30000;
		while (before != null && GameContext.instance().userInfo == before && System.currentTimeMillis() < deadline) {
			idle(20);
		}
		return game;
	}

	public static void awaitLoaded() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!AppBase.hasLoaded && System.currentTimeMillis() < deadline) {
			idle(20);
		}
		if (!AppBase.hasLoaded) {
			throw new IllegalStateException("the game did not load");
		}
	}

	/** Lets the game loop (and the answers of the server) run on the main looper. */
	public static void runGameLoop(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle(10);
		}
	}

	/** The main looper's clock (which the game loop timers read) moves on with the real time. */
	private static void idle(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@SuppressWarnings("unchecked")
	private static void print(GameActivity game) throws Exception {
		View content = game.getWindow().getDecorView();
		System.out.println("=== header: level " + text(content, R.id.level_label)
				+ ", coins " + text(content, R.id.coins_label)
				+ ", gems " + text(content, R.id.gems_label)
				+ ", experience " + text(content, R.id.experience_label)
				+ ", rating " + text(content, R.id.rating_button));
		Field known = GameController.class.getDeclaredField("knownAvatars");
		known.setAccessible(true);
		int hosts = 0, customers = 0;
		for (Avatar avatar : (List<Avatar>) known.get(GameController.instance())) {
			if (avatar.state == Avatar.AvatarState.IsHost) {
				hosts++;
			} else if (avatar.isActive()) {
				customers++;
			}
		}
		System.out.println("=== board: " + Board.currentBoard().getCells().size() + " cells, " + hosts + " host, "
				+ customers + " customers in the store, drawn at " + game.getGLView().getCurrentFrameRate() + " frames/s");
		System.out.println("=== visible labels and buttons:");
		printTexts(content);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void save(GameActivity game, File file) throws Exception {
		View decor = game.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== picture: " + file.getAbsolutePath());
	}
}
