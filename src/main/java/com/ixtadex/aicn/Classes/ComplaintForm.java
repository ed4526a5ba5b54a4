package com.ixtadex.aicn.Classes;

/**
 * A complaint as it is sent to the server. typeId is the id of the chosen complaint type. Strings
 * start empty.
 */
public class ComplaintForm {
	public int appId = 0;
	public String uuid = "";
	public String firstName = "";
	public String lastName = "";
	public String name = "";
	public String firstNameAlt = "";
	public String age = "";
	public String email = "";
	public String phone = "";
	public String street = "";
	public String postalCode = "";
	public String city = "";
	public String location = "";
	public String comment = "";
	public int typeId = 0;
}
