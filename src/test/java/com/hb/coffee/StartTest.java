/*
 * Runs the app from its launch intent and records where it settles. It waits out the splash timer,
 * follows every started activity, prints the final activity and container fragment, saves the
 * drawn screen as a PNG, and asserts that the end is LoginActivity. The backend is the test one
 * unless COFFEE_WS is set, in which case its value reaches the app through the coffee.ws property.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.hb.lib.coffee.Coffee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): the launcher intent opens the splash; the app is followed to the screen it settles on, whose
 * activity and fragment are printed and whose picture is saved as target/start.png. With COFFEE_WS set it runs
 * against that backend stand-in, else against one of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void splashThenLoginAfterThreeSeconds() throws Exception {
		if (System.getenv("COFFEE_WS") == null) {
			TestBackend.start();
		} else {
			System.setProperty("coffee.ws", System.getenv("COFFEE_WS"));
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.hb.coffee");
		// The launcher's intent is handed to the splash, so it starts with the same action and
		// categories as from the home screen.
		final Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		final Coffee coffee = (Coffee) splash.getApplication();
		TestBackend.waitFor(() -> coffee.getExchangeCompanyInfoList() != null);
		Thread.sleep(200);
		// 2.9 seconds of looper time must start nothing, and 0.1 seconds more must start the next
		// screen; together they pin the splash delay at three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

		Activity activity = TestBackend.next(splash);
		// Follows the chain of started activities until one starts nothing more, which is where
		// the app settles.
		while (shadowOf(activity).peekNextStartedActivity() != null) {
			activity = TestBackend.next(activity);
		}
		Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
		System.out.println("Activity: " + activity.getClass().getName());
		System.out.println("Fragment in container: " + (fragment == null ? "none" : fragment.getClass().getName()));
		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode lets the decor view draw real pixels into a bitmap the size of the
		// window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// Creates target if it is missing; PNG is lossless, so the quality value 100 has no
		// effect.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
		assertEquals(LoginActivity.class, activity.getClass());
	}
}
