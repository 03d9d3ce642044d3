/*
 * Label that recounts the seconds left until expiredTime against GameContext's clock and reposts
 * itself every second until none remain.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.model.GameContext;

/**
 * Counts down to a server time once a second ("2 hrs 5 mins left"); cleanup stops it.
 */
public class TimerView extends RelativeLayout {
	protected TextView timeLabel;
	protected int expiredTime;

	protected Runnable tick = new Runnable() {
		public void run() {
			// A past deadline clamps to 0, so the label shows the zero text once and the loop
			// stops.
			int left = Math.max(expiredTime - GameContext.instance().now(), 0);
			timeLabel.setText(StringUtil.shortTimeRemainingString(left));
			if (left > 0) {
				postDelayed(this, 1000);
			}
		}
	};

	public TimerView(Context context) {
		this(context, null);
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.timer_view, this, true);
		timeLabel = (TextView) findViewById(R.id.text_label);
	}

	public void setExpiredTime(int serverTime) {
		expiredTime = serverTime;
		// Removing any pending tick first keeps a single loop running even when the time is set
		// again.
		removeCallbacks(tick);
		tick.run();
	}

	/**
	 * Call this when the view goes away; otherwise the posted tick keeps firing until the
	 * deadline.
	 */
	public void cleanup() {
		removeCallbacks(tick);
	}
}
