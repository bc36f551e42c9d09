/*
 * Static lookups against the package manager and resources. Screen classes are found by index in
 * R.array.activity_000_classes, and their labels and themes come from the manifest. A failed
 * lookup gives empty text, -1 or the application's own values.
 */
package com.mivorio.dev459376.app653025;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-wide lookups: the app's name, the top-level screens of R.array.activity_000_classes with
 * their manifest labels, and theme values.
 */
public class AppHelper {

	/**
	 * The app's label, as shared in "listening to" texts.
	 */
	public static String getShareName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The index of className in R.array.activity_000_classes, or -1 when it is not a top-level
	 * screen.
	 */
	public static int getIdentifier(Context context, String className) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		for(int i = 0; i < classNames.length; i++) {
			// className must not be null, and the first matching entry wins, so a class name
			// listed twice always gets its lower index.
			if(className.equals(classNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The manifest label of the screen at index in R.array.activity_000_classes, or "" when there
	 * is none.
	 */
	public static String getLabel(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if(index < 0 || index >= classNames.length) {
			return "";
		}
		PackageManager pm = context.getPackageManager();
		try {
			// The array entry is used as a class name under this package; a class the manifest
			// does not declare throws NameNotFoundException and yields the empty label.
			return pm.getActivityInfo(new ComponentName(context.getPackageName(), classNames[index]), 0).loadLabel(pm).toString();
		} catch(PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The activity's theme from the manifest, else the application's.
	 */
	public static int getThemeId(Activity activity) {
		try {
			int themeId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
			// 0 means the activity entry sets no theme of its own, so the application's theme is
			// used, and a failed lookup falls through to it as well.
			if(themeId != 0) {
				return themeId;
			}
		} catch(PackageManager.NameNotFoundException e) {
		}
		return activity.getApplicationInfo().theme;
	}

	/**
	 * The theme's colorPrimary, or -1 when the theme has none.
	 */
	public static int resolveThemeColor(Activity activity) {
		return ThemeUtils.resolveColor(activity, R.attr.colorPrimary, -1);
	}
}
