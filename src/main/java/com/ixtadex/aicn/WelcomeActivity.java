/*
 * Runs the start-up screen: it spins a loading image, registers with Play Services, and then
 * either opens the main screen or fetches fresh data. Offline, it opens the main screen only if an
 * earlier update is recorded. Online, translations are synced first when the stored sync numbers
 * disagree. The app id is then taken from the static client field, from preferences, or from a
 * login dialog before app contents are requested. The shared webService listener routes each
 * response by action. A chain of background tasks then imports the data, caches images and finally
 * opens MainActivity.
 */
package com.ixtadex.aicn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.ErrorAlert;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ImageCache;
import com.ixtadex.aicn.GCM.GcmRegistrar;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.GlobalSettings;
import com.ixtadex.aicn.network.WebServiceClient;

import java.util.Calendar;
import java.util.Date;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	/**
	 * Shared client whose listener, set in onCreate, handles both the translation and the
	 * app-contents responses. It is set to null after an error or once the contents arrive.
	 */
	private WebServiceClient webService;
	/**
	 * Language sent with each request. It is read from preferences at start, replaced by the
	 * languageid in the app-contents response, and saved again in openMainScreen.
	 */
	private int languageId;

	/**
	 * Fetches the text for a translation key through ShopDatabase; every user-facing string in the
	 * login dialog comes from here.
	 */
	private String localize(String key) {
		return ShopDatabase.getTranslation(this, key);
	}

	/**
	 * Builds a dialog asking for a 14-character license code and a username. On valid input it
	 * logs in with an app id derived from the code.
	 */
	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Login");
		builder.setMessage(localize("login_alert_body"));
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText licenseField = new EditText(this);
		final EditText usernameField = new EditText(this);
		// Limits the code to 14 characters and upper-cases it while typing; shorter codes are
		// still rejected by the length check below.
		licenseField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14), new InputFilter.AllCaps() });

		licenseField.setHint(localize("login_label_licensecode"));
		usernameField.setHint(localize("login_label_username"));
		linearLayout.addView(licenseField);
		linearLayout.addView(usernameField);
		builder.setView(linearLayout);
		// A no-op listener is still passed so the dialog creates the positive button; the real
		// handler is attached after show().
		builder.setPositiveButton(localize("global_button_next"), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();

		// getButton returns the button only once the dialog is shown. Replacing the button's View
		// listener stops the automatic dismiss, so the dialog stays open until a login succeeds.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View onClick) {
				String licenseCode = licenseField.getText().toString();
				String username = usernameField.getText().toString();

				// Each failed check clears both fields and shows a translated toast, leaving the
				// dialog open for another try.
				if (licenseCode.isEmpty() || username.isEmpty()) 
				{
					licenseField.setText("");
					usernameField.setText("");

					Toast.makeText(WelcomeActivity.this, localize("login_alert_body"), Toast.LENGTH_SHORT).show();
				}
				else if (licenseCode.length() != 14) {
					licenseField.setText("");
					usernameField.setText("");

					Toast.makeText(WelcomeActivity.this, localize("login_alert_license"), Toast.LENGTH_SHORT).show();
				}
				else
				{
					final int appId;
					try {
						// Characters 5 to 8 are read as a hex number, halved with integer
						// division, and reduced by 42. For example, "01F4" is 500, halved to 250,
						// giving app id 208. The length check above guarantees the substring
						// exists.
						appId = (Integer.parseInt(licenseCode.substring(5,9), 16) / 2) - 42;
					} catch (NumberFormatException e) {
						// The app id part of the license code is not hexadecimal
						licenseField.setText("");
						usernameField.setText("");

						Toast.makeText(WelcomeActivity.this, localize("login_alert_license"), Toast.LENGTH_SHORT).show();
						return;
					}

					// A separate client handles the login so its listener only sees the login
					// call; the later contents request goes through the shared webService.
					WebServiceClient client = new WebServiceClient(WelcomeActivity.this);
					client.setListener(new WebServiceClient.WebServiceListener() {
						@Override
						public void onWebServiceError() {
							ErrorAlert.show(WelcomeActivity.this, localize("global_error"), "Webservice error");
							// On a transport error, the stored backoffice app id is reset to -1
							// and the inricht flag is cleared, so no half-finished login stays in
							// preferences.
							GlobalPreferences.setBackofficeAppId(-1, WelcomeActivity.this);
							GlobalPreferences.setInrichtApp(false, WelcomeActivity.this);
						}

						@Override
						public void onServerError(String action, String errorMessage) {
							// Only login errors are handled here, and the server's message is used
							// as the translation key for the toast.
							if (action.equalsIgnoreCase(WebServiceClient.loginAction)) {
								licenseField.setText("");
								usernameField.setText("");

								Toast.makeText(WelcomeActivity.this, localize(errorMessage), Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onResult(String action, JSONObject result) {
							if (action.equalsIgnoreCase(WebServiceClient.loginAction)) {
								dialog.dismiss();
								// The derived id goes into the static client field and
								// preferences. The contents are then requested through the shared
								// client, so its listener saves and imports them.
								WebServiceClient.appId = appId;

								// Save login details to prefs
								GlobalPreferences.setBackofficeAppId(appId, WelcomeActivity.this);
								GlobalPreferences.setInrichtApp(true, WelcomeActivity.this);

								webService.requestAppContents(languageId);
							}
						}
					});
					client.loginUser(licenseCode, appId, username);
				}
			}
		}); 
	}

	/**
	 * Stores and applies the chosen language, then replaces this screen with MainActivity, passing
	 * the launching intent's action in upper case.
	 */
	private void openMainScreen() {
		GlobalPreferences.setSelectedLanguageId(this, languageId);
		AppUtils.applyLanguage(this, languageId);

		Intent intentAction = getIntent();
		if(intentAction != null)
		{
			WebServiceClient.logDebug("WelcomeActivity Action: " + intentAction.getAction());
		}
		else
		{
			WebServiceClient.logDebug("WelcomeActivity Intent is null");
		}
		
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(getIntent().getAction() == null ? null : getIntent().getAction().toUpperCase());
		startActivity(intent);

		finish();
		// The fade must be set right after startActivity and finish to replace the default
		// transition.
		overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Network state and last update time are read once here and decide the branch taken at the
		// end of onCreate.
		boolean online = AppUtils.isNetworkAvailable(this);
		Date lastUpdate = GlobalPreferences.getLastUpdate(this);

		languageId = GlobalPreferences.getSelectedLanguageId(this);

		// Set custom view
		setContentView(R.layout.activity_welcome);

		// Set loading view image animation
		Animation rotateAnimation = new RotateAnimation(0f, 350f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(1500);

		final ImageView loadingImage = (ImageView)findViewById(R.id.welcome_loading_image);
		if(loadingImage != null) 
			loadingImage.startAnimation(rotateAnimation);

		// Registration runs on every start, whichever branch follows.
		GcmRegistrar.registerWithPlayServices(getApplicationContext(), this);
		webService = new WebServiceClient(this);

		// Results are routed by action: app contents are saved and then imported by SaveDataTask,
		// and translations are imported by SyncTask. Either error callback drops the client and
		// shows an alert.
		webService.setListener(new WebServiceClient.WebServiceListener() {
			@Override
			public void onWebServiceError() 
			{
				webService = null;

				ErrorAlert.show(WelcomeActivity.this, 
						getResources().getString(R.string.alert_error_general_title), 
						"Webservice error");
			}

			@Override
			public void onServerError(String action, String errorMessage) 
			{
				webService = null;

				ErrorAlert.show(WelcomeActivity.this, 
						getResources().getString(R.string.alert_error_general_title), 
						errorMessage);
			}

			@Override
			public void onResult(String action, JSONObject result)
			{
				try
				{
					if (action.equalsIgnoreCase(WebServiceClient.getAppContentsAction))
					{
						// A missing languageid falls back to 0; the value is persisted later by
						// openMainScreen.
						languageId = result.optInt("languageid", 0);

						// Save the received settings
						GlobalPreferences.saveSettings(WelcomeActivity.this, result);

						// Save last update datetime
						Calendar now = Calendar.getInstance();
						// Recording the update time lets a later offline start open the main
						// screen instead of failing.
						GlobalPreferences.setLastUpdate(WelcomeActivity.this, now.getTime());
						
						webService = null;

						// SaveDataTask imports everything off the UI thread and leads through
						// PreloadTask to openMainScreen.
						new SaveDataTask().execute(result);

						// Load the settings into the shared instance
						GlobalSettings settings = GlobalSettings.getInstance();
						// Modules are loaded only when the response carries a settings object.
						JSONObject dbSettings = result.optJSONObject("settings");
						if (dbSettings != null)
						{
							settings.loadModules(WelcomeActivity.this, dbSettings);
						}						
					}
					else if (action.equalsIgnoreCase(WebServiceClient.getTranslationsAction))
					{
						// Sync translations in background thread
						new SyncTask().execute(result);
					}
				}
				catch (Exception ex) 
				{
					// Any exception while handling a response is only printed; no alert is shown.
					ex.printStackTrace();
				}
			}
		});

		if (!online) 
		{
			// No network, if we already had previous contents, use it. If not, show alert
			if(lastUpdate == null)
			{
				ErrorAlert.show(WelcomeActivity.this, 
						getResources().getString(R.string.alert_error_general_title), 
						"No network, no contents");

				finish();
			}
			else
			{
				openMainScreen();
			}
		}
		else
		{
			// Check if our translation sync numbers are the same
			int dbSync = ShopDatabase.getLastTranslationUpdate(this);
			int prefSync = GlobalPreferences.getLastTranslationUpdate(this);

			// Translations are resynced when either number is zero or negative or the two differ.
			// For example, 12 and 12 skip the sync, while 0 and 12 or 11 and 12 trigger it.
			if (dbSync <=0 || prefSync <=0 || dbSync != prefSync)
			{
				// Something wrong with the translations, run sync
				webService.requestTranslations(languageId);
			}
			else
			{
				// Same app id choice as SyncTask.onPostExecute. With the static id at -1, a stored
				// positive id is reused, or the login dialog is shown. Otherwise, the stored
				// backoffice id and inricht flag are cleared before the contents request.
				if(WebServiceClient.appId == -1)	
				{
					int prefAppId = GlobalPreferences.getBackofficeAppId(this);

					if (prefAppId <= 0)
					{
						// Check login to backoffice
						showLoginDialog();
					}
					else
					{
						WebServiceClient.appId = prefAppId;
						webService.requestAppContents(languageId);
					}
				}
				else
				{
					GlobalPreferences.setBackofficeAppId(-1, this);
					GlobalPreferences.setInrichtApp(false, this);

					webService.requestAppContents(languageId);
				}
			}
		}
	}

	/**
	 * Imports the whole app-contents response into ShopDatabase on a background thread. It then
	 * starts preloading on the UI thread, so the data is stored before the main screen opens.
	 */
	private class SaveDataTask extends AsyncTask<JSONObject, String, Void> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(JSONObject... result) {
			ShopDatabase.importAll(WelcomeActivity.this, result[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Preload images
			new PreloadTask().execute();
		}
	}

	/**
	 * Caches the start, header and start-background images named in the saved settings, then opens
	 * the main screen once all are done.
	 */
	private class PreloadTask extends AsyncTask<Void, String, Void> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... voids) {
			// Preload app background images
			String[] urls = new String[] { GlobalPreferences.getStartImage(WelcomeActivity.this), GlobalPreferences.getHeaderImage(WelcomeActivity.this), GlobalPreferences.getStartBackgroundImage(WelcomeActivity.this) };
			for (int i = 0; i < urls.length; i++)
				if(!urls[i].isEmpty())
					ImageCache.ensureCached(WelcomeActivity.this, urls[i]);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			openMainScreen();
		}
	}

	/**
	 * Imports the translations response off the UI thread. It then chooses the app id exactly as
	 * onCreate does, and either requests the app contents or shows the login dialog.
	 */
	private class SyncTask extends AsyncTask<JSONObject, String, Void> {
		@Override
		protected void onPreExecute() {
			WebServiceClient.logDebug("Starting to go backgrounding...");
		}

		@Override
		protected Void doInBackground(JSONObject... result) {
			WebServiceClient.logDebug("Backgrounding...");
			ShopDatabase.importTranslations(WelcomeActivity.this, result[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			WebServiceClient.logDebug("Done backgrounding...");

			if(WebServiceClient.appId == -1)
			{
				int prefAppId = GlobalPreferences.getBackofficeAppId(WelcomeActivity.this);

				if (prefAppId <= 0)
				{
					// Check login to backoffice
					showLoginDialog();
				}
				else
				{
					// Set AppId
					WebServiceClient.appId = prefAppId;
					webService.requestAppContents(languageId);
				}
			}
			else
			{
				GlobalPreferences.setBackofficeAppId(-1, WelcomeActivity.this);
				GlobalPreferences.setInrichtApp(false, WelcomeActivity.this);

				webService.requestAppContents(languageId);
			}
		}
	}
}
