/*
 * Replaces Robolectric's TabHost, TabSpec and TabActivity shadows with ones that declare no
 * methods, so the framework's own code runs. The outer and activity shadows still inherit
 * ShadowViewGroup and ShadowActivityGroup.
 */
package com.obnoria.rollcall;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for MainActivity: Robolectric's own TabActivity and TabHost shadows keep tabs
 * without content, so these empty shadows let the real ones launch each tab's activity.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
	/**
	 * No members are declared, so TabSpec keeps its framework behaviour.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}
}
