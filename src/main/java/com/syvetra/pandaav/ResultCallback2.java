package com.syvetra.pandaav;

import android.os.Bundle;

/**
 * Receives an integer result together with a Bundle of data.
 */
public interface ResultCallback2 {

    void onResult2(int result, Bundle b);

}
