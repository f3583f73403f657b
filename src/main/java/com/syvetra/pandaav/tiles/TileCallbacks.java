/*
 * Groups the click callbacks showcase rows invoke: SingleButtonCallback for one button,
 * TwoButtonCallback for a pair, ActionCallback for whole-row taps.
 */
package com.syvetra.pandaav.tiles;

public interface TileCallbacks {
    public interface SingleButtonCallback {
        public void onAction();
    }

    public interface TwoButtonCallback {
        public void onAction();
        public void onSecondClick();
    }

    public interface ActionCallback {
        public void onAction();
    }

}
