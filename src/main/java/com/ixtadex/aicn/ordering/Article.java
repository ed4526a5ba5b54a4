package com.ixtadex.aicn.ordering;

import java.util.ArrayList;

/**
 * Plain article record. options and attachments start as empty arrays, not null, but tags and
 * tagValues start as null. maxCount defaults to 99.
 */
public class Article {
    public int articleId = 0;
    public int sortOrder = 0;
    public String name = "";
    public String description = "";
    public String imageUrl = "";
    public String code = "";
    public float price = 0;
    public float discountPrice = 0;
    public float deposit = 0;
    public float vatAmount = 0;
    public boolean isVisible = false;
    public boolean isAvailable = false;
    public boolean isSpecial = false;
    public int stock = 0;
    public String note = "";
    public PortionType type = PortionType.Other;
    public int portionCount = 0;
    public int maxCount = 99;
    public ArticleOption[] options = new ArticleOption[0];
    public ArticleAttachment[] attachments = new ArticleAttachment[0];
    public ArrayList<Article> children = new ArrayList<>();
    public String[] tags;
    public String[] tagValues;
}
