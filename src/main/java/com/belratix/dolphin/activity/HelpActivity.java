/*
 * Shows the help web page from the user info's helpUrl with JavaScript on, plus a label made of
 * the app name and version. Back returns to the main menu, while dismissing finishes with a slide.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;

public class HelpActivity extends S8Activity {
	@Override
		protected void onCreate() {
		super.onCreate();
		
		this.setContentView(R.layout.help_activity);
		
		WebView wv = (WebView)this.findViewById(R.id.web_view);
		
		// the help page needs JavaScript
		wv.getSettings().setJavaScriptEnabled(true);
		// The URL comes from the loaded user info, so that info must be present before this screen
		// opens.
		wv.loadUrl(GameContext.instance().userInfo.helpUrl);
		
		TextView versionLabel = (TextView) this.findViewById(R.id.version_label);
		
		// For example, an app name "Story" and version "1.2" give the label "Story 1.2".
		String version = String.format("%s %s", 
				this.getResources().getString(R.string.app_name),
				AppBase.getVersionName());
		versionLabel.setText(version);	
	}
	
	public void refresh() {
	}

	@Override
	public void onBackPressed() {
		// When ViewUtil handles the back press itself, the navigation to the main menu is skipped.
		if (ViewUtil.handleBackPressed()) {
			return;
		}
		goBack(null);
	}
	
    public void goBack(@SuppressWarnings("unused") View sender) {
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }

	public void dismissed(@SuppressWarnings("unused") View sender) {
		this.finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
