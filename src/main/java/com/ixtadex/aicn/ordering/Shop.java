/*
 * Holds one shop's ordering settings as public fields: order days, from, to, interval and
 * max-orders values for each weekday, delivery and payment switches, texts, images, a cart color
 * code and discount settings. Two methods turn the cart color code into a drawable resource id for
 * the empty and the full cart icon. applyPostcodeRange checks a postcode against the shop's
 * postcode ranges from ShopDatabase and, on a match, writes that range's discount into the shared
 * OrderCart instance. toString lists the fields for logging.
 */
package com.ixtadex.aicn.ordering;

import android.content.Context;

import com.ixtadex.aicn.database.ShopDatabase;

public class Shop {
    /**
     * Key for the postcode range lookup in applyPostcodeRange.
     */
    public int shopId = 0;
    public String shopName = "";
    public int minimalMinutesBefore = 0;
    public boolean canOrderSunday = false;
    public boolean canOrderMonday = false;
    public boolean canOrderTuesday = false;
    public boolean canOrderWednesday = false;
    public boolean canOrderThursday = false;
    public boolean canOrderFriday = false;
    public boolean canOrderSaturday = false;
    public int sundayFrom = 0;
    public int mondayFrom = 0;
    public int tuesdayFrom = 0;
    public int wednesdayFrom = 0;
    public int thursdayFrom = 0;
    public int fridayFrom = 0;
    public int saturdayFrom = 0;
    public int sundayTo = 0;
    public int mondayTo = 0;
    public int tuesdayTo = 0;
    public int wednesdayTo = 0;
    public int thursdayTo = 0;
    public int fridayTo = 0;
    public int saturdayTo = 0;
    public int sundayInterval = 0;
    public int mondayInterval = 0;
    public int tuesdayInterval = 0;
    public int wednesdayInterval = 0;
    public int thursdayInterval = 0;
    public int fridayInterval = 0;
    public int saturdayInterval = 0;
    public int sundayMaxOrders = 0;
    public int mondayMaxOrders = 0;
    public int tuesdayMaxOrders = 0;
    public int wednesdayMaxOrders = 0;
    public int thursdayMaxOrders = 0;
    public int fridayMaxOrders = 0;
    public int saturdayMaxOrders = 0;
    public boolean canDeliver = false;
    public boolean canPickup = false;
    public boolean enableCash = false;
    public boolean enableIdeal = false;
    public boolean enableAddress = false;
    public float deliveryCosts = 0;
    public String startText = "";
    public String banner = "";
    public boolean isCafetaria = false;
    public boolean isExtendedShop = false;
    public boolean isPosSynced = false;
    public boolean isPosSyncOnline = false;
    public String startImage = "";
    /**
     * Color code 1 to 5 picks the cart icon in the two drawable methods; any other value falls
     * back to the same icons as 1.
     */
    public int cartColor = 1;
    public boolean discountEnabled = false;
    public boolean allPostcodes = false;
    public boolean postcodeCheck = false;
    public int discountAmount = 0;
    public boolean usesOrderTimes = false;

    /**
     * Returns the empty-cart icon for cartColor; codes 1 to 5 each map to their own drawable, and
     * every other code, for example 0 or 6, returns the code 1 drawable.
     */
    public int getEmptyCartDrawable() {
        switch (cartColor) {
            case 1:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_empty_pomegranate;
            case 2:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_empty_belizehole;
            case 3:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_empty_sunflower;
            case 4:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_empty_nephritis;
            case 5:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_empty_concrete;
            default:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_empty_pomegranate;
        }

    }

    /**
     * Same mapping as getEmptyCartDrawable but for the full-cart icon, which the summary screen
     * shows; unknown codes again fall back to the code 1 drawable.
     */
    public int getFullCartDrawable() {
        switch (cartColor) {
            case 1:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_full_pomegranate;
            case 2:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_full_belizehole;
            case 3:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_full_sunflower;
            case 4:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_full_nephritis;
            case 5:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_full_concrete;
            default:
                return nl.recreatieapps.OasisPuntWest.R.drawable.cart_full_pomegranate;
        }
    }

    /**
     * Returns true when the postcode lies in at least one of this shop's ranges, bounds included.
     * Every matching range writes its discount value and threshold into the OrderCart singleton
     * and turns its discount on, so with overlapping ranges the last match in list order wins.
     * With no match the cart is left as it was, so an earlier discount stays in place.
     */
    public boolean applyPostcodeRange(int postcode, Context context) {
        boolean success = false;
        // Ranges are read from ShopDatabase by shopId on each call; for example postcode 1500
        // matches a range of 1000 to 1999 but not one starting at 1501.
        for (ShopPccEntry pcc : ShopDatabase.getShopPccList(context, shopId)) {
            if (postcode >= pcc.postcodeFrom && postcode <= pcc.postcodeTo) {
                OrderCart cart = OrderCart.getInstance();
                cart.discountValue = pcc.discountValue;
                cart.discountThreshold = pcc.discountThreshold;
                cart.discountEnabled = true;

                success = true;
            }
        }

        return success;
    }

    @Override
    public String toString() {
        // Labels don't always match field names: shopId prints as id, shopName as name, and
        // several labels differ in letter case, so search logs by the label text.
        return "Shop{" +
                "id=" + shopId +
                ", name='" + shopName + '\'' +
                ", minimalMinutesBefore=" + minimalMinutesBefore +
                ", canOrderSunday=" + canOrderSunday +
                ", canOrderMonday=" + canOrderMonday +
                ", canorderTuesday=" + canOrderTuesday +
                ", canOrderWednesday=" + canOrderWednesday +
                ", canOrderThursday=" + canOrderThursday +
                ", canOrderFriday=" + canOrderFriday +
                ", canOrderSaturday=" + canOrderSaturday +
                ", sundayFrom=" + sundayFrom +
                ", mondayFrom=" + mondayFrom +
                ", tuesdayFrom=" + tuesdayFrom +
                ", wednesdayFrom=" + wednesdayFrom +
                ", thursdayFrom=" + thursdayFrom +
                ", fridayFrom=" + fridayFrom +
                ", saturdayFrom=" + saturdayFrom +
                ", sundayTo=" + sundayTo +
                ", mondayTo=" + mondayTo +
                ", tuesdayTo=" + tuesdayTo +
                ", wednesdayTo=" + wednesdayTo +
                ", thursdayTo=" + thursdayTo +
                ", fridayTo=" + fridayTo +
                ", saturdayTo=" + saturdayTo +
                ", sundayInterval=" + sundayInterval +
                ", mondayInterval=" + mondayInterval +
                ", tuesdayInterval=" + tuesdayInterval +
                ", wednesdayInterval=" + wednesdayInterval +
                ", thursdayInterval=" + thursdayInterval +
                ", fridayInterval=" + fridayInterval +
                ", saturdayInterval=" + saturdayInterval +
                ", sundayMaxOrders=" + sundayMaxOrders +
                ", mondayMaxOrders=" + mondayMaxOrders +
                ", tuesdayMaxOrders=" + tuesdayMaxOrders +
                ", wednesdayMaxOrders=" + wednesdayMaxOrders +
                ", thursdayMaxOrders=" + thursdayMaxOrders +
                ", fridayMaxOrders=" + fridayMaxOrders +
                ", saturdayMaxOrders=" + saturdayMaxOrders +
                ", canDeliver=" + canDeliver +
                ", canPickup=" + canPickup +
                ", enableCash=" + enableCash +
                ", enableiDeal=" + enableIdeal +
                ", enableAddress=" + enableAddress +
                ", deliveryCosts=" + deliveryCosts +
                ", startText='" + startText + '\'' +
                ", banner='" + banner + '\'' +
                ", isCafetaria=" + isCafetaria +
                ", isExtendedShop=" + isExtendedShop +
                ", isPOSSynced=" + isPosSynced +
                ", isPOSSyncOnline =" + isPosSyncOnline +
                ", startImage='" + startImage + '\'' +
                ", cartColor=" + cartColor +
                ", discountenabled=" + discountEnabled +
                ", allpostcodes=" + allPostcodes +
                ", postcodecheck=" + postcodeCheck +
                ", discountamount=" + discountAmount +
                '}';
    }
}
