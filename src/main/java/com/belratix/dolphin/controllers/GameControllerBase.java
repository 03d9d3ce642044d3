/*
 * Runs the game loop and the board-level game flow on top of it. A background timer thread wakes
 * at a set rate and posts updateGameState to the UI thread. Each tick fires the named timed
 * selectors that are ready, checks for a level-up and an expired login, and opens the message
 * center once after loading. The class also switches the displayed board, tracks the selected cell
 * and passes server data updates to delegates registered by data name. Game stop and resume,
 * screen off and screen on all go through the isGameStopped and isScreenOff flags, and loadGame
 * must run before any tick happens because it starts the timer.
 */
package com.belratix.dolphin.controllers;

import android.content.Context;
import android.os.PowerManager;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.NeighborVisitBonusView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class GameControllerBase {
	public static final float BACKGROUND_UPDATE_RATE 	= 6.0f;
	public static final float NORMAL_UPDATE_RATE 		= 30.0f;
	private static final long REPORT_CYCLE_FOR_MEM_USAGE = 3000;
	private static final long REPORT_CYCLE = 60000;
	
	/**
	 * The mutable fields below are changed from the UI-thread tick and from the lifecycle
	 * callbacks.
	 */
	private long reportTimeForMemUsage = 0;
	
	private long updates = 0;
	private long reportTime = 0;
	private boolean messageCenterShownBefore = false;
	
	public boolean hostAvatarAdded;
	public int level;
	public boolean placingWallItems;
	public boolean placingGroundTile;

	public Cell selectedCell;
	public Board displayedBoard;
    /**
     * The timer thread never touches this list; only the UI-thread tick reads it. Each selector is
     * found by its name, and a removed one stays in the list, marked invalid, until the next tick
     * purges it.
     */
    public List<GameLoopTimerSelector> timedSelectors = new LinkedList<GameLoopTimerSelector>();

    protected GameControllerTimer timer;
    protected boolean isGameStopped;
    protected boolean isScreenOff;
	public long totalUpdates;
	
	private float previousUpdateRate;
    
	/**
	 * Maps a game data key to the delegates told when a server payload carries that key. It is
	 * created last in the constructor, so registering from a clearVars or setupGameLoopTimer
	 * override would fail on a null map.
	 */
	private Map<String, List<PostGameDataUpdateDelegate>> postGameDataUpdateDelegates;

	protected  GameControllerBase() {
		// Sizes the scene from the board manager's allowed dimensions before any board is shown;
		// switchToNewBoard and updateFarmSize resize it again later.
		DriveEngine.currentScene.resize(BoardManager.instance().allowedWidth()/120, BoardManager.instance().allowedHeight()/120);
		DriveEngine.currentScene.setZoomMinByRatio(0.255f);
		DriveEngine.currentScene.setMinBoundsModifier(3);
		
		// The timedSelectors field is initialised at its declaration, so the default selectors can
		// be added here before anything else is set up.
		this.setupGameLoopTimer();
		this.clearVars();

		this.timer = null;
		// Starting as stopped means the first gameResumed call does the full resume work.
		this.isGameStopped = true;
		
		PowerManager pm = (PowerManager) AppBase.instance().getSystemService(Context.POWER_SERVICE);
		// Records the current screen state so that gameResumed can hold back the resume work while
		// the display is off.
		isScreenOff = !pm.isScreenOn();
		
		// Creating the thread does not start it; loadGame calls start, and Thread.start may be
		// called only once.
		this.timer = new GameControllerTimer();
		this.timer.setUpdateRate(NORMAL_UPDATE_RATE);
		
		this.postGameDataUpdateDelegates = new HashMap<String, List<PostGameDataUpdateDelegate>>();
	}
	
	/**
	 * When shouldNotBeUnique is false, a selector with the same name is replaced in place, which
	 * keeps its position in the firing order; otherwise it is appended. A null selector is
	 * ignored. A replaced entry that had been invalidated comes back to life if the new selector
	 * is valid.
	 */
	public void addGameLoopTimerSelector(GameLoopTimerSelector gameLoopTimerSelector, boolean shouldNotBeUnique) {
		if (gameLoopTimerSelector != null) {
			if (shouldNotBeUnique) {
				timedSelectors.add(gameLoopTimerSelector);
			} else {
				ListIterator<GameLoopTimerSelector> iter = timedSelectors.listIterator();
				while (iter.hasNext()) {
					GameLoopTimerSelector timerSelector = iter.next();
					if (timerSelector.name.equals(gameLoopTimerSelector.name)) {
						iter.set(gameLoopTimerSelector);
						return;
					}
				}
				timedSelectors.add(gameLoopTimerSelector);
			}
		}
	}
	public void addGameLoopTimerSelector(GameLoopTimerSelector gameLoopTimerSelector) {
		this.addGameLoopTimerSelector(gameLoopTimerSelector, false);
	}
	
	/**
	 * Only marks every selector with this name invalid, so it is safe to call from inside a firing
	 * selector; updateGameState removes it after its firing pass.
	 */
	public void removeGameLoopTimerSelector(String taskName) {
		Iterator<GameLoopTimerSelector> iter = timedSelectors.iterator();
		while (iter.hasNext()) {
			GameLoopTimerSelector timerSelector = iter.next();
			if (timerSelector.name.equals(taskName)) { timerSelector.isValid = false; }
		}
	}
	
	/**
	 * Returns the first match even if it has been invalidated and not yet purged, so
	 * isInGameLoopTimedSelector can still report true right after a remove.
	 */
	protected GameLoopTimerSelector getGameLoopTimedSelector(String taskName) {
		Iterator<GameLoopTimerSelector> iter = timedSelectors.iterator();
		while (iter.hasNext()) {
			GameLoopTimerSelector timerSelector = iter.next();
			if (timerSelector.name.equals(taskName)) { return timerSelector; }
		}
		return null;
	}
	
	public boolean isInGameLoopTimedSelector(String taskName) {
		return this.getGameLoopTimedSelector(taskName) != null;
	}
	
	/**
	 * Fires at once whether or not the selector's interval has passed, but only if it is still
	 * valid.
	 */
	public void fireGameLoopTimedSelector(String taskName) {
		GameLoopTimerSelector timerSelector = this.getGameLoopTimedSelector(taskName);
		if (timerSelector != null) {
			if (timerSelector.isValid) timerSelector.fire();
		}
	}

	/**
	 * Saves the rate in use so it can be restored later. Because the timer's rate is rounded to
	 * whole milliseconds, setting 30 fps stores an update cycle of 33 ms, and reading the rate
	 * back gives 1000/33, about 30.3.
	 */
	public void setUpdateRate(float fps) {
		previousUpdateRate = this.timer.getUpdateRate();
		this.timer.setUpdateRate(fps);
	}
	
	/**
	 * A previous rate of 0 means setUpdateRate has never been called, so the normal rate is used
	 * instead. Example: after setUpdateRate(6), this restores about 30.3 fps, a 33 ms cycle, and
	 * saves about 6.02 as the new previous rate, so repeated calls switch between the two rates.
	 */
	public void setUpdateRateToPreviousRate() {
		if (previousUpdateRate == 0.0f) {
			previousUpdateRate = NORMAL_UPDATE_RATE;
		}
		this.setUpdateRate(previousUpdateRate);
	}
	
	/**
	 * Empty hook; the constructor and switchToNewBoard both call it.
	 */
	public void clearVars() {
	}

	public void updateGameState(double secondsElapsed) {
		InteractiveReward.instance().interactiveRewardDriveStar().removeCollectedRewards();

		totalUpdates += 1;

		// fire the valid timed selectors that are ready, iterating over a copy of the list
		Object[] timerArray = timedSelectors.toArray();
		for (int i = 0; i < timerArray.length; i++) {
			GameLoopTimerSelector timerSelector = (GameLoopTimerSelector)timerArray[i];
			if (timerSelector != null) {
				if (timerSelector.isValid) {
					timerSelector.fireIfReady();
				}
			}
		}
		
		// now remove invalid
		Iterator<GameLoopTimerSelector> iter = timedSelectors.iterator();
		while (iter.hasNext()) {
			GameLoopTimerSelector timerSelector = iter.next();
			if (!timerSelector.isValid) {
				iter.remove();
			}
		}
	
		this.checkIfUserLeveledUp();

		GameContext gameContext = GameContext.instance();
		AppConstants appConstants = gameContext.appConstants;

		int timeout = appConstants.loginTimeout;
		// A loginTimeout of 0 turns off the timed re-login.
		if (timeout != 0 && gameContext.secondsSinceLastLogin() > timeout) {
			if (this.performTimedOutLogin()) {
				// Clearing the flag makes the message center check run again once the new login
				// has loaded.
				messageCenterShownBefore = false;
			}
		}
		
		ActionQueue.instance().refreshView();
		
		//Show message center on start up
		if (!messageCenterShownBefore
			&& AppBase.hasLoaded				//has already loaded all game data
			&& !ViewUtil.isProcessingShowing()	//no processing indicator showing
			) 
		{
			// The flag is set before the constant is checked, so the check happens at most once
			// per load even when the message center is turned off.
			messageCenterShownBefore = true;
			if (appConstants.showMessageCenterAtLogin) {
				MessageCenterActivity.fetchAll();

				//check new messages to decide whether to show message center
				if (MessageCenterActivity.hasNewMessages()) {
					AppBase.jumpToPage("MessageCenterActivity", 0, 0, 0);
				}
			}
		}
	}
	
	protected boolean performTimedOutLogin() {
		boolean didPerform = false;
		
		GameContext gameContext = GameContext.instance();
		AppConstants appConstants = gameContext.appConstants;

		// Repeats the caller's timeout test so that subclasses or other callers can use this
		// method on its own.
		if (appConstants.loginTimeout != 0 && gameContext.secondsSinceLastLogin() > appConstants.loginTimeout) {
			// Validate connection.  If the network isn't valid, we can't log back in.
			if (AppBase.isNetworkAlive
				&& !gameContext.isCurrentBoardForeign()
				&& AppBase.instance().currentActivity() == CallCenter.getGameActivity()
				&& !TutorialParser.instance().isUserInTutorial()
				&& totalUpdates >= 300	) 
			{
				ViewUtil.setProcessing(true);
				// Completing the queued actions first makes their changes part of the change
				// events sent below. Refreshing the login time stops the next tick from starting a
				// second re-login.
				flushPendingStateChanges();
				GameContext.instance().updateLoginTime();

				// Unsaved changes are sent before logging in; login happens only after the server
				// confirms the save, in receiveSaveFarmStateResponse.
				if (gameContext.hasChangeEvents()) {
					StormApi.instance().applyChanges(new StormApiRequestDelegate() {
						@Override
						public void apiCalledWithResult(StormHashMap serverResult) {
							receiveSaveFarmStateResponse(serverResult);
						}						
					});
				} else {
					AppBase.instance().login();
				}
				didPerform = true;
			}
		}
		return didPerform;
	}

	/**
	 * Both the API-level check and the payload's own success flag must pass before logging in.
	 * Otherwise the result goes to AppBase and the processing indicator set by
	 * performTimedOutLogin is cleared.
	 */
	protected void receiveSaveFarmStateResponse(StormHashMap serverResult) {
		boolean responseSuccess =  StormApi.callSucceeded (serverResult);
		if (responseSuccess && serverResult != null && serverResult.getBoolean("success")) {
			 AppBase.instance().login();
		} else {
			AppBase.instance().receiveSaveFarmStateResponse(serverResult);
			ViewUtil.setProcessing(false);
		}
	}
	
	/**
	 * A stored level of 0 means no level has been recorded yet, so the first call only records the
	 * level. Example: with level 3 stored and the user at 4, experience rewards are collected, the
	 * farm is resized and the level-up message is shown, and true is returned. A lower level is
	 * simply recorded.
	 */
	public boolean checkIfUserLeveledUp() {
		int currentLevel = GameContext.instance().userInfo.getLevel();

		if (currentLevel > level && currentLevel >= 2 && level != 0) {
			InteractiveReward.instance().instantlyCollectAll(InteractiveReward.RewardType.Experience);
			level = currentLevel;
			OnBoardExpansion.instance().refreshView();
			this.updateFarmSize();
			CallCenter.getGameActivity().showLevelUpMessage(level);
			return true;
		} else {
			level = currentLevel;
			return false;
		}
	}

	/**
	 * Each name is the key used for lookup and replacement, so calling this again replaces these
	 * five selectors instead of adding copies.
	 */
	public void setupGameLoopTimer() {
    	//tick input queue
       	this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameInputHandler.processInputQueue()",  
               	new Runnable() {
					@Override
					public void run() {
						GameInputHandler.instance().processInputQueue();
					}
		        }
		    	, 0.0, 0.02, true));
    	
    	//tick action queue
       	this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameController.handleActionQueue()",  
               	new Runnable() {
					@Override
					public void run() {
						GameController.instance().handleActionQueue();
					}
		        }
		    	, 0.0, 0.2, true));
        
       	this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("Board.checkForUpdatedFrame()",  
               	new Runnable() {
					@Override
					public void run() {
						Board.currentBoard().checkForUpdatedFrame();
					}
		        }
		    	, 0.0, 0.95, true));
       	
      	
    	//refresh the details view
       	this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameController.updateDetailsView()",  
               	new Runnable() {
					@Override
					public void run() {
						GameController.instance().updateDetailsView();
					}
		        }
		    	, 0.0, 1.0, true));
       	
    	//save state timer:  check for state changes every 3 seconds
       	this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("App.saveFarmStateToServer()",  
               	new Runnable() {
					public void run() {
						AppBase.instance().saveFarmStateToServer();
					}
		        }
		    	, 0.0, 3.0, true));
	}
	
	/**
	 * The names must match exactly the ones registered in processLoginResponse; the selectors stop
	 * firing right away and leave the list on the next tick.
	 */
	public void endTutorial() {
		this.removeGameLoopTimerSelector("TutorialParser.tick()");
		this.removeGameLoopTimerSelector("TutorialParser.arrowTick()");
	}
	
    public void applyVisitQuestAction() {
    	GameContext gameContext = GameContext.instance();
    	UserInfo userInfo = gameContext.userInfo;
    	
		// quest action types for visiting a neighbor (9) or a rival (7)
		boolean hasVisitQuestRequirements = userInfo.hasUnfinishedQuestPartWithQuestActionTypes(9, 7);
		if (hasVisitQuestRequirements && (gameContext.isCurrentBoardForeign() || gameContext.isCurrentBoardRival())) {
			ProfileInfo foreignProfileInfo = gameContext.foreignProfileInfo;
			
			boolean isNeighbor = false;
			// A null member list counts as not a neighbor, so the rival action type is used.
			if (gameContext.groupMembers != null) {
				Iterator<Object> iter = gameContext.groupMembers.iterator();
				while (iter.hasNext()) {
					StormHashMap neighbor = (StormHashMap) iter.next();
					String profileId = neighbor.getString("profileId");
					if (profileId != null && profileId.equals(foreignProfileInfo.profileId)) {
						isNeighbor = true;
						break;
					}
				}
			}
			// The board type recorded in the event, and the quest action type passed below, both
			// follow isNeighbor. The mastery gain is made with item id 0.
			ChangeEvent.DisplayBoard displayBoardEvent = new ChangeEvent.DisplayBoard();
			displayBoardEvent.time = gameContext.now(); 
			displayBoardEvent.boardOwnerProfileId = foreignProfileInfo.profileId;
			displayBoardEvent.boardType = isNeighbor ? 2 : 3;
			UserInfo.GainQuestMasteryResult questMasteryResult;
        	if (isNeighbor) {
        		questMasteryResult = userInfo.gainQuestMasteryForItemId(0, 9, displayBoardEvent); 
        	} else {
        		questMasteryResult = userInfo.gainQuestMasteryForItemId(0, 7, displayBoardEvent); 
        	}
        	BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
		}
    }
    
    public void handleActionQueue() {
    	ActionQueue.instance().handleFrame();
    }
    
    public void updateDetailsView() {
		CallCenter.getGameActivity().updateDetailsView();
    }
    
    public void flushPendingStateChanges() {
		ActionQueue.instance().instantlyCompleteQueue();	
	}
    
    public void resetAvatars() {
		
	}
    
    /**
     * Any queued actions are completed before the board changes, so they apply to the board being
     * left.
     */
    public void receiveForeignBoardResponse(StormHashMap serverResult) {
		if (serverResult.getBoolean("success")) {
			GameActivity gameActivity = CallCenter.getGameActivity();

			this.resetAvatars();
			this.flushPendingStateChanges();

			GameContext gameContext = GameContext.instance();
			// The board type is set before switchToNewBoard, so the applyVisitQuestAction call
			// inside it sees the board as foreign.
			gameContext.setBoardType(CurrentBoardType.Foreign);		
			
			Board foreignBoard = Board.currentBoard();

			this.switchToNewBoard(foreignBoard, false);

			gameActivity.showFriendMenu();
			gameActivity.setMode(0);

			// The bonus is applied only when the payload includes this dictionary.
			StormHashMap neighborVisitBonus = serverResult.getDictionary("neighborVisitBonus");
			if (neighborVisitBonus != null) {
				this.applyNeighborVisitBonus(neighborVisitBonus);
			}

			gameActivity.showInfoMessage(R.string.tap_to_water, 0, 3);
		} else {
			MessageDialogView dialog = MessageDialogView.getView(AppBase.instance().currentActivity(), 
					R.drawable.header_failure, 
					CallCenter.getGameActivity().getResources().getString(R.string.error_board_not_load), 
					null, 
					0, 
					null); 
			dialog.show();


			// A failed load also ends any running tutorial, since its steps would not match the
			// board now shown.
			TutorialParser.instance().complete(); 
		}
	}
	
	/**
	 * Must be called only once per controller, because timer.start throws
	 * IllegalThreadStateException on a thread that has already started.
	 */
	public void loadGame() {

		Board foreignBoard = Board.currentBoard();
		foreignBoard.prepare();
		
		GameController.instance().switchToNewBoard(foreignBoard, false);
		
		if (TutorialParser.instance().isUserInTutorial())
		{
			TutorialParser.instance().updateTutorialUI();
		}
		
		this.timer.start();
	}
	
	public void switchToNewBoard(Board newBoard, boolean showGame) {
		// Captured before displayedBoard is replaced; it decides whether the visit quest action
		// runs at the end.
		boolean isBoardChanged = (displayedBoard != newBoard); 
		totalUpdates = 0;

		// complete rewards and restore to normal state
		InteractiveReward.instance().instantlyCollectAll(); 
		CallCenter.getGameActivity().hideInfoMessageInstantly();
		this.clearVars();
		this.setToDefaultState();
		
		// The old board leaves the world only when it differs from the new one. When the same
		// board is shown again it is only added again, through addBoardToWorld.
		if (displayedBoard != newBoard) {
			if (displayedBoard != null) {
				this.removeBoardFromWorld(this.displayedBoard);
				CallCenter.getGameActivity().refreshOpenGLResource();
				GameInputHandler.instance().resetStateForDPad();
			}
		}
		
		newBoard.updateRoadCells();
        this.displayedBoard = newBoard;
		
		// resize the scene to the size of the new board.
		
		final Vertex point = Vertex.make();
		point.setWithServerPoint(displayedBoard.width, 0, displayedBoard.height);
		
		AppBase.runOnGLThread(new Runnable() { 
			Vertex point_;
			
            { 
                this.point_ = Vertex.make(point); 
            } 

			public void run() { 
	            DriveEngine.currentScene.resize((int)point_.x, (int)point_.z);
			} 
        });
		
		this.addBoardToWorld(newBoard); 
		CallCenter.getGameActivity().refreshHeader();
		ItemDetailsView.instance().update(null);
		if (TutorialParser.instance().isUserInTutorial())
		{
		    TutorialParser.instance().farmVisited();
		}
		OnBoardExpansion.instance().refreshView();
		
	    if (isBoardChanged)
	    {
	        this.applyVisitQuestAction();
	    }
	}

	/**
	 * Skips the add while the game context has no items loaded.
	 */
	public void addBoardToWorld(Board board) {
		if (GameContext.instance().items.size() != 0) {
	        board.addToWorld();
		}
	}
	
	public void removeBoardFromWorld(Board board) {
        board.removeFromWorld();
	}
	
	public void setToDefaultState() {
		Cursor.instance().setAttachedCell(null);
		setSelectedCell(null);
		ConfirmModel.instance().reset();
	}
	
	/**
	 * The new cell is refreshed first. The old cell is refreshed too, unless it is a phantom,
	 * whose view is cleared instead. The details panel is updated even when the same cell is
	 * selected again, so reselecting shows it once more.
	 */
	public void setSelectedCell(Cell cell) {
		GameActivity gameActivity = CallCenter.getGameActivity();
		if (selectedCell != cell) {
			Cell oldCell = selectedCell;
			selectedCell = cell;

			if (selectedCell != null) selectedCell.refreshView();
			
			if (oldCell != null) {
				if (oldCell.phantom) {
				oldCell.clearAssociatedView();
				} else {
					oldCell.refreshView();									
				}
			}
		}
		if (selectedCell == null) {
			ItemDetailsView.instance().update(null);
			ItemModifyView.instance().update(null);
		} else if (gameActivity.mode != 10 && gameActivity.mode != 8) {
			ItemDetailsView.instance().update(selectedCell, GameContext.instance().isCurrentBoardForeign());
			ItemDetailsView.instance().show();
		}
	}
	
	/**
	 * Interactive rewards are cancelled only when the incoming payload replaces user info.
	 */
	public void preUpdateGameData(StormHashMap newGameData) {
		if (newGameData != null && newGameData.containsKey("userInfo")) {
			InteractiveReward.instance().cancelAll();
		}
	}
	
	/**
	 * The payload must not be null, since keys are read from it directly. Delegates are called for
	 * each registered key that appears in the payload, in the order they were registered.
	 */
	public void postUpdateGameData(StormHashMap newGameData) {
		UserInfo userInfo = GameContext.instance().userInfo;
		// Passes the current experience value back through its setter.
		userInfo.setExperience(userInfo.experience);
		
		if (newGameData.get("availableGameApps") != null) {
			CallCenter.getGameActivity().refreshMisaVikButton();
		}
		this.postUpdateGameDataForced(newGameData);
		for (String dataName : this.postGameDataUpdateDelegates.keySet()) {
			if (newGameData.get(dataName) != null) {
				List<PostGameDataUpdateDelegate> delegates = this.postGameDataUpdateDelegates.get(dataName);
				for (PostGameDataUpdateDelegate d : delegates) {
					d.gameDataDidUpdate(dataName);
				}
			}
		}
		
		Board newBoard = Board.currentBoard();
		
		// A payload that changes the current board resets the board manager and then switches
		// boards, with the same steps as a foreign board load.
		if (displayedBoard != newBoard) {
			BoardManager.instance().reset();
			switchToNewBoard(newBoard, AppBase.hasLoaded);
		}
	}
	
	/**
	 * Runs only when products are known and the payload includes product infos. The sale flag is
	 * cleared and then set on the first discounted product. Example: discounts 0, 10, 0 give
	 * false, then true at the second product, then a return.
	 */
	public void postUpdateGameDataForced(StormHashMap newGameData) {
        if (GameContext.instance().androidMarketProductInfos != null 
            && GameContext.instance().androidMarketProductInfos.size() > 0
            && newGameData.get("androidMarketProductInfos") != null) {
            StoreManager.instance().setHasProductsOnSale(false);
            for (ProductInfo p : GameContext.instance().androidMarketProductInfos) {
                if (p.discount != 0) {
                    StoreManager.instance().setHasProductsOnSale(true);
                    return;
                }
            }
        }
    }	

  	/**
  	 * Resizes only when the snapped grid size differs from the scene's, and does so on the calling
  	 * thread, unlike the GL-thread resize in switchToNewBoard.
  	 */
  	protected void updateFarmSize() {
		BoardManager boardManager = BoardManager.instance();
		int width = boardManager.allowedWidth();
		int height = boardManager.allowedHeight();
		
		Vertex point = Vertex.make();
		point.setWithServerPoint(width, 0, height);
		point.snapToGrid();
		if (DriveEngine.currentScene.getGridWidth() != point.x || DriveEngine.currentScene.getGridHeight() != point.z) {
			DriveEngine.currentScene.resize((int)point.x, (int)point.z);
			Board.currentBoard().getLand().refreshView();
		}
	}
	
	public void processLoginResponse(StormHashMap serverResult) {
		// The tutorial selectors are added at most once per controller. The flag is set even when
		// the user is not in the tutorial, so a later login during the tutorial does not add them.
		if (!this.tutorialTimerSetupCodeExecuted) {
			if (TutorialParser.instance().isUserInTutorial()) {
				this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("TutorialParser.tick()",  
			               	new Runnable() {
								@Override
								public void run() {
									TutorialParser.instance().tick();
								}
					        }
					    	, 0.0, 1.0, true));

				this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("TutorialParser.arrowTick()",  
			               	new Runnable() {
								@Override
								public void run() {
									TutorialParser.instance().arrowTick();
								}
					        }
					    	, 0.0, 0.1, true));
			}
			this.tutorialTimerSetupCodeExecuted = true;
		}
		
        ConfirmModel.instance().reset();
        // The current board becomes the displayed board without calling switchToNewBoard, so
        // nothing is added to or removed from the world here.
        this.displayedBoard = Board.currentBoard();
        this.updateFarmSize();
	}
	
	/**
	 * The timer is paused first, but a tick already posted to the UI thread may still run. Queued
	 * actions are completed so their change events exist before applyChanges. Changes are sent
	 * with a null delegate, so the response is not handled.
	 */
	protected void gameDidStop() {
		if (TutorialParser.instance().isUserInTutorial()) {
			TutorialParser.instance().forceToEnd();
		}
		
		this.timer.pauseUpdate();
		MusicController.instance().releaseResource();
		this.flushPendingStateChanges();
		ImageLoader.instance().clearTasks();
		ViewUtil.popAllOverlays();
		C2DMBaseReceiver.gameStopped(AppBase.instance().getApplicationContext());
		
		// update the server on the state of the farm.
		GameController.instance().flushPendingStateChanges();
		GameContext gameContext = GameContext.instance();
		if (gameContext.hasChangeEvents()) {
			StormApi.instance().applyChanges(null);
		}		
	}
	
	/**
	 * The guard makes gameDidStop run once per stop, whether the stop comes from the activity or
	 * from screenOff.
	 */
	public void gameStopped() {
		if (!this.isGameStopped) {
			this.isGameStopped = true;
			this.gameDidStop();
		}
	}
	
	protected void gameDidResume() {
		MusicController.instance().initialize();
		// Registering by name means repeated resumes replace this selector instead of adding more.
		this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("MusicController.checkAudioStatus()",  
               	new Runnable() {
					public void run() {
						MusicController.instance().checkAudioStatus();
					}
		        }
		    	, 0.0, 1.0, true));
		
		C2DMBaseReceiver.gameStarted(AppBase.instance().getApplicationContext());

		// A connection error dialog is shown only if one is not already showing.
		if (!AppBase.isNetworkAlive && !ViewUtil.isConnectionErrorShowing()) {
			ConnectionErrorDialogView errorDialogView = ConnectionErrorDialogView.getView(AppBase.instance().currentActivity(), "");
			errorDialogView.show();
		}
		
		this.timer.resumeUpdate();
		StoreManager storeManager = StoreManager.instance();
		// The in-app purchase support state is reset and queried again on every resume.
		storeManager.resetIAPSupported();
		storeManager.isIAPSupported();
	}
	
	/**
	 * While the screen is off, only the flag is cleared. screenIsOn later sees isGameStopped false
	 * and does the resume work.
	 */
	public void gameResumed() {
		if (this.isGameStopped) {
			this.isGameStopped = false;
			if (!this.isScreenOff()) {
				gameDidResume();
			}
		}
	}
	
	/**
	 * Empty hook for subclasses, like the market tab, tap sound and quest methods below; here the
	 * market tab is always reported as hidden.
	 */
	protected void openGLDidResume() {
	}
	
	public boolean isGameStopped() {
		return this.isGameStopped;
	}
	
	public boolean isScreenOff() {
		return this.isScreenOff;
	}
	/**
	 * Turning the screen off stops the game through gameStopped, which sets isGameStopped.
	 */
	public void screenOff() {
		if (!this.isScreenOff) {
			this.isScreenOff = true;
			this.screenIsOff();
		}
	}
	protected void screenIsOff() {
		gameStopped();
	}

	public void screenOn() {
		if (this.isScreenOff) {
			this.isScreenOff = false;
			screenIsOn();
		}
	}
	/**
	 * After screenOff, isGameStopped is true, so resuming here needs either an active GameActivity
	 * or an earlier gameResumed that cleared the flag.
	 */
	protected void screenIsOn() {
		if (!this.isGameStopped || CallCenter.getGameActivity().isActive()) {
			this.isGameStopped = false;
			this.gameDidResume();
		}
	}
	
	public void showAllMarketTabs() {
	}
	public void hideAllMarketTabs() {		
	}
	public void minimizeMarketTabs() {
	}
	public boolean marketTabVisible() {
		return false;
	}
	
	public void playTapSoundIfNeeded(Cell cell) {
	}
	
	public void questOpened(Quest quest) {
	}

    /**
     * Cash and experience are added even when they are zero. The dialog appears only if either
     * amount is positive or the server forces it, and it uses the visited profile's name and
     * avatar.
     */
    protected void applyNeighborVisitBonus(StormHashMap neighborVisitBonus) {
    	int cash = neighborVisitBonus.getInt("rewardCash");
    	int exp = neighborVisitBonus.getInt("rewardExperience");

    	GameContext gameContext = GameContext.instance();
    	UserInfo userInfo = gameContext.userInfo;
    	userInfo.cash += cash;
    	userInfo.setExperience(userInfo.experience + exp);

        if (cash > 0 || exp > 0 || neighborVisitBonus.getBoolean("forceToShowDialog")) {
    		String avatar = gameContext.foreignProfileInfo.avatar;

    		NeighborVisitBonusView dialog = new NeighborVisitBonusView(AppBase.instance().currentActivity(),
					gameContext.foreignProfileInfo.name,
					cash, 
					exp, 
					avatar);
    		
    		dialog.show();
    	}
    }
    
	/**
	 * Duplicates are found by identity, so the same delegate object is registered only once per
	 * key. The list for a key is created the first time that key is registered.
	 */
	public void registerPostGameDataUpdateDelegate(String gameDataName, 
			PostGameDataUpdateDelegate updateDelegate) {
		List<PostGameDataUpdateDelegate> delegates = this.postGameDataUpdateDelegates.get(gameDataName);
		if (delegates != null) {
			for (PostGameDataUpdateDelegate d : delegates) {
				if (d == updateDelegate) {
					return;
				}
			}
		} 
		else {
			this.postGameDataUpdateDelegates.put(gameDataName, new ArrayList<PostGameDataUpdateDelegate>());
			delegates = this.postGameDataUpdateDelegates.get(gameDataName);
		}
		
		delegates.add(updateDelegate);
	}
	
	/**
	 * Removal uses equals. An unknown key does nothing, and a list left empty stays in the map.
	 */
	public void unregisterPostGameDataUpdateDelegate(String gameDataName, 
			PostGameDataUpdateDelegate updateDelegate) {
		List<PostGameDataUpdateDelegate> delegates = this.postGameDataUpdateDelegates.get(gameDataName);
		if (delegates != null) {
			delegates.remove(updateDelegate);
		}
	}
	
	/**
	 * Set on the first processLoginResponse; it guards the one-time tutorial selector setup there.
	 */
	private boolean tutorialTimerSetupCodeExecuted;
		
	/**
	 * Paces the ticks without running them itself. Each tick is posted to the UI thread, and the
	 * thread sleeps out whatever is left of the update cycle.
	 */
	private static class GameControllerTimer extends Thread {
		
		/**
		 * Both values are in milliseconds. updateCycle is 1000/fps rounded down, for example 33 ms
		 * at 30 fps or 166 ms at 6 fps.
		 */
		long updateCycle = 0;
		long lastUpdateTime = 0;
		
		private boolean isPaused = false;
		private boolean isStopped = false;
		
		@Override
		public void run() {
			while(!isStopped) {
				// The second check inside the monitor avoids waiting after resumeUpdate has
				// already cleared the flag. pauseUpdate only sets the flag, so the pause takes
				// effect when the loop next returns here.
				if (isPaused) {
					synchronized(this) {
						if (isPaused) {
							try {
								wait();
							} catch (InterruptedException e) {}
						}
					}
				}
				
				// lastUpdateTime starts at 0, so the first pass finds the next update time long
				// past and posts a tick at once.
				long nextUpdateTime = lastUpdateTime+updateCycle;
				long nowTime = System.currentTimeMillis();
				long timeDifferenceMs = nextUpdateTime-nowTime;
				
				if (timeDifferenceMs > 0) {
					try {
						Thread.sleep(timeDifferenceMs);
					} catch (InterruptedException e) {}
				}
				long currentTime = System.currentTimeMillis(); 
				// This is the difference between two currentTimeMillis readings, so it is measured
				// in milliseconds.
				final double secondsPassed = currentTime - lastUpdateTime;
				AppBase.runOnUiThread(new Runnable() {
					public void run() {
						GameController.instance().updateGameState(secondsPassed);
						
						// A GL frame is requested only when the scene reports a change.
						if (DriveEngine.currentScene.isSceneDirty()) {
							CallCenter.getGameActivity().renderGLFrame();
						}
					}
				});

				// The next wake is timed from just before the tick was posted, not from when the
				// UI thread finishes running it.
				lastUpdateTime = currentTime;
			}
		}
		
		void setUpdateRate(float fps) {
			this.updateCycle = (long)(1000 / fps);
		}
		
		float getUpdateRate() {
			return 1000.0f / updateCycle;
		}
		
		void pauseUpdate() {
			this.isPaused = true;
		}

		void resumeUpdate() {
			// The notify is done while holding the monitor the run loop waits on, which wakes it
			// out of its pause.
			if (this.isPaused) {
				synchronized(this) {
					this.isPaused = false;
					notify();
				}
			}
		}
		
	}
}
