package com.ixtadex.aicn.ordering;

/**
 * An option chosen on a cart line. Its price counts once per line, whatever the line's count.
 * Lines find and remove choices by identity, so equals is not overridden.
 */
public class PortionChoice {
    public int optionId = 0;
    public double price = 0;
    public int count = 0;
    public String name = "";

    public PortionChoice(int optionId, double price, int count, String name) {
        this.optionId = optionId;
        this.price = price;
        this.count = count;
        this.name = name;
    }
}
