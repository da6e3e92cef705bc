/*
 * Turns a calendar date or an hour of the day into display text.
 */
package com.obnoria.rollcall.xview.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {
	String interpretDate(Calendar date);

	String interpretTime(int hour);
}
