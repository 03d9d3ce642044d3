/*
 * Lets a list fill any recycled cell the same way; the object passed in is untyped.
 */
package com.belratix.base.view;

/** A recycled cell that is filled with the object it shows. */
public interface Setupable {
	void setup(Object object);
}
