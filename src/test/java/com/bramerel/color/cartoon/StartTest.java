/*
 * Checks that the launched colouring screen parses the drawing it shows from the matching asset
 * and draws its outlines. It then passes hand-written SVG text through SvgUtil.createNewSvgItem to
 * check path commands, short colours and opacity, gradient stops, group styles and transforms, and
 * the file cache that storeSvgBean writes and retrieveSvgBean reads back. parse wraps a string as
 * a UTF-8 stream with the application as context. commands flattens a shape's nodes into a string
 * that can be compared.
 */
package com.bramerel.color.cartoon;

import static com.bramerel.color.cartoon.ColoringRun.start;
import static com.bramerel.color.cartoon.ColoringRun.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.taldetor.android.svg.SvgUtil;
import com.taldetor.android.svg.shape.GradientBean;
import com.taldetor.android.svg.shape.NodeAttributeBean;
import com.taldetor.android.svg.shape.NodeBean;
import com.taldetor.android.svg.shape.SvgBean;
import com.taldetor.android.svg.shape.SvgShape;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensColoringScreenWithDrawingParsedFromAsset() throws Exception {
		ColoringActivity coloring = start();	// the splash finishes and opens the colouring screen
		ColoringView view = view(coloring);
		// The asset name is built from the view's index of the recent image, so the comparison is
		// made against whichever drawing the screen actually loaded.
		String asset = "svg_" + view.getIndex(ColoringContext.getContext().getRecentImage());
		InputStream in = coloring.getAssets().open(asset);
		// The \A delimiter makes Scanner return the whole stream as a single token.
		String svg = new Scanner(in).useDelimiter("\\A").next();
		in.close();
		// Splitting on "<path" yields one more piece than there are tags, so subtracting one
		// counts the path elements. Each path element must become exactly one shape.
		int paths = svg.split("<path").length - 1;
		assertTrue(paths > 0);
		assertEquals(paths, view.svgBean.getShapes().size());
		for (SvgShape shape : view.svgBean.getShapes()) {
			assertTrue(shape.getPath() != null && !shape.getPath().isEmpty());
		}

		// Counts the pure black pixels over the whole rendered bitmap. More than 100 shows that
		// the outlines were drawn and not only the fills.
		Bitmap picture = view.drawCanvas();
		int black = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			for (int y = 0; y < picture.getHeight(); y++) {
				if (picture.getPixel(x, y) == Color.BLACK) black++;
			}
		}
		assertTrue("the outlines are drawn", black > 100);
	}

	// The drawing parser, on SVG text written the ways drawing programs write it, through the
	// same SvgUtil.createNewSvgItem that loads the shipped drawings.

	/**
	 * A gradient's stops with no whitespace between them, their colours in each form with an
	 * opacity, then a plain fill, a group and a shape after it.
	 */
	private static final String FILLS = "<svg width=\"100px\" height=\"100px\">"
			+ "<linearGradient id=\"sky\" x1=\"0\" y1=\"0\" x2=\"100\" y2=\"0\">"
			+ "<stop offset=\"0%\" style=\"stop-color:#0000ff;stop-opacity:1\"/>"
			+ "<stop offset=\"25%\" style=\"stop-color:#00f;stop-opacity:0.5\"/>"
			+ "<stop offset=\"50%\" style=\"stop-opacity:0.5;stop-color:rgb(0,255,0)\"/>"
			+ "<stop offset=\"75%\" style=\"stop-opacity:0.5;stop-color:blue\"/>"
			+ "<stop offset=\"100%\" style=\"stop-opacity:0.5;stop-color:#00ff00\"/></linearGradient>"
			+ "<path fill=\"url(#sky)\" d=\"M0,0 L100,0 L100,50 z\"/>"
			+ "<path fill=\"#ff0000\" d=\"M0,50 L100,50 L100,100 z\"/>"
			+ "<g style=\"fill:#00ff00;transform:matrix(2,0,0,2,10,20)\"><path d=\"M0,0 L10,0 L10,10 z\"/></g>"
			+ "<path fill=\"#0000ff\" d=\"M0,0 L1,0 L1,1 z\"/></svg>";

	private static SvgBean parse(String name, String svg) {
		return SvgUtil.createNewSvgItem(RuntimeEnvironment.getApplication(), name,
				new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
	}

	/** A shape's commands as "command x y, ...", without the tokens that made none. */
	private static String commands(SvgShape shape) {
		StringBuilder out = new StringBuilder();
		// The cast expects every parsed shape to be a NodeBean. Nodes with command 0 are skipped,
		// and coordinates are truncated to int, so 20.7 would print as 20.
		for (NodeAttributeBean n : ((NodeBean) shape).getNodeAttributeBeanList()) {
			if (n.getCommand() != 0) {
				out.append(n.getCommand()).append(' ').append((int) n.getFx()).append(' ').append((int) n.getFy()).append(", ");
			}
		}
		return out.toString();
	}

	@Test
	public void pathDataWithRepeatedPairsClosePathsShortColoursAndPlainSizesParses() {
		SvgBean bean = parse("paths", "<svg width=\"100\" height=\"80\">"
				+ "<path fill=\"#f00\" opacity=\"0.5\" d=\"M10,10 20,10 20,20Z\"/>"
				+ "<path style=\"fill:none;stroke:#000\" d=\"m30,30 l10,0 0,10 z l5,5\"/></svg>");
		// The sizes have no px unit here, yet they must still read as the plain numbers 100 and
		// 80.
		assertEquals(100, bean.getOriginalWidth());
		assertEquals(80, bean.getOriginalHeight());
		List<SvgShape> shapes = bean.getShapes();
		assertEquals(2, shapes.size());
		// 1 moves, 2 draws a line; the close draws back to the start, where the pen then is
		assertEquals("1 10 10, 2 20 10, 2 20 20, 2 10 10, ", commands(shapes.get(0)));
		// Lower-case m and l are relative. 30,30 plus 10,0 gives 40,30, and plus 0,10 gives 40,40.
		// z returns the pen to 30,30, so the l5,5 after it lands at 35,35.
		assertEquals("1 30 30, 2 40 30, 2 40 40, 2 30 30, 2 35 35, ", commands(shapes.get(1)));
		// #f00 expands to full red, and opacity 0.5 becomes alpha 0x7f, that is 0.5 × 255 = 127.5
		// truncated to 127.
		assertEquals(0x7fff0000, shapes.get(0).getPaint().getColor());
		// fill:none inside a style leaves the fill transparent, while stroke:#000 turns the
		// separate stroke paint black.
		assertEquals(Color.TRANSPARENT, shapes.get(1).getPaint().getColor());
		assertEquals(Color.BLACK, shapes.get(1).getStrockPaint().getColor());
	}

	@Test
	public void gradientsAndGroupsFillTheirOwnShapesOnly() {
		SvgBean bean = parse("fills", FILLS);
		GradientBean sky = bean.getShader("sky");
		List<SvgShape> shapes = bean.getShapes();
		// Percent offsets become fractions from 0 to 1.
		assertArrayEquals(new float[] { 0, 0.25f, 0.5f, 0.75f, 1 }, sky.positions, 0);
		// a colour name isn't read and stays clear
		assertArrayEquals(new int[] { 0xff0000ff, 0x7f0000ff, 0x7f00ff00, 0, 0x7f00ff00 }, sky.colors);
		assertEquals(4, shapes.size());
		assertEquals("sky", shapes.get(0).getShader());
		// A fill without url() leaves the shader name as noShader.
		assertEquals("noShader", shapes.get(1).getShader());
		assertEquals(Color.GREEN, shapes.get(2).getPaint().getColor());
		// The group's matrix(2,0,0,2,10,20) scales by 2 and then shifts by (10,20). So 0,0 maps to
		// 10,20, 10,0 maps to 30,20, and 10,10 maps to 30,40. The group's fill colours its shape
		// green.
		assertEquals("1 10 20, 2 30 20, 2 30 40, 2 10 20, ", commands(shapes.get(2)));
		assertEquals(Color.BLUE, shapes.get(3).getPaint().getColor());
		// The shape after the group keeps its own blue fill and untransformed points, so the
		// group's style and matrix end with the group.
		assertEquals("1 0 0, 2 1 0, 2 1 1, 2 0 0, ", commands(shapes.get(3)));
	}

	@Test
	public void drawingIsCachedOnlyWhenReadWholeAndItsCacheReadsBackAfterDrawing() throws Exception {
		// The cache directory is the app's directory under external storage, and each cache file
		// is named after its drawing.
		File dir = new File(Environment.getExternalStorageDirectory(), ColoringContext.getContext().getAppDir());
		// This text lacks its closing svg tag, and no cache file may be written for it.
		parse("cut", "<svg width=\"10px\" height=\"10px\"><path d=\"M0,0 L5,5\"/>");
		assertFalse(new File(dir, "cut").exists());

		SvgBean bean = parse("fills", FILLS);
		// The bean is drawn before it is stored. The copy read back must keep four shapes, the
		// shader name and the group's colour.
		SvgUtil.drawSvg(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)), bean, 0, 0);
		SvgUtil.storeSvgBean("fills", bean);
		FileInputStream in = new FileInputStream(new File(dir, "fills"));
		SvgBean copy = SvgUtil.retrieveSvgBean(RuntimeEnvironment.getApplication(), in);
		in.close();
		assertEquals(4, copy.getShapes().size());
		assertEquals("sky", copy.getShapes().get(0).getShader());
		assertEquals(Color.GREEN, copy.getShapes().get(2).getPaint().getColor());
	}
}
