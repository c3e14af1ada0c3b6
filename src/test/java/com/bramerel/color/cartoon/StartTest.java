package com.bramerel.color.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import com.taldetor.android.SplashActivity;
import com.taldetor.android.svg.shape.SvgShape;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensColoringScreenWithDrawingParsedFromAsset() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ColoringActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ColoringActivity coloring = Robolectric.buildActivity(ColoringActivity.class, next).setup().get();
		ColoringView view = (ColoringView) ((ViewGroup) coloring.findViewById(R.id.coloringView)).getChildAt(0);
		String asset = "svg_" + view.getIndex(ColoringContext.getContext().getRecentImage());
		InputStream in = coloring.getAssets().open(asset);
		String svg = new Scanner(in).useDelimiter("\\A").next();
		in.close();
		int paths = svg.split("<path").length - 1;
		assertTrue(paths > 0);
		assertEquals(paths, view.svgBean.getShapes().size());
		for (SvgShape shape : view.svgBean.getShapes()) {
			assertTrue(shape.getPath() != null && !shape.getPath().isEmpty());
		}

		Bitmap picture = view.drawCanvas();
		int black = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			for (int y = 0; y < picture.getHeight(); y++) {
				if (picture.getPixel(x, y) == Color.BLACK) black++;
			}
		}
		assertTrue("the outlines are drawn", black > 100);
	}
}
