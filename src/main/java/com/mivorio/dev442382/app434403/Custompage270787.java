/*
 * Hosts a web page in a WebView inside a toolbar activity, with JavaScript, DOM and database
 * storage, cookies and zoom turned on in onCreate. The start page comes from a navigation extra
 * (only if it resolves to a bundled asset page), from saved state, or from a string resource.
 * WebClient decides for each navigation whether the WebView loads it or another app gets an
 * intent, and tracks the current and last URL for refresh, the retry dialog and about:blank
 * handling. ChromeClient answers storage quota and geolocation prompts, parking a pending location
 * callback in activity fields until the permission result arrives. Pause and resume are forwarded
 * to the WebView and the cookie sync manager.
 */
package com.mivorio.dev442382.app434403;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage270787 extends MivorioActivity
{
	/**
	 * Static, so one checker instance serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Both location permissions are always requested together, with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	WebView webView;
	int themeId = -1;
	MenuItem refreshItem;
	/**
	 * URL of the last page that started loading other than about:blank; refresh and the retry
	 * dialog reload it, so it survives the blank page shown after an error.
	 */
	private String currentUrl;
	private int lastId = -1;
	/**
	 * When true, web URLs stay in the WebView and other schemes open in a browser; when false, sms
	 * links get their own intent and unknown schemes load in place.
	 */
	private boolean externalLinks = true;
	private boolean loading = false;
	/**
	 * True between onResume and onPause; the retry dialog is only shown while this is set.
	 */
	private boolean resumed;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending WebView location callback and its origin, set while a permission request or
	 * rationale dialog is open and cleared once the permission result is delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
	 * it again. Does nothing until the options menu has been created.
	 */
	protected final void updateRefreshIcon() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage270787_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme id is looked up only once per instance; -1 means not yet resolved.
		if (this.themeId == -1) {
			this.themeId = ThemeColors.getThemeId(this);
		}
		setToolbarTitle(R.string.Custompage270787_activity_title);
		// The legacy cookie sync manager must exist before onPause and onResume call getInstance()
		// on it.
		CookieSyncManager.createInstance(this);
		this.webView = findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new WebClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// Mixed content and third-party cookies are per-WebView settings available from Lollipop
		// on, so older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to whichever app views the URL's MIME type; if none is installed
		// the URL opens in a browser instead.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					Custompage270787.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(Custompage270787.this.webView.getContext(), url);
				}
			}
		});
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev442382.app434403.NAVIGATION_PAGE");
		}
		// With no navigation extra, saved WebView state wins over the default page so rotation
		// keeps the user's place and history.
		if (navigationPage == null || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Custompage270787_webview_content));
			}
		} else {
			String pageUrl = "file:///android_asset/Custompage270787" + navigationPage;
			// A rejected path falls back to the default page rather than loading nothing.
			if (isAssetPage(pageUrl)) {
				this.webView.loadUrl(pageUrl);
			} else {
				this.webView.loadUrl(getString(R.string.Custompage270787_webview_content));
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	// Accepts only file URLs whose path stays inside the app's asset folder
	private static boolean isAssetPage(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		// getPath returns the decoded path, so percent-encoded dots are already plain dots when
		// the segments are checked below.
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/")) {
			return false;
		}
		// Splitting on both slash kinds catches "..", e.g. "/android_asset/a/../../x" is rejected
		// at its third segment.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		// A load may have started before the menu existed, when onPageStarted found no refresh
		// item, so the spinner state is applied now.
		if (this.loading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key steps back through web history first and only then
		// reaches the activity.
		if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
			return super.onKeyDown(keyCode, keyEvent);
		}
		this.webView.goBack();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(menuItem);
		}
		if (this.webView != null) {
			// Loading currentUrl instead of reload() matters after an error: the WebView then
			// shows about:blank, and reload() would only reload that blank page.
			if (this.currentUrl != null) {
				this.webView.loadUrl(this.currentUrl);
			} else {
				this.webView.reload();
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reflection lets a missing or failing WebView method be ignored instead of crashing the
		// lifecycle callback.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes, or with no pending callback, go to the superclass.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			// Location is granted only if every requested permission was granted
			boolean granted = false;
			// An empty result array, such as from an interrupted request, counts as denied; e.g.
			// [GRANTED, DENIED] gives a count of 1 of 2, which also denies.
			if (grantResults.length > 0) {
				int grantedCount = 0;
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						grantedCount++;
					}
				}
				if (grantedCount == grantResults.length) {
					granted = true;
				}
			}
			// The third argument false means the answer is not remembered by the WebView, so the
			// origin is asked again on its next request.
			this.geoCallback.invoke(this.geoOrigin, granted, false);
			// Clearing both fields keeps a later result from reusing a callback that has already
			// been answered.
			this.geoCallback = null;
			this.geoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Only the WebView's own state and history go into the bundle; onCreate restores it when
		// no navigation extra is given.
		if (this.webView != null) {
			this.webView.saveState(bundle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	// Invokes a no-argument WebView method by name, ignoring it if unavailable
	private void callWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				// Looks up a public method with no parameters, e.g. "onPause", and calls it on the
				// current WebView; all three reflection failures are swallowed.
				WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	/**
	 * WebView callbacks for storage quota and geolocation, created once in onCreate.
	 */
	final class ChromeClient extends WebChromeClient {
		private ChromeClient() {
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota,
			// leaving room for growth before the next request.
			quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: deny at once if geolocation is off, allow at once if both
			// permissions are held, otherwise park the callback and ask the user.
			if (!Custompage270787.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (ContextCompat.checkSelfPermission(Custompage270787.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage270787.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				// Stored on the activity because the answer comes back later through
				// onRequestPermissionsResult or the rationale dialog.
				Custompage270787.this.geoCallback = callback;
				Custompage270787.this.geoOrigin = origin;
				// If the system says a rationale is due for either permission, a dialog explains
				// it first and the request is only made from its positive button.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage270787.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage270787.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = Custompage270787.this.getString(R.string.location_permission_request);
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								// The negative button denies; the positive button asks for both
								// location permissions.
								case DialogInterface.BUTTON_NEGATIVE:
									Custompage270787.this.geoCallback.invoke(Custompage270787.this.geoOrigin, false, false);
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage270787.this, Custompage270787.locationPermissions, 1);
									return;
								default:
									return;
							}
						}
					};
					// Dismissing the dialog without a button, e.g. with back, denies location like
					// the cancel button does.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							Custompage270787.this.geoCallback.invoke(Custompage270787.this.geoOrigin, false, false);
						}
					};
					new android.support.v7.app.AlertDialog.Builder(Custompage270787.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					return;
				}
				// Without a rationale the system permission prompt is shown directly.
				ActivityCompat.requestPermissions(Custompage270787.this, Custompage270787.locationPermissions, 1);
			}
		}
	}

	/**
	 * Navigation and page-state callbacks for the WebView; handleUrl holds the routing rules and
	 * every other method here feeds or reads the shared lastUrl and the activity's loading fields.
	 */
	final class WebClient extends WebViewClient {

		/**
		 * Most recent URL handled, whether loaded or sent to another app; the about:blank branch
		 * re-dispatches it.
		 */
		String lastUrl = "";

		private WebClient() {
		}

		/**
		 * Returns true when the URL was handled outside the WebView (or consumed) and false to let
		 * the WebView load it; branch order decides, so app links and tel always win over the
		 * externalLinks setting.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// A failed app link is still reported as handled, so the WebView never tries to load
			// it.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage270787.this, uri)) {
					Toast.makeText(Custompage270787.this.getApplicationContext(), Custompage270787.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_DIAL, UriUtils.withFlags(UriChecks.toPhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else {
				// Text-message schemes get a dedicated intent only when external links are off;
				// with them on, they fall through to the browser branch below.
				if (!Custompage270787.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					openExternalIntent(UriUtils.withFlags(uri, 5432), scheme);
					return true;
				} else if ("mailto".equals(scheme)) {
					startIntentWithToast(Intent.ACTION_VIEW, UriUtils.withFlags(uri, 5418), R.string.no_email_clients_configured);
					return true;
				} else if ("geo".equals(scheme)) {
					startIntentWithToast(Intent.ACTION_VIEW, UriUtils.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				} else if ("market".equals(scheme)) {
					startIntentWithToast(Intent.ACTION_VIEW, UriUtils.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				} else if ("vnd.youtube".equals(scheme)) {
					startIntentWithToast(Intent.ACTION_VIEW, UriUtils.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				} else if (Custompage270787.this.externalLinks) {
					String externalUrl = null;
					Uri normalized = null;
					try {
						if (UriChecks.isWebUri(uri)) {
							this.lastUrl = url;
							return false;
						}
						normalized = UriUtils.normalize(uri);
						externalUrl = normalized.toString();
						try {
							IntentHelper.openInBrowser(webView.getContext(), externalUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Custompage270787.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = externalUrl;
						return true;
					} catch (Exception e) {
						if (UriChecks.isWebUri(uri)) {
							Toast.makeText(Custompage270787.this.getApplicationContext(), Custompage270787.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
							this.lastUrl = url;
							return true;
						} else if (normalized != null) {
							Toast.makeText(Custompage270787.this.getApplicationContext(), Custompage270787.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(normalized)}), Toast.LENGTH_SHORT).show();
							this.lastUrl = externalUrl;
							return true;
						} else {
							Toast.makeText(Custompage270787.this.getApplicationContext(), Custompage270787.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
							this.lastUrl = url;
							return true;
						}
					}
				} else if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else {
					// about:blank after an error page would leave the user on nothing, so the
					// previous URL is either sent back through handleUrl or loaded again.
					if ("about:blank".equalsIgnoreCase(url)) {
						// Re-dispatch the previous URL if it used a scheme handled outside the WebView
						Uri lastUri = Uri.parse(this.lastUrl);
						boolean handledScheme = false;
						if (lastUri != null) {
							String lastScheme = lastUri.getScheme();
							handledScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
						}
						// For a scheme from the listed set, reloading it in the WebView would
						// fail, so handleUrl routes it to its app again.
						if (handledScheme) {
							handleUrl(webView, lastUri);
						} else {
							webView.loadUrl(this.lastUrl);
						}
						return true;
					}
					this.lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * Records the URL first so about:blank can re-dispatch it even if no app accepts the
		 * intent.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Custompage270787.this.startActivity(IntentHelper.createViewIntent(uri, scheme));
				return true;
			} catch (Exception e) {
				Toast.makeText(Custompage270787.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns false if no activity could start; messageId 0 suppresses the toast.
		 */
		private boolean startIntentWithToast(String action, Uri uri, int messageId) {
			this.lastUrl = uri.toString();
			try {
				Custompage270787.this.startActivity(new Intent(action, uri));
				return true;
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(Custompage270787.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

	/**
	 * Only errors on the main page matter: comparing with currentUrl filters out failures of
	 * images or scripts within it.
	 */
	private void showRetryDialog(WebView webView, String failingUrl) {
		if (Custompage270787.this.currentUrl != null) {
			if (Custompage270787.this.currentUrl.equals(failingUrl)) {
				// Blanks the failed page; onPageStarted skips about:blank, so currentUrl still
				// holds the failing URL for the retry.
				webView.loadUrl("about:blank");
				// Showing a dialog on a paused or finishing activity is avoided; the blank page is
				// still loaded in that case.
				if (Custompage270787.this.resumed && !Custompage270787.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage270787.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Reads currentUrl at click time, so a navigation after the dialog
							// appeared is what gets retried.
							if (Custompage270787.this.currentUrl != null) {
								webView.loadUrl(Custompage270787.this.currentUrl);
							}
						}
					};
					builder.setPositiveButton("Retry", retryListener);
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
	}

	@Override
	public final void onLoadResource(WebView webView, String url) {
	}

	@Override
	public final void onPageFinished(WebView webView, String url) {
		// Ends the load state set by onPageStarted and stops the refresh spinner.
		Custompage270787.this.loading = false;
		if (Custompage270787.this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(Custompage270787.this.refreshItem);
		}
		CookieSyncManager.getInstance().sync();
		// Clearing history after the blank error page keeps the back key from returning to it or
		// to the failed page.
		if (url.equals("about:blank")) {
			webView.clearHistory();
		}
	}

	@Override
	public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
		// about:blank is never recorded, so refresh and retry keep targeting the last real page.
		if (!url.equals("about:blank")) {
			Custompage270787.this.currentUrl = url;
		}
		Custompage270787.this.loading = true;
		Custompage270787.this.updateRefreshIcon();
	}

	@Override
	public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		showRetryDialog(webView, failingUrl);
	}

	@Override
	@TargetApi(24)
	public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
		webResourceError.getErrorCode();
		// The URL-based check in showRetryDialog is what limits the dialog to main-page failures,
		// since this variant reports every resource.
		showRetryDialog(webView, webResourceRequest.getUrl().toString());
	}

	@Override
	public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
		// Returning true keeps the app process alive after the renderer dies; webView is null from
		// here on, and the lifecycle, save, refresh and back key paths check for that.
		if (Custompage270787.this.webView != null) {
			Custompage270787.this.webView.destroy();
			Custompage270787.this.webView = null;
		}
		return true;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
		return super.shouldInterceptRequest(webView, url);
	}

	@Override
	@TargetApi(24)
	public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
		// Both overloads share handleUrl so older and newer WebView versions route URLs the same
		// way.
		return handleUrl(webView, webResourceRequest.getUrl());
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// A null or empty URL is consumed without loading, and is still stored as lastUrl.
		if (url != null && !url.equals("")) {
			return handleUrl(webView, Uri.parse(url));
		}
			this.lastUrl = url;
			return true;
	}
	}
}
