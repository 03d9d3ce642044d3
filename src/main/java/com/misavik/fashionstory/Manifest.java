/*
 * Holds this package's C2DM message permission name as a constant.
 */
package com.misavik.fashionstory;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.misavik.fashionstory.permission.C2D_MESSAGE";
    }
}
