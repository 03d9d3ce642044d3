/*
 * Tracks overlay views added to an activity's window and routes back and confirm key presses to
 * the topmost one. showOverlay appends to a static list, so the last entry is the top; hideOverlay
 * detaches the view from its parent and removes it from the list. The key handlers pick an action
 * by the top view's type, and the query methods answer from the same list.
 */
package com.belratix.base.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.MandatoryDialogView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.ProcessingView;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ViewUtil {
	/**
	 * Ordered by the time each overlay was shown; the last entry is treated as the visible top.
	 */
	private static List<View> showingOverlays = new LinkedList<View>();

	/**
	 * Checks only the top entry, not whether such a dialog is anywhere in the list.
	 */
	public static boolean isConnectionErrorShowing() {
		return showingOverlays.size() > 0
				&& showingOverlays.get(showingOverlays.size() - 1) instanceof ConnectionErrorDialogView;
	}

	public static boolean isProcessingShowing() {
		return showingOverlays.size() > 0
				&& showingOverlays.get(showingOverlays.size() - 1) instanceof ProcessingView;
	}

	/**
	 * Removes list entries but does not detach the views from their parents; non-dismissable
	 * mandatory dialogs and views whose context is the game activity are kept.
	 */
	public static void popAllOverlays() {
		Iterator<View> iterator = showingOverlays.iterator();
		while (iterator.hasNext()) {
			View view = iterator.next();

			if (view instanceof MandatoryDialogView && !((MandatoryDialogView)view).isDismissable()) {
				continue;
			} else if (view.getContext() == CallCenter.getGameActivity()) {
				continue;
			}

			iterator.remove();
		}
	}

	/**
	 * Returns true whenever any overlay is listed, so the press is consumed even when the top view
	 * ignores it.
	 */
	public static boolean handleBackPressed() {
		boolean handled = false;
		if (showingOverlays.size() > 0) {
			int location = showingOverlays.size() - 1;
			View view = showingOverlays.get(location);

			// A processing overlay swallows back presses so it cannot be closed by the user.
			if (view instanceof ProcessingView) {
				// ignore for processing view
			} else if (view instanceof MandatoryDialogView) {
				if (((MandatoryDialogView) view).isDismissable()) {
					((MandatoryDialogView) view).dismiss();
				} else {
					CallCenter.getGameActivity().exit();
				}
			} else if (view instanceof ConnectionErrorDialogView) {
				CallCenter.getGameActivity().exit();
			} else if (view instanceof DialogView) {
				((DialogView) view).dismiss();
			} else {
				hideOverlay(view);
			}

			handled = true;
		}

		return handled;
	}

	/**
	 * Returns true whenever any overlay is listed, even if the top view's type has no confirm
	 * action.
	 */
	public static boolean handleConfirmPressed() {
		boolean handled = false;
		if (showingOverlays.size() > 0) {
			int location = showingOverlays.size() - 1;
			View view = showingOverlays.get(location);

			if (view instanceof MessageDialogView) {
				((MessageDialogView) view).mainButtonClicked();
			} else if (view instanceof MandatoryDialogView) {
				if (((MandatoryDialogView) view).isDismissable()) {
					((MandatoryDialogView) view).dismiss();
				} else {
					CallCenter.getGameActivity().exit();
				}
			} else if (view instanceof ConnectionErrorDialogView) {
				((ConnectionErrorDialogView) view).tryAgain();
			}

			handled = true;
		}

		return handled;
	}

	/**
	 * The view's context must be an Activity, or the cast throws; the view fills the window on top
	 * of existing content.
	 */
	public static void showOverlay(View view) {
		Activity activity = (Activity) view.getContext();
		activity.getWindow().addContentView(view,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		showingOverlays.add(view);
	}

	/**
	 * Looks up removeView(View) by reflection on the parent's class; if that fails the error is
	 * logged and the list entry is still removed.
	 */
	public static void hideOverlay(View view) {
		ViewParent parent = view.getParent();
		if (parent != null) {
			try {
				Method removeViewMethod = parent.getClass().getMethod("removeView", View.class);
				removeViewMethod.invoke(parent, view);
			} catch (Exception e) {
				Log.d("Storm8", "can't remove view \"" + view.toString() + "\" from its parent", e);
			}
		}
		showingOverlays.remove(view);
	}

	public static void setProcessing(boolean isProcessing) {
		if (isProcessing) {
			AppBase.showProcessing();
		} else {
			AppBase.hideProcessing();
		}
	}

	public static boolean showingOverlay() {
		return !showingOverlays.isEmpty();
	}

	/**
	 * Matches any listed overlay, not just the top one, including subclasses of the given type.
	 */
	public static boolean showingOverlay(Class<? extends Object> view) {
		for(Object o : showingOverlays) {
			if (view.isInstance(o)) {
				return true;
			}
		}
		return false;
	}
}
