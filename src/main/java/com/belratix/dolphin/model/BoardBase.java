/*
 * Keeps a board's cells in a list, with cell x, z and the board's width and height in units of 120
 * per tile; vertices are in tiles. It finds cells by overlap or by exact start point, checks
 * bounds, and rebuilds the cell list from a serialized string. It computes road and river neighbor
 * bitmasks and picks the cell nearest a camera ray. The masks are written only by updateRoadCells,
 * so they reflect the cells present at its last call.
 */
package com.belratix.dolphin.model;

import android.graphics.RectF;
import android.util.Pair;

import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.LinkedList;
import java.util.List;

public class BoardBase {
    public static final int BoardTypeHome = 1;
    public static final int BoardTypeNeighbor = 2;
    public static final int BoardTypeCommunity = 3;
    public static final int BoardTypeTreasureIsland = 4;
    public static final int BoardTypeRpgArea = 5;
    
    /**
     * Same units as cell coordinates: isOnBoard divides these by 120, and updateRoadCells compares
     * neighbors against width-120.
     */
    public int width;
    public int height;
    /**
     * Every lookup scans this list in insertion order and returns the first match.
     */
    protected List<Cell> cells = new LinkedList<Cell>();
    /**
     * Static, so a single value is shared by all boards.
     */
    protected static Board currentBoard = null;
    public boolean hasLoaded = false;
    
    public BoardBase() {}
    
    public List<Cell> getCells()
    {
        return cells;
    }
    
    public void addCell(Cell cell)
    {
        cells.add(cell);
    }
    
    public void removeCell(Cell cell) {
        cells.remove(cell);
    }
    
    //Find cell that point intersects with
    public Cell getCell(Vertex point)
    {
        // Builds a tiny probe rectangle at the point in cell units. RectF.intersects uses strict
        // comparisons, so the point (2,3) maps to (240,360) and matches a cell starting at x=240,
        // but not one from 120 to 240 whose right edge only touches it.
        float left = point.x * 120;
        float top = point.z * 120;
        float width = .5f;
        float height = .5f;
        
        RectF newItemRect = new RectF(left, top, left + width, top + height);
        
        // When cells overlap, the one earlier in the list wins.
        for (Cell cell : cells) {
            Item item = cell.getItem();
            if (newItemRect.intersects(cell.x, cell.z, cell.x+item.width, cell.z+item.height)) {
                return cell;
            }
        }
        return null;
    }
    
    //Find cell that starts at exactly point
    public Cell getExactCell(Vertex point)
    {
        for (Cell cell : cells)
            if (cell.getPoint().equals(point))
                return cell;
        return null;
    }

    /**
     * Distinguishes cells that start at the same point by their item id.
     */
    public Cell getExactCell(Vertex point, int itemId) {
        for (Cell cell : cells) {
            if ((cell.getPoint().equals(point)) && (cell.itemId == itemId)) {
                return cell;
            }
        }
        return null;
        
    }
    
    /**
     * Compares unrotated ids, so a cell holding any rotation of the item matches.
     */
    public Cell firstCellWithItemId(int itemId) {
        Item item = Item.loadById(itemId);
        int unrotatedItemId = item.getUnrotatedItemId();
        
        for (Cell cell : cells)
            if (cell.getItem().getUnrotatedItemId() == unrotatedItemId)
                return cell;
        
        return null;
    }
    
    //Board edge in data model
    public boolean isOnLeftEdgeOfBoard(Vertex vertex) {
        // Exact float equality against the far edge in tiles; with height 1200, only z == 10
        // matches.
        return vertex.z == height/120.0f;
    }
    public boolean isOnRightEdgeOfBoard(Vertex vertex) {
        return vertex.x == width/120.0f;
    }
    
    public boolean isOnBoard(Vertex vertex) {
        // A zero-size item reduces the check to the point itself, so a point exactly on the far
        // edge passes.
        Item inv = new Item();
        inv.width = 0;
        inv.height = 0;
        return isOnBoard(vertex,inv);
    }
    /**
     * Item size is converted from cell units to tiles. With width 1200 (10 tiles), a point at x=9
     * and an item 240 wide reaches 11, which is off the board.
     */
    public boolean isOnBoard(Vertex point, Item item) {
        if (point.x < 0)
            return false;
        if (point.x + item.width/120.0f > width/120.0f)
            return false;
        if (point.z < 0)
            return false;
        if (point.z + item.height/120.0f > height/120.0f)
            return false;
        return true;
    }
    
    public boolean isValidWallPoint(Vertex point) { return false; }
    
    /**
     * Fences are matched by exact start point and item id; other items are matched by overlap.
     */
    public Cell targetCellAtPoint(Vertex point, int itemId) {
        Cell targetCell;
        
        Item item = Item.loadById(itemId);
        if (item.isFence()) {
            targetCell = getExactCell(point, itemId);
        } else {
            targetCell = getCell(point);
        }
        
        return targetCell;
    }
    
    /**
     * Expects ";"-separated records of x,z,itemId,startTime, optionally followed by flags, or by
     * flags,mode,state. Records with fewer than 4 fields are skipped, and a 6th field alone is
     * ignored. A non-numeric field throws NumberFormatException after the list has already been
     * cleared and partly refilled.
     */
    public void setSerializedCells(String serializedCells) {
        cells.clear();
        
        String[] ourCellStrings = serializedCells.split(";");
        for (String cellString: ourCellStrings) {
            String[] components = cellString.split(",");
            if (components.length >= 4) {
                int cellX = new Integer(components[0]); 
                int cellZ = new Integer(components[1]);
                int cellItemId = new Integer(components[2]);
                
                int itemMode = 0;
                int itemState = 0;
                int itemFlags = 0;
                int startTime = new Integer(components[3]);
                if (components.length >= 5) {
                    itemFlags = new Integer(components[4]);
                    if (components.length >= 7) {
                        itemMode = new Integer(components[5]);
                        itemState = new Integer(components[6]);
                    }
                }
                
                //add the cell
                Cell cell = new Cell(cellX,cellZ,cellItemId,itemMode,itemState,startTime,itemFlags);
                // The constructor takes mode, state and startTime before flags, which is not the
                // string's order.
                cells.add(cell);
            }
        }
        
        
    }
    
    public void updateRoadCells() {
        // Keyed "XxZ" by neighbor position, each value is a bitmask gathered from every adjacent
        // road or river cell. Roads and rivers are kept apart, so roads only connect to roads.
        StormHashMap roadCounts = new StormHashMap();
        StormHashMap riverCounts = new StormHashMap();
        
        for (Cell cell : cells) {
            // Every cell is zeroed first, so a cell that stops being a road or river loses its
            // stale mask.
            cell.roadNeighbors = 0;
            cell.riverNeighbors = 0;
            
            StormHashMap dictionaryToUpdate;
            if (cell.isRoad()) {
                dictionaryToUpdate = roadCounts;
            } else if (cell.isRiver()) {
                dictionaryToUpdate = riverCounts;
            } else {
                continue;
            }
            
            //iterate over the 4 orthogonally neighboring cells
            int[] deltas;
            // RPG boards look 2 tiles away (240 units) instead of 1.
            if (AppBase.RPG_STORY()) {
                deltas = new int[] {-2,2};
            } else {
                deltas = new int[] {-1,1};
            }
            
            // i=0 varies z and keeps x; i=1 varies x and keeps z. For example, deltas {-1,1} give
            // z+120 and z-120, then x-120 and x+120.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    //translate i, j coordinates into the neighboring cell's x,z
                    int newx = cell.x + deltas[j]*120*i;
                    int newz = cell.z + deltas[j]*120*(i-1);
                    // Positions off the board are skipped, on the assumption that a neighbor
                    // occupies one tile.
                    if (newx < 0 || newx > (width-120) || newz < 0 || newz > (height - 120)) {
                        continue;
                    }
                    String neighborKey = new StringBuilder(String.valueOf(newx)).append("x").append(newz).toString();
                    int currentRoadNeighbors = dictionaryToUpdate.getInt(neighborKey);

                    // getIndex gives the side of this cell the neighbor lies on; adding 2 mod 4
                    // flips it to the side the neighbor sees this cell on. A road at (240,360)
                    // gives neighbor "120x360" index 1, which becomes bit 3 (value 8). The bit is
                    // recorded even if no cell sits there.
                    currentRoadNeighbors = currentRoadNeighbors | (1 << ((getIndex(cell, newx, newz) + 2) % 4));
                    
                    dictionaryToUpdate.put(neighborKey, new Integer(currentRoadNeighbors));
                }
            }
        }
        
        //now that we're done calculating, push the data into the cells
        for (Cell cell : cells) {
            if (!cell.isRoad() && !cell.isRiver()) {
                continue;
            }
            
            String thisCellKey = new StringBuilder(String.valueOf(cell.x)).append("x").append(cell.z).toString();
            
            // A cell that is both a road and a river receives only roadNeighbors.
            if (cell.isRoad()) {
                cell.roadNeighbors = roadCounts.getInt(thisCellKey);
            } else if (cell.isRiver()) {
                cell.riverNeighbors = riverCounts.getInt(thisCellKey);
            }
        }
    }
    
    /**
     * Equal coordinates fall through to 2.
     */
    private int getIndex(Cell cell, int x, int z)
    {
        if (x < cell.x)
            return 1;
        else if (x > cell.x)
            return 3;
        else if (z < cell.z)
            return 0;
        else
            return 2;
    }
    
    /**
     * Only cells whose item reports updatesFrame are redrawn.
     */
    public void checkForUpdatedFrame() {
        for (Cell cell : cells) {
            if (cell.getItem().updatesFrame()) {
                cell.refreshView();
            }
        }
    }
    
    public void addToWorld() {
        for (Cell cell : cells) {
            cell.refreshView();
        }
    }
    
    /**
     * Views are dropped but the cells stay in the list.
     */
    public void removeFromWorld() {
        for (Cell cell : cells) {
            cell.clearAssociatedView();
        }
    }
    
    public void refreshAll() {
        for (Cell cell : cells) {
            cell.refreshView();
        }
    }
    
    /**
     * Returns the hit cell closest to the ray start. Cells without a view are skipped, and if
     * nothing is hit the result is (null, 0.0).
     */
    public Pair<Cell,Float> getBestCell(Line cameraRay) {
        boolean first = true;
        Cell bestCell = null;
        float closestDistance = 0.0f;
        for (Cell cell : cells) {
            // intersectsWithRay is handed this vertex, and its distance from the ray start is read
            // afterwards.
            Vertex intersectionPoint = Vertex.make();
            if (cell.associatedView() != null) {
                if (cell.associatedView().intersectsWithRay(cameraRay, intersectionPoint)) {
                    float distance = intersectionPoint.distance(cameraRay.start);
                    if (first || distance < closestDistance) {
                        bestCell = cell;
                        closestDistance = distance;
                        first = false;
                    }
                }
            }
        }
        return Pair.create(bestCell, new Float(closestDistance));
    }
    
    public void dealloc() { }
    
    /**
     * Only the cells present now are tagged; cells added later keep their own type.
     */
    public void setCellsToBoardType(CurrentBoardType type) {
        for (Cell cell : cells)
        {
            cell.cellBoardType = type;
        }
    }
}
