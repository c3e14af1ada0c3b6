/*
 * A plain LinearLayout subclass with the two constructors needed to create it in code or inflate
 * it from an XML layout.
 */
package com.taldetor.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PhotoAdView extends LinearLayout{

	public PhotoAdView(Context context) {
		super(context);
	}
	
	public PhotoAdView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
}
