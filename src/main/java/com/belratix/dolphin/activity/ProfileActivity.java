/*
 * Shows the player's profile screen as three tabs, each a Refreshable view swapped into one
 * container, and relays comment, gift, group and avatar requests to StormApi. Each request turns
 * on ViewUtil's processing state. Its delegate turns that state off, shows the result through
 * DialogManager and refreshes whichever view is current. The tab that opens comes from
 * currentSection, which is public so the inherited state restore can set it before onCreate() runs
 * jumpToSection. The gift and avatar helpers are static, so other screens can call them with their
 * own view or context.
 */
package com.belratix.dolphin.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.R;
import com.belratix.app.view.ProfileDetailsView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ProfileCommentsView;
import com.belratix.dolphin.view.ProfileNewsFeedView;

import java.util.ArrayList;

public class ProfileActivity extends S8Activity {
    /**
     * Section keys matched by jumpToSection and stored in currentSection.
     */
    public static final String PROFILE = "profile";
    public static final String NEWSFEED = "newsfeed";
    public static final String COMMENTS = "comments";

    /**
     * Public so S8Activity.saveStates and restoreStates carry it across re-creation; null opens
     * the comments tab.
     */
    public String currentSection;
    protected ViewGroup xibContainer;
    /**
     * The view last placed in xibContainer; it stays null until a tab loads, and the response
     * handlers refresh it.
     */
    protected Refreshable currentView;

    ArrayList<Object> socialList;

    Button commentsButton;
    Button newsfeedButton;
    Button profileButton;
    @Override
    protected void onCreate() {
        super.onCreate();
        setContentView(R.layout.profile_activity);
        xibContainer = (ViewGroup)findViewById(R.id.xib_container);
        commentsButton = (Button)findViewById(R.id.karma_board_button);
        newsfeedButton = (Button)findViewById(R.id.my_neighbors_button);
        profileButton = (Button)findViewById(R.id.invite_friends_button);
        final UserInfo player = GameContext.instance().userInfo;
        if (player != null && player.name != null && player.name.length() > 0) {
            TextView profileTitle = (TextView)findViewById(R.id.profile_title);
            profileTitle.setText(player.name);
        }
        jumpToSection(currentSection);
    }

    // タイトルと現在のビューを再読み込みする
    public void refresh() {
        final UserInfo player = GameContext.instance().userInfo;
        if (player != null && player.name != null && player.name.length() > 0) {
            TextView profileTitle = (TextView)findViewById(R.id.profile_title);
            profileTitle.setText(player.name);
        }
        if (currentView != null) currentView.refresh();
    }

    /**
     * The three loaders follow one pattern. Each records the section, replaces the container's
     * only child with a new view for "me", marks the matching tab's background as selected and the
     * other two as plain, then refreshes the new view to load its data. The View argument is
     * unused, so jumpToSection passes null.
     */
    public void loadProfileView(View view)
    {
        currentSection = PROFILE;
        ProfileDetailsView newController = new ProfileDetailsView(this, "me");
        xibContainer.removeAllViews();
        xibContainer.addView(newController);
        commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments);
        newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed);
        profileButton.setBackgroundResource(R.drawable.dialog_tab_profile_selected);
        currentView = newController;
        currentView.refresh();
    }

    public void loadNewsfeedView(View view)
    {
        currentSection = NEWSFEED;
        ProfileNewsFeedView newController = new ProfileNewsFeedView(this, "me");
        xibContainer.removeAllViews();
        xibContainer.addView(newController);
        commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments);
        newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed_selected);
        profileButton.setBackgroundResource(R.drawable.dialog_tab_profile);
        currentView = newController;
        currentView.refresh();
    }

    public void loadCommentsView(View view)
    {
        // currentSection becomes COMMENTS even when there is no player, but then the container,
        // tab images and currentView are left as they were.
        currentSection = COMMENTS;
        final UserInfo player = GameContext.instance().userInfo;
        if (player != null) {
            ProfileCommentsView newController = new ProfileCommentsView(this, "me");
            xibContainer.removeAllViews();
            xibContainer.addView(newController);
            commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments_selected);
            newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed);
            profileButton.setBackgroundResource(R.drawable.dialog_tab_profile);
            currentView = newController;
            currentView.refresh();
        }
    }

    public void onBackPressed() {
        // A false result from ViewUtil means nothing claimed the press, so the activity leaves for
        // the main menu.
        if (ViewUtil.handleBackPressed() == false) {
            goBack(null);
        }
    }

    /**
     * Goes through transitToActivity, which also finishes this activity, unless another transition
     * began less than a second ago.
     */
    public void goBack(View view)
    {
        Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
        this.transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }

    public void removeGroupMember(String profileId) {
        StormApi.instance().removeGroupMember(profileId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                receiveProcessInviteResponse(result);
            }
        });
        ViewUtil.setProcessing(true);
    }

    /**
     * Clears the processing state before showing the result dialog, then reloads the current tab.
     */
    void receiveProcessInviteResponse(StormHashMap result) {
        ViewUtil.setProcessing(false);
        DialogManager.instance().showDialog(this, result);
        currentView.refresh();
    }

    public void dismissed(View view) {
        finish(R.anim.slide_left, AppBase.menuSlideInSound);
    }

    public void jumpToSection(String section)
    {
        // Any section other than PROFILE or NEWSFEED, including null, falls through to the
        // comments tab; calling equals on the constant keeps null from throwing.
        if (PROFILE.equals(section)) loadProfileView(null);
        else if (NEWSFEED.equals(section)) loadNewsfeedView(null);
        else loadCommentsView(null);
    }

    // ***********************************************
    //  コメント API を直接管理する
    // ***********************************************
    public void postComment(String comment, String profileId) {
        ViewUtil.setProcessing(true);
        StormApi.instance().postComment(comment, profileId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                receivePostCommentResponse(result);
            }
        });
    }

    /**
     * The hard refresh runs before the result dialog is shown.
     */
    void receivePostCommentResponse(StormHashMap result) {
        ViewUtil.setProcessing(false);
        if (currentView instanceof ProfileCommentsView) {
            ProfileCommentsView controller = (ProfileCommentsView)currentView;
            controller.hardRefresh();
        }
        DialogManager.instance().showDialog(this, result);
    }

    public void deleteComment(String commentId) {
        ViewUtil.setProcessing(true);
        StormApi.instance().deleteComment(commentId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                receiveDeleteCommentResponse(result);
            }
        });
    }

    void receiveDeleteCommentResponse(StormHashMap result) {
        ViewUtil.setProcessing(false);
        // As after a post, only a comments view is hard refreshed: the user may have switched tabs.
        if (currentView instanceof ProfileCommentsView) {
            ProfileCommentsView controller = (ProfileCommentsView)currentView;
            controller.hardRefresh();
        }
        DialogManager.instance().showDialog(this, result);
    }

    // ***********************************************
    //  Profile NewsFeed API を直接管理する
    // ***********************************************
    private static void didReceiveAcceptGiftDelegate(StormHashMap result, Refreshable currentView) {
        ViewUtil.setProcessing(false);
        S8Activity activity = AppBase.instance().currentActivity();
        DialogManager.instance().showDialog(activity, result);
        CallCenter.set("GiftActivity", "recipientAccountId", result.getInt("senderAccountId"));
        CallCenter.set("GiftActivity", "onClosePageName", "ProfileActivity");
        CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
        CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
        if (currentView != null) {
            currentView.refresh();
        }
    }

    /**
     * Unlike accept, this refreshes only a news feed view; any other view passed in is left alone.
     */
    private static void didReceiveIgnoreGiftDelegate(StormHashMap result, Refreshable currentView) {
        ViewUtil.setProcessing(false);
        S8Activity activity = AppBase.instance().currentActivity();
        DialogManager.instance().showDialog(activity, result);
        if (currentView != null && currentView instanceof ProfileNewsFeedView) {
            currentView.refresh();
        }
    }

    /**
     * Static so another screen can accept a gift and pass its own view to refresh; a null view
     * just skips the refresh.
     */
    public static void staticAcceptGift(String giftId, final Refreshable currentView) {
        StormApi.instance().acceptGift(giftId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                didReceiveAcceptGiftDelegate(result, currentView);
            }
        });
        ViewUtil.setProcessing(true);
    }

    /**
     * Passes the view current at call time, so the response refreshes that view even if another
     * tab has been loaded since.
     */
    public void acceptGift(String giftId) {
        staticAcceptGift(giftId, currentView);
    }

    public static void staticIgnoreGift(String giftId, final Refreshable currentView) {
        StormApi.instance().ignoreGift(giftId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                didReceiveIgnoreGiftDelegate(result, currentView);
            }
        });
        ViewUtil.setProcessing(true);
    }

    public void ignoreGift(String giftId) {
        staticIgnoreGift(giftId, currentView);
    }

    /**
     * On failure only the result dialog appears; on success a toast is shown and the screen is
     * refreshed. ProfileActivity is tested first because it is also Refreshable through
     * S8Activity, and that branch refreshes only its current tab, not the title.
     */
    public static void setAvatar(final Context context, String avatarItemKey) {
        ViewUtil.setProcessing(true);
        StormApi.instance().setAvatar(avatarItemKey, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                ViewUtil.setProcessing(false);
                if (! result.getBoolean("success")) {
                    DialogManager.instance().showDialog(context, result);
                }
                else {
                    
                    Toast.makeText(context, "Your avatar was successfully changed!", Toast.LENGTH_SHORT).show();
                    if (context instanceof ProfileActivity) {
                        ProfileActivity activity = (ProfileActivity)context;
                        activity.currentView.refresh();
                    }
                    else if (context instanceof Refreshable) {
                        Refreshable refreshable = (Refreshable)context;
                        refreshable.refresh();
                    }
                }
            }
        });
    }
    /**
     * Sends the same request with this activity as the context, so success refreshes the current
     * tab.
     */
    public void setAvatar(String avatarItemKey) {
        setAvatar(this, avatarItemKey);
    }
}
