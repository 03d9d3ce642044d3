/*
 * Profile details panel that adds the player's avatar, happiness rating and neighbor count to the
 * base profile view, plus an info button for happiness and an avatar-change dialog.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.AvatarDisplayView;
import com.belratix.dolphin.view.ChangeAvatarDialogView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.ProfileDetailsViewBase;

public class ProfileDetailsView extends ProfileDetailsViewBase {

    protected AvatarDisplayView avatarDisplayView;
    protected TextView ratingLabel;

    public ProfileDetailsView( Context context, String profileId ) {
        super( context, profileId );

        avatarDisplayView = (AvatarDisplayView) this.findViewById( R.id.avatar_display_view );
        ratingLabel = (TextView)this.findViewById(R.id.rating_label);
        this.findViewById(R.id.happiness_info_button).setOnClickListener( new View.OnClickListener() {
            public void onClick(View button) {
                happinessInfoButtonPressed();
            }
        });
    }

    /**
     * Refreshes only when the profile id is "me"; for any other id neither the base refresh nor
     * these fields run. The neighbor label shows groupSize minus one, so a group size of 5 shows
     * 4.
     */
    public void refresh() {
        String me = "me";
        if( this.profileId.equals(me) ) {
            super.refresh();
            UserInfo ui = GameContext.instance().userInfo;
            neighborLabel.setText(String.valueOf(ui.groupSize - 1));
            ratingLabel.setText(String.valueOf(ui.happiness));
            this.avatarDisplayView.setupWithAvatar( ProfileAvatar.profileAvatarFromJson( ui.avatar ) );
        }
    }

    public void happinessInfoButtonPressed() {
        String headerImage = "header_success.png";
        String defaultText = this.getResources().getString(R.string.happiness_instruction);
        // Only the header image and the instruction text are passed; the other three arguments are
        // null.
        MessageDialogView mdv = MessageDialogView.getView( this.getContext(), headerImage, defaultText, null, null, null );
        mdv.show();
    }

    /**
     * Opens the avatar dialog, refreshes it once it is showing, then lowers the game controller
     * update rate to 6.0 and stops GL rendering behind it.
     */
    public void chooseAvatarButtonPressed() {
        ChangeAvatarDialogView changeAvatarDialogView = new ChangeAvatarDialogView(this.getContext());
        changeAvatarDialogView.show();
        changeAvatarDialogView.refresh();
        GameController.instance().setUpdateRate(6.0f);
        CallCenter.getGameActivity().getGLView().stopRendering();
    }

}
