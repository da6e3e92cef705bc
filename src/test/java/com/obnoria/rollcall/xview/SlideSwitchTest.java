package com.obnoria.rollcall.xview;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideSwitchTest {
	static void release(SlideSwitch slide, float x) {
		long t = SystemClock.uptimeMillis();
		slide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 50, 0));
	}

	@Test
	public void releasingPastTheMiddleTurnsItOnAndBackTurnsItOffTellingOncePerChange() {
		SlideSwitch slide = new SlideSwitch(RuntimeEnvironment.getApplication());
		slide.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertEquals(100, slide.getMeasuredHeight());
		List<Boolean> told = new ArrayList<>();
		slide.setOnStateChangedListener(told::add);
		release(slide, 150);
		assertEquals(0, told.size());
		release(slide, 151);
		release(slide, 280);
		assertEquals(List.of(true), told);
		slide.requestLayout();
		slide.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertEquals(slide.lineEnd, slide.curX, 0);
		release(slide, 149);
		release(slide, 20);
		assertEquals(List.of(true, false), told);
	}
}
