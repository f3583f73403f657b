/*
 * Declares callbacks for an animation's start and end, plus two state queries the implementer
 * answers.
 */
package com.syvetra.widgets.progress;

public interface EventsListener {
	public void onAnimationStart();
	public void onAnimationEnd();
	public boolean isCancelled();
	public boolean isAnimating();
}
