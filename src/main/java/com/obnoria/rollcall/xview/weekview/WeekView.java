/*
 * Draws a scrollable day-by-hour grid: an hour column on the left, a date row on top, and one
 * column per visible day holding each event's rectangle. Vertical drags change mScrollY within 0
 * to 24 hours. Horizontal drags add up in mScrollX until they reach a column's width, then move
 * the first visible day by whole days through goToDate, which reloads the events. Taps and long
 * presses find the topmost event under the finger with eventRect, the same geometry onDraw uses,
 * so hits match what is drawn.
 */
package com.obnoria.rollcall.xview.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A calendar of some visible days side by side, one column a day and one row an hour, with the
 * events drawn in their places. The events come from the MonthChangeListener, asked once for every
 * month the visible days touch whenever goToToday or goToDate sets the visible range.
 */
public class WeekView extends View {
	public interface MonthChangeListener {
		List<WeekViewEvent> onMonthChange(int newYear, int newMonth);
	}

	public interface EventClickListener {
		void onEventClick(WeekViewEvent event, RectF eventRect);
	}

	public interface EventLongPressListener {
		void onEventLongPress(WeekViewEvent event, RectF eventRect);
	}

	/**
	 * The setters only redraw, so after a new day count, events for the added days appear only
	 * after the next goToDate or goToToday.
	 */
	private int mNumberOfVisibleDays = 3;
	private int mColumnGap = 10;
	private int mTextSize = 12;
	private int mEventTextSize = 12;
	private float mXScrollingSpeed = 1f;
	/**
	 * Pixels per hour, set from 50dp in the constructor; for example, 150px on a screen of density
	 * 3.
	 */
	private float mHourHeight;
	/**
	 * Vertical scroll in pixels from the top of hour 0; onScroll keeps it between 0 and 24 hours.
	 */
	private float mScrollY = 0;
	/**
	 * Horizontal drag carried over since the last day change; it stays smaller than one column
	 * width.
	 */
	private float mScrollX = 0;
	private Calendar mFirstVisibleDay;
	/**
	 * Events of every month that the visible days touch, replaced as a whole on each goToDate.
	 */
	private final List<WeekViewEvent> mEvents = new ArrayList<WeekViewEvent>();
	private MonthChangeListener mMonthChangeListener;
	private EventClickListener mEventClickListener;
	private EventLongPressListener mEventLongPressListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private DateTimeInterpreter mDateTimeInterpreter = new DateTimeInterpreter() {
		@Override
		public String interpretDate(Calendar date) {
			// Short weekday name, then month and day, in the default locale.
			return new SimpleDateFormat("EEE M/d").format(date.getTime());
		}

		@Override
		public String interpretTime(int hour) {
			// Pads to two digits: hour 7 gives "07:00" and hour 13 gives "13:00".
			return (hour > 9 ? "" : "0") + hour + ":00";
		}
	};

	public WeekView(Context context) {
		this(context, null);
	}

	public WeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHourHeight = 50 * context.getResources().getDisplayMetrics().density;
		// The view starts at today with no events; the listener is not asked until goToDate or
		// goToToday is called.
		mFirstVisibleDay = today();
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector receive the rest of the gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				WeekViewEvent event = eventAt(e.getX(), e.getY());
				if (event != null && mEventClickListener != null) {
					mEventClickListener.onEventClick(event, eventRect(event));
				}
				// Reports the tap as handled only when it hit an event.
				return event != null;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				WeekViewEvent event = eventAt(e.getX(), e.getY());
				if (event != null && mEventLongPressListener != null) {
					mEventLongPressListener.onEventLongPress(event, eventRect(event));
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, so the content scrolls up; with
				// 150px hours the limit is 3600.
				mScrollY = Math.max(0, Math.min(mScrollY + distanceY, 24 * mHourHeight));
				mScrollX += distanceX * mXScrollingSpeed;
				// Counts whole columns crossed, truncated toward zero: with 200px columns, 450px
				// moves 2 days forward and -250px moves 1 day back. The leftover is dropped when
				// mScrollX resets to 0.
				int days = (int) (mScrollX / columnWidth());
				if (days != 0) {
					mScrollX = 0;
					Calendar day = (Calendar) mFirstVisibleDay.clone();
					day.add(Calendar.DATE, days);
					// Every whole-day move reloads the events, so the listener is asked again
					// during a drag.
					goToDate(day);
				}
				invalidate();
				return true;
			}
		});
	}

	/**
	 * Midnight at the start of today in the default time zone, the same form goToDate builds for
	 * every day.
	 */
	private static Calendar today() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	public void setNumberOfVisibleDays(int numberOfVisibleDays) {
		mNumberOfVisibleDays = numberOfVisibleDays;
		invalidate();
	}

	public void setColumnGap(int columnGap) {
		mColumnGap = columnGap;
		invalidate();
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
		invalidate();
	}

	public void setEventTextSize(int eventTextSize) {
		mEventTextSize = eventTextSize;
		invalidate();
	}

	public void setXScrollingSpeed(float xScrollingSpeed) {
		mXScrollingSpeed = xScrollingSpeed;
	}

	public void setMonthChangeListener(MonthChangeListener listener) {
		mMonthChangeListener = listener;
	}

	public void setOnEventClickListener(EventClickListener listener) {
		mEventClickListener = listener;
	}

	public void setEventLongPressListener(EventLongPressListener listener) {
		mEventLongPressListener = listener;
	}

	public Calendar getFirstVisibleDay() {
		return mFirstVisibleDay;
	}

	public void goToHour(int hour) {
		// Not clamped, unlike onScroll; hour 8 with 150px hours gives 1200.
		mScrollY = hour * mHourHeight;
		invalidate();
	}

	public void goToToday() {
		goToDate(today());
	}

	/** Makes the given day the first visible one and asks for the events of the months shown. */
	public void goToDate(Calendar date) {
		// The caller's Calendar is cloned, so later changes to it don't move the view.
		Calendar day = (Calendar) date.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		mFirstVisibleDay = day;
		mEvents.clear();
		if (mMonthChangeListener != null) {
			Calendar cursor = (Calendar) day.clone();
			int lastMonth = -1;
			for (int i = 0; i < mNumberOfVisibleDays; i++) {
				// Year times 12 plus month gives one number per month, so a new month is noticed
				// even across a year end.
				int month = cursor.get(Calendar.YEAR) * 12 + cursor.get(Calendar.MONTH);
				if (month != lastMonth) {
					lastMonth = month;
					// For example, three days starting on the 30th of a 31-day month touch two
					// months, so the listener is called twice.
					List<WeekViewEvent> events = mMonthChangeListener.onMonthChange(
							cursor.get(Calendar.YEAR), cursor.get(Calendar.MONTH) + 1);
					if (events != null) {
						mEvents.addAll(events);
					}
				}
				cursor.add(Calendar.DATE, 1);
			}
		}
		invalidate();
	}

	private float headerColumnWidth() {
		mPaint.setTextSize(mTextSize);
		// Wide enough for the widest time label, with a gap on each side.
		return mPaint.measureText("00:00") + mColumnGap * 2;
	}

	private float headerRowHeight() {
		return mTextSize * 2f;
	}

	private float columnWidth() {
		// For example, a width of 1080, an hour column of 100 and a gap of 10 with 3 days gives
		// (1080 - 100 - 20) / 3 = 320 per column. The floor of 1 keeps onScroll from dividing by
		// zero before layout.
		float width = getWidth() - headerColumnWidth() - mColumnGap * (mNumberOfVisibleDays - 1);
		return Math.max(1, width / mNumberOfVisibleDays);
	}

	private WeekViewEvent eventAt(float x, float y) {
		// Searches from the end, so where events overlap, the one drawn last, which is on top,
		// wins.
		for (int i = mEvents.size() - 1; i >= 0; i--) {
			RectF rect = eventRect(mEvents.get(i));
			if (rect != null && rect.contains(x, y)) {
				return mEvents.get(i);
			}
		}
		return null;
	}

	/** Where the event stands on screen, or null when its day is not visible. */
	private RectF eventRect(WeekViewEvent event) {
		Calendar start = event.getStartTime();
		Calendar day = (Calendar) start.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Rounded rather than truncated, so days of 23 or 25 hours across a clock change still
		// give whole day counts.
		long dayIndex = Math.round((day.getTimeInMillis() - mFirstVisibleDay.getTimeInMillis()) / 86400000.0);
		if (dayIndex < 0 || dayIndex >= mNumberOfVisibleDays) {
			return null;
		}
		// Column i starts after the hour column plus i columns and i gaps.
		float x = headerColumnWidth() + dayIndex * (columnWidth() + mColumnGap);
		float top = headerRowHeight() - mScrollY;
		// Uses fractional hours: 9:30 gives 9.5, which at 150px per hour is 1425px below the
		// grid's top, less the scroll.
		float startHours = start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) / 60f;
		// Only the end's hour and minute are read, so an event is drawn as ending on its start's
		// day.
		float endHours = event.getEndTime().get(Calendar.HOUR_OF_DAY) + event.getEndTime().get(Calendar.MINUTE) / 60f;
		return new RectF(x, top + startHours * mHourHeight, x + columnWidth(), top + endHours * mHourHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes through the gesture detector, which handles taps, long presses and
		// drags.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = headerColumnWidth();
		float top = headerRowHeight();
		float column = columnWidth();
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(Color.DKGRAY);
		for (int hour = 0; hour < 24; hour++) {
			// Hour lines move with mScrollY, and each label sits one text size below its line.
			float y = top + hour * mHourHeight - mScrollY;
			canvas.drawLine(left, y, getWidth(), y, mPaint);
			canvas.drawText(mDateTimeInterpreter.interpretTime(hour), mColumnGap, y + mTextSize, mPaint);
		}
		Calendar day = (Calendar) mFirstVisibleDay.clone();
		for (int i = 0; i < mNumberOfVisibleDays; i++) {
			float x = left + i * (column + mColumnGap);
			canvas.drawText(mDateTimeInterpreter.interpretDate(day), x, mTextSize * 1.5f, mPaint);
			day.add(Calendar.DATE, 1);
		}
		// Events are drawn in list order, so later ones cover earlier ones, which matches eventAt.
		for (WeekViewEvent event : mEvents) {
			RectF rect = eventRect(event);
			if (rect != null) {
				mPaint.setColor(event.getColor());
				canvas.drawRect(rect, mPaint);
				// Size and color are set for each event because the paint is shared with the grid
				// and headers; onDraw sets mTextSize again at the start of each frame.
				mPaint.setTextSize(mEventTextSize);
				mPaint.setColor(Color.WHITE);
				canvas.drawText(event.getName(), rect.left + 2, rect.top + mEventTextSize, mPaint);
			}
		}
	}
}
