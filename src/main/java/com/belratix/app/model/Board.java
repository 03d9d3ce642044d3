/*
 * Holds one board's floor tiles, its two walls and its placed cells, and answers where avatars can
 * walk. The ground and walls are stored as strings; prepare() turns them into objects the first
 * time a getter needs them, and each setter forces that to happen again.
 * refreshPathFindingInfoWithWarning rebuilds the shared path grid and cell grid first, then the
 * door list from wall decorations, then the host tables a customer can reach from a door. The
 * finder methods search that grid from a location, and each one restores every grid tile it
 * changes before it returns.
 */
package com.belratix.app.model;

import android.util.Log;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.Wall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Board extends BoardBase {
    
    /**
     * One generator shared by every board, used only by findRandomActiveHostTableForLocation.
     */
    private static Random randomizer = new Random();
    /**
     * One flag per grid tile, laid out like cellsAtLocation. It is allocated inside
     * fillPathMapAndCellMap and stays null until then, so the flag readers need a fill to have run
     * first.
     */
    private boolean[] boardTakenByAvatarFlags;
    private PathFinder pathFinder = new PathFinder();
    /**
     * Row-major cell grid indexed by x + columns * z. For example, with 4 columns tile (1,2) is at
     * index 9. A slot is null where the tile is empty or its cell has item id 2.
     */
    private Cell[] cellsAtLocation;
    /**
     * Filled only by refreshActiveHostTablesWithWarning and null before that runs. The host-table
     * finders loop over it directly.
     */
    private List<Cell> activeHostTables;
    /**
     * Length of cellsAtLocation, so the array is replaced only when the tile count changes.
     */
    private int boardSize;
    private List<Wall.RestaurantDoor> doors = new ArrayList<Wall.RestaurantDoor>();
    /**
     * Caches the result of findCountersForLocation under an "x:z" key.
     * refreshPathFindingInfoWithWarning replaces it, because the reachable set depends on the
     * grid.
     */
    private Map<String, List<Cell>> locationToCountersDict = new HashMap<String, List<Cell>>();
    private boolean isReady = false;
    /**
     * Keyed by slot id. A slot whose id is already present replaces the earlier one when prepare()
     * runs again.
     */
    public Map<Integer, OrderSlot> orderSlotMap = new HashMap<Integer, OrderSlot>(); 
    
    private Ground ground;
    private Wall wallx;
    private Wall wallz;
    
    // members used for serialisation
    private String serializedGroundTiles;
    private String serializedWallx;
    private String serializedWallz;
    
    /**
     * A tile an avatar can stand on to use a mirror, plus the rotation value it should take there.
     */
    public static class MirrorViewingPosition {
        public Vertex vertex;
        public int rotation;
    }
    
    private Land land;
    
    /**
     * Created lazily here, but prepare() replaces it with a new instance each time it runs.
     */
    public Land getLand() {
        if (land == null) {
            land = new Land();
        }
        
        return land;
    }
    
    public static Board currentBoard() {
        return GameContext.instance().currentBoard();
    }
    
    /**
     * Does its work once until a setter clears isReady. The flag is set before any work, so a
     * parse that throws still leaves the board marked ready.
     */
    public void prepare(){
        if(isReady) return;
        isReady = true;
                
        land = new Land();
        
        // The wall type numbers passed here decide how doors and mirrors are placed. For type 1
        // the index runs along x at z = 0, and for type 2 along z at x = 0.
        ground = deserializeGroundTiles(serializedGroundTiles);
        wallx = deserializeWall(serializedWallx, 1);
        wallz = deserializeWall(serializedWallz, 2);
        
        // Create order slots for factories on board
        for (Cell cell : getCells()) {
            Item cellItem = cell.getItem();
            if (cellItem != null &&
                cellItem.isVirtual() &&
                cellItem.isFactory())
            {
                OrderSlot orderSlot = new OrderSlot(cell);
                orderSlotMap.put(orderSlot.id(), orderSlot);
            }
        }
    }
    
    @Override
    public void dealloc() {
        if (land != null) {
            land.clearAssociatedView();
        }
    }
    
    // Format: width;height;tile;tile;... with tiles listed column by column
    public static Ground deserializeGroundTiles(String serializedGroundTiles){
        Ground ground = null;
        String[] groundTileStrings = serializedGroundTiles.split(";");
        if(groundTileStrings.length >= 2){
            int groundWidth = new Integer(groundTileStrings[0]).intValue();
            int groundHeight = new Integer(groundTileStrings[1]).intValue();
            int width_cnt = groundWidth / 120;
            int height_cnt = groundHeight / 120;
            
            if(groundTileStrings.length >= height_cnt * width_cnt + 2){
                AppConstants appConstants = GameContext.instance().appConstants;
                ground = new Ground(width_cnt, height_cnt);
                for(int i=0; i < width_cnt; i++){
                    for(int n=0; n < height_cnt; n++){
                        // The stored value is relative; the configured offset turns it into a real
                        // item id.
                        int tileItemId = new Integer(groundTileStrings[i * height_cnt + n + 2]).intValue() + appConstants.groundTileItemIdOffset;
                        ground.setItemId(tileItemId, i, n);
                    }
                }
            }
        }
        return ground;
    }
    
    // Format: tiles separated by ';', each as itemId[,decorationItemId]
    public static Wall deserializeWall(String serializedWall, int wallType){
        String[] wallStrings = serializedWall.split(";");
        Wall wall = new Wall(wallType, wallStrings.length);
        int index = 0;
        for(String wallInfo : wallStrings){
            String[] wallTileInfo = wallInfo.split(",");
            if(wallTileInfo.length > 0){
                int wallTileItemId = new Integer(wallTileInfo[0]).intValue() + GameContext.instance().appConstants.wallItemIdOffset;
                int decorationItemId = 0;
                if(wallTileInfo.length > 1){
                    decorationItemId = new Integer(wallTileInfo[1]).intValue() + GameContext.instance().appConstants.wallDecorationItemIdOffset;
                }
                wall.setItem(wallTileItemId, decorationItemId, index);
                index++;
            }
        }
        return wall;
    }
    
    @Override
    public boolean isOnBoard(Vertex point, Item item){
        // The item argument is not used. Only the grid bounds 0..columns-1 and 0..rows-1 decide
        // the result.
        return !(point.x < 0 || point.x >= this.width / 120 || point.z < 0 || point.z >= this.height / 120 );
    }
    
    @Override
    public boolean isValidWallPoint(Vertex point){
        // Accepts points on the x = 0 or z = 0 line. The comparison is <=, so index values up to
        // and including the tile count pass. For example, with 4 columns, x = 4 at z = 0 is
        // accepted.
        return (point.x == 0 && point.z <= height/120) || (point.z == 0 && point.x <= width/ 120);
    }
    
    public boolean isWallDecoration(Vertex point, int wallType){
        boolean isDecoration = false;
        // Points beyond either wall's width are rejected whichever wall type is asked about.
        if(!(point.z >= getWallz().getWidth() || point.x >= getWallx().getWidth())){
            if(wallType == 1){
                Item decoItem = Item.loadById(getWallx().getDecorationItemId((int)point.x));
                if(decoItem != null && point.z == 0){
                    isDecoration = true;
                }
            }else if(wallType == 2){
                Item decoItem = Item.loadById(getWallz().getDecorationItemId((int)point.z));
                if(decoItem != null && point.x == 0){
                    isDecoration = true;
                }
            }
        }
        return isDecoration;
    }
    
    /**
     * Goes through prepare() so a changed serialized string is parsed before the ground is
     * returned. The other getters that read parsed walls do the same.
     */
    public Ground getGround(){
        this.prepare();
        return ground;
    }
    
    public void setSerializedGroundTiles(String serializedGroundTiles){
        this.serializedGroundTiles = serializedGroundTiles;
        isReady = false;
    }
    
    public void setSerializedWallx(String serializedWallx){
        this.serializedWallx = serializedWallx;
        isReady = false;
    }
    
    public void setSerializedWallz(String serializedWallz){
        this.serializedWallz = serializedWallz;
        isReady = false;
    }
    
    /**
     * Any wallType other than 1 is treated as the z wall.
     */
    public Vertex getDoorLocation(Wall.RestaurantDoor door) {
        if (door.wallType == 1) {
            return Vertex.make(door.indexOnWall, 0, 0);
        } else {
            return Vertex.make(0, 0, door.indexOnWall);
        }
    }
    
    /**
     * Returns null when there are no doors or every door is blocked.
     */
    public Wall.RestaurantDoor findFirstUsableDoor() {
        if (doors == null || doors.isEmpty()) {
            return null;
        }
        
        for (Wall.RestaurantDoor door : doors) {
            if (!door.isBlocked) {
                return door;
            }
        }
        
        return null;
    }
    
    /**
     * Starts at a random index and wraps around, so each door is tried once. With 3 doors and
     * start 2 the order is 2, 0, 1. It returns null if all are blocked.
     */
    public Wall.RestaurantDoor findARandomUsableDoor() {
        int count = doors == null ? 0 : doors.size();
        if (count > 0) {
            int sIndex = new Random().nextInt(count);
            
            for (int i=0; i<count; i++) {
                int index = (sIndex+i)%count;
                Wall.RestaurantDoor door = doors.get(index);
                if (!door.isBlocked) {
                    return door;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Picks the host table with the shortest path to its register tile, skipping tables whose
     * register tile holds an avatar. A table whose register is the location itself wins at once.
     * getPathFinder() is called before the field is used so the grid is built lazily.
     */
    public Cell findClosestAvailableActiveHostTableForLocation(Vertex location) {
        int startIndexX = (int)location.x;
        int startIndexZ = (int)location.z;
        int minDistance = Integer.MAX_VALUE;
        Cell closestHostTable = null;
        PathFinder.Path closestPath = new PathFinder.Path();
        boolean oldSolidSrc = this.getPathFinder().getMap(startIndexX, startIndexZ);
        // The start tile may be marked solid because the avatar or a cell stands there. Clearing
        // it lets findPath leave it, and the old value is put back below.
        pathFinder.setMap(startIndexX, startIndexZ, false);
        for (Cell hostTable : activeHostTables) {
            Vertex faceRegister = Avatar.locationToFaceRegister(hostTable);
            
            if (faceRegister.equals(location)){
                closestHostTable = hostTable;
                break;
            }
            
            if (!isBoardTakenByAvatar((int)faceRegister.x, (int)faceRegister.z) &&
                pathFinder.findPath(startIndexX, startIndexZ,
                                    (int)faceRegister.x, (int)faceRegister.z,
                                    closestPath) &&
                closestPath.points.size() < minDistance)
            {
                closestHostTable = hostTable;
                minDistance = closestPath.points.size();
            }
        }
        pathFinder.setMap(startIndexX, startIndexZ, oldSolidSrc);
        return closestHostTable;
    }
    
    /**
     * Draws tables at random without replacement until one register is the location or is
     * reachable. Unlike the closest-table search, it does not check avatar flags.
     */
    public Cell findRandomActiveHostTableForLocation(Vertex location) {
        int startIndexX = (int)location.x;
        int startIndexZ = (int)location.z;
        PathFinder.Path closestPath = new PathFinder.Path();
        boolean oldSolidSrc = this.getPathFinder().getMap(startIndexX, startIndexZ);
        pathFinder.setMap(startIndexX, startIndexZ, false);
        
        List<Cell> curActiveHostTables = new ArrayList<Cell>(activeHostTables);
        Cell closestHostTable = null;
        
        while (!curActiveHostTables.isEmpty()) {
            int hostTableIndex = randomizer.nextInt(curActiveHostTables.size());
            Cell hostTable = curActiveHostTables.get(hostTableIndex);
            Vertex faceRegister = Avatar.locationToFaceRegister(hostTable);
            
            if (faceRegister.equals(location) ||
                pathFinder.findPath(startIndexX, startIndexZ,
                                    (int)faceRegister.x, (int)faceRegister.z,
                                    closestPath))
            {
                closestHostTable = hostTable;
                break;
            }
            
            curActiveHostTables.remove(hostTable);
        }
        
        pathFinder.setMap(startIndexX, startIndexZ, oldSolidSrc);
        return closestHostTable;
    }
    
    /**
     * Collects every counter reachable from the location. Each counter's own tile is briefly
     * opened so a path may end on it. A later call from the same tile returns the cached list, the
     * same object, until the next path refresh.
     */
    public List<Cell> findCountersForLocation(Vertex location) {
        int startIndexX = (int)location.x;
        int startIndexZ = (int)location.z;
        
        String key = String.format("%d:%d", startIndexX, startIndexZ);
        
        List<Cell> counters = locationToCountersDict.get(key);
        if (counters == null) {
            boolean oldSolidSrc = this.getPathFinder().getMap(startIndexX, startIndexZ);
            pathFinder.setMap(startIndexX, startIndexZ, false);
            
            counters = new ArrayList<Cell>();
            
            PathFinder.Path closestPath = new PathFinder.Path();
            
            for (Cell cell : cells) {
                if (cell.getItem().isCounter()) {
                    int cellIndexX = cell.x / 120;
                    int cellIndexZ = cell.z / 120;
                    
                    boolean oldSolid = pathFinder.getMap(cellIndexX, cellIndexZ);
                    pathFinder.setMap(cellIndexX, cellIndexZ, false);
                    
                    if (pathFinder.findPath(startIndexX, startIndexZ,
                                            cellIndexX, cellIndexZ,
                                            closestPath))
                    {
                        counters.add(cell);
                    }
                    
                    pathFinder.setMap(cellIndexX, cellIndexZ, oldSolid);
                }
            }
            
            locationToCountersDict.put(key, counters);
            
            pathFinder.setMap(startIndexX, startIndexZ, oldSolidSrc);
        }
        
        return counters;
    }
    
    /**
     * Avatar flags are checked on the changing room's own tile, while the path target is its face
     * cell. Ties keep the first room found.
     */
    public Cell findClosestEmptyChangingRoomForLocation(Vertex location) {
        int startIndexX = (int)location.x;
        int startIndexZ = (int)location.z;
        
        boolean oldSolidSrc = this.getPathFinder().getMap(startIndexX, startIndexZ);
        
        pathFinder.setMap(startIndexX, startIndexZ, false);
        
        Cell closestChangingRoom = null;
        
        int minDistance = Integer.MAX_VALUE;
        
        PathFinder.Path closestPath = new PathFinder.Path();
        
        for (Cell cell : cells) {
            if (!cell.getItem().isChangingRoom()) {
                continue;
            }
            
            Vertex position = Avatar.locationToFaceCell(cell);
            
            if (position.equals(location)) {
                closestChangingRoom = cell;
                break;
            }
            
            int cellIndexX = cell.x / 120;
            int cellIndexZ = cell.z / 120;
            if (!isBoardTakenByAvatar(cellIndexX, cellIndexZ) &&
                pathFinder.findPath(startIndexX, startIndexZ,
                                    (int)position.x, (int)position.z,
                                    closestPath) &&
                closestPath.points.size() < minDistance)
            {
                closestChangingRoom = cell;
                minDistance = closestPath.points.size();
            }
        }
        
        pathFinder.setMap(startIndexX, startIndexZ, oldSolidSrc);
        
        return closestChangingRoom;
    }
    
    /**
     * Floor mirrors are searched first, then decorations on both walls. A wall mirror's viewing
     * tile is the wall index on the matching edge line. Candidate tiles must be free of both cells
     * and avatars. Returns null if no mirror can be reached.
     */
    public MirrorViewingPosition findMirrorViewingPositionForLocation(Vertex location) {
        int startIndexX = (int)location.x;
        int startIndexZ = (int)location.z;
        
        boolean oldSolidSrc = this.getPathFinder().getMap(startIndexX, startIndexZ);
        pathFinder.setMap(startIndexX, startIndexZ, false);
        
        MirrorViewingPosition position = null;
        
        int minDistance = Integer.MAX_VALUE;
        
        PathFinder.Path closestPath = new PathFinder.Path();
        
        // Check floor mirrors
        for (Cell cell : cells) {
            if (!cell.getItem().isMirror()) {
                continue;
            }
            
            Vertex mPosition = Avatar.locationToFaceCell(cell);
            
            if (mPosition.equals(location)) {
                if (position == null) {
                    position = new MirrorViewingPosition();
                }
                
                position.vertex = mPosition;
                // Moves the mirror item's rotation two steps around the four values, for example 3
                // becomes 1.
                position.rotation = (cell.getItem().getRotation()+2)%4;
                minDistance = 0;
                break;
            }
            
            if (!isBoardTakenByAny((int)mPosition.x, (int)mPosition.z) &&
                pathFinder.findPath(startIndexX, startIndexZ,
                                    (int)mPosition.x, (int)mPosition.z,
                                    closestPath) &&
                closestPath.points.size() < minDistance)
            {
                if (position == null) {
                    position = new MirrorViewingPosition();
                }
                
                position.vertex = mPosition;
                position.rotation = (cell.getItem().getRotation()+2)%4;
                minDistance = closestPath.points.size();
            }
        }
        
        // Check wall mirrors
        Wall[] walls = new Wall[] { wallx, wallz };
        // minDistance 0 means the avatar already stands at a mirror. The inner break only leaves
        // the index loop, so this condition is what stops the next wall from being scanned.
        for (int i=0; i<walls.length && minDistance>0; i++) {
            Wall wall = walls[i];
            for (int index=0; index<wall.getWidth(); index++) {
                int itemId = wall.getDecorationItemId(index);
                Item item = Item.loadById(itemId);
                if (item != null && item.isMirror()) {
                    Vertex mPosition = Vertex.make(0, 0, 0);
                    if (wall == wallx) {
                        mPosition.x = index;
                    } else {
                        mPosition.z = index;
                    }
                    
                    if (mPosition.equals(location)) {
                        if (position == null) {
                            position = new MirrorViewingPosition();
                        }
                        
                        position.vertex = mPosition;
                        position.rotation = wall == wallx ? 2 : 3;
                        minDistance = 0;
                        break;
                    }
                    
                    if (!isBoardTakenByAny((int)mPosition.x, (int)mPosition.z) &&
                        pathFinder.findPath(startIndexX, startIndexZ,
                                            (int)mPosition.x, (int)mPosition.z,
                                            closestPath) &&
                        closestPath.points.size() < minDistance)
                    {
                        if (position == null) {
                            position = new MirrorViewingPosition();
                        }
                        
                        position.vertex = mPosition;
                        position.rotation = wall == wallx ? 2 : 3;
                        minDistance = closestPath.points.size();
                    }
                }
            }
        }
        
        pathFinder.setMap(startIndexX, startIndexZ, oldSolidSrc);
        
        return position;
    }
    
    /**
     * An empty 0x0 grid is the sign that the grid has not been built yet.
     */
    public PathFinder getPathFinder() {
        if(pathFinder.getWidth() == 0 && pathFinder.getHeight() == 0){
            fillPathMapAndCellMap();
        }
        return pathFinder;
    }
    
    /**
     * Builds the walkable grid and the cell grid together, so isBoardTakenByCell matches what the
     * path finder sees. Marking a tile true makes it solid.
     */
    private void fillPathMapAndCellMap() {
        int width_cnt = width / 120;
        int height_cnt = height / 120;
        int cntSize = width_cnt * height_cnt;
        pathFinder.createMap(width_cnt, height_cnt);
        if (cntSize != boardSize) {
        	cellsAtLocation = new Cell[cntSize];
            boardSize = cntSize;
        } 
        
        for (int x=0; x<width_cnt; x++) {
            for (int z=0; z<height_cnt; z++) {
                Vertex point = Vertex.make(x, 0, z);
                Cell curAppCell = this.getCell(point);
                // Both an empty tile and a cell with item id 2 leave the tile open and out of the
                // cell grid.
                if (curAppCell == null || curAppCell.itemId == 2) {
                    getPathFinder().setMap(x, z, false);
                    cellsAtLocation[x + width_cnt * z] = null;
                } else {
                    getPathFinder().setMap(x, z, true);
                    cellsAtLocation[x + width_cnt * z] = curAppCell;
                }
            }
        }
        
        // Avatar flags are allocated on the first fill and again whenever the tile count changes,
        // and door tiles are marked taken on each such allocation.
        if (boardTakenByAvatarFlags == null || boardTakenByAvatarFlags.length != cntSize) {
            boardTakenByAvatarFlags = new boolean[cntSize];
            // doors are taken
            for (Wall.RestaurantDoor door : doors) {
                // This reads the current doors list. Within refreshPathFindingInfoWithWarning that
                // list is rebuilt only after this fill, so it is the list from the previous
                // refresh.
                Vertex doorLocation = this.getDoorLocation(door);
                setBoardTakenByAvatar(true, (int)doorLocation.x, (int)doorLocation.z);
            }
        }
    }
    
    /**
     * Keeps host tables whose register tile and the tile behind the table are inside the grid and
     * free of cells, and where a door can reach the tile behind the table. The warning is shown
     * for each rejected table, but only when this board is the current home board.
     */
    private void refreshActiveHostTablesWithWarning(boolean showWarning) {
        activeHostTables = new ArrayList<Cell>();
        
        boolean isCurrentHomeBoard = false;
        
        if (GameContext.instance().isCurrentBoardHome()) {
            if (currentBoard() == this) {
                isCurrentHomeBoard = true;
            }
        }
        
        int mapWidth = width / 120;
        int mapHeight = height / 120;
        
        for (Cell hostTable : cells) {
            if (!hostTable.getItem().isHostTable()) {
                continue;
            }
            
            Vertex register = Avatar.locationToFaceCell(hostTable);
            
            // Register tiles off the grid or on the left or right edge are rejected before any
            // grid lookup.
            if (!isOnBoard(register, null) ||
                isOnLeftEdgeOfBoard(register) ||
                isOnRightEdgeOfBoard(register))
            {
                if (isCurrentHomeBoard && showWarning) {
                    CallCenter.getGameActivity().showInfoMessage(R.string.warn_host_table_blocked, 1, 4);
                }

                continue;
            }
            
            boolean blocked = this.isBoardTakenByCell((int)register.x, (int)register.z);
            
            // The customer stands on the side of the table opposite the register
            int behindTableX = 0;
            int behindTableZ = 0;
            if (!blocked) {
                behindTableX = hostTable.x / 120;
                behindTableZ = hostTable.z / 120;
                
                if (register.x == behindTableX) {
                    // Mirrors the register across the table. For example, a table at (3,5) with
                    // register (3,6) shares x, so z becomes 5 - (6 - 5) = 4.
                    behindTableZ -= register.z - behindTableZ;
                } else {
                    behindTableX -= register.x - behindTableX;
                }
                
                blocked = behindTableX < 0 || behindTableX >= mapWidth ||
                          behindTableZ < 0 || behindTableZ >= mapHeight ||
                          this.isBoardTakenByCell(behindTableX, behindTableZ);
            }
            
            boolean pathFound = false;
            
            if (!blocked) {
                PathFinder.Path closestPath = new PathFinder.Path();
                
                for (Wall.RestaurantDoor door : doors) {
                    Vertex doorLocation = this.getDoorLocation(door);
                    
                    Vertex behindTable = Vertex.make(behindTableX, 0, behindTableZ);
                    
                    // A door on the behind tile itself counts as reachable without a search.
                    if (doorLocation.equals(behindTable) ||
                        this.getPathFinder().findPath((int)doorLocation.x, (int)doorLocation.z,
                                                      (int)behindTable.x, (int)behindTable.z,
                                                      closestPath))
                    {
                        pathFound = true;
                        break;
                    }
                }
            }
            
            if (!blocked && pathFound) {
                activeHostTables.add(hostTable);
            } else if (isCurrentHomeBoard && showWarning) {
                CallCenter.getGameActivity().showInfoMessage(R.string.warn_host_table_blocked, 1, 4);
            }
        }
    }
    
    /**
     * Rebuilds the door list from both walls' decorations. A door counts as blocked when any board
     * cell sits on its tile. Only positive decoration ids whose item loads and is a door are kept.
     */
    public void refreshDoorsInfo() {
        doors.clear();
        
        for (int i=0; i<this.getWallx().getWidth(); i++) {
            int itemId = this.getWallx().getDecorationItemId(i);
            if (itemId > 0) {
                Item item = Item.loadById(itemId);
                if (item != null && item.isDoor()) {
                    Wall.RestaurantDoor door = new Wall.RestaurantDoor();
                    door.itemId = itemId;
                    door.wallType = 1;
                    door.indexOnWall = i;
                    Vertex v = Vertex.make(i, 0, 0);
                    // Blocking is checked against this board's cells.
                    Cell cell = this.getCell(v);
                    door.isBlocked = (cell != null);
                    doors.add(door);
                }
            }
        }
        
        for (int i=0; i<this.getWallz().getWidth(); i++) {
            int itemId = this.getWallz().getDecorationItemId(i);
            if (itemId > 0) {
                Item item = Item.loadById(itemId);
                if (item != null && item.isDoor()) {
                    Wall.RestaurantDoor door = new Wall.RestaurantDoor();
                    door.itemId = itemId;
                    door.wallType = 2;
                    door.indexOnWall = i;
                    Vertex v = Vertex.make(0, 0, i);
                    Cell cell = this.getCell(v);
                    door.isBlocked = (cell != null);
                    doors.add(door);
                }
            }
        }
    }
    
    public void refreshPathFindingInfoWithWarning(boolean showWarning) {
        locationToCountersDict = new HashMap<String, List<Cell>>();
        
        fillPathMapAndCellMap();
        refreshDoorsInfo();
        refreshActiveHostTablesWithWarning(showWarning);
        
        if (showWarning) {
            warnKeyItemAccessibility();
        }
    }
    
    /**
     * Counts from the wall decorations rather than the doors list, so it is correct even before
     * refreshDoorsInfo runs.
     */
    public int doorCount() {
        int count = 0;
        
        for (int i=0; i<this.getWallx().getWidth(); i++) {
            int itemId = this.getWallx().getDecorationItemId(i);
            if (itemId > 0) {
                Item item = Item.loadById(itemId);
                if (item != null && item.isDoor()) {
                    count++;
                }
            }
        }
        
        for (int i=0; i<this.getWallz().getWidth(); i++) {
            int itemId = this.getWallz().getDecorationItemId(i);
            if (itemId > 0) {
                Item item = Item.loadById(itemId);
                if (item != null && item.isDoor()) {
                    count++;
                }
            }
        }
        
        return count;
    }
    
    public int hostTableCount() {
        int count = 0;
        for (Cell hostTable : cells) {
            if (hostTable.getItem().isHostTable()) {
                count++;
            }
        }
        return count;
    }
    
    public int changingRoomCount() {
        int count = 0;
        
        for (Cell changingRoom : cells) {
            if (changingRoom.getItem().isChangingRoom()) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Counts floor mirror cells plus mirror decorations on both walls. prepare() runs before the
     * wall fields are read directly.
     */
    public int mirrorCount() {
        int count = 0;
        
        for (Cell mirror : cells) {
            if (mirror.getItem().isMirror()) {
                count++;
            }
        }
        
        this.prepare();
        for (int i=0; i<this.wallx.getWidth(); i++) {
            int itemId = this.wallx.getDecorationItemId(i);
            Item item = Item.loadById(itemId);
            if (item != null && item.isMirror()) {
                count++;
            }
        }
        
        for (int i=0; i<this.wallz.getWidth(); i++) {
            int itemId = this.wallz.getDecorationItemId(i);
            Item item = Item.loadById(itemId);
            if (item != null && item.isMirror()) {
                count++;
            }
        }
        
        return count;
    }
    
    public Wall getWallx(){
        this.prepare();
        return wallx;
    }
    
    public Wall getWallz(){
        this.prepare();
        return wallz;
    }
    
    public List<Wall.RestaurantDoor> getDoors() {
        return doors;
    }
    
    /**
     * Out-of-range coordinates count as taken. Before the first fill, cellsAtLocation is null.
     */
    public boolean isBoardTakenByCell(int x, int z) {
        assert(x < 120 && z < 120);
        int width_cnt = width / 120;
        int height_cnt = height / 120;
        return (x < 0 || x >= width_cnt || 
                z < 0 || z >= height_cnt ||
        		this.cellsAtLocation[x + width_cnt * z] != null);
    }
    
    /**
     * Out-of-range coordinates count as taken. The flags array must have been allocated by a fill
     * first.
     */
    public boolean isBoardTakenByAvatar(int x, int z) {
        assert(x < 120 && z < 120);
        int width_cnt = width / 120;
        int height_cnt = height / 120;
        return (x < 0 || x >= width_cnt || 
                z < 0 || z >= height_cnt ||
                this.boardTakenByAvatarFlags[x + width_cnt * z]);
    }
    
    /**
     * Does nothing before the flags exist. Out-of-range coordinates are logged and ignored rather
     * than thrown.
     */
    public void setBoardTakenByAvatar(boolean value, int x, int z) {
        assert(x < 120 && z < 120);
        if(boardTakenByAvatarFlags != null){
            int width_cnt = this.width / 120;
            int height_cnt = this.height / 120;
            if(x < 0 || x >= width_cnt || z < 0 || z >= height_cnt){
                Log.e("Storm8", String.format("Tried to set illegal coordinates %d,%d", x, z));
            }else{
                boardTakenByAvatarFlags[x + width_cnt * z] = value;
            }
        }
    }
    
    /**
     * True if the tile is off the grid or holds either a cell or an avatar. The mirror search uses
     * this to pick a free viewing tile.
     */
    public boolean isBoardTakenByAny(int x, int z) {
        assert(x < 120 && z < 120);
        int width_cnt = width / 120;
        int height_cnt = height / 120;
        return (x < 0 || x >= width_cnt || 
                z < 0 || z >= height_cnt ||
        		this.cellsAtLocation[x + width_cnt * z] != null ||
        		this.boardTakenByAvatarFlags[x + width_cnt * z]);
    }
    
    public List<Cell> getActiveHostTables() {
        return activeHostTables;
    }
    
    /**
     * Shows at most one message, in this order of priority: counters, then changing rooms, then
     * mirrors. The search stops for each kind once one reachable instance is found.
     */
    private void warnKeyItemAccessibility() {
        boolean countersReachable = false;
        int countersCount = 0;
        
        boolean changingRoomsReachable = false;
        int changingRoomsCount = 0;
        
        boolean mirrorsReachable = false;
        int mirrorsCount = 0;
        
        for (Cell cell : this.cells) {
            Item item = cell.getItem();
            if (item.isCounter()) {
                countersCount++;
                if (!countersReachable) {
                    // A counter's own tile is the target and it is solid, so includePoint false
                    // opens it for the search. Changing rooms and mirrors target their open facing
                    // tile instead.
                    countersReachable = pathExistsFromAnyDoorToPoint(cell.getPoint(), false);
                }
            } else if (item.isChangingRoom()) {
                changingRoomsCount++;
                if (!changingRoomsReachable) {
                    changingRoomsReachable = pathExistsFromAnyDoorToPoint(cell.facingPoint(), true);
                }
            } else if (item.isMirror()) {
                mirrorsCount++;
                if (!mirrorsReachable) {
                    mirrorsReachable = pathExistsFromAnyDoorToPoint(cell.facingPoint(), true);
                }
            }
        }
        
        // Wall mirrors are scanned only when counters and changing rooms are both reachable and no
        // floor mirror is. When they are not scanned, they are not added to mirrorsCount either.
        if (countersReachable && changingRoomsReachable && !mirrorsReachable) {
            this.prepare();
            for (int i=0; i<this.wallx.getWidth(); i++) {
                int itemId = this.wallx.getDecorationItemId(i);
                if (itemId > 0) {
                    Item item = Item.loadById(itemId);
                    if (item.isMirror()) {
                        mirrorsCount++;
                        
                        if (item.isWallDecoration()) {
                            mirrorsReachable = pathExistsFromAnyDoorToPoint(Vertex.make(i, 0, 0), true);
                            if (mirrorsReachable) {
                                break;
                            }
                        }
                    }
                }
            }
            
            if (!mirrorsReachable) {
                for (int i=0; i<this.wallz.getWidth(); i++) {
                    int itemId = this.wallz.getDecorationItemId(i);
                    if (itemId > 0) {
                        Item item = Item.loadById(itemId);
                        if (item.isMirror()) {
                            mirrorsCount++;
                            
                            if (item.isWallDecoration()) {
                                mirrorsReachable = pathExistsFromAnyDoorToPoint(Vertex.make(0, 0, i), true);
                                if (mirrorsReachable) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (!countersReachable && countersCount > 0) {
            CallCenter.getGameActivity().showInfoMessage(R.string.warn_all_counters_blocked, 1, 4);
        } else if (!changingRoomsReachable && changingRoomsCount > 0) {
            CallCenter.getGameActivity().showInfoMessage(R.string.warn_all_changing_rooms_blocked, 1, 4);
        } else if (!mirrorsReachable && mirrorsCount > 0) {
            CallCenter.getGameActivity().showInfoMessage(R.string.warn_all_mirrors_blocked, 1, 4);
        }
    }
    
    /**
     * When includePoint is false, the target tile is opened for the search and then restored. When
     * it is true, the tile's current state decides. A door standing on the point counts as a path.
     */
    private boolean pathExistsFromAnyDoorToPoint(Vertex point, boolean includePoint) {
        PathFinder.Path closestPath = new PathFinder.Path();
        PathFinder curPathFinder = this.getPathFinder();
        
        boolean foundPoint = false;
        
        boolean oldSolid = curPathFinder.getMap((int)point.x, (int)point.z);
        if (!includePoint) {
            curPathFinder.setMap((int)point.x, (int)point.z, false);
        }
        
        for (Wall.RestaurantDoor door : doors) {
            Vertex doorLocation = this.getDoorLocation(door);
            if (doorLocation.equals(point) ||
                curPathFinder.findPath((int)doorLocation.x, (int)doorLocation.z,
                                       (int)point.x, (int)point.z,
                                       closestPath))
            {
                foundPoint = true;
                break;
            }
        }
        
        if (!includePoint) {
            curPathFinder.setMap((int)point.x, (int)point.z, oldSolid);
        }
        
        return foundPoint;
    }
    
    /**
     * Sets the open-door flag to false on every tile of both walls, then refreshes each wall's
     * view once.
     */
    public void closeDoors(){
        Wall[] wallXZ = new Wall[] {
                this.getWallx(),
                this.getWallz(),
        };
        
        for(Wall wall : wallXZ) {
            for(Wall.RestaurantWallTile wallTile : wall.getTiles()){
                wallTile.setOpenDoor(false);
            }
            wall.refreshView();
        }
    }
}
