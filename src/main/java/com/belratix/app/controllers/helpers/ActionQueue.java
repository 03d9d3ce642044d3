/*
 * Supplies how long each queued action takes by overriding the base action queue's timing hook,
 * and it is reached through a single lazily created instance.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.model.Item;
import com.belratix.dolphin.controllers.helpers.ActionQueueBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;

public class ActionQueue extends ActionQueueBase {

    private static ActionQueue instance = null;
    
    public static ActionQueue instance() {
        if (null == instance) {
            instance = new ActionQueue();
        }
        return instance;
    }
    
    @Override
    public float timeForWrapperCore(ActionWrapper currentWrapper) {
        // Every action code not handled below keeps this 0.8 default. Codes 7, 9 and 10 take no
        // time. Code 3 takes 1.5 only when the loaded item's category is 10, so a code 3 action on
        // a category 4 item stays at 0.8.
        float actionTime = 0.8f;    
                
        switch (currentWrapper.action) {
            case 7:
            case 10:
                actionTime = 0;
                break;
            case 9:
                actionTime = 0;
                break;
            case 3:
                Item item = Item.loadById(currentWrapper.itemId);
                actionTime = (item.category == 10) ? 1.50f : actionTime;
                break;
            default:
                break;
        }
        
        return actionTime;
    }

}
