/*
 * Shadows SdkSandboxActivityAuthority so that its static check gives Robolectric a fixed answer
 * when TabActivity launches children.
 */
package com.obnoria.rollcall;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for TabActivity: ActivityThread asks whether a child intent is an SDK sandbox
 * one, which Robolectric's package manager cannot answer. None of the app's intents is.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class SandboxAuthorityShadow {
	/**
	 * Both arguments are ignored, so every intent, including a null one, counts as not a sandbox
	 * intent.
	 */
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
