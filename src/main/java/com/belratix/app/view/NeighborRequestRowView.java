/*
 * Fills a neighbor request row and chooses which avatar to show. When the shared
 * AvatarThumbDisplayView flag is on, it displays an avatar parsed from the request's "avatar" JSON
 * and hides the plain image; otherwise it shows the plain image.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.view.AvatarThumbDisplayView;
import com.belratix.dolphin.view.NeighborRequestRowViewBase;

public class NeighborRequestRowView extends NeighborRequestRowViewBase {
    protected AvatarThumbDisplayView avatarDisplayView;
  public NeighborRequestRowView(Context context) {
    super(context);
    // Looked up once after the base constructor and reused for every request bound to this row.
    avatarDisplayView = (AvatarThumbDisplayView) findViewById(R.id.avatar_display_view);
  }
  
  @Override
  public void setWithRequestItem(StormHashMap requestItem) {
    super.setWithRequestItem(requestItem);
    // Each call sets the visibility of both views, so a reused row shows the right one whichever
    // mode it was last in.
    if (AvatarThumbDisplayView.shouldShowAvatarThumbnail) 
    {
        String avatarString = requestItem.getString("avatar");
        avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(avatarString));
        avatarDisplayView.setVisibility(View.VISIBLE);
        if (avatarImageView != null) {
            avatarImageView.setVisibility(View.GONE);
        }
    } else {
        avatarImageView.setVisibility(View.VISIBLE);
        if(avatarDisplayView != null) {
            avatarDisplayView.setVisibility(View.GONE);  
        }
    }  
  }
}
