/*
 * Tests the room-booking tab with the server set to a later time of day than the other suites. The
 * student opens channel 1, where the campus, time and room spinners and the friend list fill from
 * server replies. Booking is then tried with the server down and up, and the new record opens in
 * TosignActivity.
 */
package com.obnoria.rollcall.reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.rollcall.App;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.todaysign.TosignActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReserveTest {
	App app;

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void aRoomIsBookedWithACheckedFriendAndTheNewRecordOpens() throws Exception {
		app = new App("2026-12-16 10:30:00");
		ReserveActivity reserve = app.openTab(App.STUDENT, 1);
		reserve.findViewById(R.id.reserve_reserve).performClick();
		// Booking before any room has loaded shows the room prompt.
		assertEquals(" 请选择自习教室 ", ShadowToast.getTextOfLatestToast());
		Spinner times = (Spinner) reserve.findViewById(R.id.spinner_time);
		Spinner rooms = (Spinner) reserve.findViewById(R.id.spinner_clazzroom);
		App.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 2);
		Spinner campus = (Spinner) reserve.findViewById(R.id.spinner_campus);
		assertEquals("南校区", campus.getSelectedItem());
		assertEquals(4, times.getAdapter().getCount());
		assertEquals("10:00-11:40", times.getAdapter().getItem(0));
		// The first room label reads A101[0/2]. Switching to the second campus selects B201[0/20]
		// and the 14:30-16:10 slot.
		assertEquals("A101[0/2]", rooms.getAdapter().getItem(0));
		campus.setSelection(1);
		App.waitFor(() -> "B201[0/20]".equals(rooms.getSelectedItem()));
		assertEquals("14:30-16:10", times.getSelectedItem());
		ListView friends = (ListView) reserve.findViewById(R.id.friend_list);
		// This friend adapter has no extra positions, so getView(0) is 李娜's row.
		App.waitFor(() -> friends.getAdapter().getCount() == 3);
		View liNa = friends.getAdapter().getView(0, null, friends);
		assertEquals("李娜", ((TextView) liNa.findViewById(R.id.friendlist_name)).getText().toString());
		liNa.findViewById(R.id.friendlist_cb).performClick();
		App.waitFor(() -> true);
		// The same row view is recycled for position 1, where it shows unchecked, and for position
		// 0, where it shows checked. The check follows the position, not the view.
		assertFalse(((CheckBox) friends.getAdapter().getView(1, liNa, friends).findViewById(R.id.friendlist_cb)).isChecked());
		assertTrue(((CheckBox) friends.getAdapter().getView(0, liNa, friends).findViewById(R.id.friendlist_cb)).isChecked());
		app.serverDown(true);
		reserve.findViewById(R.id.reserve_reserve).performClick();
		// A failed booking only shows a toast. The working booking below then starts
		// TosignActivity.
		App.waitFor(() -> "预订失败！".equals(ShadowToast.getTextOfLatestToast()));
		app.serverDown(false);
		reserve.findViewById(R.id.reserve_reserve).performClick();
		App.waitFor(() -> shadowOf(reserve).peekNextStartedActivity() != null);
		TosignActivity booked = App.next(reserve, TosignActivity.class);
		assertEquals(View.VISIBLE, booked.findViewById(R.id.linearlayout_success).getVisibility());
		App.waitFor(() -> ((TextView) booked.findViewById(R.id.tosign_notes)).length() > 0);
		assertEquals("\r\n李娜待确定。", ((TextView) booked.findViewById(R.id.tosign_notes)).getText().toString());
		// The server's new sign begins at 14:30, the start of the selected slot.
		assertEquals("14:30", app.server.signs.get(booked.getIntent().getStringExtra("tosignid")).begin);
	}

	@Test
	public void theScreenStandsWhenTheServerDoesNotAnswer() throws Exception {
		app = new App("2026-12-16 10:30:00");
		ReserveActivity reserve = app.openTab(App.STUDENT, 1);
		Spinner times = (Spinner) reserve.findViewById(R.id.spinner_time);
		App.waitFor(() -> times.getAdapter() != null && times.getAdapter().getCount() == 4);
		app.serverDown(true);
		((Spinner) reserve.findViewById(R.id.spinner_campus)).setSelection(1);
		// With the server down, changing campus empties the time spinner instead of keeping the
		// old slots.
		App.waitFor(() -> times.getAdapter().getCount() == 0);
		// A fresh ReserveActivity with no server gets no campuses or friends, and the screen still
		// builds.
		ReserveActivity again = Robolectric.buildActivity(ReserveActivity.class).setup().get();
		App.settle();
		assertEquals(0, ((Spinner) again.findViewById(R.id.spinner_campus)).getCount());
		assertEquals(0, ((ListView) again.findViewById(R.id.friend_list)).getCount());
	}
}
