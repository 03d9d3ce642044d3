/*
 * Fills a karma row through the base class, then chooses between the avatar thumbnail view, built
 * from the item's "avatar" JSON, and the base avatar image.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.view.AvatarThumbDisplayView;
import com.belratix.dolphin.view.KarmaRowViewBase;

public class KarmaRowView extends KarmaRowViewBase {
    private AvatarThumbDisplayView avatarDisplayView;

    public KarmaRowView(Context context) {
        super(context);

        avatarDisplayView = (AvatarThumbDisplayView) findViewById(R.id.avatar_display_view);
    }

    @Override
    public void setWithKarmaItem(StormHashMap karmaItem) {
        super.setWithKarmaItem(karmaItem);

        // The static flag on AvatarThumbDisplayView picks the thumbnail for every row at once; the
        // view not chosen is set to GONE so it takes no layout space.
        if (AvatarThumbDisplayView.shouldShowAvatarThumbnail) {
            String avatar = karmaItem.getString("avatar");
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
