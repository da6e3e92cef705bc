/*
 * Builds the home tab. On every resume it shows the user's name, then fetches the newest message
 * on a background thread and passes the XML to the handler on the main thread. handler_0 parses
 * that XML into rows and stores them in MyApp. It shows the first row's text and time and sums
 * that row's unread counts into MyApp's message number. The isexit flag, set in onDestroy, keeps a
 * late reply from touching the views of a destroyed activity.
 */
package com.obnoria.rollcall.mainpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MainActivity;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.mainpage.message.MessagesortActivity;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The home page: the user's name, the newest message with the unread count, the way to the
 * messages and to today's signs.
 */
public class MainPageActivity extends Activity {
	private boolean isexit = false;
	private MyApp myapp;
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views; what 0 is the only message sent.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isexit && msg.what == 0) {
				handler_0((String) msg.obj);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "mainpage"));
		myapp = (MyApp) getApplication();
		findViewById(R.id.btn_messagelist).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainPageActivity.this, MessagesortActivity.class));
			}
		});
		findViewById(R.id.linearlayout_sign).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((MainActivity) myapp.getMainContext()).changeto(0);
			}
		});
		// MyApp keeps this view; it is handed over once, at creation.
		myapp.setMsg_view((TextView) findViewById(R.id.corner_message));
	}

	@Override
	protected void onResume() {
		super.onResume();
		myapp.setMainbottomShow(true);
		((TextView) findViewById(R.id.mainpage_name)).setText(myapp.getUser_name());
		// The network call stays off the main thread, and the result returns through handler
		// because views may only change on the main thread.
		new Thread() {
			public void run() {
				// Asks for one message starting at position 1, and sends the session id as a
				// cookie.
				String xml = myapp.geturlstring(myapp.getServerhost() + "sign/messageedlist.action?start=1&count=1",
						"JSESSIONID=" + myapp.getSessionid());
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = xml;
				handler.sendMessage(message);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy, so any reply still in flight is dropped by the handler.
		isexit = true;
		super.onDestroy();
	}

	// Rows as in the message list, with the unread counts of sorts 0 to 7 at 6 to 13.
	private void handler_0(String xml) {
		// On a null root nothing changes: the old text, message data and unread count stay as they
		// were.
		Element root = myapp.getdomroot(xml);
		if (root == null) {
			return;
		}
		ArrayList<ArrayList<String>> messages = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			Node node = root.getChildNodes().item(i);
			ArrayList<String> row = new ArrayList<String>();
			// Index 0 of each row is the unid attribute; each child follows from index 1 as the
			// text of its own first child.
			row.add(((Element) node).getAttribute("unid"));
			for (int j = 0; j < node.getChildNodes().getLength(); j++) {
				row.add(node.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
			}
			messages.add(row);
		}
		myapp.setMessageData(messages);
		int unread = 0;
		if (messages.size() > 0) {
			((TextView) findViewById(R.id.mainpage_message)).setText(messages.get(0).get(3));
			((TextView) findViewById(R.id.mainpage_time)).setText(messages.get(0).get(4));
			// Only the first row's counts are summed: for example, 1,0,2,0,0,0,0,0 at indexes 6 to
			// 13 gives 3. A value that is not a number throws NumberFormatException.
			for (int k = 6; k <= 13; k++) {
				unread += Integer.parseInt(messages.get(0).get(k));
			}
		}
		// With no messages the number is reset to 0.
		myapp.setMsg_number(unread);
	}
}
