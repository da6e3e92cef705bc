/*
 * Shows the splash layout with no title bar and starts the server sign-in through MyApp as soon as
 * the activity is created.
 */
package com.obnoria.rollcall;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * The launcher: signs in to the server; MyApp opens the main tabs once the sign-in succeeds.
 */
public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "splash"));
		((MyApp) getApplication()).connect();
	}
}
