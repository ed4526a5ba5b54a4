/*
 * Checks the money arithmetic of the OrderCart singleton against what the summary and confirm
 * screens compute, along with reset and server price updates. setUp takes the shared instance and
 * resets it, because state left by an earlier test would otherwise carry over. addLine appends
 * OrderItem lines straight onto the cart's orders list, bypassing any screen. Tests set the
 * discount and delivery fields by hand, then call recalculate before calculateShopDiscount, since
 * the discount is taken from the freshly computed total.
 */
package com.ixtadex.aicn.ordering;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class OrderCartTest {
    private OrderCart cart;

    @Before
    public void setUp() {
        cart = OrderCart.getInstance();
        // The singleton outlives each test, so it is emptied before every one.
        cart.reset();
    }

    /**
     * Copies the varargs options into a new list and returns the item, so a test can later inspect
     * the very object the cart holds.
     */
    private OrderItem addLine(int articleId, double price, int count, PortionChoice... options) {
        ArrayList<PortionChoice> choices = new ArrayList<>();
        for (PortionChoice option : options) choices.add(option);
        OrderItem item = new OrderItem(articleId, price, count, 0, choices);
        cart.orders.add(item);
        return item;
    }

    @Test
    public void totalsMatchSummaryAndConfirmScreens() {
        // Options count once per line: 2 x 3.45 + 0.50 + 1.00, plus 1 x 2.00.
        addLine(1, 3.45, 2, new PortionChoice(7, 0.50f, 1, "mayo"), new PortionChoice(8, 1.00f, 1, "cheese"));
        addLine(2, 2.00, 1);
        cart.shopDiscountEnabled = true;   // the shop's 7% discount, as OrderCategoriesFragment copies it
        cart.shopDiscountPercent = 7;
        cart.deliveryCostsAdded = true;   // delivery cost, as OrderDetailsFragment sets it
        cart.deliveryCosts = 2.50f;

        // Called with null, so these paths must run without a Context.
        cart.recalculate(null);
        cart.calculateShopDiscount();

        // Delivery costs stay out of total; only the confirm-screen sum below adds them.
        assertEquals(10.40, cart.total, 1e-6);
        assertEquals(0.73, cart.shopDiscountAmount, 1e-9);   // 0.728 in whole cents
        // OrderSummaryFragment: total - shopDiscountAmount
        assertEquals(9.67, cart.total - cart.shopDiscountAmount, 1e-6);
        // OrderConfirmFragment: total + delivery - discount
        assertEquals(12.17, cart.total + cart.deliveryCosts - cart.shopDiscountAmount, 1e-6);
    }

    @Test
    public void noDiscountWhenTheShopHasNone() {
        addLine(1, 5.00, 1);
        cart.shopDiscountPercent = 10;
        // shopDiscountEnabled is still false after reset; the preset 0.50 checks that
        // calculateShopDiscount clears an old amount.
        cart.shopDiscountAmount = 0.50;

        cart.recalculate(null);
        cart.calculateShopDiscount();

        // The summary subtracts shopDiscountAmount whatever shopDiscountEnabled says.
        assertEquals(5.00, cart.total - cart.shopDiscountAmount, 1e-9);
    }

    @Test
    public void resetEmptiesTheSharedListAndDropsTheLastShopsCharges() {
        // The reference is kept to prove reset empties the list in place, so any holder of the old
        // reference sees it empty.
        ArrayList<OrderItem> shared = cart.orders;
        addLine(1, 5.00, 1);
        cart.shopDiscountEnabled = true;
        cart.shopDiscountPercent = 10;
        cart.deliveryCostsAdded = true;
        cart.discountEnabled = true;
        cart.checkId = 42;

        cart.reset();

        assertSame(shared, cart.orders);
        assertTrue(shared.isEmpty());
        assertFalse(cart.shopDiscountEnabled);
        assertFalse(cart.deliveryCostsAdded);
        assertFalse(cart.discountEnabled);
        assertEquals(0, cart.checkId);
    }

    @Test
    public void priceUpdatesChangeLinesAndTotals() throws Exception {
        addLine(1, 3.00, 2, new PortionChoice(7, 0.50f, 1, "mayo"));
        OrderItem second = addLine(2, 2.00, 1);
        cart.shopDiscountEnabled = true;
        cart.shopDiscountPercent = 10;

        boolean changed = cart.applyPriceUpdates(null, new JSONArray(
                "[{\"index\":0,\"price\":3.20,\"options\":[{\"optionid\":7,\"price\":0.60}]},{\"index\":1,\"price\":2.00}]"));

        assertTrue(changed);
        assertEquals(0.60, cart.orders.get(0).options.get(0).price, 1e-9);
        assertEquals(2.00, second.price, 1e-9);
        // OrderConfirmFragment reads these without recalculating: 2 x 3.20 + 0.60 + 2.00.
        assertEquals(9.00, cart.total, 1e-9);
        // 10% of the new 9.00 total, so the update also recomputed the discount.
        assertEquals(0.90, cart.shopDiscountAmount, 1e-9);
    }

    @Test
    public void samePricesFromTheServerAreNoChange() throws Exception {
        // Article prices are floats, so the cart holds 2.95f while the server sends 2.95.
        addLine(1, 2.95f, 1, new PortionChoice(7, 0.35f, 1, "sauce"));

        // 2.95f widened to a double is not exactly 2.95, so false here shows the comparison
        // tolerates that difference rather than reporting a change.
        boolean changed = cart.applyPriceUpdates(null, new JSONArray(
                "[{\"index\":0,\"price\":2.95,\"options\":[{\"optionid\":7,\"price\":0.35}]}]"));

        assertFalse(changed);
    }
}
