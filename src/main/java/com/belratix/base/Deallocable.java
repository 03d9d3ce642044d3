/*
 * A single method, so an owner can free any such view without knowing its type.
 */
package com.belratix.base;

/** A view that lets go of its timers and images when it is taken out of use. */
public interface Deallocable {
	void dealloc();
}
