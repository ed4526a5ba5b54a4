/*
 * Plain record of an attachment's id, count and name with defaults.
 */
package com.ixtadex.aicn.ordering;

public class ArticleAttachment {
    public int attachmentId = 0;
    public int attachmentCount = 0;
    public String attachmentName = "";
}
