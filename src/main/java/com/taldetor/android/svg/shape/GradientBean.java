package com.taldetor.android.svg.shape;

import android.graphics.Shader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A linear or radial gradient read from the SVG, kept by its id in SvgBean and turned into a
 * LinearGradient or RadialGradient when a shape that names it is drawn.
 */
public class GradientBean implements Externalizable {

	/** Start point of a linear gradient, or the centre of a radial one. */
	public float x ;
	/**
	 * Pairs with x.
	 */
	public float y ;
	/** End point of a linear gradient; 0 for a radial one. */
	public float x1 ;
	/**
	 * Pairs with x1.
	 */
	public float y1 ;
	/** Radius of a radial gradient; 0 for a linear one. */
	public float r ;
	/** Colours of the stop points, and their positions from 0 to 1 in the same order. */
	public int[] colors ;
	/**
	 * For the Shader constructors this must be as long as colors, or null to spread the colours
	 * evenly.
	 */
	public float[] positions ;
	/** The converter reads no spread method, so the edge colours are extended. */
	public Shader.TileMode tile = Shader.TileMode.CLAMP ;
	/** 1 is linear, 2 is radial. */
	public int gradientType ;
	/** Values for Matrix.setValues, or null when the gradient has no gradientTransform. */
	public float[] gradientTransformMatrix = null ;

	/**
	 * Externalizable builds the object with this public no-argument constructor before calling
	 * readExternal, so it must stay.
	 */
	public GradientBean(){

	}

	/**
	 * tile stays CLAMP and the transform stays null. Set the transform afterwards with
	 * setGradientTransformMatrix.
	 */
	public GradientBean(float x, float y, float x1, float y1, float r, int[] colors,
			float[] positions, int gradientType){
		this.x = x ;
		this.y = y ;
		this.x1 = x1 ;
		this.y1 = y1 ;
		this.r = r ;
		this.colors = colors ;
		this.positions = positions ;
		this.gradientType = gradientType ;
	}

	/**
	 * @param gradientTransformMatrix the gradientTransformMatrix to set
	 */
	public void setGradientTransformMatrix(float[] gradientTransformMatrix) {
		// The array is kept as given, not copied, so later changes to it reach the gradient.
		this.gradientTransformMatrix = gradientTransformMatrix;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// Same order as writeExternal. The arrays and the tile mode go through readObject, so
		// a null array reads back as null.
		x = input.readFloat() ;
		y = input.readFloat() ;
		x1 = input.readFloat() ;
		y1 = input.readFloat() ;
		r = input.readFloat() ;
		colors = (int[]) input.readObject() ;
		positions = (float[]) input.readObject() ;
		tile = (Shader.TileMode) input.readObject() ;
		gradientType = input.readInt() ;
		gradientTransformMatrix = (float[]) input.readObject() ;
	}

	/**
	 * Any change to the fields written here, or to their order, must be made in readExternal too.
	 * It also makes data already written unreadable.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeFloat(x) ;
		output.writeFloat(y) ;
		output.writeFloat(x1) ;
		output.writeFloat(y1) ;
		output.writeFloat(r) ;
		output.writeObject(colors) ;
		output.writeObject(positions) ;
		output.writeObject(tile) ;
		output.writeInt(gradientType) ;
		output.writeObject(gradientTransformMatrix) ;
	}

}
