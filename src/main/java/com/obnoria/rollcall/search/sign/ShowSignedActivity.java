/*
 * Shows the details of one sign record, which SearchCourseSignActivity passes as a list of strings
 * under the "date" extra. Index 1 of the record picks the title and the lines of the message.
 * Types 0 and 1 show course, teacher, date, time and room, and types 3 and 2 show date, time and
 * place. Index 15 becomes the state label, index 6 fills the subject view, and the return button
 * closes the screen.
 */
package com.obnoria.rollcall.search.sign;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;

import java.util.ArrayList;

public class ShowSignedActivity extends Activity {

	/**
	 * 全局应用程序管理类
	 */
	private MyApp myapp;
	
	private boolean isexit=false;
	
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(MResource.getIdByName(this.getApplication(), "layout", "showsigned"));
		
		//获取全局应用程序管理类
		myapp=(MyApp)this.getApplication();
		
		// Unchecked cast; the extras must be non-null and the list must reach index 15, or get()
		// throws.
		@SuppressWarnings("unchecked")
		ArrayList<String> SignedData=(ArrayList)this.getIntent().getExtras().get("date");
		
		TextView title=(TextView)this.findViewById(R.id.showsigned_title);
		
		String message="";
		
		// The type comes from the record itself, not from the ttype the list screen used.
		String ttype=SignedData.get(1);
		
		String state="";
		
		// Codes 0 to 3 map to the four state labels; any other code leaves state empty.
		if(SignedData.get(15).equals("0"))state="未签";
		if(SignedData.get(15).equals("1"))state="已签";
		if(SignedData.get(15).equals("2"))state="补签";
		if(SignedData.get(15).equals("3"))state="请假";
		
		
		if(ttype.equals("0"))
		{
			title.setText("课程签到");
			
			// Each line ends in CRLF, and all lines are joined into one string for course_message.
			message+="课程名称："+SignedData.get(12)+"\r\n";
			message+="任课教师："+SignedData.get(14)+"\r\n";
			message+="上课日期："+SignedData.get(2)+"\r\n";
			message+="上课时间："+SignedData.get(3)+" - "+SignedData.get(4)+"\r\n";
			message+="所在教室："+SignedData.get(9)+"\r\n";
			message+="签到状态："+state+"\r\n";
		}
		if(ttype.equals("1"))
		{
			title.setText("教师补签");
			message+="课程名称："+SignedData.get(12)+"\r\n";
			message+="任课教师："+SignedData.get(14)+"\r\n";
			message+="上课日期："+SignedData.get(2)+"\r\n";
			message+="上课时间："+SignedData.get(3)+" - "+SignedData.get(4)+"\r\n";
			message+="所在教室："+SignedData.get(9)+"\r\n";
			// Type 1 shows the same fields as a course record but labels the state as a make-up
			// state.
			message+="补签状态："+state+"\r\n";
		}

		if(ttype.equals("3"))
		{
			title.setText("寝室签到");
		
			message+="签到日期："+SignedData.get(2)+"\r\n";
			message+="签到时间："+SignedData.get(3)+" - "+SignedData.get(4)+"\r\n";
			message+="所在寝室："+SignedData.get(9)+"\r\n";
			message+="签到状态："+state+"\r\n";
		}
		
		if(ttype.equals("2"))
		{
			
			title.setText("自习签到");
			
			message+="自习日期："+SignedData.get(2)+"\r\n";
			message+="自习时间："+SignedData.get(3)+" - "+SignedData.get(4)+"\r\n";
			message+="所在教室："+SignedData.get(9)+"\r\n";
			message+="签到状态："+state+"\r\n";
		}
		
		
		
		
		
		
		TextView course_message=(TextView)this.findViewById(R.id.course_message);
		course_message.setText(message);
    	TextView course_subject=(TextView)this.findViewById(R.id.course_subject);
    	course_subject.setText(SignedData.get(6));
		
    	
    	
    	ImageView btn_return=(ImageView)this.findViewById(R.id.showcourse_return);
		btn_return.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ShowSignedActivity.this.finish();
			}
			
		});
		
	}
	
	
	
}
