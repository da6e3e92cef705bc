package com.obnoria.rollcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.obnoria.rollcall.mainpage.MainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
		App.waitFor(() -> ((TextView) home.findViewById(R.id.mainpage_message)).length() > 0);
		assertEquals("张伟", ((TextView) home.findViewById(R.id.mainpage_name)).getText().toString());
		assertEquals("关于期末考试安排的通知", ((TextView) home.findViewById(R.id.mainpage_message)).getText().toString());
		assertEquals("u0000000000000000000000000000001", app.myapp.getUser_id());
		assertEquals("cp1", app.myapp.getUser_campusid());
	}

	@Test
	public void unknownPhoneCodeShowsTheFailureToastAndNoTabs() {
		app.myapp.setPhonecode("19999999999");
		Robolectric.buildActivity(SplashActivity.class).setup();
		App.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(" 系统重新连接失败! ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app.myapp).getNextStartedActivity());
	}
}
