/*
 * Hosts a WebView that loads either a bundled asset page named by an intent extra or a URL from
 * resources, and restores its history after recreation. WebClient decides which links go to other
 * apps (through UrlHelper, the dialer, mail, maps, the store or YouTube) and which load in place.
 * It also sets the loading flag that drives the toolbar refresh spinner. ChromeClient answers
 * geolocation prompts, keeping the callback in geoCallback/geoOrigin during the runtime permission
 * flow until onRequestPermissionsResult answers it. The lifecycle methods pause and resume the
 * WebView and cookie syncing together.
 */
package com.mivorio.dev459376.app653025;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website405175 extends MivorioActivity
{
	WebView webView;
	MenuItem refreshItem;
    /**
     * -1 marks the theme as not yet read; onCreate fills it in once.
     */
    int themeId = -1;
	
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


    /**
     * Looks up a public no-argument WebView method by name and calls it. If the lookup or the call
     * fails, the exception is swallowed and nothing happens. A null webView also does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the page's estimate, whatever the current quota: an estimate
            // of 5 MB gives 10 MB.
            long newQuota = estimatedSize * 2;

            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // When geolocation is off, every prompt is denied at once.
            if (geolocationEnabled) {
                int permissionCheck = ContextCompat.checkSelfPermission(Website405175.this, Manifest.permission.ACCESS_FINE_LOCATION);

                // Without the permission, the callback and origin are stored so a later dialog or
                // permission result can answer the page. A newer prompt overwrites a pending one.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website405175.this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is what onRequestPermissionsResult
                                        // matches to answer the stored callback.
                                        ActivityCompat.requestPermissions(Website405175.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        // Both buttons share onOK, which tells them apart by the which value.
                        // Dismissing the dialog any other way goes to onCancel and denies.
                        android.support.v7.app.AlertDialog.Builder builder =
                                new android.support.v7.app.AlertDialog.Builder(Website405175.this).
                                        setMessage(message).
                                        setPositiveButton(android.R.string.ok, onOK).
                                        setNegativeButton(android.R.string.cancel, onOK).
                                        setOnCancelListener(onCancel);

                        android.support.v7.app.AlertDialog dlg = builder.create();
                        dlg.show();
                    } else {
                        ActivityCompat.requestPermissions(Website405175.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                else {
                    // The permission is already held, so the page is allowed. Passing false for
                    // retain makes the page ask again next time.
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }
	
	private final class WebClient extends WebViewClient
	{
        /**
         * Last URL this client loaded or handed to another app; about:blank requests reload it. It
         * starts empty, so about:blank before any load loads "".
         */
        String lastUrl = "";

		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs skip the scheme handling and go straight to the loading rules
            // below.
            if ((url != null) && (!url.equals(""))) {
                Uri uri = Uri.parse(url);
                String scheme = null;

                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // UrlHelper gets the first chance; if it handles the link, nothing else runs.
                if (UrlHelper.canHandle(url) && UrlHelper.handle(Website405175.this, url))
                    return true;
                else if (scheme != null) {
                    // tel links open the dialer. If that fails, a toast is shown and the link is
                    // still treated as handled.
                    if (scheme.equals("tel")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // With forceLoad, non-asset URLs open in the external browser and asset URLs stay in
            // the view. Any failure falls back to loading in place.
            if (forceLoad) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            UrlHelper.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else if (!url.equals("file:///android_asset/webkit/")) {
                if (!url.equals("about:blank")) {
                    lastUrl = url;
                    view.loadUrl(url);
                }
                else
                    view.loadUrl(lastUrl);
                return true;
            } else {
                return false;
            }
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
            // Loading has ended, so the spinner is removed and cookies are flushed to storage.
            loading = false;

			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);

            CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
            // If the menu isn't created yet, onCreateOptionsMenu checks loading and shows the
            // spinner then.
            loading = true;

            updateRefreshIcon();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
	};
	
	private int initialIndex = -1;

	private boolean forceLoad = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        if (themeId == -1)
            themeId = AppHelper.getThemeId(this);

		setToolbarTitle(R.string.Website405175_activity_title);
        // The cookie sync manager must exist before WebClient, onResume and onPause call
        // getInstance.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The plugin setting is applied only on API levels after Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // zoomEnabled controls zoom, overview mode and wide viewport together. The on-screen zoom
        // buttons stay hidden, so only gestures zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the MIME type. If none exists, the URL
        // opens in the browser.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    UrlHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String pageName = "";

        Intent intent = getIntent();

        if (intent != null) {
            // The extra may be missing, in which case pageName becomes null and the check below
            // catches it.
            pageName = intent.getStringExtra("com.mivorio.dev459376.app653025.NAVIGATION_PAGE");
        }

        // With no page named, a recreated activity restores the WebView's saved history; otherwise
        // the URL from resources is loaded.
        if ((pageName == null) || (pageName.equals("")))
        {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Website405175_webview_content));
            }
        }
        else
        {
            String url = "file:///android_asset/" + "Website405175" + pageName;
            webView.loadUrl(url);
        }

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(Website405175.this, contentAdLayout, AdSettings.Placement.CONTENT);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Saves the WebView's back/forward state into the bundle for restoreState in onCreate.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop()
	{
		super.onStop();		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

    /**
     * Swaps the refresh button for an indeterminate progress view; onPageFinished clears it again.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is stored so page events can change it. A page that started loading before the
        // menu existed gets its spinner here.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading)
            updateRefreshIcon();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle all of the possible menu actions.
	    switch (item.getItemId()) {
	        case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
	        	return true;

	        default:
	        	return super.onOptionsItemSelected(item);	        		
	    }
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back steps through the WebView history first; the default back handling runs only when
	    // there is no history left.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Only answers when a prompt is waiting. Otherwise control falls through to the
                // default case and the superclass gets the result.
                if (geoCallback != null && geoOrigin != null) {
                    // An empty result array, as when the request is interrupted, counts as a
                    // denial.
                    boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    geoCallback.invoke(geoOrigin, allow, false);
                    // Clearing the pending fields stops a later result from answering the same
                    // callback twice.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }
}
