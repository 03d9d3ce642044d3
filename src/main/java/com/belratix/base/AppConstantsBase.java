/*
 * Holds the shared default image path as a public field that the JSON fills.
 */
package com.belratix.base;

/**
 * Server constants shared by every game; filled field by field from the "appConstants" JSON.
 */
public class AppConstantsBase extends ModelObject {
	public String defaultImagePath;
}
