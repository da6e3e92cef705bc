/*
 * Maps a resource type and name to its numeric id at run time through the app's Resources.
 */
package com.obnoria.rollcall;

import android.content.Context;

/**
 * Looks resources up by type and name in the application's own package.
 */
public class MResource {
	public static int getIdByName(Context context, String className, String name) {
		// getIdentifier returns 0 when no resource of that type and name exists in the package.
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
