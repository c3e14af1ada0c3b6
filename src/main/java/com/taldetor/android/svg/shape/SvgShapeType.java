package com.taldetor.android.svg.shape;

/**
 * Written with writeObject, which stores an enum by its name; renaming a constant stops older
 * streams from reading.
 */
public enum SvgShapeType {
	
	/** Move, line, curve **/
	PATH ,
	
	/** rectangle **/
	RECT,
	
	/** rounded rectangle **/
	ROUNDED_RECT,
	
	/** circle **/
	CIRCLE,
	
	/** ellipse **/
	ELLIPSE,
	
	/** line **/
	LINE,
	
	/** polygon **/
	POLYGON,
	
	/** polyline **/
	POLYLINE,
	
	/** text **/
	TEXT ,
	
	/** text with path **/
	TEXTPATH ,
}
