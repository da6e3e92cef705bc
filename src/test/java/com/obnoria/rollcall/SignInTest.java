/*
 * Tests sign-in, tab switching, reconnection after idle time and push-channel handling. Each test
 * gets a fresh App whose server has a fixed time, and the server is stopped afterwards.
 * Reconnection is forced by moving MyApp's private lastdate back and then resuming any screen. A
 * reconnect counts as taken when the session id changes.
 */
package com.obnoria.rollcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.obnoria.rollcall.mainpage.MainPageActivity;
import com.obnoria.rollcall.search.SearchActivity;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	App app;

	@Before
	public void setUp() throws Exception {
		app = new App("2026-12-16 10:00:00");
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void launcherSignsInAndOpensTheTabsWithTheUsersData() {
		MainActivity main = app.signIn(App.STUDENT);
		MainPageActivity home = App.tab(main, MainActivity.TAB_TAG_LOGO);
		// The home tab fills its views from a background reply, so the assertions wait until the
		// message text is non-empty.
		App.waitFor(() -> ((TextView) home.findViewById(R.id.mainpage_message)).length() > 0);
		assertEquals("张伟", ((TextView) home.findViewById(R.id.mainpage_name)).getText().toString());
		assertEquals("关于期末考试安排的通知", ((TextView) home.findViewById(R.id.mainpage_message)).getText().toString());
		assertEquals("u0000000000000000000000000000001", app.myapp.getUser_id());
		assertEquals("cp1", app.myapp.getUser_campusid());
	}

	@Test
	public void unknownPhoneCodeShowsTheFailureToastAndNoTabs() {
		// The phone code matches no user. The splash screen has to show the failure toast and
		// start no activity.
		app.myapp.setPhonecode("19999999999");
		Robolectric.buildActivity(SplashActivity.class).setup();
		App.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(" 系统重新连接失败! ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app.myapp).getNextStartedActivity());
	}

	@Test
	public void theBottomBarSwitchesChannelsButNotToTheLogoByNumber() {
		MainActivity main = app.signIn(App.STUDENT);
		// Channel 0 selects the today-sign tab and colours its label, while the logo label goes
		// back to white.
		main.changeto(0);
		assertEquals(MainActivity.TAB_TAG_TODAYSIGN, MainActivity.mTabHost.getCurrentTabTag());
		assertEquals(Color.parseColor("#64fdff"), ((TextView) main.findViewById(R.id.textView_todaysign)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.textView_logo)).getCurrentTextColor());
		// Channel 2 leaves the current tab as it was.
		main.changeto(2);
		assertEquals(MainActivity.TAB_TAG_TODAYSIGN, MainActivity.mTabHost.getCurrentTabTag());
	}

	/** Resumes a screen after the given idle minutes and tells whether a new session was taken. */
	boolean reconnectsAfter(int minutes) throws Exception {
		// a call still under way when the time is moved back would count as the last one
		App.settle();
		String session = app.myapp.getSessionid();
		// Moves the private lastdate back by the given minutes. For example, 21 gives 21 * 60000 =
		// 1,260,000 ms before now. The long literal keeps the product from overflowing int.
		ReflectionHelpers.setField(app.myapp, "lastdate", new Date(System.currentTimeMillis() - minutes * 60000L));
		// Building and resuming any activity is what runs the idle check. SearchActivity is just
		// one such screen.
		Robolectric.buildActivity(SearchActivity.class).setup();
		App.settle();
		return !session.equals(app.myapp.getSessionid());
	}

	@Test
	public void resumingAfterTwentyIdleMinutesTakesANewSessionAndPasskey() throws Exception {
		app.signIn(App.STUDENT);
		long passkey = app.myapp.getPasskey();
		// 19 and 21 minutes fall on either side of the twenty minutes named in the test.
		assertEquals(false, reconnectsAfter(19));
		assertEquals(true, reconnectsAfter(21));
		// The passkey is renewed by a later call, so the test waits for it instead of reading it
		// at once.
		App.waitFor(() -> app.myapp.getPasskey() != passkey);
		assertEquals("张伟", app.myapp.getUser_name());
	}

	@Test
	public void aReconnectionWhoseLinkOrLoginGetsNoReplyShowsTheFailureToast() throws Exception {
		app.signIn(App.STUDENT);
		String session = app.myapp.getSessionid();
		app.serverDown(true);
		// While the server is down, the reconnect attempt gets no reply, so the session id stays
		// the same and the method reports false.
		assertEquals(false, reconnectsAfter(21));
		App.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(" 系统重新连接失败! ", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		app.serverDown(false);
		// server.calls counts requests by action path. Its count of reglink requests before
		// connect tells when the new request has arrived.
		int links = app.server.calls.get("sign/reglink.action");
		app.myapp.connect();
		// the link is asked of the server; the login that its reply starts will find no server
		while (app.server.calls.get("sign/reglink.action") == links) {
			Thread.sleep(10);
		}
		app.serverDown(true);
		App.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(" 系统重新连接失败! ", ShadowToast.getTextOfLatestToast());
		// The test expects the session id to differ from the one at sign-in, even though the login
		// that followed got no reply.
		assertEquals(false, session.equals(app.myapp.getSessionid()));
	}

	@Test
	public void thePushChannelIsStoredAndAPendingMessageOpensTheLogoChannel() throws Exception {
		MainActivity main = app.signIn(App.STUDENT);
		app.myapp.setMsg_channelId("channel-42");
		// Setting the channel id sends it to the server, and the test waits for the server's user
		// record to hold it.
		App.waitFor(() -> "channel-42".equals(app.server.users.get("u0000000000000000000000000000001").channel));
		main.changeto(0);
		app.myapp.setMsg_id("m1");
		// With a message id pending, pausing and resuming MainActivity switches to the logo tab,
		// shows its corner badge and clears the pending id.
		app.main.pause().resume();
		assertEquals(MainActivity.TAB_TAG_LOGO, MainActivity.mTabHost.getCurrentTabTag());
		assertEquals(View.VISIBLE, main.findViewById(R.id.corner_logo).getVisibility());
		assertEquals("", app.myapp.getMsg_id());
	}
}
