/*
 * Lets the user pick a class, a dorm and a date range, then lists matching sign-in records fetched
 * from the server. onCreate fills both date fields with yesterday's date and starts the class
 * request; its reply fills the class spinner, choosing a class requests that class's dorms, and
 * choosing a dorm requests the sign-in rows. Network calls run on background threads and hand
 * their text to the Handler, which routes each reply by msg.what on the UI thread. The inner
 * adapter holds no rows itself but reads the outer SignedData list. Pull-down refresh and
 * load-more build their rows in an AsyncTask and swap them in on the UI thread, reusing the shared
 * clazzid, dormid, bdate and edate fields.
 */
package com.obnoria.rollcall.search.student;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.listview.OnRefreshListener;
import com.obnoria.rollcall.xview.listview.RefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The refresh list calls back into this activity through onDownPullRefresh (header pulled) and
 * onLoadingMore (footer reached).
 */
public class StudentdormActivity extends Activity implements
		OnRefreshListener {

	private static final int DATE_DIALOG = 0;
	private static final int TIME_DIALOG = 1;
	/**
	 * While true, the handler drops every reply, so no late network result can touch the views.
	 */
	private boolean isexit = false;

	private EditText input_begindate, input_enddate;
	private Spinner spinner_clazzs, spinner_dorm;
	private RefreshListView signed_list;
	private SignedListAdapter signedAdapter = null;

	/**
	 * Each row holds the item's unid attribute at index 0, then one string per child field in
	 * reply order; the adapter reads indices 2, 3, 4, 6 and 15.
	 */
	private ArrayList<ArrayList<String>> SignedData = new ArrayList<ArrayList<String>>();

	/**
	 * Row positions match spinner positions, so the selected position indexes straight into these
	 * lists; index 0 is the id sent to the server and index 1 is the label shown.
	 */
	private ArrayList<ArrayList<String>> ClazzsData = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> DormData = new ArrayList<ArrayList<String>>();

	/**
	 * Only used to format yesterday's date, of which just the leading yyyy-MM-dd part is kept.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Empty until a spinner selection is made; every query sends them as they stand at that
	 * moment.
	 */
	private String clazzid = "", dormid = "";
	/**
	 * Captured from the date fields when a dorm or sign-in load starts; the refresh tasks reuse
	 * these captured values, not the current field text.
	 */
	private String bdate = "", edate = "";

	private Map map = new HashMap();
	private MyApp myapp;
	/**
	 * Created as a field, so it is bound to the main thread and handleMessage may touch views.
	 * Codes: 0 class list, 1 sign-in rows, 2 status reply, 3 dorm list; any other code is ignored.
	 */
	private Handler handler = new Handler() {
		// 重写消息处理函数
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!StudentdormActivity.this.isexit) {
				if (msg.what == 0) {
					handler_0((String) msg.obj);
				} else if (msg.what == 1) {
					handler_1((String) msg.obj);
				} else if (msg.what == 2) {
					handler_2((String) msg.obj);
				} else if (msg.what == 3) {
					handler_3((String) msg.obj);
				}
			}
		}
	};

	/**
	 * Remembers which date field opened the picker, so the pick callback writes back into that
	 * same field.
	 */
	private EditText cur_editText = null;
	private String date_str = "";
	private String time_str = "";
	private Calendar c = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		myapp = (MyApp) getApplication();

		setContentView(R.layout.t_studentdorm);

		// 按钮热区，返回
		ImageView btn_return = findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Adds the app's getTime_delayed offset in milliseconds to the device time, then subtracts
		// 86,400,000 ms (one day); substring(0, 10) keeps only the date part of the yyyy-MM-dd
		// HH:mm:ss text.
		Date today = new Date();
		Date yesterday = new Date(today.getTime() + myapp.getTime_delayed()
				- 1000 * 60 * 60 * 24);
		String datestr = df.format(yesterday);
		datestr = datestr.substring(0, 10);

		input_begindate = findViewById(R.id.input_begindate);
		input_begindate.setText(datestr);
		input_begindate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cur_editText = (EditText) v;
				// The field's current text seeds the picker, so it opens on the date already
				// shown.
				date_str = cur_editText.getText().toString();
				myshowDialog(DATE_DIALOG);
			}
		});
		input_enddate = findViewById(R.id.input_enddate);
		input_enddate.setText(datestr);
		input_enddate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cur_editText = (EditText) v;
				date_str = cur_editText.getText().toString();
				myshowDialog(DATE_DIALOG);
			}
		});

		spinner_clazzs = findViewById(R.id.spinner_clazz);
		spinner_dorm = findViewById(R.id.spinner_dorm);

		// 装载班级
		loadclazzs();

		signed_list = findViewById(R.id.student_list);
		// The adapter is given only the row layout; getCount and getView read SignedData, so
		// refreshing the list means changing that field and calling notifyDataSetChanged.
		signedAdapter = new SignedListAdapter(this, R.layout.t_studentsignedlist);
		signed_list.setAdapter(signedAdapter);
		signed_list.setOnRefreshListener(this);
		signed_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		signed_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	protected void onResume
			() {
		super.onResume();
		myapp.setMainbottomShow(true);
	}

	// 装载班级
	private void loadclazzs() {
		// The request runs off the main thread; its reply reaches handler_0 through message code
		// 0.
		new Thread() {
			@Override
			public void run() {
				String result = myapp.geturlstring(
						myapp.getServerhost() + "sign/getmanageclazzlist.action",
						"JSESSIONID=" + myapp.getSessionid());
				Message msg = handler.obtainMessage(); // 创建消息
				msg.what = 0;
				msg.obj = result;
				handler.sendMessage(msg); // 发送消息
			}
		}.start();
	}

	// 装载宿舍
	private void loaddorm() {
		new Thread() {
			@Override
			public void run() {
				bdate = input_begindate.getText().toString();
				edate = input_enddate.getText().toString();

				// Only clazzid is sent; the dates captured above are stored for the later sign-in
				// queries but do not filter the dorm list.
				String result = myapp.geturlstring(
						myapp.getServerhost() + "sign/getmanagedormlist.action?clazzid="
								+ clazzid, "JSESSIONID=" + myapp.getSessionid());
				Message msg = handler.obtainMessage(); // 创建消息
				msg.what = 3;
				msg.obj = result;
				handler.sendMessage(msg); // 发送消息
			}
		}.start();
	}

	private void loadsigned() {
		// Replaced with a new list rather than cleared. getCount and getView read this field, so
		// the adapter follows the new list once it is told.
		SignedData = new ArrayList<ArrayList<String>>();
		signedAdapter.notifyDataSetChanged();

		new Thread() {
			@Override
			public void run() {
				bdate = input_begindate.getText().toString();
				edate = input_enddate.getText().toString();
				// The list was just replaced with an empty one, so start is normally 1, the
				// one-based position of the first row asked for.
				int start = SignedData.size() + 1;

				String result = myapp.geturlstring(
						myapp.getServerhost()
								+ "sign/searchdormsigned.action?clazzid="
								+ clazzid + "&bdate=" + bdate + "&edate="
								+ edate + "&dormid=" + dormid + "&start="
								+ start, "JSESSIONID=" + myapp.getSessionid());
				Message msg = handler.obtainMessage(); // 创建消息
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg); // 发送消息
			}
		}.start();
	}

	/**
	 * Rebuilds ClazzsData and a fresh spinner adapter from the reply, so the spinner and the list
	 * always stay the same length.
	 */
	private void handler_0(String result) {
		Node node;
		ArrayList<String> childnodeinfo;

		System.out.println(result);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ClazzsData = new ArrayList<ArrayList<String>>();

		Element root = myapp.getdomroot(result);

		// Every child of the root is cast to Element, so the reply must contain only element
		// children. Each field's value is the first child node's text. A reply that does not
		// parse gives no rows.
		for (int i = 0; root != null && i < root.getChildNodes().getLength(); i++) {
			node = root.getChildNodes().item(i);
			childnodeinfo = new ArrayList<String>();

			childnodeinfo.add(((Element) node).getAttribute("unid"));
			for (int j = 0; j < node.getChildNodes().getLength(); j++) {
				childnodeinfo.add(node.getChildNodes().item(j).getChildNodes()
						.item(0).getTextContent());
			}
			// The label is the first field's text, so each class item must carry at least one
			// child field or get(1) throws.
			adapter.add(childnodeinfo.get(1));

			ClazzsData.add(childnodeinfo);
		}

		// Setting a non-empty adapter makes the spinner select its first item and fire
		// onItemSelected, which starts the dorm load without any user action.
		spinner_clazzs.setAdapter(adapter);
		spinner_clazzs
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The spinner position indexes ClazzsData directly, because both were
						// filled in the same loop.
						clazzid = ClazzsData.get(position).get(0);
						loaddorm();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						clazzid = "";
						Toast.makeText(StudentdormActivity.this, " 没选中 ",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Appends to SignedData rather than replacing it; loadsigned empties the list beforehand, so
	 * the rows shown are just this reply's.
	 */
	private void handler_1(String result) {
		Node node;
		ArrayList<String> childnodeinfo;

		System.out.println(result);

		Element root = myapp.getdomroot(result);

		for (int i = 0; root != null && i < root.getChildNodes().getLength(); i++) {
			node = root.getChildNodes().item(i);
			childnodeinfo = new ArrayList<String>();

			childnodeinfo.add(((Element) node).getAttribute("unid"));
			for (int j = 0; j < node.getChildNodes().getLength(); j++) {
				childnodeinfo.add(node.getChildNodes().item(j).getChildNodes()
						.item(0).getTextContent());
			}

			SignedData.add(childnodeinfo);
		}

		signedAdapter.notifyDataSetChanged();
	}

	/**
	 * Expects the root's first child to hold status and result children; status "1" shows a
	 * success toast and reloads the sign-in rows, anything else a failure toast.
	 */
	private void handler_2(String result) {
		Node node;
		Node doc;
		String status = "";

		System.out.println(result);

		Element root = myapp.getdomroot(result);
		// A reply that does not parse leaves status empty, which falls through to the failure
		// toast.
		doc = root == null ? null : root.getChildNodes().item(0);
		for (int i = 0; doc != null && i < doc.getChildNodes().getLength(); i++) {
			node = doc.getChildNodes().item(i);
			if (node.getNodeName().equals("status")) {
				status = node.getTextContent();
			} else if (node.getNodeName().equals("result")) {
				node.getTextContent();
			}
		}

		if (status.equals("1")) {
			Toast.makeText(StudentdormActivity.this, "登记成功!", Toast.LENGTH_SHORT)
					.show();

			loadsigned();
		} else {
			Toast.makeText(StudentdormActivity.this, "登记失败！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same parsing as the class list, but the result feeds the dorm spinner, whose selection
	 * starts the sign-in load.
	 */
	private void handler_3(String result) {
		Node node;
		ArrayList<String> childnodeinfo;

		System.out.println(result);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		DormData = new ArrayList<ArrayList<String>>();

		Element root = myapp.getdomroot(result);

		for (int i = 0; root != null && i < root.getChildNodes().getLength(); i++) {
			node = root.getChildNodes().item(i);
			childnodeinfo = new ArrayList<String>();

			childnodeinfo.add(((Element) node).getAttribute("unid"));
			for (int j = 0; j < node.getChildNodes().getLength(); j++) {
				childnodeinfo.add(node.getChildNodes().item(j).getChildNodes()
						.item(0).getTextContent());
			}
			adapter.add(childnodeinfo.get(1));

			DormData.add(childnodeinfo);
		}

		spinner_dorm.setAdapter(adapter);
		spinner_dorm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Setting dormid before loadsigned matters because the worker thread reads
						// the field when it builds the query.
						dormid = DormData.get(position).get(0);
						loadsigned();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						dormid = "";
						Toast.makeText(StudentdormActivity.this, " 没选中 ",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	private void myshowDialog(int id) {
		switch (id) {
			case DATE_DIALOG :
					// Calendar.MONTH is zero-based, and the picker expects and returns months in
					// that same form.
					c = myapp.strtocalendardate(date_str);

					int year = c.get(Calendar.YEAR);
					int monthOfYear = c.get(Calendar.MONTH);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

					DatePickerDialog date = new DatePickerDialog(
							StudentdormActivity.this,
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year,
													  int monthOfYear, int dayOfMonth) {
									// Adds one to the month and zero-pads both parts: monthOfYear
									// 2 and dayOfMonth 7 give "-03-07" after the year.
									date_str = "" + year
											+ "-"
											+ ((monthOfYear + 1) > 9 ? (monthOfYear + 1)
											: ("0" + (monthOfYear + 1))) + "-"
											+ (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth));

									cur_editText.setText(date_str);

									// A new date reloads the dorm list, which goes on through
									// handler_3 to rebuild the dorm spinner.
									loaddorm();
								}
							}, year, monthOfYear, dayOfMonth);
					date.show();
				break;
			case TIME_DIALOG :
					// Seeds the picker from time_str; 406 pads both parts, so 9 and 5 become
					// "09:05".
					c = myapp.strtocalendartime(time_str);

					TimePickerDialog time = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							time_str = (hourOfDay > 9 ? hourOfDay : ("0" + hourOfDay))
									+ ":"
									+ (minute > 9 ? minute : ("0" + minute));

							cur_editText.setText(time_str);
						}
					}, c.get(Calendar.HOUR_OF_DAY),
							c.get(Calendar.MINUTE), false);
					time.show();
				break;
		}
	}

	/**
	 * Starts from an empty list, so start is 1 and the query fetches from the first row with the
	 * last captured filters.
	 */
	@Override
	public void onDownPullRefresh() {
		// 头部
		new AsyncTask<Void, Void, Void>() {
			// the task fills its own list and hands it over on the UI thread
			ArrayList<ArrayList<String>> SignedData;
			@Override
			protected Void doInBackground(Void... params) {
				SignedData = new ArrayList<ArrayList<String>>();

				int start = SignedData.size() + 1;

				String result = myapp.geturlstring(
						myapp.getServerhost()
								+ "sign/searchdormsigned.action?clazzid="
								+ clazzid + "&bdate=" + bdate + "&edate="
								+ edate + "&dormid=" + dormid + "&start="
								+ start, "JSESSIONID=" + myapp.getSessionid());

				Element root = myapp.getdomroot(result);
				// On a reply that does not parse, onPostExecute still runs and swaps in the empty
				// list, so the displayed rows are cleared.
				if (root == null) {
					return null;
				}
				Node node;
				ArrayList<String> childnodeinfo;
				for (int i = 0; i < root.getChildNodes().getLength(); i++) {
					node = root.getChildNodes().item(i);
					childnodeinfo = new ArrayList<String>();

					childnodeinfo.add(((Element) node).getAttribute("unid"));
					for (int j = 0; j < node.getChildNodes().getLength(); j++) {
						childnodeinfo.add(node.getChildNodes().item(j)
								.getChildNodes().item(0).getTextContent());
					}

					SignedData.add(childnodeinfo);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The swap happens on the UI thread after the list is complete, so the adapter
				// never reads a half-filled list.
				StudentdormActivity.this.SignedData=SignedData;
				signedAdapter.notifyDataSetChanged();
				signed_list.hideHeaderView();
			}
		}.execute();
	}

	/**
	 * Works on a copy of the current rows; with 20 rows shown, start is 21 and the new rows are
	 * appended to the copy.
	 */
	@Override
	public void onLoadingMore() {
		// 底部
		new AsyncTask<Void, Void, Void>() {
			// the task fills its own list and hands it over on the UI thread
			ArrayList<ArrayList<String>> SignedData=new ArrayList<ArrayList<String>>(StudentdormActivity.this.SignedData);
			@Override
			protected Void doInBackground(Void... params) {
				// 获取start值
				int start = SignedData.size() + 1;

				String result = myapp.geturlstring(
						myapp.getServerhost()
								+ "sign/searchdormsigned.action?clazzid="
								+ clazzid + "&bdate=" + bdate + "&edate="
								+ edate + "&dormid=" + dormid + "&start="
								+ start, "JSESSIONID=" + myapp.getSessionid());

				Element root = myapp.getdomroot(result);
				// On a reply that does not parse, the copy is unchanged, so the swap leaves the
				// same rows on screen.
				if (root == null) {
					return null;
				}
				Node node;
				ArrayList<String> childnodeinfo;
				for (int i = 0; i < root.getChildNodes().getLength(); i++) {
					node = root.getChildNodes().item(i);
					childnodeinfo = new ArrayList<String>();

					childnodeinfo.add(((Element) node).getAttribute("unid"));
					for (int j = 0; j < node.getChildNodes().getLength(); j++) {
						childnodeinfo.add(node.getChildNodes().item(j)
								.getChildNodes().item(0).getTextContent());
					}

					SignedData.add(childnodeinfo);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				StudentdormActivity.this.SignedData=SignedData;
				signedAdapter.notifyDataSetChanged();
				signed_list.hideFooterView();
			}
		}.execute();
	}

	/**
	 * Keeps checkbox state in isSelected keyed by each row's unid, independent of which recycled
	 * view shows the row.
	 */
	public class SignedListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID = 0;
		private Context mContext;
		private HashMap<String, Boolean> isSelected;// 用来控制CheckBox的选中状况

		public SignedListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
			// 初始化数据
			isSelected = new HashMap<String, Boolean>();
		}

		public int getCount() {
			return SignedData.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ArrayList<String> data = SignedData.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						mTextViewResourceID, null);
			}

			TextView name = convertView.findViewById(R.id.signed_name);
			TextView date = convertView.findViewById(R.id.signed_date);
			TextView time = convertView.findViewById(R.id.signed_time);
			TextView state = convertView.findViewById(R.id.signed_state);
			CheckBox checkbox = convertView.findViewById(R.id.signed_cb);

			// Index 15 is the state code: 0 not signed (only then is the checkbox enabled), 1
			// signed, 2 signed late, 3 on leave; other codes are shown as received.
			String state0 = data.get(15);
			if (state0.equals("0")) {
				checkbox.setEnabled(true);
			} else {
				checkbox.setEnabled(false);
			}
			// The enabled flag is set first, but the checkbox is then hidden in every row.
			checkbox.setVisibility(View.GONE);

			if (state0.equals("0")) {
				state0 = "未签";
			} else if (state0.equals("1")) {
				state0 = "已签";
			} else if (state0.equals("2")) {
				state0 = "补签";
			} else if (state0.equals("3")) {
				state0 = "请假";
			}

			// Name is field 6, date field 2, and the time span joins fields 3 and 4 with " - ".
			name.setText(data.get(6));
			date.setText(data.get(2));
			time.setText(data.get(3) + " - " + data.get(4));
			state.setText(state0);

			checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					// A row never clicked has no entry; it is treated as false, so the first click
					// sets it to true.
					if (isSelected.get(data.get(0)) == null) {
						isSelected.put(data.get(0), false);
					}

					if (isSelected.get(data.get(0)) == true) {
						isSelected.put(data.get(0), false);
						setIsSelected(isSelected);
					} else {
						isSelected.put(data.get(0), true);
						setIsSelected(isSelected);
					}
				}

			});
			return convertView;
		}

		public HashMap<String, Boolean> getIsSelected() {
			return isSelected;
		}

		public void setIsSelected(HashMap<String, Boolean> isSelected) {
			this.isSelected = isSelected;
		}

		/**
		 * Joins every key whose value is true, each followed by a comma, such as "a,b,"; the order
		 * follows HashMap iteration, and no selection gives "".
		 */
		public String getSelectid() {
			String selected = "";

			Iterator iter = isSelected.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				Boolean val = isSelected.get(key);
				if (val) {
					selected += key + ",";
				}
			}

			return selected;
		}
	}
}
