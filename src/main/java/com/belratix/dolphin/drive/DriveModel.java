/*
 * Pairs a model with a lazily made DriveStar view: associatedView builds it on first use,
 * refreshView brings it up to date and clears the dirty flag, and clearAssociatedView deallocates
 * it and marks the model dirty.
 */
package com.belratix.dolphin.drive;

/**
 * A model that the engine shows. Its view is made on first use by driveStarInstanceForThisModel.
 */
public class DriveModel {
	protected DriveStar associatedView;
	protected boolean associatedViewDirty;

	/**
	 * associatedView calls this only when no view exists.
	 */
	public DriveStar driveStarInstanceForThisModel() {
		return new DriveStar(this);
	}

	public DriveStar associatedView() {
		if (associatedView == null) {
			associatedView = driveStarInstanceForThisModel();
		}
		return associatedView;
	}

	/**
	 * Brings the view up to date with the model.
	 */
	public void refreshView() {
		DriveStar view = associatedView();
		if (view != null) {
			view.refresh();
		}
		associatedViewDirty = false;
	}

	/**
	 * Drops the view and its primitives; the next associatedView() makes a new one.
	 */
	public void clearAssociatedView() {
		if (associatedView != null) {
			associatedView.dealloc();
			associatedView = null;
		}
		associatedViewDirty = true;
	}
}
