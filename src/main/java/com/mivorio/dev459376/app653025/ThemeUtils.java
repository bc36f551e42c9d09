/*
 * Reads colors and resource ids from a context's theme. getThemeValue wraps the context in the
 * given style with getThemedContext and then reads the primary text color from that wrapper
 * through getTextColor and resolveColor. resolveColor returns the color given directly by the
 * attribute, or the default color of the resource the attribute points at, or the caller's
 * fallback when the attribute is not set.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
public class ThemeUtils {

	/**
	 * The resource id that the theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute ends
		// at a real resource or value.
		if(context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The primary text color of the theme style themeRes, as the raw value.
	 */
	public static int getThemeValue(Context context, int themeRes) {
		return getTextColor(getThemedContext(context, themeRes));
	}

	/**
	 * The returned wrapper lays themeRes over the context's own theme, so attributes the style
	 * leaves unset still resolve from the base theme.
	 */
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The color that the theme attribute gives, directly or through a color resource, or
	 * fallback when the theme does not set it.
	 */
	public static int resolveColor(Context context, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(attr, value, true)) {
			// A non-zero resourceId means the value came from a resource such as a color state
			// list, so its default color is used and not the raw data.
			if(value.resourceId != 0) {
				return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
			}
			return value.data;
		}
		return fallback;
	}

	/**
	 * An opaque color from a raw value.
	 */
	public static int toColor(int value) {
		// Forces the alpha byte to full: 0x336699 gives 0xFF336699, and any alpha already in the
		// top byte is overwritten because the OR sets all eight bits.
		return 0xFF000000 | value;
	}
}
