/*
 * Callback that receives an integer result code and a Bundle of extra data.
 */
package com.syvetra.pandaav;

import android.os.Bundle;

public interface FragmentResultCallback {

    void onFragmentResult(int result, Bundle b);

}
