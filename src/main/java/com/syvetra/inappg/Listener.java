/*
 * Three notifications without arguments: enabled, disabled, or some other change.
 */
package com.syvetra.inappg;

public interface Listener {

    void onEnabled();

    void onDisabled();

    void onChanged();

}
