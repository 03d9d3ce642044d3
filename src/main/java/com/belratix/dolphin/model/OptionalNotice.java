package com.belratix.dolphin.model;

import com.belratix.base.ModelObject;

/**
 * A notice shown to the player once.
 */
public class OptionalNotice extends ModelObject {
}
