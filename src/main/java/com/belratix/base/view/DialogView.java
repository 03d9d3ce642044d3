/*
 * Base dialog: subclasses inflate their content into it, a caller shows it as an overlay, and
 * dismiss removes it. The optional delegate is kept only until dismiss, which clears it before
 * calling back.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;

/**
 * Base of the dialogs: a full-screen view that dims and blocks what lies beneath it. show() puts
 * it on ViewUtil's overlay stack; dismiss() takes it off and tells the delegate.
 */
public class DialogView extends RelativeLayout {

	public interface Delegate {
		void dialogDidClose(View view);
	}

	protected StormHashMap dictionary;
	protected Delegate delegate;

	public DialogView(Context context) {
		super(context);
		setBackgroundColor(0x99000000);
		// Touches that miss the dialog's own views stop here.
		setClickable(true);
	}

	/**
	 * Takes the dictionary the dialog is described by (DialogManager.getView calls it).
	 */
	public void init(StormHashMap dictionary) {
		this.dictionary = dictionary;
	}

	public void show() {
		ViewUtil.showOverlay(this);
	}

	public void show(Delegate delegate) {
		this.delegate = delegate;
		show();
	}

	public void dismiss() {
		ViewUtil.hideOverlay(this);
		// The delegate is cleared before the callback, so a second dismiss, or one from inside
		// dialogDidClose, does not call it again.
		Delegate d = delegate;
		delegate = null;
		if (d != null) {
			d.dialogDidClose(this);
		}
	}
}
