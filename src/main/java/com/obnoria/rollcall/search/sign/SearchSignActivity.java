/*
 * Menu screen that opens the sign-record views for course, dormitory and self-study sign-ins. For
 * the course and dormitory buttons, an empty teacher ids string from MyApp opens
 * SearchCourseSignActivity with ttype "0" or "3", and any other value opens StudentsignedActivity
 * or StudentdormActivity. The self-study button opens SearchCourseSignActivity with ttype "2" in
 * every case. Each time the screen comes back, onResume asks MyApp to show the main bottom bar.
 */
package com.obnoria.rollcall.search.sign;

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
import com.obnoria.rollcall.search.student.StudentdormActivity;
import com.obnoria.rollcall.search.student.StudentsignedActivity;

public class SearchSignActivity extends Activity {

	private MyApp myapp;
	
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The layout is looked up by its name through MResource, while the views below are found
		// by R ids.
		this.setContentView(MResource.getIdByName(this.getApplication(), "layout", "searchsign"));
		
		//获取全局应用程序管理类
		myapp=(MyApp)this.getApplication();
		
		ImageView signed_return=(ImageView)this.findViewById(R.id.signed_return);
	    signed_return.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				
				SearchSignActivity.this.finish();
			}
	    	
	    });
		
		
		
		
		TextView btn_search_coursesign=(TextView)this.findViewById(R.id.btn_search_coursesign);
	    btn_search_coursesign.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				
				// An empty teacher ids string leads to the user's own course records; otherwise
				// the student sign list opens.
				if(myapp.getUser_teacherids().equals(""))
				{
					Intent intent=new Intent();  
                    intent.setClass(SearchSignActivity.this, SearchCourseSignActivity.class);
                    // ttype tells SearchCourseSignActivity which title to show and which record
                    // kind to fetch.
                    intent.putExtra("ttype", "0");
                    startActivity(intent);
				}
				else
				{
					Intent intent=new Intent();
					intent.setClass(SearchSignActivity.this, StudentsignedActivity.class);
					startActivity(intent);
				}
				
				
			}
	    	
	    });
	    
	    
	    TextView btn_search_dormsign=(TextView)this.findViewById(R.id.btn_search_dormsign);
	    btn_search_dormsign.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				
				
				if(myapp.getUser_teacherids().equals(""))
				{
					Intent intent=new Intent();  
                    intent.setClass(SearchSignActivity.this, SearchCourseSignActivity.class);
                    intent.putExtra("ttype", "3");
                    startActivity(intent);
				}
				else
				{
					Intent intent=new Intent();
					intent.setClass(SearchSignActivity.this, StudentdormActivity.class);
					startActivity(intent);
				}
			}
	    	
	    });
	    
	    
	    TextView btn_search_selfstduysign=(TextView)this.findViewById(R.id.btn_search_selfstduysign);
	    btn_search_selfstduysign.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				
				// No teacher ids check here, so every user gets the self-study records.
				Intent intent=new Intent();  
                intent.setClass(SearchSignActivity.this, SearchCourseSignActivity.class);
                intent.putExtra("ttype", "2");
                startActivity(intent);
				
			}
	    	
	    });
	    
		
		
		
	}
	
	/**
	 * 再次返回Activity，刷新底部状态
	 */
	protected void onResume() {
		
		super.onResume();
		//设置底部状态显示
		myapp.setMainbottomShow(true);
	}
	
	
}
