package com.syvetra.widgets.wear;

/**
 * Implementations show progress as a share of 100, drawn in one of the two WearType shapes.
 */
public interface WearProgressControl {

    /**
     * Setup progress control, rectangle or round
     *
     * @param wearType rect or round
     */
    void setWearType(WearProgressControl.WearType wearType);

    /**
     * Selects whether progress is drawn as a round wedge or as a rectangular bar.
     */
    enum WearType {
        ROUND,
        RECT
    }
    /**
     * Set actual progress value
     * @param progress 0-100
     */
    void setProgress(int progress);

    /**
     * Set progress component background color.
     *
     * @param color background color
     */
    void setBackgroundColor(int color);

    /**
     * Set the color of the progress arc
     *
     * @param color progress arc color
     */
    void setProgressColor(int color);

}
