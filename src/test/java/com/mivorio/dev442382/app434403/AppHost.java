package com.mivorio.dev442382.app434403;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Starts the app under Robolectric, its host here: it builds the main screen, prints its text and
// saves a screenshot. Given a page's name, it taps that page's entry and shows what opens.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
	public static void main(String[] args) {
		System.setProperty("page", args.length > 0 ? args[0] : "");
		System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(main, "main");
		String page = System.getProperty("page", "");
		if (page.isEmpty())
			return;
		String[] classNames = main.getResources().getStringArray(R.array.activity_000_classes);
		int position = Arrays.asList(classNames).indexOf(main.getPackageName() + "." + page);
		ListView pages = (ListView) main.findViewById(R.id.pages);
		pages.performItemClick(pages.getChildAt(position), position, position);
		Intent started = shadowOf(main).getNextStartedActivity();
		if (started.getComponent() == null) {
			System.out.println("Opened: " + started.getAction() + " " + started.getDataString());
			return;
		}
		Class<? extends Activity> pageClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		show(Robolectric.buildActivity(pageClass, started).setup().get(), page);
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printText(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof WebView)
			System.out.println("Web page: " + shadowOf((WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
