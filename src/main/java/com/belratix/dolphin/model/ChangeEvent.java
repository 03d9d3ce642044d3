/*
 * Records player actions as event objects that each turn themselves into one comma-separated
 * record for the server. Every record starts with version and time, then a short tag that names
 * the event kind, then the subclass's own fields in a fixed order. The tag and field order belong
 * to the wire format, so changing a format string changes what the server receives.
 * GameContext.getChangeEvents sets version on each queued event just before calling csv() and
 * joins the records with semicolons.
 */
package com.belratix.dolphin.model;

public abstract class ChangeEvent {
  /**
   * Zero until GameContext.getChangeEvents gives the event the next changeEventVersion;
   * GameContext.validateChangeEvents treats 0 as never sent and keeps such events.
   */
  public int version;
  /**
   * Written unchanged as the second column; nothing here checks or converts it.
   */
  public int time;

  /**
   * Implementations must begin with version and time, then the tag, so that every record has the
   * same leading columns.
   */
  public abstract String csv();
  
  public static class CollectAnimal extends ChangeEvent {
    public int slot;
    public String csv() {
      // For example, version 7, time 1000 and slot 3 give "7,1000,ca,3".
      return String.format("%d,%d,ca,%d", version, time, slot);
    }
  }

  public static class BuyAnimal extends ChangeEvent {
    public int itemId;
    public boolean withFavor;
    public String csv() {
      // The boolean becomes a 1 or 0 column, so itemId 42 with favor gives "7,1000,ba,42,1".
      return String.format("%d,%d,ba,%d,%d", version, time, itemId, withFavor ? 1 : 0);
    }
  }

  public static class FeedAnimal extends ChangeEvent {
    public int itemId;
    public String csv() {
      return String.format("%d,%d,fac,%d", version, time, itemId);
    }
  }

  public static class ClearAnimal extends ChangeEvent {
    public int slot;
    public String csv() {
      return String.format("%d,%d,cac,%d", version, time, slot);
    }
  }

  public static class UnlockItem extends ChangeEvent {
    public int itemId;
    public String csv() {
      return String.format("%d,%d,ui,%d", version, time, itemId);
    }
  }

  public static class AddCell extends ChangeEvent {
    public int itemId;
    public int x, z;
    public String csv() {
      // The columns are written as x, z, itemId, which differs from the order the fields are
      // declared in; x 2, z 5 and item 9 give "7,1000,a,2,5,9".
      return String.format("%d,%d,a,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class BuyItem extends ChangeEvent {
    public int itemId;
    public int quantity;
    public String csv() {
      // Quantity follows the item id, as in "7,1000,bi,42,3".
      return String.format("%d,%d,bi,%d,%d", version, time, itemId, quantity);
    }
  }

  public static class BuildConstructable extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,bc,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class BreedAnimal extends ChangeEvent {
    public int itemId;
    public int slot;
    public String csv() {
      // The item id comes before the slot here, the reverse of CollectAnimal and ClearAnimal,
      // which carry only a slot.
      return String.format("%d,%d,bac,%d,%d", version, time, itemId, slot);
    }
  }

  public static class BuyAllConstructableParts extends ChangeEvent {
    public int itemId;
    public String csv() {
      return String.format("%d,%d,bacp,%d", version, time, itemId);
    }
  }

  public static class CancelContractCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,cfc,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class ClearContractCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,clearfc,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class StartContractCell extends ChangeEvent {
    public int x, z, itemId;
    public int secondaryItemId;
    public String csv() {
      // The secondary item is appended after the usual x, z, item triple, making seven columns in
      // all.
      return String.format("%d,%d,sfc,%d,%d,%d,%d", version, time, x, z, itemId, secondaryItemId);
    }
  }

  public static class ClearCounterCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,ccc,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class DisplayBoard extends ChangeEvent {
    public String boardOwnerProfileId;
    public int boardType;
    public String csv() {
      // The profile id is inserted as is through %s with no quoting, and a null field prints as
      // the text null.
      return String.format("%d,%d,dbce,%s,%d", version, time, boardOwnerProfileId, boardType);
    }
  }

  public static class FertilizeAll extends ChangeEvent {
    public String csv() {
      // Carries no payload, so the record is only version, time and the tag.
      return String.format("%d,%d,fa", version, time);
    }
  }

  public static class FertilizeAnimal extends ChangeEvent {
    public int slot;
    public String csv() {
      return String.format("%d,%d,fan,%d", version, time, slot);
    }
  }

  public static class FertilizeCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,f,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class FinishQuest extends ChangeEvent {
    public int questId;
    public String csv() {
      return String.format("%d,%d,fq,%d", version, time, questId);
    }
  }

  public static class FinishQuestPartWithFp extends ChangeEvent {
    public int questId;
    public int questPartId;
    public String csv() {
      return String.format("%d,%d,fqpwf,%d,%d", version, time, questId, questPartId);
    }
  }

  public static class GatherAllAnimalsTrees extends ChangeEvent {
    public String csv() {
      return String.format("%d,%d,gaat", version, time);
    }
  }

  public static class GatherAllWateredBuildings extends ChangeEvent {
    public String csv() {
      return String.format("%d,%d,gawb", version, time);
    }
  }

  public static class HarvestCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,h,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class HarvestContractCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,hfc,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class HarvestRestaurantContractCell extends ChangeEvent {
    public int x, z, itemId;
    public int counterX, counterZ;
    public String csv() {
      // The counter's coordinates follow the cell's x, z, item triple, giving eight columns.
      return String.format("%d,%d,hcfc,%d,%d,%d,%d,%d", version, time, x, z, itemId, counterX, counterZ);
    }
  }

  public static class ModifyStateCell extends ChangeEvent {
    public int x, z, itemId;
    public int delta;
    public String csv() {
      // Delta is written as a signed int after the cell triple, so a decrease shows as, for
      // example, "7,1000,msc,2,5,9,-1".
      return String.format("%d,%d,msc,%d,%d,%d,%d", version, time, x, z, itemId, delta);
    }
  }
  
  public static class MoveCell extends ChangeEvent {
    public int x, z, itemId;
    public int newX, newZ, newItemId;
    public String csv() {
      // The old x, z, item triple is followed by the new one; moving item 9 from 2,5 to 4,6 gives
      // "7,1000,m,2,5,9,4,6,9".
      return String.format("%d,%d,m,%d,%d,%d,%d,%d,%d", version, time, x, z, itemId, newX, newZ,
          newItemId);
    }
  }

  public static class PrepareCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,pc,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class PrepareContractCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,pfc,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class RedeemEnsemble extends ChangeEvent {
    public int ensembleId;
    public String csv() {
      return String.format("%d,%d,rec,%d", version, time, ensembleId);
    }
  }

  public static class ReplaceGround extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,rg,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class ReplaceWallx extends ChangeEvent {
    public int x, itemId;
    public String csv() {
      // ReplaceWallx and ReplaceWallz share the rw tag and are told apart by a literal x or z
      // column, as in "7,1000,rw,x,5,9".
      return String.format("%d,%d,rw,x,%d,%d", version, time, x, itemId);
    }
  }

  public static class ReplaceWallz extends ChangeEvent {
    public int z, itemId;
    public String csv() {
      return String.format("%d,%d,rw,z,%d,%d", version, time, z, itemId);
    }
  }

  public static class SellCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,s,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class SellWallDecoration extends ChangeEvent {
    public int x;
    public int wallType;
    public String csv() {
      // Only one coordinate plus the wall type is sent, with no z.
      return String.format("%d,%d,swd,%d,%d", version, time, x, wallType);
    }
  }

  public static class ServeItemFromInventory extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,sifi,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class StartQuest extends ChangeEvent {
    public int questId;
    public String csv() {
      return String.format("%d,%d,sq,%d", version, time, questId);
    }
  }

  public static class StoreCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,st,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class StoreWallDecoration extends ChangeEvent {
    public int x;
    public int wallType;
    public String csv() {
      return String.format("%d,%d,stw,%d,%d", version, time, x, wallType);
    }
  }

  public static class UnstoreCell extends ChangeEvent {
    public int x, z, itemId;
    public String csv() {
      return String.format("%d,%d,ust,%d,%d,%d", version, time, x, z, itemId);
    }
  }

  public static class UpdateCell extends ChangeEvent {
    public int x, z, itemId;
    public int newItemId;
    public String csv() {
      return String.format("%d,%d,u,%d,%d,%d,%d", version, time, x, z, itemId, newItemId);
    }
  }

  public static class UseEnergyItem extends ChangeEvent {
    public int itemId;
    public String csv() {
      return String.format("%d,%d,uei,%d", version, time, itemId);
    }
  }

  public static class UserInfo extends ChangeEvent {
    public String setting;
    public String value;
    public String csv() {
      // Both strings are inserted without escaping, so a comma inside either value would add a
      // column.
      return String.format("%d,%d,user,%s,%s", version, time, setting, value);
    }
  }

  public static class WaterCell extends ChangeEvent {
    public int x, z, itemId;
    public String profileId;
    public String csv() {
      // The profile id is the final column, after the cell triple.
      return String.format("%d,%d,w,%d,%d,%d,%s", version, time, x, z, itemId, profileId);
    }
  }

  public static class QuestAction extends ChangeEvent {
    public int itemId;
    public int questType;
    public String csv() {
      // The quest type is written before the item id, the opposite of the declaration order.
      return String.format("%d,%d,qa,%d,%d", version, time, questType, itemId);
    }
  }

  public static class UnlockSlot extends ChangeEvent {
    public String csv() {
      // Carries no payload beyond the three leading columns.
      return String.format("%d,%d,usce", version, time);
    }
  }
}
