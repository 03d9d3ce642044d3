/*
 * Holds one shared suggestion, a suggested mode number plus an optional attached cell, as a drive
 * model drawn by a ConfirmDriveStar. The setters refresh the view only when the value actually
 * changes. Mode 0 means no suggestion and also clears the attached cell. During the tutorial,
 * every mode passed in is reported to TutorialParser, including unchanged ones.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.view.ConfirmDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

public class ConfirmModel extends DriveModel {
	private static ConfirmModel instance = null;

	public int suggestedMode;
	public Cell attachedCell = null;

	public ConfirmModel() {

	}

	public static ConfirmModel instance() {
		if (instance == null) {
			instance = new ConfirmModel();
		}
		return instance;
	}

	public void removeSuggestion() {
		this.suggestedMode = 0;
		this.attachedCell = null;
		this.associatedView().refresh();
	}

	public int getSuggestedMode() {
		return this.suggestedMode;
	}

	public void setSuggestedMode(int mode) {
		if (TutorialParser.instance().isUserInTutorial()) {
			TutorialParser.instance().suggestedMode(mode);
		}
		if (this.suggestedMode != mode) {
			this.suggestedMode = mode;
			if (this.suggestedMode == 0) {
				this.attachedCell = null;
			}
			this.associatedView().refresh();
		}
	}

	public void setAttachedCell(Cell cell) {
		if (this.attachedCell != cell) {
			this.attachedCell = cell;
			this.associatedView().refresh();
		}
	}

	public Cell getAttachedCell() {
		return this.attachedCell;
	}

	/**
	 * Same as removeSuggestion, which refreshes the view even when nothing was set.
	 */
	public void reset() {
		this.removeSuggestion();
	}

	public DriveStar driveStarInstanceForThisModel() {
		return new ConfirmDriveStar(this);
	}
}
