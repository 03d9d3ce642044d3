/*
 * Plain data holder with three public fields and no behavior.
 */
package com.belratix.dolphin.model;

public class LoginInfo {
	public long bonusCash;
	public int dailyBonusCount;
	public boolean suggestsFertilizeAll;
}
