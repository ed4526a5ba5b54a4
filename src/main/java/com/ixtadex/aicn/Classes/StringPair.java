/*
 * Mutable pair of strings whose fields start as empty strings, not null.
 */
package com.ixtadex.aicn.Classes;

public class StringPair {
	public String first = "";
	public String second = "";

	public StringPair() {
	}

	public StringPair(String first, String second) {
		this();
		this.first = first;
		this.second = second;
	}
}
