/*
 * Keeps the customer's order details in the "aicn_global" shared preferences, one key per field.
 * saveDetails writes all thirteen values together, setDetailField overwrites one text field, and
 * setDeliveryChosen stores a separate flag. loadDetails reads everything back into an OrderDetails
 * object, using "" and 0 for any key never written. Each write uses a fresh editor and commit(),
 * so it reaches storage before the call returns.
 */
package com.ixtadex.aicn.ordering;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class OrderDetailStore
{
    /**
     * These strings are the stored key names, so renaming one makes previously saved values
     * unreadable.
     */
    private static String NAME_KEY = "order_detail_name";
    private static String FIRST_NAME_KEY = "order_detail_firstname";
    private static String LAST_NAME_KEY = "order_detail_lastname";
    private static String AGE_KEY = "order_detail_age";
    private static String LOCATION_KEY = "order_detail_location";
    private static String STREET_KEY = "order_detail_street";
    private static String POSTAL_CODE_KEY = "order_detail_postalcode";
    private static String CITY_KEY = "order_detail_city";
    private static String PHONE_KEY = "order_detail_phone";
    private static String EMAIL_KEY = "order_detail_email";
    private static String DTMS_KEY = "order_detail_dtms";
    private static String METHOD_KEY = "order_detail_method";
    private static String PAYMENT_KEY = "order_detail_payment";
    private static String DELIVERY_KEY = "order_detail_delivery";

    /**
     * Only the ten text fields can be set this way; dtms, method, payment and delivery go through
     * saveDetails or setDeliveryChosen. The switch has a case for every OrderDetailField constant,
     * so each call writes exactly one key.
     */
    public static void setDetailField(Context context, OrderDetails.OrderDetailField field, String value)
    {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        switch(field) {
            case Name: {
                editor.putString(NAME_KEY, value);
                break;
            }
            case FirstName: {
                editor.putString(FIRST_NAME_KEY, value);
                break;
            }
            case LastName: {
                editor.putString(LAST_NAME_KEY, value);
                break;
            }
            case Age: {
                editor.putString(AGE_KEY, value);
                break;
            }
            case Location: {
                editor.putString(LOCATION_KEY, value);
                break;
            }
            case Street: {
                editor.putString(STREET_KEY, value);
                break;
            }
            case PostalCode: {
                editor.putString(POSTAL_CODE_KEY, value);
                break;
            }
            case City: {
                editor.putString(CITY_KEY, value);
                break;
            }
            case Phone: {
                editor.putString(PHONE_KEY, value);
                break;
            }
            case Email: {
                editor.putString(EMAIL_KEY, value);
                break;
            }
        }

        // commit() writes to storage synchronously before returning, unlike apply().
        editor.commit();
    }

    /**
     * Overwrites every detail field in one commit, so readers see either all old or all new
     * values. The delivery flag is left untouched.
     */
    public static void saveDetails(Context context, String name, String firstName, String lastName, String age, String location,
                                   String street, String postalCode, String city, String phoneNumber, String email, long dtms,
                                   int method, int payment)
    {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(NAME_KEY, name);
        editor.putString(FIRST_NAME_KEY, firstName);
        editor.putString(LAST_NAME_KEY, lastName);
        editor.putString(AGE_KEY, age);
        editor.putString(LOCATION_KEY, location);
        editor.putString(STREET_KEY, street);
        editor.putString(POSTAL_CODE_KEY, postalCode);
        editor.putString(CITY_KEY, city);
        editor.putString(PHONE_KEY, phoneNumber);
        editor.putString(EMAIL_KEY, email);
        // dtms is stored as a long in milliseconds and read back with getLong. The stored types
        // must match, because SharedPreferences throws ClassCastException on a type mismatch.
        editor.putLong(DTMS_KEY, dtms);
        editor.putInt(METHOD_KEY, method);
        editor.putInt(PAYMENT_KEY, payment);

        editor.commit();
    }

    public static void setDeliveryChosen(Context context, boolean delivery)
    {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(DELIVERY_KEY, delivery);
        editor.commit();
    }

    /**
     * Returns false until setDeliveryChosen has been called at least once.
     */
    public static boolean isDeliveryChosen(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(DELIVERY_KEY, false);
    }

    /**
     * Missing keys give "" and 0, so unlike the no-argument constructor, age comes back "" rather
     * than "0" and dtms comes back 0 rather than the current time.
     */
    public static OrderDetails loadDetails(Context context)
    {
        SharedPreferences prefs = getPreferences(context);

        // The argument order must match the OrderDetails constructor: the ten text fields, then
        // dtms, method and payment.
        return new OrderDetails(prefs.getString(NAME_KEY, ""),
                                prefs.getString(FIRST_NAME_KEY, ""),
                                prefs.getString(LAST_NAME_KEY, ""),
                                prefs.getString(AGE_KEY, ""),
                                prefs.getString(LOCATION_KEY, ""),
                                prefs.getString(STREET_KEY, ""),
                                prefs.getString(POSTAL_CODE_KEY, ""),
                                prefs.getString(CITY_KEY, ""),
                                prefs.getString(PHONE_KEY, ""),
                                prefs.getString(EMAIL_KEY, ""),
                                prefs.getLong(DTMS_KEY, 0L),
                                prefs.getInt(METHOD_KEY, 0),
                                prefs.getInt(PAYMENT_KEY, 0));
    }

    /**
     * Every read and write in this class uses this one file name in private mode.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
    }

    /**
     * A mutable holder with public fields and no validation. age and postalCode are strings, so no
     * numeric format is enforced.
     */
    public static class OrderDetails
    {
        public String name;
        public String firstName;
        public String lastName;
        public String age;
        public String location;
        public String street;
        public String postalCode;
        public String city;
        public String phone;
        public String email;
        public long   dtms;
        public int    method;
        public int    payment;

        /**
         * The defaults are empty strings, age "0", dtms set to the current time in milliseconds,
         * and method and payment both 0.
         */
        public OrderDetails()
        {
            this.name = "";
            this.firstName = "";
            this.lastName = "";
            this.age = "0";
            this.location = "";
            this.street = "";
            this.postalCode = "";
            this.city = "";
            this.phone = "";
            this.email = "";
            this.dtms = Calendar.getInstance().getTimeInMillis();
            this.method = 0;
            this.payment = 0;
        }

        public OrderDetails(String name, String firstName, String lastName, String age, String location, String street,
                            String postalCode, String city, String phone, String email, long dtms, int method, int payment)
        {
            // this() runs the defaults first, but every field is then overwritten, so none of the
            // defaults survive. For example, a null age stays null rather than "0".
            this();

            this.name = name;
            this.firstName = firstName;
            this.lastName = lastName;
            this.age = age;
            this.location = location;
            this.street = street;
            this.postalCode = postalCode;
            this.city = city;
            this.phone = phone;
            this.email = email;
            this.dtms = dtms;
            this.method = method;
            this.payment = payment;
        }

        /**
         * Names the text fields that setDetailField can change; there are no constants for dtms,
         * method or payment.
         */
        public enum OrderDetailField
        {
            Name,
            FirstName,
            LastName,
            Age,
            Location,
            Street,
            PostalCode,
            City,
            Phone,
            Email
        }
    }
}
