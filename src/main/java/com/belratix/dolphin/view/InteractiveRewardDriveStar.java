/*
 * Manages the floating reward billboards shown when a player earns cash, experience, karma, food
 * or an item. showReward creates RewardBillboardPrimitive objects, registers itself as their
 * delegate, and stores them in lists keyed by the reward type's string. Once a billboard is
 * flagged rewarded, the end of its animation starts the collect animation. When that ends, the
 * model's delegate gets the amount through rewardCollected and the value is zeroed, so
 * removeCollectedRewards does not report it again. The static helpers supply per-type textures,
 * sizes, durations and targets, and rewardTargetPoint keeps targets inside rewardTargetWindow and
 * out of rewardBlockWindow.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InteractiveRewardDriveStar extends SelfRefreshDriveStar implements AnimatedBillboardPrimitive.Delegate{
	/**
	 * Largest screen distance, inclusive, at which selectRewardAtScreenPoint still returns the
	 * nearest billboard; it uses the same units as screenCoordinatesForVertex.
	 */
	private static final int REWARD_SELECTION_RADIUS = 40;
	
	// model
	public InteractiveRewardDriveStar(InteractiveReward model){
		super(model,15);
		this.position = Vertex.make();
		rewardBillboards = new StormHashMap();
        
        // Both windows are public and are read by the static rewardTargetPoint through
        // InteractiveReward.instance(), not through a passed-in object.
        this.rewardTargetWindow = ScreenMetrics.orientedRect();
		this.rewardBlockWindow = new Rect();
	}
	
	public void selfRefresh(){
		// Draws nothing itself; it only flags the current scene as needing a redraw.
		DriveEngine.currentScene.dirtyScene();
	}
	
	public void showReward(InteractiveReward.RewardType type, final int value, Rect fromScreenRect){
		// A type's list is created on first use and then kept, so later calls append to it;
		// animationEnded relies on this list existing for any billboard it is delegate of.
		List billboardList = getBillboards(type);
		
		if (billboardList==null){
			billboardList = new ArrayList();
			rewardBillboards.put(type.toString(), billboardList);
		} 

		// Cash is split into piles that double in size, and the last pile takes the remainder:
		// with a pile amount of 10 and a value of 100 the piles are 10, 20, 40 and then 30 (30
		// left is less than the pile of 80), after which left is -50 and the loop stops. A
		// negative pile amount gives one pile with the whole value, and a value of zero or less
		// makes no billboard.
		if (type == InteractiveReward.RewardType.Cash){
			// if cash -- need to break up into multiple ones.
			int pileAmount = InteractiveReward.cashRewardPileAmount();
			if (pileAmount <0){
				pileAmount = value;
			}
			
			int leftAmount = value;
			while (leftAmount > 0){
				RewardBillboardPrimitive rewardBillboard = new RewardBillboardPrimitive(this,type,(leftAmount<pileAmount)?leftAmount:pileAmount, fromScreenRect);
				
				rewardBillboard.constantSize = true;
				rewardBillboard.delegate = this;
				billboardList.add(rewardBillboard);
				rewardBillboard.startRewardAnimation();
				
				// minus out the piles
				leftAmount = leftAmount - pileAmount;
				
				// each pile is more gold from previous
				pileAmount = pileAmount * 2;
			}
		} else if (type != InteractiveReward.RewardType.Collection) {
			
			// Collection rewards get an empty list but no billboard; every other type gets a
			// single billboard carrying the whole value.
			RewardBillboardPrimitive rewardBillboard = new RewardBillboardPrimitive(this,type,value, fromScreenRect);
			
			rewardBillboard.constantSize = true;
			rewardBillboard.delegate = this;
			
			billboardList.add(rewardBillboard);		

			// start the rewardAnimation
			rewardBillboard.startRewardAnimation();
		}
	}
	public void removeCollectedRewards(){
		// Removable billboards are gathered first and taken out of the list afterwards, because
		// removing during the for-each walk would throw ConcurrentModificationException. Each one
		// with a value above zero is reported before it is deallocated.
		Iterator iter = rewardBillboards.keySet().iterator();
		
		while (iter.hasNext()){
			String key = (String)iter.next();
			List billboards = (List)rewardBillboards.getArray(key);
			List<RewardBillboardPrimitive> collectedBBs = new ArrayList();
			
			for (RewardBillboardPrimitive rewardBB : (List<RewardBillboardPrimitive>)billboards){
				if (rewardBB.canRemove()){
					collectedBBs.add(rewardBB);
				}
			}
			
			for (RewardBillboardPrimitive rewardBB : collectedBBs){
				if (rewardBB.value > 0){
					((InteractiveReward)this.model).delegate.rewardCollected(rewardBB.rewardType, rewardBB.value);
				}
				rewardBB.dealloc();
			}
			
			billboards.removeAll(collectedBBs);
		}
	}
	
	public void animationStarted(AnimatedBillboardPrimitive bb){
		
	}
	public void animationEnded(final AnimatedBillboardPrimitive billboard){
		// run on UI
		AppBase.runOnUiThread(new Runnable() {
			  public void run() {
				// if we are in collected state
				RewardBillboardPrimitive rewardBB = (RewardBillboardPrimitive)billboard;
				
				// A collected billboard reports only if it is still in its type's list (cancelAll
				// and instantlyCollectAll clear the lists) and still holds a value. Zeroing the
				// value afterwards keeps removeCollectedRewards from reporting it a second time. A
				// billboard that is rewarded but not yet collected moves on to its collect
				// animation.
				if (rewardBB.collected ){
					List billboards = getBillboards(rewardBB.rewardType);
					if (billboards.contains(billboard) && rewardBB.value > 0){
						((InteractiveReward)model).delegate.rewardCollected(rewardBB.rewardType, rewardBB.value);
						rewardBB.value = 0;
					}
				} else if (rewardBB.rewarded) {
					rewardBB.startCollectAnimation();
				}
			  }
			});
	}
	
	public void collectAll(InteractiveReward.RewardType type){
		
		List billboards = getBillboards(type);
		
		if (billboards != null){
			for (RewardBillboardPrimitive rewardBB : (List<RewardBillboardPrimitive>)billboards){
				// Only starts the collect animations; the billboards stay in the list until
				// removeCollectedRewards finds them removable.
				rewardBB.startCollectAnimation();
			}
		}
	}
	
	public void instantlyCollectAll(InteractiveReward.RewardType type){
		List billboards = getBillboards(type);
		
		if (billboards != null){
			for (RewardBillboardPrimitive rewardBB : (List<RewardBillboardPrimitive>)billboards){
				((InteractiveReward)model).delegate.rewardCollected(type, rewardBB.value);
				rewardBB.dealloc();
			}
			billboards.clear();
		}
	}
	
	public void cancelAll(InteractiveReward.RewardType type){
		List billboards = getBillboards(type);
		
		if (billboards != null){
			for (RewardBillboardPrimitive rewardBB : (List<RewardBillboardPrimitive>)billboards){
				// Like instantlyCollectAll but with no report to the delegate, so the amounts are
				// dropped.
				rewardBB.dealloc();
			}		
			billboards.clear();
		}
	}
	
	public void setVisible(boolean visible){
		
		// go thru each of the reward types
		Iterator iter = rewardBillboards.values().iterator();

		while (iter.hasNext()){
			Object obj = iter.next();
			List billboards = (List)obj;			
			for (RewardBillboardPrimitive rewardBB : (List<RewardBillboardPrimitive>)billboards){
				// Applies to every billboard of every type; setHidden takes the inverse flag.
				rewardBB.setHidden( !visible );
			}
		}
	}
	
	/**
	 * Only visible billboards that report canCollect are candidates. Each one's world point
	 * (position plus offset) is projected on every call, so the current projection is used. The
	 * strictly closest one wins, so on a tie the first one found is kept. For example, a nearest
	 * distance of 40 returns that billboard and 40.5 returns null.
	 */
	public RewardBillboardPrimitive selectRewardAtScreenPoint(CGPoint p){
	    // go thru each of the reward types
		Iterator iter = rewardBillboards.values().iterator();
		
		// anything within the selection radius ... pick the closest
		float closestDistance = Float.MAX_VALUE;
		RewardBillboardPrimitive closestRewardBillboard = null;
		
		while (iter.hasNext()){
			Object obj = iter.next();
			List billboards = (List)obj;			
			for (RewardBillboardPrimitive rewardBB : (List<RewardBillboardPrimitive>)billboards){
				if (rewardBB.visible && rewardBB.canCollect()){

					// compute the actual world point
					Vertex rewardPoint = rewardBB.getPosition().add(rewardBB.getOffset());
					
					// current screen pos
				    CGPoint screenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(rewardPoint);

				    // compute distance
				    float dx = screenPoint.x - p.x;
				    float dy = screenPoint.y - p.y;
				    float distanceToRewardBB = (float)Math.sqrt(dx*dx + dy*dy);
				    
				    // see if we can pick this
				    if (distanceToRewardBB < closestDistance){
				    	closestDistance = distanceToRewardBB;
				    	closestRewardBillboard = rewardBB;
				    }
				}
			}
		}
		
		// here -- this can decide to eat the event or not
		if (closestDistance <= REWARD_SELECTION_RADIUS){
			return closestRewardBillboard;
		} else {
			return null;
		}
	}
	
	public void updateCollectionTarget(){
		// go thru each of the reward types
		Iterator iter = rewardBillboards.values().iterator();

		while (iter.hasNext()){
			Object obj = iter.next();
			List billboards = (List)obj;			
			for (RewardBillboardPrimitive rewardBB : (List<RewardBillboardPrimitive>)billboards){
				// Forwards to each billboard of every type, so each one recomputes its own
				// collection target.
				rewardBB.updateCollectionTarget();
			}
		}
	}
	
	/**
	 * Tests a copy, so the stored rect is unchanged, shifted by +1 on x and y with its size kept.
	 * An empty target window counts as containing every point, so it places no limit on targets.
	 */
	public boolean isPointInTargetWindow(CGPoint point){
		Rect blockWindow = new Rect(this.rewardTargetWindow);
		blockWindow.x += 1;
		blockWindow.y += 1;
		return blockWindow.isEmpty() || blockWindow.contains(point);
	}
	
	/**
	 * An empty block window blocks nothing; otherwise a copy grown by one unit in width and height
	 * is tested.
	 */
	public boolean isPointInBlockWindow(CGPoint point){
		Rect blockWindow = new Rect(this.rewardBlockWindow);
		if (blockWindow.isEmpty()){
			return false;
		}
		blockWindow.width += 1;
		blockWindow.height += 1;
		return blockWindow.contains(point);
	}
	
	// presentation
	static final String kCashRewardTexture = "coins_small.s8i";
	static final String kExpRewardTexture = "exp_small.s8i";
	static final String kCollectionRewardTexture = "treasure_box_small.s8i";
	static final String kKarmaRewardTexture = "karma_small.s8i";
	static final String kFoodRewardTexture = "food_small.s8i";

	/**
	 * Collection and Item treat value as an item id and use the first entry of that item's view
	 * "textures" list. They fall back to the treasure box texture when the item or the list is
	 * missing or empty. Unknown types get the name "empty".
	 */
	static public String texture(InteractiveReward.RewardType type, int value){
		String texture;
		switch (type){
			case Cash:
				texture = kCashRewardTexture;
				break;
			case Experience:
				texture = kExpRewardTexture;
				break;
			case Collection:
			case Item:
				texture = null;
				Item item = Item.loadById(value);
				if (item != null){
					List<String> textures = (List<String>)item.itemView.getArray("textures");
					if (textures != null && !textures.isEmpty()){
						texture = textures.get(0).toString();
					}
				}
				
				if (texture==null)
					texture = kCollectionRewardTexture;
				break;
			case Karma:
				texture = kKarmaRewardTexture;
				break;
			case Food:
				texture = kFoodRewardTexture;
				break;
			default:
				texture = "empty";
		}
		return texture;
	}
	
	/**
	 * The reference rect lies in the ground plane: its x feeds the vertex's first coordinate, its
	 * y the third, with height 0. rx and ry are in [0, 0.5), which gives these ranges. Cash takes
	 * x in [x+w/2, x+w) and z in [y, y+h/2). Experience and Karma take [x, x+w/2) and [y+h/2,
	 * y+h). Collection takes [x+w, x+1.25w) and [y+h, y+1.25h). Item and Food take [x-w/2, x) and
	 * [y, y+h/2). For example, x=0, w=100, y=0, h=40, rx=0.2, ry=0.1 gives Cash (70, 0, 4).
	 */
	static public Vertex rewardTargetPoint(InteractiveReward.RewardType type, Rect referenceRect){
		// based on the value ... pick the target
		Vertex target;
		
		float rx, ry;
		rx = (float)(.5f * Math.random());
		ry = (float)(.5f * Math.random());
		
		switch (type){
			case Cash:
				target = Vertex.make(referenceRect.x + referenceRect.width/2 + referenceRect.width * rx, 0, referenceRect.y + referenceRect.height * ry);
				break;
			case Experience:
				target = Vertex.make(referenceRect.x + referenceRect.width * rx, 0, referenceRect.y + referenceRect.height/2 + referenceRect.height * ry);
				break;
			case Collection:
				target = Vertex.make(referenceRect.x + referenceRect.width + referenceRect.width * rx/2, 0, referenceRect.y + referenceRect.height + referenceRect.height * ry/2);
				break;
			case Karma:
				target = Vertex.make(referenceRect.x + referenceRect.width * rx, 0, referenceRect.y + referenceRect.height/2 + referenceRect.height * ry);
				break;
			case Item:
				target = Vertex.make(referenceRect.x - referenceRect.width/2 + referenceRect.width * rx, 0, referenceRect.y + referenceRect.height * ry);
				break;
			case Food:
				target = Vertex.make(referenceRect.x - referenceRect.width/2 + referenceRect.width * rx, 0, referenceRect.y + referenceRect.height * ry);
				break;				
			default:
				target = Vertex.make(0,-1f,0);
		}
		
		// pull the target point into the target window, then push it out of the block window (one pass each)
		InteractiveRewardDriveStar rewardDS = InteractiveReward.instance().interactiveRewardDriveStar();
		
		// always work in screen coordinates
		Rect targetWindow = rewardDS.rewardTargetWindow;
		CGPoint targetPoint = DriveEngine.currentScene.screenCoordinatesForVertex(target);
		
		boolean changedTargetPoint = false;
		
		// one pass check in target
		if ( !rewardDS.isPointInTargetWindow(targetPoint)){
			if (targetPoint.x > targetWindow.x + targetWindow.width){
				targetPoint.x = targetWindow.x + targetWindow.width;
				changedTargetPoint = true;
			} else if (targetPoint.x < targetWindow.x){
				targetPoint.x = targetWindow.x;
				changedTargetPoint = true;
			}
			
			// switch to y direction
			if (targetPoint.y > targetWindow.y + targetWindow.height){
				targetPoint.y = targetWindow.y + targetWindow.height;
				changedTargetPoint = true;
			} else if (targetPoint.y < targetWindow.y){
				targetPoint.y = targetWindow.y;
				changedTargetPoint = true;
			}
		}
		
		// one pass check out of block
		Rect blockWindow = rewardDS.rewardBlockWindow;
		// Four moves are tried, each putting the point one unit past an edge: block x 100, width
		// 50 and point x 110 give -11 (to 99) and +41 (to 151). Per axis, the low edge is used if
		// that spot is in the target window, and the high edge replaces it only when strictly
		// closer and also in the window. The smaller axis move is applied; if neither axis has
		// one, both stay at Float.MAX_VALUE and the point is left inside the block window.
		if (rewardDS.isPointInBlockWindow(targetPoint)){
			// compute the 2 x 2 options, take the minimum distance one thats ok... if none... then we are stuck
			float deltaX1 = blockWindow.x - 1 - targetPoint.x;
			float deltaX2 = blockWindow.x + blockWindow.width + 1 - targetPoint.x;
			float deltaY1 = blockWindow.y - 1 - targetPoint.y;
			float deltaY2 = blockWindow.y + blockWindow.height + 1 - targetPoint.y;
			
			float deltaX = Float.MAX_VALUE;
			float deltaY = Float.MAX_VALUE;
			
			if ( rewardDS.isPointInTargetWindow(new CGPoint(targetPoint.x + deltaX1, targetPoint.y))){
				deltaX= deltaX1;
			}
			if ( Math.abs(deltaX1) > Math.abs(deltaX2) && rewardDS.isPointInTargetWindow(new CGPoint(targetPoint.x + deltaX2, targetPoint.y))){
				deltaX = deltaX2;
			}
			if ( rewardDS.isPointInTargetWindow(new CGPoint(targetPoint.x, targetPoint.y+deltaY1))){
				deltaY= deltaY1;
			}
			if ( Math.abs(deltaY1) > Math.abs(deltaY2) && rewardDS.isPointInTargetWindow(new CGPoint(targetPoint.x, targetPoint.y+deltaY2))){
				deltaY = deltaY2;
			} 

			// pick the smaller delta
			if (Math.abs(deltaX) < Math.abs(deltaY)){
				targetPoint.x += deltaX;
				changedTargetPoint = true;
			} else if (deltaY != Float.MAX_VALUE){
				targetPoint.y += deltaY;
				changedTargetPoint = true;
			}
		}
		
		// Only a moved point is mapped back to the world, so an untouched target keeps its
		// original vertex instead of making a round trip through screen space.
		if (changedTargetPoint){
			target = DriveEngine.currentScene.worldPointFromScreenPoint(targetPoint);
		}
		
		// we have a good target
		return target;
	}
	
	/**
	 * Sizes come per type from the game activity, and unknown types get (-1, -1);
	 * collectTargetSize returns the same mapping.
	 */
	static public Size rewardTargetSize(InteractiveReward.RewardType type){
		switch (type){
			case Cash:
				return CallCenter.getGameActivity().cashRewardSize();
			case Experience:
				return CallCenter.getGameActivity().expRewardSize();
			case Collection:
				return CallCenter.getGameActivity().collectionRewardSize();
			case Karma:
				return CallCenter.getGameActivity().karmaRewardSize(); 
			case Item:
				return CallCenter.getGameActivity().itemRewardSize();
			case Food:
				return CallCenter.getGameActivity().foodRewardSize();
			default:
				return new Size(-1.0f, -1.0f);
		}
	}
	
	static public long rewardAnimationDuration(InteractiveReward.RewardType type){	
		// The stagger is 100 times a random value in [0, 1), truncated, so 0 to 99, and one batch
		// does not end together: for example 900 + 37 = 937.
		long kStaggerTime = (long)(100 * Math.random());
		
		switch (type){
			case Cash:
				return 900 + kStaggerTime;
			case Experience:
				return 900 + kStaggerTime;
			case Collection:
				return 900 + kStaggerTime;
			case Karma:
				return 900 + kStaggerTime;
			case Item:
				return 900 + kStaggerTime;
			case Food:
				return 900 + kStaggerTime;
			default:
				return 0;
		}
	}
	/**
	 * Per-type screen positions come from the game activity; unknown types get (-1, -1).
	 */
	static public CGPoint collectTargetPoint(InteractiveReward.RewardType type){	
		switch (type){
			case Cash:
				return CallCenter.getGameActivity().cashRewardPosition();
			case Experience:
				return CallCenter.getGameActivity().expRewardPosition();
			case Collection:
				return CallCenter.getGameActivity().collectionRewardPosition();
			case Karma:
				return CallCenter.getGameActivity().karmaRewardPosition();
			case Food:
				return CallCenter.getGameActivity().foodRewardPosition();
			case Item:
				return CallCenter.getGameActivity().itemRewardPosition();
			default:
				return new CGPoint(-1.0f, -1.0f);
		}
	}
	static public Size collectTargetSize(InteractiveReward.RewardType type){
		switch (type){
		case Cash:
			return CallCenter.getGameActivity().cashRewardSize();
		case Experience:
			return CallCenter.getGameActivity().expRewardSize();
		case Collection:
			return CallCenter.getGameActivity().collectionRewardSize();
		case Karma:
			return CallCenter.getGameActivity().karmaRewardSize();
		case Food:
			return CallCenter.getGameActivity().foodRewardSize();
		case Item:
			return CallCenter.getGameActivity().itemRewardSize();
		default:
			return new Size(-1.0f, -1.0f);
		}
	}

	/**
	 * Every listed type uses 300; unknown types get 0.
	 */
	static public long collectAnimationDuration(InteractiveReward.RewardType type){	
		switch (type){
			case Cash:
				return 300;
			case Experience:
				return 300;
			case Collection:
				return 300;
			case Karma:
				return 300;
			case Item:
				return 300;
			case Food:
				return 300;
			default:
				return 0;
		}
	}
		
	// helper
	private List<RewardBillboardPrimitive> getBillboards(InteractiveReward.RewardType type){
		// Returns null for a type that showReward has never been called with; collectAll,
		// instantlyCollectAll and cancelAll check for that.
		return (List<RewardBillboardPrimitive>)rewardBillboards.getArray(type.toString());
	}
	
	// holds all the reward billboards, keyed by reward type
	protected StormHashMap rewardBillboards;
	
	// areas
	public Rect rewardTargetWindow;
	/**
	 * Screen-space areas read by rewardTargetPoint: targets are pulled into the target window and
	 * pushed out of the block window.
	 */
	public Rect rewardBlockWindow;	
}
