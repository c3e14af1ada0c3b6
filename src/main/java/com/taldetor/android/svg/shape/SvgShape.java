package com.taldetor.android.svg.shape;

import android.graphics.Paint;
import android.graphics.Path;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base shape: the type, changeable value, shader name, id and focus flag, plus fill and stroke
 * paints. The paints are saved as SvgPaint copies and the path is not saved.
 */
public class SvgShape implements Externalizable {
	
	private transient Paint paint ;
	private transient Paint strockPaint ;
	private transient Path path  = null ;
	private SvgShapeType type ;
	private int changeable = 0 ;
	private String shader  = "noShader";
	private String id = "" ;
	private boolean focused = false;

	public SvgShape(){
		
	}
	
	SvgShape(Paint p){
		paint = p ;
	}
	
	/**
	 * @return the focused
	 */
	public boolean isFocused() {
		return focused;
	}

	/**
	 * @param focused the focused to set
	 */
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/**
	 * @return the paint
	 */
	public Paint getPaint() {
		return paint;
	}

	/**
	 * @param paint the paint to set
	 */
	public void setPaint(Paint paint) {
		this.paint = paint;
	}


	/**
	 * @return the strockPaint
	 */
	public Paint getStrockPaint() {
		return strockPaint;
	}

	/**
	 * @param strockPaint the strockPaint to set
	 */
	public void setStrockPaint(Paint strockPaint) {
		this.strockPaint = strockPaint;
	}


	/**
	 * @return the path
	 */
	public Path getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(Path path) {
		this.path = path;
	}

	/**
	 * @return the type
	 */
	public SvgShapeType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(SvgShapeType type) {
		this.type = type;
	}


	/**
	 * @return the shader
	 */
	public String getShader() {
		return shader;
	}

	/**
	 * @param shader the shader to set
	 */
	public void setShader(String shader) {
		this.shader = shader;
	}
	

	/**
	 * @return the changeable
	 */
	public int getChangeable() {
		return changeable;
	}

	/**
	 * @param changeable the changeable to set
	 */
	public void setChangeable(int changeable) {
		this.changeable = changeable;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Empty on purpose: the shared fields and the paints are read by SvgBean before the shape is
	 * created, since the type decides which class to build.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// writeUTF throws on a null shader or id, and also on a string whose encoded form is
		// longer than 65535 bytes.
		output.writeObject(type) ;
		output.writeInt(changeable) ;
		output.writeUTF(shader) ;
		output.writeUTF(id) ;
		output.writeBoolean(focused);
		 
		// The flag tells the reader whether a SvgPaint follows, so that a null paint reads back as
		// null.
		if(paint != null) {
			output.writeBoolean(true);
			new SvgPaint(paint).writeExternal(output);
		}else{
			output.writeBoolean(false);
		}
		if(strockPaint != null){
			output.writeBoolean(true);
			new SvgPaint(strockPaint).writeExternal(output);
		}else{
			output.writeBoolean(false);
		}
	}	
}
