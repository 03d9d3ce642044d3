package com.belratix.dolphin.model;

import com.belratix.base.ModelObject;

/**
 * A notice the player must read before playing on.
 */
public class MandatoryNotice extends ModelObject {
}
