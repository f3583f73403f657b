package com.syvetra.widgets.progress;

/** Defines the behavior contract for implementations that want to
 *  indicate the progress of an operation to the user.
 * */
public interface ProgressView {
	
	void setWorkingMode(WorkingMode workingMode);
	
	void setProgress(int progress);	
	int getProgress();
	
	void setAlternativeProgressColor(boolean alternativeProgressColor);
	
	void setBackgroundColor(int backgroundColor);
	
	void setEventsListener(EventsListener eventsListener);
	
	void setMessageToDisplay(String string);
	
	/**
	 * Selects what the view presents: a play button, a message or scanning progress.
	 */
	public static enum WorkingMode {
		PLAY_BUTTON,
		MESSAGE_DISPLAY,
		SCANNING
	};

	public static enum DisplaySize {
		NORMAL,
		SMALL
	}

	void setMode(WorkingMode workingMode);
	
	void animateProgress(final int targetProgress, final long duration);
	
	void showMessage(String message);
	
	/**
	 * These begin and end the view's own activity, separately from setProgress.
	 */
	void start();
	void stop();
	
}
