/*
 * Hosts the phone call control screen and forwards Android lifecycle and result events to a
 * FragmentPhoneCallViewModel. The view model is created in onCreateView and bound to the inflated
 * layout, then torn down and cleared in onDestroyView. Every forwarding method therefore checks it
 * for null and does nothing outside that window. A result callback given through onItemSelected is
 * kept, so it can be applied both to an existing view model and to one created later.
 */
package com.syvetra.phonecallcontrol;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentLifecycle;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaav.callblocks.FragmentPhoneCallBinding;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.phonecallcontrol.viewmodels.FragmentPhoneCallViewModel;

public class PhoneCallFragment extends Fragment implements ItemCallback, FragmentLifecycle, FragmentResultCallback {

    private static final String TAG = "FragmentPhoneCall";

    private FragmentPhoneCallViewModel viewModel = null;
    private FragmentResultCallback callback = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        if (viewModel != null) {
            viewModel.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult -> With requestCode: " + requestCode + " grantResults: " + grantResults);
        if (viewModel != null) {
            viewModel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");
        FragmentPhoneCallBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_phone_call, container, false);
        View rootView = binding.getRoot();

        // An existing view model is reused. A new one starts with a null state Bundle rather than
        // savedInstanceState, and it gets any callback stored before the view existed.
        if (binding != null) {
            if (viewModel == null) {
                viewModel = new FragmentPhoneCallViewModel(this, rootView);
                viewModel.onCreate((Bundle) null);
                if (callback != null) {
                    viewModel.setCallback(callback);
                }

            }
            binding.setViewModel(viewModel);
        }

        // When marketing analytics is enabled, a feature view event is sent each time the view is
        // created, recreations included.
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle params = new Bundle();
            params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Phone Call Control");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView ");
        // onDestroy runs before the reference is dropped, so the next onCreateView builds a fresh
        // view model instead of reusing one built around the old root view.
        if (viewModel != null) {
            viewModel.onDestroy();
            viewModel = null;
        }
    }

    @Override
    public void onItemSelected(FragmentResultCallback callback) {
        this.callback = callback;
        if (viewModel != null) {
            viewModel.setCallback(callback);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, Bundle extras) {
        Log.i(TAG, "onFragmentResult -> With:" + requestCode);
        if (viewModel != null) {
            viewModel.onFragmentResult(requestCode, extras);
        }
    }

    @Override
    public boolean isReady() {
        // Reports not ready while no view model exists, for example before onCreateView or after
        // onDestroyView.
        return viewModel != null ? viewModel.isReady() : false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume is only forwarded while the view exists; a resume without a view model is
        // ignored.
        if (viewModel != null) {
            viewModel.onResume();
        }
    }
}
