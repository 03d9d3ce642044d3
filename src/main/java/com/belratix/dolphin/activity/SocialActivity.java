/*
 * Social screen with three tabs (karma board, neighbor list, invite friends). Each tab swaps a
 * newly built view into xibContainer, highlights its tab button and refreshes it. Static helpers
 * send invites, accept or reject group invites and remove members. Inviting and accepting first
 * require a non-empty account name and then a non-empty user name, opening the matching dialog and
 * sending nothing if one is missing. Requests show the processing indicator, and responses go
 * through DialogManager and then refresh whichever activity is current. Before an invite by
 * account name, a static snapshot of the current quests is taken so quests completed by that
 * invite can be announced when the reply arrives.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.view.ChangeAccountNameDialogView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ChangeUserNameDialogView;
import com.belratix.dolphin.view.FriendListView;
import com.belratix.dolphin.view.KarmaBoardView;
import com.belratix.dolphin.view.NeighborListView;

import java.util.ArrayList;
import java.util.List;

public class SocialActivity extends S8Activity {
    /**
     * Section keys for jumpToSection; any other value, including null, opens the karma board.
     */
    public static final String INVITEFRIEND = "inviteFriend";
    public static final String KARMABOARD = "karmaBoard";
    public static final String NEIGHBORLIST = "neighborList";
    /**
     * Static, so the snapshot outlives the activity instance; it is set by
     * callInviteWithAccountNameApi and cleared by the invite response or dismissed.
     */
    private static List<Quest> currentQuestsBeforeInvitingNeighbor;
    /**
     * Read once in onCreate to pick the first tab; a null value leads to the karma board.
     */
    public String currentSection;
    protected Refreshable currentView;
    protected Button inviteFriendsButton;
    /**
     * Set when a name dialog is opened on this activity's behalf; both flags are reset at the
     * start of each instance invite or acceptInvite.
     */
    protected boolean isChangingAccountName;
    protected boolean isChangingUserName;
    protected Button karmaBoardButton;
    protected Button myNeighborsButton;
    /**
     * The pending account name and profile id are stored before the name check and cleared only
     * once the request is sent, so they remain set while a name dialog interrupts the flow.
     */
    protected String pendingAccountName;
    protected String pendingProfileId;
    protected ArrayList<Object> socialList;
    protected ViewGroup xibContainer;

    protected void onCreate() {
        super.onCreate();
        setContentView(R.layout.social_activity);
        this.xibContainer = (ViewGroup) findViewById(R.id.xib_container);
        this.karmaBoardButton = (Button) findViewById(R.id.karma_board_button);
        this.myNeighborsButton = (Button) findViewById(R.id.my_neighbors_button);
        this.inviteFriendsButton = (Button) findViewById(R.id.invite_friends_button);
        jumpToSection(this.currentSection);
    }

    public void refresh() {
        if (this.currentView != null) {
            this.currentView.refresh();
        }
    }

    /**
     * The activity may be null, for example when called from outside this screen; the dialog is
     * always built on the app's current activity.
     */
    public static void loadUserNameView(SocialActivity activity) {
        if (activity != null) {
            activity.isChangingUserName = true;
        }
        ChangeUserNameDialogView theDialog = new ChangeUserNameDialogView(AppBase.instance().currentActivity());
        ViewUtil.showOverlay(theDialog);
    }

    public static void loadAccountNameView(SocialActivity activity) {
        if (activity != null) {
            activity.isChangingAccountName = true;
        }
        ChangeAccountNameDialogView theDialog = new ChangeAccountNameDialogView(AppBase.instance().currentActivity());
        // The account name dialog is driven through setAccountName instead of being shown with
        // showOverlay as the user name dialog is.
        theDialog.setAccountName();
    }

    /**
     * Checks the account name before the user name and opens at most one dialog. If both are
     * empty, only the account name dialog opens and false is returned.
     */
    private static boolean checkAllNames(SocialActivity activity) {
        boolean checked = true;
        UserInfo theUser = GameContext.instance().userInfo;
        if (theUser.accountName == null || theUser.accountName.length() == 0) {
            loadAccountNameView(activity);
            checked = false;
        } else if (theUser.name == null || theUser.name.length() == 0) {
            loadUserNameView(activity);
            checked = false;
        }
        return checked;
    }

    static void callAcceptGroupInviteApi(String inviteProfileId) {
        // A null or empty id sends nothing and shows no processing indicator.
        if (inviteProfileId != null && inviteProfileId.length() > 0) {
            ViewUtil.setProcessing(true);
            StormApi.instance().acceptGroupInvite(inviteProfileId, new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap result) {
                    ViewUtil.setProcessing(false);
                    SocialActivity.receiveProcessInviteResponse(result);
                }
            });
        }
    }

    static void callInviteWithAccountNameApi(String accountName) {
        if (accountName != null && accountName.length() > 0) {
            ViewUtil.setProcessing(true);
            UserInfo user = GameContext.instance().userInfo;
            // Copies the current quest list before the request so it can be compared with the
            // quest state after the invite completes.
            currentQuestsBeforeInvitingNeighbor = new ArrayList(user.currentQuests());
            StormApi.instance().inviteWithAccountName(accountName, new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap result) {
                    ViewUtil.setProcessing(false);
                    SocialActivity.receiveSendAccountInviteResponse(result);
                }
            });
        }
    }

    /**
     * Each tab loader builds a new page, replaces the container's content, sets all three tab
     * backgrounds with only its own marked selected, and stores the page as currentView so refresh
     * reaches it.
     */
    public void loadInviteFriendView(View v) {
        FriendListView invitePage = new FriendListView(this);
        this.xibContainer.removeAllViews();
        this.xibContainer.addView(invitePage);
        this.karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board);
        this.myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors);
        this.inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends_selected);
        this.currentView = invitePage;
        this.currentView.refresh();
        System.gc();
    }

    public void loadNeighborListView(View v) {
        NeighborListView neighborListPage = new NeighborListView(this);
        this.xibContainer.removeAllViews();
        this.xibContainer.addView(neighborListPage);
        this.karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board);
        this.myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors_selected);
        this.inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends);
        this.currentView = neighborListPage;
        this.currentView.refresh();
        System.gc();
    }

    public void loadKarmaBoardView(View v) {
        KarmaBoardView karmaBoardPage = new KarmaBoardView(this);
        this.xibContainer.removeAllViews();
        this.xibContainer.addView(karmaBoardPage);
        this.karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board_selected);
        this.myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors);
        this.inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends);
        this.currentView = karmaBoardPage;
        this.currentView.refresh();
        System.gc();
    }

    /**
     * Overlays handle back first; only an unhandled press returns to the main menu.
     */
    public void onBackPressed() {
        if (!ViewUtil.handleBackPressed()) {
            goBack(null);
        }
    }

    public void goBack(View v) {
        Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }

    /**
     * Shows a mastery rank-up dialog for each quest found complete against the pre-invite
     * snapshot, clears the snapshot, refreshes the quest button, then shows the server result and
     * refreshes the current activity, which need not be this screen.
     */
    private static void receiveSendAccountInviteResponse(StormHashMap result) {
        S8Activity context = AppBase.instance().currentActivity();
        for (Quest theQuest : GameContext.instance().userInfo.findCompletedQuestsIn(currentQuestsBeforeInvitingNeighbor)) {
            BoardManagerBase.showQuestMasteryRankedUpDialogForQuest(theQuest);
        }
        currentQuestsBeforeInvitingNeighbor = null;
        CallCenter.getGameActivity().refreshQuestButton();
        DialogManager.instance().showDialog(context, result);
        context.refresh();
    }

    private static void receiveProcessInviteResponse(StormHashMap result) {
        S8Activity context = AppBase.instance().currentActivity();
        // Turns the indicator off here as well, because the reject and remove callbacks do not do
        // it themselves.
        ViewUtil.setProcessing(false);
        DialogManager.instance().showDialog(context, result);
        context.refresh();
    }

    /**
     * Sends the invite only when both names are present; otherwise the name dialog opened by
     * checkAllNames is the only effect.
     */
    public static void invite(SocialActivity activity, String accountName) {
        if (checkAllNames(activity)) {
            callInviteWithAccountNameApi(accountName);
            if (activity != null) {
                activity.pendingAccountName = null;
            }
        }
    }

    public void invite(String accountName) {
        this.isChangingAccountName = false;
        this.isChangingUserName = false;
        this.pendingAccountName = accountName;
        invite(this, accountName);
    }

    public static void acceptInvite(SocialActivity activity, String inviteProfileId) {
        if (checkAllNames(activity)) {
            callAcceptGroupInviteApi(inviteProfileId);
            if (activity != null) {
                activity.pendingProfileId = null;
            }
        }
    }

    public void acceptInvite(String inviteProfileId) {
        this.isChangingAccountName = false;
        this.isChangingUserName = false;
        this.pendingProfileId = inviteProfileId;
        acceptInvite(this, inviteProfileId);
    }

    /**
     * No name check here; the request is issued first and the processing indicator is turned on
     * after it.
     */
    public static void rejectInvite(SocialActivity activity, String inviteProfileId) {
        StormApi.instance().rejectGroupInvite(inviteProfileId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                SocialActivity.receiveProcessInviteResponse(result);
            }
        });
        ViewUtil.setProcessing(true);
    }

    public void rejectInvite(String inviteProfileId) {
        rejectInvite(this, inviteProfileId);
    }

    /**
     * Closes this screen first, then moves the game activity to the given member's board.
     */
    public void visit(String memberProfileId) {
        dismissed(null);
        CallCenter.getGameActivity().gotoFriendsBoard(memberProfileId);
    }

    public void removeGroupMember(String profileId) {
        StormApi.instance().removeGroupMember(profileId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                SocialActivity.receiveProcessInviteResponse(result);
            }
        });
        ViewUtil.setProcessing(true);
    }

    /**
     * Clearing the static snapshot here means a later invite response has no pre-invite quest list
     * to compare with.
     */
    public void dismissed(View v) {
        finish(R.anim.slide_left, AppBase.menuSlideInSound);
        currentQuestsBeforeInvitingNeighbor = null;
    }

    /**
     * Chooses the tab by section key, with the karma board as the fallback for unknown or null
     * keys.
     */
    public void jumpToSection(String section) {
        if (NEIGHBORLIST.equals(section)) {
            loadNeighborListView(null);
        } else if (INVITEFRIEND.equals(section)) {
            loadInviteFriendView(null);
        } else {
            loadKarmaBoardView(null);
        }
    }
}
