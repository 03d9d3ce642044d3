/*
 * Base class holding the owning DriveStar; dealloc clears it, so code after super.dealloc sees no
 * owner.
 */
package com.belratix.dolphin.drive;

/**
 * Something a DriveStar draws.
 */
public class Primitive {
	public DriveStar owner;

	public Primitive() {
	}

	public Primitive(DriveStar owner) {
		this.owner = owner;
	}

	public void setOwner(DriveStar owner) {
		this.owner = owner;
	}

	public void dealloc() {
		owner = null;
	}
}
