/*
 * Declares three lifecycle hooks: creation with a saved-state bundle, pause, and an activity
 * result carrying request and result codes.
 */
package com.syvetra.commons.lifecycle;

import android.content.Intent;
import android.os.Bundle;

public interface LifecycleCallbacks {

    void onCreate(final Bundle bundle);

    void onPause();

    void onActivityResult(final int requestCode, final int resultCode, final Intent data);

}
