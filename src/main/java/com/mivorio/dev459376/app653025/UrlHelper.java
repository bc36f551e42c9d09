/*
 * Decides which links should leave the in-app WebView and opens them with ACTION_VIEW intents.
 * canHandle accepts only URLs whose scheme is outside OWN_SCHEMES, and handle reports whether any
 * app took the link.
 */
package com.mivorio.dev459376.app653025;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends links that the WebView cannot show, and that the website screen does not handle itself,
 * to other apps.
 */
public final class UrlHelper {
	private static final String[] OWN_SCHEMES = {"http", "https", "file", "about", "data", "javascript",
			"tel", "mailto", "geo", "market", "vnd.youtube"};

	/**
	 * A string with no scheme, such as a relative path, gives false, and the comparison ignores
	 * case, so "ABOUT:blank" also gives false; "sms:123" gives true.
	 */
	public static boolean canHandle(String url) {
		String scheme = Uri.parse(url).getScheme();
		if(scheme == null) {
			return false;
		}
		for(String own : OWN_SCHEMES) {
			if(own.equalsIgnoreCase(scheme)) {
				return false;
			}
		}
		return true;
	}

	public static boolean handle(Website405175 activity, String url) {
		try {
			// No app for the URI raises ActivityNotFoundException, which becomes false so the
			// caller can fall back.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// CATEGORY_BROWSABLE limits the match to activities that accept links from a browser. An
		// ActivityNotFoundException is not caught here.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}
}
