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

public class MessagesortActivity extends Activity {
	private MyApp myapp;
	private TextView corner_0,corner_1,corner_2,corner_3,corner_4,corner_5;
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(),"layout", "messagesort"));
		myapp=(MyApp)getApplication();
		ImageView returnbtn=(ImageView)findViewById(R.id.messagesort_return);
		returnbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				MessagesortActivity.this.finish();
			}			
		});
		
		corner_0=(TextView)findViewById(R.id.corner_0);
		corner_1=(TextView)findViewById(R.id.corner_1);
		corner_2=(TextView)findViewById(R.id.corner_2);
		corner_3=(TextView)findViewById(R.id.corner_3);
		corner_4=(TextView)findViewById(R.id.corner_4);
		corner_5=(TextView)findViewById(R.id.corner_5);
		
		TextView btn_messagesort_0=(TextView) findViewById(R.id.btn_messagesort_0);
		btn_messagesort_0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MessagesortActivity.this, MessageListActivity.class);
				intent.putExtra("title","校方公告通知");
				intent.putExtra("sort", "0");
				startActivity(intent);
			}
		});
		TextView btn_messagesort_1=(TextView) findViewById(R.id.btn_messagesort_1);
		btn_messagesort_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MessagesortActivity.this, MessageListActivity.class);
				intent.putExtra("title","课程签到通知");
				intent.putExtra("sort", "1");
				startActivity(intent);
			}
		});
		TextView btn_messagesort_2=(TextView) findViewById(R.id.btn_messagesort_2);
		btn_messagesort_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myapp.getUser_teacherids().equals(""))
				{
					Intent intent = new Intent();
					intent.setClass(MessagesortActivity.this, MessageListActivity.class);
					intent.putExtra("title","寝室签到通知");
					intent.putExtra("sort", "2");
					startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(MessagesortActivity.this, MessageListActivity.class);
					intent.putExtra("title","寝室签到通知");
					intent.putExtra("sort", "7");           //老师端
					startActivity(intent);
				}
				
				
			}
		});
		TextView btn_messagesort_3=(TextView) findViewById(R.id.btn_messagesort_3);
		btn_messagesort_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myapp.getUser_teacherids().equals(""))        //老师端此功能不开放
				{
					Intent intent = new Intent();
					intent.setClass(MessagesortActivity.this, MessageListActivity.class);
					intent.putExtra("title","自习室签到通知");
					intent.putExtra("sort", "3");
					startActivity(intent);
				}
				
			}
		});
		TextView btn_messagesort_4=(TextView) findViewById(R.id.btn_messagesort_4);
		btn_messagesort_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(myapp.getUser_teacherids().equals(""))
				{
					Intent intent = new Intent();
					intent.setClass(MessagesortActivity.this, MessageListActivity.class);
					intent.putExtra("title","考试通知");
					intent.putExtra("sort", "4");
					startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(MessagesortActivity.this, MessageListActivity.class);
					intent.putExtra("title","考试通知");
					intent.putExtra("sort", "6");        //老师端
					startActivity(intent);
				}
				
				
			}
		});
		
		TextView btn_messagesort_5=(TextView) findViewById(R.id.btn_messagesort_5);
		btn_messagesort_5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MessagesortActivity.this, MessageListActivity.class);
				intent.putExtra("title","其他通知");
				intent.putExtra("sort", "5");
				startActivity(intent);
			}
		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		corner_0.setVisibility(View.GONE);
		corner_1.setVisibility(View.GONE);
		corner_2.setVisibility(View.GONE);
		corner_3.setVisibility(View.GONE);
		corner_4.setVisibility(View.GONE);
		corner_5.setVisibility(View.GONE);
		ArrayList<ArrayList<String>> messages=myapp.getMessageData();
		if(messages.size()>0){
			int s0=Integer.parseInt(messages.get(0).get(6));
			int s1=Integer.parseInt(messages.get(0).get(7));
			int s2=Integer.parseInt(messages.get(0).get(8));
			int s3=Integer.parseInt(messages.get(0).get(9));
			int s4=Integer.parseInt(messages.get(0).get(10));
			int s5=Integer.parseInt(messages.get(0).get(11));
			
			int s6=Integer.parseInt(messages.get(0).get(12));
			int s7=Integer.parseInt(messages.get(0).get(13));
			
			
			if(s0>0){
				corner_0.setVisibility(View.VISIBLE);
				corner_0.setText(String.valueOf(s0));
			}
			if(s1>0){
				corner_1.setVisibility(View.VISIBLE);
				corner_1.setText(String.valueOf(s1));
			}
			if(s3>0){
				corner_3.setVisibility(View.VISIBLE);
				corner_3.setText(String.valueOf(s3));
			}
			if(s5>0){
				corner_5.setVisibility(View.VISIBLE);
				corner_5.setText(String.valueOf(s5));
			}
			if(myapp.getUser_teacherids().equals("")){
				if(s2>0){
					corner_2.setVisibility(View.VISIBLE);
					corner_2.setText(String.valueOf(s2));
				}
				if(s4>0){
					corner_4.setVisibility(View.VISIBLE);
					corner_4.setText(String.valueOf(s4));
				}
			}else{
				if(s7>0){
					corner_2.setVisibility(View.VISIBLE);
					corner_2.setText(String.valueOf(s7));
				}
				if(s6>0){
					corner_4.setVisibility(View.VISIBLE);
					corner_4.setText(String.valueOf(s6));
				}
			}
			
			
			
			
		}
		
	}
}
