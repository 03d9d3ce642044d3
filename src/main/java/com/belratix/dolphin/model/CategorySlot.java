/*
 * Holds a category's id, image paths and subcategories. loadById scans GameContext's categorySlots
 * values for the first matching id, ignoring the map keys, and returns null if none match.
 */
package com.belratix.dolphin.model;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.HashMap;

public class CategorySlot extends ModelObject {
    public int id;
    public String iconImagePath;
    public String headerImagePath;
    public StormHashMap subcategories;
    
    public static CategorySlot loadById(int id) {
        HashMap<String,CategorySlot> categorySlots = GameContext.instance().categorySlots;
        // HashMap iteration order is unspecified, so if two slots share an id, either one may be
        // returned.
        for (String key : categorySlots.keySet()) {
            CategorySlot categorySlot = categorySlots.get(key);
            if (categorySlot.id == id) {
                return categorySlot;
            }
        }
        return null;
    }
}
