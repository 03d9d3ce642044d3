/*
 * The constructor builds the editor from its layout and links the market tab to the doll display
 * and to this dialog, so choices in the market act on the doll shown above it. refresh fills
 * everything: the doll is read from the avatar JSON stored in the user info, then the market tab
 * is refreshed, then the coin and gem labels are set. Save turns the worn items into JSON, passes
 * them to ProfileActivity.setAvatar and closes. Save, the close button and any other dismissal all
 * end in the overridden dismiss.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.UserInfo;

import org.json.JSONObject;

/**
 * The avatar editor: the doll and the avatar market beneath it. Save keeps what the doll wears.
 * The callers slow the game loop and stop the 3D view while it is open; closing undoes that and,
 * on the game screen, brings back its home controls.
 */
public class ChangeAvatarDialogView extends DialogView {
	private AvatarDisplayView avatarDisplayView;
	private AvatarMarketTabView avatarMarketTabView;
	private TextView coinsLabel;
	private TextView gemsLabel;

	public ChangeAvatarDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.change_avatar_dialog_view, this, true);

		avatarDisplayView = (AvatarDisplayView) findViewById(R.id.avatar_display_view);
		avatarMarketTabView = (AvatarMarketTabView) findViewById(R.id.avatar_market_tab_view);
		// These two fields are the only link between the market tab, the doll it dresses and the
		// dialog that holds it; both are set before any tap can reach the tab.
		avatarMarketTabView.avatarDisplayView = avatarDisplayView;
		avatarMarketTabView.parentView = this;
		coinsLabel = (TextView) findViewById(R.id.coins_label);
		gemsLabel = (TextView) findViewById(R.id.gems_label);

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAvatar();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Only constructs the dialog; its doll, market and labels stay unfilled until refresh is
	 * called.
	 */
	public static ChangeAvatarDialogView dialog(GameActivity activity) {
		return new ChangeAvatarDialogView(activity);
	}

	/**
	 * The doll is always rebuilt from the saved avatar in the user info, so items tried on and not
	 * saved are gone after a refresh.
	 */
	public void refresh() {
		avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(GameContext.instance().userInfo.avatar));
		avatarMarketTabView.refresh();
		updateCoinsAndFavorPoints();
	}

	/**
	 * Coins come from userInfo.cash and gems from userInfo.favorAmount, both formatted by
	 * StringUtil.stringWithAmount.
	 */
	public void updateCoinsAndFavorPoints() {
		UserInfo userInfo = GameContext.instance().userInfo;
		coinsLabel.setText(StringUtil.stringWithAmount(userInfo.cash));
		gemsLabel.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
	}

	/**
	 * Sends the worn items to the server; its answer's user info brings the avatar it keeps, and a
	 * refusal leaves the avatar the player had.
	 */
	public void saveAvatar() {
		// The worn items map becomes a JSON object string; for example, a map with two entries
		// becomes an object with two keys.
		String avatar = new JSONObject(avatarDisplayView.getAvatar().items).toString();
		ProfileActivity.setAvatar(getContext(), avatar);
		// The dialog closes right after the request is handed off and does not wait for the
		// server's answer.
		dismiss();
	}

	@Override
	public void dismiss() {
		// Every exit path runs through here, so the previous update rate and the 3D rendering are
		// restored however the dialog closes.
		super.dismiss();
		GameController.instance().setUpdateRateToPreviousRate();
		// Rendering restarts on the game activity's GL view even when the dialog was opened from
		// another screen; only the home controls depend on which context opened it.
		GameActivity gameActivity = CallCenter.getGameActivity();
		gameActivity.getGLView().startRendering();
		// An identity check: the home controls return only when this dialog's context is the game
		// activity object itself.
		if (getContext() == gameActivity) {
			gameActivity.displayStateShowHome();
		}
	}
}
