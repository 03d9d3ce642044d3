/*
 * Plain data holder for one package, with public fields set by whoever builds it.
 */
package com.belratix.base.util;

/**
 * A gem package of the Google Play store: product id, gems, price and discount percent.
 */
public class ProductInfo {
	public String id;
	public int points;
	public float price;
	public int discount;
}
