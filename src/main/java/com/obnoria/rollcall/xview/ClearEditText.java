/*
 * Adds a clear button to an EditText. A gray circle is kept as the right compound drawable while
 * the field holds text. Releasing a tap inside that drawable's area empties the field. The class
 * watches its own text to show or hide the icon.
 */
package com.obnoria.rollcall.xview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText whose clear icon shows while it holds text and empties it when tapped.
 */
public class ClearEditText extends EditText implements TextWatcher {
	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		ShapeDrawable clear = new ShapeDrawable(new OvalShape());
		clear.getPaint().setColor(Color.GRAY);
		// Sized at 1.2 times the text size, so 20px text gives a 24px circle. setBounds is needed
		// because setCompoundDrawables draws with the drawable's own bounds.
		int size = (int) (getTextSize() * 1.2f);
		clear.setBounds(0, 0, size, size);
		mClearDrawable = clear;
		setClearIconVisible(false);
		addTextChangedListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 is the right drawable. Its area runs from the width minus the total right
		// padding, which includes the drawable, to the width minus the plain right padding.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()
				&& event.getX() < getWidth() - getPaddingRight()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// The left, top and bottom drawables are kept as they are.
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// Runs after every change, including the setText("") from a tap, so the icon hides once
		// the field is empty.
		setClearIconVisible(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
