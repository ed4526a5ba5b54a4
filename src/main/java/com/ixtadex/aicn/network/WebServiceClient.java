package com.ixtadex.aicn.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ixtadex.aicn.Classes.ComplaintForm;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.Reservation;
import com.ixtadex.aicn.ordering.OrderCart;
import com.ixtadex.aicn.ordering.OrderDetailStore;
import com.ixtadex.aicn.ordering.OrderItem;
import com.ixtadex.aicn.ordering.PortionChoice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's web service. Each request POSTs one JSON object to {base url}/api/{action}
 * on its own thread. The reply {"success":true,"result":{...}} goes to onResult,
 * {"success":false,"message":key} to onServerError with a translation key, and anything else (no
 * connection, another status, no JSON object) to onWebServiceError. Callbacks run on the main
 * thread, and one client may carry several requests in turn.
 */
public class WebServiceClient {
	private static final String TAG = "WebServiceClient";

	public static final String getAppContentsAction = "GetAppContents";
	public static final String getTranslationsAction = "GetTranslations";
	public static final String loginAction = "LicenseLogin";
	public static final String getShopContentsAction = "GetShopContents";
	public static final String getOrderTimesAction = "GetOrderTimes";
	public static final String checkAvailabilityAction = "CheckAvailability";
	public static final String checkSalesAction = "CheckSales";
	public static final String createOrderAction = "CreateOrder";
	public static final String createDiscountedOrderAction = "CreateDiscountedOrder";
	public static final String getAppEventsAction = "GetAppEvents";
	public static final String makeReservationAction = "MakeReservation";
	public static final String createComplaintAction = "CreateComplaint";
	public static final String registerDeviceAction = "RegisterDevice";
	public static final String pushOpenedAction = "PushOpened";

	/** -1 until a fixed id or a backoffice login sets it. */
	public static int appId = -1;
	public static String token = "";
	/** Gates logDebug and the chat service's debug output. */
	public static boolean testMode = false;
	public static double latitude = 0;
	public static double longitude = 0;
	/** HTTP Basic credentials; the header is sent only when both are non-empty. */
	public static String apiUser = "";
	public static String apiPassword = "";
	public static String mediaFolderName = "AICN";

	// GlobalPreferences.saveSettings keeps the social-media links of the app contents here:
	// the Facebook share link and picture, and the Facebook, Twitter and Instagram pages.
	public static String facebookUrl = "";
	public static String facebookImageUrl = "";
	public static String socialFacebookUrl = "";
	public static String socialTwitterUrl = "";
	public static String socialInstagramUrl = "";

	public interface WebServiceListener {
		void onResult(String action, JSONObject result);
		void onServerError(String action, String message);
		void onWebServiceError();
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile WebServiceListener listener;

	public WebServiceClient(Context context) {
		this.context = context;
	}

	/** Without a listener, results are dropped. */
	public void setListener(WebServiceListener listener) {
		this.listener = listener;
	}

	public static void logDebug(String message) {
		if (testMode) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	/**
	 * The service root without a trailing slash: the system property aicn.backend.url, or
	 * http://localhost:8080.
	 */
	public static String getBaseUrl() {
		String url = System.getProperty("aicn.backend.url", "http://localhost:8080");
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public static void addAuthHeader(HttpURLConnection connection) {
		if (apiUser.length() > 0 && apiPassword.length() > 0) {
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((apiUser + ":" + apiPassword).getBytes(), Base64.NO_WRAP));
		}
	}

	public void requestAppContents(int languageId) {
		send(getAppContentsAction, request("languageid", languageId));
	}

	public void requestTranslations(int languageId) {
		send(getTranslationsAction, request("languageid", languageId));
	}

	/** Sends the app id derived from the licence code, since appId is still -1 here. */
	public void loginUser(String licenseCode, int appId, String username) {
		send(loginAction, request("license", licenseCode, "appid", appId, "username", username));
	}

	public void requestShopContents(int shopId, int languageId) {
		send(getShopContentsAction, request("shopid", shopId, "languageid", languageId));
	}

	public void requestOrderTimes(long timeMillis, int shopId) {
		send(getOrderTimesAction, request("shopid", shopId, "time", timeMillis));
	}

	public void checkAvailability(int shopId, long timeMillis, int checkId) {
		send(checkAvailabilityAction, request("shopid", shopId, "time", timeMillis, "checkid", checkId));
	}

	/** Checks the prices of the cart of the current shop. */
	public void checkSalesOrder(long timeMillis) {
		send(checkSalesAction, request("shopid", GlobalPreferences.getCurrentShop(context), "time", timeMillis, "lines", cartLines()));
	}

	/**
	 * Sends the cart with the customer's details. The order is a discounted one when the cart
	 * subtracts the shop's discount, as the confirmation screen shows it.
	 */
	public void createOrder(int shopId, OrderDetailStore.OrderDetails details, int languageId) {
		OrderCart cart = OrderCart.getInstance();
		boolean discounted = cart.shopDiscountEnabled && cart.shopDiscountAmount > 0;
		double deliveryCosts = cart.deliveryCostsAdded ? cart.deliveryCosts : 0;
		double discount = discounted ? cart.shopDiscountAmount : 0;
		JSONObject customer = object(new JSONObject(), "name", details.name, "firstname", details.firstName, "lastname", details.lastName, "age", details.age,
				"location", details.location, "street", details.street, "postalcode", details.postalCode, "city", details.city,
				"phone", details.phone, "email", details.email);
		send(discounted ? createDiscountedOrderAction : createOrderAction, request("shopid", shopId, "languageid", languageId,
				"checkid", cart.checkId, "ordertime", details.dtms, "method", details.method, "payment", details.payment,
				"customer", customer, "lines", cartLines(), "deliverycosts", deliveryCosts, "discount", discount,
				"total", cart.total + deliveryCosts - discount));
	}

	public void requestEvents(int eventId, int offsetDays, int languageId, boolean dataView) {
		send(getAppEventsAction, request("eventid", eventId, "offset", offsetDays, "languageid", languageId, "dataview", dataView));
	}

	/**
	 * All reservations go in one request, which the server takes whole or refuses. On success the
	 * listener gets one onResult per reservation.
	 */
	public void createReservations(Reservation[] reservations, int languageId) {
		JSONArray list = new JSONArray();
		for (Reservation r : reservations) {
			list.put(object(new JSONObject(), "eventid", r.eventId, "ustart", r.uStart, "uend", r.uEnd, "firstname", r.firstName, "lastname", r.lastName,
					"location", r.location, "age", r.age, "address", r.address, "zipcode", r.zipCode, "city", r.city, "name", r.name,
					"remarks", r.remarks, "phone", r.phone, "email", r.email));
		}
		send(makeReservationAction, request("languageid", languageId, "reservations", list));
	}

	public void sendComplaint(ComplaintForm form) {
		send(createComplaintAction, request("appid", form.appId, "uuid", form.uuid, "firstname", form.firstName, "lastname", form.lastName,
				"name", form.name, "firstnamealt", form.firstNameAlt, "age", form.age, "email", form.email, "phone", form.phone, "street", form.street,
				"postalcode", form.postalCode, "city", form.city, "location", form.location, "comment", form.comment, "typeid", form.typeId));
	}

	/** Sends the GCM registration id with the last known location. */
	public void registerDevice(String registrationId) {
		send(registerDeviceAction, request("regid", registrationId, "latitude", latitude, "longitude", longitude));
	}

	/** Tells the server that this device opened a push message. */
	public void reportPushOpened() {
		send(pushOpenedAction, request());
	}

	/**
	 * The app id, the device's uuid and the token, then the given name/value pairs (which may
	 * override them).
	 */
	private JSONObject request(Object... pairs) {
		JSONObject body = new JSONObject();
		try {
			body.put("appid", appId).put("uuid", GlobalPreferences.getOrCreateUuid(context)).put("token", token);
		} catch (JSONException e) {
			logDebug(e.toString());
		}
		return object(body, pairs);
	}

	private static JSONObject object(JSONObject body, Object... pairs) {
		try {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				body.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			logDebug(e.toString());
		}
		return body;
	}

	/** A copy of the cart lines, taken on the calling thread since the screens change the cart. */
	private static JSONArray cartLines() {
		JSONArray lines = new JSONArray();
		try {
			for (OrderItem item : OrderCart.getInstance().orders) {
				JSONArray options = new JSONArray();
				if (item.options != null) {
					for (PortionChoice choice : item.options) {
						options.put(new JSONObject().put("optionid", choice.optionId).put("name", choice.name).put("price", choice.price).put("count", choice.count));
					}
				}
				lines.put(new JSONObject().put("articleid", item.articleId).put("parentarticleid", item.parentArticleId).put("portion", item.portion)
						.put("count", item.count).put("price", item.price).put("options", options));
			}
		} catch (JSONException e) {
			logDebug(e.toString());
		}
		return lines;
	}

	private void send(final String action, final JSONObject body) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject reply = post(action, body);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(action, reply);
					}
				});
			}
		}).start();
	}

	private void deliver(String action, JSONObject reply) {
		WebServiceListener target = listener;
		if (target == null) {
			return;
		}
		if (reply == null) {
			target.onWebServiceError();
		} else if (!reply.optBoolean("success", false)) {
			target.onServerError(action, reply.optString("message", "global_error"));
		} else {
			JSONObject result = reply.optJSONObject("result");
			if (result == null) {
				result = new JSONObject();
			}
			JSONArray each = makeReservationAction.equals(action) ? result.optJSONArray("reservations") : null;
			if (each == null) {
				target.onResult(action, result);
			} else {
				for (int i = 0; i < each.length(); i++) {
					target.onResult(action, each.optJSONObject(i));
				}
			}
		}
	}

	/** Returns the reply object, or null for any failure of the transport. */
	private static JSONObject post(String action, JSONObject body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getBaseUrl() + "/api/" + action).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			addAuthHeader(connection);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logDebug(action + ": HTTP " + connection.getResponseCode());
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(text.toString());
		} catch (Exception e) {
			logDebug(action + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
