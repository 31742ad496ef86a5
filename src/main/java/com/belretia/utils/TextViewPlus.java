/*
 * A TextView that loads a shared custom font from assets and can scale its text by a global
 * factor. Only the constructors that take attributes apply the font and the scaling.
 */
package com.belretia.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.belretia.R;

public class TextViewPlus extends TextView {
	
	public static float text_size_factor = 0.0f;

	public TextViewPlus(Context context) {
		super(context);
	}
	
	public TextViewPlus(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setCustomFont(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    setCustomFont(context);
	}

	static private Typeface tf=null;
	public boolean setCustomFont(Context context) {
		
		// A factor of 0 turns scaling off, and factors from 1 to 1.2 leave text unchanged. For
		// example, 0.8 turns 20px text into 16px. The test field is never scaled.
		if(getId()!=R.id.textSizeTestField && text_size_factor!=0 && (text_size_factor<1 || text_size_factor>1.2f))
		{
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize()*text_size_factor);
		}
		
		// The typeface is cached for all instances. If loading fails, the method returns false,
		// keeps the default font and tries again on the next view.
		if(tf==null){
			try{
				tf = Typeface.createFromAsset(context.getAssets(), "font/fr.ttf");
			}
			catch(Exception e){
				return false;
			}
		}
		setTypeface(tf);
		return true;
	}
}
