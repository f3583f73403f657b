package com.syvetra.pandaav;

import android.view.View;

/**
 * Receives the button clicks of an action center row: the row's position and its view.
 */
public interface ItemActionListener {
    void deleteIssue(int position, View view);

    void whitelistIssue(int position, View view);

    void fixLicense(int position, View view);
}
