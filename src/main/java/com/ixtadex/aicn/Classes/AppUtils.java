/*
 * Stateless static helpers for the UI and data code: color and bitmap processing, time and locale
 * conversion, network and text checks, and parsing of image URLs into a record id and a type name.
 * roundedScaledBitmap uses dpToPx for its side margin, and GlobalPreferences stores colors parsed
 * by parseHexColor.
 */
package com.ixtadex.aicn.Classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AppUtils {
	/**
	 * Scales alpha from 0..1 to 0..255 with truncation, so 0.5 gives 127, and replaces the base
	 * color's own alpha.
	 */
	public static int colorWithAlpha(float alpha, int baseColor) {
		int alphaInt = (int) (alpha * 255.0);
		int red = Color.red(baseColor);
		int green = Color.green(baseColor);
		int blue = Color.blue(baseColor);
		return Color.argb(alphaInt, red, green, blue);  
	}

	/**
	 * Scales the bitmap to the screen width minus 40 dp, keeping its aspect ratio, then masks it
	 * so only the corners whose flag is true are rounded. At density 3 on a 1080 px screen the
	 * width is 1080 - 120 = 960 px, and a 480x320 source becomes 960x640. If any step throws, the
	 * scaled bitmap is returned unmasked, or the original if scaling itself failed.
	 */
	@SuppressLint("NewApi") 
	public static Bitmap roundedScaledBitmap (
			Context context, Bitmap originalBitmap, int cornerRadius,
			boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom) {

		Bitmap output = originalBitmap;
		Bitmap bitmapResized = originalBitmap;

		try {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? new Point() {{ display.getSize(this); }}.x : display.getWidth();
			width = width - dpToPx(context, 40);
			int height = (int) ((float) width / originalBitmap.getWidth() * originalBitmap.getHeight());
			bitmapResized = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
			output = Bitmap.createBitmap(bitmapResized.getWidth(), bitmapResized.getHeight(), Bitmap.Config.ARGB_8888);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			final Rect rect = new Rect(0, 0, bitmapResized.getWidth(), bitmapResized.getHeight());
			final RectF rectF = new RectF(rect);

			final Canvas canvas = new Canvas(output);
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
			
			// A false flag paints that quarter of the mask solid, squaring off the rounded edge in
			// that corner.
			if (!leftTop) {
				canvas.drawRect(new Rect(0, 0, width / 2, height / 2), paint);
			}

			if (!rightTop) {
				canvas.drawRect(new Rect(width / 2, 0, width, height / 2), paint);
			}
			
			if (!rightBottom) {
				canvas.drawRect(new Rect(width / 2, height / 2, width, height), paint);
			}
			
			if (!leftBottom) {
				canvas.drawRect(new Rect(0, height / 2, width / 2, height), paint);
			}
			
			// SRC_IN keeps the bitmap only where the mask is painted, leaving the cut-away corners
			// transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmapResized, rect, rect, paint);
		} catch (Exception e) {
			output = bitmapResized;
			e.printStackTrace();
		}
		
		return output;
	}

	/**
	 * Reads an int as a 24-hour time, hour then minute: it is zero-padded and cut to its last four
	 * digits, so 930 gives "0930" and 12345 gives "2345". The date fields come from the parse, not
	 * from today. Returns null if parsing fails.
	 */
	public static Calendar timeToCalendar(int time) {
		Calendar output = null;
		try {
			final Calendar c = Calendar.getInstance(); 
			SimpleDateFormat sdf = new SimpleDateFormat("kkmm");
			String timeStripped = "000" + String.valueOf(time);
			timeStripped = timeStripped.substring(timeStripped.length() - 4);  // Only the last four characters, padded with 0's.
			c.setTime(sdf.parse(timeStripped));
			output = c;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Ids 2, 3 and 4 select English, German and French; every other id, including the unset
	 * default 0 from GlobalPreferences.getSelectedLanguageId, falls back to "nl". The locale is
	 * written into the context's Resources configuration for later resource lookups.
	 */
	public static void applyLanguage(Context context, int selectedLanguageId) {
		Locale locale = new Locale("nl");
		switch (selectedLanguageId) {
		case 2:
			locale = Locale.ENGLISH;
			break;
		case 3:
			locale = Locale.GERMAN;
			break;
		case 4:
			locale = Locale.FRENCH;
			break;
		}
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		conf.locale = locale;
		resources.updateConfiguration(conf, dm);  
	}

	/**
	 * Below Honeycomb, where View.setAlpha does not exist, the call does nothing.
	 */
	public static void setViewAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setAlpha(alpha);
		}
	}

	/**
	 * Both a missing active network and one that exists but is not connected give false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The final trim check alone decides the result: true only if some character above a space
	 * remains, so a tab alone gives false too. A null text throws NullPointerException.
	 */
	public static boolean isNotBlank(String text) {
		return text.isEmpty() == false && text.equals("") == false && text.equals(" ") == false
				&& text.equals("   ") == false && text.equals("    ") == false && text.trim().isEmpty() == false;
	}

	/**
	 * Stops at the first match; an empty array gives false.
	 */
	public static boolean arrayContains(int[] list, int value) {
		boolean result = false;
		for (int i = 0; i < list.length; i++) {
			if (list[i] == value) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The result is truncated, so 1 dp at density 1.5 gives 1 px.
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Passes any text containing both '@' and '.', in any order.
	 */
	public static boolean isValidEmail(String email) {
		return email.contains("@") && email.contains(".");
	}

	// Cloud images contain an id to identify the source record.
	public static int parseIdFromUrl(String absoluteUrl) {
		// Returns -1 unless an id is found. The prefix picks the rule: "icon.png?" reads the whole
		// query as one key=value, so "icon.png?id=12" gives 12; "plan.jpg?" takes the first
		// &-parameter keyed "app", so "plan.jpg?app=7&x=2" gives 7; "pframe.png?" uses key "w";
		// anything else uses "id". Keys match case-insensitively after trimming; a missing or
		// non-numeric value is caught and leaves -1.
		int parsedValue = -1;
		if (absoluteUrl.startsWith("icon.png?")) {
			String[] parts = absoluteUrl.split("\\?");
			if (parts.length >= 2) {
				String[] keyValue = parts[1].split("=");
				if (keyValue.length >= 1) {
					try {
						if (keyValue[0].trim().equalsIgnoreCase("id")) {
							parsedValue = Integer.parseInt(keyValue[1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (absoluteUrl.startsWith("plan.jpg?")) {
			String[] parts = absoluteUrl.split("\\?");
			if (parts.length >= 2) {
				String[] params = parts[1].split("&");
				if (params.length >= 1) {
					String[] keyValue = params[0].split("=");
					if (keyValue.length >= 1) {
						try {
							if (keyValue[0].trim().equalsIgnoreCase("app")) {
								parsedValue = Integer.parseInt(keyValue[1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if (absoluteUrl.startsWith("pframe.png?")) {
			String[] parts = absoluteUrl.split("\\?");
			if (parts.length >= 2) {
				String[] params = parts[1].split("&");
				if (params.length >= 1) {
					String[] keyValue = params[0].split("=");
					if (keyValue.length >= 1) {
						try {
							if (keyValue[0].trim().equalsIgnoreCase("w")) {
								parsedValue = Integer.parseInt(keyValue[1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			String[] parts = absoluteUrl.split("\\?");
			if (parts.length >= 2) {
				String[] params = parts[1].split("&");
				if (params.length >= 1) {
					String[] keyValue = params[0].split("=");
					if (keyValue.length >= 1) {
						try {
							if (keyValue[0].trim().equalsIgnoreCase("id")) {
								parsedValue = Integer.parseInt(keyValue[1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return parsedValue;
	}

	/**
	 * The first matching prefix wins, so any text starting with "icon" is a FacilityIcon; no match
	 * gives the empty string.
	 */
	public static String getImageTypeName(String absoluteUrl) {
		String imageType = "";
		if (absoluteUrl.startsWith("img")) {
			imageType = "AppImage";
		} else if (absoluteUrl.startsWith("simg")) {
			imageType = "SlideShowImage";
		} else if (absoluteUrl.startsWith("aicon")) {
			imageType = "ArticleIcon";
		} else if (absoluteUrl.startsWith("aimage")) {
			imageType = "ArticleImage";
		} else if (absoluteUrl.startsWith("plan")) {
			imageType = "PlanImage";
		} else if (absoluteUrl.startsWith("icon")) {
			imageType = "FacilityIcon";
		} else if (absoluteUrl.startsWith("siimage")) {
			imageType = "ArticleImages";
		} else if (absoluteUrl.startsWith("siicon")) {
			imageType = "ArticeIcons";
		} else if (absoluteUrl.startsWith("ssimage")) {
			imageType = "ShopStartImage";
		} else if (absoluteUrl.startsWith("pframe")) {
			imageType = "PhotoFrame";
		}
		return imageType;
	}

	/**
	 * Prepends '#', so "FF0000" gives opaque red; text that Color.parseColor cannot read throws
	 * IllegalArgumentException.
	 */
	public static int parseHexColor(String hexString) {
		return Color.parseColor("#" + hexString);
	}
}
