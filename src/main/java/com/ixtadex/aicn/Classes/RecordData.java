package com.ixtadex.aicn.Classes;

/**
 * Fields start as zero and empty strings, never null.
 */
public class RecordData {
	public int number;
	public String name;
	public String code;
	public String label;

	public RecordData() {
		number = 0;
		name = "";
		code = "";
		label = "";
	}
}
