/*
 * Builds one-button message dialogs from a dictionary. The constructor inflates getLayout() and
 * wires the button. init maps the dictionary onto the header image, title, description and button
 * image. The button closes the dialog and then runs the dictionary's action. The static getView
 * factories build the dictionary from arguments and call init, so the dialog they return is ready
 * to show. showHeaderAndDescription and setImage are also used by other dialogs whose layouts have
 * the same view ids.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * A message with a header image and one button. The dictionary gives headerImage (a bundled file
 * name), description, and optionally title, buttonImage and the action the button runs through
 * DialogManager.handleAction.
 */
public class MessageDialogView extends DialogView {
	protected ImageView headerImage;
	protected TextView titleLabel;
	protected TextView descriptionLabel;
	protected ImageButton mainButton;

	public MessageDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getLayout is called from the constructor, so an override runs before the subclass's own
		// fields are initialised and must not depend on them. The chosen layout must contain all
		// four ids looked up below.
		inflater.inflate(getLayout(), this, true);

		headerImage = (ImageView) findViewById(R.id.header_image);
		titleLabel = (TextView) findViewById(R.id.header_label);
		descriptionLabel = (TextView) findViewById(R.id.description_label);
		mainButton = (ImageButton) findViewById(R.id.main_button);
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mainButtonClicked();
			}
		});
	}

	protected int getLayout() {
		return R.layout.message_dialog_view;
	}

	@Override
	public void init(StormHashMap dictionary) {
		super.init(dictionary);
		// The image name is resolved to a resource id at run time. setImage hides the view when
		// the id is not positive.
		setImage(headerImage, ImageUtil.getResourceIdByName(getContext(), dictionary.getString("headerImage")));
		String title = dictionary.getString("title");
		titleLabel.setText(title);
		// An empty title removes the label with GONE instead of leaving a blank line.
		titleLabel.setVisibility(title.length() == 0 ? View.GONE : View.VISIBLE);
		descriptionLabel.setText(dictionary.getString("description"));
		int buttonImageId = ImageUtil.getResourceIdByName(getContext(), dictionary.getString("buttonImage"));
		// When the button image does not resolve to a positive id, the layout's own button image
		// is kept.
		if (buttonImageId > 0) {
			mainButton.setImageResource(buttonImageId);
		}
	}

	/** The dictionary's headerImage and description in the dialog's header_image and description_label. */
	static void showHeaderAndDescription(View dialog, StormHashMap dictionary) {
		setImage((ImageView) dialog.findViewById(R.id.header_image),
				ImageUtil.getResourceIdByName(dialog.getContext(), dictionary.getString("headerImage")));
		((TextView) dialog.findViewById(R.id.description_label)).setText(dictionary.getString("description"));
	}

	/**
	 * A positive id sets the image and shows the view. Zero or a negative id hides it with GONE,
	 * so the layout closes the gap.
	 */
	protected static void setImage(ImageView view, int resourceId) {
		if (resourceId > 0) {
			view.setImageResource(resourceId);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the dialog, then runs its action, if any.
	 */
	public void mainButtonClicked() {
		// Dismisses first, so anything the action shows appears after this dialog has closed.
		dismiss();
		String action = dictionary.getString("action");
		if (action.length() > 0) {
			DialogManager.instance().handleAction(getContext(), action);
		}
	}

	public static MessageDialogView getView(Context context, StormHashMap dictionary) {
		MessageDialogView view = new MessageDialogView(context);
		view.init(dictionary);
		return view;
	}

	public static MessageDialogView getView(Context context, String headerImage, String description, String title,
			String buttonImage, String action) {
		// Uses the same keys that init reads. null arguments are stored as they are.
		StormHashMap dictionary = new StormHashMap();
		dictionary.put("headerImage", headerImage);
		dictionary.put("description", description);
		dictionary.put("title", title);
		dictionary.put("buttonImage", buttonImage);
		dictionary.put("action", action);
		return getView(context, dictionary);
	}

	public static MessageDialogView getView(Context context, int headerImageId, String description, String title,
			int buttonImageId, String action) {
		// Builds the dialog with null image names, then applies the given resource ids after init
		// has run, so they take the place of whatever init set.
		MessageDialogView view = getView(context, (String) null, description, title, null, action);
		setImage(view.headerImage, headerImageId);
		if (buttonImageId > 0) {
			view.mainButton.setImageResource(buttonImageId);
		}
		return view;
	}

	/**
	 * The success and failure variants differ only in the header image file. Title, button image
	 * and action are left null.
	 */
	public static MessageDialogView getViewWithSuccessMessage(Context context, String message) {
		return getView(context, "header_success.png", message, null, null, null);
	}

	public static MessageDialogView getViewWithFailureMessage(Context context, String message) {
		return getView(context, "header_failure.png", message, null, null, null);
	}
}
