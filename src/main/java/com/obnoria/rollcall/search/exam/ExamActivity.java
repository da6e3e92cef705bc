/*
 * Shows one week of exams in a WeekView, built from server data for the week of course_date. That
 * date first comes from the device clock plus the app's time offset, and later from the date
 * picker or from the view's first visible day. When the view asks for the month holding
 * course_date, the first call starts a background fetch and returns no events. The handler then
 * parses the reply into CourseData on the main thread and moves the view again, and the next call,
 * with isloading set, turns the rows into events. Tapping an event opens ShowExamActivity with
 * that event's row.
 */
package com.obnoria.rollcall.search.exam;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.weekview.WeekView;
import com.obnoria.rollcall.xview.weekview.WeekViewEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExamActivity extends Activity {
	private WeekView mWeekView;
	private MyApp myapp;
	private boolean isexit = false; //是否已取消操作
	/**
	 * One row per exam record: index 0 holds the record's unid attribute, and each later index
	 * holds the text of one child node in order. So the date is read at 2, start and end times at
	 * 3 and 4, the name at 6 and, in ShowExamActivity, the room at 11.
	 */
	private ArrayList<ArrayList<String>> CourseData = new ArrayList<ArrayList<String>>();
	/**
	 * Kept as yyyy-MM-dd, because every parse below reads year, month and day at the fixed offsets
	 * 0-4, 5-7 and 8-10.
	 */
	private String course_date ="";
	private Calendar c = null;
	private static final int DATE_DIALOG = 0;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set between the fetch pass and the build pass of onMonthChange; handleResponse clears it
	 * when the reply cannot be parsed.
	 */
	private boolean isloading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); //不使用标题栏
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(this.getApplication(), "layout", "exam"));
		ImageView btn_return = (ImageView)findViewById(R.id.signed_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		myapp = (MyApp)getApplication();
		Date date = new Date();
		// getTime_delayed is added in milliseconds to the device time, and substring(0,10) keeps
		// only the date part of the formatted text.
		Date date1 = new Date(date.getTime() + myapp.getTime_delayed());
		course_date = df.format(date1).substring(0,10);
		
		TextView course_seldate = (TextView)findViewById(R.id.course_seldate);
		course_seldate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DateTimeshowDialog(DATE_DIALOG); 
			}
		});
		
		TextView course_refresh = (TextView)findViewById(R.id.course_refresh);
		course_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar toTime = Calendar.getInstance();
				toTime.setFirstDayOfWeek(Calendar.MONDAY);//首先周一为第一天
				toTime.set(Calendar.YEAR, Integer.parseInt(course_date.substring(0,4)));
				toTime.set(Calendar.MONTH, Integer.parseInt(course_date.substring(5,7)) - 1);
				toTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(course_date.substring(8,10)));
				// DAY_OF_WEEK counts Sunday as 1 whatever first day of week is set, so going back
				// day - 1 days lands on that week's Sunday; a Wednesday gives 4 and moves back 3
				// days.
				int day = toTime.get(Calendar.DAY_OF_WEEK);
				toTime.setTimeInMillis(toTime.getTimeInMillis() - (day - 1) * 24 * 60 * 60 * 1000);
				mWeekView.goToDate(toTime);
			}
		});
		
        mWeekView = (WeekView)findViewById(R.id.weekView);
        mWeekView.setNumberOfVisibleDays(7);
        // Lets change some dimensions to best fit the view.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        mWeekView.setXScrollingSpeed(0);  //禁止水平滚动
        mWeekView.setMonthChangeListener(new WeekView.MonthChangeListener() {
        	@Override
        	public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) { 
        		List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();  
        		// newMonth is compared with the 1-based month text, so only the month holding
        		// course_date yields events; any other month gets an empty list.
        		if( (newYear == Integer.parseInt(course_date.substring(0,4))) && (Integer.parseInt(course_date.substring(5,7)) == newMonth))
        		{
        			if(!isloading){
		        		isloading = true;
						SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd"); //日期格式化 
						 // The fetch is keyed on the first visible day, so course_date is moved
						 // there before loadcourse reads it on the worker thread.
						 course_date = df1.format(mWeekView.getFirstVisibleDay().getTime()); 
		        		loadcourse();  //加载课程（考试）数据
        			}
        			else
        			{
	        			// Reached on the call after a fetch; clearing the flag makes the next call
	        			// for this month fetch again.
	        			isloading = false;
	        			for( int i = 0; i < CourseData.size(); i++)
	        			{
		        			ArrayList<String> coursedata = CourseData.get(i);
		        			String strdate = coursedata.get(2);   //考试日期
		        			String starttime = coursedata.get(3); //开始时间
		        			String endtime = coursedata.get(4);   //结束时间
		        	        Calendar startTime = Calendar.getInstance();
		        	        startTime.set(Calendar.YEAR, Integer.parseInt(strdate.substring(0,4)));
		        	        startTime.set(Calendar.MONTH, Integer.parseInt(strdate.substring(5,7)) - 1);
		        	        startTime.set(Calendar.DAY_OF_MONTH,  Integer.parseInt(strdate.substring(8,10)));
		        	        // Times are HH:mm text, e.g. 08:30 gives hour 08 and minute 30;
		        	        // seconds are not set and keep the current clock value.
		        	        startTime.set(Calendar.HOUR_OF_DAY,  Integer.parseInt(starttime.substring(0, 2)));
		        	        startTime.set(Calendar.MINUTE, Integer.parseInt(starttime.substring(3, 5)));
		        	        // The clone keeps the exam date, so only hour and minute differ for
		        	        // the end.
		        	        Calendar endTime = (Calendar) startTime.clone();
		    				endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endtime.substring(0, 2)));
		    				endTime.set(Calendar.MINUTE, Integer.parseInt(endtime.substring(3, 5)));
		    				WeekViewEvent event = new WeekViewEvent(1, coursedata.get(6), startTime, endTime);
		    				event.setUuid(coursedata.get(0));
		    				if(i%4 == 0)
		    					event.setColor(getResources().getColor(R.color.event_color_01));
		    				else if(i%4 == 1)
		    					event.setColor(getResources().getColor(R.color.event_color_02));
		    				else if(i%4 == 2)
		    					event.setColor(getResources().getColor(R.color.event_color_03));
		    				else if(i%4 == 3)
		    					event.setColor(getResources().getColor(R.color.event_color_04));
		    				// An empty teacher id string picks event_color_05, any other value
		    				// event_color_06.
		    				if(myapp.getUser_teacherids().equals(""))
		    					event.setColor(getResources().getColor(R.color.event_color_05));
		    				else
		    					event.setColor(getResources().getColor(R.color.event_color_06));
		    				events.add(event);
	        			} 
        			}
        		}
        		return events;
        	}
		});
        mWeekView.setOnEventClickListener(new WeekView.EventClickListener() {
			@Override
			public void onEventClick(WeekViewEvent event, RectF eventRect) {
				for( int i = 0; i < CourseData.size(); i++)
				{
					// Rows are matched by the unid stored as the event's uuid; setting i to the
					// size ends the loop after the first match.
					if(CourseData.get(i).get(0).equals(event.getUuid()))
					{
						Intent intent = new Intent();
						intent.setClass(ExamActivity.this, ShowExamActivity.class);
						intent.putExtra("date", CourseData.get(i));
						ExamActivity.this.startActivity(intent);
						i =CourseData.size();
					}
				}
			}
		});
        mWeekView.setEventLongPressListener(new WeekView.EventLongPressListener() {
			@Override
			public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
			}
		});
        mWeekView.goToHour(8);
        mWeekView.goToToday();
	}
	
	 @Override
	 protected void onDestroy() {
	   // Lets the handler drop a fetch result that arrives after the activity is gone.
	   isexit = true; 
	   super.onDestroy();
	 }
	 
	 /**
	  * Created on the main thread, so handleMessage runs there and may touch views and CourseData.
	  */
	 private Handler handler = new Handler(){ 
			public void handleMessage(Message msg) { 
				super.handleMessage(msg);
				if(isexit)
					return;
			   //更新UI
	            switch (msg.what){  
	            case 0:			
						handleResponse(msg); //显示考试数据
				break;
	            }
			}
	 }; 

	 private void loadcourse(){
			new Thread() {
			      public void run() {
				      // Runs off the main thread; ttype=2 and riqi=course_date pick the data, and
				      // the session id goes as the JSESSIONID cookie. The reply text is posted as
				      // message 0.
				      String xml = myapp.geturlstring(myapp.getServerhost() + "sign/getweekcourse.action?ttype=2&riqi=" + course_date, "JSESSIONID=" + myapp.getSessionid());
				      Message message = handler.obtainMessage(); 
				      message.what = 0; 
				      message.obj = xml; 
				      handler.sendMessage(message); 
			      } 
			 }.start();
	 }
	 //显示课程到界面
	 private void handleResponse(Message msg){
		 	// A new list replaces the old one, so rows from an earlier week never remain, even
		 	// when parsing fails.
		 	CourseData = new ArrayList<ArrayList<String>>();
		 	
			String xml = (String)msg.obj;
			Element root = myapp.getdomroot(xml);
			if(root == null){
				Toast.makeText(ExamActivity.this, "获取网络数据异常！", Toast.LENGTH_SHORT).show();	
				// no second pass comes, so the next navigation fetches again
				isloading = false;
			}else
			{	
				for( int i = 0; i < root.getChildNodes().getLength(); i++)
				{
					Node r = root.getChildNodes().item(i);
					ArrayList<String> attrs = new ArrayList<String>();
					attrs.add(((Element)r).getAttribute("unid"));
					for( int j = 0; j < r.getChildNodes().getLength(); j++)
					{
						// an empty field has no child node; its text is then ""
						attrs.add(r.getChildNodes().item(j).getTextContent());
					}
					CourseData.add(attrs);
				}
				// Moving to the same first visible day asks the view for events again; that call
				// finds isloading true and builds them from the new rows.
				mWeekView.goToDate(mWeekView.getFirstVisibleDay());
			}
	 }
	 private void DateTimeshowDialog(int flag){
		 	switch (flag) {
		 	case DATE_DIALOG:
		 		// The picker opens on course_date; Calendar months are 0-based, as the picker
		 		// expects.
		 		c = myapp.strtocalendardate(course_date);
		 		int year = c.get(Calendar.YEAR);
		 		int monthOfYear = c.get(Calendar.MONTH);
		 		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		 		DatePickerDialog date = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
				{

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// The picker's month is 0-based, so 1 is added, and single digits are
						// zero-padded, e.g. month index 2 becomes 03 and day 5 becomes 05, keeping
						// the fixed offsets valid.
						course_date = year + "-"
								 + ((monthOfYear + 1) > 9 ? (monthOfYear + 1) : "0"+(monthOfYear + 1))
						         + "-" + ((dayOfMonth > 9) ? dayOfMonth : ("0"+dayOfMonth));
						Calendar toTime = Calendar.getInstance();
						toTime.setFirstDayOfWeek(Calendar.MONDAY);//首先周一为第一天
						toTime.set(Calendar.YEAR, Integer.parseInt(course_date.substring(0,4)));
						toTime.set(Calendar.MONTH, Integer.parseInt(course_date.substring(5,7)) - 1);
						toTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(course_date.substring(8,10)));
						int day = toTime.get(Calendar.DAY_OF_WEEK);
						// Same Sunday jump as the refresh button; course_date is set first so the
						// month check in onMonthChange matches the chosen date.
						toTime.setTimeInMillis(toTime.getTimeInMillis() - (day - 1) * 24 * 60 * 60 * 1000);
						mWeekView.goToDate(toTime);
					}}
				// 设置初始日期
				,year
				, monthOfYear
				, dayOfMonth);
		 		date.show();
		 		break;
		 	}
			 
	 }
}
