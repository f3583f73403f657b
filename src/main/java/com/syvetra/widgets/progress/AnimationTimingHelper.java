/*
 * Linearly interpolates between a start and an end value over a duration, measured on the wall
 * clock. Build it with float or int bounds, call start() to record the start time, then poll the
 * getter that matches the bounds: getCurrentValueFloat for floats, getCurrentValue for ints. Each
 * getter reads only its own fields, and the other constructor leaves those at zero. Once the
 * duration has passed, the result stays at the end value.
 */
package com.syvetra.widgets.progress;

public class AnimationTimingHelper {
	private static final String TAG = "AnimationTimingHelper"; 
	/**
	 * Zero until start() runs, so a getter called earlier measures from the epoch and, with a
	 * positive duration, returns the end value.
	 */
	long startTime = 0;
	long durationMs = 0;
	
	float startValue = 0;
	float endValue = 0;
	float valueRange = 0;
	
	int startIntValue = 0;
	int endIntValue = 0;
	int intRange = 0;
	
	
	public AnimationTimingHelper(float initValue, float endValue, long animationMs) {
		this.durationMs = animationMs;
		this.startValue = initValue;
		this.endValue = endValue;
		this.valueRange = endValue - initValue;

		ColorUtils.log(TAG, "constructor initValue " + initValue + " endValue " + endValue + " animationMs "+ animationMs);
	}
	
	public AnimationTimingHelper(int initValue, int endValue, long animationMs) {
		this.durationMs = animationMs;
		this.startIntValue = initValue;
		this.endIntValue = endValue;
		this.intRange = this.endIntValue - this.startIntValue;

		ColorUtils.log(TAG, "constructor initValue " + initValue + " endValue " + endValue + " animationMs "+ animationMs);
	}
	
	public void start() {
		startTime = System.currentTimeMillis();
		ColorUtils.log(TAG, "start animation ms " + startTime);
	}
	
	public float getCurrentValueFloat() {
		long currentMs = System.currentTimeMillis();
		
		// For example, start 0, end 100, duration 1000 and 250 ms elapsed give 0.25 * 100 + 0 =
		// 25. The result is capped at endValue in the direction of the animation.
		float newValue = (float)(currentMs - startTime) / durationMs * valueRange + startValue;
		
		ColorUtils.log(TAG, "getCurrentValueFloat currentMs " + currentMs + " newValue " + newValue);
		
		if (valueRange >= 0 ? newValue > endValue : newValue < endValue) {
			return endValue;
		} else {
			return newValue;
		}
	}
	
	public int getCurrentValue() {
		long currentMs = System.currentTimeMillis();
		
		float newValue = (float)(currentMs - startTime) / durationMs * intRange + startIntValue;
		
		// Rounds to nearest: 0 to 10 over 1000 ms at 450 ms gives 4.5, returned as 5.
		int retVal = Math.round(newValue);
		
		ColorUtils.log(TAG, "getCurrentValueFloat currentMs " + currentMs + " newValue " + newValue + " retVal " ); 
		
		if (intRange >= 0 ? retVal > endIntValue : retVal < endIntValue) {
			return endIntValue;
		} else {
			return retVal;
		}
	}
}
