/*
 * Shows one message passed in as the string list extra "message", laid out as the list screen
 * builds its rows. Index 3 is shown as the text and index 4 as the time, and the heading is a
 * label for the type code at index 1. The return button only finishes the activity and sends no
 * result back.
 */
package com.obnoria.rollcall.mainpage.message;

import android.app.Activity;
import android.content.Intent;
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

public class MessageShowActivity extends Activity {
	private MyApp myapp;
	private boolean isexit=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(this.getApplication(), "layout", "showmessage"));
		myapp=(MyApp)this.getApplication();
		Intent intent=this.getIntent();
		Bundle extras=intent.getExtras();
		@SuppressWarnings("unchecked")
		ArrayList<String> MessageData=(ArrayList<String>) extras.get("message");
		String message=MessageData.get(3);
		((TextView) findViewById(R.id.course_message)).setText(message);
		((TextView) findViewById(R.id.course_time)).setText(MessageData.get(4));
		// Codes 0–3, 10, 11 and 12 each get their own notice label. Any other code, such as 5,
		// falls back to the generic label.
		String type=MessageData.get(1);
		if(type.equals("0")){
			type="上课通知";
		}else if(type.equals("1")){
			type="教师上课通知";
		}else if(type.equals("2")){
			type="自习通知";
		}else if(type.equals("3")){
			type="寝室签到通知";
		}else if(type.equals("10")){
			type="考试通知";
		}else if(type.equals("11")){
			type="监考通知";
		}else if(type.equals("12")){
			type="寝室签到报告";
		}else{
			type="通知";
		}
		((TextView) findViewById(R.id.course_subject)).setText(type);
		ImageView btn_return = (ImageView) findViewById(R.id.showcourse_return);
		btn_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageShowActivity.this.finish();
			}
		});
	}

}
