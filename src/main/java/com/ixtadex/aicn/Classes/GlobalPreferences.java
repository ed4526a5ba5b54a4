/*
 * Persists app-wide display settings and identifiers in one private SharedPreferences file, with a
 * static getter and setter per key; the class holds only key names, so every getter reads the file
 * afresh. saveSettings fills most keys at once from a settings JSON object and also copies its
 * social links into static fields of WebServiceClient, which live in memory only. Every write
 * commits synchronously, each getter returns a fixed default while its key is unset, and the uuid
 * is generated once and then reused.
 */
package com.ixtadex.aicn.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtadex.aicn.network.WebServiceClient;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class GlobalPreferences {
	/**
	 * Key names within the preferences file; renaming one makes existing installs read its default
	 * instead of the stored value.
	 */
	private static String selectedLanguageIdKey = "global_selected_language_id";
	private static String lastUpdateKey = "global_last_update";
	private static String backgroundColorKey = "global_background_color";
	private static String backgroundColorHexKey = "global_background_color_hex";
	private static String textColorKey = "global_text_color";
	private static String textColorHexKey = "global_text_color_hex";
	private static String buttonBackgroundColorKey = "global_button_background_color";
	private static String buttonTextColorKey = "global_button_text_color";
	private static String startImageKey = "global_start_image";
	private static String headerImageKey = "global_header_image";
	private static String startBackgroundImageKey = "global_start_background_image";
	private static String startBackgroundColorKey = "global_start_background_color";
	private static String welcomeTextKey = "welcome_text";
	private static String currentShopKey = "current_shop";
	private static String uuidKey = "uuid";
	private static String appNameKey = "app_name";
	private static String enableBannersKey = "enable_banners";
	private static String facilitiesListTypeKey = "facilities_list_type";
	private static String activitiesListTypeKey = "activities_list_type";
	private static String welcomeBannerKey = "welcome_banner";
	private static String bannerSpeedKey = "banner_speed";
	private static String numberOfPlansKey = "number_of_plans";
	private static String lastTranslationUpdateKey = "last_translation_update";
	
	private static String backofficeAppIdKey = "Backoffice_App_ID";
	private static String isInrichtAppKey = "Is_Inricht_App";
	
	/**
	 * Written by saveSettings from "lastlanguageupdate"; 0 before that.
	 */
	public static int getLastTranslationUpdate(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(lastTranslationUpdateKey, 0);
	}

	public static void setBackofficeAppId(int backofficeAppId, Context context) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(backofficeAppIdKey, backofficeAppId);
		// commit writes synchronously before returning, unlike apply.
		editor.commit();
	}
	
	public static void setSelectedLanguageId(Context context, int selectedLanguageId) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(selectedLanguageIdKey, selectedLanguageId);
		editor.commit();
	}
	
	/**
	 * Stored as epoch milliseconds; a null date becomes -1.
	 */
	public static void setLastUpdate(Context context, Date lastUpdate) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		long lastUpdateTimestamp = lastUpdate == null ? -1L : lastUpdate.getTime();
		editor.putLong(lastUpdateKey, lastUpdateTimestamp);
		editor.commit();
	}
	
	/**
	 * Needs "settings", "startpage" and "welcome" objects and "social" inside settings:
	 * optJSONObject returns null for a missing one and its first use throws NullPointerException.
	 * Exceptions propagate to the caller, and nothing is written unless every step before the
	 * final commit succeeds.
	 */
	public static void saveSettings(Context context, JSONObject instellingen) {
		JSONObject settings = instellingen.optJSONObject("settings");
		JSONObject startpage = instellingen.optJSONObject("startpage");
		JSONObject welcome = instellingen.optJSONObject("welcome");
		JSONObject social = settings.optJSONObject("social");
		
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		// Colors arrive as hex without '#'. A missing key gives "" from optString, so
		// parseHexColor receives "#" and throws IllegalArgumentException. Background and text
		// colors are also kept as "#"-prefixed strings.
		editor.putInt(backgroundColorKey, AppUtils.parseHexColor(settings.optString("backgroundcolor")));
		editor.putString(backgroundColorHexKey, "#" + settings.optString("backgroundcolor"));
		editor.putInt(textColorKey, AppUtils.parseHexColor(settings.optString("textcolor")));
		editor.putString(textColorHexKey, "#" + settings.optString("textcolor"));
		editor.putInt(buttonBackgroundColorKey, AppUtils.parseHexColor(settings.optString("buttonbackgroundcolor")));
		editor.putInt(buttonTextColorKey, AppUtils.parseHexColor(settings.optString("buttontextcolor")));

		// An absent image object stores an empty URL, as does an object without "url".
		JSONObject image = startpage.optJSONObject("image");
		editor.putString(startImageKey, image == null ? "" : image.optString("url"));

		JSONObject headerImage = startpage.optJSONObject("headerimage");
		editor.putString(headerImageKey, headerImage == null ? "" : headerImage.optString("url"));

		JSONObject backgroundImage = startpage.optJSONObject("backgroundimage");
		editor.putString(startBackgroundImageKey, backgroundImage == null ? "" : backgroundImage.optString("url"));

		// Kept as the raw string from the JSON, without the '#' added to the colors above.
		editor.putString(startBackgroundColorKey, startpage.optString("backgroundcolor"));
		editor.putString(welcomeTextKey, welcome.optString("welcometext"));

		// Absent numbers and booleans are stored as 0 or false, overriding the getters' own
		// defaults such as 1 for list types and banner speed and 42 for the number of plans.
		editor.putBoolean(enableBannersKey, settings.optBoolean("enablebanners"));
		editor.putInt(lastTranslationUpdateKey, settings.optInt("lastlanguageupdate"));
		editor.putInt(facilitiesListTypeKey, settings.optInt("facilitieslisttype"));
		editor.putInt(activitiesListTypeKey, settings.optInt("activitieslisttype"));
		editor.putString(welcomeBannerKey, welcome.optString("welcomebanner"));
		editor.putInt(bannerSpeedKey, settings.optInt("bannerspeed"));
		editor.putInt(numberOfPlansKey, settings.optInt("numberofplans"));

		// Set before the commit and held in memory only, so they are lost with the process until
		// saveSettings runs again.
		WebServiceClient.facebookUrl = social.optString("facebookurl");
		WebServiceClient.facebookImageUrl = social.optString("facebookimageurl");
		WebServiceClient.socialFacebookUrl = social.optString("socialfacebookurl");
		WebServiceClient.socialTwitterUrl = social.optString("socialtwitterurl");
		WebServiceClient.socialInstagramUrl = social.optString("socialinstagramurl");
		
		editor.commit();
	}
	
	/**
	 * Read back by isInrichtApp, which gives false while unset.
	 */
	public static void setInrichtApp(boolean isInrichtApp, Context context) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(isInrichtAppKey , isInrichtApp);
		editor.commit();
	}
	
	public static int getSelectedLanguageId(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(selectedLanguageIdKey, 0);
	}

	public static void setCurrentShop(Context context, int currentShop) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(currentShopKey, currentShop);
		editor.commit();
	}

	/**
	 * Only positive timestamps become a Date, so the unset 0 and the -1 stored for null both
	 * return null.
	 */
	public static Date getLastUpdate(Context context) {
		SharedPreferences preferences = getPreferences(context);
		long lastUpdateTimestamp = preferences.getLong(lastUpdateKey, 0);
		Date date = null;
		if (lastUpdateTimestamp > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastUpdateTimestamp);
			date = cal.getTime();
		}
		return date;
	}

	/**
	 * The int colors default to 0, fully transparent black, until saveSettings stores a value.
	 */
	public static int getBackgroundColor(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(backgroundColorKey, 0);
	}

	public static int getTextColor(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(textColorKey, 0);
	}
	
	/**
	 * Unlike getTextColor, defaults to opaque black while unset.
	 */
	public static String getTextColorHex(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(textColorHexKey, "#000000");
	}

	public static int getButtonBackgroundColor(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(buttonBackgroundColorKey, 0);
	}

	public static int getButtonTextColor(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(buttonTextColorKey, 0);
	}

	public static String getStartImage(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(startImageKey, "");
	}

	public static String getHeaderImage(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(headerImageKey, "");
	}

	public static String getStartBackgroundImage(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(startBackgroundImageKey, "");
	}

	public static String getWelcomeText(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(welcomeTextKey, "");
	}

	public static int getCurrentShop(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(currentShopKey, 0);
	}

	/**
	 * Generates a random UUID on the first call and persists it, so later calls return the same
	 * value while the stored data lasts. A stored empty string counts as absent and is replaced.
	 * Synchronized, since the first calls can come from the GCM registration's thread and the main
	 * thread at once.
	 */
	public static synchronized String getOrCreateUuid(Context context) {
		SharedPreferences preferences = getPreferences(context);
		String uuid = preferences.getString(uuidKey, "");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(uuidKey, uuid);
			editor.commit();
		}
		return uuid;
	}

	/**
	 * False until saveSettings stores "enablebanners".
	 */
	public static boolean isBannersEnabled(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getBoolean(enableBannersKey, false);
	}

	/**
	 * 1 while unset; after saveSettings, the JSON value or 0 when it is absent.
	 */
	public static int getFacilitiesListType(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(facilitiesListTypeKey, 1);
	}

	public static int getActivitiesListType(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(activitiesListTypeKey, 1);
	}

	public static String getWelcomeBanner(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(welcomeBannerKey, "");
	}

	public static String getStartBackgroundColor(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(startBackgroundColorKey, "");
	}

	public static int getBannerSpeed(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(bannerSpeedKey, 1);
	}

	public static int getNumberOfPlans(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(numberOfPlansKey, 42);
	}	
	
	/**
	 * -1 until setBackofficeAppId has been called.
	 */
	public static int getBackofficeAppId(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(backofficeAppIdKey, -1);
	}	
	
	public static boolean isInrichtApp(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getBoolean(isInrichtAppKey, false);
	}
	
	/**
	 * Every accessor opens this same file; changing its name leaves existing values behind in the
	 * old file.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("aicn_gastgemakapp_layout_2_global", Context.MODE_PRIVATE);
	}
}
