/*
 * Holds the state of one chat service request: the context, the Activity when the context is one,
 * JSON params and a URL built from static configuration. setConfig must run first, because
 * buildUrl throws while baseUrl is empty. The base URL and auth header it sets apply to every
 * later request. The static readers accept a null object and return the fallback.
 */
package com.ixtadex.aicn.chatservice;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public abstract class ApiRequest {

	protected Context context;
	protected Activity activity;
	protected JSONObject params;
	protected String url;
	protected static String baseUrl = "";
	protected static String authHeader = "";
	protected static String username = "";
	protected static String password = "";

	ApiRequest (Context ctx, String operation, Map<String, String> query, JSONObject params) throws Exception {
		this.context = ctx;
		if (context instanceof Activity) {
			this.activity = (Activity)context;
		}
		this.params = params;
		this.url = buildUrl(operation, query);
	}

	/**
	 * operation is appended with no separator, so baseUrl must end where the operation name
	 * starts. Each non-null query value is added URL-encoded as &key=value.
	 */
	protected static String buildUrl(String operation, Map<String, String> query) throws Exception {
		if (baseUrl.length() == 0) {
			throw new Exception("setParameters not called");
		}
		String url = (operation == null) ? baseUrl : baseUrl + operation;
		if (query != null) {
			for (String key : query.keySet()) {
				String value = query.get(key);
				if (value != null) {
					try {
						url += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return url;
	}

	public static void setConfig(String serviceUrl, String authUser, String authPwd) {
		baseUrl = serviceUrl;
		// Cleared first, so a call with an empty user or password drops authentication, while
		// username and password keep their earlier values.
		authHeader = "";
		if ((authUser.length() > 0) && (authPwd.length() > 0)) {
			authHeader = "Basic " + Base64.encodeToString(String.format("%s:%s", authUser, authPwd).getBytes(), Base64.NO_WRAP);
			username = authUser;
			password = authPwd;
		}
	}

	/**
	 * Replies carry their payload under "d"; returns null when it is missing or not an object.
	 */
	protected static JSONObject getData(JSONObject result) {
		if (result == null) {
			return null;
		}
		return result.optJSONObject("d");
	}

	public static boolean getBoolean(JSONObject values, String key, boolean fallbackValue) {
		if (values == null) {
			return fallbackValue;
		}
		return values.optBoolean(key, fallbackValue);
	}
	
	public static int getInt(JSONObject values, String key, int fallbackValue) {
		if (values == null) {
			return fallbackValue;
		}
		return values.optInt(key, fallbackValue);
	}
	
	public abstract void onError(ResultStatus status);
	public abstract void onSuccess(JSONObject result);

	public enum ResultStatus
	{
		NO, YES, UNSURE
	}

	public static class ApiResult {
		public JSONObject json;
		ResultStatus status;

		ApiResult (JSONObject json, ResultStatus status) {
			this.json = json;
			this.status = status;
		}
	}
}
