/*
 * Shows the signed-in user's courses on a seven-day week grid and opens a course's details when it
 * is tapped. Each month the grid asks for that matches `course_date` is served in two passes, with
 * `isloading` as the switch. The first pass fetches the week's XML on a background thread and
 * returns nothing. The handler then parses the reply into `CourseData` and re-shows the same day,
 * so the second pass can turn the parsed rows into events. The refresh button and the date picker
 * both move the grid to the Sunday of the chosen week.
 */
package com.obnoria.rollcall.search.course;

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

public class CourseActivity extends Activity {

private WeekView mWeekView;
private MyApp myapp;
/**
 * Set in onDestroy so that a fetch finishing after the screen closes does not touch its views.
 */
private boolean isexit=false;
/**
 * One row per course: index 0 is the `unid` attribute and later indexes hold the text of each
 * child field, so 2 is the date, 3 and 4 are the HH:mm start and end, and 6 is the title.
 */
private ArrayList<ArrayList<String>> CourseData=new ArrayList<ArrayList<String>>();
	/**
	 * Always kept as "yyyy-MM-dd"; the substring(0,4), (5,7) and (8,10) parses throughout the
	 * class depend on that layout.
	 */
	private String course_date="";//当前显示的日期
	private static final int DATE_DIALOG = 0;
	private Calendar c = null;
	private SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * False means the next matching month request starts a fetch; true means the fetched rows are
	 * waiting to be turned into events.
	 */
	private boolean isloading=false;
	//处理后台线程返回的数据，界面已关闭时不再处理
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what==0 is ever sent, by loadcourse.
			if(!isexit && msg.what==0)
				handler_0(msg);
		}
	};
@Override
public void onCreate(Bundle savedInstanceState) {
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	setContentView(MResource.getIdByName(getApplication(),"layout","course"));
	//返回按钮
			ImageView btn_return=(ImageView)findViewById(R.id.signed_return);
			btn_return.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}});
			myapp=(MyApp) getApplication();
			
			Date date = new Date();  
			// The device clock is shifted by the app's offset in milliseconds before only the date
			// part is kept.
			Date date1 = new Date(date.getTime() + myapp.getTime_delayed());  
			this.course_date=df.format(date1).substring(0, 10);
			TextView course_seldate=(TextView)findViewById(R.id.course_seldate);
			course_seldate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					DateTimeshowDialog(DATE_DIALOG);
					}});
			TextView course_refresh=(TextView)findViewById(R.id.course_refresh);
			course_refresh.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Rebuilds the current date as a Calendar and steps back to the Sunday of its
					// week before moving the grid there.
					Calendar toTime = Calendar.getInstance();
        					toTime.setFirstDayOfWeek(Calendar.MONDAY);
        					toTime.set(Calendar.YEAR,
        							Integer.parseInt(course_date.substring(0, 4)));
        					toTime.set(
        							Calendar.MONTH,
        							Integer.parseInt(course_date.substring(5, 7)) - 1);
        					toTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(course_date.substring(8, 10)));
        					// DAY_OF_WEEK runs from Sunday=1 to Saturday=7 whatever the first day
        					// of the week is, so a Wednesday gives 4 and three days are
        					// subtracted.
        					int index = toTime.get(Calendar.DAY_OF_WEEK);
        					toTime.setTimeInMillis(toTime.getTimeInMillis()- 24 * 60 * 60* 1000 * (index-1));
        					mWeekView.goToDate(toTime);
					}});
			// Get a reference for the week view in the layout.
	mWeekView = (WeekView) findViewById(R.id.weekView);
	mWeekView.setNumberOfVisibleDays(7);
	mWeekView.setColumnGap((int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
                    .getDisplayMetrics()));
	mWeekView.setTextSize((int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 10, getResources()
                    .getDisplayMetrics()));
	mWeekView.setEventTextSize((int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 10, getResources()
                    .getDisplayMetrics()));
	mWeekView.setXScrollingSpeed(0);
	// The week view has infinite scrolling horizontally. We have to provide the events of a
	// month every time the month changes on the week view.
	mWeekView.setMonthChangeListener(new WeekView.MonthChangeListener() {
		@Override
		public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
			// Populate the week view with some events.
			//显示当月的所有课程
			List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
			// Months other than the one holding `course_date` always get an empty list, so only
			// one month's courses are ever drawn.
			if(newYear==Integer.parseInt(course_date.substring(0, 4))&& 
					Integer.parseInt(course_date.substring(5, 7))== newMonth)
			{
				// First pass: remember the first visible day as the new query date, start the
				// fetch and return no events for now.
				if(!isloading)
				{
					isloading=true;
					SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
					course_date=format.format(mWeekView.getFirstVisibleDay().getTime());
					loadcourse();
				}
				else
				{
					// Second pass, reached after handler_0 re-shows the grid; resetting the flag
					// lets the next navigation fetch again.
					isloading=false;
					for(int i=0;i<CourseData.size();i++)
					{
						ArrayList<String> irow=CourseData.get(i);
						String date=irow.get(2);
						String stime=irow.get(3);
						String etime=irow.get(4);
						
						// Only the date and hour/minute are set; seconds and milliseconds stay as
						// they were at the moment getInstance was called.
						Calendar startTime = Calendar.getInstance(); 
		                startTime.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
		                startTime.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7))-1); 
		                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8, 10))); 
		                
		                startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stime.substring(0, 2))); 
		                startTime.set(Calendar.MINUTE, Integer.parseInt(stime.substring(3, 5))); 
		                
		                // The end is cloned from the start so it shares the course date and only
		                // its hour and minute change.
		                Calendar endTime = (Calendar) startTime.clone(); 
		                endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(etime.substring(0, 2))); 
		                endTime.set(Calendar.MINUTE, Integer.parseInt(etime.substring(3, 5))); 
		                
		                WeekViewEvent event = new WeekViewEvent(1, irow.get(6), startTime, endTime); 
		                // The row's unid is stored on the event so a tap can find the matching row
		                // in CourseData.
		                event.setUuid(irow.get(0));
		                if(i%4==0)
		                	event.setColor(getResources().getColor(R.color.event_color_01)); 
		                else if(i%4==1)
		                	event.setColor(getResources().getColor(R.color.event_color_02)); 
		                else if(i%4==2)
		                	event.setColor(getResources().getColor(R.color.event_color_03)); 
		                else if(i%4==3)
		                	event.setColor(getResources().getColor(R.color.event_color_04)); 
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

	// Set an action when any event is clicked.
    mWeekView.setOnEventClickListener(new WeekView.EventClickListener() {
			@Override
			public void onEventClick(WeekViewEvent event, RectF eventRect) {
				// Finds the row whose unid matches the tapped event and passes the whole row to
				// the detail screen; setting i to the size ends the loop after the first match.
				for(int i=0;i<CourseData.size();i++)
				{
					if(CourseData.get(i).get(0).equals(event.getUuid()))
					{
						Intent intent=new Intent();
						intent.setClass(CourseActivity.this, ShowCourseActivity.class);
						intent.putExtra("date", CourseData.get(i));
						startActivity(intent);
						i=CourseData.size();
					}
				}
			}
        });

    // Set long press listener for events.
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
		// Set before the super call so that any message handled afterwards is ignored.
		isexit=true;
		super.onDestroy();
	}

private void loadcourse()
{
	new Thread(){
		public void run() {
        	// Blocking network call kept off the UI thread; the session id is sent as a cookie and
        	// the date selects the week.
        	String xml=myapp.geturlstring(myapp.getServerhost()+
        			"sign/getweekcourse.action?ttype=0&riqi="+course_date
        			,"JSESSIONID="+myapp.getSessionid());
			// The raw XML is handed back to the UI thread, where handler_0 parses it.
			Message	message=handler.obtainMessage();
		message.what=0;
			message.obj=xml;
			handler.sendMessage(message);
					        	
}}.start();

}

private void handler_0(Message msg)
{
	//响应第一个请求，处理课程列表
	CourseData=new ArrayList<ArrayList<String>>();
	// The old rows are replaced before parsing, so a failed fetch leaves an empty list rather than
	// stale courses.
	String xml=(String)msg.obj;
	Element e = myapp.getdomroot(xml);
	if(e==null)
	{
		Toast.makeText(CourseActivity.this, "获取网络数据异常！", Toast.LENGTH_SHORT).show();
		// no second pass comes, so the next navigation fetches again
		isloading=false;
	}
	else
	{
		// Expects every child of the root to be an element and each field's first child to hold
		// its text; a text node between course elements would fail the cast.
		for(int i=0;i<e.getChildNodes().getLength();i++)
		{
			Node node=e.getChildNodes().item(i);
			ArrayList<String> irow=new ArrayList<String>();
			irow.add(((Element)node).getAttribute("unid"));
			for(int j=0;j<node.getChildNodes().getLength();j++)
			{	
				irow.add(node.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
			}
			CourseData.add(irow);
		}
		// Re-showing the same day makes the grid ask for its events again, which runs the second
		// pass of onMonthChange.
		mWeekView.goToDate(mWeekView.getFirstVisibleDay());
	}
}


private void DateTimeshowDialog(int CODE_FLAG) {  
	switch (CODE_FLAG) {
	case DATE_DIALOG:
		//以当前显示的日期作为初始日期
		c = myapp.strtocalendardate(course_date);
		// Calendar.MONTH is zero-based, which matches the month the date picker expects.
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog date = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
										  int dayOfMonth) {

						// Pads month and day to two digits, so a picked March 9 (monthOfYear 2)
						// gives "-03-09" and the substring parses below keep working.
						course_date=year+"-"+((monthOfYear + 1 > 9 ? (monthOfYear+1)
		         		 : ("0" + (monthOfYear + 1)))) + "-"+ ( ( dayOfMonth > 9 ? dayOfMonth
		         			: ("0" + dayOfMonth) ));
						Calendar toTime = Calendar.getInstance();
	        					toTime.setFirstDayOfWeek(Calendar.MONDAY);
	        					toTime.set(Calendar.YEAR,
	        							Integer.parseInt(course_date.substring(0, 4)));
	        					toTime.set(
	        							Calendar.MONTH,
	        							Integer.parseInt(course_date.substring(5, 7)) - 1);
	        					toTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(course_date.substring(8, 10)));
	        					int index = toTime.get(Calendar.DAY_OF_WEEK);
	        					// Same step back to Sunday as the refresh button; moving the grid
	        					// lets onMonthChange fetch when the month matches.
	        					toTime.setTimeInMillis(toTime.getTimeInMillis()- 24 * 60 * 60* 1000 * (index-1));
	        					mWeekView.goToDate(toTime);
						}
				}, year, month, day);
			date.show();
		break;
	default:
		break;
	}
} 

	   
}
