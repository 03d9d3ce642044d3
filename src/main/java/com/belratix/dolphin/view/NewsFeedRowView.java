/*
 * Shows one news feed entry: sender name, message text, a relative age and an optional delete
 * button. setUp fills the row and stores the sender id and message id that the click handlers read
 * later. Tapping the name or arrow closes the hosting profile screen and opens the sender's board.
 * Tapping delete asks that same screen to delete the message. Both handlers do nothing unless the
 * context is a ProfileActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GameContext;

public class NewsFeedRowView extends FrameLayout {
  protected TextView nameButton;
  protected TextView messageLabel;
  protected ImageButton removeCommentButton;
  protected ImageView arrowImage;
  protected TextView dateLabel;

  /**
   * Read by the click listeners at click time, so they follow the latest setUp of a reused row.
   */
  protected String fromId;
  protected String messageId;
  protected String profileId;

  public NewsFeedRowView(Context context) {
    super(context);
    init();
  }

  protected void init() {
    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.news_feed_row_view, this, true);

    nameButton = (TextView)findViewById(R.id.name_button);
    messageLabel = (TextView)findViewById(R.id.message_label);
    arrowImage = (ImageView)findViewById(R.id.arrow_button);
    removeCommentButton = (ImageButton)findViewById(R.id.remove_comment_button);
    dateLabel = (TextView)findViewById(R.id.date_label);

    OnClickListener onClickListener = new OnClickListener() {
        public void onClick(View v) {
          if (getContext() instanceof ProfileActivity) {
            ProfileActivity pvc = (ProfileActivity)getContext();
            // The profile screen is dismissed before the game activity moves to the sender's
            // board.
            pvc.dismissed(v);
            CallCenter.getGameActivity().gotoFriendsBoard(fromId);
          }
        }
      };
    nameButton.setOnClickListener(onClickListener);
    arrowImage = (ImageView)findViewById(R.id.arrow_button);
    arrowImage.setOnClickListener(onClickListener);

    removeCommentButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          if (getContext() instanceof ProfileActivity) {
            ProfileActivity pvc = (ProfileActivity)getContext();
            pvc.deleteComment(messageId);
          }
        }
      });
  }


  public void playTapSound() {
    AppBase.instance().playTapSound();
  }
  
  public void setUp(String argProfileId, String nameString, String argFromId, String messageString, String argMessageId,
		  int serverCreatedTime) {
	  profileId = argProfileId;
	  fromId = argFromId;

	  // profileId and argMessageId must not be null, since length and equals are called on them;
	  // an empty profileId hides the name and arrow but keeps their space (INVISIBLE).
	  if (profileId.length() > 0) {
		  nameButton.setVisibility(View.VISIBLE);
		  arrowImage.setVisibility(View.VISIBLE);
		  nameButton.setText(nameString);
	  } else {
		  nameButton.setVisibility(View.INVISIBLE);
		  arrowImage.setVisibility(View.INVISIBLE);
	  }
	  messageLabel.setText(messageString);
	  messageId=argMessageId;
	  
	  // Delete is offered only on the "me" profile and only for a message whose id is not "-1";
	  // GONE removes the button from the layout.
	  if((profileId.equals("me")&&!messageId.equals("-1")))
		  removeCommentButton.setVisibility(VISIBLE);
	  else
		  removeCommentButton.setVisibility(GONE);
	  
	  // Cleared first so a reused row never keeps an older date.
	  dateLabel.setText("");
	  if (serverCreatedTime > 0) {
		  // Age in the units of GameContext.now(): now 1000 and created 940 give 60, which is
		  // passed to the formatter; a zero or negative gap leaves the label blank.
		  int timeInterval=GameContext.instance().now()-serverCreatedTime;
		  if (timeInterval > 0) {
			  dateLabel.setText(StringUtil.friendlyStringForTimeInterval(timeInterval));
		  }
	  }
  }
}
