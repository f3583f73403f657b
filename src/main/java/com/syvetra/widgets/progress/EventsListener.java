package com.syvetra.widgets.progress;

/**
 * Two callbacks bracket an animation. Two queries let the animating side poll for cancellation and
 * current state.
 */
public interface EventsListener {
	public void onAnimationStart2();
	public void onAnimationEnd2();
	public boolean isCancelled();
	public boolean isAnimating();
}
