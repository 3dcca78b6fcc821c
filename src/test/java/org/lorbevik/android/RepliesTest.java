/*
 * Drives the replies screen and its login dialog under Robolectric against ForumStub, checking
 * paging, link handling, and how sessions and saved login details persist. Every test starts from
 * setUp, which resets the stub, points the app at it and calls restartApp so no static session or
 * details remain. Tests open RepliesActivity through open(), then reach the login dialog through
 * postComment(), which presses the post-comment button and requires a showing LoginDialog.
 * restartApp is also called mid-test to act as a fresh process on the same activity, showing which
 * state survives it: saved details do, the session does not.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.application.replies.RepliesActivity;
import org.lorbevik.android.common.data.LoginResponse;
import org.lorbevik.android.common.login.LoginDetails;
import org.lorbevik.android.common.login.LoginDialog;
import org.lorbevik.android.common.login.Session;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Replies and the login dialog; the session and login-details rules. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
	@Before
	public void setUp() throws Exception {
		ForumStub.reset();
		ForumStub.use();
		// Run last so that no session or saved details from an earlier test in the same JVM carry
		// into this one.
		restartApp();
	}

	@Test
	public void repliesPageOnScrollAndOfferTheirLinks() throws Exception {
		RepliesActivity a = open();
		assertEquals("Bar Notes v2.0", ((TextView) a.findViewById(R.id.replies_header_text)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.replies_list);
		TextView info = (TextView) a.findViewById(R.id.replies_page_info);
		// The first page holds 15 replies. Selecting the last row makes the list fetch the next
		// page, which brings it to 17. Selecting the new last row turns the page info to "2 of 2".
		ForumStub.waitFor(() -> list.getCount() == 15);
		list.setSelection(14);
		ForumStub.waitFor(() -> list.getCount() == 17);
		list.setSelection(16);
		ForumStub.waitFor(() -> "2 of 2".equals(info.getText().toString()));

		// Row 1 carries no links, so clicking it shows no dialog at all. Row 0 has one link,
		// listed in an AlertDialog, and picking it starts a chooser that wraps an intent for that
		// URL.
		list.performItemClick(null, 1, 1);
		assertNull(ShadowDialog.getLatestDialog());
		list.performItemClick(null, 0, 0);
		AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, links.getListView().getCount());
		assertEquals("http://example.org/barnotes/changes", links.getListView().getItemAtPosition(0));
		links.getListView().performItemClick(null, 0, 0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://example.org/barnotes/changes", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void postCommentLogsInThroughTheDialog() throws Exception {
		RepliesActivity a = open();
		LoginDialog login = postComment(a);
		// Nothing is saved yet, so the user field starts empty.
		assertEquals("", field(login, R.id.login_dialog_user));
		type(login, "alice", "wrong");
		login.findViewById(R.id.login_dialog_login).performClick();
		// A rejected login shows an error AlertDialog. After it is dismissed and the main looper
		// has run, the details layout is visible again for a retry.
		ForumStub.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Invalid username/password", shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_dialog_details_layout).getVisibility());

		type(login, "alice", "secret");
		((CheckBox) login.findViewById(R.id.login_dialog_savedetails)).setChecked(true);
		login.findViewById(R.id.login_dialog_login).performClick();
		// The dialog closes on success, and the session the stub hands out belongs to user 7.
		ForumStub.waitFor(() -> !login.isShowing());
		assertEquals(7, Session.getCurrentSession().getUser());
		// With a live session, pressing post comment again opens no new dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		a.findViewById(R.id.replies_post_comment_button).performClick();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		// After the simulated restart the session is gone, so the dialog shows again, filled from
		// the details saved because the box was ticked.
		restartApp();
		LoginDialog next = postComment(a);
		assertEquals("alice", field(next, R.id.login_dialog_user));
		assertEquals("secret", field(next, R.id.login_dialog_password));
		assertTrue(((CheckBox) next.findViewById(R.id.login_dialog_savedetails)).isChecked());
	}

	@Test
	public void expiredSessionAsksAgainAndUnsavedDetailsAreForgotten() throws Exception {
		// Saved details and a session with id "expired" are seeded. The screen still asks for a
		// login, prefilled from the saved details.
		LoginDetails details = LoginDetails.getInstance(RuntimeEnvironment.getApplication());
		details.setUsername("alice");
		details.setPassword("secret");
		details.save();
		LoginResponse expired = new LoginResponse();
		expired.setSession("expired");
		expired.setUser(7);
		Session.create(expired);
		RepliesActivity a = open();
		LoginDialog login = postComment(a);
		assertEquals("alice", field(login, R.id.login_dialog_user));
		((CheckBox) login.findViewById(R.id.login_dialog_savedetails)).setChecked(false);
		login.findViewById(R.id.login_dialog_login).performClick();
		ForumStub.waitFor(() -> !login.isShowing());
		assertNotEquals("expired", Session.getCurrentSession().getSessionId());

		restartApp();
		LoginDialog next = postComment(a);
		assertEquals("", field(next, R.id.login_dialog_user));
		assertFalse(((CheckBox) next.findViewById(R.id.login_dialog_savedetails)).isChecked());
	}

	/** Opens the replies as ApplicationActivity's replies button does for topic 1012. */
	private static RepliesActivity open() {
		// The extras carry the title shown in the header and the replies URL for topic 1012.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepliesActivity.class);
		intent.putExtra(RepliesActivity.KEY_TITLE, "Bar Notes v2.0");
		intent.putExtra(RepliesActivity.KEY_URL, "http://app2.lorbevik.org/replyapp.php?f=400&t=1012");
		return Robolectric.buildActivity(RepliesActivity.class, intent).setup().get();
	}

	private static LoginDialog postComment(RepliesActivity a) {
		a.findViewById(R.id.replies_post_comment_button).performClick();
		// Checks both the type and isShowing, so a dismissed dialog left over from an earlier
		// click cannot pass.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LoginDialog && d.isShowing());
		return (LoginDialog) d;
	}

	private static void type(Dialog d, String user, String password) {
		((TextView) d.findViewById(R.id.login_dialog_user)).setText(user);
		((TextView) d.findViewById(R.id.login_dialog_password)).setText(password);
	}

	private static String field(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The session and the login details live in statics: a new app process starts without them. */
	private static void restartApp() throws Exception {
		// Only these two statics are dropped. Whatever LoginDetails.save wrote stays, which is
		// what lets saved details reappear after a restart.
		ForumStub.forget(Session.class, "currentSession");
		ForumStub.forget(LoginDetails.class, "instance");
	}
}
