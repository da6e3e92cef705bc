/*
 * Shows the user's sign-in records of one kind in a seven-day WeekView, loaded from the server one
 * visible week at a time. The intent extra ttype picks the kind: it sets the title, is sent with
 * each fetch and decides whether event titles carry the record's name. Loading takes two passes
 * through the month-change callback. In the first, course_date moves to the first visible day,
 * loadcourse starts a worker-thread fetch and no events are returned; handler_0 then parses the
 * XML into CourseData on the main thread. The next callback turns CourseData into events, and
 * tapping an event opens ShowSignedActivity with that record.
 */
package com.obnoria.rollcall.search.sign;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.weekview.WeekView;
import com.obnoria.rollcall.xview.weekview.WeekView.EventClickListener;
import com.obnoria.rollcall.xview.weekview.WeekView.EventLongPressListener;
import com.obnoria.rollcall.xview.weekview.WeekView.MonthChangeListener;
import com.obnoria.rollcall.xview.weekview.WeekViewEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SearchCourseSignActivity extends Activity {

	private WeekView mWeekView;
	private static final int DATE_DIALOG = 0;

	/**
	 * 判断是否退出Activity
	 */
	private boolean isexit = false;

	/**
	 * 课程数据
	 */
	private ArrayList<ArrayList<String>> CourseData = new ArrayList<ArrayList<String>>();

	/**
	 * 课程时间，记录当前显示的课程日期
	 */
	private String course_date = "";

	private MyApp myapp;

	/**
	 * 日期控件
	 */
	private Calendar c = null;

	private TextView textview_note;

	/**
	 * 日期格式化控件
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Set by the callback that starts a fetch, so the following callback draws CourseData instead
	 * of fetching again; cleared by that drawing pass or when parsing fails.
	 */
	private boolean isloading = false;

	/**
	 * Sign type from the intent, "0", "2" or "3" as sent by SearchSignActivity.
	 */
	private String ttype = "";

	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchcoursesign);

		
		ImageView signed_return=(ImageView)findViewById(R.id.signed_return);
	    signed_return.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				
				finish();
			}
	    	
	    });
		
		
		
		myapp = (MyApp) getApplication();
		
		
		
		// getExtras() must be non-null and hold ttype; any value other than "0", "2" or "3" keeps
		// the title the layout already has.
		ttype = (String)this.getIntent().getExtras().get("ttype"); 
		
		
		TextView title=(TextView)this.findViewById(R.id.searchsign_title);
		if(ttype.equals("0"))
		{
			title.setText("课程签到");
			
		}
		if(ttype.equals("3"))
		{
			title.setText("寝室签到");
			
		}
		if(ttype.equals("2"))
		{
			title.setText("自习签到");
			
		}

		// 设置课程时间
		Date date = new Date();
		// The device clock is shifted by the app's time_delayed offset, and substring(0, 10) keeps
		// only the yyyy-MM-dd part of the formatted stamp.
		Date date1 = new Date(date.getTime() + myapp.getTime_delayed());
		course_date = df.format(date1).substring(0, 10);

		TextView course_seldate = (TextView) this.findViewById(R.id.course_seldate);
		course_seldate.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				DateTimeshowDialog(DATE_DIALOG);
			}

		});

		// 跳转到当前课程日期所在的周
		TextView course_refresh = (TextView) this.findViewById(R.id.course_refresh);
		course_refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				Calendar toTime = Calendar.getInstance();
				toTime.setFirstDayOfWeek(Calendar.MONDAY);
				toTime.set(Calendar.YEAR, Integer.parseInt(course_date.substring(0, 4)));
				toTime.set(Calendar.MONTH, Integer.parseInt(course_date.substring(5, 7)) - 1);
				toTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(course_date.substring(8, 10)));

				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever the first day of
				// week is, so stepping back (di - 1) days reaches the Sunday on or before
				// course_date: a Wednesday gives di = 4 and goes back 3 days.
				int di = toTime.get(Calendar.DAY_OF_WEEK);

				toTime.setTimeInMillis(toTime.getTimeInMillis() - (di - 1) * 24 * 60 * 60 * 1000);

				mWeekView.goToDate(toTime);

			}

		});

		// Get a reference for the week view in the layout.
		mWeekView = (WeekView) this.findViewById(R.id.weekView);

		mWeekView.setNumberOfVisibleDays(7);

		mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
				.getDisplayMetrics()));

		mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources()
				.getDisplayMetrics()));

		mWeekView
				.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources()
						.getDisplayMetrics()));

		mWeekView.setXScrollingSpeed(0);

		mWeekView.setMonthChangeListener(new MonthChangeListener() {
			public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {

				// 定义一个事件列表
				List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

				// Months other than the one in course_date get no events; the month part of
				// course_date is compared to newMonth as it stands, so "03" matches newMonth 3.
				if (newYear != Integer.parseInt(course_date.substring(0, 4))
						|| Integer.parseInt(course_date.substring(5, 7)) != newMonth)
					return events;

				// First pass: start a fetch and draw nothing until the records arrive.
				if (isloading == false) {
					isloading = true;

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

					// The first visible day becomes the date sent to the server.
					course_date = sdf.format(mWeekView.getFirstVisibleDay().getTime());
					loadcourse();

					return events;
				}

				// Second pass: clear the flag so the next request fetches again, then build the
				// events from the loaded records.
				isloading = false;

				for (int i = 0; i < CourseData.size(); i++) {
					ArrayList<String> list = CourseData.get(i);
					// Record layout from handler_0: index 0 is the unid, 2 the date as yyyy-MM-dd,
					// 3 and 4 start and end as HH:mm, 12 the name and 15 the state code.
					String date = list.get(2);
					String time0 = list.get(3);
					String time1 = list.get(4);

					Calendar startTime = Calendar.getInstance();

					startTime.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
					startTime.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
					startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8, 10)));

					startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time0.substring(0, 2)));
					startTime.set(Calendar.MINUTE, Integer.parseInt(time0.substring(3, 5)));

					// The end time is a clone of the start, so it keeps the same day and only its
					// hour and minute change.
					Calendar endTime = (Calendar) startTime.clone();

					endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time1.substring(0, 2)));
					endTime.set(Calendar.MINUTE, Integer.parseInt(time1.substring(3, 5)));

					String title = "";

					// State codes 0 to 3 give the labels; any other code leaves the title empty.
					if (list.get(15).equals("0"))
						title = "未签";
					if (list.get(15).equals("1"))
						title = "已签";
					if (list.get(15).equals("2"))
						title = "补签";
					if (list.get(15).equals("3"))
						title = "请假";

					// Dormitory records (type "3") show only the state; the other kinds put the
					// name from index 12 above it.
					if(!ttype.equals("3"))
					{
					
					title = list.get(12) + "\r\n" + title;
					}
					WeekViewEvent event = new WeekViewEvent(1, title, startTime, endTime);
					// The uuid links the drawn event back to its record for the click handler.
					event.setUuid(list.get(0));

					if (i % 4 == 0)
						event.setColor(getResources().getColor(R.color.event_color_01));
					else if (i % 4 == 1)
						event.setColor(getResources().getColor(R.color.event_color_02));
					else if (i % 4 == 2)
						event.setColor(getResources().getColor(R.color.event_color_03));
					else if (i % 4 == 3)
						event.setColor(getResources().getColor(R.color.event_color_04));

					// Records get event_color_05 when the user's teacher ids string is empty and
					// event_color_06 otherwise.
					if (myapp.getUser_teacherids().equals(""))
						event.setColor(getResources().getColor(R.color.event_color_05));
					else
						event.setColor(getResources().getColor(R.color.event_color_06));

					events.add(event);

				}

				return events;
			}
		});

		// Set an action when any event is clicked.
		mWeekView.setOnEventClickListener(new EventClickListener() {

			public void onEventClick(WeekViewEvent event, RectF eventRect) {

				// Finds the record whose unid matches the tapped event; setting i to the size ends
				// the loop after the first match.
				for (int i = 0; i < CourseData.size(); i++) {
					if (CourseData.get(i).get(0).equals(event.getUuid())) {

						// 打开签到详细信息
						Intent intent = new Intent();
						intent.setClass(SearchCourseSignActivity.this, ShowSignedActivity.class);

						// The whole record list goes as the "date" extra, and ShowSignedActivity
						// reads it by the same indexes.
						intent.putExtra("date", CourseData.get(i));

						startActivity(intent);

						i = CourseData.size();
					}
				}
			}

		});

		mWeekView.setEventLongPressListener(new EventLongPressListener() {

			public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

			}

		});

		mWeekView.goToHour(8);
		mWeekView.goToToday();

		textview_note = (TextView) this.findViewById(R.id.textview_note);

	}

	/**
	 * 退出 Activity
	 */
	protected void onDestroy() {
		// Marks the activity as gone so a fetch result arriving afterwards is ignored by handler.
		isexit = true;

		super.onDestroy();
	}

	/**
	 * 加載课程数据
	 */
	private void loadcourse() {

		System.out.println(course_date);

		// The network call runs off the main thread; course_date is read when the thread runs.
		new Thread() {
			public void run() {

				String xmlstr = myapp.geturlstring(myapp.getServerhost() + "sign/listsigned.action?ttype=" + ttype
						+ "&date=" + course_date, "JSESSIONID=" + myapp.getSessionid());

				// The reply goes back as message 0 to handler, which was created on the main
				// thread, so handler_0 may update views.
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = xmlstr;
				handler.sendMessage(message);

			}
		}.start();
	}

	/**
	 * 消息处理，用于构造课程数据主界面
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (isexit)
				return;

			switch (msg.what) {

			case 0:
				handler_0(msg);
				break;

			}
		}
	};

	private void handler_0(Message msg) {
		// A fresh list replaces the old records before parsing, so after a failed parse no events
		// are left to draw.
		CourseData = new ArrayList<ArrayList<String>>();

		String xmlstr = (String) msg.obj;

		Element element = myapp.getdomroot(xmlstr);

		if (element == null) {
			Toast.makeText(this, "获取网络数据异常！", Toast.LENGTH_SHORT).show();
			// no second pass comes, so the next navigation fetches again
			isloading = false;

		} else {

			int unsignedCount = 0;
			int leaveCount = 0;
			// 依次解析每条签到记录，存入课程数据
			for (int i = 0; i < element.getChildNodes().getLength(); i++) {

				Node n = element.getChildNodes().item(i);

				ArrayList<String> list = new ArrayList<String>();

				// Each record starts with the unid attribute, then adds the first text node of
				// every child element in document order, so the indexes read elsewhere follow the
				// server's element order.
				list.add(((Element) n).getAttribute("unid"));

				for (int j = 0; j < n.getChildNodes().getLength(); j++) {

					Node n1 = n.getChildNodes().item(j);

					String content = n1.getChildNodes().item(0).getTextContent();

					list.add(content);

				}

				// Every record must reach index 15; code 0 counts as unsigned and 3 as leave.
				String state = list.get(15);
				
				if(state.equals("0"))
					unsignedCount++;
				
				if(state.equals("3"))
					leaveCount++;
				

				CourseData.add(list);
			}

			// Goes back to the week already shown, leaving course_date as it is, once CourseData
			// holds the new records.
			mWeekView.goToDate(mWeekView.getFirstVisibleDay());

			// unsignedCount = 2 and leaveCount = 1 give "总计：未签2次,请假1次。". With leaveCount = 0 the
			// leave part is left out.
			textview_note.setText("总计：未签"+unsignedCount+"次"+(leaveCount>0?",请假"+leaveCount+"次":"")+"。");
		}
	}

	private void DateTimeshowDialog(int flag) {

		switch (flag) {
		case DATE_DIALOG:

			// The picker opens on course_date, parsed by myapp.strtocalendardate.
			c = myapp.strtocalendardate(course_date);

			int year = c.get(Calendar.YEAR);
			int monthOfYear = c.get(Calendar.MONTH);
			int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog date = new DatePickerDialog(SearchCourseSignActivity.this,
					new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

							// Month and day are zero-padded so the substring offsets used later
							// still hold: monthOfYear 2 and dayOfMonth 5 give the parts "03" and
							// "05".
							course_date = "" + year + "-" + (monthOfYear + 1 > 9 ? monthOfYear + 1 : "0" + (monthOfYear + 1)) + "-"
									+ (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth);

							Calendar toTime = Calendar.getInstance();
							toTime.setFirstDayOfWeek(Calendar.MONDAY);
							toTime.set(Calendar.YEAR, Integer.parseInt(course_date.substring(0, 4)));
							toTime.set(Calendar.MONTH, Integer.parseInt(course_date.substring(5, 7)) - 1);
							toTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(course_date.substring(8, 10)));

							// Same Sunday step as the refresh button.
							int di = toTime.get(Calendar.DAY_OF_WEEK);

							toTime.setTimeInMillis(toTime.getTimeInMillis() - (di - 1) * 24 * 60 * 60 * 1000);

							mWeekView.goToDate(toTime);

						}
					}, year, monthOfYear, dayOfMonth);

			date.show();

			break;
		}

	}

}
