/*
 * Drives the search tab's screens under Robolectric against the in-process server that App starts,
 * and checks both what each screen shows and what reaches the server. Each test builds an App with
 * a server clock, opens a tab, steps from screen to screen with App.next, and waits with
 * App.waitFor until asynchronous loads land. Week screens are read and tapped through WeekView's
 * private event list and event rectangles. List screens are paged by scrolling RefreshListView to
 * its footer. Tests read the server's call counts and sign records to check results, edit those
 * records to force states, and use serverDown to make the server stop answering.
 */
package com.obnoria.rollcall.search;

import static com.obnoria.rollcall.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.rollcall.App;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.approvedleave.ManageclazzActivity;
import com.obnoria.rollcall.search.course.CourseActivity;
import com.obnoria.rollcall.search.course.ShowCourseActivity;
import com.obnoria.rollcall.search.exam.ExamActivity;
import com.obnoria.rollcall.search.exam.ShowExamActivity;
import com.obnoria.rollcall.search.sign.SearchCourseSignActivity;
import com.obnoria.rollcall.search.sign.SearchSignActivity;
import com.obnoria.rollcall.search.sign.ShowSignedActivity;
import com.obnoria.rollcall.search.student.StudentdormActivity;
import com.obnoria.rollcall.search.student.StudentsignedActivity;
import com.obnoria.rollcall.xview.listview.RefreshListView;
import com.obnoria.rollcall.xview.weekview.WeekView;
import com.obnoria.rollcall.xview.weekview.WeekViewEvent;

import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Set by search(), records() or the test itself, and closed after every test, so each test
	 * must create an App or tearDown fails on a null field.
	 */
	App app;

	@After
	public void tearDown() {
		app.close();
	}

	/** The week screens start on the device's today, so the server's clock stands at today 10:00. */
	static final LocalDate TODAY = LocalDate.now();

	/**
	 * Builds a new App on every call, so a test calls this once; the clock string is today's ISO
	 * date followed by 10:00:00.
	 */
	SearchActivity search(String phonecode) throws Exception {
		app = new App(TODAY + " 10:00:00");
		return app.openTab(phonecode, 4);
	}

	/** Opens the sign-record menu from the search tab, then one of its buttons. */
	<T extends Activity> T records(String phonecode, int button, Class<T> screen) throws Exception {
		// Each click starts an activity that App.next then takes up, so the menu screen must exist
		// before its button is clicked.
		SearchActivity search = search(phonecode);
		search.findViewById(R.id.btn_search_signed).performClick();
		SearchSignActivity menu = App.next(search, SearchSignActivity.class);
		menu.findViewById(button).performClick();
		return App.next(menu, screen);
	}

	static List<WeekViewEvent> events(Activity screen) {
		// mEvents is private, so reflection reads the list the view holds now; a size read right
		// after a refresh reflects the cleared week, not the reloaded one.
		return ReflectionHelpers.getField(screen.findViewById(R.id.weekView), "mEvents");
	}

	/** Taps the middle of the event on the week view. */
	static void tap(Activity screen, WeekViewEvent event) {
		WeekView week = (WeekView) screen.findViewById(R.id.weekView);
		// eventRect is private, so reflection asks the view where it drew this event, and the
		// touch lands on the centre of that rectangle.
		RectF rect = ReflectionHelpers.callInstanceMethod(week, "eventRect", ClassParameter.from(WeekViewEvent.class, event));
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a short tap, which the screen is
		// expected to turn into opening the event's details.
		week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
	}

	/** Picks a date in the date picker that the view opens. */
	static void pick(View opener, int year, int month, int day) {
		// DatePickerDialog months are zero-based, so pick(opener, 2026, 11, 30) sets 30 December
		// 2026.
		opener.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		((ShadowDatePickerDialog) shadowOf(dialog)).getOnDateSetListenerCallback().onDateSet(null, year, month, day);
	}

	/** Refreshes a week screen while the server does not answer, then again once it does. */
	void refreshAfterAFailure(Activity screen) {
		// Callers wait for the second refresh to land themselves, by checking their own screen's
		// contents.
		app.serverDown(true);
		screen.findViewById(R.id.course_refresh).performClick();
		// This toast comes only after the failed request is handled, so the server can be switched
		// back on safely after it.
		App.waitFor(() -> ShadowToast.showedToast("获取网络数据异常！"));
		app.serverDown(false);
		screen.findViewById(R.id.course_refresh).performClick();
	}

	@Test
	public void theSearchMenuOpensCoursesExamsAndSignRecords() throws Exception {
		SearchActivity search = search(App.STUDENT);
		search.findViewById(R.id.btn_search_course).performClick();
		// Each button is checked only through the intent it starts, without building the target
		// screen.
		assertEquals(CourseActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		search.findViewById(R.id.btn_search_exam).performClick();
		assertEquals(ExamActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		search.findViewById(R.id.btn_search_signed).performClick();
		assertEquals(SearchSignActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCourseWeekLoadsInTwoPassesAndMovesWithRefreshAndThePicker() throws Exception {
		SearchActivity search = search(App.STUDENT);
		search.findViewById(R.id.btn_search_course).performClick();
		CourseActivity course = App.next(search, CourseActivity.class);
		// The first load is complete once seven events arrive, and it took one call to the week
		// action.
		App.waitFor(() -> events(course).size() == 7);
		assertEquals(1, (int) app.server.calls.get("sign/getweekcourse.action"));
		course.findViewById(R.id.course_refresh).performClick();
		// A refresh clears the week at once, before any reply, so the seven events awaited next
		// can only come from the second call.
		assertEquals(0, events(course).size());
		App.waitFor(() -> events(course).size() == 7);
		assertEquals(2, (int) app.server.calls.get("sign/getweekcourse.action"));
		assertEquals("体育", events(course).get(0).getName());
		WeekView.MonthChangeListener months = ReflectionHelpers.getField(course.findViewById(R.id.weekView), "mMonthChangeListener");
		LocalDate later = TODAY.plusMonths(3);
		// Three months ahead of today the month listener returns no events.
		assertEquals(0, months.onMonthChange(later.getYear(), later.getMonthValue()).size());
		// 30 December 2026 is a Wednesday, and the picked week's first event falls on Sunday the
		// 27th, in line with Sunday's 体育 coming first in the opening week.
		pick(course.findViewById(R.id.course_seldate), 2026, 11, 30);
		App.waitFor(() -> events(course).size() == 7);
		assertEquals(27, events(course).get(0).getStartTime().get(java.util.Calendar.DAY_OF_MONTH));
		assertEquals(3, (int) app.server.calls.get("sign/getweekcourse.action"));
		tap(course, events(course).get(0));
		ShowCourseActivity shown = App.next(course, ShowCourseActivity.class);
		assertEquals("体育", text(shown, R.id.course_subject));
		assertTrue(text(shown, R.id.course_message).contains("任课教师：陈老师"));
		// After the failed refresh the week must fill again to seven events, so a failed load
		// leaves the screen able to recover.
		refreshAfterAFailure(course);
		App.waitFor(() -> events(course).size() == 7);
	}

	@Test
	public void theExamWeekShowsExamsThatOpenTheirDetails() throws Exception {
		SearchActivity search = search(App.STUDENT);
		search.findViewById(R.id.btn_search_exam).performClick();
		ExamActivity exam = App.next(search, ExamActivity.class);
		App.waitFor(() -> events(exam).size() == 1);
		assertEquals("高等数学期末考试", events(exam).get(0).getName());
		tap(exam, events(exam).get(0));
		ShowExamActivity shown = App.next(exam, ShowExamActivity.class);
		// The detail text carries the exam's start and end times, here 09:00 to 11:00.
		assertTrue(text(shown, R.id.course_message).contains("考试时间：09:00 - 11:00"));
		exam.findViewById(R.id.course_refresh).performClick();
		// The exam screen's refresh goes through the same week action, so its count moves from 1
		// to 2.
		App.waitFor(() -> app.server.calls.get("sign/getweekcourse.action") == 2 && events(exam).size() > 0);
		// The size after refresh is kept so the recovery wait below can compare against it.
		int week = events(exam).size();
		refreshAfterAFailure(exam);
		App.waitFor(() -> events(exam).size() == week);
	}

	@Test
	public void ownSignRecordsShowTheirStatesTotalsAndDetails() throws Exception {
		SearchCourseSignActivity signs = records(App.STUDENT, R.id.btn_search_coursesign, SearchCourseSignActivity.class);
		App.waitFor(() -> events(signs).size() == 7);
		assertEquals("课程签到", text(signs, R.id.searchsign_title));
		// Before any edit, all seven records of the week are unsigned.
		assertEquals("总计：未签7次。", text(signs, R.id.textview_note));
		String[] byWeekday = { "高等数学", "大学英语", "数据结构", "线性代数", "操作系统", "计算机网络", "体育" };
		// getValue() runs from Monday as 1 to Sunday as 7, so minus one indexes the array; the
		// first event is today's subject, followed by CRLF and its state.
		assertEquals(byWeekday[TODAY.getDayOfWeek().getValue() - 1] + "\r\n未签", events(signs).get(0).getName());
		// Month 11 is December, so this picks Wednesday 16 December 2026, whose week starts on
		// Sunday the 13th.
		pick(signs.findViewById(R.id.course_seldate), 2026, 11, 16);
		App.waitFor(() -> events(signs).size() == 7 && events(signs).get(0).getStartTime().get(java.util.Calendar.DAY_OF_MONTH) == 13);
		LocalDate thursday = LocalDate.of(2026, 12, 17);
		// 17 December is that week's Thursday and the 18th its Friday; the server's records are
		// edited directly, and the refresh below fetches the change.
		app.server.signs.values().stream().filter(s -> s.subject.equals("线性代数") && s.date.equals(thursday)).findFirst().get().state = "3";
		app.server.signs.values().stream().filter(s -> s.subject.equals("操作系统") && s.date.equals(thursday.plusDays(1))).findFirst().get().state = "1";
		signs.findViewById(R.id.course_refresh).performClick();
		// With one record set to state 3 and one to state 1, the note counts five unsigned and one
		// on leave out of seven; the state-1 record appears in neither count.
		App.waitFor(() -> text(signs, R.id.textview_note).equals("总计：未签5次,请假1次。"));
		tap(signs, events(signs).stream().filter(e -> e.getName().equals("线性代数\r\n请假")).findFirst().get());
		ShowSignedActivity shown = App.next(signs, ShowSignedActivity.class);
		assertTrue(text(shown, R.id.course_message).contains("签到状态：请假"));
		refreshAfterAFailure(signs);
		App.waitFor(() -> text(signs, R.id.textview_note).equals("总计：未签5次,请假1次。") && events(signs).size() == 7);
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.student_list);
	}

	static int rows(Activity screen) {
		// The adapter counts a header and a footer besides the records, so two are taken off; for
		// example, 12 items mean 10 records.
		return list(screen).getAdapter().getCount() - 2;
	}

	static void loadMore(Activity screen) {
		RefreshListView view = (RefreshListView) list(screen);
		// Selecting the last position brings the footer into view, and the wait makes sure it is
		// laid out before the scroll state is sent.
		view.setSelection(view.getCount() - 1);
		App.waitFor(() -> view.getLastVisiblePosition() == view.getCount() - 1);
		// The idle state goes straight to the list's scroll listener, and with the footer visible
		// the test expects it to fetch the next page.
		view.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void theTeacherPagesAClassSubjectsRecordsAndSetsCheckedOnesOnLeave() throws Exception {
		StudentsignedActivity signed = records(App.TEACHER, R.id.btn_search_coursesign, StudentsignedActivity.class);
		// The screen opens on three records before any date range is set.
		App.waitFor(() -> rows(signed) == 3);
		// With no checkbox ticked, the leave button shows the choose-a-student toast and sends
		// nothing.
		signed.findViewById(R.id.manageclazz_signleave).performClick();
		assertEquals("请选择学生", ShadowToast.getTextOfLatestToast());
		((EditText) signed.findViewById(R.id.input_begindate)).setText("2026-11-01");
		// The range 1 November to 15 December 2026 holds 21 records, which arrive as 10, then 20
		// after one more page, then 21.
		pick(signed.findViewById(R.id.input_enddate), 2026, 11, 15);
		App.waitFor(() -> rows(signed) == 10);
		assertEquals("高等数学", ((Spinner) signed.findViewById(R.id.spinner_subject)).getSelectedItem());
		loadMore(signed);
		App.waitFor(() -> rows(signed) == 20);
		loadMore(signed);
		App.waitFor(() -> rows(signed) == 21);
		// Position 1 is the first record, because position 0 is the header.
		View row = list(signed).getAdapter().getView(1, null, list(signed));
		assertEquals("未签", ((TextView) row.findViewById(R.id.signed_state)).getText().toString());
		row.findViewById(R.id.signed_cb).performClick();
		// Binding position 2 into the same recycled view shows it unchecked while position 1 stays
		// checked, so the tick belongs to the position, not to the view.
		assertFalse(((CheckBox) list(signed).getAdapter().getView(2, row, list(signed)).findViewById(R.id.signed_cb)).isChecked());
		assertTrue(((CheckBox) list(signed).getAdapter().getView(1, row, list(signed)).findViewById(R.id.signed_cb)).isChecked());
		signed.findViewById(R.id.manageclazz_signleave).performClick();
		// Registering leave reloads the first page of ten, with the ticked record now on leave,
		// and exactly one server record moves to state 3.
		App.waitFor(() -> rows(signed) == 10 && "请假".equals(((TextView) list(signed).getAdapter().getView(1, null, list(signed)).findViewById(R.id.signed_state)).getText().toString()));
		assertEquals(1, app.server.signs.values().stream().filter(s -> s.state.equals("3")).count());
		// The ticks are cleared after a registration, so a second click finds no student chosen.
		signed.findViewById(R.id.manageclazz_signleave).performClick();
		assertEquals("请选择学生", ShadowToast.getTextOfLatestToast());
	}

	/** Picks a spinner's item as the user does, before any reply to an earlier pick came. */
	static void choose(Activity screen, int spinner, int position) {
		Spinner view = (Spinner) screen.findViewById(spinner);
		// Calling the listener directly fires a pick even when the spinner already shows that
		// item, and does so before an earlier pick's reply has arrived.
		view.getOnItemSelectedListener().onItemSelected(view, null, position, position);
	}

	/** Puts a finger on the list's second row. */
	static void touchSecondRow(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Child 0 is the header, so child 2 is the second record; the press lands two pixels below
		// its top and CANCEL ends the gesture without a click.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, list.getChildAt(2).getTop() + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, list.getChildAt(2).getTop() + 2, 0));
	}

	@Test
	public void theTeachersRecordsStandWhenTheServerDoesNotAnswer() throws Exception {
		StudentsignedActivity signed = records(App.TEACHER, R.id.btn_search_coursesign, StudentsignedActivity.class);
		App.waitFor(() -> rows(signed) == 3);
		// A record is ticked before the server goes down, so the leave request is actually sent
		// and fails.
		list(signed).getAdapter().getView(1, null, list(signed)).findViewById(R.id.signed_cb).performClick();
		app.serverDown(true);
		signed.findViewById(R.id.manageclazz_signleave).performClick();
		App.waitFor(() -> "登记失败！".equals(ShadowToast.getTextOfLatestToast()));
		// The subject pick, the row touch and the class pick all happen while nothing the screen
		// asks for can be answered.
		choose(signed, R.id.spinner_subject, 0);
		touchSecondRow(list(signed));
		choose(signed, R.id.spinner_clazz, 0);
		// A second, fresh screen starts while the server is down, and App.settle lets pending work
		// finish before the counts are read.
		Robolectric.buildActivity(StudentsignedActivity.class).setup();
		App.settle();
		// Failed reloads leave the first screen with no records and an empty subject spinner,
		// rather than the data it showed before.
		assertEquals(0, rows(signed));
		assertEquals(0, ((Spinner) signed.findViewById(R.id.spinner_subject)).getCount());
	}

	@Test
	public void theDormRecordsStandWhenTheServerDoesNotAnswer() throws Exception {
		StudentdormActivity dorm = records(App.TEACHER, R.id.btn_search_dormsign, StudentdormActivity.class);
		App.waitFor(() -> rows(dorm) == 2);
		app.serverDown(true);
		// Same sequence as for class records, with the dorm spinner taking the subject spinner's
		// place.
		choose(dorm, R.id.spinner_dorm, 0);
		touchSecondRow(list(dorm));
		choose(dorm, R.id.spinner_clazz, 0);
		Robolectric.buildActivity(StudentdormActivity.class).setup();
		App.settle();
		assertEquals(0, rows(dorm));
		assertEquals(0, ((Spinner) dorm.findViewById(R.id.spinner_dorm)).getCount());
	}

	@Test
	public void theTeacherPagesADormsRecords() throws Exception {
		StudentdormActivity dorm = records(App.TEACHER, R.id.btn_search_dormsign, StudentdormActivity.class);
		App.waitFor(() -> rows(dorm) == 2);
		// The dorm spinner starts on its first dorm.
		assertEquals("1号楼101", ((Spinner) dorm.findViewById(R.id.spinner_dorm)).getSelectedItem());
		((EditText) dorm.findViewById(R.id.input_begindate)).setText("2026-12-09");
		// End month 11 is December, so the range is 9 to 14 December 2026, and it yields 12
		// records: 10, then 2 more after paging.
		pick(dorm.findViewById(R.id.input_enddate), 2026, 11, 14);
		App.waitFor(() -> rows(dorm) == 10);
		loadMore(dorm);
		App.waitFor(() -> rows(dorm) == 12);
		assertEquals("张伟", ((TextView) list(dorm).getAdapter().getView(1, null, list(dorm)).findViewById(R.id.signed_name)).getText().toString());
	}

	@Test
	public void theTeacherGivesCheckedStudentsLeaveForTheDates() throws Exception {
		// A fixed clock is used here rather than today's date.
		app = new App("2026-12-16 10:00:00");
		ManageclazzActivity leave = app.openTab(App.TEACHER, 5);
		// This list has no header or footer, so its count is compared directly and position 0 is a
		// student.
		App.waitFor(() -> list(leave).getAdapter().getCount() == 3);
		leave.findViewById(R.id.manageclazz_signleave).performClick();
		assertEquals("请选择学生", ShadowToast.getTextOfLatestToast());
		View row = list(leave).getAdapter().getView(1, null, list(leave));
		assertEquals("李娜", ((TextView) row.findViewById(R.id.friendlist_name)).getText().toString());
		row.findViewById(R.id.friendlist_cb).performClick();
		Spinner clazzs = (Spinner) leave.findViewById(R.id.spinner_clazz);
		// Switching class reloads the list, and the click below shows the choose-a-student toast
		// again, so a tick does not survive a class change.
		clazzs.setSelection(1);
		App.waitFor(() -> "赵强".equals(text(list(leave).getAdapter().getView(0, null, list(leave)), R.id.friendlist_name)));
		// Resetting the toasts makes the next assertion see this click's toast rather than the
		// identical earlier one.
		ShadowToast.reset();
		leave.findViewById(R.id.manageclazz_signleave).performClick();
		assertEquals("请选择学生", ShadowToast.getTextOfLatestToast());
		clazzs.setSelection(0);
		App.waitFor(() -> "张伟".equals(text(list(leave).getAdapter().getView(0, null, list(leave)), R.id.friendlist_name)));
		list(leave).getAdapter().getView(1, row, list(leave)).findViewById(R.id.friendlist_cb).performClick();
		leave.findViewById(R.id.manageclazz_signleave).performClick();
		App.waitFor(() -> "登记成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Every record of the user whose id ends in 02 is now on leave, and the total of three in
		// state 3 shows no other user's records changed.
		assertTrue(app.server.signs.values().stream().filter(s -> s.user.endsWith("02")).allMatch(s -> s.state.equals("3")));
		assertEquals(3, app.server.signs.values().stream().filter(s -> s.state.equals("3")).count());
		app.serverDown(true);
		leave.findViewById(R.id.manageclazz_signleave).performClick();
		App.waitFor(() -> "登记失败！".equals(ShadowToast.getTextOfLatestToast()));
		clazzs.setSelection(1);
		// With the server down, switching class leaves the list empty instead of keeping the old
		// class's rows.
		App.waitFor(() -> list(leave).getAdapter().getCount() == 0);
		// A new screen built while the server is down must still start and settle.
		Robolectric.buildActivity(ManageclazzActivity.class).setup();
		App.settle();
	}
}
