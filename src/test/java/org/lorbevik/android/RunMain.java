/*
 * Starts ForumStub, launches Main under Robolectric, lets it settle, then lays out its window at
 * 480 by 800 pixels. It prints the visible text and writes a PNG of the screen. Native graphics
 * mode is what makes drawing into the bitmap produce real pixels.
 */
package org.lorbevik.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: starts the forum stand-in and Main in Robolectric (the
 * host), prints what the screen shows and saves it as target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunMain {
	@Test
	public void start() throws Exception {
		int port = ForumStub.use();
		System.out.println("forum stand-in on 127.0.0.1:" + port);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Fifty rounds of 20 ms give loading about a second to finish, with waitFor called on an
		// always-true condition each round.
		for (int i = 0; i < 50; i++) {
			ForumStub.waitFor(() -> true);
			Thread.sleep(20);
		}
		View decor = main.getWindow().getDecorView();
		// The window is not attached to a real display, so its size is forced before layout and
		// drawing.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		print(decor);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory; opening the stream fails if target does
		// not exist.
		File png = new File("target/main.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + png.getPath());
	}

	private static void print(View v) {
		// An invisible view hides its whole subtree, so the method returns before recursing. Empty
		// TextViews print nothing.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
