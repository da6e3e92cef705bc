/*
 * Drives the friend tab against RollcallServer. friends() creates the App, signs in the student,
 * opens channel 3 and waits for seven adapter items. row and names skip one leading and one
 * trailing adapter position. Tests change server.friends directly and then wait until the list or
 * the server reflects the action. frame turns a zxing BitMatrix into a camera preview buffer for
 * the scan test.
 */
package com.obnoria.rollcall.friend;

import static com.obnoria.rollcall.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obnoria.rollcall.App;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.ClearEditText;
import com.obnoria.rollcall.xview.SideBar;
import com.obnoria.rollcall.xview.zxing.CaptureActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.RollcallServer.Friend;

@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	App app;

	@After
	public void tearDown() {
		app.close();
	}

	FriendActivity friends() throws Exception {
		app = new App("2026-12-16 10:00:00");
		FriendActivity friends = app.openTab(App.STUDENT, 3);
		// Seven items means the five friends plus the two extra adapter positions.
		App.waitFor(() -> list(friends).getAdapter().getCount() == 7);
		return friends;
	}

	static ListView list(FriendActivity friends) {
		return (ListView) friends.findViewById(R.id.friend_list);
	}

	static View row(FriendActivity friends, int i) {
		// Offset i + 1 skips the leading position. A null convertView makes the adapter inflate a
		// fresh row each time.
		return list(friends).getAdapter().getView(i + 1, null, list(friends));
	}

	/** The names in the list, as shown. */
	static String names(FriendActivity friends) {
		// The array excludes the two extra positions. With seven items it holds five names.
		String[] names = new String[list(friends).getAdapter().getCount() - 2];
		for (int i = 0; i < names.length; i++) {
			names[i] = text(row(friends, i), R.id.friendlist_name);
		}
		return Arrays.toString(names);
	}

	Friend friendship(String a, String b) {
		// Matches on id suffixes in either direction, so "01" and "05" find the friendship
		// whichever user asked first. Returns null when there is none.
		return app.server.friends.stream().filter(f -> (f.from.endsWith(a) && f.to.endsWith(b)) || (f.from.endsWith(b) && f.to.endsWith(a)))
				.findFirst().orElse(null);
	}

	@Test
	public void friendsAreSortedByPinyinUnderLettersWithHashLast() throws Exception {
		FriendActivity friends = friends();
		assertEquals("[Amy, 李娜, 王芳, 赵强, 9号同学]", names(friends));
		assertEquals("A", text(row(friends, 0), R.id.catalog));
		// 9号同学 starts with a digit, so it falls under the "#" catalog, placed after the letters.
		assertEquals("#", text(row(friends, 4), R.id.catalog));
		assertEquals("已申请", text(row(friends, 2), R.id.note));
		// Row 3 is a request the student can accept, so it shows the agree button. Row 1 is not,
		// so its button is gone.
		assertEquals(View.VISIBLE, row(friends, 3).findViewById(R.id.friendlist_agree).getVisibility());
		assertEquals(View.GONE, row(friends, 1).findViewById(R.id.friendlist_agree).getVisibility());
	}

	@Test
	public void theSideBarJumpsToALetterAndIgnoresALetterWithNoRow() throws Exception {
		FriendActivity friends = friends();
		SideBar bar = (SideBar) friends.findViewById(R.id.sidrbar);
		// A 270-pixel bar gives each index a 10-pixel band. The touch at y = 10 * 23 + 5 = 235
		// lands mid-band on index 23, which the assertion reads as W. The touch at y = 25 lands on
		// index 2, read as B.
		bar.layout(0, 0, 20, 270);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 10 * 23 + 5, 0));
		assertEquals("W", ((TextView) friends.findViewById(R.id.dialog)).getText().toString());
		// Adapter position 3 is 王芳, the first W row: position 0 is the leading position, then Amy,
		// then 李娜.
		assertEquals(3, list(friends).getSelectedItemPosition());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 10 * 2 + 5, 0));
		assertEquals("B", ((TextView) friends.findViewById(R.id.dialog)).getText().toString());
		// No friend files under B, so the move changes the dialog letter but keeps the selection
		// at 3.
		assertEquals(3, list(friends).getSelectedItemPosition());
	}

	@Test
	public void theFilterMatchesNamesAndSpellings() throws Exception {
		FriendActivity friends = friends();
		ClearEditText filter = (ClearEditText) friends.findViewById(R.id.filter_edit);
		filter.setText("李");
		assertEquals("[李娜]", names(friends));
		// The pinyin spelling "zhao" finds 赵强 as well as its characters do.
		filter.setText("zhao");
		assertEquals("[赵强]", names(friends));
		filter.setText("");
		assertEquals("[Amy, 李娜, 王芳, 赵强, 9号同学]", names(friends));
	}

	@Test
	public void refreshAndPullReloadTheList() throws Exception {
		FriendActivity friends = friends();
		// Removing friendship 01-05 on the server drops Amy once the refresh button reloads.
		// Later, 01-07 drops 9号同学, and clearing the set leaves an empty list.
		app.server.friends.remove(friendship("01", "05"));
		friends.findViewById(R.id.friend_refresh).performClick();
		App.waitFor(() -> names(friends).equals("[李娜, 王芳, 赵强, 9号同学]"));
		app.server.friends.remove(friendship("01", "07"));
		App.pull(list(friends));
		App.waitFor(() -> names(friends).equals("[李娜, 王芳, 赵强]"));
		app.server.friends.clear();
		App.pull(list(friends));
		App.waitFor(() -> names(friends).equals("[]"));
	}

	/** A preview frame, NV21 at the camera's preview size, with the given picture in its light. */
	static byte[] frame(int width, int height, BitMatrix code) {
		// NV21 needs width * height luma bytes plus half as many chroma bytes. For 320x240 that is
		// 76,800 + 38,400 = 115,200. The fill value 128 leaves the chroma without colour.
		byte[] data = new byte[width * height * 3 / 2];
		Arrays.fill(data, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Only the luma plane is drawn. Dark modules become 0 and everything else 255,
				// with the code in the top-left corner. A null code gives a blank white frame.
				data[y * width + x] = (byte) (code != null && x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : 255);
			}
		}
		return data;
	}

	@Test
	public void aScannedQrCodeAsksItsUserAsAFriendAndAFrameWithoutOneDoesNothing() throws Exception {
		FriendActivity friends = friends();
		friends.findViewById(R.id.friend_add).performClick();
		ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class,
				shadowOf(friends).getNextStartedActivity()).setup();
		CaptureActivity capture = scanner.get();
		// The camera is read from CaptureActivity's private field so its preview size can be set
		// and frames fed to it.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);
		// A frame with no code decodes nothing, so the scanner stays open.
		shadowOf(camera).invokePreviewCallback(frame(320, 240, null));
		assertFalse(capture.isFinishing());
		String wang = "u0000000000000000000000000000004";
		// The existing 01-04 friendship is removed first, so the request the scan sends has to
		// create a new record.
		app.server.friends.remove(friendship("01", "04"));
		shadowOf(camera).invokePreviewCallback(frame(320, 240, new QRCodeWriter().encode(wang, BarcodeFormat.QR_CODE, 200, 200)));
		assertTrue(capture.isFinishing());
		assertEquals(wang, shadowOf(capture).getResultIntent().getStringExtra("CodeValue"));
		assertEquals("QR_CODE", shadowOf(capture).getResultIntent().getStringExtra("CodeFormat"));
		// Pausing the scanner must release the camera.
		scanner.pause();
		assertTrue(shadowOf(camera).isReleased());
		// Handing the scan result to FriendActivity triggers the friend request.
		App.returnTo(friends, capture);
		App.waitFor(() -> friendship("01", "04") != null);
		// The student who scanned is recorded as the requester.
		assertEquals("u0000000000000000000000000000001", friendship("01", "04").from);
		App.waitFor(() -> text(row(friends, 3), R.id.note).equals("已申请"));
	}

	@Test
	public void aRequestIsAcceptedAndAFriendDeleted() throws Exception {
		FriendActivity friends = friends();
		// Row 3 is the pending request from user 04. Accepting it marks the server record accepted
		// and turns the note to 学友.
		row(friends, 3).findViewById(R.id.friendlist_agree).performClick();
		App.waitFor(() -> friendship("01", "04").accepted);
		App.waitFor(() -> text(row(friends, 3), R.id.note).equals("学友"));
		// Row 0 is Amy. Deleting her removes friendship 01-05 and her row.
		row(friends, 0).findViewById(R.id.friendlist_delete).performClick();
		App.waitFor(() -> friendship("01", "05") == null);
		App.waitFor(() -> names(friends).equals("[李娜, 王芳, 赵强, 9号同学]"));
	}

	@Test
	public void repliesThatNeverComeShowTheFailureToasts() throws Exception {
		FriendActivity friends = friends();
		// With the server down, accept, delete and add each show their own failure toast, and the
		// list keeps all five names.
		app.serverDown(true);
		row(friends, 3).findViewById(R.id.friendlist_agree).performClick();
		row(friends, 0).findViewById(R.id.friendlist_delete).performClick();
		friends.add_friend("u0000000000000000000000000000004");
		App.waitFor(() -> ShadowToast.showedToast("接受邀请失败！") && ShadowToast.showedToast("删除失败！") && ShadowToast.showedToast("申请提交失败！"));
		assertEquals("[Amy, 李娜, 王芳, 赵强, 9号同学]", names(friends));
	}
}
