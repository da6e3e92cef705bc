/*
 * Tests the today's-sign tab and the sign page under Robolectric against the in-process server, as
 * a student and as a teacher. Each test sets the server clock through App, opens tab 0, and
 * reaches TosignActivity either by clicking a list row or by building the activity from the extras
 * it reads: "data", a 20-item list whose first item is the record id, or "tosignid". Signing works
 * by handing constructed iBeacon scan records to the LE scan callback the page registers with the
 * Bluetooth shadow. Results are checked on screen and in the server's sign records, which tests
 * also edit to set states before a reload.
 */
package com.obnoria.rollcall.todaysign;

import static com.obnoria.rollcall.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoria.rollcall.App;
import com.obnoria.rollcall.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.RollcallServer.Sign;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
	/**
	 * Assigned by each test through todaysSigns or directly, and closed after every test.
	 */
	App app;

	@After
	public void tearDown() {
		app.close();
	}

	/** Signs in and opens today's signs. */
	ListView signList(String phonecode) {
		TodaysignActivity today = app.openTab(phonecode, 0);
		return (ListView) today.findViewById(R.id.tosign_lists);
	}

	/** Signs in as the student at the given server time and opens today's signs. */
	ListView todaysSigns(String now) throws Exception {
		app = new App(now);
		ListView list = signList(App.STUDENT);
		// More than two items means the header, the footer and at least one sign row have loaded.
		App.waitFor(() -> list.getAdapter().getCount() > 2);
		return list;
	}

	/** Taps a row of today's signs and opens the sign page it asks for. */
	static TosignActivity open(ListView list, int position) {
		// performItemClick needs the row's laid-out child view, so the wait lasts until the list
		// has created that many children.
		App.waitFor(() -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, position);
		return App.next((Activity) list.getContext(), TosignActivity.class);
	}

	/** The scan record of an iBeacon: UUID at bytes 9 to 24, major 25 and 26, minor 27 and 28. */
	static byte[] beacon(String uuid, int major, int minor) {
		// Every byte outside the UUID, major and minor stays zero.
		byte[] record = new byte[30];
		String hex = uuid.replace("-", "");
		for (int i = 0; i < 16; i++) {
			// Each pair of hex digits becomes one byte; the cast keeps the low eight bits, so
			// values above 127 become negative bytes.
			record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Major and minor are written high byte first; for example, major 1 gives bytes 0 and 1,
		// and minor 2 gives bytes 0 and 2.
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		return record;
	}

	@Test
	public void todaysSignsShowCourseTeacherRoomTimeAndState() throws Exception {
		// At 13:50 the first sign row, position 1, is the 14:00–15:40 class, still waiting to be
		// signed.
		ListView list = todaysSigns("2026-12-16 13:50:00");
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("数据结构", text(row, R.id.tosignlist_subjectna));
		assertEquals("陈老师", text(row, R.id.tosignlist_teacherna));
		assertEquals("A101", text(row, R.id.tosignlist_clazzroomna));
		assertEquals("14:00--15:40", text(row, R.id.tosignlist_time));
		assertEquals("待签", text(row, R.id.tosignlist_sstate));
		// A pending state gets this colour; a signed state gets a different one, as the reload
		// test checks.
		assertEquals(Color.parseColor("#ff536d"), ((TextView) row.findViewById(R.id.tosignlist_sstate)).getCurrentTextColor());
	}

	@Test
	public void signingByTheRoomsBeaconPostsTheKeyAndMarksItSigned() throws Exception {
		ListView list = todaysSigns("2026-12-16 13:50:00");
		TosignActivity sign = open(list, 1);
		View button = sign.findViewById(R.id.tosign_sigin);
		// The sign button appears only after the page has loaded the record and the time falls
		// inside the signing window.
		App.waitFor(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		BluetoothAdapter adapter = ((BluetoothManager) sign.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The click starts an LE scan, and the test takes the one callback the page registered
		// with the shadow adapter.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
		scan.onLeScan(adapter.getRemoteDevice("00:00:00:00:07:B2"), -60,
				beacon("fda50693-a4e2-4fb1-afcf-c6eb07647825", 1, 2));
		// The always-true wait only lets the scan's effects run before the state is checked; a
		// beacon with minor 2 leaves the page pending.
		App.waitFor(() -> true);
		assertEquals("待签", text(sign, R.id.tosign_state));
		// The same address and UUID with minor 1 signs the page, and the server record moves to
		// state 1.
		scan.onLeScan(adapter.getRemoteDevice("00:00:00:00:07:B2"), -60,
				beacon("fda50693-a4e2-4fb1-afcf-c6eb07647825", 1, 1));
		App.waitFor(() -> text(sign, R.id.tosign_state).equals("已签"));
		assertTrue(app.server.signs.values().stream().anyMatch(s -> s.subject.equals("数据结构") && s.state.equals("1")));
	}

	Sign record(String user, String subject) {
		// Matches the user by the end of its id, so "01" picks the first user's record; get throws
		// when no record matches.
		return app.server.signs.values().stream().filter(r -> r.user.endsWith(user) && r.subject.equals(subject)).findFirst().get();
	}

	@Test
	public void pullingDownAndComingBackFromASignReloadTheList() throws Exception {
		ListView list = todaysSigns("2026-12-16 13:50:00");
		// The server record is edited before the pull, so the reload must fetch the change.
		record("01", "数据结构").state = "1";
		App.pull(list);
		App.waitFor(() -> text(list.getAdapter().getView(1, null, list), R.id.tosignlist_sstate).equals("已签"));
		TextView state = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tosignlist_sstate);
		assertEquals(Color.parseColor("#04cfaa"), state.getCurrentTextColor());
		TosignActivity sign = open(list, 2);
		// The state changes while the sign page is open, so the list can only show it through a
		// reload on return.
		record("01", "寝室签到").state = "2";
		sign.findViewById(R.id.tosign_return).performClick();
		App.returnTo((Activity) list.getContext(), sign);
		App.waitFor(() -> text(list.getAdapter().getView(2, null, list), R.id.tosignlist_sstate).equals("补签"));
	}

	@Test
	public void aBeaconOfAnotherRoomSignsNothing() throws Exception {
		ListView list = todaysSigns("2026-12-16 13:50:00");
		TosignActivity sign = open(list, 1);
		App.waitFor(() -> sign.findViewById(R.id.tosign_sigin).getVisibility() == View.VISIBLE);
		sign.findViewById(R.id.tosign_sigin).performClick();
		BluetoothAdapter adapter = ((BluetoothManager) sign.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(adapter.getRemoteDevice("00:00:00:00:01:02"), -60,
				beacon("fda50693-a4e2-4fb1-afcf-c6eb07647825", 1, 2));
		App.waitFor(() -> true);
		// The record is still in state 0, and the scan callback is still registered, so the page
		// keeps scanning after a beacon that doesn't match.
		assertEquals("0", record("01", "数据结构").state);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	/** Each type's window, with the app's clock at 12:00: begin, end and whether the button shows. */
	@Test
	public void theSignButtonShowsOnlyInsideEachTypesWindow() throws Exception {
		app = new App("2026-12-16 12:00:00");
		// The offset is 12:00 on that day minus the real clock, which puts the app's clock at
		// 12:00.
		app.myapp.setTime_delayed(java.sql.Timestamp.valueOf("2026-12-16 12:00:00").getTime() - System.currentTimeMillis());
		// Each row gives type, begin, end and whether the button shows; for example, type 0
		// beginning at 12:15, 15 minutes ahead, shows, while 12:25 and 11:49 don't, and type 1
		// ending at 11:45 shows while ending at 11:25 doesn't.
		String[][] cases = { { "0", "12:15", "13:00", "1" }, { "0", "12:25", "13:00", "0" }, { "0", "11:49", "13:00", "0" },
				{ "1", "11:00", "11:45", "1" }, { "1", "10:00", "11:25", "0" }, { "2", "11:50", "12:30", "1" },
				{ "2", "12:01", "12:30", "0" }, { "3", "11:50", "12:30", "1" }, { "3", "11:00", "11:59", "0" },
				{ "10", "12:15", "14:00", "1" }, { "10", "11:59", "14:00", "0" }, { "11", "12:15", "14:00", "1" },
				{ "11", "11:49", "14:00", "0" } };
		for (String[] c : cases) {
			// Item 1 is the type, item 2 the date, and items 3 and 4 begin and end; the other
			// fields are fixed.
			ArrayList<String> data = new ArrayList<>(Arrays.asList("x", c[0], "2026-12-16", c[1], c[2], "", "张伟", "c3_2026-12-16",
					"", "A101", "k", "", "数据结构", "", "陈老师", "0", "", "", "", ""));
			TosignActivity sign = Robolectric.buildActivity(TosignActivity.class,
					new android.content.Intent().putExtra("data", data)).setup().get();
			// Visibility is read only once the time text shows that the page has bound its data.
			App.waitFor(() -> text(sign, R.id.tosign_time).length() > 0);
			// The message names the failing case.
			assertEquals(Arrays.toString(c), c[3].equals("1"), sign.findViewById(R.id.tosign_sigin).getVisibility() == View.VISIBLE);
			sign.finish();
		}
	}

	/** The position of the first row of today's signs whose state reads the given text. */
	static int rowOf(ListView list, String state) {
		return rowOf(list, R.id.tosignlist_sstate, state);
	}

	static int rowOf(ListView list, int field, String value) {
		// Position 0 and the last position are the header and footer, so only sign rows are
		// compared; -1 means no row matched.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			if (text(list.getAdapter().getView(i, null, list), field).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/** Li Na, invited twice by Zhang Wei, accepts the first invitation and refuses the second. */
	@Test
	public void anInvitationIsAcceptedOrRefused() throws Exception {
		app = new App("2026-12-16 13:00:00");
		String liNa = "u0000000000000000000000000000002,";
		// Two bookings in different rooms and slots by the user whose id ends in 1, each inviting
		// the user whose id ends in 2; the invitee list ends with a comma.
		app.server.book("u0000000000000000000000000000001", "rm2_2026-12-16_14:00_15:40", liNa);
		app.server.book("u0000000000000000000000000000001", "rm1_2026-12-16_16:00_17:40", liNa);
		// Signs in with the invitee's phone code.
		ListView list = signList("13800000002");
		App.waitFor(() -> rowOf(list, "待接受") > 0);
		assertEquals("张伟邀请你一起自习", text(list.getAdapter().getView(rowOf(list, "待接受"), null, list), R.id.tosignlist_note));
		int first = rowOf(list, "待接受");
		TosignActivity sign = open(list, first);
		// The page's notes start with CRLF before the invitation text.
		assertEquals("\r\n张伟邀请你一起自习", text(sign, R.id.tosign_notes));
		sign.findViewById(R.id.tosign_agree).performClick();
		App.waitFor(() -> text(sign, R.id.tosign_state).equals("待签"));
		// Item 0 of the page's data is the record id, the key into the server's sign map.
		Sign accepted = app.server.signs.get(sign.getIntent().getStringArrayListExtra("data").get(0));
		assertEquals("0", accepted.state);
		// Accepting leaves the invitee's name and a code at the end of the inviter record's notes.
		assertTrue(app.server.signs.get(accepted.inviter).notes.endsWith("李娜,1"));

		sign.findViewById(R.id.tosign_return).performClick();
		App.returnTo((Activity) list.getContext(), sign);
		// Returning reloads the list, so the accepted row now reads pending.
		App.waitFor(() -> text(list.getAdapter().getView(first, null, list), R.id.tosignlist_sstate).equals("待签"));
		TosignActivity refused = open(list, rowOf(list, "待接受"));
		String id = refused.getIntent().getStringArrayListExtra("data").get(0);
		String inviter = app.server.signs.get(id).inviter;
		refused.findViewById(R.id.tosign_refuse).performClick();
		App.waitFor(refused::isFinishing);
		// Refusing finishes the page and deletes the invitee's record, and the inviter's notes end
		// with a different code from the one acceptance left.
		assertNull(app.server.signs.get(id));
		assertTrue(app.server.signs.get(inviter).notes.endsWith("李娜,8"));
	}

	@Test
	public void aSelfStudyBookingIsCancelledBeforeItBegins() throws Exception {
		app = new App("2026-12-16 13:00:00");
		// An empty invitee list books for the first user alone, from 16:00, which is still ahead
		// of 13:00.
		app.server.book("u0000000000000000000000000000001", "rm1_2026-12-16_16:00_17:40", "");
		ListView list = signList(App.STUDENT);
		// More than four items means the booking's row has loaded along with the others.
		App.waitFor(() -> list.getAdapter().getCount() > 4);
		TosignActivity sign = open(list, rowOf(list, R.id.tosignlist_subjectna, "自习"));
		App.waitFor(() -> sign.findViewById(R.id.tosign_cancel).getVisibility() == View.VISIBLE);
		app.serverDown(true);
		sign.findViewById(R.id.tosign_cancel).performClick();
		App.waitFor(() -> "取消预定失败！".equals(ShadowToast.getTextOfLatestToast()));
		app.serverDown(false);
		// A failed cancel keeps the button visible, so the cancel can be retried.
		App.waitFor(() -> sign.findViewById(R.id.tosign_cancel).getVisibility() == View.VISIBLE);
		sign.findViewById(R.id.tosign_cancel).performClick();
		App.waitFor(sign::isFinishing);
		assertFalse(app.server.signs.values().stream().anyMatch(r -> r.subject.equals("自习")));
	}

	TosignActivity signedClassAfterItsEnd() throws Exception {
		// By 16:00 the 14:00–15:40 class has ended, which is when the page offers rating.
		ListView list = todaysSigns("2026-12-16 16:00:00");
		record("01", "数据结构").state = "1";
		TosignActivity sign = Robolectric.buildActivity(TosignActivity.class, new android.content.Intent()
				.putExtra("tosignid", record("01", "数据结构").id)).setup().get();
		App.waitFor(() -> sign.findViewById(R.id.tosign_comment).getVisibility() == View.VISIBLE);
		sign.findViewById(R.id.tosign_comment).performClick();
		return sign;
	}

	static void rate(int choice, String comment) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's content holds the radio group as child 0 and the comment field as child 1;
		// choice is the radio button's index.
		android.widget.LinearLayout views = (android.widget.LinearLayout) shadowOf(dialog).getView();
		((RadioButton) ((android.widget.RadioGroup) views.getChildAt(0)).getChildAt(choice)).performClick();
		((android.widget.EditText) views.getChildAt(1)).setText(comment);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aSignedClassIsRatedOnceItHasEnded() throws Exception {
		TosignActivity sign = signedClassAfterItsEnd();
		rate(1, "讲得清楚");
		// Choice 1 is stored as evaluate "1", together with the comment.
		App.waitFor(() -> "1".equals(record("01", "数据结构").evaluate));
		assertEquals("讲得清楚", record("01", "数据结构").comment);
		App.waitFor(() -> "评价成功!".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful rating the button is gone.
		assertEquals(View.GONE, sign.findViewById(R.id.tosign_comment).getVisibility());
	}

	@Test
	public void aFailedRatingBringsTheButtonBack() throws Exception {
		TosignActivity sign = signedClassAfterItsEnd();
		// Presetting evaluate before the rating is sent makes the request fail, as the toast below
		// shows, and the button then returns for another try.
		record("01", "数据结构").evaluate = "2";
		rate(0, "");
		App.waitFor(() -> "评价失败！".equals(ShadowToast.getTextOfLatestToast()));
		App.waitFor(() -> sign.findViewById(R.id.tosign_comment).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theTeachersMakeUpSignOpensTheCoursesStudentsToSignAndUnsign() throws Exception {
		app = new App("2026-12-16 15:50:00");
		ListView list = signList(App.TEACHER);
		App.waitFor(() -> list.getAdapter().getCount() > 3);
		TosignActivity sign = open(list, rowOf(list, R.id.tosignlist_subjectna, "数据结构"));
		// At 15:50 the teacher's page for the ended class shows the make-up state.
		assertEquals("待补签", text(sign, R.id.tosign_state));
		App.waitFor(() -> sign.findViewById(R.id.tosign_sigin).getVisibility() == View.VISIBLE);
		sign.findViewById(R.id.tosign_sigin).performClick();
		BluetoothAdapter adapter = ((BluetoothManager) sign.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A matching beacon with minor 1 opens the course's student list for the teacher instead
		// of signing.
		shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(adapter.getRemoteDevice("00:00:00:00:07:B2"), -60,
				beacon("fda50693-a4e2-4fb1-afcf-c6eb07647825", 1, 1));
		App.waitFor(() -> shadowOf(sign).peekNextStartedActivity() != null);
		TeacherManageActivity manage = App.next(sign, TeacherManageActivity.class);
		ListView students = (ListView) manage.findViewById(R.id.coursestudent_list);
		// This list has no header, so position 0 is the first student.
		App.waitFor(() -> students.getAdapter().getCount() == 3);
		View row = students.getAdapter().getView(0, null, students);
		assertEquals("张伟", text(row, R.id.textview_name));
		row.findViewById(R.id.button_sign).performClick();
		// Make-up signing sets the record to state 2 and swaps the row to its cancel button;
		// cancelling sets it back to 0.
		App.waitFor(() -> record("01", "数据结构").state.equals("2"));
		App.waitFor(() -> students.getAdapter().getView(0, null, students).findViewById(R.id.button_cancel).getVisibility() == View.VISIBLE);
		students.getAdapter().getView(0, null, students).findViewById(R.id.button_cancel).performClick();
		App.waitFor(() -> record("01", "数据结构").state.equals("0"));
		App.waitFor(() -> students.getAdapter().getView(0, null, students).findViewById(R.id.button_sign).getVisibility() == View.VISIBLE);
		app.serverDown(true);
		students.getAdapter().getView(0, null, students).findViewById(R.id.button_sign).performClick();
		App.waitFor(() -> "补签失败！".equals(ShadowToast.getTextOfLatestToast()));
		manage.findViewById(R.id.coursestudent_refresh).performClick();
		// A refresh with the server down leaves the student list empty.
		App.waitFor(() -> students.getAdapter().getCount() == 0);
	}
}
