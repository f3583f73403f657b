package com.syvetra.widgets.progress;

import android.graphics.Color;
import android.util.Log;

public class ColorUtils {

	/**
	 * With DEBUG false, log discards everything. Callers still build their message strings before
	 * calling it.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Raises the brightness of color towards full, less so the closer step
	 * gets to steps; once step reaches steps the color is returned unchanged.
	 */		
	public static int dimColor(int color, int steps, int step) {
		
		int retValColor = color;
		
		
		if (step < steps) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			
			// For example, with a value of 0.4, steps 4 and step 1: 1 - 0.6 / 4 * 1 = 0.85. At
			// step 0 the value becomes exactly 1.
			hsv[2] = 1 - ((1 - hsv[2]) / steps * (step));
	
			// A negative step pushes the value above 1. HSV value has to stay within 0 to 1.
			if (hsv[2] > 1) {
				hsv[2] = 1;
			}
			retValColor = Color.HSVToColor(hsv);
		}		
		
		return retValColor;
	}
	
	public static void log(String tag, String text) {
		if (DEBUG) {
			Log.d(tag,text);
		}
	}
}
