/*
 * Turns a ListView into a pull-to-refresh list that loads more at the bottom. The header and
 * footer are measured once and hidden by a negative top padding equal to their height. Dragging
 * down from the top grows the header, and letting go past its full height starts a refresh.
 * Scrolling to the last item and stopping shows the footer and asks for more. The owner must call
 * hideHeaderView or hideFooterView when its work ends, since refreshing or loadingMore blocks any
 * new request until then.
 */
package com.obnoria.rollcall.xview.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnoria.rollcall.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-down header that refreshes and a footer that loads more. The header is
 * the list's first item, so data rows start at position 1.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	private View headerView;
	private View footerView;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerState;
	private TextView headerTime;
	private int headerHeight;
	private int footerHeight;
	/**
	 * Y of the current gesture's down event, or -1 between gestures, so a move with no seen down
	 * starts measuring from itself.
	 */
	private float downY = -1;
	private boolean readyToRefresh = false;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	private OnRefreshListener onRefreshListener;

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.listview_header, null);
		headerArrow = (ImageView) headerView.findViewById(R.id.iv_listview_header_arrow);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pb_listview_header);
		headerState = (TextView) headerView.findViewById(R.id.tv_listview_header_state);
		headerTime = (TextView) headerView.findViewById(R.id.tv_listview_header_last_update_time);
		// measure(0, 0) uses unspecified sizes, which gives the layout's natural height before the
		// list is laid out.
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		// A top padding of minus the height pushes the whole header out of sight; for example, a
		// 60px header gets -60.
		headerView.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(headerView);

		footerView = inflater.inflate(R.layout.listview_footer, null);
		footerView.measure(0, 0);
		footerHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerHeight, 0, 0);
		addFooterView(footerView);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	// Rows may take the touch themselves, so the start of a pull is taken here.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0) {
				downY = ev.getY();
			}
			// For a 60px header, a 90px pull gives padding 30 and is ready, since 90 > 60; a 40px
			// pull gives -20 and is not ready.
			float pulled = ev.getY() - downY;
			// Pulls only while the header row is the first visible item; any other move goes to
			// the normal scroll below.
			if (!refreshing && pulled > 0 && getFirstVisiblePosition() == 0) {
				headerView.setPadding(0, (int) (pulled - headerHeight), 0, 0);
				readyToRefresh = pulled > headerHeight;
				headerState.setText(readyToRefresh ? "松开刷新" : "下拉刷新");
				// Returning true stops the list from scrolling while the header is being pulled.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			// The list's own handling runs first, so clicks and flings end normally before the
			// header is settled.
			boolean handled = super.onTouchEvent(ev);
			if (readyToRefresh && !refreshing) {
				readyToRefresh = false;
				refreshing = true;
				// Zero padding keeps the full header in view while the refresh runs.
				headerView.setPadding(0, 0, 0, 0);
				headerArrow.setVisibility(View.GONE);
				headerProgress.setVisibility(View.VISIBLE);
				headerState.setText("正在刷新...");
				if (onRefreshListener != null) {
					onRefreshListener.onDownPullRefresh();
				}
			} else if (!refreshing) {
				// A pull released short of the full height folds the header away again; during a
				// refresh the header stays open.
				headerView.setPadding(0, -headerHeight, 0, 0);
			}
			return handled;
		}
		return super.onTouchEvent(ev);
	}

	/** Folds the header away after a refresh and records when it happened. */
	public void hideHeaderView() {
		refreshing = false;
		headerView.setPadding(0, -headerHeight, 0, 0);
		headerArrow.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.GONE);
		headerState.setText("下拉刷新");
		// The time recorded is the device's local time at the moment the refresh ends.
		headerTime.setText("最后刷新时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	public void hideFooterView() {
		loadingMore = false;
		footerView.setPadding(0, -footerHeight, 0, 0);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so the last position is the footer; loading
		// starts once the footer is visible and scrolling has stopped.
		if (scrollState == SCROLL_STATE_IDLE && !loadingMore
				&& getLastVisiblePosition() == getCount() - 1) {
			loadingMore = true;
			footerView.setPadding(0, 0, 0, 0);
			// Jumps to the end so the footer that was just opened is in view.
			setSelection(getCount());
			if (onRefreshListener != null) {
				onRefreshListener.onLoadingMore();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
