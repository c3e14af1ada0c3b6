package com.bramerel.color.cartoon;

import static com.bramerel.color.cartoon.ColoringRun.start;
import static com.bramerel.color.cartoon.ColoringRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.taldetor.android.svg.shape.SvgShape;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensColoringScreenWithDrawingParsedFromAsset() throws Exception {
		ColoringActivity coloring = start();	// the splash finishes and opens the colouring screen
		ColoringView view = view(coloring);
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
