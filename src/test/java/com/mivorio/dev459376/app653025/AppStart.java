/*
 * Boots one screen end to end and leaves a picture and a text dump for a person to inspect; it
 * asserts nothing. start builds the intent, runs the activity through setup, and then uses AppHost
 * to settle and advance the clock. screenshot and print both take the window's decor view, and the
 * finally block stops the host even when a step throws.
 */
package com.mivorio.dev459376.app653025;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import podcasthost.PodcastHost;

/**
 * README's start: runs the app in Robolectric as Android would. Starts the podcast host stand-in,
 * launches the screen named by -Dscreen (Podcast24665 by default) through its launcher intent, lets
 * the app's services and loopers run until quiet, writes target/screens/SCREEN.png and prints the
 * texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Podcast24665");
		PodcastHost.start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// The screen name is the simple class name, put after the package name.
			intent.setClassName(app, app.getPackageName() + "." + screen);
			// LAUNCHER is added only when the manifest gives the activity a launcher filter, so
			// screens without one still start through plain MAIN.
			if(!app.getPackageManager().queryIntentActivities(new Intent(intent).addCategory(Intent.CATEGORY_LAUNCHER), 0).isEmpty()) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			// Class.forName throws for a name that names no class, which ends the run before any
			// activity is built.
			Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
			AppHost.settle();
			// One more second of clock time lets timers and playback position move before the
			// picture is taken.
			AppHost.run(1000);
			View root = activity.getWindow().getDecorView();
			File png = screenshot(root, new File("target/screens/" + screen + ".png"));
			System.out.println("Screen " + screen + " (" + png + "):");
			print(root);
		} finally {
			PodcastHost.stop();
		}
	}

	static File screenshot(View root, File file) throws Exception {
		DisplayMetrics metrics = root.getResources().getDisplayMetrics();
		// EXACTLY specs at the display's pixel size, set by the w400dp-h800dp qualifiers, lay the
		// whole tree out at window size before it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs creates target/screens on the first run.
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static void print(View view) {
		// Both INVISIBLE and GONE skip the view and its whole subtree.
		if(view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A Toolbar's title is tagged, and a TextView with no text prints nothing.
		if(view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
			System.out.println("  [title] " + ((Toolbar) view).getTitle());
		} else if(view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if(view instanceof WebView) {
			System.out.println("  [web] " + ((WebView) view).getUrl());
		}
		// Children are visited depth-first in child order, so lines appear in tree order.
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for(int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
