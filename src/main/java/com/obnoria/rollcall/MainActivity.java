/*
 * Hosts the app's main screen: a TabActivity with six tabs, each embedding another activity
 * through an Intent and chosen from a bottom bar of clickable channel views. onCreate binds the
 * bar's icons, labels and corner badges, builds the tabs, loads four slide animations, hands the
 * bar and this activity to the shared MyApp object, then opens the logo tab. Every tab switch runs
 * through onClick, which recolors the labels, slides the old view out and the new one in, and
 * remembers the chosen channel id. changeto and onResume call onClick directly to switch tabs from
 * code.
 */
package com.obnoria.rollcall;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.obnoria.rollcall.approvedleave.ManageclazzActivity;
import com.obnoria.rollcall.friend.FriendActivity;
import com.obnoria.rollcall.mainpage.MainPageActivity;
import com.obnoria.rollcall.reserve.ReserveActivity;
import com.obnoria.rollcall.search.SearchActivity;
import com.obnoria.rollcall.todaysign.TodaysignActivity;

public class MainActivity extends TabActivity implements OnClickListener {

	/**
	 * Application object that receives the bottom bar and this activity, and carries the pending
	 * message id that onResume checks.
	 */
	private MyApp myapp;
	/**
	 * Static, so the tab host is reachable without a reference to this activity; it is reassigned
	 * on each onCreate.
	 */
	public static TabHost mTabHost;
	/**
	 * Id of the bottom-bar view whose tab is showing; onClick compares clicked ids against it both
	 * to skip repeat clicks and to pick the slide direction.
	 */
	private int mCurTabId = R.id.channel_logo;
	/**
	 * Label color for unselected channels; COLOR2 marks the selected one.
	 */
	private static final int COLOR1 = Color.parseColor("#FFFFFF");
	private static final int COLOR2 = Color.parseColor("#64fdff");
	/**
	 * Tab tags passed to setCurrentTabByTag; each must match the tag given to buildTabSpec in
	 * onCreate.
	 */
	public static String TAB_TAG_TODAYSIGN = "todaysign";
	public static String TAB_TAG_RESERVE = "reserve";
	public static String TAB_TAG_LOGO = "logo";
	public static String TAB_TAG_FRIEND = "friend";
	public static String TAB_TAG_SEARCH = "search";
	public static String TAB_TAG_APPROVEDLEAVE = "approvedleave";
	private ImageView imageView_todaysign, imageView_reserve, imageView_logo,
			imageView_friend, imageView_search, imageView_approvedleave;
	private TextView textView_todaysign, textView_reserve, textView_logo,
			textView_friend, textView_search, textView_approvedleave;
	/**
	 * Badge views over each channel; of these, only corner_logo is changed, in onResume.
	 */
	private TextView corner_todaysign, corner_reserve, corner_logo,
			corner_friend, corner_search, corner_approvedleave;
	private LinearLayout linearlayout_mainbottom;
	Intent Intent_todaysign, Itent_reserve, Itent_logo, Intent_friend,
			Intent_search, Intent_approvedleave;

	/**
	 * Slide animations; onClick plays an out animation on the old tab view and the matching in
	 * animation on the new one.
	 */
	private Animation left_in;
	private Animation left_out;
	private Animation right_in;
	private Animation right_out;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 取消标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title request above has to come before setContentView, because Android rejects
		// window feature requests once content is set.
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "main"));
		
		myapp=(MyApp) this.getApplication();
		
		imageView_todaysign = (ImageView) findViewById(R.id.imageView_todaysign);
		imageView_reserve = (ImageView) findViewById(R.id.imageView_reserve);
		imageView_logo = (ImageView) findViewById(R.id.imageView_logo);
		imageView_friend = (ImageView) findViewById(R.id.imageView_friend);
		imageView_search = (ImageView) findViewById(R.id.imageView_search);
		imageView_approvedleave = (ImageView) findViewById(R.id.imageView_approvedleave);

		textView_todaysign = (TextView) findViewById(R.id.textView_todaysign);
		textView_reserve = (TextView) findViewById(R.id.textView_reserve);
		textView_logo = (TextView) findViewById(R.id.textView_logo);
		textView_friend = (TextView) findViewById(R.id.textView_friend);
		textView_search = (TextView) findViewById(R.id.textView_search);
		textView_approvedleave = (TextView) findViewById(R.id.textView_approvedleave);

		corner_todaysign = (TextView) findViewById(R.id.corner_todaysign);
		corner_reserve = (TextView) findViewById(R.id.corner_reserve);
		corner_logo = (TextView) findViewById(R.id.corner_logo);
		corner_friend = (TextView) findViewById(R.id.corner_friend);
		corner_search = (TextView) findViewById(R.id.corner_search);
		corner_approvedleave = (TextView) findViewById(R.id.corner_approvedleave);
		
		linearlayout_mainbottom = (LinearLayout) findViewById(R.id.mainbottom);
		
		findViewById(R.id.channel_todaysign).setOnClickListener(this);
		findViewById(R.id.channel_reserve).setOnClickListener(this);
		findViewById(R.id.channel_logo).setOnClickListener(this);
		findViewById(R.id.channel_friend).setOnClickListener(this);
		findViewById(R.id.channel_search).setOnClickListener(this);
		findViewById(R.id.channel_approvedleave).setOnClickListener(this);

		Intent_todaysign = new Intent(this, TodaysignActivity.class);
		Itent_reserve = new Intent(this, ReserveActivity.class);
		Itent_logo = new Intent(this, MainPageActivity.class);
		Intent_friend = new Intent(this, FriendActivity.class);
		Intent_search = new Intent(this, SearchActivity.class);
		Intent_approvedleave=new Intent(this, ManageclazzActivity.class);
		
		// Tabs are added in this order, so their indexes run 0 to 5: todaysign, reserve, logo,
		// friend, search, approvedleave.
		mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec(TAB_TAG_TODAYSIGN, "今日签到",
				R.drawable.bottom_today, Intent_todaysign));
		mTabHost.addTab(buildTabSpec(TAB_TAG_RESERVE, "预约自习室",
				R.drawable.bottom_reserve, Itent_reserve));
		mTabHost.addTab(buildTabSpec(TAB_TAG_LOGO, "", R.drawable.bottom_logo,
				Itent_logo));
		mTabHost.addTab(buildTabSpec(TAB_TAG_FRIEND, "学友", R.drawable.bottom_friend,
				Intent_friend));
		mTabHost.addTab(buildTabSpec(TAB_TAG_SEARCH, "查询", R.drawable.bottom_search,
				Intent_search));
		mTabHost.addTab(buildTabSpec(TAB_TAG_APPROVEDLEAVE, "核准请假", R.drawable.b_bottom_approvedleave,
				Intent_approvedleave));

		// 创建动画
		left_in = AnimationUtils.loadAnimation(this, R.anim.left_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.left_out);
		right_in = AnimationUtils.loadAnimation(this, R.anim.right_in);
		right_out = AnimationUtils.loadAnimation(this, R.anim.right_out);
		myapp.setLinearlayout_mainbottom(linearlayout_mainbottom);
		myapp.setMainContext(this);
		// Opens the logo tab to match the starting value of mCurTabId, so a first click on the
		// logo channel does nothing.
		mTabHost.setCurrentTabByTag(TAB_TAG_LOGO);
		
	}
	
	/**
	 * Maps a tab index to a simulated click on its channel, e.g. changeto(3) clicks channel_friend
	 * and shows the friend tab; 2 (logo) and any other number do nothing.
	 */
	public void changeto(int num){
		if(num==0){
			onClick(findViewById(R.id.channel_todaysign));
		}
		if(num==1){
			onClick(findViewById(R.id.channel_reserve));
		}
		if(num==3){
			onClick(findViewById(R.id.channel_friend));
		}
		if(num==4){
			onClick(findViewById(R.id.channel_search));
		}
		if(num==5){
			onClick(findViewById(R.id.channel_approvedleave));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-empty message id shows the logo badge and switches to the logo tab.
		if(!myapp.getMsg_id().equals("")){
			corner_logo.setText(" ");
			corner_logo.setVisibility(View.VISIBLE);
			onClick(findViewById(R.id.channel_logo));
			// Clearing the id stops the next resume from showing the badge and switching again.
			myapp.setMsg_id("");
		}
		
	}

	@Override
	public void onClick(View v) {

		// Clicking the channel that is already showing changes nothing.
		if (mCurTabId != v.getId()) {
			textView_todaysign.setTextColor(COLOR1);
			textView_reserve.setTextColor(COLOR1);
			textView_logo.setTextColor(COLOR1);
			textView_friend.setTextColor(COLOR1);
			textView_search.setTextColor(COLOR1);
			textView_approvedleave.setTextColor(COLOR1);
			int checkedId = v.getId();
			// Direction comes from comparing the numeric view ids: if the current id is lower than
			// the clicked one, the left animations play, otherwise the right ones.
			boolean b = ((mCurTabId < checkedId) ? true : false);
			if (b) {
				// The out animation starts on the old view, before the tab changes.
				mTabHost.getCurrentView().startAnimation(left_out);
			} else {
				mTabHost.getCurrentView().startAnimation(right_out);
			}
			// Each known channel shows its tab and highlights its own label; an unknown id still
			// clears every highlight and is stored in mCurTabId.
			switch (checkedId) {
			case R.id.channel_todaysign:
				mTabHost.setCurrentTabByTag(TAB_TAG_TODAYSIGN);
				textView_todaysign.setTextColor(COLOR2);
				break;
			case R.id.channel_reserve:
				mTabHost.setCurrentTabByTag(TAB_TAG_RESERVE);
				textView_reserve.setTextColor(COLOR2);
				break;
			case R.id.channel_approvedleave:
				mTabHost.setCurrentTabByTag(TAB_TAG_APPROVEDLEAVE);
				textView_approvedleave.setTextColor(COLOR2);
				break;
			case R.id.channel_logo:
				mTabHost.setCurrentTabByTag(TAB_TAG_LOGO);
				textView_logo.setTextColor(COLOR2);
				break;
			case R.id.channel_friend:
				mTabHost.setCurrentTabByTag(TAB_TAG_FRIEND);
				textView_friend.setTextColor(COLOR2);
				break;
			case R.id.channel_search:
				mTabHost.setCurrentTabByTag(TAB_TAG_SEARCH);
				textView_search.setTextColor(COLOR2);
				break;
			default:
				break;

			}
			// After the switch, getCurrentView returns the new tab's view, which receives the in
			// animation.
			if (b) {
				mTabHost.getCurrentView().startAnimation(left_in);
			} else {
				mTabHost.getCurrentView().startAnimation(right_in);
			}
			this.mCurTabId = checkedId;
		}
	}

	/**
	 * Builds a tab that shows the given label and drawable as its indicator and launches the
	 * Intent's activity as its content.
	 */
	private TabSpec buildTabSpec(String tag, String resLabel, int resIcon,final Intent content) {
		return mTabHost
				.newTabSpec(tag)
				.setIndicator(resLabel,
						getResources().getDrawable(resIcon)).setContent(content);
	}
}
