/*
 * Holds one cart line: article id, unit price, count, portion code, optional parent article id and
 * chosen options; the summary screen reads these to build its rows.
 */
package com.ixtadex.aicn.ordering;

import java.util.ArrayList;

public class OrderItem {
    public int articleId = 0;
    public double price = 0;
    public int count = 0;
    public int portion = 0;
    public int parentArticleId = 0;
    public ArrayList<PortionChoice> options = new ArrayList<>();

    public OrderItem() {

    }

    /**
     * Keeps the passed options list itself, not a copy, so a null argument leaves options null.
     */
    public OrderItem(int articleId, double price, int count, int portion, ArrayList<PortionChoice> options) {
        this();
        this.articleId = articleId;
        this.price = price;
        this.count = count;
        this.portion = portion;
        this.options = options;
    }

    /**
     * Takes the regular price, not priceLarge, priceMedium or priceSmall, and starts with a count of 0.
     */
    public OrderItem(Article article) {
        this();
        this.articleId = article.articleId;
        price = article.price;
        count = 0;
    }

    public OrderItem(Article article, int parentArticleId) {
        this(article);
        this.parentArticleId = parentArticleId;
    }
}
