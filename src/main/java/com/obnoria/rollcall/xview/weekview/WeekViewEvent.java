/*
 * Holds one event's id, name, start and end times, plus a color and uuid set after construction.
 * The Calendars are kept as given, so later changes to them show in the view.
 */
package com.obnoria.rollcall.xview.weekview;

import java.util.Calendar;

/**
 * One event drawn by WeekView, from its start to its end time on the start's day.
 */
public class WeekViewEvent {
	private long mId;
	private String mName;
	private Calendar mStartTime;
	private Calendar mEndTime;
	/**
	 * Zero until setColor is called; WeekView paints the rectangle with this value as it is.
	 */
	private int mColor;
	private String mUuid;

	public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
		mId = id;
		mName = name;
		mStartTime = startTime;
		mEndTime = endTime;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public Calendar getStartTime() {
		return mStartTime;
	}

	public Calendar getEndTime() {
		return mEndTime;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public String getUuid() {
		return mUuid;
	}

	public void setUuid(String uuid) {
		mUuid = uuid;
	}
}
