/*
 * Builds the visit result dialog in its constructor from the neighbor's name, avatar, cash and
 * experience. It shows either the bonus panel or the no-bonus panel. OK dismisses the dialog, and
 * every dismissal first refreshes the game screen's header.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Tells what visiting a neighbor's store earned; with nothing earned it says so.
 */
public class NeighborVisitBonusView extends DialogView {

	public NeighborVisitBonusView(Activity activity, String name, int cash, int experience, String avatar) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.neighbor_visit_bonus_view, this, true);

		((TextView) findViewById(R.id.name_label)).setText(name);
		((ImageView) findViewById(R.id.avatar_image_view)).setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(avatar));
		// Either amount being positive counts as earned. For example, cash 0 and experience 5
		// shows the bonus panel, while both at 0 shows the no-bonus panel. The amount labels are
		// filled in either case.
		boolean earned = cash > 0 || experience > 0;
		findViewById(R.id.show_bonus_view).setVisibility(earned ? View.VISIBLE : View.GONE);
		findViewById(R.id.no_bonus_view).setVisibility(earned ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.coins_label)).setText(String.format("+%d", cash));
		((TextView) findViewById(R.id.experience_label)).setText(String.format("+%d", experience));
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		// Refreshes before the base dismissal on every path that calls dismiss, not only the OK
		// button.
		CallCenter.getGameActivity().refreshHeader();
		super.dismiss();
	}
}
