/*
 * Makes the same avatar choice for a neighbor row, driven by the item's "avatar" JSON and the
 * shared AvatarThumbDisplayView flag.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.view.AvatarThumbDisplayView;
import com.belratix.dolphin.view.NeighborRowViewBase;

public class NeighborRowView extends NeighborRowViewBase
{
  private AvatarThumbDisplayView avatarDisplayView;
	
	public NeighborRowView(Context context)
	{
		super(context);
        
        // Found once after the base constructor and reused whenever the row is set up again.
        avatarDisplayView = (AvatarThumbDisplayView)findViewById(R.id.avatar_display_view);
	}

    @Override
    public void setUp(StormHashMap neighborItem) 
    {
        super.setUp(neighborItem);
        // Both branches set both views, so a recycled row never shows the avatar from its previous
        // mode; the thumbnail is rebuilt from the JSON on every call.
        if (AvatarThumbDisplayView.shouldShowAvatarThumbnail) {
            String avatarString = neighborItem.getString("avatar");
            avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(avatarString));
            
            if (avatarImageView != null) {
                avatarImageView.setVisibility(View.GONE);
            }
            
            avatarDisplayView.setVisibility(View.VISIBLE);
        } else {
            avatarImageView.setVisibility(View.VISIBLE);
            if(avatarDisplayView != null) {
                avatarDisplayView.setVisibility(View.GONE);
            }
        }
    }
}
