package com.ixtadex.aicn.ordering;

/**
 * One postcode range of a shop; both bounds are inclusive.
 */
public class ShopPccEntry {
    public int postcodeFrom = 0;
    public int postcodeTo = 0;
    public float discountValue = 0;
    public float discountThreshold = 0;
}
