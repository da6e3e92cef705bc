/*
 * Decodes codes from live camera frames. The camera is opened and its preview started on every
 * resume, and it is released on every pause. Each preview frame goes to ZXing's reader, and frames
 * with no code are skipped. The first frame that decodes ends the activity with RESULT_OK and an
 * intent holding the code's format name, its text and a PNG thumbnail of the frame.
 */
package com.obnoria.rollcall.xview.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.obnoria.rollcall.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Scans codes in the camera's preview and returns the first one found, with its format, its text
 * and the frame as an image.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
	private Camera camera;
	private SurfaceView preview;
	/**
	 * One reader is reused for every frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing);
		preview = (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened in onResume and released in onPause, so the camera is held only while this screen
		// is in front.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Frames arrive on the thread that opened the camera, which here is the main thread.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before release, so no frame reaches onPreviewFrame from a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// Reads the frame's first width times height bytes as gray values over the whole frame,
		// without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			// No code in this frame, so it waits for the next one.
			return;
		}
		// Stops the callback so later frames are not decoded again while the activity finishes.
		cam.setPreviewCallback(null);
		// renderThumbnail gives a reduced grayscale copy of the frame, which is compressed to PNG
		// bytes below for the intent.
		Bitmap frame = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
				source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.PNG, 100, image);
		Intent intent = new Intent();
		intent.putExtra("CodeFormat", result.getBarcodeFormat().name());
		intent.putExtra("CodeValue", result.getText());
		intent.putExtra("CodeImg", image.toByteArray());
		setResult(RESULT_OK, intent);
		finish();
	}
}
