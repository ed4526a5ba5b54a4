/*
 * Data holder whose fields start as 0 and empty strings, never null.
 */
package com.ixtadex.aicn.Classes;

public class RecordData {
	public int id;
	public String title;
	public String message;
	public String image;

	public RecordData() {
		id = 0;
		title = "";
		message = "";
		image = "";
	}
}
