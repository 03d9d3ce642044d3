/*
 * Shows a rising, fading list of amount rows over the game. setupAnimatedLabel clears the rows,
 * adds one row per non-zero amount and places the view by its measured size. animate_2 then makes
 * the view visible and plays the animation, after which the view hides and empties itself again.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

/**
 * A floating label of gains and costs ("+1,500" beside a coin) that rises and fades over the game.
 * Its data lists pairs of amount and drawable id; the center is in screen pixels.
 */
public class AnimatedLabelView extends RelativeLayout {
	public static class AnimatedLabelViewInfo {
		public List<Long> data;
		public CGPoint center;

		public AnimatedLabelViewInfo(List<Long> data, CGPoint center) {
			this.data = data;
			this.center = center;
		}
	}

	protected LinearLayout rows;

	public AnimatedLabelView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.animated_label_view, this, true);
		rows = (LinearLayout) findViewById(R.id.content_view);
		// Stays invisible until animate_2, so setup can measure and place the label unseen.
		setVisibility(View.INVISIBLE);
	}

	public void initialize() {
		// Stops a running rise so that a reused label starts fresh.
		clearAnimation();
		rows.removeAllViews();
	}

	protected void addRow(String text, int drawableId) {
		TextView row = new TextView(getContext());
		row.setTextColor(Color.WHITE);
		row.setTextSize(16);
		row.setShadowLayer(2, 1, 1, Color.BLACK);
		row.setText(text);
		// drawableId is a drawable resource shown left of the text; 0 shows none.
		row.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		rows.addView(row);
	}

	public void setCoins(String text) {
		addRow(text, R.drawable.coins_small);
	}

	public void setGems(String text) {
		addRow(text, R.drawable.gem_small);
	}

	public void setExperience(String text) {
		addRow(text, R.drawable.exp_small);
	}

	public void setKarma(String text) {
		addRow(text, R.drawable.karma_small);
	}

	public void setWater(String text) {
		addRow(text, R.drawable.water_small);
	}

	/** Places the label's middle on the screen point. */
	public void setCenter(int x, int y) {
		// Measuring with no limits gives the label's natural size before layout, which the margins
		// below need.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int[] origin = new int[2];
		((View) getParent()).getLocationOnScreen(origin);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The margins are relative to the parent, so its screen position is subtracted. Example:
		// point (500, 300), parent at (0, 100) and a label of 120 by 40 give margins 440 and 180.
		params.leftMargin = x - origin[0] - getMeasuredWidth() / 2;
		params.topMargin = y - origin[1] - getMeasuredHeight() / 2;
		setLayoutParams(params);
	}

	/** Zero amounts are left out; amounts get a sign and grouping, e.g. "+1,500". */
	public void setupAnimatedLabel(List<Long> data, CGPoint center) {
		initialize();
		// Reads (amount, drawable id) pairs; a trailing odd entry is ignored.
		for (int i = 0; i + 1 < data.size(); i += 2) {
			long amount = data.get(i);
			if (amount != 0) {
				// The grouping character follows the default locale; a negative amount such as
				// -200 shows as -200.
				addRow(String.format("%+,d", amount), data.get(i + 1).intValue());
			}
		}
		// Truncates the fractional point to whole pixels.
		setCenter((int) center.x, (int) center.y);
	}

	public void setupAnimatedLabel(List<Long> data, Vertex point) {
		// Asks the current scene for the screen point of the world vertex.
		setupAnimatedLabel(data, DriveEngine.currentScene.screenCoordinatesForVertex(point));
	}

	/**
	 * Rises and fades (anim animated_label), then hides and empties, so a later setVisibility of
	 * all labels shows no old amounts.
	 */
	public void animate_2() {
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animated_label);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {
			}

			public void onAnimationRepeat(Animation a) {
			}

			public void onAnimationEnd(Animation a) {
				setVisibility(View.INVISIBLE);
				rows.removeAllViews();
			}
		});
		// The view must be visible before startAnimation, or the animation runs unseen.
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}
}
