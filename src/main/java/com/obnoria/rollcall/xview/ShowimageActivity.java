/*
 * A full-screen viewer: decodes the byte array from the imgbyte extra into a bitmap for the image
 * view and closes on the return button.
 */
package com.obnoria.rollcall.xview;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.R;

/**
 * Shows one image of a notice, handed over as bytes in the imgbyte extra.
 */
public class ShowimageActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "showimage"));
		byte[] imgbyte = getIntent().getByteArrayExtra("imgbyte");
		// an image that failed to load comes without bytes and shows nothing
		if (imgbyte != null) {
			((ImageView) findViewById(R.id.imag)).setImageBitmap(BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length));
		}
		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish returns to the screen that started this one.
				finish();
			}
		});
	}
}
