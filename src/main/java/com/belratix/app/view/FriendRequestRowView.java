/*
 * Fills a friend-request row through the base setup, then shows either the avatar thumbnail, built
 * from the request's "avatar" JSON, or the base class's avatar image, and hides the other.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.view.AvatarThumbDisplayView;
import com.belratix.dolphin.view.FriendRequestRowViewBase;

public class FriendRequestRowView extends FriendRequestRowViewBase {
    private AvatarThumbDisplayView avatarDisplayView;

    public FriendRequestRowView(Context context) {
        super(context);

        avatarDisplayView = (AvatarThumbDisplayView) findViewById(R.id.avatar_display_view);
    }

    @Override
    public void setup(StormHashMap requestItem) {
        super.setup(requestItem);

        // One static flag decides for every row which avatar view is visible; the thumbnail view
        // is looked up once, in the constructor, from the row's layout.
        if (AvatarThumbDisplayView.shouldShowAvatarThumbnail) {
            String avatar = requestItem.getString("avatar");
            avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(avatar));

            if (avatarImageView != null) {
                avatarImageView.setVisibility(View.GONE);
            }
            avatarDisplayView.setVisibility(View.VISIBLE);
        } else {
            avatarImageView.setVisibility(View.VISIBLE);
            if (avatarDisplayView != null) {
                avatarDisplayView.setVisibility(View.GONE);
            }
        }
    }

}
