package com.taldetor.android.svg.shape;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Serializable copy of the state of an android Paint, used because Paint itself is not written to
 * the stream.
 */
public class SvgPaint implements Externalizable {
	
	/** The paint's color value, in the form 0xAARRGGBB
     */ 
    private Integer color ;
    /**
     * A value from 0..255 that specifies the paint's opacity.
     */
    private Integer alpha ;
    /**
     * Whether or not antialiasing is enabled.
     */
    private boolean antiAlias = false;
    /**
     * A ColorFilter used to transform the paint's color components.
     */
    private ColorFilter colorFilter ;
    /**
     * Whether or not dithering is enabled.
     */
    private boolean dither = false;
    /**
     * When true, alters the geometry of text <em>as if</em> the paint were bold.
     */
    private boolean fakeBoldText = false;
    /**
     * The paint's flags. Use setter/getter methods to set/get these.
     * @see #setFlags(Integer)
     * @see #getFlags()
     */
    private Integer flags ;
    /**
     * The paint's shader object.
     */
    private Shader shader ;
        
    /**
     * The paint's line cap style, used whenever the paint's style is
     * Stroke or StrokeAndFill.
     */
    private Paint.Cap strokeCap ;
    /**
     * The paint's stroke join type.
     */
    private Paint.Join strokeJoin ;
      /**
     * The paint's stroke miter value. This is used to control the behavior
     * of miter joins when the joins angle is sharp.
     */
    private Float strokeMiter ;
    
    /**
     * The paint's stroke width, used whenever the paint's
     * style is Stroke or StrokeAndFill.
     */
    private Float strokeWidth ; 
    /**
     * The paint's style, used for controlling how primitives' geometries
     * are interpreted.
     */
    private Paint.Style style ; 

    /**
     * Default constructor 
     * 
     */
    public SvgPaint(){
    	
    }
    
    /**
     * Creates a SvgPaint holding the values of the given Paint.
     * 
     * @param paint
     */
    public SvgPaint(Paint paint) {
    	// Every field is taken from the paint, so a SvgPaint made this way has no null number
    	// fields and can be written.
    	setAlpha(paint.getAlpha()) ;
    	setAntiAlias(paint.isAntiAlias()) ;
    	setColor(paint.getColor()) ;
    	setColorFilter(paint.getColorFilter()) ;
    	setDither(paint.isDither()) ;
    	setFakeBoldText(paint.isFakeBoldText()) ;
    	setFlags(paint.getFlags()) ;
    	setShader(paint.getShader()) ;
    	setStrokeCap(paint.getStrokeCap()) ;
    	setStrokeJoin(paint.getStrokeJoin()) ;
    	setStrokeMiter(paint.getStrokeMiter()) ;
    	setStrokeWidth(paint.getStrokeWidth()) ;
    	setStyle(paint.getStyle()) ;
    }
    
    /**
     * Makes a new Paint from the stored values. A null color, alpha, flags, miter or width throws
     * on unboxing, so a SvgPaint from the default constructor needs them set first. setFlags runs
     * after setAntiAlias, setDither and setFakeBoldText, so the stored flags decide the final
     * value of those three bits.
     */
    public Paint generatePaint(){
    	Paint paint = new Paint() ;
    	paint.setAntiAlias(isAntiAlias()) ;
    	paint.setColor(getColor()) ;
    	// Set after the color, whose alpha byte would otherwise replace it.
    	paint.setAlpha(getAlpha()) ;
    	paint.setColorFilter(getColorFilter()) ;
    	paint.setDither(isDither()) ;
    	paint.setFakeBoldText(isFakeBoldText()) ;
    	paint.setFlags(getFlags()) ;
    	paint.setShader(getShader()) ;
    	paint.setStrokeCap(getStrokeCap()) ;
    	paint.setStrokeJoin(getStrokeJoin()) ;
    	paint.setStrokeMiter(getStrokeMiter()) ;
    	paint.setStrokeWidth(getStrokeWidth()) ;
    	paint.setStyle(getStyle()) ;
    	
    	return paint ;
    }

    /**
     * @return the color
     */
    public Integer getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(Integer color) {
        this.color = color;
    }
    
    /**
     * 
     * 
     * @param a , alpha
     * @param r ,red
     * @param g ,green
     * @param b ,blue
     */
    public void setARGB(int a, int r, int g, int b) {
    	// Each part should be 0 to 255; larger values spill into the next byte. Example: a=255,
    	// r=16, g=32, b=48 gives 0xFF102030.
    	setColor((a << 24) | (r << 16) | (g << 8) | b) ;
    }
    
    /**
     * @return the alpha
     */
    public Integer getAlpha() {
        return alpha;
    }

    /**
     * @param alpha the alpha to set
     */
    public void setAlpha(Integer alpha) {
        this.alpha = alpha;
    }

    /**
     * @return the antiAlias
     */
    public boolean isAntiAlias() {
        return antiAlias;
    }

    /**
     * @param antiAlias the antiAlias to set
     */
    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
    }

    /**
     * @return the colorFilter
     */
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    /**
     * @param colorFilter the colorFilter to set
     */
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    /**
     * @return the dither
     */
    public boolean isDither() {
        return dither;
    }

    /**
     * @param dither the dither to set
     */
    public void setDither(boolean dither) {
        this.dither = dither;
    }

    /**
     * @return the fakeBoldText
     */
    public boolean isFakeBoldText() {
        return fakeBoldText;
    }

    /**
     * @param fakeBoldText the fakeBoldText to set
     */
    public void setFakeBoldText(boolean fakeBoldText) {
        this.fakeBoldText = fakeBoldText;
    }

    /**
     * @return the flags
     */
    public Integer getFlags() {
        return flags;
    }

    /**
     * @param flags the flags to set
     */
    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    /**
     * @return the shader
     */
    public Shader getShader() {
        return shader;
    }

    /**
     * @param shader the shader to set
     */
    public void setShader(Shader shader) {
        this.shader = shader;
    }

    /**
     * @return the strokeCap
     */
    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    /**
     * @param strokeCap the strokeCap to set
     */
    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
    }

    /**
     * @return the strokeJoin
     */
    public Paint.Join getStrokeJoin() {
        return strokeJoin;
    }

    /**
     * @param strokeJoin the strokeJoin to set
     */
    public void setStrokeJoin(Paint.Join strokeJoin) {
        this.strokeJoin = strokeJoin;
    }

    /**
     * @return the strokeMiter
     */
    public Float getStrokeMiter() {
        return strokeMiter;
    }

    /**
     * @param strokeMiter the strokeMiter to set
     */
    public void setStrokeMiter(float strokeMiter) {
        this.strokeMiter = strokeMiter;
    }

    /**
     * @return the strokeWidth
     */
    public Float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * @param strokeWidth the strokeWidth to set
     */
    public void setStrokeWidth(Float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * @return the style
     */
    public Paint.Style getStyle() {
        return style;
    }

    /**
     * @param style the style to set
     */
    public void setStyle(Paint.Style style) {
        this.style = style;
    }
    
    @Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
    	color = input.readInt();
    	alpha = input.readInt() ;
    	antiAlias = input.readBoolean() ;
    	// readObject can return any type, so a stream with the wrong kind of object fails here
    	// with a ClassCastException.
    	colorFilter = (ColorFilter) input.readObject() ;
    	dither = input.readBoolean() ;
    	fakeBoldText = input.readBoolean() ;
    	flags = input.readInt() ;
    	shader = (Shader) input.readObject() ;
    	strokeCap = (Paint.Cap) input.readObject() ;
    	strokeJoin = (Paint.Join) input.readObject() ;
    	strokeMiter = input.readFloat() ;
    	strokeWidth = input.readFloat() ;
    	style = (Paint.Style) input.readObject() ;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Order must match readExternal. The number fields are unboxed here, so any null among
		// them throws a NullPointerException. ColorFilter and Shader are not serializable, so
		// null stands in for them and they read back as null; a shape's gradient is made again
		// from its shader name when it is drawn.
		output.writeInt(color) ;
		output.writeInt(alpha);
		output.writeBoolean(antiAlias) ;
		output.writeObject(null) ;
		output.writeBoolean(dither) ;
		output.writeBoolean(fakeBoldText) ;
		output.writeInt(flags) ;
		output.writeObject(null);
		output.writeObject(strokeCap);
		output.writeObject(strokeJoin);
		output.writeFloat(strokeMiter) ;
		output.writeFloat(strokeWidth);
		output.writeObject(style);
		
	}

}
