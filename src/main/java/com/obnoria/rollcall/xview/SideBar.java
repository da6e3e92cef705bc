/*
 * Draws the 27 index entries evenly down the view and turns a touch's y position into one of them.
 * The entry under the finger is highlighted, shown in the optional TextView and reported to the
 * listener, but only when it changes. Lifting the finger clears the highlight and hides the
 * TextView.
 */
package com.obnoria.rollcall.xview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical index of "#" and A to Z; the touched letter shows in the given TextView and goes to
 * the listener.
 */
public class SideBar extends View {
	/**
	 * Public and static, so the list and its order are shared; entry i is drawn in the i-th band
	 * from the top.
	 */
	public static String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Index of the touched entry, or -1 while nothing is touched.
	 */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Every entry gets an equal band: at a height of 540px, each of the 27 bands is 20px and
		// the text is 16px.
		int singleHeight = getHeight() / letters.length;
		paint.setTextSize(singleHeight * 0.8f);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#04cca9") : Color.WHITE);
			float xPos = getWidth() / 2 - paint.measureText(letters[i]) / 2;
			// The baseline is the bottom of the band, so entry i sits between i and i+1 band
			// heights.
			canvas.drawText(letters[i], xPos, singleHeight * (i + 1), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scales y to an index: at a height of 540px, y 110 gives 110/540*27 = 5.5, truncated to
		// 5, which is E. A touch above or below the view gives an index outside 0 to 26, and that
		// index is ignored.
		int c = (int) (event.getY() / getHeight() * letters.length);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
		} else if (c != choose && c >= 0 && c < letters.length) {
			choose = c;
			if (mTextDialog != null) {
				mTextDialog.setText(letters[c]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
			}
		}
		invalidate();
		// Always true, so the view keeps the whole gesture, including the moves and the final up.
		return true;
	}
}
