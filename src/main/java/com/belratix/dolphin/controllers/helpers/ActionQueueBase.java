/*
 * Runs queued board actions one at a time on a timer driven by frame callbacks. enqueueWrapper
 * appends a wrapper and marks its target cell as queued, creating a phantom cell when the point is
 * empty. It starts the clock when that wrapper becomes the head. handleFrame performs the head
 * once timeForWrapper seconds have passed since startTime, unmarks its cell, and prunes wrappers
 * the user can no longer afford, then starts the next head with its sound. currentProgress reads
 * the same clock for the progress view created by driveStarInstanceForThisModel.
 */
package com.belratix.dolphin.controllers.helpers;

import android.util.Log;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.ProgressDriveStar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

//
// The ActionQueue ensures that actions are queued up and performed in the proper order
// and at the proper times.
public class ActionQueueBase extends DriveModel {

    /**
     * Pending actions in order. The head is the one being timed and shown.
     */
    private Queue<ActionWrapper> queue;
    /**
     * Wall-clock milliseconds when the current head started. It is reset when a wrapper becomes
     * head or when a removed action was the head.
     */
    private long startTime;

    public ActionQueueBase() {
        initialize();
    }

    private void initialize() {
        queue = new ConcurrentLinkedQueue<ActionWrapper>();
        startTime = 0;
    }

    /**
     * A cell that holds neither item 2 nor a factory returns 2 if it can be updated to 2, else its
     * own id. Empty points, and cells already holding 2 or a factory, use the currently selected
     * item.
     */
    public int getQueuedItemId(Vertex point) {
        Board board = Board.currentBoard();
        Cell cell = board.getCell(point);
        if (cell != null) {
            if (cell.itemId != 2 &&
                    !cell.getItem().isFactory()) {
                if (BoardManager.instance().canUpdateCell(cell, 2)) {
                    return 2;
                } else {
                    return cell.itemId;
                }
            } else {
                GameActivity gvc = CallCenter.getGameActivity();
                return gvc.getCurrentItemId();
            }
        } else {
            GameActivity gvc = CallCenter.getGameActivity();
            return gvc.getCurrentItemId();
        }
    }

    /**
     * Only two cases name an item: a clear on an empty point gives 2, and put-in-world or storage
     * actions give the wrapper's item. Every other case returns -1.
     */
    public int getPotentialItemId(ActionWrapper wrapper) {
        int itemId = -1;
        if (wrapper.action == GameMode.GameActionClear) {
            Board board = Board.currentBoard();
            Cell cell = board.getCell(wrapper.targetPoint);
            if (cell == null) {
                itemId = 2;
            }
        } else if (wrapper.action == GameMode.GameActionPutInWorld ||
                wrapper.action == GameMode.GameActionStorage) {
            itemId = wrapper.itemId;
        }
        return itemId;
    }
    
	/**
	 * Queueing marks the existing target cell, or a new phantom cell, and stores it on the
	 * wrapper. Unqueueing clears the mark and drops the wrapper's cell when it is no longer the
	 * board's cell at that point.
	 */
	protected void setQueued(boolean queued, ActionWrapper wrapper) {
		Board board = Board.currentBoard();
		Cell cell = board.targetCellAtPoint(wrapper.targetPoint, wrapper.itemId);
		if (queued) {
			if (cell != null) {
				cell.setQueued(true);
				wrapper.cell = cell;	
			} else {
                // no cell there yet: queue a phantom cell in its place
                int itemId = getPotentialItemId(wrapper);
                // Ids 2 and -1 both produce a phantom holding item 2. Any other id gives a phantom
                // of that item.
                if (itemId == 2) {
                    wrapper.cell = new Cell(wrapper.targetPoint, 2);
                } else if (itemId != -1) {
                    wrapper.cell = new Cell(wrapper.targetPoint, itemId);
                } else {
                    wrapper.cell = new Cell(wrapper.targetPoint, 2);
                }
                wrapper.cell.phantom = true;
                wrapper.cell.setQueued(true);
			}
			
		} else {
			wrapper.cell.setQueued(false);
			if (wrapper.cell != null && cell != wrapper.cell) {
				wrapper.cell = null;
			}
		}
	}
	
	public void enqueueWrapper(ActionWrapper wrapper) {
		// A point that already has a queued action, or an action of GameActionNone, is ignored
		// silently.
		if (!isQueued(wrapper.targetPoint) && wrapper.action != GameMode.GameActionNone) {
	        if(TutorialParser.instance().isUserInTutorial()) {
	            TutorialParser.instance().wrapperEnqueued(wrapper);
	        }
			setQueued(true, wrapper);
			queue.add(wrapper);
			// Only a wrapper added to an empty queue starts the timer and its sound. Later
			// wrappers wait for handleFrame to reach them.
			if (queue.size() == 1) {
				ActionTransitions.playActionSound(wrapper);
				startTime = System.currentTimeMillis();
			}
		}
	}
		
	/**
	 * Every action takes 0.8 seconds here. timeForWrapper passes this value to both handleFrame
	 * and currentProgress.
	 */
	public float timeForWrapperCore(ActionWrapper wrapper) {
		return 0.8f;
	}
    
    public float timeForWrapper(ActionWrapper wrapper) {
    	return timeForWrapperCore(wrapper);
    }
    
	public void handleFrame() {	
        try{
            ActionWrapper wrapper = queue.peek();
            double timeElapsed = (System.currentTimeMillis() - startTime) / 1000.0;
            if (wrapper != null) {
                  // Example: with startTime 900 ms ago and the 0.8 s duration, 0.9 >= 0.8, so the
                  // head action runs on this frame.
                  if (timeElapsed >= (double)timeForWrapper(wrapper)) {
                        ActionTransitions.performAction(wrapper);
                        setQueued(false, wrapper);

                        // The head is removed only if it is still this wrapper after performAction
                        // has run.
                        if (queue.peek() == wrapper) {
                              queue.remove();
                        }
                        // Pruning runs before the next head starts, so a wrapper that has become
                        // unaffordable is never timed.
                        updateQueue();
                        wrapper = queue.peek();
                        if (wrapper != null) {
                              ActionTransitions.playActionSound(wrapper);
                              startTime = System.currentTimeMillis();
                        }

                  }
            }
            // The view is refreshed on every frame, whether or not an action completed.
            this.associatedView().refresh();
        } catch (Exception ex) {
            Log.e("Storm8", "Got an exception in handleFrame: " + ex.toString(), ex);
        }

    }

	
	/**
	 * Drains the whole queue at once, with no timing or sounds. Wrappers that fail isValidAction
	 * are dropped without being performed.
	 */
	public void instantlyCompleteQueue() {
		while(!queue.isEmpty()) {
			ActionWrapper wrapper = queue.poll();
			if (ActionTransitions.isValidAction(wrapper)) {
				ActionTransitions.performAction(wrapper);
				setQueued(false, wrapper);
			}
		}
	}
	
	/**
	 * Each queued target point is snapped to the grid in place before the comparison, so the
	 * stored targets stay snapped afterwards.
	 */
	public boolean isQueued(Vertex vertex) {
		boolean found = false;
		for (ActionWrapper wrapper: queue) {
			Vertex roundedTargetPoint = wrapper.targetPoint;
			roundedTargetPoint.snapToGrid();
			if (roundedTargetPoint.equals(vertex)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	protected void updateQueue() {
		// first, get rid of any queued items that cannot be afforded or if changes to water
		UserInfo userInfo = GameContext.instance().userInfo;
		ProfileInfo foreignProfileInfo = GameContext.instance().foreignProfileInfo;
		Iterator<ActionWrapper> iter = queue.iterator();
		while(iter.hasNext()) {
			ActionWrapper wrapper = iter.next();
			
			// waterings stay only while the foreign profile still has water
			if (wrapper.action == GameMode.GameActionWater) {
				if (foreignProfileInfo != null && foreignProfileInfo.water > 0) {
					continue;
				} else {
					iter.remove();
					setQueued(false, wrapper);
					continue;
				}
			}
			
			Item item = Item.loadById(wrapper.itemId);
			if (item != null) {
    			// some items cannot be afforded, but you can perform their action anyway if you have them in your
    			// inventory
    			int numberInStorage = BoardManager.instance().numberOfItemsInStorage(item.id);
    			// Example: with cash 100, an action cost of 150 and none in storage, the wrapper
    			// is removed. Having one in storage keeps it regardless of cost.
    			if (numberInStorage <= 0 && ((userInfo.cash < item.getCostForAction(wrapper.action)) ||
    					(userInfo.favorAmount < item.getFavorCostForAction(wrapper.action)))) {
    				iter.remove();
    				setQueued(false, wrapper);
    			}
			}
		}
	}
	
    /**
     * Returns -1 when nothing is queued, else elapsed time over duration capped at 1. For example,
     * 0.4 s into a 0.8 s action gives 0.5.
     */
    public float currentProgress() {
        ActionWrapper wrapper = queue.peek();

        if (wrapper == null) 	return -1.0f;

        float totalTime = timeForWrapper(wrapper);
        if (totalTime <= 0) return -1.0f;

        double timeElapsed = (System.currentTimeMillis() - startTime) / 1000.0;
        double progress = timeElapsed / (double)totalTime;
        return (progress > 1.0f) ? 1.0f : (float)progress;
    }
    
	public ActionWrapper getCurrentWrapper() {
		return queue.peek();
	}

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new ProgressDriveStar(this);
    }


    /**
     * Scratch list shared by all instances and emptied at the end of each removeActions call.
     */
    private static ArrayList<ActionWrapper> wrappersToDelete;
    public synchronized void removeActions(int action) {
		if (wrappersToDelete == null) {
			wrappersToDelete = new ArrayList<ActionWrapper>();
		}
		
		// first is true only for the head, so the clock restarts only when the head is among the
		// removed actions.
		boolean first = true;
        for (ActionWrapper wrapper: queue) {
        	if (wrapper.action == action) {
				setQueued(false, wrapper);
        		wrappersToDelete.add(wrapper);
        		if (first) {
    				startTime = System.currentTimeMillis();
        		}
        	}
        	first = false;
        }
        
        queue.removeAll(wrappersToDelete);
        
        wrappersToDelete.clear();
    }

}
