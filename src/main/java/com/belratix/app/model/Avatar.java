/*
 * Drives one shop customer through a visit, one act() call per game-loop tick. act() switches on
 * AvatarState and calls helpers such as enter, shop, changeInRoom, walkToCashRegister and walkOut,
 * which choose paths and targets and advance the state. After the switch, act() timestamps any
 * state change and reserves the board tile of each new walking target. Timed steps share
 * nextStateTime, where 0 means no timer is running; the counter's item stays reserved from
 * setCounter until setCounter(null). randomizeType must run before getTextures, because it builds
 * the texture dictionary that getTextures reads.
 */
package com.belratix.app.model;

import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.view.AvatarDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Wall;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Represents a person entering the restaurant */
public class Avatar extends AvatarBase {
	/**
	 * Delay in seconds passed to setCloseDoorTimer after entering or leaving, before closeDoor
	 * shuts the wall tile's door.
	 */
	private static final float CLOSE_DOOR_DELAY = 0.8f;
	
	// -- Properties
	private Cell counter;
	public Vertex destination; // used to denote the destination when walking
	protected Cell destinationCell;
	public AvatarState state;
	protected double timeStateChanged;
	protected double timeEmotionStateEstablished;
	/**
	 * Holds now truncated to an int when the no-clothing warning was last shown; act() compares it
	 * with now so the warning shows at most once per 60 time units.
	 */
	private int timeShownNoClothesWarning;
	
	protected List<String> avatarTypes; // types of avatars, read from the drive star data
	protected List<Item> browsedItems = new ArrayList<Item>(); // items that this avatar has seen
	protected Vertex pointTakenOnBoard; // the position the avatar has occupied on the board

	protected boolean isDoorOpen;
	protected int doorPosition; // which position on the wall we entered from
	protected int doorType; // 1 for the x wall, otherwise the z wall
	protected int mirrorRotation;
	
	// Time that we should transition from one state to another (set to 0 if we're not waiting for something)
	protected double nextStateTime;
	
	// key1 is the action
	// key2 is the orientation
	// values are the texture file names for each frame
	protected Map<String, Map<String, List<String>>> texturesDictionary;
	
	/**
	 * One generator shared by every avatar, so seedRandomizer makes type choice, shopping and
	 * changing durations, and success rolls repeat for the same seed and call order.
	 */
	private static final Random randomizer = new Random();
	
	/**
	 * True while pointTakenOnBoard holds a tile marked through BoardManager; unoccupy releases the
	 * tile only when this is set, so a second release does nothing.
	 */
	protected boolean avatarTookUpSpaceOnBoard;
	
	// -- Accessor methods
	public static final int GOOD_RATING(){ return GameContext.instance().appConstants.goodRating; }
	/**
	 * These accessors read GameContext on every call instead of caching, so changes to
	 * appConstants take effect at once.
	 */
	public static final int NO_ITEM_RATING(){ return GameContext.instance().appConstants.noItemRating; }
	public static final int NO_CHANGING_ROOM_RATING(){ return GameContext.instance().appConstants.noChangingRoomRating; }
	public static final float STEP_SIZE(){ return GameContext.instance().appConstants.avatarStepSize; }
	
	/**
	 * Reseeds the shared generator for every avatar, not just this one.
	 */
	public static void seedRandomizer(long seed) { randomizer.setSeed(seed); } 

	// -- Init
	public Avatar()	{
		// randomizeType picks from this list with nextInt(size), so the drive star data must
		// supply at least one entry before that call.
		avatarTypes = (List<String>) GameContext.instance().driveStarData.getArray("avatarTextures");
	}

	public Vertex currentLocation() {
		// Board positions use only x and z; the height is always 0.
		return Vertex.make(x, 0, z);
	}

	/**
	 * Randomizes the avatar type based on the definitions in the drive star data
	 */
	public void randomizeType() {
		// A new type is drawn on each call, and the dictionary is rebuilt from scratch so no
		// textures from the previous type remain.
		String avatarType = avatarTypes.get(randomizer.nextInt(avatarTypes.size()));

		boolean firstLoad = texturesDictionary == null; ///this will be true if this is the first time called

		texturesDictionary = new HashMap<String, Map<String, List<String>>>();

		List<StormHashMap> avatarActions = (List<StormHashMap>) GameContext.instance().driveStarData.getArray("avatarActions");

		// With no action definitions the dictionary stays empty, so getTextures finds no action
		// map and returns null.
		if (avatarActions == null) return;

		for (StormHashMap actionAndFrames : avatarActions) {
			String action = actionAndFrames.getString("action");
			String alias = actionAndFrames.getString("alias");
			int baseFrame = actionAndFrames.getInt("baseFrame");
			int numFrames = actionAndFrames.getInt("numFrames");
			createTexturesDictionary(avatarType, action, alias, baseFrame, numFrames);
		}


		// Only repeat calls push the new textures to the view; the first call builds the
		// dictionary without touching the view.
		if (!firstLoad) {
			((AvatarDriveStar)associatedView()).forceAvatarUpdate(); //refresh the view with the new textures
		}
	}

	/**
	 * Internal method to populate the textures dictionary
	 */
	private void createTexturesDictionary(String type, String action, String alias, int baseFrame, int numFrames) {
		List<String> frames = new ArrayList<String>(numFrames);
		// Frame numbers are zero-padded to four digits: baseFrame 12 with numFrames 3 gives
		// "0012", "0013" and "0014".
		for (int i = 0; i < numFrames; i++) frames.add(String.format("%04d", baseFrame + i));
		Map<String, List<String>> orientationsDictionary = new HashMap<String, List<String>>();
		for (String orientation : Item.ROTATION_STRINGS) {
			List<String> texs = new ArrayList<String>();
			for (String frame : frames) {
				// A non-empty alias replaces the action in the file name, while the map is still
				// keyed by action; type "A", action "walk", alias "run" and frame "0012" give
				// "A_run_<orientation>_0012.s8i".
				if(alias!=null && alias.length() > 0)
					texs.add(String.format("%s_%s_%s_%s.s8i", type, alias, orientation, frame));
				else
					texs.add(String.format("%s_%s_%s_%s.s8i", type, action, orientation, frame));
			}
			orientationsDictionary.put(orientation, texs);
		}
		// A second definition with the same action replaces the first one's orientation map.
		texturesDictionary.put(action, orientationsDictionary);
	}


	// -- Game loop
	public boolean act() {
		// now is read once so every timeout checked in this tick uses the same time.
		GameContext gc = GameContext.instance();
		double now = gc.nowAsDouble();
		// The states before the switch are kept so the code after it can tell whether this tick
		// changed either of them.
		AvatarEmotionState oldEmotionState = emotionState;
		AvatarState oldState = state;

		switch (state) {

			// Initial states
		case Fresh:
			// With no usable door the avatar goes straight to Out and never appears.
			if (enter()) state = AvatarState.WaitingForCounter;
			else state = AvatarState.Out;
			break;

		// Checked in order: a reachable new counter wins; otherwise a timeout makes the avatar
		// leave; otherwise an avatar that has already browsed something leaves at once; otherwise
		// it keeps waiting.
		case WaitingForCounter:
			// If we've been waiting too long, make a mean face
			if (goToRandomCounter()) {
				state = AvatarState.WalkingToCounter;
				emotionState = AvatarEmotionState.None;
			} else if (now > timeStateChanged + gc.appConstants.maxAvatarWaitTime) {
				state = AvatarState.Leaving;
				emotionState = AvatarEmotionState.None;
				// The penalty and the warning apply only when no counter on the board has any
				// item; a plain timeout leaves with no rating change.
				if (BoardManager.instance().nonEmptyCounters().size() == 0) {
					emotionState = AvatarEmotionState.Unhappy;
					rateRestaurant(NO_ITEM_RATING());
					if (gc.isCurrentBoardHome ()) {
						if (now - timeShownNoClothesWarning > 60) {
							CallCenter.getGameActivity().showInfoMessage(R.string.warn_no_clothing, 1, 4);
							timeShownNoClothesWarning = (int)now;
						}
					}
				} 
			} else if (browsedItems.size() > 0) {
				// Browsed items exist but no new counter was found, so there is nothing left to
				// see; the avatar leaves without a rating.
				state = AvatarState.Leaving;
				emotionState = AvatarEmotionState.None;
			} else {
				emotionState = AvatarEmotionState.Waiting;
			}
			break;

		case WalkingToCounter:
			// goToRandomCounter sets reachedDestination to true when the avatar is already beside
			// the counter, so in that case this branch runs on the very next tick.
			if (reachedDestination){
				turnToCell(getCounter());
				state = AvatarState.Shopping;
				emotionState = AvatarEmotionState.None;
			}
			break;

		case Shopping:
			shop();
			break;

		case DoneShopping:
			// The counter must still be set here; shop() keeps it when moving to DoneShopping.
			// Target-rack items lead to a changing room, all others to a mirror.
			if (getCounter().getSecondaryItem().isTargetRack())
				state = AvatarState.WaitingForChangingRoom;
			else
				state = AvatarState.WaitingForMirror;
			break;

		case WaitingForChangingRoom:
			if (goToClosestEmptyChangingRoom()) {
				state = AvatarState.WalkingToChangingRoom;
				emotionState = AvatarEmotionState.None;
			} else if (now > timeStateChanged + gc.appConstants.maxAvatarWaitTime) {
				emotionState = AvatarEmotionState.Unhappy;
				state = AvatarState.Leaving;
				rateRestaurant(NO_CHANGING_ROOM_RATING());
			} else {
				emotionState = AvatarEmotionState.NoChangingRoom;
			}
			break;

		case WalkingToChangingRoom:
			if (reachedDestination) {
				state = AvatarState.Changing;
				turnToCell(destinationCell);
			}
			break;

		case Changing:
			changeInRoom();
			break;

		// Both finishing states try the cash register; if no register can be found or reached, the
		// avatar leaves unhappy without a rating.
		case DoneChanging:
		case DoneViewing:
			if (walkToCashRegister()) {
				state = AvatarState.WalkingToCashRegister;
				emotionState = AvatarEmotionState.Happy;
			} else {
				state = AvatarState.Leaving;
				emotionState = AvatarEmotionState.Unhappy;
			}
			break;

		case WaitingForMirror:
			if (goToClosestAvailableMirror()) {
				state = AvatarState.WalkingToMirror;
				emotionState = AvatarEmotionState.None;
			} else if (now > timeStateChanged + gc.appConstants.maxAvatarWaitTime) {
				emotionState = AvatarEmotionState.Unhappy;
				state = AvatarState.Leaving;
				rateRestaurant(NO_CHANGING_ROOM_RATING());
			} else {
				emotionState = AvatarEmotionState.NoMirror;
			}
			break;

		case WalkingToMirror:
			if (reachedDestination) {
				state = AvatarState.ViewingMirror;
				// Uses the rotation stored by goToClosestAvailableMirror, so the avatar faces the
				// mirror.
				avatarOrientation = mirrorRotation;
			}
			break;

		case ViewingMirror:
			viewMirror();
			break;

		case WalkingToCashRegister:
			if (reachedDestination) {
				state = AvatarState.CashingOut;
				turnToCell(destinationCell);
			}
			break;

		case CashingOut:
			cashOut();
			break;

		case DoneCashingOut:
			state = AvatarState.Leaving;
			break;

		case WalkingOut:
			// On arrival the door opens with the avatar facing outward; the next tick goes to
			// OnDoorToLeave, and leaveRestaurant then schedules the door to close.
			if (reachedDestination) {
				openDoorToEnter(false);
				state = AvatarState.OnDoorToLeave;
			}
			break;

		case Leaving:
			// Cleared before walkOut, which sets it again if the door is already reached or no
			// path is found.
			reachedDestination = false;
			if (walkOut()) {
				state = AvatarState.WalkingOut;
			} else {
				leaveRestaurant();
			}
			break;

		case IsHost: ///take up the tile the host is standing on
			if (!avatarTookUpSpaceOnBoard) {
				occupyCurrentLocation();
			}
			break;
			
		case Out:
			break;

		case OnDoorToLeave:
			leaveRestaurant();
			break;


		}

		boolean needForceRefresh = false;		
		// The emotion timestamp changes only when the emotion itself changes, not on every tick.
		if (oldEmotionState != emotionState) timeEmotionStateEstablished = now;
		
		// Every state change restarts timeStateChanged, which all wait timeouts and timed
		// activities measure from; the true result tells the caller that a refresh is needed.
		if (oldState != state) {
			timeStateChanged = now;
			needForceRefresh = true;
			// The tile is reserved only on the tick that starts a walk; occupyLocation first frees
			// the tile held before, so the avatar holds at most one tile.
			if (walking()) {
				if (state == AvatarState.WalkingToChangingRoom) //change location to room so we cannot block exit
					occupyLocation(destinationCell.x / 120, destinationCell.z / 120);
				else ///otherwise take up space on board to prevent two people from stepping on same tile
					occupyLocation((int)destination.x, (int)destination.z); 
			}
		}
		
		return needForceRefresh;
	}

	/**
	 *  Puts the avatar at an exit position
	 */
	private boolean enter() {
		// Only a Fresh avatar can enter; act() maps a false result to Out.
		if (state != AvatarState.Fresh) {
			Log.e("Storm8", "Tried to enter restaurant from invalid state");
			return false;
		}

		// Position near restaurant door
		double now = GameContext.instance().nowAsDouble();
		Board board = associatedBoard();
		Wall.RestaurantDoor door = board.findARandomUsableDoor();
		if (door == null) {
			return false;
		}
		Vertex doorLocation = board.getDoorLocation(door);
		doorPosition = door.indexOnWall;
		doorType = door.wallType;
		emotionState = AvatarEmotionState.None;
		timeEmotionStateEstablished = now;
		x = doorLocation.x;
		z = doorLocation.z;
		// Opens the door facing inward; the timer below closes it after CLOSE_DOOR_DELAY seconds.
		openDoorToEnter(true);
		hide = false;
		// Clears any leftover timer so the first timed activity starts fresh.
		nextStateTime = 0;
		setCloseDoorTimer(CLOSE_DOOR_DELAY);
		return true;
	}

	/**
	 * Set a path to exit the restaurant
	 */
	private boolean walkOut() {
		if (state != AvatarState.Leaving) {
			Log.e("Storm8", "Tried walking out from invalid state");
			return false;
		}
		hide = false;
		// The exit target lies on the entry wall; doorType 1 with doorPosition 5 gives (5, 0, 0),
		// any other type gives (0, 0, 5).
		Vertex target = Vertex.make(0, 0, 0);
		if (doorType == 1) target.x = doorPosition;
		else target.z = doorPosition;
		boolean doneWalking = false;
		{
			reachedDestination = doneWalking;
			Vertex source = currentLocation();
			// This local shadows the field; the assignment below stores it in the field.
			Vertex destination = target;
			this.stepProgress = 0;
			this.destination = destination;
			boolean success = setPath(source, destination, associatedBoard().getPathFinder());
			if (target.x == this.x && target.z == this.z)  {  
				reachedDestination = true; //snap door open and closed if we are close enough
				openDoorToEnter(false);
			} else if(!success)
				reachedDestination = true; //problem path finding or out of bounds
		}
		// Returns true whenever the state is Leaving, even if path finding failed.
		return true;
	}

	/**
	 * Handles the wandering at the counters
	 */
	private boolean shop() {
		if (state != AvatarState.Shopping) {
			Log.e("Storm8", "Tried shopping from invalid state");
			return false;
		}
		// A zero nextStateTime marks the start of shopping; the duration is scaled by a factor
		// from 0.5 to 1.5, so avatarShoppingTime 10 ends 5 to 15 after the state change.
		if (nextStateTime == 0) nextStateTime = timeStateChanged + GameContext.instance().appConstants.avatarShoppingTime * (randomizer.nextDouble()+0.5);
		int counterState = getCounter().getState();
		// A counter state of 0 ends shopping at once and always counts as a failure.
		if (counterState == 0 ||
				GameContext.instance().nowAsDouble() >= nextStateTime) {
			nextStateTime = 0;
			// nextInt(100) gives 0 to 99, so avatarShoppingSuccessRate 70 succeeds 70 times in
			// 100.
			if (counterState != 0 &&
					randomizer.nextInt(100) < GameContext.instance().appConstants.avatarShoppingSuccessRate)
			{
				state = AvatarState.DoneShopping;
			} else {
				// Failure releases the reservation, but the item stays in browsedItems, so
				// goToRandomCounter will not choose it again during this visit.
				setCounter(null);
				state = AvatarState.WaitingForCounter;
				emotionState = AvatarEmotionState.None;
			}
		}
		return false;
	}

	/**
	 * Hides, then occupies the changing room, then shows again
	 */
	private boolean changeInRoom(){
		boolean ok = false;
		if (state == AvatarState.Changing) {
			// The first tick hides the avatar, marks the room occupied and sets a duration scaled
			// 0.5 to 1.5 like shopping.
			if (nextStateTime == 0) {
				hide = true;
				destinationCell.setChangingRoomOccupied(true);
				nextStateTime = timeStateChanged + GameContext.instance().appConstants.avatarChangingTime * (randomizer.nextDouble()+0.5);
			}
			if (GameContext.instance().nowAsDouble() >= nextStateTime) {
				state = AvatarState.DoneChanging;
				hide = false;
				// Turns the avatar around on leaving the room: orientation 1 becomes 3 and 2
				// becomes 0.
				avatarOrientation = (avatarOrientation+2) % 4;
				destinationCell.setChangingRoomOccupied(false);
				nextStateTime = 0;
			}
			ok = true;
		} else {
			Log.e("Storm8", "Tried changing in room from invalid state");
		}
		return ok;
	}

	private boolean viewMirror() {
		boolean ok = false;
		if (state == AvatarState.ViewingMirror) {
			// Mirror viewing uses the same avatarChangingTime base and random scaling as the
			// changing room.
			if (nextStateTime == 0) nextStateTime = timeStateChanged + GameContext.instance().appConstants.avatarChangingTime * (randomizer.nextDouble()+0.5);
			if (GameContext.instance().nowAsDouble() >= nextStateTime) {
				state = AvatarState.DoneViewing;
				nextStateTime = 0;
			}
			ok = true;
		} else {
			Log.e("Storm8", "Tried viewing mirror from invalid state");
		}
		return ok;
	}

	private void rateRestaurant(float rating) {
		// Visits to another player's board change no rating.
		if (GameContext.instance().isCurrentBoardForeign ())
			return;

		// Happiness plus the rating is truncated and clamped to baseRating..maxRating; happiness
		// 50 with rating -5, base 0 and max 100 gives 45.
		int rateTemp = (int) ((float)GameContext.instance().userInfo.happiness + rating);
		AppConstants appConstants = GameContext.instance().appConstants;
		if(rateTemp < appConstants.baseRating) {
			rateTemp = appConstants.baseRating;
		} else if (rateTemp > appConstants.maxRating) {
			rateTemp = appConstants.maxRating;
		}
		GameContext.instance().userInfo.happiness = rateTemp;
		CallCenter.getGameActivity().refreshRating();
	}

	private void collectMoney() {
		if (GameContext.instance().isCurrentBoardForeign ())
			return;

		// Needs the counter still set, which is why cashOut calls this before setCounter(null).
		GameContext.instance().userInfo.cash += getCounter().getSecondaryItem().getIncomePerUnit();
	}

	private void closeDoor() {
		Board board = associatedBoard();
		// Without a board only the flag is cleared; the wall tile is left as it is.
		if (board != null) {
			Wall wall = null;
			if (doorType == 1) wall = board.getWallx();
			else wall = board.getWallz();
			wall.getTiles().get(doorPosition).setOpenDoor(false);
			wall.refreshView();
		}
		isDoorOpen = false;
	}

	private void openDoorToEnter(boolean entering) {
		Wall wall = null;
		if (doorType == 1) {
			// x-wall doors give orientation 0 when entering and 2 when leaving; z-wall doors give
			// 1 and 3, so leaving always faces opposite to entering.
			avatarOrientation = entering ? 0 : 2;
			wall = associatedBoard().getWallx();
		} else {
			avatarOrientation = entering ? 1 : 3;
			wall = associatedBoard().getWallz();
		}
		wall.getTiles().get(doorPosition).setOpenDoor(true);
		wall.refreshView();
		isDoorOpen = true;
	}

	private void leaveRestaurant() {
		// Frees the reserved tile first so other avatars can step on it.
		unoccupy();
		if (isDoorOpen) {
			setCloseDoorTimer(CLOSE_DOOR_DELAY);
			isDoorOpen = false;
		}
		// Setting null releases any item reservation still held on the counter.
		setCounter(null); //unreserve prior counter
		// Frees a changing room the avatar was headed to or using, so the room is not left marked
		// occupied.
		if (destinationCell != null && destinationCell.getItem().isChangingRoom())
			destinationCell.setChangingRoomOccupied(false);
		destinationCell = null;
		hide = true;
		refreshView();
		// The view is refreshed while hidden and only then detached, so the avatar disappears from
		// the screen.
		clearAssociatedView();
		if (TutorialParser.instance().isUserInTutorial()) {
			TutorialParser.instance().avatarDoneConsumming();
		}
		state = AvatarState.Out;
		emotionState = AvatarEmotionState.None;
		browsedItems.clear(); //allows the same items to be visited again
	}

	@Override
	public void reset() {
		// Cleared first so leaveRestaurant does not schedule a door-close timer during a reset.
		isDoorOpen = false;
		leaveRestaurant();
		super.reset();
	}

	private boolean goToRandomCounter() {
		Board board = associatedBoard();
		List<Cell> counters = board.findCountersForLocation(currentLocation());
		boolean result = false;
		List<Cell> candidateCounters = new ArrayList<Cell>();

		// Find counters with an available, not yet browsed item that can be reached
		for (Cell candidate : counters) {
			// A candidate needs a secondary item in stock that this avatar has not browsed yet,
			// plus a free adjacent spot or the avatar already standing next to it.
			if (candidate.secondaryItemId > 0 &&
					candidate.getNumSecondaryItemAvailable() > 0 &&
					!browsedItems.contains(candidate.getSecondaryItem()) &&
					(candidate.hasEmptyAdjacentVertices() || candidate.isAdjacentVertex(currentLocation()))
					)
			{
				candidateCounters.add(candidate);
			}
		}

		while (candidateCounters.size() > 0) {
			Cell candidateCounter = candidateCounters.get(randomizer.nextInt(candidateCounters.size()));
			Vertex closestEmptyLocation = currentLocation();
			// Find the path with the shortest distance
			if (!candidateCounter.isAdjacentVertex(currentLocation())) {
				int shortestPathLength = Integer.MAX_VALUE;
				List<Vertex> vertices = candidateCounter.getEmptyAdjacentVertices();
				for (Vertex vertex : vertices) {
					PathFinder.Path path = new PathFinder.Path();
					if (board.getPathFinder().findPath((int)x, (int)z, (int)vertex.x, (int) vertex.z, path) && path.points.size() < shortestPathLength) {
						shortestPathLength = path.points.size();
						closestEmptyLocation = vertex;
					}
				}
				
				reachedDestination = false;
				if (shortestPathLength == Integer.MAX_VALUE) {
					// We can't reach these counters
					candidateCounters.remove(candidateCounter);
					continue;
				} else {
					// A failure at this point ends the whole search and returns false instead of
					// trying another counter.
					if (!setPath(currentLocation(), closestEmptyLocation, board.getPathFinder())) {
						Log.e("Storm8", "Pathfinding Error");
						return false;
					}
					
				}
			
			}
			else {
				turnToCell(candidateCounter);
				((AvatarDriveStar)associatedView).forceAvatarUpdate();
				// Already beside the counter, so no walk is needed and act() moves to Shopping on
				// the next tick.
				reachedDestination = true;
			}

			// result is still false on the first pass, so the first reachable candidate is taken
			// and the loop stops.
			if (!result) {
				destination = closestEmptyLocation;
				setCounter(candidateCounter);
				// Recording the item here keeps this counter from being picked again during the
				// same visit.
				browsedItems.add(getCounter().getSecondaryItem());
				result = true;
				break;
			}
		}

		return result;
	}

	private boolean goToClosestEmptyChangingRoom() {
		Board board = associatedBoard();
		Cell changingRoom = board.findClosestEmptyChangingRoomForLocation(currentLocation());

		if (changingRoom != null) {
			// The avatar walks to the spot from which it faces the room, while destinationCell
			// keeps the room itself for the turn and occupancy updates.
			Vertex frontOfChangingRoom = locationToFaceCell(changingRoom);
			PathFinder pathFinder = board.getPathFinder();
			boolean success = setPath(currentLocation(), frontOfChangingRoom, pathFinder);
			if (!success && frontOfChangingRoom != currentLocation()) {
				Log.e("Storm8", "Pathfinding Error");
				return false;
			}
			destination = frontOfChangingRoom; //shows this is where we are trying to get to
			destinationCell = changingRoom; //this is the real destination
			reachedDestination = false;
			return true;
		}
		return false;
	}

	private boolean goToClosestAvailableMirror() {

		Board board = associatedBoard();
		Board.MirrorViewingPosition viewPosition = board.findMirrorViewingPositionForLocation(currentLocation());
		if (viewPosition != null) {

			PathFinder pathFinder = board.getPathFinder();
			boolean success = setPath(currentLocation(), viewPosition.vertex, pathFinder);
			if (!success && viewPosition.vertex != currentLocation()) {
				Log.e("Storm8", "Pathfinding Error");
				return false;
			}
			destination = viewPosition.vertex;
			// Stored so act() can turn the avatar toward the mirror when ViewingMirror starts.
			mirrorRotation = viewPosition.rotation;
			reachedDestination = false;
			return true;
		}
		return false;
	}

	//if we find a free one, go to that table, otherwise pick a random active host to go to
	private boolean walkToCashRegister() {
		Board board = associatedBoard();
		Cell cashRegister = board.findClosestAvailableActiveHostTableForLocation(currentLocation());
		// Falls back to any random active host table when none is free, so several avatars may
		// queue at one register.
		if (cashRegister == null) cashRegister = board.findRandomActiveHostTableForLocation(currentLocation());
		if (cashRegister != null) {
			// For a register with rotation 1 at x 600 the spot is at x 4, one step before x 600 /
			// 120, with z equal to register.z / 120.
			Vertex destPoint = locationToFaceRegister(cashRegister);
			PathFinder pathFinder = board.getPathFinder();
			boolean success = setPath(currentLocation(), destPoint, pathFinder);
			if (!success) {
				Log.e("Storm8", "Pathfinding Error");
				return false;
			}
			destination = destPoint;
			reachedDestination = false;
			destinationCell = cashRegister;
			return true;
		}
		return false;
	}

	//money collection and info messages
	private boolean cashOut() {
		boolean ok = false;
		// Payment waits until half of maxAvatarWaitTime has passed since CashingOut began.
		if (GameContext.instance().nowAsDouble() > timeStateChanged + GameContext.instance().appConstants.maxAvatarWaitTime/2.0) {
			// A counter that reached state 0 in the meantime yields no money, and the avatar
			// leaves unhappy without a rating.
			if (getCounter().getState() == 0) {
				setCounter(null);
				state = AvatarState.Leaving;
				emotionState = AvatarEmotionState.Unhappy;
			} else {
				collectMoney();
				long coins = getCounter().getSecondaryItem().getIncomePerUnit();
				S8Activity currentActivity = AppBase.instance().currentActivity();
				try {
					// The activity is called through reflection; an activity without the method is
					// skipped quietly, and any other failure is logged.
					Method m = currentActivity.getClass().getMethod("refreshCashAndFpLabel",(Class<?>[])null);
					m.invoke(currentActivity, (Object[])null);
				} catch (NoSuchMethodException ex) {
					//do nothing
				} catch (Exception ex){
					Log.e("Storm8", "refreshCashAndFpLabel", ex);
				}		
				try {
					Method m = currentActivity.getClass().getMethod("showAnimatedLabel",long.class,long.class,long.class,long.class,Vertex.class);
					// Shows the coins at the counter's point, with the three other amounts set to
					// 0.
					m.invoke(currentActivity, coins, 0, 0, 0,getCounter().getPoint());
				} catch (NoSuchMethodException ex){
					//do nothing
				} catch (Exception ex) {
					Log.e("Storm8", "showAnimatedLabel", ex);
				}
				// Runs before setCounter(null) because it needs the counter.
				Waiter.instance().orderFoodFromCounter(getCounter());
				setCounter(null);
				state = AvatarState.Leaving;
				rateRestaurant(GOOD_RATING());
			}
			ok = true;
		}
		return ok;
	}

	private void setCloseDoorTimer(float delaySec) {
		String timerName = "AvatarCloseDoorTimer";
		Runnable task = new Runnable(){
			@Override
			public void run() {
				// closeDoor reads doorType and doorPosition when the timer fires, not when it was
				// scheduled.
				closeDoor();	
			}};
			GameLoopTimerSelector timer = new GameLoopTimerSelector(timerName, task, delaySec, 0, true);
			GameController.instance().addGameLoopTimerSelector(timer, true);
	}


	public List<String> getTextures() {
		// Find dictionary of textures
		Map<String, List<String>> actionDictionary = null;
		// Checked in order: host, browsing or mirror, changing, leaving happy or done paying,
		// other walking, Out, then standing as the default.
		if (state == AvatarState.IsHost) {
			actionDictionary = texturesDictionary.get("standing");
		} 
		else if (state == AvatarState.Shopping || state == AvatarState.DoneShopping ||
				state == AvatarState.ViewingMirror || state == AvatarState.DoneViewing) {
			actionDictionary = texturesDictionary.get("shopping");
		} else if (state == AvatarState.Changing || state == AvatarState.DoneChanging) {
			// Changing states reuse the walk textures.
			actionDictionary = texturesDictionary.get("walk");
		} else if (state == AvatarState.WalkingOut && emotionState == AvatarEmotionState.Happy
				|| state == AvatarState.OnDoorToLeave && emotionState == AvatarEmotionState.Happy
				|| state == AvatarState.DoneCashingOut) {
			actionDictionary = texturesDictionary.get("bag");
		} else if (walking()) {
			actionDictionary = texturesDictionary.get("walk");
		} else if (state == AvatarState.Out) {
			actionDictionary = null;
		} else
			actionDictionary = texturesDictionary.get("standing");

		List<String> list;
		if (actionDictionary == null) {
			list = null;
		} else {
			// Orientations 0 and 1 both use ROTATION_STRINGS[1], and 2 and 3 both use
			// ROTATION_STRINGS[2], so only those two lists are ever returned.
			switch (avatarOrientation) {
			case 0:
				list = actionDictionary.get(Item.ROTATION_STRINGS[1]);
				break;
			case 3:
				list = actionDictionary.get(Item.ROTATION_STRINGS[2]);
				break;
			default:
				list = actionDictionary.get(Item.ROTATION_STRINGS[avatarOrientation]);
			};
		}

		return list;
	}


	public DriveStar driveStarInstanceForThisModel() {
		return new AvatarDriveStar(this);
	}

	// -- State
	public static enum AvatarState {
		Out,
		Fresh,
		WaitingForCounter,
		WalkingToCounter,
		Shopping,
		DoneShopping,
		WaitingForChangingRoom,
		WalkingToChangingRoom,
		Changing,
		DoneChanging,
		WaitingForMirror,
		WalkingToMirror,
		ViewingMirror,
		DoneViewing,
		WaitingForCashRegister,
		WalkingToCashRegister,
		CashingOut,
		DoneCashingOut,
		WalkingOut,
		Leaving,
		IsHost,
		OnDoorToLeave
	}

	
	/**
	 * act() uses this list to reserve target tiles, and getTextures uses it to choose walk frames.
	 */
	public boolean walking() {
		switch (state) {
		case WalkingToCounter:
		case WalkingToChangingRoom:
		case WalkingToMirror:
		case WalkingToCashRegister:
		case WalkingOut:
			return true;
		default:
			return false;
		}	
	}
	public boolean isActive() {
		return state != AvatarState.Out;
	}
	
	public void occupyLocation(int tileX, int tileZ) {
		// Releases any earlier tile so each avatar marks at most one tile on the board.
		unoccupy();
		
		avatarTookUpSpaceOnBoard = true;
		pointTakenOnBoard = Vertex.make(tileX, 0, tileZ);
		BoardManager.instance().setBoardTakenByAvatar(true, (int)pointTakenOnBoard.x, (int)pointTakenOnBoard.z);
	}
	
	private void unoccupy() {
		if (avatarTookUpSpaceOnBoard) {
			avatarTookUpSpaceOnBoard = false;
			BoardManager.instance().setBoardTakenByAvatar(false, (int)pointTakenOnBoard.x, (int)pointTakenOnBoard.z);
		}
	}
	
	private void occupyCurrentLocation() {
		occupyLocation((int)x, (int)z);
	}
		
	/**
	 * Returns the floor spot one step in front of the register, worked out from its rotation; any
	 * rotation other than 0 to 3 leaves (0, 0, 0).
	 */
	public static Vertex locationToFaceRegister(Cell register) { //place avatar next to counter on the floor
		Vertex point = Vertex.make(0, 0, 0);
		switch (register.getItem().getRotation()) {
		case 1:
			point.x = register.x / 120 - 1;
			point.z = register.z / 120;
			break;
		case 3:
			point.x = register.x / 120 + 1;
			point.z = register.z / 120;
			break;
		case 0:
			point.x = register.x / 120;
			point.z = register.z / 120 - 1;
			break;
		case 2:
			point.x = register.x / 120;
			point.z = register.z / 120 + 1;
		}
		return point;
	}
	
	public void setCounter(Cell counter) {
		// Setting the same counter again does nothing, so an item is never reserved twice; null
		// only releases the current reservation.
		if (counter != this.counter) {
			if (this.counter != null) this.counter.unreserveSecondaryItem();
			if (counter != null) counter.reserveSecondaryItem();
			this.counter = counter;
		}
	}
	
	public Cell getCounter() {
		return counter;
	}
}
