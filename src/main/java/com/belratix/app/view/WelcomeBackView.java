/*
 * Builds the welcome-back dialog from two amounts the caller has already worked out: the coins
 * line is always filled, while the experience line shows only when it is positive. OK simply
 * dismisses.
 */
package com.belratix.app.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;

/**
 * Greets the returning player with the coins the store earned while they were away (and the
 * experience, when there is any).
 */
public class WelcomeBackView extends DialogView {

	public WelcomeBackView(Activity activity, int cashEarned, int experienceEarned) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.welcome_back_view, this, true);

		((TextView) findViewById(R.id.coins_earned_label)).setText(StringUtil.stringWithAmount(cashEarned));
		TextView experienceLabel = (TextView) findViewById(R.id.experience_label);
		experienceLabel.setText(String.format("+%d XP", experienceEarned));
		// GONE rather than INVISIBLE, so a zero or negative amount takes no room in the layout;
		// the text is set either way.
		experienceLabel.setVisibility(experienceEarned > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
