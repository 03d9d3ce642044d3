package com.belratix.app.controllers;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.view.WelcomeBackView;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Wall;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GameController extends GameControllerBase {

    /**
     * Singleton implementation
     */
    protected static GameController instance = null;
    protected List<Avatar> knownAvatars;
    protected int frameCounter;
    protected static final int AVATAR_STEP_FREQUENCY = 33; // every 33rd
    private static int lastAvatarEntrance = -1;
    private static Long randomSeedForHostAvatars;

    protected int cachedUserRating;

    public static GameController instance() {
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }
    
    protected GameController() {
        // Set Default Zoom
        DriveEngine.currentScene.setFovD(1);
        DriveEngine.currentScene.drawBorder = false;
        DriveEngine.currentScene.setZoom(200.0F);
        DriveEngine.currentScene.setAnimateToZoom(200.0F);
        
        knownAvatars = new LinkedList<Avatar>();
    }
    
    @Override
    public void addBoardToWorld( Board newBoard) {
        super.addBoardToWorld(newBoard);
        // Each board layer is refreshed after the base class adds the board, so the views exist
        // for the new world.
        newBoard.getGround().refreshView();
        newBoard.getWallx().refreshView();
        newBoard.getWallz().refreshView();
        newBoard.getLand().refreshView();
    }
    
    @Override
    public void removeBoardFromWorld(Board board) {
        super.removeBoardFromWorld(board);
        board.getGround().clearAssociatedView();
        board.getWallx().clearAssociatedView();
        board.getWallz().clearAssociatedView();
        board.getLand().clearAssociatedView();
    }
    
    @Override
    public void preUpdateGameData(StormHashMap newGameData) {
        // The old board's avatars are cleared before the base class replaces the board, so none
        // stay tied to it.
        if (newGameData.get("board") != null) {
            // A new board is coming in, so drop the avatars of the old one
            resetAvatars();
        } 
        
        super.preUpdateGameData(newGameData);
    }

    @Override
    public void switchToNewBoard(Board newBoard, boolean saveCamera) {
        resetAvatars();
        
        super.switchToNewBoard(newBoard, saveCamera);

        // Path-finding data is rebuilt for the new board so that avatars and lengthOfPath use its
        // layout.
        newBoard.refreshPathFindingInfoWithWarning(false);
    }

    @Override
	public void processLoginResponse(StormHashMap result) {
		super.processLoginResponse(result);

        // Check if we need to run a fast-simulation
        StormHashMap savedState = GameContext.instance().userInfo.savedState;
        // A missing saved state or a zero timestamp means there is nothing to catch up on.
        int lastTime = savedState == null ? 0 : savedState.getInt("loggedOffTime");
        if (lastTime != 0) {
            int timeElapsed = GameContext.instance().now() - lastTime;
            // Negative or zero elapsed time, as from clock skew, is ignored.
            if (timeElapsed > 0) {
                runFastSimulation(timeElapsed);
                // This marks the simulation as done now so that checkSimulationState does not run
                // it again right away.
                GameContext.instance().lastSimulationTime = GameContext.instance().now();
            }
        }
        
        // Set the initial user rating values...
        cachedUserRating = GameContext.instance().userInfo.happiness;
        // The cached rating is clamped to [baseRating, maxRating] here. The happiness check in
        // flushPendingStateChanges compares raw happiness to this value, so an out-of-range
        // happiness triggers one extra flush.
        if (cachedUserRating < GameContext.instance().appConstants.baseRating) {
            cachedUserRating = GameContext.instance().appConstants.baseRating;
        }
        else if (cachedUserRating > GameContext.instance().appConstants.maxRating) {
            cachedUserRating = GameContext.instance().appConstants.maxRating;
        }
	}

    @Override
    public void flushPendingStateChanges() {
        super.flushPendingStateChanges();

        // Flush any data associated with BoardManager.
        int oldCount = GameContext.instance().getNumberOfChangeEvents();
        BoardManager.instance().flushCachedQuantityChanges();
        int newCount = GameContext.instance().getNumberOfChangeEvents();
        
        // An update is sent when BoardManager queued events or happiness changed since the last
        // send. The logged-off time is refreshed alongside so the next login simulates from this
        // moment.
        if (GameContext.instance().userInfo != null && (oldCount != newCount ||
            GameContext.instance().userInfo.happiness != cachedUserRating))
        {
            // Cache the latest values...
            cachedUserRating = GameContext.instance().userInfo.happiness;
            
            // Add the user happiness update
            ChangeEvent.UserInfo userInfo = new ChangeEvent.UserInfo();
            userInfo.setting = "happiness";
            userInfo.value = String.valueOf(GameContext.instance().userInfo.happiness);
            GameContext.instance().addChangeEvent(userInfo);
            
            // Also add the logged-off timestamp used by the fast simulation
            ChangeEvent.UserInfo userInfo2 = new ChangeEvent.UserInfo();
            userInfo2.setting = "savedState.loggedOffTime";
            userInfo2.value = String.valueOf(GameContext.instance().now());
            GameContext.instance().addChangeEvent(userInfo2);
        }
    }

    @Override
    public void setupGameLoopTimer() {
        super.setupGameLoopTimer();

        //Start adding avatars to the world
        addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector(
            "GameController.addAvatarToWorld()",
            new Runnable() { public void run() { instance().addAvatarToWorld(); }},
            1.0,
            1.0,
            true
        ));
    }
    
    protected void addAvatarToWorld() {
        if (!TutorialParser.instance().avatarsAllowed()){
            return;
        }
        
        int now = GameContext.instance().now();
        if (!GameContext.instance().isCurrentBoardForeign() &&
            !isGameStopped() && !isScreenOff()) {
            // Simulation time only advances while the player's own board is actually running.
            // Otherwise the gap is left for a fast simulation to catch up.
            GameContext.instance().lastSimulationTime = now;
        }

        // Add Host Avatar
        if (!hostAvatarAdded && !CallCenter.getGameActivity().isMarketTabMode()) {
            if (randomSeedForHostAvatars == null){
                randomSeedForHostAvatars = (long) now;
            }
            if (GameContext.instance().isCurrentBoardHome()) {
                Avatar.seedRandomizer(randomSeedForHostAvatars);
            } else {
                Avatar.seedRandomizer(now);
            }
            Board board = Board.currentBoard();
            
            for (Cell hostTable : board.getActiveHostTables()) {
                Avatar hostAvatar = null;
                for (Avatar avatar : knownAvatars) {
                    if (!avatar.isActive()) {
                        hostAvatar = avatar;
                        break;
                    }
                }
                if (hostAvatar == null) {
                    hostAvatar = new Avatar();
                    knownAvatars.add(hostAvatar);
                }

                hostAvatar.setAssociatedBoard(board);
                hostAvatar.state = Avatar.AvatarState.IsHost;
                hostAvatar.randomizeType();
                hostAvatar.setLocationToFaceCell(hostTable);
                
                hostAvatar.hide = false;
                hostAvatar.refreshView();
            }
            hostAvatarAdded = true;
            Avatar.seedRandomizer(now*17L);
            return;
        }

        // Customers are added only in activity modes 0 and 3.
        if ((CallCenter.getGameActivity().mode != 0 &&
            CallCenter.getGameActivity().mode != 3))
        {
            return;
        }
        
        // Add Customer Avatars
        if (lastAvatarEntrance < 0) {
            lastAvatarEntrance = GameContext.instance().now();
        }

        AppConstants appConstants = GameContext.instance().appConstants;
        float baseAvatarFrequency = appConstants.avatarFrequency;
        float maxAvatarFrequency = appConstants.maxAvatarFrequency;
        float baseRating = appConstants.baseRating;
        float maxRating = appConstants.maxRating;

    	float rating = baseRating;
        if (!TutorialParser.instance().isUserInTutorial()) {
        	if (GameContext.instance().isCurrentBoardForeign()) {
        			rating = GameContext.instance().foreignProfileInfo.rating;
        	} else {
        		rating = GameContext.instance().userInfo.happiness;
        	}
        }
        // Frequency falls linearly from avatarFrequency at baseRating to maxAvatarFrequency at
        // maxRating. For example, base 20, max 5, rating halfway gives 20 - 15*0.5 = 12.5 seconds
        // between customers. When maxRating equals baseRating this divides by zero, which gives
        // Infinity or NaN. Because both comparisons below are false for NaN, NaN passes through
        // unclamped.
        float currentAvatarFrequency = baseAvatarFrequency - ((baseAvatarFrequency - maxAvatarFrequency)*(rating - baseRating) / (maxRating-baseRating));

        if (currentAvatarFrequency < maxAvatarFrequency){
            currentAvatarFrequency = maxAvatarFrequency;
        }
        else if (currentAvatarFrequency > baseAvatarFrequency) {
            currentAvatarFrequency = baseAvatarFrequency;
        }

        // The comparison is in whole seconds against a float interval.
        if (now - lastAvatarEntrance < currentAvatarFrequency) {
            return;
        }
      
        lastAvatarEntrance = now;
        Avatar nextCustomer = null;
        for (Avatar avatar : knownAvatars) {
            if (!avatar.isActive()) {
                nextCustomer = avatar;
                break;
            }
        }
        if (nextCustomer == null) {
            // Inactive avatars are reused before creating new ones. When maxAvatars are all
            // active, this tick is skipped without resetting the timer.
            if (knownAvatars.size() < appConstants.maxAvatars) {

                nextCustomer = new Avatar();
                knownAvatars.add(nextCustomer);
            }
            else {
            	return;
            }
        }
        nextCustomer.setAssociatedBoard(Board.currentBoard());
        nextCustomer.randomizeType();
		nextCustomer.state = Avatar.AvatarState.Fresh;

        // A fresh customer starts hidden; its entrance is left to the avatar's own state handling.
        nextCustomer.hide = true;
        nextCustomer.refreshView();
        
    }
    
    @Override
    public void resetAvatars() {
        for (Avatar avatar : knownAvatars) {
            avatar.reset();
        }
        hostAvatarAdded = false;
    }

    public int pendingAvatarCash() {
        int cash = 0;
        for (Avatar avatar : knownAvatars) {
            if (avatar.state == Avatar.AvatarState.Shopping) {
                // The cast truncates the running total after each addition.
                cash = (int) (cash + avatar.getCounter().getSecondaryItem().getIncomePerUnit());
            }
        }

        return cash;
    }

    public void checkSimulationState() {
        if (GameContext.instance().lastSimulationTime != 0) {
            int timeElapsed = GameContext.instance().now() - GameContext.instance().lastSimulationTime;
	        // 30 seconds or more is the onset of fast simulation
	        if (timeElapsed >= 30) {
	            runFastSimulation(timeElapsed);
	            GameContext.instance().lastSimulationTime = GameContext.instance().now();
	        }
        }

        CallCenter.getGameActivity().refreshHeader();
    }
    
    /**
     * Returns the step count of a path between two board cells, or 0 when none is found. Both
     * endpoints are cleared temporarily so that an occupied start or end cell does not block the
     * search. Coordinates are truncated to int.
     */
    protected int lengthOfPath(Vertex point1, Vertex point2) {    	 
    	int length = 0; 	
		// Save the old values on the map...
    	PathFinder pathfinder = Board.currentBoard().getPathFinder(); 
    	boolean oldSolid1 = pathfinder.getMap((int) point1.x, (int) point1.z);
    	boolean oldSolid2 = pathfinder.getMap((int) point2.x, (int) point2.z);
    	
    	// Also re-initialize the start, end point to avoid running into an error
    	pathfinder.setMap((int) point1.x, (int) point1.z, false);
    	pathfinder.setMap((int) point2.x, (int) point2.z, false);
    		
    	PathFinder.Path path = new PathFinder.Path();
    	if (pathfinder.findPath((int) point1.x, (int) point1.z, (int) point2.x, (int) point2.z, path)) {
    		length = path.points.size();
		} 
    			
    	// Now reset the values back on the map at the end...
    	pathfinder.setMap((int) point1.x, (int) point1.z, oldSolid1);
    	pathfinder.setMap((int) point2.x, (int) point2.z, oldSolid2);
    			
    	return length;
    }

    /**
     * This is our attempt at a fast simulation that mimics the avatar AI. 
     */
    public void runFastSimulation(int timeElapsed) {
        // Live avatars are cleared before simulating so their in-progress purchases are not
        // counted twice.
        resetAvatars();
        
        AppConstants appConstants = GameContext.instance().appConstants;
        if (appConstants.fastSimulationDisabled || TutorialParser.instance().isUserInTutorial()) {
            return;
        }

        Board board = Board.currentBoard();
        // A door count of zero means door locations were not computed yet, and the path lengths
        // below would then all be zero.
        if (board.doorCount() == 0) {
            // Make sure the door locations have been computed
            board.refreshPathFindingInfoWithWarning(false);
        }
        
        float avgTravelDistance = calculateAvatarAvgTravelDistance();
        // A zero average means no full trip exists, so nothing is earned.
        if (avgTravelDistance <= 0) {
        	return;
        }
        
        int serveCapacity = board.changingRoomCount();
        int cashEarned = 0;

        float baseAvatarFrequency = appConstants.avatarFrequency;
        float maxAvatarFrequency = appConstants.maxAvatarFrequency;
        float baseRating = appConstants.baseRating;
        float maxRating = appConstants.maxRating;
        float rating = GameContext.instance().userInfo.happiness;
        float maxAvatars = appConstants.maxAvatars;

        // This avoids a zero divisor in the spawn-rate formula when both ratings are configured
        // equal.
        if (maxRating == baseRating) {
            maxRating += 1;
        }
        
        // This is the same linear interpolation as in addAvatarToWorld. The guard above moves
        // maxRating off baseRating so the divisor is never zero.
        float avatarSpawnRate = baseAvatarFrequency - ((baseAvatarFrequency - maxAvatarFrequency)*(rating - baseRating) / (maxRating-baseRating));
        
        int avatarShoppingTime = appConstants.avatarShoppingTime;
        int avatarChangingTime = appConstants.avatarChangingTime;
        int avatarWaitTime = appConstants.maxAvatarWaitTime;

        float avatarSpeed = appConstants.avatarStepSize * appConstants.avatarStepFrequency;
        float avgTravelTime = avgTravelDistance / avatarSpeed;
          
        // This is the average time the avatar sticks around after picking an item from a counter.  
        // (This assumes that the start point of the avatar is way away, so to fully simulate the avatar presence.)
        float avatarAverageTimeInRestaurantUntilDoneEating = avatarWaitTime + avgTravelTime + avatarShoppingTime + avatarChangingTime;
        
        // Fully account for back and forth, and servicing of avatar session
        float avatarAverageTotalTimeInRestaurant = 2*avgTravelTime + avatarWaitTime + avatarShoppingTime + avatarChangingTime;

        // These floors keep the divisions below from yielding Infinity or NaN when the constants
        // are zero or negative.
        if (avatarAverageTimeInRestaurantUntilDoneEating <= 0) {
            avatarAverageTimeInRestaurantUntilDoneEating = 1;
        }
        if (avatarAverageTotalTimeInRestaurant <= 0) {
            avatarAverageTotalTimeInRestaurant = 1;
        }
        if (avatarSpawnRate <= 0) {
            avatarSpawnRate = 1;
        }

        // Customers served is capped by the spawn rate and by serving capacity. With 600 s
        // elapsed, a spawn rate of 10, 2 changing rooms and 60 s per visit, that is min(60, 2*10)
        // = 20, cast to int.
        int peopleServed = (int) Math.min((timeElapsed/avatarSpawnRate), serveCapacity*(timeElapsed/avatarAverageTimeInRestaurantUntilDoneEating));
        // Next it is capped by how many avatars can cycle through. With maxAvatars 5 and a 120 s
        // full visit over 600 s, the cap is 25, so 20 stands.
        peopleServed = (int) (Math.min(peopleServed, maxAvatars*(timeElapsed/avatarAverageTotalTimeInRestaurant)));
        
        // Simply multiply some percentage of the peopleserved...so its not a 100% as reality isn't either
        peopleServed *= appConstants.fastSimulationMultiplier;

        BoardManager boardManager = BoardManager.instance();
        // now get the non-empty counters reachable from the doors...
        List<Cell> nonEmptyCounters = boardManager.nonEmptyCounters();
        List<Cell> usedCounters = new ArrayList<Cell>();
        for (Wall.RestaurantDoor src : board.getDoors()) {
            Vertex srcLocation = board.getDoorLocation(src);

            for (Cell dest : nonEmptyCounters) {
                // Only counters reachable from some door are fed, and each is listed once even if
                // several doors reach it.
                if (lengthOfPath(srcLocation, dest.getPoint()) > 0 &&
                    !usedCounters.contains(dest)) {
                    usedCounters.add(dest);
                }
            }
        }

        // Each customer served buys from one counter: the customers are shared evenly over the
        // counters fed, and what the even share leaves over goes into the carry-over.
        int amtEaten = usedCounters.isEmpty() ? 0 : peopleServed / usedCounters.size();
        int carryOver = peopleServed - amtEaten * usedCounters.size();

        // Feed all counters preferentially, but only given a max amount
        // equal to amtEaten
        for (Cell counter : usedCounters) {
            // A counter never gives more than it holds. The shortfall goes into carryOver, which
            // the second pass spreads over counters in list order.
            int eaten = Math.min(amtEaten, counter.getState());
            carryOver += (amtEaten - eaten);
            cashEarned = (int) (cashEarned + (eaten*counter.getSecondaryItem().getIncomePerUnit()));
            
            boardManager.updateCounter(counter, counter.getState() - eaten);
        }

        // Using the remainder, feed what we can sequentially until none left
        for (Cell counter : usedCounters) {
            if (carryOver <= 0) break;
            
            int eaten = Math.min(carryOver, counter.getState());
            carryOver -= eaten;
            cashEarned = (int) (cashEarned + (eaten*counter.getSecondaryItem().getIncomePerUnit()));
            
            boardManager.updateCounter(counter, counter.getState() - eaten);
        }

        if (cashEarned > 0) {
            // Apply the cash that happened..
            GameContext.instance().userInfo.cash += cashEarned;
            
            // Show the user what was earned
            WelcomeBackView welcomeBackView = new WelcomeBackView(AppBase.instance().currentActivity(), cashEarned, 0);
            welcomeBackView.show();
        }
        
    }

    /**
     * The distance sums the average door-to-counter, counter-to-changing-room or mirror,
     * changing-room-to-host-table and host-table-to-door legs. It returns 0 whenever any leg has
     * no reachable pair, and runFastSimulation treats 0 as "skip simulation".
     */
    private float calculateAvatarAvgTravelDistance() {
        int intx, intz;
        float avgTravelDistance;
        float avgDistance;
        int occurrence;

        List<Cell> nonEmptyCounters = BoardManager.instance().nonEmptyCounters();
        if (nonEmptyCounters.isEmpty()) {
            return 0;
        }
        
        Board board = Board.currentBoard();

        // Average path length of an avatar's trip:
        //
        // First, find the average path length between a door location and the non-empty counters;
        // then, find the average path length between a counter and its changing room or mirror viewing position;
        // then, find the average path length from there to the closest available host table;
        // lastly, find the average path length between a host table and the doors.
        avgTravelDistance = 0;
        // First, find the average path length between a door location and the non-empty counters:
        avgDistance = 0;
        occurrence = 0;
        
        Vertex distanceLocation;
        
        List<Cell> visitedCounters = new ArrayList<Cell>();
        
        for (Wall.RestaurantDoor src : board.getDoors()) {
            Vertex srcLocation = board.getDoorLocation(src);
            // Skip door locations that are taken by a cell
            intx = (int) srcLocation.x;
            intz = (int) srcLocation.z;
            // A door whose location is occupied by a cell is skipped because it cannot serve as a
            // path start.
            if (board.isBoardTakenByCell(intx, intz)) {
                continue;
            }
            
            for (Cell dest : nonEmptyCounters) {
                distanceLocation = dest.getPoint();
                float distance = lengthOfPath(srcLocation, distanceLocation);
                if (distance > 0) {
                    avgDistance += distance;
                    // A counter reachable from several doors is added once per door, so it is
                    // weighted more in the next leg.
                    visitedCounters.add(dest);
                    occurrence++;
                }
            }
        }

        if (occurrence == 0) {
            return 0;
        }
        avgDistance /= occurrence;

        avgTravelDistance += avgDistance;

        
        // Second, find the average path length between a visited counter and its closest
        // empty changing room (racks) or mirror viewing position (other items):
        avgDistance = 0;
        occurrence = 0;
        
        List<Vertex> visitedLocations = new ArrayList<Vertex>();
        
        for (Cell src : visitedCounters) {
            Vertex srcLocation = src.getPoint();
            Vertex destLocation = null;

            if (src.getItem().isRack()) {
                Cell dest = board.findClosestEmptyChangingRoomForLocation(srcLocation);
                if (dest != null) {
                    destLocation = dest.getPoint();
                }
            } else {
                Board.MirrorViewingPosition mirrorViewingPosition = board.findMirrorViewingPositionForLocation(srcLocation);
                if (mirrorViewingPosition != null) {
                    destLocation = mirrorViewingPosition.vertex;
                }
            }
            if (destLocation != null) {
                float distance = lengthOfPath(srcLocation, destLocation);
                if (distance > 0) {
                    avgDistance += distance;
                    visitedLocations.add(destLocation);
                    occurrence++;
                }
            }
        }

        if (occurrence == 0) {
            return 0;
        }
        avgDistance /= occurrence;

        avgTravelDistance += avgDistance;
        
        // Third, find the average path length between those locations and the closest available host table:
        avgDistance = 0;
        occurrence = 0;
        
        List<Vertex> visitedTables = new ArrayList<Vertex>();
        
        for (Vertex src : visitedLocations) {
            Cell dest = board.findClosestAvailableActiveHostTableForLocation(src);
            
            if (dest != null) {
                float distance = lengthOfPath(src, dest.getPoint());
                if (distance > 0) {
                    avgDistance += distance;
                    visitedTables.add(dest.getPoint());
                    occurrence++;
                }
            }
        }

        if (occurrence == 0) {
            return 0;
        }
        avgDistance /= occurrence;

        avgTravelDistance += avgDistance;

        // Lastly, find the average path length between a host table and any of the doors:
        avgDistance = 0;
        occurrence = 0;
        
        for (Vertex src : visitedTables) {
            for (Wall.RestaurantDoor dest : board.getDoors()) {
                distanceLocation = board.getDoorLocation(dest);
                float distance = lengthOfPath(src, distanceLocation);
                if (distance > 0) {
                    avgDistance += distance;
                    occurrence++;
                }
            }
        }

        if (occurrence == 0) {
            return 0;
        }
        avgDistance /= occurrence;

        avgTravelDistance += avgDistance;

        // The constant is a percentage, so 30 becomes 0.3f.
        float avatarShoppingSuccessRate = GameContext.instance().appConstants.avatarShoppingSuccessRate / 100.0f;
        if (avatarShoppingSuccessRate <= 0) {
            avatarShoppingSuccessRate = 0.3f; // 30% default
        }
        
        // Only a fraction of trips end in a sale, so the distance per sale grows as the success
        // rate drops. For example, 40 units at a 0.3 rate gives about 133.
        avgTravelDistance = avgTravelDistance / avatarShoppingSuccessRate;
        return avgTravelDistance;
    }

    @Override
    protected void gameDidResume() {
        // Run the fast simulation when the game is resumed
        if (AppBase.hasLoaded) checkSimulationState();
        
        super.gameDidResume();
    }

}
