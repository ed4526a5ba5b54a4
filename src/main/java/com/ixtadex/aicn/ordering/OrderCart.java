package com.ixtadex.aicn.ordering;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The one shared cart. A line costs count x price plus each chosen option once, as the summary
 * shows it.
 */
public class OrderCart {
    private static OrderCart instance = null;

    public ArrayList<OrderItem> orders = new ArrayList<>();
    public double total = 0;
    public boolean shopDiscountEnabled = false;
    public int shopDiscountPercent = 0;
    public double shopDiscountAmount = 0;
    public boolean deliveryCostsAdded = false;
    public double deliveryCosts = 0;
    public boolean discountEnabled = false;
    public double discountValue = 0;
    public double discountThreshold = 0;
    public int checkId = 0;
    /**
     * Holds the id of the current shop.
     */
    public int shopId = 0;
    public Calendar orderTime = Calendar.getInstance();

    protected OrderCart() {
    }

    public static synchronized OrderCart getInstance() {
        if (instance == null) {
            instance = new OrderCart();
        }
        return instance;
    }

    /**
     * Empties the cart for a new order. The orders list stays the same object.
     */
    public void reset() {
        orders.clear();
        total = 0;
        shopDiscountEnabled = false;
        shopDiscountPercent = 0;
        shopDiscountAmount = 0;
        deliveryCostsAdded = false;
        deliveryCosts = 0;
        discountEnabled = false;
        discountValue = 0;
        discountThreshold = 0;
        checkId = 0;
        shopId = 0;
        orderTime = Calendar.getInstance();
    }

    public void recalculate(Context context) {
        double sum = 0;
        for (OrderItem item : orders) {
            sum += item.count * item.price;
            if (item.options != null) {
                for (PortionChoice option : item.options) {
                    sum += option.price;
                }
            }
        }
        total = sum;
    }

    /**
     * The discount is shopDiscountPercent of the total, in whole cents, and 0 when it is off.
     */
    public void calculateShopDiscount() {
        shopDiscountAmount = shopDiscountEnabled ? Math.round(total * shopDiscountPercent) / 100.0 : 0;
    }

    /**
     * Takes the prices of the sales check: line i (or its "index") carries the current unit price
     * and the prices of its options by "optionid". Returns true when any price changed by a cent
     * or more.
     */
    public boolean applyPriceUpdates(Context context, JSONArray lines) {
        boolean changed = false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            int index = line == null ? -1 : line.optInt("index", i);
            if (index < 0 || index >= orders.size()) continue;
            OrderItem item = orders.get(index);
            double price = line.optDouble("price", item.price);
            if (Math.abs(price - item.price) >= 0.005) {
                item.price = price;
                changed = true;
            }
            JSONArray options = line.optJSONArray("options");
            for (int j = 0; options != null && item.options != null && j < options.length(); j++) {
                JSONObject option = options.optJSONObject(j);
                if (option == null) continue;
                for (PortionChoice choice : item.options) {
                    double optionPrice = option.optDouble("price", choice.price);
                    if (choice.optionId == option.optInt("optionid", -1) && Math.abs(optionPrice - choice.price) >= 0.005) {
                        choice.price = optionPrice;
                        changed = true;
                    }
                }
            }
        }
        recalculate(context);
        calculateShopDiscount();
        return changed;
    }
}
