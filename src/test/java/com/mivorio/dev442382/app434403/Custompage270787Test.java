/*
 * Robolectric tests for the web page activity reached from the main screen, driving its WebView
 * client, download listener, menu and back key by hand. Most tests build the page through open(),
 * which taps the page's list entry and replays the intent that tap started, so the page gets the
 * same extras a real tap gives. Link tests call the client's shouldOverrideUrlLoading and read the
 * next started intent or the latest toast. installBrowser makes the application fail any start
 * that no registered filter matches, which lets a test choose between an app's intent and the
 * browser fallback.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage270787Test
{
	/**
	 * The default asset page the activity loads when no navigation page is given; HELP is a second
	 * page in the same asset folder.
	 */
	private static final String PAGE = "file:///android_asset/Custompage270787/index.html";
	private static final String HELP = "file:///android_asset/Custompage270787/help.html";

	// Opens the web page from its entry on the main screen.
	private static Custompage270787 open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen lists the class-name array in order, so the index of this activity's
		// class name is also its row position.
		int position = Arrays.asList(main.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Custompage270787.class.getName());
		((ListView) main.findViewById(R.id.pages)).performItemClick(null, position, position);
		// Building the page from the intent the main screen actually started checks that the tap
		// passes whatever extras the page needs.
		return Robolectric.buildActivity(Custompage270787.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Starts the page directly with a navigation-page extra and returns the URL its WebView last
	 * loaded; e.g. "/help.html" resolves under the page's asset folder to HELP.
	 */
	private static String loadedWith(String navigationPage) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage270787.class).putExtra("com.mivorio.dev442382.app434403.NAVIGATION_PAGE", navigationPage);
		return shadowOf(Robolectric.buildActivity(Custompage270787.class, intent).setup().get().webView).getLastLoadedUrl();
	}

	private static WebViewClient client(Custompage270787 page) {
		return shadowOf(page.webView).getWebViewClient();
	}

	/**
	 * A stub main-frame GET with a user gesture and no headers; only the URL varies between calls.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	// A tap on a link: the WebView asks its client whether it takes the link itself.
	private static boolean follow(Custompage270787 page, String url) {
		// True means the page handled the link itself, by starting an intent or showing a toast;
		// false leaves the WebView to load it.
		return client(page).shouldOverrideUrlLoading(page.webView, request(url));
	}

	// From here on, only a browser is installed: every other intent finds no app.
	static void installBrowser() throws Exception {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		packageManager.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		packageManager.addIntentFilterForActivity(browser, filter);
		// With activity checking on, startActivity throws ActivityNotFoundException unless a
		// registered filter resolves the intent, so only browsable http and https VIEW intents
		// succeed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	private static void pressBack(Custompage270787 page) {
		// A full press sends both a down and an up event, so handling tied to either one is
		// exercised.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensFromTheMainScreenAndLoadsItsDefaultPage() throws Exception {
		Custompage270787 page = open();
		assertEquals(page.getString(R.string.Custompage270787_activity_title), page.getSupportActionBar().getTitle());
		assertEquals(PAGE, shadowOf(page.webView).getLastLoadedUrl());
		// Opening the asset path cut from the URL throws an IOException if the default page is
		// missing from the assets.
		page.getAssets().open(PAGE.substring("file:///android_asset/".length())).close();
	}

	@Test
	public void aNavigationPageLoadsThatAssetPageAndDotDotFallsBack() {
		assertEquals(HELP, loadedWith("/help.html"));
		// A literal ".." segment and its percent-encoded form (%2E is a dot) both fall back to the
		// default page instead of loading the path.
		assertEquals(PAGE, loadedWith("/../secret.html"));
		assertEquals(PAGE, loadedWith("/%2E%2E/secret.html"));
	}

	@Test
	public void linksOpenTheirApps() {
		Custompage270787 page = open();
		// Activity checking is off here, so every intent starts and the test can inspect exactly
		// what was built for each scheme.
		assertTrue(follow(page, "tel:+15550100"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
		// Each of these schemes is handed on unchanged as a VIEW intent's data.
		for (String link : new String[] {"mailto:sounds@example.com", "geo:0,0?q=Berlin", "market://details?id=com.example", "vnd.youtube:dQw4w9WgXcQ"}) {
			assertTrue(follow(page, link));
			Intent view = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}
		// An external link goes to the browser with its scheme normalized.
		assertTrue(follow(page, "HTTP://www.example.com/"));
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("http://www.example.com/", browser.getDataString());
	}

	@Test
	public void withNoAppForALinkItsToastShows() {
		Custompage270787 page = open();
		// No app is registered at all, so every start fails and each link must fall back to its
		// own toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[] links = {"tel:+15550100", "mailto:sounds@example.com", "geo:0,0", "market://details?id=com.example", "vnd.youtube:dQw4w9WgXcQ", "http://www.example.com/"};
		// Paired with links by index; the vnd.youtube and http links share one message.
		int[] toasts = {R.string.dialer_not_available, R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location, R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url, R.string.no_app_found_to_open_url};
		for (int i = 0; i < links.length; i++) {
			// Cleared first so the latest toast can only come from this link.
			ShadowToast.reset();
			assertTrue(follow(page, links[i]));
			assertEquals(page.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aLoadErrorOnTheCurrentPageShowsRetryAndRetryReloadsIt() {
		Custompage270787 page = open();
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		// Marks HELP as the page being loaded, which decides whether a later error belongs to it.
		client(page).onPageStarted(page.webView, HELP, null);
		// An error for a URL other than the page being loaded shows no dialog, even though the
		// stub reports it as main-frame.
		client(page).onReceivedError(page.webView, request("http://www.example.com/style.css"), error);
		assertNull(ShadowDialog.getLatestDialog());
		// An error for the page itself replaces it with about:blank before any dialog appears.
		client(page).onReceivedError(page.webView, request(HELP), error);
		assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
		client(page).onPageStarted(page.webView, "about:blank", null);
		// The retry dialog appears only once the blank page has finished loading.
		client(page).onPageFinished(page.webView, "about:blank");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the button queued on the main thread before the reload is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HELP, shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsThePageAndSpinsWhileItLoads() {
		Custompage270787 page = open();
		// The refresh item's action view stays expanded from page start to page finish, serving as
		// the loading spinner.
		client(page).onPageStarted(page.webView, HELP, null);
		assertTrue(page.refreshItem.isActionViewExpanded());
		client(page).onPageFinished(page.webView, HELP);
		assertFalse(page.refreshItem.isActionViewExpanded());
		// Loading another URL directly shows that refresh reloads the last started page, not the
		// WebView's last loaded URL.
		page.webView.loadUrl("about:blank");
		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		assertEquals(HELP, shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void backStepsBackThroughTheWebHistory() {
		Custompage270787 page = open();
		// Two history entries let the first back step to PAGE; with no earlier entry, the second
		// back finishes the activity.
		shadowOf(page.webView).pushEntryToHistory(PAGE);
		shadowOf(page.webView).pushEntryToHistory(HELP);
		pressBack(page);
		assertEquals(PAGE, page.webView.getUrl());
		assertFalse(page.isFinishing());
		pressBack(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void backAfterTheRendererDiedClosesThePage() {
		Custompage270787 page = open();
		// After the renderer is reported gone, back finishes the activity instead of stepping
		// through history.
		client(page).onRenderProcessGone(page.webView, new RenderProcessGoneDetail() {
			public boolean didCrash() { return true; }
			public int rendererPriorityAtExit() { return 0; }
		});
		pressBack(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void aDownloadIsOfferedToAViewerAppOrElseTheBrowser() throws Exception {
		Custompage270787 page = open();
		String url = "http://www.example.com/sounds.pdf";
		// Activity checking is still off, so the first choice starts: a VIEW intent typed with the
		// download's MIME type.
		shadowOf(page.webView).getDownloadListener().onDownloadStart(url, "WebView", "attachment", "application/pdf", 1000);
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(url, view.getDataString());
		// Now only an untyped http VIEW resolves, so the listener falls back to a browser intent
		// with no type.
		installBrowser();
		shadowOf(page.webView).getDownloadListener().onDownloadStart(url, "WebView", "attachment", "application/pdf", 1000);
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertNull(browser.getType());
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void theAppsOwnPagesAndEmptyLinksStayInThePage() {
		Custompage270787 page = open();
		// The app's own asset URLs return false so the WebView loads them in place.
		assertFalse(follow(page, HELP));
		// An empty URL through the string overload is swallowed: it returns true, yet no activity
		// starts.
		assertTrue(client(page).shouldOverrideUrlLoading(page.webView, ""));
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void appLinksOpenTheirAppOrShowTheFailedToast() throws Exception {
		Custompage270787 page = open();
		assertTrue(follow(page, "mivorio://page/Audio54753"));
		assertEquals("mivorio://page/Audio54753", shadowOf(page).getNextStartedActivity().getDataString());
		installBrowser();
		// Once only the browser resolves, the failure toast shows the URL with its escape decoded,
		// %20 becoming a space.
		assertTrue(follow(page, "mivorio://page/sound%20board"));
		assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://page/sound board"), ShadowToast.getTextOfLatestToast());
	}
}
