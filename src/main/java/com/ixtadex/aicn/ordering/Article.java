package com.ixtadex.aicn.ordering;

import java.util.ArrayList;

/**
 * Plain article record. options and attachments start as empty arrays, not null, but icons and
 * images start as null. maxCount defaults to 99.
 */
public class Article {
    public int articleId = 0;
    public int shopId = 0;
    public String name = "";
    public String description = "";
    public String icon = "";
    public String image = "";
    public float price = 0;
    public float priceLarge = 0;
    public float priceMedium = 0;
    public float priceSmall = 0;
    public boolean onSale = false;
    public boolean selectPortion = false;
    public boolean portionsEnabled = false;
    public int portionSize = 0;
    public String unit = "";
    public PortionType type = PortionType.Other;
    public int portionCount = 0;
    public int maxCount = 99;
    public ArticleOption[] options = new ArticleOption[0];
    public ArticleAttachment[] attachments = new ArticleAttachment[0];
    public ArrayList<Article> portions = new ArrayList<>();
    public String[] icons;
    public String[] images;
}
