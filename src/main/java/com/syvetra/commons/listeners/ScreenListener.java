package com.syvetra.commons.listeners;

/**
 * Visibility hooks of a screen, called by the view model that shows it.
 */
public interface ScreenListener {

    void onStart();

    void onPause();

    void onResume();

}
