/*
 * Runs the app inside Robolectric as a stand-alone program. main passes the page name through a
 * system property to the single JUnit test, which sets up the system's side, shows the main screen
 * and then, if a page was named, opens and shows that page too. Service controllers live in one
 * static map, so the binder that startSystem registers and the intents that runServices later
 * delivers reach the same service instance. Text goes to standard out and screenshots go to PNG
 * files.
 */
package com.mivorio.dev442382.app434403;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.GraphicsMode;

// Starts the app under Robolectric, its host here: it builds the main screen, prints its text and
// saves a screenshot. Given a page's name, it taps that page's entry and shows what opens.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
	public static void main(String[] args) {
		// The property must be set before runClasses, since the test reads it; with no argument it
		// is empty and only the main screen is shown.
		System.setProperty("page", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// Exits with 1 when any test failed, after each failure's trace has been printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * One created controller per service class, cleared by startSystem and filled on first use by
	 * service().
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();

	// The system's part, which Robolectric leaves to its host: the media player knows every source,
	// and the services that the screens bind are running.
	static void startSystem() {
		services.clear();
		// Every data source reports a 1000 ms duration and no preparation delay, so players
		// prepare without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service(SoundboardService.class).get().onBind(null));
		Intent cache = new Intent(app, AudioCacheService.class);
		// The cache service is bound through an explicit intent, so its binder is registered for
		// that intent and its component, not by component alone.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).get().onBind(cache));
	}

	static <T extends Service> ServiceController<T> service(Class<T> serviceClass) {
		if (!services.containsKey(serviceClass))
			services.put(serviceClass, Robolectric.buildService(serviceClass).create());
		return (ServiceController<T>) services.get(serviceClass);
	}

	// Robolectric lists each binding among the started services, though a binding starts nothing.
	private static boolean isBinding(Intent intent) {
		// An intent with no action counts as a binding only when it names AudioCacheService, and
		// one with an action only when that action is START; a cache intent carrying, say, a
		// DOWNLOAD action is still run.
		return intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
				: intent.getAction().equals("com.mivorio.dev442382.app434403.soundboard.action.START");
	}

	// Hands each intent that the app started to its service, as the system would, until none is left.
	static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Idling first runs what the screens posted, which may be what starts the services.
		shadowOf(Looper.getMainLooper()).idle();
		// The queue is read afresh each round, so services started while another is handled are
		// run too.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (isBinding(intent))
				continue;
			ServiceController<? extends Service> controller = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (controller.get() instanceof IntentService) {
				// onHandleIntent is protected, so reflection calls it here on this thread, to its
				// end, in place of the service's worker thread.
				Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(controller.get(), intent);
			} else {
				// Every other service gets the intent through onStartCommand, with flags 0 and
				// start id 1.
				controller.withIntent(intent).startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void start() throws Exception {
		startSystem();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(main, "main");
		String page = System.getProperty("page", "");
		if (page.isEmpty())
			return;
		ActivityController<? extends Activity> opened = open(main, page);
		if (opened != null)
			show(opened.get(), page);
	}

	// Taps the page's entry on the main screen and runs what opens, with the services that it
	// starts; null when the entry opens no page of this app.
	static ActivityController<? extends Activity> open(Activity main, String page) throws Exception {
		String[] classNames = main.getResources().getStringArray(R.array.activity_000_classes);
		// The entry's list row is taken to be the index of the page's full class name in that
		// array.
		int position = Arrays.asList(classNames).indexOf(main.getPackageName() + "." + page);
		ListView pages = (ListView) main.findViewById(R.id.pages);
		pages.performItemClick(pages.getChildAt(position), position, position);
		Intent started = shadowOf(main).getNextStartedActivity();
		// An intent with no component is implicit, such as a link meant for another app; only its
		// action and data are printed.
		if (started.getComponent() == null) {
			System.out.println("Opened: " + started.getAction() + " " + started.getDataString());
			return null;
		}
		Class<? extends Activity> pageClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the page through create, start and resume with the intent that started it,
		// before its services run.
		ActivityController<? extends Activity> opened = Robolectric.buildActivity(pageClass, started).setup();
		runServices();
		return opened;
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printText(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory, and named after the page, or "main" for the main
		// screen.
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	private static void printText(View view) {
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		// A WebView shows the address it last loaded instead of any text.
		if (view instanceof WebView)
			System.out.println("Web page: " + shadowOf((WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
