/*
 * Tests the home page's message panel, the message sorts, the paged message list and notices,
 * against RollcallServer's messages. home() creates the App, signs in and waits for the newest
 * message text. list() goes on from the home page to the sorts screen and one sort's list with
 * App.next. count and row allow for one leading and one trailing adapter position. Tests edit
 * server.messages directly to set read flags or to check deletions.
 */
package com.obnoria.rollcall.mainpage;

import static com.obnoria.rollcall.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoria.rollcall.App;
import com.obnoria.rollcall.MainActivity;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.mainpage.message.MessageListActivity;
import com.obnoria.rollcall.mainpage.message.MessageShowActivity;
import com.obnoria.rollcall.mainpage.message.MessagesortActivity;
import com.obnoria.rollcall.mainpage.message.NoticeActivity;
import com.obnoria.rollcall.todaysign.TosignActivity;
import com.obnoria.rollcall.xview.ShowimageActivity;
import com.obnoria.rollcall.xview.listview.RefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.RollcallServer.Msg;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	App app;
	MainActivity main;

	@After
	public void tearDown() {
		app.close();
	}

	/**
	 * The App is created here, so every test has to call home or list before tearDown runs.
	 */
	MainPageActivity home(String phonecode) throws Exception {
		app = new App("2026-12-16 10:00:00");
		main = app.signIn(phonecode);
		MainPageActivity home = App.tab(main, MainActivity.TAB_TAG_LOGO);
		App.waitFor(() -> text(home, R.id.mainpage_message).length() > 0);
		return home;
	}

	/** Opens the message sorts from the home page and the list of one sort from there. */
	MessageListActivity list(String phonecode, int button) throws Exception {
		MainPageActivity home = home(phonecode);
		home.findViewById(R.id.btn_messagelist).performClick();
		MessagesortActivity sorts = App.next(home, MessagesortActivity.class);
		sorts.findViewById(button).performClick();
		MessageListActivity list = App.next(sorts, MessageListActivity.class);
		// More than two items means at least one message row besides the extra positions.
		App.waitFor(() -> rows(list).getAdapter().getCount() > 2);
		return list;
	}

	static ListView rows(MessageListActivity list) {
		return (ListView) list.findViewById(R.id.message_list);
	}

	static int count(MessageListActivity list) {
		return rows(list).getAdapter().getCount() - 2;
	}

	static View row(MessageListActivity list, int i) {
		return rows(list).getAdapter().getView(i + 1, null, rows(list));
	}

	Msg message(String subject) {
		// Returns the first message with that subject, or null once it has been deleted on the
		// server.
		return app.server.messages.stream().filter(m -> m.subject.equals(subject)).findFirst().orElse(null);
	}

	@Test
	public void theHomePageShowsNameNewestMessageAndUnreadAndLeadsOn() throws Exception {
		MainPageActivity home = home(App.STUDENT);
		assertEquals("张伟", text(home, R.id.mainpage_name));
		assertEquals("2026-12-16 09:00:00", text(home, R.id.mainpage_time));
		assertEquals("3", text(home, R.id.corner_message));
		home.findViewById(R.id.btn_messagelist).performClick();
		assertEquals(MessagesortActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.linearlayout_sign).performClick();
		// Tapping the sign panel switches MainActivity's tabs to today-sign instead of starting a
		// screen.
		assertEquals(MainActivity.TAB_TAG_TODAYSIGN, MainActivity.mTabHost.getCurrentTabTag());
	}

	@Test
	public void sortsShowTheirUnreadCountsAndTheTeachersSortsStandInPlacesFourAndTwo() throws Exception {
		MainPageActivity home = home(App.TEACHER);
		home.findViewById(R.id.btn_messagelist).performClick();
		MessagesortActivity sorts = App.next(home, MessagesortActivity.class);
		assertEquals("1", text(sorts, R.id.corner_1));
		assertEquals("1", text(sorts, R.id.corner_2));
		assertEquals("1", text(sorts, R.id.corner_4));
		assertEquals(View.GONE, sorts.findViewById(R.id.corner_0).getVisibility());
		// For the teacher, button 4 opens sort "6" and button 2 opens sort "7". A student's button
		// 2 opens sort "2", as the next test shows.
		sorts.findViewById(R.id.btn_messagesort_4).performClick();
		assertEquals("6", App.next(sorts, MessageListActivity.class).getIntent().getStringExtra("sort"));
		sorts.findViewById(R.id.btn_messagesort_2).performClick();
		assertEquals("7", App.next(sorts, MessageListActivity.class).getIntent().getStringExtra("sort"));
	}

	@Test
	public void aStudentsSortsOpenTheirOwnLists() throws Exception {
		MessageListActivity list = list(App.STUDENT, R.id.btn_messagesort_2);
		assertEquals("2", list.getIntent().getStringExtra("sort"));
		assertEquals("今晚寝室签到提醒", text(row(list, 0), R.id.message_subject));
	}

	@Test
	public void theListPagesByTwentyRefreshesAndMarksOpenedMessagesRead() throws Exception {
		MessageListActivity list = list(App.STUDENT, R.id.btn_messagesort_5);
		// The first page holds twenty messages of sort 5.
		assertEquals(20, count(list));
		RefreshListView view = (RefreshListView) rows(list);
		view.setSelection(view.getCount() - 1);
		App.waitFor(() -> view.getLastVisiblePosition() == view.getCount() - 1);
		// Only the idle scroll state, with the last position visible, asks for the next page.
		// Twenty plus five more gives 25.
		view.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		App.waitFor(() -> count(list) == 25);
		assertEquals("其他通知25", text(row(list, 24), R.id.message_subject));
		// Setting message 3 unread on the server is undone by nothing the list does. Only the
		// pull, which reloads the first twenty, shows its new badge at row 2.
		message("其他通知3").read = false;
		view.setSelection(0);
		App.waitFor(() -> view.getFirstVisiblePosition() == 0);
		App.pull(view);
		App.waitFor(() -> count(list) == 20 && row(list, 2).findViewById(R.id.message_new).getVisibility() == View.VISIBLE);
		// List position 3 is row 2 once the leading position is skipped. Opening it hides its
		// badge and starts MessageShowActivity.
		view.performItemClick(view.getChildAt(1), 3, 3);
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.message_new).getVisibility());
		assertEquals("通知", text(App.next(list, MessageShowActivity.class), R.id.course_subject));
	}

	/** Swipes a row left to show its delete button and taps it. */
	static void swipeDelete(View row) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		// A 200-pixel move to the left within 100 ms is what reveals the row's delete button. That
		// button reuses the friend list's id.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10, 0));
		View delete = row.findViewById(R.id.friendlist_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
	}

	@Test
	public void aSwipeDeletesOneMessageAndTheNextPageNeitherSkipsNorRepeats() throws Exception {
		MessageListActivity list = list(App.STUDENT, R.id.btn_messagesort_5);
		swipeDelete(row(list, 0));
		App.waitFor(() -> message("其他通知1") == null);
		// After the first message is deleted, nineteen remain. The next page must then start at
		// 其他通知21, so rows 0 to 23 read 其他通知2 through 其他通知25 with no gap and no repeat.
		assertEquals(19, count(list));
		RefreshListView view = (RefreshListView) rows(list);
		view.setSelection(view.getCount() - 1);
		App.waitFor(() -> view.getLastVisiblePosition() == view.getCount() - 1);
		view.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		App.waitFor(() -> count(list) == 24);
		for (int i = 0; i < 24; i++) {
			assertEquals("其他通知" + (i + 2), text(row(list, i), R.id.message_subject));
		}
	}

	@Test
	public void deletingNeedsACheckedMessageAndSelectAllDeletesThePage() throws Exception {
		MessageListActivity list = list(App.STUDENT, R.id.btn_messagesort_5);
		list.findViewById(R.id.message_del).performClick();
		assertEquals("未选择消息！", ShadowToast.getTextOfLatestToast());
		// Checking one row and then select-all, which checks the whole page, deletes twenty. Five
		// messages of that sort remain, both in the list and on the server, and select-all is
		// cleared afterwards.
		row(list, 0).findViewById(R.id.messagelist_cb).performClick();
		list.findViewById(R.id.cb_selectall).performClick();
		list.findViewById(R.id.message_del).performClick();
		App.waitFor(() -> count(list) == 5);
		assertEquals(5, app.server.messages.stream().filter(m -> m.subject.startsWith("其他通知")).count());
		assertFalse(((CheckBox) list.findViewById(R.id.cb_selectall)).isChecked());
		list.findViewById(R.id.message_del).performClick();
		assertEquals("未选择消息！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMessageOpensTheScreenOfItsTypeAndDate() throws Exception {
		MessageListActivity list = list(App.STUDENT, R.id.btn_messagesort_1);
		assertEquals("今日课程签到提醒", text(row(list, 0), R.id.message_subject));
		ListView view = rows(list);
		// Position 1 is today's course reminder. It opens TosignActivity with the id of the 数据结构
		// sign. Position 2, an older reminder, opens the plain message screen.
		view.performItemClick(view.getChildAt(1), 1, 1);
		Intent today = shadowOf(list).getNextStartedActivity();
		assertEquals(TosignActivity.class.getName(), today.getComponent().getClassName());
		assertEquals(app.server.signs.values().stream().filter(s -> s.subject.equals("数据结构")).findFirst().get().id,
				today.getStringExtra("tosignid"));
		view.performItemClick(view.getChildAt(2), 2, 2);
		MessageShowActivity older = App.next(list, MessageShowActivity.class);
		assertEquals("上课通知", text(older, R.id.course_subject));
		assertEquals("昨日课程签到提醒", text(older, R.id.course_message));
	}

	@Test
	public void aNoticeShowsItsImageAndTableWhichOpenWhenTapped() throws Exception {
		MessageListActivity list = list(App.STUDENT, R.id.btn_messagesort_0);
		ListView view = rows(list);
		view.performItemClick(view.getChildAt(1), 1, 1);
		NoticeActivity notice = App.next(list, NoticeActivity.class);
		// The images and the content arrive from separate calls, so the test waits for two image
		// byte arrays and the final text.
		App.waitFor(() -> notice.v_imagebyte.size() == 2 && text(notice, R.id.notice_content).contains("请准时参加"));
		assertTrue(message("关于期末考试安排的通知").read);
		assertEquals("关于期末考试安排的通知", text(notice, R.id.notice_subject));
		assertEquals("教务处", text(notice, R.id.notice_pubdept));
		assertEquals("2026-12-16", text(notice, R.id.notice_pubtime));
		Spannable content = (Spannable) ((TextView) notice.findViewById(R.id.notice_content)).getText();
		ClickableSpan[] taps = content.getSpans(0, content.length(), ClickableSpan.class);
		assertEquals(2, taps.length);
		// The spans are in text order: the second opens the table, with non-empty bytes, and the
		// first opens the notice image by its URL.
		taps[1].onClick(notice.findViewById(R.id.notice_content));
		ShowimageActivity table = App.next(notice, ShowimageActivity.class);
		assertTrue(table.getIntent().getStringExtra("imgurl").startsWith("!!table!!<TABLE"));
		assertFalse(table.getIntent().getByteArrayExtra("imgbyte").length == 0);
		taps[0].onClick(notice.findViewById(R.id.notice_content));
		assertTrue(App.next(notice, ShowimageActivity.class).getIntent().getStringExtra("imgurl").endsWith("res/notice1.png"));
	}

	@Test
	public void anImageThatFailsToLoadKeepsItsPlaceSoTheNextOneStillOpens() throws Exception {
		home(App.STUDENT);
		// Opening notice n2 directly, with an empty msgid, skips the list. Its first image fails
		// to load.
		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, new Intent().putExtra("id", "n2").putExtra("msgid", "")).setup().get();
		App.waitFor(() -> text(notice, R.id.notice_content).contains("两张图片"));
		Spannable content = (Spannable) ((TextView) notice.findViewById(R.id.notice_content)).getText();
		ClickableSpan[] taps = content.getSpans(0, content.length(), ClickableSpan.class);
		assertEquals(2, taps.length);
		taps[1].onClick(notice.findViewById(R.id.notice_content));
		assertTrue(App.next(notice, ShowimageActivity.class).getIntent().getStringExtra("imgurl").endsWith("res/notice2.png"));
		taps[0].onClick(notice.findViewById(R.id.notice_content));
		// The failed image still has its own span, which opens with null bytes. The second span
		// still resolves to notice2.png.
		assertEquals(null, App.next(notice, ShowimageActivity.class).getIntent().getByteArrayExtra("imgbyte"));
		app.serverDown(true);
		// Opening the notice again with the server down, then settling, only has to finish without
		// throwing.
		Robolectric.buildActivity(NoticeActivity.class, new Intent().putExtra("id", "n2").putExtra("msgid", "")).setup();
		App.settle();
	}
}
