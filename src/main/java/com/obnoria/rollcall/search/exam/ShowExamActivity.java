/*
 * Shows one exam's details from the row ExamActivity passes under the "date" extra: the name as
 * subject, and in the message the date, start and end times and room, read at indexes 6, 2, 3, 4
 * and 11.
 */
package com.obnoria.rollcall.search.exam;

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

public class ShowExamActivity extends Activity {
	private MyApp myapp;
	private boolean isexit = false; //是否已取消操作
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which holds here although it
		// follows super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //不使用标题栏
		setContentView(MResource.getIdByName(this.getApplication(), "layout", "showexam"));
		myapp = (MyApp)getApplication();
		//获取传递过来的值
		ArrayList<String> CourseData = (ArrayList<String>)this.getIntent().getExtras().get("date");
		String message = "";
		message += "考试名称：" + CourseData.get(6) + "\r\n";
		message += "考试日期：" + CourseData.get(2) + "\r\n";
		message += "考试时间：" + CourseData.get(3) + " - " + CourseData.get(4) + "\r\n";
		message += "所在教室：" + CourseData.get(11) + "\r\n";
		TextView course_message = (TextView)findViewById(R.id.course_message);
		course_message.setText(message);
		TextView course_subject = (TextView)findViewById(R.id.course_subject);
		course_subject.setText(CourseData.get(6));
		ImageView btn_return = (ImageView)findViewById(R.id.showcourse_return);
		
		//返回
		btn_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
