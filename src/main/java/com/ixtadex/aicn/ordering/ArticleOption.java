package com.ixtadex.aicn.ordering;

/**
 * An option that can be added to an article, with its extra price.
 */
public class ArticleOption {
    public int id = 0;
    public float price = 0;
    public String name = "";

    public ArticleOption(int id, float price, String name) {
        this.id = id;
        this.price = price;
        this.name = name;
    }
}
