/*
 * Robolectric tests of the chat screens, reached through the drawer's chat row after the harness
 * has started the app. Each helper clicks a control and then waits on a condition, usually that
 * the current fragment has been replaced or that a list's adapter has changed, because the service
 * calls finish off the main thread. signUp, logIn, openSubject, post, back and signOut chain these
 * waits, so every test begins from a fresh account and works through subjects and messages. Two
 * tests talk to a service over HTTP directly: one posts a reply as another account, and one routes
 * the app to a local server that sends minimal answers.
 */
package com.ixtadex.aicn.chatservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixtadex.aicn.AppHarness;
import com.ixtadex.aicn.network.WebServiceClient;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * The chat jobs from the app's start, through the drawer's chat row, against the backend
 * stand-in's chat service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	@Rule
	public final AppHarness app = new AppHarness();

	@Before
	public void setUp() {
		app.start();
		app.pickDrawerItem("Chat");
	}

	/**
	 * The wait matters because the click's work completes later; an assertion made straight after
	 * it would still see the old screen.
	 */
	private void clickAndWait(int id, BooleanSupplier done) {
		AppHarness.click(app.view(id));
		AppHarness.idleUntil(done);
	}

	/** Clicks and waits until the screen is replaced by a loaded one with this list. */
	private void clickAndWaitForList(int id, int listId) {
		Fragment before = app.current();
		// The reference comparison with the old fragment keeps the wait from ending on the screen
		// that was already showing the same list.
		clickAndWait(id, () -> app.current() != before && list(listId) != null && list(listId).getAdapter() != null);
	}

	private ListView list(int id) {
		return (ListView) app.view(id);
	}

	private String rowText(int listId, int position, int id) {
		return AppHarness.rowText(list(listId), position, id);
	}

	/** Creates an account from the app, then logs in with the form it fills in. */
	private void signUp(String name, String email, String password) {
		// The first submit creates the account and replaces the form with a login form already
		// filled in with the new email and password; the second submit logs in with that form.
		AppHarness.click(app.view(R.id.btn_chat_create_account));
		app.type(R.id.et_chat_name, name);
		app.type(R.id.et_chat_email, email);
		app.type(R.id.et_chat_password, password);
		app.type(R.id.et_chat_password_again, password);
		Fragment form = app.current();
		clickAndWait(R.id.btn_chat_login, () -> app.current() != form && app.current().getView() != null);
		clickAndWaitForList(R.id.btn_chat_login, R.id.lv_chat_subjects);
	}

	private void logIn(String email, String password) {
		app.type(R.id.et_chat_email, email);
		app.type(R.id.et_chat_password, password);
		clickAndWaitForList(R.id.btn_chat_login, R.id.lv_chat_subjects);
	}

	private void openSubject(int position) {
		Fragment before = app.current();
		// A null view is passed because the list handles the click by position and id, which are
		// both set to the row position.
		list(R.id.lv_chat_subjects).performItemClick(null, position, position);
		AppHarness.idleUntil(() -> app.current() != before && list(R.id.lv_chat_messages).getAdapter() != null);
	}

	private void post(String message) {
		// The first click opens the input field and the second sends it; the wait ends once the
		// list has been given a new adapter, which means the reload has finished.
		AppHarness.click(app.view(R.id.btn_chat_newmessage));
		app.type(R.id.et_chat_newmessage, message);
		ListAdapter shown = list(R.id.lv_chat_messages).getAdapter();
		clickAndWait(R.id.btn_chat_newmessage, () -> list(R.id.lv_chat_messages).getAdapter() != shown);
	}

	/** The back key, back to the loaded subjects. */
	private void back() {
		app.back();
		AppHarness.idleUntil(() -> list(R.id.lv_chat_subjects) != null && list(R.id.lv_chat_subjects).getAdapter() != null);
	}

	private void signOut() {
		AppHarness.click(app.view(R.id.ib_chat_subjects_signout));
		// Confirming the dialog signs the user out; the other test cancels it first to check that
		// cancelling keeps the session.
		AppHarness.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void createAccountThenLogInIsRemembered() {
		// Two invalid submits come first: passwords that do not match, then a blank name. The
		// repeat-password field still being visible shows that the form was not accepted either
		// time.
		AppHarness.click(app.view(R.id.btn_chat_create_account));
		app.type(R.id.et_chat_name, "Anna");
		app.type(R.id.et_chat_email, "anna@example.com");
		app.type(R.id.et_chat_password, "fout");
		app.type(R.id.et_chat_password_again, "geheim");
		AppHarness.click(app.view(R.id.btn_chat_login));
		app.type(R.id.et_chat_password, "geheim");
		app.type(R.id.et_chat_name, " ");
		AppHarness.click(app.view(R.id.btn_chat_login));
		assertEquals(View.VISIBLE, app.view(R.id.et_chat_password_again).getVisibility());

		app.type(R.id.et_chat_name, "Anna");
		Fragment form = app.current();
		clickAndWait(R.id.btn_chat_login, () -> app.current() != form && app.current().getView() != null);
		// The backend already holds one account before this one, so the new account is at index 1.
		// Its password is stored in an encoded form, not as it was typed.
		assertEquals(2, app.backend.stored("accounts").size());
		assertEquals("Z2VoZWlt", app.backend.stored("accounts").get(1).get("pwd"));
		assertEquals("anna@example.com", app.text(R.id.et_chat_email));
		assertEquals("geheim", app.text(R.id.et_chat_password));

		// A wrong password leaves the form in place and shows the login-failed toast.
		app.type(R.id.et_chat_password, "anders");
		clickAndWait(R.id.btn_chat_login, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.main.getString(R.string.chat_error_login_failed), ShadowToast.getTextOfLatestToast());

		logIn("anna@example.com", "geheim");

		// The next visit opens on the subjects.
		app.start();
		app.pickDrawerItem("Chat");
		AppHarness.idleUntil(() -> list(R.id.lv_chat_subjects).getAdapter() != null);
	}

	@Test
	public void listSubjectsAndOpenOne() {
		signUp("Anna", "anna@example.com", "geheim");
		// A new account sees one subject: the welcome subject, which already exists in the
		// backend.
		assertEquals(1, list(R.id.lv_chat_subjects).getAdapter().getCount());
		assertEquals("Welkom", rowText(R.id.lv_chat_subjects, 0, R.id.tv_title));

		openSubject(0);
		assertEquals("Welkom", app.text(R.id.tv_chat_messages_subject));
		assertEquals("Heeft u een vraag? Stel hem hier.", rowText(R.id.lv_chat_messages, 0, R.id.tv_message));

		// A recreated activity (e.g. turned) builds the screen again from its class and arguments.
		Fragment again = Fragment.instantiate(app.main, ChatMessagesFragment.class.getName(), app.current().getArguments());
		app.main.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout)
				.replace(R.id.activity_main_content_frame, again).commit();
		AppHarness.idleUntil(() -> app.current() == again && list(R.id.lv_chat_messages).getAdapter() != null);
		assertEquals("Welkom", app.text(R.id.tv_chat_messages_subject));
		assertEquals("Heeft u een vraag? Stel hem hier.", rowText(R.id.lv_chat_messages, 0, R.id.tv_message));
	}

	@Test
	public void readAndPostMessages() throws Exception {
		signUp("Anna", "anna@example.com", "geheim");
		openSubject(0);
		assertEquals("Receptie", rowText(R.id.lv_chat_messages, 0, R.id.tv_name));

		// The leading and trailing spaces are trimmed before sending. Index 1 in the backend
		// follows the welcome message already stored at index 0.
		post(" Hallo allemaal ");
		assertEquals(View.VISIBLE, app.view(R.id.lv_chat_messages).getVisibility());
		assertEquals("Hallo allemaal", app.backend.stored("messages").get(1).get("text"));
		assertEquals(2, list(R.id.lv_chat_messages).getAdapter().getCount());
		// The user's own message is shown under a fixed label instead of the user's name.
		assertEquals(app.main.getString(R.string.chat_own_message), rowText(R.id.lv_chat_messages, 1, R.id.tv_name));
		assertEquals("Hallo allemaal", rowText(R.id.lv_chat_messages, 1, R.id.tv_message));

		// The reception answers meanwhile; a tap on the header shows it.
		HttpURLConnection reply = (HttpURLConnection) new URL(app.backend.url() + "/ChatSvc.asmx/PostChatMessage").openConnection();
		reply.setDoOutput(true);
		reply.getOutputStream().write(("{\"appid\":441,\"email\":\"receptie@example.com\",\"pwd\":\"cmVjZXB0aWU=\",\"subjectid\":1,"
				+ "\"message\":\"Welkom Anna\"}").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, reply.getResponseCode());
		ListAdapter shown = list(R.id.lv_chat_messages).getAdapter();
		// Tapping the header reloads the messages, and the reply appears as the third row.
		clickAndWait(R.id.ll_chat_messages_header, () -> list(R.id.lv_chat_messages).getAdapter() != shown);
		assertEquals("Receptie", rowText(R.id.lv_chat_messages, 2, R.id.tv_name));
		assertEquals("Welkom Anna", rowText(R.id.lv_chat_messages, 2, R.id.tv_message));
	}

	@Test
	public void aServiceThatLeavesEmptyListsOutAndDecodesAsDeclaredIsUnderstood() throws Exception {
		signUp("Anna", "anna@example.com", "geheim");
		openSubject(0);
		List<String> read = new ArrayList<>();
		// Port 0 lets the system pick a free port. Every request is answered with a success that
		// contains no lists, and each request body is decoded with the charset the request itself
		// declares.
		HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		service.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-type");
			read.add(new String(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("charset=") + 8)));
			byte[] body = "{\"d\":{\"success\":true}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		System.setProperty("aicn.backend.url", "http://localhost:" + service.getAddress().getPort());
		// Both the property and the API configuration are reset, so that the app's next chat call
		// reaches this server.
		ApiRequest.setConfig(WebServiceClient.getBaseUrl() + "/ChatSvc.asmx/", WebServiceClient.apiUser, WebServiceClient.apiPassword);

		post("Één vraag");
		// Text with accents arrives unchanged, which shows that the body was encoded in the
		// charset its header named.
		assertTrue(read.get(0), read.get(0).contains("\"message\":\"Één vraag\""));
		// Lists missing from the answers are read as empty, for both messages and subjects, and do
		// not cause an error.
		assertEquals(0, list(R.id.lv_chat_messages).getAdapter().getCount());
		back();
		assertEquals(0, list(R.id.lv_chat_subjects).getAdapter().getCount());
		service.stop(0);
	}

	@Test
	public void newSubjectOpensWithItsFirstMessage() {
		signUp("Anna", "anna@example.com", "geheim");
		AppHarness.click(app.view(R.id.btn_chat_newsubject));
		// This title differs from the existing subject's only in the case of its first letter, and
		// is refused with the subject-exists toast.
		app.type(R.id.et_chat_newsubjecttitle, "welkom");
		app.type(R.id.et_chat_newmessage, "Eerste bericht");
		clickAndWait(R.id.btn_chat_createsubject, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.main.getString(R.string.chat_subject_exists), ShadowToast.getTextOfLatestToast());

		app.type(R.id.et_chat_newsubjecttitle, "Zwembad");
		// A new title opens the new subject straight away, holding only the message typed with it.
		clickAndWaitForList(R.id.btn_chat_createsubject, R.id.lv_chat_messages);
		assertEquals("Zwembad", app.text(R.id.tv_chat_messages_subject));
		assertEquals(1, list(R.id.lv_chat_messages).getAdapter().getCount());
		assertEquals("Eerste bericht", rowText(R.id.lv_chat_messages, 0, R.id.tv_message));
	}

	@Test
	public void signOutAfterConfirmationAndTwoAccountsSeeEachOther() {
		signUp("Anna", "anna@example.com", "geheim");
		openSubject(0);
		post("Vraag van Anna");
		back();

		AppHarness.click(app.view(R.id.ib_chat_subjects_signout));
		// Cancelling the confirmation keeps the user signed in, on the subjects list.
		AppHarness.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(app.view(R.id.lv_chat_subjects) != null);
		signOut();
		// Signing out empties the form's email field.
		assertEquals("", app.text(R.id.et_chat_email));

		signUp("Bram", "bram@example.com", "wachtwoord");
		openSubject(0);
		// The second account sees the first account's message under that account's name, in the
		// row after the welcome message.
		assertEquals("Anna", rowText(R.id.lv_chat_messages, 1, R.id.tv_name));
		assertEquals("Vraag van Anna", rowText(R.id.lv_chat_messages, 1, R.id.tv_message));
		post("Antwoord van Bram");
		back();
		signOut();

		logIn("anna@example.com", "geheim");
		openSubject(0);
		// Back in the first account, its own message shows the own-message label, followed by the
		// second account's answer.
		assertEquals(app.main.getString(R.string.chat_own_message), rowText(R.id.lv_chat_messages, 1, R.id.tv_name));
		assertEquals("Bram", rowText(R.id.lv_chat_messages, 2, R.id.tv_name));
		assertEquals("Antwoord van Bram", rowText(R.id.lv_chat_messages, 2, R.id.tv_message));
	}
}
