/*
 * Mutable holder pairing an int id with a title and subtitle, both starting empty.
 */
package com.ixtadex.aicn.Classes;

public class IdLabelItem {
	public int id = 0;
	public String title = "";
	public String subtitle = "";

	public IdLabelItem(int id, String title, String subtitle) {
		this();
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
	}

	public IdLabelItem() {
	}
}
