package com.ixtadex.aicn.Classes;

import android.content.Context;

/**
 * One sign-up for an event time: eventId is the id of that date and time, uStart and uEnd its
 * start and end as the server gave them. Strings start empty.
 */
public class Reservation {
	public int eventId = 0;
	public int uStart = 0;
	public int uEnd = 0;
	public String firstName = "";
	public String lastName = "";
	public String location = "";
	public int age = 0;
	public String address = "";
	public String zipCode = "";
	public String city = "";
	public String name = "";
	public String remarks = "";
	public String phone = "";
	public String email = "";

	public Reservation(Context context) {
	}
}
