package com.ixtadex.aicn.Classes;

/**
 * Destination record. List rows fill only id, title, listImage and numberOfPersons, so the other
 * strings stay empty.
 */
public class Destination {
	public int id = 0;
	public String title = "";
	public String subtitle = "";
	public String introText = "";
	public String listImage = "";
	public String backgroundImage = "";
	public String backgroundColor = "";
	public int numberOfPersons = 0;
}
