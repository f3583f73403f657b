package com.syvetra.pandaav;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;

import com.syvetra.pandaavapi.utils.Log;

import java.util.List;

/**
 * Base fragment that routes activity results to nested child fragments.
 *
 * When a child fragment whose parent is also a NestedFragmentBugHelper calls
 * startActivityForResult, the request is started through the parent, which remembers
 * the child's hashcode for that request code. When the result arrives, the parent
 * forwards it to the matching child fragment. Results that no child registered are
 * passed to handleOnActivityResult.
 */

public class NestedFragmentBugHelper extends Fragment {

    private static final String TAG              = "FragmentNestedBugHelper";

    // key: Request code, Value: hashcode of child fragment
    private final SparseIntArray pendingRequests = new SparseIntArray();

    public NestedFragmentBugHelper(){
    }

    public void registerRequestCode(int requestCode, int fragmentId) {
        Log.i(TAG, "registerRequestCode requestCode " + requestCode + " id " + fragmentId);
        // A second registration for the same request code replaces the first, so the latest child
        // receives the result.
        pendingRequests.put(requestCode, fragmentId);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Log.i(TAG, "startActivityForResult intent " + intent + " requestCode " + requestCode);
        if (getParentFragment() instanceof NestedFragmentBugHelper) {
            ((NestedFragmentBugHelper) getParentFragment()).registerRequestCode(requestCode,hashCode());
            // If the parent is also a helper, this call climbs another level. The request code is
            // passed on unchanged.
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data );

        //  Check if the request was started by a nested child fragment
        if ( !checkNestedFragmentsForResult(requestCode, resultCode, data)) {
            /* -------------------------------------------------------------------------------------*/
            /* Put the actions you need on the parent fragment if you have not called               */
            /* startActivityForResult using one of the child fragments                                  */
            /* -------------------------------------------------------------------------------------*/
            handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    /* Handles results that were not started by a nested child fragment */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "handleOnActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data );
        // Subclasses override this, not onActivityResult, to handle their own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected boolean checkNestedFragmentsForResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "checkNestedFragmentsForResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
        // A hash code of 0 cannot be told apart from "no entry", because SparseIntArray.get
        // returns 0 for a missing key.
        final int hashCode = pendingRequests.get(requestCode);
        boolean result = false;
        if (hashCode == 0) {
            Log.i(TAG, "No nested fragment found");
        } else {
            // Removed before the search, so each registration routes at most one result, even when
            // the child is no longer attached.
            pendingRequests.delete(requestCode);
            List<Fragment> list = getChildFragmentManager().getFragments();
            if (list != null) {
                for (Fragment f : list) {
                    if (f.hashCode() == hashCode) {
                        Log.i(TAG, "Fragment " + hashCode + " found. Calling onActivityResult");
                        // If the child is also a helper, it resolves its own registrations the
                        // same way, walking the result back down.
                        f.onActivityResult(requestCode, resultCode, data);
                        result = true;
                        break;
                    }
                }
                if (!result)
                    Log.i(TAG, "Fragment " + hashCode + " not found");
            } else
                Log.i(TAG, "null fragment list");
        }
        // False when nothing was registered, the list is null or the child is gone; the caller
        // then handles the result itself.
        return result;
    }
}
