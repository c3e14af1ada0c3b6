/*
 * Holds a drawing's shapes, its gradients keyed by id, and numeric values (widths, heights,
 * coordinates, scale factors, angles, offsets) plus a selected flag, and writes all of it to an
 * object stream and reads it back by hand. writeExternal emits the scalar fields in a fixed order,
 * then a flag-and-count block for the gradients and another for the shapes. readExternal consumes
 * the same layout in the same order. Each shape record is written by the shape but read partly
 * here and partly by the shape itself, so the read and write code of both classes must change
 * together.
 */
package com.taldetor.android.svg.shape;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

	public class SvgBean implements Externalizable , Cloneable {
		/**
		 * Held as short, so only -32768 to 32767 fit; the setters take short, which leaves any
		 * narrowing to the caller.
		 */
		private short originalWidth = 0 ;
		private short originalHeight = 0 ;
		private int currentWidth = 0 ;
		private int currentHeight = 0 ;
		private float upX = 0 ;
		private float upY = 0 ;
		private float centerX = 0 ;
		private float centerY = 0 ;
		private boolean selected = false ;
		private float scaleProportionX = 1 ;
		private float scaleProportionY = 1 ;
		private float startAngle = 0 ;
		private float rotateAngle = 0 ;
		private float offsetX = 0 ;
		private float offsetY = 0 ;
		
		/**
		 * Read through getShader by string key; putting under an existing key replaces that
		 * gradient, and a missing key yields null.
		 */
		private HashMap<String, GradientBean> gradientCollection = new HashMap<String, GradientBean>();
		private ArrayList<SvgShape> shapes = new ArrayList<SvgShape>();
	    /**
	     * Built in the constructor, not read from the stream; because Externalizable reading first
	     * runs the public no-arg constructor, a loaded bean gets fresh paints.
	     */
	    public transient Paint scaleBorderPaint = null;
	    public transient Paint handleRectPaint = null;
	    public transient Rect handleRect = new Rect();
	    
	    /**
	     * Not written by writeExternal, so these are 0 after a bean is read back.
	     */
	    private transient float previousTouchX = 0 ;
	    private transient float previousTouchY = 0 ;
	    
	    public SvgBean(){
	    	scaleBorderPaint = new Paint() ;
	    	scaleBorderPaint.setStrokeWidth(5) ;
	    	scaleBorderPaint.setAntiAlias(true) ;
	    	scaleBorderPaint.setColor(Color.parseColor("#EC6613")) ;
	    	
	    	handleRectPaint  = new Paint() ;
	    	handleRectPaint.setStrokeWidth(10) ;
	    	handleRectPaint.setColor(0XFFFF7904) ;
	    	handleRectPaint.setStyle(Paint.Style.STROKE) ;
	    }
	    
		/**
		 * @return the offsetX
		 */
		public float getOffsetX() {
			return offsetX;
		}

		/**
		 * @param offsetX the offsetX to set
		 */
		public void setOffsetX(float offsetX) {
			this.offsetX = offsetX;
		}

		/**
		 * @return the offsetY
		 */
		public float getOffsetY() {
			return offsetY;
		}

		/**
		 * @param offsetY the offsetY to set
		 */
		public void setOffsetY(float offsetY) {
			this.offsetY = offsetY;
		}

		public float getCenterX() {
			return centerX;
		}

		public void setCenterX(float centerX) {
			this.centerX = centerX;
		}

		public float getCenterY() {
			return centerY;
		}

		public void setCenterY(float centerY) {
			this.centerY = centerY;
		}
	
		public void addToGradientCollection(String key, GradientBean gradient) {
			gradientCollection.put(key, gradient);
		}

		public GradientBean getShader(String shaderType) {
			return gradientCollection.get(shaderType);
		}

		/**
		 * @return the startAngle
		 */
		public float getStartAngle() {
			return startAngle;
		}

		/**
		 * @param startAngle the startAngle to set
		 */
		public void setStartAngle(float startAngle) {
			this.startAngle = startAngle;
		}

		/**
		 * @return the originalWidth
		 */
		public short getOriginalWidth() {
			return originalWidth;
		}

		/**
		 * @param originalWidth the originalWidth to set
		 */
		public void setOriginalWidth(short originalWidth) {
			this.originalWidth = originalWidth;
		}

		/**
		 * @return the currentWidth
		 */
		public int getCurrentWidth() {
			return currentWidth;
		}

		/**
		 * @param currentWidth the currentWidth to set
		 */
		public void setCurrentWidth(int currentWidth) {
			this.currentWidth = currentWidth;
		}

		/**
		 * @return the currentHeight
		 */
		public int getCurrentHeight() {
			return currentHeight;
		}

		/**
		 * @param currentHeight the currentHeight to set
		 */
		public void setCurrentHeight(int currentHeight) {
			this.currentHeight = currentHeight;
		}

		/**
		 * @return the originalHeight
		 */
		public short getOriginalHeight() {
			return originalHeight;
		}

		/**
		 * @param originalHeight the originalHeight to set
		 */
		public void setOriginalHeight(short originalHeight) {
			this.originalHeight = originalHeight;
		}

		/**
		 * @return the scaleProportionX
		 */
		public float getScaleProportionX() {
			return scaleProportionX;
		}

		/**
		 * @param scaleProportion the scaleProportionX to set
		 */
		public void setScaleProportionX(float scaleProportion) {
			this.scaleProportionX = scaleProportion;
		}

		/**
		 * @return the scaleProportionY
		 */
		public float getScaleProportionY() {
			return scaleProportionY;
		}

		/**
		 * @param scaleProportionY the scaleProportionY to set
		 */
		public void setScaleProportionY(float scaleProportionY) {
			this.scaleProportionY = scaleProportionY;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public float getUpX() {
			return upX;
		}

		public void setUpX(float upX) {
			this.upX = upX;
		}

		public float getUpY() {
			return upY;
		}

		public void setUpY(float upY) {
			this.upY = upY;
		}
		
		/**
		 * @return the rotateAngle
		 */
		public float getRotateAngle() {
			return rotateAngle;
		}

		/**
		 * @param currentAngle the rotateAngle to set
		 */
		public void setRotateAngle(float currentAngle) {
			this.rotateAngle = currentAngle;
		}
		
		/**
		 * @return the previousTouchX
		 */
		public float getPreviousTouchX() {
			return previousTouchX;
		}

		/**
		 * @param previousTouchX the previousTouchX to set
		 */
		public void setPreviousTouchX(float previousTouchX) {
			this.previousTouchX = previousTouchX;
		}

		/**
		 * @return the previousTouchY
		 */
		public float getPreviousTouchY() {
			return previousTouchY;
		}

		/**
		 * @param previousTouchY the previousTouchY to set
		 */
		public void setPreviousTouchY(float previousTouchY) {
			this.previousTouchY = previousTouchY;
		}

		
		/**
		 * @return the shapes
		 */
		public ArrayList<SvgShape> getShapes() {
			return shapes;
		}

		/**
		 * @param shapes the shapes to set
		 */
		public void setShapes(ArrayList<SvgShape> shapes) {
			this.shapes = shapes;
		}

		public void addToShapes(SvgShape s){
			this.shapes.add(s) ;
		}

		/**
		 * Object.clone makes a shallow copy: the copy shares the shapes list, gradient map, paints
		 * and Rect with the original, so changes to those show in both. The catch is not reached
		 * in practice because the class implements Cloneable.
		 */
		public Object clone(){
		    Object o=null;
		    try {
		        o=super.clone();
		    }
		    catch(CloneNotSupportedException e){}
		    return(o);
		}

		/**
		 * Reads fields in exactly the order writeExternal writes them; adding, removing or moving
		 * one on either side shifts every later read.
		 */
		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
			originalWidth = input.readShort() ;
			originalHeight = input.readShort() ;
			currentWidth = input.readInt() ;
			currentHeight = input.readInt() ;
			upX = input.readFloat() ;
			upY = input.readFloat() ;
			centerX = input.readFloat() ;
			centerY = input.readFloat() ;
			selected = input.readBoolean() ;
			scaleProportionX = input.readFloat() ;
			scaleProportionY = input.readFloat() ;
			startAngle = input.readFloat() ;
			rotateAngle = input.readFloat() ;
			offsetX = input.readFloat() ;
			offsetY = input.readFloat() ;
			
			int i , size ;
			String id ;
			GradientBean grBean ;
			
			boolean isGrad = input.readBoolean() ;
			// If the flag is false the map keeps its current value, which for a newly constructed
			// bean is the empty map from the field initializer.
			if(isGrad){
				size = input.readInt() ;
				// The count sizes the map's initial capacity; each entry is an id followed by that
				// gradient's own externalized data.
				gradientCollection = new HashMap<String, GradientBean>(size) ;
				
				for(i = 0 ; i < size ; i++){
					id = input.readUTF() ;
					grBean = new GradientBean() ;
					grBean.readExternal(input);
					gradientCollection.put(id, grBean) ;
				}
			}
			
			boolean isShape = input.readBoolean() ;
			if(isShape){
				size = input.readInt() ;
				shapes = new ArrayList<SvgShape>(size) ;
				SvgShapeType type ;
				int changeable ;
				String shader ;
				String idReal;
				boolean focused;
				SvgShape s = null;
				boolean flag;
				SvgPaint fPaint ;
				SvgPaint sPaint ;
				for(i = 0 ; i < size ; i++){
					// Each shape record starts with the common header that SvgShape.writeExternal
					// writes: type, changeable, shader name, id and focused, then a fill-paint
					// flag and paint, then a stroke-paint flag and paint.
					type = (SvgShapeType) input.readObject();
					
					changeable = input.readInt() ;
					shader = input.readUTF() ;
					idReal = input.readUTF();
					focused = input.readBoolean() ;
					s = null;
					// Only PATH records become NodeBean, which reads node data; every other type
					// becomes a plain SvgShape, whose readExternal reads nothing further.
					if(type == SvgShapeType.PATH){
						s = new NodeBean() ;
					}
					if(s == null){
						s = new SvgShape() ;
					}
					flag = input.readBoolean();
					if(flag){
						// The stored SvgPaint is turned back into a Paint; its color filter and
						// shader were written as null, so they come back null.
						fPaint = new SvgPaint() ;
						fPaint.readExternal(input);
						s.setPaint(fPaint.generatePaint()) ;						
					}
					
					flag = input.readBoolean();
					
					if(flag){
						sPaint = new SvgPaint() ;
						sPaint.readExternal(input);
						s.setStrockPaint(sPaint.generatePaint());
					}
					
					// Called only after the header and both paints, matching where
					// SvgShape.writeExternal leaves the subclass data; for a NodeBean this also
					// rebuilds the path.
					s.readExternal(input);
					
					// Header values are applied here because the shape object could only be
					// created once the type was known.
					s.setType(type);
					s.setChangeable(changeable) ;
					s.setShader(shader) ;
					s.setId(idReal);
					s.setFocused(focused);
					
					shapes.add(s);
				}
			}
		}

		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeShort(originalWidth) ;
			output.writeShort(originalHeight) ;
			output.writeInt(currentWidth) ;
			output.writeInt(currentHeight) ;
			output.writeFloat(upX) ;
			output.writeFloat(upY) ;
			output.writeFloat(centerX) ;
			output.writeFloat(centerY) ;
			output.writeBoolean(selected) ;
			output.writeFloat(scaleProportionX) ;
			output.writeFloat(scaleProportionY) ;
			output.writeFloat(startAngle) ;
			output.writeFloat(rotateAngle) ;
			output.writeFloat(offsetX) ;
			output.writeFloat(offsetY) ;

			// A null map or list is written as a false flag with no count.
			if(gradientCollection != null){
				output.writeBoolean(true) ;
				output.writeInt(gradientCollection.size()) ;
				// Entries go out in HashMap iteration order; reading puts them back by key, so
				// that order does not matter.
				for (Map.Entry<String, GradientBean> e : gradientCollection.entrySet()) {
					output.writeUTF(e.getKey()) ;
					e.getValue().writeExternal(output) ;
				}
			}else{
				output.writeBoolean(false) ;
			}
			
			if(shapes != null){
				output.writeBoolean(true);
				output.writeInt(shapes.size()) ;
				for(SvgShape sh : shapes){
					sh.writeExternal(output);
				}
			}else{
				output.writeBoolean(false);
			}
		}
	}
