/*
 * Callback fired when an item is selected, carrying a fragment result callback.
 */
package com.syvetra.pandaav;

public interface ItemCallback {
    void onItemSelected(FragmentResultCallback result);
}
