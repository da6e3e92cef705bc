/*
 * Shows one course's details from the row passed by the week view. The row's indexes are read as
 * title, teacher, date, start and end time, and classroom, joined into one multi-line message, and
 * the title also fills the heading.
 */
package com.obnoria.rollcall.search.course;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;

import java.util.ArrayList;

public class ShowCourseActivity extends Activity {
private MyApp myapp;
private boolean isexit=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplication(), "layout", "showcourse"));
		myapp=(MyApp) getApplication();
		// The row is a list of strings under the extra key "date"; its indexes are the same as in
		// CourseActivity's CourseData, so index 6 is the title.
		ArrayList<String> CourseData=(ArrayList<String>)getIntent().getExtras().get("date");
		String message="";
		message+="课程名称："+CourseData.get(6)+"\r\n";
		message+="任课教师："+CourseData.get(9)+"\r\n";
		message+="上课日期："+CourseData.get(2)+"\r\n";
		message+="上课时间："+CourseData.get(3)+" - "+CourseData.get(4)+"\r\n";
		message+="所在教室："+CourseData.get(11)+"\r\n";
		
		((TextView)findViewById(R.id.course_message)).setText(message);
		((TextView)findViewById(R.id.course_subject)).setText(CourseData.get(6));
		
		
		ImageView btn_return=(ImageView)findViewById(R.id.showcourse_return);
		btn_return.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				}});
	}
}
