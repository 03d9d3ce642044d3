/*
 * Models one board cell. It stores a position in server units, a primary item id, an optional
 * secondary contract or order item id, a start time and a bitmask of CELL_FLAG_* values. The
 * timing checks compare GameContext.now() against startTime plus the maturity or lifespan of the
 * primary or secondary item. Items are loaded on demand and cached until the matching id changes.
 * View selection and invalidation go through the DriveModel hooks, while subclasses supply the
 * clean, move, market, frame and transition rules.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.CropDriveStar;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.GroundTileDriveStar;

import java.util.ArrayList;
import java.util.List;

abstract public class CellBase extends DriveModel {

	/**
	 * Stored in server units, 120 per Vertex unit, as setPoint and the Vertex constructor scale
	 * them; for example, a vertex x of 2.5 is stored as 300.
	 */
	public int x = 0;
	public int z = 0;
	/**
	 * Ids 2 and 3 are special-cased: they map to the plowed and harvested images in getImageUrl
	 * and to a ground-tile view in driveStarInstanceForThisModel.
	 */
	public int itemId = 0;

	// store the order item id in association with an item
	// the cell is in an implied order state if the secondaryItemId > 0
	public int secondaryItemId = 0;
	
	// current preparation stage while the cell is in preparation
	protected int state 		= 0;
	
	/**
	 * Uses the same clock as GameContext.now(). isDead's primary-item branch and percentCompleted
	 * treat a value of 0 as not started.
	 */
	protected int startTime = 0;
	/**
	 * flagIsSet does not read the READY bit; it derives readiness from canHarvest instead.
	 */
	public int flags 		= 0;
	
	public boolean queued 		= false;
	/**
	 * Both caches are reloaded whenever their id no longer matches itemId or secondaryItemId.
	 */
	protected Item cachedItem 			= null;
	protected Item cachedSecondaryItem 	= null;

	/**
	 * A phantom cell that is unqueued becomes removed instead of being refreshed; see setQueued.
	 */
	public boolean phantom = false;
	public boolean removed = false;
	
	public static final int CELL_FLAG_NONE              = 0;
	public static final int CELL_FLAG_WATERED              = 0x1;
	public static final int CELL_FLAG_FERTILIZED          = 0x2;
	public static final int CELL_FLAG_READY                = 0x04;
	public static final int CELL_FLAG_RECENTLY_CREATED     = 0x08;
	public static final int CELL_FLAG_ON_FIRE              = 0x10;
	public static final int CELL_FLAG_ROBBED              = 0x20;
	public static final int CELL_FLAG_HURT              = 0x40;
	public static final int CELL_FLAG_BROKEN            = 0x80;
	public static final int CELL_FLAG_CONSTRUCTABLE     = 0x100;
	public static final int CELL_FLAG_IN_PREPARATION    = 0x200;
	public static final int CELL_FLAG_DIRTY             = 0x2000;
	public static final int CELL_FLAG_SHOW_EXTRA             = 0x400;
	public static final int CELL_FLAG_ROBBABLE              = 0x800;
	
	
	// create a brand new cell
	public CellBase(int theX, int theZ
                    , int theItemId, int theSecondaryItemId, int theState, int theStartTime, int theFlags
                    , CurrentBoardType cbt) {
		this.cellBoardType = cbt;
		this.x = theX;
		this.z = theZ;
		this.state = theState;
		this.startTime = theStartTime;
		this.flags = theFlags;
		this.roadNeighbors = -1;
		this.riverNeighbors = -1;
		this.lastFrameId = -1;

		this.itemId = theItemId;
		this.secondaryItemId = theSecondaryItemId;
		// Marks the view dirty so that the first view request builds it from the initial item.
		this.associatedViewDirty = true;
	}
	public CellBase(int theX, int theZ
			, int theItemId, int theSecondaryItemId, int theState, int theStartTime, int theFlags) {
        // Cells created without a board type are treated as belonging to the Home board.
        this(theX, theZ, theItemId, theSecondaryItemId, theState, theStartTime, theFlags, CurrentBoardType.Home);
	}


	public CellBase(int theX, int theZ, int theItemId, int theStartTime, int theFlags) {
		this(theX, theZ, theItemId, 0, 0, theStartTime, theFlags);
	}

	public CellBase(int theX, int theZ, int theItemId, int theStartTime) {
		this(theX, theZ, theItemId, theStartTime, 0);
	}

  /**
   * Converts the vertex to server units and starts the cell's timer at the current time.
   */
  public CellBase(Vertex point, int itemId) {
    this((int)(point.x * 120.0F),
         (int)(point.z * 120.0F),
         itemId,
         GameContext.instance().now());
  }

	/**
	 * Never returns null: an id that fails to load caches a blank Item, so callers can read fields
	 * such as maturity directly.
	 */
	public Item getItem() {
		if (cachedItem == null || itemId != cachedItem.id) {
			cachedItem = Item.loadById(itemId);
			if (cachedItem == null)
				cachedItem = new Item();
		}
		return cachedItem;
	}

	public Item getSecondaryItem() {
		if (cachedSecondaryItem == null || secondaryItemId != cachedSecondaryItem.id) {
			cachedSecondaryItem = Item.loadById(secondaryItemId);
			if (cachedSecondaryItem == null) {
				cachedSecondaryItem = new Item();
			}

		}
		return cachedSecondaryItem;
	}

  public int secondsSinceStart() {
    int now = GameContext.instance().now();
    return now - startTime;
  }

  /**
   * With a secondary item, its maturity is scaled by the primary item's multiplier. For example,
   * maturity 600 × 1.5 with 200 seconds elapsed leaves 700. The result is clamped so it never goes
   * below 0.
   */
  public double secondsToMaturity() {
    double secs;
    
    if(secondaryItemId > 0)
    {
    	Item item = getItem();
    	double maturityMultiplier = item.getMaturityMultiplier();
    	secs = (double)getSecondaryItem().maturity * maturityMultiplier - secondsSinceStart();
    }
    else{
		Item item = getItem();

		secs = item.maturity - secondsSinceStart();
    }
    
    return Math.max(secs, 0);
	}

	/**
	 * A contract can start only when no secondary item is set, the primary item is a factory, and
	 * newId loads an item marked as a contract.
	 */
	public boolean canStartContractWithSecondaryItemId(int newId) {
		boolean result = false;

		if (secondaryItemId > 0) {
			result = false;
		} else if (!getItem().isFactory()) {
			result = false;
		} else {
			Item newItem = Item.loadById(newId);

			if ((newItem != null) && newItem.isContract()) {
				result = true;
			}
		}

		return result;
	}

	

	public boolean canCancelContract() {

		if (secondaryItemId <= 0) {
			return false; // no contract

		} else {
			// Unlike secondsToMaturity, this compares against the raw secondary maturity with no
			// multiplier; cancelling is allowed only strictly before that moment, and
			// canHarvestContract takes over from it.
			return GameContext.instance().now() < (startTime + getSecondaryItem().maturity);
		}
	}

	

	public boolean canHarvestContract() {

		if (secondaryItemId <= 0) {
			return false; // no contract

		} else {
			return GameContext.instance().now() >= (startTime + getSecondaryItem().maturity);
		}
	}

	

	public boolean canClearContract() {

		if (secondaryItemId <= 0) {
			return false; // no contract

		} else {
			// Clearing depends on the secondary item's lifespan, not its maturity.
			return GameContext.instance().now() >= (startTime + getSecondaryItem().lifespan);
		}
	}

	

	public int amountRobbed() {
		return 0;
	}
	
	

	

	public boolean canRob() {
		return false;
	}

	abstract public boolean canClean();
	
	abstract public boolean canMove();

	public boolean canShowActions() {
		return isUnderConstruction() && (!isWatered());
	}
	
	/**
	 * The order of checks matters: a non-positive maturity is never harvestable, fertilizing skips
	 * both the death and time checks, and otherwise the time must be reached. For example,
	 * startTime 1000 with maturity 300 becomes harvestable at 1300.
	 */
	public boolean canHarvest() {
		final int maturity = getItem().maturity;

		if (maturity <= 0) {
			return false; // can't be harvested
		} else if ((flags & CELL_FLAG_FERTILIZED) != 0) {
			return true;
		} else if (isDead()) {
			return false;
		} else {
			return GameContext.instance().now() >= (startTime + maturity);
		}
	}

	/// animals and trees can be gathered once they are ready to harvest
	public boolean canGather() {

		Item temp = this.getItem();

		if (temp != null) {
			if (temp.isAnimal() || temp.isTree()) {
				return canHarvest();
			}
		}

		return false;
	}
	
	
	public boolean canGatherWateredBuildings() {

		return canHarvest();
	}


  abstract public int cleanedItemId();

  abstract public int frameId();

  abstract public boolean canTransitionToItemId(int itemId);


	/**
	 * Uses the secondary item's maturity when a contract is set and the primary's otherwise; in
	 * either case the cell must not already be fertilized.
	 */
	public boolean canFertilize() {
		if (secondaryItemId > 0) {
			if (getSecondaryItem().maturity <= 0) {
				return false;
			}
		} else {
			if (getItem().maturity <= 0) {
				return false;
			}
		}
		return (flags & CELL_FLAG_FERTILIZED) == 0;
	}

	abstract public boolean canShowMarket();

	public String getImageUrl() {
		String result = null;

		if (itemId == 2) {
			result = "plowed.png";
		} else if (itemId == 3) {
			result = "harvested.png";
		}

		return result;
	}

	

	/**
	 * Prices against the secondary item when its id is nonzero; a dead cell costs restoreFp,
	 * otherwise completeFp.
	 */
	public int getFertilizeCost() {
    Item item;
		if (getSecondaryItem().id != 0) {
			item = getSecondaryItem();
		} else {
			item = getItem();
		}
	
		return isDead() ? item.restoreFp : item.completeFp;
	}



	/**
	 * Nothing dies at user level 1 or while fertilized. A secondary item with a positive lifespan
	 * takes precedence; the primary lifespan counts only once startTime is set. For example,
	 * startTime 500 with lifespan 100 is dead from 600.
	 */
	public boolean isDead() {
		boolean isDead = false;
		
		GameContext gc = GameContext.instance();
	
		if(gc.userInfo.getLevel() > 1 && (flags & CELL_FLAG_FERTILIZED) == 0)
		{
			Item item;
			if (secondaryItemId > 0 && getSecondaryItem().lifespan > 0) {
				  isDead = gc.now() >= startTime + getSecondaryItem().lifespan;
			}
			else if((item = getItem()).lifespan > 0 && startTime > 0) {
				  isDead = gc.now() >= startTime + item.lifespan;
			}
		}
		
		return isDead;	
	}
	
 
 

	public boolean isWaterable() {
		if (!getItem().canWater()) {
			return false; // can't be watered
		}
		else if (isDead()) {
			return false; // dead things don't need water
		}
		else {
			return true;
		}
	}


  public boolean isPreprocessingCompleted() {
    return true;
  }

  public boolean isWatered() {
    return (flags & CELL_FLAG_WATERED) != 0;
  }

	public boolean canWater() {
		// Requires a waterable, living item that has not been watered yet.
		return isWaterable() && ((flags & CELL_FLAG_WATERED) == 0);
  }



  public boolean isRoad() {
    return getItem().isRoad();
  }

  public boolean isRiver() {
    return getItem().isRiver();
  }
	
	public boolean isFactoryWithContract() {
		return (getItem().isFactory() && getSecondaryItem().isContract());
	}

  /**
   * Fertilized cells report 1, as do unstarted cells that later mature; cells before their start
   * or with startTime 0 report 0. Otherwise the value is elapsed / (maturity × multiplier),
   * preferring the secondary maturity, clamped to 0..1. For example, 45 seconds of a 60-second
   * maturity with multiplier 1 gives 0.75.
   */
  public float percentCompleted() {
    float result = 0;

    if ((flags & CELL_FLAG_FERTILIZED) != 0) {
      result = 1;

    } else {
      int currentTime = GameContext.instance().now();

      if ((currentTime >= startTime) && (startTime > 0)) {
        Item item = getItem();
        Item secondaryItem = getSecondaryItem();
        int currentMaturity = 0;

        if ((item.maturity == 0) && (secondaryItem.maturity == 0)) {
          result = 0;
        } else if (canHarvestContract() || canHarvest()) {
          result = 1;
        } else {
          if (secondaryItem.maturity > 0) {
            currentMaturity = secondaryItem.maturity;
          } else if (item.maturity > 0) {
            currentMaturity = item.maturity;
          } else if (item.showsConstruction() && ((flags & CELL_FLAG_RECENTLY_CREATED) == 0)) {
            currentMaturity = 30;  // construction time in seconds
          } else {
            return 0;
          }
          result = (float)secondsSinceStart() / (float)(
              (double)currentMaturity * item.getMaturityMultiplier());
          result = Math.max(Math.min(result, 1), 0);
        }
      }

    }

    return result;
  }
			
	public boolean flagIsSet(int flag) {
    boolean result = false;

    // READY is computed live from canHarvest, so it stays correct even when the stored bit is out
    // of date.
    if (flag == CellBase.CELL_FLAG_READY) {
      result = canHarvest();
    } else {
      result = (flags & flag) != 0;
    }	
		return result;
	}
	
	public boolean readyToServe() {
		return true;
	}

  public boolean isTappable(){
    return true;
  }

  // DriveModel stuff
	protected int roadNeighbors = -1;
  protected int riverNeighbors = -1;
	protected int lastFrameId = -1;
	public CurrentBoardType cellBoardType;

	/**
	 * Casts the item's "textures" entry to a list, so the item view is expected to contain one.
	 * More than one texture gives a crop view, ids 2 and 3 give a ground tile, and everything else
	 * gets a decoration view.
	 */
	public DriveStar driveStarInstanceForThisModel() {
		DriveStar retVal = null;

		ArrayList<String> textures = (ArrayList<String>)getItem().itemView.get("textures");

		if(textures.size() > 1)
		{
			retVal = new CropDriveStar(this);
		}
		else if(itemId == 2 || itemId == 3)
		{
			
			retVal = new GroundTileDriveStar(this);			
		}
		else
		{
			retVal = new DecorationDriveStar(this);
		}
		

		return retVal;
	}

	public void setItemId(int itemId) {
		if (this.itemId != itemId) {
			// The old view is dropped before the id changes so it is not reused for the new item;
			// the frame reset and the dirty flag make refreshView build a fresh one.
			clearAssociatedView();
			lastFrameId = -1;
			this.itemId = itemId;
			associatedViewDirty = true;
			refreshView();
		}
	}

  public void setPoint(Vertex point) {
    x = (int)(point.x * 120.0F);
    z = (int)(point.z * 120.0F);
  }

  public Vertex getPoint() {
    return Vertex.serverPointToVertex(x, z);
  }

  /**
   * Shifts the corner point by half the item's footprint converted to vertex units; a width of 240
   * adds 1.0 to x. Blank items with id 0 or below are left at the corner.
   */
  public Vertex getCenter() {
    Vertex point = getPoint();
    Item i = getItem();
    if (i.id > 0) {
			point.x += i.width / 120.0F / 2.0F;
			point.z += i.height / 120.0F / 2.0F;
  	}
    return point;
  }

	public void setQueued(boolean queued) {
    this.queued = queued;

    // Unqueuing a phantom removes it, which also clears its view; all other changes just refresh.
    if (phantom) {
      if (!queued) {
        setRemoved(true);
      } else {
        refreshView();
      }
    } else {
      refreshView();
    }
  }

	public String description() {
		return "Cell[phantom=" + phantom
      + ",itemId=" + itemId
      + ",(x,z)=(" + x + "," + z + ")"
      + ",secondaryItemId=" + secondaryItemId
      + ",startTime=" + startTime + "]";
	}

	public String toString() {
    return description();
  }

	

  public boolean isUnderConstruction() {
    return (flags & CELL_FLAG_CONSTRUCTABLE) != 0;
  }

	public DriveStar associatedView() {
    // Returns a view only when the cell belongs to a Foreign board or the current board is not
    // foreign, and only while the cell is not removed.
    if (cellBoardType == CurrentBoardType.Foreign || !GameContext.instance().isCurrentBoardForeign()) {
      if (removed) {
        return null;
      } else {
        return super.associatedView();
      }
    } else {
      return null;
    }
  }

	public void setRemoved(boolean removed) {
		this.removed = removed;
		if (removed) {
			clearAssociatedView();
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return this.state;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public boolean secondaryItemIsCurrentOrderSlotItem() {
		return false;
	}

	public int income() {
		// Scales the base income by the mastery multiplier for this item id and truncates toward
		// zero; for example, 100 × 1.25 gives 125.
		int result = (int)((double)getItem().income * UserItemMastery.incomeMultiplier(itemId));
		return result;
	}

	public int harvestExperience() {
		return getItem().harvestExperience;
	}

	public boolean isInPreparation() {
		return ((flags & CELL_FLAG_IN_PREPARATION) != 0);
	}

	/**
	 * Returns -1 when the cell is not in preparation, when the item has no stage list, or when the
	 * state index is past the last stage.
	 */
	public int currentPreparationStage() {
		int index = -1;

		if (isInPreparation()) {
			List<StormHashMap> list = getItem().preparationStages;
			int size = 0;

			if (list != null) {
				size = list.size();
			}

			index = getState() < size ? getState() : -1;
		}

		return index;
	}

	public boolean isRotatable() {
		Item item = getItem();
		boolean rotatable = (item != null && item.isRotatable());

		// Cells that are in preparation or under construction cannot be rotated even if their item
		// allows it.
		return rotatable && (!isInPreparation()) && !isUnderConstruction();
	}

	public Vertex facingPoint() {
		Vertex point = getPoint();
		// Rotations 1 to 3 step one unit along +x, -z or -x; any other value, including 0, steps
		// +z.
		switch (getItem().getRotation()) {
		default:
			point.z += 1;
			break;
		case 1:
			point.x += 1;
			break;
		case 2:
			point.z -= 1;
			break;
		case 3:
			point.x -= 1;
			break;
		}
		return point;
	}
	
}
