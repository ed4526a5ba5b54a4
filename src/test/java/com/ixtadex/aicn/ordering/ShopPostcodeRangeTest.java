/*
 * Checks that Shop.applyPostcodeRange matches a postcode only against the shoppcclist rows of the
 * shop's own id, with the range end inclusive, and that on a match it copies that row's costs and
 * threshold into the shared OrderCart's discount fields.
 */
package com.ixtadex.aicn.ordering;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixtadex.aicn.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopPostcodeRangeTest {

    /**
     * Writes one shoppcclist row directly: a postcode range from start to end for one shop, with
     * its costs and threshold.
     */
    private static void addRange(SQLiteDatabase db, int shopId, int start, int end, double costs, double threshold) {
        ContentValues values = new ContentValues();
        values.put("shopid", shopId);
        values.put("start", start);
        values.put("end", end);
        values.put("costs", costs);
        values.put("threshold", threshold);
        db.insert("shoppcclist", null, values);
    }

    @Test
    public void shopAppliesOnlyItsOwnInclusiveRange() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        addRange(db, 3, 1000, 1099, 2.50, 25);
        addRange(db, 4, 1100, 1199, 9.00, 0);
        db.close();
        Shop shop = new Shop();
        shop.shopId = 3;
        OrderCart cart = OrderCart.getInstance();
        // OrderCart is a shared singleton, so it is reset before each check; otherwise discount
        // values left by another call would leak in.
        cart.reset();

        // 1099 is the last postcode of shop 3's range 1000-1099, so a true result shows that the
        // end is inclusive.
        assertTrue(shop.applyPostcodeRange(1099, RuntimeEnvironment.getApplication()));
        assertTrue(cart.discountEnabled);
        assertEquals(2.50, cart.discountValue, 1e-6);
        assertEquals(25, cart.discountThreshold, 1e-6);

        cart.reset();
        // 1100 lies only in shop 4's range, so shop 3 must not match, and the discount stays off
        // after the reset.
        assertFalse(shop.applyPostcodeRange(1100, RuntimeEnvironment.getApplication()));
        assertFalse(cart.discountEnabled);
    }
}
