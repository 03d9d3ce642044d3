/*
 * Runs a step-by-step tutorial from a list of step maps held in GameContext, indexed by the user's
 * tutorial state. Each step map supplies timed messages, board arrows, highlights, cells to
 * fertilize, a camera point, an "allowed" map of permitted UI and an "advance" list of actions
 * that must all be done before the state moves on. Game callbacks funnel into actionPerformed,
 * which removes a matching advance entry; when the list empties, setTutorialState saves the next
 * state through ClientApi and updateTutorialUI parses the new step. The permission queries and
 * tick read the same parsed step fields.
 */
package com.belratix.dolphin.controllers.helpers;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ClientApi;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.view.TutorialVisitDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//////////////////////////////////////////////////////////////////////////////////
// Tutorial Parser Class
//
// By default, the goal is to guide the user to a specific goal.  
// If they do that action, it won't be shown again
// therefore, right when we validate we should increment the tutorial state

// The tutorial input is a set of dictionaries (parsed from json) describing the tutorial
// Tutorial dialog phrase.  Usually a tap is required 
// Arrows to place on the board
// Allowed interactions for this step of the tutorial, can be time or action contingent
// components of the current tutorial step

public class TutorialParserBase {
    
    /**
     * Keys and values checked against a step's allowed map and its arrow entries;
     * OPEN_MARKET_CATEGORY is also sent as an action name by marketCategorySelected.
     */
    protected static final String TAP_THAT_DID_NOT_CONFIRM = "tapThatDidNotConfirm";
    protected static final String TOOLS_ALLOWED = "tools";
    protected static final String HOME_BUTTON_ALLOWED = "homeButton";
    protected static final String DONE_BUTTON_ALLOWED = "doneButton";
    protected static final String NAVIGATION_ALLOWED = "navigation";
    protected static final String NO_TAPS_ALLOWED = "noTapsAllowed";
    protected static final String FULL_MARKET_ALLOWED = "full";
    protected static final String OPEN_MARKET_CATEGORY = "openMarketCategoryId";
    
    /**
     * Action names compared with the "action" value of advance entries; the callbacks below pass
     * them to actionPerformed and actionAllowed.
     */
    protected static final String VISIT_NEIGHBOR_ACTION = "visitNeighbor";
    protected static final String GO_HOME_ACTION = "goHome";
    protected static final String AVATAR_DONE_ACTION = "avatarDone";
    protected static final String TAP_ON_ITEM_ACTION = "tapOnItemId";
    protected static final String TAP_ON_SAME_ITEM_ACTION = "tapOnSameItem";
    protected static final String DONE_ACTION = "tapDone";
    protected static final String CLOSE_MARKET_ACTION = "closeMarket";
    protected static final String SELECT_FROM_MARKET_ACTION = "selectFromMarketItemId";
    protected static final String PLACE_ITEM_ACTION = "placeItem";
    protected static final String PLOW_ACTION = "plowIt";
    protected static final String OPEN_MARKET_ACTION = "openMarket";
    protected static final String HARVEST_ACTION = "harvestIt";
    protected static final String HARVEST_CONTRACT_ACTION = "harvestContract";
    protected static final String PREPARE_CONTRACT_ACTION = "prepareContract";
    protected static final String LEVEL_UP_ACTION = "levelUpToLevel";
    protected static final String WATER_ACTION = "watered";
    protected static final String EMPTY_CLICK_ACTION = "emptyClick";
    protected static final String PREPARE_ACTION = "prepare";
    
    protected Map<Integer, Integer> itemsAllowedForState;
    
    /**
     * During the tutorial, doneButtonAllowed is true only when the step's market dictionary has
     * this categoryId.
     */
    protected static final int DONE_BUTTON_CATEGORY_ID = 9;
    /**
     * One map per step, indexed by currentState; null before loadData and after releaseTutorial,
     * and either null case makes isUserInTutorial and updateTutorialUI reload it.
     */
    protected List<StormHashMap> tutorialFlow;
    
    /**
     * currentState is the step being shown; lastState is the step last parsed, set to -1 by
     * loadData so the next updateTutorialUI parses again.
     */
    protected int currentState;
    protected int lastState;
    /**
     * ticks counts tick calls since updateTutorialUI last ran; a positive duration makes the step
     * end after that many ticks and blocks board clicks through isWatchOnlyStep.
     */
    protected int ticks;
    protected int duration;
    /**
     * Parsed from the current step; actionPerformed removes entries from advance one by one, and
     * the step is complete once advance is empty.
     */
    protected List<StormHashMap> arrows;
    protected List<StormHashMap> advance;
    protected List<com.belratix.dolphin.model.TutorialArrowModel> arrowsInPlay;
    protected List<StormHashMap> highlights;
    
    /**
     * Message text keyed by the tick at which it starts showing.
     */
    protected Map<Integer, String> messages;
    /**
     * The step's allowed map; while it is null, most permission checks inside the tutorial return
     * false.
     */
    protected StormHashMap allowed;
    /**
     * The selected cell as of the previous actionPerformed call, compared with the current
     * selection to match a tapOnSameItem entry.
     */
    protected Cell lastCellSelected;
    /**
     * Once false it stays false, because isUserInTutorial returns at once without rechecking and
     * nothing here sets it back to true.
     */
    protected boolean isInTutorial = true;
    
    /**
     * Added to an arrow's coordinates before its model is placed, so the arrow sits offset from
     * the cell point.
     */
    protected static final int TUTORIAL_PARSER_ARROW_OFFSET_X = 100;
    protected static final int TUTORIAL_PARSER_ARROW_OFFSET_Z = 120;
    
    /**
     * Takes the step list from GameContext and the saved state from user info; without user info
     * the state is 10000. Resetting lastState forces the next updateTutorialUI to parse the step.
     */
    protected void loadData() {
        GameContext gc = GameContext.instance();
        tutorialFlow = gc.tutorialData;
        lastState = -1;

        if (gc.userInfo != null) {
            currentState = gc.userInfo.tutorialState;
        } else {
            currentState = 10000;
        }
    }
    
    /**
     * Only a real change is saved and redrawn; passing the current state again does nothing, so
     * endTutorial can call this with 10000 more than once.
     */
    protected void setTutorialState(int state) {
        if (state != this.currentState) {
            currentState = state;
            ClientApi.instance().setTutorialState(state);
            updateTutorialUI();
        }
    }
    
    /**
     * Detaches each arrow's view before dropping the list, then nulls the step data and the flow
     * so a later call reloads from GameContext.
     */
    private void releaseTutorial() {
        if (arrowsInPlay != null) {
            for (com.belratix.dolphin.model.TutorialArrowModel dm: arrowsInPlay) {
                dm.clearAssociatedView();
            }
            arrowsInPlay.clear();
        }
        advance = null;
        allowed = null;
        arrows = null;
        arrowsInPlay = null;
        lastCellSelected = null;
        messages = null;
        tutorialFlow = null;
    }
    
    public boolean isUserInTutorial() {
        // Short-circuits on the cached result, so the level and state checks below run only while
        // it is still true.
        if (! isInTutorial) {
            return false;
        }
        
        GameContext gc = GameContext.instance();
        if (gc.appConstants != null) {
            if (gc.appConstants.isTutorialDisabled) {
                isInTutorial = false;
                return false;
            }
        }        
        
        // Reloading also resets currentState from the saved user state.
        if (tutorialFlow == null) {
            loadData();
        }
        // Needs user info, level below 4, a loaded flow and a saved state below the step count;
        // for example, with 12 steps a saved state of 11 gives true and 12 gives false. The saved
        // state is read here, not currentState.
        isInTutorial = gc.userInfo != null && gc.userInfo.getLevel() < 4 && tutorialFlow != null && gc.userInfo.tutorialState < tutorialFlow.size();
        
        return isInTutorial;
    }
    
    /**
     * Parses only when the state has changed since the last parse, but refreshes views on every
     * call; resetting ticks restarts the timed messages and the duration count of the step.
     */
    public void updateTutorialUI() {
        if (tutorialFlow == null) {
            loadData();
        }
        if (!isUserInTutorial()) {
            endTutorial();
            return;
        }
        
        if (lastState != currentState) {
            lastState = currentState;
            parseCurrentState();
        }
        refreshViews();        
        ticks = 0;
    }
    
    /**
     * Inside the tutorial the main menu stays hidden and navigation, tools and home button follow
     * the step's flags; outside it all are shown. The home button uses INVISIBLE, which keeps its
     * layout space.
     */
    protected void refreshViews() {
        GameActivity gvc = CallCenter.getGameActivity();
        if (isUserInTutorial()) {
            gvc.hideMainMenuButton();
            
            if (navigationAllowed()) {
                gvc.showNavigationView();
            } else {
                gvc.hideNavigationView();
            }
            
            if (toolsAllowed()) {
                gvc.showTools();
            } else {
                gvc.hideTools();
            }
            
            if (homeButtonAllowed()) {
                gvc.visitorHomeButton.setVisibility(View.VISIBLE);
            } else {
                gvc.visitorHomeButton.setVisibility(View.INVISIBLE);
            }
        } else {
            gvc.showMainMenuButton();
            gvc.showTools();
            gvc.showNavigationView();
            gvc.visitorHomeButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Redraws each arrow model in play; no-op before the first showArrows or after release.
     */
    public void arrowTick() {
        if (arrowsInPlay != null) {
            for (com.belratix.dolphin.model.TutorialArrowModel dm: arrowsInPlay) {
                dm.refreshView();
            }
        }
    }
    
    /**
     * Called once per tick. The visit dialog appears on the one call where ticks equals
     * delayBefore, checked before the increment, so a delay of 0 shows it on the first tick after
     * updateTutorialUI.
     */
    public void tick() {
        if (allowed != null && allowed.getBoolean(VISIT_NEIGHBOR_ACTION)) {
            int delay = allowed.getInt("delayBefore");
            if (ticks == delay) {
                showVisitNeighborDialog();
            }
        }
        ticks++;
        // With duration 5, calls one to four refresh the message and the fifth moves to the next
        // state; nextState runs updateTutorialUI, which resets ticks to 0.
        if (duration > 0 && ticks >= duration) {
            if (GameContext.instance().userInfo.tutorialState >= this.tutorialFlow.size()) {
                CallCenter.getGameActivity().hideTutorial();
            }
            nextState();
        } else {
            refreshMessages();
        }        
    }
    
    /**
     * Picks the message with the latest start tick not after ticks; with {0: "A", 3: "B"}, ticks 2
     * shows "A" and ticks 4 shows "B". No start at or before ticks, an empty text or no messages
     * hides the label.
     */
    protected void refreshMessages() {
        if (messages != null) {
            int closestTime = -1;
            for (int time: messages.keySet()) {
                if (time <= ticks && time > closestTime) {
                    closestTime = time;
                }
            }
            
            if (closestTime >= 0 && messages.get(closestTime).length() > 0) {
                showMessage(messages.get(closestTime));
            } else {
                CallCenter.getGameActivity().hideTutorial();    
            }
        } else {
            CallCenter.getGameActivity().hideTutorial();
        }
    }
    
    /**
     * Hides the tools arrow first so it is shown only when an arrow entry carries the tools flag;
     * every other entry becomes an arrow model. An arrow at x 240, z 360 is placed at server point
     * 340, 0, 480.
     */
    protected void showArrows() {
        
        CallCenter.getGameActivity().setArrowHidden(true);
        clearArrowsIfNeeded();
        
        if (arrowsInPlay != null) {
            for (com.belratix.dolphin.model.TutorialArrowModel dm: arrowsInPlay) {
                dm.clearAssociatedView();
            }
        }
        
        // A fresh list is made before the empty check, so arrowsInPlay is empty rather than null
        // for a step without arrows.
        arrowsInPlay = new ArrayList<com.belratix.dolphin.model.TutorialArrowModel>();
        
        if (arrows == null || arrows.isEmpty()) {
            return;
        }
        
        for (StormHashMap arrow: arrows) {
            if (arrow.getBoolean(TOOLS_ALLOWED)) {
                CallCenter.getGameActivity().setArrowHidden(false);
            } else {
                StormHashMap point = arrow.getDictionary("coordinates");
                com.belratix.dolphin.model.TutorialArrowModel arrowModel = new com.belratix.dolphin.model.TutorialArrowModel();
                Vertex arrowPoint = Vertex.make();
                arrowPoint.setWithServerPoint(
                        point.getInt("x") + TUTORIAL_PARSER_ARROW_OFFSET_X,
                        0,
                        point.getInt("z") + TUTORIAL_PARSER_ARROW_OFFSET_Z
                );
                arrowModel.setPosition(arrowPoint);
                arrowModel.setHidden(false);
                arrowsInPlay.add(arrowModel);
            }
        }
        
    }
    
    /**
     * Detaches arrow views but keeps the list, which showArrows then replaces.
     */
    protected void clearArrowsIfNeeded() {
        
        if (arrowsInPlay != null && ! arrowsInPlay.isEmpty()) {
            for (com.belratix.dolphin.model.TutorialArrowModel dm: arrowsInPlay) {
                dm.clearAssociatedView();
            }
        }
    }
    
    /**
     * Setting and showing the label only when the text differs keeps repeated tick calls from
     * showing the panel again.
     */
    protected void showMessage(String line) {
        GameActivity gvc = CallCenter.getGameActivity();
        
        if (! gvc.tutorialLabel.getText().toString().equals(line)) {
            gvc.tutorialLabel.setText(line);
            gvc.showTutorial();
        }
    }
    
    /**
     * Ends the tutorial when either the saved state or the current state is past the last step,
     * before any step is read.
     */
    protected void parseCurrentState() {
        if (GameContext.instance().userInfo.tutorialState >= this.tutorialFlow.size() || currentState >= this.tutorialFlow.size()) {
            endTutorial();
            return;
        }
        
        StormHashMap dict = tutorialFlow.get(currentState);
        
        // message can be a string, or a list of strings and arrays (message, duration, ...)
        
        Log.d("Storm8", dict.toString());
        
        // A plain string does not move the running time, so an entry after it at the same time
        // replaces it; arrays need at least three elements and move the time by their second
        // element. For example [["Hi", 3, x], "Go"] gives {0: "Hi", 3: "Go"}.
        messages = new HashMap<Integer, String>();
        
        ArrayList<Object> messageArray = (ArrayList) dict.getArray("message");
        if (messageArray == null) {
            String message = dict.getString("message");
            if (message != null) {
                messages.put(0, message);
            }
        } else {
            int time = 0;
            for (Object oneLine: messageArray) {
                if (oneLine instanceof String) {
                    messages.put(time, ((String)oneLine));
                } else {
                    ArrayList<?> theArray = (ArrayList<?>)oneLine;
                    if (theArray != null && theArray.size() > 2) {
                        String aMessage = (String)theArray.get(0);
                        messages.put(time, aMessage);
                        time += (Integer)theArray.get(1);
                    }
                }
            }
        }
        
        // fertilize any cells that need it
        fertilizeIfRequired();

        // Read before the arrows are shown; a positive value makes this a timed step for tick and
        // isWatchOnlyStep.
        duration = dict.getInt("duration");
        
        arrows = (List<StormHashMap>) dict.getArray("arrows");
        highlights = (List<StormHashMap>) dict.getArray("highlights");
        advance = (List<StormHashMap>) dict.getArray("advance");
        allowed = dict.getDictionary("allowed");
        
        // Must follow the arrows assignment, since it builds models from that list; setCamera then
        // reads the same step by currentState.
        showArrows();
        
        setCamera();
    }
    
    /**
     * Shows the dialog only on the player's own board and only when a tutorial profile id is
     * configured.
     */
    protected void showVisitNeighborDialog() {
        if (allowed.getBoolean(VISIT_NEIGHBOR_ACTION)) {
            if (! GameContext.instance().isCurrentBoardForeign()) {
                String profileId = GameContext.instance().appConstants.tutorialProfileId;
                if (profileId.length() > 0) {
                    TutorialVisitDialogView visitDialog = new TutorialVisitDialogView(CallCenter.getGameActivity(), profileId);
                    ViewUtil.showOverlay(visitDialog);
                }
            }
        }
    }
    
    /**
     * Looks up each listed coordinate as an exact cell of the current board and fertilizes it;
     * entries without coordinates and points with no cell are skipped.
     */
    protected void fertilizeIfRequired() {
        
        ArrayList<StormHashMap> cellList = (ArrayList) tutorialFlow.get(this.currentState).getArray("fertilize");
        
        if (cellList != null) {
            for (StormHashMap dict: cellList) {
                StormHashMap point = dict.getDictionary("coordinates");
                if (point != null) {
                    Board aBoard = Board.currentBoard();
                    Cell aCell = aBoard.getExactCell(Vertex.serverPointToVertex(point.getInt("x"), point.getInt("z")));
                    if (aCell != null) {
                        BoardManager.instance().fertilizeCell(aCell);
                    }
                }
            }
        }        
    }
    
    /**
     * Shorthand with no object id (-1) and no cell.
     */
    protected void actionPerformed(String newAction) {
        actionPerformed(newAction, null);
    }
    
    protected void actionPerformed(String newAction, Cell cell) {
        actionPerformed(newAction, -1, cell);
    }
            
    /**
     * Without advance entries only the selection is recorded. Otherwise a passed cell must match
     * an arrow's coordinates unless some arrow is optional or has the tools flag; with arrows at
     * 240, 360, a cell at 120, 0 is rejected and lastCellSelected is left unchanged. A null cell
     * or null arrows passes this check.
     */
    protected void actionPerformed(String newAction, int objectId, Cell cell) {
        if (advance == null || advance.isEmpty()) {
            lastCellSelected = GameController.instance().selectedCell;
            return;
        }
            
        if (arrows != null) {
            boolean ok = arrows.isEmpty();
            for (StormHashMap arrow: arrows) {
                if (ok || arrow.getBoolean("optional") || arrow.getBoolean(TOOLS_ALLOWED) || cell == null) {
                    ok = true;
                    break;
                }
                
                StormHashMap point = arrow.getDictionary("coordinates");
                if (cell != null) {
                    if (cell.x == point.getInt("x") && cell.z == point.getInt("z")) {
                        ok = true;
                        break;
                    }
                    continue;   
                }
                
                Cell aCell = GameController.instance().selectedCell;
                if (newAction.equals(PREPARE_CONTRACT_ACTION) && aCell == null && lastCellSelected != null) {
                    aCell = lastCellSelected;
                }
                if (aCell == null && newAction.equals(HARVEST_CONTRACT_ACTION)) {
                    aCell = lastCellSelected;
                }
                if (aCell == null && newAction.equals(HARVEST_ACTION)) {
                    aCell = lastCellSelected;
                }
                if (aCell == null && newAction.equals(WATER_ACTION)) {
                    aCell = lastCellSelected;
                }                    
                if (aCell != null && aCell.x == point.getInt("x")  && aCell.z == point.getInt("z")) {
                    ok = true;
                    break;
                }
            }
            if (! ok) {
                return;
            }
        }
        
        StormHashMap dict = null;
        for (StormHashMap a: advance) {
            String action = a.getString("action");
            // An entry with more than one key (for example an action plus an object) is preferred
            // as the match; its object must be the item, level or slot that the action names (an
            // action on a cell was checked against it in actionAllowed). When none exists a
            // throwaway map is made, which can never be identical to an element of advance in the
            // loop below.
            if (a.size() > 1 && action != null && action.equals(newAction)
                && (a.getInt("object") <= 0 || cell != null || a.getInt("object") == objectId)) {
                dict = a;
                break;
            }
        }
        
        if (dict == null) {
            dict = new StormHashMap();
            dict.put("action", newAction);
        }
        
        // Search order: a tapOnSameItem entry matches a tapOnItemId when the current selection is
        // the same object as lastCellSelected; the entry chosen above matches by identity;
        // otherwise the first single-key entry with the same action is kept, unless a later
        // identity match replaces it.
        int index = -1;
        
        for (int intIndex = 0; intIndex < advance.size(); ++intIndex) {
            StormHashMap a = advance.get(intIndex);
            String def = a.getString("action");
            if (def  != null && def.equals(TAP_ON_SAME_ITEM_ACTION)) {
                if (newAction.equals(TAP_ON_ITEM_ACTION)) {
                    if (GameController.instance().selectedCell == lastCellSelected) {
                        index = intIndex;
                        break;
                    }
                }
            }            
            if (a == dict) {
                index = intIndex;
                break;
            }
            else if (a.size() == 1 && def != null && newAction.equals(def)) {
                if (index == -1) {
                    index = intIndex;
                }
            }
        }

        // Removes one entry per call; the step completes only after every advance entry is
        // matched. With no match nothing changes except the recorded selection.
        if (index >= 0) {
            advance.remove(index);
            if (advance.isEmpty()) {
                setTutorialState(currentState + 1);
                // setTutorialState has already refreshed the UI, which ends the tutorial and
                // releases the flow when the last step was just completed; a flow still held is
                // ended here when the state is past its last step.
                if (this.tutorialFlow != null && currentState >= this.tutorialFlow.size()) {
                    endTutorial();
                }
            }
            
            // After a state change lastState already equals currentState, so this only refreshes
            // views and resets ticks.
            updateTutorialUI();
        }       
        
        // Recorded for the next call's tapOnSameItem match.
        lastCellSelected = GameController.instance().selectedCell;
    }
    
    /**
     * Hides the label and tells the controller first, saves state 10000, then releases the step
     * data; refreshViews runs last, after everything is cleared.
     */
    protected void endTutorial() {
        CallCenter.getGameActivity().hideTutorial();
        GameController.instance().endTutorial();
        setTutorialState(10000);
        releaseTutorial();
        OnBoardExpansion.instance().refreshView();
        refreshViews();
    }
    
    /**
     * Advances by one step; setTutorialState already updates the UI when the state changes, and
     * this second call then only refreshes views and resets ticks.
     */
    protected void nextState() {
        setTutorialState(currentState + 1);
        updateTutorialUI();
    }
    
    /////////////////////////////////////////////////////////////////////////////
    // GameController callbacks
    
    public void performedOpenMarketOnCell(Cell aCell) {
        // The cell is passed so the arrow check in actionPerformed applies to it.
        actionPerformed(OPEN_MARKET_ACTION, aCell);
    }
    
    public void harvestCell(Cell aCell) {
        // The cell's itemId is sent as the object id; because a cell is passed, an advance entry's
        // object passes the matching check.
        actionPerformed(HARVEST_ACTION, aCell.itemId, aCell);
    }
     
    public boolean patchAllowed(Cell aCell) {
        return actionAllowed(PLOW_ACTION, aCell);
    }
    
    /**
     * Outside the tutorial the market is always allowed; inside it the step's allowed map must
     * hold a market dictionary.
     */
    public boolean marketAllowed() {
        if (! isUserInTutorial()) {
            return true;
        }

        StormHashMap dict = allowed != null ? allowed.getDictionary("market") : null;
        return dict != null;
    }    
    
    /**
     * With no allowed map avatars are allowed even inside the tutorial; otherwise they are blocked
     * only inside it when avatarsNotAllowed is set.
     */
    public boolean avatarsAllowed() {
        if (allowed == null) {
            return true;
        } else {
            boolean val = allowed.getBoolean("avatarsNotAllowed");
            if (isUserInTutorial()) {
                return ! val;
            } else {
                return true;
            }
        }
    }
    
    public boolean harvestAllowedForCell(Cell aCell) {
        // Either harvest action in the current step's advance list permits the cell.
        return actionAllowed(HARVEST_ACTION, aCell) || actionAllowed(HARVEST_CONTRACT_ACTION, aCell);
    }    
    
    public boolean prepareAllowedForCell(Cell aCell) {
        return actionAllowed(PREPARE_CONTRACT_ACTION, aCell);
    }
    
    public void wrapperEnqueued(ActionWrapper wrapper) {
        // Only action codes 7 and 12 are reported, as PLACE_ITEM_ACTION and WATER_ACTION; other
        // wrappers are ignored.
        if (wrapper.action == 7) {
            actionPerformed(PLACE_ITEM_ACTION, wrapper.cell);
        } else if (wrapper.action == 12) {
            actionPerformed(WATER_ACTION, wrapper.cell);            
        }
    }    
    
    public void plowedCell(Cell aCell) {
        actionPerformed(PLOW_ACTION, aCell);
    }
    
    public boolean plantAllowed() {
        return ! isUserInTutorial();
    }
    
    public boolean canExitEditMode() {
        return ! isUserInTutorial();
    }
    
    public boolean navigationAllowed() {
        // Inside the tutorial this needs the step's flag, so a missing allowed map returns false;
        // the tools and home button checks below follow the same rule.
        if (! isUserInTutorial() || (allowed != null && allowed.getBoolean(NAVIGATION_ALLOWED))) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean toolsAllowed() {
        if (! isUserInTutorial() || (allowed != null && allowed.getBoolean(TOOLS_ALLOWED))) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean homeButtonAllowed() {
        if (! isUserInTutorial() || (allowed != null && allowed.getBoolean(HOME_BUTTON_ALLOWED))) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean homeButtonArrowAllowed() {
        // Always false.
        return false;
    }    
    
    /**
     * Inside the tutorial the done button needs a market dictionary whose categoryId equals
     * DONE_BUTTON_CATEGORY_ID.
     */
    public boolean doneButtonAllowed() {
        if (! isUserInTutorial()) {
            return true;
        }
        
        if (allowed == null) {
            return false;
        }

        StormHashMap dict = allowed.getDictionary("market");
        if (dict == null) {
            return false;
        }
        
        return dict.getInt("categoryId") == DONE_BUTTON_CATEGORY_ID;
    }   
    
    public void tapThatDidNotConfirm() {
        // Reported as an empty click only when no cell is selected.
        if (GameController.instance().selectedCell == null) {
            actionPerformed(EMPTY_CLICK_ACTION);
        }
    }
    
    public void tappedOnItemId(int itemId) {
        // Sent with no cell, so the arrow check in actionPerformed lets it through and the item id
        // decides the match.
        actionPerformed(TAP_ON_ITEM_ACTION, itemId, null);
    }
    
    public void marketOpenedFromPlow() {
        actionPerformed(OPEN_MARKET_ACTION);
        // The tools arrow is hidden whether or not the action matched an advance entry.
        CallCenter.getGameActivity().setArrowHidden(true);
    }
    
    public void marketClosedNoSelection() {
        actionPerformed(CLOSE_MARKET_ACTION);
        // Views are refreshed even when no advance entry matched.
        refreshViews();
    }
    
    public void marketSelectedItem(int itemId) {
        actionPerformed(SELECT_FROM_MARKET_ACTION, itemId, null);
    }
    
    public void marketCategorySelected(int categoryId) {
        // The category id is the object id for the OPEN_MARKET_CATEGORY action.
        actionPerformed(OPEN_MARKET_CATEGORY, categoryId, null);
    }
    
    public void leveledUpTo(int level) {
        actionPerformed(LEVEL_UP_ACTION, level, null);
    }

    public void farmVisited() {
        // Reads the board that is current after the visit: a foreign board counts as visiting a
        // neighbor, otherwise as going home.
        if (GameContext.instance().isCurrentBoardForeign()) {
            actionPerformed(VISIT_NEIGHBOR_ACTION);
        } else {
            actionPerformed(GO_HOME_ACTION);
        }
        refreshViews();
    }
    
    public boolean isMarketInSingleItemMode() {
        if (isUserInTutorial() && allowed != null) {
            Object marketObj = allowed.get("market");
            // True only when the market value is a dictionary holding an itemId key.
            if (marketObj != null && ! marketObj.equals(FULL_MARKET_ALLOWED) && marketObj instanceof StormHashMap) {
                if (((StormHashMap)marketObj).containsKey("itemId")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean categoryAllowed(int categoryId) {
        if (! isUserInTutorial()) {
            return true;
        }

        if (! marketAllowed()) {
            return false;
        } else {
            StormHashMap dict = allowed.getDictionary("market");
            if (dict == null) {
                return false;
            }
            // With categoryId 3 in the step only category 3 passes.
            int catId = dict.getInt("categoryId");

            // 0 means all categories
            boolean returnVal = catId == 0 || categoryId == catId;
            return returnVal;
        }
    }
    
    public boolean itemAllowed(int itemId) {
        if (! isUserInTutorial()) {
            return true;
        }

        if (! marketAllowed()) {
            return false;
        } else {
            StormHashMap dict = allowed.getDictionary("market");
            if (dict == null) {
                return false;
            }
            // With itemId 42 in the step only item 42 passes; a missing market dictionary blocks
            // every item.
            int theItemId = dict.getInt("itemId");
            // 0 means all items
            return theItemId == 0 || itemId == theItemId;
        }
    }
    
    public String currentMarketLabel() { 
        // Always empty; subclasses may override it.
        return ""; 
    }
    
    public boolean marketAllowedForCell(Cell aCell) {
        // Always false.
        return false;
    }
    
    public void harvestContract(int slotIndex) {
        // The slot index is the object id for the harvest contract action.
        actionPerformed(HARVEST_CONTRACT_ACTION, slotIndex, null);
    }
    
    public boolean canMinimizeMarket() {
        return ! isUserInTutorial();
    }
    
    public void avatarDoneConsumming() {
        // Reported only while the tutorial runs.
        if (isUserInTutorial()) {
            actionPerformed(AVATAR_DONE_ACTION);
        }
    }
    
    public boolean shouldShowMarketOverlayForCategoryId(int categoryId) {
        // Outside the tutorial no overlay; inside it follows single-item mode.
        if (! isUserInTutorial()) {
            return false;
        }

        return isMarketInSingleItemMode();
    }
    
    public boolean onlyCategory() {
        // Expects allowed to be set; true when the market dictionary exists without an itemId.
        StormHashMap dict = allowed.getDictionary("market");
        return dict != null && dict.get("itemId") == null;
    }
    
    protected void setCamera() {
        // Moves the camera to the step's camera point after converting from server coordinates; a
        // step without a camera leaves it where it is.
        StormHashMap dict = tutorialFlow.get(currentState);
        StormHashMap camera = dict.getDictionary("camera");
        
        if (camera != null) {
            DriveEngine.currentScene.focusCameraOnPoint(Vertex.serverPointToVertex(camera.getInt("x"), camera.getInt("z")));
        }
    }
    
    public boolean waterAllowedForCell(Cell aCell) {
        return actionAllowed(WATER_ACTION, aCell);
    }
    
    /**
     * Checks advance entries with this action in order. A positive object needs a cell whose
     * itemId or secondaryItemId equals it. Then, with arrows, an optional arrow or one at the
     * cell's coordinates allows it, otherwise the next entry is tried; with no arrows it is
     * allowed. Each advance entry is expected to have an action.
     */
    protected boolean actionAllowed(String action, Cell aCell) {
        if (! isUserInTutorial()) {
            return true;
        } else if (advance == null) {
            return false;
        } else {
            for (StormHashMap a: advance) {
                String d = a.getString("action");
                if (d.equals(action)) {
                    int object = a.getInt("object");
                    if (object > 0 &&  (aCell == null || (object != aCell.itemId && object != aCell.secondaryItemId))) {
                        continue;
                    }
                    
                    if (arrows != null) {
                        for (StormHashMap arrow: arrows) {
                            if (arrow.getBoolean("optional")) {
                                return true;
                            }
                            StormHashMap point = arrow.getDictionary("coordinates");
                            if (aCell != null && point.getInt("x") == aCell.x && point.getInt("z") == aCell.z) {
                                return true;
                            }
                        }
                        continue;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Outside the tutorial every click is allowed; a timed step blocks all clicks, and a step
     * without arrows allows all.
     */
    public boolean clickAllowedForPoint(Vertex aPoint)  {
        if (! isUserInTutorial()) {
            return true;
        } else if (isWatchOnlyStep()) {
            return false;
        } else if (arrows == null || arrows.size() == 0) {
            return true;
        } else {
            for (StormHashMap arrow: arrows) {
                if (arrow.getBoolean("optional")) {
                    return true;
                } else {
                    StormHashMap point = arrow.getDictionary("coordinates");
                    if (point == null) {
                        continue;
                    }
                    // scale the cell position to server coordinates
                    int x = (int)Math.floor(aPoint.x) * 120;
                    int z = (int)Math.floor(aPoint.z) * 120;
                    
                    // A point at x 2.7, z 3.1 becomes 240 and 360, matching an arrow at x 240, z
                    // 360; arrows without coordinates are skipped.
                    if (point.getInt("x") == x && point.getInt("z") == z) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    public boolean isWatchOnlyStep() {
        // A positive duration marks a step that advances on time rather than on player actions.
        return duration > 0;
    }
        
    public void marketModeExited() {
        // Leaving market mode counts as tapping done.
        actionPerformed(DONE_ACTION);
    }   
    
    /**
     * Does nothing here.
     */
    public void suggestedMode(int mode) { 
    }
    
    /**
     * Does nothing here.
     */
    public void complete() { 
    }
    
    public void advancePreparationOnCell(Cell aCell) {
        actionPerformed(PREPARE_CONTRACT_ACTION, aCell);
    }
    
    /**
     * Fades the view from transparent to opaque over 700 ms, reversing on each repeat; with
     * repeatCount 3 it plays four passes: in, out, in, out.
     */
    public static void flashArrow(final View v, int repeatCount) {
        
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setRepeatCount(repeatCount);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(700);
        v.startAnimation(anim);
    }
    
    public boolean shouldBeHighlighted(Cell aCell) {
        // Matches highlights by exact cell coordinates; each highlight entry is expected to carry
        // coordinates.
        if (! isUserInTutorial() || highlights == null) {
            return false;
        }
        
        for (StormHashMap point: highlights){
            StormHashMap coordinates = point.getDictionary("coordinates");
            if (coordinates.getInt("x") == aCell.x && coordinates.getInt("z") == aCell.z) {
                return true;
            }
        }
        return false;
    }
    
    public void prepareCell(Cell aCell) {
        // Reported with the cell, so the arrow check in actionPerformed applies.
        actionPerformed(PREPARE_ACTION, aCell);
    }
    
    public void forceToEnd() {
        // Ends the tutorial at once, whatever the current step.
        endTutorial();
    }
}
