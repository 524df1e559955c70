/*
 * Starts the import activity under Robolectric with native graphics, prints every text on the
 * first screen, and saves a picture of that screen as target/screen.png.
 */
package com.jalnezo.karaokemaker2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start of the README: mvn -B test -Dtest=ExampleRun
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
	@Test
	public void start() throws Exception {
		View content = Robolectric.buildActivity(KaraokeMakerImportActivity.class).setup().get().findViewById(android.R.id.content);
		print(content);
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Prints a TextView's text, then recurses into a ViewGroup's children in order, so texts come
	 * out depth first.
	 */
	private void print(View aView) {
		if (aView instanceof TextView) {
			System.out.println(((TextView) aView).getText());
		}
		for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
			print(((ViewGroup) aView).getChildAt(i));
		}
	}
}
