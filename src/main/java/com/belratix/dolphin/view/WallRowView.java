/*
 * Renders one comment row on a wall: it inflates its layout, shows the sender's name, message and
 * age, and wires its tap targets. setWithProfileId fills the row and stores fromId and messageId,
 * which the click handlers read later, so it should run before the row is shown. The name label
 * and arrow both lead to the sender's board, and the remove button deletes the comment. Neither
 * action does anything unless the host context is one of the activities checked for.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.VisitingActivity;
import com.belratix.dolphin.model.GameContext;

public class WallRowView extends RelativeLayout {
	TextView nameLabel;
	TextView messageLabel;
	TextView dateLabel;
	
	String profileId;
	ImageButton removeCommentButton;
	ImageView arrowImage;
	String fromId;
	String messageId;
	
	public WallRowView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.wall_row_view, this, true);
		
		// The name label is a Button in the layout, so the sender's name itself is tappable.
		nameLabel = (Button)findViewById(R.id.name_label);
		nameLabel.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View sender) {
				goToFriendsFarm(sender);
			}
		});
		messageLabel = (TextView)findViewById(R.id.message_label);
		dateLabel = (TextView)findViewById(R.id.date_label);
		removeCommentButton = (ImageButton)findViewById(R.id.remove_comment_button);
		arrowImage = (ImageView)findViewById(R.id.small_right_arrow);
		// The arrow stays hidden until setWithProfileId is called with a non-empty profile id.
		arrowImage.setVisibility(View.INVISIBLE);
		arrowImage.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View sender) {
				goToFriendsFarm(sender);
			}
		});
		removeCommentButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View sender) {
				removeComment(sender);
			}
		});
		
	}
	/**
	 * Dismisses the hosting screen first, then asks the game activity to open the board of fromId.
	 * fromId is null if setWithProfileId has not run yet.
	 */
	protected void goToFriendsFarm(View sender) {
		if ( getContext() instanceof ProfileActivity ) {
			((ProfileActivity)getContext()).dismissed(sender);
			CallCenter.getGameActivity().gotoFriendsBoard(fromId);
		}
		else if ( getContext() instanceof VisitingActivity ) {
			((VisitingActivity)getContext()).dismissed(sender);
			CallCenter.getGameActivity().gotoFriendsBoard(fromId);
		}
	}
	public void setWithProfileId(String profileId,String name,String fromId,String message,String messageId,int serverCreatedTime) {
		this.profileId = profileId;
		this.fromId = fromId;
		
		// profileId must be non-null, because length() is called on it. An empty id hides both the
		// name and the arrow.
		if ( profileId.length() > 0 ) {
			nameLabel.setVisibility(View.VISIBLE);
			arrowImage.setVisibility(View.VISIBLE);
			nameLabel.setText(name);			
		}
		else {
			nameLabel.setVisibility(View.INVISIBLE);
			arrowImage.setVisibility(View.INVISIBLE);
		}
		messageLabel.setText(message);
		this.messageId = messageId;
		
		// The remove button shows only on the "me" wall, and only when the message id is not "-1".
		if ( this.profileId.equals("me") && messageId.equals("-1") == false ) {
			removeCommentButton.setVisibility(View.VISIBLE);
		}
		else {
			removeCommentButton.setVisibility(View.GONE);
		}
		
		// Cleared first so a reused row never keeps the previous comment's age.
		dateLabel.setText("");
		if ( serverCreatedTime > 0 ) {			
			int now = GameContext.instance().now();
			// For example, created at 1000 and now at 1600 gives 600. A zero or negative interval
			// leaves the label blank.
			int timeInterval = now - serverCreatedTime;
			if ( timeInterval > 0 ) {				
				dateLabel.setText(StringUtil.friendlyStringForTimeInterval(timeInterval));
			}
		}
	}
	
	/**
	 * Only a ProfileActivity host can delete. It refreshes straight after, so the deleted row
	 * disappears from the list.
	 */
	protected void removeComment(View sender) {
		if ( getContext() instanceof ProfileActivity ) {
			ProfileActivity profileActivity = (ProfileActivity)getContext();
			profileActivity.deleteComment(messageId);
			profileActivity.refresh();			
		}
	}
	
}
