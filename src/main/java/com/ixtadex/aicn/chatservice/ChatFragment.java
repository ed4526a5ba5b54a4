/*
 * Chooses between two screens from the stored chat login: with an email and password saved under
 * "aicn_global" and no pending just-registered flag, it shows the subject list returned by the
 * GetSubjects call; otherwise it shows a login form that can switch in place to account creation.
 * Login and registration both fill the static savedEmail and savedPassword fields, and
 * buildCredentials turns these into the JSON body of each ApiCallTask. Successful calls store the
 * credentials and then let reloadChat swap in a fresh ChatFragment, so onCreateView chooses the
 * screen again; signOut clears the credentials and reloads the same way.
 */
package com.ixtadex.aicn.chatservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.network.WebServiceClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and subject select screen fragment for Chat Service app
 *
 */
public class ChatFragment extends AnimatedFragment {

	/**
	 * Activity captured in onCreateView; the click listeners and API callbacks use it for dialogs,
	 * toasts, fragment transactions and the keyboard.
	 */
	private FragmentActivity hostActivity;
	private RelativeLayout chatRoot;
	private LinearLayout headerLayout;
	/**
	 * Static, so the static buildCredentials can read the current login without an instance; each
	 * onCreateView reloads it from preferences, and the login and registration handlers overwrite
	 * it from the form before calling the service.
	 */
	private static String savedEmail;
	/**
	 * Holds the password Base64-encoded with NO_WRAP, the same form that is stored in preferences
	 * and sent as "pwd"; for example "abc" becomes "YWJj".
	 */
	private static String savedPassword;

	/**
	 * Configures ApiRequest before any ApiCallTask is created, then inflates one of two layouts
	 * depending on the stored credentials; both branches end by applying the shared header image
	 * and background.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Initialize API
		ApiRequest.setConfig(WebServiceClient.getBaseUrl() + "/ChatSvc.asmx/", WebServiceClient.apiUser, WebServiceClient.apiPassword);

		hostActivity = getActivity();

		MainActivity.setDrawerSelection(hostActivity, getString(R.string.start_button_chat));

		// Get header colors from shared preferences
		int headerColor = GlobalPreferences.getBackgroundColor(hostActivity);
		int textColor = GlobalPreferences.getTextColor(hostActivity);
		int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(hostActivity);
		int buttonTextColor = GlobalPreferences.getButtonTextColor(hostActivity);

		// Read shared preferences
		final SharedPreferences prefs = hostActivity.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
		// A null from either key means no login is stored, which sends control to the login form.
		savedEmail = prefs.getString("ChatEmail", null);
		savedPassword = prefs.getString("ChatPassword", null);
		// Set only after a successful CreateAccount; while it is true the login form is shown even
		// though credentials exist, it is prefilled from them, and the flag is removed there.
		boolean justRegistered = prefs.getBoolean("ChatJustRegistered", false);

		// Check if we have a valid login
		if ((savedEmail != null) && (savedPassword != null) && !justRegistered) {

			// Inflate fragment layout
			chatRoot = (RelativeLayout) inflater.inflate(R.layout.fragment_chat_subjects, container, false);

			// Sign out button
			final ListView lvChatSubjects = (ListView) chatRoot.findViewById(R.id.lv_chat_subjects);
			ImageButton ibSignOut = (ImageButton) chatRoot.findViewById(R.id.ib_chat_subjects_signout);
			ibSignOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Confirm sign out
					new AlertDialog.Builder(hostActivity)
							.setTitle(R.string.chat_dialog_logout_title)
							.setMessage(R.string.chat_dialog_logout_text)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									// Runs only after the user confirms; the negative button has
									// no listener, so choosing no just dismisses the dialog.
									signOut(prefs);
								}

							}).setNegativeButton(android.R.string.no, null).show();

				}
			});

			// Read list of subjects from web service
			try {
				// Sends the appid, email and encoded password from buildCredentials as the
				// GetSubjects body; buildCredentials can throw JSONException, which the catch
				// below reports as an unexpected error.
				new ApiCallTask(hostActivity, "GetSubjects", buildCredentials()) {
					@Override
					public void onSuccess(JSONObject resultMessage) {
						// A missing or false "success" counts as failure (the default is false)
						// and forces sign-out in the else branch.
						if (ApiRequest.getBoolean(resultMessage, "success", false)) {

							// Parse JSON reply
							final List<ChatSubject> subjects = new ArrayList<>();
							JSONArray subjectsArray = resultMessage.optJSONArray("subjects");
							// An app without subjects may get no array.
							int n = subjectsArray == null ? 0 : subjectsArray.length();
							for (int i = 0; i < n; i++) {
								ChatSubject subject = new ChatSubject(subjectsArray.optJSONObject(i));
								subjects.add(subject);
							}

							// On click listener for the list
							lvChatSubjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

									// Get the subject
									ChatSubject subject = subjects.get(position);

									// Change fragment
									FragmentTransaction fragmentTransaction = hostActivity.getSupportFragmentManager().beginTransaction();
									fragmentTransaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
									// Replaces this fragment with the message view for the tapped
									// subject, passing its id and title, under the tag
									// MainActivity.chatMessageFragmentTag.
									fragmentTransaction.replace(R.id.activity_main_content_frame, new ChatMessagesFragment(subject.subjectId, subject.title), MainActivity.chatMessageFragmentTag).commit();
								}
							});

							// Create the list view adapter
							lvChatSubjects.setAdapter(new LayoutAdapter<ChatSubject>(hostActivity, R.layout.row_chatsubject, subjects) {
								// Called for each row with the subject at pos; sets the title in
								// the header text color and builds the row's pressable background.
								@Override
								public void bindView(Context context, View row, final ChatSubject subject, int pos) {

									TextView tvTitle = (TextView) row.findViewById(R.id.tv_title);
									tvTitle.setText(subject.title);
									tvTitle.setTextColor(textColor);

									StateListDrawable stateListDrawable = new StateListDrawable();
									// The pressed state is added before the empty state set
									// because a StateListDrawable uses the first entry that
									// matches, and the empty set matches every state; in the
									// reverse order the fixed pressed color would never show.
									stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff20f0f0));
									stateListDrawable.addState(new int[]{}, ViewStyler.createGradientDrawable(row, headerColor, 1.0f, null));
									ViewStyler.setBackgroundCompat(row, stateListDrawable);
								}
							});
						}
						else {
							signOut(prefs); // Force sign out, the stored login is no longer valid
						}
					}

					@Override
					public void onError(ApiRequest.ResultStatus result) {
						// A network failure keeps the stored login, unlike a rejected login above,
						// so the list stays empty until the screen is opened again.
						Feedback.showToast(hostActivity, R.string.chat_error_no_connection);
					}
				};
			}
			catch (Exception e) {
				Feedback.showToast(hostActivity, R.string.chat_error_unexpected);
			}

			// Style background layouts
			headerLayout = (LinearLayout) chatRoot.findViewById(R.id.ll_chat_subjects_header);
			GradientDrawable drawLayout =  new GradientDrawable();
			// Radii are pixels converted from 6 dp; the eight values are x/y pairs for the
			// top-left, top-right, bottom-right and bottom-left corners, so only the header's top
			// corners are rounded.
			int cornerRadius = dpToPx(6);
			drawLayout.setCornerRadii(new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
			drawLayout.setColor(AppUtils.colorWithAlpha(0.95f, headerColor));
			ViewStyler.setBackgroundCompat(headerLayout, drawLayout);

			lvChatSubjects.setBackgroundColor(AppUtils.colorWithAlpha(0.95f, headerColor));

			LinearLayout llNewSubject = (LinearLayout) chatRoot.findViewById(R.id.ll_chat_newsubject);
			GradientDrawable drawNewSubject =  new GradientDrawable();
			// Mirrors the header: only the bottom corners are rounded, and the header, list and
			// this footer share one color at 0.95 alpha, so together they form one rounded box.
			drawNewSubject.setCornerRadii(new float[]{ 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
			drawNewSubject.setColor(AppUtils.colorWithAlpha(0.95f, headerColor));
			ViewStyler.setBackgroundCompat(llNewSubject, drawNewSubject);

			// Style button
			Button btnNewSubject = (Button) chatRoot.findViewById(R.id.btn_chat_newsubject);
			ViewStyler.styleButton(btnNewSubject, buttonBackgroundColor, buttonTextColor, 1.0f);

			// Style text
			TextView tvHeader = (TextView) chatRoot.findViewById(R.id.tv_chat_subjects_header);
			tvHeader.setTextColor(textColor);
			TextView tvSubheader = (TextView) chatRoot.findViewById(R.id.tv_chat_subjects_subheader);
			tvSubheader.setTextColor(textColor);

			btnNewSubject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Change fragment
					FragmentTransaction fragmentTransaction = hostActivity.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
					// Opens the form for a new subject in place of this fragment, with the same
					// fade animations as the subject list.
					fragmentTransaction.replace(R.id.activity_main_content_frame, new NewSubjectFragment(), MainActivity.chatNewSubjectFragmentTag).commit();
				}
			});

		}
		else {

			// Inflate fragment layout
			chatRoot = (RelativeLayout) inflater.inflate(R.layout.fragment_chat_login, container, false);

			// Login screen controls
			final EditText etName = (EditText) chatRoot.findViewById(R.id.et_chat_name);
			final EditText etEmail = (EditText) chatRoot.findViewById(R.id.et_chat_email);
			final EditText etPassword = (EditText) chatRoot.findViewById(R.id.et_chat_password);
			final EditText etPasswordAgain = (EditText) chatRoot.findViewById(R.id.et_chat_password_again);

			// When the user just registered, prefill email and password
			if (justRegistered) {

				// Remove the JustRegistered indicator so the fields won't get prefilled next time
				prefs.edit().remove("ChatJustRegistered").commit();

				// Show email in the login field
				etEmail.setText(savedEmail);

				// Show password in the login field
				etPassword.setText("");
				try {
					// Reverses the Base64 encoding applied at login or registration, so the field
					// shows the plain password; UTF-8 matches the getBytes() default charset used
					// for encoding on Android.
					etPassword.setText(new String(Base64.decode(savedPassword, Base64.DEFAULT), "UTF-8"));
				}
				catch (UnsupportedEncodingException ee) {
					ee.printStackTrace();
				}
			}

			// Login button
			final Button loginButton = (Button) chatRoot.findViewById(R.id.btn_chat_login);
			ViewStyler.styleButton(loginButton, buttonBackgroundColor, buttonTextColor, 1.0f);
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Save the entered credentials
					savedEmail = etEmail.getText().toString().trim();
					// Both values are trimmed, so leading or trailing spaces in a password are
					// dropped before encoding; if either is empty the click does nothing and shows
					// no message.
					savedPassword = etPassword.getText().toString().trim();

					// Check if all fields are filled in
					if (!savedEmail.isEmpty() && !savedPassword.isEmpty()) {

						// Encode password
						savedPassword = Base64.encodeToString(savedPassword.getBytes(), Base64.NO_WRAP);

						// Login
						try {
							new ApiCallTask(hostActivity, "Login", buildCredentials()) {
								@Override
								public void onSuccess(JSONObject resultMessage) {
									// The credentials reach preferences only after the server
									// accepts them; a rejected login changes only the static
									// fields.
									if (ApiRequest.getBoolean(resultMessage, "success", false)) {

										// Store the credentials if valid
										prefs.edit().putString("ChatEmail", savedEmail).putString("ChatPassword", savedPassword).commit();

										// Hide the keyboard
										View focus = hostActivity.getCurrentFocus();
										// getCurrentFocus returns null when no view has focus, and
										// then there is no window token to pass for hiding the
										// keyboard.
										if (focus != null) {
											InputMethodManager inputManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
											inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
										}

										// Reload fragment
										reloadChat();
									}
									else { // Show error if failed
										Feedback.showToast(hostActivity, R.string.chat_error_login_failed);
									}

								}

								@Override
								public void onError(ApiRequest.ResultStatus result) {
									Feedback.showToast(hostActivity, R.string.chat_error_no_connection);
								}
							};
						}
						catch (Exception e) {
							Feedback.showToast(hostActivity, R.string.chat_error_unexpected);
						}
					}

				}
			});

			// Style background layouts
			headerLayout = (LinearLayout) chatRoot.findViewById(R.id.ll_chat_login_header);
			GradientDrawable drawLayout =  new GradientDrawable();
			// Same 6 dp radius as in the subject branch; it is reused for the lower box's bottom
			// corners below.
			int cornerRadius = dpToPx(6);
			drawLayout.setCornerRadii(new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
			drawLayout.setColor(AppUtils.colorWithAlpha(0.95f, headerColor));
			ViewStyler.setBackgroundCompat(headerLayout, drawLayout);

			final TextView tvHeaderTitle = (TextView) chatRoot.findViewById(R.id.tv_chat_login_header_title);
			final TextView tvHeaderSubtitle = (TextView) chatRoot.findViewById(R.id.tv_chat_login_header_subtitle);
			// A title configured for the MessageBoard section replaces the default chat title;
			// null or empty keeps the string resource.
			String headerOverride = ShopDatabase.getShowCategoryTitle(hostActivity, Section.MessageBoard);
			if (headerOverride == null || headerOverride.isEmpty()) {
				tvHeaderTitle.setText(R.string.chat_title);
			} else {
				tvHeaderTitle.setText(headerOverride);
			}

			tvHeaderSubtitle.setText(R.string.chat_subtitle);
			tvHeaderTitle.setTextColor(textColor);
			tvHeaderSubtitle.setTextColor(textColor);

			TextView tvNewAccountTitle = (TextView) chatRoot.findViewById(R.id.tv_chat_login_newaccount_title);
			tvNewAccountTitle.setTextColor(textColor);

			TextView tvNewAccountSubtitle = (TextView) chatRoot.findViewById(R.id.tv_chat_login_newaccount_subtitle);
			tvNewAccountSubtitle.setTextColor(textColor);

			LinearLayout llLogin = (LinearLayout) chatRoot.findViewById(R.id.ll_chat_login_body);
			ViewStyler.applyBackground(llLogin, headerColor, 0.95f);

			// Style lower background layout
			LinearLayout llBottom = (LinearLayout) chatRoot.findViewById(R.id.ll_chat_login_newaccount);
			ViewStyler.applyBackground(llBottom, headerColor, 0.95f, new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});

			// Style button
			final Button createAccountButton = (Button) chatRoot.findViewById(R.id.btn_chat_create_account);
			ViewStyler.styleButton(createAccountButton, buttonBackgroundColor, buttonTextColor, 1.0f);

			// Clicking the create account button, the header texts and fields change
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				// Reconfigures the same form instead of opening a new screen: the button is
				// disabled, the name and repeat-password fields appear, the new-account box is
				// hidden, and the login button gets a new listener that replaces the login one.
				@Override
				public void onClick(View v) {

					// Switch the form to account creation
					createAccountButton.setEnabled(false);
					etName.setVisibility(View.VISIBLE);
					((LinearLayout) chatRoot.findViewById(R.id.ll_chat_login_newaccount)).setVisibility(View.GONE);
					tvHeaderTitle.setText(R.string.chat_title_new_account);
					tvHeaderSubtitle.setText(R.string.chat_subtitle_new_account);
					etPasswordAgain.setVisibility(View.VISIBLE);
					etName.requestFocus();

					loginButton.setText(R.string.chat_button_createaccount);
					loginButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// Get entered credentials from fields
							String name = etName.getText().toString().trim();
							savedEmail = etEmail.getText().toString().trim();
							savedPassword = etPassword.getText().toString().trim();
							// Validation is silent: if any field is empty or the passwords differ,
							// the form stays as it is with no message.
							String passwordAgain = etPasswordAgain.getText().toString().trim();

							// Check if all fields are filled in
							if (!name.isEmpty() && !savedEmail.isEmpty() && !savedPassword.isEmpty() && !passwordAgain.isEmpty()) {

								// Check if passwords match
								if (savedPassword.equals(passwordAgain)) {

									// Encode password
									savedPassword = Base64.encodeToString(savedPassword.getBytes(), Base64.NO_WRAP);

									// Register with the web service
									try {
										// put returns the same JSONObject, so the name is added to
										// the credentials body in one expression.
										new ApiCallTask(hostActivity, "CreateAccount", buildCredentials().put("name", name)) {
											@Override
											public void onSuccess(JSONObject resultMessage) {
												if (ApiRequest.getBoolean(resultMessage, "success", false)) {

													// Open the email app
													Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage("com.google.android.email");
													// getLaunchIntentForPackage returns null when that
													// mail app is not installed; then nothing is
													// launched and registration continues.
													if (intent != null) {
														startActivity(intent);
													}

													// Store the credentials if valid
													prefs.edit().putString("ChatEmail", savedEmail).putString("ChatPassword", savedPassword).putBoolean("ChatJustRegistered", true).commit();

													// The stored ChatJustRegistered flag makes the
													// reloaded fragment show the prefilled login form
													// rather than the subject list.
													reloadChat();

												}
												else { // Enable buttons if failed
													// The button is re-enabled on every failure path: a
													// rejected account, a network error or an exception.
													createAccountButton.setEnabled(true);
												}
											}

											@Override
											public void onError(ApiRequest.ResultStatus result) {
												Feedback.showToast(hostActivity, R.string.chat_error_no_connection);
												createAccountButton.setEnabled(true);
											}
										};
									}
									catch (Exception e) {
										createAccountButton.setEnabled(true);
									}

								}
							}
						}
					});
				}
			});

		}

		// Attach the drawer to the layout
		MainActivity.setupHeaderImage(hostActivity, chatRoot);

		// Set Home layout background style
		MainActivity.setupBackground(hostActivity, chatRoot, Section.MessageBoard);

		return chatRoot;
	}

	/**
	 * Reloads the chat fragment.
	 */
	private void reloadChat() {
		// Reloads the chat fragment
		FragmentTransaction fragmentTransaction = hostActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		// A new ChatFragment instance runs onCreateView again, which rereads preferences and so
		// chooses the subject list or the login form from the updated state.
		fragmentTransaction.replace(R.id.activity_main_content_frame, new ChatFragment(), MainActivity.chatFragmentTag).commit();
	}

	/**
	 * Returns the credentials for the API calls to the Chat web service.
	 */
	static JSONObject buildCredentials() throws JSONException {
		// Reads the static fields as they are now, so callers must set savedEmail and
		// savedPassword first; a null value leaves its key out, since JSONObject.put with null
		// removes the mapping.
		return new JSONObject().put("appid", WebServiceClient.appId).put("email", savedEmail).put("pwd", savedPassword);
	}

	/**
	 * Signs out from Chat, clears stored credentials and reloads the fragment.
	 */
	private void signOut(SharedPreferences prefs) {

		// Forget stored credentials
		prefs.edit().remove("ChatEmail").remove("ChatPassword").commit();
		// The static fields are cleared too, so a later buildCredentials call no longer carries
		// the old login.
		savedEmail = null;
		savedPassword = null;

		reloadChat();
	}

	/**
	 * Light weight representation of Chat subject.
	 */
	private class ChatSubject {
		public int subjectId;
		public String title;

		public ChatSubject(JSONObject jsonSubject) {
			// optInt gives 0 for a missing or non-numeric id and optString gives an empty string
			// for a missing title, so an incomplete entry still yields a row.
			subjectId = jsonSubject.optInt("id");
			title = jsonSubject.optString("title");
		}
	}

}
