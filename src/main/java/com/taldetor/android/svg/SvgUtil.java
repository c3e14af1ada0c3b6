/*
 * Turns SVG streams into SvgBean objects and draws them on an Android Canvas. createNewSvgItem
 * first tries to read the stream as a bean written earlier by storeSvgBean through writeExternal
 * and readExternal. When that read fails, it parses the same stream with Svg2BeanConverter and, if
 * the parse succeeds, writes the bean under the app directory on external storage. drawSvg
 * rebuilds a Path from each path shape's move, line, cubic and quadratic commands, scaled and
 * shifted, then fills and strokes it with paints that may get a gradient from getShader.
 * initSvgPaths builds the same paths but stores them on the shapes instead of drawing them.
 */
package com.taldetor.android.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Environment;
import android.util.Log;

import com.bramerel.color.cartoon.ColoringContext;
import com.taldetor.android.L;
import com.taldetor.android.svg.shape.GradientBean;
import com.taldetor.android.svg.shape.NodeAttributeBean;
import com.taldetor.android.svg.shape.NodeBean;
import com.taldetor.android.svg.shape.SvgBean;
import com.taldetor.android.svg.shape.SvgShape;
import com.taldetor.android.svg.shape.SvgShapeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SvgUtil {

    /**
     * if true, the svg bean is first read from the given stream as a serialized bean; a freshly parsed bean
     * is serialized to ".../AppDir/svgName" on external storage.
     */
    public static boolean useSerialize = true;


    /**
     * @param context - app context
     * @param svgName - svg file name
     * @param resourceStream  - svg file input stream
     * @return - SVGBean with parsed data
     */
    public static SvgBean createNewSvgItem(Context context, final String svgName, InputStream resourceStream) {


        SvgBean tempSvgBean = null;


        // The same stream is tried first as a serialized bean. That try reads the stream's first
        // bytes, so the stream is marked here and reset before the parse, which then starts at
        // the beginning.
        resourceStream = new BufferedInputStream(resourceStream);
        // The read limit of Integer.MAX_VALUE keeps the mark valid however many bytes the bean
        // read consumes, since the buffer grows to hold all of them.
        resourceStream.mark(Integer.MAX_VALUE);
        if (useSerialize) {
            tempSvgBean = retrieveSvgBean(context, resourceStream);
        }

        if (tempSvgBean == null) {
            try {
                // If reset fails, the parse starts wherever the failed bean read left the stream.
                resourceStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }


            Svg2BeanConverter svg2Beanconverter = new Svg2BeanConverter();
            tempSvgBean = new SvgBean();
            boolean parsed = svg2Beanconverter.parseSvg2Dom(resourceStream, tempSvgBean);

            // drawSvg translates the canvas by these up values, so the parsed offsets become the
            // drawing origin.
            tempSvgBean.setUpX(tempSvgBean.getOffsetX());
            tempSvgBean.setUpY(tempSvgBean.getOffsetY());

            // drawSvg and initSvgPaths read only the X proportion and apply it to both axes, so
            // with 2 a parsed point (10, 5) is drawn at (20, 10) before the offsets are added.
            tempSvgBean.setScaleProportionX(2);
            tempSvgBean.setScaleProportionY(2);

            if (useSerialize && parsed) {
                // The bean is cached under svgName on external storage; a later call must supply
                // that file's stream to hit the cache. A document read only in part is not cached.
                storeSvgBean(svgName, tempSvgBean);
            }
        }
        return tempSvgBean;
    }

    /**
     * Parses and caches under the item number written as a decimal name, so 12 becomes file 12 in
     * the app directory. It does nothing when that file already exists, and unlike
     * createNewSvgItem the bean gets scale 1.
     */
    public static void storeSvgBean(int item_number, InputStream resourceStream) {

        String svgName = Integer.toString(item_number);
        File sdDir = Environment.getExternalStorageDirectory();
        File dest = new File(sdDir, ColoringContext.getContext().getAppDir() + "/" + svgName);

        if (!dest.exists() && !dest.canRead()) {

            Svg2BeanConverter svg2Beanconverter = new Svg2BeanConverter();
            SvgBean tempSvgBean = new SvgBean();
            boolean parsed = svg2Beanconverter.parseSvg2Dom(resourceStream, tempSvgBean);

            tempSvgBean.setUpX(tempSvgBean.getOffsetX());
            tempSvgBean.setUpY(tempSvgBean.getOffsetY());

            tempSvgBean.setScaleProportionX(1);
            tempSvgBean.setScaleProportionY(1);

            if (useSerialize && parsed) {
                storeSvgBean(svgName, tempSvgBean);
            }
        }
    }

    public static void storeSvgBean(final String svgName, SvgBean tempSvgBean) {
        File sdDir = Environment.getExternalStorageDirectory();
        try {
            // mkdirs creates the app directory and its parents on first use; if it cannot, the
            // FileOutputStream below throws and the error is only logged.
            File file = new File(sdDir, ColoringContext.getContext().getAppDir());
            file.mkdirs();

            file = new File(file, svgName);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));

            try {
                tempSvgBean.writeExternal(out);
                out.flush();
            } finally {
                // Closing in finally releases the file even when writeExternal throws, and that
                // IOException still reaches the outer catch.
                out.close();
            }
            Log.d(L.LOGTAG, "storeSvgBean ------- write in file     " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(L.LOGTAG, "storeSvgBean fail to  ------- write in file");
            e.printStackTrace();
        }
    }

    public static SvgBean retrieveSvgBean(Context context, InputStream resourceStream) {

        SvgBean tempSvgBean = null;
        try {
            // The ObjectInputStream constructor reads the stream header at once, so a plain SVG
            // text stream fails here with an IOException and null goes back to the caller.
            ObjectInputStream in = new ObjectInputStream(resourceStream);
            // On a read failure null is returned, so the caller parses the stream instead of
            // drawing a partly filled bean.
            tempSvgBean = new SvgBean();
            tempSvgBean.readExternal(in);
            // Closing the object stream also closes the wrapped stream; this happens only on
            // success, when no reparse follows.
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
            tempSvgBean = null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            tempSvgBean = null;
        }
        return tempSvgBean;
    }

    /**
     * Builds the same scaled and shifted Path for each path shape as drawSvg does, but keeps it on
     * the shape instead of drawing it; other shape types are skipped.
     */
    public static void initSvgPaths(final SvgBean svgBean, float horOffset, float vertOffset) {
        float scaleProportionX = svgBean.getScaleProportionX();      //for implementing of zoom of canvas
        ArrayList<SvgShape> shapesBean = svgBean.getShapes();
        for (SvgShape currentShape : shapesBean) {
            if (currentShape.getType() == SvgShapeType.PATH) {

                NodeBean pathSvg = (NodeBean) currentShape;
                Path tempPath = new Path();
                ArrayList<NodeAttributeBean> nodeAttributeBeanList = pathSvg.getNodeAttributeBeanList();
                for (NodeAttributeBean pathBean : nodeAttributeBeanList) {
                    int currentCommand = pathBean.getCommand();
                    // commands: 1 - move, 2 - line, 3 - cubic, 4 - quadratic
                    if (currentCommand == Svg2BeanConverter.MOVE_TO) {

                        // Each point maps as value * scaleProportionX + offset; for example, fx
                        // 10, scale 2 and horOffset 5 give x 25.
                        tempPath.moveTo(pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset);


                    } else if (currentCommand == Svg2BeanConverter.LINE_TO) {

                        tempPath.lineTo(pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset);


                    } else if (currentCommand == Svg2BeanConverter.CUBIC_TO) {

                        tempPath.cubicTo(
                                pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset,
                                pathBean.getFx1() * scaleProportionX + horOffset, pathBean.getFy1() * scaleProportionX + vertOffset,
                                pathBean.getFx2() * scaleProportionX + horOffset, pathBean.getFy2() * scaleProportionX + vertOffset
                        );

                    } else if (currentCommand == Svg2BeanConverter.QUAD_TO) {
                        tempPath.quadTo(
                                pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset,
                                pathBean.getFx1() * scaleProportionX + horOffset, pathBean.getFy1() * scaleProportionX + vertOffset
                        );
                    }
                    pathSvg.setPath(tempPath);
                }
            }
        }
    }

    public static void drawSvg(Canvas canvas, SvgBean svgBean, float horOffset, float vertOffset) {
        // One Path is reused for every shape and cleared with rewind after each draw.
        Path tempPath = new Path();
        float scaleProportionX = svgBean.getScaleProportionX();      //for implementing of zoom of canvas

        //for correctly draw at canvas
        float upX = svgBean.getUpX();
        float upY = svgBean.getUpY();
        // The translation stays on the canvas after return, so the caller sees it unless it saves
        // and restores the canvas around this call.
        canvas.translate(upX, upY);

        ArrayList<SvgShape> shapesBean = svgBean.getShapes();
        for (SvgShape currentShape : shapesBean) {
            if (currentShape.getType() == SvgShapeType.PATH) {

                NodeBean pathSvg = (NodeBean) currentShape;
                ArrayList<NodeAttributeBean> nodeAttributeBeanList = pathSvg.getNodeAttributeBeanList();
                for (NodeAttributeBean pathBean : nodeAttributeBeanList) {
                    int currentCommand = pathBean.getCommand();

                    // commands: 1 - move, 2 - line, 3 - cubic, 4 - quadratic
                    if (currentCommand == Svg2BeanConverter.MOVE_TO) {

                        tempPath.moveTo(pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset);


                    } else if (currentCommand == Svg2BeanConverter.LINE_TO) {

                        tempPath.lineTo(pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset);


                    } else if (currentCommand == Svg2BeanConverter.CUBIC_TO) {

                        tempPath.cubicTo(
                                pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset,
                                pathBean.getFx1() * scaleProportionX + horOffset, pathBean.getFy1() * scaleProportionX + vertOffset,
                                pathBean.getFx2() * scaleProportionX + horOffset, pathBean.getFy2() * scaleProportionX + vertOffset
                        );

                    } else if (currentCommand == Svg2BeanConverter.QUAD_TO) {
                        tempPath.quadTo(
                                pathBean.getFx() * scaleProportionX + horOffset, pathBean.getFy() * scaleProportionX + vertOffset,
                                pathBean.getFx1() * scaleProportionX + horOffset, pathBean.getFy1() * scaleProportionX + vertOffset
                        );
                    }
                }
                // Even-odd filling leaves a hole where subpaths overlap, such as the inner ring of
                // a donut shape.
                tempPath.setFillType(Path.FillType.EVEN_ODD);

                // The shader is set on the shape's own Paint, or on a new Paint stored in the
                // shape, so it stays there for later draws.
                Shader shader = getShader(svgBean, currentShape);
                if (shader != null) {
                    if (pathSvg.getPaint() != null) {
                        pathSvg.getPaint().setShader(shader);
                    } else {
                        Paint p = new Paint();
                        p.setShader(shader);
                        pathSvg.setPaint(p);
                    }
                }
                // A shape with no fill paint is only stroked, and one with neither paint is built
                // but not drawn.
                if (pathSvg.getPaint() != null)
                    canvas.drawPath(tempPath, pathSvg.getPaint());
                if(pathSvg.getStrockPaint() != null){
                    // The stroke gets the same gradient as the fill, replacing any shader it
                    // already had.
                    if (shader != null)
                        pathSvg.getStrockPaint().setShader(shader);
                    canvas.drawPath(tempPath, pathSvg.getStrockPaint());
                }
                // rewind clears the contours but keeps the allocated memory for the next shape.
                tempPath.rewind();
            }
        }
    }


    /**
     * Returns null for the name noShader, for a name with no matching gradient in the bean, or for
     * a gradient type that is neither linear nor radial.
     */
    public static Shader getShader(SvgBean svgBean, SvgShape currentShape) {
        Matrix localM = new Matrix();

        String name = currentShape.getShader();
        Shader shader = null;
        if (name.equals("noShader"))
            return null;
        GradientBean gradientBean = svgBean.getShader(name);
        if (gradientBean == null)
            return null;
        // Matrix.setValues takes nine floats in row-major order; the same matrix becomes the local
        // matrix of whichever gradient is built below.
        if (gradientBean.gradientTransformMatrix != null) {
            localM.reset();
            localM.setValues(gradientBean.gradientTransformMatrix);
        }
        // gradient types: 1 - linear, 2 - radial
        if (gradientBean.gradientType == Svg2BeanConverter.GRADIENT_TYPE_LINEAR) {

            // Runs from (x, y) to (x1, y1) with the colors placed at the given positions; tile
            // sets how the gradient continues past its ends.
            shader = new LinearGradient(gradientBean.x, gradientBean.y, gradientBean.x1, gradientBean.y1,
                    gradientBean.colors, gradientBean.positions, gradientBean.tile);
            if (gradientBean.gradientTransformMatrix != null) {
                shader.setLocalMatrix(localM);
            }
        } else if (gradientBean.gradientType == Svg2BeanConverter.GRADIENT_TYPE_RADIAL) {
            // Centred at (x, y) with radius r; x1 and y1 are not read for radial gradients.
            shader = new RadialGradient(gradientBean.x, gradientBean.y, gradientBean.r,
                    gradientBean.colors, gradientBean.positions, gradientBean.tile);
            if (gradientBean.gradientTransformMatrix != null) {
                shader.setLocalMatrix(localM);
            }

        }

        return shader;

    }


}
