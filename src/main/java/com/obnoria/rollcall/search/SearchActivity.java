/*
 * Shows the search tab and wires its three buttons through the open helper, so each button starts
 * its own screen. On every resume it asks MyApp to show the bottom bar.
 */
package com.obnoria.rollcall.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.search.course.CourseActivity;
import com.obnoria.rollcall.search.exam.ExamActivity;
import com.obnoria.rollcall.search.sign.SearchSignActivity;

/**
 * The search tab: opens the course week, the exam week and the sign records.
 */
public class SearchActivity extends Activity {
	private MyApp myapp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "search"));
		myapp = (MyApp) getApplication();
		open(R.id.btn_search_course, CourseActivity.class);
		open(R.id.btn_search_exam, ExamActivity.class);
		open(R.id.btn_search_signed, SearchSignActivity.class);
	}

	/**
	 * The screen parameter is final so the click listener can still use it after open returns.
	 */
	private void open(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SearchActivity.this, screen));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Done in onResume rather than onCreate, so the bar comes back every time this tab returns
		// to the front.
		myapp.setMainbottomShow(true);
	}
}
