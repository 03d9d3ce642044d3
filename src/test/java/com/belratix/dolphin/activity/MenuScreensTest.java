/*
 * Opens the game's menu screens against a local GameServer and checks what each one does. The
 * settings switches queue change events that the server acknowledges. The camera saves or discards
 * a screenshot, help loads the server's help page, and invite builds a mail intent. Finally, the
 * main menu's buttons each start their screen. Most screens are built directly with Robolectric,
 * and each wait pumps the game loop until an answer or overlay appears.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.SaveScreenShotDialogView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class MenuScreensTest {
	private GameServer server;

	@Before
	public void launch() throws Exception {
		server = GameServer.start();
		Start.launch(server);
		ViewUtil.handleBackPressed(); // the welcome back view
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void settingsSwitchesChangeTheUserInfoAndTheServerTakesTheChange() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		UserInfo userInfo = GameContext.instance().userInfo;
		ImageButton music = (ImageButton) settings.findViewById(R.id.music_switch);
		ImageButton comments = (ImageButton) settings.findViewById(R.id.notify_comments_switch);
		assertTrue(userInfo.isMusicSoundEnabled && userInfo.isNotifyCommentsEnabled);
		// A switch's state shows only in the drawable resource it was given: selected when on,
		// plain when off.
		assertEquals(R.drawable.dialog_checkbutton_selected, shadowOf(music.getDrawable()).getCreatedFromResId());

		music.performClick();
		comments.performClick();
		assertFalse(userInfo.isMusicSoundEnabled);
		assertFalse(userInfo.isNotifyCommentsEnabled);
		assertEquals(R.drawable.dialog_checkbutton, shadowOf(music.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dialog_checkbutton, shadowOf(comments.getDrawable()).getCreatedFromResId());
		// One change event is queued per switched setting, and the events stay queued until the
		// next API call.
		assertEquals(2, GameContext.instance().getNumberOfChangeEvents());

		// the next call carries both changes; the server acknowledges them
		final StormHashMap[] answer = new StormHashMap[1];
		// applyChanges sends the queued events. The anonymous delegate stores the answer in a
		// one-element array because a captured local must be effectively final.
		StormApi.instance().applyChanges(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				answer[0] = result;
			}
		});
		long deadline = System.currentTimeMillis() + 10000;
		// The answer is delivered while the game loop runs, so the loop is pumped for up to ten
		// seconds.
		while (answer[0] == null && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
		assertFalse(GameContext.instance().hasChangeEvents());
		assertTrue(answer[0].getBoolean("success"));
		// The version the server acknowledged must equal the one userInfo ended with.
		assertEquals(userInfo.changeEventVersion, answer[0].getInt("changeEventVersion"));

		// and back on
		music.performClick();
		assertTrue(userInfo.isMusicSoundEnabled);
		assertEquals(R.drawable.dialog_checkbutton_selected, shadowOf(music.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theCameraCapturesTheBoardAndTheShotIsSavedOrDiscarded() throws Exception {
		// The counts below assume the pictures directory holds only what this test saves.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		ScreenShotActivity camera = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
		SaveScreenShotDialogView dialog = takePicture(camera);
		dialog.findViewById(R.id.save_to_photos_button).performClick();
		File[] saved = pictures.listFiles();
		// Saving writes exactly one non-empty PNG and closes both the dialog and the camera
		// screen.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
		assertFalse(ViewUtil.showingOverlay(SaveScreenShotDialogView.class));
		assertTrue(camera.isFinishing());

		camera = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
		dialog = takePicture(camera);
		// Closing discards the shot, so the count stays at the one file saved before.
		dialog.findViewById(R.id.close_button).performClick();
		assertFalse(ViewUtil.showingOverlay(SaveScreenShotDialogView.class));
		// A second shot that is closed adds no file to the directory.
		assertEquals(1, pictures.listFiles().length);
	}

	private static SaveScreenShotDialogView takePicture(ScreenShotActivity camera) throws Exception {
		camera.findViewById(R.id.camera_button).performClick();
		// The camera button is expected to be disabled while the capture runs and to be enabled
		// again once the save dialog shows.
		assertFalse(camera.findViewById(R.id.camera_button).isEnabled());
		long deadline = System.currentTimeMillis() + 10000;
		while (!ViewUtil.showingOverlay(SaveScreenShotDialogView.class) && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(50);
		}
		assertTrue(camera.findViewById(R.id.camera_button).isEnabled());
		// The dialog is searched for in the camera's window, since it is an overlay rather than a
		// separate activity.
		SaveScreenShotDialogView dialog = find(camera.getWindow().getDecorView(), SaveScreenShotDialogView.class);
		assertNotNull(dialog);
		return dialog;
	}

	@Test
	public void helpShowsTheHelpPageAndTheInviteMailCarriesTheInvitation() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView web = (WebView) help.findViewById(R.id.web_view);
		// The help page sits next to api.php on the same server, and JavaScript must be enabled
		// for it.
		assertEquals(server.apiUrl().replace("api.php", "help.html"), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// a mail app, but no text messaging app
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail.app";
		mail.activityInfo.name = "mail.app.Compose";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		assertEquals(View.GONE, invite.findViewById(R.id.invite_with_text_button).getVisibility());
		View email = invite.findViewById(R.id.invite_with_email_button);
		assertEquals(View.VISIBLE, email.getVisibility());
		email.performClick();

		// The email button starts a chooser that wraps the send intent, whose subject and body
		// come from appConstants.
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		AppConstants constants = GameContext.instance().appConstants;
		assertEquals("Visit my store", constants.invitationEmailSubject);
		assertEquals(constants.invitationEmailSubject, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(constants.invitationEmailBody, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eachMainMenuButtonOpensItsScreen() throws Exception {
		// Pairs of a button label and the simple class name of the activity it must start.
		String[][] buttons = {{"Profile", "ProfileActivity"}, {"Neighbors", "SocialActivity"},
				{"Settings", "SettingsActivity"}, {"Help", "HelpActivity"}, {"Storage", "StorageActivity"},
				{"Invite Friends", "InviteActivity"}};
		for (String[] button : buttons) {
			// A fresh menu is built for each button, because each click finishes the menu.
			MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			// The buttons are the direct children of the first view in the content frame. Every
			// child is cast to Button, so any other view there fails the test.
			ViewGroup list = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (((Button) list.getChildAt(i)).getText().toString().equals(button[0])) {
					list.getChildAt(i).performClick();
				}
			}
			// getNextStartedActivity returns null if no button matched the label, which
			// assertNotNull reports with the label.
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertNotNull(button[0], next);
			assertTrue(button[0], next.getComponent().getClassName().endsWith("." + button[1]));
			assertTrue(menu.isFinishing());
		}
	}

	/**
	 * Depth-first search that returns the first view of the given type, the root included, or null
	 * if there is none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
