/*
 * Robolectric tests that start Website405175 from a launcher intent and then drive its WebView
 * clients, options menu, back key, chrome client, download listener and ad helper through
 * Robolectric shadows. The shared launch helper builds a fresh activity for each test and settles
 * AppHost before any assertion. Started intents are read back one at a time from the activity's
 * queue.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	static final String PAGE = "file:///android_asset/Website405175/index.html";

	/**
	 * A null page leaves the extra out, so the activity falls back to the bundled index page. A
	 * page such as "/index.html#mail" is expected to load as PAGE + "#mail".
	 */
	static Website405175 launch(String page) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Website405175.class);
		if(page != null) {
			intent.putExtra("com.mivorio.dev459376.app653025.NAVIGATION_PAGE", page);
		}
		// setup() runs the activity through create, start and resume, so the WebView has already
		// been asked to load its page before settle.
		Website405175 activity = Robolectric.buildActivity(Website405175.class, intent).setup().get();
		AppHost.settle();
		return activity;
	}

	@Test
	public void startLoadsTheBundledPageOrTheNamedOne() {
		Website405175 activity = launch(null);
		assertTrue(activity.webView instanceof NestedScrollWebView);
		assertEquals(PAGE, activity.webView.getUrl());
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(activity.getString(R.string.Website405175_activity_title), toolbar.getTitle().toString());
		// A configuration change keeps the views' state with the page's.
		Bundle state = new Bundle();
		activity.onSaveInstanceState(state);
		// Activity.onSaveInstanceState stores the view tree under this key, so it is present only
		// when the activity passes the bundle on to its superclass.
		assertTrue(state.containsKey("android:viewHierarchyState"));

		assertEquals(PAGE + "#mail", launch("/index.html#mail").webView.getUrl());
	}

	@Test
	public void pageLinksRefreshAndBack() throws Exception {
		Website405175 activity = launch(null);
		WebView webView = activity.webView;
		WebViewClient client = shadowOf(webView).getWebViewClient();
		ShadowActivity screen = shadowOf(activity);
		Map<String, String> links = new HashMap<>();
		try(InputStream in = activity.getAssets().open("Website405175/index.html")) {
			// The pattern matches only an id attribute followed by exactly one space and an href,
			// both double-quoted. For example, id="phone" href="tel:…" maps phone to the tel: URL.
			// A link written another way is never put in the map, so its get returns null.
			Matcher m = Pattern.compile("id=\"(\\w+)\" href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while(m.find()) {
				links.put(m.group(1), m.group(2));
			}
		}

		// Returning true means the WebView itself does not load the link. Each
		// getNextStartedActivity call removes the intent it returns, so every check sees only the
		// intent started by the call before it.
		assertTrue(client.shouldOverrideUrlLoading(webView, links.get("phone")));
		Intent dial = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse(links.get("phone")), dial.getData());

		assertTrue(client.shouldOverrideUrlLoading(webView, links.get("mail")));
		Intent mail = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(Uri.parse(links.get("mail")), mail.getData());

		String web = links.get("web");
		assertTrue(web.startsWith("http://localhost"));
		// The localhost link also returns true, yet no intent is started and the WebView's URL
		// changes, so the client loads it in place itself.
		assertTrue(client.shouldOverrideUrlLoading(webView, web));
		assertNull(screen.getNextStartedActivity());
		assertEquals(web, webView.getUrl());

		screen.clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// The WebView's history after the two pages; back walks it, then leaves it to the screen.
		shadowOf(webView).pushEntryToHistory(PAGE);
		shadowOf(webView).pushEntryToHistory(web);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(PAGE, webView.getUrl());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The second back press finds no earlier entry in the history, so goBack is still counted
		// only once and the key is left to the activity.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// about:blank brings back the last page loaded in place.
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		// The result is the web page, not PAGE from the history, which shows that the activity
		// remembers the last URL it loaded itself.
		assertEquals(web, webView.getUrl());

		// Without a dialer the tel link is still taken, and a toast says so.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, links.get("phone")));
		assertNull(screen.getNextStartedActivity());
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationIsRefusedAndDownloadsGoToAnApp() {
		Website405175 activity = launch(null);
		// The array lets the anonymous callback hand its arguments back, because a local variable
		// it captures must be effectively final.
		final Object[] answer = new Object[2];
		shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:18080", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = origin;
				answer[1] = allow;
			}
		});
		assertEquals("http://localhost:18080", answer[0]);
		assertEquals(false, answer[1]);

		String file = "http://localhost:18080/episodes/episode-1.mp3";
		// Intent.setType clears the data and setData clears the type, so both asserts below pass
		// only if the activity sets them together.
		shadowOf(activity.webView).getDownloadListener().onDownloadStart(file, "agent", "", "audio/mpeg", 1000);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(file), view.getData());
		assertEquals("audio/mpeg", view.getType());
	}

	@Test
	public void adsShowNothingAndTheInterstitialRunsItsActionOnce() {
		Website405175 activity = launch(null);
		LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
		assertEquals(1, ads.getChildCount());
		assertEquals(View.GONE, ads.getChildAt(0).getVisibility());

		// The episode screen's intent goes through the interstitial, which has no ad: it starts once.
		Intent episode = new Intent(activity, Podcast24665_Episode.class).putExtra("TRACK_INDEX", 0);
		// The stub interstitial never loads, so the starter is expected to run directly.
		// filterEquals compares action, data, type, class and categories, but not the TRACK_INDEX
		// extra.
		AdHelper.showInterstitial(activity, new ActivityStarter(activity, episode));
		assertTrue(episode.filterEquals(shadowOf(activity).getNextStartedActivity()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
