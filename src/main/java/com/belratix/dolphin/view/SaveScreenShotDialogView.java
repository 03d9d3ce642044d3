/*
 * Dialog that shows a screenshot bitmap and turns each of its three buttons into one Delegate
 * call. It never dismisses itself, so closing is up to the delegate.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;

/**
 * Shows a taken screenshot and hands the choice (save, publish, discard) to its delegate, which
 * also closes the dialog.
 */
public class SaveScreenShotDialogView extends DialogView {

	/**
	 * Each method answers one button: close calls discard, and the other two call their namesakes.
	 */
	public interface Delegate {
		void discard();

		void saveToPhotos();

		void publishToFacebook();
	}

	/**
	 * The listeners capture the delegate, so it must not be null, and it stays referenced for as
	 * long as the dialog is.
	 */
	public SaveScreenShotDialogView(Context context, Bitmap image, final Delegate screenShotDelegate) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.save_screen_shot_dialog_view, this, true);

		((ImageView) findViewById(R.id.screen_shot_image_view)).setImageBitmap(image);
		findViewById(R.id.save_to_photos_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				screenShotDelegate.saveToPhotos();
			}
		});
		findViewById(R.id.publish_to_facebook_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				screenShotDelegate.publishToFacebook();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				screenShotDelegate.discard();
			}
		});
	}

	/**
	 * Same as calling the constructor.
	 */
	public static SaveScreenShotDialogView dialogWithImage(Context context, Bitmap image, Delegate screenShotDelegate) {
		return new SaveScreenShotDialogView(context, image, screenShotDelegate);
	}
}
