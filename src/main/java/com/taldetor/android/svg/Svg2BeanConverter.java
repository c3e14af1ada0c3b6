package com.taldetor.android.svg;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.Log;

import com.taldetor.android.svg.shape.GradientBean;
import com.taldetor.android.svg.shape.NodeAttributeBean;
import com.taldetor.android.svg.shape.NodeBean;
import com.taldetor.android.svg.shape.SvgBean;
import com.taldetor.android.svg.shape.SvgShapeType;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts an SVG document into an SvgBean of paths and gradients. It keeps parse state in fields,
 * so one instance handles one document at a time. parseSvg2Dom resets that state through init().
 */
public class Svg2BeanConverter {

	public static final int MOVE_TO = 1;
	public static final int LINE_TO = 2;
	public static final int CUBIC_TO = 3;
	public static final int QUAD_TO = 4;

	/**
	 * The current pen position. Relative path commands add their offsets to it, and each command
	 * moves it to its end point.
	 */
	float oldfx;
	float oldfy;

	/** Where the current subpath started; a close-path draws back to it and moves the pen there. */
	float startfx;
	float startfy;

	/** A number read where a command letter was expected; getPathFloat returns it first. */
	String repeatToken;

	/**
	 * Scratch coordinates for the current path command. A "g" element's matrix transform also
	 * writes its six values here.
	 */
	float fx;
	float fy;
	float fx1;
	float fy1;
	float fx2;
	float fy2;

	/**
	 * Shared index used while scanning style strings. The style helpers and parseSvgDom overwrite
	 * it, so it holds no value from one call to the next.
	 */
	int offset = 0; // used for parsing style

	// Paints and transform of the enclosing groups, which their children start from
	Paint groupPaint = null;
	Paint groupStrokePaint = null;
	Matrix groupMatrix = null;

	// Shader name of the current path, "noShader" for a plain fill
	String shader = "noShader";

	/**
	 * Holds the result of getSize cast to short, so the fraction is dropped and values beyond the
	 * short range wrap.
	 */
	short svgWidth = 0;
	short svgHeight = 0;

	SvgBean svgBean = null;

	Element root = null;

	public static final int GRADIENT_TYPE_LINEAR = 1;
	public static final int GRADIENT_TYPE_RADIAL = 2;

	public static final String LOGTAG = "SVG";

	StringTokenizer pathTokens;

	String tempBuffer;

	/**
	 * Constructor
	 */
	public Svg2BeanConverter() {
	}

	/**
	 * Resets the pen, the scratch coordinates, the shader name and the group state, so relative
	 * commands in a new document start from (0,0) and nothing carries over from an earlier one.
	 */
	private void init() {
		offset = 0;
		shader = "noShader";
		groupPaint = null;
		groupStrokePaint = null;
		groupMatrix = null;

		oldfx = 0;
		oldfy = 0;
		fx = 0;
		fy = 0;
		fx1 = 0;
		fy1 = 0;
		fx2 = 0;
		fy2 = 0;
	}

	/**
	 * Convert a size like "10px", "10inch", "10pt" or a plain "10" to a float value.
	 * 
	 * @param temp
	 * @return
	 */
	public float getSize(String temp) {
		float size = 0;

		//determine for px
		int offset = temp.indexOf("px");
		if (offset >= 0) {

			String s = temp.substring(0, offset);		
			//fix float	
			if (s.indexOf(".") > 0) {
				s = s.substring(0, s.indexOf("."));
			}
			size = new Float(s);
			return size;
		}

		//determine for inch
		offset = temp.indexOf("inch");
		if (offset >= 0) {
			String s = temp.substring(0, offset);
			size = new Float(s);
			int pixelsPerInch = 120; //here you can define any resolution for inch

			size = size * pixelsPerInch;	
			return size;
		}

		//determine for point
		offset = temp.indexOf("pt");
		if (offset >= 0) {
			String s = temp.substring(0, offset);
			size = Float.parseFloat(s);
			return size;
		}

		//a plain number is in pixels
		if (temp.trim().matches("\\d+(\\.\\d+)?")) {
			size = Float.parseFloat(temp);
		}

		return size;
	}

	/**
	 * parse SVG String to android Bean
	 * 
	 * @param is
	 *            InputStream
	 * @param svgb
	 *            SvgBean
	 * @return false if the document could not be read whole, so svgb holds only part of it
	 */
	public boolean parseSvg2Dom(InputStream is, SvgBean svgb) {
		init();
		svgBean = svgb;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Turns off external entity resolution while the XML is parsed. If a parser
				// rejects these features, parsing goes on with its own defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features and keeps its defaults
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			long s = System.currentTimeMillis();
			Document dom = builder.parse(is);
			long e = System.currentTimeMillis();
			Log.d(LOGTAG, "NATIVE PARSE------- " + (e - s));
			root = dom.getDocumentElement();

			// The size and the offset are read before the tree walk, so svgb has its original and
			// current dimensions before any shape is added.
			getSvgSize(root);

			getSvgOffset(root); // obtain  offsetX and offsetY

			svgb.setOriginalHeight(svgHeight); // sets Original width and height
			svgb.setOriginalWidth(svgWidth);
			svgb.setCurrentHeight(svgHeight); // as well as current width and
			// height
			svgb.setCurrentWidth(svgWidth);

			parseSvgDom(root); // sends to parsing
			return true;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * read offsetX and offsetY of the root svg element
	 * 
	 * @param node
	 *            org.w3c.dom.Node
	 */
	public void getSvgOffset(Node node) {
		if (node.getNodeName().equals("svg")) {
			String tempBuffer = ((Element) node).getAttribute("offsetX");
			tempBuffer = tempBuffer.trim();
			if (!tempBuffer.equals("")) {
				svgBean.setOffsetX(getSize(tempBuffer));
			}
			tempBuffer = ((Element) node).getAttribute("offsetY")
					.trim();
			if (!tempBuffer.equals("")) {
				svgBean.setOffsetY(getSize(tempBuffer));
			}
		}
	}

	/**
	 * Handles one node and then recurses into its children, skipping text nodes and "stop"
	 * elements. Only "g", "path" and the two gradient elements produce output here.
	 */
	public void parseSvgDom(Node node) {

		String nodeName = node.getNodeName();
		Element element = null;
		// A group's paints, transform and shader name hold for its children only, and a path's
		// shader name for that path only: they are put back once the node's children are done.
		Paint outerPaint = groupPaint;
		Paint outerStrokePaint = groupStrokePaint;
		Matrix outerMatrix = groupMatrix;
		String outerShader = shader;

		if (nodeName.equals("text")) {
			// text is not handled
		} else if (nodeName.equals("g")) {
			// nested groups
			groupPaint = getFillStyle(node);
			groupStrokePaint = getStrokeStyle(node);
			tempBuffer = ((Element) node).getAttribute("style");
			offset = tempBuffer.indexOf("transform:");
			if (offset >= 0) {
				// The 10 skips "transform:" and the 7 skips "matrix(". The next six numbers are
				// read in the order a, b, c, d, e, f.
				tempBuffer = tempBuffer.substring(offset + 10);
				tempBuffer = tempBuffer.trim();
				offset = tempBuffer.indexOf("matrix(");
				if (offset >= 0) {
					tempBuffer = tempBuffer.substring(offset + 7);
					StringTokenizer t = new StringTokenizer(tempBuffer, " ,)");
					tempBuffer = t.nextToken();
					fx = new Float(tempBuffer);
					tempBuffer = t.nextToken();
					fy = new Float(tempBuffer);
					tempBuffer = t.nextToken();
					fx1 = new Float(tempBuffer);
					tempBuffer = t.nextToken();
					fy1 = new Float(tempBuffer);
					tempBuffer = t.nextToken();
					fx2 = new Float(tempBuffer);
					tempBuffer = t.nextToken();
					fy2 = new Float(tempBuffer);
					// The children's points go through this matrix after those of the outer groups.
					Matrix m = new Matrix();
					m.setValues(new float[] { fx, fx1, fx2, fy, fy1, fy2, 0, 0, 1 });
					groupMatrix = new Matrix(groupMatrix);
					groupMatrix.preConcat(m);
				}
			}

		} else if (nodeName.equals("circle")) {
			// basic shapes are not handled
		} else if (nodeName.equals("line")) {
		} else if (nodeName.equals("rect")) {
		} else if (nodeName.equals("ellipse")) {
		} else if (nodeName.equals("polygon")) {
		} else if (nodeName.equals("polyline")) {
		} else if (nodeName.equals("path")) {
			Path p = new Path();
			// EVEN_ODD makes overlapping subpaths leave holes.
			p.setFillType(Path.FillType.EVEN_ODD);
			NodeBean nb = new NodeBean();

			tempBuffer = ((Element) node).getAttribute("id");
			nb.setId(tempBuffer);
			tempBuffer = ((Element) node).getAttribute("changeable");
			tempBuffer = tempBuffer.trim();
			if (!tempBuffer.equals("")) {
				// The "changeable" attribute must be an integer when present, otherwise parseInt
				// throws.
				nb.setChangeable(Integer.parseInt(tempBuffer));
			}

			tempBuffer = ((Element) node).getAttribute("d");
			// command letters, separators and minus signs are returned as tokens
			pathTokens = new StringTokenizer(
					tempBuffer,
					" ,MmLlCczArSsHhVvDdEeFfGgJjQqTtZ-",
					true);
			NodeAttributeBean nab;
			char lastCommand = ' ';
			// Each path's pen starts at (0,0), so a leading relative moveto counts from there.
			oldfx = 0;
			oldfy = 0;
			// Every pass appends one NodeAttributeBean, even when the token matches no case and
			// the bean keeps its default command. The paints are also rebuilt and set again on
			// each pass.
			while (pathTokens.hasMoreElements()) {
				nab = new NodeAttributeBean();
				tempBuffer = pathTokens.nextToken();
				char command = tempBuffer.charAt(0);
				if (Character.isDigit(command) || command == '.' || command == '-') {
					// Numbers after a command's own repeat it, and those after a moveto are
					// linetos: "M 0 0 10 10" moves to (0,0) and draws a line to (10,10).
					repeatToken = tempBuffer;
					command = lastCommand == 'M' ? 'L' : lastCommand == 'm' ? 'l' : lastCommand;
				} else if (command != ',' && command != ' ') {
					lastCommand = command;
				}
				switch (command) {
				case 'C':
					fx = getPathFloat();
					fy = getPathFloat();
					fx1 = getPathFloat();
					fy1 = getPathFloat();
					fx2 = getPathFloat();
					fy2 = getPathFloat();

					nab.setCommand(CUBIC_TO);
					nab.setFx(fx);
					nab.setFy(fy);
					nab.setFx1(fx1);
					nab.setFy1(fy1);
					nab.setFx2(fx2);
					nab.setFy2(fy2);

					oldfx = fx2;
					oldfy = fy2;
					p.cubicTo(fx, fy, fx1, fy1, fx2, fy2);
					break;

				case 'c':
					fx = getPathFloat();
					fy = getPathFloat();
					fx1 = getPathFloat();
					fy1 = getPathFloat();
					fx2 = getPathFloat();
					fy2 = getPathFloat();

					// Relative form: all three points are offsets from the pen. With the pen at
					// (10,10), "c 1 1 2 2 3 3" ends at (13,13).
					fx = fx + oldfx;
					fy = fy + oldfy;
					fx1 = fx1 + oldfx;
					fy1 = fy1 + oldfy;
					fx2 = fx2 + oldfx;
					fy2 = fy2 + oldfy;

					nab.setCommand(CUBIC_TO);
					nab.setFx(fx);
					nab.setFy(fy);
					nab.setFx1(fx1);
					nab.setFy1(fy1);
					nab.setFx2(fx2);
					nab.setFy2(fy2);

					oldfx = fx2;
					oldfy = fy2;
					p.cubicTo(fx, fy, fx1, fy1, fx2, fy2);
					break;

				case 'L':
					fx = getPathFloat();
					fy = getPathFloat();

					oldfx = fx;
					oldfy = fy;
					nab.setCommand(LINE_TO);
					nab.setFx(fx);
					nab.setFy(fy);

					p.lineTo(fx, fy);
					break;

				case 'l':
					fx = getPathFloat();
					fy = getPathFloat();

					// With the pen at (5,5), "l 2 -1" draws to (7,4), and that point becomes the
					// new pen position.
					fx = oldfx + fx;
					fy = oldfy + fy;
					oldfx = fx;
					oldfy = fy;
					nab.setCommand(LINE_TO);
					nab.setFx(fx);
					nab.setFy(fy);

					p.lineTo(fx, fy);
					break;

				case 'M':
					fx = getPathFloat();
					fy = getPathFloat();

					oldfx = fx;
					oldfy = fy;
					startfx = fx;
					startfy = fy;
					nab.setCommand(MOVE_TO);
					nab.setFx(fx);
					nab.setFy(fy);

					p.moveTo(fx, fy);
					break;

				case 'm':
					fx = getPathFloat();
					fy = getPathFloat();

					fx = oldfx + fx;
					fy = oldfy + fy;
					oldfx = fx;
					oldfy = fy;
					startfx = fx;
					startfy = fy;
					nab.setCommand(MOVE_TO);
					nab.setFx(fx);
					nab.setFy(fy);

					p.moveTo(fx, fy);
					break;

				// Horizontal lines keep the current y, and vertical lines keep the current x.
				case 'H':
					fx = getPathFloat();

					oldfx = fx;
					nab.setCommand(LINE_TO);
					nab.setFx(fx);
					nab.setFy(oldfy);

					p.lineTo(fx, oldfy);
					break;

				case 'h':
					fx = getPathFloat();
					fx = oldfx + fx;

					oldfx = fx;
					nab.setCommand(LINE_TO);
					nab.setFx(fx);
					nab.setFy(oldfy);

					p.lineTo(fx, oldfy);
					break;

				case 'V':
					fy = getPathFloat();

					oldfy = fy;
					p.lineTo(oldfx, fy);
					nab.setCommand(LINE_TO);
					nab.setFx(oldfx);
					nab.setFy(fy);
					break;

				case 'v':
					fy = getPathFloat();
					fy = oldfy + fy;

					oldfy = fy;
					nab.setCommand(LINE_TO);
					nab.setFx(oldfx);
					nab.setFy(fy);
					p.lineTo(oldfx, fy);
					break;

				// Recorded as QUAD_TO with one control point and an end point, so exactly four
				// numbers are read.
				case 'S':
					fx = getPathFloat();
					fy = getPathFloat();
					fx1 = getPathFloat();
					fy1 = getPathFloat();
					p.quadTo(fx, fy, fx1, fy1);

					nab.setCommand(QUAD_TO);
					nab.setFx(fx);
					nab.setFy(fy);
					nab.setFx1(fx1);
					nab.setFy1(fy1);

					oldfx = fx1;
					oldfy = fy1;
					break;

				case 's':
					fx = getPathFloat();
					fy = getPathFloat();
					fx1 = getPathFloat();
					fy1 = getPathFloat();
					fx = oldfx + fx;
					fy = oldfy + fy;
					fx1 = oldfx + fx1;
					fy1 = oldfy + fy1;
					p.quadTo(fx, fy, fx1, fy1);

					nab.setCommand(QUAD_TO);
					nab.setFx(fx);
					nab.setFy(fy);
					nab.setFx1(fx1);
					nab.setFy1(fy1);

					oldfx = fx1;
					oldfy = fy1;
					break;

				// A close-path is kept as a line back to the subpath's start, where the pen then
				// stands.
				case 'z':
				case 'Z':
					oldfx = startfx;
					oldfy = startfy;
					nab.setCommand(LINE_TO);
					nab.setFx(oldfx);
					nab.setFy(oldfy);

					p.close();
					break;

				}
				// Numbers that repeat no command handled here are passed over.
				repeatToken = null;

				Paint strokePaint = getStrokeStyle(node);
				Paint fillPaint = getFillStyle(node);

				// A path whose fill resolves to opaque black is marked as not changeable, whatever
				// its "changeable" attribute said.
				if (fillPaint.getColor() == Color.BLACK) {
					nb.setChangeable(0);
				}
				nb.setPaint(fillPaint);
				nb.setStrockPaint(strokePaint);
				nb.setPath(p);
				nb.setShader(shader);

				if (groupMatrix != null) {
					// The groups' transform moves the recorded points; the pen stays in the path's
					// own coordinates for the relative commands.
					float[] points = { nab.getFx(), nab.getFy(), nab.getFx1(), nab.getFy1(), nab.getFx2(), nab.getFy2() };
					groupMatrix.mapPoints(points);
					nab.setFx(points[0]);
					nab.setFy(points[1]);
					nab.setFx1(points[2]);
					nab.setFy1(points[3]);
					nab.setFx2(points[4]);
					nab.setFy2(points[5]);
				}
				nb.addToNodeAttributeBeanList(nab);
			}
			if (groupMatrix != null) {
				p.transform(groupMatrix);
			}
			
			
			
			nb.setType(SvgShapeType.PATH);
			svgBean.addToShapes(nb);
		} else if (nodeName.equals("radialGradient")) {
			GradientBean gb = null;
			int[] gbStopPointColors = null;
			float[] gbStopPointPositionNumbers = null;

			float[] transformMatrix = new float[9];

			if (node.hasChildNodes()) {
				NodeList list = node.getChildNodes();
				int childCount = list.getLength();
				// One slot for each stop, whether or not whitespace stands between the stops.
				int stops = ((Element) node).getElementsByTagName("stop").getLength();
				gbStopPointColors = new int[stops];
				gbStopPointPositionNumbers = new float[stops];
				int i = 0;
				for (int j = 0; j < childCount; j++) {
					Node nodetmp = list.item(j);
					if (nodetmp.getNodeName().equals("#text")) {
						continue;
					} else {
						gbStopPointPositionNumbers[i] = getStopOffset(((Element) nodetmp)
								.getAttribute("offset"));
						element = (Element) nodetmp;
						tempBuffer = element.getAttribute("style");


						int opacity = 255;
						offset = tempBuffer.indexOf("stop-opacity:");
						if (offset >= 0) {
							// 13 is the length of "stop-opacity:", and the value is read up to the
							// next ';'.
							String c = tempBuffer.substring(offset + 13).split(";")[0];
							c = c.trim();
							// As an alpha byte, so 1 gives 255 and 0.5 gives 127.
							opacity = (int) (Float.parseFloat(c) * 255);
						}

						// 11 is the length of "stop-color:". A stop with no stop-color keeps color
						// 0 in its slot.
						offset = tempBuffer.indexOf("stop-color:");
						if (offset >= 0) {
							String s = tempBuffer.substring(offset + 11);
							s = s.trim();

							// The stop's opacity scales the colour's alpha, as "opacity" does a fill's.
							int c = getColor(s);
							gbStopPointColors[i] = (c & 0xffffff) | (Color.alpha(c) * opacity / 255 << 24);
						}
						i++;
					}
				}
			}

			String cx = ((Element) node).getAttribute("cx");
			String cy = ((Element) node).getAttribute("cy");
			String r = ((Element) node).getAttribute("r");

			// cx, cy and r must be numeric. A missing attribute is an empty string and makes
			// parseFloat throw.
			gb = new GradientBean(Float.parseFloat(cx), Float.parseFloat(cy),
					0, 0, Float.parseFloat(r), gbStopPointColors,
					gbStopPointPositionNumbers, GRADIENT_TYPE_RADIAL);

			tempBuffer = ((Element) node).getAttribute("gradientTransform");

			offset = tempBuffer.indexOf("matrix(");
			if (offset >= 0) {
				tempBuffer = tempBuffer.substring(offset + 7);
				StringTokenizer t = new StringTokenizer(tempBuffer, " ,)");
				tempBuffer = t.nextToken();
				// Maps SVG matrix(a b c d e f) onto Android's 3x3 layout. b goes to MSKEW_Y and c
				// goes to MSKEW_X, and the bottom row is fixed at 0 0 1.
				transformMatrix[Matrix.MSCALE_X] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MSKEW_Y] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MSKEW_X] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MSCALE_Y] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MTRANS_X] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MTRANS_Y] = new Float(tempBuffer);
				transformMatrix[Matrix.MPERSP_0] = 0;
				transformMatrix[Matrix.MPERSP_1] = 0;
				transformMatrix[Matrix.MPERSP_2] = 1;

				gb.setGradientTransformMatrix(transformMatrix);
			}

			tempBuffer = ((Element) node).getAttribute("id");
			// Gradients are keyed by their id, so paths can later look them up by the name taken
			// from "url(#id)".
			svgBean.addToGradientCollection(tempBuffer, gb);

		} else if (nodeName.equals("linearGradient")) {
			GradientBean gb = null;
			int[] gbStopPointColors = null;
			float[] gbStopPointPositionNumbers = null;
			float[] transformMatrix = new float[9];

			if (node.hasChildNodes()) {
				NodeList list = node.getChildNodes();
				int childCount = list.getLength();
				int stops = ((Element) node).getElementsByTagName("stop").getLength();
				gbStopPointColors = new int[stops];
				gbStopPointPositionNumbers = new float[stops];
				int i = 0;
				for (int j = 0; j < childCount; j++) {
					Node nodetmp = list.item(j);

					if (nodetmp.getNodeName().equals("#text")) {
						continue;
					} else {
						gbStopPointPositionNumbers[i] = getStopOffset(((Element) nodetmp)
								.getAttribute("offset"));
						element = (Element) nodetmp;
						tempBuffer = element.getAttribute("style");

						int opacity = 255;
						offset = tempBuffer.indexOf("stop-opacity:");
						if (offset >= 0) {
							String c = tempBuffer.substring(offset + 13).split(";")[0];
							c = c.trim();
							opacity = (int) (Float.parseFloat(c) * 255);
						}

						offset = tempBuffer.indexOf("stop-color:");
						if (offset >= 0) {
							String s = tempBuffer.substring(offset + 11);
							s = s.trim();

							// The stop's opacity scales the colour's alpha, as "opacity" does a fill's.
							int c = getColor(s);
							gbStopPointColors[i] = (c & 0xffffff) | (Color.alpha(c) * opacity / 255 << 24);
						}
						i++;
					}
				}
			}

			String x1 = ((Element) node).getAttribute("x1");
			String y1 = ((Element) node).getAttribute("y1");
			String x2 = ((Element) node).getAttribute("x2");
			String y2 = ((Element) node).getAttribute("y2");

			// x1, y1, x2 and y2 must all be present and numeric, otherwise parseFloat throws.
			gb = new GradientBean(Float.parseFloat(x1), Float.parseFloat(y1),
					Float.parseFloat(x2), Float.parseFloat(y2), 0,
					gbStopPointColors, gbStopPointPositionNumbers,
					GRADIENT_TYPE_LINEAR);

			tempBuffer = ((Element) node).getAttribute("gradientTransform");

			offset = tempBuffer.indexOf("matrix(");
			if (offset >= 0) {
				tempBuffer = tempBuffer.substring(offset + 7);
				StringTokenizer t = new StringTokenizer(tempBuffer, " ,)");
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MSCALE_X] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MSKEW_Y] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MSKEW_X] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MSCALE_Y] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MTRANS_X] = new Float(tempBuffer);
				tempBuffer = t.nextToken();
				transformMatrix[Matrix.MTRANS_Y] = new Float(tempBuffer);
				transformMatrix[Matrix.MPERSP_0] = 0;
				transformMatrix[Matrix.MPERSP_1] = 0;
				transformMatrix[Matrix.MPERSP_2] = 1;

				gb.setGradientTransformMatrix(transformMatrix);
			}
			tempBuffer = ((Element) node).getAttribute("id");
			svgBean.addToGradientCollection(tempBuffer, gb);
		}

		if (node.hasChildNodes()) {
			NodeList list = node.getChildNodes();
			int childCount = list.getLength();
			String nextName = null;

			for (int j = 0; j < childCount; j++) {
				Node nextnode = list.item(j);
				nextName = nextnode.getNodeName();
				if (nextName.equals("#text")) {
					continue;
				}
				if (nextName.equals("stop")) {
					continue;
				}

				parseSvgDom(nextnode);
			}
		}
		groupPaint = outerPaint;
		groupStrokePaint = outerStrokePaint;
		groupMatrix = outerMatrix;
		shader = outerShader;
	}

	/**
	 * convert "#number" or "rgb(number,number,number)" string color definition
	 * to android integer value
	 * 
	 * @param value
	 *            String
	 * @return android color as int
	 */
	private int getColor(String value) {
		
		String tmp;
		int r, g, b;

		int c = 0;
		if (value.startsWith("#")) {	
			if (value.indexOf(';') > 0) {
				tmp = value.substring(0, value.indexOf(';'));
			}else 
				tmp = value.substring(value.indexOf("#"));
			if (tmp.length() == 4) {
				// "#rgb" is short for "#rrggbb"
				tmp = "#" + tmp.charAt(1) + tmp.charAt(1) + tmp.charAt(2) + tmp.charAt(2) + tmp.charAt(3) + tmp.charAt(3);
			}
			c = Color.parseColor(tmp);
		}
			
			if (value.startsWith("rgb")) {
				String d =  value.substring(value.indexOf("rgb(") + "rgb(".length(), value.indexOf(')'));
				String[] rgb = removeSpaces(d).split(",");
				
				r = Integer.parseInt(rgb[0]);
				g = Integer.parseInt(rgb[1]);
				b = Integer.parseInt(rgb[2]);
				c = Color.rgb(r, g, b);
			}
			
			if (value.startsWith("none")) {
				c = 0;
			}		

		return c;
	}

	/**
	 * parse fill style
	 * 
	 * @param node
	 * @return
	 */
	private Paint getFillStyle(Node node) {
		int c = groupPaint == null ? Color.BLACK : groupPaint.getColor();
		float opacity = 255;
		int o = (int) opacity;
		// A node inside a group starts from the group's fill.
		Paint p = groupPaint == null ? null : new Paint(groupPaint);
		tempBuffer = ((Element) node).getAttribute("style");
		if (!tempBuffer.equals("")) {
			StringTokenizer st = new StringTokenizer(tempBuffer, ";");
			while (st.hasMoreElements()) {
				tempBuffer = st.nextToken();
				offset = tempBuffer.indexOf("fill:");
				if (offset >= 0) {
					// After a match, tempBuffer holds only the rest of the entry, and the later
					// checks in the same pass look at that rest.
					tempBuffer = tempBuffer.substring(offset + 5);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.startsWith("url(#")) {
						// From "style", the whole "url(#...)" text is kept. The "fill" attribute
						// below keeps only the id between "url(#" and ")".
						shader = tempBuffer;
					} else {
						c = getColor(tempBuffer);
					}
					p = getFillPaint(p);
					p.setColor(c);
				}
				offset = tempBuffer.indexOf("opacity:");
				if (offset >= 0) {
					tempBuffer = tempBuffer.substring(offset + 8);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.equals("")) {
						opacity = 255;
					} else {
						opacity = Float.parseFloat(tempBuffer);
					}
					p = getFillPaint(p);
					// Values strictly between 0 and 255 are taken as a fraction of 255, so 0.5
					// gives 127 and 1 gives 255. Values of 0 or less, or 255 and above, are used
					// as they are.
					if (opacity > 0 && opacity < 255) {
						o = (int) (opacity * 255);
					} else {
						o = (int) opacity;
					}
					p.setAlpha(o);
				}
				offset = tempBuffer.indexOf("font-style:");
				if (offset >= 0) {
					p = getFillPaint(p);
					tempBuffer = tempBuffer.substring(offset + 11);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.equals("italic")) {
						p.setTextSkewX(-0.25f);
					} else if (tempBuffer.equals("normal")
							|| tempBuffer.equals("oblique ")) {

					} else if (tempBuffer.equals("inherit ")) {

					}
				}

				offset = tempBuffer.indexOf("font-weight:");
				if (offset >= 0) {
					p = getFillPaint(p);
					tempBuffer = tempBuffer.substring(offset + 12);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.equals("bold")) {
						p.setFakeBoldText(true);
					} else if (tempBuffer.equals("normal")) {
						p.setFakeBoldText(false);
					} else {

					}
				}

				offset = tempBuffer.indexOf("text-anchor:");
				if (offset >= 0) {
					p = getFillPaint(p);
					tempBuffer = tempBuffer.substring(offset + 12);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.equals("start")) {
						p.setTextAlign(Align.LEFT);
					} else if (tempBuffer.equals("end")) {
						p.setTextAlign(Align.RIGHT);
					} else if (tempBuffer.equals("middle")) {
						p.setTextAlign(Align.CENTER);
					} else if (tempBuffer.equals("inherit")) {
						
					}

				}

			}
		}
		// With no "opacity" attribute the alpha is set back to that of the fill colour, and this
		// replaces any opacity found in "style". A fill of "none" stays clear.
		tempBuffer = ((Element) node).getAttribute("opacity").trim();
		if (tempBuffer.equals("")) {
			opacity = 255;
		} else {
			opacity = Float.parseFloat(tempBuffer);
		}

		if (opacity > 0 && opacity < 255) {
			o = (int) (opacity * 255);
		} else {
			o = (int) opacity;
		}
		p = getFillPaint(p);
		p.setAlpha(Color.alpha(c) * o / 255);

		tempBuffer = ((Element) node).getAttribute("fill").trim();
		if (!tempBuffer.equals("")) {
			if (tempBuffer.startsWith("url(#")) {
				shader = tempBuffer.substring(5, tempBuffer.indexOf(")"));
			} else {
				c = getColor(tempBuffer);
			}
			p = getFillPaint(p);
			p.setColor(c);
			// setColor replaced the alpha, so the "opacity" attribute is applied again.
			p.setAlpha(Color.alpha(c) * o / 255);
		}

		return p;
	}

	
	
	
	private Paint getStrokeStyle(Node node) {
		int c = Color.BLACK;

		float opacity = 255;
		int o = (int) opacity;

		// A node inside a group starts from the group's stroke.
		Paint p = groupStrokePaint == null ? null : new Paint(groupStrokePaint);

		tempBuffer = ((Element) node).getAttribute("style");
		if (!tempBuffer.equals("")) {
			StringTokenizer st = new StringTokenizer(tempBuffer, ";");
			while (st.hasMoreElements()) {
				tempBuffer = st.nextToken();
				offset = tempBuffer.indexOf("stroke:");
				if (offset >= 0) {
					tempBuffer = tempBuffer.substring(offset + 7);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.startsWith("url(#")) {
						shader = tempBuffer.substring(5, tempBuffer
								.indexOf(")"));
					} else {
						c = getColor(tempBuffer);
					}
					p = getStrockPaint(p);
					p.setColor(c);
				}
				offset = tempBuffer.indexOf("stroke-width:");
				if (offset >= 0) {
					tempBuffer = tempBuffer.substring(offset + 13).trim();
					p = getStrockPaint(p);
					p.setStrokeWidth(new Float(tempBuffer));
				}

				offset = tempBuffer.indexOf("font-style:");
				if (offset >= 0) {
					p = getStrockPaint(p);
					tempBuffer = tempBuffer.substring(offset + 11);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.equals("italic")) {
						p.setTextSkewX(-0.25f);
					} else if (tempBuffer.equals("normal")
							|| tempBuffer.equals("oblique ")) {

					} else if (tempBuffer.equals("inherit ")) {

					}
				}

				offset = tempBuffer.indexOf("font-weight:");
				if (offset >= 0) {
					p = getStrockPaint(p);
					tempBuffer = tempBuffer.substring(offset + 12);
					tempBuffer = tempBuffer.trim();
					if (tempBuffer.equals("bold")) {
						p.setFakeBoldText(true);
					} else if (tempBuffer.equals("normal")) {
						p.setFakeBoldText(false);
					} else {

					}
				}

			}
		}

		tempBuffer = ((Element) node).getAttribute("stroke").trim();
		if (!tempBuffer.equals("")) {
			if (tempBuffer.startsWith("url(#")) {
				shader = tempBuffer.substring(5, tempBuffer.indexOf(")"));
			} else {
				c = getColor(tempBuffer);
			}
			p = getStrockPaint(p);
			p.setColor(c);
		}

		// The width must parse as a plain float, so a unit suffix such as "px" makes it throw.
		tempBuffer = ((Element) node).getAttribute("stroke-width").trim();
		if (!tempBuffer.equals("")) {
			p = getStrockPaint(p);
			p.setStrokeWidth(new Float(tempBuffer));
		}

		// Uses the same fraction rule as fill opacity, so 0.25 gives 63.
		tempBuffer = ((Element) node).getAttribute("stroke-opacity").trim();
		if (!tempBuffer.equals("")) {
			opacity = Float.parseFloat(tempBuffer);

			if (opacity > 0 && opacity < 255) {
				o = (int) (opacity * 255);
			} else {
				o = (int) opacity;
			}
			p = getStrockPaint(p);
			p.setAlpha(o);
		}

		tempBuffer = ((Element) node).getAttribute("stroke-linecap").trim();
		if (!tempBuffer.equals("")) {
			p = getStrockPaint(p);
			if (tempBuffer.equals("round")) {
				p.setStrokeCap(Cap.ROUND);
			}
			if (tempBuffer.equals("butt")) {
				p.setStrokeCap(Cap.BUTT);
			}
			if (tempBuffer.equals("square")) {
				p.setStrokeCap(Cap.SQUARE);
			}
		}

		tempBuffer = ((Element) node).getAttribute("stroke-linejoin").trim();
		if (!tempBuffer.equals("")) {
			p = getStrockPaint(p);
			if (tempBuffer.equals("round")) {
				p.setStrokeJoin(Join.ROUND);
			}
			if (tempBuffer.equals("miter")) {
				p.setStrokeJoin(Join.MITER);
			}
			if (tempBuffer.equals("bevel")) {
				p.setStrokeJoin(Join.BEVEL);
			}
		}

		tempBuffer = ((Element) node).getAttribute("stroke-miterlimit").trim();
		if (!tempBuffer.equals("")) {
			p = getStrockPaint(p);
			p.setStrokeMiter(Float.parseFloat(tempBuffer));
		}

		return p;
	}

	
	
	
	/**
	 * get static and dynamic Paint object for fill
	 * 
	 * @param p
	 *            Paint
	 * @return Paint
	 */
	private Paint getFillPaint(Paint p) {
		if (p == null) {
			p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Style.FILL);
		}

		return p;
	}

	/**
	 * get static and dynamic Paint object for stroke
	 * 
	 * @param p
	 *            Paint
	 * @return Paint
	 */
	private Paint getStrockPaint(Paint p) {
		if (p == null) {
			p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Style.STROKE);
		}

		return p;
	}

	/**
	 * Remove spaces in String.
	 * <p>
	 * Usually, it is using for remove spaces in String like "rgb (255,255,25)"
	 * 
	 * @param text
	 *            String
	 * @return String without spaces
	 */
	private String removeSpaces(String text) {
		StringTokenizer st = new StringTokenizer(text, " ", false);

		String result = "";
		while (st.hasMoreElements()) {
			result += st.nextElement();
		}

		return result;
	}

	
	
	/**
	 * get float
	 */
	private float getPathFloat() {
		tempBuffer = repeatToken != null ? repeatToken : pathTokens.nextToken();
		repeatToken = null;
		while (tempBuffer.equals(",") || tempBuffer.equals(" ")) {
			tempBuffer = pathTokens.nextToken();
		}
		
		float f;

		if (tempBuffer.equals("-")) {
			f = -1 * new Float(pathTokens.nextToken());
		} else {
			f = new Float(tempBuffer);
		}
		
		return f;
	}

	/**
	 * A stop's offset, from 0 to 1 or as a percentage: "0.5" and "50%" both give 0.5.
	 */
	private float getStopOffset(String value) {
		if (value.trim().endsWith("%")) {
			return Float.parseFloat(value.trim().replace("%", "")) / 100;
		}
		return Float.parseFloat(value);
	}

	/**
	 * read width and height of the root svg element
	 * 
	 * @param node
	 *            org.w3c.dom.Node
	 */
	public void getSvgSize(Node node) {
		if (node.getNodeName().equals("svg")) {
			String tempWidth = ((Element) node).getAttribute("width");
			String tempHeight = ((Element) node).getAttribute("height");
			svgWidth = (short) getSize(tempWidth);
			svgHeight = (short) getSize(tempHeight);
		}
	}	
	
	
}
