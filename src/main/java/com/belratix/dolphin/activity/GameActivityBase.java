/*
 * Hosts the game screen: a GL surface with an inflated layout of header labels and tool,
 * navigation, friend and tutorial views on top, plus item panels and a pool of floating reward
 * labels. onCreate builds these layers and then asks AppBase to log in; initialize runs once the
 * game has loaded and sets the flag that later refreshes check. A display state decides which
 * overlays show, and the market tab flag marks store editing, which changes the back key and the
 * edit panel. Most other methods forward to GameController, BoardManager and GameContext, or open
 * screens by name.
 */
package com.belratix.dolphin.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.AnimatedLabelView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.QuestProgressDialogView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The game screen: the board's GL view with the header, tools, navigation, tutorial and visitor
 * views laid over it. It logs in when created; the game is loaded when the answer comes.
 */
public class GameActivityBase extends S8Activity {
	public enum GameDisplayState { Home, Design, FriendMenu, CashFpStore }

	private GLView glView;
	protected View contentView;
	protected ViewGroup marketView;
	/**
	 * Cash shown by the last refreshHeader; coinsAnimation puts it back on the label.
	 */
	protected long oldCashValue;
	/**
	 * Current interaction mode; setting it to 0 may also bring the tools back.
	 */
	public int mode;
	protected int currentItemId = ItemBase.ITEM_ID_CLEARED;
	/**
	 * Set by initialize; until then onResume skips the header refresh.
	 */
	protected boolean initialized;
	protected boolean marketTabMode;
	/**
	 * True between onResume and onPause.
	 */
	private boolean active;
	private GameDisplayState displayState = GameDisplayState.Home;

	protected TextView coinsLabel;
	protected TextView gemsLabel;
	protected TextView levelLabel;
	protected TextView experienceLabel;
	protected ProgressBar karmaBarView;
	protected TextView karmaLabel;
	protected TextView wateringLabel;
	protected View toolMenuView;
	protected View navigationView;
	protected View friendMenuView;
	protected View tutorialView;
	public TextView tutorialLabel;
	protected View toolsArrowView;
	protected View visitorHomeArrowView;
	public View mainMenuButton;
	public View marketButton;
	public View visitorHomeButton;
	protected View[] questButtons;

	private ItemDetailsView itemDetailsView;
	private ItemModifyView itemModifyView;
	/**
	 * Created on first use and holds four labels that are reused in turn.
	 */
	private Queue<AnimatedLabelView> animatedLabelLoop;
	/**
	 * Labels queued by addNewAnimatedLabel; they are shown and cleared by
	 * showDynamicAnimatedLabels.
	 */
	private List<AnimatedLabelView.AnimatedLabelViewInfo> dynamicAnimatedLabels = new ArrayList<AnimatedLabelView.AnimatedLabelViewInfo>();

	@Override
	protected void onCreate() {
		// Screen metrics are set up before any view is built.
		ScreenMetrics.initialize(this);

		// The GL view exists before the first onResume starts it.
		glView = new GLView(this);
		// The GL view is the base content; the later addContentView calls stack the layout and the
		// market view above it.
		setContentView(glView);

		LayoutInflater inflater = getLayoutInflater();
		contentView = inflater.inflate(R.layout.main_activity, null, false);
		ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(contentView, fill);

		infoMessageView = contentView.findViewById(R.id.info_message_view);
		infoMessageLabel = (TextView) contentView.findViewById(R.id.info_message_label);

		// A subclass may create marketView while it binds its views; the market view is added
		// above the layout only if it exists.
		initializeContentView();
		if (marketView != null) {
			addContentView(marketView, fill);
		}

		// Both panels place themselves with RelativeLayout margins on the game screen's layout.
		itemDetailsView = new ItemDetailsView(this);
		itemModifyView = new ItemModifyView(this);
		((RelativeLayout) contentView).addView(itemDetailsView);
		((RelativeLayout) contentView).addView(itemModifyView);
		itemDetailsView.setVisibility(View.GONE);
		itemModifyView.setVisibility(View.GONE);

		setUpDelegate();
		// The store manager is given this activity as its context.
		StoreManager.instance().setContext(this);

		// Login comes last, so every view already exists by the time its answer loads the game.
		AppBase.instance().login();
	}

	/**
	 * Binds the views of the game screen layout; subclasses bind theirs after calling this.
	 */
	protected void initializeContentView() {
		// Every id must exist in main_activity; a missing one leaves a null field, and the
		// visibility calls below would then fail.
		coinsLabel = (TextView) contentView.findViewById(R.id.coins_label);
		gemsLabel = (TextView) contentView.findViewById(R.id.gems_label);
		levelLabel = (TextView) contentView.findViewById(R.id.level_label);
		experienceLabel = (TextView) contentView.findViewById(R.id.experience_label);
		karmaBarView = (ProgressBar) contentView.findViewById(R.id.karma_bar_view);
		karmaLabel = (TextView) contentView.findViewById(R.id.karma_label);
		wateringLabel = (TextView) contentView.findViewById(R.id.watering_label);
		toolMenuView = contentView.findViewById(R.id.tool_menu_view);
		navigationView = contentView.findViewById(R.id.button_layout);
		friendMenuView = contentView.findViewById(R.id.friend_menu_view);
		tutorialView = contentView.findViewById(R.id.tutorial_view);
		tutorialLabel = (TextView) contentView.findViewById(R.id.tutorial_label);
		toolsArrowView = contentView.findViewById(R.id.tutorial_arrow);
		visitorHomeArrowView = contentView.findViewById(R.id.tutorial_home_arrow);
		mainMenuButton = contentView.findViewById(R.id.main_menu_button);
		marketButton = contentView.findViewById(R.id.market_button);
		visitorHomeButton = contentView.findViewById(R.id.visitor_home_button);
		questButtons = new View[] {
			contentView.findViewById(R.id.quest_button1),
			contentView.findViewById(R.id.quest_button2),
			contentView.findViewById(R.id.quest_button3),
		};

		// Tutorial, arrows, friend menu, visitor home button and quest buttons all start hidden
		// until a display state shows them.
		tutorialView.setVisibility(View.INVISIBLE);
		toolsArrowView.setVisibility(View.INVISIBLE);
		visitorHomeArrowView.setVisibility(View.INVISIBLE);
		friendMenuView.setVisibility(View.INVISIBLE);
		visitorHomeButton.setVisibility(View.INVISIBLE);
		showQuestButton(false);
	}

	/**
	 * Hands the board's selection events to this game's selection manager.
	 */
	protected void setUpDelegate() {}

	/**
	 * Called once the game has loaded.
	 */
	public void initialize() {
		// The flag is set first, so every later onResume refreshes the header.
		initialized = true;
		refreshHeader();
		updateKarmaBar();
		refreshQuestButton();
	}

	public boolean isInitialized() {
		return initialized;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		// back from another screen: the header shows what changed there
		if (initialized) {
			refreshHeader();
		}
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	/**
	 * The back key closes the top overlay first, then leaves the store editor, then the game.
	 */
	@Override
	public void onBackPressed() {
		// An open overlay that ViewUtil handles takes the key, and nothing else happens.
		if (ViewUtil.handleBackPressed()) {
			return;
		}
		if (marketTabMode) {
			hideMarketTabMode();
		} else {
			exit();
		}
	}

	public boolean isActive() {
		return active;
	}

	public void exit() {
		// The controller is told the game stopped before the activity finishes.
		GameController.instance().gameStopped();
		finish();
	}

	// --- GL view

	public GLView getGLView() {
		return glView;
	}

	public void startGlView() {
		// These pass the lifecycle on to the GL view, but only when called; this class's own
		// onResume and onPause do not call them.
		glView.onResume();
	}

	public void stopGlView() {
		glView.onPause();
	}

	public void renderGLFrame() {
		glView.requestRender();
	}

	public void refreshOpenGLResource() {
		// The reload runs on the GL thread, where the GL context lives.
		AppBase.runOnGLThread(new Runnable() {
			public void run() {
				glView.refreshResource();
			}
		});
	}

	// --- modes

	public void setMode(int mode) {
		this.mode = mode;
		// Going back to mode 0 restores the tools, but only in the Home state outside store
		// editing (see hideMarketItemButton).
		if (mode == 0) {
			hideMarketItemButton();
		}
	}

	public int getCurrentItemId() {
		return currentItemId;
	}

	public void setCurrentItemId(int itemId) {
		currentItemId = itemId;
	}

	public void setFertilizeMode() {
		// Mode 11 goes through setMode, so it leaves the tools as they are.
		setMode(11);
	}

	public void setMarketMode() {
		// Market and storage modes both only show the tools.
		showMarketMenu();
	}

	public void showStorageMode() {
		showMarketMenu();
	}

	/**
	 * Shows the tools while an item waits to be placed.
	 */
	public void showMarketMenu() {
		showTools();
	}

	public void hideMarketItemButton() {
		if (!marketTabMode && displayState == GameDisplayState.Home) {
			showTools();
		}
	}

	public void setMarketTabMode() {
		// Store editing switches to Design, which hides the tools, navigation and friend overlays.
		marketTabMode = true;
		setDisplayState(GameDisplayState.Design);
	}

	public void refreshMarketTabMode() {
		refreshHeader();
	}

	public void hideMarketTabMode() {
		marketTabMode = false;
		// Leaving store editing resets the mode to 0 and returns to Home, which rebuilds the Home
		// overlays.
		setMode(0);
		setDisplayState(GameDisplayState.Home);
	}

	public boolean isMarketTabMode() {
		return marketTabMode;
	}

	public void setPlacingGroundTile(boolean placing) {
		// The placement flags live on GameController, and these four methods only forward to it.
		GameController.instance().placingGroundTile = placing;
	}

	public void setPlacingWallItems(boolean placing) {
		GameController.instance().placingWallItems = placing;
	}

	public boolean isPlacingGroundTile() {
		return GameController.instance().placingGroundTile;
	}

	public boolean isPlacingWallItems() {
		return GameController.instance().placingWallItems;
	}

	// --- editing cells

	public void confirmedSellCell(Cell cell) {
		// The panel closes, the selection clears and the header refreshes only when the sale
		// succeeds. storeCell does the same but leaves the header alone.
		if (BoardManager.instance().sellCell(cell)) {
			itemModifyView.hide();
			GameController.instance().setSelectedCell(null);
			AppBase.instance().playSound("delete_item");
			refreshHeader();
		}
	}

	public void storeCell(Cell cell) {
		if (BoardManager.instance().storeCell(cell)) {
			itemModifyView.hide();
			GameController.instance().setSelectedCell(null);
			AppBase.instance().playSound("delete_item");
		}
	}

	/**
	 * A placed constructable waits for its parts: its screen opens.
	 */
	public void showConstructableActionsIfNeeded(Cell cell) {
		// A cell that is not under construction opens nothing.
		if (cell.isUnderConstruction()) {
			// The cell is handed over under the key that ConstructableActivity's screen uses.
			CallCenter.set("ConstructableActivity", "cell", cell);
			AppBase.jumpToPage("ConstructableActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
		}
	}

	public ItemDetailsView getItemDetailsView() {
		return itemDetailsView;
	}

	public ItemModifyView getItemModifyView() {
		return itemModifyView;
	}

	/**
	 * Every second: the details label follows its cell; while the store is edited the edit panel
	 * shows for the item held by the cursor.
	 */
	public void updateDetailsView() {
		itemDetailsView.refresh();
		// Outside store editing the edit panel gets null.
		itemModifyView.update(marketTabMode ? Cursor.instance().getAttachedCell() : null);
	}

	// --- boards

	public void gotoFriendsBoard(String profileId) {
		// Pending changes are flushed before the foreign board is requested.
		GameController.instance().flushPendingStateChanges();
		StormApi.instance().loadForeignBoard(profileId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				// The answer goes straight to GameController.
				GameController.instance().receiveForeignBoardResponse(result);
			}
		});
	}

	public void gotoMyFarm(View view) {
		// When already home, only the mode and display state are reset.
		if (!GameContext.instance().isCurrentBoardHome()) {
			GameController.instance().flushPendingStateChanges();
			GameContext.instance().setBoardType(CurrentBoardType.Home);
			GameController.instance().switchToNewBoard(GameContext.instance().board, true);
		}
		setMode(0);
		setDisplayState(GameDisplayState.Home);
	}

	public void showFriendMenu() {
		setDisplayState(GameDisplayState.FriendMenu);
	}

	/**
	 * onClick of the main menu button.
	 */
	public void showMainMenu(View view) {
		AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	/** The visited neighbour's wall. */
	public void showVisitorWall(View view) {
		AppBase.jumpToPage("VisitingActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
	}

	public void showScreenShot(View view) {
		AppBase.jumpToPage("ScreenShotActivity", 0, 0, 0);
	}

	// --- display states

	public void setDisplayState(GameDisplayState displayState) {
		// The state is stored before the overlays change; Design and CashFpStore both fall to
		// hiding everything.
		this.displayState = displayState;
		switch (displayState) {
			case Home: displayStateShowHome(); break;
			case FriendMenu: displayStateShowFriendMenu(); break;
			default: displayStateHideAll(); break;
		}
	}

	public GameDisplayState displayState() {
		return displayState;
	}

	protected void displayStateHideAll() {
		hideTools();
		hideNavigationView();
		friendMenuView.setVisibility(View.INVISIBLE);
		visitorHomeButton.setVisibility(View.INVISIBLE);
	}

	public void displayStateShowHome() {
		// Each show method starts from everything hidden, so overlays from the previous state
		// never stay on screen.
		displayStateHideAll();
		showTools();
		showNavigationView();
		showMainMenuButton();
		refreshQuestButton();
		refreshHeader();
	}

	public void displayStateShowFriendMenu() {
		displayStateHideAll();
		showQuestButton(false);
		friendMenuView.setVisibility(View.VISIBLE);
		visitorHomeButton.setVisibility(View.VISIBLE);
		// Shows the water count of the visited profile.
		updateWateringLabel();
	}

	public void showNavigationView() { navigationView.setVisibility(View.VISIBLE); }
	public void hideNavigationView() { navigationView.setVisibility(View.INVISIBLE); }
	public void showTools() { toolMenuView.setVisibility(View.VISIBLE); }
	public void hideTools() { toolMenuView.setVisibility(View.INVISIBLE); }
	public void showMainMenuButton() { mainMenuButton.setVisibility(View.VISIBLE); }
	public void hideMainMenuButton() { mainMenuButton.setVisibility(View.INVISIBLE); }

	// --- tutorial

	public void showTutorial() { tutorialView.setVisibility(View.VISIBLE); }
	public void hideTutorial() { tutorialView.setVisibility(View.INVISIBLE); }

	public void setArrowHidden(boolean hidden) {
		toolsArrowView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}

	// --- header

	public void refreshHeader() {
		UserInfo info = GameContext.instance().userInfo;
		// Every header label is rebuilt from UserInfo, and the cash shown is kept in oldCashValue.
		coinsLabel.setText(StringUtil.stringWithAmount(info.cash));
		gemsLabel.setText(StringUtil.stringWithAmount(info.favorAmount));
		levelLabel.setText(String.valueOf(info.getLevel()));
		experienceLabel.setText(StringUtil.stringWithAmount(info.displayExperience));
		oldCashValue = info.cash;
	}

	/** Customers paying (Avatar.closeDoor) refresh the header through this name. */
	public void refreshCashAndFpLabel() {
		refreshHeader();
	}

	/** Called when a dialog over the game screen closes, e.g. the cash store. */
	@Override
	public void refresh() {
		refreshHeader();
	}

	/**
	 * Shows the cash as it was before the last change; the next refresh shows the new amount.
	 */
	public void coinsAnimation() {
		// Only the remembered value is put on the label; nothing animates here.
		coinsLabel.setText(StringUtil.stringWithAmount(oldCashValue));
	}

	public void updateKarmaBar() {
		int karma = GameContext.instance().userInfo.karmaAmount;
		karmaLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(karma)));
		// The helper's value times the bar's max, cut to an int, sets the progress: 0.455 with a
		// max of 100 gives 45.
		karmaBarView.setProgress((int) (KarmaHelper.getKarmaPercentToNextLevel(karma) * karmaBarView.getMax()));
	}

	public void updateWateringLabel() {
		GameContext context = GameContext.instance();
		// Only when a foreign profile is loaded; otherwise the label keeps its old text.
		if (context.foreignProfileInfo != null) {
			wateringLabel.setText(String.valueOf(context.foreignProfileInfo.water));
		}
	}

	/**
	 * Other games of the maker get no button on this game's screen.
	 */
	public void refreshMisaVikButton() {}

	/**
	 * One button per current quest (at most three); a tap shows the quest's progress.
	 */
	public void refreshQuestButton() {
		List<Quest> quests = GameContext.instance().userInfo.currentQuests();
		for (int i = 0; i < questButtons.length; i++) {
			// Buttons past the quest count are hidden, and so are all of them away from the home
			// board. With two quests at home, the third button is hidden.
			if (i < quests.size() && GameContext.instance().isCurrentBoardHome()) {
				// quest is final inside each pass, so every listener shows its own quest.
				final Quest quest = quests.get(i);
				questButtons[i].setVisibility(View.VISIBLE);
				questButtons[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new QuestProgressDialogView(GameActivityBase.this, quest).show();
					}
				});
			} else {
				questButtons[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	public void showQuestButton(boolean show) {
		if (show) {
			// Showing goes through refreshQuestButton, so buttons for missing quests, or on a
			// foreign board, stay hidden.
			refreshQuestButton();
		} else {
			for (View button : questButtons) {
				button.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void showLevelUpMessage(int level) {
		AppBase.instance().playSound("level_up");
		MessageDialogView.getViewWithSuccessMessage(this, getString(R.string.level_up_message, level)).show();
		refreshHeader();
	}

	// --- animated labels

	private Queue<AnimatedLabelView> getAnimatedLabelLoop() {
		// The four labels are added to the layout once, on first use.
		if (animatedLabelLoop == null) {
			animatedLabelLoop = new LinkedList<AnimatedLabelView>();
			for (int i = 0; i < 4; i++) {
				AnimatedLabelView label = new AnimatedLabelView(this);
				animatedLabelLoop.add(label);
				((RelativeLayout) contentView).addView(label);
			}
		}
		return animatedLabelLoop;
	}

	private AnimatedLabelView nextAnimatedLabel() {
		// poll followed by offer rotates the queue, so each call returns the label used least
		// recently. A fifth label within one animation reuses the first.
		AnimatedLabelView label = getAnimatedLabelLoop().poll();
		getAnimatedLabelLoop().offer(label);
		return label;
	}

	public void showAnimatedLabel(List<Long> data, Vertex point) {
		AnimatedLabelView label = nextAnimatedLabel();
		label.setupAnimatedLabel(data, point);
		label.animate_2();
	}

	public void showAnimatedLabel(long coins, long gems, long exp, long karma, Vertex point) {
		showAnimatedLabel(coins, gems, exp, karma, 0, point);
	}

	/**
	 * Shows the given changes (zeros left out) rising from the point, snapped to its cell.
	 */
	public void showAnimatedLabel(long coins, long gems, long exp, long karma, long water, Vertex point) {
		AnimatedLabelView label = nextAnimatedLabel();
		label.initialize();
		// Zero amounts are left out; the others get a sign and digit grouping, so in an English
		// locale 1500 shows as +1,500 and -20 as -20.
		if (coins != 0)
			label.setCoins(String.format("%+,d", coins));
		if (gems != 0)
			label.setGems(String.format("%+,d", gems));
		if (exp != 0)
			label.setExperience(String.format("%+,d", exp));
		if (karma != 0)
			label.setKarma(String.format("%+,d", karma));
		if (water != 0)
			label.setWater(String.format("%+,d", water));
		Vertex cellPoint = Vertex.make(point);
		// The point is snapped to its grid cell before it becomes the label's screen centre.
		cellPoint.snapToGrid();
		CGPoint center = DriveEngine.currentScene.screenCoordinatesForVertex(cellPoint);
		label.setCenter((int) center.x, (int) center.y);
		label.animate_2();
	}

	/**
	 * Queues a label for the next showDynamicAnimatedLabels.
	 */
	public void addNewAnimatedLabel(List<Long> data, Vertex point) {
		// Screen coordinates are taken when the label is queued, not when it is shown.
		dynamicAnimatedLabels.add(new AnimatedLabelView.AnimatedLabelViewInfo(data,
				DriveEngine.currentScene.screenCoordinatesForVertex(point)));
	}

	public void showDynamicAnimatedLabels() {
		for (AnimatedLabelView.AnimatedLabelViewInfo info : dynamicAnimatedLabels) {
			AnimatedLabelView label = nextAnimatedLabel();
			label.setupAnimatedLabel(info.data, info.center);
			label.animate_2();
		}
		// The list is cleared after showing, so each queued label appears once.
		dynamicAnimatedLabels.clear();
	}

	// --- where collected rewards fly to (screen centre of the header view that counts them)

	private CGPoint centerOf(View view) {
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		// Screen centre of the view: a 100x40 view at (20, 10) gives (70, 30).
		return new CGPoint(xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f);
	}

	public CGPoint cashRewardPosition() { return centerOf(coinsLabel); }
	public CGPoint expRewardPosition() { return centerOf(experienceLabel); }
	public CGPoint karmaRewardPosition() { return centerOf(karmaBarView); }
	/**
	 * Collections, items and food all fly to the main menu button.
	 */
	public CGPoint collectionRewardPosition() { return centerOf(mainMenuButton); }
	public CGPoint itemRewardPosition() { return centerOf(mainMenuButton); }
	public CGPoint foodRewardPosition() { return centerOf(mainMenuButton); }

	/**
	 * Every reward target has size 1x1.
	 */
	public Size cashRewardSize() { return new Size(1, 1); }
	public Size expRewardSize() { return new Size(1, 1); }
	public Size karmaRewardSize() { return new Size(1, 1); }
	public Size collectionRewardSize() { return new Size(1, 1); }
	public Size itemRewardSize() { return new Size(1, 1); }
	public Size foodRewardSize() { return new Size(1, 1); }
}
